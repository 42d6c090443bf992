/*
 * Stand-in for the Baidu Navigation SDK (com.baidu.navisdk.adapter), both API generations PocketGPS
 * uses; written from the app's own calls, not the maker's code.
 */
package com.baidu.navisdk.adapter.struct;

import android.content.Context;

public class BNTTsInitConfig {
    private Context context;
    private String sdcardRootPath, appFolderName, appId, appKey, secretKey;

    public static class Builder {
        private final BNTTsInitConfig config = new BNTTsInitConfig();

        public Builder context(Context context) {
            config.context = context;
            return this;
        }

        public Builder sdcardRootPath(String path) {
            config.sdcardRootPath = path;
            return this;
        }

        public Builder appFolderName(String name) {
            config.appFolderName = name;
            return this;
        }

        public Builder appId(String appId) {
            config.appId = appId;
            return this;
        }

        public Builder appKey(String appKey) {
            config.appKey = appKey;
            return this;
        }

        public Builder secretKey(String secretKey) {
            config.secretKey = secretKey;
            return this;
        }

        public BNTTsInitConfig build() {
            return config;
        }
    }
}
