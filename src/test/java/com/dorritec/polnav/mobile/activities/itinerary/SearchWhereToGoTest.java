/*
 * Checks that each entry of the where-to-go menu starts the expected activity and, for list
 * screens, passes the adapter context name that chooses the list shown. Voice search is tested
 * both without a speech recognizer, where a toast is expected, and with a recognizer result
 * delivered straight to onActivityResult.
 */
package com.dorritec.polnav.mobile.activities.itinerary;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.dorritec.polnav.mobile.AppStart;
import com.dorritec.polnav.mobile.R;
import com.dorritec.polnav.mobile.activities.GridItemActivity;
import com.dorritec.polnav.mobile.activities.ListItemActivity;
import com.dorritec.polnav.mobile.activities.SearchActivity;
import com.dorritec.polnav.mobile.adapters.ListItemAdapterContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The where-to-go menu: each entry opens the screen (and list) the code names. */
@RunWith(RobolectricTestRunner.class)
public class SearchWhereToGoTest {

    /**
     * Clicks the view with this id and returns the intent it started, or null if none; each call
     * takes the next started intent, so taps are checked one at a time.
     */
    private static Intent tap(WhereToGoActivity menu, int id) {
        menu.findViewById(id).performClick();
        return shadowOf(menu).getNextStartedActivity();
    }

    @Test
    public void eachEntryOpensItsScreen() {
        AppStart.ready();
        WhereToGoActivity menu = Robolectric.buildActivity(WhereToGoActivity.class).setup().get();

        // Periphery, coordinate and the search bar are checked by class only, history, phone and
        // photos by class and context name, and favorites and emergency by context name only.
        assertEquals(PeripheryActivity.class.getName(), tap(menu, R.id.periphery).getComponent().getClassName());
        Intent history = tap(menu, R.id.history);
        assertEquals(ListItemActivity.class.getName(), history.getComponent().getClassName());
        assertEquals(ListItemAdapterContext.recordContextName, history.getStringExtra("list_item_adapter_context_name"));
        assertEquals(ListItemAdapterContext.favoriteContextName, tap(menu, R.id.my_favorite).getStringExtra("list_item_adapter_context_name"));
        assertEquals(ListItemAdapterContext.emergencyListItemContextName, tap(menu, R.id.emergency).getStringExtra("list_item_adapter_context_name"));
        Intent phone = tap(menu, R.id.phonenum);
        assertEquals(SearchActivity.class.getName(), phone.getComponent().getClassName());
        assertEquals(ListItemAdapterContext.phoneNumberContextName, phone.getStringExtra("list_item_adapter_context_name"));
        Intent photos = tap(menu, R.id.gps_picture);
        assertEquals(GridItemActivity.class.getName(), photos.getComponent().getClassName());
        assertEquals(ListItemAdapterContext.pictureContextName, photos.getStringExtra("list_item_adapter_context_name"));
        assertEquals(CoordinateActivity.class.getName(), tap(menu, R.id.coordinate).getComponent().getClassName());
        assertEquals(InterestPoiFtsActivity.class.getName(), tap(menu, R.id.search_bar_edit_text).getComponent().getClassName());
    }

    @Test
    public void voiceSearchSearchesTheFirstResultOrToastsWithoutRecognizer() {
        AppStart.ready();
        WhereToGoActivity menu = Robolectric.buildActivity(WhereToGoActivity.class).setup().get();
        // checkActivities(true) makes startActivity resolve the intent against installed
        // activities; no recognizer is installed here, so the not-supported toast is expected.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        menu.findViewById(R.id.search_bar_voice_button).performClick();
        assertEquals(menu.getString(R.string.input_keyword_not_support_recognize_speech), ShadowToast.getTextOfLatestToast());

        Intent spoken = new Intent().putStringArrayListExtra(android.speech.RecognizerIntent.EXTRA_RESULTS,
                new java.util.ArrayList<>(java.util.Arrays.asList("Museum", "Muse")));
        // The result is delivered directly with the screen's recognition request code; only the
        // first candidate, Museum, is passed on as search_bar_input.
        menu.onActivityResult(1012, android.app.Activity.RESULT_OK, spoken); // the recognizer's answer
        Intent search = shadowOf(menu).getNextStartedActivity();
        assertEquals(InterestPoiFtsActivity.class.getName(), search.getComponent().getClassName());
        assertEquals("Museum", search.getStringExtra("search_bar_input"));
    }
}
