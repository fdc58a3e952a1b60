/*
 * Checks two parking features against local HTTP servers that the polnav.server property points
 * at. The first test fetches an OAuth token from TdxServer and stores it in the "TDX" preferences.
 * It then fetches freeway service-area availability and looks up the text of one area's free
 * spaces. The second test swaps in a plain LocalHttpServer and shadows the engine's POI search
 * with two lots. Pressing the nearby-parking button then POSTs the lots, fills ParkingLotManager
 * and opens the map in nearby-parking mode. There the test checks the lot icons and a lot's popup.
 */
package com.dorritec.polnav.mobile.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.dorritec.polnav.mobile.AppStart;
import com.dorritec.polnav.standin.TdxServer;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.parking.ParkingPoiInfo;
import com.dorritec.polnav.mobile.R;
import com.dorritec.polnav.mobile.activities.HomeActivity;
import com.dorritec.polnav.mobile.activities.PolnavMapActivity;
import com.dorritec.polnav.mobile.jni.Polnav6;
import com.dorritec.polnav.mobile.nativestub.EngineShadows;
import com.dorritec.polnav.mobile.util.Billing.BillingClientManager;
import com.dorritec.polnav.standin.LocalHttpServer;
import com.googlecode.javacpp.Pointer;
import com.googlecode.javacpp.WCharPointer;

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

/** Service-area parking: a token from the open-data parking stand-in, then the free spaces of each service area. */
@RunWith(RobolectricTestRunner.class)
public class ParkingJobsTest {
    /**
     * Both tests reassign this field, and tearDown() stops whichever server is current.
     */
    private LocalHttpServer server;

    /**
     * Captured when the test object is built, before setUp() overrides the property. tearDown()
     * restores it so that later tests reach no server.
     */
    private final String unserved = System.getProperty("polnav.server");  // surefire's: a local port where nothing listens

    @Before public void setUp() throws Exception {
        // TdxServer is assigned to the LocalHttpServer field, so it shares the put/received/url
        // API used below.
        server = new TdxServer();
        server.start();
        System.setProperty("polnav.server", server.url());
        AppStart.ready();
    }

    @After public void tearDown() {
        System.setProperty("polnav.server", unserved);
        server.stop();
    }

    @Test
    public void serviceAreaParkingIsFetchedWithTheTokenAndItsFreeSpacesShown() throws Exception {
        // One service area, SA01, with 37 of its 400 spaces available.
        server.put("/api/basic/v1/Parking/OffStreet/ParkingAvailability/Road/Freeway/ServiceArea", "application/json; charset=utf-8",
                "{\"UpdateTime\":\"2026-12-16T08:45:00+08:00\",\"ParkingAvailabilities\":[{\"CarParkID\":\"SA01\","
                        + "\"CarParkName\":{\"Zh_tw\":\"清水服務區\",\"En\":\"Qingshui\"},\"TotalSpaces\":400,"
                        + "\"AvailableSpaces\":37,\"AreaAvailabilities\":[],\"ServiceStatus\":1,\"FullStatus\":0,"
                        + "\"ChargeStatus\":1,\"DataCollectTime\":\"2026-12-16T08:44:00+08:00\"}]}");
        Context context = RuntimeEnvironment.getApplication();

        TDXApi.INSTANCE.initializeToken(context);
        // Waits until the token reply is stored, for at most 50 rounds of 200 ms. The availability
        // fetch below is only made once a token exists.
        for (int i = 0; i < 50 && context.getSharedPreferences("TDX", 0).getString("accessToken", null) == null; i++) {
            AppStart.run(200);
        }
        TDXApi.INSTANCE.fetchParkingAvailability(context);
        // hasServiceArea is queried with the partial name "清水", while the reply carries the full
        // name "清水服務區".
        for (int i = 0; i < 50 && !TDXApi.INSTANCE.hasServiceArea("清水"); i++) AppStart.run(200);

        // The token request is sent as a form body using the client-credentials grant.
        assertTrue(server.received().stream().anyMatch(r -> r.body.contains("grant_type=client_credentials")));
        // The full area name yields text built from AvailableSpaces (37).
        assertEquals("剩餘車位37", TDXApi.INSTANCE.getRemainingSpacesText("清水服務區"));
        // A name that is not in the reply gives null, not an empty text.
        assertNull(TDXApi.INSTANCE.getRemainingSpacesText("西湖服務區"));
    }

    /** The engine's answers for the area search: two parking lots 200 and 400 m from the place, with their map. */
    @Implements(Polnav6.CDbFinder.class)
    public static class ParkingFinder extends EngineShadows.ShadowCDbFinder {
        @Implementation protected int GetNearByPoiCount(int x, int y, int range) { return 2; }
        /**
         * The id wraps a null pointer and carries only the index in its position, and GetLocalId
         * and findLot read that index back.
         */
        @Implementation protected Polnav6.sdkPOIId GetPoiIdAt(int i) { return new Polnav6.sdkPOIId((Pointer) null).position(i); }
        /**
         * Index 0 gives 200 m and index 1 gives 400 m.
         */
        @Implementation protected int GetPoiDistance(int i) { return 200 * (i + 1); }
        @Implementation protected int GetLocalId(Polnav6.sdkPOIId id) { return (int) id.position(); }
        /**
         * The name string holds &-separated fields. For Lot 1, the first two are the same numbers
         * as lng and lat in the server's reply.
         */
        @Implementation protected WCharPointer GetLBSParkingLotName(Polnav6.sdkPOIId id) { return new WCharPointer("12150000&2503000&Lot " + id.position()); }
        @Implementation protected boolean GetMapInfoByLocation(int x, int y, WCharPointer country, WCharPointer map, WCharPointer name) {
            // These three values make the request's MapCode. The spaces become "+" and the "/" in
            // "Taipei/North" becomes ".", giving TW+N1+Taipei.North.
            country.putString("TW"); map.putString("N1"); name.putString("Taipei/North");
            return true;
        }
    }

    @Test
    @Config(shadows = ParkingFinder.class)
    public void parkingButtonFindsTheLotsNearbyWithFreeSpacesAndOpeningHours() throws Exception {
        server.stop(); // the parking data comes from the app's own API server, not the open-data service
        server = new LocalHttpServer().start();
        // The property is pointed at the new server before any screen reads it.
        System.setProperty("polnav.server", server.url());
        // The reply describes only Lot 1 (index 1, 12 free), so Lot 0 has no server data.
        server.put("/NavApi/REST/NaviServices/ParkingDetail/v1.0", "application/json", "{\"parkingLots\":[{\"index\":1,\"avail\":12,"
                + "\"name\":\"Lot 1\",\"lat\":2503000,\"lng\":12150000,\"parkingInfo\":{\"total\":40,\"openHours\":\"07:00-23:00\","
                + "\"fare\":\"30/h\",\"type\":\"1\",\"address\":\"1 Main Rd\",\"phone\":\"02-1234\"}}]}");
        Context context = RuntimeEnvironment.getApplication();
        BillingClientManager.getInstance().startConnection(context); // as the loading screen does
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class,
                new Intent(context, HomeActivity.class).putExtra("map_home_action", true)).setup().get();
        home.findViewById(R.id.map_navi_point_nearby_parking_button).performClick();
        // The same map object is polled below, so the test relies on it being filled in place.
        ParkingLotManager.ParkingLotMap lots = ParkingLotManager.getInstance().getLots();
        for (int i = 0; i < 50 && lots.size() == 0; i++) AppStart.run(200);

        // The first POST, which carries the lots to the API.
        LocalHttpServer.Received post = server.received().stream().filter(r -> r.method.equals("POST")).findFirst().get();
        assertEquals("?MapCode=TW+N1+Taipei.North", post.pathAndQuery.substring(post.pathAndQuery.indexOf('?')));
        // Both engine lots are sent, although the reply covers only one.
        assertTrue(post.body.contains("\"name\":\"Lot 0\"") && post.body.contains("\"name\":\"Lot 1\""));
        // Looked up by an id whose position is 1, matching the lot with index 1 in the reply.
        ParkingPoiInfo lot = lots.findLot(new Polnav6.sdkPOIId((Pointer) null).position(1));
        assertEquals(12, lot.getAvailable());
        assertEquals("07:00-23:00", lot.getParkingInfo().get("openHours"));
        // The button's click starts the map screen, and its intent is reused below to build that
        // screen.
        Intent map = shadowOf(home).getNextStartedActivity();
        assertTrue(map.getBooleanExtra("map_nearby_parking_mode", false));

        // the map of the lots: each lot's icon with its free spaces, a tap shows its phone
        PolnavMapActivity parking = Robolectric.buildActivity(PolnavMapActivity.class, map).setup().get();
        AppStart.run(500);
        ViewGroup icons = parking.findViewById(R.id.map_view_parking_icon_layout);
        // One icon per engine lot, two in all.
        assertEquals(2, icons.getChildCount());
        // The icon of the second lot shows the "avail" count from the reply in brackets.
        assertEquals("(12)", ((TextView) icons.getChildAt(1).findViewById(R.id.nearby_parking_poi_icon_avail)).getText().toString());
        icons.getChildAt(1).performClick();
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        String info = ((TextView) popup.findViewById(R.id.nearby_parking_poi_info_description)).getText().toString();
        // The popup text is the assertion message, so a failure prints what was shown.
        assertTrue(info, info.contains("02-1234"));
    }
}
