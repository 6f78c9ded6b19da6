/*
 * Shows stored alert locations as markers on a map and adds a new one when the activity is opened
 * with a location URL. When the intent carries a URI, onResume validates its q, p, bat, vel and
 * from parameters and looks up the sender's contact name. It then saves a row through
 * AgregarVictimaAsyncTask, which chains into DisplayVictimsAsyncTask. Without a URI, onResume runs
 * DisplayVictimsAsyncTask directly. That task loads every Victims row into the shared
 * perSOScursor, and drawMap turns each row into an item on the single itemizedOverlay. The three
 * tasks are kept in fields so onStop can cancel them and dismiss their progress dialogs.
 */
package com.fg.persoslite;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.UrlQuerySanitizer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract.PhoneLookup;
import android.support.v4.app.NavUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import com.fg.persoslite.providers.LogContentProvider;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class MobSOSBalloonCustomMap2 extends MapActivity
{
	/**
	 * Dialog id handled by onCreateDialog, whose message takes the sender's display name from the
	 * extras bundle.
	 */
	static final int NO_LOCATION_FOUND = 0;

	// Custom Extras
	public static String SMS_PHOTO_ID_EXTRA = "SMS_PHOTO_ID_EXTRA";
	public static String SMS_FROM_ADDRESS_EXTRA = "SMS_FROM_ADDRESS_EXTRA";
	public static String SMS_FROM_DISPLAY_NAME_EXTRA = "SMS_FROM_DISPLAY_NAME_EXTRA";
	public static String SMS_MESSAGE_EXTRA = "SMS_MESSAGE_EXTRA";
	
	private static final String TAG = "MobSOS - MobSOSBalloonCustomMap2";
	private GeoPoint geoPoint;
	private String fromNumber;
	private Bundle extras;
	private Bitmap photoBitmap;
	/**
	 * Fetched again for every row in drawMap; the last row drawn decides where the map ends up
	 * centred.
	 */
	private MapController mapController;
	/**
	 * Assigned by DisplayVictimsAsyncTask.doInBackground on the worker thread, then read on the UI
	 * thread by onPostExecute and drawMap; it holds all rows of the Victims table.
	 */
	private Cursor perSOScursor;
	private SharedPreferences prefs;

	/**
	 * mapOverlays is the map's own overlay list, so adding to or clearing it changes what the map
	 * draws after invalidate.
	 */
	MapView mapView;
	List<Overlay> mapOverlays;
	Drawable drawable;
	Drawable secondDrawable;
	/**
	 * Built once in onCreate and never replaced; drawMap adds items to it and puts it into
	 * mapOverlays only when it is not already there.
	 */
	CustomItemizedOverlay<CustomOverlayItem> itemizedOverlay;
	CustomItemizedOverlay<CustomOverlayItem> secondItemizedOverlay;
	BitmapDrawable bitmapDrawable;
	/**
	 * Application context, used for strings, the database helpers and the log content provider.
	 */
	private Context mContext;
	/**
	 * The three task fields hold the most recent instance of each task so onStop can cancel it.
	 */
	private DisplayVictimsAsyncTask displayVictimsAsyncTask;
	private ClearMapAsyncTask clearMapAsyncTask;
	private AgregarVictimaAsyncTask agregarVictimaAsyncTask;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle bundle)
	{
		Log.i(TAG, "onCreate");
		mContext = getApplicationContext();
		super.onCreate(bundle);
		setContentView(R.layout.map);
		// Custom Action Bar
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setDisplayShowTitleEnabled(false);
		
		// Map View
		mapView = (MapView) this.findViewById(R.id.mapview);
		mapView.setBuiltInZoomControls(true);

		// Utiliza una sola capa para los marcadores
		mapOverlays = mapView.getOverlays();

		// The overlay starts detached from the map; drawMap attaches it when the first row is
		// drawn.
		drawable = this.getResources().getDrawable(R.drawable.marcador);
		itemizedOverlay = new CustomItemizedOverlay<CustomOverlayItem>(
				drawable, mapView);

		
	}

	/**
	 * MapActivity requires this; false because the map shows markers only, not routes.
	 */
	@Override
	protected boolean isRouteDisplayed()
	{
		return false;
	}
	
	@Override
	protected void onPause ()
	{
		Log.i(TAG, "onPause");
		super.onPause();
		// Finishing on every pause keeps the activity out of the back stack, so the next launch
		// goes through onCreate with a fresh overlay again.
		finish();
	}
	
	@Override
	protected void onStop()
	{
		Log.i(TAG, "onStop");
		super.onStop();
		// Overlays are detached before the tasks are cancelled, so a later redraw starts from an
		// empty map.
		if (!mapOverlays.isEmpty())
		{
			mapOverlays.clear();
			mapView.invalidate();
		}
		if (clearMapAsyncTask != null)
		{
			// A cancelled AsyncTask does not reach onPostExecute, so closeDialogs must dismiss the
			// progress dialog that onPreExecute may have shown.
			clearMapAsyncTask.cancel(true);
			clearMapAsyncTask.closeDialogs();
		}
		if (displayVictimsAsyncTask != null)
		{
			displayVictimsAsyncTask.cancel(true);
			displayVictimsAsyncTask.closeDialogs();
		}
		if (agregarVictimaAsyncTask != null)
		{
			agregarVictimaAsyncTask.cancel(true);
			agregarVictimaAsyncTask.closeDialogs();
		}
	}
	
	@Override
	protected void onResume()
	{
		Log.i(TAG, "onResume");
		Log.w(TAG, "Number of layers: " + mapOverlays.size());

		super.onResume();
		
		Intent serviceIntent = new Intent(getApplicationContext(), LocationServiceWorker.class);
		PendingIntent pendingIntent = PendingIntent.getService(getApplicationContext(), 0, serviceIntent, PendingIntent.FLAG_NO_CREATE);
		
		if (pendingIntent != null)
		{

			
		}		
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// When the alarm flag is set, StopActivity is started on top; the rest of onResume still
		// runs, so the map is also loaded underneath.
		if (prefs.getBoolean("alarmFired", false))
		{
			Log.i(TAG, "Alarma disparada, pediré pass de desactivacion");
			Intent stopActivity = new Intent();
			stopActivity.setClass(this, StopActivity.class);
			startActivity(stopActivity);
		}

		// onNewIntent calls setIntent, so this reads the data of the latest intent delivered to
		// the activity.
		Uri uri = this.getIntent().getData();
		if (uri != null)
		{
			Log.e(TAG, uri.toString());
			//Si regresó un URL válido
			if(itsAValidPerSOSLocationHyperlink(uri.toString()))
			{
				UrlQuerySanitizer sanitizer = new UrlQuerySanitizer();
				sanitizer.setAllowUnregisteredParamaters(true);
				sanitizer.parseUrl(uri.toString());
				String q = sanitizer.getValue("q");
				// The validator already required q to be a decimal latitude and longitude joined
				// by a comma. For example, q=19.4326,-99.1332 gives latitude "19.4326" and
				// longitude "-99.1332".
				String latitude = q.split(",")[0];
				String longitude = q.split(",")[1];
				String precision = sanitizer.getValue("p");
				String battery = sanitizer.getValue("bat");
				String velocity = sanitizer.getValue("vel");
				String phoneNumber = sanitizer.getValue("from");
				Log.i(TAG, "Latitude received: " + latitude);
				Log.i(TAG, "Longitude received: " + longitude);
				Log.i(TAG, "Precision = " + precision);
				Log.i(TAG, "Battery Level = " + battery);
				Log.i(TAG, "Phone number received: " + phoneNumber);
				Log.i(TAG, "Velocity received: " + velocity);
				// Falls back to the raw number; the first PhoneLookup match's DISPLAY_NAME (column
				// 0 of the projection) replaces it when the number is a saved contact.
				String victimName = phoneNumber;
				Uri contactUri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
				String[] projection = {PhoneLookup.DISPLAY_NAME, PhoneLookup.PHOTO_ID};
				
				ContentResolver contentResolver = getApplicationContext().getContentResolver();
				Cursor contactLookup = contentResolver.query(contactUri, projection, null, null, null);
				if (contactLookup != null)
				{
					if (contactLookup.moveToFirst())
					{
						victimName = contactLookup.getString(0);
						Log.i(TAG, "Contact query, DisplayName = " + victimName);
					}
					contactLookup.close();
				}
				Date date = new Date();
				//Agrega el elemento para guardarlo en BD y despliega el mapa
				agregarVictimaAsyncTask = new AgregarVictimaAsyncTask();
				// The order must match the indexes read in AgregarVictimaAsyncTask.doInBackground.
				// The date is epoch milliseconds as text, which drawMap later reads back with
				// Long.parseLong.
				String[] params = {victimName, phoneNumber, latitude, longitude, precision, battery, velocity, String.valueOf(date.getTime())};
				agregarVictimaAsyncTask.execute(params);
	
			}
			else
			{
				// Nothing is saved or drawn for a rejected URL; the reason was already written to
				// the log provider by the validator.
				Log.e(TAG, "El URL recibido no es válido");
				Toast.makeText(this, getString(R.string.logInvalidURL), Toast.LENGTH_SHORT).show();
			}
		}
		//Sino sólo abro el Mapa con los items
		else
		{
			//Lanza el Activity asincrónico, donde lee todos los registros
			displayVictimsAsyncTask = new DisplayVictimsAsyncTask();
			// With no URI, only the stored rows are shown.
			displayVictimsAsyncTask.execute();
		}
	}

	/**
	 * This will be called when a new Intent is dispatched to an activity that already exists in the activity stack.
	 */
	@Override
	public void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		Log.i(TAG, "onNewIntent");
		// Once we apply the new intent, onResume() reads the location hyperlink from it
		setIntent(intent);
	}

	/**
	 * Precondition: perSOScursor has been set by DisplayVictimsAsyncTask. Each row becomes one
	 * marker, and the camera is moved at every row, so after the loop the map is centred at zoom
	 * 16 on the last row the cursor returned.
	 */
	private void drawMap()
	{
		if (perSOScursor.moveToFirst())
		{
			do
			{
				//4. Cargar los datos
		        String vLatitude = perSOScursor.getString(perSOScursor.getColumnIndex("VictimLatitude"));
		        String vLongitude = perSOScursor.getString(perSOScursor.getColumnIndex("VictimLongitude"));
		        String vPrecision = perSOScursor.getString(perSOScursor.getColumnIndex("VictimPrecision"));
		        String vBattery = perSOScursor.getString(perSOScursor.getColumnIndex("VictimBattery"));
		        String vVelocity = perSOScursor.getString(perSOScursor.getColumnIndex("VictimVelocity"));
		        
		        //  Coloca la velocidad si está disponible
		        if (vVelocity.contentEquals("-1.00"))
		        {
		        	vVelocity = getString(R.string.speedNotAvailable);
		        }
		        else
		        {
		        	vVelocity = vVelocity + " m/s";
		        }
				// The precision is metres, whole or decimal.
				Float displayPrecision = Float.parseFloat(vPrecision); 
				
				Double latitude = Double.parseDouble(vLatitude);
				Double longitude = Double.parseDouble(vLongitude);
				
				Log.i(TAG, "Will create map for latitude: " + latitude + ", longitude: " + longitude + ", precision: " + vPrecision + ", battery: " + vBattery + " and velocity: " + vVelocity);
				// GeoPoint takes integer microdegrees; the cast truncates toward zero, so 19.4326
				// becomes 19432600.
				GeoPoint geoPoint = new GeoPoint((int)(latitude*1E6),(int)(longitude*1E6));
				
				Calendar alertCalendar = Calendar.getInstance();
				// VictimDate holds the epoch milliseconds saved by onResume, formatted below as
				// the device's locale date, " - ", then its time.
				alertCalendar.setTimeInMillis(Long.parseLong(perSOScursor.getString(perSOScursor.getColumnIndex("VictimDate"))));
				String fechaString = DateFormat.getDateFormat(getApplicationContext()).format(alertCalendar.getTime());
				fechaString = fechaString + " - " + DateFormat.getTimeFormat(getApplicationContext()).format(alertCalendar.getTime());
				Log.i(TAG, "Fecha alerta: " + fechaString);
				// For example, battery "80" and velocity "2.50 m/s" give "<date> - <time> -
				// <batteryLevel> 80% - <velocity> 2.50 m/s", with the label text taken from string
				// resources.
				String snippet = fechaString + " - " + getString(R.string.batteryLevel) + " " + vBattery + "%" + " - " + getString(R.string.velocity) + " " + vVelocity;
				Log.i(TAG, "Snipet: " + snippet);
				CustomOverlayItem overlayitem = new CustomOverlayItem(geoPoint, perSOScursor.getString(perSOScursor.getColumnIndex("VictimName")), snippet, "", vPrecision, vBattery);

				itemizedOverlay.addOverlay(overlayitem);
				// The contains check keeps the overlay in the list once, including after
				// onPostExecute has cleared mapOverlays.
				if (!mapOverlays.contains(itemizedOverlay)) mapOverlays.add(itemizedOverlay);

				mapController = mapView.getController();
				mapController.animateTo(geoPoint);
				mapController.setZoom(16);
			} while (perSOScursor.moveToNext());
		}

	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		AlertDialog.Builder builder;
		switch (id)
		{
		// Only this id builds a dialog; every other id falls through to a null return.
		case NO_LOCATION_FOUND:

			builder = new AlertDialog.Builder(this);
			builder.setMessage(
					"No location found from "
							+ extras.getString(SMS_FROM_DISPLAY_NAME_EXTRA)
							+ ". Please wait for new alerts.").setCancelable(
					false).setPositiveButton("Ok",
					new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int id)
						{
							dialog.cancel();
						}
					});
			AlertDialog alert = builder.create();
			return alert;

		default:
			dialog = null;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.map_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle item selection
		switch (item.getItemId())
		{
		case android.R.id.home:
			// Goes to the parent activity declared for this one in the manifest.
			NavUtils.navigateUpFromSameTask(this);
			return true;
		case R.id.clearMap:
			// The task deletes every stored row and then reloads the now empty table, which shows
			// the no-victims toast.
			clearMapAsyncTask = new ClearMapAsyncTask();
			clearMapAsyncTask.execute();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	// validar hyperlink
	private boolean itsAValidPerSOSLocationHyperlink(String hyperlink) 
	{
		// Each check runs only after the previous one passed; the first failure logs to Logcat,
		// writes a specific reason through writeLog, and leaves isValid false.
		boolean isValid = false;
		// Mientras tenga el URL válido, extraigo los datos
		if (hyperlink.startsWith(mContext.getString(R.string.googleMapsQuery)))
		{
			// http://maps.google.com/maps?q=Latitude,Longitude&p=Precision
			// &bat= Battery
			// &vel= Velocity
			// &from= Number of User (PerSOS installation)
			String url = hyperlink;
			Log.e(TAG, "URL recibido: " + url);
			writeLog(mContext.getString(R.string.logURLreceived) + " " + hyperlink);
			UrlQuerySanitizer sanitizer = new UrlQuerySanitizer();
			sanitizer.setAllowUnregisteredParamaters(true);
			sanitizer.parseUrl(url);
			String q = sanitizer.getValue("q");
			String precision = sanitizer.getValue("p");
			String bat = sanitizer.getValue("bat");
			String vel = sanitizer.getValue("vel");
			String from = sanitizer.getValue("from");
			
			//	Verifica el valor q (Latitud, Longitud)
			if (q != null)
			{
				String[] coordenadas = q.split(",");
				String latitud = coordenadas[0];
				Log.e(TAG, "Latitud recibida: " + latitud);
				// A q without a comma yields an empty longitude, which fails the pattern below, so
				// onResume's split at index 1 only runs on two-part values.
				String longitud = coordenadas.length > 1 ? coordenadas[1] : "";
				Log.e(TAG, "Longitud recibida: " + longitud);
				// Latitude must be an optional minus, digits, a dot and digits, so a bare integer such
				// as "19" is rejected.
				if (!latitud.matches("-?\\d+\\.\\d+"))
				{
					Log.e(TAG, "URL enviada no contiene latitud válida:" + latitud);
					writeLog(mContext.getString(R.string.logInvalidURLinvalidLat) + " " + latitud);
				}
				else if (!longitud.matches("-?\\d+\\.\\d+"))
				{
					writeLog(mContext.getString(R.string.logInvalidURLinvalidLng) + " " + longitud);
					Log.e(TAG, "URL enviada no contiene longitud válida:" + longitud);
				}
				//	Si ambas coordenadas son válidas, entonces verifica la precisión
				else if (precision != null)
				{
					// Si es válida la precisión
					if (!precision.matches("\\d+"))
					{
						Log.e(TAG, "La URL no contiene una precisión válida: " + url);
						writeLog(mContext.getString(R.string.logInvalidURLinvalidPrec) + " " + url);
					}
					else
					{
						if (bat != null)
						{
							// Battery must be whole digits, shown later as a percentage, for
							// example "80" becomes "80%".
							if (!bat.matches("\\d+"))
							{
								Log.e(TAG, "La URL no contiene batería válida: " + url);
								writeLog(mContext.getString(R.string.logInvalidURLinvalidBat) + " " + url);
							}
							else
							{
								if (vel != null)
								{
                                    // The first pattern takes two digit runs around any single
                                    // character, such as "2.50". The second takes the no-speed
                                    // marker that drawMap displays as speed not available.
                                    if (!vel.matches("\\d+.\\d+") && !vel.matches("-1.00"))
									{
										Log.e(TAG, "La URL no contiene velocidad válida: " + url);
										writeLog(mContext.getString(R.string.logInvalidURLinvalidVel) + " " + url);
									}
									else
									{
										if (from != null)
                                        {
                                            //Empezamos que se valide si es un número o un First Name
                                            if ((from.matches("\\+?\\d+[0-9-]*\\d+") || from.matches("") || (from.matches("[0-9A-Za-z]+"))))
                                            {
                                                isValid = true;
                                            }
											else
											{
												Log.e(TAG, "La URL no contiene from válido: " + url);
												writeLog(mContext.getString(R.string.logInvalidURLinvalidFrom) + " " + url);
											}
										}
										else
										{
											Log.e(TAG, "La URL no contiene from: " + url);
											writeLog(mContext.getString(R.string.logInvalidURLnoFrom) + " " + url);
										}
									}
								}
								else
								{
									Log.e(TAG, "La URL no contiene velocidad: " + url);
									writeLog(mContext.getString(R.string.logInvalidURLnoVel) + " " + url);
								}
							}
						}
						else
						{
							Log.e(TAG, "La URL no contiene batería: " + url);
							writeLog(mContext.getString(R.string.logInvalidURLnoBat) + " " + url);
						}
					}
				}
				else
				{
					Log.e(TAG, "La URL no contiene precisión");
					writeLog(mContext.getString(R.string.logInvalidURLnoPrec) + " " + url);
				}
			}
			else
			{
				Log.e(TAG, "URL no contiene parámetro q");
				writeLog(mContext.getString(R.string.logInvalidURLnoQ) + " " +  url);
			}
		}
		else
		{
			Log.e(TAG, "Hyperlink recibido no contiene Google Maps query URL: " + hyperlink);
			writeLog(mContext.getString(R.string.logInvalidURLnoGoogleMapsQuery) + " " +  hyperlink);
		}
		return isValid;
	}
	
	/**
	 * Adds one row with a single Log column through LogContentProvider. When called from the
	 * validator, this runs on the UI thread.
	 */
	private void writeLog(String mLog)
	{
		ContentValues mLogValues = new ContentValues();
		mLogValues.put("Log", mLog);
		mContext.getContentResolver().insert(LogContentProvider.CONTENT_URI, mLogValues);
	}

	/**
	 * Matches the fully qualified class name against every running service; Integer.MAX_VALUE puts
	 * no cap on the number of entries returned.
	 */
	private boolean isMyServiceRunning(String serviceName) 
	{
		ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		for (RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) 
		{
			if (serviceName.equals(service.service.getClassName())) 
			{
				return true;
			}
		}
		return false;
	}	
	
	/**
	 * Asynchronous task to display victims from database
	 */
	private class DisplayVictimsAsyncTask extends AsyncTask<Void, Void, Void>
    {
        /**
         * A ProgressDialog needs the activity as its context to get a window, which is why it uses
         * the outer instance rather than mContext.
         */
        private final ProgressDialog dialog = new ProgressDialog(MobSOSBalloonCustomMap2.this);
        
        public void closeDialogs()
        {
        	if (dialog.isShowing())
        	{
        		dialog.dismiss();
        	}
        }

        @Override
        protected void onPreExecute()
        {
			// A task cancelled before it starts shows no dialog.
			if (!isCancelled())
			{
				dialog.setMessage(getApplicationContext().getString(R.string.displayingContactsProgressDialog));
				dialog.show();
			}
        }

        @Override
        protected void onPostExecute(final Void unused)
        {
            if (dialog.isShowing())
            {
                dialog.dismiss();
            }
            // An empty table only shows a toast; drawMap then draws nothing because moveToFirst
            // returns false.
            if (perSOScursor.getCount() == 0)
            {
            	Toast.makeText(MobSOSBalloonCustomMap2.this, getString(R.string.no_victims), Toast.LENGTH_SHORT).show();
            }
			// Clearing first means markers from an earlier draw are removed from the map before
			// drawMap re-attaches the overlay.
			if (!mapOverlays.isEmpty())
			{
				mapOverlays.clear();
				mapView.invalidate();
			}
			drawMap();
        }

        @Override
        protected Void doInBackground(final Void... params)
        {
            //  Construye el Database Helper y obtiene el cursor de las víctimas
            VictimsDatabaseHelper dbHelper = new VictimsDatabaseHelper(getApplicationContext());
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            
            //1. Obtengo todos los registros
            perSOScursor = db.query("Victims", null, null, null, null, null, null);
            //2.  Hago el manage
            MobSOSBalloonCustomMap2.this.startManagingCursor(perSOScursor);
            //3. Registro el # de víctimas
            Log.i(TAG, "Number of victims: " + perSOScursor.getCount());
            db.close();
            return null;
        }
    }
	
	//  Asynchronous Task to clear data from DB
    private class ClearMapAsyncTask extends AsyncTask<Void, Void, Void>
    {
        /**
         * Same dialog handling as DisplayVictimsAsyncTask, with a message about clearing the map.
         */
        private final ProgressDialog dialog = new ProgressDialog(MobSOSBalloonCustomMap2.this);

        //  Close dialogs if they are open
        public void closeDialogs()
        {
        	if (dialog.isShowing())
        	{
        		dialog.dismiss();
        	}
        }

        @Override
        protected void onPreExecute()
        {
			if (!isCancelled())
			{
				dialog.setMessage(getApplicationContext().getString(R.string.borrandoMapa));
				dialog.show();
			}
        }

        @Override
        protected void onPostExecute(final Void unused)
        {
            if (dialog.isShowing())
            {
                dialog.dismiss();
            }
			// The map is emptied here, and the following reload shows what remains in the table,
			// which after the delete is nothing.
			if (!mapOverlays.isEmpty())
			{
				mapOverlays.clear();
				mapView.invalidate();
			}
            //Lanza el Activity asincrónico, donde lee todos los registros
           	displayVictimsAsyncTask = new DisplayVictimsAsyncTask();
           	displayVictimsAsyncTask.execute();
        }

        @Override
        protected Void doInBackground(final Void... params)
        {
            //  Constructs Database Helper and gets the database for deleting
            VictimsDatabaseHelper dbHelper = new VictimsDatabaseHelper(mContext);
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            // The DELETE, and thus the reload's empty result, only happens when a database was
            // returned.
            if (db != null)
            {
            	//  Deletes the DB
            	db.execSQL("DELETE FROM Victims");
            	db.close();
            }
            return null;
        }
    }
    
    /**
	 * Asynchronous task to Save a victim to database
	 */
	private class AgregarVictimaAsyncTask extends AsyncTask<String, Void, Void>
    {
        private final ProgressDialog dialog = new ProgressDialog(MobSOSBalloonCustomMap2.this);
        
        public void closeDialogs()
        {
        	if (dialog.isShowing())
        	{
        		dialog.dismiss();
        	}
        }

        @Override
        protected void onPreExecute()
        {
			if (!isCancelled())
			{
				dialog.setMessage(getApplicationContext().getString(R.string.savingVictimProgressDialog));
				dialog.show();
			}
        }

        @Override
        protected void onPostExecute(final Void unused)
        {
            if (dialog.isShowing())
            {
                dialog.dismiss();
            }
            //  Relanza el proceso de obtener las víctimas
            displayVictimsAsyncTask = new DisplayVictimsAsyncTask();
            displayVictimsAsyncTask.execute();
        }

        /**
        *
        * @param params name, number, latitude, longitude, precision, battery, velocity and date of the victim
        * @return null
        */
        @Override
        protected Void doInBackground(final String... params)
        {
            //  Construye el Database Helper y guarda la víctima
            final String victimName = params[0];
            final String victimNumber = params[1];
            final String latitude = params[2];
            final String longitude = params[3];
            final String precision = params[4];
            final String battery = params[5];
            final String velocity = params[6];
            // Each value is the text onResume placed at the same position, so a change in either
            // place must be mirrored in the other.
            final String date = params[7];
            Log.i(TAG, "Guardando en BD el tupla: "+ victimName + " | "+ victimNumber + " | "+ latitude + " | "+ longitude + " | "+ precision + " | "+ battery + " | "+ velocity + " | "+ date );
            VictimsDatabaseHelper dbHelper = new VictimsDatabaseHelper(mContext);
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            if (db != null)
            {
            	//  Insert sql command
            	db.execSQL("INSERT INTO Victims" + 
            			" (VictimName, VictimNumber, VictimLatitude, VictimLongitude, VictimPrecision, VictimBattery, VictimVelocity, VictimDate)" + 
            			" VALUES (?,?,?,?,?,?,?,?)",
            			new Object[] {victimName, victimNumber, latitude, longitude, precision, battery, velocity, date});
            	db.close();
            }
            return null;
        }
    }

}
