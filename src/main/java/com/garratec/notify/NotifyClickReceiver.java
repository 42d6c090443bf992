/*
 * Handles taps on car alarm notifications, which arrive as broadcasts with the
 * NOTIFY_BROADCAST_NAME action and a carID extra. onReceive checks the id and passes it to
 * DoNotifyInfoClickOfCar. When a logged-in UI is running, that method stacks the car's monitor
 * screen on the main screen. Otherwise it starts the app's launcher activity with the id attached
 * as carIDOfNotify. isAppAlive chooses between the two paths by scanning running tasks.
 */
package com.garratec.notify;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.garratec.pocketgps.CarMonitorActivity;
import com.garratec.pocketgps.MainActivity;

import java.util.List;

/**
 * 报警通知被点击的广播接收者
 *
 */

public class NotifyClickReceiver extends BroadcastReceiver {
    // 监听的广播名称
    public static String NOTIFY_BROADCAST_NAME = "android.intent.action.GARRATEC_NOTIFY_ALARM_CLICK";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("--", "[通知服务]接收到报警消息被点击的广播。intent: " + intent.toString());
        // -1 is both the default for a missing extra and the rejection value, so a car id of -1
        // can never be delivered.
        int carID = intent.getIntExtra("carID", -1);
        if (carID == -1) {
            Log.d("--", "[通知服务] carID参数不存在或错误，无法处理被点击的通知事件。");
            return;
        }
        DoNotifyInfoClickOfCar(context, carID);
    }

    public static void DoNotifyInfoClickOfCar(Context context, int carID) {
        // A running, loaded app opens MainActivity with CarMonitorActivity on top, so Back returns
        // to the main screen. A task of the package without a logged-in user (a click activity's
        // own task on a cold start) takes the launcher path.
        if (MainActivity.loginUser != null && isAppAlive(context, "com.garratec.pocketgps")) {
            Log.d("--", "App的UI进程处于运行中...");
            Intent intent = new Intent(context, MainActivity.class);
            // NEW_TASK is needed because a receiver's context is not an activity. startActivities
            // applies it to the first intent, and the second intent opens above it in the same
            // task.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Intent intent2 = new Intent(context, CarMonitorActivity.class);
            intent2.putExtra("from", "notify");
            intent2.putExtra("carID", carID);
            context.startActivities(new Intent[]{intent, intent2});
        } else {
            Log.d("--", "App的UI进程已停止.");
            Intent intent = context.getPackageManager().getLaunchIntentForPackage("com.garratec.pocketgps");
            if (intent != null) {
                // 启动 ACTION_MAIN 对应的 activity, 通常是 MainActivity
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                intent.putExtra("carIDOfNotify", carID);
                context.startActivity(intent);
            }
        }
    }

    private static boolean isAppAlive(Context context, String packageName) {
        boolean isAppAlive = false;
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Checks at most 100 tasks. A task counts only when both its top and base activities
        // belong to the package, so a task that merely hosts one of the app's activities on top of
        // another app's does not count.
        List<ActivityManager.RunningTaskInfo> taskInfos = activityManager.getRunningTasks(100);
        for (ActivityManager.RunningTaskInfo info : taskInfos) {
            if (info.topActivity.getPackageName().equals(packageName) && info.baseActivity.getPackageName().equals(packageName)) {
                isAppAlive = true;
                break;
            }
        }
        return isAppAlive;
    }
}
