/*
 * Checks that a shared map link whose URL carries the place's coordinate resolves to exactly that
 * latitude and longitude through the parser's asynchronous callback.
 */
package com.dorritec.polnav.mobile.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class SharedLinkLocationParserTest {
    /** A map link whose URL holds the place's coordinate is resolved with no network call. */
    @Test
    public void sharedMapLinkGivesItsCoordinateWithoutNetwork() throws Exception {
        SharedLinkLocationParser parser = new SharedLinkLocationParser(RuntimeEnvironment.getApplication());
        AtomicReference<SharedLinkLocationParser.ParseResult> result = new AtomicReference<>();
        // The coordinate sits after the @ in the URL, as latitude, longitude, then the zoom (17z);
        // the leading place name is extra text the parser has to skip.
        parser.parseAsync("Taipei 101 https://www.google.com/maps/place/Taipei+101/@25.0339639,121.5644722,17z", result::set);
        // Polls at most 200 times at 10 ms, about 2 s; idling the main looper each time runs
        // callbacks posted to the main thread, which is where result::set is called.
        for (int i = 0; i < 200 && result.get() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // If the loop timed out, result.get() is still null at this point.
        assertNotNull(result.get().latLng);
        assertEquals(25.0339639, result.get().latLng.latitude, 1e-7);
        assertEquals(121.5644722, result.get().latLng.longitude, 1e-7);
        parser.release();
    }
}
