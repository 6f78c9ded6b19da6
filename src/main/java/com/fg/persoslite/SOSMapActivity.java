/*
 * Shows on a map every position received from one sender. onCreate reads the intent extras and
 * picks a marker: the sender's contact photo, or a default drawable. On a first creation it parses
 * the new coordinates out of the message body into the default shared preferences. draw() then
 * reads back every point stored for that sender and adds a marker for each. Points are kept as one
 * string per sender display name, with "lat,lng" entries joined by ";".
 */
package com.fg.persoslite;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.util.Log;
import android.widget.LinearLayout;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import java.util.List;

public class SOSMapActivity extends MapActivity {
	private static final String TAG = "MobSOS - SOSMapActivity";
	// ====================================================
	// ========== CONSTS FOR INTENT OBJECT VALUES ==========
	// ====================================================
	public static String SMS_FROM_ADDRESS_EXTRA = "SMS_FROM_ADDRESS_EXTRA";
	public static String SMS_FROM_DISPLAY_NAME_EXTRA = "SMS_FROM_DISPLAY_NAME_EXTRA";
	public static String SMS_MESSAGE_EXTRA = "SMS_MESSAGE_EXTRA";
	/**
	 * Holds the contact Data row _id that onCreate uses to look up the sender's photo.
	 */
	public static String SMS_PHOTO_ID_EXTRA = "SMS_PHOTO_ID_EXTRA";
	// ====================================================
	
	private Bundle extras;
	private GeoPoint geoPoint;
	private SharedPreferences prefs;

	MapView mapView;
	private MapController mapController;
	
	/**
	 * Holds the markers for all points. Its marker drawable is fixed when it is built, so every
	 * point on the map uses the same image.
	 */
	MobSOSItemizedOverlay itemizedOverlay;
	List<Overlay> mapOverlays;
	Drawable drawable;
	BitmapDrawable bitmapDrawable;
    LinearLayout linearLayout;

	@Override
	protected boolean isRouteDisplayed() {

		// We don't add any routes
		return false;
	}
	
	@Override
	    protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        extras = getIntent().getExtras();

	        setContentView(R.layout.map);
	        mapView = (MapView)findViewById(R.id.mapview);
	        mapView.setBuiltInZoomControls(true);
	        mapController = mapView.getController();
	        // Sets a close street-level zoom. The map is not centred on any point here.
	        mapController.setZoom(18);
	        
	        mapOverlays = mapView.getOverlays();
	               
	        // Looks up the sender's contact photo by Data row id; the cursor is closed once read.
	        Cursor photoCursor = getContentResolver().query(ContactsContract.Data.CONTENT_URI, 
    				new String[] {ContactsContract.CommonDataKinds.Photo.PHOTO}, 
					"_id=?", new String[] { extras.getString(SMS_PHOTO_ID_EXTRA)},
    	     				null);
	         // If no row matches the id, bitmapDrawable stays null and the default marker is used
	         // below.
	         if (photoCursor.moveToFirst()) {
	        	    byte[] photo= photoCursor.getBlob(photoCursor
	        				.getColumnIndex(ContactsContract.CommonDataKinds.Photo.PHOTO));
	        	    
	        	    Bitmap photoBMP= BitmapFactory.decodeByteArray(photo,0, photo.length);
	        	    bitmapDrawable= new BitmapDrawable(photoBMP);
	        	    Log.i(TAG, "PHOTO_ID received: " + extras.getString(SMS_PHOTO_ID_EXTRA));
	        	}
	         photoCursor.close();
	        
	        if(bitmapDrawable != null) itemizedOverlay = new MobSOSItemizedOverlay(bitmapDrawable);
	        else {
		        drawable = this.getResources().getDrawable(R.drawable.androidmarker);
		        itemizedOverlay = new MobSOSItemizedOverlay(drawable);
	        }
	  
	        // The new point has to be stored first, so the draw() that follows reads it back and
	        // shows it along with the older ones; a screen made again after a rotation stored it already.
	        if (savedInstanceState == null) updateGeoPointDB();
	        draw();
	    }
	
	/**
	 * Appends the coordinates of the current message to this sender's stored history. The message
	 * body must contain "q=" followed by "lat,lng". Without "q=", tokens has one element and
	 * tokens[1] throws ArrayIndexOutOfBoundsException.
	 */
	private void updateGeoPointDB(){
        String messageBody = extras.getString(SMS_MESSAGE_EXTRA);
        String victimName = extras.getString(SMS_FROM_DISPLAY_NAME_EXTRA);

		// Split string received to obtain geoPoints
		String delims = "q=";
		String[] tokens = messageBody.split(delims);
		
		// In that example the split gives "40.41" and "-3.70&from=600"; the rest of the query
		// after the longitude is dropped.
		String[] coordenates = tokens[1].split(",");
		
		String latitude = coordenates[0];
		// The longitude ends at the first "&", so any later query parameters are not stored.
		String longitude = coordenates[1].split("&")[0];
    	
	    prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
	    SharedPreferences.Editor editor = prefs.edit();
	    
	    
	    // The key is the sender's display name, so two senders with the same name share one
	    // history.
	    String previouslyRecordedGeoPoints = prefs.getString(victimName, "");
	    Log.i(TAG, "Previously recorded GeoPoints for " + victimName + ": " + previouslyRecordedGeoPoints);
	    // An empty value means this is the first point for the sender. Otherwise the new point is
	    // appended after ";". For example, a stored "40.41,-3.70" plus a new point 40.42,-3.71
	    // becomes "40.41,-3.70;40.42,-3.71".
	    if(previouslyRecordedGeoPoints.contentEquals("")){
	    	editor.putString(victimName,(latitude + "," + longitude));
	    	Log.i(TAG, "Updating recorded GeoPoints for " + victimName + ": " + latitude + "," + longitude);
	    }
	    else {
	    	editor.putString(victimName,(previouslyRecordedGeoPoints + ";" + latitude + "," + longitude));
	    	Log.i(TAG, "Updating recorded GeoPoints for " + victimName + ": " + previouslyRecordedGeoPoints + ";" + latitude + "," + longitude);
	    }
	    
	    // commit writes synchronously, so the draw() that follows reads the updated value.
	    editor.commit();
	    
	}
	
	private void draw(){	
		String victimName = extras.getString(SMS_FROM_DISPLAY_NAME_EXTRA);

		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
	    
        // Yields one "lat,lng" entry per recorded message, oldest first.
        String[] coordenatesList = prefs.getString(victimName, "").split(";");
        	
	    for (int i = 0; i < coordenatesList.length; i++){
		        	    	  	
	    	// Divide each recorded entry into latitude and longitude
	        String[] coordenates = coordenatesList[i].split(",");
			Log.i(TAG, "Coordenates split:  " + coordenates[0] + " | " + coordenates[1]);

			String latitude = coordenates[0];
			String longitude = coordenates[1];

			// Transform latitude and longitude into double
			Double lat = Double.parseDouble(latitude);
			Double lng = Double.parseDouble(longitude);

			// GeoPoint takes integer microdegrees. For example, 40.42 * 1e6 gives 40420000, and
			// -3.71 gives -3710000. The int cast truncates toward zero, so digits past the sixth
			// decimal are dropped.
			Log.i(TAG, "Will create map for latitude: " + lat + " and longitude: " + lng);
			
			// Set a geopoint marker
			GeoPoint geoPoint = new GeoPoint((int) (lat * 1e6),
			(int) (lng * 1e6));

			// Uses an empty title and snippet, so the marker carries only a position.
			OverlayItem overlayitem = new OverlayItem(geoPoint, "", "");

			//Add geoPoint to marker
			itemizedOverlay.addOverlay(overlayitem);
			mapOverlays.add(itemizedOverlay);
		}
	}
}
