/*
 * Drives the vehicle-type screen under Robolectric in three cases: a motorcycle pick with no
 * planned route, the user-defined truck reached through the settings list once the truck purchase
 * is marked, and a vehicle change that plans a route again on a worker thread. Each test calls
 * AppStart.ready first and reads stored values back through SettingsJobsTest.saved. The route
 * flags on ShadowCRoutePlanner are static, so the @After hook clears them for the tests that
 * follow.
 */
package com.dorritec.polnav.mobile.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;

import com.dorritec.polnav.mobile.AppStart;
import com.dorritec.polnav.mobile.R;
import com.dorritec.polnav.mobile.app.PolnavAndroidApplication;
import com.dorritec.polnav.mobile.manager.PurchaseInfoManager;
import com.dorritec.polnav.mobile.nativestub.EngineShadows.ShadowCRoutePlanner;

import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VehicleTypeTest {

    @Test
    public void motorcycleConfirmedIsSavedAndTheTruckStaysOfferedOnlyWhenPaid() {
        AppStart.ready();
        // opened as the navi view's vehicle shortcut does, with no extras
        VehicleTypeActivity screen = Robolectric.buildActivity(VehicleTypeActivity.class).setup().get();
        // unpaid: the truck types are hidden
        assertEquals(View.GONE, screen.findViewById(R.id.n1_light_truck).getVisibility());

        // The confirm button is found by its label inside btn_layout rather than by id, so
        // renaming the string resource or nesting the button differently breaks this lookup before
        // any assert runs.
        screen.findViewById(R.id.vehicle_type_motor_125).performClick();
        View toolBar = screen.findViewById(R.id.btn_layout);
        ListItemActivityTest.findText(toolBar, screen.getString(R.string.confirm)).performClick();

        assertEquals("1", SettingsJobsTest.saved("vehicle_type"));
        // no route to recalculate: the screen closes with OK
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }

    @Test
    public void theUserDefinedTruckOpensItsFormAndIsSavedAs11() {
        AppStart.ready();
        // the truck navigation bought (the test's own call): Setting -> Vehicle settings offers the trucks
        PurchaseInfoManager.getInstance().getPurchaseInfo().findByUniqueName("tw_truck").getPrimaryItem().getPurchase().setFallback(1);
        ListItemActivity settings = SettingsJobsTest.openSettings();
        SettingsJobsTest.tap(settings, R.string.vehicles_setting);
        // Robolectric does not follow the settings screen's startActivity, so the intent it
        // recorded is taken with getNextStartedActivity and used to build the vehicle screen with
        // the same extras.
        VehicleTypeActivity screen = Robolectric.buildActivity(VehicleTypeActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
        screen.findViewById(R.id.truck_user_definition).performClick();
        ListItemActivityTest.findText(screen.findViewById(R.id.btn_layout), screen.getString(R.string.next)).performClick();

        // The form is built from the intent the Next button started, so it receives whatever
        // extras the vehicle screen put on it for the user-defined truck.
        TruckDetailDataActivity form = Robolectric.buildActivity(TruckDetailDataActivity.class, shadowOf(screen).getNextStartedActivity()).setup().get();
        assertTrue(ListItemActivityTest.findText(form.getWindow().getDecorView(), form.getString(R.string.truck_user_definition)) != null);
        assertEquals(View.VISIBLE, form.findViewById(R.id.truck_trailer_layout).getVisibility());
        ListItemActivityTest.findText(form.findViewById(R.id.truck_btn_layout), form.getString(R.string.confirm)).performClick();
        assertEquals("11", SettingsJobsTest.saved("truck_selected_type"));
    }

    /**
     * Both flags are static and live for the whole run, so leaving them true would make later
     * tests see a planned route.
     */
    @After public void noRoute() {
        ShadowCRoutePlanner.routable = ShadowCRoutePlanner.hasRoute = false;
    }

    @Test
    public void aChangedVehicleRecalculatesTheRoute() throws InterruptedException {
        AppStart.ready();
        ShadowCRoutePlanner.routable = ShadowCRoutePlanner.hasRoute = true; // a route planned for the car
        VehicleTypeActivity screen = Robolectric.buildActivity(VehicleTypeActivity.class).setup().get();
        screen.findViewById(R.id.vehicle_type_motor_250).performClick();
        ListItemActivityTest.findText(screen.findViewById(R.id.btn_layout), screen.getString(R.string.confirm)).performClick();
        assertEquals("2", SettingsJobsTest.saved("vehicle_type"));

        // the route is planned again (on the screen's worker thread); once done the map opens
        Intent next = null;
        // Polls at most 100 times, each round calling AppStart.run(100) and then checking for a
        // started activity; if the worker never starts one, next stays null and the test fails on
        // it below.
        for (int i = 0; i < 100 && next == null; i++) {
            AppStart.run(100);
            next = shadowOf(screen).getNextStartedActivity();
        }
        assertTrue(next.getBooleanExtra("map_home_action", false));
        assertEquals("2", SettingsJobsTest.saved("vehicle_type")); // kept: a failed route would restore the car
        // isRouteUpdated on the common configures shows the route was planned again after the
        // vehicle change.
        assertTrue(PolnavAndroidApplication.getInstance().getCommonConfigures().isRouteUpdated());
    }
}
