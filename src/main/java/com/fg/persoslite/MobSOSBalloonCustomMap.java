/*
 * Map screen that plots the positions an alert SMS has reported for its sender. onResume reads the
 * message from the current intent, and updateGeoPointDB either shows a no-location dialog or
 * extracts the latitude and longitude that follow q=. It appends them to a ';'-separated history
 * in default SharedPreferences keyed by the sender's display name. draw then parses that whole
 * history and adds one marker per stored point to a single overlay on the map. onNewIntent swaps
 * in the newest intent so the next onResume processes that message.
 */
package com.fg.persoslite;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import java.util.List;

public class MobSOSBalloonCustomMap extends MapActivity {
	private static final String TAG = "MobSOS - MobSOSBalloonCustomMap";
	// List of Mapmarkers
	List<Overlay> mapOverlays;
	Drawable drawable2;
	CustomItemizedOverlay<CustomOverlayItem> itemizedOverlay2;
	private Bundle extras;
	private GeoPoint geoPoint;
	private MapController mapController;
	private Bitmap photoBitmap;
	Drawable drawable;
	CustomItemizedOverlay<CustomOverlayItem> itemizedOverlay;
	BitmapDrawable bitmapDrawable;
	MapView mapView;
	private SharedPreferences prefs;
	/**
	 * Keys of the intent extras read here; the message and the display name are required, since
	 * both are used directly whenever extras exist.
	 */
	public static String SMS_PHOTO_ID_EXTRA="SMS_PHOTO_ID_EXTRA";
	public static String SMS_FROM_ADDRESS_EXTRA="SMS_FROM_ADDRESS_EXTRA";
	public static String SMS_FROM_DISPLAY_NAME_EXTRA="SMS_FROM_DISPLAY_NAME_EXTRA";
	public static String SMS_MESSAGE_EXTRA="SMS_MESSAGE_EXTRA";
	static final int NO_LOCATION_FOUND=0;	
	/**
	 * Boolean extra set on the intent itself once its position has been saved.
	 */
	static final String STORED_EXTRA="STORED_EXTRA";
	@Override  
	public void onCreate(Bundle savedInstanceState) {  
		super.onCreate(savedInstanceState);  
		setContentView(R.layout.map);
		//Map params initialization
		mapView = (MapView) findViewById(R.id.mapview);  
		mapView.setBuiltInZoomControls(true);  
		mapOverlays = mapView.getOverlays();  
		//Custom drawable for our balloons
		drawable = this.getResources().getDrawable(R.drawable.marker); 
		//Set default bubble when invoked
		itemizedOverlay = new CustomItemizedOverlay<CustomOverlayItem>(drawable, mapView);
	} 
	/**
	 * MapActivity requires this; no route is shown on this map.
	 */
	@Override  
	protected boolean isRouteDisplayed() {  
		return false;  
	}
	@Override
	protected void onResume() {
		super.onResume();
		extras = getIntent().getExtras();
		if (extras!=null){
			Log.i(TAG,"PHOTO_ID received: "+extras.getString(SMS_PHOTO_ID_EXTRA));
			Log.i(TAG,"PHOTO_ID received: "+extras.getString(SMS_FROM_ADDRESS_EXTRA));
			Log.i(TAG,"PHOTO_ID received: "+extras.getString(SMS_FROM_DISPLAY_NAME_EXTRA));
			Log.i(TAG,"PHOTO_ID received: "+extras.getString(SMS_MESSAGE_EXTRA));
			updateGeoPointDB();		
		}
		else{
			Log.e(TAG,"extras == NULL");
		}
	}
	@Override
	public void onNewIntent(Intent newIntent) {
		super.onNewIntent(newIntent);
		Log.i(TAG,"onNewIntent");
		// Without replacing the intent, the next onResume would read the extras of the intent that
		// first started the activity.
		setIntent(newIntent);
	}	
	private void updateGeoPointDB(){
		String SMSOnNewIntent=extras.getString(SMS_MESSAGE_EXTRA);
		String victimName=extras.getString(SMS_FROM_DISPLAY_NAME_EXTRA);

		// A message containing this phrase carries no coordinates, so only the dialog is shown and
		// nothing is stored or drawn.
		if (SMSOnNewIntent.contains("No location found")){
			showDialog(NO_LOCATION_FOUND);							
		}					
		else{
			// For text ending in q=40.1,-3.7&z=15, tokens[1] is 40.1,-3.7&z=15. Splitting on
			// commas gives 40.1 and -3.7&z=15, and the & split leaves longitude -3.7.
			String[] tokens = SMSOnNewIntent.split("q=");
			Log.i(TAG,"SMS parse tokens[0]: "+tokens[0]);	
			Log.i(TAG,"SMS parse tokens[1]: "+tokens[1]);
			String attach=tokens[1];
			String SMSTokens[]=attach.split(",");
			String latitude=SMSTokens[0];
			String longitude=SMSTokens[1].split("&")[0];

			prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			SharedPreferences.Editor editor = prefs.edit();

			//If new position, should be appended, separated by ; and in form of LAT,LONG
			String recordedGeoPoints=prefs.getString(victimName,"");
			Log.i(TAG,"Previously recorded GeoPoints for "+victimName+": "+recordedGeoPoints);
			// An intent's position is stored once; resuming with the same intent only draws again
			if (!getIntent().getBooleanExtra(STORED_EXTRA, false)){
				// The first point is stored bare and later ones follow a ';', e.g. 40.1,-3.7
				// becomes 40.1,-3.7;40.2,-3.6.
				if (recordedGeoPoints.contentEquals("")){
					editor.putString(victimName, latitude+","+longitude);
					Log.i(TAG,"Updating recorded GeoPoints for "+victimName+": "+latitude+","+longitude );
				}
				else{
					editor.putString(victimName, recordedGeoPoints+";"+latitude+","+longitude);
					Log.i(TAG,"Updating recorded GeoPoints for "+victimName+": "+recordedGeoPoints+";"+latitude+","+longitude );
				}
				editor.commit();	
				getIntent().putExtra(STORED_EXTRA, true);
			}
			draw();
		}
	}	
	private void draw(){
		// Reads the full history for this sender, so every point stored so far gets a marker, not
		// only the newest.
		final String victimName=extras.getString(SMS_FROM_DISPLAY_NAME_EXTRA);
		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		String recordedGeoPoints=prefs.getString(victimName,"");	
		String[] coordenatesList = recordedGeoPoints.split(";");
		for (int i=0;i<coordenatesList.length;i++){
			String[] coordenates=coordenatesList[i].split(",");
			Log.i(TAG,"Coordenates split:  "+coordenates[0]+" | "+coordenates[1]);
			String latitude=coordenates[0];
			String longitude=coordenates[1];
			Double lat=Double.parseDouble(latitude);
			Double lng=Double.parseDouble(longitude);
			Log.i(TAG,"Will create map for latitude: "+lat+" and longitude: "+lng);
			// GeoPoint takes integer microdegrees: 40.1 becomes 40100000, and the cast truncates
			// any further fraction.
			GeoPoint point = new GeoPoint((int) (lat * 1E6), (int) (lng * 1E6));
			itemizedOverlay.addOverlay(new CustomOverlayItem(point, victimName, extras.getString(SMS_FROM_ADDRESS_EXTRA), "", "0", ""));
			// The one shared overlay is added to the map's overlay list only the first time.
			if (!mapOverlays.contains(itemizedOverlay)) mapOverlays.add(itemizedOverlay);
		}}

	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog alert;
		switch (id) {    
		case NO_LOCATION_FOUND:    
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("No location found from "+extras.getString(SMS_FROM_DISPLAY_NAME_EXTRA)+". Please wait for new alerts.")
			.setCancelable(false)
			.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, final int id) {
					dialog.cancel();
				}
			});
			alert = builder.create();
			return alert;
		default:    
			return null;   
		} 
	}
}
