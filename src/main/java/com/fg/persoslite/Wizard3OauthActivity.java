package com.fg.persoslite;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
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
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.PreferenceObfuscator;

import java.util.ArrayList;
import java.util.List;

public class Wizard3OauthActivity extends Activity {
	private static final String TAG = "MobSOS - Wizard3OauthActivity";

	private EmailTestAsyncTask emailAsyncTask;
	private Account me;

	private AccountManager am;
	private ProgressDialog dialogoToken;
	private AlertDialog.Builder dialog;

	// Placeholder salt; replace with the application's own random bytes
	private static final byte[] SALT = new byte[] { 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0 };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.i(TAG, "onCreate");
		// We remove the title bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// We set the layout
		setContentView(R.layout.wizard3oauth);

		am = AccountManager.get(getApplicationContext());

	}

	public void oAuth(View view) {

		// Obtenemos los Gmail accounts
		Account[] accounts = AccountManager.get(getApplicationContext())
				.getAccountsByType("com.google");
		List<String> cuentas = new ArrayList<String>();
		for (Account account : accounts) {
			Log.i(TAG, "Found account:" + account.name);
			cuentas.add(account.name);
		}
		final CharSequence[] cuentasArray = cuentas.toArray(new CharSequence[cuentas
				.size()]);
		dialog = new AlertDialog.Builder(Wizard3OauthActivity.this);

		dialog.setTitle("Select account");
		dialog.setSingleChoiceItems(cuentasArray, -1,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int item) {
						final String value = cuentasArray[item].toString();
						Log.e(TAG, "Selected position: " + value);

						dialogInterface.cancel();
						for (Account account : AccountManager.get(
								getApplicationContext()).getAccountsByType(
								"com.google")) {
							Log.i(TAG, "Found account:" + account.name);
							if (account.name.contentEquals(value)) {

								me = account; // almacenamos el account
												// seleccionado por el
												// propio usuario

								String deviceId = Settings.Secure.getString(
										getContentResolver(),
										Settings.Secure.ANDROID_ID);
								PreferenceObfuscator prefObfuscator = new PreferenceObfuscator(
										PreferenceManager
												.getDefaultSharedPreferences(getApplicationContext()),
										new AESObfuscator(SALT,
												getPackageName(), deviceId));

								prefObfuscator.putString("gtalkAccount",
										value);
								prefObfuscator.commit();
								getToken();

							}
						}
					}
				});
		AlertDialog alert_dialog = dialog.create();
		alert_dialog.show();

	}

	private void getToken() {
		dialogoToken = new ProgressDialog(this);
		dialogoToken.setMessage("Obteniendo token");
		dialogoToken.show();
		if (me != null) {
			am.getAuthToken(me, "oauth2:https://www.googleapis.com/auth/googletalk", null,	this, new OnTokenAcquired(), null);
		}
	}

	private class OnTokenAcquired implements AccountManagerCallback<Bundle> {
		@Override
		public void run(final AccountManagerFuture<Bundle> result) {
				
			try {

				if (dialogoToken != null) {
					dialogoToken.dismiss();
				}

				SharedPreferences prefs = PreferenceManager
						.getDefaultSharedPreferences(getApplicationContext());

				Bundle bundle = result.getResult();
				String token = bundle.getString(AccountManager.KEY_AUTHTOKEN)
						.toString();

				// La primera vez invalidamos el token y lo pedimos
				// nuevamente; la segunda vez lo usamos.

				if (prefs.getBoolean("invalidateToken", true)) {
					am.invalidateAuthToken("com.google", token);
					SharedPreferences.Editor editor = prefs.edit();
					editor.putBoolean("invalidateToken", false);
					editor.commit();
					Log.e(TAG,"Obtenido token por primera vez, voy a invalidar y pedir nuevamente");
					getToken();
				} else {
					Log.e(TAG,"Obtenido token por segunda vez, lo usar\u00e9");
					SharedPreferences.Editor editor = prefs.edit();
					editor.putBoolean("invalidateToken", true);
					editor.commit();

					Intent launch = (Intent) result.getResult().get(
							AccountManager.KEY_INTENT);
					if (launch != null) {
						Log.e(TAG,"getOAuthToken devolvi\u00f3 un Inten: "+ launch.toString());

						startActivityForResult(launch, 0);
					} else {

						// guardo el token de google
						String deviceId = Settings.Secure.getString(
								getContentResolver(),
								Settings.Secure.ANDROID_ID);
						PreferenceObfuscator prefObfuscator = new PreferenceObfuscator(
								PreferenceManager
										.getDefaultSharedPreferences(getApplicationContext()),
								new AESObfuscator(SALT, getPackageName(),deviceId));
						prefObfuscator.putString("gtalkOauthToken",bundle.getString(AccountManager
										.KEY_AUTHTOKEN));

						prefObfuscator.commit();

						emailAsyncTask = new EmailTestAsyncTask();
						emailAsyncTask.execute();

					}
				}

			} catch (Exception e) {
				Log.e(TAG, "ERROR: " + e.getMessage());
				PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean("invalidateToken", true).commit();
				Toast.makeText(getApplicationContext(), "No se pudo obtener el token: " + e, Toast.LENGTH_LONG).show();
			}

		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The user answered the account's consent screen: ask for the token again.
		if (resultCode == RESULT_OK) {
			getToken();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		Log.i(TAG, "onResume");

	}

	/**
	 * This method is called when the user clicks the next button to go the
	 * next wizard Activity.
	 * 
	 * @param view
	 *            Information related to the View
	 */
	public void next(View view) {
		// Sends the test mail with the account and token already got, then goes on.
		emailAsyncTask = new EmailTestAsyncTask();
		emailAsyncTask.execute();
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

	private class EmailTestAsyncTask extends AsyncTask<Void, Void, String> {
		private final ProgressDialog dialog = new ProgressDialog(
				Wizard3OauthActivity.this);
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
						Wizard3OauthActivity.this);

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

				// Vamos al siguiente wizard
				Intent nextWizardIntent = new Intent();
				nextWizardIntent.setClass(getApplicationContext(),
						Wizard5Activity.class);
				startActivity(nextWizardIntent);
			}

		}

		@Override
		protected String doInBackground(Void... params) {
			MailOAuth myMail = new MailOAuth(getApplicationContext());
			String deviceId = Settings.Secure.getString(getContentResolver(),
					Settings.Secure.ANDROID_ID);
			PreferenceObfuscator prefObfuscator = new PreferenceObfuscator(
					PreferenceManager
							.getDefaultSharedPreferences(getApplicationContext()),
					new AESObfuscator(SALT, getPackageName(), deviceId));

			try {
				new GmailOauthTokenHelper().updateToken(getApplicationContext());
				myMail.sendMail(getApplicationContext().getString(
						R.string.wizardEmailSubject), getApplicationContext()
						.getString(R.string.wizardEmailBody), prefObfuscator
						.getString("gtalkAccount", null));

				Log.i(TAG, "Mail enviado correctamente");

				return null;
			} catch (Exception e) {
				e.printStackTrace();
				Log.e(TAG, "Mail sending error " + e);
				this.failed = 1;

				return e.toString();

			}

		}
	}

}
