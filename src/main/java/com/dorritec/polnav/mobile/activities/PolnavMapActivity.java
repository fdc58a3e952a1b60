/*
 * Hosts the map screen: the native navigation engine draws into the activity's surface, and map
 * layers sit on top of it. setupMapLayers and checkBundle pick and rebuild those layers for the
 * requested mode and the current orientation. Routes to home, office or a selected point start
 * through MultiRouteManager.startRoute, whose callbacks run with workerHandler and hand UI work
 * back through runOnUiThread or mainHandler3. onResume registers the engine listeners, the dialog
 * manager and the one-second periodic timer, shows any pending startup dialog and picks up
 * shared-location requests; onPause takes the same registrations down. A fused orientation feed is
 * smoothed on a timer and pushed to the engine as the device heading while there is no route.
 * Static flags and the ThirdPartyRequest singleton carry state across activity instances.
 */
package com.dorritec.polnav.mobile.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.hardware.GeomagneticField;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.google.android.gms.location.DeviceOrientation;
import com.google.android.gms.location.DeviceOrientationListener;
import com.google.android.gms.location.DeviceOrientationRequest;
import com.google.android.gms.location.FusedOrientationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.googlecode.javacpp.IntPointer;
import com.dorritec.polnav.mobile.R;
import com.dorritec.polnav.mobile.adapters.ListItemAdapterContext;
import com.dorritec.polnav.mobile.androidAuto.AndroidAutoManager;
import com.dorritec.polnav.mobile.app.GpsSetup;
import com.dorritec.polnav.mobile.app.MobileApplication;
import com.dorritec.polnav.mobile.app.PolnavAndroidApplication;
import com.dorritec.polnav.mobile.comm.ActivityLauncher;
import com.dorritec.polnav.mobile.comm.CountdownTimer;
import com.dorritec.polnav.mobile.comm.DialogHelper;
import com.dorritec.polnav.mobile.comm.SherpaOnnxTtsController;
import com.dorritec.polnav.mobile.comm.StorageUtils;
import com.dorritec.polnav.mobile.comm.TextToSpeechController;
import com.dorritec.polnav.mobile.dao.HistoryEntry;
import com.dorritec.polnav.mobile.dao.ConfigEntry;
import com.dorritec.polnav.mobile.dao.DbConfigDao;
import com.dorritec.polnav.mobile.dao.FavoriteDao;
import com.dorritec.polnav.mobile.dao.Itinerary;
import com.dorritec.polnav.mobile.dao.PoiItem;
import com.dorritec.polnav.mobile.dao.PoiMarker;
import com.dorritec.polnav.mobile.dao.RecordDao;
import com.dorritec.polnav.mobile.dao.RouteItem;
import com.dorritec.polnav.mobile.dao.ScheduleEntry;
import com.dorritec.polnav.mobile.jni.Polnav6;
import com.dorritec.polnav.mobile.manager.AdvertisingManager;
import com.dorritec.polnav.mobile.manager.AwsBackupManager;
import com.dorritec.polnav.mobile.manager.CloudSyncManager;
import com.dorritec.polnav.mobile.manager.ConnectionUtils;
import com.dorritec.polnav.mobile.manager.DatabaseManager;
import com.dorritec.polnav.mobile.manager.DialogManager;
import com.dorritec.polnav.mobile.manager.DownloadCallback;
import com.dorritec.polnav.mobile.manager.FcdManager;
import com.dorritec.polnav.mobile.manager.FinishListener;
import com.dorritec.polnav.mobile.manager.ItineraryManager;
import com.dorritec.polnav.mobile.manager.ItinerarySharingManager;
import com.dorritec.polnav.mobile.manager.LicenseManager;
import com.dorritec.polnav.mobile.manager.ListenerManager;
import com.dorritec.polnav.mobile.manager.DrabeFenManager;
import com.dorritec.polnav.mobile.manager.MultiRouteManager;
import com.dorritec.polnav.mobile.manager.NavigationState;
import com.dorritec.polnav.mobile.manager.PurchaseInfoManager;
import com.dorritec.polnav.mobile.manager.RealtimeTrackerManager;
import com.dorritec.polnav.mobile.manager.ServerApiManager;
import com.dorritec.polnav.mobile.manager.ThirdPartyRequest;
import com.dorritec.polnav.mobile.manager.ToastManager;
import com.dorritec.polnav.mobile.manager.TrafficManager;
import com.dorritec.polnav.mobile.manager.UpdateManager;
import com.dorritec.polnav.mobile.map.MapControl;
import com.dorritec.polnav.mobile.map.MapGestureController;
import com.dorritec.polnav.mobile.map.layer.AlternativeRouteViewLayer;
import com.dorritec.polnav.mobile.map.layer.MapViewLayer;
import com.dorritec.polnav.mobile.map.layer.MultiRouteViewLayer;
import com.dorritec.polnav.mobile.map.layer.NaviViewLayer;
import com.dorritec.polnav.mobile.map.layer.NearbyParkingViewLayer;
import com.dorritec.polnav.mobile.map.layer.TurnListViewLayer;
import com.dorritec.polnav.mobile.purchase.PurchaseInfo;
import com.dorritec.polnav.mobile.purchase.PurchaseItem;
import com.dorritec.polnav.mobile.util.AppLogger;
import com.dorritec.polnav.mobile.util.ResourceHelper;
import com.dorritec.polnav.mobile.util.ShareLocationManager;
import com.dorritec.polnav.mobile.util.SmartPOISearch;
import com.dorritec.polnav.mobile.util.Billing.BillingClientManager;

import de.greenrobot.dao.AbstractDao;

import listeners.AcknowledgeListener;
import listeners.CarCallback;
import listener.ApiListener;
import listeners.MapGestureListener;
import listeners.CarModeListener;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself with many collaborators: ListenerManager for guidance and route events,
 * ServerApiManager and TrafficManager for traffic data, BillingClientManager for acknowledgements,
 * ShareLocationManager for shared places and AndroidAutoCarModeReceiver for car mode. Several
 * paths act only when the instance is a HomeActivity: exiting, restarting after a lost engine, and
 * refreshing the active layer after routing.
 */
public class PolnavMapActivity extends BasicActivity
        implements SurfaceHolder.Callback, View.OnKeyListener, View.OnTouchListener, FinishListener, CountdownTimer.TimeoutListener,
        ApiListener, CarCallback, MapGestureListener, AcknowledgeListener, CarModeListener, DownloadCallback {

    /**
     * These static flags live for the whole process, so each startup dialog appears at most once
     * even when the activity is recreated. purchaseDialogShown is set when an update dialog (8, 24
     * or 25) is shown, and welcomeShown when the voice-language dialog 9 is shown.
     * ttsUpdateChecked records that the speech-resource check in onResume has finished, or that
     * its dialog has already been offered.
     */
    static private boolean purchaseDialogShown = false;
    static private boolean welcomeShown = false;
    static private boolean ttsUpdateChecked = false;

    private static final String ORIENTATION_LOG_TAG = "FusedOrientation";
    /**
     * This is the fraction of the remaining angle that smoothHeading covers on each tick. For
     * example, with a target of 90 and a shown heading of 80, one tick moves the heading to 83 and
     * the next to 85.1, slowing down as it closes in.
     */
    private static final float ORIENTATION_SMOOTHING = 0.3f;
    private static final int ROUTE_RECORD_TYPE = 14;

    // Cached per process: -1 not yet checked, 0 no update notice, 1 show update notice
    private static int UPDATE_DIALOG_STATE = -1;
    /**
     * A single static receiver is shared by every instance. It is added to MobileApplication in
     * onCreate and removed in onDestroy; it sets networkChanged when connectivity changes.
     */
    private static final NetworkReceiver networkReceiver = new NetworkReceiver();
    private static boolean networkChanged = false;

    /**
     * A single-thread executor on which the fused orientation provider delivers heading callbacks,
     * so these never run on the main thread.
     */
    private ExecutorService locationExecutor;
    /**
     * Non-null only while smoothHeading is being scheduled. startHeadingTimer uses that to avoid
     * starting a second timer.
     */
    private Timer orientationTimer;
    /**
     * Refreshed from the intent on every onResume by setMapActionByBundles, and read back through
     * getIntentExtras.
     */
    protected Bundle intentExtras;
    /**
     * Created in onCreate on the main thread, so any Runnable posted here, such as
     * refreshRunnable, runs on the main looper.
     */
    private Handler mainHandler3;
    /**
     * Bound to the looper of handlerThread3. It is passed to every MultiRouteManager.startRoute
     * call, and onResume also posts the billing sync to it.
     */
    private Handler workerHandler;
    protected MapGestureController gestureHandler;
    private HandlerThread handlerThread3;
    /**
     * The ten-second idle countdown that restartIdleTimer recreates; when it finishes in map view,
     * it returns to the home activity.
     */
    private MyCounter timeoutCounter;
    private Dialog mlDialog;
    /**
     * Ticks onTimeout once per interval (1000 as passed in onCreate). It is started in onResume
     * and stopped in onPause.
     */
    private CountdownTimer periodicTimer;
    private PoiMarker homeRecord;
    private PoiMarker officeRecord;
    /**
     * Holds the value that UpdateManager.collectDownloadIds returned in onResume. 1, 2 and 3
     * choose update dialogs 8, 24 and 25, and 0 means none. voiceLanguageListener reads it again
     * when the voice dialog is declined.
     */
    private int pendingRequestType;
    private FusedOrientationProviderClient locationClient;
    private DeviceOrientationListener locationCallback;

    private SurfaceHolder surfaceHolder = null;

    protected MapControl mapView = null;

    private DialogManager dialogManager = null;
    private Dialog routingDialog = null;
    private MapViewLayer mapLayerPortrait = null;
    private NaviViewLayer naviLayerPortrait = null;
    private TurnListViewLayer turnListLayerPortrait = null;
    private MultiRouteViewLayer multiRouteLayerPortrait = null;
    private AlternativeRouteViewLayer alternativeLayerPortrait = null;
    private MapViewLayer mapLayerLandscape = null;
    private NaviViewLayer naviLayerLandscape = null;
    private TurnListViewLayer turnListLayerLandscape = null;
    private MultiRouteViewLayer multiRouteLayerLandscape = null;
    private AlternativeRouteViewLayer alternativeLayerLandscape = null;
    private NearbyParkingViewLayer nearbyParkingLayer = null;

    protected ItineraryManager itineraryManager = null;
    /**
     * Written by the surface callbacks and read in onResume; volatile because the holder callbacks
     * and onResume may run on different threads. onResume rebinds the engine to the surface only
     * when it already exists; otherwise surfaceChanged does the binding.
     */
    private volatile boolean surfaceReady = false;
    private TrafficManager navigationTracker = null;
    private FcdManager mapStateManager = null;
    /**
     * Process-wide state of an incoming navigation request. checkAppNaviRequest shows dialog 37
     * only while both enabled and paused are false, and then sets paused. Every button of the
     * request dialog, and its dismissal, set enabled back to true and paused to false, which
     * closes the request.
     */
    private final ThirdPartyRequest locationShareState = ThirdPartyRequest.getInstance();
    private Dialog truckRouteDialog = null;
    private final boolean fusedOrientationEnabled = true;
    private boolean orientationUpdating = false;
    /**
     * The last raw heading the orientation listener accepted. A new reading replaces it only when
     * it differs by 2 degrees or more, which filters out sensor jitter.
     */
    private float lastHeading = 0f;
    private final boolean headingSmoothingEnabled = true;
    /**
     * targetHeading is where the listener wants the heading to go; currentHeading is the smoothed
     * value that smoothHeading moves toward it and sends to the engine.
     */
    private float targetHeading = 0f;
    private float currentHeading = 0f;
    /**
     * Set from the configuration in onCreate and through setScreenOrientation. setupMapLayers
     * reads the live configuration instead of this field.
     */
    private int screenOrientation = Configuration.ORIENTATION_UNDEFINED;
    Dialog shareRequestDialog = null;
    /**
     * Makes sure day_night_mode is forced to OFF only once after the car connection drops. It is
     * cleared again while AndroidAutoManager reports a connection.
     */
    private boolean dayNightChecked = false;
    protected Dialog navigationOptionDialog = null;

    /**
     * The cancel button of navigation option dialog 13 only closes the dialog.
     */
    private final OnClickListener dismissOptionListener =
            v -> DialogHelper.dismissDialog(PolnavMapActivity.this, navigationOptionDialog);

    /**
     * The replace button of dialog 13 routes straight to the selected point, replacing the current
     * route, and then closes the dialog.
     */
    private final OnClickListener replaceRouteListener =
            v -> {
                setRouteByReplace();
                DialogHelper.dismissDialog(PolnavMapActivity.this, navigationOptionDialog);
            };

    /**
     * The insert button is allowed while the working itinerary holds fewer than 21 items. With 20
     * items it opens the destination editor; with 21 it shows dialog 21 and leaves dialog 13 open.
     */
    private final OnClickListener insertRouteListener =
            v -> {
                if (itineraryManager.getWorkingItinerary().getItems().size() < 21) {
                    setRouteByInsert();
                    DialogHelper.dismissDialog(PolnavMapActivity.this, navigationOptionDialog);
                } else {
                    showDialogById(21);
                }
            };

    /**
     * Confirms dialogs 0 and 23; only the positive button exits. exitApplication does nothing
     * unless this is a HomeActivity.
     */
    private final DialogInterface.OnClickListener exitListener = (dialog, which) -> {
        if (which == Dialog.BUTTON_POSITIVE) {
            exitApplication();
        }
    };

    /**
     * Handles dialog 9, the voice-language prompt shown at first start. Declining it shows the
     * update dialog that onResume skipped because dialog 9 took its place, chosen by
     * pendingRequestType in the same order. Accepting it opens the voice_language configuration
     * list.
     */
    private final DialogInterface.OnClickListener voiceLanguageListener = (dialog, which) -> {
        if (which == Dialog.BUTTON_NEGATIVE) {
            // For type 1, the update notice also needs shouldNotifyUpdate, which may postpone it
            // for days; types 2 and 3 show their dialogs at once.
            if (pendingRequestType == 1 && shouldNotifyUpdate()) {
                purchaseDialogShown = true;
                showDialogById(8);
            } else if (pendingRequestType == 2) {
                purchaseDialogShown = true;
                showDialogById(24);
            } else if (pendingRequestType == 3) {
                purchaseDialogShown = true;
                showDialogById(25);
            }
        } else if (which == Dialog.BUTTON_POSITIVE) {
            ActivityLauncher launcher = ActivityLauncher.getInstance();
            Bundle bundle = new Bundle();
            bundle.putInt("TopActionBarId", R.string.voice_language);
            bundle.putString("list_item_adapter_context_name", ListItemAdapterContext.configurationContextName);
            bundle.putString("element_pair_name", "Configuration");
            bundle.putString("element_group_name", "voice_language");
            bundle.putBoolean("not_display_quick_actionbar", true);
            launcher.startActivityForTask(PolnavMapActivity.this, bundle, ActivityLauncher.LIST_ITEM_CLASS_NAME);
        }
    };

    /**
     * Used by dialogs 24 and 25. A positive answer first goes through
     * ConnectionUtils.confirmMobileDownload, and downloads resume only in its onProceed;
     * cancelling does nothing.
     */
    private final DialogInterface.OnClickListener updateListener = (dialog, which) -> {
        if (which == Dialog.BUTTON_POSITIVE) {
            ConnectionUtils.confirmMobileDownload(
                    PolnavMapActivity.this,
                    new ConnectionUtils.NetworkChoiceCallback() {
                        @Override
                        public void onProceed() {
                            UpdateManager.getInstance().resumeAllDownloads(PolnavMapActivity.this);
                        }

                        @Override
                        public void onCancel() {
                        }
                    });
        }
    };

    /**
     * Same confirm-then-download flow as showSherpaOnnxTtsUpdateDialog, fetching the
     * tts_chinese_NUANCE voice database.
     */
    private final DialogInterface.OnClickListener ttsUpdateListener = (dialog, which) -> {
        if (which == Dialog.BUTTON_POSITIVE) {
            ConnectionUtils.confirmMobileDownload(
                    PolnavMapActivity.this,
                    new ConnectionUtils.NetworkChoiceCallback() {
                        @Override
                        public void onProceed() {
                            UpdateManager.getInstance().downloadVoiceDatabase(PolnavMapActivity.this, "tts_chinese_NUANCE");
                        }

                        @Override
                        public void onCancel() {
                        }
                    });
        }
    };

    /**
     * Confirms dialog 15 (go home while a route exists). The positive button replaces the route
     * with one to home.
     */
    private final DialogInterface.OnClickListener goHomeListener = (dialog, which) -> {
        if (which == Dialog.BUTTON_POSITIVE) {
            goToHome();
        }
    };

    /**
     * Confirms dialog 42, the office counterpart of dialog 15.
     */
    private final DialogInterface.OnClickListener goOfficeListener = (dialog, which) -> {
        if (which == Dialog.BUTTON_POSITIVE) {
            goToOffice();
        }
    };

    /**
     * Each of the four listeners below answers one of dialogs 45 to 48. They share one warning
     * message, and each runs a different follow-up on a positive answer.
     */
    private final DialogInterface.OnClickListener nonPlanarExitListener = (dialog, which) -> {
        if (which == Dialog.BUTTON_POSITIVE) {
            MultiRouteManager.getInstance().showNaviStartScreen(PolnavMapActivity.this);
        }
    };

    private final DialogInterface.OnClickListener nonPlanarHomeListener = (dialog, which) -> {
        if (which == Dialog.BUTTON_POSITIVE) {
            MultiRouteManager.getInstance().showRouteScreen(PolnavMapActivity.this);
        }
    };

    private final DialogInterface.OnClickListener nonPlanarOfficeListener = (dialog, which) -> {
        if (which == Dialog.BUTTON_POSITIVE) {
            getMapView().confirmNonPlanarRoute();
        }
    };

    private final DialogInterface.OnClickListener nonPlanarMapListener = (dialog, which) -> {
        if (which == Dialog.BUTTON_POSITIVE) {
            getMapView().confirmNonPlanarDestination();
        }
    };

    /**
     * First button of truck dialog 51: keep the route despite truck-forbidden streets along it.
     * Setting the accepted flag makes checkTruckForbiddenStreets return early from then on.
     */
    private OnClickListener truckOfficeListener = new OnClickListener() {
        private void resetTruckAlert() {
            navEngine.getCommonConfigures().setForbiddenAlongRoutePending(false);
        }

        @Override
        public void onClick(View view) {
            if (PolnavMapActivity.this instanceof HomeActivity) {
                // Routing UI work for the home screen goes through mainHandler3, so the layer
                // refresh runs on the main looper.
                mainHandler3.post(refreshRunnable);
            }
            navEngine.getCommonConfigures().setForbiddenAlongRouteAccepted(true);
            // The pending flag is cleared one second later. Until then checkTruckForbiddenStreets
            // cannot open dialog 51 again while this one is closing.
            new Handler(getMainLooper()).postDelayed(() -> resetTruckAlert(), 1000L);
            truckRouteDialog.dismiss();
            // checkTruckForbiddenStreets pauses a running simulation before showing the dialog, so
            // accepting resumes it here.
            if (navEngine.getNaviEngine().IsSimulatePause()) {
                navEngine.getNaviEngine().ResumeDemo();
            }
        }
    };

    /**
     * Second button of dialog 51 opens the truck detail screen. The accepted flag stays false, so
     * the alert can return once the pending flag is cleared.
     */
    private OnClickListener truckBundleListener = new OnClickListener() {
        private void resetTruckAlert() {
            navEngine.getCommonConfigures().setForbiddenAlongRoutePending(false);
        }

        @Override
        public void onClick(View view) {
            Bundle bundle = new Bundle();
            navigator.startActivityForTask(PolnavMapActivity.this, bundle, ActivityLauncher.TRUCK_DETAIL_DATA_CLASS_NAME);
            new Handler(getMainLooper()).postDelayed(() -> resetTruckAlert(), 1000L);
            truckRouteDialog.dismiss();
        }
    };

    /**
     * Third button of dialog 51 drops the current navigation through resetNavigation and then
     * closes the dialog.
     */
    private OnClickListener truckNaviListener = new OnClickListener() {
        private void resetTruckAlert() {
            navEngine.getCommonConfigures().setForbiddenAlongRoutePending(false);
        }

        @Override
        public void onClick(View view) {
            itineraryManager.resetNavigation();
            new Handler(getMainLooper()).postDelayed(() -> resetTruckAlert(), 1000L);
            truckRouteDialog.dismiss();
        }
    };

    /**
     * A DialogInterface version of the truck alert that maps neutral, negative and positive to the
     * same three choices in onTruckAlertClick.
     */
    private final DialogInterface.OnClickListener truckDialogListener = (dialog, which) -> onTruckAlertClick(dialog, which);

    /**
     * Built by showRouteFailure just before dialog 19 is shown; dialog 19 puts it in front of its
     * message.
     */
    private String waypointLabel = "";

    /**
     * A single instance is reused for every post to mainHandler3 after a route action finishes on
     * the home screen.
     */
    private final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            mapView.refreshActiveLayer();
        }
    };

    /**
     * Created with the activity and handed to DialogManager in setupDialogManager; it turns
     * progress messages into showing and closing the routing dialog.
     */
    private final DialogHandler dialogHandler = new DialogHandler(this);

    /**
     * True while onTimeout has seen the vehicle moving. It separates the first moving tick, which
     * only records the time, from later ones, which may hide the hint.
     */
    private boolean speedFlag = false;
    /**
     * Set once the navi view has been seen without a GPS signal, so onTimeout applies the icon
     * size for that case only once.
     */
    private boolean naviSettled = false;
    /**
     * Holds the value that the first CanRoute call in canRouteToSelected wrote into its
     * out-parameter; 0 before any check.
     */
    private int routeCheckResult = 0;
    private Dialog naviRequestDialog = null;

    /**
     * OK button of request dialog 37 for every state except 2. The resolved point is saved to
     * history to give it a database id, and the map is then reopened with that id as primary_key.
     * checkBundle then shows the point in feature view.
     */
    private final OnClickListener naviOkListener =
            new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // resolvePoint builds the marker from the stored coordinates; saveHistory must
                    // run before getId is read below.
                    PoiMarker dest = locationShareState.resolvePoint(navEngine);
                    navEngine.saveHistory(dest);
                    locationShareState.setEnabled(true);
                    locationShareState.setPaused(false);
                    dismissMessageDialog(37);
                    DialogHelper.dismissDialog(PolnavMapActivity.this, naviRequestDialog);

                    Bundle extras = new Bundle();
                    extras.putLong("primary_key", dest.getId());
                    extras.putString("map_action_bar_title", PolnavMapActivity.this.getString(R.string.coordinate));
                    // Reopens this map class with the record key and a coordinate title. The flag
                    // value is passed through to ActivityLauncher unchanged.
                    navigator.startActivityWithBundleAndFlags(PolnavMapActivity.this, extras, ActivityLauncher.POLNAV_MAP_CLASS_NAME, 67108864);
                }
            };

    /**
     * OK button for request state 2, where the request carries a search query. The marker found by
     * searchPoint gets the query as its address and index 14 before it is saved and shown like in
     * naviOkListener.
     */
    private final OnClickListener naviOkOfficeListener =
            new OnClickListener() {
                @Override
                public void onClick(View v) {
                    PoiMarker tempOffice = locationShareState.searchPoint(navEngine);
                    tempOffice.setAddress(locationShareState.getQuery());
                    tempOffice.setIndex(14);
                    navEngine.saveHistory(tempOffice);
                    locationShareState.setEnabled(true);
                    locationShareState.setPaused(false);
                    dismissMessageDialog(37);
                    DialogHelper.dismissDialog(PolnavMapActivity.this, naviRequestDialog);

                    Bundle extras = new Bundle();
                    extras.putLong("primary_key", tempOffice.getId());
                    extras.putString("map_action_bar_title", PolnavMapActivity.this.getString(R.string.coordinate));
                    navigator.startActivityWithBundleAndFlags(PolnavMapActivity.this, extras, ActivityLauncher.POLNAV_MAP_CLASS_NAME, 67108864);
                }
            };

    /**
     * Cancel ends the request the same way OK does, but shows nothing.
     */
    private final OnClickListener naviCancelListener =
            new OnClickListener() {
                @Override
                public void onClick(View v) {
                    locationShareState.setEnabled(true);
                    locationShareState.setPaused(false);
                    dismissMessageDialog(37);
                    DialogHelper.dismissDialog(PolnavMapActivity.this, naviRequestDialog);
                }
            };

    /**
     * Counts restoreTransaction2 calls inside confirmPurchaseState and is reset to 0 when that
     * method ends.
     */
    private int billingQueryCount = 0;
    /**
     * When true, onFinished2 closes the share loading dialog with a wrong-address toast and resets
     * this flag and the request state.
     */
    private boolean shareAddressInvalid = false;

    private final DialogInterface.OnClickListener realtimeTrackerListener =
            (dialog, which) -> onRealtimeTrackerAlertClick(dialog, which);

    /**
     * Shows a one-time trial notice for a purchase whose items at positions 14 and 13 both exist.
     * An active item 13 or an item 14 that is not in its alert state ends the whole method, not
     * just the current entry, so later entries are not checked.
     */
    private void checkServiceExpiration() {
        List<PurchaseInfo> list = new ArrayList<>();
        PurchaseInfoManager.getInstance().getPurchaseInfo().collectInfos(list);
        for (PurchaseInfo info : list) {
            PurchaseItem serviceItem = info.getItemAt(14);
            PurchaseItem monthlyItem = info.getItemAt(13);
            if (serviceItem != null && monthlyItem != null) {
                // A purchased item 13 hides the trial notice for item 14.
                if (monthlyItem.isPurchased()) {
                    return;
                }
                if (!serviceItem.isAlertMotorTrialState()) {
                    return;
                }
                String productName = ResourceHelper.getInstance().getLocalizedString(info.getUniqueName());
                String serviceName = ResourceHelper.getInstance().getLocalizedString(serviceItem.getName());
                // A purchased item 14 gets the remaining-days text, for example "<product>
                // <service> ..." with 5 filled into moto_prompted_message. An unpurchased but
                // expired item gets the purchase_expired text instead.
                if (serviceItem.isPurchased()) {
                    int remainingDays = serviceItem.getMotorTrialRemainDuration();
                    DialogHelper.showOneButtonTextDialog(this, ResourceHelper.getInstance().getString(R.string.message_title),
                            String.format("%s %s %s", productName, serviceName,
                                    String.format(getResources().getString(R.string.moto_prompted_message), Integer.valueOf(remainingDays))));
                } else if (serviceItem.isAlertMotorTrialExpired()) {
                    DialogHelper.showOneButtonTextDialog(this, ResourceHelper.getInstance().getString(R.string.message_title),
                            String.format("%s %s %s", productName, serviceName, getResources().getString(R.string.purchase_expired)));
                }
                // Clearing the alert state after showing makes the next call return at the check
                // above, so the notice appears once.
                serviceItem.clearAlertMotorTrialState();
            }
        }
    }

    /**
     * lng and lat are not read; the route is built from homeRecord. onFinish2 stops any simulation
     * before adding the destination.
     */
    private void setHomeDestination(int lng, int lat) {
        // The flow runs through the callbacks below. onStart prepares the planner, onResult
        // applies the outcome to the itinerary, and onComplete switches the screen. onCancel,
        // onError and onFinish2 do nothing on this path.
        MultiRouteManager.getInstance().startRoute(new MultiRouteManager.RouteFlowCallback() {
            @Override
            public void onStart() {
                AppLogger.log(logTag, "setHomeDestination");
                // A running simulation is stopped before homeRecord is appended, and the planner
                // is then synced with the full item list.
                if (navEngine.getNaviEngine().IsSimulate()) {
                    navEngine.stopDemo();
                }
                itineraryManager.appendRecordToItinerary(homeRecord);
                itineraryManager.syncRoutePlanner(itineraryManager.getWorkingItinerary().getItems());
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onError(int routeResult) {
            }

            @Override
            public void onResult(boolean success, int routeResult) {
                // On success the first route is selected and the itinerary starts from homeRecord.
                // homeRecord also becomes the current record.
                if (success) {
                    navEngine.getCommonConfigures().setRouteIndex(0);
                    itineraryManager.startItineraryFromRecord(homeRecord);
                    itineraryManager.setCurrentRecord(homeRecord);
                } else {
                    // On failure the itinerary is dropped and routing progress dialog 1
                    // (registered in setupDialogManager) is closed. The failure dialog is skipped
                    // when the planner reports the calculation as interrupted.
                    itineraryManager.resetNavigation();
                    DialogHelper.dismissDialog(PolnavMapActivity.this, DialogManager.getInstance().getAlertDialog(1));
                    if (!navEngine.getRoutePlanner().IsInterruptRouteCalculate()) {
                        showRouteFailure(routeResult);
                    }
                }
            }

            @Override
            public void onFinish2() {
            }

            @Override
            public void onComplete(boolean success) {
                // Marked finished for both outcomes. On success, enterNaviView runs on the UI
                // thread unless MultiRouteManager shows its route choice screen.
                navEngine.getCommonConfigures().setRouteFinished(true);
                if (success) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!MultiRouteManager.getInstance().showMultiRouteIfNeeded(PolnavMapActivity.this)) {
                                enterNaviView(PolnavMapActivity.this);
                            }
                        }
                    });
                } else {
                    itineraryManager.resetNavigation();
                }
                // Only the home screen refreshes its active layer here; other subclasses move on
                // through enterNaviView.
                if (PolnavMapActivity.this instanceof HomeActivity) {
                    mainHandler3.post(refreshRunnable);
                }
            }
        }, this, getWorkerHandler());
    }

    /**
     * Offers the speech resource download when onResume finds the user entitled to it but the
     * resource missing.
     */
    private void showSherpaOnnxTtsUpdateDialog() {
        // Set before the dialog appears, so a later onResume in this process treats the check as
        // done and shows dialog 24 instead.
        ttsUpdateChecked = true;
        DialogHelper.showConfirmTextDialog(this, ResourceHelper.getInstance().getString(R.string.check_update),
                ResourceHelper.getInstance().getString(R.string.please_update_sherpa_onnx_tts_resource),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == Dialog.BUTTON_POSITIVE) {
                            ConnectionUtils.confirmMobileDownload(PolnavMapActivity.this,
                                    new ConnectionUtils.NetworkChoiceCallback() {
                                        @Override
                                        public void onProceed() {
                                            UpdateManager.getInstance().downloadVoiceDatabase(PolnavMapActivity.this, "tts_chinese_NUANCE");
                                        }

                                        @Override
                                        public void onCancel() {
                                        }
                                    });
                        }
                    }
                });
    }

    /**
     * Runs on every onResume, so the map mode always follows the latest intent. setIntent from
     * elsewhere or the putExtra in checkBundle changes what later resumes see.
     */
    private void setMapActionByBundles() {
        intentExtras = getIntent().getExtras();
        if (intentExtras != null) {
            checkBundle(intentExtras);
        } else {
            AppLogger.warn("InitialLog", "PolnavMapActivity::setMapActionByBundles Bundle is null");
        }
    }

    /**
     * Same flow as setHomeDestination, with officeRecord as the appended and started record.
     */
    private void setOfficeDestination(int lng, int lat) {
        MultiRouteManager.getInstance().startRoute(new MultiRouteManager.RouteFlowCallback() {
            @Override
            public void onStart() {
                AppLogger.log(logTag, "setOfficeDestination");
                if (navEngine.getNaviEngine().IsSimulate()) {
                    navEngine.stopDemo();
                }
                itineraryManager.appendRecordToItinerary(officeRecord);
                itineraryManager.syncRoutePlanner(itineraryManager.getWorkingItinerary().getItems());
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onError(int routeResult) {
            }

            @Override
            public void onResult(boolean success, int routeResult) {
                if (success) {
                    navEngine.getCommonConfigures().setRouteIndex(0);
                    itineraryManager.startItineraryFromRecord(officeRecord);
                    itineraryManager.setCurrentRecord(officeRecord);
                } else {
                    itineraryManager.resetNavigation();
                    DialogHelper.dismissDialog(PolnavMapActivity.this, DialogManager.getInstance().getAlertDialog(1));
                    if (!navEngine.getRoutePlanner().IsInterruptRouteCalculate()) {
                        showRouteFailure(routeResult);
                    }
                }
            }

            @Override
            public void onFinish2() {
            }

            @Override
            public void onComplete(boolean success) {
                navEngine.getCommonConfigures().setRouteFinished(true);
                if (success) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!MultiRouteManager.getInstance().showMultiRouteIfNeeded(PolnavMapActivity.this)) {
                                enterNaviView(PolnavMapActivity.this);
                            }
                        }
                    });
                } else {
                    itineraryManager.resetNavigation();
                }
                if (PolnavMapActivity.this instanceof HomeActivity) {
                    mainHandler3.post(refreshRunnable);
                }
            }
        }, this, getWorkerHandler());
    }

    /**
     * The request dialog only opens when no car connection is active and the request is neither
     * finished (enabled) nor already shown (paused).
     */
    private void checkAppNaviRequest() {
        if (AndroidAutoManager.getInstance().isConnected2()) {
            Log.d("3rdRequest", " PolnavMapActivity checkAppNaviRequest return @ Auto connecting");
            return;
        }
        if (locationShareState.isEnabled()) {
            return;
        }
        if (locationShareState.isPaused()) {
            return;
        }
        // Paused is set right after asking for dialog 37, so a second call before the dialog is
        // shown returns at the check above.
        showDialogById(37);
        locationShareState.setPaused(true);
    }

    /**
     * Replaces whatever is planned with a route to the point selected on the map. The selected
     * record's level and score are passed as the coordinates of the destination feature.
     */
    private void setRouteByReplace() {
        AppLogger.log(logTag, "setRouteByReplace");
        Polnav6.CSdkFeature destFea = navEngine.getDbFinder().CreateCoordinateFeature(
                getMapView().getSelectedRecord().getLevel(),
                getMapView().getSelectedRecord().getScore());
        // CanRoute writes a reason code into this one-int buffer when routing is impossible. It
        // starts at 0.
        IntPointer diff = new IntPointer(1).put(0);
        // On success the old route is reset and the record is saved first, so saveSelectedRecord
        // can make it the current itinerary record before routing starts.
        if (navEngine.getRoutePlanner().CanRoute(destFea, diff)) {
            navEngine.getRoutePlanner().Reset();
            navEngine.getCommonConfigures().setRouteIndex(0);
            saveSelectedRecord();
            setRouteDestination(mapView.getSelectedRecord().getLevel(), mapView.getSelectedRecord().getScore());
        } else if (2 == diff.get()) {
            showDialogById(43);
        } else {
            showDialogById(18);
        }
    }

    /**
     * Skips the next destination: it is marked as visited, the route is recalculated from the
     * remaining ones, and all destinations up to it are flagged visited. When every item is
     * already visible, nothing is left to bypass and the activity finishes.
     */
    private void showBypassWaypointDialog() {
        DialogHelper.showConfirmDialog(this, R.string.message_title, R.string.bypass_waypoint_dialog_message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == Dialog.BUTTON_POSITIVE) {
                            List<RouteItem> itemList = new ArrayList<>();
                            // The number of visible items is used as the index of the first
                            // unvisited one, which assumes visited items come first. For example,
                            // [visible, visible, hidden, hidden] gives 2, so item 2 becomes
                            // visible and indexes 0 to 2 are marked visited.
                            int passedCount = 0;
                            for (RouteItem item : itineraryManager.getWorkingItinerary().getItems()) {
                                if (item.getVisible()) {
                                    passedCount++;
                                }
                                itemList.add(item);
                            }
                            if (passedCount < itemList.size()) {
                                // the first not yet passed destination is the one to bypass
                                itemList.get(passedCount).setVisible(Boolean.TRUE);
                                // The itinerary and the planner are updated with the same list
                                // before restartRoute, so the recalculation in
                                // setDestinationByThreadHandler uses the new visibility.
                                itineraryManager.replaceItineraryDestinations(itemList);
                                itineraryManager.syncRoutePlanner(itemList);
                                itineraryManager.restartRoute();
                                setDestinationByThreadHandler();
                                for (int i = 0; i <= passedCount; i++) {
                                    itineraryManager.markDestinationVisited(i);
                                }
                            } else {
                                finish();
                            }
                        }
                    }
                });
    }

    /**
     * Clears both hint flags and shows custom toast 0 while isHintActive still reports the hint.
     * It runs from onTimeout and checkBundle, so the hint is closed at the next tick or
     * navigation.
     */
    private void dismissExpiredHint() {
        if (isHintActive()) {
            navEngine.getCommonConfigures().setHintShown(false);
            navEngine.getCommonConfigures().setHintPending(false);
            ToastManager.getInstance().showCustomToast(this, 0);
        }
    }

    /**
     * The dialog is built once and reused. Its dismiss listener clears the shown flag, so
     * checkDrabeFenState can show it again.
     */
    private void showDrabeFenDialog() {
        if (mlDialog == null) {
            Dialog dialog = new Dialog(this, R.style.MLDialog);
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    navEngine.getCommonConfigures().setDrabeFenDialogShown(false);
                    AppLogger.debug("DrabeFen", "Dismiss ML Dialog !");
                }
            });
            dialog.setContentView(R.layout.ml_hint_dialog);
            dialog.setTitle(R.string.message_title);
            TextView msg = (TextView) dialog.findViewById(R.id.ml_dialog_msg);
            msg.setText(R.string.ml_purchase);
            msg.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20.0f);
            mlDialog = dialog;
        }
        DialogHelper.showDialog(this, mlDialog);
    }

    /**
     * Restores a route interrupted in an earlier run. CALCULATE_COUNTER counts attempts across
     * runs: it is raised in onFinish2 and reset only on success or when the itinerary is dropped.
     * After three unfinished attempts (counter > 2), the itinerary is cleared instead of retried.
     */
    private void calculateIncompleteRoute() {
        SharedPreferences preferences = MobileApplication.getInstance().getContext()
                .getSharedPreferences("PolnavMobileIncompleteRoute", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        File configFile = new File(MobileApplication.dataDirectory + "Itinerary/itnConfig.ini");
        // An itnConfig.ini entry CalculateIncompleteRoute decides first. "1" keeps the state and
        // resets the counter, "2" drops the itinerary, and any other value, a missing file or an
        // IOException fall through to the file checks below.
        if (configFile.exists()) {
            try {
                String value = new IniReader(configFile.getAbsolutePath()).getValue("Key", "CalculateIncompleteRoute");
                if (value.equals("1")) {
                    editor.putInt("CALCULATE_COUNTER", 0);
                    editor.commit();
                    return;
                }
                if (value.equals("2")) {
                    ItineraryManager.getInstance().resetNavigation();
                    editor.putInt("CALCULATE_COUNTER", 0);
                    editor.commit();
                    return;
                }
            } catch (IOException e) {
            }
        }
        ItineraryManager itinerManager = ItineraryManager.getInstance();
        Itinerary itin = itinerManager.getWorkingItinerary();
        if (itin != null) {
            // Without the __incomplete__.itn marker file there is nothing to restore, so the
            // itinerary is dropped and the counter reset.
            if (!new File(MobileApplication.dataDirectory + "Itinerary/__incomplete__.itn").exists()) {
                ItineraryManager.getInstance().resetNavigation();
                editor.putInt("CALCULATE_COUNTER", 0);
                editor.commit();
                return;
            }
            // For example, after three calculations that never reached onComplete the stored
            // counter is 3. 3 > 2 clears the itinerary instead of trying a fourth time.
            final int counter = preferences.getInt("CALCULATE_COUNTER", 0);
            if (counter > 2) {
                ItineraryManager.getInstance().resetNavigation();
                editor.putInt("CALCULATE_COUNTER", 0);
                editor.commit();
                return;
            }
            // Restoring is only attempted when the planner has no route but the itinerary is
            // pinned. A non-empty item list is also required, otherwise the method just returns.
            boolean calculated = itin.getPinned();
            if (!navEngine.getRoutePlanner().HasRoute() && calculated) {
                final List<RouteItem> dest = itin.getItems();
                if (dest != null && dest.size() != 0) {
                    final PolnavMapActivity activity = this;
                    MultiRouteManager.getInstance().startRoute(new MultiRouteManager.RouteFlowCallback() {
                        @Override
                        public void onStart() {
                            // The counter is raised and committed before any via is added, so a
                            // crash during the calculation still counts as an attempt on the next
                            // start.
                            editor.putInt("CALCULATE_COUNTER", counter + 1);
                            editor.commit();
                            int destSize = dest.size();
                            for (int i = 0; i < destSize; i++) {
                                RouteItem item = dest.get(i);
                                Polnav6.CSdkFeature feature = navEngine.getDbFinder()
                                        .CreateCoordinateFeature(item.getLevel(), item.getScore());
                                // Vias are added in itinerary order, and each item's visible flag
                                // is passed on with it.
                                navEngine.getRoutePlanner().AddVia(feature, item.getVisible().booleanValue());
                            }
                        }

                        @Override
                        public void onCancel() {
                        }

                        @Override
                        public void onError(int routeResult) {
                        }

                        @Override
                        public void onResult(boolean success, int routeResult) {
                        }

                        @Override
                        public void onFinish2() {
                            // The screen orientation is locked while the progress dialog is shown
                            // and released again in onComplete. A rotation during the calculation
                            // would otherwise recreate the activity.
                            dialogHandler.applyOrientation(activity);
                            DialogHelper.showDialog(activity, DialogManager.getInstance().getAlertDialog(1));
                        }

                        @Override
                        public void onComplete(boolean success) {
                            // The dialog is always closed. Only a successful calculation shows the
                            // route choice screen, resets the navi view and zeroes the counter.
                            dialogHandler.resetOrientation(activity);
                            DialogHelper.dismissDialog(activity, DialogManager.getInstance().getAlertDialog(1));
                            if (success) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        MultiRouteManager.getInstance().showMultiRouteScreen(activity, false);
                                        MapControl mapControl = activity.getMapView();
                                        if (mapControl != null) {
                                            mapControl.resetNaviView();
                                        }
                                    }
                                });
                                editor.putInt("CALCULATE_COUNTER", 0);
                                editor.commit();
                            }
                        }
                    }, this, getWorkerHandler());
                    return;
                }
            }
            return;
        }
        // Without a working itinerary an empty one is created, so later code always finds one.
        itinerManager.createEmptyItinerary();
        editor.putInt("CALCULATE_COUNTER", 0);
        editor.commit();
    }

    /**
     * A new dialog is created on each call. Its dismiss listener resets the request flags, so
     * closing it by any means ends the request as Cancel does.
     */
    private void showNaviRequestDialog() {
        naviRequestDialog = new Dialog(this, R.style.NaviReqDialog);
        naviRequestDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                locationShareState.setEnabled(true);
                locationShareState.setPaused(false);
            }
        });
        naviRequestDialog.setContentView(R.layout.call_by_app_dialog);
        TextView msg = (TextView) naviRequestDialog.findViewById(R.id.call_by_app_dialog_msg);
        msg.setText(locationShareState.getAddress(navEngine));
        msg.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18.0f);
        Button ok = (Button) naviRequestDialog.findViewById(R.id.call_by_app_dialog_confirm);
        ((Button) naviRequestDialog.findViewById(R.id.call_by_app_dialog_cancel)).setOnClickListener(naviCancelListener);
        // State 2 means a search-query request: the query replaces the address text and the OK
        // button uses the office listener.
        if (2 == locationShareState.getState()) {
            msg.setText(locationShareState.getQuery());
            naviRequestDialog.setTitle(R.string.navi_request_dialog_title);
            ok.setOnClickListener(naviOkOfficeListener);
        } else {
            naviRequestDialog.setTitle(R.string.navi_request_dialog_title);
            ok.setOnClickListener(naviOkListener);
        }
        DialogHelper.showDialog(this, naviRequestDialog);
    }

    /**
     * Registers this activity before asking for the API version, so the answer reaches
     * onTrafficAreasReady or onTrafficAreasInvalidated.
     */
    private void requestTrafficAreas() {
        ServerApiManager api = ServerApiManager.getInstance();
        api.addListener(this);
        api.setContext(this);
        api.refreshApiVersion();
    }

    /**
     * A touch restarts the ten-second idle countdown only while isMovingInMapView holds; other
     * touches leave the current countdown running.
     */
    private void restartIdleTimerOnTouch(MotionEvent event) {
        if (isMovingInMapView() && event.getAction() >= 0) {
            restartIdleTimer();
        }
    }

    /**
     * Only matters in limited DrabeFen mode. Without a car, or with the forever licence
     * activated, an open DrabeFen dialog is closed. Otherwise dialog 36 is shown once, tracked
     * by isDrabeFenDialogShown.
     */
    private void checkDrabeFenState() {
        boolean limitedDrabeFen = DrabeFenManager.getInstance().isProjectionActive();
        if (!limitedDrabeFen) {
            return;
        }
        boolean hasCarConnected = DrabeFenManager.getInstance().isSessionActive();
        if (!hasCarConnected) {
            if (navEngine.getCommonConfigures().isDrabeFenDialogShown()) {
                navEngine.getCommonConfigures().setDrabeFenDialogShown(false);
                DialogHelper.dismissDialog(this, mlDialog);
            }
            return;
        }
        // An availability other than 0 on the forever item counts as owning it, so any open dialog
        // is closed and nothing more is shown.
        PurchaseItem item = PurchaseInfoManager.getInstance().getPurchaseInfo().findItem("taiwan_rm_drabefen_forever");
        if (item != null && item.getPurchase().getAvailability().intValue() != 0) {
            if (navEngine.getCommonConfigures().isDrabeFenDialogShown()) {
                navEngine.getCommonConfigures().setDrabeFenDialogShown(false);
                DialogHelper.dismissDialog(this, mlDialog);
            }
            return;
        }
        if (hasCarConnected) {
            if (!navEngine.getCommonConfigures().isDrabeFenDialogShown() && limitedDrabeFen) {
                navEngine.getCommonConfigures().setDrabeFenDialogShown(true);
                showDialogById(36);
            }
        } else if (navEngine.getCommonConfigures().isDrabeFenDialogShown()) {
            navEngine.getCommonConfigures().setDrabeFenDialogShown(false);
            DialogHelper.dismissDialog(this, mlDialog);
        }
    }

    /**
     * Stores a shared place as the pending request and tries to open dialog 37. Unlike
     * onSharePlaceReceived, it overwrites the request even while a request dialog is open.
     */
    private void showRequestNaviDialog(String lon, String lat, String name) {
        Log.i("3rdRequest", "PolnavMap: showRequestNaviDialog(lon[" + lon + " ], lat[" + lat + "], name[" + name + "] )");
        if (shareRequestDialog != null && shareRequestDialog.isShowing()) {
            DialogHelper.dismissDialog(this, shareRequestDialog);
        }
        ThirdPartyRequest thirdPartyRequest = ThirdPartyRequest.getInstance();
        thirdPartyRequest.setQuery(name);
        // The longitude string goes into the Y coordinate and the latitude string into the X
        // coordinate of the request.
        thirdPartyRequest.setYCoord(ResourceHelper.getInstance().parseCoordinate(lon));
        thirdPartyRequest.setXCoord(ResourceHelper.getInstance().parseCoordinate(lat));
        checkAppNaviRequest();
    }

    private void confirmPurchaseState() {
        AppLogger.log("InitialLog", "PolnavMapActivity: confirmPurchaseState()");
        // Keeps looping until restoreTransaction2 has been requested five times in total. Passes
        // in which the billing client is not ready do not count and run again at once.
        do {
            if (BillingClientManager.getInstance().isBillingClientReady2()) {
                Object lock = new Object();
                synchronized (lock) {
                    BillingClientManager.getInstance().setStartRetry(true);
                    BillingClientManager.getInstance().restoreTransaction2();
                    billingQueryCount++;
                    lock.notify();
                }
            }
        } while (5 > billingQueryCount);
        AppLogger.log("InitialLog", "PolnavMapActivity: iBillingClientQueryLoop => " + billingQueryCount);
        if (10 > billingQueryCount) {
            Toast.makeText(this, R.string.billingclient_unacknowledgement, Toast.LENGTH_LONG);
        }
        billingQueryCount = 0;
    }

    /**
     * Turns the home favourite into a history record and returns it. A record with the same name,
     * type, sub-category and coordinates is reused and only touched. Otherwise a new one is filled
     * from the favourite's fields, with status 2 for a new row and 3 for a recycled one.
     */
    private PoiMarker createRecordOfFavoriteMyHome(PoiItem item) {
        AppLogger.log(logTag, "createRecordOfFavoriteMyHome");
        AbstractDao dao = navEngine.getRecordDao();
        // Matched on five fields of the favourite, with at most one result. Two rows matching all
        // five would not be told apart.
        PoiMarker recordResult = (PoiMarker) dao.queryBuilder()
                .where(RecordDao.Properties.name.eq(item.getName()),
                        RecordDao.Properties.type.eq(item.getCount()),
                        RecordDao.Properties.subCategoryEnum.eq(item.getDuration()),
                        RecordDao.Properties.longitude.eq(item.getFlag()),
                        RecordDao.Properties.latitude.eq(item.getLevel()))
                .limit(1).unique();
        if (recordResult == null) {
            // History is capped at 1000 rows. With 999 rows a new marker is made; with 1000 the
            // row with the oldest recordTime is overwritten. saveSelectedRecord treats statuses 2
            // and 3 the same way.
            if (dao.count() < 1000L) {
                recordResult = new PoiMarker();
                recordResult.setStatus(2);
            } else {
                recordResult = (PoiMarker) dao.queryBuilder().orderAsc(RecordDao.Properties.recordTime).limit(1).unique();
                recordResult.setStatus(3);
            }
            recordResult.setAddress(item.getName());
            recordResult.setIndex(item.getCount());
            recordResult.setSortOrder(item.getFlag());
            recordResult.setPriority(item.getLevel());
            recordResult.setLevel(item.getMode());
            recordResult.setScore(item.getStatus());
            recordResult.setSummary(item.getTitle());
            recordResult.setName(item.getSubtitle());
            recordResult.setProvider(item.getPhone());
            recordResult.setIconName(item.getCategory());
            recordResult.setImageUrl(item.getIcon());
            recordResult.setSubtitle(item.getRoad());
            recordResult.setTitle(item.getStartAddress());
            recordResult.setPopularity(item.getSortOrder());
            recordResult.setDescription(item.getFileName());
            recordResult.setRating(item.getDistance());
            recordResult.setLabel(item.getUrl());
            recordResult.setPhone(item.getMemo());
            recordResult.setAlias(item.getDescription());
            recordResult.setTag(item.getIconUrl());
            recordResult.setWeight(item.getDuration());
            recordResult.setWebsite(item.getExtra());
            recordResult.setOpeningHours(item.getNote());
            recordResult.setGroupId(item.getTimestamp());
            navEngine.saveHistory(recordResult);
        } else {
            // An existing match gets status 0 and a new updatedAt, so it sorts as recent and is
            // not the next one recycled.
            recordResult.setStatus(0);
            recordResult.setUpdatedAt(new Date());
            dao.update(recordResult);
        }
        // Called on both paths, after the history table has changed.
        AwsBackupManager.getInstance().markBackupComplete("History");
        return recordResult;
    }

    /**
     * Runs smoothHeading every 64 ms on the Timer's own thread. smoothHeading then hands each new
     * value to the UI thread.
     */
    private void startHeadingTimer() {
        if (orientationTimer != null) {
            return;
        }
        orientationTimer = new Timer();
        orientationTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                smoothHeading();
            }
        }, 0L, 64L); // approx 15 FPS
    }

    /**
     * Office twin of createRecordOfFavoriteMyHome, with the same matching, the same 1000-row cap
     * and the same status values.
     */
    private PoiMarker createRecordOfFavoriteMyOffice(PoiItem item) {
        AppLogger.log(logTag, "createRecordOfFavoriteMyOffice");
        AbstractDao dao = navEngine.getRecordDao();
        PoiMarker recordResult = (PoiMarker) dao.queryBuilder()
                .where(RecordDao.Properties.name.eq(item.getName()),
                        RecordDao.Properties.type.eq(item.getCount()),
                        RecordDao.Properties.subCategoryEnum.eq(item.getDuration()),
                        RecordDao.Properties.longitude.eq(item.getFlag()),
                        RecordDao.Properties.latitude.eq(item.getLevel()))
                .limit(1).unique();
        if (recordResult == null) {
            if (dao.count() < 1000L) {
                recordResult = new PoiMarker();
                recordResult.setStatus(2);
            } else {
                recordResult = (PoiMarker) dao.queryBuilder().orderAsc(RecordDao.Properties.recordTime).limit(1).unique();
                recordResult.setStatus(3);
            }
            recordResult.setAddress(item.getName());
            recordResult.setIndex(item.getCount());
            recordResult.setSortOrder(item.getFlag());
            recordResult.setPriority(item.getLevel());
            recordResult.setLevel(item.getMode());
            recordResult.setScore(item.getStatus());
            recordResult.setSummary(item.getTitle());
            recordResult.setName(item.getSubtitle());
            recordResult.setProvider(item.getPhone());
            recordResult.setIconName(item.getCategory());
            recordResult.setImageUrl(item.getIcon());
            recordResult.setSubtitle(item.getRoad());
            recordResult.setTitle(item.getStartAddress());
            recordResult.setPopularity(item.getSortOrder());
            recordResult.setDescription(item.getFileName());
            recordResult.setRating(item.getDistance());
            recordResult.setLabel(item.getUrl());
            recordResult.setPhone(item.getMemo());
            recordResult.setAlias(item.getDescription());
            recordResult.setTag(item.getIconUrl());
            recordResult.setWeight(item.getDuration());
            recordResult.setWebsite(item.getExtra());
            recordResult.setOpeningHours(item.getNote());
            recordResult.setGroupId(item.getTimestamp());
            navEngine.saveHistory(recordResult);
        } else {
            recordResult.setStatus(0);
            recordResult.setUpdatedAt(new Date());
            dao.update(recordResult);
        }
        AwsBackupManager.getInstance().markBackupComplete("History");
        return recordResult;
    }

    /**
     * Only the home screen shuts the app down. Billing is released first, and then an active route
     * is ended: a simulation is stopped, a real route is marked inactive.
     */
    private void exitApplication() {
        if (this instanceof HomeActivity) {
            Log.i("NavigationService", "----- exitApplication 1-----");
            BillingClientManager.getInstance().onDestroyBilling();
            if (navEngine.getRoutePlanner().HasRoute()) {
                if (navEngine.getNaviEngine().IsSimulate()) {
                    navEngine.stopDemo();
                } else {
                    navEngine.getCommonConfigures().setRouteActive(false);
                }
            }
            Log.i("NavigationService", "----- exitApplication 2-----");
            // Graphics are stopped and the activity finished before the guidance listener is
            // removed and the application exit runs.
            navEngine.stop_graphics();
            finish();
            ListenerManager.getInstance().removeGuidaleListener(this);
            Log.i("Restart", "PolnavMapActivity: removeGuidaleListener, exitApplication()");
            ((MobileApplication) getApplication()).exitApplication();
            Log.i("Restart", "----- exitApplication 4-----");
        }
    }

    /**
     * orientationUpdating becomes true only in the success callback, so a failed request can be
     * retried by the next updateOrientationState call.
     */
    private void startOrientationUpdates() {
        if (orientationUpdating) {
            return;
        }
        // The sampling period given to the builder is in microseconds, so 100000 asks for a
        // reading about every 100 ms.
        DeviceOrientationRequest request = new DeviceOrientationRequest.Builder(100000L).build();
        locationClient.requestOrientationUpdates(request, locationExecutor, locationCallback)
                .addOnSuccessListener(v -> onOrientationUpdatesStarted(v))
                .addOnFailureListener(e -> onOrientationUpdatesFailed(e));
    }

    /**
     * Cancelling, purging and clearing the field lets startHeadingTimer create a fresh timer
     * later.
     */
    private void stopHeadingTimer() {
        if (orientationTimer != null) {
            orientationTimer.cancel();
            orientationTimer.purge();
            orientationTimer = null;
        }
    }

    /**
     * The heading timer is stopped before the provider callback is removed, so no smoothed value
     * is pushed after updates end.
     */
    private void stopOrientationUpdates() {
        if (!orientationUpdating) {
            return;
        }
        if (locationClient == null) {
            return;
        }
        if (locationClient == null || locationCallback == null) {
            return;
        }
        stopHeadingTimer();
        locationClient.removeOrientationUpdates(locationCallback);
        orientationUpdating = false;
        Log.i(ORIENTATION_LOG_TAG, "stopOrientationUpdates");
    }

    /**
     * Returns the magnetic declination in degrees for the last known position at the current time,
     * or 0 when there is no position. Adding it to the magnetic heading turns that heading toward
     * true north.
     */
    private float getMagneticDeclination(Location location) {
        if (location == null) {
            return 0f;
        }
        GeomagneticField gmf = new GeomagneticField(
                (float) location.getLatitude(),
                (float) location.getLongitude(),
                (float) location.getAltitude(),
                System.currentTimeMillis());
        return gmf.getDeclination();
    }

    /**
     * Reads icon_size from the configuration and applies it. A value that is not an integer makes
     * Integer.parseInt throw NumberFormatException.
     */
    private void applyIconSize() {
        int iconSize = Integer.parseInt(navEngine.findConfig("icon_size").getValue());
        navEngine.setIconSize(iconSize);
    }

    /**
     * Moves the shown heading part of the way to the target on each tick. Example: target 10 and
     * current 350 give a delta of -340, which becomes 20, so current goes to 356. Below 0.1 degree
     * nothing is sent, so a settled heading causes no redraw.
     */
    private void smoothHeading() {
        // move the shown heading a part of the way to the target, taking the short way round
        float delta = targetHeading - currentHeading;
        if (delta > 180f) {
            delta -= 360f;
        }
        if (delta < -180f) {
            delta += 360f;
        }
        if (Math.abs(delta) < 0.1f) {
            return;
        }
        // The result is wrapped back into 0 to 360. For example, 358 + 4 = 362 becomes 2.
        currentHeading += delta * ORIENTATION_SMOOTHING;
        if (currentHeading >= 360f) {
            currentHeading -= 360f;
        }
        if (currentHeading < 0f) {
            currentHeading += 360f;
        }
        // The value is copied into a final local because currentHeading keeps changing on the
        // timer thread while the UI runnable waits.
        final float heading = currentHeading;
        runOnUiThread(() -> updateHeadingOnUi(heading));
    }

    private void refreshMap() {
        mapView.refreshMapLayer();
    }

    private void resetTruckAlert() {
        navEngine.getCommonConfigures().setForbiddenAlongRoutePending(false);
        navEngine.getCommonConfigures().setTruckAlertHandled(true);
    }

    /**
     * Opens the Purchase list at its Root group. onFinished2 uses it when a purchase is required
     * or a car feature is not owned.
     */
    private void openPurchaseMenu() {
        ActivityLauncher launcher = ActivityLauncher.getInstance();
        Bundle bundle = new Bundle();
        bundle.putInt("TopActionBarId", R.string.purchase_menu);
        bundle.putString("list_item_adapter_context_name", ListItemAdapterContext.purchaseContextName);
        bundle.putString("element_group_name", "Root");
        bundle.putString("element_pair_name", "Purchase");
        launcher.startActivityForTask(this, bundle, ActivityLauncher.LIST_ITEM_CLASS_NAME);
    }

    /**
     * Raises truck dialog 51 when guidance is running on a route that crosses truck-forbidden
     * streets and the screen was not opened in truck mode. Accepting the route, or a dialog
     * already pending, prevents a second alert.
     */
    private void checkTruckForbiddenStreets() {
        if (!getIntentExtras().getBoolean("is_truck_mode", false) && navEngine.getNaviEngine().IsNavi()
                && navEngine.getRoutePlanner().HasRoute()
                && navEngine.getRoutePlanner().GetTruckForbiddenStreetListSizeAlongRoute() > 0) {
            if (navEngine.getCommonConfigures().isForbiddenAlongRouteAccepted()) {
                return;
            }
            if (!navEngine.getCommonConfigures().isForbiddenAlongRoutePending()) {
                if (navEngine.getNaviEngine().IsSimulate()) {
                    // A simulation is paused while the driver decides; truckOfficeListener resumes
                    // it.
                    navEngine.getNaviEngine().PauseDemo();
                }
                showDialogById(51);
            }
        }
    }

    /**
     * Sends a heading to the native GPS interface only when the app is in the foreground and a GPS
     * setup with a last location and a native interface exists. Any missing piece drops the
     * reading silently.
     */
    private void applyDeviceHeading(float heading) {
        MobileApplication application = (MobileApplication) getApplication();
        if (application == null) {
            return;
        }
        GpsSetup gpsSetup = MobileApplication.gpsSetup;
        if (gpsSetup == null) {
            return;
        }
        if (gpsSetup.getLastLocation() == null) {
            return;
        }
        if (MobileApplication.gpsSetup.gpsInterface == null) {
            return;
        }
        if (application.isInBackground()) {
            return;
        }
        // A rounded heading of 0 is sent as 1. For example, 0.4 rounds to 0 and 1 is sent, while
        // 359.6 rounds to 360 and is sent unchanged.
        float intHeading = Math.round(heading);
        if (intHeading == 0) {
            intHeading = 1;
        }
        MobileApplication.gpsSetup.gpsInterface.NativeDeviceHeading(intHeading);
        navEngine.redraw();
    }

    /**
     * The progress dialog is created once and registered as alert dialog 1, the dialog that route
     * failure paths close. onPause clears the engine's dialog manager, and onResume hands it over
     * again.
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
     * Checks only whether the record's coordinates can be routed to. The reason code is not kept,
     * unlike in canRouteToSelected.
     */
    private boolean canRouteTo(PoiMarker record) {
        Polnav6.CSdkFeature destFea = navEngine.getDbFinder()
                .CreateCoordinateFeature(record.getLevel(), record.getScore());
        IntPointer diff = new IntPointer(1).put(0);
        return navEngine.getRoutePlanner().CanRoute(destFea, diff);
    }

    /**
     * Decides, at most once per process, whether update dialog 8 may appear. The stored
     * notify_update_deadline is a time in milliseconds. 0 means no deadline has been set, and a
     * deadline that has passed allows the notice.
     */
    private boolean shouldNotifyUpdate() {
        // After the first call the cached result is returned, so a deadline passing during this
        // process only counts after a restart.
        if (UPDATE_DIALOG_STATE != -1) {
            return UPDATE_DIALOG_STATE == 1;
        }
        AbstractDao configDao = DatabaseManager.getInstance().getDbConfigDao();
        ConfigEntry configEntry = (ConfigEntry) configDao.queryBuilder()
                .where(DbConfigDao.Properties.key.eq("notify_update_deadline")).limit(1).unique();
        // A missing row is treated as the value 0. It is only written to the database by one of
        // the branches below.
        if (configEntry == null) {
            configEntry = new ConfigEntry();
            configEntry.setKey("notify_update_deadline");
            configEntry.setValue(String.valueOf(0));
        }
        String valueStr = configEntry.getValue();
        Date today = new Date();
        // The stored text must be a number; anything else makes Long.valueOf throw
        // NumberFormatException.
        Date updateDate = new Date(Long.valueOf(valueStr).longValue());
        Calendar cTemp = Calendar.getInstance();
        cTemp.setTime(today);
        cTemp.add(Calendar.DATE, 15);
        // A deadline more than 15 days ahead is treated as unset. This can happen after the device
        // clock moves backwards.
        if (updateDate.after(cTemp.getTime())) {
            updateDate.setTime(0L);
        }
        // With no deadline, a new one is set 1 to 14 days ahead, taken from the current time
        // modulo 14. For example, a remainder of 5 gives 6 days. No notice is shown this time.
        if (updateDate.getTime() == 0L) {
            // spread the next notice over the coming 1..14 days
            int dateOffset = (int) (today.getTime() % 14L) + 1;
            cTemp.setTime(today);
            cTemp.add(Calendar.DATE, dateOffset);
            configEntry.setValue(String.valueOf(cTemp.getTime().getTime()));
            configDao.insertOrReplace(configEntry);
            UPDATE_DIALOG_STATE = 0;
        } else if (today.after(updateDate)) {
            configEntry.setValue(String.valueOf(0));
            configDao.insertOrReplace(configEntry);
            UPDATE_DIALOG_STATE = 1;
        } else {
            UPDATE_DIALOG_STATE = 0;
        }
        return UPDATE_DIALOG_STATE == 1;
    }

    /**
     * Returns true while the hint is showing and still inside its display window. The window is 10
     * seconds for a long hint and 8 otherwise, and it only applies when hint timeouts are enabled.
     * Example: shown at 12:00:00, checked at 12:00:07 for a short hint, 7 < 8 gives true. At
     * 12:00:09 the shown flag is cleared and false is returned.
     */
    private boolean isHintActive() {
        boolean flag = navEngine.getCommonConfigures().isHintShown();
        // Both times go through the same second-precision format, so the difference is in whole
        // seconds. A parse failure, or a missing stored time, yields false.
        if (navEngine.isHintTimeoutEnabled() && flag) {
            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            String oldTime = navEngine.getCommonConfigures().getHintTime();
            String newTime = dateFormat.format(Calendar.getInstance().getTime());
            if (oldTime != null && newTime != null) {
                Date start = null;
                Date end = null;
                try {
                    end = dateFormat.parse(newTime);
                    start = dateFormat.parse(oldTime);
                } catch (ParseException e) {
                    e.printStackTrace();
                    flag = false;
                }
                if (start == null || end == null) {
                    return flag;
                }
                long seconds = (end.getTime() - start.getTime()) / 1000L;
                if ((navEngine.getCommonConfigures().isLongHint() ? 10 : 8) > seconds) {
                    return flag;
                }
                // Past the window the engine's shown flag is cleared here, so later calls return
                // false without any date work.
                navEngine.getCommonConfigures().setHintShown(false);
            }
            flag = false;
        }
        return flag;
    }

    private void resetTruckAlertShown() {
        navEngine.getCommonConfigures().setForbiddenAlongRoutePending(false);
    }

    /**
     * Neutral opens the truck details, negative drops navigation and positive accepts the route.
     * The pending flag is cleared one second later in every case.
     */
    private void onTruckAlertClick(DialogInterface dialog, int which) {
        if (which == Dialog.BUTTON_NEUTRAL) {
            Bundle bundle = new Bundle();
            navigator.startActivityForTask(this, bundle, ActivityLauncher.TRUCK_DETAIL_DATA_CLASS_NAME);
        } else if (which == Dialog.BUTTON_NEGATIVE) {
            itineraryManager.resetNavigation();
        } else if (which == Dialog.BUTTON_POSITIVE) {
            navEngine.getCommonConfigures().setForbiddenAlongRouteAccepted(true);
        }
        new Handler(getMainLooper()).postDelayed(() -> resetTruckAlertShown(), 1000L);
    }

    /**
     * Declining turns the tracker off and saves "false" in config_realtime_tracker. start runs
     * after both answers, once the tracker state is settled.
     */
    private void onRealtimeTrackerAlertClick(DialogInterface dialog, int which) {
        if (which == Dialog.BUTTON_NEGATIVE) {
            RealtimeTrackerManager.INSTANCE.setEnabled(false);
            navEngine.setConfigValue("config_realtime_tracker", "false");
        }
        RealtimeTrackerManager.INSTANCE.start(this);
    }

    private void resetTruckAlertOnDestroy() {
        navEngine.getCommonConfigures().setForbiddenAlongRoutePending(false);
    }

    /**
     * Runs when the provider has accepted the request. Only then is the smoothing timer started
     * and updates recorded as running.
     */
    private void onOrientationUpdatesStarted(Void result) {
        orientationUpdating = true;
        startHeadingTimer();
        Log.i(ORIENTATION_LOG_TAG, "startOrientationUpdates");
    }

    private void onOrientationUpdatesFailed(Exception e) {
        orientationUpdating = false;
        Log.e(ORIENTATION_LOG_TAG, "startOrientationUpdates failed: " + e.getMessage());
    }

    private void updateHeadingOnUi(float heading) {
        applyDeviceHeading(heading);
    }

    /**
     * Orientation updates run only while there is no route and the working itinerary is not
     * pinned. As soon as a route exists they are stopped, and the engine stops receiving a device
     * heading.
     */
    private void updateOrientationState() {
        Itinerary itin = ItineraryManager.getInstance().getWorkingItinerary();
        boolean calculated = itin != null ? itin.getPinned().booleanValue() : false;
        if (!navEngine.getRoutePlanner().HasRoute() && !calculated) {
            startOrientationUpdates();
        } else {
            stopOrientationUpdates();
        }
    }

    /**
     * Only id 37, the navigation request dialog, is handled. Closing it also unpauses the request
     * so a new one can be shown.
     */
    private void dismissMessageDialog(int messageId) {
        if (messageId == 37) {
            DialogHelper.dismissDialog(this, naviRequestDialog);
            locationShareState.setPaused(false);
        }
    }

    /**
     * The layers for the mode must exist before the mode is set on MapControl, so they are built
     * first.
     */
    private void switchMapMode(String mapMode) {
        setupMapLayers(mapMode);
        mapView.setRequestedMode(mapMode);
    }

    /**
     * Routes to the office favourite (favourite type 13) after dropping any current navigation.
     * Dialog 18 is shown when the point cannot be routed to.
     */
    public void goToOffice() {
        // The favourite is turned into a history record first, which gives it an id and fresh
        // fields in officeRecord.
        officeRecord = createRecordOfFavoriteMyOffice((PoiItem) DatabaseManager.getInstance().getFavoriteDao()
                .queryBuilder().where(FavoriteDao.Properties.type.eq(13)).limit(1).unique());
        if (itineraryManager != null) {
            itineraryManager.resetNavigation();
        }
        if (canRouteTo(officeRecord)) {
            setOfficeDestination(officeRecord.getLevel(), officeRecord.getScore());
        } else {
            showDialogById(18);
        }
    }

    @Override
    public void onTrafficAreasInvalidated() {
        TrafficManager.getInstance().setAreaMismatch(true);
    }

    /**
     * Called by the engine's guidance listener. It keeps orientation, car mode, share-request
     * dialogs, audio and layers in line with the engine's latest state. When a purchase is
     * required and the licence is not active, only the purchase menu opens and the rest is
     * skipped.
     */
    @Override
    public void onFinished2() {
        updateOrientationState();
        if (!LicenseManager.getInstance().isActivated() && PolnavAndroidApplication.getInstance().isPurchaseRequired()) {
            openPurchaseMenu();
            return;
        }
        boolean autoConnected = AndroidAutoManager.getInstance().isConnected2();
        boolean onClosedStreet = false;
        // With a car connected, the truck alert is released and the locked car screen opens, but
        // only if feature 20 has been bought. Otherwise the purchase menu is shown.
        if (autoConnected) {
            navEngine.getCommonConfigures().setForbiddenAlongRoutePending(false);
            dayNightChecked = false;
            if (PurchaseInfoManager.getInstance().isFeature20Purchased()) {
                navigator.startActivityWithFlags(this, ActivityLauncher.ANDROID_AUTO_MAIN_LOCK_CLASS_NAME, 67108864);
            } else {
                openPurchaseMenu();
            }
        } else {
            if (AndroidAutoManager.getInstance().isCarModeEnabled()) {
                AndroidAutoManager.getInstance().disableCarMode();
            }
            // Day/night mode is switched off once per disconnection; dayNightChecked is cleared
            // again whenever the car is connected.
            if (!dayNightChecked) {
                dayNightChecked = true;
                PolnavAndroidApplication.getInstance().setConfigValue("day_night_mode", "OFF");
            }
        }
        if (!navEngine.getCommonConfigures().isMapLocked()) {
            mapView.resetLayers();
        }
        // A loading dialog left over from a share request is closed according to the request
        // state. An already finished request just closes it, a running simulation adds a toast,
        // and being offline closes it and finishes the request.
        if (ThirdPartyRequest.getInstance().isEnabled()) {
            if (shareRequestDialog != null && shareRequestDialog.isShowing()) {
                shareRequestDialog.dismiss();
            }
        } else if (PolnavAndroidApplication.getInstance().getNaviEngine().IsSimulate()) {
            if (shareRequestDialog != null && shareRequestDialog.isShowing()) {
                shareRequestDialog.dismiss();
                ThirdPartyRequest.getInstance().setEnabled(true);
            }
            Toast.makeText(this, R.string.navi_location_share_stop_simulate, Toast.LENGTH_LONG).show();
        } else if (!ConnectionUtils.isNetworkConnected(this)) {
            if (shareRequestDialog != null && shareRequestDialog.isShowing()) {
                shareRequestDialog.dismiss();
                Log.d("3rdRequest", "receivedError guidableUpdate");
                ThirdPartyRequest.getInstance().setEnabled(true);
            }
        } else if (shareAddressInvalid) {
            if (shareRequestDialog != null && shareRequestDialog.isShowing()) {
                Log.d("3rdRequest", "Sting - 2");
                shareRequestDialog.dismiss();
                Toast.makeText(this, R.string.navi_location_share_wrong_addr, Toast.LENGTH_LONG).show();
                locationShareState.setEnabled(true);
                shareAddressInvalid = false;
            }
        }
        // mapStateManager is assigned in onResume, so this method expects onResume to have run
        // before the engine calls it.
        mapStateManager.onLocationUpdate(this);
        // While MultiRouteManager has a route ready for selection, guidance on the map is paused.
        if (MultiRouteManager.getInstance().isRouteReady()) {
            getMapView().pauseNavi();
        }
        if (!navEngine.getCommonConfigures().isMapLocked()) {
            // The closed-street audio state is taken from the engine only with a motorcycle
            // licence in motor mode. In every other case setNaviAudio receives false.
            boolean hasMotorLicense = PurchaseInfoManager.getInstance().isAnyPurchased();
            boolean motorMode = navEngine.isMotorMode();
            boolean motorClosed = hasMotorLicense && motorMode
                    ? navEngine.getNaviEngine().IsOnMotorClosedStreet() : onClosedStreet;
            getMapView().setNaviAudio(motorClosed);
        }
        getMapView().refreshCurrentLayer();
        applyIconSize();
        getMapView().updateNaviStreets();
        // The truck alert check runs on each guidance update, so dialog 51 can appear as soon as
        // the route reaches forbidden streets.
        checkTruckForbiddenStreets();
        getMapView().refreshActiveLayer();
        getMapView().refreshActiveLayer();
    }

    /**
     * A non-negative result means the destination has no reachable street, shown as dialog 18. A
     * negative result names the failing leg for dialog 19. For example, -1 gives "<car
     * position><->(1)" and -3 gives "(2)<->(3)".
     */
    protected final void showRouteFailure(int routeResult) {
        if (routeResult >= 0) {
            showDialogById(18);
        } else {
            routeResult = Math.abs(routeResult);
            if (routeResult == 1) {
                String labelOne = getResources().getString(R.string.itinerary_current_car_position);
                waypointLabel = labelOne + "<->(" + routeResult + ")";
            } else {
                // Leg n runs from destination n-1 to destination n, counted from 1.
                waypointLabel = "(" + (routeResult - 1) + ")<->(" + routeResult + ")";
            }
            showDialogById(19);
        }
    }

    /**
     * Chooses the map mode from the intent extras. The branches are checked in order and the first
     * match wins. The home action comes first, then an event POI, then a stored record, then the
     * extras that only apply while no mode is set yet (fromView null), then coordinates, POI list
     * selection, turn display and truck mode.
     */
    protected void checkBundle(Bundle extras) {
        AppLogger.log("InitialLog", "PolnavMapActivity::checkBundle");
        dismissExpiredHint();
        String fromView = mapView.getCurrentMode();
        boolean isTruck = extras.getBoolean("is_truck_mode", false);
        boolean homeAction = extras.getBoolean("map_home_action", false);
        // A selected record that already has an address suppresses the feature view for a loaded
        // record, so an existing selection is not replaced.
        boolean hasName = mapView.getSelectedRecord().getAddress() != null
                && !mapView.getSelectedRecord().getAddress().isEmpty();
        long recordPrimaryKey = extras.getLong("primary_key");
        PoiMarker currentRecord;
        // primary_key 0 means no record; any other key is loaded from the history table.
        if (recordPrimaryKey != 0L) {
            currentRecord = (PoiMarker) navEngine.getRecordDao().load(recordPrimaryKey);
        } else {
            currentRecord = null;
        }
        boolean isNaviView = "NaviView".equals(fromView);
        // These four extras count only when MapControl has no current mode, that is, on the first
        // arrival. A later resume with the same intent does not switch mode again.
        boolean isBestFitView = extras.getBoolean("map_best_fit_action") && fromView == null;
        boolean isMultiRouteView = extras.getBoolean("map_multi_route_mode") && fromView == null;
        boolean isAlternativeRouteView = extras.getBoolean("map_alternative_route_mode") && fromView == null;
        boolean isNearbyParkingView = extras.getBoolean("map_nearby_parking_mode") && fromView == null;
        boolean isSelectFeatureView = currentRecord != null && !hasName && !isNaviView && !isBestFitView
                && !isMultiRouteView && !isAlternativeRouteView && !isNearbyParkingView;
        int[] coordinates = extras.getIntArray("map_key_center_point");
        boolean hasCoordinate = coordinates != null;
        extras.getString("map_action_bar_title");
        boolean fromSelection = extras.getBoolean("from_select_poi_list");
        boolean turn = extras.getBoolean("map_turn_display");
        // The home action is used once: it is set to false in the intent, so the next onResume
        // does not force NaviView again.
        if (homeAction) {
            switchMapMode("NaviView");
            getIntent().putExtra("map_home_action", false);
        } else if (isEventPoiSelected()) {
            switchMapMode("FeatureView");
            navEngine.getMapViewPanel().SetCenterXY(extras.getInt("lngOfSelectedItem"), extras.getInt("latOfSelectedItem"));
            navEngine.getMapViewPanel().SetRotate(0);
            navEngine.setZoomScale(0.5f);
            navEngine.redraw();
            mapView.showCurrentView();
        } else if (isSelectFeatureView) {
            switchMapMode("FeatureView");
            navEngine.getMapViewPanel().SetCenterXY(currentRecord.getLevel(), currentRecord.getScore());
            navEngine.getMapViewPanel().SetRotate(0);
            navEngine.setZoomScale(0.5f);
            navEngine.redraw();
            mapView.showMapViewPointLong(recordPrimaryKey);
        } else if (isMultiRouteView) {
            switchMapMode("MultiRouteView");
            mapView.enableMultiRouteMode();
        } else if (isAlternativeRouteView) {
            switchMapMode("AlternativeRouteView");
            mapView.startAlternativeRoute();
        } else if (isNearbyParkingView) {
            switchMapMode("NearbyParkingView");
            mapView.restoreNearbyParking(extras);
        } else if (isBestFitView) {
            switchMapMode("MapView");
            mapView.showBestFit();
        } else if (hasCoordinate) {
            switchMapMode("MapView");
            navEngine.getMapViewPanel().SetCenterXY(coordinates[0], coordinates[1]);
            navEngine.redraw();
        } else if (fromSelection) {
            if (mapView.getRequestedMode() == null) {
                selectPoiFromBundle(extras);
                switchMapMode("FeatureView");
            }
        } else if (turn) {
            int index = extras.getInt("map_turn_display_index");
            mapView.showTurnAtIndex(index);
            switchMapMode("TurnListView");
        } else if (isTruck) {
            navEngine.getRoutePlanner().SetTruckMode(true);
            if (mapView.getRequestedMode() != null) {
                mapView.resetLayers();
            }
        } else if (mapView.getRequestedMode() != null) {
            mapView.resetLayers();
        }
        AppLogger.debug("InitialLog", "Finsh checkBundle(), mapMode[" + mapView.getCurrentMode() + "]");
        navEngine.redraw();
    }

    /**
     * Maps a numeric dialog id to its dialog. Ids that have no case are ignored, and the dialogs
     * with buttons use the listener fields declared above.
     */
    public void showDialogById(int messageID) {
        switch (messageID) {
            case 0:
                DialogHelper.showConfirmDialog(this, R.string.exit_polnav, R.string.exit_message, exitListener);
                break;
            case 6:
                DialogHelper.showOneButtonTextDialog(this, getString(R.string.itinerary_dest_duplicate),
                        getString(R.string.itinerary_add_dest_duplicate));
                break;
            case 8:
                DialogHelper.showOneButtonTextDialog(this, getString(R.string.check_update), getString(R.string.check_update_message));
                break;
            case 9:
                DialogHelper.showConfirmDialog(this, R.string.voice_language_download,
                        R.string.voice_language_download_message, voiceLanguageListener);
                break;
            case 13:
                showNavigationOptionDialog();
                break;
            case 14:
                DialogHelper.showOneButtonTextDialog(this, getString(R.string.go_home), getString(R.string.save_home_msg));
                break;
            case 15:
                DialogHelper.showConfirmDialog(this, R.string.go_home, R.string.go_home_check_msg, goHomeListener);
                break;
            case 18:
                DialogHelper.showOneButtonDialog(this, R.string.itinerary_can_not_route, R.string.dilog_destination_no_street_around);
                break;
            // Dialog 19 needs waypointLabel, which showRouteFailure sets just before calling it.
            case 19: {
                String messageOne = waypointLabel + getResources().getString(R.string.dilog_can_not_route_btw_destinations);
                DialogHelper.showOneButtonTextDialog(this, getResources().getString(R.string.itinerary_can_not_route), messageOne);
                break;
            }
            case 20:
                DialogHelper.showOneButtonTextDialog(this, getString(R.string.dialog_stop_simulate_title),
                        getString(R.string.dialog_stop_simulate_context));
                break;
            case 21:
                DialogHelper.showOneButtonTextDialog(this, getString(R.string.confirm_message),
                        getString(R.string.dialog_itinerary_can_not_add_dest));
                break;
            case 23:
                DialogHelper.showConfirmDialog(this, R.string.exit_polnav, R.string.exit_has_downloading_message, exitListener);
                break;
            case 24:
                DialogHelper.showConfirmDialog(this, R.string.check_update, R.string.check_update_resume_message, updateListener);
                break;
            case 25:
                DialogHelper.showConfirmDialog(this, R.string.check_update, R.string.check_update_both_message, updateListener);
                break;
            // Lists the bytes UpdateManager needs against the bytes free in the data directory,
            // one line each under the low-space text.
            case 30: {
                String messagePart1 = getString(R.string.upgrade_low_space_message) + "\n";
                String messagePart2 = messagePart1 + getString(R.string.purchase_storage_need_size)
                        + StorageUtils.formatSize(UpdateManager.getInstance().getReservedBytes()) + "\n";
                String messagePart3 = messagePart2 + getString(R.string.purchase_storage_avaliable_size)
                        + StorageUtils.formatSize(StorageUtils.getAvailableBytes(MobileApplication.dataDirectory)) + "\n";
                DialogHelper.showOneButtonTextDialog(this, getString(R.string.message_title), messagePart3);
                break;
            }
            case 34:
                DialogHelper.showOneButtonTextDialog(this, getString(R.string.confirm_message), getString(R.string.dialog_update_apk));
                break;
            case 36:
                showDrabeFenDialog();
                break;
            // The request dialog is created inside runOnUiThread, so callers on other threads,
            // such as the share callbacks through checkAppNaviRequest, can ask for it.
            case 37:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showNaviRequestDialog();
                    }
                });
                break;
            case 40:
                showBypassWaypointDialog();
                break;
            case 41:
                DialogHelper.showOneButtonTextDialog(this, getString(R.string.go_office), getString(R.string.save_office_msg));
                break;
            case 42:
                DialogHelper.showConfirmDialog(this, R.string.go_office, R.string.go_office_check_msg, goOfficeListener);
                break;
            case 43:
                DialogHelper.showOneButtonTextDialog(this, getString(R.string.itinerary_can_not_route),
                        getString(R.string.itinerary_motor_can_not_route));
                break;
            case 45:
                DialogHelper.showConfirmDialog(this, R.string.message_title_warning,
                        R.string.route_to_non_planar_message, nonPlanarExitListener);
                break;
            case 46:
                DialogHelper.showConfirmDialog(this, R.string.message_title_warning,
                        R.string.route_to_non_planar_message, nonPlanarHomeListener);
                break;
            case 47:
                DialogHelper.showConfirmDialog(this, R.string.message_title_warning,
                        R.string.route_to_non_planar_message, nonPlanarOfficeListener);
                break;
            case 48:
                DialogHelper.showConfirmDialog(this, R.string.message_title_warning,
                        R.string.route_to_non_planar_message, nonPlanarMapListener);
                break;
            // The pending flag is set before the dialog is built, so checkTruckForbiddenStreets
            // does not stack a second alert. A new dialog object replaces truckRouteDialog each
            // time.
            case 51: {
                navEngine.getCommonConfigures().setForbiddenAlongRoutePending(true);
                Dialog dialog = DialogHelper.createThreeOptionDialog(this, R.string.message_title,
                        R.string.truck_forbidden_street_along_route_alert_message,
                        R.string.dialog_option1_text_truck,
                        R.string.truck_forbidden_street_along_route_checklist,
                        R.string.dialog_option3_text_truck,
                        truckOfficeListener, truckBundleListener, truckNaviListener);
                truckRouteDialog = dialog;
                if (dialog != null && !dialog.isShowing()) {
                    truckRouteDialog.show();
                }
                break;
            }
            default:
                break;
        }
    }

    public void showRealtimeTrackerAlert() {
        DialogHelper.showConfirmTextDialog(this, getString(R.string.message_title_warning),
                getString(R.string.realtime_tracker_enabled_alert_message), realtimeTrackerListener);
    }

    /**
     * Offers replace, insert and cancel for the selected point. The pending truck flag is cleared
     * first, so a truck alert is not held back by this dialog.
     */
    public void showNavigationOptionDialog() {
        navEngine.getCommonConfigures().setForbiddenAlongRoutePending(false);
        navigationOptionDialog = DialogHelper.createThreeOptionDialog(this, R.string.start_navi,
                R.string.itinerary_add_modify_dialog, R.string.itinerary_replace, R.string.itinerary_modify,
                R.string.cancel, replaceRouteListener, insertRouteListener, dismissOptionListener);
        DialogHelper.showDialog(this, navigationOptionDialog);
    }

    /**
     * Each call drops the running countdown and starts a new ten-second one, so only the last
     * touch or resume counts.
     */
    public void restartIdleTimer() {
        if (timeoutCounter != null) {
            timeoutCounter.cancel();
        }
        timeoutCounter = new MyCounter(10000L, 1000L);
        timeoutCounter.start();
    }

    /**
     * Runs once per periodicTimer interval while the activity is resumed. It manages the hint and
     * quick actions from speed and idle time, clears the manual-zoom state, refreshes traffic,
     * starts pending home or office routes and applies the icon size once in navi view without
     * GPS.
     */
    @Override
    public void onTimeout(CountdownTimer counter) {
        dismissExpiredHint();
        checkDrabeFenState();
        double currentSpeed = navEngine.getNaviEngine().GetCurrentSpeed();
        // Moving means a speed of at least 5 with the navi timer started.
        boolean moving = currentSpeed >= 5.0 && navEngine.getNaviEngine().IsTimeStart();
        boolean isNaviView = "NaviView".equals(mapView.getCurrentMode());
        boolean needNaviHint = mapView.isNaviHintEnabled() && !mapView.isNaviHintVisible() && !isNaviView;
        // While moving, the first tick only records the time. After 10 seconds of continuous
        // movement since then, a visible navi hint is hidden and the time is recorded again.
        if (moving) {
            mapView.setQuickActionVisible(true);
            if (speedFlag) {
                if (System.currentTimeMillis() - mapView.lastActivityTime >= 10000L) {
                    if (mapView.isNaviHintVisible()) {
                        mapView.setNaviHintVisible(false);
                    }
                    mapView.lastActivityTime = System.currentTimeMillis();
                }
            } else {
                speedFlag = true;
                mapView.lastActivityTime = System.currentTimeMillis();
            }
        } else {
            if (needNaviHint) {
                mapView.setNaviHintVisible(true);
            }
            if (speedFlag) {
                mapView.lastActivityTime = System.currentTimeMillis();
                speedFlag = false;
            }
            // In navi view with the hint hidden, show it again after 30 seconds
            if (!mapView.isNaviHintVisible() && isNaviView) {
                if (System.currentTimeMillis() - mapView.lastActivityTime >= 30000L) {
                    mapView.setQuickActionVisible(true);
                    mapView.setNaviHintVisible(true);
                    mapView.lastActivityTime = System.currentTimeMillis();
                }
            } else {
                mapView.lastActivityTime = System.currentTimeMillis();
            }
        }
        // Manual zoom ends 15 seconds after the last zoom, so the engine can follow the vehicle
        // again.
        if (System.currentTimeMillis() - navEngine.getCommonConfigures().getLastZoomTime() > 15000L) {
            navEngine.getNaviEngine().SetDuringManualZoom(false);
        }
        if (navigationTracker.isTimerExpired()) {
            refreshMap();
        }
        // A pending go-home request asks for confirmation through dialog 15 when a route exists,
        // and otherwise routes at once. The flag is cleared first, so the request runs once. The
        // return skips the rest of this tick.
        if (navEngine.goHomePending) {
            navEngine.goHomePending = false;
            if (navEngine.getRoutePlanner().HasRoute()) {
                showDialogById(15);
            } else {
                goToHome();
            }
            return;
        }
        if (navEngine.goOfficePending) {
            navEngine.goOfficePending = false;
            if (navEngine.getRoutePlanner().HasRoute()) {
                showDialogById(42);
            } else {
                goToOffice();
            }
            return;
        }
        // When the navi view is shown without a GPS signal, the icon size is applied a single
        // time.
        if (!naviSettled) {
            GpsSetup gpsSetup = MobileApplication.gpsSetup;
            boolean gpsNotRunning = gpsSetup == null || !gpsSetup.isGpsSignalAvailable();
            if (isNaviView && gpsNotRunning) {
                naviSettled = true;
                applyIconSize();
            }
        }
    }

    public int getScreenOrientation() {
        return screenOrientation;
    }

    public Bundle getIntentExtras() {
        return intentExtras;
    }

    /**
     * Calculates a route from the vias already in the planner; callers sync the planner from the
     * itinerary before calling. Its onStart adds nothing.
     */
    public void setDestinationByThreadHandler() {
        AppLogger.log(logTag, "setDestinationByThreadHandler");
        MultiRouteManager.getInstance().startRoute(new MultiRouteManager.RouteFlowCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onCancel() {
                if (PolnavMapActivity.this instanceof HomeActivity) {
                    mainHandler3.post(refreshRunnable);
                }
            }

            @Override
            public void onError(int routeResult) {
                if (PolnavMapActivity.this instanceof HomeActivity) {
                    mainHandler3.post(refreshRunnable);
                }
            }

            @Override
            public void onResult(boolean success, int routeResult) {
                // On success a reroute is finished if one was in progress, and otherwise the
                // flagged itinerary is cleared.
                if (success) {
                    if (navEngine.getCommonConfigures().isRerouting()) {
                        navEngine.getCommonConfigures().finishRerouting();
                    } else {
                        itineraryManager.clearFlaggedItinerary();
                    }
                } else {
                    // On failure the route is cleared and marked invalid, the itinerary is
                    // unflagged and the planner is refilled from the itinerary. The planner then
                    // matches the saved destinations again before the failure dialog appears.
                    navEngine.getRoutePlanner().Reset();
                    navEngine.getCommonConfigures().setRouteValid(false);
                    navEngine.getCommonConfigures().setRouteIndex(0);
                    itineraryManager.setItineraryFlag(false);
                    itineraryManager.syncRoutePlanner(itineraryManager.getWorkingItinerary().getItems());
                    DialogHelper.dismissDialog(PolnavMapActivity.this, DialogManager.getInstance().getAlertDialog(1));
                    if (!navEngine.getRoutePlanner().IsInterruptRouteCalculate()) {
                        showRouteFailure(routeResult);
                    }
                }
            }

            @Override
            public void onFinish2() {
            }

            @Override
            public void onComplete(boolean success) {
                navEngine.getCommonConfigures().setRouteFinished(true);
                if (success) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!MultiRouteManager.getInstance().showMultiRouteIfNeeded(PolnavMapActivity.this)) {
                                enterNaviView(PolnavMapActivity.this);
                            }
                        }
                    });
                }
            }
        }, this, getWorkerHandler());
    }

    public Handler getMainHandler() {
        return mainHandler3;
    }

    public MapControl getMapView() {
        return mapView;
    }

    /**
     * Marks all destinations pending and selects the first route. With auto recalculation on, the
     * route is computed again at once; otherwise only the planner is synced and the itinerary left
     * unflagged for the user to start.
     */
    public void recalculateItinerary() {
        itineraryManager.markDestinationsPending();
        navEngine.getCommonConfigures().setRouteIndex(0);
        ItineraryManager itinerManager = ItineraryManager.getInstance();
        if (navEngine.getCommonConfigures().isAutoRecalculate()) {
            itinerManager.syncRoutePlanner(itinerManager.getWorkingItinerary().getItems());
            itinerManager.restartRoute();
            setDestinationByThreadHandler();
        } else {
            itinerManager.setItineraryFlag(false);
            itinerManager.syncRoutePlanner(itinerManager.getWorkingItinerary().getItems());
            if (this instanceof HomeActivity) {
                mainHandler3.post(refreshRunnable);
            }
        }
    }

    public int getRouteCheckResult() {
        return routeCheckResult;
    }

    public Handler getWorkerHandler() {
        return workerHandler;
    }

    /**
     * Acts on the current advertisement entry according to its level value. Level 2 opens the
     * entry's note as a URL. Level 1 opens the purchase list with the note as the group, but only
     * when online. Other values do nothing. The entry is reset only after it has been acted on.
     */
    public void handleAdvertisementClick() {
        AdvertisingManager ad = AdvertisingManager.getInstance();
        HistoryEntry schedule = ad.getCurrentEntry();
        if (schedule != null) {
            int linkType = schedule.getLevel();
            if (linkType != 1) {
                if (linkType == 2) {
                    Intent intent = new Intent("android.intent.action.VIEW");
                    intent.setData(Uri.parse(schedule.getNote()));
                    startActivity(intent);
                    mapView.updateNaviView();
                    ad.resetCurrent();
                }
            } else if (ConnectionUtils.isNetworkConnected(this)) {
                ActivityLauncher launcher = ActivityLauncher.getInstance();
                Bundle bundle = new Bundle();
                bundle.putInt("TopActionBarId", R.string.purchase_menu);
                bundle.putString("list_item_adapter_context_name", ListItemAdapterContext.purchaseContextName);
                bundle.putString("element_group_name", schedule.getNote());
                bundle.putString("element_pair_name", "Purchase");
                launcher.startActivityForTask(this, bundle, ActivityLauncher.LIST_ITEM_CLASS_NAME);
                mapView.updateNaviView();
                ad.resetCurrent();
            } else {
                ToastManager.getInstance().showResToastWithDuration(this, R.string.no_internet, Toast.LENGTH_SHORT);
            }
        }
    }

    public void openUrl(String url) {
        Uri uri = Uri.parse(url);
        startActivity(new Intent("android.intent.action.VIEW", uri));
    }

    /**
     * Switches the given activity to navigation. A non-home screen starts the home activity and
     * finishes itself, so guidance always ends up on the home screen.
     */
    public void enterNaviView(PolnavMapActivity activity) {
        activity.mapView.startNaviMode();
        if (!(activity instanceof HomeActivity)) {
            navigator.startHomeActivity(activity);
            activity.finish();
        } else {
            activity.mapView.setMapMode("NaviView");
        }
    }

    /**
     * Marks whether the POI came from a list and shows the POI at select_poi_index on the map.
     */
    protected final void selectPoiFromBundle(Bundle extras) {
        int index = extras.getInt("select_poi_index");
        boolean isFromList = extras.getBoolean("from_select_poi_list");
        mapView.setFromPoiList(isFromList);
        mapView.showMapViewPoint(index);
    }

    @Override
    public boolean isCancelled() {
        return false;
    }

    @Override
    public void onDone() {
    }

    /**
     * Builds the layer set for a mode. NaviView and TurnListView add their own layer on top of the
     * MapView layer. MapView, FeatureView and FeatureViewOption use the map layer alone, and the
     * route choice and parking views use only their own layer. A null mode changes nothing, and an
     * unknown mode leaves every layer hidden.
     */
    protected void setupMapLayers(String mapMode) {
        if (mapMode == null) {
            return;
        }
        // Existing layers are hidden and the activity is attached again before new layers are
        // added, so layers from the previous mode do not stay visible.
        if (mapView == null) {
            mapView = new MapControl(this);
        } else {
            mapView.hideAllLayers();
            mapView.attachActivity(this);
        }
        boolean isMapView = false;
        boolean isNaviView = false;
        boolean isTurnListView = false;
        boolean isMultiRouteView = false;
        boolean isAlternativeRouteView = false;
        boolean isNearbyParkingView = false;
        if ("NaviView".equals(mapMode)) {
            isMapView = true;
            isNaviView = true;
        } else if ("MapView".equals(mapMode) || "FeatureView".equals(mapMode) || "FeatureViewOption".equals(mapMode)) {
            isMapView = true;
        } else if ("TurnListView".equals(mapMode)) {
            isMapView = true;
            isTurnListView = true;
        } else if ("NearbyParkingView".equals(mapMode)) {
            isNearbyParkingView = true;
        } else if ("MultiRouteView".equals(mapMode)) {
            isMultiRouteView = true;
        } else if ("AlternativeRouteView".equals(mapMode)) {
            isAlternativeRouteView = true;
        }

        // Portrait and landscape each keep their own cached layer objects, created on first use,
        // so switching back reuses the layer built before.
        boolean orientationState = getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_PORTRAIT;
        if (orientationState) {
            if (isMapView) {
                if (mapLayerPortrait == null) {
                    mapLayerPortrait = new MapViewLayer(this, R.layout.map_view_layer);
                }
                mapView.addLayer("MapView", mapLayerPortrait);
                mapView.resetMapViewLayout();
            }
            if (isNaviView) {
                if (naviLayerPortrait == null) {
                    naviLayerPortrait = new NaviViewLayer(this, R.layout.map_navi_view_layer, orientationState);
                }
                mapView.addLayer("NaviView", naviLayerPortrait);
            }
            if (isTurnListView) {
                if (turnListLayerPortrait == null) {
                    turnListLayerPortrait = new TurnListViewLayer(this, R.layout.map_turn_list_view_layer);
                }
                mapView.addLayer("TurnListView", turnListLayerPortrait);
            }
            if (isMultiRouteView) {
                if (multiRouteLayerPortrait == null) {
                    multiRouteLayerPortrait = new MultiRouteViewLayer(this, R.layout.map_multi_route_view_layer, orientationState);
                }
                mapView.addLayer("MultiRouteView", multiRouteLayerPortrait);
            }
            if (isAlternativeRouteView) {
                if (alternativeLayerPortrait == null) {
                    alternativeLayerPortrait = new AlternativeRouteViewLayer(this, R.layout.map_alternative_route_layer, orientationState);
                }
                mapView.addLayer("AlternativeRouteView", alternativeLayerPortrait);
            }
        } else {
            if (isMapView) {
                if (mapLayerLandscape == null) {
                    mapLayerLandscape = new MapViewLayer(this, R.layout.map_view_layer);
                }
                mapView.addLayer("MapView", mapLayerLandscape);
                mapView.resetMapViewLayout();
            }
            if (isNaviView) {
                if (this.naviLayerLandscape == null) {
                    this.naviLayerLandscape = new NaviViewLayer(this, R.layout.map_navi_view_layer, orientationState);
                }
                mapView.addLayer("NaviView", this.naviLayerLandscape);
            }
            if (isTurnListView) {
                if (turnListLayerLandscape == null) {
                    turnListLayerLandscape = new TurnListViewLayer(this, R.layout.map_turn_list_view_layer);
                }
                mapView.addLayer("TurnListView", turnListLayerLandscape);
            }
            if (isMultiRouteView) {
                if (multiRouteLayerLandscape == null) {
                    multiRouteLayerLandscape = new MultiRouteViewLayer(this, R.layout.map_multi_route_view_layer, orientationState);
                }
                mapView.addLayer("MultiRouteView", multiRouteLayerLandscape);
            }
            if (isAlternativeRouteView) {
                if (alternativeLayerLandscape == null) {
                    alternativeLayerLandscape = new AlternativeRouteViewLayer(this, R.layout.map_alternative_route_layer, orientationState);
                }
                mapView.addLayer("AlternativeRouteView", alternativeLayerLandscape);
            }
        }
        // The nearby parking layer is shared by both orientations. It keeps the orientation flag
        // it was first created with.
        if (isNearbyParkingView) {
            if (nearbyParkingLayer == null) {
                nearbyParkingLayer = new NearbyParkingViewLayer(this, R.layout.map_nearby_parking_layer, orientationState);
            }
            mapView.addLayer("NearbyParkingView", nearbyParkingLayer);
        }
        // Layers are reset once after all additions, so MapControl lays them out together.
        mapView.resetLayers();
    }

    @Override
    public void onProgress(int cmd) {
        getMapView().doNothingInt(cmd + 1);
    }

    /**
     * True when the speed is at least 5, the map is in MapView and no event POI is selected. Idle
     * timing applies only in that state.
     */
    public boolean isMovingInMapView() {
        double currentSpeed = navEngine.getNaviEngine().GetCurrentSpeed();
        boolean moving = currentSpeed >= 5.0;
        boolean isMapView = "MapView".equals(mapView.getCurrentMode());
        return moving && isMapView && !isEventPoiSelected();
    }

    /**
     * Counts waypoint turns (type 7) before the first turn of type 8. Example: turn types [1, 7,
     * 3, 8, 7] count one waypoint. The result is true only with a real route that is not simulated
     * and has at least one upcoming waypoint.
     */
    public boolean hasUpcomingWaypoint() {
        int turnCount = navEngine.getRoutePlanner().GetTurnInfoCount();
        int waypointCount = 0;
        for (int i = 0; i < turnCount; i++) {
            Polnav6.sdkTurnInfoId id = navEngine.getRoutePlanner().GetNextTurn(i);
            int turnType = navEngine.getRoutePlanner().GetTurnType(id);
            if (turnType == 8) {
                break;
            }
            if (turnType == 7) {
                waypointCount++;
            }
        }
        boolean simulating = navEngine.getNaviEngine().IsSimulate();
        return navEngine.getRoutePlanner().HasRoute() && !simulating && waypointCount >= 1;
    }

    public boolean isEventPoiSelected() {
        return getIntent().getBooleanExtra("event_poi_selected", false);
    }

    @Override
    public void onAcknowledged() {
        AppLogger.log("InitialLog", "PolnavMapActivity :: confirmPurchaseAcknowledge");
        confirmPurchaseState();
    }

    /**
     * Checks the selected map point and keeps the reason code in routeCheckResult. 2 is the code
     * setRouteByReplace treats as the motorcycle case.
     */
    public boolean canRouteToSelected() {
        routeCheckResult = 0;
        Polnav6.CSdkFeature destFea = navEngine.getDbFinder().CreateCoordinateFeature(
                getMapView().getSelectedRecord().getLevel(),
                getMapView().getSelectedRecord().getScore());
        IntPointer diff = new IntPointer(1).put(0);
        navEngine.getRoutePlanner().CanRoute(destFea, diff);
        routeCheckResult = diff.get();
        return navEngine.getRoutePlanner().CanRoute(destFea, diff);
    }

    /**
     * Ignored while a request dialog is already open, so the request being answered is not
     * overwritten. Otherwise any loading dialog is closed, the place is stored with lon as Y and
     * lat as X, and the request dialog is offered.
     */
    @Override
    public void onSharePlaceReceived(String lon, String lat, String name) {
        Log.d("3rdRequest", "googleMapSharePlacePrompt:" + lon + ", " + lat + ", " + name);
        if (naviRequestDialog != null && naviRequestDialog.isShowing()) {
            Log.d("3rdRequest", "Request Not finish ! Not set new  value from googleMapShare. ");
            return;
        }
        if (shareRequestDialog != null && shareRequestDialog.isShowing()) {
            DialogHelper.dismissDialog(this, shareRequestDialog);
        }
        ThirdPartyRequest thirdPartyRequest = ThirdPartyRequest.getInstance();
        thirdPartyRequest.setQuery(name);
        thirdPartyRequest.setYCoord(ResourceHelper.getInstance().parseCoordinate(lon));
        thirdPartyRequest.setXCoord(ResourceHelper.getInstance().parseCoordinate(lat));
        checkAppNaviRequest();
    }

    /**
     * The loading dialog is closed where the callback runs, and the failure toast is posted to the
     * UI thread.
     */
    @Override
    public void onShareError() {
        if (shareRequestDialog != null && shareRequestDialog.isShowing()) {
            DialogHelper.dismissDialog(this, shareRequestDialog);
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ToastManager.getInstance().showResToastWithDuration(PolnavMapActivity.this,
                        R.string.navi_location_share_translate_failure_message, Toast.LENGTH_LONG);
            }
        });
    }

    /**
     * Called by the engine when the map should be redrawn; the layer refresh is moved to the UI
     * thread.
     */
    @Override
    public void onRefresh() {
        this.runOnUiThread(new RefreshCallbackUIRunnable());
    }

    private class RefreshCallbackUIRunnable implements Runnable {
        @Override
        public void run() {
            mapView.refreshMapLayer();
        }
    }

    /**
     * Request code 55 is ignored here, before the switch.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 55) {
            return;
        }
        switch (requestCode) {
            case 1004:
                if (resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null) {
                    selectPoiFromBundle(data.getExtras());
                }
                break;
            case 1005: {
                // The engine's current record is copied into the map selection and then cleared,
                // so it is used once. The map is centred only when the selection has both
                // coordinates.
                PoiMarker loc = navEngine.getCurrentRecord();
                if (loc != null) {
                    mapView.getSelectedRecord().copyFrom(loc);
                }
                navEngine.clearCurrentRecord();
                PoiMarker currentRecord = mapView.getSelectedRecord();
                if (currentRecord != null
                        && currentRecord.getLevel() != null
                        && currentRecord.getScore() != null) {
                    navEngine.getMapViewPanel().SetCenterXY(currentRecord.getLevel(), currentRecord.getScore());
                }
                break;
            }
            case 1006:
                if (resultCode == Activity.RESULT_OK) {
                    enterNaviView(this);
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * The back key does not reach the default handling, which would finish the activity. The
     * gesture controller decides what back means on the map.
     */
    @Override
    public void onBackPressed() {
        gestureHandler.updateState();
    }

    /**
     * The current layer is stopped before the layers are rebuilt for the new orientation and
     * finished afterwards, and the icon size is applied again.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        mapView.stopCurrentLayer();
        setupMapLayers(mapView.getRequestedMode());
        applyIconSize();
        mapView.finishCurrentLayer();
        super.onConfigurationChanged(newConfig);
    }

    /**
     * A fresh start builds everything. When the saved state is not null, or the application is not
     * initialized, the engine state is gone: the home screen finishes and the application
     * restarts, while other subclasses skip the setup.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppLogger.log("InitialLog", "PolnavMapActivity::onCreate");
        AppLogger.log(logTag, "PolnavMapActivity::onCreate");
        Log.i("NavigationService", "onCreate - PolnavMap");
        // The car mode listener is added before super.onCreate, so it is registered even on the
        // restart path.
        AndroidAutoCarModeReceiver.getInstance().addCarModeListener(this);
        super.onCreate(savedInstanceState);

        if (savedInstanceState == null && application.isInitialized()) {
            locationClient = LocationServices.getFusedOrientationProviderClient(this);
            locationExecutor = Executors.newSingleThreadExecutor();
            // Converts each provider heading to true north by adding the declination at the last
            // GPS fix. Readings are dropped until a fix exists.
            locationCallback = new DeviceOrientationListener() {
                private void applyHeading(float heading) {
                    applyDeviceHeading(heading);
                }

                @Override
                public void onDeviceOrientationChanged(@NonNull DeviceOrientation orientation) {
                    if (MobileApplication.getInstance() == null) {
                        return;
                    }
                    GpsSetup gpsSetup = MobileApplication.gpsSetup;
                    if (gpsSetup == null) {
                        return;
                    }
                    if (gpsSetup.getLastLocation() == null) {
                        return;
                    }
                    // Example: a heading of 355 plus a declination of 7 gives 362, which becomes
                    // 2.
                    float trueHeading = orientation.getHeadingDegrees()
                            + getMagneticDeclination(MobileApplication.gpsSetup.getLastLocation());
                    if (trueHeading >= 360f) {
                        trueHeading -= 360f;
                    } else if (trueHeading < 0f) {
                        trueHeading += 360f;
                    }
                    // Only a change of 2 degrees or more updates the target. The difference is not
                    // wrapped, so 359 after 1 counts as a 358 degree change and is accepted.
                    if (Math.abs(trueHeading - lastHeading) >= 2.0f) {
                        targetHeading = trueHeading;
                        lastHeading = trueHeading;
                    }
                }
            };
            screenOrientation = getResources().getConfiguration().orientation;
            itineraryManager = ItineraryManager.getInstance();
            dialogManager = DialogManager.getInstance();
            basicLayoutEnabled = false;
            setContentView(R.layout.map_activity);
            SurfaceView surfaceView = (SurfaceView) findViewById(R.id.surfaceViewMain);
            surfaceHolder = surfaceView.getHolder();
            surfaceHolder.addCallback(this);
            surfaceView.setOnTouchListener(this);
            surfaceView.setOnKeyListener(this);
            mapView = new MapControl(this);
            // The background looper for route callbacks; onDestroy quits it.
            handlerThread3 = new HandlerThread("Handler msg");
            handlerThread3.start();
            workerHandler = new Handler(handlerThread3.getLooper());
            mainHandler3 = new Handler();
            gestureHandler = new MapGestureController(this, this, mapView);
            // The first argument is the tick interval; each tick calls onTimeout on this activity.
            periodicTimer = new CountdownTimer(1000, this);
            navigationTracker = TrafficManager.getInstance();
            navigationTracker.start(this, this);
            BillingClientManager.getInstance().addAcknowledgeListener(this);
            application.setCurrentActivity(this);
            MobileApplication.getInstance().addNetworkListener(networkReceiver);
            NavigationState naviState = NavigationState.getInstance();
            naviState.init(navEngine, this);
            MobileApplication.getInstance().addNetworkListener(naviState.connectivityReceiver);
            ItineraryManager.getInstance().setActivityHost(navEngine);
            // An itinerary is created here if none exists, so the managers and dialogs below
            // always find a working one.
            if (ItineraryManager.getInstance().getWorkingItinerary() == null) {
                ItineraryManager.getInstance().createNewItinerary();
            }
            // The offline speech engine is used only when its resource is installed and selected.
            // Otherwise the standard text-to-speech controller starts.
            if (SherpaOnnxTtsController.getInstance().isResourceReady() && SherpaOnnxTtsController.getInstance().isSelected()) {
                SherpaOnnxTtsController.getInstance().init(this);
            } else {
                TextToSpeechController.getInstance().init(this);
            }
            SmartPOISearch.INSTANCE.loadTokens(this);
            ItinerarySharingManager.INSTANCE.startTimer(this);
            return;
        }
        // The native engine was released while Android kept this activity state: restart.
        if (this instanceof HomeActivity) {
            finish();
            Log.e("GUIDABLE", "PolnavMapActivity: restartApplication()");
            application.restartApplication();
        }
    }

    /**
     * The handler thread is quit before super.onDestroy, so no new route callback is dispatched
     * while the activity is torn down.
     */
    @Override
    protected void onDestroy() {
        if (handlerThread3 != null) {
            handlerThread3.quit();
        }
        super.onDestroy();
        AppLogger.log(logTag, "PolnavMapActivity::onDestroy");
        if (mapView != null) {
            mapView.detachActivity();
        }
        if (gestureHandler != null) {
            gestureHandler.stopGestures();
        }
        if (timeoutCounter != null) {
            timeoutCounter.cancel();
        }
        MobileApplication.getInstance().removeNetworkListener(networkReceiver);
        ServerApiManager.getInstance().removeListener(this);
        if (navigationTracker != null) {
            navigationTracker.removeListener(this);
        }
        if (surfaceHolder != null) {
            surfaceHolder.removeCallback(this);
        }
        // An open truck dialog in truck mode with a car connected is closed, and its pending flag
        // is cleared a second later.
        if (PolnavAndroidApplication.getInstance() != null
                && PolnavAndroidApplication.getInstance().getRoutePlanner() != null
                && PolnavAndroidApplication.getInstance().getRoutePlanner().IsTruckMode()
                && AndroidAutoManager.getInstance().isConnected2()) {
            if (truckRouteDialog != null && truckRouteDialog.isShowing()) {
                new Handler(getMainLooper()).postDelayed(() -> resetTruckAlertOnDestroy(), 1000L);
                truckRouteDialog.dismiss();
            }
        }
    }

    /**
     * Undoes the onResume registrations in turn: orientation updates, graphics, map updates,
     * listeners, the periodic timer and the dialog manager.
     */
    @Override
    protected void onPause() {
        super.onPause();
        AppLogger.log(logTag, "onPause");
        stopOrientationUpdates();
        Log.i("NavigationService", "onPause - PolnavMapAct");
        navEngine.stop_graphics();
        navEngine.set_enable_map_update(null, null);
        ListenerManager instance = ListenerManager.getInstance();
        Log.e("GUIDABLE", "PolnavMapActivity: onPause() : removeGuidaleListener(this)");
        instance.removeGuidaleListener(this);
        instance.removeRouteListener(this);
        ShareLocationManager.getInstance().removeListener(this);
        periodicTimer.stop();
        navEngine.set_dialog_manager(null, null);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        AppLogger.log(logTag, "onRestart");
    }

    /**
     * Rebinds the engine and listeners, applies the intent, and then shows at most one startup
     * dialog. It also saves the speech purchase state, schedules the advertisement and billing
     * sync, and finally checks for a shared-location request.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // The forced size change makes the engine take the surface size again when it is rebound
        // below or in surfaceChanged.
        navEngine.setForceChangeMapSize(true);
        if (surfaceReady) {
            navEngine.set_surface(null, surfaceHolder.getSurface());
            navEngine.start_graphics();
        }
        itineraryManager = ItineraryManager.getInstance();
        mapStateManager = FcdManager.getInstance();
        mapStateManager.setNaviSession(navEngine);
        // Traffic areas are requested only when the known API version is out of date.
        if (!ServerApiManager.getInstance().isApiVersionUpToDate()) {
            requestTrafficAreas();
        }
        ListenerManager listenerManager = ListenerManager.getInstance();
        navEngine.set_listener_manager(null, listenerManager);
        listenerManager.putGuidaleListener(this);
        listenerManager.putRouteListener(this);
        // The map update listener is set before setMapActionByBundles, so the redraws in
        // checkBundle reach this activity.
        navEngine.set_enable_map_update(null, this);
        setMapActionByBundles();
        mapView.refreshActiveLayer();
        mapView.resumeMapView();
        mapView.hideNaviOverlay();
        mapView.refreshCurrentLayer();
        setupDialogManager();
        periodicTimer.start();

        // An enabled realtime tracker first asks whether to keep it running; its answer calls
        // start. When it is disabled, start runs at once.
        RealtimeTrackerManager realtimeTrackerManager = RealtimeTrackerManager.INSTANCE;
        if (realtimeTrackerManager.isEnabled()) {
            showRealtimeTrackerAlert();
        } else {
            realtimeTrackerManager.start(this);
        }

        ArrayList<String> purchasableList = new ArrayList<>();
        // Reset on every resume. Only the first home screen resume of the process asks
        // UpdateManager for pending downloads.
        pendingRequestType = 0;
        boolean isHome = this instanceof HomeActivity;
        if (isHome && !purchaseDialogShown) {
            pendingRequestType = UpdateManager.getInstance().collectDownloadIds(purchasableList);
        }

        // Decides whether the user is entitled to offline speech. The two voice products count
        // when their availability is not 0, and three other purchases count too. Entitlement
        // without the installed resource keeps ttsUpdateChecked false, so type 2 shows the speech
        // download dialog instead of dialog 24.
        if (!ttsUpdateChecked) {
            PurchaseInfo ttsInfo = PurchaseInfoManager.getInstance().getPurchaseInfo().findByUniqueName("tts_chinese_NUANCE");
            boolean isTTS = ttsInfo.getRecord() != null
                    && ttsInfo.getPrimaryItem().getPurchase().getAvailability().intValue() != 0;
            if (!isTTS) {
                PurchaseInfo isttsInfo = PurchaseInfoManager.getInstance().getPurchaseInfo().findByUniqueName("tts_chinese_ISTTS");
                isTTS = isttsInfo.getRecord() != null
                        && isttsInfo.getPrimaryItem().getPurchase().getAvailability().intValue() != 0;
                if (!isTTS && (PurchaseInfoManager.getInstance().hasNuancePurchase()
                        || PurchaseInfoManager.getInstance().isFeature22Purchased()
                        || PurchaseInfoManager.getInstance().hasPremiumForever())) {
                    isTTS = true;
                }
            }
            boolean isTTSResourceReady = SherpaOnnxTtsController.getInstance().isResourceReady();
            if (isTTS && !isTTSResourceReady) {
                ttsUpdateChecked = false;
            } else {
                ttsUpdateChecked = true;
            }
        }

        // At most one startup dialog appears, in this order: the first-start voice prompt, the
        // update notices by pendingRequestType, and finally the low-storage notice.
        if (isHome && !welcomeShown && !UpdateManager.getInstance().isSoundFileExists()) {
            welcomeShown = true;
            showDialogById(9);
        } else if (pendingRequestType == 1 && shouldNotifyUpdate()) {
            purchaseDialogShown = true;
            showDialogById(8);
        } else if (pendingRequestType == 2) {
            purchaseDialogShown = true;
            if (!ttsUpdateChecked) {
                showSherpaOnnxTtsUpdateDialog();
            } else {
                showDialogById(24);
            }
        } else if (pendingRequestType == 3) {
            purchaseDialogShown = true;
            showDialogById(25);
        } else if (UpdateManager.getInstance().hasReservedSpace()) {
            UpdateManager.getInstance().markStorageChecked();
            showDialogById(30);
        }

        checkServiceExpiration();

        // Once the speech check is done and the resource is installed, the NUANCE voice record
        // gets rank 0, and score 1 when available, and is written back.
        if (ttsUpdateChecked && SherpaOnnxTtsController.getInstance().isResourceReady()) {
            PurchaseInfo ttsInfo = PurchaseInfoManager.getInstance().getPurchaseInfo().findByUniqueName("tts_chinese_NUANCE");
            ScheduleEntry schedule = ttsInfo.getRecord();
            if (schedule != null) {
                schedule.setRank(0);
                if (ttsInfo.getPrimaryItem().getPurchase().getAvailability().intValue() != 0) {
                    schedule.setScore(1);
                }
                DatabaseManager.getInstance().getPurchaseDataDao().insertOrReplace(schedule);
            }
        }

        // The advertisement target is set 100 ms later on the main looper. An impression is
        // recorded only when the map accepts the target, so the same ad is not counted twice.
        mainHandler3.postDelayed(new Runnable() {
            @Override
            public void run() {
                AdvertisingManager advertisingManager = AdvertisingManager.getInstance();
                if (advertisingManager.hasSelection() && !advertisingManager.isShown()) {
                    String adUrl = advertisingManager.getSelectedUrl();
                    if (mapView.setNaviTarget(adUrl)) {
                        advertisingManager.recordImpression();
                    }
                }
            }
        }, 100L);

        mapView.updateCompass();
        mapView.refreshActiveLayer();
        mapView.resetLayers();
        applyIconSize();
        if (isMovingInMapView()) {
            restartIdleTimer();
        }
        mapView.refreshMapLayer();

        // In navi view without a route, the store database sync runs on the worker thread instead
        // of blocking the UI.
        if (getMapView().getCurrentMode().equals("NaviView")
                && !PolnavAndroidApplication.getInstance().getRoutePlanner().HasRoute()) {
            workerHandler.post(new Runnable() {
                @Override
                public void run() {
                    Log.d("BillingClientManager", "PolnavMapActivity: onResume(): Start Sync PlayStore ...");
                    AppLogger.log("InitialLog", "BillingClient: PolnavMapActivity: onResume(): Start Sync PlayStore ...");
                    BillingClientManager.getInstance().testSyncDb();
                }
            });
        }

        CloudSyncManager.getInstance().startSync();
        // No share check while the request state is already finished.
        if (locationShareState.isEnabled()) {
            return;
        }
        // A share that is not a map link cannot be parsed: a toast explains it, and the request is
        // marked finished.
        if (!ShareLocationManager.getInstance().isGoogleMapsLink()) {
            Toast.makeText(this, R.string.invalid_location_share_hint_toast, Toast.LENGTH_LONG).show();
            locationShareState.setEnabled(true);
            return;
        }
        // Listening before the parse starts: a link whose text holds the coordinate is answered at once.
        ShareLocationManager.getInstance().setListener(this);
        // When a pending share is being parsed, a loading dialog waits for the share callbacks.
        // Otherwise an already stored request is offered directly.
        if (ShareLocationManager.getInstance().checkPendingRequest(this, findViewById(android.R.id.content).getRootView())) {
            shareRequestDialog = DialogHelper.createLoadingDialog(this, R.string.navi_location_share_loading_dialog_title);
            DialogHelper.showDialog(this, shareRequestDialog);
        } else {
            checkAppNaviRequest();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        AppLogger.log(logTag, "onStart");
    }

    @Override
    protected void onStop() {
        super.onStop();
        AppLogger.log(logTag, "onStop");
    }

    /**
     * Every touch is consumed. A locked map ignores it, and otherwise selection modes 3 and 4 fall
     * back to 0 and 2 before the gesture controller handles it.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (navEngine.getCommonConfigures().isMapLocked()) {
            return true;
        }
        if (itineraryManager.getSelectedMode() == 3) {
            itineraryManager.setSelectedMode(0);
        }
        if (itineraryManager.getSelectedMode() == 4) {
            itineraryManager.setSelectedMode(2);
        }
        restartIdleTimerOnTouch(event);
        gestureHandler.onTouch(v, event);
        return true;
    }

    @Override
    public void onShareCancelled() {
        if (shareRequestDialog != null && shareRequestDialog.isShowing()) {
            DialogHelper.dismissDialog(this, shareRequestDialog);
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ToastManager.getInstance().showResToastWithDuration(PolnavMapActivity.this, R.string.navi_location_share_time_out, Toast.LENGTH_LONG);
            }
        });
    }

    /**
     * Loads the traffic areas once per process from the stored server response. Each area's
     * lower-left and upper-right corners become a coverage zone. Only a non-empty list marks the
     * areas loaded; an empty list or a JSON error leaves them unloaded, so a later call can try
     * again.
     */
    @Override
    public void onTrafficAreasReady() {
        if (ServerApiManager.getInstance().isApiVersionUpToDate()) {
            if (!ServerApiManager.getInstance().areTrafficAreasLoaded()) {
                String areaString = ServerApiManager.getInstance().getTrafficResponse();
                if (areaString != null) {
                    try {
                        JSONArray areasArray = new JSONObject(areaString).getJSONArray("trafficAreas");
                        // The loaded flag and the cleared mismatch are set only after every zone
                        // has been created.
                        if (areasArray.length() > 0) {
                            for (int i = 0; i < areasArray.length(); i++) {
                                JSONObject area = areasArray.getJSONObject(i);
                                navEngine.createCoverageZone(area.getString("areaName"), area.getInt("lngLL"),
                                        area.getInt("latLL"), area.getInt("lngUR"), area.getInt("latUR"));
                            }
                            ServerApiManager.getInstance().setTrafficAreasLoaded(true);
                            TrafficManager.getInstance().setAreaMismatch(false);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else if (ServerApiManager.getInstance().hasRequestFailed()) {
            // A failed version request shows dialog 34 on the UI thread and clears the failure
            // flag, so the dialog appears once per failure.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showDialogById(34);
                }
            });
            ServerApiManager.getInstance().setRequestFailed(false);
        }
    }

    /**
     * Saves the selected point as the current record and opens the destination editor, where the
     * user picks its position in the itinerary. An unroutable point resets the planner and shows
     * dialog 18.
     */
    protected void setRouteByInsert() {
        AppLogger.log(logTag, "setRouteByInsert");
        if (canRouteToSelected()) {
            saveSelectedRecord();
            Bundle extras = new Bundle();
            extras.putInt("TopActionBarId", R.string.itinerary_edit);
            extras.putString("list_item_adapter_context_name", ListItemAdapterContext.modifyItineraryDestinationEditContextName);
            navigator.startActivityWithBundleAndFlags(this, extras, ActivityLauncher.ITINERARY_INSERT_DESTINATION_EDIT_CLASS_NAME, 67108864);
        } else {
            navEngine.getRoutePlanner().Reset();
            showDialogById(18);
        }
    }

    /**
     * Route bar data may come from a non-UI thread, so the navi state is restored on the UI
     * thread.
     */
    @Override
    public void onRouteBarData(final Bundle extras) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mapView.restoreNaviState(extras);
            }
        });
    }

    /**
     * Binds the engine to the new surface and starts drawing. Layers and the engine size are reset
     * only when the size changed. For example, a rotation from 1080x1920 to 1920x1080 differs from
     * the stored size and triggers change_size, while a repeated call with the same size only
     * redraws.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        AppLogger.log(logTag, "PolnavMapActivity::surfaceChanged format=" + format
                + ", width=" + width + ", height=" + height);
        navEngine.set_surface(null, holder.getSurface());
        navEngine.start_graphics();
        if (MobileApplication.surfaceWidth != width || MobileApplication.surfaceHeight != height
                || navEngine.getWidthScale() != width || navEngine.getHeightScale() != height) {
            MobileApplication.surfaceWidth = width;
            MobileApplication.surfaceHeight = height;
            mapView.resetLayers();
            navEngine.change_size(width, height);
        }
        navEngine.redraw();
        // The map layer refresh is posted, so it runs after this callback returns.
        mainHandler3.post(new Runnable() {
            @Override
            public void run() {
                mapView.refreshMapLayer();
            }
        });
    }

    /**
     * Only the flag is set here; the engine is bound later in surfaceChanged.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        AppLogger.log(logTag, "PolnavMapActivity::surfaceCreated");
        surfaceReady = true;
    }

    /**
     * Once the flag is cleared, onResume no longer binds the engine to a surface that is gone.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        AppLogger.log(logTag, "PolnavMapActivity::surfaceDestroyed");
        surfaceReady = false;
    }

    public void onDisconnectAndroidAuto() {
        Log.i("GUIDABLE", "PolnavMapActivity:disconnectAndroidAuto()");
        exitApplication();
    }

    /**
     * The pending flag is cleared after the call, so the restore is attempted once per request.
     */
    public void checkIncompleteRoute() {
        if (navEngine.getCommonConfigures().isIncompleteRoutePending()) {
            calculateIncompleteRoute();
            navEngine.getCommonConfigures().setIncompleteRoutePending(false);
        }
    }

    /**
     * Links the map selection to a history record with the same name, type and coordinates. The
     * id, version and category are copied into the selection. Records with status 2 (new) or 3
     * (recycled) then take the selection's full contents, and the record becomes the itinerary's
     * current record.
     */
    public void saveSelectedRecord() {
        PoiMarker selected = mapView.getSelectedRecord();
        PoiMarker record = navEngine.findOrCreateNamedRecord(selected.getAddress(), selected.getIndex(),
                selected.getSortOrder(), selected.getPriority());
        selected.setId(record.getId());
        selected.setVersion(record.getVersion());
        selected.setCategory(record.getCategory());
        if (record.getStatus() == 2 || record.getStatus() == 3) {
            record.copyFrom(selected);
            record.setUpdatedAt(new Date());
            DatabaseManager.getInstance().getRecordDao().insertOrReplace(record);
        }
        AwsBackupManager.getInstance().markBackupComplete("History");
        itineraryManager.setCurrentRecord(record);
    }

    /**
     * onFinish2 runs before the calculation: it stops any simulation and drops an existing route,
     * so the new destination becomes the only via.
     */
    public void setRouteDestination(int lng, int lat) {
        MultiRouteManager.getInstance().startRoute(new MultiRouteManager.RouteFlowCallback() {
            @Override
            public void onStart() {
                // The destination feature is created from the lng and lat passed in. Any
                // simulation and existing route are cleared, so the destination becomes the only
                // via.
                Polnav6.CSdkFeature destFea = navEngine.getDbFinder().CreateCoordinateFeature(lng, lat);
                if (navEngine.getNaviEngine().IsSimulate()) {
                    navEngine.stopDemo();
                }
                if (navEngine.getRoutePlanner().HasRoute()) {
                    navEngine.getRoutePlanner().Reset();
                }
                navEngine.getRoutePlanner().AddVia(destFea);
            }

            @Override
            public void onCancel() {
                if (PolnavMapActivity.this instanceof HomeActivity) {
                    mainHandler3.post(refreshRunnable);
                }
            }

            @Override
            public void onError(int routeResult) {
            }

            @Override
            public void onResult(boolean success, int routeResult) {
                // Success starts the itinerary from the map selection, which saveSelectedRecord
                // stored before the route was requested.
                if (success) {
                    navEngine.getCommonConfigures().setRouteIndex(0);
                    itineraryManager.startItineraryFromRecord(getMapView().getSelectedRecord());
                } else {
                    itineraryManager.resetNavigation();
                    DialogHelper.dismissDialog(PolnavMapActivity.this, DialogManager.getInstance().getAlertDialog(1));
                    if (!navEngine.getRoutePlanner().IsInterruptRouteCalculate()) {
                        showRouteFailure(routeResult);
                    }
                }
            }

            @Override
            public void onFinish2() {
            }

            @Override
            public void onComplete(boolean success) {
                // Like the home and office flows, onComplete enters navi view on the UI thread
                // unless the route choice screen is shown.
                navEngine.getCommonConfigures().setRouteFinished(true);
                if (success) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!MultiRouteManager.getInstance().showMultiRouteIfNeeded(PolnavMapActivity.this)) {
                                enterNaviView(PolnavMapActivity.this);
                            }
                        }
                    });
                }
            }
        }, this, getWorkerHandler());
    }

    /**
     * A change of car mode ends the car display on the map, on the UI thread.
     */
    @Override
    public void onCarModeChanged() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mapView.onCarDisplayEnded(true);
            }
        });
    }

    public void setScreenOrientation(int newOrientation) {
        screenOrientation = newOrientation;
    }

    @Override
    public void onIdle() {
    }

    /**
     * Routes to the home favourite (favourite type 9) after dropping any current navigation.
     * Dialog 18 is shown when the point cannot be routed to.
     */
    public void goToHome() {
        homeRecord = createRecordOfFavoriteMyHome((PoiItem) DatabaseManager.getInstance().getFavoriteDao()
                .queryBuilder().where(FavoriteDao.Properties.type.eq(9)).limit(1).unique());
        if (itineraryManager != null) {
            itineraryManager.resetNavigation();
        }
        if (canRouteTo(homeRecord)) {
            setHomeDestination(homeRecord.getLevel(), homeRecord.getScore());
        } else {
            showDialogById(18);
        }
    }

    /**
     * Returning false passes every key to the view's default handling.
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        return false;
    }

    /**
     * Holds the activity weakly, so queued progress messages do not keep a destroyed activity
     * alive; messages that arrive after it is gone are dropped.
     */
    private static class DialogHandler extends Handler {
        private final WeakReference<PolnavMapActivity> reference;

        DialogHandler(PolnavMapActivity activity) {
            reference = new WeakReference<>(activity);
        }

        /**
         * Locks the activity to the orientation it shows now. A rotation during routing would
         * otherwise recreate it. On a device whose natural orientation is landscape, the rotation
         * is moved one step first, so rotation 0 maps to landscape.
         */
        public void applyOrientation(Activity activity) {
            if (activity == null) {
                return;
            }
            WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
            int rotation = wm != null ? wm.getDefaultDisplay().getRotation() : 0;
            Configuration config = activity.getResources().getConfiguration();
            if (((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180)
                    && config.orientation == Configuration.ORIENTATION_LANDSCAPE)
                    || ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270)
                    && config.orientation == Configuration.ORIENTATION_PORTRAIT)) {
                // natural orientation of the device is landscape (tablet)
                rotation = (rotation + 1) % 4;
            }
            if (rotation == Surface.ROTATION_0) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else if (rotation == Surface.ROTATION_90) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else if (rotation == Surface.ROTATION_180) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
            } else if (rotation == Surface.ROTATION_270) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
            }
        }

        /**
         * Gives orientation control back to the sensor and user settings.
         */
        public void resetOrientation(Activity activity) {
            if (activity == null) {
                return;
            }
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }

        @Override
        public void handleMessage(Message inputMessage) {
            PolnavMapActivity activity = reference.get();
            if (activity == null) {
                return;
            }
            int what = inputMessage.what;
            // Message 1 updates the progress dialog. Progress 0 locks the orientation and shows
            // it; progress above the maximum closes it and unlocks. Message 22 only closes the
            // dialog.
            if (what == 1) {
                DialogHelper.ProgressDialog2 progress = (DialogHelper.ProgressDialog2) inputMessage.obj;
                progress.setProgress(inputMessage.arg1);
                if (inputMessage.arg1 == 0) {
                    applyOrientation(activity);
                    DialogHelper.showDialog(activity, progress);
                } else if (inputMessage.arg1 > progress.getMaxProgress()) {
                    DialogHelper.dismissDialog(activity, progress);
                    resetOrientation(activity);
                }
            } else if (what == 22) {
                DialogHelper.dismissDialog(activity, (DialogHelper.ProgressDialog2) inputMessage.obj);
            }
        }
    }

    /**
     * Sets networkChanged on connectivity broadcasts. Wi-Fi or loss of connection flag every time.
     * A mobile connection flags only the first broadcast after the connected field was reset, so
     * repeated mobile broadcasts flag once.
     */
    private static class NetworkReceiver implements MobileApplication.NetworkListener {
        /**
         * True until a mobile connection has been reported; reset whenever there is no mobile
         * network info or no usable connection.
         */
        private boolean connected = true;

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo wifiInfo = null;
                NetworkInfo networkInfo = null;
                if (conMgr != null) {
                    wifiInfo = conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                    networkInfo = conMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                }
                // Without any mobile network info, the next mobile connection counts as new.
                if (networkInfo == null) {
                    connected = true;
                }
                if (wifiInfo != null && wifiInfo.isAvailable() && ConnectionUtils.isNetworkConnected(context)) {
                    networkChanged = true;
                } else if (networkInfo != null && networkInfo.isAvailable() && ConnectionUtils.isNetworkConnected(context)) {
                    // Example: two mobile broadcasts in a row. The first sets networkChanged and
                    // clears connected, and the second changes nothing.
                    if (connected) {
                        connected = false;
                        networkChanged = true;
                    }
                } else {
                    connected = true;
                    networkChanged = true;
                }
            }
        }
    }

    /**
     * The idle timer from restartIdleTimer; the ticks do nothing.
     */
    private class MyCounter extends CountDownTimer {
        public MyCounter(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        /**
         * After ten idle seconds in map view, with no routing in progress and no event POI
         * selected, the home activity is started.
         */
        @Override
        public void onFinish() {
            boolean isMapView = "MapView".equals(mapView.getCurrentMode());
            if (!navEngine.getCommonConfigures().isRouting() && !isEventPoiSelected() && isMapView) {
                navigator.startHomeActivity(PolnavMapActivity.this);
            }
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }
    }
}
