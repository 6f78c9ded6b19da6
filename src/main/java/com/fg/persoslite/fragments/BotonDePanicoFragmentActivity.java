/*
 * Settings screen for the panic button: the user chooses between delayed and immediate triggering,
 * turns a trigger notice on or off, and picks a delay and a repeat count, all stored in the
 * default SharedPreferences. onCreate fills the two spinners from string-array resources and
 * attaches their listeners. onResume then calls popularCheckboxes, which draws each checkbox image
 * from the stored flags and selects the stored spinner entries. The checkbox click handlers and
 * spinner listeners write each change back with commit(), so stored values and images stay in
 * step. The action bar menu opens other screens, and onResume sends the user to StopActivity while
 * alarmFired is set.
 */
package com.fg.persoslite.fragments;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.fg.persoslite.LocationServiceWorker;
import com.fg.persoslite.MobSOSBalloonCustomMap2;
import com.fg.persoslite.R;
import com.fg.persoslite.StopActivity;
import com.fg.persoslite.WizardActivity;

public class BotonDePanicoFragmentActivity extends ActionBarActivity {
	
	private final static String TAG = "MobSOS - BotonDePanicoFragmentActivity";
	/**
	 * Both spinners show string-array values, and the selected item's text, not its index, is what
	 * gets stored.
	 */
	private Spinner  disparoDiferidoSpinner, repeticionesSpinner;
	/**
	 * Image views drawn as checkboxes. popularCheckboxes assigns them and the click handlers
	 * reassign them. The delayed and immediate handlers also redraw the other mode's image, so
	 * they rely on onResume having run popularCheckboxes first.
	 */
	private ImageView disparoDiferidoCheckbox, disparoInmediatoCheckbox, avisoDeDisparoCheckbox;
	/**
	 * The preferences are taken once in onCreate, and a single editor is reused for every write on
	 * this screen, with each change committed at once.
	 */
	private SharedPreferences  prefs;
	private	SharedPreferences.Editor mEditor;
	private AlertDialog.Builder dialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.boton_de_panico_fragment_activity);

		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		mEditor = prefs.edit();
		
		disparoDiferidoSpinner = (Spinner)findViewById(R.id.disparoDiferidoSpinner);
		ArrayAdapter<CharSequence> disparoDiferidoAdapter = ArrayAdapter.createFromResource(this, R.array.tiempoRetardoListValues, android.R.layout.simple_spinner_item);
		disparoDiferidoAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		disparoDiferidoSpinner.setAdapter(disparoDiferidoAdapter);
		
		// The listener is a field initialised when the activity object is constructed, so it
		// already exists when onCreate attaches it.
		disparoDiferidoSpinner.setOnItemSelectedListener(DisparoDiferidoCustomSpinner);
		repeticionesSpinner = (Spinner)findViewById(R.id.repeticionesSpinner);
		ArrayAdapter<CharSequence> repeticionesAdapter = ArrayAdapter.createFromResource(this, R.array.numberOfPowersListValues, android.R.layout.simple_spinner_item);
		repeticionesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		repeticionesSpinner.setAdapter(repeticionesAdapter);
		repeticionesSpinner.setOnItemSelectedListener(RepeticionesCustomSpinner);
	}

	//-------------------
	// MENU
	//-------------------
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.home_fragment_actions, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Each handled case sets this to true; any other item goes to the superclass, and its
		// result is returned instead.
		boolean consumed = false;
		switch (item.getItemId()) 
		{
			// The up arrow starts HomeFragmentActivity as a new launch rather than finishing this
			// screen.
			case android.R.id.home:
				{
					Intent homeIntent = new Intent();
					homeIntent.setClass(getApplicationContext(), HomeFragmentActivity.class);
					startActivity(homeIntent);
					consumed = true;
					break;
				}
			
			case R.id.action_map:	
				{
					Intent mapIntent = new Intent();
					mapIntent.setClass(getApplicationContext(), MobSOSBalloonCustomMap2.class);
					startActivity(mapIntent);
					consumed = true;
					break;
				}
	
			case R.id.action_wizard:			
				{
					Intent nextWizardIntent = new Intent();
					nextWizardIntent.setClass(getApplicationContext(), WizardActivity.class);
					startActivity(nextWizardIntent);
					consumed = true;
					break;
				}
			case R.id.action_settings: //Configuracion manual
				{
					Intent manualConfIntent = new Intent();
					manualConfIntent.setClass(getApplicationContext(), SettingsActivity.class);
					startActivity(manualConfIntent);
					consumed = true;
					break;
				}
		    default:
		    	consumed = super.onOptionsItemSelected(item);
		}
		return consumed;
	}//Fin onOptionsItemSelected
	
	
	/*==================================================*/
	/*           Interface user's events
	/*==================================================*/
	
	//------------------------//
	//--- Checkboxes Listener
	//------------------------//
	public void disparoDiferidoCheckbox (View v) {
		// Each handler flips its own key and redraws its image. The delayed and immediate handlers
		// also set the other mode to the opposite value, so after either click exactly one of
		// modoDisparoPreventivo and modoDisparoManual is true. Example: with modoDisparoPreventivo
		// stored false, this click stores it true and modoDisparoManual false, and swaps the two
		// images.
		disparoDiferidoCheckbox = (ImageView)v.findViewById(R.id.disparoDiferidoCheckbox);

		// A missing key counts as off here, so the first click turns delayed mode on.
		boolean isChecked = prefs.getBoolean("modoDisparoPreventivo", false);

		if (isChecked == false) {
			mEditor.putBoolean("modoDisparoPreventivo", true);
			// Each put is committed on its own, so the two keys are written in two separate
			// synchronous commits.
			mEditor.commit();
			disparoDiferidoCheckbox.setImageResource(R.drawable.checkbox_on);
			mEditor.putBoolean("modoDisparoManual", false);
			mEditor.commit();
			disparoInmediatoCheckbox.setImageResource(R.drawable.checkbox_off);
		}
		else { //isChecked true
			mEditor.putBoolean("modoDisparoPreventivo", false);
			mEditor.commit();
			disparoDiferidoCheckbox.setImageResource(R.drawable.checkbox_off);
			mEditor.putBoolean("modoDisparoManual", true);
			mEditor.commit();
			disparoInmediatoCheckbox.setImageResource(R.drawable.checkbox_on);
		}
	}//Fin - disparoDiferidoCheckbox

	public void disparoInmediatoCheckbox (View v) {
		disparoInmediatoCheckbox = (ImageView)v.findViewById(R.id.disparoInmediatoCheckbox);

		// Mirror of disparoDiferidoCheckbox with the two keys swapped. Example: with
		// modoDisparoManual stored true, a click stores it false and modoDisparoPreventivo true.
		boolean isChecked = prefs.getBoolean("modoDisparoManual", true);

		if (isChecked == false) {
			mEditor.putBoolean("modoDisparoManual", true);
			mEditor.commit();
			disparoInmediatoCheckbox.setImageResource(R.drawable.checkbox_on);
			mEditor.putBoolean("modoDisparoPreventivo", false);
			mEditor.commit();
			disparoDiferidoCheckbox.setImageResource(R.drawable.checkbox_off);
		}
		else{
			mEditor.putBoolean("modoDisparoManual", false);
			mEditor.commit();
			disparoInmediatoCheckbox.setImageResource(R.drawable.checkbox_off);
			mEditor.putBoolean("modoDisparoPreventivo", true);
			mEditor.commit();
			disparoDiferidoCheckbox.setImageResource(R.drawable.checkbox_on);
		}
	}//Fin - disparoInmediatoCheckbox
	
	public void avisoDeDisparoCheckbox (View v) {
		avisoDeDisparoCheckbox = (ImageView)v.findViewById(R.id.avisoDeDisparoCheckbox);

		// This handler does not touch the two modes; it only flips avisoDeDisparoPref and its own
		// image.
		boolean isChecked = prefs.getBoolean("avisoDeDisparoPref", true);

		if (isChecked == false) {
			mEditor.putBoolean("avisoDeDisparoPref", true);
			mEditor.commit();
			avisoDeDisparoCheckbox.setImageResource(R.drawable.checkbox_on);
		}
		else {
			mEditor.putBoolean("avisoDeDisparoPref", false);
			mEditor.commit();
			avisoDeDisparoCheckbox.setImageResource(R.drawable.checkbox_off);
		}
	}//Fin - avisoDeDisparoCheckbox
	
	
    //-------------------
	// AUX - Populate Checkboxes
	//-------------------
	private void popularCheckboxes(){
		// Called from onResume, so the images match the stored flags each time the screen comes
		// back to the foreground. It also fills the fields the click handlers use for the opposite
		// checkbox.
		disparoInmediatoCheckbox = (ImageView)findViewById(R.id.disparoInmediatoCheckbox);
		disparoDiferidoCheckbox = (ImageView)findViewById(R.id.disparoDiferidoCheckbox);
		avisoDeDisparoCheckbox = (ImageView)findViewById(R.id.avisoDeDisparoCheckbox);
		
		// With nothing stored, immediate mode and the trigger notice are drawn on and delayed mode
		// is drawn off.
		if (prefs.getBoolean("modoDisparoManual", true)){
			disparoInmediatoCheckbox.setImageResource(R.drawable.checkbox_on);
		}
		else{
			disparoInmediatoCheckbox.setImageResource(R.drawable.checkbox_off);
		}
		
		if (prefs.getBoolean("modoDisparoPreventivo", false)){
			disparoDiferidoCheckbox.setImageResource(R.drawable.checkbox_on);
		}
		else{
			disparoDiferidoCheckbox.setImageResource(R.drawable.checkbox_off);
		}
		
		//Checkear como encendidas configuraciones activas
		//Checkbox AvisoDisparo
		if (prefs.getBoolean("avisoDeDisparoPref", true))
			avisoDeDisparoCheckbox.setImageResource(R.drawable.checkbox_on);
		else
			avisoDeDisparoCheckbox.setImageResource(R.drawable.checkbox_off);
		
		//Spinners "disparoDiferidoSpinner" y "repeticionesSpinner"

		disparoDiferidoSpinner = (Spinner)findViewById(R.id.disparoDiferidoSpinner);
		repeticionesSpinner = (Spinner)findViewById(R.id.repeticionesSpinner);

		// Each spinner is restored by finding the stored text among its adapter's entries. The
		// adapters come from ArrayAdapter.createFromResource in onCreate, which is why the casts
		// to ArrayAdapter hold.
		SpinnerAdapter mySpinnerAdapter = disparoDiferidoSpinner.getAdapter();
		int spinnerPosition;
		if (mySpinnerAdapter!=null){
			@SuppressWarnings("unchecked")
			ArrayAdapter<String> disparoDiferidoAdapter = (ArrayAdapter<String>) mySpinnerAdapter;
			// With no stored delay, the entry whose text is "15" is looked up. getPosition returns
			// -1 when no entry has that text.
			spinnerPosition = disparoDiferidoAdapter.getPosition(prefs.getString("preventiveTimePref", "15"));
			disparoDiferidoSpinner.setSelection(spinnerPosition);
		}
		else{
			Log.e(TAG, "disparoDiferidoAdapter NULL POINTER!");
		}

		@SuppressWarnings("unchecked")
		ArrayAdapter<String> repeticionesAdapter = (ArrayAdapter<String>) repeticionesSpinner.getAdapter(); //cast to an ArrayAdapter
		// Same lookup for the repeat count, using the text "10" when nothing is stored.
		spinnerPosition = repeticionesAdapter.getPosition(prefs.getString("numberOfPowersPref", "10"));
		repeticionesSpinner.setSelection(spinnerPosition);

	}//FIN popularCheckboxes
	
	
	//----------------------
	// CustomSpinner Listener
	//----------------------
	private AdapterView.OnItemSelectedListener DisparoDiferidoCustomSpinner = new AdapterView.OnItemSelectedListener() {
		// Child 0 is the view shown in the closed spinner: it is styled red, size 15 and bold,
		// then the selected item's text is stored under preventiveTimePref. Nothing is saved while
		// the spinner has no child view yet.
		@Override
		public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {                    
			if (parentView != null){
				if ( parentView.getChildAt(0) != null ){
					((TextView) parentView.getChildAt(0)).setTextColor(getResources().getColor(R.color.rojo));
					((TextView) parentView.getChildAt(0)).setTextSize(15);
					((TextView) parentView.getChildAt(0)).setTypeface(null, Typeface.BOLD);
					
					mEditor.putString("preventiveTimePref", parentView.getItemAtPosition(position).toString());
					mEditor.commit();
				}
			}
		}
		
		@Override
		public void onNothingSelected(AdapterView<?> parentView) {
		}
    };
    
    private AdapterView.OnItemSelectedListener RepeticionesCustomSpinner = new AdapterView.OnItemSelectedListener() {
		// Works the same way as the delay listener, but stores the text under numberOfPowersPref.
		@Override
		public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {                    
			if (parentView != null){
				if ( parentView.getChildAt(0) != null ){
					((TextView) parentView.getChildAt(0)).setTextColor(getResources().getColor(R.color.rojo));
					((TextView) parentView.getChildAt(0)).setTextSize(15);
					((TextView) parentView.getChildAt(0)).setTypeface(null, Typeface.BOLD);
					
					mEditor.putString("numberOfPowersPref", parentView.getItemAtPosition(position).toString());
					mEditor.commit();
				}
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parentView) {
		}
	};
	
	
	//Inicializacion
	@Override
	protected void onResume() {
	  	super.onResume();
		Log.i(TAG, "onResume");

		Intent locationServiceWorkerIntent = new Intent(getApplicationContext(), LocationServiceWorker.class);
		
		if (PendingIntent.getService(getApplicationContext(), 0, locationServiceWorkerIntent, PendingIntent.FLAG_NO_CREATE)!=null){
			//El servicio estaba corriendo, probablemente en background
		}
		
		// While alarmFired is set, every return to this screen opens StopActivity. The log line
		// notes that the deactivation password is asked for there.
		if (prefs.getBoolean("alarmFired", false)){
			Log.i(TAG, "Alarma disparada, pedir\u00e9 pass de desactivacion");
			Intent intent = new Intent();
			intent.setClass(this, StopActivity.class);
			startActivity(intent);
		}
		
		//Setea los seleccionables checkbox de la configuracion
		popularCheckboxes();
	}//FIN -on Resume--
	
	/**
	 *   ------  Chequeo de servicios -------
	 */
	private boolean isMyServiceRunning(String serviceName) {
	    // Scans every running service (Integer.MAX_VALUE removes the result limit) and compares
	    // full class names, so serviceName must be the fully qualified class name. The first match
	    // returns true.
	    ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	        if (serviceName.equals(service.service.getClassName())) {
	            return true;
	        }
	    }
	    return false;
	}

	//DIALOG: Si no tiene activado el GPS
	private void buildAlertMessageNoGPSProvider() {
	    // The dialog cannot be cancelled by touching outside it. Yes opens the system location
	    // settings and shows a toast about pressing back to return; No only cancels it.
	    final AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setMessage(getString(R.string.noGPSProvider))
	           .setCancelable(false)
	           .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
	               public void onClick(final DialogInterface dialog, final int id) {
	                    startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
	                    //Avisar si va a parar a la activity de MobSOS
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
	
	//DIALOG: Si no tiene activado el internet
	private void buildAlertMessageNoNetworkProvider() {
	    // Same dialog as the GPS one but with the network message, and Yes also opens the location
	    // source settings.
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
