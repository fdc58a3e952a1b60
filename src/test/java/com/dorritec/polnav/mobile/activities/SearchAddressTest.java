/*
 * Drives the address search screens under Robolectric and follows the started intents from screen
 * to screen until one opens the map screen. Each test installs a map through
 * EngineShadows.ShadowCDbFinder and readies the app with AppStart. It then builds the first screen
 * and rebuilds every next screen from the intent its predecessor started, read with
 * shadowOf(...).getNextStartedActivity(). Result lists are laid out with SearchKeys.results before
 * rows are read or tapped. Letters and digits go through the in-app keyboard, so each typed
 * character must be a key label on the keyboard showing at that moment. The chosen place is
 * checked through the map intent's primary_key extra, loaded back from the record DAO.
 */
package com.dorritec.polnav.mobile.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;

import com.dorritec.polnav.mobile.AppStart;
import com.dorritec.polnav.mobile.R;
import com.dorritec.polnav.mobile.activities.itinerary.CityRoadActivity;
import com.dorritec.polnav.mobile.activities.itinerary.InterestPoiFtsActivity;
import com.dorritec.polnav.mobile.app.MobileApplication;
import com.dorritec.polnav.mobile.app.PolnavAndroidApplication;
import com.dorritec.polnav.mobile.dao.PoiMarker;
import com.dorritec.polnav.mobile.nativestub.EngineShadows;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Address search from city and road to the map: a street, then its house number or its cross street (intersection). */
@RunWith(RobolectricTestRunner.class)
public class SearchAddressTest {

    /**
     * Runs after every test so a map installed by one test is not seen by the next. installMaps is
     * called with no map names here, and HomeActivityJobsTest.reset() is called too because the
     * third test starts the home screen.
     */
    @After
    public void removeMaps() {
        EngineShadows.ShadowCDbFinder.installMaps();
        HomeActivityJobsTest.reset();
    }

    @Test
    public void streetThenCrossStreetOpensTheIntersectionOnTheMap() {
        // The map is installed before AppStart.ready() and before any screen is built, so the
        // first screen's setup already sees it.
        EngineShadows.ShadowCDbFinder.installMaps("Taiwan");
        AppStart.ready();
        CityRoadActivity cityRoad = Robolectric.buildActivity(CityRoadActivity.class).setup().get();
        // results() lays the list out at 480 by 800 pixels first. This is needed because tapRow
        // takes the row from getChildAt, which holds only laid-out rows; row 2 is the intersection
        // entry.
        SearchKeys.tapRow(SearchKeys.results(cityRoad, R.id.city_road_activity_find_type_listview), 2); // intersection
        SearchActivity streets = Robolectric.buildActivity(SearchActivity.class, shadowOf(cityRoad).getNextStartedActivity()).setup().get();
        SearchKeys.tap(streets, "Mode");
        SearchKeys.type(streets, "MAIN");
        ListView list = SearchKeys.results(streets, R.id.search_activity_result_listview);
        // findText searches the whole list, so this checks only that some row shows the street,
        // not that it is row 1, the row tapped next.
        assertNotNull(ListItemActivityTest.findText(list, "MAIN Street"));
        SearchKeys.tapRow(list, 1);

        // the street's cross streets, each opening on the map
        Intent open = shadowOf(streets).getNextStartedActivity();
        // For an intersection the chosen street does not go to the map yet; it opens a second
        // SearchActivity that lists its cross streets.
        assertEquals(SearchActivity.class.getName(), open.getComponent().getClassName());
        SearchActivity crossStreets = Robolectric.buildActivity(SearchActivity.class, open).setup().get();
        list = SearchKeys.results(crossStreets, R.id.search_activity_result_listview);
        // Exactly two cross streets are expected for the chosen street in the installed map.
        assertEquals(2, list.getAdapter().getCount());
        assertNotNull(ListItemActivityTest.findText(list, "CROSS 2"));
        SearchKeys.tapRow(list, 1);
        Intent map = shadowOf(crossStreets).getNextStartedActivity();
        assertEquals(PolnavMapActivity.class.getName(), map.getComponent().getClassName());
        // getLongExtra returns the default 0 when primary_key is absent, so this fails both for a
        // missing key and for a non-positive one.
        assertTrue(map.getLongExtra("primary_key", 0) > 0);
    }

    @Test
    public void houseAddressThenHouseNumberOpensOnTheMap() {
        EngineShadows.ShadowCDbFinder.installMaps("Singapore"); // no address-point search: streets, then house numbers
        AppStart.ready();
        CityRoadActivity cityRoad = Robolectric.buildActivity(CityRoadActivity.class).setup().get();
        ListView findTypes = SearchKeys.results(cityRoad, R.id.city_road_activity_find_type_listview);
        // tapRow cannot be used here because row 3 lies past the laid-out rows, so getChildAt(3)
        // has no view. The row view is built from the adapter instead and clicked with position
        // and id 3.
        findTypes.performItemClick(findTypes.getAdapter().getView(3, null, findTypes), 3, 3); // house address, below the screen
        SearchActivity streets = Robolectric.buildActivity(SearchActivity.class, shadowOf(cityRoad).getNextStartedActivity()).setup().get();
        SearchKeys.type(streets, "MAIN");
        // Row 0 is the first street matching the typed letters; the later assertion expects it to
        // be MAIN Road.
        SearchKeys.tapRow(SearchKeys.results(streets, R.id.search_activity_result_listview), 0);

        // the street's house numbers on the number keyboard, done to the map
        SearchActivity houseNumber = Robolectric.buildActivity(SearchActivity.class, shadowOf(streets).getNextStartedActivity()).setup().get();
        SearchKeys.type(houseNumber, "12");
        // Done ends the number entry, and the number screen itself then starts the map screen.
        SearchKeys.tap(houseNumber, "Done");
        Intent map = shadowOf(houseNumber).getNextStartedActivity();
        assertEquals(PolnavMapActivity.class.getName(), map.getComponent().getClassName());
        // The marker is read back by the primary key carried in the intent. Its address joins road
        // and number: MAIN Road and 12 give "MAIN Road, 12".
        PoiMarker marker = PolnavAndroidApplication.getInstance().getRecordDao().load(map.getLongExtra("primary_key", 0));
        assertEquals("MAIN Road, 12", marker.getAddress());
    }

    /**
     * Reads the next intent started from the given screen, checks that it targets the expected
     * class, then builds and sets up that activity from it. Each call consumes one started intent,
     * so calls must follow the order in which screens were started.
     */
    private static <T extends android.app.Activity> T next(Class<T> type, android.app.Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    @Test
    public void aKeywordsRoadLeadsToAHouseNumberAndToACrossStreetOnTheMap() throws Exception {
        EngineShadows.ShadowCDbFinder.installMaps("Taiwan");
        // This test starts from the home screen, which is why the After step also calls
        // HomeActivityJobsTest.reset().
        HomeActivity map = HomeActivityJobsTest.startHome();
        new File(MobileApplication.mapRootPath + "Map/Taiwan").mkdirs(); // the map's full-text index
        long now = SystemClock.uptimeMillis();
        // Only an ACTION_DOWN at (5, 5) is dispatched on the find view; next() then checks that a
        // ListItemActivity was started from it.
        map.findViewById(R.id.navi_view_find).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        ListItemActivity menu = next(ListItemActivity.class, map);
        menu.findViewById(R.id.search_bar_edit_text).performClick();
        // The full-text screen is held as a ListItemActivity, which the assignment from next()
        // requires it to be.
        ListItemActivity search = next(InterestPoiFtsActivity.class, menu);
        ((EditText) search.findViewById(R.id.search_bar_edit_text)).setText("MAIN");
        // Results are read only after AppStart.run(10000), so the search set off by the typed text
        // has run first.
        AppStart.run(10000);
        ListView found = SearchKeys.results(search, R.id.list_item_activity_dragndroplistview);
        // Only the first laid-out row is searched, so MAIN Road must be the top result, which is
        // also the row tapped next.
        assertNotNull(ListItemActivityTest.findText(found.getChildAt(0), "MAIN Road"));
        SearchKeys.tapRow(found, 0);
        ListItemActivity address = next(ListItemActivity.class, search);

        // house address: the number typed on the app's keyboard, which opens with the first digits of 1-200
        SearchKeys.tapRow(SearchKeys.results(address, R.id.list_item_activity_dragndroplistview), 2);
        SearchActivity houseNumber = next(SearchActivity.class, address);
        // House numbers run from 1 to 200, and none of them starts with 0. So the 0 key carries
        // code 0 while the 1 key keeps its character code '1'.
        assertEquals(0, SearchKeys.key(houseNumber, "0").codes[0]); // masked
        assertEquals('1', SearchKeys.key(houseNumber, "1").codes[0]);
        SearchKeys.type(houseNumber, "12");
        SearchKeys.tap(houseNumber, "Done");
        Intent shown = shadowOf(houseNumber).getNextStartedActivity();
        assertEquals(PolnavMapActivity.class.getName(), shown.getComponent().getClassName());
        assertEquals("MAIN Road, 12", PolnavAndroidApplication.getInstance().getRecordDao().load(shown.getLongExtra("primary_key", 0)).getAddress());

        // intersection: the road's cross streets, one opened on the map
        SearchKeys.tapRow(SearchKeys.results(address, R.id.list_item_activity_dragndroplistview), 1);
        SearchActivity crossStreets = next(SearchActivity.class, address);
        ListView list = SearchKeys.results(crossStreets, R.id.search_activity_result_listview);
        assertNotNull(ListItemActivityTest.findText(list, "CROSS 2"));
        SearchKeys.tapRow(list, 1);
        // Any cross street will do here; only the class of the started screen is checked.
        assertEquals(PolnavMapActivity.class.getName(), shadowOf(crossStreets).getNextStartedActivity().getComponent().getClassName());
    }
}
