/*
 * Models a tree of holds stored in the per-user table holdInfo, where each row names its parent
 * through parentHoldID and getRootHold looks for a parent of 0. msave and mdel write and remove
 * rows by ID. The query methods return the root, one hold, or a hold's direct children, either as
 * a count, a full sorted list or one slice of it. Each method opens the file userName plus ".db"
 * through SQLiteDBService and closes it before returning normally. IDs are joined into the SQL
 * text as numbers rather than bound as arguments.
 */
package com.garratec.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class HoldInfo {
    /**
     * Stored in the column sqlHoldID; every query selects that column and maps it back here.
     */
    public int HoldID;
    public String HoldName;
    public int ParentHoldID;
    public String HoldIDPath;

    private static SQLiteDatabase getReadDB(Context context, String userName) {
        return SQLiteDBService.getInstance().getReadableDatabase(context, userName + ".db");
    }

    private static SQLiteDatabase getWriteDB(Context context, String userName) {
        return SQLiteDBService.getInstance().getWritableDatabase(context, userName + ".db");
    }

    private static void closeDB(String userName) {
        SQLiteDBService.getInstance().closeDatabase(userName + ".db");
    }

    /**
     * Writes all holds with REPLACE inside one transaction and commits, so a row that clashes on a
     * unique key of the table is replaced, not duplicated.
     */
    public static void msave(Context context, String userName, List<HoldInfo> holdInfoList) {
        SQLiteDatabase db = getWriteDB(context, userName);
        // One ContentValues is reused; clear() at the top of each pass keeps the previous hold's
        // values out of the next row.
        ContentValues cv = new ContentValues();
        db.beginTransaction();
        for (HoldInfo holdInfo : holdInfoList) {
            cv.clear();

            cv.put("sqlHoldID", holdInfo.HoldID);
            cv.put("holdName", holdInfo.HoldName);
            cv.put("parentHoldID", holdInfo.ParentHoldID);
            cv.put("holdIDPath", holdInfo.HoldIDPath);

            db.replace("holdInfo", null, cv);
        }

        db.setTransactionSuccessful();
        db.endTransaction();

        closeDB(userName);
    }

    /**
     * Deletes the listed IDs in one statement; rows whose parent is a deleted hold are not removed
     * by it.
     */
    public static void mdel(Context context, String userName, List<Integer> holdIDList) {
        SQLiteDatabase db = getWriteDB(context, userName);
        String s = "";
        for (int id : holdIDList) {
            if (s.length() > 0) {
                s += ",";
            }
            s += id;
        }
        // The closing parenthesis goes onto the ID list, so [4, 9] runs DELETE FROM holdInfo WHERE
        // sqlHoldID IN (4,9).
        s += ")";
        db.execSQL("DELETE FROM holdInfo WHERE sqlHoldID IN (" + s);

        closeDB(userName);
    }

    /**
     * Counts direct children of currHoldID only, not grandchildren; an ID with no children gives
     * 0.
     */
    public static int getSubHoldCount(Context context, String userName, int currHoldID) {
        SQLiteDatabase db = getReadDB(context, userName);
        String sql = "SELECT COUNT(*) AS cnt FROM holdInfo" +
                " WHERE parentHoldID = " + currHoldID;
        Cursor cursor = db.rawQuery(sql, new String[] {});

        int holdCnt = 0;
        if (cursor.moveToNext()) {
            holdCnt = cursor.getInt(cursor.getColumnIndex("cnt"));
        }

        cursor.close();

        closeDB(userName);
        return holdCnt;
    }

    /**
     * Returns the direct children of currHoldID sorted by name with Android's LOCALIZED collation,
     * or an empty list when there are none.
     */
    public static List<HoldInfo> getSubHoldList(Context context, String userName, int currHoldID) {
        ArrayList<HoldInfo> holdInfoList = new ArrayList<>();
        SQLiteDatabase db = getReadDB(context, userName);
        String sql = "SELECT sqlHoldID, holdName, parentHoldID, holdIDPath FROM holdInfo ";
        sql += " WHERE parentHoldID = " + currHoldID;
        sql += " ORDER BY holdName COLLATE LOCALIZED asc";

        Cursor cursor = db.rawQuery(sql, new String[] {});

        while (cursor.moveToNext()) {
            HoldInfo newHoldInfo = new HoldInfo();
            newHoldInfo.HoldID = cursor.getInt(cursor.getColumnIndex("sqlHoldID"));
            newHoldInfo.HoldName = cursor.getString(cursor.getColumnIndex("holdName"));
            newHoldInfo.ParentHoldID = cursor.getInt(cursor.getColumnIndex("parentHoldID"));
            newHoldInfo.HoldIDPath = cursor.getString(cursor.getColumnIndex("holdIDPath"));

            holdInfoList.add(newHoldInfo);
        }

        cursor.close();

        closeDB(userName);
        return holdInfoList;
    }

    /**
     * Same query as the three-argument form, cut to one slice. calculatePageIndex goes straight
     * into OFFSET, so it counts rows: a page size of 20 with an index of 40 returns the 41st to
     * 60th child.
     */
    public static List<HoldInfo> getSubHoldList(Context context, String userName, int currHoldID, int calculatePageIndex, int calculatePageSize) {
        ArrayList<HoldInfo> holdInfoList = new ArrayList<>();
        SQLiteDatabase db = getReadDB(context, userName);
        String sql = "SELECT sqlHoldID, holdName, parentHoldID, holdIDPath FROM holdInfo ";
        sql += " WHERE parentHoldID = " + currHoldID;
        sql += " ORDER BY holdName COLLATE LOCALIZED asc";
        sql += " LIMIT " + calculatePageSize;
        sql += " OFFSET " + calculatePageIndex;
        Cursor cursor = db.rawQuery(sql, new String[] {});

        while (cursor.moveToNext()) {
            HoldInfo newHoldInfo = new HoldInfo();
            newHoldInfo.HoldID = cursor.getInt(cursor.getColumnIndex("sqlHoldID"));
            newHoldInfo.HoldName = cursor.getString(cursor.getColumnIndex("holdName"));
            newHoldInfo.ParentHoldID = cursor.getInt(cursor.getColumnIndex("parentHoldID"));
            newHoldInfo.HoldIDPath = cursor.getString(cursor.getColumnIndex("holdIDPath"));

            holdInfoList.add(newHoldInfo);
        }

        cursor.close();
        closeDB(userName);

        return holdInfoList;
    }

    /**
     * Returns the first row whose parentHoldID is 0, or null if there is none; the query sets no
     * order, so with several such rows SQLite decides which one comes first.
     */
    public static HoldInfo getRootHold(Context context, String userName) {
        SQLiteDatabase db = getReadDB(context, userName);
        String sql = "SELECT sqlHoldID, holdName, parentHoldID, holdIDPath FROM holdInfo ";
        sql += " WHERE parentHoldID = 0";

        Cursor cursor = db.rawQuery(sql, new String[] {});
        HoldInfo holdInfo = null;
        if (cursor.moveToNext()) {
            holdInfo = new HoldInfo();
            holdInfo.HoldID = cursor.getInt(cursor.getColumnIndex("sqlHoldID"));
            holdInfo.HoldName = cursor.getString(cursor.getColumnIndex("holdName"));
            holdInfo.ParentHoldID = cursor.getInt(cursor.getColumnIndex("parentHoldID"));
            holdInfo.HoldIDPath = cursor.getString(cursor.getColumnIndex("holdIDPath"));
        }

        cursor.close();

        closeDB(userName);
        return holdInfo;
    }

    /**
     * Looks up one hold by its ID and returns null when no row matches.
     */
    public static HoldInfo getHold(Context context, String userName, int holdID) {
        SQLiteDatabase db = getReadDB(context, userName);
        String sql = "SELECT sqlHoldID, holdName, parentHoldID, holdIDPath FROM holdInfo ";
        sql += " WHERE sqlHoldID = " + holdID;
        Cursor cursor = db.rawQuery(sql, new String[] {});

        HoldInfo holdInfo = null;
        if (cursor.moveToNext()) {
            holdInfo = new HoldInfo();
            holdInfo.HoldID = cursor.getInt(cursor.getColumnIndex("sqlHoldID"));
            holdInfo.HoldName = cursor.getString(cursor.getColumnIndex("holdName"));
            holdInfo.ParentHoldID = cursor.getInt(cursor.getColumnIndex("parentHoldID"));
            holdInfo.HoldIDPath = cursor.getString(cursor.getColumnIndex("holdIDPath"));
        }

        cursor.close();

        closeDB(userName);
        return holdInfo;
    }
}
