/*
 * Screen for defining and arming two geofences, a safe zone and a forbidden zone, with both
 * handlers reading the same default shared preferences. The two buttons open the map screens where
 * each zone is defined. The two checkbox handlers check for stored zone coordinates and an enabled
 * location provider, start the matching fencing service and send the user to the home screen.
 * Every resume checks the alarmFired preference and routes to StopActivity while an alarm is
 * pending. The action bar menu leads to the map, wizard and settings screens.
 */
package com.fg.persoslite.fragments;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.fg.persoslite.LocationServiceWorker;
import com.fg.persoslite.MobSOSBalloonCustomMap2;
import com.fg.persoslite.R;
import com.fg.persoslite.StopActivity;
import com.fg.persoslite.WizardActivity;
import com.fg.persoslite.ZonaProhibidaFencingService;
import com.fg.persoslite.ZonaProhibidaMapView;
import com.fg.persoslite.ZonaSeguraFencingService;
import com.fg.persoslite.ZonaSeguraMapView;

public class ZonasFragmentActivity extends ActionBarActivity {

	private static final String TAG = "MobSOS - ZonasFragmentActivity";
	private AlertDialog.Builder dialog;
	private ImageView imageView;
	private EditText taxiModeLicensePlateEditText;
	private EditText taxiModeDriversNameEditText;
	private String tiempoDeViaje;
	private Spinner tiempoDeViajeSpinner;
	private CountDownTimer timer;
	private ImageView zonaSeguraCheckbox;
	private ImageView zonaProhibidaCheckbox;

	/**
	 * App-wide default preferences, shared with other components; the zone coordinate keys and the
	 * alarmFired flag are read from here.
	 */
	private SharedPreferences prefs;
	private SharedPreferences.Editor mEditor;
	private static final int TAKE_PICTURE = 1645;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before addListenerOnButtons runs, or its findViewById calls
		// return null and setting the listeners throws.
		setContentView(R.layout.zonas_fragment_activity);

		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		mEditor = prefs.edit();


		addListenerOnButtons();		

	}

	//*************************************************************************************************************

	public void addListenerOnButtons () {

		final ImageButton definirZonaSeguraButton = (ImageButton) findViewById(R.id.definirZonaSeguraButton);		
		final ImageButton definirZonaProhibidaButton = (ImageButton) findViewById(R.id.definirZonaProhibidaButton);

		definirZonaSeguraButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent zonaSeguraMapIntent = new Intent();
				// Explicit intent to the map screen where the safe zone is defined; the
				// forbidden-zone button below does the same for its own map screen.
				zonaSeguraMapIntent.setClass(getApplicationContext(), ZonaSeguraMapView.class);			
				startActivity(zonaSeguraMapIntent);
			}
		});


		definirZonaProhibidaButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent zonaProhibidaMapIntent = new Intent();
				zonaProhibidaMapIntent.setClass(getApplicationContext(), ZonaProhibidaMapView.class);			
				startActivity(zonaProhibidaMapIntent);
			}
		});


	}


	
	
	//*********************************************************************************************************
	
	public void zonaSeguraCheckbox (View view) {

		// Looked up inside the passed view rather than the activity layout, and kept in the field.
		zonaSeguraCheckbox = (ImageView) view.findViewById(R.id.zonaSeguraCheckbox);				
		LocationManager service = (LocationManager) getSystemService(LOCATION_SERVICE);

		// Comprobaciones de consistencia

		if ((prefs.getInt("zonaSeguraLatitudeE6", 0) == 0) || (prefs.getInt("zonaSeguraLongitudeE6", 0) == 0)) {
			// Reached when either coordinate key is missing or stored as 0, since getInt then
			// yields its 0 default, so both coordinates must be non-zero to arm the zone.
			Log.w(TAG , "No hay zona segura definida");
			Toast.makeText(this, getString(R.string.zonaSeguraUndefined), Toast.LENGTH_SHORT).show();
		}
		else if (!service.isProviderEnabled(LocationManager.GPS_PROVIDER) && 
			     !service.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {

			// Only when GPS and network providers are both disabled; either one being enabled lets
			// arming go ahead.
			Toast.makeText(this, getString(R.string.locationProviderUndefined), Toast.LENGTH_SHORT).show();			
		}
		else {
				
			Log.i(TAG , "Zona Segura Activada: calling ZonaSeguraFencingService");
			Intent zonaSeguraFencingServiceIntent = new Intent(getApplicationContext(),ZonaSeguraFencingService.class);
			// The service is started only after both checks pass, and a started service keeps
			// running after this activity leaves the screen.
			startService(zonaSeguraFencingServiceIntent);
			Toast.makeText(this, getString(R.string.geoFencingActivated), Toast.LENGTH_LONG).show();

			
			// Llamamos al HOME
			Intent homeIntent = new Intent(Intent.ACTION_MAIN);
			homeIntent.addCategory(Intent.CATEGORY_HOME);
			// FLAG_ACTIVITY_NEW_TASK launches the home screen in its own task, moving the user out
			// of the app once the fence is armed.
			homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(homeIntent);				
		}

	}

	//*********************************************************************************************************
	
	public void zonaProhibidaCheckbox (View view) {

		// Same flow as zonaSeguraCheckbox but keyed on the forbidden-zone coordinates and starting
		// ZonaProhibidaFencingService.
		zonaProhibidaCheckbox = (ImageView) view.findViewById(R.id.zonaProhibidaCheckbox);
		LocationManager service = (LocationManager) getSystemService(LOCATION_SERVICE);

		// Comprobaciones de consistencia

		if ((prefs.getInt("zonaProhibidaLatitudeE6", 0) == 0) || (prefs.getInt("zonaProhibidaLongitudeE6", 0) == 0)) {
			// Either forbidden-zone coordinate missing or 0 counts as no zone defined.
			Log.w(TAG , "No hay zona Prohibida definida");
			Toast.makeText(this, getString(R.string.zonaProhibidaUndefined), Toast.LENGTH_SHORT).show();
		}
		else if (!service.isProviderEnabled(LocationManager.GPS_PROVIDER) && 
				 !service.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {

			// Needs at least one of the GPS or network providers enabled.
			Toast.makeText(this, getString(R.string.locationProviderUndefined), Toast.LENGTH_SHORT).show();			
		}
		else {

			Log.i(TAG , "Zona Prohibida Activada: calling ZonaProhibidaFencingService");
			Intent zonaProhibidaFencingServiceIntent = new Intent(getApplicationContext(),ZonaProhibidaFencingService.class);
			startService(zonaProhibidaFencingServiceIntent);
			Toast.makeText(this, getString(R.string.geoFencingActivated), Toast.LENGTH_LONG).show();
			
			
			// Llamamos al HOME
			Intent homeIntent = new Intent(Intent.ACTION_MAIN);
			homeIntent.addCategory(Intent.CATEGORY_HOME);
			homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// As in the safe-zone case, the user lands on the home screen while the started
			// service keeps running.
			startActivity(homeIntent);	
		}

	}
	

	//*************************************************************************************************************

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		// Inflates the shared action menu; its item ids are handled in onOptionsItemSelected.
		inflater.inflate(R.menu.home_fragment_actions, menu);
		return super.onCreateOptionsMenu(menu);
	}

	//*************************************************************************************************************

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// app icon in action bar clicked; go home
			NavUtils.navigateUpFromSameTask(this);
			return true;
		case R.id.action_map:
			// Intent map
			Intent mapIntent = new Intent();
			mapIntent.setClass(getApplicationContext(), MobSOSBalloonCustomMap2.class);
			startActivity(mapIntent);			
			return true;
		case R.id.action_wizard:
			// Intent alarm wizard
			Intent nextWizardIntent = new Intent();
			nextWizardIntent.setClass(getApplicationContext(), WizardActivity.class);
			startActivity(nextWizardIntent);			
			return true;
		case R.id.action_settings:
			// Intent settings
			Intent manualConfIntent = new Intent();
			manualConfIntent.setClass(getApplicationContext(), SettingsActivity.class);			
			startActivity(manualConfIntent);			
			return true;            
		default:
			// Unhandled item ids fall through to the default handling.
			return super.onOptionsItemSelected(item);
		}
	}

	//*************************************************************************************************************


	private AdapterView.OnItemSelectedListener TiempoDeViajeCustomSpinner = new AdapterView.OnItemSelectedListener() {     

		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
			// Child 0 is the view showing the current selection; it can be absent before the
			// spinner is laid out, so styling is skipped then.
			if ((parent != null)&&(parent.getChildAt(0) != null)){
				((TextView) parent.getChildAt(0)).setTextColor(getResources().getColor(R.color.rojo));
				((TextView) parent.getChildAt(0)).setTextSize(15);
				((TextView) parent.getChildAt(0)).setTypeface(null, Typeface.BOLD);
				// Keeps the selected entry's text, taken from the spinner field rather than the
				// parent argument.
				tiempoDeViaje = tiempoDeViajeSpinner.getSelectedItem().toString();
			}		            	
		}

		// Nothing is done when the selection is cleared, so tiempoDeViaje keeps its last value.
		public void onNothingSelected(AdapterView<?> parent) {

		}
	};

	//*************************************************************************************************************	


	@Override
	protected void onResume() {
		super.onResume();
		Log.i(TAG, "onResume");

		boolean alarmFired;

		Intent i = new Intent(getApplicationContext(), LocationServiceWorker.class);
		// FLAG_NO_CREATE only looks up an existing matching PendingIntent for
		// LocationServiceWorker and never creates one.
		PendingIntent.getService(getApplicationContext(), 0, i, PendingIntent.FLAG_NO_CREATE);

		// Defaults to false when the key is absent; while it stays true, every resume of this
		// screen opens StopActivity again.
		alarmFired = prefs.getBoolean("alarmFired", false);
		if (alarmFired == true ){
			Log.i(TAG, "Alarma disparada, pediré pass de desactivacion");
			Intent intent = new Intent(); 
			intent.setClass(this, StopActivity.class);
			// Started on top of this activity, so returning from StopActivity resumes this screen
			// and repeats the check.
			startActivity(intent);
		}


	}
	

}
