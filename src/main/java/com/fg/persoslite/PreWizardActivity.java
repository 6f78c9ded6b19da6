package com.fg.persoslite;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

/**
 * First-run introduction shown once after the splash; its button opens the configuration wizard.
 */
public class PreWizardActivity extends Activity {

	private static final String TAG = "MobSOS - PreWizardActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG, "onCreate");
		setContentView(R.layout.pre_wizard);
	}

	public void next(View view) {
		Intent intent = new Intent();
		intent.setClass(this, WizardActivity.class);
		startActivity(intent);
		finish();
	}
}
