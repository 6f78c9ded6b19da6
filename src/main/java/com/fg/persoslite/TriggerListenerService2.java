package com.fg.persoslite;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

/**
 * The panic trigger: counts power-button presses (each turns the screen off or on) and fires when
 * numberOfPowersPref of them come close together. With the trigger notice on it starts the
 * countdown, in delayed mode the delayed alarm, otherwise the alert at once.
 */
public class TriggerListenerService2 extends Service {

	private static final String TAG = "MobSOS - TriggerListenerService2";
	/** Longest pause between two presses of one series. */
	static final long MAX_PAUSE_MS = 3000;

	private int presses;
	private long lastPress;

	private final BroadcastReceiver screenReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			long now = SystemClock.elapsedRealtime();
			presses = (presses > 0 && now - lastPress <= MAX_PAUSE_MS) ? presses + 1 : 1;
			lastPress = now;
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			int needed = Integer.parseInt(prefs.getString("numberOfPowersPref", "10"));
			Log.i(TAG, "Power press " + presses + " of " + needed);
			if (presses >= needed) {
				presses = 0;
				fire(prefs);
			}
		}
	};

	private void fire(SharedPreferences prefs) {
		if (prefs.getBoolean("alarmFired", false)) {
			Log.i(TAG, "Alarm already fired");
			return;
		}
		Class<?> next;
		if (prefs.getBoolean("avisoDeDisparoPref", true)) {
			next = AvisoDeDisparoAlarmService.class;
		} else if (prefs.getBoolean("modoDisparoPreventivo", false)) {
			next = DisparoDiferidoAlarmService.class;
		} else {
			next = LocationServiceWorker.class;
		}
		Log.w(TAG, "Disparo: " + next.getSimpleName());
		// As TaxiModeActivity.fire: every screen asks for the PIN while the alert is pending
		prefs.edit().putBoolean("alarmFired", true).commit();
		startService(new Intent(getApplicationContext(), next));
	}

	@Override
	public void onCreate() {
		super.onCreate();
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_SCREEN_ON);
		registerReceiver(screenReceiver, filter);
		Log.i(TAG, "onCreate. Receiver registered");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(screenReceiver);
		Log.i(TAG, "onDestroy. Receiver unregistered");
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
