/*
 * SQLite open helper that builds the schema when the database is first created. When the version
 * goes up, it runs one raw-resource SQL script for each version step.
 */
package com.dorritec.polnav.mobile.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dorritec.polnav.mobile.util.AppLogger;
import com.dorritec.polnav.mobile.util.ResourceHelper;
import com.dorritec.polnav.mobile.util.SqlScriptRunner;
import com.dorritec.polnav.mobile.util.StreamUtils;

import java.io.IOException;

public class DatabaseHelper extends SQLiteOpenHelper {

	/**
	 * The array declares no statements, so the loop in onCreate has nothing to run.
	 */
	protected static final String[] emptyStatements = {};
	Context context;

	public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		AppLogger.debug2("DB", "onCreate(SQLiteDatabase db)");
		DaoMaster.dropAllTables(db, true);
		DaoMaster.createAllTables(db, false);
		for(String sql:emptyStatements){
			db.execSQL(sql);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		AppLogger.debug2("DB_Upgrade","*** oldVersion[" + oldVersion + "] newVersion["+ newVersion +"] ***");
		// Walks each version after oldVersion up to newVersion, so the scripts apply in order. For
		// example, an upgrade from 3 to 5 runs upgrade_db_4 and then upgrade_db_5.
		for(int ver=oldVersion+1;ver<=newVersion;ver++){
			String updateResourceName = "upgrade_db_" + ver;
			try {
				int resId = ResourceHelper.getInstance().getResourceId(updateResourceName, "raw");
				AppLogger.debug2("DB_Upgrade", "resourceId[ " + resId + " ], updateResourceName[ " + updateResourceName + " ]");
				// A resource id of 0 means that version has no script, and the step is skipped. An
				// IOException while reading a script is caught, and the loop goes on to the next
				// version.
				if (resId != 0) {
					SqlScriptRunner.executeScript(db, StreamUtils.readRawResource(this.context, resId));
				}
			} catch (IOException e) {

			}
		}
	}

	}
