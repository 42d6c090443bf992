/*
 * Stand-in for the Baidu Map SDK (com.baidu.mapapi), written for PocketGPS from the app's own calls,
 * not the maker's code.
 */
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/** A line through points, with one colour per point. */
public final class Polyline extends Overlay {
    int width;
    List<LatLng> points = new ArrayList<>();
    int[] colors = new int[0];

    /** A copy the caller may extend and hand back with setPoints. */
    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }

    public void setPoints(List<LatLng> points) {
        this.points = new ArrayList<>(points);
    }

    public int[] getColorList() {
        return colors.clone();
    }

    public void setColorList(int[] colors) {
        this.colors = colors.clone();
    }
}
