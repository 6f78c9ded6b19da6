package com.fg.persoslite;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.List;

/** The phone book for tests: contacts with their numbers, e-mails and chat addresses. */
public class FakeContacts extends ContentProvider {

	static final List<Object[]> people = new ArrayList<Object[]>();
	static final List<Object[]> phones = new ArrayList<Object[]>();
	static final List<Object[]> emails = new ArrayList<Object[]>();
	static final List<Object[]> ims = new ArrayList<Object[]>();

	static void clear() {
		people.clear();
		phones.clear();
		emails.clear();
		ims.clear();
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
		String path = uri.getPath();
		List<Object[]> rows;
		String[] columns;
		if (path.startsWith("/data/phones") || path.startsWith("/phone_lookup")) {
			rows = phones;
			columns = new String[] { "_id", "contact_id", "data1", "data2", "display_name" };
		} else if (path.startsWith("/data/emails")) {
			rows = emails;
			columns = new String[] { "_id", "contact_id", "data1", "data2", "display_name" };
		} else if (path.startsWith("/data")) {
			rows = ims;
			columns = new String[] { "_id", "contact_id", "data1", "data2", "display_name" };
		} else {
			rows = people;
			columns = new String[] { "_id", "display_name" };
		}
		MatrixCursor c = new MatrixCursor(projection != null ? projection : columns);
		for (Object[] row : rows) {
			boolean wanted = path.startsWith("/phone_lookup") ? uri.getLastPathSegment().equals(row[2])
					: args == null || args.length == 0 || String.valueOf(row[rows == people ? 0 : 1]).equals(args[0]);
			if (wanted) {
				c.addRow(projection == null ? row : pick(row, columns, projection));
			}
		}
		return c;
	}

	private static Object[] pick(Object[] row, String[] columns, String[] projection) {
		Object[] out = new Object[projection.length];
		for (int i = 0; i < projection.length; i++) {
			for (int j = 0; j < columns.length; j++) {
				if (columns[j].equals(projection[i])) {
					out[i] = row[j];
				}
			}
		}
		return out;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

	static String authority() {
		return ContactsContract.AUTHORITY;
	}
}
