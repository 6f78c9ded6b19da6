/*
 * Stand-in for the licensing library's AESObfuscator, written from what the app uses: it is built
 * from a salt, the package name and the device id, and turns a preference value into text that
 * can't be read, and back. The key is the SHA-256 digest of those three; each value is sealed
 * with AES-GCM under a fresh nonce and tied to its preference key, so text made under another
 * key, salt, package or device does not open.
 */
package com.google.android.vending.licensing;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AESObfuscator implements Obfuscator {

	private static final int NONCE_BYTES = 12;
	private static final SecureRandom RANDOM = new SecureRandom();

	private final SecretKeySpec secret;

	public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			digest.update(salt);
			digest.update(String.valueOf(applicationId).getBytes(StandardCharsets.UTF_8));
			digest.update((byte) 0);
			digest.update(String.valueOf(deviceId).getBytes(StandardCharsets.UTF_8));
			secret = new SecretKeySpec(Arrays.copyOf(digest.digest(), 16), "AES");
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	private Cipher cipher(int mode, byte[] nonce, String key) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(mode, secret, new GCMParameterSpec(128, nonce));
		cipher.updateAAD(key.getBytes(StandardCharsets.UTF_8));
		return cipher;
	}

	public String obfuscate(String original, String key) {
		if (original == null) {
			return null;
		}
		byte[] nonce = new byte[NONCE_BYTES];
		RANDOM.nextBytes(nonce);
		try {
			byte[] sealed = cipher(Cipher.ENCRYPT_MODE, nonce, key).doFinal(original.getBytes(StandardCharsets.UTF_8));
			return Base64.getEncoder().encodeToString(ByteBuffer.allocate(nonce.length + sealed.length).put(nonce).put(sealed).array());
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	public String unobfuscate(String obfuscated, String key) throws GeneralSecurityException {
		if (obfuscated == null) {
			return null;
		}
		byte[] all = Base64.getDecoder().decode(obfuscated);
		if (all.length <= NONCE_BYTES) {
			throw new GeneralSecurityException("too short");
		}
		byte[] opened = cipher(Cipher.DECRYPT_MODE, Arrays.copyOf(all, NONCE_BYTES), key)
				.doFinal(all, NONCE_BYTES, all.length - NONCE_BYTES);
		return new String(opened, StandardCharsets.UTF_8);
	}
}
