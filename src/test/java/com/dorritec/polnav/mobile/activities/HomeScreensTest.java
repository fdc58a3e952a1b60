/*
 * Robolectric tests for screens opened from the map. Each test builds its activity from an intent
 * and reads back started intents, views, the clipboard, stored records or the process kill record.
 * Some tests start from HomeActivityJobsTest.startHome and the others from AppStart.ready alone.
 * The @After method clears the kill record, the shared manager singletons and the shadow traffic
 * event count, and releases any TrafficManager before dropping it. This keeps process, engine and
 * traffic state from carrying into the next test.
 */
package com.dorritec.polnav.mobile.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.media.ExifInterface;
import android.widget.Button;
import android.widget.TextView;

import com.dorritec.polnav.mobile.AppStart;
import com.dorritec.polnav.mobile.R;
import com.dorritec.polnav.mobile.app.MobileApplication;
import com.dorritec.polnav.mobile.app.PolnavAndroidApplication;
import com.dorritec.polnav.mobile.comm.ActivityLauncher;
import com.dorritec.polnav.mobile.dao.PoiMarker;
import com.dorritec.polnav.mobile.manager.ConfigManager;
import com.dorritec.polnav.mobile.manager.TrafficManager;
import com.dorritec.polnav.mobile.nativestub.EngineShadows;
import com.google.android.gms.location.LocationResult;

import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Collections;

import javax.imageio.ImageIO;

import app.gps.LocationCallbackHandler;

/** The screens the map screen opens directly: GPS info, photo review, About, the Android Auto lock screen, Terminate. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreensTest {
    /**
     * Each test gets a fresh folder that is deleted afterwards; the photo test writes its JPEG
     * there.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void reset() {
        ShadowProcess.clearKilledProcesses();
        HomeActivityJobsTest.reset();
        EngineShadows.ShadowCTmcReporter.eventCount = 0;
        // The instance field is read directly, so a manager is released only if a test made one,
        // and only then is the field nulled.
        TrafficManager traffic = ReflectionHelpers.getStaticField(TrafficManager.class, "instance");
        if (traffic != null) traffic.release();
        ReflectionHelpers.setStaticField(TrafficManager.class, "instance", null);
    }

    @Test
    public void gpsInfoOpensFromItsShortcutAndShowsTheLastFix() throws Exception {
        MobileApplication.gpsSetup = null; // a GPS state left by an earlier test
        HomeActivity home = HomeActivityJobsTest.startHome();
        ConfigManager.getInstance().getConfigMode().setValue("1"); // the user's own shortcut list is used
        PolnavAndroidApplication.getInstance().findConfig("quick_menu").setValue("gps_info,parking");
        home.getMapView().resetNaviView(); // the shortcut rail as the settings leave it
        // The shortcut is found by its tag, which matches the gps_info entry just written to
        // quick_menu.
        home.getWindow().getDecorView().findViewWithTag("gps_info").performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        while (!ActivityLauncher.GPS_INFO_CLASS_NAME.equals(next.getComponent().getClassName())) next = shadowOf(home).getNextStartedActivity();
        GpsInfoActivity activity = Robolectric.buildActivity(GpsInfoActivity.class, next).setup().get();
        Location fix = new Location("fused");
        fix.setLongitude(121.5);
        fix.setLatitude(25.05);
        // The fix goes through the same location callback the fused provider uses.
        new LocationCallbackHandler().onLocationResult(LocationResult.create(Collections.singletonList(fix)));
        activity.onFinished2(); // the guidance callback refreshes the screen
        // The screen shows a hemisphere letter and six decimals, so 121.5 reads E121.500000° and
        // 25.05 reads N25.050000°.
        assertEquals("E121.500000\u00B0", ((TextView) activity.findViewById(R.id.gps_info_longitude)).getText().toString());
        assertEquals("N25.050000\u00B0", ((TextView) activity.findViewById(R.id.gps_info_latitude)).getText().toString());
    }

    @Test
    public void aboutOpensTheSiteDialsAndCopiesTheVersion() throws Exception {
        AppStart.ready();
        Intent dial = new Intent(Intent.ACTION_DIAL).setData(android.net.Uri.parse("tel:0255501234,100"));
        ResolveInfo dialer = new ResolveInfo();
        dialer.activityInfo = new android.content.pm.ActivityInfo();
        dialer.activityInfo.packageName = "dialer";
        dialer.activityInfo.name = "Dialer";
        // The shadow package manager resolves the dial intent only for an intent that matches this
        // entry, so the phone button finds a dialer.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(dial, dialer);
        AboutPolnav about = Robolectric.buildActivity(AboutPolnav.class).setup().get();

        about.findViewById(R.id.about_polnav_layout_web_btn).performClick();
        // Only the intent actions are checked: view for the web button and dial for the phone
        // button.
        assertEquals(Intent.ACTION_VIEW, shadowOf(about).getNextStartedActivity().getAction());
        about.findViewById(R.id.about_polnav_layout_phone_btn).performClick();
        assertEquals(Intent.ACTION_DIAL, shadowOf(about).getNextStartedActivity().getAction());

        // The third title copies a bullet, "android_" and MobileApplication.androidVersion to the
        // clipboard.
        about.findViewById(R.id.about_polnav_title_3).performClick();
        ClipboardManager clipboard = (ClipboardManager) about.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("\u2022 android_" + MobileApplication.androidVersion, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void photoReviewPlacesThePhotoAtItsExifPosition() throws Exception {
        AppStart.ready();
        File photo = folder.newFile("IMG_0001.jpg");
        // A blank 8 by 8 JPEG written with ImageIO gives ExifInterface a real file to tag.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        ExifInterface exif = new ExifInterface(photo.getPath());
        // EXIF keeps degrees, minutes and seconds as rationals, so 25/1,30/1,0/1 is 25°30', which
        // is 25.5, and 121/1,45/1,0/1 is 121.75.
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, "25/1,30/1,0/1");
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "N");
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, "121/1,45/1,0/1");
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "E");
        exif.saveAttributes();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoReviewDetailActivity.class)
                .putExtra("gps_photo_full_path", photo.getPath()).putExtra("gps_photo_name", "IMG_0001.jpg");
        PhotoReviewDetailActivity review = Robolectric.buildActivity(PhotoReviewDetailActivity.class, intent).setup().get();

        // Choose saves a record and opens the map with its key.
        review.findViewById(R.id.gps_picture_popupwindow_btn_choose).performClick();
        Intent map = shadowOf(review).getNextStartedActivity();
        assertEquals(ActivityLauncher.POLNAV_MAP_CLASS_NAME, map.getComponent().getClassName());
        PoiMarker marker = PolnavAndroidApplication.getInstance().getRecordDao().load(map.getLongExtra("primary_key", -1));
        // The record keeps coordinates times 100000: 121.75 becomes 12175000 and 25.5 becomes
        // 2550000.
        assertEquals(12175000, marker.getLevel().intValue());
        assertEquals(2550000, marker.getScore().intValue());
    }

    @Test
    public void androidAutoLockScreenOpensTheTurnListAndDisconnectsToThePhoneMap() throws Exception {
        AppStart.ready();
        AndroidAutoMainLockActivity lock = Robolectric.buildActivity(AndroidAutoMainLockActivity.class).setup().get();
        lock.findViewById(R.id.android_auto_main_lock_activity_turn_list_btn).performClick();
        // The turn-list button starts the turn list at once.
        assertEquals(ActivityLauncher.TURN_LIST_CLASS_NAME, shadowOf(lock).getNextStartedActivity().getComponent().getClassName());
        lock.findViewById(R.id.android_auto_main_lock_activity_disconnect_btn).performClick();
        // The disconnect step runs as queued work, so run(200) is needed before the home intent
        // appears.
        AppStart.run(200);
        assertEquals(ActivityLauncher.HOME_CLASS_NAME, shadowOf(lock).getNextStartedActivity().getComponent().getClassName());
    }

    /** Opens the event map on the first traffic event and taps its detour button. */
    private static EventMapActivity tapDetour(String expectedLabel) throws InterruptedException {
        // selected_index 0 points the screen at the first traffic event.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EventMapActivity.class).putExtra("selected_index", 0);
        EventMapActivity map = Robolectric.buildActivity(EventMapActivity.class, intent).setup().get();
        Button detour = map.findViewById(R.id.event_map_detour_btn);
        assertEquals(expectedLabel, detour.getText().toString());
        detour.performClick();
        // The existing comment covers the worker thread; the home intent is checked only after
        // this wait.
        AppStart.run(500); // avoided and recalculated on the screen's worker thread
        assertEquals(ActivityLauncher.HOME_CLASS_NAME, shadowOf(map).getNextStartedActivity().getComponent().getClassName());
        return map;
    }

    @Test
    public void eventMapDetoursAroundTheEventAndCancelsTheDetour() throws Exception {
        HomeActivity home = HomeActivityJobsTest.startHome();
        EngineShadows.ShadowCRoutePlanner.hasRoute = true;
        EngineShadows.ShadowCTmcReporter.eventCount = 1; // the engine reports one traffic event
        // The event object is fetched once and read again after each tap, so both taps act on the
        // same event.
        TrafficManager.TrafficEvent event = TrafficManager.getInstance().getEvents().get(0);

        EventMapActivity map = tapDetour(home.getString(R.string.event_detour));
        assertTrue(event.isAvoided());
        // A fresh event screen now shows the cancel label, and tapping it clears the avoided flag.
        tapDetour(map.getString(R.string.event_cancel_detour));
        assertFalse(event.isAvoided());
    }

    @Test
    public void terminateEndsTheApp() {
        AppStart.ready();
        // Building the screen is enough: with no click, it finishes itself and records a kill of
        // this process.
        TerminateActivity activity = Robolectric.buildActivity(TerminateActivity.class).setup().get();
        assertTrue(activity.isFinishing());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }
}
