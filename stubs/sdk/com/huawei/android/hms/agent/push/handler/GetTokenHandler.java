/*
 * Stand-in for Huawei push (HMS agent and push receiver), written for PocketGPS from the app's own
 * calls, not the maker's code. The push server is not rebuilt: a token is made on this device.
 */
package com.huawei.android.hms.agent.push.handler;

public interface GetTokenHandler {
    /** 0 when the token request was taken; the token itself comes to the PushReceiver. */
    void onResult(int rst);
}
