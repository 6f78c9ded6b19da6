/*
 * Sends an SMS to every stored phone contact, in the background. It reads the Contacts rows whose
 * ContactType is "0" and keeps the number part of each value. For each contact it picks the text
 * by matching the first argument: fixed resource strings first, then a "GEOCODING_PREFIX" prefix,
 * then the taxi-mode prefix, and otherwise a location message. Each text is measured with
 * SmsMessage.calculateLength: a one-part text goes through sendTextMessage and a longer one is
 * divided and sent multipart. No sent or delivery intents are passed, so the outcome of a send is
 * not reported.
 */
package com.fg.persoslite;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.util.Log;

import com.fg.persoslite.providers.LogContentProvider;

import java.util.ArrayList;

public class SendSMSAsyncTask extends AsyncTask<String, Void, Void> {
	private static final String TAG = "MobSOS - SendSMSAsyncTask";
	private Context mContext;

	public SendSMSAsyncTask(Context context){
		super();
		this.mContext = context;
	}
  
    @Override
    protected Void doInBackground(String... locationString) {
    	DatabaseHelper sqLiteOpenHelper = new DatabaseHelper(mContext);
 
    	// Get db handle
		SQLiteDatabase db = sqLiteOpenHelper.getWritableDatabase();
    	
		String selection = "ContactType = ?";
		// "0" selects phone-number contacts; SendEmailAsyncTask uses "1" for email.
		String[] selectionArgs = { "0" }; 
    	
    	// Query db
		Cursor c = db.query("Contacts",
        null, 
        selection, 
        selectionArgs, 
        null, 
        null, 
        null);

    	final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
    	
    	// If there are SMS contacts
    	if(c.getCount() > 0){
    		// One SmsManager instance is reused for every contact in the loop.
    		final SmsManager smsManager = SmsManager.getDefault();
    		while (c.moveToNext())
    		{             		
        		// The stored value has the form "label: number", and the split below keeps the
        		// part after the first ": ". A value with no separator throws
        		// ArrayIndexOutOfBoundsException.
        		String phoneNumber=c.getString(c.getColumnIndex("ContactData"));
        		
        		Log.i(TAG, "Will send SMS to: " + phoneNumber);

        		// Stored value has a label before the number; keep the number part
				phoneNumber = phoneNumber.split(": ", 2)[1];
				Log.i(TAG, "SMS Split: " + phoneNumber);
        		
        		// The choice is remade for each contact, but the argument is the same throughout,
        		// so every contact receives the same text. Exact matches are tried before the
        		// prefix checks, and anything unmatched falls through to the location message.
        		if(locationString[0].contentEquals(mContext.getString(R.string.smsFinalMessage))){
        			String message = mContext.getString(R.string.smsFinalMessage);
                    // Element 0 of the result is the number of SMS parts needed. For example, 200
                    // GSM 7-bit characters exceed the 160 that fit in one part, giving 2, so the
                    // multipart path is taken.
                    int[] msgCount = SmsMessage.calculateLength(message,false);
                    Log.e(TAG, "number of SMS's required: " + msgCount[0]);
                    if(msgCount[0] == 1) {
                		Log.e(TAG, "Short SMS Message");
                		smsManager.sendTextMessage(phoneNumber, null, message, null, null);
                    }
                    else{
                		Log.e(TAG, "Long SMS Message. Will send multipart");
                        /* Divide the Message Into Parts */
                        ArrayList<String> parts = smsManager.divideMessage(message);
                        // With null sent and delivery intent lists, no per-part status comes back.
                        smsManager.sendMultipartTextMessage(phoneNumber, null, parts, null, null);
                    }


        			Log.i(TAG, "Sending alert stop SMS to: " + phoneNumber);
        			writeLog(mContext.getString(R.string.logSMSStopAlertSend) + " " + phoneNumber);
        		}
        		else if(locationString[0].contentEquals(mContext.getString(R.string.smsInitialMessage))){
        			String message = mContext.getString(R.string.smsInitialMessage);
                    int[] msgCount = SmsMessage.calculateLength(message,false);
                    Log.e(TAG, "number of SMS's required: " + msgCount[0]);
                    if(msgCount[0] == 1) {
                		Log.e(TAG, "Short SMS Message");
                		smsManager.sendTextMessage(phoneNumber, null, message, null, null);
                    }
                    else{
                		Log.e(TAG, "Long SMS Message. Will send multipart");
                        /* Divide the Message Into Parts */
                        ArrayList<String> parts = smsManager.divideMessage(message);
                        smsManager.sendMultipartTextMessage(phoneNumber, null, parts, null, null);
                    }
        			Log.i(TAG, "Sending more info later SMS to: " + phoneNumber);
        			writeLog(mContext.getString(R.string.logSMSMoreInfoLaterSend) + " " + phoneNumber);
        		}
        		else if(locationString[0].contentEquals(mContext.getString(R.string.smsShuttingDownMessage))){
        			String message = mContext.getString(R.string.smsShuttingDownMessage);
                    int[] msgCount = SmsMessage.calculateLength(message,false);
                    Log.e(TAG, "number of SMS's required: " + msgCount[0]);
                    if(msgCount[0] == 1) {
                		Log.e(TAG, "Short SMS Message");
                		smsManager.sendTextMessage(phoneNumber, null, message, null, null);
                    }
                    else{
                		Log.e(TAG, "Long SMS Message. Will send multipart");
                        /* Divide the Message Into Parts */
                        ArrayList<String> parts = smsManager.divideMessage(message);
                        smsManager.sendMultipartTextMessage(phoneNumber, null, parts, null, null);
                    }
        			Log.i(TAG, "Sending shutting down SMS to: " + phoneNumber);
        			writeLog(mContext.getString(R.string.logSMSShuttingDownSend) + " " + phoneNumber);
        		}
        		else if(locationString[0].startsWith("GEOCODING_PREFIX")){   
        			// In this branch the log row is written before sending; the other logged
        			// branches write it after.
        			Log.e(TAG, "Will send SMS: "  
                    		+ prefs.getString("alertMessagePref", mContext.getString(R.string.alert_message_default))
                    		+ " " + locationString[0].split("GEOCODING_PREFIX")[1]);
        			Log.i(TAG, "Sending reverse geocoding address SMS to: " + phoneNumber);
        			writeLog(mContext.getString(R.string.logSMSReverseGeoCodeSend) + " " + phoneNumber);
        			String message = prefs.getString("alertMessagePref", mContext.getString(R.string.alert_message_default)) 
                    		+ " " + locationString[0].split("GEOCODING_PREFIX")[1];
                    int[] msgCount = SmsMessage.calculateLength(message,false);
                    Log.e(TAG, "number of SMS's required: " + msgCount[0]);
                    if(msgCount[0] == 1) {
                		Log.e(TAG, "Short SMS Message");
                		smsManager.sendTextMessage(phoneNumber, null, message, null, null);
                    }
                    else{
                		Log.e(TAG, "Long SMS Message. Will send multipart");
                        /* Divide the Message Into Parts */
                        ArrayList<String> parts = smsManager.divideMessage(message);
                        smsManager.sendMultipartTextMessage(phoneNumber, null, parts, null, null);
                    }
        		}
	    		else if(locationString[0].startsWith(mContext.getString(R.string.alertTaxiMode))){
        			String message = locationString[0];
                    int[] msgCount = SmsMessage.calculateLength(message,false);
                    Log.e(TAG, "number of SMS's required: " + msgCount[0]);
                    if(msgCount[0] == 1) {
                		Log.e(TAG, "Short SMS Message");
                		smsManager.sendTextMessage(phoneNumber, null, message, null, null);
                    }
                    else{
                		Log.e(TAG, "Long SMS Message. Will send multipart");
                        /* Divide the Message Into Parts */
                        ArrayList<String> parts = smsManager.divideMessage(message);
                        smsManager.sendMultipartTextMessage(phoneNumber, null, parts, null, null);
                    }
                	Log.e(TAG, "Sending taxi mode SMS to: " + phoneNumber + " " + locationString[0]);
	    		}
    			else{
	    			// The text is the SMS prefix, then the alert text, a space, the maps query
	    			// string and the coordinates. Unlike the email body, no "&from=" parameter is
	    			// added.
	    			String message =   mContext.getString(R.string.smsPrefix) 
	        				+ prefs.getString("alertMessagePref", mContext.getString(R.string.alert_message_default)) 
	        						+ " " + mContext.getString(R.string.googleMapsQuery) 
	        						+ locationString[0];
	                    int[] msgCount = SmsMessage.calculateLength(message,false);
	                    Log.e(TAG, "number of SMS's required: " + msgCount[0]);
	                    if(msgCount[0] == 1) {
	                		Log.e(TAG, "Short SMS Message");
	                		smsManager.sendTextMessage(phoneNumber, null, message, null, null);
	                    }
	                    else{
	                		Log.e(TAG, "Long SMS Message. Will send multipart");
	                        /* Divide the Message Into Parts */
	                        ArrayList<String> parts = smsManager.divideMessage(message);
	                        smsManager.sendMultipartTextMessage(phoneNumber, null, parts, null, null);
	                    }
	        		Log.i(TAG, "Sending location SMS to: " + phoneNumber);
	        		writeLog(mContext.getString(R.string.logSMSLocationSend) + " " + phoneNumber);
        		}
  	  	  	}
    	  	}
    	else{
    		// Records that no phone contacts are stored, so nothing was sent.
    		Log.e(TAG, "No hay contactos SMS definidos");
    		writeLog(mContext.getString(R.string.logNoSMSContacts));
    	}
    	c.close();
		db.close();
    	return null;
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected void onPostExecute(Void nada) {
    }

	/**
	 * Inserts one row holding the text in its "Log" column through the content resolver, on the
	 * background thread.
	 */
	private void writeLog(String mLog) {
		ContentValues mLogValues = new ContentValues();
		mLogValues.put("Log", mLog);
		mContext.getContentResolver().insert(LogContentProvider.CONTENT_URI,mLogValues);
	}
}
