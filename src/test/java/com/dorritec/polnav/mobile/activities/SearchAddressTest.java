package com.dorritec.polnav.mobile.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.dorritec.polnav.mobile.AppStart;
import com.dorritec.polnav.mobile.R;
import com.dorritec.polnav.mobile.activities.itinerary.CityRoadActivity;
import com.dorritec.polnav.mobile.app.PolnavAndroidApplication;
import com.dorritec.polnav.mobile.dao.PoiMarker;
import com.dorritec.polnav.mobile.nativestub.EngineShadows;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Address search from city and road to the map: a street, then its house number or its cross street (intersection). */
@RunWith(RobolectricTestRunner.class)
public class SearchAddressTest {

    @After
    public void removeMaps() {
        EngineShadows.ShadowCDbFinder.installMaps();
    }

    @Test
    public void streetThenCrossStreetOpensTheIntersectionOnTheMap() {
        EngineShadows.ShadowCDbFinder.installMaps("Taiwan");
        AppStart.ready();
        CityRoadActivity cityRoad = Robolectric.buildActivity(CityRoadActivity.class).setup().get();
        SearchKeys.tapRow(SearchKeys.results(cityRoad, R.id.city_road_activity_find_type_listview), 2); // intersection
        SearchActivity streets = Robolectric.buildActivity(SearchActivity.class, shadowOf(cityRoad).getNextStartedActivity()).setup().get();
        SearchKeys.tap(streets, "Mode");
        SearchKeys.type(streets, "MAIN");
        ListView list = SearchKeys.results(streets, R.id.search_activity_result_listview);
        assertNotNull(ListItemActivityTest.findText(list, "MAIN Street"));
        SearchKeys.tapRow(list, 1);

        // the street's cross streets, each opening on the map
        Intent open = shadowOf(streets).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), open.getComponent().getClassName());
        SearchActivity crossStreets = Robolectric.buildActivity(SearchActivity.class, open).setup().get();
        list = SearchKeys.results(crossStreets, R.id.search_activity_result_listview);
        assertEquals(2, list.getAdapter().getCount());
        assertNotNull(ListItemActivityTest.findText(list, "CROSS 2"));
        SearchKeys.tapRow(list, 1);
        Intent map = shadowOf(crossStreets).getNextStartedActivity();
        assertEquals(PolnavMapActivity.class.getName(), map.getComponent().getClassName());
        assertTrue(map.getLongExtra("primary_key", 0) > 0);
    }

    @Test
    public void houseAddressThenHouseNumberOpensOnTheMap() {
        EngineShadows.ShadowCDbFinder.installMaps("Singapore"); // no address-point search: streets, then house numbers
        AppStart.ready();
        CityRoadActivity cityRoad = Robolectric.buildActivity(CityRoadActivity.class).setup().get();
        ListView findTypes = SearchKeys.results(cityRoad, R.id.city_road_activity_find_type_listview);
        findTypes.performItemClick(findTypes.getAdapter().getView(3, null, findTypes), 3, 3); // house address, below the screen
        SearchActivity streets = Robolectric.buildActivity(SearchActivity.class, shadowOf(cityRoad).getNextStartedActivity()).setup().get();
        SearchKeys.type(streets, "MAIN");
        SearchKeys.tapRow(SearchKeys.results(streets, R.id.search_activity_result_listview), 0);

        // the street's house numbers on the number keyboard, done to the map
        SearchActivity houseNumber = Robolectric.buildActivity(SearchActivity.class, shadowOf(streets).getNextStartedActivity()).setup().get();
        SearchKeys.type(houseNumber, "12");
        SearchKeys.tap(houseNumber, "Done");
        Intent map = shadowOf(houseNumber).getNextStartedActivity();
        assertEquals(PolnavMapActivity.class.getName(), map.getComponent().getClassName());
        PoiMarker marker = PolnavAndroidApplication.getInstance().getRecordDao().load(map.getLongExtra("primary_key", 0));
        assertEquals("MAIN Road, 12", marker.getAddress());
    }
}
