package com.garratec.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A ListView that refreshes when pulled down at the top and asks for the next page when its end
 * comes into view. The header and the footer are list header and footer views, so
 * getAdapter().getItem() gives null for them.
 *
 * The owner calls onRefreshComplete() or onLoadComplete() when a fetch ends, and setResultSize()
 * with the number of rows it returned: a page shorter than the page size means there is no more
 * data, and no further onLoad() is asked for until a full page is reported again.
 */
public class AutoListView extends ListView implements AbsListView.OnScrollListener {

    public interface OnRefreshListener {
        void onRefresh();
    }

    public interface OnLoadListener {
        void onLoad();
    }

    // Pull states of the header
    private static final int PULL_NONE = 0;
    private static final int PULL_DOWN = 1;     // pulled, releasing does nothing yet
    private static final int PULL_RELEASE = 2;  // pulled far enough, releasing refreshes
    private static final int PULL_REFRESHING = 3;

    /**
     * The "load more" row at the end of the list. The owners hide it until their first search.
     */
    public View footer;

    private LinearLayout mHeader;
    private TextView mHeaderTip;
    private ProgressBar mHeaderProgress;
    private TextView mFooterTip;
    private ProgressBar mFooterProgress;
    private int mHeaderHeight;

    private OnRefreshListener mOnRefreshListener;
    private OnLoadListener mOnLoadListener;
    private int mPageSize = 10;
    private int mPullState = PULL_NONE;
    private boolean mIsLoading = false;
    // True when the last fetch returned less than a page, so there is nothing more to load
    private boolean mIsLoadFull = false;
    private float mStartY = -1;

    public AutoListView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mHeaderHeight = dp2px(50);
        mHeader = new LinearLayout(context);
        mHeader.setGravity(Gravity.CENTER);
        mHeaderProgress = new ProgressBar(context);
        mHeaderProgress.setVisibility(View.GONE);
        mHeader.addView(mHeaderProgress, new LinearLayout.LayoutParams(dp2px(24), dp2px(24)));
        mHeaderTip = newTip(context, "下拉刷新");
        mHeader.addView(mHeaderTip, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, mHeaderHeight));
        setHeaderTop(-mHeaderHeight);
        addHeaderView(mHeader, null, false);

        LinearLayout footerLayout = new LinearLayout(context);
        footerLayout.setGravity(Gravity.CENTER);
        mFooterProgress = new ProgressBar(context);
        mFooterProgress.setVisibility(View.GONE);
        footerLayout.addView(mFooterProgress, new LinearLayout.LayoutParams(dp2px(24), dp2px(24)));
        mFooterTip = newTip(context, "加载更多...");
        footerLayout.addView(mFooterTip, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, dp2px(45)));
        footer = footerLayout;
        addFooterView(footer, null, false);

        super.setOnScrollListener(this);
    }

    public void setPageSize(int pageSize) {
        mPageSize = pageSize;
    }

    public void setOnRefreshListener(OnRefreshListener l) {
        mOnRefreshListener = l;
    }

    public void setOnLoadListener(OnLoadListener l) {
        mOnLoadListener = l;
    }

    /**
     * Ends the refresh shown by the header. Also called after loads that no pull started.
     */
    public void onRefreshComplete() {
        mPullState = PULL_NONE;
        mHeaderProgress.setVisibility(View.GONE);
        mHeaderTip.setText("下拉刷新");
        setHeaderTop(-mHeaderHeight);
    }

    public void onLoadComplete() {
        mIsLoading = false;
    }

    /**
     * Rows returned by the last fetch. Fewer than a page means every row is loaded.
     */
    public void setResultSize(int resultSize) {
        mIsLoadFull = resultSize < mPageSize;
        mFooterProgress.setVisibility(View.GONE);
        mFooterTip.setText(mIsLoadFull ? "没有更多数据了" : "加载更多...");
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    /**
     * Asks for the next page as soon as the footer is in view and a full page came last.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        int dataCount = totalItemCount - getHeaderViewsCount() - getFooterViewsCount();
        if (mOnLoadListener == null || mIsLoading || mIsLoadFull || mPullState == PULL_REFRESHING
                || dataCount <= 0 || footer.getVisibility() != View.VISIBLE
                || firstVisibleItem + visibleItemCount < totalItemCount) {
            return;
        }
        mIsLoading = true;
        mFooterProgress.setVisibility(View.VISIBLE);
        mFooterTip.setText("正在加载...");
        mOnLoadListener.onLoad();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mStartY = getFirstVisiblePosition() == 0 ? ev.getY() : -1;
                break;

            case MotionEvent.ACTION_MOVE:
                if (mOnRefreshListener == null || mPullState == PULL_REFRESHING || mIsLoading) {
                    break;
                }
                if (mStartY < 0) {
                    // The top came into view while scrolling, so the pull starts here.
                    if (getFirstVisiblePosition() == 0) {
                        mStartY = ev.getY();
                    }
                    break;
                }
                int top = (int) (ev.getY() - mStartY) / 2 - mHeaderHeight;
                if (top <= -mHeaderHeight) {
                    if (mPullState != PULL_NONE) {
                        onRefreshComplete();
                    }
                    break;
                }
                setHeaderTop(top);
                mPullState = top >= 0 ? PULL_RELEASE : PULL_DOWN;
                mHeaderTip.setText(mPullState == PULL_RELEASE ? "释放立即刷新" : "下拉刷新");
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mStartY = -1;
                if (mPullState == PULL_RELEASE) {
                    mPullState = PULL_REFRESHING;
                    setHeaderTop(0);
                    mHeaderProgress.setVisibility(View.VISIBLE);
                    mHeaderTip.setText("正在刷新...");
                    mOnRefreshListener.onRefresh();
                } else if (mPullState == PULL_DOWN) {
                    onRefreshComplete();
                }
                break;
        }
        return super.onTouchEvent(ev);
    }

    private void setHeaderTop(int top) {
        mHeader.setPadding(0, top, 0, 0);
    }

    private TextView newTip(Context context, String text) {
        TextView tv = new TextView(context);
        tv.setGravity(Gravity.CENTER);
        tv.setTextColor(Color.GRAY);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        tv.setText(text);
        return tv;
    }

    private int dp2px(float dp) {
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }
}
