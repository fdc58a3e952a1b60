/*
 * Represents one selectable value in an option list, loaded from XML where optionValue is a
 * required attribute. bindView shows a check when its optionValue equals the config's current
 * value, and handleClick writes that value into the config.
 */
package com.dorritec.polnav.mobile.quickdialog;

import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.dorritec.polnav.mobile.R;
import com.dorritec.polnav.mobile.adapters.ContextListAdapter;
import com.dorritec.polnav.mobile.app.MobileApplication;
import com.dorritec.polnav.mobile.comm.ActivityLauncher;
import com.dorritec.polnav.mobile.views.TextTextItemView;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root
public class ElementOptionItem extends Element
{
	@Attribute( required = true )
	protected String optionValue;

	@Override
	public void bindView(View view)
	{
		TextTextItemView itemView = (TextTextItemView) view;
		itemView.setTextLabelImageName(iconName);
		itemView.setTextLabel(name);
		// config must be set before binding; siblings reading the same config show the check only
		// on items whose value matches it.
		if (optionValue.equals(config.getValue()))
			itemView.setAccessoryTextLabelImage(R.drawable.list_item_check_selector);
		else
			itemView.setAccessoryTextLabelImage(null);
	}

	@Override
	public int handleClick(final ContextListAdapter contextAdapter, final View view, final View subListView, int position,
			Bundle subActivitybundle)
	{
		Log.i("CarMark", "key[" + config.getKey() + "], " + "optionValue[ " + optionValue + " ]");
		// Any car_logo item raises the car-logo-changed flag before its value is stored, even when
		// the same value is chosen again.
		if (config.getKey().equals("car_logo"))
			MobileApplication.getInstance().setCarLogoChanged(true);

		this.updateConfigValue(this.optionValue);

		// The bundle flag hides the quick action bar for what opens next; 3 is passed back to the
		// caller.
		subActivitybundle.putBoolean("not_display_quick_actionbar", true);
		return 3;
	}

	@Override
	public String getTargetClass()
	{
		return ActivityLauncher.LIST_ITEM_CLASS_NAME;
	}

	@Override
	public int getViewType()
	{
		return 2;
	}

	public String getOptionValue()
	{
		return optionValue;
	}
	
	public void setOptionValue(String optionValue)
	{
		this.optionValue = optionValue;
	}
}
