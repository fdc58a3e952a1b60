package com.dorritec.polnav.mobile.androidAuto;

import android.Manifest;
import android.content.Intent;
import android.os.Environment;

import androidx.car.app.Screen;
import androidx.car.app.ScreenManager;
import androidx.car.app.OnDoneCallback;
import androidx.car.app.CarContext;
import androidx.car.app.model.MessageTemplate;
import androidx.car.app.model.Row;
import androidx.car.app.model.SearchTemplate;
import android.net.Uri;
import java.io.File;
import com.dorritec.polnav.mobile.nativestub.EngineShadows;
import org.junit.After;
import androidx.car.app.testing.TestCarContext;

import com.dorritec.polnav.mobile.AppStart;
import com.dorritec.polnav.mobile.R;
import com.dorritec.polnav.mobile.app.MobileApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The car session's jobs, from the car app service's session in the Car App Library's test host. */
@RunWith(RobolectricTestRunner.class)
public class CarSessionJobsTest {

    /**
     * A car starts the app on a phone that holds the permissions and storage but has not run the app:
     * the loading screen runs the car-side set-up, and with no map data (the engine stand-in knows no
     * country) it ends on the message that asks for a map download.
     */
    @Test
    public void loadingScreenRunsTheCarStartUpToTheMapDownloadMessage() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.GET_ACCOUNTS,
                Manifest.permission.READ_CONTACTS, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        ShadowEnvironment.setExternalStorageState(Environment.getExternalStorageDirectory(), Environment.MEDIA_MOUNTED);
        TestCarContext car = CarStart.startSession(new Intent());
        Screen top = car.getCarService(ScreenManager.class).getTop();
        assertTrue(top instanceof SimpleMessageScreen);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.auto_download_map_hint),
                ((MessageTemplate) top.onGetTemplate()).getMessage().toString());
        assertTrue(MobileApplication.getInstance().isEngineReady());
    }

    /** Without background location the car session opens on the permission request, not on the start-up. */
    @Test
    public void aPhoneWithoutBackgroundLocationIsAskedForPermissionFirst() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.GET_ACCOUNTS,
                Manifest.permission.READ_CONTACTS);
        ShadowEnvironment.setExternalStorageState(Environment.getExternalStorageDirectory(), Environment.MEDIA_MOUNTED);
        TestCarContext car = CarStart.startSession(new Intent());
        assertTrue(car.getCarService(ScreenManager.class).getTop() instanceof LocationPermissionScreen);
    }

    @After public void tearDown() {
        CarFreeDriveTest.reset();
        EngineShadows.ShadowCRoutePlanner.routable = EngineShadows.ShadowCRoutePlanner.hasRoute = false;
    }

    /** Another app sends the car a named destination (a geo navigation intent): the car searches the name and previews a found place's route. */
    @Test
    public void aDestinationFromAnotherAppIsSearchedThenPreviewed() throws Exception {
        EngineShadows.ShadowCRoutePlanner.routable = EngineShadows.ShadowCRoutePlanner.hasRoute = true;
        TestCarContext car = CarFreeDriveTest.startOnMap();
        new File(MobileApplication.dataPath + "Map/Taiwan").mkdirs(); // the map's folder, where its search index lives
        CarStart.session.onNewIntent(new Intent(CarContext.ACTION_NAVIGATE, Uri.parse("geo:0,0?q=Taipei,%20Zhongshan")));
        Screen search = CarStart.host(car);
        assertTrue(search instanceof SearchScreen);
        AppStart.run(1000); // the first template ran the sent name's search
        SearchTemplate results = (SearchTemplate) search.onGetTemplate();
        Row first = (Row) results.getItemList().getItems().get(0);
        assertEquals("Zhongshan Road", first.getTitle().toString());
        CarFreeDriveTest.click(first.getOnClickDelegate());
        assertTrue(CarStart.host(car) instanceof RoutePreviewScreen);
    }
}
