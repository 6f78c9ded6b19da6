/*
 * Covers the receiving side of alerts. An alert SMS from another phone is stored as a victim row
 * and notified. The map shows one marker per victim with a balloon kept on screen. A maps link
 * from an alert e-mail adds its victim. Older map screens read a position out of message text.
 * Incoming messages are produced by the app's own SMS and mail senders and fed back as PDUs, so
 * the sending and parsing formats are checked together. victims() flattens each row as
 * name|number|lat,lon|precision|battery|velocity.
 */
package com.fg.persoslite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Point;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.maps.MapView;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SmsOutbox.class)
public class VictimsMapTest {

	/**
	 * Contact number that the fake contacts row maps to a display name, so stored rows carry that
	 * name.
	 */
	static final String VICTIM = "+34611222333";
	private Context app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		SmsOutbox.sent.clear();
		StartAndWizardTest.setUp();
		FakeContacts.clear();
		FakeContacts.phones.add(new Object[] { 90, 9, VICTIM, 2, "Marta" });
		// The provider is registered after the row is added.
		Robolectric.setupContentProvider(FakeContacts.class, FakeContacts.authority());
		// Contact slot 0 receives the SMS that alertSms reads back.
		AlertTest.addContact(0, "Yo", "Mobile: 600000001");
	}

	static List<String> victims() {
		// Opens and closes its own database on each call, so it sees what earlier steps committed.
		SQLiteDatabase db = new VictimsDatabaseHelper(RuntimeEnvironment.getApplication()).getReadableDatabase();
		Cursor c = db.query("Victims", null, null, null, null, null, null);
		List<String> rows = new ArrayList<String>();
		while (c.moveToNext()) {
			rows.add(c.getString(c.getColumnIndex("VictimName")) + "|" + c.getString(c.getColumnIndex("VictimNumber")) + "|"
					+ c.getString(c.getColumnIndex("VictimLatitude")) + "," + c.getString(c.getColumnIndex("VictimLongitude")) + "|"
					+ c.getString(c.getColumnIndex("VictimPrecision")) + "|" + c.getString(c.getColumnIndex("VictimBattery")) + "|"
					+ c.getString(c.getColumnIndex("VictimVelocity")));
		}
		c.close();
		db.close();
		return rows;
	}

	/** The alert SMS the app's own sender writes for this position. */
	private String alertSms(String position) throws Exception {
		// Clearing first makes get(0) this message. The position has the form
		// "lat,lon&p=…&bat=…&vel=…".
		SmsOutbox.sent.clear();
		new SendSMSAsyncTask(app).execute(position);
		Launcher.settle();
		return SmsOutbox.to("600000001").get(0);
	}

	private Notification lastNotification() {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		List<Notification> all = shadowOf(nm).getAllNotifications();
		// Null when nothing was notified.
		return all.isEmpty() ? null : all.get(all.size() - 1);
	}

	@Test
	public void alertSmsIsStoredAndNotifiedAndAMalformedOneIsNot() throws Exception {
		// "40.4168,-3.7038&p=12&bat=80&vel=1.5" becomes the row
		// "name|+34611222333|40.4168,-3.7038|12|80|1.5".
		Pdus.receive(VICTIM, alertSms("40.4168,-3.7038&p=12&bat=80&vel=1.5"));
		assertEquals("[Marta|" + VICTIM + "|40.4168,-3.7038|12|80|1.5]", victims().toString());
		Notification n = lastNotification();
		assertNotNull(n);
		assertEquals(MobSOSBalloonCustomMap2.class.getName(),
				shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

		// Prefix and maps query without coordinates are not stored, so the count stays 1.
		Pdus.receive(VICTIM, app.getString(R.string.smsPrefix) + "ayuda " + app.getString(R.string.googleMapsQuery) + "sin-posicion");
		assertEquals(1, victims().size());
	}

	@Test
	public void stopAndMoreInfoOnlyNotify() throws Exception {
		// The initial and final messages only notify; neither writes a row.
		Pdus.receive(VICTIM, app.getString(R.string.smsInitialMessage));
		assertTrue(shadowOf(lastNotification()).getContentText().toString().contains(app.getString(R.string.moreInfoLater)));
		Pdus.receive(VICTIM, app.getString(R.string.smsFinalMessage));
		assertTrue(shadowOf(lastNotification()).getContentText().toString().contains(app.getString(R.string.stopLegitimo)));
		assertTrue("nothing can fill in its empty intent", lastNotification().contentIntent.isImmutable());
		assertEquals(Settings.System.DEFAULT_NOTIFICATION_URI, lastNotification().sound);
		assertEquals(0, victims().size());
	}

	@Test
	public void mapShowsOneMarkerPerVictimOpensItsBalloonAndClears() throws Exception {
		// A velocity of -1.00 is shown as the speed-not-available text.
		Pdus.receive(VICTIM, alertSms("40.4168,-3.7038&p=12&bat=80&vel=-1.00"));
		// A second sender adds a second victim, giving two markers in one overlay.
		Pdus.receive("+34622333444", alertSms("40.4200,-3.7100&p=30&bat=55&vel=2.0"));
		MobSOSBalloonCustomMap2 map = Launcher.open(new Intent(app, MobSOSBalloonCustomMap2.class));
		Launcher.settle();
		MapView mapView = (MapView) map.findViewById(R.id.mapview);
		assertEquals(1, mapView.getOverlays().size());
		CustomItemizedOverlay<?> markers = (CustomItemizedOverlay<?>) mapView.getOverlays().get(0);
		assertEquals(2, markers.size());

		Point at = mapView.getProjection().toPixels(markers.getItem(0).getPoint(), null);
		long now = SystemClock.uptimeMillis();
		// Down then up 50 ms later, 10 px above the marker's projected point.
		mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at.x, at.y - 10, 0));
		mapView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, at.x, at.y - 10, 0));
		// The balloon is the map view's first child.
		View balloon = mapView.getChildAt(0);
		assertEquals(View.VISIBLE, balloon.getVisibility());
		List<String> shown = new ArrayList<String>();
		for (String t : Launcher.texts(map)) {
			shown.add(t);
		}
		assertTrue(shown.toString(), shown.contains("Marta"));
		assertTrue(shown.toString(), shown.toString().contains(app.getString(R.string.batteryLevel) + " 80%"));
		assertTrue(shown.toString(), shown.toString().contains(app.getString(R.string.speedNotAvailable)));

		// With the marker at either edge the whole balloon stays on the map
		for (int edge : new int[] { 5, mapView.getWidth() - 5 }) {
			// Moving the centre by at.x + width/2 − edge puts the marker at edge: with width 480,
			// edge 5 and at.x 240, the centre goes to x 475 and the marker shifts 235 left, to 5.
			mapView.getController().setCenter(mapView.getProjection().fromPixels(at.x + mapView.getWidth() / 2 - edge, at.y));
			Point near = mapView.getProjection().toPixels(markers.getItem(0).getPoint(), null);
			assertEquals(edge, near.x, 1);
			now = SystemClock.uptimeMillis();
			mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, near.x, near.y - 10, 0));
			mapView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, near.x, near.y - 10, 0));
			assertTrue(balloon.getX() >= 0);
			assertTrue(balloon.getX() + balloon.getMeasuredWidth() <= mapView.getWidth());
			// Refreshed because each recentring changes the projection.
			at = mapView.getProjection().toPixels(markers.getItem(0).getPoint(), null);
		}

		map.onOptionsItemSelected(new RoboMenuItem(R.id.clearMap));
		Launcher.settle();
		// Clearing the map deletes every victim row.
		assertEquals(0, victims().size());
	}

	@Test
	public void mapsLinkOfTheAlertMailHandedToTheMapAddsThatVictim() throws Exception {
		// The victim's phone mails its alert
		GreenMail server = new GreenMail(new ServerSetup(587, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		// A local SMTP server receives the alert mail the app's sender writes.
		server.start();
		String body;
		try {
			// The same token on both sides lets the sender log in.
			server.setUser(MailTest.ACCOUNT, MailTest.ACCOUNT, "token-bueno");
			MailTest.storeToken("gmailOauthToken", "token-bueno");
			StartAndWizardTest.prefs().edit().putString("myPhoneNumber", VICTIM).commit();
			AlertTest.addContact(1, "Yo", "Work: yo@example.com");
			new SendEmailAsyncTask(app).execute("40.4168,-3.7038&p=12&bat=80&vel=-1.00");
			Launcher.settle();
			body = GreenMailUtil.getBody(server.getReceivedMessages()[0]);
		} finally {
			// Stopped in finally, so a failed send does not leave the server running.
			server.stop();
		}
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(body.substring(body.indexOf("http://")).split("\\s")[0]));
		// Limiting resolution to this package checks that the manifest routes the link to the
		// balloon map.
		link.setPackage(app.getPackageName());
		assertEquals(MobSOSBalloonCustomMap2.class.getName(),
				app.getPackageManager().resolveActivity(link, 0).activityInfo.name);
		Launcher.open(link.setClassName(app, MobSOSBalloonCustomMap2.class.getName()));
		Launcher.settle();
		assertEquals("[Marta|" + VICTIM + "|40.4168,-3.7038|12|80|-1.00]", victims().toString());

		// A coordinate with another sign where its dot goes is refused, and the map still opens
		Launcher.open(new Intent(Intent.ACTION_VIEW, Uri.parse(link.getData().toString().replace("40.4168", "40x4168")))
				.setClassName(app, MobSOSBalloonCustomMap2.class.getName()));
		Launcher.settle();
		assertEquals(1, victims().size());
		Launcher.open(new Intent(app, MobSOSBalloonCustomMap2.class));
	}

	@Test
	public void olderMapsReadThePositionOfTheMessage() throws Exception {
		// Older format: a position after q= plus precision, battery and velocity.
		String message = "#SOS# ayuda http://maps.google.com/maps?q=40.41,-3.70&p=5&bat=80&vel=-1.00";
		Intent old = new Intent(app, SOSMapActivity.class).putExtra(SOSMapActivity.SMS_MESSAGE_EXTRA, message)
				.putExtra(SOSMapActivity.SMS_FROM_DISPLAY_NAME_EXTRA, "Marta");
		ActivityController<SOSMapActivity> sosScreen = Robolectric.buildActivity(SOSMapActivity.class, old).setup();
		// Left and come back to, then turned: the position is kept once
		sosScreen.pause().stop().restart().start().resume();
		sosScreen.recreate();
		SOSMapActivity sos = sosScreen.get();
		assertEquals("40.41,-3.70", StartAndWizardTest.prefs().getString("Marta", ""));
		assertEquals(1, ((MapView) sos.findViewById(R.id.mapview)).getOverlays().size());

		// Removed so the legacy screen's own write is what gets checked.
		StartAndWizardTest.prefs().edit().remove("Marta").commit();
		ActivityController<MobSOSBalloonCustomMap> legacyScreen = Robolectric.buildActivity(MobSOSBalloonCustomMap.class,
				new Intent(app, MobSOSBalloonCustomMap.class).putExtra(MobSOSBalloonCustomMap.SMS_MESSAGE_EXTRA, message)
						.putExtra(MobSOSBalloonCustomMap.SMS_FROM_DISPLAY_NAME_EXTRA, "Marta")).setup();
		MobSOSBalloonCustomMap legacy = legacyScreen.get();
		MapView legacyMap = (MapView) legacy.findViewById(R.id.mapview);
		assertEquals(1, ((CustomItemizedOverlay<?>) legacyMap.getOverlays().get(0)).size());
		legacyScreen.pause().resume();
		assertEquals("40.41,-3.70", StartAndWizardTest.prefs().getString("Marta", ""));
	}
}
