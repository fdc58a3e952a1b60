/*
 * Builds one session over the master's database. For each of the seventeen DAOs it copies the
 * master's configuration, gives the copy an identity scope of the requested type, creates the DAO
 * around that copy, and registers it under an entity class. Each session therefore owns its
 * identity scopes while sharing the database with other sessions from the same master. Callers
 * fetch DAOs through the getters, and clearIdentityScopes empties every scope the session owns.
 */
package com.dorritec.polnav.mobile.dao;

import android.database.sqlite.SQLiteDatabase;

import java.util.Map;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

public class DaoSession extends AbstractDaoSession {

    /**
     * These are per-session copies of the master's configs. Each copy carries this session's
     * identity scope, which the matching DAO uses and clearIdentityScopes empties.
     */
    private final DaoConfig primaryKeyDaoConfig;
    private final DaoConfig recordDaoConfig;
    private final DaoConfig favoriteDaoConfig;
    private final DaoConfig dbConfigDaoConfig;
    private final DaoConfig purchaseDataDaoConfig;
    private final DaoConfig purchaseDaoConfig;
    private final DaoConfig itineraryDaoConfig;
    private final DaoConfig destinationDaoConfig;
    private final DaoConfig dbAdvertisingDaoConfig;
    private final DaoConfig freewayPaymentDaoConfig;
    private final DaoConfig logItemDaoConfig;
    private final DaoConfig memberDataDaoConfig;
    private final DaoConfig backupMetaDataDaoConfig;
    private final DaoConfig tripAdvisorLogDaoConfig;
    private final DaoConfig addOnPurchaseDataDaoConfig;
    private final DaoConfig voiceDaoConfig;
    private final DaoConfig applinkDataDaoConfig;

    /**
     * There is one DAO per table, built once in the constructor and returned unchanged by the
     * getters for the session's lifetime.
     */
    private final PrimaryKeyDao primaryKeyDao;
    private final RecordDao recordDao;
    private final FavoriteDao favoriteDao;
    private final DbConfigDao dbConfigDao;
    private final PurchaseDataDao purchaseDataDao;
    private final PurchaseDao purchaseDao;
    private final ItineraryDao itineraryDao;
    private final DestinationDao destinationDao;
    private final DbAdvertisingDao dbAdvertisingDao;
    private final FreewayPaymentDao freewayPaymentDao;
    private final LogItemDao logItemDao;
    private final MemberDataDao memberDataDao;
    private final BackupMetaDataDao backupMetaDataDao;
    private final TripAdvisorLogDao tripAdvisorLogDao;
    private final AddOnPurchaseDataDao addOnPurchaseDataDao;
    private final VoiceDao voiceDao;
    private final ApplinkDataDao applinkDataDao;

    /**
     * The map is the master's daoConfigMap, and every DAO class used below must be registered
     * there. A missing key makes get return null, and the clone call on that null then throws.
     */
    public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> daoConfigMap) {
        super(db);

        // Cloning puts the identity scope set on the next line on this session's own copy rather
        // than on the master's shared config, which other sessions also clone.
        primaryKeyDaoConfig = daoConfigMap.get(PrimaryKeyDao.class).clone();
        // The type chosen in DaoMaster.newSession decides here how this DAO caches loaded entities
        // by key, and it is Session when the no-argument newSession is used.
        primaryKeyDaoConfig.initIdentityScope(type);

        recordDaoConfig = daoConfigMap.get(RecordDao.class).clone();
        recordDaoConfig.initIdentityScope(type);

        favoriteDaoConfig = daoConfigMap.get(FavoriteDao.class).clone();
        favoriteDaoConfig.initIdentityScope(type);

        dbConfigDaoConfig = daoConfigMap.get(DbConfigDao.class).clone();
        dbConfigDaoConfig.initIdentityScope(type);

        purchaseDataDaoConfig = daoConfigMap.get(PurchaseDataDao.class).clone();
        purchaseDataDaoConfig.initIdentityScope(type);

        purchaseDaoConfig = daoConfigMap.get(PurchaseDao.class).clone();
        purchaseDaoConfig.initIdentityScope(type);

        itineraryDaoConfig = daoConfigMap.get(ItineraryDao.class).clone();
        itineraryDaoConfig.initIdentityScope(type);

        destinationDaoConfig = daoConfigMap.get(DestinationDao.class).clone();
        destinationDaoConfig.initIdentityScope(type);

        dbAdvertisingDaoConfig = daoConfigMap.get(DbAdvertisingDao.class).clone();
        dbAdvertisingDaoConfig.initIdentityScope(type);

        freewayPaymentDaoConfig = daoConfigMap.get(FreewayPaymentDao.class).clone();
        freewayPaymentDaoConfig.initIdentityScope(type);

        logItemDaoConfig = daoConfigMap.get(LogItemDao.class).clone();
        logItemDaoConfig.initIdentityScope(type);

        memberDataDaoConfig = daoConfigMap.get(MemberDataDao.class).clone();
        memberDataDaoConfig.initIdentityScope(type);

        backupMetaDataDaoConfig = daoConfigMap.get(BackupMetaDataDao.class).clone();
        backupMetaDataDaoConfig.initIdentityScope(type);

        tripAdvisorLogDaoConfig = daoConfigMap.get(TripAdvisorLogDao.class).clone();
        tripAdvisorLogDaoConfig.initIdentityScope(type);

        addOnPurchaseDataDaoConfig = daoConfigMap.get(AddOnPurchaseDataDao.class).clone();
        addOnPurchaseDataDaoConfig.initIdentityScope(type);

        voiceDaoConfig = daoConfigMap.get(VoiceDao.class).clone();
        voiceDaoConfig.initIdentityScope(type);

        applinkDataDaoConfig = daoConfigMap.get(ApplinkDataDao.class).clone();
        applinkDataDaoConfig.initIdentityScope(type);

        // The DAOs are created only after every config has its scope, because each DAO is built
        // around its config. Passing this gives each DAO a link back to the session.
        primaryKeyDao = new PrimaryKeyDao(primaryKeyDaoConfig, this);
        recordDao = new RecordDao(recordDaoConfig, this);
        favoriteDao = new FavoriteDao(favoriteDaoConfig, this);
        dbConfigDao = new DbConfigDao(dbConfigDaoConfig, this);
        purchaseDataDao = new PurchaseDataDao(purchaseDataDaoConfig, this);
        purchaseDao = new PurchaseDao(purchaseDaoConfig, this);
        itineraryDao = new ItineraryDao(itineraryDaoConfig, this);
        destinationDao = new DestinationDao(destinationDaoConfig, this);
        dbAdvertisingDao = new DbAdvertisingDao(dbAdvertisingDaoConfig, this);
        freewayPaymentDao = new FreewayPaymentDao(freewayPaymentDaoConfig, this);
        logItemDao = new LogItemDao(logItemDaoConfig, this);
        memberDataDao = new MemberDataDao(memberDataDaoConfig, this);
        backupMetaDataDao = new BackupMetaDataDao(backupMetaDataDaoConfig, this);
        tripAdvisorLogDao = new TripAdvisorLogDao(tripAdvisorLogDaoConfig, this);
        addOnPurchaseDataDao = new AddOnPurchaseDataDao(addOnPurchaseDataDaoConfig, this);
        voiceDao = new VoiceDao(voiceDaoConfig, this);
        applinkDataDao = new ApplinkDataDao(applinkDataDaoConfig, this);

        // Registers each DAO under the entity class it is paired with, so that the base session
        // can find the DAO for an entity object from its class. Several entity classes carry names
        // unlike their DAO's, for example PoiMarker is paired with RecordDao, so change a pairing
        // only together with the entity type that DAO reads and writes.
        registerDao(CategoryRecord.class, primaryKeyDao);
        registerDao(PoiMarker.class, recordDao);
        registerDao(PoiItem.class, favoriteDao);
        registerDao(ConfigEntry.class, dbConfigDao);
        registerDao(ScheduleEntry.class, purchaseDataDao);
        registerDao(ItemEntity.class, purchaseDao);
        registerDao(Itinerary.class, itineraryDao);
        registerDao(RouteItem.class, destinationDao);
        registerDao(HistoryEntry.class, dbAdvertisingDao);
        registerDao(Track.class, freewayPaymentDao);
        registerDao(ContactRecord.class, logItemDao);
        registerDao(EventRecord.class, memberDataDao);
        registerDao(BackupMetaData.class, backupMetaDataDao);
        registerDao(TripAdvisorLog.class, tripAdvisorLogDao);
        registerDao(AddOnPurchaseData.class, addOnPurchaseDataDao);
        registerDao(Voice.class, voiceDao);
        registerDao(ApplinkData.class, applinkDataDao);
    }
    
    /**
     * Each getter returns the same DAO instance on every call.
     */
    public PrimaryKeyDao getPrimaryKeyDao() {
        return primaryKeyDao;
    }

    public RecordDao getRecordDao() {
        return recordDao;
    }

    public FavoriteDao getFavoriteDao() {
        return favoriteDao;
    }

    public DbConfigDao getDbConfigDao() {
        return dbConfigDao;
    }

    public PurchaseDataDao getPurchaseDataDao() {
        return purchaseDataDao;
    }

    public PurchaseDao getPurchaseDao() {
        return purchaseDao;
    }

    public ItineraryDao getItineraryDao() {
        return itineraryDao;
    }

    public DestinationDao getDestinationDao() {
        return destinationDao;
    }

    public DbAdvertisingDao getDbAdvertisingDao() {
        return dbAdvertisingDao;
    }

    public FreewayPaymentDao getFreewayPaymentDao() {
        return freewayPaymentDao;
    }

    public LogItemDao getLogItemDao() {
        return logItemDao;
    }

    public MemberDataDao getMemberDataDao() {
        return memberDataDao;
    }

    public BackupMetaDataDao getBackupMetaDataDao() {
        return backupMetaDataDao;
    }

    public TripAdvisorLogDao getTripAdvisorLogDao() {
        return tripAdvisorLogDao;
    }

    public AddOnPurchaseDataDao getAddOnPurchaseDataDao() {
        return addOnPurchaseDataDao;
    }

    public VoiceDao getVoiceDao() {
        return voiceDao;
    }

    public ApplinkDataDao getApplinkDataDao() {
        return applinkDataDao;
    }

    /**
     * Empties the cache of every DAO in this session, so later loads read rows from the database
     * again instead of returning objects already held in memory. Entities already handed out keep
     * whatever state they had.
     */
    public void clearIdentityScopes() {
        primaryKeyDaoConfig.getIdentityScope().clear();
        recordDaoConfig.getIdentityScope().clear();
        favoriteDaoConfig.getIdentityScope().clear();
        dbConfigDaoConfig.getIdentityScope().clear();
        purchaseDataDaoConfig.getIdentityScope().clear();
        purchaseDaoConfig.getIdentityScope().clear();
        itineraryDaoConfig.getIdentityScope().clear();
        destinationDaoConfig.getIdentityScope().clear();
        dbAdvertisingDaoConfig.getIdentityScope().clear();
        freewayPaymentDaoConfig.getIdentityScope().clear();
        logItemDaoConfig.getIdentityScope().clear();
        memberDataDaoConfig.getIdentityScope().clear();
        backupMetaDataDaoConfig.getIdentityScope().clear();
        tripAdvisorLogDaoConfig.getIdentityScope().clear();
        addOnPurchaseDataDaoConfig.getIdentityScope().clear();
        voiceDaoConfig.getIdentityScope().clear();
        applinkDataDaoConfig.getIdentityScope().clear();
    }

}
