/*
 * Stand-in for the Baidu Navigation SDK (com.baidu.navisdk.adapter), both API generations PocketGPS
 * uses; written from the app's own calls, not the maker's code.
 */
package com.baidu.navisdk.adapter;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

/** The older generation's entry, on the same engine as BaiduNaviManagerFactory's managers. */
public class BaiduNaviManager {
    private static final BaiduNaviManager INSTANCE = new BaiduNaviManager();

    private final Handler main = new Handler(Looper.getMainLooper());

    public static BaiduNaviManager getInstance() {
        return INSTANCE;
    }

    /** Reports onAuthResult(0), initStart and initSuccess on the main thread; ttsCallback is not used. */
    public void init(Activity activity, String sdcardRootPath, String appFolderName, final NaviInitListener listener, Object ttsCallback) {
        NaviEngine.INSTANCE.initialised = true;
        main.post(() -> {
            if (listener != null) {
                listener.onAuthResult(0, "");
                listener.initStart();
                listener.initSuccess();
            }
        });
    }

    /** Plans as IBNRoutePlanManager does; the listener hears the outcome on the main thread. */
    public boolean launchNavigator(Activity activity, List<BNRoutePlanNode> nodes, int preference, boolean gpsNavi,
                                   final RoutePlanListener listener) {
        final boolean planned = NaviEngine.INSTANCE.plan(nodes);
        main.post(() -> {
            if (listener == null) {
                return;
            }
            if (planned) {
                listener.onJumpToNavigator();
            } else {
                listener.onRoutePlanFailed();
            }
        });
        return planned;
    }

    public interface NaviInitListener {
        void onAuthResult(int status, String msg);

        void initStart();

        void initSuccess();

        void initFailed();
    }

    public interface RoutePlanListener {
        void onJumpToNavigator();

        void onRoutePlanFailed();
    }
}
