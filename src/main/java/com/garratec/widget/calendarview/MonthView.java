/*
 * Draws the page of the month that its CalendarView shows, reading that view's mShowYear,
 * mShowMonth, mSelected and mSchemes on each draw. The days are laid out in a grid of seven
 * columns and six rows under the weekday bar, and each cell is handed to the subclass through
 * onDrawDay. A tap that stays within the touch slop is mapped back to its cell's day and passed to
 * CalendarView.select(). Until setMonthView() links the page to its CalendarView, drawing does
 * nothing and taps are ignored.
 */
package com.garratec.widget.calendarview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.GregorianCalendar;

/**
 * The page of one month in a CalendarView: a row of weekdays (Sunday first) over six rows of
 * days. It lays the days out and turns a tap into a selection; a subclass, named to
 * CalendarView.setMonthView() and built with its (Context) constructor, draws each day.
 */
public abstract class MonthView extends View {

    private static final String[] WEEK_DAYS = {"日", "一", "二", "三", "四", "五", "六"};

    /**
     * Set by CalendarView.setMonthView() after construction, so it is null inside the constructor
     * and until then.
     */
    CalendarView mCalendarView;
    private final Paint mWeekPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int mWeekBarHeight;
    private final int mTouchSlop;
    private float mDownX;
    private float mDownY;

    public MonthView(Context context) {
        super(context);
        mWeekBarHeight = dp2px(30);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mWeekPaint.setColor(Color.GRAY);
        mWeekPaint.setTextSize(dp2px(13));
        mWeekPaint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * Draws one day into its cell. The day carries its schemes when the owner gave it any.
     * Days after today are out of range and cannot be selected.
     */
    protected abstract void onDrawDay(Canvas canvas, Calendar day, Rect cell,
                                      boolean isSelected, boolean isToday, boolean isInRange);

    /**
     * Adding 0.5 before the cast rounds to the nearest pixel; at density 2.75, 30 dp gives 82.5 +
     * 0.5 = 83 px.
     */
    protected int dp2px(float dp) {
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // The width is taken as given; the wanted height is the weekday bar plus six 56 dp rows,
        // e.g. 60 + 672 = 732 px at density 2, and the parent's spec may cap it.
        setMeasuredDimension(width, resolveSize(mWeekBarHeight + 6 * dp2px(56), heightMeasureSpec));
    }

    private int cellWidth() {
        // Integer division leaves the remainder unused at the right edge, e.g. a width of 1080
        // gives cells of 154 px and 2 spare pixels.
        return getWidth() / 7;
    }

    private int cellHeight() {
        // There are always six rows, even for a month that fills only four or five of them.
        return (getHeight() - mWeekBarHeight) / 6;
    }

    /**
     * Empty cells before the first day of the shown month.
     */
    private int firstDayOffset() {
        // The month is stored 1 to 12, so one is subtracted for GregorianCalendar; DAY_OF_WEEK
        // runs from 1 (Sunday) to 7, so a month that starts on a Wednesday gives 3 empty cells.
        return new GregorianCalendar(mCalendarView.mShowYear, mCalendarView.mShowMonth - 1, 1)
                .get(java.util.Calendar.DAY_OF_WEEK) - 1;
    }

    private int daysOfMonth() {
        // getActualMaximum respects the month's length and leap years, giving 28 to 31.
        return new GregorianCalendar(mCalendarView.mShowYear, mCalendarView.mShowMonth - 1, 1)
                .getActualMaximum(java.util.Calendar.DAY_OF_MONTH);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mCalendarView == null) {
            return;
        }
        int cw = cellWidth();
        int ch = cellHeight();
        // Ascent is negative, so this baseline centres the weekday text vertically in the bar.
        float textY = (mWeekBarHeight - mWeekPaint.ascent() - mWeekPaint.descent()) / 2;
        for (int i = 0; i < 7; i++) {
            canvas.drawText(WEEK_DAYS[i], cw * i + cw / 2f, textY, mWeekPaint);
        }

        int year = mCalendarView.mShowYear;
        int month = mCalendarView.mShowMonth;
        Calendar today = CalendarView.today();
        Calendar selected = mCalendarView.mSelected;
        int offset = firstDayOffset();
        Rect cell = new Rect();
        for (int day = 1; day <= daysOfMonth(); day++) {
            // With an offset of 3, day 1 has index 3 (column 3, row 0) and day 5 has index 7
            // (column 0, row 1); the largest index is 6 + 30 = 36, which fits in six rows.
            int index = offset + day - 1;
            int left = (index % 7) * cw;
            int top = mWeekBarHeight + (index / 7) * ch;
            cell.set(left, top, left + cw, top + ch);
            Calendar c = new Calendar(year, month, day);
            String key = c.toString();
            // When the owner's map holds a Calendar under this day's key, that object is drawn in
            // place of the fresh one, so its schemes reach onDrawDay.
            Calendar scheme = mCalendarView.mSchemes == null ? null : mCalendarView.mSchemes.get(key);
            // The keys are zero-padded yyyyMMdd strings, so for four-digit years their string
            // order is date order; this makes days up to and including today in range.
            onDrawDay(canvas, scheme != null ? scheme : c, cell, key.equals(selected.toString()),
                    key.equals(today.toString()), key.compareTo(today.toString()) <= 0);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                // Claiming the down event is what lets this view receive the matching up event.
                return true;

            case MotionEvent.ACTION_UP:
                // The touch counts as a tap only if neither axis moved beyond the slop and it did
                // not end in the weekday bar; anything else is consumed without effect.
                if (mCalendarView == null || Math.abs(ev.getX() - mDownX) > mTouchSlop
                        || Math.abs(ev.getY() - mDownY) > mTouchSlop || ev.getY() < mWeekBarHeight) {
                    return true;
                }
                // Taps in the unused right-edge pixels would give column 7, so the column is
                // clamped to 6.
                int col = Math.min(6, (int) (ev.getX() / cellWidth()));
                int row = (int) ((ev.getY() - mWeekBarHeight) / cellHeight());
                // This inverts the layout above: with an offset of 3, row 1 and column 0 give 7 -
                // 3 + 1 = day 5; empty cells before the 1st or after the last day fall outside the
                // month and are ignored.
                int day = row * 7 + col - firstDayOffset() + 1;
                if (day >= 1 && day <= daysOfMonth()) {
                    // select() reports a day after today as out of range and does not select it.
                    mCalendarView.select(new Calendar(mCalendarView.mShowYear, mCalendarView.mShowMonth, day), true);
                }
                return true;
        }
        return true;
    }
}
