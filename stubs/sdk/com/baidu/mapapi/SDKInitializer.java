/*
 * Stand-in for the Baidu Map SDK (com.baidu.mapapi), written for PocketGPS from the app's own calls,
 * not the maker's code. There is no key server here: initialising answers "permission check OK".
 */
package com.baidu.mapapi;

import android.content.Context;
import android.content.Intent;

public class SDKInitializer {
    // The app's spelling ("BROADTCAST") is kept.
    public static final String SDK_BROADTCAST_ACTION_STRING_NETWORK_ERROR = "com.baidu.mapapi.action.NETWORK_ERROR";
    public static final String SDK_BROADTCAST_ACTION_STRING_PERMISSION_CHECK_ERROR = "com.baidu.mapapi.action.PERMISSION_CHECK_ERROR";
    public static final String SDK_BROADTCAST_ACTION_STRING_PERMISSION_CHECK_OK = "com.baidu.mapapi.action.PERMISSION_CHECK_OK";

    private static Context sContext;

    /**
     * Initialises once per application; only that first call sends the permission-check answer, to
     * this package alone, so that receivers registered as not exported get it.
     */
    public static synchronized void initialize(Context context) {
        Context app = context.getApplicationContext();
        if (app == sContext) {
            return;
        }
        sContext = app;
        app.sendBroadcast(new Intent(SDK_BROADTCAST_ACTION_STRING_PERMISSION_CHECK_OK).setPackage(app.getPackageName()));
    }

    static synchronized Context getContext() {
        return sContext;
    }
}
