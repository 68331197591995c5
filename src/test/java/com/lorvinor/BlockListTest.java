/*
 * Drives the first tab, the block list, through its dialogs: entry by hand with its checks, the
 * recent-calls picker, the contact picker, and delete from the long-press menu. Each test starts
 * with a GB own number and PhoneData registered, and fills the call log and contacts itself.
 * Results are read back from the list rows, the counter text, toasts and the database.
 */
package com.lorvinor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import java.util.ArrayList;
import java.util.List;

public class BlockListTest extends AppHost {
	MainActivity main;
	Tab1 tab1;

	@Before
	public void setUp() {
		// PhoneData is registered before start(), so it is in place when MainActivity is built.
		PhoneData.register();
		ownNumber("447700900123", 1);
		main = start();
		tab1 = (Tab1) main.getCurrentActivity();
	}

	AlertDialog enter(String phone, String label) {
		// The latest dialog is the entry dialog that the preceding click opened. The
		// annoying-person choice is the one the first test sees stored as type 2.
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) d.findViewById(R.id.txtPhone)).setText(phone);
		((EditText) d.findViewById(R.id.txtLabel)).setText(label);
		((RadioButton) d.findViewById(R.id.radioAnnoyingPerson)).setChecked(true);
		// The positive button runs the checks, and the dialog stays open when a check fails.
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		return d;
	}

	String counter() {
		return ((TextView) tab1.findViewById(R.id.textBlockedPhone)).getText().toString();
	}

	@Test
	public void numberAddedByHandShowsInTheList() {
		click(tab1, R.id.but_add_manually);
		AlertDialog d = enter("07700 900555", "Pest");
		assertFalse(d.isShowing());
		// The national form, with its space and trunk 0, is stored under the GB key 447700900555.
		// The row shows the number without its dial code, 7700900555, followed by the label.
		assertEquals("The number 447700900555 is blocked.", ShadowToast.getTextOfLatestToast());
		assertEquals(List.of("7700900555/Pest"), rows(tab1, R.id.BlockedList));
		assertEquals("Blocked phone numbers 1/0", counter());
		assertEquals(2, new SQLiteHelper(app).getCenter("447700900555").getC_Type());
	}

	@Test
	public void enteredNumberAndLabelAreChecked() {
		click(tab1, R.id.but_add_manually);
		// Each input must fail: three digits are too short, "077009001234" leaves eleven national
		// digits, too many for GB, and a two-letter label is below the three characters needed.
		String[][] wrong = { { "123", "Pest", "The phone number is not valid." },
				{ "077009001234", "Pest", "The phone number is not valid." },
				{ "07700900555", "ab", "The label needs at least 3 characters." } };
		for (String[] w : wrong) {
			AlertDialog d = enter(w[0], w[1]);
			assertTrue(d.isShowing());
			assertEquals(w[2], ShadowToast.getTextOfLatestToast());
		}
		// Nothing may reach the database after failed entries.
		assertTrue(new SQLiteHelper(app).getLocalCenters().isEmpty());
	}

	@Test
	public void recentCallsPickerListsIncomingAndMissedOfThirtyDaysOnce() {
		long now = System.currentTimeMillis(), day = 86400000L;
		// Five calls, of which only two numbers may show. 601 appears twice, incoming and missed,
		// and is listed once; 602 is a missed call written with 00; 603 is outgoing; 604 is 31
		// days old.
		PhoneData.calls.add(new String[] { "+447700900601", "" + CallLog.Calls.INCOMING_TYPE, "" + (now - day), "Bob" });
		PhoneData.calls.add(new String[] { "00447700900602", "" + CallLog.Calls.MISSED_TYPE, "" + (now - 2 * day), null });
		PhoneData.calls.add(new String[] { "+447700900601", "" + CallLog.Calls.MISSED_TYPE, "" + (now - 3 * day), "Bob" });
		PhoneData.calls.add(new String[] { "+447700900603", "" + CallLog.Calls.OUTGOING_TYPE, "" + (now - day), "" });
		PhoneData.calls.add(new String[] { "+447700900604", "" + CallLog.Calls.INCOMING_TYPE, "" + (now - 31 * day), "" });
		click(tab1, R.id.but_block_contact);
		AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
		ListView list = picker.getListView();
		assertEquals(2, list.getCount());
		assertEquals("7700900601/Bob", list.getItemAtPosition(0).toString());
		// A call without a cached name shows the number alone.
		assertEquals("7700900602", list.getItemAtPosition(1).toString());
		shadowOf(picker).clickOnItem(0);
		idle();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Choosing a row opens the entry dialog filled with the number's canonical form and the
		// caller's name.
		assertEquals("447700900601", ((EditText) d.findViewById(R.id.txtPhone)).getText().toString());
		assertEquals("Bob", ((EditText) d.findViewById(R.id.txtLabel)).getText().toString());
	}

	@Test
	public void contactPickerOpensTheDialogForEachOfTheContactsNumbers() {
		// Carol has two numbers under contact id 7 and Dave has one under id 8. The result names
		// id 7, so only Carol's two numbers get a dialog each.
		PhoneData.contacts.add(new String[] { "7", "Carol", "+447700900701" });
		PhoneData.contacts.add(new String[] { "7", "Carol", "00447700900702" });
		PhoneData.contacts.add(new String[] { "8", "Dave", "+447700900801" });
		click(tab1, R.id.but_block_sim);
		Intent pick = shadowOf((Activity) main).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		assertEquals(ContactsContract.Contacts.CONTENT_URI, pick.getData());
		// the result as the system delivers it to the tab that asked: through its group, by its id
		ReflectionHelpers.callInstanceMethod(main, "dispatchActivityResult", from(String.class, "tabBlock"),
				from(int.class, Tab1.CONTACT_PICKER_RESULT), from(int.class, Activity.RESULT_OK),
				from(Intent.class, new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7"))),
				from(android.app.ComponentCaller.class, null), from(String.class, "result"));
		idle();
		List<String> numbers = new ArrayList<>();
		// Every shown dialog is scanned, not only the latest, because one dialog opens for each
		// number.
		for (android.app.Dialog d : ShadowDialog.getShownDialogs())
			if (d.findViewById(R.id.txtPhone) != null) numbers.add(((EditText) d.findViewById(R.id.txtPhone)).getText() + "/" + ((EditText) d.findViewById(R.id.txtLabel)).getText());
		assertEquals(List.of("447700900701/Carol", "447700900702/Carol"), numbers);
		// Only the latest dialog is confirmed, so the list holds a single row.
		enter("447700900702", "Carol");
		assertEquals(List.of("7700900702/Carol"), rows(tab1, R.id.BlockedList));
	}

	@Test
	public void longPressDeleteRemovesTheEntry() {
		click(tab1, R.id.but_add_manually);
		enter("07700900555", "Pest");
		ListView list = (ListView) tab1.findViewById(R.id.BlockedList);
		// Running the looper first lets the list lay out the new row, so getChildAt(0) exists.
		idle();
		list.showContextMenuForChild(list.getChildAt(0));
		idle();
		// The context menu is read as the latest alert dialog, and its first item is delete.
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(menu).clickOnItem(0);
		idle();
		assertTrue(rows(tab1, R.id.BlockedList).isEmpty());
		// Deleting also brings the local count in cfg back to 0, and the counter text follows.
		assertEquals(0, AppExt.cfg.i_loc_count);
		assertEquals("Blocked phone numbers 0/0", counter());
	}
}
