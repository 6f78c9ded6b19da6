/*
 * Lets the user send a remote activation message, built as a prefix string, then the PIN, then a
 * suffix string, either by SMS to a phone number or by XMPP chat to an IM or email address. The
 * field tipoContactoElegido is set by the two radio buttons: 0 means phone/SMS and 1 means
 * address/XMPP. It decides the input type, which contact data the picker dialog lists, and which
 * AsyncTask activar starts. The SMS path also saves the number to the recent-contacts table, whose
 * rows feed the autocomplete dropdown. Both send paths record an entry through LogContentProvider.
 * onStop dismisses any open progress dialogs, and onDestroy closes the database helper.
 */
package com.fg.persoslite.fragments;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.Settings.Secure;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBarActivity;
import android.telephony.SmsManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.fg.persoslite.GtalkOauthTokenHelper;
import com.fg.persoslite.Item;
import com.fg.persoslite.LocationServiceWorker;
import com.fg.persoslite.MobSOSBalloonCustomMap2;
import com.fg.persoslite.R;
import com.fg.persoslite.RemoteTrackingRecentDatabaseHelper;
import com.fg.persoslite.SASLGTalkOauthMechanism;
import com.fg.persoslite.StopActivity;
import com.fg.persoslite.WizardActivity;
import com.fg.persoslite.providers.LogContentProvider;
import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.Obfuscator;
import com.google.android.vending.licensing.PreferenceObfuscator;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManager;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;

/**
 * Registered as a TextWatcher on the autocomplete field only so that it can be passed to
 * addTextChangedListener; its three callbacks do nothing.
 */
public class ConsultaDePosicionFragmentActivity extends ActionBarActivity implements TextWatcher {

    private static final byte[] SALT = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	private static final String TAG = "MobSOS - ConsultaDePosicionFragmentActivity";

	/**
	 * Request code given to startActivityForResult and matched in onActivityResult to recognise
	 * the contact picker's reply.
	 */
	private static final int CONTACT_PICKER_RESULT = 1002;
	/**
	 * Both are written by onActivityResult: id is the last path segment of the picked contact URI,
	 * and cName is its display name. cName keeps its previous value if the name lookup finds no
	 * row.
	 */
	String id, cName;
	/**
	 * Holds 0 for phone/SMS or 1 for the iPhone (email/XMPP) option. onActivityResult, the dialog
	 * click handler and activar all branch on it, so it must stay in step with the checked radio
	 * button.
	 */
	int tipoContactoElegido;	// Son SO
	
	/**
	 * Opened in onCreate and closed in onDestroy; it is only used here to read the recent list
	 * once.
	 */
	private RemoteTrackingRecentDatabaseHelper rtRecentAssistant;
	/**
	 * Refers to the same view as emailEditText, cast to AutoCompleteTextView. It is assigned only
	 * when the Android option is chosen.
	 */
	private AutoCompleteTextView myAutoComplete;
	
	private RadioButton iPhoneRadioButton, androidRadioButton;
	private TextView emailTextView;
	private EditText emailEditText;
	
	/**
	 * A snapshot loaded once in onCreate. Numbers saved later by AgregarContactoAsyncTask do not
	 * appear in the dropdown until the activity is created again.
	 */
	private String[] recentContacts;
	
	/**
	 * The latest instance of each task is kept so that onStop can dismiss its progress dialog.
	 * Every call to activar replaces the previous reference.
	 */
	private SMSAsyncTask smsAsyncTask;
	private XMPPAsyncTask xmppAsyncTask;
	private AgregarContactoAsyncTask agregarContactoAsyncTask;

	  @Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.consulta_de_posicion_fragment_activity);
	        
	        this.getSupportActionBar().setDisplayShowTitleEnabled(false);
	        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	        
	    	// openDB is called before getAllRecent so that the recent rows can be read right away.
	    	rtRecentAssistant = new RemoteTrackingRecentDatabaseHelper(ConsultaDePosicionFragmentActivity.this);
			rtRecentAssistant.openDB();
			recentContacts = rtRecentAssistant.getAllRecent();
			
	    	iPhoneRadioButton = (RadioButton) findViewById(R.id.iPhoneRadioButton);
	    	androidRadioButton = (RadioButton) findViewById(R.id.androidRadioButton);
	    	// The iPhone option is checked by default and tipoContactoElegido is set to match. The
	    	// label and input type stay as the layout defines them until a radio button is tapped.
	    	iPhoneRadioButton.setChecked(true);
	    	tipoContactoElegido = 1;	// DEFAULT = iPhone

	    	emailTextView = (TextView) findViewById(R.id.emailTextView);
	    	// A single input field carries either the email/IM address or the phone number.
	    	// activar and both send tasks read it by this same id.
	    	emailEditText = (EditText) findViewById(R.id.remoteTrackingClientNumberEditText);
	    }
	  
	  /**
	   * Click handler for the iPhone radio button. The two buttons are kept mutually exclusive by
	   * hand, by setting the other one to the opposite state.
	   */
	  public void iPhoneRadioButtonClicked(View view) {
		    // Is the button now checked?
		    boolean checked = ((RadioButton) view).isChecked();
		    androidRadioButton.setChecked(!checked);
		    
		    if(checked){
		    	emailTextView.setText("Email:");
		    	tipoContactoElegido = 1;
				// Switches the shared field back to address entry when the iPhone option becomes
				// checked.
				emailEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		    }
	  }
	  
	  /**
	   * Click handler for the Android option. It switches the shared field to phone-number entry
	   * and attaches the recent-contacts dropdown.
	   */
	  public void androidRadioButtonClicked(View view) {
		    boolean checked = ((RadioButton) view).isChecked();
		    iPhoneRadioButton.setChecked(!checked);
		    
		    if(checked){
			    emailTextView.setText("Número:");
			    tipoContactoElegido = 0;
			    
			    // Each tap adds this activity as a text listener again. Because the TextWatcher
			    // callbacks are empty, the repeated registrations have no visible effect.
			    myAutoComplete = (AutoCompleteTextView) findViewById(R.id.remoteTrackingClientNumberEditText);
			    myAutoComplete.addTextChangedListener(this);
			    // The suggestions come from the recentContacts snapshot taken in onCreate.
			    myAutoComplete.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, recentContacts));

		    	emailEditText.setInputType(InputType.TYPE_CLASS_PHONE);
		    } 
	  }

	  @Override
	  public boolean onCreateOptionsMenu(Menu menu) {
	      // The action bar items handled in onOptionsItemSelected come from this menu resource.
	      getMenuInflater().inflate(R.menu.home_fragment_actions, menu);
	      return super.onCreateOptionsMenu(menu);
	  }
	  
	  @Override
	  public boolean onOptionsItemSelected(MenuItem item) {
	      switch (item.getItemId()) {
	        // Respond to the action bar's Up/Home button
	        case android.R.id.home:
	            // Up navigation goes to the parent activity declared for this one, within the same
	            // task.
	            NavUtils.navigateUpFromSameTask(this);
	            return true;
	        case R.id.action_map:
				Intent mapIntent = new Intent();
				mapIntent.setClass( getApplicationContext(), MobSOSBalloonCustomMap2.class );
				startActivity( mapIntent );
	            return true;
	        case R.id.action_wizard:
				Intent nextWizardIntent = new Intent();
				nextWizardIntent.setClass( getApplicationContext(), WizardActivity.class );
				startActivity( nextWizardIntent );
	        	return true;
	        case R.id.action_settings:
				Intent manualConfIntent = new Intent();
				manualConfIntent.setClass( getApplicationContext(), SettingsActivity.class );
				startActivity( manualConfIntent );
	        	return true;
	    }
	    // Any item not handled above is passed to the superclass.
	    return super.onOptionsItemSelected(item);
	  }
		
		@Override
		  protected void onResume(){
		  	super.onResume();
		  	Log.i(TAG,"onResume");

		  	PendingIntent.getService(getApplicationContext(), 0, new Intent(getApplicationContext(), LocationServiceWorker.class), PendingIntent.FLAG_NO_CREATE);
		  	// Si se disparó la alarma, pedir el PIN de desactivacion
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			// While the alarmFired preference is true, every resume of this screen opens
			// StopActivity, so the user is asked for the deactivation PIN before going on.
			if(preferences.getBoolean("alarmFired", false)){
				Log.i(TAG, "Alarma disparada, pediré pass de desactivacion");
				Intent intent = new Intent();
				intent.setClass(this, StopActivity.class);
				startActivity(intent);
			}
		  }
		
		/**
		 * Opens the system contact list. The chosen contact comes back in onActivityResult under
		 * CONTACT_PICKER_RESULT.
		 */
		public void doLaunchContactPicker(View view) {
		    Intent contactPickerIntent = new Intent(Intent.ACTION_PICK,
			        Contacts.CONTENT_URI);
			startActivityForResult(contactPickerIntent, CONTACT_PICKER_RESULT);
		}
		
		@Override
		protected void onActivityResult(int reqCode, int resultCode, Intent data){
			super.onActivityResult(reqCode, resultCode, data);
			
			Log.e(TAG,"onActivityResult");
			Log.e(TAG,"OS: "+tipoContactoElegido);
			  if (resultCode == RESULT_OK){
			  switch (reqCode) {
			    case CONTACT_PICKER_RESULT:
			      // The returned data URI ends in the contact's _ID, which the queries below use
			      // as their filter argument.
			      Uri result = data.getData();
				  Log.i(TAG,"Got a result: " + result.toString());

			      id = result.getLastPathSegment();
				  Log.i(TAG,"Se eligió el CONTACT_ID = " + id);

			      // get the contact from the Uri
			      Cursor crNombre = getContentResolver().query(Contacts.CONTENT_URI, null, Contacts._ID + "=?", new String[] { id }, null);
			      if (crNombre.moveToFirst()) cName = crNombre.getString(crNombre.getColumnIndex(Contacts.DISPLAY_NAME));
				  Log.i(TAG,"Nombre contacto elegido: " + cName);
			      
			      // Todos los teléfonos del contacto elegido
			      Cursor phones = getContentResolver().query(Phone.CONTENT_URI, null, Phone.CONTACT_ID + "=?", new String[] { id }, null);
				  int PHONE_NUMBER = phones.getColumnIndex(Phone.NUMBER);
			      int PHONE_TYPE = phones.getColumnIndex(Phone.TYPE);
			      
			      // Todos los EMAILS del contacto elegido
			      Cursor emails = getContentResolver().query(Email.CONTENT_URI, null, Email.CONTACT_ID + "=?", new String[] { id }, null);
				  int EMAIL = emails.getColumnIndex(Email.DATA);
				  int EMAIL_TYPE = emails.getColumnIndex(Email.TYPE);

				  // Todas las cuentas IM del contacto elegido
				  Cursor xmpps = getContentResolver().query(ContactsContract.Data.CONTENT_URI, null, ContactsContract.Data.CONTACT_ID + "=?" + " AND " + 
				                                   ContactsContract.Data.MIMETYPE + " = ?", 
				                                   new String[] {id, ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE}, 
				                                   null);
				  int XMPP = xmpps.getColumnIndex(ContactsContract.CommonDataKinds.Im.DATA);
				  int XMPP_TYPE = xmpps.getColumnIndex(ContactsContract.CommonDataKinds.Im.TYPE);
				  
				  Item[] items;
				  
				  // The array is sized for the current mode. For example, phone mode with 2
				  // numbers gives 2 slots; email mode with 1 IM and 3 emails gives 4 slots, where
				  // the IM fills slot 0 and the emails fill slots 1 to 3.
				  if(tipoContactoElegido == 0){	// Tiene números de telefo asociados
					  items = new Item[phones.getCount()];
				  }else if(tipoContactoElegido == 1){
					  items = new Item[emails.getCount() + xmpps.getCount()];
				  }else{
					  items = null;
				  }

				  if(tipoContactoElegido == 0){	// Tiene números de telefono (SMS) asociados
				      if (phones.getCount() > 0) {
				    	  Log.i(TAG, "El contacto elegido tiene al menos un teléfono");
				          CharSequence[] numbers = new CharSequence[phones.getCount()];
				          CharSequence[] numbersID = new CharSequence[phones.getCount()];
				          
				          int i = 0;
				          if (phones.moveToFirst()) {
				        	  for (;!phones.isAfterLast(); phones.moveToNext() ) {
				        		  // The type label comes from the platform resources and is joined
				        		  // with ": ", for example "Mobile: " followed by the number. The
				        		  // click handler later splits on that separator.
				        		  String type = (String) Phone.getTypeLabel(this.getResources(), phones.getInt(PHONE_TYPE), "");
	                              String number = type + ": " + phones.getString(PHONE_NUMBER);
	                              numbers[i] = number;
	                              items[i] = new Item((String) numbers[i], R.drawable.sms_icon48_red); 
	                              Log.i(TAG, "PHONE_NUMBER " + i + ": " + numbers[i]);
	        					  
	                              numbersID[i] = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID));
	      					      Log.i(TAG, "PHONE_ID " + i + ": " + numbersID[i]);
	                              
	                              i++;
	                              
			        	      }
	                      }
				      } else {
				    	  Log.w(TAG, "No phone results");
				          Toast.makeText(this, this.getString(R.string.contactHasNoPhones), Toast.LENGTH_SHORT).show();
				      } 
				  }else if (tipoContactoElegido == 1){	// Puede tener cuentas xmpp o emails
					  // Index i runs on through both the IM loop and the email loop, so emails are
					  // placed after all IM entries in the same array.
					  int i = 0;
				      if (xmpps.getCount() > 0) {
				    	  Log.i(TAG, "El contacto tiene al menos un IM");
				          CharSequence[] ims = new CharSequence[xmpps.getCount()];
				          CharSequence[] imsID = new CharSequence[xmpps.getCount()];
				          
				          // Counter t indexes only the IM arrays, while i indexes the shared items
				          // array.
				          int t = 0;
				          if (xmpps.moveToFirst()) {
				        	  for (;!xmpps.isAfterLast(); xmpps.moveToNext() ) {
				        		  String type = (String) ContactsContract.CommonDataKinds.Im.getTypeLabel(this.getResources(), xmpps.getInt(XMPP_TYPE), "");
	                              String xmpp = type + ": " + xmpps.getString(XMPP);
	                              
	                              ims[t] = xmpp;
	                              items[i] = new Item((String) ims[t], R.drawable.gtalk_icon48_red);
	                              
	        					  
	                              Log.i(TAG, "IM " + t + ": " + ims[t]);
	        					  
	                              imsID[t] = xmpps.getString(xmpps.getColumnIndex(ContactsContract.CommonDataKinds.Im._ID));
	      					      Log.i(TAG, "IM_ID " + t + ": " + imsID[t]);
	      					      
	      					      t++;
	      					      i++ ;
			        	      }
	                      }
				      } else {
				    	  Log.w(TAG, "No IM results");
				      } 

				      // Counter j indexes only the email arrays; i carries on from where the IM
				      // loop stopped.
				      int j = 0;
				      if (emails.getCount() > 0) {
				          CharSequence[] emailEntries = new CharSequence[emails.getCount()];
				          CharSequence[] emailsID = new CharSequence[emails.getCount()];
				          
				          if (emails.moveToFirst()) {
				        	  for (;!emails.isAfterLast(); emails.moveToNext() ) {
				        		  String type = (String) Email.getTypeLabel(this.getResources(), emails.getInt(EMAIL_TYPE), "");
	                              String email = type + ": " + emails.getString(EMAIL);
	                              emailEntries[j] = email;
	                              items[i] = new Item((String) emailEntries[j], R.drawable.email_icon48_red);
	                              
	        					  
	                              Log.i(TAG, "EMAIL " + j + ": " + emailEntries[j]);
	        					  
	                              emailsID[j] = emails.getString(emails.getColumnIndex(Email._ID));
	      					      Log.i(TAG, "EMAIL_ID " + j + ": " + emailsID[j]);
	                              
	                              i++;
	                              j++;
			        	      }
	                      }
				      } else {
				    	  Log.w(TAG, "No email results");
				      } 

	                      // The toast appears only when the contact has neither IM rows nor email
	                      // rows. In that case items is empty and no dialog is shown.
	                      if ((!xmpps.moveToFirst()) && (!emails.moveToFirst())) {
					          Toast.makeText(this, this.getString(R.string.contactHasNoXMPP), Toast.LENGTH_SHORT).show();
					      }
				  }
				  crNombre.close();
				  phones.close();
				  emails.close();
				  xmpps.close();
				  // A final copy is needed so that the anonymous adapter and the click listener
				  // below can read the array.
				  final Item[] dialogItems = items;
				  ListAdapter adapter = new ArrayAdapter<Item>(this, 	android.R.layout.select_dialog_item, android.R.id.text1, items) { 
					    // Each row is drawn by the default layout, then given its Item's icon on
					    // the left.
					    public View getView(int position, View convertView, ViewGroup parent) { 
					        View v = super.getView(position, convertView, parent); 
					        TextView tv = (TextView)v.findViewById(android.R.id.text1); 
					 
					        tv.setCompoundDrawablesWithIntrinsicBounds( dialogItems[position].icon, 0, 0, 0); 
					 
					        // Converts 5 dp to pixels, rounded to the nearest value. For example,
					        // at density 2.0 this is 5*2+0.5 = 10.5, which becomes 10 px.
					        int dp5 = (int) (5 * getResources().getDisplayMetrics().density + 0.5f); 
					        tv.setCompoundDrawablePadding(dp5); 
					        return v; 
					    } 
					}; 				  
				  // Nothing is shown when the contact has no data for the chosen mode.
				  if(items.length > 0){
						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						builder.setTitle( R.string.select_contact_data )
						.setAdapter(adapter, new DialogInterface.OnClickListener(){
							public void onClick(DialogInterface dialog,int item){
								String contactData = dialogItems[item].toString();
								Log.i(TAG, "Contact ID selected: " + id);
								Log.i(TAG, "Contact Type selected: " + tipoContactoElegido);
								Log.i(TAG, "Contact Data selected: " + contactData);
								
								// Both modes write into the shared number field, which the send reads.
								if (tipoContactoElegido == 0) {
			                    	EditText contactNumberEditText = (EditText) findViewById(R.id.remoteTrackingClientNumberEditText);
			            			contactNumberEditText.setText(contactData.split(": ")[1]);
								} else {
			                    	EditText contactEmailEditText = (EditText) findViewById(R.id.remoteTrackingClientNumberEditText);
									if(contactData != null){
										contactEmailEditText.setText((contactData.split(": ")[1]));
									}
								}
							}
						}).show();
				  }

			    break;
			  }
		    
		    } else {
			        Log.w(TAG, "Warning: activity result not ok");
		    }
		    
		}
	    
	    /**
	     * Validates the shared data field and the PIN, then starts the send for the current mode.
	     * Empty fields and PINs shorter than 4 characters stop here with a toast.
	     */
	    public void activar(View view) {
	    	EditText remoteTrackingClientDataEditText = (EditText) findViewById(R.id.remoteTrackingClientNumberEditText);
	    	EditText remoteTrackingClientPinEditText = (EditText) findViewById(R.id.remoteTrackingClientPinEditText);
	    	
	    	boolean fieldsAreFilled = true;
	    	
	    	// Either field being empty clears the flag, so a single toast covers both cases.
	    	if(remoteTrackingClientDataEditText.getText().toString().contentEquals("")) fieldsAreFilled = false;
	    	if(remoteTrackingClientPinEditText.getText().toString().contentEquals("")) fieldsAreFilled = false;
	    	
	    	if(fieldsAreFilled){
	    		// The length check runs on the raw text, so "1234" passes while "123" is rejected.
	    		if(remoteTrackingClientPinEditText.getText().toString().length() < 4){	// PIN chico!!
	    			Toast alertToast = Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.deactivationPinTooShort) , Toast.LENGTH_LONG);
	    			alertToast.show();
	    		}else{
			    	// The SMS send and the saving of the number to the recent table run as two
			    	// separate tasks, both started with the same field contents.
			    	if(tipoContactoElegido == 0){	// SMS
				    	smsAsyncTask = new SMSAsyncTask();
				    	smsAsyncTask.execute();
				    	
				    	agregarContactoAsyncTask = new AgregarContactoAsyncTask();
				    	agregarContactoAsyncTask.execute(remoteTrackingClientDataEditText.getText().toString());
			    	}else{	// XMPP
			    		
			    		String deviceId = Secure.getString(getApplicationContext().getContentResolver(), Secure.ANDROID_ID);

				        // Build an obfuscator based on the Application Salt/Identifier (package name) and ANDROID_ID from above
				        Obfuscator obfuscator = new AESObfuscator(SALT, getApplicationContext().getPackageName(), deviceId);

				        SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				        PreferenceObfuscator preferences = new PreferenceObfuscator(defaultPreferences, obfuscator);
				        
				    	// These reads only check that both values are stored. XMPPAsyncTask reads
				    	// them again after updating the token.
				    	String oauthToken = preferences.getString( "gtalkOauthToken", null );
				    	String user = preferences.getString( "gtalkAccount", null);
			    		if(oauthToken != null && user != null){
				    		xmppAsyncTask = new XMPPAsyncTask();
				    		xmppAsyncTask.execute();		
			    		}else{
			    			Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.setGtalkTokenFirst) , Toast.LENGTH_LONG).show();
			    		}
			    	}	
	    		}
	    	}else{
	    		Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.fieldsCannotBeEmpty) , Toast.LENGTH_LONG).show();
	    	}
	    }

	    public void cancel(View view) {
	    	finish();
	    }
	    
	    /**
	     * Reads the number and PIN on the UI thread in onPreExecute, sends the SMS in the
	     * background, then shows a result dialog whose OK button closes the activity.
	     */
	    private class SMSAsyncTask extends AsyncTask<Void, Void, String> {
			private final ProgressDialog dialog = new ProgressDialog(ConsultaDePosicionFragmentActivity.this);
			private String remoteTrackingServerNumber;
			private String remoteTrackingServerPin;
			private int failed = 0;	
			
			/**
			 * Called from the activity's onStop so that the progress dialog does not stay open
			 * when the screen goes away.
			 */
			public void closeDialogs(){
				if( dialog.isShowing() ) dialog.dismiss();
			}
			
			@Override
		    protected void onPreExecute() {
		    	// NOTE: You can call UI Element here.
		    	dialog.setMessage( getApplicationContext().getString(R.string.remoteTrackingSendingSMSProgressDialog));
				dialog.show();
				
				EditText remoteTrackingServerNumberEditText = (EditText) findViewById(R.id.remoteTrackingClientNumberEditText);
				EditText remoteTrackingServerPinEditText = (EditText) findViewById(R.id.remoteTrackingClientPinEditText);
				
				remoteTrackingServerNumber = remoteTrackingServerNumberEditText.getText().toString();
				remoteTrackingServerPin = remoteTrackingServerPinEditText.getText().toString();
		    }
			
	    	@Override
	        protected String doInBackground(Void... params) {
    		  	// Send SMS to remoteTracking Server
    			// Begin SMS sending
    			SmsManager sm = SmsManager.getDefault();
    			// The message text is the activation prefix, then the PIN, then the one-time
    			// suffix. The sent and delivery intents are null, so no send or delivery result
    			// comes back to this code.
    			sm.sendTextMessage(remoteTrackingServerNumber, null, 
    					getApplicationContext().getString(R.string.remoteActivationSMSPrefix)+
    					remoteTrackingServerPin+
    					getApplicationContext().getString(R.string.remoteTrackingOneTimeSuffix), 
    					null, null);
    			
    			// The log entry is written right after sendTextMessage returns.
    			writeLog(getApplicationContext().getString(R.string.logRTsent) + " " + remoteTrackingServerNumber);
    			
    			return null;
    		}
	    	
	        @Override
	        protected void onPostExecute(String error) {
				// The progress dialog is dismissed first so that it is not left behind the result
				// dialog.
				if( dialog.isShowing() ) dialog.dismiss();

	        	if(failed == 1){	// <= ERROR DETECTED, show dialog box
		        	AlertDialog.Builder builder = new AlertDialog.Builder(ConsultaDePosicionFragmentActivity.this);
		        	builder.setMessage(error)
					       .setCancelable(false)
					       .setPositiveButton(getApplicationContext().getString(android.R.string.ok),
					           new DialogInterface.OnClickListener() {
					           public void onClick(DialogInterface dialog, int id) {
					                dialog.dismiss();
					           }
					       });
	
					// Showing a dialog on a finishing activity would fail because its window is
					// going away, so that case is skipped.
					if( !ConsultaDePosicionFragmentActivity.this.isFinishing() ) builder.show();
	        	}else{	// No errors so far, SMS has been sent 
		        	AlertDialog.Builder builder = new AlertDialog.Builder(ConsultaDePosicionFragmentActivity.this);
		        	builder.setMessage(getApplicationContext().getString(R.string.remoteTrackingSMSSuccesfullyTested))
					       .setCancelable(false)
					       .setPositiveButton(getApplicationContext().getString(android.R.string.ok),
					           new DialogInterface.OnClickListener() {
					           public void onClick(DialogInterface dialog, int id) {
					                dialog.dismiss();
					    			// Confirming the success dialog closes this screen.
					    			finish();
					           }
					       });

					if( !ConsultaDePosicionFragmentActivity.this.isFinishing() ) builder.show();
	        	}
	        }
	    }
	
	    /**
	     * Saves the given contact data to the Contacts table of the recent-contacts database,
	     * unless a row with the same ContactData already exists.
	     */
	    private class AgregarContactoAsyncTask extends AsyncTask<String, Void, Void> {
			private final ProgressDialog dialog = new ProgressDialog(ConsultaDePosicionFragmentActivity.this);
			
			public void closeDialogs(){
				if( dialog.isShowing() ) dialog.dismiss();
			}
			
			@Override
		    protected void onPreExecute() {
		    	// NOTE: You can call UI Element here.
				dialog.setMessage(getApplicationContext().getString(R.string.addingContactProgressDialog));
				dialog.show();
		    }
			
			@Override
			protected void onPostExecute(Void unused) {
				if( dialog.isShowing() ) dialog.dismiss();
			}
			
	    	@Override
	        protected Void doInBackground(String... params) {
	    		// The data to save is the first argument passed to execute, which is the text of
	    		// the shared number field.
	    		String cData = params[0];
	    		Log.i(TAG, "Guardando en BD el tupla: " + cData );
	    		  	
    		    // Uses its own helper instance and database handle, separate from
    		    // rtRecentAssistant, and closes the handle when finished.
    		    RemoteTrackingRecentDatabaseHelper dbHelper = new RemoteTrackingRecentDatabaseHelper(getApplicationContext());
    			SQLiteDatabase db = dbHelper.getWritableDatabase();
    			if (db != null) {
    				// The lookup uses a bound argument, so the exact text is compared and a
    				// repeated number is not inserted twice.
    				String where = "ContactData" + "= ?";
    			    String[] whereArgs = new String[]{cData};
					Cursor cr = db.query("Contacts", null, where, whereArgs, null, null, null);
    				if(cr.getCount() > 0){
    					Log.e(TAG, "No agregar\u00e9 nro pq ya esta en la DB");
    				}else{
	    				// The insert also binds the value as a parameter rather than building it
	    				// into the SQL text.
	    				String sql = "INSERT INTO Contacts (ContactData) VALUES (?)";
	    				db.execSQL(sql, new Object[]{cData});
    				}
    				cr.close();
    				db.close();		// Important!	
    			}
    			
    		    return null;
	    	}
	    }
	    
	    /**
	     * Connects to the XMPP server with the stored account and OAuth token, opens a chat with
	     * the address from the shared field, and sends the activation text. It returns null on
	     * success or an error message, which onPostExecute turns into a result dialog.
	     */
	    private class XMPPAsyncTask extends AsyncTask<String, Void, String> {
	    	public ProgressDialog dialog = new ProgressDialog(ConsultaDePosicionFragmentActivity.this);
			private String remoteTrackingServerEmail;
			private String remoteTrackingServerPin;
			/**
			 * Set to 1 on a connection, login or send failure, or when a reply arrives in the
			 * chat. onPostExecute uses it to choose the error dialog.
			 */
			private volatile int failed = 0;
			/**
			 * Set by the chat listener when any reply arrives; after sending, doInBackground reads
			 * it to build the invalid-contact message.
			 */
			private volatile int invalidContact = 0;
			private String xmppFailedContact;
			
			public void closeDialogs(){
				if( dialog.isShowing() ) dialog.dismiss();
			}
			
			@Override
		    protected void onPreExecute() {
		    	// NOTE: You can call UI Element here.
		    	dialog.setMessage( getApplicationContext().getString(R.string.remoteTrackingSendingSMSProgressDialog));
				dialog.show();
				
				EditText remoteTrackingServerEmailEditText = (EditText) findViewById(R.id.remoteTrackingClientNumberEditText);
				EditText remoteTrackingServerPinEditText = (EditText) findViewById(R.id.remoteTrackingClientPinEditText);
				
				remoteTrackingServerEmail = remoteTrackingServerEmailEditText.getText().toString();
				remoteTrackingServerPin = remoteTrackingServerPinEditText.getText().toString();
		    }
			
	    	@Override
	    	protected String doInBackground(String... params) {
	    		Log.i(TAG, "Will send XMPP message to: " + remoteTrackingServerEmail);
	    		
	    		String deviceId = Secure.getString(getApplicationContext().getContentResolver(), Secure.ANDROID_ID);

		        // Build an obfuscator based on the Application Salt/Identifier (package name) and ANDROID_ID from above
		        Obfuscator obfuscator = new AESObfuscator(SALT, getApplicationContext().getPackageName(), deviceId);

		        SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		        PreferenceObfuscator preferences = new PreferenceObfuscator(defaultPreferences, obfuscator);
		        
		        GtalkOauthTokenHelper tokenHelper = new GtalkOauthTokenHelper();
		        // updateToken runs before the preferences are read, so anything it writes there is
		        // picked up by the reads below.
		        tokenHelper.updateToken(getApplicationContext());
		        
		        String oauthToken = preferences.getString( "gtalkOauthToken", null );
		        String user = preferences.getString( "gtalkAccount", null);

	    		// The connection targets host talk.google.com on port 5222 with service name
	    		// gmail.com, with compression and SASL enabled.
	    		ConnectionConfiguration conConf = new ConnectionConfiguration("talk.google.com", 5222, "gmail.com");
			    conConf.setCompressionEnabled(true);
				conConf.setSASLAuthenticationEnabled(true);
				
		        XMPPConnection xmpp = new XMPPConnection(conConf);

		        // Registers the X-OAUTH2 mechanism class and puts it first in the preferred list,
		        // so login uses it.
		        SASLAuthentication.registerSASLMechanism( "X-OAUTH2", SASLGTalkOauthMechanism.class );
		        SASLAuthentication.supportSASLMechanism("X-OAUTH2", 0);

				// Any failure to connect or log in ends the task and returns the exception message
				// to onPostExecute.
				try {
					Log.i(TAG, "XMPP - Conectando a " + user);
					xmpp.connect();
					xmpp.login(user, oauthToken);
				} catch (XMPPException e) {
					Log.e(TAG, "Failed to connect to " + xmpp.getHost());
					e.printStackTrace();
					failed = 1;
					xmpp.disconnect();
					return e.toString();
				}

				ChatManager chatmanager = xmpp.getChatManager();
	            // Any message that arrives in this chat marks the contact as invalid and records
	            // the address for the error text.
	            Chat newChat = chatmanager.createChat(remoteTrackingServerEmail, new MessageListener() {
				public void processMessage(Chat chat, Message message) {
					// Any reply is treated as a failed delivery to this contact
					Log.w(TAG, "Got:" + message.getBody());
					failed = 1;
					invalidContact = 1;
					xmppFailedContact = remoteTrackingServerEmail;
				}
	           });
	            
				// The send happens only while the connection is still up after login.
				if(xmpp.isConnected()){
					try {
        				newChat.sendMessage( getApplicationContext().getString(R.string.remoteActivationSMSPrefix) + remoteTrackingServerPin + getApplicationContext().getString(R.string.remoteTrackingOneTimeSuffix));
        				writeLog(getApplicationContext().getString(R.string.logRTsent) + " " + remoteTrackingServerEmail);
						Log.i(TAG, "XMPP - Enviando mensaje a  " + remoteTrackingServerEmail);
					} catch (XMPPException e) {
						Log.e(TAG, "couldn't send:" + e.toString());
						failed = 1;
						xmpp.disconnect();
						return e.toString();
					}
				} else {
					// The connection dropped after login: nothing was sent
					failed = 1;
					return getApplicationContext().getString(R.string.xmppConnectionFailed);
				}
				
				// s stays null on success. It becomes the invalid-contact text only if the
				// listener has already received a reply by this point; a later one is not shown.
				String errorToSend = null;
				if(invalidContact == 1){
					failed = 1;
					errorToSend = getApplicationContext().getString(R.string.xmppInvalidContactPre)+
						xmppFailedContact+
						getApplicationContext().getString(R.string.xmppInvalidContactPost);
				}
	            
	    		xmpp.disconnect();
	    		return errorToSend;
	    	}
	    	
	        @Override
	        protected void onPostExecute(String error) {
				if( dialog.isShowing() ) dialog.dismiss();

	        	if(failed == 1 && error != null){	// <= ERROR DETECTED, show dialog box
					// Known Smack error texts are replaced by localized messages. Later checks
					// override earlier ones if more than one matches.
					if (error.contains("authentication failed")) error = getApplicationContext().getString(R.string.xmppAuthenticationFailed);
					if (error.contains("Could not connect")) error = getApplicationContext().getString(R.string.xmppConnectionFailed);
					if (error.contains("Error connecting")) error = getApplicationContext().getString(R.string.xmppConnectionFailed);
		        	AlertDialog.Builder builder = new AlertDialog.Builder(ConsultaDePosicionFragmentActivity.this);
		        	builder.setMessage(error)
					       .setCancelable(false)
					       .setPositiveButton(getApplicationContext().getString(android.R.string.ok),
					           new DialogInterface.OnClickListener() {
					           public void onClick(DialogInterface dialog, int id) {
					                dialog.dismiss();
								}
					       });
					if( !ConsultaDePosicionFragmentActivity.this.isFinishing() ) builder.show();
					
	        	}else{	// No errors so far, test sms sent 
		        	AlertDialog.Builder builder = new AlertDialog.Builder(ConsultaDePosicionFragmentActivity.this);
		        	builder.setMessage(getApplicationContext().getString(R.string.remoteTrackingSMSSuccesfullyTested))
					       .setCancelable(false)
					       .setPositiveButton(getApplicationContext().getString(android.R.string.ok),
					           new DialogInterface.OnClickListener() {
					           public void onClick(DialogInterface dialog, int id) {
					                dialog.dismiss();
					    			finish();
					           }
					       });
					if( !ConsultaDePosicionFragmentActivity.this.isFinishing() ) builder.show();
	        	}
			}
	    }
	    
		/**
		 * Adds one row to LogContentProvider, with the given text in the "Log" column.
		 */
		private void writeLog(String mLog){
    		ContentValues mLogValues = new ContentValues();
    		mLogValues.put("Log", mLog);
    		getApplicationContext().getContentResolver().insert(LogContentProvider.CONTENT_URI, mLogValues);
    	}

		/**
		 * Empty TextWatcher callbacks, required because this activity is registered as a listener
		 * on the autocomplete field.
		 */
		@Override
		public void afterTextChanged(Editable s) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			
		}
		
		/**
		 * Only the progress dialogs are dismissed here. The tasks themselves keep running, and
		 * their onPostExecute checks isFinishing before showing a result dialog.
		 */
		@Override
		protected void onStop(){
			super.onStop();
			Log.i(TAG,"onStop");
			if(smsAsyncTask != null) smsAsyncTask.closeDialogs();
			if(xmppAsyncTask != null) xmppAsyncTask.closeDialogs();
			if(agregarContactoAsyncTask != null) agregarContactoAsyncTask.closeDialogs();
		}
		
		@Override
		public void onDestroy(){
			super.onDestroy();
			// Closes the helper opened in onCreate; the null check covers an onCreate that did not
			// get that far.
			if(rtRecentAssistant != null) rtRecentAssistant.close();
		}
}
