/*
 * Stand-in for the Baidu Panorama SDK (com.baidu.lbsapi), written for PocketGPS from the app's own
 * calls, not the maker's code.
 */
package com.baidu.lbsapi;

public interface MKGeneralListener {
    /** 0 when the key check passed. */
    void onGetPermissionState(int iError);
}
