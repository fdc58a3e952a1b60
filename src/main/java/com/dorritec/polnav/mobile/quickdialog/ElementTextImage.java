package com.dorritec.polnav.mobile.quickdialog;

import android.os.Bundle;
import android.view.View;

import com.dorritec.polnav.mobile.adapters.ListAdapter;
import com.dorritec.polnav.mobile.views.TripListItemView;

/**
 * Row with name as text and iconName as the accessory image; a click does nothing and returns 0.
 */
public class ElementTextImage extends Element {

	@Override
	public String getLayoutName() {
		return null;
	}

	@Override
	public void bindView(View view) {
		TripListItemView itemView = (TripListItemView) view;
		itemView.setTextLabelString(name);
		itemView.setAccessoryImageName(iconName);

	}

	@Override
	public int getType() {

		return 0;
	}

	@Override
	public int onItemClick(ListAdapter adapter, View selectedView, View view, int position, Bundle extra) {
		return 0;
	}

}
