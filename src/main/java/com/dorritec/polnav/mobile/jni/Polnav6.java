/*
 * Declares JavaCPP bindings that let Java drive a native navigation engine through JNI. Most
 * nested classes carry an @Name and wrap a C++ class or struct from the headers in the @Platform
 * list; JavaCPP turns their native methods into calls on the object at the wrapper's address.
 * PolnavApplication is built from Java with a screen size and package path, and it and CNaviEngine
 * return wrappers for the route planner, database finder, config manager, map view and view cache.
 * Struct classes expose fields as getter/setter pairs, several with Java helpers that copy
 * NUL-terminated wide-char arrays into Strings. FunctionPointer subclasses are handed to native
 * registration methods as callbacks.
 */
package com.dorritec.polnav.mobile.jni;

import com.googlecode.javacpp.BoolPointer;
import com.googlecode.javacpp.BytePointer;
import com.googlecode.javacpp.DoublePointer;
import com.googlecode.javacpp.FloatPointer;
import com.googlecode.javacpp.FunctionPointer;
import com.googlecode.javacpp.IntPointer;
import com.googlecode.javacpp.JNIEnv;
import com.googlecode.javacpp.Loader;
import com.googlecode.javacpp.Pointer;
import com.googlecode.javacpp.PointerPointer;
import com.googlecode.javacpp.ShortPointer;
import com.googlecode.javacpp.WCharPointer;
import com.googlecode.javacpp.annotation.ByRef;
import com.googlecode.javacpp.annotation.ByVal;
import com.googlecode.javacpp.annotation.Cast;
import com.googlecode.javacpp.annotation.Name;
import com.googlecode.javacpp.annotation.Platform;

@Platform(define = "J2CPP", include = { "PolnavApplication.h", "GPSInterface.h", "CSdkFeature.h", "CDbFinder.h"
	, "CNaviEngine.h", "CRoutePlanner.h", "CTmcReporter.h", "CConfigManager.h"
	, "CTrafficEventManager.h", "fiImage.h", "db.h", "CDownload.h"
	, "CMultiDownload.h", "CMapViewPanel.h", "fiTypes.h", "CAndroidSysInfo.h"
	, "CFtsSearch.h", "CLicenseManager.h", "<j2cpp/j2cpp.hpp>", "<j2cpp/raw_environment.hpp>" })
public class Polnav6 {
	public static final String TAG = "Polnav6";

	// Java handle for the native PolnavApplication. The constructor is the only Java path here
	// that allocates a new one. Getters such as getNaviEngine return Pointer wrappers around
	// native addresses, not Java copies, so every wrapper they return shares state with the native
	// object.
	@Name("PolnavApplication")
	public static class PolnavApplication extends Pointer {
		static {
			// Loads the library before any native method of this class runs; a native call made
			// before any class has loaded it fails with UnsatisfiedLinkError.
			Loader.load();
		}

		/**
		 * Turns packagePath into a NUL-terminated byte buffer and passes it with the screen size
		 * to the native constructor, which stores the new object's address in this Pointer. The
		 * BytePointer is not kept in a field, so after allocate returns nothing on the Java side
		 * holds it.
		 */
		public PolnavApplication(int screenWidth, int screenHeight,
				String packagePath) {
			allocate(screenWidth, screenHeight, new BytePointer(packagePath));
		}

		protected native void allocate(int screenWidth, int screenHeight,
				@Cast("char*") BytePointer packagePath);

		/**
		 * Like the other set_* methods that take a JNIEnv and an Object, this passes a Java object
		 * to native code as a JNI object reference instead of converting it to a native type.
		 */
		public native void set_surface(JNIEnv env, Object surface);

		public native void showMainMapPage();

		public native void init(int screen_width, int screen_height);

		public native void change_size(int screen_width, int screen_height);

		public native void set_message_manager(JNIEnv env,
				Object message_manager);

		public native void set_dialog_manager(JNIEnv env, Object dialog_manager);

		/**
		 * Takes the int result a dialog produced; set_dialog_manager is the call that registers
		 * the Java object used to show dialogs.
		 */
		public native void dialog_callback(int result);

		public native void set_listener_manager(JNIEnv env,
				Object listener_manager);

		public native void set_has_route_on_freeway(JNIEnv env,
				Object object);

		public native void set_intent_manager(JNIEnv env, Object intent_manager);

		public native void set_gps_manager(JNIEnv env, Object gps_manager);

		public native void set_enable_map_update(JNIEnv env, Object object);

		public native int get_min_time_interval();

		public native void drawBitmap(JNIEnv env, Object bitmap);

		public static native int getNativeLibBitVersion();

		/**
		 * The button is cast to C unsigned, so a negative Java int arrives as a large unsigned
		 * value; for example, -1 becomes 4294967295 when unsigned is 32 bits. on_mouse_move and
		 * on_mouse_down take the same cast.
		 */
		public native void on_mouse_up(int x, int y, @Cast("unsigned") int button);

		public native void on_mouse_move(int x, int y, @Cast("unsigned") int button);

		public native void on_mouse_down(int x, int y, @Cast("unsigned") int button);

		public native void check_timer(@ByRef BoolPointer idle);

		public native void start_graphics();

		public native void stop_graphics();

		public native void exit_polnav();

		public native void setMute(boolean mute);

		public native void setVolume(int volume);

		public native void redraw();

		/**
		 * Returns the engine as a wrapper around a native address; CNaviEngine.GetInstance is a
		 * second way to get an engine wrapper.
		 */
		public native CNaviEngine getNaviEngine();

		public native CRoutePlanner getRoutePlanner();

		public native CConfigManager getConfigManager();

		public native CDbFinder getDbFinder();

		public native boolean isMapLoadedOverflow();

		/**
		 * Takes the map path as a wide-char string, unlike the char* package path the constructor
		 * takes.
		 */
		public native boolean mapValidate(WCharPointer ap_mappath);

		public native CMapViewPanel getMapViewPanel();

		public native CNavigationViewCacheManager getNavigationViewCacheManager();

		public native void setPackagePathname(WCharPointer packagePathname);
		public native float getWidthScale();
		public native float getHeightScale();
		public native int getXOffset();
		public native int getYOffset();
		/**
		 * Takes the same two scale factors as setMapViewPanelSize, but its first two arguments are
		 * a width and height, while the setter's are x and y offsets.
		 */
		public native boolean isMapViewPanelSizeEq(int new_width, int new_height,float new_width_scale, float new_height_scale);
		public native void setMapViewPanelSize(int offx, int offy,float width_scale, float height_scale);
		public native void setForceChangeMapSize(boolean b);
		/**
		 * JavaCPP passes the struct pointer at its current position, adding position times the
		 * struct size to the address. A MapFunctionalOption_S array left at position 2 therefore
		 * hands over its third element, and count is passed beside it.
		 */
		public native void setMapFunctionSet(@Cast("MapFunctionalOption_S *")  MapFunctionalOption_S options,int count);
}

	// Wrapper around the native license manager, reached through the static GetInstance.
	@Name("CLicenseManager")
	public static class CLicenseManager extends Pointer {
		static {
			Loader.load();
		}
		/**
		 * Calls GetInstance and discards its result, so this object keeps its own default address.
		 * Native calls belong on the object GetInstance returns, not on one built here.
		 */
		public CLicenseManager() {GetInstance();}
		public static native CLicenseManager GetInstance();
		/**
		 * Returns a wide-char pointer owned on the native side; read it with the WCharPointer
		 * getString method while the native object still holds it.
		 */
		public native WCharPointer GetFormatDeviceId();
	}

	@Name("CAndroidSysInfo")
	public static class CAndroidSysInfo extends Pointer {
		static {
			Loader.load();
		}
		/**
		 * Same pattern as CLicenseManager: GetInstance's result is not stored, so this object does
		 * not wrap the native instance.
		 */
		public CAndroidSysInfo() {GetInstance();}
		public static native CAndroidSysInfo GetInstance();
		/**
		 * Takes a char* buffer; callers build it with new BytePointer(String).
		 */
		public native void SetAndroidSDID(@Cast("char *") BytePointer sdid);
	}

	// One native download given a URL, a local file path and an md5 string. Through IDownload,
	// callers drive it the same way as CMultiDownload.
	@Name("CDownload")
	public static class CDownload extends Pointer implements IDownload{
		static {
			Loader.load();
		}
		
		/**
		 * These are the only names in this file for getDownloadState results; CMultiDownload
		 * returns an int from the same method but declares no constants.
		 */
		public static final int DOWNLOAD_STATE_DOWNLOADING = 0;
		public static final int DOWNLOAD_STATE_PAUSE = 1;
		public static final int DOWNLOAD_STATE_DONE = 2;
		
		/**
		 * Each String becomes its own NUL-terminated byte buffer before the native constructor
		 * runs. None of the three BytePointers is stored, so they are reachable from Java only
		 * during the allocate call.
		 */
		public CDownload(String urlfilename, String localFilePath, String md5) {
			allocate(new BytePointer(urlfilename),new BytePointer(localFilePath),new BytePointer(md5));
		}

		protected native void allocate(@Cast("char*") BytePointer urlfilename,
				@Cast("char*") BytePointer localFilePath,
				@Cast("char*") BytePointer md5);
		
		/**
		 * Static, so it needs no CDownload instance; CMultiDownload has a static globalInit of its
		 * own.
		 */
		public static native void globalInit();

		public native void pause();

		public native double getDownloadSize();
		
		public native double getFileSize();

		public native boolean isMd5Correct();

		public native void stop();
		
		public native void start();
		public native int getDownloadState();
	}
	
	// Lets callers pause, start, stop and poll CDownload and CMultiDownload alike. Both classes
	// implement every method here as a native method with the same signature.
	public static interface IDownload {

		void pause();
		void start();
		void stop();
		int getDownloadState();
		double getDownloadSize();
		boolean isMd5Correct();
		double getFileSize();
	}
	
	// A download group built empty by its no-argument native constructor and filled through
	// addDownload.
	@Name("CMultiDownload")
	public static class CMultiDownload extends Pointer implements IDownload{
		static {
			Loader.load();
		}		
		
		public CMultiDownload() {
			allocate();
		}

		protected native void allocate();
		
		public static native void globalInit();

		public native void pause();

		public native double getDownloadSize();
		
		public native double getFileSize();

		public native boolean isMd5Correct();

		public native void stop();
		
		public native void start();
		public native int getDownloadState();
		
		/**
		 * Unlike CDownload's constructor, this takes BytePointers directly, so callers build them
		 * with new BytePointer(String) and must keep them reachable for as long as the native side
		 * needs them.
		 */
		public native void addDownload(	@Cast("char*") BytePointer urlfilename, 
										@Cast("char*") BytePointer localFilePath,
										@Cast("char*") BytePointer md5);
	}
	
	// Wraps an image address returned by CDbFinder, CRoutePlanner, CMapViewPanel and
	// CConfigManager. The Pointer constructor copies p's address. The class has no static
	// Loader.load, so its native methods work only after another class in this file has loaded the
	// library.
	@Name("fiImage")
	public static class fiImagePointer extends Pointer {
		public fiImagePointer(Pointer p) {
			super(p);
		}

		public native int GetStride();

		public native int GetW();

		public native int GetH();

		/**
		 * The C type is unsigned char*, but the Java type is IntPointer, so get(i) reads four
		 * bytes at byte offset 4*i. A row of GetStride() bytes covers GetStride()/4 IntPointer
		 * elements.
		 */
		public native @Cast("unsigned char *") IntPointer GetBuffer();
	}

	// Route feature handle. CDbFinder's Create*Feature methods produce it, and CRoutePlanner's
	// SetStart, SetDestination, AddVia, CanRoute and IsGuideToPlanar consume it, so Java only
	// carries the address between them.
	@Name("CSdkFeature")
	public static class CSdkFeature extends Pointer {
		public CSdkFeature(Pointer p) {
			super(p);
		}
	}

	@Name("CFeature")
	public static class CFeature extends Pointer {
		public CFeature(Pointer p) {
			super(p);
		}
	}

	// The sdk*Id classes from here through sdkTurnInfoId wrap native id structs that Java never
	// reads field by field. Most methods pass them @ByVal, which copies the struct on each call
	// and wraps a new native copy when one is returned.
	@Name("sdkAddrId")
	public static class sdkAddrId extends Pointer {
		public sdkAddrId(Pointer p) {
			super(p);
		}
	}

	@Name("sdkAddressPointId")
	public static class sdkAddressPointId extends Pointer {
		public sdkAddressPointId(Pointer p) {
			super(p);
		}
	}

	@Name("sdkPOIId")
	public static class sdkPOIId extends Pointer {
		public sdkPOIId(Pointer p) {
			super(p);
		}
	}

	@Name("sdkFeatureId")
	public static class sdkFeatureId extends Pointer {
		public sdkFeatureId(Pointer p) {
			super(p);
		}
	}

	@Name("sdkStreetId")
	public static class sdkStreetId extends Pointer {
		public sdkStreetId(Pointer p) {
			super(p);
		}
	}

	// Turn ids come from CRoutePlanner.GetNextTurn and GetTurnInfoAt and go into that class's
	// GetTurn*, GetDistToTurn and GetTimeToTurn methods.
	@Name("sdkTurnInfoId")
	public static class sdkTurnInfoId extends Pointer {
		public sdkTurnInfoId(Pointer p) {
			super(p);
		}
	}

	// Callback handed to CDbFinder.GetNearbyPOIObjs together with TraversePOIExtendCB. It has no
	// static Loader.load, so the library must already be loaded when allocate runs.
	public static class TraversePOIObjCB extends FunctionPointer {
		public TraversePOIObjCB() {
			allocate();
		}

		private native void allocate();

		/**
		 * The result is cast to C bool on its way back to native code, and the POI id arrives as a
		 * by-value copy.
		 */
		public native @Cast("bool") boolean call(@ByVal sdkPOIId POIId);
	}

	// Second callback of GetNearbyPOIObjs; it takes only an int distance and returns a C bool.
	public static class TraversePOIExtendCB extends FunctionPointer {
		public TraversePOIExtendCB() {
			allocate();
		}

		private native void allocate();

		public native @Cast("bool") boolean call(int dist);
	}

	// Wrapper for the native database finder. It groups lookup calls by prefix (Bpm_, Addr_,
	// Pinyin_, St_, City_, Hn_, Poi_, Stb_), each group with a start call and per-key input calls.
	// It also returns feature handles for CRoutePlanner and declares the category and language
	// codes used with it.
	@Name("CDbFinder")
	public static class CDbFinder extends Pointer {
		static {
			Loader.load();
		}
		/**
		 * Both names share the value 0, so a code of 0 cannot tell them apart.
		 */
		public static final int dbcAllSubCategory = 0;
		public static final int dbcAllCategory = 0;

		/**
		 * Each dbcAll code is its category number times 16: transport 1 gives 16, shopping 2 gives
		 * 32, service 10 gives 160 (0xA0). Subcategory codes below fill the low four bits of that
		 * value.
		 */
		public static final int dbcTransport = 1;
		public static final int dbcAllTransport = 16;

		public static final int dbcShopping = 2;
		public static final int dbcAllShopping = 32;

		public static final int dbcSportRecreate = 3;
		public static final int dbcAllSportRecreate = 48;

		public static final int dbcEntertain = 4;
		public static final int dbcAllEntertain = 64;

		public static final int dbcTourism = 5;
		public static final int dbcAllTourism = 80;

		public static final int dbcFoodDrink = 6;
		public static final int dbcAllFoodDrink = 96;

		public static final int dbcGovCommunity = 7;
		public static final int dbcAllGovCommunity = 112;

		public static final int dbcService = 10;
		public static final int dbcAllService = 160;

		public static final int dbcMyPOI = 11;
		public static final int dbcAllMyPOI = 176;

		/**
		 * Each ...Num equals the number of subcategory constants declared for that category plus
		 * one. For example, shopping has 0x21 to 0x25, five codes, and dbcShoppingNum is 6;
		 * transport has 0x11 to 0x1D, thirteen codes, and dbcTransportNum is 14.
		 */
		public static final int dbcTransportNum = 14;
		public static final int dbcServiceNum = 7;
		public static final int dbcShoppingNum = 6;
		public static final int dbcSportRecreateNum = 9;
		public static final int dbcTourismNum = 8;
		public static final int dbcFoodDrinkNum = 3;
		public static final int dbcEntertainNum = 5;
		public static final int dbcGovCommunityNum = 13;
		public static final int dbcLodge = 9;
		public static final int dbcEmergency = 8;
		public static final int dbcLodgeNum = 3;
		public static final int dbcEmergencyNum = 3;

		/**
		 * Transport subcategories sit in 0x11 to 0x1D, under dbcAllTransport (0x10), so code &
		 * 0xF0 gives 0x10 for any of them.
		 */
		public static final int dbcAirPort = 0x12;
		public static final int dbcRailwayStation = 0x11;
		public static final int dbcBusStation = 0x13;
		public static final int dbcFerryTerminal = 0x14;
		public static final int dbcParkingRestArea = 0x15;
		public static final int dbcCarRental = 0x16;
		public static final int dbcCarRepair = 0x17;
		public static final int dbcAutoDealer = 0x18;
		public static final int dbcGasStation = 0x19;
		public static final int dbcBorderCross = 0x1A;
		public static final int dbcRoadSign = 0x1B;
		public static final int dbcCarChargingStation = 0x1C;
		public static final int dbcMotorcycleChargingStation = 0x1D;

		/**
		 * Shopping subcategories 0x21 to 0x25 share the high nibble of dbcAllShopping (0x20), even
		 * though they are declared out of order.
		 */
		public static final int dbcBookStore = 0x24;
		public static final int dbcPharmacy = 0x23;
		public static final int dbcGroceryStore = 0x22;
		public static final int dbcShop = 0x21;
		public static final int dbcSportGoods = 0x25;

		/**
		 * The 0x31 to 0x38 block, Marina and AutoClub included, shares the high nibble of
		 * dbcAllSportRecreate (0x30); dbcSportRecreateNum counts all eight plus one.
		 */
		public static final int dbcBowling = 0x34;
		public static final int dbcIceSkatingRink = 0x33;
		public static final int dbcStadiumSportClub = 0x32;
		public static final int dbcSportCenter = 0x31;
		public static final int dbcGolfCourse = 0x35;
		public static final int dbcSportAirport = 0x36;

		public static final int dbcMarina = 0x37;
		public static final int dbcAutoClub = 0x38;
		/**
		 * Entertainment codes 0x41 to 0x44 sit under dbcAllEntertain (0x40).
		 */
		public static final int dbcBarPubNightClub = 0x44;
		public static final int dbcMovieTheater = 0x43;
		public static final int dbcCasino = 0x41;
		public static final int dbcPerformArt = 0x42;

		/**
		 * Tourism codes 0x51 to 0x57 sit under dbcAllTourism (0x50).
		 */
		public static final int dbcMuseumMonument = 0x51;

		public static final int dbcAmusementPark = 0x52;

		public static final int dbcTouristAttration = 0x53;
		public static final int dbcTouristInfo = 0x54;
		public static final int dbcSkiResort = 0x55;
		public static final int dbcWinery = 0x56;
		public static final int dbcPark = 0x57;

		public static final int dbcCoffeeShop = 0x62;
		public static final int dbcRestaurant = 0x61;

		/**
		 * Codes 0x71 to 0x7C sit under dbcAllGovCommunity (0x70), twelve in all, which matches
		 * dbcGovCommunityNum of 13.
		 */
		public static final int dbcCommunityCenter = 0x71;
		public static final int dbcCityHall = 0x72;
		public static final int dbcCouncil = 0x73;
		public static final int dbcCourtHouse = 0x74;
		public static final int dbcEmbassy = 0x75;

		public static final int dbcSchool = 0x77;
		public static final int dbcHighEducation = 0x76;
		public static final int dbcLibrary = 0x78;

		public static final int dbcExhibitionCenter = 0x79;
		public static final int dbcReligion = 0x7A;

		public static final int dbcIndustrialZone = 0x7B;
		public static final int dbcSettlementZone = 0x7C;
		/**
		 * Lodging uses category 9 and 0x90 to 0x92, and emergency uses category 8 and 0x80 to
		 * 0x82, so their all-codes follow the same times-16 rule as the others.
		 */
		public static final int dbcAllLodge = 0x90;
		public static final int dbcHotelMotel = 0x91;
		public static final int dbcGuestHouse = 0x92;

		public static final int dbcAllEmergency = 0x80;
		public static final int dbcHospitalClinic = 0x81;
		public static final int dbcPoliceStation = 0x82;
		
		/**
		 * Written as offsets from dbcAllService (0xA0); dbcBank is 0xA3 = 163, and the six codes
		 * run from 0xA1 to 0xA6.
		 */
		public static final int dbcBank = (0xA0 + 3);
		public static final int dbcPostOffice = (0xA0 + 1);
		public static final int dbcBusiness = (0xA0 + 2);
		public static final int dbcATM = (0xA0 + 4);
		public static final int dbcMedicalService = (0xA0 + 5);
		public static final int dbcCommonService = (0xA0 + 6);

		/**
		 * Unicode-script language codes are offsets from sdkLangUnicodeBegin: CHT is 10 + 0 = 10
		 * and VIE is 10 + 9 = 19, and sdkLangCodeNum is 10 + 10 = 20.
		 */
		public static final int sdkLangUnicodeBegin = 10;
		public static final int sdkLangCodeCHT = sdkLangUnicodeBegin + 0;
		public static final int sdkLangCodeCHS = sdkLangUnicodeBegin + 1;
		public static final int sdkLangCodeARA = sdkLangUnicodeBegin + 2;
		public static final int sdkLangCodeTRK = sdkLangUnicodeBegin + 5;
		public static final int sdkLangCodeTHA = sdkLangUnicodeBegin + 6;
		public static final int sdkLangCodePER = sdkLangUnicodeBegin + 7;
		public static final int sdkLangCodeHEB = sdkLangUnicodeBegin + 8;
		public static final int sdkLangCodeVIE = sdkLangUnicodeBegin + 9;
		/**
		 * The other language codes are plain small integers counted from ENG at 0; FRE is 0 + 2 =
		 * 2 and RUS is 0 + 13 = 13.
		 */
		public static final int sdkLangCodeENG = 0;

		public static final int sdkLangCodeFRE = sdkLangCodeENG + 2;
		public static final int sdkLangCodeRUS = sdkLangCodeENG + 13;
		public static final int sdkLangCodeNum = sdkLangUnicodeBegin + 10;
		public static final int sdkLangCodeGER = 1;
		public static final int sdkLangCodeDUT = 3;
		public static final int sdkLangCodeITA = 4;
		public static final int sdkLangCodeSPA = 5;
		public static final int sdkLangCodePOR = 6;
		public static final int sdkLangCodeGRE = 14;
		public static final int sdkLangCodeSGP = 21;
		

		/**
		 * Builds a new native finder with its no-argument constructor; CNaviEngine.GetDbFinder and
		 * PolnavApplication.getDbFinder return wrappers for existing ones.
		 */
		public CDbFinder() {
			allocate();
		}

		private native void allocate();

		public native int GetRoadSpdAtCarPos();

		public native int GetRoadFrcAtCarPos();

		public native WCharPointer GetRoadIdAtCarPos();

		public native WCharPointer GetRoadIdAt(int x, int y);

		public native boolean IsHighwayAtCarPos();

		public native boolean IsTunnelAtCarPos();

		public native int GetPoiAzimuth(int idx);

		/**
		 * The Java int is narrowed to the native wchar_t; other per-key input methods here narrow
		 * their key argument the same way.
		 */
		public native WCharPointer GetPinyinKey(@Cast("wchar_t") int idx);

		public native WCharPointer GetBpmKey(@Cast("wchar_t") int idx);

		/**
		 * The Bpm_ group starts here. Start, Input and InputDel each take iKeyAllowed by reference
		 * and return an IntPointer, and Bpm_GetTokenCount with Bpm_GetTokenAt lists tokens by
		 * index.
		 */
		public native IntPointer Bpm_Start(@ByRef IntPointer iKeyAllowed);

		public native IntPointer Bpm_Input(@Cast("wchar_t") int inKey, @ByRef IntPointer iKeyAllowed);

		public native IntPointer Bpm_InputDel(@ByRef IntPointer iKeyAllowed);

		public native int Bpm_GetTokenCount();

		public native WCharPointer Bpm_GetTokenAt(int index);

		@Cast("sdkCountryCode")
		public native int GetLangCode();

		public native boolean IsCountryChinaAt(int index);

		public native boolean IsCountryUSAAt(int index);

		public native int InitPoiCat();

		public native int GetPoiCatSelectIndex();

		public native int SelectPoiCat(int index);

		public native int GetPoiSubCatSelectIndex();

		public native WCharPointer GetPoiCatAt(int i);

		public native WCharPointer GetPoiSubCatAt(int i);

		public native int GetPoiSubCatEnumAt(int index);

		public native fiImagePointer GetPoiSubCatIcon(int catCode, int cx, int cy);

		public native fiImagePointer GetPoiSubCatIconAt(int index);

		public native void SelectPoiSubCat(int index);

		public native void SetPoiFilterString(WCharPointer cpFilter);

		/**
		 * The IntPointer is cast to wchar_t*, so its 4-byte elements line up with the string only
		 * where wchar_t is 32 bits.
		 */
		public native int GetPoiCountByName(@Cast("wchar_t *") IntPointer wsKeywords);

		/**
		 * The POI id is copied into the call; the Java object passed in is not changed.
		 */
		public native int GetPoiCategory(@ByVal sdkPOIId POIId);

		public native int GetPoiSubCategory(@ByVal sdkPOIId POIId);

		public native int GetPoiVendorCategory(@ByVal sdkPOIId POIId);

		public native WCharPointer GetFullAddr(@ByVal sdkPOIId POIId);

		public native void GetPoiCategoryName(@ByVal sdkPOIId POIId, WCharPointer wsCat);

		public native void GetPoiSubCategoryName(@ByVal sdkPOIId POIId, WCharPointer wsCat);

		/**
		 * Both coordinates come back by reference: pass two one-element IntPointers and read each
		 * with get() after the call. GetPoiPt has the same shape.
		 */
		public native void GetPoiRoutePt(@ByVal sdkPOIId POIId, @ByRef IntPointer x, @ByRef IntPointer y);

		public native void GetPoiPt(@ByVal sdkPOIId POIId, @ByRef IntPointer x, @ByRef IntPointer y);

		/**
		 * Overloaded: this form takes a list index and returns a pointer, while the next form
		 * takes a POI id and a caller buffer.
		 */
		public native WCharPointer GetPoiCityName(int index);

		public native void GetPoiCityName(@ByVal sdkPOIId POIId, WCharPointer wsCat);

		public native int GetPoiCountByPhone(@Cast("wchar_t *") IntPointer wsCat);

		public native WCharPointer GetPoiHiCityName(@ByVal sdkPOIId POIId);

		public native WCharPointer GetPoiLowCityName(@ByVal sdkPOIId POIId);

		public native WCharPointer GetPoiCountryName(@ByVal sdkPOIId POIId);

		public native WCharPointer GetPoiProvinceName(@ByVal sdkPOIId POIId);

		public native fiImagePointer GetPoiIcon(int poiIconCode, int w, int h);

		public native int GetPoiIconCode(@ByVal sdkPOIId POIId);

		public native WCharPointer GetPoiName(@ByVal sdkPOIId POIId);

		public native WCharPointer GetPoiStreetName(@ByVal sdkPOIId POIId);

		public native WCharPointer GetPoiPhoneNum(@ByVal sdkPOIId POIId);

		public native WCharPointer GetLBSParkingLotName(@ByVal sdkPOIId POIId);

		public native WCharPointer GetPoiTextAt(int i);

		public native WCharPointer GetPoiSubTextAt(int i);

		/**
		 * The Addr_ group follows the same start, key-input and select-token shape as Bpm_, with
		 * extra by-reference flags on Addr_SmartInput.
		 */
		public native IntPointer Addr_Start(@ByRef IntPointer iKeyAllowed);

		public native IntPointer Addr_InputKey(@Cast("wchar_t") int inKey, @ByRef IntPointer iKeyAllowed);

		public native IntPointer Addr_SmartInput(WCharPointer wsInput, @ByRef IntPointer iIsSmartInput, @ByRef IntPointer iIsChangeHighWay);

		public native IntPointer Addr_SmartInputWords(WCharPointer wsInput);

		public native IntPointer Addr_SelectToken(int index, @ByRef IntPointer iKeyAllowed);

		public native int Addr_GetTokenCount(int index);

		public native WCharPointer Addr_GetTokenAt(int index);

		/**
		 * Returns a by-value copy of the address point id, wrapped in a new Java object.
		 */
		public native @ByVal sdkAddressPointId Addr_GetAddressPointIdAt(int idx);

		public native void Addr_SelectAddress(int idx);

		public native int Addr_GetAddressCount();

		public native WCharPointer Addr_GetAddressAt(int idx);

		public native WCharPointer Addr_GetSubAddressAt(int idx);

		public native void Addr_GetAddressPt(@ByRef IntPointer ATkx, @ByRef IntPointer ATky);

		public native WCharPointer Addr_GetSelectAddressName();

		public native WCharPointer Addr_GetSelectAddressCityName();

		public native WCharPointer Addr_GetSmartInputString();

		public native int GetAddrLocalId(@ByVal sdkAddrId addrId);

		public native int GetLocalId(@ByVal sdkPOIId POIId);

		public native int GetPOILocalId(@ByVal sdkPOIId POIId);

		/**
		 * The Pinyin_ group mirrors Bpm_ exactly: start, input a key, delete a key, then read
		 * tokens by index.
		 */
		public native IntPointer Pinyin_Start(@ByRef IntPointer iKeyAllowed);

		public native IntPointer Pinyin_Input(@Cast("wchar_t") int inKey, @ByRef IntPointer iKeyAllowed);

		public native IntPointer Pinyin_InputDel(@ByRef IntPointer iKeyAllowed);

		public native int Pinyin_GetTokenCount();

		public native WCharPointer Pinyin_GetTokenAt(int index);

		/**
		 * The St_ group has two start calls, one for short spelling and one for smart input, and
		 * two St_SmartInput overloads: one for a single key and one for a whole string with two
		 * by-reference flags.
		 */
		public native IntPointer St_StartShortSpell(@ByRef IntPointer iKeyAllowed);

		public native IntPointer St_StartSmartInput(@ByRef IntPointer iKeyAllowed);

		public native IntPointer St_SelectToken(int index, @ByRef IntPointer iKeyAllowed);

		public native IntPointer St_ShortSpell(@Cast("wchar_t") int inKey, @ByRef IntPointer iKeyAllowed);

		public native IntPointer St_SmartInput(@Cast("wchar_t") int inKey, @ByRef IntPointer iKeyAllowed);

		public native IntPointer St_SmartInput(WCharPointer wsInput, @ByRef IntPointer iIsSmartInput, @ByRef IntPointer iIsChangeHighWay);

		public native IntPointer St_SmartInputWords(WCharPointer wsInput);

		public native int St_GetShortSpellWordCount();

		public native WCharPointer St_GetShortSpellWordAt(int index);

		public native int St_GetSmartInputTokenCount(int index);

		public native WCharPointer St_GetToken(int index);

		public native int St_GetSmartInputObjCount();

		public native WCharPointer St_GetSmartInputObjAt(int index);

		public native void St_SelectSmartInputObjAt(int index);

		public native WCharPointer St_GetSmartInputSubObjAt(int index);

		public native WCharPointer St_GetSmartInputString();

		public native WCharPointer St_GetSelectedStreet();

		public native int St_GetSelectedStreetIndex();

		/**
		 * The City_ group offers the same two City_SmartInput forms as St_, plus calls that
		 * select, reset and query the chosen city.
		 */
		public native IntPointer City_SmartInput(@Cast("wchar_t") int iInKey, @ByRef IntPointer iKeyAllowed);

		public native IntPointer City_SmartInput(WCharPointer wsInput, @ByRef IntPointer iIsSmartInput, @ByRef IntPointer iIsChangeHighWay);

		public native int City_GetSmartInputTokenCount(int index);

		public native WCharPointer City_GetSmartInputString();

		public native int City_GetSmartInputObjCount();

		public native WCharPointer City_GetSmartInputObjAt(int index);

		public native WCharPointer City_GetSmartInputSubObjAt(int index);

		public native void City_SelectSmartInputObjAt(int index);

		public native int City_GetSmartInputObjId();

		public native WCharPointer City_GetSelectedCityName();

		public native WCharPointer City_GetCurrentCityName();

		public native IntPointer City_StartSmartInput(@ByRef IntPointer iKeyAllowed);

		public native IntPointer City_SelectToken(int index, @ByRef IntPointer iKeyAllowed);

		public native void City_SelectCurrentCity();

		public native boolean City_SelectedCityHasCityCenter();

		public native boolean City_SelectedCityIsPostcode();

		public native void City_ResetCityList();

		public native boolean City_SelectedCityIsAllCity();

		/**
		 * The Hn_ group has no start call that takes a key mask; Hn_GetAllowedKeys returns one
		 * directly.
		 */
		public native IntPointer Hn_GetAllowedKeys();

		public native IntPointer Hn_EnterKey(@Cast("wchar_t") int inKey, @ByRef IntPointer iKeyAllowed);

		public native void Hn_Clean();

		public native boolean IsHandWritingSupport();

		/**
		 * The stroke list is cast to FI_U16*, so each 2-byte ShortPointer element is one FI_U16
		 * value.
		 */
		public native int HandWritingRecongnize(@Cast("FI_U16 *") ShortPointer wsStrokeList, WCharPointer pCharInfoOut, int intNum);

		public native void SelectStreet(int idx);

		public native void SelectCountry(int idx);

		public native int SelectHighCity(int idx);

		public native int SelectLowCity(int idx);

		public native void SelectProvince(int idx);

		public native int GetProvinceCount();

		public native WCharPointer GetProvinceAt(int index);

		public native int GetHighCityCount();

		public native WCharPointer GetHighCityAt(int index);

		public native int GetLowCityCount();

		public native WCharPointer GetLowCityAt(int index);

		public native int GetStreetObjCount(WCharPointer wsStreetName);

		public native WCharPointer GetStreetNameAt(int index);

		public native WCharPointer GetStreetCityNameAt(int index);

		public native int GetCountryCount();

		public native int GetIntersectionCount();

		public native int GetProvince();

		public native int GetHighCity();

		public native int GetLowCity();

		public native WCharPointer GetCountryAt(int index);

		public native WCharPointer GetIntersectionAt(int index);

		public native void GetIntersectionPt(int index, @ByRef IntPointer x, @ByRef IntPointer y);

		/**
		 * The street center comes back through two references, as with the other out-coordinate
		 * methods in this class.
		 */
		public native void GetStreetCenter(@ByRef IntPointer x, @ByRef IntPointer y);

		public native boolean GetHouseNoRange(@ByRef IntPointer piMinNo, @ByRef IntPointer piMaxNo);

		public native void GetHouseNoPt(int houseNo, @ByRef IntPointer x, @ByRef IntPointer y);

		public native int GetNearbyStreet(int x, int y);

		public native void SelectNearbyStreet(int index);

		public native WCharPointer GetNearbyStreetTextAt(int index);

		public native WCharPointer GetNearbyStreetSubTextAt(int index);

		public native void SetSelectedAddress(@ByVal sdkAddrId addrId);

		public native @ByVal sdkAddrId GetSelectedAddress();

		public native WCharPointer GetSelectCountryDir();

		public native WCharPointer GetSelectProvince();

		public native WCharPointer GetSelectHighCity();

		public native WCharPointer GetSelectLowCity();

		public native WCharPointer GetSmartInputTokenAt(int index);

		public native WCharPointer GetLocAddress(int x, int y, @ByRef IntPointer nHouseNum, @Cast("bool&") boolean bSameSide);

		public native WCharPointer GetLocCity(int x, int y);

		public native WCharPointer GetLocLowCity(int x, int y);

		public native WCharPointer GetLocHighCity(int x, int y);

		public native WCharPointer GetLocMapDirName(int x, int y);

		public native int GetCityCenter(@ByRef IntPointer x, @ByRef IntPointer y);

		@ByVal
		public native sdkAddrId GetAddressById(int index);

		public native WCharPointer GetAddressName(@ByVal sdkAddrId addrId);

		public native WCharPointer GetAddressCity(@ByVal sdkAddrId addrId);

		public native void GetAddressPt(@ByVal sdkAddrId addrId, @ByRef IntPointer x, @ByRef IntPointer y);

		public native WCharPointer GetLocProvince(int x, int y);

		public native WCharPointer GetLocCountry(int x, int y);

		public native int GetCountryId();

		public native @ByVal
		sdkAddressPointId GetAddressPointIdById(int index);

		public native WCharPointer GetAddressPointName(@ByVal sdkAddressPointId addrId);

		public native WCharPointer GetAddressPointHighCityName(@ByVal sdkAddressPointId addrId);

		public native WCharPointer GetAddressPointLowCityName(@ByVal sdkAddressPointId addrId);

		public native void GetAddressPointRoutePt(@ByVal sdkAddressPointId addrId, @ByRef IntPointer x, @ByRef IntPointer y);

		public native @ByVal
		sdkStreetId GetStreetById(int index);

		public native WCharPointer GetStreetName(@ByVal sdkStreetId streetId);

		public native WCharPointer GetStreetLocalSMID(@ByVal sdkStreetId streetId);

		public native WCharPointer GetStreetShapeID(@ByVal sdkStreetId streetId);

		public native WCharPointer GetStreetCity(@ByVal sdkStreetId streetId);

		public native WCharPointer Get3rdID(@ByVal sdkStreetId streetId);

		public native @ByVal
		sdkFeatureId GetFeatureById(int index);

		public native WCharPointer GetLocStreetName(int x, int y);

		public native WCharPointer GetMapInfoAt(int x, int y);

		public native WCharPointer GetMapInfoAtCarPos();

		public native boolean GetMapInfoAtCarPos(WCharPointer wsCountry, WCharPointer wsCity, WCharPointer wsStreet);

		public native boolean GetMapInfoByLocation(int x, int y, WCharPointer wsCountry, WCharPointer wsCity, WCharPointer wsStreet);

		public native boolean IsCoordinateShownIllegal(int x, int y);

		public native boolean DrivingDirectionIsPositive();

		public native CSdkFeature CreateAddressFeature(int houseNo, int x, int y);

		public native CSdkFeature CreateAddressPointFeature(sdkAddressPointId addrId);

		public native CSdkFeature CreateCityCenterFeature();

		public native CSdkFeature CreateCoordinateFeature(int x, int y);

		public native CSdkFeature CreateIntersectionFeature(int x, int y);

		public native CSdkFeature CreatePoiFeature(@ByRef sdkPOIId POIId);

		public native CSdkFeature CreateStreetCenterFeature(int x, int y);

		/**
		 * piReason is passed by reference, so a value written natively is read with
		 * piReason.get(). The four name buffers follow it.
		 */
		public native boolean IsTruckForbidden(@ByVal
				sdkStreetId streetId,
				@ByRef IntPointer piReason, 
				WCharPointer wsStreetName, 
				WCharPointer wsCityName, 
				WCharPointer wsProvinceName, 
				WCharPointer wsCountryName 
				);

		public native void GetSelectedTrafficEventLocationById(WCharPointer eventId, @ByRef IntPointer x, @ByRef IntPointer y);

		public native int GetSelectedTrafficEventTypeById(WCharPointer eventId);

		public native void SetTopPriorityPOI(@ByVal sdkPOIId POIId);

		/**
		 * The Poi_ group covers phone input, postcode input, short spelling and smart input. Each
		 * group begins with a Start call that takes a key mask by reference, and each lists
		 * results through a count and index-based getters.
		 */
		public native @ByVal sdkPOIId GetPoiIdAt(int idx);
		public native @ByVal sdkPOIId GetPoiById(int idx);
		public native @ByVal sdkStreetId GetReverse3rdID(WCharPointer roadName,WCharPointer cityName);
		public native IntPointer Poi_PhoneInput(@Cast("wchar_t") int inKey, @ByRef IntPointer pInKey);
		public native IntPointer Poi_SelectToken(int index,@ByRef IntPointer pInKey);
		public native WCharPointer Poi_GetPhoneTextAt(int index);
		public native WCharPointer Poi_GetPhoneSubTextAt(int index);
		public native @ByVal sdkPOIId Poi_GetPhoneInputObjAt(int index);
		public native int Poi_GetPhoneInputObjCount();
		public native WCharPointer Poi_GetPhoneInputKeyArray();
		public native IntPointer Poi_StartPhoneInput(@ByRef IntPointer pInKey);
		public native void Poi_SelectPhoneInputObjAt(int index);
		public native boolean CalculateRoutedDisTime(int x, int y, @ByRef IntPointer pDOut, @ByRef IntPointer pTOut,int i);
		public native boolean CheckCityCenterifNoAddrToken();
		public native void ResetTopPriorityPOI();
		public native IntPointer Poi_PostcodeInput(@Cast("wchar_t") int inChar, @ByRef IntPointer pInKey);
		public native WCharPointer Poi_GetPostcodeSmartInputString();
		public native WCharPointer Poi_GetPostcodeTestAt(int index);
		public native WCharPointer Poi_GetPostcodeSubTestAt(int index);
		public native @ByVal sdkPOIId Poi_GetPostcodeInputObjAt(int index);
		public native int Poi_GetPostcodeInputObjCount();
		public native IntPointer Poi_StartPostcodeInput(@ByRef IntPointer pInKey);
		public native void Poi_SelectPostcodeInputObjAt(int index);
		public native boolean IsPostcodeAsCitySupport();

		/**
		 * Poi_ short-spell and smart-input calls mirror the St_ ones, with Poi_SmartInput
		 * overloaded the same way.
		 */
		public native IntPointer Poi_StartShortSpell(@ByRef IntPointer iKeyAllowed);
		public native IntPointer Poi_ShortSpell(@Cast("wchar_t") int inKey, @ByRef IntPointer iKeyAllowed);
		public native int Poi_GetShortSpellWordCount();
		public native WCharPointer Poi_GetShortSpellWordAt(int index);
		public native IntPointer Poi_StartSmartInput(@ByRef IntPointer iKeyAllowed);
		public native IntPointer Poi_SmartInput(@Cast("wchar_t") int inKey, @ByRef IntPointer iKeyAllowed);
		public native IntPointer Poi_SmartInput(WCharPointer wsInput, @ByRef IntPointer iIsSmartInput, @ByRef IntPointer iIsChangeHighWay);
		public native int Poi_GetSmartInputTokenCount(int index);
		public native int Poi_GetSmartInputObjCount();
		public native WCharPointer Poi_GetSmartInputObjAt(int index);
		public native WCharPointer Poi_GetSmartInputSubObjAt(int index);
		public native void Poi_SelectSmartInputObjAt(int index);

		public native WCharPointer GetRegionName();

		/**
		 * The Stb_ group browses objects by index; unlike the other start calls, Stb_StartBrowse
		 * returns nothing.
		 */
		public native int Stb_GetBrowseObjCount();
		public native int Stb_GetBrowseStrokeCount(int iIdx);
		public native WCharPointer Stb_GetBrowseTextAt(int iIdx);
		public native WCharPointer Stb_GetBrowseSubTextAt(int iIdx);
	    public native void Stb_SelectBrowseObjAt(int iIdx); 
	    public native void Stb_StartBrowse(@ByRef IntPointer iKeyAllowed);        
	    
		/**
		 * Paired with GetNearbyPOIObjs, which takes both callbacks. A JavaCPP FunctionPointer's
		 * native thunk belongs to its Java object, so keep both callback objects reachable while a
		 * scan can call them.
		 */
		public native void BreakScanNearbyPOIObjs();
		public native boolean GetNearbyPOIObjs(
				TraversePOIObjCB pfCB, TraversePOIExtendCB pfDistCB,
				int xLocation, int yLocation, WCharPointer wsFilterName
				);
		public native void SetScanNearbyPOIObjsFilterName(WCharPointer wsFilterName);
		/**
		 * The count methods take a location and a scan range; the IconCode and MultiSubCategory
		 * forms take an IntPointer array and its element count.
		 */
		public native int GetAlongRoutePoiCount(int xLocation, int yLocation, int category, int subCategory,
				int scanRange);
		public native int GetNearByPoiCount(int xLocation, int yLocation,
				int wScanRange);
		public native int GetNearByPoiCountByIconCode(int xLocation, int yLocation, IntPointer iconCodes,
				int iconCodeCount, int scanRange);
		public native int GetNearByPoiCountByMultiSubCategory(int xLocation, int yLocation, IntPointer subCategories, int subCategoryCount,
				int scanRange);
		public native int GetPoiDistance(int code);
	}

	// Wrapper for the navigation engine: demo playback, GPS timing, car position, highway,
	// traffic-flow and ETC data, and callback registration. Callbacks go in as FunctionPointer
	// subclasses and structs as @ByRef wrappers the native side fills.
	@Name("CNaviEngine")
 public static class CNaviEngine extends Pointer {
		static {
			Loader.load();
		}

		/**
		 * GetGPSSignalState returns an int; these four names cover the values 0 to 3.
		 */
		public static final int GPS_SIGNAL_STATE_LOSS = 0;
		public static final int GPS_SIGNAL_STATE_2D = 1;
		public static final int GPS_SIGNAL_STATE_3D = 2;
		public static final int GPS_SIGNAL_STATE_FAKE = 3;

		public static final int SDK_FREEWAYINFO_RESERVED_AHEAD = 0;
		public static final int SDK_FREEWAYINFO_SYS_RAMP_AHEAD = 1;
		public static final int SDK_FREEWAYINFO_RAMP_AHEAD = 2;
		public static final int SDK_FREEWAYINFO_SERVICE_AREA_AHEAD = 3;
		public static final int SDK_FREEWAYINFO_PARKING_AREA_AHEAD = 4;
		public static final int SDK_FREEWAYINFO_TOLL_AHEAD = 5;
		public static final int SDK_FREEWAYINFO_EXIT_AHEAD = 6;
		public static final int SDK_FREEWAYINFO_CURRENT_POS_AHEAD = 7;

		public static final int VEHICLE_TYPE_CAR = 0;
		public static final int VEHICLE_TYPE_MOTOR_125 = 1;
		public static final int VEHICLE_TYPE_MOTOR_250 = 2;

		/**
		 * Like the other GetInstance wrappers, this constructor discards the returned instance, so
		 * use GetInstance's result for native calls.
		 */
		public CNaviEngine() {
			GetInstance();
		}
		public static native CNaviEngine GetInstance();

		public native CConfigManager GetConfigManager();

		public native CRoutePlanner GetRoutePlanner();

		public native CDbFinder GetDbFinder();

		public native CTmcReporter GetTmcReporter();
			
		public native void NormalPlayDemo();

		public native void ResumeDemo();

		public native void PauseDemo();

		/**
		 * Registers a FeedbackGyroFUNC. Hold a reference to it for as long as the engine may call
		 * it, because its native thunk belongs to the Java object.
		 */
		public native void SetFeedbackGyroFunc(FeedbackGyroFUNC pfFunc);

		public native void SetUpdateGyroFunc(UpdateGyroFUNC pfFunc);

		public native int GetCheckGpsTimerInterval();

		public native void SetCheckGpsTimerInterval(int ulInterval);

		/**
		 * Takes four caller-owned wide-char buffers, one per street.
		 */
		public native void GetNextStreets(
				WCharPointer wsStreetNameDst1,
				WCharPointer wsStreetNameDst2,
				WCharPointer wsStreetNameDst3,
				WCharPointer wsStreetNameDst4
				);

		/**
		 * Both coordinates come back by reference; read them from one-element IntPointers after
		 * the call.
		 */
		public native void GetCurrentCarPos(@ByRef IntPointer piX, @ByRef IntPointer piY);

		public native boolean GetCurrentRoadName(WCharPointer wsRoadName);

		public native int GetAzimuth(int x1, int y1, int x2, int y2);

		/**
		 * Has the same four-int, float-returning signature as the CalcDistance function pointer
		 * that CFtsSearch takes.
		 */
		public native float CalcDistance(int x1, int y1, int x2, int y2);

		public native double GetCurrentSpeed();

		public native boolean StartNavi();

		@ByVal
		public native sdkStreetId GetCurrentStreetId();

		public native boolean GetStreetInfoBy3rdId(WCharPointer ws3rdId, WCharPointer wsStreetName,
				WCharPointer wsCityName, WCharPointer wsProvinceName, WCharPointer wsCountryName);

		public native boolean IsNavi();

		public native boolean IsApproximateItinerary();

		public native int GetGyroSpeed();

		public native int GetGyroDerivedAbsAngle();

		public native void GetGyroDerivedPos(@ByRef IntPointer pGyroDerivedX, @ByRef IntPointer pGyroDerivedY);

		public native int GetCarAzimuth();
		
		public native boolean GetCrossInfoToNextTurn(
				@ByRef IntPointer pil_X1,
				@ByRef IntPointer pil_Y1,
				@ByRef IntPointer pil_X2,
				@ByRef IntPointer pil_Y2
				);

		public native void RestoreLocation();

		public native void SetShowTrafficFlow(boolean bShow);

		public native boolean IsShowTrafficFlow();

		public native boolean IsSpeedAlert();

		public native boolean IsSpeedCameraAhead(@ByRef IntPointer pnType, @ByRef IntPointer pnSpeedLimit,
				@ByRef IntPointer pnDistance, @ByRef IntPointer pnLocX, @ByRef IntPointer pnLocY);

		public native boolean IsSpeedCameraAheadNoodoe(@ByRef IntPointer pnType, @ByRef IntPointer pnSpeedLimit,
				@ByRef IntPointer pnDistance, @ByRef IntPointer pnAzimuth);

		public native boolean IsTrafficEnforcementCameraAhead(@ByRef IntPointer pnType, @ByRef IntPointer pnSpeedLimit,
				@ByRef IntPointer pnDistance);

		/**
		 * Takes a Java long but GetGpsElapse returns an int, so a value above 2147483647 cannot
		 * come back unchanged.
		 */
		public native void SetGpsElapse(long ulElapse);

		/**
		 * Registers a TTS callback and passes a wide-char data pointer next to it.
		 */
		public native void SetExtendedTtsFUNC(ExtendedTtsFUNC call_back,
				WCharPointer data);

		public native int GetGpsElapse();

		public native void SetEncodeGpsFunc(EncodeGpsFUNC pfFunc);

		public native void StartDemo(int nSpeed, boolean bRepeat);

		public native void StopDemo();

		public native boolean IsSimulate();

		public native boolean IsSimulatePause();

		public native boolean IsTimeStart();

		/**
		 * The buffer is cast to sdk_tStreetName*, and sdkSerialMaxStreetNameSize is passed beside
		 * it as an int.
		 */
		public native int GetStreetNameByTurn(int nItineraryIdx, int nCount, @Cast("sdk_tStreetName *") WCharPointer strStreetName,
				int sdkSerialMaxStreetNameSize);

		public native void SetDuringManualZoom(boolean bFlag);

		public native boolean GetTurnDTMInfo(
				int nItineraryIdx,
				@ByRef IntPointer plocX,
				@ByRef IntPointer plocY,
				@ByRef BoolPointer pbDTM
				);

		public native void SlowDownDemo();

		public native void SpeedUpDemo();

		public native void RegisterPassingETCFunc(PassingETCFUNC pFunc);

		public native boolean GetNearestHighwayCCTVAtPosition(
				WCharPointer wsID,
				int i,
				float intMaxDistance,
				WCharPointer wsName,
				WCharPointer wsImageUrl
				);

		public native int GetNextHighwayCCTVsAlongRoute();

		public native void GetCCTVAt(int index, WCharPointer wsName, WCharPointer wsImageUrl);

		public native int GetHighwayInfoOnRoute();

		/**
		 * The native side gets a reference to the struct sInfo wraps; after a true return,
		 * sInfo.getNames() reads its five text fields.
		 */
		public native boolean GetHighwayInfoOnRouteAt(
				int intIndex,
				@ByRef sdkHighwayPtInfo_S sInfo
				);

		/**
		 * Takes a plain pointer plus nInSize. Pass an array made with new sdkHighwayNextNInfo_S(n)
		 * and n, at position 0, so the address and count describe the same block.
		 */
		public native int GetHighwayInfoByTurn(
				int nItineraryIdx,
				int intMaxShowDistInKM,
				sdkHighwayNextNInfo_S pHighwayInfo,
				int nInSize
				);

		/**
		 * GetHighwayInfo and GetNextNHighwayInfo both take the same struct by reference; its
		 * nested entries are read through sdkHighwayInfo_S's accessors.
		 */
		public native boolean GetHighwayInfo(@ByRef sdkHighwayInfo_S sHighwayInfo);

		public native boolean GetNextNHighwayInfo(@ByRef sdkHighwayInfo_S sHighwayInfo);

		public native boolean HasHighwayInfo();

		public native boolean IsOnHighway();

		public native int GetLaneMarkingsInfo(@ByRef sdkLaneMarkingsInfo_S info);

		/**
		 * Both traverse registrations take FunctionPointer objects the engine can keep, so those
		 * Java objects must stay reachable.
		 */
		public native void RegisterTraverseCB(TrafficGridTraverseCB pTraverseFunc);

		public native void RegisterEventReportTraverseCB(EventReportGridTraverseCB pTraverseFunc);

		public native void ResetTraverse();

		public native boolean IsTrafficFlowEnabled();

		public native void SetTrafficFlowEnabled(boolean bEnable);

		/**
		 * Two overloads: this one takes an extra int flag, and the next leaves it out.
		 */
		public native void ParseTrafficFlowData(
				WCharPointer xmlTRF,
				WCharPointer pTrfVendor,
				int bUseBLOB
				);

		public native void ParseTrafficFlowData(
				WCharPointer xmlTRF,
				WCharPointer pTrfVendor
				);

		public native void TrafficFlowDataProcessing();

		public native boolean UpdateTaiwanHighwayLevelData(
				WCharPointer pwszXml
				);

		public native boolean ImportTaiwanHighwayCCTVData(
				WCharPointer pwszURL
				);

		public native boolean ImportTaiwanHighwaySectionData(
				WCharPointer pwszTxtFilename
				);

		public native boolean GetTaiwanHighwaySectionStartEndKM(
				WCharPointer pwszHighwayName,
				int nDirCode,
				@ByRef FloatPointer fMinKm,
				@ByRef FloatPointer fMaxKm
				);

		public native int GetTaiwanHighwayTrafficFlowLevelAtPosition(
				WCharPointer pwszID, int nDirCode);

		public native boolean isMotorMode();

		public native void SetMotorMode(int nCarType,
				boolean bEnable);

		public native boolean IsOnMotorClosedStreet();

		public native void AddPurchaseRegion(WCharPointer wsRegion);

		public native void RemoveAllPurchaseRegions();

		public native void CreateCoverageZone(WCharPointer wsZone, int left, int top, int right, int bottom);

		public native void RemoveAllCoverageZones();

		public native void TrafficEvent_SetEnabled(boolean bSet); 
		public native void ClearAllAvoidedTrafficJams();
		/**
		 * The PointerPointer is cast to wchar_t**, so each of its nSize elements should be set to
		 * a WCharPointer before the call.
		 */
		public native boolean RerouteAvoidTrafficJam(
				@Cast("wchar_t **") PointerPointer pathId
				,
				int nSize
				);
		
		public native void TrfBarGraph_SetDistance(int intMin, int intMax);	
		/**
		 * Registers a callback with no arguments; keep the TrfBarGraphOnDataChange object
		 * reachable while it is registered.
		 */
		public native void TrfBarGraph_SetCallback(TrfBarGraphOnDataChange pCallBack);
		public native void TrfBarGraph_SetEnable(boolean bEnable);
		public native int TrafficEvent_GetSourceTypeById(WCharPointer eventId);
		
		/**
		 * Both totals come back through FloatPointer references.
		 */
		public native void GetETCStatsAlongRoute(@ByRef FloatPointer pfCarNums, @ByRef FloatPointer pfTotalFee);
		public native int GetETCCountAlongRoute();
		/**
		 * The ETC struct is filled through a reference, and uIndex is an int on the Java side;
		 * read the struct's text with getInfo().
		 */
		public native boolean GetETCInfoAlongRouteAt(int uIndex,@ByRef sdkETCInfo_S xETCInfo,@ByRef IntPointer puDistanceFromNow);
		public native boolean GetNextEtcInfo(@ByRef sdkETCInfo_S pETCInfo);

		public native int  TrafficEvent_GetAlertDistance();
		
		public native int TrafficEvent_GetAlertStatus();
		public native void TrafficEvent_SetAlertEventHasShowAndCloseEvent();		
		
		/**
		 * JavaCPP wraps only the returned address, so the FloatPointer carries no length of its
		 * own; the caller must get the element count from elsewhere.
		 */
		public native FloatPointer TrfBarGraph_GetData();
		public native int TrfBarGraph_GetDistance();
		public native int TrafficEvent_GetSize();
		public native int TrfBarGraph_GetResolution();		
		/**
		 * Each colour channel comes back through its own IntPointer reference.
		 */
		public native void TrfBarGraph_GetColor(float trfInfo,@ByRef IntPointer uR,@ByRef IntPointer uG,@ByRef IntPointer uB);		
		public native int TrfBarGraph_GetCarPosition();		
		public native boolean TrfBarGraph_IsDataValid();		
		public native boolean TrfBarGraph_IsEnabled();
		
		public native boolean TrfBarGraph_IsApproachDestination();
		public native WCharPointer TrafficEvent_GetDescription(int index);
		public native WCharPointer TrafficEvent_GetEventIdAt(int index);
		public native int TrafficEvent_GetDistance(int index) ;
		public native int TrafficEvent_GetTypeAt(int index) ;
		public native WCharPointer TrafficEvent_GetAlertEventId();
		public native int TrafficEvent_GetLinkIdAt(int index) ;
	    public native void TrafficEvent_GetLocationAt(int idx, @ByRef IntPointer locX,@ByRef IntPointer locY) ;
	    public native boolean TrafficEvent_GetTaiwanHighwayPositionText(int idx, WCharPointer lpwszName,WCharPointer lpwszSerial);
	    public native WCharPointer TrafficEvent_GetTime(int index) ;
	    public native void TrafficEvent_DeleteAll();
	    public native int TrafficEvent_GetSourceTypeAt(int index);
	    public native void PlayNMEACommand(WCharPointer data);
	    public native void TrafficEvent_TraverseByLocation(int x, int y, int range);
        public native void PromptIrregularTTSVoice(WCharPointer pText);
        public native void PromptDongVoice();
        public native void PromptTTSVoice(WCharPointer pText);
        public native boolean IsOffRoad();
        public native boolean IsApproaching();
        public native boolean IsOffRoute();
        public native boolean IsTrafficJamOnRoute(int unDayOfWeek);
        public native boolean IsGPSMoving();
        public native void SetTrafficTraverseAboveScale(float fMinScale);
        public native void SetTrafficFlowDisableAboveScale(float fMinScale);
        
        public native boolean IsHighwayShoulderOpenNow();        
        public native void SetNoArrivedRouteDraw(boolean bIsNoArrivedRouteDraw);        
        /**
         * Both flags come back through BoolPointer references, and the int result is returned
         * directly.
         */
        public native int GetCurrentSpdLimit(@ByRef BoolPointer bHasSpdLimit,  @ByRef BoolPointer bIsTrucker);    
        /**
         * Returns a by-value street id and writes the limit into iLimitKph by reference.
         */
        @ByVal
        public native sdkStreetId GetDangerStreetForTruck(@ByRef IntPointer iLimitKph);        
		
		public native int GetGPSSignalState();
		public native boolean IsNMEAReliable();
	}

	// Wrapper for the route planner. Features from CDbFinder go in through SetStart,
	// SetDestination and AddVia, a route is computed with DoRoute or RecalculateRoute, and it is
	// then read back as turn ids, trip texts and multi-route data. Constants for turn types, route
	// methods, truck settings and forbidden reasons are declared first.
	@Name("CRoutePlanner")
public static class CRoutePlanner extends Pointer {
		static {
			Loader.load();
		}
		/**
		 * The sdkHLRoadState codes that GetHLRoadState returns, after its C enum is cast to int.
		 */
		public static final int sdkHLRoadStateUnknow = 0;
		public static final int sdkHLRoadStateOnViaduct = 1;
		public static final int sdkHLRoadStateNearViaduct = 2;
		public static final int sdkHLRoadStateOnLocal = 3;
		
		/**
		 * sdkTurnInfoTurn and sdkTurnInfoNormal share the value 0, so a returned 0 cannot tell
		 * them apart.
		 */
		public static final int sdkTurnInfoTurn = 0;
		public static final int sdkTurnInfoNormal = 0;
		public static final int sdkTurnInfoEnterFreeWay = 1;
		public static final int sdkTurnInfoExitFreeWay = 2;
		public static final int sdkTurnInfoEnterRoundAbout = 3;
		public static final int sdkTurnInfoEnterFerry = 4;
		public static final int sdkTurnInfoExitFerry = 5;
		public static final int sdkTurnInfoStartPoint = 6;
		public static final int sdkTurnInfoWayPoint = 7;
		public static final int sdkTurnInfoDestination = 8;
		public static final int sdkTurnInfoTakeRamp = 9;
		public static final int sdkTurnInfoExitRoundAbout = 10;
		public static final int sdkTurnInfoEnterBridge = 11;
		public static final int sdkTurnInfoEnterTunnel = 12;
		public static final int sdkTurnInfoEnterTollBooth = 13;
		/**
		 * The seven eSdkRoute values run from 0 to 6, and SDK_MAX_ROUTE_METHOD_TYPE is 7, one more
		 * than the highest, so it can bound a loop or size a table over them.
		 */
		public static final int eSdkRouteFaster = 1;
		public static final int eSdkRouteShorter = 0;
		public static final int eSdkRouteEconomic = 2;
		public static final int eSdkRouteTaiwanPreferNumber1 = 3;
		public static final int eSdkRouteTaiwanPreferNumber3 = 4;		
		public static final int eSdkRouteAvoidHighway = 5;	
		public static final int eSdkRouteAvoidTollway = 6; 	
		public static final int SDK_MAX_ROUTE_METHOD_TYPE = 7;
		public static final int sdkTruckType_STRAIGHT = 0x1;
		public static final int sdkTruckType_BUS_A = 0xb;
		public static final int sdkTruckType_BUS_B = 0xc;
		public static final int sdkTruckType_BUS_C = 0xd;
		public static final int sdkTruckType_BUS_D = 0xe;
		public static final int sdkTruckType_DUMPCAR = 0xf;

		/**
		 * Algorithm codes run from 0 to 4, and multi-route states from 0 to 2. MultiRoute_GetState
		 * returns its C enum cast to int.
		 */
		public static final int sdkMULTI_ROUTE_ALGORITHM_FASTER_FINDER = 0;
		public static final int sdkMULTI_ROUTE_ALGORITHM_FASTER_NOHW_FINDER = 1;
		public static final int sdkMULTI_ROUTE_ALGORITHM_HW1_PREFERRED_FINDER = 2;
		public static final int sdkMULTI_ROUTE_ALGORITHM_HW3_PREFERRED_FINDER = 3;
		public static final int sdkMULTI_ROUTE_ALGORITHM_SHORTER_FINDER = 4;
		public static final int sdkMULTI_ROUTE_STATE_NONE = 0;
		public static final int sdkMULTI_ROUTE_STATE_UNDETERMINED = 1;
		public static final int sdkMULTI_ROUTE_STATE_DETERMINED = 2;
		
		public static final int sdkTruckHazardousType_SEMI = 0;
		public static final int sdkTruckHazardousMask_EXPLO = 0x1;
		public static final int sdkTruckHazardousMask_GAS = 0x2;
		public static final int sdkTruckHazardousMask_FLAM = 0x3;
		public static final int sdkTruckHazardousMask_FLAM_SOLID_COMBUST = 0x4;
		public static final int sdkTruckHazardousMask_ORGANIC = 0x5;
		public static final int sdkTruckHazardousMask_POISON = 0x6;
		public static final int sdkTruckHazardousMask_RADIOACT = 0x7;
		public static final int sdkTruckHazardousMask_CORROSIVE = 0x8;
		public static final int sdkTruckHazardousMask_OTHER = 0x9;
		/**
		 * Each forbidden-reason value is a distinct single bit, so combined reasons can be tested
		 * with &. For example, 0x0C has HEIGHT (0x04) and WEIGHT (0x08) set; LENGTH is 0x20 and
		 * WIDTH is 0x40 despite their declaration order.
		 */
		public static final int sdkTruckForbiddenReason_DIR_CLOSURE = 0x00000001;

		public static final int sdkTruckForbiddenReason_HAZARDOUS_TYPE = 0x00000002;
		public static final int sdkTruckForbiddenReason_HEIGHT = 0x00000004;
		public static final int sdkTruckForbiddenReason_WEIGHT = 0x00000008;
		public static final int sdkTruckForbiddenReason_WEIGHT_PER_AXLE = 0x00000010;	
		public static final int sdkTruckForbiddenReason_WIDTH = 0x00000040;
		public static final int sdkTruckForbiddenReason_LENGTH = 0x00000020;	
		public static final int sdkTruckForbiddenReason_TRAILER = 0x00000080;
		public static final int sdkTruckForbiddenReason_PHY_STRUCTURE = 0x00000100;
		public static final int sdkTruckForbiddenReason_WEATHER_TYPE = 0x00000200;
		public static final int sdkTruckForbiddenReason_NUMBER_OF_AXLES = 0x00000400;
		
		public static final int sdkTruckForbiddenReason_KPRA = 0x00000800;
		public static final int sdkTruckForbiddenReason_BUS_YEAR = 0x00001000;
		public static final int sdkTruckForbiddenReason_BUS_DENY = 0x00002000;


		/**
		 * Allocates a new native planner; CNaviEngine.GetRoutePlanner and
		 * PolnavApplication.getRoutePlanner return wrappers for existing ones.
		 */
		public CRoutePlanner() {
			allocate();
		}

		private native void allocate();

		public native void Reset();

		public native boolean RecalculateRoute();

		public native boolean IsPlanningMode();

		public native void SetAutoFindAlternativeRoute(boolean bEnable);

		public native boolean IsAutoFindAlternativeRoute();
		
		/**
		 * SetStart, SetDestination and both AddVia overloads take the CSdkFeature handles returned
		 * by CDbFinder's Create*Feature methods.
		 */
		public native boolean SetStart(CSdkFeature inDstFeature);

		public native boolean SetDestination(CSdkFeature inDstFeature);

		public native boolean AddVia(CSdkFeature inDstFeature);

		public native boolean AddVia(
				CSdkFeature inDstFeature,
				boolean bSecondMainRoute);
		

		public native boolean CanRoute(CSdkFeature inDstFeature,
				IntPointer iOutRouteFeatureType);

		public native boolean DoRoute(IntPointer oFromHeaderLocOutBound);

		public native void InterruptRouteCalculate();

		public native boolean IsInterruptRouteCalculate();

		public native boolean HasRoute();

		public native boolean FindAlternativeRoute();

		public native boolean HasAlternativeRoute();

		public native void AlternativeRouteBestFitMap();

		public native void IgnoreAlternativeRoute();

		public native boolean IsItineraryVisited(int index);

		public native int GetItineraryCount();

		public native void ApplyAlternativeRoute();

		public native int GetRouteMethod();

		/**
		 * Each Java boolean becomes a C bool, and the nine arguments must stay in this order
		 * because the native signature is positional.
		 */
		public native boolean SetRouteOption(int nMethodID,
				int nRouteID, 
				boolean bAvoidHighway,
				boolean bAvoidToll,
				boolean bAvoidFerry,
				boolean bAvoidUnpaved,
				boolean bAvoidUTurn,
				boolean bAvoidMinorRoad,
				boolean bFollowTrafficRule);

		/**
		 * Three overloads. This one takes two coordinate arrays and their count; all three return
		 * the fit origin through IntPointer references and the scale through a DoublePointer.
		 */
		public native boolean GetBestFitMap(IntPointer pLocX,
				IntPointer pLocY, int nCount,
				@ByRef IntPointer oFit_X1,
				@ByRef IntPointer oFit_Y1, @ByRef DoublePointer oScaleX,
				boolean bLookIntoItinerary);

		public native boolean GetBestFitMap(@ByRef IntPointer oFit_X1,
				@ByRef IntPointer oFit_Y1, @ByRef DoublePointer oScaleX);

		public native boolean GetBestFitMap(@ByRef IntPointer oFit_X1,
				@ByRef IntPointer oFit_Y1, @ByRef DoublePointer oScaleX, double fMargin);

		
		public native void SetShowAlternativeRoute(boolean bShowOriginalRoute);

		public native boolean GetShowAlternativeRoute();

		/**
		 * Fills three caller-owned wide-char buffers; GetTripInfo2 adds an index and a fourth
		 * buffer for total time.
		 */
		public native void GetTripInfo(WCharPointer oRemainingDist,
				WCharPointer oRemainingTime, WCharPointer oArriving);

		public native void GetTripInfo2(int index, WCharPointer oRemainingDist,
				WCharPointer oRemainingTime, WCharPointer oArriving,
				WCharPointer sTotalTime);
		public native double GetTripInfoDistToWaypoint();
		public native void GetTripInfoDistToWaypoint(WCharPointer oDist,
				WCharPointer oUnit);

		public native void GetTripInfoTimeToWaypoint(WCharPointer oTime,
				WCharPointer oUnit);

		public native void GetTripInfoTimeAtWaypoint(WCharPointer oTime,
				WCharPointer oUnit);

		public native void SetMajorRoadPreference(int nRoadKind);

		public native int GetMajorRoadPreferenced();

		public native boolean HasViaPointToBypass();

		public native boolean BypassNext();

		public native boolean IsAllowUTurn();

		public native boolean IsFollowTrafficRule();

		public native void SetLookaheadDistance(int nDistanceInM);

		public native int GetLookaheadDistance();

		public native void SetForkDistanceThreshold(int nDistanceInKM);

		public native int GetForkDistanceThreshold();

		public native void SetTimeThreshold(int nTimeInSecond);

		public native int GetTimeThreshold();

		public native int GetRemainingTripCount();

		/**
		 * Returns the distance as a double and also fills two text buffers with its formatted
		 * value and unit.
		 */
		public native double GetDistToTurn(@ByVal sdkTurnInfoId inTurnId, WCharPointer ws_Dis, WCharPointer ws_Unit);

		public native void GetTimeToTurn(@ByVal sdkTurnInfoId turnId, WCharPointer wsTime, WCharPointer wsUnit);

		public native void GetTimeDifference(WCharPointer wszTimeDiffInfo,WCharPointer wszUnitInfo);

		public native double GetStraightDistToWaypoint();

		public native boolean DetourByTurn(int nItineraryIdx,
				int nDetourDistInM);

		public native boolean DetourByCar(int nDetourDistInM);

		public native boolean AvoidByTurn(int nItineraryIdx);

		public native boolean IsAllowTollway();

		public native boolean IsAllowHighway();

		public native boolean IsAllowMinorRoad();

		public native boolean IsAllowUnpaved();

		public native boolean IsAllowFerry();

		/**
		 * Overloaded to take either an index or a reference turn id; both return a new by-value
		 * turn id to feed into the other turn methods.
		 */
		public native @ByVal sdkTurnInfoId GetNextTurn(int index);

		public native @ByVal sdkTurnInfoId GetNextTurn(@ByVal sdkTurnInfoId refItineraryId);

		public native @ByVal sdkStreetId GetStreetIdByTurn(@ByVal sdkTurnInfoId InTurnId);

		public native boolean IsGuideToPlanar(
				CSdkFeature inDstFeature);

		public native boolean IsApproach(@ByVal sdkTurnInfoId refItineraryId);

		public native boolean IsTimeToShowJunctionView();

		public native fiImagePointer GetJunctionViewImage(int imgW, int imgH);

		public native int GetTurnOrientation(@ByVal sdkTurnInfoId refItineraryId);

		public native int GetTurnType(@ByVal sdkTurnInfoId refItineraryId);

		public native int GetCountriesAlongRouteCount();

		public native WCharPointer GetCountriesAlongRoute(int idx);
		/**
		 * Overloads GetCountriesAlongRoute: this form fills a caller array cast to
		 * sdk_tCountryName* up to nMaxSize entries, while the other returns one name by index.
		 */
		public native int			GetCountriesAlongRoute(@Cast("sdk_tCountryName *") WCharPointer awsCountryName, int nMaxSize);
		
		public native boolean GetTurnTrafficLevel(
				@ByVal sdkTurnInfoId refItineraryId,
				@ByRef IntPointer puLevelOut, @ByRef IntPointer puTravelTimeDifferenceSecondsOut);

		public native int GetVehicleType();

		public native boolean GetTurnSignPost(@ByVal sdkTurnInfoId refItineraryId, WCharPointer wsSignText,
				WCharPointer wsSignSubText, WCharPointer path);

		public native boolean GetTurnAtHighwayLocation( @ByVal sdkTurnInfoId turnId,
	    		WCharPointer wsInterchangeName,WCharPointer wsLocationName);

		/**
		 * GetTurnSymbol returns an image, while GetTurnSymbolFilename returns a name and takes a
		 * night-mode flag too.
		 */
		public native fiImagePointer GetTurnSymbol(@ByVal sdkTurnInfoId refItineraryId,
				boolean bBigMap);
		public native void DoHLSwitch();
		public native WCharPointer GetTurnSymbolFilename(
				@ByVal sdkTurnInfoId refItineraryId,
				boolean bLargeSymbol,
				boolean bNightMode);

		public native int GetTurnAngle(@ByVal sdkTurnInfoId refItineraryId);

		public native @Cast("sdkHLRoadState") int GetHLRoadState();

		/**
		 * Three GetTurnName overloads drop trailing out arguments one by one, so callers pass only
		 * the buffers and references they need.
		 */
		public native void GetTurnName(
				@ByVal sdkTurnInfoId refItineraryId,
				WCharPointer stTurnRoadNameOut,
				WCharPointer stTurnNameOut,
				@ByRef BoolPointer bHLOut,
				@ByRef IntPointer bExitNumOut);

		public native void GetTurnName(
				@ByVal sdkTurnInfoId refItineraryId,
				WCharPointer stTurnRoadNameOut,
				WCharPointer stTurnNameOut,
				@ByRef BoolPointer bHLOut
				);

		public native void GetTurnName(
				@ByVal sdkTurnInfoId refItineraryId,
				WCharPointer stTurnRoadNameOut,
				WCharPointer stTurnNameOut
				);

		public native void GetTurnNameForTtsPrompt(@ByVal sdkTurnInfoId refItineraryId, WCharPointer oTurnArrow);

		public native int GetTurnInfoCount();

		public native @ByVal sdkTurnInfoId GetTurnInfoAt(int index);

		public native void GetTurnInfoTextAt(int index, WCharPointer turnIinfo, WCharPointer restDistance, WCharPointer restTime);

		public native boolean Is2StepLeftTurn(@ByVal sdkTurnInfoId refItineraryId);

		public native boolean IsSeriesOfTurn(
				@ByVal sdkTurnInfoId refItineraryId
				);

		public native void SetTruckMode(boolean bTruckMode);

		public native boolean IsTruckMode();

		/**
		 * Eight ints in a fixed order: type, height, width, length, weight, weight per axle,
		 * trailer and hazardous mask.
		 */
		public native void SetTruckPhy(int nTruckType, int nHeight, int nWidth, int nLength, int nWeight, int nWeightPerAxle, int nTrailer, int nHazardousMask); 

		public native int GetTruckPhyHeight(); 

		public native int GetTruckPhyLength(); 

		public native int GetTruckPhyTrailer(); 

		public native int GetTruckPhyWeight(); 

		public native int GetTruckPhyWidth(); 

		public native int GetSdkTruckHazardousMask(@Cast("sdkTruckHazardousMask") int nTruckMask); 

		public native int GetTruckForbiddenStreetListSizeAlongRoute();

		public native @ByVal sdkStreetId GetTruckForbiddenStreetAheadAlongRoute();

		/**
		 * Returns a by-value street id and writes its location id, coordinates and distance into
		 * IntPointer references and its names into buffers.
		 */
		public native @ByVal
		sdkStreetId GetTruckForbiddenStreetAlongRouteAt(int index,
				@ByRef IntPointer plForbiddenLocID, 
				WCharPointer wsStreetName, 
				WCharPointer wsCityName, 
				WCharPointer wsProvinceName, 
				WCharPointer wsCountryName, 
				@ByRef IntPointer plLocX,
				@ByRef IntPointer plLocY, 
				@ByRef IntPointer iDistanceFromStart, 
				WCharPointer wReserved2 
				);

		public native @ByVal
		sdkStreetId GetTruckForbiddenStreetByTurn(
				@ByVal sdkTurnInfoId turnId,
				@ByRef IntPointer plForbiddenLocID,
				@ByRef IntPointer plLocX,
				@ByRef IntPointer plLocY,
				@ByRef IntPointer iDistanceFromStart
				);

		public native fiImagePointer GetTruckForbiddenReasonImage(int mask);
		public native boolean HasDangerousGoods();
		public native void GetTripInfoWithMinimumUnit(int index,
				WCharPointer wsName,
				WCharPointer wsDistance,
				WCharPointer wsEta,
				WCharPointer sTotalTime 
				);

		public native void GetTurnCenter(@ByVal sdkTurnInfoId turnId,
				@ByRef IntPointer pLocX, @ByRef IntPointer pLocY
				);
		public native void RepeatVoice(@ByVal sdkTurnInfoId turnId);

		public native void UpdateTripInfoRealTime();

		/**
		 * Takes two plain IntPointers as well as the mode.
		 */
		public native boolean RouteAutoPlan(int mode,
				IntPointer IdPoi, 
				IntPointer startIdPoi);
		public native boolean MultiRoute_GetRouteIsViaHighway(int uIndex);
		public native void MultiRoute_Reset();
		public native @Cast("sdkMultiRouteState") int MultiRoute_GetState();
		public native int MultiRoute_GetRouteFastestIndex();
		public native int MultiRoute_GetRouteShortestIndex();

		public native int MultiRoute_GetRouteNum();
		public native
		void MultiRoute_GetRouteDistanceAt(
				int uIndex,
				WCharPointer wsDistance,
				WCharPointer wsDistanceNumUnit
				);

		public native
		void MultiRoute_GetRouteTimeAt(
				int uIndex, 
				WCharPointer wsTime, 
				WCharPointer wsTimeUnit, 
				boolean includesAtSuffix
				);
		public native
		boolean MultiRoute_GetRouteRealTimeDifferenceAt(
				int uIndex, 
				WCharPointer wsTimeDiff, 
				WCharPointer wsTimeDiffUnit 
				);
		
		public native
		void MultiRoute_GetRouteDescriptionAt(
				int uIndex, 
				WCharPointer sDescription
				);

		public native
		int MultiRoute_GetAlgorithmAt(
				int uIndex
				);

		/**
		 * The nine colour ints form three RGB triples, in order preview, selected and not-preview,
		 * after the route index.
		 */
		public native
		void MultiRoute_SetRouteColorAt(
				int uIndex,
				int uColor_Preview_R,
				int uColor_Preview_G,
				int uColor_Preview_B,
				int uColor_Selected_R,
				int uColor_Selected_G,
				int uColor_Selected_B,
				int uColor_NotPreview_R,
				int uColor_NotPreview_G,
				int uColor_NotPreview_B
				);
		public native
		void MultiRoute_SetPreviewRouteIndex(
				int uIndex
				);
		public native
		int MultiRoute_GetPreviewRouteIndex();
		/**
		 * The native and void keywords are split across lines, which is still one declaration.
		 */
		public native

		void MultiRoute_BestFit();

		public native
		void MultiRoute_BestFitWithSize(
				int uWidth,
				int uHeight
				);

		public native
		void MultiRoute_SetPreviewRouteWidth(
				float fCoefficient
				);
		public native
		void MultiRoute_DetermineRoute();
		public native
		boolean MultiRoute_DoRoute(IntPointer oFromHeaderLocOutBound);
		
	}

	// Wrapper for the traffic-message reporter. It lists events by index, marks them to avoid by
	// index or location id, and accepts XML updates as either byte or wide-char strings.
	@Name("CTmcReporter")
	public static class CTmcReporter extends Pointer {
		static {
			Loader.load();
		}
		
		/**
		 * SDK_TMC_LEVEL_OF_SERVICE and SDK_TMC_QUEUE share the value 0, so an event type of 0
		 * matches both names.
		 */
		public static final int SDK_TMC_LEVEL_OF_SERVICE = 0;
		public static final int SDK_TMC_QUEUE = 0;
		public static final int SDK_TMC_INCIDENTS = 1;
		public static final int SDK_TMC_CLOSURES = 2;
		public static final int SDK_TMC_LANE_RESTRICTIONS = 3;
		public static final int SDK_TMC_ROADWORKS = 4;
		public static final int SDK_TMC_OBSTRUCTION_HAZARDS = 5;
		public static final int SDK_TMC_ROAD_CONDITIONS = 6;
		public static final int SDK_TMC_WEATHER = 7;
		public static final int SDK_TMC_WINDS = 8;
		public static final int SDK_TMC_ENVIRONMENT = 9;
		public static final int SDK_TMC_TEMPERATURE = 10;
		public static final int SDK_TMC_ACTIVITIES = 11;
		public static final int SDK_TMC_DELAYS_CANCELLATIONS = 12;
		public static final int SDK_TMC_DANGEROUS_VEHICLES = 13;
		public static final int SDK_TMC_EXCEPTIONAL_LOADS = 14;
		public static final int SDK_TMC_TRAFFIC_EQUIPMENT_STATUS = 15;
		public static final int SDK_TMC_TRAFFIC_REGULATIONS = 16;
		public static final int SDK_TMC_PARKING = 17;
		public static final int SDK_TMC_INFORMATION = 18;
		public static final int SDK_TMC_WEATHER_SUN = 19;
		public static final int SDK_TMC_WEATHER_CLOUD = 20;
		public static final int SDK_TMC_WEATHER_SUN_CLOUD = 21;
		public static final int SDK_TMC_WEATHER_RAIN = 22;
		public static final int SDK_TMC_WEATHER_TYPHOON = 23;
		public static final int SDK_TMC_EVENT_CLEARED = 24;

		/**
		 * One more than the highest event code (SDK_TMC_EVENT_CLEARED at 24), so a table indexed
		 * by these codes needs 25 slots.
		 */
		public static final int SDK_TMC_LAST = 25;

		public CTmcReporter() {
			allocate();
		}

		private native void allocate();

		public native int GetTotalEventCount();

		public native WCharPointer GetEventNameAt(int index);

		public native boolean GetEventPostionAt(
				int index,
				@ByRef IntPointer pnLocX,
				@ByRef IntPointer pnLocY
				);

		public native int GetEventTypeAt(int index);

		public native boolean IsEventExistsByLocationId(int nID);

		public native void SetAvoidEventByLocId(int nID);

		public native void UndoAvoidEventByLocId(int nID);

		public native void SetAvoidEventAt(int index);

		public native void UndoAvoidEventAt(int index);

		public native boolean IsAvoidAt(int index);

		public native int GetTotalUrgentCount();

		public native int GetUrgentIndexAt(int index);

		public native boolean IsEventUrgentAt(int index);

		public native boolean IsEventOnHighwayAt(int idx);

		public native WCharPointer GetEventStartLocTextAt(int index);

		public native WCharPointer GetEventEndLocTextAt(int index);

		public native WCharPointer GetEventAreaNameAt(int index);

		/**
		 * GetEventDistanceAt and GetEventDelayTimeAt are overloaded: the one-argument forms return
		 * an int, while the three-argument forms fill a value buffer and a unit buffer.
		 */
		public native int GetEventDistanceAt(int index);
		public native int GetEventDelayTimeAt(int index);
		public native void GetEventDistanceAt(int index, WCharPointer ws_Value,
				WCharPointer ws_Unit);
		public native void GetEventDelayTimeAt(int index, WCharPointer ws_Value,
				WCharPointer ws_Unit);
		public native void GetEventAffectedDistAt(int index, WCharPointer ws_Value,
				WCharPointer ws_Unit);

		public native void QueryTMC();
		public native void RerouteTmc();
		public native int GetEventLocationIdAt(int uIndex);
		public native int GetEventLatitudeAt(int uIndex);
		public native int GetEventLongitudeAt(int uIndex);
		/**
		 * UpdateXmlTmc takes a char* byte buffer, while UpdateXmlTmcW takes a wide-char one.
		 */
		public native void UpdateXmlTmc(@Cast("char *") BytePointer pXmlBuffer);
		public native void UpdateXmlTmcW(WCharPointer pXmlBuffer);

	}

	// Wrapper for the map view panel: zoom, centre, cursor and rotation, world-to-screen
	// conversion, selection readback, rendering colours and AR and heading modes.
	@Name("CMapViewPanel")
 public static class CMapViewPanel extends Pointer {
		static {
			Loader.load();
		}

		/**
		 * Names for the int GetSelectedObjectType returns, from 0 to 5.
		 */
		public static final int SELECT_OBJECT_LATLON = 0;
		public static final int SELECT_OBJECT_STREET = 1;
		public static final int SELECT_OBJECT_POI = 2;
		public static final int SELECT_OBJECT_MULTIPLE_POI = 3;
		public static final int SELECT_OBJECT_GEO = 4;
		public static final int SELECT_OBJECT_TRAFFIC_EVENT = 5;

		/**
		 * HUD_NAVI and APPROACHING_VIEW share the value 3, so a view code of 3 matches both.
		 */
		public static final int MAP_VIEW = 0;
		public static final int FR_VIEW = 1;
		public static final int NAVI_VIEW = 2;
		public static final int HUD_NAVI = 3;
		public static final int APPROACHING_VIEW = 3;

		/**
		 * Names for the int SetARViewMode takes.
		 */
		public static final int SDK_AR_MODE_NONE = 0;
		public static final int SDK_AR_MODE_PARTIAL = 1;
		public static final int SDK_AR_MODE_FULL = 2;

		public static final int HEADING_STATE_TOTAL = 4;
		public static final int NORTH_UP_2D = 0;
		public static final int HEADING_UP_2D = 1;
		public static final int HEADING_UP_3D = 2;

		public CMapViewPanel() {
			allocate();
		}

		private native void allocate();

		public native void SetZoomScale(float scale);

		public native void SetZoomScale(float scale, float scaleLimit);

		public native float GetZoomScale();

		public native float GetNextZoomScale(float scale, boolean boolean_0_is_minus);

		public native void SetCenterXY(int centerX, int centerY);

		public native void SetCenterXYat(int centerX, int centerY, float scaleChange,
				float scaleLimit);

		public native void GetCurrentCarXY(@ByRef IntPointer currentCarX,
				@ByRef IntPointer currentCarY);

		public native void GetCenterXY(@ByRef IntPointer centerX, @ByRef IntPointer centerY);

		public native void GetCursorXY(@ByRef IntPointer cursorX, @ByRef IntPointer cursorY);

		public native void SetCursorXY(int x, int y,
				int m_w, int m_h);

		public native void ClearSelectedObjectOnMap();

		public native int GetSelectedObjectType();
		public native @ByVal sdkPOIId  GetSelectedPOI(int itmNth);

		public native int GetSelectedPOICount();

		public native WCharPointer GetSelectedObjectText();

		public native WCharPointer GetSelectedObjectSubText();

		public native WCharPointer GetSelectedTrafficEventID();

		public native int GetSelectedStreetLocalId();

		public native WCharPointer GetFirstAddrListItem(WCharPointer mainToken,
				WCharPointer subToken, @ByRef IntPointer count);

		public native WCharPointer GetNextAddrListItem();

		public native void SetRotate(int rotate);

		public native int GetRotate();

		public native void SetSkyEnable(boolean bEnableSky);

		/**
		 * World2Dev and Dev2World convert in opposite directions; each takes two ints and writes
		 * two IntPointer references.
		 */
		public native void World2Dev(int x, int y, @ByRef IntPointer devX,
				@ByRef IntPointer devY);

		public native void Dev2World(int devX, int devY, @ByRef IntPointer x,
				@ByRef IntPointer y);

		public native void PanMap(int offx, int offy);

		public native void ZoomIn();

		public native void ZoomOut();

		/**
		 * Returns the centre and boundary size through four IntPointer references.
		 */
		public native void GetLocCityCenter(int x, int y, @ByRef IntPointer oCenterX, @ByRef IntPointer oCenterY, @ByRef IntPointer oBoundaryWidth, @ByRef IntPointer oBoundaryHeight); 

		public native void ShowCityCenter(int x, int y, int zoomLevel);

		public native void SetFastDraw(@Cast("bool") boolean bFastDraw);

		public native void SetLock(boolean bLock);

		public native boolean IsLock();

		public native boolean IsEnableRenderStreetAttr();

		public native void SetEnableRenderStreetAttr(boolean bEnabled);

		public native void SetRenderStAttrColor(int trafficType,
				@ByVal fiColor oNormalColor, @ByVal fiColor oSelectedColor
				);
		public native void SetRenderStAttrColor(fiColor oNormalColor,
				fiColor oSelectedColor
				);
		public native void GetRenderStAttrColor(int trafficType,
				@ByRef fiColor oNormalColor, @ByRef fiColor oSelectedColor
				);
		public native void SetRenderStreetAttrAboveFRC(int intMinFrc);

		public native int GetRenderStreetAttrAboveFRC();

		public native void SetStreetAttrRenderFunc(GetRenderedStreetAttrFUNC pfFunc);

		public native int SetFirstMark(int m_left, int m_top,
				WCharPointer str);

		public native int SetSecondMark(int m_left, int m_top,
				WCharPointer str);

		public native void SetARViewMode(int mode);

		public native int GetARViewType();

		public native void SetARViewLayout(int x1, int y1, int x2, int y2,
				int x3, int y3, int x4, int y4);

		public native void SetPositionAndSize(int left, int top, int width, int height);

		public native fiImagePointer GetMapSnap(int left, int top, int width,
				int height);

		/**
		 * The pixel source is passed as a plain Object, so it reaches native code as a JNI object
		 * reference.
		 */
		public native void DrawTopLayerWithBitmapBuffer(int sx, int sy, int ex,
			 	int ey,
				Object srcPixels);

		/**
		 * Overloaded: this form returns a POI id and the distance, while the next fills a name
		 * buffer and returns a boolean.
		 */
		public native @ByVal sdkPOIId GetNearestPoiName(int pt_x, int pt_y,
				@ByRef IntPointer distMeter);

		public native boolean GetNearestPoiName(int pt_x, int pt_y,
				WCharPointer poiName, @ByRef IntPointer distMeter
				);

		public native boolean GetNearestRoadName(int pt_x, int pt_y,
				WCharPointer roadName, @ByRef IntPointer distMeter);

		/**
		 * The C enum MAP_STATE is cast to a Java int.
		 */
		public native @Cast("MAP_STATE") int GetMapState();

		public native boolean GetCityStreetLoc(
				WCharPointer cityName,
				WCharPointer roadName,
				@ByRef IntPointer pnLocX,
				@ByRef IntPointer pnLocY
		);

		public native boolean CheckOverlapCoverageZones();

		public native void SetLineColorDay(int r, int g, int b, int a);

		public native void SetLineColorNight(int r, int g, int b, int a);

		public native boolean IsInApproachView();

		public native boolean IsTruckMapShown();

		public native void SetTruckMapShown(boolean bTruckMapShwon);
		public native void SetTopLayerVisibleArea(int offsetLeft,
				int offsetTop, int offsetRight, int offsetLeftBottom
		);
 		public native void SetCarWidthPositionRate(float rate);

		public native void SetCarPositionRate(float rate);
 
		public native void SetDrawGuideLine(boolean bDrawGuideLine);
		
		/**
		 * HEADING_STATE is cast to and from int; NORTH_UP_2D, HEADING_UP_2D and HEADING_UP_3D are
		 * the named values.
		 */
		public native  void SetHeadingState(@Cast("HEADING_STATE") int nHeadingState);
		public native  @Cast("HEADING_STATE") int GetHeadingState();
		public native float GetBirdViewAngle();
		public native boolean IsBirdView();
	}

	// A native colour owned by this wrapper. Set writes all four channels at once, and r, g, b and
	// a read them back one by one.
	@Name("fiColor")
	public static class fiColor extends Pointer {
		static {
			Loader.load();
		}

		public fiColor() {
			allocate();
		}

		private native void allocate();

		public native void Set(int r, int g, int b, int a);

		public native int r();

		public native int g();

		public native int b();

		public native int a();
	}

	// Wrapper for the configuration manager. It covers display, language, units, speed-camera, GPS
	// port and GPS fix settings, mostly as getter/setter pairs.
	@Name("CConfigManager")
	public static class CConfigManager extends Pointer {
		static {
			Loader.load();
		}
		
		/**
		 * Names for Get3DLandmarkDisplayState and Set3DLandmarkDisplayState.
		 */
		public final static int LANDMARK_3D_OFF = 0;
		public final static int LANDMARK_3D_LESS = 1;
		public final static int LANDMARK_3D_MORE = 2;
		
		/**
		 * Names for SetDayNightMode, with auto at 0.
		 */
		public final static int CONFIG_DAYNIGHT_AUTO= 0;
		public final static int CONFIG_DAYNIGHT_DAY = 1;
		public final static int CONFIG_DAYNIGHT_NIGHT = 2;


		public CConfigManager() {
			allocate();
		}

		private native void allocate();

		public native void GetCarLocation(@ByRef IntPointer absX, @ByRef IntPointer absY);

		public native int GetCarOrientation();

		public native boolean IsDrawRealCar();

		public native void SetDrawRealCar(boolean bDrawRealCar);

		public native void SetCarIconPath(WCharPointer pszRelativeFileName);

		public native boolean IsDayMode();

		public native void SetDayNightMode(int uDayNightMode);

		public native int GetCurrentDayNightMode();

		public native int GetCurrentDaySkinIndex();

		public native void SetCurrentDaySkin(int nIndex);

		public native int GetCurrentNightSkinIndex();

		public native void SetCurrentNightSkin(int nIndex);

		public native int GetCurrentVoiceLangIndex();

		public native int GetCurrentTextLangIndex();

		public native int GetTotalVoiceLanguage();

		public native int GetTotalTextLanguage();

		public native void SwitchToNextVoiceLanguage();

		public native void SwitchToPrevVoiceLanguage();

		public native void SwitchToNextTextLanguage();

		public native void SwitchToPrevTextLanguage();

		public native boolean SetVoiceLanguageAt(int nIndex);

		public native boolean ReloadVoiceLanguage();

		public native WCharPointer GetVoiceLanguageAt(int index);

		public native WCharPointer GetVoiceLanguageValueAt(int index);
		
		/**
		 * Takes three const char* buffers; callers build each one from a String with new
		 * BytePointer(String).
		 */
		public native void SetTTSVendor(@Cast("const char *")  BytePointer szName, 
									 @Cast("const char *")  BytePointer szCode, 
		                             @Cast("const char *")  BytePointer szEngine);

		public native boolean SetTextLanguageAt(int index, boolean bOnlyTest);

		public native WCharPointer GetTextLanguageAt(int index);

		public native WCharPointer GetCaptionOfUnicodeMap();

		public native WCharPointer GetMapRegionAt(
				int idx);

		public native WCharPointer GetMapVersionAt(
				int idx);

		public native int GetTotalMapCount();

		public native boolean IsSaveCarAllowed();

		public native void SetSaveCarLoc(boolean bIsSaveCarAllowed);

		public native void SetDeviceRotation(int rotate);

		public native void SetVehicleHeadingState(int mode);

		public native int GetVehicleHeadingState();
		
		public native int Get3DLandmarkDisplayState();

		public native void Set3DLandmarkDisplayState(int mode);

		public native void SetIsAutoZoomOn(boolean bIsAutoZoomOn);

		public native boolean IsAutoZoomOn();

		public native boolean IsEnableApproachingView();

		public native void EnableApproachingView(boolean bEnable);

		public native boolean IsEnableSpeedAlert();

		public native void EnableSpeedAlert(boolean bEnable);

		public native void SetSpeedAlertType(int nAlertType);

		public native int GetSpeedAlertTypeIndex();

		public native boolean SetGpsComPortAt(int nIndex);

		public native int GetGpsComPortIndex();

		public native int GetGpsComPortCount();

		public native int GetGpsBaudRateIndex();

		public native int GetGpsBaudRateCount();

		public native void SetRepeatSimulate(boolean bRepeat);

		public native boolean IsSimualationRepeated();

		public native int GetGpsComPortAt(int idx);

		public native int GetGpsBaudRateAt(int idx);

		public native boolean SetGpsBaudRateAt(int nIndex);
		
		/**
		 * GetDistanceFormat and GetSpeedFormat both take a double and fill value and unit buffers.
		 */
		public native void GetDistanceFormat(double fDist, WCharPointer sValue, WCharPointer sUnit);
		public native void GetSpeedFormat(double fDist, WCharPointer sValue, WCharPointer sUnit);

		public native void SetUnitDistance(int nUnit);

		public native void SetUnitTime(int nUnit);

		public native boolean IsNoSpeedCamRelease();

		public native void SetNoSpeedCamRelease(boolean val);

		public native void SetPOIShowOnMap(boolean val);

		public native boolean IsTypeSpeedCameraSoundOn(int idx);

		public native boolean IsSpeedCameraSoundOn();

		public native boolean IsSpeedCameraVisualOn();

		public native void SetTypeSpeedCameraSound(int idx, boolean b);

		public native void SetSpeedCameraSound(boolean b);

		public native void SetSpeedCameraVisual(boolean b);

		public native void SetMaxLabelsOnMap(int num);

		public native void SetShowTurnBubble(boolean bShow);

		public native void SetShowAllPOI(boolean bShow);

		public native void SetDisplayFontSize(int newSize);
		
		public native boolean Is3DBuildingDisplayed();

		public native void SetIs3DBuildingDisplayed(boolean set);

		public native void SetTurnArrowRatio(float r);

		public native void SetRoadSignImageSize(int r);

		public native void SetStreetTextRatio(float r);

		public native void SetStreetWidthRatio(float r);

		public native void SetPOISizeOnMap(int value);

		public native void SetFlatStreetLabel(boolean b, boolean left);

		public native boolean IsFlatStreetLabel();

		public native boolean IsDualMapMode();

		public native boolean SetDualMiddleEastMode(int mode);

		public native int IsEnglishOfDualMap();

		public native void SetShowHouseNumber(boolean b);

		public native boolean IsShowHouseNumber();

		public native void SetShowPoiNameOnMap(boolean b);

		public native boolean IsShowPoiNameOnMap();

		public native boolean IsLicenseValid();

		public native void SetVolumeMute(boolean mute);

		public native boolean IsPromptOnProhibitedRoads();

		public native void SetPromptOnProhibitedRoads(boolean set);

		public native void SetShowPOIAt(int index, boolean set);

		public native fiImagePointer GetPOIIconAt(int index);

		public native WCharPointer GetPOITextAt(int index);

		public native int GetPOICategoryCount();

		/**
		 * Registers a no-argument callback; the DialogPopupHandler object must stay reachable
		 * while it is registered.
		 */
		public native void SetDialogPopupHandler(DialogPopupHandler callback);

		public native WCharPointer GetSDKVersion();

		public native void SetHideEventAboveScale(float fMinScale);

		public native void SetHideGeoNameAboveScale(float fMinScale);

		public native void SetHideOnewayAboveScale(float fMinScale);

		public native void SetHideTurnAboveScale(float fMinScale);

		public native boolean GetIsShowPOIAt(int index);

		/**
		 * The EXIF longitude and latitude come back as Java longs, while GetJpegExifPoint and
		 * GetJpegExifSize write ints through references.
		 */
		public native long GetJpegExifLongitude(WCharPointer jpegFile); 

		public native long GetJpegExifLatitude(WCharPointer jpegFile); 

		public native void GetJpegExifPoint(WCharPointer jpegFile, @ByRef IntPointer oOut_X1, @ByRef IntPointer oOut_Y1);

		public native void GetJpegExifSize(WCharPointer jpegFile, @ByRef IntPointer oOut_X1, @ByRef IntPointer oOut_Y1); 

		public native void SetSpeedCamShowBelowScale(float fMinScale);
		
		public native  void SetSpeedCameraDistance(int nFormProfile);

		public native  int GetSpeedCameraDistanceIndex();		
		
		public native boolean IsGPSInfoUsedInSolutionAt(int nChannel, int uIndex);
		public native @Cast("unsigned short") ShortPointer GetGPSInfoElevationAt(int nChannel, int uIndex);
		public native @Cast("unsigned short") ShortPointer GetGPSInfoAzimuthAt(int nChannel, int uIndex);
		public native @Cast("unsigned short") ShortPointer GetGPSInfoYear(); 
		public native @Cast("unsigned char") BytePointer GetGPSInfoMonth();
		public native @Cast("unsigned char") BytePointer GetGPSInfoDay();
		public native @Cast("unsigned char") BytePointer GetGPSInfoHour();
		public native @Cast("unsigned char") BytePointer GetGPSInfoMinute();
		public native @Cast("unsigned char") BytePointer GetGPSInfoSecond();
		public native boolean IsGPSInfoValid();
		public native int GetGPSInfoFixMode();
		public native double GetGPSInfoLongitude();
		public native double GetGPSInfoLatitude();
		public native double GetGPSInfoCarSpeed();
		public native double GetGPSInfoCarAltitude();
		public native @Cast("unsigned short") ShortPointer GetGPSInfoSignalQualityAt(int nChannel, int uIndex);
		public native @Cast("unsigned short") ShortPointer GetGPSTotalNumSatsInView(int nChannel); 
		public native @Cast("unsigned short") ShortPointer GetGPSInfoSatelliteNumberAt(int nChannel, int uIndex); 
		
		public native WCharPointer GetGPSInfoFixModeText();
		
	}

	// A no-argument function pointer for CConfigManager.SetDialogPopupHandler. It has no static
	// Loader.load of its own.
	public static class DialogPopupHandler extends FunctionPointer {
		public DialogPopupHandler() {
			allocate();
		}

		private native void allocate();

		public native void call();
	}

	// A function pointer for CMapViewPanel.SetStreetAttrRenderFunc that receives a street name and
	// a RenderStreetAttr by reference.
	public static class GetRenderedStreetAttrFUNC extends FunctionPointer {
		public GetRenderedStreetAttrFUNC() {
			allocate();
		}

		private native void allocate();

		public native void call(WCharPointer streetName, @ByRef RenderStreetAttr xAttr);
	}
	
	// Wrapper for a native cache of rendered navigation views. Its settings are Set/Get pairs, and
	// GetNavigationView returns pixel data for a document and car icon.
	@Name("CNavigationViewCacheManager")
	public static class CNavigationViewCacheManager extends Pointer  {
		static {
			Loader.load();
		}
		
		/**
		 * The six cache kinds run from 0 to 5, and CACHE_TOTAL_CONTEXT is 6, their count.
		 */
		public static final int CACHE_NAVI_VIEW_2D = 0;
		public static final int CACHE_NAVI_VIEW_3D = 1;
		public static final int CACHE_JUNCTION_VIEW_2D = 2;
		public static final int CACHE_JUNCTION_VIEW_3D = 3;
		public static final int CACHE_BEST_FIT = 4;
		public static final int CACHE_LOCATION_VIEW = 5;
		public static final int CACHE_TOTAL_CONTEXT = 6;
		
		public static final int DEFAULT_MODE = 0;
		public static final int DAY_MODE = 1;
		public static final int NIGHT_MODE = 2;
		
		public CNavigationViewCacheManager() {
			allocate();
		}
		private native void allocate();

		/**
		 * The unsigned char* result is typed IntPointer, so get(i) reads four bytes at byte offset
		 * 4*i.
		 */
		public native @Cast("unsigned char *") IntPointer GetNavigationView(
				WCharPointer strDocument, 
				WCharPointer strCarIcon
				);

		public native void SetCacheViewSize( 
				int uPreferredWidth, 
				int uPreferredHeight
				);

		public native int GetCacheViewWidth(); 

		public native int GetCacheViewHeight();  

		public native void SetShowCar(boolean bShow);
		public native boolean GetShowCar();
		

		public native void SetShowLabel(boolean bShow);
		public native boolean GetShowLabel();
		
		 
		public native void SetShowPOI(boolean bShow);
		public native boolean GetShowPOI();

		public native void SetShowSpeedCamera(boolean bShow);
		public native boolean GetShowSpeedCamera();

		public native void  SetPOIRatio(float fRatio);
		public native float GetPOIRatio();

		public native void  SetStreetRatio(float fRatio); 
		public native float GetStreetRatio();

		public native void  SetTextRatio(float fRatio);
		public native float GetTextRatio();
		

		public native void  SetShowOneWay(boolean bShow);
		public native boolean GetShowOneWay();

		public native void  SetRoadSignSize(int nSize);
		public native int GetRoadSignSize();
		
		public native boolean  PrepareDone(); 
		public native void  SetLocationViewAttribute(  
				int nNaviAlgorithmID, 
				int uPolicy,       
				int intTypicalWidth, 
				boolean bDrawInSide     
				);

		public native void  SetDayNightMode(int uMode);  
		public native int GetDayNightMode(); 
		public native void  SetApplyDPI(boolean bApplyDPI);
		
		public native void  SetBestFitScale(float fNaviScaleFactor);  
		public native void  SetTurnArrowColor(int r, int g, int b, int a);
		public native void  SetTurnWidthRatio(float ratio);


		public native void  SetItineraryIconSize(int value);
		public native int GetItineraryIconSize();
		

		public native void  SetVerboseMode(boolean bVerbose);
		

		/**
		 * The actual width and height come back through IntPointer references.
		 */
		public native boolean  Transfrom(
				 WCharPointer wsSrc,
				 int intDesiredWidth,
				 int intDesiredHeight,
				 @ByRef IntPointer out_uActualWidth,
				 @ByRef IntPointer out_uActualHeight
				);

		public native boolean  RequestNavigationView(   
				int      naviAlgorithmID,
				float    fNaviZoomingFactor,  
				int      out_RealForwardScaleFactor, 
				int      out_RealTrackUpScaleFactor 
				);
		
		public native void  Reset();
  
	}

	
	// A callback with two wide-char arguments, registered through
	// CNaviEngine.RegisterEventReportTraverseCB.
	public static class EventReportGridTraverseCB extends FunctionPointer {
		static {
			Loader.load();
		}

		public EventReportGridTraverseCB() {
			allocate();
		}

		private native void allocate();

		public native void call(WCharPointer eventClass,
				WCharPointer eventID);
	}
	// A callback for CNaviEngine.RegisterTraverseCB, with the same two-string shape.
	public static class TrafficGridTraverseCB extends FunctionPointer {
		static {
			Loader.load();
		}

		public TrafficGridTraverseCB() {
			allocate();
		}

		private native void allocate();

		public native void call(WCharPointer m_CurrentGridCode,
				WCharPointer m_CurrentGridVerID);
	}

	// A no-argument callback for CNaviEngine.TrfBarGraph_SetCallback.
	public static class TrfBarGraphOnDataChange extends FunctionPointer {
		static {
			Loader.load();
		}

		public TrfBarGraphOnDataChange() {
			allocate();
		}

		private native void allocate();

		public native void call();
	}
	
 // Native ETC record. Its text fields are fixed wide-char arrays read one element at a time, and
 // getInfo copies all eleven into Strings. Instances are filled by CNaviEngine's ETC methods or
 // handed to PassingETCFUNC.
 public static class sdkETCInfo_S extends Pointer {
		static {
			Loader.load();
		}
		
		/**
		 * Lets getStringCodePoints treat the eleven per-field element getters as one call shape.
		 */
		public static abstract interface Worker {
			 int work(int index );
		}

		/**
		 * Same result as getStringCodePoints.
		 */
		public String[] getInfo() {
			return getStringCodePoints();			
		}
		
		// Reads each NUL-terminated wide-char field into a String.
  		public String[] getStringCodePoints() {
  			// The order of this array fixes the result order: 0 route, 1 dir code, 2 position, 3
  			// previous exit, 4 next exit, 5 distance, 6 car fee, 7 taxi fee, 8 truck fee, 9
  			// direction, 10 gate name.
  			Worker[] strWorker = new Worker[] {
  					new Worker() {
  		 		  		@Override
  						public int work(int index) {
  							return wRoute(index);
  		 				}
  					}, new Worker() {
  		 		  		@Override
  						public int work(int index) {
  							return wDirCode(index);
  		 				}
  					}, new Worker() {
  		 		  		@Override
  						public int work(int index) {
  							return wPosition(index);
  		 				}
  					}, new Worker() {
  		 		  		@Override
  						public int work(int index) {
  							return wPrevExit(index);
  		 				}
  					}, new Worker() {
  		 		  		@Override
  						public int work(int index) {
  							return wNextExit(index);
  		 				}
  					}, new Worker() {
  		 		  		@Override
  						public int work(int index) {
  							return wDistance(index);
  		 				}
  					}, new Worker() {
  		 		  		@Override
  						public int work(int index) {
  							return wCarFee(index);
  		 				}
  					}, new Worker() {
  		 		  		@Override
  						public int work(int index) {
  							return wTaxiFee(index);
  		 				}
  					}, new Worker() {
  		 		  		@Override
  						public int work(int index) {
  							return wTruckFee(index);
  		 				}
  					}, new Worker() {
  		 		  		@Override
  						public int work(int index) {
  							return wDirection(index);
  		 				}
  					}, new Worker() {
  		 		  		@Override
  						public int work(int index) {
  							return wGateName(index);
  		 				}
  					}
  				};
  			
  			// 11 must match the number of workers above; adding a field without raising it leaves
  			// that field unread.
  			String[] ret = new String[11];
  			// One scratch buffer serves all eleven fields; a size it reaches while reading one
  			// field is kept for the next.
  			int[] tmpCodePoint = new int[128];
  			for (int w = 0; w < 11; w ++) {
  				int index = 0;
	  			// Assignment happens before the test, so the terminating 0 is stored at
	  			// tmpCodePoint[index] without being counted. For "AB", 65 and 66 fill slots 0 and
	  			// 1, the 0 lands in slot 2, and index ends at 2. The loop has no length limit of
	  			// its own, so each field must hold a 0.
	  			while ((tmpCodePoint[index] = strWorker[w].work(index)) != 0) {
	  				index++;
	  				// Doubles before the next write is needed; a 128-element field grows the
	  				// buffer to 256 when index reaches 128.
	  				if (index >= tmpCodePoint.length) {
	  					int[] tmp = new int[tmpCodePoint.length * 2];
	  					System.arraycopy(tmpCodePoint, 0, tmp, 0, tmpCodePoint.length);
	  					tmpCodePoint = tmp;
	  				}
	  			}

  				// Copies exactly index code points, so the terminator and any leftover data from a
  				// longer earlier field are left out. An empty field gives index 0 and an empty
  				// String.
  				int[] fCodePoint = new int[index];
  				System.arraycopy(tmpCodePoint, 0, fCodePoint, 0, index);
  				// new String(int[], int, int) throws IllegalArgumentException if any value is not
  				// a valid code point.
  				ret[w] = new String(fCodePoint, 0, fCodePoint.length);
  			}
  			
  			return ret;
		}

		/**
		 * Each field has a getter taking an element index and a setter taking an index and value
		 * that returns this, so setters can be chained.
		 */
		public native @Cast("wchar_t") int wDirCode(int index);public native sdkETCInfo_S wDirCode(int index, @Cast("wchar_t") int wDirCode);
		public native @Cast("wchar_t") int wRoute(int index);public native sdkETCInfo_S wRoute(int index, @Cast("wchar_t") int wRoute);
		public native @Cast("wchar_t") int wDistance(int index);public native sdkETCInfo_S wDistance(int index, @Cast("wchar_t") int wDistance);
		/**
		 * The location fields are plain ints with no index.
		 */
		public native int iLocX();public native sdkETCInfo_S iLocX(int iLocX);
		public native int iLocY();public native sdkETCInfo_S iLocY(int iLocY);
		public native @Cast("wchar_t") int wCarFee(int index);public native sdkETCInfo_S wCarFee(int index, @Cast("wchar_t") int wCarFee);
		public native @Cast("wchar_t") int wTaxiFee(int index);public native sdkETCInfo_S wTaxiFee(int index, @Cast("wchar_t") int wTaxiFee);
		public native @Cast("wchar_t") int wTruckFee(int index);public native sdkETCInfo_S wTruckFee(int index, @Cast("wchar_t") int wTruckFee);
		public native @Cast("wchar_t") int wPosition(int index);public native sdkETCInfo_S wPosition(int index, @Cast("wchar_t") int wPosition);
		public native @Cast("wchar_t") int wPrevExit(int index);public native sdkETCInfo_S wPrevExit(int index, @Cast("wchar_t") int wPrevExit);
		public native @Cast("wchar_t") int wNextExit(int index);public native sdkETCInfo_S wNextExit(int index, @Cast("wchar_t") int wNextExit);
		public native @Cast("wchar_t") int wDirection(int index);public native sdkETCInfo_S wDirection(int index, @Cast("wchar_t") int wDirection);
		public native @Cast("wchar_t") int wGateName(int index);public native sdkETCInfo_S wGateName(int index, @Cast("wchar_t") int wGateName);

		public native boolean bIsFake(); public native sdkETCInfo_S bIsFake(boolean bIsFake);

   		/**
   		 * The no-argument form allocates one native struct; the int form allocates an array of
   		 * that size; the Pointer form wraps an existing address without allocating.
   		 */
   		public sdkETCInfo_S() { allocate(); }
		public sdkETCInfo_S(int size) { allocateArray(size); }
		public sdkETCInfo_S(Pointer p) { super(p); }

		private native void allocate();
		private native void allocateArray(int size);
	}

	// Native highway point record with five wide-char text fields that getNames copies into
	// Strings, plus int fields and the aheadType code.
	public static class sdkHighwayPtInfo_S extends Pointer {
		static {
			Loader.load();
		}

		public static abstract interface Worker {
			 int work(int index );
		}

		public String[] getNames() {
			return getStringCodePoints();			
		}
		
		// Reads each NUL-terminated wide-char field into a String.
  		public String[] getStringCodePoints() {
  			// Result order here is 0 name, 1 real location name, 2 route name, 3 entrance name, 4
  			// display km; sdkHighwayNextNInfo_S uses a different order.
  			Worker[] strWorker = new Worker[] {
  					new Worker() {
  		 		  		@Override
  						public int work(int index) {
  							return name(index);
  		 				}
  					}, new Worker() {
  		 		  		@Override
  						public int work(int index) {
  							return realLocName(index);
  		 				}
  					}, new Worker() {
  		 		  		@Override
  						public int work(int index) {
  							return routeName(index);
  		 				}
  					}, new Worker() {
  		 		  		@Override
  						public int work(int index) {
  							return entranceName(index);
  		 				}
  					}, new Worker() {
  		 		  		@Override
  						public int work(int index) {
  							return displayKm(index);
  		 				}
  					}
  				};
  			
  			// Five slots, one per worker. The scratch buffer and loop work as in sdkETCInfo_S, so
  			// the same terminator rule applies.
  			String[] ret = new String[5];
  			int[] tmpCodePoint = new int[128];
  			for (int w = 0; w < 5; w ++) {
  				int index = 0;
	  			while ((tmpCodePoint[index] = strWorker[w].work(index)) != 0) {
	  				index++;
	  				if (index >= tmpCodePoint.length) {
	  					int[] tmp = new int[tmpCodePoint.length * 2];
	  					System.arraycopy(tmpCodePoint, 0, tmp, 0, tmpCodePoint.length);
	  					tmpCodePoint = tmp;
	  				}
	  			}

  				int[] fCodePoint = new int[index];
  				System.arraycopy(tmpCodePoint, 0, fCodePoint, 0, index);
  				ret[w] = new String(fCodePoint, 0, fCodePoint.length);
  			}
  			
  			return ret;
		}

		/**
		 * Returns the same object typed as this class, so chained field calls stay typed. For
		 * example, new sdkHighwayPtInfo_S(5).position(2).name(0) reads the third element's first
		 * character.
		 */
		@Override
		public sdkHighwayPtInfo_S position(int position) {
			return (sdkHighwayPtInfo_S)super.position(position);
		}
		
		/**
		 * These int fields take no index; each getter has a chainable setter.
		 */
		public native int realLocKm	(); public native sdkHighwayPtInfo_S realLocKm	 (int realLocKm);
		public native int value	(); public native sdkHighwayPtInfo_S value	 (int value);
		public native int trafficLevel();public native sdkHighwayPtInfo_S trafficLevel(int trafficLevel);

		public native @Cast("wchar_t") int name(int index);public native sdkHighwayPtInfo_S name(int index, @Cast("wchar_t") int name);
		public native @Cast("wchar_t") int realLocName(int index);public native sdkHighwayPtInfo_S realLocName(int index, @Cast("wchar_t") int realLocName);
		public native @Cast("wchar_t") int routeName(int index);public native sdkHighwayPtInfo_S routeName(int index, @Cast("wchar_t") int routeName);
		public native @Cast("wchar_t") int entranceName(int index);public native sdkHighwayPtInfo_S entranceName(int index, @Cast("wchar_t") int entranceName);
		public native @Cast("wchar_t") int displayKm(int index);public native sdkHighwayPtInfo_S displayKm(int index, @Cast("wchar_t") int displayKm);
		public native int aheadType(); public native sdkHighwayPtInfo_S aheadType(int aheadType);

   		public sdkHighwayPtInfo_S() { allocate(); }
		public sdkHighwayPtInfo_S(int size) { allocateArray(size); }
		public sdkHighwayPtInfo_S(Pointer p) { super(p); }

		private native void allocate();
		private native void allocateArray(int size);		 

	}

	// Same field set as sdkHighwayPtInfo_S. CNaviEngine.GetHighwayInfoByTurn fills it as an array,
	// and sdkHighwayInfo_S holds it in nextEvent.
	public static class sdkHighwayNextNInfo_S extends Pointer {
		static {
			Loader.load();
		}

		public static abstract interface Worker {
			 int work(int index );
		}

		public String[] getNames() {
			return getStringCodePoints();			
		}
		
		// Reads each NUL-terminated wide-char field into a String.
  		public String[] getStringCodePoints() {
  			// The order differs from sdkHighwayPtInfo_S: here index 2 is display km, 3 is route
  			// name and 4 is entrance name. Code reading both kinds must not share index constants.
  			Worker[] strWorker = new Worker[] {
  					new Worker() {
  		 		  		@Override
  						public int work(int index) {
  							return name(index);
  		 				}
  					}, new Worker() {
  		 		  		@Override
  						public int work(int index) {
  							return realLocName(index);
  		 				}
  					}, new Worker() {
  		 		  		@Override
  						public int work(int index) {
  							return displayKm(index);
  		 				}
  					}, new Worker() {
 		 		  		@Override
  						public int work(int index) {
  							return routeName(index);
  		 				}
  					}, new Worker() {
  		 		  		@Override
  						public int work(int index) {
  							return entranceName(index);
  		 				}
  					}
  				};
  			
  			// Five slots; the loop and the 0-terminator rule are the same as in the other
  			// getStringCodePoints methods.
  			String[] ret = new String[5];
  			int[] tmpCodePoint = new int[128];
  			for (int w = 0; w < 5; w ++) {
  				int index = 0;
	  			while ((tmpCodePoint[index] = strWorker[w].work(index)) != 0) {
	  				index++;
	  				if (index >= tmpCodePoint.length) {
	  					int[] tmp = new int[tmpCodePoint.length * 2];
	  					System.arraycopy(tmpCodePoint, 0, tmp, 0, tmpCodePoint.length);
	  					tmpCodePoint = tmp;
	  				}
	  			}

  				int[] fCodePoint = new int[index];
  				System.arraycopy(tmpCodePoint, 0, fCodePoint, 0, index);
  				ret[w] = new String(fCodePoint, 0, fCodePoint.length);
  			}
  			
  			return ret;
		}

		/**
		 * Returns the same object typed as this class, so an array from the int constructor can be
		 * walked element by element.
		 */
		@Override
		public sdkHighwayNextNInfo_S position(int position) {
			return (sdkHighwayNextNInfo_S)super.position(position);
		}
		
		public native int realLocKm	(); public native sdkHighwayNextNInfo_S realLocKm	 (int realLocKm);
		public native int value	(); public native sdkHighwayNextNInfo_S value	 (int value);
		public native int trafficLevel();public native sdkHighwayNextNInfo_S trafficLevel(int trafficLevel);

		public native @Cast("wchar_t") int name(int index);public native sdkHighwayNextNInfo_S name(int index, @Cast("wchar_t") int name);
		public native @Cast("wchar_t") int realLocName(int index);public native sdkHighwayNextNInfo_S realLocName(int index, @Cast("wchar_t") int realLocName);
		public native @Cast("wchar_t") int routeName(int index);public native sdkHighwayNextNInfo_S routeName(int index, @Cast("wchar_t") int routeName);
		public native @Cast("wchar_t") int entranceName(int index);public native sdkHighwayNextNInfo_S entranceName(int index, @Cast("wchar_t") int entranceName);
		public native @Cast("wchar_t") int displayKm(int index);public native sdkHighwayNextNInfo_S displayKm(int index, @Cast("wchar_t")  int displayKm);
		public native int aheadType(); public native sdkHighwayNextNInfo_S aheadType(int aheadType);

   		public sdkHighwayNextNInfo_S() { allocate(); }
		public sdkHighwayNextNInfo_S(int size) { allocateArray(size); }
		public sdkHighwayNextNInfo_S(Pointer p) { super(p); }

		private native void allocate();
		private native void allocateArray(int size);		 
		
	}

	// Groups the highway points and events that CNaviEngine.GetHighwayInfo and GetNextNHighwayInfo
	// fill by reference.
	public static class sdkHighwayInfo_S extends Pointer {
		static {
			Loader.load();
		}

		public sdkHighwayInfo_S() { allocate(); }
		public sdkHighwayInfo_S(int size) { allocateArray(size); }
		public sdkHighwayInfo_S(Pointer p) { super(p); }

		private native void allocate();
		private native void allocateArray(int size);

		@Override
		public sdkHighwayInfo_S position(int position) {
			return (sdkHighwayInfo_S)super.position(position);
		}
		
		public native @ByVal sdkHighwayPtInfo_S currentPos(); public native sdkHighwayInfo_S currentPos(@ByVal sdkHighwayPtInfo_S currentPos);
		public native @ByVal sdkHighwayPtInfo_S nextToll();public native sdkHighwayInfo_S nextToll(@ByVal sdkHighwayPtInfo_S nextToll);
		public native @ByVal sdkHighwayPtInfo_S nextExit();public native sdkHighwayInfo_S nextExit(@ByVal sdkHighwayPtInfo_S nextExit);
		public native @ByVal sdkHighwayPtInfo_S nextServiceArea();public native sdkHighwayInfo_S nextServiceArea(@ByVal sdkHighwayPtInfo_S nextServiceArea);
		/**
		 * numEvent is a plain int, and nextEvent returns a by-value copy of the indexed entry.
		 */
		public native int numEvent(); public native sdkHighwayInfo_S numEvent(int numEvent);
		public native @ByVal sdkHighwayNextNInfo_S nextEvent(int index); public native sdkHighwayInfo_S nextEvent(int index, @ByVal sdkHighwayNextNInfo_S nextEvent);

	}

	// Lane marking set filled by CNaviEngine.GetLaneMarkingsInfo; laneMark returns a by-value copy
	// of the indexed element.
	public static class sdkLaneMarkingsInfo_S extends Pointer {
		static {
			Loader.load();
		}

		public sdkLaneMarkingsInfo_S() { allocate(); }

		public sdkLaneMarkingsInfo_S(int size) { allocateArray(size); }

		public sdkLaneMarkingsInfo_S(Pointer p) { super(p); }

		private native void allocate();
		private native void allocateArray(int size);

		public native @ByVal sdkLaneMarkingPtInfo_S laneMark(int index); public native sdkLaneMarkingsInfo_S laneMark(int index, @ByVal sdkLaneMarkingPtInfo_S laneMark);
	}

	// One lane marking, with a type code and a taken flag; position selects an element when it is
	// allocated as an array.
	public static class sdkLaneMarkingPtInfo_S extends Pointer {
		static {
			Loader.load();
		}

		public native int laneMarkingType(); public native sdkLaneMarkingPtInfo_S laneMarkingType(int laneMarkingType);
		public native boolean isTaken(); public native sdkLaneMarkingPtInfo_S isTaken(boolean isTaken);
		
   		public sdkLaneMarkingPtInfo_S() { allocate(); }
		public sdkLaneMarkingPtInfo_S(int size) { allocateArray(size); }
		public sdkLaneMarkingPtInfo_S(Pointer p) { super(p); }

		private native void allocate();
		private native void allocateArray(int size);		

		@Override
		public sdkLaneMarkingPtInfo_S position(int position) {
			return (sdkLaneMarkingPtInfo_S)super.position(position);
		}
	}

	// Struct passed by reference to GetRenderedStreetAttrFUNC, with a single int traffic-type
	// field.
	public static class RenderStreetAttr extends Pointer {
		static {
			Loader.load();
		}

		public native int nTrafficType(); public native RenderStreetAttr nTrafficType(int nTrafficType);

		
   		public RenderStreetAttr() { allocate(); }
		public RenderStreetAttr(int size) { allocateArray(size); }
		public RenderStreetAttr(Pointer p) { super(p); }

		private native void allocate();
		private native void allocateArray(int size);

		@Override
		public RenderStreetAttr position(int position) {
			return (RenderStreetAttr)super.position(position);
		}
		
	}
	// Option record for PolnavApplication.setMapFunctionSet: a wide-char name plus feature flags,
	// each flag with a chainable setter.
	public static class MapFunctionalOption_S extends Pointer {
		static {
			Loader.load();
		}

		/**
		 * Element access into the native name array; setName and getName build on it.
		 */
		public native @Cast("wchar_t") int name(int index); public native MapFunctionalOption_S name(int index, @Cast("wchar_t") int name);
		public native boolean bTTSforTurnFunction();        public native MapFunctionalOption_S bTTSforTurnFunction(boolean bTTSforTurnFunction);
		public native boolean bCameraFunction();            public native MapFunctionalOption_S bCameraFunction(boolean bCameraFunction);
		public native boolean bEnhanceCameraFunction();     public native MapFunctionalOption_S bEnhanceCameraFunction(boolean bEnhanceCameraFunction);
		public native boolean b3dCityModelFunction();       public native MapFunctionalOption_S b3dCityModelFunction(boolean b3dCityModelFunction);
		public native boolean bJunctionViewFunction();      public native MapFunctionalOption_S bJunctionViewFunction(boolean bJunctionViewFunction);
		public native boolean bM3dFunction();               public native MapFunctionalOption_S bM3dFunction(boolean bM3dFunction);
		public native boolean bNatureGuidanceFunction(); public native MapFunctionalOption_S bNatureGuidanceFunction(boolean bNatureGuidanceFunction);

		public MapFunctionalOption_S() { allocate(); }

		public MapFunctionalOption_S(int size) { allocateArray(size); }
	 
		public MapFunctionalOption_S(Pointer p) { super(p); }
		 
		private native void allocate();
		private native void allocateArray(int size);

		// Reads the NUL-terminated wide-char name into code points.
		public int[] getStringCodePoints() {
			// Starts at 16 elements instead of the 128 the struct readers use, doubling to 32 at
			// index 16 for a longer name.
			int[] tmpCodePoint = new int[16];
			int index = 0;
			// As in the other readers, the terminating 0 is stored without being counted; the loop
			// stops only at a 0.
			while ((tmpCodePoint[index] = name(index)) != 0) {
				index++;
 				if (index >= tmpCodePoint.length) {
					int[] tmp = new int[tmpCodePoint.length * 2];
					System.arraycopy(tmpCodePoint, 0, tmp, 0, tmpCodePoint.length);
					tmpCodePoint = tmp;
				}
			}
			
				// Copies index values, so an empty name gives an empty array.
				int[] fCodePoint = new int[index];
				System.arraycopy(tmpCodePoint, 0, fCodePoint, 0, index);
			
			
			return fCodePoint;
		}
		
		/**
		 * Writes one wchar_t per code point and then a 0 at the index after the last one, so the
		 * native name needs room for the code point count + 1 entries. For example, "abc" fills 0, 1 and 2 and puts
		 * the terminator at 3. An empty name writes only the terminator. A null name throws
		 * NullPointerException.
		 */
		public void setName(String name1){
			// i moves through UTF-16 units and j counts code points. For "a" followed by an emoji,
			// i goes 0, 1, 3 while j writes slots 0 and 1, because the emoji takes two chars.
			for (int i = 0, j = 0; i < name1.length(); i += Character.charCount(name1.codePointAt(i))) {
				 name(j++, name1.codePointAt(i));
			}
			// codePointCount equals the final j, so the terminator lands right after the last code
			// point written.
			name(name1.codePointCount(0, name1.length()), 0);
		}
		
		/**
		 * Reverses setName: a name stored with setName comes back unchanged. An invalid stored
		 * value makes the String constructor throw IllegalArgumentException.
		 */
		public String getName(){ 
			int[] nameCodePoint = getStringCodePoints();
			
			return  new String(nameCodePoint, 0, nameCodePoint.length); 
		}
		
		/**
		 * Returns the typed object so a caller can fill an array built with the int constructor by
		 * calling position(i) before setName and the flag setters.
		 */
		@Override
		public MapFunctionalOption_S position(int position) {
			return (MapFunctionalOption_S)super.position(position);
		}
		 
	}
	
	// A TTS callback taking text and an id, registered through CNaviEngine.SetExtendedTtsFUNC.
	public static class ExtendedTtsFUNC extends FunctionPointer {
		static {
			Loader.load();
		}

		public ExtendedTtsFUNC() {
			allocate();
		}

		private native void allocate();

		public native void call(WCharPointer text, int id);
	}

	// Feeds platform GPS readings into native code: time, satellites, position, heading and an
	// NMEA on/off switch, with GetNmeaBuffer returning a char buffer.
	@Name("GPSInterface")
 public static class GPSInterface extends Pointer {
		static {
			Loader.load();
		}

		public GPSInterface() {
			allocate();
		}

		private native void allocate();
		public native @Cast("char *") BytePointer GetNmeaBuffer();
		public native void NativeGPStime(int year, int month, int day, int hour,
				int minute, int second);

		public native void NativeGPSstart(int count);

		/**
		 * The elevation values are passed as a Java int array cast to int*, beside the in-view
		 * count and azimuth.
		 */
		public native void NativeSatInfo(int intInViewNow, int intAzimuth,
				@Cast("int*") int[] piE_levation);

		public native void NativeGPSinit();

		/**
		 * Latitude, longitude, altitude and heading are doubles, while speed and both accuracies
		 * are floats.
		 */
		public native void NativeGPSposition(double latitude, double longitude,
				double altitude, double heading, float speedKMH, float accuracy,
				float verticalAccuracy);

		public native void NativeDeviceHeading(float heading);
		public native void NativeGPSNmeaSupport(boolean On);
	}

	// Gyro feedback callback for CNaviEngine.SetFeedbackGyroFUNC; it receives an untyped void*
	// manager pointer.
	public static class FeedbackGyroFUNC extends FunctionPointer {
		public FeedbackGyroFUNC() {
			allocate();
		}

		private native void allocate();

		public native void call(@Cast("void *") Pointer mgr);
	}

	// Same signature as FeedbackGyroFUNC, but registered through CNaviEngine.SetUpdateGyroFUNC.
	public static class UpdateGyroFUNC extends FunctionPointer {
		public UpdateGyroFUNC() {
			allocate();
		}

		private native void allocate();

		public native void call(@Cast("void *") Pointer mgr);
	}

	// Callback for CNaviEngine.RegisterPassingETCFunc that receives the ETC record by reference;
	// the record's text can be read with getInfo().
	public static class PassingETCFUNC extends FunctionPointer {
		public  PassingETCFUNC() { allocate(); }
		private native void allocate();
		public native void call( @ByRef sdkETCInfo_S xETCInfo,boolean bPassedByVehicle);
	}

	// GPS encoding callback for CNaviEngine.SetEncodeGpsFunc. Several arguments are cast to
	// unsigned int, and two unsigned int* pointers go out.
	public static class EncodeGpsFUNC extends FunctionPointer {
		public EncodeGpsFUNC() {
			allocate();
		}

		private native void allocate();

		public native int call(int accuracy,
				@Cast("unsigned int") int day, @Cast("unsigned int") int month, int year,
				int longitude, @Cast("unsigned int") int second, @Cast("unsigned int*") IntPointer pointer,
				@Cast("unsigned int*") IntPointer pointer2);
	}

	// Wrapper for a native full-text search built over a data path and an index path. query runs a
	// search, and the getQuery* methods read results by index.
	@Name("CFtsSearch")
	public static class CFtsSearch extends Pointer {
		static {
			Loader.load();
		}

		/**
		 * The sorting values go to query and changeSortingWithCurrentDatas, and the queryType
		 * values go to query, getQueryTypeSupport and the more-matches getters.
		 */
		public static final int querySortingDefault = 0;
		public static final int querySortingDistance = 1;
		public static final int queryTypePoi = 0;
		public static final int queryTypeStreet = 1;
		public static final int queryTypeStreetAddr = 2;
		public static final int queryTypeAddr = 3;
		public static final int queryTypeApt = 4;
		public static final int queryTypeIntersection = 5;

		/**
		 * The distance callback becomes part of the native object, so the CalcDistance instance
		 * must stay reachable as long as this search object is used.
		 */
		public CFtsSearch(WCharPointer dataPath, WCharPointer indexPath, CalcDistance distanceFunc, boolean useDistance) {
			allocate(dataPath, indexPath, distanceFunc, useDistance);
		}

		private native void allocate(WCharPointer dataPath, WCharPointer indexPath, CalcDistance distanceFunc, boolean useDistance);

		public native boolean changeSortingWithCurrentDatas(int sorting);

		public native int getDisplayCount();

		public native boolean getHighMoreMatches(int queryType);

		public native int getHighQueryPos();

		public native boolean getIntersectionSupport();

		public native boolean getLowMoreMatches(int queryType);

		public native int getLowQueryPos();

		public native int getQueryCount();

		public native int getQueryDBVersion();

		public native WCharPointer getQueryObjCity(int index);

		public native float getQueryObjDistance(int index);

		public native WCharPointer getQueryObjId(int index);

		public native WCharPointer getQueryObjName(int index);

		public native double getQueryObjOriginalScore(int index);

		public native void getQueryObjPosition(int index, @ByRef IntPointer x, @ByRef IntPointer y);

		public native void getQueryObjRoutePosition(int index, @ByRef IntPointer x, @ByRef IntPointer y);

		public native double getQueryObjScore(int index);

		public native int getQueryType(int index);

		public native boolean getQueryTypeSupport(int queryType);

		/**
		 * Three query overloads add an optional locX and then locY after maxResults.
		 */
		public native void query(WCharPointer keyword, int queryType, int sorting, int maxResults);

		public native void query(WCharPointer keyword, int queryType, int sorting, int maxResults, int locX);

		public native void query(WCharPointer keyword, int queryType, int sorting, int maxResults, int locX, int locY);
	}

	// Distance callback for CFtsSearch; its signature matches CNaviEngine.CalcDistance.
	public static class CalcDistance extends FunctionPointer {
		public CalcDistance() {
			allocate();
		}

		private native void allocate();

		public native float call(int x1, int y1, int x2, int y2);
	}

	// Declares no members of its own; it is a bare Pointer subclass.
	public static class fiNotify extends Pointer {}
}
