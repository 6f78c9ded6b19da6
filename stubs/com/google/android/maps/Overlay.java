/*
 * Stand-in for the Google Maps v1 add-on (com.google.android.maps), a renderer that is not served.
 * Plain replacement with only the members the app calls; it draws no map tiles.
 */
package com.google.android.maps;

import android.graphics.Canvas;

public abstract class Overlay {

	/** Called twice a frame by MapView: first with shadow true, then with shadow false. */
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	/** A tap on the map at point p; true when the overlay handled it. */
	public boolean onTap(GeoPoint p, MapView mapView) {
		return false;
	}
}
