/*
 * Posts one alert to the user's Facebook feed, in the background. It restores the access token and
 * expiry saved in shared preferences and asks the SDK to extend the token if needed. Only when the
 * session is then valid does it build a message, by matching strings the same way as the other
 * senders, and POST it to "me/feed". Outcomes and errors are written as log rows, and the task
 * returns nothing.
 */
package com.fg.persoslite;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.facebook.android.Facebook;
import com.fg.persoslite.providers.LogContentProvider;

public class SendFacebookAsyncTask extends AsyncTask<String, Void, Void> {
	private static final String TAG = "MobSOS - SendFacebookAsyncTask";
	private Context mContext;
	
	public SendFacebookAsyncTask(Context context){
		super();
		this.mContext = context;
	}
  
    @Override
    protected Void doInBackground(String... locationString) {
		Log.i(TAG, "Probando postear en Facebook");
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		Facebook mFacebook = new Facebook("YOUR_FACEBOOK_APP_ID");

	    // Prepare tokens to access Facebook
		String access_token = prefs.getString("facebook_access_token", null);
		// 0 is the default when nothing is stored, and in that case setAccessExpires is skipped.
		long expires = prefs.getLong("facebook_access_expires", 0);
		if (access_token != null) {
			mFacebook.setAccessToken(access_token);
		}
		if (expires != 0) {
			mFacebook.setAccessExpires(expires);
		}
		
		// With a null listener, the outcome of the extension is not reported here; the validity
		// check below decides whether to post.
		mFacebook.extendAccessTokenIfNeeded(mContext, null);

		// Si hay sesión válida de Facebook
		if (mFacebook.isSessionValid()) {
			try {
				mFacebook.request("me");
				Bundle parameters = new Bundle();

				if(locationString[0].contentEquals(mContext.getString(R.string.stopLegitimo))){
					parameters.putString("message", mContext.getString(R.string.stopLegitimo));
					writeLog(mContext.getString(R.string.logFBKPosting) + " " + mContext.getString(R.string.stopLegitimo));
				}
				else if(locationString[0].contentEquals(mContext.getString(R.string.moreInfoLater))){
					parameters.putString("message", mContext.getString(R.string.moreInfoLater));
					writeLog(mContext.getString(R.string.logFBKPosting) + " " + mContext.getString(R.string.moreInfoLater));
				}
				else if(locationString[0].contentEquals(mContext.getString(R.string.shuttingDownMessage))){
					parameters.putString("message", mContext.getString(R.string.shuttingDownMessage));
				}
	    		else if(locationString[0].startsWith(mContext.getString(R.string.alertTaxiMode))){
	    			parameters.putString("message", locationString[0]);
	    		}
				else {
					// Unlike the email body, this message carries no "&from=" parameter.
					parameters.putString("message"
							, prefs.getString("alertMessagePref", mContext.getString(R.string.alert_message_default))
							+ " " + mContext.getString(R.string.googleMapsQuery) + locationString[0]);
					writeLog(mContext.getString(R.string.logFBKPosting) + " " + mContext.getString(R.string.facebookAlertMessage) + locationString[0]);
				}
				
				parameters.putString("description", "test test test");
				String response = mFacebook.request("me/feed", parameters, "POST");
				Log.i(TAG, "got response: " + response);
				// A null, empty or "false" response counts as a failed post and is logged with the
				// response text.
				if (response == null || response.equals("") || response.equals("false")) {
					Log.e(TAG, "Blank response");
					writeLog(mContext.getString(R.string.logFBKPostError) + " " + response);
				} 
			}
			catch (Exception e) {
				// Any exception from the requests ends up here and is logged with its toString.
				e.printStackTrace();
				if(e.getMessage() != null) Log.e(TAG, e.getMessage());
				writeLog(mContext.getString(R.string.logFBKPostError) + " " + e);
			}
		}
		else{
			Log.w(TAG, "No existe una sesión válida en Facebook");
			writeLog(mContext.getString(R.string.logNoValidFBKSession));
		}
    	return null;
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected void onPostExecute(Void nada) {
    }

	private void writeLog(String mLog) {
		ContentValues mLogValues = new ContentValues();
		mLogValues.put("Log", mLog);
		mContext.getContentResolver().insert(LogContentProvider.CONTENT_URI,mLogValues);
	}
}
