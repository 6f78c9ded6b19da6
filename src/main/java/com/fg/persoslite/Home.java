package com.fg.persoslite;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.text.Html;
import android.util.Log;
import android.view.Window;

import com.fg.persoslite.broadcastreceivers.RemoteControlReceiver;
import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.PreferenceObfuscator;

import java.io.File;

/**
 * Being a PreferenceActivity, its menu rows are Preference objects looked up by key in the
 * hierarchy inflated from R.xml.home_preferences.
 */
public class Home extends PreferenceActivity {

	private static final String TAG = "MobSOS - Home";

	/**
	 * Intent extra key. onResume reads it from the launching intent, and the help dialog passes it
	 * on to EditContactsActivity.
	 */
	public static String FROM_WIZARD = "FROM_WIZARD";
	/**
	 * Intent extra key. When true on the launching intent and FROM_WIZARD is not, onResume shows
	 * the purchase dialog.
	 */
	public static String EXPIRED = "EXPIRED";
	
	// Generate your own 20 random bytes, and put them here.
	private static final byte[] SALT = {
	    0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
	    0, 0, 0, 0, 0
	};
	
	/**
	 * Application context, used only for the summary string lookups in onCreate.
	 */
	private Context mContext;
	
	/**
	 * Set in onCreate and enabled or disabled by RenderMenuAsyncTask.onPostExecute once its query
	 * finishes.
	 */
	private PreferenceScreen viewMap;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is added, so this has to come
        // before setContentView; requesting one afterwards throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        
        mContext = this.getApplicationContext();
        
        // Must run before any findPreference call, which returns null until the hierarchy is
        // inflated. The layout set next supplies the list view that PreferenceActivity fills.
        addPreferencesFromResource(R.xml.home_preferences);
        setContentView(R.layout.home_preferences_layout);
        
        viewMap = (PreferenceScreen) this.findPreference("victimsMap");
        
        // Para quitar la transparencia negra
    	this.getListView().setCacheColorHint(Color.TRANSPARENT);
    	
    	// This local shadows the field but looks up the same "victimsMap" preference, so this
    	// summary lands on the entry the task later enables.
    	Preference viewMap = findPreference("victimsMap");
		// Para cambiar el size del summary y del title de la preferencia, tambien se puede
		// utilizar SpannableString y SpannableStringBuilder
		viewMap.setSummary(Html.fromHtml("<font color=\"" + "#000000" + "\">" + mContext.getString(R.string.victimsMapSummary) + "</font>"));
		
		Preference deactPassPref = findPreference("deactPassPref");
		// Each summary is wrapped in a black font tag so it renders black whatever the theme's
		// text colour; the entries below repeat the pattern.
		deactPassPref.setSummary(Html.fromHtml("<font color=\"" + "#000000" + "\">" + mContext.getString(R.string.deactPass_pref_summary) + "</font>"));
		
		// Preferencia para el Configuration Wizard
		Preference configurationWizardPref = findPreference("configurationWizardPref");
		configurationWizardPref.setSummary(Html.fromHtml("<font color=\"" + "#000000" + "\">" + mContext.getString(R.string.configuration_wizard_summary) + "</font>"));
		
		// Preferencia para la Configuración manual
		Preference manualConfPref = findPreference("manualConfPref");
		manualConfPref.setSummary(Html.fromHtml("<font color=\"" + "#000000" + "\">" + mContext.getString(R.string.manualConfSummary) + "</font>"));
		
		// Preferencia del Remote Tracking Mode
		Preference remoteTrackingMenuPref = findPreference("remoteTrackingMenuPref");
		// Uses this.getString instead of mContext; both resolve the same application resources.
		remoteTrackingMenuPref.setSummary(Html.fromHtml("<font color=\"" + "#000000" + "\">" + this.getString(R.string.remoteTrackingHomeMenuSummary) + "</font>"));
		
		// Preferencia para el Taxi Mode
		Preference taxiModeMenuPref = findPreference("taxiModeMenuPref");
		taxiModeMenuPref.setSummary(Html.fromHtml("<font color=\"" + "#000000" + "\">" + this.getString(R.string.taxiModeShortSummary) + "</font>"));
	}
	
	
	
	@Override
	protected void onResume(){
		super.onResume();
		Log.i(TAG, "onResume");
		
		// Read for alarmFired, and written with versionCode in the wizard branch.
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
		
		// Only its existence is tested below: if present, the purchase dialog appears even without
		// the EXPIRED extra.
		File moviesPath = new File(Environment.getExternalStorageDirectory() + "/Movies", "qwerty");
		
		// FLAG_NO_CREATE makes this return the existing PendingIntent for LocationServiceWorker,
		// or null; it never creates one.
		PendingIntent recurringLocation = PendingIntent.getService(this.getApplicationContext(),
                0, new Intent(this.getApplicationContext(), LocationServiceWorker.class),
                PendingIntent.FLAG_NO_CREATE);

		if (recurringLocation != null) {
		}
		
		// Si la alarma ha sido disparada, iré al StopActivity directamente
		if( pref.getBoolean("alarmFired", false) ){
			// No return follows, so the wizard and expiry checks and the menu task still run while
			// StopActivity is being started.
			Log.i(TAG, "Alarma disparada, pediré pass de desactivacion");
			Intent i = new Intent();
			i.setClass(this, StopActivity.class);
			this.startActivity(i);
		}
		
		// Viene desde el wizard con la configuración
		if( getIntent().getBooleanExtra( FROM_WIZARD, false ) ){
			Log.i(TAG, "desde el Wizard");
			
			// Reached only when FROM_WIZARD is true on the launching intent.
			Context context = this.getApplicationContext();
	    	Intent stIntent = new Intent( context, TriggerListenerService2.class );
	    	context.startService( stIntent );
	    	
	    	Intent clIntent = new Intent( context, CallListenerService.class );
	    	context.startService( clIntent );
			
			// Guardar en las preferencias que la app ya fue iniciada.
	        String deviceIdTemp = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
	        PreferenceObfuscator previouslyStartedPrefs = new PreferenceObfuscator(
	        		PreferenceManager.getDefaultSharedPreferences(getApplicationContext()),
	        		new AESObfuscator(SALT, getPackageName(), deviceIdTemp));
	        previouslyStartedPrefs.putString("previously_started", "areYouReallyTryingToFuckMeMotherFucker?");
	        // commit writes synchronously; its boolean result is ignored.
	        previouslyStartedPrefs.commit();
	        
	     // Obtener la versionCode y guardarla en sharedprefs.
			try {
				// If the package lookup throws NameNotFoundException, the catch below only prints
				// the trace and no versionCode is stored.
				int versionCode = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionCode;
				SharedPreferences.Editor ed = pref.edit();
				ed.putInt("versionCode", versionCode);
				ed.commit();
				Log.e(TAG, "Package Name: " + this.getPackageName());
				Log.e(TAG, "versionCode: " + versionCode);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			
			// Clears the flag on this activity's own intent. A later resume of the same instance,
			// for example after returning from EditContactsActivity, then skips this branch
			// instead of restarting the services and showing the help again.
			getIntent().putExtra(FROM_WIZARD, false);
			showTriggeringHelp();
		}else if( getIntent().getBooleanExtra(EXPIRED, false) || moviesPath.exists() ){
			// Not cancelable, so the back key cannot dismiss it. Buy opens the market listing of
			// the full package and leaves Home open; "no thank you" closes the dialog and finishes
			// Home.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    	builder.setMessage( getString(R.string.buyPerSOSSummary) )
	    	       .setCancelable(false)
	    	       .setPositiveButton( getString(R.string.buyPerSOSButton),new DialogInterface.OnClickListener() {
	    	           public void onClick(final DialogInterface dialog, final int id) {
	    	        	   Intent goToMarket = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("market://details?id=com.fg.persos"));
	    	        	   startActivity(goToMarket);
	    	           }
	    	       })
	    	       .setNegativeButton( getString(R.string.noThankYou), new DialogInterface.OnClickListener() {
	    	           public void onClick(final DialogInterface dialog, final int id) {
	    	                dialog.cancel();
	    	                finish();
	    	           }
	    	       })
	    	       .show();
		}
		
		// Runs on every resume. Each run opens its own helper, database and cursor and closes them
		// in its own onPostExecute.
		new RenderMenuAsyncTask().execute();
	}
	
	@TargetApi( Build.VERSION_CODES.FROYO )
	private  void registerMediaButtonReceiver() {
	    AudioManager am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
	    am.registerMediaButtonEventReceiver(new ComponentName(this, RemoteControlReceiver.class));
	}
	
	/**
	 * Non-cancelable dialog. Its positive button opens EditContactsActivity with FROM_WIZARD set;
	 * its negative button only dismisses.
	 */
	private void showWizardFinished(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setMessage( getString(R.string.wizardFinishedSummary) )
    	       .setCancelable(false)
    	       .setPositiveButton( getString(R.string.selectContactsButton),new DialogInterface.OnClickListener() {
    	           public void onClick(final DialogInterface dialog, final int id) {
    	        	   Intent editarContactosIntent = new Intent();
    	        	   editarContactosIntent.setClass(getApplicationContext(), EditContactsActivity.class);
    	        	   editarContactosIntent.putExtra(FROM_WIZARD, true);
    	        	   startActivity( editarContactosIntent );
    	           }
    	       })
    	       .setNegativeButton( getString(R.string.noThanks), new DialogInterface.OnClickListener() {
    	           public void onClick(final DialogInterface dialog, final int id) {
    	                dialog.cancel();
    	           }
    	       })
    	       .show();
	}
	
	/**
	 * Its only button dismisses the dialog, then opens EditContactsActivity with FROM_WIZARD set,
	 * continuing the wizard flow from onResume.
	 */
	private void showTriggeringHelp(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setMessage( getString(R.string.triggeringHelp) )
    	       .setCancelable(false)
    	       .setPositiveButton( getString(android.R.string.ok), new DialogInterface.OnClickListener() {
    	           public void onClick(final DialogInterface dialog, final int id) {
    	                dialog.cancel();
    	        	   Intent editarContactosIntent = new Intent();
    	        	   editarContactosIntent.setClass(getApplicationContext(), EditContactsActivity.class);
    	        	   editarContactosIntent.putExtra(FROM_WIZARD, true);
    	        	   startActivity( editarContactosIntent );
    	           }
    	       })
    	       .show();
	}
	
	/**
	 * Compares the given name with the fully qualified class name of each running service, so
	 * callers must pass a full name such as X.class.getName(). Returns true at the first match and
	 * false when none matches.
	 */
	private boolean isMyServiceRunning(String serviceClassName) {
	    ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	        if (serviceClassName.equals(service.service.getClassName())) {
	            return true;
	        }
	    }
	    return false;
	}

	/**
	 * Queries the Victims table off the UI thread, then toggles viewMap on the UI thread in
	 * onPostExecute.
	 */
	private class RenderMenuAsyncTask extends AsyncTask< Void, Void, Void> {

		private VictimsDatabaseHelper dbHelper;
		private SQLiteDatabase db;
		// Each task keeps its own cursor, so two resumes in a row don't close each other's.
		private Cursor perSOScursor;
		
		@Override
		protected void onPreExecute() {
			
		}

		@Override
		protected void onPostExecute(Void unused) {		
			
			// moveToFirst fails only when the result has no rows. For example, 0 victims leaves
			// the map entry disabled, while 2 victims enables it.
			if(!perSOScursor.moveToFirst()){
				viewMap.setEnabled(false);
			}else{
				viewMap.setEnabled(true);
			}
			
			// The cursor, the database and the helper are all closed here, so the task's cursor
			// must not be used after it finishes.
			if ( perSOScursor != null )
				perSOScursor.close();
			
			if( db != null )
				db.close();
			
			if( dbHelper != null )
				dbHelper.close();
		}

		@Override
		protected Void doInBackground(final Void ... unused) {
			
			// Runs on the background thread, so opening the database, which the helper may create
			// or upgrade, stays off the UI thread.
			dbHelper = new VictimsDatabaseHelper(getApplicationContext());
			db = dbHelper.getWritableDatabase();
			perSOScursor = db.query("Victims", null, null, null, null, null, null);
			// getCount forces the query to execute here in the background rather than later on the
			// UI thread.
			Log.i( TAG , "Number of victims: " + perSOScursor.getCount() );
			
			return null;
		}
	}

	
	
}
