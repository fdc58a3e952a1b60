/*
 * Drives the Purchased page of the downloads list against a local update server that serves one
 * zip and a map list naming the zip's MD5. Each test records the entry as bought but not
 * installed, taps its row, and follows the record's rank and score as the download runs, is
 * checked against the MD5, is paused, resumed or removed, and is installed. A map installs on the
 * next startup and a voice installs at once. openList must run before tap, because it starts the
 * server and sets the list; tearDown resets billing and update state and stops the server.
 */
package com.dorritec.polnav.mobile.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.widget.ListView;

import com.dorritec.polnav.mobile.AppStart;
import com.dorritec.polnav.mobile.R;
import com.dorritec.polnav.mobile.adapters.ListItemAdapterContext;
import com.dorritec.polnav.mobile.app.MobileApplication;
import com.dorritec.polnav.mobile.dao.ScheduleEntry;
import com.dorritec.polnav.mobile.manager.DatabaseManager;
import com.dorritec.polnav.mobile.manager.PurchaseInfoManager;
import com.dorritec.polnav.mobile.purchase.PurchaseInfo;
import com.dorritec.polnav.mobile.util.Md5Utils;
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

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The downloads list (ListItemActivity with the Purchased page): a bought map from the update server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DownloadsListTest {
    /**
     * Its root holds the mobile folder the server serves; a fresh folder is made for each test.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Set by openList and stopped in tearDown; it stays null if a test fails before openList
     * starts it.
     */
    private LocalUpdateServer server;
    /**
     * Set by openList (and again by the removal test), then searched by tap.
     */
    private ListView list;

    @After public void tearDown() throws Exception {
        PurchaseRestoreTest.resetBilling();
        ShopJobsTest.resetUpdates();
        if (server != null) server.stop();
    }

    /** The map package as the update server lists it: Taiwan_RM/Taiwan.pkg (version, checksum, size). */
    private static byte[] mapZip() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // try-with-resources closes the stream before toByteArray, so the zip's central directory
        // is written; without the close the bytes would not form a complete archive.
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("Taiwan_RM/Taiwan.pkg"));
            // One text line, whose version label the install later stores as the record's label.
            zip.write("Taiwan.CT@2026H1,c0ffee,4096\n".getBytes("UTF-8"));
            zip.putNextEntry(new ZipEntry("Taiwan_RM/Taiwan.dat"));
            // 200000 zero bytes, the data file the tests later expect under Map/Taiwan_RM after
            // the install.
            zip.write(new byte[200000]);
        }
        return bytes.toByteArray();
    }

    /** The map's record once it is read back from the database (the list's rows show it). */
    private static ScheduleEntry record() {
        // Looks the record up again on every call, so each assert sees the current rank and score
        // rather than a copy held from earlier.
        return PurchaseInfoManager.getInstance().getPurchaseInfo().findByUniqueName("map_taiwan_rm").getRecord();
    }

    private void tapMap() {
        tap("Taiwan map"); // the row shows the map's name (string map_taiwan_rm)
    }

    private void tap(String name) {
        // Builds each row afresh with getView and gathers its texts, then looks for the name with
        // a bar on each side, so the match is bounded by bars in the gathered text.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            StringBuilder row = new StringBuilder();
            ShopJobsTest.texts(list.getAdapter().getView(i, null, list), row);
            if (row.toString().contains("|" + name + "|")) {
                // Clicks through the list with a freshly built view for position i and id 0, which
                // runs the list's item click handling for that row.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, 0);
                return;
            }
        }
        // Fails the test when no row shows the name.
        throw new AssertionError("no row " + name);
    }

    /** Waits for the update manager's progress check (it looks every 6 s) or a file thread. */
    private static void waitUntil(BooleanSupplier done) throws Exception {
        // Polls for up to 30 s, running the app's queued work 200 ms at a time, and stops early
        // once the condition holds.
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end && !done.getAsBoolean(); ) AppStart.run(200);
        // Checks once more, so a timeout fails the test instead of passing silently.
        assertTrue(done.getAsBoolean());
    }

    private ListItemActivity openList(byte[] served, String md5) throws Exception {
        // The Taiwan map entry, served as Taiwan_RM.zip.
        return openList("map_taiwan_rm", "Taiwan_RM.zip", served, md5);
    }

    /** The list with one bought entry (a map or voice) the update server lists and serves, never installed. */
    private ListItemActivity openList(String name, String file, byte[] served, String md5) throws Exception {
        File root = folder.getRoot();
        new File(root, "mobile").mkdirs();
        // The bytes the server hands out for the download; a test may overwrite this file later to
        // change what the next download gets.
        Files.write(new File(root, "mobile/" + file).toPath(), served);
        // The server's list line names the entry and its version label, and ends with the file
        // name and, after the bar, the MD5 that the downloaded file is checked against.
        Files.write(new File(root, "mobile/maplist18.txt").toPath(),
                (name + ",Taiwan.CT@2026H1,2026/01/15,4096,300000," + file + "|" + md5 + "\n").getBytes("UTF-8"));
        server = ShopJobsTest.startServices(root);
        // bought, as the billing restore records a bought map that was never installed (the test's own call)
        PurchaseInfo map = PurchaseInfoManager.getInstance().getPurchaseInfo().findByUniqueName(name);
        // Fallback 1 and rank 1 make the entry bought but not downloaded; both rows are written
        // back, so the list reads them from the database.
        map.getPrimaryItem().getPurchase().setFallback(1);
        DatabaseManager.getInstance().getPurchaseDao().insertOrReplace(map.getPrimaryItem().getPurchase());
        map.getRecord().setRank(1);
        DatabaseManager.getInstance().getPurchaseDataDao().insertOrReplace(map.getRecord());
        // Reports a connected Wi-Fi network to the app before the list opens.
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

        // The extras select the Purchased page of the Root group in the purchased context, with
        // the purchase menu title.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ListItemActivity.class)
                .putExtra("TopActionBarId", R.string.purchase_menu)
                .putExtra("list_item_adapter_context_name", ListItemAdapterContext.purchasedContextName)
                .putExtra("element_group_name", "Root")
                .putExtra("element_pair_name", "Purchased");
        ListItemActivity activity = Robolectric.buildActivity(ListItemActivity.class, intent).setup().get();
        // Lets the list's queued work run for 300 ms so its rows exist before findList looks for
        // them.
        AppStart.run(300);
        list = ShopJobsTest.findList(activity.getWindow().getDecorView());
        return activity;
    }

    @Test
    public void bookedMapDownloadsIsCheckedAndInstallsAtTheNextStart() throws Exception {
        byte[] zip = mapZip();
        // MD5 as 32 lowercase hex digits: BigInteger(1, ...) reads the digest as a positive
        // number, and %032x keeps leading zeros.
        String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(zip)));
        // All zeros of the zip's length, so the size matches but the MD5 does not, and the first
        // download must fail its check.
        ListItemActivity activity = openList(new byte[zip.length], md5); // the server's copy is damaged at first
        String zipPath = MobileApplication.storagePath + "Update/Taiwan_RM.zip";

        tapMap(); // download
        // Rank 2 while the download runs, so the wait below ends once the download has finished or
        // failed.
        assertEquals(2, (int) record().getRank());
        waitUntil(() -> record().getRank() != 2);
        assertEquals(5, (int) record().getRank()); // the MD5 check failed: the file is dropped, the row offers a retry
        assertFalse(new File(zipPath).exists());

        // The server now serves the real zip under the same name, so the retry gets bytes whose
        // MD5 matches.
        Files.write(new File(folder.getRoot(), "mobile/Taiwan_RM.zip").toPath(), zip);
        tapMap();
        waitUntil(() -> record().getRank() != 2);
        assertEquals(4, (int) record().getRank()); // downloaded and checked; installed at the next start
        // The whole zip stays under Update until the next start unpacks it.
        assertEquals(zip.length, new File(zipPath).length());
        waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        StringBuilder dialog = new StringBuilder();
        ShopJobsTest.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView(), dialog);
        assertTrue(dialog.toString(), dialog.toString().startsWith(activity.getString(R.string.purchase_download_finish)));

        // the next start (the data package was unpacked by the first one: its MD5 names a marker file)
        new File(MobileApplication.polnavDirectory, Md5Utils.md5OfStream(activity.getAssets().open("PolnavMobile.zip"))).createNewFile();
        MobileApplication.getInstance().startupPolnav2(new Handler(Looper.getMainLooper()));
        ScheduleEntry saved = record();
        // After startup the record shows installed (rank 0, score 1), its label comes from the
        // package's version line, the data file is unpacked and the zip is gone.
        assertEquals(0, (int) saved.getRank());
        assertEquals(1, (int) saved.getScore());
        assertEquals("Taiwan.CT@2026H1", saved.getLabel());
        assertTrue(new File(MobileApplication.storagePath + "Map/Taiwan_RM/Taiwan.dat").isFile());
        assertFalse(new File(zipPath).exists());
    }

    @Test
    public void downloadPausesResumesAndCancels() throws Exception {
        byte[] zip = mapZip();
        String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(zip)));
        // Here the server's copy is intact, but the test never waits, so every step happens while
        // the download is still under way.
        ListItemActivity activity = openList(zip, md5);

        tapMap(); // download
        // Tapping the running download's row opens the dialog with pause, remove and back.
        tapMap(); // a running download asks: pause, remove or back
        ListItemActivityTest.findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                activity.getString(R.string.purchase_pause_update)).performClick();
        // Rank 3 while paused; the next tap resumes it, and the rank is 2 again.
        assertEquals(3, (int) record().getRank());
        tapMap(); // resume
        assertEquals(2, (int) record().getRank());
        tapMap();
        ListItemActivityTest.findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                activity.getString(R.string.purchase_remove_update)).performClick();
        assertEquals(1, (int) record().getRank());
        assertEquals(6, (int) record().getScore()); // never installed: back to the bought, not installed maps
        // The partly downloaded zip is deleted away from the test's thread, so the test waits for
        // it.
        waitUntil(() -> !new File(MobileApplication.storagePath + "Update/Taiwan_RM.zip").exists());
    }

    @Test
    public void boughtVoiceDownloadsIsCheckedAndInstallsAtOnce() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The voice zip holds a single data entry under ISTTSChinese.
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("ISTTSChinese/voice.dat"));
            zip.write(new byte[200000]);
        }
        byte[] zip = bytes.toByteArray();
        String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(zip)));
        ListItemActivity activity = openList("tts_chinese_ISTTS", "ISTTSChinese.zip", zip, md5);
        // Rereads the voice's record on each get, like record() does for the map.
        Supplier<ScheduleEntry> voice = () -> PurchaseInfoManager.getInstance().getPurchaseInfo().findByUniqueName("tts_chinese_ISTTS").getRecord();

        // The voice's row shows its name from the tts_chinese_ISTTS string.
        tap(activity.getString(R.string.tts_chinese_ISTTS)); // download
        assertEquals(2, (int) voice.get().getRank());
        waitUntil(() -> voice.get().getRank() != 2);
        // downloaded and checked, then installed at once into the voices' folder; the app asks for a restart
        assertEquals(0, (int) voice.get().getRank());
        assertEquals(1, (int) voice.get().getScore());
        // The whole 200000-byte entry lands under DATA_PATH's TTS folder, and the zip is removed
        // from Update.
        assertEquals(200000, new File(MobileApplication.DATA_PATH + "TTS/ISTTSChinese/voice.dat").length());
        assertFalse(new File(MobileApplication.storagePath + "Update/ISTTSChinese.zip").exists());
        waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        StringBuilder dialog = new StringBuilder();
        ShopJobsTest.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView(), dialog);
        assertTrue(dialog.toString(), dialog.toString().startsWith(activity.getString(R.string.purchase_download_finish)));
    }

    @Test
    public void removingAnInstalledMapFromTheListDeletesItAtTheNextStart() throws Exception {
        // MD5 "0" is never checked, because this test downloads nothing.
        ListItemActivity bought = openList(mapZip(), "0");
        File installed = new File(MobileApplication.storagePath + "Map/Taiwan_RM/Taiwan.dat");
        installed.getParentFile().mkdirs();
        installed.createNewFile();
        // Rank 0 and score 1 mark the map installed, as the download test shows after startup; the
        // file made above is its data.
        record().setRank(0);
        record().setScore(1); // installed
        DatabaseManager.getInstance().getPurchaseDataDao().insertOrReplace(record());
        // A second list, built with the same intent, shows the map as installed; the first was
        // built before the record changed.
        ListItemActivity activity = Robolectric.buildActivity(ListItemActivity.class, bought.getIntent()).setup().get();
        AppStart.run(300);
        list = ShopJobsTest.findList(activity.getWindow().getDecorView());

        tapMap(); // the installed map's detail screen
        // The tap starts the detail screen, which is built from the intent that the list started.
        MapInfoActivity detail = Robolectric.buildActivity(MapInfoActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        ListItemActivityTest.findText(detail.findViewById(R.id.map_info_toolbar), detail.getString(R.string.purchase_remove_update)).performClick();
        // Confirms the removal in the dialog that the remove action opens.
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_button).performClick();
        assertTrue(installed.exists()); // removed at the next start

        new File(MobileApplication.polnavDirectory, Md5Utils.md5OfStream(activity.getAssets().open("PolnavMobile.zip"))).createNewFile();
        MobileApplication.getInstance().startupPolnav2(new Handler(Looper.getMainLooper()));
        // The startup deletes the map's whole folder and sets score 6 with rank 1: not installed,
        // but still bought.
        assertFalse(installed.getParentFile().exists());
        assertEquals(6, (int) record().getScore());
        assertEquals(1, (int) record().getRank()); // still bought: it may be downloaded again
    }
}
