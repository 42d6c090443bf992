/*
 * Stores one user's account fields, sync times, two load flags and a free-form parameter map in a
 * userInfo table, inside a SQLite file named after the user. The constructor reads that row at
 * once and records the outcome in loadState. Callers then read or change the public fields and
 * call save, which writes the whole row back with replace. The parameter map is kept as a JSON
 * string column: fillUserParams unpacks it on load and save packs it again. Each read or write
 * opens the database through SQLiteDBService and closes it before returning.
 */
package com.garratec.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo implements Serializable {
	/**
	 * Transient, so it is null in a deserialized copy, and the database helpers would then hand a
	 * null Context to SQLiteDBService.
	 */
	private transient Context _ctx;
	private static final long serialVersionUID = -3172048154699588309L;
	public String sessionID;
	public String userName;
	public String pwd;
	public String realName;
	public String company;
	public String linkman;
	public String linkmanTel;
	/**
	 * Epoch zero stands for "never synced"; load and save fall back to it for missing, unparsable
	 * or null times.
	 */
	public Date lastSyncUserTime = new Date(0);
	public Date lastSyncCarTime = new Date(0);
	public Date lastSyncHoldTime = new Date(0);
	public boolean carInfoInitLoadOK = false;
	public boolean holdInfoInitLoadOK = false;
	/**
	 * Holds the values unpacked from the userParams JSON column; keys are unique, so a later put
	 * replaces an earlier value.
	 */
	private Map<String, Object> mUserParams;

	/*
	 * 返回标志： 0：表示未初始化 1：表示已从数据库读取 -1: 数据库出错
	 */
	public int loadState = 0;

	/**
	 * The file is "<userName>.db", so each user gets a separate database and userName must be set
	 * before any database call.
	 */
	private SQLiteDatabase getReadDB() {
		return SQLiteDBService.getInstance().getReadableDatabase(_ctx,
				userName + ".db");
	}

	private SQLiteDatabase getWriteDB() {
		return SQLiteDBService.getInstance().getWritableDatabase(_ctx,
				userName + ".db");
	}

	private void closeDB() {
		SQLiteDBService.getInstance().closeDatabase(userName + ".db");
	}

	/**
	 * loadState is set from getUserInfo here, so constructing an instance performs blocking
	 * database I/O.
	 */
	public UserInfo(Context context, String userName_) {
		_ctx = context;
		userName = userName_;
		mUserParams = new HashMap<String, Object>();
		loadState = getUserInfo();
	}

	/**
	 * Returns 1 whenever the query runs, even if no row matches, in which case the fields keep
	 * their defaults. Returns -1 when no database is available or any exception occurs, and the
	 * database is closed on every path.
	 */
	private int getUserInfo() {
		SQLiteDatabase db = getReadDB();
		if (db == null) {
			closeDB();
			return -1;
		}
		int result = -1;
		Cursor c = null;
		try {
			String[] strArr = new String[1];
			strArr[0] = userName;
			c = db.rawQuery(
					"SELECT * FROM userInfo WHERE userName = ?", strArr);

			if (c.moveToNext()) {
				sessionID = c.getString(c.getColumnIndex("sessionID"));
				pwd = c.getString(c.getColumnIndex("pwd"));
				realName = c.getString(c.getColumnIndex("realName"));
				company = c.getString(c.getColumnIndex("company"));
				linkman = c.getString(c.getColumnIndex("linkman"));
				linkmanTel = c.getString(c.getColumnIndex("linkmanTel"));
				String tmpUserTime = c.getString(c
						.getColumnIndex("lastSyncUserTime"));
				String tmpCarTime = c.getString(c
						.getColumnIndex("lastSyncCarTime"));
				String tmpHoldTime = c.getString(c
						.getColumnIndex("lastSyncHoldTime"));

				// Uses the same pattern and locale as save, so a time written by save parses back
				// to the same second.
				SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINESE);
				// A null or empty column keeps the epoch default, and an unparsable one is reset
				// to epoch.
				if (tmpUserTime != null && tmpUserTime.length() > 0) {
					try {
						lastSyncUserTime = sDateFormat.parse(tmpUserTime);
					} catch (ParseException ex) {
						lastSyncUserTime = new Date(0);
					}
				}

				if (tmpCarTime != null && tmpCarTime.length() > 0) {
					try {
						lastSyncCarTime = sDateFormat.parse(tmpCarTime);
					} catch (ParseException ex) {
						lastSyncCarTime = new Date(0);
					}
				}

				if (tmpHoldTime != null && tmpHoldTime.length() > 0) {
					try {
						lastSyncHoldTime = sDateFormat.parse(tmpHoldTime);
					} catch (ParseException ex) {
						lastSyncHoldTime = new Date(0);
					}
				}

				int carInitLoadOK = c.getInt(c
						.getColumnIndex("carInfoInitLoadOK"));
				// Any nonzero integer counts as true, which matches save writing 1 or 0.
				carInfoInitLoadOK = carInitLoadOK == 0 ? false : true;

				int holdInitLoadOK = c.getInt(c
						.getColumnIndex("holdInfoInitLoadOK"));
				holdInfoInitLoadOK = holdInitLoadOK == 0 ? false : true;

				String userParams = c.getString(c.getColumnIndex("userParams"));

				fillUserParams(userParams);
			}
			c.close();
			result = 1;
		} catch (Exception e) {
			if (c != null) c.close();
		}
		closeDB();
		return result;
	}

	/**
	 * Adds keys to the existing map without clearing it first; malformed JSON fails in the
	 * JSONObject constructor and leaves the map unchanged.
	 */
	private void fillUserParams(String val) {
		if (val == null || val.length() == 0) {
			return;
		}
		try {
			JSONObject obj = new JSONObject(val);
			Iterator<String> temp = obj.keys();
			while (temp.hasNext()) {
				String key = temp.next();
				Object objVal = obj.get(key);
				mUserParams.put(key, objVal);
			}
		} catch (JSONException e) {
		}
	}

	/**
	 * Returns null both for an absent key and for a key whose stored value is null.
	 */
	public Object GetParams(String name) {
		if (!mUserParams.containsKey(name)) {
			return null;
		} else {
			return mUserParams.get(name);
		}
	}

	/**
	 * Writes the whole row at once; SetParamsWithoutSave lets several changes be batched before a
	 * single save call.
	 */
	public void SetParams(String name, Object value) {
		mUserParams.put(name, value);
		save();
	}

	public void SetParamsWithoutSave(String name, Object value) {
		mUserParams.put(name, value);
	}

	/**
	 * Returns true only when replace gives a row id other than -1, and any exception yields false.
	 * Null sync times are reset to epoch in the fields themselves before formatting.
	 */
	public boolean save() {
		SQLiteDatabase db = getWriteDB();
		if (db == null) {
			closeDB();
			return false;
		}
		boolean result = false;
		try {
			ContentValues values = new ContentValues();
			values.put("sessionID", sessionID);
			values.put("userName", userName);
			values.put("pwd", pwd);
			values.put("realName", realName);
			values.put("company", company);
			values.put("linkman", linkman);
			values.put("linkmanTel", linkmanTel);

			if (lastSyncUserTime == null) {
				lastSyncUserTime = new Date(0);
			}

			if (lastSyncCarTime == null) {
				lastSyncCarTime = new Date(0);
			}

			if (lastSyncHoldTime == null) {
				lastSyncHoldTime = new Date(0);
			}

			SimpleDateFormat sDateFormat = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss", Locale.CHINESE);
			values.put("lastSyncUserTime", sDateFormat.format(lastSyncUserTime));
			values.put("lastSyncCarTime", sDateFormat.format(lastSyncCarTime));
			values.put("lastSyncHoldTime",
					sDateFormat.format(lastSyncHoldTime));

			values.put("carInfoInitLoadOK", carInfoInitLoadOK ? 1 : 0);
			values.put("holdInfoInitLoadOK", holdInfoInitLoadOK ? 1 : 0);

			JSONObject userParams = new JSONObject();
			Iterator<Map.Entry<String, Object>> entries = mUserParams
					.entrySet().iterator();
			while (entries.hasNext()) {
				Map.Entry<String, Object> item = entries.next();
				try {
					// An entry JSONObject rejects, such as a non-finite Double, is skipped and the
					// remaining entries are still saved.
					userParams.put(item.getKey(), item.getValue());
				} catch (JSONException e) {
				}
			}

			values.put("userParams", userParams.toString());

			// replace is SQLite INSERT OR REPLACE, so a row that conflicts on a unique constraint
			// is overwritten instead of duplicated.
			result = db.replace("userInfo", null, values) != -1;
		} catch (Exception e) {

		}
		closeDB();
		return result;
	}
}
