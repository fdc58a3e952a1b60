/*
 * Shows a collapsible section header with its name and icon, using view type 4. It counts as
 * visible only when its own visibility is 1 and at least one child is visible, and clicking it
 * returns 0.
 */
package com.dorritec.polnav.mobile.quickdialog;

import android.os.Bundle;
import android.view.View;

import com.dorritec.polnav.mobile.adapters.ContextListAdapter;
import com.dorritec.polnav.mobile.comm.ActivityLauncher;
import com.dorritec.polnav.mobile.views.TextItemView;

import org.simpleframework.xml.Root;

@Root
public class ElementSection extends ElementGroup
{
	@Override
	public boolean isCollapsible()
	{
		return true;
	}

	@Override
	public String getTargetClass()
	{
		return ActivityLauncher.LIST_ITEM_CLASS_NAME;
	}
	
	@Override
	public int getViewType()
	{
		return 4;
	}
	
	@Override
	public void bindView(View view)
	{
		TextItemView itemView = (TextItemView) view;
		itemView.setTextLabel(name);
		itemView.setTextLabelImageName(iconName);
	}

	@Override
	public int getVisible()
	{
		// An empty section stays hidden even when marked visible, e.g. visibility 1 with no
		// visible children gives 0.
		if (super.getVisible() == 1 && countVisible() > 0)
		{
			return 1;
		}
		else
		{
			return 0;
		}
	}

	@Override
	public int handleClick(final ContextListAdapter contextAdapter, final View view, final View subListView, int position, Bundle subActivitybundle)
	{
		return 0;
	}
}
