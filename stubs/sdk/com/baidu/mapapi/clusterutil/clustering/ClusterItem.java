/*
 * Stand-in for the clustering util used with the Baidu Map SDK (com.baidu.mapapi.clusterutil), in the
 * modified form PocketGPS uses (work-status callbacks, items with title and icon); written for
 * PocketGPS from the app's own calls, not the maker's code.
 */
package com.baidu.mapapi.clusterutil.clustering;

import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.model.LatLng;

public interface ClusterItem {
    LatLng getPosition();

    String getTitle();

    BitmapDescriptor getBitmapDescriptor();
}
