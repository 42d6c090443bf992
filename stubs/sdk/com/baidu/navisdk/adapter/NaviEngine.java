/*
 * Stand-in for the Baidu Navigation SDK (com.baidu.navisdk.adapter), both API generations PocketGPS
 * uses; written from the app's own calls, not the maker's code.
 * The one engine behind both generations: it keeps the last planned route for the guide view.
 */
package com.baidu.navisdk.adapter;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.CoordinateConverter;
import com.baidu.mapapi.utils.DistanceUtil;
import com.baidu.navisdk.adapter.struct.BNTTsInitConfig;
import com.baidu.navisdk.adapter.struct.BNaviInitConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Unlike the Baidu SDK, which plans a driving route along roads, a planned route here is only a
 * copy of the accepted nodes, checked for count and coordinate range, with no road search behind
 * it.
 */
final class NaviEngine implements IBaiduNaviManager, IBNTTSManager, IBNRoutePlanManager, IBNRouteGuideManager {
    static final NaviEngine INSTANCE = new NaviEngine();

    volatile boolean initialised;
    private volatile List<BNRoutePlanNode> route;
    private TextView guideView;
    private OnNavigationListener guideListener;

    @Override
    public void init(android.content.Context context, BNaviInitConfig config) {
        initialised = true;
        final INaviInitListener listener = config.getNaviInitListener();
        Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        new Handler(looper).post(() -> {
            if (listener != null) {
                listener.onAuthResult(0, "");
                listener.initStart();
                listener.initSuccess();
            }
        });
    }

    /**
     * An empty body, so no speech engine is set up, unlike the SDK's initTTS.
     */
    @Override
    public void initTTS(BNTTsInitConfig config) {
    }

    @Override
    public void setOnTTSStateChangedListener(IOnTTSPlayStateChangedListener listener) {
    }

    @Override
    public void setOnTTSStateChangedHandler(Handler handler) {
    }

    /** Keeps the nodes as the route when it can be planned; see IBNRoutePlanManager. */
    boolean plan(List<BNRoutePlanNode> nodes) {
        if (!initialised || nodes == null || nodes.size() < 2) {
            return false;
        }
        for (BNRoutePlanNode node : nodes) {
            if (node == null || Math.abs(node.getLatitude()) > 90 || Math.abs(node.getLongitude()) > 180
                    || (node.getLatitude() == 0 && node.getLongitude() == 0)) {
                return false;
            }
        }
        route = new ArrayList<>(nodes);
        return true;
    }

    @Override
    public void routePlanToNavi(List<BNRoutePlanNode> nodes, int preference, Bundle extras, Handler handler) {
        boolean planned = plan(nodes);
        if (handler == null) {
            return;
        }
        handler.sendEmptyMessage(MSG_ROUTE_PLAN_START);
        if (planned) {
            handler.sendEmptyMessage(MSG_ROUTE_PLAN_SUCCESS);
            handler.sendEmptyMessage(MSG_ROUTE_PLAN_TO_NAVI);
        } else {
            handler.sendEmptyMessage(MSG_ROUTE_PLAN_FAILED);
        }
    }

    @Override
    public View onCreate(Activity activity, OnNavigationListener listener) {
        guideListener = listener;
        guideView = new TextView(activity);
        guideView.setGravity(Gravity.CENTER);
        guideView.setTextSize(20);
        guideView.setBackgroundColor(0xFF2B3A4A);
        guideView.setTextColor(0xFFFFFFFF);
        showGuide();
        return guideView;
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onDestroy() {
        guideView = null;
        guideListener = null;
    }

    @Override
    public void onBackPressed() {
        if (guideListener != null) {
            guideListener.onNaviGuideEnd();
        }
    }

    @Override
    public void resetEndNodeInNavi(BNRoutePlanNode endNode) {
        List<BNRoutePlanNode> r = route;
        if (r != null && endNode != null) {
            r.set(r.size() - 1, endNode);
            if (guideView != null) {
                guideView.post(this::showGuide);
            }
        }
    }

    private void showGuide() {
        List<BNRoutePlanNode> r = route;
        if (guideView == null) {
            return;
        }
        if (r == null) {
            guideView.setText("没有规划好的路线");
            return;
        }
        BNRoutePlanNode start = r.get(0), end = r.get(r.size() - 1);
        double km = DistanceUtil.getDistance(bd09(start), bd09(end)) / 1000;
        guideView.setText(String.format(Locale.US, "导航中\n%s → %s\n直线距离 %.1f 公里",
                start.getName() != null ? start.getName() : "起点", end.getName() != null ? end.getName() : "终点", km));
    }

    private static LatLng bd09(BNRoutePlanNode node) {
        LatLng p = new LatLng(node.getLatitude(), node.getLongitude());
        if (node.getCoordinateType() == BNRoutePlanNode.CoordinateType.WGS84) {
            p = new CoordinateConverter().from(CoordinateConverter.CoordType.GPS).coord(p).convert();
        }
        return p;
    }
}
