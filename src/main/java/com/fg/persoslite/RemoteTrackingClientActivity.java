package com.fg.persoslite;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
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
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.fg.persoslite.providers.LogContentProvider;
import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.PreferenceObfuscator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManager;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;

/**
 * Implements TextWatcher only so it can be registered on the SMS autocomplete field; all three
 * callbacks are empty.
 */
public class RemoteTrackingClientActivity extends Activity implements TextWatcher {
	private static final String TAG = "MobSOS - RemoteTrackingClientActivity";
	/**
	 * Request code that onActivityResult matches. Other codes, such as the 0 used when launching
	 * an account intent, match no case and are ignored.
	 */
	private static final int CONTACT_PICKER_RESULT = 1002;
	String cName;
	String id;
	/**
	 * Set in onCreate and read later by onActivityResult, send and the pick dialog. It decides
	 * which input field is used and which contact data is listed.
	 */
	int tipoContactoElegido; /* 0 = SMS, 1=XMPP */
	private SMSAsyncTask smsAsyncTask;
	private XMPPAsyncTask xmppAsyncTask;
	private AgregarContactoAsyncTask agregarContactoAsyncTask;
	private AutoCompleteTextView myAutoComplete;
	/**
	 * Opened in onCreate to fill the autocomplete list and closed in onDestroy.
	 */
	private RemoteTrackingRecentDatabaseHelper rtRecentAssistant;	
	
	/** Variables para Gtalk oAuth.	 */	
	private AccountManager am;
	/**
	 * Account chosen in gtalkOauth. getGtalkToken requests a token only when this is non-null.
	 */
	private Account me;
	private AlertDialog.Builder dialog;
	/**
	 * Created and shown by each getGtalkToken call, and dismissed at the start of
	 * OnGtalkTokenAcquired.run.
	 */
	private ProgressDialog dialogoGtalkToken;
	/* Placeholder salt for the preference obfuscator */
	private static final byte[] SALT = new byte[] {0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG,"onCreate");
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);        

		// A missing extra gives the default 0, so the screen starts in SMS mode.
		this.tipoContactoElegido = this.getIntent().getIntExtra(EditContactsActivity.CONTACT_TYPE,0); /* Por defecto lanza en SMS */
		this.rtRecentAssistant = new RemoteTrackingRecentDatabaseHelper(this);
		// The database must be opened before getAllRecent reads from it.
		this.rtRecentAssistant.openDB();
		
		String[] recentContacts = this.rtRecentAssistant.getAllRecent(); /* Obtenemos los contactos recientes */
		
		// The extra is read again with the same default. Any value other than 0 or 1 matches no
		// case, so no layout is set.
		switch(this.getIntent().getIntExtra(EditContactsActivity.CONTACT_TYPE,0)) {
			case 0:	/* SMS */
				setContentView(R.layout.remote_tracking_client_android);
				myAutoComplete = (AutoCompleteTextView)findViewById(R.id.remoteTrackingClientNumberEditText);
				myAutoComplete.addTextChangedListener(this);
				// Suggestions are the recipients stored by AgregarContactoAsyncTask after earlier
				// SMS sends.
				myAutoComplete.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, recentContacts ));
				break;
			case 1:	/* XMPP */
				// The XMPP layout has an email field and no autocomplete adapter, so
				// recentContacts goes unused in this mode.
				setContentView(R.layout.remote_tracking_client_iphone);
				break;
		}
        
        return;
        
    }
	
	/**
	 * On each resume, checks the alarmFired preference (default false). If it is set, StopActivity
	 * is started to ask for the deactivation PIN.
	 */
	protected void onResume() {
		super.onResume();
		Log.i(TAG,"onResume");
		
		Context mContext = getApplicationContext();
		Intent alarmIntent = new Intent(mContext, LocationServiceWorker.class);
		// With FLAG_NO_CREATE, the lookup returns null instead of creating an intent when none
		// exists. Nothing here acts on the result.
		PendingIntent sender = PendingIntent.getService(mContext, 
				0, alarmIntent, PendingIntent.FLAG_NO_CREATE);
		if (sender != null){
			// the pending intent has been created already
		}
		
		boolean alarmFired = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("alarmFired", false);
		
		if (alarmFired){ // El primer chequeo en onResume pide el pin si se detectó una bandera de que se disparo la alarma
			Log.i(TAG,"Alarma disparada, pedir\u00e9 pass de desactivacion");
        	Intent intent = new Intent();
        	intent.setClass(this, StopActivity.class);        	
        	startActivity(intent);
		}
		
	}
	
	/**
	 * Takes a View so it can act as a click handler. It opens the system contact picker, whose
	 * answer comes back in onActivityResult under CONTACT_PICKER_RESULT.
	 */
	public void doLaunchContactPicker(View view) { 
        Intent contactPickerIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
        startActivityForResult(contactPickerIntent, CONTACT_PICKER_RESULT);
    }
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.e(TAG,"onActivityResult");

		Log.e(TAG,"OS: "+tipoContactoElegido );
		
		// Any result other than RESULT_OK, including a cancelled picker, only logs a warning.
		if (resultCode == RESULT_OK) {
            switch (requestCode) {
            case CONTACT_PICKER_RESULT:
                    Uri result = data.getData();
                    Log.i(TAG, "Got a result: " + result.toString());
                    // The last path segment of the picked contact URI is its contact id. The name,
                    // phone, email and IM queries below all use it.
                    this.id = result.getLastPathSegment();
                    Log.i(TAG, "Se eligi\u00f3 el CONTACT_ID = "+id );

                    // Looks up the display name. cName is only logged in this method.
                    Cursor cursor = getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null, "_id=?", new String[]{id}, null);

                    if (cursor.moveToFirst()) {
                       cName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                    }
                    
                    // retrieve only the phone numbers that belong to this contact 
                    Log.i(TAG, "Nombre contacto elegido: "+cName );
                    Cursor phones = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                            ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?", 
                            new String[]{ id }, null); 

                    // Column indexes are looked up once and reused for every row in the loops
                    // below.
                    int phoneIdx = phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                    int phoneType = phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE);

                    // retrieve only the emails that belong to this contact
                    
                    Cursor emails = getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
                    							ContactsContract.CommonDataKinds.Email.CONTACT_ID + "=?", 
                    							new String[]{ id }, null);
                    
                    int emailIdx = emails.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA);
                    int emailType = emails.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE);

                    // retrieve only the IM that belong to this contact
                    Cursor im = getContentResolver().query(ContactsContract.Data.CONTENT_URI, null, ContactsContract.Data.CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE + " = ?",
                            new String[]{id, ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE}, null);

                    int imIdx = im.getColumnIndex(ContactsContract.CommonDataKinds.Im.DATA);
                    int imType = im.getColumnIndex(ContactsContract.CommonDataKinds.Im.TYPE);

                    // The list is sized by mode. SMS uses the phone count. XMPP uses IM rows plus
                    // email rows: for example, 2 IMs and 1 email give 3 items, filled through the
                    // shared index n.
                    Item[] items = null;

                    if(tipoContactoElegido == 0) { // Elige sms
                            items = new Item[phones.getCount()];
                    } else if (tipoContactoElegido == 1) {
                            items = new Item[im.getCount() + emails.getCount()];
                    }

                    if(tipoContactoElegido == 0){
	                    if (phones.getCount() > 0) {
	                            Log.i(TAG,"El contacto elegido tiene al menos un tel\u00e9fono");
	                            CharSequence contactPhones[] = new CharSequence[phones.getCount()];
	                            CharSequence contactPhonesID[] = new CharSequence[phones.getCount()];
	                            int i = 0;
	
	                            if (phones.moveToFirst()) {
	                                    while (phones.isAfterLast() == false) {
	                                            // Each entry reads "label: value", for example
	                                            // "Mobile: 12345". The click handler later splits on
	                                            // ": " to recover the value.
	                                            String type = (String) ContactsContract.CommonDataKinds.Phone.getTypeLabel(getResources(), phones.getInt(phoneType), "");
	                                            String number = type + ": " + phones.getString(phoneIdx);
	                                            contactPhones[i] = number;
	                                            // Phone entries take the SMS icon. The custom
	                                            // adapter below reads Item.icon to draw it.
	                                            items[i] = new Item((String) contactPhones[i], R.drawable.sms_icon48_red);
	                                            Log.i(TAG,"PHONE_NUMBER "+ i +": "+contactPhones[i]);
	                                            contactPhonesID[i] = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID));
	                                            Log.i(TAG,"PHONE_ID "+ i +": "+contactPhonesID[i]);
	                                            i++;
	                                            phones.moveToNext();
	                                    }
	                            }
	
	                    } else {
	                            Log.w(TAG, "No phone results");
	                            Toast.makeText(this, getString(R.string.contactHasNoPhones),
	                                            Toast.LENGTH_SHORT).show();
	                    }
                    } else if(tipoContactoElegido == 1) {
                            // n is not reset between the IM loop and the email loop, so email
                            // entries follow the IM entries in items.
                            int n = 0;
                            if (im.getCount() > 0) {
                                    Log.i(TAG,"El contacto tiene al menos un IM");
                                    CharSequence contactIM[] = new CharSequence[im.getCount()];
                                    CharSequence contactIMID[] = new CharSequence[im.getCount()];
                                    int i = 0;

                                    if (im.moveToFirst()) {
                                            while (im.isAfterLast() == false) {
                                                    // The IM label comes from the protocol type column.
                                                    // The address sits in Im.DATA.
                                                    String type = (String) ContactsContract.CommonDataKinds.Im.getTypeLabel(getResources(), im.getInt(imType), "");
                                                    String imAddr = type + ": " + im.getString(imIdx);
                                                    contactIM[i] = imAddr;
                                                    items[n] = new Item((String) contactIM[i], R.drawable.gtalk_icon48_red);
                                                    Log.i(TAG,"IM "+ i +": "+contactIM[i]);
                                                    contactIMID[i] = im.getString(im.getColumnIndex(ContactsContract.CommonDataKinds.Im._ID));
                                                    Log.i(TAG,"IM_ID "+ i +": "+contactIMID[i]);
                                                    i++;
                                                    n++;
                                                    im.moveToNext();
                                            }
                                    }

                            } else {
                                    Log.w(TAG,"No IM results");
                                    
                            }

                            if (emails.getCount() > 0) {
                                    CharSequence contactEmails[] = new CharSequence[emails.getCount()];
                                    CharSequence contactEmailsID[] = new CharSequence[emails.getCount()];
                                    int i = 0;

                                    if (emails.moveToFirst()) {
                                            while (emails.isAfterLast() == false) {
                                                    String type = (String) ContactsContract.CommonDataKinds.Email.getTypeLabel(getResources(), emails.getInt(emailType), "");
                                                    String email = type + ": " + emails.getString(emailIdx);
                                                    contactEmails[i] = email;
                                                    items[n] = new Item((String) contactEmails[i], R.drawable.email_icon48_red);
                                                    Log.i(TAG,"EMAIL "+ i +": "+contactEmails[i]);
                                                    contactEmailsID[i] = emails.getString(emails.getColumnIndex(ContactsContract.CommonDataKinds.Email._ID));
                                                    Log.i(TAG,"EMAIL_ID "+ i +": "+contactEmailsID[i]);
                                                    i++;
                                                    n++;
                                                    emails.moveToNext();
                                            }
                                    }
                            } else {
                                    Log.w(TAG,"No email results");
                            }

                            // moveToFirst returns false only on an empty cursor, so the toast
                            // appears when the contact has neither IM nor email rows.
                            if(im.moveToFirst() == false && emails.moveToFirst() == false) {
                                    Toast.makeText(this, getString(R.string.contactHasNoXMPP),
                                                    Toast.LENGTH_SHORT).show();
                            }

                    }
                    // All four cursors are closed here in both modes, after items has been filled
                    // from them.
                    cursor.close();
                    phones.close();
                    emails.close();
                    im.close();

                    // A final copy so the anonymous adapter and click listener below can index the
                    // same array.
                    final Item[] finalItems = items;

                    ListAdapter adapter = new ArrayAdapter<Item>(this,
                            android.R.layout.select_dialog_item, android.R.id.text1,
                            items) {
                            // Lets the stock adapter build the row, then adds the item's icon to
                            // the left of the text.
                            public View getView(int position, View convertView, ViewGroup parent) {
                            //User super class to create the View
                                    View v = super.getView(position, convertView, parent);
                                    TextView tv = (TextView)v.findViewById(android.R.id.text1);
                                    tv.setCompoundDrawablesWithIntrinsicBounds(finalItems[position].icon, 0, 0, 0);
                                    //Add margin between image and text (support various screen densities)
                                    int dp5 = (int) (5 * getResources().getDisplayMetrics().density + 0.5f);
                                    tv.setCompoundDrawablePadding(dp5);

                            return v;
                            }
                    };

                    // The picker dialog appears only when at least one entry was found. An empty
                    // list gets only the toasts above.
                    if(items.length > 0) {
                            new AlertDialog.Builder(this).setTitle(R.string.select_contact_data)
                                            .setAdapter(adapter, new AlertDialog.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int item) {

                                                            String contactData = finalItems[item].toString();

                                                            Log.i(TAG,"Contact ID selected: "+ id);
                                                            Log.i(TAG,"Contact Type selected: "+ tipoContactoElegido);
                                                            Log.i(TAG,"Contact Data selected: "+ contactData);

                                                            if(tipoContactoElegido == 0) {
                                                                    // SMS
                                                                    EditText contactNumberEditText = (EditText) findViewById(R.id.remoteTrackingClientNumberEditText);
                                                                    // Keeps the second piece after splitting on ": ".
                                                                    // "Mobile: 12345" yields "12345". A value that
                                                                    // itself contains ": " keeps only the text up to
                                                                    // that point.
                                                                    contactNumberEditText.setText(contactData.split(": ")[1]);
                                                            } else {
                                                                    // IM
                                                                    EditText contactEmailEditText = (EditText) findViewById(R.id.remoteTrackingClientEmailEditText);
                                                                    contactEmailEditText.setText(contactData.split(": ")[1]);
                                                            }
                                                    }
                                            }).show();
                    }

                    break;
            }

		} else {
            // gracefully handle failure
            Log.w(TAG, "Warning: activity result not ok");
		}
	}

	/**
	 * Checks in order: any empty field first, then a PIN shorter than 4 characters ("123" is
	 * rejected, "1234" passes). Only then does it start the tasks for the current mode.
	 */
	public void send(View view){
		EditText remoteTrackingClientDataEditText;
		
		// Antes de enviar, chequear que todos los campos esten llenos
		
		if(tipoContactoElegido == 0) {
			remoteTrackingClientDataEditText = (EditText) findViewById(R.id.remoteTrackingClientNumberEditText);
		} else {
			remoteTrackingClientDataEditText = (EditText) findViewById(R.id.remoteTrackingClientEmailEditText);
		}
		EditText remoteTrackingClientPinEditText = (EditText) findViewById(R.id.remoteTrackingClientPinEditText);
		
		if (remoteTrackingClientDataEditText.getText().toString().contentEquals("") || remoteTrackingClientPinEditText.getText().toString().contentEquals("")) {
			Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.fieldsCannotBeEmpty),Toast.LENGTH_LONG).show();
		} else if (remoteTrackingClientPinEditText.getText().toString().length() < 4) {
			Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.deactivationPinTooShort), Toast.LENGTH_LONG).show();
		} else {
			
			// In SMS mode, two tasks start together: one sends the message and one stores the
			// number for future autocomplete. Each shows its own progress dialog.
			if (tipoContactoElegido == 0) { // SMS
				smsAsyncTask = new SMSAsyncTask();
				smsAsyncTask.execute();
				agregarContactoAsyncTask = new AgregarContactoAsyncTask();
				agregarContactoAsyncTask.execute(remoteTrackingClientDataEditText.getText().toString());
			} else { // XMPP
				
				String deviceId = Secure.getString(getApplicationContext().getContentResolver(), Secure.ANDROID_ID);
				PreferenceObfuscator prefObfuscator = new PreferenceObfuscator(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()),
						new AESObfuscator(SALT, getApplicationContext().getPackageName(), deviceId));
				String oauthToken = prefObfuscator.getString("gtalkOauthToken", null);
				String user= prefObfuscator.getString("gtalkAccount", null);
				
				// The XMPP task starts only when both the token and the account are stored.
				// Otherwise the user is told to set up the token first.
				if (oauthToken != null && user != null) {
					xmppAsyncTask = new XMPPAsyncTask();
					xmppAsyncTask.execute();
				} else {
					Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.setGtalkTokenFirst),Toast.LENGTH_LONG).show();
				}
				
			}
		}
	}
	
	/**
	 * Opens RemoteTrackingActivity and leaves this activity on the back stack.
	 */
	public void cancel(View view){
		Intent previousWizardIntent = new Intent();		
		previousWizardIntent.setClass(getApplicationContext(), RemoteTrackingActivity.class);		
		startActivity(previousWizardIntent);
	}
	
	/**
	 * Dismisses any showing progress dialog when the screen stops. The tasks keep running, and
	 * their onPostExecute checks isFinishing before showing a result dialog.
	 */
	@Override
	protected void onStop(){
		super.onStop();
		Log.i(TAG,"onStop");
		
		if (smsAsyncTask != null)
			smsAsyncTask.closeDialogs();
		
		if (xmppAsyncTask != null)
			xmppAsyncTask.closeDialogs();
		
		if (agregarContactoAsyncTask != null)
			agregarContactoAsyncTask.closeDialogs();
	}
	
	/**
	 * Closes the helper opened in onCreate. AgregarContactoAsyncTask uses its own helper, not this
	 * one.
	 */
	public void onDestroy() {
		super.onDestroy();
		if (this.rtRecentAssistant != null) this.rtRecentAssistant.close();
	}

	/**
	 * Sends the activation text by SMS and logs the send. The number and PIN are captured in
	 * onPreExecute, before the worker runs.
	 */
	private class SMSAsyncTask extends AsyncTask<Void, Void, String>
	{
	    private final ProgressDialog dialog = new ProgressDialog(RemoteTrackingClientActivity.this);
	    private String remoteTrackingServerNumber;
	    private String remoteTrackingServerPin;
	    /**
	     * onPostExecute shows the returned error when this is 1. Otherwise it shows the success
	     * dialog, whose OK button finishes the activity.
	     */
	    private int failed = 0;
	    public void closeDialogs(){
	    	if (dialog.isShowing()) dialog.dismiss();
	    }
	    // can use UI thread here
	    protected void onPreExecute()
	    {
	    	dialog.setMessage(getApplicationContext().getString(R.string.remoteTrackingSendingSMSProgressDialog));
	        dialog.show();
	        // Views are read here on the UI thread so that doInBackground does not touch them.
	        EditText remoteTrackingServerNumberEditText =(EditText) findViewById(R.id.remoteTrackingClientNumberEditText);
	        EditText remoteTrackingServerPinEditText =(EditText) findViewById(R.id.remoteTrackingClientPinEditText);
	        remoteTrackingServerNumber = remoteTrackingServerNumberEditText.getText().toString();
	        remoteTrackingServerPin = remoteTrackingServerPinEditText.getText().toString();
	    }

        @Override
        protected void onPostExecute (final String error) {
        	if (dialog.isShowing()) dialog.dismiss();
        	if (failed ==1){ /* la logica fallo */
            	AlertDialog.Builder builder = new AlertDialog.Builder(RemoteTrackingClientActivity.this);
                builder.setMessage(error)
                       .setCancelable(false)
                       .setPositiveButton(getApplicationContext().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                           public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                           }
                       });
            	// The dialog is skipped when the activity is already finishing.
            	if (!RemoteTrackingClientActivity.this.isFinishing()) builder.show(); /* no pide dialogo si se salio de la pantalla */  
        	} else {
	        	AlertDialog.Builder builder = new AlertDialog.Builder(RemoteTrackingClientActivity.this);
	            builder.setMessage(getApplicationContext().getString(R.string.remoteTrackingSMSSuccesfullyTested))
	                   .setCancelable(false)
	                   .setPositiveButton(getApplicationContext().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
	                       public void onClick(DialogInterface dialog, int id) {
	                            dialog.dismiss();
	                            RemoteTrackingClientActivity.this.finish();
	                       }
	                   });
	            if (!RemoteTrackingClientActivity.this.isFinishing()) builder.show(); /* no pide dialogo si se salio de la pantalla */            	
        	}
        }
	    // automatically done on worker thread (separate from UI thread)
	    protected String doInBackground(final Void... args)
	    {
	    	SmsManager sm = SmsManager.getDefault();
	    	
	        // The text is the prefix string, the PIN and the one-time suffix joined with no
	        // separators. Sent and delivery intents are null, so no delivery outcome reaches this
	        // task.
	        sm.sendTextMessage(remoteTrackingServerNumber, null, getApplicationContext().getString(R.string.remoteActivationSMSPrefix)+remoteTrackingServerPin+getApplicationContext().getString(R.string.remoteTrackingOneTimeSuffix), null, null);
	        // The log entry pairs the "sent" label with the recipient number, written via writeLog
	        // into the log provider.
	        writeLog(getApplicationContext().getString(R.string.logRTsent)+" "+remoteTrackingServerNumber);
	        return null;
	    }
	}

	/**
	 * Logs in to the XMPP server with the stored OAuth token, opens a chat with the entered
	 * address and sends the same activation text as the SMS path. The return value is an error
	 * text, or null on success.
	 */
	private class XMPPAsyncTask extends AsyncTask<String, Void, String>
	{
	    public ProgressDialog dialog = new ProgressDialog(RemoteTrackingClientActivity.this);
	    private String remoteTrackingServerEmail;
	    private String remoteTrackingServerPin;
	    /**
	     * volatile because the chat listener can set these from Smack's delivery thread while
	     * doInBackground reads them.
	     */
	    private volatile int failed = 0;
	    private volatile int invalidContact = 0;
	    private String xmppFailedContact;
	    public void closeDialogs(){
	    	if (dialog.isShowing()) dialog.dismiss();
	    }
	    // can use UI thread here
	    protected void onPreExecute()
	    {
	    	dialog.setMessage(getApplicationContext().getString(R.string.remoteTrackingSendingSMSProgressDialog));
	        dialog.show();
	        EditText remoteTrackingServerEmailEditText =(EditText) findViewById(R.id.remoteTrackingClientEmailEditText);
	        EditText remoteTrackingServerPinEditText =(EditText) findViewById(R.id.remoteTrackingClientPinEditText);
	        remoteTrackingServerEmail = remoteTrackingServerEmailEditText.getText().toString();
	        remoteTrackingServerPin = remoteTrackingServerPinEditText.getText().toString();
	    }
	    
	    @Override
	    protected void onPostExecute (final String error) {
	    	if (dialog.isShowing()) dialog.dismiss();
	    	// failed is set to 1 only inside doInBackground, on a connect, login or send exception
	    	// or on a reply from the contact; a reply after the check comes with no error text.
	    	if (failed==1 && error != null){
	    		// malear el mensaje de error si es de autenticacion
	    		String errorMessage = error;
	    		// Replaces known Smack error texts with localized messages by substring. When
	    		// several substrings match, the last matching check decides the text.
	    		if(errorMessage.contains("authentication failed")) errorMessage = getApplicationContext().getString(R.string.xmppAuthenticationFailed);
	    		if(errorMessage.contains("Could not connect")) errorMessage = getApplicationContext().getString(R.string.xmppConnectionFailed);
	    		if(errorMessage.contains("Error connecting")) errorMessage = getApplicationContext().getString(R.string.xmppConnectionFailed);
	    		
	        	AlertDialog.Builder builder = new AlertDialog.Builder(RemoteTrackingClientActivity.this);
	            builder.setMessage(errorMessage)
	                   .setCancelable(false)
	                   .setPositiveButton(getApplicationContext().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
	                       public void onClick(DialogInterface dialog, int id) {
	                            dialog.dismiss();
	                       }
	                   });
	            if (!RemoteTrackingClientActivity.this.isFinishing()) builder.show(); /* no pide dialogo si se salio de la pantalla */
	    	} else {
	        	// The success dialog's OK button finishes the activity, as in the SMS task.
	        	AlertDialog.Builder builder = new AlertDialog.Builder(RemoteTrackingClientActivity.this);
	            builder.setMessage(getApplicationContext().getString(R.string.remoteTrackingSMSSuccesfullyTested))
	                   .setCancelable(false)
	                   .setPositiveButton(getApplicationContext().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
	                       public void onClick(DialogInterface dialog, int id) {
	                            dialog.dismiss();
	                            RemoteTrackingClientActivity.this.finish();
	                       }
	                   });
	            if (!RemoteTrackingClientActivity.this.isFinishing()) builder.show(); /* no pide dialogo si se salio de la pantalla */	    		
	    	}
	    }
	    
	    // automatically done on worker thread (separate from UI thread)
	    @Override
		protected String doInBackground(String... params) {
	    	Log.i(TAG, "Will send XMPP message to: "+remoteTrackingServerEmail);
	    	
	    	// Obtengo el Token y el Usuario GTalk
	    	
	    	String deviceId = Secure.getString(getApplicationContext().getContentResolver(), Secure.ANDROID_ID);
			PreferenceObfuscator prefObfuscator = new PreferenceObfuscator(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()),
					new AESObfuscator(SALT, getApplicationContext().getPackageName(), deviceId));
			
			// Actualizamos el token si es necesario
			GtalkOauthTokenHelper tokenHelper = new GtalkOauthTokenHelper();
			// Runs before the token is read below, so the login uses whatever the helper has
			// stored by then.
			tokenHelper.updateToken(RemoteTrackingClientActivity.this.getApplicationContext());
	    	
			String oauthToken = prefObfuscator.getString("gtalkOauthToken", null);
			String user= prefObfuscator.getString("gtalkAccount", null);
	    	
			
			// Comienzo a mandar el mensaje al server
			
			ConnectionConfiguration conConf = new ConnectionConfiguration("talk.google.com", 5222, "gmail.com");
	  		// SASL must be on for the OAuth mechanism registered below to be used.
	  		conConf.setCompressionEnabled(true);
	  		conConf.setSASLAuthenticationEnabled(true);
			XMPPConnection xmpp = new XMPPConnection(conConf);
			
			// Registers the X-OAUTH2 mechanism class. supportSASLMechanism with index 0 puts it
			// first in Smack's preference list, so login passes the token as that mechanism's
			// credential.
			SASLAuthentication.registerSASLMechanism("X-OAUTH2", SASLGTalkOauthMechanism.class);//registering the OAuth2 Mechanism
			SASLAuthentication.supportSASLMechanism("X-OAUTH2", 0);			
			
			try {
				 Log.i(TAG,"XMPP - Conectando a "+user);
				 xmpp.connect();
				 // The stored token is passed where a password would go.
				 xmpp.login(user, oauthToken);
			} catch (XMPPException e) {
				// A connect or login failure disconnects, sets failed, and returns the exception
				// text for onPostExecute to map to a friendlier message.
				Log.e(TAG, "Failed to connect to "+xmpp.getHost());
				e.printStackTrace();
				failed = 1;
				xmpp.disconnect();
				return e.toString();
			}

 		    ChatManager chatmanager = xmpp.getChatManager();
 		    
 		    // Any incoming message on this chat is taken as a rejection of the contact. The
 		    // listener marks the task as failed and records the address.
 		    Chat newChat = chatmanager.createChat(remoteTrackingServerEmail, new MessageListener() {
 		      public void processMessage(Chat chat, Message message) {
 		        Log.w(TAG,"Got:" + message.getBody());
 		        failed=1;
 		        invalidContact=1;
 		        xmppFailedContact = remoteTrackingServerEmail;
 		      }
 		    });
 		    
 		    // If the connection dropped after login, nothing is sent and the failure is shown.
 		    if(xmpp.isConnected()){
 		    	// A send failure disconnects and returns the exception text, like the login
 		    	// failure above.
 		    	try {
 		    		
 		    		// The same prefix, PIN and suffix layout as the SMS text, so the receiver sees
 		    		// one format from both channels.
 		    		newChat.sendMessage(getApplicationContext().getString(R.string.remoteActivationSMSPrefix)+remoteTrackingServerPin+getApplicationContext().getString(R.string.remoteTrackingOneTimeSuffix));
 		    		writeLog(getApplicationContext().getString(R.string.logRTsent)+" "+remoteTrackingServerEmail);
 		    		Log.i(TAG,"XMPP - Enviando mensaje a  "+remoteTrackingServerEmail);

 		    		
 		    	} catch (XMPPException e) {
 		    		
 		    		Log.e(TAG, "couldn't send:" + e.toString());
 		    		failed = 1;
 		    		xmpp.disconnect();
 		    		return e.toString();
 		    		
 		    	}
 		    } else {
 		    	failed = 1;
 		    	return getApplicationContext().getString(R.string.xmppConnectionFailed);
 		    }

 		    // Stays null on success, which onPostExecute reads as the success case.
 		    String errorToSend=null;

 		   // invalidContact is set only by the message listener above. When it is still 0 here,
 		   // null is returned and onPostExecute shows the success dialog, whatever a later reply sets.
 		   if (invalidContact==1){
 			   // failed is set again with an error naming the contact, built from localized text
 			   // before and after the address.
 			   failed = 1; 			   
 			   errorToSend = getApplicationContext().getString(R.string.xmppInvalidContactPre)+xmppFailedContact+getApplicationContext().getString(R.string.xmppInvalidContactPost);
 		   }
 		   // Disconnects on the success and invalid-contact paths. The error paths above
 		   // disconnect before their own returns.
 		   xmpp.disconnect();
 		   return errorToSend;
	    }
	}
	
	/**
	 * Stores one recipient string in the Contacts table of the recent-contacts database, skipping
	 * strings already present. It opens its own helper instead of sharing the activity's.
	 */
	private class AgregarContactoAsyncTask extends AsyncTask<String, Void, Void>
	{
	    private final ProgressDialog dialog = new ProgressDialog(RemoteTrackingClientActivity.this);

	    public void closeDialogs(){
	    	if (dialog.isShowing()) dialog.dismiss();
	    }
	    // can use UI thread here
	    protected void onPreExecute()
	    {
	    	dialog.setMessage(getApplicationContext().getString(R.string.addingContactProgressDialog));
	        dialog.show();
	    }
	    
	    @Override
	    protected void onPostExecute (final Void result) {
	    	if (dialog.isShowing()) dialog.dismiss();
	    }
	    
	    // automatically done on worker thread (separate from UI thread)
	    protected Void doInBackground(final String... cData)
	    {
	    	
	    	// cData[0] is the number taken from the input field when send started the task.
	    	Log.i(TAG,"Guardando en BD el tupla: "+cData[0]);
	    	
    		RemoteTrackingRecentDatabaseHelper dbHelper = new RemoteTrackingRecentDatabaseHelper(getApplicationContext());
    		SQLiteDatabase db = dbHelper.getWritableDatabase();
    		
    		// Both the insert and the close happen only when a writable database was obtained.
    		if(db != null) {
    			String where = "ContactData= ?";
    			String[] whereArgs={cData[0]};
    			// Queries for an exact match on ContactData. Any hit skips the insert, so values
    			// added through this task appear only once.
    			Cursor cursor = db.query("Contacts", null, where, whereArgs , null, null, null);
    			if (cursor.getCount() > 0){
    				Log.e(TAG,"No agregar\u00e9 nro pq ya esta en la DB");    				
    			} else {
    				// The value is bound as a parameter, not concatenated into the SQL.
    				db.execSQL("INSERT INTO Contacts (ContactData) VALUES (?)", 
        						new Object[]{cData[0]});
    			}
    			cursor.close();
    			
    			// Only the database handle is closed. The local helper is left for garbage
    			// collection.
    			db.close();
    		}
	    	
	        return null;
	    }
	}

	/**
	 * Empty TextWatcher callbacks. Typing triggers nothing beyond the autocomplete adapter's own
	 * filtering.
	 */
	public void afterTextChanged(Editable s) {
	}

	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}
	
    /**
     * Lists the names of the device's "com.google" accounts in a single-choice dialog. A tap finds
     * the account with that name, stores it in me and calls getGtalkToken.
     */
    private void gtalkOauth(){    	
    	
        /* Text for my items. */
        CharSequence[] cuentas = {};
        List<String> list = new ArrayList<String>();
        for (Account account : AccountManager.get(RemoteTrackingClientActivity.this.getApplicationContext()).getAccountsByType("com.google")) {
        	Log.i(TAG, "Found account:"+account.name);
        	list.add(account.name);
        }
        
        cuentas = list.toArray(new CharSequence[list.size()]);        
        
    	/* The dialog builder */
        dialog = new AlertDialog.Builder(RemoteTrackingClientActivity.this);
        /* Set the title. */
        dialog.setTitle("Select account");
        
        /* Handle clicking. \o/ */
        final CharSequence[] finalCuentas = cuentas;
        dialog.setSingleChoiceItems(cuentas, -1, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				// The tapped index maps directly into finalCuentas, which was built in the same
				// order as the first account query.
				final String selectedAccount = finalCuentas[item].toString();
                Log.e(TAG, "Selected position: "+selectedAccount);
                dialog.cancel();
                
                // Queries the accounts again and matches by name, since the dialog holds only
                // names and not Account objects.
                for (Account account : AccountManager.get(RemoteTrackingClientActivity.this.getApplicationContext()).getAccountsByType("com.google")) {
                	Log.i(TAG, "Found account:"+account.name);
                	if(account.name.contentEquals(selectedAccount)) {
                		me=account;
	                	getGtalkToken();
                	}
                }
         	}
        });
        AlertDialog alert_dialog = dialog.create();
        alert_dialog.show();
    }
    
	/**
	 * Shows a progress dialog and asks the account manager for a token with the Talk OAuth2 scope.
	 * The null handler means OnGtalkTokenAcquired runs on the main thread.
	 */
	private void getGtalkToken(){
		dialogoGtalkToken = new ProgressDialog(this);
		dialogoGtalkToken.setMessage("Obteniendo token");
		dialogoGtalkToken.show();
		if(me != null) am.getAuthToken(me, "oauth2:https://www.googleapis.com/auth/googletalk", null, this, new OnGtalkTokenAcquired(), null);
	}
    /**
     * Receives the token result. The first time it invalidates the token and asks again; the
     * second time it stores the token or launches the returned intent.
     */
    private class OnGtalkTokenAcquired implements AccountManagerCallback<Bundle>
    {
       public void run(final AccountManagerFuture<Bundle> result) {     
 
    	   try {
    		   
    		   // Dismissed first, so each round of the two-request cycle closes the dialog that
    		   // its getGtalkToken opened.
    		   if(dialogoGtalkToken != null) dialogoGtalkToken.dismiss();

    		   SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    		   Bundle bundle = result.getResult();
          	   final String authToken = bundle.getString("authtoken").toString();
           	   Log.e(TAG, "Recibido Token: "+bundle.getString("authAccount")+" - "+bundle.getString("accountType")+" - "+bundle.getString("authTokenLabelKey"));
 
           	   
    		   // invalidateToken defaults to true. True: invalidate the received, possibly cached
    		   // token, set the flag to false and request again. False: set it back to true and
    		   // use the fresh token. Each acquisition therefore makes two requests and leaves the
    		   // flag true.
    		   if (pref.getBoolean("invalidateToken", true)){
    			   am.invalidateAuthToken("com.google", authToken);
    			   SharedPreferences.Editor editor = pref.edit();
    			   editor.putBoolean("invalidateToken", false);
    			   editor.commit();
    	           Log.e(TAG, "Obtenido token por primera vez, voy a invalidar y pedir nuevamente");
    			   getGtalkToken();
   			   } else {    			    	   
   	           Log.e(TAG, "Obtenido token por segunda vez, lo usar\u00e9");
   	           SharedPreferences.Editor editor = pref.edit();
   	           editor.putBoolean("invalidateToken", true);
   	           editor.commit();
    		   
   	           // A KEY_INTENT entry means the user must act before a token is issued. It is
   	           // launched with request code 0, which onActivityResult does not handle.
   	           final Intent launch = (Intent) result.getResult().get(AccountManager.KEY_INTENT);
               if (launch != null) {

            	   	Log.e(TAG, "getOAuthToken devolvi\u00f3 un Inten: "+launch.toString());
                       startActivityForResult(launch, 0);
               } else {
            	   	String deviceId = Secure.getString(getContentResolver(), Secure.ANDROID_ID);
            	   	
					PreferenceObfuscator prefObfuscator = new PreferenceObfuscator(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()),
							new AESObfuscator(SALT, getPackageName(), deviceId));
					
            		// Stores the token and the account name under the keys that send and
            		// XMPPAsyncTask read. Nothing is saved until commit is called.
            		prefObfuscator.putString("gtalkOauthToken", bundle.getString("authtoken"));
            		prefObfuscator.putString("gtalkAccount", bundle.getString("authAccount"));
            		prefObfuscator.commit();
            		
            		// The checkbox may be missing from the current layout, hence the null check.
            		CheckBox xmppCheckBox = (CheckBox) RemoteTrackingClientActivity.this.findViewById(R.id.xmppCheckBox);
            		if (xmppCheckBox != null) xmppCheckBox.setChecked(true);

            		SharedPreferences.Editor edit = pref.edit();
            		// Records in plain preferences that XMPP sending is enabled.
            		edit.putBoolean("sendXmppPref", true);
            		edit.commit();
               }
   			   }
           } catch (final OperationCanceledException e) {
        	   // Each of the three failures is reported in a toast and its stack trace is printed.
        	   // Nothing is stored, and invalidateToken keeps whatever value it had at that point.
        	   Toast.makeText(getApplicationContext(), "Operacion cancelada", Toast.LENGTH_LONG).show();
                e.printStackTrace();
           } catch (final AuthenticatorException e) {
        	   Toast.makeText(getApplicationContext(), "Permisos insuficientes", Toast.LENGTH_LONG).show();
                e.printStackTrace();
           } catch (final IOException e) {
        	   Toast.makeText(getApplicationContext(), "I/O Exception", Toast.LENGTH_LONG).show();
                e.printStackTrace();
           }           
       }
    }
    
    /**
     * Inserts one row, with the message in the "Log" column, through LogContentProvider. It runs
     * on the calling worker thread of the send tasks.
     */
    private void writeLog(String mLog){
    	// Build ContentValues and insert
    	ContentValues mLogValues = new ContentValues();
    	mLogValues.put("Log", mLog);
    	getApplicationContext().getContentResolver().insert(LogContentProvider.CONTENT_URI, mLogValues);
    	
    }
        
}
