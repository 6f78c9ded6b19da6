/*
 * Drives the settings screen of an already set-up app whose deactivation PIN is 2468, reaching it
 * through home's settings menu item before each test. Two helpers do the interaction. tapRow
 * clicks a list row and returns the activity it started. enterPin fills the latest PIN dialog and
 * presses its positive button. Both idle the main looper so that posted work has finished before
 * any assertion. The tests check which screen each row opens, the ringtone picker round trip,
 * PIN-guarded removal of the device administrator, and the PIN gate on the log screen.
 */
package com.fg.persoslite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fg.persoslite.fragments.ContactosFragmentActivity;
import com.fg.persoslite.fragments.DatosDeAlertaFragmentActivity;
import com.fg.persoslite.fragments.LocalizacionYGPSFragmentActivity;
import com.fg.persoslite.fragments.LogsFragmentActivity;
import com.fg.persoslite.fragments.MetodosDeAlertaFragmentActivity;
import com.fg.persoslite.fragments.SettingsActivity;
import com.fg.persoslite.fragments.TestFragmentActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	private Context app;
	/**
	 * Reassigned when a test reopens the screen, so tapRow and adminIcon always act on the newest
	 * instance.
	 */
	private SettingsActivity settings;

	@Before
	public void openFromHome() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// The marker must be written before Launcher.start, or the start lands on the first-launch
		// introduction instead of home; the PIN stored next is the one enterPin must match.
		StartAndWizardTest.setUp();
		StartAndWizardTest.prefs().edit().putString("deactPassPref", "2468").commit();
		Activity home = Launcher.start();
		home.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
		settings = Launcher.openNext();
	}

	/**
	 * getChildAt indexes visible children only, so the adapter position is shifted by the first
	 * visible one: row 8 with position 3 first visible is child 5. The started intent is taken off
	 * Robolectric's queue, and the result is null when the row starts nothing, as for row 1.
	 */
	private Intent tapRow(int row) {
		ListView rows = settings.getListView();
		rows.performItemClick(rows.getChildAt(row - rows.getFirstVisiblePosition()), row, row);
		ShadowLooper.idleMainLooper();
		return shadowOf(settings).getNextStartedActivity();
	}

	private void enterPin(String pin) {
		// The dialog's custom view is cast straight to EditText, so this expects the view to be
		// the text field itself.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(pin);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void eachRowDoesItsJob() throws Exception {
		ListView rows = settings.getListView();
		// Eleven rows, positions 0 to 10, all exercised between this test and the admin test.
		assertEquals(11, rows.getAdapter().getCount());
		assertEquals(app.getString(R.string.contact_list),
				((TextView) rows.getChildAt(0).findViewById(R.id.settingsTitle)).getText().toString());
		// Indexed by row position; the null at row 1 marks the row that only shows the PIN summary
		// toast.
		Class<?>[] screens = { ContactosFragmentActivity.class, null, MetodosDeAlertaFragmentActivity.class,
				DatosDeAlertaFragmentActivity.class, LocalizacionYGPSFragmentActivity.class };
		for (int i = 0; i < screens.length; i++) {
			Intent opened = tapRow(i);
			if (screens[i] == null) {
				assertEquals(app.getString(R.string.deactPass_pref_summary), ShadowToast.getTextOfLatestToast());
			} else {
				assertEquals(screens[i].getName(), opened.getComponent().getClassName());
				// Opening each target also proves the screen builds, not only that its class is
				// named.
				Launcher.open(opened);
			}
		}
		// Row 5 starts its activity for a result, so the plain queue is empty and the intent is
		// read from the for-result queue.
		tapRow(5);
		Intent picker = shadowOf(settings).getNextStartedActivityForResult().intent;
		assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
		assertEquals(Settings.System.DEFAULT_NOTIFICATION_URI, picker.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI));
		Uri chosen = Uri.parse("content://media/internal/audio/media/7");
		shadowOf(settings).receiveResult(picker, Activity.RESULT_OK,
				new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, chosen));
		// The picked URI is kept as its string form under ringtonePref.
		assertEquals(chosen.toString(), StartAndWizardTest.prefs().getString("ringtonePref", ""));

		// Row 6 toggles the device administrator and is covered by the next test.
		assertEquals(TestFragmentActivity.class.getName(), tapRow(7).getComponent().getClassName());
		assertEquals(LogsFragmentActivity.class.getName(), tapRow(8).getComponent().getClassName());
		Intent share = tapRow(9);
		assertEquals(Intent.ACTION_CHOOSER, share.getAction());
		assertEquals(Intent.ACTION_SEND, ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		assertEquals(RemoteTrackingActivity.class.getName(), tapRow(10).getComponent().getClassName());
	}

	/**
	 * Builds row 6 anew from the adapter instead of reading the on-screen child, so the icon
	 * reflects the admin state at call time; returns the drawable's source resource id.
	 */
	private int adminIcon() {
		ListView rows = settings.getListView();
		ImageView icon = (ImageView) rows.getAdapter().getView(6, null, rows).findViewById(R.id.goIcon);
		return shadowOf(icon.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void removingTheAdministratorNeedsThePinAndRowsStillReact() throws Exception {
		assertEquals(R.drawable.checkbox_off, adminIcon());
		tapRow(6);
		Intent ask = shadowOf(settings).getNextStartedActivityForResult().intent;
		assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, ask.getAction());
		DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
		ComponentName admin = new ComponentName(app, PerSOSDeviceAdmin.class);
		// Grants the admin directly, standing in for the user accepting the system prompt.
		shadowOf(dpm).setActiveAdmin(admin);
		// Reopened because the icon is only read when the row views are built.
		settings = Launcher.open(new Intent(app, SettingsActivity.class));
		assertEquals(R.drawable.checkbox_on, adminIcon());

		tapRow(6);
		enterPin("1111");
		assertEquals(app.getString(R.string.passIncorrecto), ShadowToast.getTextOfLatestToast());
		// A wrong PIN leaves the admin active; only 2468 removes it.
		assertTrue(dpm.isAdminActive(admin));
		tapRow(6);
		enterPin("2468");
		assertFalse(dpm.isAdminActive(admin));
		// After the dialog flow, the rows still start their screens.
		assertEquals(LogsFragmentActivity.class.getName(), tapRow(8).getComponent().getClassName());
	}

	@Test
	public void logScreenRefusesAWrongPinThenListsAndClearsTheRows() throws Exception {
		LocationServiceWorker.writeLog(app, "primera fila");
		LocationServiceWorker.writeLog(app, "segunda fila");
		Intent logScreen = tapRow(8);
		LogsFragmentActivity dismissed = Launcher.open(logScreen);
		// Cancelling the PIN dialog must finish the log screen.
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		ShadowLooper.idleMainLooper();
		assertTrue("dismissing the PIN leaves the logs", dismissed.isFinishing());
		// The same intent opens a fresh screen with a new PIN dialog.
		LogsFragmentActivity logs = Launcher.open(logScreen);
		enterPin("1111");
		assertEquals(app.getString(R.string.passIncorrecto), ShadowToast.getTextOfLatestToast());
		enterPin("2468");
		assertTrue(Launcher.texts(logs).toString(), Launcher.texts(logs).contains("segunda fila"));
		logs.onOptionsItemSelected(new RoboMenuItem(R.id.action_clear_log));
		// Lets the clearing finish before the stored log rows are counted.
		Launcher.settle();
		assertEquals(0, AlertTest.logs().size());
	}
}
