package com.dorritec.polnav.mobile.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorritec.polnav.mobile.AppStart;
import com.dorritec.polnav.standin.LocalHttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import listener.ApiListener;

/**
 * Traffic areas: asked for as the map screen does (requestTrafficAreas: listener, context, refreshApiVersion) from the
 * API server stand-in; the listener is told the areas are ready and gets them. The map screen itself does not start
 * under Robolectric yet (MapControl has no mode), so the test stands in for it as the listener.
 */
@RunWith(RobolectricTestRunner.class)
public class TrafficAreaJobsTest {
    private LocalHttpServer server;
    private final List<String> told = new ArrayList<>();
    private final ApiListener host = new ApiListener() {
        @Override public void onTrafficAreasReady() { told.add("ready"); }
        @Override public void onTrafficAreasInvalidated() { told.add("invalidated"); }
    };

    @Before public void setUp() throws Exception {
        server = new LocalHttpServer().start();
        System.setProperty("polnav.server", server.url());
        AppStart.ready();
    }

    @After public void tearDown() {
        ServerApiManager.getInstance().removeListener(host);
        System.clearProperty("polnav.server");
        server.stop();
    }

    @Test
    public void apiVersionAnswerHandsTheTrafficAreasToTheMapScreen() throws Exception {
        String path = ServerApiManager.getInstance().getRequestUrl(ServerApiManager.REQUEST_API_VER).substring(server.url().length());
        server.put(path, "application/json", "{\"dateCode\":\"20160922\",\"trafficAreas\":[{\"areaName\":\"Taipei\","
                + "\"lngLL\":12140000,\"latLL\":2490000,\"lngUR\":12170000,\"latUR\":2520000}]}");
        ServerApiManager api = ServerApiManager.getInstance();
        api.addListener(host);
        api.setContext(RuntimeEnvironment.getApplication());
        api.refreshApiVersion();
        for (int i = 0; i < 50 && told.isEmpty(); i++) AppStart.run(200);

        assertEquals("[ready]", told.toString());
        assertTrue(api.isApiVersionUpToDate());
        assertEquals("Taipei", new JSONObject(api.getTrafficResponse()).getJSONArray("trafficAreas")
                .getJSONObject(0).getString("areaName"));
    }
}
