/*
 * Holds a fixed array of items for a wheel picker and gives their count, each item's display text,
 * and a text size converted from sp to pixels using the context's display metrics.
 */
package com.garratec.widget.wheel.adapters;

import android.content.Context;
import android.util.TypedValue;

/**
 * The items of a WheelView: an array, each shown by its toString().
 */
public class ArrayWheelAdapter<T> {

    private final Context mContext;
    private final T[] mItems;
    private int mTextSize = 24;

    public ArrayWheelAdapter(Context context, T[] items) {
        mContext = context;
        mItems = items;
    }

    /**
     * In sp.
     */
    public void setTextSize(int textSize) {
        mTextSize = textSize;
    }

    public float getTextSizePx() {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, mTextSize,
                mContext.getResources().getDisplayMetrics());
    }

    public int getItemsCount() {
        return mItems.length;
    }

    public String getItemText(int index) {
        T item = mItems[index];
        // A null slot shows as an empty string, and an index outside the array throws.
        return item == null ? "" : item.toString();
    }
}
