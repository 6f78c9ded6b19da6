/*
 * Map screen where the user places a circular zone by tapping the map and sizes its radius with a
 * seek bar; both values live in default shared preferences. The activity owns a
 * ZonaProhibidaMarkerOverlay added to the map. Taps go straight to that overlay, which stores the
 * centre. Seek bar changes go through setRadius and then reDibujar, which store the radius and
 * redraw. onResume restores the bar from the stored radius, starts StopActivity while alarmFired
 * is set, and warns with a toast when there is no connection.
 */
package com.fg.persoslite;

import android.app.ActivityManager;
import android.app.PendingIntent;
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
import android.support.v4.app.NavUtils;
import android.util.Log;
import android.view.MenuItem;
import android.widget.SeekBar;
import android.widget.Toast;

import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import java.util.List;

public class ZonaProhibidaMapView extends MapActivity {
	private static final String TAG = "MobSOS - ZonaProhibidaMapView";

	private Bundle extras;
	private MapController mapController;

	private SharedPreferences prefs;

	private Bitmap photoBitmap;

	private SeekBar myZoomBar;

	MapView mapView;
	Drawable drawable;
	Drawable drawable2;
	GeoFencingItemizedOverlay itemizedOverlay;
	ZonaProhibidaMarkerOverlay mOverlay;
	BitmapDrawable bitmapDrawable;
	List<Overlay> mapOverlays;
	CustomItemizedOverlay<CustomOverlayItem> itemizedOverlay2;
	static final int NO_LOCATION_FOUND = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only one toast is shown: the no-connection warning when offline, otherwise the map help.
		if (!isOnline()) {
			Toast.makeText(this, getString(R.string.noInternetConnection), Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(this, getString(R.string.geoFencingMapHelp), Toast.LENGTH_LONG).show();
		}

		Log.i(TAG, "onCreate");
		setContentView(R.layout.geofencingmap);

		// The up affordance enabled here is answered by the android.R.id.home case in
		// onOptionsItemSelected.
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setDisplayShowTitleEnabled(false);

		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

		mapView = (MapView) findViewById(R.id.mapview);
		mapView.setBuiltInZoomControls(true);

		mapController = mapView.getController();

		// The seek bar listener calls into mOverlay, so the overlay is created here, before
		// onResume sets the bar's progress.
		mOverlay = new ZonaProhibidaMarkerOverlay(mapView);

		myZoomBar = (SeekBar) findViewById(R.id.zoombar);
		myZoomBar.setOnSeekBarChangeListener(myZoomBarOnSeekBarChangeListener);

		mapOverlays = mapView.getOverlays();

		// Creamos un nuevo origen de items para el itemizedOverlay
		drawable = this.getResources().getDrawable(R.drawable.marcador);
		itemizedOverlay = new GeoFencingItemizedOverlay(drawable);

		// Only mOverlay is added to the map, and it both draws the zone and receives the taps that
		// place it.
		mapOverlays.add(mOverlay);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;

		switch (item.getItemId()) {
		// Returns to the parent activity, and result stays true to mark the item as handled.
		case android.R.id.home:
			NavUtils.navigateUpFromSameTask(this);
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}

		return result;
	}

	protected boolean isRouteDisplayed() {
		return false;
	}

	@Override
	protected void onResume() {
		Log.i(TAG, "onResume");
		super.onResume();

		if (PendingIntent.getService(getApplicationContext(), 0, new Intent(getApplicationContext(),LocationServiceWorker.class),
				PendingIntent.FLAG_NO_CREATE) != null) {
		}

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()); 
		
		// This runs on every resume, so StopActivity is started on top of the map each time it
		// comes back while alarmFired is true.
		if(prefs.getBoolean("alarmFired", false)){
			Log.i(TAG,"Alarma disparada, pedir\u00e9 pass de desactivacion");
			Intent stopIntent = new Intent();
			stopIntent.setClass(this, StopActivity.class);
			startActivity(stopIntent);
		}
		if (!isOnline()) {
			Toast.makeText(this, getString(R.string.noInternetConnection), Toast.LENGTH_LONG).show();
		}

		// Progress is the radius minus 50 metres: a stored radius of 120 sets progress 70, and the
		// default of 50 sets 0. A change in progress fires the listener, which writes the same
		// radius back and redraws.
		myZoomBar.setProgress(prefs.getInt("zonaProhibidaRadio", 50) - 50);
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

	private SeekBar.OnSeekBarChangeListener myZoomBarOnSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onProgressChanged(SeekBar seekBar, int progressChanged, boolean fromUser) {

			Log.i(TAG, "Seekbar change to: " + progressChanged);
			
			// The radius in metres starts at 50
			mOverlay.setRadius(progressChanged + 50);

			// setRadius commits before this invalidate, so the redraw already reads the new
			// radius; progress 70 draws a 120 m circle.
			mOverlay.reDibujar();
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}
	};

	private boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// Returns true only when an active network exists and is connected; a null NetworkInfo
		// means there is no network.
		if ((netInfo != null) && (netInfo.isConnected())) {
			return true;

		}
		return false;
	}

	@Override
	public void onNewIntent(Intent newIntent)
	{
		super.onNewIntent(newIntent);
		Log.i(TAG, "onNewIntent");
		// Keeps getIntent returning the latest intent when this instance is reused instead of
		// recreated.
		this.setIntent(newIntent);
	}
	
	private boolean isMyServiceRunning(String serviceName) {
	    ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	        if (serviceName.equals(service.service.getClassName())) {
	            return true;
	        }
	    }
	    return false;
	}
}
