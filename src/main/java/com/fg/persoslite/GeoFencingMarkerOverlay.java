package com.fg.persoslite;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Geocoder;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;

/**
 * This class extends the Overlay class. It represents the overlay drawn by
 * GeoFencingMapview.java, this is, the circular region displayed by that
 * activity. User touches on a region of the map, and the touched ponit is
 * saved and used as the center of the ovelay. This is used for definingthe
 * points at which the app will be notified during the geofencing mode.
 * 
 */
public class GeoFencingMarkerOverlay extends Overlay {

	private final static String TAG = "MobSOS - GeoFencingMarkerOverlay";
	private SharedPreferences prefs;
	private SharedPreferences.Editor mEditor;
	private MapView mOverlayMapView;
	private Geocoder geoCoder = null;
	private Context ctx;

	/**
	 * Keeps the map view so radius changes can force a redraw, and its context for reading and
	 * writing preferences.
	 */
	public GeoFencingMarkerOverlay(MapView mapView) {
		mOverlayMapView = mapView;
		ctx = mapView.getContext();
	}

	public void reDibujar() {
		Log.i(TAG, "reDibujar");
		mOverlayMapView.invalidate();
	}

	/**
	 * Persists the radius under "geoFencingRadio" in meters; draw() reads it back on the next
	 * pass, so no radius is held in this object.
	 */
	public void setRadius(int radio) {

		Log.i(TAG, "setRadius: " + radio);

		prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		mEditor = prefs.edit();
		mEditor.putInt("geoFencingRadio", radio); // saving geo fencing radio
													// (on meters)
		Log.i(TAG, "Saving geo fencing radio: " + radio);
		mEditor.commit();

	}

	/**
	 * Stores the tapped point as the fence center in microdegrees (for example 40.416775 degrees
	 * becomes 40416775) and then defers to the default tap handling.
	 */
	public boolean onTap(GeoPoint p, MapView mapView) {

		ctx = mapView.getContext();
		prefs = PreferenceManager.getDefaultSharedPreferences(ctx);

		mEditor = prefs.edit();

		mEditor.putInt("geoFencingLatitudeE6", p.getLatitudeE6()); // saving
																	// latitude
																	// (on 1E6)

		mEditor.putInt("geoFencingLongitudeE6", p.getLongitudeE6()); // saving
																		// longitude
																		// (on
																		// 1E6)

		Log.i(TAG, "Saving GeoFencing latitude (1E6): " + p.getLatitudeE6());
		Log.i(TAG, "Saving GeoFencing longitude (1E6): " + p.getLongitudeE6());

		mEditor.commit();

		return super.onTap(p, mapView);

	}

	// draws the overlay, this is, the central point and the circular region
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {

		Log.i(TAG, "draw");

		ctx = mapView.getContext();

		prefs = PreferenceManager.getDefaultSharedPreferences(ctx);

		if (shadow) {

			Projection projection = mapView.getProjection();

			// getting the point on which the user tapped (at which the marker
			// will be drawed)
			GeoPoint newGeos = new GeoPoint(prefs.getInt(
					"geoFencingLatitudeE6", 0), prefs.getInt(
					"geoFencingLongitudeE6", 0));
			Point circleCenterPoint = new Point();
			projection.toPixels(newGeos, circleCenterPoint);

			prefs = PreferenceManager.getDefaultSharedPreferences(ctx);

			// get saved geo fencing radius
			float circleRadius = mapView.getProjection().metersToEquatorPixels(
					prefs.getInt("geoFencingRadio", 50));

			// draw the circular region
			Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			// The alpha byte 0x30 gives a faint translucent fill; the border below uses 0x99 for a
			// darker outline.
			circlePaint.setColor(0x30000000);
			circlePaint.setStyle(Paint.Style.FILL_AND_STROKE);
			canvas.drawCircle(circleCenterPoint.x, circleCenterPoint.y,
					circleRadius, circlePaint);

			// draw the circle border
			circlePaint.setColor(0x99000000);
			circlePaint.setStyle(Paint.Style.STROKE);
			canvas.drawCircle(circleCenterPoint.x, circleCenterPoint.y,
					circleRadius, circlePaint);

			// draw the central pin
			Bitmap markerBitmap = BitmapFactory.decodeResource(
					ctx.getResources(), R.drawable.marker);
			// Offsets by half the width and the full height so the bottom center of the pin image
			// sits on the center point.
			canvas.drawBitmap(markerBitmap, circleCenterPoint.x
					- markerBitmap.getWidth() / 2, circleCenterPoint.y
					- markerBitmap.getHeight(), null);

			super.draw(canvas, mapView, shadow);

		}
	}
}
