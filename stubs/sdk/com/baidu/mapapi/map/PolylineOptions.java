/*
 * Stand-in for the Baidu Map SDK (com.baidu.mapapi), written for PocketGPS from the app's own calls,
 * not the maker's code.
 */
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.List;

public final class PolylineOptions extends OverlayOptions {
    private int width = 5;
    private List<LatLng> points;
    private List<Integer> colors;

    public PolylineOptions width(int width) {
        this.width = width;
        return this;
    }

    /**
     * Any list is kept here, even null or one with fewer than two points, whereas the SDK rejects
     * such lists with an IllegalArgumentException.
     */
    public PolylineOptions points(List<LatLng> points) {
        this.points = points;
        return this;
    }

    public PolylineOptions colorsValues(List<Integer> colors) {
        this.colors = colors;
        return this;
    }

    @Override
    Overlay create() {
        Polyline line = new Polyline();
        line.width = width;
        if (points != null) {
            line.setPoints(points);
        }
        if (colors != null) {
            line.colors = new int[colors.size()];
            for (int i = 0; i < line.colors.length; i++) {
                line.colors[i] = colors.get(i);
            }
        }
        return line;
    }
}
