/*
 * Keeps an ongoing car navigation notification posted, showing the current turn text and distance.
 * onCreate creates the notification channel, starts the service in the foreground with that
 * notification, and queues the first refresh on a main-looper handler. Each refresh re-posts the
 * notification under the same id and queues the next one, but only while Android Auto reports a
 * connection and the route planner has a route. When either check fails, nothing is re-queued and
 * the chain stops. onDestroy clears any pending refresh, and binding returns null.
 */
package com.dorritec.polnav.mobile.androidAuto.nav;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.car.app.notification.CarAppExtender;
import androidx.car.app.notification.CarNotificationManager;
import androidx.car.app.notification.CarPendingIntent;
import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;

import com.dorritec.polnav.mobile.androidAuto.AndroidAutoManager;
import com.dorritec.polnav.mobile.androidAuto.NavigationCarAppService;
import com.dorritec.polnav.mobile.androidAuto.CarNavigationState;
import com.dorritec.polnav.mobile.app.PolnavAndroidApplication;

import java.util.concurrent.TimeUnit;

public class NavigationNotificationService extends Service {

    private static final String channelId = "nav_channel_00";
    private static final CharSequence channelName = "Navigation Channel";
    private static final int notificationId = 10101;
    private static final int messageRefresh = 1;

    int notificationMode = -10;

    /**
     * TimeUnit turns 5 seconds into 5000 ms, the gap between refreshes.
     */
    static final long refreshIntervalMs = TimeUnit.SECONDS.toMillis(5);

    // Re-posts the navigation notification periodically while a route is active.
    final class NotificationRefreshCallback implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            // Returning false for another message type, or when disconnected or without a route,
            // hands the message to the Handler's own handleMessage. No next refresh is queued, so
            // the chain stops.
            if (msg.what == messageRefresh && AndroidAutoManager.getInstance().isConnected2() && PolnavAndroidApplication.getInstance().getRoutePlanner().HasRoute()) {

                CarNotificationManager nmc = CarNotificationManager.from(NavigationNotificationService.this);
                // Posting under the same notificationId replaces the shown notification instead of
                // adding another one.
                nmc.notify(notificationId, buildNotification(NavigationNotificationService.this, notificationMode));

                // This runs after the notification above is built, so this refresh still used the
                // earlier night-mode value. Later refreshes see false unless it is set again.
                AndroidAutoManager.getInstance().setNightMode(false);

                // Each handled refresh queues exactly one successor, so only one refresh chain is
                // pending at a time.
                handler.sendMessageDelayed(handler.obtainMessage(messageRefresh), refreshIntervalMs);
                return true;
            }
            return false;
        }

    }

    /**
     * Bound to the main looper, so refresh callbacks run on the main thread whichever thread
     * queued them.
     */
    final Handler  handler = new Handler(Looper.getMainLooper(), new NotificationRefreshCallback());

    static NotificationCompat.Builder buildNotification(Context context, int importance) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context,channelId);

        // Tapping the notification sends this intent to NavigationCarAppService. The action string
        // is also passed to createIntentUri to form the intent's data.
        PendingIntent intentFinish = CarPendingIntent.getCarApp(
                context,
                -424147292,
                new Intent("com.dorritec.polnav.mobile.androidAuto.INTENT_ACTION_NAV_NOTIFICATION_OPEN_APP")
                        .setComponent(new ComponentName(context, NavigationCarAppService.class))
                        .setData(NavigationCarAppService.createIntentUri("com.dorritec.polnav.mobile.androidAuto.INTENT_ACTION_NAV_NOTIFICATION_OPEN_APP")),
                0);

        AndroidAutoManager androidAutoMgr = AndroidAutoManager.getInstance();
        // The value goes to setImportance. The values 3 and 4 match the platform's default and
        // high importance levels, so night mode raises the car notification's importance.
        int iconType = 3;
        if (androidAutoMgr.isNightMode()) {
            iconType = 4;
        }

        CarAppExtender carExtender =
                new CarAppExtender.Builder()
                        .setContentIntent(intentFinish)
                .setImportance(iconType)
                        .build();

        return builder.setContentTitle(CarNavigationState.getInstance().getTurnText())
                .setContentText(CarNavigationState.getInstance().getTurnDistanceText())
                .setSmallIcon(CarNavigationState.getInstance().getLastTurnInfoCount())
                .setOngoing(true)
                .setCategory("navigation")
                .setOnlyAlertOnce(true)
                .extend(carExtender);
    }

    @SuppressLint("ObsoleteSdkInt")
    private static void createChannel(Context context) {
        // The channel is created with importance 4, the platform's high level.
        NotificationChannelCompat channel = new NotificationChannelCompat.Builder(channelId,
                4)
                .setName(channelName)
                .build();

        CarNotificationManager notificationManager =
                CarNotificationManager.from(context);
       notificationManager.createNotificationChannel(channel);
    }


    @Override
    public void onCreate() {

            // The channel must exist before the foreground notification is posted to it.
            createChannel(this);
            try {
                // From API R on, the service declares a location foreground type. Earlier levels
                // use the untyped overload.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                    startForeground(notificationId, buildNotification(this,notificationMode).build());
                } else {
                    startForeground(notificationId, buildNotification(this,notificationMode).build(),
                            ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            handler.sendMessageDelayed(handler.obtainMessage(messageRefresh), refreshIntervalMs);

    }

    @Override
    public void onDestroy() {
        // A stopped service posts no more refreshes.
        handler.removeMessages(messageRefresh);
        super.onDestroy();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(@NonNull Intent intent, int flags, int startId) {

        // Creating a channel that already exists does not reset its importance, so repeating this
        // on every start is harmless.
        createChannel(this);

        // After the system kills the service, it is not recreated unless a new start request
        // arrives.
        return START_NOT_STICKY;
    }
}
