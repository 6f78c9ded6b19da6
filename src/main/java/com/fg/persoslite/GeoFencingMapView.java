/*
 * Shows a Google map where the user sets a circular fence, with a seek bar for its radius.
 * onCreate loads the layout, adds a GeoFencingMarkerOverlay to the map's overlays and attaches the
 * seek bar listener. Each seek bar change makes the overlay save the radius to shared preferences
 * under "geoFencingRadio" and redraw the map. onResume reads that value back into the seek bar, so
 * the bar matches the stored radius each time the screen returns.
 */
package com.fg.persoslite;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.SeekBar;
import android.widget.Toast;

import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import java.util.List;

/**
 * This class extends MapActivity class and uses Google Maps framework. It
 * displays an overlay which lets the user define a circular area (centered in
 * the point touched by the user), which later will be used by the GeoFencing
 * mechanism as a fencing area.
 * 
 */
public class GeoFencingMapView extends MapActivity {

	private final static String TAG = "MobSOS - GeoFencingMapView";

	private SharedPreferences prefs;

	private SeekBar myZoomBar;

	private MapController mapController;

	List<Overlay> mapOverlays;
	Drawable drawable;
	Drawable secondDrawable;
	GeoFencingItemizedOverlay itemizedOverlay;
	GeoFencingMarkerOverlay mOverlay;
	MapView mapView;
	CustomItemizedOverlay<CustomOverlayItem> customItemizedOverlay;

	BitmapDrawable bitmapDrawable;

	private Bitmap photoBitmap;

	private Bundle extras;

	static final int NO_LOCATION_FOUND = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Connectivity only picks which toast appears; the map is set up in both cases.
		if (!isOnline()) {
			Toast.makeText(this, getString(R.string.noInternetConnection),
					Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(this, getString(R.string.geoFencingMapHelp),
					Toast.LENGTH_LONG).show();
		}

		Log.i(TAG, "onCreate");

		setContentView(R.layout.geofencingmap);

		prefs = PreferenceManager.getDefaultSharedPreferences(this
				.getApplicationContext());

		mapView = (MapView) findViewById(R.id.mapview);

		mapView.setBuiltInZoomControls(true); // habilita el control de zoom de
												// Google Maps

		mapController = mapView.getController();

		// The overlay must exist before the listener is attached, because onProgressChanged calls
		// into it.
		mOverlay = new GeoFencingMarkerOverlay(mapView);

		myZoomBar = (SeekBar) findViewById(R.id.zoombar);
		myZoomBar.setOnSeekBarChangeListener(myZoomBarOnSeekBarChangeListener);

		mapOverlays = mapView.getOverlays();
		drawable = this.getResources().getDrawable(R.drawable.marker);

		itemizedOverlay = new GeoFencingItemizedOverlay(drawable);

		mapOverlays.add(mOverlay);

	}

	/**
	 * Listens for changes from the user and from code, including the setProgress call in onResume.
	 */
	private SeekBar.OnSeekBarChangeListener myZoomBarOnSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {

		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			Log.i(TAG, "Seekbar change to: " + progress);
			// Maps progress to a radius with a floor of 50, e.g. progress 0 stores 50 and progress
			// 150 stores 200; onResume subtracts the same 50 to recover the progress.
			mOverlay.setRadius(50 + progress);
			mOverlay.reDibujar();
		}

		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		public void onStopTrackingTouch(SeekBar seekBar) {
		}
	};

	@Override
	protected boolean isRouteDisplayed() {
		// The Maps library requires this method; no route is shown here.
		return false;
	}

	@Override
	protected void onResume() {
		Log.i(TAG, "onResume");
		super.onResume();

		if (!isOnline()) {
			Toast.makeText(this, getString(R.string.noInternetConnection),
					Toast.LENGTH_LONG).show();
		}

		// get geofencing radius stored on shared preferences and set the
		// Seekbar value to that
		myZoomBar.setProgress(prefs.getInt("geoFencingRadio", 50) - 50);
	}

	@Override
	protected void onStart() {
		Log.i(TAG, "onStart");
		super.onStart();
	}

	@Override
	protected void onPause() {
		Log.i(TAG, "onPause");
		super.onPause();
	}

	@Override
	protected void onStop() {

		Log.i(TAG, "onStop");
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		Log.i(TAG, "onDestroy");
		super.onDestroy();
	}

	/**
	 * Returns true only when an active network exists and reports itself connected; no active
	 * network counts as offline.
	 */
	private boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnected()) {
			return true;
		}
		return false;
	}

	public void onNewIntent(Intent newIntent) {

		super.onNewIntent(newIntent);

		Log.i(TAG, "onNewIntent");

		// Replaces the stored intent so that later getIntent calls see the newest one, not the one
		// that created the activity.
		setIntent(newIntent);

	}

}
