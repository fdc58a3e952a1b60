/*
 * Checks that the itinerary-transfer prompt appears only after the guidance signal has held for
 * more than 30 s. Two shadows make the engine report that it is navigating, with two trips left
 * and 40 m straight-line to the next waypoint. The test turns the transfer config on, attaches the
 * session and raises the guidable signal twice. Virtual main-looper time advances 29 s and then 2
 * s more. The shadowed engine parts are cached in EngineShadows, so they are dropped before the
 * test and again in teardown.
 */
package com.dorritec.polnav.mobile.manager;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dorritec.polnav.mobile.AppStart;
import com.dorritec.polnav.mobile.app.PolnavAndroidApplication;
import com.dorritec.polnav.mobile.jni.Polnav6.CNaviEngine;
import com.dorritec.polnav.mobile.jni.Polnav6.CRoutePlanner;
import com.dorritec.polnav.mobile.nativestub.EngineShadows;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The shadows are installed for every test in this class, but they only take effect on engine
 * parts built after newEngine() clears the cache.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ItineraryTransferJobsTest.Guiding.class, ItineraryTransferJobsTest.NearWaypoint.class})
public class ItineraryTransferJobsTest {

    /** The engine stand-in navigating for real ... */
    @Implements(CNaviEngine.class)
    public static class Guiding extends EngineShadows.ShadowCNaviEngine {
        @Implementation protected boolean IsNavi() { return true; }
    }

    /** ... on a route with two trips left, 40 m from the next waypoint. */
    @Implements(CRoutePlanner.class)
    public static class NearWaypoint extends EngineShadows.ShadowCRoutePlanner {
        @Implementation protected boolean HasRoute() { return true; }
        @Implementation protected int GetRemainingTripCount() { return 2; }
        @Implementation protected double GetStraightDistToWaypoint() { return 40; }
        /**
         * With the trip-info distance at -1 and the straight distance at 40, the waypoint distance
         * the manager sees is the 40 m straight-line value.
         */
        @Implementation protected double GetTripInfoDistToWaypoint() { return -1; }
    }

    /** Makes the stand-in build its engine parts again, so that they take the shadows in use. */
    private static void newEngine() throws ReflectiveOperationException {
        // Reads the private static cache by reflection. Removing the two entries makes the next
        // use rebuild those parts under whatever shadows are then active.
        Field parts = EngineShadows.class.getDeclaredField("parts");
        parts.setAccessible(true);
        ((Map<?, ?>) parts.get(null)).remove(CNaviEngine.class);
        ((Map<?, ?>) parts.get(null)).remove(CRoutePlanner.class);
    }

    @After
    public void reset() throws ReflectiveOperationException {
        ItineraryTransferManager.getInstance().isCancelled();
        // The config lives on the application singleton, so it is switched back off for later
        // tests.
        PolnavAndroidApplication.getInstance().findConfig("config_itinerary_transfer").setValue("OFF");
        // Clearing the cache again keeps later test classes from reusing parts built with these
        // shadows.
        newEngine();
    }

    @Test
    public void promptAfterThirtySecondsNearTheWaypoint() throws ReflectiveOperationException {
        newEngine();
        AppStart.ready();
        PolnavAndroidApplication session = PolnavAndroidApplication.getInstance();
        session.findConfig("config_itinerary_transfer").setValue("ON");
        ItineraryTransferManager transfer = ItineraryTransferManager.getInstance();
        transfer.attachNaviSession(session); // as the map control does

        ListenerManager.getInstance().notifyGuidable();
        // idleFor advances the main looper's clock and runs tasks that fall due. At 29 s the
        // prompt must not have fired yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertFalse(transfer.isTransferPrompted());
        ListenerManager.getInstance().notifyGuidable();
        // The total reaches 31 s. The prompt fires after only 2 s more, so the second signal must
        // not restart the 30 s count.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(transfer.isTransferPrompted());
    }
}
