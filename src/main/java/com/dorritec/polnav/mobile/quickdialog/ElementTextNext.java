/*
 * Binds a row showing icon, name and value, with an indicator image only when the element has
 * children.
 */
package com.dorritec.polnav.mobile.quickdialog;

import android.view.View;

import com.dorritec.polnav.mobile.views.TextTextItemView;

public class ElementTextNext extends ElementRoot {

	@Override
	public void bindView(View view) {

		TextTextItemView itemView = (TextTextItemView) view;
		// Clears the view first so that nothing from an earlier binding carries over.
		itemView.reset();
		itemView.setTextLabelImageName(iconName);
		itemView.setTextLabel(name);
		itemView.setAccessoryTextLabelString(value);
		if (getChildCount() > 0)
			itemView.setAccessoryTextLabelImageName("list_item_indicator_selector");
		else
			itemView.setAccessoryTextLabelImageName("");

	}

}
