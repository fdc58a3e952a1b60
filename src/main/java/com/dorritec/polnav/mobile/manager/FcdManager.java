/*
 * Samples vehicle position, speed and road attributes when onLocationUpdate is called, and buffers
 * each sample as a JSON object in fcdItems. From time to time it wraps the buffer into one payload
 * string, which a new thread passes to TrafficReporter. Two timestamps kept across calls,
 * lastSampleTime and lastUploadTime, pace sampling and uploading, and both go back to 0 whenever
 * the buffer is flushed early or dropped. setNaviSession must run before onLocationUpdate, because
 * every reading goes through the attached session's engine and database finder.
 */
package com.dorritec.polnav.mobile.manager;

import android.content.Context;

import com.googlecode.javacpp.IntPointer;
import com.googlecode.javacpp.WCharPointer;
import com.dorritec.polnav.mobile.app.PolnavAndroidApplication;
import com.dorritec.polnav.mobile.app.MobileApplication;
import com.dorritec.polnav.mobile.jni.Polnav6;
import com.dorritec.polnav.mobile.util.AppLogger;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 浮动车数据（FCD）采集记录实体。
 *
 * <p>按间隔采集车辆位置、速度、路段等数据并缓存，
 * 满足上传间隔后通过 {@link TrafficReporter#publishTrafficReport(String)}
 * 在新线程中上传。</p>
 *
 * <p><b>两个重要阈值：</b></p>
 * <ul>
 *   <li>采集间隔：10 秒</li>
 *   <li>上传间隔：60 秒</li>
 * </ul>
 */
public class FcdManager {
    private static FcdManager instance = null;

    /**
     * Written into each sample's dir field through getLinkDirection.
     */
    private static final String DIRECTION_POSITIVE = "FT";
    private static final String DIRECTION_NEGATIVE = "TF";

    private PolnavAndroidApplication naviSession = null;

    /**
     * Buffers of 256 wide chars that GetMapInfoAtCarPos fills in getMapInfo; the same buffers are
     * reused on every call.
     */
    private final WCharPointer mapCodeBuf = new WCharPointer(256);
    private final WCharPointer areaBuf = new WCharPointer(256);
    private final WCharPointer nameBuf = new WCharPointer(256);

    private String mapInfo = null;
    /**
     * Set on the caller's thread by uploadPending and read by the upload thread through
     * uploadTask.
     */
    private String payload = null;
    /**
     * The latest readings; cacheSample copies whatever these hold, so they must all be read before
     * it runs.
     */
    private String linkDir = null;
    private String rawId = null;
    private String smId = null;
    private int latitude = 0;
    private int longitude = 0;
    private int heading = 0;
    private int speed = 0;
    private int averageSpeed = 0;
    private int frc = 0;
    private boolean highway = false;
    private String sampleTime = null;

    /**
     * 上次上传时间。0 表示尚未开始计时，首次判断时取上次采集时间。
     */
    private long lastUploadTime = 0L;
    /**
     * 上次采集时间（ms）。每次采集新样本时更新。
     */
    private long lastSampleTime = 0L;

    // 读取车辆坐标用的缓冲区
    private final IntPointer lngPtr = new IntPointer();
    private final IntPointer latPtr = new IntPointer();

    /** 待上传的采样数据数组（JSON 格式），每个元素是一次位置采样。 */
    private JSONArray fcdItems = new JSONArray();

    /** 采集间隔：10 秒（10000ms）。 */
    private static final int SAMPLE_INTERVAL_MS = 10000;

    /** 上传间隔：60 秒（60000ms）。 */
    private static final int UPLOAD_INTERVAL_MS = 60000;

    /**
     * 上传任务，在新线程中执行。
     */
    private final Runnable uploadTask = () -> runUpload();

    private FcdManager() {
    }

    /**
     * 缓存一条采样数据（当前位置+速度等）到 fcdItems 数组。
     */
    private void cacheSample() {
        // Every put runs before the append, so a JSONException keeps the partial object out of
        // fcdItems, although the log line still prints it.
        JSONObject json = new JSONObject();
        try {
            json.put("smId", smId);
            json.put("rawId", rawId);
            json.put("dir", linkDir);
            json.put("isHighway", highway);
            json.put("lng", longitude);
            json.put("lat", latitude);
            json.put("spd", speed);
            json.put("heading", heading);
            json.put("aveSpd", averageSpeed);
            json.put("FRC", frc);
            fcdItems.put(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AppLogger.trace2("InitialLog", "json cache =>" + json.toString());
    }

    private void logUploadResult(String resultJson) {
        try {
            // Expects an object "msg" holding a string "status"; malformed text or a missing key
            // is printed and otherwise ignored.
            JSONObject result = new JSONObject(resultJson);
            AppLogger.trace2("InitialLog",
                    "FCDManager::transferDataByJSON(), result=> " + result.getJSONObject("msg").getString("status"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void clearCache() {
        // Replaces the array instead of emptying it; a payload already built from the old array is
        // a String and is not affected.
        fcdItems = new JSONArray();
    }

    private int readCarAzimuth() {
        return this.naviSession.getNaviEngine().GetCarAzimuth();
    }

    public static FcdManager getInstance() {
        if (instance == null) {
            instance = new FcdManager();
        }
        return instance;
    }

    /**
     * 上传缓存的采样数据（若有），随后清空缓存。
     *
     * <p>取不到地图信息时只清空缓存；网络未连接时不上传。</p>
     *
     * @see TrafficReporter
     */
    private void uploadPending(Context context) {
        // With nothing buffered, returns without touching mapInfo, sampleTime or payload.
        if (fcdItems.length() <= 0) {
            return;
        }
        mapInfo = getMapInfo();
        // Fourteen digits, from year to second, formatted in Locale.US so the digits stay ASCII
        // whatever the device locale.
        sampleTime = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
        // Without map info, the buffered samples are discarded, not kept for a later try.
        if (mapInfo == null) {
            clearCache();
            return;
        }
        payload = buildPayload();
        // With no network or a failed build, the samples are still cleared below, so they are lost
        // rather than retried.
        if (payload != null && ConnectionUtils.isNetworkConnected(context)) {
            new Thread(uploadTask).start();
        }
        clearCache();
    }

    private String buildPayload() {
        JSONObject json = new JSONObject();
        try {
            json.put("anonyId", MobileApplication.anonymousId);
            // userId and deviceId are always sent as explicit JSON nulls.
            json.put("userId", JSONObject.NULL);
            json.put("deviceId", JSONObject.NULL);
            json.put("mapCode", mapInfo);
            // Embeds the current fcdItems array, so the string captures the buffer as it is when
            // toString runs, before clearCache replaces it.
            json.put("FCDItems", fcdItems);
            json.put("appPkgName", MobileApplication.appPackageName);
            json.put("platform", "android");
            json.put("time", sampleTime);
        } catch (JSONException e) {
            e.printStackTrace();
            // A null here makes uploadPending skip the upload.
            return null;
        }
        return json.toString();
    }

    private String currentRawId() {
        Polnav6.sdkStreetId streetId = this.naviSession.getNaviEngine().GetCurrentStreetId();
        WCharPointer refIdPtr = this.naviSession.getDbFinder().Get3rdID(streetId);
        // Null when the finder has no third-party id for the current street; onLocationUpdate then
        // treats the sample as incomplete.
        if (refIdPtr != null) {
            return refIdPtr.getString();
        }
        return null;
    }

    private String currentSmId() {
        Polnav6.sdkStreetId streetId = this.naviSession.getNaviEngine().GetCurrentStreetId();
        // A null here also marks the sample as incomplete.
        if (this.naviSession.getDbFinder().GetStreetLocalSMID(streetId) != null) {
            return this.naviSession.getDbFinder().GetStreetLocalSMID(streetId).getString();
        }
        return null;
    }

    private int currentSpeed() {
        // The cast truncates toward zero, so 47.9 becomes 47.
        return (int) this.naviSession.getNaviEngine().GetCurrentSpeed();
    }

    private boolean canSampleNow() {
        long ts = System.currentTimeMillis();
        // Always true on the first call, since lastSampleTime starts at 0. Example: last sample at
        // 1000 ms and now 8000 ms gives 7000 < 10000, so the result is false and the time is kept;
        // at 11000 ms it returns true and records 11000.
        if ((ts - lastSampleTime) < SAMPLE_INTERVAL_MS) return false;
        lastSampleTime = ts;
        return true;
    }

    private boolean canUploadNow() {
        long ts = System.currentTimeMillis();
        // After a reset, the 60 s window starts from the last sample. Example: a sample at 100000
        // ms is adopted as the start, so upload is allowed from 160000 ms.
        if (0 == lastUploadTime) lastUploadTime = lastSampleTime;
        if ((ts - lastUploadTime) < UPLOAD_INTERVAL_MS) return false;
        lastUploadTime = ts;
        return true;
    }

    private boolean hasGpsFix() {
        int state = this.naviSession.getNaviEngine().GetGPSSignalState();
        // True only for states 1 and 2; every other value counts as no fix.
        return state != 0 && (state == 1 || state == 2);
    }

    private void runUpload() {
        try {
            // Any exception is printed and swallowed; the samples were already cleared, so nothing
            // is retried.
            TrafficReporter.INSTANCE.publishTrafficReport(payload);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void readCarPosition() {
        // Zeroing first means a value the engine leaves unwritten reads back as 0 rather than an
        // old coordinate.
        this.lngPtr.put(0);
        this.latPtr.put(0);
        this.latitude = 0;
        this.longitude = 0;
        // Longitude is the first argument and latitude the second.
        this.naviSession.getNaviEngine().GetCurrentCarPos(this.lngPtr, this.latPtr);
        this.latitude = this.latPtr.get();
        this.longitude = this.lngPtr.get();
    }

    /**
     * 位置更新时触发 FCD 数据采集和上传。
     *
     * <p>条件判断流程：</p>
     * <ol>
     *   <li>无匿名 ID、模拟导航中或网络未连接时不采集，并丢弃缓存</li>
     *   <li>采集被暂停、无 GPS 信号、处于隧道中或数据不完整时上传积压数据并重置计时</li>
     *   <li>路段变化或距上次采集 &gt;= 10 秒时采集新样本</li>
     *   <li>距上次上传 &gt;= 60 秒时触发上传</li>
     * </ol>
     */
    public void onLocationUpdate(Context context) {
        // Without an anonymous id, during simulation or offline, nothing is sampled and any buffer
        // is dropped in the final else.
        if (MobileApplication.anonymousId != null && !this.naviSession.getNaviEngine().IsSimulate()
                && ConnectionUtils.isNetworkConnected(context)) {

            // When this holds, the buffer is flushed and both timers are reset, and no new sample
            // is taken.
            if (PurchaseInfoManager.getInstance().isAnyPurchased() && this.naviSession.isAlwaysDisabled()) {
                if (ConnectionUtils.isNetworkConnected(context)) {
                    uploadPending(context);
                    this.lastUploadTime = 0L;
                    this.lastSampleTime = 0L;
                }
            } else {
                // A lost fix or a tunnel flushes the buffer below instead of sampling.
                if (hasGpsFix() && !this.naviSession.getDbFinder().IsTunnelAtCarPos()) {
                    String currentSmId = currentSmId();

                    // 同一路段且未到采集间隔时跳过
                    boolean sameLink = this.smId != null && this.smId.equals(currentSmId);
                    // canSampleNow runs on every pass and records the time whenever the interval
                    // has passed. A changed link still samples at once: 4 s after the last sample
                    // on a new smId the sample is taken and lastSampleTime stays as it was.
                    boolean isWithinInterval = canSampleNow();
                    if (!isWithinInterval && sameLink) {
                        return;
                    }
                    this.heading = readCarAzimuth();
                    this.speed = currentSpeed();
                    this.rawId = currentRawId();
                    // Stored even when the sample turns out incomplete, so the next call compares
                    // against this link.
                    this.smId = currentSmId;
                    this.linkDir = getLinkDirection();
                    this.averageSpeed = this.naviSession.getDbFinder().GetRoadSpdAtCarPos();
                    this.frc = this.naviSession.getDbFinder().GetRoadFrcAtCarPos();
                    this.highway = this.naviSession.getDbFinder().IsHighwayAtCarPos();

                    readCarPosition();

                    // All three ids must be present; a partial sample is never cached.
                    if (this.rawId != null && this.smId != null && this.linkDir != null) {
                        cacheSample();
                        // Upload is checked only right after a sample has been added.
                        if (canUploadNow()) {
                            uploadPending(context);
                        }
                    } else {
                        AppLogger.trace2("InitialLog", "There exists null Data! rawID: " + this.rawId + "smID: " + this.smId + ", linkDir: " + this.linkDir);
                        if (ConnectionUtils.isNetworkConnected(context)) {
                            uploadPending(context);
                            // Resetting both timers to 0 makes the next valid update sample at
                            // once and restarts the upload window from that sample.
                            this.lastUploadTime = 0L;
                            this.lastSampleTime = 0L;
                        }
                    }
                } else {
                    if (ConnectionUtils.isNetworkConnected(context)) {
                        uploadPending(context);
                        this.lastUploadTime = 0L;
                        this.lastSampleTime = 0L;
                    }
                }
            }
        } else if (this.fcdItems.length() > 0) {
            clearCache();
            this.lastUploadTime = 0L;
            this.lastSampleTime = 0L;
        }
    }

    public String getLinkDirection() {
        return this.naviSession.getDbFinder().DrivingDirectionIsPositive() ? DIRECTION_POSITIVE : DIRECTION_NEGATIVE;
    }

    public String getMapInfo() {
        this.mapCodeBuf.put(0);
        this.areaBuf.put(0);
        this.nameBuf.put(0);
        // Joins the outputs as area, name, mapCode, which is not the argument order; a false
        // return gives null, and uploadPending then discards the buffer.
        if (this.naviSession.getDbFinder().GetMapInfoAtCarPos(this.mapCodeBuf, this.areaBuf, this.nameBuf)) {
            return this.areaBuf.getString() + "," + this.nameBuf.getString() + "," + this.mapCodeBuf.getString();
        }
        return null;
    }

    public void setNaviSession(PolnavAndroidApplication session) {
        this.naviSession = session;
    }

}
