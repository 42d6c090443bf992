/*
 * Stand-in for the Baidu Navigation SDK (com.baidu.navisdk.adapter), both API generations PocketGPS
 * uses; written from the app's own calls, not the maker's code.
 */
package com.baidu.navisdk.adapter;

import android.os.Handler;

import com.baidu.navisdk.adapter.struct.BNTTsInitConfig;

/** Voice guidance. Nothing is spoken here, so the listener and handler are kept but never called. */
public interface IBNTTSManager {
    void initTTS(BNTTsInitConfig config);

    void setOnTTSStateChangedListener(IOnTTSPlayStateChangedListener listener);

    void setOnTTSStateChangedHandler(Handler handler);

    interface IOnTTSPlayStateChangedListener {
        void onPlayStart();

        void onPlayEnd(String speechId);

        void onPlayError(int code, String message);
    }
}
