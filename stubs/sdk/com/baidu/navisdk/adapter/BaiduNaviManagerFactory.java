/*
 * Stand-in for the Baidu Navigation SDK (com.baidu.navisdk.adapter), both API generations PocketGPS
 * uses; written from the app's own calls, not the maker's code.
 */
package com.baidu.navisdk.adapter;

/** The newer generation's entry: one engine behind every manager. */
public class BaiduNaviManagerFactory {
    public static IBaiduNaviManager getBaiduNaviManager() {
        return NaviEngine.INSTANCE;
    }

    public static IBNTTSManager getTTSManager() {
        return NaviEngine.INSTANCE;
    }

    public static IBNRoutePlanManager getRoutePlanManager() {
        return NaviEngine.INSTANCE;
    }

    public static IBNRouteGuideManager getRouteGuideManager() {
        return NaviEngine.INSTANCE;
    }
}
