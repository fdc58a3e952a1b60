/*
 * A list row for one add-on, wrapped in a PurchaseInfoItemContainer. The container's status code
 * and status detail drive three steps that must stay in line: getViewType picks the row type,
 * bindView draws into an InstalledItemView or a ProgressListItemView, and handleClick turns the
 * status into an action number for the listener. Status detail 4 (an update is available)
 * overrides the status code in all three. setPurchaseContainer must be called before any of them,
 * while the listener may stay null.
 */
package com.dorritec.polnav.mobile.quickdialog.purchase;

import android.os.Bundle;
import android.view.View;

import com.dorritec.polnav.mobile.R;
import com.dorritec.polnav.mobile.adapters.ContextListAdapter;
import com.dorritec.polnav.mobile.comm.ActivityLauncher;
import com.dorritec.polnav.mobile.dao.AddOnPurchaseData;
import com.dorritec.polnav.mobile.dao.ItemEntity;
import com.dorritec.polnav.mobile.jni.Polnav6;
import com.dorritec.polnav.mobile.purchase.AddOnPurchaseItem;
import com.dorritec.polnav.mobile.purchase.PurchaseInfoItemContainer;
import com.dorritec.polnav.mobile.quickdialog.Element;
import com.dorritec.polnav.mobile.views.InstalledItemView;
import com.dorritec.polnav.mobile.views.ProgressListItemView;

public class ElementAddOnPurchaseItem extends Element {

	/**
	 * Callbacks for handleClick: onContainerClicked for rows with an update or status 0, and
	 * onActionSelected with an action number for statuses 1 to 5.
	 */
	public static interface ElementAddOnPurchaseItemListener {
		public void onContainerClicked(PurchaseInfoItemContainer containerItem);
		public void onActionSelected(PurchaseInfoItemContainer containerItem, int action);
	}
	
	/**
	 * Members
	 */
	private ElementAddOnPurchaseItemListener mListener = null;
	/**
	 * Required before getViewType, handleClick or bindView, since each of them reads it without a
	 * null check.
	 */
	private PurchaseInfoItemContainer purchaseContainer = null;
	
	/**
	 * Constructor
	 */
	public ElementAddOnPurchaseItem() {
		super();
	}
	
	/**
	 * Accessors
	 */
	
	public PurchaseInfoItemContainer getPurchaseContainer() {
		return purchaseContainer;
	}
	
	public void setListener(ElementAddOnPurchaseItemListener listener) {
		this.mListener = listener;
	}
	
	public void setPurchaseContainer(PurchaseInfoItemContainer purchaseContainer) {
		this.purchaseContainer = purchaseContainer;
	}
	
	@Override
	public String getTargetClass() {
		return ActivityLauncher.LIST_ITEM_CLASS_NAME;
	}

	@Override
	public int getViewType() {
		// Statuses 2, 3 and 5 map to type 7 and every other status to type 9. For example, status
		// 5 with detail 0 gives 7, but status 5 with detail 4 gives 9. bindView draws those three
		// statuses only into a ProgressListItemView and the rest only into an InstalledItemView,
		// so a row whose view does not match is left untouched.
		int status = purchaseContainer.getStatusCode();
		int statusDetail = purchaseContainer.getStatusDetail();
		
		// status detail 4: an update is available
		if (statusDetail == 4) {
			return 9;
		}
		else {
			if (status == 2
					|| status == 3
					|| status == 5)
				return 7;

			return 9;
		}
	}

	@Override
	public int handleClick(ContextListAdapter parent, View v, View subView,
			int position, Bundle parameters) {
		int status = purchaseContainer.getStatusCode();
		int statusDetail = purchaseContainer.getStatusDetail();
		
		// An available update wins over the status code: the tap is reported as a container click
		// and no action is sent.
		if (statusDetail == 4) {
			// handle this here
			if (mListener != null) mListener.onContainerClicked(purchaseContainer);
			return 0;
		}
		
		// Statuses 1 and 5 both send action 4, 2 sends 2, 3 sends 3 and 4 sends 1. Status 0
		// reports a container click, and any other value does nothing. ElementDownload.handleClick
		// sends its EVENT_* codes with this same numbering.
		switch (status) {
		case 1:
			if (mListener != null) mListener.onActionSelected(purchaseContainer, 4);
			break;
		case 2:
			if (mListener != null) mListener.onActionSelected(purchaseContainer, 2);
			break;
		case 3:
			if (mListener != null) mListener.onActionSelected(purchaseContainer, 3);
			break;
		case 4:
			if (mListener != null) mListener.onActionSelected(purchaseContainer, 1);
			break;
		case 5:
			if (mListener != null) mListener.onActionSelected(purchaseContainer, 4);
			break;
			
		case 0:
			if (mListener != null) mListener.onContainerClicked(purchaseContainer);
		}
		
		// Every path returns 0, even when no listener is set.
		return 0;
	}

	@Override
	public void bindView(View view) {
		PurchaseInfoItemContainer infoItem = this.purchaseContainer;
		
		int status = infoItem.getStatusCode();
		int statusDetail = infoItem.getStatusDetail();
		
		boolean hasUpdate = (statusDetail == 4);
		String name = infoItem.getDisplayName();
		
		// Update rows are drawn only into an InstalledItemView. Any other view is left as it is,
		// and the early return skips the status switch.
		if (hasUpdate) {
			if (view instanceof InstalledItemView) {
				InstalledItemView item = (InstalledItemView)view;
				
				item.reset();
				item.setTextLabelString(name);
				item.setIndented(false);
				item.setAccessoryText(R.string.purchase_has_update);
				item.setAccessoryImage(R.drawable.list_item_indicator_selector);
			}
			
			return;
		}

		// Statuses 0, 1 and 4 differ only in their accessory image. A status with no case here
		// leaves the view unchanged.
		switch (status) {
		case 0:
			if (view instanceof InstalledItemView) {
				InstalledItemView item = (InstalledItemView)view;
				
				item.reset();
				item.setTextLabelString(name);
				item.setIndented(false);
				item.setAccessoryImage(R.drawable.list_item_indicator_selector);
			}
			break;
		case 1:
			if (view instanceof InstalledItemView) {
				InstalledItemView item = (InstalledItemView)view;
				
				item.reset();
				item.setTextLabelString(name);
				item.setIndented(false);
				item.setAccessoryImage(R.drawable.shop_download_selector);
			}
			
			break;
		case 4:
			if (view instanceof InstalledItemView) {
				InstalledItemView item = (InstalledItemView)view;
				
				item.reset();
				item.setTextLabelString(name);
				item.setIndented(false);
				item.setAccessoryImage(R.drawable.shop_install_selector);
			}
			
			break;
		case 5:
			if (view instanceof ProgressListItemView) {
				// A missing download shows 0 percent and "0" of "0". A zero fileSize keeps
				// progress at 0, which avoids an infinite or NaN ratio. Example: 25,000,000 of
				// 100,000,000 gives a ratio of 0.25, a bar value of 25 and labels "25" and "100".
				Polnav6.IDownload download = infoItem.getDownload();
				
				double dowloadSize = 0.0f;
				double fileSize = 0.0f;
				
				float progress = 0.0f;
				
				if (download != null){
					dowloadSize = download.getDownloadSize();
					fileSize = download.getFileSize();
					
					if (fileSize != 0)
						progress = (float)(dowloadSize / fileSize);
				}
				
				ProgressListItemView item = (ProgressListItemView)view;
				
				item.setTextLabelString(name);
				item.setIndented(false);
				item.setProgressValue((int)(progress * 100));
				// Both sizes are divided by 1,000,000 and truncated, so anything under 1,000,000
				// shows as "0".
				item.setDownloadProgress(String.valueOf((int)(dowloadSize/1000000)), String.valueOf((int)(fileSize/1000000)));
				item.setAccessoryImage(R.drawable.shop_download_selector);
			}
			break;
		// Same drawing as status 5, except that status 2 shows the pause image. Status 3 below
		// uses the download image again.
		case 2:
			if (view instanceof ProgressListItemView) {
				Polnav6.IDownload download = infoItem.getDownload();

				double dowloadSize = 0.0f;
				double fileSize = 0.0f;
				
				float progress = 0.0f;
				
				if (download != null){
					dowloadSize = download.getDownloadSize();
					fileSize = download.getFileSize();

					if (fileSize != 0)
						progress = (float)(dowloadSize / fileSize);
				}

				ProgressListItemView item = (ProgressListItemView)view;

				item.setTextLabelString(name);
				item.setIndented(false);
				item.setProgressValue((int)(progress * 100));
				item.setDownloadProgress(String.valueOf((int)(dowloadSize/1000000)), String.valueOf((int)(fileSize/1000000)));
				item.setAccessoryImage(R.drawable.shop_pause_selector);
			}
			break;
		case 3:
			if (view instanceof ProgressListItemView) {
				Polnav6.IDownload download = infoItem.getDownload();

				double dowloadSize = 0.0f;
				double fileSize = 0.0f;
				
				float progress = 0.0f;
				
				if (download != null){
					dowloadSize = download.getDownloadSize();
					fileSize = download.getFileSize();

					if (fileSize != 0)
						progress = (float)(dowloadSize / fileSize);
				}

				ProgressListItemView item = (ProgressListItemView)view;

				item.setTextLabelString(name);
				item.setIndented(false);
				item.setProgressValue((int)(progress * 100));
				item.setDownloadProgress(String.valueOf((int)(dowloadSize/1000000)), String.valueOf((int)(fileSize/1000000)));
				item.setAccessoryImage(R.drawable.shop_download_selector);
			}
			break;
		}
	}
	
	/**
	 * Methods
	 */
	public AddOnPurchaseData getAddOnDetails() {
		// Reaches the add-on's purchase data through the container and its add-on item, so
		// purchaseContainer must already be set.
		return this.purchaseContainer.getAddOnItem().getAddOnPurchaseData();
	}
	
	public AddOnPurchaseItem getAddOnItem() {
		return this.purchaseContainer.getAddOnItem();
	}
	
	public ItemEntity getPurchaseRecord() {
		// Returns the container's item data, not the add-on object.
		return this.purchaseContainer.getPurchaseItemData();
	}

}
