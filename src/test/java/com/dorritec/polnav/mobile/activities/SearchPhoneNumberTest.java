/*
 * Opens the phone-number search from WhereToGoActivity and checks its number keyboard, the results
 * for a typed number, the map screen started from a result, and the list emptying as digits are
 * deleted. Each screen is built from the intent its predecessor started. The result list is laid
 * out again with SearchKeys.results after each change, so its adapter and rows are read fresh.
 */
package com.dorritec.polnav.mobile.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.dorritec.polnav.mobile.AppStart;
import com.dorritec.polnav.mobile.R;
import com.dorritec.polnav.mobile.activities.itinerary.WhereToGoActivity;
import com.dorritec.polnav.mobile.nativestub.EngineShadows;
import com.dorritec.polnav.mobile.views.CleanEditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Phone-number search from the where-to-go menu: digits typed on the number keyboard, a found place opened on the map. */
@RunWith(RobolectricTestRunner.class)
public class SearchPhoneNumberTest {

    /**
     * Runs after the test with no map names, so the Taiwan map installed below does not carry into
     * other tests.
     */
    @After
    public void removeMaps() {
        EngineShadows.ShadowCDbFinder.installMaps();
    }

    @Test
    public void typedNumberFindsAPlaceThatOpensOnTheMap() {
        EngineShadows.ShadowCDbFinder.installMaps("Taiwan");
        AppStart.ready();
        WhereToGoActivity menu = Robolectric.buildActivity(WhereToGoActivity.class).setup().get();
        menu.findViewById(R.id.phonenum).performClick();
        Intent open = shadowOf(menu).getNextStartedActivity();
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, open).setup().get();

        // the number keyboard: digits, delete and done only; an empty number finds nothing
        assertEquals(null, SearchKeys.key(search, "A"));
        ListView list = SearchKeys.results(search, R.id.search_activity_result_listview);
        assertEquals(0, list.getAdapter().getCount());

        // One key tap per digit, so the field and the list reflect four separate keystrokes.
        SearchKeys.type(search, "0223");
        CleanEditText field = search.findViewById(R.id.search_activity_clean_edit_text);
        assertEquals("0223", field.getEditTextInputValue());
        // Laid out again so the adapter count and rows reflect the typed number rather than the
        // empty list read earlier.
        list = SearchKeys.results(search, R.id.search_activity_result_listview);
        assertEquals(1, list.getAdapter().getCount());
        assertNotNull(ListItemActivityTest.findText(list, "Place 0223 1"));

        SearchKeys.tapRow(list, 0);
        Intent map = shadowOf(search).getNextStartedActivity();
        assertEquals(PolnavMapActivity.class.getName(), map.getComponent().getClassName());
        // getLongExtra defaults to 0, so a missing primary_key fails this check as well.
        assertTrue(map.getLongExtra("primary_key", 0) > 0);

        // deleting every digit empties the list again
        for (int i = 0; i < 4; i++) SearchKeys.tap(search, "Del");
        assertEquals("", field.getEditTextInputValue());
        assertEquals(0, SearchKeys.results(search, R.id.search_activity_result_listview).getAdapter().getCount());
    }
}
