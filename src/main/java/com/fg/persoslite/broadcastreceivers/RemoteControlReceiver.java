package com.fg.persoslite.broadcastreceivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Media-button receiver that the legacy home screen registers; it only logs the button.
 */
public class RemoteControlReceiver extends BroadcastReceiver {

	private static final String TAG = "MobSOS - RemoteControlReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i(TAG, "Media button: " + intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT));
	}
}
