/*
 * Holds one integer latitude and longitude pair and writes it as {"lat":…,"lng":…}; the
 * constructor takes latitude first.
 */
package com.dorritec.polnav.mobile.logObject;

import org.json.JSONException;
import org.json.JSONObject;

import listeners.JsonConvertible;

public class GeoPoint implements JsonConvertible {
	public GeoPoint(int lat, int lng) {
		super();
		this.setLat(lat);
		this.setLng(lng);
	}

	private int lat;
	private int lng;

	@Override
	public JSONObject toJson() throws JSONException {
		return new JSONObject().put("lat", lat).put("lng", lng);
	}

	public void setLat(int lat) {
		this.lat = lat;
	}

	public void setLng(int lng) {
		this.lng = lng;
	}

}
