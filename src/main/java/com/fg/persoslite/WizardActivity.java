package com.fg.persoslite;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings.Secure;
import android.util.Log;
import android.view.View;
import android.view.Window;

import com.fg.persoslite.fragments.AsistenteNumeroFragmentActivity;
import com.fg.persoslite.fragments.HomeFragmentActivity;
import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.Obfuscator;
import com.google.android.vending.licensing.PreferenceObfuscator;

public class WizardActivity extends Activity {
	 
	 private static final String TAG = "MobSOS - WizardActivity";
	 // Salt del ofuscador de preferencias
	 private static final byte[] SALT = new byte[] { 0, 0, 0, 0,
	     0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
	     0, 0, 0, 0 };    
	
	 private static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Vamos a revisar si es la primera vez que se inicia la aplicación.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // requestWindowFeature above must come before setContentView, which both branches below
        // call.
        Log.i(TAG, "onCreate");
        SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    	
        String deviceId = Secure.getString(getContentResolver(),
                Secure.ANDROID_ID); 
       	Obfuscator obfuscator = new AESObfuscator(SALT, getPackageName(), deviceId);
        PreferenceObfuscator f = new PreferenceObfuscator(appPrefs, obfuscator); 
        // A missing entry yields "", which never matches, so a first start shows first_wizard.
        if (!f.getString("previously_started", "").contentEquals("areYouReallyTryingToFuckMeMotherFucker?")){
        		//Primera vez: mostrar el asistente inicial
        		setContentView(R.layout.first_wizard);
        }else{
        	//Ya se inició antes
        	setContentView(R.layout.wizard);
        }
    	
        
    
    }
    
    @Override
	protected void onResume() {
		super.onResume();
		
		Log.e(TAG, "onResume");
		
	}
    
    
    /**
     * Layout button handler that begins the wizard and leaves this screen on the back stack.
     */
    public void next(View v){
        Intent i = new Intent();
        i.setClass(getApplicationContext(), AsistenteNumeroFragmentActivity.class);
        startActivity(i);
    }
    
    /**
     * Unlike next(), this finishes the screen after starting the home screen, so it is removed
     * from the back stack.
     */
    public void goHome(View v){
    	Intent i = new Intent();
        i.setClass(getApplicationContext(), HomeFragmentActivity.class);
        startActivity(i);
        this.finish();
    }
      
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.i(TAG, "onDestroy");
	}
	
}
