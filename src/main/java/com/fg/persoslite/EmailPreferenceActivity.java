package com.fg.persoslite;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.view.Window;

public class EmailPreferenceActivity extends PreferenceActivity {

	private static final String TAG = "MobSOS - Email Preferences";

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Must be requested before content is set, so it comes before super.onCreate and
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		super.onCreate(savedInstanceState);

		Log.i(TAG, "onCreate");

		addPreferencesFromResource(R.xml.email_preferences);


		setContentView(R.layout.email_preferences_layout);

		// A zero cache colour hint avoids a solid fill behind the list while scrolling over a
		// custom background.
		getListView().setCacheColorHint(Color.TRANSPARENT);

		Preference customPref = findPreference("emailUsernamePref");
		// Summaries are forced to black text through HTML markup.
		customPref.setSummary(Html
				.fromHtml("<font color=\"#000000\">"
						+ getString(R.string.email_username_summary)
						+ "</font>"));
		customPref = findPreference("emailPasswordPref");
		customPref.setSummary(Html
				.fromHtml("<font color=\"#000000\">"
						+ getString(R.string.email_password_summary)
						+ "</font>"));
	}

	@Override
	protected void onResume() {
		super.onResume();

		Log.i(TAG, "onResume");

		PendingIntent pendingIntent = PendingIntent.getService(
				getApplicationContext(), 0, new Intent(
						getApplicationContext(), LocationServiceWorker.class),
						PendingIntent.FLAG_NO_CREATE);
		if (pendingIntent != null) {

		}

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		Boolean alarmFired = prefs.getBoolean("alarmFired", false);
		// While an alarm is fired, every return to this screen asks for the deactivation password
		// first.
		if (alarmFired) {

			Log.i(TAG, "Alarma disparada, pediré pass de desactivacion");
			Intent intent = new Intent();
			intent.setClass(EmailPreferenceActivity.this, StopActivity.class);
			startActivity(intent);

		}

	}

	@SuppressWarnings("unused")
	private boolean isMyServiceRunning(String className) {

		ActivityManager manager = (ActivityManager) this
				.getSystemService(ACTIVITY_SERVICE);
		for (RunningServiceInfo service : manager
				.getRunningServices(Integer.MAX_VALUE)) {
			if (className.equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}
}
