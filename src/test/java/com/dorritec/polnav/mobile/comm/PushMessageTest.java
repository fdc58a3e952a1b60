/*
 * Delivers Firebase RemoteMessages straight to onMessageReceived of the app's messaging service,
 * after startServices has run. A message with no data must send no "broadcast_event_report"
 * broadcast. A bonus message must send that broadcast with the bonus as an int and the body as its
 * notification text, and post a notification on the "id_event" channel.
 */
package com.dorritec.polnav.mobile.comm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.dorritec.polnav.mobile.AppStart;
import com.dorritec.polnav.mobile.app.MobileApplication;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** Push messages delivered to the app's messaging service as the push host does. */
@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {

    @Test
    public void aBonusIsBroadcastAndShownAndAnEmptyMessageDoesNothing() {
        MobileApplication app = AppStart.ready();
        app.startServices(); // as the loading screen does
        PSTFireBaseMessagingService service = Robolectric.buildService(PSTFireBaseMessagingService.class).create().get();

        // A message with no data and no notification keys.
        service.onMessageReceived(new RemoteMessage.Builder("sender@fcm.googleapis.com").build());
        // Checked over every broadcast so far, not just the last.
        assertTrue(shadowOf(app).getBroadcastIntents().stream().noneMatch(i -> "broadcast_event_report".equals(i.getAction())));

        // "currentBonus" is plain data. The gcm.n keys carry the body in the form Firebase uses
        // for a notification payload.
        service.onMessageReceived(new RemoteMessage.Builder("sender@fcm.googleapis.com").addData("currentBonus", "5")
                .addData("gcm.n.e", "1").addData("gcm.n.body", "Your bonus is 5").build());
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Only the most recent broadcast is taken as the report.
        Intent report = sent.get(sent.size() - 1);
        assertEquals("broadcast_event_report", report.getAction());
        // The string "5" arrives as an int extra; the default 0 would show a missing or unparsed
        // value.
        assertEquals(5, report.getIntExtra("currentBonus", 0));
        assertEquals("Your bonus is 5", report.getStringExtra("notification"));
        Notification shown = shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getNotification("12345673_Your bonus is 5", 12345673);
        assertEquals("id_event", shown.getChannelId());
    }
}
