package com.fg.persoslite;

import android.content.Intent;
import android.provider.Telephony;

import com.android.internal.telephony.EncodeException;
import com.android.internal.telephony.GsmAlphabet;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;

/** An incoming SMS as the radio hands it on: an SMS-DELIVER PDU (GSM 7-bit, else UCS2) in an SMS_RECEIVED broadcast. */
final class Pdus {

	private Pdus() {
	}

	static byte[] deliver(String from, String text) throws Exception {
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		pdu.write(0x00); // no service centre
		pdu.write(0x04); // SMS-DELIVER, no more messages
		String digits = from.startsWith("+") ? from.substring(1) : from;
		pdu.write(digits.length());
		pdu.write(from.startsWith("+") ? 0x91 : 0x81);
		String padded = digits.length() % 2 == 0 ? digits : digits + "F";
		for (int i = 0; i < padded.length(); i += 2) {
			pdu.write(Integer.parseInt("" + padded.charAt(i + 1) + padded.charAt(i), 16));
		}
		pdu.write(0x00); // protocol
		byte[] body;
		try {
			body = GsmAlphabet.stringToGsm7BitPacked(text);
			pdu.write(0x00); // 7-bit default alphabet
		} catch (EncodeException e) {
			byte[] ucs2 = text.getBytes("UTF-16BE");
			body = new byte[ucs2.length + 1];
			body[0] = (byte) ucs2.length;
			System.arraycopy(ucs2, 0, body, 1, ucs2.length);
			pdu.write(0x08); // UCS2, for text outside the GSM alphabet
		}
		byte[] time = { 0x62, 0x21, (byte) 0x81, 0x21, 0x00, 0x00, 0x00 };
		pdu.write(time, 0, time.length);
		pdu.write(body, 0, body.length);
		return pdu.toByteArray();
	}

	/** Delivers an SMS to the app's receivers, as an ordered broadcast. */
	static void receive(String from, String text) throws Exception {
		Intent sms = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
		sms.putExtra("pdus", new Object[] { deliver(from, text) });
		sms.putExtra("format", "3gpp");
		RuntimeEnvironment.getApplication().sendOrderedBroadcast(sms, null);
		Launcher.settle();
	}
}
