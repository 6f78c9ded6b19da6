/*
 * Stand-in for the licensing library's AESObfuscator (not served by a registry).
 * Really encrypts with AES: the key is derived (PBKDF2) from the salt, the package name and the device id,
 * and each stored value is bound to its preference key, so a value copied under another key is refused.
 */
package com.google.android.vending.licensing;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class AESObfuscator implements Obfuscator {

	private static final byte[] IV = new byte[16];
	private static final String HEADER = "persos.AESObfuscator-1|";

	private final SecretKeySpec key;

	public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
		try {
			SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
			char[] password = (applicationId + deviceId).toCharArray();
			byte[] raw = factory.generateSecret(new PBEKeySpec(password, salt, 1024, 256)).getEncoded();
			key = new SecretKeySpec(raw, "AES");
		} catch (GeneralSecurityException e) {
			throw new RuntimeException("Invalid environment", e);
		}
	}

	public String obfuscate(String original, String prefKey) {
		if (original == null) {
			return null;
		}
		try {
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(IV));
			byte[] out = cipher.doFinal((HEADER + prefKey + original).getBytes(StandardCharsets.UTF_8));
			return Base64.getEncoder().encodeToString(out);
		} catch (GeneralSecurityException e) {
			throw new RuntimeException("Invalid environment", e);
		}
	}

	public String unobfuscate(String obfuscated, String prefKey) throws Exception {
		if (obfuscated == null) {
			return null;
		}
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(IV));
		String plain = new String(cipher.doFinal(Base64.getDecoder().decode(obfuscated)), StandardCharsets.UTF_8);
		String header = HEADER + prefKey;
		if (!plain.startsWith(header)) {
			throw new Exception("Header not found (invalid data or key): " + obfuscated);
		}
		return plain.substring(header.length());
	}
}
