/*
 * Lets the user view, clear and email the app's log records, but only after entering a numeric
 * password. Every onResume asks for the password and checks it against the "deactPassPref"
 * preference. A match fills the list fragment from LogContentProvider. A miss writes a log entry
 * and asks again. Clearing runs a background DELETE and then reloads the list. Sending works in
 * three steps: the user picks a Google account, the activity fetches a mail OAuth2 token twice
 * (invalidating the first), stores it, and then a background task mails the log database file and
 * shows the outcome.
 */
package com.fg.persoslite.fragments;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings.Secure;
import android.support.v4.app.ListFragment;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBarActivity;
import android.text.InputType;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

import com.fg.persoslite.GmailOauthTokenHelper;
import com.fg.persoslite.LogsDatabaseHelper;
import com.fg.persoslite.MailOAuth;
import com.fg.persoslite.R;
import com.fg.persoslite.providers.LogContentProvider;
import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.PreferenceObfuscator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class LogsFragmentActivity extends ActionBarActivity {
	private ClearLogAsyncTask clearLogAsyncTask;
	private SendLogAsyncTask sendLogAsyncTask;
	private static final String TAG = "MobSOS - LogsFragmentActivity";
	private String defaultPassword;
	private Context mContext;
	private AlertDialog.Builder dialog;
	/**
	 * Account picked in gmailOauth; getGmailToken requests nothing while this is still null.
	 */
	private Account me;
	private AccountManager am;
	/**
	 * Shown while a token request is pending; OnGmailTokenAcquired dismisses it when the callback
	 * arrives.
	 */
	private ProgressDialog dialogoGmailToken;
	private Cursor logCursor;
	/**
	 * Salt for the AES wrapper that stores the token, combined with the package name and
	 * ANDROID_ID; values written under a different salt will not decrypt with this one.
	 */
	private static final byte[] SALT = new byte[] { 0, 0, 0, 0, 0,
		0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
		0, 0 };
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.logs_fragment_activity);
		// The application context is kept for the background tasks and the database helper, which
		// run apart from the activity window.
		mContext = getApplicationContext();
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// Used both to request tokens and to invalidate the first token of each send.
		am = AccountManager.get(getApplicationContext());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu items for use in the action bar
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.logs_fragment_actions, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case android.R.id.home:
			NavUtils.navigateUpFromSameTask(this);
			handled = true;
			break;
		// The account picker opens only when a network reports connected; otherwise a toast is
		// shown and nothing else happens.
		case R.id.action_send_log:
			if (isOnline())
				gmailOauth();
			else
				Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.noInternetConnection), Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.action_clear_log:
			// A fresh task is built on every tap because an AsyncTask instance can be executed
			// only once.
			clearLogAsyncTask = new ClearLogAsyncTask();
			clearLogAsyncTask.execute();
			handled = true;
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.i(TAG, "onStop");
		// Only the clear task is cancelled here; a cancelled AsyncTask skips onPostExecute, so
		// displayLog is not run after the activity stops, though the DELETE may already have run.
		if (clearLogAsyncTask != null) {
			clearLogAsyncTask.cancel(true);
			clearLogAsyncTask.closeDialogs();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The send task is let go with the window, so it shows no dialog on a destroyed screen.
		if (sendLogAsyncTask != null) {
			sendLogAsyncTask.cancel(false);
			sendLogAsyncTask.closeDialogs();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.i(TAG, "onResume");
		// The password is asked on every resume, including a return from another activity such as
		// the account consent screen.
		askForPassword();
	}

	private void askForPassword() {
		defaultPassword = getString(R.string.deactPass_default_text);
		Log.i(TAG, "onResume");
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(getString(R.string.logDialogTitle));
		alert.setMessage(getString(R.string.logDialogMessage));

		// Set an EditText view to get user input
		final EditText input = new EditText(this);
		// Numeric keypad with masked digits, so the stored password is expected to be digits.
		input.setInputType(InputType.TYPE_CLASS_NUMBER
				| InputType.TYPE_NUMBER_VARIATION_PASSWORD);
		input.requestFocus();
		alert.setView(input);
		// Dismissing the prompt leaves the screen, so the logs and their menu stay behind the password.
		alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				finish();
			}
		});

		alert.setPositiveButton(getString(R.string.logDialogOkButton),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						String value = input.getText().toString();
						SharedPreferences prefs = PreferenceManager
								.getDefaultSharedPreferences(getApplicationContext());
						// Compares the input with the stored password; when the preference was
						// never set, the default comes from the deactPass_default_text resource.
						if (prefs.getString("deactPassPref", defaultPassword)
								.contentEquals(value)) {
							Log.i(TAG, "MobSOSActivity: pass de log correcto");
							displayLog();
						} else {
							Log.i(TAG, "MobSOSActivity: pass de log incorrecto");
							// Each failed attempt adds a row to the log itself and then opens a
							// new prompt, so the prompt repeats until the right value is entered.
							writeLog(getApplicationContext().getString(
									R.string.logPassIncorrecto));
							Toast.makeText(
									getApplicationContext(),
									getString(R.string.passIncorrecto),
									Toast.LENGTH_SHORT).show();
							askForPassword();
						}
					}
				});
		
		alert.show();
	}

	/**
	 * Queries every log row with no projection, filter or sort, and binds column "Date" to logDate
	 * and "Log" to logRecord; SimpleCursorAdapter needs an _id column in the cursor.
	 */
	private void displayLog() {
		logCursor = this.getContentResolver().query(
				LogContentProvider.CONTENT_URI, null, null, null, null);
		// A managed cursor is deactivated and requeried with the activity lifecycle, so it is not
		// closed here.
		startManagingCursor(logCursor);
		ListAdapter adapter = new SimpleCursorAdapter(
				this.getApplicationContext(), R.layout.logs_row_layout,
				logCursor, new String[] { "Date",
						"Log" }, new int[] {
						R.id.logDate, R.id.logRecord });
		// A null cursor skips the toast; an empty one shows it, and the adapter is set in both
		// cases.
		if (logCursor != null && logCursor.getCount() == 0) {
			Toast.makeText(this.getApplicationContext(),
					getString(R.string.no_log), Toast.LENGTH_SHORT).show();
		}
		// The list fragment comes from the layout, so this call also serves to refresh the list
		// after clearing.
		ListFragment logsFragment = (ListFragment) getSupportFragmentManager()
				.findFragmentById(R.id.logs_fragment);
		logsFragment.setListAdapter(adapter);
	}

	private class ClearLogAsyncTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Built on the activity rather than the application context because a dialog needs a
		 * window.
		 */
		private final ProgressDialog dialog = new ProgressDialog(
				LogsFragmentActivity.this);

		public void closeDialogs() {
			if (this.dialog.isShowing())
				this.dialog.dismiss();
		}

		protected void onPreExecute() {
			// If the task was cancelled before it started, no dialog is shown.
			if (!isCancelled()) {
				dialog.setMessage(getApplicationContext().getString(
						R.string.borrandoLogs));
				dialog.show();
			}
		}

		protected void onPostExecute(Void unused) {
			if (this.dialog.isShowing())
				this.dialog.dismiss();
			// The new query runs after the DELETE, so the list is rebuilt from the now empty
			// table.
			displayLog();
		}

		@Override
		protected Void doInBackground(Void... params) {
			LogsDatabaseHelper dbHelper = new LogsDatabaseHelper(mContext);
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			if (db != null) {
				// Removes every row of table Logs directly through the database helper, and the
				// connection is closed afterwards.
				db.execSQL("DELETE FROM Logs");
				db.close();
			}
			return null;
		}
	}

	private void writeLog(String mLog) {
		ContentValues mLogValues = new ContentValues();
		// Only the "Log" column is filled here; this method sets no "Date" value.
		mLogValues.put("Log", mLog);
		this.getContentResolver().insert(LogContentProvider.CONTENT_URI,
				mLogValues);
	}

	private boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// True only with an active network that reports connected; the mail server itself is not
		// checked.
		if (netInfo != null && netInfo.isConnected()) {
			return true;
		}
		return false;
	}

	private void gmailOauth() {
		List<String> cuentas = new ArrayList<String>();
		Account[] accounts = AccountManager.get(getApplicationContext())
				.getAccountsByType("com.google");
		for (Account account : accounts) {
			Log.i(TAG, "Found account:" + account.name);
			cuentas.add(account.name);
		}
		final CharSequence[] cuentasArray = cuentas.toArray(new CharSequence[cuentas.size()]);
		dialog = new AlertDialog.Builder(this);
		dialog.setTitle("Select account");
		// The -1 means no item is preselected, so the first tap selects and closes.
		dialog.setSingleChoiceItems(cuentasArray, -1, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				final String selectedAccount = cuentasArray[item].toString();
				Log.e(TAG, "Selected position: " + selectedAccount);
				dialog.cancel();
				// Accounts are listed again and matched by name to get the Account object; each
				// match sets me and starts a token request.
				Account[] accounts = AccountManager.get(
						getApplicationContext()).getAccountsByType(
						"com.google");
				for (Account account : accounts) {
					Log.i(TAG, "Found account:" + account.name);
					if (account.name.contentEquals(selectedAccount)) {
						me = account;
						getGmailToken();
					}
				}
			}
		});

		AlertDialog alert_dialog = dialog.create();
		alert_dialog.show();
	}

	private void getGmailToken() {
		dialogoGmailToken = new ProgressDialog(this);
		dialogoGmailToken.setMessage("Obteniendo token");
		dialogoGmailToken.show();
		// getAuthToken uses this Handler as the thread on which the callback runs, so
		// OnGmailTokenAcquired.run executes on the UI thread; handleMessage only logs messages
		// sent to it directly.
		final Handler gmailTokenErrorHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				Log.e(TAG, "Gmail token error handler: " + msg.toString());
			}
		};
		// Passing this activity lets AccountManager show any needed consent screen itself before
		// calling back.
		if (me != null)
			am.getAuthToken(me, "oauth2:https://mail.google.com/", null,
					this, new OnGmailTokenAcquired(), gmailTokenErrorHandler);
	}

	private class OnGmailTokenAcquired implements AccountManagerCallback<Bundle> {
		/**
		 * {@inheritDoc}
		 */
		@Override
		public void run(AccountManagerFuture<Bundle> result) {
			{
				if (dialogoGmailToken != null)
					dialogoGmailToken.dismiss();
				SharedPreferences prefs = PreferenceManager
						.getDefaultSharedPreferences(getApplicationContext());
				Bundle bundle;
				try {
					// The callback fires once the future is done, so getResult returns at once;
					// failures surface as the three caught exceptions.
					bundle = result.getResult();
					Log.e(TAG, "Cancelado: " + result.isCancelled() + " "
							+ bundle.getString("authFailedMessage")
							+ " "
							+ bundle.getString("errorMessage"));
					Log.e(TAG,
							"Recibido Token: "
									+ bundle.getString("authAccount")
									+ " - "
									+ bundle.getString("accountType")
									+ " - "
									+ bundle.getString("authTokenLabelKey"));
					String authToken = bundle.getString(AccountManager.KEY_AUTHTOKEN).toString();
					// The flag alternates between calls. It defaults to true, so the first token
					// is invalidated, the flag is set to false, and a second request follows. The
					// second callback reads false, resets the flag to true and uses the new token,
					// so each send does two requests and never uses a cached token.
					if (prefs.getBoolean("invalidateToken", true)) {
						am.invalidateAuthToken("com.google", authToken);
						SharedPreferences.Editor editor = prefs.edit();
						editor.putBoolean("invalidateToken", false);
						editor.commit();
						Log.e(TAG,
								"Obtenido token por primera vez, voy a invalidar y pedir nuevamente");
						getGmailToken();
					} else {
						Log.e(TAG,
								"Obtenido token por segunda vez, lo usar\u00e9");
						SharedPreferences.Editor editor = prefs.edit();
						editor.putBoolean("invalidateToken", true);
						editor.commit();
						// A KEY_INTENT result means the user still has to grant access; the intent
						// is started and no mail is sent on this pass.
						Intent launch = (Intent) result.getResult().get(
								AccountManager.KEY_INTENT);
						if (launch != null) {
							Log.e(TAG,
									"getOAuthToken devolvi\u00f3 un Inten: "
											+ launch.toString());
							startActivityForResult(launch, 0);
						} else {

							// guardo el token recibido

							String deviceId = Secure.getString(
									getContentResolver(), Secure.ANDROID_ID);
							// The key is derived from SALT, the package name and this device's
							// ANDROID_ID, so the stored values only decrypt on the same install
							// and device.
							PreferenceObfuscator prefObfuscator = new PreferenceObfuscator(
									PreferenceManager
											.getDefaultSharedPreferences(getApplicationContext()),
									new AESObfuscator(SALT,
											getPackageName(), deviceId));

							// The token and account name are saved under these keys before the
							// send task starts.
							prefObfuscator.putString("gmailOauthToken", bundle
									.getString(AccountManager.KEY_AUTHTOKEN));
							prefObfuscator.putString("gtalkAccount", bundle
									.getString(AccountManager.KEY_ACCOUNT_NAME));
							prefObfuscator.commit();

							sendLogAsyncTask = new SendLogAsyncTask();
							sendLogAsyncTask.execute();
						}
					}
				} catch (OperationCanceledException e) {
					prefs.edit().putBoolean("invalidateToken", true).commit();
					Toast.makeText(getApplicationContext(),
							"Operacion cancelada", Toast.LENGTH_LONG).show();
					e.printStackTrace();
				} catch (AuthenticatorException e) {
					prefs.edit().putBoolean("invalidateToken", true).commit();
					Toast.makeText(getApplicationContext(),
							"Permisos insuficientes", Toast.LENGTH_LONG).show();
					e.printStackTrace();
				} catch (IOException e) {
					prefs.edit().putBoolean("invalidateToken", true).commit();
					Toast.makeText(getApplicationContext(), "I/O Exception",
							Toast.LENGTH_LONG).show();
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * doInBackground returns null on success or the exception text on failure, and onPostExecute
	 * shows a matching dialog.
	 */
	private class SendLogAsyncTask extends AsyncTask<Void, Void, String> {
		private final ProgressDialog dialog = new ProgressDialog(
				LogsFragmentActivity.this);
		/**
		 * Failure marker: 0 until an attachment or send error sets it to 1. onPostExecute picks
		 * the error or success dialog from this, not from the returned string.
		 */
		private int failed = 0;

		public void closeDialogs() {
			if (this.dialog.isShowing())
				this.dialog.dismiss();
		}

		protected void onPreExecute() {
			dialog.setMessage(getApplicationContext().getString(
					R.string.sendingLog));
			dialog.show();
		}

		protected void onPostExecute(String error) {
			// An exception while dismissing is swallowed so the result dialog is still shown.
			try {
				if (this.dialog.isShowing())
					this.dialog.dismiss();
			} catch (Exception e) {
			}

			if (failed == 1) {
				// Display errors
				if (error.contains("Invalid Addresses"))
					error = getApplicationContext().getString(
							R.string.emailInvalidAddress);
				if (error.contains("Unknown SMTP host"))
					error = getApplicationContext().getString(
							R.string.smtpConnectionFailed);
				if (error.contains("AuthenticationFailedException"))
					error = getApplicationContext().getString(
							R.string.emailAuthenticationFailed);
				if (error.contains("Could not connect to SMTP host"))
					error = getApplicationContext().getString(
							R.string.smtpConnectionFailed);

				AlertDialog.Builder builder = new AlertDialog.Builder(
						LogsFragmentActivity.this);
				builder.setMessage(error)
						.setCancelable(false)
						.setPositiveButton(getApplicationContext().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
							}
						});
				// No dialog is shown if the activity is already finishing.
				if (! isFinishing())
					builder.show();
				
			} else {
				// Display success
				AlertDialog.Builder builder = new AlertDialog.Builder(
						LogsFragmentActivity.this);
				builder.setMessage(getApplicationContext().getString(
						R.string.logSuccesfullySended))
						.setCancelable(false)
						.setPositiveButton(getApplicationContext().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
							}
						});
				if (! isFinishing())
					builder.show();
			}
		}

		@Override
		protected String doInBackground(Void... params) {
			// The token is refreshed before the mail object is built.
			new GmailOauthTokenHelper().updateToken(mContext);

			// Instancio objeto Mail con mis datos
			MailOAuth myMail = new MailOAuth(mContext);

			String emailAddress = getApplicationContext().getString(
					R.string.persosContactEmail);
			// The only recipient is the address in the persosContactEmail resource.
			String[] recipients = new String[] { emailAddress };
			myMail.setTo(recipients);
			myMail.setSubject(getApplicationContext().getString(
					R.string.sendLogEmailSubject));
			myMail.setBody(getApplicationContext().getString(
					R.string.sendLogEmailBody));
			// The log database file is attached as a whole; if attaching fails, the task returns
			// before any send is tried.
			String logDBFilePath = getDatabasePath(LogsDatabaseHelper.dbName).getAbsolutePath();
			try {
				myMail.addAttachment(logDBFilePath);
				Log.i(TAG, "Adjuntando archivo: " + logDBFilePath);
			} catch (Exception e) {
				e.printStackTrace();
				Log.e(TAG, "Mail attachment error: " + e);
				failed = 1;
				return e.toString();
			}

			try {
				// Any exception from sending is turned into its text for onPostExecute to map.
				myMail.send();
				Log.i(TAG, "Mail enviado correctamente");
			} catch (Exception e) {
				e.printStackTrace();
				Log.e(TAG, "Mail sending error " + e);
				failed = 1;
				return e.toString();
			}
			return null;
		}
	}

}
