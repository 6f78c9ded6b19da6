/*
 * Shows remote tracking settings from a preference XML inside a custom title-less layout, with the
 * summaries of three preferences rendered in black. The two client preferences each open a picker
 * listing the Android and iPhone strings, then start their client activity with the picked
 * position passed under CONTACT_TYPE.
 */
package com.fg.persoslite;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.text.Html;
import android.view.Window;

public class RemoteTrackingActivity extends PreferenceActivity {

	private static final String TAG = "MobSOS - RemoteTrackingActivity";
	
	/**
	 * Extra key under which the chosen platform index travels; receiving activities must read it
	 * with the same string.
	 */
	public static String CONTACT_TYPE = "CONTACT_TYPE";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Window features must be requested before content is added, which is why this precedes
		// super.onCreate and setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.remote_tracking_preferences);
		// A custom layout for a PreferenceActivity has to contain a list view with the platform's
		// list id, or getListView fails and the preferences have nowhere to appear.
		setContentView(R.layout.remote_tracking_preferences_layout);
		getListView().setCacheColorHint(Color.TRANSPARENT);
		
        Preference remoteTrackingCheckbox = findPreference("remoteActivationPref");
        // The summary string is wrapped in a font tag and parsed by Html.fromHtml, so it renders
        // black whatever the theme's summary color is.
        remoteTrackingCheckbox.setSummary(Html.fromHtml("<font color=\"#000000\">" + getApplicationContext().getString(R.string.remote_activation_summary) + "</font>"));

        Preference remoteTrackingClientPref = findPreference("remoteTrackingClientPref");
        remoteTrackingClientPref.setSummary(Html.fromHtml("<font color=\"#000000\">" + getApplicationContext().getString(R.string.remoteTrackingMenuSummary) + "</font>"));

        Preference remoteActivationClientPref = findPreference("remoteActivationClientPref");
        remoteActivationClientPref.setSummary(Html.fromHtml("<font color=\"#000000\">" + getApplicationContext().getString(R.string.remoteActivationMenuSummary) + "</font>"));
        
        remoteTrackingClientPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				
				// on click
				final CharSequence[] items = {getApplicationContext().getString(R.string.android), getApplicationContext().getString(R.string.iphone)};

				AlertDialog.Builder builder = new AlertDialog.Builder(RemoteTrackingActivity.this);
				builder.setTitle(getApplicationContext().getString(R.string.selectRemoteOS));
				builder.setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
				    	Intent intent = new Intent();
						intent.setClass(getApplicationContext(), RemoteTrackingClientActivity.class);
						// item is the row position in items: 0 for the Android entry, 1 for the
						// iPhone entry.
						intent.putExtra(CONTACT_TYPE, item);
						startActivity(intent);
				    }
				});
				AlertDialog alert = builder.create();
				alert.show();

				return true;
			}
		});

        // Same picker as above, but the chosen index goes to the remote activation client instead.
        remoteActivationClientPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				
				// on click
				final CharSequence[] items = {getApplicationContext().getString(R.string.android), getApplicationContext().getString(R.string.iphone)};

				AlertDialog.Builder builder = new AlertDialog.Builder(RemoteTrackingActivity.this);
				builder.setTitle(getApplicationContext().getString(R.string.selectRemoteOS));
				builder.setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
				    	Intent intent = new Intent();
						intent.setClass(getApplicationContext(), RemoteActivationClientActivity.class);
						intent.putExtra(CONTACT_TYPE, item);
						startActivity(intent);
				    }
				});
				AlertDialog alert = builder.create();
				alert.show();

				return true;
			}
		});

	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
}
