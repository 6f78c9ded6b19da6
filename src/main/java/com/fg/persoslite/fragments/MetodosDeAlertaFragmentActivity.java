package com.fg.persoslite.fragments;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.fg.persoslite.R;

/**
 * Alert channels: hosts MetodosDeAlertaFragment and stores the send…Pref booleans that the alert
 * reads (SMS, e-mail, chat, Facebook). Each image is drawn as a checkbox and toggles its key;
 * Facebook, as Preferences does it, also logs in through the SDK or logs out.
 */
public class MetodosDeAlertaFragmentActivity extends ActionBarActivity {

	private static final String TAG = "MobSOS - MetodosDeAlertaFragmentActivity";
	private static final String[] KEYS = { "sendSMSPref", "sendEmailPref", "sendXmppPref", "facebookAuthPref" };
	private static final int[] IDS = { R.id.sendSMSCheckbox, R.id.sendEmailCheckbox, R.id.sendXmppCheckbox,
			R.id.facebookCheckbox };

	private SharedPreferences prefs;
	private final Facebook facebook = new Facebook("YOUR_FACEBOOK_APP_ID");

	protected int getLayoutId() {
		return R.layout.metodos_de_alerta_fragment_activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getLayoutId());
		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
	}

	@Override
	protected void onResume() {
		super.onResume();
		draw();
	}

	private void draw() {
		for (int i = 0; i < KEYS.length; i++) {
			((ImageView) findViewById(IDS[i])).setImageResource(
					prefs.getBoolean(KEYS[i], false) ? R.drawable.checkbox_on : R.drawable.checkbox_off);
		}
	}

	private void toggle(View v, String key) {
		boolean isChecked = !prefs.getBoolean(key, false);
		prefs.edit().putBoolean(key, isChecked).commit();
		((ImageView) v).setImageResource(isChecked ? R.drawable.checkbox_on : R.drawable.checkbox_off);
	}

	public void sendSMSCheckbox(View v) {
		toggle(v, KEYS[0]);
	}

	public void sendEmailCheckbox(View v) {
		toggle(v, KEYS[1]);
	}

	public void sendXmppCheckbox(View v) {
		toggle(v, KEYS[2]);
	}

	public void facebookCheckbox(View v) {
		toggle(v, KEYS[3]);
		if (prefs.getBoolean(KEYS[3], false)) {
			// A stored session that has not expired is kept; otherwise the SDK asks for a login
			String accessToken = prefs.getString("facebook_access_token", null);
			long expires = prefs.getLong("facebook_access_expires", 0);
			if (accessToken != null) {
				facebook.setAccessToken(accessToken);
			}
			if (expires != 0) {
				facebook.setAccessExpires(expires);
			}
			if (!facebook.isSessionValid()) {
				facebook.authorize(this, new String[] { "publish_stream" }, new Facebook.DialogListener() {
					public void onComplete(Bundle values) {
						prefs.edit().putString("facebook_access_token", facebook.getAccessToken())
								.putLong("facebook_access_expires", facebook.getAccessExpires()).commit();
					}

					public void onFacebookError(FacebookError error) {
						failed("onFacebookError " + error);
					}

					public void onError(DialogError e) {
						failed("onError " + e);
					}

					public void onCancel() {
						failed("onCancel");
					}
				});
			}
		} else {
			try {
				facebook.logout(getApplicationContext());
			} catch (Exception e) {
				Log.e(TAG, "Facebook logout: " + e);
			}
			prefs.edit().putString("facebook_access_token", null).putLong("facebook_access_expires", 0).commit();
		}
	}

	/** The login did not end with a session: the box goes back off. */
	private void failed(String why) {
		Log.i(TAG, "Facebook Authorize - " + why);
		prefs.edit().putBoolean(KEYS[3], false).commit();
		draw();
	}

	/** The SDK's login screen hands its result back here, and on to the authorisation's listener. */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		facebook.authorizeCallback(requestCode, resultCode, data);
	}
}
