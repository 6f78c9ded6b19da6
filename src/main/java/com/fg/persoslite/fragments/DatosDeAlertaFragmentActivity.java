/*
 * Shows and edits the alert-capture settings, all kept in the app's default SharedPreferences.
 * onCreate fills two spinners from array resources and attaches listeners that store the chosen
 * item's text under a preference key. The four image "checkboxes" each flip a boolean preference
 * and swap their drawable to match. Every resume redraws all controls from the stored values
 * through popularCheckboxes, after first opening StopActivity if "alarmFired" is set. onStop
 * writes the edit text back, so it survives leaving the screen. All handlers share prefs and
 * mEditor, and each commits right after its put.
 */
package com.fg.persoslite.fragments;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.fg.persoslite.LocationServiceWorker;
import com.fg.persoslite.MobSOSBalloonCustomMap2;
import com.fg.persoslite.R;
import com.fg.persoslite.StopActivity;
import com.fg.persoslite.WizardActivity;

public class DatosDeAlertaFragmentActivity extends ActionBarActivity {
	
	private static final String TAG = "MobSOS - DatosDeAlertaFragmentActivity";
	private ImageView capturarFotosCheckbox;
	private ImageView capturarAudioCheckbox;
	private ImageView usarCamaraFrontalCheckbox;
	private ImageView fotosNegrasCheckbox;
	private Spinner duracionFotosSpinner;
	private Spinner duracionAudioSpinner;
	private Spinner frecuenciaSpinner;
	private EditText mensajeDeAlertaEditText;
	/**
	 * Assigned once in onCreate, before any listener or toggle can fire, and read by all of them
	 * as the single source of each control's state.
	 */
	private SharedPreferences prefs;
	private AlertDialog.Builder dialog;
	/**
	 * One editor reused by the spinner listeners and the toggles; because each of them commits
	 * immediately, no change waits for a later call.
	 */
	private SharedPreferences.Editor mEditor;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.datos_de_alerta_fragment_activity);
		// The up arrow enabled here reaches onOptionsItemSelected as android.R.id.home.
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		mEditor = prefs.edit();
		
		duracionFotosSpinner = (Spinner) findViewById(R.id.duracionFotosSpinner);
		// The spinner items are the strings in the resource array, and the listener stores the
		// item text, not its position.
		ArrayAdapter<CharSequence> duracionFotosAdapter = ArrayAdapter.createFromResource(
				this, R.array.fotoFreqListValues ,
				android.R.layout.simple_spinner_item);
		duracionFotosAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		duracionFotosSpinner.setAdapter(duracionFotosAdapter);
		// The listener fields are set during construction, before onCreate runs, so they are
		// already non-null when attached here.
		duracionFotosSpinner.setOnItemSelectedListener(DuracionFotosCustomSpinner);	
		
		duracionAudioSpinner = (Spinner) findViewById(R.id.duracionAudioSpinner);
		ArrayAdapter<CharSequence> duracionAudioAdapter = ArrayAdapter.createFromResource(
				this, R.array.updateFreqListValues,
				android.R.layout.simple_spinner_item);
		duracionAudioAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		duracionAudioSpinner.setAdapter(duracionAudioAdapter);
		duracionAudioSpinner.setOnItemSelectedListener(DuracionAudioCustomSpinner);
		
		// Minutes between position updates of an alert
		frecuenciaSpinner = (Spinner) findViewById(R.id.frecuenciaSpinner);
		ArrayAdapter<CharSequence> frecuenciaAdapter = ArrayAdapter.createFromResource(
				this, R.array.updateFreqListValues,
				android.R.layout.simple_spinner_item);
		frecuenciaAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		frecuenciaSpinner.setAdapter(frecuenciaAdapter);
		frecuenciaSpinner.setSelection(frecuenciaAdapter.getPosition(prefs.getString("updateFreqPref", "2")));
		frecuenciaSpinner.setOnItemSelectedListener(FrecuenciaCustomSpinner);
	}
	
	// Menu Implementation
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.home_fragment_actions, menu); 
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// Each handled item returns true to consume the event; any other id falls through to the
		// superclass.
		switch (item.getItemId()) {
		case android.R.id.home:
			// Returns to this activity's parent activity within the same task.
			NavUtils.navigateUpFromSameTask(this);
			return true;
		case R.id.action_map:
			Intent mapIntent = new Intent();
			mapIntent.setClass(getApplicationContext(),	MobSOSBalloonCustomMap2.class);
			startActivity(mapIntent);
			return true;
		case R.id.action_wizard:
			Intent nextWizardIntent = new Intent();
			nextWizardIntent.setClass(getApplicationContext(), WizardActivity.class);
			startActivity(nextWizardIntent);
			return true;
		case R.id.action_settings:
			Intent manualConfIntent = new Intent();
			manualConfIntent.setClass(getApplicationContext(), SettingsActivity.class);
			startActivity(manualConfIntent);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	/**
	 * Fires whenever the photo spinner's selection is set, including by popularCheckboxes, so the
	 * stored value always follows what is shown.
	 */
	private AdapterView.OnItemSelectedListener DuracionFotosCustomSpinner =
			new AdapterView.OnItemSelectedListener() {

				public void onItemSelected(AdapterView<?> parent, View view,
						int pos, long id) {
					// Child 0 is the view showing the current choice; before layout it can be
					// null, and then that callback neither restyles nor saves anything.
					if (parent != null && parent.getChildAt(0) != null){
						((TextView) parent.getChildAt(0)).setTextColor(getResources().getColor(R.color.rojo));
						((TextView) parent.getChildAt(0)).setTextSize(15);
						((TextView) parent.getChildAt(0)).setTypeface(null, Typeface.BOLD);	
						// Stores the display text, for example "2", which popularCheckboxes later
						// matches back to a position with getPosition.
						mEditor.putString("videoCaptureFrequencyPref", parent.getItemAtPosition(pos).toString());
						mEditor.commit();
					}
				}

				public void onNothingSelected(AdapterView<?> parent) {
					// do nothing
				}
			};
			
	/**
	 * Same styling and saving as the photo listener, but under "audioClipFrequencyPref".
	 */
	private AdapterView.OnItemSelectedListener DuracionAudioCustomSpinner =
			new AdapterView.OnItemSelectedListener() {

				public void onItemSelected(AdapterView<?> parent, View view,
						int pos, long id) {
					if (parent != null && parent.getChildAt(0) != null){
						((TextView) parent.getChildAt(0)).setTextColor(getResources().getColor(R.color.rojo));
						((TextView) parent.getChildAt(0)).setTextSize(15);
						((TextView) parent.getChildAt(0)).setTypeface(null, Typeface.BOLD);	
						mEditor.putString("audioClipFrequencyPref", parent.getItemAtPosition(pos).toString());
						mEditor.commit();
					}
				}

				public void onNothingSelected(AdapterView<?> parent) {
					// do nothing
				}
			};
			
	private AdapterView.OnItemSelectedListener FrecuenciaCustomSpinner =
			new AdapterView.OnItemSelectedListener() {

				public void onItemSelected(AdapterView<?> parent, View view,
						int pos, long id) {

					((TextView) parent.getChildAt(0)).setTextColor(getResources().getColor(R.color.rojo));
					((TextView) parent.getChildAt(0)).setTextSize(15);
					((TextView) parent.getChildAt(0)).setTypeface(null, Typeface.BOLD);	
					mEditor.putString("updateFreqPref", parent.getItemAtPosition(pos).toString());
					mEditor.commit();
				}

				public void onNothingSelected(AdapterView<?> parent) {
					// do nothing
				}
			};

	// CAPTURAR FOTOS CHECKBOX
	public void capturarFotosCheckbox (View v) {

		// Public with a View argument so it can serve as a click handler; v.findViewById returns v
		// itself when v has this id, otherwise it searches v's children.
		capturarFotosCheckbox = (ImageView) v.findViewById(R.id.capturarFotosCheckbox);

		// The new state comes from the stored boolean, not the image. It defaults to false, so the
		// very first tap stores true and shows checkbox_on.
		if(!prefs.getBoolean("captureVideoPref", false)) {
			mEditor.putBoolean("captureVideoPref", true);
			mEditor.commit();
			capturarFotosCheckbox.setImageResource(R.drawable.checkbox_on);
			Log.e(TAG, "capturarFotosCheckbox ON");
		} else {
			mEditor.putBoolean("captureVideoPref", false);
			mEditor.commit();
			capturarFotosCheckbox.setImageResource(R.drawable.checkbox_off);
			Log.e(TAG, "capturarFotosCheckbox OFF");
		}
	}
	// CAPTURAR AUDIO CHECKBOX
	public void capturarAudioCheckbox (View v) {

		// Same toggle pattern, flipping "recordAudio".
		capturarAudioCheckbox = (ImageView) v.findViewById(R.id.capturarAudioCheckbox);

		if(!prefs.getBoolean("recordAudio", false)) {
			mEditor.putBoolean("recordAudio", true);
			mEditor.commit();
			capturarAudioCheckbox.setImageResource(R.drawable.checkbox_on);
			Log.e(TAG, "capturarAudioCheckbox ON");
		} else {
			mEditor.putBoolean("recordAudio", false);
			mEditor.commit();
			capturarAudioCheckbox.setImageResource(R.drawable.checkbox_off);
			Log.e(TAG, "capturarAudioCheckbox OFF");
		}
	}
	// CAMARA FRONTAL CHECKBOX
	public void usarCamaraFrontalCheckbox (View v) {

		// Same toggle pattern, flipping "useFrontCameraPref".
		usarCamaraFrontalCheckbox = (ImageView) v.findViewById(R.id.usarCamaraFrontalCheckbox);

		if(!prefs.getBoolean("useFrontCameraPref", false)) {
			mEditor.putBoolean("useFrontCameraPref", true);
			mEditor.commit();
			usarCamaraFrontalCheckbox.setImageResource(R.drawable.checkbox_on);
			Log.e(TAG, "usarCamaraFrontalCheckbox ON");
		} else {
			mEditor.putBoolean("useFrontCameraPref", false);
			mEditor.commit();
			usarCamaraFrontalCheckbox.setImageResource(R.drawable.checkbox_off);
			Log.e(TAG, "usarCamaraFrontalCheckbox OFF");
		}
	}
	// FOTOS NEGRAS SOLUTION
	public void fotosNegrasCheckbox (View v) {

		// Same toggle pattern, flipping "photoFix".
		fotosNegrasCheckbox = (ImageView) v.findViewById(R.id.fotosNegrasCheckbox);

		if(!prefs.getBoolean("photoFix", false)) {
			mEditor.putBoolean("photoFix", true);
			mEditor.commit();
			fotosNegrasCheckbox.setImageResource(R.drawable.checkbox_on);
			Log.e(TAG, "fotosNegrasCheckbox ON");
		} else {
			mEditor.putBoolean("photoFix", false);
			mEditor.commit();
			fotosNegrasCheckbox.setImageResource(R.drawable.checkbox_off);
			Log.e(TAG, "fotosNegrasCheckbox OFF");
		}
	}

	/** Popular checkboxes */
	
	private void popularCheckboxes() {
		// CAPTURAR AUDIO CHECKBOX *****************************
		capturarAudioCheckbox = (ImageView) findViewById(R.id.capturarAudioCheckbox);
		// Rebuilds every control from preferences, using the same false defaults as the toggles,
		// so the images always agree with what a tap would flip. It relies on onCreate having set
		// the spinner adapters first.
		capturarFotosCheckbox = (ImageView) findViewById(R.id.capturarFotosCheckbox);
		usarCamaraFrontalCheckbox = (ImageView) findViewById(R.id.usarCamaraFrontalCheckbox);
		fotosNegrasCheckbox = (ImageView) findViewById(R.id.fotosNegrasCheckbox);

		if(prefs.getBoolean("recordAudio", false)) {
			capturarAudioCheckbox.setImageResource(R.drawable.checkbox_on);
		} else {
			capturarAudioCheckbox.setImageResource(R.drawable.checkbox_off);
		}
		// CAPTURAR FOTOS CHECKBOX ********************************
		if(prefs.getBoolean("captureVideoPref", false)) {
			capturarFotosCheckbox.setImageResource(R.drawable.checkbox_on);
		} else {
			capturarFotosCheckbox.setImageResource(R.drawable.checkbox_off);
		}
		// USAR CAMARA FRONTAL SWITCH ********************************
		if(prefs.getBoolean("useFrontCameraPref", false)) {
			usarCamaraFrontalCheckbox.setImageResource(R.drawable.checkbox_on);
		} else {
			usarCamaraFrontalCheckbox.setImageResource(R.drawable.checkbox_off);
		}
		// FOTOS NEGRAS SOLUTION SWITCH ********************************
		if(prefs.getBoolean("photoFix", false)) {
			fotosNegrasCheckbox.setImageResource(R.drawable.checkbox_on);
		} else {
			fotosNegrasCheckbox.setImageResource(R.drawable.checkbox_off);
		}
		// DURACION SPINNER **************************************************************  
		duracionFotosSpinner = (Spinner) findViewById(R.id.duracionFotosSpinner);
		duracionAudioSpinner = (Spinner) findViewById(R.id.duracionAudioSpinner);

		@SuppressWarnings("unchecked")
		ArrayAdapter<String> duracionFotosSpinnerAdapter = (ArrayAdapter<String>) duracionFotosSpinner.getAdapter(); //cast to an ArrayAdapter
		// The duracionFotosAdapter is the one set in onCreate; the null branch only logs.
		if(duracionFotosSpinnerAdapter != null) {
			//set the default according to value
			int spinnerPosition = duracionFotosSpinnerAdapter.getPosition(prefs.getString("videoCaptureFrequencyPref", "2"));
			duracionFotosSpinner.setSelection(spinnerPosition);
		} else {
			Log.e(TAG, "duracionFotosSpinnerAdapter NULL POINTER!");
		}
		
		// Restores the audio spinner the same way, from "audioClipFrequencyPref" with default "2".
		@SuppressWarnings({ "unchecked", "rawtypes" })
		ArrayAdapter<String> duracionAudioSpinnerAdapter = (ArrayAdapter) duracionAudioSpinner.getAdapter(); //cast to an ArrayAdapter
			//set the default according to value
			int duracionAudioPosition = duracionAudioSpinnerAdapter.getPosition(prefs.getString("audioClipFrequencyPref", "2"));
			duracionAudioSpinner.setSelection(duracionAudioPosition);
		
		mensajeDeAlertaEditText = (EditText) findViewById(R.id.mensajeDeAlertaEditText);
		// Falls back to R.string.alert_message_default until onStop has saved some text under
		// "alertMessagePref".
		mensajeDeAlertaEditText.setText(prefs.getString("alertMessagePref", getString(R.string.alert_message_default)));
	}

	/**
	 * Saving on stop pairs with the reload in popularCheckboxes, so text typed here is shown again
	 * on the next resume.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		Log.i(TAG, "onStop");
		mensajeDeAlertaEditText = (EditText) findViewById(R.id.mensajeDeAlertaEditText);
		// A separate editor opened for this save; commit writes synchronously before the method
		// returns.
		SharedPreferences.Editor mEditor = prefs.edit();
		mEditor.putString("alertMessagePref", mensajeDeAlertaEditText.getText().toString());
		mEditor.commit();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Log.i(TAG, "onResume");
		
		// With FLAG_NO_CREATE, getService returns null rather than creating anything when no
		// matching PendingIntent for LocationServiceWorker exists, so this call only checks for
		// one.
		PendingIntent pendingIntent = PendingIntent.getService(getApplicationContext(), 0, 
				new Intent(getApplicationContext(), LocationServiceWorker.class), PendingIntent.FLAG_NO_CREATE);

		if(pendingIntent != null) {  // EL SEGUIMIENTO TRATA DE ESTAR ACTIVO
		}
		
		// AL VOLVER DE LA CUENTA ATRAS ACTIVE UNA ALARMA
		// PIDO PASSCODE DESACTIVACION
		if(prefs.getBoolean("alarmFired", false)) {
			// startActivity does not block, so popularCheckboxes below still runs while
			// StopActivity is opened on top.
			Log.i(TAG, "Alarma disparada, pediré pass de desactivacion");
			Intent intent = new Intent();
			intent.setClass(this, StopActivity.class);
			startActivity(intent);
		}
		
		// Runs on every resume, so values changed while this screen was hidden appear when it
		// returns.
		popularCheckboxes();
	}
}
