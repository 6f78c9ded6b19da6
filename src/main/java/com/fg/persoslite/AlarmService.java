package com.fg.persoslite;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

/**
 * Sounds the alarm while the alert runs: the ringtone chosen in Settings (ringtonePref), else the
 * default alarm sound, looping until the service is stopped.
 */
public class AlarmService extends Service {

	private static final String TAG = "MobSOS - AlarmService";
	private MediaPlayer player;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (player != null) {
			return START_STICKY;
		}
		String ringtone = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("ringtonePref", "");
		Uri uri = ringtone.length() > 0 ? Uri.parse(ringtone) : RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
		Log.i(TAG, "Playing " + uri);
		player = new MediaPlayer();
		try {
			player.setDataSource(getApplicationContext(), uri);
			player.setAudioStreamType(AudioManager.STREAM_ALARM);
			player.setLooping(true);
			player.prepare();
			player.start();
		} catch (Exception e) {
			Log.e(TAG, "Can't play the alarm: " + e);
		}
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		if (player != null) {
			if (player.isPlaying()) {
				player.stop();
			}
			player.release();
			player = null;
		}
		Log.i(TAG, "onDestroy");
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
