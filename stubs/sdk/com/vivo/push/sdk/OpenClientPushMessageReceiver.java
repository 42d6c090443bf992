/*
 * Stand-in for vivo push (com.vivo.push), written for PocketGPS from the app's own calls, not the
 * maker's code. The push server is not rebuilt: a registration id is made on this device.
 *
 * What it reads from the intents the manifest gives it (com.vivo.pushclient.action.RECEIVE):
 * "reg_id" -> onReceiveRegId; else "title" and "content" of a clicked notification ->
 * onNotificationMessageClicked.
 */
package com.vivo.push.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.vivo.push.model.UPSNotificationMessage;

public abstract class OpenClientPushMessageReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (!"com.vivo.pushclient.action.RECEIVE".equals(intent.getAction())) {
            return;
        }
        if (intent.hasExtra("reg_id")) {
            onReceiveRegId(context, intent.getStringExtra("reg_id"));
        } else {
            onNotificationMessageClicked(context,
                    new UPSNotificationMessage(intent.getStringExtra("title"), intent.getStringExtra("content")));
        }
    }

    public void onNotificationMessageClicked(Context context, UPSNotificationMessage message) {
    }

    public void onReceiveRegId(Context context, String regId) {
    }
}
