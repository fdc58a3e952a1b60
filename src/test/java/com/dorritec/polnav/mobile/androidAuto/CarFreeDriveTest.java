package com.dorritec.polnav.mobile.androidAuto;

import android.Manifest;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Environment;

import androidx.car.app.Screen;
import androidx.car.app.ScreenManager;
import androidx.car.app.AppManager;
import androidx.car.app.SurfaceCallback;
import androidx.car.app.SurfaceContainer;
import androidx.car.app.model.Pane;
import androidx.car.app.model.SearchTemplate;
import androidx.car.app.model.Row;
import androidx.car.app.navigation.model.MapTemplate;
import androidx.car.app.testing.TestAppManager;
import androidx.car.app.model.Action;
import androidx.car.app.OnDoneCallback;
import androidx.car.app.model.OnClickDelegate;
import androidx.car.app.navigation.model.NavigationTemplate;
import androidx.car.app.testing.TestCarContext;

import com.dorritec.polnav.mobile.AppStart;
import com.dorritec.polnav.mobile.app.MobileApplication;
import com.dorritec.polnav.mobile.nativestub.EngineShadows;
import com.dorritec.polnav.mobile.util.Billing.BillingClientManager;

import java.io.File;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Free drive on the car screen: the map screen a car shows once the app is set up, with maps and the car feature bought. */
@RunWith(RobolectricTestRunner.class)
public class CarFreeDriveTest {

    /** A phone with permissions, storage, a Taiwan map and the car feature's subscription; the car session started on it. */
    static TestCarContext startOnMap() throws Exception { return startOnMap(() -> {}); }

    /** The same, with what the phone left behind (its state, set after the app's start) before the car connects. */
    static TestCarContext startOnMap(Runnable phoneState) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.GET_ACCOUNTS,
                Manifest.permission.READ_CONTACTS, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        EngineShadows.ShadowCDbFinder.installMaps("Taiwan");
        ReflectionHelpers.setStaticField(BillingClientManager.class, "instance", null);
        BillingClientManager.setClientFactory(AppStart.storeOwning("taiwan_android_auto_sub_1y"));
        // the app started on the phone before: LoadingScreenActivity restored the purchases and ended its start-up
        AppStart.ready();
        BillingClientManager.getInstance().restoreTransactionByFirstInstallation();
        BillingClientManager.getInstance().startConnection(RuntimeEnvironment.getApplication());
        AppStart.run(500);
        MobileApplication.getInstance().onStartupCompleted();
        ShadowEnvironment.setExternalStorageState(Environment.getExternalStorageDirectory(), Environment.MEDIA_MOUNTED);
        phoneState.run();
        TestCarContext car = CarStart.startSession(new Intent());
        // the host gives the map its surface, as a car does for a navigation app
        SurfaceCallback surface = ((TestAppManager) car.getCarService(AppManager.class)).getSurfaceCallback();
        surface.onSurfaceAvailable(new SurfaceContainer(null, 800, 480, 160));
        surface.onVisibleAreaChanged(new Rect(0, 0, 800, 480));
        surface.onStableAreaChanged(new Rect(0, 0, 800, 480));
        return car;
    }

    /** The driver's tap on a clickable part of a template (an action or a row), as the host sends it. */
    static void click(OnClickDelegate delegate) throws Exception {
        delegate.sendClick(new OnDoneCallback() {});
        AppStart.run(300);
    }

    static void reset() {
        EngineShadows.ShadowCDbFinder.installMaps();
        ReflectionHelpers.setStaticField(BillingClientManager.class, "instance", null);
    }

    @After public void tearDown() {
        reset();
        EngineShadows.ShadowCMapViewPanel.selectedText = "";
        EngineShadows.ShadowCRoutePlanner.routable = EngineShadows.ShadowCRoutePlanner.hasRoute = false;
    }

    @Test
    public void mapScreenShowsItsControlsAndZooms() throws Exception {
        TestCarContext car = startOnMap();
        Screen top = car.getCarService(ScreenManager.class).getTop();
        assertTrue(top instanceof RootNavigationMapOnlyScreen);
        NavigationTemplate map = (NavigationTemplate) top.onGetTemplate();
        // places grid, search and settings; on the map zoom out, zoom in and pan (recenter only once moved)
        assertEquals(3, map.getActionStrip().getActions().size());
        List<Action> controls = map.getMapActionStrip().getActions();
        assertEquals(3, controls.size());
        assertEquals(Action.TYPE_PAN, controls.get(2).getType());
        click(controls.get(1).getOnClickDelegate());
        assertEquals(3, ((NavigationTemplate) top.onGetTemplate()).getMapActionStrip().getActions().size());
    }

    /** A tap on the panned map opens the tapped place's details; its route action opens the route preview. */
    @Test
    public void tapOnTheMapShowsThePlaceThenItsRoutePreview() throws Exception {
        previewTappedPlace();
    }

    /** The car on the map, a tap on a place, then the place's route action: the car at the route preview. */
    static TestCarContext previewTappedPlace() throws Exception {
        TestCarContext car = routeTappedPlace(true);
        assertTrue(CarStart.host(car) instanceof RoutePreviewScreen);
        return car;
    }

    /** The car on the map, a tap on a place, then the place's route action, with the place reachable by the engine or not. */
    static TestCarContext routeTappedPlace(boolean reachable) throws Exception {
        EngineShadows.ShadowCRoutePlanner.routable = EngineShadows.ShadowCRoutePlanner.hasRoute = reachable;
        TestCarContext car = startOnMap();
        SurfaceCallback surface = ((TestAppManager) car.getCarService(AppManager.class)).getSurfaceCallback();
        EngineShadows.ShadowCMapViewPanel.selectedText = "Taipei 101"; // the place under the tap
        surface.onScroll(10, 0); // the driver pans, then taps
        surface.onClick(400, 240);
        Screen details = CarStart.host(car);
        assertTrue(details instanceof PoiDetailsScreen);
        Pane pane = ((MapTemplate) details.onGetTemplate()).getPane();
        assertEquals("Taipei 101", ((Row) pane.getRows().get(0)).getTitle().toString());
        click(pane.getActions().get(0).getOnClickDelegate());
        return car;
    }

    /** The map screen's search: a submitted text lists the matching streets, the sort toggle orders them by distance, a row opens its route preview. */
    @Test
    public void searchByTextListsResultsSortsThemAndOpensARoutePreview() throws Exception {
        EngineShadows.ShadowCRoutePlanner.routable = EngineShadows.ShadowCRoutePlanner.hasRoute = true;
        TestCarContext car = startOnMap();
        new File(MobileApplication.dataPath + "Map/Taiwan").mkdirs(); // the selected map's folder, where its search index lives
        NavigationTemplate map = (NavigationTemplate) car.getCarService(ScreenManager.class).getTop().onGetTemplate();
        click(map.getActionStrip().getActions().get(1).getOnClickDelegate());
        Screen search = CarStart.host(car);
        assertTrue(search instanceof SearchScreen);
        ((SearchTemplate) search.onGetTemplate()).getSearchCallbackDelegate().sendSearchSubmitted("Zhongshan", new OnDoneCallback() {});
        CarStart.host(car);
        SearchTemplate results = (SearchTemplate) search.onGetTemplate();
        assertEquals("Zhongshan Road", ((Row) results.getItemList().getItems().get(0)).getTitle().toString());
        click(results.getActionStrip().getActions().get(0).getOnClickDelegate());
        CarStart.host(car);
        results = (SearchTemplate) search.onGetTemplate();
        assertEquals("Zhongshan Street", ((Row) results.getItemList().getItems().get(0)).getTitle().toString());
        click(((Row) results.getItemList().getItems().get(0)).getOnClickDelegate());
        assertTrue(CarStart.host(car) instanceof RoutePreviewScreen);
        // the street searched heads the places grid's history
        car.getOnBackPressedDispatcher().onBackPressed();
        AppStart.run(300);
        Row searched = (Row) CarPlacesJobsTest.openTile(car, 3).getSingleList().getItems().get(0);
        assertEquals("Zhongshan Street", searched.getTitle().toString());
    }
}
