/*
 * A process-wide singleton that keeps one SQLiteDBHelper per database file name along with an open
 * counter, so many callers can share a helper. InitializeInstance must run before getInstance.
 * Each get call adds to the counter, and closeDatabase closes the helper when the counter reaches
 * zero.
 */
package com.garratec.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class SQLiteDBService {
	/**
	 * Passed to every helper; raising it triggers onUpgrade on files stored with a lower version.
	 */
	private static int DATABASE_VERSION = 4;
	
	public synchronized static void InitializeInstance(Context context) {
		if(_instance == null) {
			_instance = new SQLiteDBService();
			_dbMap = new HashMap<String, SQLiteDBService.DBInfo>();
			_instance._context = context;
		} else {
			Log.d("--", "数据库被重复初始化.");
		}
	}
	
	public synchronized static SQLiteDBService getInstance() {
		if (_instance == null)
			throw new IllegalStateException(SQLiteDBService.class.getSimpleName() + 
					" is not initialized, call initialize(..) method first.");
		return _instance;
	}
	
	private synchronized SQLiteDBHelper getDBHelper(Context context, String dbName) {
		DBInfo info;
		SQLiteDBHelper helper = null;
		if(!_dbMap.containsKey(dbName)) {
			helper = new SQLiteDBHelper(context, dbName, null, DATABASE_VERSION);
			info = new DBInfo();
			info.dbHelper = helper;
			_dbMap.put(dbName, info);
		} else {
			info = _dbMap.get(dbName);
			helper = info.dbHelper;
		}
		info.openCounter.incrementAndGet();
		return helper;
	}
	public synchronized SQLiteDatabase getReadableDatabase(Context context, String dbName) {
		// The context argument is ignored; the one given at initialization is used.
		return getDBHelper(_context, dbName).getReadableDatabase();
	}
	
	public synchronized SQLiteDatabase getWritableDatabase(Context context, String dbName) {
		return getDBHelper(_context, dbName).getWritableDatabase();
	}
	
	public synchronized void closeDatabase(String dbName) {
		// Names that were never opened are ignored.
		if(_dbMap.containsKey(dbName)) {
			DBInfo info = _dbMap.get(dbName);
			// For example, two gets and one close leave the count at 1 and the file open. The map
			// entry is kept, so a later get reuses the same helper.
			if(info.openCounter.decrementAndGet() == 0) {
				info.dbHelper.close();
			}
		}
	}
	
	private Context _context = null;
	private static HashMap<String, DBInfo> _dbMap;
	private static SQLiteDBService _instance ;
	private class DBInfo {
		SQLiteDBHelper dbHelper;
		AtomicInteger openCounter = new AtomicInteger();
	}
}
