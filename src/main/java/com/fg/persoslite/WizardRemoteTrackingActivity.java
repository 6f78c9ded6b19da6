/*
 * Wizard step with a single checkbox bound to the "remoteActivationPref" preference. Each click
 * stores the box's new state, and onResume reloads it, showing it unchecked when the key is
 * absent. next() moves on to Wizard6Activity, while back() and the Back key both open
 * Wizard5Activity. None of these finish this screen, so it remains on the back stack.
 */
package com.fg.persoslite;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.CheckBox;

public class WizardRemoteTrackingActivity extends Activity {
     
    
    private static final String TAG = "MobSOS - WizardRemoteTrackingActivity";
    public static String FROM_WIZARD = "FROM_WIZARD";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG, "onCreate");
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.wizard_remote_tracking);
		
		CheckBox remoteTrackingCheckBox = (CheckBox)findViewById(R.id.remoteTrackingCheckBox);
		remoteTrackingCheckBox.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				CheckBox remoteTrackingCheckBox = (CheckBox)findViewById(R.id.remoteTrackingCheckBox);
				// isChecked() already gives the post-click state, so true means the user just
				// turned it on.
				if (remoteTrackingCheckBox.isChecked()){
					
					SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
					SharedPreferences.Editor e = appPrefs.edit();
					e.putBoolean("remoteActivationPref", true);
					e.commit();
					
				}else{
					SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
					SharedPreferences.Editor e = appPrefs.edit();
					e.putBoolean("remoteActivationPref", false);
					e.commit();
					
				}
				
			}
			
		});
		
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		Log.i(TAG, "onResume");
		// Reloading on each resume keeps the box in step with the stored value after returning
		// from other screens.
		populateCheckboxes();
	}
	
	private void populateCheckboxes(){
		SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		
		CheckBox remoteTrackingCheckBox = (CheckBox)findViewById(R.id.remoteTrackingCheckBox);
		
		remoteTrackingCheckBox.setChecked(appPrefs.getBoolean("remoteActivationPref", false));
	}
	
	public void next(View v){
		Intent i = new Intent();
        i.setClass(getApplicationContext(), Wizard6Activity.class);
        startActivity(i);
	}
	
	public void back(View v){
		//Vuelve al wizard 5
		Intent i = new Intent();
        i.setClass(getApplicationContext(), Wizard5Activity.class);
        startActivity(i);
	}

	/**
	 * super is not called, so Back opens Wizard5Activity instead of closing this screen.
	 */
	@Override
	public void onBackPressed() {
		Intent i = new Intent();
        i.setClass(getApplicationContext(), Wizard5Activity.class);
        startActivity(i);
	}
	
}
