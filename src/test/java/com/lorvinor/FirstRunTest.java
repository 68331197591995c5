/*
 * Runs the app's first start and what follows it through MainActivity: the own-number dialog and
 * its checks, the download of the blocked-number list from the local server, the news dialog shown
 * once per version, the Facebook share prompt after a download, and the ad banners on the three
 * tabs. Settings live in AppExt.cfg, which the tests set before start() and read afterwards. The
 * static helpers read Robolectric's records of every dialog and toast shown so far, so a test that
 * starts the activity twice resets those records in between.
 */
package com.lorvinor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.ViewGroup;
import android.widget.EditText;

import com.google.android.gms.ads.AdView;
import com.facebook.widget.FacebookDialog;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class FirstRunTest extends AppHost {

	/**
	 * Fills the latest alert dialog, whose whole view must be an EditText or the cast throws,
	 * presses its positive button, then runs queued work so that the dialog's handling and any
	 * toast are done before the caller asserts.
	 */
	static void ownNumberDialog(String phone) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(d).getView()).setText(phone);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	static boolean shown(String title) {
		for (android.app.Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof AlertDialog && d.isShowing() && title.equals("" + shadowOf((AlertDialog) d).getTitle())) return true;
		return false;
	}

	/**
	 * Tests poll this through waitFor, because the toast appears only after the download has
	 * finished.
	 */
	static boolean updated() {
		return ShadowToast.showedToast("The list of blocked numbers was updated.");
	}

	@Test
	public void firstRunAsksTheOwnNumberAndDownloadsTheList() throws Exception {
		server();
		// Puts one reported number into the server's GB list, so the first download has an entry
		// to store.
		DownloadTest.report("GB", "447700900911", "447700900912;Spam;1;1");
		AppExt.cfg.sim_country = "GB";
		AppExt.cfg.sim_dial = "44";
		MainActivity main = start();
		assertEquals(2, main.tabHost.getCurrentTab());
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Your phone number", shadowOf(d).getTitle().toString());
		// A 3-digit and then a 12-digit number are both rejected: the dialog stays open and the
		// last toast calls the number invalid.
		ownNumberDialog("123");
		ownNumberDialog("077009001234");
		assertTrue(d.isShowing());
		assertEquals("The phone number is not valid.", ShadowToast.getTextOfLatestToast());
		// The space is dropped and the leading 0 is replaced by the SIM dial code, so "07700
		// 900913" is stored as 447700900913.
		ownNumberDialog("07700 900913");
		assertFalse(d.isShowing());
		assertTrue(waitFor(FirstRunTest::updated));
		assertEquals("447700900913", new CConfig().sim_phone);
		// The downloaded number is stored as a global entry.
		assertTrue(new SQLiteHelper(app).getCenter("447700900912").getIs_Glob());
	}

	@Test
	public void whatIsNewOncePerVersionAndDownloadWhileTheGlobalListIsEmpty() throws Exception {
		server();
		// A set own number keeps the own-number dialog from showing, so the news dialog is the one
		// that is checked.
		ownNumber("447700900914", 0);
		start();
		assertTrue(shown("What is new in version 1.0"));
		assertEquals(1, AppExt.cfg.i_ver_code);
		assertTrue(waitFor(FirstRunTest::updated));
		// Both resets are needed because shown() and updated() would otherwise still see the first
		// start's dialog and toast.
		ShadowDialog.reset();
		ShadowToast.reset();
		// With the version code already recorded and a global count of 1, the second start shows
		// no dialog and starts no download.
		AppExt.cfg.i_glob_count = 1;
		start();
		assertTrue(ShadowDialog.getShownDialogs().isEmpty());
		assertFalse(updated());
	}

	@Test
	public void shareAfterADownloadWhenTheFacebookAppIsThere() throws Exception {
		server();
		ownNumber("447700900915", 1);
		// Marks version 1 as seen, so that no news dialog takes the latest-dialog slot that is
		// read after the download.
		AppExt.cfg.i_ver_code = 1;
		MainActivity main = start();
		click(tab(main, 2), R.id.but_download_database);
		assertTrue(waitFor(FirstRunTest::updated));
		// With no Facebook package installed, canPresentShareDialog fails and no share prompt is
		// shown.
		assertFalse(shown("Share on Facebook"));

		PackageInfo facebook = new PackageInfo();
		facebook.packageName = FacebookDialog.FACEBOOK_PACKAGE;
		shadowOf(app.getPackageManager()).installPackage(facebook);
		// Without this reset, updated() would already be true from the first download's toast.
		ShadowToast.reset();
		click(main.getCurrentActivity(), R.id.but_download_database);
		assertTrue(waitFor(FirstRunTest::updated));
		assertTrue(shown("Share on Facebook"));
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		Intent share = shadowOf((Activity) main).getNextStartedActivityForResult().intent;
		assertEquals(FacebookDialog.FACEBOOK_PACKAGE, share.getPackage());
		// RESULT_OK with didComplete true is what makes the app count the share as done: it sets
		// i_shared to -1 and thanks the user.
		shadowOf((Activity) main).receiveResult(share, Activity.RESULT_OK, new Intent().putExtra(FacebookDialog.DID_COMPLETE_KEY, true));
		idle();
		assertEquals(-1, AppExt.cfg.i_shared);
		assertEquals("Thanks for sharing!", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Searches only the direct children of the layout; a banner nested deeper is not found and
	 * gives null.
	 */
	static AdView ad(Activity tab, int layout) {
		ViewGroup ll = (ViewGroup) tab.findViewById(layout);
		for (int i = 0; i < ll.getChildCount(); i++)
			if (ll.getChildAt(i) instanceof AdView) return (AdView) ll.getChildAt(i);
		return null;
	}

	@Test
	public void adBannersWithoutPremiumFollowTheirTab() {
		ownNumber("447700900916", 1);
		ActivityController<MainActivity> c = launch();
		AdView ad1 = ad(c.get().getCurrentActivity(), R.id.tab1_layout);
		assertTrue(ad1.isShown());
		// Pausing and resuming the activity disables and then re-enables the banner, and
		// destroying it detaches the banner from its layout.
		c.pause();
		assertFalse(ad1.isEnabled());
		c.resume();
		assertTrue(ad1.isEnabled());
		assertTrue(ad(tab(c.get(), 1), R.id.tab2_layout).isShown());
		AdView ad3 = ad(tab(c.get(), 2), R.id.tab3_layout);
		assertTrue(ad3.isShown());
		c.pause().stop().destroy();
		assertNull(ad3.getParent());

		// With premium on, none of the three tab layouts gets a banner.
		AppExt.cfg.i_premium = 1;
		MainActivity main = start();
		assertNull(ad(main.getCurrentActivity(), R.id.tab1_layout));
		assertNull(ad(tab(main, 1), R.id.tab2_layout));
		assertNull(ad(tab(main, 2), R.id.tab3_layout));
	}
}
