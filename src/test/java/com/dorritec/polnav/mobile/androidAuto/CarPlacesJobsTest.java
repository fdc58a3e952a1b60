package com.dorritec.polnav.mobile.androidAuto;

import androidx.car.app.Screen;
import androidx.car.app.ScreenManager;
import androidx.car.app.model.GridItem;
import androidx.car.app.model.GridTemplate;
import androidx.car.app.navigation.model.NavigationTemplate;
import androidx.car.app.navigation.model.RoutingInfo;
import androidx.car.app.testing.TestCarContext;

import com.dorritec.polnav.mobile.dao.PoiItem;
import com.dorritec.polnav.mobile.manager.DatabaseManager;
import com.dorritec.polnav.mobile.manager.ItineraryManager;
import com.dorritec.polnav.mobile.nativestub.EngineShadows;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The car's places: the grid opened from the map screen (home, office, favourites, history, nearby, fuel and EV). */
@RunWith(RobolectricTestRunner.class)
public class CarPlacesJobsTest {

    @After public void tearDown() {
        CarFreeDriveTest.reset();
        EngineShadows.ShadowCRoutePlanner.routable = EngineShadows.ShadowCRoutePlanner.hasRoute = false;
    }

    /** A saved home, the car started on the map, then the places grid's "home" tapped: the car's go-home. */
    static TestCarContext goHome() throws Exception {
        // the engine reaches every point and plans each route
        EngineShadows.ShadowCRoutePlanner.routable = EngineShadows.ShadowCRoutePlanner.hasRoute = true;
        TestCarContext car = CarFreeDriveTest.startOnMap();
        PoiItem home = new PoiItem();
        home.setName("Home");
        home.setCount(9); // the favourite's type: home
        home.setDuration(0); // its sub-category
        home.setFlag(121500000); // longitude, latitude and the route's
        home.setLevel(25000000);
        home.setMode(121500000);
        home.setStatus(25000000);
        DatabaseManager.getInstance().getFavoriteDao().insert(home);
        ScreenManager screens = car.getCarService(ScreenManager.class);
        NavigationTemplate map = (NavigationTemplate) screens.getTop().onGetTemplate();
        CarFreeDriveTest.click(map.getActionStrip().getActions().get(0).getOnClickDelegate());
        GridTemplate places = (GridTemplate) CarStart.host(car).onGetTemplate();
        CarFreeDriveTest.click(((GridItem) places.getSingleList().getItems().get(0)).getOnClickDelegate());
        CarStart.host(car);
        return car;
    }

    @Test
    public void goHomeFromThePlacesGridGuidesToTheSavedHome() throws Exception {
        TestCarContext car = goHome();
        Screen top = car.getCarService(ScreenManager.class).getTop();
        assertTrue(top instanceof NavigationScreen);
        RoutingInfo guidance = (RoutingInfo) ((NavigationTemplate) top.onGetTemplate()).getNavigationInfo();
        assertEquals("Home", guidance.getCurrentStep().getCue().toString());
        assertEquals(121500000, ItineraryManager.getInstance().getCurrentRecord().getSortOrder().intValue());
    }
}
