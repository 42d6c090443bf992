/*
 * Stand-in for the Baidu Map SDK (com.baidu.mapapi), written for PocketGPS from the app's own calls,
 * not the maker's code.
 */
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;

/** A change of the map status: a (partial) status to take over, or bounds to fit into the view. */
public final class MapStatusUpdate {
    private final MapStatus status;
    private final LatLngBounds bounds;
    private final int width;
    private final int height;

    MapStatusUpdate(MapStatus status, LatLngBounds bounds, int width, int height) {
        this.status = status;
        this.bounds = bounds;
        this.width = width;
        this.height = height;
    }

    /** The centre and zoom after this update (bound left null), or null when nothing changes. */
    MapStatus apply(LatLng target, float zoom, int viewWidth, int viewHeight) {
        if (status != null) {
            return new MapStatus(status.target != null ? status.target : target,
                    Float.isNaN(status.zoom) ? zoom : status.zoom, null);
        }
        if (bounds == null || bounds.northeast == null) {
            return null;
        }
        double w = width > 0 ? width : viewWidth;
        double h = height > 0 ? height : viewHeight;
        double x1 = MapStatus.worldX(bounds.southwest.longitude, 0), x2 = MapStatus.worldX(bounds.northeast.longitude, 0);
        double y1 = MapStatus.worldY(bounds.northeast.latitude, 0), y2 = MapStatus.worldY(bounds.southwest.latitude, 0);
        // The largest zoom at which the box still fits the view, width and height alike.
        double fit = Math.min(Math.log(w / Math.max(x2 - x1, 1e-9)), Math.log(h / Math.max(y2 - y1, 1e-9))) / Math.log(2);
        // As a float the zoom must not round up past the fit, or the box's edge points fall outside the view.
        float fitted = (float) fit > fit ? Math.nextDown((float) fit) : (float) fit;
        return new MapStatus(MapStatus.fromWorld((x1 + x2) / 2, (y1 + y2) / 2, 0), fitted, null);
    }
}
