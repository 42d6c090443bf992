/*
 * Shows the logged-in user's cars on a Baidu map as clusters and lets the user search them by
 * plate number. When the map first loads, a background task downloads every car position, converts
 * it to map coordinates and stores it in mCarList and mAllMyItems along with the overall bounds.
 * The first clustering then fits the map to those bounds, and after that each finished map move
 * re-clusters only the cars inside the visible area. Tapping a cluster zooms to its members;
 * tapping a car or a search result fetches real-time data into a popup. A progress dialog driven
 * through mWaitDlgHandler covers downloading, clustering and drawing.
 */
package com.garratec.pocketgps;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.clusterutil.clustering.Cluster;
import com.baidu.mapapi.clusterutil.clustering.ClusterItem;
import com.baidu.mapapi.clusterutil.clustering.ClusterManager;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.garratec.http.ServiceProxy;
import com.garratec.http.ServiceRequestContent;
import com.garratec.http.ServiceResponseContent;
import com.garratec.model.CarInfo;
import com.garratec.model.CarRealInfo;
import com.garratec.widget.AutoListView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// 车辆地理范围显示Activity
public class CarDistributionActivity extends Activity
        implements BaiduMap.OnMapStatusChangeListener, BaiduMap.OnMapLoadedCallback {
    /**
     * Used both as the list's page size and as the offset step in loadSearchData, so the third
     * page starts at offset 20.
     */
    private static final int SEARCH_PAGE_SIZE = 10; // 每次搜索返回10条记录

    private MapView mMapView;
    private BaiduMap mBaiduMap;
    /**
     * Receives marker taps because it is registered as the map's marker listener; doCluster
     * replaces all of its items on every run.
     */
    private ClusterManager<MyItem> mClusterManager;

    private ImageView mImgClear = null;
    private TextView mTxtSearchKey = null;

    /**
     * Set once, in onMapLoaded, so the download starts only once; onPostExecute also checks it
     * before clustering.
     */
    private boolean mMapLoaded = false;
    /**
     * Until this is true, onMapStatusChangeFinish does nothing, so no viewport clustering happens
     * before the downloaded cars have been parsed.
     */
    private boolean mFirstClustered = false;

    /**
     * The popup currently shown; each car tap hides the previous one before showing a new one.
     */
    private InfoWindow mInfoWindow = null;

    /**
     * Panel holding the search title and result list; a search shows it, an empty key hides it,
     * and setListViewHeight sizes it.
     */
    private LinearLayout mSearchPanel = null;

    // 所有车辆POI的类
    private class POICar {
        /**
         * Entries are keyed by carID in mCarList; doInBackground fills carID and pos, and pos is
         * what a tapped search result centers the map on.
         */
        public int carID;
        public String carNO;
        public String carType;
        public LatLng pos;
    }

    // 聚合点击事件，地图缩放到包含该聚合内所有车辆的范围
    private ClusterManager.OnClusterClickListener<MyItem> mOnClusterClick = new ClusterManager.OnClusterClickListener<MyItem>() {
        @Override
        public boolean onClusterClick(Cluster<MyItem> item) {
            // pan到当前点击的簇的点并且包括所有的点
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            for (MyItem mi : item.getItems()) {
                builder = builder.include(mi.getPosition());
            }
            MapStatusUpdate update = MapStatusUpdateFactory.newLatLngBounds(builder.build());
            mBaiduMap.setMapStatus(update);

            // Called directly so the items inside the new view are re-clustered right after the
            // zoom.
            onMapStatusChangeFinish(mBaiduMap.getMapStatus());

            return false;
        }
    };

    // 单个车辆点击事件
    private ClusterManager.OnClusterItemClickListener<MyItem> mOnCarItemClick = new ClusterManager.OnClusterItemClickListener<MyItem>() {
        @Override
        public boolean onClusterItemClick(MyItem myItem) {
            // The outer class can read MyItem's private field directly because MyItem is an inner
            // class.
            final int carID = myItem.mCarID;
            Log.d("--", "\u9009\u4e2d\u8f66\u8f86\uff1aobjectid=" + carID);
            // Basic car info comes from a local lookup by user name and car ID; if it is missing,
            // a toast is shown and no popup opens.
            CarInfo ci = CarInfo.getCarInfoByCarID(CarDistributionActivity.this,
                    MainActivity.loginUser.userName, carID);
            if (ci == null) {
                // 基本信息丢失. 不应该发生
                Toast toast = Toast.makeText(CarDistributionActivity.this, "\u672a\u77e5\u8f66\u8f86.", Toast.LENGTH_SHORT);
                toast.show();

                return false;
            }

            // 弹出车辆信息窗口
            final View infowindow = LayoutInflater.from(CarDistributionActivity.this).inflate(R.layout.popup_carinfo, null);
            // Real-time data and the popup arrive asynchronously through the callback built in
            // showCarPopInfo.
            showCarPopInfo(infowindow, carID, ci, myItem.getPosition());

            return false;
        }
    };

    private BaiduMap.OnMapClickListener mOnMapClick = new BaiduMap.OnMapClickListener() {
        @Override
        public void onMapClick(LatLng latLng) {
            // 地图任意位置被点击的事件，这里用来隐藏搜索面板
            if (mSearchPanel == null || mSearchPanel.getVisibility() == View.GONE || !mSearchResultListVisible)
                return;
            // Reuses the title click handler, which toggles the result list. This runs only while
            // the panel and its list are visible, so the tap only hides the list.
            mOnSearchTitleClick.onClick(findViewById(R.id.txt_car_distribution_search_title));
        }

        @Override
        public void onMapPoiClick(MapPoi mapPoi) {

        }
    };

    // 返回按钮单击事件
    private View.OnClickListener onBackClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            CarDistributionActivity.this.finish();
        }
    };

    // onClearClick
    // 清除搜索关键字按钮被单击的事件处理
    private View.OnClickListener onClearClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Setting empty text fires afterTextChanged, which hides the clear icon and the search
            // panel.
            mTxtSearchKey.setText("");
        }
    };

    // onSearchKeyChange
    // 搜索关键字变化事件处理
    private TextWatcher onSearchKeyChange = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Any empty key hides both views, whether it was cleared by the button or by deleting.
            // Non-empty text only shows the icon; the panel reopens only on search.
            if (editable.length() == 0) {
                mImgClear.setVisibility(View.GONE);
                mSearchPanel.setVisibility(View.GONE);
            } else {
                mImgClear.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Keyed by car ID. It is filled on the background thread in doInBackground and read on the
     * main thread when a search result is tapped.
     */
    private Map<Integer, POICar> mCarList = new HashMap<Integer, POICar>(); // 存放所有车辆的POI

    /**
     * One item per car with an accepted longitude, in download order; the source for both the
     * first clustering and the viewport filtering.
     */
    private List<MyItem> mAllMyItems = new ArrayList<MyItem>();

    /**
     * Spans every parsed car and is used by doFirstCluster to fit the first map view.
     */
    private LatLngBounds mMaxBounds = null;

    /**
     * Comma-separated downloaded IDs, for example "12,34,56", passed to every search query.
     */
    private String mCarIDStringList = "";

    private ProgressDialog mWaitDlg = null;
    private final int MSG_SHOW_DIALOG = 0;
    private final int MSG_HIDE_DIALOG = 1;
    /**
     * Created while the activity is constructed on the main thread, so dialog work runs there
     * whichever thread calls ShowWaitDialog or HideWaitDialog.
     */
    private Handler mWaitDlgHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_SHOW_DIALOG:
                    // Any existing dialog is dismissed and dropped first, so at most one dialog
                    // exists and a newer message replaces the older one.
                    if (mWaitDlg != null) {
                        if (mWaitDlg.isShowing()) {
                            mWaitDlg.hide();
                        }

                        mWaitDlg.dismiss();
                        mWaitDlg = null;
                    }

                    mWaitDlg = new ProgressDialog(CarDistributionActivity.this);
                    mWaitDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    mWaitDlg.setCancelable(false);           // 进度对话框不可以被取消
                    // The message text travels in msg.obj, set by ShowWaitDialog.
                    mWaitDlg.setMessage((String) msg.obj);
                    mWaitDlg.show();
                    break;

                case MSG_HIDE_DIALOG:
                    // Hiding keeps the object; the next show replaces it, and onDestroy dismisses
                    // it.
                    if (mWaitDlg != null && mWaitDlg.isShowing()) {
                        mWaitDlg.hide();
                    }
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_distribution);

        mImgClear = (ImageView) findViewById(R.id.img_search_clear);
        mImgClear.setOnClickListener(onClearClick);

        mTxtSearchKey = (TextView) findViewById(R.id.txt_search_key);
        mTxtSearchKey.addTextChangedListener(onSearchKeyChange);

        TextView txt = (TextView) findViewById(R.id.txt_search_go);
        txt.setOnClickListener(mOnSearchButtonClick);

        findViewById(R.id.txt_distribution_back).setOnClickListener(onBackClick);

        findViewById(R.id.img_distribution_back).setOnClickListener(onBackClick);

        mMapView = (MapView) findViewById(R.id.bdmap_car_distribution);
        mBaiduMap = mMapView.getMap();
        // onMapLoaded starts the download, so no car data is requested before the map has loaded.
        mBaiduMap.setOnMapLoadedCallback(this);
        mBaiduMap.setOnMapClickListener(mOnMapClick);
        mClusterManager = new ClusterManager<MyItem>(this, mBaiduMap);
        // The activity itself handles status changes, which is how finished moves trigger
        // re-clustering.
        mBaiduMap.setOnMapStatusChangeListener(this);

        // The cluster manager forwards marker taps to the cluster or single-item listener set on
        // the next two lines.
        mBaiduMap.setOnMarkerClickListener(mClusterManager);
        mClusterManager.setOnClusterClickListener(mOnClusterClick);
        mClusterManager.setOnClusterItemClickListener(mOnCarItemClick);
        // Calculation finish shows a drawing message and render finish hides the dialog, so the
        // dialog opened by doCluster lasts until drawing is done.
        mClusterManager.setOnClusterWorkStatusChange(new ClusterManager.OnClusterWorkStatusChange() {
            @Override
            public void onClusterCalcFinish() {
                // 聚合运算完成, 开始绘制聚合点，显示进度对话框...
                Log.d("--", "\u805a\u5408\u8fd0\u7b97\u5b8c\u6210.");
                ShowWaitDialog("\u5237\u65b0\u5730\u56fe\u663e\u793a...");
            }

            @Override
            public void onClusterRenderFinish() {
                // 绘制聚合完成，隐藏进度对话框
                Log.d("--", "\u5730\u56fe\u7ed8\u5236\u5b8c\u6210.");
                HideWaitDialog();
            }
        });

        mSearchPanel = (LinearLayout) findViewById(R.id.ll_car_distribution_search);

        // 初始化搜索结果列表
        InitSearchResult();
    }


    // 显示车辆弹出信息
    private void showCarPopInfo(View infowindow, int carID, CarInfo ci, final LatLng pos) {
        // The popup is as wide as the display so it spans the whole screen.
        int width = getWindowManager().getDefaultDisplay().getWidth();
        Log.d("--", "\u7a97\u53e3\u5bbd\u5ea6\uff1a " + width);

        // 设置弹出信息窗口宽度和屏幕宽度一致
        LinearLayout top = (LinearLayout) infowindow.findViewById(R.id.ll_car_pop_top);
        top.setLayoutParams(new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT)));

        TextView txt = (TextView) infowindow.findViewById(R.id.txt_car_pop_carno);
        txt.setText(ci.carNO);

        final LinearLayout llGpsTime = (LinearLayout) infowindow.findViewById(R.id.ll_car_pop_gpstime);
        final LinearLayout llMileage = (LinearLayout) infowindow.findViewById(R.id.ll_car_pop_mileage);
        final LinearLayout llLastStopTime = (LinearLayout) infowindow.findViewById(R.id.ll_car_pop_laststoptime);

        final TextView tvStatus = (TextView) infowindow.findViewById(R.id.txt_car_pop_status);
        final TextView tvGpsTime = (TextView) infowindow.findViewById(R.id.txt_car_pop_gpstime);
        final TextView tvMileage = (TextView) infowindow.findViewById(R.id.txt_car_pop_mileage);
        final TextView tvLastStopTime = (TextView) infowindow.findViewById(R.id.txt_car_pop_laststoptime);
        final TextView tvLocation = (TextView) infowindow.findViewById(R.id.txt_car_pop_location);

        // On failure (nonzero error type or no data) the time, mileage and stop rows are hidden
        // and a failure text is shown; otherwise the fields are filled. The popup is shown in both
        // cases.
        CarMonitorActivity.OnRealDataGotListener cb = new CarMonitorActivity.OnRealDataGotListener() {
            @Override
            public void onRealDataGot(int seq, int nErrorType, int nErrorCode, CarRealInfo ri) {
                if (nErrorType != 0 || ri == null) {
                    Log.e("--", "\u83b7\u53d6\u5b9e\u65f6\u4fe1\u606f\u5931\u8d25: errorType: " + nErrorType + ", errorCode: " + nErrorCode);
                    ((TextView) infowindow.findViewById(R.id.txt_car_pop_location)).setText("\u83b7\u53d6\u4fe1\u606f\u5931\u8d25.");
                    llGpsTime.setVisibility(View.GONE);
                    llLastStopTime.setVisibility(View.GONE);
                    llMileage.setVisibility(View.GONE);
                } else {
                    tvStatus.setText(ri.statusDes);          // 车辆状态

                    tvGpsTime.setText(ri.gpsTime);           // GPS时间

                    // Total mileage counts only when it is non-empty and not "0"; today's mileage
                    // only when it is positive.
                    boolean bHasMileage = ri.mileage.length() > 0 && ri.mileage.equals("0") == false;
                    boolean bHasTodayMileage = ri.todayMileage > 0;
                    String strMileage = "";
                    if (bHasTodayMileage) {
                        // Today's value is divided by 1000 before the km suffix. When both values
                        // exist, the text is the today part, then "; ", then the total part; when
                        // neither exists, the row is hidden.
                        strMileage = "[\u4eca\u65e5]" + ri.todayMileage / 1000 + "km";
                    }
                    if (bHasMileage) {
                        if (strMileage.length() > 0) {
                            strMileage += "; ";
                        }
                        strMileage += "[\u603b]" + ri.mileage + "km";
                    }
                    if (strMileage.length() > 0) {
                        tvMileage.setText(strMileage);
                    } else {
                        llMileage.setVisibility(View.GONE);
                    }

                    // A null or empty stop-time text hides that row instead of showing a blank.
                    String strStopTime = FragmentCarPosition.getStopTime(ri.lastDriveTime);
                    if (strStopTime == null || strStopTime.length() == 0) {
                        llLastStopTime.setVisibility(View.GONE);
                    } else {
                        tvLastStopTime.setText(strStopTime);
                    }
                }

                // The close icon only hides the popup; mInfoWindow keeps its reference.
                infowindow.findViewById(R.id.img_car_pop_close).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mBaiduMap.hideInfoWindow();
                    }
                });

                // Only one popup stays on the map: the old one is hidden before the new one is
                // shown.
                if (mInfoWindow != null) {
                    mBaiduMap.hideInfoWindow();
                }
                // The window is anchored at the car's map position, with a vertical offset of -10.
                mInfoWindow = new InfoWindow(infowindow, pos, -10);
                mBaiduMap.showInfoWindow(mInfoWindow);

                // Runs whenever data came back, using the reported lat/lon. The address is written
                // into the already visible popup later, and an empty description shows a failure
                // placeholder.
                if (ri != null) {
                    FragmentCarPosition.GetLocationDescription(new LatLng(ri.lat, ri.lon), new FragmentCarPosition.OnGetLocationDescriptionListener() {
                        @Override
                        public void onGetLocationDescription(LatLng pos, String des) {
                            if (des.length() == 0)
                                tvLocation.setText("<\u83b7\u53d6\u5730\u5740\u5931\u8d25...>");
                            else
                                tvLocation.setText(des);
                        }
                    });
                }
            }
        };

        // Starts the real-time query; nothing appears on the map until the callback runs.
        CarMonitorActivity.GetRealDataByCarID(CarDistributionActivity.this, carID, cb);
    }


    // 请求分布车辆数据
    private void startGetLonLatList() {
        // An AsyncTask instance runs once; onMapLoaded's flag makes sure this is called only once.
        DownLoadAndShowTask task = new DownLoadAndShowTask();
        task.execute();
    }

    // 获取分布车辆数据
    private JSONArray getLonLatList() {
        // 下载车辆分布信息
        ServiceProxy proxy = new ServiceProxy();
        // The app name sent to the service is built from the version name, e.g. "android_V2.1", or
        // falls back to "android" when the package lookup fails.
        String apiURL = getString(R.string.api_url);            // 接口URL
        String packageName = getPackageName();
        String appName;
        try {
            PackageManager pm = getPackageManager();
            PackageInfo pi = pm.getPackageInfo(packageName, 0);
            appName = "android_V" + pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            appName = "android";
        }

        String sessionID = MainActivity.loginUser.sessionID;
        BMapManager.getContext();

        // 设置用户参数
        HashMap<String, Object> param = new HashMap<String, Object>();
        param.put("sessionID", sessionID);

        // The request carries only the session ID under the method name app_GetAllLocations.
        ServiceRequestContent requestContent = new ServiceRequestContent(appName, "app_GetAllLocations", param);
        ServiceResponseContent responseContent = proxy.DoPost(apiURL, requestContent);
        int intfErrorCode = responseContent.getResponseStatus();
        // Two error levels are checked: the call status first, then the service's own error code.
        // Either one returns null after posting a toast to the UI thread, since this runs in the
        // background task.
        if (intfErrorCode != ServiceResponseContent.STATUS_OK) {
            // 接口调用异常
            toastOnUiThread(AppError.GetIntfCallError(intfErrorCode));
            return null;
        }

        // 接口内部错误
        int errorCode = responseContent.getErrorCode();
        if (errorCode != 0) {
            // 接口内部异常
            toastOnUiThread(AppError.GetIntfErrCodeError(errorCode));
            return null;
        }

        return (JSONArray) responseContent.getReturnData();
    }

    // 在界面线程上显示提示
    private void toastOnUiThread(final String text) {
        // getLonLatList runs on the background thread, so its toasts are posted to the main
        // thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast toast = Toast.makeText(CarDistributionActivity.this, text, Toast.LENGTH_SHORT);
                toast.show();
            }
        });
    }

    /**
     * Shows the dialog on the main thread, downloads and parses in the background, then runs the
     * first clustering back on the main thread.
     */
    private class DownLoadAndShowTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // 从网上下载车辆分布信息，然后显示
            ShowWaitDialog("\u6b63\u5728\u83b7\u53d6\u5206\u5e03\u6570\u636e...");
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Null when either error check in getLonLatList failed; the loop below then adds no
            // cars.
            JSONArray lonlatList = getLonLatList();

            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            StringBuilder strCarIDList = new StringBuilder();

            try {
                // A JSONException ends the loop. Cars parsed before it stay in mCarList,
                // mAllMyItems and the bounds. A failed download (null) gives no cars.
                for (int index = 0; lonlatList != null && index < lonlatList.length(); index++) {
                    JSONObject item = lonlatList.getJSONObject(index);

                    // 获取车辆ID
                    Iterator iterator = item.keys();
                    // Each element is an object whose first key is the car ID, mapping to an array
                    // of [lon, lat]; only that first key is read.
                    String strCarID = (String) iterator.next();
                    int carID = Integer.parseInt(strCarID);
                    JSONArray lonlatArray = item.getJSONArray(strCarID);
                    // Coordinates are integers in millionths of a degree; lon 116397000 and lat
                    // 39908000 become LatLng(39.908, 116.397) before conversion to Baidu
                    // coordinates.
                    int lon = lonlatArray.getInt(0);
                    int lat = lonlatArray.getInt(1);

                    // Longitudes outside 50 to 150 degrees skip the car entirely: it is not added
                    // to the map items, bounds or ID string. Latitude is not checked.
                    if (lon < 50 * 1000 * 1000 || lon > 150 * 1000 * 1000) {
                        // 经度不合法
                        continue;
                    }

                    LatLng ll = new LatLng((double) lat / 1000000, (double) lon / 1000000);
                    ll = CarMonitorActivity.CoordinateConvert_GPS2Baidu(ll);

                    POICar poi = new POICar();
                    poi.carID = carID;
                    poi.pos = ll;
                    // A repeated car ID overwrites its mCarList entry, while mAllMyItems gets
                    // another item.
                    mCarList.put(carID, poi);

                    // The comma goes only between IDs, so the string has no leading or trailing
                    // comma.
                    if (strCarIDList.length() > 0)
                        strCarIDList.append(",");
                    strCarIDList.append(strCarID);

                    // 记录地图显示范围
                    builder = builder.include(ll);

                    mAllMyItems.add(new MyItem(carID, ll));
                }
            } catch (JSONException ex) {
                // 数据格式错误，停止解析
            }

            // Bounds and ID string are assigned after parsing; onPostExecute reads them on the
            // main thread.
            mMaxBounds = builder.build();
            mCarIDStringList = strCarIDList.toString();

            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            super.onPostExecute(unused);

            // This task is only started from onMapLoaded, so the map is loaded here. Clustering
            // also sets the map status, which needs a loaded map, and shows a dialog, which needs
            // a screen not yet destroyed (left or turned meanwhile).
            if (mMapLoaded && !isDestroyed())
                doFirstCluster();
        }
    }

    /**
     * One cluster item per car. Its position is fixed, and its marker bitmap is built when the
     * cluster library asks for it.
     */
    public class MyItem implements ClusterItem {
        private final int mCarID;              // 车辆ID
        /**
         * Stays empty until getBitmapDescriptor finds the car info, so getTitle returns "" before
         * the first render.
         */
        private String mItemCarNO = "";     // 车牌号
        private final LatLng mPosition;         // 车辆位置

        public MyItem(int carID, LatLng latLng) {
            mCarID = carID;
            mPosition = latLng;
        }

        @Override
        public LatLng getPosition() {
            return mPosition;
        }

        @Override
        public String getTitle() {
            return mItemCarNO;
        }

        @Override
        public BitmapDescriptor getBitmapDescriptor() {
            CarInfo ci = CarInfo.getCarInfoByCarID(CarDistributionActivity.this, MainActivity.loginUser.userName, mCarID);
            // When the car info is missing, a plain car icon is returned and the title stays
            // empty.
            if (ci == null)
                return BitmapDescriptorFactory.fromResource(R.mipmap.car);
            mItemCarNO = ci.carNO;

            int nCarImg = FragmentGroup.getCarImage(ci.carType);
            // 动态生成气泡
            LinearLayout ll = new LinearLayout(CarDistributionActivity.this);
            ll.setOrientation(LinearLayout.VERTICAL);
            ll.setGravity(Gravity.CENTER);
            TextView txt = new TextView(CarDistributionActivity.this);
            txt.setText(ci.carNO);
            txt.setBackgroundResource(R.mipmap.paopao);
            txt.setPadding(5, 0, 5, 0);
            ImageView img = new ImageView(CarDistributionActivity.this);
            img.setImageResource(nCarImg);
            ll.addView(txt);
            ll.addView(img);
            // The marker is rendered from a view with the plate label above the car-type image.
            return BitmapDescriptorFactory.fromView(ll);
        }
    }

    /**
     * Called only from onPostExecute; the flag keeps the bounds fitting from running twice.
     */
    private void doFirstCluster() {
        if (mFirstClustered)
            return;            // 只第一次做聚合

        // 设置地图显示范围
        Log.d("--", "\u663e\u793a\u8303\u56f4");
        // Fits the map to every downloaded car before clustering.
        MapStatusUpdate msu = MapStatusUpdateFactory.newLatLngBounds(mMaxBounds);
        mBaiduMap.setMapStatus(msu);
        // Uses all items rather than only the visible ones, for the first clustering.
        doCluster(mAllMyItems);
        // From here on, each finished map move re-clusters the visible items.
        mFirstClustered = true;
    }

    // 处理完成ProgressDialog将被关闭
    private void doCluster(final Collection<MyItem> items) {
        Log.d("--", "\u5f00\u59cb\u805a\u5408\u8fd0\u7b97...");
        // This message is replaced by the calculation-finish message and hidden on render finish.
        ShowWaitDialog("\u6b63\u5728\u8fdb\u884c\u70b9\u805a\u5408\u8fd0\u7b97...");
        // Items from the previous run are cleared first, so cars that left the view are not
        // clustered again.
        mClusterManager.clearItems();
        mClusterManager.addItems(items);
        // Hands the current map status to the cluster manager, whose work callbacks then drive the
        // dialog.
        mClusterManager.onMapStatusChange(mBaiduMap.getMapStatus());
    }

    // 显示等待
    private void ShowWaitDialog(String strMsg) {
        // Messages obtained from the handler are delivered on the main thread, so this can be
        // called from any thread.
        Message msg = mWaitDlgHandler.obtainMessage();
        msg.what = MSG_SHOW_DIALOG;
        msg.obj = strMsg;
        msg.sendToTarget();
    }

    // 隐藏等待
    private void HideWaitDialog() {
        Message msg = mWaitDlgHandler.obtainMessage();
        msg.what = MSG_HIDE_DIALOG;
        msg.sendToTarget();
    }

    @Override
    protected void onPause() {
        // The MapView gets the activity's lifecycle calls.
        mMapView.onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        mMapView.onResume();
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Dismissed before the window goes away so the dialog does not outlive the activity.
        if (mWaitDlg != null)
            mWaitDlg.dismiss();
        mMapView.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onMapStatusChangeStart(MapStatus status) {
    }

    @Override
    public void onMapStatusChangeStart(MapStatus status, int reason) {
    }

    @Override
    public void onMapStatusChange(MapStatus status) {
    }

    // 地图状态改变完成
    @Override
    public void onMapStatusChangeFinish(MapStatus mapStatus) {
        // Moves before the first clustering, including the bounds fitting, are ignored.
        if (!mFirstClustered)
            return;

        // 已经做过第一次聚合
        LatLngBounds bounds = mBaiduMap.getMapStatus().bound;
        List<MyItem> items = new ArrayList<>();
        // Scans all cars on every finished move and keeps those inside the visible bounds.
        for (MyItem item : mAllMyItems) {
            if (bounds.contains(item.getPosition())) {
                // 如果包含，则添加该点
                items.add(item);
            }
        }

        // With no car in view, no clustering runs and the markers from the last run stay on the
        // map.
        if (items.size() <= 0)
            return;

        // For more than 10000 visible cars a wait message appears, which doCluster's own message
        // then replaces.
        if (items.size() > 10000)
            ShowWaitDialog("\u8bf7\u7a0d\u5019...");
        doCluster(items);
    }

    @Override
    public void onMapLoaded() {
        // Guarded so that a repeated load callback does not download the cars again.
        if (!mMapLoaded) {
            mMapLoaded = true;
            startGetLonLatList();
        }
    }

    // 搜索结果ListView的高度
    private int mHalfHeight = -1;

    // 搜索结果处理: what为0表示刷新，1表示加载更多
    private Handler mSearchResultHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            // The page of rows produced by CarInfo.searchCarNO in loadSearchData.
            List<Map<String, Object>> data = (List<Map<String, Object>>) message.obj;
            switch (message.what) {
                // Load-more appends the page, while refresh replaces the whole list.
                case 1:
                    mSearchListView.onLoadComplete();
                    mSearchResultList.addAll(data);
                    break;

                case 0:
                    mSearchListView.onRefreshComplete();
                    mSearchResultList.clear();
                    mSearchResultList.addAll(data);
                    break;
            }

            // 设置返回数据量，用于控制底部状态视图
            mSearchListView.setResultSize(data.size());
            mSearchResultAdapter.notifyDataSetChanged();
            return true;
        }
    });

    /**
     * Shared with the adapter as its backing list and changed only in mSearchResultHandler on the
     * main thread.
     */
    private List<Map<String, Object>> mSearchResultList = new ArrayList<Map<String, Object>>();
    private SearchResultAdapter mSearchResultAdapter = null;
    private AutoListView mSearchListView = null;
    private String mSearchKey = "";         // 当前搜索关键字
    /**
     * Reset to 0 on refresh and advanced by the page size after each query.
     */
    private int mNextSearchItemIndex = 0;   // 下一次请求的记录位置
    /**
     * Toggled by title taps; a map tap hides the list only while this is true.
     */
    private boolean mSearchResultListVisible = true;    // 搜索结果列表是否显示
    private void InitSearchResult() {
        // The adapter wraps this same list instance, so clearing and adding to it and then calling
        // notifyDataSetChanged updates the rows.
        mSearchResultAdapter = new SearchResultAdapter(this, mSearchResultList);

        mSearchListView = (AutoListView) findViewById(R.id.lv_car_distribution_search_result);

        // 设置每页显示的数量
        mSearchListView.setPageSize(SEARCH_PAGE_SIZE);

        // 设置主页显示数据适配器
        mSearchListView.setAdapter(mSearchResultAdapter);

        // 设置Item点击功能
        mSearchListView.setOnItemClickListener(mOnSearchItemClick);

        // 设置加载更多事件监听
        mSearchListView.setOnLoadListener(mOnSearchLoad);

        // 设置刷新事件监听
        mSearchListView.setOnRefreshListener(mOnSearchRefresh);

        // 隐藏FootView
        mSearchListView.footer.setVisibility(View.INVISIBLE);

        // 设置单击监听
        View txt = findViewById(R.id.txt_car_distribution_search_title);
        txt.setOnClickListener(mOnSearchTitleClick);
    }

    // 搜索按钮单击事件处理
    private View.OnClickListener mOnSearchButtonClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The panel is set to half the map height and the footer is shown before the key is
            // checked, even for an empty key.
            setListViewHeight(false);
            mSearchListView.footer.setVisibility(View.VISIBLE);

            // The key is trimmed, so a key of only spaces counts as empty.
            String key = mTxtSearchKey.getText().toString().trim();
            if (key.length() == 0) {
                Toast toast = Toast.makeText(CarDistributionActivity.this, "\u641c\u7d22\u5185\u5bb9\u4e3a\u7a7a.", Toast.LENGTH_SHORT);
                toast.show();
                return;
            }

            // 隐藏输入法
            showImm(false);

            mSearchPanel.setVisibility(View.VISIBLE);

            // Reopens the list if a title tap had hidden it.
            if (mSearchResultListVisible == false) {
                mSearchListView.setVisibility(View.VISIBLE);
                mSearchResultListVisible = true;
            }

            // Stored for the worker thread's query and for highlighting matches in the adapter.
            mSearchKey = key;

            // Starts a refresh from offset 0.
            initSearchData();
        }
    };

    private AdapterView.OnItemClickListener mOnSearchItemClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            // 地图跳转到当前搜索车辆
            @SuppressWarnings("unchecked")
            Map<String, Object> map = (Map<String, Object>) adapterView.getAdapter().getItem(i);
            if (map == null)
                return;

            // A missing carID, or -1, marks a row with no usable car.
            Object objCarID = map.get("carID");
            if (objCarID == null || ((int) (objCarID) == -1)) {
                // 车辆编号异常
                Toast toast = Toast.makeText(CarDistributionActivity.this, "\u8f66\u8f86\u7f16\u53f7\u65e0\u6548", Toast.LENGTH_SHORT);
                toast.show();
                return;
            }

            // 先从列表中查找当前车辆
            final int carID = (int) objCarID;
            // The position comes from the downloaded car data, not from the search row.
            final POICar car = mCarList.get(carID);
            // Centers on the car at zoom level 16.
            MapStatusUpdate msu = MapStatusUpdateFactory.newLatLngZoom(car.pos, 16);
            mBaiduMap.setMapStatus(msu);

            // 重新获取车辆基本信息，弹出车辆弹框
            final CarInfo ci = CarInfo.getCarInfoByCarID(CarDistributionActivity.this,
                    MainActivity.loginUser.userName, carID);
            if (ci == null) {
                // 基本信息丢失
                Toast toast = Toast.makeText(CarDistributionActivity.this, "\u91cd\u65b0\u67e5\u8be2\u8f66\u8f86\u4fe1\u606f\u5931\u8d25.", Toast.LENGTH_SHORT);
                toast.show();

                return;
            }

            // 弹出车辆信息窗口
            final View infowindow = LayoutInflater.from(CarDistributionActivity.this).inflate(R.layout.popup_carinfo, null);
            // The popup is anchored at the downloaded position the map has just centered on.
            showCarPopInfo(infowindow, carID, ci, car.pos);

            // 延迟10毫秒后按当前地图状态重新聚合
            (new Handler()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The map status is read when this runs, after the zoom set above.
                    onMapStatusChangeFinish(mBaiduMap.getMapStatus());
                }
            }, 10);
        }
    };

    // 设置ListView高度
    private void setListViewHeight(boolean bWrapContent) {
        // false fixes the panel at half the map height, e.g. 600 for a 1200-pixel map; true lets
        // it wrap its content.
        if (bWrapContent == false) {
            // 获取mMapView的一半高度为列表的最大高度
            if (mHalfHeight == -1) {
                // Measured on first use and cached after that.
                mHalfHeight = mMapView.getHeight() / 2;
                Log.d("--", "\u4e00\u534a\u7684\u9ad8\u5ea6\uff1a" + mHalfHeight);
            }

            ViewGroup.LayoutParams params = mSearchPanel.getLayoutParams();
            params.height = mHalfHeight;
            mSearchPanel.setLayoutParams(params);
        } else {
            ViewGroup.LayoutParams params = mSearchPanel.getLayoutParams();
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            mSearchPanel.setLayoutParams(params);
        }
    }

    // 输入法操作
    private void showImm(boolean bShow) {
        // 设置输入法隐藏
        Context ctx = mTxtSearchKey.getContext();
        InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
        // 输入法显示，则不作重复操作
        if (bShow && imm.isActive())
            return;
        // 输入法未显示，则不作重复操作
        if (bShow == false && !imm.isActive())
            return;
        // Showing toggles the soft input; hiding uses the search field's window token. The shown
        // code calls this only with false.
        if (bShow)
            imm.toggleSoftInput(InputMethodManager.RESULT_UNCHANGED_SHOWN, InputMethodManager.HIDE_NOT_ALWAYS);
        else
            imm.hideSoftInputFromWindow(mTxtSearchKey.getWindowToken(), 0);
    }

    private View.OnClickListener mOnSearchTitleClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Hiding the list lets the panel shrink to its title; showing the list restores half
            // height.
            if (mSearchResultListVisible) {
                // 隐藏搜索ListView
                mSearchListView.setVisibility(View.GONE);
                setListViewHeight(true);
            } else {
                // 显示搜索ListView
                mSearchListView.setVisibility(View.VISIBLE);
                setListViewHeight(false);
            }
            // The flag flips after the views change, so it always matches the list's visibility.
            mSearchResultListVisible = !mSearchResultListVisible;
        }
    };

    private AutoListView.OnLoadListener mOnSearchLoad = new AutoListView.OnLoadListener() {
        @Override
        public void onLoad() {
            // 开始载入更多数据
            loadSearchData(1);
        }
    };

    private AutoListView.OnRefreshListener mOnSearchRefresh = new AutoListView.OnRefreshListener() {
        @Override
        public void onRefresh() {
            loadSearchData(0);
        }
    };

    // 初始化搜索列表数据
    private void initSearchData() {
        loadSearchData(0);
    }

    // 加载搜索列表数据: what为0表示刷新，1表示加载更多
    private void loadSearchData(final int what) {
        // 在后台线程加载数据
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs on a new thread each call; an empty key sends no message, so the list keeps
                // its rows.
                if (mSearchKey.length() == 0)
                    return;

                // 从数据库获取车牌号
                Message msg = mSearchResultHandler.obtainMessage();
                msg.what = what;

                // A refresh restarts at offset 0 before the query.
                if (what == 0) {
                    mNextSearchItemIndex = 0;
                }

                // Queries by user, key and downloaded ID list, from the current offset, for one
                // page.
                msg.obj = CarInfo.searchCarNO(CarDistributionActivity.this, MainActivity.loginUser.userName, mSearchKey, mCarIDStringList, mNextSearchItemIndex, SEARCH_PAGE_SIZE);
                // A refresh followed by two loads queries offsets 0, 10 and 20.
                mNextSearchItemIndex += SEARCH_PAGE_SIZE;
                // Delivered to mSearchResultHandler, which updates the list on the main thread.
                msg.sendToTarget();
            }
        }).start();
    }

    /**
     * Binds search rows to list items, reusing recycled row views through their ViewHolder tags.
     */
    private class SearchResultAdapter extends ArrayAdapter<Map<String, Object>> {
        private class ViewHolder {
            TextView carNO;
            TextView carType;
            TextView carBrand;
            TextView holdName;
        }

        private ViewHolder holder;

        private SearchResultAdapter(Context ctx, List<Map<String, Object>> list) {
            super(ctx, 0, list);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A row is inflated and its views are looked up only when no recycled view is passed
            // in; otherwise the tag's holder is reused.
            if (convertView == null) {
                holder = new ViewHolder();
                LayoutInflater inflater = LayoutInflater.from(getContext());
                convertView = inflater.inflate(R.layout.listview_search_car_distribution, null);

                holder.carNO = (TextView) convertView.findViewById(R.id.txt_car_search_no);
                holder.carType = (TextView) convertView.findViewById(R.id.txt_car_search_type);
                holder.carBrand = (TextView) convertView.findViewById(R.id.txt_car_search_brand);
                holder.holdName = (TextView) convertView.findViewById(R.id.txt_car_search_holdname);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Each row map holds the keys carNO, carType, brand and holdName.
            Map<String, Object> map = getItem(position);
            holder.carNO.setText((String) map.get("carNO"));
            holder.carType.setText((String) map.get("carType"));
            holder.carBrand.setText((String) map.get("brand"));
            holder.holdName.setText((String) map.get("holdName"));
            // Colors the current search key inside the plate text.
            SearchActivity.setKeywordColor(holder.carNO, mSearchKey);

            return convertView;
        }
    }
}
