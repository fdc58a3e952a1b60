/*
 * Builds the REST URLs the app calls, checks the server's API date code against the one built in,
 * and applies trial purchase records fetched from the server. getRequestUrl maps a REQUEST_ code
 * to one of three server bases plus a path and version, and resolveHost can swap the host through
 * a system property. refreshApiVersion sends a version request whose reply sets the up-to-date and
 * failure flags, keeps any traffic-area response, and then calls the registered ApiListeners.
 * setContext must come before the network calls, and all state lives in one lazily created
 * instance.
 */
package com.dorritec.polnav.mobile.manager;

import android.content.Context;

import com.dorritec.polnav.mobile.app.MobileApplication;
import com.dorritec.polnav.mobile.dao.ItemEntity;
import com.dorritec.polnav.mobile.purchase.PurchaseItem;
import com.dorritec.polnav.mobile.util.AppLogger;
import com.dorritec.polnav.mobile.util.DownloadUtil;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import kotlin.Unit;

import listener.ApiListener;
import listener.ApiListenerRegistry;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerApiManager implements ApiListenerRegistry {
    /**
     * Request codes for getRequestUrl. Every value from 0 to 25 has a case there, and any other
     * value gives null.
     */
    public static final int REQUEST_PARKING = 0;
    public static final int REQUEST_FCD = 1;
    public static final int REQUEST_API_VER = 2;
    public static final int REQUEST_MAP_ERROR = 3;
    public static final int REQUEST_AD_LIST = 4;
    public static final int REQUEST_FLOW_OFFLINE = 5;
    public static final int REQUEST_REGISTER = 6;
    public static final int REQUEST_LOGIN_POLNAV = 7;
    public static final int REQUEST_LOGIN_FB = 8;
    public static final int REQUEST_PASSWORD_FORGET = 9;
    public static final int REQUEST_REACTIVATE = 10;
    public static final int REQUEST_TOKEN_REFRESH = 11;
    public static final int REQUEST_BACKUP_STATUS = 12;
    public static final int REQUEST_BACKUP = 13;
    public static final int REQUEST_TOKEN_CHECK = 14;
    public static final int REQUEST_PARKING_DETAIL = 15;
    public static final int REQUEST_UX_LOG = 16;
    public static final int REQUEST_EVENT_REPORT = 17;
    public static final int REQUEST_EVENT_LIKE = 18;
    public static final int REQUEST_NAVI_EVENT = 19;
    public static final int REQUEST_MEMBER_INFO = 20;
    public static final int REQUEST_MAP_ERROR_LOGIN = 21;
    public static final int REQUEST_TRIAL = 22;
    public static final int REQUEST_TRIAL_UUID = 23;
    public static final int REQUEST_DEREGISTER_FB = 24;
    public static final int REQUEST_DEREGISTER_POLNAV = 25;

    private static final String TAG = "o0";

    /**
     * Base URLs chosen by buildServerUrl. Each ends in a slash so that a path can be appended
     * directly.
     */
    private static final String LBS_SECURE_BASE_URL = "https://lbs.navservice.example:8443/NavApi/REST/";
    private static final String LBS_BASE_URL = "https://lbs.navservice.example/NavApi/REST/";
    private static final String ACCOUNT_BASE_URL = "https://account.navservice.example:8443/NavApi/REST/";
    private static final String TRAFFIC_BASE_URL = "https://traffic.navapis.example/NavApi/REST/";
    /**
     * Server selectors for buildServerUrl. An unknown selector falls back to the LBS secure base.
     */
    private static final int SERVER_LBS = 0;
    private static final int SERVER_ACCOUNT = 1;
    private static final int SERVER_TRAFFIC = 2;

    private static final String API_VER_PATH = "MsgServer/APIVer";
    private static final String API_VER_VERSION = "v1.1";
    /**
     * Parsed as a yyyyMMdd date and compared with the server's dateCode in isLatestVersion. A
     * server date after this one marks the app as out of date.
     */
    private static final String API_DATE_CODE = "20160922";

    private static final String TRIAL_PATH = "Trial";
    /**
     * Ends in the query key and has an empty version, so buildServerUrl adds no version segment
     * and queryTrialPurchases can append the uuid directly.
     */
    private static final String TRIAL_UUID_PATH = "Trial?uuid=";
    private static final String TRIAL_UUID_VERSION = "";

    private static final String MAP_ERROR_PATH = "MsgFeedback/MapError";
    private static final String MAP_ERROR_VERSION = "v1.0";

    private static final String MAP_ERROR_LOGIN_PATH = "MsgFeedback/MapErrorLogin";
    private static final String MAP_ERROR_LOGIN_VERSION = "v1.0";

    private static final String MEMBER_INFO_PATH = "Usr/Account/MemberInfo";
    private static final String MEMBER_INFO_VERSION = "v1.0";

    private static final String NAVI_EVENT_PATH = "NaviServices/Event";
    private static final String NAVI_EVENT_VERSION = "v1.0";

    private static final String AD_LIST_PATH = "Ad/Vendor/AdList";
    private static final String AD_LIST_VERSION = "v1.1";

    private static final String FCD_PATH = "MsgFeedback/FCD";
    private static final String FCD_VERSION = "v1.3";

    private static final String FLOW_PATH = "NaviServices/Flow";
    private static final String FLOW_VERSION = "v1.0";

    private static final String FLOW_OFFLINE_PATH = "NaviServices/FlowOffline";
    private static final String FLOW_OFFLINE_VERSION = "v1.0";

    private static final String EVENT_REPORT_PATH = "MsgFeedback/Event/Report";
    private static final String EVENT_REPORT_VERSION = "v1.0";

    private static final String EVENT_LIKE_PATH = "MsgFeedback/Event/Like";
    private static final String EVENT_LIKE_VERSION = "v1.0";

    private static final String UX_LOG_PATH = "MsgFeedback/UXLog";
    private static final String UX_LOG_VERSION = "v1.0";

    private static final String REGISTER_PATH = "Usr/Account/Register";
    private static final String REGISTER_VERSION = "v1.0";

    private static final String LOGIN_POLNAV_PATH = "Usr/Account/Login/Member";
    private static final String LOGIN_POLNAV_VERSION = "v1.0";

    private static final String LOGIN_FB_PATH = "Usr/Account/Login/FB";
    private static final String LOGIN_FB_VERSION = "v1.0";

    private static final String DEREGISTER_FB_PATH = "Usr/Account/DeRegister/FB";
    private static final String DEREGISTER_FB_VERSION = "v1.0";

    private static final String DEREGISTER_POLNAV_PATH = "Usr/Account/DeRegister/Member";
    private static final String DEREGISTER_POLNAV_VERSION = "v1.0";

    private static final String PASSWORD_FORGET_PATH = "Usr/Account/PasswordForget";
    private static final String PASSWORD_FORGET_VERSION = "v1.0";

    private static final String REACTIVATE_PATH = "Usr/Account/Reactivate";
    private static final String REACTIVATE_VERSION = "v1.0";

    private static final String TOKEN_REFRESH_PATH = "Usr/Account/TokenRefresh";
    private static final String TOKEN_REFRESH_VERSION = "v1.0";

    private static final String TOKEN_CHECK_PATH = "Usr/Account/TokenCheck";
    private static final String TOKEN_CHECK_VERSION = "v1.0";

    private static final String BACKUP_STATUS_PATH = "Usr/Navi/CloudServices/Backup/UpdateStatus";
    private static final String BACKUP_STATUS_VERSION = "v1.0";

    private static final String BACKUP_PATH = "Usr/Navi/CloudServices/Backup";
    private static final String BACKUP_VERSION = "v1.0";

    private static final String PARKING_PATH = "NaviServices/Parking";
    private static final String PARKING_VERSION = "v1.0";

    private static final String PARKING_DETAIL_PATH = "NaviServices/ParkingDetail";
    private static final String PARKING_DETAIL_VERSION = "v1.0";

    private static final String EMPTY_VERSION = "";

    private static ServerApiManager instance = null;

    /**
     * Listeners are called in registration order, and a listener added twice is called twice.
     * Callbacks must not add or remove listeners while a notify loop runs, because the ArrayList
     * iterator would then throw ConcurrentModificationException.
     */
    private final ArrayList<ApiListener> listeners = new ArrayList<ApiListener>();

    /**
     * Starts false. Every outcome of the version check sets it to true except a server date code
     * newer than API_DATE_CODE.
     */
    private boolean apiVersionUpToDate = false;
    private boolean enabled = true;

    /**
     * Must be set with setContext before refreshApiVersion or queryTrialPurchases, which pass it
     * to the network check and to the request.
     */
    private Context context = null;

    /**
     * Raw JSON of the last version reply whose trafficAreas array was non-empty. It is reset to
     * null for each parsed reply before that check.
     */
    private String trafficResponse = null;

    private boolean trialFlag = false;

    /** Set when the server's API date code is newer than the app's (the app needs an update). */
    private boolean requestFailed = false;

    private boolean trafficAreasLoaded = false;

    /**
     * Shared by all version checks. SimpleDateFormat keeps state while parsing, so two threads
     * must not use this instance at once.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);

    private String uuid = null;

    private ServerApiManager() {
    }

    public static ServerApiManager getInstance() {
        if (instance == null) {
            instance = new ServerApiManager();
        }
        return instance;
    }

    /**
     * Requests the LBS version endpoint and hands the JSON object and HTTP status to
     * onVersionResponse.
     */
    private void checkApiVersion() {
        String url = getRequestUrl(REQUEST_API_VER);
        DownloadUtil.requestJsonObject(url, context, this::onVersionResponse);
    }

    /**
     * Returns true when the local date is the same as or after the server date. With the local
     * date 20160922, a server date of 20170101 gives false, while 20160901 or 20160922 gives true.
     * If either string fails to parse, the trace is printed and true is returned.
     */
    private boolean isLatestVersion(String local, String server) {
        boolean bIsThelatestVer = true;
        try {
            bIsThelatestVer = !dateFormat.parse(local).before(dateFormat.parse(server));
            AppLogger.debug2(TAG, "local[ " + local + " ], server[ " + server + " ], bIsThelatestVer[" + bIsThelatestVer
                    + "]");
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return bIsThelatestVer;
    }

    /**
     * A non-null reply with status 499 counts as up to date and notifies listeners without reading
     * the body. Any other non-null reply is parsed. A null reply also counts as up to date, but it
     * notifies nobody and leaves trafficResponse and requestFailed unchanged. statusCode must not
     * be null when the reply is non-null, because the comparison unboxes it. Returns null as the
     * callback's Unit value.
     */
    private Unit onVersionResponse(JSONObject response, Integer statusCode) {
        if (response != null) {
            if (statusCode == 499) {
                apiVersionUpToDate = true;
                notifyRefresh();
            } else {
                parseApiVersionResponse(response.toString());
            }
        } else {
            apiVersionUpToDate = true;
        }
        return null;
    }

    /**
     * A dateCode that is the literal string "null" counts as up to date, and the method returns
     * before touching trafficResponse, requestFailed or the listeners. Otherwise the comparison
     * sets both flags, trafficResponse is cleared and then set only when trafficAreas is
     * non-empty, and listeners get onTrafficAreasReady. A missing dateCode throws and goes to the
     * catch.
     */
    private void parseApiVersionResponse(String response) {
        AppLogger.debug2(TAG, "checkLBSAPIVerResponseByJSON(String result)");
        try {
            JSONObject jRoot = new JSONObject(response);
            if ("null".equals(jRoot.getString("dateCode"))) {
                apiVersionUpToDate = true;
                return;
            }
            apiVersionUpToDate = isLatestVersion(API_DATE_CODE, jRoot.getString("dateCode"));
            requestFailed = !apiVersionUpToDate;
            trafficResponse = null;
            // Parses the text a second time. A missing or non-array trafficAreas throws
            // JSONException after both flags were already set. The catch then forces
            // apiVersionUpToDate to true, while requestFailed keeps the comparison's value and
            // trafficResponse stays null.
            if (new JSONObject(response).getJSONArray("trafficAreas").length() > 0) {
                trafficResponse = response;
            }
            notifyRefresh();
        } catch (JSONException e) {
            // A parse failure counts as up to date but sends onTrafficAreasInvalidated instead of onTrafficAreasReady.
            apiVersionUpToDate = true;
            notifyNeedsUpdate();
            e.printStackTrace();
        }
    }

    /**
     * The one place where the servers' addresses can be changed: when the system property
     * "polnav.server" is set (e.g. "http://127.0.0.1:8080"), it takes the place of the scheme, host
     * and port of a server URL the app names, so a run or test reaches a stand-in on this machine.
     */
    public static String resolveHost(String url) {
        return resolveHost(url, "polnav.server");
    }

    /** The same, for a server whose address the system property of this name sets. */
    public static String resolveHost(String url, String property) {
        String server = System.getProperty(property);
        if (server == null || server.isEmpty()) {
            return url;
        }
        // Trailing slashes are removed from the property value, and the scheme, host and port are
        // cut from url up to the first slash after them, so the path stays. For the account base,
        // the result is the property value followed by /NavApi/REST/. A url with no scheme matches
        // nothing and is simply prefixed.
        return server.replaceAll("/+$", "") + url.replaceFirst("^[A-Za-z]+://[^/]+", "");
    }

    /**
     * The host override applies to the base only, before the path is added. A non-empty version
     * becomes the last segment, so SERVER_ACCOUNT with the register path and v1.0 ends in
     * Usr/Account/Register/v1.0. A null or empty version leaves the path at the end.
     */
    private String buildServerUrl(int server, String path, String version) {
        String baseUrl = null;
        switch (server) {
            case SERVER_LBS:
                baseUrl = LBS_SECURE_BASE_URL;
                break;
            case SERVER_ACCOUNT:
                baseUrl = ACCOUNT_BASE_URL;
                break;
            case SERVER_TRAFFIC:
                baseUrl = TRAFFIC_BASE_URL;
                break;
            default:
                baseUrl = LBS_SECURE_BASE_URL;
                break;
        }
        baseUrl = resolveHost(baseUrl);
        if (version == null || version.isEmpty()) {
            return baseUrl + path;
        }
        return baseUrl + path + "/" + version;
    }

    private String buildLbsUrl(String path, String version) {
        return buildServerUrl(SERVER_LBS, path, version);
    }


    /**
     * For each array element, reads productId and a time in yyyy-MM-dd HH:mm:ss form and finds the
     * matching PurchaseItem. It then sets fallback to 1 and the created date to that time on the
     * item's entity, writes the entity through the purchase DAO and refreshes the app's purchase
     * state. A null array does nothing. Returns null as the callback's Unit value.
     */
    private static Unit applyTrialPurchases(String uuid, JSONArray result) {
        if (result != null) {
            try {
                final int size = result.length();
                final DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

                for (int i = 0; i < size; i++) {
                    final JSONObject json = result.getJSONObject(i);
                    final String productId = json.getString("productId");

                    final Date trialDate = format.parse(json.getString(("time")));
                    final PurchaseItem item = PurchaseInfoManager.getInstance().getPurchaseInfo()
                            .findItem(productId);
                    final ItemEntity entity = item.getPurchase();
                    entity.setFallback(1);
                    entity.setCreated(trialDate);
                    // Needs the database to be open. Otherwise getPurchaseDao returns null and the
                    // resulting NullPointerException lands in the catch. A productId for which
                    // findItem returns null fails the same way one line earlier.
                    DatabaseManager.getInstance().getPurchaseDao().update(entity);
                    item.checkMotorTrial(entity);
                    MobileApplication.onPurchaseUpdated();
                    PurchaseInfoManager.getInstance().updatePurchaseElements();
                }

            } catch (Exception e) {
                AppLogger.debug2(TAG, "queryTrialData Exception uuid:" + uuid + " message:" + e.getMessage());
            }
        }
        return null;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    // ApiListenerRegistry

    @Override
    public void addListener(ApiListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(ApiListener listener) {
        listeners.remove(listener);
    }

    /**
     * Calls onTrafficAreasInvalidated on each listener. In this class it is reached only from the
     * JSON failure path.
     */
    @Override
    public void notifyNeedsUpdate() {
        for (ApiListener l : listeners) {
            l.onTrafficAreasInvalidated();
        }
    }

    /**
     * Calls onTrafficAreasReady on each listener. This happens after a status 499 reply, and after
     * any parsed dateCode whether or not the app is up to date.
     */
    @Override
    public void notifyRefresh() {
        for (ApiListener l : listeners) {
            l.onTrafficAreasReady();
        }
    }

    // public

    public void refreshApiVersion() {
        // Offline, nothing is sent and all flags keep their values.
        if (ConnectionUtils.isNetworkConnected(context)) {
            checkApiVersion();
        }
    }

    public String getEventUrl() {
        // Uses the LBS host without the secure port and ends in "?" so the caller can append query
        // parameters. The host override still applies.
        return resolveHost("https://lbs.navservice.example/NavApi/REST/NaviServices/Event/v1.0?");
    }

    public String getTrafficResponse() {
        return trafficResponse;
    }

    public String getUuid() {
        return uuid;
    }

    public boolean isTrialFlag() {
        return trialFlag;
    }

    public boolean isApiVersionUpToDate() {
        return apiVersionUpToDate;
    }

    public boolean hasRequestFailed() {
        return requestFailed;
    }

    /**
     * Lets callers clear the flag. The version check sets it only from the date comparison.
     */
    public void setRequestFailed(boolean requestFailed) {
        this.requestFailed = requestFailed;
    }

    /**
     * Only stored here; the version check never sets it.
     */
    public boolean areTrafficAreasLoaded() {
        return trafficAreasLoaded;
    }

    public void setTrafficAreasLoaded(boolean loaded) {
        this.trafficAreasLoaded = loaded;
    }


    /**
     * For example, REQUEST_FLOW_OFFLINE uses the traffic base with NaviServices/FlowOffline/v1.0,
     * and REQUEST_TRIAL ends in Trial with no version segment. Register, login, deregister,
     * password, reactivate, token and backup codes go to the account base, and all other codes go
     * to the LBS secure base.
     */
    public String getRequestUrl(int action) {
        String url = null;
        switch (action) {
            case REQUEST_API_VER:
                url = buildLbsUrl(API_VER_PATH, API_VER_VERSION);
                break;
            case REQUEST_TRIAL:
                url = buildLbsUrl(TRIAL_PATH, EMPTY_VERSION);
                break;
            case REQUEST_TRIAL_UUID:
                url = buildLbsUrl(TRIAL_UUID_PATH, TRIAL_UUID_VERSION);
                break;
            case REQUEST_MAP_ERROR:
                url = buildLbsUrl(MAP_ERROR_PATH, MAP_ERROR_VERSION);
                break;
            case REQUEST_MAP_ERROR_LOGIN:
                url = buildLbsUrl(MAP_ERROR_LOGIN_PATH, MAP_ERROR_LOGIN_VERSION);
                break;
            case REQUEST_MEMBER_INFO:
                url = buildLbsUrl(MEMBER_INFO_PATH, MEMBER_INFO_VERSION);
                break;
            case REQUEST_NAVI_EVENT:
                url = buildLbsUrl(NAVI_EVENT_PATH, NAVI_EVENT_VERSION);
                break;
            case REQUEST_AD_LIST:
                url = buildLbsUrl(AD_LIST_PATH, AD_LIST_VERSION);
                break;
            case REQUEST_FCD:
                url = buildLbsUrl(FCD_PATH, FCD_VERSION);
                break;
            case REQUEST_FLOW_OFFLINE:
                url = buildServerUrl(SERVER_TRAFFIC, FLOW_OFFLINE_PATH, FLOW_OFFLINE_VERSION);
                break;
            case REQUEST_UX_LOG:
                url = buildLbsUrl(UX_LOG_PATH, UX_LOG_VERSION);
                break;
            case REQUEST_EVENT_REPORT:
                url = buildLbsUrl(EVENT_REPORT_PATH, EVENT_REPORT_VERSION);
                break;
            case REQUEST_EVENT_LIKE:
                url = buildLbsUrl(EVENT_LIKE_PATH, EVENT_LIKE_VERSION);
                break;
            case REQUEST_REGISTER:
                url = buildServerUrl(SERVER_ACCOUNT, REGISTER_PATH, REGISTER_VERSION);
                break;
            case REQUEST_LOGIN_POLNAV:
                url = buildServerUrl(SERVER_ACCOUNT, LOGIN_POLNAV_PATH, LOGIN_POLNAV_VERSION);
                break;
            case REQUEST_LOGIN_FB:
                url = buildServerUrl(SERVER_ACCOUNT, LOGIN_FB_PATH, LOGIN_FB_VERSION);
                break;
            case REQUEST_DEREGISTER_FB:
                url = buildServerUrl(SERVER_ACCOUNT, DEREGISTER_FB_PATH, DEREGISTER_FB_VERSION);
                break;
            case REQUEST_DEREGISTER_POLNAV:
                url = buildServerUrl(SERVER_ACCOUNT, DEREGISTER_POLNAV_PATH, DEREGISTER_POLNAV_VERSION);
                break;
            case REQUEST_PASSWORD_FORGET:
                url = buildServerUrl(SERVER_ACCOUNT, PASSWORD_FORGET_PATH, PASSWORD_FORGET_VERSION);
                break;
            case REQUEST_REACTIVATE:
                url = buildServerUrl(SERVER_ACCOUNT, REACTIVATE_PATH, REACTIVATE_VERSION);
                break;
            case REQUEST_TOKEN_REFRESH:
                url = buildServerUrl(SERVER_ACCOUNT, TOKEN_REFRESH_PATH, TOKEN_REFRESH_VERSION);
                break;
            case REQUEST_TOKEN_CHECK:
                url = buildServerUrl(SERVER_ACCOUNT, TOKEN_CHECK_PATH, TOKEN_CHECK_VERSION);
                break;
            case REQUEST_BACKUP_STATUS:
                url = buildServerUrl(SERVER_ACCOUNT, BACKUP_STATUS_PATH, BACKUP_STATUS_VERSION);
                break;
            case REQUEST_BACKUP:
                url = buildServerUrl(SERVER_ACCOUNT, BACKUP_PATH, BACKUP_VERSION);
                break;
            case REQUEST_PARKING:
                url = buildLbsUrl(PARKING_PATH, PARKING_VERSION);
                break;
            case REQUEST_PARKING_DETAIL:
                url = buildLbsUrl(PARKING_DETAIL_PATH, PARKING_DETAIL_VERSION);
                break;
        }
        return url;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Does nothing offline. The uuid argument is appended as is, without URL encoding, after
     * Trial?uuid=. The reply array goes to applyTrialPurchases with the same uuid, which is used
     * there only for logging.
     */
    public void queryTrialPurchases(String uuid) {
        if (!ConnectionUtils.isNetworkConnected(context)) {
            return;
        }
        String url = getRequestUrl(REQUEST_TRIAL_UUID) + uuid;
        DownloadUtil.requestJsonArray(url, context, (response) -> applyTrialPurchases(uuid, response));
    }

    // getters and setters

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Stored only for getUuid. queryTrialPurchases takes its uuid as a parameter and does not read
     * this field.
     */
    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public void setTrialFlag(boolean trialFlag) {
        this.trialFlag = trialFlag;
    }
}
