package com.fg.persoslite;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

import com.fg.persoslite.providers.LogContentProvider;
import com.google.android.vending.licensing.PreferenceObfuscator;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.XMPPConnection;

import java.util.List;
import java.util.Locale;

/**
 * The alert itself. On start it marks the alarm as fired, sends the first notice on each chosen
 * channel, sounds the alarm and starts the photo and audio evidence; then it sends the position
 * at each fix of the chosen providers (SMS, e-mail, chat, Facebook). Stopped with the PIN it sends
 * the legitimate-stop message; if the phone shuts down meanwhile, the shutting-down message.
 */
public class LocationServiceWorker extends Service implements LocationListener {

	private static final String TAG = "MobSOS - LocationServiceWorker";
	private LocationManager locationManager;
	private long lastSent;
	/** Interval between position sends (updateFreqPref minutes). */
	private long updateEvery;

	private final BroadcastReceiver shutdownReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.w(TAG, "Shutting down during an alert");
			sendToChannels(getString(R.string.smsShuttingDownMessage), getString(R.string.shuttingDownMessage));
		}
	};

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (locationManager != null) {
			return START_STICKY;
		}
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		prefs.edit().putBoolean("alarmFired", true).putBoolean("LocationServiceWorkerRunning", true).commit();
		Log.w(TAG, "Alert started");

		sendToChannels(getString(R.string.smsInitialMessage), getString(R.string.moreInfoLater));
		if (prefs.getBoolean("taxiMode", false)) {
			String taxi = getString(R.string.alertTaxiMode) + " " + prefs.getString("taxiModeLicensePlate", "")
					+ " - " + prefs.getString("taxiModeDriversName", "");
			sendToChannels(taxi, taxi);
			String photo = prefs.getString("taxiImageFilePath", "");
			if (photo.length() > 0) {
				MailOAuth.sendToEmailContacts(getApplicationContext(), photo);
			}
		}
		startService(new Intent(getApplicationContext(), AlarmService.class));
		if (prefs.getBoolean("captureVideoPref", false)) {
			long every = Long.parseLong(prefs.getString("videoCaptureFrequencyPref", "2")) * 60 * 1000;
			PendingIntent photo = PendingIntent.getActivity(getApplicationContext(), 0,
					new Intent(getApplicationContext(), VideoCaptureActivity2.class), 0);
			((AlarmManager) getSystemService(ALARM_SERVICE)).setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
					SystemClock.elapsedRealtime(), every, photo);
		}
		if (prefs.getBoolean("recordAudio", false)) {
			startService(new Intent(getApplicationContext(), AudioCaptureService.class));
		}
		registerReceiver(shutdownReceiver, new IntentFilter(Intent.ACTION_SHUTDOWN));

		updateEvery = Long.parseLong(prefs.getString("updateFreqPref", "2")) * 60 * 1000;
		locationManager = requestChosenProviders(this, updateEvery, this);
		return START_STICKY;
	}

	/** Position updates from the providers chosen in the settings (gpsPref, wifiPref). */
	static LocationManager requestChosenProviders(Context context, long minTime, LocationListener listener) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (prefs.getBoolean("gpsPref", false)) {
			manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTime, 0, listener);
		}
		if (prefs.getBoolean("wifiPref", false)) {
			manager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, minTime, 0, listener);
		}
		return manager;
	}

	/** Sends one text on each chosen channel: the SMS form by SMS and chat, the other by e-mail and Facebook. */
	private void sendToChannels(String smsText, String otherText) {
		sendToChannels(smsText, otherText, smsText);
	}

	private void sendToChannels(String smsText, String otherText, String chatText) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		if (prefs.getBoolean("sendSMSPref", false)) {
			new SendSMSAsyncTask(getApplicationContext()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, smsText);
		}
		if (prefs.getBoolean("sendEmailPref", false)) {
			new SendEmailAsyncTask(getApplicationContext()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, otherText);
		}
		if (prefs.getBoolean("sendXmppPref", false)) {
			new SendChatAsyncTask(getApplicationContext()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, chatText);
		}
		if (prefs.getBoolean("facebookAuthPref", false)) {
			new SendFacebookAsyncTask(getApplicationContext()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, otherText);
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		long now = SystemClock.elapsedRealtime();
		if (lastSent != 0 && now - lastSent < updateEvery) {
			return;
		}
		lastSent = now;
		Intent battery = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		int percent = battery == null ? -1
				: battery.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) * 100 / battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
		String position = location.getLatitude() + "," + location.getLongitude() + "&p=" + Math.round(location.getAccuracy())
				+ "&bat=" + percent + "&vel=" + (location.hasSpeed() ? String.valueOf(location.getSpeed()) : "-1.00");
		Log.i(TAG, "Position: " + position);
		// Chat contacts read what SendSMSAsyncTask makes of a position: the alert text and the map link
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		sendToChannels(position, position, getString(R.string.smsPrefix)
				+ prefs.getString("alertMessagePref", getString(R.string.alert_message_default)) + " "
				+ getString(R.string.googleMapsQuery) + position);
		new GeocodingAsyncTask(getApplicationContext()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, location);
	}

	@Override
	public void onDestroy() {
		if (locationManager != null) {
			locationManager.removeUpdates(this);
			unregisterReceiver(shutdownReceiver);
		}
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		if (!prefs.getBoolean("alarmFired", false)) {
			// Stopped with the PIN
			sendToChannels(getString(R.string.smsFinalMessage), getString(R.string.stopLegitimo));
		}
		Log.w(TAG, "Alert stopped");
	}

	/** The street address of a fix, sent by SMS with the GEOCODING_PREFIX marker. */
	private static class GeocodingAsyncTask extends AsyncTask<Location, Void, String> {
		private final Context mContext;

		GeocodingAsyncTask(Context context) {
			mContext = context;
		}

		@Override
		protected String doInBackground(Location... params) {
			if (!Geocoder.isPresent() || !PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("sendSMSPref", false)) {
				return null;
			}
			try {
				List<Address> addresses = new Geocoder(mContext, Locale.getDefault())
						.getFromLocation(params[0].getLatitude(), params[0].getLongitude(), 1);
				if (addresses != null && !addresses.isEmpty() && addresses.get(0).getMaxAddressLineIndex() >= 0) {
					return addresses.get(0).getAddressLine(0);
				}
			} catch (Exception e) {
				Log.e(TAG, "Geocoder: " + e);
			}
			return null;
		}

		@Override
		protected void onPostExecute(String address) {
			if (address != null) {
				new SendSMSAsyncTask(mContext).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "GEOCODING_PREFIX" + address);
			}
		}
	}

	/** A chat message to every chat (type 2) contact, through the same login the remote screens use. */
	static class SendChatAsyncTask extends AsyncTask<String, Void, Void> {
		private final Context mContext;

		SendChatAsyncTask(Context context) {
			mContext = context;
		}

		@Override
		protected Void doInBackground(String... text) {
			SQLiteDatabase db = new DatabaseHelper(mContext).getWritableDatabase();
			Cursor c = db.query(DatabaseHelper.contactsTable, null, "ContactType = ?", new String[] { "2" }, null, null, null);
			try {
				if (c.getCount() == 0) {
					return null;
				}
				new GtalkOauthTokenHelper().updateToken(mContext);
				PreferenceObfuscator prefs = MailOAuth.credentials(mContext);
				ConnectionConfiguration conConf = new ConnectionConfiguration("talk.google.com", 5222, "gmail.com");
				conConf.setSASLAuthenticationEnabled(true);
				XMPPConnection xmpp = new XMPPConnection(conConf);
				SASLAuthentication.registerSASLMechanism("X-OAUTH2", SASLGTalkOauthMechanism.class);
				SASLAuthentication.supportSASLMechanism("X-OAUTH2", 0);
				xmpp.connect();
				xmpp.login(prefs.getString("gtalkAccount", null), prefs.getString("gtalkOauthToken", null));
				while (c.moveToNext()) {
					String data = c.getString(c.getColumnIndex(DatabaseHelper.colData));
					String address = data.substring(data.indexOf(": ") + 2);
					Chat chat = xmpp.getChatManager().createChat(address, null);
					chat.sendMessage(text[0]);
					writeLog(mContext, "XMPP: " + address);
				}
				xmpp.disconnect();
			} catch (Exception e) {
				Log.e(TAG, "XMPP: " + e);
				writeLog(mContext, "XMPP: " + e.getMessage());
			} finally {
				c.close();
				db.close();
			}
			return null;
		}
	}

	static void writeLog(Context context, String mLog) {
		ContentValues mLogValues = new ContentValues();
		mLogValues.put("Log", mLog);
		context.getContentResolver().insert(LogContentProvider.CONTENT_URI, mLogValues);
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
