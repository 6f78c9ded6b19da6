/*
 * Builds the app's main settings screen from a preference XML and attaches a click handler to each
 * preference that needs an action. Checkbox handlers run after the box has toggled, and they read
 * its new value from the default SharedPreferences that the prefs field and the local lookups
 * share. Depending on the box, they start or stop the trigger listener service, begin or clear
 * Twitter and Facebook authorization, or show a hint. A single Facebook session object is rebuilt
 * from the stored token and expiry at creation, refreshed on resume and completed through
 * onActivityResult. The stop option asks for the deactivation password and, on a match, stops the
 * location, audio and alarm services and cancels the video capture alarm.
 */
package com.fg.persoslite;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.Log;
import android.widget.EditText;
import android.widget.Toast;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import java.io.IOException;
import java.net.MalformedURLException;

public class Preferences extends PreferenceActivity {

	private static final String TAG = "MobSOS - Preferences";
	
	public static final int LOCATION_ID = 1;

	private int index = 0;
    /**
     * Default shared preferences of the application. It is assigned in onCreate2 before
     * popularCheckboxes and the listeners read it. Several handlers look the same store up again,
     * so every path sees the same values.
     */
    private SharedPreferences prefs;
    
    /**
     * One session object shared by the Facebook click handler, popularCheckboxes, onResume and
     * onActivityResult. Its token and expiry live only in memory until they are copied to or from
     * the facebook_access_token and facebook_access_expires keys.
     */
    Facebook facebook = new Facebook("YOUR_FACEBOOK_APP_ID");
    

	/**
	 * Full setup path that wires every listener and syncs the checkboxes with stored state;
	 * onCreate runs it.
	 */
	protected void onCreate2(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG, "onCreate");
		
		// Must run before any findPreference call below, since those lookups search the hierarchy
		// this loads and would otherwise find nothing to cast or attach listeners to.
		addPreferencesFromResource(R.xml.new_preferences);
		getListView().setBackgroundResource(R.drawable.persos_background2);
		// A transparent cache color hint keeps the list from painting a solid color over the
		// background drawable while it scrolls.
		getListView().setCacheColorHint(Color.TRANSPARENT);
		
		Context context=this.getApplicationContext();
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		// Runs before the listeners are attached, so the Facebook box shows whether the restored
		// session is still valid rather than just what was last saved.
		popularCheckboxes();
		
		// sin contactos no se puede armar la alarma
		if ( prefs.getInt("nroContactos", 0) == 0 ) {
			Toast.makeText(getApplicationContext(), getString(R.string.no_contacts), Toast.LENGTH_SHORT).show();
			// A missing nroContactos counts as zero here. Reopening the screen with no contacts
			// therefore undoes any earlier arming, both on the box and by stopping the trigger
			// listener service.
			final CheckBoxPreference checkBox = (CheckBoxPreference)getPreferenceScreen().findPreference("armedPref");
			checkBox.setChecked(false);
			Intent triggerListenerServiceIntent = new Intent(this, TriggerListenerService2.class);
			stopService(triggerListenerServiceIntent);
		}
		
		// Keeps the visible box in line with the stored value when armedPref is false or absent;
		// this step only ever unchecks, never checks.
		if ( !prefs.getBoolean("armedPref", false) ) {
			final CheckBoxPreference checkBox = (CheckBoxPreference) getPreferenceScreen().findPreference("armedPref");
			checkBox.setChecked(false);				
		}

        Preference twitterAuth = findPreference("twitterAuthPref");
        // Click listeners fire after the checkbox preference has toggled and stored its new state,
        // so prevValue holds the state the user just chose.
        twitterAuth.setOnPreferenceClickListener( new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
            	SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            	boolean prevValue = preferences.getBoolean("twitterAuthPref", false);
            	if ( prevValue == true ) {
            		// Twitter activado: se inicia la autorización
   					startActivity(new Intent().setClass(getApplicationContext(), TokenAccesoOAuth.class));            	
            	} else {
            		// Twitter desactivado: borramos los tokens guardados
            		AlmacenCredenciales almacenCredenciales = new AlmacenCredenciales(prefs);
            		almacenCredenciales.borra();
            	}
            	// Returning true marks the click as handled; the checkbox toggle itself has
            	// already happened either way.
            	return true;
            }
        });

		Preference facebookAuth = findPreference("facebookAuthPref");
		facebookAuth.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				if ( prefs.getBoolean("facebookAuthPref", false) ) {
					
					Log.i(TAG,"Facebook Auth Pref checked");
					// Esto lo ejecutamos únicamente para intentar reobtener las credenciales en caso de que no hayamos
				    // expirado aún.		
					String access_token = prefs.getString("facebook_access_token", null);
					Log.i(TAG, "Facebook Access Token present: " + (access_token != null));
				    
					long expires = prefs.getLong("facebook_access_expires", 0);
					Log.i(TAG, "Facebook Access Expiration: " + expires);

					// A null token or a zero expiry means nothing was stored, so the session keeps
					// what popularCheckboxes already gave it instead of being overwritten.
					if(access_token != null) {
				        facebook.setAccessToken(access_token);
				    }
				    if(expires != 0) {
				        facebook.setAccessExpires(expires);
				    }
				    
				    Log.i(TAG,"Logueado en Facebook: "+String.valueOf(facebook.isSessionValid()));
					if(!facebook.isSessionValid()) {
						// Authorization asks for the publish_stream permission. Its outcome
						// arrives on one of the four listener callbacks, possibly after a round
						// trip through onActivityResult.
						facebook.authorize(
								Preferences.this,
								new String[] { "publish_stream" },
								new Facebook.DialogListener() {
									@Override
									public void onComplete(Bundle values) {
										Log.i(TAG,"Facebook Authorize - onComplete");
										// Only success stores credentials. The token and expiry
										// are read back from the session rather than from values,
										// so they match what isSessionValid checks on later runs.
										SharedPreferences.Editor editor = prefs.edit();
								        editor.putString("facebook_access_token", facebook.getAccessToken());
								        editor.putLong("facebook_access_expires", facebook.getAccessExpires());
								        editor.commit();
									}
				
									@Override
									public void onFacebookError(FacebookError error) {
										Log.i(TAG,"Facebook Authorize - onFacebookError");
										SharedPreferences.Editor editor = prefs.edit();
										// Failure, dialog error and cancel all write
										// facebookAuthPref false and leave any stored token and
										// expiry untouched.
										editor.putBoolean("facebookAuthPref", false);
								        editor.commit();
									}
				
									@Override
									public void onError(DialogError e) {
										Log.i(TAG,"Facebook Authorize - onError");
										SharedPreferences.Editor editor = prefs.edit();
										editor.putBoolean("facebookAuthPref", false);
								        editor.commit();
									}
				
									@Override
									public void onCancel() {
										Log.i(TAG,"Facebook Authorize - onCancel");
										SharedPreferences.Editor editor = prefs.edit();
										editor.putBoolean("facebookAuthPref", false);
								        editor.commit();
									}
						});
						}					
				} else {
					Log.i(TAG,"Facebook Auth Pref UNchecked");
					SharedPreferences.Editor editor = prefs.edit();
					
					try {
						// Logout may throw; the exceptions are only printed, and the stored
						// credentials below are cleared whether or not it succeeded.
						facebook.logout(getApplicationContext());
						} catch (MalformedURLException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}

				    // Putting null removes the key, so later reads fall back to their null
				    // default. Expiry 0 is the value that popularCheckboxes and the handler above
				    // treat as not set.
				    editor.putString("facebook_access_token", null);
				    editor.putLong("facebook_access_expires", 0);
					editor.commit();
					}				
				
				return true;
			}
		});
        
        Preference editContactsPref = findPreference("editContactsPref");
        editContactsPref.setOnPreferenceClickListener( new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
            editContacts();
            return true;
            }
        });
        
        Preference aboutPref = findPreference("aboutPref");
        aboutPref.setOnPreferenceClickListener( new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
            	showAbout();
            return true;
            }
        });
        
        Preference stopPref = findPreference("stopPref");
        stopPref.setOnPreferenceClickListener( new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
            stopPanic();
            return true;
            }
        });
        
        
        Preference captureVideoPref = findPreference("captureVideoPref");
        captureVideoPref.setOnPreferenceClickListener( new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
         	   
         	   // The box has already toggled, so the storage path hint appears only when video
         	   // capture was just turned on; turning it off is silent.
         	   if ( PreferenceManager.getDefaultSharedPreferences(Preferences.this.getApplicationContext()).getBoolean("captureVideoPref", false) == true )
         	   {
         	   		Toast.makeText(Preferences.this.getApplicationContext(), getString(R.string.fotos_path), Toast.LENGTH_SHORT).show();
         	   }
            return true;
            }
        });
        
        Preference recordAudioPref = findPreference("recordAudio");
        recordAudioPref.setOnPreferenceClickListener( new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
         	   
         	   // Same pattern as video capture: the audio path hint shows only on enabling.
         	   if ( PreferenceManager.getDefaultSharedPreferences(Preferences.this.getApplicationContext()).getBoolean("recordAudio", false) == true )
         	   {
         	   		Toast.makeText(Preferences.this.getApplicationContext(), getString(R.string.audio_path), Toast.LENGTH_SHORT).show();
         	   }
            return true;
            }
        });
		
        Preference sendSMSPref = findPreference("sendSMSPref");
        sendSMSPref.setOnPreferenceClickListener( new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
         	   
         	   // Same pattern again: the SMS help appears only when sending SMS was just enabled.
         	   if ( PreferenceManager.getDefaultSharedPreferences(Preferences.this.getApplicationContext()).getBoolean("sendSMSPref", false) == true )
         	   {
         	   		Toast.makeText(Preferences.this.getApplicationContext(), getString(R.string.sms_help), Toast.LENGTH_SHORT).show();
         	   }
            return true;
            }
        });
        
        
        
        
        Preference armedPref = findPreference("armedPref");
        armedPref.setOnPreferenceClickListener( new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
            	   // This local prefs hides the field of the same name but reads the same default
            	   // store.
            	   SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Preferences.this.getApplicationContext());
            	   final CheckBoxPreference checkBox = (CheckBoxPreference)getPreferenceScreen().findPreference("armedPref");
            	   // False means the user just disarmed, so the trigger listener service is
            	   // stopped whether or not it was running.
            	   if ( prefs.getBoolean("armedPref", false) == false ) {
            		   // no chequeado
           		   Intent triggerListenerServiceIntent = new Intent(Preferences.this,TriggerListenerService2.class);
      			   stopService(triggerListenerServiceIntent);
            	   } else {

            	   // chequeado (o en transicion), chequeamos nro contactos
               	  if ( prefs.getInt("nroContactos", 0) == 0) {
            		   // With zero contacts, arming is refused and the box is reverted, matching
            		   // the check in onCreate2, so this listener starts the service only when
            		   // contacts exist.
            		   Toast.makeText(Preferences.this.getApplicationContext(), getString(R.string.no_contacts), Toast.LENGTH_SHORT).show();
            		   checkBox.setChecked(false);
            	  } 
            	  else {
              		  Context contexto=Preferences.this.getApplicationContext();
              		  Intent startServiceIntent = new Intent(contexto,TriggerListenerService2.class);
              		  // Starting a service that is already running does not create a second
              		  // instance; it only delivers another start request.
              		  contexto.startService(startServiceIntent);
            	  }
            	   }
            return true;
            }
        });

	}
	
	/**
	 * Runs on activity creation: loads and styles the list, wires the listeners and syncs the boxes.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		onCreate2(savedInstanceState);
	}

	/*
	 * Abre la edicion de contactos
	 * */
	private void editContacts() {
	    Intent i = new Intent(this, EditContactsActivity.class);
	    startActivity(i);
	}

	/*
	 * Muestra informacion acerca de la aplicacion
	 * */
	private void showAbout() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Not cancelable, so the back key does not close it; only the Ok button dismisses the
		// dialog.
		builder.setMessage(R.string.about_text)
		       .setCancelable(false)
		       .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   dialog.dismiss();
		           }
		       });
		
		builder.show();
	}

	/**
	 * Asks for the deactivation password in a dialog. All stopping happens in the Ok handler, and
	 * only when the typed text equals the stored value.
	 */
	private void stopPanic() {
    	// verificacion de pass de desactivacion
    	AlertDialog.Builder alert = new AlertDialog.Builder(this);
    	alert.setTitle("Stop Panic!");
    	alert.setMessage("Ingrese contraseña de desactivación:");

    	// Set an EditText view to get user input 
    	final EditText input = new EditText(this);
    	// Masks the typed characters as a password while still accepting any text.
    	input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    	input.requestFocus();
    	alert.setView(input);

    	alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
    	public void onClick(DialogInterface dialog, int whichButton) {
    	  // The text is read when Ok is pressed, not when the dialog opens, so what the user typed
    	  // is what gets compared.
    	  String value = input.getText().toString();

    	  // When deactPassPref has never been stored, the default PIN of the other screens applies.
    	  if ( PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("deactPassPref",getString(R.string.deactPass_default_text)).contentEquals(value) ) {
    	      // contentEquals is an exact, case-sensitive match: a typed value that differs from
    	      // the stored one only in letter case falls to the incorrect-password branch.
    	      Log.i(TAG, "MobSOSActivity: pass de desactivacion correcto, parando servicios");
    	      Toast.makeText(Preferences.this.getApplicationContext(), getString(R.string.passCorrecto), Toast.LENGTH_SHORT).show();
    	      
    	      // Detenemos el Location Service
    	      Intent serviceIntent = new Intent(Preferences.this,LocationService.class);
    	      // stopService returns false when the service was not running, so this error log also
    	      // covers a service that was never started. Each service is stopped independently of
    	      // the others.
    	      boolean stopped = stopService(serviceIntent);
    	      
    	      if (stopped) {
    	    	  Log.i(TAG, "LocationService succesfully stopped");
    	      } else {
    	    	  Log.e(TAG, "Couldn't stop LocationService. Is it running?");
    	      }
    	      
    	      // Detenemos el Audio Capture Service
    	      Intent audioServiceIntent = new Intent(Preferences.this,AudioCaptureService.class);
    	      boolean audioStopped = stopService(audioServiceIntent);
    	      
    	      if (audioStopped) {
    	    	  Log.i(TAG, "AudioCaptureService succesfully stopped");
    	      } else {
    	    	  Log.e(TAG, "Couldn't stop AudioCaptureService. Is it running?");
    	      }
    	      
    	      // Detenemos el Alarm Service
    	      Intent alarmServiceIntent = new Intent(Preferences.this,AlarmService.class);
    	      boolean alarmStopped = stopService(alarmServiceIntent);
    	      
    	      if (alarmStopped) {
    	    	  Log.i(TAG, "AlarmService succesfully stopped");
    	      } else {
    	    	  Log.e(TAG, "Couldn't stop AlarmService. Is it running?");
    	      }
    	      
    	      // Cancelamos la alarma de captura de video
    	      
    	      Intent alarmIntent = new Intent(Preferences.this.getApplicationContext(), VideoCaptureActivity.class);
    	      // AlarmManager.cancel matches by intent equality. This PendingIntent must use the
    	      // same target, request code 0 and intent data as the one used to schedule video
    	      // capture, or nothing is cancelled.
    	      PendingIntent sender = PendingIntent.getActivity(Preferences.this.getApplicationContext(), 0, alarmIntent, 0);

    	      AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
    	      
    	      am.cancel(sender);

    	  } else {
    	      Log.i(TAG, "MobSOSActivity: pass de desactivacion incorrecto");
  			  Toast.makeText(Preferences.this.getApplicationContext(), getString(R.string.passIncorrecto), Toast.LENGTH_SHORT).show();
  			
    	  }
    	}
    	});

    	// Cancel needs no action; the dialog closes by itself.
    	alert.setNegativeButton("Cancel",
    	new DialogInterface.OnClickListener() {
    	public void onClick(DialogInterface dialog, int whichButton) {
    	  // Canceled.
    	}
    	});

    	alert.show();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Asks the SDK to refresh the token if needed. With a null listener, any refreshed token
		// stays in the session object and is not written to preferences here.
		facebook.extendAccessTokenIfNeeded(this, null);
		Log.i(TAG, "onResume");
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    // Forwards activity results so that an authorization started in the Facebook handler can
	    // finish and reach its DialogListener.
	    facebook.authorizeCallback(requestCode, resultCode, data);
	}
	
	/**
	 * Copies the stored token and expiry into the session, then rewrites facebookAuthPref and the
	 * box from isSessionValid. A stored true with a token the session no longer accepts therefore
	 * shows as unchecked.
	 */
	private void popularCheckboxes() {
		
		CheckBoxPreference facebookCheckBox = (CheckBoxPreference)getPreferenceScreen().findPreference("facebookAuthPref");
		
		String access_token = prefs.getString("facebook_access_token", null);
	    long expires = prefs.getLong("facebook_access_expires", 0);
	    if(access_token != null) {
	        facebook.setAccessToken(access_token);
	    }
	    if(expires != 0) {
	        facebook.setAccessExpires(expires);
	    }
		    
	    SharedPreferences.Editor editor = prefs.edit();
    	// Stored before the box is set, so the preference value and the visible state agree.
    	editor.putBoolean("facebookAuthPref", facebook.isSessionValid());
      	editor.commit();
	    
	    facebookCheckBox.setChecked(facebook.isSessionValid());
	    
		Log.i(TAG,"Logueado en Facebook: "+String.valueOf(facebook.isSessionValid()));
		
	}
		
}
