/*
 * Collects a deactivation PIN typed twice and stores it as "deactPassPref" once it passes three
 * checks in order: both fields are non-empty, both are at least four characters long, and the two
 * are identical. Each failed check shows its own long toast and keeps the user on this screen. A
 * valid PIN leads on to Wizard4Activity. back() and the Back key choose between Wizard5Activity
 * and Wizard2Activity from the email and XMPP sending preferences.
 */
package com.fg.persoslite;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

public class Wizard6Activity extends Activity {
     
    
    private static final String TAG = "MobSOS - Wizard6Activity";
    public static String FROM_WIZARD = "FROM_WIZARD";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG, "onCreate");
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.wizard6);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Log.i(TAG, "onResume");
	}
	
	
	
	public void next(View v){
		EditText deactivationPinEditText = (EditText)findViewById(R.id.deactivationPinEditText);
		EditText deactivationPinConfirmEditText = (EditText)findViewById(R.id.deactivationPinConfirmEditText);
		// Emptiness is tested first, so an empty field gets the empty message rather than the
		// too-short one.
		if (!(deactivationPinEditText.getText().toString()).contentEquals("") && !(deactivationPinConfirmEditText.getText().toString()).contentEquals("")){
			
			// Lengths are checked before the texts are compared. For example, "123" and "1234"
			// gives the too-short message, not the mismatch one.
			if ((deactivationPinEditText.getText().toString().length()<4) || (deactivationPinConfirmEditText.getText().toString().length()<4)){
				Toast.makeText(getApplicationContext(), 
						getApplicationContext().getString(R.string.deactivationPinTooShort), 
			    		Toast.LENGTH_LONG).show();
				
			}else{
				// contentEquals is an exact, case-sensitive comparison of the two texts.
				if (!deactivationPinEditText.getText().toString().contentEquals(deactivationPinConfirmEditText.getText().toString())){
					Toast.makeText(getApplicationContext(), 
							getApplicationContext().getString(R.string.deactivationPinDoesntMatch), 
				    		Toast.LENGTH_LONG).show();
					
				}else{	
					SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
					SharedPreferences.Editor e = appPrefs.edit();
					// The first field's text is saved; by this point it equals the confirmation.
					e.putString("deactPassPref", deactivationPinEditText.getText().toString());
					e.commit();
					
					Intent i = new Intent();
					i.setClass(getApplicationContext(), Wizard4Activity.class);
					// Started without finish(), so this screen stays on the back stack.
					startActivity(i);
				}
			}
		}else{
			Toast.makeText(getApplicationContext(), 
					getApplicationContext().getString(R.string.deactivationPinCannotBeEmpty), 
		    		Toast.LENGTH_LONG).show();
		}
	}
	
	public void back(View v){
		SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        
        // Wizard5Activity is revisited only when email or XMPP sending is on; otherwise the user
        // goes to Wizard2Activity.
        if(appPrefs.getBoolean("sendEmailPref", false) || appPrefs.getBoolean("sendXmppPref", false) ){
        	//Para el wizard 5
        	Intent i = new Intent();
    		i.setClass(getApplicationContext(), Wizard5Activity.class);
    		startActivity(i);
        }else{
        	Intent i = new Intent();
            i.setClass(getApplicationContext(), Wizard2Activity.class);
            startActivity(i);
        }
        
        
	}

	/**
	 * Same routing as back(). super is not called, so Back does not close this screen.
	 */
	@Override
	public void onBackPressed() {
		SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        if(appPrefs.getBoolean("sendEmailPref", false) || appPrefs.getBoolean("sendXmppPref", false) ){
        	//Para el wizard 5
        	Intent i = new Intent();
    		i.setClass(getApplicationContext(), Wizard5Activity.class);
    		startActivity(i);
        }else{
        	Intent i = new Intent();
            i.setClass(getApplicationContext(), Wizard2Activity.class);
            startActivity(i);
        }
	}
	
}
