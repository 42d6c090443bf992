/*
 * Stand-in for vivo push (com.vivo.push), written for PocketGPS from the app's own calls, not the
 * maker's code. The push server is not rebuilt: a registration id is made on this device.
 */
package com.vivo.push.model;

public class UPSNotificationMessage {
    private final String title;
    private final String content;

    public UPSNotificationMessage(String title, String content) {
        this.title = title;
        this.content = content;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }
}
