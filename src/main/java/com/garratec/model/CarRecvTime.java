/*
 * Stores a receive time for each car ID in the per-user table carRecvTime. It writes a whole map
 * in one transaction using REPLACE, on the file userName plus ".db" obtained through
 * SQLiteDBService, and returns true only when the transaction commits.
 */
package com.garratec.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.Map;

public class CarRecvTime {

    private static SQLiteDatabase getReadDB(Context context, String userName) {
        return SQLiteDBService.getInstance().getReadableDatabase(context, userName + ".db");
    }

    private static SQLiteDatabase getWriteDB(Context context, String userName) {
        return SQLiteDBService.getInstance().getWritableDatabase(context, userName + ".db");
    }

    private static void closeDB(String userName) {
        SQLiteDBService.getInstance().closeDatabase(userName + ".db");
    }

    public static boolean mSave(Context context, String userName, Map<Integer, Long> carTimes) {
        SQLiteDatabase db = getWriteDB(context, userName);
        db.beginTransaction();
        try {
            for (Map.Entry<Integer, Long> e : carTimes.entrySet()) {
                int carID = e.getKey();
                // Unboxing a null key or value throws inside the try, so the transaction rolls
                // back and false is returned.
                long recvTime = e.getValue();
                ContentValues v = new ContentValues();
                v.put("carID", carID);
                v.put("recvTime", recvTime);
                db.replace("carRecvTime", null, v);
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            db.endTransaction();
            db.close();
            return false;
        }
        db.endTransaction();
        closeDB(userName);
        return true;
    }
}
