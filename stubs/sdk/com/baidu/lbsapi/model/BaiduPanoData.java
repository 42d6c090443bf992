/*
 * Stand-in for the Baidu Panorama SDK (com.baidu.lbsapi), written for PocketGPS from the app's own
 * calls, not the maker's code.
 */
package com.baidu.lbsapi.model;

/** What PanoramaRequest found at a position. */
public class BaiduPanoData {
    private final boolean hasStreetPano;
    private final String pid, name, description;
    private final int errorCode;
    private final double x, y;

    public BaiduPanoData(boolean hasStreetPano, String pid, String name, String description, int errorCode, double x, double y) {
        this.hasStreetPano = hasStreetPano;
        this.pid = pid;
        this.name = name;
        this.description = description;
        this.errorCode = errorCode;
        this.x = x;
        this.y = y;
    }

    public boolean hasStreetPano() {
        return hasStreetPano;
    }

    public String getPid() {
        return pid;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    /** 0 when a panorama was found. */
    public int getErrorCode() {
        return errorCode;
    }

    /** The longitude asked for. */
    public double getX() {
        return x;
    }

    /** The latitude asked for. */
    public double getY() {
        return y;
    }
}
