package com.fg.persoslite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import com.fg.persoslite.fragments.DatosDeAlertaFragmentActivity;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.FileOutputStream;
import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class EvidenceTest {

	private final Device device = new Device();
	private GreenMail server;
	private Context app;
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		server = new GreenMail(new ServerSetup(587, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		server.start();
		server.setUser(MailTest.ACCOUNT, MailTest.ACCOUNT, "token-bueno");
		StartAndWizardTest.setUp();
		MailTest.storeToken("gmailOauthToken", "token-bueno");
		prefs = StartAndWizardTest.prefs();
		prefs.edit().putBoolean("sendEmailPref", true).commit();
		AlertTest.addContact(1, "Ana", "Work: ana@example.com");
	}

	@After
	public void stopServer() {
		server.stop();
	}

	private static int image(ImageView v) {
		return shadowOf(v.getDrawable()).getCreatedFromResId();
	}

	private MimeMultipart awaitMail(int n) throws Exception {
		for (int i = 0; i < 100 && server.getReceivedMessages().length < n; i++) {
			Launcher.settle();
		}
		MimeMessage[] got = server.getReceivedMessages();
		assertEquals(n, got.length);
		return (MimeMultipart) got[n - 1].getContent();
	}

	@Test
	public void alertDataSettingsAreStoredAndShownAgain() throws Exception {
		ActivityController<DatosDeAlertaFragmentActivity> c = Robolectric.buildActivity(DatosDeAlertaFragmentActivity.class).setup();
		DatosDeAlertaFragmentActivity screen = c.get();
		for (int id : new int[] { R.id.capturarFotosCheckbox, R.id.capturarAudioCheckbox, R.id.usarCamaraFrontalCheckbox,
				R.id.fotosNegrasCheckbox }) {
			screen.findViewById(id).performClick();
		}
		((Spinner) screen.findViewById(R.id.duracionFotosSpinner)).setSelection(2);
		((Spinner) screen.findViewById(R.id.duracionAudioSpinner)).setSelection(3);
		((Spinner) screen.findViewById(R.id.frecuenciaSpinner)).setSelection(0);
		((EditText) screen.findViewById(R.id.mensajeDeAlertaEditText)).setText("Socorro");
		Launcher.settle();
		c.pause().stop().destroy();
		assertTrue(prefs.getBoolean("captureVideoPref", false) && prefs.getBoolean("recordAudio", false)
				&& prefs.getBoolean("useFrontCameraPref", false) && prefs.getBoolean("photoFix", false));
		assertEquals("5", prefs.getString("videoCaptureFrequencyPref", ""));
		assertEquals("10", prefs.getString("audioClipFrequencyPref", ""));
		assertEquals("1", prefs.getString("updateFreqPref", ""));
		assertEquals("Socorro", prefs.getString("alertMessagePref", ""));

		DatosDeAlertaFragmentActivity again = Robolectric.buildActivity(DatosDeAlertaFragmentActivity.class).setup().get();
		assertEquals(R.drawable.checkbox_on, image((ImageView) again.findViewById(R.id.capturarFotosCheckbox)));
		assertEquals("5", ((Spinner) again.findViewById(R.id.duracionFotosSpinner)).getSelectedItem().toString());
		assertEquals("Socorro", ((EditText) again.findViewById(R.id.mensajeDeAlertaEditText)).getText().toString());
	}

	@Test
	public void anAlertSchedulesPhotosOnlyWhenTheyAreOn() throws Exception {
		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		app.startService(new Intent(app, LocationServiceWorker.class));
		device.run();
		assertNull(shadowOf(am).getNextScheduledAlarm());
		app.stopService(new Intent(app, LocationServiceWorker.class));
		device.run();

		prefs.edit().putBoolean("captureVideoPref", true).putString("videoCaptureFrequencyPref", "5").commit();
		app.startService(new Intent(app, LocationServiceWorker.class));
		device.run();
		ShadowAlarmManager.ScheduledAlarm photos = shadowOf(am).getNextScheduledAlarm();
		assertEquals(5 * 60 * 1000, photos.interval);
		assertEquals(VideoCaptureActivity2.class.getName(), shadowOf(photos.operation).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void aCaptureWritesAPhotoWithTheChosenCameraAndMailsIt() throws Exception {
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		Camera.CameraInfo front = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		ShadowCamera.addCameraInfo(0, back);
		ShadowCamera.addCameraInfo(1, front);
		prefs.edit().putBoolean("useFrontCameraPref", true).putBoolean("sendEmailPref", false).commit();
		Launcher.open(new Intent(app, VideoCaptureActivity2.class));
		Launcher.settle();
		assertEquals("no evidence mail with e-mail off", 0, server.getReceivedMessages().length);

		prefs.edit().putBoolean("sendEmailPref", true).commit();
		Launcher.open(new Intent(app, VideoCaptureActivity2.class));
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		MimeMultipart mail = awaitMail(1);
		assertTrue(mail.getBodyPart(1).getFileName().startsWith("foto_"));
	}

	@Test
	public void audioIsRecordedWhileTheServiceRunsAndMailedWhenItStops() throws Exception {
		app.startService(new Intent(app, AudioCaptureService.class));
		device.run();
		Field field = AudioCaptureService.class.getDeclaredField("recorder");
		field.setAccessible(true);
		MediaRecorder recorder = (MediaRecorder) field.get(device.service(AudioCaptureService.class));
		ShadowMediaRecorder shadow = shadowOf(recorder);
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadow.getState());
		assertEquals(MediaRecorder.AudioSource.MIC, shadow.getAudioSource());
		FileOutputStream microphone = new FileOutputStream(shadow.getOutputPath());
		microphone.write(new byte[] { 1, 2, 3 });
		microphone.close();

		app.stopService(new Intent(app, AudioCaptureService.class));
		device.run();
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadow.getState());
		assertTrue(awaitMail(1).getBodyPart(1).getFileName().endsWith(".3gp"));
		assertFalse(device.isRunning(AudioCaptureService.class));
	}
}
