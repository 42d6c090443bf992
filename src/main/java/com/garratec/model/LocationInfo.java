/*
 * Holds a location fix with integer coordinates, an accuracy value and the kind of source. It
 * converts that kind to and from the short names gps, lbs, wifi, hybird and none, and each name
 * produced converts back to the same constant.
 */
package com.garratec.model;

public class LocationInfo {
    public int Lon;
    public int Lat;
    public LocationType locType;
    public int accuracy;

    public enum LocationType {
        LOCATION_TYPE_GPS,
        LOCATION_TYPE_LBS,
        LOCATION_TYPE_WIFI,
        LOCATION_TYPE_HYBIRD,
        LOCATION_TYPE_NONE
    }

    /**
     * LOCATION_TYPE_NONE falls through to default, so it maps to "none"; a null type throws
     * NullPointerException at the switch.
     */
    public static String LocationTypeEnum2String(LocationType type) {
        switch (type) {
            case LOCATION_TYPE_GPS:
                return "gps";
            case LOCATION_TYPE_LBS:
                return "lbs";
            case LOCATION_TYPE_WIFI:
                return "wifi";
            case LOCATION_TYPE_HYBIRD:
                return "hybird";
            case LOCATION_TYPE_NONE:
            default:
                return "none";
        }
    }

    /**
     * Matching is exact and case-sensitive, so "GPS" or an unknown name gives LOCATION_TYPE_NONE;
     * a null name throws NullPointerException.
     */
    public static LocationType LocationTypeString2Enum(String typeName) {
        switch (typeName) {
            case "gps":
                return LocationType.LOCATION_TYPE_GPS;
            case "lbs":
                return LocationType.LOCATION_TYPE_LBS;
            case "wifi":
                return LocationType.LOCATION_TYPE_WIFI;
            case "hybird":
                return LocationType.LOCATION_TYPE_HYBIRD;
            default:
                return LocationType.LOCATION_TYPE_NONE;
        }
    }
}
