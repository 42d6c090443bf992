/*
 * Draws a column of the adapter's item texts centred on the current item, with two lines bounding
 * the middle slot and items fading towards the edges. A vertical drag builds up a pixel offset,
 * and the current item steps whenever the offset passes half an item height, so the offset stays
 * within about half an item. Releasing or cancelling the touch zeroes the offset, which leaves the
 * wheel resting on the item nearest the middle. Item height comes from the adapter's text size,
 * and it sizes both the measured height and the spacing of the rows.
 */
package com.garratec.widget.wheel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.garratec.widget.wheel.adapters.ArrayWheelAdapter;

/**
 * A picker that shows a few items of an adapter in a column, the current one in the middle between
 * two lines. Dragging up or down turns it item by item; on release it rests on the item nearest
 * the middle.
 */
public class WheelView extends View {

    private ArrayWheelAdapter<?> mAdapter;
    private int mVisibleItems = 5;
    private int mCurrentItem = 0;
    // How far the items are dragged from resting on the current one, in px
    private float mScrollOffset = 0;
    /**
     * The Y of the previous touch event, so each move adds only the distance since the last one.
     */
    private float mLastY;
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mLinePaint = new Paint();

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mLinePaint.setColor(Color.rgb(0x3F, 0x8C, 0xFF));
        mLinePaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    public void setVisibleItems(int count) {
        mVisibleItems = count;
        requestLayout();
    }

    public void setViewAdapter(ArrayWheelAdapter<?> adapter) {
        mAdapter = adapter;
        mTextPaint.setTextSize(adapter.getTextSizePx());
        // Keeps the current index inside the new adapter's range; with an empty adapter, min gives
        // -1 and max then lifts it to 0.
        mCurrentItem = Math.max(0, Math.min(mCurrentItem, adapter.getItemsCount() - 1));
        requestLayout();
        invalidate();
    }

    public int getCurrentItem() {
        return mCurrentItem;
    }

    public void setCurrentItem(int index) {
        // With an adapter, an index out of range is ignored; with no adapter, any index is
        // accepted unchecked. A valid call also drops any drag offset.
        if (mAdapter != null && (index < 0 || index >= mAdapter.getItemsCount())) {
            return;
        }
        mCurrentItem = index;
        mScrollOffset = 0;
        invalidate();
    }

    private int itemHeight() {
        // Each row is twice the text size, so 48 px text gives 96 px rows.
        return (int) (mTextPaint.getTextSize() * 2);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = 0;
        if (mAdapter != null) {
            for (int i = 0; i < mAdapter.getItemsCount(); i++) {
                width = Math.max(width, (int) mTextPaint.measureText(mAdapter.getItemText(i)));
            }
        }
        // The widest item text plus padding, with one item height added as extra horizontal room.
        width += getPaddingLeft() + getPaddingRight() + itemHeight();
        // For example, five visible items of 96 px give 480 px plus vertical padding.
        int height = mVisibleItems * itemHeight() + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int h = itemHeight();
        float centerY = getHeight() / 2f;
        canvas.drawLine(0, centerY - h / 2f, getWidth(), centerY - h / 2f, mLinePaint);
        canvas.drawLine(0, centerY + h / 2f, getWidth(), centerY + h / 2f, mLinePaint);
        if (mAdapter == null) {
            return;
        }
        // Centres each text vertically on its row's y, since ascent is negative.
        float textOffset = (mTextPaint.ascent() + mTextPaint.descent()) / 2;
        // One extra item is drawn beyond each edge, so items sliding in during a drag are already
        // visible; five visible items give half = 3, covering current - 3 to current + 3.
        int half = mVisibleItems / 2 + 1;
        for (int i = mCurrentItem - half; i <= mCurrentItem + half; i++) {
            if (i < 0 || i >= mAdapter.getItemsCount()) {
                continue;
            }
            // A positive offset moves every row up, towards the later items.
            float y = centerY + (i - mCurrentItem) * h - mScrollOffset;
            // Items fade towards the edges.
            float distance = Math.min(1f, Math.abs(y - centerY) / (centerY + 1));
            // Only the current item at rest is black; during a drag it is drawn like the others.
            mTextPaint.setColor(i == mCurrentItem && mScrollOffset == 0 ? Color.BLACK : Color.DKGRAY);
            // Alpha runs from 255 at the centre down to (int) 76.5 = 76 once the distance reaches
            // its cap of 1.
            mTextPaint.setAlpha((int) (255 * (1 - 0.7f * distance)));
            canvas.drawText(mAdapter.getItemText(i), getWidth() / 2f, y - textOffset, mTextPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mAdapter == null || mAdapter.getItemsCount() == 0) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastY = ev.getY();
                // Keeps the parent from taking a vertical drag away, as a scrolling container
                // would.
                getParent().requestDisallowInterceptTouchEvent(true);
                break;

            case MotionEvent.ACTION_MOVE:
                // Dragging the finger up lowers the Y, which raises the offset and moves the wheel
                // towards later items.
                mScrollOffset += mLastY - ev.getY();
                mLastY = ev.getY();
                int h = itemHeight();
                // The current item moves on each time the drag passes half an item.
                while (mScrollOffset > h / 2f && mCurrentItem < mAdapter.getItemsCount() - 1) {
                    // With h = 96, an offset of 60 moves on one item and leaves -36, keeping the
                    // same visual position.
                    mCurrentItem++;
                    mScrollOffset -= h;
                }
                while (mScrollOffset < -h / 2f && mCurrentItem > 0) {
                    mCurrentItem--;
                    mScrollOffset += h;
                }
                // No dragging past the first or the last item.
                if ((mCurrentItem == 0 && mScrollOffset < 0)
                        || (mCurrentItem == mAdapter.getItemsCount() - 1 && mScrollOffset > 0)) {
                    // At the first or last item, a drag beyond the end is held at zero offset.
                    mScrollOffset = 0;
                }
                invalidate();
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The loops above already moved to the nearest item, so zeroing the leftover
                // offset of at most half an item snaps the wheel onto it.
                mScrollOffset = 0;
                invalidate();
                break;
        }
        // Every event is consumed while the adapter has items; with no adapter or no items, the
        // early false leaves the touch to the parent.
        return true;
    }
}
