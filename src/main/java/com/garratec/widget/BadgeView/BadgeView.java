/*
 * Wraps a target view so a badge can float over it without changing the target's place in the
 * layout. The constructor swaps the target for a FrameLayout in the same slot with the same
 * LayoutParams, puts the target inside it at full size and adds the badge on top. applyLayout
 * turns the position and margin fields into FrameLayout gravity and margins, and each setter calls
 * it again. When the target has no parent nothing is wrapped, and applyLayout does nothing.
 */
package com.garratec.widget.BadgeView;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A small text badge (an unread count) over a target view. The target is put into a FrameLayout
 * at its own place in its parent, and the badge lies over it in one of the corners. The badge
 * starts hidden.
 */
public class BadgeView extends TextView {

    public static final int POSITION_TOP_LEFT = 1;
    public static final int POSITION_TOP_RIGHT = 2;
    public static final int POSITION_BOTTOM_LEFT = 3;
    public static final int POSITION_BOTTOM_RIGHT = 4;
    public static final int POSITION_CENTER = 5;

    /**
     * One of the POSITION_ constants; any other value is laid out as top right.
     */
    private int mPosition = POSITION_TOP_RIGHT;
    /**
     * In pixels, passed as they are to setMargins.
     */
    private int mHorizontalMargin = 5;
    private int mVerticalMargin = 5;
    /**
     * Kept so setBadgeBackgroundColor can recolour the same rounded shape.
     */
    private GradientDrawable mBackground;

    public BadgeView(Context context, View target) {
        super(context);
        float density = getResources().getDisplayMetrics().density;
        // 5 dp of side padding: at density 2 that is 10 px.
        int padding = (int) (5 * density);
        setPadding(padding, 0, padding, 0);
        setGravity(Gravity.CENTER);
        setTypeface(Typeface.DEFAULT_BOLD);
        setTextColor(Color.WHITE);
        mBackground = new GradientDrawable();
        mBackground.setCornerRadius(8 * density);
        mBackground.setColor(Color.RED);
        setBackground(mBackground);
        // Lies above the target, also above a button's own elevation, without a shadow.
        setOutlineProvider(null);
        // A null outline provider draws no shadow, while the raised elevation keeps the badge
        // drawn above siblings such as a button with its own elevation.
        setElevation(16 * density);
        setVisibility(View.GONE);

        // Without a parent the badge is never attached, so show() has no visible effect.
        ViewGroup parent = (ViewGroup) target.getParent();
        if (parent != null) {
            FrameLayout container = new FrameLayout(context);
            // The index and LayoutParams let the container take the target's exact slot and size
            // in the parent.
            int index = parent.indexOfChild(target);
            ViewGroup.LayoutParams targetParams = target.getLayoutParams();
            parent.removeView(target);
            parent.addView(container, index, targetParams);
            container.addView(target, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // Added after the target, so it is drawn on top.
            container.addView(this, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            applyLayout();
        }
    }

    /**
     * Re-applies the layout right away when the badge is already in its container.
     */
    public void setBadgePosition(int position) {
        mPosition = position;
        applyLayout();
    }

    public void setBadgeMargin(int margin) {
        setBadgeMargin(margin, margin);
    }

    public void setBadgeMargin(int horizontal, int vertical) {
        mHorizontalMargin = horizontal;
        mVerticalMargin = vertical;
        applyLayout();
    }

    /**
     * The drawable is changed in place, so invalidate is needed to redraw it.
     */
    public void setBadgeBackgroundColor(int color) {
        mBackground.setColor(color);
        invalidate();
    }

    public void show() {
        setVisibility(View.VISIBLE);
    }

    public void hide() {
        setVisibility(View.GONE);
    }

    private void applyLayout() {
        // Guards against the case where the badge was not placed in a FrameLayout.
        if (!(getLayoutParams() instanceof FrameLayout.LayoutParams)) {
            return;
        }
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) getLayoutParams();
        switch (mPosition) {
            case POSITION_TOP_LEFT:
                lp.gravity = Gravity.LEFT | Gravity.TOP;
                lp.setMargins(mHorizontalMargin, mVerticalMargin, 0, 0);
                break;
            case POSITION_BOTTOM_LEFT:
                lp.gravity = Gravity.LEFT | Gravity.BOTTOM;
                lp.setMargins(mHorizontalMargin, 0, 0, mVerticalMargin);
                break;
            case POSITION_BOTTOM_RIGHT:
                lp.gravity = Gravity.RIGHT | Gravity.BOTTOM;
                lp.setMargins(0, 0, mHorizontalMargin, mVerticalMargin);
                break;
            case POSITION_CENTER:
                lp.gravity = Gravity.CENTER;
                lp.setMargins(0, 0, 0, 0);
                break;
            // Covers POSITION_TOP_RIGHT and any unknown value.
            default:
                lp.gravity = Gravity.RIGHT | Gravity.TOP;
                lp.setMargins(0, mVerticalMargin, mHorizontalMargin, 0);
                break;
        }
        // Setting the params again makes the container lay the badge out anew.
        setLayoutParams(lp);
    }
}
