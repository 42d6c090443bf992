/*
 * Stand-in for the Baidu Navigation SDK (com.baidu.navisdk.adapter), both API generations PocketGPS
 * uses; written from the app's own calls, not the maker's code.
 */
package com.baidu.navisdk.adapter.struct;

import android.content.Context;

public class BNTTsInitConfig {
    public static class Builder {
        private final BNTTsInitConfig config = new BNTTsInitConfig();

        public Builder context(Context context) {
            return this;
        }

        public Builder sdcardRootPath(String path) {
            return this;
        }

        public Builder appFolderName(String name) {
            return this;
        }

        public Builder appId(String appId) {
            return this;
        }

        public Builder appKey(String appKey) {
            return this;
        }

        public Builder secretKey(String secretKey) {
            return this;
        }

        public BNTTsInitConfig build() {
            return config;
        }
    }
}
