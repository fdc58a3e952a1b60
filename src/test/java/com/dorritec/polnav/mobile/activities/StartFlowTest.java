package com.dorritec.polnav.mobile.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;

import com.dorritec.polnav.mobile.AppStart;
import com.dorritec.polnav.mobile.R;
import com.dorritec.polnav.mobile.app.MobileApplication;
import com.dorritec.polnav.mobile.common.StorageInfo;
import com.dorritec.polnav.mobile.dao.Itinerary;
import com.dorritec.polnav.mobile.dao.RouteItem;
import com.dorritec.polnav.mobile.dao.ScheduleEntry;
import com.dorritec.polnav.mobile.manager.DatabaseManager;
import com.dorritec.polnav.mobile.manager.PurchaseInfoManager;
import com.dorritec.polnav.mobile.util.Billing.BillingClientManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;
import java.util.function.Supplier;

/**
 * The start flow from the launcher, on a device with mounted, roomy storage where the permissions are granted:
 * PermissionActivity, then the storage checks, the data package, the database and the engine, then where the code
 * sends a first install, a start without or with the map-update subscription, and a device behind the licence check
 * (also with an itinerary link).
 */
@RunWith(RobolectricTestRunner.class)
public class StartFlowTest {

    @Before
    public void device() throws Exception {
        AppStart.newProcess();
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStorageState(Environment.getExternalStorageDirectory(), Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, 900000, 900000);
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions);
    }

    @After
    public void removeMap() {
        StorageInfo.deleteDirectory(new File(MobileApplication.polnavDirectory + "Map"));
    }

    /** Taps the launcher icon; the permission screen comes first and its OK starts the setup. */
    private static LoadingScreenActivity start() throws Exception {
        return start(null);
    }

    /** Starts the app with this intent (null: the launcher's). */
    private static LoadingScreenActivity start(Intent intent) throws Exception {
        LoadingScreenActivity loading = Robolectric.buildActivity(LoadingScreenActivity.class, intent).setup().get();
        AppStart.run(500);
        ShadowActivity.IntentForResult asked = shadowOf(loading).getNextStartedActivityForResult();
        assertEquals(PermissionActivity.class.getName(), asked.intent.getComponent().getClassName());
        Activity permission = Robolectric.buildActivity(PermissionActivity.class, asked.intent).setup().get();
        AppStart.run(500);
        assertEquals(Activity.RESULT_OK, shadowOf(permission).getResultCode());
        shadowOf(loading).receiveResult(asked.intent, Activity.RESULT_OK, shadowOf(permission).getResultIntent());
        return loading;
    }

    private static <T> T await(Supplier<T> what) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            T found = what.get();
            if (found != null) return found;
            AppStart.run(100);
        }
        throw new AssertionError("timed out");
    }

    /** The screen the activity starts next (past the permission screen), by class name. */
    private static Intent next(Activity activity, Class<? extends Activity> expected) throws InterruptedException {
        Intent next = await(() -> {
            Intent started = shadowOf(activity).getNextStartedActivity();
            return started == null || started.getComponent().getClassName().equals(PermissionActivity.class.getName())
                    ? null : started;
        });
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return next;
    }

    /** The dialog showing this message. */
    private static Dialog dialog(int message) throws InterruptedException {
        String text = RuntimeEnvironment.getApplication().getString(message);
        return await(() -> {
            Dialog shown = ShadowDialog.getLatestDialog();
            return shown != null && shown.isShowing()
                    && ListItemActivityTest.findText(shown.getWindow().getDecorView(), text) != null ? shown : null;
        });
    }

    /** Shows the disclaimer screen the intent names, as the system does, and taps its button. */
    private static Activity confirm(Intent intent, Class<? extends Activity> screen, int button) throws InterruptedException {
        Activity shown = Robolectric.buildActivity(screen, intent).setup().visible().get();
        AppStart.run(300);
        assertTrue(shown.findViewById(button).performClick());
        return shown;
    }

    @Test
    public void aFreshInstallGoesToTheWizardAndWithoutTheMapUpdateSubscriptionTheNextStartStopsAtItsOffer() throws Exception {
        next(start(), WizardActivity.class);
        assertTrue(new File(MobileApplication.polnavDirectory, "Sound/Taiwanese/gostrat.ogg").isFile());

        start();  // again (the wizard was left): no map yet, so the map must be downloaded
        Dialog download = dialog(R.string.force_download_tw_rm_map);
        ListItemActivityTest.findText(download.getWindow().getDecorView(),
                RuntimeEnvironment.getApplication().getString(R.string.confirm)).performClick();
        dialog(R.string.msg_no_subscribe_map_update_service);  // buy the subscription or redeem a code
    }

    @Test
    public void aBoughtMapUpdateSubscriptionLetsTheNextStartGoOnToTheMapDownload() throws Exception {
        BillingClientManager.ClientFactory real = ReflectionHelpers.getStaticField(BillingClientManager.class, "clientFactory");
        BillingClientManager.setClientFactory(AppStart.storeOwning("taiwan_map_update_sub_1y"));
        try {
            next(start(), WizardActivity.class);  // the first start restores the store's purchases
            LoadingScreenActivity loading = start();
            Dialog download = dialog(R.string.force_download_tw_rm_map);
            ListItemActivityTest.findText(download.getWindow().getDecorView(),
                    RuntimeEnvironment.getApplication().getString(R.string.confirm)).performClick();
            // no offer: the downloads list, where the map downloads (no update server here: the code's offline branch)
            assertTrue(next(loading, ListItemActivity.class).getBooleanExtra("launch_from_loading", false));
        } finally {
            BillingClientManager.setClientFactory(real);
        }
    }

    /** After the first start's wizard, a start with this intent (null: the launcher's) behind the licence check: the map's intent. */
    private static Intent startBehindTheLicenceCheck(Intent intent) throws Exception {
        next(start(), WizardActivity.class);
        // what the download leaves once the subscription check has passed: the map in the data directory
        assertTrue(new File(MobileApplication.mapDirectory).mkdirs());

        Intent warranty = next(start(intent), WarrantyDisclaimerActivity.class);
        Intent privacy = next(confirm(warranty, WarrantyDisclaimerActivity.class, R.id.declar_activity_btn_confirm),
                PrivacyDisclaimerActivity.class);
        return next(confirm(privacy, PrivacyDisclaimerActivity.class, R.id.declar_activity_btn_agree), HomeActivity.class);
    }

    @Test
    public void behindTheLicenceCheckTheStartReachesHome() throws Exception {
        HomeActivity map = Robolectric.buildActivity(HomeActivity.class, startBehindTheLicenceCheck(null)).create().get();
        assertNotNull(map.findViewById(R.id.surfaceViewMain));  // onCreate built the map screen
        assertFalse(map.isFinishing());
    }

    @Test
    public void moreMapsThanTheLimitAllowsOpenTheMapSelectionAtStart() throws Exception {
        next(start(), WizardActivity.class);
        // the map installed, larger than the limit (4 264 814 182 bytes)
        ScheduleEntry record = PurchaseInfoManager.getInstance().getPurchaseInfo().findByUniqueName("map_taiwan_rm").getRecord();
        record.setScore(1);
        record.setOwnerId(5_000_000_000L);
        assertTrue(new File(MobileApplication.mapDirectory).mkdirs());

        LoadingScreenActivity loading = start();
        Intent select = next(loading, SelectMapActivity.class);
        SelectMapActivity screen = Robolectric.buildActivity(SelectMapActivity.class, select).setup().get();
        ListItemActivityTest.findText(screen.findViewById(R.id.list_item_activity_toolbar), screen.getString(R.string.next)).performClick();
        shadowOf(loading).receiveResult(select, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
        next(loading, WarrantyDisclaimerActivity.class);  // the start goes on with the maps chosen
    }

    @Test
    public void anItineraryLinkOpenedAtAColdStartBecomesAnItineraryOnTheMap() throws Exception {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("polnav://app/itinerary_transfer?points=120.2026,22.9971|120.3014,22.6273"));
        Robolectric.buildActivity(HomeActivity.class, startBehindTheLicenceCheck(link)).setup();
        await(() -> ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing)  // the map tells of the itinerary received
                .map(shown -> ListItemActivityTest.findText(shown.getWindow().getDecorView(), "收到轉拋路線"))
                .filter(java.util.Objects::nonNull).findFirst().orElse(null));
        String name = RuntimeEnvironment.getApplication().getString(R.string.unnamed_itinerary);
        Itinerary received = DatabaseManager.getInstance().getItineraryDao().loadAll().stream()
                .filter(itinerary -> itinerary.getName() != null && itinerary.getName().endsWith(name)).findFirst().get();
        List<RouteItem> points = received.getItems();  // longitude, latitude in 1e-5 degrees
        assertEquals(2, points.size());
        assertEquals(List.of(12020260, 2299710), List.of(points.get(0).getFlag(), points.get(0).getLevel()));
        assertEquals(List.of(12030140, 2262730), List.of(points.get(1).getFlag(), points.get(1).getLevel()));
    }
}
