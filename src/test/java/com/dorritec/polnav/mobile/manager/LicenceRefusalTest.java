/*
 * Checks that both licence paths end in refusal against RefusingLicenseServer, which starts before
 * each test and stops after it. Redeeming a code reports busy and then result 0 through the
 * BusinessPartnerManager callback. After that the partner licence is invalid and the item is
 * disabled. The start-up check on an empty folder also fails and leaves LicenseManager not
 * activated.
 */
package com.dorritec.polnav.mobile.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.dorritec.polnav.mobile.common.LicenseChecker;
import com.dorritec.polnav.mobile.serverstub.RefusingLicenseServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/** Redeem a code and the start-up licence check, with the refusing licence server and the engine stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LicenceRefusalTest {
    /**
     * A new empty folder for each test, used as the licence path for the start-up check.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private final RefusingLicenseServer server = new RefusingLicenseServer();

    @Before public void setUp() throws Exception { server.start(); }
    @After public void tearDown() { server.stop(); }

    @Test
    public void redeemCodeIsAnsweredWithTheServersRefusal() throws Exception {
        // Capacity 4 covers one entry per callback kind. add() throws IllegalStateException if the
        // queue fills up.
        BlockingQueue<String> answers = new ArrayBlockingQueue<>(4);
        BusinessPartnerManager bpm = BusinessPartnerManager.getInstance();
        bpm.setCallback(new BusinessPartnerManager.Callback() {
            @Override public void onResult(int status) { answers.add("result " + status); }
            @Override public void onError(int code) { answers.add("error " + code); }
            @Override public void onBusy() { answers.add("busy"); }
            @Override public void onRetry(int status) { answers.add("retry " + status); }
        });
        bpm.startRedeem("ABCD-1234", 0);

        // poll waits up to 10 s and returns null on timeout, so a missing or reordered callback
        // fails here. Busy must come before the result.
        assertEquals("busy", answers.poll(10, TimeUnit.SECONDS));
        assertEquals("result 0", answers.poll(10, TimeUnit.SECONDS));
        // The refusal leaves the partner state invalid and the named item disabled.
        assertFalse(bpm.isValid());
        assertFalse(bpm.isItemEnabled("map_taiwan_rm", 2));
    }

    @Test
    public void startUpLicenceCheckRefusesWithTheEngineStandIn() throws Exception {
        assertFalse(new LicenseChecker().checkLicense(folder.getRoot().getPath()));
        assertFalse(LicenseManager.getInstance().isActivated());
    }
}
