/*
 * Stand-in for the licensing library's Obfuscator type (the library is not served by a registry),
 * written from the app's callers: turns a preference value into text that can be stored, and back.
 */
package com.google.android.vending.licensing;

public interface Obfuscator {

	String obfuscate(String original, String key);

	/** The original value; throws when the text was not made by this obfuscator for this key. */
	String unobfuscate(String obfuscated, String key) throws Exception;
}
