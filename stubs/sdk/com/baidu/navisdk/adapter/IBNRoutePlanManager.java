/*
 * Stand-in for the Baidu Navigation SDK (com.baidu.navisdk.adapter), both API generations PocketGPS
 * uses; written from the app's own calls, not the maker's code.
 */
package com.baidu.navisdk.adapter;

import android.os.Bundle;
import android.os.Handler;

import java.util.List;

public interface IBNRoutePlanManager {
    int MSG_ROUTE_PLAN_START = 1000;
    int MSG_ROUTE_PLAN_SUCCESS = 1002;
    int MSG_ROUTE_PLAN_FAILED = 1003;
    int MSG_ROUTE_PLAN_TO_NAVI = 8000;

    /**
     * Plans a route through the nodes (start first, end last) and sends the handler, in order:
     * 1000 started, then 1002 success and 8000 ready to guide, or 1003 failed. A route is found when
     * the engine was initialised and there are at least two nodes, each at a real position.
     */
    void routePlanToNavi(List<BNRoutePlanNode> nodes, int preference, Bundle extras, Handler handler);
}
