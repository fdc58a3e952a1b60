package com.dorritec.polnav.mobile.androidAuto;

import androidx.car.app.Screen;
import androidx.car.app.ScreenManager;
import androidx.car.app.model.GridItem;
import androidx.car.app.model.GridTemplate;
import androidx.car.app.model.ListTemplate;
import androidx.car.app.model.Row;
import androidx.car.app.navigation.model.NavigationTemplate;
import androidx.car.app.navigation.model.RoutingInfo;
import androidx.car.app.testing.TestCarContext;

import com.dorritec.polnav.mobile.AppStart;
import com.dorritec.polnav.mobile.R;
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
        return goTo(onMap(), 9, "Home", 0);
    }

    /** The car started on the map, the engine reaching every point and planning each route. */
    static TestCarContext onMap() throws Exception {
        EngineShadows.ShadowCRoutePlanner.routable = EngineShadows.ShadowCRoutePlanner.hasRoute = true;
        return CarFreeDriveTest.startOnMap();
    }

    /** A favourite of the given type (9 home, 13 office) saved, then the places grid's tile for it tapped. */
    static TestCarContext goTo(TestCarContext car, int type, String name, int tile) throws Exception {
        PoiItem place = new PoiItem();
        place.setName(name);
        place.setCount(type); // the favourite's type
        place.setDuration(0); // its sub-category
        place.setFlag(121500000); // longitude, latitude and the route's
        place.setLevel(25000000);
        place.setMode(121500000);
        place.setStatus(25000000);
        DatabaseManager.getInstance().getFavoriteDao().insert(place);
        ScreenManager screens = car.getCarService(ScreenManager.class);
        NavigationTemplate map = (NavigationTemplate) screens.getTop().onGetTemplate();
        CarFreeDriveTest.click(map.getActionStrip().getActions().get(0).getOnClickDelegate());
        GridTemplate places = (GridTemplate) CarStart.host(car).onGetTemplate();
        CarFreeDriveTest.click(((GridItem) places.getSingleList().getItems().get(tile)).getOnClickDelegate());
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

    @Test
    public void officeFromThePlacesGridGuidesToTheSavedOffice() throws Exception {
        TestCarContext car = goTo(onMap(), 13, "Office", 1);
        Screen top = car.getCarService(ScreenManager.class).getTop();
        assertTrue(top instanceof NavigationScreen);
        RoutingInfo guidance = (RoutingInfo) ((NavigationTemplate) top.onGetTemplate()).getNavigationInfo();
        assertEquals("Office", guidance.getCurrentStep().getCue().toString());
    }

    /** After going home and cancelling, the favourites and the history each list home; its row opens the route preview. */
    @Test
    public void favouritesAndHistoryListHomeAndOpenItsRoutePreview() throws Exception {
        TestCarContext car = goHome();
        ScreenManager screens = car.getCarService(ScreenManager.class);
        NavigationTemplate guidance = (NavigationTemplate) screens.getTop().onGetTemplate();
        CarFreeDriveTest.click(guidance.getActionStrip().getActions().get(0).getOnClickDelegate()); // cancel
        for (int tile : new int[] {2, 3}) { // favourites, history
            Row home = (Row) openTile(car, tile).getSingleList().getItems().get(0);
            assertEquals(car.getString(R.string.my_home), home.getTitle().toString());
            CarFreeDriveTest.click(home.getOnClickDelegate());
            assertTrue(CarStart.host(car) instanceof RoutePreviewScreen);
            car.getOnBackPressedDispatcher().onBackPressed(); // the preview's back: to the map
            AppStart.run(300);
        }
    }

    /** From the map screen, the places grid's tile: the list it opens. */
    static ListTemplate openTile(TestCarContext car, int tile) throws Exception {
        NavigationTemplate map = (NavigationTemplate) CarStart.host(car).onGetTemplate();
        CarFreeDriveTest.click(map.getActionStrip().getActions().get(0).getOnClickDelegate());
        GridTemplate places = (GridTemplate) CarStart.host(car).onGetTemplate();
        CarFreeDriveTest.click(((GridItem) places.getSingleList().getItems().get(tile)).getOnClickDelegate());
        return (ListTemplate) CarStart.host(car).onGetTemplate();
    }

    /** Nearby parking and the fuel brands: the grid's lists of places around the car, a place opening its route preview. */
    @Test
    public void nearbyParkingAndFuelStationsByBrandOpenTheRoutePreview() throws Exception {
        TestCarContext car = onMap();
        ListTemplate parking = openTile(car, 4);
        assertEquals(car.getString(R.string.parking_rest_area), parking.getTitle().toString());
        assertEquals(2, parking.getSingleList().getItems().size()); // each place the engine counts near the car
        CarFreeDriveTest.click(((Row) parking.getSingleList().getItems().get(0)).getOnClickDelegate());
        assertTrue(CarStart.host(car) instanceof RoutePreviewScreen);
        car.getOnBackPressedDispatcher().onBackPressed();
        AppStart.run(300);
        ListTemplate brands = openTile(car, 5); // fuel and EV brands, then all brands
        assertEquals(8, brands.getSingleList().getItems().size());
        CarFreeDriveTest.click(((Row) brands.getSingleList().getItems().get(3)).getOnClickDelegate());
        assertEquals(car.getString(R.string.auto_gogoro_ev), ((ListTemplate) CarStart.host(car).onGetTemplate()).getTitle().toString());
        car.getOnBackPressedDispatcher().onBackPressed();
        AppStart.run(300);
        brands = (ListTemplate) CarStart.host(car).onGetTemplate();
        CarFreeDriveTest.click(((Row) brands.getSingleList().getItems().get(7)).getOnClickDelegate());
        ListTemplate stations = (ListTemplate) CarStart.host(car).onGetTemplate();
        CarFreeDriveTest.click(((Row) stations.getSingleList().getItems().get(0)).getOnClickDelegate());
        assertTrue(CarStart.host(car) instanceof RoutePreviewScreen);
    }
}
