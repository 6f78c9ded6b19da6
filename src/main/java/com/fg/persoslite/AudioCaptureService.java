package com.fg.persoslite;

import android.app.Service;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;

/**
 * Records audio clips while an alert runs, each audioClipFrequencyPref minutes long; each clip is
 * saved and mailed to the e-mail contacts. Stopping the service ends and mails the current clip.
 */
public class AudioCaptureService extends Service {

	private static final String TAG = "MobSOS - AudioCaptureService";
	private final Handler handler = new Handler();
	private MediaRecorder recorder;
	private File clip;

	private final Runnable nextClip = new Runnable() {
		public void run() {
			endClip();
			startClip();
		}
	};

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (recorder == null) {
			startClip();
		}
		return START_STICKY;
	}

	private void startClip() {
		clip = new File(getExternalFilesDir(null), "audio_" + System.currentTimeMillis() + ".3gp");
		recorder = new MediaRecorder();
		try {
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			recorder.setOutputFile(clip.getAbsolutePath());
			recorder.prepare();
			recorder.start();
			Log.i(TAG, "Recording " + clip);
		} catch (Exception e) {
			Log.e(TAG, "Can't record: " + e);
		}
		long minutes = Long.parseLong(PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
				.getString("audioClipFrequencyPref", "2"));
		handler.postDelayed(nextClip, minutes * 60 * 1000);
	}

	private void endClip() {
		try {
			recorder.stop();
		} catch (RuntimeException e) {
			Log.e(TAG, "Stop failed: " + e);
		}
		recorder.release();
		recorder = null;
		MailOAuth.sendToEmailContacts(getApplicationContext(), clip.getAbsolutePath());
	}

	@Override
	public void onDestroy() {
		handler.removeCallbacks(nextClip);
		if (recorder != null) {
			endClip();
		}
		Log.i(TAG, "onDestroy");
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
