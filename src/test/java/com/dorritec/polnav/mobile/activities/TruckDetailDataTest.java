/*
 * Tests the truck detail screen for the user-defined truck type 11. Values are typed into the
 * number dialog that each row opens, out-of-range entries are refused while the dialog stays open,
 * and Confirm saves the settings in stored units. Leaving the screen first asks for confirmation.
 */
package com.dorritec.polnav.mobile.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.dorritec.polnav.mobile.AppStart;
import com.dorritec.polnav.mobile.R;
import com.dorritec.polnav.mobile.comm.AppConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class TruckDetailDataTest {

    /** The extras VehicleTypeActivity's Next action passes for the user-defined truck (11). */
    static TruckDetailDataActivity open() {
        // "show_check_box" is passed as the string "1", not as a number.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TruckDetailDataActivity.class)
                .putExtra("show_home_action", false).putExtra("show_back_action", false)
                .putExtra("show_cancel_button", false).putExtra(AppConstants.truckTypeKeyValue, 11)
                .putExtra("show_check_box", "1");
        return Robolectric.buildActivity(TruckDetailDataActivity.class, intent).setup().get();
    }

    /**
     * Works on the most recently shown dialog, so it must follow the tap that opens one. After a
     * refused entry that dialog is still the latest, so a second call retries in it.
     */
    static Dialog enter(String value) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.text_input_edit_text)).setText(value);
        dialog.findViewById(R.id.num_save_button).performClick();
        return dialog;
    }

    @Test
    public void dimensionsTrailerAndHazardsConfirmedAreSaved() {
        AppStart.ready();
        TruckDetailDataActivity screen = open();

        screen.findViewById(R.id.truck_length_layout).performClick();
        enter("0.5");   // below 1.00 m: refused, the dialog stays
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        enter("12");
        // Lengths are shown with two decimals: 12 is displayed as "12.00".
        assertEquals("12.00", ((TextView) screen.findViewById(R.id.truck_length_val)).getText().toString());

        screen.findViewById(R.id.truck_trailer_layout).performClick();
        // The trailer dialog stays open after the refusal, so the next entry goes into the same
        // dialog.
        enter("11");    // more than 10 trailers: refused
        enter("1");
        screen.findViewById(R.id.truck_hazardous_materials_explosives).performClick();

        ListItemActivityTest.findText(screen.findViewById(R.id.truck_btn_layout), screen.getString(R.string.confirm)).performClick();
        // Length is saved in centimetres: 12 m is 12 × 100 = "1200".
        assertEquals("1200", SettingsJobsTest.saved("truck_length_cm"));
        assertEquals("1", SettingsJobsTest.saved("truck_trailer_num"));
        assertEquals("1", SettingsJobsTest.saved("truck_hazard_material_1"));
        assertEquals("11", SettingsJobsTest.saved("truck_selected_type"));
        // Confirm finishes the screen with result code 1019, not RESULT_OK.
        assertEquals(1019, shadowOf(screen).getResultCode());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void leavingAsksFirst() {
        AppStart.ready();
        TruckDetailDataActivity screen = open();
        // Back alone does not finish the screen; only the dialog's confirm button does, and it
        // returns RESULT_OK.
        screen.onBackPressed();
        assertTrue(!screen.isFinishing());
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_button).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }
}
