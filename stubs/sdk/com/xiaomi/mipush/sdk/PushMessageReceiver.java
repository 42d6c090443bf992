/*
 * Stand-in for Xiaomi push (com.xiaomi.mipush.sdk), written for PocketGPS from the app's own calls,
 * not the maker's code. The push server is not rebuilt: a registration id is made on this device.
 *
 * What it reads from the intents the manifest gives it (com.xiaomi.mipush.RECEIVE_MESSAGE,
 * com.xiaomi.mipush.ERROR): a command result has "command", "result_code" (long) and "arguments"
 * (String list) -> onCommandResult, and for "register" also onReceiveRegisterResult; a message on
 * RECEIVE_MESSAGE has "content" and "message_type" ("notification_clicked", "notification_arrived",
 * else pass-through).
 */
package com.xiaomi.mipush.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class PushMessageReceiver extends BroadcastReceiver {
    static final String ACTION_MESSAGE = "com.xiaomi.mipush.RECEIVE_MESSAGE";
    static final String ACTION_ERROR = "com.xiaomi.mipush.ERROR";

    @Override
    public void onReceive(Context context, Intent intent) {
        String command = intent.getStringExtra("command");
        if (command != null) {
            MiPushCommandMessage message = new MiPushCommandMessage(command,
                    intent.getStringArrayListExtra("arguments"), intent.getLongExtra("result_code", -1L));
            onCommandResult(context, message);
            if (MiPushClient.COMMAND_REGISTER.equals(command)) {
                onReceiveRegisterResult(context, message);
            }
        } else if (ACTION_MESSAGE.equals(intent.getAction())) {
            MiPushMessage message = new MiPushMessage(intent.getStringExtra("content"));
            String type = intent.getStringExtra("message_type");
            if ("notification_clicked".equals(type)) {
                onNotificationMessageClicked(context, message);
            } else if ("notification_arrived".equals(type)) {
                onNotificationMessageArrived(context, message);
            } else {
                onReceivePassThroughMessage(context, message);
            }
        }
    }

    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
    }

    public void onNotificationMessageArrived(Context context, MiPushMessage message) {
    }

    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
    }

    public void onCommandResult(Context context, MiPushCommandMessage message) {
    }

    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
    }
}
