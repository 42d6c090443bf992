/*
 * Wraps each row the owner's adapter makes in a MenuRow, which lays the row's menu just off its
 * right edge and slides both left by an offset. touchDown finds the MenuRow under the finger and
 * closes any other open row. Once a move is mostly horizontal and past the touch slop, the gesture
 * is taken from the list's own scrolling and clicks, and the row follows the finger. On release
 * the row opens fully or closes. mOpenRow tracks the one open row; a menu-item click, a touch
 * elsewhere or reuse of that row's view by getView clears it.
 */
package com.garratec.widget.SwipeMenuListView;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

/**
 * A ListView whose rows, swiped to the left, reveal the menu that the SwipeMenuCreator built for
 * them. A tap on a menu item closes the row and calls the listener with the row's adapter
 * position and the item's index in the menu. The owner's adapter is wrapped: getAdapter()
 * still gives its items and view types, and its change notices reach the list.
 */
public class SwipeMenuListView extends ListView {

    public interface OnMenuItemClickListener {
        void onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    /**
     * Called only when getView makes a new MenuRow, so a creator set later does not affect rows
     * already made.
     */
    private SwipeMenuCreator mMenuCreator;
    private OnMenuItemClickListener mOnMenuItemClickListener;
    private final int mTouchSlop;
    private float mDownX;
    private float mDownY;
    /**
     * Null when the touch started on a header, a footer or an empty area.
     */
    private MenuRow mTouchRow;  // row under the finger
    private MenuRow mOpenRow;   // row whose menu is open
    /**
     * The touched row's offset at the down event, so a drag on an open row continues from where it
     * is.
     */
    private int mStartOffset;
    private boolean mSwiping = false;

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setMenuCreator(SwipeMenuCreator menuCreator) {
        mMenuCreator = menuCreator;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener l) {
        mOnMenuItemClickListener = l;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // A null adapter is passed on as null instead of being wrapped.
        super.setAdapter(adapter == null ? null : new MenuAdapter(adapter));
    }

    private void touchDown(MotionEvent ev) {
        mDownX = ev.getX();
        mDownY = ev.getY();
        mSwiping = false;
        int position = pointToPosition((int) mDownX, (int) mDownY);
        // pointToPosition gives an adapter position, and subtracting the first visible position
        // turns it into a child index.
        View v = position == INVALID_POSITION ? null : getChildAt(position - getFirstVisiblePosition());
        mTouchRow = v instanceof MenuRow ? (MenuRow) v : null;
        // A touch anywhere else closes the open menu.
        if (mOpenRow != null && mOpenRow != mTouchRow) {
            mOpenRow.setOffset(0);
            mOpenRow = null;
        }
        mStartOffset = mTouchRow == null ? 0 : mTouchRow.mOffset;
    }

    /**
     * For example, with a slop of 8 px, a move of 30 px across and 10 px down is a swipe, while 30
     * px across and 40 px down is not. A row whose menu has no width never swipes.
     */
    private boolean isSwipe(MotionEvent ev) {
        float dx = Math.abs(ev.getX() - mDownX);
        return mTouchRow != null && mTouchRow.mMenuWidth > 0
                && dx > mTouchSlop && dx > Math.abs(ev.getY() - mDownY);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Also sees the gestures that start on a menu item of an open row.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // Runs here as well as in onTouchEvent; when both see the same down, the second call
            // finds the same row and offset and changes nothing.
            touchDown(ev);
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && isSwipe(ev)) {
            // Intercepting cancels the child that had the touch, and the following moves reach
            // onTouchEvent, which starts the swipe.
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touchDown(ev);
                break;

            case MotionEvent.ACTION_MOVE:
                if (!mSwiping && isSwipe(ev)) {
                    mSwiping = true;
                    // Keeps any scrolling parent from taking the gesture once the row is being
                    // dragged.
                    getParent().requestDisallowInterceptTouchEvent(true);
                    // The list itself neither scrolls nor clicks for this gesture.
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    // Sending the list a cancel ends any scroll or pending click it started for
                    // this gesture.
                    super.onTouchEvent(cancel);
                    cancel.recycle();
                }
                if (mSwiping) {
                    // Dragging left raises the offset: an open 200 px menu dragged 80 px to the
                    // right goes to 120; setOffset clamps the result to between 0 and the menu's
                    // width.
                    mTouchRow.setOffset((int) (mStartOffset + mDownX - ev.getX()));
                    return true;
                }
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mSwiping) {
                    mSwiping = false;
                    // Released past half the menu it opens, else it closes.
                    boolean open = mTouchRow.mOffset > mTouchRow.mMenuWidth / 2;
                    mTouchRow.setOffset(open ? mTouchRow.mMenuWidth : 0);
                    mOpenRow = open ? mTouchRow : null;
                    // Consuming the up keeps the list from treating the swipe as a click.
                    return true;
                }
                break;
        }
        // Gestures that never became a swipe are handled by the list as usual.
        return super.onTouchEvent(ev);
    }

    /**
     * A row: the owner's view, with the menu laid out just past its right edge. Swiping moves
     * both to the left by the offset.
     */
    private class MenuRow extends ViewGroup {
        private final SwipeMenu mMenu;
        private final LinearLayout mMenuView;
        private final int mMenuWidth;
        private View mContent;
        /**
         * Updated on every getView, so a click reports the row's current adapter position even
         * after the view has been reused.
         */
        private int mPosition;
        private int mOffset = 0;

        /**
         * Builds one TextView per menu item in adding order; the menu width is the sum of the item
         * widths, so an empty menu has width 0.
         */
        MenuRow(Context context, SwipeMenu menu) {
            super(context);
            mMenu = menu;
            mMenuView = new LinearLayout(context);
            int width = 0;
            for (int i = 0; i < menu.mItems.size(); i++) {
                SwipeMenuItem item = menu.mItems.get(i);
                TextView tv = new TextView(context);
                tv.setGravity(Gravity.CENTER);
                tv.setText(item.mTitle);
                tv.setTextSize(item.mTitleSize);
                tv.setTextColor(item.mTitleColor);
                // The icon is drawn above the title.
                tv.setCompoundDrawablesWithIntrinsicBounds(null, item.mIcon, null, null);
                tv.setBackground(item.mBackground);
                final int index = i;
                tv.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The click closes its own row and clears the open-row mark before the
                        // listener runs.
                        setOffset(0);
                        mOpenRow = null;
                        if (mOnMenuItemClickListener != null) {
                            mOnMenuItemClickListener.onMenuItemClick(mPosition, mMenu, index);
                        }
                    }
                });
                // Widths are in pixels; an item with width 0 takes no space and can't be tapped.
                mMenuView.addView(tv, new LinearLayout.LayoutParams(item.mWidth, LayoutParams.MATCH_PARENT));
                width += item.mWidth;
            }
            mMenuWidth = width;
            addView(mMenuView);
        }

        /**
         * Inserted at index 0 so the menu stays after the content; the width is forced to fill the
         * row, and the height comes from the content's own params or wraps when it has none.
         */
        void setContent(View content) {
            if (mContent != null) {
                removeView(mContent);
            }
            mContent = content;
            LayoutParams lp = content.getLayoutParams();
            addView(content, 0, new LayoutParams(LayoutParams.MATCH_PARENT,
                    lp == null ? LayoutParams.WRAP_CONTENT : lp.height));
        }

        /**
         * Translation moves what is drawn without re-layout, so the row keeps its size while it
         * slides.
         */
        void setOffset(int offset) {
            mOffset = Math.max(0, Math.min(offset, mMenuWidth));
            mContent.setTranslationX(-mOffset);
            mMenuView.setTranslationX(-mOffset);
        }

        /**
         * The row is as tall as its content, and the menu is measured to exactly that height and
         * to the sum of its item widths.
         */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            measureChild(mContent, widthMeasureSpec, heightMeasureSpec);
            int height = mContent.getMeasuredHeight();
            mMenuView.measure(MeasureSpec.makeMeasureSpec(mMenuWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            setMeasuredDimension(resolveSize(mContent.getMeasuredWidth(), widthMeasureSpec), height);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            // The menu is laid out past the right edge: in a 1080 px row, a 300 px menu sits at
            // 1080 to 1380, and an offset of 300 moves it to 780 to 1080.
            int width = r - l;
            mContent.layout(0, 0, width, mContent.getMeasuredHeight());
            mMenuView.layout(width, 0, width + mMenuWidth, b - t);
        }
    }

    /**
     * Hands the owner's rows out inside MenuRows; everything else is the owner's adapter's.
     */
    private class MenuAdapter implements ListAdapter {
        private final ListAdapter mAdapter;

        MenuAdapter(ListAdapter adapter) {
            mAdapter = adapter;
        }

        /**
         * A reused MenuRow keeps its menu, and its content is offered to the owner's adapter as
         * the view to reuse.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MenuRow row;
            if (convertView instanceof MenuRow) {
                row = (MenuRow) convertView;
                View content = mAdapter.getView(position, row.mContent, parent);
                // The content is replaced only when the owner's adapter returned a different view.
                if (content != row.mContent) {
                    row.setContent(content);
                }
            } else {
                // The menu is built once for each new row, for that row's view type.
                SwipeMenu menu = new SwipeMenu(mAdapter.getItemViewType(position));
                if (mMenuCreator != null) {
                    mMenuCreator.create(menu);
                }
                row = new MenuRow(getContext(), menu);
                row.setContent(mAdapter.getView(position, null, parent));
            }
            row.mPosition = position;
            // A reused view may have been open for another position, so it is closed and the open
            // mark cleared.
            row.setOffset(0);
            if (row == mOpenRow) {
                mOpenRow = null;
            }
            // Mirrors the content's visibility, so a row hidden by the owner's adapter hides its
            // menu too.
            row.setVisibility(row.mContent.getVisibility());
            return row;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return mAdapter.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            return mAdapter.isEnabled(position);
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            // Observers are registered on the owner's adapter itself, so its notifyDataSetChanged
            // reaches the list without this wrapper relaying it.
            mAdapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            mAdapter.unregisterDataSetObserver(observer);
        }

        @Override
        public int getCount() {
            return mAdapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return mAdapter.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return mAdapter.getItemId(position);
        }

        @Override
        public boolean hasStableIds() {
            return mAdapter.hasStableIds();
        }

        @Override
        public int getItemViewType(int position) {
            // The owner's view types are kept so the list recycles rows by type, and each reused
            // MenuRow then carries a menu built for that same type.
            return mAdapter.getItemViewType(position);
        }

        @Override
        public int getViewTypeCount() {
            return mAdapter.getViewTypeCount();
        }

        @Override
        public boolean isEmpty() {
            return mAdapter.isEmpty();
        }
    }
}
