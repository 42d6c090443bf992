/*
 * Stand-in for the Baidu Map SDK (com.baidu.mapapi), written for PocketGPS from the app's own calls,
 * not the maker's code.
 * With no address server here, the address is the position itself, written out in words.
 */
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;

import java.util.Locale;

public class ReverseGeoCodeResult extends SearchResult {
    private final LatLng location;
    private final String address;

    ReverseGeoCodeResult(LatLng location) {
        this.location = location;
        if (location == null) {
            error = ERRORNO.RESULT_NOT_FOUND;
            address = null;
        } else {
            address = String.format(Locale.US, "%s%.5f°, %s%.5f°",
                    location.latitude >= 0 ? "北纬" : "南纬", Math.abs(location.latitude),
                    location.longitude >= 0 ? "东经" : "西经", Math.abs(location.longitude));
        }
    }

    /** E.g. "北纬39.91500°, 东经116.40400°"; null when there was no position to look up. */
    public String getAddress() {
        return address;
    }

    public LatLng getLocation() {
        return location;
    }
}
