/*
 * Checks the first screen after a start with an own number already set: three tabs, the window
 * title, Tab1 as the first tab's activity with its three buttons shown, its block list, and the
 * counter text "0/1".
 */
package com.lorvinor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

public class StartTest extends AppHost {

	@Test
	public void mainActivityShowsThreeTabsAndTheBlockList() {
		// The other tests cast app to AppExt, and this check holds them to that.
		assertTrue(app instanceof AppExt);
		ownNumber("447700900123", 1);
		MainActivity main = start();
		assertEquals(3, main.tabHost.getTabWidget().getChildCount());
		assertEquals("Call Blocker - Blocked phone numbers", main.getTitle().toString());
		Activity tab1 = main.getCurrentActivity();
		assertTrue(tab1 instanceof Tab1);
		assertTrue(shown(tab1.findViewById(R.id.but_block_contact)));
		assertTrue(shown(tab1.findViewById(R.id.but_block_sim)));
		assertTrue(shown(tab1.findViewById(R.id.but_add_manually)));
		assertTrue(tab1.findViewById(R.id.BlockedList) instanceof ListView);
		assertEquals("Blocked phone numbers 0/1", ((TextView) tab1.findViewById(R.id.textBlockedPhone)).getText().toString());
	}
}
