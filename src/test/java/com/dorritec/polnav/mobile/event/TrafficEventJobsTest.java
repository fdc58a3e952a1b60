/*
 * Exercises EventManager's traffic-event code and its callers against a local HTTP server and a
 * shadowed navigation engine. Before AppStart.ready(), each test points the "polnav.server"
 * property at a fresh server. tearDown restores the property and clears the billing singleton and
 * the loaded road messages, so no state carries into the next test. One test downloads and parses
 * a road-message XML and then queries it by road and km, and another feeds event JSON through
 * filterEventJson. The third buys the traffic subscription and goes from the route menu into the
 * event list, whose rows come from EventEngine.
 */
package com.dorritec.polnav.mobile.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.dorritec.polnav.mobile.AppStart;
import com.dorritec.polnav.mobile.R;
import com.dorritec.polnav.mobile.activities.ListItemActivity;
import com.dorritec.polnav.mobile.activities.RouteFunctionActivity;
import com.dorritec.polnav.mobile.comm.ActivityLauncher;
import com.dorritec.polnav.mobile.jni.Polnav6.CNaviEngine;
import com.dorritec.polnav.mobile.manager.ConfigManager;
import com.dorritec.polnav.mobile.manager.TrafficManager;
import com.dorritec.polnav.mobile.nativestub.EngineShadows;
import com.dorritec.polnav.mobile.util.Billing.BillingClientManager;
import com.dorritec.polnav.mobile.views.EventListItemView;
import com.googlecode.javacpp.IntPointer;
import com.googlecode.javacpp.WCharPointer;
import com.dorritec.polnav.mobile.manager.EventManager;
import com.dorritec.polnav.mobile.manager.EventObject;
import com.dorritec.polnav.mobile.manager.ServerApiManager;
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
import org.robolectric.util.ReflectionHelpers;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kotlin.Unit;

/** Traffic events: the road-message XML downloaded from the open-data stand-in, parsed and kept sorted; the event JSON filtered. */
@RunWith(RobolectricTestRunner.class)
public class TrafficEventJobsTest {
    private LocalHttpServer server;

    /**
     * Read when the test instance is built, before setUp overwrites the property, so tearDown can
     * put the original value back.
     */
    private final String unserved = System.getProperty("polnav.server");  // surefire's: a local port where nothing listens

    @Before public void setUp() throws Exception {
        server = new LocalHttpServer().start();
        // Set before AppStart.ready() so the app's server lookups go to this local server instead
        // of the public hosts.
        System.setProperty("polnav.server", server.url());
        AppStart.ready();
    }

    @After public void tearDown() {
        // Clearing the billing singleton makes the next test start unpaid;
        // eventListShowsTheEnginesEventsNearestToTheCarFirst asserts exactly that before buying.
        ReflectionHelpers.setStaticField(BillingClientManager.class, "instance", null);
        // Loaded road messages stay in the EventManager object for the whole run, so they are
        // removed here to keep later query counts exact.
        EventManager.INSTANCE.removeCmsEvents();
        System.setProperty("polnav.server", unserved);
        server.stop();
    }

    /**
     * Builds one CMSLive element with a fixed collection time; the text goes in unescaped, so
     * callers pass plain text with no markup characters.
     */
    private static String cms(String id, String text) {
        return "<CMSLive><CMSID>" + id + "</CMSID><DataCollectTime>2026-12-16T08:45:00+08:00</DataCollectTime>"
                + "<Text>" + text + "</Text></CMSLive>";
    }

    @Test
    public void roadMessagesAreDownloadedParsedAndKeptSortedByRoadAndKm() throws Exception {
        // Four messages: three on 國1南向 (12.5K and 8K accidents, 3K works) and one 國3雙向 works span.
        // They are served at the same path the public URL below uses.
        server.put("/history/motc20/CMSLive.xml", "text/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><CMSLiveList>"
                + cms("CMS-1", "國1南向12.5K事故 請小心") + cms("CMS-2", "國1南向3K施工")
                + cms("CMS-3", "國3雙向20-25K施工") + cms("CMS-4", "國1南向8K事故 10日") + "</CMSLiveList>");
        // resolveHost has to swap the public host for the local server, since only the local
        // server holds this path.
        URL url = new URL(ServerApiManager.resolveHost("https://tisvcloud.freeway.gov.tw/history/motc20/CMSLive.xml"));
        String folder = RuntimeEnvironment.getApplication().getFilesDir().getPath() + "/";
        List<String> files = new ArrayList<>();
        // The callback appends the saved file's path; files.get(0) below relies on it having run
        // by the time downloadFile returns.
        EventManager.INSTANCE.downloadFile(url, folder, "CMSLive.xml", path -> { files.add(path.getString()); return Unit.INSTANCE; });

        assertTrue(EventManager.INSTANCE.isXmlWellFormedFromFile(files.get(0)));
        // CmsLoader turns the message texts into EventObjects held by EventManager, which the
        // queries below read.
        CmsLoader.INSTANCE.loadFile(files.get(0));

        List<EventObject> south = EventManager.INSTANCE.getEventsByNameAndMile("國1南向", 0, 500);
        assertEquals(2, south.size());
        // Kilometres are held in tenths: "12.5K" becomes 125 and "3K" becomes 30. Only two of the
        // three 國1南向 messages come back from the 0–500 query, and the 12.5K accident is listed
        // before the 3K works.
        assertEquals(125, south.get(0).getStartKm());
        assertEquals("事故", south.get(0).getType());
        assertEquals(30, south.get(1).getStartKm());
        // "雙向" gives one event per carriageway, the second with start and end swapped
        EventObject north3 = EventManager.INSTANCE.getEventsByNameAndMile("國3北向", 0, 500).get(0);
        // "20-25K" read on the opposite carriageway gives start 250 and end 200; the 國3南向 copy
        // spans 200–250, which the 190–210 section below overlaps.
        assertEquals(250, north3.getStartKm());
        assertEquals(200, north3.getEndKmValue());
        assertTrue(EventManager.INSTANCE.hasEventOnSection("國3南向", 190, 210));
    }

    @Test
    public void eventListKeepsOnlyRecentUnresolvedShortEventsOfOtherSources() throws Exception {
        // yyyyMMddHHmmss stamps one and three hours before now, the form eventTime is given in.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.TAIWAN);
        String oneHourAgo = format.format(System.currentTimeMillis() - 3_600_000L);
        String threeHoursAgo = format.format(System.currentTimeMillis() - 3 * 3_600_000L);
        // Five events that differ by source, type, age and a resolved marker ("已排除") in the text;
        // only two survive the filter.
        JSONArray events = new JSONArray()
                .put(event("1968", 100, oneHourAgo, "國道1號北上50K事故"))
                .put(event("IOTTMC", 100, oneHourAgo, "國道1號北上51K事故"))
                .put(event("1968", 101, threeHoursAgo, "國道1號南下52K事故"))
                .put(event("1968", 5, threeHoursAgo, "國道3號西向10K施工"))
                .put(event("1968", 5, oneHourAgo, "國道1號北上53K事故已排除"));
        // The filter takes and returns a JSON string holding an "eventList" array, so the input is
        // wrapped and the output parsed again.
        JSONArray kept = new JSONObject(EventManager.INSTANCE.filterEventJson(
                new JSONObject().put("eventList", events).toString())).getJSONArray("eventList");

        // Kept are the first event (source 1968, type 100, one hour old) and the fourth (type 5,
        // three hours old). Dropped are the IOTTMC one, the three-hour-old type 101 one and the
        // resolved one.
        assertEquals(2, kept.length());
        // Each input carries an empty currLinks object; the filter fills "dir" from the text, "北上"
        // giving N and "西向" giving W.
        assertEquals("N", kept.getJSONObject(0).getJSONObject("currLinks").getString("dir"));
        assertEquals("W", kept.getJSONObject(1).getJSONObject("currLinks").getString("dir"));
    }

    /** The engine stand-in holding three traffic events (type, place, text, time), the car at 121.5 E, 25.0 N. */
    @Implements(CNaviEngine.class)
    public static class EventEngine extends EngineShadows.ShadowCNaviEngine {
        /**
         * Each row is {type, longitude, latitude} in millionths of a degree, so 121600000 is 121.6
         * E.
         */
        static final int[][] EVENTS = {{10, 121600000, 25000000}, {11, 121510000, 25000000}, {12, 121500000, 25050000}};
        @Implementation protected int TrafficEvent_GetSize() { return EVENTS.length; }
        @Implementation protected int TrafficEvent_GetTypeAt(int i) { return EVENTS[i][0]; }
        /**
         * Writes the row's coordinates through the pointers, in place of the native call.
         */
        @Implementation protected void TrafficEvent_GetLocationAt(int i, IntPointer x, IntPointer y) { x.put(EVENTS[i][1]); y.put(EVENTS[i][2]); }
        @Override @Implementation protected WCharPointer TrafficEvent_GetDescription(int i) { return new WCharPointer("event " + i); }
        @Override @Implementation protected WCharPointer TrafficEvent_GetTime(int i) { return new WCharPointer("20261216084500"); }
        @Implementation protected void GetCurrentCarPos(IntPointer x, IntPointer y) { x.put(121500000); y.put(25000000); }
        /**
         * Plane distance divided by 10. From the car, event 0 is 100000/10 = 10000 away, event 1
         * is 10000/10 = 1000 and event 2 is 50000/10 = 5000, which gives the order 1, 2, 0
         * asserted in the list test.
         */
        @Implementation protected float CalcDistance(int x1, int y1, int x2, int y2) { return (float) Math.hypot(x2 - x1, y2 - y1) / 10; }
    }

    /** The traffic subscription bought (the billing stand-in's test purchase), restored as the loading screen does. */
    public static void buyTraffic() throws InterruptedException {
        // Dropping the singleton makes getInstance() below build a new client from the factory
        // installed next.
        ReflectionHelpers.setStaticField(BillingClientManager.class, "instance", null);
        // The original factory is kept so it can be put back once the purchase has been restored.
        BillingClientManager.ClientFactory real = ReflectionHelpers.getStaticField(BillingClientManager.class, "clientFactory");
        // storeOwning yields a factory whose client reports the named traffic subscription as
        // owned.
        BillingClientManager.setClientFactory(AppStart.storeOwning("taiwan_rm_rtti_sub_1y_taiwan.ct"));
        BillingClientManager.getInstance().restoreTransactionByFirstInstallation();
        BillingClientManager.getInstance().startConnection(RuntimeEnvironment.getApplication());
        // Runs the app for 500 ms so the asynchronous connection and restore finish before the
        // factory is swapped back.
        AppStart.run(500);
        BillingClientManager.setClientFactory(real);
    }

    @Test
    @Config(shadows = EventEngine.class)
    public void eventListShowsTheEnginesEventsNearestToTheCarFirst() throws Exception {
        assertFalse(TrafficManager.getInstance().isTrafficPurchased()); // unpaid
        buyTraffic();
        assertTrue(TrafficManager.getInstance().isTrafficPurchased());
        ConfigManager.getInstance().findConfig("Configuration", "tmc_trf").setValue("ON"); // its setting, shown once bought

        // The event screen is reached as a user would reach it: the route-function menu's event
        // button starts an intent, and ListItemActivity is built from that intent so it gets the
        // same extras.
        RouteFunctionActivity menu = Robolectric.buildActivity(RouteFunctionActivity.class).setup().get();
        menu.findViewById(R.id.route_function_event).performClick();
        Intent next = shadowOf(menu).getNextStartedActivity();
        ListItemActivity screen = Robolectric.buildActivity(ListItemActivity.class, next).setup().get();
        AppStart.run(1500); // the list reloads every second
        ListView list = screen.findViewById(R.id.list_item_activity_dragndroplistview);
        // populateItems lays the adapter's rows into the ListView so they can be counted and
        // clicked.
        shadowOf(list).populateItems();

        assertEquals(3, list.getAdapter().getCount());
        String[] order = new String[3];
        for (int i = 0; i < 3; i++) {
            // getView with a null convert view builds a fresh row for each position, which is read
            // only for its description text.
            EventListItemView row = (EventListItemView) list.getAdapter().getView(i, null, list);
            order[i] = ((android.widget.TextView) row.findViewById(R.id.event_list_item_description)).getText().toString();
        }
        // Descriptions are "event " plus the engine index, so this is the nearest-first order
        // worked out from CalcDistance.
        assertEquals("[event 1, event 2, event 0]", java.util.Arrays.toString(order));

        // a tap opens the main map on that event (its event-information view), not the event map screen
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent map = shadowOf(screen).getNextStartedActivity();
        assertEquals(ActivityLauncher.POLNAV_MAP_CLASS_NAME, map.getComponent().getClassName());
        assertTrue(map.getBooleanExtra("event_poi_selected", false));
        // Position 0 holds engine event 1, so its longitude 121510000 is passed as the extra.
        assertEquals(121510000, map.getIntExtra("lngOfSelectedItem", 0));
    }

    /**
     * Builds one event in the shape filterEventJson reads, with an empty currLinks for the filter
     * to fill.
     */
    private static JSONObject event(String source, int type, String time, String desc) throws Exception {
        return new JSONObject().put("source", source).put("eventType", type).put("eventTime", time)
                .put("desc", desc).put("currLinks", new JSONObject());
    }
}
