package com.fg.persoslite;

/**
 * The single zone of the older screens: fires when the phone leaves it.
 */
public class GeoFencingService extends ZoneFencingService {

	@Override
	protected String zone() {
		return "geoFencing";
	}

	@Override
	protected String runningKey() {
		return "GeoFencingServiceRunning";
	}

	@Override
	protected boolean firesInside() {
		return false;
	}
}
