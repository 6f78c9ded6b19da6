/*
 * Shows the app's settings as a fixed eleven-row list and acts on each tap by row position: most rows
 * open another screen, while the ringtone and device-admin rows start system activities for a
 * result. The chosen notification sound comes back through onActivityResult and is stored in the
 * default shared preferences, the same store that holds the deactivation password and the alarm
 * flag. Removing device admin first asks for that password in a dialog. Each time the activity
 * resumes, it opens the stop screen if an alarm has fired, then redraws the admin row's checkbox
 * from the live admin state.
 */
package com.fg.persoslite.fragments;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.NavUtils;
import android.text.InputType;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.fg.persoslite.MobSOSBalloonCustomMap2;
import com.fg.persoslite.PerSOSDeviceAdmin;
import com.fg.persoslite.R;
import com.fg.persoslite.RemoteTrackingActivity;
import com.fg.persoslite.SettingsListAdapter;
import com.fg.persoslite.StopActivity;
import com.fg.persoslite.WizardActivity;
import com.fg.persoslite.providers.LogContentProvider;

import java.util.ArrayList;
import java.util.List;

public class SettingsActivity extends ListActivity {
	
	// Configuracion sobre dAdmin
	private static final int RESULT_ENABLE = 10;
	private static final String TAG = "MobSOS - SettingsActivity";
	// Placeholder salt
	private static final byte[] SALT = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
	
    private AlertDialog alert;
    /**
     * Application context captured in onCreate and used later for system services, strings,
     * preferences and the admin component, so nothing may read it before onCreate runs.
     */
    private Context ctx;
    /**
     * Set by desactivarAdmin just before the dialog shows, then read by the dialog's OK listener
     * as the fallback password when none is stored.
     */
    private String defaultPassword;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActionBar().setDisplayHomeAsUpEnabled(true);
	 
		ctx = this.getApplicationContext();
		// The cache colour hint is used while the list scrolls; matching it to the background
		// avoids flashes of a different colour behind rows.
		this.getListView().setCacheColorHint(this.getResources().getColor(R.color.fondo));
		this.getListView().setBackgroundColor(this.getResources().getColor(R.color.fondo));
		
		this.getListView().setDivider(new ColorDrawable(getResources().getColor(R.color.gris)));
		this.getListView().setDividerHeight(1);
		
		// Each row is one string holding a title and a summary joined by a colon. The order of
		// these rows fixes the positions that the click switch and onResume rely on, so inserting
		// or reordering a row means updating both places; the device-admin row is position 6.
		List<String> data = new ArrayList<String>();
		//Titulo + descripcion
		data.add(getString(R.string.contact_list)+":"+getString(R.string.contact_list_summary));
		data.add(getString(R.string.deactPass_text)+":"+getString(R.string.deactPass_pref_summary));
		data.add(getString(R.string.alert_method)+":"+getString(R.string.alert_method_summary));
		data.add(getString(R.string.alert_data)+":"+getString(R.string.alert_data_summary));
		data.add(getString(R.string.selectProviderTitle)+":"+getString(R.string.locationProviderSummary));
		data.add(getString(R.string.ringtoneTitle)+":"+getString(R.string.ringtoneSummary));
		data.add(getString(R.string.device_admin_label)+":"+getString(R.string.preferences_admin_disabled_summary));
		data.add(getString(R.string.test)+":"+getString(R.string.test_summary));
		data.add(getString(R.string.logTitle)+":"+getString(R.string.logSummary));
		data.add(getString(R.string.recomendarTitle)+":"+getString(R.string.recomendarSummary));
		data.add(getString(R.string.remoteTrackingTitle)+":"+getString(R.string.remote_activation_summary));

		SettingsListAdapter adapter = new SettingsListAdapter(this, data);
		setListAdapter(adapter);
		
		// Listener elementos lista
    	final ListView lv = getListView();
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Position is the zero-based row index from the list built above. Rows 0, 2, 3, 4,
				// 7, 8 and 10 open other screens, and the remaining rows act in place.
				switch (position){
				case 0: //contactos
					Log.e(TAG, "Contactos CLICKED");
			    	Intent contactosConfIntent = new Intent ();
			    	contactosConfIntent.setClass (getApplicationContext(), ContactosFragmentActivity.class);
					startActivity(contactosConfIntent);
					break;
				case 1: //Cambio desactivacion
					Log.e(TAG, "PIN  CLICKED");
					// This row edits nothing; it only repeats its own summary text as a long
					// toast.
					Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.deactPass_pref_summary), Toast.LENGTH_LONG).show();
			    	break;
				case 2: //Metodos de alerta
					Log.e(TAG, "Metodos CLICKED");
			    	Intent metodosDeAlertaIntent = new Intent ();
			    	metodosDeAlertaIntent.setClass (getApplicationContext(), MetodosDeAlertaFragmentActivity.class);
					startActivity(metodosDeAlertaIntent);
					break;
				case 3: //Datos de alerta
					Log.e(TAG, "Datos CLICKED");
					Intent datosDeAlertaIntent = new Intent ();
					datosDeAlertaIntent.setClass (getApplicationContext(), DatosDeAlertaFragmentActivity.class);
					startActivity(datosDeAlertaIntent);
			    	break;
				case 4: // Datos sobre GPS
					Log.e(TAG, "GPS CLICKED");
					Intent gpsIntent = new Intent ();
					gpsIntent.setClass (getApplicationContext(), LocalizacionYGPSFragmentActivity.class);
					startActivity(gpsIntent);
					break;
				case 5: // Ringtone
					Log.e(TAG, "Ringtone CLICKED");
					
					final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
					
	        		// Opens the system picker for notification sounds, with silence hidden and a
	        		// default entry shown. The current "ringtonePref" value, else the system's default
	        		// notification sound, is passed as both the existing choice and the default choice.
	        		final Intent ringtoneIntent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
					ringtoneIntent.putExtra (RingtoneManager.EXTRA_RINGTONE_TITLE, "Select ringtone for notifications:");
					ringtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
					ringtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
					ringtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);				
					ringtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(prefs.getString("ringtonePref", Settings.System.DEFAULT_NOTIFICATION_URI.toString())));
					ringtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, Uri.parse(prefs.getString("ringtonePref", Settings.System.DEFAULT_NOTIFICATION_URI.toString())));
					// Request code 999 is the one onActivityResult matches to store the picked
					// sound.
					startActivityForResult(ringtoneIntent, 999);
					break;
				case 6: // Administrador de Dispositivo
					Log.e(TAG, "ADMIN CLICKED");
					
					ComponentName deviceAdmin = new ComponentName(ctx, PerSOSDeviceAdmin.class);
					// Device admin APIs exist from API level 8, so on older systems this row does
					// nothing.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
				    DevicePolicyManager policyManager = (DevicePolicyManager) ctx.getSystemService(Context.DEVICE_POLICY_SERVICE);
					    	// The row works as a toggle: an active admin goes through the password
					    	// dialog before removal, and an inactive one opens the system
					    	// activation screen.
					    	if (policyManager.isAdminActive(deviceAdmin) == true) {
					    		//Se intenta desactivar el adminitrador de dispositivo
					            desactivarAdmin();
		
					    	} else {
					    		// Activacion
					    		Log.e(TAG, "PEDIR ADMIN");
					    		Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
								intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, deviceAdmin);
								// Clears the activation screen from the task if the task is later
								// reset from the launcher, so returning to the app does not land
								// on it.
								intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
								intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION,
										getApplicationContext().getString(R.string.device_admin_description));
								startActivityForResult(intent, RESULT_ENABLE);
					    	}
					}
					break;
				case 7: // Test
					Log.e(TAG, "Test CLICKED");
					Intent testIntent = new Intent ();
					testIntent.setClass (getApplicationContext(), TestFragmentActivity.class);
					startActivity(testIntent);
					break;
				case 8: // Log
					Log.e(TAG, "Logs CLICKED");
					Intent logsIntent = new Intent ();
					logsIntent.setClass (getApplicationContext(), LogsFragmentActivity.class);
					startActivity(logsIntent);
					break;
				case 9: // Recomendar amigo
					Log.e(TAG, "Recomendar CLICKED");
					
					PackageManager pm = getApplicationContext().getPackageManager();
					ApplicationInfo ai;
					// Looking up the app's own package normally succeeds; if it fails, the share
					// subject falls back to "(unknown)".
					try {
					    ai = pm.getApplicationInfo( ctx.getPackageName(), 0);
					} catch (final PackageManager.NameNotFoundException e) {
					    ai = null;
					}
					final String applicationName = (String) (ai != null ? pm.getApplicationLabel(ai) : "(unknown)");
					// Sends a plain-text share through a chooser, with the app label as subject
					// and a store link built from the package name. Any exception from starting it
					// is caught, and the tap then has no visible effect.
					try{
						Intent i = new Intent(android.content.Intent.ACTION_SEND); 
						i.setType("text/plain"); 
						i.putExtra(Intent.EXTRA_SUBJECT, applicationName); 
						String shareText = "\nLet me recommend you this application\n\n";
						shareText = shareText + "https://play.google.com/store/apps/details?id=" + getPackageName();
						i.putExtra(Intent.EXTRA_TEXT, shareText); 
						startActivity(Intent.createChooser(i, "Choose one")); 
					}	catch(Exception e)	{
					}
					break;
				case 10: // Seguimiento remoto: permitir que otro teléfono pida la posición
					startActivity(new Intent(getApplicationContext(), RemoteTrackingActivity.class));
					break;
				}
			}
		});

	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Only the ringtone request is handled here; every other result, including device-admin
    	// activation, passes through with no action.
    	switch (requestCode) {
        case 999: {
        	// Cancelling the picker returns a code other than RESULT_OK, which leaves the stored
        	// sound unchanged.
        	if (resultCode == RESULT_OK) {
        	  final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    		  SharedPreferences.Editor mEditor=prefs.edit();
    		  // The picked URI is stored as a string under the same "ringtonePref" key that the
    		  // picker reads the next time it opens.
    		  mEditor.putString("ringtonePref", data.getParcelableExtra (RingtoneManager.EXTRA_RINGTONE_PICKED_URI).toString());
    		  // commit writes synchronously, so the new value is stored before this method
    		  // returns.
    		  mEditor.commit();
    		}
        	break;
        }
    	}
    }
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.home_fragment_actions, menu);          
        return super.onCreateOptionsMenu(menu);
    }
    

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean retorno;
    	Intent mapIntent;
    	Intent nextWizardIntent;
    	int id = item.getItemId();
        // Home is the action-bar up arrow enabled in onCreate. The other ids come from the menu
        // inflated in onCreateOptionsMenu, and any other id goes to the superclass.
        switch (id) {
	        case android.R.id.home:
	        	NavUtils.navigateUpFromSameTask(this);
	            retorno = true;
	            break;
	        case R.id.action_map:
	        	mapIntent = new Intent ();
	        	mapIntent.setClass (getApplicationContext(), MobSOSBalloonCustomMap2.class);
	        	startActivity (mapIntent);
	            retorno = true;
	            break;
	        case R.id.action_wizard:
	        	nextWizardIntent = new Intent ();
	        	nextWizardIntent.setClass (getApplicationContext(), WizardActivity.class);
	        	startActivity (nextWizardIntent);
	            retorno = true;
	            break;
	        case R.id.action_settings:
                Intent manualConfIntent = new Intent ();
                // Choosing settings from here starts another SettingsActivity on top of this one.
                manualConfIntent.setClass (getApplicationContext(), SettingsActivity.class);
                startActivity(manualConfIntent);
               retorno = true;
               break;
	        default:
	            retorno = super.onOptionsItemSelected(item);
	            break;
        }
        return retorno;
    }
	
	// Al borrar el DAdmin, si se ha fijado un password de desactivacion se debe verificar
	private void desactivarAdmin(){
		// Verificar Password
		defaultPassword = ctx.getString(R.string.deactPass_default_text);
		
        AlertDialog.Builder alert = new AlertDialog.Builder( this);

        alert.setTitle(ctx.getString(R.string.adminDialogTitle));
        alert.setMessage(ctx.getString(R.string.adminDialogMessage));


        final EditText input = new EditText(ctx);
        input.setInputType(InputType.TYPE_CLASS_NUMBER
				| InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        input.requestFocus();
        alert.setView(input);

        alert.setPositiveButton( ctx.getString(R.string.logDialogOkButton),new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            	String value = input.getText().toString();
            	final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
            	// contentEquals compares characters exactly: with "1234" stored, only typing
            	// "1234" removes the admin, and an empty entry matches only an empty stored value.
            	if ( prefs.getString("deactPassPref", defaultPassword).contentEquals(value) ){
            		// No hay password o password coincide
            		// Eliminamos AdmiDispositivo
            		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
	            		// Same API level 8 guard as in the click handler.
	            		DevicePolicyManager policyManager = (DevicePolicyManager) ctx.getSystemService(Context.DEVICE_POLICY_SERVICE);
		            	ComponentName deviceAdmin = new ComponentName( ctx, PerSOSDeviceAdmin.class);
		            	policyManager.removeActiveAdmin(deviceAdmin);
            		}
            		// The adapter redraws the admin row's box from the admin state; the rows keep their click listener.
            		((SettingsListAdapter) getListAdapter()).notifyDataSetChanged();
            	}
            	else{
            		Toast.makeText(ctx, ctx.getString(R.string.passIncorrecto), Toast.LENGTH_SHORT).show();
            	}
            }

          });

          alert.setNegativeButton(ctx.getString(R.string.cancel),new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Cancel only closes the dialog; the admin stays active.
                dialog.cancel();
            }

          });
          alert.show();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Comprobar si ha saltado una alarma mientras se estaba dentro de Settings
    	final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        // The flag is read here but never cleared, so StopActivity opens on every resume until the
        // flag is set back to false.
        if (prefs.getBoolean("alarmFired", false)){
        	Log.i(TAG, "Alarma disparada, pediré pass de desactivacion");
        	Intent intent = new Intent ();
    		intent.setClass(this, StopActivity.class);
    		startActivity(intent);
        }		
		
		final ListView listView = getListView();
		final int wantedPosition = 6; // Fila del administrador de dispositivo
		// Only rows on screen have child views, so the row's list position is turned into an index
		// among the visible children. For example, with position 0 as the first visible row, row 6
		// is child 6.
		int firstPosition = listView.getFirstVisiblePosition() - listView.getHeaderViewsCount(); // This is the same as child #0
		int wantedChild = wantedPosition - firstPosition;
		// Say, first visible position is 8, you want position 10, wantedChild will now be 2
		// So that means your view is child #2 in the ViewGroup:
		if (wantedChild >= 0 && wantedChild < listView.getChildCount()) {
			View wantedView = listView.getChildAt(wantedChild);
			final ImageView adminCheckbox = (ImageView)wantedView.findViewById(R.id.goIcon);
			
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			    DevicePolicyManager policyManager = (DevicePolicyManager) ctx.getSystemService(Context.DEVICE_POLICY_SERVICE);
			    ComponentName deviceAdmin = new ComponentName(ctx, PerSOSDeviceAdmin.class);
			    // Returning from the system activation screen resumes this activity, which is how
			    // the icon picks up a newly granted admin.
			    if (policyManager.isAdminActive(deviceAdmin) == true) {
			    	adminCheckbox.setImageResource(R.drawable.checkbox_on);
				} else {
					adminCheckbox.setImageResource(R.drawable.checkbox_off);
				}
			}
		} else {
		  // When row 6 is off screen, this resume leaves its icon untouched.
		  Log.w(TAG, "Unable to get view for desired position, because it's not being displayed on screen.");
		}
		
	}
	
	private void writeLog(String mLog){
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
