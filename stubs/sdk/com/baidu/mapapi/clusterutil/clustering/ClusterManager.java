/*
 * Stand-in for the clustering util used with the Baidu Map SDK (com.baidu.mapapi.clusterutil), in the
 * modified form PocketGPS uses (work-status callbacks, items with title and icon); written for
 * PocketGPS from the app's own calls, not the maker's code.
 */
package com.baidu.mapapi.clusterutil.clustering;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.utils.DistanceUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Groups the items by nearness at the map's zoom and shows one marker per group: the item's own icon
 * for a lone item, a count for a cluster. Each pass runs on the calling thread when the app hands in
 * a map status, and reports onClusterCalcFinish, then onClusterRenderFinish, even with no items.
 * As the map's marker-click listener it routes clicks to the cluster or item listener.
 */
public class ClusterManager<T extends ClusterItem> implements BaiduMap.OnMarkerClickListener {
    /** Items closer than this on screen share a cluster. */
    private static final int CLUSTER_DISTANCE_DP = 60;
    /** Ground metres per pixel at zoom 0 on the equator (Web Mercator, 256-pixel world). */
    private static final double METRES_PER_PIXEL_AT_ZOOM_0 = 2 * Math.PI * 6378137 / 256;

    private final Context context;
    private final BaiduMap map;
    private final List<T> items = new ArrayList<>();
    private final Map<Marker, Object> shown = new HashMap<>();
    private OnClusterClickListener<T> clusterClickListener;
    private OnClusterItemClickListener<T> itemClickListener;
    private OnClusterWorkStatusChange workStatusChange;

    public ClusterManager(Context context, BaiduMap map) {
        this.context = context;
        this.map = map;
    }

    public void setOnClusterClickListener(OnClusterClickListener<T> listener) {
        clusterClickListener = listener;
    }

    public void setOnClusterItemClickListener(OnClusterItemClickListener<T> listener) {
        itemClickListener = listener;
    }

    public void setOnClusterWorkStatusChange(OnClusterWorkStatusChange listener) {
        workStatusChange = listener;
    }

    public void clearItems() {
        items.clear();
    }

    public void addItems(Collection<T> newItems) {
        items.addAll(newItems);
    }

    /** One clustering pass for the given status. */
    public void onMapStatusChange(MapStatus status) {
        double pixelMetres = METRES_PER_PIXEL_AT_ZOOM_0 * Math.cos(Math.toRadians(status.target.latitude)) / Math.pow(2, status.zoom);
        double reach = CLUSTER_DISTANCE_DP * context.getResources().getDisplayMetrics().density * pixelMetres;
        List<Cluster<T>> clusters = new ArrayList<>();
        for (T item : items) {
            Cluster<T> home = null;
            for (Cluster<T> c : clusters) {
                if (DistanceUtil.getDistance(c.items.get(0).getPosition(), item.getPosition()) <= reach) {
                    home = c;
                    break;
                }
            }
            if (home == null) {
                home = new Cluster<>();
                clusters.add(home);
            }
            home.items.add(item);
        }
        if (workStatusChange != null) {
            workStatusChange.onClusterCalcFinish();
        }

        for (Marker marker : shown.keySet()) {
            marker.remove();
        }
        shown.clear();
        for (Cluster<T> c : clusters) {
            MarkerOptions options = new MarkerOptions().position(c.getPosition());
            if (c.items.size() == 1) {
                T item = c.items.get(0);
                options.icon(item.getBitmapDescriptor()).title(item.getTitle());
                shown.put((Marker) map.addOverlay(options), item);
            } else {
                shown.put((Marker) map.addOverlay(options.icon(countIcon(c.items.size()))), c);
            }
        }
        if (workStatusChange != null) {
            workStatusChange.onClusterRenderFinish();
        }
    }

    private BitmapDescriptor countIcon(int count) {
        TextView view = new TextView(context);
        view.setText(String.valueOf(count));
        view.setTextColor(Color.WHITE);
        view.setGravity(Gravity.CENTER);
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(0xFF2F7FD8);
        view.setBackground(circle);
        return BitmapDescriptorFactory.fromView(view);
    }

    @Override
    @SuppressWarnings("unchecked")
    public boolean onMarkerClick(Marker marker) {
        Object target = shown.get(marker);
        if (target instanceof Cluster) {
            return clusterClickListener != null && clusterClickListener.onClusterClick((Cluster<T>) target);
        }
        if (target != null) {
            return itemClickListener != null && itemClickListener.onClusterItemClick((T) target);
        }
        return false;
    }

    public interface OnClusterClickListener<T extends ClusterItem> {
        boolean onClusterClick(Cluster<T> cluster);
    }

    public interface OnClusterItemClickListener<T extends ClusterItem> {
        boolean onClusterItemClick(T item);
    }

    public interface OnClusterWorkStatusChange {
        void onClusterCalcFinish();

        void onClusterRenderFinish();
    }
}
