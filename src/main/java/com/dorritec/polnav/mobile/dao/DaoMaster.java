/*
 * Sets up the greenDAO schema at version 111 for seventeen DAOs. The static helpers create or drop
 * every table, the open helpers tie table creation and upgrade to SQLiteOpenHelper, and the master
 * registers each DAO class so that sessions can be made from it. An app opens a database through a
 * helper, wraps it in a DaoMaster, then calls newSession to get a DaoSession holding the DAOs. The
 * list of DAOs appears in three places that must stay in step: table creation, table dropping and
 * registration.
 */
package com.dorritec.polnav.mobile.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import de.greenrobot.dao.AbstractDaoMaster;
import de.greenrobot.dao.identityscope.IdentityScopeType;

/**
 * Master of DAO (schema version 111): knows all DAOs.
*/ public class DaoMaster extends AbstractDaoMaster {
    /**
     * This value goes both to SQLiteOpenHelper and to the master, and raising it makes an existing
     * database go through onUpgrade the next time it is opened.
     */
    public final static int SCHEMA_VERSION = 111;

    /** Creates underlying database table using DAOs. */
    public static void createAllTables(SQLiteDatabase db, boolean ifNotExists) {
        PrimaryKeyDao.createTable(db, ifNotExists);
        RecordDao.createTable(db, ifNotExists);
        FavoriteDao.createTable(db, ifNotExists);
        DbConfigDao.createTable(db, ifNotExists);
        PurchaseDataDao.createTable(db, ifNotExists);
        PurchaseDao.createTable(db, ifNotExists);
        ItineraryDao.createTable(db, ifNotExists);
        DestinationDao.createTable(db, ifNotExists);
        DbAdvertisingDao.createTable(db, ifNotExists);
        FreewayPaymentDao.createTable(db, ifNotExists);
        LogItemDao.createTable(db, ifNotExists);
        MemberDataDao.createTable(db, ifNotExists);
        BackupMetaDataDao.createTable(db, ifNotExists);
        TripAdvisorLogDao.createTable(db, ifNotExists);
        AddOnPurchaseDataDao.createTable(db, ifNotExists);
        VoiceDao.createTable(db, ifNotExists);
        ApplinkDataDao.createTable(db, ifNotExists);
    }
    
    /** Drops underlying database table using DAOs. */
    public static void dropAllTables(SQLiteDatabase db, boolean ifExists) {
        PrimaryKeyDao.dropTable(db, ifExists);
        RecordDao.dropTable(db, ifExists);
        FavoriteDao.dropTable(db, ifExists);
        DbConfigDao.dropTable(db, ifExists);
        PurchaseDataDao.dropTable(db, ifExists);
        PurchaseDao.dropTable(db, ifExists);
        ItineraryDao.dropTable(db, ifExists);
        DestinationDao.dropTable(db, ifExists);
        DbAdvertisingDao.dropTable(db, ifExists);
        FreewayPaymentDao.dropTable(db, ifExists);
        LogItemDao.dropTable(db, ifExists);
        MemberDataDao.dropTable(db, ifExists);
        BackupMetaDataDao.dropTable(db, ifExists);
        TripAdvisorLogDao.dropTable(db, ifExists);
        AddOnPurchaseDataDao.dropTable(db, ifExists);
        VoiceDao.dropTable(db, ifExists);
        ApplinkDataDao.dropTable(db, ifExists);
    }

    /**
     * Leaves onUpgrade to subclasses, so each concrete helper must decide how an older schema is
     * brought up to the current version.
     */
    public static abstract class OpenHelper extends SQLiteOpenHelper {

        public OpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Log.i("greenDAO", "Creating tables for schema version " + SCHEMA_VERSION);
            // Passes ifNotExists false because onCreate runs on a new database, and DevOpenHelper
            // calls it only after it has dropped every table.
            createAllTables(db, false);
        }
    }
    
    /** Drops all tables on upgrade. */
    public static class DevOpenHelper extends OpenHelper {
        public DevOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Any upgrade, from any old version, deletes all stored rows. Passing ifExists true
            // keeps the drop from failing on a table that an older schema never had, and onCreate
            // then builds the current tables empty.
            Log.i("greenDAO", "Upgrading schema from version " + oldVersion + " to " + newVersion + " by dropping all tables");
            dropAllTables(db, true);
            onCreate(db);
        }
    }

    /**
     * Registration fills daoConfigMap, which DaoSession looks up by DAO class, so a class left out
     * here has no entry there.
     */
    public DaoMaster(SQLiteDatabase db) {
        super(db, SCHEMA_VERSION);
        registerDaoClass(PrimaryKeyDao.class);
        registerDaoClass(RecordDao.class);
        registerDaoClass(FavoriteDao.class);
        registerDaoClass(DbConfigDao.class);
        registerDaoClass(PurchaseDataDao.class);
        registerDaoClass(PurchaseDao.class);
        registerDaoClass(ItineraryDao.class);
        registerDaoClass(DestinationDao.class);
        registerDaoClass(DbAdvertisingDao.class);
        registerDaoClass(FreewayPaymentDao.class);
        registerDaoClass(LogItemDao.class);
        registerDaoClass(MemberDataDao.class);
        registerDaoClass(BackupMetaDataDao.class);
        registerDaoClass(TripAdvisorLogDao.class);
        registerDaoClass(AddOnPurchaseDataDao.class);
        registerDaoClass(VoiceDao.class);
        registerDaoClass(ApplinkDataDao.class);
    }

    /**
     * The default session uses the Session identity scope, and the overload below lets callers
     * pick another type.
     */
    @Override
    public DaoSession newSession() {
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }
    
    @Override
    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }
    
}
