/*
 * Maps Track objects to and from rows of the SQLite table ZFREEWAYPAYMENT for the greenDAO base
 * class. Property ordinals, the createTable column order, the bindValues slots (ordinal plus one)
 * and the readEntity offsets must stay aligned across the six columns. The key column is Z_PK, a
 * float is kept in a REAL column and a Date as epoch milliseconds.
 */
package com.dorritec.polnav.mobile.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table ZFREEWAYPAYMENT.
*/
public class FreewayPaymentDao extends AbstractDao<Track, Long> {

    public static final String TABLENAME = "ZFREEWAYPAYMENT";

    /**
     * Properties of entity Track.<br/>
     * Can be used for referencing column names.
     */
    public static class Properties {
        public final static Property primaryKey = new Property(0, Long.class, "primaryKey", true, "Z_PK");
        public final static Property ent = new Property(1, Integer.class, "ent", false, "Z_ENT");
        public final static Property opt = new Property(2, Integer.class, "opt", false, "Z_OPT");
        /**
         * Float kept in a REAL column: it is bound as a double and read back with getFloat, so a
         * value such as 12.5f round-trips unchanged.
         */
        public final static Property sumOfMileage = new Property(3, Float.class, "sumOfMileage", false, "ZSUMOFMILEAGE");
        public final static Property timeStamp = new Property(4, String.class, "timeStamp", false, "ZTIMESTAMP");
        /**
         * Date kept in an INTEGER column as epoch milliseconds, converted in bindValues and
         * readEntity.
         */
        public final static Property dailyTimeStamp = new Property(5, java.util.Date.class, "dailyTimeStamp", false, "ZDAILYTIMESTAMP");
    };


    public FreewayPaymentDao(DaoConfig config) {
        super(config);
    }
    
    public FreewayPaymentDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Z_PK as INTEGER PRIMARY KEY is SQLite's row id, so an insert with it left NULL gets an
        // assigned id.
        db.execSQL("CREATE TABLE " + constraint + "'ZFREEWAYPAYMENT' (" + //
                "'Z_PK' INTEGER PRIMARY KEY ," + // 0: primaryKey
                "'Z_ENT' INTEGER," + // 1: ent
                "'Z_OPT' INTEGER," + // 2: opt
                "'ZSUMOFMILEAGE' REAL," + // 3: sumOfMileage
                "'ZTIMESTAMP' TEXT," + // 4: timeStamp
                "'ZDAILYTIMESTAMP' INTEGER);"); // 5: dailyTimeStamp
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'ZFREEWAYPAYMENT'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }
    
    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Track entity) {
        // Clears earlier bindings so that a null field, which is skipped below, is stored as SQL
        // NULL rather than a previous value.
        stmt.clearBindings();
 
        Long primaryKey = entity.getTrackId();
        if (primaryKey != null) {
            stmt.bindLong(1, primaryKey);
        }
 
        Integer ent = entity.getPointCount();
        if (ent != null) {
            stmt.bindLong(2, ent);
        }
 
        Integer opt = entity.getIndex();
        if (opt != null) {
            stmt.bindLong(3, opt);
        }
 
        // Widening the float to double for bindDouble is exact, so the stored REAL matches the
        // field.
        Float sumOfMileage = entity.getDistance();
        if (sumOfMileage != null) {
            stmt.bindDouble(4, sumOfMileage);
        }
 
        String timeStamp = entity.getLabel();
        if (timeStamp != null) {
            stmt.bindString(5, timeStamp);
        }
 
        // getTime() stores milliseconds; for example 1500 ms after the epoch is stored as 1500.
        java.util.Date dailyTimeStamp = entity.getTimestamp();
        if (dailyTimeStamp != null) {
            stmt.bindLong(6, dailyTimeStamp.getTime());
        }
    }

    /** @inheritdoc */
    @Override
    public Long getKey(Track entity) {
        // A null entity or an entity not yet inserted yields a null key.
        if(entity != null) {
            return entity.getTrackId();
        } else {
            return null;
        }
    }    

    /** @inheritdoc */
    @Override    
    public Track readEntity(Cursor cursor, int offset) {
        // offset is the index of Z_PK in the cursor, and each cell is checked with isNull because
        // the primitive getters cannot return null.
        Track entity = new Track( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // primaryKey
            cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1), // ent
            cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2), // opt
            cursor.isNull(offset + 3) ? null : cursor.getFloat(offset + 3), // sumOfMileage
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // timeStamp
            cursor.isNull(offset + 5) ? null : new java.util.Date(cursor.getLong(offset + 5)) // dailyTimeStamp
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Track entity, int offset) {
        // Overwrites every field of the given instance, setting null for NULL cells.
        entity.setTrackId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setPointCount(cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1));
        entity.setIndex(cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2));
        entity.setDistance(cursor.isNull(offset + 3) ? null : cursor.getFloat(offset + 3));
        entity.setLabel(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setTimestamp(cursor.isNull(offset + 5) ? null : new java.util.Date(cursor.getLong(offset + 5)));
     }
    
    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads only the key cell, giving null when it is NULL.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(Track entity, long rowId) {
        // Writes the SQLite-assigned row id, which equals Z_PK, into the entity so getKey returns
        // it.
        entity.setTrackId(rowId);
        return rowId;
    }
    
}
