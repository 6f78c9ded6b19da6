/*
 * Robolectric tests of the alert path. setUp stores a PIN, turns on SMS and GPS, enables the GPS
 * provider and adds two SMS contacts. Each test then starts LocationServiceWorker or opens a
 * screen and calls device.run() between steps before checking SmsOutbox, preferences and the log
 * provider. Helpers feed fixes through the shadow LocationManager and read the log back through
 * LogContentProvider. The Facebook test points the SDK at a local HTTP server and drives its login
 * with LoginResult.
 */
package com.fg.persoslite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.widget.ImageView;

import com.facebook.LoginResult;
import com.fg.persoslite.fragments.MetodosDeAlertaFragmentActivity;
import com.fg.persoslite.providers.LogContentProvider;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SmsOutbox.class)
public class AlertTest {

	private final Device device = new Device();
	private SharedPreferences prefs;
	private Context app;

	@Before
	public void setUp() {
		// sent is static, so it is cleared before each test; otherwise messages from earlier tests
		// would be counted.
		SmsOutbox.sent.clear();
		app = RuntimeEnvironment.getApplication();
		// The shared setup from StartAndWizardTest runs first, and this class then adds its own
		// preferences on top.
		StartAndWizardTest.setUp();
		prefs = StartAndWizardTest.prefs();
		// These preferences apply to every test; channelsSwitchedOffSendNothing turns SMS off
		// again for itself.
		prefs.edit().putString("deactPassPref", "2468").putBoolean("sendSMSPref", true).putBoolean("gpsPref", true).commit();
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// Each contact's data puts a label before the number; the first test checks that "Work
		// Mobile: 600333444", whose label contains a space, still reaches 600333444.
		addContact(0, "Ana", "Mobile: 600111222");
		addContact(0, "Luis", "Work Mobile: 600333444");
	}

	static void addContact(int type, String name, String data) {
		ContentValues row = new ContentValues();
		row.put("ContactName", name);
		row.put("ContactType", type);
		row.put("ContactData", data);
		// Rows are written straight into the Contacts table through DatabaseHelper, with a
		// connection opened and closed on each call.
		SQLiteDatabase db = new DatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
		db.insert("Contacts", null, row);
		db.close();
	}

	/** A position fix from each provider. */
	static void fix(double lat, double lon) {
		// The same point is sent from both GPS and network, so it arrives through whichever
		// provider the worker listens to.
		fix(LocationManager.GPS_PROVIDER, lat, lon);
		fix(LocationManager.NETWORK_PROVIDER, lat, lon);
	}

	static void fix(String provider, double lat, double lon) {
		Location l = new Location(provider);
		l.setLatitude(lat);
		l.setLongitude(lon);
		// An accuracy of 12.4 appears as p=12 in the position message checked by the first test.
		l.setAccuracy(12.4f);
		l.setTime(System.currentTimeMillis());
		// Both the wall-clock time and the elapsed-realtime stamp are set to now.
		l.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).simulateLocation(l);
	}

	static List<String> logs() {
		// With a null projection and sort order, the provider returns its default columns in rowid
		// order.
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(LogContentProvider.CONTENT_URI, null, null, null, null);
		List<String> rows = new ArrayList<String>();
		while (c.moveToNext()) {
			// Every row must carry the date the provider stamped on insert.
			assertTrue(c.getString(c.getColumnIndex("Date")).length() > 0);
			rows.add(c.getString(c.getColumnIndex("Log")));
		}
		c.close();
		return rows;
	}

	@Test
	public void alertSendsTheNoticeThenThePositionAndTheStopMessage() throws Exception {
		app.startService(new Intent(app, LocationServiceWorker.class));
		device.run();
		String notice = app.getString(R.string.smsInitialMessage);
		// The first run delivers the initial notice, and each contact receives exactly that one
		// message.
		assertEquals("[" + notice + "]", SmsOutbox.to("600111222").toString());
		assertEquals("the label with a space keeps the number", "[" + notice + "]", SmsOutbox.to("600333444").toString());
		assertTrue(prefs.getBoolean("LocationServiceWorkerRunning", false));

		fix(40.4168, -3.7038);
		device.run();
		// After the fix, each contact gets a second message: the map link with the coordinates,
		// p=12, the battery, and vel=-1.00 because the fix sets no speed.
		String position = SmsOutbox.to("600111222").get(1);
		assertTrue(position, position.startsWith(app.getString(R.string.smsPrefix) + app.getString(R.string.alert_message_default)
				+ " http://maps.google.com/maps?q=40.4168,-3.7038&p=12&bat="));
		assertTrue(position, position.endsWith("&vel=-1.00"));
		assertEquals(2, SmsOutbox.to("600333444").size());
		assertTrue(logs().contains(app.getString(R.string.logSMSLocationSend) + " 600333444"));

		// alarmFired is cleared before stopService; stopping then sends smsFinalMessage as the
		// third message and logs it.
		prefs.edit().putBoolean("alarmFired", false).commit();
		app.stopService(new Intent(app, LocationServiceWorker.class));
		device.run();
		assertEquals(app.getString(R.string.smsFinalMessage), SmsOutbox.to("600111222").get(2));
		assertTrue(logs().contains(app.getString(R.string.logSMSStopAlertSend) + " 600111222"));
	}

	@Test
	public void turningGpsOffIsKeptWhileTheProviderIsOn() throws Exception {
		com.fg.persoslite.fragments.LocalizacionYGPSFragmentActivity screen = Launcher.open(
				new Intent(app, com.fg.persoslite.fragments.LocalizacionYGPSFragmentActivity.class));
		// The GPS box is unticked while the GPS provider stays enabled, and reopening the screen
		// must not tick it again.
		screen.findViewById(R.id.gpsCheckbox).performClick();
		assertFalse(prefs.getBoolean("gpsPref", true));
		Launcher.open(new Intent(app, com.fg.persoslite.fragments.LocalizacionYGPSFragmentActivity.class));
		assertFalse(prefs.getBoolean("gpsPref", true));
	}

	@Test
	public void channelsSwitchedOffSendNothing() throws Exception {
		prefs.edit().putBoolean("sendSMSPref", false).commit();
		app.startService(new Intent(app, LocationServiceWorker.class));
		device.run();
		fix(40.4168, -3.7038);
		device.run();
		// With SMS off, nothing is sent at all, neither the notice nor the position.
		assertEquals(0, SmsOutbox.sent.size());
	}

	@Test
	public void shutdownDuringAnAlertSendsItsMessage() throws Exception {
		app.startService(new Intent(app, LocationServiceWorker.class));
		device.run();
		// A shutdown broadcast during a running alert must text smsShuttingDownMessage to the
		// contacts.
		app.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
		device.run();
		assertTrue(SmsOutbox.to("600111222").contains(app.getString(R.string.smsShuttingDownMessage)));
	}

	@Test
	public void facebookPostCarriesTheAlertWithATokenAndIsLoggedWithout() throws Exception {
		final List<String> posts = new ArrayList<String>();
		// Port 0 lets the system pick a free port, which is read back later through
		// getAddress().getPort().
		HttpServer graph = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		graph.createContext("/", exchange -> {
			InputStream in = exchange.getRequestBody();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			in.transferTo(body);
			// Only posts to /me/feed are recorded, decoded from form encoding; every request gets
			// a 200 reply with a small JSON id.
			if (exchange.getRequestURI().getPath().endsWith("/me/feed")) {
				posts.add(URLDecoder.decode(body.toString("UTF-8"), "UTF-8"));
			}
			byte[] answer = "{\"id\":\"1\"}".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		graph.start();
		// Reflection points both static base URLs of the Facebook SDK at the local server.
		for (String url : new String[] { "GRAPH_BASE_URL", "RESTSERVER_URL" }) {
			java.lang.reflect.Field base = com.facebook.android.Facebook.class.getDeclaredField(url);
			base.setAccessible(true);
			base.set(null, "http://127.0.0.1:" + graph.getAddress().getPort() + "/");
		}
		try {
			// With no stored token, the post is skipped and logNoValidFBKSession is logged.
			new SendFacebookAsyncTask(app).execute("40.4,-3.7&p=5&bat=90&vel=-1.00");
			Launcher.settle();
			assertEquals(0, posts.size());
			assertTrue(logs().contains(app.getString(R.string.logNoValidFBKSession)));

			// Ticking Facebook leads through the SDK's login; a cancelled login leaves the box off
			MetodosDeAlertaFragmentActivity channels = Launcher.open(new Intent(app, MetodosDeAlertaFragmentActivity.class));
			ImageView box = (ImageView) channels.findViewById(R.id.facebookCheckbox);
			box.performClick();
			// Ticking the box with no valid session makes the SDK start LoginActivity for a
			// result.
			ShadowActivity.IntentForResult login = shadowOf(channels).getNextStartedActivityForResult();
			assertEquals("com.facebook.LoginActivity", login.intent.getComponent().getClassName());
			// The cancelled result travels through authorizeCallback to onCancel, which turns the
			// preference and the image back off.
			shadowOf(channels).receiveResult(login.intent, Activity.RESULT_CANCELED, null);
			Launcher.settle();
			assertFalse(prefs.getBoolean("facebookAuthPref", true));
			assertEquals(R.drawable.checkbox_off, shadowOf(box.getDrawable()).getCreatedFromResId());

			box.performClick();
			login = shadowOf(channels).getNextStartedActivityForResult();
			long expires = System.currentTimeMillis() + 3600000;
			// LoginResult builds the intent a successful login would return, with token "tok"
			// expiring one hour from now; onComplete stores both values.
			shadowOf(channels).receiveResult(login.intent, Activity.RESULT_OK, LoginResult.loggedIn(login.intent, "tok", expires));
			Launcher.settle();
			assertTrue(prefs.getBoolean("facebookAuthPref", false));
			assertEquals("tok", prefs.getString("facebook_access_token", null));
			assertEquals(expires, prefs.getLong("facebook_access_expires", 0));
			new SendFacebookAsyncTask(app).execute("40.4,-3.7&p=5&bat=90&vel=-1.00");
			Launcher.settle();
			// With the stored session, the second post goes out carrying the alert text and the
			// map link built from the same argument.
			assertEquals(1, posts.size());
			assertTrue(posts.get(0), posts.get(0).contains(app.getString(R.string.alert_message_default)
					+ " http://maps.google.com/maps?q=40.4,-3.7&p=5&bat=90&vel=-1.00"));

			// Unticking logs out and clears the token and expiry; the check uses a default of 1 to
			// show that the expiry is written as 0, not removed.
			box.performClick();
			assertNull(prefs.getString("facebook_access_token", null));
			assertEquals(0, prefs.getLong("facebook_access_expires", 1));
		} finally {
			// The server is stopped even when an assertion fails, so it does not outlive the test.
			graph.stop(0);
		}
	}
}
