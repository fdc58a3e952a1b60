/*
 * Records user interface and status events as rows in a local log table and uploads them in
 * batches. Each event is stored in a ContactRecord with its fields reused: name holds the event
 * name, email the type, address the value, remark the action and phone the time. The first
 * getInstance call sets up the lookup tables and starts a timer that posts up to 100 rows with
 * device info. A 200 answer then deletes a batch through LoggerResponseHandler. Inserting stops
 * once the table holds 10000 rows.
 */
package com.dorritec.polnav.mobile.manager;

import android.content.Context;
import android.util.Log;

import com.dorritec.polnav.mobile.activities.itinerary.CoordinateActivity;
import com.dorritec.polnav.mobile.activities.itinerary.PeripheryActivity;
import com.dorritec.polnav.mobile.adapters.ListItemAdapterContext;
import com.dorritec.polnav.mobile.app.MobileApplication;
import com.dorritec.polnav.mobile.app.PolnavAndroidApplication;
import com.dorritec.polnav.mobile.dao.ContactRecord;
import com.dorritec.polnav.mobile.dao.LogItemDao;
import com.dorritec.polnav.mobile.logObject.DeviceInfo;
import com.dorritec.polnav.mobile.logObject.RoadLinkInfo;
import com.dorritec.polnav.mobile.logObject.RouteInfo;
import com.dorritec.polnav.mobile.logObject.RouteOption;
import com.dorritec.polnav.mobile.logObject.SelectionInfo;
import com.dorritec.polnav.mobile.util.LogTagStack;

import de.greenrobot.dao.AbstractDao;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoggerManager {

	private static LoggerManager instance;

	/**
	 * Event names that get a "_" plus the mapped suffix before they are stored.
	 */
	private static JSONObject suffixes;
	private static final int BATCH_SIZE = 100;
	/**
	 * Inserts are refused once the table holds this many rows.
	 */
	private static final int MAX_LOG_COUNT = 10000;
	/**
	 * 180000 ms, so after its first run the upload repeats every three minutes.
	 */
	private static final int FLUSH_PERIOD_MS = 1000 * 60 * 3;
	/**
	 * Result of the latest room check, written by hasRoom.
	 */
	private static boolean canLog;
	public static final String TYPE_PAGE = "page";
	public static final String TYPE_STATUS = "status";
	public static final String TYPE_LAYER = "layer";
	public static final String TYPE_BUTTON = "button";
	public static final String ACTION_ENTER = "enter";
	public static final String ACTION_CANCEL = "cancel";
	public static final String ACTION_SELECT = "select";
	public static final String ACTION_LAUNCH = "Launch";
	public static final String ACTION_EXIT = "Exit";
	private static final boolean LOG_ENABLED = true;

	/**
	 * Single static context shared by all callers; setContext overwrites it.
	 */
	public static Context context;
	public final static String TAG = "com.dorritec.polnav.mobile.manager.b1";
	private static JSONObject itineraryNames;
	private static JSONObject listNames;

	/**
	 * Maps an activity class name or a fixed key to a short label.
	 */
	private static void initItineraryNames() {
		itineraryNames = new JSONObject();
		try {
			itineraryNames.put("Emergency", "Emergency");
			itineraryNames.put(CoordinateActivity.class.getName(), "Coordinate");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private static void initListNames() {
		listNames = new JSONObject();
		try {
			listNames.put(PeripheryActivity.class.getName(), "Nearby");
			listNames.put(ListItemAdapterContext.recordContextName, "Record");
			listNames.put(ListItemAdapterContext.favoriteContextName, "Favorite");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Loads every row just to count it; for example, 9999 rows allow one more insert and 10000
	 * rows refuse it.
	 */
	private boolean hasRoom(LogItemDao dao) {
		List<ContactRecord> logs = dao.queryBuilder().list();
		canLog = logs.size() < MAX_LOG_COUNT;
		return canLog;
	}

	/**
	 * The first upload runs 30 seconds after scheduling. Each call creates a new Timer, and
	 * getInstance calls this once, when it creates the instance.
	 */
	private static void scheduleFlush() {
		new Timer().schedule(new TimerTask() {

			@Override
			public void run() {
				flushLogs();
			}
		}, 30 * 1000, FLUSH_PERIOD_MS);
	}

	private static void initRouteConfig() {
		suffixes = new JSONObject();
		try {
			suffixes.put("RouteInfo", "1");
			suffixes.put("App", "1");
			suffixes.put("OffRoad", "1");
			suffixes.put("OffRoute", "1");
			suffixes.put("ToggleViaduct", "1");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static LoggerManager getInstance() {
		if (instance == null) {
			instance = new LoggerManager();
			initConfigs();
		}

		return instance;
	}

	/**
	 * For example, "RouteInfo" becomes "RouteInfo_1" and an unlisted name like "Home" is stored
	 * unchanged.
	 */
	private String withSuffix(String name) {
		String newName = "";
		String suffix = "";
		if (!suffixes.isNull(name)) {
			try {
				suffix = suffixes.getString(name);
				newName = name + "_" + suffix;
			} catch (JSONException e) {
				newName = name;
				e.printStackTrace();
			}
		}
		else
		{
			newName = name;
		}
		return newName;
	}

	/**
	 * Each run sends one batch of up to 100 rows to the UX log address; a 200 answer trims the
	 * batch (LoggerResponseHandler).
	 */
	private static void flushLogs() {
		try {
			// If building the payload throws, this run sends nothing and the timer tries again
			// next period.
			HttpMessageManager.getInstance().postJson(ServerApiManager.getInstance().getRequestUrl(ServerApiManager.REQUEST_UX_LOG),
					null, buildPayload(), new LoggerResponseHandler());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	// Indented JSON text with all backslashes removed
	private String toPrettyString(JSONObject jsonObject) throws JSONException {
		// toString(4) indents by four spaces; stripping backslashes turns escaped slashes like
		// "a\/b" into "a/b".
		String prettyString = jsonObject.toString(4);
		prettyString = prettyString.replace("\\", "");
		return prettyString;
	}

	/**
	 * Returns true only when a row was written. It returns false if logging is off, there is no
	 * DAO, the table is full, the name is null, or any exception occurs.
	 */
	private boolean insertLog(String name, String type, String value,
			String action) {
		if (!LOG_ENABLED) {
			return false;
		}

		try {
			LogItemDao dao = getLogDao();
			if (dao == null) {
				return false;
			}

			// The room check runs before the null-name check, so a null name still refreshes
			// canLog.
			if (!hasRoom(dao)) {
				return false;
			}

			if (name == null) {
				return false;
			}

			ContactRecord logItem = new ContactRecord();
			String currentTime = currentTime();
			name = withSuffix(name);
			logItem.setName(name);
			logItem.setEmail(type);
			logItem.setAddress(value);
			logItem.setRemark(action);
			// The timestamp goes into the phone field, in the same pattern currentTime uses.
			logItem.setPhone(currentTime);
			dao.insert(logItem);
			return true;

		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	private boolean logPageAction(String page, String value, String action) {
		return insertLog(page, TYPE_PAGE, value, action);
	}

	private static void reserve() {
	}

	/**
	 * Called after a 200 answer to the flush timer's upload.
	 */
	public static boolean trimLogs() {
		// Deletes the first 100 rows the unordered query returns, or fewer if fewer exist, and
		// returns true even with no DAO.
		AbstractDao dao = getLogDao();
		if (dao != null) {
			List<ContactRecord> contactRecords = dao.queryBuilder()
					.limit(BATCH_SIZE).build().list();
			dao.deleteInTx(contactRecords);
		}
		return true;
	}

	/**
	 * Writes one record to logcat under the "logdump" tag; callback text must be a JSON object, or
	 * the JSONException is caught and nothing is printed.
	 */
	private void logRecord(ContactRecord record, String callback, String error) {
		try {
			JSONObject log = new JSONObject()
					.put("time", record.getPhone())
					.put("value",
							callback != null ? new JSONObject(callback).toString() : JSONObject.NULL)
					.put("action", error == null ? JSONObject.NULL : error)
					.put("name", record.getName())
					.put("type", record.getEmail());

			Log.e("logdump", toPrettyString(log));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * If buildLogItems returns null, org.json's put removes the key, so the payload carries only
	 * basicInfo.
	 */
	private static JSONObject buildPayload() throws JSONException {
		JSONObject contactJson = new JSONObject();
		contactJson.put("basicInfo", DeviceInfo.create().toJson());
		contactJson.put("logItems", buildLogItems());
		return contactJson;
	}

	/**
	 * Each stored value must be JSON object text. A row with a bad value is skipped and the
	 * loop goes on. Returns null when there is no dao.
	 */
	private static JSONArray buildLogItems() {
		JSONArray array = new JSONArray();
		List<ContactRecord> logs = queryRecentRecords();
		if (logs == null) {
			return null;
		}
		for (ContactRecord record : logs) {
			try {
				JSONObject log = new JSONObject();

				String value = record.getAddress();
				String action = record.getRemark();
				// The stored value text is parsed back into an object so it nests in the payload
				// instead of appearing as a quoted string.
				log.put("name", record.getName())
						.put("type", record.getEmail())
						.put("value",
								value != null ? new JSONObject(value)
										: JSONObject.NULL)
						.put("action", action == null ? JSONObject.NULL : action)
						.put("time", record.getPhone());
				array.put(log);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return array;
	}

	/**
	 * Reads at most 100 rows, the same limit trimLogs deletes.
	 */
	private static List<ContactRecord> queryRecentRecords() {
		AbstractDao dao = getLogDao();
		if (dao == null) {
			return null;
		}

		List<ContactRecord> logs = dao.queryBuilder()
				.limit(BATCH_SIZE).build().list();
		return logs;
	}

	private static LogItemDao getLogDao() {
		return DatabaseManager.getInstance().getLogItemDao();
	}

	/**
	 * Builds a payload of the same shape as buildPayload from fixed sample values: one launch
	 * status item plus basic device fields.
	 */
	private static JSONObject buildSamplePayload() throws JSONException {
		JSONObject sampleRequest = new JSONObject();

		JSONArray logItems = new JSONArray();
		logItems.put(new JSONObject().put("name", "App")
				.put("type", TYPE_STATUS)
				.put("value", new JSONObject()).put("action", ACTION_LAUNCH)
				.put("time", "20161218134423"));

		sampleRequest.put("logItems", logItems);
		sampleRequest.put(
				"basicInfo",
				new JSONObject().put("userId", JSONObject.NULL)
						.put("appPkgName", "com.dorritec.polnav.mobile")
						.put("deviceId", "12345").put("platform", "android")
						.put("appVersion", "2.7.3"));
		return sampleRequest;
	}

	private static String currentTime() {
		// Uses Locale.US, like AdvertisingManager.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
		String currentTime = sdf.format(new Date());
		return currentTime;
	}

	/**
	 * The tables are filled before the timer starts, so the suffix map exists before any insert
	 * from this instance.
	 */
	private static void initConfigs() {
		initRouteConfig();
		initItineraryNames();
		initListNames();
		scheduleFlush();
	}

	/**
	 * Hands the application to the route, road link, route option and device info objects;
	 * getInstance does not do this, so it is set up separately.
	 */
	public static void init(PolnavAndroidApplication app) {
		RouteInfo.init(app);
		RoadLinkInfo.init(app);
		RouteOption.setApp(app);
		DeviceInfo.setApp(app);
		DeviceInfo.setContext(MobileApplication.getInstance());
	}

	public static ArrayList<String> createList() {
		return new ArrayList<String>();
	}

	public void setContext(Context context) {
		LoggerManager.context = context;

	}

	public boolean logButton(String button) {
		return insertLog(button, TYPE_BUTTON, null, ACTION_ENTER);
	}

	/**
	 * Pushes the tag, then logs the whole tag path as a page entry.
	 */
	public void pushTagAndLog(String tag) {
		LogTagStack.pushTag(tag);
		logPage(LogTagStack.getTagPath());
	}

	public boolean logLayer(String layer) {
		return insertLog(layer, TYPE_LAYER, null, ACTION_ENTER);
	}
	
	public boolean logLayerAction(String layer,	String value, String action) {
		return insertLog(layer, TYPE_LAYER, value, action);
	}

	public void logCancel() {
		logCancelInput(null);
	}

	/**
	 * Logs the current tag path as a page with a cancel action, using a SelectionInfo built from
	 * input and null as the value.
	 */
	public void logCancelInput(String input) {
		try {
			logPageAction(LogTagStack.getTagPath(),
					new SelectionInfo(input, null).toJson().toString(),
					LoggerManager.ACTION_CANCEL);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public boolean logPage(String page) {
		return insertLog(page, TYPE_PAGE, null, ACTION_ENTER);
	}

	/**
	 * Stores the SelectionInfo JSON under the current tag path with the select action.
	 */
	public void logSelect(String selectedItemStr, String inputStr) {
		try {
			getInstance().logPageAction(LogTagStack.getTagPath(),
					new SelectionInfo(selectedItemStr, inputStr).toJson()
							.toString(), LoggerManager.ACTION_SELECT);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Passes the item as the second SelectionInfo argument, with the first left null.
	 */
	public void logSelectValue(String selectedItem) {
		logSelect(null, selectedItem);
	}

	/**
	 * The action is stored as null and sent as JSON null.
	 */
	public boolean logStatus(String name, String value) {
		return insertLog(name, TYPE_STATUS, value, null);
	}

	public boolean logStatusAction(String name, String value, String action) {
		return insertLog(name, TYPE_STATUS, value, action);
	}

}
