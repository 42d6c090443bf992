package com.garratec.widget.calendarview;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Map;

/**
 * A month calendar. A swipe to the left shows the next month, to the right the previous one; each
 * shown month selects a day of its own (today in the current month, else the 1st), so the
 * selection listener hears of every month that comes into view, starting with today when it is
 * set. Days after today are out of range. showYearSelectLayout() lays the twelve months of a
 * year over the page; a swipe there changes the year and a tap on a month shows that month.
 */
public class CalendarView extends FrameLayout {

    public interface OnCalendarSelectListener {
        void onCalendarOutOfRange(Calendar calendar);

        void onCalendarSelect(Calendar calendar, boolean isClick);
    }

    public interface OnYearChangeListener {
        void onYearChange(int year);
    }

    // The month shown and the day selected, read by the month view
    int mShowYear;
    int mShowMonth;
    Calendar mSelected;
    Map<String, Calendar> mSchemes;

    private MonthView mMonthView;
    private final LinearLayout mYearLayout;
    private final TextView[] mMonthTexts = new TextView[12];
    private int mYearLayoutYear;
    private OnCalendarSelectListener mOnCalendarSelectListener;
    private OnYearChangeListener mOnYearChangeListener;
    private final int mTouchSlop;
    private float mDownX;
    private float mDownY;

    public CalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mSelected = today();
        mShowYear = mSelected.getYear();
        mShowMonth = mSelected.getMonth();

        mYearLayout = new LinearLayout(context);
        mYearLayout.setOrientation(LinearLayout.VERTICAL);
        mYearLayout.setBackgroundColor(Color.WHITE);
        for (int row = 0; row < 4; row++) {
            LinearLayout line = new LinearLayout(context);
            for (int col = 0; col < 3; col++) {
                final int month = row * 3 + col + 1;
                TextView tv = new TextView(context);
                tv.setGravity(Gravity.CENTER);
                tv.setTextSize(18);
                tv.setText(month + "月");
                tv.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        scrollToMonth(mYearLayoutYear, month);
                    }
                });
                mMonthTexts[month - 1] = tv;
                line.addView(tv, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
            }
            mYearLayout.addView(line, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        }
        mYearLayout.setVisibility(View.GONE);
        addView(mYearLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    static Calendar today() {
        java.util.Calendar now = java.util.Calendar.getInstance();
        return new Calendar(now.get(java.util.Calendar.YEAR), now.get(java.util.Calendar.MONTH) + 1,
                now.get(java.util.Calendar.DAY_OF_MONTH));
    }

    /**
     * The class of the month page, a MonthView with a public (Context) constructor.
     */
    public void setMonthView(Class<?> cls) {
        MonthView monthView;
        try {
            monthView = (MonthView) cls.getConstructor(Context.class).newInstance(getContext());
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Not a month view: " + cls, e);
        }
        if (mMonthView != null) {
            removeView(mMonthView);
        }
        mMonthView = monthView;
        monthView.mCalendarView = this;
        addView(monthView, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * Hears at once of the day selected now (today at first, not by a click).
     */
    public void setOnCalendarSelectListener(OnCalendarSelectListener l) {
        mOnCalendarSelectListener = l;
        if (l != null) {
            l.onCalendarSelect(mSelected, false);
        }
    }

    public void setOnYearChangeListener(OnYearChangeListener l) {
        mOnYearChangeListener = l;
    }

    /**
     * Days with marks, each under its Calendar.toString(). The whole map is kept.
     */
    public void setSchemeDate(Map<String, Calendar> schemes) {
        mSchemes = schemes;
        if (mMonthView != null) {
            mMonthView.invalidate();
        }
    }

    public int getCurYear() {
        return today().getYear();
    }

    public int getCurMonth() {
        return today().getMonth();
    }

    public int getCurDay() {
        return today().getDay();
    }

    /**
     * Shows the current month and selects today.
     */
    public void scrollToCurrent() {
        Calendar today = today();
        scrollToMonth(today.getYear(), today.getMonth());
    }

    private void scrollToMonth(int year, int month) {
        mYearLayout.setVisibility(View.GONE);
        if (mMonthView != null) {
            mMonthView.setVisibility(View.VISIBLE);
        }
        showMonth(year, month);
    }

    public void showYearSelectLayout(int year) {
        mYearLayoutYear = year;
        updateYearLayout();
        mYearLayout.setVisibility(View.VISIBLE);
        if (mMonthView != null) {
            mMonthView.setVisibility(View.INVISIBLE);
        }
    }

    private void updateYearLayout() {
        Calendar today = today();
        for (int i = 0; i < 12; i++) {
            boolean inRange = mYearLayoutYear < today.getYear()
                    || (mYearLayoutYear == today.getYear() && i + 1 <= today.getMonth());
            boolean shown = mYearLayoutYear == mShowYear && i + 1 == mShowMonth;
            mMonthTexts[i].setEnabled(inRange);
            mMonthTexts[i].setTextColor(!inRange ? Color.LTGRAY : shown ? Color.rgb(0x3F, 0x8C, 0xFF) : Color.DKGRAY);
        }
    }

    private void showMonth(int year, int month) {
        mShowYear = year;
        mShowMonth = month;
        Calendar today = today();
        boolean isCurrent = year == today.getYear() && month == today.getMonth();
        select(new Calendar(year, month, isCurrent ? today.getDay() : 1), false);
    }

    /**
     * Moves the shown month by the given count of months, never past the current month.
     */
    private void moveMonth(int count) {
        int months = mShowYear * 12 + mShowMonth - 1 + count;
        Calendar today = today();
        if (months > today.getYear() * 12 + today.getMonth() - 1) {
            return;
        }
        showMonth(months / 12, months % 12 + 1);
    }

    void select(Calendar day, boolean isClick) {
        if (day.toString().compareTo(today().toString()) > 0) {
            if (mOnCalendarSelectListener != null) {
                mOnCalendarSelectListener.onCalendarOutOfRange(day);
            }
            return;
        }
        mSelected = day;
        if (mMonthView != null) {
            mMonthView.invalidate();
        }
        if (mOnCalendarSelectListener != null) {
            mOnCalendarSelectListener.onCalendarSelect(day, isClick);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = Math.abs(ev.getX() - mDownX);
                return dx > mTouchSlop && dx > Math.abs(ev.getY() - mDownY);
        }
        return false;
    }

    /**
     * Gets the swipes: the month pages' own taps stay with them.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                break;
            case MotionEvent.ACTION_UP:
                float dx = ev.getX() - mDownX;
                if (Math.abs(dx) <= mTouchSlop || Math.abs(dx) <= Math.abs(ev.getY() - mDownY)) {
                    break;
                }
                int step = dx < 0 ? 1 : -1;
                if (mYearLayout.getVisibility() == View.VISIBLE) {
                    if (mYearLayoutYear + step <= getCurYear()) {
                        mYearLayoutYear += step;
                        updateYearLayout();
                        if (mOnYearChangeListener != null) {
                            mOnYearChangeListener.onYearChange(mYearLayoutYear);
                        }
                    }
                } else {
                    moveMonth(step);
                }
                break;
        }
        return true;
    }
}
