/*
 * Plans routes and itineraries from the map screen and checks the screens that follow. select
 * copies a named record into the map's selected place. answer opens the question of how to route
 * there and taps the chosen option. The planner's native calls are answered by EngineShadows, and
 * two tests replace some of its methods with shadows declared here through @Config. The shadows'
 * static fields carry values between the screen and the test. The tests cover inserting a place
 * into an itinerary and the limit of 21 destinations, picking one of several planned routes, a
 * detour distance from a seek bar, and turn list and trip info rows that follow guidance updates.
 */
package com.dorritec.polnav.mobile.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dorritec.polnav.mobile.AppStart;
import com.dorritec.polnav.mobile.R;
import com.dorritec.polnav.mobile.activities.itinerary.AlternateRoadActivity;
import com.dorritec.polnav.mobile.activities.itinerary.ItineraryDetailActivity;
import com.dorritec.polnav.mobile.activities.itinerary.ItineraryInsertDestinationEditActivity;
import com.dorritec.polnav.mobile.activities.itinerary.TurnListActivity;
import com.dorritec.polnav.mobile.adapters.ListItemAdapterContext;
import com.dorritec.polnav.mobile.app.PolnavAndroidApplication;
import com.dorritec.polnav.mobile.comm.ActivityLauncher;
import com.dorritec.polnav.mobile.dao.PoiMarker;
import com.dorritec.polnav.mobile.dao.RecordDao;
import com.dorritec.polnav.mobile.jni.Polnav6.CRoutePlanner;
import com.dorritec.polnav.mobile.jni.Polnav6;
import com.dorritec.polnav.mobile.manager.DatabaseManager;
import com.dorritec.polnav.mobile.manager.ItineraryManager;
import com.dorritec.polnav.mobile.manager.ListenerManager;
import com.dorritec.polnav.mobile.manager.MultiRouteManager;
import com.dorritec.polnav.mobile.nativestub.EngineShadows;
import com.googlecode.javacpp.WCharPointer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

/** Itineraries and routes planned from the map: insert a place, several routes, detour, turn list. */
@RunWith(RobolectricTestRunner.class)
public class RoutePlanningJobsTest {

    /**
     * Calls the map tests' reset after each test, because the tests change the itinerary, the
     * planner's hasRoute flag and other shared state.
     */
    @After
    public void reset() {
        HomeActivityJobsTest.reset();
    }

    /** The map's selected place: a found place's record copied into the selection, as the map does (request 1005). */
    private static PoiMarker select(HomeActivity map, String name, int longitude, int latitude) {
        // Fills the map's own selected record from the named record the application finds or
        // creates, and returns that record.
        PoiMarker place = map.getMapView().getSelectedRecord();
        place.copyFrom(PolnavAndroidApplication.getInstance().findOrCreateNamedRecord(name, 5, longitude, latitude));
        return place;
    }

    /** Asks how to route to the selected place and taps the answer. */
    private static void answer(HomeActivity map, int option) throws InterruptedException {
        // Shows the question the map asks before routing, then clicks the row with the option's
        // text. The 200 ms run lets the work that choice posts take place before the caller checks
        // the result.
        MultiRouteManager.getInstance().showNaviStartScreen(map);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListItemActivityTest.findText(dialog.getWindow().getDecorView(), map.getString(option)).performClick();
        AppStart.run(200);
    }

    @Test
    public void aPlaceOnTheMapIsInsertedIntoTheItineraryOfAtMost21() throws Exception {
        HomeActivity map = HomeActivityJobsTest.startHome();
        // The itinerary holds Home before Market is inserted.
        ItineraryManager.getInstance().appendRecordToItinerary(select(map, "Home", 121500000, 25000000)); // the itinerary holds Home
        select(map, "Market", 121510000, 25010000);
        answer(map, R.string.itinerary_modify);

        Intent insert = shadowOf(map).getNextStartedActivity();
        assertEquals(ItineraryInsertDestinationEditActivity.class.getName(), insert.getComponent().getClassName());
        // The inserted place is also the itinerary manager's current record and has a row in the
        // record table.
        assertEquals("Market", ItineraryManager.getInstance().getCurrentRecord().getAddress()); // kept in the history
        assertNotNull(DatabaseManager.getInstance().getRecordDao().queryBuilder().where(RecordDao.Properties.name.eq("Market")).unique());
        ItineraryInsertDestinationEditActivity screen = Robolectric.buildActivity(ItineraryInsertDestinationEditActivity.class, insert).setup().get();
        ListView list = screen.findViewById(R.id.list_item_activity_dragndroplistview);
        // populateItems lays out the list's rows, so getChildAt returns real rows instead of null.
        shadowOf(list).populateItems();
        // Two rows: Market, the place being inserted, first, then Home.
        assertEquals(2, list.getAdapter().getCount()); // the new place before the itinerary's Home
        assertNotNull(ListItemActivityTest.findText(list.getChildAt(0), "Market"));

        // an itinerary of 21 destinations takes no more
        for (int i = 1; i < 21; i++) ItineraryManager.getInstance().appendRecordToItinerary(select(map, "Stop " + i, 121500000 + i * 1000, 25000000));
        select(map, "Park", 121520000, 25020000);
        answer(map, R.string.itinerary_modify);
        // With 21 destinations the modify answer starts no screen, and the dialog below explains
        // why.
        assertNull(shadowOf(map).getNextStartedActivity());
        assertNotNull(ListItemActivityTest.findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                map.getString(R.string.dialog_itinerary_can_not_add_dest)));
    }

    @Test
    public void multiRoutePlanningListsTheRoutesAndTakesTheChosenOne() throws Exception {
        HomeActivity map = HomeActivityJobsTest.startHome();
        // The current style is saved so the last line can put it back, because the config outlives
        // the test.
        String style = PolnavAndroidApplication.getInstance().findConfig("route_plan_style").getValue();
        PolnavAndroidApplication.getInstance().setConfigValue("route_plan_style", "7"); // the multi-route plan style
        select(map, "Market", 121510000, 25010000);
        answer(map, R.string.itinerary_replace);
        // The routes are planned on the map's worker thread, so the test runs 2000 ms before
        // looking for the picker.
        AppStart.run(2000); // planned on the map's worker thread

        Intent picker = shadowOf(map).getNextStartedActivity();
        assertTrue(picker.getBooleanExtra("map_multi_route_mode", false));
        PolnavMapActivity routes = Robolectric.buildActivity(PolnavMapActivity.class, picker).setup().get();
        assertNotNull(ListItemActivityTest.findText(routes.findViewById(R.id.map_view_multi_route_view_1), "10min"));
        assertNotNull(ListItemActivityTest.findText(routes.findViewById(R.id.map_view_multi_route_view_2), "20min"));
        // The second route view is chosen before starting navigation, and the preview index
        // checked below is zero-based, so it reads 1.
        routes.findViewById(R.id.map_view_multi_route_view_2).performClick();
        routes.findViewById(R.id.map_view_start_navi_button).performClick();

        assertEquals(1, MultiRouteManager.getInstance().getPreviewRouteIndex());
        // The chosen route is the planner's route, and starting navigation returns to the map.
        assertTrue(PolnavAndroidApplication.getInstance().getRoutePlanner().HasRoute()); // the chosen route is the route
        assertEquals(ActivityLauncher.HOME_CLASS_NAME, shadowOf(routes).getNextStartedActivity().getComponent().getClassName());
        PolnavAndroidApplication.getInstance().setConfigValue("route_plan_style", style); // as it was
    }

    /** The planner stand-in with one leg ahead, 8000 m to its waypoint, keeping the distance of the last detour asked. */
    @Implements(CRoutePlanner.class)
    public static class DetourPlanner extends EngineShadows.ShadowCRoutePlanner {
        /**
         * Static so the test can read what the screen asked for; -1 means DetourByCar has not been
         * called.
         */
        static int detour = -1;
        @Implementation protected int GetItineraryCount() { return 1; }
        /**
         * Only the distance is filled, with 8000 metres, which the screen shows as "8 km".
         */
        @Implementation protected void GetTripInfo2(int leg, WCharPointer distance, WCharPointer time, WCharPointer arriving, WCharPointer total) { distance.putString("8000"); }
        /**
         * Records the requested distance and reports success, so the screen goes on to open the
         * map.
         */
        @Implementation protected boolean DetourByCar(int metres) { detour = metres; return true; }
    }

    @Test
    @Config(shadows = DetourPlanner.class)
    public void aDetourTakesTheDistanceChosenOnTheSeekBar() {
        AppStart.ready();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AlternateRoadActivity.class).putExtra("TopActionBarId", R.string.event_detour);
        AlternateRoadActivity screen = Robolectric.buildActivity(AlternateRoadActivity.class, intent).setup().get();
        // The 8000 m from GetTripInfo2 becomes "8 km" on the screen.
        assertEquals("8 km", ((TextView) screen.findViewById(R.id.alternate_distance)).getText().toString());
        ((SeekBar) screen.findViewById(R.id.verticalSeekbar)).setProgress(25);
        // With 8000 m to the waypoint, a progress of 25 is shown as 2km. The route button then
        // passes the same distance in metres, 2000, to DetourByCar.
        assertEquals("2km", ((TextView) screen.findViewById(R.id.alternate_road_progress_value)).getText().toString());
        screen.findViewById(R.id.alternate_road_route_btn).performClick();

        assertEquals(2000, DetourPlanner.detour);
        assertEquals(ActivityLauncher.HOME_CLASS_NAME, shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    /** The planner stand-in in guidance: one turn ahead, the next turn and the leg's end both the given metres away. */
    @Implements(CRoutePlanner.class)
    public static class GuidancePlanner extends EngineShadows.ShadowCRoutePlanner {
        /**
         * Read on each call, so the test changes it to move the car, and both methods report the
         * new value on their next call.
         */
        static String metres = "1200";
        @Implementation protected int GetTurnInfoCount() { return 1; }
        /**
         * The distance to the next turn and the leg's distance both come from metres with unit
         * "m", so the turn list and the trip info show the same "1200m".
         */
        @Implementation protected void GetDistToTurn(Polnav6.sdkTurnInfoId turn, WCharPointer value, WCharPointer unit) { value.putString(metres); unit.putString("m"); }
        @Implementation protected void GetTripInfo2(int leg, WCharPointer distance, WCharPointer unit, WCharPointer arriving, WCharPointer total) { distance.putString(metres); unit.putString("m"); }
    }

    /** The screen's list, laid out again; its first row's texts. */
    private static android.view.View firstRow(android.app.Activity screen) {
        ListView list = screen.findViewById(R.id.list_item_activity_dragndroplistview);
        shadowOf(list).populateItems();
        return list.getChildAt(0);
    }

    @Test
    @Config(shadows = GuidancePlanner.class)
    public void theTurnListAndTripInfoFollowTheGuidance() throws Exception {
        HomeActivity map = HomeActivityJobsTest.startHome();
        ItineraryManager.getInstance().appendRecordToItinerary(select(map, "Market", 121510000, 25010000));
        // Set after Market is added to the itinerary, so both screens below are built with a
        // planned route and guidance.
        EngineShadows.ShadowCRoutePlanner.hasRoute = true; // guided along the planned route
        // the extras the route functions screen passes
        Intent turns = new Intent(RuntimeEnvironment.getApplication(), TurnListActivity.class).putExtra("TopActionBarId", R.string.trip_list)
                .putExtra("list_item_adapter_context_name", ListItemAdapterContext.directionWithEventContextName);
        Intent trip = new Intent(RuntimeEnvironment.getApplication(), ItineraryDetailActivity.class).putExtra("TopActionBarId", R.string.itinerary_current)
                .putExtra("is_editing", false).putExtra("list_item_adapter_context_name", ListItemAdapterContext.itineraryDestinationContextName);
        // Both screens are built before the guidance update, so both are alive to receive it.
        TurnListActivity turnList = Robolectric.buildActivity(TurnListActivity.class, turns).setup().get();
        ItineraryDetailActivity tripInfo = Robolectric.buildActivity(ItineraryDetailActivity.class, trip).setup().get();
        assertNotNull(ListItemActivityTest.findText(firstRow(turnList), "1200m"));
        assertNotNull(ListItemActivityTest.findText(firstRow(tripInfo), "1200m"));

        GuidancePlanner.metres = "800"; // the car moved on
        // After notifyGuidable, both first rows, laid out again, show the 800m the shadow now
        // reports.
        ListenerManager.getInstance().notifyGuidable(); // the engine's guidance callback
        assertNotNull(ListItemActivityTest.findText(firstRow(turnList), "800m"));
        assertNotNull(ListItemActivityTest.findText(firstRow(tripInfo), "800m"));
    }

    @Test
    public void aPlannedRoutesTurnListShowsItsArrival() throws Exception {
        HomeActivity map = HomeActivityJobsTest.goHome();
        EngineShadows.ShadowCRoutePlanner.hasRoute = true; // the planned route, straight to home
        // Tapping the map's turn info starts the turn list, and the test builds it from the very
        // intent that was started.
        map.findViewById(R.id.map_navi_turn_info_layout).performClick();
        Intent turns = shadowOf(map).getNextStartedActivity();
        assertEquals(TurnListActivity.class.getName(), turns.getComponent().getClassName());
        TurnListActivity turnList = Robolectric.buildActivity(TurnListActivity.class, turns).setup().get();
        ListView list = turnList.findViewById(R.id.list_item_activity_dragndroplistview);
        shadowOf(list).populateItems();
        // Neither planner shadow declared above is configured for this test. The list has one row,
        // the arrival, showing 1.2km and 2min.
        assertEquals(1, list.getAdapter().getCount()); // the arrival
        assertNotNull(ListItemActivityTest.findText(list.getChildAt(0), "1.2km"));
        assertNotNull(ListItemActivityTest.findText(list.getChildAt(0), "2min"));
    }
}
