package com.garratec.widget.SwipeMenuListView;

/**
 * Fills the menu of a new row; menu.getViewType() tells which kind of row it is for.
 */
public interface SwipeMenuCreator {
    void create(SwipeMenu menu);
}
