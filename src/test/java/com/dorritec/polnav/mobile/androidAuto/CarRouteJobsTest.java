package com.dorritec.polnav.mobile.androidAuto;

import androidx.car.app.Screen;
import androidx.car.app.ScreenManager;
import androidx.car.app.navigation.NavigationManager;
import androidx.car.app.navigation.model.Trip;
import androidx.car.app.navigation.model.RoutePreviewNavigationTemplate;
import androidx.car.app.testing.navigation.TestNavigationManager;
import androidx.car.app.navigation.model.NavigationTemplate;
import androidx.car.app.navigation.model.RoutingInfo;
import androidx.car.app.testing.TestCarContext;

import com.dorritec.polnav.mobile.AppStart;
import com.dorritec.polnav.mobile.nativestub.EngineShadows;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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

    /** From the route preview's continue to guidance, whose refresh sends the car's host the trip: the manoeuvre and the time to go. */
    @Test
    public void previewThenGuidanceSendsTripUpdatesToTheCar() throws Exception {
        TestCarContext car = CarFreeDriveTest.previewTappedPlace();
        ScreenManager screens = car.getCarService(ScreenManager.class);
        AppStart.run(3000); // the preview plans its route a moment after it shows; the engine reports it planned
        ((RoutePreviewScreen) screens.getTop()).isCancelled();
        RoutePreviewNavigationTemplate preview = (RoutePreviewNavigationTemplate) screens.getTop().onGetTemplate();
        CarFreeDriveTest.click(preview.getNavigateAction().getOnClickDelegate());
        assertTrue(CarStart.host(car) instanceof NavigationScreen);
        TestNavigationManager navigation = (TestNavigationManager) car.getCarService(NavigationManager.class);
        List<Trip> trips = navigation.getTripsSent();
        Trip trip = trips.get(trips.size() - 1);
        assertEquals(1, trip.getSteps().size());
        assertEquals(120, trip.getStepTravelEstimates().get(0).getRemainingTimeSeconds());
    }

    /** Cancel during guidance ends the route and brings back the map screen. */
    @Test
    public void cancelEndsGuidanceBackOnTheMap() throws Exception {
        TestCarContext car = CarPlacesJobsTest.goHome();
        ScreenManager screens = car.getCarService(ScreenManager.class);
        NavigationTemplate guidance = (NavigationTemplate) screens.getTop().onGetTemplate();
        CarFreeDriveTest.click(guidance.getActionStrip().getActions().get(0).getOnClickDelegate());
        Screen top = CarStart.host(car);
        assertTrue(top instanceof RootNavigationMapOnlyScreen);
    }
}
