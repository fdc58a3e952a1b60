/*
 * Drives ApkUpdater.checkForUpdate against LocalUpdateServer, which serves a temporary folder laid
 * out as the update site, and returns the error code the updater posts to its handler. check()
 * sets the installed version name to 6.1.2 and writes the list file and a 4096-byte APK of zeros.
 * It then starts the server and runs the app until an error message arrives.
 */
package com.dorritec.polnav.mobile.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Handler;

import com.dorritec.polnav.mobile.AppStart;
import com.dorritec.polnav.mobile.app.MobileApplication;
import com.dorritec.polnav.mobile.comm.DialogHelper;
import com.dorritec.polnav.mobile.serverstub.LocalUpdateServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/** Check for an app update (the settings row download_32_bit_apk_disclaimer) against the update server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private LocalUpdateServer server;

    @After public void tearDown() { if (server != null) server.stop(); }

    private Integer check(String list) throws Exception {
        AppStart.ready();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The updater compares the list entries with this installed version name.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).versionName = "6.1.2";
        File dir = new File(folder.getRoot(), "update/APK/Mobile_APK");
        dir.mkdirs();
        Files.write(new File(dir, "PolnavMobile32bitApkList.txt").toPath(), list.getBytes("UTF-8"));
        // All zeros, so the file cannot carry the app's signature.
        Files.write(new File(dir, "PolnavMobile_32bit_6_1_2.apk").toPath(), new byte[4096]);
        server = new LocalUpdateServer(folder.getRoot());
        server.start();

        // Capacity 4; add() would throw if more than four errors arrived.
        BlockingQueue<Integer> errors = new ArrayBlockingQueue<>(4);
        new ApkUpdater(activity).checkForUpdate(activity, new Handler(msg -> {
            if (msg.what == ApkUpdater.MSG_ERROR) errors.add(msg.arg1);
            return false;
        }));
        // Up to 50 × 200 ms; poll() returns null if no error arrived.
        for (int i = 0; i < 50 && errors.isEmpty(); i++) AppStart.run(200);
        return errors.poll();
    }

    @Test
    public void noUpdateListedIsReportedAsFailedCheck() throws Exception {
        // A list that offers only 6_0_0, older than 6.1.2, yields error 203 without opening a
        // download dialog.
        assertEquals(Integer.valueOf(203), check("PolnavMobile_32bit_6_0_0.apk,4096\n"));
        assertFalse(ShadowDialog.getLatestDialog() instanceof DialogHelper.ProgressDialog2);
    }

    @Test
    public void offeredUpdateIsDownloadedThenRefusedForNotBeingSignedLikeTheApp() throws Exception {
        // The offered file has the installed 6.1.2 name, yet it is downloaded: the progress dialog
        // is created and then closed.
        Integer error = check("PolnavMobile_32bit_6_1_2.apk,4096\n");
        assertTrue(ShadowDialog.getLatestDialog() instanceof DialogHelper.ProgressDialog2);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(Integer.valueOf(203), error);
        // The refused download is not left in the Update folder.
        assertFalse(new File(MobileApplication.dataPath + "Update/PolnavMobile_32bit_6_1_2.apk").exists());
    }
}
