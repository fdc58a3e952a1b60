package com.dorritec.polnav.mobile.manager;

import android.util.Log;

import com.dorritec.polnav.mobile.jni.Polnav6;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Client of the licence server for redeem codes and business licences. A redeem (startRedeem,
 * login) is answered through Callback.onResult with the server's status (1 = granted); a failed
 * request through onError. Nothing here re-checks a held licence, so onRetry is not called.
 * The server's address is the setting read by getServerUrl.
 */
public class BusinessPartnerManager {

    private static final String TAG = "BusinessPartnerManager";

    /** Status the server gives for a granted licence. */
    public static final int STATUS_GRANTED = 1;

    public interface Callback {
        void onResult(int accountStatus);

        void onError(int errorCode);

        void onBusy();

        void onRetry(int statusCode);
    }

    private static BusinessPartnerManager instance;

    private Callback callback;
    private Polnav6.PolnavApplication navApp;
    private String pendingCode;
    private int pendingScenario;
    private volatile boolean busy;

    private boolean valid;
    private int type;
    private String name = "";
    private String license = "";
    private String expireDate = "";
    private String mobileConfig = "";
    private final List<String> enabledItems = new ArrayList<>();
    public final List<String> contentNames = new ArrayList<>();

    private BusinessPartnerManager() {
    }

    public static synchronized BusinessPartnerManager getInstance() {
        if (instance == null) {
            instance = new BusinessPartnerManager();
        }
        return instance;
    }

    /**
     * The licence server (the first commit names no address for it: the VIP key service's host, LuxgenVipManager),
     * or the system property polnav.license.server when set (read here only), in place of the url's scheme and host.
     */
    public static String getServerUrl(String url) {
        return ServerApiManager.resolveHost(url, "polnav.license.server");
    }

    public void setPolnavAndroidApplication(Polnav6.PolnavApplication app) {
        this.navApp = app;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public boolean isValid() {
        return valid;
    }

    /** 0 = personal redeem code, 1 = business partner licence. */
    public int getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getLicense() {
        return license;
    }

    public String getExpireDate() {
        return expireDate;
    }

    public String getMobileConfig() {
        return mobileConfig;
    }

    /** True when the licence held unlocks the product of this name and item type. */
    public boolean isItemEnabled(String productName, Integer itemType) {
        return valid && productName != null && enabledItems.contains(productName + "_" + itemType);
    }

    /** Sends a redeem code; the answer comes through Callback.onResult. */
    public void startRedeem(String code, int scenario) {
        pendingCode = code;
        pendingScenario = scenario;
        login();
    }

    /** Sends the pending redeem code again (after the user confirmed a duplicate). */
    public void login() {
        if (pendingCode == null) {
            return;
        }
        request("redeem", "code=" + enc(pendingCode) + "&scenario=" + pendingScenario);
    }

    /** Gives the licence back (frees this device). */
    public void logout() {
        request("logout", "license=" + enc(license));
        clear();
    }

    private void clear() {
        valid = false;
        type = 0;
        name = license = expireDate = mobileConfig = "";
        enabledItems.clear();
        contentNames.clear();
    }

    private static String enc(String s) {
        try {
            return URLEncoder.encode(s == null ? "" : s, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            return "";
        }
    }

    private void request(final String path, final String form) {
        if (busy) {
            return;
        }
        busy = true;
        final Callback cb = callback;
        if (cb != null) {
            cb.onBusy();
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                int status;
                try {
                    status = post(path, form + "&device=" + enc(deviceId()));
                } catch (Exception e) {
                    Log.d(TAG, "request " + path + " failed: " + e);
                    busy = false;
                    if (cb != null) {
                        cb.onError(-1);
                    }
                    return;
                }
                busy = false;
                if (cb == null || "logout".equals(path)) {
                    return;
                }
                cb.onResult(status);
            }
        }, TAG).start();
    }

    private static String deviceId() {
        try {
            return Polnav6.CLicenseManager.GetInstance().GetFormatDeviceId().getString();
        } catch (Throwable t) {
            return "";
        }
    }

    /** POSTs the form and returns the reply's status; a granted reply fills the licence fields. */
    private int post(String path, String form) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(getServerUrl("https://www.navservice.example/" + path)).openConnection();
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(10000);
        conn.setDoOutput(true);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        OutputStream os = conn.getOutputStream();
        os.write(form.getBytes("UTF-8"));
        os.close();
        if (conn.getResponseCode() != 200) {
            throw new java.io.IOException("HTTP " + conn.getResponseCode());
        }
        InputStream is = conn.getInputStream();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        for (int n; (n = is.read(b)) > 0; ) {
            buf.write(b, 0, n);
        }
        is.close();
        JSONObject reply = new JSONObject(buf.toString("UTF-8"));
        int status = reply.optInt("status", 0);
        if (status == STATUS_GRANTED || (status == 8 && reply.has("license"))) {
            valid = true;
            type = reply.optInt("type", 0);
            name = reply.optString("name", "");
            license = reply.optString("license", "");
            expireDate = reply.optString("expireDate", "");
            mobileConfig = reply.optString("mobileConfig", "");
            enabledItems.clear();
            contentNames.clear();
            JSONArray items = reply.optJSONArray("items");
            for (int i = 0; items != null && i < items.length(); i++) {
                JSONObject it = items.getJSONObject(i);
                enabledItems.add(it.optString("name") + "_" + it.optInt("type"));
                contentNames.add(it.optString("title", it.optString("name")));
            }
        }
        return status;
    }
}
