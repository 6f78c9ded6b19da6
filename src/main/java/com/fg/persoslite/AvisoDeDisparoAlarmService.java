package com.fg.persoslite;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.util.Log;

public class AvisoDeDisparoAlarmService extends IntentService {

	private static final String TAG = "MobSOS - AvisoDeDisparoAlarmService";
	private NotificationManager mNotifyManager;
	private CountDownTimer timer;
	public final static int AVISO_ID = 123;
	public final static int ALARMA_DISPARADA_ID = 1666;

	public AvisoDeDisparoAlarmService() {
		super("AlarmService");
	}

	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i(TAG, "onStartCommand");

		// Default delay of 30 s; kept when neither taxi, manual nor preventive mode is set.
		long tiempoDiferidoMs = 30000L;

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		boolean modoTaxi = prefs.getBoolean("taxiMode", false);

		if (modoTaxi) {
			int tiempoDiferido = prefs.getInt("taxiTimePref", 30);
			// Stored as minutes: the default 30 gives 30 * 60 * 1000 = 1 800 000 ms, computed in
			// long so that a large time does not overflow.
			tiempoDiferidoMs = tiempoDiferido * 60 * 1000L;
			Log.i(TAG, "Modo de disparo: TAXI" + " - Tiempo: "
					+ tiempoDiferidoMs);

		} else {

			Boolean modoManual = prefs.getBoolean("modoDisparoManual", false);

			if (modoManual) {
				// Manual mode still waits the same 30 s as the default.
				tiempoDiferidoMs = 30000L;
				Log.i(TAG, "Modo de disparo: INMEDIATO");

			} else {
				Boolean modoPreventivo = prefs.getBoolean(
						"modoDisparoPreventivo", false);
				if (modoPreventivo) {
					String tiempoDiferido = prefs.getString(
							"preventiveTimePref",
							"15");
					// Preference is stored as a string of minutes; "15" gives 900 000 ms. A
					// non-numeric value throws NumberFormatException here.
					tiempoDiferidoMs = Long.parseLong(tiempoDiferido) * 60
							* 1000;
					Log.i(TAG, "Modo de disparo: PREVENTIVO");
				}
			}
		}

		mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// A countdown already running is replaced by the new one, so only one can fire.
		if (timer != null) {
			timer.cancel();
		}
		// Ticks once per second and rebuilds the notification each tick, so the countdown text
		// stays current.
		timer = new CountDownTimer(tiempoDiferidoMs, 1000) {

			private Boolean firstTime = true;

			public void onTick(long millisUntilFinished) {

				SharedPreferences prefs = PreferenceManager
						.getDefaultSharedPreferences(getApplicationContext());

				final Notification notification = new Notification(
						R.drawable.notificador,
						getApplicationContext().getString(
								R.string.mobsos_notification_ticker_text),
						System.currentTimeMillis());

				notification.flags = Notification.FLAG_AUTO_CANCEL;
				// Sound plays only on the first tick, and only when neither preventive nor taxi
				// mode is on; later ticks are silent.
				if (firstTime) {
					if (prefs
							.getBoolean("modoDisparoPreventivo", false) == false
							&& prefs.getBoolean("taxiMode", false) == false) {
						notification.defaults |= Notification.DEFAULT_SOUND;
					} else {
						notification.defaults = 0;
					}
					firstTime = false;
				} else {
					notification.defaults = 0;
				}

				// Vibration is added on every tick during the last 10 seconds.
				if (millisUntilFinished <= 10000) {
					notification.defaults |= Notification.DEFAULT_VIBRATE;
				}

				Intent popUpIntent = new Intent();
				popUpIntent.setClass(getApplicationContext(),
						PopUpFireOrCancelActivity.class);
				popUpIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_SINGLE_TOP);

				// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across ticks
				// instead of creating a new one each second.
				PendingIntent contentIntent = PendingIntent.getActivity(
						getApplicationContext(), 0, popUpIntent,
						PendingIntent.FLAG_UPDATE_CURRENT);

				if (prefs.getBoolean("taxiMode", false)) {
					Notification.Builder.recoverBuilder(getApplicationContext(), notification)
							.setContentTitle(getApplicationContext().getString(
											R.string.taxiModeTitle))
							.setContentText(getApplicationContext()
											.getString(
													R.string.avisoDeDisparo_notification)
											+ " "
											+ millisUntilFinished
											/ 1000
											+ " "
											+ getApplicationContext()
													.getString(
															R.string.segundos))
							.setContentIntent(contentIntent).setChannelId(MyApplication.CHANNEL).build();
				} else {
					if (prefs.getBoolean("modoDisparoPreventivo", false)) {
						Notification.Builder.recoverBuilder(getApplicationContext(), notification)
								.setContentTitle(getApplicationContext().getString(
												R.string.preventivoCategory))
								.setContentText(getApplicationContext()
												.getString(
														R.string.avisoDeDisparo_notification)
												+ " "
												+ millisUntilFinished
												/ 1000
												+ " "
												+ getApplicationContext()
														.getString(
																R.string.segundos))
								.setContentIntent(contentIntent).setChannelId(MyApplication.CHANNEL).build();
					} else {
						Notification.Builder.recoverBuilder(getApplicationContext(), notification)
								.setContentTitle(getApplicationContext()
												.getString(
														R.string.avisoDeDisparo_title))
								.setContentText(getApplicationContext()
												.getString(
														R.string.avisoDeDisparo_notification)
												+ " "
												+ millisUntilFinished
												/ 1000
												+ " "
												+ getApplicationContext()
														.getString(
																R.string.segundos))
								.setContentIntent(contentIntent).setChannelId(MyApplication.CHANNEL).build();
					}
				}
				// Same AVISO_ID every tick, so each update replaces the previous notification
				// rather than stacking.
				mNotifyManager.notify(AvisoDeDisparoAlarmService.AVISO_ID,
						notification);
			}

			// On expiry the warning is removed and location work begins; cancelling the timer
			// first in onDestroy is the only way to stop this.
			public void onFinish() {

				mNotifyManager
						.cancel(AvisoDeDisparoAlarmService.AVISO_ID);

				Intent locationServiceIntent = new Intent(
						getApplicationContext(),
						LocationServiceWorker.class);
				startService(locationServiceIntent);

			}
		};

		this.timer.start();

		// The timer runs on the service instance; onHandleIntent does no work, so this override
		// carries the whole countdown.
		return START_STICKY;

	}

	@Override
	protected void onHandleIntent(Intent intent) {

	}

	@Override
	public void onDestroy() {

		Log.e(TAG, "onDestroy");
		// Guards cover a destroy that happens before onStartCommand has set these fields.
		if (timer != null) {
			timer.cancel();
		}

		if (mNotifyManager != null) {
			mNotifyManager.cancel(AvisoDeDisparoAlarmService.AVISO_ID);
		}
		super.onDestroy();
	}
}
