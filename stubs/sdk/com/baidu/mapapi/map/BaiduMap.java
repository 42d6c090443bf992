/*
 * Stand-in for the Baidu Map SDK (com.baidu.mapapi), written for PocketGPS from the app's own calls,
 * not the maker's code.
 */
package com.baidu.mapapi.map;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * The map of a MapView: it keeps the status (centre, zoom), the overlays and the info window the app
 * adds, and its listeners. Nothing is drawn but the view's plain background. A tap on the view goes to
 * the topmost marker within reach of it, else to the map-click listener.
 */
public class BaiduMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;

    private static final float MIN_ZOOM = 3;
    private static final float MAX_ZOOM = 21;
    private static final float MARKER_REACH_DP = 24;

    private final MapView view;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<Overlay> overlays = new ArrayList<>();
    private InfoWindow infoWindow;
    // Until the app moves it, the map shows Beijing.
    private LatLng target = new LatLng(39.915, 116.404);
    private float zoom = 12;
    private boolean loaded;

    private OnMarkerClickListener markerClickListener;
    private OnMapClickListener mapClickListener;
    private OnMapLoadedCallback mapLoadedCallback;
    private OnMapStatusChangeListener mapStatusChangeListener;

    BaiduMap(MapView view) {
        this.view = view;
    }

    public void setMapType(int mapType) {
        view.showMapType(mapType);
    }

    public void setTrafficEnabled(boolean enabled) {
    }

    /** The current status; its bound is the area the view shows now. */
    public MapStatus getMapStatus() {
        return new MapStatus(target, zoom, MapStatus.boundOf(target, zoom, view.mapWidth(), view.mapHeight()));
    }

    /** Takes the update at once and tells the status listener of the change. */
    public void setMapStatus(MapStatusUpdate update) {
        MapStatus next = update.apply(target, zoom, view.mapWidth(), view.mapHeight());
        if (next == null) {
            return;
        }
        target = next.target;
        zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, next.zoom));
        if (mapStatusChangeListener != null) {
            MapStatus status = getMapStatus();
            mapStatusChangeListener.onMapStatusChangeStart(status);
            mapStatusChangeListener.onMapStatusChange(status);
            mapStatusChangeListener.onMapStatusChangeFinish(status);
        }
    }

    public Overlay addOverlay(OverlayOptions options) {
        Overlay overlay = options.create();
        overlay.map = this;
        overlays.add(overlay);
        return overlay;
    }

    void removeOverlay(Overlay overlay) {
        overlays.remove(overlay);
    }

    /** Removes every overlay and the info window. */
    public void clear() {
        for (Overlay overlay : overlays) {
            overlay.map = null;
        }
        overlays.clear();
        hideInfoWindow();
    }

    /** Shows the window's view on the map view, in place of any window shown before. */
    public void showInfoWindow(InfoWindow window) {
        hideInfoWindow();
        infoWindow = window;
        view.showInfoWindow(window.getView());
    }

    public void hideInfoWindow() {
        if (infoWindow != null) {
            view.removeView(infoWindow.getView());
            infoWindow = null;
        }
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    /** The callback comes once the view is laid out (at once, posted, if it already is). */
    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        mapLoadedCallback = callback;
        if (loaded && callback != null) {
            main.post(callback::onMapLoaded);
        }
    }

    public void setOnMapStatusChangeListener(OnMapStatusChangeListener listener) {
        mapStatusChangeListener = listener;
    }

    void onLaidOut() {
        if (loaded) {
            return;
        }
        loaded = true;
        final OnMapLoadedCallback callback = mapLoadedCallback;
        if (callback != null) {
            main.post(callback::onMapLoaded);
        }
    }

    void zoomBy(float delta) {
        setMapStatus(MapStatusUpdateFactory.newMapStatus(new MapStatus.Builder().zoom(zoom + delta).build()));
    }

    /** A tap at (x, y) of the view. */
    void onTap(float x, float y) {
        double cx = MapStatus.worldX(target.longitude, zoom) - view.mapWidth() / 2.0;
        double cy = MapStatus.worldY(target.latitude, zoom) - view.mapHeight() / 2.0;
        double reach = MARKER_REACH_DP * view.getResources().getDisplayMetrics().density;
        Marker hit = null;
        for (int i = overlays.size() - 1; i >= 0 && hit == null; i--) {
            if (overlays.get(i) instanceof Marker) {
                Marker marker = (Marker) overlays.get(i);
                double mx = MapStatus.worldX(marker.position.longitude, zoom) - cx;
                double my = MapStatus.worldY(marker.position.latitude, zoom) - cy;
                if (Math.hypot(mx - x, my - y) <= reach) {
                    hit = marker;
                }
            }
        }
        if (hit != null) {
            if (markerClickListener != null) {
                markerClickListener.onMarkerClick(hit);
            }
        } else if (mapClickListener != null) {
            mapClickListener.onMapClick(MapStatus.fromWorld(cx + x, cy + y, zoom));
        }
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);

        void onMapPoiClick(MapPoi poi);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface OnMapStatusChangeListener {
        void onMapStatusChangeStart(MapStatus status);

        void onMapStatusChangeStart(MapStatus status, int reason);

        void onMapStatusChange(MapStatus status);

        void onMapStatusChangeFinish(MapStatus status);
    }
}
