/*
 * Finds parking-lot POIs through the map engine, posts them as JSON to a server, and merges the
 * returned availability and details into a shared lot collection that listeners are told about. A
 * caller either searches an area with requestPois (request level 0), or first fills searchResults
 * with searchPois and then calls requestLotsAtLocationOpt (level 15). Both paths build a MapCode
 * query from the engine's map info and go through startRequest. startRequest stores the body, URL
 * and request type in fields and starts a new thread running requestRunnable. That thread posts
 * the body and, if it is still the latest worker, passes the response to the parser that matches
 * requestType. The parsers find each returned lot in requestLots by name, update it, carry the
 * update into lots, and end by notifying listeners.
 */
package com.dorritec.polnav.mobile.manager;

import android.app.Activity;
import android.util.SparseArray;

import com.googlecode.javacpp.WCharPointer;
import com.dorritec.polnav.mobile.app.MobileApplication;
import com.dorritec.polnav.mobile.app.PolnavAndroidApplication;
import com.dorritec.polnav.mobile.jni.Polnav6.sdkPOIId;
import com.dorritec.polnav.mobile.util.AppLogger;
import com.dorritec.polnav.mobile.util.ResourceHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.parking.ParkingPoiInfo;
import listeners.LayerListener;
import listeners.ParkingNotifier;

public class ParkingLotManager implements ParkingNotifier {
	private static ParkingLotManager instance = null;
	private PolnavAndroidApplication mapEngine = null;
	private final ArrayList<LayerListener> listeners = new ArrayList<LayerListener>();
	/**
	 * Holds the lots sent in the current request and is rebuilt by every buildRequestBody; lots
	 * keeps what responses have filled in and is cleared only when resetLots is true.
	 */
	private final ParkingLotMap requestLots = new ParkingLotMap();
	private final ParkingLotMap lots = new ParkingLotMap();
	/**
	 * Filled by searchPois and read by requestLotsAtLocationOpt, so searchPois must run first.
	 */
	private SparseArray<sdkPOIId> searchResults = null;
	/**
	 * Set to true when the server answers with status 499; only setBusy clears it.
	 */
	private boolean busy = false;
	private String requestUrl = null;
	private String requestBody = null;
	/**
	 * 0 for the basic request and 15 for the detailed one; it picks both the response parser and
	 * the listener callback.
	 */
	private int requestType = 0;
	/**
	 * The thread id of the most recently started worker; a finishing worker with a different id
	 * drops its response.
	 */
	private long workerThreadId = 0;
	
	/**
	 * Parallel lists in which index i of every list describes the same lot. addLot appends to all
	 * six together and clear empties all six, which keeps them aligned. POI lookups go through the
	 * local id that the engine's DB finder gives for a POI id, so two lots with the same local id
	 * count as one.
	 */
	public class ParkingLotMap {
		private final ArrayList<ParkingPoiInfo> lots = new ArrayList<ParkingPoiInfo>();
		private final ArrayList<Integer> lotIds = new ArrayList<Integer>();
		private final ArrayList<String> names = new ArrayList<String>();
		private final ArrayList<Integer> lats = new ArrayList<Integer>();
		private final ArrayList<Integer> lngs = new ArrayList<Integer>();
		private final ArrayList<Integer> sdkPoiKeys = new ArrayList<Integer>();

		public synchronized void clear() {
			lots.clear();
			lotIds.clear();
			names.clear();
			lats.clear();
			lngs.clear();
			sdkPoiKeys.clear();
		}

		/**
		 * Converts the lot's POI id to its local id and searches sdkPoiKeys for it.
		 */
		public synchronized boolean containsLot(ParkingPoiInfo lot) {
			final sdkPOIId id = lot.getPoiId();
			final int sdkPoiKey = getMapEngine().getDbFinder().GetLocalId(id);
			int index = 0;

			index = sdkPoiKeys.indexOf(sdkPoiKey);
			if (index >= 0) {
				return true;
			}

			return false;
		}

		/**
		 * Logs each entry's name, coordinates and key, using the aligned indexes of the parallel
		 * lists.
		 */
		public synchronized void dump() {
			int index = 0;
			int size = lots.size();

			for (index = 0; index < size; index++) {
				AppLogger.debug2("POIDataMap", "dump " + index + ": name:"
											   + names.get(index) + " lat:"
											   + lats.get(index) + " lng:"
											   + lngs.get(index) + " sdkPOIIdKey:"
											   + sdkPoiKeys.get(index));
			}
		}

		/**
		 * Returns null when no entry has the local id of the given POI.
		 */
		public synchronized ParkingPoiInfo findLot(sdkPOIId id) {
			final int sdkPoiIdKey = getMapEngine().getDbFinder().GetLocalId(id);
			int index = 0;

			index = sdkPoiKeys.indexOf(sdkPoiIdKey);
			if (index < 0) {
				return null;
			}

			return lots.get(index);
		}

		/**
		 * Matches on name only; when several lots share a name, the one added first is returned.
		 */
		public synchronized ParkingPoiInfo findLotByName(String name, int lat, int lng) {
			int index = 0;
			int size = names.size();

			for (index = 0; index < size; index++) {
				final String lotName = names.get(index);
				final int lotLat = lats.get(index);
				final int lotLng = lngs.get(index);

				if (lotName.equals(name)) {
					return lots.get(index);
				}
			}

			return null;
		}

		/**
		 * Skips a lot whose local id is already stored, so the object added first stays and later
		 * duplicates are ignored.
		 */
		public synchronized void addLot(ParkingPoiInfo lot) {
			if (true == containsLot(lot)) {
				return;
			}

			final String name = lot.getName();
			final int lat = lot.getLatitude();
			final int lng = lot.getLongitude();
			final sdkPOIId id = lot.getPoiId();
			final int sdkPoiIdKey = getMapEngine().getDbFinder().GetLocalId(id);

			lotIds.add(lot.getIndex());
			lots.add(lot);
			names.add(name);
			lats.add(lat);
			lngs.add(lng);
			sdkPoiKeys.add(sdkPoiIdKey);
		}

		public synchronized void addLots(ArrayList<ParkingPoiInfo> lotsToAdd) {
			for (ParkingPoiInfo lot : lotsToAdd) {
				addLot(lot);
			}
		}

		public synchronized int size() {
			return lots.size();
		}
	}

	/**
	 * Captures the map engine once; every later engine call goes through this reference.
	 */
	private ParkingLotManager() {
		mapEngine = MobileApplication.getInstance().getMapEngine();
	}

	public static ParkingLotManager getInstance() {
		if (null == instance) {
			instance = new ParkingLotManager();
		}

		return instance;
	}

	private PolnavAndroidApplication getMapEngine() {
		return mapEngine;
	}

	private String getRequestUrl() {
		return requestUrl;
	}

	private String getRequestBody() {
		return requestBody;
	}

	public boolean isBusy() {
		return busy;
	}

	public ParkingLotMap getLots() {
		return lots;
	}

	/**
	 * For each POI, reads the engine's cached "lat&lng&name" string and builds a ParkingPoiInfo
	 * whose index is the sparse-array key and whose availability starts at 0. POIs with no cached
	 * string are skipped. Returns null when none remain. Otherwise it returns
	 * {"parkingLots":[...]} and, as a side effect, refills requestLots with exactly the lots sent.
	 */
	private String buildRequestBody(SparseArray<sdkPOIId> pois) {
		String body = null;
		StringBuilder b = null;
		JSONObject json = null;
		ArrayList<ParkingPoiInfo> suppliedParkingLots = new ArrayList<ParkingPoiInfo>();
		int index = 0;
		int size = 0;

		requestLots.clear();

		size = pois.size();
		for (index = 0; index < size; ++index) {
			final int key = pois.keyAt(index);
			final sdkPOIId poiId = pois.valueAt(index);
			final String cachedLotName = getMapEngine().cacheParkingLotName(poiId);

			if (null != cachedLotName) {
				// "250&1215&Lot A" gives lat 250, lng 1215 and name "Lot A"; only the text up to
				// any further '&' becomes the name.
				final String[] lotStringFields = cachedLotName.split("&");
				final int lotLat = Integer.valueOf(lotStringFields[0]);
				final int lotLng = Integer.valueOf(lotStringFields[1]);
				final String lotName = lotStringFields[2];
				final ParkingPoiInfo lot = new ParkingPoiInfo(key,
															  poiId,
															  lotName,
															  lotLat,
															  lotLng,
															  0);
				suppliedParkingLots.add(lot);
			}
		}

		if (0 == suppliedParkingLots.size()) {
			body = null;
			return body;
		}

		b = new StringBuilder("{\"parkingLots\":[");
		// One JSONObject is reused, and each put overwrites the same keys, so toString reflects
		// the current lot. The finally block appends the object and records the lot even when a
		// put threw.
		json = new JSONObject();

		for (ParkingPoiInfo lot : suppliedParkingLots) {
			try {
				json.put("index", lot.getIndex());
				json.put("name", lot.getName());
				json.put("lat", lot.getLatitude());
				json.put("lng", lot.getLongitude());
				json.put("avail", JSONObject.NULL);
			} catch (JSONException e) {
				e.printStackTrace();
			} finally {
				b.append(json.toString()).append(",");
				requestLots.addLot(lot);
			}
		}

		body = b.toString();
		// Cuts the trailing comma and closes the array: "[{a},{b}," becomes "[{a},{b}]}". At least
		// one lot was appended, so the comma exists.
		body = body.substring(0, body.lastIndexOf(",")) + "]}";

		return body;
	}

	/**
	 *
	 * <code>findPois</code>
	 * <p>
	 * Finds the POIs with parking lots between the NW and SE points.
	 * </p>
	 *
	 * @param left The left boundary
	 * @param top The top boundary
	 * @param right The right boundary
	 * @param bottom The bottom boundary
	 * @param keyWord The keyword to search for
	 * @return SparseArray
	 */
	private SparseArray<sdkPOIId> findPois(final int left,
										   final int top,
										   final int right,
										   final int bottom,
										   final String keyWord) {
		// The engine's search fills the DB finder's result list, which GetPoiIdAt reads by
		// position. Keys are those positions, so the array has gaps where POIs without a parking
		// lot were skipped.
		int resultCount = 0;

		resultCount = getMapEngine().searchPoisInArea(left,
													  top,
													  right,
													  bottom,
													  keyWord);

		final SparseArray<sdkPOIId> result = new SparseArray<sdkPOIId>();

		if (resultCount <= 0) {
			return result;
		}

		for (int index = 0; index < resultCount; ++index) {
			final sdkPOIId id = getMapEngine().getDbFinder().GetPoiIdAt(index);

			if (false == getMapEngine().hasParkingLot(id)) {
				continue;
			}

			result.put(index, id);
		}

		return result;
	}

	/**
	 *
	 * <code>startRequest</code>
	 * <p>
	 * Builds the request for the given POIs and level and starts the worker thread.
	 * </p>
	 *
	 * @param pois The SparseArray of POIs to consider
	 * @param mapCode The MapCode to get the current country from
	 * @param level The level of POI requested
	 * @param resetLots Whether the known lots are cleared first
	 */
	private synchronized void startRequest(final SparseArray<sdkPOIId> pois,
							  final String mapCode,
							  final int level,
							  final boolean resetLots) {
		// Synchronized on the manager, the same monitor the worker takes before dispatching, so
		// setting up a new request never interleaves with a dispatch. When the body is null, it
		// returns before the URL or type is replaced and starts no thread.
		Thread t = null;

		if (true == resetLots) {
			lots.clear();
		}

		requestBody = buildRequestBody(pois);
		if (null == requestBody) {
			return;
		}

		requestUrl = ServerApiManager.getInstance().getRequestUrl(level) + mapCode;
		requestType = level;

		if (null != requestBody) {
			t = new Thread(requestRunnable);
			// The id is recorded before start, so the new thread always matches it, and any older
			// worker still running sees a different id and drops its result.
			workerThreadId = t.getId();
			t.start();
		}
	}

	/**
	 * 0 goes to the basic parser and 15 to the detailed one; any other type is ignored.
	 */
	private void dispatchResponse(String response) {
		switch (requestType) {
		case 0:
			parseBasicLots(response);
			break;
		case 15:
			parseDetailedLots(response);
			break;
		default:
			break;
		}
	}

	/**
	 * A missing field raises JSONException and ends the loop, but lots parsed before it stay
	 * added. Listeners are notified in finally either way. The update goes to the requestLots
	 * object and to any entry already stored in lots under the same local id.
	 */
	private void parseDetailedLots(String parkingLotsJSON) {
		int lotAvailability = -1;
		int lot = 0;
		int lotCount = 0;
		int lotLatitude = 0;
		int lotLongitude = 0;
		String lotName = "";
		int lotTotal = 0;
		String lotOpenHours = "";
		String lotFare = "";
		String lotType = "";
		String lotAddress = "";
		String lotPhone = "";
		ParkingPoiInfo lotObj = null;

		try {
			final JSONObject lotsJson = new JSONObject(parkingLotsJSON);
			final JSONArray parkingLots = lotsJson.getJSONArray("parkingLots");
			lotCount = parkingLots.length();

			for (int l = 0; l < lotCount; ++l) {
				final JSONObject currLot = parkingLots.getJSONObject(l);
				lot = currLot.getInt("index");

				// isNull is true both for a JSON null and for a missing key, and either case
				// stores -1 as the availability.
				if (false == currLot.isNull("avail")) {
					lotAvailability = currLot.getInt("avail");
				} else {
					lotAvailability = -1;
				}

				lotName = currLot.getString("name");
				lotLatitude = currLot.getInt("lat");
				lotLongitude = currLot.getInt("lng");
				final JSONObject currLotInfo = currLot.getJSONObject("parkingInfo");
				lotTotal = currLotInfo.getInt("total");
				lotOpenHours = currLotInfo.getString("openHours");
				lotFare = currLotInfo.getString("fare");
				lotType = currLotInfo.getString("type");
				lotAddress = currLotInfo.getString("address");
				lotPhone = currLotInfo.getString("phone");

				final HashMap<String,String> parkingInfo = new HashMap<String,String>();
				parkingInfo.put("avail", String.valueOf(lotAvailability));
				parkingInfo.put("total", String.valueOf(lotTotal));
				parkingInfo.put("openHours", lotOpenHours);
				parkingInfo.put("fare", lotFare);
				parkingInfo.put("type", lotType);
				parkingInfo.put("address", lotAddress);
				parkingInfo.put("phone", lotPhone);

				lotObj = null;
				lotObj = requestLots.findLotByName(lotName, lotLatitude, lotLongitude);

				if (null != lotObj) {
					lotObj.setAvailable(lotAvailability);
					lotObj.setParkingInfo(parkingInfo);
					// lots.addLot ignores a lot whose local id is already stored, so an existing
					// stored object has to be updated here directly.
					final ParkingPoiInfo storedLot = lots.findLot(lotObj.getPoiId());
					if (null != storedLot) {
						storedLot.setAvailable(lotAvailability);
						storedLot.setParkingInfo(parkingInfo);
					}
					lots.addLot(lotObj);
				}
			}
		} catch (JSONException e) {
			AppLogger.debug2("PARKING", "JSONException: " + e.toString());
		} finally {
			notifyListeners();
		}
	}

	/**
	 * Works like parseDetailedLots but updates availability only. A JSONException is swallowed
	 * without logging, lots parsed before it keep their updates, and listeners are still notified.
	 */
	private void parseBasicLots(String parkingLotsJSON) {
		int lotAvailability = -1;
		int lot = 0;
		int lotCount = 0;
		int lotLatitude = 0;
		int lotLongitude = 0;
		String lotName = "";
		ParkingPoiInfo lotObj = null;

		try {
			final JSONObject lotsJson = new JSONObject(parkingLotsJSON);
			final JSONArray parkingLots = lotsJson.getJSONArray("parkingLots");
			lotCount = parkingLots.length();

			for (int l = 0; l < lotCount; ++l) {
				final JSONObject currLot = parkingLots.getJSONObject(l);
				lot = currLot.getInt("index");

				if (false == currLot.isNull("avail")) {
					lotAvailability = currLot.getInt("avail");
				} else {
					lotAvailability = -1;
				}

				lotName = currLot.getString("name");
				lotLatitude = currLot.getInt("lat");
				lotLongitude = currLot.getInt("lng");
				lotObj = requestLots.findLotByName(lotName, lotLatitude, lotLongitude);

				if (null != lotObj) {
					lotObj.setAvailable(lotAvailability);
					final ParkingPoiInfo storedLot = lots.findLot(lotObj.getPoiId());
					if (null != storedLot) {
						storedLot.setAvailable(lotAvailability);
					}
					lots.addLot(lotObj);
				}
			}
		} catch (JSONException e) {
		} finally {
			notifyListeners();
		}
	}

	@Override
	public void addListener(LayerListener listener) {
		synchronized (listeners) {
			listeners.add(listener);
		}
	}

	@Override
	public void removeListener(LayerListener listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}

	@Override
	public void notifyListeners() {
		// Copies the list under its lock, so callbacks can add or remove listeners without
		// disturbing the loop. The callbacks run outside the lock on the caller's thread, which is
		// the worker thread for every call in this class. A requestType other than 0 or 15
		// notifies no one.
		final ArrayList<LayerListener> snapshot;
		synchronized (listeners) {
			snapshot = new ArrayList<LayerListener>(listeners);
		}
		for (LayerListener listener : snapshot) {
			int reqType = 0;
			reqType = requestType;
			switch (reqType) {
			case 0:
				listener.onParkingLotsUpdated();
				break;
			case 15:
				listener.onParkingLotDetailsUpdated();
				break;
			}
		}
	}

	/**
	 * Counts POIs in the area, then takes results in order. It stops at the first result farther
	 * than maxRange, or once maxCount are collected. With distances 5, 8 and 12, maxRange 10 and
	 * maxCount 5, keys 0 and 1 are kept; a maxCount of 0 yields an empty array. Each call replaces
	 * searchResults.
	 */
	public SparseArray<sdkPOIId> searchPois(final int left,
											final int top,
											final int right,
											final int bottom,
											final int maxRange,
											final int maxCount) {
		int resultCount = 0;

		resultCount = getMapEngine().countNearbyPois(left,
													 top,
													 right,
													 bottom);

		searchResults = new SparseArray<sdkPOIId>();

		if (resultCount <= 0) {
			return searchResults;
		}

		for (int index = 0; index < resultCount; ++index) {
			final sdkPOIId id = getMapEngine().getDbFinder().GetPoiIdAt(index);
			final int currRange = getMapEngine().getDbFinder().GetPoiDistance(index);

			if (currRange > maxRange) {
				break;
			}

			if (searchResults.size() >= maxCount) {
				break;
			}

			searchResults.put(index, id);
		}

		return searchResults;
	}

	public SparseArray<sdkPOIId> getSearchResults() {
		return searchResults;
	}

	public void setBusy(boolean busy) {
		this.busy = busy;
	}

	public void requestLotsAtLocation(final Activity activity,
									  final int lat,
									  final int lng) {
		requestLotsAtLocationOpt(activity, lat, lng, true);
	}

	/**
	 * 
	 * <code>requestLotsAtLocationOpt</code>
	 * <p>params:
	 * -  activity
	 * -  lot latitude
	 * -  lot longitude
	 * -  'reset lots?'</p>
	 * 
	 * @param activity
	 * @param lotLatitude
	 * @param lotLongitude
	 * @param resetLots
	 */
	public void requestLotsAtLocationOpt(final Activity activity,
										 final int lotLatitude,
										 final int lotLongitude,
										 final boolean resetLots) {
		// Runs only after searchPois has produced at least one result and the network is
		// connected.
		if (null == searchResults) {
			return;
		}

		if (searchResults.size() <= 0) {
			return;
		}

		if (false == ConnectionUtils.isNetworkConnected(activity)) {
			return;
		}

		String countryId = null;
		String mapId = null;
		String mapName = null;
		String mapCode = null;
		// Each buffer holds 256 wide characters and starts with a 0 at the front, so any field the
		// engine does not write reads back as an empty string.
		final WCharPointer countryIdPtr = new WCharPointer(256).put(0);
		final WCharPointer mapIdPtr = new WCharPointer(256).put(0);
		final WCharPointer mapNamePtr = new WCharPointer(256).put(0);

		final boolean hasCoords = getMapEngine().getDbFinder().GetMapInfoByLocation(lotLatitude,
																			 lotLongitude,
																			 countryIdPtr,
																			 mapIdPtr,
																			 mapNamePtr);
		if (false == hasCoords) {
			return;
		}

		countryId = countryIdPtr.getString();
		mapId = mapIdPtr.getString();
		mapName = mapNamePtr.getString();
		// A country "C", map "M" and map name "a/b" give "?MapCode=C+M+a.b"; slashes in the map
		// name become dots.
		mapCode = "?MapCode=" + countryId + "+" + mapId + "+" + mapName.replace("/", ".");

		getInstance().startRequest(searchResults,
								   mapCode,
								   15,
								   resetLots);
	}

	/**
	 * 
	 * <code>requestPoisNearby</code>
	 * 
	 * @param activity
	 * @param west
	 * @param south
	 * @param east
	 * @param north
	 */
	public void requestPoisNearby(final Activity activity,
								  final int west,
								  final int south,
								  final int east,
								  final int north) {
		requestPois(activity, west, south, east, north, null, true);
	}

	/**
	 * <code>requestPois</code>
	 * 		Searches the SDK POIs in the area and requests their parking data.
	 * 		The response is handled on the worker thread.
	 * @param activity
	 * @param west
	 * @param south
	 * @param east
	 * @param north
	 * @param poiCategory
	 * @param resetLots
	 */
	public void requestPois(final Activity activity,
							final int west,
							final int south,
							final int east,
							final int north,
							final String poiCategory,
							final boolean resetLots) {
		SparseArray<sdkPOIId> pois = null;
		String countryId = null;
		String mapId = null;
		String mapName = null;
		String mapCode = null;


		// findPois takes west, south, east and north as left, top, right and bottom, and the
		// keyword is the POI category, which may be null.
		pois = getInstance().findPois(west,
									  south,
									  east,
									  north,
									  poiCategory);

		if (0 >= pois.size()) {
			return;
		}

		if (false == ConnectionUtils.isNetworkConnected(activity)) {
			return;
		}
		
		final WCharPointer countryIdPtr = new WCharPointer(256).put(0);
		final WCharPointer mapIdPtr = new WCharPointer(256).put(0);
		final WCharPointer mapNamePtr = new WCharPointer(256).put(0);

		// The map code comes from the engine's map info at the (east, north) corner only.
		final boolean hasCoords = getMapEngine().getDbFinder().GetMapInfoByLocation(east,
																			 north,
																			 countryIdPtr,
																			 mapIdPtr,
																			 mapNamePtr);

		if (false == hasCoords) {
			return;
		}

		countryId = countryIdPtr.getString();
		mapId = mapIdPtr.getString();
		mapName = mapNamePtr.getString();
		mapCode = "?MapCode=" + countryId + "+" + mapId + "+" + mapName.replace("/", ".");

		getInstance().startRequest(pois,
								   mapCode,
								   0,
								   resetLots);
	}

	private final Runnable requestRunnable = new Runnable() {
		@Override
		public void run() {
			// Builds a fresh client for each request and uses the client that registerHttpsScheme
			// returns to send the post.
			final DefaultHttpClient client = new DefaultHttpClient();
			String response = null;
			final HttpClient httpsClient = SslHttpClientHelper.getInstance().registerHttpsScheme(client);
			final HttpPost post = new HttpPost(getRequestUrl());
			int statusCode = 0;

			try {
				post.setEntity(new StringEntity(getRequestBody(), "UTF-8"));
				post.setHeader("Accept", "application/json");
				post.setHeader("Content-type", "application/json");

				final HttpResponse alteredEntities = httpsClient.execute(post);
				final InputStream content = alteredEntities.getEntity().getContent();
				if (null != content) {
					response = ResourceHelper.getInstance().convertInputStreamToString(content);
				}

				// statusCode stays 0 when an exception occurs before a response arrives.
				statusCode = alteredEntities.getStatusLine().getStatusCode();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// A 499 status marks the manager busy and notifies listeners even from a
				// superseded worker, and then returns without dispatching the response.
				synchronized (ParkingLotManager.this) {
					// the service reports it is full
					if (499 == statusCode) {
						setBusyState(true);
						notifyListeners();
						return;
					}

					// evade any dispatches from canceled network calls
					if (workerThreadId != Thread.currentThread().getId()) {
						return;
					}

					// response is null when the request failed or the entity had no content, and
					// in that case no parser runs.
					if (null != response) {
						dispatchResponse(response);
					}
				}
			}
		}

	};

	/**
	 * Called only on a 499 response; setBusy is the public way to set the same flag.
	 */
	private void setBusyState(final boolean isBusy) {
		busy = isBusy;
	}
}
