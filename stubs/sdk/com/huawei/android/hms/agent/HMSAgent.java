/*
 * Stand-in for Huawei push (HMS agent and push receiver), written for PocketGPS from the app's own
 * calls, not the maker's code. The push server is not rebuilt: a token is made on this device.
 * The token is a random id made once and kept in this app's SharedPreferences ("hms_push").
 */
package com.huawei.android.hms.agent;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.huawei.android.hms.agent.common.handler.ConnectHandler;
import com.huawei.android.hms.agent.push.handler.DeleteTokenHandler;
import com.huawei.android.hms.agent.push.handler.GetTokenHandler;

import java.util.UUID;

public final class HMSAgent {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static Context sApp;

    public static boolean init(Application application) {
        sApp = application;
        return true;
    }

    /** Answers on the main thread: 0 once init ran, else -1. */
    public static void connect(Activity activity, final ConnectHandler handler) {
        final int rst = sApp != null ? 0 : -1;
        if (handler != null) {
            MAIN.post(() -> handler.onConnect(rst));
        }
    }

    public static final class Push {
        /**
         * Sends the token, on the main thread, to this package's push receiver (action
         * com.huawei.android.push.intent.REGISTRATION) and answers the handler 0; -1 before init.
         */
        public static void getToken(final GetTokenHandler handler) {
            MAIN.post(() -> {
                Context app = sApp;
                if (app != null) {
                    app.sendBroadcast(new Intent("com.huawei.android.push.intent.REGISTRATION")
                            .setPackage(app.getPackageName())
                            .putExtra("device_token", token(app))
                            .putExtra("belongId", "1"));
                }
                if (handler != null) {
                    handler.onResult(app != null ? 0 : -1);
                }
            });
        }

        /** Forgets this device's token when it is the one given (a later getToken makes a new one); answers 0, or -1 before init. */
        public static void deleteToken(final String token, final DeleteTokenHandler handler) {
            MAIN.post(() -> {
                Context app = sApp;
                if (app != null && token != null && token.equals(prefs(app).getString("token", null))) {
                    prefs(app).edit().remove("token").apply();
                }
                if (handler != null) {
                    handler.onResult(app != null ? 0 : -1);
                }
            });
        }
    }

    private static SharedPreferences prefs(Context app) {
        return app.getSharedPreferences("hms_push", Context.MODE_PRIVATE);
    }

    private static String token(Context app) {
        SharedPreferences sp = prefs(app);
        String token = sp.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            sp.edit().putString("token", token).apply();
        }
        return token;
    }
}
