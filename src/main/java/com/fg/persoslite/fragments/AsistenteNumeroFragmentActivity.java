/*
 * Wizard screen that collects the user's own phone number. On resume it fills the number field
 * from the saved myPhoneNumber preference, or from the SIM line number when nothing is saved. Its
 * next handler checks the edited text, saves it and moves on to
 * AsistenteMetodosDeAlertaFragmentActivity. If the alarmFired preference is set when the screen
 * resumes, StopActivity is launched first. The up arrow and the hardware back key both return to
 * WizardActivity.
 */
package com.fg.persoslite.fragments;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.fg.persoslite.LocationServiceWorker;
import com.fg.persoslite.R;
import com.fg.persoslite.StopActivity;
import com.fg.persoslite.WizardActivity;

public class AsistenteNumeroFragmentActivity extends ActionBarActivity {

	private static final String TAG = "MobSOS - "+AsistenteNumeroFragmentActivity.class.getSimpleName();
	private SharedPreferences prefs;
	private SharedPreferences.Editor mEditor;

    private ImageView gpsCheckbox;
    private ImageView redCeldasCheckbox;
	private AlertDialog.Builder dialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.asistente_numero_fragment_activity);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		mEditor = prefs.edit();

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Home and action_wizard both start WizardActivity. Any handled item returns true so the
	    // event is consumed, and unknown items fall through to the superclass.
	    switch (item.getItemId()) {
	        case android.R.id.home:
	            Intent previousWizardIntent = new Intent();
	            previousWizardIntent.setClass(getApplicationContext(), WizardActivity.class);
	            startActivity(previousWizardIntent);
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
	
	@Override
	protected void onResume() {
		super.onResume();
		Log.i(TAG, "onResume");
		PendingIntent pendingIntent = PendingIntent.getService(getApplicationContext(), 0, new Intent(getApplicationContext(),LocationServiceWorker.class), PendingIntent.FLAG_NO_CREATE);
		if(pendingIntent!=null) {
		}
		
		// StopActivity is started on top when an alarm is pending, but populateNumber still runs,
		// so the field is filled when the user comes back.
		if(prefs.getBoolean("alarmFired", false)) {
			Log.i(TAG, "Alarma disparada, pedir\u00e9 pass de desactivacion");
			Intent intent = new Intent();
			intent.setClass(this, StopActivity.class);
			startActivity(intent);
		}
		populateNumber();
	}

    private boolean isMyServiceRunning(String service) {
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo info : manager.getRunningServices(Integer.MAX_VALUE))
            if (service.equals(info.service.getClassName()))
                return true;

        return false;
	}

	/**
	 * A saved number wins. TelephonyManager is asked only when myPhoneNumber is missing or empty,
	 * and a null line number becomes an empty field.
	 */
	private void populateNumber() {
		EditText myPhoneNumberEditText = (EditText) findViewById(R.id.numeroEditText);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		if (prefs.getString("myPhoneNumber", "").contentEquals("")) {
			TelephonyManager tMgr = (TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
			myPhoneNumberEditText.setText(tMgr.getLine1Number() != null ? tMgr.getLine1Number() : "");
		} else {
			myPhoneNumberEditText.setText(prefs.getString("myPhoneNumber", ""));
		}
	}

    /**
     * Called with the tapped view from the layout. Nothing is saved and no navigation happens
     * unless the number passes the pattern.
     */
    public void next(View view) {
        EditText myPhoneNumberEditText = (EditText) findViewById(R.id.numeroEditText);
        // Only plain spaces are stripped, so '+34 600 123 456' becomes '+34600123456'. Tabs, dots
        // or parentheses stay in and make the pattern fail.
        String myPhoneNumber = myPhoneNumberEditText.getText().toString().replace(" ", "");
        // Accepts an optional leading plus, then at least two digits, with dashes allowed only
        // between digits. '+34600-123-456' matches; '5', '600-' and '(600)123' fall to the toast.
        if (myPhoneNumber.matches("\\+?\\d+[0-9-]*\\d+")) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            SharedPreferences.Editor edit = prefs.edit();
            edit.putString("myPhoneNumber", myPhoneNumber);
            // commit writes synchronously, so the number is stored before the next screen is
            // started.
            edit.commit();
        } else {
            Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.invalidPhoneNumber), Toast.LENGTH_LONG).show();
            return;
        }
        Intent nextWizardIntent = new Intent();
        nextWizardIntent.setClass(getApplicationContext(), AsistenteMetodosDeAlertaFragmentActivity.class);
        startActivity(nextWizardIntent);
        // Finishing removes this step from the back stack.
        finish();
    }
	
	public void back(View view) {
        Intent previousWizardIntent = new Intent();
        previousWizardIntent.setClass(getApplicationContext(), WizardActivity.class);
        startActivity(previousWizardIntent);
	}
	
    @Override
    public void onBackPressed() {
        Intent previousWizardIntent = new Intent();
        previousWizardIntent.setClass(getApplicationContext(), WizardActivity.class);
        startActivity(previousWizardIntent);
    }

}
