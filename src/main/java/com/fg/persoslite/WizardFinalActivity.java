/*
 * Shows the closing wizard layout, whose next button opens EditContactsActivity without finishing
 * this screen.
 */
package com.fg.persoslite;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;

public class WizardFinalActivity extends Activity {
     
    
    private static final String TAG = "MobSOS - WizardFinalActivity";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG, "onCreate");
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.wizardfinal);
	}
	
	public void next(View v){
		Intent i = new Intent();
		i.setClass(getApplicationContext(), EditContactsActivity.class);
		startActivity(i);
	}
	
}
