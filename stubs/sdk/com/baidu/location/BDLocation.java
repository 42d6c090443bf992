/*
 * Stand-in for the Baidu Location SDK (com.baidu.location), written for PocketGPS from the app's own
 * calls, not the maker's code.
 */
package com.baidu.location;

/** One fix: position in the client's coordinate type, accuracy radius (m), speed (m/s), bearing (degrees). */
public class BDLocation {
    public static final int TypeGpsLocation = 61;
    public static final int TypeNetWorkLocation = 161;

    private final double latitude, longitude;
    private final float radius, speed, direction;
    private final int locType, satelliteNumber;

    BDLocation(double latitude, double longitude, float radius, int locType, float speed, int satelliteNumber, float direction) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
        this.locType = locType;
        this.speed = speed;
        this.satelliteNumber = satelliteNumber;
        this.direction = direction;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public float getRadius() {
        return radius;
    }

    public int getLocType() {
        return locType;
    }

    public float getSpeed() {
        return speed;
    }

    public int getSatelliteNumber() {
        return satelliteNumber;
    }

    public float getDirection() {
        return direction;
    }
}
