/*
 * Sets up the screen in onCreate, then loadTrack asks the server for the chosen day and hands the
 * array to showTrack. showTrack rebuilds mPoints, clears the map, draws the track in chunks, fits
 * the view and puts the marker on the first point through moveCar. play and pause start and stop
 * mPlayStep on mHandler, which advances mPlayIndex one point every PLAY_STEP ms. Each new load
 * first pauses and then replaces mPoints, mPlayIndex and the marker, so a replay never runs over a
 * list being swapped.
 */
package com.garratec.pocketgps;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.garratec.http.OnServiceResponse;
import com.garratec.http.ServiceProxy;
import com.garratec.http.ServiceRequestContent;
import com.garratec.http.ServiceResponseContent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Track playback of one car ("carInfo" extra): fetches the track of one day (today at first) from
 * the platform server, draws it coloured by speed, and replays it by moving the car marker along
 * the points. The data source, old or new, follows the user's playback setting.
 */
public class PlaybackActivity extends Activity {
    // 轨迹线宽度(像素); the live track on the car screen is drawn 4 px thinner
    public static final int MAP_LINE_WIDTH = 10;
    // Width of the live track's follow-on lines, the same as its first line.
    public static final int MAP_TOP_LINE_WIDTH = MAP_LINE_WIDTH - 4;

    // One polyline holds at most this many points, as on the car screen.
    private static final int MAX_LINE_POINTS = 10000;
    // 回放时每个点停留的毫秒数
    private static final long PLAY_STEP = 300L;

    /**
     * The intent's bundle; carNO, carID and carType are read from it, and onCreate needs it
     * present.
     */
    private Bundle mCarInfo = null;
    private MapView mMapView = null;
    private BaiduMap mMap = null;
    /**
     * Null until the first moveCar after each load; showTrack resets it because mMap.clear() also
     * removes the marker overlay.
     */
    private Marker mCarMarker = null;
    private TextView mTxtDate = null;
    private TextView mTxtInfo = null;
    private Button mBtnPlay = null;

    /**
     * Starts at the current time; only its date part is formatted into the request, so the time of
     * day never matters.
     */
    private Calendar mDay = Calendar.getInstance();
    private List<TrackPoint> mPoints = new ArrayList<>();
    private int mPlayIndex = 0;
    private boolean mPlaying = false;
    /**
     * Created on the main thread with its looper, so mPlayStep and the UI updates it makes run
     * there.
     */
    private Handler mHandler = new Handler();

    /**
     * speed is read as km/h and direct as a heading in degrees; gpsTime is shown exactly as the
     * server sent it.
     */
    private static class TrackPoint {
        LatLng pos;
        double speed;
        int direct;
        String gpsTime;
    }

    /**
     * Track colour by speed in km/h: red when crawling, then orange, yellow, green, and blue above
     * 90 km/h.
     */
    public static int getColorBySpeed(int speedKmh) {
        // Each bound belongs to the next band: 20 gives the second colour, and 45 falls through to
        // the third branch (< 60).
        if (speedKmh < 20) {
            return 0xFFE53935;
        } else if (speedKmh < 40) {
            return 0xFFFB8C00;
        } else if (speedKmh < 60) {
            return 0xFFFDD835;
        } else if (speedKmh < 90) {
            return 0xFF43A047;
        }
        return 0xFF1E88E5;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_playback);
        // Without the carInfo extra this is null and the next line fails.
        mCarInfo = getIntent().getBundleExtra("carInfo");

        ((TextView) findViewById(R.id.txt_playback_header)).setText(mCarInfo.getString("carNO") + "轨迹回放");
        findViewById(R.id.img_playback_back).setOnClickListener(mOnBackClick);
        findViewById(R.id.txt_playback_back).setOnClickListener(mOnBackClick);
        mTxtDate = (TextView) findViewById(R.id.txt_playback_date);
        mTxtInfo = (TextView) findViewById(R.id.txt_playback_info);
        mBtnPlay = (Button) findViewById(R.id.btn_playback_play);
        mMapView = (MapView) findViewById(R.id.bdmap_playback);
        mMap = mMapView.getMap();

        mTxtDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Calendar and DatePickerDialog both count months from 0, so the values pass
                // straight through; picking a date reloads the track.
                new DatePickerDialog(PlaybackActivity.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        mDay.set(year, month, dayOfMonth);
                        loadTrack();
                    }
                }, mDay.get(Calendar.YEAR), mDay.get(Calendar.MONTH), mDay.get(Calendar.DAY_OF_MONTH)).show();
            }
        });
        mBtnPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPlaying) {
                    pause();
                } else {
                    play();
                }
            }
        });

        // The first load is for today, as mDay starts now.
        loadTrack();
    }

    private View.OnClickListener mOnBackClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            finish();
        }
    };

    //获取所选日期的轨迹
    private void loadTrack() {
        // Stops any replay first, since the response replaces the point list it is stepping
        // through.
        pause();
        // The request spans the whole local day, from 00:00:00 to 23:59:59 of this date.
        String day = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINESE).format(mDay.getTime());
        mTxtDate.setText(day);
        mTxtInfo.setText("正在获取轨迹...");

        // Old or new track store, as chosen in the settings; no Boolean stored means the old one.
        Object newVersion = MainActivity.loginUser.GetParams(getString(R.string.user_param_playback_use_new_version));
        String version = PubFunc.getAppVersion(this);
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("sessionID", MainActivity.loginUser.sessionID);
        params.put("carID", mCarInfo.getInt("carID"));
        params.put("startTime", day + " 00:00:00");
        params.put("endTime", day + " 23:59:59");
        // Only a stored Boolean true sends true; a missing value or any other type sends false.
        params.put("newVersion", newVersion instanceof Boolean && (Boolean) newVersion);
        // The client tag is "android_V" plus the versionName, or just "android" when the version
        // is unknown.
        ServiceRequestContent request = new ServiceRequestContent(version.length() > 0 ? "android_V" + version : "android",
                "app_GetTrackList", params);

        new ServiceProxy().DoPostAsync(getString(R.string.api_url), request, new OnServiceResponse() {
            @Override
            public void OnResponse(ServiceResponseContent response) {
                // The response can arrive after the screen is closing; its views are then left
                // alone.
                if (isFinishing()) {
                    return;
                }
                if (response.getResponseStatus() != ServiceResponseContent.STATUS_OK) {
                    mTxtInfo.setText(AppError.GetIntfCallError(response.getResponseStatus()));
                    return;
                }
                if (response.getErrorCode() != 0) {
                    mTxtInfo.setText(AppError.GetIntfErrCodeError(response.getErrorCode()));
                    return;
                }
                // Return data that is not an array is treated like an empty track.
                showTrack(response.getReturnData() instanceof JSONArray ? (JSONArray) response.getReturnData() : null);
            }
        });
    }

    // Positions come in WGS-84 and are shown in the map's coordinates; a malformed point is skipped.
    private void showTrack(JSONArray array) {
        mPoints = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            try {
                JSONObject obj = array.getJSONObject(i);
                TrackPoint pt = new TrackPoint();
                pt.pos = CarMonitorActivity.CoordinateConvert_GPS2Baidu(new LatLng(obj.getDouble("lat"), obj.getDouble("lon")));
                pt.speed = obj.getDouble("speed");
                pt.direct = obj.getInt("direct");
                pt.gpsTime = obj.getString("gpsTime");
                mPoints.add(pt);
            } catch (JSONException e) {
                Log.d("--", "轨迹点解析失败: " + e.toString());
            }
        }

        // The previous day's lines and marker go with this clear, so the marker reference is
        // dropped too.
        mMap.clear();
        mCarMarker = null;
        mPlayIndex = 0;
        if (mPoints.size() == 0) {
            mTxtInfo.setText("该日没有轨迹数据.");
            return;
        }

        // Lines of at most MAX_LINE_POINTS points, each starting where the last one ended.
        LatLngBounds.Builder bounds = new LatLngBounds.Builder();
        // Steps by MAX_LINE_POINTS - 1 so neighbouring lines share an end point. With 25000 points
        // the lines cover 0–9999, 9999–19998 and 19998–24999. A single point draws no line.
        for (int start = 0; start < mPoints.size() - 1; start += MAX_LINE_POINTS - 1) {
            int end = Math.min(start + MAX_LINE_POINTS, mPoints.size());
            List<LatLng> points = new ArrayList<>();
            List<Integer> colors = new ArrayList<>();
            for (int i = start; i < end; i++) {
                points.add(mPoints.get(i).pos);
                // Each point gets its own colour from its speed, cut to whole km/h.
                colors.add(getColorBySpeed((int) mPoints.get(i).speed));
                bounds.include(mPoints.get(i).pos);
            }
            mMap.addOverlay(new PolylineOptions().width(MAP_LINE_WIDTH).points(points).colorsValues(colors));
        }
        // Keeps the bounds non-empty when only one point exists and no line added any.
        bounds.include(mPoints.get(0).pos);
        mMap.setMapStatus(MapStatusUpdateFactory.newLatLngBounds(bounds.build()));
        moveCar(0);
    }

    //将车辆移动到第index个轨迹点
    private void moveCar(int index) {
        TrackPoint pt = mPoints.get(index);
        // The icon is chosen again at every point so the car faces that point's heading.
        BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(FragmentGroup.getCarImage(mCarInfo.getString("carType"), pt.direct));
        if (mCarMarker == null) {
            mCarMarker = (Marker) mMap.addOverlay(new MarkerOptions().position(pt.pos).icon(icon));
        } else {
            mCarMarker.setPosition(pt.pos);
            mCarMarker.setIcon(icon);
        }
        // Shows the position in the track as well, e.g. point index 2 of 120 reads "3/120".
        mTxtInfo.setText(pt.gpsTime + "  " + (int) pt.speed + " km/h (" + PubFunc.getDirectDescr(pt.direct) + ")  "
                + (index + 1) + "/" + mPoints.size());

        // The map follows the car when it leaves the visible area.
        LatLngBounds visible = mMap.getMapStatus().bound;
        // The bound can be null before the map has a status; the view then stays put.
        if (visible != null && !visible.contains(pt.pos)) {
            mMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(new MapStatus.Builder().target(pt.pos).build()));
        }
    }

    private Runnable mPlayStep = new Runnable() {
        @Override
        public void run() {
            // At the last point it stops and leaves mPlayIndex there, which makes the next play
            // restart from the first point.
            if (mPlayIndex < mPoints.size() - 1) {
                mPlayIndex++;
                moveCar(mPlayIndex);
                mHandler.postDelayed(this, PLAY_STEP);
            } else {
                pause();
            }
        }
    };

    // Playing from the last point starts again at the first.
    private void play() {
        // A track of fewer than two points has nothing to step through.
        if (mPoints.size() < 2) {
            Toast.makeText(this, "没有可回放的轨迹.", Toast.LENGTH_SHORT).show();
            return;
        }
        if (mPlayIndex >= mPoints.size() - 1) {
            mPlayIndex = 0;
            moveCar(0);
        }
        mPlaying = true;
        mBtnPlay.setText("暂停");
        // The first step waits one PLAY_STEP, so the current point stays on screen that long.
        mHandler.postDelayed(mPlayStep, PLAY_STEP);
    }

    private void pause() {
        mPlaying = false;
        mHandler.removeCallbacks(mPlayStep);
        mBtnPlay.setText("播放");
    }

    @Override
    protected void onResume() {
        super.onResume();
        mMapView.onResume();
    }

    @Override
    protected void onPause() {
        // Leaving the screen stops the replay; it resumes only when play is pressed again.
        pause();
        mMapView.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Drops a pending step so it cannot run against the map view once it is destroyed.
        mHandler.removeCallbacks(mPlayStep);
        mMapView.onDestroy();
        super.onDestroy();
    }
}
