package com.dorritec.polnav.mobile.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.dorritec.polnav.mobile.AppStart;
import com.dorritec.polnav.mobile.R;
import com.dorritec.polnav.mobile.activities.itinerary.CityRoadActivity;
import com.dorritec.polnav.mobile.keyboards.CandidateViewContainer;
import com.dorritec.polnav.mobile.nativestub.EngineShadows;
import com.dorritec.polnav.mobile.views.CleanEditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The in-app keyboards of the street search (city and road, street centre): the country's keyboard first,
 * the mode key to the alphabet, symbols with masked keys, candidates, the done key, and the country's
 * keyboard after a country change through the quick action.
 */
@RunWith(RobolectricTestRunner.class)
public class KeyboardSearchTest {

    @After
    public void removeMaps() {
        EngineShadows.ShadowCDbFinder.installMaps();
    }

    @Test
    public void typingOnEachKeyboardSearchesStreets() {
        EngineShadows.ShadowCDbFinder.installMaps("Taiwan", "Thailand");
        AppStart.ready();
        CityRoadActivity cityRoad = Robolectric.buildActivity(CityRoadActivity.class).setup().get();
        ListView findTypes = SearchKeys.results(cityRoad, R.id.city_road_activity_find_type_listview);
        SearchKeys.tapRow(findTypes, 1); // street centre
        Intent open = shadowOf(cityRoad).getNextStartedActivity();
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, open).setup().get();
        CleanEditText field = search.findViewById(R.id.search_activity_clean_edit_text);

        // Taiwan: zhuyin first
        SearchKeys.tap(search, "ㄅ");
        assertEquals("ㄅ", field.getEditTextInputValue());
        SearchKeys.tap(search, "Del");
        assertEquals("", field.getEditTextInputValue());

        // the mode key leads to the alphabet (in capitals)
        SearchKeys.tap(search, "Mode");
        SearchKeys.type(search, "MAIN");
        assertEquals("MAIN", field.getEditTextInputValue());
        CandidateViewContainer candidates = search.findViewById(R.id.cdvContainer);
        assertEquals(View.VISIBLE, candidates.getVisibility());
        ListView results = SearchKeys.results(search, R.id.search_activity_result_listview);
        assertEquals(2, results.getAdapter().getCount());
        assertNotNull(ListItemActivityTest.findText(results, "MAIN Road"));

        // symbols: keys no street name continues with are masked (code 0)
        SearchKeys.tap(search, "123");
        assertEquals(0, SearchKeys.key(search, "@").codes[0]);
        assertEquals('1', SearchKeys.key(search, "1").codes[0]);

        // done hides the keyboard
        SearchKeys.tap(search, "Done");
        assertEquals(View.GONE, search.findViewById(R.id.polstar_keyboard_view).getVisibility());

        // a country change through the city-and-road screen's quick action brings that country's keyboard (Thai)
        cityRoad.quickActionBar.show(findTypes);
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ListItemActivityTest.findText(popup, "thailand").performClick();
        SearchKeys.tapRow(SearchKeys.results(cityRoad, R.id.city_road_activity_find_type_listview), 1);
        search = Robolectric.buildActivity(SearchActivity.class, shadowOf(cityRoad).getNextStartedActivity()).setup().get();
        assertNull(SearchKeys.key(search, "ㄅ"));
        SearchKeys.tap(search, "ก");
        assertEquals("ก", ((CleanEditText) search.findViewById(R.id.search_activity_clean_edit_text)).getEditTextInputValue());
    }
}
