package com.fg.persoslite;

import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.sasl.SASLMechanism;
import org.jivesoftware.smack.util.StringUtils;

import java.io.IOException;

/**
 * SASL mechanism X-OAUTH2 for the chat login: the initial response is base64 of
 * "\0user\0token", the OAuth token standing in for the password.
 */
public class SASLGTalkOauthMechanism extends SASLMechanism {

	public SASLGTalkOauthMechanism(SASLAuthentication saslAuthentication) {
		super(saslAuthentication);
	}

	@Override
	protected String getName() {
		return "X-OAUTH2";
	}

	@Override
	protected void authenticate() throws IOException, XMPPException {
		byte[] credentials = ("\0" + authenticationId + "\0" + password).getBytes("UTF-8");
		getSASLAuthentication().send(new AuthMechanism(getName(), StringUtils.encodeBase64(credentials, false)));
	}
}
