package com.fg.persoslite;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

public class ContactsCursorAdapter extends SimpleCursorAdapter {

	private static final String TAG = "MobSOS - ContactsCursorAdapter";

	private Context context;
	private Cursor c;

	public ContactsCursorAdapter(Context context, int layout, Cursor c,
			String[] from, int[] to) {
		super(context, layout, c, from, to);

		this.c = c;
		this.context = context;

	}

	/**
	 * Binds each row by moving the shared cursor, so a cursor without the row at pos fails here.
	 */
	public View getView(int pos, View inView, ViewGroup parent) {
		View v = inView;
		if (v == null) {
			LayoutInflater inflater = (LayoutInflater) this.context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflated with a null parent, so layout parameters from the row XML root are not
			// applied.
			v = inflater.inflate(R.layout.contactos_row_layout, null);

		}

		String number;
		String name;

		this.c.moveToPosition(pos);


		Log.i(TAG,
				"ContactType: "
						+ this.c.getInt(this.c.getColumnIndex("ContactType")));

		// Types 0, 1 and 2 are bound alike, each with its own icon; any other type leaves the
		// recycled view showing its previous row's text.
		if (this.c.getInt(this.c.getColumnIndex("ContactType")) == 0) {

			number = this.c.getString(this.c.getColumnIndex("ContactData"));

			name = this.c.getString(this.c.getColumnIndex("ContactName"));

			TextView contactNameText = (TextView) v.findViewById(R.id.contactName);
			contactNameText.setText(name);

			TextView contactValueText = (TextView) v.findViewById(R.id.contactValue);
			contactValueText.setText(number);
			((ImageView) v.findViewById(R.id.contactIcon)).setImageResource(R.drawable.sms_icon48_red);

		} else if (this.c.getInt(this.c.getColumnIndex("ContactType")) == 1) {

			number = this.c.getString(this.c.getColumnIndex("ContactData"));

			name = this.c.getString(this.c.getColumnIndex("ContactName"));

			TextView contactNameText = (TextView) v.findViewById(R.id.contactName);
			contactNameText.setText(name);

			TextView contactValueText = (TextView) v.findViewById(R.id.contactValue);
			contactValueText.setText(number);
			((ImageView) v.findViewById(R.id.contactIcon)).setImageResource(R.drawable.email_icon48_red);


		} else if (this.c.getInt(this.c.getColumnIndex("ContactType")) == 2) {

			number = this.c.getString(this.c.getColumnIndex("ContactData"));

			name = this.c.getString(this.c.getColumnIndex("ContactName"));

			TextView contactNameText = (TextView) v.findViewById(R.id.contactName);
			contactNameText.setText(name);

			TextView contactValueText = (TextView) v.findViewById(R.id.contactValue);
			contactValueText.setText(number);
			((ImageView) v.findViewById(R.id.contactIcon)).setImageResource(R.drawable.gtalk_icon48_red);


		}

		return v;
	}
}
