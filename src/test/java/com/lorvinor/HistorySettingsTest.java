/*
 * Checks the history and settings tabs against the same SQLiteHelper database the app uses: the
 * history list and clearing it, unblocking from a history row, the weekly review prompt, saving
 * the settings, the premium-only controls, and notifications that open a given tab. setUp sets an
 * own number and version code 1 before any start, so no first-run dialog takes the latest-dialog
 * slot. rows() gives each list row as "number/title", where the number is shown without the 44
 * dial code.
 */
package com.lorvinor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.sql.Timestamp;
import java.util.Date;
import java.util.List;

public class HistorySettingsTest extends AppHost {
	SQLiteHelper db;

	@Before
	public void setUp() {
		ownNumber("447700900123", 1);
		AppExt.cfg.i_ver_code = 1;
		db = new SQLiteHelper(app);
	}

	@Test
	public void historyTabShowsBlockedEventsNewestFirstAndClearEmptiesIt() {
		db.addHistory(new CallHistory("447700900701", "Blocked locally", new Date(1000), true, false));
		db.addHistory(new CallHistory("447700900702", "Global blacklist", new Date(2000), true, true));
		Activity tab2 = tab(start(), 1);
		// Newest first: the entry dated 2000 ms is listed before the one dated 1000 ms.
		assertEquals(List.of("7700900702/Global blacklist", "7700900701/Blocked locally"), rows(tab2, R.id.BlockHistoryList));
		click(tab2, R.id.but_clear_history);
		assertTrue(rows(tab2, R.id.BlockHistoryList).isEmpty());
		// Clearing empties the visible list, but getSyncHistory still returns one entry.
		assertEquals(1, db.getSyncHistory().size());
	}

	@Test
	public void unblockLocallyMarksTypeTenAndReloadsTheBlockList() {
		db.addCenter(new CallCenter("447700900777", "Spam", 1, true, false, false, new Timestamp(5000)));
		db.addHistory(new CallHistory("447700900777", "Global blacklist (Spam)", new Date(), true, true));
		MainActivity main = start();
		Activity tab1 = main.getCurrentActivity();
		// The global entry does not appear in the local block list before it is unblocked.
		assertTrue(rows(tab1, R.id.BlockedList).isEmpty());
		Activity tab2 = tab(main, 1);
		ListView list = (ListView) tab2.findViewById(R.id.BlockHistoryList);
		// The context menu comes up as the latest alert dialog, and its first item is the unblock
		// action.
		list.showContextMenuForChild(list.getChildAt(0));
		idle();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		idle();
		CallCenter cc = db.getCenter("447700900777");
		// Unblocking keeps the row but marks it local with type 10, and the first tab's list is
		// reloaded to show it.
		assertEquals(10, cc.getC_Type());
		assertTrue(cc.getIs_Loc());
		assertEquals("Blocking removed: 447700900777 (Spam)", ShadowToast.getTextOfLatestToast());
		assertEquals(List.of("7700900777/Spam"), rows(tab1, R.id.BlockedList));
	}

	@Test
	public void reviewRequestOnceAWeekUntilTheUserGoesToTheStore() {
		// A blocked total of 1 shows no prompt, and 2 does; each check starts the activity again
		// and opens the history tab.
		AppExt.cfg.i_blocked_total = 1;
		tab(start(), 1);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		AppExt.cfg.i_blocked_total = 2;
		tab(start(), 1);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Do you like the application?", shadowOf(d).getTitle().toString());
		// The next prompt is due 7 days after today's day count, so a start within that week shows
		// nothing.
		assertEquals(CFce.daysFromCheckPoint() + 7, AppExt.cfg.i_rcmd_next);
		ShadowAlertDialog.reset();
		tab(start(), 1);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// with no store app to open, the app stays up and the prompt comes back
		shadowOf(app).checkActivities(true);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// The failed store launch leaves i_rcmd_cnt at 1. A launch that succeeds sets it to -1,
		// which keeps the prompt away even after i_rcmd_next is reset to 0.
		assertEquals(1, AppExt.cfg.i_rcmd_cnt);
		shadowOf(app).checkActivities(false);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(-1, AppExt.cfg.i_rcmd_cnt);
		AppExt.cfg.i_rcmd_next = 0;
		tab(start(), 1);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void settingsAreSavedAtOnceAndShownAgainAfterARestart() {
		Activity tab3 = tab(start(), 2);
		click(tab3, R.id.but_block_unkn);
		((RadioGroup) tab3.findViewById(R.id.radioBlockType)).check(R.id.radioBlockNone);
		((AppExt) app).onCreate();
		assertEquals("44", AppExt.cfg.sim_dial);
		assertEquals("447700900123", AppExt.cfg.sim_phone);
		assertEquals(1, AppExt.cfg.i_block_invisible_numbers);
		// radioBlockNone is stored as 0. Together with the next test this gives 0 for none, 1 for
		// always and 2 for free time.
		assertEquals(0, AppExt.cfg.i_block_call_center);
		tab3 = tab(start(), 2);
		assertTrue(((ToggleButton) tab3.findViewById(R.id.but_block_unkn)).isChecked());
		assertEquals(R.id.radioBlockNone, ((RadioGroup) tab3.findViewById(R.id.radioBlockType)).getCheckedRadioButtonId());
	}

	@Test
	public void withoutPremiumItsControlsAreOffAndFreeTimeBecomesAlways() {
		// Without premium, a stored 2 (free time) is changed to 1 and the Always button is checked
		// instead.
		AppExt.cfg.i_block_call_center = 2;
		Activity tab3 = tab(start(), 2);
		for (int id : new int[] { R.id.but_premium_block_not_in_contacts, R.id.but_premium_automatic_update, R.id.but_premium_block_sms, R.id.radioBlockFreetime })
			assertFalse(tab3.findViewById(id).isEnabled());
		assertEquals(1, AppExt.cfg.i_block_call_center);
		assertEquals(R.id.radioBlockAlways, ((RadioGroup) tab3.findViewById(R.id.radioBlockType)).getCheckedRadioButtonId());
		assertEquals(app.getString(R.string.premium_warn_sms), ((TextView) tab3.findViewById(R.id.txt_premium_block_sms)).getText().toString());
		AppExt.cfg.i_premium = 1;
		AppExt.cfg.i_block_call_center = 2;
		tab3 = tab(start(), 2);
		assertTrue(tab3.findViewById(R.id.but_premium_block_sms).isEnabled());
		assertEquals(R.id.radioBlockFreetime, ((RadioGroup) tab3.findViewById(R.id.radioBlockType)).getCheckedRadioButtonId());
	}

	@Test
	public void aTappedNotificationOpensItsTab() throws Exception {
		// The parameter "history" in the notification opens tab 1, and "settings" opens tab 2.
		CFce.createNotificationWithParam(app, "Call Blocker", "Call blocked: 7700900777", "history", false);
		// Takes the content intent of the only notification posted.
		PendingIntent pi = shadowOf(app.getSystemService(android.app.NotificationManager.class)).getAllNotifications().get(0).contentIntent;
		pi.send();
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, opened).setup();
		assertEquals(1, c.get().tabHost.getCurrentTab());
		c.get().setIntent(new Intent().putExtra("intparam", "settings"));
		// A new intent takes effect on resume without recreating the activity, and the chosen tab
		// also survives a recreate.
		c.pause().resume();
		assertEquals(2, c.get().tabHost.getCurrentTab());
		c.recreate();
		assertEquals(2, c.get().tabHost.getCurrentTab());
	}
}
