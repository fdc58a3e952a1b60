/*
 * Checks for an app update APK, downloads it and starts its installation, using a native
 * downloader that background threads poll every 100 ms. checkForUpdate goes straight to install
 * when the APK and its .valid marker already exist in the Update folder. Otherwise it fetches a
 * list file, reads this version's APK size from it and checks free space. Errors reach the
 * caller's Handler as MSG_ERROR with a code in arg1, while the confirm and install steps go
 * through messageHandler. checkForUpdate must run first because it sets resultHandler, which every
 * later step reports to.
 */
package com.dorritec.polnav.mobile.manager;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import androidx.core.content.FileProvider;

import com.dorritec.polnav.mobile.R;
import com.dorritec.polnav.mobile.app.MobileApplication;
import com.dorritec.polnav.mobile.comm.DialogHelper;
import com.dorritec.polnav.mobile.comm.StorageUtils;
import com.dorritec.polnav.mobile.jni.Polnav6;
import com.dorritec.polnav.mobile.util.ResourceHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;

public class ApkUpdater {
    private static ApkUpdater instance;
    /**
     * Set by checkForUpdate; every error and forwarded message ends here, so it must be non-null
     * before messageHandler or a download thread uses it.
     */
    private Handler resultHandler = null;   // 回傳最後結果
    /**
     * Read only by getApkFileName to get the installed version name; the message flow carries its
     * own Activity in msg.obj.
     */
    private Activity activity = null;

    public ApkUpdater(Activity a) {
        this.activity = a;
    }

    // Download information
    final String baseUrl = UpdateManager.getUpdateServer("http://updates.example/update/APK/Mobile_APK/");
    /**
     * Remote list file, also saved under this name in the Update folder; each line pairs an APK
     * file name with its size in bytes, separated by commas.
     */
    final String apkListName = "PolnavMobile32bitApkList.txt";
    /**
     * getApkFileName joins this with the version name; the result is both the name searched for in
     * the list and the local file name.
     */
    final String apkPrefix = "PolnavMobile_32bit_";

    // Message types
    public static final int MSG_PROGRESS = 100;   // 進度條
    /**
     * Carries one of the error codes below in arg1.
     */
    public static final int MSG_ERROR = 101;   // 發生錯誤
    /**
     * Its Bundle holds "content" = {base URL, APK file name, APK size in bytes}, which MSG_CONFIRM
     * hands to downloadApk.
     */
    public static final int MSG_CONFIRM = 301;   // 提示要下載檔案囉?
    /**
     * msg.obj must be the Activity that starts the installer.
     */
    public static final int MSG_INSTALL = 302;   // 提示要安裝檔案囉?

    // Error codes
    public final int codeLowSpace = 201;
    /**
     * Error codes sent in arg1 of MSG_ERROR; showErrorDialog matches 201, 202 and 203 as literals,
     * so a change here must be repeated there, and 204 shows no dialog.
     */
    public final int codeNoNetwork = 202;
    public final int codeDownloadFailed = 203;
    public final int codeExtra = 204;

    /**
     * Returns at once and reports later. The no-network error is handled synchronously on the
     * calling thread. The install shortcut is queued to messageHandler, and the list check runs on
     * a new thread.
     */
    public void checkForUpdate(final Activity activity, Handler h) {
        // 設定發生錯誤(MSG_ERROR)的回傳目的
        resultHandler = h;

        // 如果之前的檔案都有下載完成了，直接跳去安裝(希望不會被惡搞)
        String updateFolder = MobileApplication.dataPath + "Update/";
        File f = new File(updateFolder + getApkFileName());
        File v = new File((updateFolder + getApkFileName()).replace(".apk", ".valid"));
        // An APK counts as complete only when its .valid marker sits beside it; downloadApk writes
        // that marker after a full-size download. For example, apkPrefix + 3_2_1.apk pairs with
        // apkPrefix + 3_2_1.valid.
        if (f.exists() && v.exists()) {
            Message msg = new Message();
            msg.what = ApkUpdater.MSG_INSTALL;
            msg.obj = activity;

            // Queued, not dispatched, so the install step runs on the looper of the thread that
            // constructed this ApkUpdater.
            messageHandler.sendMessage(msg);
            return;
        }

        // 沒網路不跟你搞
        if (!ConnectionUtils.isNetworkConnected(activity)) {
            Message message = new Message();
            message.what = MSG_ERROR;
            message.arg1 = codeNoNetwork;
            // dispatchMessage runs h's handling directly on the current thread instead of queueing
            // it.
            resultHandler.dispatchMessage(message);
            return;
        }

        // Download APK list
        String filePath = updateFolder + apkListName;
        // Removes any list and .block file left by an earlier run before a new download writes to
        // the same path.
        FileManager.getInstance().deleteFile(filePath);
        FileManager.getInstance().deleteFile(filePath + ".block");

        // The transfer runs in the native layer; the thread below sees it only through
        // getDownloadState, getDownloadSize and getFileSize.
        final Polnav6.CDownload download = new Polnav6.CDownload(baseUrl + apkListName, filePath, "");
        download.start();

        new Thread(new Runnable() {
            private String filePath = MobileApplication.dataPath + "Update/" + apkListName;
            // Counts restarts after state 1. The first 10 stops each trigger a restart, and the
            // 11th stop ends the check with codeDownloadFailed.
            int retry = 0;

            public void run() {
                double lastSize = 0.0;
                int idleCounter = 0;
                boolean finished = false;
                // Repeats until the download fails, completes or stalls; any state other than 1 or
                // 2 just waits for the next 100 ms poll.
                while (!finished) {
                    // state 1: download stopped, restart it; state 2: download completed
                    if (download.getDownloadState() == 1) {
                        if (retry < 10) {
                            download.start();
                            retry++;
                        } else {
                            FileManager.getInstance().deleteFile(filePath);
                            FileManager.getInstance().deleteFile(filePath + ".block");
                            finished = true;
                            // 失敗的結果回傳
                            Message message = new Message();
                            message.what = MSG_ERROR;
                            message.arg1 = codeDownloadFailed;
                            resultHandler.dispatchMessage(message);
                        }
                    } else if (download.getDownloadState() == 2) {
                        finished = true;
                        // Completion counts only when the received byte count equals the reported
                        // file size and is positive; anything else reports codeDownloadFailed.
                        if (download.getDownloadSize() == download.getFileSize() && download.getDownloadSize() > 0) {
                            // Look up the size of this version's APK in the list
                            String apkFileName = getApkFileName();

                            File f = new File(filePath);
                            String apkSize = null;
                            try {
                                BufferedReader br = new BufferedReader(new FileReader(f));
                                String line;
                                while ((line = br.readLine()) != null) {
                                    // The first line containing the APK name wins, and its second
                                    // comma-separated field is the size. For example, a line "<apk
                                    // name>,52428800" gives apkSize "52428800".
                                    if (line.contains(apkFileName)) {
                                        String[] lines = line.split(",");
                                        apkSize = lines[1];
                                        break;
                                    }
                                }
                                br.close();
                            } catch (IOException e) {
                            }
                            // 讀取完成後，刪除清單檔和.block檔案
                            FileManager.getInstance().deleteFile(filePath);
                            FileManager.getInstance().deleteFile(filePath + ".block");
                            Message message = new Message();
                            // Null means the list had no line for this version or could not be
                            // read; both cases report codeDownloadFailed.
                            if (apkSize == null) {
                                message.what = MSG_ERROR;
                                message.arg1 = codeDownloadFailed;
                                resultHandler.dispatchMessage(message);
                            } else {
                                // 檢查這個路徑所在的分割區還有多少空間
                                if (StorageUtils.getAvailableBytes(MobileApplication.dataPath) <= Long.parseLong(apkSize)) {
                                    // Free space exactly equal to the APK size already counts as
                                    // too low, because the comparison is <=.
                                    message.what = MSG_ERROR;
                                    message.arg1 = codeLowSpace;
                                    resultHandler.dispatchMessage(message);
                                } else {
                                    // 提供下載確認
                                    message.what = MSG_CONFIRM;
                                    message.obj = activity;
                                    Bundle b = new Bundle();
                                    // Order matters: MSG_CONFIRM reads index 0 as the base URL, 1
                                    // as the file name and 2 as the byte size.
                                    String[] s = {baseUrl, apkFileName, apkSize};
                                    b.putStringArray("content", s);
                                    message.setData(b);
                                    // Queued so the progress dialog is created on messageHandler's
                                    // looper thread rather than on this polling thread.
                                    messageHandler.sendMessage(message);
                                }
                            }
                        } else {
                            Message message = new Message();
                            message.what = MSG_ERROR;
                            message.arg1 = codeDownloadFailed;
                            resultHandler.dispatchMessage(message);
                        }
                    }

                    if (!finished) {
                        try {
                            Thread.sleep(100);
                            idleCounter += 100;
                            // idleCounter grows by 100 on every poll and resets only after a size
                            // change, so about 30 s without new bytes stops the download. For
                            // example, 301 idle polls give 30100 > 30000.
                            if (idleCounter > 30000 && lastSize == download.getDownloadSize()) {
                                download.stop();
                                finished = true;
                                Message message = new Message();
                                message.what = MSG_ERROR;
                                message.arg1 = codeDownloadFailed;
                                resultHandler.dispatchMessage(message);
                            }
                            if (lastSize != download.getDownloadSize()) idleCounter = 0;
                            lastSize = download.getDownloadSize();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Runs once the loop ends, including after success, so the native download is
                // stopped before the thread exits.
                download.stop();
            }
        }).start();
    }

    /**
     * Turns the dots in the installed versionName into underscores, so 3.2.1 becomes apkPrefix +
     * 3_2_1.apk. If the package lookup fails, the version part is empty.
     */
    public String getApkFileName() {
        String versionName = "";
        try {
            versionName = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
            versionName = versionName.replace(".", "_");
        } catch (PackageManager.NameNotFoundException e) {
        }
        return apkPrefix + versionName + ".apk";
    }

    /**
     * Returns true only when the APK file parses, names this app's own package and carries the
     * same set of signatures as the installed app. Comparing HashSets ignores order and
     * duplicates.
     */
    private boolean hasInstalledAppSignature(Activity activity, String apkPath) {
        try {
            PackageManager pm = activity.getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
            if (archive == null || archive.signatures == null || archive.signatures.length == 0
                    || !activity.getPackageName().equals(archive.packageName)) {
                return false;
            }
            PackageInfo installed = pm.getPackageInfo(activity.getPackageName(), PackageManager.GET_SIGNATURES);
            if (installed.signatures == null || installed.signatures.length == 0) {
                return false;
            }
            return new HashSet<Signature>(Arrays.asList(archive.signatures))
                    .equals(new HashSet<Signature>(Arrays.asList(installed.signatures)));
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Bound to the looper of the thread that constructs this ApkUpdater. sendMessage queues work
     * to that looper, while dispatchMessage runs this callback on the caller's thread; returning
     * false also lets Handler.handleMessage run.
     */
    private Handler messageHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            DialogHelper.ProgressDialog2 d;
            // Error messages from downloadApk carry no obj, so this is null for them; only
            // MSG_CONFIRM and MSG_INSTALL use the Activity.
            final Activity activity = (Activity) msg.obj;
            Bundle bundle = msg.getData();
            switch (msg.what) {
                case MSG_PROGRESS:
                    resultHandler.dispatchMessage(msg);
                    break;

                case MSG_ERROR:
                    resultHandler.dispatchMessage(msg);
                    break;

                case MSG_CONFIRM:
                    d = new DialogHelper.ProgressDialog2(activity, activity.getString(R.string.download), null);
                    // Not cancelable, so the dialog stays until downloadApk's thread dismisses it.
                    d.setCancelable(false);
                    d.show();
                    String[] content = bundle.getStringArray("content");
                    downloadApk(d, content[0], content[1], content[2]);
                    break;

                case MSG_INSTALL:
                    String filePath = MobileApplication.dataPath + "Update/" + getApkFileName();
                    // An APK that fails the check is deleted together with its .block and .valid
                    // files, so the next checkForUpdate downloads again instead of taking the
                    // install shortcut.
                    if (!hasInstalledAppSignature(activity, filePath)) {
                        FileManager.getInstance().deleteFile(filePath);
                        FileManager.getInstance().deleteFile(filePath + ".block");
                        FileManager.getInstance().deleteFile(filePath.replace(".apk", ".valid"));
                        Message message = new Message();
                        message.what = MSG_ERROR;
                        message.arg1 = codeDownloadFailed;
                        resultHandler.dispatchMessage(message);
                        break;
                    }
                    File apkFile = new File(filePath);
                    Intent install = new Intent(Intent.ACTION_VIEW);
                    Uri path = Uri.fromFile(apkFile);
                    // Android 7 or later need to set FLAG_GRANT_READ_URI_PERMISSION flag and use content:// uri
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        path = FileProvider.getUriForFile(activity, "com.dorritec.polnav.mobile.fileprovider", new File(filePath));
                        install.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }
                    install.setDataAndType(path, "application/vnd.android.package-archive");
                    // 1018 is the request code the Activity receives in onActivityResult when the
                    // installer returns.
                    activity.startActivityForResult(install, 1018);
                    break;
            }
            return false;
        }
    });

    // URL: URL to download from
    private void downloadApk(final DialogHelper.ProgressDialog2 d, String url, String apkFileName, String apkSize) {

        // Supplies the Activity that travels in msg.obj to MSG_INSTALL after a successful
        // download.
        final Activity activity = d.getActivity();

        // Start download the APK
        double fileSize = Double.valueOf(apkSize) * 1. / (1024. * 1024.);
        // Expected size rounded to whole MB and used as the progress denominator. For example,
        // apkSize 52428800 gives 50.0 MB, so maxValue is 50.
        final int maxValue = (int) Math.round(fileSize);
        final String filePath = MobileApplication.dataPath + "Update/" + apkFileName;

        // 下載前，先刪除舊檔和.block檔案
        FileManager.getInstance().deleteFile(filePath);
        // Clears any earlier partial or complete copy, so a leftover .valid file is the only trace
        // of a past download.
        FileManager.getInstance().deleteFile(filePath + ".block");

        final Polnav6.CDownload download = new Polnav6.CDownload(url + apkFileName, filePath, "");
        download.start();

        new Thread(new Runnable() {
            public void run() {
                double lastSize = 0.0;
                int idleCounter = 0;
                // Allows up to maxRetry restarts after state 1; the next stop deletes the partial
                // APK and reports codeDownloadFailed.
                int retry = 0;
                int maxRetry = 10;
                boolean finished = false;
                while (!finished) {
                    // state 1: download stopped, restart it; state 2: download completed
                    if (download.getDownloadState() == 1) {
                        if (retry < maxRetry) {
                            download.start();
                            retry++;
                        } else {
                            // Stopped because exceed max retries.
                            // So delete the downloaded file and block file, and then stop.
                            FileManager.getInstance().deleteFile(filePath);
                            FileManager.getInstance().deleteFile(filePath + ".block");
                            d.dismiss();
                            finished = true;
                            Message message = new Message();
                            message.what = MSG_ERROR;
                            message.arg1 = codeDownloadFailed;
                            // Runs messageHandler's callback synchronously on this thread; its
                            // MSG_ERROR case forwards the message to resultHandler.
                            messageHandler.dispatchMessage(message);
                        }
                    } else if (download.getDownloadState() == 2) {
                        finished = true;
                        Message msg = new Message();
                        msg.obj = activity;

                        // Success needs the received byte count to equal the size from the list
                        // exactly. A mismatch dismisses the dialog and reports codeDownloadFailed
                        // without writing the marker.
                        if (download.getDownloadSize() == Double.parseDouble(apkSize) && download.getDownloadSize() > 0) {
                            d.setProgress(d.getMaxProgress());
                            d.dismiss();

                            // Mark the downloaded APK as valid
                            File f = new File(filePath.replace(".apk", ".valid"));
                            // The marker lets the next checkForUpdate skip the list and go
                            // straight to install. If creating it fails, only the stack trace is
                            // printed, and MSG_INSTALL is still sent.
                            if (!f.exists()) {
                                try {
                                    f.createNewFile();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            // 提示安裝
                            msg.what = MSG_INSTALL;

                        } else {
                            d.dismiss();
                            msg.what = MSG_ERROR;
                            msg.arg1 = codeDownloadFailed;
                        }
                        // Queued so the install or error step runs on messageHandler's looper
                        // thread.
                        messageHandler.sendMessage(msg);
                    }
                    double downSize = Double.valueOf(download.getDownloadSize()).doubleValue() * (1. / (1024. * 1024.)); // Convert to MB
                    // Computes progress as a percentage of maxValue, also on the final pass. With
                    // maxValue 50 and 26214400 bytes received (25.0 MB), 25 / 50 * 100 gives 50.
                    int curValue = (int) Math.round(downSize / maxValue * 100);
                    d.setProgress(curValue);
                    if (!finished) {
                        try {
                            Thread.sleep(100);

                            // In this loop idleCounter grows only while the size stays unchanged
                            // and resets on any change. So about 30 s without new bytes stops the
                            // download, dismisses the dialog and reports codeDownloadFailed.
                            if (lastSize == download.getDownloadSize()) {
                                idleCounter += 100;
                                if (idleCounter > 30000) {
                                    download.stop();
                                    d.dismiss();
                                    finished = true;
                                    Message message = new Message();
                                    message.what = MSG_ERROR;
                                    message.arg1 = codeDownloadFailed;
                                    messageHandler.dispatchMessage(message);
                                }
                            } else {
                                idleCounter = 0;
                            }
                            lastSize = download.getDownloadSize();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Runs once the loop ends, including after success, so the native download is
                // stopped before the thread exits.
                download.stop();
            }
        }).start();
    }

    /**
     * Shows a one-button message for codes 201, 202 and 203, with listener attached to its button;
     * any other code, including codeExtra 204, shows nothing.
     */
    public void showErrorDialog(final Activity activity, int code, final View.OnClickListener listener) {
        switch (code) {
            case 201:
                DialogHelper.showOneButtonTextDialogWithListener(activity, ResourceHelper.getInstance().getString(R.string.message_title),
                        ResourceHelper.getInstance().getString(R.string.upgrade_low_space_message), listener);
                break;
            case 202:
                DialogHelper.showOneButtonTextDialogWithListener(activity, ResourceHelper.getInstance().getString(R.string.message_title),
                        ResourceHelper.getInstance().getString(R.string.no_internet), listener);
                break;
            case 203:
                DialogHelper.showOneButtonTextDialogWithListener(activity, ResourceHelper.getInstance().getString(R.string.message_title),
                        ResourceHelper.getInstance().getString(R.string.purchase_download_failed), listener);
                break;
        }
    }

}
