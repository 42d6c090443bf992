/*
 * Stand-in for the Baidu Location SDK (com.baidu.location), written for PocketGPS from the app's own
 * calls, not the maker's code.
 * It hands on to Android's LocationManager: a report carries the newest last-known fix of the GPS
 * provider (when the option opens GPS) and the network provider, converted to BD-09 for "bd09ll"
 * by the map SDK's CoordinateConverter, or null when there is none.
 */
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.CoordinateConverter;

import java.util.ArrayList;
import java.util.List;

/**
 * Reports on the main thread to the registered listeners: once per requestLocation, and every scan
 * span while started. A listener may stop the client or unregister itself while it is called.
 */
public class LocationClient {
    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<BDLocationListener> listeners = new ArrayList<>();
    private LocationClientOption option = new LocationClientOption();
    private boolean started;

    private final Runnable requested = this::report;
    private final Runnable periodic = new Runnable() {
        @Override
        public void run() {
            report();
            if (started && option.scanSpan >= 1000) {
                main.postDelayed(this, option.scanSpan);
            }
        }
    };

    public LocationClient(Context context) {
        this.context = context.getApplicationContext();
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public void registerLocationListener(BDLocationListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unRegisterLocationListener(BDLocationListener listener) {
        listeners.remove(listener);
    }

    public void start() {
        if (started) {
            return;
        }
        started = true;
        if (option.scanSpan >= 1000) {
            main.postDelayed(periodic, option.scanSpan);
        }
    }

    public void stop() {
        started = false;
        main.removeCallbacks(periodic);
        main.removeCallbacks(requested);
    }

    /** 0 when a report is on its way; 1 when the client is not started. */
    public int requestLocation() {
        if (!started) {
            return 1;
        }
        main.post(requested);
        return 0;
    }

    private void report() {
        if (!started) {
            return;
        }
        BDLocation location = locate();
        for (BDLocationListener listener : new ArrayList<>(listeners)) {
            if (listeners.contains(listener)) {
                listener.onReceiveLocation(location);
            }
        }
    }

    private BDLocation locate() {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        for (String provider : new String[]{option.openGps ? LocationManager.GPS_PROVIDER : null, LocationManager.NETWORK_PROVIDER}) {
            try {
                Location fix = provider == null ? null : manager.getLastKnownLocation(provider);
                if (fix != null && (best == null || fix.getTime() > best.getTime())) {
                    best = fix;
                }
            } catch (SecurityException | IllegalArgumentException e) {
                // no permission or no such provider: no fix from it
            }
        }
        if (best == null) {
            return null;
        }
        LatLng p = new LatLng(best.getLatitude(), best.getLongitude());
        if ("bd09ll".equals(option.coorType)) {
            p = new CoordinateConverter().from(CoordinateConverter.CoordType.GPS).coord(p).convert();
        }
        boolean gps = LocationManager.GPS_PROVIDER.equals(best.getProvider());
        int satellites = best.getExtras() != null ? best.getExtras().getInt("satellites") : 0;
        return new BDLocation(p.latitude, p.longitude, best.getAccuracy(),
                gps ? BDLocation.TypeGpsLocation : BDLocation.TypeNetWorkLocation, best.getSpeed(), satellites, best.getBearing());
    }
}
