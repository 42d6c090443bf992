/*
 * Stand-in for OPPO push (com.coloros.mcssdk), written for PocketGPS from the app's own calls, not
 * the maker's code. The push server is not rebuilt: a registration id is made on this device.
 */
package com.coloros.mcssdk.callback;

import com.coloros.mcssdk.mode.SubscribeResult;

import java.util.List;

public interface PushCallback {
    void onRegister(int code, String regId);

    void onUnRegister(int code);

    void onGetPushStatus(int code, int status);

    void onGetNotificationStatus(int code, int status);

    void onSetPushTime(int code, String s);

    void onSetUserAccounts(int code, List<SubscribeResult> list);

    void onUnsetUserAccounts(int code, List<SubscribeResult> list);

    void onGetUserAccounts(int code, List<SubscribeResult> list);

    void onSetTags(int code, List<SubscribeResult> list);

    void onUnsetTags(int code, List<SubscribeResult> list);

    void onGetTags(int code, List<SubscribeResult> list);

    void onSetAliases(int code, List<SubscribeResult> list);

    void onUnsetAliases(int code, List<SubscribeResult> list);

    void onGetAliases(int code, List<SubscribeResult> list);
}
