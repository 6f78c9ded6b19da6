package com.fg.persoslite;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import com.fg.persoslite.fragments.HomeFragmentActivity;
import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.PreferenceObfuscator;

/**
 * Daily alarm set by SplashScreen and StartServiceAtBootReceiver: once the trial date written by
 * SplashScreen has passed, it brings up the home screen with the EXPIRED extra (the buy dialog).
 */
public class TrialAlarmReceiver extends BroadcastReceiver {

	private static final String TAG = "MobSOS - TrialAlarmReceiver";
	private static final byte[] SALT = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

	@Override
	public void onReceive(Context context, Intent intent) {
		String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		PreferenceObfuscator prefs = new PreferenceObfuscator(PreferenceManager.getDefaultSharedPreferences(context),
				new AESObfuscator(SALT, context.getPackageName(), deviceId));
		long expireDate;
		try {
			expireDate = Long.parseLong(prefs.getString("expireDate", "0"));
		} catch (NumberFormatException e) {
			// An unreadable date counts as expired.
			expireDate = 0;
		}
		Log.i(TAG, "expireDate: " + expireDate);
		if (System.currentTimeMillis() > expireDate) {
			Log.w(TAG, "Trial expired");
			Intent home = new Intent(context, HomeFragmentActivity.class);
			home.putExtra(HomeFragmentActivity.EXPIRED, true);
			home.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(home);
		}
	}
}
