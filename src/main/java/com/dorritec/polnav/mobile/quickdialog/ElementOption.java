/*
 * Shows a settings row whose accessory text is the name of the child option item whose value
 * matches the row's config value, and lets callers select a child by name. bindView fills the row
 * from getSelectedItemName, then for the car_logo key may replace that text with a vehicle or
 * truck type name. It enables or disables the row through isItemEnabled, which tests the same
 * purchase, vehicle type and truck conditions. getSelectedItem, getSelectedItemName and
 * selectItemByName each scan only the children that are ElementOptionItem instances and stop at
 * the first match.
 */
package com.dorritec.polnav.mobile.quickdialog;

import android.util.Log;
import android.view.View;

import com.dorritec.polnav.mobile.R;
import com.dorritec.polnav.mobile.app.MobileApplication;
import com.dorritec.polnav.mobile.app.PolnavAndroidApplication;
import com.dorritec.polnav.mobile.manager.PurchaseInfoManager;
import com.dorritec.polnav.mobile.util.ResourceHelper;
import com.dorritec.polnav.mobile.views.TextTextItemView;

import org.simpleframework.xml.Root;

@Root
public class ElementOption extends ElementRoot
{
	@Override
	public void bindView(View view)
	{
		TextTextItemView itemView = (TextTextItemView) view;
		itemView.clearPadding();
		itemView.setTextLabelImageName(iconName);
		itemView.setTextLabel(name);
		itemView.setAccessoryTextLabel(this.getSelectedItemName());
		
		// For car_logo the label is overridden only when a name is found; otherwise the child's
		// name from getSelectedItemName stays.
		if ("car_logo".equals(key))
		{
			String elementOptionItemName = null;
			if ( PurchaseInfoManager.getInstance().isAnyPurchased() && this.polnavApp.isVehicleTypeSet() && !PolnavAndroidApplication.getInstance().getRoutePlanner().IsTruckMode() )
			{
				// The vehicle_type config value is parsed as an int, so a non-numeric value makes
				// parseInt throw; values other than 1 and 2 leave elementOptionItemName null and
				// the label unchanged.
				int vehicleType = Integer.parseInt(polnavApp.findConfig("vehicle_type").getValue());
				if (vehicleType == 1)
					elementOptionItemName = ResourceHelper.getInstance().getString(R.string.regular_motorbikes);
				else if (vehicleType == 2)
					elementOptionItemName = ResourceHelper.getInstance().getString(R.string.huge_heavy_motorbikes);

				if (elementOptionItemName != null)
					itemView.setAccessoryTextLabelString(elementOptionItemName);
			}
			else if ( MobileApplication.getInstance().isTruckEdition() )
			{
				// Reached only when the purchase, vehicle type or truck mode test above fails; the
				// name comes from MobileApplication's truck type lookup.
				int truckType = Integer.parseInt(PolnavAndroidApplication.getInstance().findConfig("truck_selected_type").getValue());
				// truck type 4 has no name of its own
				if ( truckType != 4 )
					elementOptionItemName = MobileApplication.getInstance().getTruckTypeName(truckType);
				Log.i("ICON", "TruckMode: " + "elementOptionItemName[" + elementOptionItemName + "]");
			}
			else
			{
				elementOptionItemName = null;
			}
			
			if (elementOptionItemName != null)
				itemView.setAccessoryTextLabelString(elementOptionItemName);
		}

		// The indicator image is shown only while at least one child is visible, so a row with no
		// visible children looks like a leaf.
		if (this.countVisible() > 0)
			itemView.setAccessoryTextLabelImage(R.drawable.list_item_indicator_selector);
		else
			itemView.setAccessoryTextLabelImage(null);
		// Enabled state is recomputed on every bind, so it follows purchase or mode changes the
		// next time the row is drawn.
		itemView.setEnableItemView(isItemEnabled());
	}
	
	private boolean isItemEnabled() {
		// Without a config there is nothing to lock, so the row stays enabled.
		if (config == null) {
			return true;
		}
		
		// Mirrors the car_logo conditions in bindView: the purchase and vehicle type branch always
		// disables, and the truck edition branch disables for every truck type except 4.
		if ("car_logo".equals(config.getKey())) {
			if (PurchaseInfoManager.getInstance().isAnyPurchased() && this.polnavApp.isVehicleTypeSet() && !PolnavAndroidApplication.getInstance().getRoutePlanner().IsTruckMode()) {
				return false;
			} else if (MobileApplication.getInstance().isTruckEdition()) {
				int truckType = Integer.parseInt(PolnavAndroidApplication.getInstance().findConfig("truck_selected_type").getValue());
				if ( truckType != 4 )
					return false;
			}
		}
		
		return true;
	}
	
	public ElementOptionItem getSelectedItem()
	{
		if (config == null)
			return null;

		ElementOptionItem result = null;
		// If no child's optionValue equals the current value, result stays null, e.g. when the
		// config holds a value that no option lists.
		String curVal = config.getValue();

		for (Element e : this.elements)
		{
			if (!(e instanceof ElementOptionItem))
				continue;
			
			ElementOptionItem eo = (ElementOptionItem) e;
			
			if (eo.getOptionValue().equals(curVal))
			{
				result = eo;
				break;
			}
		}

		return result;
	}
	
	public String getSelectedItemName()
	{
		if (config == null)
			return null;

		String result = null;
		// Same search as getSelectedItem, returning the matching child's name instead of the
		// child.
		String curVal = config.getValue();

		for (Element e : this.elements)
		{
			if (!(e instanceof ElementOptionItem))
				continue;
			
			ElementOptionItem eo = (ElementOptionItem) e;
			
			if (eo.getOptionValue().equals(curVal))
			{
				result = eo.getName();
				break;
			}
		}

		return result;
	}
	
	public void selectItemByName(String itemName)
	{
		for (Element e : this.elements)
		{
			if (!(e instanceof ElementOptionItem))
				continue;
			
			ElementOptionItem eop = (ElementOptionItem) e;
			
			// Names are compared exactly; with no match nothing is written, and if names repeat
			// the first child with that name wins.
			if (eop.getName().equals(itemName))
			{
				// The child writes its own optionValue through updateConfigValue, the same call
				// its click handler makes.
				eop.updateConfigValue(eop.getOptionValue());

				break;
			}
		}
	}
}
