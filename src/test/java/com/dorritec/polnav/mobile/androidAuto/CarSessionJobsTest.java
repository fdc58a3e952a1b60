package com.dorritec.polnav.mobile.androidAuto;

import android.Manifest;
import android.content.Intent;
import android.os.Environment;

import androidx.car.app.Screen;
import androidx.car.app.ScreenManager;
import androidx.car.app.model.MessageTemplate;
import androidx.car.app.testing.TestCarContext;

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
                Manifest.permission.READ_CONTACTS);
        ShadowEnvironment.setExternalStorageState(Environment.getExternalStorageDirectory(), Environment.MEDIA_MOUNTED);
        TestCarContext car = CarStart.startSession(new Intent());
        Screen top = car.getCarService(ScreenManager.class).getTop();
        assertTrue(top instanceof SimpleMessageScreen);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.auto_download_map_hint),
                ((MessageTemplate) top.onGetTemplate()).getMessage().toString());
        assertTrue(MobileApplication.getInstance().isEngineReady());
    }
}
