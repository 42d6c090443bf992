/*
 * Holds the latest position and status snapshot of one vehicle and moves it between fields, a
 * per-user SQLite table carRealInfo and an Android Bundle. Each database method gets the user's
 * database file (user name plus ".db") from SQLiteDBService, does its work and closes that file by
 * name before it returns normally. Single records load in the three-argument constructor and are
 * written by save(); lists go through mSave and mGet. save(), toBundle() and mSave apply one
 * shared set of rules that turn empty strings and some sentinel strings into null.
 */
package com.garratec.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CarRealInfo {
    /**
     * Kept so instance methods can reach the database; it is the context passed to either
     * constructor.
     */
    private Context mContext = null;
    /**
     * Selects the database file, so a user name of u1 reads and writes u1.db.
     */
    public String userName = "";
    /**
     * Key used to find this car's row: getRealInfo looks it up by this value and save writes it
     * back.
     */
    public int carID = 0;

    /**
     * Written as a boolean, which SQLite stores as 1 or 0, and read back as true only when the
     * column equals 1.
     */
    public boolean isOnline = false;
    public String gpsTime = null;
    public String rcvTime = null;

    public double lon = 0;
    public double lat = 0;
    public double bdLon = 0;
    public double bdLat = 0;
    /**
     * Kept as a double here and in the table, but toBundle truncates it to an int.
     */
    public double speed = 0;
    public int direct = 0;
    public int gpsFlag = 0;

    /**
     * Along with oilNum and batteryVoltage, the string "0" is treated as absent and written as
     * null.
     */
    public String mileage = null;
    public String statusDes = null;
    public String oilNum = null;
    /**
     * The string "255" in any of the four TEMP fields becomes null on save and in the bundle.
     */
    public String TEMP1 = null;
    public String TEMP2 = null;
    public String TEMP3 = null;
    public String TEMP4 = null;
    public String lastDriveTime = null;
    public String batteryVoltage = null;
    /**
     * Written unchanged, even when it is 0, unlike the string fields.
     */
    public int todayMileage = 0;


    /**
     * Leaves carID at 0 and reads nothing; mGet uses this form and fills the fields itself from
     * its cursor.
     */
    public CarRealInfo(Context context, String userName) {
        mContext = context;
        this.userName = userName;
    }

    /**
     * Reads the stored row at once; if there is none, the fields keep their defaults and carID
     * keeps the given value.
     */
    public CarRealInfo(Context context, String userName, int carID) {
        mContext = context;
        this.userName = userName;
        this.carID = carID;
        this.getRealInfo();
    }

    /**
     * Open and close helpers used by every method here, all keyed by the file name userName plus
     * ".db".
     */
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
     * Copies the first row matching carID into the fields. A NULL column comes back as null for
     * strings and 0 for numbers, and save writes such values back as NULL or 0.
     */
    private void getRealInfo() {
        SQLiteDatabase db = getReadDB(mContext, userName);

        // carID is bound as a string argument, so 17 is passed as "17".
        Cursor cursor = db.rawQuery("SELECT * FROM carRealInfo WHERE carID = ?", new String[] {carID + ""});

        // On a new cursor moveToNext goes to the first row; with no match the block is skipped and
        // no field changes.
        if (cursor.moveToNext()) {
            carID = cursor.getInt(cursor.getColumnIndex("carID"));
            isOnline = cursor.getInt(cursor.getColumnIndex("isOnline")) == 1;
            gpsTime = cursor.getString(cursor.getColumnIndex("gpsTime"));
            rcvTime = cursor.getString(cursor.getColumnIndex("rcvTime"));
            lon = cursor.getDouble(cursor.getColumnIndex("lon"));
            lat = cursor.getDouble(cursor.getColumnIndex("lat"));
            bdLon = cursor.getDouble(cursor.getColumnIndex("bdLon"));
            bdLat = cursor.getDouble(cursor.getColumnIndex("bdLat"));
            speed = cursor.getDouble(cursor.getColumnIndex("speed"));
            direct = cursor.getInt(cursor.getColumnIndex("direct"));
            gpsFlag = cursor.getInt(cursor.getColumnIndex("gpsFlag"));
            mileage = cursor.getString(cursor.getColumnIndex("mileage"));
            statusDes = cursor.getString(cursor.getColumnIndex("statusDes"));
            oilNum = cursor.getString(cursor.getColumnIndex("oilNum"));
            TEMP1 = cursor.getString(cursor.getColumnIndex("TEMP1"));
            TEMP2 = cursor.getString(cursor.getColumnIndex("TEMP2"));
            TEMP3 = cursor.getString(cursor.getColumnIndex("TEMP3"));
            TEMP4 = cursor.getString(cursor.getColumnIndex("TEMP4"));
            lastDriveTime = cursor.getString(cursor.getColumnIndex("lastDriveTime"));
            batteryVoltage = cursor.getString(cursor.getColumnIndex("batteryVoltage"));
            todayMileage = cursor.getInt(cursor.getColumnIndex("todayMileage"));
        }

        // Closed before closeDB, so the cursor is not left reading from a closed database.
        cursor.close();

        closeDB(userName);
    }

    /**
     * Writes every field as one row with REPLACE, so a row that clashes on a unique key of the
     * table is replaced, not duplicated. A null string field is stored as NULL, the same as empty.
     */
    public void save() {
        SQLiteDatabase db = getWriteDB(mContext, userName);
        ContentValues v = new ContentValues();
        v.put("carID", carID);
        v.put("isOnline", isOnline);
        v.put("gpsTime", gpsTime);
        v.put("rcvTime", rcvTime);
        v.put("lon", lon);
        v.put("lat", lat);
        v.put("bdLon", bdLon);
        v.put("bdLat", bdLat);
        v.put("speed", speed);
        v.put("direct", direct);
        v.put("gpsFlag", gpsFlag);
        // Example: mileage "0" or "" is stored as NULL and "1234" as is; statusDes and
        // lastDriveTime drop only empty strings.
        v.put("mileage", (TextUtils.isEmpty(mileage) || mileage.equals("0")) ? null : mileage);
        v.put("statusDes", TextUtils.isEmpty(statusDes) ? null : statusDes);
        v.put("oilNum", (TextUtils.isEmpty(oilNum) || oilNum.equals("0")) ? null : oilNum);
        // A TEMP value of "255" is stored as NULL, while "25" or "0" is kept.
        v.put("TEMP1", (TextUtils.isEmpty(TEMP1) || TEMP1.equals("255")) ? null : TEMP1);
        v.put("TEMP2", (TextUtils.isEmpty(TEMP2) || TEMP2.equals("255")) ? null : TEMP2);
        v.put("TEMP3", (TextUtils.isEmpty(TEMP3) || TEMP3.equals("255")) ? null : TEMP3);
        v.put("TEMP4", (TextUtils.isEmpty(TEMP4) || TEMP4.equals("255")) ? null : TEMP4);
        v.put("lastDriveTime", TextUtils.isEmpty(lastDriveTime) ? null : lastDriveTime);
        v.put("batteryVoltage", (TextUtils.isEmpty(batteryVoltage) || batteryVoltage.equals("0")) ? null : batteryVoltage);
        v.put("todayMileage", todayMileage);

        db.replace("carRealInfo", null, v);

        closeDB(userName);
    }

    /**
     * Bundle copy with the same empty and sentinel-to-null rules as save(), so the bundle and the
     * stored row agree.
     */
    public Bundle toBundle() {
        Bundle ret = new Bundle();

        // Bundle keys are the same as the table's column names, so readers of the bundle use the
        // schema's names.
        ret.putInt("carID", carID);
        ret.putBoolean("isOnline", isOnline);
        ret.putString("gpsTime", gpsTime);
        ret.putString("rcvTime", rcvTime);
        ret.putDouble("lon", lon);
        ret.putDouble("lat", lat);
        ret.putDouble("bdLon", bdLon);
        ret.putDouble("bdLat", bdLat);
        // The cast truncates toward zero, so a stored speed of 57.9 shows in the bundle as 57.
        ret.putInt("speed", (int)speed);
        ret.putInt("direct", direct);
        ret.putInt("gpsFlag", gpsFlag);
        ret.putString("mileage", (TextUtils.isEmpty(mileage) || mileage.equals("0")) ? null : mileage);
        ret.putString("statusDes", TextUtils.isEmpty(statusDes) ? null : statusDes);
        ret.putString("oilNum", (TextUtils.isEmpty(oilNum) || oilNum.equals("0")) ? null : oilNum);
        ret.putString("TEMP1", (TextUtils.isEmpty(TEMP1) || TEMP1.equals("255")) ? null : TEMP1);
        ret.putString("TEMP2", (TextUtils.isEmpty(TEMP2) || TEMP2.equals("255")) ? null : TEMP2);
        ret.putString("TEMP3", (TextUtils.isEmpty(TEMP3) || TEMP3.equals("255")) ? null : TEMP3);
        ret.putString("TEMP4", (TextUtils.isEmpty(TEMP4) || TEMP4.equals("255")) ? null : TEMP4);
        ret.putString("lastDriveTime", TextUtils.isEmpty(lastDriveTime) ? null : lastDriveTime);
        ret.putString("batteryVoltage", (TextUtils.isEmpty(batteryVoltage) || batteryVoltage.equals("0")) ? null : batteryVoltage);
        ret.putInt("todayMileage", todayMileage);

        return ret;
    }

    /**
     * Saves all records in one transaction, so either every row commits or, on any exception, none
     * does and false is returned.
     */
    public static boolean mSave(Context context, String userName, List<CarRealInfo> carRealInfoList) {
        // One connection and one transaction cover the whole list. An empty list commits nothing
        // and still returns true; a null list throws inside the try and gives false.
        SQLiteDatabase db = getWriteDB(context, userName);
        db.beginTransaction();
        try {
            for (CarRealInfo s : carRealInfoList) {
                // A new ContentValues per record, so no column from an earlier car carries over to
                // the next row.
                ContentValues v = new ContentValues();
                v.put("carID", s.carID);
                v.put("isOnline", s.isOnline);
                v.put("gpsTime", s.gpsTime);
                v.put("rcvTime", s.rcvTime);
                v.put("lon", s.lon);
                v.put("lat", s.lat);
                v.put("bdLon", s.bdLon);
                v.put("bdLat", s.bdLat);
                v.put("speed", s.speed);
                v.put("direct", s.direct);
                v.put("gpsFlag", s.gpsFlag);
                // These checks repeat save() field for field, so a car written in a batch is
                // stored the same as one written alone.
                v.put("mileage", (TextUtils.isEmpty(s.mileage)  || s.mileage.equals("0")) ? null : s.mileage);
                v.put("statusDes", TextUtils.isEmpty(s.statusDes) ? null : s.statusDes);
                v.put("oilNum", (TextUtils.isEmpty(s.oilNum)  || s.oilNum.equals("0")) ? null : s.oilNum);
                v.put("TEMP1", (TextUtils.isEmpty(s.TEMP1) || s.TEMP1.equals("255")) ? null : s.TEMP1);
                v.put("TEMP2", (TextUtils.isEmpty(s.TEMP2) || s.TEMP2.equals("255")) ? null : s.TEMP2);
                v.put("TEMP3", (TextUtils.isEmpty(s.TEMP3) || s.TEMP3.equals("255")) ? null : s.TEMP3);
                v.put("TEMP4", (TextUtils.isEmpty(s.TEMP4) || s.TEMP4.equals("255")) ? null : s.TEMP4);
                v.put("lastDriveTime", TextUtils.isEmpty(s.lastDriveTime) ? null : s.lastDriveTime);
                v.put("batteryVoltage", (TextUtils.isEmpty(s.batteryVoltage) || s.batteryVoltage.equals("0")) ? null : s.batteryVoltage);
                v.put("todayMileage", s.todayMileage);

                db.replace("carRealInfo", null, v);
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            // The transaction was never marked successful here, so endTransaction rolls back every
            // replace made so far before the file is closed.
            db.endTransaction();
            closeDB(userName);
            return false;
        }
        db.endTransaction();
        closeDB(userName);
        return true;
    }

    /**
     * Loads the rows for the given IDs in one query and returns them keyed by carID. An ID with no
     * row is missing from the map, and a repeated ID yields a single entry.
     */
    public static Map<Integer, CarRealInfo> mGet(Context context, String userName, List<Integer> carIDList) {
        Map<Integer, CarRealInfo> ret = new HashMap<>();
        // Returns before the database is opened, so an empty IN list is never sent.
        if (carIDList == null || carIDList.size() == 0) {
            return ret;
        }

        SQLiteDatabase db = getReadDB(context, userName);
        String s = "";
        // Joins the IDs with commas, so [3, 8, 12] becomes "3,8,12".
        for (int id : carIDList) {
            if (s.length() > 0) {
                s += ",";
            }
            s += id;
        }

        // IDs are integers, so they can be placed into the IN list directly
        Cursor cursor = db.rawQuery("SELECT * FROM carRealInfo WHERE carID IN (" + s + ")", new String[] {});

        while (cursor.moveToNext()) {
            // Uses the two-argument constructor so no extra per-car query runs; the fields are
            // filled from this cursor.
            CarRealInfo r = new CarRealInfo(context, userName);
            r.carID = cursor.getInt(cursor.getColumnIndex("carID"));
            r.isOnline = cursor.getInt(cursor.getColumnIndex("isOnline")) == 1;
            r.gpsTime = cursor.getString(cursor.getColumnIndex("gpsTime"));
            r.rcvTime = cursor.getString(cursor.getColumnIndex("rcvTime"));
            r.lon = cursor.getDouble(cursor.getColumnIndex("lon"));
            r.lat = cursor.getDouble(cursor.getColumnIndex("lat"));
            r.bdLon = cursor.getDouble(cursor.getColumnIndex("bdLon"));
            r.bdLat = cursor.getDouble(cursor.getColumnIndex("bdLat"));
            r.speed = cursor.getDouble(cursor.getColumnIndex("speed"));
            r.direct = cursor.getInt(cursor.getColumnIndex("direct"));
            r.gpsFlag = cursor.getInt(cursor.getColumnIndex("gpsFlag"));
            r.mileage = cursor.getString(cursor.getColumnIndex("mileage"));
            r.statusDes = cursor.getString(cursor.getColumnIndex("statusDes"));
            r.oilNum = cursor.getString(cursor.getColumnIndex("oilNum"));
            r.TEMP1 = cursor.getString(cursor.getColumnIndex("TEMP1"));
            r.TEMP2 = cursor.getString(cursor.getColumnIndex("TEMP2"));
            r.TEMP3 = cursor.getString(cursor.getColumnIndex("TEMP3"));
            r.TEMP4 = cursor.getString(cursor.getColumnIndex("TEMP4"));
            r.lastDriveTime = cursor.getString(cursor.getColumnIndex("lastDriveTime"));
            r.batteryVoltage = cursor.getString(cursor.getColumnIndex("batteryVoltage"));
            r.todayMileage = cursor.getInt(cursor.getColumnIndex("todayMileage"));

            // Keyed by the carID read from the row, not by its position in the input list.
            ret.put(r.carID, r);
        }

        cursor.close();

        closeDB(userName);

        return ret;
    }
}
