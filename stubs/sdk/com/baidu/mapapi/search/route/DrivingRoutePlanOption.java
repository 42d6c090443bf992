/*
 * Stand-in for the Baidu Map SDK (com.baidu.mapapi), written for PocketGPS from the app's own calls,
 * not the maker's code.
 */
package com.baidu.mapapi.search.route;

public class DrivingRoutePlanOption {
    public enum DrivingPolicy {
        ECAR_TIME_FIRST
    }

    PlanNode from;
    PlanNode to;
    DrivingPolicy policy = DrivingPolicy.ECAR_TIME_FIRST;

    public DrivingRoutePlanOption from(PlanNode from) {
        this.from = from;
        return this;
    }

    public DrivingRoutePlanOption to(PlanNode to) {
        this.to = to;
        return this;
    }

    public DrivingRoutePlanOption policy(DrivingPolicy policy) {
        this.policy = policy;
        return this;
    }
}
