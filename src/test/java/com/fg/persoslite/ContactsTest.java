package com.fg.persoslite;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fg.persoslite.fragments.ContactosFragmentActivity;
import com.fg.persoslite.fragments.SettingsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ContactsTest {

	private ContactosFragmentActivity screen;

	@Before
	public void openFromSettings() throws Exception {
		FakeContacts.clear();
		FakeContacts.people.add(new Object[] { 7, "Ana" });
		FakeContacts.phones.add(new Object[] { 70, 7, "600 111 222", ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE, "Ana" });
		FakeContacts.emails.add(new Object[] { 71, 7, "ana@example.com", ContactsContract.CommonDataKinds.Email.TYPE_WORK, "Ana" });
		FakeContacts.people.add(new Object[] { 8, "Bruno" });
		Robolectric.setupContentProvider(FakeContacts.class, FakeContacts.authority());

		StartAndWizardTest.setUp();
		Activity home = Launcher.start();
		home.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.action_settings));
		SettingsActivity settings = Launcher.openNext();
		ListView rows = settings.getListView();
		rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
		screen = Launcher.openNext();
	}

	/** Rows of table Contacts as "type|name|data". */
	static List<String> stored() {
		SQLiteDatabase db = new DatabaseHelper(RuntimeEnvironment.getApplication()).getReadableDatabase();
		Cursor c = db.query("Contacts", null, null, null, null, null, "_id");
		List<String> rows = new ArrayList<String>();
		while (c.moveToNext()) {
			rows.add(c.getInt(c.getColumnIndex("ContactType")) + "|" + c.getString(c.getColumnIndex("ContactName")) + "|"
					+ c.getString(c.getColumnIndex("ContactData")));
		}
		c.close();
		db.close();
		return rows;
	}

	/** Add, from the phone book, a contact of the given type; picks its first entry. */
	private void pick(int type, int contactId) throws Exception {
		screen.doLaunchContactPicker(null);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(type);
		Intent picker = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, picker.getAction());
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(screen).receiveResult(picker, Activity.RESULT_OK,
				new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, String.valueOf(contactId))));
		AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
		if (choice != before) {
			shadowOf(choice).clickOnItem(0);
		}
		Launcher.settle();
	}

	@Test
	public void phoneBookContactsAreStoredAndListed() throws Exception {
		pick(0, 7);
		pick(1, 7);
		assertEquals("[0|Ana|Mobile: 600111222, 1|Ana|Work: ana@example.com]", stored().toString());
		ListView list = screen.getListView();
		TextView value = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.contactValue);
		assertEquals("Mobile: 600111222", value.getText().toString());
		android.widget.ImageView icon = (android.widget.ImageView) list.getAdapter().getView(1, null, list).findViewById(R.id.contactIcon);
		assertEquals(R.drawable.email_icon48_red, shadowOf(icon.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void contactWithoutNumberStoresNothing() throws Exception {
		pick(0, 8);
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.contactHasNoPhones), ShadowToast.getTextOfLatestToast());
		assertEquals(0, stored().size());
	}

	@Test
	public void manualContactIsStoredAndAnEmptyFieldRefused() throws Exception {
		screen.doLaunchContactPicker(null);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		AddManualContactActivity manual = Launcher.openNext();
		((EditText) manual.findViewById(R.id.contactDataEditText)).setText("carla@chat.example.com");
		Launcher.click(manual, "Guardar");
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.fieldsCannotBeEmpty), ShadowToast.getTextOfLatestToast());
		assertEquals(0, stored().size());
		((EditText) manual.findViewById(R.id.contactNameEditText)).setText("Carla");
		Launcher.click(manual, "Guardar");
		assertEquals("[2|Carla|Manual: carla@chat.example.com]", stored().toString());
	}

	@Test
	public void deleteOneAndClearAll() throws Exception {
		pick(0, 7);
		pick(1, 7);
		ListView list = screen.getListView();
		long firstId = list.getAdapter().getItemId(0);
		android.view.ContextMenu.ContextMenuInfo info = new android.widget.AdapterView.AdapterContextMenuInfo(null, 0, firstId);
		screen.onContextItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.discardContact) {
			@Override
			public android.view.ContextMenu.ContextMenuInfo getMenuInfo() {
				return info;
			}
		});
		Launcher.settle();
		assertEquals("[1|Ana|Work: ana@example.com]", stored().toString());

		Launcher.click(screen, "Borrar todos");
		Launcher.settle();
		assertEquals(0, stored().size());
	}
}
