package com.fg.persoslite;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.view.Window;
import android.widget.Toast;

/**
 * This class extends PreferenceActivity. It displays the checkbox preferences
 * for "Zona Segura" and "Zona Prohibida" (see geofencing_preferences.xml). It
 * calls ZonaSeguraFencingService.java, ZonaProhibidaFencingService.java,
 * AudioCaptureService.java and AlarmService.java.
 * 
 */
public class GeoFencingPreferenceActivity extends PreferenceActivity {

	private final static String TAG = "MobSOS - GeoFencingPreferenceActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Must be called before super.onCreate and setContentView; requesting a window feature
		// after the content is set throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.geofencing_preferences);

		setContentView(R.layout.geofencing_preferences_layout);

		// A zero cache color hint stops the list from painting its default background color while
		// scrolling or being touched.
		getListView().setCacheColorHint(Color.TRANSPARENT); // evita el color azul de la
											// listIview al tocarla

		Preference customPref = findPreference("zonaSegura");

		// modificando el texto summary para que sea negro
		customPref.setSummary(Html.fromHtml("<font color=\"#000000\">"
				+ getString(R.string.zonaSegura_summary) + "</font>"));

		customPref = findPreference("zonaSeguraLocationPref");

		// modificando el texto summary para que sea negro
		customPref.setSummary(Html.fromHtml("<font color=\"#000000\">"
				+ getString(R.string.zonaSeguraLocation_summary) + "</font>"));

		customPref = findPreference("zonaProhibida");

		// modificando el texto summary para que sea negro
		customPref.setSummary(Html.fromHtml("<font color=\"#000000\">"
				+ getString(R.string.zonaProhibida_summary) + "</font>"));

		customPref = findPreference("zonaProhibidaLocationPref");

		// modificando el texto summary para que sea negro
		customPref
				.setSummary(Html.fromHtml("<font color=\"#000000\">"
						+ getString(R.string.zonaProhibidaLocation_summary)
						+ "</font>"));

		// Both checkbox listeners follow the same pattern; the two zones are mutually exclusive,
		// so turning one on unchecks the other.
		CheckBoxPreference zonaProhibidaCheckBox = (CheckBoxPreference) findPreference("zonaProhibida");

		// listener for "Zona Prohibida" checkBox
		zonaProhibidaCheckBox
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

					// The preference has already toggled and persisted its new value when this
					// runs, so the shared preference gives the state the user just chose.
					public boolean onPreferenceClick(Preference preference) {

						CheckBoxPreference box = (CheckBoxPreference) findPreference("zonaSegura");
						SharedPreferences sharedPrefs = PreferenceManager
								.getDefaultSharedPreferences(getApplicationContext());
						LocationManager service = (LocationManager) getSystemService(LOCATION_SERVICE);

						// checked means that the service is going to be
						// activated
						if (sharedPrefs.getBoolean("zonaProhibida", false)) {

							// if there is already a "Zona Prohibida" (not safe
							// location)...
							if ((sharedPrefs.getInt("zonaProhibidaLatitudeE6",
									0) != 0 && sharedPrefs.getInt(
									"zonaProhibidaLongitudeE6", 0) != 0)) {

								// if neither GPS nor Network are enabled...
								if (!service
										.isProviderEnabled(LocationManager.GPS_PROVIDER)
										&& !service
												.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
									CheckBoxPreference zonaProhibidaCheckbox = (CheckBoxPreference) findPreference("zonaProhibida");
									zonaProhibidaCheckbox.setChecked(false);
									Toast.makeText(
											GeoFencingPreferenceActivity.this,
											getString(R.string.locationProviderUndefined),
											Toast.LENGTH_SHORT).show();

								} else {
									// Unchecks the Zona Segura box and stops its service, so one
									// zone is watched at a time.
									box.setChecked(false);
									stopService(new Intent(getApplicationContext(), ZonaSeguraFencingService.class));

									Log.i(TAG,
											"Zona Prohibida Activada: calling ZonaProhibidaFencingService");
									Intent zonaProhibidaFencingServiceIntent = new Intent(
											getApplicationContext(),
											ZonaProhibidaFencingService.class);
									startService(zonaProhibidaFencingServiceIntent); // calling
																						// ZonaProhibidaFencingService

									// sends the user to home
									Intent intent = new Intent(
											Intent.ACTION_MAIN);
									intent.addCategory(Intent.CATEGORY_HOME);
									intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									startActivity(intent);
								}
							} else {
								Log.w(TAG, "No hay zona prohibida definida");
								CheckBoxPreference zonaProhibidaCheckbox = (CheckBoxPreference) findPreference("zonaProhibida");
								zonaProhibidaCheckbox.setChecked(false);
								Toast.makeText(
										GeoFencingPreferenceActivity.this,
										getString(R.string.zonaProhibidaUndefined),
										Toast.LENGTH_SHORT).show();
							}

						} else { // button isn't checked, so the service is
									// going to be desactivated

							// stopping ZonaProhibidaFencingService
							Intent zonaProhibidaFencingServiceIntent = new Intent(
									GeoFencingPreferenceActivity.this,
									ZonaProhibidaFencingService.class);
							if (stopService(zonaProhibidaFencingServiceIntent)) {
								Log.i(TAG,
										"ZonaProhibidaFencingService succesfully stopped");

							} else {
								Log.w(TAG,
										"Couldn't stop ZonaProhibidaFencingService. Is it running?");
							}

							// stopping AudioCaptureService
							Intent audioServiceIntent = new Intent(
									GeoFencingPreferenceActivity.this,
									AudioCaptureService.class);
							if (stopService(audioServiceIntent)) {
								Log.i(TAG,
										"AudioCaptureService succesfully stopped");

							} else {
								Log.w(TAG,
										"Couldn't stop AudioCaptureService. Is it running?");
							}

							// stopping AlarmService
							Intent alarmServiceIntent = new Intent(
									GeoFencingPreferenceActivity.this,
									AlarmService.class);
							if (stopService(alarmServiceIntent)) {
								Log.i(TAG, "AlarmService succesfully stopped");

							} else {
								Log.w(TAG,
										"Couldn't stop AlarmService. Is it running?");
							}

							// canceling the pending VideoCaptureActivity2 alarm
							Intent intent = new Intent(
									getApplicationContext(),
									VideoCaptureActivity2.class);
							// To cancel, the PendingIntent must match the one that was scheduled:
							// same component, request code 0, and flags 0. With a different
							// request code or intent, the alarm would stay scheduled.
							PendingIntent sender = PendingIntent.getActivity(
									getApplicationContext(), 0, intent, 0);
							AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
							am.cancel(sender);
						}

						return true; // the click has been handled
					}
				});

		// Mirrors the Zona Prohibida listener with the zonaSegura keys and service.
		CheckBoxPreference zonaSeguraCheckBox = (CheckBoxPreference) findPreference("zonaSegura");

		// listener for "Zona Segura" checkBox
		zonaSeguraCheckBox
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

					public boolean onPreferenceClick(Preference preference) {

						CheckBoxPreference box = (CheckBoxPreference) findPreference("zonaProhibida");
						SharedPreferences sharedPrefs = PreferenceManager
								.getDefaultSharedPreferences(getApplicationContext());
						LocationManager service = (LocationManager) getSystemService(LOCATION_SERVICE);

						// checked means that the service is going to be
						// activated
						if (sharedPrefs.getBoolean("zonaSegura", false)) {

							// if there is already a "Zona Segura" (safe
							// location)...
							if ((sharedPrefs.getInt("zonaSeguraLatitudeE6", 0) != 0 && sharedPrefs
									.getInt("zonaSeguraLongitudeE6", 0) != 0)) {

								// if neither GPS nor Network are enabled...
								if (!service
										.isProviderEnabled(LocationManager.GPS_PROVIDER)
										&& !service
												.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
									CheckBoxPreference checkbox = (CheckBoxPreference) findPreference("zonaSegura");
									checkbox.setChecked(false);
									Toast.makeText(
											GeoFencingPreferenceActivity.this,
											getString(R.string.locationProviderUndefined),
											Toast.LENGTH_SHORT).show();

								} else {
									// Unchecks the Zona Prohibida box and stops its service, so one
									// zone is watched at a time.
									box.setChecked(false);
									stopService(new Intent(getApplicationContext(), ZonaProhibidaFencingService.class));

									Log.i(TAG,
											"Zona Segura Activada: calling ZonaSeguraFencingService");
									Intent zonaSeguraFencingServiceIntent = new Intent(
											getApplicationContext(),
											ZonaSeguraFencingService.class);
									startService(zonaSeguraFencingServiceIntent); // calling
																					// ZonaSeguraFencingService

									// sends the user to home
									Intent intent = new Intent(
											Intent.ACTION_MAIN);
									intent.addCategory(Intent.CATEGORY_HOME);
									intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									startActivity(intent);
								}
							} else { // if there is no previous safe zone...
								Log.w(TAG, "No hay zona segura definida");
								CheckBoxPreference checkbox = (CheckBoxPreference) findPreference("zonaSegura");
								checkbox.setChecked(false);
								Toast.makeText(
										GeoFencingPreferenceActivity.this,
										getString(R.string.zonaSeguraUndefined),
										Toast.LENGTH_SHORT).show();
							}

						} else { // button isn't checked, so the service is
									// going to be desactivated

							// stopping ZonaSeguraFencingService
							Intent zonaSeguraFencingServiceIntent = new Intent(
									GeoFencingPreferenceActivity.this,
									ZonaSeguraFencingService.class);
							if (stopService(zonaSeguraFencingServiceIntent)) {
								Log.i(TAG,
										"ZonaSeguraFencingService succesfully stopped");

							} else {
								Log.w(TAG,
										"Couldn't stop ZonaSeguraFencingService. Is it running?");
							}

							// stopping AudioCaptureService
							Intent audioServiceIntent = new Intent(
									GeoFencingPreferenceActivity.this,
									AudioCaptureService.class);
							if (stopService(audioServiceIntent)) {
								Log.i(TAG,
										"AudioCaptureService succesfully stopped");

							} else {
								Log.w(TAG,
										"Couldn't stop AudioCaptureService. Is it running?");
							}

							// stopping AlarmService
							Intent alarmServiceIntent = new Intent(
									GeoFencingPreferenceActivity.this,
									AlarmService.class);
							if (stopService(alarmServiceIntent)) {
								Log.i(TAG, "AlarmService succesfully stopped");

							} else {
								Log.w(TAG,
										"Couldn't stop AlarmService. Is it running?");
							}

							// canceling the pending VideoCaptureActivity2 alarm
							Intent intent = new Intent(
									getApplicationContext(),
									VideoCaptureActivity2.class);
							PendingIntent sender = PendingIntent.getActivity(
									getApplicationContext(), 0, intent, 0);
							AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
							am.cancel(sender);
						}

						return true; // the click has been handled
					}
				});

	}

	@Override
	protected void onResume() {

		super.onResume();

		Log.i(TAG, "onResume");

		Intent locationServiceIntent = new Intent(getApplicationContext(),
				LocationServiceWorker.class);
		PendingIntent locationServicePendingIntent = PendingIntent.getService(
				getApplicationContext(), 0, locationServiceIntent,
				PendingIntent.FLAG_NO_CREATE);
		if (locationServicePendingIntent != null) {
		}

		// geting a shared preferences file for getting default available values
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());

		// When a previous alarm is still flagged as fired, the deactivation password screen opens
		// before the user can use these settings.
		if (prefs.getBoolean("alarmFired", false) == true) {

			Log.i(TAG,
					"Alarma disparada, pediré pass de desactivacion");
			Intent passintent = new Intent();
			passintent.setClass(this, StopActivity.class);
			startActivity(passintent);

		}

		// each box shows whether its zone is being watched
		CheckBoxPreference customPref = (CheckBoxPreference) findPreference("zonaSegura");
		customPref.setChecked(prefs.getBoolean("ZonaSeguraFencingServiceRunning", false));

		customPref = (CheckBoxPreference) findPreference("zonaProhibida");
		customPref.setChecked(prefs.getBoolean("ZonaProhibidaFencingServiceRunning", false));

	}

	/**
	 * Scans every running service for a matching fully qualified class name; the count is capped
	 * at Integer.MAX_VALUE so none are skipped.
	 */
	private boolean isMyServiceRunning(String serviceName) {

		boolean running = false;

		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager
				.getRunningServices(Integer.MAX_VALUE)) {

			if (serviceName.equals(service.service.getClassName())) {
				running = true;
				break;

			}

		}
		return running;

	}

}
