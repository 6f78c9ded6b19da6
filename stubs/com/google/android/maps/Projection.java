/*
 * Stand-in for the Google Maps v1 add-on (com.google.android.maps), a renderer that is not served.
 * Plain replacement with only the members the app calls; it draws no map tiles.
 */
package com.google.android.maps;

import android.graphics.Point;

public interface Projection {

	Point toPixels(GeoPoint in, Point out);

	GeoPoint fromPixels(int x, int y);

	float metersToEquatorPixels(float meters);
}
