/*
 * Stand-in for the Baidu Map SDK (com.baidu.mapapi), written for PocketGPS from the app's own calls,
 * not the maker's code.
 */
package com.baidu.mapapi.model;

/** A latitude/longitude box. Built from no point at all, it is empty: both corners null, contains nothing. */
public final class LatLngBounds {
    public final LatLng northeast;
    public final LatLng southwest;

    private LatLngBounds(LatLng northeast, LatLng southwest) {
        this.northeast = northeast;
        this.southwest = southwest;
    }

    public boolean contains(LatLng p) {
        if (northeast == null || p == null) {
            return false;
        }
        return p.latitude >= southwest.latitude && p.latitude <= northeast.latitude
                && p.longitude >= southwest.longitude && p.longitude <= northeast.longitude;
    }

    public static final class Builder {
        private double north = -90, south = 90, east = -180, west = 180;
        private boolean any;

        public Builder include(LatLng p) {
            north = Math.max(north, p.latitude);
            south = Math.min(south, p.latitude);
            east = Math.max(east, p.longitude);
            west = Math.min(west, p.longitude);
            any = true;
            return this;
        }

        public LatLngBounds build() {
            if (!any) {
                return new LatLngBounds(null, null);
            }
            return new LatLngBounds(new LatLng(north, east), new LatLng(south, west));
        }
    }
}
