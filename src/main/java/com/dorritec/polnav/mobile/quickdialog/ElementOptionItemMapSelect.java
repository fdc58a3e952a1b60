/*
 * Handles choosing a map: clicking a value different from the current one asks for confirmation,
 * and only the positive answer writes the value, refreshes the Configuration configs and finishes
 * the activity with result 1001. The item can also hold generated sub-items, one per map code of a
 * sub-map, built by buildSubMapList and read through getSubMapList and hasSubMaps.
 */
package com.dorritec.polnav.mobile.quickdialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import com.dorritec.polnav.mobile.R;
import com.dorritec.polnav.mobile.adapters.ContextListAdapter;
import com.dorritec.polnav.mobile.comm.DialogHelper;
import com.dorritec.polnav.mobile.dao.ScheduleEntry;
import com.dorritec.polnav.mobile.manager.ConfigManager;
import com.dorritec.polnav.mobile.purchase.MapCode;
import com.dorritec.polnav.mobile.purchase.SubMapInfoItem;

import java.util.ArrayList;

public class ElementOptionItemMapSelect extends ElementOptionItem
{
	private final ArrayList<ElementOptionItem> mSubMapList = new ArrayList<ElementOptionItem>();
	
	private void showRestartDialog(final Activity context)
	{
		DialogHelper.showConfirmDialog(context, R.string.restart_application, R.string.map_select_restart_message,
				new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				// -1 and -2 are DialogInterface.BUTTON_POSITIVE and BUTTON_NEGATIVE; the negative
				// button leaves the config untouched.
				switch (which)
				{
					case -1:
						updateConfigValue(optionValue);
						
						// The refresh follows the write so the Configuration set holds the new map
						// before the activity ends.
						ConfigManager.getInstance().getConfigs("Configuration").refresh();
						
						// ask the caller to restart the application
						context.setResult(1001);
						context.finish();
						break;
	
					case -2:
						break;
				}
			}
		});
	}
	
	public void buildSubMapList(SubMapInfoItem submapInfoItem)
	{
		ScheduleEntry record = submapInfoItem.getRecord();
		if (record == null)
			return;
		// A missing record, or one with score 0 or 6, produces no sub-items.
		if (record.getScore() == 0 || record.getScore() == 6)
			return;
		
		for ( MapCode code : submapInfoItem.getMapCodes() )
		{
			ElementOptionItem elementOptionItem = new ElementOptionItem();
			// Each sub-item's name and option value join the sub-map's unique name and the code
			// name with an underscore, e.g. A and B give A_B, and its key is this item's name.
			String name = submapInfoItem.getUniqueName() + "_" + code.getName();
			elementOptionItem.setName(name);
			elementOptionItem.setKey(getName());
			elementOptionItem.setOptionValue(name);
			elementOptionItem.setMode(0);
			// Entries accumulate, so calling this again for the same sub-map appends a second set
			// rather than replacing the list.
			mSubMapList.add(elementOptionItem);
		}
	}
	
	public ArrayList<ElementOptionItem> getSubMapList()
	{
		return mSubMapList;
	}
	
	public boolean hasSubMaps()
	{
		return mSubMapList.size() != 0;
	}
	
	@Override
	public int handleClick(final ContextListAdapter contextAdapter,
			final View view, final View subListView, int position,
			Bundle subActivitybundle)
	{
		// Choosing the current map again does nothing; either way this returns 0, and the config
		// changes only from the dialog.
		if(optionValue.equals(config.getValue()))
			return 0;
		
		showRestartDialog(contextAdapter.getActivity());

		return 0;
	}
}
