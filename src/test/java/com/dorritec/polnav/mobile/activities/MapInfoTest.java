/*
 * Drives the map info screen for the catalogue entry map_taiwan_rm and checks which button does
 * what, depending on the score set on that map's purchase record. The first test serves a map zip
 * and a map listing from a temporary folder through the local update server, and reports a
 * connected Wi-Fi network. It then opens the screen three times with scores 4, 3 and 6 and checks
 * the subscription message, the shop page's extras and the rank that starts a download. The second
 * test saves an installed record to the database, removes the map through the confirm dialog, and
 * checks the saved row and the result code. Billing, update and server state is shared beyond each
 * test and is torn down after every test.
 */
package com.dorritec.polnav.mobile.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dorritec.polnav.mobile.AppStart;
import com.dorritec.polnav.mobile.R;
import com.dorritec.polnav.mobile.dao.PurchaseDataDao;
import com.dorritec.polnav.mobile.dao.ScheduleEntry;
import com.dorritec.polnav.mobile.manager.DatabaseManager;
import com.dorritec.polnav.mobile.manager.PurchaseInfoManager;
import com.dorritec.polnav.mobile.serverstub.LocalUpdateServer;
import com.dorritec.polnav.mobile.util.Billing.PurchaseRestoreTest;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MapInfoTest {
    /**
     * Root of the files the update server hands out; the rule creates it before each test and
     * deletes it afterwards.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Stays null in tests that start no server, which is why tearDown checks it before stopping.
     */
    private LocalUpdateServer server;

    /**
     * Both tests change billing and update state that outlives the test, so it is reset here
     * whether or not the test passed.
     */
    @After public void tearDown() throws Exception {
        PurchaseRestoreTest.resetBilling();
        ShopJobsTest.resetUpdates();
        if (server != null) server.stop();
    }

    /** The map's info screen as the purchased list opens it, with the map's record in the given state. */
    private static MapInfoActivity open(int score) {
        // The record comes from the shared purchase info and is changed before the screen is
        // built, so setup sees the new score. The rank is set back to 0 so that a later rank check
        // reflects only the button pressed.
        ScheduleEntry record = PurchaseInfoManager.getInstance().getPurchaseInfo().findByUniqueName("map_taiwan_rm").getRecord();
        record.setScore(score);
        record.setRank(0);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MapInfoActivity.class)
                .putExtra("purchase_info_unique_name", "map_taiwan_rm").putExtra("purchase_item_type", 0);
        // setup() runs the activity up to resumed, so the toolbar buttons for this score exist
        // when press looks for them.
        return Robolectric.buildActivity(MapInfoActivity.class, intent).setup().get();
    }

    /**
     * Clicks the toolbar view whose text is the label's string. If the current score does not show
     * that button, findText returns null and the click fails, so each press also proves the button
     * is present.
     */
    private static void press(MapInfoActivity screen, int label) {
        ListItemActivityTest.findText(screen.findViewById(R.id.map_info_toolbar), screen.getString(label)).performClick();
    }

    @Test
    public void downloadStartsUpdateNeedsTheSubscriptionAndPurchaseOpensTheMapsShop() throws Exception {
        // The update server serves this folder, so the zip and the listing go under its mobile
        // directory.
        new File(folder.getRoot(), "mobile").mkdirs();
        Files.write(new File(folder.getRoot(), "mobile/Taiwan_RM.zip").toPath(), new byte[4096]);
        // The listing line names this map's unique name and the zip written above. Its 4096 field
        // matches the zip's byte length.
        Files.write(new File(folder.getRoot(), "mobile/maplist18.txt").toPath(),
                "map_taiwan_rm,Taiwan.CT@2026H1,2026/01/15,4096,300000,Taiwan_RM.zip|0\n".getBytes("UTF-8"));
        // Kept in the field so tearDown can stop it even if an assertion fails.
        server = ShopJobsTest.startServices(folder.getRoot());
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Makes the connectivity service report an active, connected Wi-Fi network, so
        // connectivity checks made by the screen's download path see a network.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

        // an update on the server (4): this map's update needs the map update subscription, unpaid here
        MapInfoActivity screen = open(4);
        press(screen, R.string.purchase_update);
        StringBuilder dialog = new StringBuilder();
        // Gathers every text in the latest dialog into one string. The assertion below passes that
        // string as its message, so a failure shows what the dialog actually said.
        ShopJobsTest.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView(), dialog);
        assertTrue(dialog.toString(), dialog.toString().contains(screen.getString(R.string.msg_no_subscribe_map_update_service)));
        // Rank still 0: without the subscription, pressing update starts nothing.
        assertEquals(0, (int) PurchaseInfoManager.getInstance().getPurchaseInfo().findByUniqueName("map_taiwan_rm").getRecord().getRank());

        // expired (3): purchase opens the shop's page of this map
        screen = open(3);
        press(screen, R.string.map_shopping);
        // getNextStartedActivity hands back the intent of the shop screen this click started and
        // removes it from the queue.
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals("map_taiwan_rm", next.getStringExtra("element_group_name"));
        assertEquals("Purchase", next.getStringExtra("element_pair_name"));

        // bought, not installed (6): the download starts and the screen closes
        screen = open(6);
        press(screen, R.string.purchase_download);
        // After download is pressed with score 6, the record's rank has gone from 0, set in open,
        // to 2.
        assertEquals(2, (int) PurchaseInfoManager.getInstance().getPurchaseInfo().findByUniqueName("map_taiwan_rm").getRecord().getRank());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void removingAnInstalledMapMarksItAndAsksForARestart() {
        // No update server is started here; this test only needs the app's database and purchase
        // info.
        AppStart.ready();
        // the map as a finished download leaves it: installed (status 1)
        ScheduleEntry record = PurchaseInfoManager.getInstance().getPurchaseInfo().findByUniqueName("map_taiwan_rm").getRecord();
        record.setScore(1);
        // Saves the installed score to the database, because the screen's remove path and the
        // query below both work with the stored row.
        DatabaseManager.getInstance().getPurchaseDataDao().insertOrReplace(record);

        // the extras the purchased list passes for a catalogue entry
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MapInfoActivity.class)
                .putExtra("purchase_info_unique_name", "map_taiwan_rm").putExtra("purchase_item_type", 0);
        MapInfoActivity screen = Robolectric.buildActivity(MapInfoActivity.class, intent).setup().get();

        ListItemActivityTest.findText(screen.findViewById(R.id.map_info_toolbar), screen.getString(R.string.purchase_remove_update)).performClick();
        // The remove button opens a confirm dialog, and nothing is saved until its confirm button
        // is clicked.
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_button).performClick();

        // Reads the row back from the database instead of the in-memory record; unique() expects
        // at most one row with this name.
        ScheduleEntry saved = DatabaseManager.getInstance().getPurchaseDataDao().queryBuilder()
                .where(PurchaseDataDao.Properties.name.eq("map_taiwan_rm")).unique();
        assertTrue(saved.getActive());
        // The screen finishes with result code 1001 for the screen that opened it, instead of the
        // default.
        assertEquals(1001, shadowOf(screen).getResultCode());
        assertTrue(screen.isFinishing());
    }
}
