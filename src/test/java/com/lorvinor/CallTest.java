/*
 * Sends PHONE_STATE broadcasts the way the system does and checks how the app's call handling
 * reacts. The checks cover what lands in the history table, which notices are posted and which tab
 * they open, and the blocked total in AppExt.cfg. Setup stores three entries: 777 as a global type
 * 1 entry, 778 as a local type 2 entry, and 779 with type 10. The last test adds the HTTP server
 * to check the automatic list download.
 */
package com.lorvinor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

public class CallTest extends AppHost {
	SQLiteHelper db;

	@Before
	public void setUp() {
		PhoneData.register();
		ownNumber("447700900123", 1);
		// Today's day number, so the list does not count as stale unless a test says otherwise.
		AppExt.cfg.i_db_updated = CFce.daysFromCheckPoint();
		db = new SQLiteHelper(app);
		db.addCenter(new CallCenter("447700900777", "Spam", 1, true, false, false, new Timestamp(0)));
		db.addCenter(new CallCenter("447700900778", "", 2, false, true, true, new Timestamp(0)));
		db.addCenter(new CallCenter("447700900779", "Friend", 10, true, true, true, new Timestamp(0)));
	}

	/** A PHONE_STATE broadcast as the system sends it. */
	void call(int state, String number) {
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		// The shadow's call state is set as well as the broadcast extras, so code that asks
		// TelephonyManager sees the same state.
		shadowOf(tm).setCallState(state, number);
		Intent intent = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
		intent.putExtra(TelephonyManager.EXTRA_STATE, state == TelephonyManager.CALL_STATE_RINGING ? TelephonyManager.EXTRA_STATE_RINGING : TelephonyManager.EXTRA_STATE_IDLE);
		// A null number leaves the extra out, as when the system withholds it.
		if (number != null) intent.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
		app.sendBroadcast(intent);
		idle();
	}

	void ring(String number) {
		call(TelephonyManager.CALL_STATE_RINGING, number);
	}

	List<String> history() {
		List<String> out = new ArrayList<>();
		for (CallHistory h : db.getHistory()) out.add(h.toString());
		return out;
	}

	@Test
	public void listedNumbersCallLandsInTheHistoryTab() {
		MainActivity main = start();
		ring("+447700900777");
		// "+447700900777" matches the entry stored as 447700900777 once it is canonized, and the
		// history tab shows the global list's label.
		assertEquals(List.of("7700900777/Global blacklist (Spam)"), rows(tab(main, 1), R.id.BlockHistoryList));
		assertEquals(List.of("Call blocked: 7700900777/Spam @history"), notices());
		assertEquals(1, AppExt.cfg.i_blocked_total);
	}

	@Test
	public void onlyRingingIsHandledAndHiddenNumbersFollowTheirToggle() {
		// An idle state is not handled even for a listed number. "" and "-1" count as hidden
		// numbers and are ignored while the hidden-number toggle is 0.
		call(TelephonyManager.CALL_STATE_IDLE, "447700900777");
		ring("");
		ring("-1");
		assertTrue(history().isEmpty());
		AppExt.cfg.i_block_invisible_numbers = 1;
		ring("");
		ring("-2");
		ring("-3");
		assertEquals(3, history().size());
		assertEquals("Unknown number (Call from a hidden number)", history().get(0));
		assertEquals("Blocked a call from a hidden number @history", notices().get(0));
		assertEquals(3, AppExt.cfg.i_blocked_total);
	}

	@Test
	public void premiumBlocksNumbersThatNoContactHas() {
		// Anna's number is in the contacts, so her call passes. 401 is in neither the contacts nor
		// the list, so it is blocked only while premium and the toggle are both on; with premium
		// off, 402 passes.
		PhoneData.contacts.add(new String[] { "1", "Anna", "+447700900400" });
		AppExt.cfg.i_premium = 1;
		AppExt.cfg.i_premium_block_not_in_contacts = 1;
		ring("+447700900400");
		assertTrue(history().isEmpty());
		ring("+447700900401");
		assertEquals(List.of("447700900401 (Call from a number not in contacts)"), history());
		assertEquals(List.of("Call blocked: 7700900401 @history"), notices());
		AppExt.cfg.i_premium = 0;
		ring("+447700900402");
		assertEquals(1, history().size());
	}

	@Test
	public void blockModesAndTypeTen() {
		// 00447700900778 is the local entry written another way and is recorded as blocked
		// locally; 779, of type 10, is not blocked.
		ring("00447700900778");
		assertEquals(List.of("447700900778 (Blocked locally)"), history());
		ring("447700900779");
		assertEquals(1, history().size());
		// In mode 0 the global entry only brings a notice that leads to settings, and no block.
		AppExt.cfg.i_block_call_center = 0;
		ring("447700900777");
		assertEquals(1, history().size());
		assertTrue(notices().contains("Listed number calling: 7700900777/Spam @settings"));
		// Without premium, mode 2 blocks nothing.
		AppExt.cfg.i_block_call_center = 2;
		ring("447700900777");
		assertEquals(1, history().size());
		// With premium, mode 2 blocks only when isFreeTime holds at the moment the test runs,
		// hence an expected count of 2 or 1.
		AppExt.cfg.i_premium = 1;
		ring("447700900777");
		assertEquals(CFce.isFreeTime() ? 2 : 1, history().size());
	}

	@Test
	public void premiumAutoUpdateAfterADayAndStaleNoticeOnceADay() throws Exception {
		server();
		// Another phone's report puts 888 on the server list, which the automatic download should
		// bring in.
		DownloadTest.report("GB", "447700900124", "447700900888;Fraud;3;1");
		int today = CFce.daysFromCheckPoint();
		// The list is six days old. The first ring posts the stale notice and records today in
		// i_db_notified, so the second ring on the same day posts none.
		AppExt.cfg.i_db_updated = today - 6;
		ring("447700900999");
		ring("447700900998");
		assertEquals(List.of("The list of blocked numbers is out of date. Please download it again. @settings"), notices());
		assertEquals(today, AppExt.cfg.i_db_notified);
		AppExt.cfg.i_premium = 1;
		// With premium on, this ring starts a background download. waitFor runs the looper until
		// that thread has set the day to today.
		ring("447700900997");
		assertTrue(waitFor(() -> AppExt.cfg.i_db_updated == today));
		assertTrue(db.getCenter("447700900888").getIs_Glob());
		assertTrue(waitFor(() -> notices().contains("The list of blocked numbers was updated. @settings")));
	}
}
