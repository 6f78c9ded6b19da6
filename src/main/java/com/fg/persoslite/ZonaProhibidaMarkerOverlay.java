/*
 * Map overlay that keeps a single circular zone in default shared preferences and draws it. A tap
 * stores the tapped point as latitude and longitude in microdegrees and inserts a log entry
 * through LogContentProvider. setRadius stores the radius in metres, and reDibujar invalidates the
 * map so that draw runs again. draw reads all three values back on every call, so the zone lives
 * in the preferences rather than in fields.
 */
package com.fg.persoslite;

import android.content.ContentValues;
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

import com.fg.persoslite.providers.LogContentProvider;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;

public class ZonaProhibidaMarkerOverlay extends Overlay {
	private static final String TAG = "MobSOS - ZonaProhibidaMarkerOverlay";
	
	private MapView mMapView;
	private Context ctx;
	private SharedPreferences.Editor mEditor;

	private Geocoder geoCoder = null;

	private SharedPreferences prefs;

	public ZonaProhibidaMarkerOverlay(MapView mapView) {
		mMapView = mapView;
		// setRadius uses this context as it is; onTap and draw refresh it from the map view they
		// are given.
		ctx = mapView.getContext();
	}

	public void reDibujar() {
		Log.i(TAG, "reDibujar");
		mMapView.invalidate();
	}

	public void setRadius(int radio) {

		Log.i(TAG, "setRadius: " + radio);

		prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		mEditor = prefs.edit();

		mEditor.putInt("zonaProhibidaRadio", radio);
		Log.i(TAG, "Saving zona prohibida radio: " + radio);
		// commit writes synchronously, so a redraw requested right after it sees the new radius.
		mEditor.commit();

	}

	@Override
	public boolean onTap(GeoPoint geoPoint, MapView mapView) {
		
		ctx = mapView.getContext();

		prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		mEditor = prefs.edit();

		mEditor.putInt("zonaProhibidaLatitudeE6", geoPoint.getLatitudeE6());
		mEditor.putInt("zonaProhibidaLongitudeE6", geoPoint.getLongitudeE6());
		Log.i(TAG, "Saving ZonaProhibida latitude (1E6): " + geoPoint.getLatitudeE6());
		Log.i(TAG, "Saving ZonaProhibida longitude (1E6): " + geoPoint.getLongitudeE6());
		// Both coordinates go in one commit, so draw never pairs a new latitude with an old
		// longitude.
		mEditor.commit();
		
		writeLog(ctx.getString(R.string.zonaProhibidaDefinida));
		
		// Whether the tap counts as consumed is left to the base Overlay's result.
		return super.onTap(geoPoint, mapView);
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {

		ctx = mapView.getContext();

		prefs = PreferenceManager.getDefaultSharedPreferences(ctx);

		// Overlay draw runs in a shadow pass and a normal pass; drawing only in the shadow pass
		// paints the zone once per frame. Before any tap, both coordinates default to 0.
		if (shadow) {

			Projection projection = mapView.getProjection();
			GeoPoint newGeos = new GeoPoint(
					prefs.getInt("zonaProhibidaLatitudeE6", 0),
					prefs.getInt("zonaProhibidaLongitudeE6", 0));
			Point circleCenterPoint = new Point();

			projection.toPixels(newGeos, circleCenterPoint);

			prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
			// Converts the stored radius, 50 m by default, to pixels using the map's scale at the
			// equator.
			float circleRadius = mapView.getProjection().metersToEquatorPixels(
					prefs.getInt("zonaProhibidaRadio", 50));

			Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			// These are ARGB values: a faint translucent black fill first, then a more opaque
			// black outline over the same circle.
			circlePaint.setColor(0x30000000);
			circlePaint.setStyle(Paint.Style.FILL_AND_STROKE);
			canvas.drawCircle(circleCenterPoint.x, circleCenterPoint.y,
					circleRadius, circlePaint);

			circlePaint.setColor(0x99000000);
			circlePaint.setStyle(Paint.Style.STROKE);
			canvas.drawCircle(circleCenterPoint.x, circleCenterPoint.y,
					circleRadius, circlePaint);

			Bitmap bmpMarker = BitmapFactory.decodeResource(ctx.getResources(),
					R.drawable.marcador);
			// The offsets place the bitmap's bottom centre on the zone centre: a 40 by 60 pixel
			// marker at (200, 300) is drawn from (180, 240).
			canvas.drawBitmap(bmpMarker, circleCenterPoint.x
					- (bmpMarker.getWidth() / 2), circleCenterPoint.y
					- (bmpMarker.getHeight()), null);

			super.draw(canvas, mapView, shadow);
		}
	}
	
	private void writeLog(String mLog) {
		ContentValues mLogValues = new ContentValues();

		mLogValues.put("Log", mLog);

		ctx.getContentResolver().insert(LogContentProvider.CONTENT_URI,mLogValues);
	}
}
