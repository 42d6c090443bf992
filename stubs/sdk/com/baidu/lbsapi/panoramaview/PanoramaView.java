/*
 * Stand-in for the Baidu Panorama SDK (com.baidu.lbsapi), written for PocketGPS from the app's own
 * calls, not the maker's code.
 * No imagery is drawn: the view is a plain panel that names the panorama shown and its markers' texts.
 */
package com.baidu.lbsapi.panoramaview;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class PanoramaView extends TextView {
    public enum ImageDefinition {
        ImageDefinitionHigh
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<TextMarker> markers = new ArrayList<>();
    private PanoramaViewListener listener;
    private String pid;

    public PanoramaView(Context context) {
        this(context, null);
    }

    public PanoramaView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(0xFF5B6F86);
        setTextColor(Color.WHITE);
        setGravity(Gravity.CENTER);
    }

    public void setShowTopoLink(boolean show) {
    }

    public void setPanoramaImageLevel(ImageDefinition level) {
    }

    public void setPanoramaViewListener(PanoramaViewListener listener) {
        this.listener = listener;
    }

    /**
     * Loads the panorama of an id that PanoramaRequest gave out; the listener hears, on the main thread,
     * onLoadPanoramaBegin, then onDescriptionLoadEnd and onLoadPanoramaEnd, or onLoadPanoramaError.
     */
    public void setPanorama(final String id) {
        final boolean known = id != null && id.startsWith(PanoramaRequest.PID_PREFIX)
                && id.substring(PanoramaRequest.PID_PREFIX.length()).matches("-?[0-9.]+,-?[0-9.]+");
        if (known) {
            pid = id;
            show();
        }
        main.post(() -> {
            if (listener == null) {
                return;
            }
            listener.onLoadPanoramaBegin();
            if (known) {
                String json = "{\"pid\":\"" + id + "\"}";
                listener.onDescriptionLoadEnd(json);
                listener.onLoadPanoramaEnd(json);
            } else {
                listener.onLoadPanoramaError("unknown panorama id: " + id);
            }
        });
    }

    public void addMarker(TextMarker marker) {
        markers.add(marker);
        show();
    }

    public void removeAllMarker() {
        markers.clear();
        show();
    }

    private void show() {
        StringBuilder text = new StringBuilder(pid == null ? "" : "全景 " + pid.substring(PanoramaRequest.PID_PREFIX.length()));
        for (TextMarker marker : markers) {
            text.append('\n').append(marker.text);
        }
        setText(text);
    }

    public void onPause() {
    }

    public void onResume() {
    }

    public void destroy() {
        listener = null;
        markers.clear();
    }
}
