/*
 * Covers two features against the shadowed engine. The shoulder test adds one shoulder-opening
 * event with a given OpenTimeSpan to EventManager's alert list. It then reads the car's highway
 * position from the engine and runs HighwayShoulderChecker, which reports through a status holder,
 * an announcement callback and an opened flag. The panel test uses three shadows so the engine
 * lists two points ahead, with a camera only at km 1780, and checks that tapping a point in
 * HighwayInfoView plays the camera only after buyTraffic. tearDown empties the alert list, which
 * EventManager keeps across tests.
 */
package com.dorritec.polnav.mobile.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dorritec.polnav.mobile.AppStart;
import com.dorritec.polnav.mobile.R;
import com.dorritec.polnav.mobile.event.TrafficEventJobsTest;
import com.dorritec.polnav.mobile.jni.Polnav6;
import com.dorritec.polnav.mobile.jni.Polnav6.CNaviEngine;
import com.dorritec.polnav.mobile.nativestub.EngineShadows;
import com.dorritec.polnav.mobile.views.HighwayInfoView;
import com.dorritec.polnav.standin.LocalHttpServer;
import com.googlecode.javacpp.Pointer;
import com.googlecode.javacpp.WCharPointer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.internal.Ref;

/**
 * The shoulder-open check at the car's highway position. The engine stand-in places the car at km 0 of a road it
 * names "" (westbound or northbound), so the made-up shoulder sections lie there. And the highway panel: the next
 * highway points the engine gives, and a point's traffic camera played when tapped (traffic bought).
 */
@RunWith(RobolectricTestRunner.class)
public class HighwayInfoTest {
    @Before public void setUp() { AppStart.ready(); }

    @After public void tearDown() { EventManager.INSTANCE.getAlertEventList$mobile().clear(); }

    /**
     * Clears the alert list first so only the given span applies; the caller shares the event list
     * and status holder across calls, so announcements pile up.
     */
    private static boolean check(OpenTimeSpan span, List<String> events, Ref.ObjectRef<String> status) {
        EventManager.INSTANCE.getAlertEventList$mobile().clear();
        EventManager.INSTANCE.addOrUpdateEvent(new EventObject("路肩開放", "", false, 0, "", 0, 0L, 20, "tisv",
                Collections.singletonList(span)), e -> Unit.INSTANCE);
        Ref.BooleanRef opened = new Ref.BooleanRef();
        Polnav6.sdkHighwayInfo_S position = new Polnav6.sdkHighwayInfo_S();
        // The engine fills position with the car's road and km, which the checker compares with
        // the event's sections.
        EventManager.INSTANCE.getNaviSession().getNaviEngine().GetHighwayInfo(position);
        new HighwayShoulderChecker(status, opened, e -> { events.add(e); return Unit.INSTANCE; })
                .checkHighwayShoulder(position);
        // Returns this check's result; status.element and events keep whatever the checker wrote.
        return opened.element;
    }

    @Test
    public void shoulderOpensOnlyOnItsDaysWithinItsTimeWindow() {
        List<String> events = new ArrayList<>();
        Ref.ObjectRef<String> status = new Ref.ObjectRef<>();

        assertTrue(check(new OpenTimeSpan(127, 0, 2359), events, status)); // every day, all day
        assertEquals(Collections.singletonList("路肩開放限往出口"), events);
        assertTrue(status.element.startsWith("進入路肩開放路段"));
        assertFalse(check(new OpenTimeSpan(0, 0, 2359), events, status)); // on no day
        // A window that starts and ends at 2400 excludes every HHMM time of the day.
        assertFalse(check(new OpenTimeSpan(127, 2400, 2400), events, status)); // outside the window
        // The two closed checks add no announcement, so the list still holds only the first one.
        assertEquals(1, events.size());
    }

    /** The engine stand-in's next two highway points ahead on 國1南向, the first with a traffic camera. */
    @Implements(CNaviEngine.class)
    public static class NextPointsEngine extends EngineShadows.ShadowCNaviEngine {
        static String camera;
        /**
         * Succeeds without filling info; the NextPoints shadow supplies the points.
         */
        @Implementation protected boolean GetNextNHighwayInfo(Polnav6.sdkHighwayInfo_S info) { return true; }
        /**
         * Only km 1780 has a camera, and its URL comes from the static camera field the test sets.
         */
        @Implementation protected boolean GetNearestHighwayCCTVAtPosition(WCharPointer road, int km, float radius, WCharPointer url, WCharPointer id) {
            if (km == 1780) url.putString(camera);
            return km == 1780;
        }
    }

    @Implements(Polnav6.sdkHighwayInfo_S.class)
    public static class NextPoints extends EngineShadows.ShadowsdkHighwayInfo_S {
        @Implementation protected int numEvent() { return 2; }
        /**
         * i = 0 gives "清水服務區" at km 1780, 25 away, and i = 1 gives "台中系統" at km 1800, 45 away, so
         * only the first point finds a camera.
         */
        @Override @Implementation protected Polnav6.sdkHighwayNextNInfo_S nextEvent(int i) {
            // The point wraps no native memory; its Point shadow holds the values.
            Polnav6.sdkHighwayNextNInfo_S point = new Polnav6.sdkHighwayNextNInfo_S((Pointer) null);
            ((Point) Shadow.extract(point)).set(i == 0 ? "清水服務區" : "台中系統", 1780 + 20 * i, 25 + 20 * i);
            return point;
        }
    }

    @Implements(Polnav6.sdkHighwayNextNInfo_S.class)
    public static class Point extends EngineShadows.ShadowsdkHighwayNextNInfo_S {
        String name = "", road = "國1南向";
        int km, distance;
        void set(String name, int km, int distance) { this.name = name; this.km = km; this.distance = distance; }
        /**
         * Returns one character code per index and 0 past the end, the way a zero-terminated wide
         * string is read one element at a time.
         */
        @Implementation protected int name(int i) { return i < name.length() ? name.charAt(i) : 0; }
        @Implementation protected int realLocName(int i) { return i < road.length() ? road.charAt(i) : 0; }
        @Implementation protected int realLocKm() { return km; }
        @Implementation protected int value() { return distance; }
    }

    @Test
    @Config(shadows = {NextPointsEngine.class, NextPoints.class, Point.class})
    public void nextHighwayPointsAreListedAndACameraPlaysOnceTrafficIsBought() throws Exception {
        LocalHttpServer server = new LocalHttpServer().start();
        // Served as a stream so the camera view has something to request; only the request's path
        // is checked.
        server.put("/cctv/1", "multipart/x-mixed-replace", new byte[] {(byte) 0xFF, (byte) 0xD8, 1, (byte) 0xFF, (byte) 0xD9});
        // Set before refreshList so the camera lookup made while the list is built finds this URL.
        NextPointsEngine.camera = server.url() + "/cctv/1";
        Activity host = Robolectric.buildActivity(Activity.class).setup().get(); // the map's navigation layer holds the view
        HighwayInfoView view = new HighwayInfoView(host);
        host.setContentView(view);
        view.refreshList(0, 0);
        // Runs the app for 500 ms so the list that refreshList loads reaches the adapter.
        AppStart.run(500);
        RecyclerView list = view.findViewById(R.id.recycler_view);
        // A RecyclerView creates its view holders only during layout, so the list is measured and
        // laid out at 800 × 1200 before holders are looked up, and again after each refresh.
        Runnable layOut = () -> {
            list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 800, 1200);
        };
        layOut.run();
        assertEquals(2, list.getAdapter().getItemCount());
        TextView first = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.highway_title);
        assertEquals("清水服務區", first.getText().toString());
        // The camera icon shows for the point at km 1780.
        assertEquals(View.VISIBLE, list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.highway_cctv).getVisibility());

        list.findViewHolderForAdapterPosition(0).itemView.performClick(); // unpaid: no camera
        assertEquals("尚未訂閱", ShadowToast.getTextOfLatestToast());
        TrafficEventJobsTest.buyTraffic();
        // Gives the purchase time to settle before the list is rebuilt.
        AppStart.run(1000);
        view.refreshList(0, 0);
        AppStart.run(500);
        layOut.run();
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        // A tap after buying swaps the list for the camera view.
        assertEquals(View.VISIBLE, view.findViewById(R.id.highway_info_cctv_view).getVisibility());
        assertEquals(View.GONE, list.getVisibility());
        for (int i = 0; i < 100 && server.received().isEmpty(); i++) Thread.sleep(100); // the camera's stream is read
        // Polled in real time with Thread.sleep, up to 100 × 100 ms, rather than by running the
        // app.
        assertEquals("/cctv/1", server.received().get(0).pathAndQuery);
        server.stop();
    }
}
