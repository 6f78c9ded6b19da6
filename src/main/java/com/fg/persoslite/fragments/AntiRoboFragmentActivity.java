/*
 * Lets the user pick a contact and send that contact's device a remote-activation message, made of
 * a fixed string resource followed by a PIN of at least four characters. A radio choice held in
 * tipoContactoElegido decides the channel. With 0, an SMS goes to a phone number and the number is
 * recorded in a recent-contacts table. With 1, an XMPP chat message is sent using a stored OAuth
 * token and account. The contact picker fills the input field from the chosen contact's phones, or
 * from its IM and email entries, through a selection dialog. Each send runs in an AsyncTask whose
 * progress dialog onStop dismisses, and sends are also written to the app's log provider.
 */
package com.fg.persoslite.fragments;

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
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.Settings;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBarActivity;
import android.telephony.SmsManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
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
 * Implements TextWatcher only so it can register itself on the autocomplete field; all three
 * watcher callbacks are empty.
 */
public class AntiRoboFragmentActivity extends ActionBarActivity implements
		TextWatcher {
	/**
	 * Opened in onCreate and closed in onDestroy; its getAllRecent result feeds the autocomplete
	 * suggestions for phone numbers.
	 */
	private RemoteTrackingRecentDatabaseHelper rtRecentAssistant;
	/**
	 * Snapshot taken once in onCreate, so numbers added by AgregarContactoAsyncTask during this
	 * visit are not suggested until the activity is created again.
	 */
	private String[] recentContacts;

	private static final byte[] SALT = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

	/**
	 * Assigned only when the Android option is chosen; it refers to the same view as
	 * emailEditText.
	 */
	private AutoCompleteTextView myAutoComplete;
	private static final String TAG = "MobSOS - AntiRoboFragmentActivity";
	private RadioButton iPhoneRadioButton;
	private RadioButton androidRadioButton;
	private TextView emailTextView;
	private EditText emailEditText;
	/**
	 * 0 means Android (phone number, SMS) and 1 means iPhone (IM or email, XMPP). It starts at 1
	 * to match the pre-checked iPhone button and is read by the picker result, the selection
	 * dialog and activar.
	 */
	int tipoContactoElegido;
	/**
	 * Display name of the last picked contact, used only for logging.
	 */
	String cName;
	/**
	 * Contact id from the picker Uri; kept as a field because the selection dialog's click handler
	 * logs it after onActivityResult has returned.
	 */
	String id;
	/**
	 * These task fields are held so onStop can dismiss their progress dialogs; each is replaced by
	 * a new task on every send.
	 */
	private SMSAsyncTask smsAsyncTask;
	private XMPPAsyncTask xmppAsyncTask;
	private AgregarContactoAsyncTask agregarContactoAsyncTask;
	/**
	 * Request code that routes the picker's answer to the matching case in onActivityResult.
	 */
	private static final int CONTACT_PICKER_RESULT = 1002;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.anti_robo_fragment_activity);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// The helper is opened before getAllRecent is read and stays open for the activity's whole
		// life.
		rtRecentAssistant = new RemoteTrackingRecentDatabaseHelper(this);
		rtRecentAssistant.openDB();

		recentContacts = rtRecentAssistant.getAllRecent();

		iPhoneRadioButton = (RadioButton) findViewById(R.id.iPhoneRadioButton);
		androidRadioButton = (RadioButton) findViewById(R.id.androidRadioButton);
		// The iPhone option starts selected, so the field behaves as an email input until the user
		// switches.
		iPhoneRadioButton.setChecked(true);
		tipoContactoElegido = 1;
		emailTextView = (TextView) findViewById(R.id.emailTextView);
		emailEditText = (EditText) findViewById(R.id.remoteTrackingClientNumberEditText);

	}

	/**
	 * Layout click handler. The two buttons are kept mutually exclusive by hand: the other button
	 * is set to the opposite state of this one.
	 */
	public void iPhoneRadioButtonClicked(View view) {
		// Is the button now checked?
		boolean checked = ((RadioButton) view).isChecked();
		androidRadioButton.setChecked(!checked);

		// Check which radio button was clicked

		if (checked) {
			emailTextView.setText("Email:");
			tipoContactoElegido = 1;
			// Switches the shared input field to email-style input for an XMPP address.
			emailEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		}
	}

	/**
	 * Layout click handler for the Android option, mirroring the iPhone handler.
	 */
	public void androidRadioButtonClicked(View view) {
		// Is the button now checked?
		boolean checked = ((RadioButton) view).isChecked();
		iPhoneRadioButton.setChecked(!checked);

		// Check which radio button was clicked

		if (checked) {
			emailTextView.setText(getString(R.string.number));
			tipoContactoElegido = 0;
			myAutoComplete = (AutoCompleteTextView) findViewById(R.id.remoteTrackingClientNumberEditText);
			// Each call adds this activity as a watcher again and builds a new adapter from
			// recentContacts; the watcher callbacks are empty, so repeated registration has no
			// visible effect.
			myAutoComplete.addTextChangedListener(this);
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_dropdown_item_1line, recentContacts);
			myAutoComplete.setAdapter(adapter);
			// Phone input type so the keyboard offers digits for the SMS destination.
			emailEditText.setInputType(InputType.TYPE_CLASS_PHONE);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.home_fragment_actions, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every handled case returns true; unknown items fall through to the superclass result.
		boolean result = true;
		Intent intent;
		switch (item.getItemId()) {
		// Handle item selection
		case R.id.action_wizard:
			intent = new Intent();
			intent.setClass(this.getApplicationContext(), WizardActivity.class);
			startActivity(intent);
			break;
		case R.id.action_settings:
			intent = new Intent();
			intent.setClass(this.getApplicationContext(),
					SettingsActivity.class);
			startActivity(intent);
			break;
		case R.id.action_map:
			intent = new Intent();
			intent.setClass(this.getApplicationContext(),
					MobSOSBalloonCustomMap2.class);
			startActivity(intent);
			break;
		case android.R.id.home:
			// The Up arrow enabled in onCreate returns to the parent activity declared for this
			// one.
			NavUtils.navigateUpFromSameTask(this);
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.i(TAG, "onResume");

		// Looks up whether the location service intent is still pending
		PendingIntent pIntent = PendingIntent
				.getService(getApplicationContext(), 0, new Intent(
						getApplicationContext(), LocationServiceWorker.class),
						PendingIntent.FLAG_NO_CREATE);
		if (pIntent != null) {
		}

		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		// alarmFired defaults to false when it was never written; while it is true, every resume
		// opens StopActivity on top of this screen.
		boolean alarmFired = preferences.getBoolean("alarmFired", false);

		if (alarmFired) {
			Log.i(TAG, "Alarma disparada, pediré pass de desactivacion");

			Intent i = new Intent();
			i.setClass(this, StopActivity.class);
			startActivity(i);
		}
	}

	/**
	 * Layout click handler; opens the system contacts picker and expects the answer under
	 * CONTACT_PICKER_RESULT.
	 */
	public void doLaunchContactPicker(View view) {
		Intent contactPickerIntent = new Intent(Intent.ACTION_PICK,
				ContactsContract.Contacts.CONTENT_URI);
		startActivityForResult(contactPickerIntent, CONTACT_PICKER_RESULT);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		Log.e(TAG, "onActivityResult");
		Log.e(TAG, "OS: " + tipoContactoElegido);

		// A cancelled picker returns a non-OK code and only logs a warning, so data is never read
		// in that case.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {

			case CONTACT_PICKER_RESULT:
				Uri result = data.getData();
				Log.i(TAG, "Got a result: " + result.toString());
				// get the contact id from the Uri
				id = result.getLastPathSegment();
				Log.i(TAG, "Se eligió el CONTACT_ID = " + id);
				// query for the contact's display name
				Cursor cursor = getContentResolver().query(
						ContactsContract.Contacts.CONTENT_URI, null,
						ContactsContract.Contacts._ID + "=?",
						new String[] { id }, null);
				// Only the first row is read; if the cursor is empty, cName keeps its value from
				// an earlier pick.
				int nameIdx = -1;
				// let's just get the first; there should only be one
				if (cursor.moveToFirst()) {
					nameIdx = cursor
							.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);

					cName = cursor.getString(nameIdx);
				}
				Log.i(TAG, "Nombre contacto elegido: " + cName);

				// now we have to execute a query to get the contacts info
				Cursor phones = getContentResolver().query(
						Phone.CONTENT_URI,
						null,
						ContactsContract.CommonDataKinds.Phone.CONTACT_ID
								+ " = ?", new String[] { id }, null);
				// All phone rows for the contact; the NUMBER and TYPE column indexes are looked up
				// once and reused inside the loop.
				int phoneIdx = phones
						.getColumnIndex(Phone.NUMBER);
				int phoneIdx_Type = phones
						.getColumnIndex(Phone.TYPE);

				// Email rows for the contact, used only for the iPhone option.
				Cursor emails = getContentResolver().query(
						Email.CONTENT_URI,
						null,
						Email.CONTACT_ID + " = ?",
						new String[] { id },
						null);
				int emailIdx = emails
						.getColumnIndex(Email.DATA);
				int emailIdx_Type = emails
						.getColumnIndex(Email.TYPE);

				// IM entries are stored in the generic data table
				Cursor imCursor = getContentResolver().query(
					ContactsContract.Data.CONTENT_URI,
					null,
					ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?",
					new String[]{id, Im.CONTENT_ITEM_TYPE},
					null);
				// IM rows come from the generic Data table filtered by contact id and the IM MIME
				// type, so one query covers all IM protocols.
				int imIdx_Type = imCursor.getColumnIndex(Im.TYPE);
				int imIdx = imCursor.getColumnIndex(ContactsContract.CommonDataKinds.Im.DATA);

				Item[] items;

				// Let's build the final array
				if (tipoContactoElegido == 0) {
					// Array sizing: Android gets one slot per phone, while iPhone gets IM count
					// plus email count. For example, 2 IMs and 1 email give 3 slots, filled in
					// that order by a shared index.
					items = new Item[phones.getCount()];
				} else if (tipoContactoElegido == 1) {
					items = new Item[imCursor.getCount() + emails.getCount()];
				} else {
					items = null;
				}

				// ----- Let's get all phones or email according to the selected
				// OS
				if (tipoContactoElegido == 0) { // android
					if (phones.getCount() > 0) {
						Log.i(TAG, "El contacto elegido tiene al menos un teléfono");
						CharSequence[] numbers = new CharSequence[phones.getCount()];
						CharSequence[] numbersID = new CharSequence[phones.getCount()];
						int i = 0;
						if (phones.moveToFirst()) {
							while (!phones.isAfterLast()) {
								// getTypeLabel maps the stored type code to a localized label; the
								// empty string is the label used for custom types.
								CharSequence type = ContactsContract.CommonDataKinds.Phone
										.getTypeLabel(
												getResources(),
												phones.getInt(phoneIdx_Type),
												"");
								// Entries are formatted as "label: value"; the selection dialog
								// later splits on ": " to recover the value.
								numbers[i] = type + ": "
										+ phones.getString(phoneIdx);
								items[i] = new Item(numbers[i].toString(),
										R.drawable.sms_icon48_red);

								Log.i(TAG, "PHONE_NUMBER " + i + ": "
										+ numbers[i]);

								// For ID
								numbersID[i] = phones.getString(phones
										.getColumnIndex(Phone._ID));
								Log.i(TAG, "PHONE_ID " + i + ": "
										+ numbersID[i]);

								i++;
								phones.moveToNext();
							}
						}

					} else {
						Log.w(TAG, "No phone results");
						Toast.makeText(this,
								getString(R.string.contactHasNoPhones),
								Toast.LENGTH_SHORT).show();
					}

				} else if (tipoContactoElegido == 1) { // iphone
					// i indexes items across both the IM loop and the email loop, so emails land
					// after IMs; j restarts in each loop for the local arrays.
					int i = 0;

					if (imCursor.getCount() > 0) {
						Log.i(TAG, "El contacto tiene al menos un IM");
						CharSequence[] ims = new CharSequence[imCursor.getCount()];
						CharSequence[] imsID = new CharSequence[imCursor.getCount()];
						int j = 0;

						if (imCursor.moveToFirst()) {
							while (!imCursor.isAfterLast()) {
								CharSequence type = ContactsContract.CommonDataKinds.Im
										.getTypeLabel(getResources(),
												imCursor.getInt(imIdx_Type), "");
								// Im.DATA holds the IM address, which is shown with the chat icon.
								ims[j] = type + ": " + imCursor.getString(imIdx);

								items[i] = new Item(ims[j].toString(),
										R.drawable.gtalk_icon48_red);

								Log.i(TAG, "IM " + j + ": " + ims[j]);

								// For ID
								imsID[j] = imCursor.getString(imCursor.getColumnIndex(Im._ID));
								Log.i(TAG, "IM_ID " + j + ": " + imsID[j]);

								j++;
								i++;
								imCursor.moveToNext();
							}
						}

					} else {
						Log.w(TAG, "No IM results");
					}

					// Lets show the emails too
					if (emails.getCount() > 0) {
						CharSequence[] emailEntries = new CharSequence[emails.getCount()];
						CharSequence[] emailsID = new CharSequence[emails.getCount()];

						int j = 0;

						if (emails.moveToFirst()) {
							while (!emails.isAfterLast()) {
								CharSequence type = ContactsContract.CommonDataKinds.Email
										.getTypeLabel(getResources(),
												emails.getInt(emailIdx_Type), "");
								emailEntries[j] = type + ": " + emails.getString(emailIdx);

								items[i] = new Item(emailEntries[j].toString(),
										R.drawable.email_icon48_red);

								Log.i(TAG, "EMAIL " + j + ": " + emailEntries[j]);

								// For ID
								emailsID[j] = emails.getString(emails.getColumnIndex(Email._ID));
								Log.i(TAG, "EMAIL_ID " + j + ": " + emailsID[j]);

								j++;
								i++;
								emails.moveToNext();
							}
						}

					} else {
						Log.w(TAG, "No email results");
					}

					// moveToFirst returns false on an empty cursor, so this toast appears only
					// when the contact has neither IM nor email entries.
					if (!imCursor.moveToFirst() && !emails.moveToFirst()) {
						Toast.makeText(this,
								getString(R.string.contactHasNoXMPP),
								Toast.LENGTH_SHORT).show();
					}
				}
				cursor.close();
				phones.close();
				emails.close();
				imCursor.close();
				// Final copy so the anonymous adapter and click listener can still reach the items
				// after this method returns.
				final Item[] finalItems = items;

				// The ArrayAdapter renders each Item as text in text1; getView adds the item's
				// icon to the left of that text.
				ListAdapter adapter = new ArrayAdapter<Item>(this,
						android.R.layout.select_dialog_item,
						android.R.id.text1, items) {
					@Override
					public View getView(int position, View convertView,
							ViewGroup parent) {
						// User super class to create the View
						View v = super.getView(position, convertView, parent);
						TextView tv = (TextView) v
								.findViewById(android.R.id.text1);

						// Put the icon on the left side of the TextView
						tv.setCompoundDrawablesWithIntrinsicBounds(finalItems[position].icon, 0, 0, 0);

						// Add margin between image and text (support various
						// screen densities)
						int dp5 = (int) (5 * getResources()
								.getDisplayMetrics().density + 0.5f);
						tv.setCompoundDrawablePadding(dp5);

						return v;
					}
				};

				// The chooser opens only when the contact has at least one entry for the chosen
				// channel.
				if (items.length > 0) {
					new AlertDialog.Builder(this)
							.setTitle(R.string.select_contact_data)
							.setAdapter(adapter,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int item) {
											// The chosen entry's text is split on ": " and element
											// 1 is written to a field; for example, "Mobile: 555
											// 0101" yields "555 0101".
											String contactData = finalItems[item]
													.toString();

											Log.i(TAG,
													"Contact ID selected: "
															+ id);
											Log.i(TAG,
													"Contact Type selected: "
															+ tipoContactoElegido);
											Log.i(TAG,
													"Contact Data selected: "
															+ contactData);

											// Both picks fill the number field, which the send reads.
											if (tipoContactoElegido == 0) {
												// Is a cellphone
												EditText contactNumberEditText = (EditText) findViewById(R.id.remoteTrackingClientNumberEditText);
												contactNumberEditText
														.setText(contactData
																.split(": ")[1]);
											} else { // Is an XMPP address
												EditText contactEmailEditText = (EditText) findViewById(R.id.remoteTrackingClientNumberEditText);
												contactEmailEditText
														.setText(contactData
																.split(": ")[1]);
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
	 * Send button handler. The contact field and the PIN must both be non-empty and the PIN at
	 * least four characters before any task starts; for example, "123" is rejected with a toast.
	 */
	public void activar(View view) {
		EditText remoteTrackingClientDataEditText = (EditText) findViewById(R.id.remoteTrackingClientNumberEditText);
		EditText remoteTrackingClientPinEditText = (EditText) findViewById(R.id.remoteTrackingClientPinEditText);

		if (!remoteTrackingClientDataEditText.getText().toString()
				.contentEquals("")
				&& !remoteTrackingClientPinEditText.getText().toString()
						.contentEquals("")) {
			if (remoteTrackingClientPinEditText.getText().toString().length() < 4) {
				Toast.makeText(
						getApplicationContext(),
						getApplicationContext().getString(
								R.string.deactivationPinTooShort),
						Toast.LENGTH_LONG).show();
			} else { // PIN OK
				// SMS path: the send task and the task that stores the number among recent
				// contacts are started together as separate tasks.
				if (tipoContactoElegido == 0) {
					// Enviar por SMS
					smsAsyncTask = new SMSAsyncTask();
					smsAsyncTask.execute();

					// Agregar a la lista de recientes
					agregarContactoAsyncTask = new AgregarContactoAsyncTask();
					agregarContactoAsyncTask
							.execute(remoteTrackingClientDataEditText.getText()
									.toString());
				} else { // XMPP
					String deviceId = Settings.Secure.getString(
							getApplicationContext().getContentResolver(),
							Settings.Secure.ANDROID_ID);

					PreferenceObfuscator prefObfuscator = new PreferenceObfuscator(
							PreferenceManager
									.getDefaultSharedPreferences(getApplicationContext()),
							new AESObfuscator(SALT, getApplicationContext()
									.getPackageName(), deviceId));

					// Get-Preferences
					String oauthToken = prefObfuscator.getString("gtalkOauthToken", null);
					String user = prefObfuscator.getString("gtalkAccount", null);

					if (oauthToken != null && user != null) {
						xmppAsyncTask = new XMPPAsyncTask();
						xmppAsyncTask.execute();
					} else { // Please set token first!
						Toast.makeText(
								getApplicationContext(),
								getApplicationContext().getString(
										R.string.setGtalkTokenFirst),
								Toast.LENGTH_LONG).show();
					}

				}
			}

		} else {
			Toast.makeText(
					getApplicationContext(),
					getApplicationContext().getString(
							R.string.fieldsCannotBeEmpty), Toast.LENGTH_LONG)
					.show();
		}
	}

	/**
	 * Closes the screen without sending.
	 */
	public void cancel(View view) {

		finish();
	}

	@Override
	protected void onStop() {
		// Dismisses any progress dialog still showing so it is not left on a stopped activity; the
		// tasks themselves are not cancelled.
		super.onStop();
		Log.i(TAG, "onStop");

		if (smsAsyncTask != null) {
			smsAsyncTask.closeDialogs();
		}

		if (xmppAsyncTask != null) {
			xmppAsyncTask.closeDialogs();
		}
		
		if (agregarContactoAsyncTask != null) {
			agregarContactoAsyncTask.closeDialogs();
		}
	}

	@Override
	public void onDestroy() {
		// Closes the helper opened in onCreate; the background task below opens its own helper
		// instance.
		super.onDestroy();
		if (rtRecentAssistant != null) {
			rtRecentAssistant.close();
		}
	}

	/**
	 * Adds a phone number to the Contacts table of the recent-contacts database in the background,
	 * with a progress dialog shown meanwhile.
	 */
	private class AgregarContactoAsyncTask extends AsyncTask<String, Void, Void> {
		private final ProgressDialog dialog = new ProgressDialog(
				AntiRoboFragmentActivity.this);

		public void closeDialogs() {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
		}

		protected void onPreExecute() {
			this.dialog.setMessage(getApplicationContext().getString(
					R.string.addingContactProgressDialog));
			this.dialog.show();
		}

		protected void onPostExecute(final Void unused) {
			if (this.dialog.isShowing()) {
				this.dialog.dismiss();
			}
		}

		// Stores the contact in the recent contacts database unless already there
		protected Void doInBackground(final String... params) {
			// Only the first argument is used; activar passes the raw text of the number field.
			String cData = params[0];
			Log.i(TAG, "Guardando en BD el tupla: " + cData);

			RemoteTrackingRecentDatabaseHelper dbHelper = new RemoteTrackingRecentDatabaseHelper(
					getApplicationContext());
			// A separate helper and writable handle are opened on the worker thread, and the
			// handle is closed before returning.
			SQLiteDatabase db = dbHelper.getWritableDatabase();

			if (db != null) {
				String where = "ContactData= ?";
				String[] whereArgs = { cData };

				// Duplicate check: an exact ContactData match skips the insert, so each number is
				// stored at most once.
				Cursor duplicate = db.query("Contacts", null, where, whereArgs, null, null,
						null);
				if (duplicate.getCount() > 0) {
					Log.e(TAG, "No agregar\u00e9 nro pq ya esta en la DB");
				} else {
					// The bound argument keeps the number out of the SQL text.
					db.execSQL("INSERT INTO Contacts (ContactData) VALUES (?)",
							new Object[] { cData });
				}
				duplicate.close();
				db.close();
			}
			return null;
		}
	}

	/**
	 * Sends the activation SMS. The number and PIN are read from the fields in onPreExecute on the
	 * UI thread, because doInBackground runs on a worker thread.
	 */
	private class SMSAsyncTask extends AsyncTask<Void, Void, String> {
		private final ProgressDialog dialog = new ProgressDialog(
				AntiRoboFragmentActivity.this);
		private String remoteTrackingServerNumber;
		private String remoteTrackingServerPin;
		/**
		 * onPostExecute shows the error dialog when this equals 1 and the success dialog
		 * otherwise.
		 */
		private int failed = 0;

		public void closeDialogs() {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
		}

		// can use UI thread here
		protected void onPreExecute() {
			this.dialog.setMessage(getApplicationContext().getString(
					R.string.remoteTrackingSendingSMSProgressDialog));
			this.dialog.show();
			EditText remoteTrackingServerNumberEditText = (EditText) findViewById(R.id.remoteTrackingClientNumberEditText);
			EditText remoteTrackingServerPinEditText = (EditText) findViewById(R.id.remoteTrackingClientPinEditText);
			this.remoteTrackingServerNumber = remoteTrackingServerNumberEditText
					.getText().toString();
			this.remoteTrackingServerPin = remoteTrackingServerPinEditText
					.getText().toString();

		}

		protected void onPostExecute(final String error) {
			if (this.dialog.isShowing()) {
				this.dialog.dismiss();
			}

			if (this.failed == 1) {
				// Mostrar error

				AlertDialog.Builder builder = new AlertDialog.Builder(
						AntiRoboFragmentActivity.this);
				builder.setMessage(error)
						.setCancelable(false)
						.setPositiveButton(
								getApplicationContext().getString(
										android.R.string.ok),
								new DialogInterface.OnClickListener() {
									public void onClick(
											final DialogInterface dialog,
											final int id) {
										dialog.dismiss();
									}
								});
				// The isFinishing guard keeps a dialog from being shown on an activity that is
				// already closing.
				if (!AntiRoboFragmentActivity.this.isFinishing()) {
					builder.show();
				}

			} else {

				AlertDialog.Builder builder = new AlertDialog.Builder(
						AntiRoboFragmentActivity.this);
				builder.setMessage(
						getApplicationContext().getString(
								R.string.remoteTrackingSMSSuccesfullyTested))
						.setCancelable(false)
						.setPositiveButton(
								getApplicationContext().getString(
										android.R.string.ok),
								new DialogInterface.OnClickListener() {
									public void onClick(
											final DialogInterface dialog,
											final int id) {
										dialog.dismiss();
										// On success, the screen closes once the user confirms.
										AntiRoboFragmentActivity.this.finish();
									}
								});
				if (!AntiRoboFragmentActivity.this.isFinishing()) {
					builder.show();
				}
			}
		}

		// automatically done on worker thread (separate from UI thread)
		protected String doInBackground(final Void... args) {

			/*
			 * Enviar SMS
			 */

			SmsManager smsManager = SmsManager.getDefault();

			// The body is the remoteActivationSMSPrefix string followed directly by the PIN with
			// no separator. The null intents mean no sent or delivery callback is received.
			smsManager
					.sendTextMessage(
							this.remoteTrackingServerNumber,
							null,
							getApplicationContext().getString(
									R.string.remoteActivationSMSPrefix)
									+ this.remoteTrackingServerPin, null, null);
			// Records the send in the app log as the logRAsent text plus the destination number.
			writeLog(getApplicationContext().getString(R.string.logRAsent)
					+ " " + this.remoteTrackingServerNumber);

			return null;
		}
	}

	/**
	 * Sends the same activation text over XMPP chat. failed and invalidContact are 0/1 flags;
	 * onPostExecute reads failed and the returned string to pick its dialog.
	 */
	private class XMPPAsyncTask extends AsyncTask<String, Void, String> {
		private volatile int invalidContact = 0, failed = 0;
		private String remoteTrackingServerEmail, xmppFailedContact,
				remoteTrackingServerPin;

		public ProgressDialog dialog = new ProgressDialog(
				AntiRoboFragmentActivity.this);

		public void closeDialogs() {
			if (dialog.isShowing())
				dialog.dismiss();
			return;
		}

		protected void onPreExecute() {
			this.dialog.setMessage(getApplicationContext().getString(
					R.string.remoteTrackingSendingSMSProgressDialog));
			this.dialog.show();
			EditText remoteTrackingServerEmailEditText = (EditText) findViewById(R.id.remoteTrackingClientNumberEditText);
			EditText remoteTrackingServerPinEditText = (EditText) findViewById(R.id.remoteTrackingClientPinEditText);
			// Reads the same number field as the SMS task; for the iPhone option, it holds the
			// XMPP address.
			this.remoteTrackingServerEmail = remoteTrackingServerEmailEditText
					.getText().toString();
			this.remoteTrackingServerPin = remoteTrackingServerPinEditText
					.getText().toString();
		}

		protected void onPostExecute(final String error) {
			if (this.dialog.isShowing())
				this.dialog.dismiss();

			String realError;

			// Raw exception text is swapped for a resource message when it contains a known
			// phrase; unmatched text is shown as is.
			if (this.failed == 1 && error != null) {
				realError = error;

				// Show more descriptive error messages
				if (realError.contains("authentication failed"))
					realError = getApplicationContext().getString(
							R.string.xmppAuthenticationFailed);

				if (realError.contains("Could not connect"))
					realError = getApplicationContext().getString(
							R.string.xmppConnectionFailed);

				if (realError.contains("Error connecting"))
					realError = getApplicationContext().getString(
							R.string.xmppConnectionFailed);

				AlertDialog.Builder builder = new AlertDialog.Builder(
						AntiRoboFragmentActivity.this);
				builder.setMessage(realError)
						.setCancelable(false)
						.setPositiveButton(
								getApplicationContext().getString(
										android.R.string.ok),
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int id) {
										dialog.dismiss();
									}
								});
				if (!AntiRoboFragmentActivity.this.isFinishing()) {
					builder.show();
				}
			} else {
				// Message sent
				AlertDialog.Builder builder = new AlertDialog.Builder(
						AntiRoboFragmentActivity.this);
				builder.setMessage(
						getApplicationContext().getString(
								R.string.remoteTrackingSMSSuccesfullyTested))
						.setCancelable(false)
						.setPositiveButton(
								getApplicationContext().getString(
										android.R.string.ok),
								new DialogInterface.OnClickListener() {
									public void onClick(
											final DialogInterface dialog,
											final int id) {
										dialog.dismiss();
										AntiRoboFragmentActivity.this.finish();
									}
								});
				if (!AntiRoboFragmentActivity.this.isFinishing()) {
					builder.show();
				}
			}
		}

		/**
		 * Runs on the worker thread: refresh the token, read credentials, connect, log in, open a
		 * chat, send, then inspect the flags.
		 */
		protected String doInBackground(final String... params) {
			// MobSOS - Send Gtalk message

			Log.i(TAG, "Will send XMPP message to: "
					+ remoteTrackingServerEmail);

			String deviceId = Settings.Secure.getString(
					getApplicationContext().getContentResolver(),
					Settings.Secure.ANDROID_ID);

			PreferenceObfuscator prefObfuscator = new PreferenceObfuscator(
					PreferenceManager
							.getDefaultSharedPreferences(getApplicationContext()),
					new AESObfuscator(SALT, getApplicationContext()
							.getPackageName(), deviceId));

			// Get new token
			GtalkOauthTokenHelper tokenHelper = new GtalkOauthTokenHelper();
			// The refresh runs before the token is read below, so login uses whatever value is
			// stored after it.
			tokenHelper.updateToken(getApplicationContext());

			// Get-Preferences
			String oauthToken = prefObfuscator.getString("gtalkOauthToken", null);
			String user = prefObfuscator.getString("gtalkAccount", null);

			// Fixed host, port 5222 and service name, with compression and SASL enabled.
			ConnectionConfiguration conConf = new ConnectionConfiguration(
					"talk.google.com", 5222, "gmail.com");
			conConf.setCompressionEnabled(true);
			conConf.setSASLAuthenticationEnabled(true);

			final XMPPConnection xmpp = new XMPPConnection(conConf);

			// Registers X-OAUTH2 with SASLGTalkOauthMechanism and places it at index 0, first in
			// preference order, so login offers the token through that mechanism first.
			SASLAuthentication.registerSASLMechanism("X-OAUTH2",
					SASLGTalkOauthMechanism.class);
			SASLAuthentication.supportSASLMechanism("X-OAUTH2", 0);

			/* Connect to Google-Talk */
			try {
				Log.i(TAG, "XMPP - Conectando a " + user);

				// Connect and login failures both set failed and return the exception message,
				// which onPostExecute maps to friendlier text.
				xmpp.connect();
				xmpp.login(user, oauthToken);
			} catch (final XMPPException e) {
				Log.e(TAG, "Failed to connect to " + xmpp.getHost());
				e.printStackTrace();
				this.failed = 1;
				xmpp.disconnect();
				return e.toString();
			}

			/* Send to clients */
			ChatManager chatmanager = xmpp.getChatManager();
			// The listener treats any message arriving on this chat as a sign of an invalid
			// contact, setting both flags and recording the address for the error text.
			final Chat newChat = chatmanager.createChat(
					this.remoteTrackingServerEmail, new MessageListener() {
						@Override
						public void processMessage(Chat chat,
								Message message) {
							Log.w(TAG, "Got:" + message.getBody());
							failed = 1;
							invalidContact = 1;
							xmppFailedContact = remoteTrackingServerEmail;
						}
					});

			String errorMsg = null;

			// The message is sent only while still connected; a send failure returns its exception
			// message.
			if (xmpp.isConnected()) {
				try {
					newChat.sendMessage(getApplicationContext().getString(
							R.string.remoteActivationSMSPrefix)
							+ this.remoteTrackingServerPin);

					writeLog(getApplicationContext().getString(
							R.string.logRAsent)
							+ " " + this.remoteTrackingServerEmail);
					Log.i(TAG, "XMPP - Enviando mensaje a  "
							+ this.remoteTrackingServerEmail);
				} catch (final XMPPException e) {
					Log.e(TAG, "couldn't send:" + e.toString());
					this.failed = 1;
					xmpp.disconnect();
					return e.toString();
				}
			} else {
				// The connection dropped after login: nothing was sent
				this.failed = 1;
				return getApplicationContext().getString(R.string.xmppConnectionFailed);
			}

			// This is checked right after sending, so only a reply that has already arrived by now
			// marks the contact invalid. In that case, the returned text wraps the address in the
			// pre and post resources.
			if (this.invalidContact == 1) {
				this.failed = 1;
				errorMsg = getApplicationContext().getString(
						R.string.xmppInvalidContactPre)
						+ this.xmppFailedContact
						+ getApplicationContext().getString(
								R.string.xmppInvalidContactPost);
			}

			// null on success; onPostExecute then shows the success dialog, even if a reply that
			// came after the check has set failed since.
			xmpp.disconnect();
			return errorMsg;
		}
	}

	/**
	 * Required by TextWatcher; edits trigger no reaction.
	 */
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	@Override
	public void afterTextChanged(Editable s) {

	}

	/**
	 * Inserts one row, with the text under the "Log" column, through LogContentProvider.
	 */
	private void writeLog(String mLog) {
		// This is for writing to logs:
		ContentValues mLogValues = new ContentValues(); // Writing log
		mLogValues.put("Log", mLog);

		getApplicationContext().getContentResolver().insert(
				LogContentProvider.CONTENT_URI, mLogValues);
	}
}
