/*
 * Content provider over LogsDatabaseHelper's table. insert copies the caller's values, adds the
 * current date and time when no Date is given, writes the row and notifies observers of the URI.
 * query returns a cursor that watches that URI, so lists built on it refresh after each insert.
 * delete and update pass the caller's selection straight to the table. The URI is used only for
 * change notification. The helper is created in onCreate, which the platform calls before any
 * other method.
 */
package com.fg.persoslite.providers;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.format.DateFormat;
import android.util.Log;

import com.fg.persoslite.LogsDatabaseHelper;

import java.util.Date;

/**
 * The app's log: rows of table Logs in LogsDB, each with its date. Inserts carry only "Log";
 * the date is added here. Queries return _id, Date and Log, newest last.
 */
public class LogContentProvider extends ContentProvider {

	private static final String TAG = "MobSOS - LogContentProvider";
	public static final String AUTHORITY = "com.fg.persoslite.providers.LogContentProvider";
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + LogsDatabaseHelper.logsTable);

	private LogsDatabaseHelper dbHelper;

	@Override
	public boolean onCreate() {
		dbHelper = new LogsDatabaseHelper(getContext());
		return true;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// The values are copied, so adding Date leaves the caller's ContentValues unchanged.
		ContentValues row = new ContentValues(values);
		if (!row.containsKey(LogsDatabaseHelper.colDate)) {
			Date now = new Date();
			// The stamp is the locale's date format, then " - ", then the locale's time format.
			row.put(LogsDatabaseHelper.colDate, DateFormat.getDateFormat(getContext()).format(now) + " - "
					+ DateFormat.getTimeFormat(getContext()).format(now));
		}
		Log.i(TAG, "Log: " + row.getAsString(LogsDatabaseHelper.colLog));
		// SQLiteDatabase.insert returns -1 when the row cannot be written, and the returned URI
		// then ends in -1.
		long id = dbHelper.getWritableDatabase().insert(LogsDatabaseHelper.logsTable, null, row);
		getContext().getContentResolver().notifyChange(uri, null);
		return Uri.withAppendedPath(CONTENT_URI, String.valueOf(id));
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		String[] columns = projection != null ? projection
				: new String[] { "rowid AS " + LogsDatabaseHelper.colID, LogsDatabaseHelper.colDate, LogsDatabaseHelper.colLog };
		Cursor c = db.query(LogsDatabaseHelper.logsTable, columns, selection, selectionArgs, null, null,
				sortOrder != null ? sortOrder : "rowid");
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return dbHelper.getWritableDatabase().delete(LogsDatabaseHelper.logsTable, selection, selectionArgs);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return dbHelper.getWritableDatabase().update(LogsDatabaseHelper.logsTable, values, selection, selectionArgs);
	}

	@Override
	public String getType(Uri uri) {
		// One directory MIME type is returned for every URI.
		return "vnd.android.cursor.dir/vnd.com.fg.persoslite.log";
	}
}
