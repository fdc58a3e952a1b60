/*
 * A list row for an installed item. Its status comes from the record's score, and the row is
 * always view type 9 drawn into an InstalledItemView. bindView adds feature icons from the item's
 * types, then a label and accessory chosen by score. handleClick turns the score into one of the
 * private EVENT_* codes for the listener. setPurchaseInfo must run before either method.
 */
package com.dorritec.polnav.mobile.quickdialog.purchase;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import com.dorritec.polnav.mobile.R;
import com.dorritec.polnav.mobile.adapters.ContextListAdapter;
import com.dorritec.polnav.mobile.comm.ActivityLauncher;
import com.dorritec.polnav.mobile.dao.ScheduleEntry;
import com.dorritec.polnav.mobile.purchase.PurchaseInfo;
import com.dorritec.polnav.mobile.purchase.PurchaseInfoItemContainer;
import com.dorritec.polnav.mobile.quickdialog.Element;
import com.dorritec.polnav.mobile.util.ResourceHelper;
import com.dorritec.polnav.mobile.views.InstalledItemView;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class ElementInstalled extends Element {

	/**
	 * These codes are private, so listeners have to compare the action argument against the raw
	 * values 0 to 3.
	 */
	private static final int EVENT_FOREVER = 0;
	private static final int EVENT_UPDATEABLE = 1;
	private static final int EVENT_EXPIRED = 2;
	private static final int EVENT_PERIOD = 3;
	
	/**
	 * Members
	 */
	private final SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy/MM/dd", Locale.US);
	private PurchaseInfo purchaseInfo = null;
	private ScheduleEntry purchaseData = null;
	private ElementInstalledListener mListener = null;
	
	@Override
	public String getTargetClass() {
		return ActivityLauncher.LIST_ITEM_CLASS_NAME;
	}

	@Override
	public int getViewType() {
		return 9;
	}

	@Override
	public int handleClick(ContextListAdapter parent, View v, View subView,
			int position, Bundle parameters) {
		if (purchaseInfo.hasSubInfos()) 
			return 0;
		
		// Score 1 sends EVENT_FOREVER, 4 sends EVENT_UPDATEABLE, 3 sends EVENT_EXPIRED and 2 sends
		// EVENT_PERIOD. Other scores send nothing. Group rows returned earlier without calling the
		// listener.
		int status = purchaseData.getScore();
		
		PurchaseInfoItemContainer dummyContainer = new PurchaseInfoItemContainer(purchaseInfo);
		
		switch (status) {
		case 1:
			if (mListener != null) mListener.onInstalledAction(dummyContainer, EVENT_FOREVER);
			break;
		case 4:
			if (mListener != null) mListener.onInstalledAction(dummyContainer, EVENT_UPDATEABLE);
			break;
		case 3:
			if (mListener != null) mListener.onInstalledAction(dummyContainer, EVENT_EXPIRED);
			break;
		case 2:
			if (mListener != null) mListener.onInstalledAction(dummyContainer, EVENT_PERIOD);
			break;
		}
		
		return 0;
	}

	@Override
	public void bindView(View view) {
		int status = purchaseData.getScore();
		
		// The cast is unconditional, so any view other than an InstalledItemView throws
		// ClassCastException. The matching getViewType returns 9 in every case.
		InstalledItemView item = (InstalledItemView)view;
		item.reset();
		
		// Each feature icon is set on its own, after reset. Type 5 gives speed cameras, 3 and 4
		// give the 2D and 3D buttons, 13 gives the motor icon, and either 17 or 18 gives the
		// spoken speed-camera icon.
		if (purchaseInfo.hasItemType(5))
			item.setDetailFeature1Image(R.drawable.shop_function_speedcam);
		
		if (purchaseInfo.hasItemType(3))
			item.setDetailFeature2Image(R.drawable.shop_function_2dbutton);
		
		if (purchaseInfo.hasItemType(4))
			item.setDetailFeature3Image(R.drawable.shop_function_3dbutton);
		
		if (purchaseInfo.hasItemType(13))
			item.setDetailFeature4Image(R.drawable.shop_function_motor);
		
		if (purchaseInfo.hasItemType(18) || purchaseInfo.hasItemType(17))
			item.setDetailFeature5Image(R.drawable.shop_function_speedcam_tts);
		
		String name = purchaseInfo.getUniqueName();
		name = ResourceHelper.getInstance().getLocalizedString(name);
		
		// Group rows run reset again after the icons and draw only the unindented label, whatever
		// the score.
		if (purchaseInfo.hasSubInfos()) {
			item.reset();
			item.setTextLabelString(name);
			item.setIndented(false);
			
			return;
		}
		
		boolean hasExpand = purchaseInfo.isCollapsible();
		
		// A score with no case below leaves the row with no label, only what reset and the icons
		// produced.
		switch (status) {
		case 1:
			item.setTextLabelString(name);
			item.setIndented(hasExpand);
			
			item.setAccessoryImage(R.drawable.list_item_indicator_selector);
			break;
		case 4:
			item.setTextLabelString(name);
			item.setIndented(hasExpand);
			
			item.setAccessoryText(R.string.purchase_has_update);
			item.setAccessoryImage(R.drawable.list_item_indicator_selector);
			break;
		case 3:
			item.setTextLabelString(name);
			item.setIndented(hasExpand);
			
			item.setAccessoryText(R.string.purchase_expired);
			item.setAccessoryTextColor(Color.RED);
			item.setAccessoryImage(R.drawable.list_item_indicator_selector);
			break;
		case 2:
			// Display duedate instead of text.
			item.setTextLabelString(name);
			item.setIndented(hasExpand);
			
			// The due date is the primary item's purchase creation date in yyyy/MM/dd, with the
			// localized "purchase_due_date" text appended directly and no separator added here.
			String dueDate = dateFormatter.format(purchaseInfo.getPrimaryItem().getPurchase().getCreated());
			dueDate += ResourceHelper.getInstance().getLocalizedString("purchase_due_date");
			
			item.setAccessoryTextString(dueDate);
			item.setAccessoryImage(R.drawable.list_item_indicator_selector);
			break;
		}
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
	
	public void setListener(ElementInstalledListener listener) {
		this.mListener = listener;
	}
	
	public void setPurchaseInfo(PurchaseInfo purchaseInfo) {
		this.purchaseInfo = purchaseInfo;
		this.purchaseData = purchaseInfo.getRecord();
	}
	
	/**
	 * Listener
	 */
	public static interface ElementInstalledListener {
		public void onInstalledAction(PurchaseInfoItemContainer containerItem, int action);
	}
}
