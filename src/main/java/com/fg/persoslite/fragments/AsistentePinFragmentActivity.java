/*
 * Wizard step that sets the deactivation PIN. next checks the two fields in turn for emptiness, a
 * minimum length of four and equality, and stops with a toast at the first failed check. A PIN
 * that passes is saved under deactPassPref, Wizard4Activity is started and this screen finishes.
 * The up arrow, the back key and the back view handler all start
 * AsistenteMetodosDeAlertaFragmentActivity. The menu can also jump to WizardActivity or
 * SettingsActivity.
 */
package com.fg.persoslite.fragments;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.fg.persoslite.R;
import com.fg.persoslite.WizardActivity;
import com.fg.persoslite.Wizard4Activity;
import com.fg.persoslite.providers.LogContentProvider;

public class AsistentePinFragmentActivity extends ActionBarActivity {

	private static final String TAG = "MobSOS - "+AsistentePinFragmentActivity.class.getSimpleName();
	public static String FROM_WIZARD = "FROM_WIZARD";

	private static final byte[] SALT = new byte[] {
		0, 0, 0, 0, 0, 0, 0, 0,
		0, 0, 0, 0, 0, 0, 0, 0,
		0, 0, 0, 0
	};
	private SharedPreferences prefs;
	private SharedPreferences.Editor mEditor;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.asistente_pin_fragment_activity);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		mEditor = prefs.edit();
	}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Up delegates to onBackPressed, so both lead to the same previous step.
            case android.R.id.home:
                onBackPressed();
            break;
            case R.id.action_wizard:
                Intent nextWizardIntent = new Intent();
                nextWizardIntent.setClass(getApplicationContext(), WizardActivity.class);
                startActivity(nextWizardIntent);
                break;
            case R.id.action_settings:
                Intent manualConfIntent = new Intent();
                manualConfIntent.setClass(getApplicationContext(), SettingsActivity.class);
                startActivity(manualConfIntent);
                break;

            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    public void next(View view) {
		EditText deactivationPinEditText = (EditText) findViewById(R.id.deactivationPinEditText);
		EditText deactivationPinConfirmEditText = (EditText) findViewById(R.id.deactivationPinConfirmEditText);
		

		// Emptiness is tested first, so a blank field shows the empty-PIN message rather than the
		// too-short one.
		if(deactivationPinEditText.getText().toString().contentEquals("") || deactivationPinConfirmEditText.getText().toString().contentEquals("")) {
			Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.deactivationPinCannotBeEmpty), 
					Toast.LENGTH_LONG).show();
			return;
		}

		// Length counts characters of any kind. Each field is tested separately, so '123' typed in
		// both is rejected here before equality is checked.
		if(deactivationPinEditText.getText().toString().length() < 4 || deactivationPinConfirmEditText.getText().toString().length() < 4) {
			Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.deactivationPinTooShort), 
					Toast.LENGTH_LONG).show();
			return;
		}

		// Reached only when both fields have at least four characters. '1234' against '1243' is
		// rejected here.
		if (!deactivationPinEditText.getText().toString().contentEquals(deactivationPinConfirmEditText.getText().toString())) {
			Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.deactivationPinDoesntMatch), 
					Toast.LENGTH_LONG).show();
			return;
		}

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		SharedPreferences.Editor editor = prefs.edit();
		// The first field is stored as typed; at this point it equals the confirmation text.
		editor.putString("deactPassPref", deactivationPinEditText.getText().toString());
		// Synchronous commit, so the PIN is written before Wizard4Activity is started.
		editor.commit();
        Intent nextWizardIntent = new Intent();
        nextWizardIntent.setClass(getApplicationContext(), Wizard4Activity.class);
        startActivity(nextWizardIntent);
        finish();
    }
	
	public void back(View view) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// Both branches start AsistenteMetodosDeAlertaFragmentActivity, so the email and XMPP
		// flags do not change where back leads.
		if (prefs.getBoolean("sendEmailPref", false) || prefs.getBoolean("sendXmppPref", false)) {
			Intent previousWizardIntent = new Intent();
			previousWizardIntent.setClass(getApplicationContext(), AsistenteMetodosDeAlertaFragmentActivity.class);
			startActivity(previousWizardIntent);
		} else {
			Intent previousWizardIntent = new Intent();
			previousWizardIntent.setClass(getApplicationContext(), AsistenteMetodosDeAlertaFragmentActivity.class);
			startActivity(previousWizardIntent);
		}
	}
	
    @Override
    public void onBackPressed() {
        // Does not call super, so this activity is not finished. It stays beneath the activity
        // that is started.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        if (prefs.getBoolean("sendEmailPref", false) || prefs.getBoolean("sendXmppPref", false)) {
            Intent previousWizardIntent = new Intent();
            previousWizardIntent.setClass(getApplicationContext(), AsistenteMetodosDeAlertaFragmentActivity.class);
            startActivity(previousWizardIntent);
        } else {
            Intent previousWizardIntent = new Intent();
            previousWizardIntent.setClass(getApplicationContext(), AsistenteMetodosDeAlertaFragmentActivity.class);
            startActivity(previousWizardIntent);
        }
    }

	private void writeLog(String mLog)
	{
        ContentValues mLogValues = new ContentValues();  
	    mLogValues.put("Log", mLog);
	    getContentResolver().insert(LogContentProvider.CONTENT_URI, mLogValues);
	}
	
    private boolean isOnline() {
        ConnectivityManager cm =
            (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnected()) {
            return true;
        }
        return false;
    }

}
