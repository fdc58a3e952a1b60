/*
 * Maps PoiItem objects to and from rows of the SQLite table ZFAVORITE for the greenDAO AbstractDao
 * base class, which calls these hooks when it creates, inserts, updates, loads and refreshes. The
 * Properties list gives each column a 0-based ordinal, a Java type and a column name. createTable
 * creates the columns in that same order. bindValues writes an entity's fields to 1-based
 * statement slots one above those ordinals, and both readEntity methods read them back at cursor
 * offsets equal to the ordinals. Any added or moved column has to keep these four orderings
 * aligned, and the row key kept in Z_PK is mirrored in the entity's item id.
 */
package com.dorritec.polnav.mobile.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table ZFAVORITE.
*/
public class FavoriteDao extends AbstractDao<PoiItem, Long> {

    /**
     * Table name exposed to callers; createTable and dropTable spell the same name as literals
     * instead of using this constant, so renaming the table means changing all three.
     */
    public static final String TABLENAME = "ZFAVORITE";

    /**
     * Properties of entity PoiItem.<br/>
     * Can be used for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinal 0 is the only property flagged as primary key (fourth argument true), and it is
         * the offset readKey and readEntity use for the key.
         */
        public final static Property primaryKey = new Property(0, Long.class, "primaryKey", true, "Z_PK");
        public final static Property ent = new Property(1, Integer.class, "ent", false, "Z_ENT");
        public final static Property opt = new Property(2, Integer.class, "opt", false, "Z_OPT");
        public final static Property name = new Property(3, String.class, "name", false, "ZNAME");
        public final static Property type = new Property(4, Integer.class, "type", false, "ZTYPE");
        public final static Property longitude = new Property(5, Integer.class, "longitude", false, "ZLONGITUDE");
        public final static Property latitude = new Property(6, Integer.class, "latitude", false, "ZLATITUDE");
        public final static Property routeLongitude = new Property(7, Integer.class, "routeLongitude", false, "ZROUTELONGITUDE");
        public final static Property routeLatitude = new Property(8, Integer.class, "routeLatitude", false, "ZROUTELATITUDE");
        public final static Property region = new Property(9, String.class, "region", false, "ZREGION");
        public final static Property province = new Property(10, String.class, "province", false, "ZPROVINCE");
        public final static Property highCity = new Property(11, String.class, "highCity", false, "ZHIGHCITY");
        public final static Property lowCity = new Property(12, String.class, "lowCity", false, "ZLOWCITY");
        public final static Property street = new Property(13, String.class, "street", false, "ZSTREET");
        public final static Property crossRoad = new Property(14, String.class, "crossRoad", false, "ZCROSSROAD");
        public final static Property address = new Property(15, String.class, "address", false, "ZADDRESS");
        public final static Property houseNumber = new Property(16, Integer.class, "houseNumber", false, "ZHOUSENUMBER");
        public final static Property poi = new Property(17, String.class, "poi", false, "ZPOI");
        public final static Property poiIconCode = new Property(18, Integer.class, "poiIconCode", false, "ZPOIICONCODE");
        public final static Property city = new Property(19, String.class, "city", false, "ZCITY");
        public final static Property phoneNum = new Property(20, String.class, "phoneNum", false, "ZPHONENUM");
        public final static Property category = new Property(21, String.class, "category", false, "ZCATEGORY");
        public final static Property subCategory = new Property(22, String.class, "subCategory", false, "ZSUBCATEGORY");
        public final static Property subCategoryEnum = new Property(23, Integer.class, "subCategoryEnum", false, "ZSUBCATEGORYENUM");
        public final static Property picturePath = new Property(24, String.class, "picturePath", false, "ZPICTUREPATH");
        /**
         * Declared as java.util.Date but created as an INTEGER column: bindValues stores getTime()
         * milliseconds, and readEntity rebuilds the Date with new Date(long).
         */
        public final static Property recordTime = new Property(25, java.util.Date.class, "recordTime", false, "ZRECORDTIME");
        public final static Property usedCount = new Property(26, Integer.class, "usedCount", false, "ZUSEDCOUNT");
        public final static Property group = new Property(27, Integer.class, "group", false, "ZGROUP");
        public final static Property poiFullAddress = new Property(28, String.class, "poiFullAddress", false, "ZPOIFULLADDRESS");
        /**
         * Highest ordinal is 29, so a row has 30 columns and the last slot bindValues fills is 30.
         */
        public final static Property localObjId = new Property(29, Long.class, "localObjId", false, "ZLOCALOBJID");
    };


    /**
     * Builds the DAO from a config alone; the second constructor also hands over the owning
     * DaoSession.
     */
    public FavoriteDao(DaoConfig config) {
        super(config);
    }
    
    public FavoriteDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true the statement becomes CREATE TABLE IF NOT EXISTS and does nothing
        // when ZFAVORITE already exists; with false it fails in that case.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Columns must stay in Properties ordinal order because readEntity reads by position.
        // Declaring Z_PK as INTEGER PRIMARY KEY makes it SQLite's row id, so an insert that leaves
        // it NULL gets an id assigned by SQLite.
        db.execSQL("CREATE TABLE " + constraint + "'ZFAVORITE' (" + //
                "'Z_PK' INTEGER PRIMARY KEY ," + // 0: primaryKey
                "'Z_ENT' INTEGER," + // 1: ent
                "'Z_OPT' INTEGER," + // 2: opt
                "'ZNAME' TEXT," + // 3: name
                "'ZTYPE' INTEGER," + // 4: type
                "'ZLONGITUDE' INTEGER," + // 5: longitude
                "'ZLATITUDE' INTEGER," + // 6: latitude
                "'ZROUTELONGITUDE' INTEGER," + // 7: routeLongitude
                "'ZROUTELATITUDE' INTEGER," + // 8: routeLatitude
                "'ZREGION' TEXT," + // 9: region
                "'ZPROVINCE' TEXT," + // 10: province
                "'ZHIGHCITY' TEXT," + // 11: highCity
                "'ZLOWCITY' TEXT," + // 12: lowCity
                "'ZSTREET' TEXT," + // 13: street
                "'ZCROSSROAD' TEXT," + // 14: crossRoad
                "'ZADDRESS' TEXT," + // 15: address
                "'ZHOUSENUMBER' INTEGER," + // 16: houseNumber
                "'ZPOI' TEXT," + // 17: poi
                "'ZPOIICONCODE' INTEGER," + // 18: poiIconCode
                "'ZCITY' TEXT," + // 19: city
                "'ZPHONENUM' TEXT," + // 20: phoneNum
                "'ZCATEGORY' TEXT," + // 21: category
                "'ZSUBCATEGORY' TEXT," + // 22: subCategory
                "'ZSUBCATEGORYENUM' INTEGER," + // 23: subCategoryEnum
                "'ZPICTUREPATH' TEXT," + // 24: picturePath
                "'ZRECORDTIME' INTEGER," + // 25: recordTime
                "'ZUSEDCOUNT' INTEGER," + // 26: usedCount
                "'ZGROUP' INTEGER," + // 27: group
                "'ZPOIFULLADDRESS' TEXT," + // 28: poiFullAddress
                "'ZLOCALOBJID' INTEGER);"); // 29: localObjId
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists false, dropping a missing table raises an SQL error; with true it is a
        // no-op.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'ZFAVORITE'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected boolean isEntityUpdateable() {
        // Returning true declares that entities can be changed in place, such as receiving their
        // key after an insert through updateKeyAfterInsert.
        return true;
    }
    
    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, PoiItem entity) {
        // A prepared statement keeps earlier bindings, and the code below skips null fields
        // instead of binding them. Clearing first therefore makes every skipped slot go in as SQL
        // NULL rather than the previous entity's value.
        stmt.clearBindings();
 
        // Slot numbers are 1-based, one above the column ordinal, so the item id goes to slot 1
        // for Z_PK (ordinal 0). A null id leaves Z_PK NULL, letting SQLite pick the row id on
        // insert.
        Long primaryKey = entity.getItemId();
        if (primaryKey != null) {
            stmt.bindLong(1, primaryKey);
        }
 
        // Integer fields are widened to long for bindLong. The same check-then-bind pattern covers
        // every remaining column, each slot being its column's ordinal plus one.
        Integer ent = entity.getTypeCode();
        if (ent != null) {
            stmt.bindLong(2, ent);
        }
 
        Integer opt = entity.getSequence();
        if (opt != null) {
            stmt.bindLong(3, opt);
        }
 
        // Strings are bound as text; an empty string is bound as is and reads back as an empty
        // string, not null.
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(4, name);
        }
 
        Integer type = entity.getCount();
        if (type != null) {
            stmt.bindLong(5, type);
        }
 
        Integer longitude = entity.getFlag();
        if (longitude != null) {
            stmt.bindLong(6, longitude);
        }
 
        Integer latitude = entity.getLevel();
        if (latitude != null) {
            stmt.bindLong(7, latitude);
        }
 
        Integer routeLongitude = entity.getMode();
        if (routeLongitude != null) {
            stmt.bindLong(8, routeLongitude);
        }
 
        Integer routeLatitude = entity.getStatus();
        if (routeLatitude != null) {
            stmt.bindLong(9, routeLatitude);
        }
 
        String region = entity.getTitle();
        if (region != null) {
            stmt.bindString(10, region);
        }
 
        String province = entity.getSubtitle();
        if (province != null) {
            stmt.bindString(11, province);
        }
 
        String highCity = entity.getPhone();
        if (highCity != null) {
            stmt.bindString(12, highCity);
        }
 
        String lowCity = entity.getCategory();
        if (lowCity != null) {
            stmt.bindString(13, lowCity);
        }
 
        String street = entity.getIcon();
        if (street != null) {
            stmt.bindString(14, street);
        }
 
        String crossRoad = entity.getRoad();
        if (crossRoad != null) {
            stmt.bindString(15, crossRoad);
        }
 
        String address = entity.getStartAddress();
        if (address != null) {
            stmt.bindString(16, address);
        }
 
        Integer houseNumber = entity.getSortOrder();
        if (houseNumber != null) {
            stmt.bindLong(17, houseNumber);
        }
 
        String poi = entity.getFileName();
        if (poi != null) {
            stmt.bindString(18, poi);
        }
 
        // Slot 19 is column ordinal 18 (ZPOIICONCODE); readEntity reads offset + 18 back into the
        // same distance field, so the field-to-slot pairing here and the field-to-offset pairing
        // there must be changed together.
        Integer poiIconCode = entity.getDistance();
        if (poiIconCode != null) {
            stmt.bindLong(19, poiIconCode);
        }
 
        String city = entity.getUrl();
        if (city != null) {
            stmt.bindString(20, city);
        }
 
        String category = entity.getMemo();
        if (category != null) {
            stmt.bindString(21, category);
        }
 
        String subCategory = entity.getDescription();
        if (subCategory != null) {
            stmt.bindString(22, subCategory);
        }
 
        String subCategoryEnum = entity.getIconUrl();
        if (subCategoryEnum != null) {
            stmt.bindString(23, subCategoryEnum);
        }
 
        Integer picturePath = entity.getDuration();
        if (picturePath != null) {
            stmt.bindLong(24, picturePath);
        }
 
        String recordTime = entity.getExtra();
        if (recordTime != null) {
            stmt.bindString(25, recordTime);
        }
 
        // Slot 26 is ZRECORDTIME (ordinal 25). A Date 1500 ms after the epoch is stored as 1500,
        // and readEntity turns 1500 back into the same instant; time zones play no part because
        // only the millisecond count is kept.
        java.util.Date usedCount = entity.getDate();
        if (usedCount != null) {
            stmt.bindLong(26, usedCount.getTime());
        }
 
        Integer group = entity.getRank();
        if (group != null) {
            stmt.bindLong(27, group);
        }
 
        Integer poiFullAddress = entity.getElapsed();
        if (poiFullAddress != null) {
            stmt.bindLong(28, poiFullAddress);
        }
 
        // Slot 29 is ordinal 28 (ZPOIFULLADDRESS, a TEXT column), read back at offset + 28 into
        // the note field.
        String localObjId = entity.getNote();
        if (localObjId != null) {
            stmt.bindString(29, localObjId);
        }
 
        // Slot 30, the last one, is ordinal 29 (ZLOCALOBJID), read back at offset + 29 into the
        // timestamp field.
        Long timestamp = entity.getTimestamp();
        if (timestamp != null) {
            stmt.bindLong(30, timestamp);
        }
    }

    /** @inheritdoc */
    @Override
    public Long getKey(PoiItem entity) {
        // A null entity yields a null key instead of an exception; an entity not yet inserted,
        // whose item id is still null, also yields null.
        if(entity != null) {
            return entity.getItemId();
        } else {
            return null;
        }
    }    

    /** @inheritdoc */
    @Override    
    public PoiItem readEntity(Cursor cursor, int offset) {
        // offset is where Z_PK sits among the cursor's columns, so rows whose entity columns start
        // later can be read too, as long as all 30 follow in ordinal order. Each cell is checked
        // with isNull first because the primitive getters cannot return null, so without the check
        // a NULL column would not come back as a null field.
        PoiItem entity = new PoiItem( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // primaryKey
            cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1), // ent
            cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2), // opt
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // name
            cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4), // type
            cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5), // longitude
            cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6), // latitude
            cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7), // routeLongitude
            cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8), // routeLatitude
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // region
            cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // province
            cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11), // highCity
            cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12), // lowCity
            cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13), // street
            cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14), // crossRoad
            cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15), // address
            cursor.isNull(offset + 16) ? null : cursor.getInt(offset + 16), // houseNumber
            cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17), // poi
            cursor.isNull(offset + 18) ? null : cursor.getInt(offset + 18), // poiIconCode
            cursor.isNull(offset + 19) ? null : cursor.getString(offset + 19), // city
            cursor.isNull(offset + 20) ? null : cursor.getString(offset + 20), // phoneNum
            cursor.isNull(offset + 21) ? null : cursor.getString(offset + 21), // category
            cursor.isNull(offset + 22) ? null : cursor.getString(offset + 22), // subCategory
            cursor.isNull(offset + 23) ? null : cursor.getInt(offset + 23), // subCategoryEnum
            cursor.isNull(offset + 24) ? null : cursor.getString(offset + 24), // picturePath
            cursor.isNull(offset + 25) ? null : new java.util.Date(cursor.getLong(offset + 25)), // recordTime
            cursor.isNull(offset + 26) ? null : cursor.getInt(offset + 26), // usedCount
            cursor.isNull(offset + 27) ? null : cursor.getInt(offset + 27), // group
            cursor.isNull(offset + 28) ? null : cursor.getString(offset + 28), // poiFullAddress
            cursor.isNull(offset + 29) ? null : cursor.getLong(offset + 29) // localObjId
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, PoiItem entity, int offset) {
        // Refills an existing instance from the row instead of creating one: every field is
        // assigned, null where the column is NULL, so nothing from the entity's earlier state
        // survives. Offsets and fields pair up exactly as in the constructor call above.
        entity.setItemId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setTypeCode(cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1));
        entity.setSequence(cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2));
        entity.setName(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setCount(cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4));
        entity.setFlag(cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5));
        entity.setLevel(cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6));
        entity.setMode(cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7));
        entity.setStatus(cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8));
        entity.setTitle(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setSubtitle(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setPhone(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
        entity.setCategory(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));
        entity.setIcon(cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13));
        entity.setRoad(cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14));
        entity.setStartAddress(cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15));
        entity.setSortOrder(cursor.isNull(offset + 16) ? null : cursor.getInt(offset + 16));
        entity.setFileName(cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17));
        entity.setDistance(cursor.isNull(offset + 18) ? null : cursor.getInt(offset + 18));
        entity.setUrl(cursor.isNull(offset + 19) ? null : cursor.getString(offset + 19));
        entity.setMemo(cursor.isNull(offset + 20) ? null : cursor.getString(offset + 20));
        entity.setDescription(cursor.isNull(offset + 21) ? null : cursor.getString(offset + 21));
        entity.setIconUrl(cursor.isNull(offset + 22) ? null : cursor.getString(offset + 22));
        entity.setDuration(cursor.isNull(offset + 23) ? null : cursor.getInt(offset + 23));
        entity.setExtra(cursor.isNull(offset + 24) ? null : cursor.getString(offset + 24));
        // Same millisecond-to-Date conversion as the constructor path, for ZRECORDTIME.
        entity.setDate(cursor.isNull(offset + 25) ? null : new java.util.Date(cursor.getLong(offset + 25)));
        entity.setRank(cursor.isNull(offset + 26) ? null : cursor.getInt(offset + 26));
        entity.setElapsed(cursor.isNull(offset + 27) ? null : cursor.getInt(offset + 27));
        entity.setNote(cursor.isNull(offset + 28) ? null : cursor.getString(offset + 28));
        entity.setTimestamp(cursor.isNull(offset + 29) ? null : cursor.getLong(offset + 29));
     }
    
    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads only the Z_PK cell at offset, so a key can be obtained without building the
        // entity; a NULL key gives null.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(PoiItem entity, long rowId) {
        // rowId is the id SQLite gave the inserted row, and because Z_PK is INTEGER PRIMARY KEY it
        // is also the row's Z_PK. Storing it makes getKey return the key the row was saved under;
        // for example, inserting with a null id into a table whose largest Z_PK is 7 typically
        // yields 8.
        entity.setItemId(rowId);
        return rowId;
    }
    
}
