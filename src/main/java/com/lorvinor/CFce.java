/*
 * Static helpers the rest of the app calls. Phone numbers are parsed with libphonenumber into a
 * digits-only key of dial code plus national number, with a plain digit-stripping fallback when
 * parsing fails. SIM and account values are read one at a time, so a value the platform refuses
 * leaves only that field empty. Day and minute counters run from a fixed UTC point, and the list's
 * download day is stored in that unit. TryUpdateDatabase ties the pieces together: it checks the
 * network, builds the request from AppExt.cfg, streams the answer through HttpQuery into
 * SQLiteHelper, and only then writes version, day and counts back.
 */
package com.lorvinor;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;
import android.util.Patterns;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdView;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.io.BufferedReader;
import java.security.MessageDigest;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Shared helpers: phone numbers, phone data, dates, notifications, banners and the list download
 * without UI.
 */
public class CFce {

	/** Day and minute counters start here: 1 January 2013, 00:00 UTC. */
	private static final long CHECK_POINT;
	static {
		Calendar c = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
		// clear() wipes the current time, including hours and milliseconds, so only the date set
		// next counts; without it the moment the class loads would shift the checkpoint.
		c.clear();
		c.set(2013, Calendar.JANUARY, 1);
		CHECK_POINT = c.getTimeInMillis();
	}

	/** One notice that the next one replaces; notices of their own count up from the next id. */
	private static final int NOTIFICATION_ID = 1;
	/**
	 * Counts up from 100 for the life of the process, so notices that keep their own id never take
	 * id 1, which replacing notices share.
	 */
	private static int next_notification_id = 100;

	/** The international dial code of a two-letter country, e.g. "GB" gives "44"; "" if unknown. */
	public static String GetDialCode(String country) {
		// getCountryCodeForRegion gives 0 for a region the library does not know, and that becomes
		// "". The country must not be null, because toUpperCase is called on it.
		int code = PhoneNumberUtil.getInstance().getCountryCodeForRegion(country.toUpperCase());
		return code == 0 ? "" : String.valueOf(code);
	}

	/** True when a national number of this many digits is possible in the country. */
	public static boolean PhoneNumberLength(String country, int nationalLength) {
		// This keeps the run of fives within a long, whose largest value has 19 digits.
		if (nationalLength <= 0 || nationalLength > 17) return false;
		PhoneNumberUtil util = PhoneNumberUtil.getInstance();
		StringBuilder digits = new StringBuilder();
		// isPossibleNumberWithReason judges by length, so any digit works; for length 10 the probe
		// is 5555555555.
		for (int i = 0; i < nationalLength; i++) digits.append('5');
		Phonenumber.PhoneNumber number = new Phonenumber.PhoneNumber()
				.setCountryCode(util.getCountryCodeForRegion(country.toUpperCase()))
				.setNationalNumber(Long.parseLong(digits.toString()));
		// Only IS_POSSIBLE counts. TOO_SHORT, TOO_LONG and the result for an unknown region's
		// country code 0 all give false.
		return util.isPossibleNumberWithReason(number) == PhoneNumberUtil.ValidationResult.IS_POSSIBLE;
	}

	/**
	 * The form the database keys on: the dial code and the national number, digits only, e.g.
	 * "07700 900123" in GB gives "447700900123" and "+420777123456" gives "420777123456".
	 */
	public static String CanonizePhoneNumber(String phone, String country, String dial) {
		try {
			PhoneNumberUtil util = PhoneNumberUtil.getInstance();
			// parse uses the country as the default region for numbers without a leading +, so
			// "07700 900123" in GB loses its trunk 0. Text that is not a number throws and falls
			// through to the manual path below.
			Phonenumber.PhoneNumber number = util.parse(phone, country.toUpperCase());
			// The national significant number leaves out the national prefix, so the key is the
			// same however the number was dialled.
			return String.valueOf(number.getCountryCode()) + util.getNationalSignificantNumber(number);
		} catch (Exception e) {
			if (CConfig.WARN) Log.e("CFce", "CanonizePhoneNumber: " + e.toString());
		}
		// This path keeps the digits and a leading +, then drops an international prefix: "+1-23"
		// gives "123" and "0012" gives "12". A national number keeps its trunk 0 and gets no dial
		// code.
		String s = PhoneRemoveChars(phone);
		if (s.startsWith("+")) return s.substring(1);
		if (s.startsWith("00")) return s.substring(2);
		return s;
	}

	/** Keeps the digits and a leading "+", e.g. "+44 (0)20-7946" gives "+440207946". */
	public static String PhoneRemoveChars(String phone) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < phone.length(); i++) {
			char c = phone.charAt(i);
			// A + is kept only while nothing has been kept yet, so "1+2" gives "12". "(+44)" keeps
			// its + because the parenthesis is dropped first.
			if (Character.isDigit(c) || (c == '+' && sb.length() == 0)) sb.append(c);
		}
		return sb.toString();
	}

	/** SIM and account data; a value the phone does not give stays empty, sim_country never null. */
	public static CPhoneInfo ReadPhoneInfo(Context context) {
		CPhoneInfo inf = new CPhoneInfo();
		// email starts as "" so it stays empty when no account matches or the account lookup
		// throws.
		inf.email = "";
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// Each getter goes through read, so a SecurityException or a null from one value does not
		// stop the others. For example, if getDeviceId is refused, imei becomes "" while
		// sim_country still fills.
		inf.sim_country = read(tm::getSimCountryIso);
		inf.sim_operator = read(tm::getSimOperator);
		inf.sim_operator_name = read(tm::getSimOperatorName);
		inf.phone_num = read(tm::getLine1Number);
		inf.imei = read(tm::getDeviceId);
		inf.sim_serial_number = read(tm::getSimSerialNumber);
		try {
			// The first account whose name has the form of an email address is taken, and later
			// ones are not looked at.
			for (Account account : AccountManager.get(context).getAccounts()) {
				if (Patterns.EMAIL_ADDRESS.matcher(account.name).matches()) {
					inf.email = account.name;
					break;
				}
			}
		} catch (Exception e) {
			if (CConfig.WARN) Log.e("CFce", "ReadPhoneInfo: " + e.toString());
		}
		return inf;
	}

	/** One value of the phone's: "" when it has none or the platform refuses it. */
	private static String read(java.util.function.Supplier<String> value) {
		try {
			return nz(value.get());
		} catch (Exception e) {
			if (CConfig.WARN) Log.e("CFce", "ReadPhoneInfo: " + e.toString());
			return "";
		}
	}

	private static String nz(String s) {
		return s == null ? "" : s;
	}

	/**
	 * Gives false when there is no ConnectivityManager, no active network, or an active network
	 * that is not connected; TryUpdateDatabase checks this before building its request.
	 */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static boolean isNumeric(String s) {
		// Accepts an optional minus and at least one digit, nothing else. The value may be too
		// large for an int, and null or "" give false.
		return s != null && s.matches("-?\\d+");
	}

	public static int daysFromCheckPoint() {
		// Counts whole days since CHECK_POINT, rounded down, with day boundaries at midnight UTC;
		// 36 hours after the checkpoint gives 1. This is the value stored in i_db_updated.
		return (int) ((System.currentTimeMillis() - CHECK_POINT) / 86400000L);
	}

	public static long minutesFromCheckPoint(java.util.Date date) {
		// Dates before CHECK_POINT give a negative count; division rounds toward zero.
		return (date.getTime() - CHECK_POINT) / 60000L;
	}

	/** Weekends, and weekdays before 8:00 or from 18:00 on. */
	public static boolean isFreeTime() {
		// Uses the device's default time zone, unlike the day counters, which count in UTC. The 18
		// bound makes 17:59 work time and 18:00 free time.
		Calendar now = Calendar.getInstance();
		int day = now.get(Calendar.DAY_OF_WEEK);
		int hour = now.get(Calendar.HOUR_OF_DAY);
		return day == Calendar.SATURDAY || day == Calendar.SUNDAY || hour < 8 || hour >= 18;
	}

	/** The name of the contact that has this number, or "" when no contact has it. */
	public static String ContactExists(Context context, String number) {
		String name = "";
		Cursor cursor = null;
		try {
			// Uri.encode escapes characters such as + and spaces, so the number stays a single
			// path segment of the lookup URI.
			Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
			cursor = context.getContentResolver().query(uri,
					new String[] { ContactsContract.PhoneLookup.DISPLAY_NAME }, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				// Only the first matching row is read, and a null display name becomes "".
				name = nz(cursor.getString(0));
			}
		} catch (Exception e) {
			if (CConfig.WARN) Log.e("CFce", "ContactExists: " + e.toString());
		} finally {
			// The cursor is closed in finally, so it is released even when the query or the read
			// throws.
			if (cursor != null) cursor.close();
		}
		return name;
	}

	/**
	 * Tapping the notification opens MainActivity with the extra "intparam" = param. With
	 * replace true the notice takes the place of the previous such notice.
	 */
	public static void createNotificationWithParam(Context context, String title, String text, String param, boolean replace) {
		try {
			// With replace, id 1 is reused and notify swaps out the old notice; otherwise the id
			// is taken and then increased, for example 100 then 101. The id is also the
			// PendingIntent request code, which keeps each notice's intent, and so its intparam,
			// apart.
			int id = replace ? NOTIFICATION_ID : next_notification_id++;
			Intent intent = new Intent(context, MainActivity.class);
			intent.putExtra("intparam", param);
			// NEW_TASK is needed when the context is a receiver or the application rather than an
			// activity. CLEAR_TOP brings an existing MainActivity forward instead of stacking
			// another.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// FLAG_UPDATE_CURRENT writes the new extras into an existing PendingIntent with the
			// same request code, so a replacing notice opens with its own intparam.
			PendingIntent pi = PendingIntent.getActivity(context, id, intent,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			// Auto-cancel removes the notice once it is tapped.
			Notification n = new Notification.Builder(context)
					.setSmallIcon(R.drawable.ic_launcher)
					.setContentTitle(title)
					.setContentText(text)
					.setContentIntent(pi)
					.setAutoCancel(true)
					.build();
			NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			nm.notify(id, n);
		} catch (Exception e) {
			if (CConfig.WARN) Log.e("CFce", "createNotificationWithParam: " + e.toString());
		}
	}

	/** Adds an ad banner at the end of the layout and returns it. */
	public static AdView InsertBanner(Activity activity, LinearLayout layout) {
		// No ad unit, size or request is set here; those are left to whoever holds the returned
		// view.
		AdView adView = new AdView(activity);
		layout.addView(adView);
		return adView;
	}

	public static boolean isFacebookAvailable(Context context) {
		try {
			// The package lookup is only a presence check: a missing package throws
			// NameNotFoundException, which gives false.
			context.getPackageManager().getPackageInfo("com.facebook.katana", 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/** Logs the SHA hash of each key the app is signed with, in Base64. */
	public static void getKeyHashes(Activity activity) {
		try {
			PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_SIGNATURES);
			// Signatures can be null, and then the method ends without logging anything.
			if (info.signatures == null) return;
			for (Signature signature : info.signatures) {
				// A new digest is made for each signature, so one hash never includes bytes of
				// another; "SHA" names SHA-1.
				MessageDigest md = MessageDigest.getInstance("SHA");
				md.update(signature.toByteArray());
				if (CConfig.VERBOSE) Log.i("KeyHash", Base64.encodeToString(md.digest(), Base64.NO_WRAP));
			}
		} catch (Exception e) {
			if (CConfig.WARN) Log.e("CFce", "getKeyHashes: " + e.toString());
		}
	}

	/**
	 * Downloads the global list as the download button does, without UI, and keeps its version,
	 * day and counts. True when the list was read to its end.
	 */
	public static boolean TryUpdateDatabase(Context context) {
		try {
			// Without a network the method returns false at once and leaves cfg unchanged.
			if (!isNetworkAvailable(context)) return false;
			// The request carries the own number, the SIM country and the current list version,
			// for example ?p=447700900123&c=GB&v=5; appendQueryParameter encodes each value.
			String url = Uri.parse(CConfig.sApi_URL + "l.aspx").buildUpon()
					.appendQueryParameter("p", AppExt.cfg.sim_phone)
					.appendQueryParameter("c", AppExt.cfg.sim_country)
					.appendQueryParameter("v", String.valueOf(AppExt.cfg.i_db_version))
					.build().toString();
			int i_db_version;
			// try-with-resources closes the reader and its stream even when a line fails to parse.
			try (BufferedReader rd = HttpQuery.getBufferedReader(url)) {
				String line = rd.readLine();
				// An empty answer counts as failure, and nothing is stored.
				if (line == null) return false;
				// The first line starts with the new version, ending at the first colon, so
				// "12:..." gives 12. A first line that is not a number throws, and the method
				// returns false.
				i_db_version = Integer.parseInt(line.split(":")[0]);
				SQLiteHelper db = new SQLiteHelper(context);
				while ((line = rd.readLine()) != null) {
					String[] s = line.split(";");
					// Only lines of exactly four ;-separated fields are stored, with the first
					// three taken as number, label and type. For example, "447700900888;Fraud;3;1"
					// stores 447700900888 labelled Fraud with type 3. Lines with another field
					// count are skipped.
					if (s.length == 4) {
						// A type that is not a number throws and ends the download, while the
						// entries already added stay in the database.
						db.addCenter(new CallCenter(s[0], s[1], Integer.parseInt(s[2]),
								true, false, false, new Timestamp(0)));
					}
				}
			}
			// Day, version and counts are written only after the whole answer was read. A download
			// that fails midway keeps the old version, which the next request sends again.
			AppExt.cfg.i_db_updated = daysFromCheckPoint();
			AppExt.cfg.i_db_version = i_db_version;
			AppExt.cfg.UpdateCounts();
			return true;
		} catch (Exception e) {
			if (CConfig.WARN) Log.e("CFce", "TryUpdateDatabase: " + e.toString());
		}
		return false;
	}
}
