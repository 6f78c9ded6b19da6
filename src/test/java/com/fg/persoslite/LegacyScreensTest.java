package com.fg.persoslite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.app.admin.DevicePolicyManager;
import android.widget.Spinner;
import android.database.sqlite.SQLiteDatabase;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.widget.CheckBox;
import android.widget.EditText;
import android.text.method.PasswordTransformationMethod;

import com.fg.persoslite.fragments.DatosDeAlertaFragmentActivity;
import com.fg.persoslite.fragments.HomeFragmentActivity;
import com.fg.persoslite.fragments.LogsFragmentActivity;
import com.fg.persoslite.fragments.MetodosDeAlertaFragmentActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LegacyScreensTest {

	/**
	 * Application context, fetched again before every test so each one works on the fresh
	 * Robolectric application.
	 */
	private Context app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
	}

	/** Clicks a preference as the list does, and returns the screen it started. */
	static Intent click(PreferenceActivity screen, String key) {
		// The row is matched by identity: the adapter item must be the very object findPreference
		// returns, and onItemClick on the root then runs that preference's own click handling. If
		// no row matches, nothing is clicked and the method returns whatever started activity is
		// still queued, or null.
		PreferenceScreen root = screen.getPreferenceScreen();
		for (int i = 0; i < root.getRootAdapter().getCount(); i++) {
			if (root.getRootAdapter().getItem(i) == screen.findPreference(key)) {
				root.onItemClick(null, null, i, 0);
			}
		}
		// Lets posted work, such as a shown dialog or a started activity, run before the started
		// intent is read.
		ShadowLooper.idleMainLooper();
		// Each call takes the next intent off the shadow's queue, so a later call does not see it
		// again.
		return shadowOf(screen).getNextStartedActivity();
	}

	@Test
	public void legacyHomeEntriesOpenTheirScreensAndTheMapNeedsAVictim() throws Exception {
		// Home is opened after the shared setup with an empty victims table, which is why the map
		// entry starts disabled.
		StartAndWizardTest.setUp();
		Home home = Launcher.open(new Intent(app, Home.class));
		Launcher.settle();
		assertFalse(home.findPreference("victimsMap").isEnabled());
		// The two arrays are read in pairs: clicking keys[i] must start screens[i].
		String[] keys = { "configurationWizardPref", "manualConfPref", "remoteTrackingMenuPref", "taxiModeMenuPref" };
		Class<?>[] screens = { WizardActivity.class, ManualConfActivity.class, RemoteTrackingActivity.class, TaxiModeActivity.class };
		for (int i = 0; i < keys.length; i++) {
			assertEquals(screens[i].getName(), click(home, keys[i]).getComponent().getClassName());
		}

		// Inserting a single victim row is enough for the map entry to be enabled when Home opens
		// again.
		ContentValues victim = new ContentValues();
		victim.put("VictimName", "Marta");
		SQLiteDatabase db = new VictimsDatabaseHelper(app).getWritableDatabase();
		db.insert("Victims", null, victim);
		db.close();
		Home again = Launcher.open(new Intent(app, Home.class).putExtra(Home.EXPIRED, true));
		Launcher.settle();
		assertTrue(again.findPreference("victimsMap").isEnabled());
		// Besides starting the map screen, clicking the entry here must leave a dialog whose
		// message is the buyPerSOSSummary text.
		assertEquals(MobSOSBalloonCustomMap2.class.getName(), click(again, "victimsMap").getComponent().getClassName());
		assertEquals(app.getString(R.string.buyPerSOSSummary), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void manualAndRemoteMenusLeadWhereTheirKeysSay() throws Exception {
		ManualConfActivity manual = Launcher.open(new Intent(app, ManualConfActivity.class));
		// Paired with the screens array below: keys[i] must open screens[i].
		String[] keys = { "editContactsConf", "modoConf", "geoFencingConf", "locationProviderConf", "alertMethodConf",
				"alertDataConf", "logConf" };
		Class<?>[] screens = { EditContactsActivity.class, ModoPreferenceActivity.class, GeoFencingPreferenceActivity.class,
				LocationProviderPreferenceActivity.class, MetodosDeAlertaFragmentActivity.class, DatosDeAlertaFragmentActivity.class,
				LogsFragmentActivity.class };
		for (int i = 0; i < keys.length; i++) {
			Intent opened = click(manual, keys[i]);
			assertEquals(screens[i].getName(), opened.getComponent().getClassName());
			// Each target is also started, so every screen reached from the menu is at least
			// created without failing.
			Launcher.open(opened);
		}

		// While the box is unchecked, a click asks the system to add a device admin; once it is
		// checked, a click shows a dialog whose field masks the typed PIN.
		assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, click(manual, "adminPref").getAction());
		((CheckBoxPreference) manual.findPreference("adminPref")).setChecked(true);
		click(manual, "adminPref");
		EditText pinInput = (EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		assertTrue(pinInput.getTransformationMethod() instanceof PasswordTransformationMethod);

		// Each client entry shows a choice dialog: item 0 under the tracking entry opens the
		// tracking client, and item 1 under the activation entry opens the activation client with
		// CONTACT_TYPE set to 1.
		RemoteTrackingActivity remote = Launcher.open(new Intent(app, RemoteTrackingActivity.class));
		click(remote, "remoteTrackingClientPref");
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent client = shadowOf(remote).getNextStartedActivity();
		assertEquals(RemoteTrackingClientActivity.class.getName(), client.getComponent().getClassName());
		click(remote, "remoteActivationClientPref");
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent activation = shadowOf(remote).getNextStartedActivity();
		assertEquals(RemoteActivationClientActivity.class.getName(), activation.getComponent().getClassName());
		// The default of 0 makes a missing extra fail the check instead of passing by chance.
		assertEquals(1, activation.getIntExtra(RemoteTrackingActivity.CONTACT_TYPE, 0));
	}

	@Test
	public void everyOlderScreenOpensWhenStarted() throws Exception {
		Class<?>[] screens = { NewPreferences.class, Preferences.class, PreferencesActivity.class,
				LocationProviderPreferenceActivity.class, EmailPreferenceActivity.class, XmppPreferenceActivity.class,
				WizardRemoteTrackingActivity.class, WizardFinalActivity.class, Wizard3OauthActivity.class, GeoFencingMapView.class,
				PreWizardActivity.class, AddManualContactActivity.class };
		for (Class<?> screen : screens) {
			Intent start = new Intent(app, screen);
			// resolveActivity confirms that the manifest declares each class before Launcher.open
			// starts it.
			assertEquals(screen.getName(), app.getPackageManager().resolveActivity(start, 0).activityInfo.name);
			Launcher.open(start);
		}
		Preferences preferences = Launcher.open(new Intent(app, Preferences.class));
		click(preferences, "stopPref");
		// The stop dialog's view is the PIN field; the default deactivation text, confirmed, must
		// produce the passCorrecto toast.
		AlertDialog stop = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(stop).getView()).setText(app.getString(R.string.deactPass_default_text));
		stop.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(app.getString(R.string.passCorrecto), ShadowToast.getTextOfLatestToast());

		PreferencesActivity older = Launcher.open(new Intent(app, PreferencesActivity.class));
		Spinner freq = (Spinner) older.findViewById(R.id.freqSpinner);
		// Position 3 shows the label "10", but the OK button stores the position 3 under
		// PREF_UPDATE_FREQ, not the label.
		freq.setSelection(3);
		assertEquals("10", freq.getSelectedItem());
		older.findViewById(R.id.okButton).performClick();
		assertEquals(3, StartAndWizardTest.prefs().getInt(PreferencesActivity.PREF_UPDATE_FREQ, -1));

		WizardRemoteTrackingActivity remote = Launcher.open(new Intent(app, WizardRemoteTrackingActivity.class));
		remote.findViewById(R.id.remoteTrackingCheckBox).performClick();
		// Clicking the checkbox on the wizard's remote step stores remoteActivationPref as true
		// straight away.
		assertTrue(StartAndWizardTest.prefs().getBoolean("remoteActivationPref", false));
	}

	@Test
	public void triggerModesAreExclusive() throws Exception {
		ModoPreferenceActivity modes = Launcher.open(new Intent(app, ModoPreferenceActivity.class));
		// Checking one trigger mode must uncheck the other both on screen and in stored
		// preferences; the default of true in each getBoolean proves the key was written false
		// rather than left missing.
		CheckBoxPreference manual = (CheckBoxPreference) modes.findPreference("modoDisparoManual");
		CheckBoxPreference preventive = (CheckBoxPreference) modes.findPreference("modoDisparoPreventivo");
		click(modes, "modoDisparoPreventivo");
		assertTrue(preventive.isChecked());
		assertFalse(manual.isChecked());
		assertFalse(StartAndWizardTest.prefs().getBoolean("modoDisparoManual", true));
		click(modes, "modoDisparoManual");
		assertTrue(manual.isChecked());
		assertFalse(preventive.isChecked());
		assertFalse(StartAndWizardTest.prefs().getBoolean("modoDisparoPreventivo", true));
	}

	@Test
	public void firstWizardChainWalksToHome() throws Exception {
		// Walks Wizard2, Wizard5, Wizard6 and Wizard4 in order, each openNext picking up the
		// screen the previous step started.
		Wizard2Activity methods = Launcher.open(new Intent(app, Wizard2Activity.class));
		((CheckBox) methods.findViewById(R.id.sendSMSCheckBox)).setChecked(true);
		((CheckBox) methods.findViewById(R.id.sendXmppCheckBox)).setChecked(true);
		// Buttons are pressed by their visible text, so the label strings must match the layouts.
		Launcher.click(methods, "Siguiente");
		assertTrue(StartAndWizardTest.prefs().getBoolean("sendXmppPref", false));

		Wizard5Activity capture = Launcher.openNext();
		((CheckBox) capture.findViewById(R.id.capturarAudioCheckBox)).performClick();
		assertTrue(StartAndWizardTest.prefs().getBoolean("recordAudio", false));
		Launcher.click(capture, "Siguiente");

		Wizard6Activity pin = Launcher.openNext();
		((EditText) pin.findViewById(R.id.deactivationPinEditText)).setText("12");
		((EditText) pin.findViewById(R.id.deactivationPinConfirmEditText)).setText("12");
		Launcher.click(pin, "Siguiente");
		// A two-digit PIN is refused with deactivationPinTooShort; the four-digit "1357" that
		// follows is accepted and stored as deactPassPref.
		assertEquals(app.getString(R.string.deactivationPinTooShort), ShadowToast.getTextOfLatestToast());
		((EditText) pin.findViewById(R.id.deactivationPinEditText)).setText("1357");
		((EditText) pin.findViewById(R.id.deactivationPinConfirmEditText)).setText("1357");
		Launcher.click(pin, "Siguiente");
		assertEquals("1357", StartAndWizardTest.prefs().getString("deactPassPref", ""));

		Wizard4Activity location = Launcher.openNext();
		// The location step starts HomeFragmentActivity at once, flagged FROM_WIZARD.
		Intent home = shadowOf(location).getNextStartedActivity();
		assertEquals(HomeFragmentActivity.class.getName(), home.getComponent().getClassName());
		assertTrue(home.getBooleanExtra(HomeFragmentActivity.FROM_WIZARD, false));

		// Back on the PIN step leads to the capture step, Wizard5.
		Launcher.click(pin, "Atrás");
		assertEquals(Wizard5Activity.class.getName(), shadowOf(pin).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void legacyHomeFromTheWizardMarksTheAppSetUpAndOpensTheContacts() throws Exception {
		Home home = Launcher.open(new Intent(app, Home.class).putExtra(Home.FROM_WIZARD, true));
		assertEquals(StartAndWizardTest.MARKER, StartAndWizardTest.obfuscated().getString("previously_started", ""));
		AlertDialog help = ShadowAlertDialog.getLatestAlertDialog();
		help.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(EditContactsActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}
}
