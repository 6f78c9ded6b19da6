/*
 * Keeps the victims database: SQLiteOpenHelper calls onCreate to build the Victims table the first
 * time the database is opened, and onUpgrade when the version passed to the constructor is higher
 * than the stored one.
 */
package com.fg.persoslite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Table Victims: one row per received alert, kept for the victims map.
 */
public class VictimsDatabaseHelper extends SQLiteOpenHelper {

	private static final String TAG = "MobSOS - VictimsDatabaseHelper";
	public static final String dbName = "VictimsDB";
	public static final String victimsTable = "Victims";

	public VictimsDatabaseHelper(Context context) {
		// Version 1; raising this number makes the next open run onUpgrade, which deletes every
		// stored row.
		super(context, dbName, null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS " + victimsTable
				+ "(_id INTEGER PRIMARY KEY AUTOINCREMENT, VictimName TEXT, VictimNumber TEXT,"
				+ " VictimLatitude TEXT, VictimLongitude TEXT, VictimPrecision TEXT,"
				+ " VictimBattery TEXT, VictimVelocity TEXT, VictimDate TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.i(TAG, "onUpgrade");
		// The table is dropped before onCreate runs, so an upgrade keeps no old alerts; IF NOT
		// EXISTS in onCreate then builds a new empty table.
		db.execSQL("DROP TABLE IF EXISTS " + victimsTable);
		onCreate(db);
	}
}
