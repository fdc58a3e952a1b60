/*
 * Robolectric tests for the freeway payment figures. The first test adds two payments to today's
 * freeway record and then builds the payment screen to read its distance and price. The second
 * test swaps in a shadow engine that reports one ETC gantry and a chosen total fee, then checks
 * the cost the itinerary manager keeps after each route result. Because engines are cached inside
 * EngineShadows, the cached engine is dropped before the ETC test and after every test, so each
 * engine matches the shadow setup of its test.
 */
package com.dorritec.polnav.mobile.activities;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.dorritec.polnav.mobile.AppStart;
import com.dorritec.polnav.mobile.R;
import com.dorritec.polnav.mobile.app.PolnavAndroidApplication;
import com.dorritec.polnav.mobile.jni.Polnav6.CNaviEngine;
import com.dorritec.polnav.mobile.manager.ItineraryManager;
import com.dorritec.polnav.mobile.nativestub.EngineShadows;
import com.googlecode.javacpp.FloatPointer;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
public class FreewayPaymentTest {

    /** The engine stand-in with one ETC gantry on the route and the given total fee. */
    @Implements(CNaviEngine.class)
    public static class EtcEngine extends EngineShadows.ShadowCNaviEngine {
        /**
         * The test writes this before each onResult call, and the shadow reads it on every fee
         * query, so one engine can report two different totals.
         */
        static float fee;
        /**
         * Reports exactly one gantry along the route.
         */
        @Implementation protected int GetETCCountAlongRoute() { return 1; }
        /**
         * Only the total pointer is written; the per-car pointer is left as the caller passed it.
         */
        @Implementation protected void GetETCStatsAlongRoute(FloatPointer cars, FloatPointer total) { total.put(fee); }
    }

    /** Makes the stand-in build its engine again, so that the engine takes the shadow this test sets. */
    private static void newEngine() throws ReflectiveOperationException {
        // The private static map is reached by reflection. Removing only the CNaviEngine key
        // leaves the other cached engine parts in place.
        Field parts = EngineShadows.class.getDeclaredField("parts");
        parts.setAccessible(true);
        ((Map<?, ?>) parts.get(null)).remove(CNaviEngine.class);
    }

    /**
     * Runs after each test, so a test that follows does not inherit an active route or the
     * EtcEngine-backed engine.
     */
    @After
    public void noRoute() throws ReflectiveOperationException {
        PolnavAndroidApplication.getInstance().getCommonConfigures().setRouteActive(false);
        newEngine();
    }

    @Test
    public void todaysFreewayRecordGivesTheEstimate() {
        AppStart.ready();
        ItineraryManager itineraries = ItineraryManager.getInstance();
        itineraries.updateDailyFreewayRecord(); // as the loading screen does
        itineraries.addFreewayPayment(100f);    // what the ETC gantry callback adds
        itineraries.addFreewayPayment(50f);

        // setup runs the lifecycle up to resume, so the screen is built after both payments are in
        // the record.
        FreewayPaymentActivity screen = Robolectric.buildActivity(FreewayPaymentActivity.class).setup().get();
        // The two payments, 100 and 50, add up to the 150 shown here with two decimals.
        assertEquals("150.00km", ((TextView) screen.findViewById(R.id.freeway_list_today_total_mileage)).getText().toString());
        // (150 - 20) x 1.2
        assertEquals("156NTD", ((TextView) screen.findViewById(R.id.freeway_list_total_payment_value)).getText().toString());
    }

    @Test
    @Config(shadows = EtcEngine.class)
    public void etcFeeAbove240IsAQuarterOffThenRounded() throws ReflectiveOperationException {
        // The cache is cleared before startup, so the engine built during AppStart.ready takes the
        // EtcEngine shadow set by @Config.
        newEngine();
        AppStart.ready();
        PolnavAndroidApplication.getInstance().getCommonConfigures().setRouteActive(true);
        ItineraryManager itineraries = ItineraryManager.getInstance();
        itineraries.setActivityHost(PolnavAndroidApplication.getInstance()); // as the navigation start does

        EtcEngine.fee = 300.4f;
        // Each onResult(true) reads the fee that is current at that moment.
        itineraries.onResult(true);
        assertEquals(285f, itineraries.getEtcCost(), 0f); // 240 + 60.4 x 0.75 = 285.3
        // 200.6 is below 240, so no quarter is taken off and it only rounds, to 201.
        EtcEngine.fee = 200.6f;
        itineraries.onResult(true);
        assertEquals(201f, itineraries.getEtcCost(), 0f);
    }
}
