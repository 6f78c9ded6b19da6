package com.fg.persoslite;

/**
 * Forbidden zone: fires when the phone enters it.
 */
public class ZonaProhibidaFencingService extends ZoneFencingService {

	@Override
	protected String zone() {
		return "zonaProhibida";
	}

	@Override
	protected String runningKey() {
		return "ZonaProhibidaFencingServiceRunning";
	}

	@Override
	protected boolean firesInside() {
		return true;
	}
}
