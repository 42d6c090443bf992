/*
 * Takes pushed alarm payloads as JSON, turns each entry into an AlarmInfo record (and, if the user
 * chose it, a NewInfo focus entry), saves both lists in batches, and sends one in-app broadcast
 * per entry so NotifyManagerReceiver can post a system notification. All state is static. The
 * user's notify settings and the user name and phone SN sit in static fields mirrored to one
 * private SharedPreferences file, each group guarded by a set-once flag. ProcessNotifyMsgObj calls
 * Init every time. Through those flags, Init sets up the SQLite service, loads the settings and
 * registers the two receivers at most once while the class stays loaded. Values given to the
 * public setters before Init win over stored ones.
 */
package com.garratec.notify;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.garratec.model.AlarmInfo;
import com.garratec.model.LocationInfo;
import com.garratec.model.NewInfo;
import com.garratec.model.SQLiteDBService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotifyInfoProcess {
    /**
     * Used both as the action of the intents sent in processAlarmList and as the filter action for
     * NotifyManagerReceiver.
     */
    public static final String NOTIFY_BROADCAST_NAME = "android.intent.action.GARRATEC_NOTIFY_BROADCAST";

    /**
     * Only deviceAlarm entries read a location type and an optional accuracy; any other dataType
     * is parsed like a platform alarm, with "gps" and accuracy 0.
     */
    public static final String NOTIFY_DATA_TYPE_PLATFORM_ALARM = "platformAlarm";
    public static final String NOTIFY_DATA_TYPE_DEVICE_ALARM = "deviceAlarm";

    /**
     * A single preferences file holds both the notify settings and the user name and phone SN.
     */
    private static String PreferenceName = "UserNotifyMessageConfig";
    private static boolean mSqliteInited = false;
    /**
     * Becomes true after SetUserNotifyConfig or after the first load, so getUserNotifyConfig stops
     * rereading preferences and cannot overwrite values the setter gave.
     */
    private static boolean mConfigSet = false;
    private static boolean mUserNameAndPhoneSNSet = false;
    private static boolean mNotifyInfoReceiverRegistered = false;
    /**
     * Both stay false until loaded or set; the stored defaults read in getUserNotifyConfig are
     * true.
     */
    private static boolean mNotifyEnable;
    private static boolean mNotifyToSysNotify;
    private static boolean mNotifyToFocusList = false;

    private static String mUserName;
    private static String mPhoneSN;

    private static BroadcastReceiver mAlarmReceiver;
    private static BroadcastReceiver mAlarmClickReceiver;

    /**
     * Keys missing from the Bundle read as false. The static fields change at once, while apply()
     * writes the preferences asynchronously; setting mConfigSet stops a later Init from reloading
     * older stored values.
     */
    public static void SetUserNotifyConfig(Context context, Bundle params){
        mNotifyEnable = params.getBoolean("enable");
        mNotifyToSysNotify = params.getBoolean("toSysNotify");
        mNotifyToFocusList = params.getBoolean("toFocusList");

        SharedPreferences preferences = context.getSharedPreferences(PreferenceName, Context.MODE_PRIVATE );
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("notifyEnable", mNotifyEnable);
        editor.putBoolean("notifyToSysNotify", mNotifyToSysNotify);
        editor.putBoolean("notifyToFocusList", mNotifyToFocusList);
        editor.apply();
        Log.d("--", "将用户配置的参数，保存到SharedPreferences."
                + "(notifyEnable:" + mNotifyEnable
                + ", notifyToSysConfig:" + mNotifyToSysNotify
                + ", notifyToFocusList:" + mNotifyToFocusList
            );

        mConfigSet = true;
    }

    public static boolean GetNotifyEnable(){
        return mNotifyEnable;
    }
    public static boolean GetNotifyToSysNotify(){
        return mNotifyToSysNotify;
    }
    public static boolean GetNotifyToFocusList(){
        return mNotifyToFocusList;
    }

    /**
     * Values are stored as given; setting the flag keeps getUserNameAndPhoneSN from replacing them
     * with stored ones.
     */
    public static void SetUserNameAndPhoneSN(Context context ,String userName, String phoneSN)
    {
        mUserName = userName;
        mPhoneSN = phoneSN;

        SharedPreferences preferences = context.getSharedPreferences(PreferenceName, Context.MODE_PRIVATE );
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("phoneSN", phoneSN);
        editor.putString("userName", userName);
        editor.apply();
        Log.d("--", "将用户名和手机指纹，保存到SharedPreferences."
                + "(userName:" + mUserName
                + ", phoneSN:" + mPhoneSN
        );

        mUserNameAndPhoneSNSet = true;
    }
    public static String GetUserName(){
        return mUserName;
    }
    public static String GetPhoneSN(){
        return mPhoneSN;
    }

    /**
     * Keeps SQLiteDBService.InitializeInstance to one call, since Init runs on every processed
     * message.
     */
    private static void InitialSqliteDB(Context context){
        if(!mSqliteInited)
        {
            Log.d("--","[消息推送]初始化本地sqlite数据库服务.");
            SQLiteDBService.InitializeInstance(context);
            mSqliteInited = true;
        }
        else {
            Log.d("--","[消息推送]本地sqlite数据库服务之前已经初始化过了,skip.");
        }
    }

    private static void getUserNotifyConfig(Context context)
    {
        if(!mConfigSet)
        {
            SharedPreferences preferences = context.getSharedPreferences(PreferenceName, Context.MODE_PRIVATE);
            // With nothing saved yet this yields enable true, system notify true and focus list
            // false.
            mNotifyEnable = preferences.getBoolean("notifyEnable", true);
            mNotifyToSysNotify = preferences.getBoolean("notifyToSysNotify", true);
            mNotifyToFocusList = preferences.getBoolean("notifyToFocusList", false);
            Log.d("--", "[消息推送]从SharedPreferences读取用户配置参数:" + "(notifyEnable:" + mNotifyEnable
                    + ", notifyToSysConfig:" + mNotifyToSysNotify
                    + ", notifyToFocusList:" + mNotifyToFocusList
            );
            mConfigSet = true;
        }
        else{
            Log.d("--", "[消息推送]用户配置参数已设置, skip. 当前:" + "(notifyEnable:" + mNotifyEnable
                    + ", notifyToSysConfig:" + mNotifyToSysNotify
                    + ", notifyToFocusList:" + mNotifyToFocusList
            );
        }
    }

    /**
     * Stored values replace the fields only when the stored phone SN is non-empty. Otherwise the
     * fields stay as they were (null if never set), yet the flag is still set, so later calls do
     * not retry.
     */
    private static void getUserNameAndPhoneSN(Context context){
        if(!mUserNameAndPhoneSNSet){
            SharedPreferences preferences = context.getSharedPreferences(PreferenceName, Context.MODE_PRIVATE);
            String phoneSN = preferences.getString("phoneSN", "");
            String userName = preferences.getString("userName", "");
            if(phoneSN.length() > 0) //读取到有效指纹
            {
                mPhoneSN = phoneSN;
                mUserName = userName;
            }

            Log.d("--", "[消息推送]从SharedPreferences读取用户名和手机指纹:"
                    + "(userName:" + mUserName
                    + ", phoneSN:" + mPhoneSN
            );
            mUserNameAndPhoneSNSet = true;
        }
        else{
            Log.d("--", "[消息推送]用户名和手机指纹参数已设置, skip. 当前:"
                    + "(userName:" + mUserName
                    + ", phoneSN:" + mPhoneSN
            );
        }
    }

    /**
     * Registering again would add a second receiver instance, and each broadcast would then be
     * handled twice.
     */
    private static void registerNotifyInfoReceiver(Context context){
        if(!mNotifyInfoReceiverRegistered)
        {
            registerNotifyInfoBroadcastReceiver(context); //注册消息推送的广播接收
            mNotifyInfoReceiverRegistered = true;
        }
    }

    private static void registerNotifyInfoBroadcastReceiver(Context context){
        mAlarmReceiver = new NotifyManagerReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(NOTIFY_BROADCAST_NAME);
        // RECEIVER_NOT_EXPORTED lets only broadcasts from this app reach the receiver, matching
        // the setPackage on the intents sent below.
        ContextCompat.registerReceiver(context, mAlarmReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

        mAlarmClickReceiver = new NotifyClickReceiver();
        IntentFilter filter2 = new IntentFilter();
        filter2.addAction(NotifyClickReceiver.NOTIFY_BROADCAST_NAME);
        ContextCompat.registerReceiver(context, mAlarmClickReceiver, filter2, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Order matters: processAlarmList reads mNotifyToFocusList, mNotifyToSysNotify and mUserName,
     * which this method loads before any entry is handled.
     */
    public static void Init(Context context){
        Log.d("--", "[消息推送]处理参数开始...");
        InitialSqliteDB(context);
        getUserNotifyConfig(context); //从SharedPreferences 读取用户消息接收配置参数
        getUserNameAndPhoneSN(context); //从SharedPreferences 读取用户名和手机指纹
        registerNotifyInfoReceiver(context); //注册消息推送的广播接收
        Log.d("--", "[消息推送]处理参数结束.");
    }

    /**
     * Expects an object with a "dataType" string and a "data" array. If either is missing, the
     * JSONException is logged and both lists stay empty, so nothing is saved. toPhoneUserValue
     * lets the caller suppress system notifications for this message.
     */
    public static void ProcessNotifyMsgObj(Context context, JSONObject NotifyMsgObj, boolean toPhoneUserValue){
        Init(context);
        List<AlarmInfo> alarmInfoList = new ArrayList<>();
        List<NewInfo> newInfoList = new ArrayList<>(); //如果用户设置了接收到的信息加入关注列表,把处理的信息放置在队列里
        try {
            String dataType = NotifyMsgObj.getString("dataType");
            JSONArray alarmInfoArray = NotifyMsgObj.getJSONArray("data");
            // An empty array returns before any saving or broadcasting.
            if(alarmInfoArray.length() == 0)
            {
                Log.i("--", "报警json中, data长度为0, 无任何报警记录.");
                return;
            }
            // Both branches do the same processing; the platform branch only adds a log of the
            // whole payload.
            if(NOTIFY_DATA_TYPE_PLATFORM_ALARM.equals(dataType))
            {
                Log.i("--", "收到平台报警:" + NotifyMsgObj.toString());
                processAlarmList(context, dataType, alarmInfoArray, alarmInfoList, newInfoList, toPhoneUserValue);
            }
            else{
                processAlarmList(context, dataType, alarmInfoArray, alarmInfoList, newInfoList, toPhoneUserValue);
            }

        } catch (JSONException e) {
            Log.i("--", "[通知服务]处理通知发生json解析异常，错误信息：" + e.getMessage());
            e.printStackTrace();
        }

        // Saving happens after every entry has been parsed, so the broadcasts for these alarms
        // have already gone out before the records are stored.
        if(alarmInfoList.size() > 0)
        {
            Log.d("--","批量保存报警信息,记录数:" + alarmInfoList.size());
            AlarmInfo.msave(context, mUserName, alarmInfoList);
            Log.d("--","批量保存报警信息完成.");
        }
        else{
            Log.d("--","alarmInfoList为空，无需保存报警");
        }
        if(newInfoList.size() > 0)
        {
            Log.d("--","批量保存报警（关注）信息,记录数:" + newInfoList.size());
            NewInfo.msave(context, mUserName, newInfoList);
            Log.d("--","批量保存报警（关注）信息完成.");
        }
        else{
            Log.d("--","newInfoList为空，无需保存报警(关注)信息.");
        }
    }

    private static void processAlarmList(Context context,
                                         String dataType,
                                         JSONArray alarmInfoArray,
                                         List<AlarmInfo> alarmInfoList,
                                         List<NewInfo> newInfoList,
                                         boolean toPhoneUserValue)
    {
        // Each entry has its own try, so a bad entry is skipped while earlier entries stay listed
        // and broadcast.
        for (int i = 0; i < alarmInfoArray.length(); i++) {
            try {
                // 遍历数组 解析json数据中的data
                JSONObject alarmObject = alarmInfoArray.getJSONObject(i);
                int carID = alarmObject.getInt("carID");
                String alarmTime = alarmObject.getString("time");
                Date alarmDate = null;
                //双引号里的内容是咱们从后台取到的时间格式，注意要和后台取到的一致，
                SimpleDateFormat sim = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                //时间无法解析时跳过此条记录
                try {
                    // The text must match the pattern exactly. An unparsable time skips only this
                    // entry through continue, before anything is listed or sent.
                    alarmDate = sim.parse(alarmTime);
                } catch (ParseException e) {
                    e.printStackTrace();
                    continue;
                }

                String carNO = alarmObject.getString("carName");
                String alarmType = alarmObject.getString("type");
                String alarmDescr = alarmObject.getString("desc");
                JSONObject alarmLocation = alarmObject.getJSONObject("location");
                // getInt keeps coordinates as integers as sent; a fractional JSON number would
                // lose its fraction in the int conversion.
                int Lon = alarmLocation.getInt("lon");
                int Lat = alarmLocation.getInt("lat");
                String locType = "gps";
                int accuracy = 0;
                // For device alarms the location "type" is required and throws if missing, which
                // skips the entry; "accuracy" is optional.
                if(dataType.equals(NOTIFY_DATA_TYPE_DEVICE_ALARM))
                {
                    locType = alarmLocation.getString("type");
                    if(alarmLocation.has("accuracy"))
                    {
                        accuracy = alarmLocation.getInt("accuracy");
                    }
                }

                // "{}" is the default so the receiver always gets a string it can parse as JSON.
                String appendData = "{}";
                if(alarmObject.has("appendData"))
                {
                    JSONObject appendDataObj  =  alarmObject.getJSONObject("appendData");
                    appendData = appendDataObj.toString();
                }

                AlarmInfo alarmInfo = new AlarmInfo(context, mUserName);
                alarmInfo.carID = carID;
                alarmInfo.alarmType = alarmType;
                alarmInfo.alarmTime = alarmDate;
                alarmInfo.alarmDescr = alarmDescr;
                LocationInfo location = new LocationInfo();
                location.Lon = Lon;
                location.Lat = Lat;
                location.locType = LocationInfo.LocationTypeString2Enum(locType);
                location.accuracy = accuracy;
                alarmInfo.location = location;
                alarmInfo.appendData = appendData;
                alarmInfoList.add(alarmInfo); //暂时缓存到内存队列中
                //如果用户配置到此信息放入关注列表
                if(mNotifyToFocusList) //将报警信息，生成关注数据放入关注列表
                {
                    Log.d("--",  "[通知服务]用户设置了:需要推送到关注列表,本次通知保存到关注列表...");
                    // One focus entry is added per alarm, keyed by carID as text, so two alarms
                    // for one car in a message give two entries.
                    NewInfo newInfo = new NewInfo(context, mUserName);
                    newInfo.infoType = NewInfo.INFO_TYPE_CAR;
                    newInfo.objID = carID + "";
                    newInfo.infoContent = "";
                    newInfo.lastVisitTime = new java.util.Date();
                    newInfoList.add(newInfo); //将关注信息缓存到队列
                }
                else{

                    Log.d("--",  "[通知服务]用户设置了:禁止加入关注列表.本次通知不加入关注列表.");
                }


                //报警信息通知
                Intent broadcastIntent1 = new Intent(NOTIFY_BROADCAST_NAME);
                // Limits delivery to receivers in this app's own package.
                broadcastIntent1.setPackage(context.getPackageName());
                broadcastIntent1.putExtra("notifyDataType", dataType);
                // Always 0 here; the receiver keys its notifications by carID instead.
                broadcastIntent1.putExtra("alarmID", 0);
                broadcastIntent1.putExtra("carID", carID);
                broadcastIntent1.putExtra("carNO", carNO);
                broadcastIntent1.putExtra("alarmType", alarmType);
                broadcastIntent1.putExtra("alarmDescr", alarmDescr);
                broadcastIntent1.putExtra("alarmTime", alarmTime);
                broadcastIntent1.putExtra("lon", Lon);
                broadcastIntent1.putExtra("lat", Lat);
                broadcastIntent1.putExtra("locType", locType);
                broadcastIntent1.putExtra("accuracy", accuracy);
                broadcastIntent1.putExtra("appendData", appendData);
                broadcastIntent1.putExtra("userName", mUserName);
                // True only when both the user setting and the caller flag are true; for example,
                // setting true and caller false gives false, and the receiver posts no
                // notification.
                broadcastIntent1.putExtra("toSysNotify", mNotifyToSysNotify && toPhoneUserValue);

                // Sent once per entry right after parsing, independent of whether the later batch
                // save succeeds.
                context.sendBroadcast(broadcastIntent1);


            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


}
