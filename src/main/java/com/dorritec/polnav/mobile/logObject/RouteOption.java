/*
 * Reads the current routing preferences for logging: the planner's HL road state becomes style,
 * and four avoid flags come from the application's config lookups. setApp must run before create,
 * since both readers use the static application.
 */
package com.dorritec.polnav.mobile.logObject;

import com.dorritec.polnav.mobile.app.PolnavAndroidApplication;

import org.json.JSONException;
import org.json.JSONObject;

import listeners.JsonConvertible;

public class RouteOption implements JsonConvertible {
	private static PolnavAndroidApplication app = null;

	/**
	 * 
	 * @param papp
	 *            PolnavAndroidApplication
	 */
	public static void setApp(PolnavAndroidApplication papp) {
		app = papp;
	}

	public static RouteOption create() {
		// The strings are passed in trail, waterway, toll station, highway order, matching the
		// private constructor's parameters.
		return new RouteOption(getHLRoadState(), app.getConfigValueByMode(app
				.findConfig("avoid_trail")),
				app.getConfigValueByMode(app.findConfig("avoid_waterway")),
				app.getConfigValueByMode(app.findConfig("avoid_toll_station")),
				app.getConfigValueByMode(app.findConfig("avoid_highway")));
	}

	private static int getHLRoadState() {
		return app.getRoutePlanner().GetHLRoadState();
	}

	/**
	 * Holds the raw value of GetHLRoadState, written unchanged to JSON.
	 */
	private int style;

	private boolean isAvoidHighway;
	private boolean isAvoidTollStation;
	private boolean isAvoidTrail;
	private boolean isAvoidWaterway;

	public RouteOption() {
	}

	@Override
	public JSONObject toJson() throws JSONException {
		return new JSONObject().put("style", style)
				.put("isAvoidHighway", isAvoidHighway)
				.put("isAvoidTollStation", isAvoidTollStation)
				.put("isAvoidTrail", isAvoidTrail)
				.put("isAvoidWaterway", isAvoidWaterway);
	}

	private RouteOption(int style, String avoidTrailStr,
			String avoidWaterwayStr, String avoidTollStationStr,
			String avoidHighwayStr) {
		super();
		// Only the exact, case-sensitive text "ON" sets a flag; null, "on" or any other value
		// leaves it false.
		this.setAvoidHighway("ON".equals(avoidHighwayStr));
		this.setAvoidTollStation("ON".equals(avoidTollStationStr));
		this.setAvoidTrail("ON".equals(avoidTrailStr));
		this.setAvoidWaterway("ON".equals(avoidWaterwayStr));
		this.setStyle(style);
	}

	private void setAvoidHighway(boolean isAvoidHighway) {
		this.isAvoidHighway = isAvoidHighway;
	}

	private void setAvoidTollStation(boolean isAvoidTollStation) {
		this.isAvoidTollStation = isAvoidTollStation;
	}

	private void setAvoidTrail(boolean isAvoidTrail) {
		this.isAvoidTrail = isAvoidTrail;
	}

	private void setAvoidWaterway(boolean isAvoidWaterway) {
		this.isAvoidWaterway = isAvoidWaterway;
	}

	private void setStyle(int style) {
		this.style = style;
	}

}
