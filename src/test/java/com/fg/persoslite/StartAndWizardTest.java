/*
 * Covers the first launch and the setup wizard, and holds static helpers that other tests share.
 * Those helpers give the app context, the default preferences, and an AES-backed preference view
 * keyed like the app's own. setUp writes the marker that makes a start go straight home. The tests
 * check several things. A first start records a trial expiry at least 30 days ahead and schedules
 * its alarm. The trial receiver acts only after expiry. Each wizard step refuses bad input with a
 * toast before storing good input. Home's buttons and menu open their screens.
 */
package com.fg.persoslite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.ImageButton;

import com.fg.persoslite.fragments.AntiRoboFragmentActivity;
import com.fg.persoslite.fragments.AsistenteMetodosDeAlertaFragmentActivity;
import com.fg.persoslite.fragments.AsistenteNumeroFragmentActivity;
import com.fg.persoslite.fragments.AsistentePinFragmentActivity;
import com.fg.persoslite.fragments.BotonDePanicoFragmentActivity;
import com.fg.persoslite.fragments.ConsultaDePosicionFragmentActivity;
import com.fg.persoslite.fragments.ContactosFragmentActivity;
import com.fg.persoslite.fragments.HomeFragmentActivity;
import com.fg.persoslite.fragments.ModoTaxiFragmentActivity;
import com.fg.persoslite.fragments.SettingsActivity;
import com.fg.persoslite.fragments.ZonasFragmentActivity;
import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.PreferenceObfuscator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartAndWizardTest {

	/**
	 * Value stored under previously_started once the wizard ends; a start that finds it goes home.
	 */
	static final String MARKER = "areYouReallyTryingToFuckMeMotherFucker?";

	static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app());
	}

	/** The obfuscated preferences as the app's own classes open them. */
	static PreferenceObfuscator obfuscated() {
		// Using Robolectric's ANDROID_ID and the package name yields the same key the app derives,
		// so values written here decrypt in the app and the reverse.
		String deviceId = Settings.Secure.getString(app().getContentResolver(), Settings.Secure.ANDROID_ID);
		return new PreferenceObfuscator(prefs(), new AESObfuscator(new byte[20], app().getPackageName(), deviceId));
	}

	/** A set-up app: the wizard has ended. */
	static void setUp() {
		PreferenceObfuscator marker = obfuscated();
		// putString only stages the value; the commit below writes it through.
		marker.putString("previously_started", MARKER);
		marker.commit();
	}

	@Test
	public void firstLaunchStartsTheTrialAndTheIntroduction() throws Exception {
		// Taken before the start, so the bound holds: expire must be at least before +
		// 2,592,000,000 ms (30 × 24 × 3600 × 1000).
		long before = System.currentTimeMillis();
		Activity screen = Launcher.start();

		assertEquals(PreWizardActivity.class, screen.getClass());
		// A first start also switches on manual trigger mode.
		assertTrue(prefs().getBoolean("modoDisparoManual", false));
		// The "0" default makes the expiry check fail when nothing was stored.
		long expire = Long.parseLong(obfuscated().getString("expireDate", "0"));
		assertTrue(expire >= before + 30L * 24 * 3600 * 1000);
		AlarmManager am = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
		// The next scheduled alarm's PendingIntent must target TrialAlarmReceiver.
		Intent alarm = shadowOf(shadowOf(am).getNextScheduledAlarm().operation).getSavedIntent();
		assertEquals(TrialAlarmReceiver.class.getName(), alarm.getComponent().getClassName());
		// The plain text of the date is not stored
		assertFalse(prefs().getString("expireDate", "").contains(String.valueOf(expire)));

		// Home is reached only through the wizard, which writes the marker that ends the first launch
		Launcher.click(screen, "Empezar");
		WizardActivity wizard = Launcher.openNext();
		assertFalse(Launcher.texts(wizard).contains("Ir al inicio"));
	}

	@Test
	public void locationStepStoresTheProviderTurnedOnInTheSystemSettings() throws Exception {
		LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
		// Both providers off, so Next must refuse with the select-a-provider toast.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		ActivityController<Wizard4Activity> step = Robolectric.buildActivity(Wizard4Activity.class).setup();
		Launcher.click(step.get(), "Siguiente");
		assertEquals(app().getString(R.string.pleaseSelectAtLeastOneLocationProvider), ShadowToast.getTextOfLatestToast());
		// Ticking GPS while it is off brings a dialog whose positive button opens the system
		// location settings.
		step.get().findViewById(R.id.gpsCheckBox).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(step.get()).getNextStartedActivity().getAction());

		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// Pausing and resuming stands for coming back from the system settings with GPS now on.
		step.pause().resume();
		Launcher.click(step.get(), "Siguiente");
		assertTrue(prefs().getBoolean("gpsPref", false));
		assertFalse(prefs().getBoolean("wifiPref", true));
		assertEquals(HomeFragmentActivity.class, Launcher.openNext().getClass());
	}

	@Test
	public void returningUserGoesHome() throws Exception {
		setUp();
		assertEquals(HomeFragmentActivity.class, Launcher.start().getClass());
	}

	@Test
	public void trialAlarmBringsTheBuyDialogOnlyOnceExpired() throws Exception {
		PreferenceObfuscator trial = obfuscated();
		// One minute still left, so the receiver starts nothing.
		trial.putString("expireDate", String.valueOf(System.currentTimeMillis() + 60000));
		trial.commit();
		new TrialAlarmReceiver().onReceive(app(), new Intent());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

		// One millisecond past expiry, so home opens with the EXPIRED extra and the buy dialog.
		trial.putString("expireDate", String.valueOf(System.currentTimeMillis() - 1));
		trial.commit();
		new TrialAlarmReceiver().onReceive(app(), new Intent());
		HomeFragmentActivity home = Launcher.openNext();
		assertTrue(home.getIntent().getBooleanExtra(HomeFragmentActivity.EXPIRED, false));
		AlertDialog buy = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app().getString(R.string.buyPerSOSSummary), shadowOf(buy).getMessage().toString());
	}

	@Test
	public void wizardWalkEndsHomeWithTheMarkerAndTheContacts() throws Exception {
		Activity screen = Launcher.start();
		Launcher.click(screen, "Empezar");
		WizardActivity wizard = Launcher.openNext();
		Launcher.click(wizard, "Siguiente");

		AsistenteNumeroFragmentActivity numero = Launcher.openNext();
		((EditText) numero.findViewById(R.id.numeroEditText)).setText("abc");
		Launcher.click(numero, "Siguiente");
		assertEquals(app().getString(R.string.invalidPhoneNumber), ShadowToast.getTextOfLatestToast());
		((EditText) numero.findViewById(R.id.numeroEditText)).setText("+34 600 111 222");
		Launcher.click(numero, "Siguiente");
		assertEquals("+34600111222", prefs().getString("myPhoneNumber", ""));

		AsistenteMetodosDeAlertaFragmentActivity metodos = Launcher.openNext();
		// One click each leaves SMS and e-mail on, while XMPP stays off.
		metodos.findViewById(R.id.sendSMSCheckbox).performClick();
		metodos.findViewById(R.id.sendEmailCheckbox).performClick();
		Launcher.click(metodos, "Siguiente");
		assertTrue(prefs().getBoolean("sendSMSPref", false));
		assertTrue(prefs().getBoolean("sendEmailPref", false));
		assertFalse(prefs().getBoolean("sendXmppPref", false));

		AsistentePinFragmentActivity pin = Launcher.openNext();
		((EditText) pin.findViewById(R.id.deactivationPinEditText)).setText("1234");
		((EditText) pin.findViewById(R.id.deactivationPinConfirmEditText)).setText("1235");
		Launcher.click(pin, "Siguiente");
		assertEquals(app().getString(R.string.deactivationPinDoesntMatch), ShadowToast.getTextOfLatestToast());
		((EditText) pin.findViewById(R.id.deactivationPinConfirmEditText)).setText("1234");
		Launcher.click(pin, "Siguiente");
		assertEquals("1234", prefs().getString("deactPassPref", ""));

		Activity location = Launcher.openNext();
		assertEquals(Wizard4Activity.class, location.getClass());
		// No click is made on the location step; the test only requires that home follows with at
		// least one provider preference on.
		HomeFragmentActivity home = Launcher.openNext();
		assertTrue(prefs().getBoolean("gpsPref", false) || prefs().getBoolean("wifiPref", false));
		// The marker and the started TriggerListenerService2 are the wizard's last effects.
		assertEquals(MARKER, obfuscated().getString("previously_started", ""));
		assertEquals(TriggerListenerService2.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());

		// Accepting the help dialog opens the contacts screen flagged as coming from the wizard.
		AlertDialog help = ShadowAlertDialog.getLatestAlertDialog();
		help.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		Intent contacts = shadowOf(home).getNextStartedActivity();
		assertEquals(ContactosFragmentActivity.class.getName(), contacts.getComponent().getClassName());
		assertTrue(contacts.getBooleanExtra(HomeFragmentActivity.FROM_WIZARD, false));
		assertNotNull(Launcher.open(contacts));
	}

	@Test
	public void homeButtonsAndMenuOpenTheirScreens() throws Exception {
		setUp();
		HomeFragmentActivity home = (HomeFragmentActivity) Launcher.start();
		// Buttons and screens pair by index, as do the menu items and menuScreens below.
		int[] buttons = { R.id.panicButton, R.id.zonasButton, R.id.antiRoboButton, R.id.taxiButton, R.id.remoteTrackingButton };
		Class<?>[] screens = { BotonDePanicoFragmentActivity.class, ZonasFragmentActivity.class, AntiRoboFragmentActivity.class,
				ModoTaxiFragmentActivity.class, ConsultaDePosicionFragmentActivity.class };
		for (int i = 0; i < buttons.length; i++) {
			((ImageButton) home.findViewById(buttons[i])).performClick();
			Activity opened = Launcher.openNext();
			assertEquals(screens[i], opened.getClass());
		}
		int[] items = { R.id.action_map, R.id.action_wizard, R.id.action_settings };
		Class<?>[] menuScreens = { MobSOSBalloonCustomMap2.class, WizardActivity.class, SettingsActivity.class };
		for (int i = 0; i < items.length; i++) {
			home.onOptionsItemSelected(new RoboMenuItem(items[i]));
			assertEquals(menuScreens[i], Launcher.openNext().getClass());
		}
	}
}
