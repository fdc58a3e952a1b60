/*
 * Runs AdvertisingManager against a local HTTP server. The first test serves an ad list and waits
 * for the listed zip to download. It then serves an empty list so the next refresh unpacks and
 * selects that ad, and it counts one impression in the database. The second test seeds an ad row
 * and folder, serves map-banner ads and opens HomeActivity, reaching its private navigation views
 * by reflection to check the banner, the count and where taps lead. setUp points "polnav.server"
 * at the server before AppStart.ready(), and tearDown clears the manager singleton so each test
 * refreshes from scratch.
 */
package com.dorritec.polnav.mobile.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.dorritec.polnav.mobile.AppStart;
import com.dorritec.polnav.mobile.app.MobileApplication;
import com.dorritec.polnav.mobile.dao.DbAdvertisingDao;
import com.dorritec.polnav.standin.LocalHttpServer;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.dorritec.polnav.mobile.activities.HomeActivity;
import com.dorritec.polnav.mobile.comm.ActivityLauncher;
import com.dorritec.polnav.mobile.dao.HistoryEntry;
import com.dorritec.polnav.mobile.util.Billing.BillingClientManager;
import com.dorritec.polnav.mobile.views.AdBannerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.util.Date;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/** Ads: the list fetched from the API server stand-in, the ad's zip downloaded and unpacked, one picked and its impression counted. */
@RunWith(RobolectricTestRunner.class)
public class AdvertisingJobsTest {
    private LocalHttpServer server;

    /**
     * Captured at construction, before setUp overrides the property, so tearDown can restore it.
     */
    private final String unserved = System.getProperty("polnav.server");  // surefire's: a local port where nothing listens

    @Before public void setUp() throws Exception {
        server = new LocalHttpServer().start();
        System.setProperty("polnav.server", server.url());
        AppStart.ready();
    }

    @After public void tearDown() throws Exception {
        // Clearing the singleton by reflection makes the next test's getInstance() build a fresh
        // manager.
        Field instance = AdvertisingManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        System.setProperty("polnav.server", unserved);
        server.stop();
    }

    @Test
    public void adIsFetchedDownloadedSelectedAndItsImpressionCounted() throws Exception {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        // The zip holds one entry, ad01/Index.html, the page the manager selects once it has
        // unpacked the zip.
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("ad01/Index.html"));
            out.write("<html>Winter sale</html>".getBytes(StandardCharsets.UTF_8));
        }
        server.put("/Ad/ad01.zip", "application/zip", zip.toByteArray());
        // The manager's ad-list request URL minus the server prefix, which is the path and query
        // the server must answer.
        String list = ServerApiManager.getInstance().getRequestUrl(4).substring(server.url().length());
        // One ad whose url points back at the local zip; its content link is later read back as
        // the entry's note.
        server.put(list, "application/json", "{\"ads\":[{\"start\":\"20260101000000\",\"end\":\"20991231000000\","
                + "\"lang\":\"en_US\",\"type\":2,\"url\":\"" + server.url() + "/Ad/ad01.zip\","
                + "\"content\":\"https://shop.example/sale\",\"productId\":\"\",\"maxcount\":3}]}");
        Context context = RuntimeEnvironment.getApplication();
        DbAdvertisingDao dao = DatabaseManager.getInstance().getDbAdvertisingDao();

        AdvertisingManager ads = AdvertisingManager.getInstance();
        // The first refresh fetches the list and starts the zip download.
        ads.refresh(context);
        File downloaded = new File(MobileApplication.DATA_DIR + "Message/ad01.zip");
        // Waits up to 500 × 200 ms, stopping once the file on disk is as long as the served zip.
        for (int i = 0; i < 500 && downloaded.length() < zip.size(); i++) { // until the ad's zip is downloaded
            AppStart.run(200);
        }
        AppStart.run(500);
        // The list request carries the platform parameter.
        assertTrue(server.received().stream().anyMatch(r -> r.pathAndQuery.contains("&Platform=android")));

        server.put(list, "application/json", "{\"ads\":[]}");
        ads.refresh(context); // the next start unpacks the downloaded ad and picks it
        // Waits until the list path has been requested twice, the second request coming from this
        // refresh.
        for (int i = 0; i < 500 && server.received().stream().filter(r -> r.pathAndQuery.startsWith(list)).count() < 2; i++) {
            AppStart.run(200);
        }
        AppStart.run(500); // the second (empty) list is answered before the server stops
        assertTrue(ads.hasSelection());
        assertTrue(ads.getSelectedUrl().endsWith("Message/ad01/Index.html"));
        assertTrue(new File(ads.getSelectedUrl().substring("file://".length())).isFile());
        // The ad's "content" field is stored as the entry's note.
        assertEquals("https://shop.example/sale", ads.getCurrentEntry().getNote());

        ads.recordImpression();
        // Priority serves as the impression count. unique() reads the single advertising row,
        // which holds 1 after one recordImpression.
        assertEquals(1, (int) dao.queryBuilder().unique().getPriority());
    }

    /** On the map: the banner's ads fetched from the API stand-in and tapped to their link; the picked ad shown, counted and tapped to the shop. */
    @Test
    public void mapShowsBannerAndPickedAdCountsItAndTapsOpenLinkAndShop() throws Exception {
        HistoryEntry row = new HistoryEntry(); // an ad already downloaded and unpacked: its row and its folder
        // The row mirrors a downloaded ad: its zip URL as title, a date range, the note that the
        // shop tap later passes on, and priority 0.
        row.setTitle(server.url() + "/Ad/ad02.zip"); row.setStartDate(new Date(0)); row.setEndDate(new Date(4102444800000L));
        row.setLevel(1); row.setNote("Traffic"); row.setFlags(3); row.setPriority(0); row.setTag(""); row.setEnabled(false); row.setModifiedDate(new Date());
        DatabaseManager.getInstance().getDbAdvertisingDao().insert(row);
        File page = new File(MobileApplication.DATA_DIR + "Message/ad02/Index.html");
        page.getParentFile().mkdirs();
        Files.write(page.toPath(), "<html>Sale</html>".getBytes(StandardCharsets.UTF_8));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 300 × 100 PNG served as the banner picture.
        ImageIO.write(new BufferedImage(300, 100, BufferedImage.TYPE_INT_RGB), "png", png);
        server.put("/img/a.png", "image/png", png.toByteArray());
        // One banner ad under map_ads, with its picture served locally and its redirect link
        // checked after the tap.
        server.put("/v1/ads", "application/json", "{\"map_ads\":{\"ads\":[{\"img_url\":\"" + server.url()
                + "/img/a.png\",\"redirect_url\":\"https://ads.example/promo\"}]}}");
        Context context = RuntimeEnvironment.getApplication();
        AdvertisingManager.getInstance().refresh(context);
        BillingClientManager.getInstance().startConnection(context); // as the loading screen does
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class,
                new Intent(context, HomeActivity.class).putExtra("map_home_action", true)).setup().get();
        // The navigation layer comes from the map view's private layers map and the banner from
        // its private field, since neither is exposed.
        Object navi = ReflectionHelpers.<Map<String, Object>>getField(home.getMapView(), "layers").get("NaviView");
        AdBannerView banner = ReflectionHelpers.getField(navi, "feedbackView");
        // Waits up to 50 × 200 ms for the banner to become visible.
        for (int i = 0; i < 50 && banner.getVisibility() != View.VISIBLE; i++) AppStart.run(200);

        assertTrue(server.received().stream().anyMatch(r -> r.pathAndQuery.startsWith("/v1/ads?") && r.pathAndQuery.contains("&deviceid=android_phone")));
        // Showing the seeded ad counted one impression, taking priority from 0 to 1.
        assertEquals(1, (int) DatabaseManager.getInstance().getDbAdvertisingDao().load(row.getRecordId()).getPriority());
        // The banner's first child holds a container whose first child holds the page views; the
        // first page is tapped.
        ViewGroup pages = (ViewGroup) ((ViewGroup) ((ViewGroup) banner.getChildAt(0)).getChildAt(0)).getChildAt(0);
        pages.getChildAt(0).performClick();
        // Tapping a page starts an activity whose data is the ad's redirect_url.
        assertEquals("https://ads.example/promo", shadowOf(home).getNextStartedActivity().getDataString());

        long now = SystemClock.uptimeMillis();
        // A lone ACTION_UP at (10, 10) is what the web view gets as the tap.
        ReflectionHelpers.<View>getField(navi, "advertisingWebView").dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
        Intent shop = shadowOf(home).getNextStartedActivity();
        assertEquals(ActivityLauncher.LIST_ITEM_CLASS_NAME, shop.getComponent().getClassName());
        // The row's note "Traffic" becomes the group the list screen opens on.
        assertEquals("Traffic", shop.getStringExtra("element_group_name"));
        assertEquals(3, (int) DatabaseManager.getInstance().getDbAdvertisingDao().load(row.getRecordId()).getPriority()); // showings used up
    }
}
