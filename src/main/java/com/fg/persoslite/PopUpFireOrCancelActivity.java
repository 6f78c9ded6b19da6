/*
 * Title-less screen that asks the user to fire the alarm now or cancel. The question is built in
 * onResume and dismissed in onPause, so a fresh one appears every time the screen returns. Fire
 * stops three alarm services, starts LocationServiceWorker and sends the user to the launcher;
 * Cancel opens HomeFragmentActivity. Both close the dialog and finish the activity.
 */
package com.fg.persoslite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;

import com.fg.persoslite.fragments.HomeFragmentActivity;

public class PopUpFireOrCancelActivity extends Activity {

	private static final String TAG = "MobSOS - PopUpFireOrCancelActivity";
	/**
	 * The dialog on screen, kept so onPause can dismiss it.
	 */
	private AlertDialog dialog;
	
	 @Override
	 protected void onCreate(Bundle savedInstanceState) {
	  // Set no title
	  requestWindowFeature(Window.FEATURE_NO_TITLE);
	  super.onCreate(savedInstanceState);
	 }
	 
	 @Override
	 protected void onResume(){
		 super.onResume();
		 
		 Log.i(TAG, "onResume");
		 
		 final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// Not cancelable, so the back key cannot close it and the user must pick one of the
			// two buttons.
			builder.setMessage(getString(R.string.avisoDeDisparoActivado))
			.setCancelable(false)
			.setPositiveButton(getString(R.string.fire), new DialogInterface.OnClickListener() {
			    public void onClick(final DialogInterface dialog, final int id) {
			    	
			    	final Intent avisoDeDisparoAlarmServiceIntent = new Intent(PopUpFireOrCancelActivity.this, AvisoDeDisparoAlarmService.class);
		  			// stopService returns false when the service isn't running, which is only
		  			// logged; each of the three stops runs regardless.
		  			if (stopService(avisoDeDisparoAlarmServiceIntent))
		  			{
		  				Log.i(TAG, "AvisoDeDisparoAlarmService succesfully stopped");
		  			}
		  			else
		  			{
		  				Log.w(TAG, "Couldn't stop AvisoDeDisparoAlarmService Is it running?");
		  			}
		  			
		  			final Intent taxiModeAlarmServiceIntent = new Intent(PopUpFireOrCancelActivity.this, TaxiModeAlarmService.class);
		  			if (stopService(taxiModeAlarmServiceIntent))
		  			{
		  				Log.i(TAG, "TaxiModeAlarmService succesfully stopped");
		  			}
		  			else
		  			{
		  				Log.w(TAG, "Couldn't stop TaxiModeAlarmService Is it running?");
		  			}
		  			
		  			final Intent disparoDiferidoAlarmServiceIntent = new Intent(PopUpFireOrCancelActivity.this, DisparoDiferidoAlarmService.class);
		  			if (stopService(disparoDiferidoAlarmServiceIntent))
		  			{
		  				Log.i(TAG, "DisparoDiferidoAlarmService succesfully stopped");
		  			}
		  			else
		  			{
		  				Log.w(TAG, "Couldn't stop DisparoDiferidoAlarmService Is it running?");
		  			}
		  			
		  			// Lanzar LocationServiceWorker
		  			final Intent locationServiceIntent = new Intent(getApplicationContext(), LocationServiceWorker.class);
		  			startService(locationServiceIntent);
		  			
		  			// Here dialog is the callback parameter, the clicked dialog, not the field of
		  			// the same name.
		  			dialog.cancel();
		  			finish();
		  			
		  			// Launching the home category brings the launcher forward, leaving this app in
		  			// the background after the alarm fires.
		  			Intent startMain = new Intent(Intent.ACTION_MAIN);
		  		    startMain.addCategory(Intent.CATEGORY_HOME);
		  		    startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		  		    startActivity(startMain);
			    }
			})
			.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			    public void onClick(final DialogInterface dialog, final int id) {
			    	
			    	final Intent goHomeIntent = new Intent();
					goHomeIntent.setClass(getApplicationContext(), HomeFragmentActivity.class);
					// Cancel only closes this prompt and opens HomeFragmentActivity; none of the
					// alarm services are stopped here.
					startActivity(goHomeIntent);
			    	
			        dialog.cancel();
			        finish();
			    }
			});
			dialog = builder.show();
	 }

	 @Override
	 protected void onPause() {
		 super.onPause();
		 // onResume shows the question again, so the one on screen goes with the pause.
		 if (dialog != null) dialog.dismiss();
	 }
}
