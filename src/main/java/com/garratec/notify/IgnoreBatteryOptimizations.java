/*
 * Checks whether the app is exempt from Doze battery optimizations, and opens the system prompt
 * that asks the user to grant that exemption. Below Android 6.0 (API 23) neither method calls into
 * the system.
 */
package com.garratec.notify;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;

/**
 * 该类用于判断该App是否在Android 6.0及以上版本中加入了省电白名单
 * Android 6.0省电白名单 系统管理类
 *
 */
public class IgnoreBatteryOptimizations {
    /**
     * 判断该App是否在Android 6.0及以上版本中加入了省电白名单
     *
     * @param context 上下文
     * @return 已加入省电白名单时返回true
     */
    public static boolean isIgnoringBatteryOptimizations(Context context) {
        boolean isIgnoring = false;
        // Below API 23 the result stays false, even though those versions apply no such
        // optimization.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            String packageName = context.getPackageName();
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (powerManager != null) {
                isIgnoring = powerManager.isIgnoringBatteryOptimizations(packageName);
            }
        }
        return isIgnoring;
    }

    /**
     * 打开系统省电白名单的设置页面
     *
     * @param activity 当前窗口的activity对象
     * @param requestCode startActivityForResult调用方法的requestCode参数值
     */
    public static void gotoSettingIgnoringBatteryOptimizations(Activity activity, int requestCode){
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            try {
                Intent intent = new Intent();
                String packageName = activity.getPackageName();
                // This action shows a per-app prompt and requires the
                // REQUEST_IGNORE_BATTERY_OPTIMIZATIONS manifest permission. The user's choice
                // comes back through onActivityResult with requestCode; a failure to start, such
                // as no handler, is only logged.
                intent.setAction(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                intent.setData(Uri.parse("package:" + packageName));
                activity.startActivityForResult(intent, requestCode);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
