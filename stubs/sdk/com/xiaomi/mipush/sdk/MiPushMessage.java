/*
 * Stand-in for Xiaomi push (com.xiaomi.mipush.sdk), written for PocketGPS from the app's own calls,
 * not the maker's code. The push server is not rebuilt: a registration id is made on this device.
 */
package com.xiaomi.mipush.sdk;

public class MiPushMessage {
    private final String content;

    public MiPushMessage(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }
}
