package com.fg.persoslite;

import android.graphics.drawable.Drawable;

/**
 * Marker overlay of the zone screens.
 */
public class GeoFencingItemizedOverlay extends MobSOSItemizedOverlay {

	public GeoFencingItemizedOverlay(Drawable defaultMarker) {
		super(defaultMarker);
	}
}
