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
import java.util.List;
import java.util.Properties;

/**
 * Gmail through SMTP with XOAUTH2: the Google account and its token are the ones the app stored
 * (obfuscated "gtalkAccount" / "gmailOauthToken", the mail-scope token).
 */
public class MailOAuth extends Mail {

	private static final String TAG = "MobSOS - MailOAuth";
	static final byte[] SALT = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

	private final Context mContext;

	public MailOAuth(Context context) {
		super(context.getString(R.string.googleSmtpHost), context.getString(R.string.googleSmtpPort), null, null);
		mContext = context;
	}

	static PreferenceObfuscator credentials(Context context) {
		String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		return new PreferenceObfuscator(PreferenceManager.getDefaultSharedPreferences(context),
				new AESObfuscator(SALT, context.getPackageName(), deviceId));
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

	/** Mails a file of evidence to every e-mail (type 1) contact, in the background, when e-mail is a chosen channel. */
	static void sendToEmailContacts(final Context context, final String filename) {
		if (!PreferenceManager.getDefaultSharedPreferences(context).getBoolean("sendEmailPref", false)) {
			return;
		}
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

	@Override
	protected Properties smtpProperties() {
		Properties props = super.smtpProperties();
		props.put("mail.smtp.auth.mechanisms", "XOAUTH2");
		return props;
	}

	/** Sends as the stored Google account, its token standing in for the password. */
	@Override
	public boolean send() throws Exception {
		PreferenceObfuscator prefs = credentials(mContext);
		user = prefs.getString("gtalkAccount", null);
		pass = prefs.getString("gmailOauthToken", null);
		if (user == null || pass == null) {
			throw new IllegalStateException("AuthenticationFailedException: no Google account or token");
		}
		Log.i(TAG, "Sending mail as " + user);
		return super.send();
	}
}
