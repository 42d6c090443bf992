package com.garratec.notify;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Log;

import com.coloros.mcssdk.PushManager;
import com.garratec.notify.factorypush.oppo.OppoPushCallback;
import com.garratec.notify.factorypush.xiaomi.XiaoMiUtils;
import com.garratec.pocketgps.MainActivity;
import com.garratec.pocketgps.PhoneInfo;
import com.garratec.pocketgps.SettingsActivity;
import com.huawei.android.hms.agent.HMSAgent;
import com.huawei.android.hms.agent.push.handler.DeleteTokenHandler;
import com.huawei.android.hms.agent.push.handler.GetTokenHandler;
import com.vivo.push.IPushActionListener;
import com.vivo.push.PushClient;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.util.UUID;

/**
 * Switches the alarm notifications on or off after loading and after a settings change. Phones
 * with vendor push get the settings and register (or unregister) that push, so the token reaches
 * the vendor receivers; other phones hand the user and the settings to NotifyService.
 */
public class NotifyReset {
    // OPPO推送的应用参数, as XiaoMiUtils holds Xiaomi's
    private static final String OPPO_APP_KEY = "YOUR_OPPO_APP_KEY";
    private static final String OPPO_APP_SECRET = "YOUR_OPPO_APP_SECRET";

    public static void EnableNotify(Context ctx) {
        Log.d("--", "[通知设置]开启报警通知.");
        if (!PhoneInfo.CanUseFactoryPush(ctx)) {
            setGarraTecService(ctx);
            return;
        }
        switch (PhoneInfo.GetBrand()) {
            case HUAWEI:
                SettingsActivity.SetNotificationParamsToHuaWeiPhone(ctx);
                // The token comes back through HuaWeiPushReceiver.onToken.
                HMSAgent.Push.getToken(new GetTokenHandler() {
                    @Override
                    public void onResult(int rst) {
                        Log.d("--", "[华为推送]getToken返回:" + rst);
                    }
                });
                break;
            case XIAOMI:
                SettingsActivity.SetNotificationParamsToXiaoMiPhone(ctx);
                // The regId comes back through XiaoMiMessageReceiver.onCommandResult.
                if (XiaoMiUtils.shouldXiaoMiInit(ctx)) {
                    MiPushClient.registerPush(ctx, XiaoMiUtils.XIAOMI_APP_ID, XiaoMiUtils.XIAOMI_APP_KEY);
                }
                break;
            case OPPO:
                SettingsActivity.SetNotificationParamsToOPPOPhone(ctx);
                PushManager.getInstance().register(ctx, OPPO_APP_KEY, OPPO_APP_SECRET, new OppoPushCallback(ctx));
                break;
            case VIVO:
                SettingsActivity.SetNotificationParamsToVIVOPhone(ctx);
                // The regId comes back through VivoPushMessageReceiver.onReceiveRegId.
                PushClient.getInstance(ctx).turnOnPush(new IPushActionListener() {
                    @Override
                    public void onStateChanged(int state) {
                        Log.d("--", "[VIVO推送]turnOnPush返回:" + state);
                    }
                });
                break;
            default:
                break;
        }
    }

    public static void DisableNotify(Context ctx) {
        Log.d("--", "[通知设置]关闭报警通知.");
        if (!PhoneInfo.CanUseFactoryPush(ctx)) {
            setGarraTecService(ctx);
            return;
        }
        switch (PhoneInfo.GetBrand()) {
            case HUAWEI:
                SettingsActivity.SetNotificationParamsToHuaWeiPhone(ctx);
                // The token the phone last got is the stored phoneSN.
                NotifyInfoProcess.Init(ctx.getApplicationContext());
                HMSAgent.Push.deleteToken(NotifyInfoProcess.GetPhoneSN(), new DeleteTokenHandler() {
                    @Override
                    public void onResult(int rst) {
                        Log.d("--", "[华为推送]deleteToken返回:" + rst);
                    }
                });
                break;
            case XIAOMI:
                SettingsActivity.SetNotificationParamsToXiaoMiPhone(ctx);
                MiPushClient.unregisterPush(ctx);
                break;
            case OPPO:
                SettingsActivity.SetNotificationParamsToOPPOPhone(ctx);
                PushManager.getInstance().unRegister();
                break;
            case VIVO:
                SettingsActivity.SetNotificationParamsToVIVOPhone(ctx);
                PushClient.getInstance(ctx).turnOffPush(new IPushActionListener() {
                    @Override
                    public void onStateChanged(int state) {
                        Log.d("--", "[VIVO推送]turnOffPush返回:" + state);
                    }
                });
                break;
            default:
                break;
        }
    }

    /**
     * The settings already stored say whether the service pulls; the user goes with them.
     */
    private static void setGarraTecService(Context ctx) {
        MainActivity.SetUserInfoForGarraTecNotifyService(ctx, getPhoneSN(ctx), MainActivity.loginUser.userName);
        SettingsActivity.SetNotificationParamsToGarraTecService(ctx);
    }

    /**
     * A stable id of this device: ANDROID_ID, or else an id made once and kept.
     */
    private static String getPhoneSN(Context ctx) {
        String id = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (id != null && id.length() > 0) {
            return id;
        }
        SharedPreferences sp = ctx.getSharedPreferences("NotifyReset", Context.MODE_PRIVATE);
        id = sp.getString("phoneSN", "");
        if (id.length() == 0) {
            id = UUID.randomUUID().toString();
            sp.edit().putString("phoneSN", id).apply();
        }
        return id;
    }
}
