/*
 * Holds the Xiaomi push app ID and key as mutable static strings, and decides whether push should
 * be initialized. shouldXiaoMiInit returns true only when the running-process list has an entry
 * matching this process's pid whose name equals the application's main process name, so other
 * processes of the app skip initialization.
 */
package com.garratec.notify.factorypush.xiaomi;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Process;

import java.util.List;

public class XiaoMiUtils {

    public static String XIAOMI_APP_ID = "YOUR_XIAOMI_APP_ID";
    public static String XIAOMI_APP_KEY = "YOUR_XIAOMI_APP_KEY";

    /**
     * 判断是否需要小米推送的初始化前提条件
     * 仅当前进程为应用主进程时才需要初始化
     */
    public static boolean shouldXiaoMiInit(Context context) {
        ActivityManager am = ((ActivityManager)context.getSystemService(context.ACTIVITY_SERVICE));
        List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
        String mainProcessName = context.getApplicationInfo().processName;
        int myPid = Process.myPid();
        for (ActivityManager.RunningAppProcessInfo info : processInfos) {
            // Both conditions must hold, so a matching pid under a different process name still
            // counts as a non-main process.
            if (info.pid == myPid && mainProcessName.equals(info.processName)) {
                return true;
            }
        }
        // Also reached when this pid is absent from the list.
        return false;
    }

}
