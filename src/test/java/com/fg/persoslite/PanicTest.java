/*
 * Robolectric tests for the panic trigger, where screen-off and screen-on broadcasts stand in for
 * power-button presses. They follow what starts after a series: the notice countdown, the delayed
 * alarm, the location worker and the alarm service, and how the deactivation PIN stops them. A
 * Device instance is asked after each step whether a service is running, with device.run() called
 * before checks. setUp stores PIN 2468 and a series length of 3 presses, which every test relies
 * on.
 */
package com.fg.persoslite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.widget.EditText;

import com.fg.persoslite.fragments.BotonDePanicoFragmentActivity;
import com.fg.persoslite.fragments.HomeFragmentActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PanicTest {

	/**
	 * One Device per test instance, so services seen in one test do not leak into the next.
	 */
	private final Device device = new Device();
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		StartAndWizardTest.setUp();
		prefs = StartAndWizardTest.prefs();
		// Three presses make a series, and 2468 is the PIN that stops an alarm.
		prefs.edit().putString("deactPassPref", "2468").putString("numberOfPowersPref", "3").commit();
	}

	private void press(int times) throws Exception {
		for (int i = 0; i < times; i++) {
			// Presses alternate off, on, off for i = 0, 1, 2, with 500 ms of looper time after
			// each, so three presses span 1.5 seconds.
			RuntimeEnvironment.getApplication().sendBroadcast(new Intent(i % 2 == 0 ? Intent.ACTION_SCREEN_OFF : Intent.ACTION_SCREEN_ON));
			ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS);
		}
		device.run();
	}

	private void stopWithPin(String pin) throws Exception {
		// StopActivity shows a dialog whose view is the PIN field, and the positive button submits
		// it.
		StopActivity stop = Launcher.open(new Intent(RuntimeEnvironment.getApplication(), StopActivity.class));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		EditText input = (EditText) shadowOf(dialog).getView();
		input.setText(pin);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		device.run();
	}

	@Test
	public void pressesFromHomeCountDownFireAndThePinStops() throws Exception {
		// Opening Home from the wizard starts the trigger listener.
		Launcher.open(new Intent(RuntimeEnvironment.getApplication(), HomeFragmentActivity.class)
				.putExtra(HomeFragmentActivity.FROM_WIZARD, true));
		device.run();
		assertTrue(device.isRunning(TriggerListenerService2.class));

		// Two presses, a 4-second pause, then two more: the pause restarts the count, so the
		// notice only starts on the single press after, making 2 + 1 = 3.
		press(2);
		assertFalse(device.isRunning(AvisoDeDisparoAlarmService.class));
		ShadowLooper.idleMainLooper(4, java.util.concurrent.TimeUnit.SECONDS);
		press(2);
		assertFalse("a pause breaks the series", device.isRunning(AvisoDeDisparoAlarmService.class));
		press(1);
		assertTrue(device.isRunning(AvisoDeDisparoAlarmService.class));
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		// One second later the notice is posted under AVISO_ID, while the location worker has not
		// started yet.
		ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
		assertNotNull(shadowOf(nm).getNotification(AvisoDeDisparoAlarmService.AVISO_ID));
		assertFalse(device.isRunning(LocationServiceWorker.class));

		// Another 31 seconds of looper time let the countdown run out, firing the location worker
		// and alarm and setting alarmFired.
		ShadowLooper.idleMainLooper(31, java.util.concurrent.TimeUnit.SECONDS);
		device.run();
		assertTrue(device.isRunning(LocationServiceWorker.class));
		assertTrue(device.isRunning(AlarmService.class));
		assertTrue(prefs.getBoolean("alarmFired", false));

		// Every screen now asks for the PIN
		Activity home = Launcher.open(new Intent(RuntimeEnvironment.getApplication(), HomeFragmentActivity.class));
		// While alarmFired is set, opening Home starts StopActivity instead.
		assertEquals(StopActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

		// A wrong PIN gives the passIncorrecto toast and leaves the worker running.
		stopWithPin("1111");
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.passIncorrecto), ShadowToast.getTextOfLatestToast());
		assertTrue(device.isRunning(LocationServiceWorker.class));

		// The right PIN clears alarmFired and LocationServiceWorkerRunning and stops both alarm
		// services, but not the listener.
		stopWithPin("2468");
		assertFalse(prefs.getBoolean("alarmFired", false));
		assertFalse(device.isRunning(LocationServiceWorker.class));
		assertFalse(device.isRunning(AlarmService.class));
		assertFalse(prefs.getBoolean("LocationServiceWorkerRunning", true));
		assertTrue("the listener stays", device.isRunning(TriggerListenerService2.class));
	}

	@Test
	public void delayedModeLeadsToThePinAndThePinCancelsIt() throws Exception {
		Robolectric.buildService(TriggerListenerService2.class).create().startCommand(0, 1);
		// With the notice off and preventive mode on, a series starts the delayed service and
		// schedules an alarm instead of firing at once.
		prefs.edit().putBoolean("avisoDeDisparoPref", false).putBoolean("modoDisparoPreventivo", true).commit();
		// Alarm worker threads are counted before the series so the test can check that the
		// delayed service's thread ends when the PIN stops it.
		int workers = TaxiTest.alarmServiceThreads();
		press(3);
		assertTrue(device.isRunning(DisparoDiferidoAlarmService.class));
		AlarmManager am = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
		assertNotNull(shadowOf(am).getNextScheduledAlarm());

		Activity home = Launcher.open(new Intent(RuntimeEnvironment.getApplication(), HomeFragmentActivity.class));
		assertEquals(StopActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		stopWithPin("2468");
		assertFalse(device.isRunning(DisparoDiferidoAlarmService.class));
		assertEquals(null, shadowOf(am).getNextScheduledAlarm());
		assertEquals("its worker thread ends with it", workers, TaxiTest.alarmServiceThreads());

		// With preventive mode off and the notice still off, a series starts the location worker
		// directly.
		prefs.edit().putBoolean("modoDisparoPreventivo", false).commit();
		press(3);
		assertTrue(device.isRunning(LocationServiceWorker.class));
	}

	@Test
	public void delayedModeArmsTheAlarmForTheChosenMinutes() throws Exception {
		prefs.edit().putString("preventiveTimePref", "5").commit();
		RuntimeEnvironment.getApplication().startService(new Intent(RuntimeEnvironment.getApplication(), DisparoDiferidoAlarmService.class));
		device.run();
		AlarmManager am = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).getNextScheduledAlarm();
		// "5" minutes gives 5 * 60 * 1000 = 300000 ms after the current elapsed-realtime clock.
		assertEquals(SystemClock.elapsedRealtime() + 5 * 60 * 1000, alarm.triggerAtTime);
		// The scheduled pending intent targets LocationServiceWorker, which the alarm starts when
		// it goes off.
		assertEquals(LocationServiceWorker.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void cancelGoesHomeAndOnlyThePinStopsTheCountdown() throws Exception {
		Robolectric.buildService(TriggerListenerService2.class).create().startCommand(0, 1);
		press(3);
		press(3);
		assertTrue(device.isRunning(AvisoDeDisparoAlarmService.class));
		ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		// The notice's content intent is unwrapped to get the intent for its pop-up screen.
		Intent popUp = shadowOf(shadowOf(nm).getNotification(AvisoDeDisparoAlarmService.AVISO_ID).contentIntent).getSavedIntent();
		Activity screen = Launcher.open(popUp);
		// The negative button only leads home; the countdown keeps running and Home sends the user
		// to StopActivity.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		device.run();
		assertTrue("Cancel only goes home", device.isRunning(AvisoDeDisparoAlarmService.class));
		Activity home = Launcher.open(shadowOf(screen).getNextStartedActivity());
		assertEquals(StopActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

		stopWithPin("1111");
		assertTrue(device.isRunning(AvisoDeDisparoAlarmService.class));
		stopWithPin("2468");
		assertFalse(device.isRunning(AvisoDeDisparoAlarmService.class));
		// A full minute after the right PIN, no countdown is left to fire the worker.
		ShadowLooper.idleMainLooper(60, java.util.concurrent.TimeUnit.SECONDS);
		device.run();
		assertFalse("no countdown is left to fire", device.isRunning(LocationServiceWorker.class));

		press(3);
		Launcher.open(popUp);
		// On a new series the pop-up's positive button fires at once: the worker starts and the
		// notice service stops.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		device.run();
		assertTrue(device.isRunning(LocationServiceWorker.class));
		assertFalse(device.isRunning(AvisoDeDisparoAlarmService.class));
	}

	@Test
	public void panicSettingsAreStoredUnderTheKeysTheTriggerReads() throws Exception {
		BotonDePanicoFragmentActivity screen = Launcher.open(new Intent(RuntimeEnvironment.getApplication(), BotonDePanicoFragmentActivity.class));
		// The delayed-trigger checkbox stores preventive mode on and manual mode off, the keys the
		// trigger reads.
		screen.findViewById(R.id.disparoDiferidoCheckbox).performClick();
		assertTrue(prefs.getBoolean("modoDisparoPreventivo", false));
		assertFalse(prefs.getBoolean("modoDisparoManual", true));
		// drawn on at first, the first tap turns the notice off
		screen.findViewById(R.id.avisoDeDisparoCheckbox).performClick();
		assertFalse(prefs.getBoolean("avisoDeDisparoPref", true));
	}

	@Test
	public void bootRestartsTheListenersOnlyForASetUpApp() throws Exception {
		// With LocationServiceWorkerRunning set, boot restarts the trigger listener, the call
		// listener and the location worker.
		prefs.edit().putBoolean("LocationServiceWorkerRunning", true).commit();
		new StartServiceAtBootReceiver().onReceive(RuntimeEnvironment.getApplication(), new Intent(Intent.ACTION_BOOT_COMPLETED));
		device.run();
		assertTrue(device.isRunning(TriggerListenerService2.class));
		assertTrue(device.isRunning(CallListenerService.class));
		assertTrue(device.isRunning(LocationServiceWorker.class));
	}

	@Test
	public void bootWithoutTheMarkerStartsNoListener() throws Exception {
		// With every shared preference cleared, boot starts no listener.
		prefs.edit().clear().commit();
		new StartServiceAtBootReceiver().onReceive(RuntimeEnvironment.getApplication(), new Intent(Intent.ACTION_BOOT_COMPLETED));
		device.run();
		assertFalse(device.isRunning(TriggerListenerService2.class));
	}
}
