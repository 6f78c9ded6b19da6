package com.fg.persoslite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.fg.persoslite.fragments.LogsFragmentActivity;
import com.google.android.vending.licensing.PreferenceObfuscator;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MailTest {

	static final String ACCOUNT = "yo@gmail.com";
	/**
	 * Auth-token types the account holds tokens under; AccountManager hands the app a token only
	 * for the same type string.
	 */
	static final String TALK_SCOPE = "oauth2:https://www.googleapis.com/auth/googletalk";
	static final String MAIL_SCOPE = "oauth2:https://mail.google.com/";
	private GreenMail server;
	private Context app;

	@Before
	public void startServer() {
		app = RuntimeEnvironment.getApplication();
		// The port comes from a string resource, so a non-numeric value would throw
		// NumberFormatException here and no test would run.
		server = new GreenMail(new ServerSetup(Integer.parseInt(app.getString(R.string.googleSmtpPort)), "127.0.0.1",
				ServerSetup.PROTOCOL_SMTP));
		server.start();
		// "secreto" is the password the wizard test types second; tests that send with a token
		// call setUser again with the token as password.
		server.setUser(ACCOUNT, ACCOUNT, "secreto");
		StartAndWizardTest.setUp();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** The Google account and one scope's token (gmailOauthToken or gtalkOauthToken), as the app stores them. */
	static void storeToken(String key, String token) {
		// Both values go in before the single commit, so the app reads the account and the token
		// together.
		PreferenceObfuscator prefs = StartAndWizardTest.obfuscated();
		prefs.putString("gtalkAccount", ACCOUNT);
		prefs.putString(key, token);
		prefs.commit();
	}

	/** The phone's Google account, holding a token for the mail scope and one for the chat scope. */
	static void addGoogleAccount(String mailToken, String chatToken) {
		AccountManager am = AccountManager.get(RuntimeEnvironment.getApplication());
		// The account type is com.google, the type the app's account lookup is given here.
		Account account = new Account(ACCOUNT, "com.google");
		shadowOf(am).addAccount(account);
		am.setAuthToken(account, MAIL_SCOPE, mailToken);
		am.setAuthToken(account, TALK_SCOPE, chatToken);
	}

	/** The wizard's Google-account step: that account added and chosen. */
	static Wizard3OauthActivity chooseGoogleAccount(String mailToken, String chatToken) throws Exception {
		addGoogleAccount(mailToken, chatToken);
		// invalidateToken is stored false before the screen opens, as the log-mail test also does.
		StartAndWizardTest.prefs().edit().putBoolean("invalidateToken", false).commit();
		Wizard3OauthActivity wizard = Launcher.open(new Intent(RuntimeEnvironment.getApplication(), Wizard3OauthActivity.class));
		// The chooser lists the one added account, so item 0 picks it; settle lets the send
		// started by the choice finish.
		Launcher.click(wizard, "Elegir cuenta");
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Launcher.settle();
		return wizard;
	}

	/**
	 * Message text of the latest dialog, where the wizard shows send failures.
	 */
	private String errorShown() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void wizardTestMailArrivesAndAWrongPasswordIsRefused() throws Exception {
		// First a wrong password must fail with emailAuthenticationFailed and deliver nothing;
		// then the right one must deliver exactly one message with the wizard subject.
		Wizard3Activity wizard = Launcher.open(new Intent(app, Wizard3Activity.class));
		((EditText) wizard.findViewById(R.id.emailUsernameEditText)).setText("yo");
		((EditText) wizard.findViewById(R.id.emailPasswordEditText)).setText("malo");
		Launcher.click(wizard, "Siguiente");
		Launcher.settle();
		assertEquals(app.getString(R.string.emailAuthenticationFailed), errorShown());
		assertEquals(0, server.getReceivedMessages().length);

		((EditText) wizard.findViewById(R.id.emailPasswordEditText)).setText("secreto");
		Launcher.click(wizard, "Siguiente");
		Launcher.settle();
		MimeMessage[] got = server.getReceivedMessages();
		assertEquals(1, got.length);
		assertEquals(app.getString(R.string.wizardEmailSubject), got[0].getSubject());
		// The username typed without a domain is stored as the full ACCOUNT value.
		assertEquals(ACCOUNT, StartAndWizardTest.prefs().getString("emailUsernamePref", ""));
		assertEquals(Wizard5Activity.class.getName(), shadowOf(wizard).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void googleAccountTokenSendsTheTestMailAndABadTokenIsRefused() throws Exception {
		// The server now takes the token string as the password, so a login with token-bueno
		// succeeds and any other token fails.
		server.setUser(ACCOUNT, ACCOUNT, "token-bueno");
		Wizard3OauthActivity wizard = chooseGoogleAccount("token-bueno", "token-chat");
		assertEquals(1, server.getReceivedMessages().length);
		assertEquals(Wizard5Activity.class.getName(), shadowOf(wizard).getNextStartedActivity().getComponent().getClassName());
		assertEquals("token-chat", StartAndWizardTest.obfuscated().getString("gtalkOauthToken", null));

		// A mail token the server does not know makes the next send fail, so the message count
		// stays at 1.
		AccountManager.get(app).setAuthToken(new Account(ACCOUNT, "com.google"), MAIL_SCOPE, "token-caducado");
		Launcher.click(wizard, "Siguiente");
		Launcher.settle();
		assertEquals(app.getString(R.string.emailAuthenticationFailed), errorShown());
		assertEquals(1, server.getReceivedMessages().length);
	}

	@Test
	public void alertMailReachesEveryEmailContact() throws Exception {
		server.setUser(ACCOUNT, ACCOUNT, "token-bueno");
		storeToken("gmailOauthToken", "token-bueno");
		// The two contacts carry their addresses in different label formats, and both must receive
		// a mail: the count is 2.
		AlertTest.addContact(1, "Ana", "Work Email: ana@example.com");
		AlertTest.addContact(1, "Luis", "Home: luis@example.com");
		// The argument is the query appended to the map link in the body, position then p, bat and
		// vel values.
		new SendEmailAsyncTask(app).execute("40.4,-3.7&p=5&bat=90&vel=-1.00");
		Launcher.settle();
		MimeMessage[] got = server.getReceivedMessages();
		assertEquals(2, got.length);
		String body = GreenMailUtil.getBody(got[0]);
		assertTrue(body, body.contains("http://maps.google.com/maps?q=40.4,-3.7&p=5&bat=90&vel=-1.00"));
		// The log records the recipients line and the success line for the send.
		assertTrue(AlertTest.logs().contains(app.getString(R.string.logEmailRecipients) + " ana@example.com"));
		assertTrue(AlertTest.logs().contains(app.getString(R.string.logEmailSendSuccess)));
	}

	@Test
	public void logMailCarriesTheLogDatabase() throws Exception {
		server.setUser(ACCOUNT, ACCOUNT, "token-bueno");
		addGoogleAccount("token-bueno", "token-chat");
		// deactPassPref is the PIN the log screen asks for on opening.
		StartAndWizardTest.prefs().edit().putString("deactPassPref", "2468").putBoolean("invalidateToken", false).commit();
		// One log row is written so that the log database exists to be attached.
		LocationServiceWorker.writeLog(app, "una fila");

		// The screen goes while the log is being sent: the mail still leaves, and no dialog is shown on the gone screen
		ActivityController<LogsFragmentActivity> logs = Robolectric.buildActivity(LogsFragmentActivity.class,
				new Intent(app, LogsFragmentActivity.class)).setup();
		// The PIN dialog shown by setup; entering the stored PIN unlocks the screen.
		AlertDialog pin = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(pin).getView()).setText("2468");
		pin.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// The send-log action shows a chooser, and item 0 is the choice taken here.
		logs.get().onOptionsItemSelected(new RoboMenuItem(R.id.action_send_log));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		String sendingLog = app.getString(R.string.sendingLog);
		// The send runs off the main thread, so this polls for the sendingLog dialog up to 200
		// times, 10 ms apart, about 2 seconds in all.
		for (int i = 0; i < 200 && !sendingLog.contentEquals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()); i++) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
		AlertDialog sending = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(sendingLog, shadowOf(sending).getMessage().toString());
		// The screen is destroyed while sending; afterwards the same dialog must still be the
		// latest and not showing, so no new dialog appeared.
		logs.pause().stop().destroy();
		Launcher.settle();
		assertEquals(sending, ShadowAlertDialog.getLatestAlertDialog());
		assertFalse(sending.isShowing());
		MimeMessage[] got = server.getReceivedMessages();
		assertEquals(1, got.length);
		// The mail is a two-part multipart whose second part is the log database, named by
		// LogsDatabaseHelper.dbName.
		MimeMultipart parts = (MimeMultipart) got[0].getContent();
		assertEquals(2, parts.getCount());
		assertEquals(LogsDatabaseHelper.dbName, parts.getBodyPart(1).getFileName());
	}
}
