/*
 * Holds one process-wide instance, made by getOrCreateInstance, that wraps the native engine's
 * finder, route planner, config manager and map panel, and turns their pointer-based calls into
 * Java strings, points and bitmaps. Settings rows flow from findConfig through
 * getConfigValueByMode into applyConfig. applyConfig pushes each key to the engine or into local
 * state such as coordinateFormat, safeMode and the CommonConfigures holder that screens read.
 * Favorite and history rows are found by name, type, subcategory and coordinates, or created; once
 * a table holds RECORD_LIMIT rows, the oldest row is reused instead. Native output buffers such as
 * carX/carY, pointX/pointY and distanceStr are shared fields, so each result is copied out before
 * the next engine call overwrites them. startSetup must run after construction and before the
 * country, city and map helpers are used.
 */
package com.dorritec.polnav.mobile.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;

import com.googlecode.javacpp.IntPointer;
import com.googlecode.javacpp.WCharPointer;
import com.dorritec.polnav.mobile.R;
import com.dorritec.polnav.mobile.activities.EventMapActivity;
import com.dorritec.polnav.mobile.activities.PolnavMapActivity;
import com.dorritec.polnav.mobile.adapters.context.InterestPoiFtsResultListItemAdapterContext;
import com.dorritec.polnav.mobile.androidAuto.AndroidAutoManager;
import com.dorritec.polnav.mobile.androidAuto.SearchScreen;
import com.dorritec.polnav.mobile.comm.DialogHelper;
import com.dorritec.polnav.mobile.dao.DbConfigDao;
import com.dorritec.polnav.mobile.dao.FavoriteDao;
import com.dorritec.polnav.mobile.dao.PoiItem;
import com.dorritec.polnav.mobile.dao.RecordDao;
import com.dorritec.polnav.mobile.dao.PoiMarker;
import com.dorritec.polnav.mobile.dao.RouteItem;
import com.dorritec.polnav.mobile.jni.Polnav6;
import com.dorritec.polnav.mobile.manager.AwsBackupManager;
import com.dorritec.polnav.mobile.manager.BitmapCache;
import com.dorritec.polnav.mobile.manager.BusinessPartnerManager;
import com.dorritec.polnav.mobile.manager.ConfigManager;
import com.dorritec.polnav.mobile.manager.DatabaseManager;
import com.dorritec.polnav.mobile.manager.ItineraryManager;
import com.dorritec.polnav.mobile.manager.ItinerarySharingManager;
import com.dorritec.polnav.mobile.manager.MessageManager;
import com.dorritec.polnav.mobile.manager.PurchaseInfoManager;
import com.dorritec.polnav.mobile.manager.RealtimeTrackerManager;
import com.dorritec.polnav.mobile.quickdialog.Config;
import com.dorritec.polnav.mobile.quickdialog.Configs;
import com.dorritec.polnav.mobile.quickdialog.Element;
import com.dorritec.polnav.mobile.util.AppLogger;
import com.dorritec.polnav.mobile.util.ResourceHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import de.greenrobot.dao.query.WhereCondition;
import listeners.TtsCallback;
import listeners.TtsCallbackRegistry;

/**
 * 繼 PolnavApplication 之後，負責所有 Activity 間共用的邏輯
 * 主要是以下功能：
 * - 做為與 native code 溝通的介面
 * - 存放 Activity 間暫存或共用資料
 */
@SuppressLint("FloatMath")
public class PolnavAndroidApplication extends Polnav6.PolnavApplication implements TtsCallbackRegistry {
    /**
     * Tag used only by the log line in notifyVolumeChanged.
     */
    private final String logTag = "PolnavApplication";

    /**
     * Taken once from the singleton at construction and used by every favorite, history and
     * settings query below; findConfig still checks it for null before use.
     */
    private final DatabaseManager dataManager = DatabaseManager.getInstance();

    /**
     * Row count at which the find-or-create methods stop inserting and overwrite the row with the
     * oldest recordTime instead. For example, with 1000 favorites a new favorite replaces the
     * oldest entry that is not a home or office row.
     */
    private final static int RECORD_LIMIT = 1000;
    private static final boolean DEBUG = false;

    private static final int MODE_0 = 0;
    private static final int MODE_1 = 1;
    private static final int MODE_2 = 2;


    /**
     * Refreshed by updateCityAvailability whenever a country is selected with city updates on.
     * setDefaultCity starts smart city input only when both flags are false.
     */
    private boolean hasProvinces = false;
    private boolean hasHighCities = false;

    private static final int MAX_ITEMS = 5;

    /**
     * Assigned inside the constructor itself, so getInstance returns null until
     * getOrCreateInstance has run once.
     */
    private static PolnavAndroidApplication instance;

    /**
     * Copied from the constructor's pDensity and pLogical arguments and handed to the native init
     * call in startSetup, so they must hold the values that init expects.
     */
    private int screenWidth, screenHeight;

    private final static int SIZE_THRESHOLD = 600;
    private static final int ZOOM_STEP_MS = 30;
    private static final float SCALE_A = 0.5f;
    private static final float SCALE_B = 0.2f;
    private static final float SCALE_C = 0.5f;

    /**
     * Mutable holder of runtime display, alert and routing flags that screens share through
     * getCommonConfigures. It is an inner class so that setSpeedLimitIndex and
     * getSpeedLimitOffsetValue work on the outer instance's speedLimitIndex rather than a field of
     * their own. Nothing in it synchronizes, so writes from different threads are plain field
     * writes.
     */
    public class CommonConfigures  {
        public static final int SCALE_MODE_1 = 1;
        public static final int SCALE_MODE_2 = 2;

        public static final int CAR_POS_MODE_1 = 1;
        public static final int CAR_POS_MODE_2 = 2;

        public static final int VOLUME_MODE_0 = 0;
        public static final int VOLUME_MODE_1 = 1;
        public static final int VOLUME_MODE_2 = 2;

        /**
         * Last zoom time in whatever clock the caller uses; it is only stored and returned by
         * setLastZoomTime and getLastZoomTime.
         */
        private long timestamp;

        private boolean muted;

        private boolean truckForbiddenAlongRoutePending = false;
        private boolean truckForbiddenAlongRouteAccepted = false;
        private boolean volumeSetting = false;
        private boolean isSpeedAlertEnabled = true;

        /**
         * Route mode returned by getRouteMode; starts at 2 until setRouteMode changes it.
         */
        private int RouteOption = 2;

        private int routeFlag = 1;

        private boolean isMapTouchEnabled = false;

        private boolean demoMode = false;

        /**
         * Starts at 0, but the outer constructor sets it to density × 133, for example 266 on a
         * density-2 screen. setCarScale divides it by the scaled map height to get the car
         * position rate.
         */
        private float speedScale = 0;

        /**
         * Fraction last sent to the map panel's SetCarPositionRate. It is written by setCarScale
         * and updateCarMarkerScale and read back through getTiltFactor.
         */
        private float carPositionRate = 0.2f;

        private int speedLimitTier = 0;

        private boolean alertEnabled = true;

        /**
         * Raised by every setAlertEnabled call, even one that keeps the same value, and lowered
         * only by clearAlertChanged. This lets a reader poll for a change and then acknowledge it.
         */
        private boolean alertChanged = false;

        private boolean navigationAlert = false;

        private boolean timerEnabled = true;

        /**
         * Kept as a string exactly as given to setSafeModeLimit; null until then.
         */
        private String safeModeLimit = null;

        private boolean isTmcEnabled = false;

        private boolean isSmartInputEnabled;

        private boolean flagI = true;

        private boolean isRouteOverlay = false;

        private boolean isAvoidTolls = false;

        private boolean isTruckMode = false;

        /**
         * Both native wide strings are replaced by strings holding "init" in the outer
         * constructor, so they are non-null from then on unless a setter passes null.
         */
        private WCharPointer routeIconPointer = null;

        private WCharPointer carMarkerSize = null;

        /**
         * Volume stored by applyConfig for the volume key, alongside the outer volumeLevel.
         */
        private int volumeValue;

        public boolean isForbiddenAlongRouteAccepted() {
            return truckForbiddenAlongRouteAccepted;
        }

        public boolean isForbiddenAlongRoutePending() {
            return truckForbiddenAlongRoutePending;
        }

        public void setSmartInputEnabled(boolean smartInputEnabled) {
            isSmartInputEnabled = smartInputEnabled;
        }

        public void setSpeedScale(float speedScale) {
            this.speedScale = speedScale;
        }

        public void setCarPositionRate(float carPositionRate) {
            this.carPositionRate = carPositionRate;
        }

        public void setVolumeSetting(boolean volumeSetting) {
            this.volumeSetting = volumeSetting;
        }

        public void setCarMarkerSize(WCharPointer carMarkerSize) {
            this.carMarkerSize = carMarkerSize;
        }

        public void setSomeRouteFlag(int routeFlag) {
            this.routeFlag = routeFlag;
        }

        public void setSafeModeLimit(String safeModeLimit) {
            this.safeModeLimit = safeModeLimit;
        }

        public void setFlagI(boolean flagI) {
            this.flagI = flagI;
        }

        public void setDemoMode(boolean demoMode) {
            this.demoMode = demoMode;
        }

        public void setTrafficEnabled(boolean tmcEnabled) {
            isTmcEnabled = tmcEnabled;
        }

        public void setSpeedCamEnabled(boolean speedAlertEnabled) {
            isSpeedAlertEnabled = speedAlertEnabled;
        }

        public void setOverlayShown(boolean routeOverlay) {
            isRouteOverlay = routeOverlay;
        }

        public void setNavigationAlert(boolean navigationAlert) {
            this.navigationAlert = navigationAlert;
        }

        public void setAvoidTolls(boolean isAvoidTolls) {
            this.isAvoidTolls = isAvoidTolls;
        }

        public void setRouteIconPointer(WCharPointer routeIconPointer) {
            this.routeIconPointer = routeIconPointer;
        }

        public void setLastZoomTime(long timestamp) {
            this.timestamp = timestamp;
        }

        public void setMuted(boolean muted) {
            this.muted = muted;
        }

        /**
         * The flag and alertChanged are set together, so isAlertChanged turns true even if
         * alertEnabled already had this value.
         */
        public void setAlertEnabled(boolean alertEnabled) {
            this.alertEnabled = alertEnabled;
            alertChanged = true;
        }

        public void setSpeedLimitTier(int speedLimitTier) {
            this.speedLimitTier = speedLimitTier;
        }

        public void setMapTouchEnabled(boolean mapTouchEnabled) {
            isMapTouchEnabled = mapTouchEnabled;
        }

        public void setTimerEnabled(boolean timerEnabled) {
            this.timerEnabled = timerEnabled;
        }

        /**
         * Writes the outer speedLimitIndex, which getSpeedLimitOffsetValue returns.
         * isSafetyProhibit reads safeModeSpeedLimits instead, so this index does not affect that
         * check.
         */
        public void setSpeedLimitIndex(int speedLimitOption) {
            PolnavAndroidApplication.this.speedLimitIndex = speedLimitOption;
        }

        public void clearAlertChanged() {
            this.alertChanged = false;
        }

        public void setRouteMode(int RouteOption) {
            this.RouteOption = RouteOption;
        }

        public float getSpeedScale() {
            return speedScale;
        }

        public void setForbiddenAlongRouteAccepted(boolean truckForbiddenAlongRouteAccepted) {
            this.truckForbiddenAlongRouteAccepted = truckForbiddenAlongRouteAccepted;
        }

        /**
         * Returns the car position rate, the same value the outer class last passed to
         * SetCarPositionRate.
         */
        public float getTiltFactor() {
            return carPositionRate;
        }

        /**
         * Each change is logged under the InitialLog tag before it is stored, so the sequence of
         * pending states can be followed in the log.
         */
        public void setForbiddenAlongRoutePending(boolean truckForbiddenAlongRoutePending) {
            AppLogger.trace2("InitialLog", "CommonConfigures:setForbiddenAlongRoutePending: " + truckForbiddenAlongRoutePending);
            this.truckForbiddenAlongRoutePending = truckForbiddenAlongRoutePending;
        }

        public WCharPointer getCarMarkerSize() {
            return carMarkerSize;
        }

        public void setTruckMode(boolean isTruckMode) {
            this.isTruckMode = isTruckMode;
        }

        public int getSomeRouteFlag() {
            return routeFlag;
        }

        public void setVolumeValue(int volumeValue) {
            this.volumeValue = volumeValue;
        }

        public String getSafeModeLimit() {
            return safeModeLimit;
        }

        public boolean isSpeedAlertEnabled() {
            return isSpeedAlertEnabled;
        }

        public boolean isOverlayShown() {
            return isRouteOverlay;
        }

        public boolean isSmartInputEnabled() {
            return isSmartInputEnabled;
        }

        public boolean isFlagI() {
            return flagI;
        }

        public boolean isTrafficEnabled() {
            return isTmcEnabled;
        }

        public boolean isAlertEnabled() {
            return alertEnabled;
        }

        public boolean isNavigationAlert() {
            return navigationAlert;
        }

        public boolean isAvoidTolls() {
            return isAvoidTolls;
        }

        public boolean isAlertChanged() {
            return alertChanged;
        }

        public boolean isTruckMode() {
            return isTruckMode;
        }

        public WCharPointer getRouteIconPointer() {
            return routeIconPointer;
        }

        public long getLastZoomTime() {
            return timestamp;
        }

        public boolean isMuted() {
            return muted;
        }

        public int getSpeedLimitTier() {
            return speedLimitTier;
        }

        /**
         * Returns the raw outer speedLimitIndex, not the matching entry of speedLimitOffsets.
         */
        public int getSpeedLimitOffsetValue() {
            return PolnavAndroidApplication.this.speedLimitIndex;
        }

        public int getRouteMode() {
            return RouteOption;
        }

        public int getVolumeValue() {
            return volumeValue;
        }

        public boolean getVolumeSetting() {
            return volumeSetting;
        }

        public boolean isDemoMode() {
            return demoMode;
        }

        public boolean isMapTouchEnabled() {
            return isMapTouchEnabled;
        }

        public boolean isTimerEnabled() {
            return timerEnabled;
        }

        /**
         * Navigation-state flags. Several have only a getter or only a setter here, so they change
         * only through the methods present. For example, rerouting can only be cleared by
         * finishRerouting, and loaded is set by setLoaded and read directly by the outer
         * isNavViewGone.
         */
        private boolean rerouting;
        private boolean truckAlertHandled;
        private int routeIndex;
        private int naviMode;
        private int startMode;
        private int routeStatus;
        private boolean drabeFenDialogShown;
        private boolean routeFinished;
        private boolean routeConfirmed;
        private boolean routeValid;
        private boolean routeUpdated;
        private boolean routing;
        private boolean routeRequestAllowed;
        private boolean routeActive;
        private boolean guidanceActive;
        private boolean hintShown;
        /**
         * Returned by getHintTime; nothing in this class assigns it, so it stays null unless code
         * elsewhere sets it.
         */
        private String hintTime;
        private boolean longHint;
        private boolean hintPending;
        private boolean incompleteRoutePending;
        private boolean hadRouteBeforeSimulation;
        private boolean autoRecalculate;
        private boolean mapLocked;
        private boolean routeLocked;
        private boolean layerSuspended;
        private boolean overlayUpdateSuspended;
        /**
         * Road name display mode, starting at 1 and changed only through setRoadNameMode.
         */
        private int roadNameMode = 1;
        private float carOffset;
        private boolean simulating;
        private boolean featureViewDisabled;
        private boolean updatePaused;
        private int destinationType;
        private int simulateStartType;
        private boolean simulateFromFirstDestination;
        private boolean trafficAvailable;
        private boolean trafficFlowShown;
        private int poiDisplayMode;
        private boolean poiEnabled;
        private boolean etcFlag;
        private String etcTime;
        private boolean useNoMotorParam;
        private boolean loaded;
        private boolean ready;
        private boolean routeSettingEnabled;
        private int routeSettingLevel;
        private boolean routeSettingOption;
        private int routeSettingMode;
        private boolean junctionViewDisabled;

        public void setTruckAlertHandled(boolean truckAlertHandled) {
            this.truckAlertHandled = truckAlertHandled;
        }

        public void setRouteIndex(int routeIndex) {
            this.routeIndex = routeIndex;
        }

        public int getRouteIndex() {
            return routeIndex;
        }

        public void setNaviMode(int naviMode) {
            this.naviMode = naviMode;
        }

        public int getNaviMode() {
            return naviMode;
        }

        public void setStartMode(int startMode) {
            this.startMode = startMode;
        }

        public int getStartMode() {
            return startMode;
        }

        public void setRouteStatus(int routeStatus) {
            this.routeStatus = routeStatus;
        }

        public void setDrabeFenDialogShown(boolean drabeFenDialogShown) {
            this.drabeFenDialogShown = drabeFenDialogShown;
        }

        public boolean isDrabeFenDialogShown() {
            return drabeFenDialogShown;
        }

        public void setRouteFinished(boolean routeFinished) {
            this.routeFinished = routeFinished;
        }

        public void setRouteConfirmed(boolean routeConfirmed) {
            this.routeConfirmed = routeConfirmed;
        }

        public void setRouteValid(boolean routeValid) {
            this.routeValid = routeValid;
        }

        public void setRouteUpdated(boolean routeUpdated) {
            this.routeUpdated = routeUpdated;
        }

        public boolean isRouteUpdated() {
            return routeUpdated;
        }

        public void setRouting(boolean routing) {
            this.routing = routing;
        }

        public boolean isRouting() {
            return routing;
        }

        public void setRouteRequestAllowed(boolean routeRequestAllowed) {
            this.routeRequestAllowed = routeRequestAllowed;
        }

        public void setRouteActive(boolean routeActive) {
            this.routeActive = routeActive;
        }

        public boolean isRouteActive() {
            return routeActive;
        }

        public void setGuidanceActive(boolean guidanceActive) {
            this.guidanceActive = guidanceActive;
        }

        public void setHintShown(boolean hintShown) {
            this.hintShown = hintShown;
        }

        public boolean isHintShown() {
            return hintShown;
        }

        public String getHintTime() {
            return hintTime;
        }

        public boolean isLongHint() {
            return longHint;
        }

        public void setHintPending(boolean hintPending) {
            this.hintPending = hintPending;
        }

        public void setIncompleteRoutePending(boolean incompleteRoutePending) {
            this.incompleteRoutePending = incompleteRoutePending;
        }

        public boolean isIncompleteRoutePending() {
            return incompleteRoutePending;
        }

        public void setHadRouteBeforeSimulation(boolean hadRouteBeforeSimulation) {
            this.hadRouteBeforeSimulation = hadRouteBeforeSimulation;
        }

        public boolean hadRouteBeforeSimulation() {
            return hadRouteBeforeSimulation;
        }

        public boolean isAutoRecalculate() {
            return autoRecalculate;
        }

        public boolean isMapLocked() {
            return mapLocked;
        }

        public boolean isRouteLocked() {
            return routeLocked;
        }

        public boolean isLayerSuspended() {
            return layerSuspended;
        }

        public boolean isOverlayUpdateSuspended() {
            return overlayUpdateSuspended;
        }

        public void setRoadNameMode(int roadNameMode) {
            this.roadNameMode = roadNameMode;
        }

        public int getRoadNameMode() {
            return roadNameMode;
        }

        public void setCarOffset(float carOffset) {
            this.carOffset = carOffset;
        }

        public void setSimulating(boolean simulating) {
            this.simulating = simulating;
        }

        public void setFeatureViewDisabled(boolean featureViewDisabled) {
            this.featureViewDisabled = featureViewDisabled;
        }

        public boolean isFeatureViewDisabled() {
            return featureViewDisabled;
        }

        public boolean isUpdatePaused() {
            return updatePaused;
        }

        public void setDestinationType(int destinationType) {
            this.destinationType = destinationType;
        }

        public void setSimulateStartType(int simulateStartType) {
            this.simulateStartType = simulateStartType;
        }

        public void setSimulateFromFirstDestination(boolean simulateFromFirstDestination) {
            this.simulateFromFirstDestination = simulateFromFirstDestination;
        }

        public void setTrafficAvailable(boolean trafficAvailable) {
            this.trafficAvailable = trafficAvailable;
        }

        public void setTrafficFlowShown(boolean trafficFlowShown) {
            this.trafficFlowShown = trafficFlowShown;
        }

        public boolean isTrafficFlowShown() {
            return trafficFlowShown;
        }

        public int getPoiDisplayMode() {
            return poiDisplayMode;
        }

        public void setPoiEnabled(boolean poiEnabled) {
            this.poiEnabled = poiEnabled;
        }

        public void setEtcFlag(boolean etcFlag) {
            this.etcFlag = etcFlag;
        }

        public boolean isEtcSwitchOn() {
            return etcFlag;
        }

        public void setEtcTime(String etcTime) {
            this.etcTime = etcTime;
        }

        public void setUseNoMotorParam(boolean useNoMotorParam) {
            this.useNoMotorParam = useNoMotorParam;
        }

        public void setLoaded(boolean loaded) {
            this.loaded = loaded;
        }

        public void setReady(boolean ready) {
            this.ready = ready;
        }

        public void setRouteSettingEnabled(boolean routeSettingEnabled) {
            this.routeSettingEnabled = routeSettingEnabled;
        }

        public void setRouteSettingLevel(int routeSettingLevel) {
            this.routeSettingLevel = routeSettingLevel;
        }

        public void setRouteSettingOption(boolean routeSettingOption) {
            this.routeSettingOption = routeSettingOption;
        }

        public void setRouteSettingMode(int routeSettingMode) {
            this.routeSettingMode = routeSettingMode;
        }

        public boolean isJunctionViewDisabled() {
            return junctionViewDisabled;
        }

        public boolean isRerouting() {
            return rerouting;
        }

        /**
         * Only lowers the flag; nothing here raises it again, so isRerouting reports true only
         * while the field still holds true.
         */
        public void finishRerouting() {
            rerouting = false;
        }

        /**
         * Busy flag kept apart from the route flags; it is only stored and read through setBusy
         * and isBusy.
         */
        private boolean busy;

        public void setBusy(boolean busy) {
            this.busy = busy;
        }

        public boolean isBusy() {
            return busy;
        }
    }


    /**
     * Reusable native int outputs shared by car-position, POI point and device-to-world lookups. A
     * caller must read the values with get() before any other method in this class writes the same
     * pair.
     */
    private final IntPointer carX = new IntPointer();
    private final IntPointer carY = new IntPointer();

    /**
     * A second output pair, used for POI route points and by restoreMapCenter to hold the map
     * centre while the demo stops.
     */
    private final IntPointer pointX = new IntPointer();
    private final IntPointer pointY = new IntPointer();

    /**
     * Output pair used only by worldToDevice, so screen-coordinate results never share buffers
     * with world coordinates.
     */
    private final IntPointer devX = new IntPointer();
    private final IntPointer devY = new IntPointer();

    /**
     * Receives the id written by City_StartSmartInput in setDefaultCity and startEngine.
     */
    private final IntPointer smartInputId = new IntPointer();

    /**
     * A 256-wide-char native buffer reused as the output of the category, subcategory, city-name
     * and distance lookups. Each method returns a Java String taken with getString, so reusing the
     * buffer later does not change earlier results.
     */
    private final WCharPointer distanceStr = new WCharPointer(256);

    /**
     * Receives the unit text from GetDistanceFormat; formatDistance localizes it before appending
     * it.
     */
    private final WCharPointer unitStr = new WCharPointer(256);

    /**
     * Set from the safe_mode config in applyConfig and combined with the current speed in
     * isSafetyProhibit.
     */
    private boolean safeMode = false;

    /**
     * Set from the config key "Hint" and exposed through isHintTimeoutEnabled.
     */
    private boolean hintTimeoutEnabled = false;

    private boolean adHidden = false;

    /**
     * Set by startEngine and read by isEngineStarted; nothing here resets it to false.
     */
    private boolean cityInputStarted = false;

    /**
     * 儲存安全模式下的 SpeedLimit 的設定值
     */
    private int safeModeSpeedLimits = 2;

    /**
     * Chooses the formatter output: 0 gives decimal degrees, 1 gives degrees and minutes, and 2
     * gives degrees, minutes and seconds. Any other value makes both coordinate formatters return
     * null. It is set from the coordinate_format config.
     */
    private int coordinateFormat = 0;

    private Context appContext = null;

    /**
     * Speed thresholds indexed by safeModeSpeedLimits, so the index must stay in 0..3; the default
     * index 2 gives 20.
     */
    private final int[] speedLimitOffsets = new int[]{0, 10, 20, 30};

    /**
     * 會根據螢幕密度做調整
     */
    private int listIconSize = 38;
    /**
     * Read and written only through the CommonConfigures speed-limit accessors.
     */
    private int speedLimitIndex = 0;
    boolean sizeAdjusting = false;


    /**
     * Created in the constructor before any manager is handed this instance, so
     * getCommonConfigures never returns null afterwards.
     */
    private CommonConfigures commonConfigures ;

    /**
     * Taken from the application context's resources once; used for density-based sizes in the
     * constructor, buildSizeConfig, updateCarMarkerScale and toPixels.
     */
    private DisplayMetrics displayMetrics;

    /**
     * 判斷是否是大於等於 1024x600 pixels 且 density 至少為 2 的螢幕
     */
    private boolean isLargeScreen = false;

    /**
     * Eight 45° sectors clockwise from north, indexed by getCompassDirection.
     */
    private final String[] compassNames = new String[]{"north", "ne", "east", "se", "south", "sw", "west", "nw"};

    /**
     * Last parking lot name fetched by hasParkingLot or cacheParkingLotName; null when the last
     * lookup found none.
     */
    private String parkingLotName = null;

    /**
     * Level passed to every TtsCallback in notifyVolumeChanged; starts at 100 and is updated by
     * the volume config.
     */
    private int volumeLevel = 100;

    /**
     * Defaults to 3. Changing it through setDisplayMode also fires the volume listeners.
     */
    private int displayMode = 3;


    /**
     * Last set applied by applySizeConfig and returned by getSizeConfig; null before the first
     * apply.
     */
    private MapSymbolSize symbolSize = null;

    /**
     * Immutable set of map symbol sizes built by buildSizeConfig or buildAndroidAutoSizeConfig and
     * pushed to the engine by applySizeConfig. It holds icon and road-sign sizes in pixels, street
     * width and text ratios, and a turn-arrow ratio, which both builders here set to 1.
     */
    public static class MapSymbolSize {
        public final int sizeIcon;
        public final float streetWidthRatio;
        public final float streetTextRatio;
        public final int roadSignSize;
        public final float turnArrowRatio;

        public MapSymbolSize(int sizeIcon, float streetWidthRatio, float streetTextRatio, int roadSignSize, float turnArrowRatio) {
            this.sizeIcon = sizeIcon;
            this.streetWidthRatio = streetWidthRatio;
            this.streetTextRatio = streetTextRatio;
            this.roadSignSize = roadSignSize;
            this.turnArrowRatio = turnArrowRatio;
        }
    }

    /**
     * Initialized to false and not changed by any code in this class.
     */
    private boolean gpsReady = false;

    /**
     * A go-home or go-office request made from the destination list, consumed once by the map
     * screen's timer.
     */
    public boolean goHomePending = false;
    public boolean goOfficePending = false;

    /**
     * A copy owned by this class. setCurrentRecord copies into it rather than keeping the caller's
     * object, and clearCurrentRecord drops it, so the next set allocates a fresh one.
     */
    private PoiMarker currentRecord;

    private boolean animationEnabled = true;

    /**
     * While true, setMapSize and setMapViewPanelSize return at once. It is set by setMapPosition
     * and cleared by clearMapSizeLock.
     */
    private boolean mapSizeLocked = false;

    /**
     * Points at the motor debug file only while applyMotorMode reads it; applyMotorMode sets it
     * back to null afterwards.
     */
    private File dataFile = null;

    /**
     * A speed and enabled pair passed directly to the engine's SetMotorMode.
     */
    private class MotorMode {
        private final int motorSpeed;
        private final boolean motorEnabled;

        public MotorMode(int motorSpeed, boolean motorEnabled) {
            this.motorSpeed = motorSpeed;
            this.motorEnabled = motorEnabled;
        }
    }

    /**
     * Built once, on the first applyMotorMode call, and reused after that; a later change to the
     * debug file has no effect until the process restarts.
     */
    private SparseArray<MotorMode> motorModes = null;

    // -------------------------------------------------------------------------------------------
    // JNI callbacks
    // -------------------------------------------------------------------------------------------

    private String[] etcInfo;

    /**
     * Holds the last result of translateTowards.
     */
    private String translated = null;

    String cachedText = null;

    /**
     * A plain ArrayList, so listeners must not be added or removed while notifyVolumeChanged
     * iterates; the for-each loop would throw ConcurrentModificationException.
     */
    List<TtsCallback> volumeListeners = new ArrayList<>();

    public boolean primaryFlag = false;

    public boolean secondaryFlag = false;

    /**
     * True when the native library reports a 64-bit build.
     */
    public static boolean is64BitNative() {
        return Polnav6.PolnavApplication.getNativeLibBitVersion() == 64;
    }

    /**
     * Private constructor
     */
    private PolnavAndroidApplication(Context pContext, int pDensity, int pLogical) {
        // The native base is built with the root path before any Java state here is set, so the
        // engine exists by the time the managers below receive this instance.
        super(pDensity, pLogical, MobileApplication.rootPath);

        Log.d("InitialLog", "PolnavAndroidApplication");

        // Publishing the instance this early lets getInstance work from code that runs during the
        // rest of construction.
        instance = this;

        this.screenWidth = pDensity;
        this.screenHeight = pLogical;

        appContext = pContext;
        displayMetrics = appContext.getResources().getDisplayMetrics();

        // The compound assignment converts back to int and truncates: 38 × 2.625 = 99.75 becomes
        // 99 pixels.
        listIconSize *= displayMetrics.density;

        // Large screen means at least 1024 × 600 = 614,400 pixels and a density of at least 2. A
        // 1080 × 2340 phone at density 2.75 qualifies; a 1280 × 800 tablet at density 1.5 fails
        // the density test.
        final int PIXELS_HIGH_RESOLUTION = 1024 * 600;
        final int PIXELS = displayMetrics.widthPixels * displayMetrics.heightPixels;
        final boolean isHighResolution = PIXELS_HIGH_RESOLUTION <= PIXELS;
        final boolean isHighDensity = 2.0f <= displayMetrics.density;
        isLargeScreen = isHighResolution && isHighDensity;

        // The holder must exist before the itinerary and partner managers below get this instance,
        // since they may read configures through it.
        commonConfigures = new CommonConfigures();
        // For example, density 3 gives a speed scale of 399, which setCarScale later divides by
        // the map height.
        commonConfigures.setSpeedScale(displayMetrics.density * 133);
        commonConfigures.setCarMarkerSize(new WCharPointer("init"));
        commonConfigures.setRouteIconPointer(new WCharPointer("init"));

        // The itinerary manager gets this instance as its host and registers its route and freeway
        // listeners while construction is still running.
        ItineraryManager.getInstance().setActivityHost(this);
        ItineraryManager.getInstance().registerRouteListener();
        ItineraryManager.getInstance().registerFreewayListener();
        BusinessPartnerManager.getInstance().setPolnavAndroidApplication(this);

        AppLogger.debug2("InitialLog", "PolnavAndroidApplication listIconSize=" + listIconSize);
        AppLogger.debug2("InitialLog", "PolnavAndroidApplication density=" + displayMetrics.density);
        AppLogger.debug2("InitialLog", "PolnavAndroidApplication scaledDensity=" + displayMetrics.scaledDensity);
        AppLogger.debug2("InitialLog", "PolnavAndroidApplication widthPixels=" + displayMetrics.widthPixels + ", heightPixels=" + displayMetrics.heightPixels);
        AppLogger.debug2("InitialLog", "PolnavAndroidApplication densityDpi=" + displayMetrics.densityDpi);
        AppLogger.debug2("InitialLog", "PolnavAndroidApplication xdpi=" + displayMetrics.xdpi + ", ydpi=" + displayMetrics.ydpi);
    }

    public static PolnavAndroidApplication getInstance() {
        return instance;
    }

    /**
     * Synchronized so that two first callers build only one instance. Arguments passed after the
     * first creation are ignored.
     */
    public static synchronized PolnavAndroidApplication getOrCreateInstance(Context pContext, int pDensity, int pLogical) {
        if (instance == null) {
            instance = new PolnavAndroidApplication(pContext, pDensity, pLogical);
        }
        return instance;
    }

    /**
     * Queries the finder for the currently selected country; call it again after every country
     * change, or setDefaultCity will act on stale flags.
     */
    private void updateCityAvailability() {
        hasProvinces = getDbFinder().GetProvinceCount() > 0;
        hasHighCities = getDbFinder().GetHighCityCount() > 0;
    }

    /**
     * Reads the car position into the shared carX/carY pair, asks the finder which country
     * contains it, and selects that country with the city flags refreshed. It returns false when
     * no country covers the position or the name matches nothing in findCountryIndex.
     */
    private boolean setCountryByCarPos() {
        AppLogger.trace2("InitialLog", " setCountryByCurrentCarPos ");
        getNaviEngine().GetCurrentCarPos(carX, carY);

        WCharPointer currentCarCountryName = getDbFinder().GetLocCountry(carX.get(), carY.get());

        if (null == currentCarCountryName) {
            return false;
        }

        int index = findCountryIndex(currentCarCountryName.getString());

        AppLogger.debug2("InitialLog", "current country name = " + currentCarCountryName.getString() + " index = " + index);
        if (-1 != index) {
            selectCountry(index, true, false);
            return true;
        } else
            return false;
    }

    /**
     * A linear scan that lowercases each stored country name and turns spaces, slashes and hyphens
     * into underscores before comparing. For example, "New Zealand" becomes "new_zealand". The
     * argument must already be in that form; a miss returns -1.
     */
    public int findCountryIndex(String countryName) {
        int total = getDbFinder().GetCountryCount();
        for (int i = 0; i < total; i++) {
            String cName = getDbFinder().GetCountryAt(i).getString().toLowerCase(Locale.US).replaceAll("[ /-]", "_");
            if (countryName.equals(cName)) {
                return i;
            }
        }

        return -1;

    }

    /**
     * Picks default city selections for the current country. It returns early when no country is
     * selected, because getCurrentCountryName then gives "".
     */
    private void setDefaultCity() {
        String countryName = getCurrentCountryName();
        if (countryName == null || countryName.isEmpty()) {
            return;
        }

        // For the country named china, province 1 is selected before the city lists are read,
        // provided any provinces exist.
        if (countryName.contentEquals("china") && getDbFinder().GetProvinceCount() > 0) {
            getDbFinder().SelectProvince(1);
        }
        AppLogger.debug2("PolnavApplication", "setDefaultCity:CountryName : " + countryName);

        // Selects the first high city and then the first low city when each list is non-empty, so
        // the finder always holds a concrete selection.
        if (getDbFinder().GetHighCityCount() > 0) {
            getDbFinder().SelectHighCity(0);
        }

        if (getDbFinder().GetLowCityCount() > 0) {
            getDbFinder().SelectLowCity(0);
        }

        // With no province or high-city level, the city is chosen through smart input, taking its
        // first result.
        if (!hasProvinces && !hasHighCities) {
            getDbFinder().City_StartSmartInput(smartInputId);
            getDbFinder().City_SelectSmartInputObjAt(0);
        }
    }

    /**
     * Get poi category name [constant].
     */
    private String getPoiCategoryName(int category) {
        String name = null;

        // Category numbers 1 to 10 map to fixed English names that setFavoriteCategory stores as a
        // favorite's alias. Any other number gives null, which clears the alias.
        switch (category) {
            case 1:
                name = "Transportation";
                break;
            case 2:
                name = "Shopping";
                break;
            case 3:
                name = "Sport recreation";
                break;
            case 4:
                name = "Entertainment";
                break;
            case 5:
                name = "Tourism";
                break;
            case 6:
                name = "Food/Drink";
                break;
            case 7:
                name = "Government/Community";
                break;
            case 8:
                name = "Emergency";
                break;
            case 9:
                name = "Hotel/Lodge";
                break;
            case 10:
                name = "Service";
                break;
            default:
                break;
        }

        return name;
    }

    /**
     * Get poi category name by PoiId.
     */
    public String getPoiCategoryNameById(Polnav6.sdkPOIId id) {
        // Writing a zero first makes the shared buffer read as an empty string if the finder
        // writes nothing into it.
        distanceStr.put(0);
        getDbFinder().GetPoiCategoryName(id, distanceStr);
        return distanceStr.getString();
    }

    /**
     * Get adjusted road name when the name is "anonymous_road" or "off_road".
     */
    public String adjustRoadName(WCharPointer pwcRoadName) {
        String roadName = null;
        String tmpName = pwcRoadName.getString();

        // The two placeholder names are matched case-insensitively and replaced by their localized
        // text; any other name is returned unchanged. The pointer must be non-null, since
        // getString is called on it first.
        if ("anonymous_road".equalsIgnoreCase(tmpName) || "off_road".equalsIgnoreCase(tmpName)) {
            roadName = ResourceHelper.getInstance().getLocalizedString(tmpName);

        } else {
            roadName = tmpName;
        }

        return roadName;
    }

    /**
     * The offset comes from safeModeSpeedLimits through getSpeedLimitIndex. Index 1 gives 10 and
     * index 3 gives 30; an index outside 0..3 throws.
     */
    private int getSpeedLimitOffset() {
        final int speedLimitOptionIndex = getSpeedLimitIndex();
        return speedLimitOffsets[speedLimitOptionIndex];
    }

    private int getSpeedLimitIndex() {
        return safeModeSpeedLimits;
    }

    /**
     * Normalizes each engine POI category name the same way findCountryIndex does and toggles map
     * visibility for the first category whose normalized name ends the config key. For example, a
     * category named "Food/Drink" becomes "food_drink" and matches the key poi_food_drink. Only
     * that first match changes.
     */
    private void applyPoiConfig(Config config) {
        for (int i = 0; i < getConfigManager().GetPOICategoryCount(); i++) {
            String poiName = getConfigManager().GetPOITextAt(i).getString();
            String tmpName = poiName.toLowerCase(Locale.US).replaceAll("[ /-]", "_");
            if (config.getKey().endsWith(tmpName)) {
                getConfigManager().SetShowPOIAt(i, getConfigBool(config));
                break;
            }
        }
    }

    /**
     * Runs during startSetup. With no country chosen (-1), it tries the car's country first and
     * falls back to index 0 when any country exists. With a country already chosen, it only
     * refreshes the city availability flags.
     */
    private void initialCountrySetting() {
        AppLogger.trace2("InitialLog", "PolnavAndroidApplication::initialCountrySetting ");
        int countryId = getDbFinder().GetCountryId();
        if (-1 == countryId) {
            AppLogger.debug2("InitialLog", "PolnavAndroidApplication::initialCountrySetting setCountryByCurrentCarPos");
            if (!setCountryByCarPos()) {
                if (0 < getDbFinder().GetCountryCount()) {
                    selectCountry(0, true, false);
                }
            }
        } else {
            AppLogger.debug2("PolnavApplication", "already set country");
            updateCityAvailability();
        }
    }

    /**
     * Formats a coordinate stored as degrees × 100,000 in the layout chosen by coordinateFormat,
     * using space padding; axis 0 is latitude and axis 1 longitude. For example, 2503456 becomes
     * 25.03456 and prints as " 25.03456°" with the %9.5f width.
     */
    private String formatCoordinateCompact(int pCoordinate, boolean isSpaceWithHemiTag, int axis) {
        String semiBracket = null;

        // The sign is taken out first, so the number being formatted is never negative; a minus
        // appears only when isSpaceWithHemiTag asks for it.
        boolean isNegative = 0 > pCoordinate;

        if (pCoordinate < 0) {
            pCoordinate = -pCoordinate;
        }

        float number = pCoordinate / 100_000.0f;
        if (coordinateFormat == 0) {
            // Decimal degrees
            if (isSpaceWithHemiTag && isNegative) {
                semiBracket = String.format(Locale.US, "-%9.5f°", number);
            } else {
                semiBracket = String.format(Locale.US, "%9.5f°", number);
            }
        } else {
            // Degrees are the integer part and minutes are the fraction × 60. For example, 25.5
            // gives 25 and 30.0, printed as " 25°30.00000'".
            int it = (int) number;
            float minutes = (number - it) * 60.0f;
            if (coordinateFormat == 1) {
                if (isSpaceWithHemiTag && isNegative) {
                    semiBracket = String.format(Locale.US, "-%3d°%8.5f'", it, minutes);
                } else {
                    semiBracket = String.format(Locale.US, "%3d°%8.5f'", it, minutes);
                }
            } else if (coordinateFormat == 2) {
                // Seconds are the fraction of the minutes × 60. For example, 30.6 minutes gives
                // 30' and 36.0".
                int minute = (int) minutes;
                float second = (minutes - minute) * 60.0f;
                if (isSpaceWithHemiTag && isNegative) {
                    semiBracket = String.format(Locale.US, "-%3d°%2d'%8.5f\"", it, minute, second);
                } else {
                    semiBracket = String.format(Locale.US, "%3d°%2d'%8.5f\"", it, minute, second);
                }
            } else {
                semiBracket = null;
            }
        }

        // Null here means coordinateFormat was outside 0..2.
        if (null == semiBracket) {
            return null;
        }

        // For axis 0 the first character is dropped; in the positive case this is the padding
        // before a latitude under 100°. For example, " 25.03456°" becomes "25.03456°". Longitudes
        // keep all nine places.
        return axis == 0 ? semiBracket.substring(1) : semiBracket;
    }

    /**
     * Same layouts as formatCoordinateCompact, but padded with zeros. For example, 503456 becomes
     * "005.03456°", trimmed to "05.03456°" for latitude, while 12156543 stays "121.56543°" as a
     * longitude.
     */
    public String formatCoordinatePadded(int pCoordinate, boolean isSpaceWithHemiTag, int axis) {
        String semiBracket = null;

        boolean isNegative = 0 > pCoordinate;

        if (pCoordinate < 0) {
            pCoordinate = -pCoordinate;
        }

        float number = pCoordinate / 100_000.0f;
        if (coordinateFormat == 0) {
            if (isSpaceWithHemiTag && isNegative) {
                semiBracket = String.format(Locale.US, "-%09.5f°", number);
            } else {
                semiBracket = String.format(Locale.US, "%09.5f°", number);
            }
        } else {
            int it = (int) number;
            float minutes = (number - it) * 60.0f;
            if (coordinateFormat == 1) {
                if (isSpaceWithHemiTag && isNegative) {
                    semiBracket = String.format(Locale.US, "-%03d°%08.5f'", it, minutes);
                } else {
                    semiBracket = String.format(Locale.US, "%03d°%08.5f'", it, minutes);
                }
            } else if (coordinateFormat == 2) {
                int minute = (int) minutes;
                float second = (minutes - minute) * 60.0f;
                if (isSpaceWithHemiTag && isNegative) {
                    semiBracket = String.format(Locale.US, "-%03d°%02d'%08.5f\"", it, minute, second);
                } else {
                    semiBracket = String.format(Locale.US, "%03d°%02d'%08.5f\"", it, minute, second);
                }
            } else {
                semiBracket = null;
            }
        }

        if (semiBracket == null) {
            return null;
        }
        return axis == 0 ? semiBracket.substring(1) : semiBracket;

    }

    /**
     * X is treated as longitude (E/W) and Y as latitude (N/S), each in the compact format. For
     * example, (12156543, 2503456) gives "E121.56543° , N25.03456°".
     */
    public String formatCoordinatePair(int pX, int pY) {
        String x = null;
        String y = null;
        x = getHemisphereLetter(pX, 1) + formatCoordinateCompact(pX, false, 1);
        y = getHemisphereLetter(pY, 0) + formatCoordinateCompact(pY, false, 0);

        return x + " , " + y;
    }

    /**
     * Finds the engine voice language whose value equals this config's mode-dependent value and
     * selects it. Along the way it makes sure each visited language folder has its
     * short_silence.ogg.
     */
    private void applyVoiceLanguage(Config config) {
        final String config_value = getConfigValueByMode(config);

        for (int i = 0; i < getConfigManager().GetTotalVoiceLanguage(); i++) {
            final String voiceLanguage = getConfigManager().GetVoiceLanguageValueAt(i).getString();
            Log.d("TTS", "[" + i + "] voiceLanguage = " + voiceLanguage);
            final String dest = MobileApplication.rootPath + "Sound/" + voiceLanguage + "/short_silence.ogg";

            if (!new File(dest).exists()) {
                // 每個語音目錄需要一個 short_silence.ogg，缺少時從 assets 複製
                AssetManager assetMgr = appContext.getAssets();
                InputStream inputStream = null;
                OutputStream outputStream = null;

                try {
                    inputStream = assetMgr.open("short_silence.ogg");
                    File localFile = new File(dest);
                    outputStream = new FileOutputStream(localFile);
                    // Copies in 1024-byte chunks until read returns -1. An IOException is only
                    // printed, and the language loop carries on.
                    byte[] buff = new byte[1024];
                    while (true) {
                        int len = inputStream.read(buff);
                        if (len == -1) {
                            break;
                        }
                        outputStream.write(buff, 0, len);
                    }
                    outputStream.flush();

                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    // Both streams are closed in finally so a failed copy does not leave the asset
                    // or file open; a close failure is only printed.
                    try {
                        if (inputStream != null) {
                            inputStream.close();
                        }
                        if (outputStream != null) {
                            outputStream.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            // The loop stops at the matching language, so silence files are checked only for
            // languages up to and including the selected one.
            if (config_value.equals(voiceLanguage)) {
                getConfigManager().SetVoiceLanguageAt(i);
                break;
            }
        }
        // The Configuration set is refreshed after the engine selection so screens reading it see
        // the current state.
        ConfigManager.getInstance().getConfigs("Configuration").refresh();
        Log.d("TTS", "get Current Language[" + getConfigManager().GetCurrentVoiceLangIndex() + "]");
    }

    /**
     * Sends the speed and enabled pair for mode to the engine. The table is built on the first
     * call: mode 0 is (0, on), and modes 1 and 2 come from the debug config file when it is
     * readable, otherwise (50, off) and (250, on).
     */
    public void applyMotorMode(int mode) {
        if (this.motorModes == null) {
            this.motorModes = new SparseArray<>();
            this.motorModes.put(0, new MotorMode(0, true));
            final String configPath = MobileApplication.rootPath + "Config/MotorConfigDebug.txt";
            this.dataFile = new File(configPath);
            // canRead is false for a missing file as well as an unreadable one, so both cases use
            // the built-in values.
            if (!this.dataFile.canRead()) {
                this.motorModes.put(1, new MotorMode(50, false));
                this.motorModes.put(2, new MotorMode(250, true));
            } else {
                BufferedReader reader = null;
                String line1 = null;
                String line2 = null;

                try {
                    reader = new BufferedReader(new FileReader(configPath));
                    String currentLine = reader.readLine();

                    // Only the first two lines are kept; later lines are read and ignored.
                    while (currentLine != null) {
                        if (line1 == null) {
                            line1 = currentLine;
                        } else if (line2 == null) {
                            line2 = currentLine;
                        }

                        currentLine = reader.readLine();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    this.dataFile = null;
                    if (reader != null) {
                        try {
                            reader.close();
                        } catch (IOException e) {
                            Log.e("IOException", "clean up failure.");
                        }
                    }

                }

                String[] fields;
                if (line1 != null) {
                    // Each line is "speed,flag", and only a flag of exactly "0" means off. For
                    // example, "80,1" gives (80, on) and "80,0" gives (80, off). A line needs an
                    // integer and a second field, or parsing throws.
                    fields = line1.split(",");
                    int speed = Integer.parseInt(fields[0]);
                    boolean enabled = !"0".equals(fields[1]);
                    this.motorModes.put(1, new MotorMode(speed, enabled));
                }

                if (line2 != null) {
                    fields = line2.split(",");
                    int speed = Integer.parseInt(fields[0]);
                    boolean enabled = !"0".equals(fields[1]);
                    this.motorModes.put(2, new MotorMode(speed, enabled));
                }
            }
        }

        // Only keys 0, 1 and 2 are ever filled, so mode must be one of them; a file with fewer
        // than two lines leaves the later mode without an entry.
        this.dataFile = null;
        final MotorMode motorMode = this.motorModes.get(mode);
        getNaviEngine().SetMotorMode(motorMode.motorSpeed, motorMode.motorEnabled);
    }

    private boolean isSafeMode() {
        return safeMode;
    }

    /**
     * Returns true for any key except the five route-planning keys. For example, "volume" gives
     * true and "avoid_trail" gives false. applyChangedConfigs uses it as its filter.
     */
    private boolean isRoutePlanOption(String key) {
        final String avoidHightway = "avoid_highway";
        final String avoidTollStation = "avoid_toll_station";
        final String avoidTrail = "avoid_trail";
        final String avoidWaterway = "avoid_waterway";
        final String routePlanStyle = "route_plan_style";

        if (key.equals(avoidHightway) == false && key.equals(avoidTollStation) == false && key.equals(avoidTrail) == false && key.equals(avoidWaterway) == false) {
            return key.equals(routePlanStyle) == false;
        }

        return false;
    }

    /**
     * These finder wrappers turn a missing native string into "" so callers can store the result
     * without a null check.
     */
    private String getPoiCountryName(Polnav6.sdkPOIId id) {
        WCharPointer countryName = getDbFinder().GetPoiCountryName(id);
        return null == countryName ? "" : countryName.getString();
    }

    /**
     * The Point holds engine coordinates with x as longitude and y as latitude, as used by the
     * record-filling methods.
     */
    private String getLocCity(Point point) {
        WCharPointer city = getDbFinder().GetLocCity(point.x, point.y);
        return null == city ? "" : city.getString();
    }

    private String getLocHighCity(Point point) {
        WCharPointer highCity = getDbFinder().GetLocHighCity(point.x, point.y);
        return null == highCity ? "" : highCity.getString();
    }

    private String getLocLowCity(Point point) {
        WCharPointer lowCity = getDbFinder().GetLocLowCity(point.x, point.y);
        return null == lowCity ? "" : lowCity.getString();
    }

    private String getLocProvince(Point p) {
        WCharPointer province = getDbFinder().GetLocProvince(p.x, p.y);
        return null == province ? "" : province.getString();
    }

    private String getLocStreetName(Point p) {
        WCharPointer streetName = getDbFinder().GetLocStreetName(p.x, p.y);
        return null == streetName ? "" : streetName.getString();
    }

    public String getPoiHiCityName(Polnav6.sdkPOIId id) {
        WCharPointer hiCityName = getDbFinder().GetPoiHiCityName(id);
        return null == hiCityName ? "" : hiCityName.getString();
    }

    private String getPoiLowCityName(Polnav6.sdkPOIId id) {
        WCharPointer lowCityName = getDbFinder().GetPoiLowCityName(id);
        return null == lowCityName ? "" : lowCityName.getString();
    }

    private String getPoiProvinceName(Polnav6.sdkPOIId id) {
        WCharPointer provinceName = getDbFinder().GetPoiProvinceName(id);
        return null == provinceName ? "" : provinceName.getString();
    }

    /**
     * 從 PoiId 取得 PoiName
     * Get POI display name.
     */
    public String getPoiDisplayName(Polnav6.sdkPOIId id) {
        String displayName = null;

        WCharPointer poiName = getDbFinder().GetPoiName(id);
        // poiName為null時，使用 POI LocalID 當顯示名稱。

        displayName = null == poiName ? ("" + getDbFinder().GetPOILocalId(id)) : poiName.getString();

        return displayName;
    }

    /**
     * Get full address of POI.
     */
    public String getFullAddress(Polnav6.sdkPOIId id) {
        String displayName = null;

        // Unlike the name helpers above, this returns null when the finder has no full address.
        WCharPointer poiName = getDbFinder().GetFullAddr(id);

        displayName = null == poiName ? null : poiName.getString();

        return displayName;
    }

    /**
     * Returns null when the POI has no parking lot name; hasParkingLot relies on this.
     */
    public String getParkingLotName(Polnav6.sdkPOIId lbsPoiId) {

        WCharPointer parkingLotName = getDbFinder().GetLBSParkingLotName(lbsPoiId);
        return null == parkingLotName ? null : parkingLotName.getString();
    }

    /**
     * 從 PoiId 取得 PoiPoint
     * Get POI point.
     */
    public Point getPoiPoint(Polnav6.sdkPOIId id) {
        // Fills the shared carX/carY pair, then copies it into a new Point so the result survives
        // later calls.
        getDbFinder().GetPoiPt(id, carX, carY);
        return new Point(carX.get(), carY.get());
    }

    /**
     * 從 PoiId 取得 設定目的地使用的 poiPoint
     * Get POI route point.
     */
    public Point getPoiRoutePoint(Polnav6.sdkPOIId id) {
        // The point used when this POI is a route destination, which can differ from its display
        // point; fillFullRecord stores it in level and score.
        getDbFinder().GetPoiRoutePt(id, pointX, pointY);
        return new Point(pointX.get(), pointY.get());
    }

    /**
     * Get local id of POI.
     */
    public int getLocalId(Polnav6.sdkPOIId id) {
        int localId = getDbFinder().GetLocalId(id);
        return localId;
    }

    /**
     * Get POI icon code.
     */
    public int GetPoiIconCode(Polnav6.sdkPOIId id) {
        int iconCode = getDbFinder().GetPoiIconCode(id);
        return iconCode;
    }

    /**
     * Get POI sub category.
     */
    public int GetPoiSubCategory(Polnav6.sdkPOIId id) {
        int subCategory = getDbFinder().GetPoiSubCategory(id);
        return subCategory;
    }

    public String getPoiSubCategoryName(Polnav6.sdkPOIId id) {
        distanceStr.put(0);
        getDbFinder().GetPoiSubCategoryName(id, distanceStr);
        return distanceStr.getString();
    }

    public String getPoiCityName(Polnav6.sdkPOIId id) {
        distanceStr.put(0);
        getDbFinder().GetPoiCityName(id, distanceStr);
        return distanceStr.getString();
    }

    /**
     * Get poi telephone by PoiId.
     */
    public String getPoiPhoneNumber(Polnav6.sdkPOIId pid) {
        String phoneNumber = null;
        WCharPointer tmpName = getDbFinder().GetPoiPhoneNum(pid);
        phoneNumber = null == tmpName ? "" : tmpName.getString();
        return phoneNumber;
    }

    /**
     * Converts a native image to a bitmap.
     */
    public Bitmap toBitmap(Polnav6.fiImagePointer pointer) {
        // Copies a native image into a new ARGB_8888 bitmap, returning null for a null pointer.
        if (pointer == null) {
            return null;
        }
        int width = pointer.GetW();
        int height = pointer.GetH();
        // One int per pixel, so a 40 × 40 icon needs 1,600 ints; the native buffer must hold at
        // least width × height values.
        int[] pixels = new int[width * height];
        pointer.GetBuffer().get(pixels);
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * Looks in the primary cache first. On a miss it asks the engine for a square icon of
     * listIconSize pixels and caches the result under the subcategory.
     */
    public Bitmap getSubCategoryIcon(int subCategory) {
        Bitmap bitmap = BitmapCache.getInstance().getPrimaryBitmap(subCategory);
        if (bitmap == null) {
            Polnav6.CDbFinder dbFinder = getDbFinder();
            int size = this.listIconSize;
            bitmap = toBitmap(dbFinder.GetPoiSubCatIcon(subCategory, size, size));
            BitmapCache.getInstance().putPrimaryBitmap(subCategory, bitmap);
        }
        return bitmap;
    }

    /**
     * 先以 icon code 取圖示，取不到時改用子分類圖示
     */
    public Bitmap getPoiIcon(int iconCode, int subCategory) {
        // Icon code 0 skips the icon-code cache entirely. Both a 0 code and a null bitmap from the
        // engine fall through to the subcategory icon.
        Bitmap bitmap;
        if (iconCode != 0) {
            bitmap = BitmapCache.getInstance().getSecondaryBitmap(iconCode);
            if (bitmap == null) {
                Polnav6.CDbFinder dbFinder = getDbFinder();
                int size = this.listIconSize;
                bitmap = toBitmap(dbFinder.GetPoiIcon(iconCode, size, size));
                BitmapCache.getInstance().putSecondaryBitmap(iconCode, bitmap);
            }
        } else {
            bitmap = null;
        }
        return bitmap == null ? getSubCategoryIcon(subCategory) : bitmap;
    }

    /**
     * Both codes come from the finder, so the icon follows the same lookup order as getPoiIcon.
     */
    public Bitmap getPoiIconById(Polnav6.sdkPOIId id) {
        return getPoiIcon(getDbFinder().GetPoiIconCode(id), getDbFinder().GetPoiSubCategory(id));
    }

    /**
     * Select country
     */
    public void selectCountry(int countryIndex, boolean updateCities, boolean forceUpdate) {
        // 切換國家
        getDbFinder().SelectCountry(countryIndex);

        // updateCities refreshes the province and high-city flags. forceUpdate also resets the
        // city list, which in turn picks default cities through setDefaultCity.
        if (updateCities) {
            updateCityAvailability();
        }

        if (forceUpdate) {
            resetCityList();
        }
    }

    /**
     * Set country by current car position.
     */
    public boolean selectCountryByCar() {
        // Returns true whenever the car's country is known, and switches only when it differs from
        // the current one. It returns false when the car lies outside every known country.
        boolean result = false;

        int curCountryIndex = getCarCountryIndex();
        if (-1 != curCountryIndex) {
            if (getDbFinder().GetCountryId() != curCountryIndex) {
                selectCountry(curCountryIndex, true, false);
            }
            result = true;
        }

        return result;
    }

    public void startNavigation() {

        // Returns early when navigation is already running, so the start announcement is not
        // repeated.
        boolean bIsNavi = getNaviEngine().IsNavi();
        if (bIsNavi) {
            Log.d("PolnavApplication", "20260722 StartNavi ... IsNavi return");
            return;
        }

        getNaviEngine().StartNavi();

        if (getRoutePlanner().HasRoute()) {
            // The current leg index is total legs minus remaining legs. For example, 4 itinerary
            // legs with 3 remaining gives item 1 of the working itinerary.
            int startIndex = getRoutePlanner().GetItineraryCount() - getRoutePlanner().GetRemainingTripCount();
            RouteItem cur = (RouteItem) ItineraryManager.getInstance().getWorkingItinerary().getItems().get(startIndex);

            if (null != cur.getImageName()) {
                WCharPointer wStr = new WCharPointer(256);
                // The spoken text joins a fixed start-navigation phrase with the item's image name
                // and goes to the engine's irregular TTS prompt.
                String s = "開始導航，" + cur.getImageName();
                wStr.putString(s);
                getNaviEngine().PromptIrregularTTSVoice(wStr);
            }
        }
    }


    /**
     * Set route option.
     */
    public void setRouteOption(int invokeRouteRecal, int useDB, boolean avoidFreeway, boolean avoidFerry, boolean avoidRailroad, boolean dontPlan, boolean avoidUturn, boolean useBackwardRoads, boolean disableRoadsForTruck) {

        // Route styles 5 to 7 are reduced to 1 before reaching the planner. Style 5 turns on
        // avoid_highway and style 6 turns on avoid_toll_station through setConfigValue, which also
        // applies them; style 5 clears avoidFreeway and style 6 clears avoidFerry.
        if (useDB == 7) {
            useDB = 1;
        } else if (useDB == 5) {
            setConfigValue("route_plan_style", String.valueOf(1));
            setConfigValue("avoid_highway", "ON");
            useDB = 1;
            avoidFreeway = false;
        } else if (useDB == 6) {
            setConfigValue("route_plan_style", String.valueOf(1));
            setConfigValue("avoid_toll_station", "ON");
            useDB = 1;
            avoidFerry = false;
        }

        // The sixth, eighth and ninth options are passed as true whatever the caller gives.
        getRoutePlanner().SetRouteOption(invokeRouteRecal, useDB, avoidFreeway, avoidFerry, avoidRailroad, true, avoidUturn, true, true);
    }

    public void selectCurrentCity() {
        getDbFinder().City_SelectCurrentCity();
    }

    /**
     * Looks for a type-0 favorite with the POI's display name and subcategory, matching latitude
     * to the point's y and longitude to its x. These are the same keys findOrCreateFavorite stores
     * for a POI record.
     */
    public boolean isFavorite(Polnav6.sdkPOIId id) {
        final FavoriteDao favoriteDao = dataManager.getFavoriteDao();
        final String address = getPoiDisplayName(id);
        final int subCategory = this.GetPoiSubCategory(id);
        final Point point = this.getPoiPoint(id);
        final int sortOrder = point.x;
        final int priority = point.y;

        final PoiItem result = (PoiItem) favoriteDao.queryBuilder()
                .where(FavoriteDao.Properties.name.eq(address),
                        FavoriteDao.Properties.type.eq(0),
                        FavoriteDao.Properties.subCategoryEnum.eq(subCategory),
                        FavoriteDao.Properties.latitude.eq(priority),
                        FavoriteDao.Properties.longitude.eq(sortOrder))
                .limit(1).unique();
        return result != null;
    }

    public boolean isAlwaysDisabled() {
        return false;
    }

    /**
     * Maps the strategy numbers used by setRouteOption to localized labels. Strategy 2 and any
     * number outside 0 to 7 give null.
     */
    public String getRouteStrategyName(int routeStrategy) {
        Context context = appContext;

        switch (routeStrategy) {
            case 0:
                return context.getResources().getString(R.string.shorter_distance);
            case 1:
                return context.getResources().getString(R.string.faster_time);
            case 3:
                return context.getResources().getString(R.string.nation_hw_no_1);
            case 4:
                return context.getResources().getString(R.string.nation_hw_no_2);
            case 5:
                return context.getResources().getString(R.string.avoid_highway);
            case 6:
                return context.getResources().getString(R.string.avoid_toll_station);
            case 7:
                return context.getResources().getString(R.string.multi_route);
        }

        return null;
    }

    /**
     * Ignored while setMapPosition holds the lock. Otherwise it resets the car rate from the
     * height scale before resizing, so the car stays at the same share of the new height.
     */
    public void setMapSize(float rate, float gpcPixel) {
        if (mapSizeLocked) {
            return;
        }

        setCarScale(getHeightScale());

        super.setMapViewPanelSize(0, 0, rate, gpcPixel);
        redraw();
    }

    /**
     * Honors the same lock. After resizing, the car marker scale is recomputed from the new height
     * and width scales before the redraw.
     */
    @Override
    public void setMapViewPanelSize(int x, int y, float width, float height) {
        if (mapSizeLocked) {
            return;
        }
        super.setMapViewPanelSize(x, y, width, height);
        updateCarMarkerScale();
        redraw();
    }

    /**
     * 螢幕座標 -> 經緯度座標
     */
    public Point devToWorld(int x, int y) {
        // Screen pixels to world coordinates, read through the shared carX/carY pair.
        getMapViewPanel().Dev2World(x, y, carX, carY);
        return new Point(carX.get(), carY.get());
    }

    /**
     * 經緯度座標 -> 螢幕座標
     */
    public Point worldToDevice(int x, int y) {
        getMapViewPanel().World2Dev(x, y, devX, devY);
        return new Point(devX.get(), devY.get());
    }

    public double getZoomScale() {
        return getMapViewPanel().GetZoomScale();
    }

    /**
     * A scale of 0 leaves the current car position rate untouched; only the width rate is always
     * set.
     */
    public void setCarWidthAndScale(float carWidth, float scale) {
        getMapViewPanel().SetCarWidthPositionRate(carWidth);

        if (scale != 0) {
            getMapViewPanel().SetCarPositionRate(scale);
        }
    }

    /**
     * The rate is the speed scale divided by the scaled map height. For example, 266 / (1.0 ×
     * 1000) = 0.266. The holder and the map panel are updated together so they agree.
     */
    public void setCarScale(float pPercent) {
        float scale = pPercent * MobileApplication.mapHeight;
        float carPositionRate = getCommonConfigures().getSpeedScale() / scale;
        getCommonConfigures().setCarPositionRate(carPositionRate);
        getMapViewPanel().SetCarPositionRate(carPositionRate);
    }

    /**
     * Computes the sizes for the mode, then pushes them to the engine and stores them in
     * symbolSize.
     */
    public void setIconSize(int sizeMode) {
        applySizeConfig(buildSizeConfig(sizeMode));
    }

    /**
     * 依 icon size 模式計算地圖符號大小
     */
    private MapSymbolSize buildSizeConfig(int modeIndex) {
        // While Android Auto is connected and in the foreground, its surface sizing is used
        // instead of the phone's density.
        if (AndroidAutoManager.getInstance().isConnected2() && AndroidAutoManager.getInstance().isAutoForeground()) {
            return buildAndroidAutoSizeConfig(modeIndex);
        }

        // Symbols scale with 0.75 of the display density. For example, density 2 gives a factor of
        // 1.5.
        final float gdp = displayMetrics.density * 0.75f;

        // Bird view means heading state 2 with the map locked to the car. In that view, street
        // widths depend on orientation and are narrower than in the other views.
        final boolean isBirdScreen = getMapViewPanel().GetHeadingState() == 2 && getMapViewPanel().IsLock();
        final int orientation = appContext.getResources().getConfiguration().orientation;

        float iconBase;
        float streetWidthRatio;
        float streetTextRatio;
        // Modes 0, 1 and 2 map to small, medium and large bases of 36, 42 and 48; any other mode
        // uses the medium icon with plain ratios.
        switch (modeIndex) {
            case 0:
                iconBase = 36f;
                streetWidthRatio = isBirdScreen ? (orientation == Configuration.ORIENTATION_LANDSCAPE) ? 0.5f : 0.4f : 1.25f;
                streetTextRatio = 1f;
                break;
            case 1:
                iconBase = 42f;
                streetWidthRatio = isBirdScreen ? (orientation == Configuration.ORIENTATION_LANDSCAPE) ? 1f : 0.7f : 2f;
                streetTextRatio = 1.2f;
                break;
            case 2:
                iconBase = 48f;
                streetWidthRatio = isBirdScreen ? (orientation == Configuration.ORIENTATION_LANDSCAPE) ? 1.5f : 0.9f : 2.2f;
                streetTextRatio = 1.4f;
                break;
            default:
                iconBase = 42f;
                streetWidthRatio = 1f;
                streetTextRatio = 1.2f;
                break;
        }

        // For example, mode 1 at density 2 gives 42 × 1.5 = 63 pixels for icons and (int)(63 ×
        // 0.75) = 47 for road signs.
        final float iconSize = iconBase * gdp;
        int sizeIcon = (int) iconSize;
        int roadSignImageSize = (int) (iconSize * 0.75f);

        // 車頭上方模式依鳥瞰角度調整
        final float setBirdViewResult = isBirdScreen ? (float) ((getMapViewPanel().GetBirdViewAngle() - 25.0f) * 0.011 + 1.0) * 1f : 1f;
        // Zoom factor = (zoom − 0.2)² + 1, capped at 1.2. For example, zoom 0.5 gives 0.3² + 1 =
        // 1.09, and zoom 1 gives 1.64, which is capped to 1.2.
        final float setScaleResult = getMapViewPanel().GetZoomScale() - 0.2f;
        final float setScaleTextResult = setScaleResult * setScaleResult + 1f;
        final float setScaleTextStreetResult = setScaleTextResult > 1.2f ? 1.2f : setScaleTextResult;

        // The bird-view factor is (angle − 25) × 0.011 + 1, so a 45° angle gives 1.22. The street
        // width ratio is the base ratio × density factor × bird factor × zoom factor.
        return new MapSymbolSize(sizeIcon, streetWidthRatio * gdp * setBirdViewResult * setScaleTextStreetResult, streetTextRatio, roadSignImageSize, 1f);
    }

    /**
     * The same table as buildSizeConfig, but icon sizes are not scaled by phone density, since
     * they are drawn on the car display's surface.
     */
    private MapSymbolSize buildAndroidAutoSizeConfig(int modeIndex) {
        final boolean isBirdScreen = getMapViewPanel().GetHeadingState() == 2 && getMapViewPanel().IsLock();
        final int orientation = appContext.getResources().getConfiguration().orientation;

        float iconBase;
        float streetWidthRatio;
        float streetTextRatio;
        switch (modeIndex) {
            case 0:
                iconBase = 36f;
                streetWidthRatio = isBirdScreen ? (orientation == Configuration.ORIENTATION_LANDSCAPE) ? 0.5f : 0.4f : 1.25f;
                streetTextRatio = 1f;
                break;
            case 1:
                iconBase = 42f;
                streetWidthRatio = isBirdScreen ? (orientation == Configuration.ORIENTATION_LANDSCAPE) ? 1f : 0.7f : 2f;
                streetTextRatio = 1.2f;
                break;
            case 2:
                iconBase = 48f;
                streetWidthRatio = isBirdScreen ? (orientation == Configuration.ORIENTATION_LANDSCAPE) ? 1.5f : 0.9f : 2.2f;
                streetTextRatio = 1.4f;
                break;
            default:
                iconBase = 42f;
                streetWidthRatio = 1f;
                streetTextRatio = 1.2f;
                break;
        }

        final float iconSize = iconBase * 1f;
        int sizeIcon = (int) iconSize;
        int roadSignImageSize = (int) (iconSize * 0.75f);

        final float setBirdViewResult = isBirdScreen ? (float) ((getMapViewPanel().GetBirdViewAngle() - 25.0f) * 0.011 + 1.0) * 1f : 1f;
        final float setScaleResult = getMapViewPanel().GetZoomScale() - 0.2f;
        final float setScaleTextResult = setScaleResult * setScaleResult + 1f;
        final float setScaleTextStreetResult = setScaleTextResult > 1.2f ? 1.2f : setScaleTextResult;

        // The smaller surface side is tested against 530 and 770, but every branch yields
        // isBirdScreen, so enlarge equals isBirdScreen for any surface size.
        final int checkWidthHeight = Math.min(AndroidAutoManager.getInstance().getSurfaceWidth(), AndroidAutoManager.getInstance().getSurfaceHeight());
        final boolean enlarge = checkWidthHeight <= 530 ? isBirdScreen : checkWidthHeight <= 770 ? isBirdScreen : isBirdScreen;
        // Bird view doubles the street width ratio, and other views use three quarters of it. For
        // example, mode 1 in landscape bird view gives 2.0, and mode 1 outside bird view gives
        // 1.5.
        final float streetWidthRatioAAIcon = enlarge ? streetWidthRatio * 2f : streetWidthRatio * 0.75f;

        return new MapSymbolSize(sizeIcon, streetWidthRatioAAIcon * 1f * setBirdViewResult * setScaleTextStreetResult, streetTextRatio, roadSignImageSize, 1f);
    }

    /**
     * Stores the set and pushes every size to the engine's config manager, then resets the scale
     * thresholds that depend on whether the map follows the car.
     */
    public void applySizeConfig(MapSymbolSize config) {
        getConfigManager().SetFlatStreetLabel(false, false);

        symbolSize = config;

        getConfigManager().SetPOISizeOnMap(config.sizeIcon);
        getConfigManager().SetStreetWidthRatio(config.streetWidthRatio);
        getConfigManager().SetStreetTextRatio(config.streetTextRatio);
        getConfigManager().SetRoadSignImageSize(config.roadSignSize);
        getConfigManager().SetTurnArrowRatio(config.turnArrowRatio);

        // Speed cameras show below scale 3; when the map is locked to the car, they show below
        // scale 20.
        getConfigManager().SetSpeedCamShowBelowScale(3.0f);
        if (getMapViewPanel().IsLock()) {
            getConfigManager().SetSpeedCamShowBelowScale(20.0f);
        }

        // POI names are drawn only when the map is not locked to the car.
        getConfigManager().SetShowPoiNameOnMap(!getMapViewPanel().IsLock());
        getConfigManager().SetHideOnewayAboveScale(1.0f);
        getConfigManager().SetHideGeoNameAboveScale(0.4f);
        getConfigManager().SetHideTurnAboveScale(100.0f);
    }

    public MapSymbolSize getSizeConfig() {
        return symbolSize;
    }

    /**
     * Reads display_3d directly from the stored configs. "ON" in any case gives landmark state 2
     * with buildings on; a missing config or any other value gives state 0 with buildings off.
     */
    public void applyLandmarkDisplay() {
        Config config = ConfigManager.getInstance().findConfig("Configuration", "display_3d");
        boolean isOn;
        if (config != null) {
            isOn = config.getValue().equalsIgnoreCase("ON");
        } else {
            isOn = false;
        }
        if (isOn) {
            getConfigManager().Set3DLandmarkDisplayState(2);
        } else {
            getConfigManager().Set3DLandmarkDisplayState(0);
        }
        getConfigManager().SetIs3DBuildingDisplayed(isOn);
    }

    /**
     * get Config value by config mode.
     */
    public String getConfigValueByMode(Config config) {
        // In config mode 0, a config whose own mode is 0 gives its value and any other gives its
        // summary; in every other config mode the value is used. A null config gives null.
        final int mode = getConfigMode();

        String result = null;
        if (null != config) {
            if (mode == 0) {
                Integer config_mode = config.getMode();
                if (0 == config_mode) {
                    result = config.getValue();
                } else {
                    result = config.getSummary();
                }
            } else {
                result = config.getValue();
            }
        }

        return result;
    }

    /**
     * Get config int value.
     */
    public int getConfigInt(Config config, int defaultValue) {
        // A non-numeric or missing value falls back to the default. For example, "abc" with
        // default 2 gives 2, and "5" gives 5.
        int result = defaultValue;

        String valueStr = getConfigValueByMode(config);
        if (null != valueStr) {
            try {
                result = Integer.parseInt(valueStr);
            } catch (NumberFormatException e) {
            }
        }

        return result;
    }

    /**
     * Get config boolean value.
     */
    public boolean getConfigBool(Config config) {
        // True only for "ON" in any letter case; a missing value gives false.
        boolean result = false;

        String valueStr = getConfigValueByMode(config);
        if (null != valueStr) {
            result = valueStr.equalsIgnoreCase("ON");
        }

        return result;
    }

    /**
     * The value must be numeric, since parseInt throws otherwise; a null value gives false.
     */
    public boolean isConfigSetToOne(Config config) {
        String valueStr = getConfigValueByMode(config);
        if (null != valueStr) {
            return 1 == Integer.parseInt(valueStr);
        }
        return false;
    }

    /**
     * Wraps the region name in a native wide string for the engine.
     */
    public void addPurchaseRegion(String region) {
        getNaviEngine().AddPurchaseRegion(new WCharPointer(region));
    }

    /**
     * Applies only configs marked dirty whose key is not one of the five route-planning keys, and
     * only when the whole set is dirty.
     */
    public void applyChangedConfigs(Configs configs) {
        if (configs.getDirtyState() > 0) {
            for (Config config : configs.getAll()) {
                if (config.getDirtyState() > 0 && isRoutePlanOption(config.getKey())) {
                    applyConfig(config);
                }
            }
        }
    }

    /**
     * With force, every config in the set is applied whatever its dirty state;
     * resetToFactorySetting uses this.
     */
    public void applyConfigs(Configs configs, boolean force) {
        if (configs.getDirtyState() > 0 || force) {
            for (Config config : configs.getAll()) {
                if (config.getDirtyState() > 0 || force) {
                    applyConfig(config);
                }
            }
        }
    }

    /**
     * Dispatches on the config's key and pushes its value to the engine or local state. Keys it
     * does not know are ignored. Several keys are matched by prefix, so any key starting with poi_
     * goes to applyPoiConfig.
     */
    public void applyConfig(Config config) {
        final String configKey = config.getKey();

        // Turn bubbles are switched off on every apply, whichever key is being handled.
        getConfigManager().SetShowTurnBubble(false);

        if (configKey.equals("coordinate_format")) {
            coordinateFormat = getConfigInt(config, 0);

        } else if (configKey.equals("mute")) {
            final boolean isSoundOff = getConfigBool(config);
            // native 的靜音參數與設定值相反
            getConfigManager().SetVolumeMute(!isSoundOff);
            // The holder keeps the setting's own meaning (true means sound off), not the inverted
            // value sent to the engine.
            commonConfigures.setMuted(isSoundOff);

        } else if (configKey.equals("volume")) {
            // A missing or bad value means 100. Setting the level notifies every volume listener
            // before the engine volume and the holder are updated.
            final int volume = getConfigInt(config, 100);
            setVolumeLevel(volume);
            setVolume(volume);
            commonConfigures.setVolumeValue(volume);

        } else if (configKey.equals("set_as_alarm_type")) {
            // Nothing to apply for this key.
        } else if (configKey.equals("voice_language")) {
            applyVoiceLanguage(config);
        } else if (configKey.equals("unit")) {
            // Distance unit index, default 0, passed straight to the engine.
            int unit = this.getConfigInt(config, 0);
            this.getConfigManager().SetUnitDistance(unit);
        } else if (configKey.equals("time_format")) {
            int unit = this.getConfigInt(config, 0);
            this.getConfigManager().SetUnitTime(unit);

        } else if (configKey.startsWith("poi_")) {
            this.applyPoiConfig(config);
        } else if (configKey.startsWith("display_all_poi")) {
            this.getConfigManager().SetPOIShowOnMap(this.getConfigBool(config));
        } else if (configKey.equals("day_night_mode")) {
            getConfigManager().SetDayNightMode(getConfigInt(config, 0));
        } else if (configKey.equals("day_night_skin")) {
            // The same value sets both the day and the night skin.
            getConfigManager().SetCurrentDaySkin(getConfigInt(config, 0));
            getConfigManager().SetCurrentNightSkin(getConfigInt(config, 0));

        } else if (configKey.equals("icon_size")) {
            // The font size is fixed at 2 before the icon size mode is applied. The mode defaults
            // to 2 (large), and setIconSize recomputes all symbol sizes.
            this.getConfigManager().SetDisplayFontSize(2);
            this.setIconSize(this.getConfigInt(config, 2));
        } else if (configKey.equals("Hint")) {
            hintTimeoutEnabled = this.getConfigBool(config);
        } else if (configKey.equals("safe_mode")) {
            safeMode = getConfigBool(config);
        } else if (configKey.equals("safe_mode_speed_limits")) {
            // Index into speedLimitOffsets, default 2 (20); it must stay in 0..3 for
            // isSafetyProhibit.
            safeModeSpeedLimits = this.getConfigInt(config, 2);
        } else if (configKey.equals("map_orientation")) {
            // Vehicle heading state, default 2; buildSizeConfig treats heading state 2 on a locked
            // map as bird view.
            this.getConfigManager().SetVehicleHeadingState(this.getConfigInt(config, 2));
        } else if (configKey.equals("auto_zoom")) {
            getConfigManager().SetIsAutoZoomOn(this.getConfigBool(config));
        } else if (configKey.equals("intersection_zoom_in")) {
            getConfigManager().EnableApproachingView(getConfigBool(config));

        } else if (configKey.equals("split_screen")) {
            getConfigBool(config);

        } else if (configKey.equals("over_speed_hint")) {
            this.getConfigManager().EnableSpeedAlert(this.getConfigBool(config));

        } else if (configKey.equals("over_speed_limits")) {
            getConfigManager().SetSpeedAlertType(getConfigInt(config, 0));

        } else if (configKey.equals("fixed_speed_camera_hint")) {
            // The four camera keys set sound for camera types 0 to 3 one by one; each also turns
            // the camera visuals on.
            this.getConfigManager().SetTypeSpeedCameraSound(0, this.getConfigBool(config));
            this.getConfigManager().SetSpeedCameraVisual(true);
        } else if (configKey.equals("portable_speed_camera_hint")) {
            this.getConfigManager().SetTypeSpeedCameraSound(1, this.getConfigBool(config));
            this.getConfigManager().SetSpeedCameraVisual(true);
        } else if (configKey.equals("interval_speed_camera_hint")) {
            this.getConfigManager().SetTypeSpeedCameraSound(2, this.getConfigBool(config));
            this.getConfigManager().SetSpeedCameraVisual(true);
        } else if (configKey.equals("traffic_enforcement_camera_hint")) {
            this.getConfigManager().SetTypeSpeedCameraSound(3, this.getConfigBool(config));
            this.getConfigManager().SetSpeedCameraVisual(true);
        } else if (configKey.equals("speed_camera_distance")) {
            this.getConfigManager().SetSpeedCameraDistance(this.getConfigInt(config, 2));
        } else if (configKey.equals("destination_guidance")) {
            this.getMapViewPanel().SetDrawGuideLine(this.getConfigBool(config));
        } else if (configKey.equals("location_provider")) {
            // The position mode is set only when the GPS setup object already exists; otherwise
            // the key is ignored.
            GpsSetup gpsSetup = MobileApplication.gpsSetup;
            if (gpsSetup != null) {
                gpsSetup.setPositionMode2(this.getConfigInt(config, 0));
            }

        } else if (configKey.equals("config_itinerary_transfer")) {
            Log.d("PolnavApplication", "KEY_CONFIG_ITINERARY_TRANSFER=" + getConfigBool(config));
            // Logs and applies the sharing flag; the realtime tracker below works the same way.
            ItinerarySharingManager.INSTANCE.setEnabled(getConfigBool(config));

        } else if (configKey.equals("config_realtime_tracker")) {
            Log.d("PolnavApplication", "KEY_CONFIG_REALTIME_TRACKER=" + getConfigBool(config));
            RealtimeTrackerManager.INSTANCE.setEnabled(getConfigBool(config));

        } else if (configKey.equals("on_prohibited_roads_alert")) {
            final boolean isOn = getConfigBool(config);

            Log.d("PolnavApplication", "KEY_ON_PROHIBITED_ROADS_ALERT=" + isOn);
            getConfigManager().SetPromptOnProhibitedRoads(isOn);
        }

    }

    /**
     * Every "Towards" in the name is replaced by the localized word. Since replaceAll treats the
     * first argument as a regular expression, the match is literal only because "Towards" has no
     * special characters.
     */
    public String translateTowards(String name) {
        translated = name;
        translated = name.replaceAll("Towards", ResourceHelper.getInstance().getString(R.string.towards_chinese));
        return translated;
    }

    /**
     * Returns the last hex digit of the value.
     */
    public int getLastHexDigit(int mode) {
        // For example, 419 is "1a3" in hex and gives 3; -1 is "ffffffff" and gives 15.
        final String str = Integer.toHexString(mode);
        int result = Integer.parseInt(str.substring(str.length() - 1), 16);
        return result;
    }

    public int getDisplayMode() {
        return displayMode;
    }

    /**
     * Changing the display mode also notifies the volume listeners with the current volume level.
     */
    public void setDisplayMode(int displayMode) {
        this.displayMode = displayMode;
        notifyVolumeChanged();
    }

    public int getVolumeLevel() {
        return volumeLevel;
    }

    /**
     * Every store notifies all registered TtsCallbacks, even when the level is unchanged.
     */
    public void setVolumeLevel(int volumeLevel) {
        this.volumeLevel = volumeLevel;
        this.notifyVolumeChanged();
    }

    /**
     * Axis 0 gives N or S and axis 1 gives E or W. Zero counts as S or W, and any other axis gives
     * null.
     */
    public String getHemisphereLetter(int coordinate, int axisHint) {
        String result = null;

        if (0 == axisHint) {
            result = 0 < coordinate ? "N" : "S";
        } else if (1 == axisHint) {
            result = 0 < coordinate ? "E" : "W";
        }

        return result;
    }

    /**
     * 解析度分秒格式的座標字串，回傳乘上 100000 的值；格式錯誤時回傳負值
     */
    public int parseCoordinate(String text, int axis) {
        // For example, 25°30'36" has the degree mark at 2, the minute mark at 5 and the seconds
        // mark at 8. Seconds give 36/60 = 0.6 minutes and minutes 30/60 = 0.5, so the value is 25
        // + (0.6 + 30) / 60 = 25.51, returned as 2551000. Seconds ≥ 60 return -3 and minutes ≥ 60
        // return -2.
        int degreeIndex = text.indexOf("°");
        int minuteIndex = text.indexOf("'");
        int secondIndex = text.indexOf("\"");
        double value = 0.0;
        double seconds;
        if (secondIndex > -1) {
            seconds = Double.parseDouble(text.substring(minuteIndex + 1, secondIndex)) / 60.0;
            if (seconds >= 1.0) {
                return -3;
            }
        } else {
            seconds = 0.0;
        }
        double minutes;
        if (minuteIndex > -1) {
            minutes = Double.parseDouble(text.substring(degreeIndex + 1, minuteIndex)) / 60.0;
            if (minutes >= 1.0) {
                return -2;
            }
        } else {
            minutes = 0.0;
        }
        // Without a degree mark the result is 0. Non-numeric pieces make parseDouble throw.
        if (degreeIndex > -1) {
            double minuteValue = minuteIndex > -1 ? Double.parseDouble(text.substring(degreeIndex + 1, minuteIndex)) : minutes;
            value = Double.parseDouble(text.substring(0, degreeIndex)) + (seconds + minuteValue) / 60.0;
            // The negated comparisons also reject NaN. Latitude must be within 0 to 90 and
            // longitude within 0 to 180, or -1 is returned.
            if (axis == 0 && (!(value >= 0.0) || !(value <= 90.0))) {
                return -1;
            }
            if (axis == 1 && (!(value >= 0.0) || !(value <= 180.0))) {
                return -1;
            }
        }
        // The cast truncates toward zero, so fractions below 0.00001° are dropped.
        return (int) (value * 100000.0);
    }

    public boolean isDataDirReady() {
        return new File(MobileApplication.dataDirPath).isDirectory();
    }

    /**
     * True only when the data directory exists and the config mode is 1.
     */
    public boolean isDataDirMotor() {
        return isDataDirReady() && 1 == getConfigMode();
    }

    /**
     * Clears the finder's city list and picks default selections again for the current country.
     */
    public void resetCityList() {
        getDbFinder().City_ResetCityList();
        setDefaultCity();
    }

    /**
     * 主要用於註冊通過 ETC 後的相關流程
     */
    public void registerEtcCallback() {
        final ItineraryManager itineraryManager = ItineraryManager.getInstance();

        // The callback runs for each toll point the engine reports. The ETC array is kept in
        // etcInfo, and a payment is added to the itinerary only when a qualifying purchase exists,
        // the toll was not already collected, the report is not fake and the amount field is above
        // 0.
        final Polnav6.PassingETCFUNC callback = new Polnav6.PassingETCFUNC() {
            @Override
            public void call(Polnav6.sdkETCInfo_S pSdkETCInfo, boolean isCollected) {
                etcInfo = pSdkETCInfo.getInfo();

                if ((PurchaseInfoManager.getInstance().getPurchaseInfo().hasItemType(7)
                        || PurchaseInfoManager.getInstance().hasPremiumForever()
                        || PurchaseInfoManager.getInstance().isFeature22Purchased())
                        && !isCollected
                        && !pSdkETCInfo.bIsFake()
                        && Float.parseFloat(etcInfo[6]) > 0.0f) {
                    // Both fields are parsed as floats; a field that is not numeric makes the
                    // callback throw.
                    itineraryManager.addFreewayPayment(Float.parseFloat(etcInfo[5]));
                }
            }
        };

        getNaviEngine().RegisterPassingETCFunc(callback);
    }

    /**
     * add quick menu item
     **/
    public void addQuickMenuItem() {
        // Merges the default menu items from the summary into the current value, skipping
        // duplicates and stopping at 6 entries. For example, "a,b" with summary "b,c,d" gives
        // "a,b,c,d", and a value of five entries gains only one. The quick_menu config must exist.
        Config config = findConfig("quick_menu");
        String[] summaryValues = config.getSummary().split(",");

        List<String> origList = new ArrayList<String>(Arrays.asList(config.getValue().split(",")));
        StringBuilder builder = new StringBuilder();

        // 比較並加入不重複的值
        for (String newValue : summaryValues) {
            if (!origList.contains(newValue) && origList.size() < 6) {
                origList.add(newValue);
            }
        }

        // 重新組回以逗號分隔的字串
        for (String str : origList) {
            // The first list element is written without a leading comma and every later one with a
            // comma before it.
            if (origList.indexOf(str) == 0) {
                builder.append(str);
                continue;
            }
            builder.append(",");
            builder.append(str);
        }

        setConfigValue("quick_menu", builder.toString());
    }

    /**
     * 替換指定名稱的 ConfigValue，並且啟動 dirty
     */
    public void setConfigValue(String key, String value) {
        // The key must exist, since the config is used without a null check. Dirty state 3 marks
        // the row changed, the set is refreshed, and the value is applied at once.
        Config config = findConfig(key);
        config.setValue(value);
        config.setDirtyState(3);

        ConfigManager.getInstance().getConfigs("Configuration").refresh();
        applyConfig(config);
    }

    public String getQuickMenuValue() {
        Config config = findConfig("quick_menu");
        String result = null;

        if (null != config) {
            result = config.getValue();
        }

        return result;
    }

    /**
     * Returns null when the database or its config DAO is not available, and otherwise the single
     * row with this key. unique also gives null when no row matches.
     */
    public Config findConfig(String key) {
        DatabaseManager manager = dataManager;
        if (manager == null) {
            return null;
        }
        DbConfigDao configDao = manager.getDbConfigDao();
        if (configDao == null) {
            return null;
        }
        return (Config) configDao.queryBuilder().where(DbConfigDao.Properties.key.eq(key)).unique();
    }

    /**
     * Posting with a zero delay runs the redraw on the main thread once the current main-thread
     * work finishes, from any calling thread.
     */
    public void redrawLater() {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                redraw();
            }
        }, 0);
    }

    /**
     * Fills an APT record (type 4) at the given point, with x as sort order and y as priority. The
     * text is split on ", ": for example, "Block A, Taipei" gives the label "Taipei" and the icon
     * name "Block A". A name without ", " leaves the label empty and uses the whole name as the
     * icon name.
     */
    public void fillRecordFromApt(PoiMarker record, InterestPoiFtsResultListItemAdapterContext.AptInformation info, Point point) {
        record.setIndex(4);
        record.setSortOrder(point.x);
        record.setPriority(point.y);

        String name = info.b;
        String[] nameArr = name.split(", ");
        String locationStr = nameArr.length > 1 ? nameArr[1] : "";
        String iconName = nameArr.length > 0 ? nameArr[0] : locationStr;

        record.setLabel(locationStr);
        record.setSummary(name);
        record.setIconName(iconName);
    }

    /**
     * The same split as fillRecordFromApt, applied to the search item's city text.
     */
    public void fillRecordFromAddressItem(PoiMarker record, SearchScreen.AddressPointItem info, Point point) {
        record.setIndex(4);
        record.setSortOrder(point.x);
        record.setPriority(point.y);

        String name = info.city;
        String[] nameArr = name.split(", ");
        String locationStr = nameArr.length > 1 ? nameArr[1] : "";
        String iconName = nameArr.length > 0 ? nameArr[0] : locationStr;

        record.setLabel(locationStr);
        record.setSummary(name);
        record.setIconName(iconName);
    }

    /**
     * The label is the high city and the summary is "low, high". A missing low city repeats the
     * high-city name; a missing high city gives "".
     */
    public void fillRecordFromAddressPoint(PoiMarker record, Polnav6.sdkAddressPointId id, Point point) {
        record.setIndex(4);
        record.setSortOrder(point.x);
        record.setPriority(point.y);

        WCharPointer highCity = getDbFinder().GetAddressPointHighCityName(id);
        String highCityName = highCity != null ? highCity.getString() : "";

        WCharPointer lowCity = getDbFinder().GetAddressPointLowCityName(id);
        String lowCityName = lowCity != null ? lowCity.getString() : highCityName;

        String summary = lowCityName + ", " + highCityName;
        record.setLabel(highCityName);
        record.setSummary(summary);
        record.setIconName(lowCityName);
    }

    /**
     * Fills a record for a map point of the given type. The point's x and y go to sort order and
     * priority, and also to level and score for every type except 4. The location fields come from
     * finder lookups at that point.
     */
    public void fillRecordFromPoint(PoiMarker record, Point point, int type) {

        record.setIndex(type);

        record.setSortOrder(point.x);
        record.setPriority(point.y);

        // Type 4 records keep level and score unset, matching findOrCreateNamedRecord's rule for
        // types 0 and 4.
        if (type != 4) {
            record.setLevel(point.x);
            record.setScore(point.y);
        }

        if (type == 2 || type == 8) {
            // 目前游標所選的道路
            WCharPointer name = getMapViewPanel().GetSelectedObjectText();
            record.setAddress(adjustRoadName(name));
            record.setGroupId((long) getMapViewPanel().GetSelectedStreetLocalId());
        }

        // Type 5 stores the coordinates as text. For example, (12156543, 2503456) gives "E
        // 121.56543° , N 025.03456°", with group id -99.
        if (type == 5) {
            float longitude = (float) point.x / 1E5f;
            float latitude = (float) point.y / 1E5f;

            String lati = "N";
            if (latitude < 0) {
                lati = "S";
            }

            String longi = "E";
            if (longitude < 0) {
                longi = "W";
            }

            lati += " " + String.format(Locale.US, "%09.5f", Math.abs(latitude)) + "\u00b0";
            longi += " " + String.format(Locale.US, "%09.5f", Math.abs(longitude)) + "\u00b0";

            String coordinate = longi + " , " + lati;
            Log.d("20261015", "saveInfoToRecord name = " + coordinate);

            record.setAddress(coordinate);
            record.setGroupId(-99L);
        }

        // Street, country, province, high city, city and low city are taken at the point itself,
        // each "" when the finder has none.
        record.setImageUrl(getLocStreetName(point));
        record.setDescription(getLocCountry(point));
        record.setProvider(getLocProvince(point));
        record.setLabel(getLocHighCity(point));
        record.setSummary(getLocCity(point));
        record.setIconName(getLocLowCity(point));

        // POI-only fields are cleared so a reused record keeps nothing from an earlier POI.
        record.setPhone(null);
        record.setAlias(null);
        record.setTag(null);
        record.setTitle(null);

        record.setRating(0);
        record.setWeight(0);
        record.setOpeningHours(null);
    }

    /**
     * Fills a POI record (type 0) from a search result. The display and route positions come from
     * the item; the names, subcategory, full address and local id come from the finder. The POI's
     * own point is looked up only to find its street name.
     */
    public void fillSearchRecord(PoiMarker record, SearchScreen.PoiItem info, Polnav6.sdkPOIId id) {
        record.setAddress(info.name);
        record.setIndex(0);
        Point point = getPoiPoint(id);
        record.setSortOrder(info.position.x);
        record.setPriority(info.position.y);
        record.setLevel(info.routePosition.x);
        record.setScore(info.routePosition.y);

        record.setDescription(getPoiCountryName(id));
        record.setProvider(getPoiProvinceName(id));
        record.setLabel(getPoiHiCityName(id));
        record.setSummary(info.city);
        record.setIconName(getPoiLowCityName(id));
        record.setImageUrl(getLocStreetName(point));

        record.setPhone(info.category);
        record.setAlias(info.address);
        record.setTag(info.phone);

        record.setTitle(getPoiDisplayName(id));
        record.setRating(info.iconCode);
        record.setWeight(GetPoiSubCategory(id));
        record.setOpeningHours(getFullAddress(id));
        record.setGroupId((long) getDbFinder().GetLocalId(id));
    }

    /**
     * Same field layout as fillSearchRecord, reading the list item's single-letter fields as they
     * stand.
     */
    public void fillPoiRecord(PoiMarker record, InterestPoiFtsResultListItemAdapterContext.PoiInformation info, Polnav6.sdkPOIId id) {
        record.setAddress(info.a);
        record.setIndex(0);

        Point point = getPoiPoint(id);
        record.setSortOrder(info.k.x);
        record.setPriority(info.k.y);
        record.setLevel(info.l.x);
        record.setScore(info.l.y);

        record.setDescription(getPoiCountryName(id));
        record.setProvider(getPoiProvinceName(id));
        record.setLabel(getPoiHiCityName(id));
        record.setSummary(info.d);
        record.setIconName(getPoiLowCityName(id));
        record.setImageUrl(getLocStreetName(point));

        record.setPhone(info.h);
        record.setAlias(info.i);
        record.setTag(info.j);

        record.setTitle(getPoiDisplayName(id));
        record.setRating(info.n);
        record.setWeight(GetPoiSubCategory(id));
        record.setOpeningHours(getFullAddress(id));
        record.setGroupId((long) getDbFinder().GetLocalId(id));
    }

    /**
     * Fills every field from the finder alone: the display point in sort order and priority, and
     * the route point in level and score. It makes several separate native calls, so it costs more
     * than the item-based fillers.
     */
    public void fillFullRecord(PoiMarker record, Polnav6.sdkPOIId id) {
        record.setAddress(getPoiDisplayName(id));
        record.setIndex(0);
        Point point = getPoiPoint(id);
        Point rPoint = getPoiRoutePoint(id);
        record.setSortOrder(point.x);
        record.setPriority(point.y);
        record.setLevel(rPoint.x);
        record.setScore(rPoint.y);

        record.setDescription(getPoiCountryName(id));
        record.setProvider(getPoiProvinceName(id));
        record.setLabel(getPoiHiCityName(id));
        record.setSummary(getPoiCityName(id));
        record.setIconName(getPoiLowCityName(id));
        record.setImageUrl(getLocStreetName(point));

        record.setPhone(getPoiPhoneNumber(id));
        record.setAlias(getPoiCategoryNameById(id));
        record.setTag(getPoiSubCategoryName(id));

        record.setTitle(getPoiDisplayName(id));
        record.setRating(GetPoiIconCode(id));
        record.setWeight(GetPoiSubCategory(id));
        record.setOpeningHours(getFullAddress(id));
        record.setGroupId((long) getDbFinder().GetLocalId(id));
    }

    /**
     * 計算兩點間距離
     */
    public String getDistanceText(int startX, int startY, int endX, int endY) {
        // The engine computes the distance between the two points and formatDistance adds the
        // user's unit.
        float distance = getNaviEngine().CalcDistance(startX, startY, endX, endY);
        return formatDistance(distance);
    }

    /**
     * The engine formats the number and unit into the shared buffers, and the unit key is then
     * localized. For example, a result of "1.2" with a kilometre unit prints as "1.2" followed by
     * the localized unit.
     */
    public String formatDistance(float distance) {
        getConfigManager().GetDistanceFormat(distance, distanceStr, unitStr);
        return distanceStr.getString() + " " + ResourceHelper.getInstance().getLocalizedString(unitStr.getString());
    }

    /**
     * The count wrappers differ only in the icon code and name filter they pass; 0 means no icon
     * filter and null means no name filter.
     */
    public int countNearbyPois(int category, int subCategory, int posX, int posY) {
        return countPoiByCatAndName(category, subCategory, 0, posX, posY, null);
    }

    public int countNearbyPoisByIcon(int category, int subCategory, int iconCode, int posX, int posY) {
        return countPoiByCatAndName(category, subCategory, iconCode, posX, posY, null);
    }

    public int countPoisByName(int category, int subCategory, int posX, int posY, String filterValue) {
        return countPoiByCatAndName(category, subCategory, 0, posX, posY, filterValue);
    }

    /**
     * Switches the finder's category and subcategory only when they differ from its current
     * selection. It then sets the name filter, with "" for none, and counts POIs near the
     * position, capped at 50. The finder keeps this selection and filter after the call.
     */
    public int countPoiByCatAndName(int category, int subCategory, int iconCode, int posX, int posY, String filterValue) {
        int totalCount = 0;

        Polnav6.CDbFinder dbFinder = getDbFinder();
        int tempCategory = dbFinder.GetPoiCatSelectIndex();
        int tempSubCategory = dbFinder.GetPoiSubCatSelectIndex();
        if (tempCategory != category || tempSubCategory != subCategory) {
            dbFinder.SelectPoiCat(category);
            dbFinder.SelectPoiSubCat(subCategory);
        }

        WCharPointer filterStr = null == filterValue ? new WCharPointer("") : new WCharPointer(filterValue);
        dbFinder.SetPoiFilterString(filterStr);

        final int maxCount = 50;
        if (0 == iconCode) {
            totalCount = dbFinder.GetNearByPoiCount(posX, posY, maxCount);
        } else {
            // The icon code path passes a one-element native array holding the single icon code.
            IntPointer iconIndex = new IntPointer(1);
            iconIndex.put(iconCode);
            totalCount = dbFinder.GetNearByPoiCountByIconCode(posX, posY, iconIndex, iconIndex.capacity(), maxCount);
        }

        return totalCount;
    }

    /**
     * For example, densityDpi 480 gives a factor of 3, so 10 dp becomes 30 pixels.
     */
    public float toPixels(float dp) {
        float density = displayMetrics.densityDpi / 160f;

        return dp * density;
    }

    /**
     * Exact, case-sensitive match on the finder's own names, unlike findCountryIndex, which
     * normalizes; a miss gives -1.
     */
    public int findProvinceIndex(String provinceName) {
        int total = getDbFinder().GetProvinceCount();
        for (int i = 0; i < total; i++) {
            if (provinceName.equals(getDbFinder().GetProvinceAt(i).getString())) {
                return i;
            }
        }
        return -1;
    }

    public int findHighCityIndex(String highCityName) {
        int total = getDbFinder().GetHighCityCount();
        for (int i = 0; i < total; i++) {
            if (highCityName.equals(getDbFinder().GetHighCityAt(i).getString())) {
                return i;
            }
        }
        return -1;
    }

    public int findLowCityIndex(String lowCityName) {
        int total = getDbFinder().GetLowCityCount();
        for (int i = 0; i < total; i++) {
            if (lowCityName.equals(getDbFinder().GetLowCityAt(i).getString())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Forces status 0 and the current time whatever the record held, then inserts or replaces it
     * and calls markBackupComplete for History.
     */
    public void saveHistory(PoiMarker record) {
        record.setStatus(0);
        record.setUpdatedAt(new Date());
        dataManager.getRecordDao().insertOrReplace(record);
        AwsBackupManager.getInstance().markBackupComplete("History");
    }

    public PoiMarker getCurrentRecord() {
        return currentRecord;
    }

    /**
     * Copies into a record owned by this class, so later changes to the caller's object are not
     * seen here.
     */
    public void setCurrentRecord(PoiMarker currentRecord) {

        if (this.currentRecord == null) {
            this.currentRecord = new PoiMarker();
        }

        this.currentRecord.copyFrom(currentRecord);
    }

    public void clearFavoriteCategory(PoiItem favorite) {
        favorite.setAlias(null);
        dataManager.getFavoriteDao().update(favorite);
    }

    /**
     * The category becomes the alias through getPoiCategoryName; a number outside 1..10 stores
     * null.
     */
    public void setFavoriteCategory(PoiItem favorite, int category) {
        favorite.setAlias(getPoiCategoryName(category));
        dataManager.getFavoriteDao().update(favorite);
    }

    /**
     * Looks for a favorite with the same name, type, subcategory and coordinates; on a match only
     * its time is updated. Otherwise it creates one, or reuses the oldest non-home, non-office
     * favorite at the limit, and copies the record into it. Either way the matching history record
     * is also refreshed.
     */
    public PoiItem findOrCreateFavorite(PoiMarker record) {
        //檢查資料庫內是否已經有這個最愛
        final FavoriteDao favoriteDao = dataManager.getFavoriteDao();

        final WhereCondition filterName = FavoriteDao.Properties.name.eq(record.getAddress());
        final WhereCondition[] filters = new WhereCondition[4];
        filters[0] = FavoriteDao.Properties.type.eq(record.getIndex());
        filters[1] = FavoriteDao.Properties.subCategoryEnum.eq(record.getWeight());
        filters[2] = FavoriteDao.Properties.latitude.eq(record.getPriority());
        filters[3] = FavoriteDao.Properties.longitude.eq(record.getSortOrder());

        // Record sort order is the longitude and priority the latitude, so a favorite is found by
        // both coordinates as well as name, type and subcategory.
        PoiItem favorite = (PoiItem) favoriteDao.queryBuilder().where(filterName, filters).limit(1).unique();
        if (favorite == null) {
            //新增最愛
            if (favoriteDao.count() < RECORD_LIMIT) {
                favorite = new PoiItem();
                favorite.setStatus(2);
            } else {
                //重複使用既有的最愛
                favorite = (PoiItem) favoriteDao.queryBuilder()
                        .where(FavoriteDao.Properties.type.notEq(9), FavoriteDao.Properties.type.notEq(13))
                        .orderAsc(FavoriteDao.Properties.recordTime)
                        .limit(1).unique();
                favorite.setStatus(3);
            }

            // Field names differ between the two row types: sort order goes to flag, level to
            // mode, phone to memo, description to fileName, title to startAddress and name to
            // subtitle.
            favorite.setVersion(2);
            favorite.setCategory(1);
            favorite.setAddress(record.getAddress());
            favorite.setIndex(record.getIndex());
            favorite.setPriority(record.getPriority());
            favorite.setFlag(record.getSortOrder());
            favorite.setScore(record.getScore());
            favorite.setMode(record.getLevel());
            favorite.setSummary(record.getSummary());
            favorite.setMemo(record.getPhone());
            favorite.setAlias(record.getAlias());
            favorite.setFileName(record.getDescription());
            favorite.setProvider(record.getProvider());
            favorite.setLabel(record.getLabel());
            favorite.setIconName(record.getIconName());
            favorite.setImageUrl(record.getImageUrl());
            favorite.setRoad(record.getSubtitle());
            favorite.setPopularity(record.getPopularity());
            favorite.setWebsite(record.getWebsite());
            favorite.setStartAddress(record.getTitle());
            favorite.setRating(record.getRating());
            favorite.setTag(record.getTag());
            favorite.setWeight(record.getWeight());
            favorite.setSubtitle(record.getName());
            favorite.setOpeningHours(record.getOpeningHours());
            favorite.setGroupId(record.getGroupId());
            favorite.setUpdatedAt(new Date());
            favorite.setRank(0);
            favorite.setElapsed(1);
            favoriteDao.insertOrReplace(favorite);
        } else {
            //最愛存在則更新時間戳記
            favorite.setUpdatedAt(new Date());
            favoriteDao.update(favorite);
        }
        AwsBackupManager.getInstance().markBackupComplete("Favorite");

        //歷史足跡也更新時間戳記
        saveHistory(findOrCreateRecordFromRecord(record));

        return favorite;
    }

    /**
     * Finds the coordinate-only history record (type 5) at longitude pIntA and latitude pIntB. An
     * existing record is stamped, saved and returned. A new or reused one is returned unsaved, so
     * the caller must store it, for example through saveHistory.
     */
    public PoiMarker findOrCreateHistoryRecord(int pIntA, int pIntB) {
        final RecordDao recordDao = dataManager.getRecordDao();
        final WhereCondition filterA = RecordDao.Properties.type.eq(5);
        final WhereCondition filterB = RecordDao.Properties.latitude.eq(pIntB);
        final WhereCondition filterC = RecordDao.Properties.longitude.eq(pIntA);

        PoiMarker history = (PoiMarker) recordDao.queryBuilder()
                .where(filterA, filterB, filterC)
                .limit(1).unique();

        if (history == null) {
            if (recordDao.count() < RECORD_LIMIT) {
                history = new PoiMarker();
                history.setStatus(2);
            } else {
                history = (PoiMarker) recordDao.queryBuilder()
                        .orderAsc(RecordDao.Properties.recordTime)
                        .limit(1).unique();
                history.setStatus(3);
            }

            history.setVersion(3);
            history.setCategory(1);
            history.setIndex(5);
            history.setSortOrder(pIntA);
            history.setPriority(pIntB);
            history.setRating(0);
            history.setWeight(0);
            history.setUpdatedAt(new Date());

            history.setLevel(pIntA);
            history.setScore(pIntB);
        } else {
            history.setStatus(3);
            history.setUpdatedAt(new Date());
            recordDao.update(history);
            AwsBackupManager.getInstance().markBackupComplete("History");
        }

        return history;
    }

    /**
     * Finds the history record matching the record's name, type, subcategory and coordinates. An
     * existing match gets status 0 and a new time in memory only; a new or reused one is filled
     * but not saved. findOrCreateFavorite saves the result through saveHistory.
     */
    public PoiMarker findOrCreateRecordFromRecord(PoiMarker pRecord) {
        //檢查資料庫內是否已經有這個紀錄
        final RecordDao recordDao = dataManager.getRecordDao();

        final WhereCondition filterA = RecordDao.Properties.name.eq(pRecord.getAddress());
        final WhereCondition[] filters = new WhereCondition[4];
        filters[0] = RecordDao.Properties.type.eq(pRecord.getIndex());
        filters[1] = RecordDao.Properties.subCategoryEnum.eq(pRecord.getWeight());
        filters[2] = RecordDao.Properties.latitude.eq(pRecord.getPriority());
        filters[3] = RecordDao.Properties.longitude.eq(pRecord.getSortOrder());

        PoiMarker history = (PoiMarker) recordDao.queryBuilder()
                .where(filterA, filters)
                .limit(1).unique();

        if (history == null) {
            // no history record, create new
            if (recordDao.count() < RECORD_LIMIT) {
                history = new PoiMarker();
                history.setStatus(2);
            } else {
                // 歷史紀錄已達上限，重複使用既有紀錄
                history = (PoiMarker) recordDao.queryBuilder()
                        .orderAsc(RecordDao.Properties.recordTime)
                        .limit(1).unique();
                history.setStatus(3);
            }

            history.setVersion(3);
            history.setCategory(1);
            history.setAddress(pRecord.getAddress());
            history.setIndex(pRecord.getIndex());
            history.setSortOrder(pRecord.getSortOrder());
            history.setPriority(pRecord.getPriority());
            history.setRating(0);
            history.setWeight(0);

            // POI records (type 0) keep their own route point, title, opening hours and group id.
            // Other types copy their display point into level and score, and only road types 2 and
            // 8 keep the group id.
            if (pRecord.getIndex().intValue() == 0) {
                history.setLevel(pRecord.getLevel());
                history.setScore(pRecord.getScore());
                history.setTitle(pRecord.getTitle());
                history.setOpeningHours(pRecord.getOpeningHours());
                history.setOpeningHours(pRecord.getOpeningHours());
                history.setGroupId(pRecord.getGroupId());
            } else {
                if (pRecord.getIndex().intValue() == 2 || pRecord.getIndex().intValue() == 8) {
                    history.setGroupId(pRecord.getGroupId());
                }
                history.setOpeningHours(pRecord.getOpeningHours());
                history.setLevel(pRecord.getSortOrder());
                history.setScore(pRecord.getPriority());
            }

            history.setDescription(pRecord.getDescription());
            history.setProvider(pRecord.getProvider());
            history.setLabel(pRecord.getLabel());
            history.setSummary(pRecord.getSummary());
            history.setIconName(pRecord.getIconName());
            history.setImageUrl(pRecord.getImageUrl());
            history.setPhone(pRecord.getPhone());
            history.setAlias(pRecord.getAlias());
            history.setTag(pRecord.getTag());
            history.setRating(pRecord.getRating());
            history.setWeight(pRecord.getWeight());
            history.setUpdatedAt(new Date());

        } else {
            history.setStatus(0);
            history.setUpdatedAt(new Date());
        }

        return history;
    }

    /**
     * The home favorite is the single type-9 row; each call overwrites it with the record's data
     * and the name "MyHome". When none exists at the limit, the oldest row that is not the office
     * row is reused.
     */
    public PoiItem saveHomeFavorite(PoiMarker pRecord) {

        int homeType = 9;

        final FavoriteDao favoriteDao = dataManager.getFavoriteDao();

        final WhereCondition filterType = FavoriteDao.Properties.type.eq(homeType);

        PoiItem favorite = (PoiItem) favoriteDao.queryBuilder().where(filterType).limit(1).unique();
        if (favorite == null) {
            if (favoriteDao.count() < RECORD_LIMIT) {
                favorite = new PoiItem();
                favorite.setStatus(2);
            } else {
                favorite = (PoiItem) favoriteDao.queryBuilder()
                        .where(FavoriteDao.Properties.type.notEq(13))
                        .orderAsc(FavoriteDao.Properties.recordTime)
                        .limit(1).unique();
                favorite.setStatus(3);
            }
        }

        favorite.setVersion(2);
        favorite.setCategory(1);
        favorite.setAddress("MyHome");
        favorite.setIndex(homeType);
        favorite.setPriority(pRecord.getPriority());
        favorite.setFlag(pRecord.getSortOrder());
        favorite.setScore(pRecord.getScore());
        favorite.setMode(pRecord.getLevel());
        favorite.setSummary(pRecord.getSummary());
        favorite.setMemo(pRecord.getPhone());
        favorite.setAlias(pRecord.getAlias());
        favorite.setFileName(pRecord.getDescription());
        favorite.setProvider(pRecord.getProvider());
        favorite.setLabel(pRecord.getLabel());
        favorite.setIconName(pRecord.getIconName());
        favorite.setImageUrl(pRecord.getImageUrl());
        favorite.setRoad(pRecord.getSubtitle());
        favorite.setPopularity(pRecord.getPopularity());
        favorite.setWebsite(pRecord.getWebsite());
        favorite.setStartAddress(pRecord.getTitle());
        favorite.setRating(pRecord.getRating());
        favorite.setTag(pRecord.getTag());
        favorite.setWeight(pRecord.getWeight());
        favorite.setOpeningHours(pRecord.getOpeningHours());
        favorite.setGroupId(pRecord.getGroupId());
        favorite.setSubtitle(pRecord.getName());
        favorite.setUpdatedAt(new Date());
        favorite.setRank(0);
        favorite.setElapsed(0);
        favoriteDao.insertOrReplace(favorite);

        AwsBackupManager.getInstance().markBackupComplete("Favorite");

        return favorite;
    }

    /**
     * Mirrors saveHomeFavorite for the single type-13 office row named "MyOffice"; at the limit,
     * the oldest row that is not home is reused.
     */
    public PoiItem saveOfficeFavorite(PoiMarker pRecord) {

        int officeType = 13;

        final FavoriteDao favoriteDao = dataManager.getFavoriteDao();

        final WhereCondition filterType = FavoriteDao.Properties.type.eq(officeType);

        PoiItem favorite = (PoiItem) favoriteDao.queryBuilder().where(filterType).limit(1).unique();
        if (favorite == null) {
            if (favoriteDao.count() < RECORD_LIMIT) {
                favorite = new PoiItem();
                favorite.setStatus(2);
            } else {
                favorite = (PoiItem) favoriteDao.queryBuilder()
                        .where(FavoriteDao.Properties.type.notEq(9))
                        .orderAsc(FavoriteDao.Properties.recordTime)
                        .limit(1).unique();
                favorite.setStatus(3);
            }
        }

        favorite.setVersion(2);
        favorite.setCategory(1);
        favorite.setAddress("MyOffice");
        favorite.setIndex(officeType);
        favorite.setPriority(pRecord.getPriority());
        favorite.setFlag(pRecord.getSortOrder());
        favorite.setScore(pRecord.getScore());
        favorite.setMode(pRecord.getLevel());
        favorite.setSummary(pRecord.getSummary());
        favorite.setMemo(pRecord.getPhone());
        favorite.setAlias(pRecord.getAlias());
        favorite.setFileName(pRecord.getDescription());
        favorite.setProvider(pRecord.getProvider());
        favorite.setLabel(pRecord.getLabel());
        favorite.setIconName(pRecord.getIconName());
        favorite.setImageUrl(pRecord.getImageUrl());
        favorite.setRoad(pRecord.getSubtitle());
        favorite.setPopularity(pRecord.getPopularity());
        favorite.setWebsite(pRecord.getWebsite());
        favorite.setStartAddress(pRecord.getTitle());
        favorite.setRating(pRecord.getRating());
        favorite.setTag(pRecord.getTag());
        favorite.setWeight(pRecord.getWeight());
        favorite.setOpeningHours(pRecord.getOpeningHours());
        favorite.setGroupId(pRecord.getGroupId());
        favorite.setSubtitle(pRecord.getName());
        favorite.setUpdatedAt(new Date());
        favorite.setRank(0);
        favorite.setElapsed(0);
        favoriteDao.insertOrReplace(favorite);

        AwsBackupManager.getInstance().markBackupComplete("Favorite");

        return favorite;
    }

    /**
     * Finds or creates a history record by name, type pIntA and coordinates (pIntB longitude,
     * pIntC latitude). New rows are returned unsaved. Existing rows are saved with status 0, or
     * with status 3 for POI and APT types.
     */
    public PoiMarker findOrCreateNamedRecord(String name, int pIntA, int pIntB, int pIntC) {
        //檢查資料庫內是否已經有這個紀錄
        final RecordDao recordDao = dataManager.getRecordDao();
        final WhereCondition filterA = RecordDao.Properties.name.eq(name);
        final WhereCondition filterB = RecordDao.Properties.latitude.eq(pIntC);
        final WhereCondition filterC = RecordDao.Properties.longitude.eq(pIntB);

        final WhereCondition filterD = RecordDao.Properties.type.eq(pIntA);

        PoiMarker history = (PoiMarker) recordDao.queryBuilder()
                .where(filterA, filterD, filterB, filterC)
                .limit(1).unique();
        if (history == null) {
            if (recordDao.count() < RECORD_LIMIT) {
                history = new PoiMarker();
                history.setStatus(2);
            } else {
                history = (PoiMarker) recordDao.queryBuilder()
                        .orderAsc(RecordDao.Properties.recordTime)
                        .limit(1).unique();
                history.setStatus(3);
            }

            history.setVersion(3);
            history.setCategory(1);
            history.setAddress(name);
            history.setIndex(pIntA);
            history.setSortOrder(pIntB);
            history.setPriority(pIntC);
            history.setRating(0);
            history.setWeight(0);
            history.setUpdatedAt(new Date());

            // 0 POI, 4 APT 不設定 level/score
            if (pIntA != 0 && pIntA != 4) {
                // Other types keep their point in level and score as well; POI and APT callers
                // fill those from their own route data.
                history.setLevel(pIntB);
                history.setScore(pIntC);
            }

        } else {

            if (pIntA != 4 && pIntA != 0) {
                history.setStatus(0);
            } else {
                // 0 POI, 4 APT
                history.setStatus(3);
            }

            history.setUpdatedAt(new Date());
            recordDao.update(history);
            AwsBackupManager.getInstance().markBackupComplete("History");
        }

        return history;
    }

    public void clearCurrentRecord() {
        currentRecord = null;
    }

    public RecordDao getRecordDao() {
        return dataManager.getRecordDao();
    }

    public FavoriteDao getFavoriteDao() {
        return dataManager.getFavoriteDao();
    }

    /**
     * True only for a non-null, non-empty opening-hours value.
     */
    public boolean hasOpeningHours(PoiMarker record) {
        String value = record.getOpeningHours();
        return value != null && !value.isEmpty();
    }

    /**
     * Type 1 takes the map cursor position and any other type the car position. Fresh local
     * pointers are used here, so the shared carX/carY are left untouched.
     */
    public void fillCursorBundle(Bundle locationBundle, int locationType) {
        IntPointer carX = new IntPointer();
        IntPointer carY = new IntPointer();

        if (locationType == 1) {
            getMapViewPanel().GetCursorXY(carX, carY);

        } else {
            getNaviEngine().GetCurrentCarPos(carX, carY);

        }

        locationBundle.putInt("PeripheryLongitude", carX.get());
        locationBundle.putInt("PeripheryLatitude", carY.get());
    }

    /**
     * Builds the platform speech-recognition intent with the free-form language model; the caller
     * starts it and reads the result.
     */
    public Intent createSpeechIntent() {
        Intent intent = new Intent("android.speech.action.RECOGNIZE_SPEECH");
        intent.putExtra("android.speech.extra.LANGUAGE_MODEL", "free_form");
        return intent;
    }

    /**
     * Acts only on the reset element with result code -1, the platform's RESULT_OK. With confirm,
     * a dialog asks first and the reset clears data; without it, the reset keeps favorites and
     * history.
     */
    public void onElementResult(Context activity, Element element, int resultCode, ArrayList<Integer> selections, boolean confirm) {
        if (element.getKey().equals("reset_to_factory_setting") && resultCode == -1) {
            if (confirm) {
                DialogHelper.showConfirmDialog((Activity) activity, R.string.reset_to_factory_setting, R.string.reset_to_factory_confirm,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                resetToFactorySetting(true);
                            }
                        });
            } else {
                resetToFactorySetting(false);
            }
        }
    }

    /**
     * Every Configuration entry gets its summary back as its value and is marked dirty, then all
     * entries are applied by force. With clearData, all favorites and history rows are deleted as
     * well.
     */
    public void resetToFactorySetting(boolean clearData) {
        ConfigManager configManager = ConfigManager.getInstance();
        Configs configs = configManager.getConfigs("Configuration");
        for (Config config : configs.getAll()) {
            // each element's value from the layout was stored as the config's summary: its default
            config.setValue(config.getSummary());
            config.setDirtyState(3);
        }
        configs.refresh();
        applyConfigs(configs, true);
        if (clearData) {
            dataManager.getFavoriteDao().deleteAll();
            dataManager.getRecordDao().deleteAll();
        }
        getConfigManager().SetRepeatSimulate(true);
    }

    /**
     * Check cached parking lot name when it is not null.
     */
    public boolean hasParkingLot(Polnav6.sdkPOIId lbsPoiId) {
        // Also caches the fetched name in parkingLotName, the same field cacheParkingLotName
        // writes.
        boolean result = false;

        parkingLotName = getParkingLotName(lbsPoiId);
        result = null != parkingLotName;

        return result;
    }

    /**
     * Get/Cache parking lot name for further use.
     */
    public String cacheParkingLotName(Polnav6.sdkPOIId lbsPoiId) {
        parkingLotName = getParkingLotName(lbsPoiId);

        return null == parkingLotName ? null : parkingLotName;
    }

    /**
     * Positions the map panel directly and locks its size, so setMapSize and setMapViewPanelSize
     * are ignored until clearMapSizeLock.
     */
    public void setMapPosition(int dx, int dy, int dw, int dh) {
        mapSizeLocked = true;
        getMapViewPanel().SetPositionAndSize(dx, dy, dw, dh);
    }

    public void clearMapSizeLock() {
        mapSizeLocked = false;
    }

    /**
     * The vehicle_type config must exist and hold an integer, since a missing or non-numeric value
     * makes parseInt throw.
     */
    public boolean isVehicleTypeSet() {
        final Config config = findConfig("vehicle_type");
        final String val = getConfigValueByMode(config);

        return Integer.parseInt(val) != 0;
    }

    /**
     * True when the selected country is the one containing the car. A car outside every country
     * gives -1, which never equals a selected id.
     */
    public boolean isCountryCurrent() {
        final int currentCountryIndex = getDbFinder().GetCountryId();
        final int carCountryIndex = getCarCountryIndex();
        return currentCountryIndex == carCountryIndex;
    }

    /**
     * The config mode must be an integer string, since Integer.valueOf throws otherwise.
     */
    public int getConfigMode() {
        final String str = ConfigManager.getInstance().getConfigMode().getValue();
        return Integer.valueOf(str);
    }

    public boolean isShowVehicleTypeSetting() {
        boolean result = false;

        // True only when setting_vehicle_type holds 1; a missing config gives false.
        final Config vehicleType = findConfig("setting_vehicle_type");
        final String type = getConfigValueByMode(vehicleType);

        if (null != type) {
            final int value = Integer.parseInt(type);
            result = 1 == value;
        }

        return result;
    }

    /**
     * Normalized like findCountryIndex, so it can be passed back to it; "" when no country is
     * selected.
     */
    public String getCurrentCountryName() {
        String name = "";

        final int id = getDbFinder().GetCountryId();
        if (id != -1) {
            name = getDbFinder().GetCountryAt(id).getString().toLowerCase(Locale.US).replaceAll("[ /-]", "_");
        }

        return name;
    }

    /**
     * The normalized name with "_short" appended, used as a resource key; "" when no country is
     * selected.
     */
    public String getCurrentCountryShortName() {
        final int id = getDbFinder().GetCountryId();
        if (id != -1) {
            return getDbFinder().GetCountryAt(id).getString().toLowerCase(Locale.US).replaceAll("[ /-]", "_") + "_short";
        }
        return "";
    }

    public String getLocCountry(Point point) {
        WCharPointer country = getDbFinder().GetLocCountry(point.x, point.y);
        return null == country ? "" : country.getString();
    }

    /**
     * Normalized name of the country containing the car. It returns "" when the engine or finder
     * is not ready or no country covers the car's position.
     */
    public String getCarCountryName() {
        String name = "";

        if (null == getNaviEngine()) {
            return name;

        } else {
            getNaviEngine().GetCurrentCarPos(carX, carY);
        }

        if (null == getDbFinder()) {
            return name;
        }

        WCharPointer carCountryName = getDbFinder().GetLocCountry(carX.get(), carY.get());
        if (null == carCountryName) {
            return name;
        }

        name = carCountryName.getString().toLowerCase(Locale.US).replaceAll("[ /-]", "_");
        return name;
    }

    /**
     * Returns every country name in the same normalized form and finder order, so an array index
     * equals the country index.
     */
    public String[] getCountryNames() {
        int totalCountry = getDbFinder().GetCountryCount();

        final String[] countryNames = new String[totalCountry];

        for (int i = 0; i < totalCountry; i++) {
            countryNames[i] = getDbFinder().GetCountryAt(i).getString().toLowerCase(Locale.US).replaceAll("[ /-]", "_");
        }

        return countryNames;
    }

    /**
     * -1 when the car is outside every country or the engine is not ready, since "" matches no
     * country.
     */
    public int getCarCountryIndex() {
        return findCountryIndex(getCarCountryName());
    }

    public boolean isHighCityAvailable() {
        return hasHighCities;
    }

    public void setSizeAdjusting(boolean isAdjusting) {
        sizeAdjusting = isAdjusting;
    }

    public boolean isSizeAdjusting() {
        return sizeAdjusting;
    }

    /**
     * The order matters: the message handler is set before native init, init runs with the stored
     * screen size, and the main map page exists before the country and POI setup that needs the
     * finder.
     */
    public void startSetup(Handler handler) {
        AppLogger.trace2("InitialLog", "PolnavAndroidApplication::startSetup");
        MessageManager messageManager = MessageManager.getInstance();
        messageManager.setHanlder(handler);
        super.set_message_manager(null, messageManager);
        super.init(screenWidth, screenHeight);
        super.showMainMapPage();
        initialCountrySetting();
        getNaviEngine().SetNoArrivedRouteDraw(true);
        applyLandmarkDisplay();
        getDbFinder().InitPoiCat();
    }

    public void stopDemo() {
        stopDemoAndRedraw(false);
    }

    /**
     * Stopping the demo also clears the holder's demo flag and hides arrived route parts again.
     * skipRedraw lets restoreMapCenter change the view before drawing.
     */
    public void stopDemoAndRedraw(boolean skipRedraw) {
        getNaviEngine().StopDemo();
        getCommonConfigures().setDemoMode(false);
        getNaviEngine().SetNoArrivedRouteDraw(true);
        if (!skipRedraw) redraw();
    }

    /**
     * While the demo plays, the engine also draws route parts already passed; stopDemoAndRedraw
     * turns that off again.
     */
    public void startDemo(int speed) {
        getNaviEngine().StartDemo(speed, true);
        getNaviEngine().NormalPlayDemo();
        getNaviEngine().SetNoArrivedRouteDraw(false);
        redraw();
    }

    /**
     * The rotation and centre are read before the demo stops, then restored on an unlocked map, so
     * the view stays where the demo left it instead of snapping back to the car.
     */
    public void restoreMapCenter() {
        final int mapAngel = getMapViewPanel().GetRotate();
        getMapViewPanel().GetCenterXY(pointX, pointY);

        stopDemoAndRedraw(true);
        getMapViewPanel().SetLock(false);
        getMapViewPanel().SetRotate(mapAngel);
        getMapViewPanel().SetCenterXY(pointX.get(), pointY.get());
    }

    public void rerouteTmc() {
        getNaviEngine().GetTmcReporter().RerouteTmc();
    }

    /**
     * Joins province, high city and low city, each followed by a comma when present. For example,
     * P, H and L give "P,H,L", and a missing low city leaves "P,H,".
     */
    public String getCarRegionText() {
        getNaviEngine().GetCurrentCarPos(carX, carY);
        String currentStr = "";

        if (null != getDbFinder().GetLocProvince(carX.get(), carY.get())) {
            currentStr = getDbFinder().GetLocProvince(carX.get(), carY.get()).getString() + ",";
        }

        if (null != getDbFinder().GetLocHighCity(carX.get(), carY.get())) {
            currentStr += getDbFinder().GetLocHighCity(carX.get(), carY.get()).getString() + ",";
        }

        if (null != getDbFinder().GetLocLowCity(carX.get(), carY.get())) {
            currentStr += getDbFinder().GetLocLowCity(carX.get(), carY.get()).getString();
        }

        return currentStr;
    }

    /**
     * Builds a city line and a localized street line with a blank line after it, then latitude and
     * longitude lines in the compact format. When the finder rules the coordinates not showable,
     * an alert text takes the place of the two lines.
     */
    public String getCarLocationText() {

        getNaviEngine().GetCurrentCarPos(carX, carY);
        String infoText = "";

        WCharPointer cityName = getDbFinder().GetLocCity(carX.get(), carY.get());
        infoText += cityName != null ? cityName.getString() : "";
        infoText += "\n";

        WCharPointer streetName = getDbFinder().GetLocStreetName(carX.get(), carY.get());
        infoText += streetName != null ? (ResourceHelper.getInstance().getLocalizedString(streetName.getString()) + "\n\n") : "\n\n";

        if (!getDbFinder().IsCoordinateShownIllegal(carX.get(), carY.get())) {
            infoText += appContext.getResources().getText(R.string.latitude) + " : "
                    + getHemisphereLetter(carY.get(), 0)
                    + formatCoordinateCompact(carY.get(), false, 0) + "\n";
            infoText += appContext.getResources().getText(R.string.longitude) + " : "
                    + getHemisphereLetter(carX.get(), 1)
                    + formatCoordinateCompact(carX.get(), false, 1);
        } else {
            infoText += appContext.getResources().getString(R.string.china_gps_info_alert);
        }

        return infoText;
    }

    /**
     * Shows the localized all-city label when the selection is all cities; otherwise the selected
     * city name, or "" when there is none.
     */
    public String getSelectedCityName() {
        String cityName = getDbFinder().City_GetSelectedCityName() != null ? getDbFinder().City_GetSelectedCityName().getString() : "";
        return getDbFinder().City_SelectedCityIsAllCity() ? ResourceHelper.getInstance().getString(R.string.all_city) : cityName;
    }

    public boolean hasNoCountries() {
        return getDbFinder().GetCountryCount() == 0;
    }

    public CommonConfigures getCommonConfigures() {
        return commonConfigures;
    }

    /**
     * Fast drawing is switched only below Android 12 (API 31); on newer versions the call does
     * nothing.
     */
    public void setFastDraw(boolean pVal) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            getMapViewPanel().SetFastDraw(pVal);
        }
    }

    public void setAnimationEnabled(boolean isEnabled) {
        this.animationEnabled = isEnabled;
    }

    public boolean isAnimationEnabled() {
        return this.animationEnabled;
    }

    public boolean isMotorMode() {
        return getNaviEngine().isMotorMode();
    }

    public Context getContext() {
        return this.appContext;
    }

    /**
     * Animates one zoom-in step on a worker thread and applies each frame on the map activity's UI
     * thread.
     */
    private class ZoomInAnimation implements Runnable {

        private final PolnavMapActivity activity;
        private final long startTime;
        private final MobileApplication application;

        ZoomInAnimation(final PolnavMapActivity pActivity, final long pStartTime, final MobileApplication pApplication) {
            this.activity = pActivity;
            this.startTime = pStartTime;
            this.application = pApplication;
        }

        @Override
        public void run() {
            final float startScale = getMapViewPanel().GetZoomScale();
            final float endScale = getMapViewPanel().GetNextZoomScale(startScale, true);
            if (startScale == endScale) {
                return;
            }

            // The progress value goes up 5 at a time to 100, so there are 20 frames with a 30 ms
            // sleep between them, about 570 ms in all.
            float finishV = 0.0f;
            do {
                finishV += 5.0f;
                if (finishV >= 100.0f) {
                    finishV = 100.0f;
                }
                final float remain = 1.0f - finishV / 100.0f;
                // Ease-out curve: a frame covers 1 − remain² of the distance. For example,
                // progress 5 covers 9.75% and progress 50 covers 75%.
                final float curScale = (endScale - startScale) * (1.0f - remain * remain) + startScale;
                final float step = finishV;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Frame n is due at n × 30 ms after the start. For example, progress 50 is
                        // due at 300 ms. A frame that runs later than that is dropped, except the
                        // final one, so a slow UI thread skips to later scales.
                        final long delay = (int) (step / 5.0f) * ZOOM_STEP_MS;
                        final long spend = System.currentTimeMillis() - startTime;
                        AppLogger.debug2("ZoomScale", "zoomTime = " + delay + ", spendTime=" + spend);
                        if (spend > delay && step < 100.0f) {
                            AppLogger.debug2("ZoomScale", "return ");
                            return;
                        }
                        setZoomScale(curScale);
                        setFastDraw(true);
                        redraw();
                    }
                });

                // After the last frame, a final redraw and onZoomEnd are posted, which pairs with
                // the onZoomStart from the caller.
                if (finishV < 100.0f) {
                    try {
                        Thread.sleep(ZOOM_STEP_MS);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            redraw();
                            application.onZoomEnd();
                        }
                    });
                }
            } while (finishV < 100.0f);
        }
    }

    /**
     * Same timing and curve as ZoomInAnimation, toward the next smaller zoom scale.
     */
    private class ZoomOutAnimation implements Runnable {

        private final PolnavMapActivity activity;
        private final long startTime;
        private final MobileApplication application;

        ZoomOutAnimation(final PolnavMapActivity pActivity, final long pStartTime, final MobileApplication pApplication) {
            this.activity = pActivity;
            this.startTime = pStartTime;
            this.application = pApplication;
        }

        @Override
        public void run() {
            final float startScale = getMapViewPanel().GetZoomScale();
            final float endScale = getMapViewPanel().GetNextZoomScale(startScale, false);
            if (startScale == endScale) {
                return;
            }

            float finishV = 0.0f;
            do {
                finishV += 5.0f;
                if (finishV >= 100.0f) {
                    finishV = 100.0f;
                }
                final float remain = 1.0f - finishV / 100.0f;
                final float curScale = (endScale - startScale) * (1.0f - remain * remain) + startScale;
                final float step = finishV;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        final long delay = (int) (step / 5.0f) * ZOOM_STEP_MS;
                        final long spend = System.currentTimeMillis() - startTime;
                        AppLogger.debug2("ZoomScale", "zoomTime = " + delay + ", spendTime=" + spend);
                        if (spend > delay && step < 100.0f) {
                            AppLogger.debug2("ZoomScale", "return ");
                            return;
                        }
                        setZoomScale(curScale);
                        setFastDraw(true);
                        redraw();
                    }
                });

                if (finishV < 100.0f) {
                    try {
                        Thread.sleep(ZOOM_STEP_MS);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            redraw();
                            application.onZoomEnd();
                        }
                    });
                }
            } while (finishV < 100.0f);
        }
    }

    /**
     * onZoomStart runs before the worker starts. If the scale cannot change, the worker returns
     * without calling onZoomEnd.
     */
    public void animateZoomInFromMap(final PolnavMapActivity activity) {
        final long startTime = System.currentTimeMillis();
        final MobileApplication application = (MobileApplication) activity.getApplication();
        application.onZoomStart();
        new Thread(new ZoomInAnimation(activity, startTime, application)).start();
    }

    public void animateZoomOutFromMap(final PolnavMapActivity activity) {
        final long startTime = System.currentTimeMillis();
        final MobileApplication application = (MobileApplication) activity.getApplication();
        application.onZoomStart();
        new Thread(new ZoomOutAnimation(activity, startTime, application)).start();
    }

    /**
     * Same animation as ZoomInAnimation, but frames are posted to the main looper, so no activity
     * is needed.
     */
    public void animateZoomIn() {
        final long startTime = System.currentTimeMillis();
        final MobileApplication application = MobileApplication.getInstance();
        application.onZoomStart();
        new Thread(new Runnable() {
            @Override
            public void run() {
                final float startScale = getMapViewPanel().GetZoomScale();
                final float endScale = getMapViewPanel().GetNextZoomScale(startScale, true);
                if (startScale == endScale) {
                    return;
                }

                float finishV = 0.0f;
                do {
                    finishV += 5.0f;
                    if (finishV >= 100.0f) {
                        finishV = 100.0f;
                    }
                    final float remain = 1.0f - finishV / 100.0f;
                    final float curScale = (endScale - startScale) * (1.0f - remain * remain) + startScale;
                    final float step = finishV;
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            final long delay = (int) (step / 5.0f) * ZOOM_STEP_MS;
                            final long spend = System.currentTimeMillis() - startTime;
                            AppLogger.debug2("ZoomScale", "zoomTime = " + delay + ", spendTime=" + spend);
                            if (spend > delay && step < 100.0f) {
                                AppLogger.debug2("ZoomScale", "return ");
                                return;
                            }
                            setZoomScale(curScale);
                            setFastDraw(true);
                            redraw();
                        }
                    }, 0L);

                    if (finishV < 100.0f) {
                        try {
                            Thread.sleep(ZOOM_STEP_MS);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    } else {
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                redraw();
                                application.onZoomEnd();
                            }
                        }, 0L);
                    }
                } while (finishV < 100.0f);
            }
        }).start();
    }

    /**
     * The main-looper version of the zoom-out animation, with the same frame timing and
     * onZoomStart rule.
     */
    public void animateZoomOut() {
        final long startTime = System.currentTimeMillis();
        final MobileApplication application = MobileApplication.getInstance();
        application.onZoomStart();
        new Thread(new Runnable() {
            @Override
            public void run() {
                final float startScale = getMapViewPanel().GetZoomScale();
                final float endScale = getMapViewPanel().GetNextZoomScale(startScale, false);
                if (startScale == endScale) {
                    return;
                }

                float finishV = 0.0f;
                do {
                    finishV += 5.0f;
                    if (finishV >= 100.0f) {
                        finishV = 100.0f;
                    }
                    final float remain = 1.0f - finishV / 100.0f;
                    final float curScale = (endScale - startScale) * (1.0f - remain * remain) + startScale;
                    final float step = finishV;
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            final long delay = (int) (step / 5.0f) * ZOOM_STEP_MS;
                            final long spend = System.currentTimeMillis() - startTime;
                            AppLogger.debug2("ZoomScale", "zoomTime = " + delay + ", spendTime=" + spend);
                            if (spend > delay && step < 100.0f) {
                                AppLogger.debug2("ZoomScale", "return ");
                                return;
                            }
                            setZoomScale(curScale);
                            setFastDraw(true);
                            redraw();
                        }
                    }, 0L);

                    if (finishV < 100.0f) {
                        try {
                            Thread.sleep(ZOOM_STEP_MS);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    } else {
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                redraw();
                                application.onZoomEnd();
                            }
                        }, 0L);
                    }
                } while (finishV < 100.0f);
            }
        }).start();
    }

    /**
     * For the event map screen, each frame also refreshes the marks and car, and the end step
     * updates the scale text.
     */
    public void animateZoomInOnUi(final EventMapActivity activity) {
        final long startTime = System.currentTimeMillis();
        final MobileApplication application = (MobileApplication) activity.getApplication();
        application.onZoomStart();
        new Thread(new Runnable() {
            @Override
            public void run() {
                final float startScale = getMapViewPanel().GetZoomScale();
                final float endScale = getMapViewPanel().GetNextZoomScale(startScale, true);
                if (startScale == endScale) {
                    return;
                }

                float finishV = 0.0f;
                do {
                    finishV += 5.0f;
                    if (finishV >= 100.0f) {
                        finishV = 100.0f;
                    }
                    final float remain = 1.0f - finishV / 100.0f;
                    final float curScale = (endScale - startScale) * (1.0f - remain * remain) + startScale;
                    final float step = finishV;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            final long delay = (int) (step / 5.0f) * ZOOM_STEP_MS;
                            final long spend = System.currentTimeMillis() - startTime;
                            AppLogger.debug2("ZoomScale", "zoomTime = " + delay + ", spendTime=" + spend);
                            if (spend > delay && step < 100.0f) {
                                AppLogger.debug2("ZoomScale", "return ");
                                return;
                            }
                            setZoomScale(curScale);
                            setFastDraw(true);
                            redraw();
                            activity.refreshMarkAndCar();
                        }
                    });

                    if (finishV < 100.0f) {
                        try {
                            Thread.sleep(ZOOM_STEP_MS);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    } else {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                redraw();
                                activity.updateScaleText();
                                application.onZoomEnd();
                            }
                        });
                    }
                } while (finishV < 100.0f);
            }
        }).start();
    }

    /**
     * Zoom-out counterpart of animateZoomInOnUi, with the same extra refreshes.
     */
    public void animateZoomOutOnUi(final EventMapActivity activity) {
        final long startTime = System.currentTimeMillis();
        final MobileApplication application = (MobileApplication) activity.getApplication();
        application.onZoomStart();
        new Thread(new Runnable() {
            @Override
            public void run() {
                final float startScale = getMapViewPanel().GetZoomScale();
                final float endScale = getMapViewPanel().GetNextZoomScale(startScale, false);
                if (startScale == endScale) {
                    return;
                }

                float finishV = 0.0f;
                do {
                    finishV += 5.0f;
                    if (finishV >= 100.0f) {
                        finishV = 100.0f;
                    }
                    final float remain = 1.0f - finishV / 100.0f;
                    final float curScale = (endScale - startScale) * (1.0f - remain * remain) + startScale;
                    final float step = finishV;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            final long delay = (int) (step / 5.0f) * ZOOM_STEP_MS;
                            final long spend = System.currentTimeMillis() - startTime;
                            AppLogger.debug2("ZoomScale", "zoomTime = " + delay + ", spendTime=" + spend);
                            if (spend > delay && step < 100.0f) {
                                AppLogger.debug2("ZoomScale", "return ");
                                return;
                            }
                            setZoomScale(curScale);
                            setFastDraw(true);
                            redraw();
                            activity.refreshMarkAndCar();
                        }
                    });

                    if (finishV < 100.0f) {
                        try {
                            Thread.sleep(ZOOM_STEP_MS);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    } else {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                redraw();
                                activity.updateScaleText();
                                application.onZoomEnd();
                            }
                        });
                    }
                } while (finishV < 100.0f);
            }
        }).start();
    }

    /**
     * The same callback can be added twice and is then notified twice; remove takes out one copy.
     */
    @Override
    public void addCallback(final TtsCallback pCallback) {
        this.volumeListeners.add(pCallback);
    }

    @Override
    public void removeCallback(final TtsCallback pCallback) {
        this.volumeListeners.remove(pCallback);
    }

    /**
     * Passes the current volume level to each listener in registration order on the calling
     * thread.
     */
    @Override
    public void notifyVolumeChanged() {
        Log.i(logTag, "notifyPolnavVolumnListeners");
        for (final TtsCallback callback : this.volumeListeners) {
            callback.onVolumeChanged(this.getVolumeLevel());
        }
    }

    /**
     * When the scaled height is at least the scaled width, a base of 167 is used, otherwise 122.
     * The rate is density × base / scaled height; for example, 3 × 167 / 2000 = 0.2505. The holder
     * and the panel are updated together.
     */
    public void updateCarMarkerScale() {
        final int carHeight = MobileApplication.mapHeight;
        final int carWidth = MobileApplication.mapWidth;
        final float heightScale = this.getHeightScale();
        final float widthScale = this.getWidthScale();
        final float barHeight = heightScale * carHeight;
        getCommonConfigures().getSpeedScale();

        float density;
        float carScale;
        if (barHeight >= widthScale * carWidth) {
            density = displayMetrics.density;
            carScale = 167f;
        } else {
            density = displayMetrics.density;
            carScale = 122f;
        }
        float carPositionRate = density * carScale / barHeight;
        getCommonConfigures().setCarPositionRate(carPositionRate);
        getMapViewPanel().SetCarPositionRate(carPositionRate);
    }

    /**
     * The engine gives the bearing between the two points, which is turned into one of the eight
     * compass names.
     */
    public String getAzimuthText(int pX, int pY, int pCurX, int pCurY) {
        return this.getCompassDirection(getNaviEngine().GetAzimuth(pX, pY, pCurX, pCurY));
    }

    /**
     * Adding 22.5 centres each 45° sector on its direction. For example, 90 gives 112.5 / 45 = 2,
     * east, and 350 gives 12.5 / 45 = 0, north.
     */
    public String getCompassDirection(float angle) {
        return compassNames[(int) ((float) ((angle + 360.0f + 22.5) % 360.0) / 45.0f)];
    }

    /**
     * The offset is subtracted and the angle wrapped into 0..360. For example, a bearing of 30
     * with an offset of 90 gives -60, then 300, which falls in the nw sector.
     */
    public String getAzimuthWithOffset(int pA, int pX, int pY, int pCurX, int pCurY) {
        float angle = getNaviEngine().GetAzimuth(pX, pY, pCurX, pCurY);

        angle -= pA;
        while (360 < angle) {
            angle = angle - 360f;
        }
        while (0 > angle) {
            angle = angle + 360f;
        }

        return this.getCompassDirection(angle);
    }

    /**
     * auto_day_night_mode must exist and hold an integer, which is passed to the engine as the
     * mode.
     */
    public void applyDayNightFromConfig() {
        Config dayNightMode = getInstance().findConfig("auto_day_night_mode");
        String value = getInstance().getConfigValueByMode(dayNightMode);

        final int mode = Integer.parseInt(value);
        this.getConfigManager().SetDayNightMode(mode);

        getInstance().findConfig("day_night_mode");
    }

    /**
     * The mode from the given key is applied first. Automatic mode 0 is then replaced by 2 when
     * useNight is true and by 1 otherwise.
     */
    public void applyDayNightConfig(String key, boolean useNight) {
        Config config = getInstance().findConfig(key);
        final int mode = Integer.parseInt(getInstance().getConfigValueByMode(config));
        getConfigManager().SetDayNightMode(mode);
        if ("auto_day_night_mode".equals(key) && mode == 0) {
            if (useNight) {
                getConfigManager().SetDayNightMode(2);
            } else {
                getConfigManager().SetDayNightMode(1);
            }
        }
    }

    /**
     * A map locked to the car is unlocked and redrawn first, then zoomed with 1000 passed as the
     * panel call's second argument.
     */
    public void setZoomScale(float zoomScale) {
        if (getMapViewPanel().IsLock()) {
            getMapViewPanel().SetLock(false);
            redraw();
        }

        getMapViewPanel().SetZoomScale(zoomScale, 1000.f);

    }

    /**
     * Passes the name as a native wide string together with the four integers unchanged.
     */
    public void createCoverageZone(String name, int pA, int pB, int pC, int pD) {
        getNaviEngine().CreateCoverageZone(new WCharPointer(name), pA, pB, pC, pD);
    }

    public boolean isHintTimeoutEnabled() {
        return hintTimeoutEnabled;
    }

    /**
     * Purchase is required until any item has been bought.
     */
    public boolean isPurchaseRequired() {
        return !PurchaseInfoManager.getInstance().isAnyPurchased();
    }

    /**
     * In safe mode, controls are prohibited while the car drives faster than the safe mode speed
     * limit setting (0, 10, 20 or 30).
     */
    public boolean isSafetyProhibit() {
        // For example, with index 2 the threshold is 20, so a speed of 25 blocks controls and 20
        // does not; outside safe mode nothing is blocked.
        return isSafeMode() && getNaviEngine().GetCurrentSpeed() > getSpeedLimitOffset();
    }

    /**
     * A map moved by the user no longer follows the car.
     */
    public void setMapMoved(boolean moved) {
        // Only a move while locked unlocks the map; passing false does nothing.
        if (moved && getMapViewPanel().IsLock()) {
            getMapViewPanel().SetLock(false);
        }
    }

    /**
     * The map's view is not up until the loading screen has marked the configuration loaded.
     */
    public boolean isNavViewGone() {
        return !commonConfigures.loaded;
    }

    public void setAdHidden(boolean hidden) {
        adHidden = hidden;
    }

    /**
     * String resource name of the city button label: all cities, or the city selection.
     */
    public String getChinaCityKey() {
        return getDbFinder().City_SelectedCityIsAllCity() ? "all_city" : "city_road_select_city";
    }

    public String getUsaCityKey() {
        return getDbFinder().City_SelectedCityIsAllCity() ? "all_city" : "city_road_select_city";
    }

    /**
     * -1 when the engine knows no current city, else the selected low city.
     */
    public int getCurrentCityId() {
        return getDbFinder().City_GetCurrentCityName() == null ? -1 : getDbFinder().GetLowCity();
    }

    public boolean isEngineStarted() {
        return cityInputStarted;
    }

    /**
     * Starts the city input of the finder, which selecting the current city needs.
     */
    public void startEngine() {
        // Starts smart city input and records it, so isEngineStarted reports true from then on.
        getDbFinder().City_StartSmartInput(smartInputId);
        cityInputStarted = true;
    }

    /**
     * POIs matching keyWord around the centre of the area; the finder keeps the results for
     * GetPoiIdAt.
     */
    public int searchPoisInArea(int left, int top, int right, int bottom, String keyWord) {
        // Counts POIs matching keyWord around the rectangle's centre. For example, left 100 and
        // right 300 give x 200, with category and subcategory 0.
        return countPoisByName(0, 0, (left + right) / 2, (top + bottom) / 2, keyWord);
    }

}
