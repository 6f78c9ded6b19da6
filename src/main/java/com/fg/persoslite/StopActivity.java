package com.fg.persoslite;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.fg.persoslite.fragments.HomeFragmentActivity;

// Pide la contraseña de desactivación y detiene la alarma y los servicios
public class StopActivity extends PreferenceActivity {
	/**
	 * Asks for the deactivation password, then stops the alarm services, cancels pending alarms
	 * and clears taxi-mode data.
	 */
	private static final String TAG = "MobSOS - StopActivity";
	private AlertDialog alert;
	private String defaultPassword;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.stop_layout);
		ListView list = getListView();
		list.setCacheColorHint(Color.TRANSPARENT);
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Used as the password when deactPassPref has never been saved.
		defaultPassword = getString(R.string.deactPass_default_text);
		Log.i(TAG, "onResume");

		/* Crear un cuadro de diálogo para que el operador identifique que esta en
		 * un estado hubicado (maliciosamente) y escribir la contraseña (usa la misma
		 * contraseña que para apagar el sistema) */
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(getString(R.string.stopPanicDialogTitle));
		builder.setMessage(getString(R.string.stopPanicDialogMessage));
		// The dialog cannot be cancelled, so the only way out is the positive button.
		builder.setCancelable(false);	// no le dejo cancelar el diálogo con el back oder BTN
		
		// Set an EditText view to get user input
		final EditText input = new EditText(this);
		// Digits-only keypad, with the text masked below.
		input.setInputType(InputType.TYPE_CLASS_NUMBER);
		// Ocultar password
		input.setTransformationMethod(PasswordTransformationMethod.getInstance());
		input.requestFocus();
		
		builder.setView(input);					// meto el EditText adentro del alertDialog
		builder.setPositiveButton(getString(R.string.stopPanicDialogOkButton), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				  String value = input.getText().toString();	// Tomo el valor que ingreso el operador
				  
				  SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
  				  
				  // Exact string comparison against the stored or default password.
				  if ( settings.getString("deactPassPref", defaultPassword).contentEquals(value) ) {
					  // password correcto
					  	
					  Log.i(TAG,"MobSOSActivity: pass de desactivacion correcto, parando servicios");
					  // This single editor collects every later put. Each commit() writes
					  // everything put so far.
					  SharedPreferences.Editor editor = settings.edit();
					  editor.putBoolean("alarmFired", false);
					  editor.commit();
					  Toast.makeText(getApplicationContext() , getString(R.string.passCorrecto) , Toast.LENGTH_SHORT).show();
					  
					  // Paro el servicio de GeoFencing
					  Intent geoFencingServiceIntent = new Intent(StopActivity.this,GeoFencingService.class);
					  // stopService returns false when the service is not running. That is only
					  // logged, and the remaining stops still run.
					  if (stopService(geoFencingServiceIntent)) {
						Log.i(TAG, "GeoFencingService succesfully stopped");				
					  } else {
						Log.w(TAG, "Couldn't stop GeoFencingService. Is it running?");
					  }
					  
						// Paro el servicio de ZonaSeguraFencing
						Intent zonaSeguraFencingServiceIntent = new Intent(StopActivity.this,ZonaSeguraFencingService.class);
						if (stopService(zonaSeguraFencingServiceIntent)) {
							Log.i(TAG, "ZonaSeguraFencingService succesfully stopped");
							// me guardo en preferencias que frené ZonaSeguraFencingService
							Log.i(TAG,"Guardando en preferencias que frenamos ZonaSeguraFencingService");
							// Clearing this flag keeps StartServiceAtBootReceiver from restarting
							// the service after a reboot.
							editor.putBoolean("ZonaSeguraFencingServiceRunning", false);
							editor.commit();
						} else {
							Log.w(TAG, "Couldn't stop ZonaSeguraFencingService. Is it running?");
						}
						
						// Paro el servicio de ZonaProhibidaFencing
						Intent zonaProhibidaFencingServiceIntent = new Intent(StopActivity.this,ZonaProhibidaFencingService.class);
						if (stopService(zonaProhibidaFencingServiceIntent)) {
							Log.i(TAG, "ZonaProhibidaFencingService succesfully stopped");		
							// me guardo en preferencias que frené ZonaProhibidaFencingService
							Log.i(TAG,"Guardando en preferencias que frenamos ZonaProhibidaFencingService");
							editor.putBoolean("ZonaProhibidaFencingServiceRunning", false);
							editor.commit();
						} else {
							Log.w(TAG, "Couldn't stop ZonaProhibidaFencingService. Is it running?");
						}
					  
					  // Paro el servicio de localizacion de emergencia
					  Intent locationServiceIntent = new Intent(StopActivity.this,LocationServiceWorker.class);
					  if (stopService(locationServiceIntent)) {
						Log.i(TAG, "LocationServiceWorker succesfully stopped");				
						// me guardo en preferencias que frené LocationServiceWorker
						Log.i(TAG,"Guardando en preferencias que frenamos LocationServiceWorker");
						editor.putBoolean("LocationServiceWorkerRunning", false);
						editor.commit();
					  } else {
						Log.w(TAG, "Couldn't stop LocationServiceWorker. Is it running?");
                      }
						
					  // Paro el servicio de captura de audio
					  Intent audioServiceIntent = new Intent(StopActivity.this,AudioCaptureService.class);
					  if (stopService(audioServiceIntent)) {
						Log.i(TAG, "AudioCaptureService succesfully stopped");				
					  } else {
						Log.w(TAG, "Couldn't stop AudioCaptureService. Is it running?");
					  }
					  
					  // Paro el servicio de alarma!
					  Intent alarmServiceIntent = new Intent(StopActivity.this,AlarmService.class);
					  if (stopService(alarmServiceIntent)) {
						Log.i(TAG, "AlarmService succesfully stopped");				
					  } else {
						Log.w(TAG, "Couldn't stop AlarmService Is it running?");
					  }
					  
					  // Paro el servicio de AvisoDeDisparoAlarm!
					  Intent avisoDeDisparoAlarmServiceIntent = new Intent(StopActivity.this,AvisoDeDisparoAlarmService.class);
					  if (stopService(avisoDeDisparoAlarmServiceIntent)) {
						Log.i(TAG, "AvisoDeDisparoAlarmService succesfully stopped");				
					  } else {
						Log.w(TAG, "Couldn't stop AvisoDeDisparoAlarmService Is it running?");
					  }
					  
					  // Paro el servicio de TaxiModeAlarm!
					  Intent taxiModeAlarmServiceIntent = new Intent(StopActivity.this,TaxiModeAlarmService.class);
					  if (stopService(taxiModeAlarmServiceIntent)) {
						Log.i(TAG, "TaxiModeAlarmService succesfully stopped");				
					  } else {
						Log.w(TAG, "Couldn't stop TaxiModeAlarmService Is it running?");
					  }
					  
					  // Paro el servicio de DisparoDiferido!
					  Intent disparoDiferidoAlarmServiceIntent = new Intent(StopActivity.this,DisparoDiferidoAlarmService.class);
					  if (stopService(disparoDiferidoAlarmServiceIntent)) {
						Log.i(TAG, "DisparoDiferidoAlarmService succesfully stopped");				
					  } else {
						Log.w(TAG, "Couldn't stop DisparoDiferidoAlarmService Is it running?");
					  }
					  
					  // cancelo la alarma pendiente de VideoCaptureActivity2
					  Intent alarmIntent = new Intent(getApplicationContext(),VideoCaptureActivity2.class);
					  // cancel() matches only an equivalent intent with request code 0, so this
					  // must mirror how the VideoCaptureActivity2 alarm was scheduled.
					  PendingIntent sender = PendingIntent.getActivity(getApplicationContext(), 0, alarmIntent, 0);
					  AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);
					  am.cancel(sender);
					  
					  // elimino el pendingIntent del LocationServiceWorker
					  Intent locationServiceWorkerIntent = new Intent(getApplicationContext(), LocationServiceWorker.class);
					  // FLAG_CANCEL_CURRENT also cancels any existing PendingIntent for this
					  // intent before the alarm is cancelled.
					  PendingIntent locationServiceWorkerSender = PendingIntent.getService(getApplicationContext(), 0, locationServiceWorkerIntent,
					      PendingIntent.FLAG_CANCEL_CURRENT);
					  am.cancel(locationServiceWorkerSender);
					  
					   // Seteo en prefs taxiMode en false y borro los datos del taxi
					   editor.putBoolean("taxiMode", false);
					   // Clears the taxi data that TaxiModeActivity.fire() and saveImageToDisk()
					   // stored.
					   editor.putString("taxiModeLicensePlate", "");
					   editor.putString("taxiModeDriversName", "");
					   editor.putString("taxiImageFilePath","");
					   editor.commit();
					   
					  // Vuelvo al home de la app
					   Intent intent = new Intent();
					   intent.setClass(getApplicationContext(), HomeFragmentActivity.class);
			    	   startActivity(intent);
			    	   // Finishing here keeps Back from returning to the password prompt.
			    	   finish();
					  
			    	  } else {
			    		// password incorrecto
			    		Log.i(TAG,"MobSOSActivity: pass de desactivacion incorrecto");
			    		Toast.makeText(getApplicationContext() , getString(R.string.passIncorrecto) , Toast.LENGTH_SHORT).show();
                    	    
			    		// lanza el intent que vuelve a levantar la screen de "Ingrese la contraseña para remover..."
                        Intent intent = new Intent();
                        // A wrong password opens the prompt again in a new screen, which takes
                        // this one's place; its onResume builds a fresh dialog.
                        intent.setClass(getApplicationContext(), StopActivity.class);
					    startActivity(intent);
					    finish();
					  }
				  }
			});
		
		alert=builder.create();
		alert.show();
		
	}

    @Override
    protected void onPause() {
 	  super.onPause();
 	  Log.i(TAG,"onPause");
 	  // The dialog is dismissed whenever the activity pauses, because onResume creates a new one
 	  // each time.
 	  if (alert!=null) {
 		  alert.dismiss();
 	  }
    }
    
    @Override
    protected void onStop() {
   	 super.onStop();
   	 Log.i(TAG,"onStop");
    }
 
}
