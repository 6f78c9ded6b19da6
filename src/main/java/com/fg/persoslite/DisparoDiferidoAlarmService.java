package com.fg.persoslite;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

public class DisparoDiferidoAlarmService extends IntentService {

	private static final String TAG = "MobSOS - DisparoDiferidoAlarmService";
	private AlarmManager am;
	private PendingIntent sender;

	public DisparoDiferidoAlarmService() {
		super("AlarmService");
	}

	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i(TAG, "onStartCommand");

		Intent locationServiceWorkerIntent = new Intent(
				getApplicationContext(), LocationServiceWorker.class);

		// Flag 0 with request code 0 yields an equal PendingIntent each time, which
		// AlarmManager.cancel in onDestroy also matches.
		sender = PendingIntent.getService(getApplicationContext(), 0,
				locationServiceWorkerIntent, 0);

		String tiempoDiferido = PreferenceManager.getDefaultSharedPreferences(
				getApplicationContext()).getString("preventiveTimePref",
						"15");
		Log.e(TAG, "Tiempo diferido: " + tiempoDiferido + " minutos");
		// "15" minutes gives 900 000 ms; a non-numeric preference throws NumberFormatException.
		long tiempoDiferidoMs = Integer.parseInt(tiempoDiferido) * 60
				* 1000;

		// Elapsed realtime counts time asleep and ignores wall-clock changes, and WAKEUP fires
		// while the device sleeps.
		long firstTime = SystemClock.elapsedRealtime();

		firstTime += tiempoDiferidoMs;

		am = (AlarmManager) getSystemService(ALARM_SERVICE);
		// Setting the same PendingIntent again replaces the earlier alarm rather than adding one.
		am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstTime, sender);
		Log.i(TAG,
				"Alarma disparo diferido seteada en : " + tiempoDiferido
				+ " minutos");
		return START_STICKY;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
	}

	@Override
	public void onDestroy() {
		
		Log.i(TAG, "onDestroy");
		// Destroying this service also cancels the pending delayed alarm.
		am.cancel(sender);
		super.onDestroy();
	}

}
