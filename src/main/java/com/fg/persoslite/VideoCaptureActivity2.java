/*
 * Takes one still picture with no visible preview and hands the saved file to MailOAuth. onCreate
 * chooses and opens a camera and requests the shot. The camera then calls onPictureTaken, which
 * writes the JPEG, mails it and finishes the activity. onDestroy releases the camera held in the
 * field.
 */
package com.fg.persoslite;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Started by the alert's repeating alarm: takes one picture with the chosen camera (front when
 * useFrontCameraPref), saves it and mails it to the e-mail contacts, then closes.
 */
public class VideoCaptureActivity2 extends Activity implements Camera.PictureCallback {

	private static final String TAG = "MobSOS - VideoCaptureActivity2";
	private Camera camera;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		boolean front = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("useFrontCameraPref", false);
		int wanted = front ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
		// Id 0 is the fallback when no camera faces the wanted way; if several cameras match, the
		// loop keeps the last one.
		int id = 0;
		Camera.CameraInfo info = new Camera.CameraInfo();
		for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
			Camera.getCameraInfo(i, info);
			if (info.facing == wanted) {
				id = i;
			}
		}
		try {
			camera = Camera.open(id);
			// The preview must be running before takePicture, and it needs a target; a
			// SurfaceTexture that is not tied to any view provides one.
			camera.setPreviewTexture(new SurfaceTexture(0));
			camera.startPreview();
			// Only the JPEG callback is passed, so onPictureTaken receives the compressed image.
			camera.takePicture(null, null, this);
		} catch (Exception e) {
			// If opening or using the camera fails, the activity ends without a picture.
			Log.e(TAG, "Camera: " + e);
			finish();
		}
	}

	public void onPictureTaken(byte[] data, Camera cam) {
		// Files go to the app's external files directory and are named by the current millisecond,
		// as in foto_<millis>.jpg.
		File photo = new File(getExternalFilesDir(null), "foto_" + System.currentTimeMillis() + ".jpg");
		try {
			FileOutputStream out = new FileOutputStream(photo);
			// When the data is null, an empty file is still written and mailed.
			if (data != null) {
				out.write(data);
			}
			out.close();
			Log.i(TAG, "Photo saved: " + photo);
			MailOAuth.sendToEmailContacts(getApplicationContext(), photo.getAbsolutePath());
		} catch (Exception e) {
			Log.e(TAG, "Photo not saved: " + e);
		}
		// finish runs whether or not the save worked, and the camera is then released in
		// onDestroy.
		finish();
	}

	@Override
	protected void onDestroy() {
		if (camera != null) {
			camera.release();
			camera = null;
		}
		super.onDestroy();
	}
}
