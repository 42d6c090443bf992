/*
 * Shows a chase screen that puts the phone's own location and one target vehicle on a Baidu map,
 * with a driving route between them, their distance and travel time, and a way to start
 * turn-by-turn navigation. The location client feeds the mStart* fields; each fix redraws the
 * phone's marker and asks for the first route once both ends are known. A timer thread polls the
 * server for the vehicle and copies the reply into mCarRealInfo. It then posts status codes to
 * msgHandler, which on the main thread updates the text and the target marker and asks for a new
 * route once the target has moved 5000 m or more. A second timer refreshes only the distance and
 * time every 30 s. onResume posts a delayed message that runs doFirstWork once; onPause makes both
 * timer tasks idle, and doBack and onDestroy cancel the timers.
 */
package com.garratec.pocketgps;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.Circle;
import com.baidu.mapapi.map.CircleOptions;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.Stroke;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.route.DrivingRouteLine;
import com.baidu.mapapi.search.route.DrivingRoutePlanOption;
import com.baidu.mapapi.search.route.DrivingRouteResult;
import com.baidu.mapapi.search.route.OnGetRoutePlanResultListener;
import com.baidu.mapapi.search.route.PlanNode;
import com.baidu.mapapi.search.route.RoutePlanSearch;
import com.baidu.mapapi.search.route.TransitRouteResult;
import com.baidu.mapapi.search.route.WalkingRouteResult;
import com.baidu.mapapi.utils.DistanceUtil;
import com.baidu.navisdk.adapter.BNRoutePlanNode;
import com.baidu.navisdk.adapter.BaiduNaviManager;
import com.garratec.baidumap.DrivingRouteOverlay;
import com.garratec.http.ServiceProxy;
import com.garratec.http.ServiceRequestContent;
import com.garratec.http.ServiceResponseContent;
import com.garratec.model.CarRealInfo;
import com.garratec.widget.wheel.WheelView;
import com.garratec.widget.wheel.adapters.ArrayWheelAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Several fields below are written on timer or location callback threads and read on the main
 * thread, for example mCarRealInfo, filled in processResponse and drawn by msgHandler.
 */
public class ChaseActivity extends Activity {
	
	/// 布局组件
	private Bundle mCarInfo = null;								/// 用户传入的跟随终端信息
	/**
	 * Its bdLat/bdLon place the marker and the route; its lon/lat decide the status text and the
	 * navigation end node. A product of zero for either pair is read as "no position".
	 */
	private CarRealInfo mCarRealInfo = null;					/// 当前正在跟随的终端信息,和mCarInfo同步但是是独立变量
	private TextView txtHeader = null;							/// 标题栏提示信息
	private TextView txtTargetLeft = null;						/// 目标车辆状态
	private TextView txtTargetRight = null;						/// 目标车辆速度
	private TextView txtMeLeft = null;							/// 我的定位类型
	private TextView txtMeRight = null;							/// 我的相关信息
	private TextView txtTargetDistance = null;					/// 当前终端到目标车辆的预计距离
	private TextView txtTargetDuration = null;					/// 当前终端到目标车辆的预计时间
	private ImageView mChaseMe = null;							/// 定位到终端位置
	private TextView mChaseLine = null;							/// 规划路线
	private ImageView mChaseObj = null;							/// 定位到跟随车辆
	
	/**
	 * These fields are all zero until the first location fix, and the multiplied zero checks
	 * throughout the class rely on that.
	 */
	private double mStartLon = 0.0;								/// 终端定位信息
	private double mStartLat = 0.0;								///
	private boolean mStartIsGps = false;						///
	private float mStartPhoneHeadDirect = 0.0f;					///
	/**
	 * Holds location.getSpeed() times 3.6. It is set only on GPS fixes and shown with a km/h
	 * suffix.
	 */
	private float mStartSpeed = 0.0f;	
	/**
	 * Used as the accuracy circle radius in doChangeMePos; a value of 0 or below draws no circle.
	 */
	private float mStartRadius = 0.0f;							///
	private int mStartSatelliteNum = 0;							///
	
	private Marker mMeMarker = null;							/// 终端位置坐标点
	private Circle mMeRange = null;								/// 终端定位区域
	private Marker mTargetMarker = null;						/// 目标车辆位置坐标点
	
	/**
	 * Started and registered in onResume and stopped in onPause; with the 15000 ms scan span set
	 * in onCreate, fixes arrive about every 15 s while the screen is visible.
	 */
	public LocationClient mLocationClient = null;
	public BDLocationListener myListener = new MyLocationListener();
	
	/**
	 * Both timer tasks check this flag, so while it is set their ticks do nothing, although the
	 * timers themselves keep running.
	 */
	private boolean mPauseRefresh = false;						/// 是否暂停实时数据刷新
	/**
	 * Set only when a route is drawn successfully. While both are zero, doTargetPosChange measures
	 * from (0,0), which is far more than 5000 m from a position anywhere near the vehicle's usual
	 * area, so a new route is requested.
	 */
	private double mLastLon = 0.0;								/// 最近一次规划路线时目标车辆的经度
	private double mLastLat = 0.0;								/// 最近一次规划路线时目标车辆的纬度
	
	/**
	 * Two separate search objects let full route results and distance-only results reach different
	 * listeners.
	 */
	private RoutePlanSearch mLineSearch = null;					/// 路线查找对象
	private DrivingRouteOverlay mDrivingRouteLine = null;		/// 百度地图画线对象
	private MapView mMapView = null;							/// 百度地图-地图控件
	private BaiduMap mMap = null;								/// 百度地图-地图句柄
	/**
	 * Its results only rewrite the distance and time text and never touch the drawn overlay.
	 */
	private RoutePlanSearch mDistanceSearch = null;				/// 周期刷新路线距离
	
	/**
	 * Set just before doFirstWork runs, so repeated onResume messages cannot schedule the timers
	 * twice.
	 */
	private boolean mFirstWorkDone = false;						/// 首次执行标记
	private View.OnClickListener mOnBackClickListener = new View.OnClickListener(){	
		@Override
		public void onClick(View v) {
			doBack();
		}		
	};	
	/**
	 * Created in createHandler, which onCreate calls; onResume dereferences it, so that call must
	 * come first.
	 */
	private Handler hd = null;									/// 延迟启动首次工作(标题栏下动画完成后)
	
	/**
	 * Built with isDaemon true, so its thread does not keep the process alive; the distance timer
	 * below is non-daemon.
	 */
	private Timer mTimer = new Timer(true);						/// 实时刷新定时器
	private ServiceRequestContent mRequest = null;				///每次请求实时数据的请求报文
	/**
	 * The first tick only clears this flag, because mCarRealInfo is already set in onCreate. With
	 * a 30 s interval, the first request therefore goes out about 30.1 s after setup.
	 */
	private boolean mRefreshDeviceFirstTime = true;				/// 刷新设备列表时是第一次进入
	
	/**
	 * Codes posted by the refresh task to msgHandler. Each one sets the header text; only
	 * MSG_REFRESH_SUCC redraws anything.
	 */
	private static final int MSG_BEFORE_REFRESH = 0;			/// 刷新前提示信息		
	private static final int MSG_REFRESH_SUCC = 1;				/// 刷新成功
	private static final int MSG_REFRESH_FAIL_SERVER_DOWN = 2;	/// 服务器未连接
	private static final int MSG_REFRESH_FAIL_EXCEPTION = 3;	/// 返回数据异常
	private static final int MSG_REFRESH_NO_POS = 4;			/// 终端未定位
	private static final int MSG_REFRESH_RCVTIME_SAME = 5;		/// 数据未刷新(rcvTime相同)	
	
	/**
	 * Codes for hd only. They share numbers with the refresh codes but go to a different handler.
	 */
	private static final int MSG_SHOW = 1;						/// 延迟启动
	private static final int MSG_HIDE = 2;						/// 延迟处理	
	
	/**
	 * 刷新实时数据进度提示 
	 */
	private Handler msgHandler = new Handler(){
		// Runs on the main thread, because the handler is created during activity construction.
		// The timer thread's results therefore reach the views only through here.
		public void handleMessage(Message msg){
			switch (msg.what){
				case MSG_BEFORE_REFRESH: /// 刷新前提示信息
					
					txtHeader.setText("正在刷新数据...");
					break;
				case MSG_REFRESH_SUCC: /// 刷新成功
					
					txtHeader.setText(getString(R.string.title_chase));

					Log.d("--","终端最新位置：" + mCarRealInfo.bdLon  + "," + mCarRealInfo.bdLat);
					// Order matters: the text is set from the freshly copied data, then the marker
					// is moved and a route may be requested.
					setTargetTextView();
					doTargetPosChange();	
					break;
				case MSG_REFRESH_FAIL_SERVER_DOWN: /// 服务器未连接
					
					txtHeader.setText("(未连接服务器...)");
					break;
				case MSG_REFRESH_FAIL_EXCEPTION: /// 返回数据异常
					
					txtHeader.setText("(服务器忙,准备重试...)");
					break;
				case MSG_REFRESH_NO_POS: /// 终端未定位
					
					txtHeader.setText("(终端未定位)");
					break;
				case MSG_REFRESH_RCVTIME_SAME: /// 数据未刷新(rcvTime相同)
					
					// Restores the title that MSG_BEFORE_REFRESH replaced, since nothing else
					// changes when the data is unchanged.
					txtHeader.setText(getString(R.string.title_chase));
					break;	
				default:
					break;
			}			
		}
	};	
	
	/**
	 * 线路查询结果
	 */
	private OnGetRoutePlanResultListener linePlanResultListener = new OnGetRoutePlanResultListener() {
	
		/**手机端路线查询已停用*/
		@Override
		public void onGetWalkingRouteResult(WalkingRouteResult result) {
		}	

		/**手机端路线查询已停用*/
		@Override
		public void onGetTransitRouteResult(TransitRouteResult result) {
		}	
		
		/**重新划线路线*/
		@Override
		public void onGetDrivingRouteResult(DrivingRouteResult result) {
			// Answers searchRouteLine requests; it draws a new overlay and records where the
			// target was.
			redrawRouteLine(result);
		}		
	};


	/**
	 * Only the first successful route zooms the map to fit; later routes are drawn without moving
	 * the view.
	 */
	private boolean mFirstShowLine = true;						/// 首次显示路线
	
	private Timer mDistanceTimer = new Timer(false);			/// 周期刷新路程时间定时器
	private OnGetRoutePlanResultListener distancePlanResultListener = new OnGetRoutePlanResultListener() {
	
		/**手机端路线查询已停用*/
		@Override
		public void onGetWalkingRouteResult(WalkingRouteResult result) {
			
		}	
		
		/**手机端路线查询已停用*/
		@Override
		public void onGetTransitRouteResult(TransitRouteResult result) {
			
		}	
		
		/**设置距离和时间*/
		@Override
		public void onGetDrivingRouteResult(DrivingRouteResult result) {
		     // Answers the 30 s distance searches.
		     resetDistanceAndDuration(result);
		}			
	};
		

	/**
	 * Cleared on the first target draw, so only that first draw recentres the map on the vehicle.
	 */
	private boolean mFirstChangeMapPos = true;					/// 首次设置目标车辆位置
	/**
	 * 点击终端小图标包含事件 
	 */
	private View.OnClickListener mOnMeImgClick = new View.OnClickListener(){		
		@Override
		public void onClick(View v) {
			// A product of zero means either there is no fix yet or a coordinate is exactly 0; in
			// both cases the tap does nothing.
			if (mStartLon * mStartLat != 0){
				LatLng pos = new LatLng(mStartLat,mStartLon);	
				centerMap(pos);		
			}
		}
	};
	
	/**
	 * 点击路线小图标包含事件 
	 * 缩放地图以显示完整路线
	 */
	private View.OnClickListener mOnLineClick = new View.OnClickListener(){		
		@Override
		public void onClick(View v) {

			if (mDrivingRouteLine != null){
				mDrivingRouteLine.zoomToSpan();	
			}
		}
	};	
	
	/**
	 * 点击目标车辆图标包含事件 
	 */
	private View.OnClickListener mOnObjImgClick = new View.OnClickListener(){		
		@Override
		public void onClick(View v) {

			// The marker exists only after doTargetPosChange has run, so a tap before the first
			// target position does nothing.
			if (mTargetMarker != null){
				LatLng pos = new LatLng(mCarRealInfo.bdLat,mCarRealInfo.bdLon);	
				centerMap(pos);			
			}
		}
	};		
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.activity_chase);	

		txtHeader = (TextView)findViewById(R.id.txt_chase_header);
		txtTargetLeft = (TextView)findViewById(R.id.txt_chase_target_left);
		txtTargetRight = (TextView)findViewById(R.id.txt_chase_target_right);
		txtMeLeft = (TextView)findViewById(R.id.txt_chase_me_left);
		txtMeRight = (TextView)findViewById(R.id.txt_chase_me_right);		
		txtTargetDistance = (TextView)findViewById(R.id.txt_chase_target_distance);
		txtTargetDuration = (TextView)findViewById(R.id.txt_chase_target_duration);
        
		findViewById(R.id.txt_chase_back).setOnClickListener(mOnBackClickListener);
		findViewById(R.id.img_chase_back).setOnClickListener(mOnBackClickListener);		        
		
		mChaseMe = (ImageView)findViewById(R.id.img_chase_me);
		mChaseLine = (TextView)findViewById(R.id.txt_chase_line);
		mChaseObj = (ImageView)findViewById(R.id.img_chase_obj);
		
		/// 获取用户传入的跟随目标车辆信息
		Intent intent = getIntent();
		mCarInfo = intent.getBundleExtra("carInfo");

		/// 设置车牌号
		TextView txtCarNO = (TextView)findViewById(R.id.txt_chase_target_name_value);
		txtCarNO.setText(mCarInfo.getString("carNO"));

		/// 为线路查询设置监听
		mLineSearch = RoutePlanSearch.newInstance();
		mLineSearch.setOnGetRoutePlanResultListener(linePlanResultListener);	
		mDistanceSearch = RoutePlanSearch.newInstance();
		mDistanceSearch.setOnGetRoutePlanResultListener(distancePlanResultListener);
		
		/// 至此,创造了目标车辆实时消息的独立变量mCarRealInfo,用以和车辆列表变量mCarRealInfo隔离
		mCarRealInfo = new CarRealInfo(getApplicationContext(),MainActivity.loginUser.userName,mCarInfo.getInt("carID"));
		
		// Runs before any poll, so it shows whatever position CarRealInfo already holds, or the
		// "no target position" text when lon*lat is zero.
		setTargetTextView();		

		mChaseObj.setImageResource(FragmentGroup.getCarImage(mCarInfo.getString("carType")));
		
		mChaseMe.setOnClickListener(mOnMeImgClick);
		mChaseLine.setOnClickListener(mOnLineClick);
		mChaseObj.setOnClickListener(mOnObjImgClick);
		
		/// 地图控件初始化
        mMapView = (MapView) findViewById(R.id.bdmap_car_chase);
        // Runs on the MapView before getMap. See hideZoomView for the index it relies on.
        hideZoomView(mMapView);
        mMap = mMapView.getMap();     
        InitMapViewMode();
        mLocationClient = new LocationClient(getApplicationContext());
        LocationClientOption lcOption = new LocationClientOption();
	    lcOption.setOpenGps(true);								/// 打开GPS
	    lcOption.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);	/// 高精度定位模式
	    // bd09ll fixes use the same coordinate system as the map overlays and the route searches,
	    // so no conversion is done before drawing.
	    lcOption.setCoorType("bd09ll");
	    lcOption.setScanSpan(15000);
	    // The device direction is read only on GPS fixes and rotates the phone's marker.
	    lcOption.setNeedDeviceDirect(true);
        mLocationClient.setLocOption(lcOption);
        
		// Must run here, before onResume, which sends hd its delayed message.
		createHandler();	
	}	
	
	/**
	 * 创建延迟启动对象(因为和系统动画同步进行，会有动画不流畅的现象) 
	 */
	private void createHandler(){
		// Creates the handler only once; later calls keep the existing one.
		if (hd == null){
			hd = new Handler(getMainLooper()){
				public void handleMessage(Message msg) {
					if (msg.what == MSG_SHOW){	
						
						// Skips the work if it already ran or if the screen is finishing or
						// destroyed by the time the 1 s delay ends.
						if (!mFirstWorkDone && !isFinishing() && !isDestroyed()){
							mFirstWorkDone = true;
							doFirstWork();
						}	
					}
					else if (msg.what == MSG_HIDE)
					{
					}
				}			
			};			
		}
	}

	/**
	 * 页面切换后重新显示 
	 */
	@Override
	protected void onResume(){				
		super.onResume();
		// Sent on every resume, but mFirstWorkDone lets doFirstWork run only once, and not once the
		// screen is leaving. The 1 s delay keeps setup off the page transition animation.
		hd.sendEmptyMessageDelayed(MSG_SHOW, 1000);
		// Clearing the flag lets ticks that were idle while paused poll again. The listener is
		// registered before start, and requestLocation asks for a fix right away instead of
		// waiting for the first 15 s period.
		mPauseRefresh = false;
		mLocationClient.registerLocationListener(myListener);
		mLocationClient.start();
		mLocationClient.requestLocation();
	}
	

	
	/**
	 * 页面切换后暂停 
	 */
	@Override
	protected void onPause(){
		super.onPause();
		// Timers are not cancelled here; the flag makes their ticks do nothing until onResume
		// clears it.
		mPauseRefresh = true;
		mLocationClient.stop();
		mLocationClient.unRegisterLocationListener(myListener); 
	}

	/**
	 * 回到主页面 
	 */
	@Override
	public void onBackPressed(){
		doBack();
	}
	
	/**
	 * 回到主页面 
	 */
	private void doBack(){
		// Leaving through doBack stops all periodic requests before finish(); onDestroy stops them
		// too when the screen goes another way.
		if (mTimer != null){
			mTimer.cancel();
		}	
		
		if (mDistanceTimer != null){
			mDistanceTimer.cancel();
		}
		
		finish();
	}	
	
	/**
	 * 销毁 
	 */
	@Override
	protected void onDestroy(){
		// Timer.cancel has no effect on a timer already cancelled, so this is harmless after
		// doBack.
		if (mTimer != null){
			mTimer.cancel();
		}	
		
		if (mDistanceTimer != null){
			mDistanceTimer.cancel();
		}
		
		// After destroy, these search objects deliver no further results to the two listeners.
		if (mLineSearch != null){
			mLineSearch.destroy();
		}
		if (mDistanceSearch != null){
			mDistanceSearch.destroy();
		}
		super.onDestroy();
	}
	
	/**
	 * 隐藏掉图层上的缩放控件组
	 * 先创建地图，然后移除控件。 
	 */
	private void hideZoomView(MapView mapView){
		// Removes the MapView child at index 2. This index must match the zoom controls' position,
		// or a different child is removed.
		mapView.removeViewAt(2);
	}
	
	private void InitMapViewMode(){
		return;		
	}
	
	/**
	 * 初始化设置
	 */
	private void doFirstWork(){

		/// 开启刷新定时器
		String strParamName = getString(R.string.user_param_chase_refresh_interval).toString();
		// The user parameter holds the poll interval in seconds, and the default is 30. For
		// example, a value of "10" becomes schedule(task, 100, 10000). A value that is not a
		// number makes parseInt throw.
		Object objParamValue = MainActivity.loginUser.GetParams(strParamName);	
		int iInterval = 30;
		if (objParamValue != null){
			iInterval = Integer.parseInt(objParamValue.toString());
		}
		mTimer.schedule(getTimerTask(), 100, iInterval * 1000);
		
		Toast.makeText(this,"请稍候...",Toast.LENGTH_SHORT).show();
		
		/// 显示目标车辆与线路
		if (mCarRealInfo.bdLat * mCarRealInfo.bdLon != 0){
			doTargetPosChange();		
		}
		
		/// 设置周期刷新路线距离定时器
		// The first distance refresh comes 30 s after setup, then every 30 s. It only updates the
		// distance and time text; the drawn line and mLastLat/mLastLon stay as they are.
		mDistanceTimer.schedule(getDistanceTask(), 30000, 30000);
		
		// The navigation button is wired only here, so it does nothing during the first second
		// after resume. The engine is initialised only when the storage folder is ready.
		findViewById(R.id.txt_chase_navi).setOnClickListener(onStartNavi);
		if (initDirs()){
			initNavi();
		}
	}

	
	/**
	 * 获取刷新设备列表请求报文 
	 */	
	private ServiceRequestContent getRequest(){
		// Built once and reused for every poll, so the session ID and carID in it are fixed at the
		// first call.
		if (mRequest == null){
			String strSessionID = MainActivity.loginUser.sessionID;
			JSONArray carIDList = new JSONArray();
			carIDList.put(mCarInfo.getInt("carID"));
			
			String strParamA = getString(R.string.api_param_a);
			HashMap<String,Object> reqParams = new HashMap<String,Object>();
			reqParams.put("sessionID", strSessionID);
			reqParams.put("carIDList", carIDList);
			mRequest = new ServiceRequestContent(strParamA,"app_GetRealInfoList",reqParams);
		}	
		return mRequest;
	}
	
	/**
	 * 刷新实时数据定时器 
	 */	
	private TimerTask getTimerTask(){
		// run executes on the Timer thread, so the blocking DoPost call stays off the main thread;
		// all view updates go through msgHandler.
		return new TimerTask(){

			@Override
			public void run() {
				// 取车辆实时信息 
				if (!mPauseRefresh){
					// Skips the network call on the very first tick only; every later tick polls.
					if (mRefreshDeviceFirstTime && mCarRealInfo != null){
						mRefreshDeviceFirstTime = false;
					}
					else{	
												
						notifyRefreshStatus(MSG_BEFORE_REFRESH);		
						ServiceProxy proxy = new ServiceProxy();
						String strAPIUrl = getString(R.string.api_url);
						ServiceRequestContent req = getRequest();
											
						ServiceResponseContent response = proxy.DoPost(strAPIUrl, req);
						processResponse(response);						
					}
				}
			}
			
			/**
			 * 通知刷新状态 
			 */
			private void notifyRefreshStatus(int refreshResult){
				// The message carries only the code; msgHandler reads mCarRealInfo directly on
				// success.
				Message msg = new Message();
				msg.what = refreshResult;
				msg.setTarget(msgHandler);
				msg.sendToTarget();
			}
			
			/**
			 * 处理返回报文 
			 */
			private void processResponse(ServiceResponseContent response){
				// Checks run in order, and the first failure posts one status and returns. Only
				// data that passes every check is copied and saved, followed by MSG_REFRESH_SUCC.
				int i = 0;
				
				/// 1.无法连接服务器
				i = response.getResponseStatus();
				if (i != ServiceResponseContent.STATUS_OK){
					Log.d("--","获取实时信息失败.  response.getResponseStatus = " + i);				
					notifyRefreshStatus(MSG_REFRESH_FAIL_SERVER_DOWN);
					return;
				}				
				
				/// 2.错误代码非0
				i = response.getErrorCode();
				if (i != 0){
					Log.d("--","获取实时信息失败.  errorCode = " + i);	
					notifyRefreshStatus(MSG_REFRESH_FAIL_EXCEPTION);
					return;
				}
				
				/// 3.返回报文有效性测试
				JSONArray ret = (JSONArray)response.getReturnData();
				if (ret == null || ret.length() == 0){		
					notifyRefreshStatus(MSG_REFRESH_FAIL_EXCEPTION);
					return;
				}
				
				/// 4.返回报文内容有效性测试	
				JSONObject objRealJson;
				try {
					objRealJson = ret.getJSONObject(0);
				} catch (JSONException e1) {	
					notifyRefreshStatus(MSG_REFRESH_FAIL_EXCEPTION);
					return;
				}
				
				// A missing or JSON-null rcvTime counts as bad data, not as "no position".
				if (!objRealJson.has("rcvTime") || objRealJson.isNull("rcvTime")){			
					notifyRefreshStatus(MSG_REFRESH_FAIL_EXCEPTION);
					return;
				}
				
				/// 5.判断是否需要更新，使用rcvTime作为数据标识
				try {
					// rcvTime identifies the reading. An empty string means the device has no
					// position, and a value equal to the cached one means nothing changed. For
					// example, if the reply and the cache both hold the same time string, the
					// reply is not copied and the header just resets.
					String strRcvTime = objRealJson.getString("rcvTime");
					if (strRcvTime.length() == 0){		
						notifyRefreshStatus(MSG_REFRESH_NO_POS);
						return;
					}
					else if (strRcvTime.equals(mCarRealInfo.rcvTime)){
						notifyRefreshStatus(MSG_REFRESH_RCVTIME_SAME);
						return;
					}
				} 
				catch (JSONException e1) {					
					notifyRefreshStatus(MSG_REFRESH_FAIL_EXCEPTION);
					return;
				}		
				
				/// 终于通过了,将JSon更新到本地缓存 
				if (!CarMonitorActivity.JSONObject2Object(objRealJson,mCarRealInfo)){
					notifyRefreshStatus(MSG_REFRESH_FAIL_EXCEPTION);
					return;
				}
				
				/// 保存到文件 
				mCarRealInfo.save();
				notifyRefreshStatus(MSG_REFRESH_SUCC);
			}
		};	
	}
	
	/**
	 * 当前定位点到目标的路线规划
	 */
	private void searchRouteLine(){
		// If any of the four coordinates is zero, no search is made. For example, before the first
		// phone fix mStartLat is 0, so the method returns.
		if (mStartLat * mStartLon * mCarRealInfo.bdLat * mCarRealInfo.bdLon == 0.0)
		{
			return;
		}
		
		PlanNode stNode = PlanNode.withLocation(new LatLng(mStartLat,mStartLon));
		PlanNode edNode = PlanNode.withLocation(new LatLng(mCarRealInfo.bdLat,mCarRealInfo.bdLon));
		// The time-first driving policy is used, and the result arrives in linePlanResultListener
		// and redrawRouteLine.
		DrivingRoutePlanOption option = new DrivingRoutePlanOption().from(stNode).to(edNode).policy(DrivingRoutePlanOption.DrivingPolicy.ECAR_TIME_FIRST);
		mLineSearch.drivingSearch(option);
	}

	/**
	 * 返回路线数据重新划线路
	 * 查询的时候销毁旧的路线,重新设置
	 */
	private void redrawRouteLine(DrivingRouteResult result){
        
		// On error the failure is only logged. When the search came from doTargetPosChange, the
		// old overlay has already been removed, so the map then shows no route.
		if (result.error != SearchResult.ERRORNO.NO_ERROR){
             Log.d("--","获取路线失败，错误：" + result.error.toString());
        }
		else{
			List<DrivingRouteLine> lineList = result.getRouteLines();
			// Only the first route line is used, and only if it has steps. mLastLat/mLastLon take
			// the target position at the time the result arrives, which is what later 5000 m
			// checks measure from.
			if (lineList.size() != 0){
				DrivingRouteLine line = lineList.get(0);
				if (line.getAllStep().size() != 0){					
					mLastLon = mCarRealInfo.bdLon;
					mLastLat = mCarRealInfo.bdLat;	
					
					int distance = line.getDistance();
					int duration = line.getDuration();					
					setDistanceAndDuration(distance,duration);	
					
					// A new overlay is created for every successful result. doTargetPosChange
					// removes the previous one before asking for a new search.
					mDrivingRouteLine = new DrivingRouteOverlay(mMap);
					mDrivingRouteLine.setData(line);
					mDrivingRouteLine.addToMap();			
					
					if (mFirstShowLine){
						mFirstShowLine = false;
						mDrivingRouteLine.zoomToSpan();	
					}
				}					
			}			
		}
	}	
	
	/**
	 * 每隔30秒刷新一次路线距离
	 */
	private TimerTask getDistanceTask(){
		// Runs on mDistanceTimer's thread, first 30 s after setup and then every 30 s, and only
		// while not paused.
		return new TimerTask(){
			@Override
			public void run() {		
				if (!mPauseRefresh){				
					searchRouteDistance();					
				}
			}
		};	
	}
	
	private void searchRouteDistance(){
		// Uses the same zero guard and policy as searchRouteLine, but the result goes to
		// distancePlanResultListener.
		if (mStartLat * mStartLon * mCarRealInfo.bdLat * mCarRealInfo.bdLon != 0.0)
		{
			PlanNode stNode = PlanNode.withLocation(new LatLng(mStartLat,mStartLon));
			PlanNode edNode = PlanNode.withLocation(new LatLng(mCarRealInfo.bdLat,mCarRealInfo.bdLon));
			DrivingRoutePlanOption option = new DrivingRoutePlanOption().from(stNode).to(edNode).policy(DrivingRoutePlanOption.DrivingPolicy.ECAR_TIME_FIRST);
			mDistanceSearch.drivingSearch(option);
		}
	}
	
	/**
	 * Picks the route the same way as redrawRouteLine but only rewrites the distance and time
	 * text; errors are logged and the old text stays.
	 */
	private void resetDistanceAndDuration(DrivingRouteResult result){
		if (result.error != SearchResult.ERRORNO.NO_ERROR){
            Log.d("--","获取路线距离失败，错误：" + result.error.toString());
        }
		else{
			List<DrivingRouteLine> lineList = result.getRouteLines();
			if (lineList.size() != 0){
				DrivingRouteLine line = lineList.get(0);
				if (line.getAllStep().size() != 0){						
					int distance = line.getDistance();
					int duration = line.getDuration();					
					setDistanceAndDuration(distance,duration);						
				}					
			}	
		}
		
	}
	
	/**
	 * 终端位置点变化
	 */
	private void doChangeMePos(){
		// The marker and the accuracy circle are removed and rebuilt on every fix instead of being
		// moved.
		if (mMeMarker != null){
			mMeMarker.remove();
			mMeMarker = null;
		}
		if (mMeRange != null){
			mMeRange.remove();
			mMeRange = null;
		}
		
		LatLng pos = new LatLng(mStartLat,mStartLon);
		
		if (mStartRadius > 0)	{
			Stroke stroke = new Stroke(1, 0x404040);
	        CircleOptions co = new CircleOptions().center(pos).radius((int)mStartRadius).fillColor(0x80808080).stroke(stroke);
	        mMeRange = (Circle)mMap.addOverlay(co);
		}
		
	    BitmapDescriptor bitmap;
	    // A GPS fix gets its own icon, rotated to the device direction; other fixes use the
	    // non-GPS icon without rotation.
	    if(!mStartIsGps){
	    	bitmap = BitmapDescriptorFactory.fromResource(R.drawable.me_lbs_pos);
	    }
	    else{
	    	bitmap = BitmapDescriptorFactory.fromResource(R.drawable.me_gps_pos);
	    }
			
	    OverlayOptions option = new MarkerOptions().position(pos).icon(bitmap).anchor(0.5f, 0.5f);
	    if (mStartIsGps){
	    	((MarkerOptions)option).rotate(mStartPhoneHeadDirect);
	    }
	    mMeMarker = (Marker)mMap.addOverlay(option);
	    
	    /// 第一次进入,查询路线
	    if (mLastLat * mLastLon == 0.0 && mCarRealInfo != null && mCarRealInfo.bdLat * mCarRealInfo.bdLon * mStartLat * mStartLon != 0.0)
	    {    	
	    	searchRouteLine();
	    }
	}
	
	/**
	 * 跟踪车辆
	 * 第一次放大到车辆 
	 */
	private void doTargetPosChange(){
		// Called on each successful poll and from doFirstWork. The target marker is replaced, not
		// moved.
		if (mTargetMarker != null){
			mTargetMarker.remove();
			mTargetMarker = null;
		}
				
	    BitmapDescriptor bitmap = BitmapDescriptorFactory.fromResource(FragmentGroup.getCarImage(mCarInfo.getString("carType")));		
	    LatLng pos = new LatLng(mCarRealInfo.bdLat,mCarRealInfo.bdLon);
	    OverlayOptions option = new MarkerOptions().position(pos).icon(bitmap).anchor(0.5f, 0.5f);
	    mTargetMarker = (Marker)mMap.addOverlay(option);
	   
	    /// 首次进入页面定位
	    if (mFirstChangeMapPos){
	    	mFirstChangeMapPos = false;
	    	centerMap(pos);
	    }
	    
	    /// 新路线,需要重新查询线路
	    LatLng stPos = new LatLng(mLastLat,mLastLon);
	    LatLng edPos = new LatLng(mCarRealInfo.bdLat,mCarRealInfo.bdLon);
	    double dDistance = DistanceUtil.getDistance(stPos,edPos);
	    if (dDistance >= 5000) {
	    	Toast.makeText(this,"正在规划路线,请稍候...",Toast.LENGTH_SHORT).show();
	    	if (mDrivingRouteLine != null){
	    		mDrivingRouteLine.removeFromMap();
	    		mDrivingRouteLine = null;
			}
	    	searchRouteLine();
	    }
	}	
	
	/**
	 * 获取目标当前运动状态 
	 */
	private void setTargetTextView(){
		String strLeftValue = "";
		String strRightValue = "";
		
		/// 当前位置无效
		if (mCarRealInfo == null || mCarRealInfo.lon * mCarRealInfo.lat == 0)	{
			strLeftValue = "未获取到目标位置";
		}
		else{
			/// 低速行驶(方向可信度低)
			if (mCarRealInfo.speed < 10){
				strLeftValue = "目标处于静止状态";		
			}
			/// 运动(按照方向设置)
			else{
				strLeftValue = String.format("正向%s逃窜",getDirectDescr(mCarRealInfo.direct));
				strRightValue = String.format("速度：%d km/h",(int)mCarRealInfo.speed);
			}
		}	
		
		txtTargetLeft.setText(strLeftValue);
		txtTargetRight.setText(strRightValue);		
	}
	
	/**
	 * 根据角度获取方位 
	 */
	private String getDirectDescr(int direct){
		// Each compass point covers a 45° sector centred on it. For example, 100 maps to east
		// (68–112), and both 0–22 and 338 and above map to north. Any value at or below 22,
		// including a negative one, also gives north.
		return
			(direct <= 22) ? "北" :
				(direct <= 67) ? "东北" :
					(direct <= 112) ? "东" :
						(direct <= 157) ? "东南" :
							(direct <= 202) ? "南" :
								(direct <= 247) ? "西南" :
									(direct <= 292) ? "西" :
										(direct <= 337) ? "西北" : "北";
	}
	
	/**
	 * 根据gps定位信息获取终端当前运动状态 
	 */
	private void setMeTextView(){
		// Called on every fix. Speed and satellite count are shown only for GPS fixes, so the
		// stale values kept after a non-GPS fix are never displayed.
		String strMeLeft = "";
		String strMeRight = "";
		
		/// 不是GPS定位
		if (!mStartIsGps){
			strMeLeft = "我的位置：非GPS定位";
		}
		else{
			strMeLeft = String.format("GPS(%d),我现在的速度",mStartSatelliteNum);
			strMeRight = mStartSpeed + " km/h"; 
		}
		
		txtMeLeft.setText(strMeLeft);
		txtMeRight.setText(strMeRight);	
	}
	
	/**
	 * 将秒转化为实地可读的描述
	 */
	private String getReadableDuration(int duration){
		// Seconds are split into hours and whole minutes; leftover seconds are dropped. For
		// example, 3725 gives 1 hour and 2 minutes, "1小时2分钟". Anything under 60 gives an empty
		// string, which clears the duration line.
		int iHour = duration / 3600;
		int iMinute = duration % 3600 / 60;
		String strRet = "";
		if (iHour == 0 && iMinute == 0){
			strRet = "";		
		}
		else{
			if (iHour > 0){
				strRet += iHour + "小时";
			}
			if (iMinute > 0){
				strRet += iMinute + "分钟";
			}		
		}

		return strRet;
	}
	
	/**
	 * 在界面上设置距离 
	 */
	private void setDistanceAndDuration(int distance,int duration){
		// Integer division truncates. For example, 1999 m shows "1 km", and anything under 1000 m
		// shows "0 km".
		txtTargetDistance.setText("路线距离：" + distance / 1000 + " km");
		String strTime = getReadableDuration(duration);
		if (strTime == null || strTime.length() == 0){
			txtTargetDuration.setText("");
		}
		else
		{
			txtTargetDuration.setText("需时：" + strTime);
		}
	}
	
	/**
	 * 将地图中心移到指定位置 
	 */
	private void centerMap(LatLng pos){
		// Always zoom level 15. It is used by both locate buttons and by the first target draw.
		MapStatus mMapStatus = new MapStatus.Builder().target(pos).zoom(15).build();
		MapStatusUpdate mMapStatusUpdate = MapStatusUpdateFactory.newMapStatus(mMapStatus);  
		mMap.setMapStatus(mMapStatusUpdate);  
	}
	
	/**
	 * Called on each fix from the location client while it is started, about every 15 s plus once
	 * for requestLocation in onResume.
	 */
	public class MyLocationListener implements BDLocationListener {

        @Override
        public void onReceiveLocation(BDLocation location) {
            if (location != null){
				mStartLon = location.getLongitude();
				mStartLat = location.getLatitude();
				mStartRadius = location.getRadius();
				mStartIsGps = (location.getLocType() == BDLocation.TypeGpsLocation);
				
				if (mStartIsGps){ /// gps定位成功
	
					// Speed, satellite count and direction are updated only for GPS fixes; other
					// fixes leave the previous values in place.
					mStartSpeed = location.getSpeed() * 3.6f;
					mStartSatelliteNum = location.getSatelliteNumber();
					mStartPhoneHeadDirect = location.getDirection();
				}
				
				/// 刷新角标文字
				setMeTextView();
				
				/// 刷新终端位置图标及跟随状态
				doChangeMePos();
            }
        }
    }
	
	/**
	 * 类名称：RouteOption
	 * 类描述：路线属性实体
	 */
	class RouteOption{
		public int routeOptionId;
		public String routeOptionDescr;
		public RouteOption(int option,String descr){
			routeOptionId = option;
			routeOptionDescr = descr;
		}
		@Override
		public String toString(){
			return this.routeOptionDescr; 
		}
	}	
	
	/**
	 * 类名称：NaviMode
	 * 类描述：导航模式实体
	 */	
	class NaviMode{
		public boolean naviMode;
		public String naviModeDescr;
		public NaviMode(boolean mode,String descr){
			naviMode = mode;
			naviModeDescr = descr;
		}
		@Override
		public String toString(){
			return this.naviModeDescr; 
		}
	}
	
	/**
	 * 导航配置Dlg响应事件
	 */
	private View.OnClickListener onStartNavi = new View.OnClickListener(){
		private WheelView wvRouteOption = null;
		private WheelView wvNaviMode = null;
		
		/// 路线属性列表
		private RouteOption[] routeOptions =
		new RouteOption[]{
			new RouteOption(16, "躲避拥堵"),
			new RouteOption(4, "少走高速"),
			new RouteOption(2, "高速优先"),
			new RouteOption(8, "少收费"),
			new RouteOption(1, "推荐路线")};

		/// 导航模式列表
        private NaviMode[] naviModes =
        new NaviMode[]{
        		new NaviMode(true, "GPS导航"),
        		new NaviMode(false, "模拟导航")};		
		
        
        /**
         * 初始化对话框中的控件
         */
        private void initDialogView(View v){
        	
        	/// 设置路线属性列表
    		wvRouteOption = (WheelView)v.findViewById(R.id.wv_route_option);
    		wvRouteOption.setVisibleItems(5);
    		ArrayWheelAdapter<RouteOption> adpRouteOption = new ArrayWheelAdapter<RouteOption>(ChaseActivity.this, routeOptions);
    		adpRouteOption.setTextSize(18);
    		wvRouteOption.setViewAdapter(adpRouteOption);
    		wvRouteOption.setCurrentItem(4);   
    		
    		/// 设置导航模式列表
    		wvNaviMode = (WheelView)v.findViewById(R.id.wv_navi_mode);
    		wvNaviMode.setVisibleItems(3);
    		ArrayWheelAdapter<NaviMode> adpNaviMode = new ArrayWheelAdapter<NaviMode>(ChaseActivity.this, naviModes);
    		adpNaviMode.setTextSize(18);
    		wvNaviMode.setViewAdapter(adpNaviMode);
    		wvNaviMode.setCurrentItem(0);    		
        }
        
		@Override
		public void onClick(View v) {
			LayoutInflater inflater = getLayoutInflater();
	        View layout = inflater.inflate(R.layout.dialog_navi_option,findViewById(R.id.dlg_navi_option));
	        initDialogView(layout); 
	        
	        // Not cancelable, so the dialog closes only through its two buttons.
	        new AlertDialog.Builder(ChaseActivity.this)
	        .setTitle("导航参数设置")
	        .setView(layout)
	        .setCancelable(false)
	        .setPositiveButton("开始", onStartClick)
	        .setNegativeButton("取消", onCancelClick).show();			
		}
		
		private DialogInterface.OnClickListener onStartClick = new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Wheel positions index straight back into the two arrays to get the chosen id and
				// mode.
				int routeOptionId = routeOptions[wvRouteOption.getCurrentItem()].routeOptionId; /// 导航路线属性
				boolean gpsNavi = naviModes[wvNaviMode.getCurrentItem()].naviMode;              /// 是否是GPS模式导航
				dialog.dismiss();
				
				/// 初始化导航节点
				Log.e("--", "开始导航...");
				
				// The start node holds the phone's bd09ll fix. The end node is declared WGS84 and uses
				// lon/lat, not the bd-coordinates used on the map.
				BNRoutePlanNode sNode = new BNRoutePlanNode(mStartLon,mStartLat, 
						"我的位置", null, BNRoutePlanNode.CoordinateType.BD09LL);
				BNRoutePlanNode eNode = new BNRoutePlanNode(mCarRealInfo.lon,mCarRealInfo.lat,
						"车辆位置", null, BNRoutePlanNode.CoordinateType.WGS84);
				List<BNRoutePlanNode> list = new ArrayList<BNRoutePlanNode>();
				list.add(sNode);
				list.add(eNode);   
				
				// A single ProgressDialog is created once and reused for every launch;
				// onJumpToNavigator and onRoutePlanFailed hide it.
				if (waitDlg == null){
					waitDlg = new ProgressDialog(ChaseActivity.this);
				}
				waitDlg.setCancelable(false);			        	
				waitDlg.setMessage("请稍候...");
				waitDlg.show();			        		

				// The listener keeps sNode so that onJumpToNavigator can hand the start node to
				// NaviActivity.
				BaiduNaviManager.getInstance().launchNavigator(ChaseActivity.this, 
						list, 
						routeOptionId,            //算路方式
						gpsNavi,                  //真实导航
						new MyRoutePlanListener(sNode));    //开始导航回调			
			}			
		};
		
		private DialogInterface.OnClickListener onCancelClick = new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}			
		};
		
	};
	
	/**
	 * Created on the first navigation launch and reused afterwards; the route plan callbacks hide
	 * it instead of dismissing it.
	 */
	private ProgressDialog waitDlg = null;
	
	/**
	 * Receives the result of launchNavigator. On success it opens NaviActivity with the start node
	 * in the "routePlanNode" extra; on either outcome it hides the wait dialog.
	 */
	public class MyRoutePlanListener implements BaiduNaviManager.RoutePlanListener{

		private BNRoutePlanNode mPlanNode = null;
		
		public MyRoutePlanListener(BNRoutePlanNode node){
			mPlanNode = node;
		}
		
		@Override
		public void onJumpToNavigator() {
			  Log.e("--", "enter onJumpToNavigator");
			  Intent intent = new Intent(ChaseActivity.this, NaviActivity.class);
			  Bundle bundle = new Bundle();
			  bundle.putSerializable("routePlanNode", mPlanNode);
			  intent.putExtras(bundle);
			 
			  if (waitDlg != null){
				  waitDlg.hide();
			  }
			  ChaseActivity.this.startActivity(intent);
		}

		@Override
		public void onRoutePlanFailed() {
			if (waitDlg != null){
				waitDlg.hide();
			}
		}
		
	}
	
	/**
	 * Returns null unless external storage is mounted; initDirs then returns false and navigation
	 * is not initialised.
	 */
	private String getSdcardDir() { 
	    if (Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED)) { 
	        return Environment.getExternalStorageDirectory().toString(); 
	    } 
	    return null; 
	} 

	/**
	 * Written in onAuthResult and read later by the Runnable it posts to the UI thread.
	 */
	public String authInfo = "";
	private String mSDCardPath = null;
	private static final String APP_FOLDER_NAME = "PocketGPS";
	
	/**
	 * Returns true only when external storage is mounted and the app folder either existed or
	 * mkdir made it. initNavi runs only on true.
	 */
	private boolean initDirs(){
		// Returns true only when external storage is mounted and the app folder either already
		// existed or mkdir created it; initNavi runs only on true.
		boolean bRet = false;
		mSDCardPath = getSdcardDir();
		if (mSDCardPath != null){
			File f = new File(mSDCardPath, APP_FOLDER_NAME);
			if (!f.exists()){
				try{
					bRet = f.mkdir();
				}
				catch (Exception e){
					e.printStackTrace();
				}
			}
			else{
				bRet = true;
			}
		}
		
		return bRet;
	}
	
    private void initNavi(){
        // Initialises the navigation engine with the storage folder from initDirs. onAuthResult
        // reaches the UI through runOnUiThread, while initFailed shows its Toast directly.
        BaiduNaviManager.getInstance().init(this, mSDCardPath, APP_FOLDER_NAME, new BaiduNaviManager.NaviInitListener() {
			@Override
			public void onAuthResult(int status, String msg) {
				if (0 != status) {
					Log.e("--", "百度地图KEY校验失败。");
					authInfo = "百度地图key校验失败, " + msg;
					ChaseActivity.this.runOnUiThread(new Runnable(){
						@Override
						public void run() {
						    Toast.makeText(ChaseActivity.this, authInfo, Toast.LENGTH_SHORT).show();
						}
					});
				}
			}

			public void initSuccess() {
				Log.i("--", "百度导航引擎初始化成功");
			}

			public void initStart() {
				Log.i("--", "百度导航引擎初始化开始");
			}

			public void initFailed() {
				Log.e("--", "百度导航引擎初始化失败.");
				Toast.makeText(ChaseActivity.this, "百度导航引擎初始化失败", Toast.LENGTH_SHORT).show();
			}
		},null);
    }
	
}
