/*
 * Owns the app's single SQLite database file and the DAO session built on it, behind a lazily
 * created singleton. openDatabase opens or reopens the file through DatabaseHelper and creates a
 * DaoSession from a DaoMaster. Every DAO getter and rawQuery returns null until that succeeds, and
 * again after close. close releases the database and clears the session, so callers must reopen
 * before any further data access.
 */
package com.dorritec.polnav.mobile.manager;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.dorritec.polnav.mobile.app.MobileApplication;
import com.dorritec.polnav.mobile.dao.AddOnPurchaseDataDao;
import com.dorritec.polnav.mobile.dao.ApplinkDataDao;
import com.dorritec.polnav.mobile.dao.BackupMetaDataDao;
import com.dorritec.polnav.mobile.dao.DatabaseHelper;
import com.dorritec.polnav.mobile.dao.DaoMaster;
import com.dorritec.polnav.mobile.dao.DaoSession;
import com.dorritec.polnav.mobile.dao.DbAdvertisingDao;
import com.dorritec.polnav.mobile.dao.DbConfigDao;
import com.dorritec.polnav.mobile.dao.DestinationDao;
import com.dorritec.polnav.mobile.dao.FavoriteDao;
import com.dorritec.polnav.mobile.dao.FreewayPaymentDao;
import com.dorritec.polnav.mobile.dao.ItineraryDao;
import com.dorritec.polnav.mobile.dao.LogItemDao;
import com.dorritec.polnav.mobile.dao.MemberDataDao;
import com.dorritec.polnav.mobile.dao.PurchaseDao;
import com.dorritec.polnav.mobile.dao.PurchaseDataDao;
import com.dorritec.polnav.mobile.dao.RecordDao;
import com.dorritec.polnav.mobile.dao.TripAdvisorLogDao;
import com.dorritec.polnav.mobile.dao.VoiceDao;

public class DatabaseManager {
    public static final int LIMIT_1000_A = 1000;
    public static final int LIMIT_1000_B = 1000;
    public static final int LIMIT_10 = 10;
    public static final int LIMIT_100 = 100;

    public static final int CODE_1 = 1;
    public static final int CODE_2 = 2;
    public static final int CODE_3 = 3;
    public static final int CODE_4 = 4;
    public static final int CODE_5 = 5;
    public static final int CODE_6 = 6;
    public static final int CODE_7 = 7;
    public static final int CODE_8 = 8;
    public static final int CODE_9 = 9;
    public static final int CODE_10 = 10;
    public static final int CODE_11 = 11;

    public static final int CODE_21 = 21;

    private static DatabaseManager instance = null;

    private DaoSession daoSession = null;
    private SQLiteDatabase database = null;

    private DatabaseManager() {
    }

    public static DatabaseManager getInstance() {
        if (instance == null) {
            instance = new DatabaseManager();
        }
        return instance;
    }

    /**
     * Drops the singleton reference without calling close, so a database that is open stays open
     * unless close was called first. The next getInstance creates a fresh manager with no session.
     */
    public static void resetInstance() {
        instance = null;
    }

    /**
     * Can be called when nothing is open, because each step checks for null. Both fields are set
     * to null, so a repeated call does nothing.
     */
    public void close() {
        if (database != null) {
            database.close();
            database = null;
        }
        if (daoSession != null) {
            // Drops the session's cached entity instances before the session itself is released.
            daoSession.clearIdentityScopes();
            daoSession = null;
        }
    }

    /**
     * Every DAO getter follows this pattern: null while no session exists, otherwise the DAO of
     * the current session. A DAO fetched before close or a reopen belongs to the old session, so
     * callers should fetch it again after openDatabase.
     */
    public AddOnPurchaseDataDao getAddOnPurchaseDao() {
        if (daoSession == null) {
            return null;
        }
        return daoSession.getAddOnPurchaseDataDao();
    }

    public ApplinkDataDao getApplinkDataDao() {
        if (daoSession == null) {
            return null;
        }
        return daoSession.getApplinkDataDao();
    }

    public BackupMetaDataDao getBackupMetaDataDao() {
        if (daoSession == null) {
            return null;
        }
        return daoSession.getBackupMetaDataDao();
    }

    public DbAdvertisingDao getDbAdvertisingDao() {
        if (daoSession == null) {
            return null;
        }
        return daoSession.getDbAdvertisingDao();
    }

    public DbConfigDao getDbConfigDao() {
        if (daoSession == null) {
            return null;
        }
        return daoSession.getDbConfigDao();
    }

    public DestinationDao getDestinationDao() {
        if (daoSession == null) {
            return null;
        }
        return daoSession.getDestinationDao();
    }

    public FavoriteDao getFavoriteDao() {
        if (daoSession == null) {
            return null;
        }
        return daoSession.getFavoriteDao();
    }

    public FreewayPaymentDao getFreewayPaymentDao() {
        if (daoSession == null) {
            return null;
        }
        return daoSession.getFreewayPaymentDao();
    }

    public ItineraryDao getItineraryDao() {
        if (daoSession == null) {
            return null;
        }
        return daoSession.getItineraryDao();
    }

    public LogItemDao getLogItemDao() {
        if (daoSession == null) {
            return null;
        }
        return daoSession.getLogItemDao();
    }

    public MemberDataDao getMemberDataDao() {
        if (daoSession == null) {
            return null;
        }
        return daoSession.getMemberDataDao();
    }

    public PurchaseDao getPurchaseDao() {
        if (daoSession == null) {
            return null;
        }
        return daoSession.getPurchaseDao();
    }

    public PurchaseDataDao getPurchaseDataDao() {
        if (daoSession == null) {
            return null;
        }
        return daoSession.getPurchaseDataDao();
    }

    public RecordDao getRecordDao() {
        if (daoSession == null) {
            return null;
        }
        return daoSession.getRecordDao();
    }

    public TripAdvisorLogDao getTripAdvisorLogDao() {
        if (daoSession == null) {
            return null;
        }
        return daoSession.getTripAdvisorLogDao();
    }

    public VoiceDao getVoiceDao() {
        if (daoSession == null) {
            return null;
        }
        return daoSession.getVoiceDao();
    }

    /**
     * Closes any open database first, so a second call reopens the file and does not keep the
     * previous handle. Returns false when getWritableDatabase throws SQLiteException or yields
     * null. In that case no session is created, and if a database was open before, the getters now
     * return null.
     */
    public boolean openDatabase(Context context) {
        if (database != null) {
            close();
        }
        // The file name is appended directly to MobileApplication.appDataPath, so that path must
        // end with a separator.
        DatabaseHelper helper = new DatabaseHelper(context, MobileApplication.appDataPath + "PolnavDatabase.sqlite", null,
                111);
        try {
            database = helper.getWritableDatabase();
            if (database == null) {
                return false;
            }
        } catch (SQLiteException e) {
            return false;
        }
        // The session is created only after the database has opened, and close clears both, so a
        // non-null daoSession always comes with an open database.
        DaoMaster master = new DaoMaster(database);
        daoSession = master.newSession();
        return true;
    }

    /**
     * Passes sql and selectionArgs straight to SQLiteDatabase.rawQuery and returns null when no
     * database is open. The caller owns the returned Cursor and must close it.
     */
    public Cursor rawQuery(String sql, String[] selectionArgs) {
        if (database == null) {
            return null;
        }
        return database.rawQuery(sql, selectionArgs);
    }
}
