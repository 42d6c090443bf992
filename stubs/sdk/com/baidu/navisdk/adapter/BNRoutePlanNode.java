/*
 * Stand-in for the Baidu Navigation SDK (com.baidu.navisdk.adapter), both API generations PocketGPS
 * uses; written from the app's own calls, not the maker's code.
 */
package com.baidu.navisdk.adapter;

import java.io.Serializable;

/** A start, end or via point of a route. Nodes built with the Builder are in BD-09 coordinates. */
public class BNRoutePlanNode implements Serializable {
    private static final long serialVersionUID = 1L;

    public enum CoordinateType {
        WGS84,
        BD09LL
    }

    private double longitude;
    private double latitude;
    private String name;
    private String description;
    private CoordinateType coordinateType = CoordinateType.BD09LL;
    private boolean myLocation;

    public BNRoutePlanNode(double longitude, double latitude, String name, String description, CoordinateType coordinateType) {
        this.longitude = longitude;
        this.latitude = latitude;
        this.name = name;
        this.description = description;
        this.coordinateType = coordinateType;
    }

    private BNRoutePlanNode() {
    }

    public double getLongitude() {
        return longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public String getName() {
        return name;
    }

    public CoordinateType getCoordinateType() {
        return coordinateType;
    }

    public static class Builder {
        private final BNRoutePlanNode node = new BNRoutePlanNode();

        public Builder isMyLocation(boolean myLocation) {
            node.myLocation = myLocation;
            return this;
        }

        public Builder latitude(double latitude) {
            node.latitude = latitude;
            return this;
        }

        public Builder longitude(double longitude) {
            node.longitude = longitude;
            return this;
        }

        public Builder name(String name) {
            node.name = name;
            return this;
        }

        public BNRoutePlanNode build() {
            return node;
        }
    }
}
