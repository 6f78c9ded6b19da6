package com.fg.persoslite;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

/**
 * Form-style screen that loads the GPS, frequency, SMS, email and password settings into views,
 * and saves them only when OK is pressed.
 */
public class PreferencesActivity extends Activity {

	public static final String PREF_ENABLE_GPS = "PREF_ENABLE_GPS";
	public static final String PREF_UPDATE_FREQ = "PREF_UPDATE_FREQ";
	public static final String PREF_SMS_TEXT = "PREF_SMS_TEXT";
	public static final String PREF_EMAIL_TEXT = "PREF_EMAIL_TEXT";
	public static final String PREF_PASS_TEXT = "PREF_PASS_TEXT";
	
	CheckBox GPScheckBox;
	Spinner freqSpinner;
	EditText smsText;
	EditText emailText;
	EditText passText;
	
	SharedPreferences prefs;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before findViewById, otherwise every view lookup below returns
		// null.
		setContentView(R.layout.preferences_layout);
		
		GPScheckBox = (CheckBox)findViewById(R.id.GPScheckBox);
		freqSpinner = (Spinner)findViewById(R.id.freqSpinner);
		smsText = (EditText)findViewById(R.id.smsText);
		emailText = (EditText)findViewById(R.id.emailText);
		passText = (EditText)findViewById(R.id.passwordText);

		Context context=this.getApplicationContext();
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
				
		// Fills the views from stored values before the buttons are wired, so the fields never
		// show blank values while waiting.
		updateUIFromPreferences();
		Button okButton = (Button)findViewById(R.id.okButton);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				savePreferences();
				setResult(RESULT_OK);
				finish();
			}
		});
		
		Button cancelButton = (Button)findViewById(R.id.cancelButton);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel leaves stored values untouched; only OK calls savePreferences.
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		
	}

	private void updateUIFromPreferences() {
		// si las preferencias no se han configurado, se usa el valor predeterminado
		boolean enableGPSChecked = prefs.getBoolean(PREF_ENABLE_GPS, false);
		GPScheckBox.setChecked(enableGPSChecked);
		
		// la frecuencia de actualizacion por defecto es el indice 2
		int updateFreqIndex = prefs.getInt(PREF_UPDATE_FREQ, 2);
		// The stored value is a spinner position, not a time interval. An index beyond the
		// spinner's items is not checked here.
		freqSpinner.setSelection(updateFreqIndex);
		
		// el texto del sms por defecto es cadena vacia
		String smsTextSaved = prefs.getString(PREF_SMS_TEXT, "");
		smsText.setText(smsTextSaved);
		
		// la direccion de email por defecto es cadena vacia
		String emailTextSaved = prefs.getString(PREF_EMAIL_TEXT, "");
		emailText.setText(emailTextSaved);
		
		// el pass por defecto es cadena vacia
		String passTextSaved = prefs.getString(PREF_PASS_TEXT, "");
		passText.setText(passTextSaved);
	}
	
	private void savePreferences() {
		// obtiene el estado actual de la UI (las preferencias) y los guarda en las preferencias
		// compartidas (SharedPreferences) para su persistencia
		int freqIndex = freqSpinner.getSelectedItemPosition();
		boolean enableGPSChecked = GPScheckBox.isChecked();
		Editable smsTextEdited = smsText.getText();
		Editable emailTextEdited = emailText.getText();
		Editable passTextEdited = passText.getText();

		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(PREF_ENABLE_GPS, enableGPSChecked);
		editor.putInt(PREF_UPDATE_FREQ, freqIndex);
		editor.putString(PREF_SMS_TEXT, smsTextEdited.toString());
		editor.putString(PREF_EMAIL_TEXT, emailTextEdited.toString());
		editor.putString(PREF_PASS_TEXT, passTextEdited.toString());
		editor.commit();
	}	

}
