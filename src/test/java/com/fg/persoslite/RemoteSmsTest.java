/*
 * Robolectric tests for SMS remote commands, with the SmsOutbox shadow recording each sent SMS as
 * number, "|", text. On the sending side the client screens build position-query or activation
 * commands from a resource prefix, the PIN and, for queries, a suffix; on the receiving side
 * Pdus.receive delivers the command as an incoming SMS. The tests check that only the right PIN
 * with remote activation on gets an answer. setUp turns on the network provider and posts a sticky
 * battery broadcast that later replies report.
 */
package com.fg.persoslite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.widget.EditText;

import com.fg.persoslite.fragments.AntiRoboFragmentActivity;
import com.fg.persoslite.fragments.ConsultaDePosicionFragmentActivity;
import com.fg.persoslite.fragments.SettingsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SmsOutbox.class)
public class RemoteSmsTest {

	static final String OTHER_PHONE = "600999888";
	private final Device device = new Device();
	private Context app;
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		// sent is shared across tests, so it is emptied before each one.
		SmsOutbox.sent.clear();
		app = RuntimeEnvironment.getApplication();
		StartAndWizardTest.setUp();
		prefs = StartAndWizardTest.prefs();
		prefs.edit().putString("deactPassPref", "2468").putBoolean("remoteActivationPref", true).commit();
		org.robolectric.Shadows.shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
				.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		// Level 40 on a scale of 50 is 80 percent, which replies report as bat=80.
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 40)
				.putExtra(BatteryManager.EXTRA_SCALE, 50));
	}

	/**
	 * The radio button is clicked only on screens that have one; the method returns the last SMS
	 * sent, or null if none was.
	 */
	private String send(Class<? extends Activity> screen, String button, String to, String pin) throws Exception {
		Activity a = Launcher.open(new Intent(app, screen));
		if (a.findViewById(R.id.androidRadioButton) != null) {
			a.findViewById(R.id.androidRadioButton).performClick();
		}
		((EditText) a.findViewById(R.id.remoteTrackingClientNumberEditText)).setText(to);
		((EditText) a.findViewById(R.id.remoteTrackingClientPinEditText)).setText(pin);
		Launcher.click(a, button);
		Launcher.settle();
		return SmsOutbox.sent.isEmpty() ? null : SmsOutbox.sent.get(SmsOutbox.sent.size() - 1);
	}

	static String[] recent() {
		RemoteTrackingRecentDatabaseHelper db = new RemoteTrackingRecentDatabaseHelper(RuntimeEnvironment.getApplication());
		db.openDB();
		String[] all = db.getAllRecent();
		db.closeDB();
		return all;
	}

	@Test
	public void eachScreenSendsItsCommandLogsItAndRemembersTheNumber() throws Exception {
		// A query is prefix + PIN + suffix; an activation is prefix + PIN alone.
		String query = app.getString(R.string.remoteActivationSMSPrefix) + "2468" + app.getString(R.string.remoteTrackingOneTimeSuffix);
		String activation = app.getString(R.string.remoteActivationSMSPrefix) + "2468";
		assertEquals(OTHER_PHONE + "|" + query, send(ConsultaDePosicionFragmentActivity.class, "Enviar", OTHER_PHONE, "2468"));
		assertEquals(OTHER_PHONE + "|" + activation, send(AntiRoboFragmentActivity.class, "Enviar", OTHER_PHONE, "2468"));
		assertEquals("600777666|" + query, send(RemoteTrackingClientActivity.class, "Enviar", "600777666", "2468"));
		assertEquals("600777666|" + activation, send(RemoteActivationClientActivity.class, "Enviar", "600777666", "2468"));
		assertTrue(AlertTest.logs().contains(app.getString(R.string.logRTsent) + " " + OTHER_PHONE));
		assertTrue(AlertTest.logs().contains(app.getString(R.string.logRAsent) + " " + OTHER_PHONE));
		// Each number is remembered once, in order of first use, so four sends to two numbers
		// leave two entries.
		assertEquals("[600999888, 600777666]", Arrays.toString(recent()));
		// One helper closed and opened again reads the list anew
		RemoteTrackingRecentDatabaseHelper reopened = new RemoteTrackingRecentDatabaseHelper(app);
		reopened.openDB();
		reopened.closeDB();
		reopened.openDB();
		assertEquals(2, reopened.getAllRecent().length);
		reopened.closeDB();
	}

	@Test
	public void aShortPinIsRefused() throws Exception {
		// A three-digit PIN gives deactivationPinTooShort and no SMS is sent.
		send(ConsultaDePosicionFragmentActivity.class, "Enviar", OTHER_PHONE, "246");
		assertEquals(app.getString(R.string.deactivationPinTooShort), ShadowToast.getTextOfLatestToast());
		assertEquals(0, SmsOutbox.sent.size());
	}

	@Test
	public void positionQueryFromOnePhoneIsAnsweredByTheOther() throws Exception {
		// The answering phone allows remote commands from its settings
		prefs.edit().putBoolean("remoteActivationPref", false).commit();
		Activity home = Launcher.start();
		home.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
		SettingsActivity settings = Launcher.openNext();
		// Row 10 of the settings list opens RemoteTrackingActivity, where clicking
		// remoteActivationPref turns remote commands back on.
		settings.getListView().performItemClick(null, 10, 10);
		RemoteTrackingActivity remote = Launcher.openNext();
		LegacyScreensTest.click(remote, "remoteActivationPref");
		assertTrue(prefs.getBoolean("remoteActivationPref", false));

		// Splitting on the first "|" leaves the command text that was sent.
		String command = send(ConsultaDePosicionFragmentActivity.class, "Enviar", OTHER_PHONE, "2468").split("\\|", 2)[1];
		// With no location provider on, the answer says so at once and the service ends
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		org.robolectric.Shadows.shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		org.robolectric.Shadows.shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		SmsOutbox.sent.clear();
		Pdus.receive("+34611222333", command);
		device.run();
		// With both providers off, the reply says no location was found and the service stops
		// itself.
		assertTrue(SmsOutbox.to("+34611222333").toString(), SmsOutbox.to("+34611222333").get(0).endsWith("No location found"));
		OneTimeTrackingServiceWorker answering = device.service(OneTimeTrackingServiceWorker.class);
		assertTrue(org.robolectric.Shadows.shadowOf(answering).isStoppedBySelf());
		// Started again after its process was killed, it is handed the same request, not none
		assertEquals(Service.START_REDELIVER_INTENT, answering.onStartCommand(new Intent().putExtra("from", "+34611222333"), 0, 9));
		Launcher.settle();

		// With the network provider on again, the reply waits for a fix and then carries it with
		// the battery level.
		org.robolectric.Shadows.shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		SmsOutbox.sent.clear();
		Pdus.receive("+34611222333", command);
		device.run();
		AlertTest.fix(40.4168, -3.7038);
		device.run();
		String reply = SmsOutbox.to("+34611222333").get(0);
		assertTrue(reply, reply.startsWith(app.getString(R.string.smsPrefix)));
		assertTrue(reply, reply.contains("q=40.4168,-3.7038&p=12&bat=80&vel=-1.00"));
	}

	@Test
	public void aWrongPinOrTrackingOffGetsNoAnswer() throws Exception {
		String prefix = app.getString(R.string.remoteActivationSMSPrefix);
		String suffix = app.getString(R.string.remoteTrackingOneTimeSuffix);
		// A wrong PIN, and then the right PIN with remote activation off, both for query and for
		// activation, must leave no service running.
		Pdus.receive("+34611222333", prefix + "1111" + suffix);
		prefs.edit().putBoolean("remoteActivationPref", false).commit();
		Pdus.receive("+34611222333", prefix + "2468" + suffix);
		Pdus.receive("+34611222333", prefix + "2468");
		device.run();
		assertEquals(0, device.running.size());
	}

	@Test
	public void activationFiresTheAlert() throws Exception {
		// The activation command received by SMS fires the alert: the location worker runs and
		// alarmFired is set.
		String command = send(AntiRoboFragmentActivity.class, "Enviar", OTHER_PHONE, "2468").split("\\|", 2)[1];
		Pdus.receive("+34611222333", command);
		device.run();
		assertTrue(device.isRunning(LocationServiceWorker.class));
		assertTrue(prefs.getBoolean("alarmFired", false));
	}
}
