/*
 * A group element for one purchasable product. Its row shows the localized product name above the
 * price, or a localized free label. A tap refreshes the PurchaseInfo, writes the group name and
 * title into the parameters bundle and returns 1, whereas the leaf purchase rows return 0.
 */
package com.dorritec.polnav.mobile.quickdialog.purchase;

import android.os.Bundle;
import android.view.View;

import com.dorritec.polnav.mobile.R;
import com.dorritec.polnav.mobile.adapters.ContextListAdapter;
import com.dorritec.polnav.mobile.purchase.PurchaseInfo;
import com.dorritec.polnav.mobile.purchase.PurchaseItem;
import com.dorritec.polnav.mobile.quickdialog.ElementRoot;
import com.dorritec.polnav.mobile.util.ResourceHelper;
import com.dorritec.polnav.mobile.views.PurchaseItemView;

public class ElementPurchase extends ElementRoot {

	protected PurchaseInfo purchaseInfo = null;
	
	/**
	 * Constructor
	 */
	public ElementPurchase() {
		super();
	}
	
	/**
	 * Accessors
	 */
	public PurchaseInfo getPurchaseInfo() {
		return this.purchaseInfo;
	}
	
	/**
	 * Mutators
	 */
	public void setPurchaseInfo(PurchaseInfo purchaseInfo) {
		this.purchaseInfo = purchaseInfo;
	}
	
	@Override
	public int getViewType() {
		return 11;
	}

	@Override
	public int handleClick(ContextListAdapter parent, View v, View subView,
			int position, Bundle parameters) {
		// The refresh runs before the bundle is filled and the tap returns. A null purchaseInfo or
		// parameters bundle makes this method throw.
		purchaseInfo.refresh();
		
		// name is the field inherited from ElementRoot. It is stored raw as the group key and
		// localized as the action bar title.
		parameters.putString("element_group_name", name);
		parameters.putString("top_action_bar_name", ResourceHelper.getInstance().getLocalizedString(name));
		parameters.putBoolean("not_display_quick_actionbar", true);
		
		return 1;
	}

	@Override
	public void bindView(View view) {
		PurchaseItemView item = (PurchaseItemView)view;
		PurchaseItem purchaseItem = purchaseInfo.getPrimaryItem();
		
		item.applyLevel(0);
		
		// Without a unique name the first line stays empty, but the price line is still added.
		String title = "";
		if (purchaseInfo.getUniqueName() != null)
			title = ResourceHelper.getInstance().getLocalizedString(purchaseInfo.getUniqueName());
		
		String priceValue = purchaseItem.getPrice();
		
		title += "\n";
		// Only the exact string "0" counts as free. For example, "4.99" yields "Name\n(4.99)",
		// while "0.00" is shown as a price.
		if (priceValue.equals("0"))
			title += "(" + ResourceHelper.getInstance().getString(R.string.purchase_free) + ")";
		else
			title += "(" + priceValue + ")";
		
		item.setTextLabelString(title);
		item.setAccessoryImage(R.drawable.list_item_indicator_selector);
	}
}
