package com.fg.persoslite;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.net.UrlQuerySanitizer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.telephony.SmsMessage;
import android.util.Log;

import com.fg.persoslite.providers.LogContentProvider;

import java.util.Date;

public class SMSReceiver2 extends BroadcastReceiver{
	
	// Logging, para pruebas
	private static final String TAG = "MobSOS - SMSReceiver2";
	
	private Context mContext;
	
	private String fromAddress;
	private String fromDisplayName;
	private String photoContactID;

	// Mensaje que se va a recibir por SMS (intent)
	private SmsMessage message;
	private String messageBody;
	
	// Id de la notificación (vale para todos los casos, pos eso es 1), salvo la de prueba
	public static final int LOCATION_ID = 1;
	public static final int TEST_ID = 2;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		// Obtenemos el mensaje
		mContext = context;
		
		Bundle bundle = intent.getExtras();
		if(bundle != null) {
			Object[] pdus = (Object[]) bundle.get("pdus");
			// Solo se procesa la primera PDU
			if(pdus != null && pdus.length > 0) {
				message = SmsMessage.createFromPdu((byte [])pdus[0]);				
				fromAddress = message.getOriginatingAddress();
				Log.i(TAG,"Message received from address: " + fromAddress);
				
				// fromDisplayName se rellena por defecto con el número de teléfono
				fromDisplayName = fromAddress;
				
				photoContactID = "";
							
				messageBody = message.getMessageBody();
				
				// Si el mensaje recibido empieza correctamente -> location
				if(messageBody.startsWith(mContext.getString(R.string.smsPrefix))) {
					
					if(messageBody.contains(mContext.getString(R.string.smsTestMessage))) {
						// Test message received
						notifyTestMessageReceived();
					}
					
					// Buscamos en la agenda el nombre y el id de la foto del número remitente
					Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(fromAddress));
					String[] projection = new String[] {"display_name", "photo_id"};
					Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
					
					// Cargamos en fromDisplayName el nombre del contacto, y en photoContactID el id de la imagen en la agenda
					if (cursor != null && cursor.moveToFirst()) {
						
						// cursor: display_name, photo_id
						fromDisplayName = cursor.getString(0);
						
						int nColumns = cursor.getColumnCount();
						
						Log.i(TAG, "Contact query, DisplayName = " + fromDisplayName);
						Log.i(TAG, "Contact query, number of cursor columns = " + nColumns);
						
						for(int j=0; j<nColumns; j++) {
							Log.i(TAG, "Contact query, cursor columns = " + cursor.getColumnName(j));
						}
						if(nColumns>1) {
							if(cursor.getString(1)!=null) {
								photoContactID = cursor.getString(1);
							} else {
								photoContactID = "";
							}
						}
						
						Log.i(TAG, "Contact query, photoContactID = "+photoContactID);
						
						cursor.close();
					} else if (cursor != null) {
						cursor.close();
					}
					
					Log.i(TAG,"MobSOS Message received: " + messageBody + " from " + fromDisplayName);
					
					/**
					 * % <URL localización reducida>	Localization Message
					 * % persos://<host>/locfr.html?q=-72.234091,84.443849&p=32&bat=89&vel=28
					 * q=-72.234091,84.443849 			Latitude, Longitude
					 * p=32 						Precision in meters
					 * bat=89 							Battery level
					 * vel=28 							Velocity in km
					 */
					if(messageBody.contains("No location found")) {
						
						Log.w(TAG, "No location found received");
						
					} else {
					
						String query = segment(messageBody, "q=", 1);
						
						Log.i(TAG, "SMS parse tokens[0]: " + segment(messageBody, "q=", 0));
						Log.i(TAG, "SMS parse tokens[1]: " + query);
						
						String coords = segment(query, "&p=", 0);
						String cLatitud = segment(coords, ",", 0);
						String cLongitud = segment(coords, ",", 1);
						String cPrecision = segment(segment(query, "&p=", 1), "&bat=", 0);
						String cBattery = segment(segment(query, "&bat=", 1), "&vel=", 0);
						String cVelocity = segment(query, "&vel=", 1);
						
						Log.e(TAG, "Recibida precision: " + cPrecision +
								", batería: "+cBattery+", velocidad: "+cVelocity);
						
						if(cLatitud == null || cLongitud == null || cPrecision == null
								|| cBattery == null || cVelocity == null) {
							Log.w(TAG, "Malformed location message received: " + messageBody);
						} else {
							// Guardamos la víctima en la BD siempre que recibamos una nueva
							final Date cDate = new Date();
															
							new AgregarVictimaAsyncTask().execute(new String[] {fromDisplayName, fromAddress, 
									cLatitud, cLongitud, cPrecision, cBattery, cVelocity,cDate.getTime()+""});
						}
					}
					
					Log.i(TAG,"Calling MobSOSBalloonCustomMap2");
					notificar();

					this.abortBroadcast();
				} else if(messageBody.contains(context.getString(R.string.stopLegitimo))) {
					// Buscamos en la agenda el nombre y el id de la foto del número remitente
					Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(fromAddress));
					String[] projection = new String[] {"display_name", "photo_id"};
					Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
					
					// Cargamos en fromDisplayName el nombre del contacto, y en photoContactID el id de la imagen en la agenda
					if (cursor != null && cursor.moveToFirst()) {
						
						// cursor: display_name, photo_id
						fromDisplayName = cursor.getString(0);
						
						int nColumns = cursor.getColumnCount();
						
						Log.i(TAG, "Contact query, DisplayName = " + fromDisplayName);
						Log.i(TAG, "Contact query, number of cursor columns = " + nColumns);
						
						for(int j=0; j<nColumns; j++) {
							Log.i(TAG, "Contact query, cursor columns = " + cursor.getColumnName(j));
						}
						if(nColumns>1) {
							if(cursor.getString(1)!=null) {
								photoContactID = cursor.getString(1);
							} else {
								photoContactID = "";
							}
						}
						
						Log.i(TAG, "Contact query, photoContactID = "+photoContactID);
						
						cursor.close();
					} else if (cursor != null) {
						cursor.close();
					}
					
					Log.i(TAG,"MobSOS Message received: " + messageBody + " from " + fromDisplayName);
					
					// Notificamos la parada recibida
					notificarStop();
				
					this.abortBroadcast();
				} else if(messageBody.contains(context.getString(R.string.moreInfoLater))) {
					// Buscamos en la agenda el nombre y el id de la foto del número remitente
					Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(fromAddress));
					String[] projection = new String[] {"display_name", "photo_id"};
					Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
					
					// Cargamos en fromDisplayName el nombre del contacto, y en photoContactID el id de la imagen en la agenda
					if (cursor != null && cursor.moveToFirst()) {
						
						// cursor: display_name, photo_id
						fromDisplayName = cursor.getString(0);
						
						int nColumns = cursor.getColumnCount();
						
						Log.i(TAG, "Contact query, DisplayName = " + fromDisplayName);
						Log.i(TAG, "Contact query, number of cursor columns = " + nColumns);
						
						for(int j=0; j<nColumns; j++) {
							Log.i(TAG, "Contact query, cursor columns = " + cursor.getColumnName(j));
						}
						if(nColumns>1) {
							if(cursor.getString(1)!=null) {
								photoContactID = cursor.getString(1);
							} else {
								photoContactID = "";
							}
						}
						
						Log.i(TAG, "Contact query, photoContactID = "+photoContactID);
						
						cursor.close();
					} else if (cursor != null) {
						cursor.close();
					}
					
					Log.i(TAG,"MobSOS Message received: " + messageBody + " from " + fromDisplayName);
					
					// Notificamos que llegará más información
					notificarMoreInfoLater();
				
					this.abortBroadcast();
				} else if(messageBody.startsWith(context.getString(R.string.remoteActivationSMSPrefix))) {
					// Orden remota de otro teléfono: consulta de posición o activación
					ejecutarOrdenRemota();
					this.abortBroadcast();
				}
			}	
		}
	}
	
	/**
	 * remoteActivationSMSPrefix + PIN (+ remoteTrackingOneTimeSuffix for a position query). Runs only
	 * when remote tracking is allowed and the PIN is this phone's deactivation PIN; otherwise the
	 * sender gets nothing.
	 */
	private void ejecutarOrdenRemota() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		String pin = messageBody.substring(mContext.getString(R.string.remoteActivationSMSPrefix).length());
		String suffix = mContext.getString(R.string.remoteTrackingOneTimeSuffix);
		boolean query = pin.endsWith(suffix);
		if (query) {
			pin = pin.substring(0, pin.length() - suffix.length());
		}
		if (!prefs.getBoolean("remoteActivationPref", false) || !pin.equals(prefs.getString("deactPassPref", null))) {
			Log.w(TAG, "Remote command refused from " + fromAddress);
			return;
		}
		if (query) {
			mContext.startService(new Intent(mContext, OneTimeTrackingServiceWorker.class).putExtra("from", fromAddress));
		} else {
			mContext.startService(new Intent(mContext, LocationServiceWorker.class));
		}
	}

	private static String segment(String text, String regex, int index) {
		if(text == null) {
			return null;
		}
		String[] parts = text.split(regex);
		return index < parts.length ? parts[index] : null;
	}
	
	private boolean itsAValidPerSOSMessage(String message) {
		
		boolean valido = false;
		
		// Si la URL recibida empieza por el prefijo de PerSOS
		if((message.startsWith(mContext.getString(R.string.smsPrefix))) 
				// y contiene la consulta de Google Maps
				&& (message.contains(mContext.getString(R.string.googleMapsQuery)))) {
    		
			// Localizamos el comienzo de la consulta de Google Maps
    		int indexURLsinpersos = message.indexOf(mContext.getString(R.string.googleMapsQuery));
    		
    		if(indexURLsinpersos==-1) {
    			// No es una URL válida para una notificación de PerSOS
        		Log.e(TAG, "El mensaje recibido no contiene Google Maps query");
        		writeLog(mContext.getString(R.string.logInvalidURLnoGoogleMapsQuery)+message);
			} else {
					// Si es una URL válida, la parseamos
					
					// Dejamos la URL sin el prefijo
					String url = message.substring(indexURLsinpersos);
					
					Log.e(TAG, "URL recibido: " + url);
					
					writeLog(mContext.getString(R.string.logURLreceived)+" "+message);
					/**				
					 * % <URL localización reducida>	Localization Message
					 * % persos://<host>/locfr.html?q=-72.234091,84.443849&prec=32.5&bat=89&vel=28
					 * q=-72.234091,84.443849 	Latitude, Longitude
					 * prec=32.5 				Precision in meters
					 * bat=89 					Battery level
					 * vel=28 					Velocity in km
					 */
					UrlQuerySanitizer sanitizer = new UrlQuerySanitizer();

					// Permitimos parámetros no registrados
					sanitizer.setAllowUnregisteredParamaters(true);
					sanitizer.parseUrl(url);
					String q = sanitizer.getValue("q");
					String prec = sanitizer.getValue("prec");
					String bat = sanitizer.getValue("bat");
					String vel = sanitizer.getValue("vel");
					
					// Se comprueban los parámetros en orden; el primero inválido termina la validación
					if(q!=null) {
						String latString = q.split(",")[0];
						String lngString = q.split(",")[1];
						
						if(!latString.matches("-?\\d+.\\d+")) {
							Log.e(TAG, "URL enviada no contiene latitud válida:"+url);
							writeLog(mContext.getString(R.string.logInvalidURLinvalidLat)+" "+url);
						} else if(!lngString.matches("-?\\d+.\\d+")) {
							writeLog(mContext.getString(R.string.logInvalidURLinvalidLng)+" "+url);
							Log.e(TAG, "URL enviada no contiene longitud válida:"+url);
						} else if(prec!=null) {
							if(!prec.matches("\\d+.\\d+")) {
								Log.e(TAG, "La URL no contiene una precisión válida: "+url);
								writeLog(mContext.getString(R.string.logInvalidURLinvalidPrec)+" "+url);
							} else if(bat!=null) {
								if(!bat.matches("\\d+")) {
									Log.e(TAG, "La URL no contiene batería válida: "+url);
									writeLog(mContext.getString(R.string.logInvalidURLinvalidBat)+" "+url);
								} else if(vel!=null) {
									if(vel.matches("\\d+.\\d+") && vel.matches("")) {
										valido = true;
									} else {
										Log.e(TAG, "La URL no contiene velocidad válida: "+url);
										writeLog(mContext.getString(R.string.logInvalidURLinvalidVel)+" "+url);
									}
								} else {
									Log.e(TAG, "La URL no contiene velocidad: "+url);
									writeLog(mContext.getString(R.string.logInvalidURLnoVel)+" "+url);
								}
							} else {
								Log.e(TAG, "La URL no contiene batería: "+url);
								writeLog(mContext.getString(R.string.logInvalidURLnoBat)+" "+url);
							}
						} else {
							Log.e(TAG, "La URL no contiene precisión");
							writeLog(mContext.getString(R.string.logInvalidURLnoPrec)+" "+url);
						}
					} else {
						Log.e(TAG, "URL no contiene parámetro q");
						writeLog(mContext.getString(R.string.logInvalidURLnoQ)+" "+url);
						}	
				}
			}
		    	else {
    		Log.e(TAG, "Mensaje recibido no empieza con persos:// o no contiene Google Maps query URL: "+message);
    		writeLog(mContext.getString(R.string.logInvalidURLnoGoogleMapsQueryOrPersosTag)+" "+message);
    	}
		
		return valido;
		
	}
	
	private class AgregarVictimaAsyncTask extends AsyncTask<String, Void, Void> {

	    @Override
	    protected void onPreExecute() {
	    }

	    @Override
	    protected void onPostExecute(Void result) {
	    	
	    }

	    @Override
	    protected Void doInBackground(String... params) {
	        String cName = params[0]; String cAddress = params[1]; String cLatitud = params[2]; String cLongitud = params[3]; String cPrecision = params[4];
	        String cBattery = params[5]; String cVelocity = params[6]; String cDate = params[7];
	        
	        Log.i(TAG, "Guardando en BD el tupla: "+cName+" | "+cAddress+
	        		" | "+cLatitud+" | "+cLongitud+" | "+cPrecision+" | "+cBattery+" | "+cVelocity+
	        		" | "+cDate);
	        
			VictimsDatabaseHelper dbHelper = new VictimsDatabaseHelper(mContext);
	        SQLiteDatabase db = dbHelper.getWritableDatabase();
	        if (db != null)
	        {
	        	String sql="INSERT INTO Victims (VictimName, VictimNumber, VictimLatitude, VictimLongitude, VictimPrecision, VictimBattery, VictimVelocity, VictimDate) VALUES (?,?,?,?,?,?,?,?)";
	        	db.execSQL(sql, new Object[] {cName, cAddress, cLatitud, cLongitud, cPrecision, cBattery, cVelocity, cDate});	
	        	db.close();
	        }
	        
			return null;
	    }
	}
	
	private void notificarStop() {
		
        // instanciamos el manejador
        NotificationManager mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        
        // configuramos
        int icon = R.drawable.notificador; 
        CharSequence tickerText = mContext.getString(R.string.mobsos_notification_ticker_text);
        long when = System.currentTimeMillis();
        Notification notification = new Notification(icon, tickerText, when);
        
        CharSequence contentTitle = mContext.getString(R.string.mobsos_notification_title);
     
        // Add FLAG_AUTO_CANCEL to the notification
        notification.flags = Notification.FLAG_AUTO_CANCEL;

        // cargamos sonido preconfigurado
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        notification.sound = Uri.parse(prefs.getString("ringtonePref", Settings.System.DEFAULT_NOTIFICATION_URI.toString()));
		Log.w(TAG, "Ringtone: "+prefs.getString("ringtonePref", Settings.System.DEFAULT_NOTIFICATION_URI.toString()));
        
        notification.defaults |= Notification.DEFAULT_VIBRATE;
        
        Intent notificationIntent = new Intent();
        
        // PendingIntent vacío e inmutable: pulsar la notificación no abre ninguna activity
        PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
        
        // Set the info for the view
        Notification.Builder.recoverBuilder(mContext, notification).setContentTitle(contentTitle).setContentText(fromDisplayName+": "+mContext.getString(R.string.stopLegitimo)).setContentIntent(contentIntent).setChannelId(MyApplication.CHANNEL).build();
        
        // Enviamos la notificación
        mNotificationManager.notify(LOCATION_ID, notification);
	}
	
	private void notificarMoreInfoLater() {
		
        // instanciamos el manejador
        NotificationManager mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        
        // configuramos
        int icon = R.drawable.notificador; 
        CharSequence tickerText = mContext.getString(R.string.mobsos_notification_ticker_text);
        long when = System.currentTimeMillis();
        Notification notification = new Notification(icon, tickerText, when);
        
        CharSequence contentTitle = mContext.getString(R.string.mobsos_notification_title);
     
        // Add FLAG_AUTO_CANCEL to the notification
        notification.flags = Notification.FLAG_AUTO_CANCEL;

        // cargamos sonido preconfigurado
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        notification.sound = Uri.parse(prefs.getString("ringtonePref", Settings.System.DEFAULT_NOTIFICATION_URI.toString()));
		Log.w(TAG, "Ringtone: "+prefs.getString("ringtonePref", Settings.System.DEFAULT_NOTIFICATION_URI.toString()));
        
        notification.defaults |= Notification.DEFAULT_VIBRATE;
        
        Intent notificationIntent = new Intent();
        
        // PendingIntent vacío e inmutable: pulsar la notificación no abre ninguna activity
        PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
        
        // Set the info for the view
        Notification.Builder.recoverBuilder(mContext, notification).setContentTitle(contentTitle).setContentText(fromDisplayName+": "+mContext.getString(R.string.moreInfoLater)).setContentIntent(contentIntent).setChannelId(MyApplication.CHANNEL).build();
        
        // Enviamos la notificación
        mNotificationManager.notify(LOCATION_ID, notification);
	}
	
	private void notificar() {
		// Método para generar una notificación y a
		// continuación pulsarla y mostrar el mapa de localización
		
        // instanciamos el manejador
        NotificationManager mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        
        // configuramos
        int icon = R.drawable.notificador; 
        CharSequence tickerText = mContext.getString(R.string.mobsos_notification_ticker_text);
        long when = System.currentTimeMillis();
        Notification notification = new Notification(icon, tickerText, when);
        
        CharSequence contentTitle = mContext.getString(R.string.mobsos_notification_title);
     
        Intent notificationIntent = new Intent();
        notificationIntent.setClass(mContext, MobSOSBalloonCustomMap2.class);
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		
		// We send the message received: Address, Name, Message. Imagen estará siempre en la AGENDA.
        notificationIntent.putExtra(MobSOSBalloonCustomMap2.SMS_FROM_ADDRESS_EXTRA, fromAddress);
		notificationIntent.putExtra(MobSOSBalloonCustomMap2.SMS_FROM_DISPLAY_NAME_EXTRA, fromDisplayName);
		notificationIntent.putExtra(MobSOSBalloonCustomMap2.SMS_MESSAGE_EXTRA, message.getMessageBody());

		Log.i(TAG, "Contact query, photoContactID = "+photoContactID);
		if(photoContactID!=null) {
			notificationIntent.putExtra(MobSOSBalloonCustomMap2.SMS_PHOTO_ID_EXTRA, photoContactID);
		}
		
		// Add FLAG_AUTO_CANCEL to the notification
        notification.flags = Notification.FLAG_AUTO_CANCEL;

        // cargamos sonido preconfigurado
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        notification.sound = Uri.parse(prefs.getString("ringtonePref", Settings.System.DEFAULT_NOTIFICATION_URI.toString()));
		Log.w(TAG, "Ringtone: "+prefs.getString("ringtonePref", Settings.System.DEFAULT_NOTIFICATION_URI.toString()));
        
        notification.defaults |= Notification.DEFAULT_VIBRATE;
        
        // PendingIntent que abre el mapa al pulsar la notificación
        PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        
        // Set the info for the view
        Notification.Builder.recoverBuilder(mContext, notification).setContentTitle(contentTitle).setContentText(mContext.getString(R.string.mobsos_notification_body)+" "+fromDisplayName).setContentIntent(contentIntent).setChannelId(MyApplication.CHANNEL).build();
        
        // Enviamos la notificación
        mNotificationManager.notify(LOCATION_ID, notification);
	}
	
	private void notifyTestMessageReceived() {
		// Método para generar una notificación y a
		// continuación pulsarla y mostrar el mapa de localización
		
        // instanciamos el manejador
        NotificationManager mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        
        // configuramos
        int icon = R.drawable.notificador; 
        CharSequence tickerText = mContext.getString(R.string.notificationTestTicker);
        long when = System.currentTimeMillis();
        Notification notification = new Notification(icon, tickerText, when);
        
        CharSequence contentTitle = mContext.getString(R.string.mobsos_notification_title);
     
        Intent notificationIntent = new Intent();
        notificationIntent.setClass(mContext, MobSOSBalloonCustomMap2.class);
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		
		// We send the message received: Address, Name, Message. Imagen estará siempre en la AGENDA.
        notificationIntent.putExtra(MobSOSBalloonCustomMap2.SMS_FROM_ADDRESS_EXTRA, fromAddress);
		notificationIntent.putExtra(MobSOSBalloonCustomMap2.SMS_FROM_DISPLAY_NAME_EXTRA, fromDisplayName);
		notificationIntent.putExtra(MobSOSBalloonCustomMap2.SMS_MESSAGE_EXTRA, message.getMessageBody());

		Log.i(TAG, "Contact query, photoContactID = "+photoContactID);
		if(photoContactID!=null) {
			notificationIntent.putExtra(MobSOSBalloonCustomMap2.SMS_PHOTO_ID_EXTRA, photoContactID);
		}
		
		// Add FLAG_AUTO_CANCEL to the notification
        notification.flags = Notification.FLAG_AUTO_CANCEL;

        // cargamos sonido preconfigurado
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        notification.sound = Uri.parse(prefs.getString("ringtonePref", Settings.System.DEFAULT_NOTIFICATION_URI.toString()));
		Log.w(TAG, "Ringtone: "+prefs.getString("ringtonePref", Settings.System.DEFAULT_NOTIFICATION_URI.toString()));
        
        notification.defaults |= Notification.DEFAULT_VIBRATE;
        
        // PendingIntent que abre el mapa al pulsar la notificación
        PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        
        // Set the info for the view
        Notification.Builder.recoverBuilder(mContext, notification).setContentTitle(contentTitle).setContentText(mContext.getString(R.string.notificationTestBody)+" "+fromDisplayName).setContentIntent(contentIntent).setChannelId(MyApplication.CHANNEL).build();
        
        // Enviamos la notificación
        mNotificationManager.notify(TEST_ID, notification);
	}
	
	private void writeLog (String mLog) {
		
		ContentValues mLogValues = new ContentValues();
		
		mLogValues.put("Log", mLog);
		
		mContext.getContentResolver().insert(LogContentProvider.CONTENT_URI, mLogValues);
	}
}
