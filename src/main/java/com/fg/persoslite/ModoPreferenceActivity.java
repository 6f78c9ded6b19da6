/*
 * Shows the trigger-mode settings screen and keeps the manual and preventive trigger checkboxes
 * from both being on. onCreate loads the preference XML and layout, recolours five summaries, and
 * attaches click listeners that clear the opposite checkbox once one is switched on. Every time
 * the screen comes to the front, onResume reads the shared "alarmFired" flag: if it is set the
 * user is sent to StopActivity, otherwise a help dialog about triggering is shown.
 */
package com.fg.persoslite;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.view.Window;

public class ModoPreferenceActivity extends PreferenceActivity {
	
	private static final String TAG = "MobSOS - Modo Preferences";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set no title
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		
		Log.i(TAG, "onCreate");
		addPreferencesFromResource(R.xml.modo_preferences);
		// The no-title request above must come before this call, since window features cannot be
		// requested once content is set; the layout has to provide the list that
		// PreferenceActivity fills with the preferences just loaded.
		setContentView(R.layout.modo_preferences_layout);
		// Fix the ugly black background flash
		getListView().setCacheColorHint(Color.TRANSPARENT);
		
		Preference avisoDeDisparoPreference = findPreference("avisoDeDisparoPref");
		// Each summary is wrapped in an HTML font tag and parsed with Html.fromHtml, so all five
		// summaries render in one fixed colour whatever the theme's text colour.
		avisoDeDisparoPreference.setSummary(Html.fromHtml("<font color=\"#000000\">"+getString(R.string.avisoDeDisparo_summary)+"</font>"));
		
		Preference modoDisparoManual = findPreference("modoDisparoManual");
		modoDisparoManual.setSummary(Html.fromHtml("<font color=\"#000000\">"+getString(R.string.modoDisparoManual_summary)+"</font>"));
		
		Preference modoDisparoPreventivo = findPreference("modoDisparoPreventivo");
		modoDisparoPreventivo.setSummary(Html.fromHtml("<font color=\"#000000\">"+getString(R.string.modoDisparoPreventivo_summary)+"</font>"));
		
		Preference preventiveTimePref = findPreference("preventiveTimePref");
		preventiveTimePref.setSummary(Html.fromHtml("<font color=\"#000000\">"+getString(R.string.preventiveTime_summary)+"</font>"));
		
		Preference numberOfPowersPref = findPreference("numberOfPowersPref");
		numberOfPowersPref.setSummary(Html.fromHtml("<font color=\"#000000\">"+getString(R.string.number_of_powers_summary)+"</font>"));
		
		// The two listeners below make manual and preventive triggering mutually exclusive; each
		// one only ever clears the other box, never sets it.
		final CheckBoxPreference modoDisparoManualPref = (CheckBoxPreference) findPreference("modoDisparoManual");
		modoDisparoManualPref.setOnPreferenceClickListener(new OnPreferenceClickListener(){

			@Override
			public boolean onPreferenceClick(Preference preference) {
				final CheckBoxPreference modoDisparoPreventivoPref = (CheckBoxPreference) findPreference("modoDisparoPreventivo");
				
				final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				
				// By the time this listener runs the checkbox has already toggled and saved its
				// value, so the stored flag is the state just chosen. Example: ticking manual
				// stores true, so preventive is unchecked and false is stored for it too;
				// unticking manual stores false and leaves preventive as it was.
				if (prefs.getBoolean("modoDisparoManual", false)){
					modoDisparoPreventivoPref.setChecked(false);
				}
				
				Log.i(TAG, "PreventivoPref: "+prefs.getBoolean("modoDisparoPreventivo", false));
				
				return true;
			}
			
		});
		
		final CheckBoxPreference modoDisparoPreventivoPref = (CheckBoxPreference) findPreference("modoDisparoPreventivo");
		modoDisparoPreventivoPref.setOnPreferenceClickListener(new OnPreferenceClickListener(){

			@Override
			public boolean onPreferenceClick(Preference preference) {
				final CheckBoxPreference modoDisparoManualPref = (CheckBoxPreference) findPreference("modoDisparoManual");
				
				final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				// Same rule in the other direction: switching preventive on clears manual.
				if (prefs.getBoolean("modoDisparoPreventivo", false))
				{
					modoDisparoManualPref.setChecked(false);
				}
				
				Log.i(TAG, "ManualPref: "+prefs.getBoolean("modoDisparoManual", false));
				
				return true;
			}
			
		});
	}
	
	@Override
    protected void onResume() {
    	super.onResume();
    	
    	Log.i(TAG, "onResume");
    	
		final Intent locationServiceWorkerIntent = new Intent(getApplicationContext(), LocationServiceWorker.class);
		// FLAG_NO_CREATE only looks up an existing PendingIntent for LocationServiceWorker with
		// request code 0 and yields null instead of creating one.
		final PendingIntent pending = PendingIntent.getService(getApplicationContext(), 0 , locationServiceWorkerIntent , PendingIntent.FLAG_NO_CREATE);
				
    	if (pending != null)
    	{
    	}
    	
    	final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    	// onResume also runs on return from other screens, so while "alarmFired" stays true the
    	// user is redirected to StopActivity each time.
    	if (prefs.getBoolean("alarmFired", false))
    	{
    		Log.i(TAG, "Alarma disparada, pediré pass de desactivacion");
    		Intent intent = new Intent();
			intent.setClass(this, StopActivity.class);
			startActivity(intent);
    	}
    	else
    	{
    		showTriggeringHelp();
    	}
    }
    
    private void showTriggeringHelp()
    {
		// Not cancelable, so back and outside taps leave it open and only OK closes it; it appears
		// on every resume without a fired alarm.
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.triggeringHelp))
		.setCancelable(false)
		.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
		    public void onClick(final DialogInterface dialog, final int id) {
		    	dialog.cancel();
		    }
		});
		
		builder.show();
    }
    
    /**
     * Scans every running service, with no cap on the count, and compares each full class name
     * with serviceName, so the argument must be the fully qualified name; returns false when none
     * matches.
     */
    private boolean isMyServiceRunning(final String serviceName) {
        final ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (final RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceName.equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
