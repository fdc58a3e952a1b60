package com.dorritec.polnav.mobile.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.dorritec.polnav.mobile.AppStart;
import com.dorritec.polnav.mobile.R;
import com.dorritec.polnav.mobile.app.PolnavAndroidApplication;
import com.dorritec.polnav.mobile.dao.PoiItem;
import com.dorritec.polnav.mobile.manager.DatabaseManager;
import com.dorritec.polnav.mobile.manager.ItineraryManager;
import com.dorritec.polnav.mobile.dao.PoiMarker;
import com.dorritec.polnav.mobile.util.Billing.BillingClientManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HomeRoutableEngine.class)
public class HomeActivityJobsTest {

    /** The map screen as ActivityLauncher.startHomeActivity opens it once the app has started. */
    static HomeActivity startHome() throws InterruptedException {
        AppStart.ready();
        BillingClientManager.getInstance().startConnection(RuntimeEnvironment.getApplication()); // as the loading screen does
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class).putExtra("map_home_action", true);
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
        AppStart.run(500);
        return activity;
    }

    @After
    public void reset() {
        HomeRoutableEngine.hasRoute = false;
        ShadowProcess.clearKilledProcesses();
    }

    @Test
    public void mapShowsTakesTouchAndZoomButtonsAndBackAsksToExit() throws Exception {
        HomeActivity activity = startHome();
        assertEquals("NaviView", activity.getMapView().getCurrentMode());

        // a touch goes to the gesture handler, after the selection mode 3 is moved to 0
        ItineraryManager.getInstance().setSelectedMode(3);
        long now = SystemClock.uptimeMillis();
        activity.onTouch(activity.findViewById(R.id.surfaceViewMain), MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 200, 0));
        assertEquals(0, ItineraryManager.getInstance().getSelectedMode());

        activity.findViewById(R.id.map_navi_zoom_in_button).performClick();
        assertTrue(PolnavAndroidApplication.getInstance().getCommonConfigures().getLastZoomTime() > 0);

        activity.onBackPressed();
        AppStart.run(200);
        assertNotNull(ListItemActivityTest.findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                activity.getString(R.string.exit_message)));
    }

    @Test
    public void exitEndsTheApp() throws Exception {
        HomeActivity activity = startHome();
        activity.onBackPressed();
        AppStart.run(200);
        ListItemActivityTest.findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                activity.getString(R.string.confirm)).performClick();
        assertTrue(activity.isFinishing());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void goHomePlansTheRouteToTheSavedHome() throws Exception {
        HomeActivity activity = startHome();
        PoiItem home = new PoiItem();
        home.setName("Home");
        home.setCount(9); // the favourite's type: home
        home.setDuration(0); // its sub-category
        home.setFlag(121500000); // longitude, latitude and the route's
        home.setLevel(25000000);
        home.setMode(121500000);
        home.setStatus(25000000);
        DatabaseManager.getInstance().getFavoriteDao().insert(home);

        activity.goToHome();
        AppStart.run(1000);
        // the favourite became a record, the planned route leads to it
        PoiMarker destination = ItineraryManager.getInstance().getCurrentRecord();
        assertEquals(121500000, destination.getLevel().intValue());
        assertEquals(25000000, destination.getScore().intValue());
        assertEquals("Home", destination.getAddress());
    }

    @Test
    public void goHomeWithARouteAsksFirst() throws Exception {
        HomeActivity activity = startHome();
        HomeRoutableEngine.hasRoute = true;
        PoiItem home = new PoiItem();
        home.setName("Home");
        home.setCount(9);
        home.setDuration(0);
        DatabaseManager.getInstance().getFavoriteDao().insert(home);
        // the go-home request from the shortcut rail (or voice / car) arrives while a route is active
        PolnavAndroidApplication.getInstance().goHomePending = true;
        AppStart.run(1500);
        assertNotNull(ListItemActivityTest.findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                activity.getString(R.string.go_home_check_msg)));
    }
}
