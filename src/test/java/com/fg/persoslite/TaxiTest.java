/*
 * Runs taxi mode end to end. Home's taxi screen opens a form that takes a photo, plate, driver and
 * minutes, and then starts a countdown service. An unfinished trip fires one alert whose SMS
 * carries the plate and driver. Ending the trip with the PIN stops the countdown and its worker
 * thread, clears the stored taxi data, and sends nothing. device.run follows each step that starts
 * or stops a service, before isRunning is checked.
 */
package com.fg.persoslite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.widget.EditText;

import com.fg.persoslite.fragments.HomeFragmentActivity;
import com.fg.persoslite.fragments.ModoTaxiFragmentActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SmsOutbox.class)
public class TaxiTest {

	private final Device device = new Device();
	private Context app;
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		// The recorded SMS list is static, so it is emptied before each test.
		SmsOutbox.sent.clear();
		app = RuntimeEnvironment.getApplication();
		StartAndWizardTest.setUp();
		prefs = StartAndWizardTest.prefs();
		// PIN 2468 ends a trip; SMS alerting on with one contact gives a number to read sent
		// messages for.
		prefs.edit().putString("deactPassPref", "2468").putBoolean("sendSMSPref", true).commit();
		AlertTest.addContact(0, "Ana", "Mobile: 600111222");
	}

	/**
	 * The path home, then the taxi button, then "Nuevo viaje", ending on the trip form.
	 */
	private TaxiModeActivity openFormFromHome() throws Exception {
		HomeFragmentActivity home = Launcher.open(new Intent(app, HomeFragmentActivity.class));
		home.findViewById(R.id.taxiButton).performClick();
		ModoTaxiFragmentActivity taxi = Launcher.openNext();
		Launcher.click(taxi, "Nuevo viaje");
		return Launcher.openNext();
	}

	private void start(TaxiModeActivity form, String minutes) throws Exception {
		((EditText) form.findViewById(R.id.taxiModeLicensePlate)).setText("1234ABC");
		((EditText) form.findViewById(R.id.taxiModeDriversName)).setText("Pedro");
		((EditText) form.findViewById(R.id.timeEditText)).setText(minutes);
		Launcher.click(form, "Empezar");
		device.run();
	}

	/** Live worker threads of the countdown services, which name them "AlarmService". */
	static int alarmServiceThreads() throws InterruptedException {
		Thread.sleep(150);
		return Launcher.liveThreads("IntentService[AlarmService]");
	}

	@Test
	public void aTripThatDoesNotEndInTimeSendsTheTaxiData() throws Exception {
		TaxiModeActivity form = openFormFromHome();
		Launcher.click(form, "Foto del taxi");
		Intent camera = shadowOf(form).getNextStartedActivityForResult().intent;
		shadowOf(form).receiveResult(camera, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
		// The camera result's bitmap is written to a file whose path is stored.
		assertTrue(new File(prefs.getString("taxiImageFilePath", "")).exists());

		Launcher.click(form, "Empezar");
		// An empty time is refused with a toast, and a non-numeric one leaves taxi mode off.
		assertEquals("Por favor ingrese tiempo", ShadowToast.getTextOfLatestToast());
		start(form, "una hora");
		assertFalse(prefs.getBoolean("taxiMode", false));
		start(form, "1");
		// "1" is stored as the int 1, a one-minute countdown.
		assertEquals(1, prefs.getInt("taxiTimePref", 0));
		assertTrue(prefs.getBoolean("taxiMode", false));
		assertTrue(device.isRunning(AvisoDeDisparoAlarmService.class));
		// Started once more while counting down: one countdown goes on
		app.startService(new Intent(app, AvisoDeDisparoAlarmService.class));
		device.run();

		// At 50 s the minute has not passed, so no alert yet; 11 s more (61 s) passes it and the
		// alert worker starts.
		ShadowLooper.idleMainLooper(50, TimeUnit.SECONDS);
		device.run();
		assertFalse(device.isRunning(LocationServiceWorker.class));
		ShadowLooper.idleMainLooper(11, TimeUnit.SECONDS);
		device.run();
		assertTrue(device.isRunning(LocationServiceWorker.class));
		assertTrue(SmsOutbox.to("600111222").toString(),
				SmsOutbox.to("600111222").contains(app.getString(R.string.alertTaxiMode) + " 1234ABC - Pedro"));
		int alerts = 0;
		// Counting every started LocationServiceWorker intent shows exactly one alert despite the
		// double start.
		for (Intent started : shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices()) {
			alerts += started.getComponent().getClassName().equals(LocationServiceWorker.class.getName()) ? 1 : 0;
		}
		assertEquals(1, alerts);
	}

	@Test
	public void endingTheTripWithThePinCancelsItAndClearsTheTaxi() throws Exception {
		// Counted before the trip, so the later check compares against the same baseline rather
		// than zero.
		int workers = alarmServiceThreads();
		start(openFormFromHome(), "5");
		// Opening StopActivity shows the PIN dialog that ends the trip.
		StopActivity stop = Launcher.open(new Intent(app, StopActivity.class));
		AlertDialog pin = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(pin).getView()).setText("2468");
		pin.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		device.run();
		assertFalse(device.isRunning(AvisoDeDisparoAlarmService.class));
		assertEquals("its worker thread ends with it", workers, alarmServiceThreads());
		assertFalse(prefs.getBoolean("taxiMode", true));
		assertEquals("", prefs.getString("taxiModeLicensePlate", "x"));
		// Six minutes outlasts the five-minute trip, so any leftover countdown would have started
		// the alert and sent an SMS.
		ShadowLooper.idleMainLooper(6, TimeUnit.MINUTES);
		device.run();
		assertFalse(device.isRunning(LocationServiceWorker.class));
		assertEquals(0, SmsOutbox.sent.size());
	}
}
