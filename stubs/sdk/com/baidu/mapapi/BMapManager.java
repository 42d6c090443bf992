/*
 * Stand-in for the Baidu Map SDK (com.baidu.mapapi), written for PocketGPS from the app's own calls,
 * not the maker's code.
 */
package com.baidu.mapapi;

import android.content.Context;

public class BMapManager {
    /** The application context given to SDKInitializer.initialize, or null before it. */
    public static Context getContext() {
        return SDKInitializer.getContext();
    }
}
