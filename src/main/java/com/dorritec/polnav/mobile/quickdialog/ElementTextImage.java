/*
 * A plain list row that shows its name as text and its icon as a visible accessory image; taps do
 * nothing and return 0.
 */
package com.dorritec.polnav.mobile.quickdialog;

import android.os.Bundle;
import android.view.View;

import com.dorritec.polnav.mobile.adapters.ListAdapter;
import com.dorritec.polnav.mobile.views.ListItemView;

public class ElementTextImage extends Element {

	@Override
	public String getLayoutName() {
		return null;
	}

	@Override
	public void bindView(View view) {
		// The bound view must be a ListItemView, or the cast throws.
		ListItemView itemView = (ListItemView) view;
		itemView.setTextLabelString(name);
		itemView.setAccessoryImageNameWithVisibility(iconName, View.VISIBLE);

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
