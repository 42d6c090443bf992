/*
 * Stand-in for OPPO push (com.coloros.mcssdk), written for PocketGPS from the app's own calls, not
 * the maker's code. The push server is not rebuilt: a registration id is made on this device.
 * The regId is a random id made once and kept in this app's SharedPreferences ("oppo_push").
 */
package com.coloros.mcssdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.coloros.mcssdk.callback.PushCallback;

import java.util.UUID;

public class PushManager {
    private static final int ERR_MISSING_APP_KEY = 15;
    private static final PushManager INSTANCE = new PushManager();

    private final Handler main = new Handler(Looper.getMainLooper());
    private Context app;
    private String appKey, appSecret;
    private PushCallback callback;

    /** The push service is there on OPPO phones. */
    public static boolean isSupportPush(Context context) {
        return "OPPO".equalsIgnoreCase(Build.BRAND);
    }

    public static PushManager getInstance() {
        return INSTANCE;
    }

    /** Answers callback.onRegister on the main thread: 0 and the regId, or 15 without an app key or secret. */
    public void register(Context context, String appKey, String appSecret, PushCallback callback) {
        this.app = context.getApplicationContext();
        this.appKey = appKey;
        this.appSecret = appSecret;
        this.callback = callback;
        getRegister();
    }

    /** Asks again for the regId of the last register call; nothing before one. */
    public void getRegister() {
        final PushCallback cb = callback;
        if (cb == null) {
            return;
        }
        final boolean ok = !TextUtils.isEmpty(appKey) && !TextUtils.isEmpty(appSecret);
        final String regId = ok ? regId() : null;
        main.post(() -> cb.onRegister(ok ? 0 : ERR_MISSING_APP_KEY, regId));
    }

    /** Forgets this device's regId and answers callback.onUnRegister(0) on the main thread; nothing before a register call. */
    public void unRegister() {
        final PushCallback cb = callback;
        if (cb == null) {
            return;
        }
        app.getSharedPreferences("oppo_push", Context.MODE_PRIVATE).edit().remove("regId").apply();
        callback = null;
        main.post(() -> cb.onUnRegister(0));
    }

    private String regId() {
        SharedPreferences sp = app.getSharedPreferences("oppo_push", Context.MODE_PRIVATE);
        String regId = sp.getString("regId", null);
        if (regId == null) {
            regId = UUID.randomUUID().toString().replace("-", "");
            sp.edit().putString("regId", regId).apply();
        }
        return regId;
    }
}
