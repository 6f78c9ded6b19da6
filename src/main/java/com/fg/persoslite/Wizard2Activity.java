package com.fg.persoslite;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;

/**
 * Alert-methods step of the first wizard chain: SMS, e-mail and chat. Next goes to the e-mail
 * step when e-mail is chosen (the Google-account form when the phone has a Google account), to
 * the capture step when only chat is, and to the PIN step otherwise.
 */
public class Wizard2Activity extends Activity {

	private static final String TAG = "MobSOS - Wizard2Activity";
	private SharedPreferences prefs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wizard2);
		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
	}

	@Override
	protected void onResume() {
		super.onResume();
		((CheckBox) findViewById(R.id.sendSMSCheckBox)).setChecked(prefs.getBoolean("sendSMSPref", false));
		((CheckBox) findViewById(R.id.sendEmailCheckBox)).setChecked(prefs.getBoolean("sendEmailPref", false));
		((CheckBox) findViewById(R.id.sendXmppCheckBox)).setChecked(prefs.getBoolean("sendXmppPref", false));
	}

	public void next(View view) {
		boolean email = ((CheckBox) findViewById(R.id.sendEmailCheckBox)).isChecked();
		boolean xmpp = ((CheckBox) findViewById(R.id.sendXmppCheckBox)).isChecked();
		prefs.edit().putBoolean("sendSMSPref", ((CheckBox) findViewById(R.id.sendSMSCheckBox)).isChecked())
				.putBoolean("sendEmailPref", email).putBoolean("sendXmppPref", xmpp).commit();
		Class<?> nextStep;
		if (email) {
			nextStep = AccountManager.get(this).getAccountsByType("com.google").length > 0
					? Wizard3OauthActivity.class : Wizard3Activity.class;
		} else if (xmpp) {
			nextStep = Wizard5Activity.class;
		} else {
			nextStep = Wizard6Activity.class;
		}
		startActivity(new Intent(getApplicationContext(), nextStep));
	}

	public void back(View view) {
		startActivity(new Intent(getApplicationContext(), WizardActivity.class));
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			back(null);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
