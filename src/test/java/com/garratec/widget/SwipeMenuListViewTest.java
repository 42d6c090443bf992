package com.garratec.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.garratec.widget.SwipeMenuListView.SwipeMenu;
import com.garratec.widget.SwipeMenuListView.SwipeMenuItem;
import com.garratec.widget.SwipeMenuListView.SwipeMenuListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SwipeMenuListViewTest {

    private static final int ROW_HEIGHT = 100;
    private final List<String> mClicks = new ArrayList<>();

    /**
     * Rows of two view types, as FragmentMonitor's: type 1 ("info") rows get no menu.
     */
    private static class Adapter extends ArrayAdapter<String> {
        Adapter(Activity activity) {
            super(activity, 0, new ArrayList<>(Arrays.asList("car 0", "car 1", "info 2", "car 3")));
        }

        @Override
        public int getItemViewType(int position) {
            return getItem(position).startsWith("info") ? 1 : 0;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView tv = convertView != null ? (TextView) convertView : new TextView(getContext());
            tv.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ROW_HEIGHT));
            tv.setText(getItem(position));
            return tv;
        }
    }

    @Test
    public void tapOnARevealedItemGivesTheRowPositionAndItemIndex() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SwipeMenuListView list = new SwipeMenuListView(activity, null);
        // As FragmentMonitor builds its menu: "追车" 100 px wide, then a delete item 75 px wide.
        list.setMenuCreator(menu -> {
            if (menu.getViewType() == 0) {
                SwipeMenuItem item = new SwipeMenuItem(activity);
                item.setBackground(new ColorDrawable(Color.GRAY));
                item.setWidth(100);
                item.setTitle("追车");
                menu.addMenuItem(item);
                item = new SwipeMenuItem(activity);
                item.setBackground(new ColorDrawable(Color.RED));
                item.setWidth(75);
                item.setTitle("删除");
                menu.addMenuItem(item);
            }
        });
        list.setOnMenuItemClickListener((int position, SwipeMenu menu, int index) ->
                mClicks.add(position + ":" + index));
        list.setOnItemClickListener((parent, view, position, id) ->
                mClicks.add("row " + parent.getAdapter().getItem(position)));
        Adapter adapter = new Adapter(activity);
        list.setAdapter(adapter);
        activity.setContentView(list);
        shadowOf(Looper.getMainLooper()).idle();
        int width = list.getWidth();
        float row1 = ROW_HEIGHT * 1.5f;

        // Swiping row 1 left opens its menu; the rightmost item is the second one added.
        Touch.swipe(list, width - 20, row1, width - 260, row1);
        Touch.tap(list, width - 30, row1);
        assertEquals(Arrays.asList("1:1"), mClicks);

        // The tap closed the menu: the same spot now clicks the row itself.
        Touch.tap(list, width - 30, row1);
        assertEquals("row car 1", mClicks.get(1));

        // Row 3, swiped open again, gives the first item at its place.
        float row3 = ROW_HEIGHT * 3.5f;
        Touch.swipe(list, width - 20, row3, width - 260, row3);
        Touch.tap(list, width - 175 + 30, row3);
        assertEquals("3:0", mClicks.get(2));

        // A row with an empty menu does not open.
        float row2 = ROW_HEIGHT * 2.5f;
        Touch.swipe(list, width - 20, row2, width - 260, row2);
        Touch.tap(list, width - 30, row2);
        assertEquals("row info 2", mClicks.get(3));
        assertEquals(4, mClicks.size());
    }
}
