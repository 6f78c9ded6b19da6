package com.fg.persoslite;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

public class Wizard3Activity extends Activity {
	private static final String TAG = "MobSOS - Wizard3Activity";

	private String emailUsername;
	private String emailPassword;
	private EmailTestAsyncTask emailAsyncTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.i(TAG, "onCreate");
		// We remove the title bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// We set the layout
		setContentView(R.layout.wizard3);

		final EditText emailUsernameEditText = (EditText) findViewById(R.id.emailUsernameEditText);
		emailUsernameEditText.addTextChangedListener(new TextWatcher() {

			public void afterTextChanged(Editable s) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
		});

		final EditText emailPasswordEditText = (EditText) findViewById(R.id.emailPasswordEditText);
		emailPasswordEditText.addTextChangedListener(new TextWatcher() {

			public void afterTextChanged(Editable s) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();

		Log.i(TAG, "onResume");

		// Cuando la actividad se vuelve visible recuperamos las preferencias y
		// actualizamos los campos
		populateCheckboxes();
	}

	
	/**
	 * M&eacute;todo que rellena los EditText con lo que hayamos
	 * almacenado en las SharedPreferences
	 */
	private void populateCheckboxes() {
		EditText emailUsernameEditText = (EditText) findViewById(R.id.emailUsernameEditText);
		EditText emailPasswordEditText = (EditText) findViewById(R.id.emailPasswordEditText);
		// We get the SharedPreferences
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());

		// We populate the email username EditText
		if (prefs.getString("emailUsernamePref", "").contentEquals("")) {
			// Si no hay usuario guardado recuperamos el correo de Gmail asociado al
			// telefono y lo metemos como valor por defecto
			Account[] accounts = AccountManager.get(getApplicationContext())
					.getAccounts();
			for (Account account : accounts) {
				String possibleEmail = account.name;
				if (possibleEmail.endsWith("@gmail.com")) {
					Log.i(TAG, "EMAIL PPAL:" + possibleEmail);
					emailUsernameEditText.setText(possibleEmail);
				}
			}
		} else {
			emailUsernameEditText.setText(prefs.getString(
					"emailUsernamePref", ""));
		}
		// We populate the email password EditText
		emailPasswordEditText.setText(prefs.getString("emailPasswordPref", ""));
	}

	/**
	 * This method is called when the user clicks the next button to go the
	 * next wizard Activity.
	 * 
	 * @param view
	 *            Information related to the View
	 */
	public void next(View view) {
		if (isOnline()) {
			emailAsyncTask = new EmailTestAsyncTask();
			emailAsyncTask.execute();
		} else {
			Toast.makeText(
					getApplicationContext(),
					getApplicationContext().getString(
							R.string.noInternetConnection), Toast.LENGTH_LONG)
					.show();
		}
	}

	/**
	 * This method is called when the user clicks the back button to go to the
	 * previous wizard Activity.
	 * 
	 * @param view
	 *            Information related to the View
	 */
	public void back(View view) {
		Intent previousWizardIntent = new Intent();
		previousWizardIntent.setClass(getApplicationContext(),
				Wizard2Activity.class);
		startActivity(previousWizardIntent);
	}

	@Override
	public void onBackPressed() {
		Intent previousWizardIntent = new Intent();
		previousWizardIntent.setClass(getApplicationContext(),
				Wizard2Activity.class);
		startActivity(previousWizardIntent);
	}

	/**
	 * This method checks whether the device is connected to Internet or not
	 * 
	 * @return true if it is connected
	 */
	private boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnected()) {
			return true;
		}

		return false;
	}

	@Override
	protected void onStop() {
		super.onStop();

		Log.i(TAG, "onStop");

		// We check whether the asyncTask is executing
		if (emailAsyncTask != null) {
			// If there are dialogs open at the moment, we close them
			emailAsyncTask.closeDialogs();
		}
	}

	/**
	 * Clase interna para testear el env&iacute;o de mail en segundo plano.
	 * Si el env&iacute;o es correcto se guardan las credenciales y se pasa al
	 * siguiente wizard.
	 */
	private class EmailTestAsyncTask extends AsyncTask<Void, Void, String> {
		private String emailUsername;
		private String emailPassword;
		private final ProgressDialog dialog = new ProgressDialog(
				Wizard3Activity.this);
		// 1 si ha habido error
		private int failed = 0;

		/**
		 * Method that closes the progress dialogs in case they are open.
		 * Normally it is triggered when the activity is in stop state
		 */
		public void closeDialogs() {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
		}

		@Override
		protected void onPreExecute() {
			dialog.setMessage(getApplicationContext().getString(
					R.string.emailTestProgressDialog));
			dialog.show();

			EditText emailUsernameEditText = (EditText) findViewById(R.id.emailUsernameEditText);
			EditText emailPasswordEditText = (EditText) findViewById(R.id.emailPasswordEditText);
			emailUsername = emailUsernameEditText.getText().toString();
			emailPassword = emailPasswordEditText.getText().toString();

		}

		@Override
		protected void onPostExecute(String error) {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}

			if (failed == 1) { // sólo nos metemos
				// si ha habido
				// error

				if (error.contains("Invalid Addresses")) {
					error = getApplicationContext().getString(
							R.string.emailInvalidAddress);
				}
				if (error.contains("Unknown SMTP host")) {
					error = getApplicationContext().getString(
							R.string.smtpConnectionFailed);

				}
				if (error.contains("AuthenticationFailedException")) {
					error = getApplicationContext().getString(
							R.string.emailAuthenticationFailed);

				}
				if (error.contains("Could not connect to SMTP host")) {
					error = getApplicationContext().getString(
							R.string.smtpConnectionFailed);

				}

				// Se teclea mal el email --> "Invalid Addresses"
				// Se mete mal el gmail -->
				// javax.mail.AuthenticationFailedException
				// si no hay conexión a internet --> Could not connect to SMTP host

				AlertDialog.Builder builder = new AlertDialog.Builder(
						Wizard3Activity.this);

				builder.setMessage(error)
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
				// We create the dialog alert
				if (!isFinishing()) {
					builder.show();
				}
			} else { // si no ha habido error
				Log.i(TAG,
						"Mail enviado correctamente, almacenar\u00e9 credenciales");

				// Almacenamos el username y pass en SharedPreferences. Por
				// comodidad de uso se almacenan tanto para correo como para
				// xmpp
				SharedPreferences prefs = PreferenceManager
						.getDefaultSharedPreferences(getApplicationContext());
				SharedPreferences.Editor editor = prefs.edit();

				editor.putString("emailUsernamePref", emailUsername);
				editor.putString("emailPasswordPref", emailPassword);
				editor.putString("xmppUsernamePref", emailUsername);
				editor.putString("xmppPasswordPref", emailPassword);
				editor.commit();

				// Vamos al siguiente wizard
				Intent nextWizardIntent = new Intent();
				nextWizardIntent.setClass(getApplicationContext(),
						Wizard5Activity.class);
				startActivity(nextWizardIntent);
			}

		}

		@Override
		protected String doInBackground(Void... params) { 
			EditText emailUsernameEditText = (EditText) findViewById(R.id.emailUsernameEditText);
			EditText emailPasswordEditText = (EditText) findViewById(R.id.emailPasswordEditText);
			String mailUsername = emailUsernameEditText.getText().toString();
			String mailPassword = emailPasswordEditText.getText().toString();

			if (mailUsername.contentEquals("")) {
				failed = 1;
				return getApplicationContext().getString(
						R.string.emailNoUsernameDefined);
			}

			if (mailPassword.contentEquals("")) {
				failed = 1;
				return getApplicationContext().getString(
						R.string.emailNoPasswordDefined);
			}

			if (!(mailUsername.endsWith("@gmail.com"))) {
				mailUsername = mailUsername + "@gmail.com";
			}
			// The address stored on success is the one tested.
			emailUsername = mailUsername;
			Mail myMail = new Mail(getApplicationContext().getString(
					R.string.googleSmtpHost), getApplicationContext()
					.getString(R.string.googleSmtpPort), mailUsername,
					mailPassword);

			myMail.setFrom("gmail");

			// Enviamos el mail de prueba a la propia cuenta
			String[] toArr = { mailUsername };
			myMail.setTo(toArr);

			myMail.setSubject(getApplicationContext().getString(
					R.string.wizardEmailSubject));
			myMail.setBody(getApplicationContext().getString(
					R.string.wizardEmailBody));

			try {
				myMail.send();

				Log.i(TAG, "Mail enviado correctamente");

				return null;
			} catch (Exception e) {
				e.printStackTrace();
				Log.e(TAG, "Mail sending error " + e);
				failed = 1;

				return e.toString();

			}

		}
	}

}
