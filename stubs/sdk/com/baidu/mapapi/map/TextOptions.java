/*
 * Stand-in for the Baidu Map SDK (com.baidu.mapapi), written for PocketGPS from the app's own calls,
 * not the maker's code.
 */
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public final class TextOptions extends OverlayOptions {
    private LatLng position;
    private String text;
    private int bgColor, fontColor, fontSize = 12, alignX, alignY;

    /**
     * A null position is kept here without a check, whereas the SDK rejects it with an
     * IllegalArgumentException.
     */
    public TextOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public TextOptions bgColor(int color) {
        bgColor = color;
        return this;
    }

    public TextOptions align(int alignX, int alignY) {
        this.alignX = alignX;
        this.alignY = alignY;
        return this;
    }

    public TextOptions text(String text) {
        this.text = text;
        return this;
    }

    public TextOptions fontColor(int color) {
        fontColor = color;
        return this;
    }

    public TextOptions fontSize(int size) {
        fontSize = size;
        return this;
    }

    @Override
    Overlay create() {
        Text t = new Text();
        t.position = position;
        t.text = text;
        t.bgColor = bgColor;
        t.fontColor = fontColor;
        t.fontSize = fontSize;
        t.alignX = alignX;
        t.alignY = alignY;
        return t;
    }
}
