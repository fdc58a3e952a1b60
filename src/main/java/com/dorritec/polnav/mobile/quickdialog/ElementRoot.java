/*
 * Shows a non-collapsible group row that opens its children in a sub-list when clicked. bindView
 * clears the accessory text and shows the indicator only with visible children. handleClick fills
 * the bundle with the group name and action bar settings and returns 1, or 0 when there is nothing
 * to open. For fleet_management_service it first records the terminal serial number and, while the
 * service flag is false, asks for an authorization code and opens the sub-list itself only when
 * the code matches.
 */
package com.dorritec.polnav.mobile.quickdialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.dorritec.polnav.mobile.R;
import com.dorritec.polnav.mobile.adapters.ContextListAdapter;
import com.dorritec.polnav.mobile.app.MobileApplication;
import com.dorritec.polnav.mobile.app.PolnavAndroidApplication;
import com.dorritec.polnav.mobile.comm.ActivityLauncher;
import com.dorritec.polnav.mobile.comm.DialogHelper;
import com.dorritec.polnav.mobile.manager.ToastManager;
import com.dorritec.polnav.mobile.util.ResourceHelper;
import com.dorritec.polnav.mobile.views.TextTextItemView;

import org.simpleframework.xml.Root;

@Root
public class ElementRoot extends ElementGroup
{
	/**
	 * Set through setShowIndent and applied on each bind.
	 */
	private boolean mShowIndent = false;

	@Override
	public boolean isCollapsible()
	{
		return false;
	}

	public void setShowIndent(boolean showIndent) {
		this.mShowIndent = showIndent;
	}
	
	@Override
	public void bindView(View view)
	{
		TextTextItemView itemView = (TextTextItemView) view;
		itemView.clearPadding();
		itemView.setTextLabelImageName(iconName);
		itemView.setTextLabel(name);
		itemView.setIndented(mShowIndent);
		// ElementOption rows share view type 2 and put text in this label, so it is cleared for
		// group rows.
		itemView.setAccessoryTextLabelString("");
		if (this.countVisible() > 0)
			itemView.setAccessoryTextLabelImage(R.drawable.list_item_indicator_selector);
		else
			itemView.setAccessoryTextLabelImage(null);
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

	@Override
	public int handleClick(final ContextListAdapter adapter, final View view, final View subListView, int position,
			final Bundle subActivitybundle)
	{
		// Groups with no visible children return 0 and leave the bundle untouched.
		if (countVisible() == 0)
			return 0;

		subActivitybundle.putString("element_group_name", name);
		subActivitybundle.putString("top_action_bar_name", null);
		subActivitybundle.putString("setting_top_action_bar_name", name);
		subActivitybundle.putBoolean("not_display_quick_actionbar", true);
		final Activity activity = adapter.getActivity();
		
		if("fleet_management_service".equals(key))
		{
			// The serial number is the device id prefixed with android_, written every time this
			// row is clicked.
			String terminalSerialNumber = "android_" + MobileApplication.deviceId;
			PolnavAndroidApplication.getInstance().setConfigValue("terminal_serial_number", terminalSerialNumber);
			
			Config config = polnavApp.findConfig("fleet_management_service");
			// Boolean.valueOf gives false for anything but true in any letter case, null included,
			// so an unset value also leads to the code prompt.
			Boolean mbFleet = Boolean.valueOf(polnavApp.getConfigValueByMode(config));;
			Log.d("ElementNext", "KEY_FLEER_MANAGEMENT_SERVICE=" + polnavApp.getConfigValueByMode(config));
			
			if(!mbFleet)
			{
				DialogHelper.showEditTextDialog(activity, ResourceHelper.getInstance().getString(R.string.enter_authorization_code), "", R.string.fleet_management_service, R.string.confirm, new DialogHelper.TextInputCallback() {
					@Override
					public void onResult(DialogInterface dialog, int which, String result) {
						if (which == DialogInterface.BUTTON_POSITIVE)
						{
							// The entered text must equal a fixed string exactly; on a match the
							// flag is stored as true and the sub-list is started from here,
							// because handleClick has already returned.
							if(result.equals("AUTH_CODE_PLACEHOLDER"))
							{
								polnavApp.setConfigValue("fleet_management_service", String.valueOf(true));
								ActivityLauncher.getInstance().startActivityForTask(activity, subActivitybundle, adapter.getAdapterContext().getRecordType());
							}
							else
							{
								ToastManager.getInstance().showResToast(activity, R.string.error_authorization_code);
							}
						}
					}
				}, false);
				// Returning 0 leaves opening the sub-list to the dialog callback.
				return 0;
			}
		}
		
		return 1;
	}
}
