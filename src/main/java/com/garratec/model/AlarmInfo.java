/*
 * Represents one vehicle alarm and stores it in the alarmInfo table of a per-user SQLite file
 * opened through SQLiteDBService. Save and Delete act on this object's row, while static helpers
 * page through a car's alarms, count unread ones, mark them read, prune those older than seven
 * days and batch-save lists in one transaction. alarmTime is stored as yyyy-MM-dd HH:mm:ss text,
 * whose fixed-width, most-significant-first layout makes text ordering and comparison follow time
 * order. Each database method closes the file through SQLiteDBService when it finishes. Static
 * lookups also map type strings to display names, icons and extra text taken from the JSON in
 * appendData.
 */
package com.garratec.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class AlarmInfo {
    public static final String DEVICE_ALARM_TYPE_MOVE = "move";                                 //拖车报警
    public static final String DEVICE_ALARM_TYPE_CRASH = "crash";                               //碰撞报警
    public static final String DEVICE_ALARM_TYPE_STEAL = "steal";                               //被盗报警
    public static final String DEVICE_ALARM_TYPE_LINE_CUT = "lineCut";                         //剪线报警
    public static final String DEVICE_ALARM_TYPE_ROB = "rob";                                   //抢劫报警
    public static final String DEVICE_ALARM_TYPE_LIGHT = "light";                               //非法拆除报警

    public static final String PLATFORM_ALARM_TYPE_ENTER_TRACK_POINT = "enterTrackPoint";       //进入跟踪点
    public static final String PLATFORM_ALARM_TYPE_LEAVE_TRACK_POINT = "leaveTrackPoint";       //离开跟踪点
    public static final String PLATFORM_ALARM_TYPE_ENTER_AREA = "enterArea";                    //进入区域
    public static final String PLATFORM_ALARM_TYPE_LEAVE_AREA = "leaveArea";                    //离开区域
    public static final String PLATFORM_ALARM_TYPE_CITY_CHANGE = "cityChange";                  //行政区域变更

    /**
     * -1 marks an alarm that is not stored yet; Save and msave insert such records and update
     * those with any other value.
     */
    public int recID = -1;
    public int carID;
    public String alarmType;
    public String alarmDescr;
    public Date alarmTime;
    public LocationInfo location;
    public String appendData;
    /**
     * True only when the stored column holds 1.
     */
    public boolean isRead;
    public Object tmpData;

    private Context mContext;
    private String mUserName;

    private SQLiteDatabase GetReadDB(Context context, String userName) {
        // The database file is the user name plus .db, so each user has a separate file.
        return SQLiteDBService.getInstance().getReadableDatabase(context, userName + ".db");
    }

    private SQLiteDatabase GetWriteDB(Context context, String userName) {
        return SQLiteDBService.getInstance().getWritableDatabase(context, userName + ".db");
    }

    private void CloseDB(String userName) {
        SQLiteDBService.getInstance().closeDatabase(userName + ".db");
    }

    public static String getAlarmTypeName(String alarmType) {
        // Unknown types fall back to the generic unknown-alarm name, and a null alarmType throws
        // NullPointerException from the string switch.
        String name = "未知报警";
        switch (alarmType) {
            case DEVICE_ALARM_TYPE_MOVE:
                name = "拖车报警";
                break;
            case DEVICE_ALARM_TYPE_CRASH:
                name = "碰撞报警";
                break;
            case DEVICE_ALARM_TYPE_STEAL:
                name = "被盗报警";
                break;
            case DEVICE_ALARM_TYPE_LINE_CUT:
                name = "剪线报警";
                break;
            case DEVICE_ALARM_TYPE_ROB:
                name = "抢劫报警";
                break;
            case DEVICE_ALARM_TYPE_LIGHT:
                name = "非法拆除报警";
                break;

            case PLATFORM_ALARM_TYPE_ENTER_TRACK_POINT:
                name = "进入跟踪点";
                break;
            case PLATFORM_ALARM_TYPE_LEAVE_TRACK_POINT:
                name = "离开跟踪点";
                break;
            case PLATFORM_ALARM_TYPE_ENTER_AREA:
                name = "进入区域";
                break;
            case PLATFORM_ALARM_TYPE_LEAVE_AREA:
                name = "离开区域";
                break;
            case PLATFORM_ALARM_TYPE_CITY_CHANGE:
                name = "行政区域变更";
                break;
        }
        return name;
    }

    public static int getAlarmImageResID(String alarmType) {
        // Stays 0 for unknown types, and 0 is not a valid Android resource id.
        int ResID = 0;
        switch (alarmType) {
            case DEVICE_ALARM_TYPE_MOVE:
                ResID = com.garratec.pocketgps.R.mipmap.move;
                break;
            case DEVICE_ALARM_TYPE_CRASH:
                ResID = com.garratec.pocketgps.R.mipmap.crash;
                break;
            case DEVICE_ALARM_TYPE_STEAL:
                ResID = com.garratec.pocketgps.R.mipmap.steal;
                break;
            case DEVICE_ALARM_TYPE_LINE_CUT:
                ResID = com.garratec.pocketgps.R.mipmap.cutline;
                break;
            case DEVICE_ALARM_TYPE_ROB:
                ResID = com.garratec.pocketgps.R.mipmap.rob;
                break;
            case DEVICE_ALARM_TYPE_LIGHT:
                ResID = com.garratec.pocketgps.R.mipmap.remove;
                break;

            case PLATFORM_ALARM_TYPE_ENTER_TRACK_POINT:
                ResID = com.garratec.pocketgps.R.mipmap.enter_trackpoint;
                break;
            case PLATFORM_ALARM_TYPE_LEAVE_TRACK_POINT:
                ResID = com.garratec.pocketgps.R.mipmap.leave_trackpoint;
                break;
            case PLATFORM_ALARM_TYPE_ENTER_AREA:
                ResID = com.garratec.pocketgps.R.mipmap.enter_area;
                break;
            case PLATFORM_ALARM_TYPE_LEAVE_AREA:
                ResID = com.garratec.pocketgps.R.mipmap.leave_area;
                break;
            case PLATFORM_ALARM_TYPE_CITY_CHANGE:
                ResID = com.garratec.pocketgps.R.mipmap.city_change;
                break;
        }
        return ResID;
    }

    /**
     * The context and user name only select the database file; rows loaded by the list query get
     * the same pair, so Save and Delete work on them.
     */
    public AlarmInfo(Context context, String userName) {
        mContext = context;
        mUserName = userName;
    }

    /**
     * Returns the row's recID, or -1 if the database could not be opened.
     */
    public int Save(boolean needMarkRead) {
        SQLiteDatabase db = GetWriteDB(mContext, mUserName);
        if (db == null) {
            Log.e("--", "alarmInfo.save getWriteDB 失败.");
            return -1;
        }

        int recID = -1;
        ContentValues values = new ContentValues();
        values.put("carID", carID);
        values.put("alarmType", alarmType);
        values.put("alarmDescr", alarmDescr);
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        // alarmTime and location are used here without null checks, so both must be set before
        // saving.
        values.put("alarmTime", formatter.format(alarmTime));
        values.put("lon", location.Lon);
        values.put("lat", location.Lat);
        values.put("locType", LocationInfo.LocationTypeEnum2String(location.locType));
        values.put("accuracy", location.accuracy);
        values.put("appendData", appendData);
        // When this is false, isRead is left out, so an insert takes the column default and an
        // update keeps the stored value.
        if (needMarkRead) {
            values.put("isRead", 1);
        }

        if (this.recID == -1) {//add
            // recID is sent as NULL, and the resulting id is read back from LAST_INSERT_ROWID
            // below.
            values.putNull("recID");
            db.insert("alarmInfo", null, values);

            // LAST_INSERT_ROWID belongs to the connection, so it has to run on this db before
            // CloseDB; with FROM alarmInfo it repeats once per table row and only the first row is
            // read.
            Cursor cur = db.rawQuery("SELECT LAST_INSERT_ROWID() FROM alarmInfo ", null);
            if (cur.moveToFirst()) {
                // The new id is only returned, and this.recID stays -1, so saving the same object
                // again inserts another row.
                recID = cur.getInt(0);
            }
            cur.close();
        } else {//edit
            db.update("alarmInfo", values, "recID=?", new String[]{this.recID + ""});
            recID = this.recID;
        }

        CloseDB(mUserName);
        return recID;
    }

    public void Delete() {
        SQLiteDatabase db = GetWriteDB(mContext, mUserName);
        // Does nothing when the database cannot be opened.
        if (db == null) return;

        db.delete("alarmInfo", "recID=?", new String[]{recID + ""});
        CloseDB(mUserName);
    }

    public String GetAlarmAppendDescr() {
        String appendDescr = "";
        // Only city-change alarms fall back to alarmDescr; every other type starts from an empty
        // default.
        if (PLATFORM_ALARM_TYPE_CITY_CHANGE.equals(alarmType)) {
            appendDescr = alarmDescr;
        }

        appendDescr = GetAlarmAppendDataDescription(alarmType, appendData, appendDescr);
        return appendDescr;
    }

    /**
     * Area and track-point types give the type name followed by the name from appendData in
     * brackets. For example, an enterArea alarm whose appendData is {"areaName":"Gate"} gives the
     * enterArea name followed by [Gate], and an empty name leaves just the type name. City change
     * returns defaultValue unchanged, and every other type returns an empty string.
     */
    public static String GetAlarmAppendDataDescription(String alarmType, String appendData, String defaultValue) {
        String appendDescr = defaultValue;
        switch (alarmType) {
            case PLATFORM_ALARM_TYPE_ENTER_AREA:
            case PLATFORM_ALARM_TYPE_LEAVE_AREA:
                appendDescr = getAlarmTypeName(alarmType);
                try {
                    JSONObject jb = new JSONObject(appendData);
                    String areaName = jb.getString("areaName");
                    if (areaName.length() > 0) {
                        appendDescr = appendDescr + "[" + areaName + "]";
                    }
                } catch (JSONException e) {
                    // A missing key or appendData that is not JSON leaves just the type name.
                    e.printStackTrace();
                }
                break;
            case PLATFORM_ALARM_TYPE_ENTER_TRACK_POINT:
            case PLATFORM_ALARM_TYPE_LEAVE_TRACK_POINT:
                appendDescr = getAlarmTypeName(alarmType);
                try {
                    JSONObject jb = new JSONObject(appendData);
                    String trackPointName = jb.getString("pointName");
                    if (trackPointName.length() > 0) {
                        appendDescr = appendDescr + "[" + trackPointName + "]";
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case PLATFORM_ALARM_TYPE_CITY_CHANGE:
                break;
            default:
                appendDescr = "";
                break;
        }

        return appendDescr;
    }

    /**
     * Returns one page of a car's alarms, newest first; for example, start 20 and pageSize 10 give
     * the 21st to 30th most recent. Returns null, not an empty list, when the database cannot be
     * opened.
     */
    public static List<AlarmInfo> GetAlarmInfoListByCarID(Context context, String userName, int carID, int start, int pageSize) {
        List<AlarmInfo> alarmInfos = new ArrayList<>();

        SQLiteDatabase db = SQLiteDBService.getInstance().getReadableDatabase(context, userName + ".db");
        if (db == null) return null;

        // carID, start and pageSize are ints, so joining them into the SQL text cannot break its
        // syntax.
        String sql = "SELECT * FROM alarmInfo " +
                "WHERE carID = " + carID + " " +
                "ORDER BY alarmTime DESC ";
        sql = sql + " LIMIT " + pageSize;
        sql = sql + " OFFSET " + start;

        Cursor cur = db.rawQuery(sql, new String[0]);
        while (cur.moveToNext()) {
            AlarmInfo alarmInfo = new AlarmInfo(context, userName);
            alarmInfo.recID = cur.getInt(cur.getColumnIndex("recID"));
            alarmInfo.carID = cur.getInt(cur.getColumnIndex("carID"));
            alarmInfo.alarmType = cur.getString(cur.getColumnIndex("alarmType"));
            alarmInfo.alarmDescr = cur.getString(cur.getColumnIndex("alarmDescr"));
            String alarmTime = cur.getString(cur.getColumnIndex("alarmTime"));
            // Stays at the current time if the stored text does not parse.
            alarmInfo.alarmTime = new Date();
            try {
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                alarmInfo.alarmTime = formatter.parse(alarmTime);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            LocationInfo location = new LocationInfo();
            location.Lon = cur.getInt(cur.getColumnIndex("lon"));
            location.Lat = cur.getInt(cur.getColumnIndex("lat"));
            location.locType = LocationInfo.LocationTypeString2Enum(cur.getString(cur.getColumnIndex("locType")));
            location.accuracy = cur.getInt(cur.getColumnIndex("accuracy"));
            alarmInfo.location = location;
            alarmInfo.appendData = cur.getString(cur.getColumnIndex("appendData"));
            int isRead = cur.getInt(cur.getColumnIndex("isRead"));
            alarmInfo.isRead = (isRead == 1);

            alarmInfos.add(alarmInfo);
        }
        cur.close();
        SQLiteDBService.getInstance().closeDatabase(userName + ".db");

        return alarmInfos;
    }

    /**
     * Counts one car's unread alarms and returns -1 if the database cannot be opened.
     */
    public static int GetUnreadAlarmInfoCountOfCar(Context context, String userName, int carID) {
        int unreadCount = -1;
        SQLiteDatabase db = SQLiteDBService.getInstance().getReadableDatabase(context, userName + ".db");
        if (db == null) return unreadCount;

        // Rows whose isRead is NULL fail the <> 1 test under SQL null rules and are not counted.
        String strSql = "SELECT COUNT(*) FROM alarmInfo WHERE isRead <> 1 AND carID = " + carID;
        Cursor curCount = db.rawQuery(strSql, null);
        if (curCount.moveToFirst()) {
            unreadCount = curCount.getInt(0);
        }
        curCount.close();
        SQLiteDBService.getInstance().closeDatabase(userName + ".db");
        return unreadCount;
    }

    /**
     * Same count as above, but across all cars.
     */
    public static int GetAllUnreadAlarmInfoCount(Context context, String userName) {
        int unreadCount = -1;
        SQLiteDatabase db = SQLiteDBService.getInstance().getReadableDatabase(context, userName + ".db");
        if (db == null) return unreadCount;

        String strSql = "SELECT COUNT(*) FROM alarmInfo WHERE isRead <> 1";
        Cursor curCount = db.rawQuery(strSql, null);
        if (curCount.moveToFirst()) {
            unreadCount = curCount.getInt(0);
        }
        curCount.close();
        SQLiteDBService.getInstance().closeDatabase(userName + ".db");
        return unreadCount;
    }

    //删除过期报警，只保留最近一周的
    public static void RemoveOverDueAlarms(Context context, String userName) {
        SQLiteDatabase db = SQLiteDBService.getInstance().getWritableDatabase(context, userName + ".db");

        if (db == null) return;

        //获取7天前的date
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Date date = new Date();
        long time = date.getTime();
        // Seven days is 604,800,000 ms, which still fits in an int, so the product does not
        // overflow before it is subtracted from the long.
        time = time - 1000 * 60 * 60 * 24 * 7;
        date.setTime(time);
        String dateStr = formatter.format(date);

        // This compares text; the cutoff uses the same pattern and locale as Save, so older rows
        // compare lower.
        db.delete("alarmInfo", "alarmTime < ?", new String[]{dateStr});
        SQLiteDBService.getInstance().closeDatabase(userName + ".db");
    }

    /**
     * Marks every alarm of the car as read in one update, and returns quietly if the database is
     * unavailable.
     */
    public static void MakeAlarmsReadedOfCar(Context context, String userName, int carID) {
        SQLiteDatabase db = SQLiteDBService.getInstance().getWritableDatabase(context, userName + ".db");

        if (db == null) return;

        ContentValues values = new ContentValues();
        values.put("isRead", 1);
        db.update("alarmInfo", values, "carID=?", new String[]{carID + ""});
        SQLiteDBService.getInstance().closeDatabase(userName + ".db");
    }

    //批量保存：recID为-1的新增，其余按recID更新
    public static void msave(Context context, String userName, List<AlarmInfo> alarmInfos) {
        SQLiteDatabase db = SQLiteDBService.getInstance().getWritableDatabase(context, userName + ".db");

        if (db == null) return;

        // One ContentValues is reused and cleared for each alarm, so no column carries over
        // between rows.
        ContentValues values = new ContentValues();
        db.beginTransaction();
        for (AlarmInfo alarmInfo : alarmInfos) {
            values.clear();
            values.put("carID", alarmInfo.carID);
            values.put("alarmType", alarmInfo.alarmType);
            values.put("alarmDescr", alarmInfo.alarmDescr);
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            values.put("alarmTime", formatter.format(alarmInfo.alarmTime));
            values.put("lon", alarmInfo.location.Lon);
            values.put("lat", alarmInfo.location.Lat);
            values.put("locType", LocationInfo.LocationTypeEnum2String(alarmInfo.location.locType));
            values.put("accuracy", alarmInfo.location.accuracy);
            values.put("appendData", alarmInfo.appendData);

            // isRead is never written here, so inserts take the column default and updates keep
            // the stored flag; new ids are not copied back into the objects.
            if (alarmInfo.recID == -1) {//add
                values.putNull("recID");
                db.insert("alarmInfo", null, values);
            } else {//edit
                db.update("alarmInfo", values, "recID=?", new String[]{alarmInfo.recID + ""});
            }
        }
        // The whole list is committed together at endTransaction.
        db.setTransactionSuccessful();
        db.endTransaction();
        SQLiteDBService.getInstance().closeDatabase(userName + ".db");
    }
}
