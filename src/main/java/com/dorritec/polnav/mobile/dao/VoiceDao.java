/*
 * Maps Voice objects to the ZVOICE table for greenDAO. The static helpers create and drop the
 * table, bindValues turns an entity into statement parameters, the readEntity methods turn a
 * cursor row back into an entity, and Properties names each column for queries. The column order
 * is fixed in four places that must agree: the CREATE statement, the bind indexes, the cursor
 * offsets and the Property ordinals, where a bind index is the ordinal plus one. The version and
 * state fields travel through getLabel, getScore and getRank, and the file name through getNote.
 */
package com.dorritec.polnav.mobile.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

public class VoiceDao extends AbstractDao<Voice, Long> {

    public static final String TABLENAME = "ZVOICE";

    public VoiceDao(DaoConfig config) {
        super(config);
    }
    
    public VoiceDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * With ifNotExists true the statement adds IF NOT EXISTS and leaves an existing table
     * untouched. With false it fails if ZVOICE already exists.
     */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'ZVOICE' (" +
                "'Z_PK' INTEGER PRIMARY KEY ," + // 0: primaryKey
                "'Z_NAME' TEXT," + // 1: name
                "'Z_VERSION' TEXT," + // 2: version
                "'Z_DOWNLOADZIPVERSION' TEXT," + // 3: downloadZipVersion
                "'Z_INSTALLEDSTATE' INTEGER," + // 4: installedState
                "'Z_DOWNLOADSTATE' INTEGER," + // 5: downloadState
                "'Z_DOWNLOADFILENAME' TEXT);"); // 6: downloadFilename
    }

    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'ZVOICE'";
        db.execSQL(sql);
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }
    
    @Override
    protected void bindValues(SQLiteStatement stmt, Voice entity) {
        // Clearing first means any parameter skipped below for a null value binds as NULL, instead
        // of keeping the value from the statement's previous use.
        stmt.clearBindings();
 
        Long primaryKey = entity.getPrimaryKey();
        // A null key leaves parameter 1 as NULL, so SQLite picks the rowid. updateKeyAfterInsert
        // then copies it back, so rowId 42 becomes the entity's key 42.
        if (primaryKey != null) {
            stmt.bindLong(1, primaryKey);
        }
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(2, name);
        }
 
        String version = entity.getLabel();
        if (version != null) {
            stmt.bindString(3, version);
        }
 
        String downloadZipVersion = entity.getDownloadZipVersion();
        if (downloadZipVersion != null) {
            stmt.bindString(4, downloadZipVersion);
        }
 
        Integer installedState = entity.getScore();
        if (installedState != null) {
            stmt.bindLong(5, installedState);
        }
 
        Integer downloadState = entity.getRank();
        if (downloadState != null) {
            stmt.bindLong(6, downloadState);
        }
 
        String downloadFilename = entity.getNote();
        if (downloadFilename != null) {
            stmt.bindString(7, downloadFilename);
        }
    }

    @Override
    public Long getKey(Voice entity) {
        if(entity != null) {
            return entity.getPrimaryKey();
        } else {
            return null;
        }
    }

    @Override
    public Voice readEntity(Cursor cursor, int offset) {
        Voice entity = new Voice(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // primaryKey
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // name
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // version
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // downloadZipVersion
            cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4), // installedState
            cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5), // downloadState
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6) // downloadFilename
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, Voice entity, int offset) {
        entity.setPrimaryKey(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setLabel(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setDownloadZipVersion(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setScore(cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4));
        entity.setRank(cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5));
        entity.setDownloadFilename(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
     }
    
    @Override
    protected Long updateKeyAfterInsert(Voice entity, long rowId) {
        entity.setPrimaryKey(rowId);
        return rowId;
    }
    
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    
    
    /**
     * The ordinals and column names here must match createTable. The version Property refers to
     * Z_VERSION, which holds Voice's version field, not the listed version that getVersion
     * returns.
     */
    public static class Properties {
    	public final static Property primaryKey = new Property(0, Long.class, "primaryKey", true,
    															"Z_PK");
    	public final static Property name = new Property(1, String.class, "name", false,
    															"Z_NAME");
    	public final static Property version = new Property(2, String.class, "version", false,
    															"Z_VERSION");
    	public final static Property downloadZipVersion = new Property(3, String.class, 
    																"downloadZipVersion", false,
    																"Z_DOWNLOADZIPVERSION");
    	public final static Property installedState = new Property(4, Integer.class, "installedState", false,
    															"Z_INSTALLEDSTATE");
    	public final static Property downloadState = new Property(5, Integer.class, "downloadState", false,
    															"Z_DOWNLOADSTATE");
    	public final static Property downloadFilename = new Property(6, String.class, "downloadFilename", false,
    															"Z_DOWNLOADFILENAME");
    }
}
