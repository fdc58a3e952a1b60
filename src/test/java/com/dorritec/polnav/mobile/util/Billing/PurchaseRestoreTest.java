/*
 * Checks purchase restore and the licence queries that read its result. The first test swaps in a
 * billing client factory whose store owns one item. It runs the restore and connect calls of a
 * first start, then checks that only that item is purchased and the broader checks stay false. The
 * second writes a motor trial, passes a location eight days after its start to the fallback
 * listener, and checks the trial then counts as expired. resetBilling clears the billing singleton
 * by reflection after each test.
 */
package com.dorritec.polnav.mobile.util.Billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import com.dorritec.polnav.mobile.AppStart;
import com.dorritec.polnav.mobile.app.MobileApplication;
import com.dorritec.polnav.mobile.dao.ItemEntity;
import com.dorritec.polnav.mobile.manager.DatabaseManager;
import com.dorritec.polnav.mobile.manager.FeatureGate;
import com.dorritec.polnav.mobile.manager.PurchaseInfoManager;
import com.dorritec.polnav.mobile.purchase.PurchaseInfo;
import com.dorritec.polnav.mobile.purchase.PurchaseItem;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Date;

import app.gps.FallbackLocationListener;

/** Restore purchases on start and the licence checks that read the restored state. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseRestoreTest {

    /**
     * Sets the static instance field to null, so a later getInstance does not reuse this test's
     * manager.
     */
    public static void resetBilling() throws Exception {
        Field instance = BillingClientManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @After public void tearDown() throws Exception { resetBilling(); }

    @Test
    public void startRestoresOnlyTheOwnedPurchaseAndTheChecksAnswerFromIt() throws Exception {
        AppStart.ready();
        // Reset again after app start, so the next manager is made once the one-item factory below
        // is in place.
        resetBilling();
        // The current factory is saved and put back in finally, so a failing call cannot leave the
        // one-item store set for other tests.
        BillingClientManager.ClientFactory real = BillingClientManager.clientFactory;
        BillingClientManager.setClientFactory(AppStart.storeOwning("taiwan_rm_motor_forever"));
        try {
            // what LoadingScreenActivity runs on a first start
            BillingClientManager.getInstance().restoreTransactionByFirstInstallation();
            BillingClientManager.getInstance().startConnection(RuntimeEnvironment.getApplication());
            // Half a second of pumping lets the connection's callbacks deliver the restored
            // purchase.
            AppStart.run(500);
        } finally {
            BillingClientManager.setClientFactory(real);
        }

        PurchaseInfo catalogue = PurchaseInfoManager.getInstance().getPurchaseInfo();
        PurchaseItem motor = catalogue.findItem("taiwan_rm_motor_forever");
        assertTrue(motor.isPurchased());
        // The created time is the value carried by the store's purchase record.
        assertEquals(1700000000000L, motor.getPurchase().getCreated().getTime());
        assertFalse(catalogue.findItem("taiwan_rm_map_forever").isPurchased());
        assertTrue(PurchaseInfoManager.getInstance().isAnyPurchased());
        assertFalse(PurchaseInfoManager.getInstance().hasPremiumForever());
        assertFalse(PurchaseInfoManager.getInstance().isFeature22Purchased());
        assertFalse(FeatureGate.getInstance().isActive());
    }

    @Test
    public void motorTrialEndsItsDurationAfterTheFirstGpsFix() throws Exception {
        MobileApplication.gpsSetup = null; // this test's GPS session gives the first fix
        AppStart.ready();
        PurchaseItem trial = PurchaseInfoManager.getInstance().getPurchaseInfo().findItem("taiwan_rm_motor_trial");
        ItemEntity record = trial.getPurchase();
        long start = 1700000000000L;
        record.setFallback(1);
        record.setCreated(new Date(start));
        // The record is saved with its start time, so the trial is measured from it.
        DatabaseManager.getInstance().getPurchaseDao().insertOrReplace(record);
        assertTrue(trial.isPurchased());

        Location fix = new Location("gps");
        // 8 × 24 × 3600 is computed as int, 691200, and only then multiplied by the long 1000L,
        // giving 691200000 ms past the start.
        fix.setTime(start + 8 * 24 * 3600 * 1000L); // 8 days on, the trial lasts 7
        new FallbackLocationListener().onLocationChanged(fix);
        // Called after the location has reached the listener, so the check has that later time to
        // compare with the start.
        trial.checkMotorTrial(record);

        assertTrue(trial.isAlertMotorTrialExpired());
        assertFalse(trial.isPurchased());
        // Item type 14 is no longer present once the trial has ended.
        assertFalse(PurchaseInfoManager.getInstance().getPurchaseInfo().hasItemType(14));
    }
}
