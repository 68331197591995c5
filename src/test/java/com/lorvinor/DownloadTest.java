/*
 * Exercises the download button of the third tab against the test HTTP server. An entry another
 * phone reported arrives as a global entry, and the phone's own local entries and history are sent
 * and then lose their sync flags. Premium from the server switches the premium controls on and
 * off, and without a network nothing is sent. report posts an entry the way another phone would,
 * through HttpQuery.connect; any host works because AppHost routes plain HTTP to the server.
 */
package com.lorvinor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.widget.TextView;

import example.service.ServiceServer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;

public class DownloadTest extends AppHost {

	static void report(String country, String phone, String entry) {
		// Uri.encode escapes the ; separators, so the whole entry reaches the server as a single b
		// value.
		HttpQuery.connect("http://service.example/b.aspx?p=" + phone + "&c=" + country + "&b=" + Uri.encode(entry));
	}

	static boolean toasted(int id) {
		return ShadowToast.showedToast(RuntimeEnvironment.getApplication().getString(id));
	}

	@Test
	public void downloadTakesAnotherPhonesReportsAndSendsOwnChangesAndHistory() throws Exception {
		ServiceServer s = server();
		report("IE", "447700900111", "447700900999;Spam;1;1");
		ownNumber("447700900222", 1);
		// The report was made with country IE, and the own SIM country is switched to IE to match
		// before the download.
		AppExt.cfg.sim_country = "IE";
		SQLiteHelper db = new SQLiteHelper(app);
		// A local entry and a history row, both flagged for sync, which the download must send and
		// then clear.
		db.addCenter(new CallCenter("447700900555", "Pest", 2, false, true, true, new Date()));
		db.addHistory(new CallHistory("447700900555", "Blocked locally", new Date(), true, true));
		MainActivity main = start();
		Tab1 tab1 = (Tab1) main.getCurrentActivity();
		// Cleared so that only connections opened by the download are counted.
		callers.clear();
		click(tab(main, 2), R.id.but_download_database);
		assertTrue(waitFor(() -> toasted(R.string.database_was_updated)));
		// the UI thread (the test's own here) opens no connection
		assertFalse(callers.contains(Thread.currentThread()));
		// A user id above 0 shows that the server registered the phone.
		assertTrue(AppExt.cfg.i_id_user > 0);
		assertTrue(db.getCenter("447700900999").getIs_Glob());
		assertEquals(CFce.daysFromCheckPoint(), AppExt.cfg.i_db_updated);
		assertTrue(AppExt.cfg.i_db_version > 0);
		assertEquals("Blocked phone numbers 1/1", ((TextView) tab1.findViewById(R.id.textBlockedPhone)).getText().toString());
		// The server keeps the own phone's reports by number, as label;type.
		assertEquals("Pest;2", s.reportsOf("447700900222").get("447700900555"));
		assertEquals(1, s.historyOf("447700900222").size());
		assertTrue(db.getSyncCenters().isEmpty());
		assertTrue(db.getSyncHistory().isEmpty());
	}

	@Test
	public void premiumFromTheServerSwitchesOnAndOff() throws Exception {
		ServiceServer s = server();
		s.setPremium("447700900333", true);
		ownNumber("447700900333", 1);
		MainActivity main = start();
		Tab3 tab3 = (Tab3) tab(main, 2);
		click(tab3, R.id.but_download_database);
		// Premium arrives on the background thread, so the looper runs until both cfg and the
		// free-time radio show it.
		assertTrue(waitFor(() -> AppExt.cfg.i_premium == 1 && tab3.findViewById(R.id.radioBlockFreetime).isEnabled()));
		assertTrue(notices().contains("Premium account activated @settings"));
		assertTrue(tab3.findViewById(R.id.but_premium_block_sms).isEnabled());
		assertTrue(tab3.findViewById(R.id.radioBlockFreetime).isEnabled());
		// ads were shown, so the app restarts to unload them
		assertTrue(waitFor(() -> toasted(R.string.database_was_updated)));
		assertTrue(main.isFinishing());
		ShadowToast.reset();
		// The next activity started is a new MainActivity.
		assertEquals(MainActivity.class.getName(), shadowOf((android.app.Activity) main).getNextStartedActivity().getComponent().getClassName());

		s.setPremium("447700900333", false);
		AppExt.cfg.i_block_call_center = 2;
		// ownNumber saves cfg again, which stores the mode 2 set just above before the second
		// start.
		ownNumber("447700900333", 1);
		MainActivity again = start();
		Tab3 tab3b = (Tab3) tab(again, 2);
		click(tab3b, R.id.but_download_database);
		// Losing premium drops free-time mode 2 back to 1, always, and the radio group follows.
		assertTrue(waitFor(() -> AppExt.cfg.i_premium == 0 && AppExt.cfg.i_block_call_center == 1));
		assertTrue(notices().contains("Premium account deactivated @settings"));
		assertFalse(tab3b.findViewById(R.id.but_premium_block_sms).isEnabled());
		assertFalse(tab3b.findViewById(R.id.radioBlockFreetime).isEnabled());
		assertEquals(1, AppExt.cfg.i_block_call_center);
		assertEquals(R.id.radioBlockAlways, ((android.widget.RadioGroup) tab3b.findViewById(R.id.radioBlockType)).getCheckedRadioButtonId());
		assertTrue(waitFor(() -> toasted(R.string.database_was_updated)));
	}

	@Test
	public void syncFlagsStayWhenTheServerTakesNothing() throws Exception {
		ServiceServer s = server();
		ownNumber("447700900444", 1);
		SQLiteHelper db = new SQLiteHelper(app);
		// A label containing ;, the field separator, is one the server takes nothing of, so the
		// entry must keep its sync flag.
		db.addCenter(new CallCenter("447700900556", "a;b", 2, false, true, true, new Date()));
		MainActivity main = start();
		click(tab(main, 2), R.id.but_download_database);
		assertTrue(waitFor(() -> toasted(R.string.database_was_updated)));
		assertTrue(s.reportsOf("447700900444").isEmpty());
		assertEquals(1, db.getSyncCenters().size());
	}

	@Test
	public void withoutNetworkNothingIsSent() throws Exception {
		server();
		ownNumber("447700900445", 1);
		MainActivity main = start();
		// The network is removed after start(), so only the download sees no connection; it ends
		// with the no-internet toast and no user id.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		click(tab(main, 2), R.id.but_download_database);
		assertTrue(waitFor(() -> toasted(R.string.app_needs_inet_connection)));
		assertEquals(0, AppExt.cfg.i_id_user);
	}
}
