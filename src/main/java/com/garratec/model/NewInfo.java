/*
 * Keeps a short list of recent "new info" entries (cars, tips, app updates, adverts) in the
 * newInfo table of a per-user SQLite file named by the session or user string plus ".db". Static
 * methods list and prune the entries, count unread alarms for listed cars, wipe the table and save
 * many entries at once. The instance methods save and delete work on the file named at
 * construction. Every method opens the file through SQLiteDBService and calls closeDB afterwards,
 * so the shared open count returns to where it started. When a car entry is saved without a recID
 * and its objID is already listed, the existing row is updated instead of a new row being added.
 */
package com.garratec.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * One newInfo row in memory: recID stays -1 until the row is read back from the table, and save
 * and msave use it to choose between insert and update.
 */
public class NewInfo {
	/**
	 * Codes stored in the infoType column; only INFO_TYPE_CAR gets special handling, by pruning
	 * against carInfo and by de-duplication on objID.
	 */
	public static final int INFO_TYPE_CAR = 0;
	public static final int INFO_TYPE_TIPS = 1;
	public static final int INFO_TYPE_APPUPDATE = 2;
	public static final int INFO_TYPE_ADVERTISE = 3;
	/**
	 * 本地记录ID（-1 表示尚未保存）
	 */
	public int recID = -1;
	/**
	 * 消息类型
	 */
	public int infoType;
	/**
	 * 所属对象ID（对应CarID，或其它ID）
	 */
	public String objID;
	/**
	 * 消息内容
	 */
	public String infoContent;
	/**
	 * 最近本地操作时间
	 */
	public Date lastVisitTime;
	
	/**
	 * 对于车辆，标记是否被删除
	 */
	public boolean carBeenRemoved = false;
	
	/**
	 * 临时数据对象
	 */
	public Object tmpData;
	private Context mContext;
	/**
	 * Used as the database name stem by save and delete; GetNewInfoList passes the sessionID here,
	 * so returned objects write back to the same file.
	 */
	private String mUserName;
	
	public NewInfo(Context context,String username) {
		mContext = context;
		mUserName = username;
	}
	
	/**
	 * Each open must be paired with closeDB using the same string, because SQLiteDBService closes
	 * the helper only when its open count falls to zero.
	 */
	private static SQLiteDatabase getReadDB(Context context, String sessionID) {
		return SQLiteDBService.getInstance().getReadableDatabase(context, sessionID + ".db");
	}
	private static SQLiteDatabase getWriteDB(Context context, String sessionID) {
		return SQLiteDBService.getInstance().getWritableDatabase(context, sessionID + ".db");
	}
	
	private static void closeDB(String sessionID) {
		SQLiteDBService.getInstance().closeDatabase(sessionID + ".db");
	}
	
	public static List<Integer> GetCarIDListFromNewInfo(Context context, String sessionID) {
		// lastVisitTime is stored as fixed-width "yyyy-MM-dd HH:mm:ss" text, so sorting the text
		// in descending order puts the newest entries first.
		String sql = "SELECT objID FROM newInfo WHERE infoType = " + INFO_TYPE_CAR + " ORDER BY lastVisitTime DESC";
		SQLiteDatabase db = getReadDB(context, sessionID);
		Cursor cursor = db.rawQuery(sql, new String[] {});
		List<Integer> list = new ArrayList<Integer>();
		int idx = 0;
		while (cursor.moveToNext()) {
			idx = cursor.getColumnIndex("objID");
			list.add(cursor.getInt(idx));
		}
		cursor.close();
		closeDB(sessionID);
		return list;
	}
	
	/**
	 * 消息列表中车辆的未读报警总数，数据库不可用时返回 -1
	 */
	public static int GetAllUnreadAlarmCountOfCarsInNewInfoList(Context context, String sessionID) {
		// Rows whose isRead is NULL are not counted, because a comparison with NULL is never true;
		// new rows default to 0 and are counted.
		String sql = "SELECT COUNT(*) FROM alarmInfo WHERE isRead <> 1 AND carID IN (SELECT objID FROM newInfo WHERE infoType = " + INFO_TYPE_CAR + ")";
		SQLiteDatabase db = getReadDB(context, sessionID);
		if (db == null)
			return -1;
		Cursor cursor = db.rawQuery(sql, null);
		// Stays -1 only if the query returns no row at all.
		int count = -1;
		if(cursor.moveToFirst()) {
			count = cursor.getInt(0);
		}
		cursor.close();
		closeDB(sessionID);
		return count;
	}
	
	/**
	 * Needs a writable handle because it first deletes stale car entries and then reads every row,
	 * newest first.
	 */
	public static List<NewInfo> GetNewInfoList(Context context, String sessionID) {
		List<NewInfo> list = new ArrayList<NewInfo>();
		SQLiteDatabase db = getWriteDB(context, sessionID);
		// For example, with carInfo holding sqlCarID 5 and 7, a car entry with objID "9" is
		// removed, while tips and other types are left alone.
		db.delete("newInfo", "infoType=? AND objID NOT IN (SELECT sqlCarID FROM carInfo)", new String[] { INFO_TYPE_CAR + "" });
		String sql = "SELECT * FROM newInfo ORDER BY lastVisitTime DESC";
		Cursor cursor = db.rawQuery(sql, new String[] {});
		int idRecID = -1, idInfoType = -1, idObjID = -1, idLastVisitTime = -1, idInfoContent = -1;
		while (cursor.moveToNext()) {
			NewInfo info = new NewInfo(context,sessionID);
			idRecID = cursor.getColumnIndex("recID");
			info.recID = cursor.getInt(idRecID);
			idInfoType = cursor.getColumnIndex("infoType");
			info.infoType = cursor.getInt(idInfoType);
			idObjID = cursor.getColumnIndex("objID");
			info.objID = cursor.getString(idObjID);
			idInfoContent = cursor.getColumnIndex("infoContent");
			info.infoContent = cursor.getString(idInfoContent);
			// The pattern must match the one used by save and msave, or every row would fall back
			// to the current time.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
			idLastVisitTime = cursor.getColumnIndex("lastVisitTime");
			String dtText = cursor.getString(idLastVisitTime);
			try {
				Date date = sdf.parse(dtText);
				info.lastVisitTime = date;
			}catch (ParseException e) {
				// Text that cannot be parsed makes the entry look as if it had just been visited.
				info.lastVisitTime = new Date();
			}
			list.add(info);
		}
		cursor.close();
		closeDB(sessionID);
		return list;
	}
	
	public static void TruncateTable(Context context, String sessionID) {
		getWriteDB(context, sessionID).delete("newInfo", null, null);
		closeDB(sessionID);
	}
	
	/**
	 * Runs the same logic as save for each entry inside one transaction. lastVisitTime is always
	 * set to now, and the new recIDs are not written back to the objects.
	 */
	public static void msave(Context context, String sessionID, List<NewInfo> objectList) {
		SQLiteDatabase db = getWriteDB(context, sessionID);
		ContentValues cv = new ContentValues();
		db.beginTransaction();
		for (NewInfo info : objectList) {
			// cv is reused across entries, so clearing it keeps the previous entry's values from
			// leaking into this one.
			cv.clear();
			cv.put("infoType", info.infoType);
			cv.put("objID", info.objID);
			cv.put("infoContent", info.infoContent);
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
			String lastVisitTime = sdf.format(new Date());
			cv.put("lastVisitTime", lastVisitTime);
			boolean needInsertVal = true;
			// Three paths: an unsaved car whose objID already exists only gets its content and
			// time updated; any other unsaved entry is inserted; a saved entry has its whole row
			// updated by recID.
			if(info.recID == -1) {
				if(info.infoType == INFO_TYPE_CAR) {
					// 车辆消息按 objID 去重：已存在则只更新内容和时间
					String sql = "SELECT * FROM newInfo WHERE infoType = " + INFO_TYPE_CAR + " AND objID = ?";
					Cursor cursor = db.rawQuery(sql, new String[] { String.valueOf(info.objID) });
					if(cursor.getCount() > 0) {
						ContentValues _cvCar = new ContentValues();
						_cvCar.put("infoContent", info.infoContent);
						_cvCar.put("lastVisitTime", lastVisitTime);
						db.update("newInfo", _cvCar, " infoType = ? AND objID = ?", new String[] {info.infoType+"", info.objID} );
						needInsertVal = false;
					}
					cursor.close();
				}
				if(needInsertVal) {
					// Inserting NULL into the INTEGER PRIMARY KEY column makes SQLite assign the
					// next rowid.
					cv.putNull("recID");
					db.insert("newInfo", null, cv);
				}
			} else {
				db.update("newInfo", cv, "recID=?", new String[] { info.recID + "" });
			}
		}
		// endTransaction commits only because the transaction was marked successful first.
		db.setTransactionSuccessful();
		db.endTransaction();
		closeDB(sessionID);
	}
	
	/**
	 * Behaves like one pass of msave, without a transaction, on the database named by mUserName.
	 */
	public void save() {
		SQLiteDatabase db = getWriteDB(mContext, mUserName);
		ContentValues cv = new ContentValues();
		cv.put("infoType", infoType);
		cv.put("objID", objID);
		cv.put("infoContent", infoContent);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		String lastVisitTime = sdf.format(new Date());
		cv.put("lastVisitTime", lastVisitTime);
		boolean needInsertVal = true;
		if(recID == -1) {
			if(infoType == INFO_TYPE_CAR) {
				// 车辆消息按 objID 去重：已存在则只更新内容和时间
				String sql = "SELECT * FROM newInfo WHERE infoType = " + INFO_TYPE_CAR + " AND objID = ?";
				Cursor cursor = db.rawQuery(sql, new String[] { String.valueOf(objID) });
				if(cursor.getCount() > 0) {
					ContentValues _cvCar = new ContentValues();
					_cvCar.put("lastVisitTime", lastVisitTime);
					_cvCar.put("infoContent", infoContent);
					db.update("newInfo", _cvCar, " infoType = ? AND objID = ?", new String[] {infoType+"", objID} );
					needInsertVal = false;
				}
				cursor.close();
			}
			if(needInsertVal) {
				cv.putNull("recID");
				db.insert("newInfo", null, cv);
			}
		} else {
			db.update("newInfo", cv, "recID=?", new String[] { recID + "" });
		}
		closeDB(mUserName);
	}
	
	/**
	 * Inserts here always let SQLite assign recID starting from 1, so an unsaved object (recID -1)
	 * matches none of those rows.
	 */
	public void delete() {
		SQLiteDatabase db = getWriteDB(mContext, mUserName);
		db.delete("newInfo", "recID=?", new String[] { recID + "" });
		closeDB(mUserName);
	}
}
