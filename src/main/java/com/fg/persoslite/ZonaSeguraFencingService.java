package com.fg.persoslite;

/**
 * Safe zone: fires when the phone leaves it.
 */
public class ZonaSeguraFencingService extends ZoneFencingService {

	@Override
	protected String zone() {
		return "zonaSegura";
	}

	@Override
	protected String runningKey() {
		return "ZonaSeguraFencingServiceRunning";
	}

	@Override
	protected boolean firesInside() {
		return false;
	}
}
