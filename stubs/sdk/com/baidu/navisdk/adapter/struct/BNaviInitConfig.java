/*
 * Stand-in for the Baidu Navigation SDK (com.baidu.navisdk.adapter), both API generations PocketGPS
 * uses; written from the app's own calls, not the maker's code.
 */
package com.baidu.navisdk.adapter.struct;

import com.baidu.navisdk.adapter.IBaiduNaviManager;

public class BNaviInitConfig {
    private String appFolderName;
    private String sdcardRootPath;
    private IBaiduNaviManager.INaviInitListener naviInitListener;

    public IBaiduNaviManager.INaviInitListener getNaviInitListener() {
        return naviInitListener;
    }

    public static class Builder {
        private final BNaviInitConfig config = new BNaviInitConfig();

        public Builder appFolderName(String name) {
            config.appFolderName = name;
            return this;
        }

        public Builder sdcardRootPath(String path) {
            config.sdcardRootPath = path;
            return this;
        }

        public Builder naviInitListener(IBaiduNaviManager.INaviInitListener listener) {
            config.naviInitListener = listener;
            return this;
        }

        public BNaviInitConfig build() {
            return config;
        }
    }
}
