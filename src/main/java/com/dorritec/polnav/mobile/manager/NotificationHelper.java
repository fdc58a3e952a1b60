/*
 * Posts and cancels app notifications through one shared instance that caches a
 * Notification.Builder per id and tag. init must run first: it stores the NotificationManager and
 * app name, and on Android 8 and later creates three low-importance channels. Until then, posting
 * and cancelling do nothing. Reusing cached builders means later calls, such as progress updates
 * or event counts, update the existing notification instead of creating another.
 */
package com.dorritec.polnav.mobile.manager;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

import com.dorritec.polnav.mobile.R;
import com.dorritec.polnav.mobile.app.MobileApplication;
import com.dorritec.polnav.mobile.util.ResourceHelper;

import java.util.HashMap;

public class NotificationHelper {
    private static final String TAG = "e1";

    // Download progress ID
    public static final int NOTIFICATION_ID_PROGRESS = 12345670;
    public static final int NOTIFICATION_ID_GENERAL = 12345671;
    // 導航資訊ID
    public static final int NOTIFICATION_ID_RUNNING = 12345672;
    // Event ID
    public static final int NOTIFICATION_ID_EVENT = 12345673;

    public static final String CHANNEL_ID_RUNNING = "id_running";
    // Android O: download/system update
    public static final String CHANNEL_ID_DOWNLOAD = "id_download";
    public static final String CHANNEL_ID_EVENT = "id_event";

    private static NotificationHelper instance;
    private static final String APP_TITLE = "Polnav";

    /**
     * Null until init runs; postNotification and every cancel method return without doing anything
     * while it is null.
     */
    private NotificationManager notificationManager = null;
    /**
     * Set by init and used as the content text of every notification built here, so it is null
     * before init.
     */
    private String appName = null;

    /**
     * Keyed by buildKey. A builder's first title, text, icon, auto-cancel flag and channel stay
     * fixed for as long as it is cached.
     */
    private final HashMap<String, Notification.Builder> builders = new HashMap<>();
    /**
     * Filled only by init on Android 8 and later.
     */
    private final HashMap<String, Object> channels = new HashMap<>();

    /**
     * Shared by all event notifications and never reset here, so the number keeps rising across
     * different event texts.
     */
    private int eventCount = 0;

    private NotificationHelper() {
    }

    /**
     * For example, tag null with id 12345670 gives "12345670", and tag "Hello" with id 12345673
     * gives "12345673_Hello".
     */
    private String buildKey(String tag, int id) {
        return String.valueOf(id) + (tag != null ? "_" + tag : "");
    }

    public static NotificationHelper getInstance() {
        if (instance == null)
            instance = new NotificationHelper();
        return instance;
    }

    private Notification.Builder getOrCreateBuilder(Context context, int id, String tag, String text, int smallIconRes,
                                                    PendingIntent resumePendingIntent, boolean autoCancel, String channelId) {
        String key = buildKey(tag, id);
        Notification.Builder builder = builders.get(key);
        // Only a new builder gets title, text, icon, time, auto-cancel and channel. An existing
        // one keeps its first values and only has its content intent replaced, and only when a
        // non-null intent is given.
        if (builder == null) {
            builder = new Notification.Builder(context)
                .setContentTitle(tag)
                .setContentText(text)
                .setSmallIcon(smallIconRes)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(autoCancel);
            // Channel ids are applied only on Android 8 and later, where init created the matching
            // channels.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder.setChannelId(channelId);
            }
            builders.put(key, builder);
        }
        // intent opened when the notification is tapped
        if (resumePendingIntent != null) {
            builder.setContentIntent(resumePendingIntent);
        }
        return builder;
    }

    private void postNotification(String tag, int id, Notification.Builder builder) {
        if (notificationManager == null || builder == null) return;
        String key = buildKey(tag, id);
        // The key is also the system tag, so a cancel must rebuild it from the same tag and id.
        notificationManager.notify(key, id, builder.build());
    }

    public void cancelAll() {
        if (notificationManager == null) return;
        // Clearing the cache makes every later post build a fresh notification.
        builders.clear();

        notificationManager.cancelAll();
    }

    /**
     * Cancels the download-progress notification (NOTIFICATION_ID_PROGRESS, no tag), not
     * NOTIFICATION_ID_RUNNING.
     */
    public void cancelRunning() {
        cancelById(NOTIFICATION_ID_PROGRESS);
    }

    public void cancelById(int id) {
        cancelByTagAndId(null, id);
    }

    public void cancelByTagAndId(String tag, int id) {
        if (notificationManager == null) return;

        String key = buildKey(tag, id);
        // Dropping the cached builder makes the next post with this key start fresh.
        builders.remove(key);
        notificationManager.cancel(key, id);
    }

    /**
     * Returns the built notification without posting it. Its builder is cached under "12345672_" +
     * APP_TITLE, and tapping it opens the app's launch intent.
     */
    public Notification buildRunningNotification() {
        Context context = MobileApplication.getInstance().getApplicationContext();
        PendingIntent targetIntent = PendingIntent.getActivity(context, 0, MobileApplication.getInstance().getLaunchIntent(),
                PendingIntent.FLAG_IMMUTABLE);
        return getOrCreateBuilder(context, NOTIFICATION_ID_RUNNING, APP_TITLE, appName,
                R.drawable.ic_stat_notify_polnav, targetIntent, false, CHANNEL_ID_RUNNING).build();
    }

    @SuppressLint("WrongConstant")
    public void init(Context context) {
        // A null context leaves the manager unset, so later posts and cancels do nothing.
        if (context == null) return;
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        appName = context.getResources().getString(R.string.app_name);

        // create Notification channels for O
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channels.put(CHANNEL_ID_RUNNING, new NotificationChannel(CHANNEL_ID_RUNNING, ResourceHelper.getInstance().getString(R.string.notification_channel_running), NotificationManager.IMPORTANCE_LOW));
            channels.put(CHANNEL_ID_DOWNLOAD, new NotificationChannel(CHANNEL_ID_DOWNLOAD, ResourceHelper.getInstance().getString(R.string.notification_channel_download), NotificationManager.IMPORTANCE_LOW));
            channels.put(CHANNEL_ID_EVENT, new NotificationChannel(CHANNEL_ID_EVENT, ResourceHelper.getInstance().getString(R.string.notification_channel_event), NotificationManager.IMPORTANCE_LOW));

            for (Object ch : channels.values()) {
                notificationManager.createNotificationChannel((NotificationChannel) ch);
            }
        }
    }

    /**
     * Shows an auto-cancelling notification for the given tag and id
     */
    public void showNotification(Context context, String tag, int id, PendingIntent resumePendingIntent, String channelId) {
        // The tag becomes the title and appName the text; posting again with the same tag and id
        // reuses the cached builder.
        Notification.Builder builder = getOrCreateBuilder(context, id, tag, appName,
                R.drawable.ic_stat_notify_polnav, resumePendingIntent, true, channelId);
        postNotification(tag, id, builder);
    }

    public void showDownloadProgress(Context context, int max, int progress, boolean indeterminate, PendingIntent resumePendingIntent) {
        Notification.Builder builder = getOrCreateBuilder(context, NOTIFICATION_ID_PROGRESS, null, appName,
                android.R.drawable.stat_sys_download, resumePendingIntent, false, CHANNEL_ID_DOWNLOAD);
        // Sets progress on the one cached builder and reposts it under the same key, so repeated
        // calls (for example max 100, progress 40) update a single notification.
        builder.setProgress(max, progress, indeterminate);

        postNotification(null, NOTIFICATION_ID_PROGRESS, builder);
    }

    /**
     * Event notification with a running count
     */
    public void showEventNotification(Context context, String text, PendingIntent resumePendingIntent) {
        Notification.Builder builder = getOrCreateBuilder(context, NOTIFICATION_ID_EVENT, text, appName,
                R.drawable.ic_stat_notify_polnav, resumePendingIntent, true, CHANNEL_ID_EVENT);
        // Each distinct text gets its own notification, but the counter is shared: a first event
        // shows 1, and a second event with other text shows 2.
        builder.setNumber(++eventCount);
        postNotification(text, NOTIFICATION_ID_EVENT, builder);
    }
}
