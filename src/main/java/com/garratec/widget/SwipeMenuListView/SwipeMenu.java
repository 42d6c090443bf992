package com.garratec.widget.SwipeMenuListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The items a row shows when it is swiped open, in the order they are added. A menu with no item
 * keeps its row from opening.
 */
public class SwipeMenu {

    private final int mViewType;
    final List<SwipeMenuItem> mItems = new ArrayList<>();

    SwipeMenu(int viewType) {
        mViewType = viewType;
    }

    /**
     * The adapter's view type of the row this menu belongs to.
     */
    public int getViewType() {
        return mViewType;
    }

    public void addMenuItem(SwipeMenuItem item) {
        mItems.add(item);
    }
}
