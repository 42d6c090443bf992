/*
 * Keeps vehicle records in a per-user SQLite database and answers the list, search and count
 * queries for a vehicle menu. Instances hold one row's columns. save and msave write rows with
 * replace and also save a SearchInfo entry in the same database. The static readers return either
 * CarInfo objects or maps keyed by column name. Most methods open the database through
 * SQLiteDBService, close their cursors, then ask it to close the database by name. Queries can
 * cover one hold, a hold and every hold whose holdIDPath starts with its path, or all data.
 */
package com.garratec.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Fields are public and set directly by callers and readers; until filled, ids are 0,
 * isCalcMileage is false and strings are null.
 */
public class CarInfo {
	/**
	 * Only save uses _ctx, to open the user's database; the static methods take their Context as a
	 * parameter.
	 */
	public Context _ctx;
	
	public CarInfo(Context context) {
		this._ctx = context;
	}
	
	/**
	 * Copies all twenty fields into a Bundle keyed by field name, except sqlCarID, which goes
	 * under "id". isCalcMileage stays a boolean here, not the 1/0 integer written to the database.
	 */
	public Bundle toBundle() {
		Bundle bundle = new Bundle();
		
		bundle.putInt("id", this.sqlCarID);
		bundle.putString("carNO", this.carNO);
		bundle.putString("carType", this.carType);
		bundle.putString("brand", this.brand);
		bundle.putString("color", this.color);
		bundle.putString("linkman", this.linkman);
		bundle.putString("linkmanTel", this.linkmanTel);
		bundle.putString("queryPwd", this.queryPwd);
		bundle.putInt("deviceTypeID", this.deviceTypeID);
		bundle.putString("deviceTypeName", this.deviceTypeName);
		bundle.putString("SIM", this.SIM);
		bundle.putString("SIM2", this.SIM2);
		bundle.putString("powerType", this.powerType);
		bundle.putBoolean("isCalcMileage", this.isCalcMileage);
		bundle.putInt("feeStatus", this.feeStatus);
		bundle.putString("runStatus", this.runStatus);
		bundle.putInt("accountStatus", this.accountStatus);
		bundle.putString("feeEndTime", this.feeEndTime);
		bundle.putInt("holdID", this.holdID);
		bundle.putString("holdName", this.holdName);
		
		return bundle;
	}
	
	/**
	 * The id the queries filter, join on carRecvTime.carID and delete by.
	 */
	public int sqlCarID;
	public String carNO;
	public String carType;
	public String brand;
	public String color;
	public String linkman;
	public String linkmanTel;
	public String queryPwd;
	public int deviceTypeID;
	public String deviceTypeName;
	public String SIM;
	public String SIM2;
	/**
	 * Compared with the literal 'external' to split cars into the runState 1 and 2 groups; a NULL
	 * value matches neither comparison.
	 */
	public String powerType; // external
	/**
	 * Stored as integer 1 or 0; readers that rebuild a CarInfo treat only 1 as true.
	 */
	public boolean isCalcMileage;
	public int feeStatus;
	public String runStatus;
	public int accountStatus;
	/**
	 * The fee checks parse this text with the yyyy-MM-dd pattern.
	 */
	public String feeEndTime;
	public int holdID;
	public String holdName;
	
	/**
	 * Each user has a separate database file named userName plus ".db", so closeDB must get the
	 * same userName that was used to open it.
	 */
	private static SQLiteDatabase getReadDB(Context context, String userName) {
		return SQLiteDBService.getInstance().getReadableDatabase(context, userName + ".db");
	}

	private static SQLiteDatabase getWriteDB(Context context, String userName) {
		return SQLiteDBService.getInstance().getWritableDatabase(context, userName + ".db");
	}

	/**
	 * Called at the end of the methods, after their cursors are closed.
	 */
	private static void closeDB(String userName) {
		SQLiteDBService.getInstance().closeDatabase(userName + ".db");
	}
	
	/**
	 * Writes a batch of cars in one transaction, committed together at setTransactionSuccessful
	 * and endTransaction. An empty list still opens the database and commits an empty transaction.
	 */
	public static void msave(Context context, String userName, List<CarInfo> carList) {
		SQLiteDatabase writeDB = CarInfo.getWriteDB(context, userName);
		
		// One ContentValues is reused for every car; clear() resets it at the top of each pass,
		// and every column is set again.
		ContentValues cv = new ContentValues();
		writeDB.beginTransaction();
		for (CarInfo car : carList) {
			cv.clear();
			cv.put("sqlCarID", car.sqlCarID);
			cv.put("carNO", car.carNO);
			cv.put("carType", car.carType);
			cv.put("brand", car.brand);
			cv.put("color", car.color);
			cv.put("linkman", car.linkman);
			cv.put("linkmanTel", car.linkmanTel);
			cv.put("queryPwd", car.queryPwd);
			cv.put("deviceTypeID", car.deviceTypeID);
			cv.put("deviceTypeName", car.deviceTypeName);
			cv.put("SIM", car.SIM);
			cv.put("SIM2", car.SIM2);
			cv.put("powerType", car.powerType);
			// SQLite has no boolean column type, so the flag is written as 1 or 0.
			cv.put("isCalcMileage", car.isCalcMileage ? 1 : 0);
			cv.put("feeStatus", car.feeStatus);
			cv.put("runStatus", car.runStatus);
			cv.put("accountStatus", car.accountStatus);
			cv.put("feeEndTime", car.feeEndTime);
			cv.put("holdID", car.holdID);
			cv.put("holdName", car.holdName);
			
			// replace inserts the row, or on a uniqueness conflict replaces the old row, so saving
			// the same car again overwrites it rather than failing.
			writeDB.replace("carInfo", null, cv);
			
			// Joins number, linkman, phone, both SIMs and hold name with "$$". String
			// concatenation turns any null field into the text "null", so a car with SIM2 null
			// gets "...$$null$$..." in its search text.
			String searchText = car.carNO + "$$" + car.linkman + "$$" + car.linkmanTel + "$$" + car.SIM + "$$" + car.SIM2 + "$$" + car.holdName;
			SearchInfo searchInfo = new SearchInfo(searchText, SearchInfo.OBJECT_TYPE_CAR, car.carNO, car.sqlCarID);
			// Written through the same writeDB, so the search row is inside the batch transaction.
			searchInfo.save(writeDB);
		}
		writeDB.setTransactionSuccessful();
		writeDB.endTransaction();
		
		CarInfo.closeDB(userName);
	}
	
	/**
	 * Single-row counterpart of msave, using this instance's _ctx. It opens no explicit
	 * transaction, so the car row and its SearchInfo row are committed as separate statements.
	 */
	public void save(String userName) {
		SQLiteDatabase writeDB = CarInfo.getWriteDB(this._ctx, userName);
		
		ContentValues cv = new ContentValues();
		cv.put("sqlCarID", this.sqlCarID);
		cv.put("carNO", this.carNO);
		cv.put("carType", this.carType);
		cv.put("brand", this.brand);
		cv.put("color", this.color);
		cv.put("linkman", this.linkman);
		cv.put("linkmanTel", this.linkmanTel);
		cv.put("queryPwd", this.queryPwd);
		cv.put("deviceTypeID", this.deviceTypeID);
		cv.put("deviceTypeName", this.deviceTypeName);
		cv.put("SIM", this.SIM);
		cv.put("SIM2", this.SIM2);
		cv.put("powerType", this.powerType);
		cv.put("isCalcMileage", this.isCalcMileage ? 1 : 0);
		cv.put("feeStatus", this.feeStatus);
		cv.put("runStatus", this.runStatus);
		cv.put("accountStatus", this.accountStatus);
		cv.put("feeEndTime", this.feeEndTime);
		cv.put("holdID", this.holdID);
		cv.put("holdName", this.holdName);
		
		writeDB.replace("carInfo", null, cv);
		
		String searchText = this.carNO + "$$" + this.linkman + "$$" + this.linkmanTel + "$$" + this.SIM  + "$$" + this.SIM2 + "$$" + this.holdName;
		SearchInfo searchInfo = new SearchInfo(searchText, SearchInfo.OBJECT_TYPE_CAR, this.carNO, this.sqlCarID);
		searchInfo.save(writeDB);
		
		CarInfo.closeDB(userName);
	}
	
	
	/**
	 * Deletes every stored car whose sqlCarID is not in carIDList, passing the same id list to
	 * SearchInfo.delete. The database is closed on every exit path.
	 */
	public static void removeCarOutOfList(Context context, String userName, JSONArray carIDList) {
		int cnt = carIDList.length();
		SQLiteDatabase writeDB = CarInfo.getWriteDB(context, userName);
		
		String str = "";
		try {
			// Builds a comma-separated id list such as "3,8,15" from [3, 8, 15]. getLong makes
			// each entry a plain number before it goes into the SQL text.
			for (int i = 0; i < cnt; ++i) {
				String strCarID = "" + carIDList.getLong(i);
				if (i != 0) {
					strCarID = "," + strCarID;
				}
				str += strCarID;
			}
		} catch (JSONException e) {
			Log.e("--", "JSON 异常：" + e.getMessage());
			CarInfo.closeDB(userName);
			return;
		}
		
		String sql = String.format("DELETE FROM carInfo WHERE sqlCarID NOT IN (%s)", str);
		// Both deletes share one transaction. On SQLException, endTransaction runs without
		// setTransactionSuccessful, so both deletes are rolled back.
		writeDB.beginTransaction();
		try {
			writeDB.execSQL(sql);
			SearchInfo.delete(writeDB, SearchInfo.OBJECT_TYPE_CAR, str);
			writeDB.setTransactionSuccessful();
		} catch (SQLException ex) {
			Log.e("--", "删除目标发生错误，异常信息：" + ex.getMessage());
			writeDB.endTransaction();
			CarInfo.closeDB(userName);
			return;
		}
		writeDB.endTransaction();
		
		CarInfo.closeDB(userName);
		
		return;
	}
	
	/**
	 * Pages through cars whose carNO contains text, limited to the ids in the comma-separated
	 * carIDList, and returns maps with carID, carNO, carType, brand and holdName.
	 */
	public static List<Map<String, Object>> searchCarNO(Context context, String userName, String text, String carIDList, int startIndex, int count) {
		List<Map<String, Object>> resList = new ArrayList<Map<String, Object>>();
		
		SQLiteDatabase readDB = CarInfo.getReadDB(context, userName);
		String[] carIDs = carIDList.split(",");
		String[] args = new String[carIDs.length + 1];
		args[0] = "%" + text + "%";
		// The pattern and every id are bound as parameters: text "8A" with carIDList "3, 7" gives
		// placeholders "?,?" and args ["%8A%", "3", "7"]. The trim removes the space after each
		// comma. In SQLite LIKE, % and _ inside text act as wildcards, and ASCII letters match
		// regardless of case.
		StringBuilder placeholders = new StringBuilder();
		for (int i = 0; i < carIDs.length; ++i) {
			placeholders.append(i == 0 ? "?" : ",?");
			args[i + 1] = carIDs[i].trim();
		}
		String sql = 
				"SELECT sqlCarID, carNO, carType, brand, holdName" +
				" FROM carInfo " +
				" WHERE carNO LIKE ?" +
				" AND sqlCarID IN ( " + placeholders.toString() + ") ";
		// count and startIndex are appended as numbers, so LIMIT 20 OFFSET 40 returns the third
		// page of twenty.
		sql += " LIMIT " + count;
		sql += " OFFSET " + startIndex;
		Cursor cursor = readDB.rawQuery(sql, args);
		while (cursor.moveToNext()) {
			Map<String, Object> itemMap = new HashMap<String, Object>();
			itemMap.put("carID", cursor.getInt(cursor.getColumnIndex("sqlCarID")));
			itemMap.put("carNO", cursor.getString(cursor.getColumnIndex("carNO")));
			itemMap.put("carType", cursor.getString(cursor.getColumnIndex("carType")));
			itemMap.put("brand", cursor.getString(cursor.getColumnIndex("brand")));
			itemMap.put("holdName", cursor.getString(cursor.getColumnIndex("holdName")));
			resList.add(itemMap);
		}
		cursor.close();

		CarInfo.closeDB(userName);
		
		return resList;
	}
	
	// 返回若干天前的时间（秒），passedOneHalfHour 为 true 时再提前半小时
	private static long getPassedTick(int passedDays, boolean passedOneHalfHour) {
		// Example: with now at 1,000,000 s, getPassedTick(1, false) gives 913,600 and
		// getPassedTick(1, true) gives 911,800. Dividing by 1000 at the end yields whole seconds,
		// the unit the readers use for recvTime.
		long tick = (new Date()).getTime() - ((passedDays * 24 * 60 * 60) * (long)(1000));
		if (passedOneHalfHour) {
			tick = tick - 30 * 60 * 1000L;
		}
		return tick / 1000;
	}
	
	/**
	 * 显示菜单项，车辆列表，根据条件获取车辆列表
	 * @param context
	 * @param userName
	 * @param runState
	 * @param onlineState
	 * @param orderBy 用于对结果排序，格式为 recvTime ASC 或者 recvTime DESC 等
	 * @param isShowAllSubHold
	 * @param curShowHoldID
	 * @param isShowAllHoldData
	 * @param startIndex 结果偏移量
	 * @param count 结果数量
	 * @return
	 */
	public static List<Map<String, Object>> getCarList(Context context, 
			String userName, int runState, int onlineState, String orderBy, 
			boolean isShowAllSubHold, int curShowHoldID, boolean isShowAllHoldData, 
			int startIndex, int count) {
		// Returns one page of cars joined to their receive time, as maps holding every carInfo
		// column plus recvTime as a Date, or null when there is no time. runState 1 keeps
		// external-power cars and runState 2 keeps the rest, each with its own onlineState
		// buckets. Any other runState, or an onlineState outside a group's cases, adds no filter
		// of that kind.
		List<Map<String, Object>> resList = new ArrayList<Map<String, Object>>();
		
		SQLiteDatabase readDB = CarInfo.getReadDB(context, userName);
		
		String condition = "WHERE 1=1 ";
		List<String> args = new ArrayList<String>();
		// Three scopes: isShowAllHoldData false limits results to cars directly under
		// curShowHoldID. With it true and isShowAllSubHold false, the query takes cars whose
		// hold's holdIDPath starts with the current hold's path. With both true, no hold condition
		// is added.
		if (!isShowAllHoldData) {
			condition += "AND i.holdID = " + curShowHoldID;
		} else if (!isShowAllSubHold) {
			HoldInfo curShowHold = HoldInfo.getHold(context, userName, curShowHoldID);
			condition += "" + 
					"AND i.holdID IN " + 
					"(SELECT sqlHoldID FROM holdInfo WHERE holdIDPath LIKE ? || '%')";
			args.add(String.valueOf(curShowHold.HoldIDPath));
		}
		
		// LEFT JOIN keeps cars with no carRecvTime row, but they remain only when no recvTime
		// condition is added, because a comparison with NULL is never true.
		String sql = "" +
				" SELECT " + 
				"   i.*, t.recvTime " + 
				" FROM " + 
				"   carInfo i " + 
				"      LEFT JOIN carRecvTime t ON i.sqlCarID = t.carID " + condition;
		
		// Buckets are half-open, with the older cut-off inclusive and the newer one exclusive, so
		// neighbouring ranges such as 1–3 and 3–7 days share the 3-day cut-off without
		// overlapping.
		switch (runState) {
		case 1:
			sql += " AND i.powerType = 'external' ";
			switch (onlineState) {
			case 0:	// 所有在线：期限：<1天
				sql += String.format(" AND t.recvTime >= %d ", getPassedTick(1, false));
				break;
			case 1:	// 1～3天
				sql += String.format(" AND t.recvTime >= %d AND t.recvTime < %d ", 
						getPassedTick(3, false), getPassedTick(1, false));
				break;
			case 2:	// 3～7天
				sql += String.format(" AND t.recvTime >= %d AND t.recvTime < %d ", 
						getPassedTick(7, false), getPassedTick(3, false));
				break;
			case 3:	// >7天
				sql += String.format(" AND t.recvTime < %d ", getPassedTick(7, false));
				break;
			}
			break;
		case 2:
			// 在线区间：1天内、1～2天、2～7天、7～14天、大于14天（均多留半小时）
			sql += " AND i.powerType <> 'external' ";
			switch (onlineState) {
			case 0:	// 所有在线：期限：<1天
				sql += String.format(" AND t.recvTime >= %d ", getPassedTick(1, true));
				break;
			case 1:	// 1～2天
				sql += String.format(" AND t.recvTime >= %d AND t.recvTime < %d ", 
						getPassedTick(2, true), getPassedTick(1, true));
				break;
			case 2:	// 2～7天
				sql += String.format(" AND t.recvTime >= %d AND t.recvTime < %d ", 
						getPassedTick(7, true), getPassedTick(2, true));
				break;
			case 3:	// 7～14天
				sql += String.format(" AND t.recvTime >= %d AND t.recvTime < %d ", 
						getPassedTick(14, true), getPassedTick(7, true));
				break;
			case 4:	// >14天
				sql += String.format(" AND t.recvTime < %d ", getPassedTick(14, true));
				break;
			}
			
			break;
		}
		
		// orderBy is appended as given after ORDER BY, so it must be a valid clause over the
		// joined columns, such as "recvTime DESC". If it is null or empty, the row order is
		// unspecified.
		if (orderBy != null && orderBy.length() > 0) {
			sql += " ORDER BY " + orderBy;
		}
		
		sql += " LIMIT " + count;
		sql += " OFFSET " + startIndex;
		
		// Only the hold-path scope binds an argument; in the other scopes every value is already
		// in the SQL text and args is empty.
		Cursor cursor = readDB.rawQuery(sql, args.toArray(new String[args.size()]));
		while (cursor.moveToNext()) {
			Map<String, Object> itemMap = new HashMap<String, Object>();
			itemMap.put("carID", cursor.getInt(cursor.getColumnIndex("sqlCarID")));
			itemMap.put("carNO", cursor.getString(cursor.getColumnIndex("carNO")));
			itemMap.put("carType", cursor.getString(cursor.getColumnIndex("carType")));
			itemMap.put("brand", cursor.getString(cursor.getColumnIndex("brand")));
			itemMap.put("color", cursor.getString(cursor.getColumnIndex("color")));
			itemMap.put("linkman", cursor.getString(cursor.getColumnIndex("linkman")));
			itemMap.put("linkmanTel", cursor.getString(cursor.getColumnIndex("linkmanTel")));
			itemMap.put("queryPwd", cursor.getString(cursor.getColumnIndex("queryPwd")));
			itemMap.put("deviceTypeID", cursor.getInt(cursor.getColumnIndex("deviceTypeID")));
			itemMap.put("deviceTypeName", cursor.getString(cursor.getColumnIndex("deviceTypeName")));
			itemMap.put("SIM", cursor.getString(cursor.getColumnIndex("SIM")));
			itemMap.put("SIM2", cursor.getString(cursor.getColumnIndex("SIM2")));
			itemMap.put("powerType", cursor.getString(cursor.getColumnIndex("powerType")));
			// Unlike toBundle, the map keeps isCalcMileage as the stored 1/0 integer.
			itemMap.put("isCalcMileage", cursor.getInt(cursor.getColumnIndex("isCalcMileage")));
			itemMap.put("feeStatus", cursor.getInt(cursor.getColumnIndex("feeStatus")));
			itemMap.put("runStatus", cursor.getString(cursor.getColumnIndex("runStatus")));
			itemMap.put("accountStatus", cursor.getInt(cursor.getColumnIndex("accountStatus")));
			itemMap.put("feeEndTime", cursor.getString(cursor.getColumnIndex("feeEndTime")));
			itemMap.put("holdID", cursor.getInt(cursor.getColumnIndex("holdID")));
			itemMap.put("holdName", cursor.getString(cursor.getColumnIndex("holdName")));
			
			// recvTime is held in seconds; multiplying by 1000 gives the milliseconds Date
			// expects, so 913,600 becomes 913,600,000.
			if (cursor.isNull(cursor.getColumnIndex("recvTime"))) {
				itemMap.put("recvTime", null);
			} else {
				itemMap.put("recvTime", new Date(cursor.getLong(cursor.getColumnIndex("recvTime")) * 1000));
			}
			
			resList.add(itemMap);
		}
		cursor.close();

		CarInfo.closeDB(userName);
		
		return resList;
	}
	
	/**
	 * 获取有限车辆和电动车辆数量
	 * @param context
	 * @param userName
	 * @param isShowAllSubHold
	 * @param curShowHoldID
	 * @param isShowAllHoldData
	 * @return 总数、external 车辆数、非 external 车辆数
	 */
	public static List<Integer> getCountList(Context context, String userName, boolean isShowAllSubHold, int curShowHoldID, boolean isShowAllHoldData) {
		// Returns exactly three counts in this order: all cars in scope, cars with powerType
		// 'external', and cars with any other non-null powerType. Because <> is never true for
		// NULL, cars with a NULL powerType appear only in the first count. With no readable
		// database, the list holds three zeros.
		List<Integer> resList = new ArrayList<Integer>();
		SQLiteDatabase readDB = CarInfo.getReadDB(context, userName);
		if (readDB == null) {
			resList.add(0);
			resList.add(0);
			resList.add(0);
			return resList;
		}
		
		String condition = "WHERE 1=1 ";
		// Uses the same scopes as getCarList. The direct-hold condition is the default, and the
		// all-data flag replaces it. holdID needs no alias because only carInfo is queried.
		String sourceCondition = "AND holdID = " + curShowHoldID;
		String[] args = new String[] { };
		if (isShowAllHoldData) {
			sourceCondition = isShowAllSubHold ? "" : ("AND holdID IN " + 
					"(SELECT sqlHoldID FROM holdInfo WHERE holdIDPath LIKE ? || '%')");
			if (!isShowAllSubHold) {
				args = new String[] { String.valueOf(HoldInfo.getHold(context, userName, curShowHoldID).HoldIDPath) };
			}
		}
		condition += sourceCondition;
		String sql = "SELECT COUNT(*) FROM carInfo " + condition;
		
		// COUNT(*) without GROUP BY yields one row; the else branch keeps the list at three
		// entries if no row comes back.
		Cursor cursor = readDB.rawQuery(sql, args);
		if (cursor.moveToNext()) {
			resList.add(cursor.getInt(0));
		} else {
			resList.add(0);
		}
		cursor.close();
		
		// The split counts reuse sql and args, appending the power filter after the hold
		// condition.
		cursor = readDB.rawQuery(sql + " AND powerType = 'external' ", args);
		if (cursor.moveToNext()) {
			resList.add(cursor.getInt(0));
		} else {
			resList.add(0);
		}
		cursor.close();
		
		cursor = readDB.rawQuery(sql + " AND powerType <> 'external' ", args);
		if (cursor.moveToNext()) {
			resList.add(cursor.getInt(0));
		} else {
			resList.add(0);
		}
		cursor.close();

		CarInfo.closeDB(userName);
		
		return resList;
	}
	
	/**
	 * 针对车辆菜单项，获取每个子项的车辆数量情况
	 * @param context
	 * @param userName
	 * @param onlineState
	 * @param isShowAllSubHold
	 * @param curShowHoldID
	 * @param isShowAllHoldData
	 * @return
	 */
	public static List<Integer> getSubCountList(Context context, String userName, int onlineState, boolean isShowAllSubHold, int curShowHoldID, boolean isShowAllHoldData) {
		// Counts cars per online bucket for one power group, in the same order as getCarList's
		// onlineState cases. Here onlineState 1 means external cars with four buckets, and 2 means
		// other cars with five, as runState does in getCarList. Any other value gives an empty
		// list. With no readable database, the list has the same length filled with zeros.
		List<Integer> resList = new ArrayList<Integer>();
		SQLiteDatabase readDB = CarInfo.getReadDB(context, userName);
		if (readDB == null) {
			switch (onlineState) {
			case 1:
				resList.add(0);
				resList.add(0);
				resList.add(0);
				resList.add(0);
				break;
			case 2:
				resList.add(0);
				resList.add(0);
				resList.add(0);
				resList.add(0);
				resList.add(0);
				break;
			default:
				return resList;
			}
			return resList;
		}
		
		String condition = "WHERE 1=1 ";
		String showAllHoldCondition = "AND i.holdID = " + curShowHoldID;
		String[] args = new String[] { };
		if (isShowAllHoldData) {
			showAllHoldCondition = isShowAllSubHold ? "" : ("AND i.holdID IN " + 
					"(SELECT sqlHoldID FROM holdInfo WHERE holdIDPath LIKE ? || '%')");
			if (!isShowAllSubHold) {
				args = new String[] { String.valueOf(HoldInfo.getHold(context, userName, curShowHoldID).HoldIDPath) };
			}
		}
		condition += showAllHoldCondition;
		// INNER JOIN counts only cars that have a carRecvTime row, so the buckets can add up to
		// less than the group total from getCountList.
		String baseSQL = "SELECT " + 
				"   COUNT(*) " + 
				"FROM carInfo i " + 
				"   INNER JOIN carRecvTime t ON i.sqlCarID = t.carID " + condition;
		
		Cursor cursor;
		String sql = "";
		switch (onlineState) {
		case 1:
			sql = baseSQL + " AND i.powerType = 'external' ";
			// Each bucket query reuses sql and args and adds only its time range: under 1 day, 1
			// to 3, 3 to 7 and over 7 days.
			cursor = readDB.rawQuery(sql + String.format(" AND t.recvTime >= %d ", getPassedTick(1, false)), args);
			if (cursor.moveToNext()) {
				resList.add(cursor.getInt(0));
			} else {
				resList.add(0);
			}
			cursor.close();
			
			cursor = readDB.rawQuery(sql + String.format(" AND t.recvTime >= %d AND t.recvTime < %d ", getPassedTick(3, false), getPassedTick(1, false)), args);
			if (cursor.moveToNext()) {
				resList.add(cursor.getInt(0));
			} else {
				resList.add(0);
			}
			cursor.close();
			
			cursor = readDB.rawQuery(sql + String.format(" AND t.recvTime >= %d AND t.recvTime < %d ", getPassedTick(7, false), getPassedTick(3, false)), args);
			if (cursor.moveToNext()) {
				resList.add(cursor.getInt(0));
			} else {
				resList.add(0);
			}
			cursor.close();
			
			cursor = readDB.rawQuery(sql + String.format(" AND t.recvTime < %d ", getPassedTick(7, false)), args);
			if (cursor.moveToNext()) {
				resList.add(cursor.getInt(0));
			} else {
				resList.add(0);
			}
			cursor.close();
			break;
		case 2:
			sql = baseSQL + " AND i.powerType <> 'external' ";
			// Same pattern with five ranges, each cut-off 30 minutes earlier: under 1 day, 1 to 2,
			// 2 to 7, 7 to 14 and over 14 days.
			cursor = readDB.rawQuery(sql + String.format(" AND t.recvTime >= %d ", getPassedTick(1, true)), args);
			if (cursor.moveToNext()) {
				resList.add(cursor.getInt(0));
			} else {
				resList.add(0);
			}
			cursor.close();
			
			cursor = readDB.rawQuery(sql + String.format(" AND t.recvTime >= %d AND t.recvTime < %d ", getPassedTick(2, true), getPassedTick(1, true)), args);
			if (cursor.moveToNext()) {
				resList.add(cursor.getInt(0));
			} else {
				resList.add(0);
			}
			cursor.close();
			
			cursor = readDB.rawQuery(sql + String.format(" AND t.recvTime >= %d AND t.recvTime < %d ", getPassedTick(7, true), getPassedTick(2, true)), args);
			if (cursor.moveToNext()) {
				resList.add(cursor.getInt(0));
			} else {
				resList.add(0);
			}
			cursor.close();
			
			cursor = readDB.rawQuery(sql + String.format(" AND t.recvTime >= %d AND t.recvTime < %d ", getPassedTick(14, true), getPassedTick(7, true)), args);
			if (cursor.moveToNext()) {
				resList.add(cursor.getInt(0));
			} else {
				resList.add(0);
			}
			cursor.close();
			
			cursor = readDB.rawQuery(sql + String.format(" AND t.recvTime < %d ", getPassedTick(14, true)), args);
			if (cursor.moveToNext()) {
				resList.add(cursor.getInt(0));
			} else {
				resList.add(0);
			}
			cursor.close();
			
			break;
		default:
			break;
		}
		
		CarInfo.closeDB(userName);
		return resList;
	}
	
	/**
	 * Loads full rows for the given ids into a map keyed by the id as decimal text, so lookups use
	 * "" + id; ids with no stored row are absent. Each id gets its own placeholder, so ["5", "12"]
	 * gives IN (?,?).
	 */
	public static Map<String, Map<String, Object>> getCarMapByCarIDList(Context context, String userName, List<String> carIDList) {
		SQLiteDatabase readDB = CarInfo.getReadDB(context, userName);
		
		StringBuilder carIDStr = new StringBuilder();
		List<String> args = new ArrayList<String>();
		for (String carID : carIDList) {
			if (carIDStr.length() == 0) {
				carIDStr.append("?");
			} else {
				carIDStr.append(",?");
			}
			args.add(carID);
		}
		String sql = "SELECT * FROM carInfo WHERE sqlCarID IN (" + carIDStr.toString() + ")";
		
		Map<String, Map<String, Object>> resList = new HashMap<String, Map<String, Object>>();
		Cursor cursor = readDB.rawQuery(sql, args.toArray(new String[args.size()]));
		while (cursor.moveToNext()) {
			Map<String, Object> itemMap = new HashMap<String, Object>();
			int sqlCarID = cursor.getInt(cursor.getColumnIndex("sqlCarID"));
			itemMap.put("carID", sqlCarID);
			itemMap.put("carNO", cursor.getString(cursor.getColumnIndex("carNO")));
			itemMap.put("carType", cursor.getString(cursor.getColumnIndex("carType")));
			itemMap.put("brand", cursor.getString(cursor.getColumnIndex("brand")));
			itemMap.put("color", cursor.getString(cursor.getColumnIndex("color")));
			itemMap.put("linkman", cursor.getString(cursor.getColumnIndex("linkman")));
			itemMap.put("linkmanTel", cursor.getString(cursor.getColumnIndex("linkmanTel")));
			itemMap.put("queryPwd", cursor.getString(cursor.getColumnIndex("queryPwd")));
			itemMap.put("deviceTypeID", cursor.getInt(cursor.getColumnIndex("deviceTypeID")));
			itemMap.put("deviceTypeName", cursor.getString(cursor.getColumnIndex("deviceTypeName")));
			itemMap.put("SIM", cursor.getString(cursor.getColumnIndex("SIM")));
			itemMap.put("SIM2", cursor.getString(cursor.getColumnIndex("SIM2")));
			itemMap.put("powerType", cursor.getString(cursor.getColumnIndex("powerType")));
			itemMap.put("isCalcMileage", cursor.getInt(cursor.getColumnIndex("isCalcMileage")));
			itemMap.put("feeStatus", cursor.getInt(cursor.getColumnIndex("feeStatus")));
			itemMap.put("runStatus", cursor.getString(cursor.getColumnIndex("runStatus")));
			itemMap.put("accountStatus", cursor.getInt(cursor.getColumnIndex("accountStatus")));
			itemMap.put("feeEndTime", cursor.getString(cursor.getColumnIndex("feeEndTime")));
			itemMap.put("holdID", cursor.getInt(cursor.getColumnIndex("holdID")));
			itemMap.put("holdName", cursor.getString(cursor.getColumnIndex("holdName")));
			
			resList.put("" + sqlCarID, itemMap);
		}
		cursor.close();

		CarInfo.closeDB(userName);
		
		return resList;
	}
	
	/**
	 * Builds CarInfo objects with only sqlCarID and carNO set. The table is written CarInfo here,
	 * which SQLite matches to carInfo because table names are case-insensitive.
	 */
	public static List<CarInfo> getAllCarIDAndCarNOList(Context context, String userName) {
		List<CarInfo> resList = new ArrayList<CarInfo>();
		
		SQLiteDatabase readDB = CarInfo.getReadDB(context, userName);
		
		String sql = "SELECT sqlCarID, carNO FROM CarInfo";
		Cursor cursor = readDB.rawQuery(sql, new String[] { });
		while (cursor.moveToNext()) {
			CarInfo carInfo = new CarInfo(context);
			carInfo.sqlCarID = cursor.getInt(cursor.getColumnIndex("sqlCarID"));
			carInfo.carNO = cursor.getString(cursor.getColumnIndex("carNO"));

			resList.add(carInfo);
		}
		cursor.close();
		
		CarInfo.closeDB(userName);
		
		return resList;
	}
	
	/**
	 * The ids are ints, so they are joined into the SQL as literals: [3, 8] gives IN (3,8). Each
	 * row becomes a full CarInfo tied to the given context.
	 */
	public static List<CarInfo> getCarInfoListByCarIDList(Context context, String userName, List<Integer> carIDList) {
		List<CarInfo> resList = new ArrayList<CarInfo>();
		
		SQLiteDatabase readDB = CarInfo.getReadDB(context, userName);

		StringBuilder carIDStr = new StringBuilder();
		for (int carID : carIDList) {
			if (carIDStr.length() == 0) {
				carIDStr.append(carID);
			} else {
				carIDStr.append("," + carID);
			}
		}
		String sql = "SELECT * FROM carInfo WHERE sqlCarID IN (" + carIDStr.toString() + ")";
		Cursor cursor = readDB.rawQuery(sql, new String[] { });
		while (cursor.moveToNext()) {
			CarInfo carInfo = new CarInfo(context);
			carInfo.sqlCarID = cursor.getInt(cursor.getColumnIndex("sqlCarID"));
			carInfo.carNO = cursor.getString(cursor.getColumnIndex("carNO"));
			carInfo.carType = cursor.getString(cursor.getColumnIndex("carType"));
			carInfo.brand = cursor.getString(cursor.getColumnIndex("brand"));
			carInfo.color = cursor.getString(cursor.getColumnIndex("color"));
			carInfo.linkman = cursor.getString(cursor.getColumnIndex("linkman"));
			carInfo.linkmanTel = cursor.getString(cursor.getColumnIndex("linkmanTel"));
			carInfo.queryPwd = cursor.getString(cursor.getColumnIndex("queryPwd"));
			carInfo.deviceTypeID = cursor.getInt(cursor.getColumnIndex("deviceTypeID"));
			carInfo.deviceTypeName = cursor.getString(cursor.getColumnIndex("deviceTypeName"));
			carInfo.SIM = cursor.getString(cursor.getColumnIndex("SIM"));
			carInfo.SIM2 = cursor.getString(cursor.getColumnIndex("SIM2"));
			carInfo.powerType = cursor.getString(cursor.getColumnIndex("powerType"));
			carInfo.isCalcMileage = cursor.getInt(cursor.getColumnIndex("isCalcMileage")) == 1;
			carInfo.feeStatus = cursor.getInt(cursor.getColumnIndex("feeStatus"));
			carInfo.runStatus = cursor.getString(cursor.getColumnIndex("runStatus"));
			carInfo.accountStatus = cursor.getInt(cursor.getColumnIndex("accountStatus"));
			carInfo.feeEndTime = cursor.getString(cursor.getColumnIndex("feeEndTime"));
			carInfo.holdID = cursor.getInt(cursor.getColumnIndex("holdID"));
			carInfo.holdName = cursor.getString(cursor.getColumnIndex("holdName"));

			resList.add(carInfo);
		}
		cursor.close();
		
		CarInfo.closeDB(userName);
		
		return resList;
	}
	
	/**
	 * Looks up the one car through getCarInfoListByCarIDList and returns null when no row has that
	 * id.
	 */
	public static CarInfo getCarInfoByCarID(Context context, String userName, int carID) {
		List<Integer> carIDList = new ArrayList<Integer>();
		carIDList.add(carID);
		
		List<CarInfo> carInfoList = CarInfo.getCarInfoListByCarIDList(context, userName, carIDList);
		if (carInfoList.size() <= 0) {
			return null;
		}
		return carInfoList.get(0);
	}
	
	/**
	 * 获取车辆当前状态
	 */
	public static boolean isFeeStatusValidDelay(int FeeStatus, int deviceTypeID, String FeeEndTime/*yyyy-MM-dd*/, Object[] returnValue) {
		// Decides fee validity with 30 days of grace. Status 0 or 1 stays valid until a month
		// after FeeEndTime. Statuses 2 and 3 are expired, -1 is valid but sets the not-installed
		// message, and unknown codes are invalid. returnValue needs at least one slot and is
		// written only when a message applies. For device type 10 and for a valid 0/1 status, it
		// keeps the caller's value.
		if (deviceTypeID == 10) {
			// 此类型车机不进行任何判断
			return true;
		}
		
		switch (FeeStatus) {
	    case -1:
	        returnValue[0] = "未安装";
	        return true;
	    case 0:
	    case 1:
	        if (IsPassedOneMonth(FeeEndTime))
	        {
	            returnValue[0] = "服务到期";
	            return false;
	        }
	        else return true;
	    case 2:
	    case 3:
	        returnValue[0] = "服务到期";
	        return false;
	    default:
	        returnValue[0] = "费用状态未知";
	        return false;
		}
	}
	
	/**
	 * 获取车辆当前状态
	 */
	public static boolean isFeeStatusValid(int FeeStatus, int deviceTypeID, String FeeEndTime/*yyyy-MM-dd*/, Object[] returnValue)
    {
        // Same rules as isFeeStatusValidDelay but with no grace: status 0 or 1 counts as expired
        // once the day in FeeEndTime has begun, as checked by IsPassedDay.
        if (deviceTypeID == 10) {
            // 此类型车机不进行任何判断
            return true;
        }

        switch (FeeStatus) {
        case -1:
            returnValue[0] = "未安装";
            return true;
        case 0:
            if (IsPassedDay(FeeEndTime)) {
                returnValue[0] = "服务到期";
                return false;
            } else return true;
        case 1:
            if (IsPassedDay(FeeEndTime)) {
                returnValue[0] = "服务到期";
                return false;
            } else return true;
        case 2: case 3:
            returnValue[0] = "服务到期";
            return false;
        default:
            returnValue[0] = "费用状态未知";
            return false;
        }
    }
	
	//SQLite date field yyyy-MM-dd
	private static boolean IsPassedDay(String data) {
		// Parses the date as midnight of that day in the default time zone and reports whether
		// that moment is before now. The end date itself therefore counts as passed for its whole
		// day. If parsing fails, d keeps the epoch, which is before now, so an unreadable date
		// counts as passed.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINESE);
		Date d = new Date(0);
		try {
			d = sdf.parse(data);
			Log.d("--", data.toString());
		} catch (ParseException ex) {
			Log.i("--", ex.getMessage());
		}
		
		
		return d.before(new Date());
	}
	
	//SQLite date field yyyy-MM-dd
	private static boolean IsPassedOneMonth(String data) {
		// Adds 30 days, 2,592,000 seconds, to the parsed midnight before comparing with now: a
		// date parsed to 1,000,000 s becomes 3,592,000 s. A parse failure skips the shift and
		// leaves the epoch, so it counts as passed.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINESE);
		Date d = new Date(0);
		try {
			d = sdf.parse(data);
			d.setTime((d.getTime() / 1000 + 30 * 24 * 60 * 60) * 1000);
			Log.d("--", sdf.format(d));
		} catch (ParseException ex) {
			Log.i("--", ex.getMessage());
		}
		
		
		return d.before(new Date());
	}
	
	/**
	 * 根据机构ID获取下属车辆数量
	 * @param context
	 * @param userName
	 * @param holdID
	 * @return
	 */
	public static int getCarCountUnderHold(Context context, String userName, int holdID) {
		// Counts cars under a hold and every hold below it in two steps. It first reads the hold's
		// holdIDPath, then counts cars whose hold's path starts with that value; this includes the
		// hold itself, since its own path matches. An unknown holdID gives 0, and the cursor is
		// closed on both branches.
		SQLiteDatabase readDB = CarInfo.getReadDB(context, userName);
		
		String sql = "SELECT holdIDPath FROM holdInfo WHERE sqlHoldID=" + holdID;

		int carCount = 0;
		Cursor cursor = readDB.rawQuery(sql, new String[] { });
		if (cursor.moveToNext()) {
			String parentHoldIDList = cursor.getString(cursor.getColumnIndex("holdIDPath"));
			cursor.close();
			sql = "SELECT COUNT(*) AS cnt FROM carInfo WHERE holdID IN ( SELECT sqlHoldID FROM holdInfo WHERE holdIDPath LIKE ? || '%')";
			
			cursor = readDB.rawQuery(sql, new String[] { String.valueOf(parentHoldIDList) });
			if (cursor.moveToNext()) {
				carCount = cursor.getInt(cursor.getColumnIndex("cnt"));
			}
			cursor.close();
		} else {
			cursor.close();
		}
		
		closeDB(userName);
		
		return carCount;
	}
	
	/**
	 * 仅获取指定机构葛隶属的车辆数
	 * @param context
	 * @param userName
	 * @param holdID
	 * @return
	 */
	public static int getSelfCarCountUnderHold(Context context, String userName, int holdID) {
		// Counts only cars whose holdID equals holdID, without the sub-holds that
		// getCarCountUnderHold adds. A hold with no cars gives 0.
		SQLiteDatabase readDB = CarInfo.getReadDB(context, userName);
		
		String sql = "SELECT COUNT(*) AS cnt FROM carInfo WHERE holdID = " + holdID;

		int carCount = 0;
		Cursor cursor = readDB.rawQuery(sql, new String[] { });
		if (cursor.moveToNext()) {
			carCount = cursor.getInt(cursor.getColumnIndex("cnt"));
		}
		cursor.close();
		
		closeDB(userName);
		
		return carCount;
	}
}
