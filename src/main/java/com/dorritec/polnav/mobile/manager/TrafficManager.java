/*
 * Singleton that connects the navigation engine's traffic features to the app. It checks whether
 * traffic is purchased and switched on, downloads the traffic grid files the engine asks for, and
 * turns the engine's bar graph into route bar data for car listeners. The engine's traverse
 * callback queues one request message per file, and five worker threads drain that queue, fetch
 * each file, write it to disk, hand it back to the engine for parsing and then notify listeners.
 * An update timer restarts a twenty-minute countdown whenever no fetch is pending; if the
 * countdown ends first, the data is marked expired and listeners are refreshed. Route bar updates
 * reach listeners only after start or attach, and the engine callbacks are registered by
 * startTraffic or startTrafficOnce.
 */
package com.dorritec.polnav.mobile.manager;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.googlecode.javacpp.FloatPointer;
import com.googlecode.javacpp.IntPointer;
import com.googlecode.javacpp.WCharPointer;
import com.dorritec.polnav.mobile.R;
import com.dorritec.polnav.mobile.androidAuto.AndroidAutoManager;
import com.dorritec.polnav.mobile.app.MobileApplication;
import com.dorritec.polnav.mobile.app.PolnavAndroidApplication;
import com.dorritec.polnav.mobile.comm.CountdownTimer;
import com.dorritec.polnav.mobile.jni.Polnav6;
import com.dorritec.polnav.mobile.purchase.PurchaseItem;
import com.dorritec.polnav.mobile.quickdialog.Config;
import com.dorritec.polnav.mobile.util.DownloadUtil;
import com.dorritec.polnav.mobile.util.ResourceHelper;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import kotlin.Unit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Traffic manager
 */
// tmc & route bar
public class TrafficManager implements listeners.RouteBarNotifier, CountdownTimer.TimeoutListener {
    /**
     * Bundle keys filled by buildRouteBarBundle and read by each CarCallback in onRouteBarData.
     */
    public static final String KEY_ROUTE_BAR_COLOR_ARRAY = "key_traffic_route_bar_color_array";
    public static final String KEY_ROUTE_BAR_CAR_GRID_POSITION = "key_traffic_route_bar_car_grid_position";
    public static final String KEY_ROUTE_BAR_FLAG_DISTANCE = "key_traffic_route_bar_flag_distance";
    public static final String KEY_ROUTE_BAR_SHOW_FLAG = "key_traffic_route_bar_show_flag";

    private static final String TAG = "t1";
    /**
     * Starts at 1, so the first refresh timer timeout takes it to 0 and sets finished.
     */
    private int eventIndex = 1;

    /**
     * Tick interval of the retry countdown started in restartCountDown.
     */
    private static final int REFRESH_INTERVAL_MS = 60 * 1000;
    /**
     * Length of the retry countdown: if no download result clears fetchPending within this time,
     * RefreshTimer.onFinish marks the data expired.
     */
    private static final int COUNTDOWN_MS = 20 * 60 * 1000;

    /**
     * Status codes returned by getTrafficStatus and switched on in showStatusToast. Several values
     * are shared with the public constants below (2 and 5), so one switch can use only one name
     * for each value.
     */
    private static final int STATE_UNKNOWN = 0;
    private static final int STATE_SWITCHED_OFF = 1;
    private static final int STATE_NO_ROUTE = 2;
    private static final int STATE_NO_DATA = 3;
    private static final int STATE_DISCONNECTED = 4;
    private static final int STATE_MAP_UNSUPPORTED = 5;
    private static final int STATE_AREA_MISMATCH = 6;
    private static final int STATE_TRE_WAIT = 7;
    private static final int STATE_TRE_WAIT_ALT = 8;

    /**
     * Public names for status values. STATE_NO_NETWORK and STATE_SCALE_MISMATCH are the ones
     * getTrafficStatus and showStatusToast use.
     */
    public static final int STATE_OFF = 1;
    public static final int STATE_NO_NETWORK = 2;
    public static final int STATE_SCALE_MISMATCH = 5;

    /**
     * Results of getWarningState: STATE_WARNING when traffic is enabled and no problem flag is
     * set, otherwise STATE_NONE.
     */
    public static final int STATE_ON = 1;
    public static final int STATE_NONE = 0;
    public static final int STATE_WARNING = 3;

    /**
     * Interval of refreshTimer, whose timeouts count eventIndex down.
     */
    private static final int TIMER_INTERVAL_MS = 60 * 1000;
    private static final int DEFAULT_SCALE_LIMIT = 5;
    public static final float DEFAULT_ZOOM_THRESHOLD = 38.0f;
    public static final float MAX_EVENT_SIZE = 200.0f;
    public static final float DEFAULT_DISTANCE = 40000.0f;

    /**
     * Built once in the constructor and ending in "?", so trafficGridCallback appends each remote
     * file name as the query part.
     */
    private final String serverUrl;
    /**
     * XML file loaded into the TMC reporter by initTmcReporter before the event list is built.
     */
    private final String emptyTmcInfoPath = MobileApplication.DATA_PATH + "TMC/EMPTYRDSTMCInfo.xml";
    /**
     * Receivers of route bar data, refresh and idle notifications. Duplicates are allowed, so a
     * listener added twice is called twice.
     */
    private final List<listeners.CarCallback> listeners;

    private static TrafficManager instance;
    /**
     * Created lazily by getEvents; each TrafficEvent reads its data through it, so it must be set
     * before any event getter runs.
     */
    private Polnav6.CTmcReporter tmcReporter = null;
    private CountdownTimer refreshTimer = null;
    /**
     * Set when the countdown restarts with TMC on, and cleared when a download result is handled.
     * While it is true, the update timer does not restart the countdown, so the countdown can run
     * out.
     */
    private boolean fetchPending = false;
    /**
     * Set by RefreshTimer.onFinish and cleared by restartCountDown; getTrafficStatus and
     * getWarningState treat it as missing data.
     */
    private boolean timerExpired = false;
    /**
     * Allows one notifyRefresh per cycle: the first handled download result clears it, and
     * countdown expiry sets it again.
     */
    private boolean autoRefreshAllowed = true;
    /**
     * Makes RefreshTimer.onFinish notify listeners at most once for each countdown restart.
     */
    private boolean canRefresh = true;

    boolean trafficOverride = false;


    /**
     * Download requests queued by trafficGridCallback and taken by DownloadWorker. The workers
     * also lock on this list so that the size check, read and remove happen as one step.
     */
    private final List<Message> pendingMessages = Collections.synchronizedList(new ArrayList<Message>());
    private Thread[] workerThreads = null;
    private boolean finished = false;
    private RefreshTimer countDownTimerUnused = null;
    private boolean refreshing = false;
    private boolean firstRun = true;
    private RefreshTimer countDownTimer = null;
    private CountdownTimer updateTimer = null;
    private boolean started = false;
    private int requestCount = 0;
    private int unusedCounter = 0;
    private int errorCount = 0;
    private int successCount = 0;
    private int unusedCount = 0;
    private boolean routeBarReady = true;
    private boolean attached = false;
    private int totalEventCount = 0;
    private boolean scaleMismatch = false;
    private boolean areaMismatch = false;
    private boolean treWaiting = false;
    /**
     * Gray used for route bar cells when TMC is off or the engine returns black for a cell.
     */
    private final int neutralColor = Color.rgb(128, 128, 128);

    private final List<TrafficEvent> events = new ArrayList<TrafficEvent>();
    /**
     * Starts the refresh timer; it is posted to the main thread by scheduleRefresh and
     * startTrafficOnce.
     */
    private final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            getRefreshTimer(TrafficManager.this).start();
        }
    };

    // counts down the event index on each refresh timeout, finished when it reaches zero
    private final CountdownTimer.TimeoutListener refreshTimeoutListener = new CountdownTimer.TimeoutListener() {
        @Override
        public void onTimeout(CountdownTimer timer) {
            TrafficManager t = TrafficManager.this;
            setEventIndex(t, getEventIndex(t) - 1);
            if (getEventIndex(TrafficManager.this) == 0) {
                setFinished(TrafficManager.this, true);
            }
        }
    };

    /**
     * The timers and worker threads start here, so the first getInstance call launches background
     * work. The workers poll the request queue from then on, even before any engine callback is
     * registered.
     */
    private TrafficManager() {
        updateTimer = new CountdownTimer(1000, this);
        updateTimer.start();
        serverUrl = ServerApiManager.getInstance().getRequestUrl(5) + "?";
        listeners = new ArrayList<listeners.CarCallback>();
        initRefreshTimer();
        startWorkerThreads();
    }

    /**
     * Uses the same three purchase conditions as isTrafficPurchased. It first registers "Nothing",
     * then registers the product's last segment when traffic is enabled and "Nothing" again
     * otherwise. For example, the product id gives "taiwan.ct".
     */
    private void updateSubscriptionState() {
        PolnavAndroidApplication.getInstance().addPurchaseRegion("Nothing");
        // Determine if TMC is purchased
        PurchaseItem item = PurchaseInfoManager.getInstance().getPurchaseInfo().findItem("taiwan_rm_rtti_sub_1y_taiwan.ct");
        // Traffic is enabled by a purchased subscription item, by
        // hasPremiumForever, or by isFeature22Purchased.
        boolean enableTraffic =
                ((item != null && item.isPurchased()) || PurchaseInfoManager.getInstance().hasPremiumForever()) ||
                        PurchaseInfoManager.getInstance().isFeature22Purchased();
        if (enableTraffic) {
            String productAttrib = getLastSegment("taiwan_rm_rtti_sub_1y_taiwan.ct");
            PolnavAndroidApplication.getInstance().addPurchaseRegion(productAttrib);
        } else if (PolnavAndroidApplication.getInstance() != null) {
            PolnavAndroidApplication.getInstance().addPurchaseRegion("Nothing");
        }
    }

    /**
     * Does nothing unless traffic is purchased. When it is, the refresh is scheduled; if the TMC
     * config is also on, the current network state is recorded as traffic availability, and an
     * offline device turns traffic flow off and notifies listeners.
     */
    private void startTmcIfEnabled(Activity activity) {

        if (isTrafficPurchased()) {
            scheduleRefresh(activity);
            if (isTmcEnabled()) {
                boolean networkConnected = ConnectionUtils.isNetworkConnected(activity);
                PolnavAndroidApplication.getInstance().getCommonConfigures().setTrafficAvailable(networkConnected);
                if (!networkConnected) {
                    setTrafficFlowEnabled(false);
                }
            }
        }
    }

    /**
     * Loads the XML file into the engine's reporter, wraps each reporter index 0..count-1 in a
     * TrafficEvent, and sorts the events by distance. With a count of zero the list stays empty.
     */
    private void initTmcReporter() {
        WCharPointer tmcPath = new WCharPointer(emptyTmcInfoPath);
        tmcReporter = PolnavAndroidApplication.getInstance().getNaviEngine().GetTmcReporter();
        tmcReporter.UpdateXmlTmcW(tmcPath);
        totalEventCount = tmcReporter.GetTotalEventCount();
        events.clear();
        for (int index = 0; index < totalEventCount; index++) {
            events.add(new TrafficEvent(index));
        }
        sortEventsByDistance();
    }

    /**
     * The checks run in priority order: switch, then network, then expiry, then the other flags.
     * Since isDisabledByMode returns false, a scale mismatch is the first flag that can take
     * effect. For example, with TMC on, the network up, the timer not expired and treWaiting set,
     * the result is STATE_TRE_WAIT only if the scale matches and the map covers the zone. An
     * expired timer yields STATE_NO_DATA whatever the other flags are.
     */
    private int getTrafficStatus(Context context) {
        int state;
        if (!isTmcEnabled()) {
            state = STATE_SWITCHED_OFF;
        } else if (ConnectionUtils.isNetworkConnected(context)) {
            if (!timerExpired) {
                if (isDisabledByMode()) {
                    state = STATE_DISCONNECTED;
                } else if (scaleMismatch) {
                    state = STATE_SCALE_MISMATCH;
                } else if (!PolnavAndroidApplication.getInstance().getMapViewPanel().CheckOverlapCoverageZones()) {
                    state = STATE_AREA_MISMATCH;
                } else if (treWaiting) {
                    state = STATE_TRE_WAIT;
                } else {
                    state = STATE_NO_DATA;
                }
            } else {
                state = STATE_NO_DATA;
            }
        } else {
            state = STATE_NO_NETWORK;
        }
        return state;
    }

    /**
     * Creates the instance on the first call, which also starts timers and threads (see the
     * constructor).
     */
    public static TrafficManager getInstance() {
        if (instance == null) {
            instance = new TrafficManager();
        }
        return instance;
    }

    /**
     * Returns the text after the last underscore, or the whole string if there is none, because
     * lastIndexOf then returns -1 and the substring starts at 0.
     */
    private String getLastSegment(String tmcProductName) {
        return tmcProductName.substring(tmcProductName.lastIndexOf("_") + 1, tmcProductName.length());
    }

    private void initRefreshTimer() {
        refreshTimer = new CountdownTimer(TIMER_INTERVAL_MS, refreshTimeoutListener);
    }

    public boolean isStarted() {
        return started;
    }

    public boolean isZoomedInEnough() {
        // Uses the same threshold that applyTrafficSettings passes to
        // SetTrafficFlowDisableAboveScale.
        return (PolnavAndroidApplication.getInstance().getMapViewPanel().GetZoomScale() > 5.263157844543457);
    }

    public boolean isTreWaiting() {
        return treWaiting;
    }

    /**
     * Builds the event list from the reporter on the first call only. Later calls return the same
     * list without reloading it.
     */
    public List<TrafficEvent> getEvents() {
        if (tmcReporter == null) {
            initTmcReporter();
        }
        return events;
    }

    /**
     * Passes the purchase state to both traffic flow and the bar graph, and registers the grid
     * download callback and the bar data callback. Flow display is switched off unless Android
     * Auto is connected.
     */
    private void applyTrafficSettings() {
        PolnavAndroidApplication.getInstance().getNaviEngine().SetTrafficFlowEnabled(getInstance().isTrafficPurchased());
        PolnavAndroidApplication.getInstance().getNaviEngine().RegisterTraverseCB(trafficGridCallback);
        if (!AndroidAutoManager.getInstance().isConnected2()) {
            PolnavAndroidApplication.getInstance().getNaviEngine().SetShowTrafficFlow(false);
        }
        PolnavAndroidApplication.getInstance().getNaviEngine().SetTrafficFlowDisableAboveScale(5.263158F);
        PolnavAndroidApplication.getInstance().getNaviEngine().TrfBarGraph_SetEnable(getInstance().isTrafficPurchased());
        PolnavAndroidApplication.getInstance().getNaviEngine().TrfBarGraph_SetCallback(barGraphCallback);
        PolnavAndroidApplication.getInstance().getNaviEngine().TrfBarGraph_SetDistance(1000000, 1000);
    }

    private boolean isDisabledByMode() {
        return false;
    }

    /**
     * Creates five workers only if none exist. release nulls the array, so a later call would
     * create a fresh set.
     */
    private void startWorkerThreads() {
        if (workerThreads == null) {
            workerThreads = new Thread[5];
            for (int idx = 0; idx < workerThreads.length; ++idx) {
                DownloadWorker currentWorker = new DownloadWorker(idx);
                workerThreads[idx] = new Thread(currentWorker);
                workerThreads[idx].start();
            }
        }
    }

    private boolean isAttached() {
        return attached;
    }

    /**
     * Types 19 to 23 inclusive count as traffic events; any other value returns false.
     */
    private boolean isTrafficEventType(int type) {
        switch (type) {
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
                return true;
        }
        return false;
    }

    /**
     * Sends data only when the engine exists and the matching entry point has run: attach when
     * Android Auto is connected, otherwise start. Listeners get the bundle before the trip info
     * update, so an exception from that update does not stop delivery.
     */
    private void updateRouteBar() {
        if (PolnavAndroidApplication.getInstance() == null || PolnavAndroidApplication.getInstance().getNaviEngine() == null)
            return;
        if (AndroidAutoManager.getInstance().isConnected2()) {
            if (!isAttached()) {
                return;
            }
        } else if (!isStarted()) {
            return;
        }
        Bundle bundle = buildRouteBarBundle();
        for (listeners.CarCallback callback : listeners) {
            callback.onRouteBarData(bundle);
        }
        try {
            updateTripInfoIfNavigating();
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }

    /**
     * Asks the engine for one speed value per grid cell and converts each to a color through the
     * engine. A black result means the cell has no color and gets neutralColor. For example, with
     * a resolution of 3 and TMC off, the array is three gray entries. The same one-element
     * pointers are reused for every cell. With no engine, an empty Bundle is returned.
     */
    private Bundle buildRouteBarBundle() {
        IntPointer cr = new IntPointer(1);
        IntPointer cg = new IntPointer(1);
        IntPointer cb = new IntPointer(1);
        if (null != PolnavAndroidApplication.getInstance() && null != PolnavAndroidApplication.getInstance().getNaviEngine()) {
            FloatPointer traffic = PolnavAndroidApplication.getInstance().getNaviEngine().TrfBarGraph_GetData();
            int count = PolnavAndroidApplication.getInstance().getNaviEngine().TrfBarGraph_GetResolution();
            boolean showBar = isTmcEnabled();
            int[] colors = new int[count];
            for (int idx = 0; idx < count; ++idx) {
                int diameter = neutralColor;
                if (showBar) {
                    float speed = traffic.get(idx);
                    PolnavAndroidApplication.getInstance().getNaviEngine().TrfBarGraph_GetColor(speed, cr, cg, cb);
                    int red = cr.get();
                    int green = cg.get();
                    int blue = cb.get();
                    if (red != 0 || green != 0 || blue != 0) {
                        diameter = Color.rgb(red, green, blue);
                    }
                }
                colors[idx] = diameter;
            }
            int carPosition = PolnavAndroidApplication.getInstance().getNaviEngine().TrfBarGraph_GetCarPosition();
            int distance = PolnavAndroidApplication.getInstance().getNaviEngine().TrfBarGraph_GetDistance();
            boolean showFlag = PolnavAndroidApplication.getInstance().getNaviEngine().TrfBarGraph_IsApproachDestination();
            Bundle bundle = new Bundle();
            bundle.putIntArray(KEY_ROUTE_BAR_COLOR_ARRAY, colors);
            bundle.putInt(KEY_ROUTE_BAR_CAR_GRID_POSITION, carPosition);
            bundle.putInt(KEY_ROUTE_BAR_FLAG_DISTANCE, distance);
            bundle.putBoolean(KEY_ROUTE_BAR_SHOW_FLAG, showFlag);
            return bundle;
        }
        Log.i("624", "NULL == PolnavAndroidApplication.getInstance().getNaviEngine()");
        return new Bundle();
    }

    static int getErrorCount(TrafficManager t) {
        return t.errorCount;
    }

    static boolean isCanRefresh(TrafficManager t) {
        return t.canRefresh;
    }

    /**
     * Replaces any running countdown with a new twenty-minute one, so only one RefreshTimer is
     * active. It also re-arms canRefresh and clears the expired state. fetchPending is set only
     * when TMC is on.
     */
    private void restartCountDown() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        countDownTimer = new RefreshTimer((long) COUNTDOWN_MS, (long) REFRESH_INTERVAL_MS, RefreshTimer.MODE_RETRY);
        countDownTimer.start();
        if (isTmcEnabled()) {
            fetchPending = true;
        }
        timerExpired = false;
        canRefresh = true;
    }

    static boolean isAutoRefreshAllowed(TrafficManager t) {
        return t.autoRefreshAllowed;
    }

    static int getEventIndex(TrafficManager t) {
        return t.eventIndex;
    }

    /**
     * Reads each distance once into a map so that the sort does not query the reporter on every
     * comparison, then rebuilds the list in ascending distance order. Events with equal distance
     * come out in HashMap iteration order, which is unspecified.
     */
    private void sortEventsByDistance() {
        Map<TrafficEvent, Integer> map = new HashMap<TrafficEvent, Integer>();
        for (TrafficEvent event : events) {
            map.put(event, event.getDistance());
        }
        List<Entry<TrafficEvent, Integer>> entries = new ArrayList<Map.Entry<TrafficEvent,Integer>>(map.entrySet());
        // ascending by distance
        Collections.sort(entries, new Comparator<Entry<TrafficEvent, Integer>>() {
            public int compare(Entry<TrafficEvent, Integer> arg0, Entry<TrafficEvent, Integer> arg1) {
                return +arg0.getValue() - arg1.getValue();
            }
        });
        events.clear();
        for (Entry<TrafficEvent, Integer> i : entries) {
            events.add(i.getKey());
        }
    }

    /**
     * Holds only a reporter index. Every getter queries the reporter at call time, so the values
     * follow the reporter's current data, and the index must stay within its event count.
     */
    public class TrafficEvent {
        private int index;

        public TrafficEvent(int index) {
            this.index = index;
        }

        public String getAreaName() {
            return getTmcReporter(TrafficManager.this).GetEventAreaNameAt(index).getString();
        }

        public int getDelayTime() {
            return getTmcReporter(TrafficManager.this).GetEventDelayTimeAt(index);
        }

        /**
         * A delay of 10 or less is shown as "---". Otherwise the reporter fills the text and unit
         * buffers (64 and 32 wide characters), and the unit code is localized and appended.
         */
        public String getDelayText() {
            WCharPointer delay_text = new WCharPointer(64);
            WCharPointer unit_code = new WCharPointer(32);

            if (getDelayTime() <= 10) {
                return "---";
            } else {
                getTmcReporter(TrafficManager.this).GetEventDelayTimeAt(index, delay_text, unit_code);
                return delay_text.getString() + ResourceHelper.getInstance().getLocalizedString(unit_code.getString());
            }
        }

        public int getDistance() {
            return getTmcReporter(TrafficManager.this).GetEventDistanceAt(index);
        }


        /**
         * The text is fetched before the check. A distance of 1 or less returns "---" and discards
         * that text; otherwise the localized unit is appended.
         */
        public String getDistanceText() {
            WCharPointer distance_text = new WCharPointer(64);
            WCharPointer unit_code = new WCharPointer(32);

            getTmcReporter(TrafficManager.this).GetEventDistanceAt(index, distance_text, unit_code);

            if (getTmcReporter(TrafficManager.this).GetEventDistanceAt(index) <= 1) {
                return "---";
            } else {
                return distance_text.getString() + ResourceHelper.getInstance().getLocalizedString(unit_code.getString());
            }
        }

        public int getType() {
            return getTmcReporter(TrafficManager.this).GetEventTypeAt(index);
        }

        /**
         * Joins the start and end texts with no separator. If only one exists, that one is
         * returned, and if neither exists the result is null.
         */
        public String getLocationText() {
            String srt;
            String end;

            WCharPointer start = getTmcReporter(TrafficManager.this).GetEventStartLocTextAt(index);
            WCharPointer ends = getTmcReporter(TrafficManager.this).GetEventEndLocTextAt(index);

            if (start != null && ends != null) {
                srt = start.getString();
                end = ends.getString();
                return srt + end;
            } else if (start != null) {
                return start.getString();
            } else if (ends != null) {
                return ends.getString();
            } else {
                return null;
            }
        }


        public String getName() {
            return getTmcReporter(TrafficManager.this).GetEventNameAt(index).getString();
        }

        public int getIndex() {
            return index;
        }

        public int getPositionX() {
            IntPointer px = new IntPointer();
            IntPointer py = new IntPointer();
            getTmcReporter(TrafficManager.this).GetEventPostionAt(index, px, py);
            return py.get();
        }

        public int getPositionY() {
            IntPointer px = new IntPointer();
            IntPointer py = new IntPointer();
            getTmcReporter(TrafficManager.this).GetEventPostionAt(index, px, py);
            return px.get();
        }

        public boolean isAvoided() {
            return getTmcReporter(TrafficManager.this).IsAvoidAt(index);
        }

        /**
         * A negative location id from the reporter means the event has none.
         */
        public boolean hasLocationId() {
            return (getTmcReporter(TrafficManager.this).GetEventLocationIdAt(index) >= 0);
        }

        /**
         * Looks up by location id, not by index, so the answer depends on the reporter's events
         * with that id.
         */
        public boolean isEventExists() {
            int locationId = getTmcReporter(TrafficManager.this).GetEventLocationIdAt(index);
            return getTmcReporter(TrafficManager.this).IsEventExistsByLocationId(locationId);
        }

        public boolean isUrgent() {
            return getTmcReporter(TrafficManager.this).IsEventUrgentAt(index);
        }

        /**
         * Avoidance is set by location id; undoAvoid clears it the same way.
         */
        public void avoid() {
            int locationId = getTmcReporter(TrafficManager.this).GetEventLocationIdAt(index);
            getTmcReporter(TrafficManager.this).SetAvoidEventByLocId(locationId);
        }

        public void undoAvoid(){
            int locationId = getTmcReporter(TrafficManager.this).GetEventLocationIdAt(index);
            getTmcReporter(TrafficManager.this).UndoAvoidEventByLocId(locationId);
        }
    }

    /**
     * The request queue must be ready before the refresh runs, and the runnable is run on the
     * activity's UI thread.
     */
    private void scheduleRefresh(Activity activity) {
        DownloadUtil.initRequestQueue(activity);
        activity.runOnUiThread(refreshRunnable);
    }

    private void refreshNow() {
        refreshRunnable.run();
    }

    static Polnav6.CTmcReporter getTmcReporter(TrafficManager t) {
        return t.tmcReporter;
    }

    static List getPendingMessages(TrafficManager t) {
        return t.pendingMessages;
    }

    static CountdownTimer getRefreshTimer(TrafficManager t) {
        return t.refreshTimer;
    }

    static String getServerUrl(TrafficManager t) {
        return t.serverUrl;
    }

    static void setErrorCount(TrafficManager t, int newValue) {
        t.errorCount = newValue;
    }

    static void setFetchPending(TrafficManager t, boolean newValue) {
        t.fetchPending = newValue;
    }

    static RefreshTimer getCountDownTimer(TrafficManager t) {
        return t.countDownTimer;
    }


    /**
     * Called by the engine for each grid file it needs. It builds the download URL from serverUrl
     * and the file path under DATA_PATH/Traffic, and takes the region from the text before the
     * first underscore. For example, a destination "north_01.xml" gives the region "north". The
     * request goes on pendingMessages for a worker.
     */
    private final Polnav6.TrafficGridTraverseCB trafficGridCallback = new Polnav6.TrafficGridTraverseCB() {
        @Override
        public void call(WCharPointer srcUrl, WCharPointer destFileName) {
            String remoteFile = srcUrl.getString();
            String service = destFileName.getString();
            String url = String.format("%s%s", getServerUrl(TrafficManager.this), remoteFile);
            String filePath = String.format("%sTraffic/%s", MobileApplication.DATA_PATH, service);
            String[] parts = service.split("_");
            String region = parts[0];
            Message m = new Message();
            m.what = 0;
            m.arg1 = 0;
            Bundle extras = new Bundle();
            extras.putString("url", url);
            extras.putString("file", filePath);
            extras.putString("region", region);
            m.setData(extras);
            getPendingMessages(TrafficManager.this).add(m);
        }
    };

    /**
     * Fires when the engine's bar data changes and pushes new route bar data to listeners.
     */
    private final Polnav6.TrfBarGraphOnDataChange barGraphCallback = new Polnav6.TrfBarGraphOnDataChange() {
        @Override
        public void call() {
            refreshRouteBar(TrafficManager.this);
        }
    };


    /**
     * Android countdown with ticks ignored. Only MODE_RETRY reacts when it finishes.
     */
    private class RefreshTimer extends CountDownTimer {

        private static final int MODE_INITIAL = 0;
        private static final int MODE_RETRY = 1;

        private int mode;

        public RefreshTimer(long millisInFuture, long countDownInterval, int mode) {
            super(millisInFuture, countDownInterval);
            this.mode = mode;
        }

        /**
         * On expiry it drops the timer reference, re-allows the download-driven refresh, and marks
         * data expired. The canRefresh flag makes listeners hear of the expiry once per restart.
         */
        @Override
        public void onFinish() {
            if (mode == MODE_RETRY) {
                getCountDownTimer(TrafficManager.this).cancel();
                setCountDownTimer(TrafficManager.this, null);
                setAutoRefreshAllowed(TrafficManager.this, true);
                setTimerExpired(TrafficManager.this, true);
                if (isCanRefresh(TrafficManager.this)) {
                    setCanRefresh(TrafficManager.this, false);
                    notifyRefresh();
                }
            }
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }
    }

    /**
     * Loops while running, taking at most one queued request per pass, and only while the TMC
     * config is on; otherwise requests stay queued. Each pass then sleeps for 10 ms.
     */
    private class DownloadWorker implements Runnable {

        final int workerIndex;
        boolean running = true;

        public DownloadWorker(int workerIdx) {
            workerIndex = workerIdx;
        }

        /**
         * Counts every result as a request. A null response stops there and leaves fetchPending
         * set. A response containing "msg" is parsed for the inner status, and a failed parse
         * leaves the status at 0. Status 2 or exactly "{}" waits 10 s and counts an error. Status
         * 1 or 3 counts a success without writing. Any other status writes the body to the file
         * and counts a success. All these cases except an IOException then clear fetchPending,
         * have the engine parse the file for the region, and fire one refresh notification.
         */
        private Unit handleDownloadResult(final String file, final String region, String response, Integer errorCode) {
            setRequestCount(TrafficManager.this, getRequestCount(TrafficManager.this) + 1);
            if (null == response) {
                return null;
            }

            int status = 0;
            if (response.contains("msg")) {
                try {
                    JSONObject json = new JSONObject(response);
                    JSONObject subjson = new JSONObject(json.getString("msg"));
                    status = subjson.getInt("status");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            if (2 == status || response.compareTo("{}") == 0) {
                // status 2 or empty response: wait before counting an error
                try {
                    Thread.sleep(10000);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
                setErrorCount(TrafficManager.this, getErrorCount(TrafficManager.this) + 1);
            } else {
                if (1 == status || 3 == status) {
                    setSuccessCount(TrafficManager.this, getSuccessCount(TrafficManager.this) + 1);
                } else {
                    BufferedOutputStream byteStream = null;
                    try {
                        // The body is written in the platform default charset. An IOException is
                        // logged and the result dropped, so the fetchPending reset, the parse and the
                        // notification below are skipped for this result.
                        byteStream = new BufferedOutputStream(new FileOutputStream(file));
                        byteStream.write(response.getBytes());
                        byteStream.flush();
                        byteStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                        return null;
                    } finally {
                        if (byteStream != null) {
                            try {
                                byteStream.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    setSuccessCount(TrafficManager.this, getSuccessCount(TrafficManager.this) + 1);
                }
            }
            // Runs in the error and status 1 or 3 cases too, so the engine parses whatever is at
            // the path. The worker deleted that file before the request.
            setFetchPending(TrafficManager.this, false);
            PolnavAndroidApplication.getInstance().getNaviEngine().ParseTrafficFlowData(new WCharPointer(file), new WCharPointer(region), 1);
            if (isAutoRefreshAllowed(TrafficManager.this)) {
                setAutoRefreshAllowed(TrafficManager.this, false);
                notifyRefresh();
            }

            return null;
        }

        /**
         * An interrupt during sleep stops the loop. If the interrupt arrives elsewhere, the flag
         * stays set and the next sleep throws at once, so release still ends every worker.
         */
        @Override
        public void run() {
            while (running) {
                Bundle data = null;
                boolean tmcEnabled = isTmcEnabled();
                if (tmcEnabled) {
                    synchronized (pendingMessages) {
                        if (pendingMessages.size() > 0) {
                            data = pendingMessages.get(0).getData();
                            pendingMessages.remove(0);
                        }
                    }
                }

                if (null != data) {
                    final String srvFile = data.getString("url");
                    final String file = data.getString("file");
                    final String region = data.getString("region");
                    // Deletes the old file first, so a result that writes nothing leaves no stale
                    // data at that path.
                    new File(file).delete();

                    DownloadUtil.requestPlainString(srvFile, (response, errorCode) -> {
                        return handleDownloadResult(file, region, response, errorCode);
                    });
                }
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e1) {
                    running = false;
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
        }
    }


    static int getSuccessCount(TrafficManager t) {
        return t.successCount;
    }

    static void setSuccessCount(TrafficManager t, int newValue) {
        t.successCount = newValue;
    }

    static int getRequestCount(TrafficManager t) {
        return t.requestCount;
    }

    static void setRequestCount(TrafficManager t, int newValue) {
        t.requestCount = newValue;
    }

    static void setCountDownTimer(TrafficManager t, RefreshTimer newValue) {
        t.countDownTimer = newValue;
    }

    static void setAutoRefreshAllowed(TrafficManager t, boolean newValue) {
        t.autoRefreshAllowed = newValue;
    }

    static void setEventIndex(TrafficManager t, int index) {
        t.eventIndex = index;
    }

    static void setFinished(TrafficManager t, boolean newValue) {
        t.finished = newValue;
    }

    static void setCanRefresh(TrafficManager t, boolean newValue) {
        t.canRefresh = newValue;
    }

    static void setTimerExpired(TrafficManager t, boolean newValue) {
        t.timerExpired = newValue;
    }

    static void refreshRouteBar(TrafficManager t) {
        t.updateRouteBar();
    }

    //***********************************************************************************************
    // Methods below are interface functions for external calls
    //***********************************************************************************************

    /**
     * attach context (car app)
     *
     * @param context
     * @param listener a route bar listener (the same as start())
     */
    public void attach(Context context, listeners.CarCallback listener) {
        // Sets the flag that updateRouteBar requires while Android Auto is connected.
        attached = true;
        addListener(listener);
    }

    /**
     * Only the first call starts traffic. The listener is added on every call, so repeated calls
     * register it again.
     */
    public void start(Activity activity, listeners.CarCallback listener) {
        if (firstRun) {
            firstRun = false;
            started = true;
            startTraffic(activity);
        }
        addListener(listener);
    }

    /**
     * Interrupting the workers ends their loops after their current pass. The update timer is
     * stopped, so the countdown is no longer restarted.
     */
    public void release() {
        if (null != workerThreads) {
            for (Thread w :
                    workerThreads) {
                w.interrupt();
            }
            workerThreads = null;
        }
        if (null != updateTimer) {
            updateTimer.stop();
            updateTimer = null;
        }
    }

    public void cancelCountDown() {
        if (null != countDownTimer) {
            countDownTimer.cancel();
        }
    }

    /**
     * Turning the flow on also enables traffic, while turning it off only hides the flow.
     */
    public void toggleTrafficFlow() {
        if (PolnavAndroidApplication.getInstance().getCommonConfigures().isTrafficFlowShown()) {
            PolnavAndroidApplication.getInstance().getCommonConfigures().setTrafficFlowShown(false);
        } else {
            PolnavAndroidApplication.getInstance().getCommonConfigures().setTrafficEnabled(true);
            PolnavAndroidApplication.getInstance().getCommonConfigures().setTrafficFlowShown(true);
        }
    }

    /**
     * The problem flags are timer expiry, scale mismatch, area mismatch and TRE wait. For example,
     * traffic enabled with all four clear returns 3, and any flag set returns 0.
     */
    public int getWarningState() {
        boolean showTraffic = PolnavAndroidApplication.getInstance().getCommonConfigures().isTrafficEnabled();
        boolean problem = timerExpired ||
                scaleMismatch ||
                areaMismatch ||
                treWaiting;
        if (showTraffic && !problem) {
            return STATE_WARNING;
        } else {
            return STATE_NONE;
        }
    }

    /**
     * Order matters: the purchase region is set before the purchase checks, and the engine
     * settings are applied last with the final purchase state.
     */
    public void startTraffic(Activity activity) {
        updateSubscriptionState();
        startTmcIfEnabled(activity);
        applyTrafficSettings();
    }

    /**
     * Update timer callback. It restarts the countdown only when no fetch is outstanding, so a
     * pending fetch lets the countdown run toward expiry.
     */
    @Override
    public void onTimeout(CountdownTimer timer) {
        if (false == fetchPending) {
            restartCountDown();
        }
    }

    /**
     * Runs once, guarded by routeBarReady, and can be called from any thread because the refresh
     * is posted to the main looper. Unlike startTraffic, it does not check the network or the TMC
     * switch.
     */
    public void startTrafficOnce(Context context) {
        if (routeBarReady) {
            routeBarReady = false;
            updateSubscriptionState();
            if (isTrafficPurchased()) {
                DownloadUtil.initRequestQueue(context);
                new Handler(Looper.getMainLooper()).post(refreshRunnable);
            }
            applyTrafficSettings();
        }

    }

    /*
     * An API that can be invoke by others to
     * give him feed back that the traffic manager offers as status
     * @param context activity context
     */

    public void showStatusToast(Context context) {
        // STATE_DISCONNECTED shows the map-version message, and both TRE wait states share one
        // message. Any other status shows no toast.
        switch (getTrafficStatus(context)) {
            case STATE_SWITCHED_OFF:
                ToastManager.getInstance().showResToastWithDuration(context, R.string.switch_off_state, Toast.LENGTH_SHORT);
                break;
            case STATE_NO_NETWORK:
                ToastManager.getInstance().showResToastWithDuration(context, R.string.no_internet, Toast.LENGTH_SHORT);
                break;
            case STATE_NO_DATA:
                ToastManager.getInstance().showResToastWithDuration(context, R.string.disconnect_service, Toast.LENGTH_SHORT);
                break;
            case STATE_SCALE_MISMATCH:
                ToastManager.getInstance().showResToastWithDuration(context, R.string.scale_not_match, Toast.LENGTH_SHORT);
                break;
            case STATE_DISCONNECTED:
                ToastManager.getInstance().showResToastWithDuration(context, R.string.map_ver_not_support, Toast.LENGTH_SHORT);
                break;
            case STATE_AREA_MISMATCH:
                ToastManager.getInstance().showResToastWithDuration(context, R.string.area_not_match, Toast.LENGTH_SHORT);
                break;
            case STATE_TRE_WAIT:
                ToastManager.getInstance().showResToastWithDuration(context, R.string.tre_wait, Toast.LENGTH_SHORT);
                break;
            case STATE_TRE_WAIT_ALT:
                ToastManager.getInstance().showResToastWithDuration(context, R.string.tre_wait, Toast.LENGTH_SHORT);
                break;
            default:
                break;
        }
    }

    /**
     * Returns false when the purchase manager or its info is missing. Otherwise premium or feature
     * 22 is enough, and the subscription item is looked up only if neither is present.
     */
    public boolean isTrafficPurchased() {
        PurchaseInfoManager instance = PurchaseInfoManager.getInstance();
        if (null != instance && null != PurchaseInfoManager.getInstance().getPurchaseInfo()) {
            // Determine if TMC is purchased
            boolean enableTraffic = PurchaseInfoManager.getInstance().hasPremiumForever() || PurchaseInfoManager.getInstance().isFeature22Purchased();
            if (!enableTraffic) {
                PurchaseItem trafficUpdate = PurchaseInfoManager.getInstance().getPurchaseInfo().findItem("taiwan_rm_rtti_sub_1y_taiwan.ct");
                if ((trafficUpdate != null && trafficUpdate.isPurchased())) {
                    enableTraffic = true;
                }
            }
            return enableTraffic;
        }
        return false;

    }

    /**
     * TMC is on only when the config exists and its value equals "ON" in any case. A missing entry
     * or a null value counts as off.
     */
    public boolean isTmcEnabled() {
        Config tmcTrffic = ConfigManager.getInstance().findConfig("Configuration", "tmc_trf");
        boolean tmcTurnedOff = !(((tmcTrffic != null) && (tmcTrffic.getValue() != null) && (tmcTrffic.getValue().equalsIgnoreCase("ON"))));
        return !tmcTurnedOff;
    }

    public boolean isTrafficFlowOn() {
        return PolnavAndroidApplication.getInstance().getCommonConfigures().isTrafficFlowShown();
    }

    /**
     * Does not load events, so it is false until getEvents has built a non-empty list.
     */
    public boolean isEventAvailable() {
        return !events.isEmpty();
    }

    public boolean isTimerExpired() {
        return timerExpired;
    }

    /**
     * Same rule as isTmcEnabled: only a present value of "ON", in any case, counts.
     */
    public boolean isRouteBarOn() {
        Config routeBar = ConfigManager.getInstance().findConfig("Configuration", "traffic_route_bar");
        return (routeBar != null && routeBar.getValue() != null && routeBar.getValue().equalsIgnoreCase("ON"));
    }

    /**
     * Refresh route TrfBar, can be called multithreaded
     */
    @Override
    public void notifyRefresh() {
        for (listeners.CarCallback callback : listeners) {
            callback.onRefresh();
        }
    }

    /**
     * unregister a listener
     *
     * @param listener to be unregistered
     */
    @Override
    public void removeListener(listeners.CarCallback listener) {
        // indexOf finds the first match, so one call removes one registration of a listener added
        // more than once.
        int lastIndex = listeners.indexOf(listener);
        if (lastIndex >= 0) {
            listeners.remove(lastIndex);
        }
    }

    @Override
    public void addListener(listeners.CarCallback listener) {
        listeners.add(listener);
    }

    /**
     * Unlike setTrafficFlowEnabled, this leaves the availability flag unchanged.
     */
    public void disableTrafficFlow() {
        PolnavAndroidApplication.getInstance().getCommonConfigures().setTrafficEnabled(false);
        PolnavAndroidApplication.getInstance().getNaviEngine().SetShowTrafficFlow(false);
        notifyRefresh();
    }

    public void notifyListenersStop() {
        for (listeners.CarCallback listener : listeners) {
            listener.onIdle();
        }
    }

    public void setTrafficOverride(boolean trafficOverride) {
        this.trafficOverride = trafficOverride;
    }

    /**
     * Updates trip info only when traffic is purchased and the engine is navigating a planned
     * route.
     */
    private void updateTripInfoIfNavigating() {
        boolean isNavi = PolnavAndroidApplication.getInstance().getNaviEngine().IsNavi();
        boolean hasRoute = PolnavAndroidApplication.getInstance().getRoutePlanner().HasRoute();
        if (isTrafficPurchased() && isNavi && hasRoute) {
            PolnavAndroidApplication.getInstance().getRoutePlanner().UpdateTripInfoRealTime();
        }
    }

    /**
     * Sets availability and enablement together. Disabling also hides the flow in the engine, and
     * listeners are notified either way.
     */
    private void setTrafficFlowEnabled(Boolean enabled) {
        PolnavAndroidApplication.getInstance().getCommonConfigures().setTrafficAvailable(enabled);
        PolnavAndroidApplication.getInstance().getCommonConfigures().setTrafficEnabled(enabled);
        if (!enabled) {
            PolnavAndroidApplication.getInstance().getNaviEngine().SetShowTrafficFlow(false);
        }
        notifyRefresh();
    }

    public void setTreWaiting(boolean treWaiting) {
        this.treWaiting = treWaiting;
    }

    public void setScaleMismatch(boolean scaleMismatch) {
        this.scaleMismatch = scaleMismatch;
    }

    public void setEventIndex(int eventIndex) {
        this.eventIndex = eventIndex;
    }

    public void setAreaMismatch(boolean areaMismatch) {
        this.areaMismatch = areaMismatch;
    }


}
