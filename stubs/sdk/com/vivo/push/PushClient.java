/*
 * Stand-in for vivo push (com.vivo.push), written for PocketGPS from the app's own calls, not the
 * maker's code. The push server is not rebuilt: a registration id is made on this device.
 * The regId is a random id made once and kept in this app's SharedPreferences ("vivo_push").
 */
package com.vivo.push;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public class PushClient {
    private static PushClient sInstance;

    private final Context app;
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean initialized;

    private PushClient(Context app) {
        this.app = app;
    }

    public static synchronized PushClient getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (sInstance == null || sInstance.app != app) {
            sInstance = new PushClient(app);
        }
        return sInstance;
    }

    public void initialize() {
        initialized = true;
    }

    /** The push service is there on vivo phones. */
    public boolean isSupport() {
        return "vivo".equalsIgnoreCase(Build.BRAND);
    }

    /**
     * On the main thread: once initialize() ran, sends the regId to this package's
     * OpenClientPushMessageReceiver (action com.vivo.pushclient.action.RECEIVE) and answers 0;
     * before it, answers 1 and sends nothing.
     */
    public void turnOnPush(final IPushActionListener listener) {
        main.post(() -> {
            if (initialized) {
                app.sendBroadcast(new Intent("com.vivo.pushclient.action.RECEIVE")
                        .setPackage(app.getPackageName()).putExtra("reg_id", regId()));
            }
            if (listener != null) {
                listener.onStateChanged(initialized ? 0 : 1);
            }
        });
    }

    /** Answers 0 on the main thread. The regId is kept, so a later turnOnPush gives the same one. */
    public void turnOffPush(final IPushActionListener listener) {
        if (listener != null) {
            main.post(() -> listener.onStateChanged(0));
        }
    }

    private String regId() {
        SharedPreferences sp = app.getSharedPreferences("vivo_push", Context.MODE_PRIVATE);
        String regId = sp.getString("regId", null);
        if (regId == null) {
            regId = UUID.randomUUID().toString().replace("-", "");
            sp.edit().putString("regId", regId).apply();
        }
        return regId;
    }
}
