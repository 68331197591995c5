/*
 * One provider class answers both the call-log and the contacts authority from the same static
 * lists. Call-log queries return every stored call, newest first, in four fixed columns whatever
 * the projection, selection or order. Contacts queries match rows by number on a phone_lookup
 * path, and otherwise by contact id taken from the first selection argument. Because the lists are
 * static, register() must run before a test adds rows. insert, update and delete change nothing.
 */
package com.lorvinor;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/**
 * The test's own stand-in for the phone's call log ("call_log") and contacts ("com.android.contacts")
 * providers: rows that a test puts in, answered to the queries the app makes.
 */
public class PhoneData extends ContentProvider {
	/** contact id, name, number */
	static final List<String[]> contacts = new ArrayList<>();
	/** number, type, date in ms, cached name */
	static final List<String[]> calls = new ArrayList<>();

	/**
	 * Clearing here drops rows left over from an earlier test; both registered instances read the
	 * same lists.
	 */
	static void register() {
		contacts.clear();
		calls.clear();
		Robolectric.setupContentProvider(PhoneData.class, CallLog.AUTHORITY);
		Robolectric.setupContentProvider(PhoneData.class, ContactsContract.AUTHORITY);
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
		if (uri.getAuthority().equals(CallLog.AUTHORITY)) {
			// The projection and selection are ignored: the columns are always number, type, date
			// and cached name.
			MatrixCursor c = new MatrixCursor(new String[] { CallLog.Calls.NUMBER, CallLog.Calls.TYPE, CallLog.Calls.DATE, CallLog.Calls.CACHED_NAME });
			List<String[]> rows = new ArrayList<>(calls);
			// Dates are compared as numbers in descending order, so a call at 2000 ms comes before
			// one at 1000 ms; a date that is not a number throws.
			rows.sort((a, b) -> Long.compare(Long.parseLong(b[2]), Long.parseLong(a[2])));
			for (String[] r : rows) c.addRow(r);
			return c;
		}
		MatrixCursor c = new MatrixCursor(projection);
		// A phone_lookup URI ends with the number being looked up. Any other contacts query needs
		// args[0] as the contact id, and fails when there are no selection arguments.
		boolean lookup = uri.getPathSegments().get(0).equals("phone_lookup");
		for (String[] r : contacts) {
			if (lookup ? r[2].equals(uri.getLastPathSegment()) : r[0].equals(args[0])) {
				Object[] row = new Object[projection.length];
				for (int i = 0; i < projection.length; i++)
					row[i] = projection[i].equals(ContactsContract.CommonDataKinds.Phone.NUMBER) ? r[2] : r[1];
				c.addRow(row);
			}
		}
		return c;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}
}
