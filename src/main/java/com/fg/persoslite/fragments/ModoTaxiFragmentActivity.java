package com.fg.persoslite.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;

import com.fg.persoslite.R;
import com.fg.persoslite.TaxiModeActivity;

/**
 * Taxi mode from the home screen: hosts ModoTaxiFragment, whose button opens the taxi form.
 */
public class ModoTaxiFragmentActivity extends ActionBarActivity {

	private static final String TAG = "MobSOS - ModoTaxiFragmentActivity";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.modo_taxi_fragment_activity);
	}

	public void taxiForm(View view) {
		startActivity(new Intent(getApplicationContext(), TaxiModeActivity.class));
	}
}
