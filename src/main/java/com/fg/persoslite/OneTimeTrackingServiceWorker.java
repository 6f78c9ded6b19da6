/*
 * Answers a single location request by text message. onStartCommand stores the requester's number
 * from the "from" extra and registers for updates from the network provider, or GPS if network is
 * off; with neither enabled it reports "No location found" at once. The first fix becomes a
 * coordinate string with accuracy, battery and speed, handed to an AsyncTask that sends the SMS
 * and writes a log row, after which updates are removed and the service stops itself. The number
 * lives in a field, so onStartCommand must set it before any location arrives.
 */
package com.fg.persoslite;

import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;
import android.util.Log;

import com.fg.persoslite.providers.LogContentProvider;

import java.util.concurrent.RejectedExecutionException;

public class OneTimeTrackingServiceWorker extends Service implements LocationListener {

    private static final String TAG = "MobSOS - OneTimeTrackingServiceWorker";

    private LocationManager locationManager= null;
    private Context mContext;
    public static final int LOCATION_ID = 1;
    /**
     * Requester number shared by onStartCommand and notificarLocation; each new start overwrites
     * it, so a pending reply goes to the latest requester.
     */
    private String fromAddress;

    @Override
    public void onCreate() {
            mContext = getApplicationContext();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
            Log.i(TAG, "onStartCommand");
            fromAddress = intent.getExtras().getString("from");

            Log.e(TAG, "fromAddress intent extra: "+fromAddress);

            locationManager = (LocationManager)mContext.getSystemService(Context.LOCATION_SERVICE);

            // The network provider is preferred, and GPS is used only when network is disabled. If
            // neither is enabled, the requester is told that no location was found at once.
            if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                            Log.i(TAG, "Network Provider selected");

                            // 60000 ms minimum interval and 0 m distance, but only the first
                            // update is used since onLocationChanged unregisters straight away.
                            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 60000, 0, this);
            }
            else if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                            Log.i(TAG, "GPS Provider selected");

            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 60000, 0, this);
            }
            else {
                            notificarLocation(null);
                            stopSelf();
            }
            // A restart after the process was killed gets the same intent again, with its "from".
            return START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy() {
            Log.i(TAG, "onDestroy");
            // Unregistering here also covers a stop that comes before any fix arrived.
            if (locationManager != null) locationManager.removeUpdates(this);
    }

    @Override
    public IBinder onBind(final Intent intent) {
            return null;
    }

    @Override
    public void onLocationChanged(final Location location) {
            Log.i(TAG, "LocationListener -> onLocationChanged");
            notificarLocation(location);
            if (locationManager != null) locationManager.removeUpdates(this);
            stopSelf();
    }

    public void notificarLocation(final Location location)
    {
        final IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // Registering a null receiver for the sticky battery broadcast just returns the last
        // battery intent without subscribing to anything.
        final Intent batteryStatus = mContext.registerReceiver(null, ifilter);
        final int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        final int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        Log.i(TAG, "level: "+level+"; scale: "+scale);
        // Integer percent; example: level 45 on scale 50 gives 4500 / 50 = 90. If the extras are
        // missing, the defaults 0 and 100 give 0.
        final int percent = level*100 / scale;
        
        String locationString;

        if (location != null)
        {
            final double latitud = location.getLatitude();
            final double longitud = location.getLongitude();
            // Example result: 40.4,-3.7&p=12&bat=90&vel=1.5, with accuracy rounded to whole metres
            // and vel=-1.00 when the fix carries no speed.
            locationString = latitud + "," + longitud + "&p=" + Math.round(location.getAccuracy()) + "&bat=" + percent + "&vel=" + (location.hasSpeed() ? String.valueOf(location.getSpeed()) : "-1.00");
            
        }
        else
                locationString = "No location found";

        Log.i(TAG, locationString);

        final SendOneTimeSMSAsyncTask sendOneTimeSMSAsyncTask = new SendOneTimeSMSAsyncTask(mContext);

        try
        {
            // Arguments go in as location first and number second; doInBackground reads them by
            // those positions.
            sendOneTimeSMSAsyncTask.execute(new String[] {
                                            locationString, fromAddress
            });
        }
        catch (final RejectedExecutionException e)
        {
            // If the executor refuses the task no SMS is sent; the reason is only recorded in the
            // log provider.
            writeLog(e.toString());
        }
    }

    private class SendOneTimeSMSAsyncTask extends AsyncTask<String, Void, Void>
    {
            private static final String TAG = "MobSOS - SendOneTimeSMSAsyncTask";
            private String phoneNumber;
            private String locationString;
            private Context mContext;

            public SendOneTimeSMSAsyncTask(final Context context) {
                            super();
                            this.mContext = context;
            }

            @Override
            protected void onPreExecute() {}

            @Override
            protected void onPostExecute(final Void v) {}

            @Override
            protected Void doInBackground(final String... params) {
                            phoneNumber = params[1];
                            locationString = params[0];

                            final SmsManager smsManager = SmsManager.getDefault();

                            Log.i(TAG, "Will send SMS to: "+phoneNumber);

                            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
                            // The body is the smsPrefix string, the user's "alertMessagePref" text
                            // or its resource default, a space, the googleMapsQuery string and the
                            // location string. No sent or delivery intents are passed, so the
                            // outcome is never reported back.
                            smsManager.sendTextMessage(phoneNumber, null, mContext.getString(R.string.smsPrefix) + prefs.getString("alertMessagePref", mContext.getString(R.string.alert_message_default)) + " " + mContext.getString(R.string.googleMapsQuery) + locationString, null, null);

                            Log.i(TAG, "Sending location SMS to: "+phoneNumber);
                            // This log row is written once the send call returns, without knowing
                            // whether the message was delivered.
                            writeLog(mContext.getString(R.string.logSMSLocationSend) + " " + phoneNumber);
                            return null;
            }
    }

    @Override
    public void onProviderDisabled(final String provider) {
            Log.i(TAG, "onProviderDisabled");
    }

    @Override
    public void onProviderEnabled(final String provider) {
            Log.i(TAG, "onProviderEnabled");
    }

    @Override
    public void onStatusChanged(final String provider, final int status, final Bundle extras) {}

    private void writeLog(final String mLog)
    {
        final ContentValues mLogValues = new ContentValues();
        mLogValues.put("Log", mLog);
        // Stores the text in the "Log" column of the log content provider; it is called from the
        // background SMS task as well as from the main thread.
        getContentResolver().insert(LogContentProvider.CONTENT_URI, mLogValues);
    }
}
