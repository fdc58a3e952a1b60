/*
 * Opens the route functions menu from the map with a planned route and checks what each entry
 * starts or changes. HomeActivityJobsTest.goHome brings up the map, and the route planner shadow's
 * static hasRoute flag is set to true before the menu is built. The tap helper clicks an entry and
 * returns the intent it started, so each check sees only its own tap. List screens are told apart
 * by their adapter context extra and other screens by their component class. Simulation changes
 * the app's navigation mode and engine state, and the second test checks that stopping it resets
 * them.
 */
package com.dorritec.polnav.mobile.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.dorritec.polnav.mobile.AppStart;
import com.dorritec.polnav.mobile.R;
import com.dorritec.polnav.mobile.adapters.ListItemAdapterContext;
import com.dorritec.polnav.mobile.app.PolnavAndroidApplication;
import com.dorritec.polnav.mobile.comm.ActivityLauncher;

import com.dorritec.polnav.mobile.nativestub.EngineShadows;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RouteFunctionMenuTest {

    /**
     * Set by each test before any tap, because tap reads it.
     */
    private RouteFunctionActivity menu;

    /**
     * Calls the map tests' reset after every test, because the tests here change static state such
     * as the hasRoute flag and the navigation mode.
     */
    @After
    public void reset() {
        HomeActivityJobsTest.reset();
    }

    /** Taps the entry and returns the screen it opens. */
    private Intent tap(int id) {
        // getNextStartedActivity removes the intent it returns, so each tap sees only the screen
        // its own click opened, or null if the click started nothing.
        menu.findViewById(id).performClick();
        return shadowOf(menu).getNextStartedActivity();
    }

    @Test
    public void eachEntryOpensItsScreenOrActsOnTheRoute() throws Exception {
        HomeActivityJobsTest.goHome(); // the menu is opened from the map, with a route planned
        // Set after goHome and before the menu is built, so the menu is created with a route
        // planned.
        EngineShadows.ShadowCRoutePlanner.hasRoute = true;
        menu = Robolectric.buildActivity(RouteFunctionActivity.class).setup().get();

        Intent overview = tap(R.id.route_function_path_overview);
        // Overview goes back to the map with the best-fit flag set, so the whole route is shown.
        assertEquals(ActivityLauncher.POLNAV_MAP_CLASS_NAME, overview.getComponent().getClassName());
        assertTrue(overview.getBooleanExtra("map_best_fit_action", false));
        assertEquals(ActivityLauncher.TURN_LIST_CLASS_NAME, tap(R.id.route_function_intersection_checklist).getComponent().getClassName());
        // Entries that open list screens are recognised by the adapter context name they pass, not
        // by the screen's class.
        assertEquals(ListItemAdapterContext.routeOptionContextName,
                tap(R.id.route_function_route_option).getStringExtra("list_item_adapter_context_name"));
        assertEquals(ActivityLauncher.ITINERARY_DETAIL_CLASS_NAME, tap(R.id.route_function_itinerary_current).getComponent().getClassName());
        assertEquals(ListItemAdapterContext.itineraryContextName,
                tap(R.id.route_function_itinerary_mine).getStringExtra("list_item_adapter_context_name"));
        assertEquals(ActivityLauncher.FREEWAY_PAYMENT_CLASS_NAME, tap(R.id.route_function_freeway_payment).getComponent().getClassName());
        assertEquals(ListItemAdapterContext.routeScenicPointsContextName,
                tap(R.id.route_function_itinerary_route_scenicpoint).getStringExtra("list_item_adapter_context_name"));

        // simulate: the demo starts in navigation mode 1 and the map comes back
        Intent home = tap(R.id.route_function_simulate);
        assertEquals(ActivityLauncher.HOME_CLASS_NAME, home.getComponent().getClassName());
        PolnavAndroidApplication.CommonConfigures configures = PolnavAndroidApplication.getInstance().getCommonConfigures();
        // After simulate, the shared configures hold navigation mode 1.
        assertEquals(1, configures.getNaviMode());

        // bypass asks first
        menu.findViewById(R.id.route_function_bypass_waypoint).performClick();
        // The bypass question is shown after posted work runs, so the loop is given 200 ms before
        // the dialog is read.
        AppStart.run(200);
        assertNotNull(ListItemActivityTest.findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                menu.getString(R.string.bypass_waypoint_dialog_message)));

        // cancel route: navigation reset, back to the map
        assertEquals(ActivityLauncher.HOME_CLASS_NAME, tap(R.id.route_function_cancel).getComponent().getClassName());
    }

    @Test
    public void stopSimulationAfterGoingHomeEndsTheDemo() throws Exception {
        HomeActivityJobsTest.goHome();
        EngineShadows.ShadowCRoutePlanner.hasRoute = true;
        menu = Robolectric.buildActivity(RouteFunctionActivity.class).setup().get();
        tap(R.id.route_function_simulate);
        // Built again after simulate, so the menu is created while the simulation runs and shows
        // its stop entry.
        menu = Robolectric.buildActivity(RouteFunctionActivity.class).setup().get(); // the menu opened again while simulating
        assertEquals(View.VISIBLE, menu.findViewById(R.id.route_function_stopsimulate).getVisibility());

        assertEquals(ActivityLauncher.HOME_CLASS_NAME, tap(R.id.route_function_stopsimulate).getComponent().getClassName());
        PolnavAndroidApplication app = PolnavAndroidApplication.getInstance();
        // Stopping ends the engine's simulation, sets the navigation mode back to 0 and leaves no
        // active route.
        assertFalse(app.getNaviEngine().IsSimulate());
        assertEquals(0, app.getCommonConfigures().getNaviMode());
        assertFalse(app.getCommonConfigures().isRouteActive());
    }
}
