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

import androidx.car.app.OnDoneCallback;
import androidx.car.app.model.ListTemplate;
import androidx.car.app.model.Row;

import com.dorritec.polnav.mobile.manager.MultiRouteManager;
import android.content.Intent;
import com.dorritec.polnav.mobile.AppStart;
import com.dorritec.polnav.mobile.androidAuto.nav.NavigationNotificationService;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import static org.robolectric.Shadows.shadowOf;
import com.dorritec.polnav.mobile.app.MobileApplication;
import com.dorritec.polnav.mobile.dao.PoiMarker;
import com.dorritec.polnav.mobile.app.PolnavAndroidApplication;
import com.dorritec.polnav.mobile.manager.ItineraryManager;
import com.dorritec.polnav.mobile.nativestub.EngineShadows;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Turn-by-turn guidance on the car screen: manoeuvre, distance and arrival estimate. */
@RunWith(RobolectricTestRunner.class)
public class CarRouteJobsTest {

    @After public void tearDown() {
        CarFreeDriveTest.reset();
        EngineShadows.ShadowCRoutePlanner.routable = EngineShadows.ShadowCRoutePlanner.hasRoute = false;
        EngineShadows.ShadowCRoutePlanner.truck = false;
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

    /** Multi-route planning: home's preview offers two routes; the second chosen, guidance follows it. */
    @Test
    public void previewWithAlternativesGuidesAlongTheChosenSecondRoute() throws Exception {
        TestCarContext car = CarPlacesJobsTest.onMap();
        PolnavAndroidApplication.getInstance().setConfigValue("route_plan_style", "7");
        CarPlacesJobsTest.goTo(car, 9, "Home", 0);
        ScreenManager screens = car.getCarService(ScreenManager.class);
        assertTrue(screens.getTop() instanceof RoutePreviewScreen);
        AppStart.run(3000); // the preview plans its routes a moment after it shows
        RoutePreviewNavigationTemplate preview = (RoutePreviewNavigationTemplate) screens.getTop().onGetTemplate();
        assertEquals(2, preview.getItemList().getItems().size());
        preview.getItemList().getOnSelectedDelegate().sendSelected(1, new OnDoneCallback() {});
        AppStart.run(300);
        CarFreeDriveTest.click(preview.getNavigateAction().getOnClickDelegate());
        assertTrue(CarStart.host(car) instanceof NavigationScreen);
        assertEquals(1, MultiRouteManager.getInstance().getPreviewRouteIndex());
        assertTrue(PolnavAndroidApplication.getInstance().getRoutePlanner().HasRoute());
    }

    /** A truck's route with a street closed to it: guidance first lists that street; accept goes on guiding. */
    @Test
    public void truckForbiddenStreetsAreListedThenAccepted() throws Exception {
        EngineShadows.ShadowCRoutePlanner.truck = true;
        TestCarContext car = CarPlacesJobsTest.goHome();
        Screen top = car.getCarService(ScreenManager.class).getTop();
        assertTrue(top instanceof TruckForbiddenListTemplateScreen);
        ListTemplate list = (ListTemplate) top.onGetTemplate();
        assertEquals("Height 3.5m max", ((Row) list.getSingleList().getItems().get(0)).getTitle().toString());
        CarFreeDriveTest.click(list.getActionStrip().getActions().get(0).getOnClickDelegate()); // accept
        assertTrue(CarStart.host(car) instanceof NavigationScreen);
        assertTrue(PolnavAndroidApplication.getInstance().getCommonConfigures().isForbiddenAlongRouteAccepted());
    }

    /**
     * A route left unfinished (pinned in the database) on the phone; the app's data to load again and the car connecting
     * anew: the car's loading screen runs the car-side set-up (the map screen resumes only after it), the driver leaves
     * the "not ready" message, and the map screen resumes the route's guidance and tells the car that it navigates.
     */
    @Test
    public void anUnfinishedRouteResumesAsGuidanceWhenTheCarStarts() throws Exception {
        EngineShadows.ShadowCRoutePlanner.routable = EngineShadows.ShadowCRoutePlanner.hasRoute = true;
        CarFreeDriveTest.startOnMap(() -> {
            PoiMarker office = PolnavAndroidApplication.getInstance().findOrCreateNamedRecord("Office", 0, 121500000, 25000000);
            ItineraryManager.getInstance().createNewItinerary(); // the working itinerary
            ItineraryManager.getInstance().startItineraryFromRecord(office);
        });
        MobileApplication.getInstance().refreshState(); // its data to load again: the car's loading screen runs
        TestCarContext car = CarStart.startSession(new Intent());
        car.getOnBackPressedDispatcher().onBackPressed(); // the driver leaves the "not ready" message
        CarStart.host(car);
        AppStart.run(3000); // the map screen looks for the unfinished route a moment after it starts
        Screen top = CarStart.host(car);
        assertTrue(top instanceof NavigationScreen);
        RoutingInfo step = (RoutingInfo) ((NavigationTemplate) top.onGetTemplate()).getNavigationInfo();
        assertEquals(1.2, step.getCurrentDistance().getDisplayDistance(), 0.001);
        TestNavigationManager navigation = (TestNavigationManager) car.getCarService(NavigationManager.class);
        assertEquals(1, navigation.getNavigationStartedCount());
    }

    /** A place the engine cannot reach: the preview's planning fails, the failed-route message shows, and its OK leaves it. */
    @Test
    public void anUnreachablePlaceShowsTheFailedRouteMessage() throws Exception {
        TestCarContext car = CarFreeDriveTest.routeTappedPlace(false);
        Screen top = CarStart.host(car);
        assertTrue(top instanceof FailRouteMessageScreen);
        androidx.car.app.model.MessageTemplate message = (androidx.car.app.model.MessageTemplate) top.onGetTemplate();
        assertEquals(car.getString(com.dorritec.polnav.mobile.R.string.itinerary_can_not_route), message.getMessage().toString());
        CarFreeDriveTest.click(message.getActions().get(0).getOnClickDelegate());
        assertTrue(CarStart.host(car) instanceof RootNavigationMapOnlyScreen);
    }

    /** During guidance the navigation notification service, once started, posts the next manoeuvre and refreshes it every 5 s. */
    @Test
    public void notificationServiceShowsTheGuidance() throws Exception {
        TestCarContext car = CarPlacesJobsTest.goHome();
        AndroidAutoManager.getInstance().startNavigationService();
        // the system's part: the started service created and given its start command
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        org.robolectric.android.controller.ServiceController<NavigationNotificationService> service =
                Robolectric.buildService(NavigationNotificationService.class, started).create();
        android.app.NotificationManager notifications = (android.app.NotificationManager) car.getSystemService(
                android.content.Context.NOTIFICATION_SERVICE);
        // the foreground notification posted at create goes to a channel that already exists
        assertNotNull(notifications.getNotificationChannel(shadowOf(service.get()).getLastForegroundNotification().getChannelId()));
        service.startCommand(0, 1);
        AppStart.run(5500);
        android.app.Notification shown = shadowOf(notifications).getNotification(10101);
        assertEquals("Home", shown.extras.getCharSequence(android.app.Notification.EXTRA_TITLE).toString());
        assertEquals("1.2km", shown.extras.getCharSequence(android.app.Notification.EXTRA_TEXT).toString());
        // stopped while the route goes on, the service posts it no more
        service.destroy();
        notifications.cancelAll();
        AppStart.run(5500);
        assertNull(shadowOf(notifications).getNotification(10101));
    }
}
