package com.dorritec.polnav.mobile.member.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.os.Handler;
import android.os.Looper;

import com.dorritec.polnav.mobile.AppStart;
import com.dorritec.polnav.mobile.dao.FavoriteDao;
import com.dorritec.polnav.mobile.dao.PoiItem;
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
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Favourites backed up to the S3 stand-in and restored on another install, merged by the code's rules. */
@RunWith(RobolectricTestRunner.class)
public class CloudBackupJobsTest {
    private MemberServer server;
    private S3Store store;
    private final List<Integer> messages = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper(), m -> messages.add(m.what) || true);

    @Before public void setUp() throws Exception {
        server = new MemberServer().start();
        store = new S3Store().createBucket("polnav").start();
        System.setProperty("polnav.server", server.url());
        System.setProperty("polnav.s3.endpoint", store.url());
        AppStart.ready();
        CloudSyncManager.getInstance().startSync();
    }

    @After public void tearDown() {
        CloudMemberManager.getInstance().logout();
        AwsBackupManager.getInstance().setAccount(null);
        System.clearProperty("polnav.server");
        System.clearProperty("polnav.s3.endpoint");
        server.stop();
        store.stop();
    }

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

    private void waitFor(int what) throws InterruptedException {
        for (int i = 0; i < 1000 && !messages.contains(what); i++) AppStart.run(200);
        assertEquals(true, messages.contains(what));
    }

    @Test
    public void favouritesAreBackedUpAndMergedIntoAnotherInstall() throws Exception {
        CloudMemberManager members = CloudMemberManager.getInstance();
        members.setAliasName("bo@example.com", "Secret123", json -> { });
        AppStart.run(1000);
        server.activate("bo@example.com");
        members.loginPolnav("bo@example.com", "Secret123", json -> { });
        for (int i = 0; i < 50 && members.getLoginType() == 0; i++) AppStart.run(200);
        server.setAllowedRecords(3);
        FavoriteDao favourites = DatabaseManager.getInstance().getFavoriteDao();
        favourites.insert(favourite("Home A", 9, 121000000, 0));
        favourites.insert(favourite("Cafe", 0, 121100000, 1));
        favourites.insert(favourite("Zoo", 0, 121200000, 1));
        favourites.insert(favourite("Park", 0, 121300000, 2));

        members.startBackup(new FavoriteBackup(), handler);
        for (int i = 0; i < 50 && AwsBackupManager.getInstance().getAccount().getMember() == null; i++) AppStart.run(200);
        members.initAwsTask(m -> messages.add(100));
        waitFor(100);
        String key = "polnav_bo@example.com_Favorite"; // provider_member_category
        assertNotNull(store.object("polnav", key));
        JSONArray uploaded = new JSONArray(store.object("polnav", key));
        assertEquals(3, uploaded.length()); // the allowed record count, by group and name: Home A, Cafe, Zoo
        assertEquals("Zoo", uploaded.getJSONObject(2).getString("name"));

        // another install: its own home, one favourite the cloud has, one it has not
        favourites.deleteAll();
        DatabaseManager.getInstance().getBackupMetaDataDao().deleteAll();
        favourites.insert(favourite("Home B", 9, 121900000, 0));
        favourites.insert(favourite("Cafe", 0, 121100000, 1));
        favourites.insert(favourite("Market", 0, 121400000, 1));
        messages.clear();
        members.startBackup(new FavoriteBackup(), handler);
        waitFor(CloudMemberManager.MSG_DOWNLOAD);
        members.downloadBackup(handler);
        waitFor(2);

        List<String> names = new ArrayList<>();
        for (PoiItem item : favourites.queryBuilder().orderAsc(FavoriteDao.Properties.name).list()) names.add(item.getName());
        assertEquals("[Cafe, Home A, Market, Zoo]", names.toString());
    }
}
