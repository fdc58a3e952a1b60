/*
 * Describes the road link under the car for log records, built from the native map database finder
 * and navigation engine. init must run before create so that the static engine and finder are set.
 * create gathers map info, the street id and the car position from RouteInfo. The link type sits
 * in a static field that every instance reads in toJson.
 */
package com.dorritec.polnav.mobile.logObject;

import com.googlecode.javacpp.WCharPointer;
import com.dorritec.polnav.mobile.app.PolnavAndroidApplication;
import com.dorritec.polnav.mobile.jni.Polnav6;

import org.json.JSONException;
import org.json.JSONObject;

import listeners.JsonConvertible;

public class RoadLinkInfo implements JsonConvertible {

	enum ViaductPosition {
		UnKnow, OnViaduct, NearViaduct, OnLocal
	};

	/**
	 * create always starts the record in NearViaduct; nothing in this class changes it afterwards.
	 */
	private static ViaductPosition defaultPreState() {
		return ViaductPosition.NearViaduct;
	}

	private static PolnavAndroidApplication app = null;
	private static Polnav6.CDbFinder dbFinder = null;
	private static Polnav6.CNaviEngine naviEngine = null;
	private static String linkTypeDefault = null;
	private static String getLinkType() {
		return linkTypeDefault;
	}

	public RoadLinkInfo() {
	}

	public static RoadLinkInfo create() {
		// Arguments follow the private constructor's order: the map info string becomes mapCode
		// and the street code becomes linkID. The location needs RouteInfo.init to have run, since
		// toJson calls location.toJson on it.
		return new RoadLinkInfo(defaultPreState(),
				getMapInfo(), getLinkType(), getStreetCode(), RouteInfo.getCurrentCarPos());
	}

	private static void setDbFinder(Polnav6.CDbFinder dbFinder) {
		RoadLinkInfo.dbFinder = dbFinder;
	}


	/**
	 * The street id comes from the engine's current position. Because isThirdIdUsed returns true,
	 * the third-party id branch is always taken, and a null result gives a null linkID, which
	 * drops the "linkID" key from the JSON.
	 */
	private static String getStreetCode() {
		Polnav6.sdkStreetId sid;
		sid = naviEngine.GetCurrentStreetId();
		if (isThirdIdUsed()) {
			WCharPointer thirdID = dbFinder.Get3rdID(sid);
			if (thirdID == null) {
				return null;
			}
			return thirdID.getString();
		} else {
			WCharPointer p = dbFinder.GetStreetLocalSMID(sid);
			return p.getString();
		}
	}
	
	/**
	 * 
	 * @return True
	 */
	private static boolean isThirdIdUsed() {
		return true;
	}

	/**
	 * Get information of map from database, according to current position of the car.
	 * 
	 * @return Information of map in the format of "AreaName,E911Name,MapCode", if succeeded; Otherwise, return null.
	 */
	private static String getMapInfo() {
		// Each native buffer holds 256 wide characters for the finder to fill.
		WCharPointer mapInfo = new WCharPointer(256);
		WCharPointer areaName = new WCharPointer(256);
		WCharPointer E911Name = new WCharPointer(256);
		
		// A zero is put in the first element of each buffer before the call.
		mapInfo.put(0);
		areaName.put(0);
		E911Name.put(0);
 
		if (dbFinder.GetMapInfoAtCarPos(mapInfo, areaName, E911Name)) {	//Succeeded in getting map information.
			// For example, area "A", E911 name "B" and map code "C" give "A,B,C"; this whole
			// string becomes mapCode.
			return areaName.getString() + "," + E911Name.getString() + "," + mapInfo.getString();
		}
		
		return null;
	}

	private String linkID;
	private GeoPoint location;
	private String mapCode;
	private ViaductPosition preState;

	@Override
	public JSONObject toJson() throws JSONException {
		return new JSONObject().put("linkID", linkID)
				.put("linkType", linkTypeDefault).put("location", location.toJson())
				.put("mapCode", mapCode).put("preState", preState);
	}

	/**
	 * Despite being an instance method, this writes the static field, so it changes the "linkType"
	 * that every instance emits.
	 */
	public void setLinkType(String linkType) {
		RoadLinkInfo.linkTypeDefault = linkType;
	}

	private RoadLinkInfo(ViaductPosition preState, String mapCode,
			String linkType, String linkID, GeoPoint location) {
		super();
		this.setLinkID(linkID);
		this.setLocation(location);
		this.setMapCode(mapCode);
		this.setPreState(preState);
		this.setLinkType(linkType);
	}

	private void setLinkID(String linkID) {
		this.linkID = linkID;
	}

	private void setLocation(GeoPoint location) {
		this.location = location;
	}

	private void setMapCode(String mapCode) {
		this.mapCode = mapCode;
	}

	/**
	 * Initialize RoadLinkInfo.
	 * 
	 * @param papp
	 *            PolnavAndroidApplication.
	 */
	public static void init(PolnavAndroidApplication papp) {
		app = papp;
		// The finder and engine are taken from the application here and kept in static fields.
		setDbFinder(app.getDbFinder());
		setNaviEngine(app.getNaviEngine());
	}

	private void setPreState(ViaductPosition preState) {
		this.preState = preState;
	}

	private static void setNaviEngine(Polnav6.CNaviEngine naviEngine) {
		RoadLinkInfo.naviEngine = naviEngine;
	}

}
