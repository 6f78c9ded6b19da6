/*
 * Stand-in for the licensing library's PreferenceObfuscator, written from what the app uses:
 * putString keeps a value unreadable in the given SharedPreferences through an Obfuscator,
 * commit writes what was put, and getString gives the value back, or the default when it is
 * absent or can't be read.
 */
package com.google.android.vending.licensing;

import android.content.SharedPreferences;

public class PreferenceObfuscator {

	private final SharedPreferences preferences;
	private final Obfuscator obfuscator;
	private final SharedPreferences.Editor pending;

	public PreferenceObfuscator(SharedPreferences sp, Obfuscator o) {
		preferences = sp;
		obfuscator = o;
		pending = sp.edit();
	}

	public void putString(String key, String value) {
		pending.putString(key, obfuscator.obfuscate(value, key));
	}

	public String getString(String key, String defValue) {
		String stored = preferences.getString(key, null);
		try {
			return stored == null ? defValue : obfuscator.unobfuscate(stored, key);
		} catch (Exception unreadable) {
			return defValue;
		}
	}

	public void commit() {
		pending.commit();
	}
}
