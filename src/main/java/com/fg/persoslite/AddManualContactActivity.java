package com.fg.persoslite;

import android.app.Activity;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

/**
 * Adds an alert contact typed by hand. The int extra CONTACT_TYPE gives its type (0 SMS, 1 e-mail,
 * 2 chat); the row is stored as the phone-book path stores it, "<label>: <value>".
 */
public class AddManualContactActivity extends Activity {

	private static final String TAG = "MobSOS - AddManualContactActivity";
	private int contactType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_manual_contact);
		contactType = getIntent().getIntExtra(EditContactsActivity.CONTACT_TYPE, 0);
		((EditText) findViewById(R.id.contactDataEditText)).setHint(getString(
				contactType == 0 ? R.string.contactTypeSMS : contactType == 1 ? R.string.contactTypeEmail : R.string.contactTypeXMPP));
	}

	public void save(View view) {
		String name = ((EditText) findViewById(R.id.contactNameEditText)).getText().toString().trim();
		String value = ((EditText) findViewById(R.id.contactDataEditText)).getText().toString().trim();
		if (contactType == 0) {
			value = value.replace(" ", "");
		}
		if (name.length() == 0 || value.length() == 0) {
			Toast.makeText(this, getString(R.string.fieldsCannotBeEmpty), Toast.LENGTH_SHORT).show();
			return;
		}
		Log.i(TAG, "Guardando contacto manual: " + name + " | " + contactType + " | " + value);
		ContentValues row = new ContentValues();
		row.put(DatabaseHelper.colName, name);
		row.put(DatabaseHelper.colType, contactType);
		row.put(DatabaseHelper.colData, getString(R.string.manual) + ": " + value);
		SQLiteDatabase db = new DatabaseHelper(getApplicationContext()).getWritableDatabase();
		db.insert(DatabaseHelper.contactsTable, null, row);
		db.close();
		finish();
	}

	public void cancel(View view) {
		finish();
	}
}
