/*
 * Stand-in for the Baidu Panorama SDK (com.baidu.lbsapi), written for PocketGPS from the app's own
 * calls, not the maker's code.
 */
package com.baidu.lbsapi.tools;

/** x is the longitude, y the latitude. */
public class Point {
    public final double x;
    public final double y;

    public Point(double x, double y) {
        this.x = x;
        this.y = y;
    }
}
