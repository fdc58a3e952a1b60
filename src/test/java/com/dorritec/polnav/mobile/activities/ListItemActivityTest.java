/*
 * Checks, under Robolectric, that the list screen opened with the extras for the user's
 * itineraries shows its title in the action bar and closes when the bar's first action is clicked.
 * The screen is started with only two extras: the action bar title's string resource and the list
 * adapter context's name. The static findText helper searches a view tree for a TextView by its
 * text, and the other activity tests use it to find buttons, rows and dialog messages.
 */
package com.dorritec.polnav.mobile.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorritec.polnav.mobile.R;
import com.dorritec.polnav.mobile.adapters.ListItemAdapterContext;
import com.dorritec.polnav.mobile.AppStart;
import com.markupartist.android.widget.ActionBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ListItemActivityTest {

    /**
     * Depth-first, in child order, returning the first TextView whose text equals the given string
     * character by character, or null when none matches. contentEquals compares the characters
     * themselves, so styled text still matches plain text. A view that is neither a TextView nor a
     * ViewGroup ends its branch, and so does a null view.
     */
    static TextView findText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return (TextView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void actionBarShowsTheTitleAndRunsTheTappedAction() {
        // what the loading screen does before other screens open
        AppStart.ready();
        // the extras BasicActivity builds to open the user's itineraries
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ListItemActivity.class)
                .putExtra("TopActionBarId", R.string.itinerary_mine)
                .putExtra("list_item_adapter_context_name", ListItemAdapterContext.itineraryContextName);
        // setup() takes the activity through create, start, resume and visible, so the action bar
        // is built before the lookups below.
        ListItemActivity activity = Robolectric.buildActivity(ListItemActivity.class, intent).setup().get();

        ActionBar bar = activity.findViewById(R.id.basic_activity_actionbar);
        TextView title = findText(bar, activity.getString(R.string.itinerary_mine));
        // If no TextView in the bar carries the title, findText returns null and this line ends
        // the test with a NullPointerException instead of a failed assertion.
        assertEquals(View.VISIBLE, title.getVisibility());
        // isShown also needs every ancestor to be visible, so this checks more than the title's
        // own visibility.
        assertTrue(title.isShown());

        // the back button, the bar's first action, closes the screen
        assertFalse(activity.isFinishing());
        // The click goes to the bar's child at index 0, so the test depends on the back action
        // being the first child the bar lays out.
        bar.getChildAt(0).performClick();
        assertTrue(activity.isFinishing());
    }
}
