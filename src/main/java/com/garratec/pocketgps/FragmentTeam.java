/*
 * Shows car teams on a Baidu map. Team names and car ids come from the server's app_GetTeams call
 * and fill both a row of top TextViews and a popup list. Picking a team clears the map, looks up
 * local car records for the team's ids, requests their real-time info, and draws a marker plus a
 * plate label for each car, fitted to their bounds. While the fragment is visible, a Handler loop
 * re-requests real-time info every 10 s, moves markers and refreshes an open info window.
 * mapCarListVersion is bumped on each selection so late replies for an older selection are
 * dropped.
 */
package com.garratec.pocketgps;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.Text;
import com.baidu.mapapi.map.TextOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.garratec.http.OnServiceResponse;
import com.garratec.http.ServiceProxy;
import com.garratec.http.ServiceRequestContent;
import com.garratec.http.ServiceResponseContent;
import com.garratec.model.CarInfo;
import com.garratec.model.CarRealInfo;
import com.garratec.model.UserInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//组队监控界面：按车辆组队在地图上显示车辆
public class FragmentTeam extends Fragment {
    //是否隐藏
    private boolean mHidden = true;

    //是否已经初始化地图
    private boolean mMapViewInited = false;

    //实时数据的刷新间隔
    private final int REFRESH_INTERVAL = 10000;  //刷新间隔（ms）

    //刷新实时信息定时器
    private final Handler refreshHandler = new Handler();
    /**
     * Reposts itself after each run, so the single post in onActivityCreated starts an endless
     * loop (first tick about 10 s after start, then every 10 s) that only removeCallbacks in
     * onDestroy stops; doRefreshRealData returns early while hidden, so the loop keeps ticking but
     * sends nothing.
     */
    private final Runnable doRefreshRun = new Runnable() {
        @Override
        public void run() {
            doRefreshRealData();

            refreshHandler.postDelayed(this, REFRESH_INTERVAL);
        }
    };

    //百度地图相关
    private MapView mMapView = null;
    /**
     * Stays null until initMap runs on the first show; removeAllCarOnMap and addCarToMap use it
     * unchecked, which is why onHiddenChanged creates the map before reloading teams.
     */
    private BaiduMap mMap = null;
    /**
     * The info window currently or last shown. Its tag holds the car id as a string, or "" once
     * replaced, and doCarRealInfoUpdate compares that tag to decide whether to redraw it.
     */
    private InfoWindow mInfoWindow = null;

    /**
     * Reads the "ci" and "ri" bundles that CarOnMap.setMarker stores on each car marker. Markers
     * without them return false so the map keeps its default handling, and returning true consumes
     * the click.
     */
    private BaiduMap.OnMarkerClickListener mOnCarMarkClick = new BaiduMap.OnMarkerClickListener() {
        @Override
        public boolean onMarkerClick(Marker marker) {
            if (marker == null) {
                Log.e("--", "on mark click. mark is null.");
                return false;
            }
            //取出附加的车辆信息
            Bundle bd = marker.getExtraInfo();
            if (bd == null) {
                Log.e("--", "on mark click. extra info is null.");
                return false;
            }
            Bundle ciBundle = bd.getBundle("ci");
            Bundle riBundle = bd.getBundle("ri");
            if (ciBundle == null || riBundle == null) {
                Log.e("--", "on mark click. car info or realinfo is null.");
                return false;
            }

            showMapInfoWindow(marker, ciBundle, riBundle);

            return true;
        }

        // Inflates a new popup view on every click and fills it through setInfoWindowContent. The
        // close button, the position and the tag are all bound to this car.
        private void showMapInfoWindow(Marker marker, Bundle carInfo, Bundle realInfo) {
            View carInfoView = LayoutInflater
                    .from(getContext())
                    .inflate(R.layout.popup_carinfo,
                            null);
            setInfoWindowContent(carInfoView, carInfo, realInfo);

            //设置该车辆展开窗口部分关闭按钮事件
            carInfoView.findViewById(R.id.img_car_pop_close)
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Only hides the window. mInfoWindow keeps its tag, but the refresh
                            // also requires the view to be shown, so a closed window is not
                            // redrawn.
                            mMap.hideInfoWindow();
                        }
                    });


            // The old tag is blanked before hiding so that a refresh already running for the
            // previous car no longer matches it.
            if (mInfoWindow != null) {
                mInfoWindow.setTag("");
                mMap.hideInfoWindow();
            }
            mInfoWindow = new InfoWindow(carInfoView, marker.getPosition(), -10);
            // Stored as a string because the refresh builds "" + sqlCarID and compares with
            // equals.
            mInfoWindow.setTag("" + carInfo.getInt("id"));
            mMap.showInfoWindow(mInfoWindow);
        }
    };
    //弹出菜单中显示的组队列表
    private List<CarTeam> mPopupData = new ArrayList<>();
    /**
     * Backed by mPopupData itself. refreshPopupTeams clears and refills that same list and then
     * notifies, so the adapter sees the new teams without being rebuilt.
     */
    private PopupListViewAdapter mPopupAdapter = null;
    //顶部显示组名的TextView
    private Map<String, TextView> topTextViewMap;

    /**
     * Binds one car's static info and latest real-time info to its two overlays. Refreshes replace
     * realInfo and move the same marker and text rather than adding new overlays.
     */
    private class CarOnMap {
        CarInfo info;
        CarRealInfo realInfo;
        Marker mark;
        Text txt;

        CarOnMap(CarInfo info, CarRealInfo realInfo) {
            this.info = info;
            this.realInfo = realInfo;
        }

        private Marker getMark() {
            return mark;
        }

        /**
         * Stores a bundle built right now from info and realInfo as the marker's extra info. A
         * later change to realInfo reaches click handling only after setMarker is called again.
         */
        private void setMarker(Marker mk) {
            mark = mk;
            mark.setExtraInfo(toBundle());
        }

        private Text getText() {
            return txt;
        }

        private void setText(Text tx) {
            txt = tx;
        }

        /**
         * The keys "ci" and "ri" are the ones the marker click listener reads back.
         */
        private Bundle toBundle() {
            Bundle bd = new Bundle();
            bd.putBundle("ci", info.toBundle());
            bd.putBundle("ri", realInfo.toBundle());
            return bd;
        }
    }

    //放置地图上的车辆列表
    private Map<Integer, CarOnMap> mMapCarList = new HashMap<>();
    //mMapCarList的版本号。每次选择车辆分组时都会加1。获取实时信息的回调函数返回时会先判断当前的版本号与请求时的版本号是否相同，相同才进行处理。
    //这样就可以避免在异步过程中，当用户选择了另一个车辆分组后，仍然执行前面请求实时数据的回调处理
    private int mapCarListVersion = 0;

    //选中的组队名称
    private String mLastSelectedName;

    //popup menu
    private PopupWindow mPopupWindow;

    /**
     * Request codes that onActivityResult uses to tell the new-team input result from the
     * team-editor result.
     */
    private final int REQ_CODE_NEW_TEAM = 0;
    private final int REQ_CODE_EDIT_TEAM = 1;

    /**
     * Only inflates the layout. initMap later casts the root view to LinearLayout and appends the
     * MapView to it, so the layout's root must stay a LinearLayout.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_team, container, false);
    }

    /**
     * initPopMenu needs getView(), which is non-null only after onCreateView has returned. The
     * refresh timer also starts here, while mHidden is still true.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        initPopMenu();  //要在onActivityCreated里执行

        //启动定时器定时刷新实时界面
        refreshHandler.postDelayed(doRefreshRun, REFRESH_INTERVAL);
    }

    /**
     * Driven by the host showing and hiding this fragment. mHidden starts true, so the timer does
     * no work until the fragment is first shown.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        mHidden = hidden;
        if (!hidden) {  //显示页面之后
            // The map is created only on the first show. Until then mMapView and mMap are null,
            // which is why the lifecycle methods below check mMapView. The team refresh below
            // uses mMap, so it must run after this.
            if (!mMapViewInited) {
                initMap();
                mMapViewInited = true;
            }
            // Every show reloads teams from the server. That clears the map and reselects the last
            // chosen team by name.
            getAndRefreshTeams();   //刷新组队信息
            setMapTrafficLayer();   //设置地图的路况显示
        }
    }

    //刷新实时数据
    private void doRefreshRealData() {
        // The network request is skipped while hidden or when no car is on the map. An empty team
        // therefore causes no periodic traffic.
        if (mHidden) { //如果不是当前tab显示，就直接返回
            return;
        }
        if (mMapCarList == null || mMapCarList.size() == 0) {
            return;
        }
        // Example: the version is 3 when the request goes out; if the user picks another team
        // before the reply, the version becomes 4 and this reply is ignored.
        final int lastVersion = mapCarListVersion;  //存一下当前的版本号
        List<Integer> ids = new ArrayList<>();
        ids.addAll(mMapCarList.keySet());
        doGetRealInfo(ids, new OnGetCarRealInfo() {
            @Override
            public void onRealInfoGet(Map<Integer, CarRealInfo> realInfos) {
                if (lastVersion != mapCarListVersion) {  //如果版本号不相等，说明用户已经选择了新的车队，那么刚才的实时数据回调就没必要处理了。
                    return;
                }

                for (Map.Entry<Integer, CarRealInfo> entry : realInfos.entrySet()) {
                    doCarRealInfoUpdate(entry.getKey(), entry.getValue());
                }
            }

            // Ids no longer on the map are ignored. The icon is rebuilt from car type and
            // direction, then tinted for warning (status text containing "警"), online state and
            // speed cut to an int, e.g. 42.9 becomes 42. Label and marker then move to the new
            // Baidu coordinates.
            private void doCarRealInfoUpdate(int carID, CarRealInfo realInfo) {
                CarOnMap mapCar = mMapCarList.get(carID);
                if (mapCar == null) {
                    return;
                }
                mapCar.realInfo = realInfo;
                CarInfo carInfo = mapCar.info;
                int img = FragmentGroup.getCarImage(carInfo.carType, realInfo.direct);
                //更新车辆图标
                ImageView imageView = new ImageView(getContext());
                imageView.setImageResource(img);
                boolean isWarn = false;
                if (realInfo.statusDes != null && realInfo.statusDes.length() > 0) {
                    isWarn = realInfo.statusDes.contains("警");
                }

                FragmentGroup.ChangeCarImageViewByStatus(imageView, isWarn, realInfo.isOnline, (int) realInfo.speed);
                BitmapDescriptor icon = BitmapDescriptorFactory.fromView(imageView);
                //更新marker位置
                LatLng curPos = new LatLng(realInfo.bdLat, realInfo.bdLon);
                //更新text位置
                Text txt = mapCar.getText();
                if (txt != null) {
                    txt.setPosition(curPos);
                }
                Marker marker = mapCar.getMark();
                if (marker != null) {
                    marker.setPosition(curPos);
                    marker.setIcon(icon);
                    // Calling setMarker again re-stores the extra-info bundle, so a later marker
                    // click shows the realInfo assigned above and not the data from when the
                    // marker was added. Keep that assignment before this call.
                    mapCar.setMarker(marker);
                }

                // Redraws only when the open window belongs to this car and its view is on screen.
                // Each redraw also starts a new address lookup, so an open window triggers one
                // every 10 s.
                if (mInfoWindow != null && mInfoWindow.getTag().equals("" + carInfo.sqlCarID)) {
                    //如果当前显示的是本车辆的info window, 且该window是显示着的，就重新刷新一下
                    View v = mInfoWindow.getView();
                    if (v != null && v.isShown()) {
                        mInfoWindow.setPosition(curPos);
                        setInfoWindowContent(v, carInfo.toBundle(), realInfo.toBundle());
                    }
                }
            }
        });
    }

    //获取并刷新组队信息
    private void getAndRefreshTeams() {
        //获取组队信息
        doGetTeams(new OnCarTeamsGot() {
            // Order matters: doBeforeRefreshTeams clears the map and makes a new topTextViewMap
            // before refreshScrollTeams fills it. With no previous selection the first team is
            // picked. Otherwise the team with the same name is picked; if that name is gone,
            // nothing is selected and the map stays empty. With duplicate names each match is
            // selected in turn, and the version bump lets only the last one's reply draw.
            @Override
            public void OnTeamsGotSuccess(List<CarTeam> teams) {
                doBeforeRefreshTeams();
                refreshScrollTeams(teams);  //滚动数组刷新
                refreshPopupTeams(teams);   //弹出式刷新
                if (mLastSelectedName == null || mLastSelectedName.length() == 0) {
                    if (teams.size() > 0) {
                        doCarTeamSelect(teams.get(0));
                    }
                } else {
                    if (teams.size() > 0) {
                        for (CarTeam t : teams) {
                            if (mLastSelectedName.equals(t.getName())) {
                                doCarTeamSelect(t);
                            }
                        }
                    }
                }
            }

            @Override
            public void OnTeamsGotFail(String errMsg) {
                // On failure the old buttons, popup list and cars are left as they were.
                Toast.makeText(getContext(), errMsg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    //刷新参数初始化
    private void doBeforeRefreshTeams() {
        // The old TextViews are removed by refreshScrollTeams, so a fresh map keyed by name
        // replaces the old one rather than being edited.
        removeAllCarOnMap();
        topTextViewMap = new HashMap<>();
    }


    @Override
    public void onResume() {
        super.onResume();
        // Map lifecycle calls are forwarded only once initMap has created the MapView, which may
        // never happen if the fragment is never shown.
        if (mMapView != null) {
            mMapView.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mMapView != null) {
            mMapView.onPause();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The timer is stopped before the MapView is destroyed, so a tick cannot run after this
        // point.
        refreshHandler.removeCallbacks(doRefreshRun);
        if (mMapView != null) {
            mMapView.onDestroy();
        }
    }

    //初始化百度地图：如果不是第一次显示，就不需要初始化了
    private void initMap() {
        // Builds the MapView in code and appends it to the root LinearLayout, removes one of its
        // child views by index, and registers the car marker listener on the map.
        View v = getView();
        LinearLayout ll = (LinearLayout) v;
        MapView mp = new MapView(v.getContext());
        ll.addView(mp);

        mp.setClickable(true);

        mMapView = mp;
        //去掉放缩比例和缩放按钮
        mMapView.removeViewAt(2);

        mMap = mMapView.getMap();

        mMap.setOnMarkerClickListener(mOnCarMarkClick);
    }

    //设置是否显示交通路况
    private void setMapTrafficLayer() {
        // The user setting is looked up by a string-resource key. The traffic layer changes only
        // when the stored value is a Boolean and the map exists; otherwise it stays as it is.
        String sParam = getString(R.string.user_param_show_traffic_on_monitor_map);
        Object param = MainActivity.loginUser.GetParams(sParam);
        if (param instanceof Boolean) {
            boolean bShowTraffic = (boolean) param;
            if (mMap != null) {
                mMap.setTrafficEnabled(bShowTraffic);
            }
        }
    }

    //将一辆车放到地图上
    private void addCarToMap(CarOnMap carOnMap) {
        // Uses the same icon rules as doCarRealInfoUpdate. The label is added first and the marker
        // second, both at the same point, with the label anchored at its horizontal centre and top
        // edge.
        CarInfo carInfo = carOnMap.info;
        CarRealInfo realInfo = carOnMap.realInfo;
        int img = FragmentGroup.getCarImage(carInfo.carType, realInfo.direct);
        ImageView imageView = new ImageView(getContext());
        imageView.setImageResource(img);

        boolean isWarn = false;
        if (realInfo.statusDes != null && realInfo.statusDes.length() > 0) {
            isWarn = realInfo.statusDes.contains("警");
        }

        FragmentGroup.ChangeCarImageViewByStatus(imageView, isWarn, realInfo.isOnline, (int) realInfo.speed);

        BitmapDescriptor icon = BitmapDescriptorFactory.fromView(imageView);

        //实时信息中保存的就是百度经纬度，可以直接使用
        LatLng ll = new LatLng(realInfo.bdLat, realInfo.bdLon);
        OverlayOptions txtOptions = new TextOptions().position(ll)
                .bgColor(getResources().getColor(R.color.bg_gray))  //背景颜色
                .align(Text.ALIGN_CENTER_HORIZONTAL, Text.ALIGN_TOP)
                .text(carInfo.carNO)
                .fontColor(Color.BLUE)
                .fontSize(18);
        Text txt = (Text) mMap.addOverlay(txtOptions);
        carOnMap.setText(txt);

        OverlayOptions option = new MarkerOptions().position(ll).icon(icon);
        Marker marker = (Marker) mMap.addOverlay(option);
        // Must follow addOverlay, because setMarker writes the car bundle onto the marker that the
        // map just returned.
        carOnMap.setMarker(marker);
    }

    /**
     * Fills a popup view from bundle keys and stretches its top row to the full screen width.
     * Mileage example: todayMileage 12345 and mileage "356" give "[今日]12km; [总]356km" (integer
     * division by 1000). With todayMileage 0 and mileage "0" the row is hidden.
     */
    private void setInfoWindowContent(View v, Bundle carInfoB, Bundle realInfoB) {
        LinearLayout llTop = (LinearLayout) v.findViewById(R.id.ll_car_pop_top);
        int screenWidth = getActivity().getWindowManager().getDefaultDisplay().getWidth();
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(screenWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
        llTop.setLayoutParams(lp);

        TextView txtTitle = (TextView) v.findViewById(R.id.txt_car_pop_carno);
        txtTitle.setText(carInfoB.getString("carNO"));

        LinearLayout llGpsTime = (LinearLayout) v.findViewById(R.id.ll_car_pop_gpstime);
        LinearLayout llMileage = (LinearLayout) v.findViewById(R.id.ll_car_pop_mileage);
        LinearLayout llLastStopTime = (LinearLayout) v.findViewById(R.id.ll_car_pop_laststoptime);
        TextView txtStatus = (TextView) v.findViewById(R.id.txt_car_pop_status);
        TextView txtGpsTime = (TextView) v.findViewById(R.id.txt_car_pop_gpstime);
        TextView txtMileage = (TextView) v.findViewById(R.id.txt_car_pop_mileage);
        TextView txtLastStopTime = (TextView) v.findViewById(R.id.txt_car_pop_laststoptime);
        final TextView txtLocation = (TextView) v.findViewById(R.id.txt_car_pop_location);

        txtStatus.setText(realInfoB.getString("statusDes"));  //离线-xxx
        txtGpsTime.setText(realInfoB.getString("gpsTime"));

        String mileage = realInfoB.getString("mileage");
        boolean bHasMileage = mileage != null && mileage.length() > 0 && !mileage.equals("0");
        boolean bHasTodayMileage = realInfoB.getInt("todayMileage") > 0;
        String s = "";
        if (bHasTodayMileage) {
            s = "[今日]" + (realInfoB.getInt("todayMileage") / 1000) + "km";
        }
        if (bHasMileage) {
            if (s.length() > 0) {
                s += "; ";
            }
            s += "[总]" + mileage + "km";
        }
        if (s.length() > 0) {
            txtMileage.setText(s);
        } else { //没有可显示的项，就隐藏掉整个LinearLayout
            llMileage.setVisibility(View.GONE);
        }

        // getStopTime returns an empty string when there is no stop time to show, and then the
        // whole row is hidden.
        String lastStopTime = FragmentCarPosition.getStopTime(realInfoB.getString("lastDriveTime"));  //今日未停车
        if (lastStopTime.length() > 0) {
            txtLastStopTime.setText(lastStopTime);
        } else {
            llLastStopTime.setVisibility(View.GONE);
        }

        // The address is looked up asynchronously from the bundle's "lat" and "lon", not bdLat and
        // bdLon. The reply writes into the captured txtLocation, and an empty description shows a
        // failure text instead.
        FragmentCarPosition.GetLocationDescription(
                new LatLng(realInfoB.getDouble("lat"), realInfoB.getDouble("lon")),
                new FragmentCarPosition.OnGetLocationDescriptionListener() {
                    @Override
                    public void onGetLocationDescription(LatLng latLng, String description) {
                        if (description.length() == 0) {
                            txtLocation.setText("<获取地址失败...>");
                        } else {
                            txtLocation.setText(description);
                        }
                    }
                });
    }

    //根据所有车辆坐标，设置地图边界
    private void setMapBounds(LatLngBounds mapBounds) {
        //设定该地图范围内可见
        MapStatusUpdate mapStatusUpdate = MapStatusUpdateFactory.newLatLngBounds(mapBounds,
                mMapView.getWidth(),
                mMapView.getHeight());
        mMap.setMapStatus(mapStatusUpdate);
    }

    /**
     * doGetTeams reports its outcome through one of these two methods.
     */
    private interface OnCarTeamsGot {
        public abstract void OnTeamsGotSuccess(List<CarTeam> teams);

        public abstract void OnTeamsGotFail(String errMsg);
    }

    /**
     * Returns silently when there is no callback, and fails at once when there is no login
     * session. The client field is "android" plus "_V" and the app version when known, e.g.
     * "android_V1.2.3".
     */
    private void doGetTeams(final OnCarTeamsGot onCarTeamsGot) {
        if (onCarTeamsGot == null) {
            return;
        }
        if (MainActivity.loginUser == null || MainActivity.loginUser.sessionID.length() == 0) {
            onCarTeamsGot.OnTeamsGotFail("尚未登录，无法获取车辆团队列表.");
            return;
        }
        ServiceProxy proxy = new ServiceProxy();
        String sUrl = getString(R.string.api_url);

        String sVer = PubFunc.getAppVersion(getContext());
        String sClient = "android";
        if (sVer.length() > 0) {
            sClient += "_V" + sVer;
        }
        String sApiName = "app_GetTeams";
        HashMap<String, Object> paramMap = new HashMap<String, Object>();
        paramMap.put("sessionID", MainActivity.loginUser.sessionID);
        ServiceRequestContent request = new ServiceRequestContent(sClient, sApiName, paramMap);

        proxy.DoPostAsync(sUrl, request, new OnServiceResponse() {
            @Override
            public void OnResponse(ServiceResponseContent response) {
                int iRet;
                iRet = response.getResponseStatus();

                // HTTP-level failures and server error codes are mapped to separate user messages
                // before the data is parsed.
                if (iRet != ServiceResponseContent.STATUS_OK) { //http请求失败
                    String errMsg = AppError.GetIntfCallError(iRet);
                    onCarTeamsGot.OnTeamsGotFail(errMsg);
                    return;
                }

                iRet = response.getErrorCode();
                if (iRet != 0) {
                    String errMsg = AppError.GetIntfErrCodeError(iRet);
                    onCarTeamsGot.OnTeamsGotFail(errMsg);
                    return;
                }
                final List<CarTeam> teams = new ArrayList<>();

                Object oJArray = response.getReturnData();
                // Missing or empty return data counts as success with no teams. refreshScrollTeams
                // and refreshPopupTeams then show empty lists, and nothing is selected.
                if (oJArray == null) {
                    onCarTeamsGot.OnTeamsGotSuccess(teams);
                    return;
                }
                JSONArray jArray = (JSONArray) response.getReturnData();
                if (jArray.length() == 0) {
                    onCarTeamsGot.OnTeamsGotSuccess(teams);
                    return;
                }

                try {
                    for (int i = 0; i < jArray.length(); i++) {
                        final JSONObject jObj = jArray.getJSONObject(i);
                        final String teamName = jObj.getString("teamName");

                        List<Integer> carIds = new ArrayList<>();
                        // carIDs is optional. When it is absent or not an array, the team gets an
                        // empty id list and still appears.
                        if (jObj.has("carIDs") && jObj.get("carIDs") instanceof JSONArray) {
                            JSONArray cJArray = jObj.getJSONArray("carIDs");
                            for (int j = 0; j < cJArray.length(); j++) {
                                carIds.add(cJArray.getInt(j));
                            }
                        }

                        teams.add(new CarTeam(teamName, carIds));
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    String errMsg = "组队信息获取失败.";
                    onCarTeamsGot.OnTeamsGotFail(errMsg);
                    return;
                }
                onCarTeamsGot.OnTeamsGotSuccess(teams);
            }
        });
    }

    //由于要通过组队名找到TextView，再更改其Typeface，所以如果直接由ScrollView加载自己的子项比较麻烦，所以组装title用自定义方式
    private void refreshScrollTeams(List<CarTeam> teams) {
        View fragmentView = getView();
        LinearLayout llScrollButtons = (LinearLayout) fragmentView.findViewById(R.id.ll_team_buttons);
        llScrollButtons.removeAllViews();

        for (int i = 0; i < teams.size(); i++) {
            final CarTeam team = teams.get(i);

            TextView txtBtn = new TextView(fragmentView.getContext());

            txtBtn.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
            txtBtn.setGravity(Gravity.CENTER);
            txtBtn.setTextSize(16);
            txtBtn.setText(String.format("%s(%d)", team.getName(), team.getCarIds().size()));

            txtBtn.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));    //非选中组用这种

            txtBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    doCarTeamSelect(team);
                }
            });

            llScrollButtons.addView(txtBtn);

            //要用btn name查找到TextView
            topTextViewMap.put(team.getName(), txtBtn);
        }
    }

    //将某个顶部按钮（TextView）设置为选中
    private void makeTopTeamNameSelected(String teamName) {
        if (topTextViewMap == null) {
            return;
        }
        //将旧的置为非选中
        if (mLastSelectedName != null && mLastSelectedName.length() > 0) {
            TextView lastTxt = topTextViewMap.get(mLastSelectedName);
            if (lastTxt != null) {
                lastTxt.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
            }
        }
        //将新的置为选中
        if (teamName.length() > 0) {
            TextView txt = topTextViewMap.get(teamName);
            if (txt != null) {
                txt.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            }
        }
    }

    /**
     * Safe to call whether or not the popup is showing.
     */
    private void hidePopupWindow() {
        if (mPopupWindow != null && mPopupWindow.isShowing()) {
            mPopupWindow.dismiss();
        }
    }

    /**
     * The popup is focusable, touchable outside and given a background drawable so that taps
     * outside dismiss it. The add item and list rows close it before acting. The menu icon toggles
     * it open and closed.
     */
    private void initPopMenu() {
        View menuView = getLayoutInflater().inflate(R.layout.popup_carteam, null, false);
        mPopupWindow = new PopupWindow(menuView, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, true);
        mPopupWindow.setFocusable(true);
        mPopupWindow.setOutsideTouchable(true);  //如果不设置这个属性，在点到其它地方时不会立即消取
        mPopupWindow.setBackgroundDrawable(new BitmapDrawable());

        TextView txtAddTeam = (TextView) menuView.findViewById(R.id.txt_add_team);
        txtAddTeam.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hidePopupWindow();
                newTeam();
            }
        });

        ListView lv = (ListView) menuView.findViewById(R.id.lv_popup_car_teams);
        mPopupAdapter = new PopupListViewAdapter(getView().getContext(), R.layout.lv_car_team_item, mPopupData);
        lv.setAdapter(mPopupAdapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                hidePopupWindow();
                CarTeam team = (CarTeam) parent.getAdapter().getItem(position);
                doCarTeamSelect(team);
            }
        });

        final ImageView img = (ImageView) getView().findViewById(R.id.img_team_popupmenu);
        img.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mPopupWindow.isShowing()) {
                    mPopupWindow.dismiss();
                } else {
                    mPopupWindow.showAsDropDown(img);
                }

            }
        });
    }

    //由于增加了ImageView项（组队名后的笔样图标），所以自己实现一个Adapter
    private class PopupListViewAdapter extends ArrayAdapter<CarTeam> {
        private int resourceId;

        /**
         * The team comes from the view tag that getView sets on each row's edit icon.
         */
        private View.OnClickListener mOnImageEditClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Object tag = v.getTag();
                if (tag instanceof CarTeam) {
                    hidePopupWindow();
                    CarTeam team = (CarTeam) tag;
                    editTeam(team);
                }
            }
        };

        public PopupListViewAdapter(Context context, int textViewResourceId, List<CarTeam> objects) {
            super(context, textViewResourceId, objects);
            resourceId = textViewResourceId;
        }

        /**
         * Rows follow the ViewHolder pattern. Tag and listener are reset on every bind, so a
         * recycled row edits the team it now shows.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            CarTeam item = getItem(position);
            View view;
            ViewHolder viewHolder;
            if (convertView == null) {
                view = LayoutInflater.from(getContext()).inflate(resourceId, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.txtTeamName = (TextView) view.findViewById(R.id.txt_popup_car_team_name);
                viewHolder.imgTeamEdit = (ImageView) view.findViewById(R.id.img_popup_car_team_edit);
                view.setTag(viewHolder);
            } else {
                view = convertView;
                viewHolder = (ViewHolder) view.getTag();
            }

            viewHolder.txtTeamName.setText(item.getName());

            viewHolder.imgTeamEdit.setTag(item);
            viewHolder.imgTeamEdit.setOnClickListener(mOnImageEditClick);

            return view;
        }

        class ViewHolder {
            TextView txtTeamName;
            ImageView imgTeamEdit;
        }
    }

    /**
     * Mutates the adapter's own list and then notifies, as noted on mPopupAdapter.
     */
    private void refreshPopupTeams(List<CarTeam> teams) {
        mPopupData.clear();
        mPopupData.addAll(teams);
        mPopupAdapter.notifyDataSetChanged();
    }

    //清除所有地图上的车辆
    private void removeAllCarOnMap() {
        mMap.clear();
        mMapCarList.clear();
    }

    //选择了一个车辆分组
    private void doCarTeamSelect(CarTeam team) {
        if (team == null) {
            return;
        }
        Log.d("--", "选择了车辆分组: " + team.getName() + ", 车辆id数组: " + team.getCarIds().toString());

        //更改一下为选中项
        makeTopTeamNameSelected(team.getName());
        mLastSelectedName = team.getName();

        mapCarListVersion++;   //这个变量记录清除的次数

        //先清除地图上原有的车辆
        removeAllCarOnMap();

        //然后将新的车辆信息结构（包括实时信息）放到地图上
        Context ctx = getView().getContext();
        String userName = MainActivity.loginUser.userName;

        List<Integer> carIds = team.getCarIds();
        // Captured after the increment above, so only the reply to this latest request can pass
        // the check in the callback.
        final int lastVersion = mapCarListVersion;
        // Collects each drawn car's position; two cars give bounds spanning both. The bounds are
        // applied only when at least one car was drawn.
        final LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
        if (carIds.size() > 0) {
            // Records are looked up per logged-in user name, so ids unknown locally drop out here,
            // before any request is made.
            final List<CarInfo> carInfoList = CarInfo.getCarInfoListByCarIDList(ctx, userName, carIds);
            Log.d("--", "从sqlite中读取到的车辆信息数量: " + carInfoList.size());
            if (carInfoList.size() > 0) {
                List<Integer> ids = new ArrayList<>();
                for (CarInfo car : carInfoList) {
                    ids.add(car.sqlCarID);
                }
                //首先获取这些车辆的实时信息
                doGetRealInfo(ids, new OnGetCarRealInfo() {
                    //用车辆的数据库ID做为map的key
                    @Override
                    public void onRealInfoGet(Map<Integer, CarRealInfo> realInfos) {
                        if (lastVersion != mapCarListVersion) {  //如果版本号不相等，说明用户此时又选择了另一个分组，那么刚才的实时数据回调就没必要处理了。
                            return;
                        }

                        for (CarInfo carInfo : carInfoList) {
                            CarRealInfo realInfo = realInfos.get(carInfo.sqlCarID);
                            // Cars missing from the reply are neither drawn nor put in
                            // mMapCarList, so periodic refreshes never ask for them until the team
                            // is selected again.
                            if (realInfo != null) {
                                CarOnMap carOnMap = new CarOnMap(carInfo, realInfo);
                                addCarToMap(carOnMap);

                                //将当前车辆加入到map车辆列表中，以便后面做实时信息刷新
                                mMapCarList.put(carInfo.sqlCarID, carOnMap);

                                LatLng curPos = new LatLng(realInfo.bdLat, realInfo.bdLon);

                                boundsBuilder.include(curPos);
                            }
                        }
                        //设定地图的显示范围
                        if (mMapCarList.size() > 0) {
                            setMapBounds(boundsBuilder.build());
                        }
                    }
                });


            }
        }
    }

    //组装获取车辆实时信息的请求
    private ServiceRequestContent getHttpRequest(List<Integer> carIds) {
        String sessionID = MainActivity.loginUser.sessionID;
        JSONArray carIDList = new JSONArray();
        for (Integer id : carIds) {
            carIDList.put(id.intValue());
        }
        String sVer = PubFunc.getAppVersion(getView().getContext());
        String sClient = "android";
        if (sVer.length() > 0) {
            sClient += "_V" + sVer;
        }


        HashMap<String, Object> paramMap = new HashMap<String, Object>();
        paramMap.put("sessionID", sessionID);
        paramMap.put("carIDList", carIDList);
        ServiceRequestContent request = new ServiceRequestContent(sClient, "app_GetRealInfoListV3", paramMap);
        return request;
    }

    private interface OnGetCarRealInfo {
        public abstract void onRealInfoGet(Map<Integer, CarRealInfo> realInfos);
    }

    //获取车辆实时信息，完成后回调
    private void doGetRealInfo(List<Integer> carIds, final OnGetCarRealInfo onGetInfo) {
        ServiceProxy proxy = new ServiceProxy();

        ServiceRequestContent req = getHttpRequest(carIds);

        String sUrl = getString(R.string.api_url);

        proxy.DoPostAsync(sUrl, req, new OnServiceResponse() {
            @Override
            public void OnResponse(ServiceResponseContent response) {
                int responseStatus = response.getResponseStatus();

                if (responseStatus != ServiceResponseContent.STATUS_OK) {
                    Log.d("--", "获取实时信息失败.  response.getResponseStatus = " + responseStatus);
                    return;
                }

                int errCode = response.getErrorCode();
                if (errCode != 0) {
                    Log.d("--", "获取实时信息失败.  errorCode = " + errCode);
                    return;
                }
                JSONArray jArray = (JSONArray) response.getReturnData();
                if (jArray == null || jArray.length() == 0) {
                    return;
                }
                String userName = MainActivity.loginUser.userName;
                Map<Integer, CarRealInfo> carRealInfos = new HashMap<>(); //key是carid
                List<CarRealInfo> carList = new ArrayList<CarRealInfo>();
                for (int i = 0; i < jArray.length(); i++) {
                    // The try sits inside the loop so that one bad element does not discard the
                    // others.
                    try {
                        JSONObject jObj = jArray.getJSONObject(i);
                        if (jObj == null) {
                            continue;
                        }
                        CarRealInfo car = new CarRealInfo(getActivity(), userName);
                        if (CarMonitorActivity.JSONObject2Object(jObj, car)) {
                            carList.add(car);
                            carRealInfos.put(car.carID, car); //key是carid
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                if (carList.size() > 0) {
                    //保存至sqllite的传输序列里
                    CarRealInfo.mSave(getActivity(), userName, carList);
                }

                if (onGetInfo != null) {
                    onGetInfo.onRealInfoGet(carRealInfos);
                }
            }
        });
    }

    //编辑一个车队：将参数传给TeamEditActivity
    private void editTeam(CarTeam team) {
        Intent intent = new Intent(getActivity(), TeamEditActivity.class);
        intent.putExtra("teamName", team.getName());
        int[] idsValue = new int[team.getCarIds().size()];
        for (int i = 0; i < team.getCarIds().size(); i++) {
            idsValue[i] = team.getCarIds().get(i);
        }
        intent.putExtra("carIds", idsValue);
        startActivityForResult(intent, REQ_CODE_EDIT_TEAM);
    }

    //新建车组
    private void newTeam() {
        Intent intent = new Intent(getActivity(), InputTextActivity.class);
        intent.putExtra("title", "新增组队");
        intent.putExtra("oldValue", "");
        intent.putExtra("allowEmpty", false);
        startActivityForResult(intent, REQ_CODE_NEW_TEAM);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQ_CODE_NEW_TEAM: {
                if (resultCode == Activity.RESULT_OK) {
                    return;
                }
                if (data == null) {
                    return;
                }
                String newName = data.getStringExtra("newValue");
                // Only newline, carriage return and tab are removed, e.g. "A\tB\n" becomes "AB";
                // spaces stay. A name that is empty afterwards is never sent.
                newName = newName.replace("\n", "").replace("\r", "").replace("\t", "");
                if (newName.length() == 0) {
                    return;
                }

                // On success the teams are reloaded, and the editor opens for the new name with no
                // cars yet.
                doNewCarTeam(newName, new OnNewCarTeam() {
                    @Override
                    public void OnNewCarTeamSuccess(String newName) {
                        // On success, the teams reload and the editor opens for the new team with an empty car list.
                        getAndRefreshTeams();
                        editTeam(new CarTeam(newName, new ArrayList<Integer>()));
                    }

                    @Override
                    public void OnNewCarTeamFail(String errMsg) {
                        Toast.makeText(getContext(), errMsg, Toast.LENGTH_SHORT).show();
                    }
                });

                break;
            }
            case REQ_CODE_EDIT_TEAM: {
                if (resultCode == Activity.RESULT_OK) {
                    return;
                }

                // Reloads teams so that edits made in the editor appear on the buttons, the popup
                // and the map.
                getAndRefreshTeams();
                break;
            }
        }
    }

    private interface OnNewCarTeam {
        public abstract void OnNewCarTeamSuccess(String newName);

        public abstract void OnNewCarTeamFail(String errMsg);
    }

    /**
     * Posts app_AddTeam with the session id and name. Success reports back the name that was sent,
     * since the reply carries no data that is read.
     */
    private void doNewCarTeam(final String name, final OnNewCarTeam onNewTeam) {
        if (onNewTeam == null) {
            return;
        }
        if (MainActivity.loginUser == null || MainActivity.loginUser.sessionID.length() == 0) {
            onNewTeam.OnNewCarTeamFail("尚未登录，无法新增组队.");
            return;
        }
        ServiceProxy proxy = new ServiceProxy();
        String sUrl = getString(R.string.api_url);

        String sVer = PubFunc.getAppVersion(getContext());
        String sClient = "android";
        if (sVer.length() > 0) {
            sClient += "_V" + sVer;
        }
        String sApiName = "app_AddTeam";
        HashMap<String, Object> paramMap = new HashMap<String, Object>();
        paramMap.put("sessionID", MainActivity.loginUser.sessionID);
        paramMap.put("teamName", name);
        ServiceRequestContent request = new ServiceRequestContent(sClient, sApiName, paramMap);

        proxy.DoPostAsync(sUrl, request, new OnServiceResponse() {
            @Override
            public void OnResponse(ServiceResponseContent response) {
                int responseStatus = response.getResponseStatus();
                if (responseStatus != ServiceResponseContent.STATUS_OK) { // http请求失败
                    String errMsg = AppError.GetIntfCallError(responseStatus);
                    onNewTeam.OnNewCarTeamFail(errMsg);
                    return;
                }

                int errCode = response.getErrorCode();
                if (errCode != 0) {
                    String errMsg = AppError.GetIntfErrCodeError(errCode);
                    onNewTeam.OnNewCarTeamFail(errMsg);
                    return;
                }

                onNewTeam.OnNewCarTeamSuccess(name);
            }
        });
    }


    /**
     * 车辆组队，只包含名称和车辆id这两个参数。
     */

    private class CarTeam {
        /**
         * Keeps the given list reference as is. editTeam and the button labels read it directly.
         */
        CarTeam(String name, List<Integer> carIds) {
            mName = name;
            mCarIds = carIds;
        }

        public String getName() {
            return mName;
        }

        public void setName(String name) {
            mName = name;
        }

        private String mName;

        public List<Integer> getCarIds() {
            return mCarIds;
        }

        public void setCarIds(List<Integer> carIds) {
            mCarIds = carIds;
        }

        private List<Integer> mCarIds;
    }

}
