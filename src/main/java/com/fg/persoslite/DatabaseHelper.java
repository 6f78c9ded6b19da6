package com.fg.persoslite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DatabaseHelper extends SQLiteOpenHelper {

	private static final String TAG = "MobSOS - DatabaseHelper";
	public static final String dbName = "PersosContactsDB";
	public static final String contactsTable = "Contacts";
	public static final String colID = "_id";
	public static final String colName = "ContactName";
	public static final String colType = "ContactType";
	public static final String colData = "ContactData";

	static final String viewContacts = "ViewContacts\t";

	public DatabaseHelper(Context context) {
		// Version 10; raising it runs onUpgrade, which deletes all stored contacts.
		super(context, dbName, null, 10);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db
				.execSQL("CREATE TABLE IF NOT EXISTS " + contactsTable + "("
						+ colID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
						+ colName + " TEXT, " + colType + " INTEGER, "
						+ colData + " TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		Log.i(TAG, "onUpgrade");
		// Drops the table without migrating data, then recreates it empty.
		db.execSQL("DROP TABLE IF EXISTS " + contactsTable);
		db.execSQL("DROP TRIGGER IF EXISTS dept_id_trigger");
		db.execSQL("DROP TRIGGER IF EXISTS dept_id_trigger22");
		db.execSQL("DROP TRIGGER IF EXISTS fk_empdept_deptid");
		// The name includes a trailing tab, matching viewContacts.
		db.execSQL("DROP VIEW IF EXISTS " + viewContacts);

		onCreate(db);

	}
}
