/*
 * One wizard step that reuses the alert-channel screen of MetodosDeAlertaFragmentActivity with its
 * own layout. Next leads to the PIN step and Back to the phone-number step.
 */
package com.fg.persoslite.fragments;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

import com.fg.persoslite.R;

/**
 * Wizard step after the phone number: the alert channels, then the PIN step.
 */
public class AsistenteMetodosDeAlertaFragmentActivity extends MetodosDeAlertaFragmentActivity {

	@Override
	protected int getLayoutId() {
		return R.layout.asistente_metodos_de_alerta_fragment_activity;
	}

	public void next(View view) {
		startActivity(new Intent(getApplicationContext(), AsistentePinFragmentActivity.class));
		// Each move calls finish, so earlier wizard steps do not pile up behind the new one.
		finish();
	}

	public void back(View view) {
		startActivity(new Intent(getApplicationContext(), AsistenteNumeroFragmentActivity.class));
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The hardware Back key goes to the previous wizard step instead of only closing this one.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			back(null);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
