/*
 * Steps through the first-run wizard's pager: picking a row on a page, moving with the tool bar's
 * Next and Prev buttons, and reading the summary page that lists each page's choice. Both helpers
 * idle the main looper after their click, so page switches and list updates are applied before the
 * asserts read the pager.
 */
package com.dorritec.polnav.mobile.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.dorritec.polnav.mobile.R;
import com.dorritec.polnav.mobile.app.MobileApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WizardActivityTest {

    /**
     * Looks only at direct TextView children of the wizard tool bar and matches their text exactly
     * against the label's string; a button nested deeper is not found, and the AssertionError
     * names the missing text.
     */
    private static void tap(WizardActivity activity, int label) {
        ViewGroup toolBar = activity.findViewById(R.id.wizard_activity_toolbar);
        String text = activity.getString(label);
        for (int i = 0; i < toolBar.getChildCount(); i++) {
            View child = toolBar.getChildAt(i);
            if (child instanceof TextView && text.contentEquals(((TextView) child).getText())) {
                child.performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no " + text + " button");
    }

    /** Taps the row showing this label on a page of the wizard. */
    private static void pick(ViewPager pager, String label) {
        TextView row = ListItemActivityTest.findText(pager, label);
        // The matched TextView is taken to be the ListView row itself, so this works only when the
        // label is the row's own view; performItemClick then goes through the list's item listener
        // as a real tap would.
        ListView list = (ListView) row.getParent();
        list.performItemClick(row, list.getPositionForView(row), 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pagesStepForwardAndBack() {
        // the loading screen opens the database (and with it the wizard's settings) before the wizard
        MobileApplication.getInstance().setupDatabase();
        WizardActivity activity = Robolectric.buildActivity(WizardActivity.class).setup().get();
        ViewPager pager = activity.findViewById(R.id.wizard_activity_pager);
        assertEquals(0, pager.getCurrentItem());

        // the first page is required: a voice is picked before Next moves on
        pick(pager, "English");
        tap(activity, R.string.next);
        assertEquals(1, pager.getCurrentItem());
        tap(activity, R.string.prev);
        assertEquals(0, pager.getCurrentItem());
    }

    @Test
    public void theSummaryListsTheChoiceOfEveryPage() {
        MobileApplication.getInstance().setupDatabase();
        WizardActivity activity = Robolectric.buildActivity(WizardActivity.class).setup().get();
        ViewPager pager = activity.findViewById(R.id.wizard_activity_pager);
        pick(pager, "Taiwanese");
        tap(activity, R.string.next);
        pick(pager, "Taiwan map");
        tap(activity, R.string.next);
        assertEquals(2, pager.getCurrentItem());  // the summary
        // Summary rows read as "key: value", with the setting name and the stored choice; the map
        // row shows its stored value map_taiwan_rm, not the label Taiwan map that was tapped.
        assertNotNull(ListItemActivityTest.findText(pager, "voice_language: Taiwanese"));
        assertNotNull(ListItemActivityTest.findText(pager, "purchase_free_map: map_taiwan_rm"));
    }
}
