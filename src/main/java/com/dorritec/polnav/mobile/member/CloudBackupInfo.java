/*
 * Parses a cloud-backup status JSON response into plain fields, and works out how many minutes
 * separate the request time from the stored data's time. The constructor reads an optional appData
 * object. Inside it, requestSysTime is required. The metadata fields are read only when
 * dataSysTime is present and not JSON null. The six quota counts are read only when a usageQuota
 * object exists. Anything absent keeps its default of null or zero, and the getters return the
 * fields as stored.
 */
package com.dorritec.polnav.mobile.member;

import com.dorritec.polnav.mobile.member.cloud.UsageQuota;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class CloudBackupInfo {
	/**
	 * requestSysTime and dataSysTime are expected as yyyyMMddHHmmss text, the pattern
	 * getMinutesSinceRequest parses them with.
	 */
	String appDataKey = "CloudBackupAppData",requestSysTime = null;
	String versionCode = null,dataSysTime = null;
	int recordCount = 0;
	UsageQuota allowedQuota = null,usedQuota = null;

	public CloudBackupInfo(JSONObject returnData) throws JSONException {
		// Without an appData object no field is set. A present appData that lacks requestSysTime
		// throws JSONException out of the constructor, and so does metadata that lacks recordCount
		// or versionCode.
		if (returnData.has("appData") &&
				returnData.optJSONObject("appData") != null) {
			JSONObject appData = returnData.getJSONObject("appData");
			setRequestSysTime(appData.getString("requestSysTime"));
			if (appData.has("metaData") &&
					appData.optJSONObject("metaData") != null) {
				JSONObject metaData = appData.getJSONObject("metaData");
				if (metaData.opt("dataSysTime") != null &&
						metaData.opt("dataSysTime") != JSONObject.NULL) {
					setRecordCount(metaData.getInt("recordCount"));
					setDataSysTime(metaData.getString("dataSysTime"));
					setVersionCode(metaData.getString("versionCode"));
				}
			}
			if (appData.has("usageQuota") &&
					appData.optJSONObject("usageQuota") != null) {
				JSONObject usageQuota = appData.getJSONObject("usageQuota");
				// Once usageQuota exists, each of the six counts is required, and a missing one
				// throws JSONException.
				setAllowedQuota(
						usageQuota.getInt("allowedRecordCount"),
						usageQuota.getInt("allowedUploadTimes"),
						usageQuota.getInt("allowedDownloadTimes")
				);

				setUsedQuota(
						usageQuota.getInt("usedRecordCount"),
						usageQuota.getInt("usedUploadTimes"),
						usageQuota.getInt("usedDownloadTimes")
				);
			}
		}
	}
	public UsageQuota getAllowedQuota() {
		return allowedQuota;
	}
	public String getDataSysTime() {
		return (dataSysTime == null) ? null : dataSysTime;
	}
	public double getMinutesSinceRequest()
	{
		// minus is interpreted as error here

		if (getRequestSysTime()  == null ||
				getDataSysTime() == null)
			return (double) -1.0;

		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
		try {
			Date formattedRequestSysId =
					formatter.parse(getRequestSysTime());
			Date formattedDataSysId =
					formatter.parse(getDataSysTime());
			// The subtraction and both divisions use long arithmetic, so partial minutes are cut
			// off before the result widens to double: times 90 seconds apart give 90000 / 1000 /
			// 60 = 1.0.
			return  (formattedRequestSysId.getTime() -
					formattedDataSysId.getTime()) / 1000 / 60;
		} catch (ParseException pe) {
			pe.printStackTrace();
		}
		return (double) -1.0;
	}
	public String getRequestSysTime()
	{
		return requestSysTime;
	}
	public int getRecordCount() {
		return (recordCount == 0) ? 0 : recordCount;
	}
	public UsageQuota getUsedQuota() {
		return usedQuota;
	}

	public String getVersionCode() {
		return ( versionCode != null) ? versionCode : null;
	}
	public void setAllowedQuota(int recordCount, int uploadTimes, int downloadTimes) {
		allowedQuota = new UsageQuota(recordCount,uploadTimes,downloadTimes);
	}
	public void setDataSysTime(String dataSysTime) {
		this.dataSysTime = dataSysTime;
	}
	public void setRequestSysTime(String requestSysTime)
	{
		this.requestSysTime = requestSysTime;
	}
	public void setRecordCount(int count)
	{
		recordCount = count;
	}
	public void setUsedQuota(int recordCount, int uploadTimes, int downloadTimes) {
		usedQuota = new UsageQuota(recordCount,uploadTimes,downloadTimes);
	}
	public void setVersionCode(String source)
	{
		versionCode = source;
	}
};
