package com.fg.persoslite.fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.ImageView;

import com.fg.persoslite.R;

/**
 * Alert channels: hosts MetodosDeAlertaFragment and stores the send…Pref booleans that the alert
 * reads (SMS, e-mail, chat, Facebook). Each image is drawn as a checkbox and toggles its key.
 */
public class MetodosDeAlertaFragmentActivity extends ActionBarActivity {

	private static final String TAG = "MobSOS - MetodosDeAlertaFragmentActivity";
	private static final String[] KEYS = { "sendSMSPref", "sendEmailPref", "sendXmppPref", "facebookAuthPref" };
	private static final int[] IDS = { R.id.sendSMSCheckbox, R.id.sendEmailCheckbox, R.id.sendXmppCheckbox,
			R.id.facebookCheckbox };

	private SharedPreferences prefs;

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
	}
}
