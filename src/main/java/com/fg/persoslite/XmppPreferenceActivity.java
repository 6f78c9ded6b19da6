/*
 * Shows the XMPP account settings screen, inflated from a preference XML, with the username and
 * password summaries rendered as black text. On every resume it checks the shared alarmFired flag
 * and, when that flag is set, starts StopActivity on top of this screen.
 */
package com.fg.persoslite;

import android.app.ActivityManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.view.Window;

public class XmppPreferenceActivity extends PreferenceActivity {
	private static final String TAG = "MobSOS - XmppPreferenceActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content is set, or the framework throws, so
		// this call comes first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		Log.i(TAG, "onCreate");
		addPreferencesFromResource(R.xml.xmpp_preferences);
		// getListView below relies on this layout containing the list view that PreferenceActivity
		// expects.
		setContentView(R.layout.xmpp_preferences_layout);

	     // Transparent cache color hint for the preference list.
	     getListView().setCacheColorHint(Color.TRANSPARENT);
	     
		Preference uPref = findPreference("xmppUsernamePref");
		// Wrapping the summary in a font tag makes it render black, whatever summary color the
		// theme uses.
		uPref.setSummary(Html.fromHtml("<font color=\"#000000\">"+getString(R.string.xmpp_username_summary)+"</font>"));

		Preference pPref = findPreference("xmppPasswordPref");
		pPref.setSummary(Html.fromHtml("<font color=\"#000000\">"+getString(R.string.xmpp_password_summary)+"</font>"));

	}
	

	@Override
	protected void onResume() {
		super.onResume();
		Log.i(TAG, "onResume");

		if (PendingIntent.getService(getApplicationContext(), 0, new Intent(getApplicationContext(),LocationServiceWorker.class),PendingIntent.FLAG_NO_CREATE) != null) {
		}

		// The flag is checked on every resume, not only on create, so coming back to this screen
		// after an alarm still leads to StopActivity.
		if(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("alarmFired", false)){
			Log.i(TAG,"Alarma disparada, pedir\u00e9 pass de desactivacion");
			Intent stopIntent = new Intent();
			stopIntent.setClass(this, StopActivity.class);
			startActivity(stopIntent);
		}
	}
	
	private boolean isMyServiceRunning(String serviceName) {
	    ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	        if (serviceName.equals(service.service.getClassName())) {
	            return true;
	        }
	    }
	    return false;
	}
}
