/*
 * Stand-in for the clustering util used with the Baidu Map SDK (com.baidu.mapapi.clusterutil), in the
 * modified form PocketGPS uses (work-status callbacks, items with title and icon); written for
 * PocketGPS from the app's own calls, not the maker's code.
 */
package com.baidu.mapapi.clusterutil.clustering;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** Items near one another, shown as one marker at their mean position. */
public class Cluster<T extends ClusterItem> {
    final List<T> items = new ArrayList<>();

    public Collection<T> getItems() {
        return items;
    }

    LatLng getPosition() {
        double lat = 0, lon = 0;
        for (T item : items) {
            lat += item.getPosition().latitude;
            lon += item.getPosition().longitude;
        }
        return new LatLng(lat / items.size(), lon / items.size());
    }
}
