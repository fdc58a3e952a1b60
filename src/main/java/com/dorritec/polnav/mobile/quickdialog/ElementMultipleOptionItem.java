/*
 * One checkable choice whose selection lives in a comma separated list of option values held by
 * its Config. Taps go through handleClick and updateSelection, checkbox changes through
 * checkListener; both enforce maxSelectItem, then append or remove optionValue and store the
 * result with updateConfigValue. bindView records which list position shows this item, sets icon
 * and label and restores the check state; for the quick_menu key the checkbox is hidden and a
 * 1-based order number is shown instead.
 */
package com.dorritec.polnav.mobile.quickdialog;

import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.dorritec.polnav.mobile.adapters.ContextListAdapter;
import com.dorritec.polnav.mobile.comm.ActivityLauncher;
import com.dorritec.polnav.mobile.views.ImageImageTextItemView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.StringTokenizer;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root
public class ElementMultipleOptionItem extends Element {

	/**
	 * The token this item adds to or removes from the Config value.
	 */
	@Attribute
	private String optionValue;
	/**
	 * How many tokens the Config value may hold before another check is refused; unlimited by
	 * default.
	 */
	@Attribute(required = false)
	protected int maxSelectItem = Integer.MAX_VALUE;
	
	private ImageImageTextItemView imgImgTxtView;
	/**
	 * Maps a list position to the item name bound there, so a reused row view can be told apart
	 * from this item.
	 */
	private final SparseArray<String> itemMap = new SparseArray<String>();

	public ElementMultipleOptionItem() {
		super();
	}

	/**
	 * Rebuilds the value from non-empty tokens and appends value: "a,,b" plus "c" gives "a,b,c",
	 * and an empty Config value gives just "c".
	 */
	private String appendToValue(String value) {
		StringBuilder newValueBuilder = new StringBuilder();
		List<String> splitValues = splitValues();

		if (splitValues.size() > 0) {
			for (int i = 0; i < splitValues.size(); i++) {
				if (i == 0) {
					newValueBuilder.append(splitValues.get(i));
				} else {
					newValueBuilder.append(",").append(splitValues.get(i));
				}
			}
			newValueBuilder.append(",").append(value);
		} else {
			newValueBuilder = new StringBuilder(value);
		}
		return newValueBuilder.toString();
	}

	private final CompoundButton.OnCheckedChangeListener checkListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			int imgImgTxtViewPosInList = imgImgTxtView.getPosition();
			// only react when the view still shows this item
			if ((itemMap.get(imgImgTxtViewPosInList) != null) && ((itemMap.get(imgImgTxtViewPosInList)).equals(name)) ) {
				// A full list undoes the check at once and shows the limit message instead of
				// storing anything.
				if ((splitValues().size() >= maxSelectItem) && isChecked ) {
					buttonView.setChecked(false);
					imgImgTxtView.showLimitToast(maxSelectItem);
					return;
				}

				if (isChecked) {// check on
					// The contains checks keep a token from being stored twice and skip writes
					// when nothing would change.
					if (!splitValues().contains(optionValue))
						updateConfigValue(appendToValue(optionValue));
				} else if (splitValues().contains(optionValue))
					updateConfigValue(removeFromValue(optionValue));
			}
		}
	};

	/**
	 * StringTokenizer drops empty entries, so an empty value gives an empty list and ",a," gives
	 * just "a".
	 */
	private List<String> splitValues() {
		List<String> stringList = new ArrayList<String>();
		StringTokenizer stringTokenizer = new StringTokenizer(config.getValue(), ",");
		while (stringTokenizer.hasMoreTokens())
			stringList.add(stringTokenizer.nextToken());
		return stringList;
	}

	/**
	 * Removes every copy of value: "a,b,a" minus "a" gives "b"; removing the only token gives an
	 * empty string.
	 */
	private String removeFromValue(String value) {
		StringBuilder newValueBuilder = new StringBuilder();
		List<String> newSplitValues = new ArrayList<String>();
		StringTokenizer stringTokenizer = new StringTokenizer(config.getValue(), ",");
		String splitValue;

		while (stringTokenizer.hasMoreTokens()) {
			splitValue = stringTokenizer.nextToken();
			if (!splitValue.equals(value))
				newSplitValues.add(splitValue);
		}

		if (newSplitValues.size() > 0) {
			for (int i = 0; i < newSplitValues.size(); i++) {
				if (i == 0)
					newValueBuilder.append(newSplitValues.get(i));
				else
					newValueBuilder.append(",").append(newSplitValues.get(i));
			}
		}
		return newValueBuilder.toString();
	}

	private void refreshCheckState() {
		if (splitValues().contains(optionValue)) {
			if (config.getKey().equals("quick_menu")) {
				List<String> layoutSplit = Arrays.asList(config.getValue().split(","));
				// Shows the 1-based position of this option: value "x,y,z" with optionValue "y"
				// shows 2.
				imgImgTxtView.setNumberBox((layoutSplit.indexOf(optionValue) + 1) + "");
			}
			imgImgTxtView.setCheckboxState(true);

		} else {
			if (config.getKey().equals("quick_menu")) {
				imgImgTxtView.setNumberBox("");
			}
			imgImgTxtView.setCheckboxState(false);
		}
	}

	private void updateSelection() {
		// A new selection is refused when the list is full, but an already selected item may still
		// be toggled off.
		if (splitValues().size() >= maxSelectItem && (!splitValues().contains(optionValue))) {
			imgImgTxtView.setCheckboxState(false);
			imgImgTxtView.showLimitToast(maxSelectItem);
			return;
		}

		if (config.getKey().equals("quick_menu")) {
			// The number passed is the next position, the current token count plus one; a true
			// result appends the option, otherwise control falls through to removal.
			if (imgImgTxtView.toggleCheckBoxWithText((splitValues().size() + 1) + "")) {
				if (!splitValues().contains(optionValue))
					updateConfigValue(appendToValue(optionValue));
				return;
			}

		} else {
			if (imgImgTxtView.toggleCheckBox()) {
				if (!splitValues().contains(optionValue))
					updateConfigValue(appendToValue(optionValue));
				return;
			}
		}

		// Reached when the toggle call returned false; removes the token if present.
		if (splitValues().contains(optionValue))
			updateConfigValue(removeFromValue(optionValue));
	}

	public String getOptionValue() {
		return optionValue;
	}

	@Override
	public int getViewType() {
		return 6;
	}

	@Override
	public int handleClick(ContextListAdapter listAdapter, View v, View adapteview, int menuItemId, Bundle bundle) {
		updateSelection();
		if (adapteview instanceof CheckBox)
			updateSelection();
		// The quick_menu key returns 3, every other key 0.
		if (config.getKey().equals("quick_menu")) {
			return 3;
		}

		return 0;

	}

	@Override
	public void bindView(View v) {
		imgImgTxtView = (ImageImageTextItemView) v;

		int posInList = imgImgTxtView.getPosition();
		// Recorded here so checkListener can later confirm that the row at this position still
		// shows this item.
		itemMap.put(posInList, name);
		if (poiIcon != null && !poiIcon.isEmpty()) {
			// Integer.decode accepts decimal, 0x and # hex forms of poiIcon; without poiIcon the
			// iconName attribute is used.
			imgImgTxtView.setImageLogoImageName(polnavApp.getSubCategoryIcon(Integer.decode(poiIcon)));
		} else {
			imgImgTxtView.setImageLogoImageName(iconName);
		}
		imgImgTxtView.setTextLabel(name);

		refreshCheckState();

		if (config.getKey().equals("quick_menu"))
			imgImgTxtView.hideCheckBox();

		imgImgTxtView.setCheckboxCheckListener(checkListener);
		
	}

    @Override
    public String getTargetClass() {
        return ActivityLauncher.LIST_ITEM_CLASS_NAME;
    }
}
