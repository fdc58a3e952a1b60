/*
 * Checks two traffic features. The first sets up the API-version reply, registers a listener and
 * calls refreshApiVersion. It then waits until the listener is told the traffic areas are ready
 * and reads the stored response back. The second shadows the engine's traffic bar with three cells
 * and captures the data-change callback the map screen registers. Once traffic is bought and
 * switched on, firing that callback must colour the map's route bar and select the car's cell.
 * ServerApiManager is a singleton, so the listener is removed in teardown.
 */
package com.dorritec.polnav.mobile.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Color;

import com.dorritec.polnav.mobile.AppStart;
import com.dorritec.polnav.mobile.R;
import com.dorritec.polnav.mobile.activities.HomeActivity;
import com.dorritec.polnav.mobile.event.TrafficEventJobsTest;
import com.dorritec.polnav.mobile.jni.Polnav6;
import com.dorritec.polnav.mobile.nativestub.EngineShadows;
import com.dorritec.polnav.mobile.views.TrafficRouteBarView;
import com.googlecode.javacpp.FloatPointer;
import com.googlecode.javacpp.IntPointer;
import com.dorritec.polnav.standin.LocalHttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import listener.ApiListener;

/**
 * Traffic areas: asked for as the map screen does (requestTrafficAreas: listener, context, refreshApiVersion) from the
 * API server stand-in; the listener is told the areas are ready and gets them (the test stands in for the map screen as
 * the listener). The route bar: the engine's bar data drawn into the map's bar.
 */
@RunWith(RobolectricTestRunner.class)
public class TrafficAreaJobsTest {
    /**
     * A new server for each test; tearDown() stops it and restores the property.
     */
    private LocalHttpServer server;
    /**
     * Records each listener call in order, so the test can tell "ready" from "invalidated" and
     * catch repeats.
     */
    private final List<String> told = new ArrayList<>();
    private final ApiListener host = new ApiListener() {
        @Override public void onTrafficAreasReady() { told.add("ready"); }
        @Override public void onTrafficAreasInvalidated() { told.add("invalidated"); }
    };

    /**
     * Read before setUp() replaces the property and restored in tearDown(), so later tests reach
     * no server.
     */
    private final String unserved = System.getProperty("polnav.server");  // surefire's: a local port where nothing listens

    @Before public void setUp() throws Exception {
        server = new LocalHttpServer().start();
        System.setProperty("polnav.server", server.url());
        AppStart.ready();
    }

    @After public void tearDown() {
        // Removing the listener keeps the singleton from calling into this finished test's list.
        ServerApiManager.getInstance().removeListener(host);
        System.setProperty("polnav.server", unserved);
        server.stop();
    }

    @Test
    public void apiVersionAnswerHandsTheTrafficAreasToTheMapScreen() throws Exception {
        // The request URL without the server's base gives the path to answer. The reply holds one
        // area, Taipei.
        String path = ServerApiManager.getInstance().getRequestUrl(ServerApiManager.REQUEST_API_VER).substring(server.url().length());
        server.put(path, "application/json", "{\"dateCode\":\"20160922\",\"trafficAreas\":[{\"areaName\":\"Taipei\","
                + "\"lngLL\":12140000,\"latLL\":2490000,\"lngUR\":12170000,\"latUR\":2520000}]}");
        ServerApiManager api = ServerApiManager.getInstance();
        api.addListener(host);
        // The context is set before the refresh, which needs it to make the request.
        api.setContext(RuntimeEnvironment.getApplication());
        api.refreshApiVersion();
        // Waits for any listener call, at most 50 rounds of 200 ms.
        for (int i = 0; i < 50 && told.isEmpty(); i++) AppStart.run(200);

        // Exactly one "ready" and no "invalidated".
        assertEquals("[ready]", told.toString());
        assertTrue(api.isApiVersionUpToDate());
        assertEquals("Taipei", new JSONObject(api.getTrafficResponse()).getJSONArray("trafficAreas")
                .getJSONObject(0).getString("areaName"));
    }

    /** The engine's traffic bar: three cells (speeds 0, 15 and 80) slow red, fast green, no data black; the car on cell 1. */
    @Implements(Polnav6.CNaviEngine.class)
    public static class RouteBarEngine extends EngineShadows.ShadowCNaviEngine {
        /**
         * Static, so the test can fire the callback the map screen registered through the shadow.
         */
        static Polnav6.TrfBarGraphOnDataChange callback;
        @Implementation protected void TrfBarGraph_SetCallback(Polnav6.TrfBarGraphOnDataChange c) { callback = c; }
        @Override @Implementation protected FloatPointer TrfBarGraph_GetData() { return new FloatPointer(3).put(0, 0f).put(1, 15f).put(2, 80f); }
        /**
         * The resolution is the cell count and matches the three values returned by GetData.
         */
        @Implementation protected int TrfBarGraph_GetResolution() { return 3; }
        /**
         * The car's cell index, which the bar must show as selected.
         */
        @Implementation protected int TrfBarGraph_GetCarPosition() { return 1; }
        @Implementation protected void TrfBarGraph_GetColor(float speed, IntPointer r, IntPointer g, IntPointer b) {
            // Speed 15 gives red (255,0,0), speed 80 gives green (0,200,0), and speed 0 gives
            // black (0,0,0).
            r.put(speed > 0 && speed < 20 ? 255 : 0); g.put(speed >= 20 ? 200 : 0); b.put(0);
        }
    }

    @Test
    @Config(shadows = RouteBarEngine.class)
    public void engineBarDataColoursTheMapsTrafficRouteBar() throws Exception {
        // Buying traffic and turning tmc_trf on happen before the screen is built, so the screen
        // starts traffic and registers the bar callback.
        TrafficEventJobsTest.buyTraffic();
        ConfigManager.getInstance().findConfig("Configuration", "tmc_trf").setValue("ON");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                HomeActivity.class).putExtra("map_home_action", true)).setup().get(); // starts traffic: the bar's callback is set
        // Fails with a NullPointerException if the screen did not register a callback.
        RouteBarEngine.callback.call(); // the engine's bar data changed
        AppStart.run(200);

        TrafficRouteBarView bar = home.findViewById(R.id.map_navi_traffic_route_bar_view);
        // Cells 1 and 2 keep the engine's colours, but cell 0 is expected grey (128,128,128)
        // rather than the engine's black, so the view supplies its own colour for that cell.
        assertArrayEquals(new int[]{Color.rgb(128, 128, 128), Color.rgb(255, 0, 0), Color.rgb(0, 200, 0)},
                ReflectionHelpers.getField(bar, "segmentColors"));
        assertEquals(1, (int) ReflectionHelpers.getField(bar, "selectedIndex"));
    }
}
