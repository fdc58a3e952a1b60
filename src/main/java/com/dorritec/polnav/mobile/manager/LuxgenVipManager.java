/*
 * Keeps a VIP flag that gates map layers and checks it against a remote key service, using a
 * scratch-card code and a device identifier. verifyLuxgenVip re-checks a code already stored in
 * the two config rows, and uploadLuxgenVip sends a newly entered code from an Activity; both write
 * the rows, refresh the "Configuration" set and store the flag through saveEnabled. isEnabled and
 * isLayerAllowed read only the in-memory field, which starts false in each process, so one of the
 * two checks must run before any layer is allowed. readStoredState reads the persisted copy but
 * does not change the field.
 */
package com.dorritec.polnav.mobile.manager;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;
import com.dorritec.polnav.mobile.R;
import com.dorritec.polnav.mobile.app.MobileApplication;
import com.dorritec.polnav.mobile.comm.DialogHelper;
import com.dorritec.polnav.mobile.dao.ConfigEntry;
import com.dorritec.polnav.mobile.dao.DbConfigDao;
import com.dorritec.polnav.mobile.util.AppLogger;
import com.dorritec.polnav.mobile.util.Md5Utils;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.query.QueryBuilder;

import org.apache.http.Header;

public class LuxgenVipManager {

    /**
     * The first %s takes the scratch-card code and the second the device identifier, in that
     * order; the template goes through BusinessPartnerManager.getServerUrl before it is formatted.
     */
    private static final String SERVICE_URL = "https://www.navservice.example/HC_SC_Key_Service/HT_PHONE?api=polnav_key&sc_id=%s&imei=%s";

    private final String LOG_TAG = "LuxgenVipManager";
    private static LuxgenVipManager instance;

    /**
     * Set only by verifyLuxgenVip and uploadLuxgenVip, never loaded from prefs.
     */
    private boolean enabled = false;

    /**
     * Created on the first upload and reused by later ones; the upload response handler dismisses
     * it.
     */
    private Dialog progressDialog = null;


    /**
     * Result codes arrive as the whole response body. uploadLuxgenVip maps the negative ones to
     * toasts, with ERROR_BUSY sharing the message of ERROR_INVALID.
     */
    public static final int STATUS_SUCCESS = 0;
    public static final int ERROR_INVALID = -5;
    public static final int ERROR_BUSY = -6;
    public static final int ERROR_OVER_LIMIT = -201;
    public static final int ERROR_WRONG_NUMBER = -202;
    public static final int ERROR_WRONG_IMEI = -203;

    private final SharedPreferences prefs;
    public static final String PREF_KEY = "LUXGEN";


    private LuxgenVipManager() {
        // Mode 0 is Context.MODE_PRIVATE.
        prefs = MobileApplication.getInstance().getAppContext().getSharedPreferences("LuxgenVip", 0);
    }

    public static LuxgenVipManager getInstance() {
        if (instance == null) {
            instance = new LuxgenVipManager();
        }
        return instance;
    }


    /**
     * Returns quietly when there is no DAO, either config row is missing, the VIP value is not
     * "ON" (case-insensitive), or the stored code is null or empty. Otherwise the flag is switched
     * on from local config before any network step, so only a server reply can switch it off
     * again.
     */
    public void verifyLuxgenVip() {

        AbstractDao daoSession = DatabaseManager.getInstance().getDbConfigDao();
        if (daoSession == null) {
            return;
        }

        ConfigEntry sc = (ConfigEntry) daoSession.queryBuilder().where(DbConfigDao.Properties.key.eq("luxgen_vip_scratch_card")).unique();
        ConfigEntry vip = (ConfigEntry) daoSession.queryBuilder().where(DbConfigDao.Properties.key.eq("luxgen_vip")).unique();

        if (sc == null || vip == null) {
            return;
        }

        String scratchCard = sc.getValue();
        String luxgenVip = vip.getValue();

        if (luxgenVip == null || !luxgenVip.equalsIgnoreCase("ON") || scratchCard == null || scratchCard.isEmpty()) {
            return;
        }

        enabled = true;
        saveEnabled(true);

        final Context context = MobileApplication.getInstance().getAppContext();

        // Being offline, lacking the permission or having no identifier all leave the flag on,
        // since it was already set above.
        if (!ConnectionUtils.isNetworkConnected(context)) {
            return;
        }

        int permissionCheck = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        String imei = null;
        // From API 29 the identifier is an MD5 of Build.FINGERPRINT instead of the telephony
        // device ID, so devices running the same build send the same value.
        if (Build.VERSION.SDK_INT >= 29) {
            imei = Md5Utils.md5OfString(Build.FINGERPRINT);
        } else {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                imei = tm.getDeviceId();
            }
        }
        if (imei == null) {
            return;
        }

        final String serviceUrl = String.format(BusinessPartnerManager.getServerUrl(SERVICE_URL), scratchCard, imei);
        final int status4Success = 0;
        final int status4Failure = 1;
        AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
        client.get(serviceUrl, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                handleResponse(status4Success, statusCode, headers, responseString);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                handleResponse(status4Failure, statusCode, headers, responseString);
            }

            // Only an HTTP 200 whose body parses as a nonzero integer revokes VIP. For example,
            // "-202\r\n" becomes -202 and turns everything off, while "0" leaves it on. A
            // non-numeric body throws NumberFormatException, which the catch swallows, so the flag
            // stays on.
            private void handleResponse(int status, int statusCode, Header[] headers, String response) {

                try {
                    if (statusCode == 200) {
                        // Only line breaks are stripped; a body with spaces still fails parseInt.
                        response = response.replaceAll("(\r\n|\r|\n|\n\r)", "");
                        int resultCode = Integer.parseInt(response);
                        if (resultCode != 0) {
                            enabled = false;
                            saveEnabled(false);

                            // Revocation matches the failure branch of uploadLuxgenVip: empty
                            // code, VIP "OFF", both rows marked dirty state 3, then the
                            // "Configuration" set is refreshed.
                            sc.setValue("");
                            sc.setDirtyState(3);
                            vip.setValue("OFF");
                            vip.setDirtyState(3);

                            ConfigManager.getInstance().getConfigs("Configuration").refresh();
                        }
                    }
                } catch (Exception e) {
                    // ignore
                }
            }
        });
    }


    public boolean isEnabled() {
        return enabled;
    }


    /**
     * A layer needs the flag on and a non-empty pedestalId. Types 6 and 7 pass for any id, while
     * types 3, 4, 5 and 13 pass only for ids starting with "map_taiwan_rm". For example,
     * ("map_taiwan_rm_01", 4) gives true, ("other", 4) gives false, and ("other", 6) gives true.
     */
    public boolean isLayerAllowed(String pedestalId, int type) {
        if (!enabled) {
            return false;
        }
        if (pedestalId == null || pedestalId.isEmpty()) {
            return false;
        }
        if (type == 6 || type == 7) {
            return true;
        }
        return pedestalId.startsWith("map_taiwan_rm") && (type == 3 || type == 4 || type == 5 || type == 13);
    }


    /**
     * Returns the value last written by saveEnabled, or defaultValue if nothing was ever saved.
     */
    public boolean readStoredState(boolean defaultValue) {
        return prefs.getBoolean(PREF_KEY, defaultValue);
    }


    /**
     * Returns silently without a DAO or either config row, and shows the no_internet toast when
     * offline. The request is queued first and the loading dialog shown afterwards; the response
     * handler dismisses it.
     */
    public void uploadLuxgenVip(final String scratchCard, final Activity activity) {


        AbstractDao daoSession = DatabaseManager.getInstance().getDbConfigDao();

        if (daoSession == null) {
            return;
        }


        QueryBuilder query = daoSession.queryBuilder();
        ConfigEntry sc = (ConfigEntry) query.where(DbConfigDao.Properties.key.eq("luxgen_vip_scratch_card")).unique();
        ConfigEntry vip = (ConfigEntry) daoSession.queryBuilder().where(DbConfigDao.Properties.key.eq("luxgen_vip")).unique();

        if (sc == null || vip == null) {
            return;
        }


        if (!ConnectionUtils.isNetworkConnected(activity)) {
            ToastManager.getInstance().showResToast(activity, R.string.no_internet);
            return;
        }


        final Context context = MobileApplication.getInstance().getAppContext();

        String imei = null;
        // A null TelephonyManager leaves imei null even on API 29+, where the fingerprint path
        // would not need it, and ends in the try_later toast.
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            // requestPermissions returns at once without waiting for the user. Before API 29, the
            // read below can then throw SecurityException, which is logged, leaving imei null.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_PHONE_STATE}, 4);
            }
            try {
                if (Build.VERSION.SDK_INT >= 29) {
                    imei = Md5Utils.md5OfString(Build.FINGERPRINT);
                } else {
                    imei = tm.getDeviceId();
                }

            } catch (SecurityException e) {
                AppLogger.debug2(LOG_TAG, "uploadLuxgenVip exception:"+e.getMessage());
            }
        }

        if (imei == null) {
            ToastManager.getInstance().showResToast(activity, R.string.try_later);
            return;
        }



        final String serviceUrl = String.format(BusinessPartnerManager.getServerUrl(SERVICE_URL), scratchCard, imei);


        // Logs the unformatted template with "***" in both slots, so the code and the identifier
        // do not appear in the log.
        AppLogger.debug2(LOG_TAG, "uploadLuxgenVip serviceUrl:"+String.format(SERVICE_URL, "***", "***"));

        final int status4Success = 0;
        final int status4Failure = 1;
        AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
        client.get(serviceUrl, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                handleResponse(status4Success, statusCode, headers, responseString);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                handleResponse(status4Failure, statusCode, headers, responseString);
            }

            // The dialog is dismissed first, so every reply closes it, including non-200 replies
            // and unparsable bodies.
            private void handleResponse(int status, int statusCode, Header[] headers, String response) {

                if (progressDialog != null) {
                    DialogHelper.dismissDialog(activity, progressDialog);
                }

                // A non-200 reply leaves the flag and rows untouched and shows no message.
                if (statusCode != 200) {
                    return;
                }
                try {

                    int resultCode;
                    response = response.replaceAll("(\r\n|\r|\n|\n\r)", "");
                    resultCode = Integer.parseInt(response);


                    // Code 0 stores the entered code with VIP "ON" and refreshes the config, then
                    // asks the user to restart.
                    if (resultCode == 0) {
                        enabled = true;
                        saveEnabled(true);

                        sc.setValue(scratchCard);
                        sc.setDirtyState(3);
                        vip.setValue("ON");
                        vip.setDirtyState(3);

                        ConfigManager.getInstance().getConfigs("Configuration").refresh();

                        // show restart dialog
                        DialogHelper.showOneButtonDialogWithListener(activity, R.string.restart_application, R.string.purchase_download_finish_message, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // As task root, the activity finishes and the whole application
                                // restarts; otherwise it returns result 1001 to its caller and
                                // finishes.
                                if (activity.isTaskRoot()) {
                                    activity.finish();
                                    MobileApplication.getInstance().restartApplication();
                                } else {
                                    activity.setResult(1001);
                                    activity.finish();
                                }
                            }
                        });

                    } else {
                        // Any nonzero code clears the flag and rows before the toast, so codes
                        // outside the switch, such as -1, clear everything without a message.
                        enabled = false;
                        saveEnabled(false);

                        sc.setValue("");
                        sc.setDirtyState(3);
                        vip.setValue("OFF");
                        vip.setDirtyState(3);

                        ConfigManager.getInstance().getConfigs("Configuration").refresh();

                        switch (resultCode) {
                            case ERROR_BUSY:
                            case ERROR_INVALID:
                                ToastManager.getInstance().showResToast(activity, R.string.error_luxgen_invalid);
                                break;
                            case ERROR_OVER_LIMIT:
                                ToastManager.getInstance().showResToast(activity, R.string.error_luxgen_over_limit);
                                break;
                            case ERROR_WRONG_NUMBER:
                                ToastManager.getInstance().showResToast(activity, R.string.error_luxgen_wrong_number);
                                break;
                            case ERROR_WRONG_IMEI:
                                ToastManager.getInstance().showResToast(activity, R.string.error_luxgen_wrong_imei);
                                break;
                        }
                    }

                } catch (Exception e) {
                    // ignore
                }
            }

        });

        // Runs right after the request is queued, so the dialog is shown while the reply is
        // pending.
        if (progressDialog == null) {
            progressDialog = DialogHelper.createLoadingDialog(activity, R.string.tre_wait);
        }

        DialogHelper.showDialog(activity, progressDialog);
    }


    /**
     * commit() writes the preference synchronously on the calling thread.
     */
    public void saveEnabled(boolean enabled) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(PREF_KEY, enabled);
        editor.commit();
    }
}
