/*
 * Stand-in for the Baidu Location SDK (com.baidu.location), written for PocketGPS from the app's own
 * calls, not the maker's code.
 */
package com.baidu.location;

public abstract class BDAbstractLocationListener implements BDLocationListener {
    @Override
    public abstract void onReceiveLocation(BDLocation location);
}
