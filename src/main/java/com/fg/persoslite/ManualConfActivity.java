/*
 * Preference screen for manual configuration that also switches the app's device-admin status on
 * and off. onCreate loads the preference XML, gives each entry a black summary, and attaches a
 * click listener to adminPref. That listener never lets the click itself decide the checkbox: it
 * undoes the toggle and then acts. Ticking opens the system activation screen, and unticking
 * requires the deactivation password. Each onResume resyncs the checkbox from DevicePolicyManager
 * and, while the alarmFired preference is true, opens StopActivity.
 */
package com.fg.persoslite;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.InputType;
import android.util.Log;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

@SuppressLint("NewApi")
public class ManualConfActivity extends PreferenceActivity {

	private static final String TAG = "MobSOS - ManualConfActivity";
	/**
	 * Request code for the system admin-activation screen; the checkbox picks up the outcome when
	 * onResume calls populateCheckboxes after that screen closes.
	 */
	private static final int RESULT_ENABLE = 10;
	private Context ctx;
	private CheckBoxPreference adminPref;
	private SharedPreferences prefs;
	/**
	 * Set from a string resource each time the password dialog opens, and used as the expected
	 * password when no deactPassPref has been saved.
	 */
	private String defaultPassword;
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before setContentView adds content.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		ctx=this.getApplicationContext();
		addPreferencesFromResource(R.xml.manual_preferences);
		setContentView(R.layout.manual_preferences_layout);
		adminPref = (CheckBoxPreference) findPreference("adminPref");
		// A transparent cache hint lets the list's background show through while scrolling instead
		// of a solid fill.
		getListView().setCacheColorHint(Color.TRANSPARENT);
		prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		Preference editContactsConf=findPreference("editContactsConf");
		// Each summary is wrapped in a black font tag so it renders black whatever the theme's
		// text color is.
		editContactsConf.setSummary(Html.fromHtml("<font color=\"#000000\">"+
				getString(R.string.contact_list_summary)+"</font>"));		
		Preference modoConf=findPreference("modoConf");
		modoConf.setSummary(Html.fromHtml("<font color=\"#000000\">"+
				getString(R.string.modo_disparo_summary)+"</font>"));
		Preference geoFencingConf=findPreference("geoFencingConf");
		geoFencingConf.setSummary(Html.fromHtml("<font color=\"#000000\">"+
				getString(R.string.geoFencing_summary)+"</font>"));
		Preference locationProviderConf=findPreference("locationProviderConf");
		locationProviderConf.setSummary(Html.fromHtml("<font color=\"#000000\">"+
				getString(R.string.locationProviderSummary)+"</font>"));
		Preference alertMethodConf=findPreference("alertMethodConf");
		alertMethodConf.setSummary(Html.fromHtml("<font color=\"#000000\">"+
				getString(R.string.alert_method_summary)+"</font>"));
		Preference alertDataConf=findPreference("alertDataConf");
		alertDataConf.setSummary(Html.fromHtml("<font color=\"#000000\">"+
				getString(R.string.alert_data_summary)+"</font>"));		
		Preference ringtonePref=findPreference("ringtonePref");
		ringtonePref.setSummary(Html.fromHtml("<font color=\"#000000\">"+
				getString(R.string.ringtoneSummary)+"</font>"));
		Preference testConf=findPreference("testConf");
		testConf.setSummary(Html.fromHtml("<font color=\"#000000\">"+
				getString(R.string.test_summary)+"</font>"));
		Preference adminPref = findPreference("adminPref");
		adminPref.setSummary(Html.fromHtml("<font color=\"#000000\">"+
				getString(R.string.preferences_admin_disabled_summary)+"</font>"));
		// Device administration exists only from API 8 (Froyo), so the checkbox is disabled on
		// older releases.
		adminPref.setEnabled(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO);
		Preference logConf=findPreference("logConf");
		logConf.setSummary(Html.fromHtml("<font color=\"#000000\">"+
				getString(R.string.logSummary)+"</font>"));
		adminPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// By the time this listener runs, the CheckBoxPreference has already toggled and
				// saved its value, so true means the user has just ticked it. The tick is undone
				// here and only becomes real if activation succeeds and onResume finds the admin
				// active.
				if (prefs.getBoolean("adminPref", false)) {								
					CheckBoxPreference adminPref = (CheckBoxPreference) findPreference("adminPref");
					adminPref.setChecked(false);
					ComponentName deviceAdmin = new ComponentName(ManualConfActivity.this, PerSOSDeviceAdmin.class);
					Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
					intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, deviceAdmin);
					// The admin screen is cleared from the task if the task is reset, so it is not
					// shown again on relaunch.
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
					intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, ManualConfActivity.this.getApplicationContext().getString(R.string.device_admin_description));
					startActivityForResult(intent, RESULT_ENABLE);
				} else {						
					// The user has just unticked it, so the tick is restored and is only removed
					// after the correct deactivation password is entered.
					CheckBoxPreference adminPref = (CheckBoxPreference) findPreference("adminPref");
					adminPref.setChecked(true);														
					askForPassword();
				}
				return true;
			}	
		});
	}
	/**
	 * Shows a numeric password dialog. A wrong entry shows a toast and leaves the checkbox ticked,
	 * while the right one removes the app's device admin and unticks it. The typed value is
	 * compared exactly with the saved deactPassPref, or with the resource default when none is
	 * saved.
	 */
	private void askForPassword(){		
		defaultPassword=ctx.getString(R.string.deactPass_default_text);
		AlertDialog.Builder alert = new AlertDialog.Builder(this);		
		alert.setTitle(ctx.getString(R.string.adminDialogTitle));
		alert.setMessage(ctx.getString(R.string.adminDialogMessage));	          
		final EditText input = new EditText(ctx);
		// Digits only, masked as they are typed.
		input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
		input.requestFocus();      
		alert.setView(input);
		alert.setPositiveButton(ctx.getString(R.string.logDialogOkButton), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String value = input.getText().toString();							
				SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(ctx);
				if (!prefs.getString("deactPassPref", defaultPassword).contentEquals(value)){
					Toast.makeText(ctx, ctx.getString(R.string.passIncorrecto), Toast.LENGTH_SHORT).show();
				}
				else{	
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
						// We dont want an administrator anymore so we have to disable the admin policy.
						DevicePolicyManager policyManager=(DevicePolicyManager) ctx.getSystemService(Context.DEVICE_POLICY_SERVICE);
						ComponentName deviceAdmin = new ComponentName(ctx, PerSOSDeviceAdmin.class);
						// Deactivates the app's admin component; the checkbox is unticked below so
						// it matches the new state without waiting for onResume.
						policyManager.removeActiveAdmin(deviceAdmin);
					}
					CheckBoxPreference adminPref = (CheckBoxPreference) findPreference("adminPref");
					adminPref.setChecked(false);
				}
			}
		});
		alert.setNegativeButton(ctx.getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Cancelling changes nothing, so the checkbox stays ticked as the click listener
				// restored it.
				dialog.cancel();
			}
		});
		alert.show();		
	}


	protected void onResume() {        
		super.onResume();
		Log.i(TAG,"onResume");
		// The resync runs first so the checkbox reflects admin changes made outside this screen,
		// such as the result of the activation screen.
		populateCheckboxes();
		Intent intent=new Intent(getApplicationContext(),LocationServiceWorker.class);
		PendingIntent pendingIntent=PendingIntent.getService(getApplicationContext(), 0, intent, PendingIntent.FLAG_NO_CREATE);
		if (pendingIntent!=null){
		}		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// While alarmFired stays true, every return to this screen launches StopActivity again.
		if (prefs.getBoolean("alarmFired",false)==true) {
			Log.i(TAG,"Alarma disparada, pedir\u00e9 pass de desactivacion");						
			Intent stopIntent=new Intent();
			stopIntent.setClass(this, StopActivity.class);
			startActivity(stopIntent);	
		}	
	}
	/**
	 * Sets the checkbox from DevicePolicyManager.isAdminActive; below API 8 the checkbox keeps its
	 * saved value.
	 */
	private void populateCheckboxes(){
		//We populate the checkboxes 
		Log.e(TAG,"POPULATE");
		CheckBoxPreference adminPref = (CheckBoxPreference) findPreference("adminPref");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			DevicePolicyManager policyManager=(DevicePolicyManager) ctx.getSystemService(Context.DEVICE_POLICY_SERVICE);
			ComponentName deviceAdmin = new ComponentName(ctx,PerSOSDeviceAdmin.class);
			if (policyManager.isAdminActive(deviceAdmin)) {
				adminPref.setChecked(true);
			} else {
				adminPref.setChecked(false);
			}
		}
	}	
	/**
	 * Scans every running service and reports whether any has exactly the given class name.
	 */
	private boolean isMyServiceRunning(String className) {
		ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (className.equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}	
}
