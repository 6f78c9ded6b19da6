package com.fg.persoslite;

/**
 * Refreshes the Google token for the chat login (Google Talk scope), kept as "gtalkOauthToken",
 * which every chat sender reads.
 */
public class GtalkOauthTokenHelper extends GmailOauthTokenHelper {

	@Override
	protected String getScope() {
		return "oauth2:https://www.googleapis.com/auth/googletalk";
	}

	@Override
	protected String getTokenKey() {
		return "gtalkOauthToken";
	}
}
