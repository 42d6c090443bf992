package com.garratec.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AutoListViewTest {

    private final List<String> mRows = new ArrayList<>();
    private int mLoads = 0;

    /**
     * As FragmentCarAlarm's handler does after a fetch: end the state, add the rows, report their
     * count and notify the adapter.
     */
    private void deliver(AutoListView list, ArrayAdapter<String> adapter, int count, boolean refresh) {
        if (refresh) {
            list.onRefreshComplete();
            mRows.clear();
        } else {
            list.onLoadComplete();
        }
        for (int i = 0; i < count; i++) {
            mRows.add("row " + mRows.size());
        }
        list.setResultSize(count);
        adapter.notifyDataSetChanged();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String footerText(AutoListView list) {
        ViewGroup footer = (ViewGroup) list.footer;
        for (int i = 0; i < footer.getChildCount(); i++) {
            View child = footer.getChildAt(i);
            if (child instanceof TextView) {
                return ((TextView) child).getText().toString();
            }
        }
        return null;
    }

    @Test
    public void loadsNextPagesUntilOneComesBackShort() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AutoListView list = new AutoListView(activity, null);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, mRows);
        list.setPageSize(3);
        list.setAdapter(adapter);
        list.setOnLoadListener(() -> mLoads++);
        activity.setContentView(list);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("an empty list asks for nothing", 0, mLoads);

        // A full first page leaves the footer in view: the next page is asked for once.
        deliver(list, adapter, 3, true);
        assertEquals(1, mLoads);
        list.requestLayout();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("no second call while a page is loading", 1, mLoads);

        deliver(list, adapter, 3, false);
        assertEquals(2, mLoads);

        // A short page ends the loading for good.
        deliver(list, adapter, 1, false);
        assertEquals(2, mLoads);
        assertEquals("没有更多数据了", footerText(list));
        list.requestLayout();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, mLoads);
        assertEquals(7, adapter.getCount());
        // Header and footer rows give no item to the screens' click handlers.
        assertEquals(null, list.getAdapter().getItem(0));
        assertEquals("row 0", list.getAdapter().getItem(1));

        // A refresh that brings a full page again opens the loading again.
        deliver(list, adapter, 3, true);
        assertEquals(3, mLoads);
        assertEquals("正在加载...", footerText(list));
    }
}
