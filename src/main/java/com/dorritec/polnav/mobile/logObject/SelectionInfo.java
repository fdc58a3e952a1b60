/*
 * Records a typed input and the string chosen from it, writing null fields as JSONObject.NULL so
 * both keys always appear.
 */
package com.dorritec.polnav.mobile.logObject;

import org.json.JSONException;
import org.json.JSONObject;

import listeners.JsonConvertible;

public class SelectionInfo implements JsonConvertible {
	public SelectionInfo() {
	}

	public SelectionInfo(String input, String selectedString) {
		super();
		this.setInput(input);
		this.setSelectedString(selectedString);
	}

	private String input = null;
	private String selectedString = null;

	@Override
	public JSONObject toJson() throws JSONException {
		// A plain null passed to put would remove the key, so JSONObject.NULL stands in for
		// missing values.
		return new JSONObject().put("input", input == null ? JSONObject.NULL : input)
				.put("selectedString",
						selectedString == null ? JSONObject.NULL : selectedString);
	}

	public void setInput(String input) {
		this.input = input;
	}

	public void setSelectedString(String selectedString) {
		this.selectedString = selectedString;
	}

}
