package com.dorritec.polnav.mobile.manager;

import static org.junit.Assert.assertEquals;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import com.dorritec.polnav.mobile.activities.HomeActivity;
import com.dorritec.polnav.mobile.util.Billing.BillingClientManager;

import com.dorritec.polnav.mobile.AppStart;
import com.dorritec.polnav.mobile.app.MobileApplication;
import com.dorritec.polnav.mobile.jni.Polnav6.CDbFinder;
import com.dorritec.polnav.mobile.jni.Polnav6.CNaviEngine;
import com.dorritec.polnav.mobile.nativestub.EngineShadows;
import com.googlecode.javacpp.WCharPointer;
import com.dorritec.polnav.mobile.app.PolnavAndroidApplication;
import com.dorritec.polnav.standin.LocalHttpServer;

import org.json.JSONArray;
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
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;

/**
 * Usage logs: pages and buttons logged as rows, sent by the flush timer to the API stand-in, and trimmed once it answers 200.
 * FCD: on the map's guidance tick after each location, the car's samples kept while it has a GPS fix and sent to the API stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class LoggerJobsTest {
    private LocalHttpServer server;

    private final String unserved = System.getProperty("polnav.server");  // surefire's: a local port where nothing listens

    @Before public void setUp() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        server = new LocalHttpServer().start();
        System.setProperty("polnav.server", server.url());
        AppStart.ready();
        LoggerManager.init(PolnavAndroidApplication.getInstance()); // as the loading screen does
    }

    @After public void tearDown() {
        System.setProperty("polnav.server", unserved);
        server.stop();
    }

    @Test
    public void loggedRowsAreSentAndTrimmedWhenTheServerAccepts() throws Exception {
        String path = ServerApiManager.getInstance().getRequestUrl(ServerApiManager.REQUEST_UX_LOG).substring(server.url().length());
        server.put(path, "application/json", "{\"msg\":{\"status\":\"0\"}}");
        LoggerManager logger = LoggerManager.getInstance();
        LoggerManager.trimLogs();
        logger.logPage("Map");
        logger.logButton("App");
        long rows = DatabaseManager.getInstance().getLogItemDao().count();

        Method flush = LoggerManager.class.getDeclaredMethod("flushLogs"); // what the flush timer runs
        flush.setAccessible(true);
        flush.invoke(null);
        for (int i = 0; i < 50 && DatabaseManager.getInstance().getLogItemDao().count() > 0; i++) AppStart.run(200);

        JSONObject sent = new JSONObject(server.received().stream().filter(r -> r.pathAndQuery.equals(path)).findFirst().get().body);
        JSONArray items = sent.getJSONArray("logItems");
        assertEquals(2, rows);
        assertEquals("Map", items.getJSONObject(0).getString("name"));
        assertEquals("App_1", items.getJSONObject(1).getString("name"));
        assertEquals("button", items.getJSONObject(1).getString("type"));
        assertEquals("android", sent.getJSONObject("basicInfo").getString("platform"));
        assertEquals(0, DatabaseManager.getInstance().getLogItemDao().count());
    }

    /** The engine stand-in with a GPS fix a test can take away, and the map at the car's position. */
    @Implements(CNaviEngine.class)
    public static class FixEngine extends EngineShadows.ShadowCNaviEngine {
        static int gps = 1;
        @Implementation protected int GetGPSSignalState() { return gps; }
    }

    @Implements(CDbFinder.class)
    public static class MapAtCar extends EngineShadows.ShadowCDbFinder {
        @Implementation protected boolean GetMapInfoAtCarPos(WCharPointer code, WCharPointer area, WCharPointer name) {
            code.putString("TW");
            area.putString("Taiwan");
            name.putString("Taiwan_RM");
            return true;
        }
    }

    @Test
    @Config(shadows = {FixEngine.class, MapAtCar.class})
    public void locationsReachTheMapsGuidanceTickWhoseFcdSamplesAreSentWhenTheFixIsLost() throws Exception {
        String path = ServerApiManager.getInstance().getRequestUrl(ServerApiManager.REQUEST_FCD).substring(server.url().length());
        server.put(path, "application/json", "{\"msg\":{\"status\":\"0\"}}");
        Context context = RuntimeEnvironment.getApplication();
        MobileApplication.anonymousId = "9774d56d682e549c"; // the start reads it from ANDROID_ID, which a phone has and Robolectric leaves unset
        // behind the map's purchase check: the motorcycle map bought (the billing stand-in's test purchase), restored as the loading screen does
        BillingClientManager.ClientFactory real = ReflectionHelpers.getStaticField(BillingClientManager.class, "clientFactory");
        BillingClientManager.setClientFactory(AppStart.storeOwning("taiwan_rm_motor_forever"));
        BillingClientManager.getInstance().restoreTransactionByFirstInstallation();
        BillingClientManager.getInstance().startConnection(context);
        AppStart.run(500);
        BillingClientManager.setClientFactory(real);
        Robolectric.buildActivity(HomeActivity.class, new Intent(context, HomeActivity.class).putExtra("map_home_action", true)).setup();

        ShadowLocationManager device = shadowOf(context.getSystemService(LocationManager.class));
        device.simulateLocation(location(25.0330, 121.5654)); // with a fix: a sample kept
        AppStart.run(1000);
        FixEngine.gps = 0;
        device.simulateLocation(location(25.0331, 121.5654)); // fix lost: the kept samples are sent
        for (int i = 0; i < 50 && server.received().stream().noneMatch(r -> r.pathAndQuery.equals(path)); i++) AppStart.run(200);

        JSONObject sent = new JSONObject(server.received().stream().filter(r -> r.pathAndQuery.equals(path)).findFirst().get().body);
        assertEquals("Taiwan,Taiwan_RM,TW", sent.getString("mapCode"));
        assertEquals(1, sent.getJSONArray("FCDItems").length());
        assertEquals("android", sent.getString("platform"));
    }

    private static Location location(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }
}
