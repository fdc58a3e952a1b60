/*
 * Acts as the root Android Auto map screen: a navigation template with POI-grid, search and header
 * actions plus recenter, zoom and pan controls. The screen observes its own lifecycle: onCreate
 * sets up the top layer, marker and zoom timer. onStart resets the route planner, decides whether
 * a pinned itinerary should be resumed and schedules a poll that waits for the route planner and
 * navigation engine before pushing a navigation or route preview screen. onResume checks map data
 * and purchase state before listening for shared places, and onStop unregisters everything. The
 * recentered and panning flags, set in onFinished2 and cleared by recenterMap, decide whether the
 * recenter button shows and whether the map view is locked.
 */
package com.dorritec.polnav.mobile.androidAuto;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.car.app.CarContext;
import androidx.car.app.CarToast;
import androidx.car.app.Screen;
import androidx.car.app.model.Action;
import androidx.car.app.model.ActionStrip;
import androidx.car.app.model.CarIcon;
import androidx.car.app.model.Template;
import androidx.car.app.navigation.model.NavigationTemplate;
import androidx.core.graphics.drawable.IconCompat;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.dorritec.polnav.mobile.R;
import com.dorritec.polnav.mobile.app.MobileApplication;
import com.dorritec.polnav.mobile.app.PolnavAndroidApplication;
import com.dorritec.polnav.mobile.comm.CountdownTimer;
import com.dorritec.polnav.mobile.dao.Itinerary;
import com.dorritec.polnav.mobile.dao.PoiMarker;
import com.dorritec.polnav.mobile.dao.RouteItem;
import com.dorritec.polnav.mobile.manager.FinishListener;
import com.dorritec.polnav.mobile.manager.ItineraryManager;
import com.dorritec.polnav.mobile.manager.ListenerManager;
import com.dorritec.polnav.mobile.manager.MultiRouteManager;
import com.dorritec.polnav.mobile.manager.PurchaseInfoManager;
import com.dorritec.polnav.mobile.manager.RefreshListener;
import com.dorritec.polnav.mobile.manager.ThirdPartyRequest;
import com.dorritec.polnav.mobile.manager.TrafficManager;
import com.dorritec.polnav.mobile.util.ShareLocationManager;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import listeners.CarCallback;
import listeners.MapGestureListener;

public class RootNavigationMapOnlyScreen extends Screen implements DefaultLifecycleObserver, FinishListener, RefreshListener, CountdownTimer.TimeoutListener, CarCallback, MapGestureListener {
    /**
     * Used as the readiness poll interval, the countdown timer period and the delay before routing
     * to a shared place.
     */
    private final static int DELAY_MS = 1000; // delay 1 second
    private final String logTag = "Polnavmobile";
    @NonNull
    private final Action headerAction;
    private boolean hasPreviousRoute = false;
    private final String screenName = "RootNavigationMapOnlyScreen";
    @NonNull
    private final SurfaceRenderer surfaceRenderer;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private CarContext carContext;
    private CountdownTimer zoomTimer = null;
    private boolean firstFrame = true;
    /**
     * Set once the route planner and navigation engine both exist; nothing shown clears it again.
     */
    AtomicBoolean routeReady = new AtomicBoolean(false);
    private boolean trackingReady = false;
    /**
     * While recentered or panning is true, onGetTemplate shows the recenter button and does not
     * lock the map view.
     */
    private boolean recentered = false;
    private boolean panning = false;
    /**
     * Together with hasTopLayer this makes onRefresh attach the surface only once after a
     * successful draw with the engine ready; both are cleared when the surface has no size, so the
     * next good draw attaches again.
     */
    private boolean drawnOnce = false;
    private boolean hasTopLayer = false;
    /**
     * Holds the pinned itinerary's first waypoint in multi-route mode and is passed to
     * RoutePreviewScreen with mode 4 when resuming.
     */
    private Object previousRoute = "";
    private boolean zooming = false;

    public RootNavigationMapOnlyScreen(@NonNull CarContext context, @NonNull Action action,
                                       @NonNull SurfaceRenderer renderer) {
        super(context);
        carContext = context;
        headerAction = action;
        surfaceRenderer = renderer;

        // Registering itself as observer is what makes the onCreate, onStart, onResume, onPause,
        // onStop and onDestroy overrides run.
        getLifecycle().addObserver(this);
    }

    /**
     * Returns false only when a third-party request is enabled, letting onFinished2 continue.
     * Otherwise it returns true whether or not a share is pending, and a pending share
     * additionally shows a loading toast, sets the request state to 2 and keeps it disabled.
     */
    private boolean handleShareLoading() {
        if (ThirdPartyRequest.getInstance().isEnabled()) {
            return false;
        }

        // Show loading message if a share request is pending
        if (ShareLocationManager.getInstance().checkPendingRequest(getCarContext(), null)) {
            CarToast.makeText(getCarContext(), getCarContext().getResources().getString(R.string.auto_navi_location_share_loading_dialog_title), 1).show();
            ThirdPartyRequest.getInstance().setState(2);
            ThirdPartyRequest.getInstance().setEnabled(false);
        }
        return true;
    }

    /**
     * Returns true only for an existing, pinned working itinerary with at least one item. When
     * there is no working itinerary, a new one is created and false is returned.
     */
    private boolean restorePreviousRoute() {
        Itinerary currentItinerary = ItineraryManager.getInstance().getWorkingItinerary();
        if (null != currentItinerary) {

            if (!currentItinerary.getPinned()) {
                return false;
            }

            List<RouteItem> waypoints = currentItinerary.getItems();
            if (null == waypoints || waypoints.size() == 0) {
                return false;
            }
            if (MultiRouteManager.getInstance().isMultiRouteMode()) {
                previousRoute = waypoints.get(0);
            }
            return true;
        } else {
            ItineraryManager.getInstance().createNewItinerary();
            return false;
        }
    }

    @Override
    public void onFinished2() {
        // Because handleShareLoading returns true unless a third-party request is enabled, the
        // rest of this method runs only while such a request is active.
        if(handleShareLoading()) return;
        // update icon size
        MobileApplication.getInstance().getConfigManager().setIconSize(
                Integer.parseInt(MobileApplication.getInstance().getConfigManager().findConfig("icon_size").getValue()));

        CarNavigationState.getInstance().updateHighwayInfo();
        CarNavigationState.getInstance().updateAll(surfaceRenderer, false);
        boolean needsInvalidate = false;

        // Guarded by recentered, so the service restart and in-Taiwan flag happen once until
        // recenterMap or onDestroy clears it.
        if (AndroidAutoManager.getInstance().isGuidanceAudio() && !recentered) {
            recentered = true;
            AndroidAutoManager.getInstance().setInTaiwan(true);
            needsInvalidate = true;
            MobileApplication.getInstance().setAutoConnected(true);
            MobileApplication.getInstance().restartServices();
        }

        if (AndroidAutoManager.getInstance().isRoutePending() && !panning) {
            panning = true;
            needsInvalidate = true;
        }

        // Invalidating only when a flag changed lets onGetTemplate rebuild the strip with the
        // recenter button without rebuilding on every callback.
        if (needsInvalidate) {
            invalidate();
        }
    }

    @NonNull
    @Override
    public Template onGetTemplate() {

        Log.i("20260623", "RootNavigationMapOnlyScreen: onGetTemplate()");
        AndroidAutoManager.getInstance().setCurrentScreen("RootNavigationMapOnlyScreen");
        ListenerManager.getInstance().putGuidaleListener(this);

        // The top-layer listener is added only when the top screen carries this screen's marker,
        // which onCreate sets.
        if (getScreenManager().getTop().getMarker() != null
                && getScreenManager().getTop().getMarker().equals("RootNavigationMapOnlyScreen")) {
            ListenerManager.getInstance().putUiTopLayerUpdateListener(this);
        }

        if (!recentered && !panning) {
            surfaceRenderer.lockMapView();
        }

        // Header-Action-Strip:
        ActionStrip.Builder actionStrip = new ActionStrip.Builder();
        actionStrip.addAction(new Action.Builder()
                .setIcon(new CarIcon.Builder(IconCompat.createWithResource(getCarContext(), R.drawable.more_grid)).build())
                .setOnClickListener(() -> openPoiGrid())
                .build());
        actionStrip.addAction(new Action.Builder()
                .setIcon(new CarIcon.Builder(IconCompat.createWithResource(getCarContext(), R.drawable.ic_search_black36dp)).build())
                .setOnClickListener(() -> openSearch())
                .build());
        actionStrip.addAction(headerAction);

        // Control-Action-Strip:
        ActionStrip.Builder controlStrip = new ActionStrip.Builder();
        Action reCenter = new Action.Builder()
                .setIcon(new CarIcon.Builder(IconCompat.createWithResource(getCarContext(), R.drawable.ic_recenter_24)).build())
                .setOnClickListener(() -> recenterMap())
                .build();
        if(recentered || panning) controlStrip.addAction(reCenter);

        controlStrip.addAction(new Action.Builder()
                .setIcon(new CarIcon.Builder(IconCompat.createWithResource(getCarContext(), R.drawable.ic_zoom_out_24)).build())
                .setOnClickListener(() -> zoomOut())
                .build());

        controlStrip.addAction(new Action.Builder()
                .setIcon(new CarIcon.Builder(IconCompat.createWithResource(getCarContext(), R.drawable.ic_zoom_in_24)).build())
                .setOnClickListener(() -> zoomIn())
                .build());


        // Pan button on action strip
        CarIcon.Builder icon = new CarIcon.Builder(IconCompat.createWithResource(getCarContext(), R.drawable.ic_pan_24));
        // If building the PAN action throws, the trace is printed and the map strip is built
        // without the pan button.
        try {
            controlStrip.addAction(new Action.Builder(Action.PAN).setIcon(icon.build()).build());
        } catch (Exception e) {
            e.printStackTrace();
        }

        NavigationTemplate navigationTemplate =
                        new NavigationTemplate.Builder()
                                .setActionStrip(actionStrip.build())
                                .setMapActionStrip(controlStrip.build())
                                .build();
        return navigationTemplate;
    }

    @Override
    public void onTimeout(CountdownTimer timer) {
        // While zooming, the zoom ends once more than 15000 ms have passed since the last zoom,
        // for example 16000 ms but not 10000 ms; until then the timer is left running. When not
        // zooming, the firing timer is simply stopped.
        if(zooming) {
            if(System.currentTimeMillis() - PolnavAndroidApplication.getInstance().getCommonConfigures().getLastZoomTime() > 15 * 1000) {
                Log.i("zoom", "zoom back to center");
                PolnavAndroidApplication.getInstance().getNaviEngine().SetDuringManualZoom(false);
                AndroidAutoManager.getInstance().setRoutePending(false);
                zoomTimer.stop();
            }
        } else {
            timer.stop();
        }
    }

    /**
     * Map rotation is switched off before the readiness check, so it is cleared even when nothing
     * is pushed. A pinned route resumes as RoutePreviewScreen mode 4 in multi-route mode,
     * otherwise as NavigationScreen.
     */
    private void resumeNavigation() {

        if(AndroidAutoManager.getInstance().isMapRotationOn()) {
            AndroidAutoManager.getInstance().setMapRotationOn(false);
        }

        if (!isMapReady()) {
            return;
        }
        if (this.hasPreviousRoute) {
            if(MultiRouteManager.getInstance().isMultiRouteMode()) {
                getScreenManager().push(new RoutePreviewScreen(getCarContext(), headerAction, surfaceRenderer, 4, previousRoute));
            } else {
                getScreenManager().push(new NavigationScreen(getCarContext(), headerAction, surfaceRenderer));
            }
        }
    }

    private void openSearch() {
        getScreenManager().push(new SearchScreen(getCarContext(), headerAction, surfaceRenderer));
    }
    private void openPoiGrid() {
        getScreenManager().push(new POIGridTemplateScreen(getCarContext(), headerAction, surfaceRenderer));
    }
    @Override
    public void onResume(@NonNull LifecycleOwner owner) {
        Log.d("20260617", " RootNavigationMapOnlyScreen::onResume");
        DefaultLifecycleObserver.super.onResume(owner);

        // Either early return skips the traffic update and the shared-place listener registration.
        if (PolnavAndroidApplication.getInstance().hasNoCountries()) {
            AndroidAutoManager.getInstance().showAutoMessage(getCarContext(), 1);
            return;
        }

        if (!PurchaseInfoManager.getInstance().isFeature20Purchased()) {
            AndroidAutoManager.getInstance().showAutoMessage(getCarContext(), 0);
            return;
        }
        if (AndroidAutoManager.getInstance().isTmcTrafficEnabled()) {
            AndroidAutoManager.getInstance().updateTrafficFlow();
        }

        Log.d("3rdRequest", " RootNavigationMapOnlyScreen::onResume registerGoogleMapSharePlaceObserver");
        ShareLocationManager.getInstance().setListener(this);
    }

    // Waits until the engine's managers are available, then resumes navigation
    private final Runnable checkConditionTask = () -> {
        // Checks again every DELAY_MS until both the route and navigation managers are non-null.
        // routeReady is never cleared afterwards, so later runs go straight to resuming.
        if (!routeReady.get()) {
            if (PolnavAndroidApplication.getInstance() != null
                    && PolnavAndroidApplication.getInstance().getRoutePlanner() != null
                    && PolnavAndroidApplication.getInstance().getNaviEngine() != null) {
                routeReady.set(true);
            } else {
                mainHandler.postDelayed(this.checkConditionTask, DELAY_MS);
                return;
            }
        }
        // Invalidating after a possible push makes the car host request a fresh template.
        resumeNavigation();
        invalidate();
    };

    @Override
    public void onCreate(@NonNull LifecycleOwner owner) {
        // The top layer is initialized with this screen before the marker and the zoom timer are
        // set up; the timer is created here but not started.
        MapTopLayer.getInstance().initialize(carContext, this);
        DefaultLifecycleObserver.super.onCreate(owner);

        setMarker("RootNavigationMapOnlyScreen");

        // Initialize timer
        zoomTimer = new CountdownTimer(DELAY_MS, this);
    }

    @Override
    public void onPause(@NonNull LifecycleOwner owner) {
        Log.d("20260617", " RootNavigationMapOnlyScreen::onPause");
        DefaultLifecycleObserver.super.onPause(owner);

    }

    /**
     * Draws the layer with renderLayer(6, ...) and anchors it to the bottom-left of the surface:
     * with a 480-pixel-high surface and a 120-pixel layer, oy is 360.
     */
    @Override
    public void onRefresh() {
        if (surfaceRenderer.getSurfaceWidth() == 0 || surfaceRenderer.getSurfaceHeight() == 0
                || surfaceRenderer.getFitRect() == null) {
            hasTopLayer = false;
            drawnOnce = false;
            return;
        }

        hasTopLayer = true;

        // Render the layer as Bitmap
        Bitmap bitmapLayer = MapTopLayer.getInstance().renderLayer(6, surfaceRenderer.getSurfaceWidth(), surfaceRenderer.getSurfaceHeight(), surfaceRenderer.getFitRect());

        int ox = 0, oy = surfaceRenderer.getSurfaceHeight() - bitmapLayer.getHeight();
        PolnavAndroidApplication.getInstance().getMapViewPanel().DrawTopLayerWithBitmapBuffer(ox, oy, bitmapLayer.getWidth(), bitmapLayer.getHeight(), bitmapLayer);

        if (hasTopLayer && MobileApplication.getInstance().isEngineReady() && !drawnOnce) {
            surfaceRenderer.attachSurface();
            drawnOnce = true;
        }
    }

    /**
     * Undoes the registrations made in onGetTemplate and onResume.
     */
    @Override
    public void onStop(@NonNull LifecycleOwner owner) {
        Log.d("20260617", " RootNavigationMapOnlyScreen::onStop");
        DefaultLifecycleObserver.super.onStop(owner);
        PolnavAndroidApplication.getInstance().set_listener_manager(null, ListenerManager.getInstance());
        ListenerManager.getInstance().removeGuidaleListener(this);
        ListenerManager.getInstance().removeUiTopLayerUpdateListener(this);
        ShareLocationManager.getInstance().removeListener(this);
    }

    /**
     * Clears the manager flags that onFinished2 reacts to and locks the map view, so the next
     * instance starts from the default state.
     */
    @Override
    public void onDestroy(@NonNull LifecycleOwner owner) {
        Log.d("20260617", " RootNavigationMapOnlyScreen::onDestroy");
        DefaultLifecycleObserver.super.onDestroy(owner);
        AndroidAutoManager.getInstance().setInTaiwan(false);
        AndroidAutoManager.getInstance().setRoutePending(false);
        AndroidAutoManager.getInstance().setGuidanceAudio(false);
        surfaceRenderer.lockMapView();
        recentered = false;
    }

    @Override
    public void onStart(@NonNull LifecycleOwner owner) {
        Log.d("20260617", " RootNavigationMapOnlyScreen::onStart");
        DefaultLifecycleObserver.super.onStart(owner);
        // Cleared before restorePreviousRoute decides again, so a route from an earlier start is
        // not reused.
        hasPreviousRoute = false;
        AndroidAutoManager.getInstance().setRouteDisplayed(false);
        // Spins until the application instance exists before any engine call below.
        while (PolnavAndroidApplication.getInstance() == null) {
            // Wait for the engine to be initialized
        }

        TrafficManager.getInstance().startTrafficOnce(carContext);

        PolnavAndroidApplication.getInstance().getRoutePlanner().Reset();

        hasPreviousRoute = restorePreviousRoute();

        String msg_alert = "resetRouteByNaviMgr[ "
                + AndroidAutoManager.getInstance().isNaviScreenReady()
                + " ],mHasPreviousRoute[ "
                + hasPreviousRoute + " ]";
        Log.i("0714", msg_alert);

        // A navigation screen marked ready with no resumable route stops the car session and
        // restarts the application.
        if(AndroidAutoManager.getInstance().isNaviScreenReady() && !hasPreviousRoute) {
            Log.i("0714", "Error message: exitApplication() and restartApplication()");
            AndroidAutoManager.getInstance().stopCarSession();
            MobileApplication.getInstance().restartApplication();
        }

        if(!hasPreviousRoute && PolnavAndroidApplication.getInstance().getRoutePlanner().HasRoute()) {
            PolnavAndroidApplication.getInstance().getRoutePlanner().Reset();
            if(MultiRouteManager.getInstance().isMultiRouteMode()) {
                PolnavAndroidApplication.getInstance().getRoutePlanner().MultiRoute_Reset();
            }
        }

        // Start the task
        mainHandler.postDelayed(() -> {
            checkConditionTask.run();
        }, DELAY_MS);

    }

    @Override
    public void onRouteBarData(Bundle bundle) {

    }

    @Override
    public void onIdle() {

    }

    @Override
    public void onPlaceShareStarted() {

    }

    @Override
    public void onShareCancelled() {

    }

    @Override
    public void onSharePlaceReceived(String latitude, String longitude, String address) {
        // Routing is posted with a DELAY_MS delay on the main handler instead of running directly
        // in the callback.
        mainHandler.postDelayed(() -> routeToSharedPlace(latitude, longitude, address), DELAY_MS);
    }

    @Override
    public void onShareError() {
        CarToast.makeText(getCarContext(), getCarContext().getResources().getString(R.string.auto_navi_location_share_translate_failure_message), 0).show();
    }

    private boolean isMapReady() {
        return (PolnavAndroidApplication.getInstance() != null && AndroidAutoManager.getInstance().getNavigationStyle() == 0);
    }
    /**
     * Enabling the third-party request first makes later onFinished2 calls run past the share
     * check. Decimal-degree strings become integers scaled by 100000 with half-up rounding:
     * "25.0339639" becomes 2503396 and "121.5644722" becomes 12156447. The BigDecimal constructor
     * throws NumberFormatException on text that is not a number.
     */
    private void routeToSharedPlace(String latitude, String longitude, String address) {
        ThirdPartyRequest.getInstance().setEnabled(true);
        int lat = new BigDecimal(latitude)
                .setScale(5, RoundingMode.HALF_UP)
                .movePointRight(5)
                .intValue();
        int lng = new BigDecimal(longitude)
                .setScale(5, RoundingMode.HALF_UP)
                .movePointRight(5)
                .intValue();

        PoiMarker mappedResult = PolnavAndroidApplication
                .getInstance()
                .findOrCreateNamedRecord(address, 0, lat, lng);

        if(mappedResult != null) {
            getScreenManager().push(new RoutePreviewScreen(getCarContext(),headerAction, surfaceRenderer, 0, mappedResult));
        }
    }

    private void zoomOut() {
        startZoom(false);
    }

    private void zoomIn() {
        startZoom(true);
    }

    /**
     * A running timer is stopped and started again, which restarts its countdown; otherwise a new
     * timer replaces the old one. zooming is only ever set to true, here.
     */
    private void startZoom(boolean zoomIn) {
        if(zoomTimer != null && zoomTimer.isRunning()) {
            Log.i("zoom", "stop zoomTimerHandler");
            zoomTimer.stop();
        } else {
            Log.i("zoom", "new zoomTimerHandler");
            zoomTimer = new CountdownTimer(DELAY_MS, this);
        }
        zoomTimer.start();
        zooming = true;
        surfaceRenderer.zoomMap(zoomIn);
    }

    /**
     * Clears route pending, guidance audio, manual zoom and both flags, then invalidates so
     * onGetTemplate hides the recenter button and locks the map view again.
     */
    private void recenterMap() {
        Log.i("PanMode", "Press reCenter");
        AndroidAutoManager.getInstance().setRoutePending(false);
        AndroidAutoManager.getInstance().setMapVisible(true);
        surfaceRenderer.lockMapView();
        PolnavAndroidApplication.getInstance().getNaviEngine().SetDuringManualZoom(false);
        AndroidAutoManager.getInstance().setGuidanceAudio(false);
        recentered = false;
        panning = false;

        AndroidAutoManager.getInstance().setCenter(0.0f, 0.0f);
        invalidate();
    }

}
