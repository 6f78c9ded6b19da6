/*
 * Mails one alert to every stored email contact, in the background. It renews the Gmail OAuth
 * token and reads the Contacts rows whose ContactType is "1", stripping the label from each
 * ContactData value. It then picks a body by comparing the first argument with fixed message
 * strings and sends one mail addressed to all recipients. Each step writes a row through
 * LogContentProvider. The cursor and database are closed before each of the three returns.
 */
package com.fg.persoslite;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.fg.persoslite.providers.LogContentProvider;

/**
 * Only the first string passed to execute is read.
 */
public class SendEmailAsyncTask extends AsyncTask<String, Void, Void> {
	private static final String TAG = "MobSOS - SendEmailAsyncTask";
	private Context mContext;
  
	public SendEmailAsyncTask(Context context){
		super();
		this.mContext = context;
	}
  
    @Override
    protected Void doInBackground(String... locationString) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		
		// Renew OAuth gmail token if needed
		GmailOauthTokenHelper tokenHelper = new GmailOauthTokenHelper();
		tokenHelper.updateToken(mContext);

    	MailOAuth myMail = new MailOAuth(mContext);
		DatabaseHelper sqLiteOpenHelper = new DatabaseHelper(mContext);

    	// Get db handle
		SQLiteDatabase db = sqLiteOpenHelper.getWritableDatabase();
    	
		String selection = "ContactType = ?";
		// "1" selects email contacts; SendSMSAsyncTask uses "0" for phone numbers.
		String[] selectionArgs = { "1" };

    	// Query db
		Cursor c = db.query("Contacts",
        null, 
        selection, 
        selectionArgs, 
        null, 
        null, 
        null);

    	    	
    	// If there are email contacts
    	if(c.getCount() > 0){
        	// The array is sized to the row count. Cursor positions run from 0 to count-1, so each
        	// row fills its own slot.
        	String[] recipients=new String[c.getCount()];
    		while (c.moveToNext())
    		{       
        		String email=c.getString(c.getColumnIndex("ContactData"));
        		
        		Log.i(TAG, "Will send email to: " + email);

        		// Stored value has a label before the address; keep the address part
				if(email.split(": ", 2).length > 1){
					email = email.split(": ", 2)[1];
					Log.i(TAG, "email Split: " + email);
				}
				else{
					Log.e(TAG, "Email address split error");
					c.close();
					db.close();
					// A single malformed row stops the whole task, so no mail is sent to anyone.
					return null;
				}
				
        		// Collect recipient addresses
        		recipients[c.getPosition()] =  email;
				writeLog(mContext.getString(R.string.logEmailRecipients) + " " + email);
    		}
        	// All recipients go on one message, so send() runs once.
        	myMail.setTo(recipients);
    		myMail.setSubject(mContext.getString(R.string.alertEmailSubject));

    		// The sender number is added, URL-encoded, as "&from=" only to the location body, which
    		// SOSMapActivity later parses.
    		String fromNumber = prefs.getString("myPhoneNumber", "");

    		// If stop message received
        	if(locationString[0].contentEquals(mContext.getString(R.string.stopLegitimo))){
        		myMail.setBody(mContext.getString(R.string.stopLegitimo));
        		writeLog(mContext.getString(R.string.logEmailStopAlertSend));
        	}
			else if(locationString[0].contentEquals(mContext.getString(R.string.moreInfoLater))){
    			myMail.setBody(mContext.getString(R.string.moreInfoLater));
    			writeLog(mContext.getString(R.string.logEmailMoreInfoLaterSend));
    		}
    		else if(locationString[0].contentEquals(mContext.getString(R.string.shuttingDownMessage))){
    			// Unlike the other fixed messages, this case writes no log row.
    			myMail.setBody(mContext.getString(R.string.shuttingDownMessage));
    		}
    		else if(locationString[0].startsWith(mContext.getString(R.string.alertTaxiMode))){
    			myMail.setBody(locationString[0]);
    		}
    		else {
        		// Builds the alert text, a space, the maps query string, the coordinates and then
        		// "&from=" with the encoded number. Uri.encode turns "+34 600" into "%2B34%20600",
        		// so the number cannot break the query.
        		myMail.setBody(
                		prefs.getString("alertMessagePref", mContext.getString(R.string.alert_message_default)) 
                		+ " " + mContext.getString(R.string.googleMapsQuery) + locationString[0]
        				+ "&from="
        				+ Uri.encode(fromNumber));
    			writeLog(mContext.getString(R.string.logEmailLocationSend));
    		}
    		
        	try {
				// Any exception from sending is logged with its text, then the task closes the
				// cursor and database and ends.
				myMail.send();
				Log.i(TAG, "Mail enviado correctamente");
				writeLog(mContext.getString(R.string.logEmailSendSuccess));
			} catch (Exception e) {
				e.printStackTrace();
				Log.e(TAG, "Mail sending error " + e);
				writeLog(mContext.getString(R.string.logEmailSendError) + " " + e.toString());
				c.close();
        		db.close();
				return null;
			} 
  	  	}
    	else{
    		Log.w(TAG, "No hay contactos email definidos");
    		writeLog(mContext.getString(R.string.logNoEmailContacts));
    	}
    	c.close();
		db.close();
    	return null;
    }

    @Override
    protected void onPreExecute() {
    }

    protected void onPostExecute(String result) {
    }

	/**
	 * Inserts one row holding the text in its "Log" column through the content resolver. It runs
	 * on the background thread, like the rest of doInBackground.
	 */
	private void writeLog(String mLog) {
		ContentValues mLogValues = new ContentValues();
		mLogValues.put("Log", mLog);
		mContext.getContentResolver().insert(LogContentProvider.CONTENT_URI,mLogValues);
	}
}
