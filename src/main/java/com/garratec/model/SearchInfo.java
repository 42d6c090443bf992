/*
 * Stores search index rows in the searchInfo table of a per-user database; each row links a text
 * to an owning object by type, ID and name. save and delete take a database handle the caller has
 * already opened, so the caller controls opening, closing and any transaction. searchObject opens
 * and closes its own handle.
 */
package com.garratec.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class SearchInfo {
    public static final int OBJECT_TYPE_CAR = 0;

    public String contentText = "";
    public int ownObjType = 0;
    public int ownObjID = 0;
    public String ownObjName = "";
    /**
     * Not used by any code in this class.
     */
    public CarInfo carBuffer;
    public SearchInfo() {
    }
    public SearchInfo(String contentText, int objType, String objName, int objID) {
        this.contentText = contentText;
        this.ownObjType = objType;
        this.ownObjID = objID;
        this.ownObjName = objName;
    }

    private static SQLiteDatabase getReadDB(String userID, Context context) {
        return SQLiteDBService.getInstance().getReadableDatabase(context, userID + ".db");
    }
    private static SQLiteDatabase getWriteDB(String userID, Context context) {
        return SQLiteDBService.getInstance().getWritableDatabase(context, userID+ ".db");
    }
    private static void closeDB(String userID) {
        SQLiteDBService.getInstance().closeDatabase(userID + ".db");
    }

    public void save(SQLiteDatabase db) {

        ContentValues cv = new ContentValues();
        cv.put("contentText", this.contentText);
        cv.put("ownObjType", this.ownObjType);
        cv.put("ownObjID", this.ownObjID);
        cv.put("ownObjName", this.ownObjName);
        // replace depends on the unique index over ownObjType and ownObjID, so it overwrites the
        // existing row for the same object.
        db.replace("searchInfo", null, cv);
    }

    public static void delete(SQLiteDatabase db, int objType, String objIDs) {
        // objIDs is a comma-separated list placed directly into the SQL; with type 0 and "3,5",
        // car rows 3 and 5 are kept and all other car rows are deleted.
        String sql = String.format("DELETE FROM searchInfo WHERE ownObjType = %d AND ownObjID NOT IN (%s) ", objType, objIDs);
        try {
            db.execSQL(sql);
        } catch (SQLException e) {
            // SQL errors are only logged, so callers are never told that the delete failed.
            Log.e("--", "删除搜索信息发生错误，异常信息：" + e.getMessage());
        }
    }
    /**
     * Matches by substring and sorts by type, then name. A take of 0 or less returns every match
     * and ignores skip; skip 20 with take 10 returns matches 21 to 30. Only the type, ID and name
     * of each result are filled in.
     */
    public static List<SearchInfo> searchObject(Context context, String userID, String searchText, int skip, int take) {

        List<SearchInfo> list = new ArrayList<SearchInfo>();

        SQLiteDatabase db = getReadDB(userID, context);
        String sql = "SELECT ownObjType, ownObjID, ownObjName  "
            + " FROM searchInfo  WHERE contentText LIKE ?  ORDER BY ownObjType, ownObjName ";
        if(take > 0) {
            sql += " LIMIT " + take;
            sql += " OFFSET " + skip;
        }
        // The search text is bound as a parameter, but any % or _ it contains still acts as a LIKE
        // wildcard.
        Cursor cursor = db.rawQuery(sql, new String[]{ "%" + searchText + "%" });

        while (cursor.moveToNext()) {
            SearchInfo obj = new SearchInfo();

            obj.ownObjType = cursor.getInt(cursor.getColumnIndex("ownObjType"));
            obj.ownObjName = cursor.getString(cursor.getColumnIndex("ownObjName"));
            obj.ownObjID = cursor.getInt(cursor.getColumnIndex("ownObjID"));
            list.add(obj);
        }
        cursor.close();
        closeDB(userID);
        return list;
    }
}
