/*
 * Stand-in for the Baidu Location SDK (com.baidu.location), written for PocketGPS from the app's own
 * calls, not the maker's code.
 */
package com.baidu.location;

public interface BDLocationListener {
    /** location is null when the phone has no fix. */
    void onReceiveLocation(BDLocation location);
}
