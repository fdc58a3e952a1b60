package com.dorritec.polnav.mobile.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Environment;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.util.concurrent.TimeUnit;

/**
 * The start flow from the launcher activity on a device with mounted, roomy storage: PermissionActivity
 * comes first; with the permissions granted it returns OK and the setup (storage, database, data
 * package, engine) runs without a start-up error.
 */
@RunWith(RobolectricTestRunner.class)
public class StartFlowTest {

    @Test
    public void launcherAsksForPermissionsThenSetsUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStorageState(Environment.getExternalStorageDirectory(), Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, 900000, 900000);
        Application app = RuntimeEnvironment.getApplication();

        LoadingScreenActivity loading = Robolectric.buildActivity(LoadingScreenActivity.class).setup().get();
        run(3);
        ShadowActivity.IntentForResult asked = shadowOf(loading).getNextStartedActivityForResult();
        assertEquals(PermissionActivity.class.getName(), asked.intent.getComponent().getClassName());

        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
                android.content.pm.PackageManager.GET_PERMISSIONS).requestedPermissions);
        Activity permission = Robolectric.buildActivity(PermissionActivity.class, asked.intent).setup().get();
        run(1);
        assertEquals(Activity.RESULT_OK, shadowOf(permission).getResultCode());

        shadowOf(loading).receiveResult(asked.intent, Activity.RESULT_OK, null);
        run(5);
        assertNull(ShadowDialog.getLatestDialog());
    }

    private static void run(int seconds) throws InterruptedException {
        for (int i = 0; i < seconds * 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
    }
}
