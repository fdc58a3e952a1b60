package com.dorritec.polnav.mobile.nativestub;

import com.dorritec.polnav.mobile.jni.Polnav6.*;
import com.googlecode.javacpp.BytePointer;
import com.googlecode.javacpp.FloatPointer;
import com.googlecode.javacpp.IntPointer;
import com.googlecode.javacpp.Pointer;
import com.googlecode.javacpp.ShortPointer;
import com.googlecode.javacpp.WCharPointer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the native navigation engine and map renderer libjniPolnav6, which is not here: Robolectric shadows
 * of Polnav6's classes (registered in robolectric.properties, with com.dorritec.polnav.mobile.jni instrumented, so
 * that every native method without a shadow answers 0, false or null). The shadows below answer the natives that
 * return objects: strings "", arrays empty, the engine parts one instance each, handles and structs an empty one,
 * a struct setter the struct itself; images stay null (their callers check), but for POI and truck-reason icons (one
 * pixel, the car lists show them). It computes no route, finds only the made-up places below,
 * draws nothing, and answers every licence question with a refusal (IsLicenseValid false). Its countries are the
 * map folders installed in the data directory's Map folder (none in the bundled data package).
 * The file downloader is real: see DownloadShadows.
 */
public class EngineShadows {
	private static final Map<Class<?>, Object> parts = new HashMap<>();

	/** The one instance of an engine part (made with its no-argument constructor). */
	static synchronized <T> T single(Class<T> type) {
		Object part = parts.get(type);
		if (part == null) {
			try {
				part = type.getConstructor().newInstance();
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
			parts.put(type, part);
		}
		return type.cast(part);
	}

	@Implements(PolnavApplication.class)
	public static class ShadowPolnavApplication {
		@Implementation protected CNaviEngine getNaviEngine() { return single(CNaviEngine.class); }
		@Implementation protected CRoutePlanner getRoutePlanner() { return single(CRoutePlanner.class); }
		@Implementation protected CConfigManager getConfigManager() { return single(CConfigManager.class); }
		@Implementation protected CDbFinder getDbFinder() { return single(CDbFinder.class); }
		@Implementation protected CMapViewPanel getMapViewPanel() { return single(CMapViewPanel.class); }
		/** The guidance voice's mute and volume, as the app last set them. */
		public boolean mute;
		public int volume = -1;
		@Implementation protected void setMute(boolean mute) { this.mute = mute; }
		@Implementation protected void setVolume(int volume) { this.volume = volume; }
	}

	@Implements(fiImagePointer.class)
	public static class ShadowfiImagePointer {
		/** An image the engine gives (the icons below): one pixel, 1 x 1. */
		@Implementation protected IntPointer GetBuffer() { return new IntPointer(1).put(0xFF808080); }
		@Implementation protected int GetW() { return 1; }
		@Implementation protected int GetH() { return 1; }
	}

	/** A POI or reason icon: a plain one-pixel image. */
	static fiImagePointer icon() { return new fiImagePointer((Pointer) null); }

	@Implements(CDbFinder.class)
	public static class ShadowCDbFinder {
		/*
		 * Made-up search answers: the finder knows one place for each query typed so far, "Place <query> <n>",
		 * at a point computed from the query (the phone search: its digits, the place's phone number).
		 */
		private String query = "";

		/* The countries of the installed maps (none unless a test installs some) and the selected one. */
		private static final java.util.List<String> maps = new java.util.ArrayList<>();
		private static int country = 0;

		/** Installs made-up maps of these countries (none: no maps), the first one selected. */
		public static void installMaps(String... countries) {
			maps.clear();
			maps.addAll(java.util.Arrays.asList(countries));
			country = 0;
		}

		/** The installed maps: those a test installed, else the data directory's Map folders (the engine loads those). */
		private static java.util.List<String> countries() {
			if (!maps.isEmpty()) return maps;
			java.util.List<String> names = new java.util.ArrayList<>();
			java.io.File[] dirs = new java.io.File(com.dorritec.polnav.mobile.app.MobileApplication.polnavDirectory + "Map").listFiles(java.io.File::isDirectory);
			if (dirs != null) for (java.io.File dir : dirs) names.add(dir.getName());
			java.util.Collections.sort(names);
			return names;
		}
		/** The selected map's country ("" with none installed). */
		private String selectedCountry() {
			java.util.List<String> names = countries();
			return country < names.size() ? names.get(country) : "";
		}
		@Implementation protected int GetCountryCount() { return countries().size(); }
		@Implementation protected WCharPointer GetCountryAt(int a0) { return new WCharPointer(a0 < countries().size() ? countries().get(a0) : ""); }
		@Implementation protected int GetCountryId() { return country; }
		@Implementation protected void SelectCountry(int a0) { country = a0; }
		/** With maps installed the finder's city selection is all cities (its state after City_ResetCityList). */
		@Implementation protected boolean City_SelectedCityIsAllCity() { return !countries().isEmpty(); }
		/** The language of the selected map: 0xA Taiwan (zhuyin), 0xB China (pinyin), 0x10 Thailand, else 0. */
		@Implementation protected int GetLangCode() {
			String name = selectedCountry();
			return name.equals("Taiwan") ? 0xA : name.equals("China") ? 0xB : name.equals("Thailand") ? 0x10 : 0;
		}

		private static sdkPOIId poi(int index) { return new sdkPOIId((Pointer) null).position(index); }
		@Implementation protected WCharPointer GetPoiName(sdkPOIId a0) { return new WCharPointer("Place " + query + " " + (a0.position() + 1)); }
		@Implementation protected WCharPointer GetPoiPhoneNum(sdkPOIId a0) { return new WCharPointer(query); }
		@Implementation protected void GetPoiPt(sdkPOIId a0, IntPointer x, IntPointer y) {
			x.put(12150000 + 1000 * a0.position());
			y.put(2503000 + 100 * query.length());
		}
		/*
		 * The street search: the keys that continue a street name are Latin letters, digits, space, zhuyin and Thai
		 * letters; for a query the finder offers two completions and two streets, "<query> Road" and "<query> Street".
		 */
		private static final String STREET_KEYS = keys("ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 ", 0x3105, 0x3129, 0x0E01, 0x0E2E);
		private String selected = "";

		private static String keys(String plain, int... ranges) {
			StringBuilder keys = new StringBuilder(plain);
			for (int r = 0; r < ranges.length; r += 2) for (int c = ranges[r]; c <= ranges[r + 1]; c++) keys.append((char) c);
			return keys.toString();
		}
		private String type(int key) {
			if (key == 8 && !query.isEmpty()) query = query.substring(0, query.length() - 1);
			else if (key > 8) query += (char) key;
			return STREET_KEYS;
		}
		private String street(int index) { return query + (index == 0 ? " Road" : " Street"); }
		@Implementation protected IntPointer St_StartSmartInput(IntPointer a0) { query = ""; return new IntPointer(STREET_KEYS); }
		@Implementation protected IntPointer St_SmartInput(int a0, IntPointer a1) { return new IntPointer(type(a0)); }
		@Implementation protected WCharPointer St_GetSmartInputString() { return new WCharPointer(query); }
		@Implementation protected int St_GetSmartInputTokenCount(int a0) { return query.isEmpty() ? 0 : 2; }
		@Implementation protected WCharPointer St_GetToken(int a0) { return new WCharPointer(street(a0)); }
		@Implementation protected IntPointer St_SelectToken(int a0, IntPointer a1) { query = street(a0); return new IntPointer(STREET_KEYS); }
		@Implementation protected int St_GetSmartInputObjCount() { return query.isEmpty() ? 0 : 2; }
		@Implementation protected WCharPointer St_GetSmartInputObjAt(int a0) { return new WCharPointer(street(a0)); }
		@Implementation protected WCharPointer St_GetSmartInputSubObjAt(int a0) { return new WCharPointer(""); }
		@Implementation protected void St_SelectSmartInputObjAt(int a0) { selected = street(a0); }
		@Implementation protected WCharPointer GetAddressName(sdkAddrId a0) { return new WCharPointer(selected); }
		@Implementation protected void GetStreetCenter(IntPointer x, IntPointer y) { x.put(12150000 + 10 * selected.length()); y.put(2503000); }
		/* The selected street's intersections: two cross streets, "CROSS 1" and "CROSS 2", east of its centre. */
		@Implementation protected int GetIntersectionCount() { return selected.isEmpty() ? 0 : 2; }
		@Implementation protected WCharPointer GetIntersectionAt(int a0) { return new WCharPointer("CROSS " + (a0 + 1)); }
		@Implementation protected void GetIntersectionPt(int a0, IntPointer x, IntPointer y) { x.put(12150000 + 10 * selected.length() + 100 * (a0 + 1)); y.put(2503000); }

		/* The selected street's house numbers: 1 to 200, number n lying 10 * n east of the street's centre. */
		@Implementation protected boolean GetHouseNoRange(IntPointer min, IntPointer max) { min.put(1); max.put(200); return !selected.isEmpty(); }
		@Implementation protected void GetHouseNoPt(int a0, IntPointer x, IntPointer y) { x.put(12150000 + 10 * selected.length() + 10 * a0); y.put(2503000); }

		@Implementation protected IntPointer Poi_StartPhoneInput(IntPointer a0) { query = ""; return new IntPointer("0123456789"); }
		@Implementation protected IntPointer Poi_PhoneInput(int a0, IntPointer a1) {
			if (a0 == 8 && !query.isEmpty()) query = query.substring(0, query.length() - 1);
			else if (Character.isDigit(a0)) query += (char) a0;
			return new IntPointer("0123456789");
		}
		@Implementation protected WCharPointer Poi_GetPhoneInputKeyArray() { return new WCharPointer(query); }
		@Implementation protected int Poi_GetPhoneInputObjCount() { return query.isEmpty() ? 0 : 1; }
		@Implementation protected WCharPointer Poi_GetPhoneTextAt(int a0) { return GetPoiName(poi(a0)); }
		@Implementation protected sdkPOIId Poi_GetPhoneInputObjAt(int a0) { return poi(a0); }
		@Implementation protected IntPointer Bpm_Start(IntPointer a0) { return new IntPointer(0); }
		@Implementation protected IntPointer Bpm_Input(int a0, IntPointer a1) { return new IntPointer(0); }
		@Implementation protected IntPointer Bpm_InputDel(IntPointer a0) { return new IntPointer(0); }
		@Implementation protected WCharPointer Bpm_GetTokenAt(int a0) { return new WCharPointer(""); }
		/*
		 * The nearby search: two POI categories, "Food" and "Gas Station", ten sub-categories each ("<category> <n>");
		 * around any point two places of the selected sub-category, one of a brand (icon code), one holding a filter.
		 */
		private static final String[] POI_CATEGORIES = {"Food", "Gas Station"};
		private int poiCategory, poiSubCategory;
		@Implementation protected int InitPoiCat() { return POI_CATEGORIES.length; }
		@Implementation protected WCharPointer GetPoiCatAt(int a0) { return new WCharPointer(POI_CATEGORIES[a0]); }
		@Implementation protected int SelectPoiCat(int a0) { poiCategory = a0; return 10; }
		@Implementation protected int GetPoiCatSelectIndex() { return poiCategory; }
		@Implementation protected WCharPointer GetPoiSubCatAt(int a0) { return new WCharPointer(POI_CATEGORIES[poiCategory] + " " + (a0 + 1)); }
		@Implementation protected void SelectPoiSubCat(int a0) { poiSubCategory = a0; }
		@Implementation protected int GetPoiSubCatSelectIndex() { return poiSubCategory; }
		@Implementation protected void SetPoiFilterString(WCharPointer a0) { query = a0.getString(); }
		@Implementation protected int GetNearByPoiCount(int x, int y, int max) { return query.isEmpty() ? 2 : 1; }
		@Implementation protected int GetNearByPoiCountByIconCode(int x, int y, IntPointer codes, int count, int max) { return 1; }
		@Implementation protected fiImagePointer GetPoiIcon(int a0, int a1, int a2) { return icon(); }
		@Implementation protected fiImagePointer GetPoiSubCatIcon(int a0, int a1, int a2) { return icon(); }
		@Implementation protected WCharPointer GetFullAddr(sdkPOIId a0) { return new WCharPointer(""); }
		@Implementation protected WCharPointer GetPoiCityName(int a0) { return new WCharPointer(""); }
		@Implementation protected WCharPointer GetPoiHiCityName(sdkPOIId a0) { return new WCharPointer(""); }
		@Implementation protected WCharPointer GetPoiLowCityName(sdkPOIId a0) { return new WCharPointer(""); }
		@Implementation protected WCharPointer GetPoiCountryName(sdkPOIId a0) { return new WCharPointer(""); }
		@Implementation protected WCharPointer GetPoiProvinceName(sdkPOIId a0) { return new WCharPointer(""); }
		@Implementation protected WCharPointer GetLBSParkingLotName(sdkPOIId a0) { return new WCharPointer(""); }
		@Implementation protected IntPointer Addr_Start(IntPointer a0) { return new IntPointer(0); }
		@Implementation protected IntPointer Addr_InputKey(int a0, IntPointer a1) { return new IntPointer(0); }
		@Implementation protected IntPointer Addr_SmartInput(WCharPointer a0, IntPointer a1, IntPointer a2) { return new IntPointer(0); }
		@Implementation protected IntPointer Addr_SelectToken(int a0, IntPointer a1) { return new IntPointer(0); }
		@Implementation protected WCharPointer Addr_GetTokenAt(int a0) { return new WCharPointer(""); }
		@Implementation protected sdkAddressPointId Addr_GetAddressPointIdAt(int a0) { return new sdkAddressPointId((Pointer) null); }
		@Implementation protected WCharPointer Addr_GetAddressAt(int a0) { return new WCharPointer(""); }
		@Implementation protected WCharPointer Addr_GetSubAddressAt(int a0) { return new WCharPointer(""); }
		@Implementation protected WCharPointer Addr_GetSelectAddressName() { return new WCharPointer(""); }
		@Implementation protected WCharPointer Addr_GetSelectAddressCityName() { return new WCharPointer(""); }
		@Implementation protected WCharPointer Addr_GetSmartInputString() { return new WCharPointer(""); }
		@Implementation protected IntPointer Pinyin_Start(IntPointer a0) { return new IntPointer(0); }
		@Implementation protected IntPointer Pinyin_Input(int a0, IntPointer a1) { return new IntPointer(0); }
		@Implementation protected IntPointer Pinyin_InputDel(IntPointer a0) { return new IntPointer(0); }
		@Implementation protected WCharPointer Pinyin_GetTokenAt(int a0) { return new WCharPointer(""); }
		@Implementation protected IntPointer St_SmartInput(WCharPointer a0, IntPointer a1, IntPointer a2) { return new IntPointer(0); }
		@Implementation protected IntPointer St_SmartInputWords(WCharPointer a0) { return new IntPointer(0); }
		@Implementation protected IntPointer City_SmartInput(int a0, IntPointer a1) { return new IntPointer(0); }
		@Implementation protected IntPointer City_SmartInput(WCharPointer a0, IntPointer a1, IntPointer a2) { return new IntPointer(0); }
		@Implementation protected WCharPointer City_GetSmartInputString() { return new WCharPointer(""); }
		@Implementation protected WCharPointer City_GetSmartInputObjAt(int a0) { return new WCharPointer(""); }
		@Implementation protected WCharPointer City_GetSmartInputSubObjAt(int a0) { return new WCharPointer(""); }
		@Implementation protected WCharPointer City_GetSelectedCityName() { return new WCharPointer(""); }
		@Implementation protected WCharPointer City_GetCurrentCityName() { return new WCharPointer(""); }
		@Implementation protected IntPointer City_StartSmartInput(IntPointer a0) { return new IntPointer(0); }
		@Implementation protected IntPointer City_SelectToken(int a0, IntPointer a1) { return new IntPointer(0); }
		@Implementation protected WCharPointer GetProvinceAt(int a0) { return new WCharPointer(""); }
		@Implementation protected WCharPointer GetHighCityAt(int a0) { return new WCharPointer(""); }
		@Implementation protected WCharPointer GetLowCityAt(int a0) { return new WCharPointer(""); }
		@Implementation protected sdkAddrId GetSelectedAddress() { return new sdkAddrId((Pointer) null); }
		/** The selected map's folder under Map: its country's name. */
		@Implementation protected WCharPointer GetSelectCountryDir() { return new WCharPointer(selectedCountry()); }
		@Implementation protected WCharPointer GetSelectProvince() { return new WCharPointer(""); }
		@Implementation protected WCharPointer GetSelectHighCity() { return new WCharPointer(""); }
		@Implementation protected WCharPointer GetSelectLowCity() { return new WCharPointer(""); }
		@Implementation protected WCharPointer GetLocCity(int a0, int a1) { return new WCharPointer(""); }
		@Implementation protected WCharPointer GetLocLowCity(int a0, int a1) { return new WCharPointer(""); }
		@Implementation protected WCharPointer GetLocHighCity(int a0, int a1) { return new WCharPointer(""); }
		@Implementation protected WCharPointer GetLocMapDirName(int a0, int a1) { return new WCharPointer(""); }
		/* A full-text answer's street by its id (its number in the last answer): selecting it selects that street. */
		@Implementation protected sdkAddrId GetAddressById(int a0) { return new sdkAddrId((Pointer) null).position(a0); }
		@Implementation protected void SetSelectedAddress(sdkAddrId a0) { if (a0.position() > 0) selected = ShadowCFtsSearch.answer.get((int) a0.position() - 1); }
		@Implementation protected WCharPointer GetAddressCity(sdkAddrId a0) { return new WCharPointer(""); }
		@Implementation protected WCharPointer GetLocProvince(int a0, int a1) { return new WCharPointer(""); }
		/** Every point lies in the selected map's country. */
		@Implementation protected WCharPointer GetLocCountry(int a0, int a1) { return new WCharPointer(selectedCountry()); }
		@Implementation protected sdkAddressPointId GetAddressPointIdById(int a0) { return new sdkAddressPointId((Pointer) null); }
		@Implementation protected WCharPointer GetAddressPointName(sdkAddressPointId a0) { return new WCharPointer(""); }
		@Implementation protected WCharPointer GetAddressPointHighCityName(sdkAddressPointId a0) { return new WCharPointer(""); }
		@Implementation protected WCharPointer GetAddressPointLowCityName(sdkAddressPointId a0) { return new WCharPointer(""); }
		@Implementation protected sdkStreetId GetStreetById(int a0) { return new sdkStreetId((Pointer) null); }
		@Implementation protected WCharPointer GetStreetName(sdkStreetId a0) { return new WCharPointer(""); }
		@Implementation protected WCharPointer GetStreetLocalSMID(sdkStreetId a0) { return new WCharPointer(""); }
		@Implementation protected WCharPointer GetStreetCity(sdkStreetId a0) { return new WCharPointer(""); }
		@Implementation protected WCharPointer Get3rdID(sdkStreetId a0) { return new WCharPointer(""); }
		@Implementation protected WCharPointer GetLocStreetName(int a0, int a1) { return new WCharPointer(""); }
		@Implementation protected WCharPointer GetMapInfoAt(int a0, int a1) { return new WCharPointer(""); }
		@Implementation protected WCharPointer GetMapInfoAtCarPos() { return new WCharPointer(""); }
		@Implementation protected CSdkFeature CreateCoordinateFeature(int a0, int a1) { return new CSdkFeature((Pointer) null); }
		@Implementation protected sdkPOIId GetPoiIdAt(int a0) { return poi(a0); }
		@Implementation protected sdkPOIId GetPoiById(int a0) { return new sdkPOIId((Pointer) null); }
		@Implementation protected IntPointer Poi_SelectToken(int a0, IntPointer a1) { return new IntPointer(0); }
		@Implementation protected WCharPointer Poi_GetPhoneSubTextAt(int a0) { return new WCharPointer(""); }
		@Implementation protected IntPointer Poi_StartShortSpell(IntPointer a0) { return new IntPointer(0); }
		@Implementation protected IntPointer Poi_ShortSpell(int a0, IntPointer a1) { return new IntPointer(0); }
		@Implementation protected WCharPointer Poi_GetShortSpellWordAt(int a0) { return new WCharPointer(""); }
		@Implementation protected WCharPointer GetRegionName() { return new WCharPointer(""); }
	}

	@Implements(CNaviEngine.class)
	public static class ShadowCNaviEngine {
		@Implementation protected CRoutePlanner GetRoutePlanner() { return single(CRoutePlanner.class); }
		@Implementation protected CTmcReporter GetTmcReporter() { return single(CTmcReporter.class); }
		@Implementation protected sdkStreetId GetCurrentStreetId() { return new sdkStreetId((Pointer) null); }
		@Implementation protected FloatPointer TrfBarGraph_GetData() { return new FloatPointer(0); }
		@Implementation protected WCharPointer TrafficEvent_GetDescription(int a0) { return new WCharPointer(""); }
		@Implementation protected WCharPointer TrafficEvent_GetEventIdAt(int a0) { return new WCharPointer(""); }
		@Implementation protected WCharPointer TrafficEvent_GetTime(int a0) { return new WCharPointer(""); }
		@Implementation protected sdkStreetId GetDangerStreetForTruck(IntPointer a0) { return new sdkStreetId((Pointer) null); }
		/** The demo drive (simulation): it runs from StartDemo to StopDemo. */
		private boolean demo;
		@Implementation protected void StartDemo(int a0, boolean a1) { demo = true; }
		@Implementation protected void StopDemo() { demo = false; }
		@Implementation protected boolean IsSimulate() { return demo; }
	}

	@Implements(CRoutePlanner.class)
	public static class ShadowCRoutePlanner {
		/** Off by default (no route, nothing reachable); a test turns them on as its input and off after. */
		public static boolean routable, hasRoute;

		@Implementation protected boolean CanRoute(CSdkFeature a0, IntPointer a1) { return routable; }
		/** A planned route: the engine tells the app's route listeners that the calculation finished. */
		@Implementation protected boolean DoRoute(IntPointer a0) {
			if (routable) com.dorritec.polnav.mobile.manager.ListenerManager.getInstance().notifyOnCalculateFinish();
			return routable;
		}
		/*
		 * Multi-route planning: to a reachable destination the plan offers two routes (state 1 until one is determined),
		 * route i taking (i + 1) * 10 min over (i + 1) * 5 km, route 0 the fastest and route 1 the shortest; the end of
		 * the calculation is told to the route listeners. The previewed route is kept; determining it gives the route.
		 */
		private boolean planned;
		private int preview;
		@Implementation protected boolean MultiRoute_DoRoute(IntPointer a0) {
			planned = routable;
			preview = 0;
			return DoRoute(a0);
		}
		@Implementation protected int MultiRoute_GetState() { return planned ? 1 : 0; }
		@Implementation protected int MultiRoute_GetRouteNum() { return planned ? 2 : 0; }
		@Implementation protected int MultiRoute_GetRouteShortestIndex() { return 1; }
		@Implementation protected void MultiRoute_GetRouteTimeAt(int a0, WCharPointer time, WCharPointer unit, boolean a3) { time.putString(String.valueOf(10 * (a0 + 1))); unit.putString("min"); }
		@Implementation protected void MultiRoute_GetRouteDistanceAt(int a0, WCharPointer distance, WCharPointer unit) { distance.putString(String.valueOf(5 * (a0 + 1))); unit.putString("km"); }
		@Implementation protected void MultiRoute_SetPreviewRouteIndex(int a0) { preview = a0; }
		@Implementation protected int MultiRoute_GetPreviewRouteIndex() { return preview; }
		@Implementation protected void MultiRoute_DetermineRoute() { hasRoute |= planned; planned = false; }
		@Implementation protected boolean HasRoute() { return hasRoute; }
		@Implementation protected sdkTurnInfoId GetNextTurn(int a0) { return new sdkTurnInfoId((Pointer) null); }
		@Implementation protected sdkTurnInfoId GetNextTurn(sdkTurnInfoId a0) { return new sdkTurnInfoId((Pointer) null); }
		@Implementation protected sdkStreetId GetStreetIdByTurn(sdkTurnInfoId a0) { return new sdkStreetId((Pointer) null); }
		@Implementation protected WCharPointer GetCountriesAlongRoute(int a0) { return new WCharPointer(""); }
		/** With a planned route (routable and hasRoute) the next turn is its destination (the route goes straight there). */
		@Implementation protected WCharPointer GetTurnSymbolFilename(sdkTurnInfoId a0, boolean a1, boolean a2) { return new WCharPointer(routable && hasRoute ? "destination.png" : ""); }
		/** A planned route (routable and hasRoute): 1.2 km, 120 s to its destination. */
		@Implementation protected void GetDistToTurn(sdkTurnInfoId a0, WCharPointer value, WCharPointer unit) { if (routable && hasRoute) { value.putString("1.2"); unit.putString("km"); } }
		@Implementation protected void GetTripInfoDistToWaypoint(WCharPointer value, WCharPointer unit) { if (routable && hasRoute) { value.putString("1.2"); unit.putString("km"); } }
		@Implementation protected void GetTripInfoWithMinimumUnit(int a0, WCharPointer name, WCharPointer distance, WCharPointer seconds, WCharPointer total) { if (routable && hasRoute) { distance.putString("1.2"); seconds.putString("120"); total.putString("120"); } }
		@Implementation protected sdkTurnInfoId GetTurnInfoAt(int a0) { return new sdkTurnInfoId((Pointer) null); }
		@Implementation protected sdkStreetId GetTruckForbiddenStreetAheadAlongRoute() { return new sdkStreetId((Pointer) null); }
		/*
		 * A truck (off by default; a test sets it as its input): along a planned route one street is closed to it,
		 * "Zhongshan Road" 500 m ahead, by a height limit of 3.5 m.
		 */
		public static boolean truck;
		@Implementation protected boolean IsTruckMode() { return truck; }
		@Implementation protected int GetTruckForbiddenStreetListSizeAlongRoute() { return truck && hasRoute ? 1 : 0; }
		@Implementation protected sdkStreetId GetTruckForbiddenStreetAlongRouteAt(int a0, IntPointer code, WCharPointer reason, WCharPointer value, WCharPointer unit, WCharPointer detail, IntPointer distance, IntPointer y, IntPointer x, WCharPointer street) {
			code.put(1); reason.putString("truck_configuration_height"); value.putString("3.5"); unit.putString("m"); detail.putString("max");
			distance.put(500); y.put(2503000); x.put(12150000); street.putString("Zhongshan Road");
			return new sdkStreetId((Pointer) null);
		}
		@Implementation protected fiImagePointer GetTruckForbiddenReasonImage(int a0) { return icon(); }
	}

	@Implements(CTmcReporter.class)
	public static class ShadowCTmcReporter {
		/** Made-up traffic events (none unless a test sets a count): event i is urgent, at location id i, i km east of 121.5 E 25 N. */
		public static int eventCount;
		private final java.util.Set<Integer> avoided = new java.util.HashSet<>();
		@Implementation protected int GetTotalEventCount() { return eventCount; }
		@Implementation protected int GetEventLocationIdAt(int a0) { return a0; }
		@Implementation protected boolean IsEventExistsByLocationId(int a0) { return a0 >= 0 && a0 < eventCount; }
		@Implementation protected boolean IsEventUrgentAt(int a0) { return true; }
		@Implementation protected boolean GetEventPostionAt(int a0, IntPointer x, IntPointer y) { x.put(12150000 + 1000 * a0); y.put(2500000); return true; }
		/** A detour avoids the event's location until it is undone. */
		@Implementation protected boolean IsAvoidAt(int a0) { return avoided.contains(a0); }
		@Implementation protected void SetAvoidEventByLocId(int a0) { avoided.add(a0); }
		@Implementation protected void UndoAvoidEventByLocId(int a0) { avoided.remove(a0); }
		@Implementation protected WCharPointer GetEventNameAt(int a0) { return new WCharPointer(""); }
		@Implementation protected WCharPointer GetEventStartLocTextAt(int a0) { return new WCharPointer(""); }
		@Implementation protected WCharPointer GetEventEndLocTextAt(int a0) { return new WCharPointer(""); }
		@Implementation protected WCharPointer GetEventAreaNameAt(int a0) { return new WCharPointer(""); }
	}

	@Implements(CMapViewPanel.class)
	public static class ShadowCMapViewPanel {
		@Implementation protected sdkPOIId GetSelectedPOI(int a0) { return new sdkPOIId((Pointer) null); }
		/** The name of the object a tap on the map selects ("" unless a test puts a place there). */
		public static String selectedText = "";
		@Implementation protected WCharPointer GetSelectedObjectText() { return new WCharPointer(selectedText); }
		@Implementation protected WCharPointer GetSelectedTrafficEventID() { return new WCharPointer(""); }
	}

	@Implements(CConfigManager.class)
	public static class ShadowCConfigManager {
		/** The licence check refuses. */
		@Implementation protected boolean IsLicenseValid() { return false; }
		/** With a map loaded, distances and speeds as the engine formats them: a whole number and its unit (m, km/h). */
		@Implementation protected void GetDistanceFormat(double d, WCharPointer value, WCharPointer unit) { if (!ShadowCDbFinder.countries().isEmpty()) { value.putString(String.valueOf(Math.round(d))); unit.putString("m"); } }
		@Implementation protected void GetSpeedFormat(double d, WCharPointer value, WCharPointer unit) { if (!ShadowCDbFinder.countries().isEmpty()) { value.putString(String.valueOf(Math.round(d))); unit.putString("km/h"); } }
		@Implementation protected WCharPointer GetVoiceLanguageValueAt(int a0) { return new WCharPointer(""); }
		@Implementation protected WCharPointer GetPOITextAt(int a0) { return new WCharPointer(""); }
	}

	@Implements(sdkETCInfo_S.class)
	public static class ShadowsdkETCInfo_S {
		@RealObject sdkETCInfo_S real;

		@Implementation protected sdkETCInfo_S bIsFake(boolean a0) { return real; }
	}

	@Implements(sdkHighwayPtInfo_S.class)
	public static class ShadowsdkHighwayPtInfo_S {
		@RealObject sdkHighwayPtInfo_S real;

		@Implementation protected sdkHighwayPtInfo_S name(int a0, int a1) { return real; }
		@Implementation protected sdkHighwayPtInfo_S aheadType(int a0) { return real; }
	}

	@Implements(sdkHighwayNextNInfo_S.class)
	public static class ShadowsdkHighwayNextNInfo_S {
		@RealObject sdkHighwayNextNInfo_S real;

		@Implementation protected sdkHighwayNextNInfo_S name(int a0, int a1) { return real; }
		@Implementation protected sdkHighwayNextNInfo_S aheadType(int a0) { return real; }
	}

	@Implements(sdkHighwayInfo_S.class)
	public static class ShadowsdkHighwayInfo_S {
		@RealObject sdkHighwayInfo_S real;

		@Implementation protected sdkHighwayPtInfo_S currentPos() { return new sdkHighwayPtInfo_S((Pointer) null); }
		@Implementation protected sdkHighwayInfo_S currentPos(sdkHighwayPtInfo_S a0) { return real; }
		@Implementation protected sdkHighwayInfo_S numEvent(int a0) { return real; }
		@Implementation protected sdkHighwayNextNInfo_S nextEvent(int a0) { return new sdkHighwayNextNInfo_S((Pointer) null); }
		@Implementation protected sdkHighwayInfo_S nextEvent(int a0, sdkHighwayNextNInfo_S a1) { return real; }
	}

	@Implements(sdkLaneMarkingsInfo_S.class)
	public static class ShadowsdkLaneMarkingsInfo_S {
		@RealObject sdkLaneMarkingsInfo_S real;

		@Implementation protected sdkLaneMarkingPtInfo_S laneMark(int a0) { return new sdkLaneMarkingPtInfo_S((Pointer) null); }
		@Implementation protected sdkLaneMarkingsInfo_S laneMark(int a0, sdkLaneMarkingPtInfo_S a1) { return real; }
	}

	@Implements(sdkLaneMarkingPtInfo_S.class)
	public static class ShadowsdkLaneMarkingPtInfo_S {
		@RealObject sdkLaneMarkingPtInfo_S real;

		@Implementation protected sdkLaneMarkingPtInfo_S laneMarkingType(int a0) { return real; }
		@Implementation protected sdkLaneMarkingPtInfo_S isTaken(boolean a0) { return real; }
	}

	@Implements(MapFunctionalOption_S.class)
	public static class ShadowMapFunctionalOption_S {
		@RealObject MapFunctionalOption_S real;

		@Implementation protected MapFunctionalOption_S name(int a0, int a1) { return real; }
		@Implementation protected MapFunctionalOption_S bTTSforTurnFunction(boolean a0) { return real; }
		@Implementation protected MapFunctionalOption_S bCameraFunction(boolean a0) { return real; }
		@Implementation protected MapFunctionalOption_S bEnhanceCameraFunction(boolean a0) { return real; }
		@Implementation protected MapFunctionalOption_S b3dCityModelFunction(boolean a0) { return real; }
		@Implementation protected MapFunctionalOption_S bJunctionViewFunction(boolean a0) { return real; }
		@Implementation protected MapFunctionalOption_S bM3dFunction(boolean a0) { return real; }
		@Implementation protected MapFunctionalOption_S bNatureGuidanceFunction(boolean a0) { return real; }
	}

	@Implements(GPSInterface.class)
	public static class ShadowGPSInterface {
		@Implementation protected BytePointer GetNmeaBuffer() { return new BytePointer(0); }
	}

	@Implements(CFtsSearch.class)
	public static class ShadowCFtsSearch {
		/*
		 * Made-up index: for a query, two streets and a place named after it, 900, 300 and 1200 m away in Taipei,
		 * by relevance or by distance (sorting 1).
		 */
		private final java.util.List<String> names = new java.util.ArrayList<>();
		/* The last answer, whose streets the finder looks up by id. */
		static java.util.List<String> answer = new java.util.ArrayList<>();
		private static float distance(String name) { return name.endsWith("Road") ? 900 : name.endsWith("Street") ? 300 : 1200; }
		@Implementation protected void query(WCharPointer keyword, int langCode, int x, int y, int maxResults, int sorting) {
			String k = keyword == null ? "" : keyword.getString().trim();
			names.clear();
			if (!k.isEmpty()) names.addAll(java.util.Arrays.asList(k + " Road", k + " Street", k + " Hall"));
			if (sorting == CFtsSearch.querySortingDistance) names.sort((a, b) -> Float.compare(distance(a), distance(b)));
			answer = names;
		}
		@Implementation protected int getQueryCount() { return names.size(); }
		@Implementation protected int getDisplayCount() { return names.size(); }
		@Implementation protected int getHighQueryPos() { return names.size(); }
		@Implementation protected int getQueryDBVersion() { return 3; }
		@Implementation protected int getQueryType(int a0) { return names.get(a0).endsWith("Hall") ? CFtsSearch.queryTypePoi : CFtsSearch.queryTypeStreet; }
		@Implementation protected float getQueryObjDistance(int a0) { return distance(names.get(a0)); }
		@Implementation protected WCharPointer getQueryObjCity(int a0) { return new WCharPointer("Taipei"); }
		@Implementation protected WCharPointer getQueryObjId(int a0) { return new WCharPointer(String.valueOf(a0 + 1)); }
		@Implementation protected WCharPointer getQueryObjName(int a0) { return new WCharPointer(names.get(a0)); }
		@Implementation protected void getQueryObjPosition(int a0, IntPointer x, IntPointer y) { x.put(12150300 + a0); y.put(2503000); }
	}
}
