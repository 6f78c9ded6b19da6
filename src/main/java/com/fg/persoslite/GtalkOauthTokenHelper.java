package com.fg.persoslite;

/**
 * Refreshes the Google token for the chat login (Google Talk scope); it is kept in the same
 * preference the mail sender reads.
 */
public class GtalkOauthTokenHelper extends GmailOauthTokenHelper {

	@Override
	protected String getScope() {
		return "oauth2:https://www.googleapis.com/auth/googletalk";
	}
}
