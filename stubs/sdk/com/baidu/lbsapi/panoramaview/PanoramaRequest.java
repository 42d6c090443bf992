/*
 * Stand-in for the Baidu Panorama SDK (com.baidu.lbsapi), written for PocketGPS from the app's own
 * calls, not the maker's code.
 * Whether a panorama exists is decided from the position alone: there is one wherever the position
 * lies in the box of 73..136 degrees east and 3..54 degrees north (China), and none elsewhere. Its
 * id is "PANO:" followed by the longitude and latitude to six places, which PanoramaView reads back.
 */
package com.baidu.lbsapi.panoramaview;

import android.content.Context;

import com.baidu.lbsapi.model.BaiduPanoData;

import java.util.Locale;

public class PanoramaRequest {
    static final String PID_PREFIX = "PANO:";

    private PanoramaRequest() {
    }

    public static PanoramaRequest getInstance(Context context) {
        return new PanoramaRequest();
    }

    /** Longitude first; never null. */
    public BaiduPanoData getPanoramaInfoByLatLon(double lon, double lat) {
        if (lon < 73 || lon > 136 || lat < 3 || lat > 54) {
            return new BaiduPanoData(false, "", "", "此位置没有全景", 1, lon, lat);
        }
        String pid = String.format(Locale.US, "%s%.6f,%.6f", PID_PREFIX, lon, lat);
        String name = String.format(Locale.US, "东经%.5f° 北纬%.5f°", lon, lat);
        return new BaiduPanoData(true, pid, name, "街景全景", 0, lon, lat);
    }
}
