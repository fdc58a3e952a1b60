/*
 * Checks the notifications the app posts for its foreground service and for a download's progress,
 * read back through Robolectric's notification shadows. The service is built from the intent
 * startServices recorded, and its foreground notification is checked for channel and texts. A
 * progress of 40 is then posted through UpdateManager, and the manager's tagged notification and
 * channel count are checked.
 */
package com.dorritec.polnav.mobile.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.dorritec.polnav.mobile.AppStart;
import com.dorritec.polnav.mobile.R;
import com.dorritec.polnav.mobile.manager.UpdateManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

/** The running-service notification of the foreground service the start launches, and a download's progress. */
@RunWith(RobolectricTestRunner.class)
public class NotificationJobsTest {

    @Test
    public void theRunningServiceAndADownloadShowTheirNotifications() {
        MobileApplication app = AppStart.ready();
        app.startServices(); // as the loading screen does
        // The shadow returns the intent startServices recorded, so startServices must run first.
        // startCommand uses flags 0 and start id 1.
        PolnavForegroundService service = Robolectric.buildService(PolnavForegroundService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1).get();
        // The notification the service passed to startForeground.
        Notification running = shadowOf(service).getLastForegroundNotification();
        assertEquals("id_running", running.getChannelId());
        assertEquals("Polnav", running.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(app.getString(R.string.app_name), running.extras.getString(Notification.EXTRA_TEXT));

        // The manager needs a context before it can reach the notification manager.
        UpdateManager.getInstance().setContext(app);
        UpdateManager.getInstance().showProgressNotification(40); // what the download watcher shows
        ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        // The progress notification is posted with the tag "12345670" and the same number as its
        // id.
        Notification progress = notifications.getNotification("12345670", 12345670);
        assertEquals("id_download", progress.getChannelId());
        assertEquals(40, progress.extras.getInt(Notification.EXTRA_PROGRESS));
        // Three channels are registered by this point, two of which are checked by id above.
        assertEquals(3, notifications.getNotificationChannels().size());
    }
}
