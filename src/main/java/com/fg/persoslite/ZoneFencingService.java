package com.fg.persoslite;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

/**
 * Watches one zone stored as <prefix>LatitudeE6 / <prefix>LongitudeE6 / <prefix>Radio (metres)
 * with the chosen location providers, keeps its …Running flag set while it runs, and fires the
 * alert when the phone is on the wrong side of the zone's edge.
 */
public abstract class ZoneFencingService extends Service implements LocationListener {

	private static final String TAG = "MobSOS - ZoneFencingService";
	private LocationManager locationManager;

	/** Key prefix of the zone. */
	protected abstract String zone();

	/** Flag kept while the service runs, read at boot. */
	protected abstract String runningKey();

	/** True when being inside the zone fires the alert, false when leaving it does. */
	protected abstract boolean firesInside();

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		prefs.edit().putBoolean(runningKey(), true).commit();
		if (locationManager == null) {
			locationManager = LocationServiceWorker.requestChosenProviders(this, 10000, this);
		}
		Log.i(TAG, zone() + " watching");
		return START_STICKY;
	}

	@Override
	public void onLocationChanged(Location location) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		float[] distance = new float[1];
		Location.distanceBetween(location.getLatitude(), location.getLongitude(),
				prefs.getInt(zone() + "LatitudeE6", 0) / 1E6, prefs.getInt(zone() + "LongitudeE6", 0) / 1E6, distance);
		boolean inside = distance[0] <= prefs.getInt(zone() + "Radio", 50);
		Log.i(TAG, zone() + ": " + distance[0] + " m from the centre, inside=" + inside);
		if (inside == firesInside() && !prefs.getBoolean("alarmFired", false)) {
			Log.w(TAG, zone() + ": firing the alert");
			startService(new Intent(getApplicationContext(), LocationServiceWorker.class));
		}
	}

	@Override
	public void onDestroy() {
		if (locationManager != null) {
			locationManager.removeUpdates(this);
		}
		PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean(runningKey(), false).commit();
		Log.i(TAG, zone() + " onDestroy");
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
