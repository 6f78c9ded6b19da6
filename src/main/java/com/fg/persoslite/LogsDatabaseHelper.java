/*
 * Opens the LogsDB database at schema version 1 and creates the Logs table on first use. Any
 * version change drops the table and recreates it empty, so stored logs are lost.
 */
package com.fg.persoslite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class LogsDatabaseHelper extends SQLiteOpenHelper {
	public static final String dbName="LogsDB";
	public static final String logsTable="Logs";
	public static final String colID="_id";
	public static final String colDate="Date";
	public static final String colLog="Log";	
	private static final String TAG = "MobSOS - LogsDatabaseHelper";

	public LogsDatabaseHelper(Context context) {
		super(context, dbName, null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// _id is a plain INTEGER rather than a primary key, so inserts that omit it store null.
		db.execSQL("CREATE TABLE IF NOT EXISTS Logs(_id INTEGER, Date TEXT, Log TEXT)");		
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.i(TAG,"onUpgrade");
		db.execSQL("DROP TABLE IF EXISTS "+logsTable);
		onCreate(db);
	}
}
