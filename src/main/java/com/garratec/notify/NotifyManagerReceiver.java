/*
 * Handles the alarm broadcasts from NotifyInfoProcess by turning the intent extras into a system
 * notification. The notification's title is the car number, and its text depends on the data type
 * and alarm type. Tapping it sends NotifyClickReceiver's action with the carID. The notification
 * id and the PendingIntent request code are both carID, so a newer alarm for the same car replaces
 * the older one. A static helper separately creates a default channel and returns its id, or null.
 */
package com.garratec.notify;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.garratec.model.AlarmInfo;
import com.garratec.pocketgps.R;

import org.json.JSONException;
import org.json.JSONObject;

public class NotifyManagerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {

        Log.d("--", "[通知服务] 接收到通知弹出请求. Intent: " + intent.toString());

        //如果用户选择不弹出通知，返回
        boolean toSysConfigV = intent.getBooleanExtra("toSysNotify", true);
        // A missing extra counts as true, so intents without toSysNotify still notify.
        if(!toSysConfigV)
        {
            Log.d("--", "[通知服务]通知推送的设置选项为：不推送到系统通知栏, 停止弹出通知。");
            return;
        }

        String carNO = intent.getStringExtra("carNO");
        int carID = intent.getIntExtra("carID",-1);
        // -1 marks a missing carID, which would otherwise collide as a notification id.
        if(carID == -1)
        {
            Log.d("--", "[通知服务] carID参数不存在或错误，无法弹出通知。");
            return;
        }

        String notifyType = intent.getStringExtra("alarmType");
        String alarmDesc = intent.getStringExtra("alarmDescr");
        String notifyDataType = intent.getStringExtra("notifyDataType");
        switch (notifyDataType){
            case NotifyInfoProcess.NOTIFY_DATA_TYPE_PLATFORM_ALARM:{
                // For platform alarms the sender's description is replaced by the type name, with
                // the area or point name in brackets where appendData holds one; cityChange alone
                // keeps the sender's text.
                String alarmTypeName = AlarmInfo.getAlarmTypeName(notifyType);
                //特别的描述
                switch (notifyType){
                    case "enterArea":
                    case "leaveArea":{
                        String appendData = intent.getStringExtra("appendData");
                        try {
                            // For example, appendData {"areaName":"A"} gives "<type name>[A]".
                            // Invalid JSON or a missing areaName returns, so no notification is
                            // posted.
                            JSONObject appObj = new JSONObject(appendData);
                            String areaName = appObj.getString("areaName");
                            if(areaName.length() > 0)
                            {
                                alarmDesc = alarmTypeName + "[" + areaName + "]";
                            }
                            else{
                                alarmDesc = alarmTypeName;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            return;
                        }
                    }
                    break;
                    case "cityChange":{
                        //保留原始描述
                    }
                    break;
                    case "enterTrackPoint":
                    case "leaveTrackPoint":
                    {
                        String appendData = intent.getStringExtra("appendData");
                        try {
                            // Same pattern as areas, using pointName; failure to read it also
                            // means no notification.
                            JSONObject appObj = new JSONObject(appendData);
                            String pointName = appObj.getString("pointName");
                            if(pointName.length() > 0)
                            {
                                alarmDesc = alarmTypeName + "[" + pointName + "]";
                            }
                            else{
                                alarmDesc = alarmTypeName;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            return;
                        }
                    }
                    break;
                    default:
                        // Any other platform type shows just its type name.
                        alarmDesc = alarmTypeName;
                        break;
                }
            }
            break;
            case NotifyInfoProcess.NOTIFY_DATA_TYPE_DEVICE_ALARM:{
                // Device alarms always use a fixed sentence built from the type name, ignoring the
                // sender's description.
                alarmDesc = "发生" + AlarmInfo.getAlarmTypeName(notifyType) + "！";
            }
            break;
            default:
                //其他类型不显示描述
                alarmDesc = "";
                break;
        }

        Log.d("--", "[通知服务]开始弹出系统通知...");
        Intent mainIntent = new Intent(NotifyClickReceiver.NOTIFY_BROADCAST_NAME);
        mainIntent.setPackage(context.getPackageName());
        mainIntent.putExtra("carID", carID);

        // Using carID as the request code gives one PendingIntent per car; FLAG_UPDATE_CURRENT
        // refreshes its extras each time.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, carID,  mainIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        //构建通知消息体
        NotificationManager manager;
        manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        // From Android O a channel is required; creating the same channel id on every alarm is
        // accepted by the platform.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // 通知渠道的id
            String channelId = "pocketgps";
            // 用户可以看到的通知渠道的名字.
            CharSequence appName = "在途无忧";
            //importance = NotificationManager.IMPORTANCE_HIGH 手机顶端横幅 =IMPORTANCE_DEFAULT 不弹
            int importance = NotificationManager.IMPORTANCE_HIGH;
            // 构建通知渠道
            NotificationChannel notificationChannel = new NotificationChannel(channelId, appName, importance);
            manager.createNotificationChannel(notificationChannel);
            Notification notification=new NotificationCompat.Builder(context,channelId)
                    // 展开式的标题
                    .setContentTitle(carNO)
                    // 展开式的内容
                    .setContentText(alarmDesc)
                    // 任务栏上得文字
                    .setTicker("【" + carNO+"】 报警！")
                    .setContentIntent(pendingIntent)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setWhen(System.currentTimeMillis())
                    .setAutoCancel(true)
                    .setDefaults(NotificationCompat.DEFAULT_ALL)
                    .build();
            // Reusing carID as the id replaces any notification still showing for that car.
            manager.notify(carID, notification);
        }
        else{
            // Before O the builder takes no channel.
            Notification notification=new Notification.Builder(context)
                    // 展开式的标题
                    .setContentTitle(carNO)
                    // 展开式的内容
                    .setContentText(alarmDesc)
                    // 任务栏上得文字
                    .setTicker("【" + carNO+"】 报警！")
                    .setContentIntent(pendingIntent)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setWhen(System.currentTimeMillis())
                    .setAutoCancel(true)
                    .setDefaults(NotificationCompat.DEFAULT_ALL)
                    .build();
            manager.notify(carID, notification);
        }


    }

    /**
     * 创建通知通道
     */
    public static String createNotificationChannel(Context context){
        // Returns "channelId" only on O or later when the notification service is available,
        // otherwise null; onReceive does not use this channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //设置通知ｉｄ和名字
            String channelID = "channelId";
            String channelNAME = "channelName";
            //设置通知的重要等级
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            //生成通知通道对像
            NotificationChannel channel = new NotificationChannel(channelID, channelNAME, importance);
            //设置通知描述
            channel.setDescription("channelDescription");
            //是否允许震动
            channel.enableVibration(true);
            //锁屏上显示通知的可见性
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            //获取系统通知管理器
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if(notificationManager!=null){
                notificationManager.createNotificationChannel(channel);
                return channelID;
            }
        }
        return null;
    }


}
