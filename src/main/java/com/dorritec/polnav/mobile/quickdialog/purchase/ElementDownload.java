/*
 * A list row for a single download, backed by a PurchaseInfo and its cached record. The record's
 * rank acts as the download status: it chooses the view type, how the row is drawn and which
 * EVENT_* code a tap sends to the listener. Items that have sub-infos behave as group rows: they
 * show only their localized name and ignore taps. setPurchaseInfo must run before the row is
 * typed, drawn or clicked.
 */
package com.dorritec.polnav.mobile.quickdialog.purchase;

import android.os.Bundle;
import android.view.View;

import com.dorritec.polnav.mobile.R;
import com.dorritec.polnav.mobile.adapters.ContextListAdapter;
import com.dorritec.polnav.mobile.comm.ActivityLauncher;
import com.dorritec.polnav.mobile.dao.ScheduleEntry;
import com.dorritec.polnav.mobile.jni.Polnav6;
import com.dorritec.polnav.mobile.purchase.PurchaseInfo;
import com.dorritec.polnav.mobile.purchase.PurchaseInfoItemContainer;
import com.dorritec.polnav.mobile.quickdialog.Element;
import com.dorritec.polnav.mobile.util.ResourceHelper;
import com.dorritec.polnav.mobile.views.InstalledItemView;
import com.dorritec.polnav.mobile.views.ProgressListItemView;

public class ElementDownload extends Element {

	/**
	 * Action codes passed to ElementDownloadListener.onDownloadAction. Those used in handleClick
	 * share their numbering with the action numbers in ElementAddOnPurchaseItem.handleClick.
	 */
	public static final int EVENT_STATE_CHANGE = 0;
	public static final int EVENT_RESTART_NOTIFY = 1;
	
	public static final int EVENT_PAUSE_DOWNLOAD = 2;
	public static final int EVENT_RESUME_DOWNLOAD = 3;
	public static final int EVENT_START_DOWNLOAD = 4;
	
	/**
	 * Members
	 */
	private PurchaseInfo purchaseInfo = null;
	/**
	 * Record taken from purchaseInfo.getRecord() in setPurchaseInfo. Its rank is read as the
	 * download status.
	 */
	private ScheduleEntry purchaseData = null;
	private ElementDownloadListener mListener = null;
	
	@Override
	public String getTargetClass() {
		return ActivityLauncher.LIST_ITEM_CLASS_NAME;
	}

	@Override
	public int getViewType() {
		// Ranks 2, 3 and 5 give view type 7 and all others give 9. bindView expects a
		// ProgressListItemView for the first group and an InstalledItemView for the rest.
		int status = purchaseData.getRank();
		
		if (status == 2
				|| status == 3
				|| status == 5)
			return 7;

		return 9;
	}

	@Override
	public int handleClick(ContextListAdapter parent, View v, View subView,
			int position, Bundle parameters) {
		// Group rows swallow the tap: no container is built and the listener is not called.
		if (purchaseInfo.hasSubInfos()) {
			return 0;
		}
		
		int status = purchaseData.getRank();
		
		// A new container wraps purchaseInfo on every tap, so each callback gets a fresh instance.
		PurchaseInfoItemContainer dummyContainer = new PurchaseInfoItemContainer(purchaseInfo);
		
		// Ranks 1 and 5 both send EVENT_START_DOWNLOAD, 2 pauses, 3 resumes and 4 sends
		// EVENT_RESTART_NOTIFY. Rank 0 and unknown ranks send nothing, unlike the add-on row,
		// which reports a container click for status 0.
		switch (status) {
		case 1:
			if (mListener != null) mListener.onDownloadAction(dummyContainer, EVENT_START_DOWNLOAD);
			break;
		case 2:
			if (mListener != null) mListener.onDownloadAction(dummyContainer, EVENT_PAUSE_DOWNLOAD);
			break;
		case 3:
			if (mListener != null) mListener.onDownloadAction(dummyContainer, EVENT_RESUME_DOWNLOAD);
			break;
		case 4:
			if (mListener != null) mListener.onDownloadAction(dummyContainer, EVENT_RESTART_NOTIFY);
			break;
		case 5:
			if (mListener != null) mListener.onDownloadAction(dummyContainer, EVENT_START_DOWNLOAD);
			break;
		}
		
		return 0;
	}

	@Override
	public void bindView(View view) {
		String name = purchaseInfo.getUniqueName();
		// The unique name doubles as a resource key, and the localized string is what the row
		// shows.
		name = ResourceHelper.getInstance().getLocalizedString(name);
		
		// The group layout applies only when the view is an InstalledItemView. A group item bound
		// to any other view falls through to the rank-based drawing below.
		if (purchaseInfo.hasSubInfos() && view instanceof InstalledItemView) {
			InstalledItemView item = (InstalledItemView)view;

			item.reset();
			item.setTextLabelString(name);
			item.setIndented(false);

			return;
		}
		
		// Indentation follows isCollapsible, whereas add-on rows are never indented.
		boolean hasExpand = purchaseInfo.isCollapsible();
		int status = purchaseData.getRank();

		// Rank 4 shows the install image and rank 1 the download image. Rank 0 or any unlisted
		// rank leaves the view untouched.
		switch (status) {
		case 4:
			if (view instanceof InstalledItemView) {
				InstalledItemView item = (InstalledItemView)view;
				
				item.reset();
				item.setTextLabelString(name);
				item.setIndented(hasExpand);
				item.setAccessoryImage(R.drawable.shop_install_selector);
			}
			break;
		case 1:
			if (view instanceof InstalledItemView) {
				InstalledItemView item = (InstalledItemView)view;
				
				item.reset();
				item.setTextLabelString(name);
				item.setIndented(hasExpand);
				item.setAccessoryImage(R.drawable.shop_download_selector);
			}
			
			break;
		case 5:
			if (view instanceof ProgressListItemView) {
				// Same progress arithmetic as the add-on row. A null download or a zero file size
				// keeps the bar at 0, and sizes are shown divided by 1,000,000 and truncated; for
				// example, 30,000,000 of 120,000,000 gives 25 with labels "30" and "120".
				Polnav6.IDownload download = purchaseInfo.getDownload();
				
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
				item.setIndented(hasExpand);
				item.setProgressValue((int)(progress * 100));
				item.setDownloadProgress(String.valueOf((int)(dowloadSize / 1000000)), String.valueOf((int)(fileSize / 1000000)));
				item.setAccessoryImage(R.drawable.shop_download_selector);
			}
			break;
		// Paused rows differ from rank 5 only by the pause image. Rank 3 below uses the download
		// image.
		case 2:
			if (view instanceof ProgressListItemView) {
				Polnav6.IDownload download = purchaseInfo.getDownload();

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
				item.setIndented(hasExpand);
				item.setProgressValue((int)(progress * 100));
				item.setDownloadProgress(String.valueOf((int)(dowloadSize/1000000)), String.valueOf((int)(fileSize/1000000)));
				item.setAccessoryImage(R.drawable.shop_pause_selector);
			}
			break;
		case 3:
			if (view instanceof ProgressListItemView) {
				Polnav6.IDownload download = purchaseInfo.getDownload();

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
				item.setIndented(hasExpand);
				item.setProgressValue((int)(progress * 100));
				item.setDownloadProgress(String.valueOf((int)(dowloadSize/1000000)), String.valueOf((int)(fileSize/1000000)));
				item.setAccessoryImage(R.drawable.shop_download_selector);
			}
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
	
	public void setListener(ElementDownloadListener listener) {
		this.mListener = listener;
	}
	
	/**
	 * Caches the record straight away, so a null purchaseInfo fails here rather than later. Call
	 * this again if the item's record is replaced.
	 */
	public void setPurchaseInfo(PurchaseInfo purchaseInfo) {
		this.purchaseInfo = purchaseInfo;
		this.purchaseData = purchaseInfo.getRecord();
	}
	
	/**
	 * Listener
	 */
	public static interface ElementDownloadListener {
		public void onDownloadAction(PurchaseInfoItemContainer containerItem, int action);
	}
}
