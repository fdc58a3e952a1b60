package com.dorritec.polnav.mobile.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.concurrent.TimeUnit;

/** The start flow from the launcher activity: PermissionActivity comes first and, with the permissions granted, returns OK. */
@RunWith(RobolectricTestRunner.class)
public class StartFlowTest {

    @Test
    public void launcherAsksForPermissionsFirst() throws Exception {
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

    }

    private static void run(int seconds) throws InterruptedException {
        for (int i = 0; i < seconds * 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
    }
}
