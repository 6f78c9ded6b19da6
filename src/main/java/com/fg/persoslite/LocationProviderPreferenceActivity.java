/*
 * Shows two location-provider checkboxes, GPS and network, and keeps them matching the provider
 * state reported by LocationManager. On every resume, popularCheckboxes overwrites both checkboxes
 * and their stored booleans with whether each provider is enabled. Checking a box by hand is
 * reverted unless its provider is already on; when the provider is off, a dialog offers the system
 * location settings instead. The activity also forwards to StopActivity while the alarmFired flag
 * is set.
 */
package com.fg.persoslite;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Html;
import android.util.Log;
import android.view.Window;
import android.widget.Toast;

public class LocationProviderPreferenceActivity extends PreferenceActivity {

	private static final String TAG = "MobSOS - LocationProviderPreferenceActivity";

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must precede setContentView, which adds the window content.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        Log.i( TAG, "onCreate" );
        // Inflates the keyed preferences before findPreference is used; the layout set next
        // provides the list they are shown in.
        addPreferencesFromResource(R.xml.location_provider_preferences);
        setContentView(R.layout.location_provider_preferences_layout);
        
        // Para quitar la transparencia negra
    	this.getListView().setCacheColorHint(Color.TRANSPARENT);
    	
    	Preference gpsPref = findPreference("gpsPref");
    	// Black font tag so the summary renders black whatever the theme.
    	gpsPref.setSummary(Html.fromHtml("<font color=\"" + "#000000" + "\">" + this.getString(R.string.enable_gps_summary) + "</font>"));
    	
    	Preference wifiPref = findPreference("wifiPref");
    	wifiPref.setSummary(Html.fromHtml("<font color=\"" + "#000000" + "\">" + this.getString(R.string.enable_wifi_summary) + "</font>"));
        
        // Same "gpsPref" preference as above, fetched again to attach the listener.
        final Preference gpsPrefListener = findPreference("gpsPref");
        gpsPrefListener.setOnPreferenceClickListener( new Preference.OnPreferenceClickListener() {

        	@Override
			public boolean onPreferenceClick(Preference preference) {
				// A CheckBoxPreference toggles and persists its value before this listener runs,
				// so the stored boolean is the new state. Trace: the user checks GPS, so the
				// stored value is true. The box is unchecked, then checked again only if the GPS
				// provider is enabled; otherwise the dialog appears. Unchecking (stored false) is
				// left alone.
				if( PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
		        		.getBoolean("gpsPref", false) ){
					CheckBoxPreference gpsPrefCheckBox = (CheckBoxPreference) findPreference("gpsPref");
					gpsPrefCheckBox.setChecked(false);
					
					final LocationManager manager = (LocationManager) getSystemService( Context.LOCATION_SERVICE );
					
					if ( !manager.isProviderEnabled( LocationManager.GPS_PROVIDER ) ) {
						buildAlertMessageNoGPSProvider();
					}else{
						gpsPrefCheckBox.setChecked(true);
					}
				}
				
				// Returning true marks the click as handled.
				return true;
			}
		} );
        
        final Preference networkPrefListener = findPreference("wifiPref");
        networkPrefListener.setOnPreferenceClickListener( new Preference.OnPreferenceClickListener() {

        	@Override
			public boolean onPreferenceClick(Preference preference) {
				// Same flow as the GPS listener, applied to the network provider.
				if( PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
		        		.getBoolean("wifiPref", false) ){
					
					
					CheckBoxPreference networkPrefCheckBox = (CheckBoxPreference) findPreference("wifiPref");
					networkPrefCheckBox.setChecked(false);
					
					final LocationManager manager = (LocationManager) getSystemService( Context.LOCATION_SERVICE );
					
					// With the network provider off, the box stays unchecked and the user is
					// offered the settings screen.
					if ( !manager.isProviderEnabled( LocationManager.NETWORK_PROVIDER ) ) {
						buildAlertMessageNoNetworkProvider();
					}else{
						networkPrefCheckBox.setChecked(true);
					}
				}
				
				return true;
			}
		} );
        
		
    }
	
	@Override
	protected void onResume(){
		super.onResume();
		Log.i( TAG, "onResume" );
		
		// Comprobación de si el servicio de localización está programado
		PendingIntent recurringLocation = PendingIntent.getService(this.getApplicationContext(),
                0, new Intent(this.getApplicationContext(), LocationServiceWorker.class),
                PendingIntent.FLAG_NO_CREATE);
		
		if (recurringLocation != null) {
		}
		
		// Si la alarma ha sido disparada, iré al StopActivity directamente
		if( PreferenceManager.getDefaultSharedPreferences( this.getApplicationContext() ).getBoolean("alarmFired", false) ){
			// No return follows, so popularCheckboxes still runs underneath StopActivity.
			Log.i( TAG, "Alarma disparada, pediré pass de desactivacion" );
			Intent i = new Intent();
			i.setClass(this, StopActivity.class);
			this.startActivity(i);
		}
		
		// Also runs after returning from the system settings screen, so a provider the user just
		// switched on shows as checked.
		this.popularCheckboxes();
	}
	
	/**
	 * Returns true if any running service's fully qualified class name equals the argument, and
	 * false otherwise.
	 */
	private boolean isMyServiceRunning(String serviceClassName) {
	    ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	        if (serviceClassName.equals(service.service.getClassName())) {
	            return true;
	        }
	    }
	    return false;
	}
	
	/**
	 * Makes both checkboxes and their stored keys reflect the real provider state, overriding any
	 * hand-set value.
	 */
	private void popularCheckboxes(){
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		final SharedPreferences.Editor edit = prefs.edit();
		
		final LocationManager manager = (LocationManager) getSystemService( Context.LOCATION_SERVICE );
		
		// The casts require the XML to declare both keys as CheckBoxPreference.
		CheckBoxPreference wifiPrefCheckBox = (CheckBoxPreference) findPreference("wifiPref");
		CheckBoxPreference gpsPrefCheckBox = (CheckBoxPreference) findPreference("gpsPref");
		
		// Marcar gpsPref o no
		if ( !manager.isProviderEnabled( LocationManager.GPS_PROVIDER ) ){
			gpsPrefCheckBox.setChecked(false);
			// setChecked already persists the key. The editor writes the same value, so both
			// writes agree once commit runs below.
			edit.putBoolean("gpsPref", false);
		}else{
			gpsPrefCheckBox.setChecked(true);
			edit.putBoolean("gpsPref", true);
		}
		
		// Marcar wifiPref o no
		if ( !manager.isProviderEnabled( LocationManager.NETWORK_PROVIDER ) ){
			wifiPrefCheckBox.setChecked(false);
			edit.putBoolean("wifiPref", false);
		}else{
			wifiPrefCheckBox.setChecked(true);
			edit.putBoolean("wifiPref", true);
		}
		
		// One synchronous commit covers both keys.
		edit.commit();
	}
	
	/**
	 * Non-cancelable, so the user must choose. "Yes" opens the system location source settings and
	 * shows a toast about pressing back; "No" only dismisses.
	 */
	private void buildAlertMessageNoGPSProvider() {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setMessage( getString(R.string.noGPSProvider) )
    	       .setCancelable(false)
    	       .setPositiveButton( getString(R.string.yes), new DialogInterface.OnClickListener() {
    	           public void onClick(final DialogInterface dialog, final int id) {
    	                startActivity( new Intent( Settings.ACTION_LOCATION_SOURCE_SETTINGS ) );
    	                Toast toast = Toast.makeText(getApplicationContext(),
    	    					getApplicationContext().getString(R.string.pressBackToReturnToPerSOS), Toast.LENGTH_SHORT);
    	    			toast.show();
    	           }
    	       })
    	       .setNegativeButton( getString(R.string.no), new DialogInterface.OnClickListener() {
    	           public void onClick(final DialogInterface dialog, final int id) {
    	                dialog.cancel();
    	           }
    	       });
    	final AlertDialog alert = builder.create();
    	alert.show();
    }
	
	/**
	 * Same flow as the GPS dialog, with the network-provider message, and it opens the same
	 * settings screen.
	 */
	private void buildAlertMessageNoNetworkProvider() {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setMessage( getString(R.string.noNetworkProvider) )
    	       .setCancelable(false)
    	       .setPositiveButton( getString(R.string.yes), new DialogInterface.OnClickListener() {
    	           public void onClick(final DialogInterface dialog, final int id) {
    	                startActivity( new Intent( Settings.ACTION_LOCATION_SOURCE_SETTINGS ) );
    	                Toast toast = Toast.makeText(getApplicationContext(),
    	    					getApplicationContext().getString(R.string.pressBackToReturnToPerSOS), Toast.LENGTH_SHORT);
    	    			toast.show();
    	           }
    	       })
    	       .setNegativeButton( getString(R.string.no), new DialogInterface.OnClickListener() {
    	           public void onClick(final DialogInterface dialog, final int id) {
    	                dialog.cancel();
    	           }
    	       });
    	final AlertDialog alert = builder.create();
    	alert.show();
    }
	
}
