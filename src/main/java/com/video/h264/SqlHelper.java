/*
 * Keeps device connection records in one SQLite table, which the constructor creates on a database
 * file at a fixed path if it is missing. Writes build a ContentValues through one of two
 * MakeContentValues overloads and pass the caller's raw where clause straight to SQLite. Reads
 * scan every row and match recordname in Java. An instance holds one open handle from construction
 * until close, which finalize also calls.
 */
package com.video.h264;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;

public class SqlHelper {

	/**
	 * Each value matches a column of the create statement, spelling included, but the methods
	 * below use string literals, so renaming a column means changing both.
	 */
	public static final String RECORD_NAME = "recordname";
	public static final String USERNAME = "username";
	public static final String PASSWORD = "passwrold";
	public static final String IPADDRESS = "ipadress";
	public static final String PORT = "port";
	public static final String DEFAULT_RECORD = "default_record";
	public static final String TOTAL_COUNT = "total_count";
	public static final String ALARM_OPEN = "alarm_open";
	public static final String ALARM_COUNT = "alarm_count";
	public static final String DEVICEID = "deviceid";
	public static final String VERIFICATION ="verification";
	public static final String VERSION = "version";
	public static final String UID = "uid";
	
	/**
	 * Unlike the constants above, these three are not columns of the table.
	 */
	public static final String DEFAULT_CHANNEL = "default_channel";
	public static final String CURRENT_RECORD = "current_record";
	public static final String LISTRECORD = "slect_record";
	private String table = "mbileeyep2p";
	private SQLiteDatabase db;

	protected void finalize() throws Throwable {
		close();
		super.finalize();
	}

	public SqlHelper() {

		db = SQLiteDatabase.openOrCreateDatabase(
				"/data/data/com.torbenix.p2p/mbileeyep2p20130311.db", null);
		// Column order matters: EyeDeviceManager.loadStoreAll reads the cursor by index, 0 for
		// recordname through 12 for uid. With if not exists, a table already on disk keeps
		// whatever schema it has.
		String sql = "create table if not exists "
				+ table
				+ "(recordname text not null,username text not null,passwrold text not null,ipadress text not null,port integer,default_record integer,total_count integer,alarm_open integer,alarm_count integer,deviceid text not null,verification integer,version integer,uid text not null)";
		db.execSQL(sql);
	}

	/**
	 * Puts all thirteen arguments under their column names, so insert and update always write
	 * every column.
	 */
	private ContentValues MakeContentValues(String record_name, String usern,
			String pass, String ipaddress, int p, int defRecord,
			int totalcount, int alarmopen, int alarmcount, String deviceid, int veri, int version,String uid2) {
		ContentValues value = new ContentValues();
		value.put("recordname", record_name);
		value.put("username", usern);
		value.put("passwrold", pass);
		value.put("ipadress", ipaddress);
		value.put("port", p);
		value.put("default_record", defRecord);
		value.put("total_count", totalcount);
		value.put("alarm_open", alarmopen);
		value.put("alarm_count", alarmcount);
		value.put("deviceid", deviceid);
		value.put("verification", veri);
		value.put("version", version);
		value.put("uid", uid2);
		return value;
	}

	public void insert(String record_name, String usern, String pass,
			String ipaddress, int p, int defRecord, int totalcount,int alarmopen,int alarmcount, String deviceid,int veri, int version,String uid2) {
		ContentValues value = MakeContentValues(record_name, usern, pass,
				ipaddress, p, defRecord, totalcount, alarmopen, alarmcount,deviceid,veri,version,uid2);
		db.insert(table, null, value);
	}

	public void update(String whereclause, String record_name, String usern,
			String pass, String ipaddress, int p, int defRecord, int totalcount,int alarmopen,int alarmcount, String deviceid,int veri, int version,String uid2) {
		ContentValues value = MakeContentValues(record_name, usern, pass,
				ipaddress, p, defRecord, totalcount, alarmopen, alarmcount,deviceid,veri,version,uid2);
		// The where clause is raw SQL with no bound arguments; each matching row is overwritten in
		// full, and a null clause updates every row.
		db.update(table, value, whereclause, null);
	}

	public void update2(String whereclause, String record_name, String usern,
			String pass, String ipaddress, int p, int defRecord, int totalcount) {
		ContentValues value = MakeContentValues(record_name, usern, pass,
				ipaddress, p, defRecord, totalcount);
		db.update(table, value, whereclause, null);
	}

	/**
	 * Covers only recordname through total_count, so update2 leaves the other six columns as they
	 * were and insert2 gives them no value.
	 */
	private ContentValues MakeContentValues(String record_name, String usern,
			String pass, String ipaddress, int p, int defRecord, int totalcount) {
		ContentValues value = new ContentValues();
		value.put("recordname", record_name);
		value.put("username", usern);
		value.put("passwrold", pass);
		value.put("ipadress", ipaddress);
		value.put("port", p);
		value.put("default_record", defRecord);
		value.put("total_count", totalcount);
		return value;
	}

	public void insert2(String record_name, String usern, String pass,
			String ipaddress, int p, int defRecord, int totalcount) {
		ContentValues value = MakeContentValues(record_name, usern, pass,
				ipaddress, p, defRecord, totalcount);
		db.insert(table, null, value);
	}

	public void delete(String whereclause) {
		// A null where clause deletes every row.
		db.delete(table, whereclause, null);
	}

	/**
	 * @return true 找到此对象
	 */
	public boolean query(String username) {
		// Matches the argument against recordname, not username, using exact case-sensitive
		// equals, and stops at the first hit.
		Cursor cursor = db.query(table, null, null, null, null, null, null,
				null);
		if (cursor.moveToFirst()) {
			do {
				String username2 = cursor.getString(cursor
						.getColumnIndex("recordname"));
				if (username2.equals(username)) {
					Log.e("", "find it");
					return true;
				}
			} while (cursor.moveToNext());
			cursor.close();
		}
		return false;
	}

	public int queryIndex(String username) {
		int i = 0;
		Cursor cursor = db.query(table, null, null, null, null, null, null,
				null);
		// Returns the zero-based row position in the unordered scan: for rows A, B, C, asking for
		// C returns 2 after two increments. No match also returns 0, the same as a match on the
		// first row.
		if (cursor.moveToFirst()) {
			do {
				String username2 = cursor.getString(cursor
						.getColumnIndex("recordname"));
				if (username2.equals(username)) {
					return i;
				}
				i++;
			} while (cursor.moveToNext());
			cursor.close();
		}
		return 0;
	}

	public Cursor getCurosr(String username) {
		// The argument is used as the raw where clause, such as recordname='x', and the caller
		// must close the returned cursor.
		Cursor cursor = db.query(table, null, username, null, null, null, null,
				null);
		return cursor;
	}

	public String[] getList() {
		String[] str = null;
		Cursor cursor = db.query(table, null, null, null, null, null, null,
				null);
		int count = 0;
		// Recordnames come back in scan order; with no rows the result is null, never an empty
		// array.
		if (cursor.moveToFirst()) {
			ArrayList<String> strings = new ArrayList<String>();
			do {
				String username2 = cursor.getString(cursor
						.getColumnIndex("recordname"));
				strings.add(username2);
				count++;
			} while (cursor.moveToNext());
			if(count !=0){
				str = new String[count];
				for (int j = 0; j < count; j++) {
					str[j] = strings.get(j);
				}
				cursor.close();
				return str;
			}
			
		}
		return str;
	}

	public void close() {
		// The isOpen check means repeated calls and the later finalize have no effect. After
		// closing, the helper cannot run statements, so EyeDeviceManager builds a fresh one for
		// each operation.
		if (db.isOpen()) {
			db.close();
		}
	}
	
    /**
     * Receives the shared cursor positioned on the current row; it should only read columns,
     * because iterate itself moves and closes the cursor.
     */
    public interface IterateCallBack
    {
        void onIterate(Cursor cursor);
    };

	public void iterate(IterateCallBack callback){
		// A null callback returns before any query runs.
		if(callback == null){
			return;
		}
		Cursor cursor = db.query(table, null, null, null, null, null, null,
				null);
		if (cursor.moveToFirst()) {
			do {
				callback.onIterate(cursor);
			} while (cursor.moveToNext());
			cursor.close();
		}
		
	}
	

}
