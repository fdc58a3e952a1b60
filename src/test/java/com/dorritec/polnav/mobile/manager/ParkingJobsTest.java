package com.dorritec.polnav.mobile.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.dorritec.polnav.mobile.AppStart;
import com.dorritec.polnav.standin.TdxServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Service-area parking: a token from the open-data parking stand-in, then the free spaces of each service area. */
@RunWith(RobolectricTestRunner.class)
public class ParkingJobsTest {
    private TdxServer server;

    @Before public void setUp() throws Exception {
        server = new TdxServer();
        server.start();
        System.setProperty("polnav.server", server.url());
        AppStart.ready();
    }

    @After public void tearDown() {
        System.clearProperty("polnav.server");
        server.stop();
    }

    @Test
    public void serviceAreaParkingIsFetchedWithTheTokenAndItsFreeSpacesShown() throws Exception {
        server.put("/api/basic/v1/Parking/OffStreet/ParkingAvailability/Road/Freeway/ServiceArea", "application/json; charset=utf-8",
                "{\"UpdateTime\":\"2026-12-16T08:45:00+08:00\",\"ParkingAvailabilities\":[{\"CarParkID\":\"SA01\","
                        + "\"CarParkName\":{\"Zh_tw\":\"清水服務區\",\"En\":\"Qingshui\"},\"TotalSpaces\":400,"
                        + "\"AvailableSpaces\":37,\"AreaAvailabilities\":[],\"ServiceStatus\":1,\"FullStatus\":0,"
                        + "\"ChargeStatus\":1,\"DataCollectTime\":\"2026-12-16T08:44:00+08:00\"}]}");
        Context context = RuntimeEnvironment.getApplication();

        TDXApi.INSTANCE.initializeToken(context);
        for (int i = 0; i < 50 && context.getSharedPreferences("TDX", 0).getString("accessToken", null) == null; i++) {
            AppStart.run(200);
        }
        TDXApi.INSTANCE.fetchParkingAvailability(context);
        for (int i = 0; i < 50 && !TDXApi.INSTANCE.hasServiceArea("清水"); i++) AppStart.run(200);

        assertTrue(server.received().stream().anyMatch(r -> r.body.contains("grant_type=client_credentials")));
        assertEquals("剩餘車位37", TDXApi.INSTANCE.getRemainingSpacesText("清水服務區"));
        assertNull(TDXApi.INSTANCE.getRemainingSpacesText("西湖服務區"));
    }
}
