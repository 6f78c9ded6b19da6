package com.fg.persoslite;

import android.content.SharedPreferences;

/**
 * Keeps the Twitter OAuth credentials in the preferences.
 */
public class AlmacenCredenciales {

	static final String TOKEN = "twitterAccessToken";
	static final String SECRET = "twitterAccessTokenSecret";
	private final SharedPreferences prefs;

	public AlmacenCredenciales(SharedPreferences prefs) {
		this.prefs = prefs;
	}

	/** Clears the stored credentials. */
	public void borra() {
		prefs.edit().remove(TOKEN).remove(SECRET).commit();
	}
}
