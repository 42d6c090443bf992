package com.garratec.notify;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.garratec.http.OnServiceResponse;
import com.garratec.http.ServiceProxy;
import com.garratec.http.ServiceRequestContent;
import com.garratec.http.ServiceResponseContent;
import com.garratec.model.AlarmInfo;
import com.garratec.pocketgps.PubFunc;
import com.garratec.pocketgps.R;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 本机消息拉取服务, for phones without vendor push. It is started (in the foreground from Android
 * 8 on) and bound. The binder is a Messenger: what 1 carries phoneSN and userName, what 2 the
 * settings enable, toSysNotify and toFocusList. While alarms are enabled and a user is set, it
 * asks the platform server at intervals for the messages waiting for this user and phone, and
 * hands each to NotifyInfoProcess on the main thread, as a vendor push would.
 */
public class NotifyService extends Service {
    private static final int MSG_SET_USER = 1;
    private static final int MSG_SET_CONFIG = 2;

    // 拉取间隔
    private static final long PULL_INTERVAL = 30 * 1000L;
    // Alarm notifications use the car id as their id; this one stays clear of them.
    private static final int FOREGROUND_NOTIFY_ID = Integer.MAX_VALUE;

    private Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mPulling = false;

    private final Messenger mMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            Bundle data = msg.getData();
            switch (msg.what) {
                case MSG_SET_USER:
                    NotifyInfoProcess.SetUserNameAndPhoneSN(getApplicationContext(), data.getString("userName"), data.getString("phoneSN"));
                    break;
                case MSG_SET_CONFIG:
                    NotifyInfoProcess.SetUserNotifyConfig(getApplicationContext(), data);
                    break;
                default:
                    return;
            }
            // A new user or new settings take effect with a pull right away.
            mHandler.removeCallbacks(mPullTask);
            mHandler.post(mPullTask);
        }
    });

    private Runnable mPullTask = new Runnable() {
        @Override
        public void run() {
            pullNotifyList();
            mHandler.postDelayed(this, PULL_INTERVAL);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("--", "[通知服务]NotifyService onCreate.");
        // Restores the user, phoneSN and settings a previous process stored, so pulling resumes
        // after a restart.
        NotifyInfoProcess.Init(getApplicationContext());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Pulling starts here, so a mere bind (a phone with vendor push) does not pull.
        mHandler.removeCallbacks(mPullTask);
        mHandler.post(mPullTask);
        // Started with startForegroundService from 8.0 on, so it must go to the foreground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = NotifyManagerReceiver.createNotificationChannel(this);
            Notification notification = new NotificationCompat.Builder(this, channelId)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText("正在接收车辆报警通知")
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setOngoing(true)
                    .build();
            startForeground(FOREGROUND_NOTIFY_ID, notification);
        }
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mMessenger.getBinder();
    }

    @Override
    public void onDestroy() {
        mHandler.removeCallbacks(mPullTask);
        super.onDestroy();
    }

    private void pullNotifyList() {
        final Context appContext = getApplicationContext();
        final String userName = NotifyInfoProcess.GetUserName();
        if (mPulling || !NotifyInfoProcess.GetNotifyEnable() || userName == null || userName.length() == 0) {
            return;
        }
        mPulling = true;

        String version = PubFunc.getAppVersion(appContext);
        String client = version.length() > 0 ? "android_V" + version : "android";
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("userName", userName);
        params.put("phoneSN", NotifyInfoProcess.GetPhoneSN());

        new ServiceProxy().DoPostAsync(appContext.getString(R.string.api_url),
                new ServiceRequestContent(client, "app_GetNotifyList", params), new OnServiceResponse() {
            @Override
            public void OnResponse(ServiceResponseContent response) {
                mPulling = false;
                if (response.getResponseStatus() != ServiceResponseContent.STATUS_OK || response.getErrorCode() != 0) {
                    Log.d("--", "[通知服务]拉取通知失败. status: " + response.getResponseStatus() + ", errorCode: " + response.getErrorCode());
                    return;
                }
                // Each message has the shape of a push payload: {dataType, data:[...]}.
                if (response.getReturnData() instanceof JSONArray) {
                    JSONArray list = (JSONArray) response.getReturnData();
                    for (int i = 0; i < list.length(); i++) {
                        JSONObject msgObj = list.optJSONObject(i);
                        if (msgObj != null) {
                            NotifyInfoProcess.ProcessNotifyMsgObj(appContext, msgObj, true);
                        }
                    }
                }
                // Stored alarms older than a week go after each successful pull.
                AlarmInfo.RemoveOverDueAlarms(appContext, userName);
            }
        });
    }
}
