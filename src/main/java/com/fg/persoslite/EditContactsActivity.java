/*
 * Keeps a list of contacts in the SQLite table Contacts and lets the user add, delete or clear
 * them; each row holds a name, a type index (0 SMS, 1 email, 2 XMPP) and a data string. Adding
 * runs through chained dialogs: doLaunchContactPicker stores manual versus address book in
 * tipoDeContactoAagregar, then selectContact stores the kind in tipoContactoElegido and either
 * opens AddManualContactActivity or the system contact picker. For a picked contact,
 * onActivityResult lists its phones, emails or IMs in a third dialog. Every database write runs in
 * an AsyncTask that shows a ProgressDialog and calls displayContacts when it finishes, which
 * re-queries the table and rebinds the list. onStop closes the cursor and database and dismisses
 * task dialogs, and onResume reloads the list.
 */
package com.fg.persoslite;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

public class EditContactsActivity extends ListActivity {
	private static final String TAG = "MobSOS - EditContactsActivity";
	/**
	 * Intent extra key whose value is the chosen kind index 0, 1 or 2, sent to
	 * AddManualContactActivity.
	 */
	public static String CONTACT_TYPE = "CONTACT_TYPE";
	/**
	 * Boolean intent extra key read in onResume to decide whether to show the help toast once.
	 */
	public static String FROM_WIZARD = "FROM_WIZARD";
	
	
	/**
	 * Each task is kept in a field so that onStop can dismiss its progress dialog; an AsyncTask
	 * runs only once, so a new instance is made per action.
	 */
	private AgregarContactoAsyncTask agregarContactoAsyncTask;
	private ClearAllContactsAsyncTask clearAllContactsAsyncTask;
	private DeleteContactAsyncTask deleteContactAsyncTask;
	private DisplayContactsAsyncTask displayContactsAsyncTask;
	
	
	/**
	 * Its View-taking signature is the form a layout onClick handler needs; the view itself is not
	 * read. Index 0 of the dialog means manual entry and 1 means the address book, matching the
	 * order of items.
	 */
	public void doLaunchContactPicker(View view) {
		//elegir el método para ingresar un contacto: manualmente o leer del Address Book
        final CharSequence[] items = {getString(R.string.manual), getString(R.string.agenda)};
        
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.addContact));
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
            	//item: index of the selected item
            	
            	//elijiendo manual, item = 0
            	//eligiendo agenda_del_celular, item = 1
            	tipoDeContactoAagregar = item;
            	selectContact();//selectContact on Contact Type
            }
        });
        AlertDialog alert = builder.create();
        alert.show();

	}
	
	final String[] contactType = {""};
	/**
	 * Index picked in the kind dialog (0 SMS, 1 email, 2 XMPP); kept in a field because the
	 * contact picker returns only a contact URI, not the kind that was asked for.
	 */
	int tipoContactoElegido;
	
	/**
	 * 0 for manual entry, 1 for the address book, as set by doLaunchContactPicker.
	 */
	int tipoDeContactoAagregar;
	
	
	/**
	 * Shows the second dialog, which picks the kind of contact data, and then branches on
	 * tipoDeContactoAagregar. If that field is neither 0 nor 1, a click does nothing.
	 */
	private void selectContact(){
    	//selectContact on Contact Type
		final Item[] selectContactTypeItems = { 
				new Item(getApplicationContext().getString(R.string.contactTypeSMS), R.drawable.sms_icon48_red), 
				new Item(getApplicationContext().getString(R.string.contactTypeEmail), R.drawable.email_icon48_red),
				new Item(getApplicationContext().getString(R.string.contactTypeXMPP), R.drawable.gtalk_icon48_red)
		};
		// Array adapter that draws each Item's icon beside its text; the same pattern is reused
		// for the data dialog in onActivityResult.
		ListAdapter adapter = new ArrayAdapter<Item>(
			this, 
			android.R.layout.select_dialog_item, 
			android.R.id.text1, 
			selectContactTypeItems){
			public View getView(int position, View convertView, ViewGroup parent) {
				//User super class to create the View
				View v = super.getView(position, convertView, parent);
				TextView tv = (TextView)v.findViewById(android.R.id.text1);

				//Put the image on the TextView
				tv.setCompoundDrawablesWithIntrinsicBounds(selectContactTypeItems[position].icon, 0, 0, 0);

				//Add margin between image and text (support various screen densities)
				int dp5 = (int) (5 * getResources().getDisplayMetrics().density + 0.5f);
				tv.setCompoundDrawablePadding(dp5);
				return v;
			}
		};

		new AlertDialog.Builder(this)
		.setTitle(R.string.select_contact_type)
		.setAdapter(adapter, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				tipoContactoElegido = item;
				// One picker intent serves all three kinds; which data is read from the picked
				// contact is decided later from tipoContactoElegido.
				final Intent contactPickerIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
				
				if (item == 0){
					Log.i(TAG, "Tipo de contacto elegido: SMS");
					if (tipoDeContactoAagregar == 0){
						Log.e(TAG, "Tipo de contacto a agregar: MANUAL");
						Intent intent = new Intent();
						intent.setClass(getApplicationContext(),AddManualContactActivity.class);
						//sending type
						intent.putExtra(CONTACT_TYPE, item);
						startActivity(intent);
					}
					else if (tipoDeContactoAagregar == 1){
						Log.e(TAG, "Tipo de contacto a agregar: AGENDA");
						// The request code lets onActivityResult tell this result apart from
						// others.
						startActivityForResult(contactPickerIntent, CONTACT_PICKER_RESULT);
					}
				}
				else if (item == 1){
					Log.i(TAG, "Tipo de contacto elegido: Email");
					if (tipoDeContactoAagregar == 0){
						Log.e(TAG, "Tipo de contacto a agregar: MANUAL");
						Intent intent = new Intent();
						intent.setClass(getApplicationContext(),AddManualContactActivity.class);
						//sending type
						intent.putExtra(CONTACT_TYPE, item);
						startActivity(intent);
					}
					else if (tipoDeContactoAagregar == 1){
						Log.e(TAG, "Tipo de contacto a agregar: AGENDA");
						startActivityForResult(contactPickerIntent, CONTACT_PICKER_RESULT);
					}
				}
				else if (item == 2){
					Log.i(TAG, "Tipo de contacto elegido: XMPP");
					if (tipoDeContactoAagregar == 0){
						Log.e(TAG, "Tipo de contacto a agregar: MANUAL");
						Intent intent = new Intent();
						intent.setClass(getApplicationContext(),AddManualContactActivity.class);
						//sending type
						intent.putExtra(CONTACT_TYPE, item);
						startActivity(intent);
					}
					else if (tipoDeContactoAagregar == 1){
						Log.e(TAG, "Tipo de contacto a agregar: AGENDA");
						startActivityForResult(contactPickerIntent, CONTACT_PICKER_RESULT);
					}
				}
				
			}
		}).show();
    	
    }
	
	
	/**
	 * Deletes every stored contact in the background; the list is refreshed in the task's
	 * onPostExecute.
	 */
	public void clearContacts(View view) {
		clearAllContactsAsyncTask = new ClearAllContactsAsyncTask();
	    clearAllContactsAsyncTask.execute();
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		// A window feature must be requested before setContentView, so this call stays ahead of
		// it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		Log.i(TAG, "onCreate");
		setContentView(R.layout.editcontacts_layout3);
		// Long-pressing a list row opens contact_menu, handled in onContextItemSelected.
		registerForContextMenu(getListView());
	}

	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
	ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.contact_menu, menu);
	}
	
	
	@Override
	public boolean onContextItemSelected(MenuItem item){
	    // For a list item the menu info carries the row's adapter id, which is passed as the _id
	    // to delete.
	    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
	    switch (item.getItemId()) {
	        case R.id.discardContact:
	        	//discard contact
	        	deleteContactAsyncTask = new DeleteContactAsyncTask();
	        	deleteContactAsyncTask.execute(info.id);
	        	
	            return true;
	        default:
	            return super.onContextItemSelected(item);
	    }
	}
	
	
	/**
	 * Request code shared by the three startActivityForResult calls and matched in
	 * onActivityResult.
	 */
	private static final int CONTACT_PICKER_RESULT = 1001;
	
	/**
	 * Cursor behind the list adapter; displayContacts replaces it and onStop closes it.
	 */
	private Cursor perSOScursor;
	/**
	 * Database last opened by displayContacts, closed again in onStop.
	 */
	private SQLiteDatabase db;
	SharedPreferences prefs;
	
    /**
     * Set by onActivityResult and read by the data dialog's click listener, which runs after
     * onActivityResult has returned.
     */
    String cName, id;
    
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		
		// A cancelled pick returns another result code, so nothing is read or shown.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				case CONTACT_PICKER_RESULT:
					// handle contact results
					Uri result = data.getData();
					Log.i(TAG, "Got a result: " + result.toString());
					
					//CONTACT_ID
					id = result.getLastPathSegment();
					
					Log.i(TAG, "Se eligió el CONTACT_ID = " + id);
					
					Uri uri = ContactsContract.Contacts.CONTENT_URI;
			        String selection = ContactsContract.Contacts._ID + "=?";

			        /**
			         * Get a cursor with the picked contact
			         */
			        Cursor nameCursor = getContentResolver().query(uri, null, selection, new String[] { id }, null);
			        
			        // cName is only assigned when a row is found; otherwise it keeps the value
			        // from an earlier pick.
			        if (nameCursor.moveToFirst()) {
			        	cName = nameCursor.getString(nameCursor
			        			.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
			        }
			        Log.i(TAG, "Nombre contacto elegido: " + cName);


					//do query for phones
					Cursor phoneCursor = getContentResolver().query(
				    		ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, 
				    		ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?", 
				    		new String[] { id }, null);
			
					//query results for phones
					/* get the column numbers so you can access them */
				    /* save them for later */
				    int phoneIdx = phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
				    // Column indices are looked up once, before the loops read each row.
				    int phoneType = phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE);
				    
					
					//do query for emails
				    Cursor emailCursor = getContentResolver().query(
				    		ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, 
				    		ContactsContract.CommonDataKinds.Email.CONTACT_ID + "=?", 
				    		new String[] { id }, null);
				    
				    /* get the column numbers so you can access them */
				    /* save them for later */
				    int emailIdx = emailCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA);
				    int emailType = emailCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE);
				    
				    //do query for IMs
				    Cursor imCursor = getContentResolver().query(
				    		ContactsContract.Data.CONTENT_URI,
				    		null, 
				    		ContactsContract.Data.CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE +" = ?", 
				    		new String[] { id, ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE }, null);
				    
				    /* get the column numbers so you can access them */
				    /* save them for later */
				    int imIdx = imCursor.getColumnIndex(ContactsContract.CommonDataKinds.Im.DATA);
				    int imType = imCursor.getColumnIndex(ContactsContract.CommonDataKinds.Im.TYPE);
				    
				    /* 
				     * the array is sized by the number of entries of the chosen contact type
				     */
				    Item[] items = null;
				    // The list holds one slot per entry of the chosen kind. For XMPP it holds IMs
				    // followed by emails, for example 2 IMs and 1 email give 3 slots.
				    if (tipoContactoElegido == 0)
				    	items = new Item[phoneCursor.getCount()];
				    else if (tipoContactoElegido == 1)
				    	items = new Item[emailCursor.getCount()];
				    else if (tipoContactoElegido == 2)
				    	//emails + im
				    	items = new Item[imCursor.getCount() + emailCursor.getCount()];
				    
				    
				    if (tipoContactoElegido == 0){
					    if (phoneCursor.getCount() > 0){
					    	Log.i(TAG, "El contacto elegido tiene al menos un teléfono");
					    	
					    	
					    	// numbers and numbersID are filled with the same index as items: the
					    	// label text and the data row _ID.
					    	CharSequence[] numbers = new CharSequence[phoneCursor.getCount()];
					    	CharSequence[] numbersID = new CharSequence[phoneCursor.getCount()];
					    	
					    	int rowPhone = 0;
					    	
					    	if (phoneCursor.moveToFirst()) {
								while (phoneCursor.isAfterLast() == false) {
							    	//move each CharSequence to the array, with a label for  phone type and the actual phone
					    			//get TYPE and NUMBER
					    			String phone = (String) ContactsContract.CommonDataKinds.Phone.getTypeLabel(this.getResources(), phoneCursor.getInt(phoneType), "");
					    			
							    	phone += ": " + phoneCursor.getString(phoneIdx);
							    	
							    	
							    	numbers[rowPhone] = phone;
							    	items[rowPhone] = new Item((String) numbers[rowPhone],R.drawable.sms_icon48_red);
									
							    	Log.i(TAG, "PHONE_NUMBER " + rowPhone + ": " + numbers[rowPhone]);

									numbersID[rowPhone] = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID));
									
									Log.i(TAG, "PHONE_ID " + rowPhone + ": " + numbersID[rowPhone]);
									
									// The row index and the cursor advance together, so the index
									// never passes getCount minus 1.
									rowPhone ++;
									phoneCursor.moveToNext();
								}
					    	}
					    }
					    else{
					    	Log.w(TAG, "No phone results");
					    	//mostrar mensaje de que no tiene telefono
					    	Toast.makeText(this, getString(R.string.contactHasNoPhones), Toast.LENGTH_SHORT).show();
					    }
				    }
				    else if (tipoContactoElegido == 1){
				    	if (emailCursor.getCount() > 0){
					    	CharSequence[] emails = new CharSequence[emailCursor.getCount()];
					    	CharSequence[] emailsID = new CharSequence[emailCursor.getCount()];
	
					    	
					    	int rowEmail = 0;
					    	
					    	if (emailCursor.moveToFirst()) {
								while (emailCursor.isAfterLast() == false) {
							    	//move each CharSequence to the array, with a label for the email type and the actual email
							    	//get TYPE and DATA
									String email = (String) ContactsContract.CommonDataKinds.Email.getTypeLabel(this.getResources(), emailCursor.getInt(emailType),"");
							    	// Same "label: value" form as phones, built from the email
							    	// TYPE and address.
							    	email += ": " + emailCursor.getString(emailIdx);
							    	emails[rowEmail] = email;
							    	items[rowEmail] = new Item((String) emails[rowEmail],R.drawable.email_icon48_red);
							    
							    	Log.i(TAG, "EMAIL " + rowEmail + ": " + emails[rowEmail]);
							    	
							    	emailsID[rowEmail] = emailCursor.getString(emailCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email._ID));
							    
							    	Log.i(TAG, "EMAIL_ID " + rowEmail + ": " + emailsID[rowEmail]);
							    	
							    	rowEmail ++;
							    	emailCursor.moveToNext();
					    		}
					    	}
				    	} //and if
				    	else{
				    		Log.w(TAG, "No email results");
				    		//mostrar mensaje que no tiene email agregados
				    		Toast.makeText(this, getString(R.string.contactHasNoEmail), Toast.LENGTH_SHORT).show();
				    	}
				    }
				    else if (tipoContactoElegido == 2){
				    	// rowXMPP is shared by the IM loop and the email loop below, so emails are
				    	// written after the last IM.
				    	int rowXMPP = 0;
				    	if (imCursor.getCount() > 0){
					    	Log.i(TAG, "El contacto tiene al menos un IM");
					    	CharSequence[] ims = new CharSequence[imCursor.getCount()];
					    	CharSequence[] imsID = new CharSequence[imCursor.getCount()];
					    	
					    	
					    	int rowIM = 0;
					    	
					    	if (imCursor.moveToFirst()) {
								while (imCursor.isAfterLast() == false) {
							    	//move each CharSequence to the array, with a label for the IM type and the actual IM
									String im = (String) ContactsContract.CommonDataKinds.Im.getTypeLabel(this.getResources(), imCursor.getInt(imType),"");
							    	im += ": " + imCursor.getString(imIdx);
							    	ims[rowIM] = im;
							    	// Written at rowXMPP rather than rowIM; both are equal in this
							    	// loop, but only rowXMPP carries on into the email loop.
							    	items[rowXMPP] = new Item((String) ims[rowIM],R.drawable.gtalk_icon48_red);
									
							    	Log.i(TAG, "IM " + rowIM + ": " + ims[rowIM]);

							    	imsID[rowIM] = imCursor.getString(imCursor.getColumnIndex(ContactsContract.CommonDataKinds.Im._ID));

							    	Log.i(TAG, "IM_ID " + rowIM + ": " + imsID[rowIM]);
									
									rowIM ++;
									rowXMPP ++;
									imCursor.moveToNext();
								}
					    	}
				    	}
				    	else{
				    		Log.w(TAG, "No IM results");
				    	}
				    	
				    	//do the same with emails
				    	if (emailCursor.getCount() > 0){
					    	CharSequence[] emails = new CharSequence[emailCursor.getCount()];
					    	CharSequence[] emailsID = new CharSequence[emailCursor.getCount()];
	
					    	
					    	int rowEmail = 0;
					    	
					    	if (emailCursor.moveToFirst()) {
								while (emailCursor.isAfterLast() == false) {
							    	//move each CharSequence to the array, with a label for the email type and the actual email
							    	//get TYPE and DATA
									String email = (String) ContactsContract.CommonDataKinds.Email.getTypeLabel(this.getResources(), emailCursor.getInt(emailType),"");
							    	email += ": " + emailCursor.getString(emailIdx);
							    	emails[rowEmail] = email;
							    	items[rowXMPP] = new Item((String) emails[rowEmail],R.drawable.email_icon48_red);
							    
							    	Log.i(TAG, "EMAIL " + rowEmail + ": " + emails[rowEmail]);
							    	
							    	emailsID[rowEmail] = emailCursor.getString(emailCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email._ID));
							    
							    	Log.i(TAG, "EMAIL_ID " + rowEmail + ": " + emailsID[rowEmail]);
							    	
							    	rowEmail ++;
							    	rowXMPP ++;
							    	emailCursor.moveToNext();
					    		}
					    	}
				    	} //and if
				    	else{
				    		Log.w(TAG, "No email results");
				    	}
				    	//and if there's no IM OR email, show Toast
				    	if (!imCursor.moveToFirst() && !emailCursor.moveToFirst()){
					    	//that contact has no XMPP methods
				    		Toast.makeText(this, getString(R.string.contactHasNoXMPP), Toast.LENGTH_SHORT).show();
				    	}
				    }
				    
				    // All needed text has been copied into items, so the cursors are closed before
				    // the dialog is shown.
				    nameCursor.close();
				    phoneCursor.close();
				    emailCursor.close();
				    imCursor.close();

				    //configuración de dialog que soporta íconos
				    
				    final Item[] finalItems = items;
					
					ListAdapter adapter = new ArrayAdapter<Item>(
						this, 
						android.R.layout.select_dialog_item, 
						android.R.id.text1, 
						finalItems){
						public View getView(int position, View convertView, ViewGroup parent) {
							//User super class to create the View
							View v = super.getView(position, convertView, parent);
							TextView tv = (TextView)v.findViewById(android.R.id.text1);

							//Put the image on the TextView
							tv.setCompoundDrawablesWithIntrinsicBounds(finalItems[position].icon, 0, 0, 0);

							//Add margin between image and text (support various screen densities)
							int dp5 = (int) (5 * getResources().getDisplayMetrics().density + 0.5f);
							tv.setCompoundDrawablePadding(dp5);
							return v;
						}
					};
				    
				    
				    /* Selecting among the available options */
				    if (items.length > 0){
						new AlertDialog.Builder(this)
						.setTitle(R.string.select_contact_data)
						.setAdapter(adapter, new DialogInterface.OnClickListener() {
						    public void onClick(DialogInterface dialog, int item) {
						    	// The chosen row's Item is turned to text and stored as
						    	// ContactData.
						    	String contactData = finalItems[item].toString();
								
						    	Log.i(TAG, "Contact ID selected: " + id);
						    	Log.i(TAG, "Contact Type selected: " + tipoContactoElegido);
						    	Log.i(TAG, "Contact Data selected: " + contactData);
							    	
							    //enviar id, name, tipo elegido y data
								agregarContactoAsyncTask = new AgregarContactoAsyncTask();
								// The argument order id, name, type, data must match the indices
								// read in doInBackground; the type goes as a string and is parsed
								// back there.
								agregarContactoAsyncTask.execute(id, cName, String.valueOf(tipoContactoElegido), contactData);
						    	
						    	
						    }
						}
					).show();
				    }
					
				break;
			
			}
			
			
		}
		
	}
	
	
	/**
	 * Inserts one contact row off the UI thread, then refreshes the list.
	 */
	private class AgregarContactoAsyncTask extends AsyncTask<String, Void, Void> {
        /**
         * Built with the activity as context when the task is created; onStop can dismiss it
         * through closeDialogs.
         */
        private final ProgressDialog dialog = new ProgressDialog(EditContactsActivity.this);
        
        public void closeDialogs() {
        	if (dialog.isShowing()) {
				dialog.dismiss();
			}
        }
        
        protected void onPreExecute() {
            dialog.setMessage(getApplicationContext().getString(R.string.addingContactProgressDialog));
            dialog.show();
        }
 
        protected Void doInBackground(final String... args) {
			// args[0], the address-book id, is only logged; the insert stores name, type and data.
			String cID = args[0];
			String cName = args[1];
			String cType = args[2];
			String cData = args[3];
			
			Log.i(TAG, "Guardando en BD el tupla: " + cID + " | " + cName + " | " + cType + " | " + cData);
			
			// For SMS rows, spaces are removed from the number while the label is kept.
			if (Integer.parseInt(cType) == 0){
				//si es para un celular hay que limpiar
				//dejarle sólo los números que están después del ":"
				String contactNumber = cData.split(": ")[1];
				String contactNumberType = cData.split(": ")[0];
				contactNumber = contactNumber.replace(" ", "");
				
				//tipo: número sin espacios
				cData = contactNumberType + ": " + contactNumber;
			}
			
			//llenar BD
			DatabaseHelper dbHelper = new DatabaseHelper(getApplicationContext());
			SQLiteDatabase db = dbHelper.getWritableDatabase();    
			if(db != null){
				String query = "INSERT INTO Contacts (ContactName, ContactType, " +
						"ContactData) VALUES (?,?,?)";
				
				// Values are bound to the placeholders, indices starting at 1, rather than joined
				// into the SQL text.
				SQLiteStatement stmt  = db.compileStatement(query);
				
				stmt.bindString(1, cName);
				// The type is stored as a number, so it is parsed back from the string passed in.
				stmt.bindLong(2, Integer.parseInt(cType));
				stmt.bindString(3, cData);
				
				stmt.executeInsert();
				db.close();
			}
			
			return null;
		}
 
        protected void onPostExecute(final Void unused) {
	        if (dialog.isShowing()) {
				dialog.dismiss();
			}
	        // Runs on the UI thread after the insert, so the list shows the new row.
	        displayContacts();
        }
    }
	
	
	/**
	 * Removes all rows of Contacts in the background and then reloads the empty list.
	 */
	private class ClearAllContactsAsyncTask extends AsyncTask<Void, Void, Void> {
        private final ProgressDialog dialog = new ProgressDialog(EditContactsActivity.this);
        
        public void closeDialogs() {
        	if (dialog.isShowing()) {
				dialog.dismiss();
			}
        }
        
        protected void onPreExecute() {
            dialog.setMessage(getApplicationContext().getString(R.string.clearAllContactsProgressDialog));
            dialog.show();
        }
 
        protected Void doInBackground(final Void... unused) {
				//attempt the erase
				DatabaseHelper dbHelper = new DatabaseHelper(getApplicationContext());
				SQLiteDatabase db = dbHelper.getWritableDatabase(); 
				// No WHERE clause, so every stored contact is erased.
				db.execSQL("DELETE FROM Contacts");
				db.close();
        
				return null;
        }
 
        protected void onPostExecute(final Void unused) {
            if (dialog.isShowing()) {
				dialog.dismiss();
			}
            displayContacts();
        }
    }
	
	
	/**
	 * Deletes one contact by its _id in the background and then refreshes the list.
	 */
	private class DeleteContactAsyncTask extends AsyncTask<Long, Void, Void> {
        private final ProgressDialog dialog = new ProgressDialog(EditContactsActivity.this);
        
        public void closeDialogs() {
        	if (dialog.isShowing()) {
				dialog.dismiss();
			}
        }
        
        protected void onPreExecute() {
            dialog.setMessage(getApplicationContext().getString(R.string.deletingContactProgressDialog));
            dialog.show();
        }
 
        protected Void doInBackground(final Long... args) {
			Long cID = args[0];
			
			Log.i(TAG, "Eliminando BD el contacto: "+cID);
			
			DatabaseHelper dbHelper = new DatabaseHelper(getApplicationContext());
			SQLiteDatabase db = dbHelper.getWritableDatabase();    
			if(db != null){
				// The id is bound as an argument; a row that no longer exists deletes nothing.
				String where = "_id = ?";
				String[] whereArgs = {String.valueOf(cID)};
				db.delete("Contacts", where, whereArgs);
				db.close();
			}
			
			return null;
        }
 
        protected void onPostExecute(final Void unused) {
	        if (dialog.isShowing()) {
				dialog.dismiss();
			}
	        displayContacts();
        }
    }
	
	
	/**
	 * Queries all contacts in the background, then binds the cursor in onPostExecute; it does the
	 * same work as displayContacts.
	 */
	private class DisplayContactsAsyncTask extends AsyncTask<Void, Void, Void> {
        private final ProgressDialog dialog = new ProgressDialog(EditContactsActivity.this);
        
        public void closeDialogs() {
        	if (dialog.isShowing()) {
				dialog.dismiss();
			}
        }
        
        protected void onPreExecute() {
            dialog.setMessage(getApplicationContext().getString(R.string.displayingContactsProgressDialog));
            dialog.show();
        }
 
        protected Void doInBackground(final Void... unused) {
			//obtener contactos de BD
			DatabaseHelper dbHelper = new DatabaseHelper(getApplicationContext());
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			// The cursor is written to the shared field on the background thread and read by
			// onPostExecute on the UI thread.
			perSOScursor = db.query("Contacts", null, null, null, null, null, null);
			Log.i(TAG,"Number of contacts: " + perSOScursor.getCount());
			db.close();
			
			return null;
        }
 
        protected void onPostExecute(final Void unused) {
	        if (dialog.isShowing()) {
				dialog.dismiss();
			}
	        if (perSOScursor != null){
				// Maps the ContactName and ContactData columns to the row layout's two text views.
				setListAdapter(new ContactsCursorAdapter(getApplicationContext(),
						R.layout.contacts_row_layout2,
						perSOScursor,
						new String[] { "ContactName", "ContactData"},
						new int[] {R.id.contactName, R.id.contactValue}));
			}
			else{
				Log.e(TAG,"Cursor cerrado");
			}
        }
    }
	
	
	/**
	 * Builds the system contact URI by appending cID as the last path segment, then asks the
	 * platform to open it with ACTION_VIEW.
	 */
	protected void showContact(long cID) {
	    Uri contactUri = ContentUris.withAppendedId(
	            ContactsContract.Contacts.CONTENT_URI, cID);
	    //opens a view contact dialog
	    Intent intent = new Intent(Intent.ACTION_VIEW, contactUri);
	    startActivity(intent);
	}
	
	
	/**
	 * The cursor and database are closed here; onResume calls displayContacts, which opens fresh
	 * ones, so the list is valid again after returning.
	 */
	@Override
	protected void onStop(){
		super.onStop();
		Log.i(TAG, "onStop");
		//close cursor
		if (perSOScursor != null)
			perSOScursor.close();
		//close database
		if (db != null)
			db.close();
		
		//close all AsyncTasks dialogs
		if (agregarContactoAsyncTask != null)
			agregarContactoAsyncTask.closeDialogs();
		if (clearAllContactsAsyncTask != null)
			clearAllContactsAsyncTask.closeDialogs();
		if (deleteContactAsyncTask != null)
			deleteContactAsyncTask.closeDialogs();
		if (displayContactsAsyncTask != null)
			displayContactsAsyncTask.closeDialogs();
	}
	
	
	@Override
	protected void onResume(){
		super.onResume();
		
		Log.i(TAG, "onResume");
		
		Intent startLocService = new Intent(getApplicationContext(), LocationServiceWorker.class);
		// FLAG_NO_CREATE makes getService return null rather than create one when no matching
		// PendingIntent exists.
		PendingIntent pendingIntent = PendingIntent.getService(getApplicationContext(), 0, startLocService, PendingIntent.FLAG_NO_CREATE);
		if (pendingIntent != null){
		}
		
		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// When the alarmFired preference is true, StopActivity is started; this method still goes
		// on to load the list and show its toasts.
		if (prefs.getBoolean("alarmFired", false)){
			Log.i(TAG, "Alarma disparada, pediré pass de desactivacion");
			Intent intent = new Intent();
			intent.setClass(EditContactsActivity.this, StopActivity.class);
			startActivity(intent);
		}
		
		// Reloading on every resume also picks up contacts saved by AddManualContactActivity.
		displayContacts();
		
		//check si viene del wizard para mostrar mensaje
		Intent incomingIntent = getIntent();
		Boolean fromWizard = incomingIntent.getBooleanExtra(FROM_WIZARD, false);
		if (fromWizard){
			// The flag is set to false on this activity's intent, so later resumes of the same
			// instance skip the help toast.
			getIntent().putExtra(FROM_WIZARD, false);
			Toast.makeText(this, getString(R.string.editContactsHelp), Toast.LENGTH_LONG).show();
		}
		// Shown on every resume, unlike the help toast above.
		Toast.makeText(this, getString(R.string.pressBackToMenu), Toast.LENGTH_LONG).show();
	}
	
	
	/**
	 * Runs synchronously on the UI thread, unlike the task classes, and is the single place that
	 * rebinds the list after each change.
	 */
	private void displayContacts() {
		//populate contact list on screen
		//obtain all contacts from SQLite and populate the screen using a cursor adapter
			
		//obtener contactos de BD
		DatabaseHelper dbHelper = new DatabaseHelper(getApplicationContext());
		db = dbHelper.getWritableDatabase();    
		// All rows and columns of Contacts; the adapter shows ContactName and ContactData. The list's
		// previous cursor is closed first.
		if (perSOScursor != null) perSOScursor.close();
		perSOScursor = db.query("Contacts", null, null, null, null, null, null);
		
		Log.i(TAG,"Number of contacts: " + perSOScursor.getCount());
		
		
		db.close();
		if (perSOScursor != null){
			setListAdapter(new ContactsCursorAdapter(getApplicationContext(),
					R.layout.contacts_row_layout2,
					perSOScursor,
					new String[] { "ContactName", "ContactData"},
					new int[] {R.id.contactName, R.id.contactValue}));
		}
		else{
			Log.e(TAG,"Cursor cerrado");
		}
	}
	
	
	/**
	 * Walks the running services, with Integer.MAX_VALUE as an effectively unlimited count, and
	 * returns true on the first whose class name equals serviceName exactly.
	 */
	private boolean isMyServiceRunning(String serviceName) {
	    ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	        if (serviceName.equals(service.service.getClassName())) {
	            return true;
	        }
	    }
	    return false;
	}
	
}
