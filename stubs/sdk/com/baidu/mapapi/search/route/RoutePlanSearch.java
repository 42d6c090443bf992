/*
 * Stand-in for the Baidu Map SDK (com.baidu.mapapi), written for PocketGPS from the app's own calls,
 * not the maker's code.
 * With no road network here, a driving search answers one route: a straight step from start to end,
 * its distance the great-circle distance between them, its duration that distance at 40 km/h.
 */
package com.baidu.mapapi.search.route;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.utils.DistanceUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Answers each search once, on the main thread, whatever thread asked. */
public class RoutePlanSearch {
    private static final double AVERAGE_SPEED = 40 / 3.6;  // metres per second

    private final Handler main = new Handler(Looper.getMainLooper());
    private OnGetRoutePlanResultListener listener;
    private boolean destroyed;

    public static RoutePlanSearch newInstance() {
        return new RoutePlanSearch();
    }

    public void setOnGetRoutePlanResultListener(OnGetRoutePlanResultListener listener) {
        this.listener = listener;
    }

    public boolean drivingSearch(DrivingRoutePlanOption option) {
        if (destroyed || option == null) {
            return false;
        }
        final DrivingRouteResult result;
        if (option.from == null || option.to == null || option.from.location == null || option.to.location == null) {
            result = new DrivingRouteResult(new ArrayList<>());
            result.error = SearchResult.ERRORNO.RESULT_NOT_FOUND;
        } else {
            LatLng start = option.from.location, end = option.to.location;
            double metres = DistanceUtil.getDistance(start, end);
            DrivingRouteLine.DrivingStep step = new DrivingRouteLine.DrivingStep(Arrays.asList(start, end));
            result = new DrivingRouteResult(Collections.singletonList(new DrivingRouteLine(
                    Collections.singletonList(step), (int) Math.round(metres), (int) Math.round(metres / AVERAGE_SPEED))));
        }
        main.post(() -> {
            if (!destroyed && listener != null) {
                listener.onGetDrivingRouteResult(result);
            }
        });
        return true;
    }

    public void destroy() {
        destroyed = true;
    }
}
