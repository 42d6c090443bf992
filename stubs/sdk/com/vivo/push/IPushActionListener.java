/*
 * Stand-in for vivo push (com.vivo.push), written for PocketGPS from the app's own calls, not the
 * maker's code. The push server is not rebuilt: a registration id is made on this device.
 */
package com.vivo.push;

public interface IPushActionListener {
    /** 0 when the action succeeded. */
    void onStateChanged(int state);
}
