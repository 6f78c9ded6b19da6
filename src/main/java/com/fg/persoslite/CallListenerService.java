package com.fg.persoslite;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.TelephonyManager;
import android.util.Log;

public class CallListenerService extends IntentService {

	private TriggerReceiver triggerReceiver;
	private IntentFilter triggerFilter;

	private static final String TAG = "MobSOS - CallListenerService";

	public CallListenerService() {
		super("CallListenerService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		Log.i(TAG, "onHandleIntent");
	}

	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i(TAG, "onStartCommand");
		return START_STICKY;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		Log.i(TAG, "onCreate");
		// Outgoing-call broadcasts are received too, but they carry no "state" extra and are
		// ignored in onReceive.
		triggerFilter = new IntentFilter(Intent.ACTION_NEW_OUTGOING_CALL);
		triggerFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);

		this.triggerReceiver = new TriggerReceiver();

		CallListenerService.this.registerReceiver(triggerReceiver, triggerFilter);

		Log.i(TAG, "BroadcastReceiver registered");

	}

	@Override
	public void onDestroy() {
		// Must match the registration in onCreate; unregistering a receiver that was never
		// registered throws IllegalArgumentException.
		CallListenerService.this.unregisterReceiver(triggerReceiver);
		Log.i(TAG, "onDestroy. Receiver unregistered");
		super.onDestroy();
	}

	public class TriggerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			Log.w(TAG, "New Phone State detected" + intent.getStringExtra("state"));

			// Outgoing call broadcasts carry no phone state
			if (intent.getStringExtra("state") == null) {
				return;
			}

			// Ringing or off-hook both count as the phone being in use and stop
			// TriggerListenerService2.
			if (intent.getStringExtra("state").contentEquals(
					TelephonyManager.EXTRA_STATE_OFFHOOK)
					|| intent.getStringExtra("state").contentEquals(
							TelephonyManager.EXTRA_STATE_RINGING)) {
				Log.w(TAG, "Usando el cel: parando TriggerListenerService2");
				Intent triggerListenerServiceIntent = new Intent(
						CallListenerService.this,
						TriggerListenerService2.class);
				// stopService returns false when the service was not running; that case is only
				// logged.
				if (CallListenerService.this
						.stopService(triggerListenerServiceIntent)) {
					Log.i(TAG, "TriggerListenerService2 succesfully stopped");
				} else {
					Log.w(TAG,
							"Couldn't stop TriggerListenerService2. Is it running?");
				}

			} else if (intent.getStringExtra("state").contentEquals(
					TelephonyManager.EXTRA_STATE_IDLE)) {
				Log.w(TAG,
						"Se terminó de usar el cel: re-lanzando TriggerListenerService2");
				Intent triggerListenerServiceIntent = new Intent(
						CallListenerService.this,
						TriggerListenerService2.class);
				CallListenerService.this.startService(triggerListenerServiceIntent);
			}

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
