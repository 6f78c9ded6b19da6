/*
 * Stores contact entries in one SQLite table, each row holding a name, an integer type and a text
 * data value, and reads back the data column of every row. openDB() caches one writable handle in
 * a field until closeDB() closes it and sets it back to null. getAllRecent() queries through that
 * cached handle, so it works only between openDB() and closeDB(). A schema version change drops
 * the table, several triggers and a view, then rebuilds the table empty.
 */
package com.fg.persoslite;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class RemoteTrackingRecentDatabaseHelper extends SQLiteOpenHelper {
	
	private static final String TAG = "MobSOS - RemoteTrackingRecentDatabaseHelper";
	
	// SQLite database constants
	public static final String dbName = "RemoteTrackingRecentDB";
	public static final String colID = "_id";
	public static final String contactsTable = "Contacts";
	public static final String colData = "ContactData";
	public static final String colName = "ContactName";
	public static final String colType = "ContactType";
	/**
	 * The name ends in a tab character, so the DROP VIEW in onUpgrade targets that exact name.
	 */
	static final String viewContacts = "ViewContacts\t";

    private SQLiteDatabase sqliteDBInstance = null;	

	
	/**
	 * Raising the version passed here makes onUpgrade run on next open, which deletes every stored
	 * row.
	 */
	public RemoteTrackingRecentDatabaseHelper(Context context) {
		//register database
		super(context, dbName, null, 10);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS " + contactsTable +
				"(" + colID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + colName + " TEXT, " 
				+ colType + " INTEGER, "
				+ colData + " TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	    Log.i(TAG, "onUpgrade");
	    // The table is dropped rather than altered, so rows from the old version are not kept.
	    db.execSQL("DROP TABLE IF EXISTS " + contactsTable);
        db.execSQL("DROP TRIGGER IF EXISTS dept_id_trigger");
        db.execSQL("DROP TRIGGER IF EXISTS dept_id_trigger22");
        db.execSQL("DROP TRIGGER IF EXISTS fk_empdept_deptid");
        db.execSQL("DROP VIEW IF EXISTS " + viewContacts);	    
	    onCreate(db);
	}

    public void openDB() throws SQLException {
        // Open DB only if there is no outstanding handle to it already
        Log.i("openDB", "Checking sqliteDBInstance...");
        // A second call reuses the handle; closeDB() resets it to null, so a later call reopens.
        if (sqliteDBInstance == null) {
            // Creates a new or opens an existing database
            Log.i("openDB", "Creating sqliteDBInstance...");
            sqliteDBInstance = getWritableDatabase();
        }
    }

    public void closeDB() {
        if (sqliteDBInstance != null) {
            if (sqliteDBInstance.isOpen()) {
                sqliteDBInstance.close();
            }
            sqliteDBInstance = null;
        }
    }	
	
	public String[] getAllRecent() {
	    // No selection or ordering is given, so every row comes back in the order SQLite returns
	    // them.
	    Cursor results = sqliteDBInstance.query(contactsTable, new String[] {colData}, null, null, null, null, null);
	    String[] recent = {};
	    
	    // With zero rows the empty array is returned, never null; with three rows a length-3 array
	    // is filled in cursor order.
	    if (results.getCount() > 0) {
	        recent = new String[results.getCount()];
	        int counter = 0;
	        
	        while (results.moveToNext()) {
	            recent[counter] = results.getString(results.getColumnIndex(colData));
	            counter++;
	        }
	        results.close();
	        return recent;
	    } else {
	        results.close();
	        return recent;
	    }
	}


}
