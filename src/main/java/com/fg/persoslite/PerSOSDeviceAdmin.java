package com.fg.persoslite;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Device admin receiver. Its callbacks only log when admin rights are granted or revoked.
 */
public class PerSOSDeviceAdmin extends DeviceAdminReceiver {
	private static final String TAG = "MobSOS - PerSOSDeviceAdmin";

	@Override
    public void onEnabled(final Context context, final Intent intent) {
        // Called when the app is granted admin rights
        Log.e(TAG, "Device Admin enabled");
    }

    @Override
    public void onDisabled(final Context context, final Intent intent) {
        // Called when the app's admin rights are revoked
    	Log.e(TAG, "Device Admin disabled");
    }
    
}
