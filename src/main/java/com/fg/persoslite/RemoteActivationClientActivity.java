/*
 * Lets the user send a remote activation message to another device, made of a fixed prefix string
 * followed by a PIN of at least four characters, either by SMS or as an XMPP chat message. The
 * channel comes from the CONTACT_TYPE extra (0 or 1) read in onCreate. The recipient can be typed,
 * taken from the strings returned by getAllRecent in the autocomplete, or chosen from a picked
 * contact whose phones, IM handles or emails are offered in a dialog. send() checks the fields and
 * starts one AsyncTask for the channel; the SMS path also stores the number with a second task,
 * and both channels append a line through writeLog. Each task shows a progress dialog that onStop
 * dismisses, and each success dialog's OK button finishes the activity.
 */
package com.fg.persoslite;

import android.app.Activity;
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
import android.telephony.SmsManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.fg.persoslite.providers.LogContentProvider;
import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.PreferenceObfuscator;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManager;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;

/* 
 * Activity that assists the user in sending a remote activation message (SMS or XMPP)
 * carrying the deactivation PIN to a chosen contact.
 */
public class RemoteActivationClientActivity extends Activity implements TextWatcher {

	private static final String TAG = "MobSOS - RemoteActivationClientActivity";
	/**
	 * Request code passed to the contact picker so onActivityResult can tell its result apart from
	 * others.
	 */
	private static final int CONTACT_PICKER_RESULT = 1002;
	private AutoCompleteTextView myAutoComplete;
	private RemoteTrackingRecentDatabaseHelper rtRecentAssistant;
	/**
	 * The three task references are kept only so onStop can dismiss their progress dialogs; each
	 * send() replaces them with fresh instances.
	 */
	private SMSAsyncTask smsAsyncTask;
	private XMPPAsyncTask xmppAsyncTask;
	private AgregarContactoAsyncTask agregarContactoAsyncTask;
	
	/**
	 * Display name of the last picked contact; it is only written to the log.
	 */
	String cName;
	/**
	 * Channel selector from the CONTACT_TYPE extra: 0 means SMS to a phone number, 1 means XMPP to
	 * an IM or email address. onCreate, onActivityResult, the pick dialog and send() all branch on
	 * it.
	 */
	int tipoContactoElegido = 0;
	/**
	 * Contact _ID of the last pick, bound as the selection argument of every contact query and
	 * logged when a detail is chosen.
	 */
	String id;

	// Salt for the preference obfuscator
	private static final byte[] SALT = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
					0, 0, 0, 0, 0, 0 };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG, "onCreate");
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Missing extra defaults to 0, so the SMS layout and flow are used.
		tipoContactoElegido = getIntent().getIntExtra(EditContactsActivity.CONTACT_TYPE, 0);
		
		// The helper is opened here and closed in onDestroy; its recent entries only feed the
		// autocomplete of the SMS layout.
		rtRecentAssistant = new RemoteTrackingRecentDatabaseHelper(this);
		rtRecentAssistant.openDB();
		String[] items = rtRecentAssistant.getAllRecent();
		
		Intent ourIntent = getIntent();
		switch (ourIntent.getIntExtra(EditContactsActivity.CONTACT_TYPE, 0)) {
			case 0:
				setContentView(R.layout.remote_activation_client_android);
				myAutoComplete = (AutoCompleteTextView) findViewById(R.id.remoteTrackingClientNumberEditText);
				// The activity registers itself as the TextWatcher, but all three callbacks below
				// are empty.
				myAutoComplete.addTextChangedListener(this);
				myAutoComplete.setAdapter(new ArrayAdapter<String>(
									this, 
									android.R.layout.simple_dropdown_item_1line, 
									items));
				break;
			case 1:
				setContentView(R.layout.remote_activation_client_iphone);				
				break;
		}
	}

	@Override
	public void onDestroy(){
		super.onDestroy();

		if (rtRecentAssistant != null) {
			// Closes the helper opened in onCreate.
			rtRecentAssistant.close();
		}
	}


	
	@Override
	protected void onResume() {
		super.onResume();
		Log.i(TAG, "onResume");
		// is the service running?
		Intent service = new Intent(getApplicationContext(), LocationServiceWorker.class);
		PendingIntent senderActive = PendingIntent.getService(getApplicationContext(), 0, service, PendingIntent.FLAG_NO_CREATE);
		if (senderActive != null) {
		}
		
		// check if the alarm was already fired (Prefs related)
		// if so, throw the stop deactivation pw intent
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());		
		// Checked on every resume, so while the alarmFired preference stays true, returning to
		// this screen launches StopActivity again.
		if (prefs.getBoolean("alarmFired", false)) {			
			Log.i(TAG, "Alarma disparada, pedir\u00e9 pass de desactivacion");
			Intent stopIntent = new Intent();
			stopIntent.setClass(this, StopActivity.class);
			startActivity(stopIntent);
		}
	}

	/**
	 * Takes a View so it can act as a click handler; the pick comes back through onActivityResult
	 * under CONTACT_PICKER_RESULT.
	 */
	public void doLaunchContactPicker(View view) {
	    Intent contactPickerIntent =
	            new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
	    startActivityForResult(contactPickerIntent, CONTACT_PICKER_RESULT);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.e(TAG, "onActivityResult");
		Log.e(TAG, "OS: " + tipoContactoElegido);

		Item[] items = null;
		
	    // Cancelled or failed picks only log a warning and leave the fields as they were.
	    if (resultCode == RESULT_OK) {
	        switch (requestCode) {
	        	case CONTACT_PICKER_RESULT:
	        		Uri contactData = data.getData();
	        		Log.i(TAG, "Got a result: " + contactData.toString());
	        		
		            // get the contact id from the Uri
		            id = contactData.getLastPathSegment();
		            Log.i(TAG, "Se eligi\u00f3 el CONTACT_ID = " + id);

		            Cursor cursorName = 
		            		getContentResolver().query(
		            				Contacts.CONTENT_URI,
		            				null, 
		            				Contacts._ID + "=?", 
		            				new String[]{id}, 
		            				null);

		            // If no row matches, cName keeps the value from an earlier pick.
		            if (cursorName.moveToFirst())
		                cName = cursorName.getString(cursorName.getColumnIndex(Contacts.DISPLAY_NAME));

		            Log.i(TAG, "Nombre contacto elegido: " + cName);

		            // traigo todos los nros, mails y USERID's de Im's asociados
		            
		            Cursor cursorPhones = 
		            		getContentResolver().query(
		            				Phone.CONTENT_URI,
		            				null, 
		            				Phone.CONTACT_ID + "=?", 
		            				new String[] {id}, 
		            				null);
		            int phoneColumnIndex = cursorPhones.getColumnIndex(Phone.NUMBER);
		            int phoneTypeColumnIndex = cursorPhones.getColumnIndex(Phone.TYPE);
		            
		            Cursor cursorEmails = 
		            		getContentResolver().query(
		            				Email.CONTENT_URI,
		            				null,
		            				Email.CONTACT_ID + "=?",
		            				new String[] {id},
		            				null);
		            int emailColumnIndex = cursorEmails.getColumnIndex(Email.DATA);
		            int emailTypeColumnIndex = cursorEmails.getColumnIndex(Email.TYPE);

		            Cursor cursorIMs = 
		            		getContentResolver().query(
		            				ContactsContract.Data.CONTENT_URI,
		            				null,
		            				ContactsContract.Data.CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE + " = ?",
		            				new String[] {id, ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE},
		            				null);
		            int imColumnIndex = cursorIMs.getColumnIndex(ContactsContract.CommonDataKinds.Im.DATA);
		            int imTypeColumnIndex = cursorIMs.getColumnIndex(ContactsContract.CommonDataKinds.Im.TYPE);
		            
		            // The array holds exactly one slot per offered detail: phones only for SMS,
		            // IMs plus emails for XMPP.
		            if (tipoContactoElegido == 0) { // ANDROID
		            	items = new Item[cursorPhones.getCount()];
	            	} else if (tipoContactoElegido == 1) { // IPHONE
	            		// IMs fill the first slots and emails follow; with 2 IMs and 1 email the
	            		// array has 3 slots and the email lands at index 2.
	            		items = new Item[cursorIMs.getCount() + cursorEmails.getCount()];
	            	}
		            
		            if (tipoContactoElegido == 0) { // ANDROID		        
			            if(cursorPhones.getCount() > 0){
			                Log.i(TAG, "El contacto elegido tiene al menos un tel\u00e9fono");
			                CharSequence[] nums = new CharSequence[cursorPhones.getCount()];
			                CharSequence[] numsID = new CharSequence[cursorPhones.getCount()];
			                
			                int i = 0;
			
		                    if(cursorPhones.moveToFirst()) {
		                    	while (cursorPhones.isAfterLast() == false) {
		                            String type = (String)Phone.getTypeLabel(getResources(), cursorPhones.getInt(phoneTypeColumnIndex), "");
		                            // Each entry reads "<type label>: <value>", e.g. "Mobile:
		                            // 5550100"; the pick dialog later splits on ": " to recover
		                            // the value.
		                            String number = type + ": " + cursorPhones.getString(phoneColumnIndex);
		                            nums[i] = number;
		                            items[i] = new Item((String)nums[i], R.drawable.sms_icon48_red);
		                            Log.i(TAG, "PHONE_NUMBER " + i + ": " + nums[i]);
		                            numsID[i] = cursorPhones.getString(cursorPhones.getColumnIndex(Phone._ID));
		                            Log.i(TAG, "PHONE_ID " + i + ": " + numsID[i]);
		                            i++;
		                            cursorPhones.moveToNext();
		                    	}
		                    }
			            } else {
			                Log.w(TAG, "No phone results");
			                Toast.makeText(this, getString(R.string.contactHasNoPhones), Toast.LENGTH_SHORT).show();
			            }
			            
		            } else if (tipoContactoElegido == 1) { // IPHONE		        	
		            	// iter is shared by the IM and email loops so emails continue after the
		            	// last IM slot instead of overwriting it.
		            	int iter = 0;

		                if(cursorIMs.getCount() > 0) {

			            	Log.i(TAG, "El contacto tiene al menos un IM");
			                CharSequence[] ims = new CharSequence[cursorIMs.getCount()];
			                CharSequence[] imsID = new CharSequence[cursorIMs.getCount()];
			
			                if(cursorIMs.moveToFirst()) {
			                	while (cursorIMs.isAfterLast() == false) {
			                        String type = (String)ContactsContract.CommonDataKinds.Im.getTypeLabel(getResources(), cursorIMs.getInt(imTypeColumnIndex), "");
			                        String im = type + ": " + cursorIMs.getString(imColumnIndex);
			                        ims[iter] = im;
			                        items[iter] = new Item((String)ims[iter], R.drawable.gtalk_icon48_red);
			                        Log.i(TAG, "IM " + iter + ": " + ims[iter]);
			                        imsID[iter] = cursorIMs.getString(cursorIMs.getColumnIndex(ContactsContract.CommonDataKinds.Im._ID));
			                        Log.i(TAG, "IM_ID " + iter + ": " + imsID[iter]);
			                        iter++;
			                        cursorIMs.moveToNext();
			                    }
			                }
		                } else {
		                	Log.w(TAG, "No IM results");
		                }
			            
			            if(cursorEmails.getCount() > 0){
			                CharSequence[] emails = new CharSequence[cursorEmails.getCount()];
			                CharSequence[] emailsID = new CharSequence[cursorEmails.getCount()];
			                int j = 0;
			
		                    if(cursorEmails.moveToFirst()) {
		                    	while (cursorEmails.isAfterLast() == false) {
			                        String type = (String)Email.getTypeLabel(getResources(), cursorEmails.getInt(emailTypeColumnIndex), "");
			                        String email = type + ": " + cursorEmails.getString(emailColumnIndex);
			                        emails[j] = email;
			                        // Uses iter, not j, as the array index so the email goes after
			                        // the IMs.
			                        items[iter] = new Item((String)emails[j], R.drawable.email_icon48_red);
			                        Log.i(TAG, "EMAIL " + j + ": " + emails[j]);
			                        emailsID[j] = cursorEmails.getString(cursorEmails.getColumnIndex(Email._ID));
			                        Log.i(TAG, "EMAIL_ID " + j + ": " + emailsID[j]);
			                        j++;
			                        iter++;
			                        cursorEmails.moveToNext();
			                    }
		                    }
			            } else {
			            	Log.w(TAG, "No email results");
		                }
			            
			            // moveToFirst returns false only for an empty cursor, so the toast appears
			            // when the contact has neither IM rows nor emails.
			            if (!cursorIMs.moveToFirst() && !cursorEmails.moveToFirst()) {
			            	Toast.makeText(this, getString(R.string.contactHasNoXMPP), Toast.LENGTH_SHORT).show();
			            }
		            }
		            // All four cursors are closed before the dialog is built; the Item array keeps
		            // only the label strings and icon ids, so nothing reads a cursor afterwards.
		            cursorName.close();
		            cursorPhones.close();
		            cursorEmails.close();
		            cursorIMs.close();
		            
		            // Final copy so the adapter and click listener below can reach the array.
		            final Item[] finalItems = items;

		            
		            
		            ArrayAdapter<Item> adapter = new ArrayAdapter<Item>(this, 
		            		android.R.layout.select_dialog_item,
		                    android.R.id.text1,
		                    items) {
		    
		                // Reuses the stock row and adds the item's icon to the left of its text.
		                public View getView(int position, View convertView, ViewGroup parent) {
		                    View v = super.getView(position, convertView, parent);
		    
		                    TextView tv = (TextView)v.findViewById(android.R.id.text1);
		    
		                    tv.setCompoundDrawablesWithIntrinsicBounds(finalItems[position].icon, 0, 0, 0);
		                    // Converts 5 dp to pixels with rounding: density 2.0 gives 10.5, cast
		                    // to 10; density 1.5 gives 8.0, cast to 8.
		                    int dp5 = (int) (5 * getResources().getDisplayMetrics().density + 0.5f);
		    
		                    tv.setCompoundDrawablePadding(dp5);
		    
		                    return v;
		                }
		    
		            };
		            
		            // With no offered details the dialog is skipped; the earlier toast has already
		            // told the user why.
		            if (items.length > 0) {
			            new AlertDialog.Builder(this).setTitle(R.string.select_contact_data).setAdapter(adapter,
			                    new DialogInterface.OnClickListener() {
			                        public void onClick(DialogInterface dialog, int item) {
			                            // The text is split on ": " and its second piece fills the
			                            // field, so "Mobile: 5550100" fills in "5550100".
			                            String contactData = finalItems[item].toString();
			                            
			                            Log.i(TAG, "Contact ID selected: " + id);
			                            Log.i(TAG, "Contact Type selected: " + tipoContactoElegido);
			                            Log.i(TAG, "Contact Data selected: " + contactData);
			                            
			                            // SMS writes into the number field of the SMS layout, XMPP
			                            // into the email field of the other layout.
			                            if (tipoContactoElegido == 0) {
			                            	EditText contactNumberEditText = (EditText)findViewById(
			    	                        		R.id.remoteTrackingClientNumberEditText);
			    	                        contactNumberEditText.setText(contactData.split(": ")[1]);
			                            } else {
			                            	EditText contactEmailEditText = (EditText)findViewById(
			    	                        		R.id.remoteTrackingClientEmailEditText);
			    	                        contactEmailEditText.setText(contactData.split(": ")[1]);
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
	 * Chooses the number or email field by channel, then rejects empty fields before checking the
	 * PIN length.
	 */
	public void send(View view) {
		
		EditText remoteTrackingClientDataEditText;
		if (tipoContactoElegido == 0) {
			remoteTrackingClientDataEditText = (EditText)findViewById(
					R.id.remoteTrackingClientNumberEditText);			
		} else {
			remoteTrackingClientDataEditText = (EditText)findViewById(
					R.id.remoteTrackingClientEmailEditText);
		}
		EditText remoteTrackingClientPinEditText = (EditText)findViewById(
				R.id.remoteTrackingClientPinEditText);
		
		// contentEquals("") only catches truly empty text; a field holding spaces passes this
		// check.
		if (remoteTrackingClientDataEditText.getText().toString().contentEquals("") ||
			remoteTrackingClientPinEditText.getText().toString().contentEquals("")) {				

			Toast toast = Toast.makeText(getApplicationContext(), 
					getApplicationContext().getString(R.string.fieldsCannotBeEmpty), 
					Toast.LENGTH_LONG);
			toast.show();

		} else {
			// The PIN must be at least four characters: "123" shows deactivationPinTooShort,
			// "1234" proceeds.
			if (remoteTrackingClientPinEditText.getText().toString().length() < 4) {
				Toast toast = Toast.makeText(getApplicationContext(), 
											getApplicationContext().getString(R.string.deactivationPinTooShort), 
											Toast.LENGTH_LONG);
				toast.show();				
			} else {
				// The SMS task and the task storing the typed number are started one after the
				// other; both read the current field values.
				if (tipoContactoElegido == 0) {
					smsAsyncTask = new SMSAsyncTask();
					smsAsyncTask.execute();
					agregarContactoAsyncTask = new AgregarContactoAsyncTask();
					agregarContactoAsyncTask.execute(remoteTrackingClientDataEditText.getText().toString());
				} else {
					String android_id = Secure.getString(getApplicationContext().getContentResolver(),
							Secure.ANDROID_ID);
					
					PreferenceObfuscator prefObfuscator = new PreferenceObfuscator(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()), 
							new AESObfuscator(SALT, getApplicationContext().getPackageName(), android_id));
					String oauthToken = prefObfuscator.getString("gtalkOauthToken", null);
					String user = prefObfuscator.getString("gtalkAccount", null);
					
					// Both values must be present; otherwise the user is told to set the token
					// first and nothing is sent.
					if (oauthToken != null && user != null) {
						xmppAsyncTask = new XMPPAsyncTask();
						xmppAsyncTask.execute();
					} else {
						Toast toast = Toast.makeText(getApplicationContext(), 
								getApplicationContext().getString(R.string.setGtalkTokenFirst), 
								Toast.LENGTH_LONG);
						toast.show();
					}
				}
			}
		}
	}	
	
	/**
	 * Sends the activation SMS on a background thread, between a progress dialog and a result
	 * dialog.
	 */
	private class SMSAsyncTask extends AsyncTask<Void, Void, String> {

		private final ProgressDialog dialog = new ProgressDialog(RemoteActivationClientActivity.this);
		private String remoteTrackingServerNumber;
		private String remoteTrackingServerPin;
		private int hasError = 0;
		
		public void closeDialogs() {
			if (this.dialog.isShowing()) {
				this.dialog.dismiss();
			}
		}
		
		@Override
		protected void onPreExecute() {
			
	        this.dialog.setMessage(RemoteActivationClientActivity.this.getApplicationContext().getString(R.string.remoteTrackingSendingSMSProgressDialog));
	        this.dialog.show();		

			// Field values are read in onPreExecute, on the UI thread, so doInBackground never
			// touches views.
			EditText remoteTrackingServerNumberEditText = (EditText)RemoteActivationClientActivity.this.findViewById(
					R.id.remoteTrackingClientNumberEditText);
			EditText remoteTrackingServerPinEditText = (EditText)RemoteActivationClientActivity.this.findViewById(
					R.id.remoteTrackingClientPinEditText);
			
			remoteTrackingServerNumber = remoteTrackingServerNumberEditText.getText().toString();
			remoteTrackingServerPin = remoteTrackingServerPinEditText.getText().toString();
		}
		
		@Override
		protected void onPostExecute(final String error) {
		    if (this.dialog.isShowing()) {
		        this.dialog.dismiss();
		    }
		    
		    
		    if (hasError == 1) {
				AlertDialog.Builder builder = new AlertDialog.Builder(RemoteActivationClientActivity.this);
				builder.setMessage(error)
					   .setCancelable(false)
					   .setPositiveButton(RemoteActivationClientActivity.this.getApplicationContext().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
					   public void onClick(final DialogInterface dialog, final int id) {
						   dialog.dismiss();
					   }
				});
				if (!isFinishing()) {
					builder.show();
				}
		    } else {
		    	AlertDialog.Builder builder = new AlertDialog.Builder(RemoteActivationClientActivity.this);
				builder.setMessage(RemoteActivationClientActivity.this.getApplicationContext().getString(R.string.remoteTrackingSMSSuccesfullyTested))
					   .setCancelable(false)
					   .setPositiveButton(RemoteActivationClientActivity.this.getApplicationContext().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
					   // Acknowledging the success dialog closes this activity.
					   public void onClick(final DialogInterface dialog, final int id) {
						   dialog.dismiss();
						   RemoteActivationClientActivity.this.finish();
					   }
				});
				if (!isFinishing()) {
					builder.show();
				}
		    }
		}
		
		@Override
		protected String doInBackground(Void... params) {
			SmsManager sm = SmsManager.getDefault();
						
			// Sent with the default service center and no sent or delivery intents, so no delivery
			// status comes back to this task and it returns null.
			sm.sendTextMessage(
					remoteTrackingServerNumber,
					null,
					RemoteActivationClientActivity.this.getApplicationContext().getString(R.string.remoteActivationSMSPrefix) +
					remoteTrackingServerPin,
					null,
					null);		
			
			// Records the send through the log provider; writeLog goes through the content
			// resolver, so it can run off the UI thread.
			writeLog(getApplicationContext().getString(R.string.logRAsent) + " " + remoteTrackingServerNumber);

			return null;
		}
		
	}
	
	/**
	 * Logs in to an XMPP server with the stored account and OAuth token, sends the activation text
	 * to the entered address and reports the outcome in a dialog.
	 */
	private class XMPPAsyncTask extends AsyncTask<String, Void, String> {

		public ProgressDialog dialog = new ProgressDialog(RemoteActivationClientActivity.this);
		private String remoteTrackingServerEmail;
		private String remoteTrackingServerPin;
		/**
		 * Address reported in the invalid-contact message, set by the chat listener when a reply
		 * arrives.
		 */
		private String xmppFailedContact;
		/**
		 * Both flags are volatile because the chat listener can set them from outside the task's
		 * thread while doInBackground and onPostExecute read them.
		 */
		private volatile int hasError = 0;
		private volatile int invalidContact = 0;
		
		public void closeDialogs() {
			if (this.dialog.isShowing()) {
				this.dialog.dismiss();
			}
		}
		
		@Override
		protected void onPreExecute() {

	        this.dialog.setMessage(RemoteActivationClientActivity.this.getApplicationContext().getString(R.string.remoteTrackingSendingSMSProgressDialog));
	        this.dialog.show();		

			// Email and PIN are copied here on the UI thread for use in doInBackground.
			EditText remoteTrackingServerEmailEditText = (EditText)RemoteActivationClientActivity.this.findViewById(
					R.id.remoteTrackingClientEmailEditText);
			EditText remoteTrackingServerPinEditText = (EditText)RemoteActivationClientActivity.this.findViewById(
					R.id.remoteTrackingClientPinEditText);
			
			remoteTrackingServerEmail = remoteTrackingServerEmailEditText.getText().toString();
			remoteTrackingServerPin = remoteTrackingServerPinEditText.getText().toString();
		}
		
		@Override
		protected void onPostExecute(String error) {
		    if (this.dialog.isShowing()) {
		        this.dialog.dismiss();
		    }

		    // A null result means success, even if a reply that came after the check has set
		    // hasError since. A non-null result always comes with hasError set to 1.
		    if (hasError == 1 && error != null) {
		    	
		    	// Known connection exception texts are swapped for localized messages:
		    	// "authentication failed" maps to xmppAuthenticationFailed, "Could not connect"
		    	// and "Error connecting" both map to xmppConnectionFailed; any other text is shown
		    	// as it is.
		    	if (error.contains("authentication failed")) {
		    		error = RemoteActivationClientActivity.this.getApplicationContext().getString(R.string.xmppAuthenticationFailed);
		    	}

		    	if (error.contains("Could not connect")) {
		    		error = RemoteActivationClientActivity.this.getApplicationContext().getString(R.string.xmppConnectionFailed);
		    	}
		    	
		    	if (error.contains("Error connecting")) {
		    		error = RemoteActivationClientActivity.this.getApplicationContext().getString(R.string.xmppConnectionFailed);
		    	}

		    	AlertDialog.Builder builder = new AlertDialog.Builder(RemoteActivationClientActivity.this);
				builder.setMessage(error)
					   .setCancelable(false)
					   .setPositiveButton(RemoteActivationClientActivity.this.getApplicationContext().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
					   public void onClick(final DialogInterface dialog, final int id) {
						   dialog.dismiss();
					   }
				});
				if (!isFinishing()) {
					builder.show();
				}
		    } else {
		    	AlertDialog.Builder builder = new AlertDialog.Builder(RemoteActivationClientActivity.this);
				builder.setMessage(RemoteActivationClientActivity.this.getApplicationContext().getString(R.string.remoteTrackingSMSSuccesfullyTested))
					   .setCancelable(false)
					   .setPositiveButton(RemoteActivationClientActivity.this.getApplicationContext().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
					   // As in the SMS task, OK on the success dialog finishes the activity.
					   public void onClick(final DialogInterface dialog, final int id) {
						   dialog.dismiss();
						   RemoteActivationClientActivity.this.finish();
					   }
				});
				if (!isFinishing()) {
					builder.show();
				}
		    }

		}

		@Override
		protected String doInBackground(String... values) {

			String payload = null;
			
			Log.i(TAG, "Will send XMPP message to: " + remoteTrackingServerEmail);

			String android_id = Secure.getString(getApplicationContext().getContentResolver(),
					Secure.ANDROID_ID);
			
			// The stored token is read only after updateToken returns, rather than reusing the
			// values checked in send().
			PreferenceObfuscator prefObfuscator = new PreferenceObfuscator(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()), 
					new AESObfuscator(SALT, getApplicationContext().getPackageName(), android_id));

			GtalkOauthTokenHelper tokenHelper = new GtalkOauthTokenHelper();
			tokenHelper.updateToken(getApplicationContext());
			
			String oauthToken = prefObfuscator.getString("gtalkOauthToken", null);
			String user = prefObfuscator.getString("gtalkAccount", null);
					
			XMPPConnection xmpp;

			// Connects to talk.google.com on port 5222 with service name gmail.com, compression on
			// and SASL authentication on.
			ConnectionConfiguration conConf = new ConnectionConfiguration("talk.google.com", 5222, "gmail.com");
			conConf.setCompressionEnabled(true);
			conConf.setSASLAuthenticationEnabled(true);
			xmpp = new XMPPConnection(conConf);
			
			// Registers the X-OAUTH2 mechanism class and puts it at index 0 of Smack's preferred
			// mechanism list, so login offers it first.
			SASLAuthentication.registerSASLMechanism("X-OAUTH2", SASLGTalkOauthMechanism.class);
			SASLAuthentication.supportSASLMechanism("X-OAUTH2", 0);

			
			try {
				Log.i(TAG, "XMPP - Conectando a " + user);
				// connect must succeed before login; either failure lands in the catch below with
				// hasError set.
				xmpp.connect();
				xmpp.login(user, oauthToken);
			} catch (XMPPException ex) {
				Log.e(TAG, "Failed to connect to " + xmpp.getHost());
				ex.printStackTrace();
				hasError = 1;
				// Returns right after a connect or login failure, before any chat is created. The
				// raw exception text becomes the dialog text.
				xmpp.disconnect();
				return ex.toString();
			}
			
			ChatManager chatmanager = xmpp.getChatManager();
			// The listener is attached before the message is sent so a reply arriving right after
			// sending is caught.
			Chat newChat = chatmanager.createChat(remoteTrackingServerEmail, new MessageListener() {
				
				// any reply to the activation message means the contact is not valid
				public void processMessage(Chat chat, Message message) {
					Log.w(TAG, "Got:" + message.getBody());
					hasError = 1;
					invalidContact = 1;
					xmppFailedContact = remoteTrackingServerEmail;
				}
			});

			// If the connection dropped after login, no message is sent and the task reports it.
			if (xmpp.isConnected()) {
				try {
					newChat.sendMessage(RemoteActivationClientActivity.this.getApplicationContext().getString(R.string.remoteActivationSMSPrefix) +
								remoteTrackingServerPin);
					writeLog(getApplicationContext().getString(R.string.logRAsent) + " " + remoteTrackingServerEmail);
					Log.i(TAG, "XMPP - Enviando mensaje a  " + remoteTrackingServerEmail);
				} catch (XMPPException e) {
					Log.e(TAG, "couldn't send:" + e.toString());
					hasError = 1;
					xmpp.disconnect();
					return e.toString();
				}
			} else {
				hasError = 1;
				return RemoteActivationClientActivity.this.getApplicationContext().getString(R.string.xmppConnectionFailed);
			}

			// Only a reply that arrived before this point turns the result into the
			// invalid-contact message built from the Pre and Post strings around the address.
			if (invalidContact == 1) {
				hasError = 1;
				payload = RemoteActivationClientActivity.this.getApplicationContext().getString(R.string.xmppInvalidContactPre) +
				xmppFailedContact +
				RemoteActivationClientActivity.this.getApplicationContext().getString(R.string.xmppInvalidContactPost);
			}
			
			// Disconnects on the normal path too, so every exit from doInBackground after connect
			// drops the connection except the branch where it is already not connected.
			xmpp.disconnect();
			return payload;
		}		
	}
	
	/**
	 * Stores the typed number in the local Contacts table unless an identical row already exists.
	 */
	private class AgregarContactoAsyncTask extends AsyncTask<String, Void, Void> {

		private final ProgressDialog dialog = new ProgressDialog(RemoteActivationClientActivity.this);
		
		public void closeDialogs() {
			if (this.dialog.isShowing()) {
				this.dialog.dismiss();
			}
		}
		
		@Override
		protected void onPreExecute() {
			this.dialog.setMessage(RemoteActivationClientActivity.this.getApplicationContext().getString(R.string.addingContactProgressDialog));
	        this.dialog.show();		

		}
		
		@Override
		protected void onPostExecute(Void result) {
		    if (this.dialog.isShowing()) {
		        this.dialog.dismiss();
		    }
		}
		
		@Override
		protected Void doInBackground(String... params) {

			// The single parameter is the number passed by send().
			String cData = params[0];
			
			Log.i(TAG, "Guardando en BD el tupla: " + cData);
			
			// Uses its own helper instance on the application context, separate from
			// rtRecentAssistant, and closes the database when done.
			RemoteTrackingRecentDatabaseHelper dbHelper = new RemoteTrackingRecentDatabaseHelper(RemoteActivationClientActivity.this.getApplicationContext()); 
			SQLiteDatabase db = dbHelper.getWritableDatabase();       		
            if (db != null) {
                String whereClause = "ContactData= ?";
                String[] whereArgs = {cData};
                // Looks up an exact ContactData match first so the same number is stored only
                // once.
                Cursor recent = db.query("Contacts", null, whereClause, whereArgs, null, null, null);
                
                // no se agrega si ya esta en la base de datos.
                if (recent.getCount() > 0) {
                	Log.e(TAG, "No agregar\u00e9 nro pq ya esta en la DB");
                } else {
	                String insert = "INSERT INTO Contacts (ContactData) VALUES (?)";

	                // The value is bound as a parameter rather than concatenated into the SQL
	                // text.
	                db.execSQL(insert, new Object[] {cData});
                }
                recent.close();
                
                db.close();
            }				
			
			return null;
		}
		
	}
	

	/**
	 * Only dismisses the progress dialogs of tasks started so far; the tasks keep running and
	 * their result dialogs check isFinishing before showing.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		Log.i(TAG, "onStop");
		
		if (smsAsyncTask != null) smsAsyncTask.closeDialogs();
		if (xmppAsyncTask != null) xmppAsyncTask.closeDialogs();
		if (agregarContactoAsyncTask != null) agregarContactoAsyncTask.closeDialogs();
	}
	
	/**
	 * Opens RemoteTrackingActivity without finishing this activity, so it stays on the back stack.
	 */
	public void cancel(View view) {
		Intent previousWizardIntent = new Intent();
		previousWizardIntent.setClass(getApplicationContext(), RemoteTrackingActivity.class);
		startActivity(previousWizardIntent);
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}
	
	/**
	 * Appends one row with the text in its "Log" column through LogContentProvider; both send
	 * tasks call it after sending.
	 */
	private void writeLog(String mLog) {
		ContentValues mLogValues = new ContentValues();	
		mLogValues.put("Log", mLog);
		getApplicationContext().getContentResolver().insert(LogContentProvider.CONTENT_URI, mLogValues);
	}
	
}
