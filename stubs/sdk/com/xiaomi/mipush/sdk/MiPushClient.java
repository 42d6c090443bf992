/*
 * Stand-in for Xiaomi push (com.xiaomi.mipush.sdk), written for PocketGPS from the app's own calls,
 * not the maker's code. The push server is not rebuilt: a registration id is made on this device.
 * The regId is a random id made once and kept in this app's SharedPreferences ("mipush").
 */
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.UUID;

public class MiPushClient {
    public static final String COMMAND_REGISTER = "register";

    /**
     * Answers the "register" command to this package's PushMessageReceiver: on
     * com.xiaomi.mipush.RECEIVE_MESSAGE with result 0 and the regId, or, without an app id or key,
     * on com.xiaomi.mipush.ERROR with result 70000002 (authentication failed).
     */
    public static void registerPush(Context context, String appId, String appKey) {
        Context app = context.getApplicationContext();
        boolean ok = !TextUtils.isEmpty(appId) && !TextUtils.isEmpty(appKey);
        Intent intent = new Intent(ok ? PushMessageReceiver.ACTION_MESSAGE : PushMessageReceiver.ACTION_ERROR)
                .setPackage(app.getPackageName())
                .putExtra("command", COMMAND_REGISTER)
                .putExtra("result_code", ok ? 0L : 70000002L);
        if (ok) {
            intent.putStringArrayListExtra("arguments", new ArrayList<>(Collections.singletonList(regId(app))));
        }
        app.sendBroadcast(intent);
    }

    /** Forgets this device's regId; a later registerPush makes a new one. */
    public static void unregisterPush(Context context) {
        context.getApplicationContext().getSharedPreferences("mipush", Context.MODE_PRIVATE).edit().remove("regId").apply();
    }

    private static String regId(Context app) {
        SharedPreferences sp = app.getSharedPreferences("mipush", Context.MODE_PRIVATE);
        String regId = sp.getString("regId", null);
        if (regId == null) {
            regId = UUID.randomUUID().toString().replace("-", "");
            sp.edit().putString("regId", regId).apply();
        }
        return regId;
    }
}
