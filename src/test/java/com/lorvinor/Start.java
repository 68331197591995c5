/*
 * Prints a text picture of the running app instead of asserting anything: the current tab's
 * visible texts and list rows, any dialog still showing, and the latest toast. It prints the
 * window once at start, once more after the own-number dialog is filled and confirmed, and then
 * once for each of the first two tabs.
 */
package com.lorvinor;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The README's start: the app from its manifest, with the server stand-in on this machine, and
 * what its main window shows. With -Dphone=NUMBER the own-number dialog of the first run gets it.
 */
public class Start extends AppHost {

	@Test
	public void mainWindow() throws Exception {
		server();
		MainActivity main = start();
		show(main);
		String phone = System.getProperty("phone", "");
		Dialog d = ShadowDialog.getLatestDialog();
		// Only an alert dialog that is still showing is filled in; with no property set, or no
		// dialog, the run just goes on printing.
		if (phone.length() > 0 && d instanceof AlertDialog && d.isShowing()) {
			System.out.println("> typing " + phone + " into the dialog");
			findEdit(d.getWindow().getDecorView()).setText(phone);
			((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// waitFor's result is ignored, so if no toast comes the run still goes on and prints
			// whatever is there.
			waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
			show(main);
		}
		// Only tabs 0 and 1 are switched to; tab 2 is printed only if it was current at start.
		for (int tab = 0; tab < 2; tab++) {
			main.tabHost.setCurrentTab(tab);
			show(main);
		}
	}

	/**
	 * Depth-first search over the children in order, returning the first EditText found, or null.
	 */
	private static EditText findEdit(View v) {
		if (v instanceof EditText) return (EditText) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				EditText e = findEdit(((ViewGroup) v).getChildAt(i));
				if (e != null) return e;
			}
		return null;
	}

	private static void show(MainActivity main) {
		// Runs queued work first, so the printout shows the screen after pending updates.
		idle();
		System.out.println("== " + main.getTitle());
		StringBuilder tabs = new StringBuilder("tabs:");
		for (int i = 0; i < main.tabHost.getTabWidget().getChildCount(); i++)
			tabs.append(" [").append(((TextView) main.tabHost.getTabWidget().getChildAt(i).findViewById(R.id.tab_titulek)).getText()).append(']');
		System.out.println(tabs + " current: " + main.tabHost.getCurrentTab());
		print(main.getCurrentActivity().getWindow().getDecorView(), "  ");
		Dialog d = ShadowDialog.getLatestDialog();
		if (d != null && d.isShowing()) {
			System.out.println("dialog:");
			print(d.getWindow().getDecorView(), "  ");
		}
		// The latest toast stays recorded until something resets it, so a toast from an earlier
		// step is printed again.
		if (ShadowToast.getTextOfLatestToast() != null) System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
	}

	private static void print(View v, String indent) {
		// A hidden view is skipped together with everything under it.
		if (!v.isShown()) return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			System.out.println(indent + v.getClass().getSimpleName() + ": " + ((TextView) v).getText());
		// A ListView prints its adapter's items through toString rather than its child views, so
		// rows with no child view laid out are printed too.
		if (v instanceof ListView) {
			ListView lv = (ListView) v;
			for (int i = 0; lv.getAdapter() != null && i < lv.getAdapter().getCount(); i++)
				System.out.println(indent + "row: " + lv.getAdapter().getItem(i));
		} else if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i), indent);
	}
}
