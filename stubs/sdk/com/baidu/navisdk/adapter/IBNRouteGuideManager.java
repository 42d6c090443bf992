/*
 * Stand-in for the Baidu Navigation SDK (com.baidu.navisdk.adapter), both API generations PocketGPS
 * uses; written from the app's own calls, not the maker's code.
 */
package com.baidu.navisdk.adapter;

import android.app.Activity;
import android.view.View;

/**
 * Guidance along the last planned route, shown by an activity that hosts the view onCreate returns
 * and forwards its lifecycle. No map or voice: the view names the route's ends and the straight
 * distance between them.
 */
public interface IBNRouteGuideManager {
    View onCreate(Activity activity, OnNavigationListener listener);

    void onStart();

    void onResume();

    void onPause();

    void onStop();

    void onDestroy();

    /** Back in the guide ends it: the listener hears onNaviGuideEnd. */
    void onBackPressed();

    /** Moves the end of the route being guided. */
    void resetEndNodeInNavi(BNRoutePlanNode endNode);

    interface OnNavigationListener {
        void onNaviGuideEnd();
    }
}
