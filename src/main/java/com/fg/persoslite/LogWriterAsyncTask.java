/*
 * Stores one log line in the local SQLite database off the UI thread. The line is stamped with the
 * current date and time in the device's locale formats and goes into the Logs table that
 * LogsDatabaseHelper creates.
 */
package com.fg.persoslite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.text.format.DateFormat;
import android.util.Log;

import java.util.Date;

public class LogWriterAsyncTask extends
		AsyncTask<String, Void, Void> {

	private static final String TAG = "MobSOS - LogWriterAsyncTask";
	private Context mContext;

	public LogWriterAsyncTask(Context context) {
		this.mContext = context;
	}

	@Override
	protected Void doInBackground(String... params) {
		// Only the first argument is used as the log text.
		String log = params[0];
		String date = DateFormat.getDateFormat(mContext).format(new Date());
		String time = DateFormat.getTimeFormat(mContext).format(new Date());
		Log.i(TAG,"Almacenando en DB, el log: "+log);
		LogsDatabaseHelper dbHelper= new LogsDatabaseHelper(mContext);			
		SQLiteDatabase db=dbHelper.getWritableDatabase();

		if (db!=null){
			// Date and time go into one text column joined by " - ", and the database is closed
			// after each insert.
			db.execSQL("INSERT INTO Logs (Date, Log) VALUES (?, ?)", new Object[]{date+" - "+time, log});
			db.close();
		}
		return null;
	}

}
