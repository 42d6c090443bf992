/*
 * Adds a hidden header at index 0 of a vertical layout and pulls it into view when a downward drag
 * starts on a list that is scrolled to its top. onInterceptTouchEvent records where the finger
 * went down and takes over the gesture only once a downward move passes the touch slop while
 * isListAtTop holds; onTouchEvent then moves the header by changing its top margin and settles on
 * release. The header stays shown while refreshing, and touches are passed on as usual until
 * finishRefreshing hides it again. With no listener set, the view never intercepts and never
 * pulls.
 */
package com.garratec.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A vertical layout around a list (its child in the layout file) that refreshes when the list,
 * scrolled to its top, is pulled down. The header tells when the last refresh ended; that time is
 * kept by the listener, and finishRefreshing() hands it the new one.
 */
public class RefreshableView extends LinearLayout {

    /**
     * The listener owns the last refresh time; this view only reads it at the start of a pull and
     * writes it in finishRefreshing.
     */
    public interface PullToRefreshListener {
        void onRefresh();

        long getLastRefreshTime();

        void setLastRefreshTime(long lastRefreshTime);
    }

    private static final int STATUS_NONE = 0;
    private static final int STATUS_PULL = 1;
    private static final int STATUS_RELEASE = 2;
    private static final int STATUS_REFRESHING = 3;

    private PullToRefreshListener mListener;
    private LinearLayout mHeader;
    private TextView mTipText;
    private TextView mUpdateText;
    private int mHeaderHeight;
    private int mStatus = STATUS_NONE;
    /**
     * -1 means no gesture is being tracked; it is reset on up and cancel.
     */
    private float mDownY = -1;
    /**
     * The distance a move must exceed before it counts as a pull rather than a tap.
     */
    private int mTouchSlop;

    public RefreshableView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // 60 dp rounded to pixels, for example 120 px at density 2.
        mHeaderHeight = (int) (60 * getResources().getDisplayMetrics().density + 0.5f);

        mHeader = new LinearLayout(context);
        mHeader.setOrientation(VERTICAL);
        mHeader.setGravity(Gravity.CENTER);
        mTipText = new TextView(context);
        mTipText.setTextColor(Color.DKGRAY);
        mHeader.addView(mTipText);
        mUpdateText = new TextView(context);
        mUpdateText.setTextColor(Color.GRAY);
        mUpdateText.setTextSize(12);
        mHeader.addView(mUpdateText);
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, mHeaderHeight);
        // A negative top margin equal to the header's height places it just above the visible
        // area.
        lp.topMargin = -mHeaderHeight;
        addView(mHeader, 0, lp);
    }

    public void setOnRefreshListener(PullToRefreshListener listener) {
        mListener = listener;
    }

    /**
     * Ends the refresh, hides the header and makes now the last refresh time.
     */
    public void finishRefreshing() {
        // Runs even when no refresh is in progress, and then still records the current time as the
        // last refresh.
        mStatus = STATUS_NONE;
        setHeaderTop(-mHeaderHeight);
        if (mListener != null) {
            mListener.setLastRefreshTime(System.currentTimeMillis());
        }
    }

    /**
     * A pull starts only when the list shows its first row from the top.
     */
    private boolean isListAtTop() {
        // Only the first AbsListView child is checked.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof AbsListView) {
                AbsListView list = (AbsListView) child;
                View first = list.getChildAt(0);
                // An empty list counts as at the top; otherwise row 0 must be visible and its top
                // must be no higher than the list's top padding.
                return first == null
                        || (list.getFirstVisiblePosition() == 0 && first.getTop() >= list.getPaddingTop());
            }
        }
        // With no list child, any downward drag may pull.
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While refreshing, every gesture is left to the children.
        if (mListener == null || mStatus == STATUS_REFRESHING) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = ev.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Only a downward drag past the slop on a list at its top is taken, so upward
                // drags and drags on a scrolled list stay with the list.
                return mDownY >= 0 && ev.getRawY() - mDownY > mTouchSlop && isListAtTop();
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Falls back to default handling when no pull can be in progress.
        if (mListener == null || mStatus == STATUS_REFRESHING || mDownY < 0) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                if (mStatus == STATUS_NONE) {
                    // The time text is set only on the first move of a pull, when the status is
                    // still none.
                    long last = mListener.getLastRefreshTime();
                    mUpdateText.setText(last <= 0 ? "暂未更新过" : "上次更新于"
                            + new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date(last)));
                }
                // The header follows half the finger's travel: with a 120 px header, a 200 px drag
                // gives 100 - 120 = -20 (pull) and a 240 px drag gives 0 (release). The max clamp
                // keeps an upward drag from moving it higher than hidden.
                int top = Math.max(-mHeaderHeight, (int) (ev.getRawY() - mDownY) / 2 - mHeaderHeight);
                setHeaderTop(top);
                mStatus = top >= 0 ? STATUS_RELEASE : STATUS_PULL;
                mTipText.setText(mStatus == STATUS_RELEASE ? "释放立即刷新" : "下拉可以刷新");
                return true;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mDownY = -1;
                // Only a pull that reached the release threshold starts a refresh; anything
                // shorter hides the header again.
                if (mStatus == STATUS_RELEASE) {
                    mStatus = STATUS_REFRESHING;
                    setHeaderTop(0);
                    mTipText.setText("正在刷新...");
                    mListener.onRefresh();
                } else {
                    mStatus = STATUS_NONE;
                    setHeaderTop(-mHeaderHeight);
                }
                return true;
        }
        // Other actions of a tracked gesture are consumed so the list does not get them.
        return true;
    }

    private void setHeaderTop(int top) {
        LayoutParams lp = (LayoutParams) mHeader.getLayoutParams();
        // Setting the params again requests a layout, which moves the list down along with the
        // header.
        lp.topMargin = top;
        mHeader.setLayoutParams(lp);
    }
}
