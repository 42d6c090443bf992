/*
 * Stand-in for Huawei push (HMS agent and push receiver), written for PocketGPS from the app's own
 * calls, not the maker's code. The push server is not rebuilt: a token is made on this device.
 *
 * What it reads from the intents the manifest gives it:
 *   com.huawei.android.push.intent.REGISTRATION: "device_token" (String)             -> onToken
 *   com.huawei.android.push.intent.RECEIVE: "msg_data" (byte[], a pass-through msg)  -> onPushMsg
 *                                           "event_type" (an Event name)            -> onEvent
 *                                           "push_state" (boolean)                  -> onPushState
 * The intent's extras go along as the Bundle (never null).
 */
package com.huawei.hms.support.api.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class PushReceiver extends BroadcastReceiver {
    public enum Event {
        NOTIFICATION_OPENED,
        NOTIFICATION_CLICK_BTN
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras() != null ? intent.getExtras() : new Bundle();
        if ("com.huawei.android.push.intent.REGISTRATION".equals(intent.getAction())) {
            onToken(context, intent.getStringExtra("device_token"), extras);
        } else if ("com.huawei.android.push.intent.RECEIVE".equals(intent.getAction())) {
            if (intent.hasExtra("msg_data")) {
                onPushMsg(context, intent.getByteArrayExtra("msg_data"), extras);
            } else if (intent.hasExtra("event_type")) {
                onEvent(context, Event.valueOf(intent.getStringExtra("event_type")), extras);
            } else if (intent.hasExtra("push_state")) {
                onPushState(context, intent.getBooleanExtra("push_state", false));
            }
        }
    }

    public void onToken(Context context, String token, Bundle extras) {
    }

    public void onPushState(Context context, boolean pushState) {
    }

    /** False: the message is not consumed here. */
    public boolean onPushMsg(Context context, byte[] msg, Bundle bundle) {
        return false;
    }

    public void onEvent(Context context, Event event, Bundle extras) {
    }
}
