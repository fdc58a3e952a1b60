/*
 * Captures the current route for logging: car position, planned destinations, time and distance to
 * the turn, and the route options. init must run first to set the static application and engine;
 * RouteOption needs its own setApp before create. startOffRoadMonitor polls the engine on a timer
 * thread and logs an "OffRoad" status with the car position whenever the engine reports being off
 * road.
 */
package com.dorritec.polnav.mobile.logObject;

import com.googlecode.javacpp.IntPointer;
import com.googlecode.javacpp.WCharPointer;
import com.dorritec.polnav.mobile.app.PolnavAndroidApplication;
import com.dorritec.polnav.mobile.dao.RouteItem;
import com.dorritec.polnav.mobile.jni.Polnav6;
import com.dorritec.polnav.mobile.manager.ItineraryManager;
import com.dorritec.polnav.mobile.manager.LoggerManager;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import listeners.JsonConvertible;

public class RouteInfo implements JsonConvertible {
	private static PolnavAndroidApplication app = null;
	private static Polnav6.CNaviEngine naviEngine = null;
	private static String dataDir = null;
	/**
	 * Milliseconds between off-road checks.
	 */
	private static final int offRoadPeriod = 5000;

	static Polnav6.CNaviEngine getNaviEngine() {
		return naviEngine;
	}

	public RouteInfo() {
		// Starts the destinations list empty so toJson's loop always has a list to walk.
		this.destinations = new ArrayList<GeoPoint>();
	}

	public static RouteInfo create() {
		return new RouteInfo(getCurrentCarPos(), loadDestinations(), getTimeToTurn(), getDistanceToTurn(), RouteOption.create());
	}

	public static GeoPoint getCurrentCarPos() {
		// Without an engine there is no position, and callers get null.
		if (naviEngine == null) {
			return null;
		}
		IntPointer x = new IntPointer();
		IntPointer y = new IntPointer();
		// The zeros are what is read back if the engine writes nothing.
		x.put(0);
		y.put(0);
		// the second output of the engine is used as the latitude
		naviEngine.GetCurrentCarPos(y, x);
		return new GeoPoint(x.get(), y.get());
	}

	public static ArrayList<GeoPoint> loadDestinations() {
		ArrayList<GeoPoint> dst = new ArrayList<GeoPoint>();
		for (RouteItem i : ItineraryManager.getInstance().getDestinations()) {
			// The int cast keeps only the integer part, so a latitude of 25.9 becomes 25.
			dst.add(new GeoPoint((int) i.getLatitude(), (int) i.getLongitude()));
		}
		return dst;
	}

	public static Measurement getDistanceToTurn() {
		// The planner writes text into 24-wide-character buffers; the value text is parsed to an
		// int and the unit text is kept as is.
		WCharPointer valPtr = new WCharPointer(24);
		WCharPointer unitPtr = new WCharPointer(24);

		app.getRoutePlanner().GetDistToTurn(getTurnInfo(), valPtr, unitPtr);
		return new Measurement(parseValue(valPtr), unitPtr.getString());
	}

	public static Measurement getTimeToTurn() {
		WCharPointer valPtr = new WCharPointer(24);
		WCharPointer unitPtr = new WCharPointer(24);

		app.getRoutePlanner().GetTimeToTurn(getTurnInfo(), valPtr, unitPtr);
		return new Measurement(parseValue(valPtr), unitPtr.getString());
	}

	/** "1.2" gives 1, as Measurement holds an int; empty text, before a route exists, gives 0. */
	private static int parseValue(WCharPointer valPtr) {
		try {
			// Math.round rounds halves up, so "2.5" gives 3; a value that is not numeric falls to
			// the catch and yields 0.
			return (int) Math.round(Double.parseDouble(valPtr.getString().trim()));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static Polnav6.sdkTurnInfoId getTurnInfo() {
		// Both turn measurements use the entry this returns, and each call queries the planner's
		// count again.
		int count = app.getRoutePlanner().GetTurnInfoCount();
		return app.getRoutePlanner().GetTurnInfoAt(count);
	}

	private GeoPoint origin;
	private ArrayList<GeoPoint> destinations;
	private Measurement duration;
	private Measurement distance;
	private RouteOption routeOption;

	@Override
	public JSONObject toJson() throws JSONException {
		JSONArray x = new JSONArray();
		// Each destination is serialised in list order; an empty list gives "destinations": [].
		for (int i = 0; i < destinations.size(); i++) {
			x.put(destinations.get(i).toJson());
		}
		return new JSONObject().put("origin", origin.toJson())
				.put("destinations", x).put("duration", duration.toJson())
				.put("distance", distance.toJson())
				.put("routeOption", routeOption.toJson());
	}

	private RouteInfo(GeoPoint origin, ArrayList<GeoPoint> destinations,
			Measurement duration, Measurement distance, RouteOption routeOption) {
		super();
		this.setDestinations(destinations);
		this.setDistance(distance);
		this.setDuration(duration);
		this.setOrigin(origin);
		this.setRouteOption(routeOption);
	}

	private void setDestinations(ArrayList<GeoPoint> destinations) {
		this.destinations = destinations;
	}

	private void setDistance(Measurement distance) {
		this.distance = distance;
	}

	private void setDuration(Measurement duration) {
		this.duration = duration;
	}

	public static void setNaviEngine(Polnav6.CNaviEngine naviEngine) {
		RouteInfo.naviEngine = naviEngine;
	}

	private void setOrigin(GeoPoint origin) {
		this.origin = origin;
	}

	/**
	 * Initialize RouteInfo.
	 * 
	 * @param papp
	 *            PolnavAndroidApplication.
	 */
	public static void init(PolnavAndroidApplication papp) {
		app = papp;
		setNaviEngine(papp.getNaviEngine());
	}

	private void setRouteOption(RouteOption routeOption) {
		this.routeOption = routeOption;
	}

	public static void setDataDir(String dataDir) {
		RouteInfo.dataDir = dataDir;
	}

	public boolean isSimulate() {
		naviEngine.IsSimulate();
		return false;
	}

	public static void startOffRoadMonitor() {
		// Each call starts a new Timer with its own thread, so calling this twice runs two
		// monitors. The first check runs after 10000 ms (twice the period) and then every 5000 ms.
		new Timer().schedule(new TimerTask() {
			private void checkOffRoad() {
				// No engine means the tick does nothing, and the timer keeps running for the next
				// one.
				if (getNaviEngine() == null) {
					return;
				}
				if (getNaviEngine().IsOffRoad()) {
					// The engine was non-null above, so getCurrentCarPos returns a position here.
					// A JSONException only ends this tick.
					try {
						LoggerManager.getInstance().logStatus("OffRoad",
								RouteInfo.getCurrentCarPos().toJson().toString());
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}

			@Override
			public void run() {
				checkOffRoad();
			}
		}, offRoadPeriod * 2, offRoadPeriod);
	}
}
