package com.fg.persoslite;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.MotionEvent;

import com.fg.persoslite.fragments.HomeFragmentActivity;
import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.PreferenceObfuscator;

/**
 * Splash screen that waits a few seconds and then routes either to the home screen or, on first
 * launch, to the pre-wizard after setting up trial data.
 */
public class SplashScreen extends Activity {
	private static final String TAG = "MobSOS - SplashScreen";
	private static final int PERIOD = 1000 * 60 * 60 * 24; // un dia en milisegundos
	private static final long UN_DIA_EN_MILISEGUNDOS = 86400000;
	private static final byte[] SALT = new byte[] { 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0 };
	
	// Thread con nuestro splash
	private Thread mSplashThread;

	/** Se invoca cuando la activity acaba de crearse */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);
		final SplashScreen screen = this;
		
		// Inicia nuestro subproceso enseguida y sale
	    mSplashThread =  new Thread() {
	    	/** Notificacion: El hilo de ejecuta el código. */
	        @Override
	        public void run() {
	        	try {
	        		synchronized(this) {
	        			// Waits up to 5000 ms. A touch calls notifyAll() on this thread object and
	        			// ends the wait early. An interrupt is ignored and the flow continues as
	        			// if time ran out.
	        			wait(5000);	// lo hago esperar 5 segundos
	        		}
	        	} catch(InterruptedException ex) {
	        	
	        	}

	        	// Pasa el control a la activity principal
	        	finish(); // así va a perder el foco
	        	
	        	// Obtengo las preferencias y el versionCode
	        	SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			    // Stays 0 if the package lookup fails.
			    int versionCode=0;
			    
	        	try {
					versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
			    String deviceId = Settings.Secure.getString(getContentResolver(),
						Settings.Secure.ANDROID_ID); // device ID 64bit hex string
			    // Values read and written through prefs are encoded with a key built from SALT,
			    // the package name and ANDROID_ID. StartServiceAtBootReceiver must use the same
			    // three inputs to read the same marker.
			    PreferenceObfuscator prefs = new PreferenceObfuscator(settings,
					new AESObfuscator(SALT, getPackageName(), deviceId));
			    

	        	// Only this exact marker value counts as a previous run. A missing key yields "",
	        	// which takes the first-launch branch.
	        	if ( prefs.getString("previously_started", "").contentEquals("areYouReallyTryingToFuckMeMotherFucker?") ) {	// ya anduvo una vez...
	        		Intent intent = new Intent();
					intent.setClass(screen, HomeFragmentActivity.class);
					startActivity(intent);
	        	} else {
		        	// Pasa el control a la activity Wizard la primera vez que se corre
		        	Log.i(TAG, "First launch");
		        	
		        	// The first-launch branch turns manual trigger mode on in the plain, unencoded
		        	// preferences.
		        	SharedPreferences.Editor editor = settings.edit();
				    editor.putBoolean("modoDisparoManual", true);
					editor.commit();			// commiteo los cambios
					
					//fecha vencimiento 30 días más (1000*60*60*24*30)
			    	prefs.putString("expireDate", String.valueOf(System.currentTimeMillis()+(1000L*60*60*24*30)));
			        // expireDate is now + 30 × 86,400,000 = 2,592,000,000 ms. The 1000L keeps the
			        // product in long, because as an int it would exceed 2,147,483,647.
			        prefs.commit();
			        
			        // setteo la alarma
			        setRecurringAlarm();
					
					Intent intent = new Intent();
					intent.setClass(screen, PreWizardActivity.class);
					startActivity(intent);
	        	}
	        }
	    };
	    mSplashThread.start();
	}
	
	/**
	 * Procesa al evento touch sobre la screen
	 */
	@Override
	public boolean onTouchEvent(MotionEvent evt) {
		// Only ACTION_DOWN wakes the splash thread. Every touch event is consumed by returning
		// true.
		if(evt.getAction() == MotionEvent.ACTION_DOWN) {
		    synchronized(mSplashThread){
		        mSplashThread.notifyAll();
		    }
		}
		
		return true;
	}
	
	/**
	 * Request code 0 and flags 0 give the same PendingIntent on every call, so a repeated call
	 * replaces the existing daily alarm rather than adding a second one.
	 */
	private void setRecurringAlarm() {
		Context context = this.getApplicationContext();	
		AlarmManager am = (AlarmManager) context.getSystemService(Activity.ALARM_SERVICE);
		Intent i = new Intent(context, TrialAlarmReceiver.class);
		PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, 0);
		// el timer recurrente va a correr una vez por dia, iniciando en 1 minuto
		am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 60000, UN_DIA_EN_MILISEGUNDOS, pi);	
	}
}
