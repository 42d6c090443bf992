package com.garratec.baidumap;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.Polyline;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.baidu.mapapi.search.route.DrivingRouteLine;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws one planned driving route on a map as a line through the way points of its steps, and
 * removes it again.
 */
public class DrivingRouteOverlay {
	// 路线颜色和宽度
	private static final int LINE_COLOR = 0xCC1E88E5;
	private static final int LINE_WIDTH = 10;

	private BaiduMap mMap;
	private List<LatLng> mPoints = new ArrayList<>();
	private Polyline mLine = null;

	public DrivingRouteOverlay(BaiduMap map) {
		mMap = map;
	}

	public void setData(DrivingRouteLine line) {
		mPoints = new ArrayList<>();
		for (DrivingRouteLine.DrivingStep step : line.getAllStep()) {
			if (step.getWayPoints() != null) {
				mPoints.addAll(step.getWayPoints());
			}
		}
	}

	// A line needs two points at least; a shorter route draws nothing.
	public void addToMap() {
		removeFromMap();
		if (mPoints.size() < 2) {
			return;
		}
		List<Integer> colors = new ArrayList<>();
		for (int i = 0; i < mPoints.size(); i++) {
			colors.add(LINE_COLOR);
		}
		mLine = (Polyline) mMap.addOverlay(new PolylineOptions().width(LINE_WIDTH).points(mPoints).colorsValues(colors));
	}

	public void removeFromMap() {
		if (mLine != null) {
			mLine.remove();
			mLine = null;
		}
	}

	// 缩放地图，使整条路线可见
	public void zoomToSpan() {
		if (mPoints.size() == 0) {
			return;
		}
		LatLngBounds.Builder builder = new LatLngBounds.Builder();
		for (LatLng pt : mPoints) {
			builder.include(pt);
		}
		mMap.setMapStatus(MapStatusUpdateFactory.newLatLngBounds(builder.build()));
	}
}
