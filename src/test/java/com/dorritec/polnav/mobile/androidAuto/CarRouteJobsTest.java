package com.dorritec.polnav.mobile.androidAuto;

import androidx.car.app.ScreenManager;
import androidx.car.app.navigation.model.NavigationTemplate;
import androidx.car.app.navigation.model.RoutingInfo;
import androidx.car.app.testing.TestCarContext;

import com.dorritec.polnav.mobile.nativestub.EngineShadows;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/** Turn-by-turn guidance on the car screen: manoeuvre, distance and arrival estimate. */
@RunWith(RobolectricTestRunner.class)
public class CarRouteJobsTest {

    @After public void tearDown() {
        CarFreeDriveTest.reset();
        EngineShadows.ShadowCRoutePlanner.routable = EngineShadows.ShadowCRoutePlanner.hasRoute = false;
    }

    @Test
    public void guidanceShowsTheManoeuvreDistanceAndArrivalEstimate() throws Exception {
        TestCarContext car = CarPlacesJobsTest.goHome();
        ScreenManager screens = car.getCarService(ScreenManager.class);
        // the manoeuvre to the destination, 1.2 km and 120 s (2 min) to go, with the arrival time
        NavigationTemplate guidance = (NavigationTemplate) screens.getTop().onGetTemplate();
        RoutingInfo step = (RoutingInfo) guidance.getNavigationInfo();
        assertEquals(1.2, step.getCurrentDistance().getDisplayDistance(), 0.001);
        assertEquals(120, guidance.getDestinationTravelEstimate().getRemainingTimeSeconds());
    }
}
