/*
 * Sends SMS_RECEIVED broadcasts built from hand-made GSM PDUs and checks which senders the app
 * records. A message is recorded, with a history row, a notification and a higher blocked total,
 * only for a premium user with SMS blocking on, and only when the normalised sender is listed with
 * a type other than 10. setUp makes the user premium and stores three numbers: one of type 1
 * titled Spam, one of type 2 with an empty title, and one of type 10.
 */
package com.lorvinor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.sql.Timestamp;
import java.util.List;

public class SmsTest extends AppHost {
	SQLiteHelper db;

	@Before
	public void setUp() {
		ownNumber("447700900123", 1);
		AppExt.cfg.i_premium = 1;
		db = new SQLiteHelper(app);
		db.addCenter(new CallCenter("447700900777", "Spam", 1, true, false, false, new Timestamp(0)));
		db.addCenter(new CallCenter("447700900778", "", 2, false, true, true, new Timestamp(0)));
		db.addCenter(new CallCenter("447700900779", "Friend", 10, true, true, true, new Timestamp(0)));
	}

	/** A GSM SMS-DELIVER PDU: the sender's address in semi-octets, the text in 7-bit septets. */
	static byte[] pdu(String sender, String text) {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		boolean intl = sender.startsWith("+");
		String digits = intl ? sender.substring(1) : sender;
		// Service-centre length 0, so no centre address follows; 0x04 is the first octet of an
		// SMS-DELIVER.
		o.write(0);
		o.write(0x04);
		// The address length counts digits, not octets. Type 0x91 marks an international number
		// and 0x81 any other.
		o.write(digits.length());
		o.write(intl ? 0x91 : 0x81);
		for (int i = 0; i < digits.length(); i += 2) {
			// Digits are packed in pairs with the second digit in the high nibble, and an odd
			// count pads the last high nibble with F. For example, 447700900777 gives 44 77 00 09
			// 70 77, and '*' becomes the nibble value 10.
			int hi = i + 1 < digits.length() ? "0123456789*#".indexOf(digits.charAt(i + 1)) : 0xF;
			o.write(hi << 4 | "0123456789*#".indexOf(digits.charAt(i)));
		}
		// Protocol identifier 0 and data coding 0 (the GSM 7-bit alphabet), followed by the
		// seven-octet service-centre time stamp.
		o.write(0);
		o.write(0);
		o.writeBytes(new byte[] { 0x62, 0x21, 0x61, 0x21, 0x43, 0x65, 0x00 });
		// The user-data length counts septets, one for each character.
		o.write(text.length());
		int acc = 0, bits = 0;
		for (char ch : text.toCharArray()) {
			// Each character's low 7 bits go above the bits already held, and every full octet is
			// written. For example, "Wi" gives 0x57 | 0x69<<7 = 0x34D7, which writes 0xD7 and
			// keeps 0x34 in 6 bits.
			acc |= (ch & 0x7F) << bits;
			for (bits += 7; bits >= 8; bits -= 8, acc >>= 8) o.write(acc & 0xFF);
		}
		// The bits left over after the last character fill one more octet, with its unused high
		// bits set to zero.
		if (bits > 0) o.write(acc);
		return o.toByteArray();
	}

	/** An SMS_RECEIVED broadcast as the system sends it. */
	void sms(String sender) {
		Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED");
		intent.putExtra("pdus", new Object[] { pdu(sender, "Win a prize") });
		// Marks the PDU as the 3GPP (GSM) kind, which is how pdu() encodes it.
		intent.putExtra("format", "3gpp");
		app.sendBroadcast(intent);
		idle();
	}

	@Test
	public void listedSendersSmsShowsInTheHistoryTabWithItsNotification() {
		MainActivity main = start();
		sms("+447700900777");
		// The history title is the list name with the number's title in parentheses.
		assertEquals(List.of("7700900777/Global blacklist (Spam)"), rows(tab(main, 1), R.id.BlockHistoryList));
		// The notification's parameter "history" is the one that opens the history tab.
		assertEquals(List.of("Unwanted SMS from 7700900777/Spam @history"), notices());
		assertEquals(1, AppExt.cfg.i_blocked_total);
	}

	@Test
	public void sendersAreNormalisedBeforeTheLookup() {
		// A national number, the 00 prefix and a leading '*' all come out as 447700900778, so each
		// of the three messages matches the listed number.
		sms("7700900778");
		sms("00447700900778");
		sms("*447700900778");
		assertEquals(3, db.getHistory().size());
		assertEquals("447700900778", db.getHistory().get(0).getPhone());
		assertEquals(3, AppExt.cfg.i_blocked_total);
	}

	@Test
	public void nothingWithoutPremiumOrSmsBlockingOrForUnlistedAndTypeTen() {
		// Nothing is recorded in four cases: a type-10 number, a number not on the list, SMS
		// blocking off, and premium off.
		sms("+447700900779");
		sms("+447700900700");
		AppExt.cfg.i_premium_block_sms = 0;
		sms("+447700900777");
		AppExt.cfg.i_premium_block_sms = 1;
		AppExt.cfg.i_premium = 0;
		sms("+447700900777");
		assertTrue(db.getHistory().isEmpty());
		assertTrue(notices().isEmpty());
		assertEquals(0, AppExt.cfg.i_blocked_total);
	}
}
