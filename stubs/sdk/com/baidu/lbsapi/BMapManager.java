/*
 * Stand-in for the Baidu Panorama SDK (com.baidu.lbsapi), written for PocketGPS from the app's own
 * calls, not the maker's code.
 * There is no key server here: the key check always passes.
 */
package com.baidu.lbsapi;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class BMapManager {
    private final Context context;

    public BMapManager(Context context) {
        this.context = context.getApplicationContext();
    }

    /** Answers the key check (0, passed) on the main thread. */
    public boolean init(final MKGeneralListener listener) {
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onGetPermissionState(0));
        }
        return true;
    }
}
