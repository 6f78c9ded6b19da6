package com.fg.persoslite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.widget.EditText;

import com.fg.persoslite.fragments.AntiRoboFragmentActivity;
import com.fg.persoslite.fragments.ConsultaDePosicionFragmentActivity;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.xmpp.ChatServer;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {

	static final String FRIEND = "amigo@gmail.com";
	static final String FRIEND2 = "amiga@gmail.com";
	private ChatServer server;
	private GreenMail mail;
	private XMPPConnection friend;
	private final List<String> received = new CopyOnWriteArrayList<String>();
	private final List<String> received2 = new CopyOnWriteArrayList<String>();
	private Context app;

	@Before
	public void connectTheFriend() throws Exception {
		app = RuntimeEnvironment.getApplication();
		server = new ChatServer("gmail.com");
		server.addToken(MailTest.ACCOUNT, "token-bueno");
		server.addToken(FRIEND, "token-amigo");
		server.addToken(FRIEND2, "token-amiga");
		server.start(5222);
		friend = connect(FRIEND, "token-amigo", received);
		mail = new GreenMail(new ServerSetup(587, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		mail.start();
		mail.setUser(MailTest.ACCOUNT, MailTest.ACCOUNT, "token-correo");
		StartAndWizardTest.setUp();
	}

	private static XMPPConnection connect(String user, String token, final List<String> into) throws Exception {
		ConnectionConfiguration conf = new ConnectionConfiguration("talk.google.com", 5222, "gmail.com");
		XMPPConnection connection = new XMPPConnection(conf);
		SASLAuthentication.registerSASLMechanism("X-OAUTH2", SASLGTalkOauthMechanism.class);
		SASLAuthentication.supportSASLMechanism("X-OAUTH2", 0);
		connection.connect();
		connection.login(user, token);
		connection.addPacketListener(new PacketListener() {
			public void processPacket(Packet packet) {
				into.add(packet.getFrom() + "|" + ((Message) packet).getBody());
			}
		}, new PacketTypeFilter(Message.class));
		return connection;
	}

	@After
	public void stop() throws Exception {
		friend.disconnect();
		mail.stop();
		server.stop();
	}

	private void awaitMessages(int n) throws Exception {
		for (int i = 0; i < 100 && received.size() < n; i++) {
			Launcher.settle();
			Thread.sleep(50);
		}
		Launcher.settle();
	}

	/** Waits until only the friends' own chat connections are still open, and returns how many are. */
	private static int openConnections(int friends) throws InterruptedException {
		int open = Integer.MAX_VALUE;
		for (int i = 0; i < 100 && open > friends; i++) {
			open = Launcher.liveThreads("Smack Packet Reader");
			Thread.sleep(50);
		}
		return open;
	}

	private void fill(Activity screen, String to, String pin) {
		((EditText) screen.findViewById(R.id.remoteTrackingClientNumberEditText)).setText(to);
		((EditText) screen.findViewById(R.id.remoteTrackingClientPinEditText)).setText(pin);
	}

	@Test
	public void alertReachesEveryMailAndChatContactEachWithItsScopesToken() throws Exception {
		XMPPConnection friend2 = connect(FRIEND2, "token-amiga", received2);
		try {
			MailTest.chooseGoogleAccount("token-correo", "token-bueno");
			AlertTest.addContact(1, "Ana", "Work: ana@example.com");
			AlertTest.addContact(1, "Luis", "Home: luis@example.com");
			AlertTest.addContact(2, "Amigo", "Gtalk: " + FRIEND);
			AlertTest.addContact(2, "Amiga", "Gtalk: " + FRIEND2);
			StartAndWizardTest.prefs().edit().putBoolean("sendSMSPref", true).putBoolean("sendEmailPref", true)
					.putBoolean("sendXmppPref", true).putBoolean("facebookAuthPref", true).putBoolean("gpsPref", true).commit();
			shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

			Device device = new Device();
			app.startService(new Intent(app, LocationServiceWorker.class));
			device.run();
			AlertTest.fix(40.4168, -3.7038);
			device.run();
			for (int i = 0; i < 200 && (received.size() + received2.size() < 4 || mail.getReceivedMessages().length < 5); i++) {
				Launcher.settle();
				Thread.sleep(50);
			}
			assertEquals(5, mail.getReceivedMessages().length);
			String link = app.getString(R.string.smsPrefix) + app.getString(R.string.alert_message_default)
					+ " http://maps.google.com/maps?q=40.4168,-3.7038&p=12&bat=";
			for (List<String> got : Arrays.asList(received, received2)) {
				assertEquals(got.toString(), 2, got.size());
				assertEquals(app.getString(R.string.smsInitialMessage), got.get(0).split("\\|", 2)[1]);
				assertTrue(got.get(1), got.get(1).split("\\|", 2)[1].startsWith(link));
			}
		} finally {
			friend2.disconnect();
		}
	}

	@Test
	public void antiTheftAndPositionQueryReachTheChatContact() throws Exception {
		MailTest.chooseGoogleAccount("token-correo", "token-bueno");
		assertEquals(app.getString(R.string.wizardEmailSubject), mail.getReceivedMessages()[0].getSubject());
		AntiRoboFragmentActivity antiRobo = Launcher.open(new Intent(app, AntiRoboFragmentActivity.class));
		antiRobo.findViewById(R.id.iPhoneRadioButton).performClick();
		fill(antiRobo, FRIEND, "2468");
		Launcher.click(antiRobo, "Enviar");
		awaitMessages(1);
		assertEquals(MailTest.ACCOUNT + "/Smack|" + app.getString(R.string.remoteActivationSMSPrefix) + "2468", received.get(0));

		ConsultaDePosicionFragmentActivity consulta = Launcher.open(new Intent(app, ConsultaDePosicionFragmentActivity.class));
		consulta.findViewById(R.id.iPhoneRadioButton).performClick();
		fill(consulta, FRIEND, "2468");
		Launcher.click(consulta, "Enviar");
		awaitMessages(2);
		assertEquals(app.getString(R.string.remoteActivationSMSPrefix) + "2468" + app.getString(R.string.remoteTrackingOneTimeSuffix),
				received.get(1).split("\\|")[1]);
		assertEquals("each screen closes its chat connection", 1, openConnections(1));
	}

	@Test
	public void remoteMenuScreensSendByChat() throws Exception {
		MailTest.chooseGoogleAccount("token-correo", "token-bueno");
		RemoteActivationClientActivity activation = Launcher.open(new Intent(app, RemoteActivationClientActivity.class)
				.putExtra(EditContactsActivity.CONTACT_TYPE, 1));
		((EditText) activation.findViewById(R.id.remoteTrackingClientEmailEditText)).setText(FRIEND);
		((EditText) activation.findViewById(R.id.remoteTrackingClientPinEditText)).setText("2468");
		Launcher.click(activation, "Enviar");
		awaitMessages(1);

		RemoteTrackingClientActivity tracking = Launcher.open(new Intent(app, RemoteTrackingClientActivity.class)
				.putExtra(EditContactsActivity.CONTACT_TYPE, 1));
		((EditText) tracking.findViewById(R.id.remoteTrackingClientEmailEditText)).setText(FRIEND);
		((EditText) tracking.findViewById(R.id.remoteTrackingClientPinEditText)).setText("2468");
		Launcher.click(tracking, "Enviar");
		awaitMessages(2);
		assertEquals("[" + app.getString(R.string.remoteActivationSMSPrefix) + "2468, "
				+ app.getString(R.string.remoteActivationSMSPrefix) + "2468" + app.getString(R.string.remoteTrackingOneTimeSuffix) + "]",
				"[" + received.get(0).split("\\|")[1] + ", " + received.get(1).split("\\|")[1] + "]");
		assertEquals("each screen closes its chat connection", 1, openConnections(1));
	}

	@Test
	public void aWrongTokenIsRefusedAndNoTokenAsksForOne() throws Exception {
		AntiRoboFragmentActivity antiRobo = Launcher.open(new Intent(app, AntiRoboFragmentActivity.class));
		antiRobo.findViewById(R.id.iPhoneRadioButton).performClick();
		fill(antiRobo, FRIEND, "2468");
		Launcher.click(antiRobo, "Enviar");
		assertEquals(app.getString(R.string.setGtalkTokenFirst), ShadowToast.getTextOfLatestToast());

		MailTest.chooseGoogleAccount("token-correo", "token-robado");
		Launcher.click(antiRobo, "Enviar");
		String sending = app.getString(R.string.remoteTrackingSendingSMSProgressDialog);
		for (int i = 0; i < 100 && sending.contentEquals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()); i++) {
			Launcher.settle();
			Thread.sleep(50);
		}
		// The screen shows the login refusal as the chat library words it
		String shown = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		assertTrue(shown, shown.contains("X-OAUTH2 failed"));
		assertEquals(0, received.size());
	}
}
