package com.fg.persoslite.fragments;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;

import com.fg.persoslite.CallListenerService;
import com.fg.persoslite.LocationServiceWorker;
import com.fg.persoslite.MobSOSBalloonCustomMap2;
import com.fg.persoslite.R;
import com.fg.persoslite.StopActivity;
import com.fg.persoslite.TriggerListenerService2;
import com.fg.persoslite.WizardActivity;
import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.PreferenceObfuscator;

import java.io.File;

public class HomeFragmentActivity extends ActionBarActivity {
	
	private static final String TAG = "MobSOS - HomeFragmentActivity"; 
	
	private static final byte[] SALT = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
	
	/**
	 * Intent extra key. It is read in onResume and also put on the contacts intent, so both
	 * screens share it as a setup-flow flag.
	 */
	public static String FROM_WIZARD = "FROM_WIZARD";
	
	/**
	 * Intent extra key that, when true and FROM_WIZARD is not set, makes onResume show the
	 * purchase dialog.
	 */
	public static String EXPIRED = "EXPIRED";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The buttons looked up in addListenerOnButtons only exist after this layout is set.
		setContentView(R.layout.home_fragment_activity);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.home_fragment_actions, menu);
        return super.onCreateOptionsMenu(menu);
	}
	
    
    /**
     * Each handled item starts its screen with an explicit intent and returns true to consume the
     * event; any other id falls through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
	        //Menu Navegación
	        case R.id.action_map:
	    		Intent mapIntent = new Intent();
	    		mapIntent.setClass(getApplicationContext(), MobSOSBalloonCustomMap2.class);
	    		this.startActivity(mapIntent);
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
	 * Must run after setContentView: if any of the five buttons is missing, findViewById returns
	 * null and the setOnClickListener call throws. Each listener only starts its own activity and
	 * keeps no state.
	 */
	public void addListenerOnButtons() {

		ImageButton panicButton = (ImageButton) findViewById(R.id.panicButton);
		ImageButton zonasButton = (ImageButton) findViewById(R.id.zonasButton);
		ImageButton antiRoboButton = (ImageButton) findViewById(R.id.antiRoboButton);
		ImageButton taxiButton = (ImageButton) findViewById(R.id.taxiButton);
		ImageButton remoteTrackingButton = (ImageButton) findViewById(R.id.remoteTrackingButton);
		
		panicButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent panicIntent = new Intent();
				panicIntent.setClass(getApplicationContext(), BotonDePanicoFragmentActivity.class);
				HomeFragmentActivity.this.startActivity(panicIntent);
			}
		});
		
		zonasButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent zonasIntent = new Intent();
				zonasIntent.setClass(getApplicationContext(), ZonasFragmentActivity.class);
				HomeFragmentActivity.this.startActivity(zonasIntent);
			}
		});
		
		antiRoboButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent antiRoboIntent = new Intent();
				antiRoboIntent.setClass(getApplicationContext(), AntiRoboFragmentActivity.class);
				HomeFragmentActivity.this.startActivity(antiRoboIntent);
			}
		});

		taxiButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent taxiIntent = new Intent();
				taxiIntent.setClass(getApplicationContext(), ModoTaxiFragmentActivity.class);
				HomeFragmentActivity.this.startActivity(taxiIntent);
			}
		});	
		
		remoteTrackingButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent remoteTrackingIntent = new Intent();
				remoteTrackingIntent.setClass(getApplicationContext(), ConsultaDePosicionFragmentActivity.class);
				HomeFragmentActivity.this.startActivity(remoteTrackingIntent);
			}
		});	
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Log.i(TAG, "onResume");
		
		/*
		 * Preferencias
		 */
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// The ringtone preference is only logged here.
		String ringtonePref = prefs.getString("ringtonePref", "");
		Log.i(TAG, "Ringtone selected: " + ringtonePref);
		// Marker file in the Movies folder of external storage. Its mere existence, checked in the
		// non-wizard branch, is enough to show the purchase dialog.
		File persoslite = new File(Environment.getExternalStorageDirectory() + "/Movies", "qwerty");
		// With FLAG_NO_CREATE, getService returns null unless a matching PendingIntent for
		// LocationServiceWorker already exists; it never creates one.
		PendingIntent isServiceRunning = PendingIntent.getService(getApplicationContext(),0, 
				new Intent(getApplicationContext(), LocationServiceWorker.class), 
				PendingIntent.FLAG_NO_CREATE);
		if (isServiceRunning != null) {
		}
		
		/*
		 * Preferencias:
		 */
		boolean alarmFired = prefs.getBoolean("alarmFired", false);
		// Nothing in this class clears alarmFired, so every resume while the flag is true launches
		// StopActivity again.
		if (alarmFired) {
			Log.i(TAG, "Alarma disparada, pediré pass de desactivacion");
			Intent intent = new Intent();
			intent.setClass(this, StopActivity.class);
			this.startActivity(intent);
		}
		
		// The wizard branch and the purchase branch exclude each other, so the purchase dialog is
		// never shown on the resume that finishes the wizard.
		if (getIntent().getBooleanExtra(FROM_WIZARD, false)) {
			Log.i(TAG, "desde el Wizard");
			Context contexto = getApplicationContext();
			// Both services are started through the application context; calling startService on a
			// service that is already running only delivers another start request to it.
			Intent triggerListenerServiceIntent = new Intent(contexto, TriggerListenerService2.class);
			contexto.startService(triggerListenerServiceIntent);

			Intent callListenerServiceIntent = new Intent(contexto, CallListenerService.class);
			contexto.startService(callListenerServiceIntent);
			
			String android_id = Settings.Secure.getString(getContentResolver(),
						Settings.Secure.ANDROID_ID);
			PreferenceObfuscator prefObfuscator = new PreferenceObfuscator(
					PreferenceManager.getDefaultSharedPreferences(getApplicationContext()), 
					new AESObfuscator(SALT, getPackageName(), android_id));
			prefObfuscator.putString("previously_started", "areYouReallyTryingToFuckMeMotherFucker?");
			prefObfuscator.commit();
			
			// The version code is stored unencrypted under "versionCode". If the package lookup
			// fails, only the stack trace is printed and nothing is stored.
			try {
				PackageManager manager = getPackageManager();
			    PackageInfo info = manager.getPackageInfo(
			        getPackageName(), 0);
			    int versionCode = info.versionCode;  
				SharedPreferences.Editor ed = prefs.edit();
				ed.putInt("versionCode", versionCode);
				ed.commit();
				Log.e(TAG, "Package Name: " + getPackageName());
				Log.e(TAG, "versionCode: " + versionCode);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			
			
			// Resetting the extra on the activity's own intent stops a later resume (for example,
			// on returning from the contacts screen) from restarting the services and showing the
			// help again. That later resume takes the else branch instead.
			getIntent().putExtra(FROM_WIZARD, false);
			showTriggeringHelp();
		}
		else {
			/*
			 * Anuncio para sugerir compra
			 */
			if (getIntent().getBooleanExtra(EXPIRED, false) || persoslite.exists()) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(getString(R.string.buyPerSOSSummary))
				       .setCancelable(false)
				       .setPositiveButton(getString(R.string.buyPerSOSButton), new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				        	   Intent goToMarket = new Intent(Intent.ACTION_VIEW)
				        	     .setData(Uri.parse("market://details?id=com.fg.persos"));
				        	   startActivity(goToMarket);
				           }
				       })
				       .setNegativeButton(getString(R.string.noThankYou), new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				                dialog.cancel();
				                finish();
				           }
				       })
				       .show();
			}
		}
		
	}
	
	/**
	 * Non-cancelable help dialog with a single OK button. OK continues setup by opening
	 * ContactosFragmentActivity with FROM_WIZARD set to true.
	 */
	private void showTriggeringHelp() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.triggeringHelp))
		       .setCancelable(false)
		       .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		                dialog.cancel();

		        		// Iniciar actividad de configuración inicial
		        		Intent editarContactosIntent = new Intent();
		        		editarContactosIntent.setClass(getApplicationContext(), ContactosFragmentActivity.class);
		        		editarContactosIntent.putExtra(FROM_WIZARD, true);
		        		HomeFragmentActivity.this.startActivity(editarContactosIntent);
		           }
		       })
		       .show();
	}

}
