/*
 * Models a tree of purchasable items that the Simple XML framework reads from attributes and
 * nested PurchaseItem or SpeedCameraPurchaseItem elements. Each node has a type code, an optional
 * store product id, a price and a duration, plus runtime state attached later. initialize walks
 * the tree once, loading or creating one database record per node keyed by the owner's unique name
 * and the type, and records each node's depth. Most other methods read that record, so they expect
 * initialize to have run first. The construct methods recurse through the tree to add UI elements
 * for the node types each screen shows, while onPurchased runs post-purchase work chosen by type.
 */
package com.dorritec.polnav.mobile.purchase;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.dorritec.polnav.mobile.R;
import com.dorritec.polnav.mobile.app.MobileApplication;
import com.dorritec.polnav.mobile.comm.DialogHelper;
import com.dorritec.polnav.mobile.dao.ConfigEntry;
import com.dorritec.polnav.mobile.dao.DbConfigDao;
import com.dorritec.polnav.mobile.dao.EntryGroup;
import com.dorritec.polnav.mobile.dao.ItemEntity;
import com.dorritec.polnav.mobile.dao.PurchaseDao;
import com.dorritec.polnav.mobile.dao.PurchaseDataDao;
import com.dorritec.polnav.mobile.dao.ScheduleEntry;
import com.dorritec.polnav.mobile.manager.ConnectionUtils;
import com.dorritec.polnav.mobile.manager.DatabaseManager;
import com.dorritec.polnav.mobile.manager.ConfigManager;
import com.dorritec.polnav.mobile.manager.ItineraryManager;
import com.dorritec.polnav.mobile.manager.MapVersionConfig;
import com.dorritec.polnav.mobile.manager.PurchaseInfoManager;
import com.dorritec.polnav.mobile.manager.TrafficManager;
import com.dorritec.polnav.mobile.manager.UpdateManager;
import com.dorritec.polnav.mobile.quickdialog.Config;
import com.dorritec.polnav.mobile.quickdialog.Configs;
import com.dorritec.polnav.mobile.quickdialog.ElementGroup;
import com.dorritec.polnav.mobile.quickdialog.ElementSection;
import com.dorritec.polnav.mobile.quickdialog.purchase.ElementPurchaseItem;
import com.dorritec.polnav.mobile.quickdialog.purchase.ElementSubMapPurchaseItem;
import com.dorritec.polnav.mobile.util.Md5Utils;
import com.dorritec.polnav.mobile.util.ResourceHelper;
import com.dorritec.polnav.mobile.util.AppLogger;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.ElementListUnion;
import org.simpleframework.xml.Root;

/**
 * Purchase item. A purchase item may contain sub items.
 */
@Root
public class PurchaseItem {

	/** milliseconds in a day */
	private static final int ONE_DAY_MILLION_SECOND = 1000 * 3600 * 24;
	
	/**
	 * Type codes held in the type attribute; codes 0 to 24 also index
	 * STRING_PURCHASE_ITEM_TYPE_NAME, so a new code needs an entry at the same position in that
	 * table.
	 */
	public static final int INT_PURCHASE_ITEM_TYPE_MAP_FREE = 0;
	public static final int INT_PURCHASE_ITEM_TYPE_MAP_30DAYS = 1;
	public static final int INT_PURCHASE_ITEM_TYPE_MAP_FOREVER = 2;
	
	public static final int INT_PURCHASE_ITEM_TYPE_JUNCTION_VIEW = 3;
	public static final int INT_PURCHASE_ITEM_TYPE_3D_LANDMARK = 4;
	public static final int INT_PURCHASE_ITEM_TYPE_SPEED_CAMERA = 5;
	public static final int INT_PURCHASE_ITEM_TYPE_TTS = 6;
	public static final int INT_PURCHASE_ITEM_TYPE_ADVANCED = 7;
	public static final int INT_PURCHASE_ITEM_TYPE_NATURAL_GUIDANCE = 8;
	public static final int INT_PURCHASE_ITEM_TYPE_TRAFFIC_EVENT = 9;
	public static final int INT_PURCHASE_ITEM_TYPE_MIRROR_LINK = 10;
	public static final int INT_PURCHASE_ITEM_TYPE_MAP_FOREVER_MAIN = 11;
	public static final int INT_PURCHASE_ITEM_TYPE_3D_CITY_MODEL = 12;
	public static final int INT_PURCHASE_ITEM_TYPE_MOTOR = 13;
	public static final int INT_PURCHASE_ITEM_TYPE_MOTOR_TRIAL = 14;
	public static final int INT_PURCHASE_ITEM_TYPE_NUANCE_TTS = 15;
	public static final int INT_PURCHASE_ITEM_TYPE_APPALE_CARPLAY = 16;
	
	/** speed camera subscription item */
	public static final int INT_PURCHASE_ITEM_TYPE_SUB_SPEED_CAMERA = 17;
	
	/** speed camera tts subscription item */
	public static final int INT_PURCHASE_ITEM_TYPE_SUB_SPEED_CAMERA_TTS = 18;

	/** wear os subscription item */
	public static final int INT_PURCHASE_ITEM_TYPE_SUB_WATCH = 19;
	
	/** android auto subscription item */
	public static final int INT_PURCHASE_ITEM_TYPE_SUB_ANDROID_AUTO = 20;
	
	/** google play forever premium subscription item */
	public static final int INT_PURCHASE_ITEM_TYPE_GOOGLE_PREMIUM_FOREVER = 21;
	
	/** Truck Navigation map purchase */
	public static final int INT_PURCHASE_ITEM_TYPE_SUB_TW_TRUCK = 22;
	/** Customized Truck Navigation map purchase */
	public static final int INT_PURCHASE_ITEM_TYPE_SUB_CUSTOMIZED_TW_TRUCK = 23;
	/** Taiwan Map Update purchase */
	public static final int INT_PURCHASE_ITEM_TYPE_SUB_TW_MAP_UPDATE = 24;
	
	/** scratch card */
	public static final int INT_PURCHASE_ITEM_TYPE_SCRATCH_CARD = 100;

	/**
	 * Values for the itemType attribute, returned unchanged by getItemType.
	 */
	public static final int INT_ITEM_TYPE_INAPP = 0;
	
	public static final int INT_ITEM_TYPE_SUBS = 1;

	/** no item selected in purchase section */
	public static final int INT_PURCHASE_ITEM_SELECTED_NONE = 0;
	/** user select this item in purchase section */
	public static final int INT_PURCHASE_ITEM_SELECTED_SELECT = 1;
	/** user select this item to buy */
	public static final int INT_PURCHASE_ITEM_SELECTED_BUY = 2;
	/** purchase item has been subscribed */
	public static final int INT_PURCHASE_ITEM_SELECTED_SUBSCRIBE = 3;

	/**
	 * Name resources indexed directly by type code, so position must equal the code. A 0 entry
	 * means the type has no resource here, and getName passes that 0 to ResourceHelper unless
	 * displayName is set. Code 100 has no slot, so a scratch card node can only be named through
	 * displayName.
	 */
	private static final int[] STRING_PURCHASE_ITEM_TYPE_NAME = {
		R.string.purchase_item_type_map_free,		// INT_PURCHASE_ITEM_TYPE_MAP_FREE = 0;
		R.string.purchase_item_type_map_30days,		// INT_PURCHASE_ITEM_TYPE_MAP_30DAYS = 1;
		R.string.purchase_item_type_map_forever,	// INT_PURCHASE_ITEM_TYPE_MAP_FOREVER = 2;
		R.string.purchase_item_type_junction_view,	// INT_PURCHASE_ITEM_TYPE_JUNCTION_VIEW = 3;
		R.string.purchase_item_type_3d_landmark,	// INT_PURCHASE_ITEM_TYPE_3D_LANDMARK = 4;
		R.string.purchase_item_type_speed_camera,	// INT_PURCHASE_ITEM_TYPE_SPEED_CAMERA = 5;
		R.string.purchase_item_type_tts,			// INT_PURCHASE_ITEM_TYPE_TTS = 6;
		0,											// INT_PURCHASE_ITEM_TYPE_ADVANCED = 7;
		R.string.purchase_item_type_ng,				// INT_PURCHASE_ITEM_TYPE_NATURAL_GUIDANCE = 8;
		R.string.purchase_item_type_trf,			// INT_PURCHASE_ITEM_TYPE_TRAFFIC_EVENT = 9;
		R.string.purchase_item_type_mirror_link,	// INT_PURCHASE_ITEM_TYPE_MIRROR_LINK = 10
		0,											// INT_PURCHASE_ITEM_TYPE_MAP_FOREVER_MAIN = 11;
		R.string.purchase_item_type_3d_city_model,	// INT_PURCHASE_ITEM_TYPE_3D_CITY_MODEL = 12;
		R.string.moto_navi,							// INT_PURCHASE_ITEM_TYPE_MOTOR = 13;
		R.string.moto_navi,							// INT_PURCHASE_ITEM_TYPE_MOTOR_TRIAL = 14;
		R.string.purchase_item_type_nuance_tts,		// INT_PURCHASE_ITEM_TYPE_NUANCE_TTS = 15;
		0,		// INT_PURCHASE_ITEM_TYPE_APPALE_CARPLAY = 16;
		R.string.purchase_item_type_sub_speed_camera,		// INT_PURCHASE_ITEM_TYPE_SUB_SPEED_CAMERA = 17;
		R.string.purchase_item_type_sub_speed_camera_tts,		// INT_PURCHASE_ITEM_TYPE_SUB_SPEED_CAMERA_TTS = 18;
		R.string.purchase_item_type_sub_wear_os,		// INT_PURCHASE_ITEM_TYPE_SUB_WATCH = 19;
		R.string.purchase_item_type_android_auto,		// INT_PURCHASE_ITEM_TYPE_SUB_ANDROID_AUTO = 20;
		R.string.purchase_item_type_google_premium_forever, // INT_PURCHASE_ITEM_TYPE_GOOGLE_PREMIUM_FOREVER = 21
		R.string.purchase_item_type_tw_truck, // INT_PURCHASE_ITEM_TYPE_SUB_TW_TRUCK = 22
		R.string.purchase_item_type_customized_tw_truck_1, // INT_PURCHASE_ITEM_TYPE_SUB_CUSTOMIZED_TW_TRUCK = 23
		R.string.purchase_item_type_tw_map_update // INT_PURCHASE_ITEM_TYPE_SUB_TW_MAP_UPDATE = 24
	};

	/**
	 * Writes "<uniqueName>_<first map code name>" into the "Configuration" entry named after the
	 * map, or after the main map for a sub map, and marks it dirty. It then marks the whole set
	 * dirty and refreshes it. Every early return leaves the configs untouched.
	 */
	public static void updateMapSelect(final PurchaseInfo info){
		Configs configs = ConfigManager.getInstance().getConfigs("Configuration"); 
		
		AppLogger.debug2("InitialLog", "updateMapSelect name=" + info.getName());
		int type = info.getRecord().getStatus();
		boolean isDownloadMap = true;
		// A map counts as downloaded only when it has map codes and its record status is not 0, 6
		// or 3; otherwise nothing is selected.
		if(info.getMapCodes() == null || type == 0 || type == 6 || type == 3) {
			isDownloadMap = false;
		}
		if (!isDownloadMap)
			return;
		
		// A sub map is written under its main map's config key, and only while the main map is
		// active.
		if (info instanceof SubMapInfoItem) {
			SubMapInfoItem subInfo = (SubMapInfoItem)info;
			if (!subInfo.isMainMapActive())
				return;

			String mainMapName = subInfo.getMainMapName();
			String mainMapUniqueName = subInfo.getMainMapUniqueName();

			Config config = configs.addConfig(mainMapName, "", 0, "" );
			// For example, a main map unique name "north" and a first map code named "v2" give the
			// value "north_v2".
			config.setValue(mainMapUniqueName + "_" + ((MapCode) info.getMapCodes().get(0)).getName());
			config.setDirtyState(3);
			
			
		} else {
			// if this is a MapInfoItem, need to judge weather it is paid or not
			if (info instanceof MapInfoItem) {
				// A paid map that is not active is never selected.
				boolean isMapPaid = ((MapInfoItem)info).isPaid();
				boolean isMapActive = ((MapInfoItem)info).isActive();
				if (isMapPaid && !isMapActive)
					return;
			}
			
			Config config = configs.addConfig(info.getName(), "", 0, "" );
			// An empty entry is filled in. A dirty state of 2 is kept as it is, and any other
			// state becomes 3.
			if (config.getValue().isEmpty()) {
				if (isDownloadMap) {
					config.setValue(info.getUniqueName() + "_" + ((MapCode) info.getMapCodes().get(0)).getName());
					if (config.getDirtyState() != 2)
						config.setDirtyState(3);
				} else {
					return;
				}
			} else if (isDownloadMap) {
				// An entry that already has a value is overwritten only by a root item, whose
				// level is 0 as set by initialize.
				if (info.getPrimaryItem().getLevel() != 0)
					return;
				config.setValue(info.getUniqueName() + "_" + ((MapCode) info.getMapCodes().get(0)).getName());
				config.setDirtyState(3);
			}
		}
		
		// The set is flagged and refreshed once, after the single entry has changed.
		configs.setDirtyState(5);
		configs.refresh();
		

	}
	/**
	 * 移除配置中已下載完的主圖，把切換候補的主圖放入配置
	 * @param info Updated Item（Main Map）
	 */
	public static void replaceMapSelect(PurchaseInfo info){
		// Reads the stored config row keyed by the map name (for a sub map, the main map's name),
		// and does nothing if there is no row. When the map is found to be finished, it picks the
		// first other downloadable main map in the same name group and stores its key in that row.
		DbConfigDao configDao = DatabaseManager.getInstance().getDbConfigDao();
		
		boolean isDownloadFinish = false;
		String name = "";
		
		PurchaseInfoManager purchInfoManager = PurchaseInfoManager.getInstance();
		List<PurchaseInfo> lstMapSelect = new ArrayList<>();
		ConfigEntry map;
		// get data dao
		if (info instanceof SubMapInfoItem) {
			// sub map, get the main map name
			SubMapInfoItem subInfo = (SubMapInfoItem)info;
			String mainMapName = subInfo.getMainMapName();
			
			// query for if main map config has been create
			map = (ConfigEntry)configDao.queryBuilder()
					.where(DbConfigDao.Properties.key.eq(mainMapName)) 
					.limit(1)
					.unique();
			
			if (map == null)
				return;
			
			String mainMapUniqueName = subInfo.getMainMapUniqueName();
			// The sub map path goes on only when the main map resolves to a MapInfoItem that is
			// not active. Candidates are then collected from the group named after the main map.
			PurchaseInfo mapInfo = purchInfoManager.getPurchaseInfo().findByUniqueName(mainMapUniqueName);
			if (mapInfo instanceof MapInfoItem){
				MapInfoItem mapInfoItem = (MapInfoItem)mapInfo;
				if (mapInfoItem.isActive()){
					return;
				}
				isDownloadFinish = true;
				purchInfoManager.getPurchaseInfo().findByName(mainMapName).collectInfos(lstMapSelect);
			}else {
				return;
			}
		} else {
			// main map
			// query for if map config has been create
			map = (ConfigEntry)configDao.queryBuilder()
					.where(DbConfigDao.Properties.key.eq(info.getName()))
					.limit(1)
					.unique();
			
			// For a main map, the replacement runs only when the stored value equals this map's
			// own "<uniqueName>_<first code>" key.
			if (map == null)
				return;
			// 檢查設定檔目前的圖資是否與目前安裝中的一致
			if (map.getValue().contentEquals((info.getUniqueName() + "_" + ((MapCode) info.getMapCodes().get(0)).getName()))){
				// 主圖完成安裝下載，把設定的候補圖資加入選擇圖資集合
				isDownloadFinish = true;
				purchInfoManager.getPurchaseInfo().findByName(info.getName()).collectInfos(lstMapSelect);
			}
		}

		if (isDownloadFinish){
			// 先取得可用的主圖
			for (PurchaseInfo mapInfoItem : lstMapSelect) {							
				// Sub maps and entries without map codes are never candidates.
				if (mapInfoItem instanceof SubMapInfoItem || mapInfoItem.getMapCodes() == null) {
					continue;
				}
				// get the map file exist state
				int type = mapInfoItem.getRecord().getStatus();
				boolean isDownload = true;
				// Here only status 0 or 6 rules a candidate out, while updateMapSelect also
				// excludes status 3.
				if (type == 0 || type == 6) {
					isDownload = false;
				}
				// if this is a MapInfoItem, need to judge weather it is paid or not
				if (mapInfoItem instanceof MapInfoItem) {
					boolean isMapPaid = ((MapInfoItem)mapInfoItem).isPaid();
					boolean isMapActive = ((MapInfoItem)mapInfoItem).isActive();
					// if the map is paid but not available, don't need to construct the map draw item
					if (isMapPaid && !isMapActive)
						continue;
				}
				
				if (!isDownload) {
					continue;
				} else {
					// 換成目前可切換的另一個圖資
					String candidate = mapInfoItem.getUniqueName() + "_" + ((MapCode) mapInfoItem.getMapCodes().get(0)).getName();
					// Candidates are tried in list order, and the first one whose key differs from
					// the finished map's key wins.
					if(!candidate.contentEquals(info.getUniqueName() + "_" + ((MapCode) info.getMapCodes().get(0)).getName())){
						name = candidate;
						break;
					}
				}
			}

			// If no candidate qualifies, name stays "" and the row is saved with an empty value.
			map.setValue(name);
			configDao.insertOrReplace(map);
		}
	}
	
	/**
	 * Required attribute that picks the branch in every construct method and in onPurchased, and
	 * forms part of the record key in initialize.
	 */
	@Attribute
	private int type;

	@Attribute
	private int itemType;
	
	/**
	 * Defaults to "" when absent. Only the exact string "0" marks a free item, which
	 * collectProductIds and the record refresh in initialize skip.
	 */
	@Attribute(required = false)
	private String price = "";
	
	/**
	 * Optional, so it may be null. findByProductId and collectProductIds both check for null
	 * before using it.
	 */
	@Attribute(required = false)
	private String productId;
	
	/**
	 * Trial length in days, read by checkMotorTrial; 0 means the trial never expires.
	 */
	@Attribute(required = false)
	private int duration = 0;
	
	/** level in the purchase item tree, counted from the root */
	private int level;
	
	/**
	 * Both element names end up in this one list. It is null when the XML has no child elements,
	 * which is why every recursive walk checks for null first.
	 */
	@ElementListUnion({
		@ElementList(entry="PurchaseItem", inline = true, required=false, type=PurchaseItem.class),
		@ElementList(entry="SpeedCameraPurchaseItem", inline = true, required=false, type=SpeedCameraPurchaseItem.class)})
	private List<PurchaseItem> purchaseItemList;
	
	// store the purchase status of this purchase item
	private ItemEntity purchase = null;

	// user select this item or not
	private int selected = INT_PURCHASE_ITEM_SELECTED_NONE;

	// some additional information
	private String displayName = null;
	/**
	 * Not read from XML. The construct methods copy these values from parent to child before
	 * recursing, so a child holds whatever its parent had at that moment.
	 */
	private String mapName = null;
	private String mapVendor = null;
	private String mapArea = null;

	/**
	 * Days left in a motor trial. It is set only as a side effect of isMotorTrialExpired on a live
	 * trial and otherwise stays 0.
	 */
	private int motorTrialRemainDuration = 0;
	/**
	 * Raised by checkMotorTrial only when a trial changes from state 0 to expired.
	 */
	private boolean alertMotorTrialExpired = false;
	/**
	 * Starts true and is only ever cleared, by clearAlertMotorTrialState.
	 */
	private boolean alertMotorTrialState = true;
	
	/**
	 * Left empty: attributes are filled from the XML, and runtime state is filled by initialize.
	 */
	public PurchaseItem(){
		
	}
	
    /**
     * reset all selected state
     */
    public void resetSelected(){
    	// Clears the whole subtree, so only selections made after this call are found by
    	// findSelected.
    	selected = INT_PURCHASE_ITEM_SELECTED_NONE;
    	
    	if (purchaseItemList != null) {
    		for (PurchaseItem item : purchaseItemList) {
    			item.resetSelected();
    		}
    	}
    }
    
    /**
     * Adds no element for this node and only forwards the call to the children, without copying
     * map details.
     */
    public void constructCustomItems(ElementGroup entry, PurchaseInfo purchInfo) {
    	if (purchaseItemList != null) {
    		for (PurchaseItem item : purchaseItemList) {
    			item.constructCustomItems(entry, purchInfo);
    		}
    	}
    }
    
    /**
     * Adds nothing for this node itself; the children receive the same list and may append to it.
     */
    public void collectSelectedItems(List<AddOnPurchaseItem> lstSelectedItem){
    	if (purchaseItemList != null) {
    		for (PurchaseItem item : purchaseItemList) {
    			item.collectSelectedItems(lstSelectedItem);
    		}
    	}
    }
    
    /**
     * Adds a display type 1 element only for the Android Auto subscription type. Children are
     * visited without checking the record's availability.
     */
    public void constructAndroidAutoItems(ElementGroup entry, PurchaseInfo purchInfo){
    	// construct Android Auto purchase item
    	if (type == INT_PURCHASE_ITEM_TYPE_SUB_ANDROID_AUTO) {
    		ElementPurchaseItem element = new ElementPurchaseItem();
            element.setDisplayType(1);
            element.setKey(purchInfo.getUniqueName());
            element.setPurchaseInfo(purchInfo);
            element.setPurchaseItem(this);
            entry.addElement(element);
    	}
    	
		if (purchaseItemList != null) {
			for (PurchaseItem purcItem : purchaseItemList) {
				purcItem.setMapName(mapName);
				purcItem.setMapArea(mapArea);
				purcItem.setMapVendor(mapVendor);
				purcItem.constructAndroidAutoItems(entry, purchInfo);
			}
		}

    }

    public void constructExtraItems(ElementGroup entry, PurchaseInfo purchInfo){
		if (purchaseItemList != null) {
			for (PurchaseItem purcItem : purchaseItemList) {
				purcItem.setMapName(mapName);
				purcItem.setMapArea(mapArea);
				purcItem.setMapVendor(mapVendor);
				purcItem.constructExtraItems(entry, purchInfo);
			}
		}
    }
    
    public void setDisplayName(String name){
    	displayName = name;
    }

    /**
	 * construct addon items for junction view, 3D landmark and 3D city model
	 * @param entry
	 * @param purchInfo
	 */
	public void constructMapViewItems(ElementGroup entry, PurchaseInfo purchInfo){
		
		// Junction view, 3D landmark and 3D city model each get a display type 1 element keyed by
		// the info's unique name.
		if (type == INT_PURCHASE_ITEM_TYPE_JUNCTION_VIEW
				|| type == INT_PURCHASE_ITEM_TYPE_3D_LANDMARK
				|| type == INT_PURCHASE_ITEM_TYPE_3D_CITY_MODEL) {
			
			ElementPurchaseItem element = new ElementPurchaseItem();
            element.setDisplayType(1);
            element.setKey(purchInfo.getUniqueName());
            element.setPurchaseInfo(purchInfo);
            element.setPurchaseItem(this);
            entry.addElement(element);
		}
		
		if (purchaseItemList != null) {
			// Children are skipped while this node's record has availability 0. This call needs
			// initialize to have set purchase, and the check runs only when children exist.
			if (getPurchase().getAvailability() == 0)
				return;
			
			for (PurchaseItem purcItem : purchaseItemList) {
				purcItem.setMapName(mapName);
				purcItem.setMapArea(mapArea);
				purcItem.setMapVendor(mapVendor);
				purcItem.constructMapViewItems(entry, purchInfo);
			}
		}

    }
	
    public void setMapArea(String mapArea){
    	this.mapArea = mapArea;
    }
    
    public void setMapName(String mapName){
    	this.mapName = mapName;
    }
    
    public void setMapVendor(String mapVendor){
    	this.mapVendor = mapVendor;
    }
	
	/**
	 * Same pattern as constructMapViewItems, for the mirror link type, including the availability
	 * gate on children.
	 */
	public void constructDrabeFenItems(ElementGroup entry, PurchaseInfo purchInfo){
		if (type == INT_PURCHASE_ITEM_TYPE_MIRROR_LINK) {
			ElementPurchaseItem element = new ElementPurchaseItem();
            element.setDisplayType(1);
            element.setKey(purchInfo.getUniqueName());
            element.setPurchaseInfo(purchInfo);
            element.setPurchaseItem(this);
            entry.addElement(element);
		}
		if (purchaseItemList != null) {
			if (getPurchase().getAvailability() == 0)
				return;
			
			for (PurchaseItem purcItem : purchaseItemList) {
				purcItem.setMapName(mapName);
				purcItem.setMapArea(mapArea);
				purcItem.setMapVendor(mapVendor);
				purcItem.constructDrabeFenItems(entry, purchInfo);
			}
		}
	}
	
	/**
	 * Both the motor type and the motor trial type produce an element; children are visited with
	 * no availability gate.
	 */
	public void constructMotorItems(ElementGroup entry, PurchaseInfo purchInfo){
		if (type == INT_PURCHASE_ITEM_TYPE_MOTOR
				|| type == INT_PURCHASE_ITEM_TYPE_MOTOR_TRIAL) {
			ElementPurchaseItem element = new ElementPurchaseItem();
            element.setDisplayType(1);
            element.setKey(purchInfo.getUniqueName());
            element.setPurchaseInfo(purchInfo);
            element.setPurchaseItem(this);
            entry.addElement(element);
		}
		
		if (purchaseItemList != null) {
			for (PurchaseItem purcItem : purchaseItemList) {
				purcItem.setMapName(mapName);
				purcItem.setMapArea(mapArea);
				purcItem.setMapVendor(mapVendor);
				purcItem.constructMotorItems(entry, purchInfo);
			}
		}

    }
	
	public void setPrice(String price){
		this.price = price;
	}
	
	/**
	 * Collects in pre-order, parent before children. For example, price "0" is skipped, but the
	 * default price "" is collected.
	 */
	public void collectProductIds(List<String> lstProductId){
		if (productId != null) {
			if (!price.equals("0"))
				lstProductId.add(productId);
		}
		
		if (purchaseItemList != null) {
			for (PurchaseItem purcItem : purchaseItemList) {
				purcItem.collectProductIds(lstProductId);
			}
		}
	}
	
	public void setPurchase(ItemEntity purchase) {
		this.purchase = purchase;
	}
	
	/**
     * construct addon items for map items
     * @param entry
     * @param purchInfo
     */
    public void constructMapItems(ElementGroup entry, PurchaseInfo purchInfo){

		// Unlike the other construct methods, every node gets an element here. Map types get
		// display type 0, TTS, advanced and the second TTS type keep whatever display type the
		// element starts with, and every other type gets 1.
		ElementPurchaseItem element = new ElementPurchaseItem();
		switch(type) {
		case INT_PURCHASE_ITEM_TYPE_MAP_FREE:
			
		case INT_PURCHASE_ITEM_TYPE_MAP_30DAYS:
			
		case INT_PURCHASE_ITEM_TYPE_MAP_FOREVER:
			
		case INT_PURCHASE_ITEM_TYPE_MAP_FOREVER_MAIN:
		{
			element.setDisplayType(0);
		}
			break;
			
		case INT_PURCHASE_ITEM_TYPE_TTS:
			
		case INT_PURCHASE_ITEM_TYPE_ADVANCED:
			
		case INT_PURCHASE_ITEM_TYPE_NUANCE_TTS:
			// no item type is set for these items
			break;
			
		default:
		{
			element.setDisplayType(1);
		}
			break;
			
		}
		element.setKey(purchInfo.getUniqueName());
		element.setPurchaseInfo(purchInfo);
		element.setPurchaseItem(this);
		entry.addElement(element);
		
		// has addon subItems
		if (purchaseItemList != null) {
			// Children are nested in a "purchase_addon" section inside this node's element, so the
			// tree shape is kept. Map details are not copied to the children on this path.
			ElementSection section = new ElementSection();
			section.setKey("purchase_addon");
			section.setMode(0);
			element.addElement(section);
			
			for (PurchaseItem purcItem : purchaseItemList) {
				purcItem.constructMapItems(section, purchInfo);
			}
		}
    }
    
    public void constructTrafficItems(ElementGroup entry, PurchaseInfo purchInfo){
		
		// Only the traffic event type gets an element; the traversal is the same as in the other
		// flat construct methods.
		if (type == INT_PURCHASE_ITEM_TYPE_TRAFFIC_EVENT) {
			ElementPurchaseItem element = new ElementPurchaseItem();
            element.setDisplayType(1);
            element.setKey(purchInfo.getUniqueName());
            element.setPurchaseInfo(purchInfo);
            element.setPurchaseItem(this);
            entry.addElement(element);
		}
		
		if (purchaseItemList != null) {
			for (PurchaseItem purcItem : purchaseItemList) {
				purcItem.setMapName(mapName);
				purcItem.setMapArea(mapArea);
				purcItem.setMapVendor(mapVendor);
				purcItem.constructTrafficItems(entry, purchInfo);
			}
		}

    }	

    public void setSelected(int selected) {
    	this.selected = selected;
    }
    
    public void constructSpeedCameraItems(ElementGroup entry, PurchaseInfo purchInfo){
		
		// The one-time speed camera type and the two speed camera subscription types each get an
		// element.
		if (type == INT_PURCHASE_ITEM_TYPE_SPEED_CAMERA || type == INT_PURCHASE_ITEM_TYPE_SUB_SPEED_CAMERA
				|| type == INT_PURCHASE_ITEM_TYPE_SUB_SPEED_CAMERA_TTS) {
			ElementPurchaseItem element = new ElementPurchaseItem();
            element.setDisplayType(1);
            element.setKey(purchInfo.getUniqueName());
            element.setPurchaseInfo(purchInfo);
            element.setPurchaseItem(this);
            entry.addElement(element);
		}
		
		if (purchaseItemList != null) {
			// Children are gated on this node's availability, as in constructMapViewItems.
			if (getPurchase().getAvailability() == 0)
				return;
			
			for (PurchaseItem purcItem : purchaseItemList) {
				purcItem.setMapName(mapName);
				purcItem.setMapArea(mapArea);
				purcItem.setMapVendor(mapVendor);
				purcItem.constructSpeedCameraItems(entry, purchInfo);
			}
		}

    }
    
    /**
     * construct addon items for sub map items
     * @param entry
     * @param purchInfo
     * @param mainPurchInfo is need to construct sub map object for sub map purchase item.
     */
    public void constructSubMapItems(ElementGroup entry, PurchaseInfo purchInfo, PurchaseInfo mainPurchInfo){

    	// Always adds a display type 0 sub map entry linked to the main info's primary item, so
    	// mainPurchInfo must not be null.
    	ElementSubMapPurchaseItem subEntry = new ElementSubMapPurchaseItem();
		subEntry.setDisplayType(0);
		subEntry.setKey(purchInfo.getUniqueName());
		subEntry.setPurchaseInfo(purchInfo);
		subEntry.setPurchaseItem(this);
		subEntry.setMainPurchaseItem(mainPurchInfo.getPrimaryItem());
		entry.addElement(subEntry);

		// has addon subItems
		if (purchaseItemList != null) {
			ElementSection section = new ElementSection();
			section.setKey("purchase_addon");
			section.setMode(0);
			subEntry.addElement(section);
			
			for (PurchaseItem purcItem : purchaseItemList) {
				// The children of a sub map are built with constructMapItems, so they become
				// ordinary purchase elements in the section.
				purcItem.constructMapItems(section,  purchInfo);
			}
		}

    }
    
    public void constructTruckItems(ElementGroup entry, PurchaseInfo purchInfo){
		
    	// The truck type and the customized truck type each produce an element, with no
    	// availability gate on children.
    	if (type == INT_PURCHASE_ITEM_TYPE_SUB_TW_TRUCK
    		|| type == INT_PURCHASE_ITEM_TYPE_SUB_CUSTOMIZED_TW_TRUCK) {
			ElementPurchaseItem element = new ElementPurchaseItem();
            element.setDisplayType(1);
            element.setKey(purchInfo.getUniqueName());
            element.setPurchaseInfo(purchInfo);
            element.setPurchaseItem(this);
            entry.addElement(element);
		}
		
		if (purchaseItemList != null) {
			for (PurchaseItem purcItem : purchaseItemList) {
				purcItem.setMapName(mapName);
				purcItem.setMapArea(mapArea);
				purcItem.setMapVendor(mapVendor);
				purcItem.constructTruckItems(entry, purchInfo);
			}
		}

    }
    
    public void constructWatchItems(ElementGroup entry, PurchaseInfo purchInfo){
    	// Only the watch subscription type gets an element.
    	if (type == INT_PURCHASE_ITEM_TYPE_SUB_WATCH) {
			ElementPurchaseItem element = new ElementPurchaseItem();
            element.setDisplayType(1);
            element.setKey(purchInfo.getUniqueName());
            element.setPurchaseInfo(purchInfo);
            element.setPurchaseItem(this);
            entry.addElement(element);
		}
    	
		if (purchaseItemList != null) {
			for (PurchaseItem purcItem : purchaseItemList) {
				purcItem.setMapName(mapName);
				purcItem.setMapArea(mapArea);
				purcItem.setMapVendor(mapVendor);
				purcItem.constructWatchItems(entry, purchInfo);
			}
		}
    }
    
    /**
     * activity-specified behavior after buying purchase item
     * @param activity
     * @param purchInfo
     */
    public void onPurchased(Activity activity, PurchaseInfo purchInfo) {
    	// The container wraps purchInfo once and is shared by the download calls and the callbacks
    	// below.
    	final PurchaseInfoItemContainer purchaseContainer = new PurchaseInfoItemContainer(purchInfo);
    	switch(type) {
		case INT_PURCHASE_ITEM_TYPE_MAP_FREE:
			
		case INT_PURCHASE_ITEM_TYPE_MAP_30DAYS:
			
		case INT_PURCHASE_ITEM_TYPE_MAP_FOREVER:
		{
			final PurchaseDataDao purchDataDao = 
					DatabaseManager.getInstance().getPurchaseDataDao();
			final ScheduleEntry schedule = purchInfo.getRecord();
			
			int state = schedule.getScore();
			
			
			// For map types, record status 0 or score 1 or 5 starts a download, score 3 resumes
			// one, and any other score does nothing. With no activity the download begins without
			// the mobile-data prompt.
			if (schedule.getStatus() == 0
					|| state == 1
					|| state == 5) {
				
				if (activity == null) {
					UpdateManager.getInstance().startDownload( purchaseContainer );
				} else {
					ConnectionUtils.confirmMobileDownload(activity, new ConnectionUtils.NetworkChoiceCallback(){
						@Override
						public void onProceed() {
							UpdateManager.getInstance().startDownload( purchaseContainer );
						}
	
						@Override
						public void onCancel() {
							// Cancelling a start stores score 1 and rank 5, and cancelling a
							// resume stores score 5 and rank 5. Both scores send the next
							// onPurchased call to startDownload.
							schedule.setScore( 1 );
							schedule.setRank( 5 );
							purchDataDao.insertOrReplace(schedule);
						}
					});
				}
			}
			else if (state == 3){
				if (activity == null) {
					UpdateManager.getInstance().resumeDownload( purchaseContainer );
				} else {
					ConnectionUtils.confirmMobileDownload(activity, new ConnectionUtils.NetworkChoiceCallback(){
						@Override
						public void onProceed() {
							UpdateManager.getInstance().resumeDownload( purchaseContainer );
						}
	
						@Override
						public void onCancel() {
							schedule.setScore( 5 );
							schedule.setRank( 5 );
							purchDataDao.insertOrReplace(schedule);
						}
					});
				}
			}
			break;
		}
		
		case INT_PURCHASE_ITEM_TYPE_TTS:

		case INT_PURCHASE_ITEM_TYPE_NUANCE_TTS:
			// NUANCE TTS can use the same rule in MAPS
		{
			// The TTS types use the same score rule as maps but never prompt, so activity is
			// ignored here.
			final ScheduleEntry schedule = purchInfo.getRecord();
			
			int state = schedule.getScore();
			
			
			if (schedule.getStatus() == 0
					|| state == 1
					|| state == 5) {
				
				
				UpdateManager.getInstance().startDownload( purchaseContainer );
			}
			else if (state == 3){
				UpdateManager.getInstance().resumeDownload( purchaseContainer );
			}
			break;
		}
			
		case INT_PURCHASE_ITEM_TYPE_ADVANCED:
		{
			ItineraryManager itinMgr = ItineraryManager.getInstance();

			// The configuration mode value is set to "1" and the set is refreshed before the route
			// plan settings are applied.
			Config configMode =
					ConfigManager.getInstance().getConfigMode();
			configMode.setValue(String.valueOf(1));
			configMode.setDirtyState(3);
			ConfigManager.getInstance().getConfigs("Configuration").refresh();
			
			itinMgr.applyRoutePlanSettings();
			break;
		}
		case INT_PURCHASE_ITEM_TYPE_TRAFFIC_EVENT:
			// Traffic starts only when TMC is enabled; activity is passed through even if it is
			// null.
			if (TrafficManager.getInstance().isTmcEnabled()) {
				TrafficManager.getInstance().startTraffic(activity);
			}
			break;

		case INT_PURCHASE_ITEM_TYPE_JUNCTION_VIEW:
			
		case INT_PURCHASE_ITEM_TYPE_3D_LANDMARK:
			
		case INT_PURCHASE_ITEM_TYPE_SPEED_CAMERA:
			
		case INT_PURCHASE_ITEM_TYPE_3D_CITY_MODEL:
			
		case INT_PURCHASE_ITEM_TYPE_SUB_SPEED_CAMERA:
			
		case INT_PURCHASE_ITEM_TYPE_SUB_SPEED_CAMERA_TTS:
			
		case INT_PURCHASE_ITEM_TYPE_SUB_ANDROID_AUTO:

		case INT_PURCHASE_ITEM_TYPE_SUB_WATCH:
		{
			// For these add-on types, a forced upgrade runs only when the record status is 1, 2 or
			// 4.
			int dbstate = purchInfo.getRecord().getStatus();
			
			if (dbstate == 2
					|| dbstate == 1
					|| dbstate == 4) {
				UpdateManager.getInstance().forceUpgrade();
			}
			break;
		}
		case INT_PURCHASE_ITEM_TYPE_MOTOR:
		case INT_PURCHASE_ITEM_TYPE_SUB_TW_TRUCK:
		case INT_PURCHASE_ITEM_TYPE_MOTOR_TRIAL: {
			getProductId();
			String product_uid = purchInfo.getUniqueName();
			Date availDate = purchInfo.getRecord().getDate();
			boolean verInfo = MapVersionConfig.getInstance().isMotorMapUpToDate(product_uid, availDate);
			boolean existFolder = MapVersionConfig.getInstance().isMotorMapCurrent(product_uid, availDate);
			// The download runs only when the motor map is neither up to date nor current for the
			// record's date. The record is then marked active and saved, and pending updates for
			// this info are removed.
			if (!verInfo && !existFolder) {
				EntryGroup updateEntity = purchaseContainer.getPurchaseRecord();
				updateEntity.setActive(Boolean.TRUE);
				purchaseContainer.saveRecord(updateEntity);

				UpdateManager purInfoMgr = UpdateManager.getInstance();
				purInfoMgr.removeUpdates(purchInfo);
				// check if this map need to force update
				Config forceUpdate = ConfigManager.getInstance().findConfig("Configuration", "force_download_map");
				if (forceUpdate != null) {
					String forceList = forceUpdate.getValue();
					// The force list is space-separated. For example, "a b" becomes "a b c", and
					// an empty value becomes " c".
					forceList = forceList + " " + purchInfo.getUniqueName();
					forceUpdate.setValue(forceList);
					forceUpdate.setDirtyState(3);
					ConfigManager.getInstance().getConfigs("Configuration").refresh();
				}
				// The download starts only if the storage check for the container passes.
				boolean isFinishPurchase = PurchaseInfoManager.checkStorageForContainer(activity, purchaseContainer, 0L);

				if (isFinishPurchase) {
					UpdateManager.getInstance().startDownload(purchaseContainer);
				}
			}

			// The restart dialog is shown on every path through this case, so activity must not be
			// null here.
			DialogHelper.showOneButtonDialogWithListener(activity, R.string.restart_application, R.string.purchase_download_finish_message, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// As the task root, the activity closes the whole application; otherwise it
					// returns result 1001 to the calling activity.
					if (activity.isTaskRoot()) { // close app
						activity.finish();
						MobileApplication.getInstance().exitApplication();
					} else { // return to the calling activity
						activity.setResult(1001);
						activity.finish();
					}
				}
			});
			break;
		}
		case INT_PURCHASE_ITEM_TYPE_MAP_FOREVER_MAIN:
		{
			// This case only resets the record to score 0 and rank 1 and saves it; no download is
			// started.
			final PurchaseDataDao pdao =
					DatabaseManager.getInstance().getPurchaseDataDao();
			
			ScheduleEntry purchase = purchInfo.getRecord();
			purchase.setScore(0);
			purchase.setRank(1);
			
			pdao.insertOrReplace(purchase);
			break;
		}
		}
    }
    
    public void checkMotorTrial(ItemEntity purchase) {
    	// Expiry counts from the record's created time and this node's duration. An expired trial
    	// moves to state 1 and a running trial to state 0, and the record is saved either way.
    	if (isMotorTrialExpired(purchase.getCreated().getTime(), duration)) {
    		// The alert is raised only on the change from 0 to expired, so a trial that is already
    		// expired does not raise it again.
    		if (purchase.getState() == 0)
    			alertMotorTrialExpired = true;
    		
    		purchase.setState(1);
    	} else {
    		purchase.setState(0);
    	}
    		
    	
		PurchaseDao purchDao = 
				DatabaseManager.getInstance().getPurchaseDao();
		purchDao.insertOrReplace(purchase);
    }
    
    public boolean isAlertMotorTrialExpired(){
    	return alertMotorTrialExpired;
    }
    
    /**
     * Every node adds to total, while purchased counts only nodes whose record is available and in
     * state 0. The same counter object is passed down the tree and returned.
     */
    public PurchaseItemCounter countPurchased(PurchaseItemCounter counter) {
		counter.total++;
		
		if (purchase != null &&
				purchase.getAvailability() != 0) {
			if (purchase.getState() == 0)
				counter.purchased++;
		}
		
		if (purchaseItemList != null) {
			for (PurchaseItem purcItem : purchaseItemList) {
				counter = purcItem.countPurchased(counter);
			}
		}

		return counter;
	}
    
	public void clearAlertMotorTrialState(){
    	alertMotorTrialState = false;
    }
	
	/**
	 * search target purchase item among the sub items, return first found item. Otherwise return null
	 * @param mapUniqueName
	 * @return
	 */
	public PurchaseItem findByMapUniqueName(String mapUniqueName) {
		// This node's own fields are never compared. The result is the first non-null answer from
		// the children, in list order.
		if (purchaseItemList != null) {
			for (PurchaseItem purcItem : purchaseItemList) {
				PurchaseItem resultItem = purcItem.findByMapUniqueName(mapUniqueName);
				if (resultItem != null)
					return resultItem;
			}
		}
		return null;
	}
	
	/**
	 * get purchase item name
	 * @return
	 */
	public String getName() {
		// displayName takes priority and is used as a localized string key; otherwise the type
		// table supplies the resource.
		if (displayName != null) {
			return ResourceHelper.getInstance().getLocalizedString(displayName);
		}
		int strId = STRING_PURCHASE_ITEM_TYPE_NAME[type];
		return ResourceHelper.getInstance().getString(strId);

	}

	/**
	 * @return the purchase item type
	 */
	public int getItemType() {
		return itemType;
	}
	
	public int getLevel() {
		return level;
	}
	
	public String getMapArea(){
		return mapArea;
	}

    public String getMapName(){
    	return mapName;
    }

    public String getMapVendor() {
    	return mapVendor;
    }
    
    public int getMotorTrialRemainDuration() {
    	return motorTrialRemainDuration;
    }

    /**
     * get purchase item price
     * @return
     */
    public String getPrice() {
		return price;
	}
    
    /**
     * get purchase item productId
     * @return
     */
	public String getProductId(){
    	return productId;
    }
	
	public ItemEntity getPurchase() {
		return purchase;
	}

	/**
	 * search target addon purchase item, return found item. Otherwise return null
	 * @param type purchase item type (INT_PURCHASE_ITEM_TYPE_XXX)
	 * @return return target addon purchase item, return null if nothing found
	 */
	public PurchaseItem findSubItemByType(int type){
		// Searches direct children only, not deeper levels, and returns the first child whose type
		// matches.
		if (purchaseItemList == null)
			return null;
		
		for (PurchaseItem purcItem : purchaseItemList) {
			if (type == purcItem.getType())
				return purcItem;
		}

		return null;
	}

	/**
	 * search target purchase item in tree, return first found item. Otherwise return null
	 * @param productId
	 * @return
	 */
	public PurchaseItem findByProductId(String productId) {
		// Searches depth-first in pre-order, so this node is checked before its children and a
		// null productId never matches.
		if (this.productId != null && this.productId.equals(productId)) {
			return this;
		}
		
		if (purchaseItemList != null) {
			for (PurchaseItem purcItem : purchaseItemList) {
				PurchaseItem resultItem = purcItem.findByProductId(productId);
				if (resultItem != null)
					return resultItem;
			}
		}
		return null;
	}
	
	public List<PurchaseItem> getPurchaseItemList() {
		return purchaseItemList;
	}
	
	public int getSelected(){
		return selected;
	}
	
	/**
	 * find user selected item, or null if user didn't select any item
	 * @return
	 */
	public PurchaseItem findSelected() {
		// Any non-zero state counts as selected (SELECT, BUY or SUBSCRIBE). Pre-order means a
		// selected ancestor is returned before its descendants.
		if (selected != 0) {
			return this;
		}
		if (purchaseItemList != null) {
			for (PurchaseItem purcItem : purchaseItemList) {
				PurchaseItem resultItem = purcItem.findSelected();
				if (resultItem != null)
					return resultItem;
			}
		}
		
		return null;
	}
	
	public int getType(){
		return type;
	}
	
	public boolean isAlertMotorTrialState(){
    	return alertMotorTrialState;
    }
	
	/**
	 * check if this purchase item has been bought and available, return the result
	 * @return
	 */
	public boolean isPurchased() {
		// For example, an available record in state 0 returns true, while state 1, which an
		// expired motor trial gets, returns false.
		if (purchase != null && 
				purchase.getAvailability() != 0) {
			if (purchase.getState() != 1) {
				return true;
			}
		}
		
		return false;
	}

	/**
	 * Uses the same test as isPurchased plus a type match, and checks the whole subtree.
	 */
	public boolean hasPurchasedType(int type) {
		if (this.type == type && 
				purchase != null && 
				purchase.getAvailability() != 0 &&
				purchase.getState() != 1) {
			return true;
		}
		
		if (purchaseItemList != null) {
			for (PurchaseItem purcItem : purchaseItemList) {
				if (purcItem.hasPurchasedType(type))
					return true;
			}
		}
		
		return false;
	}
	
	/**
	 * construct this PurchaseItem object and put it into database.
	 * Sub items are constructed as well.
	 * @param context
	 * @param purchInfo
	 * @param mapUniqueName
	 * @param level
	 */
	public void initialize(Context context, PurchaseInfo purchInfo, long mapUniqueName, int level) {

		// The root is called with level 0, and each child gets its parent's level plus one.
		this.level = level;

		final PurchaseDao dao =
				DatabaseManager.getInstance().getPurchaseDao();
		ItemEntity purchase;

		// Record key. For example, unique name "north" with type 2 gives "north_2", so each type
		// has at most one record per info.
		String id = purchInfo.getUniqueName() + "_" + type;
		purchase = (ItemEntity) dao.queryBuilder()
				.where(PurchaseDao.Properties.name.eq(id))
				.limit(1)
				.unique();

		// If there is no record, make a new record
		if (purchase == null) {
			// A new record is created with state 0 and a created date of epoch 0. An activeTime of
			// 0 makes isMotorTrialExpired return false, so a fresh trial record does not expire.
			purchase = new ItemEntity();
			
			purchase.setKind( 6 );
			purchase.setCount( 1 );
			purchase.setTitle( id );
			purchase.setPriority( type );
			purchase.setFallback( 0 );
			purchase.setState( 0 );

			purchase.setCreated( new Date(0L));
			// The root stores the caller's value here, while children receive their parent's
			// record id through the recursive call below.
			purchase.setTimestamp( mapUniqueName );
			dao.insertOrReplace(purchase);
		}
		else { // record exists
			if (!price.equals("0") && purchase.getAvailability() != 0) {
				if (MobileApplication.getInstance().getClientId(context) != null) {
					purchase.getAvailability();
					Md5Utils.md5OfString(productId + MobileApplication.KEY_SEPARATOR + "SALT_PLACEHOLDER");
				}
				
				dao.insertOrReplace(purchase);
			}

			// Motor trial records are checked again and saved on every initialize that finds an
			// existing record.
			if (type == INT_PURCHASE_ITEM_TYPE_MOTOR_TRIAL) {
				// check if this motor navigation trial 
				checkMotorTrial(purchase);
				
			}
		}
		
		// Assigned before recursing, because each child reads this.purchase.getId() as its parent
		// link.
		this.purchase = purchase;
		
		if (purchaseItemList != null) {
			for (PurchaseItem purcItem : purchaseItemList) {
				purcItem.initialize(context, purchInfo, this.purchase.getId(), level+1);
			}
		}
	}
	

	
	/**
	 * Calculate the remaining days for motor navigation trial
	 * @param activeTime purchase active date
	 * @param trialDays motor trial limit, in days
	 * @return true if motor trial already expired. false if not
	 */
	private boolean isMotorTrialExpired(long activeTime, int trialDays) {
		
		// Either value being 0 disables expiry, and motorTrialRemainDuration is left unchanged.
		if (activeTime == 0 || trialDays == 0)
			return false;
		
		// The current time comes from the "gps_time" config, falling back to the system clock when
		// it is 0.
		Config timeConfig = ConfigManager.getInstance().findConfig("Configuration", "gps_time");
		int remainDay = 0;
		
		try {
			// Any exception, such as a missing config or a value that cannot be parsed, is caught
			// and leads to false.
			long currTime = Long.parseLong(timeConfig.getValue());
			if (currTime == 0) {
				// no GPS time, use the system time
				currTime = System.currentTimeMillis();
			} 
			
			// Integer division rounds down. For example, 10.5 days after activation gives 10, so a
			// 14-day trial is not expired and has 4 days left, while a 10-day trial is expired.
			remainDay = (int)((currTime - activeTime) / ONE_DAY_MILLION_SECOND);
			
			if (remainDay >= trialDays)
				return true;
			else {
				// prompt (trialDays - remainDay) to user in motor navi trial message
				motorTrialRemainDuration = trialDays - remainDay;
			}
		
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return false;
	}

	/**
	 * Tallies filled in by countPurchased. The fields are package-private, so callers in this
	 * package read them directly.
	 */
	public static class PurchaseItemCounter {

		int purchased = 0;
		int total = 0;
	}
}
