/*
 * Robolectric tests for the zone screens and the two fencing services, all working through the
 * shared preferences that StartAndWizardTest.setUp prepares and the tests then read. Each test
 * drives the app as a user would: a click, or a service started directly, then device.run() so the
 * started services and posted work take effect, then an assertion on preferences, toasts or
 * running services. Fixes are fed with AlertTest.fix after later() has moved the clock past the 10
 * s fix interval. An alert counts as fired when LocationServiceWorker is running.
 */
package com.fg.persoslite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.SeekBar;

import com.fg.persoslite.fragments.HomeFragmentActivity;
import com.fg.persoslite.fragments.ZonasFragmentActivity;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ZonesTest {

	/**
	 * One Device per test instance; it is driven with run() and queried with isRunning() for the
	 * services the app starts.
	 */
	private final Device device = new Device();
	private Context app;
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Shared setup from the wizard tests; prefs is taken only after it so every test starts
		// from that state.
		StartAndWizardTest.setUp();
		prefs = StartAndWizardTest.prefs();
		// Turns GPS on in the app's own setting as well as in the platform below, so the zone
		// checkboxes are not refused for want of a provider.
		prefs.edit().putBoolean("gpsPref", true).commit();
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
	}

	/** The fencing services take a fix every 10 s at most. */
	private static void later() {
		// 11 s is one second past the 10 s interval, so the next fix is taken rather than skipped.
		ShadowLooper.idleMainLooper(11, TimeUnit.SECONDS);
	}

	private void tap(MapView map, int x, int y) {
		long now = SystemClock.uptimeMillis();
		// Down and up at the same point 50 ms apart, so the map sees a tap and not a drag.
		map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	/** From the home screen: zones, then the safe zone's map, a tap and the radius. */
	private ZonasFragmentActivity defineSafeZoneFromHome() throws Exception {
		HomeFragmentActivity home = Launcher.open(new Intent(app, HomeFragmentActivity.class));
		home.findViewById(R.id.zonasButton).performClick();
		ZonasFragmentActivity zonas = Launcher.openNext();
		zonas.findViewById(R.id.definirZonaSeguraButton).performClick();
		Activity mapScreen = Launcher.openNext();
		MapView map = (MapView) mapScreen.findViewById(R.id.mapview);
		// Centring first and tapping the middle of the map makes the tapped point the centre
		// itself, which is why the first test can expect exactly 40416800, -3703800.
		map.getController().setCenter(new GeoPoint(40416800, -3703800));
		tap(map, map.getWidth() / 2, map.getHeight() / 2);
		((SeekBar) mapScreen.findViewById(R.id.zoombar)).setProgress(150);
		// Returns the zones screen rather than the map screen, because the caller ticks the watch
		// checkbox there.
		return zonas;
	}

	@Test
	public void aTapStoresTheCentreAndTheRadiusAndWatchingFiresOnLeaving() throws Exception {
		ZonasFragmentActivity zonas = defineSafeZoneFromHome();
		assertEquals(40416800, prefs.getInt("zonaSeguraLatitudeE6", 0));
		assertEquals(-3703800, prefs.getInt("zonaSeguraLongitudeE6", 0));
		// The zoombar was set to 150, yet the stored radius is expected to be 200.
		assertEquals(200, prefs.getInt("zonaSeguraRadio", 0));

		zonas.findViewById(R.id.zonaSeguraCheckbox).performClick();
		device.run();
		assertTrue(device.isRunning(ZonaSeguraFencingService.class));
		assertTrue(prefs.getBoolean("ZonaSeguraFencingServiceRunning", false));

		later();
		// 0.0007 degrees of latitude is about 78 m (one degree is about 111 km), inside the 200 m
		// radius, so no alert is expected.
		AlertTest.fix(LocationManager.GPS_PROVIDER, 40.4175, -3.7038); // about 80 m north: inside
		device.run();
		assertFalse(device.isRunning(LocationServiceWorker.class));
		later();
		// 0.0032 degrees is about 356 m, beyond 200 m, so leaving the zone should start the
		// worker.
		AlertTest.fix(LocationManager.GPS_PROVIDER, 40.4200, -3.7038); // about 350 m north: outside
		device.run();
		assertTrue(device.isRunning(LocationServiceWorker.class));

		// Stopping the service must clear its running flag; the default of true makes the assert
		// fail if the key was never written.
		app.stopService(new Intent(app, ZonaSeguraFencingService.class));
		device.run();
		assertFalse(prefs.getBoolean("ZonaSeguraFencingServiceRunning", true));
	}

	@Test
	public void forbiddenZoneFiresOnEntering() throws Exception {
		// The zone is written straight into preferences and the service is started without the
		// screen, so only the entering rule is tested.
		prefs.edit().putInt("zonaProhibidaLatitudeE6", 40416800).putInt("zonaProhibidaLongitudeE6", -3703800)
				.putInt("zonaProhibidaRadio", 100).commit();
		app.startService(new Intent(app, ZonaProhibidaFencingService.class));
		device.run();
		later();
		// 356 m from a 100 m zone is outside, so nothing fires.
		AlertTest.fix(LocationManager.GPS_PROVIDER, 40.4200, -3.7038);
		device.run();
		assertFalse(device.isRunning(LocationServiceWorker.class));
		later();
		// 0.0002 degrees is about 22 m, inside the forbidden zone, so entering fires.
		AlertTest.fix(LocationManager.GPS_PROVIDER, 40.4170, -3.7038);
		device.run();
		assertTrue(device.isRunning(LocationServiceWorker.class));
	}

	@Test
	public void watchingIsRefusedWithoutAZoneOrAProvider() throws Exception {
		ZonasFragmentActivity zonas = Launcher.open(new Intent(app, ZonasFragmentActivity.class));
		zonas.findViewById(R.id.zonaProhibidaCheckbox).performClick();
		// With no forbidden zone stored, the click is refused with the undefined-zone toast.
		assertEquals(app.getString(R.string.zonaProhibidaUndefined), ShadowToast.getTextOfLatestToast());

		// Once a centre is stored the zone check passes, and turning off both GPS and network
		// makes the provider check refuse instead.
		prefs.edit().putInt("zonaProhibidaLatitudeE6", 40416800).putInt("zonaProhibidaLongitudeE6", -3703800).commit();
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		zonas.findViewById(R.id.zonaProhibidaCheckbox).performClick();
		assertEquals(app.getString(R.string.locationProviderUndefined), ShadowToast.getTextOfLatestToast());
		device.run();
		// Neither refusal may leave the service started.
		assertFalse(device.isRunning(ZonaProhibidaFencingService.class));
	}

	@Test
	public void olderZoneScreenShowsWhichZonesAreWatched() throws Exception {
		// The older preference screen shows each zone's checkbox from the matching running flag.
		prefs.edit().putBoolean("ZonaSeguraFencingServiceRunning", true).commit();
		GeoFencingPreferenceActivity screen = Launcher.open(new Intent(app, GeoFencingPreferenceActivity.class));
		assertTrue(((android.preference.CheckBoxPreference) screen.findPreference("zonaSegura")).isChecked());
		assertFalse(((android.preference.CheckBoxPreference) screen.findPreference("zonaProhibida")).isChecked());

		// Watching one zone stops watching the other
		prefs.edit().putBoolean("ZonaSeguraFencingServiceRunning", false).putInt("zonaSeguraLatitudeE6", 40416800)
				.putInt("zonaSeguraLongitudeE6", -3703800).putInt("zonaProhibidaLatitudeE6", 40420000)
				.putInt("zonaProhibidaLongitudeE6", -3710000).commit();
		// Reopened so that the new preference values are read.
		screen = Launcher.open(new Intent(app, GeoFencingPreferenceActivity.class));
		LegacyScreensTest.click(screen, "zonaProhibida");
		device.run();
		assertTrue(device.isRunning(ZonaProhibidaFencingService.class));
		LegacyScreensTest.click(screen, "zonaSegura");
		device.run();
		assertTrue(device.isRunning(ZonaSeguraFencingService.class));
		// Starting the safe zone must stop the forbidden one, since only one zone is watched at a
		// time.
		assertFalse(device.isRunning(ZonaProhibidaFencingService.class));
	}
}
