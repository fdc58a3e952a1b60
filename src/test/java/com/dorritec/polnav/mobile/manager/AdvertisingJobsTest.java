package com.dorritec.polnav.mobile.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.dorritec.polnav.mobile.AppStart;
import com.dorritec.polnav.mobile.app.MobileApplication;
import com.dorritec.polnav.mobile.dao.DbAdvertisingDao;
import com.dorritec.polnav.standin.LocalHttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Ads: the list fetched from the API server stand-in, the ad's zip downloaded and unpacked, one picked and its impression counted. */
@RunWith(RobolectricTestRunner.class)
public class AdvertisingJobsTest {
    private LocalHttpServer server;

    @Before public void setUp() throws Exception {
        server = new LocalHttpServer().start();
        System.setProperty("polnav.server", server.url());
        AppStart.ready();
    }

    @After public void tearDown() throws Exception {
        Field instance = AdvertisingManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        System.clearProperty("polnav.server");
        server.stop();
    }

    @Test
    public void adIsFetchedDownloadedSelectedAndItsImpressionCounted() throws Exception {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("ad01/Index.html"));
            out.write("<html>Winter sale</html>".getBytes(StandardCharsets.UTF_8));
        }
        server.put("/Ad/ad01.zip", "application/zip", zip.toByteArray());
        String list = ServerApiManager.getInstance().getRequestUrl(4).substring(server.url().length());
        server.put(list, "application/json", "{\"ads\":[{\"start\":\"20260101000000\",\"end\":\"20991231000000\","
                + "\"lang\":\"en_US\",\"type\":2,\"url\":\"" + server.url() + "/Ad/ad01.zip\","
                + "\"content\":\"https://shop.example/sale\",\"productId\":\"\",\"maxcount\":3}]}");
        Context context = RuntimeEnvironment.getApplication();
        DbAdvertisingDao dao = DatabaseManager.getInstance().getDbAdvertisingDao();

        AdvertisingManager ads = AdvertisingManager.getInstance();
        ads.refresh(context);
        File downloaded = new File(MobileApplication.DATA_DIR + "Message/ad01.zip");
        for (int i = 0; i < 500 && downloaded.length() < zip.size(); i++) { // until the ad's zip is downloaded
            AppStart.run(200);
        }
        AppStart.run(500);
        assertTrue(server.received().stream().anyMatch(r -> r.pathAndQuery.contains("&Platform=android")));

        server.put(list, "application/json", "{\"ads\":[]}");
        ads.refresh(context); // the next start unpacks the downloaded ad and picks it
        for (int i = 0; i < 500 && server.received().stream().filter(r -> r.pathAndQuery.startsWith(list)).count() < 2; i++) {
            AppStart.run(200);
        }
        AppStart.run(500); // the second (empty) list is answered before the server stops
        assertTrue(ads.hasSelection());
        assertTrue(ads.getSelectedUrl().endsWith("Message/ad01/Index.html"));
        assertTrue(new File(ads.getSelectedUrl().substring("file://".length())).isFile());
        assertEquals("https://shop.example/sale", ads.getCurrentEntry().getNote());

        ads.recordImpression();
        assertEquals(1, (int) dao.queryBuilder().unique().getPriority());
    }
}
