/*
 * Abstract base for every node of the purchase catalogue that Simple XML reads. It holds the
 * attributes shared by groups and items and declares the operations each node must provide, from
 * building dialog elements to the finder and state methods. Concrete groups forward most calls to
 * their children, while items build elements themselves. Two derived names, the unique map area
 * and the unique name, are built lazily from the attributes and cached on first use.
 */
package com.dorritec.polnav.mobile.purchase;

import android.app.Activity;
import android.content.Context;

import com.dorritec.polnav.mobile.dao.ScheduleEntry;
import com.dorritec.polnav.mobile.jni.Polnav6;
import com.dorritec.polnav.mobile.quickdialog.ElementGroup;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root
public abstract class PurchaseInfo {
	
	/**
	 * These are the values of mapAreaType; getUniqueName leaves the map area out when the type is
	 * INT_MAP_AREA_ALL.
	 */
	public static final int INT_MAP_AREA_ALL = 0;
	public static final int INT_MAP_AREA_PART = 1;
	public static final String STRING_ELEMENT_MAP_INFO_GROUP = "mapinfogroup";
	/**
	 * PurchaseInfoGroup.addPurchaseGroup compares its name to this value, and on a match it adds
	 * its children without a wrapping root.
	 */
	public static final String STRING_ELEMENT_PURCHASE_INFO_GROUP = "purchaseinfogroup";
	
	public static final int INT_UPGRADE_PURCHASE_NONE = 0;
	public static final int INT_UPGRADE_PURCHASE_RESTART = 1;
	
	public static final String STRING_PURCHASE_STATE_NOTBUY = "purchase_state_notbuy";
	public static final String STRING_PURCHASE_STATE_BUY = "purchase_state_buy";
	public static final String STRING_PURCHASE_STATE_DOWNLOAD = "purchase_state_download";
	public static final String STRING_PURCHASE_STATE_NOTSUBSCRIBE = "purchase_state_notsubscribe";
	public static final String STRING_PURCHASE_STATE_SUBSCRIBED = "purchase_state_subscribed";
	
	@Attribute
	private String name;

	/**
	 * Optional attributes stay null when missing; language and vendor are appended to the unique
	 * names only when they are set.
	 */
	@Attribute(required=false)
	private String mapArea;
	
	@Attribute(required=false)
	private String language;
	
	@Attribute(required=false)
	private String iconName;
	
	/**
	 * When the attribute is absent this defaults to 0, which equals INT_MAP_AREA_ALL.
	 */
	@Attribute(required=false)
	private int mapAreaType;
	
	@Attribute(required=false)
	private String vendor;
	
	@Attribute(required=false)
	private boolean oneClickDownload;
	
	@Attribute(required=false)
	private int itemType;

	/**
	 * Not read from XML; these are filled and cached by their getters.
	 */
	private String uniqueMapArea;
	private String uniqueName;
	
	public abstract boolean isCollapsible();
	public abstract void attachContext(Context context);
	public abstract int getViewType();
	public abstract void addElements(ElementGroup group);
	public abstract void addItemElements(ElementGroup group);
	public abstract void collectNames(List<String> nameList);
	public abstract void addPurchaseGroup(ElementGroup group);
	public abstract void addDownloadElements(ElementGroup element);
	public abstract void collectInfos(List<PurchaseInfo> list);
	public abstract void collectAddOns(List<AddOnPurchaseItem> list);
	public abstract void refresh();
	public abstract void addDetails(ElementGroup element);
	public abstract void addSummary(ElementGroup element);
	public abstract void addMapCodeOptions(ElementGroup group);
	public abstract void addAboutElements(ElementGroup group);
	public abstract void addRegionOptions(ElementGroup group);
	public abstract void addPreview(ElementGroup group);
	public abstract void addPurchaseItems(ElementGroup group);
	public abstract void addDownloadItems(ElementGroup group);
	public abstract void addAddOnsPreview(ElementGroup group);
	public abstract void addPurchaseSection(ElementGroup group);
	public abstract void addUpgradeElements(ElementGroup group);
	public abstract void addSubscriptionElements(ElementGroup group);
	public abstract int updateState();
	public abstract void startPurchase(Activity activity);
	public abstract void reset();
	public abstract void addLinkElements(ElementGroup group);
	public abstract AddOnPurchaseItem findAddOn(String name);
	public abstract boolean hasItemType(int type);
	public abstract Polnav6.IDownload getDownload();
	public abstract List<MapCode> getMapCodes();
	public abstract ScheduleEntry getRecord();
	public abstract PurchaseInfo findByMapCode(String code);
	public abstract PurchaseInfo findByName(String name);
	public abstract PurchaseInfo findByUniqueMapArea(String unique);
	public abstract PurchaseInfo findByUniqueName(String unique);
	public abstract PurchaseItem getPrimaryItem();
	public abstract PurchaseItem getItemAt(int index);
	public abstract PurchaseItem findItem(String name);
	public abstract List<PurchaseItem> getItems();
	public abstract PurchaseItem findDefaultItem();
	public abstract boolean hasSubInfos();
	
	public String getIconName() {
		return iconName;
	}

	public int getItemType() {
		return itemType;
	}

	public String getLanguage() {
		return language;
	}
	
	public String getMapArea() {
		return mapArea;
	}
	
	public int getMapAreaType() {
		return mapAreaType;
	}
	
	public String getName() {
		return name;
	}
	
	public String getUniqueMapArea() {
		// Built on the first call as mapArea plus an underscore and the language when a language
		// is set, so north and en give north_en. A null mapArea with language en gives null_en,
		// because Java string concatenation renders null as that text.
		if (uniqueMapArea == null) {
			uniqueMapArea = mapArea;
			if (language != null)
				uniqueMapArea += "_" + language;
		}
		return uniqueMapArea;
	}

	public String getUniqueName() {
		// Built on the first call and cached. Name map, area north, type 1, language en and vendor
		// v give map.north_en_v, while the same values with type 0 give map_en_v.
		if (uniqueName == null) {
			uniqueName = name;
			if (mapArea != null && mapAreaType != INT_MAP_AREA_ALL)
				uniqueName += "." + mapArea;
			if (language != null)
				uniqueName += "_" + language;
			if (vendor != null)
				uniqueName += "_" + vendor;
		}
		return uniqueName;
	}
	
	public String getVendor() {
		return vendor;
	}

	public boolean isOneClickDownload() {
		return oneClickDownload;
	}
}
