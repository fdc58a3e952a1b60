/*
 * Finds the installed maps, checks whether their combined size or count is over the limits, and
 * fills a native array of per-map functional options. getInstalledItems walks the
 * "Purchased"/"Root" config tree and caches the result. exceedsLimit sums each map's size from its
 * purchase record. When the limits are exceeded, selectMapsForResult or launchMapSelection starts
 * the selection activity and blocks on cs until onActivityResult or onActivityResultCompat stores
 * the chosen names and notifies. reloadMapSelection then refills the option slots after slot 0,
 * which holds the basemap, through checkMapLicense and applyMapFunctions.
 */
package com.dorritec.polnav.mobile.manager;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;

import com.googlecode.javacpp.WCharPointer;
import com.dorritec.polnav.mobile.app.MobileApplication;
import com.dorritec.polnav.mobile.app.PolnavAndroidApplication;
import com.dorritec.polnav.mobile.comm.ActivityLauncher;
import com.dorritec.polnav.mobile.dao.ScheduleEntry;
import com.dorritec.polnav.mobile.jni.Polnav6;
import com.dorritec.polnav.mobile.purchase.MapCode;
import com.dorritec.polnav.mobile.purchase.MapInfoItem;
import com.dorritec.polnav.mobile.purchase.PurchaseInfo;
import com.dorritec.polnav.mobile.purchase.PurchaseItem;
import com.dorritec.polnav.mobile.purchase.SubMapInfoItem;
import com.dorritec.polnav.mobile.quickdialog.Config;
import com.dorritec.polnav.mobile.quickdialog.Element;
import com.dorritec.polnav.mobile.quickdialog.ElementGroup;
import com.dorritec.polnav.mobile.quickdialog.ElementOption;
import com.dorritec.polnav.mobile.quickdialog.ElementOptionItem;
import com.dorritec.polnav.mobile.quickdialog.ElementOptionItemMapSelect;
import com.dorritec.polnav.mobile.quickdialog.ElementSelectMapItem;
import com.dorritec.polnav.mobile.quickdialog.purchase.ElementInstalled;
import com.dorritec.polnav.mobile.util.AppLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class MapSelectionManager{
	private static MapSelectionManager instance = null;
	/**
	 * Native array of 64 option records. Slot 0 is the basemap set up in the constructor, and
	 * optionIndex is the next slot applyMapFunctions will write.
	 */
	private final Polnav6.MapFunctionalOption_S o_func = new Polnav6.MapFunctionalOption_S(64);
	private int optionIndex = 0;

	private static final int MAX_MAP_OPTIONS = 64;
	/**
	 * One slot fewer than the array holds, because slot 0 is taken by the basemap, giving 63.
	 */
	private static final int MAX_SELECTED_MAPS = MAX_MAP_OPTIONS-1;

	private static final long TWO_POW_32 = 4294967296L;
	private static final long LICENSE_SIZE_BASE = 30153114L;
	/**
	 * Works out to 4294967296 - 30153114 = 4264814182.
	 */
	private static final long MAX_SIZE_LIMIT = TWO_POW_32-LICENSE_SIZE_BASE;

	private PolnavAndroidApplication application = null;
	/**
	 * Monitor that the selection methods wait on and the result callbacks notify.
	 */
	private final Object cs = new Object();
	/**
	 * Built on first use and returned unchanged after that.
	 */
	private ArrayList<ElementSelectMapItem> selectedItems = null;
	/**
	 * Stays null until a selection result arrives. While null, checkMapLicense does not filter by
	 * name.
	 */
	private ArrayList<String> selectedMapNames = null;
	public static MapSelectionManager getInstance(){
		if(instance == null){
			instance = new MapSelectionManager();
		}
		return instance;
	}
	/**
	 * Fills slot 0 with the basemap: camera, junction view, M3D and 3D city model on, nature
	 * guidance off.
	 */
	private MapSelectionManager(){
		Polnav6.MapFunctionalOption_S o = o_func.position(0);
		o.setName("Basemap");
		o.bCameraFunction(true);
		o.bJunctionViewFunction(true);
		o.bM3dFunction(true);
		o.b3dCityModelFunction(true);
		o.bNatureGuidanceFunction(false);
	}
	/**
	 * Reads the size from the record's owner id. A missing info, record or value counts as 0, so
	 * it adds nothing to the limit sums.
	 */
	private long getMapSize(String mapName){
		PurchaseInfoManager infoMgr = PurchaseInfoManager.getInstance();
		PurchaseInfo info = infoMgr.getPurchaseInfo().findByUniqueName(mapName);
		if(info == null) return 0;
		ScheduleEntry record = info.getRecord();
		if(record == null) return 0;
		Long size = record.getOwnerId();
		if(size == null) return 0;
		return size;
	}
	private ArrayList<String> getSelectedNames(){
		return toNames(getInstalledItems());
	}
	/**
	 * Recurses into nested groups. A map with sub-infos counts as installed only if it has an
	 * active sub item; any other map counts if it is downloadable.
	 */
	private void collectInstalledMaps(ArrayList<ElementSelectMapItem> items, ElementGroup group){
		int cnt = group.getElementCount();
		for(int i = 0;i < cnt;i++){
			Element e = group.getElement(i);
			if(e instanceof ElementGroup){
				collectInstalledMaps(items, (ElementGroup)e);
			}
			if(e instanceof ElementInstalled){
				final PurchaseInfo pi = ((ElementInstalled)e).getPurchaseInfo();
				if(pi == null || !(pi instanceof MapInfoItem)){
					continue;
				}
				final MapInfoItem mii = (MapInfoItem)pi;

				//	Add Element Item of select_map
				final boolean bHasSubInfos = mii.hasSubInfos();
				final boolean bParentShown = (mii instanceof SubMapInfoItem) && ((SubMapInfoItem)mii).isMainMapActive();
				final String mainMapName = (mii instanceof SubMapInfoItem) ? ((SubMapInfoItem)mii).getMainMapName() : null;
				final boolean bInstalled = (bHasSubInfos) ? mii.hasActiveSubItem() : mii.isDownloadable();
				if(bInstalled){
					ElementSelectMapItem item = createMapItem(e, bHasSubInfos, bParentShown, mainMapName);
					items.add(item);
				}
			}
		}
	}
	/**
	 * Each item is bound to the "Configuration" configs under key "select_map" and allows at most
	 * 63 selections.
	 */
	private ElementSelectMapItem createMapItem(final Element e, final boolean bHasSubInfos, final boolean bParentShown, final String mainMapName){
		final ConfigManager configMgr = ConfigManager.getInstance();
		ElementSelectMapItem item = new ElementSelectMapItem();
		item.setName(e.getName());
		item.setMapType(bHasSubInfos, bParentShown);
		item.setMainMapName(mainMapName);
		item.setKey("select_map");
		item.createConfig(configMgr.getConfigs("Configuration"));
		item.setMaxSelectItem(MAX_SELECTED_MAPS);
		return item;
	}
	/**
	 * Writes the next slot and advances optionIndex by one. Flags are set in layers: item types
	 * first, then the forever junction-view purchase, then premium overrides. For example, with
	 * type 3 present and types 4 and 12 absent, M3D and city model are off unless
	 * "taiwan_rm_jv_forever" has availability 1, in which case both follow type 3 and are on.
	 */
	private void applyMapFunctions(PurchaseInfo info, MapCode mapCode){
		if (info == null)
		{
			AppLogger.debug2("InitialLog", "null == chinaPurchaseInfo");
			return;
		}
		Polnav6.MapFunctionalOption_S o = o_func.position(optionIndex++);
		o.setName(mapCode.getDirname());
		o.bCameraFunction(info.hasItemType(5));
		o.bEnhanceCameraFunction(false);

		if(PurchaseInfoManager.getInstance().isFeature17Or18Purchased()){
			o.bEnhanceCameraFunction(true);
			Log.d("0111","2. set EnhanceCameraFunction ");
		}else{
			Log.d("0111","2. set EnhanceCameraFunction XXX");
		}

		o.bTTSforTurnFunction(false);
		if(MobileApplication.getInstance().isTtsForTurnEnabled()){
			o.bTTSforTurnFunction(true);
		}

		// 判斷是否為永久地圖
		final PurchaseItem pi_forever_rm_jv = info.findItem("taiwan_rm_jv_forever");
		if(pi_forever_rm_jv != null && pi_forever_rm_jv.getPurchase() != null &&  pi_forever_rm_jv.getPurchase().getAvailability().intValue() == 1){
			o.bJunctionViewFunction(info.hasItemType(3));
			o.bM3dFunction(info.hasItemType(3));
			o.b3dCityModelFunction(info.hasItemType(3));
		}else{
			o.bJunctionViewFunction(info.hasItemType(3));
			o.bM3dFunction(info.hasItemType(4));
			o.b3dCityModelFunction(info.hasItemType(12));
		}
		o.bNatureGuidanceFunction(PurchaseInfoManager.getInstance().hasNuancePurchase());

		// Premium forever or feature 22 turns on every flag except camera, overriding the per-type
		// results above.
		if( PurchaseInfoManager.getInstance().hasPremiumForever() || PurchaseInfoManager.getInstance().isFeature22Purchased()){
			o.bJunctionViewFunction(true);
			o.bM3dFunction(true);
			o.b3dCityModelFunction(true);
			o.bEnhanceCameraFunction(true);
			o.bNatureGuidanceFunction(true);
			o.bTTSforTurnFunction(true);

		}
		AppLogger.debug2("InitialLog", "LicenseManager::checkLicense DirName=" + o.getName() + ", bCameraFunction=" + o.bCameraFunction() + ", bJunctionViewFunction=" + o.bJunctionViewFunction() + ", bM3dFunction=" + o.bM3dFunction() + ", b3dCityModelFunction=" + o.b3dCityModelFunction() + ", bNatureGuidanceFunction=" + o.bNatureGuidanceFunction() + ", bEnhanceCameraFunction= " + o.bEnhanceCameraFunction() + ", bTTSforTurnFunction= " + o.bTTSforTurnFunction());
	}
	/**
	 * Both names must contain an underscore. "x_y" splits into map "x" and sub map "y", and the
	 * group name's prefix before its last underscore gives the main map.
	 */
	private void checkMapLicense(Element mapItem, Element mapItemGroup){
		String mapItemName = mapItem.getName();
		int nIndex = mapItemName.lastIndexOf('_');

		//	Split "<map item>_<sub map item>" at the last underscore
		String strMapItemName = mapItemName.substring(0, nIndex);
		String strSubMapItemName = mapItemName.substring(nIndex+1);
		if(selectedMapNames != null && !selectedMapNames.contains(strMapItemName)){
			// 只檢查有被選到的地圖
			return;
		}

		PurchaseInfo mapItemPurchaseInfo = PurchaseInfoManager.getInstance().getPurchaseInfo().findByUniqueName(strMapItemName);
		PurchaseItem primaryPurchaseItem;
		if(mapItemPurchaseInfo == null){
			return;
		}
		primaryPurchaseItem = mapItemPurchaseInfo.getPrimaryItem();
		//	Check purchased license
		if( primaryPurchaseItem.getPurchase().getAvailability().intValue() == 0){
			// 沒有取得授權
			return;
		}
		ScheduleEntry mapItemPurchaseRecord = mapItemPurchaseInfo.getRecord();

		// Scores 0, 6 and 3 count as not installed; any other score counts as installed.
		int mapDownloadScore = mapItemPurchaseRecord.getScore();
		boolean bMapInstalled =
						mapDownloadScore != 0 &&
						mapDownloadScore != 6 &&
						mapDownloadScore != 3;

		AppLogger.debug2("InitialLog",	"LicenseManager::checkLicense PurchaseInfo Name="
							+ mapItemPurchaseInfo.getName()
							+ ", InstalledState=" + mapDownloadScore
							+ ", bHasInstalled=" + bMapInstalled);

		if(!bMapInstalled){
			// 沒有安裝地圖
			return;
		}
		// Only map codes whose name matches the sub map are used. The first one with an existing
		// directory that passes native validation, when an application is set, and has a main
		// purchase info gets its options applied, and the loop ends there.
		for(MapCode code : mapItemPurchaseInfo.getMapCodes()){
			if(!code.getName().equals(strSubMapItemName)){
				// 取得該子項目所對應的地圖編號
				continue;
			}
			File mapPath = new File(MobileApplication.ROOT_PATH + "Map", code.getDirname());
			if(mapPath.isDirectory()){
				// 該地圖編號存在
				boolean validated = true;
				if(application != null){
					String mp = MobileApplication.ROOT_PATH + "Map/" + code.getDirname();
					WCharPointer wcp_mp = new WCharPointer(mp);
					validated = application.mapValidate(wcp_mp);
				}
				if(!validated) continue;
				// 可以進行地圖授權啟用工作
				String mapGroupItemName = mapItemGroup.getName();
				int nMainIndex = mapGroupItemName.lastIndexOf('_');
				String strMainMapItemName = mapGroupItemName.substring(0, nMainIndex);
				PurchaseInfo mainPurchaseInfo = PurchaseInfoManager.getInstance().getPurchaseInfo().findByUniqueName(strMainMapItemName);
				if(mainPurchaseInfo != null){
					// 設定地圖授權選項
					applyMapFunctions(mainPurchaseInfo, code);
					break;
				}
			}
		}
	}
	/**
	 * Null entries are skipped, so the result can be shorter than the input.
	 */
	private ArrayList<String> toNames(ArrayList<ElementSelectMapItem> items){
		ArrayList<String> names = new ArrayList<String>();
		for(Element e : items){
			if(e != null) names.add(e.getName());
		}
		return names;
	}
	/**
	 * Removes the item, and for a sub map also its main map, from the comma-separated "select_map"
	 * value. For example, "a,b,c" without b becomes "a,c". StringTokenizer drops empty tokens, so
	 * ",," collapses as well. The config is marked dirty state 3 and refreshed.
	 */
	public void removeMapFromConfig(PurchaseInfo activePurchaseItem){
		final String itemName = activePurchaseItem.getUniqueName();
		final String parentName = (activePurchaseItem instanceof SubMapInfoItem) ? ((SubMapInfoItem)activePurchaseItem).getMainMapName() : null;
		final ConfigManager configManager = ConfigManager.getInstance();
		final Config config = ConfigManager.getInstance().findConfig("Configuration", "select_map");
		if(config == null){
			return;
		}
		final String configValue = config.getValue();
		if(configValue.isEmpty()){
			return;
		}
		final StringBuilder builder = new StringBuilder();
		List<String> tokens = new ArrayList<String>();
		StringTokenizer st = new StringTokenizer(configValue, ",");

		while(st.hasMoreTokens()){
			String token = st.nextToken();
			if(!token.equals(itemName) && !(parentName != null && token.equals(parentName))){
				tokens.add(token);
			}
		}
		int cnt = tokens.size();
		if(cnt > 0){
			for(int i = 0;i < cnt;i++){
				if(i == 0){
					builder.append(tokens.get(i));
				}else{
					builder.append(",");
					builder.append(tokens.get(i));
				}
			}
		}
		config.setValue(builder.toString());
		config.setDirtyState(3);
		configManager.getConfigs("Configuration").refresh();
	}
	/**
	 * Returns null when the installed maps are within the limits. Otherwise it starts the activity
	 * while holding cs, so the result's notify cannot come before wait releases the lock, and it
	 * blocks until another thread notifies. The return is then selectedMapNames, which is
	 * unchanged if the result was not OK.
	 */
	public ArrayList<String> selectMapsForResult(Activity activity, int requestCode){
		ArrayList<String> selected = null;
		if(exceedsLimit((selected = getSelectedNames()))){
			synchronized(cs){
				ActivityLauncher.getInstance().startActivityWithRequestCode(activity, requestCode, ActivityLauncher.SELECT_MAP_CLASS_NAME);
				try{
					cs.wait();
				}catch(InterruptedException e1){
					e1.printStackTrace();
				}
				selected = selectedMapNames;
			}
		}else{
			selected = null;
		}
		return selected;
	}
	/**
	 * Same blocking flow as selectMapsForResult, but the activity is started through an
	 * ActivityResultLauncher, so onActivityResultCompat is the method that wakes it.
	 */
	public ArrayList<String> launchMapSelection(Activity activity, ActivityResultLauncher<Intent> launcher){
		ArrayList<String> selected = null;
		if(exceedsLimit((selected = getSelectedNames()))){
			synchronized(cs){
				ActivityLauncher.getInstance().launchActivityWithLauncher(activity, null, launcher, ActivityLauncher.SELECT_MAP_CLASS_NAME);
				try{
					cs.wait();
				}catch(InterruptedException e1){
					e1.printStackTrace();
				}
				selected = selectedMapNames;
			}
		}else{
			selected = null;
		}
		return selected;
	}
	/**
	 * Resets optionIndex to 1 so slot 0 keeps the basemap. Each selected
	 * ElementOptionItemMapSelect is checked itself and then each of its sub maps, with the
	 * selected item acting as the group for the main-map name.
	 */
	public void reloadMapSelection(){
		optionIndex = 1;
		ConfigManager confMgr = ConfigManager.getInstance();

		ElementGroup settings = confMgr.findElementGroup("Configuration", "map_selection");
		for(Element e : settings.getElements()){
			if(!(e instanceof ElementGroup)) continue;
			for(Element itemElem : ((ElementGroup)e).getElements()){
				ElementOptionItem selectedMap = ((ElementOption)itemElem).getSelectedItem();
				if(selectedMap == null || !(selectedMap instanceof ElementOptionItemMapSelect)) continue;
				checkMapLicense(selectedMap, selectedMap);
				ElementOptionItemMapSelect e1 = (ElementOptionItemMapSelect)selectedMap;
				if(e1.hasSubMaps()){
					for(Element subMap : e1.getSubMapList()){
						checkMapLicense(subMap, selectedMap);
					}
				}
			}
		}
	}
	public Polnav6.MapFunctionalOption_S getFunctionalOption(){
		return o_func.position(0);
	}
	/**
	 * Moves the shared o_func pointer to the index and returns it, so a record obtained earlier
	 * follows the new position.
	 */
	public Polnav6.MapFunctionalOption_S getFunctionalOptionAt(int index){
		return o_func.position(index);
	}
	/**
	 * After reloadMapSelection this is 1 for the basemap plus one for each map whose options were
	 * applied.
	 */
	public int getOptionCount(){
		return optionIndex;
	}
	public ArrayList<ElementSelectMapItem> getInstalledItems(){
		if(selectedItems != null) return selectedItems;
		selectedItems = new ArrayList<ElementSelectMapItem>();
		ConfigManager configMgr = ConfigManager.getInstance();
		ElementGroup purchaseGroup = configMgr.findElementGroup("Purchased", "Root");
		if(purchaseGroup != null){
			collectInstalledMaps(selectedItems, purchaseGroup);
		}
		return selectedItems;
	}
	/**
	 * Keeps names in order until the running size passes the limit or 63 are kept, and stops at
	 * the first overflow rather than skipping it. For example, sizes 2e9, 2e9 and 1e9 give running
	 * totals 2e9, 4e9 (within 4264814182) and 5e9 (over), so two names are kept.
	 */
	public ArrayList<String> getAllowedMaps(){
		ArrayList<String> selection = getSelectedNames();
		ArrayList<String> allowed = new ArrayList<String>();
		long size = 0;
		for(String name : selection){
			if(name == null) continue;
			size += getMapSize(name);
			if(size > MAX_SIZE_LIMIT) break;
			allowed.add(name);
			if(allowed.size() >= MAX_SELECTED_MAPS) break;
		}
		return allowed;
	}
	/**
	 * Null names add neither size nor count. For example, 64 names of size 0 return true once the
	 * count reaches 64, which is more than 63.
	 */
	public boolean exceedsLimit(ArrayList<String> names){
		long size = 0;
		int count = 0;
		for(String name : names){
			if(name == null) continue;
			size += getMapSize(name);
			if(size > MAX_SIZE_LIMIT) return true;
			if(++count > MAX_SELECTED_MAPS) return true;
		}
		return false;
	}
	/**
	 * Names change only on RESULT_OK with data, but notify runs in every case, so a waiting caller
	 * always wakes.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		synchronized(cs){
			if(resultCode == Activity.RESULT_OK && data != null){
				selectedMapNames = data.getStringArrayListExtra("selected_map_list");
			}
			cs.notify();
		}
	}
	/**
	 * A result without an intent returns before taking the lock, so no notify is sent and a
	 * waiting caller stays blocked.
	 */
	public void onActivityResultCompat(ActivityResult data){
		if(data.getData() == null){
			return;
		}
		synchronized(cs){
			if (data.getResultCode() == Activity.RESULT_OK) {
				selectedMapNames = data.getData().getStringArrayListExtra("selected_map_list");
			}
			cs.notify();
		}
	}
	/**
	 * Once set, checkMapLicense also validates each map directory natively before applying its
	 * options.
	 */
	public void setApplication(PolnavAndroidApplication application){
		this.application = application;
	}
}
