/*
 * Binds a labelled seek bar row to a config value. The row shows the stored progress, and on click
 * it stores the progress the view places in the bundle, as a decimal string.
 */
package com.dorritec.polnav.mobile.quickdialog;

import android.os.Bundle;
import android.view.View;

import com.dorritec.polnav.mobile.adapters.ContextListAdapter;
import com.dorritec.polnav.mobile.comm.ActivityLauncher;
import com.dorritec.polnav.mobile.views.SeekBarItemView;

import org.simpleframework.xml.Root;

@Root
public class ElementTextSeekBar extends Element {

	@Override
	public String getTargetClass() {
		return ActivityLauncher.LIST_ITEM_CLASS_NAME;
	}

	@Override
	public int getViewType() {
		return 3;
	}

	/**
	 * Bundle.getInt returns 0 when "seek_bar_progress" is absent, so a missing key stores "0".
	 */
	@Override
	public int handleClick(ContextListAdapter adapter, View viewParent ,View view,
			int position, Bundle bundle) {
		//得到选择的值
		int value = bundle.getInt("seek_bar_progress");
		updateConfigValue(Integer.toString(value));
		return 0;
	}

	@Override
	public void bindView(View view) {
		// 初始化ITEM视图
		SeekBarItemView seekBarItemView = (SeekBarItemView) view;
		seekBarItemView.clearPadding();
		seekBarItemView.setTextLabelImageName(iconName);
		seekBarItemView.setTextLabel(name);
		seekBarItemView.setAccessorySeekbarProgress(config.getValue());
	}

}
