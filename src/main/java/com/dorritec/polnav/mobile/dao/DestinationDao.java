/*
 * Maps RouteItem objects to rows of the ZDESTINATION SQLite table through greenDAO's AbstractDao,
 * with a Long key taken from column Z_PK. The Properties ordinals, the bind positions in
 * bindValues (ordinal plus one), the cursor offsets in both readEntity methods and the column
 * order in createTable all follow one sequence of 33 columns, so a column added or moved must
 * change in all four places. bindValues writes an entity out, readEntity reads one back, and
 * updateKeyAfterInsert stores the new row id after an insert. findByItineraryId builds one cached
 * query lazily and reuses it for every itinerary id.
 */
package com.dorritec.polnav.mobile.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.List;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;
import de.greenrobot.dao.query.Query;
import de.greenrobot.dao.query.QueryBuilder;

/** 
 * DAO for table ZDESTINATION.
*/
public class DestinationDao extends AbstractDao<RouteItem, Long> {

    /**
     * Table name shared by the generated SQL and by createTable and dropTable, which wrap it in
     * single quotes.
     */
    public static final String TABLENAME = "ZDESTINATION";

    /**
     * Hands the column and statement configuration to AbstractDao; the second constructor also
     * ties this DAO to a DaoSession.
     */
    public DestinationDao(DaoConfig config) {
    	super(config);
    }
    
    public DestinationDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

	/**
	 * Each Property gives the ordinal, Java type, property name, primary-key flag and column name;
	 * the ordinal is both the cursor offset and one less than the bind position.
	 */
	public static class Properties {
        /**
         * The only property flagged as primary key, so it is the one getKey and readKey work with.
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
        public final static Property region = new Property(9, String.class, "Region", false, "ZREGION");
        public final static Property province = new Property(10, String.class, "Province", false, "ZPROVINCE");
        public final static Property highCity = new Property(11, String.class, "highCity", false, "ZHIGHCITY");
        public final static Property lowCity = new Property(12, String.class, "lowCity", false, "ZLOWCITY");
        public final static Property street = new Property(13, String.class, "street", false, "ZSTREET");
        public final static Property crossRoad = new Property(14, String.class, "crossRoad", false, "ZCROSSROAD");
        public final static Property address = new Property(15, String.class, "address", false, "ZADDRESS");
        public final static Property houseNumber = new Property(16, Integer.class, "houseNumber", false, "ZHOUSENUMBER");
        public final static Property poi = new Property(17, String.class, "poi", false, "ZPOI");
        public final static Property city = new Property(18, String.class, "city", false, "ZCITY");
        public final static Property phoneNum = new Property(19, String.class, "phoneNum", false, "ZPHONENUM");
        public final static Property category = new Property(20, String.class, "category", false, "ZCATEGORY");
        public final static Property subCategory = new Property(21, String.class, "subCategory", false, "ZSUBCATEGORY");
        public final static Property picturePath = new Property(22, String.class, "picturePath", false, "ZPICTUREPATH");
        public final static Property recordTime = new Property(23, java.util.Date.class, "recordTime", false, "ZRECORDTIME");
        public final static Property isArrived = new Property(24, Boolean.class, "isArrived", false, "Z_ISARRIVED");
        public final static Property order = new Property(25, Integer.class, "order", false, "Z_ORDER");
        public final static Property poiIconCode = new Property(26, Integer.class, "poiIconCode", false, "Z_POIICONCODE");
        public final static Property subCategoryEnum = new Property(27, Integer.class, "subCategoryEnum", false, "Z_SUBCATEGORYENUM");
        public final static Property poiFullAddress = new Property(28, String.class, "poiFullAddress", false, "ZPOIFULLADDRESS");
        public final static Property localObjId = new Property(29, Long.class, "localObjId", false, "ZLOCALOBJID");
        public final static Property customStartVoice = new Property(30, String.class, "customStartVoice", false, "ZCUSTOMSTARTVOICE");
        public final static Property customArrivalVoice = new Property(31, String.class, "customArrivalVoice", false, "ZCUSTOMARRIVALVOICE");
        /**
         * Declared with primitive long, matching the NOT NULL ITINERARY_ID column, so it is bound
         * and read without the null checks the other columns get.
         */
        public final static Property itineraryId = new Property(32, long.class, "itineraryId", false, "ITINERARY_ID");
    }

    /**
     * Built on the first findByItineraryId call and reused afterwards; it stays null until then.
     */
    private Query<RouteItem> findByItineraryQuery;

    /** Returns the destinations that belong to the given itinerary. */
    public List<RouteItem> findByItineraryId(long itineraryId) {
        // The lock makes only one thread build and store the query when several call at once.
        synchronized (this) {
            if (findByItineraryQuery == null) {
                QueryBuilder<RouteItem> queryBuilder = queryBuilder();
                // The null value is a placeholder that reserves parameter slot 0; the real id is
                // set on each call.
                queryBuilder.where(Properties.itineraryId.eq(null));
                findByItineraryQuery = queryBuilder.build();
            }
        }
        // forCurrentThread gives an instance owned by the calling thread, so setting the parameter
        // here does not change a query another thread is running.
        Query<RouteItem> query = findByItineraryQuery.forCurrentThread();
        query.setParameter(0, itineraryId);
        // Returns every row whose ITINERARY_ID equals the argument; for an id with no rows the
        // list is empty.
        return query.list();
    }
    
    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, RouteItem entity) {
        // The statement is reused across entities and unbound parameters are NULL in SQLite, so
        // without this a null field would keep the previous entity's value.
        stmt.clearBindings();
 
        // When the key is null, Z_PK stays NULL and SQLite assigns a new row id on insert, which
        // then reaches updateKeyAfterInsert.
        Long primaryKey = entity.getItemId();
        if (primaryKey != null) {
            stmt.bindLong(1, primaryKey);
        }
       
        // From here each getter goes to the column at the same position that readEntity(Cursor,
        // RouteItem, int) reads back with the paired setter; for example getTypeCode is bound at 2
        // (Z_ENT) and restored by setTypeCode from offset 1.
        Integer ent = entity.getTypeCode();
        if (ent != null) {
            stmt.bindLong(2, ent.longValue());
        }
 
        Integer opt = entity.getSequence();
        if (opt != null) {
            stmt.bindLong(3, opt.longValue());
        }
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(4, name);
        }

        Integer type = entity.getCount();
        if (type != null) {
            stmt.bindLong(5, type.longValue());
        }

        Integer longitude = entity.getFlag();
        if (longitude != null) {
            stmt.bindLong(6, longitude.longValue());
        }

        Integer latitude = entity.getLevel();
        if (latitude != null) {
            stmt.bindLong(7, latitude.longValue());
        }

        Integer routeLongitude = entity.getMode();
        if (routeLongitude != null) {
            stmt.bindLong(8, routeLongitude.longValue());
        }

        Integer routeLatitude = entity.getStatus();
        if (routeLatitude != null) {
            stmt.bindLong(9, routeLatitude.longValue());
        }

        String title = entity.getTitle();
        if (title != null) {
            stmt.bindString(10, title);
        }

        String subtitle = entity.getSubtitle();
        if (subtitle != null) {
            stmt.bindString(11, subtitle);
        }

        String poi = entity.getPhone();
        if (poi != null) {
            stmt.bindString(12, poi);
        }

        String phoneNum = entity.getCategory();
        if (phoneNum != null) {
            stmt.bindString(13, phoneNum);
        }

        String memo = entity.getIcon();
        if (memo != null) {
            stmt.bindString(14, memo);
        }

        String icon = entity.getRoad();
        if (icon != null) {
            stmt.bindString(15, icon);
        }

        String iconUrl = entity.getStartAddress();
        if (iconUrl != null) {
            stmt.bindString(16, iconUrl);
        }

        // bindLong widens the int, so intValue stores the same number as longValue would; for
        // example 12 is stored as 12 in ZHOUSENUMBER.
        Integer duration = entity.getSortOrder();
        if (duration != null) {
            stmt.bindLong(17, duration.intValue());
        }

        String fileName = entity.getFileName();
        if (fileName != null) {
            stmt.bindString(18, fileName);
        }

        String phone = entity.getUrl();
        if (phone != null) {
            stmt.bindString(19, phone);
        }

        String category = entity.getMemo();
        if (category != null) {
            stmt.bindString(20, category);
        }

        String firstLine = entity.getDescription();
        if (firstLine != null) {
            stmt.bindString(21, firstLine);
        }

        String secondLine = entity.getIconUrl();
        if (secondLine != null) {
            stmt.bindString(22, secondLine);
        }

        String thirdLine = entity.getExtra();
        if (thirdLine != null) {
            stmt.bindString(23, thirdLine);
        }

        // Dates are stored as milliseconds since the epoch, and readEntity turns the long back
        // into a Date.
        java.util.Date recordTime = entity.getDate();
        if (recordTime != null) {
            stmt.bindLong(24, recordTime.getTime());
        }
 
        // Booleans are stored as 1 or 0; reading treats any nonzero value as true.
        Boolean arrived = entity.getVisible();
        if (arrived != null) {
            stmt.bindLong(25, arrived ? 1L : 0L);
        }
 
        Integer order = entity.getRank();
        if (order != null) {
            stmt.bindLong(26, order.longValue());
        }
 
        Integer poiIconCode = entity.getDistance();
        if (poiIconCode != null) {
            stmt.bindLong(27, poiIconCode.longValue());
        }
 
        Integer subCategoryEnum = entity.getDuration();
        if (subCategoryEnum != null) {
            stmt.bindLong(28, subCategoryEnum.longValue());
        }
 
        String poiFullAddress = entity.getNote();
        if (poiFullAddress != null) {
            stmt.bindString(29, poiFullAddress);
        }
 
        Long localObjId = entity.getTimestamp();
        if (localObjId != null) {
            stmt.bindLong(30, localObjId.longValue());
        }
 
        String customStartVoice = entity.getImageName();
        if (customStartVoice != null) {
            stmt.bindString(31, customStartVoice);
        }
 
        String customArrivalVoice = entity.getThumbnail();
        if (customArrivalVoice != null) {
            stmt.bindString(32, customArrivalVoice);
        }
 
        // Always bound, with no null check, because the ITINERARY_ID column is NOT NULL.
        stmt.bindLong(33, entity.getElapsed());
    }

	@Override
	public Long getKey(RouteItem entity) {
	    // A null entity gives a null key instead of throwing.
	    if(entity != null) {
	        return entity.getItemId();
	    } else {
	        return null;
	    }
	}

	@Override
	public Long readKey(Cursor cursor, int offset) {
	    // offset is where this entity's columns start in the cursor, and the key is its first
	    // column; an SQL NULL gives a null key.
	    return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
	}
	
	@Override
	public RouteItem readEntity(Cursor cursor, int offset) {
		// Builds a new RouteItem from the 33 columns starting at offset, turning each SQL NULL
		// into a Java null except ITINERARY_ID, which is read as a plain long.
		RouteItem entity = new RouteItem( //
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
			cursor.isNull(offset + 18) ? null : cursor.getString(offset + 18), // city
			cursor.isNull(offset + 19) ? null : cursor.getString(offset + 19), // phoneNum
			cursor.isNull(offset + 20) ? null : cursor.getString(offset + 20), // category
			cursor.isNull(offset + 21) ? null : cursor.getString(offset + 21), // subCategory
			cursor.isNull(offset + 22) ? null : cursor.getString(offset + 22), // picturePath
			cursor.isNull(offset + 23) ? null : new java.util.Date(cursor.getLong(offset + 23)), // recordTime
			cursor.isNull(offset + 24) ? null : cursor.getShort(offset + 24) != 0, // isArrived
			cursor.isNull(offset + 25) ? null : cursor.getInt(offset + 25), // order
			cursor.isNull(offset + 26) ? null : cursor.getInt(offset + 26), // poiIconCode
			cursor.isNull(offset + 27) ? null : cursor.getInt(offset + 27), // subCategoryEnum
			cursor.isNull(offset + 28) ? null : cursor.getString(offset + 28), // poiFullAddress
			cursor.isNull(offset + 29) ? null : cursor.getLong(offset + 29), // localObjId
			cursor.isNull(offset + 30) ? null : cursor.getString(offset + 30), // customStartVoice
			cursor.isNull(offset + 31) ? null : cursor.getString(offset + 31), // customArrivalVoice
			cursor.getLong(offset + 32) // itineraryId
		);
	    return entity;
	}
	
	/** @inheritdoc */
	@Override
	public void readEntity(Cursor cursor, RouteItem entity, int offset) {
	    // Same column order and conversions as the constructor call above, but writes into an
	    // existing entity so the caller keeps the same object.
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
	    entity.setUrl(cursor.isNull(offset + 18) ? null : cursor.getString(offset + 18));
	    entity.setMemo(cursor.isNull(offset + 19) ? null : cursor.getString(offset + 19));
	    entity.setDescription(cursor.isNull(offset + 20) ? null : cursor.getString(offset + 20));
	    entity.setIconUrl(cursor.isNull(offset + 21) ? null : cursor.getString(offset + 21));
	    entity.setExtra(cursor.isNull(offset + 22) ? null : cursor.getString(offset + 22));
	    // Converts the stored milliseconds back into a Date, the reverse of position 24 in
	    // bindValues.
	    entity.setDate(cursor.isNull(offset + 23) ? null : new java.util.Date(cursor.getLong(offset + 23)));
	    // Any nonzero stored value reads as true, so 1 gives true and 0 gives false.
	    entity.setVisible(cursor.isNull(offset + 24) ? null : cursor.getShort(offset + 24) != 0);
	    entity.setRank(cursor.isNull(offset + 25) ? null : cursor.getInt(offset + 25));
	    entity.setDistance(cursor.isNull(offset + 26) ? null : cursor.getInt(offset + 26));
	    entity.setDuration(cursor.isNull(offset + 27) ? null : cursor.getInt(offset + 27));
	    entity.setNote(cursor.isNull(offset + 28) ? null : cursor.getString(offset + 28));
	    entity.setTimestamp(cursor.isNull(offset + 29) ? null : cursor.getLong(offset + 29));
	    entity.setImageName(cursor.isNull(offset + 30) ? null : cursor.getString(offset + 30));
	    entity.setThumbnail(cursor.isNull(offset + 31) ? null : cursor.getString(offset + 31));
	    // No null check, matching the NOT NULL column and the unconditional bind at position 33.
	    entity.setElapsed(cursor.getLong(offset + 32));
	}
	
	/** @inheritdoc */ 
	@Override
	protected Long updateKeyAfterInsert(RouteItem entity, long rowId) {
	    // Z_PK is declared INTEGER PRIMARY KEY, which makes it an alias for SQLite's row id, so
	    // the row id of the insert is the entity's key.
	    entity.setItemId(rowId);
	    return rowId;
	}

    /** @inheritdoc */ 
    @Override
    protected boolean isEntityUpdateable() {
        // Returning true lets the base DAO write state back into RouteItem objects, such as the
        // key set in updateKeyAfterInsert.
        return true;
    }
    
    /** 
     * Creates the underlying database table. 
     */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true this yields "CREATE TABLE IF NOT EXISTS 'ZDESTINATION' (...)",
        // which does nothing when the table already exists; with false, running it twice fails.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Columns are listed in Properties ordinal order, the order the bind positions and cursor
        // offsets depend on.
        db.execSQL("CREATE TABLE " + constraint + "'"+ TABLENAME + "' ('Z_PK' INTEGER PRIMARY KEY ,"
		 + "'Z_ENT' INTEGER,'Z_OPT' INTEGER,'ZNAME' TEXT,'ZTYPE' INTEGER,"
		 + "'ZLONGITUDE' INTEGER,'ZLATITUDE' INTEGER,'ZROUTELONGITUDE' INTEGER,'ZROUTELATITUDE' INTEGER,"
		 + "'ZREGION' TEXT,'ZPROVINCE' TEXT,'ZHIGHCITY' TEXT,'ZLOWCITY' TEXT,'ZSTREET' TEXT,'ZCROSSROAD' TEXT,"
		 + "'ZADDRESS' TEXT,'ZHOUSENUMBER' INTEGER,'ZPOI' TEXT,'ZCITY' TEXT,'ZPHONENUM' TEXT,"
		 + "'ZCATEGORY' TEXT,'ZSUBCATEGORY' TEXT,'ZPICTUREPATH' TEXT,'ZRECORDTIME' INTEGER,"
		 + "'Z_ISARRIVED' INTEGER,'Z_ORDER' INTEGER,'Z_POIICONCODE' INTEGER,'Z_SUBCATEGORYENUM' INTEGER,"
		 + "'ZPOIFULLADDRESS' TEXT,'ZLOCALOBJID' INTEGER,'ZCUSTOMSTARTVOICE' TEXT,'ZCUSTOMARRIVALVOICE' TEXT,"
		 + "'ITINERARY_ID' INTEGER NOT NULL );");
	}

    /** 
     * Drops the underlying database table. 
     */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists true this gives "DROP TABLE IF EXISTS 'ZDESTINATION'", which does nothing
        // for a missing table; with false, a missing table makes execSQL fail.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'" + TABLENAME + "'";
        db.execSQL(sql);
    }
}
