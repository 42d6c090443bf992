/*
 * Stand-in for the Baidu Map SDK (com.baidu.mapapi), written for PocketGPS from the app's own calls,
 * not the maker's code.
 */
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

/** A text label at a position. */
public final class Text extends Overlay {
    public static final int ALIGN_CENTER_HORIZONTAL = 4;
    public static final int ALIGN_TOP = 8;

    LatLng position;
    String text;
    int bgColor, fontColor, fontSize, alignX, alignY;

    public void setPosition(LatLng position) {
        this.position = position;
    }
}
