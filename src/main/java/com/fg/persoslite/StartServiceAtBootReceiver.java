package com.fg.persoslite;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.PreferenceObfuscator;

/**
 * Utilizado para quickly iniciar el TriggerListenerService
 * a partir de un estado iniciar OFF despues de recibir el 
 * evento android.intent.action.BOOT_COMPLETED.
 */
public class StartServiceAtBootReceiver extends BroadcastReceiver {

	private final String TAG = "MobSOS - StartServiceAtBootReceiver";
	private static final int PERIOD = 1000 * 60 * 60 * 24; // un dia en milisegundos
	private static final long UN_DIA_EN_MILISEGUNDOS = 86400000;
	private static final byte[] SALT = new byte[] { 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0 };
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i(TAG, "BOOT_COMPLETED Event catched");
		Log.i(TAG, "starting TriggerListenerService");
		// Plain preferences hold the running-service flags. The encoded view below holds the
		// first-run marker.
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);	
		String deviceId = Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID); // device ID 64bit hex string
		PreferenceObfuscator prefs = new PreferenceObfuscator(settings,
				new AESObfuscator(SALT, context.getPackageName(), deviceId));
		
		// The trigger and call listeners and the daily alarm start only after the app has run
		// once.
		if (prefs.getString("previously_started", "").contentEquals("areYouReallyTryingToFuckMeMotherFucker?")) {		// ya anduvo una vez...
			// lanzamos los servicios que escuchan disparos y llamadas
			Intent startServiceIntent = new Intent(context,TriggerListenerService2.class);
			context.startService(startServiceIntent);
			Intent startCallListenerIntent = new Intent(context,CallListenerService.class);
			context.startService(startCallListenerIntent);
			// ELAPSED_REALTIME alarms are lost at reboot, so the daily alarm is scheduled again
			// here.
			setRecurringAlarm(context);
		}
		
		// Si estaba corriendo LocationServiceWorker, lo redisparo
		if ( settings.getBoolean("LocationServiceWorkerRunning", false) ) {
			Log.w(TAG,"Se estaba ejecutando LocationServiceWorker: redisparando");
			Intent locationServiceIntent = new Intent(context, LocationServiceWorker.class);
			context.startService(locationServiceIntent);
		}
		
		// Si estaba corriendo ZonaSeguraFencingService, lo redisparo
		if ( settings.getBoolean("ZonaSeguraFencingServiceRunning", false) ) {
			Log.w(TAG,"Se estaba ejecutando ZonaSeguraFencingService: redisparando");
			Intent zonaSeguraFencingServiceIntent = new Intent(context, ZonaSeguraFencingService.class);
			context.startService(zonaSeguraFencingServiceIntent);
		}	
		
		// Si estaba corriendo ZonaProhibidaFencingService, lo redisparo
		if ( settings.getBoolean("ZonaProhibidaFencingServiceRunning", false) ) {
			Log.w(TAG,"Se estaba ejecutando ZonaProhibidaFencingService: redisparando");
			Intent zonaProhibidaFencingServiceIntent = new Intent(context, ZonaProhibidaFencingService.class);
			context.startService(zonaProhibidaFencingServiceIntent);
		}
	}

	private void setRecurringAlarm(Context context) {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent i = new Intent(context, TrialAlarmReceiver.class);
		PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, 0);
		// el timer recurrente va a correr una vez por dia, iniciando en 1 minuto
		am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 60000, UN_DIA_EN_MILISEGUNDOS, pi);	
	}
}
