/*
 * Shows one vehicle's live position on a Baidu map inside a fragment, with a status panel and
 * buttons for sharing, chasing with navigation, street view, playback and daily mileage. The host
 * supplies a car Bundle through setCarInfo and pushes real-time records through setCarRealInfo.
 * Each record redraws the car marker, extends a speed-colored trail, refreshes the status texts
 * and reverse-geocodes the address. Records that arrive before onActivityCreated are only stored,
 * and are drawn once the map exists; marker and panel redraws are skipped while the fragment is
 * paused. While a NaviInit chase session is navigating, marker drawing stops and each record
 * instead moves the navigation end point, and map-tool buttons keep their on/off state in their
 * view tags.
 */
package com.garratec.pocketgps;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.Polyline;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.garratec.http.OnServiceResponse;
import com.garratec.http.ServiceProxy;
import com.garratec.http.ServiceRequestContent;
import com.garratec.http.ServiceResponseContent;
import com.garratec.model.CarRealInfo;
import com.garratec.model.NewInfo;

import java.io.ByteArrayOutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class FragmentCarPosition extends Fragment {

    /**
     * Chase navigation session; non-null from a chase click until its cancel or quit callback
     * clears it, and while it is navigating SetPosition draws nothing.
     */
    private NaviInit mNaviInitObj;
    /**
     * Car descriptor from the host, read for carID, carNO and carType without null checks, so it
     * must be set before any button click or position update reaches the map.
     */
    private Bundle mCarInfo = null;
    /**
     * Latest real-time record; null until the host's first setCarRealInfo call, which is why the
     * button handlers check it before reading coordinates.
     */
    private CarRealInfo mCarRealInfo = null;
    /**
     * Set once the map is obtained in onActivityCreated; before that setCarRealInfo only stores
     * its argument.
     */
    private boolean mIsMapInited = false;
    /**
     * Map view and its BaiduMap, both assigned in onActivityCreated; mMapView also receives the
     * fragment's resume, pause and destroy calls.
     */
    private MapView mMapView = null;
    private BaiduMap mMap = null;
    /**
     * Current car marker, removed and replaced on each SetPosition call so only one car icon is on
     * the map.
     */
    private Marker mMarker = null;
    /**
     * Starts true and is cleared only in onResume, so records delivered before the fragment is
     * resumed skip marker and panel redraws.
     */
    private boolean mPaused = true;
    /**
     * Map tool icons, hidden by default in setMapToolEvent and shown or hidden as a group by the
     * tool button.
     */
    private ImageView mImgMapZoomIn = null;
    private ImageView mImgMapZoomOut = null;
    private ImageView mImgMapCarPos = null;
    private ImageView mImgMapMePos = null;
    private ImageView mImgMapNavi = null;
    private ImageView mImgMapSatlite = null;
    private ImageView mImgMapStreet = null;

    /**
     * Panel text views, bound in bindTextViews and written by setCarStatus and setCarLocation.
     */
    private TextView txtSpeed = null;
    private TextView txtStatus = null;
    private TextView txtLocation = null;
    private TextView txtGPSTime = null;
    private TextView txtMileage = null;
    private TextView txtOilNum = null;
    private TextView txtTEMP1 = null;
    private TextView txtTEMP2 = null;
    private TextView txtTEMP3 = null;
    private TextView txtTEMP4 = null;
    private TextView txtLastDriveTime = null;
    private TextView txtBatteryVoltage = null;
    private TextView txtDailyMileageByMonth = null;

    /**
     * Row containers that setCarStatus hides when their data is absent; the mileage row is always
     * made visible.
     */
    private RelativeLayout rlMileage = null;
    private LinearLayout llOilNum = null;
    private LinearLayout llTEMP = null;
    private LinearLayout llLastDriveTime = null;
    private LinearLayout llBatteryVoltage = null;


    /**
     * Tracks whether a live update has centered the map; onActivityCreated resets it to false
     * after centering on stored data, so the next live update centers and zooms to 15 once more.
     */
    private boolean mMapHasFirstChangeCenter = false;
    private boolean mIsFrameHidden = true;
    /**
     * Previous trail point and its speed color; null until the first online update faster than 10
     * km/h, and replaced only when the position actually changes.
     */
    private LatLng mLastPos = null;
    private int mLastColor;

    /**
     * Polyline holding the current trail; a new one is started when the existing one reaches 10000
     * points.
     */
    private Polyline mTrackerLine = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only inflates the layout; map and view wiring wait for onActivityCreated, when getView
        // returns this view.
        return inflater.inflate(R.layout.fragment_car_position, container, false);
    }

    public void setCarInfo(Bundle value) {

        this.mCarInfo = value;

    }

    /**
     * The record is stored first so onActivityCreated can draw it if the map is not ready yet:
     * when the host calls this before the view exists, nothing is drawn here and onActivityCreated
     * later centers, marks and fills the panel from the stored record.
     */
    public void setCarRealInfo(CarRealInfo carRealInfo) {
        this.mCarRealInfo = carRealInfo;

        if (this.mIsMapInited) {
            // Baidu-converted coordinates drive all map drawing; the raw lat/lon fields are used
            // only for the share check and the address lookup.
            LatLng latLng = new LatLng(this.mCarRealInfo.bdLat, this.mCarRealInfo.bdLon);

            if (this.mMapHasFirstChangeCenter == false) {
                this.mMapHasFirstChangeCenter = true;

                // Centering and zooming happen once per flag reset, so later updates only pan when
                // the car leaves the visible area.
                CenterAndZoom(latLng, 15);
            }

            // Marker, panel and address refresh only while resumed, whereas the navigation end
            // point below still follows the car while paused.
            if (this.mPaused == false) {
                SetPosition(latLng, carRealInfo.isOnline, carRealInfo.direct, carRealInfo.speed, carRealInfo.statusDes);
                //设置车辆信息显示
                setCarStatus(carRealInfo);

                //实时获取&显示车辆位置所在地
                setCarLocation();
            }

            //更新导航终点坐标
            if (this.mNaviInitObj != null) {
                // A session that exists but is not navigating yet keeps its original target; once
                // navigating, each record re-aims it at the car's newest Baidu coordinates.
                if (this.mNaviInitObj.IsNowNaving) {
                    this.mNaviInitObj.DoResetEndNode(new LatLng(carRealInfo.bdLat, carRealInfo.bdLon));
                }
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        //初始化textview
        bindTextViews();

        // Map, panel and button wiring all need the inflated view; bindTextViews runs first
        // because setCarStatus and setCarLocation below write to those views.
        View view = this.getView();
        //加载地图
        this.mMapView = (MapView) view.findViewById(R.id.bdmap_car_monitor);
        //隐藏缩放控件
        hideZoomView(this.mMapView);
        this.mMap = this.mMapView.getMap();
        // InitMapViewMode and all later drawing use mMap, so it is assigned before them.
        this.mIsMapInited = true;
        InitMapViewMode();
        //绑定地图上的工具按钮事件
        setMapToolEvent(view);

        //绑定功能栏事件
        setFunctionToolEvent(view);

        if (this.mCarRealInfo != null) {
            LatLng latLng = new LatLng(this.mCarRealInfo.bdLat, this.mCarRealInfo.bdLon);

            CenterAndZoom(latLng, 15);

            this.mMapHasFirstChangeCenter = false;

            // Speed is passed as 0, so the stored record only places the marker and never adds a
            // trail segment, which needs more than 10 km/h.
            SetPosition(latLng, this.mCarRealInfo.isOnline, this.mCarRealInfo.direct, 0, this.mCarRealInfo.statusDes);
            //设置车辆信息显示
            setCarStatus(this.mCarRealInfo);

            setCarLocation();

        }

    }

    @Override
    public void onHiddenChanged (boolean hidden){
        super.onHiddenChanged(hidden);
        this.mIsFrameHidden = hidden;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Relies on onActivityCreated having already assigned mMapView, which the fragment
        // lifecycle runs before onResume.
        this.mMapView.onResume();
        this.mPaused = false;

        //设置交通状况显示状态
        String sShowTrafficOnMonitorMap = getString(R.string.user_param_show_traffic_on_monitor_map);
        // The traffic layer is switched only when the stored parameter is a Boolean; a missing or
        // other value leaves the map's current setting.
        Object objShowTraffic = MainActivity.loginUser.GetParams(sShowTrafficOnMonitorMap);
        if (objShowTraffic instanceof Boolean) {
            boolean showTraffic = (boolean) objShowTraffic;
            if (this.mMap != null) {
                this.mMap.setTrafficEnabled(showTraffic);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.mPaused = true;
        //在activity执行onDestroy时执行mMapView.onDestroy()，实现地图生命周期管理
        this.mMapView.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Setting mPaused stops setCarRealInfo from redrawing marker and panel until onResume
        // clears it.
        this.mPaused = true;
        //在activity执行onPause时执行mMapView. onPause ()，实现地图生命周期管理
        this.mMapView.onPause();
    }

    /**
     * Returns the chase session, or null when none is active.
     */
    public NaviInit getNaviObj() {
        return this.mNaviInitObj;
    }

    private void setFunctionToolEvent(View view) {
        //查看车辆月度每日里程
        view.findViewById(R.id.txt_carpos_dailymileage).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int carID = mCarInfo.getInt("carID");

                initialDailyMileageOfMonth(carID);
            }
        });

        //分享位置信息
        view.findViewById(R.id.txt_car_monitor_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sharing checks the raw lon/lat fields, while the other buttons check the
                // Baidu-converted ones; a zero in either coordinate means no position has been
                // uploaded.
                if (mCarRealInfo == null ||
                        mCarRealInfo.lon == 0 ||
                        mCarRealInfo.lat == 0) {

                    Toast.makeText(getActivity(), "终端尚未上传位置信息。", Toast.LENGTH_SHORT).show();
                    return;
                }

                int _carID = mCarInfo.getInt("carID");
                //发起获取分享URL的请求
                final String _url = getString(R.string.api_url);
                final String _sessionID = MainActivity.loginUser.sessionID;
                //包名传递给服务器
                String pkgName = getActivity().getPackageName();
                // The client type sent to the server is android_V followed by the app's
                // versionName; if the package lookup fails it falls back to plain android.
                String _clientType;
                try {
                    PackageInfo pkgInfo = getActivity().getPackageManager()
                            .getPackageInfo(pkgName, 0);
                    _clientType = "android_V" + pkgInfo.versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                    _clientType = "android";
                }

                HashMap<String, Object> paramMap = new HashMap<>();
                paramMap.put("sessionID", _sessionID);
                paramMap.put("carID", _carID);
                // Asks the server's app_GetShareUrl method for a link, identified by the session
                // ID and car ID; the callback below handles the answer.
                ServiceRequestContent requestContent = new ServiceRequestContent(_clientType, "app_GetShareUrl", paramMap);

                final ServiceProxy proxy = new ServiceProxy();
                proxy.DoPostAsync(_url, requestContent, new OnServiceResponse() {
                    @Override
                    public void OnResponse(ServiceResponseContent response) {
                        // The link is used only when the transport status is STATUS_OK and the
                        // server error code is 0; either failure logs the value and shows a toast.
                        int resStatus = response.getResponseStatus();
                        if (resStatus != ServiceResponseContent.STATUS_OK) {
                            Log.d("--", "获取分享URL失败.  response.getResponseStatus = " + resStatus);
                            Toast.makeText(getContext(), "生成分享链接失败.", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        int errorCode = response.getErrorCode();
                        if (errorCode != 0) {
                            Log.d("--", "获取分享URL失败.  errorCode = " + errorCode);
                            Toast.makeText(getContext(), "生成分享链接失败.", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // The return data is cast to String and appended directly after the share
                        // text, then offered through the system share chooser.
                        String theUrl = (String) response.getReturnData();
                        String content = "分享" + mCarInfo.getString("carNO") + "的位置.";
                        //输入数据流 文本数据 或 文件流
                        Intent sendIntent = new Intent();
                        //设置动作
                        sendIntent.setAction(Intent.ACTION_SEND);
                        sendIntent.setType("text/plain"); //文本数据
                        sendIntent.putExtra(Intent.EXTRA_TEXT, content + theUrl);
                        Intent rIntent = Intent.createChooser(sendIntent, "分享到...");
                        startActivity(rIntent);
                    }
                });

            }
        });

        //添加到快讯
        view.findViewById(R.id.txt_car_monitor_add_fav).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The visit is recorded before the host activity is finished with code 0.
                addToNewInfo(v);

                //返回飞出菜单页面
                CarMonitorActivity carMonitorActivity = (CarMonitorActivity) getActivity();
                carMonitorActivity.FinishActivity(0);
            }
        });

        //“追” 车，进入导航功能
        view.findViewById(R.id.txt_car_monitor_chase).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //追加到快讯/足迹
                addToNewInfo(v);

                //进入导航模式
                if (mCarRealInfo == null ||
                        mCarRealInfo.bdLon == 0 ||
                        mCarRealInfo.bdLat == 0) {

                    // The chase visit has already been recorded at this point, even when no
                    // position exists and the handler returns here.
                    Toast.makeText(getActivity(), "终端尚未上传位置信息.", Toast.LENGTH_SHORT).show();
                    return;
                }

                // The session requests permissions through this fragment, so results arrive in
                // onRequestPermissionsResult, which forwards them; its cancel and quit callbacks
                // clear mNaviInitObj so SetPosition resumes drawing. The target is set to the
                // car's Baidu coordinates before route preference selection starts navigation.
                Log.i("--", "进入追车...");
                //初始化
                mNaviInitObj = new NaviInit(getContext(), new NaviInit.OnNaviCallback() {

                    @Override
                    public void onNeedPermissions(String[] permissions, int requestCode) {
                        FragmentCarPosition.this.requestPermissions(permissions, requestCode);
                    }

                    @Override
                    public void onNaviCancel() {
                        mNaviInitObj = null;
                    }

                    @Override
                    public void onNaviQuit() {
                        mNaviInitObj = null;
                    }
                });

                //设置目的地
                mNaviInitObj.SetTargetPos(new LatLng(mCarRealInfo.bdLat, mCarRealInfo.bdLon));
                //开始导航
                mNaviInitObj.SelectRoutePlanPreference();
            }
        });

        //进入街景功能
        view.findViewById(R.id.txt_car_monitor_street).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //追加到快讯/足迹
                addToNewInfo(v);

                if (mCarRealInfo == null ||
                        mCarRealInfo.bdLon == 0 ||
                        mCarRealInfo.bdLat == 0) {

                    Toast.makeText(getActivity(), "终端尚未上传位置信息.", Toast.LENGTH_SHORT).show();
                    return;
                }

                // Street view receives the car Bundle plus the Baidu-converted coordinates.
                Intent intent = new Intent(v.getContext(), StreetActivity.class);
                intent.putExtra("carInfo", mCarInfo);
                intent.putExtra("lon", mCarRealInfo.bdLon);
                intent.putExtra("lat", mCarRealInfo.bdLat);
                startActivity(intent);
            }
        });

        //进入轨迹回放
        view.findViewById(R.id.txt_car_monitor_playback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //追加到快讯/足迹
                addToNewInfo(v);

                if (mCarRealInfo == null ||
                        mCarRealInfo.bdLon == 0 ||
                        mCarRealInfo.bdLat == 0) {

                    Toast.makeText(getActivity(), "终端尚未上传位置信息.", Toast.LENGTH_SHORT).show();
                    return;
                }

                // Playback is given only the car Bundle; CarMonitorActivity is finished right
                // after starting it.
                Intent intent = new Intent(v.getContext().getApplicationContext(), PlaybackActivity.class);
                intent.putExtra("carInfo", mCarInfo);
                startActivity(intent);

                //关闭CarMonitorActivity
                CarMonitorActivity carMonitorActivity = (CarMonitorActivity) getActivity();
                carMonitorActivity.FinishActivity(0);
            }
        });

    }

    private void initialDailyMileageOfMonth(int carID) {
        Intent intent = new Intent(getActivity(), DailyMileageActivity.class);
        intent.putExtra("carInfo", this.mCarInfo);
        startActivity(intent);

    }

    /**
     * Encodes the bitmap as PNG into memory; recycling happens only after compress has written the
     * pixels. PNG is lossless, so the quality value 100 does not change the output.
     */
    private byte[] bmpToByteArray(Bitmap bitmap, boolean needRecycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        if (needRecycle) {
            bitmap.recycle();
        }
        byte[] result = output.toByteArray();
        try {
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns the type followed by System.currentTimeMillis(), or the bare millisecond count when
     * type is null.
     */
    private String buildTransaction(final String type) {
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // NaviInit asks for permissions through this fragment, so results must be passed on to it;
        // with no session they are dropped after the base call.
        if (this.mNaviInitObj != null) {
            this.mNaviInitObj.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }


    /**
     * Records a visit to this car for the logged-in user; the add-favorite, chase, street view and
     * playback buttons call it before their own work, while share and daily mileage do not.
     */
    private void addToNewInfo(View v) //追加到快讯和足迹
    {
        //追加到快讯/足迹
        NewInfo ninfo = new NewInfo(v.getContext().getApplicationContext(), MainActivity.loginUser.userName);
        // Entry is typed as a car, keyed by carID as text, with empty content and the current time
        // as last visit, then save is called.
        ninfo.infoType = NewInfo.INFO_TYPE_CAR;
        ninfo.objID = mCarInfo.getInt("carID") + "";
        ninfo.infoContent = "";
        ninfo.lastVisitTime = new Date();
        ninfo.save();
    }


    private void setMapToolEvent(View view) {
        this.mImgMapZoomIn = (ImageView) view.findViewById(R.id.img_map_tool_zoomin);
        this.mImgMapZoomOut = (ImageView) view.findViewById(R.id.img_map_tool_zoomout);
        this.mImgMapCarPos = (ImageView) view.findViewById(R.id.img_map_tool_carpos);
        this.mImgMapMePos = (ImageView) view.findViewById(R.id.img_map_tool_mepos);
        this.mImgMapNavi = (ImageView) view.findViewById(R.id.img_map_tool_navi);
        this.mImgMapSatlite = (ImageView) view.findViewById(R.id.img_map_tool_satlite);

        //默认隐藏地图辅助工具
        this.mImgMapZoomIn.setVisibility(View.GONE);
        this.mImgMapZoomOut.setVisibility(View.GONE);
        this.mImgMapCarPos.setVisibility(View.GONE);
        this.mImgMapMePos.setVisibility(View.GONE);
        this.mImgMapNavi.setVisibility(View.GONE);
        this.mImgMapSatlite.setVisibility(View.GONE);

        // The tool button's tag holds whether the tools are shown; a null tag counts as hidden, so
        // the first click shows them. Only the two zoom icons, the car-position icon and the
        // satellite icon are toggled; the me-position and navigation icons stay hidden.
        view.findViewById(R.id.img_map_tool).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getTag() == null) {
                    v.setTag(false);
                }

                boolean visible = (boolean) v.getTag();
                v.setTag(!visible);
                int toVisible;
                if (visible) {
                    toVisible = View.GONE;
                } else {
                    toVisible = View.VISIBLE;
                }

                mImgMapZoomIn.setVisibility(toVisible);
                mImgMapZoomOut.setVisibility(toVisible);
                mImgMapCarPos.setVisibility(toVisible);
                mImgMapSatlite.setVisibility(toVisible);


            }
        });

        //放大地图比例
        view.findViewById(R.id.img_map_tool_zoomout).setOnClickListener(new View.OnClickListener() {
            // Although bound to the zoomout id, this handler raises the zoom level by one and
            // refuses at 19 or above, e.g. 18 becomes 19 and the next click shows the toast.
            @Override
            public void onClick(View v) {
                MapStatus ms = mMap.getMapStatus();
                if (ms.zoom >= 19) {
                    Toast.makeText(v.getContext(), "地图已经放得最大了，亲!", Toast.LENGTH_SHORT).show();
                    return;
                }

                MapStatusUpdate u = MapStatusUpdateFactory
                        .newMapStatus(new MapStatus.Builder(
                                ).zoom(ms.zoom + 1)
                                .build());
                mMap.setMapStatus(u);
            }
        });

        //缩小地图比例
        view.findViewById(R.id.img_map_tool_zoomin).setOnClickListener(new View.OnClickListener() {
            // Bound to the zoomin id, this handler lowers the zoom level by one and refuses at 3
            // or below.
            @Override
            public void onClick(View v) {
                MapStatus ms = mMap.getMapStatus();
                if (ms.zoom <= 3) {
                    Toast.makeText(v.getContext(), "地图再缩小，就看到月亮了，亲!", Toast.LENGTH_SHORT).show();
                    return;
                }

                MapStatusUpdate u = MapStatusUpdateFactory
                        .newMapStatus(new MapStatus.Builder(
                                ).zoom(ms.zoom - 1)
                                .build());
                mMap.setMapStatus(u);
            }
        });

        //移动地图中心到车辆所在位置
        view.findViewById(R.id.img_map_tool_carpos).setOnClickListener(new View.OnClickListener() {
            // Recenters on the car's Baidu coordinates; the built status sets only a target.
            @Override
            public void onClick(View v) {
                if (mCarRealInfo == null) {
                    Toast.makeText(v.getContext(), "无法获取到车辆当前位置", Toast.LENGTH_SHORT).show();
                    return;
                }

                MapStatusUpdate u = MapStatusUpdateFactory
                        .newMapStatus(new MapStatus.Builder(
                                ).target(new LatLng(mCarRealInfo.bdLat, mCarRealInfo.bdLon))
                                .build());
                mMap.setMapStatus(u);
            }
        });

        //设置地图是否为卫星视图
        view.findViewById(R.id.img_map_tool_satlite).setOnClickListener(new View.OnClickListener() {
            // Tag true means satellite is currently shown; a click switches to the other map type,
            // swaps in the icon for switching back, saves the new choice under showSatliteMap and
            // flips the tag. InitMapViewMode seeds the tag from the same parameter.
            @Override
            public void onClick(View v) {
                if (v.getTag() == null) {
                    v.setTag(false);
                }

                boolean isVisible = (boolean) v.getTag();
                int mapType;
                int toResid;
                if (isVisible) {
                    mapType = BaiduMap.MAP_TYPE_NORMAL;
                    toResid = R.mipmap.map_satlite;
                } else {
                    mapType = BaiduMap.MAP_TYPE_SATELLITE;
                    toResid = R.mipmap.map_e;
                }

                mMap.setMapType(mapType);

                //保存用户参数
                MainActivity.loginUser.SetParams("showSatliteMap", !isVisible);

                ImageView imageView = (ImageView) v;
                imageView.setImageResource(toResid);

                v.setTag(!isVisible);
            }
        });

        // The tag tracks full-screen state, null meaning not full screen. Entering full screen
        // anchors the map to the parent top and hides the status panel; leaving anchors it below
        // the panel and shows the panel again. Both layouts keep the map above the bottom bar.
        view.findViewById(R.id.img_map_fullscreen).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getTag() == null) {
                    v.setTag(false);
                }

                boolean isFullScreen = (boolean) v.getTag();

                //设置参数
                v.setTag(!isFullScreen);

                //调整地图大小
                RelativeLayout.LayoutParams llp = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);

                llp.addRule(RelativeLayout.ABOVE, R.id.rl_monitor_bottom);

                if (!isFullScreen) {
                    llp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    getView().findViewById(R.id.bdmap_car_monitor).setLayoutParams(llp);
                    getView().findViewById(R.id.rl_car_status).setVisibility(View.GONE);

                    //改变图标
                    ((ImageView)getView().findViewById(R.id.img_map_fullscreen)).setImageResource(R.mipmap.screen_restore);

                } else {
                    llp.addRule(RelativeLayout.BELOW, R.id.rl_car_status);
                    getView().findViewById(R.id.bdmap_car_monitor).setLayoutParams(llp);

                    //改变图标
                    getView().findViewById(R.id.rl_car_status).setVisibility(View.VISIBLE);
                    ((ImageView)getView().findViewById(R.id.img_map_fullscreen)).setImageResource(R.mipmap.screen_full);
                }
            }
        });
    }

    /**
     * Reads the saved satellite flag, treating a missing value as false, and sets the tool icon
     * and tag to match so the first click of the satellite button toggles from the right state;
     * normal mode is not set here, so the map keeps its default type.
     */
    private void InitMapViewMode() {
        //地图显示模式
        Object objShowSatliteMap = MainActivity.loginUser.GetParams("showSatliteMap");
        boolean showSatliteMap = false;
        if (objShowSatliteMap != null) {
            showSatliteMap = (boolean) objShowSatliteMap;
        }

        int mapType;
        if (showSatliteMap)
            mapType = BaiduMap.MAP_TYPE_SATELLITE;
        else
            mapType = BaiduMap.MAP_TYPE_NORMAL;

        ImageView img = (ImageView) this.getView().findViewById(R.id.img_map_tool_satlite);
        if (showSatliteMap) {
            this.mMap.setMapType(mapType);
            img.setImageResource(R.mipmap.map_e);
            img.setTag(true);
        } else {
            img.setTag(false);
        }
    }

    private void hideZoomView(MapView mv) {
        //隐藏地图的缩放工具
        mv.removeViewAt(2);
    }

    //设置地图中心点和缩放比例
    private void CenterAndZoom(LatLng latLng, int zoomNum) {
        // Sets target and zoom in one status update; both callers pass 15.
        MapStatusUpdate u = MapStatusUpdateFactory
                .newMapStatus(new MapStatus.Builder(
                ).target(latLng).zoom(zoomNum)
                        .build());
        this.mMap.setMapStatus(u);
    }

    /**
     * Looks up panel views once; it must run before setCarStatus or setCarLocation, which write to
     * them without null checks.
     */
    private void bindTextViews() {
        View view = this.getView();

        this.txtSpeed = (TextView) view.findViewById(R.id.txt_carpos_speed_value);
        this.txtStatus = (TextView) view.findViewById(R.id.txt_carpos_status_value);
        this.txtLocation = (TextView) view.findViewById(R.id.txt_carpos_location_value);
        this.txtGPSTime = (TextView) view.findViewById(R.id.txt_carpos_gpstime_value);
        this.txtMileage = (TextView) view.findViewById(R.id.txt_carpos_mileage_value);
        this.txtOilNum = (TextView) view.findViewById(R.id.txt_carpos_oilnum_value);
        this.txtTEMP1 = (TextView) view.findViewById(R.id.txt_carpos_temp1_value);
        this.txtTEMP2 = (TextView) view.findViewById(R.id.txt_carpos_temp2_value);
        this.txtTEMP3 = (TextView) view.findViewById(R.id.txt_carpos_temp3_value);
        this.txtTEMP4 = (TextView) view.findViewById(R.id.txt_carpos_temp4_value);
        this.txtLastDriveTime = (TextView) view.findViewById(R.id.txt_carpos_lastdrivetime_value);
        this.txtBatteryVoltage = (TextView) view.findViewById(R.id.txt_carpos_batteryvoltage_value);

        this.rlMileage = (RelativeLayout) view.findViewById(R.id.ll_carpos_mileage);
        this.llOilNum = (LinearLayout) view.findViewById(R.id.ll_carpos_oilnum);
        this.llTEMP = (LinearLayout) view.findViewById(R.id.ll_carpos_temp);
        this.llLastDriveTime = (LinearLayout) view.findViewById(R.id.ll_carpos_lastdrivetime);
        this.llBatteryVoltage = (LinearLayout) view.findViewById(R.id.ll_carpos_batteryvoltage);

    }

    /**
     * Adds a fixed track-point icon at a past trail vertex; the returned overlay is not stored.
     */
    private void AddTrackPoint(LatLng latLng) {
        MarkerOptions markerOptions = new MarkerOptions()
                .position(latLng)
                .icon(BitmapDescriptorFactory.fromResource(R.mipmap.trackpoint));
        this.mMap.addOverlay(markerOptions);
    }

    /**
     * Redraws the car marker and extends the trail for one position update; it returns at once
     * while a chase session is navigating.
     */
    private void SetPosition(LatLng latLng, boolean isOnline, int direct, double speed, String statusDesc) {
        //如果已经启动导航，则不进行任何绘制
        if (this.mNaviInitObj != null) {
            if (this.mNaviInitObj.IsNowNaving == true) {
                return;
            }
        }

        //移除旧的Marker
        if (this.mMarker != null) {
            this.mMarker.remove();
        }

        // The icon depends on carType and heading; ChangeCarImageViewByStatus then adjusts it for
        // alarm, online state and integer speed, and the view is turned into a bitmap for the
        // marker.
        int carImg = FragmentGroup.getCarImage(this.mCarInfo.getString("carType"), direct);

        ImageView img = new ImageView(this.getContext());
        img.setImageResource(carImg);
        boolean hasAlarm;
        // An alarm is assumed when the status text contains the character 警; null or empty text
        // means no alarm.
        if (statusDesc != null && statusDesc.length() > 0) {
            hasAlarm = statusDesc.contains("警");
        } else {
            hasAlarm = false;
        }
        FragmentGroup.ChangeCarImageViewByStatus(img, hasAlarm, isOnline, (int) speed);
        BitmapDescriptor descriptor = BitmapDescriptorFactory.fromView(img);

        // The new marker is kept so the next call can remove it.
        MarkerOptions markerOptions = new MarkerOptions().position(latLng).icon(descriptor);

        this.mMarker = (Marker) this.mMap.addOverlay(markerOptions);

        //绘制轨迹线
        if (isOnline && speed > 10) //定义车速大于10km/h时，绘制轨迹
        {
            // A segment needs two points, so the first qualifying update only records position and
            // color; mLastPos and mLastColor advance only after a segment has been drawn to a
            // changed position.
            if (this.mLastPos == null) {
                this.mLastPos = latLng;
                this.mLastColor = PlaybackActivity.getColorBySpeed((int) speed);
            } else if (this.mLastPos.latitude != latLng.latitude || this.mLastPos.longitude != latLng.longitude) //与上一点位置发生了变化
            {
                // Each new vertex gets its own color from its speed, so the polyline is colored
                // per vertex.
                int color = PlaybackActivity.getColorBySpeed((int) speed);

                // With no line yet, a two-point polyline from the previous point to this one is
                // created, colored with the previous and current speed colors.
                if (this.mTrackerLine == null) //轨迹分段色
                {
                    //起始位置
                    List<LatLng> points = new ArrayList<>();
                    points.add(this.mLastPos);
                    points.add(latLng);

                    //起始颜色
                    List<Integer> colors = new ArrayList<>();
                    colors.add(this.mLastColor);
                    colors.add(color);

                    PolylineOptions polylineOption = new PolylineOptions()
                            .width(PlaybackActivity.MAP_LINE_WIDTH - 4)
                            .points(points)
                            .colorsValues(colors);

                    // Each time a segment is added the previous point gets a track-point icon, so
                    // every trail vertex except the newest ends up marked.
                    this.mTrackerLine = (Polyline) this.mMap.addOverlay(polylineOption);

                    //添加上一点到起始点
                    AddTrackPoint(this.mLastPos);
                } else {
                    // Points and colors are read back, extended by one and written again, since
                    // the polyline is updated by replacing whole lists; the int[] colors are boxed
                    // into a List to append and unboxed again. A line with 5 points and 5 colors
                    // becomes 6 and 6.
                    List<LatLng> basePoints = this.mTrackerLine.getPoints();
                    int[] baseColorArr = this.mTrackerLine.getColorList();

                    List<Integer> baseColorList = new ArrayList<>();
                    for (int c : baseColorArr) {
                        baseColorList.add(c);
                    }

                    // At 10000 points the existing line is left as is and a fresh two-point line
                    // continues from the previous point, so the trail stays connected.
                    if (basePoints.size() < 10000) {
                        //追加最新位置
                        basePoints.add(latLng);
                        this.mTrackerLine.setPoints(basePoints);

                        //追加颜色点
                        baseColorList.add(color);

                        //重新赋值颜色点
                        int[] colorArr = new int[baseColorList.size()];
                        for (int i = 0; i < baseColorList.size(); i++) {
                            colorArr[i] = baseColorList.get(i);
                        }
                        this.mTrackerLine.setColorList(colorArr);

                        //添加上一点到起始点
                        AddTrackPoint(this.mLastPos);
                    } else//如果点数超过了上限
                    {
                        //起始位置
                        List<LatLng> points = new ArrayList<>();
                        points.add(this.mLastPos);
                        points.add(latLng);

                        //起始颜色
                        List<Integer> colors = new ArrayList<>();
                        colors.add(this.mLastColor);
                        colors.add(color);

                        PolylineOptions polylineOption = new PolylineOptions()
                                .width(PlaybackActivity.MAP_TOP_LINE_WIDTH)
                                .points(points)
                                .colorsValues(colors);

                        this.mTrackerLine = (Polyline) this.mMap.addOverlay(polylineOption);

                        //添加上一点到起始点
                        AddTrackPoint(this.mLastPos);
                    }
                }

                //更新上一点位置和颜色
                this.mLastPos = latLng;
                this.mLastColor = color;
            }
        }

        //是否处于视口范围
        try {
            // When the new position falls outside the visible bounds the map pans to it; any
            // exception here is ignored, so the marker and trail changes above still stand.
            LatLngBounds mapBounds = this.mMap.getMapStatus().bound;
            //如果移动的位置已经超出地图显示范围，移动地图中心点到新位置
            if (mapBounds != null && !mapBounds.contains(latLng)) {
                MapStatusUpdate u = MapStatusUpdateFactory
                        .newMapStatus(new MapStatus.Builder(
                        ).target(new LatLng(latLng.latitude, latLng.longitude))
                                .build());
                this.mMap.setMapStatus(u);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Fills the panel from one record; each optional row is hidden when its value is missing,
     * though its text is still set.
     */
    private void setCarStatus(CarRealInfo carRealInfo) {
        //设置车速
        if (carRealInfo.speed == 0) {
            this.txtSpeed.setText("0 km/h");
        } else {
            this.txtSpeed.setText((int) carRealInfo.speed + " km/h" + " (" + PubFunc.getDirectDescr(carRealInfo.direct) + ")");
        }
        //设置车辆状态
        if (carRealInfo.statusDes != null) {
            this.txtStatus.setText(carRealInfo.statusDes);
        } else {
            this.txtStatus.setText("");
        }

        //设置GPS时间
        this.txtGPSTime.setText(carRealInfo.gpsTime);

        //里程信息
        boolean hasTotal = carRealInfo.mileage != null && carRealInfo.mileage.length() > 0
                && Double.parseDouble(carRealInfo.mileage) > 0;
        // Total mileage counts only when it parses to a positive number, so a non-empty value must
        // be numeric for Double.parseDouble; today's figure is todayMileage divided by 1000, both
        // for the test and for display. An empty total with zero today mileage shows 0km.
        boolean hasToday = carRealInfo.todayMileage / 1000 > 0;

        String mileageDes = "";
        rlMileage.setVisibility(View.VISIBLE);

        if (hasTotal) {
            mileageDes = "[总]:" + carRealInfo.mileage + "km";
        }
        if (hasToday) {
            if (mileageDes.length() > 0) {
                mileageDes += "; ";
            }
            mileageDes += "[今日]:" + carRealInfo.todayMileage / 1000 + "km";
        }
        if (mileageDes.length() == 0) {
            mileageDes = "0km";
        }
        this.txtMileage.setText(mileageDes);

        //油量
        if (carRealInfo.oilNum == null || carRealInfo.oilNum.length() == 0 || Double.parseDouble(carRealInfo.oilNum) == 0) {
            // The oil row is hidden for null, empty or zero values; a non-empty value must parse
            // as a number.
            this.llOilNum.setVisibility(View.GONE);
        } else {
            this.llOilNum.setVisibility(View.VISIBLE);
        }
        this.txtOilNum.setText(carRealInfo.oilNum + " L");

        //温度，"255"表示无数据
        double t1 = -1000, t2 = -1000, t3 = -1000, t4 = -1000;
        // -1000 marks a temperature with no data, meaning null, empty or the 255 marker; the group
        // hides only when all four are missing, and each text still shows the raw string.
        if (carRealInfo.TEMP1 != null && carRealInfo.TEMP1.length() > 0 && !"255".equals(carRealInfo.TEMP1)) {
            t1 = Double.parseDouble(carRealInfo.TEMP1);
        }
        if (carRealInfo.TEMP2 != null && carRealInfo.TEMP2.length() > 0 && !"255".equals(carRealInfo.TEMP2)) {
            t2 = Double.parseDouble(carRealInfo.TEMP2);
        }
        if (carRealInfo.TEMP3 != null && carRealInfo.TEMP3.length() > 0 && !"255".equals(carRealInfo.TEMP3)) {
            t3 = Double.parseDouble(carRealInfo.TEMP3);
        }
        if (carRealInfo.TEMP4 != null && carRealInfo.TEMP4.length() > 0 && !"255".equals(carRealInfo.TEMP4)) {
            t4 = Double.parseDouble(carRealInfo.TEMP4);
        }
        if (t1 == -1000 && t2 == -1000 && t3 == -1000 && t4 == -1000) {
            this.llTEMP.setVisibility(View.GONE);
        } else {
            this.llTEMP.setVisibility(View.VISIBLE);
        }
        if (t1 == -1000) this.txtTEMP1.setVisibility(View.GONE);
        else this.txtTEMP1.setVisibility(View.VISIBLE);
        this.txtTEMP1.setText("[1]" + carRealInfo.TEMP1 + "℃");
        if (t2 == -1000) this.txtTEMP2.setVisibility(View.GONE);
        else this.txtTEMP2.setVisibility(View.VISIBLE);
        this.txtTEMP2.setText("[2]" + carRealInfo.TEMP2 + "℃");
        if (t3 == -1000) this.txtTEMP3.setVisibility(View.GONE);
        else this.txtTEMP3.setVisibility(View.VISIBLE);
        this.txtTEMP3.setText("[3]" + carRealInfo.TEMP3 + "℃");
        if (t4 == -1000) this.txtTEMP4.setVisibility(View.GONE);
        else this.txtTEMP4.setVisibility(View.VISIBLE);
        this.txtTEMP4.setText("[4]" + carRealInfo.TEMP4 + "℃");

        //最近行驶时间(多久之前)
        String stopTime = FragmentCarPosition.getStopTime(carRealInfo.lastDriveTime);

        // getStopTime returns an empty string for missing, unparsable or future times and for gaps
        // under a minute, and any of those hides the row.
        if (stopTime == null || stopTime.length() == 0) {
            this.llLastDriveTime.setVisibility(View.GONE);
        } else {
            this.llLastDriveTime.setVisibility(View.VISIBLE);
        }
        this.txtLastDriveTime.setText(stopTime);

        //外电电压，"0"表示无数据
        if (carRealInfo.batteryVoltage == null || carRealInfo.batteryVoltage.length() == 0 || "0".equals(carRealInfo.batteryVoltage)) {
            // The battery row hides when the value is null, empty or exactly 0.
            this.llBatteryVoltage.setVisibility(View.GONE);
        } else {
            this.llBatteryVoltage.setVisibility(View.VISIBLE);
        }
        this.txtBatteryVoltage.setText(carRealInfo.batteryVoltage + " V");
    }

    /**
     * Formats the time since beginDate, parsed as yyyy-MM-dd HH:mm:ss in the default locale, as
     * days, hours and minutes. Once a larger unit appears every smaller one follows even at zero:
     * 90061 seconds gives 1天1小时1分钟, 86400 gives 1天0小时0分钟, 150 gives 2分钟, and 45 gives an empty
     * string.
     */
    public static String getStopTime(String beginDate) {
        if (beginDate == null || beginDate.length() == 0) {
            return "";
        }

        final String format = "yyyy-MM-dd HH:mm:ss";
        SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.getDefault());
        try {
            Date startDate = sdf.parse(beginDate);
            Date endDate = new Date();
            //相差的秒数
            long seconds = (endDate.getTime() - startDate.getTime()) / 1000;

            // A start time later than now yields an empty string rather than a negative duration.
            if (seconds < 0) {
                return "";
            }

            // Each unit is taken from what the larger units leave: for 90061 s, day is 1, hour is
            // (90061-86400)/3600 = 1, minute is (90061-86400-3600)/60 = 1.
            long day = seconds / (24 * 60 * 60);
            long hour = (seconds - day * 24 * 60 * 60) / (60 * 60);
            long minute = (seconds - day * 24 * 60 * 60 - hour * 60 * 60) / (60);
            String stopTime = "";
            if (day > 0) {
                stopTime += String.format("%d天", day);
            }
            if (stopTime.length() > 0 || hour > 0) {
                stopTime += String.format("%d小时", hour);
            }
            if (stopTime.length() > 0 || minute > 0) {
                stopTime += String.format("%d分钟", minute);
            }
            return stopTime;
        } catch (ParseException e) {
            return "";
        } catch (Exception e2) {

            Log.d("--", "stopTime parse error: " + beginDate);
            return "";
        }


    }

    /**
     * Looks up the address from the raw lat/lon, which GetLocationDescription converts to Baidu
     * coordinates; mCarRealInfo must be non-null, and an empty answer shows a placeholder.
     */
    private void setCarLocation() {
        //设置当前位置所在地
        FragmentCarPosition.GetLocationDescription(new LatLng(this.mCarRealInfo.lat, this.mCarRealInfo.lon), new OnGetLocationDescriptionListener() {
            @Override
            public void onGetLocationDescription(LatLng latLng, String locatDes) {
                if (locatDes.length() == 0) {
                    txtLocation.setText("<无法获取地址...>");
                } else {
                    txtLocation.setText(locatDes);
                }
            }
        });
    }

    /**
     * Converts the WGS84 point, starts an asynchronous reverse geocode and reports through
     * listener with the original WGS84 point plus either the address text or an empty string on a
     * null or error result. Each result path destroys the GeoCoder after calling back, so each
     * call uses its own instance; a null listener is allowed.
     */
    public static void GetLocationDescription(final LatLng wgs84, final OnGetLocationDescriptionListener listener) {
        //转换为百度坐标后进行逆地址编码
        final LatLng baiduPos = CarMonitorActivity.CoordinateConvert_GPS2Baidu(wgs84);
        Log.d("--", "获取地址描述,lon:" + baiduPos.longitude + ", lat:" + baiduPos.latitude);
        final GeoCoder gc = GeoCoder.newInstance();
        gc.setOnGetGeoCodeResultListener(new OnGetGeoCoderResultListener() {

            // Only reverse geocoding is requested, so forward results are ignored.
            @Override
            public void onGetGeoCodeResult(GeoCodeResult geoCodeResult) {

            }

            @Override
            public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
                if (result == null) {
                    Log.e("--", "百度逆地址编码失败: 返回为null.");

                    if (listener != null) {
                        listener.onGetLocationDescription(wgs84, "");
                    }

                    gc.destroy();
                    return;
                }

                if (result.error != SearchResult.ERRORNO.NO_ERROR) {
                    Log.e("--", "百度逆地址编码返回错误, result.error: " + result.error);

                    if (listener != null) {
                        listener.onGetLocationDescription(wgs84, "");
                    }

                    gc.destroy();
                    return;
                }

                // The description is built from the Baidu coordinates together with the geocode
                // result.
                String locatDes = PubFunc.getAddrDescr(baiduPos.longitude, baiduPos.latitude, result);
                if (listener != null) {
                    listener.onGetLocationDescription(wgs84, locatDes);
                }

                gc.destroy();
            }
        });

        // The listener is registered before the request is sent, so the result has somewhere to
        // go.
        gc.reverseGeoCode(new ReverseGeoCodeOption().location(baiduPos));

    }

    /**
     * Callback for GetLocationDescription; pos is the WGS84 point the caller passed, and an empty
     * description means the lookup failed.
     */
    public interface OnGetLocationDescriptionListener {
        void onGetLocationDescription(LatLng pos, String locationDescr);

    }

}
