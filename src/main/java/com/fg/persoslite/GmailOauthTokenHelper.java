package com.fg.persoslite;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.util.Log;

import com.google.android.vending.licensing.PreferenceObfuscator;

/**
 * Refreshes the stored Google mail token through AccountManager: the old one is invalidated, a
 * new one is asked for the stored account and kept obfuscated in the same preference. Each scope
 * keeps its own token, so the mail and chat sends never undo each other's.
 */
public class GmailOauthTokenHelper {

	private static final String TAG = "MobSOS - GmailOauthTokenHelper";

	protected String getScope() {
		return "oauth2:https://mail.google.com/";
	}

	protected String getTokenKey() {
		return "gmailOauthToken";
	}

	public void updateToken(Context context) {
		PreferenceObfuscator prefs = MailOAuth.credentials(context);
		String accountName = prefs.getString("gtalkAccount", null);
		if (accountName == null) {
			Log.w(TAG, "No Google account stored");
			return;
		}
		AccountManager am = AccountManager.get(context);
		am.invalidateAuthToken("com.google", prefs.getString(getTokenKey(), null));
		try {
			String token = am.blockingGetAuthToken(new Account(accountName, "com.google"), getScope(), true);
			if (token != null) {
				prefs.putString(getTokenKey(), token);
				prefs.commit();
			}
		} catch (Exception e) {
			Log.e(TAG, "Token refresh failed: " + e);
		}
	}
}
