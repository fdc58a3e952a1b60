/*
 * Android screen that lists route actions and acts on the shared navigation engine (navEngine),
 * the itinerary manager and the multi-route manager. onCreate binds the option views and their
 * listeners and starts a background HandlerThread whose handler is passed to route calculation.
 * onResume attaches the routing progress dialog to the engine and recomputes which options are
 * enabled from the route planner's state, and onPause detaches it again. Most listeners only open
 * another screen with a Bundle of extras. The simulate, stop-simulate and bypass-waypoint
 * listeners change engine configuration and itinerary state, and some of them recalculate through
 * checkRouteAndRoute, whose callbacks set the engine flags and open the map.
 */
package com.dorritec.polnav.mobile.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.dorritec.polnav.mobile.R;
import com.dorritec.polnav.mobile.adapters.ListItemAdapterContext;
import com.dorritec.polnav.mobile.app.MobileApplication;
import com.dorritec.polnav.mobile.comm.ActivityLauncher;
import com.dorritec.polnav.mobile.comm.DialogHelper;
import com.dorritec.polnav.mobile.dao.RouteItem;
import com.dorritec.polnav.mobile.jni.Polnav6;
import com.dorritec.polnav.mobile.manager.DialogManager;
import com.dorritec.polnav.mobile.manager.ItineraryManager;
import com.dorritec.polnav.mobile.manager.MultiRouteManager;
import com.dorritec.polnav.mobile.manager.ToastManager;
import com.dorritec.polnav.mobile.manager.TrafficManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RouteFunctionActivity extends BasicActivity {
    /**
     * Values for navigationMode. navigateToMap only starts the demo before going home when the
     * mode is MODE_STOP_SIMULATE.
     */
    private static final int MODE_NAVIGATE = 0;
    private static final int MODE_STOP_SIMULATE = 1;
    private TextView eventView;
    private LinearLayout advancedLayout;
    private TextView cancelView;
    private TextView pathOverviewView;
    private TextView intersectionChecklistView;
    private TextView simulateView;
    private TextView stopSimulateView;
    private TextView itineraryCurrentView;
    private TextView routeOptionView;
    private TextView itineraryMineView;
    private TextView scenicPointView;
    private TextView bypassWaypointView;
    private TextView freewayPaymentView;
    private ItineraryManager itineraryManager = null;
    private int navigationMode = MODE_NAVIGATE;
    /**
     * Runs on the main looper and receives the routing progress messages; it holds only a weak
     * reference back to this activity.
     */
    private final Handler dialogHandler = new DialogHandler(this);
    private final DialogManager dialogManager = DialogManager.getInstance();
    /**
     * Created lazily on the first onResume and reused after that, so pausing and resuming does not
     * build a new progress dialog each time.
     */
    private Dialog routingDialog = null;

    /**
     * Background looper thread whose handler is passed to MultiRouteManager.startRoute. onDestroy
     * quits it, and it stays null if onCreate returned early.
     */
    private HandlerThread calcThread;
    private Handler calcHandler;
    /**
     * Holds each option's original text colours, captured in bindViews before anything is greyed
     * out. restoreTextColor can then undo the light_grey applied to disabled options.
     */
    private final Map<TextView, ColorStateList> defaultTextColors = new HashMap<>();

    /**
     * Acts only when the planner holds a route: it resets navigation, drops orphaned destinations
     * and returns home. Without a route the click does nothing, and updateButtonStates also
     * disables this option then.
     */
    private final View.OnClickListener cancelClickListener = (View v) -> {
        if (navEngine.getRoutePlanner().HasRoute()) {
            getItineraryManager().resetNavigationWithAndroidAuto();
            getItineraryManager().removeOrphanedDestinations();
            navigator.startHomeActivity(RouteFunctionActivity.this);
        }
    };

    /**
     * Asks the map screen to fit the whole route. FLAG_ACTIVITY_CLEAR_TOP brings an existing map
     * activity back to the top instead of stacking a new one.
     */
    private final View.OnClickListener pathOverviewClickListener = (View v) -> {
        Bundle bundle = new Bundle();
        bundle.putBoolean("map_best_fit_action", true);
        navigator.startActivityWithBundleAndFlags(RouteFunctionActivity.this, bundle, ActivityLauncher.POLNAV_MAP_CLASS_NAME, Intent.FLAG_ACTIVITY_CLEAR_TOP);
    };

    private final View.OnClickListener intersectionClickListener = (View v) -> {
        Bundle bundle = new Bundle();
        bundle.putInt("TopActionBarId", R.string.trip_list);
        bundle.putString("list_item_adapter_context_name", ListItemAdapterContext.directionWithEventContextName);
        navigator.startActivityForTask(RouteFunctionActivity.this, bundle, ActivityLauncher.TURN_LIST_CLASS_NAME);
    };

    /**
     * Starts the demo and sets the simulation flags only when a route exists and no simulation is
     * already running. It navigates home in every case, so a second tap while simulating just
     * returns to the map.
     */
    private final View.OnClickListener simulateClickListener = (View v) -> {
        if (navEngine.getRoutePlanner().HasRoute() && !navEngine.getNaviEngine().IsSimulate()) {
            navEngine.startDemo(0);
            navEngine.getCommonConfigures().setSimulating(true);
            navEngine.getCommonConfigures().setStartMode(0);
            navEngine.getCommonConfigures().setRouteConfirmed(false);
            navEngine.getCommonConfigures().setNaviMode(1);
        }
        navigator.startHomeActivity(RouteFunctionActivity.this);
    };

    private final View.OnClickListener routeOptionClickListener = (View v) -> {
        // Route options cannot be changed while a simulation runs, so a one-button dialog is shown
        // instead of opening the list.
        if (navEngine.getNaviEngine().IsSimulate()) {
            DialogHelper
                    .showOneButtonDialog(RouteFunctionActivity.this, R.string.dialog_stop_simulate_title, R.string.dialog_stop_simulate_context);
        } else {
            Bundle bundle = new Bundle();
            bundle.putInt("TopActionBarId", R.string.route_options);
            bundle.putString("list_item_adapter_context_name", ListItemAdapterContext.routeOptionContextName);
            navigator.startActivityForTask(RouteFunctionActivity.this, bundle, ActivityLauncher.LIST_ITEM_CLASS_NAME);
        }
    };

    /**
     * Stops the demo, puts destinations back to pending and sets navi mode 0. What happens next
     * depends on whether the route changed during the simulation.
     */
    private final View.OnClickListener stopSimulateClickListener = (View v) -> {
        navEngine.stopDemo();
        getItineraryManager().markDestinationsPending();
        navEngine.getCommonConfigures().setNaviMode(0);
        // If the route was updated, the planner is resynced from the working itinerary and
        // recalculated. Navigation home then happens in checkRouteAndRoute's completion callback,
        // not here.
        if (navEngine.getCommonConfigures().isRouteUpdated()) {
            getItineraryManager().syncRoutePlanner(getItineraryManager().getWorkingItinerary().getItems());
            getItineraryManager().restartRoute();
            restartRouteCalculation();
        } else {
            // If the route did not change, it is marked inactive before the planner is resynced
            // and the user is sent home.
            navEngine.getCommonConfigures().setRouteActive(false);
            getItineraryManager().syncRoutePlanner(getItineraryManager().getWorkingItinerary().getItems());
            navigator.startHomeActivity(RouteFunctionActivity.this);
        }
    };

    private final View.OnClickListener currentItineraryClickListener = (View v) -> {
        Bundle bundle = new Bundle();
        bundle.putInt("TopActionBarId", R.string.itinerary_current);
        bundle.putBoolean("is_editing", false);
        bundle.putString("list_item_adapter_context_name", ListItemAdapterContext.itineraryDestinationContextName);
        navigator.startActivityForTask(RouteFunctionActivity.this, bundle, ActivityLauncher.ITINERARY_DETAIL_CLASS_NAME);
    };

    private final View.OnClickListener mineItineraryClickListener = (View v) -> {
        Bundle bundle = new Bundle();
        bundle.putInt("TopActionBarId", R.string.itinerary_mine);
        bundle.putString("list_item_adapter_context_name", ListItemAdapterContext.itineraryContextName);
        bundle.putBoolean("itinerary_from_route_function", true);
        navigator.startActivityForTask(RouteFunctionActivity.this, bundle, ActivityLauncher.LIST_ITEM_CLASS_NAME);
    };

    private final View.OnClickListener freewayPaymentClickListener = (View v) -> {
        Bundle bundle = new Bundle();
        bundle.putInt("TopActionBarId", R.string.freeway_payment);
        navigator.startActivityForTask(RouteFunctionActivity.this, bundle, ActivityLauncher.FREEWAY_PAYMENT_CLASS_NAME);
    };

    /**
     * After confirmation, makes the first hidden itinerary item visible, reroutes with that list
     * and marks the items up to it as visited.
     */
    private final View.OnClickListener bypassWaypointClickListener = (View v) ->
            DialogHelper.showConfirmDialog(RouteFunctionActivity.this,
                    R.string.message_title,
                    R.string.bypass_waypoint_dialog_message,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The list holds the same RouteItem objects that getItems
                                    // returned, so setVisible below changes those objects
                                    // directly.
                                    List<RouteItem> backupItineraries = new ArrayList<>();
                                    // i ends up as the number of visible items and is then used as
                                    // an index. Example: four items, of which the first two are
                                    // visible, give i = 2, so the item at index 2 is made visible
                                    // and indexes 0, 1 and 2 are marked visited.
                                    int i = 0;
                                    for (RouteItem itinerary : getItineraryManager().getWorkingItinerary().getItems()) {
                                        if (itinerary.getVisible()) {
                                            i++;
                                        }
                                        backupItineraries.add(itinerary);
                                    }

                                    // When every item is already visible, i equals the list size
                                    // and nothing can be bypassed, so the screen just closes.
                                    if (i < backupItineraries.size()) {
                                        backupItineraries.get(i).setVisible(Boolean.TRUE);
                                        getItineraryManager().replaceItineraryDestinations(backupItineraries);
                                        getItineraryManager().syncRoutePlanner(backupItineraries);
                                        getItineraryManager().restartRoute();
                                        restartRouteCalculation();

                                        // The bound is inclusive, so the newly revealed item at
                                        // index i is marked visited together with the ones before
                                        // it.
                                        for (int j = 0; j <= i; j++) {
                                            getItineraryManager().markDestinationVisited(j);
                                        }
                                    } else {
                                        finish();
                                    }
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    break;
                            }
                        }
                    });

    private final View.OnClickListener scenicPointClickListener = (View v) -> {
        Bundle bundle = new Bundle();
        bundle.putInt("TopActionBarId", R.string.route_scenicpoint);
        bundle.putString("list_item_adapter_context_name", ListItemAdapterContext.routeScenicPointsContextName);
        navigator.startActivityForTask(RouteFunctionActivity.this, bundle, ActivityLauncher.LIST_ITEM_CLASS_NAME);
    };

    private final View.OnClickListener eventClickListener = (View v) -> {
        // The checks run in order: traffic must be enabled, then the vehicle must be on a road,
        // before the event list opens. Each failure shows its own toast.
        if (!TrafficManager.getInstance().isTmcEnabled()) {
            ToastManager.getInstance().showResToastWithDuration(RouteFunctionActivity.this,
                    R.string.switch_off_state, 0);
        } else if (navEngine.getNaviEngine().IsOffRoad()) {
            ToastManager.getInstance().showResToast(RouteFunctionActivity.this, R.string.toast_no_street_nearby);
        } else {
            Bundle bundle = new Bundle();
            bundle.putInt("TopActionBarId", R.string.tre_event);
            bundle.putString("list_item_adapter_context_name", ListItemAdapterContext.treContextName);
            navigator.startActivityForTask(RouteFunctionActivity.this, bundle, ActivityLauncher.LIST_ITEM_CLASS_NAME);
        }
    };

    /**
     * Returns before setContentView when the state is being restored or the application is not
     * initialised. In that case every view field and calcThread stay null, which is why
     * updateButtonStates and onDestroy check for null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null || !application.isInitialized()) {
            return;
        }
        setContentView(R.layout.route_function_activity);
        setTitleResource(R.string.map_route_functions);
        itineraryManager = ItineraryManager.getInstance();
        // The handler thread has to be started before getLooper is called, and it must exist
        // before any listener can trigger checkRouteAndRoute.
        calcThread = new HandlerThread("Handler msg");
        calcThread.start();
        calcHandler = new Handler(calcThread.getLooper());
        bindViews();
        bindClickListeners();
        applyInitialState();
    }

    /**
     * Quitting the looper ends the calculation thread together with this activity; the null check
     * covers the early return in onCreate.
     */
    @Override
    public void onDestroy() {
        if (calcThread != null) {
            calcThread.quit();
        }
        super.onDestroy();
    }

    /**
     * Clears the engine's dialog manager while this screen is not in front. onResume installs it
     * again through setupDialogManager.
     */
    @Override
    public void onPause() {
        super.onPause();
        navEngine.set_dialog_manager(null, null);
    }

    /**
     * Route state may have changed on the screens opened from here, so the dialog wiring and the
     * button states are refreshed on each resume.
     */
    @Override
    public void onResume() {
        super.onResume();
        setupDialogManager();
        updateButtonStates();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 1006 with RESULT_OK leads to the map. That request code with any other
        // result is ignored, and every other request code goes to the superclass.
        if (requestCode == 1006) {
            if (resultCode == RESULT_OK) {
                navigateToMap();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private ItineraryManager getItineraryManager() {
        return itineraryManager;
    }

    private void showRouteFailure() {
        showCannotRouteDialog();
    }

    private void continueNavigation() {
        navigateToMap();
    }

    private void restartRouteCalculation() {
        checkRouteAndRoute();
    }

    private void refreshButtons() {
        updateButtonStates();
    }

    private void showCannotRouteDialog() {
        DialogHelper.showOneButtonDialog(this, R.string.itinerary_can_not_route, R.string.dilog_can_not_route_please_modify_itinerary);
    }

    /**
     * Both modes end on the home activity. In MODE_STOP_SIMULATE a demo is started first, but only
     * if a route exists and no simulation is running.
     */
    private void navigateToMap() {
        ActivityLauncher launcher = ActivityLauncher.getInstance();
        if (navigationMode == MODE_NAVIGATE) {
            launcher.startHomeActivity(RouteFunctionActivity.this);
        } else if (MODE_STOP_SIMULATE == navigationMode) {
            if (navEngine.getRoutePlanner().HasRoute() && !navEngine.getNaviEngine().IsSimulate()) {
                navEngine.startDemo(0);
            }
            launcher.startHomeActivity(RouteFunctionActivity.this);
        }
    }

    /**
     * Looks up the option views, registers them with the application so it can refresh their text,
     * then prepares each one's left drawable.
     */
    private void bindViews() {
        eventView = findViewById(R.id.route_function_event);
        advancedLayout = findViewById(R.id.route_function_advanced);
        cancelView = findViewById(R.id.route_function_cancel);
        pathOverviewView = findViewById(R.id.route_function_path_overview);
        intersectionChecklistView = findViewById(R.id.route_function_intersection_checklist);
        simulateView = findViewById(R.id.route_function_simulate);
        stopSimulateView = findViewById(R.id.route_function_stopsimulate);
        itineraryCurrentView = findViewById(R.id.route_function_itinerary_current);
        routeOptionView = findViewById(R.id.route_function_route_option);
        itineraryMineView = findViewById(R.id.route_function_itinerary_mine);
        scenicPointView = findViewById(R.id.route_function_itinerary_route_scenicpoint);
        bypassWaypointView = findViewById(R.id.route_function_bypass_waypoint);
        freewayPaymentView = findViewById(R.id.route_function_freeway_payment);
        MobileApplication.getInstance().registerTextView(cancelView);
        MobileApplication.getInstance().registerTextView(pathOverviewView);
        MobileApplication.getInstance().registerTextView(intersectionChecklistView);
        MobileApplication.getInstance().registerTextView(simulateView);
        MobileApplication.getInstance().registerTextView(stopSimulateView);
        MobileApplication.getInstance().registerTextView(eventView);
        MobileApplication.getInstance().registerTextView(itineraryCurrentView);
        MobileApplication.getInstance().registerTextView(routeOptionView);
        MobileApplication.getInstance().registerTextView(itineraryMineView);
        MobileApplication.getInstance().registerTextView(scenicPointView);
        MobileApplication.getInstance().registerTextView(bypassWaypointView);
        MobileApplication.getInstance().registerTextView(freewayPaymentView);

        MobileApplication.getInstance().refreshTextViews();
        TextView[] tvList = new TextView[]{
                cancelView, pathOverviewView, intersectionChecklistView, simulateView, stopSimulateView, eventView,
                itineraryCurrentView, routeOptionView, itineraryMineView, scenicPointView, bypassWaypointView,
                freewayPaymentView,};
        // Each option view must have a left compound drawable, because index 0 is dereferenced
        // without a check. setCompoundDrawables ignores a drawable's intrinsic size, so bounds are
        // set to its minimum width and height first.
        for (TextView tv : tvList) {
            defaultTextColors.put(tv, tv.getTextColors());
            Drawable drawableLeft = tv.getCompoundDrawables()[0];
            drawableLeft.setBounds(0, 0,
                    drawableLeft.getMinimumWidth(),
                    drawableLeft.getMinimumHeight()
            );
            tv.setCompoundDrawables(drawableLeft, null, null, null);
        }
    }

    /**
     * Key 1 is the id that DialogHandler handles and that the route-failure path dismisses through
     * getAlertDialog(1). Registering the same dialog under it keeps those three places in
     * agreement.
     */
    private void setupDialogManager() {
        if (routingDialog == null) {
            routingDialog = DialogHelper.createProgressDialog(this, R.string.routing);
        }
        dialogManager.setHandler(dialogHandler);
        dialogManager.setAlertDialog(1, routingDialog);
        navEngine.set_dialog_manager(null, dialogManager);
    }

    /**
     * The event option is shown only when TrafficManager reports events available. It is checked
     * once at creation, not on each resume.
     */
    private void updateEventVisibility() {
        if (TrafficManager.getInstance().isEventAvailable()) {
            eventView.setVisibility(View.VISIBLE);
        } else {
            eventView.setVisibility(View.GONE);
        }
    }

    private void bindClickListeners() {
        cancelView.setOnClickListener(cancelClickListener);
        pathOverviewView.setOnClickListener(pathOverviewClickListener);
        intersectionChecklistView.setOnClickListener(intersectionClickListener);
        routeOptionView.setOnClickListener(routeOptionClickListener);
        simulateView.setOnClickListener(simulateClickListener);
        stopSimulateView.setOnClickListener(stopSimulateClickListener);
        itineraryCurrentView.setOnClickListener(currentItineraryClickListener);
        itineraryMineView.setOnClickListener(mineItineraryClickListener);
        freewayPaymentView.setOnClickListener(freewayPaymentClickListener);
        scenicPointView.setOnClickListener(scenicPointClickListener);
        bypassWaypointView.setOnClickListener(bypassWaypointClickListener);
        eventView.setOnClickListener(eventClickListener);
    }

    /**
     * Returns at once when the views were never bound, which happens after the early return in
     * onCreate.
     */
    private void updateButtonStates() {
        if (cancelView == null ||
                pathOverviewView == null ||
                intersectionChecklistView == null ||
                scenicPointView == null ||
                simulateView == null ||
                stopSimulateView == null ||
                itineraryCurrentView == null ||
                routeOptionView == null ||
                itineraryMineView == null ||
                freewayPaymentView == null ||
                eventView == null ||
                bypassWaypointView == null) {
            return;
        }
        // Having a route in the planner is the single condition that enables cancel, overview,
        // checklist, scenic points and simulate. Without a route these are greyed with light_grey,
        // and simulate is kept visible but not clickable.
        boolean enable = navEngine.getRoutePlanner().HasRoute();
        cancelView.setClickable(enable);
        pathOverviewView.setClickable(enable);
        intersectionChecklistView.setClickable(enable);
        scenicPointView.setClickable(enable);

        cancelView.setEnabled(enable);
        pathOverviewView.setEnabled(enable);
        intersectionChecklistView.setEnabled(enable);
        scenicPointView.setEnabled(enable);
        simulateView.setEnabled(enable);

        if (enable) {
            restoreTextColor(cancelView);
            restoreTextColor(pathOverviewView);
            restoreTextColor(intersectionChecklistView);
            restoreTextColor(scenicPointView);
            restoreTextColor(simulateView);
            // While simulating, stop-simulate replaces simulate in the same place. Only one of the
            // two is ever visible when a route exists.
            if (navEngine.getNaviEngine().IsSimulate()) {
                stopSimulateView.setVisibility(View.VISIBLE);
                simulateView.setVisibility(View.GONE);
                stopSimulateView.setClickable(enable);
            } else {
                simulateView.setVisibility(View.VISIBLE);
                stopSimulateView.setVisibility(View.GONE);
                simulateView.setClickable(enable);
            }
        } else {
            cancelView.setTextColor(ContextCompat.getColor(this, R.color.light_grey));
            pathOverviewView.setTextColor(ContextCompat.getColor(this, R.color.light_grey));
            intersectionChecklistView.setTextColor(ContextCompat.getColor(this, R.color.light_grey));
            scenicPointView.setTextColor(ContextCompat.getColor(this, R.color.light_grey));
            simulateView.setVisibility(View.VISIBLE);
            simulateView.setClickable(enable);
            simulateView.setTextColor(ContextCompat.getColor(this, R.color.light_grey));
        }

        // These options do not depend on the route, so they are always left clickable.
        itineraryCurrentView.setClickable(true);
        routeOptionView.setClickable(true);
        itineraryMineView.setClickable(true);
        scenicPointView.setClickable(true);
        freewayPaymentView.setClickable(true);
        eventView.setEnabled(true);
        eventView.setClickable(true);

        // Count turns of type 7 up to the first turn of type 8
        int iCount = navEngine.getRoutePlanner().GetTurnInfoCount();
        // Example: turn types 7, 3, 7, 8, 7 give a count of 2, because the scan stops at the 8 and
        // ignores the 7 after it.
        int throughRouteCount = 0;
        Polnav6.sdkTurnInfoId turnId;
        for (int i = 0; i < iCount; i++) {
            turnId = navEngine.getRoutePlanner().GetNextTurn(i);
            int turnType = navEngine.getRoutePlanner().GetTurnType(turnId);
            if (turnType == 8) {
                break;
            } else if (turnType == 7) {
                throughRouteCount++;
            }
        }
        boolean isSimulating = navEngine.getNaviEngine().IsSimulate();
        // Bypassing needs a route, no simulation running and at least one counted turn. Otherwise
        // the option is disabled and greyed.
        boolean isEnableBypassWaypoint = enable && !isSimulating && throughRouteCount >= 1;
        bypassWaypointView.setClickable(isEnableBypassWaypoint);
        bypassWaypointView.setEnabled(isEnableBypassWaypoint);
        if (!isEnableBypassWaypoint) {
            bypassWaypointView.setTextColor(ContextCompat.getColor(this, R.color.light_grey));
        } else {
            restoreTextColor(bypassWaypointView);
        }
    }

    /**
     * Does nothing for a view whose colours were not recorded in bindViews, so its current colour
     * is kept.
     */
    private void restoreTextColor(TextView tv) {
        ColorStateList colors = defaultTextColors.get(tv);
        if (colors != null) {
            tv.setTextColor(colors);
        }
    }

    private void applyInitialState() {
        updateEventVisibility();
        // The advanced options are shown only when the engine's display mode is 1; otherwise they
        // keep the visibility set in the layout.
        if (1 == navEngine.getDisplayMode()) {
            advancedLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A static class with a weak reference, so queued messages do not keep a finished activity
     * alive. Messages that arrive after the activity is collected are dropped.
     */
    private static class DialogHandler extends Handler {
        private final WeakReference<Activity> activityRef;

        DialogHandler(Activity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            Activity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            switch (msg.what) {
                case 1: {
                    DialogHelper.ProgressDialog2 progressDialog = (DialogHelper.ProgressDialog2) msg.obj;
                    // arg1 is the progress value. 0 shows the dialog and a value above the maximum
                    // dismisses it; anything in between only updates progress. Example: with a
                    // maximum of 100, 0 shows, 50 updates, 100 stays visible and 101 dismisses.
                    progressDialog.setProgress(msg.arg1);
                    if (msg.arg1 == 0) {
                        DialogHelper.showDialog(activity, progressDialog);
                    } else if (msg.arg1 > progressDialog.getMaxProgress()) {
                        DialogHelper.dismissDialog(activity, progressDialog);
                    }

                    break;
                }
            }
        }
    }

    /**
     * Starts a calculation only when the planner has no route; with a route already present it
     * does nothing. Results arrive through the callback, and the calculation is given calcHandler.
     */
    public void checkRouteAndRoute() {
        if (!navEngine.getRoutePlanner().HasRoute()) {
            MultiRouteManager.getInstance().startRoute(new MultiRouteManager.RouteFlowCallback() {
                @Override
                public void onStart() {

                }

                @Override
                public void onCancel() {

                }

                @Override
                public void onError(int s) {

                }

                @Override
                public void onResult(boolean b, int s) {
                    // On success, start mode 2 becomes a confirmed route with start mode 1, and
                    // flagged itinerary entries are cleared.
                    if (b) {
                        if (2 == navEngine.getCommonConfigures().getStartMode()) {
                            navEngine.getCommonConfigures().setRouteConfirmed(true);
                            navEngine.getCommonConfigures().setStartMode(1);
                        }
                        getItineraryManager().clearFlaggedItinerary();
                    } else {
                        // On failure the progress dialog under key 1 is dismissed. The
                        // cannot-route dialog is skipped when the calculation was interrupted, and
                        // the route flags are reset either way.
                        DialogHelper.dismissDialog(RouteFunctionActivity.this, DialogManager.getInstance().getAlertDialog(1));

                        if (!navEngine.getRoutePlanner().IsInterruptRouteCalculate()) {
                            showRouteFailure();
                        }
                        navEngine.getCommonConfigures().setRouteConfirmed(false);
                        navEngine.getCommonConfigures().setNaviMode(0);
                        navEngine.getCommonConfigures().setRouteActive(false);
                    }
                }

                @Override
                public void onFinish2() {

                }

                @Override
                public void onComplete(boolean b) {
                    // The route is marked finished whatever the result. UI work is posted with
                    // runOnUiThread so it runs on the main thread, whichever thread delivers this
                    // callback.
                    navEngine.getCommonConfigures().setRouteFinished(true);
                    if (b) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The map opens only when MultiRouteManager does not show a route
                                // choice itself.
                                if (!MultiRouteManager.getInstance().showMultiRouteIfNeeded(RouteFunctionActivity.this)) {
                                    continueNavigation();
                                }
                            }
                        });
                    }

                    // Buttons are refreshed after success and after failure, so the options always
                    // match the planner's new state.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            refreshButtons();
                        }
                    });
                }
            }, this, calcHandler);
        }
    }

}
