/*
 * A read-only list element that fills a MapInfoDetailView with the name, version label and
 * published date of one PurchaseInfo. setPurchaseInfo has to run before bindView, because bindView
 * reads both purchaseInfo and the record cached from it. Clicks do nothing and return 0, and
 * getTargetClass gives an empty string.
 */
package com.dorritec.polnav.mobile.quickdialog.purchase;

import android.os.Bundle;
import android.view.View;

import com.dorritec.polnav.mobile.adapters.ContextListAdapter;
import com.dorritec.polnav.mobile.dao.ScheduleEntry;
import com.dorritec.polnav.mobile.purchase.PurchaseInfo;
import com.dorritec.polnav.mobile.quickdialog.Element;
import com.dorritec.polnav.mobile.views.MapInfoDetailView;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class ElementAboutMapInfoItem extends Element {

	/**
	 * Members
	 */
	private PurchaseInfo purchaseInfo = null;
	/**
	 * Cached from purchaseInfo.getRecord() when setPurchaseInfo runs; bindView reads this copy and
	 * does not call getRecord again.
	 */
	private ScheduleEntry purchaseData = null;
	
	/**
	 * Each element has its own formatter with a fixed US locale, so dates always render as a
	 * four-digit year, two-digit month and two-digit day joined by slashes, whatever the device
	 * locale.
	 */
	private final SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy/MM/dd", Locale.US);
	
	public ElementAboutMapInfoItem() {
		super();
	}

	@Override
	public int getViewType() {
		return 10;
	}

	@Override
	public int handleClick(ContextListAdapter parent, View v, View subView,
			int position, Bundle parameters) {
		
		return 0;
	}

	@Override
	public String getTargetClass() {
		return "";
	}

	@Override
	public void bindView(View view) {
		MapInfoDetailView mapInfo = (MapInfoDetailView)view;
		
		mapInfo.setTextName(purchaseInfo.getUniqueName());
		mapInfo.setVersionString(purchaseData.getLabel());
		// A null date skips the setter, so the view keeps whatever published-date text it already
		// had.
		if (purchaseData.getDate() != null)
			mapInfo.setPublishedDateString(dateFormatter.format(purchaseData.getDate()));
		
		// The vendor, GS and ISBN rows are shown together only when the unique name equals this
		// exact string; every other item hides all three.
		boolean isDisplayed = purchaseInfo.getUniqueName().equals("map_china_emg");
		
		mapInfo.setVendorVisible(isDisplayed);
		mapInfo.setGSVisible(isDisplayed);
		mapInfo.setISBNVisible(isDisplayed);
	}
	
	/**
	 * Accessors
	 */
	
	public void setPurchaseInfo(PurchaseInfo purchaseInfo) {
		this.purchaseInfo = purchaseInfo;
		this.purchaseData = purchaseInfo.getRecord();
	}
}
