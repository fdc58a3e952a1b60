/*
 * Delivers watch messages straight to DataLayerListenerService and checks the two routes: the
 * start path launches LoadingScreenActivity in a new task, while any other path starts nothing and
 * reaches the command handler, which is seen only through its log line.
 */
package com.dorritec.polnav.mobile.wear;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Build;

import com.dorritec.polnav.mobile.activities.LoadingScreenActivity;
import com.google.android.gms.wearable.MessageEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.slf4j.LoggerFactory;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.AppenderBase;

import java.util.ArrayList;
import java.util.List;

/** A message from the watch, delivered to the app's listener service as the wearable host does. */
@RunWith(RobolectricTestRunner.class)
public class WatchMessageTest {

    /**
     * Only the path changes between messages; the payload is empty and the source node is fixed.
     */
    private static MessageEvent message(String path) {
        return new MessageEvent() {
            @Override public int getRequestId() { return 1; }
            @Override public String getPath() { return path; }
            @Override public byte[] getData() { return new byte[0]; }
            @Override public String getSourceNodeId() { return "watch"; }
        };
    }

    @Test
    public void theStartPathOpensTheAppAndAnyOtherGoesToTheCommandHandler() {
        // Building and creating the service through Robolectric runs its onCreate, so it is ready
        // before any message arrives.
        DataLayerListenerService service = Robolectric.buildService(DataLayerListenerService.class).create().get();

        service.onMessageReceived(message("/polstar/start-activity"));
        // Robolectric records each startActivity call; this takes the earliest recorded intent off
        // the queue.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LoadingScreenActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(Intent.ACTION_MAIN, started.getAction());
        // A start from a service context needs FLAG_ACTIVITY_NEW_TASK, because no activity task
        // exists to join.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // Each formatted log message lands in this list, so the test can see what the handler did.
        List<String> handled = new ArrayList<>(); // what the command handler logs
        AppenderBase<ILoggingEvent> log = new AppenderBase<ILoggingEvent>() {
            @Override protected void append(ILoggingEvent event) { handled.add(event.getFormattedMessage()); }
        };
        log.start();
        // The logger name is built at run time from the device's maker and product plus "-WearOS",
        // so it matches the handler's logger name under Robolectric's Build values too.
        Logger logger = (Logger) LoggerFactory.getLogger(Build.MANUFACTURER + "-" + Build.PRODUCT + "-WearOS");
        logger.addAppender(log);
        // Detaching in finally keeps the appender off this shared logger even when the call
        // throws.
        try {
            service.onMessageReceived(message("/polstar/next-turn"));
        } finally {
            logger.detachAppender(log);
        }
        // Null here means the second message started no activity; the first intent was already
        // taken above.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // Exactly one line, naming the service's package, shows the command handler ran once.
        assertEquals(List.of("handleCommand: " + service.getPackageName()), handled);
    }
}
