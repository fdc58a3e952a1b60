/*
 * Puts text on the clipboard, imports it, and for an accepted coordinate loads the PoiMarker whose
 * primary key the map intent carries to check its scaled numbers.
 */
package com.dorritec.polnav.mobile.activities.itinerary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.dorritec.polnav.mobile.AppStart;
import com.dorritec.polnav.mobile.R;
import com.dorritec.polnav.mobile.activities.PolnavMapActivity;
import com.dorritec.polnav.mobile.activities.SearchKeys;
import com.dorritec.polnav.mobile.dao.PoiMarker;
import com.dorritec.polnav.mobile.manager.DatabaseManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Coordinate entry: the clipboard import with its checks, the hemisphere buttons, and confirm to a marker on the map. */
@RunWith(RobolectricTestRunner.class)
public class CoordinateEntryTest {

    /**
     * Sets the text as the plain-text primary clip of the system clipboard, then presses the
     * import button, which reads it from there.
     */
    private static void paste(CoordinateActivity screen, String text) {
        ((ClipboardManager) screen.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("", text));
        screen.findViewById(R.id.btn_import_clipboard).performClick();
    }

    private static PoiMarker markerOpened(CoordinateActivity screen) {
        Intent map = shadowOf(screen).getNextStartedActivity();
        assertEquals(PolnavMapActivity.class.getName(), map.getComponent().getClassName());
        // A missing primary_key extra reads as 0 here.
        return DatabaseManager.getInstance().getRecordDao().load(map.getLongExtra("primary_key", 0));
    }

    @Test
    public void importedAndTypedCoordinatesOpenAMarker() {
        AppStart.ready();
        CoordinateActivity screen = Robolectric.buildActivity(CoordinateActivity.class).setup().get();
        String refused = screen.getString(R.string.incorrect_coordinate_format);

        // Both the origin and a latitude of 95.5, past 90, are refused with the same toast, and no
        // activity is started for either.
        paste(screen, "0, 0");
        assertEquals(refused, ShadowToast.getTextOfLatestToast());
        paste(screen, "95.5, 121.5");
        assertEquals(refused, ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getNextStartedActivity());

        // degrees, minutes and seconds, longitude first with its letter
        paste(screen, "121°30'0\"E 25°1'48\"N");
        PoiMarker imported = markerOpened(screen);
        // 121°30'0" is 121.5 degrees and is expected as 12150000; 25°1'48" is 25 + 1/60 + 48/3600
        // = 25.03 degrees, expected as 2503000, so both are held as degrees times 100000.
        assertEquals(Integer.valueOf(12150000), imported.getSortOrder());
        assertEquals(Integer.valueOf(2503000), imported.getPriority());

        // the southern hemisphere by its button, confirmed on the keyboard's done key
        screen.findViewById(R.id.coordinate_latitude_direction).performClick();
        SearchKeys.tap(screen, "Done");
        PoiMarker south = markerOpened(screen);
        assertEquals(Integer.valueOf(-2503000), south.getPriority());
    }
}
