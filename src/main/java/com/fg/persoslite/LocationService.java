package com.fg.persoslite;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The older location service that the legacy preferences stop; the alert now runs in
 * LocationServiceWorker.
 */
public class LocationService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
