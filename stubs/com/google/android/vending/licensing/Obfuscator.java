/*
 * Stand-in for the licensing library's Obfuscator interface (the library is not served by a registry).
 * Written from the app's callers: turns a value into text that can be stored and back again.
 */
package com.google.android.vending.licensing;

public interface Obfuscator {

	String obfuscate(String original, String key);

	/** Returns the original value, or throws when the text was not made by this obfuscator and key. */
	String unobfuscate(String obfuscated, String key) throws Exception;
}
