/*
 * Builds JSON-ready snapshots of the installed app's identity for log records. create reads the
 * package name and version name from the Android package manager through the static context, pairs
 * them with MobileApplication.anonymousId and the fixed platform "android", and toJson writes all
 * five fields. setContext must run before create, because getPackageInfo2 dereferences the static
 * context.
 */
package com.dorritec.polnav.mobile.logObject;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.dorritec.polnav.mobile.app.MobileApplication;
import com.dorritec.polnav.mobile.app.PolnavAndroidApplication;

import org.json.JSONException;
import org.json.JSONObject;

import listeners.JsonConvertible;

public class DeviceInfo implements JsonConvertible {

	private static PolnavAndroidApplication app = null;
	private static Context context = null;

	/**
	 * The user id is always null here, so the "userId" key is always written as JSONObject.NULL.
	 * If the package lookup throws, both appPackageName and appVersion stay null and the record is
	 * still built.
	 */
	public static DeviceInfo create() {
		String userID = null;
		String anonyID = MobileApplication.anonymousId;
		String appPackageName = null;
		String platform = "android";
		String appVersion = null;
		try {
			// getPackageName and getVersionName each run their own package-manager lookup, so a
			// failure in the first leaves the version unread as well.
			appPackageName = getPackageName();
			appVersion = getVersionName();
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return new DeviceInfo(userID, anonyID, appPackageName, platform,
				appVersion);
	}

	/**
	 * Flags 0 request no optional sections; packageName and versionName are filled without them.
	 */
	private static PackageInfo getPackageInfo2() throws PackageManager.NameNotFoundException {
		return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
	}

	private static String getPackageName() throws PackageManager.NameNotFoundException {
		return getPackageInfo2().packageName;
	}

	private static String getVersionName() throws PackageManager.NameNotFoundException {
		return getPackageInfo2().versionName;
	}

	public static void setContext(Context context) {
		DeviceInfo.context = context;
	}

	public static void setApp(PolnavAndroidApplication app) {
		DeviceInfo.app = app;
	}

	private String userId;
	private String anonyId;
	private String appPkgName;
	private String platform;
	private String appVersion;

	public DeviceInfo(String userId, String anonyId, String appPkgName,
			String platform, String appVersion) {
		super();
		this.setUserId(userId);
		this.setAnonyId(anonyId);
		this.setAppPkgName(appPkgName);
		this.setPlatform(platform);
		this.setAppVersion(appVersion);
	}

	@Override
	public JSONObject toJson() throws JSONException {
		// Every value goes through toJsonValue because org.json's put with a null value removes
		// the key, so without it absent fields would vanish from the output instead of appearing
		// as null.
		return new JSONObject().put("userId", toJsonValue(userId))
				.put("anonyId", toJsonValue(anonyId))
				.put("appPkgName", toJsonValue(appPkgName))
				.put("platform", toJsonValue(platform))
				.put("appVersion", toJsonValue(appVersion));
	}

	/**
	 * @param nullable
	 *            Object, may be null
	 * @return nullable value or JSONObject.NULL if value is null.
	 */
	Object toJsonValue(Object nullable) {
		return nullable == null ? JSONObject.NULL : nullable;
	}

	public void setAppPkgName(String appPkgName) {
		this.appPkgName = appPkgName;
	}

	public void setPlatform(String platform) {
		this.platform = platform;
	}

	public void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}

	public void setAnonyId(String anonyId) {
		this.anonyId = anonyId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

}
