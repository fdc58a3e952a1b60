/*
 * Provides static helpers that answer connectivity and account questions. isNetworkConnected
 * inspects the transports of the active network, isOnlineAndReady adds UpdateManager readiness,
 * and syncIfOnline asks BillingClientManager only after both pass. hasGoogleAccount needs the
 * GET_ACCOUNTS check in hasAccountsPermission to pass before it queries AccountManager.
 * confirmMobileDownload proceeds at once on Wi-Fi and otherwise asks the user, reporting the
 * choice through NetworkChoiceCallback.
 */
package com.dorritec.polnav.mobile.manager;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.dorritec.polnav.mobile.R;
import com.dorritec.polnav.mobile.comm.DialogHelper;
import com.dorritec.polnav.mobile.util.Billing.BillingClientManager;

/**
 * 網路連線檢查工具
 *
 */
public class ConnectionUtils {

    /**
     * 檢查是否有可用的網路連線
     *
     * @param context Context，取得網路服務時使用
     * @return true 為有可用網路；false 為無網路
     */
    public static boolean isNetworkConnected(Context context) {
        if (context == null) {
            return false;
        }

        ConnectivityManager connectivityManager =
            (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }

        // getActiveNetwork gives null when there is no default network, for example in airplane
        // mode, so that case reports offline.
        final Network network = connectivityManager.getActiveNetwork();
        if (network == null) {
            return false;
        }

        final NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
        // Only Wi-Fi, cellular and Ethernet transports count, so a network that has none of these
        // three yields false.
        return capabilities != null && (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                                       capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                                       capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET));
    }

    /**
     * 檢查是否已聯網且 UpdateManager 已準備好
     *
     * @param context Context，用以檢查網路狀態
     * @return true 為已聯網且 UpdateManager 已準備好；否則為 false
     */
    public static boolean isOnlineAndReady(Context context) {
        // Each call evaluates isNetworkConnected and isReady twice, once for this log and once for
        // the result, so the logged values can differ from the returned ones.
        Log.e("ServerConnected", "isOnline[ " + isNetworkConnected(context) + " ]" +
              ", UpdateMgr isReady[ " + UpdateManager.getInstance().isReady() + " ]");
        return isNetworkConnected(context) && UpdateManager.getInstance().isReady();
    }

    /**
     * 若有連線則做 Billing API 同步
     *
     * @param context Context，用以檢查網路狀態
     * @return true 為已聯網且 Billing 已準備好
     */
    public static boolean syncIfOnline(Context context) {
        if (isOnlineAndReady(context)) {
            // When either the network or UpdateManager check fails, false is returned and
            // BillingClientManager is not consulted.
            return BillingClientManager.getInstance().isBillingClientReady2();
        }
        return false;
    }

    /**
     * 檢查裝置上是否有 Google 帳號（類型為 com.google 的帳號）
     *
     * @param context Context，用以取得帳號列表
     * @return true 為有 Google 帳號；false 為無權限或無帳號
     */
    public static boolean hasGoogleAccount(Context context) {
        // A missing permission gives the same false as having no Google account, so callers cannot
        // tell the two cases apart.
        if (!hasAccountsPermission(context)) {
            return false;
        }
        AccountManager accountManager = AccountManager.get(context);
        Account[] accounts = accountManager.getAccountsByType("com.google");
        if (accounts.length < 1) {
            return false;
        }
        return true;
    }

    /**
     * 檢查是否有取得帳戶資訊權限
     *
     * @param context Context，用以檢查權限
     * @return true 為已取得 GET_ACCOUNTS 權限
     */
    public static boolean hasAccountsPermission(Context context) {
        return ContextCompat.checkSelfPermission(context,
                Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Receives the user's choice from confirmMobileDownload. onProceed can run synchronously,
     * before confirmMobileDownload returns, when no prompt is needed.
     */
    public interface NetworkChoiceCallback {
        void onProceed();
        void onCancel();
    }

    /**
     * 未連接到 Wi-Fi 時詢問使用者以防止用於下載用途
     *
     * <p>若已連接上 Wi-Fi 或無法取得連線服務就會呼叫 callback 的 onProceed()</p>
     * <p>否則會跳提示詢問使用者是否繼續，選擇取消則回傳 onCancel()</p>
     *
     * @param activity  顯示提示對話框使用
     * @param callback  使用者選擇後的回呼
     */
    public static void confirmMobileDownload(Activity activity, final NetworkChoiceCallback callback) {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            callback.onProceed();   // 無法取得連線服務，直接繼續
            return;
        }

        // Unlike isNetworkConnected, this check uses NetworkInfo. With no active network, ni is
        // null, so the user is still prompted rather than allowed to proceed.
        NetworkInfo ni = cm.getActiveNetworkInfo();
        if (ni != null && ni.isConnected() && ni.getType() == ConnectivityManager.TYPE_WIFI) {
            callback.onProceed();   // 已連上 Wi-Fi，不需詢問直接呼叫
            return;
        }

        DialogHelper.showConfirmDialog(activity, R.string.warning, R.string.mobile_network_download_message,
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // The positive button calls onProceed and the negative button calls onCancel.
                    // Any other button id, such as neutral, calls neither callback.
                    if (id != DialogInterface.BUTTON_NEGATIVE) {
                        if (id == DialogInterface.BUTTON_POSITIVE) {
                            callback.onProceed();
                        }
                    } else {
                        callback.onCancel();
                    }
                }
            });
    }

}
