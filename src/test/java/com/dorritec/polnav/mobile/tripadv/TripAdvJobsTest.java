/*
 * Runs the hotel and restaurant guide screens against a local HTTP server that answers canned JSON
 * and images by path. The first test checks that opening the Find menu sends a request for the
 * image path to the server in polnav.server. The second registers two list pages, plus reviews and
 * a photo for one place. It then walks from the list to the next page on scroll, on to the detail
 * screen, and to the navigate button, which logs a row and opens the map. Each wait pumps the app
 * in short steps and ends as soon as the expected count or view state shows.
 */
package com.dorritec.polnav.mobile.tripadv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.dorritec.polnav.mobile.AppStart;
import com.dorritec.polnav.mobile.R;
import com.dorritec.polnav.mobile.activities.PolnavMapActivity;
import com.dorritec.polnav.mobile.activities.itinerary.WhereToGoActivity;
import com.dorritec.polnav.mobile.manager.DatabaseManager;
import com.dorritec.polnav.standin.LocalHttpServer;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The hotel and restaurant guide against its API stand-in: list, next page on scroll, detail with reviews, navigate. */
@RunWith(RobolectricTestRunner.class)
public class TripAdvJobsTest {
    /**
     * Path prefix that every API answer registered below shares.
     */
    private static final String API = "/api/partner/2.0/";
    private LocalHttpServer server;

    private final String unserved = System.getProperty("polnav.server");  // surefire's: a local port where nothing listens

    @Before public void setUp() throws Exception {
        server = new LocalHttpServer().start();
        System.setProperty("polnav.server", server.url());
        AppStart.ready();
    }

    @After public void tearDown() {
        System.setProperty("polnav.server", unserved);
        server.stop();
    }

    /**
     * Builds one place's JSON with coordinates as strings; only id, name and position differ
     * between places.
     */
    private static String place(String id, String name, String lat, String lng) {
        return "{\"location_id\":\"" + id + "\",\"name\":\"" + name + "\",\"rating\":\"4.5\",\"num_reviews\":\"12\","
                + "\"latitude\":\"" + lat + "\",\"longitude\":\"" + lng + "\",\"phone\":\"02-1234\","
                + "\"address_obj\":{\"address_string\":\"1 Pier Rd\"},\"cuisine\":[{\"localized_name\":\"Tea\"}]}";
    }

    @Test
    public void theFindMenuPreconnectsToTheGuidesImageHostThroughTheServerSetting() throws Exception {
        Robolectric.buildActivity(WhereToGoActivity.class).setup(); // Find: on resume it preconnects
        // Waits at most 50 rounds of 100 ms; any request ends the wait, and the assert then looks
        // for the image path among all received.
        for (int i = 0; i < 50 && server.received().isEmpty(); i++) AppStart.run(100);
        assertTrue(server.received().stream().anyMatch(r -> r.pathAndQuery.startsWith("/img/cdsi/partner/")));
    }

    @Test
    public void restaurantsArePagedAndAPlaceShowsItsReviewsAndIsNavigatedTo() throws Exception {
        // The path carries the intent's 25.03 and 121.5, so the list's request must match them as
        // written; paging.next points at page2 on this same server.
        server.put(API + "map/25.03,121.5/restaurants", "application/json", "{\"paging\":{\"next\":\""
                + server.url() + API + "page2\"},\"data\":[" + place("111", "Harbour Cafe", "25.04", "121.51") + ","
                + place("112", "Night Market", "25.05", "121.52") + "]}");
        // next is null on the second page, so the test data holds three places in all.
        server.put(API + "page2", "application/json", "{\"paging\":{\"next\":null},\"data\":["
                + place("113", "Tea House", "25.06", "121.53") + "]}");
        server.put(API + "location/111/reviews", "application/json", "{\"data\":[{\"title\":\"Great view\","
                + "\"text\":\"Fresh fish\",\"published_date\":\"2026-11-02T10:00:00\"}]}");
        server.put(API + "location/111/photos", "application/json", "{\"data\":[{\"images\":{\"large\":{\"url\":\""
                + server.url() + "/img/pier.png\"}}}]}");
        // A PNG from the app's own drawables serves as the photo, so the bytes decode as a real
        // image.
        server.put("/img/pier.png", "image/png", Files.readAllBytes(Paths.get("src/main/res/drawable/satellite_view_satellite_icon.png")));
        Intent list = new Intent(RuntimeEnvironment.getApplication(), TripAdvListActivity.class)
                .putExtra("tripAdv_lati", 25.03).putExtra("tripAdv_longi", 121.5);
        TripAdvListActivity activity = Robolectric.buildActivity(TripAdvListActivity.class, list).setup().get();
        ListView listView = activity.findViewById(R.id.tripadv_list_listview);
        // Four rows are header, two places and footer, so the wait ends once the first page is in.
        for (int i = 0; i < 50 && listView.getAdapter().getCount() < 4; i++) AppStart.run(200);
        listView.setSelection(3); // scrolled to the end, the list asks for the next page
        for (int i = 0; i < 50 && listView.getAdapter().getCount() < 5; i++) AppStart.run(200);

        // header + 3 places + footer
        assertEquals(5, listView.getAdapter().getCount());
        // The list request carries a key query parameter.
        assertTrue(server.received().stream().anyMatch(r -> r.pathAndQuery.contains("/restaurants?key=")));
        // Position 1 is the first place after the header, Harbour Cafe, whose id 111 has the
        // reviews and photo registered.
        shadowOf(listView).performItemClick(1);
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(TripAdvDetailActivity.class.getName(), detail.getComponent().getClassName());

        TripAdvDetailActivity place = Robolectric.buildActivity(TripAdvDetailActivity.class, detail).setup().get();
        ListView rows = place.findViewById(R.id.tripadv_detail_listview);
        // The count reaches 8 only once the reviews answer has arrived.
        for (int i = 0; i < 50 && rows.getAdapter().getCount() != 8; i++) AppStart.run(200);
        assertEquals(8, rows.getAdapter().getCount()); // seven fixed rows and the one review
        View photos = null; // the place's photo, fetched on its own, shows in the pager of the description row
        for (int i = 0; i < 50 && (photos == null || photos.getVisibility() != View.VISIBLE); i++) {
            AppStart.run(200);
            // Each round lays the list out again, so the description row's photo view can be found
            // after the adapter updates it.
            shadowOf(rows).populateItems();
            photos = rows.findViewById(R.id.tripadv_detail_description_photo_layout);
        }
        assertEquals(View.VISIBLE, photos.getVisibility());

        // The count is taken before the tap, so the assert below sees exactly one new log row.
        long logs = DatabaseManager.getInstance().getTripAdvisorLogDao().count();
        place.findViewById(R.id.tripadv_detail_navi_btn).performClick();
        assertEquals(logs + 1, DatabaseManager.getInstance().getTripAdvisorLogDao().count());
        Intent map = shadowOf(place).getNextStartedActivity();
        assertEquals(PolnavMapActivity.class.getName(), map.getComponent().getClassName());
        assertTrue(map.getExtras().getLong("primary_key") > 0);
    }
}
