package com.fg.persoslite;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.PreferenceObfuscator;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * Gmail through SMTP with XOAUTH2: the Google account and its token are the ones the app stored
 * (obfuscated "gtalkAccount" / "gtalkOauthToken").
 */
public class MailOAuth {

	private static final String TAG = "MobSOS - MailOAuth";
	static final byte[] SALT = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

	private final Context mContext;
	private String[] to;
	private String subject;
	private String body;
	private final List<String> attachments = new ArrayList<String>();

	public MailOAuth(Context context) {
		mContext = context;
	}

	static PreferenceObfuscator credentials(Context context) {
		String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		return new PreferenceObfuscator(PreferenceManager.getDefaultSharedPreferences(context),
				new AESObfuscator(SALT, context.getPackageName(), deviceId));
	}

	public void setTo(String[] to) {
		this.to = to;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public void addAttachment(String filename) {
		attachments.add(filename);
	}

	/** Sends a mail to the account itself (the wizard's test mail). */
	public boolean sendMail(String subject, String body, String account) throws Exception {
		setTo(new String[] { account });
		setSubject(subject);
		setBody(body);
		return send();
	}

	/** Mails a file of evidence to every e-mail (type 1) contact, in the background. */
	static void sendToEmailContacts(final Context context, final String filename) {
		AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
			public void run() {
				SQLiteDatabase db = new DatabaseHelper(context).getWritableDatabase();
				Cursor c = db.query(DatabaseHelper.contactsTable, null, "ContactType = ?", new String[] { "1" }, null, null, null);
				List<String> to = new ArrayList<String>();
				while (c.moveToNext()) {
					String data = c.getString(c.getColumnIndex(DatabaseHelper.colData));
					to.add(data.substring(data.indexOf(": ") + 2));
				}
				c.close();
				db.close();
				if (to.isEmpty()) {
					return;
				}
				new GmailOauthTokenHelper().updateToken(context);
				MailOAuth mail = new MailOAuth(context);
				mail.setTo(to.toArray(new String[to.size()]));
				mail.setSubject(context.getString(R.string.alertEmailSubject));
				mail.setBody(new File(filename).getName());
				mail.addAttachment(filename);
				try {
					mail.send();
					LocationServiceWorker.writeLog(context, context.getString(R.string.logEmailSendSuccess) + " " + new File(filename).getName());
				} catch (Exception e) {
					LocationServiceWorker.writeLog(context, context.getString(R.string.logEmailSendError) + " " + e);
				}
			}
		});
	}

	public boolean send() throws Exception {
		PreferenceObfuscator prefs = credentials(mContext);
		String user = prefs.getString("gtalkAccount", null);
		String token = prefs.getString("gtalkOauthToken", null);
		if (user == null || token == null) {
			throw new IllegalStateException("AuthenticationFailedException: no Google account or token");
		}
		String host = mContext.getString(R.string.googleSmtpHost);
		String port = mContext.getString(R.string.googleSmtpPort);
		Properties props = Mail.smtpProperties(host, port);
		props.put("mail.smtp.auth.mechanisms", "XOAUTH2");
		Session session = Session.getInstance(props);

		MimeMessage msg = new MimeMessage(session);
		msg.setFrom(new InternetAddress(user));
		InternetAddress[] addresses = new InternetAddress[to.length];
		for (int i = 0; i < to.length; i++) {
			addresses[i] = new InternetAddress(to[i]);
		}
		msg.setRecipients(Message.RecipientType.TO, addresses);
		msg.setSubject(subject);
		msg.setSentDate(new Date());
		Multipart multipart = new MimeMultipart();
		MimeBodyPart text = new MimeBodyPart();
		text.setText(body);
		multipart.addBodyPart(text);
		for (String filename : attachments) {
			MimeBodyPart attachment = new MimeBodyPart();
			attachment.attachFile(new File(filename));
			multipart.addBodyPart(attachment);
		}
		msg.setContent(multipart);

		Log.i(TAG, "Sending mail as " + user + " to " + to.length + " recipients");
		Transport transport = session.getTransport("smtp");
		try {
			transport.connect(host, Integer.parseInt(port), user, token);
			transport.sendMessage(msg, msg.getAllRecipients());
		} finally {
			transport.close();
		}
		return true;
	}
}
