/*
 * Creates and migrates the schema of each per-user database file opened through SQLiteDBService.
 * For a new file, onCreate builds every table and index of the newest layout in one pass: alarms,
 * cars, live car data, new info, the search index, users, car receive times and a hold hierarchy.
 * For an existing file, onUpgrade walks it forward one version at a time. The two paths must
 * produce the same tables, so a schema change needs both a new column in onCreate and a new
 * upgrade step.
 */
package com.garratec.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Package-private; SQLiteDBService constructs it with its DATABASE_VERSION, which decides whether
 * onUpgrade runs.
 */
class SQLiteDBHelper extends SQLiteOpenHelper {
	SQLiteDBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}
	@Override
	public void onCreate(SQLiteDatabase db) {
		// AUTOINCREMENT stops SQLite from reusing the recIDs of deleted alarms.
		db.execSQL("CREATE TABLE IF NOT EXISTS alarmInfo("
			+ "recID INTEGER PRIMARY KEY AUTOINCREMENT, "	// INTEGER PRIMARY KEY AUTOINCREMENT 必须连起来写
			+ "carID INTEGER, "
			+ "alarmType VARCHAR, "
			+ "alarmTime VARCHAR, "
			+ "alarmDescr VARCHAR,"
			+ "lon INTEGER, "
			+ "lat INTEGER, "
			+ "locType VARCHAR, "
			+ "accuracy INTEGER, "
			+ "appendData VARCHAR, "
			+ "isRead INTEGER DEFAULT 0 )"
		);
		db.execSQL("CREATE INDEX IF NOT EXISTS alarmInfo_index_carID ON alarmInfo (carID) ");
		// Matches queries that filter on both carID and isRead, such as the unread-alarm count in
		// NewInfo.
		db.execSQL("CREATE INDEX IF NOT EXISTS alarmInfo_index_carIDAndisRead ON alarmInfo (carID, isRead) ");
		db.execSQL("CREATE INDEX IF NOT EXISTS alarmInfo_index_isRead ON alarmInfo (isRead) ");
		db.execSQL("CREATE INDEX IF NOT EXISTS alarmInfo_index_alarmTime ON alarmInfo (alarmTime) ");
		db.execSQL("CREATE TABLE IF NOT EXISTS carInfo("
			+ "sqlCarID INTEGER, "
			+ "carNO VARCHAR,"
			+ "carType VARCHAR,"
			+ "brand VARCHAR,"
			+ "color VARCHAR,"
			+ "linkman VARCHAR,"
			+ "linkmanTel VARCHAR, "
			+ "queryPwd VARCHAR, "
			+ "deviceTypeID INTEGER, "
			+ "deviceTypeName VARCHAR, "
			+ "SIM VARCHAR, "
			+ "SIM2 VARCHAR, "
			+ "powerType VARCHAR, "
			+ "isCalcMileage INTEGER, "
			+ "feeStatus INTEGER, "
			+ "runStatus VARCHAR, "
			+ "accountStatus INTEGER, "
			+ "feeEndTime VARCHAR, "
			+ "holdID INTEGER, "
			+ "holdName VARCHAR) "
		);
		// Allows one row per car; a plain insert of a duplicate sqlCarID fails.
		db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS carInfo_index ON carInfo (sqlCarID) ");
		db.execSQL("CREATE INDEX IF NOT EXISTS carInfo_index_carNO ON carInfo (carNO) ");
		
		db.execSQL("CREATE TABLE IF NOT EXISTS carRealInfo("
			+ "carID INTEGER, "
			+ "isOnline INTEGER, "
			+ "gpsTime VARCHAR, "
			+ "rcvTime VARCHAR, "
			+ "lon REAL, " 
			+ "lat REAL, "
			+ "bdLon REAL, "
			+ "bdLat REAL, "
			+ "speed REAL, "
			+ "direct INTEGER, "
			+ "gpsFlag INTEGER, " 
			+ "mileage  VARCHAR," //存总里程
			+ "statusDes VARCHAR, "
			+ "oilNum VARCHAR, "
			+ "TEMP1 VARCHAR, "
			+ "TEMP2 VARCHAR, "
			+ "TEMP3 VARCHAR, "
			+ "TEMP4 VARCHAR, "
			+ "lastDriveTime VARCHAR, "
			+ "batteryVoltage  VARCHAR,"
			+ "todayMileage INTEGER)"
		);
		db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS carRealInfo_index ON carRealInfo (carID) ");
		
		// A plain INTEGER PRIMARY KEY without AUTOINCREMENT, so the key of a deleted highest row
		// may be handed out again.
		db.execSQL("CREATE TABLE IF NOT EXISTS newInfo("
			+ "recID INTEGER PRIMARY KEY, "
			+ "infoType INTEGER, "
			+ "objID VARCHAR,"
			+ "infoContent VARCHAR,"
			+ "lastVisitTime VARCHAR) "
		);
		db.execSQL("CREATE INDEX IF NOT EXISTS newInfo_index_infoType ON newInfo (infoType) ");
		// Serves the lookup by infoType and objID that NewInfo runs before inserting a car entry.
		db.execSQL("CREATE INDEX IF NOT EXISTS newInfo_index_infoTypeAndObjID ON newInfo (infoType, objID) ");
		db.execSQL("CREATE  TABLE IF NOT EXISTS searchInfo("
		+ "contentText VARCHAR,"
		+ "ownObjType INTEGER,"
		+ "ownObjID INTEGER,"
		+ "ownObjName VARCHAR) ");
		// This unique pair is what lets SearchInfo.save use replace: saving car 12 twice leaves a
		// single row holding the latest text.
		db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS searchInfo_index_unique ON searchInfo (ownObjType, ownObjID) ");
		
		db.execSQL("CREATE TABLE IF NOT EXISTS userInfo("
			+ "sessionID VARCHAR,"
			+ "userName VARCHAR,"
			+ "pwd VARCHAR,"
			+ "realName VARCHAR, "
			+ "company VARCHAR, "
			+ "linkman VARCHAR, "
			+ "linkmanTel VARCHAR, "
			+ "lastSyncUserTime VARCHAR, "
			+ "lastSyncCarTime VARCHAR, "
			+ "lastSyncHoldTime VARCHAR, "
			+ "carInfoInitLoadOK INTEGER, "
			+ "holdInfoInitLoadOK INTEGER, "
			+ "userParams VARCHAR )"
		);
		db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS userInfo_index ON userInfo (userName) ");
		db.execSQL("CREATE TABLE IF NOT EXISTS carRecvTime(" //车辆最后更新时间表
			+ "carID INTEGER, "
			+ "recvTime INTEGER "
			+ ") "
		);
		db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS carRecvTime_index ON carRecvTime (carID) ");
		db.execSQL("CREATE TABLE IF NOT EXISTS holdInfo("
			+ "sqlHoldID INTEGER,"
			+ "holdName VARCHAR,"
			+ "parentHoldID INTEGER,"
			+ "holdIDPath VARCHAR )"
		);
		db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS holdInfo_index ON holdInfo (sqlHoldID) ");
		db.execSQL("CREATE INDEX IF NOT EXISTS holdInfo_index_parentHoldID ON holdInfo (parentHoldID)");
	}
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		for (int i = oldVersion; i < newVersion; i++) {
			switch (i) {
			case 1:
				Log.d("--", "开始数据库升级, V1.0 -> V2.0");
				Log.d("--","新建holdInfo表.");

				// Uses the same statement as onCreate, so upgraded and fresh files end up with
				// matching hold tables.
				db.execSQL("CREATE TABLE IF NOT EXISTS holdInfo("
					+ "sqlHoldID INTEGER,"
					+ "holdName VARCHAR,"
					+ "parentHoldID INTEGER,"
					+ "holdIDPath VARCHAR )"
				);
				Log.d("--","创建holdInfo表唯一索引.");
				db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS holdInfo_index ON holdInfo (sqlHoldID) ");
				Log.d("--","创建holdInfo表的parentHoldID索引.");
				db.execSQL("CREATE INDEX IF NOT EXISTS holdInfo_index_parentHoldID ON holdInfo (parentHoldID)");
				Log.d("--","userInfo表增加carInfoInitLoadOK字段");
				// ALTER TABLE ADD COLUMN has no IF NOT EXISTS form, so each step must run once per
				// file; the stored version number ensures this.
				db.execSQL("ALTER TABLE userInfo ADD COLUMN carInfoInitLoadOK INTEGER");
				Log.d("--","userInfo表carInfoInitLoadOK字段赋值");
				// Copies the old dbInitLoadOK flag into the new column; this relies on the
				// version-1 userInfo table having that column, which is not part of the layout
				// built by onCreate.
				db.execSQL("UPDATE userInfo SET carInfoInitLoadOK = dbInitLoadOK");
				
				Log.d("--","userInfo表增加holdInfoInitLoadOK字段");
				db.execSQL("ALTER TABLE userInfo ADD COLUMN holdInfoInitLoadOK INTEGER");
				
				Log.d("--","userInfo表增加lastSyncHoldTime字段");
				db.execSQL("ALTER TABLE userInfo ADD COLUMN lastSyncHoldTime VARCHAR");				
				break;
			case 2:
				Log.d("--", "开始数据库升级, V2.0 -> V3.0");
				Log.d("--","alarmInfo表增加alarmDescr字段");
				// Existing alarm rows get NULL in the new column.
				db.execSQL("ALTER TABLE alarmInfo ADD COLUMN alarmDescr VARCHAR");
				break;
			case 3:
				Log.d("--", "开始数据库升级, V3.0 -> V4.0");
				db.execSQL("ALTER TABLE carRealInfo ADD COLUMN todayMileage INTEGER");
				break;
			}
		}
	}
}
