/*
 * Stand-in for Huawei push (HMS agent and push receiver), written for PocketGPS from the app's own
 * calls, not the maker's code. The push server is not rebuilt: a token is made on this device.
 */
package com.huawei.android.hms.agent.common.handler;

public interface ConnectHandler {
    /** 0 when connected. */
    void onConnect(int rst);
}
