package com.garratec.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import com.garratec.widget.calendarview.Calendar;
import com.garratec.widget.calendarview.CalendarView;
import com.garratec.widget.calendarview.progress.ProgressMonthView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class CalendarViewTest {

    private final List<String> mEvents = new ArrayList<>();

    private static String key(java.util.Calendar c) {
        return String.format(Locale.US, "%04d%02d%02d", c.get(java.util.Calendar.YEAR),
                c.get(java.util.Calendar.MONTH) + 1, c.get(java.util.Calendar.DAY_OF_MONTH));
    }

    private String last() {
        return mEvents.get(mEvents.size() - 1);
    }

    @Test
    public void selectsTodayFirstThenADayOfEachMonthShown() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Built as DailyMileageActivity builds it.
        CalendarView calendarView = new CalendarView(activity, null);
        calendarView.setMonthView(ProgressMonthView.class);
        activity.setContentView(calendarView);
        shadowOf(Looper.getMainLooper()).idle();
        calendarView.setOnCalendarSelectListener(new CalendarView.OnCalendarSelectListener() {
            @Override
            public void onCalendarOutOfRange(Calendar calendar) {
                mEvents.add("out " + calendar);
            }

            @Override
            public void onCalendarSelect(Calendar calendar, boolean isClick) {
                // The screen reads year, month and day, and loads the month "yyyyMM".
                String ym = calendar.getYear() + String.format(Locale.US, "%02d", calendar.getMonth());
                assertEquals(ym + String.format(Locale.US, "%02d", calendar.getDay()), calendar.toString());
                mEvents.add(calendar + (isClick ? " click" : ""));
            }
        });

        java.util.Calendar now = java.util.Calendar.getInstance();
        String today = key(now);
        assertEquals("today is selected as soon as the listener is set", today, last());

        // A swipe to the right shows the previous month and selects its 1st.
        int width = calendarView.getWidth();
        Touch.swipe(calendarView, width * 0.2f, 200, width * 0.8f, 200);
        java.util.Calendar prev = new GregorianCalendar(now.get(java.util.Calendar.YEAR),
                now.get(java.util.Calendar.MONTH) - 1, 1);
        assertEquals(key(prev), last());

        // A tap on the 15th of that month selects it as a click.
        View monthView = calendarView.getChildAt(0);
        int index = prev.get(java.util.Calendar.DAY_OF_WEEK) - 1 + 14;
        int weekBar = 30;
        float cellHeight = (monthView.getHeight() - weekBar) / 6f;
        Touch.tap(calendarView, (index % 7 + 0.5f) * width / 7f, weekBar + (index / 7 + 0.5f) * cellHeight);
        prev.set(java.util.Calendar.DAY_OF_MONTH, 15);
        assertEquals(key(prev) + " click", last());

        // Back to the current month (today again); no month after it can be shown.
        Touch.swipe(calendarView, width * 0.8f, 200, width * 0.2f, 200);
        assertEquals(today, last());
        int count = mEvents.size();
        Touch.swipe(calendarView, width * 0.8f, 200, width * 0.2f, 200);
        assertEquals(count, mEvents.size());

        // Two months back and then to the current one again.
        Touch.swipe(calendarView, width * 0.2f, 200, width * 0.8f, 200);
        Touch.swipe(calendarView, width * 0.2f, 200, width * 0.8f, 200);
        prev.add(java.util.Calendar.MONTH, -1);
        prev.set(java.util.Calendar.DAY_OF_MONTH, 1);
        assertEquals(key(prev), last());
        calendarView.scrollToCurrent();
        assertEquals(today, last());
    }
}
