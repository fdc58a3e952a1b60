/*
 * Pairs an integer amount with a unit label and serialises both under "value" and "unit". A null
 * unit passed to put drops the "unit" key from the JSON.
 */
package com.dorritec.polnav.mobile.logObject;

import org.json.JSONException;
import org.json.JSONObject;

import listeners.JsonConvertible;

public class Measurement implements JsonConvertible {
	private int value;
	private String unit;

	public Measurement(int value, String unit) {
		super();
		this.setUnit(unit);
		this.setValue(value);
	}

	@Override
	public JSONObject toJson() throws JSONException {
		return new JSONObject().put("value", value).put("unit", unit);
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}

	public void setValue(int value) {
		this.value = value;
	}
}
