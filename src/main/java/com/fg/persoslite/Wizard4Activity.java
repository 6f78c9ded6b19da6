/*
 * Lets the user pick which location providers, GPS and network, are recorded as the "gpsPref" and
 * "wifiPref" preferences, then moves on to HomeFragmentActivity. onCreate skips the screen when
 * either provider is already on, writing both flags from the live provider state. Otherwise a
 * checkbox can end up checked only if its provider is enabled. A disabled provider brings up a
 * dialog that opens the system location settings, and onResume re-reads provider state so the
 * boxes show what the user switched on there. next() needs at least one box checked and writes
 * both flags before leaving, while both back paths return to AsistentePinFragmentActivity.
 */
package com.fg.persoslite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.Toast;

import com.fg.persoslite.fragments.AsistentePinFragmentActivity;
import com.fg.persoslite.fragments.HomeFragmentActivity;

public class Wizard4Activity extends Activity {
     
    
    private static final String TAG = "MobSOS - Wizard4Activity";
    /**
     * Extra key, put with the value true on every intent this screen sends to
     * HomeFragmentActivity.
     */
    public static String FROM_WIZARD = "FROM_WIZARD";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG, "onCreate");
		// Must run before setContentView, because a window feature cannot be requested once
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.wizard4);
		
		CheckBox gpsCheckBox = (CheckBox)findViewById(R.id.gpsCheckBox);
		gpsCheckBox.setOnClickListener(new OnClickListener() {

			// The click has already toggled the box, so isChecked() here gives the state the user
			// just asked for.
			@Override
			public void onClick(View v) {
				SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				CheckBox gpsCheckBox = (CheckBox)findViewById(R.id.gpsCheckBox);
				if (gpsCheckBox.isChecked() ){
					//Revisar si el GPS está habilitado
					gpsCheckBox.setChecked(false);
					// The box is cleared first so that it stays unchecked unless the provider
					// check below succeeds. For example, tapping it with GPS off leaves it
					// unchecked, shows the dialog and leaves "gpsPref" unchanged.
					LocationManager manager = (LocationManager) getSystemService( Context.LOCATION_SERVICE );
					if (!manager.isProviderEnabled( LocationManager.GPS_PROVIDER )) {
	                   buildAlertMessageNoGPSProvider();
					}else{
						gpsCheckBox.setChecked(true);
						SharedPreferences.Editor e = appPrefs.edit();
						e.putBoolean("gpsPref", true);
						e.commit();
					}
					
				}else{
					// Unchecking needs no provider check, so false is stored at once.
					SharedPreferences.Editor e = appPrefs.edit();
					e.putBoolean("gpsPref", false);
					e.commit();
				}
				
			}
			
		});
		
		CheckBox wifiCheckBox = (CheckBox)findViewById(R.id.wifiCheckBox);
		// Same pattern as the GPS box, applied to the network provider and "wifiPref".
		wifiCheckBox.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				CheckBox wifiCheckBox = (CheckBox)findViewById(R.id.wifiCheckBox);
				if (wifiCheckBox.isChecked()){
					//Revisar si el NetworkProvider está habilitado
					wifiCheckBox.setChecked(false);
					LocationManager manager = (LocationManager) getSystemService( Context.LOCATION_SERVICE );
					if (!manager.isProviderEnabled( LocationManager.NETWORK_PROVIDER )) {
	                   buildAlertMessageNoNetworkProvider();
					}else{
						wifiCheckBox.setChecked(true);
						SharedPreferences.Editor e = appPrefs.edit();
						e.putBoolean("wifiPref", true);
						e.commit();
					}
					
				}else{
					SharedPreferences.Editor e = appPrefs.edit();
					e.putBoolean("wifiPref", false);
					e.commit();
				}
				
			}
			
		});
		
		//Si ya está habilitado el GPS o la red voy a HomeFragmentActivity
		//pero primero grabando en las preferencias lo que hay habilitado.
		LocationManager manager = (LocationManager) getSystemService( Context.LOCATION_SERVICE );
		// If either provider is on, this step is skipped. For example, GPS off and network on
		// stores gpsPref=false and wifiPref=true, then leaves for the home screen.
		if (   (manager.isProviderEnabled( LocationManager.NETWORK_PROVIDER )) || (manager.isProviderEnabled( LocationManager.GPS_PROVIDER )) ) {
			SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            SharedPreferences.Editor e = appPrefs.edit();
            e.putBoolean("gpsPref", manager.isProviderEnabled( LocationManager.GPS_PROVIDER ));
            e.putBoolean("wifiPref", manager.isProviderEnabled( LocationManager.NETWORK_PROVIDER ));
            e.commit();
            
            Intent i = new Intent();
            i.setClass(getApplicationContext(), HomeFragmentActivity.class);
            i.putExtra(FROM_WIZARD, true);
            startActivity(i);
            // finish() removes this step from the back stack once the home screen has been
            // started.
            finish();
		}
	}
	
	@Override
	protected void onResume() {
		// Refreshing on every resume picks up providers the user enabled in the settings screen
		// opened by the dialogs. The refresh itself writes no preference.
		super.onResume();
		Log.i(TAG, "onResume");
		
		// Marcar las casillas según los proveedores habilitados
		popularCheckboxes();
		
		
	}
	
	
	/**
	 * Button handler from the layout. Needs at least one box checked, then stores the boxes as
	 * "gpsPref" and "wifiPref".
	 */
	public void next(View v){
		//Ver que al menos una de las casillas de habilitar de localizacion se haya marcado
		CheckBox wifiCheckBox = (CheckBox)findViewById(R.id.wifiCheckBox);
		CheckBox gpsCheckBox = (CheckBox)findViewById(R.id.gpsCheckBox);
		// With both boxes unchecked no provider would be recorded, so the user stays here and sees
		// a toast.
		if ( !wifiCheckBox.isChecked() && !gpsCheckBox.isChecked()){
			Toast.makeText(getApplicationContext(), 
					getApplicationContext().getString(R.string.pleaseSelectAtLeastOneLocationProvider), 
		    		Toast.LENGTH_SHORT).show();
			
		}else{
			// Stores what the boxes show, as onCreate does when a provider is already on
			PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
					.putBoolean("gpsPref", gpsCheckBox.isChecked()).putBoolean("wifiPref", wifiCheckBox.isChecked()).commit();
			Intent i = new Intent();
			i.setClass(getApplicationContext(), HomeFragmentActivity.class);
			i.putExtra(FROM_WIZARD, true);
			startActivity(i);
			finish();
		}
	}
	
	/**
	 * Layout button handler that returns to AsistentePinFragmentActivity and finishes this step,
	 * just as the Back key does.
	 */
	public void back(View v){
		Intent i = new Intent();
		i.setClass(getApplicationContext(), AsistentePinFragmentActivity.class);
		startActivity(i);
		finish();
	}

	/**
	 * super is not called; the previous step is started explicitly and this one is then finished.
	 */
	@Override
	public void onBackPressed() {
		Intent i = new Intent();
		i.setClass(getApplicationContext(), AsistentePinFragmentActivity.class);
		startActivity(i);
		finish();
	}
	
	private void buildAlertMessageNoGPSProvider() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // setCancelable(false) stops Back or a touch outside from closing the dialog, so only Yes
        // or No closes it.
        builder.setMessage(getString(R.string.noGPSProvider))
               .setCancelable(false)
               .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                   public void onClick(final DialogInterface dialog, final int id) {
                       // On return, onResume re-checks the boxes from provider state, but the
                       // tapped provider's flag is stored only by a later click or by next().
                       startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                       
                       Toast.makeText(getApplicationContext(), 
       						getApplicationContext().getString(R.string.pressBackToReturnToPerSOS), 
       			    		Toast.LENGTH_SHORT).show();
                   }
               })
               .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                   public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                   }
               });
        final AlertDialog alert = builder.create();
        alert.show();
   }
	
	/**
	 * Twin of buildAlertMessageNoGPSProvider that differs only in showing the noNetworkProvider
	 * message.
	 */
	private void buildAlertMessageNoNetworkProvider() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.noNetworkProvider))
               .setCancelable(false)
               .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                   public void onClick(final DialogInterface dialog, final int id) {
                       startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                       
                       Toast.makeText(getApplicationContext(), 
       						getApplicationContext().getString(R.string.pressBackToReturnToPerSOS), 
       			    		Toast.LENGTH_SHORT).show();
                   }
               })
               .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                   public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                   }
               });
        final AlertDialog alert = builder.create();
        alert.show();
   }
	
	/**
	 * Sets each box from its provider's current enabled state alone; stored preferences play no
	 * part.
	 */
	private void popularCheckboxes(){
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE); 
		
		CheckBox wifiCheckBox = (CheckBox)findViewById(R.id.wifiCheckBox); 
		CheckBox gpsCheckBox = (CheckBox)findViewById(R.id.gpsCheckBox);
		
		if(!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){ 
			gpsCheckBox.setChecked(false);
		}else{
			gpsCheckBox.setChecked(true);
		}
		if(!locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)){
			wifiCheckBox.setChecked(false);
		}else{
			wifiCheckBox.setChecked(true);
		}
	}
}
