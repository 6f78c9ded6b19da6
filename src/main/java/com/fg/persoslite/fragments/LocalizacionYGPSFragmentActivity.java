/*
 * Settings screen for two location-source preferences, gpsPref and wifiPref, each shown as an
 * ImageView drawn as a checkbox. On every resume it opens StopActivity if an alarm has fired, then
 * popularCheckboxes draws both images: a provider that is off turns its preference off, one that is
 * on shows the stored choice. The two click handlers turn a preference on only when its provider is
 * enabled; otherwise they
 * show a dialog offering the system location settings. Coming back from those settings resumes
 * this activity and syncs the checkboxes again.
 */
package com.fg.persoslite.fragments;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.fg.persoslite.LocationServiceWorker;
import com.fg.persoslite.R;
import com.fg.persoslite.StopActivity;
import com.fg.persoslite.WizardActivity;

public class LocalizacionYGPSFragmentActivity extends ActionBarActivity {

	/**
	 * Created once in onCreate and shared by every handler; the one editor is reused, and each
	 * commit writes only what was put since the previous commit.
	 */
	private SharedPreferences prefs;
	private SharedPreferences.Editor mEditor;
	/**
	 * Reassigned from the view tree each time a handler or popularCheckboxes runs.
	 */
	private ImageView redCeldasCheckbox; //wifi
	private ImageView gpsCheckbox;
	private AlertDialog.Builder  dialog;
	private static final String TAG = "MobSOS - LocalizacionYGPSFragmentActivity";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.localizacion_y_gps_fragment_activity);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		mEditor = prefs.edit();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.home_fragment_actions, menu);
        return super.onCreateOptionsMenu(menu);
	}
	
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
        	// Up navigation goes to the parent activity declared for this one, not to the previous
        	// screen.
        	case android.R.id.home:
        		NavUtils.navigateUpFromSameTask(this);
        		break;
        	// Opcion de lanzar el wizard
	        case R.id.action_wizard:
	    		Intent nextWizardIntent = new Intent();
	    		nextWizardIntent.setClass(getApplicationContext(), WizardActivity.class);
	    		this.startActivity(nextWizardIntent);
	    		break;
	        case R.id.action_settings:
	    		// Iniciar actividad de configuración manual
	    		Intent manualConfIntent = new Intent();
	    		manualConfIntent.setClass(getApplicationContext(), SettingsActivity.class);
	    		this.startActivity(manualConfIntent);
	    		break;

        	default:
        		return super.onOptionsItemSelected(item);
        }
        return true;
    }
    
	/**
	 * v.findViewById searches v and its descendants, so v must be the checkbox image or contain
	 * it. Turning GPS on needs the GPS provider enabled; otherwise the dialog appears and gpsPref
	 * and the image stay unchanged.
	 */
	public void gpsCheckbox(View v) {
			
		gpsCheckbox = (ImageView) v.findViewById(R.id.gpsCheckbox);
		
		if (!prefs.getBoolean("gpsPref", false)) {
			LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
				//Lanzar alert dialog si no hay proveedor GPS
			if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
				buildAlertMessageNoGPSProvider();
			} else {
				mEditor.putBoolean("gpsPref", true);
				mEditor.commit();
				gpsCheckbox.setImageResource(R.drawable.checkbox_on);
				
			}
		} else {
			mEditor.putBoolean("gpsPref", false);
			mEditor.commit();
			gpsCheckbox.setImageResource(R.drawable.checkbox_off);
						
		}

	}
	
	/**
	 * Same toggle as gpsCheckbox but for the network provider.
	 */
	public void redCeldasCheckbox(View v) {
		
		redCeldasCheckbox = (ImageView) v.findViewById(R.id.redCeldasCheckbox);
		
		if (!prefs.getBoolean("wifiPref", false)) {
			LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
				//Lanzar alert dialog si no hay proveedor de red
			if (!locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)){
				buildAlertMessageNoNetworkProvider();
			} else {
				mEditor.putBoolean("wifiPref", true);
				mEditor.commit();
				redCeldasCheckbox.setImageResource(R.drawable.checkbox_on);
				
			}
		} else {
			mEditor.putBoolean("wifiPref", false);
			mEditor.commit();
			redCeldasCheckbox.setImageResource(R.drawable.checkbox_off);
						
		}
	}
	
	/**
	 * Uses the activity's own findViewById, so it needs the layout set in onCreate. A provider that
	 * is off turns its preference off; one that is on shows the stored choice.
	 */
	private void popularCheckboxes() {
		final LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		redCeldasCheckbox = (ImageView) findViewById(R.id.redCeldasCheckbox);
		gpsCheckbox = (ImageView) findViewById(R.id.gpsCheckbox);
		if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)){ //gps
			gpsCheckbox.setImageResource(R.drawable.checkbox_off);
			mEditor.putBoolean("gpsPref", false);
			mEditor.commit();
			
		} else {
			gpsCheckbox.setImageResource(prefs.getBoolean("gpsPref", false) ? R.drawable.checkbox_on : R.drawable.checkbox_off);
		}
		
			if (!manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)){ //wifi
				redCeldasCheckbox.setImageResource(R.drawable.checkbox_off);
				mEditor.putBoolean("wifiPref", false);
				mEditor.commit();
			} else {
				redCeldasCheckbox.setImageResource(prefs.getBoolean("wifiPref", false) ? R.drawable.checkbox_on : R.drawable.checkbox_off);
		}
	}
	
	
	
	@Override
	protected void onResume() {
		super.onResume();
		Log.i(TAG, "onResume");	

		// FLAG_NO_CREATE only reports whether a matching PendingIntent for LocationServiceWorker
		// exists, never creating one.
		PendingIntent pendingIntent = PendingIntent.getService(getApplicationContext(),0, 
				new Intent(getApplicationContext(), LocationServiceWorker.class), 
				PendingIntent.FLAG_NO_CREATE);
		if (pendingIntent != null) {
		}
		
		/*
		 * Preferencias:
		 */
		boolean alarmFired = prefs.getBoolean("alarmFired", false);
		if (alarmFired) {
			Log.i(TAG, "Alarma disparada, pediré pass de desactivacion");
			Intent intent = new Intent();
			intent.setClass(this, StopActivity.class);
			this.startActivity(intent);

		}
		
		// Runs even when StopActivity was just started, so the checkboxes are in sync when the
		// user returns.
		popularCheckboxes();
	}	
				
	/**
	 * Matches the fully qualified class name exactly against every running service;
	 * Integer.MAX_VALUE asks for no limit on the list size.
	 */
	private boolean isMyServiceRunning(String serviceName) {
	    
		ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	        if (serviceName.equals(service.service.getClassName())) {
	            return true;
	        }
	    }
	    return false;
	}
	
	/**
	 * Not cancelable, so only Yes or No closes it. Yes opens the system location-source settings
	 * and shows a toast about pressing Back; neither button changes gpsPref.
	 */
	private void buildAlertMessageNoGPSProvider() {
	    final AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setMessage(getString(R.string.noGPSProvider))
	           .setCancelable(false)
	           .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
	               public void onClick(final DialogInterface dialog, final int id) {
	                   startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
	                   Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.pressBackToReturnToPerSOS), Toast.LENGTH_SHORT).show();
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
	 * Network counterpart of the GPS dialog with the same buttons; wifiPref is left unchanged
	 * until the next resume syncs it.
	 */
	private void buildAlertMessageNoNetworkProvider() {
	    final AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setMessage(getString(R.string.noNetworkProvider))
	           .setCancelable(false)
	           .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
	               public void onClick(final DialogInterface dialog, final int id) {
	                   startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
	                   Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.pressBackToReturnToPerSOS), Toast.LENGTH_SHORT).show();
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

}
