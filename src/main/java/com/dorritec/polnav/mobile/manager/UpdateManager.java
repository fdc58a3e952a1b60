/*
 * Keeps purchased maps, add-on items and voice packs in step with a remote update server, and
 * drives their downloads and installs. The first getInstance call collects the purchase records
 * and starts two threads. An UpdateThread resolves the server base URL, waits for billing to
 * finish, checks the last-updated stamp and then loads the map, voice and add-on lists. A progress
 * loop polls every native download every six seconds, moves records between rank states and posts
 * a progress notification. Public methods start, pause, resume and cancel downloads by changing a
 * record's rank and score and saving it through its container, while upgradeUpdates2 and
 * upgradeVoices unzip finished downloads into the map and sound folders.
 */
package com.dorritec.polnav.mobile.manager;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import com.googlecode.javacpp.BytePointer;
import com.dorritec.polnav.mobile.R;
import com.dorritec.polnav.mobile.activities.ListItemActivity;
import com.dorritec.polnav.mobile.adapters.ListItemAdapterContext;
import com.dorritec.polnav.mobile.app.MobileApplication;
import com.dorritec.polnav.mobile.comm.DialogHelper;
import com.dorritec.polnav.mobile.comm.StorageUtils;
import com.dorritec.polnav.mobile.comm.ZipExtractor;
import com.dorritec.polnav.mobile.dao.AddOnPurchaseData;
import com.dorritec.polnav.mobile.dao.ConfigEntry;
import com.dorritec.polnav.mobile.dao.DbConfigDao;
import com.dorritec.polnav.mobile.dao.EntryGroup;
import com.dorritec.polnav.mobile.dao.PurchaseDataDao;
import com.dorritec.polnav.mobile.dao.ScheduleEntry;
import com.dorritec.polnav.mobile.dao.Voice;
import com.dorritec.polnav.mobile.dao.VoiceDao;
import com.dorritec.polnav.mobile.jni.Polnav6;
import com.dorritec.polnav.mobile.purchase.AddOnPurchaseItem;
import com.dorritec.polnav.mobile.purchase.MapCode;
import com.dorritec.polnav.mobile.purchase.PurchaseInfo;
import com.dorritec.polnav.mobile.purchase.PurchaseInfoItemContainer;
import com.dorritec.polnav.mobile.purchase.PurchaseItem;
import com.dorritec.polnav.mobile.quickdialog.Config;
import com.dorritec.polnav.mobile.quickdialog.Element;
import com.dorritec.polnav.mobile.quickdialog.ElementOptionItemVoice;
import com.dorritec.polnav.mobile.quickdialog.ElementRoot;
import com.dorritec.polnav.mobile.util.AppLogger;
import com.dorritec.polnav.mobile.util.ResourceHelper;
import com.dorritec.polnav.mobile.util.Billing.BillingClientManager;
import listeners.BillingListener;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;

import org.apache.http.Header;

/**
 * Registers itself as a BillingListener in the constructor, so either billing callback sets
 * billingFinished, which the update thread's first loop waits for before it loads any list.
 */
public class UpdateManager implements BillingListener {
    private static final String TAG = "w1";
    /**
     * Created lazily by the synchronized getInstance and kept for the life of the process, even
     * when the constructor returned early.
     */
    private static UpdateManager instance = null;
    /**
     * Each list file name is used twice: appended to serverUrl as the remote path, and appended to
     * updateDir as the local cached copy.
     */
    private static final String MAP_LIST_FILE = "maplist18.txt";
    /** The update server's url, or the system property polnav.update.server when set (read here only) in place of its scheme and host. */
    static String getUpdateServer(String url) {
        return ServerApiManager.resolveHost(url, "polnav.update.server");
    }

    /**
     * Bootstrap address asked first by fetchServerUrl; its response body is expected to carry
     * "server=" followed by the real base URL.
     */
    private final String SERVER_URL = getUpdateServer("https://www.mapserver.example/WEBAPI/APP_MAP_SERVER?api=server");
    private static final String EMPTY_STRING = "";
    /**
     * The last line of this file holds the stamp that fetchLastUpdated compares with the server's
     * stamp to decide whether the cached list files can be reused.
     */
    private static final String LAST_UPDATED_FILE = "LastUpdated.txt";
    private static final String MAP_SEGMENT_SIZE_FILE = "mapSegmentSize1.txt";
    private static final String ADD_ON_LIST_FILE = "addOnPurchaseList.txt";
    private static final String VOICE_LIST_FILE = "VoiceList2023.txt";
    private Context context;
    private List<PurchaseInfo> purchaseInfos;
    private boolean billingFinished = false;
    private UpdateCallback callback = null;
    private Handler handler;
    private UpdateThread updateThread;
    /**
     * Base URL ending in "/", empty until fetchServerUrl succeeds and cleared again when the probe
     * of it returns nothing. Every list, map and voice file URL is this value plus a file name.
     */
    private String serverUrl = "";
    /**
     * The subfolders are built by plain string concatenation, so storagePath is expected to end
     * with a path separator.
     */
    private final String appDir = MobileApplication.storagePath;
    private final String updateDir = appDir + "Update/";
    private final String mapDir = appDir + "Map/";
    private final String soundDir = appDir + "Sound/";
    private Thread thread;
    /**
     * The three ready flags are set only by the parse methods, after a whole file has been read.
     * isReady needs all three, and until then the progress loop and the download factories do
     * nothing.
     */
    private boolean mapListReady = false;
    private boolean addOnListReady = false;
    private boolean voiceListReady = false;
    private ArrayList<AddOnPurchaseItem> addOnList = null;
    private List<Voice> voiceList = null;
    /**
     * Set by forceUpgrade; seeds the result of shouldUpgrade even when no record is in rank 4.
     */
    private boolean needsUpgrade = false;
    /**
     * Set when an install finds too little free space, and while set shouldUpgrade returns false.
     * forceUpgrade clears it, and so does a finished download whose container reported update
     * state 1.
     */
    private boolean lowStorage = false;
    private boolean storageChecked = false;
    private PurchaseDataDao purchaseDao = null;
    /**
     * Sum of the space each skipped install would have needed, added up across calls;
     * hasReservedSpace reports it only until markStorageChecked is called.
     */
    private long reservedBytes = 0;
    /**
     * Runs on its own thread for the life of the singleton. It waits for the lists, then every six
     * seconds adds up the sizes of active downloads, moves records whose download paused or ended
     * to their next rank, and updates or cancels the notification.
     */
    private final Runnable progressRunnable = new Runnable() {
        private boolean stopped = false;

        @Override
        public void run() {
            // Before the lists are ready it polls every 100 ms. An interrupt in either sleep sets
            // stopped and ends the thread, which is how stopThreads ends it.
            while (!stopped) {
                if (!isReady()) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        stopped = true;
                    }
                } else {
                    double fileSizeSum = 0;
                    double downloadSizeSum = 0;

                    // A map counts only when it has both a record and a download object. Only
                    // rank-2 records, the rank startDownload sets once a download really starts,
                    // add to the two sums, so paused or finished items leave the progress bar.
                    for (PurchaseInfo purchaseInfo : purchaseInfos) {
                        PurchaseInfoItemContainer container = new PurchaseInfoItemContainer(purchaseInfo);
                        ScheduleEntry record = purchaseInfo.getRecord();
                        Polnav6.IDownload download = purchaseInfo.getDownload();
                        if (record != null && download != null) {
                            if (record.getRank() == 2) {
                                fileSizeSum += download.getFileSize();
                                downloadSizeSum += download.getDownloadSize();
                            }
                            // Download state 1 on a rank-2 record is turned into rank 3, saved and
                            // reported, so the list shows the item as no longer running.
                            if (download.getDownloadState() == 1) {
                                if (record.getRank() == 2) {
                                    record.setRank(3);
                                    getPurchaseDao().insertOrReplace(record);
                                    if (callback != null) {
                                        callback.onItemUpdated(container);
                                    }
                                }
                            } else if (download.getDownloadState() == 2) {
                                if (record.getRank() == 2) {
                                    // Complete means the downloaded byte count equals the file
                                    // size and is above zero, so an empty file that reports 0 of 0
                                    // bytes is treated as a broken download.
                                    if (download.getDownloadSize() == download.getFileSize() && download.getDownloadSize() > 0) { // fully downloaded
                                        // A complete map whose MD5 check fails has its files, as
                                        // named in the note, deleted from the update folder before
                                        // it is marked failed, so a later retry starts from
                                        // nothing.
                                        if (download.isMd5Correct()) {
                                            handleDownloadStopped(download, container);
                                        } else {
                                            deleteMapFiles(record);
                                            handleDownloadFailed(download, container);
                                        }
                                    } else { // download broke
                                        handleDownloadFailed(download, container);
                                    }
                                }
                            }
                        }
                    }

                    // Add-ons follow the same steps as maps but count only when canUpgrade is
                    // true, and a complete add-on is accepted without an MD5 check.
                    for (AddOnPurchaseItem item : addOnList) {
                        PurchaseInfoItemContainer container = new PurchaseInfoItemContainer(item);
                        AddOnPurchaseData record = item.getAddOnPurchaseData();
                        Polnav6.IDownload download = item.getDownload();
                        if (record != null && download != null && item.canUpgrade()) {
                            if (record.getRank() == 2) {
                                fileSizeSum += download.getFileSize();
                                downloadSizeSum += download.getDownloadSize();
                            }
                            if (download.getDownloadState() == 1) {
                                if (record.getRank() == 2) {
                                    record.setRank(3);
                                    DatabaseManager.getInstance().getAddOnPurchaseDao().insertOrReplace(record);
                                    if (callback != null) {
                                        callback.onItemUpdated(container);
                                    }
                                }
                            } else if (download.getDownloadState() == 2) {
                                if (record.getRank() == 2) {
                                    if (download.getDownloadSize() == download.getFileSize() && download.getDownloadSize() > 0) { // fully downloaded
                                        handleDownloadStopped(download, container);
                                    } else { // download broke
                                        handleDownloadFailed(download, container);
                                    }
                                }
                            }
                        }
                    }

                    // The percentage is the byte ratio of rank-2 items. For example, 30 MB
                    // downloaded of 120 MB gives 0.25, and the notification shows 25.
                    if (isDownloading()) {
                        double progress = downloadSizeSum / fileSizeSum;

                        showProgressNotification((int) (progress * 100));
                    } else {
                        // With nothing in rank 2 the running notification is removed, so it
                        // disappears once the last download ends or is paused.
                        NotificationHelper.getInstance().cancelRunning();
                    }

                    try {
                        Thread.sleep(6000);
                    } catch (InterruptedException e) {
                        Log.e("InterruptedException", "Thread is interrupted during sleeping.");
                        stopped = true;
                    }
                }
            }
        }
    };
    /**
     * Set by handleDownloadStopped when one of the two text-to-speech items checked by name
     * finishes; read and reset by the UI through the getters and setters below.
     */
    private boolean nuancePaused = false;
    private boolean isttsPaused = false;


    /**
     * Runs the startup sequence one step at a time. It turns each asynchronous HTTP request into a
     * blocking call by waiting on lock until httpHandler stores the answer in responseHolder.
     */
    private class UpdateThread extends Thread {
        private final String serverKey = "server=";
        private final Object lock = new Object();
        /**
         * Checked at the top of every retry loop; set by cancel, which stopThreads calls together
         * with interrupt so that a thread blocked in wait or sleep wakes up and sees the flag.
         */
        private boolean cancelled = false;

        private final ResponseHolder responseHolder = new ResponseHolder();

        /**
         * Both callbacks store the result and notify under lock. A failure stores a null body but
         * still marks the holder received, so the waiting thread always wakes and can tell a
         * failure from no answer yet.
         */
        private final com.loopj.android.http.TextHttpResponseHandler httpHandler = new com.loopj.android.http.TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseBody) {
                synchronized (lock) {
                    responseHolder.setBody(responseBody);
                    try {
                        lock.notify();
                    } catch (IllegalMonitorStateException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
                synchronized (lock) {
                    responseHolder.setBody(null);
                    try {
                        lock.notify();
                    } catch (IllegalMonitorStateException e) {
                        e.printStackTrace();
                    }
                }
            }
        };

        public void cancel() {
            cancelled = true;
        }

        @Override
        public void run() {
            boolean fetched;

            // Probes the server every 100 ms until it answers and billing has finished. The loop
            // leaves early only when the fetch succeeded, billing is still pending and FeatureGate
            // is active. Each pass calls fetchServerUrl again, which probes the known URL once
            // more.
            do {
                fetched = fetchServerUrl();
                if (fetched && !billingFinished && FeatureGate.getInstance().isActive()) {
                    break;
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }
            } while (!fetched || !billingFinished);

            // The stamp is fetched first because its result decides, for each of the three lists,
            // whether the cached copy is parsed or a fresh copy is downloaded. The lists then load
            // one after another on this thread.
            boolean lastUpdatedChanged = fetchLastUpdated();
            fetchMapList(lastUpdatedChanged);
            fetchVoiceList(lastUpdatedChanged);
            fetchAddOnList(lastUpdatedChanged);

            // Runs only after all three lists have been attempted, so the purchase records it
            // reads already hold the server's data.
            checkIstsPurchase();
        }

        /**
         * received tells no answer yet apart from answered with null. Without it, a failed request
         * would look the same as one still pending, and the caller would wait for a notify that
         * had already happened.
         */
        private class ResponseHolder {
            private boolean received = false;
            private String body = null;

            public ResponseHolder() {
            }

            public String getBody() {
                return body;
            }

            public boolean isReceived() {
                return received;
            }

            public void setBody(String responseBody) {
                body = responseBody;
                received = true;
            }

            /**
             * Called before every request so that a body left over from the previous request is
             * never read as the answer to the next one.
             */
            public void reset() {
                received = false;
                body = null;
            }
        }

        /**
         * Finds the base URL in two phases and returns true only when the second phase's probe of
         * serverUrl returns a non-empty body.
         */
        private boolean fetchServerUrl() {
            long currentTime = System.currentTimeMillis();


            // The bootstrap request is sent only while serverUrl is empty. It is repeated with no
            // time limit until a body contains "server=" or the thread is cancelled.
            if (serverUrl == null || serverUrl.isEmpty()) {
                com.loopj.android.http.AsyncHttpClient syncHttpClient = new com.loopj.android.http.AsyncHttpClient();

                while (!cancelled) {
                    responseHolder.reset();
                    syncHttpClient.get(SERVER_URL, httpHandler);

                    // The waiter checks received and waits inside the same lock that the callback
                    // uses to set it. A callback that already ran is therefore seen without
                    // waiting, and one that runs later cannot notify before wait starts.
                    synchronized (lock) {
                        if (!responseHolder.isReceived()) {
                            try {
                                lock.wait();
                            } catch (InterruptedException e) {
                            }
                        }

                        String body = responseHolder.getBody();

                        if (body != null && body.length() > 0) {
                            if (body.contains("a1.")) {
                                body = "http://a2.navserver.example/mobileserver";
                            }

                            if (body.contains(serverKey)) {
                                serverUrl = body.replace(serverKey, "") + "/";
                                break;
                            }
                        }
                    }
                }
            }

            boolean fetched = false;

            // The resolved URL is probed once. An empty or failed answer clears serverUrl, so the
            // next pass of the run loop goes back to the bootstrap request.
            if (serverUrl.length() > 0) {
                com.loopj.android.http.AsyncHttpClient syncHttpClient = new com.loopj.android.http.AsyncHttpClient();

                if (!cancelled) {
                    responseHolder.reset();
                    syncHttpClient.get(serverUrl, httpHandler);

                    synchronized (lock) {
                        if (!responseHolder.isReceived()) {
                            try {
                                lock.wait();
                            } catch (InterruptedException e) {
                            }
                        }

                        String body = responseHolder.getBody();

                        if (body != null && body.length() > 0) {
                            fetched = true;
                        } else {
                            serverUrl = EMPTY_STRING;
                        }
                    }
                }
            }

            return fetched;
        }

        /**
         * Parses the cached map list when the stamp did not change and the file exists. If that
         * does not make the list ready, it deletes the file and downloads it again over HTTP.
         */
        private void fetchMapList(boolean lastUpdatedChanged) {
            long begin_downloadMapList = System.currentTimeMillis();
            String fileUrlStr = serverUrl + MAP_LIST_FILE;
            String filePath = updateDir + MAP_LIST_FILE;

            if (!lastUpdatedChanged && FileManager.getInstance().exists(filePath)) {
                parseMapList(filePath);
            }

            if (!mapListReady) {
                Log.d(TAG, "checkList() need download");
                FileManager.getInstance().deleteFile(filePath);

                ensureUpdateDir();


                com.loopj.android.http.AsyncHttpClient httpClient = new com.loopj.android.http.AsyncHttpClient();

                // A failed request, which gives a null body, is sent again at once. The time limit
                // is checked only after the thread actually waited.
                while (!cancelled) {
                    responseHolder.reset();
                    httpClient.get(fileUrlStr, httpHandler);

                    synchronized (lock) {
                        if (!responseHolder.isReceived()) {
                            Log.d(TAG, "checkList() http no responded");
                            try {
                                lock.wait();
                            } catch (InterruptedException e) {
                            }
                            // Elapsed milliseconds are divided down to whole seconds, so the loop
                            // gives up only after 4 s: at 3999 ms the value is 3, which is not
                            // above 3, and the request is retried.
                            if ((System.currentTimeMillis() - begin_downloadMapList) / 1000 > 3) {
                                break;
                            }
                        }

                        String body = responseHolder.getBody();

                        if (body != null) {
                            String data = responseHolder.getBody();
                            try {
                                File file = new File(filePath);
                                file.createNewFile();
                                // The body is written to disk first and then parsed from the file,
                                // so the next start can reuse it when the stamp is unchanged. A
                                // write error is not reported; parseMapList then reads whatever
                                // the file holds, and a missing file leaves mapListReady false.
                                BufferedWriter writer = new BufferedWriter(new FileWriter(file));
                                writer.write(data);
                                writer.close();
                            } catch (IOException e) {
                            }

                            parseMapList(filePath);

                            Log.d(TAG, "checkList() done");

                            break;
                        }
                    }
                }
            }

            long end_downloadMapList = System.currentTimeMillis();
        }

        /**
         * Does the same job as fetchMapList but uses the native CDownload. Download state 1
         * restarts the transfer, and state 2 ends it. A short, empty or MD5-failed result deletes
         * the file and its .block companion and posts a new UpdateThread 100 ms later before this
         * loop ends.
         */
        private void downloadMapList(boolean lastUpdatedChanged) {
            long begin_downloadMapList = System.currentTimeMillis();
            String fileUrlStr = serverUrl + MAP_LIST_FILE;
            String filePath = updateDir + MAP_LIST_FILE;

            if (!lastUpdatedChanged && FileManager.getInstance().exists(filePath)) {
                parseMapList(filePath);
            }

            if (!mapListReady) {
                FileManager.getInstance().deleteFile(filePath);
                FileManager.getInstance().deleteFile(filePath + ".block");

                ensureUpdateDir();

                Polnav6.CDownload download = new Polnav6.CDownload(fileUrlStr, filePath, EMPTY_STRING);
                download.start();

                while (!cancelled) {
                    if (download.getDownloadState() == 1) {
                        download.start();
                    } else if (download.getDownloadState() == 2) {
                        if (download.getDownloadSize() != download.getFileSize() ||
                                !(download.getDownloadSize() > 0) ||
                                !download.isMd5Correct()) {
                            FileManager.getInstance().deleteFile(filePath);
                            FileManager.getInstance().deleteFile(filePath + ".block");

                            // start over with a new update thread
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    updateThread = new UpdateThread();
                                    updateThread.start();
                                }
                            }, 100);
                            break;
                        }

                        // A good download is parsed, and the loop then ends because parseMapList
                        // set mapListReady.
                        parseMapList(filePath);
                    }

                    if (mapListReady) {
                        break;
                    }

                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                    }
                }
            }

            long end_downloadMapList = System.currentTimeMillis();
        }

        /**
         * Each line is read as name, tag, start-date text, total, offset and note. Lines with
         * fewer than six fields are skipped. Only the first purchase entry whose unique name
         * matches field 0 is updated and saved.
         */
        private void parseMapList(String filePath) {
            try {
                BufferedReader reader = new BufferedReader(new FileReader(filePath));
                String line = reader.readLine();

                while (line != null) {
                    String[] strArray = line.split(",");

                    if (strArray.length >= 6) {
                        for (PurchaseInfo purchaseInfo : purchaseInfos) {
                            if (purchaseInfo.getUniqueName().equals(strArray[0])) {
                                ScheduleEntry scheduleEntry = purchaseInfo.getRecord();

                                // For this one item, when the app is not registered, a bundled map
                                // is present and the score is 6 or 0, the fields come from the
                                // fixed line below instead of the server's line.
                                if (strArray[0].equals("map_taiwan_rm") && !MobileApplication.getInstance().isRegistered() && MobileApplication.getInstance().hasBundledMap()) {
                                    if ((scheduleEntry.getScore() == 6) || (scheduleEntry.getScore() == 0)) {
                                        String test = "map_taiwan_rm,Taiwan.CT@2025H1,2025/02/07,2231278097,879032376,Taiwan_RM_20250207.zip|e9468228b1dfa558c7d26541fb3b0640";
                                        strArray = test.split(",");
                                        Log.d("InitialLog", "20260317 UpdateManager::readMaplist " + test);
                                    }
                                }

                                scheduleEntry.setTag(strArray[1]);
                                scheduleEntry.setStartDateText(strArray[2]);
                                // A non-numeric total or offset throws NumberFormatException,
                                // which this method does not catch, so it leaves the update
                                // thread's run method.
                                scheduleEntry.setTotal(Long.parseLong(strArray[3]));
                                scheduleEntry.setOffset(Long.parseLong(strArray[4]));
                                scheduleEntry.setNote(strArray[5]);
                                // A score-1 record with a non-empty note is moved to score 4, the
                                // value countNeedingInstall and collectDownloadIds treat as an
                                // upgrade, when the server's start date is after the record's own
                                // date.
                                if (scheduleEntry.getScore() == 1) {
                                    String pn = scheduleEntry.getNote();

                                    if (pn != null && !pn.isEmpty()) {
                                        if (scheduleEntry.getStartDate().after(scheduleEntry.getDate())) {
                                            // NUANCE is never marked here
                                            if (!scheduleEntry.getCode().equals("tts_chinese_NUANCE")) {
                                                scheduleEntry.setScore(4);
                                            }
                                        }
                                    }
                                }
                                // An upgrade is taken back to score 1 when the item's primary
                                // purchase reports availability 0, so items that are not available
                                // never show an upgrade.
                                if (scheduleEntry.getScore() == 4 && purchaseInfo.getPrimaryItem().getPurchase().getAvailability() == 0) {
                                    scheduleEntry.setScore(1);
                                }
                                getPurchaseDao().insertOrReplace(scheduleEntry);
                                break;
                            }
                        }
                    }

                    line = reader.readLine();
                }

                reader.close();

                // Reached only when the whole file was read without an I/O error, even if no line
                // matched a purchase entry.
                mapListReady = true;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        /**
         * Always deletes the cached size file and downloads it fresh. It uses the same blocking
         * request loop and 4 s limit as fetchMapList and calls parseSegmentSizes on the saved
         * body.
         */
        private void fetchSegmentSize() {
            long begin_downloadMapSegmentSize = System.currentTimeMillis();
            String fileUrlStr = serverUrl + MAP_SEGMENT_SIZE_FILE;
            String filePath = updateDir + MAP_SEGMENT_SIZE_FILE;
            FileManager.getInstance().deleteFile(filePath);
            ensureUpdateDir();


            com.loopj.android.http.AsyncHttpClient httpClient = new com.loopj.android.http.AsyncHttpClient();

            while (true) {
                if (cancelled) {
                    break;
                }

                responseHolder.reset();
                httpClient.get(fileUrlStr, httpHandler);

                synchronized (lock) {
                    if (!responseHolder.isReceived()) {
                        Log.d(TAG, "checkMapSegmentSize() http no responded : " + fileUrlStr);
                        try {
                            lock.wait();
                        } catch (InterruptedException e) {
                        }
                        if ((System.currentTimeMillis() - begin_downloadMapSegmentSize) / 1000 > 3) {
                            break;
                        }
                    }

                    String body = responseHolder.getBody();

                    if (body != null) {
                        String data = responseHolder.getBody();
                        try {
                            File file = new File(filePath);
                            file.createNewFile();
                            BufferedWriter writer = new BufferedWriter(new FileWriter(file));
                            writer.write(data);
                            writer.close();
                        } catch (IOException e) {
                        }

                        parseSegmentSizes(filePath);

                        Log.d(TAG, "checkMapSegmentSize() done");

                        break;
                    }
                }
            }
        }

        /**
         * Native-download version of fetchSegmentSize. The file is parsed only when it is
         * complete, non-empty and passes MD5, and it is then deleted together with its .block
         * companion whatever the outcome.
         */
        private void downloadSegmentSize() {
            String fileUrlStr = serverUrl + MAP_SEGMENT_SIZE_FILE;
            String filePath = updateDir + MAP_SEGMENT_SIZE_FILE;
            FileManager.getInstance().deleteFile(filePath);
            FileManager.getInstance().deleteFile(filePath + ".block");

            ensureUpdateDir();

            Polnav6.CDownload download = new Polnav6.CDownload(fileUrlStr, filePath, EMPTY_STRING);
            download.start();

            while (true) {
                if (cancelled) {
                    break;
                }

                if (download.getDownloadState() == 1) {
                    download.start();
                } else if (download.getDownloadState() == 2) {
                    if (download.getDownloadSize() == download.getFileSize() &&
                            download.getDownloadSize() > 0 &&
                            download.isMd5Correct()) {
                        parseSegmentSizes(filePath);
                    }

                    FileManager.getInstance().deleteFile(filePath);
                    FileManager.getInstance().deleteFile(filePath + ".block");

                    break;
                }

                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }
            }
        }

        /**
         * Stores each listed segment size in the matching record's ownerId. A record matches on
         * unique name when the purchase date text, read as yyyy/MM/dd, equals the record's date,
         * or when the record has no ownerId yet.
         */
        private void parseSegmentSizes(String filePath) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd", Locale.US);

            try {
                BufferedReader reader = new BufferedReader(new FileReader(filePath));
                String line = reader.readLine();

                while (line != null) {
                    String[] strArray = line.split(","); // [UniqueName], [PurchaseDate], [SegmentSize]

                    if (strArray.length >= 3) {
                        Date purchaseDate;
                        try {
                            // A date that cannot be parsed becomes null. The line can then still
                            // match a record whose ownerId is null or 0, because equals(null) is
                            // false but the ownerId test still holds.
                            purchaseDate = format.parse(strArray[1]);
                        } catch (ParseException e) {
                            purchaseDate = null;
                            e.printStackTrace();
                        }

                        for (PurchaseInfo purchaseInfo : purchaseInfos) {
                            if (purchaseInfo != null) {
                                ScheduleEntry scheduleEntry = purchaseInfo.getRecord();

                                if (scheduleEntry != null) {
                                    if (purchaseInfo.getUniqueName().equals(strArray[0]) &&
                                            (scheduleEntry.getDate().equals(purchaseDate) ||
                                                    scheduleEntry.getOwnerId() == null ||
                                                    scheduleEntry.getOwnerId() == 0)) {
                                        scheduleEntry.setOwnerId(Long.parseLong(strArray[2]));

                                        getPurchaseDao().insertOrReplace(scheduleEntry);
                                        break;
                                    }
                                }
                            }
                        }
                    }

                    line = reader.readLine();
                }

                reader.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }

        /**
         * Same cache-or-download sequence as fetchMapList, applied to the voice list and ending in
         * parseVoiceList.
         */
        private void fetchVoiceList(boolean lastUpdatedChanged) {
            long begin_downloadVoiceList = System.currentTimeMillis();
            String fileUrlStr = serverUrl + VOICE_LIST_FILE;
            String filePath = updateDir + VOICE_LIST_FILE;

            if (!lastUpdatedChanged && FileManager.getInstance().exists(filePath)) {
                parseVoiceList(filePath);
            }

            if (!voiceListReady) {
                // need download

                Log.d(TAG, "checkVoiceList() need download");
                FileManager.getInstance().deleteFile(filePath);

                ensureUpdateDir();

                com.loopj.android.http.AsyncHttpClient httpClient = new com.loopj.android.http.AsyncHttpClient();

                while (!cancelled) {
                    responseHolder.reset();
                    httpClient.get(fileUrlStr, httpHandler);

                    synchronized (lock) {
                        if (!responseHolder.isReceived()) {
                            Log.d(TAG, "checkVoiceList() http no responded");
                            try {
                                lock.wait();
                            } catch (InterruptedException e) {
                            }

                            if ((System.currentTimeMillis() - begin_downloadVoiceList) / 1000 > 3) {
                                break;
                            }
                        }

                        String body = responseHolder.getBody();

                        if (body != null) {
                            String data = responseHolder.getBody();
                            try {
                                File file = new File(filePath);
                                file.createNewFile();
                                BufferedWriter writer = new BufferedWriter(new FileWriter(file));
                                writer.write(data);
                                writer.close();
                            } catch (IOException e) {
                            }

                            parseVoiceList(filePath);

                            Log.d(TAG, "checkVoiceList() done");
                            break;
                        }
                    }
                }
            }

            long end_downloadVoiceList = System.currentTimeMillis();
        }

        /**
         * Native-download version of fetchVoiceList. It parses only a complete, non-empty,
         * MD5-checked file and, unlike downloadMapList, does not retry or start over when the
         * check fails.
         */
        private void downloadVoiceList(boolean lastUpdatedChanged) {
            long begin_downloadVoiceList = System.currentTimeMillis();
            String fileUrlStr = serverUrl + VOICE_LIST_FILE;
            String filePath = updateDir + VOICE_LIST_FILE;

            if (!lastUpdatedChanged && FileManager.getInstance().exists(filePath)) {
                parseVoiceList(filePath);
            }

            if (!voiceListReady) {
                // need download
                FileManager.getInstance().deleteFile(filePath);
                FileManager.getInstance().deleteFile(filePath + ".block");

                ensureUpdateDir();

                Polnav6.CDownload download = new Polnav6.CDownload(fileUrlStr, filePath, EMPTY_STRING);
                download.start();

                while (true) {
                    if (cancelled) {
                        break;
                    }

                    if (download.getDownloadState() == 1) {
                        download.start();
                    } else if (download.getDownloadState() == 2) {
                        if (download.getDownloadSize() == download.getFileSize() &&
                                download.getDownloadSize() > 0 &&
                                download.isMd5Correct()) {
                            parseVoiceList(filePath);
                        }
                        break;
                    }

                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                    }
                }
            }

            long end_downloadVoiceList = System.currentTimeMillis();
        }

        /**
         * Each line is read as voice name, version and download date, and it updates the first
         * stored voice with that name. A matching line with fewer than three fields throws
         * ArrayIndexOutOfBoundsException, which is not caught here.
         */
        private void parseVoiceList(String filePath) {
            try {
                BufferedReader reader = new BufferedReader(new FileReader(filePath));
                String line = reader.readLine();

                while (line != null) {
                    String[] strArray = line.split(",");

                    if (voiceList != null) {
                        for (Voice voice : voiceList) {
                            if (voice.getName().equals(strArray[0])) {
                                voice.setVersion(strArray[1]);
                                voice.setDownloadDate(strArray[2]);

                                DatabaseManager.getInstance().getVoiceDao().insertOrReplace(voice);
                                break;
                            }
                        }
                    }

                    line = reader.readLine();
                }

                reader.close();

                // The flag is set even when voiceList is null, so a missing voice table does not
                // keep isReady false for ever.
                voiceListReady = true;

                refreshVoiceSelections();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }

        /**
         * Goes through every voice option under the voice_language configuration element. A stored
         * voice whose label, version and download date are all set but whose label differs from
         * the listed version is downloaded again. downloadSynchronously runs on this thread, so
         * the add-on list loads only after those downloads return.
         */
        private void refreshVoiceSelections() {
            List<Element> options = ((ElementRoot) ConfigManager.getInstance().getRoot("Configuration").findElement("voice_language")).getElements();

            de.greenrobot.dao.AbstractDao voiceDao = DatabaseManager.getInstance().getVoiceDao();

            for (Element option : options) {
                if (option instanceof ElementOptionItemVoice) {
                    ElementOptionItemVoice itemVoice = (ElementOptionItemVoice) option;

                    String optionValue = itemVoice.getOptionValue();
                    Voice voice = (Voice) voiceDao.queryBuilder().where(VoiceDao.Properties.name.eq(optionValue)).limit(1).unique();
                    if (voice == null) continue; // no record of this voice: nothing installed to compare
                    String label = voice.getLabel();
                    String lastVersion = voice.getVersion();
                    String downloadDate = voice.getDownloadDate();

                    if (label != null && lastVersion != null && downloadDate != null) {
                        if (!label.equals(lastVersion)) {
                            // installed voice differs from the listed version, download it again
                            itemVoice.downloadSynchronously();
                        }
                    }
                }
            }
        }

        /**
         * Each line is read as item id, tag, start-date text and description, and it updates the
         * first add-on with that id. A matching line with fewer than four fields throws
         * ArrayIndexOutOfBoundsException, which is not caught.
         */
        private void parseAddOnList(String filePath) {
            try {
                BufferedReader reader = new BufferedReader(new FileReader(filePath));
                String line = reader.readLine();

                while (line != null) {
                    String[] strArray = line.split(",");

                    for (AddOnPurchaseItem item : addOnList) {
                        if (item.getItemId().equals(strArray[0])) {
                            AddOnPurchaseData data = item.getAddOnPurchaseData();
                            data.setTag(strArray[1]);
                            data.setStartDateText(strArray[2]);
                            // Same upgrade rule as for maps: a purchased add-on (score 1) becomes
                            // score 4 when the listed start date is after its own date. There is
                            // no note or availability check here.
                            if (data.getScore() == 1) {
                                if (data.getStartDate().after(data.getDate())) {
                                    data.setScore(4);
                                }
                            }
                            data.setDescription(strArray[3]);

                            DatabaseManager.getInstance().getAddOnPurchaseDao().insertOrReplace(data);
                            break;
                        }
                    }

                    line = reader.readLine();
                }

                reader.close();
                addOnListReady = true;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }

        }

        /**
         * Same cache-or-download sequence as fetchMapList, applied to the add-on list and ending
         * in parseAddOnList.
         */
        private void fetchAddOnList(boolean lastUpdatedChanged) {
            long begin_downloadAddOnList = System.currentTimeMillis();
            String fileUrlStr = serverUrl + ADD_ON_LIST_FILE;
            String filePath = updateDir + ADD_ON_LIST_FILE;

            if (!lastUpdatedChanged && FileManager.getInstance().exists(filePath)) {
                parseAddOnList(filePath);
            }

            if (!addOnListReady) {
                // need download

                Log.d(TAG, "checkAddOnPurchaseList() need download");
                FileManager.getInstance().deleteFile(filePath);

                ensureUpdateDir();

                com.loopj.android.http.AsyncHttpClient httpClient = new com.loopj.android.http.AsyncHttpClient();

                while (!cancelled) {
                    responseHolder.reset();
                    httpClient.get(fileUrlStr, httpHandler);

                    synchronized (lock) {
                        if (!responseHolder.isReceived()) {
                            Log.d(TAG, "checkAddOnPurchaseList() http no responded");
                            try {
                                lock.wait();
                            } catch (InterruptedException e) {
                            }

                            if ((System.currentTimeMillis() - begin_downloadAddOnList) / 1000 > 3) {
                                break;
                            }
                        }

                        String body = responseHolder.getBody();

                        if (body != null) {
                            String data = responseHolder.getBody();
                            try {
                                File file = new File(filePath);
                                file.createNewFile();
                                BufferedWriter writer = new BufferedWriter(new FileWriter(file));
                                writer.write(data);
                                writer.close();
                            } catch (IOException e) {
                            }

                            parseAddOnList(filePath);

                            Log.d(TAG, "checkAddOnPurchaseList() done");
                            break;
                        }
                    }
                }
            }

            long end_downloadAddOnList = System.currentTimeMillis();
        }

        /**
         * Native-download version of fetchAddOnList; it parses only a complete, non-empty,
         * MD5-checked file.
         */
        private void downloadAddOnList(boolean lastUpdatedChanged) {
            long begin_downloadAddOnList = System.currentTimeMillis();
            String fileUrlStr = serverUrl + ADD_ON_LIST_FILE;
            String filePath = updateDir + ADD_ON_LIST_FILE;

            if (!lastUpdatedChanged && FileManager.getInstance().exists(filePath)) {
                parseAddOnList(filePath);
            }

            if (!addOnListReady) {
                // need download
                FileManager.getInstance().deleteFile(filePath);
                FileManager.getInstance().deleteFile(filePath + ".block");

                ensureUpdateDir();

                Polnav6.CDownload download = new Polnav6.CDownload(fileUrlStr, filePath, EMPTY_STRING);
                download.start();

                while (true) {
                    if (cancelled) {
                        break;
                    }

                    if (download.getDownloadState() == 1) {
                        download.start();
                    } else if (download.getDownloadState() == 2) {
                        if (download.getDownloadSize() == download.getFileSize() &&
                                download.getDownloadSize() > 0 &&
                                download.isMd5Correct()) {
                            parseAddOnList(filePath);
                        }
                        break;
                    }

                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                    }
                }
            }

            long end_downloadAddOnList = System.currentTimeMillis();
        }

        /**
         * Compares the last line of the cached stamp file with the server's stamp and returns true
         * when the cached lists must be downloaded again. For example, a cached "v1" and a server
         * "v2" give true, and so does any case where either side is missing.
         */
        private boolean fetchLastUpdated() {
            long currentTime = System.currentTimeMillis();
            String fileUrlStr = serverUrl + LAST_UPDATED_FILE;
            String filePath = updateDir + LAST_UPDATED_FILE;
            String version = null;

            try {
                File filePtr = new File(filePath);

                if (filePtr.exists()) {
                    Scanner fileScanner = new Scanner(filePtr);

                    while (fileScanner.hasNextLine()) {
                        // get the last line as version string
                        version = fileScanner.nextLine();
                    }

                    fileScanner.close();
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }


            com.loopj.android.http.AsyncHttpClient httpClient = new com.loopj.android.http.AsyncHttpClient();
            String newVersion = null;

            while (true) {
                if (cancelled) {
                    break;
                }

                responseHolder.reset();
                httpClient.get(fileUrlStr, httpHandler);

                synchronized (lock) {
                    if (!responseHolder.isReceived()) {
                        try {
                            lock.wait();
                        } catch (InterruptedException e) {
                        }

                        if ((System.currentTimeMillis() - currentTime) / 1000 > 3) {
                            break;
                        }
                    }

                    String body = responseHolder.getBody();

                    if (body != null) {
                        newVersion = body;
                        break;
                    }
                }
            }

            // Because a null on either side counts as changed, an unreachable server or a first
            // run always makes each list be downloaded again, not reused from cache.
            boolean lastUpdatedChanged = (version == null) || (newVersion == null) || (version.compareTo(newVersion) != 0);

            // The stamp file is rewritten only when the server answered, so after a failed request
            // the old stamp stays on disk for the next comparison.
            if (newVersion != null) {
                try {
                    File file = new File(filePath);
                    file.createNewFile();
                    BufferedWriter writer = new BufferedWriter(new FileWriter(file));
                    writer.write(newVersion);
                    writer.close();
                } catch (IOException e) {
                }
            }

            return lastUpdatedChanged;
        }

        /**
         * When the VIP gate is enabled, starts the download of the text-to-speech item named below
         * on its own, unless it is already downloading (rank 2) or purchased or upgradable (score
         * 1 or 4). Any exception is swallowed.
         */
        public void checkIstsPurchase() {
            if (LuxgenVipManager.getInstance().isEnabled()) {
                try {
                    PurchaseInfo purchaseInfo = PurchaseInfoManager.getInstance().getPurchaseInfo().findByUniqueName("tts_chinese_ISTTS");
                    if (purchaseInfo != null) {
                        int rank = purchaseInfo.getRecord().getRank();
                        int score = purchaseInfo.getRecord().getScore();
                        if (!(rank == 2 || score == 1 || score == 4)) {
                            UpdateManager.getInstance().startDownload(new PurchaseInfoItemContainer(purchaseInfo));
                        }
                    }
                } catch (Exception e) {
                    e.getMessage();
                }
            }
        }
    }

    /**
     * Registers the billing listener before anything else so billing results are not missed. When
     * purchase info is not loaded it returns with the lists null and no threads started, and
     * getInstance still stores that instance.
     */
    private UpdateManager() {
        BillingClientManager.getInstance().addRetryListener(this);

        PurchaseInfo root = PurchaseInfoManager.getInstance().getPurchaseInfo();

        if (root == null) {
            // the purchase info data is not ready
            return;
        }

        purchaseInfos = new ArrayList<>();
        root.collectInfos(purchaseInfos);

        addOnList = new ArrayList<>();
        root.collectAddOns(addOnList);
        voiceList = loadVoiceList();

        // The no-argument Handler binds to the Looper of the constructing thread, so the first
        // getInstance call has to come from a thread with a Looper, such as the main thread.
        handler = new Handler();
        // The update thread and the progress thread start last, after the three lists exist,
        // because both read them straight away.
        updateThread = new UpdateThread();
        updateThread.start();
        thread = new Thread(progressRunnable);
        thread.start();
    }

    /**
     * Returns null when the voice DAO is not available; upgradeVoices and parseVoiceList both
     * allow for a null list.
     */
    private List<Voice> loadVoiceList() {
        de.greenrobot.dao.AbstractDao voiceDao = DatabaseManager.getInstance().getVoiceDao();
        if (voiceDao == null) {
            return null;
        }

        return voiceDao.queryBuilder().list();
    }

    /**
     * When something other than a directory sits at the update path, it is deleted before mkdirs
     * so the folder can be created.
     */
    private void ensureUpdateDir() {
        File updateDirPtr = new File(updateDir);

        if (!updateDirPtr.exists() || !updateDirPtr.isDirectory()) {
            FileManager.getInstance().deleteFile(updateDir);
            updateDirPtr.mkdirs();
        }
    }

    /**
     * The note holds file names joined by "|". The split pattern puts it in a character class
     * because a bare "|" would be read as regex alternation.
     */
    private void deleteMapFiles(ScheduleEntry schedule) {
        final String seperator = "[|]";
        String[] fileNames = schedule.getNote().split(seperator);

        for (String fileName : fileNames) {
            deleteUpdateFile(fileName);
        }
    }

    /**
     * Resolves both paths to canonical form and accepts only the folder itself or a path beneath
     * it. For example, "a.zip" passes, while "../Map/x" resolves outside the folder and fails. An
     * IOException while resolving counts as outside.
     */
    private boolean isInUpdateDir(String fileName) {
        try {
            String base = new File(updateDir).getCanonicalPath();
            String target = new File(updateDir + fileName).getCanonicalPath();
            return target.equals(base) || target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Removes both the file and its ".block" companion, and only for names that resolve inside the
     * update folder.
     */
    private void deleteUpdateFile(String fileName) {
        if (isInUpdateDir(fileName)) {
            FileManager.getInstance().deleteFile(updateDir + fileName);
            FileManager.getInstance().deleteFile(updateDir + fileName + ".block");
        }
    }

    public static synchronized UpdateManager getInstance() {
        if (instance == null) {
            instance = new UpdateManager();
        }

        return instance;
    }

    /**
     * Builds a one-file native download of the add-on's note file from serverUrl into updateDir
     * with an empty label. It returns null until the lists are ready or when the name resolves
     * outside the update folder.
     */
    public Polnav6.IDownload createItemDownload(AddOnPurchaseData data) {
        if (!isReady()) {
            return null;
        }

        ensureUpdateDir();
        Polnav6.CMultiDownload multiDownload = new Polnav6.CMultiDownload();

        String fileName = data.getNote();
        if (!isInUpdateDir(fileName)) {
            return null;
        }
        multiDownload.addDownload(new BytePointer(serverUrl + fileName), new BytePointer(updateDir + fileName), new BytePointer(""));

        return multiDownload;

    }

    /**
     * Builds one native multi-download holding every file listed in the record's note. It returns
     * null when the lists are not ready or the note is empty.
     */
    public Polnav6.IDownload createMultiDownload(PurchaseInfo purchaseInfo) {
        if (!isReady()) {
            return null;
        }

        final String seperator = "[|]";
        ScheduleEntry scheduleEntry = purchaseInfo.getRecord();
        String pendingNote = scheduleEntry.getNote();

        if (pendingNote.isEmpty()) {
            // nothing to download
            return null;
        } else {
            String note = scheduleEntry.getNote();

            if (!pendingNote.equals(scheduleEntry.getNote())) {
                if (!note.isEmpty()) {
                    // delete old files

                    String[] fileNames = scheduleEntry.getNote().split(seperator);

                    for (String fileName : fileNames) {
                        deleteUpdateFile(fileName);
                    }
                }

                scheduleEntry.setNote(scheduleEntry.getNote());
                getPurchaseDao().insertOrReplace(scheduleEntry);
            }
        }

        // parseEntries splits the note into entries. Each entry gives a file name (value) and a
        // label that is passed to the native download with that file.
        scheduleEntry.parseEntries(pendingNote);
        ensureUpdateDir();
        Polnav6.CMultiDownload multiDownload = new Polnav6.CMultiDownload();

        for (int i = 0; i < purchaseInfo.getRecord().getEntryCount(); i++) {
            String fileName = purchaseInfo.getRecord().getEntryValue(i);

            // A single entry that resolves outside the update folder drops the whole download, and
            // null is returned instead of a partial one.
            if (!isInUpdateDir(fileName)) {
                return null;
            }

            multiDownload.addDownload(new BytePointer(serverUrl + fileName), new BytePointer(updateDir + fileName), new BytePointer(purchaseInfo.getRecord().getEntryLabel(i)));
        }

        return multiDownload;
    }

    /**
     * Counts items with score 4 that are not hidden, the same test collectDownloadIds uses for
     * upgrades. Add-ons count only when canUpgrade is true.
     */
    public int countNeedingInstall() {
        int count = 0;

        for (PurchaseInfo purchaseInfo : purchaseInfos) {
            ScheduleEntry scheduleEntry = purchaseInfo.getRecord();

            if (scheduleEntry != null) {
                if (!MobileApplication.getInstance().isItemHidden(scheduleEntry.getCode())) {
                    if (scheduleEntry.getScore() == 4) {
                        count += 1;
                    }
                }
            }
        }

        for (AddOnPurchaseItem addOnItem : addOnList) {
            AddOnPurchaseData addOnData = addOnItem.getAddOnPurchaseData();
            boolean displayAddOnItem = addOnItem.canUpgrade();

            if (addOnData != null && displayAddOnItem) {
                if (!MobileApplication.getInstance().isItemHidden(addOnData.getProductId())) {
                    if (addOnData.getScore() == 4) {
                        count += 1;
                    }
                }
            }
        }

        return count;
    }

    public long getReservedBytes() {
        return reservedBytes;
    }

    public boolean isAddOnListReady() {
        return addOnListReady;
    }

    public boolean isIstsPaused() {
        return isttsPaused;
    }

    public boolean isNuancePaused() {
        return nuancePaused;
    }

    /**
     * Returns false during low storage or while any map or upgradable add-on is downloading (rank
     * 2). Otherwise it returns true when needsUpgrade is set or any item is in rank 4. For
     * example, one rank-4 map and no rank-2 item gives true.
     */
    public boolean shouldUpgrade() {
        if (lowStorage) return false;

        boolean should = this.needsUpgrade;

        for (PurchaseInfo purchaseInfo : this.purchaseInfos) {
            ScheduleEntry schedule = purchaseInfo.getRecord();

            if (schedule == null) continue;

            int state = schedule.getRank();

            if (state == 2) return false;
            if (state == 4) should = true;
        }

        for (AddOnPurchaseItem addOnItem : addOnList) {
            AddOnPurchaseData data = addOnItem.getAddOnPurchaseData();
            boolean displayAddOnItem = addOnItem.canUpgrade();

            if (data == null) continue;
            if (!displayAddOnItem) continue;

            int state = data.getRank();

            if (state == 2) return false;
            if (state == 4) should = true;
        }

        return should;
    }

    public boolean isMapListLoaded() {
        return this.mapListReady;
    }

    /**
     * Hidden items are skipped only for upgrades, not for downloads. For example, one score-4 map
     * and one rank-1 add-on with score 0 add both ids and return 2 + 1 = 3.
     */
    public int collectDownloadIds(ArrayList<String> ids) {
        // returns the sum of:
        //   1: has something to upgrade
        //   2: has something to download

        if (!isReady()) return 0;

        boolean hasUpgrade = false;
        boolean hasDownload = false;

        for (PurchaseInfo purchaseInfo : purchaseInfos) {
            ScheduleEntry scheduleEntry = purchaseInfo.getRecord();

            if (scheduleEntry == null) continue;

            if (scheduleEntry.getScore() == 4) {
                if (!MobileApplication.getInstance().isItemHidden(scheduleEntry.getCode())) {
                    ids.add(scheduleEntry.getCode());
                    hasUpgrade = true;
                }
            } else if (scheduleEntry.getRank() == 1
                    && scheduleEntry.getScore() != 6) {
                ids.add(scheduleEntry.getCode());
                hasDownload = true;
            }
        }

        for (AddOnPurchaseItem addOnItem : addOnList) {
            AddOnPurchaseData data = addOnItem.getAddOnPurchaseData();
            boolean displayAddOnItem = addOnItem.canUpgrade();

            if (data == null) {
                continue;
            }

            if (!displayAddOnItem) {
                continue;
            }

            if (data.getScore() == 4) {
                if (!MobileApplication.getInstance().isItemHidden(data.getProductId())) {
                    ids.add(data.getProductId());
                    hasUpgrade = true;
                }
            } else if (data.getRank() == 1
                    && data.getScore() != 6) {
                ids.add(data.getProductId());
                hasDownload = true;
            }
        }

        return (hasDownload ? 2 : 0) + (hasUpgrade ? 1 : 0);
    }

    /**
     * True only until markStorageChecked is called, and only when an install was skipped for
     * space.
     */
    public boolean hasReservedSpace() {
        return !storageChecked && reservedBytes > 0;
    }

    public boolean isReady() {
        return mapListReady && addOnListReady && voiceListReady;
    }

    /**
     * Expects a voice_language row in the config table. greenDAO's unique returns null when there
     * is none, and getValue would then throw.
     */
    public boolean isSoundFileExists() {
        ConfigEntry entry = (ConfigEntry) DatabaseManager.getInstance().getDbConfigDao().queryBuilder().where(DbConfigDao.Properties.key.eq("voice_language")).limit(1).unique();
        String language = entry.getValue();
        if (language.isEmpty()) {
            return false;
        }
        String pathName = soundDir + language;
        File file = new File(pathName);
        return file.exists();
    }

    public boolean isVoiceListReadyFlag() {
        return voiceListReady;
    }

    /**
     * Every add-on whose id equals the installed map's unique name takes the map's date and
     * version label and is set to rank 0 and score 1, so it shows as purchased and current.
     */
    private void markAddOnPurchased(String uniqueName, Date orderDate, String version) {
        if (addOnList != null) {
            for (AddOnPurchaseItem item : addOnList) {
                if (uniqueName.equals(item.getItemId())) {
                    AddOnPurchaseData data = item.getAddOnPurchaseData();

                    data.setDate(orderDate);
                    data.setLabel(version);
                    data.setRank(0);
                    data.setScore(1);

                    DatabaseManager.getInstance().getAddOnPurchaseDao().insertOrReplace(data);
                }
            }
        }
    }

    /**
     * Undoes markAddOnPurchased for add-ons tied to a removed map: epoch date, empty label and
     * description, rank 0 and score 0.
     */
    private void clearAddOnPurchase(String uniqueName) {
        if (addOnList != null) {
            for (AddOnPurchaseItem item : addOnList) {
                if (uniqueName.equals(item.getItemId())) {
                    AddOnPurchaseData data = item.getAddOnPurchaseData();

                    data.setLabel("");
                    data.setDate(new Date(0));
                    data.setDescription("");
                    data.setRank(0);
                    data.setScore(0);

                    DatabaseManager.getInstance().getAddOnPurchaseDao().insertOrReplace(data);
                }
            }
        }
    }

    public void markLowStorage() {
        lowStorage = true;
    }

    public void markStorageChecked() {
        storageChecked = true;
    }

    /**
     * Rank 3 is saved before the native download is paused, so the progress loop stops counting
     * this item from its next pass.
     */
    public void pauseDownload(PurchaseInfoItemContainer container) {
        EntryGroup scheduleEntry = container.getPurchaseRecord();

        scheduleEntry.setRank(3);
        container.saveRecord(scheduleEntry);

        Polnav6.IDownload download = container.getDownload();

        if (download != null) {
            download.pause();
        }
    }

    /**
     * Without a download object nothing changes; otherwise the download is started before the
     * record goes back to rank 2.
     */
    public void resumeDownload(PurchaseInfoItemContainer container) {
        Polnav6.IDownload download = container.getDownload();

        if (download == null) {
            return;
        }

        download.start();

        EntryGroup scheduleEntry = container.getPurchaseRecord();

        scheduleEntry.setRank(2);
        container.saveRecord(scheduleEntry);
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Uses the context given to setContext, so setContext has to be called before the progress
     * loop posts a notification.
     */
    public void showProgressNotification(int progress) {
        PendingIntent pendingIntent = createPendingIntent(this.context);
        NotificationHelper.getInstance().showDownloadProgress(this.context, 100, progress, false, pendingIntent);
    }

    /**
     * Without a download object the record goes to rank 3 and the callback is told. Otherwise the
     * download starts and the record goes to rank 2. In both cases score 6 becomes 0 and score 4
     * becomes 5, marking the item as taken up.
     */
    public void startDownload(PurchaseInfoItemContainer container) {
        if (container == null) {
            return;
        }

        Polnav6.IDownload download = container.getDownload();

        if (download == null) {
            EntryGroup scheduleEntry = container.getPurchaseRecord();

            scheduleEntry.setRank(3);
            if (scheduleEntry.getScore() == 6) {
                scheduleEntry.setScore(0);
            } else if (scheduleEntry.getScore() == 4) {
                scheduleEntry.setScore(5);
            }
            container.saveRecord(scheduleEntry);

            if (callback != null) {
                callback.onItemUpdated(container);
            }
        } else {
            download.start();

            EntryGroup scheduleEntry = container.getPurchaseRecord();

            scheduleEntry.setRank(2);
            if (scheduleEntry.getScore() == 6) {
                scheduleEntry.setScore(0);
            } else if (scheduleEntry.getScore() == 4) {
                scheduleEntry.setScore(5);
            }
            container.saveRecord(scheduleEntry);
        }
    }

    /**
     * Sets the cancel flag and interrupts both threads. The interrupt wakes any wait or sleep, so
     * the update loops see cancelled and the progress loop sets stopped.
     */
    public void stopThreads() {

        if (updateThread != null && updateThread.isAlive()) {
            updateThread.cancel();
            updateThread.interrupt();
        }
        if (thread != null && thread.isAlive()) {
            thread.interrupt();
        }
    }

    /**
     * The record is reset and saved at once, on the calling thread. It gets rank 1, and score 6
     * when it was never installed (epoch date) or score 4 when an older version is installed.
     * Stopping the native download and deleting the note's files then happen on a background
     * thread.
     */
    public void cancelDownload(final PurchaseInfoItemContainer container) {
        final EntryGroup scheduleEntry = container.getPurchaseRecord();

        scheduleEntry.setRank(1);
        if (scheduleEntry.getDate().equals(new Date(0))) {
            scheduleEntry.setScore(6);
        } else {
            scheduleEntry.setScore(4);
        }
        container.saveRecord(scheduleEntry);

        new Thread(new Runnable() {
            @Override
            public void run() {
                Polnav6.IDownload download = container.getDownload();

                if (download != null) {
                    download.stop();
                }

                if (!scheduleEntry.getNote().isEmpty()) {
                    String separator = "[|]";
                    String[] fileNames = scheduleEntry.getNote().split(separator);

                    for (String fileName : fileNames) {
                        deleteUpdateFile(fileName);
                    }
                }
            }
        }).start();

        // Runs on the calling thread, so it can finish before the background thread has deleted
        // the cancelled files.
        ensureUpdateDir();
    }

    /**
     * Handles every item in rank 1 or with score 4. A map with no download object, or one that
     * fails the storage check, ends the map pass for all later maps, but the add-on pass still
     * runs.
     */
    public void resumeAllDownloads(final Activity activity) {
        // restart the downloads of items that are waiting or marked for install

        for (PurchaseInfo purchaseInfo : purchaseInfos) {
            ScheduleEntry scheduleEntry = purchaseInfo.getRecord();

            if (scheduleEntry == null) {
                continue;
            }

            if (scheduleEntry.getRank() != 1 && scheduleEntry.getScore() != 4) {
                continue;
            }

            Polnav6.IDownload download = purchaseInfo.getDownload();

            if (download == null) {
                break;
            }

            if (!PurchaseInfoManager.checkStorageForPurchase(activity, purchaseInfo, (long) download.getDownloadSize())) {
                break;
            }

            PurchaseInfoItemContainer container = new PurchaseInfoItemContainer(purchaseInfo);

            startDownload(container);
        }

        for (AddOnPurchaseItem item : addOnList) {
            AddOnPurchaseData data = item.getAddOnPurchaseData();
            boolean displayAddOnItem = item.canUpgrade();

            if (data == null) {
                continue;
            }

            if (!displayAddOnItem) {
                continue;
            }

            if (data.getRank() != 1 && data.getScore() != 4) {
                continue;
            }

            Polnav6.IDownload download = item.getDownload();

            // A missing download object here likewise ends the add-on pass for every later add-on.
            if (download == null) {
                break;
            }

            PurchaseInfoItemContainer container = new PurchaseInfoItemContainer(item);

            startDownload(container);
        }
    }

    /**
     * Downloads the voice item's note file into the update folder, unpacks it into the TTS folder
     * with a progress dialog, deletes the zip and asks for a restart. An unknown uniqueName gives
     * a null purchase entry and throws.
     */
    public void downloadVoiceDatabase(final Activity activity, final String uniqueName) {
        final WeakReference<Activity> activityRef;

        // Use weak reference to avoid memory leak
        activityRef = new WeakReference<>(activity);

        PurchaseInfo purchaseInfo = PurchaseInfoManager.getInstance().getPurchaseInfo().findByUniqueName(uniqueName);
        ScheduleEntry schedule = purchaseInfo.getRecord();
        // Nothing is downloaded when the note resolves outside the update folder or the record is
        // missing.
        if (schedule != null && isInUpdateDir(schedule.getNote())) {
            final String url = UpdateManager.getInstance().getBaseUrl() + schedule.getNote();
            final String downloadDir = MobileApplication.storagePath + "Update/";
            final String wavDir = MobileApplication.storagePath + "TTS/";
            final String downloadedFilePath = downloadDir + schedule.getNote();

            // Old copies of the target and its .block file are removed first so the native
            // download starts from nothing.
            FileManager.getInstance().deleteFile(downloadDir + schedule.getNote());
            FileManager.getInstance().deleteFile(downloadDir + schedule.getNote() + ".block");

            final DialogHelper.ProgressDialog2 dialog = DialogHelper.createProgressDialog(activityRef.get(), R.string.voice_database_download);
            dialog.setTitle(ResourceHelper.getInstance().getString(R.string.voice_database_download));
            dialog.setProgress(0);
            DialogHelper.showDialog(activityRef.get(), dialog);

            new Thread(new Runnable() {
                @Override
                public void run() {
                    boolean done = false;
                    Polnav6.CDownload download = new Polnav6.CDownload(url, downloadedFilePath, "");
                    download.start();
                    Intent intent = new Intent(activityRef.get(), activityRef.get().getClass());
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                            Intent.FLAG_ACTIVITY_SINGLE_TOP |
                            Intent.FLAG_ACTIVITY_NEW_TASK);
                    PendingIntent.getActivity(activityRef.get(), 0, intent, PendingIntent.FLAG_IMMUTABLE);

                    // Polls every 150 ms. Download state 1 ends the loop with no clean-up, state 2
                    // means finished, and any other state updates the dialog while the bar is
                    // below 100.
                    while (!done) {
                        int state = download.getDownloadState();

                        if (state == 1) {
                            done = true;
                        } else if (state != 2) {
                            // download in progress
                            int progress = (int) (download.getDownloadSize() / download.getFileSize() * 100.0);
                            if (progress < 100) {
                                dialog.setProgress(progress);
                            }
                        } else {
                            // Unzipping needs equal sizes and a passing MD5; anything else in
                            // state 2 deletes the partial file and its .block companion.
                            if ((download.getDownloadSize() == download.getFileSize()) && download.isMd5Correct()) {
                                // fully downloaded
                                try {
                                    // run UI operation on UI thread
                                    activityRef.get().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            dialog.setTitle(ResourceHelper.getInstance().getString(R.string.unzip_file));
                                            dialog.setProgress(0);
                                        }
                                    });

                                    // Extraction progress is sent to the dialog on the UI thread
                                    // as currentIndex / size × 100; extraction errors are
                                    // swallowed and the zip is deleted anyway.
                                    final ZipExtractor extractor = new ZipExtractor(downloadedFilePath, wavDir);

                                    try {
                                        extractor.extract(new ZipExtractor.ProgressListener2() {
                                            @Override
                                            public void onProgress(final long currentIndex, final long size) {
                                                // run UI operation on UI thread
                                                activityRef.get().runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        dialog.setProgress((int) (((float) (currentIndex) / ((float) (size))) * 100));
                                                    }
                                                });
                                            }
                                        });
                                    } catch (Exception e) {
                                    }

                                    FileManager.getInstance().deleteFile(downloadedFilePath);
                                    FileManager.getInstance().deleteFile(downloadedFilePath + ".block");

                                    // run UI operation on UI thread
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            activityRef.get().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    dialog.dismiss();
                                                    // Confirming relaunches the app's launch intent,
                                                    // finishes the stored context if it is an Activity
                                                    // and calls System.exit, so the next process loads
                                                    // the new voice data. This uses the context field
                                                    // from setContext, not the activity passed in.
                                                    DialogHelper.showOneButtonDialogWithListener(activityRef.get(), R.string.purchase_download_finish, R.string.please_restart_application, new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View vDialog) {
                                                            Intent intent =
                                                                    context.getPackageManager()
                                                                            .getLaunchIntentForPackage(context.getPackageName());
                                                            if (intent != null) {
                                                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                                                        Intent.FLAG_ACTIVITY_NEW_TASK);
                                                                context.startActivity(intent);
                                                                // finish the current activity ,otherwise the application will not restart
                                                                if (context instanceof Activity) {
                                                                    ((Activity) context).finish();
                                                                }
                                                                System.exit(0);
                                                            }
                                                        }
                                                    });
                                                }
                                            });
                                        }
                                    }).start();
                                } catch (Exception e) {
                                }
                            } else if (downloadedFilePath != null) {
                                // fail
                                FileManager.getInstance().deleteFile(downloadedFilePath);
                                FileManager.getInstance().deleteFile(downloadedFilePath + ".block");
                            }
                            done = true;
                        }

                        try {
                            Thread.sleep(150);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }).start();
        }
    }

    /**
     * Builds an immutable intent that opens ListItemActivity on the purchased list. It returns
     * null if the class lookup fails, and the notification is then posted without a tap action.
     */
    private PendingIntent createPendingIntent(Context context) {
        PendingIntent pendingIntent = null;

        try {
            Class classActivity = Class.forName(ListItemActivity.class.getName());
            Bundle bundle = new Bundle();
            bundle.putInt("TopActionBarId", R.string.purchased);
            bundle.putString("list_item_adapter_context_name", ListItemAdapterContext.purchasedContextName);
            bundle.putString("element_group_name", "Root");
            bundle.putString("element_pair_name", "Purchased");

            Intent intent = new Intent(context, classActivity);

            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtras(bundle);
            pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        } catch (ClassNotFoundException e) {
            AppLogger.debug2(TAG, "getPendingIntent exception:" + e.getMessage());
        }

        return pendingIntent;
    }

    /**
     * Looked up once and cached, because the progress loop and the parsers save through it often.
     */
    private PurchaseDataDao getPurchaseDao() {
        if (purchaseDao == null) {
            purchaseDao = DatabaseManager.getInstance().getPurchaseDataDao();
        }

        return purchaseDao;
    }

    /**
     * Clears the container's download first so the next start builds a new one. The record then
     * goes to rank 5 and the callback is told.
     */
    private void handleDownloadFailed(Polnav6.IDownload download, PurchaseInfoItemContainer container) {
        container.resetDownload();

        EntryGroup scheduleEntry = container.getPurchaseRecord();

        scheduleEntry.setRank(5);
        container.saveRecord(scheduleEntry);
        if (callback != null) {
            callback.onItemUpdated(container);
        }
    }

    /**
     * Reads the container's update state before stopping the download. It tells the callback,
     * which removes the item from the list. State 1 also clears lowStorage and asks for a refresh
     * when an upgrade is now allowed.
     */
    private void handleDownloadStopped(Polnav6.IDownload download, PurchaseInfoItemContainer container) {
        int state = container.getUpdateState();

        download.stop();

        if (callback != null) {
            // When either text-to-speech item named here finishes, its paused flag is set and the
            // UI refreshed. For the first one a device sync is also run, but only when a callback
            // is registered.
            if (container.getItemName().equalsIgnoreCase("tts_chinese_NUANCE")) {
                if (callback != null) {
                    nuancePaused = true;
                    callback.onStateRefresh();
                }
                MobileApplication.getInstance().syncDevices();
            }
            if (container.getItemName().equalsIgnoreCase("tts_chinese_ISTTS")) {
                if (callback != null) {
                    isttsPaused = true;
                    callback.onStateRefresh();
                }
            }
            callback.onItemRemoved(container);
        }

        if (state == 1) {
            lowStorage = false;

            if (callback != null) {
                if (shouldUpgrade()) {
                    callback.onStateRefresh();
                }
            }
        }
    }

    /**
     * Both billing outcomes, a finished retry and a finished purchase sync, end the update
     * thread's wait in the same way.
     */
    @Override
    public void onRetryFinished() {
        Log.i("BillingClientManager", "UpdateManager finishedBillingClient");
        billingFinished = true;
    }

    @Override
    public void onSyncFinished() {
        Log.i("BillingClientManager", "UpdateManager finishedSyncPurchasedData");
        billingFinished = true;
    }

    public void removeAllUpdates() {
        for (PurchaseInfo purchaseInfo : purchaseInfos) {
            removeUpdates(purchaseInfo);
        }
    }

    /**
     * Only an active record is uninstalled. Its map folders are deleted and the record is reset:
     * score 6, empty label, epoch date, zero group and owner ids, inactive. It goes back to rank 1
     * only when the item is still available. Map selection, caches and any add-ons tied to it are
     * updated after that.
     */
    public void removeUpdates(PurchaseInfo purchaseInfo) {
        ScheduleEntry schedule = purchaseInfo.getRecord();

        if (schedule == null) {
            return;
        }

        List<MapCode> mapCodes = purchaseInfo.getMapCodes();

        if (mapCodes == null) {
            return;
        }

        if (schedule.getActive()) {
            for (MapCode code : mapCodes) {
                FileManager.getInstance().deleteFile(mapDir + code.getDirname());
            }

            if (purchaseInfo.getPrimaryItem().getPurchase().getAvailability() != 0) {
                schedule.setRank(1);
            }
            schedule.setScore(6);
            schedule.setLabel("");
            schedule.setDate(new Date(0));
            schedule.setGroupId(0L);
            schedule.setActive(Boolean.FALSE);
            schedule.setOwnerId(0L);
            getPurchaseDao().insertOrReplace(schedule);

            PurchaseItem.updateMapSelect(purchaseInfo);
            MapSelectionManager.getInstance().removeMapFromConfig(purchaseInfo);

            MobileApplication.refreshMapCache();
            MobileApplication.refreshPurchaseCache();

            clearAddOnPurchase(purchaseInfo.getUniqueName());

            AppLogger.debug2("InitialLogPurchaseState", "UpdateManager::removeUpdates neme=" + purchaseInfo.getName() + ", DownloadState=" + schedule.getRank() + ", InstalledState=" + schedule.getScore());
        }
    }

    /**
     * Installs every rank-4 map in order. Each one is skipped for low space or unzipped over its
     * old folders, with the old folders kept as backup. Its package info is then read and the
     * record marked installed. An unzip failure restores the old folders, marks the record rank 5
     * and rethrows, so later maps in the batch are left untouched.
     */
    public void upgradeUpdates2(final ProgressCallback progressCallback) throws Exception {
        List<PurchaseInfo> reservedForUpgrade = new ArrayList<>();

        for (PurchaseInfo purchaseInfo : purchaseInfos) {
            if ((purchaseInfo.getRecord() != null)
                    && (purchaseInfo.getRecord().getRank() == 4)) {
                reservedForUpgrade.add(purchaseInfo);
            }
        }

        // total counts every rank-4 map, including any later skipped for having no map codes.
        final int total = reservedForUpgrade.size();
        int next = 0;
        for (final PurchaseInfo target : reservedForUpgrade) {
            List<MapCode> mapCodes = target.getMapCodes();

            if (mapCodes == null) {
                continue;
            }

            // cycle is the 1-based position reported to progressCallback; a map skipped for
            // missing map codes does not advance next.
            final int cycle = next + 1;

            ScheduleEntry schedule = target.getRecord();
            schedule.parseEntries(schedule.getNote()); // the note pairs each file with its MD5

            // check if there is enough free space for unzip:
            // the known package size, or else about 2.5 * zip_size, plus 5 MB
            long freespace = StorageUtils.getAvailableBytes(MobileApplication.storagePath);
            long requiredSpace;

            if (schedule.getGroupId() != 0) {
                // groupId holds the package size read from a previous install's .pkg file. For
                // example, a 100 MB package needs 105 MB free. Without it, 40 MB of zips need 40 ×
                // 5 / 2 + 5 = 105 MB.
                requiredSpace = schedule.getGroupId() + 5 * 1024 * 1024;
            } else {
                long fileSize = 0;

                for (String fileName : schedule.joinEntryValues().split("[|]")) {
                    fileSize += StorageUtils.getDirSize(new File(updateDir + fileName));
                }

                requiredSpace = fileSize * 5 / 2 + 5 * 1024 * 1024;
            }

            // A map that does not fit is left as it is, with its downloads kept and rank 4
            // unchanged. Its need is added to reservedBytes and low storage is flagged, then the
            // next map is tried.
            if (freespace <= requiredSpace) {
                markLowStorage();
                reservedBytes += requiredSpace;
                next++;
                continue;
            }

            // keep the installed files until the unzip succeeded
            for (MapCode code : mapCodes) {
                // Each installed folder is renamed to its name plus "_blank" so it can be restored
                // if extraction fails.
                FileManager.getInstance().renameFile(mapDir + code.getDirname(), code.getDirname() + "_blank");
            }

            String[] fileNames = schedule.joinEntryValues().split("[|]");

            List<String> absFilePath = new ArrayList<>();

            for (String fileName : fileNames) {
                absFilePath.add(updateDir + fileName);
            }

            final ZipExtractor extractor = new ZipExtractor(absFilePath, mapDir);

            try {
                // Progress is sent at most about once a second, measured from when the listener
                // was created.
                extractor.extract(new ZipExtractor.ProgressListener2() {
                    private long currentTime = System.currentTimeMillis();

                    @Override
                    public void onProgress(final long currentIndex, final long size) {
                        if (System.currentTimeMillis() - currentTime > 1000) {
                            progressCallback.onProgress(total, cycle, currentIndex, size);
                            currentTime = System.currentTimeMillis();
                        }
                    }
                });
            } catch (Exception e) {
                AppLogger.debug2("unzip", "Catch Ex ception in upgradeUpdates(final IUpdateManager callback)");
                // if unzip failed, need to delete the original files and recovery the renamed files
                for (MapCode code : mapCodes) {
                    FileManager.getInstance().deleteFile(mapDir + code.getDirname());
                }

                for (MapCode code : mapCodes) {
                    FileManager.getInstance().renameFile(mapDir + code.getDirname() + "_blank", code.getDirname());
                }

                for (String fileName : fileNames) {
                    deleteUpdateFile(fileName);
                }

                schedule.setRank(5);
                getPurchaseDao().insertOrReplace(schedule);

                throw e;
            }

            // Once extraction succeeds, the zips and their .block files are deleted, then the
            // backups, before the record changes, so a crash here leaves the new files in place.
            for (String fileName : fileNames) {
                deleteUpdateFile(fileName);
            }

            for (MapCode code : mapCodes) {
                FileManager.getInstance().deleteFile(mapDir + code.getDirname() + "_blank");
            }

            ensureUpdateDir();
            // Clearing the note means createMultiDownload returns null for this record until the
            // map list gives it a new note.
            schedule.setNote("");

            // The package file is looked for in the first map code's folder, first as the part of
            // the name before the first "_", then as the name without its last "_" part. For
            // example, folder "A_B_C" tries A.pkg, then A_B.pkg.
            MapCode firstCode = target.getMapCodes().get(0);
            String dirname = firstCode.getDirname();
            String[] dirnameSplitResult = dirname.split("_");
            String filePackage = mapDir + dirname + "/" + dirnameSplitResult[0] + ".pkg";
            File f = new File(filePackage);
            if (!f.exists()) {
                int dirnameLastUnderscoreIndex = dirname.lastIndexOf("_");
                String dirnameWOsuffix;
                if (dirnameLastUnderscoreIndex == -1) {
                    dirnameWOsuffix = dirname;
                } else {
                    dirnameWOsuffix = dirname.substring(0, dirnameLastUnderscoreIndex);
                }
                filePackage = mapDir + dirname + "/" + dirnameWOsuffix + ".pkg";
            }
            String packageInfo = null;

            try {
                BufferedReader reader = new BufferedReader(new FileReader(filePackage));
                packageInfo = reader.readLine();
                reader.close();
            } catch (FileNotFoundException e) {
                AppLogger.debug2("unzip", "&setUnzipFail(true)");
                ToggleState.getInstance().setEnabled(true);
                AppLogger.debug2("unzip", "FileNotFoundException: " + e.toString());
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // The first .pkg line gives label, checksum and package size. The size goes into
            // groupId, which the next upgrade's space check reads.
            if (packageInfo != null) {
                String[] packageInfoArray = packageInfo.split(",");
                schedule.setLabel(packageInfoArray[0]);                     // Label
                schedule.setChecksum(packageInfoArray[1]);                  // CheckSum
                schedule.setGroupId(Long.parseLong(packageInfoArray[2]));   // PackageSize
            } else {
                // Without package info the old label stays, and ToggleState is switched on as it
                // is for a missing file.
                ToggleState.getInstance().setEnabled(true);
                AppLogger.debug2("unzip", "******* packageInfo == null, no updating DB pkg value. *********");
            }

            // Rank 0 ends the upgrade; score 1 marks it purchased and current only when the item
            // is still available.
            schedule.setRank(0);
            if (target.getPrimaryItem().getPurchase().getAvailability() != 0) {
                schedule.setScore(1);
            }
            getPurchaseDao().insertOrReplace(schedule);

            // remove this map from the pending force-download list
            Config digitizeSpeedCameraConfig = ConfigManager.getInstance().findConfig("Configuration", "force_download_map");
            if (digitizeSpeedCameraConfig != null) {
                // The map's unique name is cut out of the stored value by plain string
                // replacement, and the config is marked dirty with state 3 and refreshed.
                digitizeSpeedCameraConfig.setValue(digitizeSpeedCameraConfig.getValue().replace(target.getUniqueName(), ""));
                digitizeSpeedCameraConfig.setDirtyState(3);
                ConfigManager.getInstance().getConfigs("Configuration").refresh();
            }

            PurchaseItem.updateMapSelect(target);

            MobileApplication.refreshMapCache();
            MobileApplication.refreshPurchaseCache();

            // Add-ons tied to this map take its date and new label, so they match the installed
            // map.
            markAddOnPurchased(target.getUniqueName(), schedule.getDate(), schedule.getLabel());

            next++;
        }
    }

    /**
     * Installs each voice in rank 4 whose label is set and differs from its downloaded zip
     * version. Each one is checked for space, unzipped over a backup of its old folder and marked
     * current. An unzip failure restores the backup, resets the voice and rethrows.
     */
    public void upgradeVoices() throws Exception {
        if (voiceList == null) {
            return;
        }

        ArrayList<Voice> reservedVoiceList = new ArrayList<>();

        for (Voice voice : voiceList) {
            int rank = voice.getRank();
            String label = voice.getLabel();
            String version = voice.getDownloadZipVersion();

            if (rank != 4) {
                continue;
            }

            if (label == null) {
                continue;
            }

            if (label.equals(version)) {
                continue;
            }

            reservedVoiceList.add(voice);
        }

        for (Voice voice : reservedVoiceList) {
            // check if there is enough free space for unzip
            // the required free space for unzip is about 2.5 * zip_size
            long freespace = StorageUtils.getAvailableBytes(MobileApplication.storagePath);
            String fileName = voice.getNote();
            long fileSize = StorageUtils.getDirSize(new File(updateDir + fileName));
            // For example, a 20 MB zip needs 20 × 5 / 2 + 5 = 55 MB free, and a voice that does
            // not fit is skipped with its need added to reservedBytes.
            long requiredSpace = fileSize * 5 / 2 + 5 * 1024 * 1024;

            if (freespace <= requiredSpace) {
                markLowStorage();
                reservedBytes += requiredSpace;
                continue;
            }

            // Rename old directory
            FileManager.getInstance().renameFile(soundDir + voice.getName(), voice.getName() + "_blank");

            List<String> absFilePath = new ArrayList<>();
            absFilePath.add(updateDir + fileName);

            final ZipExtractor extractor = new ZipExtractor(absFilePath, soundDir);

            try {
                extractor.extract(null);
            } catch (Exception e) {
                AppLogger.debug2("unzip", "Catch Exception in upgradeVoices");
                // if unzip failed, need to delete the original files and recovery the renamed files
                voice.setDownloadZipVersion("");
                voice.setDownloadFilename("");
                voice.setRank(0);
                DatabaseManager.getInstance().getVoiceDao().insertOrReplace(voice);

                FileManager.getInstance().deleteFile(soundDir + voice.getName());
                FileManager.getInstance().renameFile(soundDir + voice.getName() + "_blank", voice.getName());

                FileManager.getInstance().deleteFile(updateDir + fileName);
                FileManager.getInstance().deleteFile(updateDir + fileName + ".block");

                throw e;
            }

            // Copying the zip version into the label makes the label-equals-version test skip this
            // voice next time.
            voice.setRank(0);
            voice.setLabel(voice.getDownloadZipVersion());

            DatabaseManager.getInstance().getVoiceDao().insertOrReplace(voice);

            FileManager.getInstance().deleteFile(updateDir + fileName);
            FileManager.getInstance().deleteFile(updateDir + fileName + ".block");

            FileManager.getInstance().deleteFile(soundDir + voice.getName() + "_blank");
        }
    }

    public String getBaseUrl() {
        return serverUrl;
    }

    /**
     * Clears low storage and forces an upgrade offer, then refreshes the UI only when
     * shouldUpgrade agrees, which it does not while any download is in rank 2.
     */
    public void forceUpgrade() {
        needsUpgrade = true;
        lowStorage = false;

        if (callback != null) {
            if (shouldUpgrade()) {
                callback.onStateRefresh();
            }
        }
    }

    public void setIsttsPaused(boolean y) {
        this.isttsPaused = y;
    }

    public void setNuancePaused(boolean x) {
        this.nuancePaused = x;
    }

    /**
     * total is the number of maps queued, cycle the 1-based position of the current one, and
     * currentIndex and size come straight from the extractor.
     */
    public interface ProgressCallback {
        void onProgress(int total, int cycle, long currentIndex, long size);
    }

    /**
     * Called from background threads such as the progress loop, so an implementation that touches
     * views has to switch to the UI thread itself.
     */
    public interface UpdateCallback {
        void onItemUpdated(PurchaseInfoItemContainer container);

        void onItemRemoved(PurchaseInfoItemContainer container);

        void onStateRefresh();
    }

    /**
     * True when any map, or any add-on with canUpgrade true, is in rank 2, the same test the
     * progress loop uses to keep its notification.
     */
    public boolean isDownloading() {
        boolean ret = false;

        for (PurchaseInfo purchaseInfo : purchaseInfos) {
            ScheduleEntry record = purchaseInfo.getRecord();
            if (record != null) {
                if (record.getRank() == 2) {
                    ret = true;
                    break;
                }
            }
        }

        if (ret) {
            return true;
        }

        for (AddOnPurchaseItem item : addOnList) {
            AddOnPurchaseData record = item.getAddOnPurchaseData();

            if (record != null && item.canUpgrade()) {
                if (record.getRank() == 2) {
                    ret = true;
                    break;
                }
            }
        }

        return ret;
    }

    /**
     * Only one callback is kept; a new one replaces the old one, and null turns off every
     * notification sent through it.
     */
    public void setCallback(UpdateCallback b) {
        callback = b;
    }
}
