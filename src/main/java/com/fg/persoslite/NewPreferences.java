/*
 * Main settings screen with a password-protected way to stop an active alarm, plus an about
 * dialog. onCreate loads the preference XML, sets the list background and wires click listeners on
 * the stop and about entries. The stop entry opens a password dialog; when the typed text equals
 * the stored deactivation password, four alarm-related services are stopped and any alarm pointing
 * at VideoCaptureActivity2 is cancelled, otherwise a toast reports the wrong password.
 */
package com.fg.persoslite;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.Log;
import android.widget.EditText;
import android.widget.Toast;

public class NewPreferences extends PreferenceActivity {
	private static final String TAG = "MobSOS - NewPreferences";
	/**
	 * Fallback deactivation password from resources, filled in onCreate and read later by the
	 * dialog callback when no "deactPassPref" is stored.
	 */
	private String defaultPassword;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		defaultPassword = getString(R.string.stopPanicDefaultPassword);
		
		addPreferencesFromResource(R.xml.new_preferences);
		getListView().setBackgroundResource(R.drawable.persos_background2);
		// Fix the ugly black background flash
		getListView().setCacheColorHint(Color.TRANSPARENT);
		
		Preference configurationWizardPref = findPreference("configurationWizardPref");
		configurationWizardPref.setOnPreferenceClickListener(new OnPreferenceClickListener(){

			@Override
			public boolean onPreferenceClick(Preference preference) {
				return true;
			}
			
		});
		
		Preference stopPref = findPreference("stopPref");
		stopPref.setOnPreferenceClickListener(new OnPreferenceClickListener(){

			@Override
			public boolean onPreferenceClick(Preference preference) {
				stopPanic();
				
				return true;
			}
			
		});
		
		Preference aboutPref = findPreference("aboutPref");
		aboutPref.setOnPreferenceClickListener(new OnPreferenceClickListener(){

			@Override
			public boolean onPreferenceClick(Preference preference) {
				showAbout();
				return true;
			}
			
		});  
	}
	
	/**
	 * Non-cancelable dialog with the about text; its button reuses the OK label of the stop dialog
	 * and just dismisses it.
	 */
	private void showAbout()
	{
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.about_text)
		.setCancelable(false)
		.setPositiveButton(getString(R.string.stopPanicDialogOkButton), new DialogInterface.OnClickListener() {
		    public void onClick(final DialogInterface dialog, final int id) {
		    	dialog.dismiss();
		    }
		});
		builder.show();
	}
	
	private void stopPanic()
	{
		final AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle(getString(R.string.stopPanicDialogTitle));
		alert.setMessage(getString(R.string.stopPanicDialogMessage));

		// Set an EditText view to get user input 
		final EditText input = new EditText(this);
		// The password variation masks the typed characters.
		input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		input.requestFocus();
		alert.setView(input);

		alert.setPositiveButton(getString(R.string.stopPanicDialogOkButton), new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
		  final String value = input.getText().toString();
		  
		  final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		  // The check compares exact characters, so case and spaces matter; with no stored
		  // password the resource default read in onCreate applies.
		  final String deactPass = prefs.getString("deactPassPref", defaultPassword);
		  
		  if (deactPass.contentEquals(value))
		  {
			  Log.i(TAG, "MobSOSActivity: pass de desactivacion correcto, parando servicios");
			  Toast.makeText(getApplicationContext(), getString(R.string.passCorrecto),
					  		Toast.LENGTH_SHORT).show();
			  
			  final Intent geoFencingServiceIntent = new Intent(NewPreferences.this, GeoFencingService.class);
			  // stopService returns false when the service is not running, so a failed stop is
			  // only logged as a warning and the remaining services are still stopped.
			  if (stopService(geoFencingServiceIntent))
			  {
				  Log.i(TAG, "GeoFencingService succesfully stopped");
			  }
			  else
			  {
					Log.w(TAG, "Couldn't stop GeoFencingService. Is it running?");
			  }
			  
			  final Intent locationServiceIntent = new Intent(NewPreferences.this, LocationServiceWorker.class);
			  if (stopService(locationServiceIntent))
			  {
				  Log.i(TAG, "LocationServiceWorker succesfully stopped");
			  }
			  else
			  {
					Log.w(TAG, "Couldn't stop LocationServiceWorker. Is it running?");
			  }
			  
			  final Intent audioServiceIntent = new Intent(NewPreferences.this, AudioCaptureService.class);
			  if (stopService(audioServiceIntent))
			  {
				  Log.i(TAG, "AudioCaptureService succesfully stopped");
			  }
			  else
			  {
					Log.w(TAG, "Couldn't stop AudioCaptureService. Is it running?");
			  }
			  
			  final Intent alarmServiceIntent = new Intent(NewPreferences.this, AlarmService.class);
			  if (stopService(alarmServiceIntent))
			  {
				  Log.i(TAG, "AlarmService succesfully stopped");
			  }
			  else
			  {
					Log.w(TAG, "Couldn't stop AlarmService. Is it running?");
			  }
			  
			  final Intent alarmIntent = new Intent(getApplicationContext(), VideoCaptureActivity2.class);
			  // A PendingIntent made from an equal intent with request code 0 matches any made
			  // earlier that way, so cancel removes alarms registered with it; if none was
			  // scheduled, nothing changes.
			  final PendingIntent sender = PendingIntent.getActivity(getApplicationContext(), 0, alarmIntent, 0);
			  final AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
			  am.cancel(sender);
		  }
		  else
		  {
			  Log.i(TAG, "MobSOSActivity: pass de desactivacion incorrecto");
			  Toast.makeText(getApplicationContext(), getString(R.string.passIncorrecto),
				  		Toast.LENGTH_SHORT).show();
		  }
		  
		}
		});

		// The dialog closes on any button click, so cancelling needs no code and nothing is
		// stopped.
		alert.setNegativeButton(getString(R.string.stopPanicDialogCancelButton), new DialogInterface.OnClickListener() {
		  public void onClick(DialogInterface dialog, int whichButton) {
		    // Canceled.
		  }
		});

		alert.show();
	}
	
	@Override
    protected void onResume() {
    	super.onResume();
    	
    	Log.i(TAG, "onResume");
    }
}
