/*
 * Keeps one map row in sync with a comma-separated list of map names stored in the config value,
 * so checking the row adds this element's name and unchecking removes it. getSelectedList,
 * isSelected, appendItem and withoutItem each re-parse config.getValue() on every call rather than
 * caching it. toggleSelection enforces a count cap, which reserves a slot for the main map when
 * one is set, and a size check from MapSelectionManager before writing the rebuilt string back
 * through updateConfigValue. bindView must run before any click handling, because checkTextView is
 * only assigned there.
 */
package com.dorritec.polnav.mobile.quickdialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.dorritec.polnav.mobile.R;
import com.dorritec.polnav.mobile.adapters.ContextListAdapter;
import com.dorritec.polnav.mobile.comm.ActivityLauncher;
import com.dorritec.polnav.mobile.manager.MapSelectionManager;
import com.dorritec.polnav.mobile.manager.ToastManager;
import com.dorritec.polnav.mobile.views.CheckBoxTextItemView;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class ElementSelectMapItem extends Element {

	/**
	 * Upper bound on how many names the list may hold. The default leaves the count unbounded, so
	 * only MapSelectionManager.exceedsLimit restricts selection.
	 */
	private int maxSelectItem = Integer.MAX_VALUE;
	private boolean isMainMap = false;
	private boolean isSubMap = false;
	private String mainMapName = null;
	private CheckBoxTextItemView checkTextView;

	/**
	 * StringTokenizer drops empty tokens, so "A,,B" yields [A, B] and an empty value yields an
	 * empty list.
	 */
	private ArrayList<String> getSelectedList() {
		ArrayList<String> arrayList = new ArrayList<String>();

		StringTokenizer st = new StringTokenizer(config.getValue(), ",");

		while (st.hasMoreTokens()) {
			arrayList.add(st.nextToken());
		}

		return arrayList;
	}

	/**
	 * Drops every token equal to item and rejoins the rest with commas. For example, "A,B,A,C"
	 * without "A" gives "B,C". If nothing remains, the result is an empty string.
	 */
	private String withoutItem(String item) {
		StringBuilder sb = new StringBuilder();
		List<String> tmpList = new ArrayList<String>();

		StringTokenizer st = new StringTokenizer(config.getValue(), ",");

		while (st.hasMoreTokens()) {
			String token = st.nextToken();
			if (!token.equals(item)) {
				tmpList.add(token);
			}
		}

		int len = tmpList.size();

		if (len > 0) {
			for (int i = 0; i < len; ++i) {
				if (i == 0) {
					sb.append(tmpList.get(i));
				} else {
					sb.append(",");
					sb.append(tmpList.get(i));
				}
			}
		}

		return sb.toString();
	}

	private void updateCheckState() {
		if (isSelected()) {
			checkTextView.setCheckboxState(true);
		} else {
			checkTextView.setCheckboxState(false);
		}
	}

	/**
	 * Returns false and forces the box unchecked when the change is refused. && binds tighter than
	 * ||, so the second clause reads: with maxSelectItem 3, main map "M" and value "A,B", checking
	 * this row gives count 2 >= 2 with "M" absent, so it is refused because it would leave no slot
	 * for the main map.
	 */
	private boolean toggleSelection() {
		Context c = checkTextView.getContext();
		int selectedCount = getSelectedList().size();
		String selectedMaps = config.getValue();

		if (selectedCount >= maxSelectItem && !isSelected()
				|| selectedCount >= (maxSelectItem - 1) && mainMapName != null
				&& !isSelected()
				&& !getSelectedList().contains(mainMapName)) {
			checkTextView.setCheckboxState(false);
			ToastManager.getInstance().showTextToast(
					c,
					c.getString(R.string.select_map_activity_toast_over_max),
					Toast.LENGTH_SHORT);
			return false;
		}

		// toggle() flips the view and returns its new state. canSelect is only consulted
		// afterwards, which is why a refusal must reset the box.
		boolean result = checkTextView.toggle();

		if (!canSelect(result)) {
			checkTextView.setCheckboxState(false);
			ToastManager.getInstance().showTextToast(
					c,
					c.getString(R.string.select_map_activity_toast_over_max),
					Toast.LENGTH_SHORT);
			return false;
		}

		// The isSelected guards keep the name from being appended twice and skip rewriting the
		// value when there is nothing to remove.
		if (result) {
			if (!isSelected()) {
				updateConfigValue(appendItem(name));

			}
		} else {
			if (isSelected()) {
				updateConfigValue(withoutItem(name));
			}
		}

		return true;
	}

	/**
	 * Rejoins the parsed tokens and adds item at the end, so "A,B" plus "C" gives "A,B,C", while
	 * an empty list gives just the item. Re-parsing also collapses empty tokens.
	 */
	private String appendItem(String item) {
		StringBuilder sb = new StringBuilder();
		ArrayList<String> arrayList = getSelectedList();
		int len = arrayList.size();
		if (len > 0) {
			for (int i = 0; i < len; ++i) {
				if (i == 0) {
					sb.append(arrayList.get(i));
				} else {
					sb.append(",");
					sb.append(arrayList.get(i));
				}
			}
			sb.append(",");
			sb.append(item);
		} else {
			sb = new StringBuilder(item);
		}

		return sb.toString();

	}

	/**
	 * Only checking is limited: the current list plus this map, plus the main map if absent, goes
	 * to exceedsLimit. Unchecking is always allowed.
	 */
	private boolean canSelect(boolean toBeChecked) {
		if (toBeChecked) {
			ArrayList<String> arrayList = getSelectedList();
			arrayList.add(name);

			if (mainMapName != null) {
				if (!arrayList.contains(mainMapName)) {
					arrayList.add(mainMapName);
				}
			}

			if (MapSelectionManager.getInstance().exceedsLimit(arrayList)) {
				return false;
			}

		}

		return true;
	}

	public int getMaxSelectItem() {
		return maxSelectItem;
	}

	public boolean isChecked() {
		return checkTextView.isChecked();
	}

	public boolean isMainMap() {
		return isMainMap;
	}

	/**
	 * Membership is an exact, case-sensitive token match against this element's name.
	 */
	public boolean isSelected() {
		StringTokenizer st = new StringTokenizer(config.getValue(), ",");

		while (st.hasMoreTokens()) {
			String token = st.nextToken();
			if (token.equals(name)) {
				return true;
			}
		}
		return false;
	}

	public boolean isSubMap() {
		return isSubMap;
	}

	public void setMainMapName(String mainMapName) {
		this.mainMapName = mainMapName;
	}

	public void setMapType(boolean isMainMap, boolean isSubMap) {
		this.isMainMap = isMainMap;
		this.isSubMap = isSubMap;
	}

	public void setMaxSelectItem(int maxSelectItem) {
		this.maxSelectItem = maxSelectItem;
	}

	@Override
	public String getTargetClass() {
		return ActivityLauncher.LIST_ITEM_CLASS_NAME;
	}

	@Override
	public int getViewType() {
		return 12;
	}

	/**
	 * Returns 3 only when the toggle was accepted and the row is a main or sub map. A refused
	 * toggle or an ordinary map returns 0.
	 */
	@Override
	public int handleClick(ContextListAdapter adapter, View viewParent,
			View view, int position, Bundle bundle) {
		if (toggleSelection()) {
			if (isSubMap || isMainMap) {
				return 3;
			}
		}

		return 0;
	}

	/**
	 * Keeps the view so later clicks can toggle it, then derives the checkbox state from the
	 * stored list instead of from the view's previous state.
	 */
	@Override
	public void bindView(View view) {
		// 初始化ITEM视图
		checkTextView = (CheckBoxTextItemView) view;
		checkTextView.setTextLabel(name);
		checkTextView.setSubMapStyle(isSubMap);
		updateCheckState();
	}

	public String getMainMapName() {
		return mainMapName;
	}

}
