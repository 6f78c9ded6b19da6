/*
 * Wizard step where two checkboxes toggle the "captureVideoPref" and "recordAudio" preferences,
 * and each click writes the new value straight away. onResume reloads both boxes from the
 * preferences, defaulting to unchecked, so the screen always shows what is stored. next() goes on
 * to Wizard6Activity, while back() and the Back key go to Wizard2Activity. None of these finish
 * this activity, so it stays on the back stack.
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

public class Wizard5Activity extends Activity {
     
    
    private static final String TAG = "MobSOS - Wizard5Activity";
    public static String FROM_WIZARD = "FROM_WIZARD";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG, "onCreate");
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.wizard5);
		
		CheckBox capturarVideoCheckBox = (CheckBox)findViewById(R.id.capturarVideoCheckBox);
		capturarVideoCheckBox.setOnClickListener(new OnClickListener() {

			// The listener sees the state after the click, so the stored value always matches the
			// box.
			@Override
			public void onClick(View v) {
				CheckBox captureVideoCheckBox = (CheckBox)findViewById(R.id.capturarVideoCheckBox);
				if (captureVideoCheckBox.isChecked()){
					
					SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
					SharedPreferences.Editor e = appPrefs.edit();
					e.putBoolean("captureVideoPref", true);
					e.commit();
					
				}else{
					SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
					SharedPreferences.Editor e = appPrefs.edit();
					e.putBoolean("captureVideoPref", false);
					e.commit();
					
				}
				
			}
			
		});
		
		CheckBox capturarAudioCheckBox = (CheckBox)findViewById(R.id.capturarAudioCheckBox);
		capturarAudioCheckBox.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				CheckBox capturarAudioCheckBox = (CheckBox)findViewById(R.id.capturarAudioCheckBox);
				if (capturarAudioCheckBox.isChecked()){
					
					SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
					SharedPreferences.Editor e = appPrefs.edit();
					// The audio key is "recordAudio", without the "Pref" suffix the video key
					// uses, so code reading it must use this exact name.
					e.putBoolean("recordAudio", true);
					e.commit();
					
				}else{
					SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
					SharedPreferences.Editor e = appPrefs.edit();
					e.putBoolean("recordAudio", false);
					e.commit();
					
				}
				
			}
			
		});
		
		
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Log.i(TAG, "onResume");
		
		// Llenar el setting con lo que está guardado
		populateCheckboxes();
	}
	
	/**
	 * Missing keys read as false, so on a first visit both boxes start unchecked.
	 */
	private void populateCheckboxes(){
		SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		
		CheckBox capturarVideoCheckBox = (CheckBox)findViewById(R.id.capturarVideoCheckBox);
		CheckBox capturarAudioCheckBox = (CheckBox)findViewById(R.id.capturarAudioCheckBox);
		
		capturarVideoCheckBox.setChecked(appPrefs.getBoolean("captureVideoPref", false));
		capturarAudioCheckBox.setChecked(appPrefs.getBoolean("recordAudio", false));
	}
	
	/**
	 * Starts Wizard6Activity without finish(), so this screen stays below it.
	 */
	public void next(View v){
		Intent i = new Intent();
        i.setClass(getApplicationContext(), Wizard6Activity.class);
        startActivity(i);
	}
	
	public void back(View v){
		//No importa si email o XMPP mandamos a la pantalla anterior…
        Intent i = new Intent();
        i.setClass(getApplicationContext(), Wizard2Activity.class);
        startActivity(i);
	}

	/**
	 * super is not called, so Back does not close this screen. "sendEmailPref" and then
	 * "sendXmppPref" are read, and each of the three outcomes starts Wizard2Activity.
	 */
	@Override
	public void onBackPressed() {
		SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        if(appPrefs.getBoolean("sendEmailPref", false)){
        	Intent i = new Intent();
            i.setClass(getApplicationContext(), Wizard2Activity.class);
            startActivity(i);
        }else{
        	Intent i;
        	if (appPrefs.getBoolean("sendXmppPref", false)){
        		i = new Intent();
                i.setClass(getApplicationContext(), Wizard2Activity.class);
                startActivity(i);
        	}else{
        		i = new Intent();
                i.setClass(getApplicationContext(), Wizard2Activity.class);
                startActivity(i);
        	}
        }
	}
	
}
