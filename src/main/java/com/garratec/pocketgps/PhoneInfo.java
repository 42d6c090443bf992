/*
 * Reads device facts from android.os.Build and decides whether the device's own push channel can
 * be used. CanUseFactoryPush maps the brand from GetBrand to a per-brand check, and any brand
 * outside the enum gets false.
 */
package com.garratec.pocketgps;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.coloros.mcssdk.PushManager;
import com.vivo.push.PushClient;

import java.lang.reflect.Method;

public class PhoneInfo
{
    public enum PhoneBrand
    {
        UNKNOWN,
        HUAWEI,
        XIAOMI,
        OPPO,
        VIVO
    }

    public static PhoneBrand GetBrand()
    {
        // The brand is uppercased before matching, so "Xiaomi" and "XIAOMI" both give XIAOMI; any
        // other string gives UNKNOWN.
        String strBrand = Build.BRAND.toUpperCase();

        Log.d("--", "手机品牌: " + strBrand);

        switch (strBrand)
        {
            case "HUAWEI":
                return PhoneBrand.HUAWEI;
            case "XIAOMI":
                return PhoneBrand.XIAOMI;
            case "OPPO":
                return PhoneBrand.OPPO;
            case "VIVO":
                return PhoneBrand.VIVO;
            default:
                return PhoneBrand.UNKNOWN;
        }
    }

    public static String GetModel()
    {
        return Build.MODEL;
    }

    public static int GetSDKVersion()
    {
        return Build.VERSION.SDK_INT;
    }

    /**
     * XIAOMI is accepted without any check; OPPO and VIVO defer to their push SDK support queries,
     * and HUAWEI to the package and system property test below.
     */
    public static boolean CanUseFactoryPush(Context context)
    {
        switch (GetBrand())
        {
            case HUAWEI:
                return canHuaWeiPhoneUseHuaWeiPush(context);
            case XIAOMI:
                return true;
            case OPPO:
                return PushManager.isSupportPush(context);
            case VIVO:
                return PushClient.getInstance(context).isSupport();
            default:
                return false;
        }
    }

    /**
     * Needs both an installed package with versionCode at least 20401300 and a system property
     * above 9. A missing package returns false at once, and a failed or empty property read leaves
     * emuiVersion at 0, which also gives false. For example, versionCode 20401300 with property
     * "10" gives true, and with "9" gives false.
     */
    private static boolean canHuaWeiPhoneUseHuaWeiPush(Context context)
    {
        int versionCode = 0;
        PackageManager pm = context.getPackageManager();
        try
        {
            PackageInfo pi = pm.getPackageInfo("com.huawei.hwid", 0);
            if (pi != null)
            {
                versionCode = pi.versionCode;
            }
        } catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
            return false;
        }
        int emuiVersion = 0;
        try
        {
            // SystemProperties is not public SDK API, so its static get method is reached by
            // reflection; the receiver passed to invoke is ignored for a static method.
            Class<?> cls = Class.forName("android.os.SystemProperties");
            Method method = cls.getDeclaredMethod("get", String.class);
            String version = (String) method.invoke(cls, "ro.build.hw_emui_api_level");
            if (version.length() > 0)
            {
                emuiVersion =Integer.parseInt(version);
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }

        return versionCode >= 20401300 && emuiVersion > 9 ? true : false;
    }
}
