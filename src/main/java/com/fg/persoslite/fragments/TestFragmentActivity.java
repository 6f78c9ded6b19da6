package com.fg.persoslite.fragments;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.Toast;

import com.fg.persoslite.R;
import com.fg.persoslite.SendSMSAsyncTask;

/**
 * Test of the alert: sends the SMS contacts an alert marked as a test, which their phones show
 * as a test notification.
 */
public class TestFragmentActivity extends ActionBarActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.test_fragment_activity);
	}

	public void sendTest(View view) {
		new SendSMSAsyncTask(getApplicationContext()).execute(getString(R.string.smsTestMessage));
		Toast.makeText(this, getString(R.string.remoteTrackingSMSSuccesfullyTested), Toast.LENGTH_SHORT).show();
	}
}
