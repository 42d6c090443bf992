package com.garratec.widget.SwipeMenuListView;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;

/**
 * One button of a swipe menu: a title and/or an icon on a background, in a given width (px).
 */
public class SwipeMenuItem {

    private final Context mContext;
    String mTitle;
    int mTitleSize = 14;
    int mTitleColor = Color.WHITE;
    Drawable mIcon;
    Drawable mBackground;
    int mWidth;

    public SwipeMenuItem(Context context) {
        mContext = context;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    /**
     * In sp.
     */
    public void setTitleSize(int titleSize) {
        mTitleSize = titleSize;
    }

    public void setTitleColor(int titleColor) {
        mTitleColor = titleColor;
    }

    public void setIcon(int resId) {
        mIcon = mContext.getDrawable(resId);
    }

    public void setBackground(Drawable background) {
        mBackground = background;
    }

    public void setWidth(int width) {
        mWidth = width;
    }
}
