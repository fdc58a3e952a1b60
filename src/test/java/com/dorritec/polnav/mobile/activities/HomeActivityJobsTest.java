/*
 * Robolectric tests that drive the map screen through startup, touches, the back key, its buttons
 * and its dialogs. startHome resets shared state, runs the app startup helper, builds HomeActivity
 * and lets queued work run; goHome adds a saved home favourite and a planned route on top of that.
 * The tests read results back from the manager singletons, from started intents and from the
 * latest dialog. Those managers are static and bound to one test's database and engine, so reset
 * clears them at the start of startHome and after each test. HomeScreensTest reuses both startHome
 * and reset.
 */
package com.dorritec.polnav.mobile.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.dorritec.polnav.mobile.AppStart;
import com.dorritec.polnav.mobile.R;
import com.dorritec.polnav.mobile.adapters.ListItemAdapterContext;
import com.dorritec.polnav.mobile.app.PolnavAndroidApplication;
import com.dorritec.polnav.mobile.comm.ActivityLauncher;
import com.dorritec.polnav.mobile.dao.PoiItem;
import com.dorritec.polnav.mobile.manager.DatabaseManager;
import com.dorritec.polnav.mobile.manager.ItineraryManager;
import com.dorritec.polnav.mobile.manager.MultiRouteManager;
import com.dorritec.polnav.mobile.manager.ThirdPartyRequest;
import com.dorritec.polnav.mobile.dao.PoiMarker;
import com.dorritec.polnav.mobile.util.Billing.BillingClientManager;

import com.dorritec.polnav.mobile.nativestub.EngineShadows;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityJobsTest {

    /** The map screen as ActivityLauncher.startHomeActivity opens it once the app has started. */
    static HomeActivity startHome() throws InterruptedException {
        // Reset runs here as well as in tearDown. This way a singleton left by a test in another
        // class is not reused with this test's database and engine.
        reset();
        EngineShadows.ShadowCRoutePlanner.routable = true; // the engine reaches every point and plans each route
        AppStart.ready();
        BillingClientManager.getInstance().startConnection(RuntimeEnvironment.getApplication()); // as the loading screen does
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class).putExtra("map_home_action", true);
        // setup runs create, start, resume and visible, so the window exists for the touch, click
        // and draw tests.
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
        // Gives work the screen queued while starting time to run before any test acts on it.
        AppStart.run(500);
        return activity;
    }

    /** What these tests set: the engine's route, the killed process, the itinerary, route and billing managers bound to one test's database and engine. */
    @After
    public void tearDown() {
        // Uses the same reset as startHome, so state from this class does not reach tests of other
        // classes in the same JVM.
        reset();
    }

    /**
     * Static so that startHome and HomeScreensTest can share it. Each singleton's private instance
     * field is nulled, so the next test does not find the previous test's object.
     */
    static void reset() {
        EngineShadows.ShadowCRoutePlanner.hasRoute = false;
        EngineShadows.ShadowCRoutePlanner.routable = false;
        // Without this, the kill recorded by exitEndsTheApp would stay, and a later wasKilled
        // check could pass without a new kill.
        ShadowProcess.clearKilledProcesses();
        ReflectionHelpers.setStaticField(ItineraryManager.class, "instance", null);
        ReflectionHelpers.setStaticField(MultiRouteManager.class, "instance", null);
        ReflectionHelpers.setStaticField(BillingClientManager.class, "instance", null);
        ReflectionHelpers.setStaticField(ThirdPartyRequest.class, "instance", null);
    }

    @Test
    public void mapShowsTakesTouchAndZoomButtonsAndBackAsksToExit() throws Exception {
        HomeActivity activity = startHome();
        assertEquals("NaviView", activity.getMapView().getCurrentMode());

        // a touch goes to the gesture handler, after the selection mode 3 is moved to 0
        ItineraryManager.getInstance().setSelectedMode(3);
        // Down time and event time are equal: a single press at (100, 200) with no meta state.
        long now = SystemClock.uptimeMillis();
        activity.onTouch(activity.findViewById(R.id.surfaceViewMain), MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 200, 0));
        assertEquals(0, ItineraryManager.getInstance().getSelectedMode());

        // The zoom-in click stores a zoom time in the common configuration, so any value above
        // zero shows the button was handled.
        activity.findViewById(R.id.map_navi_zoom_in_button).performClick();
        assertTrue(PolnavAndroidApplication.getInstance().getCommonConfigures().getLastZoomTime() > 0);

        // In its starting mode the map sends back straight to the exit question. run(200) lets the
        // dialog appear before the latest dialog is searched for the exit text.
        activity.onBackPressed();
        AppStart.run(200);
        assertNotNull(ListItemActivityTest.findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                activity.getString(R.string.exit_message)));
    }

    /** The map window as a device's first frame draws it (saved to target/map-screen.png): its buttons show apart, each with a word. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void mapWindowDrawsWithItsButtonsApartAndLabelled() throws Exception {
        // The freshly started map window is drawn with native graphics into a 1080 by 1920 bitmap,
        // so sizes and positions come from real measuring and layout.
        View root = startHome().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        for (int frame = 0; frame < 2; frame++) { // the first frame's draw places the layers' views for the next
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 1080, 1920);
            root.draw(new Canvas(bitmap));
        }
        // The path is relative to the working directory. The image is only written for a person to
        // look at; this test does not read it back.
        try (FileOutputStream out = new FileOutputStream("target/map-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Window rectangles of the buttons already checked.
        List<Rect> shown = new ArrayList<>();
        // getTouchables returns every touchable view, so the checks inside the loop first skip
        // views that are not buttons, are hidden or lie wholly outside the window.
        for (View button : root.getTouchables()) {
            int[] at = new int[2];
            button.getLocationInWindow(at);
            // Bounds come from the window position plus the size. For example, a 200 by 100 button
            // at (40, 1700) gives Rect(40, 1700, 240, 1800).
            Rect bounds = new Rect(at[0], at[1], at[0] + button.getWidth(), at[1] + button.getHeight());
            // Rect.intersect also clips the bounds to the window, so the overlap check below uses
            // only the visible part.
            if (!(button instanceof Button) || !button.isShown() || !bounds.intersect(0, 0, 1080, 1920)) continue;
            // The pattern \d* matches an empty label or a label of digits only, so each button
            // must show at least one other character.
            assertFalse(((Button) button).getText().toString().matches("\\d*"));
            // Each button is compared with all earlier ones, so any two overlapping visible
            // buttons fail the test.
            for (Rect other : shown) assertFalse(Rect.intersects(bounds, other));
            shown.add(bounds);
        }
        // At least four visible, labelled buttons are required, so an empty or blank layout cannot
        // pass.
        assertTrue(shown.size() >= 4);
    }

    /** Route, Back, then Setting: each of the map's page buttons opens its page every time. */
    @Test
    public void mapButtonsOpenTheirPagesEachTime() throws Exception {
        HomeActivity activity = startHome();
        // press sends a real down and up pair instead of performClick, so the button goes through
        // its touch handling as on a device.
        press(activity.findViewById(R.id.map_navi_route_button));
        // getNextStartedActivity removes and returns the oldest started intent not yet read.
        Intent route = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityLauncher.ROUTE_FUNCTION_CLASS_NAME, route.getComponent().getClassName());
        // The route page is built from the map's own intent and left with back. The map's next
        // button must still open its page after that return.
        Robolectric.buildActivity(RouteFunctionActivity.class, route).setup().get().onBackPressed();
        press(activity.findViewById(R.id.map_navi_setting_button));
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityLauncher.LIST_ITEM_CLASS_NAME, settings.getComponent().getClassName());
        // Settings open in the generic list screen, which is told which list to show by the
        // adapter context name extra.
        assertEquals(ListItemAdapterContext.configurationContextName, settings.getStringExtra("list_item_adapter_context_name"));
    }

    /**
     * Down, then up 50 ms later at the same point (10, 10) in the view's own coordinates, so the
     * pair counts as a tap inside the view.
     */
    private static void press(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
    }

    @Test
    public void backAfterDraggingTheMapReturnsToTheCarViewThenAsksToExit() throws Exception {
        HomeActivity activity = startHome();
        View map = activity.findViewById(R.id.surfaceViewMain);
        long now = SystemClock.uptimeMillis();
        // A down, a 100-pixel move downward and an up on the map surface make a drag, which moves
        // the mode from NaviView to MapView.
        map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 500, 900, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 500, 1000, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 500, 1000, 0));
        assertEquals("MapView", activity.getMapView().getCurrentMode());

        // The first back only returns the dragged map to the car view and does not finish the
        // activity; only the second back asks to exit.
        activity.onBackPressed();
        assertEquals("NaviView", activity.getMapView().getCurrentMode());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        AppStart.run(200);
        assertNotNull(dialogText(activity, R.string.exit_message));
    }

    @Test
    public void exitEndsTheApp() throws Exception {
        HomeActivity activity = startHome();
        activity.onBackPressed();
        AppStart.run(200);
        // The confirm button is found by its text in the exit dialog and clicked.
        ListItemActivityTest.findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                activity.getString(R.string.confirm)).performClick();
        assertTrue(activity.isFinishing());
        // ShadowProcess records the kill instead of ending the JVM, so the test can check it and
        // reset can clear it.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    /** Saves a home favourite and goes home from the map: the route to it is planned. */
    static HomeActivity goHome() throws InterruptedException {
        HomeActivity activity = startHome();
        PoiItem home = new PoiItem();
        home.setName("Home");
        home.setCount(9); // the favourite's type: home
        home.setDuration(0); // its sub-category
        home.setFlag(121500000); // longitude, latitude and the route's
        home.setLevel(25000000);
        home.setMode(121500000);
        home.setStatus(25000000);
        // The favourite is stored before goToHome runs, so the home lookup finds it in the
        // database.
        DatabaseManager.getInstance().getFavoriteDao().insert(home);
        activity.goToHome();
        AppStart.run(3000); // the route is planned on the map's worker thread
        return activity;
    }

    @Test
    public void goHomePlansTheRouteToTheSavedHome() throws Exception {
        goHome();
        // the favourite became a record, the planned route leads to it
        PoiMarker destination = ItineraryManager.getInstance().getCurrentRecord();
        // The current record's level and score hold the saved longitude and latitude values, and
        // the favourite's name has become its address.
        assertEquals(121500000, destination.getLevel().intValue());
        assertEquals(25000000, destination.getScore().intValue());
        assertEquals("Home", destination.getAddress());
    }

    @Test
    public void goHomeWithARouteAsksFirst() throws Exception {
        HomeActivity activity = startHome();
        // Set after startup, so the map starts without a route but sees one when the go-home
        // request arrives.
        EngineShadows.ShadowCRoutePlanner.hasRoute = true;
        // This favourite has only a name, a type and a sub-category. No coordinates are set,
        // because the question comes before any planning.
        PoiItem home = new PoiItem();
        home.setName("Home");
        home.setCount(9);
        home.setDuration(0);
        DatabaseManager.getInstance().getFavoriteDao().insert(home);
        // the go-home request from the shortcut rail (or voice / car) arrives while a route is active
        PolnavAndroidApplication.getInstance().goHomePending = true;
        // No method is called on the activity; the pending flag alone has to be noticed while
        // queued work runs.
        AppStart.run(1500);
        assertNotNull(ListItemActivityTest.findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                activity.getString(R.string.go_home_check_msg)));
    }

    /**
     * Searches the latest dialog's decor view for a view showing the given string resource.
     */
    private static android.widget.TextView dialogText(HomeActivity activity, int text) {
        return ListItemActivityTest.findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), activity.getString(text));
    }

    @Test
    public void truckForbiddenStreetDialogOpensTheChecklistOrIgnores() throws Exception {
        HomeActivity activity = startHome();
        // Each option click closes the dialog, so it is opened again before the second option is
        // tried.
        activity.showDialogById(51);
        dialogText(activity, R.string.truck_forbidden_street_along_route_checklist).performClick();
        // The checklist option starts the truck detail page.
        assertEquals(ActivityLauncher.TRUCK_DETAIL_DATA_CLASS_NAME, shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.showDialogById(51);
        dialogText(activity, R.string.dialog_option1_text_truck).performClick();
        // The other option records in the common configuration that the forbidden streets along
        // the route are accepted.
        assertTrue(PolnavAndroidApplication.getInstance().getCommonConfigures().isForbiddenAlongRouteAccepted());
    }

    @Test
    public void navigationOptionDialogReplacesTheRouteInsertsOrCancels() throws Exception {
        HomeActivity activity = startHome();
        // The selected record is changed in place, so each showNaviStartScreen call reads these
        // values without a new pick.
        PoiMarker point = activity.getMapView().getSelectedRecord(); // the point picked on the map
        point.setName("Picked");
        point.setAddress("Picked");
        point.setIndex(5); // a coordinate
        point.setLevel(121510000);
        point.setScore(25040000);
        point.setSortOrder(121510000); // its route position
        point.setPriority(25040000);
        MultiRouteManager.getInstance().showNaviStartScreen(activity); // the engine reaches it: dialog 13
        dialogText(activity, R.string.cancel).performClick();
        // Cancel only closes the dialog; nothing is started or planned.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        MultiRouteManager.getInstance().showNaviStartScreen(activity);
        dialogText(activity, R.string.itinerary_modify).performClick();
        // Modify goes to the page that inserts the point into the itinerary.
        assertEquals(ActivityLauncher.ITINERARY_INSERT_DESTINATION_EDIT_CLASS_NAME, shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        MultiRouteManager.getInstance().showNaviStartScreen(activity);
        dialogText(activity, R.string.itinerary_replace).performClick();
        AppStart.run(3000); // planned on the map's worker thread
        // Replace makes the picked point the current record and puts its route position,
        // 121510000, into the mode of the working itinerary's first item.
        assertEquals("Picked", ItineraryManager.getInstance().getCurrentRecord().getName());
        assertEquals(121510000, ItineraryManager.getInstance().getWorkingItinerary().getItems().get(0).getMode().intValue());
    }

    @Test
    public void bypassWaypointDialogPassesTheNextDestinationThenCloses() throws Exception {
        // goHome leaves a planned route with a destination, so the first confirm has a next
        // destination to pass.
        HomeActivity activity = goHome();
        activity.showDialogById(40);
        dialogText(activity, R.string.confirm).performClick();
        // After the first confirm, the first itinerary item reads as visible.
        assertTrue(ItineraryManager.getInstance().getWorkingItinerary().getItems().get(0).getVisible());
        activity.showDialogById(40); // nothing left to bypass
        dialogText(activity, R.string.confirm).performClick();
        // With nothing left to pass, confirm finishes the map activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void thirdPartyRequestDialogOpensThePointOrIsDropped() throws Exception {
        HomeActivity activity = startHome();
        // While the request handler is disabled, a shared place opens the request dialog.
        ThirdPartyRequest.getInstance().setEnabled(false); // a request the loading screen accepted
        activity.onSharePlaceReceived("121.56447", "25.03396", "Taipei 101");
        AppStart.run(200);
        Dialog request = ShadowDialog.getLatestDialog();
        request.findViewById(R.id.call_by_app_dialog_cancel).performClick();
        // Cancel drops the request and enables the handler again.
        assertTrue(ThirdPartyRequest.getInstance().isEnabled());

        // Disabled again, so the second share is handled the same way as the first.
        ThirdPartyRequest.getInstance().setEnabled(false);
        activity.onSharePlaceReceived("121.56447", "25.03396", "Taipei 101");
        AppStart.run(200);
        ShadowDialog.getLatestDialog().findViewById(R.id.call_by_app_dialog_confirm).performClick();
        Intent map = shadowOf(activity).getNextStartedActivity();
        // Confirm saves the point as a record and opens the map with the record's primary key.
        assertEquals(ActivityLauncher.POLNAV_MAP_CLASS_NAME, map.getComponent().getClassName());
        PoiMarker point = PolnavAndroidApplication.getInstance().getRecordDao().load(map.getLongExtra("primary_key", -1));
        // The coordinate strings are stored as integers times 100000: 121.56447 becomes 12156447
        // and 25.03396 becomes 2503396.
        assertEquals(12156447, point.getLevel().intValue());
        assertEquals(2503396, point.getScore().intValue());
    }
}
