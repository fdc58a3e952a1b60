/*
 * Walks the engine's point-of-interest searches under Robolectric. One path is the nearby search
 * from WhereToGoActivity through category, sub-category and result screens, with the brand filter
 * and a search within those results. The other is the full-text search from the menu's search bar,
 * whose results open a place or a road's street centre on the map. Each screen is built from the
 * intent the previous one started, with its class checked first by open(). The two full-text tests
 * share searchLinFamily, which installs the map, creates its full-text folder and types the query
 * before results are read.
 */
package com.dorritec.polnav.mobile.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dorritec.polnav.mobile.AppStart;
import com.dorritec.polnav.mobile.R;
import com.dorritec.polnav.mobile.app.MobileApplication;
import com.dorritec.polnav.mobile.app.PolnavAndroidApplication;
import com.dorritec.polnav.mobile.dao.PoiMarker;
import com.dorritec.polnav.mobile.activities.itinerary.InterestPoiFtsActivity;
import com.dorritec.polnav.mobile.activities.itinerary.PeripheryActivity;
import com.dorritec.polnav.mobile.activities.itinerary.PeripheryResultActivity;
import com.dorritec.polnav.mobile.activities.itinerary.WhereToGoActivity;
import com.dorritec.polnav.mobile.nativestub.EngineShadows;
import com.dorritec.polnav.mobile.views.CleanEditText;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The engine's POI searches from the where-to-go menu: nearby by category, sub-category and brand; full text. */
@RunWith(RobolectricTestRunner.class)
public class SearchPoiTest {

    /**
     * Runs after every test with no map names, so the map each test installs is gone before the
     * next one starts.
     */
    @After
    public void removeMaps() {
        EngineShadows.ShadowCDbFinder.installMaps();
    }

    /**
     * Takes the intent the given screen started, checks its target class, then builds and sets up
     * that activity. Each started intent is handed out once, so calls must follow the order in
     * which screens were started.
     */
    private static <T extends android.app.Activity> T open(Class<T> type, android.app.Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    /**
     * ListItemActivity screens keep their results in the drag-and-drop list view. It is laid out
     * through SearchKeys.results so its rows can be tapped.
     */
    private static ListView list(android.app.Activity screen) {
        return SearchKeys.results(screen, R.id.list_item_activity_dragndroplistview);
    }

    @Test
    public void nearbyByCategorySubCategoryAndBrandThenWithinTheResults() throws InterruptedException {
        EngineShadows.ShadowCDbFinder.installMaps("Taiwan_RM");
        AppStart.ready();
        WhereToGoActivity menu = Robolectric.buildActivity(WhereToGoActivity.class).setup().get();
        menu.findViewById(R.id.periphery).performClick();
        ListItemActivity categories = open(PeripheryActivity.class, menu);
        assertEquals(2, list(categories).getAdapter().getCount());
        SearchKeys.tapRow(list(categories), 1); // gas station: its sub-categories
        ListItemActivity subCategories = open(ListItemActivity.class, categories);
        SearchKeys.tapRow(list(subCategories), 9); // the sub-category with fuel brands
        PeripheryResultActivity results = open(PeripheryResultActivity.class, subCategories);
        // With the brand sub-category chosen, the result screen lists two places before any brand
        // is picked.
        assertEquals(2, list(results).getAdapter().getCount());

        // the brand strip: all brands, then one brand's places
        LinearLayout brands = (LinearLayout) ((ViewGroup) results.findViewById(R.id.horizontal_scroll_view)).getChildAt(0);
        assertEquals(View.VISIBLE, results.findViewById(R.id.brand_list_view_layout).getVisibility());
        // There are three children. Child 0 shows every brand's places again and child 1 narrows
        // the list to one brand, as the counts of 1 and 2 below show.
        assertEquals(3, brands.getChildCount());
        brands.getChildAt(1).performClick();
        assertEquals(1, list(results).getAdapter().getCount());
        brands.getChildAt(0).performClick();
        assertEquals(2, list(results).getAdapter().getCount());

        // the search within these results, by the action bar's search button, to a place on the map
        lastButton(results.findViewById(R.id.basic_activity_actionbar)).performClick();
        SearchActivity search = open(SearchActivity.class, results);
        // The search screen starts out listing the two results it searches within.
        assertEquals(2, SearchKeys.results(search, R.id.search_activity_result_listview).getAdapter().getCount());
        // the free keyboard: the device's own, typing into the field
        ((CleanEditText) search.findViewById(R.id.search_activity_clean_edit_text)).getEditText().setText("GAS");
        // The list is read only after AppStart.run(300), so the search set off by the text change
        // has run.
        AppStart.run(300);
        ListView found = SearchKeys.results(search, R.id.search_activity_result_listview);
        // Only one of the two places matches the typed text.
        assertEquals(1, found.getAdapter().getCount());
        assertNotNull(ListItemActivityTest.findText(found, "Place GAS 1"));
        SearchKeys.tapRow(found, 0);
        Intent map = shadowOf(search).getNextStartedActivity();
        assertEquals(PolnavMapActivity.class.getName(), map.getComponent().getClassName());
        assertTrue(map.getLongExtra("primary_key", 0) > 0);
    }

    /** The where-to-go menu's search bar: the full-text search screen, "Lin Family" typed and answered. */
    private static InterestPoiFtsActivity searchLinFamily() throws InterruptedException {
        // Installs the map and readies the app itself, so the tests that call this need no setup
        // of their own.
        EngineShadows.ShadowCDbFinder.installMaps("Taiwan");
        AppStart.ready();
        new File(MobileApplication.mapRootPath + "Map/Taiwan").mkdirs(); // the map's full-text index
        WhereToGoActivity menu = Robolectric.buildActivity(WhereToGoActivity.class).setup().get();
        menu.findViewById(R.id.search_bar_edit_text).performClick();
        InterestPoiFtsActivity search = open(InterestPoiFtsActivity.class, menu);
        // Nothing is listed before a query is typed.
        assertEquals(0, list(search).getAdapter().getCount());

        ((EditText) search.findViewById(R.id.search_bar_edit_text)).setText("Lin Family");
        AppStart.run(10000);
        return search;
    }

    @Test
    public void fullTextSearchFindsAPlaceThatOpensOnTheMap() throws InterruptedException {
        InterestPoiFtsActivity search = searchLinFamily();
        ListView found = list(search);
        // Three results for the query; row 2 is tapped and expected to open the hall whose name is
        // checked on the map screen.
        assertEquals(3, found.getAdapter().getCount());
        assertNotNull(ListItemActivityTest.findText(found, "Lin Family Hall"));
        SearchKeys.tapRow(found, 2);
        Intent map = shadowOf(search).getNextStartedActivity();
        assertEquals(PolnavMapActivity.class.getName(), map.getComponent().getClassName());
        // the map's place view: the place's own name and position
        PolnavMapActivity place = Robolectric.buildActivity(PolnavMapActivity.class, map).setup().get();
        assertEquals("Lin Family Hall", ((TextView) place.findViewById(R.id.map_view_point_info_text)).getText().toString());
        // The coordinate text gives longitude, then latitude, each with five decimals and a degree
        // sign.
        assertEquals("E121.50302\u00b0 , N25.03000\u00b0",
                ((TextView) place.findViewById(R.id.map_view_more_option_coordinate_text)).getText().toString());
    }

    @Test
    public void fullTextRoadOpensItsStreetCentreOnTheMap() throws InterruptedException {
        InterestPoiFtsActivity search = searchLinFamily();
        SearchKeys.tapRow(list(search), 0); // "Lin Family Road": street centre, intersection, house address
        ListItemActivity road = open(ListItemActivity.class, search);
        // Row 0 of the road's screen is its street centre, whose marker address is just the road
        // name.
        SearchKeys.tapRow(list(road), 0);
        Intent map = shadowOf(road).getNextStartedActivity();
        assertEquals(PolnavMapActivity.class.getName(), map.getComponent().getClassName());
        PoiMarker centre = PolnavAndroidApplication.getInstance().getRecordDao().load(map.getLongExtra("primary_key", 0));
        assertEquals("Lin Family Road", centre.getAddress());
    }

    /**
     * Depth-first search that returns the last ImageButton met, since each later match overwrites
     * last. It returns null when the tree has none.
     */
    private static View lastButton(View view) {
        View last = view instanceof ImageButton ? view : null;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = lastButton(((ViewGroup) view).getChildAt(i));
                if (found != null) last = found;
            }
        }
        return last;
    }
}
