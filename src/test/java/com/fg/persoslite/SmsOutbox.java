/*
 * Robolectric shadow of SmsManager that records each outgoing message as one entry in a static
 * list. The list's lock guards every write and read. The list outlives each test, so tests clear
 * it themselves.
 */
package com.fg.persoslite;

import android.app.PendingIntent;
import android.telephony.SmsManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

/** Every SMS the app sends, in order, as "number|text". */
@Implements(SmsManager.class)
public class SmsOutbox {

	static final List<String> sent = new ArrayList<String>();

	@Implementation
	protected void sendTextMessage(String destination, String scAddress, String text, PendingIntent sent_, PendingIntent delivered) {
		synchronized (sent) {
			sent.add(destination + "|" + text);
		}
	}

	@Implementation
	protected void sendMultipartTextMessage(String destination, String scAddress, ArrayList<String> parts,
			ArrayList<PendingIntent> sentIntents, ArrayList<PendingIntent> deliveryIntents) {
		synchronized (sent) {
			// Parts are joined with no separator, so a split message reads like a one-part one.
			sent.add(destination + "|" + String.join("", parts));
		}
	}

	/**
	 * Matching on the number plus the bar keeps the number 600 from matching an entry such as
	 * "6001…|…": the entry "600111222|hi" read with 600111222 gives "hi".
	 */
	static List<String> to(String number) {
		List<String> out = new ArrayList<String>();
		synchronized (sent) {
			for (String s : sent) {
				if (s.startsWith(number + "|")) {
					out.add(s.substring(number.length() + 1));
				}
			}
		}
		return out;
	}
}
