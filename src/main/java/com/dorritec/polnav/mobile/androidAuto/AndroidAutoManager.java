/*
 * Holds, in a lazily created singleton, the phone-side state of an Android Auto navigation session
 * and connects it to the navigation engine and route planner reached through the application
 * object. Setup counts as done only once a car context, a navigation session and a map controller
 * have each been supplied. The setupDone flag then gates teardown in terminateCarApp2 and
 * disconnectCarApp, and the availability checks. Truck-restriction checks pass engine street ids
 * to SdkUtil and keep the resulting alert details, street name and distance text for the car
 * screens. Registered AutoCallback listeners hear about route resets, and helper methods turn
 * drawables and views into fixed-size bitmaps.
 */
package com.dorritec.polnav.mobile.androidAuto;

import android.Manifest;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.car.app.CarContext;
import androidx.car.app.ScreenManager;
import androidx.car.app.model.Action;
import androidx.car.app.navigation.NavigationManager;
import androidx.constraintlayout.widget.Constraints;
import androidx.core.content.res.ResourcesCompat;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.googlecode.javacpp.IntPointer;
import com.googlecode.javacpp.WCharPointer;
import com.dorritec.polnav.mobile.R;
import com.dorritec.polnav.mobile.androidAuto.nav.NavigationNotificationService;
import com.dorritec.polnav.mobile.app.GpsSetup;
import com.dorritec.polnav.mobile.app.MobileApplication;
import com.dorritec.polnav.mobile.app.PolnavAndroidApplication;
import com.dorritec.polnav.mobile.dao.FavoriteDao;
import com.dorritec.polnav.mobile.dao.PoiItem;
import com.dorritec.polnav.mobile.dao.RouteItem;
import com.dorritec.polnav.mobile.jni.Polnav6;
import com.dorritec.polnav.mobile.manager.ConfigManager;
import com.dorritec.polnav.mobile.manager.FeatureGate;
import com.dorritec.polnav.mobile.manager.ItineraryManager;
import com.dorritec.polnav.mobile.manager.MultiRouteManager;
import com.dorritec.polnav.mobile.manager.PurchaseInfoManager;
import com.dorritec.polnav.mobile.manager.ThirdPartyRequest;
import com.dorritec.polnav.mobile.manager.TrafficManager;
import com.dorritec.polnav.mobile.quickdialog.Config;
import com.dorritec.polnav.mobile.util.AppLogger;
import com.dorritec.polnav.mobile.util.SdkUtil;

import app.guidance.AlertDetail;

import java.io.File;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kotlin.Unit;

import carapp.AutoCallback;
import carapp.CarAppController;
import carapp.MapSurfaceListener;

public class AndroidAutoManager implements CarAppController {

    public static final int ROUTE_STATE_NONE   = 0;
    public static final int ROUTE_STATE_ACTIVE = 1;

    public static final int NAV_MODE_REQUEST = 2;
    public static final int NAV_MODE_TRUCK   = 3;
    public static final int NAV_MODE_STREET  = 4;
    public static final int MAP_MODE_NORMAL  = 0;
    public static final int MAP_MODE_NIGHT   = 1;

    public static final int ALERT_NONE    = 0;
    public static final int ALERT_WARNING = 1;
    public static final int ALERT_DANGER  = 2;
    public static final int ALERT_CAUTION = 3;
    public static final int ALERT_INFO    = 4;
    public static final int ALERT_MAX     = 5;

    public static final int MESSAGE_NONE     = 0;
    public static final int MESSAGE_DOWNLOAD = 1;

    public static final String SCREEN_NAVIGATION         = "NavigationScreen";
    public static final String SCREEN_ROUTING_NAVIGATION = "RoutingNavigationScreen";
    public static final String SCREEN_PLACE_LIST         = "PlaceListNavigationScreen";
    public static final String SCREEN_ROOT_MAP_ONLY      = "RootNavigationMapOnlyScreen";
    public static final String SCREEN_ROUTE_PREVIEW        = "RoutePreviewScreen";

    public static final String LOG_TAG = "AndroidAutoManager";
    /**
     * Created lazily by getInstance; the private constructor leaves getInstance as the only way to
     * obtain it.
     */
    private static AndroidAutoManager instance;
    /**
     * Static list created in getInstance together with the instance, so it exists whenever an
     * instance does; addListener, removeListener and notifyListeners all rely on that.
     */
    private static List<AutoCallback> autoListeners;
    private SurfaceRenderer surfaceRenderer;
    private int surfaceWidth, surfaceHeight;
    /**
     * Becomes true in updateReadyState once carContext, navigationSession and carController are
     * all non-null. terminateCarApp2 and disconnectCarApp clear it, and isCarUiAvailable,
     * refreshCarState and isSessionStarted read it.
     */
    private boolean setupDone = false;
    private CarContext carContext;
    private NavigationSession navigationSession;
    protected MapSurfaceListener carController;
    DefaultLifecycleObserver lifecycleObserver;
    private boolean connected;
    /**
     * Invoked reflectively with no arguments on callbackTarget before the car app is finished, in
     * both terminateCarApp2 and disconnectCarApp; a null method skips the call.
     */
    private Method callbackMethod;
    private Object callbackTarget;
    private boolean carAppFinishing;
    /**
     * Passed with mapScaleFar to setCarWidthAndScale in applyDisplaySettings. updateMapScale
     * replaces it with the rounded width ratio and resets mapScaleFar to 0.35.
     */
    private float mapScaleNear;
    private float mapScaleFar;
    private boolean mapOnlyMode;
    private Paint fillPaint;
    private Paint textPaint;
    private Paint strokePaint;
    private Canvas infoCanvas;
    private boolean routeDrawing;
    private boolean speedAlertOn;
    /**
     * Coordinates stored by setPosition and read by canRouteToCoordinate to build the target
     * feature.
     */
    private int posX, posY;
    /**
     * Error code the planner reported in the last canRouteToCoordinate call; it is 0 before the
     * first call and whenever the planner writes nothing.
     */
    private int routeStatusCode;
    public static GpsSetup appStateHolder;
    private boolean mapRotationOn;
    private boolean naviScreenReady;
    private int speedLimit;
    private boolean alertShown;
    private boolean routeBarShown;
    private int maneuverCount;
    private boolean trafficIncidentShown;
    private int displayWidth, displayHeight;
    private boolean simulatedMode;
    /**
     * Compared with SCREEN_ROUTE_PREVIEW in terminateCarApp2 to decide whether the route is ended
     * as well. It starts as SCREEN_NAVIGATION; a null value would make that comparison throw
     * NullPointerException.
     */
    private String currentScreen;
    private int navigationStyle;
    private int zoomLevel;
    private boolean routePending;
    private boolean mapVisible;
    private boolean guidanceAudio;
    private float centerLat, centerLon;
    private boolean reRouting;
    /**
     * Returned by isAutoForeground; stopNavigationManager clears it and startNavigationManager
     * sets it.
     */
    private boolean navigationManagerActive;
    private boolean notificationServiceRunning;
    private boolean nightMode;
    /**
     * Output buffers reused by each detectTaiwanRegion call for the car position that
     * GetCurrentCarPos writes.
     */
    private final IntPointer carPosX = new IntPointer();
    private final IntPointer carPosY = new IntPointer();
    private boolean uiLocked;
    private boolean alwaysShowTime;
    /**
     * Native buffers of 24 wide characters each, filled by checkSpeedAlert with the formatted
     * speed text and its unit on every call.
     */
    WCharPointer speedTextBuf;
    WCharPointer speedUnitBuf;
    private int viewportWidth;
    private int viewportHeight;
    private boolean routeDisplayed;
    private boolean trafficBarShown;
    private boolean appInForeground;
    private boolean dialogShown;
    private boolean mapTouched;
    private boolean turnBarShown;
    private float zoomScale;
    /**
     * Alert detail from the last truck-forbidden check in checkTruckForbiddenStreet; null when no
     * forbidden street was found.
     */
    private AlertDetail routeCallback;
    private String routeName;
    private String routeDetail;
    /**
     * Alert detail from checkCurrentStreetLimit for the street the car is on; null when nothing
     * matched.
     */
    private AlertDetail pendingCallback;
    private boolean speedWarningOn;
    private boolean inTaiwan;
    private String logText;
    private boolean searchActive;
    private boolean carDisplayActive;

    /**
     * Gives every field its starting value. The map scales 0.5 and 0.35 apply until updateMapScale
     * runs, and setupDone stays false until all three session parts arrive.
     */
    private AndroidAutoManager() {
        setupDone = false;
        carContext = null;
        connected = false;
        callbackMethod = null;
        callbackTarget = null;
        carAppFinishing = false;
        mapScaleNear = 0.5f;
        mapScaleFar = 0.35f;
        mapOnlyMode = false;
        fillPaint = new Paint();
        textPaint = new Paint();
        strokePaint = new Paint();
        routeDrawing = false;
        speedAlertOn = false;
        posX = 0;
        posY = 0;
        routeStatusCode = 0;
        naviScreenReady = false;
        speedLimit = 0;
        alertShown = false;
        routeBarShown = false;
        maneuverCount = 0;
        trafficIncidentShown = false;
        displayWidth = 0;
        displayHeight = 0;
        simulatedMode = false;
        currentScreen = SCREEN_NAVIGATION;
        navigationStyle = 1;
        zoomLevel = 0;
        routePending = false;
        mapVisible = true;
        guidanceAudio = false;
        centerLat = 0.0f;
        centerLon = 0.0f;
        reRouting = false;
        navigationManagerActive = true;
        notificationServiceRunning = false;
        nightMode = false;
        uiLocked = false;
        alwaysShowTime = false;
        speedTextBuf = new WCharPointer(24);
        speedUnitBuf = new WCharPointer(24);
        viewportWidth = 0;
        viewportHeight = 0;
        routeDisplayed = false;
        trafficBarShown = false;
        appInForeground = false;
        dialogShown = false;
        mapTouched = false;
        turnBarShown = false;
        zoomScale = 0.0f;
        mapTouched = false;
        routeCallback = null;
        routeName = "";
        routeDetail = "";
        pendingCallback = null;
        speedWarningOn = false;
        inTaiwan = false;
        logText = "";
        searchActive = false;

        Log.d(LOG_TAG, "AndroidAutoManager construct");
        // The observer only logs onStop and onDestroy; it changes no state.
        lifecycleObserver = new DefaultLifecycleObserver() {
            @Override
            public void onStop(@NonNull LifecycleOwner owner) {
                Log.i(LOG_TAG, "android auto AndroidAutoManager NavigationSession LifecycleObserver onStop");
            }

            @Override
            public void onDestroy(@NonNull LifecycleOwner owner) {
                Log.i(LOG_TAG, "android auto AndroidAutoManager NavigationSession LifecycleObserver onDestroy");
            }
        };
        navigationSession = null;
        carController = null;
    }

    /**
     * Creation isn't synchronized, so the first call has to come from a single thread. The
     * listener list is built in the same branch, so it is never missing once an instance exists.
     */
    public static AndroidAutoManager getInstance() {
        if (instance == null) {
            instance = new AndroidAutoManager();
            autoListeners = new ArrayList<AutoCallback>();
        }
        return instance;
    }

    /**
     * Result handler for checkCurrentStreetLimit. Only the alert is kept, the text arguments are
     * dropped, and null stands in for the Kotlin Unit return.
     */
    private static Unit storePendingCallback(String text, String detail, AlertDetail alert) {
        AndroidAutoManager.getInstance().setPendingCallback(alert);
        return null;
    }

    /**
     * Clears the three parts that updateReadyState checks, together with setupDone, so setup has
     * to be completed again from scratch.
     */
    private void resetState() {
        setupDone = false;
        carContext = null;
        navigationSession = null;
        carController = null;
    }

    /**
     * Result handler for checkTruckForbiddenStreet; the alert is always stored. Name and summary
     * are stored only when routeChanged is false, which is the caller's off-route case, so the
     * along-route path leaves the previous routeName and routeDetail in place.
     */
    private static Unit handleStreetResult(boolean routeChanged, String routeSummary, String streetName, AlertDetail callback) {
        AndroidAutoManager.getInstance().setRouteCallback(callback);
        if (!routeChanged) {
            AndroidAutoManager.getInstance().setRouteName(streetName);
            AndroidAutoManager.getInstance().setRouteDetail(routeSummary);
        }
        return null;
    }

    /**
     * Can only set setupDone to true; if any part is missing the flag keeps its current value, so
     * it is never cleared here.
     */
    private void updateReadyState() {
        if (this.carContext != null && this.navigationSession != null && this.carController != null) {
            this.setupDone = true;
        }
    }

    public boolean isSearchActive() {
        return this.searchActive;
    }

    public boolean isRoutePending() {
        return this.routePending;
    }

    public void setTurnBarShown(boolean isShown) {
        this.turnBarShown = isShown;
    }

    public AlertDetail getPendingCallback() {
        return this.pendingCallback;
    }

    /**
     * Traffic has to be purchased first; after that the "tmc_trf" config boolean decides.
     */
    public boolean isTmcTrafficEnabled() {
        if (!TrafficManager.getInstance().isTrafficPurchased()) {
            return false;
        }
        PolnavAndroidApplication app = PolnavAndroidApplication.getInstance();
        Config config = app.findConfig("tmc_trf");
        return app.getConfigBool(config);
    }

    public void setSimulatedMode(boolean simulated) {
        this.simulatedMode = simulated;
    }

    /**
     * Favorites are sorted by group, then by record time, both ascending, and capped at the first
     * 6 rows.
     */
    public List<PoiItem> getFavorites() {
        List<PoiItem> favorites = PolnavAndroidApplication.getInstance().getFavoriteDao().queryBuilder()
                .orderAsc(FavoriteDao.Properties.group)
                .orderAsc(FavoriteDao.Properties.recordTime)
                .limit(6)
                .list();
        return favorites;
    }

    /**
     * Checks run in order: a missing application object, simulated mode, or unpurchased traffic
     * each return false. Only then does the "traffic_route_bar" config decide.
     */
    public boolean isTrafficRouteBarEnabled() {
        if (PolnavAndroidApplication.getInstance() == null) {
            return false;
        }
        if (AndroidAutoManager.getInstance().isSimulatedMode()) {
            return false;
        }
        if (!TrafficManager.getInstance().isTrafficPurchased()) {
            return false;
        }
        PolnavAndroidApplication app = PolnavAndroidApplication.getInstance();
        Config config = app.findConfig("traffic_route_bar");
        return app.getConfigBool(config);
    }

    public void setZoomScale(float scale) {
        this.zoomScale = scale;
    }

    public String getRouteDetail() {
        return this.routeDetail;
    }

    public boolean isTurnBarShown() {
        return this.turnBarShown;
    }

    /**
     * A null session is ignored, so this setter can't clear a session once it is set.
     */
    public void setNavigationSession(NavigationSession session) {
        if (session == null) {
            return;
        }
        this.navigationSession = session;
        this.updateReadyState();
    }

    public Bitmap createHighwayInfoCard(CarContext ctx) {
        final Resources res = ctx.getResources();
        final Bitmap bitmap = BitmapFactory.decodeResource(res, R.drawable.highway_info_card);
        final float density = PolnavAndroidApplication.getInstance().getContext()
                .getResources().getDisplayMetrics().density;
        // The canvas is 1000 by 162 dp in pixels. For example, density 2 gives round(500·2·2) =
        // 2000 by round(162·2) = 324; the card resource itself is drawn unscaled at the top-left.
        final int dstWidth_DP = Math.round(500.f * density * 2);
        final int dstHeight_DP = Math.round(162.f * density);
        Bitmap result1 = Bitmap.createBitmap(dstWidth_DP, dstHeight_DP, Bitmap.Config.ARGB_8888);
        // The canvas is kept in the infoCanvas field and replaced on each call.
        infoCanvas = new Canvas(result1);
        infoCanvas.drawBitmap(bitmap, 0, 0, fillPaint);
        Bitmap result = BitmapFactory.decodeResource(res, R.drawable.highway_info_card);
        int dx = Math.round(500.f * density * 2);
        int dy = Math.round(162.f * density);
        // dx is computed exactly like dstWidth_DP, so dx2 is 0 and the second draw lands at the
        // same origin as the first.
        int dx2 = (dstWidth_DP - dx) / 2;
        int dy2 = 0;
        infoCanvas.drawBitmap(result, dx2, dy2, fillPaint);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(18);
        int toX = dx / 6;
        int toY = dy / 5;
        infoCanvas.drawText("", toX, toY, textPaint);
        return result1;
    }

    public boolean isNotificationServiceRunning() {
        return this.notificationServiceRunning;
    }

    public void setZoomLevel(int level) {
        this.zoomLevel = level;
    }

    /**
     * There are two sources for the forbidden street. While navigating with a route, the planner
     * looks ahead along it and distance stays 0. Otherwise the engine finds a danger street near
     * the car and writes its distance through distPointer.
     */
    public boolean checkTruckForbiddenStreet() {
        PolnavAndroidApplication app = PolnavAndroidApplication.getInstance();
        boolean lIsNavi = app.getNaviEngine().IsNavi();
        boolean routeAhead = lIsNavi && app.getRoutePlanner().HasRoute();
        Polnav6.sdkStreetId forbiddenStreet = null;
        int distance = 0;
        if (routeAhead) {
            forbiddenStreet = app.getRoutePlanner().GetTruckForbiddenStreetAheadAlongRoute();
        } else {
            final IntPointer distPointer = new IntPointer();
            forbiddenStreet = app.getNaviEngine().GetDangerStreetForTruck(distPointer);
            distance = distPointer.get();
        }

        // When no street is found, the stored route alert is cleared and the method returns false.
        if (forbiddenStreet == null) {
            AndroidAutoManager.getInstance().setRouteCallback(null);
            return false;
        }

        String streetName = null;
        String distanceText = null;
        // Street name and formatted distance are prepared only in the off-route case; along a
        // route both stay null when passed to SdkUtil.
        if (!routeAhead) {
            streetName = app.getDbFinder().GetStreetName(forbiddenStreet).getString();
            distanceText = SdkUtil.formatDistance(app.getConfigManager(), distance);
        }

        // The lambda captures finalRouteAhead, an effectively final copy, which is what Java
        // lambdas require of captured locals.
        boolean finalRouteAhead = routeAhead;
        Polnav6.sdkStreetId finalStreet = forbiddenStreet;
        boolean found = SdkUtil.checkTruckForbidden(
                app.getDbFinder(),
                streetName,
                distanceText,
                finalStreet,
                (routeSummary, name, callback) -> handleStreetResult(finalRouteAhead, routeSummary, name, callback)
        );
        // An unmatched street also clears the stored alert, so a false result never leaves an
        // earlier alert in routeCallback.
        if (!found) {
            AndroidAutoManager.getInstance().setRouteCallback(null);
        }
        return found;
    }

    public void setRoutePending(boolean pending) {
        this.routePending = pending;
    }

    public boolean isSpeedAlertOn() {
        return this.speedAlertOn;
    }

    public void setSurfaceRenderer(SurfaceRenderer renderer) {
        this.surfaceRenderer = renderer;
    }

    public boolean isRouteDrawing() {
        return this.routeDrawing;
    }

    public void setMapRotationOn(boolean rotationOn) {
        this.mapRotationOn = rotationOn;
    }

    public boolean isInTaiwan() {
        return this.inTaiwan;
    }

    /**
     * The flag is cleared before the car service is reached. Any exception from the service call,
     * including one from a null carContext, is printed and swallowed, so the flag changes even
     * when the call fails.
     */
    public void stopNavigationManager() {
        this.navigationManagerActive = false;
        try {
            NavigationManager manager = this.carContext.getCarService(NavigationManager.class);
            manager.navigationStarted();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void setCallback(Object target, Method method) {
        this.callbackMethod = method;
        this.callbackTarget = target;
    }

    public boolean isMapOnlyMode() {
        return this.mapOnlyMode;
    }

    /**
     * Unlike stopNavigationManager, failures propagate here, and carContext must already be set;
     * the flag is changed before the call.
     */
    public void startNavigationManager() {
        this.navigationManagerActive = true;
        NavigationManager manager = this.carContext.getCarService(NavigationManager.class);
        manager.navigationEnded();
    }

    public void setPendingCallback(AlertDetail pendingAlertDetail) {
        this.pendingCallback = pendingAlertDetail;
    }

    public boolean isSpeedWarningOn() {
        return this.speedWarningOn;
    }

    /**
     * The order mirrors startRouteSession: routing stops first, then the UI is unlocked.
     */
    public void stopRouteSession() {
        MobileApplication.getInstance().stopRouting();
        this.setUiLocked(false);
    }

    public void setRouteCallback(AlertDetail alertDetail) {
        this.routeCallback = alertDetail;
    }

    public boolean isRouteBarShown() {
        return this.routeBarShown;
    }

    /**
     * The UI is locked before routing starts, so nothing sees an unlocked UI while routing is
     * being started.
     */
    public void startRouteSession() {
        this.setUiLocked(true);
        MobileApplication.getInstance().startRouting();
    }

    public void setViewportWidth(int width) {
        this.viewportWidth = width;
    }

    public boolean isSimulatedMode() {
        return this.simulatedMode;
    }

    public void setViewportHeight(int height) {
        this.viewportHeight = height;
    }

    public float getZoomScale() {
        return this.zoomScale;
    }

    /**
     * Marks the navi screen ready, then resets the planner, clearing multi-route state first when
     * multi-route mode is on. It then notifies every listener and calls startNavigationManager,
     * which needs carContext.
     */
    public void resetNavigation() {
        setNaviScreenReady(true);
        if (MultiRouteManager.getInstance().isMultiRouteMode()) {
            PolnavAndroidApplication.getInstance().getRoutePlanner().MultiRoute_Reset();
            PolnavAndroidApplication.getInstance().getRoutePlanner().Reset();
        } else {
            PolnavAndroidApplication.getInstance().getRoutePlanner().Reset();
        }
        notifyListeners();
        startNavigationManager();
    }

    public void setAlwaysShowTime(boolean alwaysShow) {
        this.alwaysShowTime = alwaysShow;
    }

    public float getCenterLat() {
        return this.centerLat;
    }

    public void applyConfig(String configName) {
        PolnavAndroidApplication app = PolnavAndroidApplication.getInstance();
        Config config = app.findConfig(configName);
        app.applyConfig(config);
    }

    /**
     * Each handled type sets reRouting before pushing a SimpleMessageScreen. Types 0 and 1 show a
     * message string with screen type 1, 3 maps to screen type 3 and 5 to screen type 6. Any other
     * value pushes nothing and leaves reRouting unchanged.
     */
    public void showAutoMessage(CarContext ctx, int messageType) {
        switch (messageType) {
            case 0:
                AndroidAutoManager.getInstance().setReRouting(true);
                ctx.getCarService(ScreenManager.class)
                        .push(new SimpleMessageScreen(ctx, 1, "",
                                ctx.getResources().getString(R.string.auto_no_subscription),
                                null));
                break;
            case 1:
                AndroidAutoManager.getInstance().setReRouting(true);
                ctx.getCarService(ScreenManager.class)
                        .push(new SimpleMessageScreen(ctx, 1, "",
                                ctx.getResources().getString(R.string.auto_download_map_hint),
                                null));
                break;
            case 3:
                AndroidAutoManager.getInstance().setReRouting(true);
                ctx.getCarService(ScreenManager.class)
                        .push(new SimpleMessageScreen(ctx, 3, "", "", null));
                break;
            case 5:
                AndroidAutoManager.getInstance().setReRouting(true);
                ctx.getCarService(ScreenManager.class)
                        .push(new SimpleMessageScreen(ctx, 6, "", "", null));
                break;
        }
    }

    public float getCenterLon() {
        return this.centerLon;
    }

    /**
     * The value is stored as text (12 becomes "12") and marked with dirty state 3, and then the
     * "Configuration" group is refreshed.
     */
    public void saveIntConfig(String name, int value) {
        PolnavAndroidApplication app = PolnavAndroidApplication.getInstance();
        Config config = app.findConfig(name);
        config.setValue(String.valueOf(value));
        config.setDirtyState(3);
        ConfigManager.getInstance().getConfigs("Configuration").refresh();
    }

    /**
     * Only type 3 is handled; it pushes a screen built from the given action and renderer, and
     * other types do nothing.
     */
    public void showRouteMessage(CarContext ctx, Action action, SurfaceRenderer renderer, int messageType) {
        switch (messageType) {
            case 3:
                AndroidAutoManager.getInstance().setReRouting(true);
                ctx.getCarService(ScreenManager.class)
                        .push(new SimpleMessageScreen(ctx, action, renderer, 3));
                break;
        }
    }

    public int getZoomLevel() {
        return this.zoomLevel;
    }

    /**
     * Same steps as saveIntConfig, but the string is stored as given.
     */
    public void saveStringConfig(String name, String value) {
        PolnavAndroidApplication app = PolnavAndroidApplication.getInstance();
        Config config = app.findConfig(name);
        config.setValue(value);
        config.setDirtyState(3);
        ConfigManager.getInstance().getConfigs("Configuration").refresh();
    }

    public void resetRouteSettings() {
        PolnavAndroidApplication app = PolnavAndroidApplication.getInstance();
        app.startDemo(0);
        app.getCommonConfigures().setRouteSettingEnabled(true);
        app.getCommonConfigures().setRouteSettingLevel(0);
        app.getCommonConfigures().setRouteSettingOption(false);
        app.getCommonConfigures().setRouteSettingMode(1);
    }

    /**
     * A non-positive id gives a blank, transparent 128×128 bitmap. Otherwise the drawable must be
     * a BitmapDrawable or the cast throws ClassCastException, and its bitmap is returned at its
     * own size.
     */
    public Bitmap loadResourceBitmap(int resId) {
        if (resId <= 0) {
            return Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888);
        }
        final Drawable drawable = ResourcesCompat.getDrawable(MobileApplication.getInstance().getResources(), resId, null);
        BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
        final Bitmap bitmap = bitmapDrawable.getBitmap();
        return bitmap;
    }

    public void setSurfaceSize(int width, int height) {
        this.surfaceWidth = width;
        this.surfaceHeight = height;
    }

    /**
     * Any running instance of the service is stopped first, so each call starts it afresh. From
     * Android 8.0 it is started as a foreground service. The running flag is set without checking
     * whether the start succeeded.
     */
    public void startNavigationService() {
        carContext.stopService(new Intent(carContext, NavigationNotificationService.class));
        Intent foregroundIntent = new Intent(carContext, NavigationNotificationService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            carContext.startForegroundService(foregroundIntent);
        } else {
            carContext.startService(foregroundIntent);
        }
        this.notificationServiceRunning = true;
    }

    public SurfaceRenderer getSurfaceRenderer() {
        return this.surfaceRenderer;
    }
    public void setNavigationStyle(int style) {
        this.navigationStyle = style;
    }

    /**
     * Needs setCarController to have run; with no controller this throws NullPointerException, and
     * so does stopCarSession.
     */
    public void startCarSession() {
        this.carController.start();
    }

    public String getRouteName() {
        return this.routeName;
    }

    public void setDisplaySize(int width, int height) {
        this.displayWidth = width;
        this.displayHeight = height;
    }

    public void stopNavigationService() {
        carContext.stopService(new Intent(carContext, NavigationNotificationService.class));
        this.notificationServiceRunning = false;
    }

    public AlertDetail getRouteCallback() {
        return this.routeCallback;
    }

    /**
     * Unlike setCarContext, this ignores null and re-checks readiness. setCarContext writes the
     * field directly, even with null, and leaves setupDone untouched.
     */
    public void updateCarContext(CarContext ctx) {
        if (ctx == null) {
            return;
        }
        this.carContext = ctx;
        this.updateReadyState();
    }

    public void stopCarSession() {
        this.carController.stop();
    }

    public Bitmap createScaledIcon(int resId) {
        if (resId <= 0) {
            return Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888);
        }
        final Bitmap bitmap = Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888);
        final Canvas infoCanvas = new Canvas(bitmap);
        BitmapDrawable bitmapDrawable = (BitmapDrawable) ResourcesCompat.getDrawable(MobileApplication.getInstance().getResources(), resId, null);
        final Bitmap src = bitmapDrawable.getBitmap();
        // Fits the icon to 128 px wide, keeps its aspect ratio, and centres it vertically. For
        // example, a 64×32 source gives scale 2, height 64 and offset 32, drawn into
        // (0,32)-(128,96). A source taller than wide overflows: 32×64 gives height 256 and offset
        // −64, so the top and bottom are cut off.
        float scale = 128.f / src.getWidth();
        int scaledHeight = Math.round(src.getHeight() * scale);
        int verticalOffset = Math.round((128 - scaledHeight) / 2.f);
        Rect toRect = new Rect(0, verticalOffset, 128, verticalOffset + scaledHeight);
        infoCanvas.drawBitmap(src, null, toRect, null);
        return bitmap;
    }

    /**
     * Example: 480 px on an 800 px surface gives 0.6, formatted as "0.60" and parsed back as 0.6f,
     * while 1/3 gives "0.33". The US locale keeps the decimal separator a dot that Float.valueOf
     * can parse. setSurfaceSize must have set a nonzero width first.
     */
    public void updateMapScale(int widthPixels) {
        DecimalFormat df = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.US));
        mapScaleNear = Float.valueOf(df.format((float) widthPixels / surfaceWidth));
        mapScaleFar = 0.35f;
    }

    /**
     * When connected, the method returns at once if setup isn't done; otherwise it clears
     * setupDone and continues. When not connected, it continues whatever setupDone holds.
     * Exceptions from the reflective callback propagate before finishCarApp is reached.
     */
    public void terminateCarApp2(boolean isFromDisconnectButton) throws java.lang.Exception {
        Log.i(LOG_TAG, "terminateCarApp(bIsFromDisconnectButton[ " + isFromDisconnectButton +" ])");

        if (true == AndroidAutoManager.getInstance().isConnected2()) {
            Log.i(LOG_TAG, "terminateCarApp isConnected()");
            if (false == setupDone) {
                Log.i(LOG_TAG, "terminateCarApp isConnected() + !mSetupDone ... return");

                return;
            }
            setupDone = false;
        }

        if (null != callbackMethod) {
            callbackMethod.invoke(callbackTarget);
        }

        // The finishing flag stays true unless the current screen is the route preview; in that
        // case it is cleared again just before the route is ended.
        AndroidAutoManager.getInstance().setCarAppFinishing(true);
        Log.i(LOG_TAG, "terminateCarApp finishCarApp");
        carContext.finishCarApp();

        // The route is only cancelled when the car app is closed from the route preview
        if (!AndroidAutoManager.getInstance().getCurrentScreen().equals(AndroidAutoManager.SCREEN_ROUTE_PREVIEW)) {
            Log.i(LOG_TAG, "terminateCarApp !equals(SCREEN_MARK_ROUTEPREVIEW) ... return ???");
            return;
        }

        Log.i(LOG_TAG, "terminateCarApp cancelRoute()");
        AndroidAutoManager.getInstance().setCarAppFinishing(false);
        // endNavigationSession ends with startNavigationManager, so carContext must still be set
        // after finishCarApp.
        AndroidAutoManager.getInstance().endNavigationSession();

        Log.i(LOG_TAG, "terminateCarApp done");
    }

    public void setCarContext(CarContext ctx) {
        this.carContext = ctx;
    }

    public void setConnected(boolean isConnected) {
        Log.i(LOG_TAG, "android auto setConnected : " + isConnected);
        this.connected = isConnected;
    }

    /**
     * setupDone is cleared before the callback runs, so a second call returns early. The
     * application is told of the disconnect only after finishCarApp.
     */
    public void disconnectCarApp(boolean fromExternalEvent) throws Exception {
        if (setupDone == false) {
            return;
        }
        setupDone = false;
        if (null != callbackMethod) {
            callbackMethod.invoke(callbackTarget);
        }
        carContext.finishCarApp();
        MobileApplication.getInstance().onCarAppDisconnected();
    }

    /**
     * Requires completed setup, and then either an active feature gate or the purchased feature.
     */
    public boolean isCarUiAvailable() {
        if (setupDone != true) {
            return false;
        }
        if (FeatureGate.getInstance().isActive()) {
            return true;
        }
        if (PurchaseInfoManager.getInstance().isFeature20Purchased()) {
            return true;
        }
        return false;
    }

    public void setCurrentScreen(String screenName) {
        this.currentScreen = screenName;
    }

    /**
     * Builds a coordinate feature from posX and posY. The error code is preset to 0, so
     * routeStatusCode stays 0 if the planner writes nothing.
     */
    public boolean canRouteToCoordinate() {
        routeStatusCode = 0;

        Polnav6.CSdkFeature carFeature = PolnavAndroidApplication.getInstance().getDbFinder().CreateCoordinateFeature(posX, posY);

        IntPointer errorcode = new IntPointer(1).put(0);
        boolean canRoute = PolnavAndroidApplication.getInstance().getRoutePlanner().CanRoute(carFeature, errorcode);
        routeStatusCode = errorcode.get();
        return canRoute;
    }

    /**
     * The return depends only on setupDone; the feature gate is queried but its answer doesn't
     * change the result.
     */
    public boolean refreshCarState() {
        if (setupDone != true) {
            return false;
        }
        FeatureGate.getInstance().isActive();
        return true;
    }

    public void setPosition(int x, int y) {
        this.posX = x;
        this.posY = y;
    }

    /**
     * icon_size must hold an integer string, or parseInt throws NumberFormatException. The map
     * scales passed on are the constructor defaults until updateMapScale has run.
     */
    public void applyDisplaySettings() {
        PolnavAndroidApplication app = PolnavAndroidApplication.getInstance();
        if (app == null) {
            return;
        }

        Config config = app.findConfig("icon_size");
        app.setIconSize(Integer.parseInt(config.getValue()));
        app.setCarWidthAndScale(mapScaleNear, mapScaleFar);
    }

    public boolean isAlwaysShowTime() {
        return this.alwaysShowTime;
    }

    public void setManeuverCount(int count) {
        this.maneuverCount = count;
    }

    /**
     * Replaces the itinerary destinations with items, then raises the itinerary flag.
     */
    public void showPlaceList(List<RouteItem> items) {
        ItineraryManager.getInstance().replaceItineraryDestinations(items);
        ItineraryManager.getInstance().setItineraryFlag(true);
    }

    /**
     * Each listener gets onRouteReset and then refresh, in registration order. Callbacks must not
     * add or remove listeners, because the ArrayList is being iterated and would throw
     * ConcurrentModificationException.
     */
    @Override
    public void notifyListeners() {
        if (autoListeners.size() != 0) {
            for (AutoCallback listener : autoListeners) {
                listener.onRouteReset();
                listener.refresh();
            }
        }
    }

    /**
     * Returns false when there is no car context; isDarkMode has no such guard.
     */
    public boolean isCarDarkMode() {
        if (this.carContext == null) {
            return false;
        }
        return this.carContext.isDarkMode();
    }

    public void setSpeedLimit(int limit) {
        this.speedLimit = limit;
    }

    public void setCenter(float lat, float lon) {
        this.centerLat = lat;
        this.centerLon = lon;
    }

    /**
     * A listener that is already in the list (by equals) is skipped, so each listener is called
     * once per notifyListeners.
     */
    @Override
    public void addListener(AutoCallback listener) {
        if (!autoListeners.contains(listener)) {
            autoListeners.add(listener);
        }
    }

    /**
     * Removing a listener that was never added does nothing.
     */
    public void removeListener(AutoCallback listener) {
        autoListeners.remove(listener);
    }

    public boolean isRouteDisplayed() {
        return this.routeDisplayed;
    }

    /**
     * Each message gets a trailing newline; nothing in this class shortens logText.
     */
    public void appendLog(String message) {
        logText += message + "\n";
    }

    /**
     * When the traffic-flow setting is off, the engine stops showing flow and the traffic
     * countdown is cancelled as well.
     */
    public void updateTrafficFlow() {
        PolnavAndroidApplication app = PolnavAndroidApplication.getInstance();
        if (app.getCommonConfigures().isTrafficFlowShown()) {
            app.getNaviEngine().SetShowTrafficFlow(true);
        } else {
            app.getNaviEngine().SetShowTrafficFlow(false);
            TrafficManager.getInstance().cancelCountDown();
        }
    }

    public boolean isNaviScreenReady() {
        return this.naviScreenReady;
    }

    public void setSearchActive(boolean active) {
        this.searchActive = active;
    }

    public boolean isAlertShown() {
        return this.alertShown;
    }

    public void setRouteName(String name) {
        this.routeName = name;
    }

    public CarContext getCarContext() {
        return this.carContext;
    }

    public boolean isConnected2() {
        return this.connected;
    }

    public boolean isSessionStarted() {
        return this.setupDone;
    }

    public void setRouteDetail(String detail) {
        this.routeDetail = detail;
    }

    public void pauseCarSession() {
        this.carController.resume();
	}

    public boolean isCarAppFinishing() {
        return carAppFinishing;
	}

    public void setCarController(MapSurfaceListener controller) {
        if (controller == null) {
            return;
        }
        this.carController = controller;
        this.updateReadyState();
    }

    /**
     * Turns off the guidance and route flags and map rotation, and resets the itinerary in its
     * multi-route or Android Auto variant. It then calls startNavigationManager, which needs
     * carContext.
     */
    public void endNavigationSession() {
        final PolnavAndroidApplication app = PolnavAndroidApplication.getInstance();
        app.getCommonConfigures().setGuidanceActive(false);
        app.getCommonConfigures().setRouteActive(false);

        AndroidAutoManager.getInstance().setMapRotationOn(false);
        if (MultiRouteManager.getInstance().isMultiRouteMode()) {
            ItineraryManager.getInstance().resetNavigation();
        } else {
            ItineraryManager.getInstance().resetNavigationWithAndroidAuto();
        }
        startNavigationManager();
    }

    /**
     * Same check as checkTruckForbiddenStreet, but for the street the car is on and with no name
     * or distance text. The result goes to pendingCallback, and a missing or unmatched street
     * clears it.
     */
    public boolean checkCurrentStreetLimit() {
        PolnavAndroidApplication app = PolnavAndroidApplication.getInstance();

        Polnav6.sdkStreetId currentStreet = app.getNaviEngine().GetCurrentStreetId();
        if (currentStreet == null) {
            AndroidAutoManager.getInstance().setPendingCallback(null);
            return false;
        }

        boolean found = SdkUtil.checkTruckForbidden(
                app.getDbFinder(),
                null,
                null,
                currentStreet,
                (unused1, unused2, callback) -> storePendingCallback(unused1, unused2, callback)
        );
        if (!found) {
            AndroidAutoManager.getInstance().setPendingCallback(null);
        }
        return found;
    }

    public void setSpeedAlertOn(boolean alertOn) {
        this.speedAlertOn = alertOn;
    }

    /**
     * Returns early when the third-party request is enabled or already paused. Otherwise it logs
     * the address, calls showAutoMessage with type 2, and pauses the request so later calls return
     * early.
     */
    public void checkAppNaviRequest() {
        Log.i("3rdRequest", " check checkAppNaviRequestInAuto");
        if (ThirdPartyRequest.getInstance().isEnabled()) {
            return;
        }
        if( ThirdPartyRequest.getInstance().isPaused() ) {
            return;
        }
        Log.d("3rdRequest", " checkAppNaviRequest find : " + ThirdPartyRequest.getInstance().getAddress(PolnavAndroidApplication.getInstance()));
        this.showAutoMessage(this.carContext, 2);
        ThirdPartyRequest.getInstance().setPaused(true);

    }

    public boolean fileExists(String path) {
        final File file = new File(path);
        return file.exists();
    }

    public void setRouteDisplayed(boolean displayed) {
        this.routeDisplayed = displayed;
    }

    public boolean isNightMode() {
        return this.nightMode;
    }
    public void setNaviScreenReady(boolean ready) {
        this.naviScreenReady = ready;
    }

    /**
     * The raw 150 and 60 carry no MeasureSpec mode bits, so the view is measured as UNSPECIFIED
     * with those sizes. Layout then fixes it at 150×60 and it is drawn into a bitmap of the same
     * size. carContext must be set.
     */
    public Bitmap captureViewBitmap(final View view) {
        DisplayMetrics lDisplayMetrics = new DisplayMetrics();
        DisplayMetrics lDisplayMetrics2 = this.carContext.getResources().getDisplayMetrics();
        Constraints.LayoutParams lParams = new Constraints.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        view.setLayoutParams(lParams);

        view.measure(150, 60);
        view.layout(0, 0, 150, 60);

        view.buildDrawingCache();
        Bitmap textbitmap = Bitmap.createBitmap(150, 60, Bitmap.Config.ARGB_8888);
        android.graphics.Canvas canvastext = new android.graphics.Canvas(textbitmap);
        view.draw(canvastext);
        return textbitmap;
    }

    public boolean isUiLocked() {
        return this.uiLocked;
    }

    public void setAlertShown(boolean alertShown) {
        this.alertShown = alertShown;
    }

    public int getSurfaceHeight() {
        return this.surfaceHeight;
    }

    /**
     * Example: an 800×480 viewport counts as tablet because its width is at least 600, and a
     * 400×1200 one does too because its height is at least 1190.
     */
    public boolean isTabletLayout() {
        return viewportWidth >= 600 || viewportHeight >= 1190;
    }

    public void setCarAppFinishing(boolean finishing) {
        this.carAppFinishing = finishing;
    }

    public int getSurfaceWidth() {
        return this.surfaceWidth;
    }

    public boolean isMapVisible() {
        return this.mapVisible;
    }

    public void setRouteDrawing(boolean isDrawing) {
        this.routeDrawing = isDrawing;
    }

    public int getNavigationStyle() {
        return this.navigationStyle;
    }

    /**
     * Only the height is tested: 1816 or more counts as large, whatever the width.
     */
    public boolean isLargeViewport() {
        return viewportHeight >= 1816;
    }

    public void setNightMode(boolean night) {
        this.nightMode = night;
    }

    public int getDisplayHeight() {
        return this.displayHeight;
    }

    public boolean isMapTouched() {
        return this.mapTouched;
    }

    public void setUiLocked(boolean locked) {
        this.uiLocked = locked;
    }

    public int getDisplayWidth() {
        return this.displayWidth;
    }

    /**
     * Reads the car position into the shared pointers, looks up its country, and returns true only
     * for an exact, case-sensitive "TAIWAN" match. A null country gives false. The country index
     * only feeds the logs, and the inTaiwan field isn't updated here.
     */
    public boolean detectTaiwanRegion() {
        PolnavAndroidApplication.getInstance().getNaviEngine().GetCurrentCarPos(carPosX, carPosY);
        WCharPointer country = PolnavAndroidApplication.getInstance().getDbFinder().GetLocCountry(carPosX.get(), carPosY.get());
        if (country == null) {
            return false;
        }
        int countryIndex = PolnavAndroidApplication.getInstance().findCountryIndex(country.getString());
        AppLogger.debug2("InitialLog", "current country name = " + country.getString() + " index = " + countryIndex);
        Log.i("Country", "current country name = " + country.getString() + " index = " + countryIndex);
        final String taiwanName = "TAIWAN";
        if (country.getString().equals(taiwanName)) {
            return true;
        }
        return false;
    }

    public void setMapTouched(boolean touched) {
        this.mapTouched = touched;
    }

    /**
     * Returns the drawable's own bitmap when it has one, without copying it. Otherwise it renders
     * into a new bitmap at the intrinsic size, using 1 when a size is missing (a reported −1
     * becomes 1). RGB_565 is used only for fully opaque drawables, since they need no alpha
     * channel.
     */
    public Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable == null) {
            return null;
        }
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            if (bitmapDrawable.getBitmap() != null) {
                return bitmapDrawable.getBitmap();
            }
        }
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        Bitmap bitmap = Bitmap.createBitmap(
                width <= 0 ? 1 : width,
                height <= 0 ? 1 : height,
                drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Reads the night bits of the car context's UI mode; carContext must be set.
     */
    public boolean isDarkMode() {
        int uiMode = this.carContext.getResources().getConfiguration().uiMode;
        return (uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    public void setInTaiwan(boolean inTaiwan) {
        this.inTaiwan = inTaiwan;
    }

    public float getMapScaleNear() {
        return this.mapScaleNear;
    }

    /**
     * Speed is rounded up, so 0.2 becomes 1 and only an exact 0 suppresses the alert. Every call
     * also writes the formatted speed and unit into speedTextBuf and speedUnitBuf.
     */
    public boolean checkSpeedAlert() {
        double rawSpeed = PolnavAndroidApplication.getInstance().getNaviEngine().GetCurrentSpeed();
        double roundedSpeed = Math.ceil(rawSpeed);
        PolnavAndroidApplication.getInstance().getConfigManager().GetSpeedFormat(roundedSpeed, speedTextBuf, speedUnitBuf);
        boolean alert = PolnavAndroidApplication.getInstance().getNaviEngine().IsSpeedAlert();
        return alert && roundedSpeed != 0.0;
    }

    public void setMapVisible(boolean visible) {
        this.mapVisible = visible;
    }

    public float getMapScaleFar() {
        return this.mapScaleFar;
    }

    public boolean isGuidanceAudio() {
        return this.guidanceAudio;
    }

    public void setMapOnlyMode(boolean isMapOnly) {
        this.mapOnlyMode = isMapOnly;
    }

    /**
     * Returns a blank 128x128 bitmap only when both ids are non-positive. If just one id is valid,
     * only that one is resolved and drawn.
     */
    public Bitmap createCombinedIcon(int firstResId, int secondResId) {
        if (firstResId <= 0 && secondResId <= 0) {
            return Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888);
        }
        final Resources resources = MobileApplication.getInstance().getResources();
        final Drawable firstDrawable = firstResId > 0 ? ResourcesCompat.getDrawable(resources, firstResId, null) : null;
        final Drawable secondDrawable = secondResId > 0 ? ResourcesCompat.getDrawable(resources, secondResId, null) : null;

        // When the first id gives no drawable, the second is drawn alone at full size instead of
        // as the small overlay, so combineDrawables never receives a null first with a non-null
        // second.
        return firstDrawable != null ? combineDrawables(firstDrawable, secondDrawable) : combineDrawables(secondDrawable, null);
    }

    public boolean isTrafficIncidentShown() {
        return trafficIncidentShown;
    }

    public void setGuidanceAudio(boolean enabled) {
        this.guidanceAudio = enabled;
    }

    /**
     * Both drawables must be BitmapDrawables. A null top with a non-null bottom throws
     * NullPointerException at getBitmap.
     */
    public Bitmap combineDrawables(Drawable topDrawable, Drawable bottomDrawable) {
        if (topDrawable == null && bottomDrawable == null) {
            return Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888);
        }
        Bitmap combinedBitmap = Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(combinedBitmap);
        BitmapDrawable topBitmapDrawable = (BitmapDrawable) topDrawable;
        Bitmap topBitmap = topBitmapDrawable.getBitmap();
        // The top is scaled to 128 px wide, and the bottom reuses the same scale. For example, a
        // 64×64 top and a 32×32 bottom give scale 2, a scaled height of 128 and offset 0.
        float scale = 128.f / topBitmap.getWidth();
        int scaledHeight = Math.round(topBitmap.getHeight() * scale);
        int verticalOffset = Math.round((128 - scaledHeight) / 2.f);
        Rect bottomRect;
        if (bottomDrawable != null) {
            BitmapDrawable bottomBitmapDrawable = (BitmapDrawable) bottomDrawable;
            Bitmap bottomBitmap = bottomBitmapDrawable.getBitmap();
            int smallWidth = Math.round(bottomBitmap.getWidth() * scale * 1.f);
            int smallHeight = Math.round(bottomBitmap.getHeight() * scale * 1.f);
            // With those numbers the small rect is (85,40)-(139,74), partly outside the canvas.
            // The top is then drawn at (−25,0)-(108,128), after the small image, so the top covers
            // it where they overlap.
            Rect smallRect = new Rect(85, 40, 128 - 53 + smallWidth, 10 + smallHeight);
            canvas.drawBitmap(bottomBitmap, null, smallRect, null);
            bottomRect = new Rect(-25, verticalOffset, 128 - 20, verticalOffset + scaledHeight);
        } else {
            // Without a second image the top fills the full 128 px width, centred vertically as in
            // createScaledIcon.
            bottomRect = new Rect(0, verticalOffset, 0 + 128, verticalOffset + scaledHeight);
        }
        canvas.drawBitmap(topBitmap, null, bottomRect, null);
        return combinedBitmap;
    }

    public boolean isMapRotationOn() {
        return this.mapRotationOn;
    }

    public void setTrafficIncidentShown(boolean shown) {
        this.trafficIncidentShown = shown;
    }

    public String getCurrentScreen() {
        return this.currentScreen;
    }

    public boolean isDialogShown() {
        return this.dialogShown;
    }

    public void setSpeedWarningOn(boolean warningOn) {
        this.speedWarningOn = warningOn;
    }

    public int getPosY() {
        return this.posY;
    }

    public boolean isAppInForeground() {
        return this.appInForeground;
    }

    public void setDialogShown(boolean shown) {
        this.dialogShown = shown;
    }

    public int getPosX() {
        return this.posX;
    }

    /**
     * Returns navigationManagerActive, which start/stopNavigationManager set and clear, not
     * appInForeground.
     */
    public boolean isAutoForeground() {
        return navigationManagerActive;
    }

    public void setAppInForeground(boolean foreground) {
        this.appInForeground = foreground;
    }

    public int getManeuverCount() {
        return this.maneuverCount;
    }

    public boolean isTrafficBarShown() {
        return this.trafficBarShown;
    }

    public void setRouteBarShown(boolean shown) {
        this.routeBarShown = shown;
    }

    public int getSpeedLimit() {
        return this.speedLimit;
    }

    public boolean isReRouting() {
        return this.reRouting;
    }

    public void setTrafficBarShown(boolean shown) {
        this.trafficBarShown = shown;
    }

    public String getLogText() {
        return logText;
    }

    /**
     * Returns true as soon as a required permission is missing, and false only when every check
     * passes; 0 is PackageManager.PERMISSION_GRANTED. For example, a denied storage permission
     * returns true on API 31, but on API 33 it is ignored and contacts and background location are
     * checked next.
     */
    public boolean hasRequiredPermissions(CarContext ctx) {
        boolean fineLocationGranted = ctx.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == 0;
        boolean coarseLocationGranted = ctx.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == 0;
        boolean storageGranted = ctx.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == 0;
        boolean accountsGranted = ctx.checkSelfPermission(Manifest.permission.GET_ACCOUNTS) == 0;

        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S) {
            // Android 12 and below: require location, storage, and accounts
            if (!fineLocationGranted || !coarseLocationGranted || !storageGranted
                    || !accountsGranted) {
                return true;
            }
        } else {
            // Android 13 and above: require location and accounts; storage is not needed
            if (!fineLocationGranted || !coarseLocationGranted || !accountsGranted) {
                return true;
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Android 8.0 and above: contacts are required too
            boolean contactsGranted = ctx.checkSelfPermission(Manifest.permission.READ_CONTACTS) == 0;
            if (!contactsGranted) {
                return true;
            }
        }

        // From API 29, background location is also required.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            boolean backgroundLocationGranted = ctx.checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION) == 0;
            if (!backgroundLocationGranted) {
                return true;
            }
        }

        return false;
    }

    public void setReRouting(boolean reRouting) {
        this.reRouting = reRouting;
    }

    /**
     * True while the phone's UI mode is the car mode (UiModeManager).
     */
    public boolean isCarModeEnabled() {
        UiModeManager uiModeManager = (UiModeManager) MobileApplication.getInstance().getSystemService(Context.UI_MODE_SERVICE);
        return uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_CAR;
    }

    /**
     * Leaves car mode with no flags; it does nothing when the service isn't available.
     */
    public void disableCarMode() {
        UiModeManager uiModeManager = (UiModeManager) MobileApplication.getInstance().getSystemService(Context.UI_MODE_SERVICE);
        if (uiModeManager != null) {
            uiModeManager.disableCarMode(0);
        }
    }

    /**
     * The map leaves the car for the phone: the side-panel layout flags the renderer reported
     * (panel on the right half, narrow map) are cleared.
     */
    public void dismissTurnBar() {
        this.dialogShown = false;
        this.mapTouched = false;
    }

    public void setCarDisplayActive(boolean active) {
        this.carDisplayActive = active;
    }
}
