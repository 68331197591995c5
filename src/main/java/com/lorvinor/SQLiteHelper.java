package com.lorvinor;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class SQLiteHelper extends SQLiteOpenHelper {
	/**
	 * Changing this number makes onUpgrade drop and recreate both tables, so every stored center
	 * and history row is lost on that upgrade.
	 */
	private static final int DATABASE_VERSION = 7;
	private static final String DATABASE_NAME = "CenterDB";
	private static final String TABLE_CCENTERS = "CallCenters";
	private static final String TABLE_HISTORY = "CallHistory";
	
	private static final String KEY_PHONE = "phone";
	private static final String KEY_TITLE = "title";
	private static final String KEY_C_TYPE = "c_type";
	private static final String KEY_IS_GLOB = "is_glob";
	private static final String KEY_IS_LOC = "is_loc";
	private static final String KEY_IS_SYNC = "is_sync";
	private static final String KEY_D_REC = "d_rec";
	
	private static final String KEY_ID = "phone";
	
	private static final String HKEY_ID = "id";
	private static final String HKEY_PHONE = "phone";
	private static final String HKEY_TITLE = "title";
	private static final String HKEY_D_REC = "d_rec";
	private static final String HKEY_IS_VIS = "is_vis";
	private static final String HKEY_IS_SYNC = "is_sync";
	
	/**
	 * The cursor reads in getCenter use the indexes 0 to 6 in this order, so it must match the
	 * index reads there.
	 */
	private static final String[] COLUMNS = {KEY_PHONE, KEY_TITLE, KEY_C_TYPE, KEY_IS_GLOB, KEY_IS_LOC, KEY_IS_SYNC, KEY_D_REC};
	/**
	 * Same order as the CallHistory table definition. The history readers use SELECT * with
	 * indexes 0 to 5, so the table's column order must stay in step with these reads.
	 */
	private static final String[] HCOLUMNS = { HKEY_ID, HKEY_PHONE, HKEY_TITLE, HKEY_D_REC, HKEY_IS_VIS, HKEY_IS_SYNC };

	public SQLiteHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		try {
			// The CallCenters column order here is what the SELECT * readers rely on for their
			// index-based reads. d_rec is written by the insert and update methods as epoch
			// milliseconds, so later rows hold numbers, not the default timestamp text.
			String CREATE_CCENTER_TABLE = "CREATE TABLE CallCenters ( "
					+ KEY_PHONE + " INTEGER PRIMARY KEY, "
					+ KEY_TITLE + " TEXT, "
					+ KEY_C_TYPE + " INTEGER, "
					+ KEY_IS_GLOB + " BOOLEAN, "
					+ KEY_IS_LOC + " BOOLEAN, "
					+ KEY_IS_SYNC + " BOOLEAN, "
					+ KEY_D_REC + " TIMESTAMP DEFAULT CURRENT_TIMESTAMP" + " );";
			db.execSQL(CREATE_CCENTER_TABLE);

			// d_rec holds epoch milliseconds from Date.getTime(), so ORDER BY d_rec DESC in
			// getHistory lists the newest calls first.
			String CREATE_HISTORY_TABLE = "CREATE TABLE CallHistory ( "
					+ HKEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ HKEY_PHONE + " INTEGER , "
					+ HKEY_TITLE + " TEXT, "
					+ HKEY_D_REC + " INTEGER, "
					+ HKEY_IS_VIS + " BOOLEAN, "
					+ HKEY_IS_SYNC + " BOOLEAN );";
			db.execSQL(CREATE_HISTORY_TABLE);

		} catch (Exception e) {
			// Errors are only logged, so a failed create leaves the tables missing and later
			// queries fail into their own catch blocks.
			if (CConfig.WARN) Log.e("SQLiteHelper", "onCreate: " + e.toString());
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		try {
			// Both tables are dropped regardless of oldVersion, so an upgrade keeps no data.
			db.execSQL("DROP TABLE IF EXISTS CallCenters");
			db.execSQL("DROP TABLE IF EXISTS CallHistory");
			this.onCreate(db);
		} catch (Exception e) {
			if (CConfig.WARN) Log.e("SQLiteHelper", "onUpgrade: " + e.toString());
		}
	}

	/**
	 * Inserts a new center or merges it into the stored row with the same phone. Each flag is true
	 * if either copy has it, and a stored non-empty title wins over an empty incoming one. For
	 * example, stored {glob=true, title="A"} with incoming {loc=true, title=""} gives an update of
	 * {glob=true, loc=true, title="A"}. The merge writes into the passed object. The getCenter
	 * call sits outside any try, so its exceptions reach the caller.
	 */
	public void addCenter(CallCenter ccenter) {
		if (CConfig.VERBOSE) Log.i("addCenter", ccenter.toString());

		CallCenter c = getCenter(ccenter.getPhone());
		
		if(c != null) {
			if (c.getIs_Glob() && !ccenter.getIs_Glob())
				ccenter.setIs_Glob(true);
			
			if (c.getIs_Loc() && !ccenter.getIs_Loc())
				ccenter.setIs_Loc(true);
			
			if (c.getIs_Sync() && !ccenter.getIs_Sync())
				ccenter.setIs_Sync(true);
			
			if (c.getTitle().length() > 0 && ccenter.getTitle().length() == 0) {
				ccenter.setTitle(c.getTitle());
			}
			
			// The merged object still goes through updateCenter's rule. It is deleted only if all
			// three flags are false, which the merge allows only when the stored row also had none
			// set.
			updateCenter(ccenter);
		}
		else {
			SQLiteDatabase db = null;
			try {
				db = this.getWritableDatabase();
				ContentValues values = new ContentValues();
				values.put(KEY_PHONE, ccenter.getPhone());
				values.put(KEY_TITLE, ccenter.getTitle());
				values.put(KEY_C_TYPE, ccenter.getC_Type());
				values.put(KEY_IS_GLOB, ccenter.getIs_Glob());
				values.put(KEY_IS_LOC, ccenter.getIs_Loc());
				values.put(KEY_IS_SYNC, ccenter.getIs_Sync());
				// Stored as milliseconds so that getCenter and the list readers can rebuild the
				// Date with getLong.
				values.put(KEY_D_REC, ccenter.getD_Rec().getTime());
				db.insert(TABLE_CCENTERS, null, values);
	
				if (CConfig.VERBOSE) Log.i("addCCenter", ccenter.debugString());
			} catch (SQLException e) {
				if (CConfig.WARN) Log.e("addCCenter", e.toString());
			} catch (RuntimeException e1) {
				if (CConfig.WARN) Log.e("addCCenter", e1.toString());
			} finally {
				if (db != null)	db.close();
			}
		}
	}

	/**
	 * Appends a history row. The id is left to AUTOINCREMENT, and the value returned by insert is
	 * not written back to hist. A hist read back later is the one that carries the id
	 * updateHistory matches on.
	 */
	public void addHistory(CallHistory hist) {
		if (CConfig.VERBOSE) Log.i("addHistory", hist.toString());

		SQLiteDatabase db = null;
		try {
			db = this.getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put(HKEY_PHONE, hist.getPhone());
			values.put(HKEY_TITLE, hist.getTitle());
			values.put(HKEY_D_REC, hist.getD_Rec().getTime());
			values.put(HKEY_IS_VIS, hist.getIs_Vis());
			values.put(HKEY_IS_SYNC, hist.getIs_Sync());
			db.insert(TABLE_HISTORY, null, values);

		} catch (SQLException e) {
			if (CConfig.WARN) Log.e("addHistory", e.toString());
		} catch (RuntimeException e1) {
			if (CConfig.WARN) Log.e("addHistory", e1.toString());
		} finally {
			if (db != null)	db.close();
		}
	}

	/**
	 * Returns the center for that phone, or null when no row matches. There is no catch here:
	 * query or read errors propagate after the finally block closes the cursor and database.
	 */
	public CallCenter getCenter(String phone) {
		SQLiteDatabase db = null;
		Cursor cursor = null;
		CallCenter ccenter = null;
		try {
			db = this.getReadableDatabase();
			cursor = db.query(TABLE_CCENTERS, COLUMNS, " "+KEY_PHONE + " = ?",
					new String[] { String.valueOf(phone) }, null, null, null, null);
	
			if (cursor != null) {
				// The returned boolean is not checked. getCount guards the reads instead, so an
				// empty result leaves ccenter null.
				cursor.moveToFirst();
				if (cursor.getCount() != 0) {
					ccenter = new CallCenter();
					ccenter.setPhone(cursor.getString(0));
					ccenter.setTitle(cursor.getString(1));
					ccenter.setC_Type(cursor.getInt(2));
					// Flags are compared to "1" because ContentValues stores booleans as the
					// integers 1 and 0.
					ccenter.setIs_Glob(cursor.getString(3).equals("1"));
					ccenter.setIs_Loc(cursor.getString(4).equals("1"));
					ccenter.setIs_Sync(cursor.getString(5).equals("1"));

					// If d_rec cannot be read as a long, the empty catch leaves the record time as
					// the current time.
					Date D = new Date();
					try {
						D = new Date(cursor.getLong(6));
					} catch(Exception e1) {}
					
					ccenter.setD_Rec(D);
					if (CConfig.VERBOSE) Log.i("getCCenter("+phone+")", ccenter.toString());
				}
			}
			return ccenter;
		} finally {
			if (cursor != null) cursor.close();
			if (db != null) db.close();
		}
	}

	/**
	 * Returns every center in table order. Any error is logged, and the list returned then holds
	 * only the rows read before it.
	 */
	public List<CallCenter> getAllCenters() {
		List<CallCenter> centers = new LinkedList<CallCenter>();

		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			String query = "SELECT  * FROM " + TABLE_CCENTERS;
	
			db = this.getWritableDatabase();
			cursor = db.rawQuery(query, null);
	
			if (cursor.moveToFirst()) {
				do {
					CallCenter ccenter = new CallCenter();
					ccenter.setPhone(cursor.getString(0));
					ccenter.setTitle(cursor.getString(1));
					ccenter.setC_Type(cursor.getInt(2));
					ccenter.setIs_Glob(cursor.getString(3).equals("1"));
					ccenter.setIs_Loc(cursor.getString(4).equals("1"));
					ccenter.setIs_Sync(cursor.getString(5).equals("1"));
					ccenter.setD_Rec(new Date(cursor.getLong(6)));
					centers.add(ccenter);
				} while (cursor.moveToNext());
			}
			
			if (CConfig.VERBOSE) Log.i("getAllCenters()", centers.toString());
	
		} catch (Exception e) {
			if (CConfig.WARN) Log.e("SQLiteHelper", "getAllCenters: " + e.toString());
		} finally {
			if (cursor != null) cursor.close();
			if (db != null) db.close();
		}
		return centers;
	}

	public List<CallCenter> getLocalCenters() {
		List<CallCenter> centers = new LinkedList<CallCenter>();

		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			// The bare column in WHERE keeps rows whose is_loc is non-zero, that is, rows stored
			// as true. Newest first by stored milliseconds.
			String query = "SELECT  * FROM " + TABLE_CCENTERS + " WHERE " + KEY_IS_LOC + " ORDER BY d_rec DESC";

			db = this.getWritableDatabase();
			cursor = db.rawQuery(query, null);
	
			if (cursor.moveToFirst()) {
				do {
					CallCenter ccenter = new CallCenter();
					ccenter.setPhone(cursor.getString(0));
					ccenter.setTitle(cursor.getString(1));
					ccenter.setC_Type(cursor.getInt(2));
					ccenter.setIs_Glob(cursor.getString(3).equals("1"));
					ccenter.setIs_Loc(cursor.getString(4).equals("1"));
					ccenter.setIs_Sync(cursor.getString(5).equals("1"));
					ccenter.setD_Rec(new Date(cursor.getLong(6)));
					centers.add(ccenter);
				} while (cursor.moveToNext());
			}
			
			if (CConfig.VERBOSE) Log.i("getLocalCenters()", centers.toString());
	
		} catch (Exception e) {
			if (CConfig.WARN) Log.e("SQLiteHelper", "getLocalCenters: " + e.toString());
		} finally {
			if (cursor != null) cursor.close();
			if (db != null) db.close();
		}
		return centers;
	}

	public List<CallCenter> getSyncCenters() {
		List<CallCenter> centers = new LinkedList<CallCenter>();

		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			// Keeps only rows whose is_sync flag is stored as true, in table order.
			String query = "SELECT  * FROM " + TABLE_CCENTERS + " WHERE " + KEY_IS_SYNC;

			db = this.getWritableDatabase();
			cursor = db.rawQuery(query, null);
	
			if (cursor.moveToFirst()) {
				do {
					CallCenter ccenter = new CallCenter();
					ccenter.setPhone(cursor.getString(0));
					ccenter.setTitle(cursor.getString(1));
					ccenter.setC_Type(cursor.getInt(2));
					ccenter.setIs_Glob(cursor.getString(3).equals("1"));
					ccenter.setIs_Loc(cursor.getString(4).equals("1"));
					ccenter.setIs_Sync(cursor.getString(5).equals("1"));
					ccenter.setD_Rec(new Date(cursor.getLong(6)));
					centers.add(ccenter);
				} while (cursor.moveToNext());
			}
			
			if (CConfig.VERBOSE) Log.i("getSyncCenters()", centers.toString());
	
		} catch (Exception e) {
			if (CConfig.WARN) Log.e("SQLiteHelper", "getSyncCenters: " + e.toString());
		} finally {
			if (cursor != null) cursor.close();
			if (db != null) db.close();
		}
		return centers;
	}

	public List<CallHistory> getSyncHistory() {
		List<CallHistory> history = new LinkedList<CallHistory>();

		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			// Selects history rows flagged for sync, whether or not they are still visible. This
			// includes rows hidden by deleteAllHistory.
			String query = "SELECT  * FROM " + TABLE_HISTORY + " WHERE " + HKEY_IS_SYNC;

			db = this.getWritableDatabase();
			cursor = db.rawQuery(query, null);
	
			if (cursor.moveToFirst()) {
				do {
					CallHistory hist = new CallHistory();
					hist.setID(cursor.getInt(0));
					hist.setPhone(cursor.getString(1));
					hist.setTitle(cursor.getString(2));
					hist.setD_Rec(new Date(cursor.getLong(3)));
					hist.setIs_Vis(cursor.getString(4).equals("1"));
					hist.setIs_Sync(cursor.getString(5).equals("1"));
					history.add(hist);
				} while (cursor.moveToNext());
			}
			
			if (CConfig.VERBOSE) Log.i("getSyncHistory()", history.toString());
	
		} catch (Exception e) {
			if (CConfig.WARN) Log.e("SQLiteHelper", "getSyncHistory: " + e.toString());
		} finally {
			if (cursor != null) cursor.close();
			if (db != null) db.close();
		}
		return history;
	}

	public List<CallHistory> getHistory() {
		List<CallHistory> history = new LinkedList<CallHistory>();

		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			// Only visible rows are listed, so rows hidden by deleteAllHistory drop out here even
			// while getSyncHistory still returns them.
			String query = "SELECT  * FROM " + TABLE_HISTORY + " WHERE " + HKEY_IS_VIS + " ORDER BY d_rec DESC";

			db = this.getWritableDatabase();
			cursor = db.rawQuery(query, null);
	
			if (cursor.moveToFirst()) {
				do {
					CallHistory hist = new CallHistory();
					hist.setID(cursor.getInt(0));
					hist.setPhone(cursor.getString(1));
					hist.setTitle(cursor.getString(2));
					hist.setD_Rec(new Date(cursor.getLong(3)));
					hist.setIs_Vis(cursor.getString(4).equals("1"));
					hist.setIs_Sync(cursor.getString(5).equals("1"));
					history.add(hist);
				} while (cursor.moveToNext());
			}
			
			if (CConfig.VERBOSE) Log.i("getHistory()", history.toString());
	
		} catch (Exception e) {
			if (CConfig.WARN) Log.e("SQLiteHelper", "getHistory: " + e.toString());
		} finally {
			if (cursor != null) cursor.close();
			if (db != null) db.close();
		}
		return history;
	}

	/**
	 * Returns the number of rows affected. It is 0 when no row has this phone or on error, and it
	 * is set to 1 when the center was deleted without checking deleteCenter's outcome. The phone
	 * is not updated, since it is the key.
	 */
	public int updateCenter(CallCenter ccenter) {
		
		int i = 0;
		SQLiteDatabase db = null;
		try {
			// a center without any flag left is removed instead of updated
			if(!ccenter.getIs_Loc() && !ccenter.getIs_Glob() && !ccenter.getIs_Sync()) {
				// deleteCenter opens and closes its own handle, so db stays null on this branch
				// and the finally does nothing.
				deleteCenter(ccenter);
				i = 1;
			}
			else {		
				db = this.getWritableDatabase();

				ContentValues values = new ContentValues();
				values.put(KEY_TITLE, ccenter.getTitle());
				values.put(KEY_C_TYPE, ccenter.getC_Type());
				values.put(KEY_IS_GLOB, ccenter.getIs_Glob());
				values.put(KEY_IS_LOC, ccenter.getIs_Loc());
				values.put(KEY_IS_SYNC, ccenter.getIs_Sync());
				values.put(KEY_D_REC, ccenter.getD_Rec().getTime());
		
				i = db.update(TABLE_CCENTERS, values, KEY_PHONE + " = ?",
						new String[] { String.valueOf(ccenter.getPhone()) });
		
				if (CConfig.VERBOSE) Log.i("updateCenter", ccenter.debugString());
			}
		} catch (Exception e1) {
			if (CConfig.WARN) Log.e("SQLiteHelper", "updateCenter: " + e1.toString());
		} finally {
			if (db != null) db.close();
		}

		return i;
	}

	public int updateHistory(CallHistory hist) {
		
		int i = 0;
		SQLiteDatabase db = null;
		try {
			db = this.getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put(HKEY_PHONE, hist.getPhone());
			values.put(HKEY_TITLE, hist.getTitle());
			values.put(HKEY_D_REC, hist.getD_Rec().getTime());
			values.put(HKEY_IS_VIS, hist.getIs_Vis());
			values.put(HKEY_IS_SYNC, hist.getIs_Sync());
	
			i = db.update(TABLE_HISTORY, values, HKEY_ID + " = ?",
					new String[] { String.valueOf(hist.getID()) });
	
			if (CConfig.VERBOSE) Log.i("updateHistory", hist.debugString());
		} catch (Exception e1) {
			if (CConfig.WARN) Log.e("SQLiteHelper", "updateHistory: " + e1.toString());
		} finally {
			if (db != null) db.close();
		}

		return i;
	}

	/**
	 * Deletes by phone only. The other fields of ccenter are used only in the verbose log.
	 */
	public void deleteCenter(CallCenter ccenter) {
		SQLiteDatabase db = null;
		try {
			db = this.getWritableDatabase();
			db.delete(TABLE_CCENTERS,KEY_PHONE + " = ?", new String[] { String.valueOf(ccenter.getPhone()) });
			if (CConfig.VERBOSE) Log.i("deleteCenter", ccenter.debugString());
		} catch (Exception e) {
			if (CConfig.WARN) Log.e("SQLiteHelper", "deleteCenter: " + e.toString());
		} finally {
			if (db != null) db.close();
		}
	}

	/**
	 * Clears the history in two steps whose order matters. First every visible row is hidden, then
	 * rows that are both hidden and not flagged for sync are deleted. For example, rows {vis=1,
	 * sync=0} and {vis=1, sync=1} end as: the first deleted, the second kept but hidden.
	 */
	public void deleteAllHistory() {
		SQLiteDatabase db = null;
		try {
			db = this.getWritableDatabase();

			ContentValues values = new ContentValues();
			values.put(HKEY_IS_VIS, false);
	
			db.update(TABLE_HISTORY, values, HKEY_IS_VIS + " = 1", null);
			db.delete(TABLE_HISTORY,HKEY_IS_VIS + " = 0 AND " + HKEY_IS_SYNC + "=0", null);
			
			if (CConfig.VERBOSE) Log.i("deleteAllHistory", "");
		} catch (Exception e) {
			if (CConfig.WARN) Log.e("SQLiteHelper", "deleteAllHistory: " + e.toString());
		} finally {
			if (db != null) db.close();
		}
	}

	/**
	 * Counts centers whose is_loc is stored as true. It stays 0 when the query fails or returns no
	 * row.
	 */
	public int getLocCentersCnt() {
		int cnt = 0;
		
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			String query = "SELECT COUNT(*) FROM " + TABLE_CCENTERS + " WHERE " + KEY_IS_LOC;
			
			db = this.getWritableDatabase();
			cursor = db.rawQuery(query, null);
			
			if (cursor.moveToFirst()) {
				cnt = cursor.getInt(0);
			}
			
			if (CConfig.VERBOSE) Log.i("getLocCentersCnt()", String.valueOf(cnt));
	
		} catch (Exception e) {
			if (CConfig.WARN) Log.e("SQLiteHelper", "getLocCentersCnt: " + e.toString());
		} finally {
			if (cursor != null) cursor.close();

			if (db != null) db.close();
		}

		return cnt;
	}
	/**
	 * Same count as getLocCentersCnt, but over the is_glob flag.
	 */
	public int getGlobCentersCnt() {
		int cnt = 0;
		
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			String query = "SELECT COUNT(*) FROM " + TABLE_CCENTERS + " WHERE " + KEY_IS_GLOB;
			
			db = this.getWritableDatabase();
			cursor = db.rawQuery(query, null);
			
			if (cursor.moveToFirst()) {
				cnt = cursor.getInt(0);
			}
			
			if (CConfig.VERBOSE) Log.i("getGlobCentersCnt()", String.valueOf(cnt));
	
		} catch (Exception e) {
			if (CConfig.WARN) Log.e("SQLiteHelper", "getGlobCentersCnt: " + e.toString());
		} finally {
			if (cursor != null) cursor.close();

			if (db != null) db.close();
		}

		return cnt;
	}

}
