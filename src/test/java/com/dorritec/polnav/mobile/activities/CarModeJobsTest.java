/*
 * Checks that the system's car-mode broadcasts reach a running home screen: entering car mode
 * shows the Android Auto alert and redraws the map's current layer, and leaving hides the alert
 * and redraws it again. The home screen's helpers and the receiver's static instance are reset
 * before the test and after it, so no screen from an earlier test receives the broadcast.
 */
package com.dorritec.polnav.mobile.activities;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.UiModeManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.dorritec.polnav.mobile.androidAuto.AndroidAutoManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

/** Car mode on and off, broadcast by the system to the manifest's receiver, reaches the open map screen. */
@RunWith(RobolectricTestRunner.class)
public class CarModeJobsTest {

    @After
    public void tearDown() {
        HomeActivityJobsTest.reset();
        ReflectionHelpers.setStaticField(AndroidAutoCarModeReceiver.class, "instance", null); // forget earlier tests' map screens
    }

    @Test
    public void enteringAndLeavingCarModeRedrawsTheMap() throws Exception {
        // Resets here as well as in tearDown, so the state left by a test of another class cannot
        // leak into this one.
        tearDown();
        HomeActivity activity = HomeActivityJobsTest.startHome();
        // Reads the map view's private layer map by reflection, then takes the layer drawn for the
        // view's current mode.
        Map<String, View> layers = ReflectionHelpers.getField(activity.getMapView(), "layers");
        View naviLayer = layers.get(activity.getMapView().getCurrentMode());

        // Clears the flag first, so only a redraw caused by the broadcast can make the later check
        // pass.
        shadowOf(naviLayer).clearWasInvalidated();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(UiModeManager.ACTION_ENTER_CAR_MODE));
        // Runs the main looper until it is idle, so the broadcast is delivered and any work it
        // posts has run before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AndroidAutoManager.getInstance().isAlertShown());
        assertTrue(shadowOf(naviLayer).wasInvalidated()); // the map screen's listener sized and drew its layers again

        // Cleared again, so the second check sees only the redraw caused by leaving car mode.
        shadowOf(naviLayer).clearWasInvalidated();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(UiModeManager.ACTION_EXIT_CAR_MODE));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(AndroidAutoManager.getInstance().isAlertShown());
        assertTrue(shadowOf(naviLayer).wasInvalidated());
    }
}
