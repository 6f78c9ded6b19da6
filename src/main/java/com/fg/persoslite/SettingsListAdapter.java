package com.fg.persoslite;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

/**
 * Rows of the settings list, each given as "title:summary": the title, the summary and the go
 * icon; the device-administrator row (position 6 in SettingsActivity) shows whether it is on.
 */
public class SettingsListAdapter extends ArrayAdapter<String> {

	public SettingsListAdapter(Context context, List<String> rows) {
		super(context, R.layout.settings_row, rows);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView != null ? convertView
				: LayoutInflater.from(getContext()).inflate(R.layout.settings_row, parent, false);
		String row = getItem(position);
		int colon = row.indexOf(':');
		((TextView) v.findViewById(R.id.settingsTitle)).setText(row.substring(0, colon));
		((TextView) v.findViewById(R.id.settingsSummary)).setText(row.substring(colon + 1));
		int icon = R.drawable.go_icon;
		if (position == 6) {
			DevicePolicyManager policyManager = (DevicePolicyManager) getContext().getSystemService(Context.DEVICE_POLICY_SERVICE);
			icon = policyManager.isAdminActive(new ComponentName(getContext(), PerSOSDeviceAdmin.class))
					? R.drawable.checkbox_on : R.drawable.checkbox_off;
		}
		((ImageView) v.findViewById(R.id.goIcon)).setImageResource(icon);
		return v;
	}
}
