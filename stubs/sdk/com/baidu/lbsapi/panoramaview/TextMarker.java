/*
 * Stand-in for the Baidu Panorama SDK (com.baidu.lbsapi), written for PocketGPS from the app's own
 * calls, not the maker's code.
 */
package com.baidu.lbsapi.panoramaview;

import com.baidu.lbsapi.tools.Point;

/** A text label placed in the panorama at a position. */
public class TextMarker {
    int bgColor, fontColor, fontSize;
    Point position;
    String text;

    public void setBgColor(int color) {
        bgColor = color;
    }

    public void setFontColor(int color) {
        fontColor = color;
    }

    public void setFontSize(int size) {
        fontSize = size;
    }

    public void setMarkerPosition(Point position) {
        this.position = position;
    }

    public void setText(String text) {
        this.text = text;
    }
}
