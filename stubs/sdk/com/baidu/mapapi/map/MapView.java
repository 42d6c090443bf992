/*
 * Stand-in for the Baidu Map SDK (com.baidu.mapapi), written for PocketGPS from the app's own calls,
 * not the maker's code.
 */
package com.baidu.mapapi.map;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The map view: a plain background, no tiles. Its children, in this order: 0 the map's surface,
 * 1 a label, 2 the zoom controls (the app removes child 2); a shown info window is added after them.
 * It takes all the room its parent offers.
 */
public class MapView extends FrameLayout {
    private static final int NORMAL_COLOR = 0xFFEDEAE2;
    private static final int SATELLITE_COLOR = 0xFF3E4A3A;

    private final BaiduMap map;
    private final View surface;
    private float downX, downY;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        map = new BaiduMap(this);
        surface = new View(context);
        surface.setBackgroundColor(NORMAL_COLOR);
        addView(surface, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        TextView label = new TextView(context);
        label.setText("地图");
        addView(label, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.START));

        LinearLayout zoomControls = new LinearLayout(context);
        zoomControls.addView(zoomButton(context, "+", 1));
        zoomControls.addView(zoomButton(context, "-", -1));
        addView(zoomControls, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.END));
    }

    private Button zoomButton(Context context, String text, final int delta) {
        Button button = new Button(context);
        button.setText(text);
        button.setOnClickListener(v -> map.zoomBy(delta));
        return button;
    }

    public BaiduMap getMap() {
        return map;
    }

    /**
     * Does nothing in this stub, whereas the SDK's MapView resumes drawing the map here.
     */
    public void onResume() {
    }

    /**
     * Does nothing in this stub, whereas the SDK's MapView pauses drawing the map here.
     */
    public void onPause() {
    }

    /**
     * Only clears the map's overlays, whereas the SDK's MapView also frees the map itself here.
     */
    public void onDestroy() {
        map.clear();
    }

    void showMapType(int mapType) {
        surface.setBackgroundColor(mapType == BaiduMap.MAP_TYPE_SATELLITE ? SATELLITE_COLOR : NORMAL_COLOR);
    }

    void showInfoWindow(View window) {
        if (window.getParent() instanceof android.view.ViewGroup) {
            ((android.view.ViewGroup) window.getParent()).removeView(window);
        }
        addView(window, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    /** The width the map works with: the view's, or the screen's before the view is laid out. */
    int mapWidth() {
        return getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
    }

    int mapHeight() {
        return getHeight() > 0 ? getHeight() : getResources().getDisplayMetrics().heightPixels;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        super.onMeasure(MeasureSpec.makeMeasureSpec(available(widthMeasureSpec, dm.widthPixels), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(available(heightMeasureSpec, dm.heightPixels), MeasureSpec.EXACTLY));
    }

    private static int available(int spec, int screen) {
        return MeasureSpec.getMode(spec) == MeasureSpec.UNSPECIFIED ? screen : MeasureSpec.getSize(spec);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (getWidth() > 0 && getHeight() > 0) {
            map.onLaidOut();
        }
    }

    /**
     * Only a tap reaches the map, meaning a down and an up within the touch slop; dragging and
     * pinching never pan or zoom it, unlike the SDK's map view.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP
                && Math.hypot(event.getX() - downX, event.getY() - downY) < ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
            map.onTap(event.getX(), event.getY());
        }
        return true;
    }
}
