/*
 * Backs up favourites and history and restores them end to end. A member is logged in against a
 * local member server and rows are written through the DAOs. A backup then uploads a JSON array to
 * a local object store, set in polnav.s3.endpoint, under a key made of provider, account and
 * category. A restore onto a wiped database holding different rows merges the cloud copy in.
 * Progress arrives through a main-looper handler that records each message's what code, and
 * waitFor pumps the app until a code appears.
 */
package com.dorritec.polnav.mobile.member.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.os.Handler;
import android.os.Looper;

import com.dorritec.polnav.mobile.AppStart;
import com.dorritec.polnav.mobile.dao.FavoriteDao;
import com.dorritec.polnav.mobile.dao.PoiItem;
import com.dorritec.polnav.mobile.dao.PoiMarker;
import com.dorritec.polnav.mobile.dao.RecordDao;
import com.dorritec.polnav.mobile.manager.AwsBackupManager;
import com.dorritec.polnav.mobile.manager.CloudMemberManager;
import com.dorritec.polnav.mobile.manager.CloudSyncManager;
import com.dorritec.polnav.mobile.manager.DatabaseManager;
import com.dorritec.polnav.standin.MemberServer;
import com.dorritec.polnav.standin.S3Store;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Favourites and history backed up to the S3 stand-in and restored on another install, merged by the code's rules. */
@RunWith(RobolectricTestRunner.class)
public class CloudBackupJobsTest {
    private MemberServer server;
    private S3Store store;
    /**
     * Holds each what code the handler has seen, in arrival order; restore clears it, so codes
     * from the earlier backup cannot end its waits.
     */
    private final List<Integer> messages = new ArrayList<>();
    /**
     * The callback returns true, so every message counts as handled.
     */
    private final Handler handler = new Handler(Looper.getMainLooper(), m -> messages.add(m.what) || true);

    private final String unserved = System.getProperty("polnav.server");  // surefire's: a local port where nothing listens

    @Before public void setUp() throws Exception {
        server = new MemberServer().start();
        // The bucket exists before the store starts, so uploads have a target.
        store = new S3Store().createBucket("polnav").start();
        System.setProperty("polnav.server", server.url());
        System.setProperty("polnav.s3.endpoint", store.url());
        AppStart.ready();
        CloudSyncManager.getInstance().startSync();
    }

    @After public void tearDown() {
        CloudMemberManager.getInstance().logout();
        // The backup manager is a singleton too, so its account is cleared or it would keep this
        // test's member.
        AwsBackupManager.getInstance().setAccount(null);
        System.setProperty("polnav.server", unserved);
        // Cleared rather than restored: unlike polnav.server, no earlier value is kept for it.
        System.clearProperty("polnav.s3.endpoint");
        server.stop();
        store.stop();
    }

    /**
     * Puts the test's name, type, longitude and group into the item's name, index, flag and
     * elapsed fields; level and duration are the same for every row, and the date is now.
     */
    private static PoiItem favourite(String name, int type, int lon, int group) {
        PoiItem item = new PoiItem();
        item.setName(name);
        item.setIndex(type);
        item.setFlag(lon);
        item.setLevel(25000000);
        item.setDuration(0);
        item.setElapsed(group);
        item.setDate(new Date());
        return item;
    }

    /**
     * Pumps the app for at most 1000 rounds of 200 ms, about 200 s, then fails unless the code
     * arrived.
     */
    private void waitFor(int what) throws InterruptedException {
        for (int i = 0; i < 1000 && !messages.contains(what); i++) AppStart.run(200);
        assertEquals(true, messages.contains(what));
    }

    private CloudMemberManager logIn(String account) throws InterruptedException {
        CloudMemberManager members = CloudMemberManager.getInstance();
        List<JSONObject> registered = new ArrayList<>();
        members.setAliasName(account, "Secret123", registered::add);
        for (int i = 0; i < 300 && registered.isEmpty(); i++) AppStart.run(200);
        server.activate(account);
        members.loginPolnav(account, "Secret123", json -> { });
        for (int i = 0; i < 300 && members.getLoginType() == 0; i++) AppStart.run(200);
        // Set after login, it caps how many rows a backup uploads; with four rows inserted, one is
        // left out.
        server.setAllowedRecords(3);
        return members;
    }

    /**
     * Hands progress to the handler, waits until the backup manager's account has a member, and
     * only then runs initAwsTask, whose callback records 100, a code picked by the test, for
     * waitFor to see.
     */
    private void backUp(CloudMemberManager members, CloudBackup backup) throws InterruptedException {
        members.startBackup(backup, handler);
        for (int i = 0; i < 300 && AwsBackupManager.getInstance().getAccount().getMember() == null; i++) AppStart.run(200);
        members.initAwsTask(m -> messages.add(100));
        waitFor(100);
    }

    /** On "another install" (its own rows put in first): the cloud's backup downloaded and merged. */
    private void restore(CloudMemberManager members, CloudBackup backup) throws InterruptedException {
        // Clearing first makes the waits below depend on this restore's messages only.
        messages.clear();
        members.startBackup(backup, handler);
        // The download message must arrive before downloadBackup is called; the rows are read only
        // after code 2 has been seen.
        waitFor(CloudMemberManager.MSG_DOWNLOAD);
        members.downloadBackup(handler);
        waitFor(2);
    }

    @Test
    public void favouritesAreBackedUpAndMergedIntoAnotherInstall() throws Exception {
        CloudMemberManager members = logIn("bo@example.com");
        FavoriteDao favourites = DatabaseManager.getInstance().getFavoriteDao();
        favourites.insert(favourite("Home A", 9, 121000000, 0));
        favourites.insert(favourite("Cafe", 0, 121100000, 1));
        favourites.insert(favourite("Zoo", 0, 121200000, 1));
        favourites.insert(favourite("Park", 0, 121300000, 2));

        backUp(members, new FavoriteBackup());
        String key = "polnav_bo@example.com_Favorite"; // provider_member_category
        assertNotNull(store.object("polnav", key));
        JSONArray uploaded = new JSONArray(store.object("polnav", key));
        assertEquals(3, uploaded.length()); // the allowed record count, by group and name: Home A, Cafe, Zoo
        // Zoo, not Park, is third, so the cut falls on Park's group 2, the last group.
        assertEquals("Zoo", uploaded.getJSONObject(2).getString("name"));

        // another install: its own home, one favourite the cloud has, one it has not
        favourites.deleteAll();
        // The backup metadata is wiped with the rows, so no trace of the backup just made remains,
        // as on another install.
        DatabaseManager.getInstance().getBackupMetaDataDao().deleteAll();
        // Traced against the assert below: Home B gives way to the cloud's Home A, Cafe appears
        // once, Market stays local and Zoo comes from the cloud, giving four names.
        favourites.insert(favourite("Home B", 9, 121900000, 0));
        favourites.insert(favourite("Cafe", 0, 121100000, 1));
        favourites.insert(favourite("Market", 0, 121400000, 1));
        restore(members, new FavoriteBackup());

        List<String> names = new ArrayList<>();
        for (PoiItem item : favourites.queryBuilder().orderAsc(FavoriteDao.Properties.name).list()) names.add(item.getName());
        assertEquals("[Cafe, Home A, Market, Zoo]", names.toString());
    }

    /**
     * Builds a history row named by its address; its updated time is minutesAgo before now, which
     * sets its place in the newest-first upload.
     */
    private static PoiMarker visit(String name, int lon, int minutesAgo) {
        PoiMarker record = new PoiMarker();
        record.setAddress(name);
        record.setIndex(0);
        record.setSortOrder(lon);
        record.setPriority(25000000);
        record.setWeight(0);
        // The long literal makes the minutes-to-milliseconds product long, so large values cannot
        // overflow int.
        record.setUpdatedAt(new Date(System.currentTimeMillis() - minutesAgo * 60000L));
        return record;
    }

    @Test
    public void historyIsBackedUpNewestFirstAndMergedIntoAnotherInstall() throws Exception {
        CloudMemberManager members = logIn("ed@example.com");
        RecordDao history = DatabaseManager.getInstance().getRecordDao();
        history.insert(visit("Station", 121000000, 40));
        history.insert(visit("Harbour", 121100000, 30));
        history.insert(visit("Museum", 121200000, 20));
        history.insert(visit("Temple", 121300000, 10));

        backUp(members, new HistoryBackupBehavior());
        JSONArray uploaded = new JSONArray(store.object("polnav", "polnav_ed@example.com_History"));
        assertEquals(3, uploaded.length()); // the allowed record count, newest first: the oldest stays out
        // Temple, 10 minutes old, is newest; Station, 40 minutes old, is the one left out.
        assertEquals("Temple", uploaded.getJSONObject(0).getString("name"));

        history.deleteAll();
        DatabaseManager.getInstance().getBackupMetaDataDao().deleteAll();
        history.insert(visit("Museum", 121200000, 5));  // the same place: not added again
        history.insert(visit("Market", 121400000, 1));
        restore(members, new HistoryBackupBehavior());

        // Traced: Station never reached the cloud, Museum appears once, Market stays local, and
        // Harbour and Temple come from the cloud.
        List<String> names = new ArrayList<>();
        for (PoiMarker item : history.queryBuilder().orderAsc(RecordDao.Properties.name).list()) names.add(item.getAddress());
        assertEquals("[Harbour, Market, Museum, Temple]", names.toString());
    }
}
