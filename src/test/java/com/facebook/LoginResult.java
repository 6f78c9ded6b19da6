package com.facebook;

import android.content.Intent;

import java.util.Date;

/**
 * Facebook's sign-in is not rebuilt: this is the result its login screen hands back to the app
 * after the user has logged in, built from the request the SDK sent to that screen.
 */
public final class LoginResult {

	private LoginResult() {
	}

	public static Intent loggedIn(Intent login, String token, long expires) {
		AuthorizationClient.AuthorizationRequest request = (AuthorizationClient.AuthorizationRequest) login.getSerializableExtra("request");
		AccessToken accessToken = AccessToken.createFromExistingAccessToken(token, new Date(expires), new Date(),
				AccessTokenSource.WEB_VIEW, request.getPermissions());
		return new Intent().putExtra(LoginActivity.RESULT_KEY, AuthorizationClient.Result.createTokenResult(request, accessToken));
	}
}
