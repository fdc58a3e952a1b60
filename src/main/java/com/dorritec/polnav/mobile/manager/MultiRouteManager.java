/*
 * Coordinates route planning on the shared route planner and turns its multi-route results into
 * RouteInfo lists for the screens. startRoute resets the listener relay, marks routing active and
 * posts a task that checks purchases and map coverage. executeRouteFlow then registers the relay
 * around doRoute and reports through RouteFlowCallback, and completeRouteFlow clears the routing
 * flags. Refreshing the route list starts a 5000 ms timeout that updates each option's real-time
 * difference in place, plus an icon countdown; confirmRoute stops both. The timeout touches the
 * shared list only while its size matches the planner's route count.
 */
package com.dorritec.polnav.mobile.manager;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.googlecode.javacpp.IntPointer;
import com.googlecode.javacpp.WCharPointer;
import com.dorritec.polnav.mobile.R;
import com.dorritec.polnav.mobile.activities.PolnavMapActivity;
import com.dorritec.polnav.mobile.activities.itinerary.ItineraryDetailActivity;
import com.dorritec.polnav.mobile.androidAuto.AndroidAutoManager;
import com.dorritec.polnav.mobile.app.MobileApplication;
import com.dorritec.polnav.mobile.app.PolnavAndroidApplication;
import com.dorritec.polnav.mobile.comm.ActivityLauncher;
import com.dorritec.polnav.mobile.comm.CountdownTimer;
import com.dorritec.polnav.mobile.comm.DialogHelper;
import com.dorritec.polnav.mobile.comm.SherpaOnnxTtsController;
import com.dorritec.polnav.mobile.dao.RouteItem;
import com.dorritec.polnav.mobile.jni.Polnav6;
import com.dorritec.polnav.mobile.map.layer.MultiRouteViewLayer;
import com.dorritec.polnav.mobile.util.ResourceHelper;

import java.util.ArrayList;

public class MultiRouteManager {
    private static final String LOG_TAG = "i1";
    private static final long ONE_SECOND_MS = 1000L;
    /**
     * Number of ticks before the icon timer stops itself; see onTick.
     */
    private static final long MAX_TICK_COUNT = 10L;
    /**
     * Delay before the real-time differences of the listed routes are read again.
     */
    private static final int ROUTE_TIMEOUT_MS = 5000;
    /**
     * Planner thresholds are set once in initialize. findAlternativeRoute replaces all three with
     * zero, and nothing in this class sets them back.
     */
    private static final int LOOKAHEAD_DISTANCE = 100000;
    private static final int TIME_THRESHOLD = 300;
    private static final int FORK_DISTANCE_THRESHOLD = 10000;
    /**
     * Lazily created by getInstance and never cleared here.
     */
    private static MultiRouteManager instance;
    private PolnavAndroidApplication app = null;
    private CountdownTimer routeTimeout;
    private MultiRouteViewLayer routeLayer = null;
    /**
     * Options for the multi-route screen. getRoutes hands out this same list object, so callers
     * see its contents replaced on each refresh.
     */
    private final ArrayList<RouteInfo> routes = new ArrayList<RouteInfo>();
    /**
     * Reused list that loadRouteSummaries fills; it is also returned by reference.
     */
    private final ArrayList<RouteInfo> routeSummaries = new ArrayList<RouteInfo>();
    private IconCountdownTimer countdownTimer;
    /**
     * Output buffers shared across loadRouteSummaries iterations. Each value is read into a String
     * before the next route overwrites them.
     */
    private final WCharPointer timeBuffer = new WCharPointer(24);
    private final WCharPointer timeDiffBuffer = new WCharPointer(24);
    private final WCharPointer distanceBuffer = new WCharPointer(24);
    private final WCharPointer distanceDiffBuffer = new WCharPointer(24);
    /**
     * Registered as the planner's route listener only while executeRouteFlow runs doRoute. Its
     * completed flag is passed to onComplete.
     */
    private final RouteCallbackRelay routeListener = new RouteCallbackRelay();

    private MultiRouteManager() {
        initialize();
    }

    /**
     * Creates the single instance on the first call. The constructor reads the Polnav application
     * from MobileApplication, so that must already exist.
     */
    public static MultiRouteManager getInstance() {
        if (instance == null) {
            instance = new MultiRouteManager();
        }
        return instance;
    }

    private void initialize() {
        app = MobileApplication.getInstance().getPolnavApplication();
        // Runs 11 s in total with 1 s ticks. onTick also stops the timer itself once tickLevel
        // passes MAX_TICK_COUNT.
        countdownTimer = new IconCountdownTimer(11L * ONE_SECOND_MS, ONE_SECOND_MS);
        // When the timeout fires, the listed routes get fresh real-time differences without the
        // list being rebuilt.
        routeTimeout = new CountdownTimer(ROUTE_TIMEOUT_MS, new CountdownTimer.TimeoutListener() {
            @Override
            public void onTimeout(CountdownTimer timer) {
                updateRealTimeDifferences();
            }
        });
        app.getRoutePlanner().SetLookaheadDistance(LOOKAHEAD_DISTANCE);
        app.getRoutePlanner().SetTimeThreshold(TIME_THRESHOLD);
        app.getRoutePlanner().SetForkDistanceThreshold(FORK_DISTANCE_THRESHOLD);
    }

    private boolean isOffMotorRoad() {
        return !app.getNaviEngine().IsOnMotorClosedStreet();
    }

    /**
     * Checks every item of the working itinerary with the planner and returns false at the first
     * one it cannot route to. An empty itinerary yields true.
     */
    private boolean canRouteAllPoints() {
        for (RouteItem item : ItineraryManager.getInstance().getWorkingItinerary().getItems()) {
            int x = item.getStatus();
            int y = item.getMode();
            // The feature is built from the route coordinates in the order syncRoutePlanner
            // uses for the vias.
            Polnav6.CSdkFeature feature = app.getDbFinder().CreateCoordinateFeature(y, x);
            // Each item gets a fresh error slot set to 0; the code written into it is not read.
            IntPointer error = new IntPointer(1).put(0);
            boolean canRoute = app.getRoutePlanner().CanRoute(feature, error);
            if (!canRoute) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns false at the first item whose map is not available. The item's flag serves as the
     * region and its level as the map index. An empty itinerary yields true.
     */
    private boolean allMapsAvailable() {
        for (RouteItem item : ItineraryManager.getInstance().getWorkingItinerary().getItems()) {
            int mapIndex = item.getLevel();
            if (!isMapAvailable(item.getFlag(), mapIndex)) {
                return false;
            }
        }
        return true;
    }

    /**
     * A null directory name means there is no local map for that region and index, so the map
     * counts as unavailable without asking the purchase manager.
     */
    private boolean isMapAvailable(int region, int mapIndex) {
        WCharPointer dirName = app.getDbFinder().GetLocMapDirName(region, mapIndex);
        if (dirName == null) {
            return false;
        }
        String dirNameStr = dirName.getString();
        PurchaseInfoManager manager = PurchaseInfoManager.getInstance();
        boolean ret = manager.isPurchased(dirNameStr);
        return ret;
    }

    /**
     * Collects the name of every country along the current route, in planner order, and lets the
     * purchase manager judge the whole set. With no countries, an empty array is passed.
     */
    private boolean hasAllowedCountries() {
        int count = app.getRoutePlanner().GetCountriesAlongRouteCount();
        String[] countries = new String[count];
        for (int i = 0; i < count; i++) {
            WCharPointer pcountry = app.getRoutePlanner().GetCountriesAlongRoute(i);
            String country = pcountry.getString();
            countries[i] = country;
        }

        PurchaseInfoManager manager = PurchaseInfoManager.getInstance();
        return manager.arePurchased(countries);
    }

    /**
     * Reads the planner's difference value and unit key for one route into 64-char buffers and
     * joins them. For example, value "5" gives "5" followed by the localized text for the unit
     * key.
     */
    private String getRealTimeDifference(int index) {
        WCharPointer dif_time = new WCharPointer(64);
        WCharPointer time_unit = new WCharPointer(64);
        app.getRoutePlanner().MultiRoute_GetRouteRealTimeDifferenceAt(index, dif_time, time_unit);

        ResourceHelper helper = ResourceHelper.getInstance();
        String unit = helper.getLocalizedString(time_unit.getString());
        return dif_time.getString() + unit;
    }

    /**
     * Algorithm id 1 from the planner is what refreshRoutes stores as the off-motor-road flag.
     */
    private boolean isAlternativeAlgorithm(int index) {
        return (app.getRoutePlanner().MultiRoute_GetAlgorithmAt(index) == 1);
    }

    private boolean isFastestRoute(int index) {
        return (app.getRoutePlanner().MultiRoute_GetRouteFastestIndex() == index);
    }

    private boolean isShortestRoute(int index) {
        return (app.getRoutePlanner().MultiRoute_GetRouteShortestIndex() == index);
    }

    /**
     * Rebuilds routes from scratch in planner index order, so list position i matches planner
     * route i; updateRealTimeDifferences relies on this. The note stays empty here.
     */
    private void refreshRoutes() {
        routes.clear();
        int routeCount = app.getRoutePlanner().MultiRoute_GetRouteNum();
        for (int i = 0; i < routeCount; i++) {
            String time = getRouteTime(i);
            String distance = getRouteDistance(i);
            String description = getRouteDescription(i);
            String realTimeDiff = getRealTimeDifference(i);
            boolean isOffMotorRoute = isAlternativeAlgorithm(i);
            boolean isFastest = isFastestRoute(i);
            boolean isShortest = isShortestRoute(i);
            RouteInfo route = new RouteInfo(time, distance, "", realTimeDiff, description, isFastest, isShortest, isOffMotorRoute);
            routes.add(route);
        }
        // Timers start only when Android Auto is not connected; each refresh restarts both the
        // timeout and the icon countdown.
        if (!AndroidAutoManager.getInstance().isConnected2()) {
            routeTimeout.stop();
            routeTimeout.start();
            restartCountdown();
        }
    }

    /**
     * Refreshes only the realTimeDifference of each listed route and keeps the RouteInfo objects.
     * If the planner's route count no longer matches the list size, nothing is updated, because
     * the indexes would not line up. The layer then refreshes its option counts.
     */
    private void updateRealTimeDifferences() {
        if (routes == null) {
            return;
        }
        int routeCount = app.getRoutePlanner().MultiRoute_GetRouteNum();
        if (routes.size() != routeCount) {
            return;
        }
        for (int i = 0; i < routeCount; i++) {
            String realTimeDiff = getRealTimeDifference(i);

            RouteInfo route = routes.get(i);
            if (route != null) {
                route.setRealTimeDifference(realTimeDiff);
            }
        }
        if (routeLayer != null) {
            routeLayer.updateOptionCounts();
        }
    }

    /**
     * When the selected map record is routable, it is saved and becomes the route destination,
     * taken from its level and score. Otherwise the route-check result picks the dialog: 2 shows
     * 43, 3 shows 19, anything else 18.
     */
    private void showRouteTypeScreen(PolnavMapActivity activity) {
        boolean canRoute = activity.canRouteToSelected();
        if (canRoute) {
            activity.saveSelectedRecord();

            activity.setRouteDestination(activity.getMapView().getSelectedRecord().getLevel(), activity.getMapView().getSelectedRecord().getScore());
        } else {
            if (activity.getRouteCheckResult() == 2) {
                activity.showDialogById(43);
            } else if (activity.getRouteCheckResult() == 3) {
                activity.showDialogById(19);
            } else {
                activity.showDialogById(18);
            }
        }
    }

    /**
     * Cancels, resets to level 0 and not stopped, then starts, so a countdown always begins from
     * the first icon level.
     */
    private void restartCountdown() {
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer.reset();
            countdownTimer.start();
        }
    }

    private void dispatchStart(RouteFlowCallback callback) {
        if (callback != null) {
            callback.onStart();
        }
    }

    /**
     * Fires onFinish2; the activity argument is not used.
     */
    private void notifyFinished(RouteFlowCallback callback, Activity activity) {
        if (callback != null) {
            callback.onFinish2();
        }
    }

    /**
     * Runs the routing itself, and onFinish2 fires before routing starts. The relay receives
     * planner events only between putRouteListener and removeRouteListener, around doRoute. If
     * routing succeeded while purchases and a vehicle type are set, but some country on the route
     * is not purchased, the result and completion wait for the dialog button. Otherwise onResult
     * and completion follow at once.
     */
    private void executeRouteFlow(final RouteFlowCallback callback, final Activity activity) {
        notifyFinished(callback, activity);
        ListenerManager listenerManager = ListenerManager.getInstance();
        listenerManager.putRouteListener(routeListener);
        final ItineraryManager itineraryManager = ItineraryManager.getInstance();
        // Planner settings come from the itinerary before routing begins.
        itineraryManager.applyRoutePlanSettings();
        // doRoute writes the planner's error code here; it is read after the listener is removed.
        IntPointer error = new IntPointer(1).put(0);
        boolean success = doRoute(error);
        listenerManager.removeRouteListener(routeListener);
        int errorCode = error.get();
        if (success) {
            PurchaseInfoManager purchases = PurchaseInfoManager.getInstance();
            boolean hasPurchases = purchases.isAnyPurchased();
            boolean vehicleSet = app.isVehicleTypeSet();
            if (hasPurchases && vehicleSet && !hasAllowedCountries()) {
                showRoutePassingDialog(callback, activity, success, errorCode);
                return;
            }
        }
        notifyResult(callback, success, errorCode);
        completeRouteFlow(callback, activity);
    }

    private void notifyResult(RouteFlowCallback callback, boolean d, int errorCode) {
        if (callback != null) {
            callback.onResult(d, errorCode);
        }
    }

    /**
     * Ends a routing flow. On the itinerary detail screen with a route, the next stop index is the
     * itinerary count minus the remaining trips; for example, 4 legs with 3 remaining gives item
     * 1. A loading dialog and a spoken message follow when that item has an image name. The
     * routing flags set in startRoute are then cleared on the UI thread, and onComplete gets the
     * relay's completed flag.
     */
    private void completeRouteFlow(final RouteFlowCallback callback, final Activity activity) {
        if (activity instanceof ItineraryDetailActivity) {
            if (app.getRoutePlanner().HasRoute()) {
                final int nextStepIndex = app.getRoutePlanner().GetItineraryCount() - app.getRoutePlanner().GetRemainingTripCount();
                ItineraryManager itineraryManager = ItineraryManager.getInstance();
                RouteItem nextStepRoute = itineraryManager.getWorkingItinerary().getItems().get(nextStepIndex);
                if (nextStepRoute.getImageName() != null) {
                    // The dialog is created here, but showing it is posted to the UI thread
                    // because Android views must be touched there.
                    DialogHelper.LoadingDialog dialog = DialogHelper.createLoadingDialog(activity, R.string.tre_wait);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            DialogHelper.showDialog(activity, dialog);

                        }
                    });
                    String message = "開始導航，" + nextStepRoute.getImageName();
                    SherpaOnnxTtsController.getInstance().speak(message);
                }
            }
        }
        Log.d(LOG_TAG, "20260727 finishDoRouteFlow next step");
        // Counterpart of startRouting and setRouting(true) in startRoute. It is posted to the UI
        // thread, so it may run after the onComplete below.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((MobileApplication) activity.getApplication()).finishRouting();
                app.getCommonConfigures().setRouting(false);
            }
        });
        if (callback != null) {
            // completed is true only if the planner signalled a cancel during this flow's doRoute.
            callback.onComplete(this.routeListener.completed);
        }
        // Resets the no-motor parameter for the next flow.
        app.getCommonConfigures().setUseNoMotorParam(false);
        if (!app.getNaviEngine().IsNavi()) {
            Log.d(LOG_TAG, "20260722 finishDoRouteFlow");
            app.getCurrentRecord();
        }
    }

    private void showStartNoMotorStreetDialog(final RouteFlowCallback callback, final Activity activity) {
        DialogHelper.showOneButtonDialogWithListener(activity,
                R.string.message_title,
                R.string.start_at_no_moto_street_message,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        completeRouteFlow(callback, activity);
                    }
                });
    }

    /**
     * Holds back onResult and completion until the user presses the single button, so the caller
     * sees the result only after the route-passing message is acknowledged.
     */
    private void showRoutePassingDialog(final RouteFlowCallback callback, final Activity activity, final boolean success, final int code) {
        DialogHelper.showOneButtonDialogWithListener(activity,
                R.string.message_title,
                R.string.route_passing_non_moto_map_message,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        notifyResult(callback, success, code);
                        completeRouteFlow(callback, activity);
                    }
                });
    }

    /**
     * Ends the flow without routing once the message about an unroutable point is dismissed.
     */
    private void showFeatureNoMotorDialog(final RouteFlowCallback callback, final Activity activity) {
        DialogHelper.showOneButtonDialogWithListener(activity,
                R.string.message_title,
                R.string.feature_in_no_moto_street,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        completeRouteFlow(callback, activity);
                    }
                });
    }

    /**
     * Lets the user decide. The negative button ends the flow without routing; the positive button
     * routes anyway through executeRouteFlow.
     */
    private void showFeatureNonMotorMapDialog(final RouteFlowCallback callback, final Activity activity) {
        DialogHelper.showConfirmDialog(activity,
                R.string.message_title,
                R.string.feature_in_non_moto_map_message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                completeRouteFlow(callback, activity);
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                executeRouteFlow(callback, activity);
                                break;
                        }
                    }
                });
    }

    /**
     * Passing true rebuilds the list from the planner first, which also restarts the timers; false
     * returns the current list as it is.
     */
    public ArrayList<RouteInfo> getRoutes(boolean reloadRoutes) {
        if (reloadRoutes) {
            refreshRoutes();
        }
        return routes;
    }

    /**
     * Opens the map screen with the alternative-route flag set in its extras.
     */
    public void openAlternativeRouteScreen(Activity activity) {
        ActivityLauncher mgr = ActivityLauncher.getInstance();
        Bundle bundle = new Bundle();
        bundle.putBoolean("map_alternative_route_mode", true);
        mgr.startPolnavMapActivity(activity, bundle);
    }

    /**
     * Multi-route mode is on only when the route_plan_style config value is exactly the string
     * "7". A null value means off, and "07" would not match.
     */
    public boolean isMultiRouteMode() {
        String option = app.findConfig("route_plan_style").getValue();
        if (option == null) {
            return false;
        }
        String value = String.valueOf(7);
        boolean samePart = option.equals(value);
        return samePart;
    }

    /**
     * True while multi-route planning has routes waiting to be picked (planner state 1).
     */
    public boolean isRouteReady() {
        return isMultiRouteMode() && app.getRoutePlanner().MultiRoute_GetState() == 1;
    }

    public boolean hasAlternativeRoute() {
        return app.getRoutePlanner().HasAlternativeRoute();
    }

    /**
     * Builds a coordinate feature from the selected record's level and score and asks the planner
     * whether it can guide to it.
     */
    public boolean isPlanarGuide(PolnavMapActivity activity) {
        Polnav6.CSdkFeature feature = app.getDbFinder().CreateCoordinateFeature(activity.getMapView().getSelectedRecord().getLevel(), activity.getMapView().getSelectedRecord().getScore());
        return app.getRoutePlanner().IsGuideToPlanar(feature);
    }

    /**
     * Positions the map, fits all candidate routes and draws the preview route at width 1.5, wider
     * than the 1.0 that doRoute sets after routing.
     */
    public void fitRouteToBounds(int top, int right, int bottom, int left) {
        app.setMapPosition(top, right, bottom, left);
        app.getRoutePlanner().MultiRoute_BestFit();
        app.getRoutePlanner().MultiRoute_SetPreviewRouteWidth(1.5f);
    }

    public int getPreviewRouteIndex() {
        return app.getRoutePlanner().MultiRoute_GetPreviewRouteIndex();
    }

    public String getRouteDescription(int route_id) {
        WCharPointer pstr = new WCharPointer(64);
        app.getRoutePlanner().MultiRoute_GetRouteDescriptionAt(route_id, pstr);
        String description = pstr.getString();
        return description;
    }

    public String getRouteDistance(int route_id) {
        WCharPointer distance = new WCharPointer(64);
        WCharPointer distance_unit = new WCharPointer(64);
        app.getRoutePlanner().MultiRoute_GetRouteDistanceAt(route_id, distance, distance_unit);
        ResourceHelper helper = ResourceHelper.getInstance();
        String unit = helper.getLocalizedString(distance_unit.getString());
        return distance.getString() + unit;
    }

    public String getRouteTime(int route_id) {
        WCharPointer time = new WCharPointer(64);
        WCharPointer time_unit = new WCharPointer(64);
        app.getRoutePlanner().MultiRoute_GetRouteTimeAt(route_id, time, time_unit, false);
        ResourceHelper helper = ResourceHelper.getInstance();
        String unit = helper.getLocalizedString(time_unit.getString());
        return time.getString() + unit;
    }

    public void setPreviewRouteIndex(int route_id) {
        app.getRoutePlanner().MultiRoute_SetPreviewRouteIndex(route_id);
    }

    /**
     * Commits the previewed route before the map is redrawn; timers stop even when no
     * activity is given.
     */
    public void confirmRoute(Activity activity) {
        app.getRoutePlanner().MultiRoute_DetermineRoute();
        app.redraw();
        // Without an activity, only the planner and the timers are touched. With one, the app
        // either opens the home screen or finishes the activity with RESULT_OK.
        if (activity != null) {
            if (MobileApplication.getInstance().shouldReturnHome()) {
                ActivityLauncher.getInstance().startHomeActivity(activity);
            } else {
                activity.setResult(Activity.RESULT_OK);
                activity.finish();
            }
        }
        routeTimeout.stop();
        cancelCountdown();
    }

    /**
     * The alternative route is hidden before it is applied or ignored; then the map is redrawn and
     * the activity, if any, is closed.
     */
    public void handleAlternativeRoute(Activity activity, boolean accept) {
        app.getRoutePlanner().SetShowAlternativeRoute(false);
        if (accept) {
            app.getRoutePlanner().ApplyAlternativeRoute();
        } else {
            app.getRoutePlanner().IgnoreAlternativeRoute();
        }
        app.redraw();
        if (activity != null) {
            activity.finish();
        }
    }

    /**
     * Applies the itinerary's plan settings before the destination is chosen.
     */
    public void showRouteScreen(PolnavMapActivity activity) {
        final ItineraryManager itineraryManager = ItineraryManager.getInstance();
        itineraryManager.applyRoutePlanSettings();
        showRouteTypeScreen(activity);
    }

    /**
     * Simulation always shows dialog 20. Mode 0 routes to a selection the planner can guide to, or
     * shows 46. Mode 1 goes to the navi start screen (or 45) when the itinerary was modified, and
     * otherwise behaves like mode 0. Other modes do nothing.
     */
    public void handleRouteRequest(PolnavMapActivity activity) {
        final ItineraryManager itineraryManager = ItineraryManager.getInstance();
        int mode = app.getConfigMode();
        boolean isSimulate = app.getNaviEngine().IsSimulate();

        if (isSimulate) {
            activity.showDialogById(20);
        } else if (mode == 0) {
            if (isPlanarGuide(activity)) {
                showRouteScreen(activity);
            } else {
                activity.showDialogById(46);
            }
        } else if (1 == mode) {
            if (itineraryManager.isRouteModified()) {
                if (isPlanarGuide(activity)) {
                    showNaviStartScreen(activity);
                } else {
                    activity.showDialogById(45);
                }
            } else {
                if (isPlanarGuide(activity)) {
                    showRouteScreen(activity);
                } else {
                    activity.showDialogById(46);
                }
            }
        }
    }

    /**
     * Only a running countdown is stopped. stop(true) tells the callback the stop was requested,
     * unlike the false passed when the timer runs out.
     */
    public void cancelCountdown() {
        if (countdownTimer != null && !countdownTimer.isStopped()) {
            countdownTimer.cancel();
            countdownTimer.stop(true);
        }
    }

    /**
     * Zeroes the three thresholds before searching, so the search runs without them; they stay
     * zero afterwards.
     */
    public void findAlternativeRoute() {
        app.getRoutePlanner().SetLookaheadDistance(0);
        app.getRoutePlanner().SetTimeThreshold(0);
        app.getRoutePlanner().SetForkDistanceThreshold(0);
        app.getRoutePlanner().FindAlternativeRoute();
    }

    /**
     * Wraps the sentence in a wide-char pointer for the navigation engine.
     */
    public void playNmeaCommand(String nmea) {
        Log.d(LOG_TAG, "20260723 testPlayNMEA : " + nmea);
        WCharPointer data = new WCharPointer(nmea);
        app.getNaviEngine().PlayNMEACommand(data);
    }

    /**
     * Binding can happen mid-run: the icon immediately shows the current level, or is hidden if
     * the countdown has stopped.
     */
    public void showCountdown(ImageView icon, CountdownCallback listener) {
        if (countdownTimer != null) {
            countdownTimer.bind(icon, listener);
        }
    }

    public void setRouteLayer(MultiRouteViewLayer routeLayer) {
        this.routeLayer = routeLayer;
    }

    /**
     * Shows dialog 13 when the selection is routable; otherwise the same check-result mapping as
     * in showRouteTypeScreen applies.
     */
    public void showNaviStartScreen(PolnavMapActivity activity) {
        boolean canRoute = activity.canRouteToSelected();
        if (canRoute) {
            activity.showDialogById(13);
        } else {
            if (activity.getRouteCheckResult() == 2) {
                activity.showDialogById(43);
            } else if (activity.getRouteCheckResult() == 3) {
                activity.showDialogById(19);
            } else {
                activity.showDialogById(18);
            }
        }
    }

    public void fitAlternativeRoute(int top, int right, int bottom, int left) {
        app.setMapPosition(top, right, bottom, left);
        app.getRoutePlanner().AlternativeRouteBestFitMap();
    }

    /**
     * Returns the planner's time difference as negative text; for example, value "3" becomes "-3"
     * plus the localized unit.
     */
    public String getTimeDifferenceText() {
        WCharPointer distance = new WCharPointer(64);
        WCharPointer distance_unit = new WCharPointer(64);
        app.getRoutePlanner().GetTimeDifference(distance, distance_unit);
        ResourceHelper helper = ResourceHelper.getInstance();
        String unit = helper.getLocalizedString(distance_unit.getString());
        return "-" + distance.getString() + unit;
    }

    public boolean showMultiRouteIfNeeded(Activity activity) {
        return showMultiRouteScreen(activity, true);
    }

    /**
     * Returns true only after launching the map screen for a result (request 1006). That needs
     * multi-route mode, planner state 1, requestResult and at least two routes. When mode and
     * state are met but there is one route, or requestResult is false, the planner commits its
     * route directly and the result is false. The result is also false when mode or state fail.
     */
    public boolean showMultiRouteScreen(Activity activity, boolean requestResult) {
        if (!isMultiRouteMode()) {
            return false;
        }

        int routingState = app.getRoutePlanner().MultiRoute_GetState();
        if (routingState != 1) {
            return false;
        }

        int routeCount = app.getRoutePlanner().MultiRoute_GetRouteNum();

        if (requestResult && routeCount >= 2) {
            ActivityLauncher mgr = ActivityLauncher.getInstance();
            Bundle bundle = new Bundle();
            bundle.putBoolean("map_multi_route_mode", true);
            mgr.startPolnavMapActivityForResult(activity, bundle, 1006);
            return true;
        } else {
            app.getRoutePlanner().MultiRoute_DetermineRoute();
        }
        return false;
    }

    public boolean doRoute(IntPointer cpError) {
        boolean isMultiRouteMode = isMultiRouteMode();

        // A null argument gets a local slot, so the planner always has somewhere to write, but the
        // caller does not see the code.
        if (cpError == null) {
            cpError = new IntPointer(1).put(0);
        }

        boolean ret = false;
        if (isMultiRouteMode) {
            ret = app.getRoutePlanner().MultiRoute_DoRoute(cpError);
            // Multi-route planning draws previews at width 1.0; fitRouteToBounds widens this to
            // 1.5.
            app.getRoutePlanner().MultiRoute_SetPreviewRouteWidth(1.0f);
        } else {
            ret = app.getRoutePlanner().DoRoute(cpError);
        }
        return ret;
    }

    /**
     * Resets the relay's flags and callback, marks routing active, then posts the flow to the
     * handler. The point and map checks run only when something is purchased and a vehicle type is
     * set. The point check comes first, and either failure ends in a dialog instead of routing.
     */
    public void startRoute(final RouteFlowCallback callback, final Activity activity, Handler handler) {
        this.routeListener.setCallback(callback);
        ((MobileApplication) activity.getApplication()).startRouting();
        app.getCommonConfigures().setRouting(true);
        handler.post(new Runnable() {
            @Override
            public void run() {
                dispatchStart(callback);
                PurchaseInfoManager purchases = PurchaseInfoManager.getInstance();
                boolean hasPurchases = purchases.isAnyPurchased();
                boolean vehicleSet = app.isVehicleTypeSet();
                if (hasPurchases && vehicleSet) {
                    if (!canRouteAllPoints()) {
                        showFeatureNoMotorDialog(callback, activity);
                        return;
                    } else if (!allMapsAvailable()) {
                        showFeatureNonMotorMapDialog(callback, activity);
                        return;
                    }
                }
                executeRouteFlow(callback, activity);
            }
        });
    }

    /**
     * Builds summaries into the shared list using the reusable buffers; realTimeDifference is null
     * and all flags are false. The time query gets true here, where getRouteTime passes false.
     */
    public ArrayList<MultiRouteManager.RouteInfo> loadRouteSummaries() {
        routeSummaries.clear();
        int routeCount = app.getRoutePlanner().MultiRoute_GetRouteNum();
        for (int i = 0; i < routeCount; i++) {
            PolnavAndroidApplication.getInstance().getRoutePlanner().MultiRoute_GetRouteTimeAt(i, timeBuffer, timeDiffBuffer, true);
            PolnavAndroidApplication.getInstance().getRoutePlanner().MultiRoute_GetRouteDistanceAt(i, distanceBuffer, distanceDiffBuffer);
            String route_time = timeBuffer.getString();
            String route_distance = distanceBuffer.getString();
            String route_time_diff = distanceDiffBuffer.getString();
            MultiRouteManager.RouteInfo route = new RouteInfo(route_time, route_distance, route_time_diff, null, "", false, false, false);
            routeSummaries.add(route);
        }
        return routeSummaries;
    }

    /**
     * Callbacks of one flow arrive in this order: onStart in the posted task, onFinish2 as
     * executeRouteFlow begins, then onResult and onComplete. onCancel and onError come from
     * planner events relayed during doRoute.
     */
    public static interface RouteFlowCallback {
        void onStart();

        void onCancel();

        void onError(int param1Int);

        void onResult(boolean param1Boolean, int param1Int);

        void onFinish2();

        void onComplete(boolean param1Boolean);
    }

    /**
     * Relays planner events during doRoute to the current RouteFlowCallback and records them in
     * flags, which setCallback clears for each flow.
     */
    private class RouteCallbackRelay implements DownloadCallback {
        private RouteFlowCallback callback = null;
        private boolean failed = false;
        private boolean completed = false;

        /**
         * Treated as a cancel event: it marks completed, tells the callback and always answers
         * true.
         */
        @Override
        public boolean isCancelled() {
            this.completed = true;
            if (this.callback != null) {
                this.callback.onCancel();
            }
            return true;
        }

        @Override
        public void onDone() {

        }

        /**
         * Treated as an error: the int is forwarded to onError as the error value.
         */
        @Override
        public void onProgress(int progress) {
            this.failed = true;
            if (callback != null) {
                this.callback.onError(progress);
            }
        }

        public void setCallback(RouteFlowCallback callback) {
            this.callback = callback;
            this.failed = false;
            this.completed = false;
        }
    }

    /**
     * Shows countdown progress as image levels on a bound icon. tickLevel and stopped survive
     * rebinding, so a new icon picks up the current run.
     */
    private class IconCountdownTimer extends CountDownTimer {
        private ImageView iconView;
        private CountdownCallback progressCallback;
        private int tickLevel;
        private boolean stopped;

        public IconCountdownTimer(long totalMs, long intervalMs) {
            super(totalMs, intervalMs);
            reset();
        }

        public boolean isStopped() {
            return stopped;
        }

        /**
         * Hides the icon, reports whether the stop was requested, cancels the Android timer and
         * marks it stopped. true comes from cancelCountdown, false from running out.
         */
        public void stop(boolean active) {
            if (iconView != null) {
                iconView.setVisibility(View.GONE);
            }
            if (progressCallback != null) {
                progressCallback.onStopped(active);
            }
            cancel();
            stopped = true;
        }

        public void reset() {
            this.tickLevel = 0;
            this.stopped = false;
        }

        public void bind(ImageView icon, CountdownCallback callback) {
            this.iconView = icon;
            this.progressCallback = callback;
            if (iconView != null) {
                if (stopped) {
                    iconView.setVisibility(View.GONE);
                } else {
                    iconView.setImageLevel(tickLevel);
                    iconView.setVisibility(View.VISIBLE);
                }
            }
        }

        @Override
        public void onFinish() {
            stop(false);
        }

        /**
         * Shows the current level, then advances. The eleventh tick shows level 10 and raises
         * tickLevel to 11, which exceeds MAX_TICK_COUNT and stops the timer.
         */
        @Override
        public void onTick(long param1Long) {
            if (iconView != null) {
                this.iconView.setImageLevel(this.tickLevel);
                this.iconView.setVisibility(View.VISIBLE);
            }
            tickLevel++;
            if (progressCallback != null) {
                progressCallback.onTick2();
            }
            if (tickLevel > MAX_TICK_COUNT) {
                onFinish();
            }
        }
    }

    /**
     * One route option. realTimeDifference is its only mutable field and is refreshed by the 5000
     * ms timeout. The constructor takes fastest before shortest.
     */
    public class RouteInfo {
        public final String time;
        public final String distance;
        public final String note;
        public final String description;
        public final boolean algorithmAlternative;
        public final boolean shortest;
        public final boolean fastest;
        public String realTimeDifference;

        public RouteInfo(String time, String distance, String note, String realTimeDiff, String description, boolean fastest, boolean shortest, boolean algorithmAlternative) {
            this.time = time;
            this.distance = distance;
            this.note = note;
            realTimeDifference = realTimeDiff;
            this.description = description;
            this.fastest = fastest;
            this.shortest = shortest;
            this.algorithmAlternative = algorithmAlternative;
        }

        public void setRealTimeDifference(String realTimeDifference) {
            this.realTimeDifference = realTimeDifference;
        }
    }

    /**
     * onStopped receives true when the countdown is cancelled through cancelCountdown and false
     * when it runs out; onTick2 fires once per tick.
     */
    public static interface CountdownCallback {
        void onStopped(boolean param1Boolean);

        void onTick2();
    }

}
