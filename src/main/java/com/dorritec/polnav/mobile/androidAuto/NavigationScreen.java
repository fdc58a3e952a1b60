/*
 * Drives the Android Auto turn-by-turn guidance screen, from routing the working itinerary through
 * live guidance to leaving it. When the screen starts, it either reroutes, retries routing after a
 * one-second delay or uses the route that already exists. Until routeReady is set, onGetTemplate
 * returns a loading template. After that it builds turn steps, a junction image, travel estimates
 * and action strips whose buttons depend on panMode and viaductActive. Engine callbacks
 * (onFinished2, onRefresh, onTimeout) update shared flags and call invalidate so the host asks for
 * a new template. Listeners are registered in onStart and onResume and removed in onPause,
 * onTimeout and when navigation is released.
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
import androidx.car.app.model.CarColor;
import androidx.car.app.model.CarIcon;
import androidx.car.app.model.Distance;
import androidx.car.app.model.OnClickListener;
import androidx.car.app.model.Template;
import androidx.car.app.navigation.NavigationManagerCallback;
import androidx.car.app.navigation.model.NavigationTemplate;
import androidx.car.app.navigation.model.RoutingInfo;
import androidx.car.app.navigation.model.Step;
import androidx.core.graphics.drawable.IconCompat;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import listeners.CarCallback;

import com.googlecode.javacpp.IntPointer;
import com.dorritec.polnav.mobile.R;
import com.dorritec.polnav.mobile.app.MobileApplication;
import com.dorritec.polnav.mobile.app.PolnavAndroidApplication;
import com.dorritec.polnav.mobile.comm.CountdownTimer;
import com.dorritec.polnav.mobile.dao.Itinerary;
import com.dorritec.polnav.mobile.dao.RouteItem;
import com.dorritec.polnav.mobile.jni.Polnav6;
import com.dorritec.polnav.mobile.manager.DownloadCallback;
import com.dorritec.polnav.mobile.manager.FinishListener;
import com.dorritec.polnav.mobile.manager.ItineraryManager;
import com.dorritec.polnav.mobile.manager.ListenerManager;
import com.dorritec.polnav.mobile.manager.MultiRouteManager;
import com.dorritec.polnav.mobile.manager.RefreshListener;
import com.dorritec.polnav.mobile.manager.TrafficManager;

import java.util.List;

/**
 * Receives engine, routing, traffic-bar and timer callbacks through its interfaces and reacts by
 * changing its flags, drawing map overlays or moving between screens; the constructor registers it
 * as its own lifecycle observer.
 */
public final class NavigationScreen extends Screen
        implements DefaultLifecycleObserver, FinishListener , DownloadCallback, RefreshListener
        , CarCallback , CountdownTimer.TimeoutListener , NavigationManagerCallback  {

    /**
     * False while no route is planned; onGetTemplate shows the loading template until it is true,
     * and onFinished2 does nothing while it is false.
     */
    private boolean routeReady = false;
    /**
     * Bound to the main looper so the delayed retryStart posted by onStart runs on the UI thread;
     * onStop clears every callback queued on it.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private boolean panMode = false;  // 目前是不是在 Pan Mode
    /**
     * Holds the traffic-bar bitmap most recently rendered by onRefresh.
     */
    private Bitmap lastTopLayerBitmap;

    /**
     * Created and started only in the multi-route branch of onStart; when it fires with zoomActive
     * false, onTimeout pushes RoutePreviewScreen.
     */
    private CountdownTimer resumeTimer = null;
    /**
     * Created in onCreate and replaced in startZoom whenever it is not running; while zoomActive
     * is true, its ticks drive the return from manual zoom.
     */
    private CountdownTimer zoomTimer = null;
    /**
     * Interval for both countdown timers; the routing retry in onStart uses its own literal 1_000
     * ms delay instead.
     */
    private static final int ZOOM_DELAY_MS = 1000; // timer interval in ms

    private boolean recenterPending  = false;
    private boolean panModeRequested = false;
    /**
     * Ensures renderer.attachSurface runs once per usable surface; onRefresh clears it when the
     * surface has no size or no fit rectangle, so the next valid surface attaches again.
     */
    private boolean overlayDrawn = false;
    /**
     * Set by onFinished2 when the route disappears; the next onGetTemplate then releases the
     * listeners and pops this screen. onStart clears it.
     */
    private boolean cancelRequested = false;

    /**
     * Passed to RoutePreviewScreen from onTimeout; it is replaced by the first itinerary item only
     * in the multi-route branch of onStart, otherwise it stays the initial string.
     */
    private Object routeLocation = "";

    /**
     * Previous-state markers: comparing a *State field against these lets refreshNavigationState
     * call invalidate only when a hint switches on or off, not on every update.
     */
    private final int modeIdle   = 0;
    private final int modeActive = 1;

    /**
     * True while the junction view is ready; onGetTemplate adds the junction image only then.
     */
    private boolean viaActive  = false;
    private int     viaState   = modeIdle;

    /**
     * Mirrors isHighwayAhead on each refresh; laneState keeps the previous value for edge
     * detection.
     */
    private boolean laneActive = false;
    private int     laneState  = modeIdle;

    /**
     * True when the lane count is 1 or 2; decides whether onGetTemplate adds the viaduct toggle
     * button.
     */
    private boolean viaductActive = false;
    private int     viaductState  = modeIdle;
    /**
     * Set to the index of the last itinerary item each time startRouteNavigation routes a pinned
     * itinerary.
     */
    private int     lastViaIndex  = 0;

    /**
     * Set when onGetTemplate handles cancelRequested, so onFinished2 cannot request the same
     * cancel again; onStart clears it.
     */
    private boolean returnedFromPreview = false;


    @NonNull
    private final Action action;

    @NonNull
    private final SurfaceRenderer renderer;

    @NonNull
    private final CarContext carContext;

    /**
     * Chooses the branch onTimeout takes: with it set, ticks only test whether manual zoom has
     * expired, and none of them leaves the screen.
     */
    private boolean zoomActive = false;   // true = 目前正在 zoom 狀態

    /**
     * Ends the session before removing hidden destinations, then goes back to the map screen (over
     * the screens that led here).
     */
    private OnClickListener cancelAction = new OnClickListener() {
        @Override
        public void onClick() {
            AndroidAutoManager.getInstance().endNavigationSession(); // 結束session
            ItineraryManager.getInstance().removeOrphanedDestinations(); // 刪除所有不顯示的目的地
            getScreenManager().popTo("RootNavigationMapOnlyScreen");
        }
    };

    public NavigationScreen(@NonNull CarContext carContext
            , @NonNull Action action
            , @NonNull SurfaceRenderer renderer) {
        super(carContext);
        this.action = action;
        this.renderer = renderer;
        // Registering here makes onCreate, onStart, onResume, onPause, onStop and onDestroy below
        // follow this screen's lifecycle.
        getLifecycle().addObserver(this);
        this.carContext = carContext;
    }

    @Override
    public void onResume(@NonNull LifecycleOwner owner) {
        Log.i("20260617", "NavigationScreen onResume : " + owner.toString());

        // re-open the listeners that onPause closed
        MobileApplication.getInstance().getNaviApplication().set_listener_manager(null, ListenerManager.getInstance());
        ListenerManager.getInstance().putGuidaleListener(this);
        // While map rotation is on, top-layer updates are left off; onStart's rotation branch
        // either turns rotation off and registers them, or hands over to RoutePreviewScreen
        // through resumeTimer.
        if ( ! AndroidAutoManager.getInstance().isMapRotationOn() ) {
            ListenerManager.getInstance().putUiTopLayerUpdateListener(this);
        }

        if (AndroidAutoManager.getInstance().isTmcTrafficEnabled()) {
            AndroidAutoManager.getInstance().updateTrafficFlow();
        }

        // The truck-restriction screen is pushed only when truck mode is on, the route contains
        // forbidden streets, the user has not accepted them and no dialog is already pending. For
        // example, with 2 forbidden streets, not accepted and nothing pending,
        // TruckForbiddenListTemplateScreen is pushed on top of this one.
        if (PolnavAndroidApplication.getInstance().getRoutePlanner().IsTruckMode()) {
            Log.i("1219", "NavigationScreen onCreate : 2. IsTruckMode");

            if (PolnavAndroidApplication.getInstance().getRoutePlanner().GetTruckForbiddenStreetListSizeAlongRoute() > 0) {
                Log.i("1219", "NavigationScreen onCreate : 3. GetTruckForbiddenStreetListSizeAlongRoute() > 0");

                if (PolnavAndroidApplication.getInstance().getCommonConfigures().isForbiddenAlongRouteAccepted()) {
                    Log.i("1219", "NavigationScreen onCreate : 4. isTruckForbiddenAlongRouteAccepted ");
                    return;
                }

                Log.i("1219", "NavigationScreen onCreate : 4. isTruckDialogShawn(" + PolnavAndroidApplication.getInstance().getCommonConfigures().isForbiddenAlongRoutePending() + ")");

                if (!PolnavAndroidApplication.getInstance().getCommonConfigures().isForbiddenAlongRoutePending()) {
                    Log.i("1219", "NavigationScreen onCreate : 5. Show Truck Forbidden route");
                    getScreenManager().push(new TruckForbiddenListTemplateScreen(getCarContext()));  // 貨車限制路線
                }

            }
        }

    }


    @Override
    public void onCreate(@NonNull LifecycleOwner owner) {
        MapTopLayer.getInstance().initialize(carContext, this);
        setMarker("NavigationScreen");

        zoomTimer = new CountdownTimer(ZOOM_DELAY_MS, this);
        MobileApplication.getInstance().onNavigationScreenCreated();
    }


    /**
     * Leaves the path overview and recenters the map.
     */
    private void exitPanMode() {
        // Reverses the flags that enterPathOverview sets, then recenters. Clearing panMode makes
        // the next template show the normal action strip and map strip again.
        AndroidAutoManager.getInstance().setInTaiwan(false);

        recenterMap(); // recenter

        panMode = false;

        AndroidAutoManager.getInstance().setTrafficBarShown(false);
        AndroidAutoManager.getInstance().setRouteDisplayed(false);
    }

    private void zoomOut() {
        startZoom(false);
    }

    private void zoomIn() {
        startZoom(true);
    }

    /**
     * Updates the navigation state and invalidates the template when a hint appears or disappears.
     */
    private void refreshNavigationState() {
        CarNavigationState.getInstance().updateAll(renderer, true);

        CarNavigationState.getInstance().updateHighwayInfo();

        CarNavigationState.getInstance().updateRoadState();

        laneActive = false;
        if (CarNavigationState.getInstance().isHighwayAhead()) {
            laneActive = true;

            if (laneState == modeIdle) {
                invalidate();
            }
            laneState = modeActive;
        }
        else {
            laneActive = false;
            if (modeActive == laneState) {
                invalidate();
            }
            laneState = modeIdle;
        }

        // hint junction
        viaActive = false;
        if (CarNavigationState.getInstance().isJunctionViewReady()) {
            viaActive = true;

            if (viaState == modeIdle) {
                invalidate();
            }
            viaState = modeActive;
        }
        else {
            viaActive = false;
            if (modeActive == viaState) {
                invalidate();
            }
            viaState = modeIdle;
        }

        // hint viaduct
        viaductActive = false;
        // During simulation the method returns before the viaduct check, so viaductActive stays
        // false and viaductState keeps its last value.
        if (PolnavAndroidApplication.getInstance().getNaviEngine().IsSimulate()) {
            return;
        }

        // Lane counts 0 and 3 switch the viaduct hint off and counts 1 and 2 switch it on; any
        // other value leaves viaductActive false and viaductState unchanged.
        switch (CarNavigationState.getInstance().getLaneCount()) {
            case 0:
            case 3: {
                viaductActive = false;
                if (modeActive == viaductState) {
                    invalidate();
                }
                viaductState = modeIdle;
            }
                break;

            case 1:
            case 2: {
                viaductActive = true;

                if (viaductState == modeIdle) {
                    invalidate();
                }
                viaductState = modeActive;
            }
                break;
        }
    }

    /**
     * Posted by onStart with a one-second delay when no route exists yet.
     */
    private void retryStart() {
        startRouteNavigation();
    }


    /**
     * 進入 PAN mode
     */
    private void enterPanMode() {
        // Only records the request and shows a toast; panMode itself is set by enterPathOverview.
        panModeRequested = true;

        CarToast.makeText(getCarContext(), "PAN Mode", CarToast.LENGTH_SHORT).show();
    }


    /**
     * re-center icon 被按下時，要回到中心點
     */
    private void recenterMap() {
        Log.i("PanMode", "Press reCenter");

        // Clearing the route-pending flag removes the recenter button from the next template, and
        // it lets onGetTemplate lock the map view again.
        AndroidAutoManager.getInstance().setRoutePending(false);
        AndroidAutoManager.getInstance().setMapVisible(true);

        // Manual zoom is switched off together with the lock, so the engine resumes following the
        // vehicle.
        renderer.lockMapView();
        PolnavAndroidApplication.getInstance().getNaviEngine().SetDuringManualZoom(false);

        AndroidAutoManager.getInstance().setGuidanceAudio(false);

        AndroidAutoManager.getInstance().setCenter(0f, 0f);

    }

    /**
     * Shows the whole route.
     */
    private void enterPathOverview() {
        // Setting panMode makes onGetTemplate show only the back-to-navigation button, and makes
        // onRefresh render overlay mode 2 instead of 1.
        MobileApplication.getInstance().setPathOverviewMode(true);
        AndroidAutoManager.getInstance().setInTaiwan(true);
        AndroidAutoManager.getInstance().setTrafficBarShown(true);
        renderer.fitRouteToVisible();
        panMode = true;
        invalidate();
    }

    /**
     * 高架/平面道路切換
     */
    private void toggleHighwaySwitch() {
        // Updates the road state right after the switch, so the next refresh reflects the new road
        // level.
        PolnavAndroidApplication.getInstance().getRoutePlanner().DoHLSwitch();
        CarNavigationState.getInstance().updateRoadState();
    }

    /**
     * Adds the hidden vias of the working itinerary and starts routing.
     */
    private void startRouteNavigation() {
        ListenerManager.getInstance().putRouteListener(this);

        ItineraryManager.getInstance().applyRoutePlanSettings();
        ItineraryManager itineraryManager = ItineraryManager.getInstance();
        Itinerary itinerary = itineraryManager.getWorkingItinerary();

        if (itinerary == null) {
            itineraryManager.createNewItinerary();
            getScreenManager().remove(this);
        } else if ( ! itinerary.getPinned()) {
            AndroidAutoManager.getInstance().endNavigationSession();
            getScreenManager().remove(this);
            AndroidAutoManager.getInstance().startNavigationManager();
        } else {

            // 先確認行程中還有路由
            List<RouteItem> routeFeatureList = itinerary.getItems();
            // A pinned itinerary with a null or empty item list cannot be routed, so the screen
            // removes itself and restarts the navigation manager.
            if (routeFeatureList == null || routeFeatureList.size() == 0) {
                getScreenManager().remove(this);
                AndroidAutoManager.getInstance().startNavigationManager();
                return;
            }

            int itemCount = routeFeatureList.size();
            lastViaIndex = itemCount - 1;

            RouteItem item;
            // add every hidden item as via
            for (int i = 0; i < itemCount; i++) {
                item = routeFeatureList.get(i);
                if (!item.getVisible()) {
                    Polnav6.CSdkFeature feature = PolnavAndroidApplication.getInstance().getDbFinder().CreateCoordinateFeature(item.getFlag(), item.getLevel());
                    PolnavAndroidApplication.getInstance().getRoutePlanner().AddVia(feature);
                }
            }

            // do route
            IntPointer routeResult = new IntPointer(1).put(0);
            // On success, routeReady and invalidate make the next onGetTemplate switch from the
            // loading template to full guidance.
            if (MultiRouteManager.getInstance().doRoute(routeResult)) {
                AndroidAutoManager.getInstance().stopNavigationManager();
                this.routeReady = true;

                invalidate();
            } else {
                AndroidAutoManager.getInstance().endNavigationSession(); // 結束session
                getScreenManager().remove(this);
                AndroidAutoManager.getInstance().startNavigationManager();
            }
        }
    }


    /**
     * Builds the viaduct switch action with the icon for the current viaduct lane state.
     */
    private Action.Builder buildViaductAction() {
        final Action.Builder viaductActionBuilder = new Action.Builder();

        switch (CarNavigationState.getInstance().getLaneCount()) {
            case 0:
                break;

            case 1:
                viaductActionBuilder.setIcon(new CarIcon.Builder(androidx.core.graphics.drawable.IconCompat.createWithResource(getCarContext(), R.drawable.auto_viaduct_down)).build());
                break;

            case 2:
                viaductActionBuilder.setIcon(new CarIcon.Builder(androidx.core.graphics.drawable.IconCompat.createWithResource(getCarContext(), R.drawable.auto_viaduct_up)).build());
                break;

            case 3:
                break;
        }

        viaductActionBuilder.setOnClickListener(()-> toggleHighwaySwitch()).build();

        return viaductActionBuilder;
    }

    /**
     * Shows the routing failure message screen.
     */
    private void openRouteOverview() {
        // The failure screen is pushed before this screen is removed, so going back skips the
        // failed navigation.
        AndroidAutoManager.getInstance().endNavigationSession();
        getScreenManager().push(new FailRouteMessageScreen(getCarContext()));
        getScreenManager().remove(this);
    }

    /**
     * Releases the listeners and leaves this screen.
     */
    private void releaseNavigation() {
        // Guidance callbacks are detached before the pop, so the popped screen receives none of
        // them.
        PolnavAndroidApplication.getInstance().set_listener_manager(null, ListenerManager.getInstance());
        ListenerManager.getInstance().removeGuidaleListener(this);

        getScreenManager().pop();
    }

    /**
     * Each press restarts the countdown: a running timer is stopped and restarted, while a stopped
     * one is replaced. Setting zoomActive makes every onTimeout tick check the 15-second expiry
     * instead of leaving the screen.
     */
    private void startZoom(boolean zoomIn) {

        // 若 timer 正在跑，先停止
        if (zoomTimer != null && zoomTimer.isRunning()) {
            Log.i("zoom", "stop zoomTimerHandler");
            zoomTimer.stop();
        } else {
            Log.i("zoom", "new zoomTimerHandler");
            zoomTimer = new CountdownTimer(ZOOM_DELAY_MS, this);
        }

        // (re)start countdown
        zoomTimer.start();

        zoomActive = true;
        renderer.zoomMap(zoomIn);
    }

    @Override
    public void onFinished2() {

        if (!panMode && routeReady) {
            recenterPending = false;

            if (PolnavAndroidApplication.getInstance().getRoutePlanner().HasRoute()) {
                refreshNavigationState();
                invalidate();
            } else {
                if (  !AndroidAutoManager.getInstance().isMapRotationOn()
                        && !returnedFromPreview
                        && !AndroidAutoManager.getInstance().isNaviScreenReady()) {
                    cancelRequested = true;
                    ItineraryManager.getInstance().setItineraryFlag(false);
                    AndroidAutoManager.getInstance().startNavigationManager();
                    invalidate();
                }
            }

        }

    }

    /**
     * Render Map
     */
    @NonNull
    @Override
    public Template onGetTemplate() {
        // Each call marks this screen current, makes sure engine navigation runs, and builds
        // either the loading layout or the full guidance layout from the flags that the callbacks
        // keep.
        AndroidAutoManager.getInstance().setCurrentScreen("NavigationScreen");

        MobileApplication.getInstance().setCarNavigationActive(true);
        AndroidAutoManager.getInstance().setMapOnlyMode(true);

        // Start navigation first if it is not running yet
        if (!PolnavAndroidApplication.getInstance().getNaviEngine().IsNavi()) {
            Log.i("NavigationScreen", "20260722 NavigationScreen: onGetTemplate(), StartNavi()");
            PolnavAndroidApplication.getInstance().startNavigation();
            PolnavAndroidApplication.getInstance().redraw();
        }

        // The map view is locked only when neither pan mode nor a pending route is set, so a
        // user's pan or zoom is not undone on rebuild.
        if (panMode || AndroidAutoManager.getInstance().isRoutePending()) {

        } else {
            Log.i("zoom", "handleRecenter");
            renderer.lockMapView();
        }

        // The configured icon_size string is parsed as an int; a non-numeric value throws
        // NumberFormatException here.
        PolnavAndroidApplication.getInstance().setIconSize(Integer.parseInt(PolnavAndroidApplication.getInstance().findConfig("icon_size").getValue()));

        final NavigationTemplate.Builder builder = new NavigationTemplate.Builder();

        // The same colour is given for both the day and the night variant.
        builder.setBackgroundColor(CarColor.createCustom(
                MobileApplication.getInstance().getResources().getColor(R.color.route_info_bg, null),
                MobileApplication.getInstance().getResources().getColor(R.color.route_info_bg, null)
        ));

        final ActionStrip.Builder stripBuilder1 = new ActionStrip.Builder();
        final ActionStrip.Builder stripBuilder2 = new ActionStrip.Builder();

        // 尚未有路線：顯示 loading 與取消按鈕
        if (!routeReady) {
            stripBuilder1.addAction(new Action.Builder().setTitle(getCarContext().getResources().getString(R.string.auto_cancel)).setOnClickListener(cancelAction).build()).build();
            builder.setActionStrip(stripBuilder1.build()).setNavigationInfo(new RoutingInfo.Builder().setLoading(true).build()).build();

        } else {
            new CarIcon.Builder(IconCompat.createWithResource(getCarContext(), R.drawable.ic_pan_24));

            // map action strip
            if (AndroidAutoManager.getInstance().isRoutePending()) {
                CarIcon recenterIcon = new CarIcon.Builder(
                        IconCompat.createWithResource(getCarContext(), R.drawable.ic_recenter_24)
                ).build();

                stripBuilder2.addAction(new Action.Builder()
                        .setIcon(recenterIcon)
                        .setOnClickListener(this::recenterMap)
                        .build());
            }

            stripBuilder2.addAction(new Action.Builder()
                            .setIcon(new CarIcon.Builder(
                                    IconCompat.createWithResource(getCarContext(), R.drawable.ic_zoom_out_24)
                            ).build())
                            .setOnClickListener(this::zoomOut).build())
                    .addAction(new Action.Builder()
                            .setIcon(new CarIcon.Builder(
                                    IconCompat.createWithResource(getCarContext(), R.drawable.ic_zoom_in_24)
                            ).build())
                            .setOnClickListener(this::zoomIn).build());

            // In pan mode the zoom strip is not attached, and the template is rebuilt again.
            if ( !panMode ) {
                builder.setMapActionStrip(stripBuilder2.build());
            } else {
                invalidate();
            }

            // set navigation info
            refreshNavigationState();

            Step turnStep = CarNavigationState.getInstance().buildTurnStep(carContext);
            // The trip distance value is paired with its unit, converted by mapUnitCode into the
            // unit code that Distance.create expects.
            Distance turnDistance = Distance.create(CarNavigationState.getInstance().getTripDistanceValue(), CarNavigationState.getInstance().mapUnitCode(CarNavigationState.getInstance().getTripDistanceUnit()));
            RoutingInfo.Builder infoBuilder = new RoutingInfo.Builder().setCurrentStep(turnStep, turnDistance);

            // next step "THEN"
            if (CarNavigationState.getInstance().hasNextTurnIcon()) {
                infoBuilder.setNextStep(CarNavigationState.getInstance().buildThenStep(carContext));
            }

            // set lane image
            if (viaActive) {
                // The junction bitmap is shown as the junction image only while the junction view
                // is ready.
                infoBuilder.setJunctionImage(CarNavigationState.getInstance().buildCarIcon(CarNavigationState.getInstance().getJunctionBitmap()));
            }

            builder.setNavigationInfo(infoBuilder.build());  // 把turnStep, turnDistance 放進 Template
            builder.setDestinationTravelEstimate(CarNavigationState.getInstance().buildTripEstimateImperial());
            builder.setDestinationTravelEstimate(CarNavigationState.getInstance().buildTripEstimateImperial());

            CarNavigationState.getInstance().refreshNavigation(carContext);

            // build the action strip
            if (panMode) {
                stripBuilder1.addAction(new Action.Builder().setIcon(new CarIcon.Builder(IconCompat.createWithResource(getCarContext(), R.drawable.auto_back_navi_icon)).build()).setOnClickListener(this::exitPanMode).build()).build();
            } else {

                builder.setMapActionStrip(stripBuilder2.build());

                // support viaduct
                if (viaductActive) {
                    stripBuilder1.addAction(new Action.Builder().setTitle(getCarContext().getResources().getString(R.string.auto_cancel)).setOnClickListener(cancelAction).build())
                            .addAction(action)
                            .addAction(buildViaductAction().build())
                            .build();

                    // path overview
                    stripBuilder1.addAction(
                            new Action.Builder()
                                    .setIcon(new CarIcon.Builder(
                                            IconCompat.createWithResource(
                                                    getCarContext(),
                                                    R.drawable.auto_path_overview_icon2
                                            )
                                    ).build())
                                    .setOnClickListener(this::enterPathOverview)
                                    .build()
                    ).build();
                }
                // not support viaduct
                else {
                    stripBuilder1.addAction(new Action.Builder().setTitle(getCarContext().getResources().getString(R.string.auto_cancel)).setOnClickListener(cancelAction).build())  // add the cancel button
                            .addAction(action)
                            .build();

                    // path overview
                    stripBuilder1.addAction(
                            new Action.Builder()
                                    .setIcon(new CarIcon.Builder(
                                            IconCompat.createWithResource(
                                                    getCarContext(),
                                                    R.drawable.auto_path_overview_icon2
                                            )
                                    ).build())
                                    .setOnClickListener(this::enterPathOverview)
                                    .build()
                    ).build();


                }
            }
        }

        // Handled after the template is built: returnedFromPreview keeps onFinished2 from raising
        // the cancel again, and releaseNavigation pops this screen.
        if (cancelRequested) {
            recenterPending  = false;
            returnedFromPreview = true;
            releaseNavigation();
        }

        // Update display
        if (panMode || routeReady) {
            invalidate();
        }

        builder.setActionStrip(stripBuilder1.build());
        return builder.build();
    }


    /**
     * No reaction to the idle callback.
     */
    @Override
    public void onIdle() {
    }

    @Override
    public void onDone() {
    }

    @Override
    public boolean isCancelled() {
        this.routeReady = true;

        renderer.attachSurface();
        return false;
    }

    @Override
    public void onTimeout(CountdownTimer timer) {

        if (zoomActive) {
            // Runs on every tick while zoomActive is true. Only after more than 15000 ms since the
            // last manual zoom does it drop manual zoom, clear the pending route flag, stop the
            // zoom timer and clear zoomActive.
            if ( System.currentTimeMillis() - PolnavAndroidApplication.getInstance().getCommonConfigures().getLastZoomTime() > 15000 ) {
                Log.i("zoom", "zoom back to center");

                PolnavAndroidApplication.getInstance().getNaviEngine().SetDuringManualZoom(false);

                AndroidAutoManager.getInstance().setRoutePending(false);
                zoomTimer.stop();
                zoomActive = false;
            }
            return;
        }

        // stop the timer, release the listeners and go to the route preview
        timer.stop();

        // Rotation is cleared before the push, so when this screen starts again, onStart skips the
        // rotation branch and checks for a route instead.
        AndroidAutoManager.getInstance().setMapRotationOn(false);
        MobileApplication.getInstance().getNaviApplication().set_listener_manager(null, ListenerManager.getInstance());
        ListenerManager.getInstance().removeGuidaleListener(this);
        getScreenManager().push(new RoutePreviewScreen(getCarContext(), action, renderer, 4, routeLocation));
    }

    /**
     * Draws the overlay layers on top of the map.
     */
    @Override
    public void onRefresh() {
        // the surface must be ready before an overlay can be drawn
        if (renderer.getSurfaceWidth() != 0 && renderer.getSurfaceHeight() != 0 && renderer.getFitRect() != null) {

            MapTopLayer.getInstance().setContext(carContext);

            Bitmap topLayerBitmap;
            // Pan mode renders overlay 2 and guidance renders overlay 1, both at the current
            // surface size and fit rectangle.
            if ( panMode ) {
                topLayerBitmap = MapTopLayer.getInstance().renderLayer(
                        2,
                        renderer.getSurfaceWidth(),
                        renderer.getSurfaceHeight(),
                        renderer.getFitRect());

            } else {
                topLayerBitmap = MapTopLayer.getInstance().renderLayer(
                        1,
                        renderer.getSurfaceWidth(),
                        renderer.getSurfaceHeight(),
                        renderer.getFitRect());
            }
            int topLayerHeight = topLayerBitmap.getHeight();
            int topLayerWidth = topLayerBitmap.getWidth();

            // draw the layer at the bottom-left of the surface
            int x = 0;
            // Places the bitmap's bottom edge on the surface's bottom edge: for a 720-pixel
            // surface and a 200-pixel bitmap, y is 520.
            int y = renderer.getSurfaceHeight() - topLayerHeight;
            PolnavAndroidApplication.getInstance().getMapViewPanel().DrawTopLayerWithBitmapBuffer(x, y, topLayerWidth, topLayerHeight, topLayerBitmap);


            // traffic route bar
            if (!panMode && AndroidAutoManager.getInstance().isTrafficRouteBarEnabled() ) {
                lastTopLayerBitmap = MapTopLayer.getInstance().renderLayer(
                        3,
                        renderer.getSurfaceWidth(),
                        renderer.getSurfaceHeight(),
                        renderer.getFitRect());
                topLayerHeight = lastTopLayerBitmap.getHeight();
                topLayerWidth = lastTopLayerBitmap.getWidth();
                y = renderer.getSurfaceHeight() - topLayerHeight;

                int scaledW = (int) topLayerWidth;
                int scaledH = (int) topLayerHeight;

                PolnavAndroidApplication.getInstance().getMapViewPanel().DrawTopLayerWithBitmapBuffer(0, y, scaledW, scaledH , lastTopLayerBitmap);
            }

            // attach the surface only once until the surface is lost
            if (!overlayDrawn) {
                renderer.attachSurface();

                overlayDrawn = true;
            }
        }
        else {
            overlayDrawn = false;
        }
    }


    @Override
    public void onRouteBarData(Bundle bundle) {
        MapTopLayer.getInstance().restoreState(bundle);
    }


    @Override
    public void onProgress(int i) {

    }


    @Override
    public void onStart(@NonNull LifecycleOwner owner) {
        Log.i("20260617", "NavigationScreen: onStart()");

        setMarker("NavigationScreen");
        MobileApplication.getInstance().getNaviApplication().set_listener_manager(null, ListenerManager.getInstance());
        ListenerManager.getInstance().putGuidaleListener(this);
        if ( ! AndroidAutoManager.getInstance().isMapRotationOn() ) {
            ListenerManager.getInstance().putUiTopLayerUpdateListener(this);
        }
        ListenerManager.getInstance().putRouteListener(this);

        AndroidAutoManager.getInstance().setMapVisible(true);

        // 重置退出狀態標記
        cancelRequested = false;
        returnedFromPreview = false;

        // Multi-route mode keeps the first itinerary item for the preview and starts resumeTimer,
        // whose first timeout pushes RoutePreviewScreen. The working itinerary must exist and have
        // at least one item, or this line throws.
        if (AndroidAutoManager.getInstance().isMapRotationOn()) {
            // multiroute only
            if (MultiRouteManager.getInstance().isMultiRouteMode()) {
                this.routeLocation = ItineraryManager.getInstance().getWorkingItinerary().getItems().get(0);
                resumeTimer = new CountdownTimer(ZOOM_DELAY_MS, this);
                resumeTimer.start();
            } else {

                // Without multi-route, rotation is turned off, overlays are enabled and the route
                // is planned again; on failure the screen removes itself and detaches the guidance
                // listener.
                AndroidAutoManager.getInstance().setMapRotationOn(false);
                ListenerManager.getInstance().putUiTopLayerUpdateListener(this);

                IntPointer routeResult = new IntPointer(1).put(0);
                if (MultiRouteManager.getInstance().doRoute(routeResult)) {
                    AndroidAutoManager.getInstance().stopNavigationManager();
                    invalidate();
                } else {
                    AndroidAutoManager.getInstance().endNavigationSession();
                    getScreenManager().remove(this);

                    MobileApplication.getInstance().getNaviApplication().set_listener_manager(null, ListenerManager.getInstance());
                    ListenerManager.getInstance().removeGuidaleListener(this);
                }
            }

        }

        // 無路由: 延遲 1 秒後重新路由
        else if (!PolnavAndroidApplication.getInstance().getRoutePlanner().HasRoute()) {
            // The loading template shows until retryStart runs 1000 ms later; onStop cancels that
            // retry if the screen stops first.
            routeReady = false;
            mainHandler.postDelayed(this::retryStart, 1_000);

        } else {
            routeReady = true;
            AndroidAutoManager.getInstance().stopNavigationManager(); // the car hears that guidance runs
        }
    }

    @Override
    public void onPause(@NonNull LifecycleOwner owner) {
        // Listeners are dropped while paused so engine callbacks cannot reach a hidden screen;
        // onResume adds them back.
        Log.i("20260617", "NavigationScreen onPause : " + owner.toString());

        // close listener
        PolnavAndroidApplication.getInstance().set_listener_manager(null, ListenerManager.getInstance());
        ListenerManager.getInstance().removeGuidaleListener(this);
        ListenerManager.getInstance().removeUiTopLayerUpdateListener(this);
    }


    @Override
    public void onStop(@NonNull LifecycleOwner owner) {
        Log.i("20260617", "NavigationScreen onStop : " + owner.toString());
        // a pending retry is posted again by onStart if there is still no route
        mainHandler.removeCallbacksAndMessages(null);
    }



    @Override
    public void onDestroy(@NonNull LifecycleOwner owner) {
        // Clears the flags that onGetTemplate set, detaches the traffic and route listeners, and
        // stops whichever timer is still running, so no timeout reaches this screen afterwards.
        Log.i("20260617", "NavigationScreen onDestroy : " + owner.toString());

        MobileApplication.getInstance().setCarNavigationActive(false);

        AndroidAutoManager.getInstance().setMapOnlyMode(false);

        TrafficManager.getInstance().removeListener(this);
        ListenerManager.getInstance().removeRouteListener(this);

        if (AndroidAutoManager.getInstance().isMapRotationOn()) {
        	AndroidAutoManager.getInstance().setMapRotationOn(false);
        }

        if (zoomTimer != null && zoomTimer.isRunning()) {
            zoomTimer.stop();
            zoomActive = false;
        }

        if (resumeTimer != null && resumeTimer.isRunning()) {
            resumeTimer.stop();
        }
    }

    @Override
    public void onStopNavigation() {
        NavigationManagerCallback.super.onStopNavigation();
    }

    @Override
    public void onAutoDriveEnabled() {
        NavigationManagerCallback.super.onAutoDriveEnabled();
    }

    @Override
    public void onSurfaceSet() {
    }


}
