/*
 * Runs the splash-screen load: it refreshes the signed-in user's profile and syncs car and hold
 * records from the server into local storage, then hands a result code to the calling activity and
 * finishes. onCreate starts DownloadDataTask, whose doInBackground posts app_GetUserInfo and then
 * handles cars and holds in turn. For each, it either does a full download or, once a full
 * download has succeeded, a delta sync based on the stored last-sync time. A stage's done flag and
 * sync time are saved on the user object only after that stage returns OK, so a failed stage is
 * retried on the next launch. The static helpers each wrap one API call and report failure as
 * false or null.
 */
package com.garratec.pocketgps;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garratec.http.ServiceProxy;
import com.garratec.http.ServiceRequestContent;
import com.garratec.http.ServiceResponseContent;
import com.garratec.model.CarInfo;
import com.garratec.model.HoldInfo;
import com.garratec.model.UserInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * LoadingActivity作为splash界面，
 * 进行初始数据载入（用户信息、车辆资料、Hold资料）。
 * 初始数据载入完毕后，返回载入结果并结束。
 */
public class LoadingActivity extends Activity {
	/**
	 * Filled from the "userName" intent extra in onCreate; the download task reads its user from
	 * MainActivity.loginUser rather than from this field.
	 */
	private String mUserName = "";
	private String mSessionID = "";
	
    // 载入操作结果常量   
	public static final int LOADING_RESULT_ACTIVITY_KILLED_AFTER_RESTART   =  0;	// APP启动后被系统回收，被重新启动之后的返回状态
    /**
     * Codes 0 through 7 are passed to setResult and arrive as the caller's resultCode. Value 0
     * equals Activity.RESULT_CANCELED, which a caller also receives when an activity ends without
     * setting a result.
     */
    public static final int LOADING_RESULT_OK              	                =  1;	// 加载已经完成
    public static final int LOADING_RESULT_SERVER_DOWN              		=  2;	// 调用接口失败
	public static final int LOADING_RESULT_INVALID_SESSION        			=  3;	// sessionID不存在，跳转到登录页面重新登录
	public static final int LOADING_RESULT_LOAD_CAR_FAIL        			=  4;	// 下载车辆资料失败
	/**
	 * Returned by both the full and the delta car paths when the server's full car ID list is
	 * missing or empty.
	 */
	public static final int LOADING_RESULT_EMPTY_CARLIST        			=  5;	// 目标列表为空
	public static final int LOADING_RESULT_LOAD_HOLD_FAIL        			=  6;	// 下载群组失败
	/**
	 * Only the full hold download returns this; the delta hold path treats an empty list as OK.
	 */
	public static final int LOADING_RESULT_EMPTY_HOLDLIST        			=  7;	// 群组列表为空

    // 数据加载过程中的数据类型
    private static final int DATA_TYPE_CAR = 0;
    /**
     * Progress types are the first element of each publishProgress triple and choose the label
     * text in onProgressUpdate.
     */
    private static final int DATA_TYPE_GROUP = 1;
    private static final int DATA_TYPE_HOLD = 2;
    
    // 每次从服务端获取车辆信息的条数
    private static final int CAR_COUNT_PER_REQUEST  = 200;
    
	// UI Object
    private TextView txtCurWork;							// 当前工作描述
    /**
     * Its max is reset by every progress update that has a non-zero max.
     */
    private ProgressBar pgbLoading;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_loading);
				
		txtCurWork = (TextView) findViewById(R.id.txt_loading_current_work);
		txtCurWork.setText("连接服务器...");
		pgbLoading = (ProgressBar) findViewById(R.id.pgb_loading);		
		
		// 从intent中获得用户信息
		Intent intent = getIntent();
		mUserName = intent.getStringExtra("userName");
		mSessionID = intent.getStringExtra("sessionID");
		
		// 开始载入数据(采用异步线程方式)
		DownloadDataTask downloadTask = new DownloadDataTask(txtCurWork, pgbLoading);
		// The only task parameter is the shared login user object; doInBackground casts it back to
		// UserInfo and then updates and saves that same object.
		downloadTask.execute(MainActivity.loginUser);			
	}
	
    /**
     * Not calling super keeps Back from finishing the activity, so the only exit is
     * onPostExecute's finish with a result code.
     */
    @Override
    public void onBackPressed() {
		//点返回键时，走什么都不做这个分支，相当于按键屏蔽。(什么都不写即可)。
	}
        
	/******************************************************
	 * DownloadDataTask, 执行所有从服务端下载数据的工作
	 *     1. 用户信息
	 *     2. 车辆信息
	 *     3. Hold(用户分组)信息
	 *******************************************************/	
    
  //载入数据相关对象
   class DownloadDataTask extends AsyncTask<Object, Object, Object> 
   {		
       /**
        * These views come from onCreate and are touched only in onProgressUpdate, which runs on
        * the UI thread.
        */
       private TextView mTextView; 
       private ProgressBar mProgressBar;  
       /**
        * Assigned at the start of doInBackground; every Download method reads its sessionID,
        * userName or sync times, so they must run after that assignment.
        */
       private UserInfo mUser;
       
       // 构造函数
       DownloadDataTask(TextView _TextView, ProgressBar _ProgressBar)
       {
           mTextView = _TextView;    
           mProgressBar = _ProgressBar;
       }
       
       // 首次从服务端下载所有车辆信息
       private int DownloadAllCarInfo()
       {
    	   // Returns OK once every batch is stored, SERVER_DOWN on a failed request or malformed
    	   // record, and EMPTY_CARLIST when the server lists no cars. Batches already saved stay
    	   // stored if a later batch fails, while carInfoInitLoadOK stays false so the next launch
    	   // repeats the full download.
    	   String url = getString(R.string.api_url);
    	   ServiceProxy proxy = new ServiceProxy();
    	   String packageName = getPackageName();
           // If the package lookup fails, requests still go out with the plain "android" value;
           // otherwise a versionName of "2.1" gives "android_V2.1".
           String version = "android";
           try {
   			version = "android_V" + getPackageManager().getPackageInfo(packageName, 0).versionName;
   		} catch (PackageManager.NameNotFoundException e) {
   			e.printStackTrace();
   		}
   		// One-element out parameter: getCarIDList reports success as its boolean result and places
   		// the JSONArray in slot 0.
   		Object[] outData = {null};
   		
    	   // 首先，获取全部的车辆ID列表
   		boolean isGetOK = getCarIDList(proxy, url, version, mUser.sessionID, outData);
   		if(!isGetOK)
   			return LOADING_RESULT_SERVER_DOWN;
   		
   		JSONArray carListArray = (JSONArray)outData[0];
   		if((carListArray == null) || (carListArray.length() == 0))
   			return LOADING_RESULT_EMPTY_CARLIST;   // 没有要获取的车辆信息
   		
   		int totalCarCount = carListArray.length();
   		// Shows "1 of total" before the first batch request is sent.
   		publishProgress(DATA_TYPE_CAR, totalCarCount, 1);
   		
   		// Ceiling division: 450 cars gives 450/200 = 2 with remainder 50, so 3 batches of 200, 200
   		// and 50.
   		int splitCount = totalCarCount / CAR_COUNT_PER_REQUEST + ((totalCarCount % CAR_COUNT_PER_REQUEST != 0) ? 1 : 0);
   		
   		// 每次获取CAR_COUNT_PER_REQUEST个车辆基础信息
   		for(int i = 0; i < splitCount; i++) 
   		{    			
   			// 1-based number of the first car in batch i; for example, batch i = 2 starts at 401.
   			publishProgress(DATA_TYPE_CAR, totalCarCount, CAR_COUNT_PER_REQUEST * i + 1);
   			// 分批次获取车辆基础信息
   			JSONArray reqCarIDList = new JSONArray();
   			for(int j = 0; j < CAR_COUNT_PER_REQUEST; j++) {
   				int currentIndex = CAR_COUNT_PER_REQUEST * i + j;
   				// Cuts the last, shorter batch off at the list end; for 450 cars, batch 2 takes
   				// indices 400 to 449.
   				if(currentIndex >= totalCarCount)
   					break;
   				
   				try {
					reqCarIDList.put(carListArray.get(currentIndex));
				} catch (JSONException e) {
					return LOADING_RESULT_SERVER_DOWN;
				}
   			}
   			
   			// 获取这一批次的车辆基础信息
   			JSONArray carInfoList = getCarInfoListByIDList(proxy, url, version, mUser.sessionID, reqCarIDList);
   			// Null covers both a bad transport status and a non-zero errorCode in the helper.
   			if(carInfoList == null)
   				return LOADING_RESULT_SERVER_DOWN;
   			
   			List<CarInfo> thisBatchCars = new ArrayList<CarInfo>();
   			// Loops over the records the server returned, so the progress count follows returned
   			// rows, not requested IDs.
   			for(int k = 0; k < carInfoList.length(); k++) {
   				publishProgress(DATA_TYPE_CAR, totalCarCount, CAR_COUNT_PER_REQUEST * i + k + 1);
   				
				JSONObject eachCarInfo = carInfoList.optJSONObject(k);
	        	CarInfo carInfo = new CarInfo(LoadingActivity.this);
	        	
				try {
					// Every key except powerType is required: a missing key throws JSONException
					// and aborts the whole load with SERVER_DOWN.
					carInfo.sqlCarID = eachCarInfo.getInt("sqlCarID");
					carInfo.carNO = eachCarInfo.getString("carNO");
					carInfo.carType = eachCarInfo.getString("carType");
					carInfo.brand = eachCarInfo.getString("brand");;
					carInfo.color = eachCarInfo.getString("color");
					carInfo.linkman = eachCarInfo.getString("linkManName");
					carInfo.linkmanTel = eachCarInfo.getString("linkManTel");
					carInfo.queryPwd = eachCarInfo.getString("queryPwd");
	    			carInfo.deviceTypeID = eachCarInfo.getInt("MDTTypeID");
	    			carInfo.deviceTypeName = eachCarInfo.getString("MDTType");
	    			carInfo.SIM = eachCarInfo.getString("SIM");
	    			carInfo.SIM2 = eachCarInfo.getString("SIM2");
	    			// A record without powerType is stored as "external".
	    			carInfo.powerType = eachCarInfo.has("powerType") ? eachCarInfo.getString("powerType") : "external";
		    		// Only the value 1 maps to true; 0 or any other number gives false.
		    		carInfo.isCalcMileage = (eachCarInfo.getInt("isCalcMileage") == 1);
		    		carInfo.feeStatus = eachCarInfo.getInt("feeStatus");
		    		carInfo.runStatus = eachCarInfo.getString("runStatus");
		    		carInfo.accountStatus = eachCarInfo.getInt("accountStatus");
		    		carInfo.feeEndTime = eachCarInfo.getString("feeEndTime");
					carInfo.holdID = eachCarInfo.getInt("holdID");
					carInfo.holdName = eachCarInfo.getString("holdName");
					
					thisBatchCars.add(carInfo);
	    						
				} catch (JSONException e) {
					return LOADING_RESULT_SERVER_DOWN;
				}
   			}
   			
   			// Each batch is written separately under the user name, so storage is updated every
   			// 200 cars rather than once at the end.
   			CarInfo.msave(LoadingActivity.this, mUser.userName, thisBatchCars);
   		}
   		
   		return LOADING_RESULT_OK;
       }
       
       // 删除本地已不存在的车辆，并下载自上次更新以来有变动的车辆信息
       private int DownloadDeltaCarInfo() 
       {    	   
    	   // Used only after a full car download has succeeded once. Returns OK, SERVER_DOWN or
    	   // EMPTY_CARLIST, and doInBackground advances lastSyncCarTime only on OK.
    	   Log.d("--", "重新获取用户所有目标ID列表，用于找出本地有那些目标需要删除...");
    	   
    	   String url = getString(R.string.api_url);
    	   ServiceProxy proxy = new ServiceProxy();
    	   String packageName = getPackageName();
           String version = "android";
           try {
   			version = "android_V" + getPackageManager().getPackageInfo(packageName, 0).versionName;
   		} catch (PackageManager.NameNotFoundException e) {
   			e.printStackTrace();
   		}
		
   		// 首先，获取全部的车辆ID列表
   		Object[] outData = {null};
   		// The full ID list is fetched again in delta mode because it is the only input telling
   		// which local cars no longer exist on the server.
   		boolean isGetOK = getCarIDList(proxy, url, version, mUser.sessionID, outData);
   		if(!isGetOK)
   			return LOADING_RESULT_SERVER_DOWN;
   		
   		JSONArray carListArray = (JSONArray)outData[0];
   		// Returning here skips removeCarOutOfList, so local cars are left untouched when the
   		// server reports none.
   		if((carListArray == null) || (carListArray.length() == 0))
   			return LOADING_RESULT_EMPTY_CARLIST;   // 没有要获取的车辆信息

   		Log.d("--", "当前总数量：" + carListArray.length() + ",  开始删除已经不存在的目标...");
   		
   		// 删除本地在carListArray中不存在的车辆(因为车辆被删除了)
   		CarInfo.removeCarOutOfList(LoadingActivity.this, mUser.userName, carListArray);
   		
   		Log.d("--", "获取自上次更新以来，又有变动的目标ID列表");
   				
   		// 获取自上次更新以来，又有变动的车辆ID列表（只是ID，不包含基础信息）
   		JSONArray deltaCarIDList = getChangedCarIDList(proxy, url, version, mUser.sessionID, mUser.lastSyncCarTime);   		
   		// A null result means the request failed: the load fails as for the other requests, and
   		// lastSyncCarTime stays for the next try.
   		if(deltaCarIDList == null)
   			return LOADING_RESULT_SERVER_DOWN;
   		// With no changes, no further requests are made, and the caller still moves
   		// lastSyncCarTime forward.
   		if(deltaCarIDList.length() <= 0)
   			return LOADING_RESULT_OK;
   		
   		// 遍历有变动的车辆，去本地库里将这些车辆，逐个保存。
   		int totalCarCount = deltaCarIDList.length();
   		if(totalCarCount == 0)
   			return LOADING_RESULT_OK;
   		
   		publishProgress(DATA_TYPE_CAR, totalCarCount, 1);
   		
   		// Uses the same batching as the full download; for example, 5 changed cars make one batch
   		// of 5.
   		int splitCount = totalCarCount / CAR_COUNT_PER_REQUEST + ((totalCarCount % CAR_COUNT_PER_REQUEST != 0) ? 1 : 0);
   		
   		// 每次获取CAR_COUNT_PER_REQUEST个车辆基础信息
   		for(int i = 0; i < splitCount; i++) 
   		{    			
   			publishProgress(DATA_TYPE_CAR, totalCarCount, CAR_COUNT_PER_REQUEST * i + 1);
   			// 分批次获取车辆基础信息
   			JSONArray reqCarIDList = new JSONArray();
   			for(int j = 0; j < CAR_COUNT_PER_REQUEST; j++) {
   				int currentIndex = CAR_COUNT_PER_REQUEST * i + j;
   				if(currentIndex >= totalCarCount)
   					break;
   				
   				try {
   					reqCarIDList.put(deltaCarIDList.get(currentIndex));
				} catch (JSONException e) {
					return LOADING_RESULT_SERVER_DOWN;
				}
   			}
   			
   			// 获取这一批次的车辆基础信息
   			JSONArray carInfoList = getCarInfoListByIDList(proxy, url, version, mUser.sessionID, reqCarIDList);
   			if(carInfoList == null)
   				return LOADING_RESULT_SERVER_DOWN;
   			
   			List<CarInfo> thisBatchCars = new ArrayList<CarInfo>();
   			for(int k = 0; k < carInfoList.length(); k++) {
   				publishProgress(DATA_TYPE_CAR, totalCarCount, CAR_COUNT_PER_REQUEST * i + k + 1);
   				
				JSONObject eachCarInfo = carInfoList.optJSONObject(k);
	        	CarInfo carInfo = new CarInfo(LoadingActivity.this);
	        	
				try {
					carInfo.sqlCarID = eachCarInfo.getInt("sqlCarID");
					carInfo.carNO = eachCarInfo.getString("carNO");
					carInfo.carType = eachCarInfo.getString("carType");
					// Field mapping mirrors DownloadAllCarInfo; both write the same CarInfo
					// records, so a change to one needs the same change in the other.
					carInfo.brand = eachCarInfo.getString("brand");;
					carInfo.color = eachCarInfo.getString("color");
					carInfo.linkman = eachCarInfo.getString("linkManName");
					carInfo.linkmanTel = eachCarInfo.getString("linkManTel");
					carInfo.queryPwd = eachCarInfo.getString("queryPwd");
	    			carInfo.deviceTypeID = eachCarInfo.getInt("MDTTypeID");
	    			carInfo.deviceTypeName = eachCarInfo.getString("MDTType");
	    			carInfo.SIM = eachCarInfo.getString("SIM");
	    			carInfo.SIM2 = eachCarInfo.getString("SIM2");
	    			carInfo.powerType = eachCarInfo.has("powerType") ? eachCarInfo.getString("powerType") : "external";
		    		carInfo.isCalcMileage = (eachCarInfo.getInt("isCalcMileage") == 1);
		    		carInfo.feeStatus = eachCarInfo.getInt("feeStatus");
		    		carInfo.runStatus = eachCarInfo.getString("runStatus");
		    		carInfo.accountStatus = eachCarInfo.getInt("accountStatus");
		    		carInfo.feeEndTime = eachCarInfo.getString("feeEndTime");
					carInfo.holdID = eachCarInfo.getInt("holdID");
					carInfo.holdName = eachCarInfo.getString("holdName");
					
					thisBatchCars.add(carInfo);
	    						
				} catch (JSONException e) {
					return LOADING_RESULT_SERVER_DOWN;
				}
   			}
   			
   			// Changed cars are stored through the same msave call the full download uses.
   			CarInfo.msave(LoadingActivity.this, mUser.userName, thisBatchCars);
   		}
   		
       	return LOADING_RESULT_OK;
       }
       
       // 首次从服务端下载所有Hold信息
       private int DownloadAllHoldInfo()
       {
    	   // Returns LOAD_HOLD_FAIL on a failed request or malformed record, EMPTY_HOLDLIST on an
    	   // empty list, and OK otherwise. Unlike cars, all holds are parsed into one list and
    	   // saved with one msave, so nothing is stored if any record fails to parse.
    	   String url = getString(R.string.api_url);
    	   ServiceProxy proxy = new ServiceProxy();
    	   String packageName = getPackageName();
           String version = "android";
           try {
   			version = "android_V" + getPackageManager().getPackageInfo(packageName, 0).versionName;
   		} catch (PackageManager.NameNotFoundException e) {
   			e.printStackTrace();
   		}
   		Object[] outData = {null};
   		
    	   // 首先，获取全部有权限的Hold信息
   		boolean isGetOK = getAllHoldList(proxy, url, version, mUser.sessionID, outData);
   		if(!isGetOK)
   			return LOADING_RESULT_LOAD_HOLD_FAIL;
   		
   		JSONArray HoldArray = (JSONArray)outData[0];
   		if((HoldArray == null) || (HoldArray.length() == 0))
   			return LOADING_RESULT_EMPTY_HOLDLIST;   // 没有要获取的Hold信息
   		
   		List<HoldInfo> allhold = new ArrayList<HoldInfo>();
   		for(int k = 0; k < HoldArray.length(); k++) {   				
				JSONObject eachHoldInfo = HoldArray.optJSONObject(k);
				HoldInfo holdInfo = new HoldInfo();
				try {					
					// Keys id, name, pid and path are all required and map to HoldID, HoldName,
					// ParentHoldID and HoldIDPath.
					holdInfo.HoldID = eachHoldInfo.getInt("id");
					holdInfo.HoldName = eachHoldInfo.getString("name");
					holdInfo.ParentHoldID = eachHoldInfo.getInt("pid");
					holdInfo.HoldIDPath = eachHoldInfo.getString("path");

					allhold.add(holdInfo);
					
				} catch (JSONException e) {
					return LOADING_RESULT_LOAD_HOLD_FAIL;
				}
   			}
       	
   		HoldInfo.msave(LoadingActivity.this, mUser.userName, allhold);
       	return LOADING_RESULT_OK;
       }
       
       // 获取自上次更新以来，有变动的（被删、被改名、新增）群组
       private int DownloadDeltaHoldInfo() 
       {    	   
    	   // Returns LOAD_HOLD_FAIL only for a malformed record; a null or empty change list
    	   // returns OK without touching storage.
    	   Log.d("--", "获取自上次更新以来，又有变动的Hold列表");
    	   
    	   String url = getString(R.string.api_url);
    	   ServiceProxy proxy = new ServiceProxy();
    	   String packageName = getPackageName();
           String version = "android";
           try {
   			version = "android_V" + getPackageManager().getPackageInfo(packageName, 0).versionName;
   		} catch (PackageManager.NameNotFoundException e) {
   			e.printStackTrace();
   		}
   		
   		// 获取自上次更新以来，又有变动的Hold列表
   		JSONArray deltaHoldIDList = getChangedHoldList(proxy, url, version, mUser.sessionID, mUser.lastSyncHoldTime);   		
   		if(deltaHoldIDList == null || deltaHoldIDList.length() <= 0)
   			return LOADING_RESULT_OK;
   		
   		int totalHoldCount = deltaHoldIDList.length();
   		if(totalHoldCount == 0)
   			return LOADING_RESULT_OK;
   		
   		// 被删除的Hold，去本地库里删除
   		// 其余有变动的Hold，去本地库里逐个保存。
   		List<Integer> delIDList = new ArrayList<Integer>();
   		List<HoldInfo> modifiedHoldList = new ArrayList<HoldInfo>();
   		for(int i = 0; i < totalHoldCount; i++) {
			JSONObject eachHoldInfo = deltaHoldIDList.optJSONObject(i);
			try {					
				// Each entry carries a "del" flag. Deleted entries need only "id"; the others also
				// need name, pid and path.
				boolean isDeleted = eachHoldInfo.getBoolean("del");
				int holdID = eachHoldInfo.getInt("id");
				
				if(isDeleted) {
					delIDList.add(holdID);
				} else {
					HoldInfo holdInfo = new HoldInfo();
					holdInfo.HoldID = holdID;
					holdInfo.HoldName = eachHoldInfo.getString("name");
					holdInfo.ParentHoldID = eachHoldInfo.getInt("pid");
					holdInfo.HoldIDPath = eachHoldInfo.getString("path");
					
					modifiedHoldList.add(holdInfo);
				}
			} catch (JSONException e) {
				return LOADING_RESULT_LOAD_HOLD_FAIL;
			}
   		}
   			
   		// Deletions are applied before saves, and both calls are made even when a list is empty.
   		HoldInfo.mdel(LoadingActivity.this, mUser.userName, delIDList);
   		HoldInfo.msave(LoadingActivity.this, mUser.userName, modifiedHoldList);
       	return LOADING_RESULT_OK;
       }

       @Override
	    protected Object doInBackground(Object... userParam) 
	    {  	
		    // Runs on a worker thread in a fixed order: user info, cars, holds, then the root hold
		    // lookup. Each stage returns its failure code at once, so later stages run only if
		    // earlier ones succeeded.
		    mUser = (UserInfo)userParam[0];	    		    
		    
		    // 1. 刷新用户最新的名称等资料信息
		    Log.d("--", "重新启动APP时，刷新用户信息...");
		    ServiceProxy proxy = new ServiceProxy();
			String url = getString(R.string.api_url);
		    String packageName = getPackageName();
            String version = "android";
			try {
				version = "android_V" + getPackageManager().getPackageInfo(packageName, 0).versionName;
			} catch (PackageManager.NameNotFoundException e1) {
				e1.printStackTrace();
			}
			
			HashMap<String, Object> apiParams = new HashMap<String, Object>();
            apiParams.put("sessionID", mUser.sessionID);
            ServiceRequestContent requestContent = new ServiceRequestContent(version, "app_GetUserInfo", apiParams);
			ServiceResponseContent responseContent = proxy.DoPost(url, requestContent);	
			
			// The transport status is checked before errorCode is read.
			int responseStatus = responseContent.getResponseStatus();
			if(responseStatus != ServiceResponseContent.STATUS_OK) {
				Log.d("--", "接口返回状态码错误, status:" + responseStatus);
				return LOADING_RESULT_SERVER_DOWN;
			}
			
			int errorCode = responseContent.getErrorCode();
			// 655376: sessionID不存在
			if(errorCode == 655376) {
				Log.d("--", "sessionID不存在，重定向登录页...");
				return LOADING_RESULT_INVALID_SESSION;
			}
			// Any other non-zero errorCode is reported to the caller as SERVER_DOWN.
			if(errorCode != 0) {
				Log.d("--", "接口返回errorCode = " + errorCode);
				return LOADING_RESULT_SERVER_DOWN;
			}
			
			JSONObject respData = (JSONObject) responseContent.getReturnData();
			try {
				// A missing field is only logged. Fields read before it keep their new values,
				// later ones keep their old values, and the user object is saved anyway.
				mUser.userName = respData.getString("userName");
				mUser.realName = respData.getString("realName");
				mUser.company = respData.getString("company");
				mUser.linkman = respData.getString("companyLinkMan");
				mUser.linkmanTel = respData.getString("companyLinkManTel");
			} catch (JSONException e) {
				Log.e("--", "app_GetUserInfo返回的信息错误。");
			}			
			
			// 保存用户信息
			mUser.save();		    
		    
		    // 2. 如果首次数据加载未完成，则服务端下载全部车辆基础信息
		    if(!mUser.carInfoInitLoadOK) 
		    {
		    	Log.d("--", "车辆资料未完成初次全部下载，开始下载全部车辆资料...");
		    	// A max of 0 resets the bar and shows the label without counts.
		    	publishProgress(DATA_TYPE_CAR, 0, 0);	
			    int initDownloadCarResult = DownloadAllCarInfo();	
			    if(initDownloadCarResult != LOADING_RESULT_OK) {
			    	Log.e("--", "下载所有车辆资料时发生错误，返回值:" + initDownloadCarResult);
			    	return initDownloadCarResult;
			    }
			    
			    mUser.carInfoInitLoadOK = true;
			    // Device local time; the next delta request formats it and sends it as fromTime.
			    mUser.lastSyncCarTime = new Date();
			    mUser.save();
			    
		    } else {		    	
		    	// 3. 如果首次数据已经全部载入，则只需要下载自上次更新以来变化的车辆
		    	Log.d("--", "车辆资料已完成初次全部下载，本次启动只需刷新增量数据...");		    	
		    	int deltaDownloadCarResult = DownloadDeltaCarInfo();
		    	if(deltaDownloadCarResult != LOADING_RESULT_OK) {
		    		Log.e("--", "下载增量车辆资料时发生错误，返回值:" + deltaDownloadCarResult);
		    		return deltaDownloadCarResult;
		    	}
				    
			    mUser.lastSyncCarTime = new Date();
			    mUser.save();		    	
		    }	  	    
		    
		    // 4. 如果首次数据加载未完成，则服务端下载全部Hold资料
		    if(!mUser.holdInfoInitLoadOK) 
		    {
		    	Log.d("--", "Hold资料未完成初次全部下载，开始下载全部Hold资料...");
		    	// The hold stage never publishes counts, so the label stays without "x of y" until
		    	// the task ends.
		    	publishProgress(DATA_TYPE_HOLD, 0, 0);	
			    int initDownloadHoldResult = DownloadAllHoldInfo();	
			    if(initDownloadHoldResult != LOADING_RESULT_OK) {
			    	Log.e("--", "下载所有Hold资料时发生错误，返回值:" + initDownloadHoldResult);
			    	return initDownloadHoldResult;
			    }
			    
			    // The flag and time are set only after DownloadAllHoldInfo returns OK, so a
			    // failure repeats the full hold download next time.
			    mUser.holdInfoInitLoadOK = true;
			    mUser.lastSyncHoldTime = new Date();
			    mUser.save();
			    
		    } else {		    	
		    	// 5. 如果首次数据已经全部载入，则只需要下载自上次更新以来变化的Hold
		    	Log.d("--", "Hold资料已完成初次全部下载，本次启动只需刷新增量数据...");		    	
		    	int deltaDownloadHoldResult = DownloadDeltaHoldInfo();
		    	if(deltaDownloadHoldResult != LOADING_RESULT_OK) {
		    		Log.e("--", "下载增量Hold资料时发生错误，返回值:" + deltaDownloadHoldResult);
		    		return deltaDownloadHoldResult;
		    	}
				    
			    mUser.lastSyncHoldTime = new Date();
			    mUser.save();		    	
		    }
		    
		    // 读取rootHold信息
		    HoldInfo rootHold = HoldInfo.getRootHold(LoadingActivity.this, mUser.userName);
		    // Reads the root hold from the local storage just written; the value is used only for
		    // this log line.
		    Log.d("--", "root hold info: (id: " + rootHold.HoldID + ", name: " + rootHold.HoldName + 
		    		", pid: " + rootHold.ParentHoldID + ", path: " + rootHold.HoldIDPath);
		    
		    return LOADING_RESULT_OK;
	    }
    
       @Override
	    protected void onProgressUpdate(Object... progress) 
	    {
    	   super.onProgressUpdate(progress);
    	   
    	   // Each update is a triple (type, max, current) of autoboxed ints, and these casts
    	   // depend on every publishProgress call passing exactly that shape.
    	   int progressType = (Integer)progress[0];
    	   int max = (Integer)progress[1];
    	   int curValue = (Integer)progress[2];
    	   
    	   String tmpStr = ""; 		// 提示字符串
    	   
    	   // An unknown type leaves the label empty, so the text becomes just "...".
    	   switch(progressType) {
	    	   case DATA_TYPE_CAR:
		        	tmpStr = "正在读取车辆信息";
		        	break;
	    	   case DATA_TYPE_GROUP:
		        	tmpStr = "正在读取群组信息";
		        	break;
	    	   case DATA_TYPE_HOLD:
		        	tmpStr = "正在读取用户分组信息";
		        	break;
		        default:
		        	break;
    	   }
    	   
    	   // With max 0 the bar goes to 0 and no counts are shown. Otherwise (DATA_TYPE_CAR, 450,
    	   // 201) shows "正在读取车辆信息(201 of 450)..." with the bar at 201/450.
    	   if(max == 0) {
    		   mProgressBar.setProgress(0);
    	   } else {
    		   tmpStr += ("(" + curValue + " of " + max + ")"); 
   		   	   // setMax comes first because setProgress clamps to the current max, so a value
   		   	   // above an older, smaller max would be cut.
   		   	   mProgressBar.setMax(max);
   		   	   mProgressBar.setProgress(curValue);    		   
    	   }
    	   
    	   tmpStr += "...";
    	   mTextView.setText(tmpStr);
    }
       
	   @Override
	    protected void onPostExecute(Object result) 
	    {
	        super.onPostExecute(result);

	        // The result is always one of the Integer codes returned by doInBackground; the intent
	        // carries no extras.
	        int returnValue = (Integer)result;
	        Intent intent = new Intent();
	        LoadingActivity.this.setResult(returnValue, intent);
	        LoadingActivity.this.finish();
	    }
   }
   
   /*******************************************
    * 静态方法部分
    *******************************************/
	// 从服务端下载车辆ID列表
	public static boolean getCarIDList(ServiceProxy proxy, String apiURL, String appVersion, String sessionID, Object[] outData)
	{
 	    // Posts app_GetAllCarIDList. It returns false on a bad status or non-zero errorCode;
 	    // otherwise it writes the array into outData[0], so callers must pass an array of length
 	    // at least 1.
 	    HashMap<String, Object> apiParams = new HashMap<String, Object>();
 	    apiParams.put("sessionID", sessionID);
 	    ServiceRequestContent requestContent = new ServiceRequestContent(appVersion, "app_GetAllCarIDList", apiParams);
		ServiceResponseContent responseContent = proxy.DoPost(apiURL, requestContent);	
		
		if(responseContent.getResponseStatus() != ServiceResponseContent.STATUS_OK) 
			return false;
		if(responseContent.getErrorCode() != 0)
			return false;
		
		// The cast expects the return data to be a JSONArray.
		JSONArray carListArray = (JSONArray)responseContent.getReturnData();
		Log.d("--", "车辆总数：" + carListArray.length());
		
		outData[0] = carListArray;
		
		return true;
	}
	
	// 根据车辆列表获取车辆基础信息
	public static JSONArray getCarInfoListByIDList(ServiceProxy proxy, String apiURL, String appVersion, String sessionID, JSONArray reqCarIDList)
	{
		HashMap<String, Object> apiParams = new HashMap<String, Object>();
 	    apiParams.put("sessionID", sessionID);
 	    // The batch of IDs is sent as the carIDList parameter; a null result means the request
 	    // failed.
 	    apiParams.put("carIDList", reqCarIDList);
 	    
 	    ServiceRequestContent requestContent = new ServiceRequestContent(appVersion, "app_GetCarInfoListByIDList", apiParams);
		ServiceResponseContent responseContent = proxy.DoPost(apiURL, requestContent);		
		
		if(responseContent.getResponseStatus() != ServiceResponseContent.STATUS_OK) 
			return null;
		if(responseContent.getErrorCode() != 0)
			return null;			
		return (JSONArray)responseContent.getReturnData();		
	}
	
	// 获取自上次更新以来有变动的车辆ID列表
	public static JSONArray getChangedCarIDList(ServiceProxy proxy, String apiURL, String appVersion, String sessionID, Date lastUpdateTime)
	{
		HashMap<String, Object> apiParams = new HashMap<String, Object>();
 	    apiParams.put("sessionID", sessionID);
 	    
 	    // Formats fromTime in device local time as "yyyy-MM-dd HH:mm:ss", using a fixed locale so
 	    // the text does not depend on the device's language setting.
 	    String formatTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINESE).format(lastUpdateTime);
 	    apiParams.put("fromTime", formatTime);
 	    
 	    ServiceRequestContent requestContent = new ServiceRequestContent(appVersion, "app_GetChangedCarIDList", apiParams);
		ServiceResponseContent responseContent = proxy.DoPost(apiURL, requestContent);		
		
		if(responseContent.getResponseStatus() != ServiceResponseContent.STATUS_OK) 
			return null;
		if(responseContent.getErrorCode() != 0)
			return null;			
		return (JSONArray)responseContent.getReturnData();		
	}
	
	// 下载所有Hold列表
	public static boolean getAllHoldList(ServiceProxy proxy, String apiURL, String appVersion, String sessionID, Object[] outData)
	{
 	    // Same contract as getCarIDList, but it calls app_GetAllHoldList and logs the status or
 	    // error text on failure.
 	    HashMap<String, Object> apiParams = new HashMap<String, Object>();
 	    apiParams.put("sessionID", sessionID);
 	    ServiceRequestContent requestContent = new ServiceRequestContent(appVersion, "app_GetAllHoldList", apiParams);
		ServiceResponseContent responseContent = proxy.DoPost(apiURL, requestContent);	

		int status = responseContent.getResponseStatus();
		if(status != ServiceResponseContent.STATUS_OK) {
			Log.e("--", "获取所有Hold失败. status:" + status);
			return false;
		}
			
		int errCode = responseContent.getErrorCode();
		if(errCode != 0) {
			Log.e("--", "获取所有Hold失败, 错误信息:" + AppError.GetIntfErrCodeError(errCode));
			return false;
		}
		
		JSONArray holdArray = (JSONArray)responseContent.getReturnData();
		Log.d("--", "获取到的Hold总数：" + holdArray.length());
		
		outData[0] = holdArray;
		
		return true;
	}
	
	// 获取自上次更新以来有变动的Hold列表
	public static JSONArray getChangedHoldList(ServiceProxy proxy, String apiURL, String appVersion, String sessionID, Date lastUpdateTime)
	{
		HashMap<String, Object> apiParams = new HashMap<String, Object>();
 	    apiParams.put("sessionID", sessionID);
 	    
 	    // Formats fromTime the same way as getChangedCarIDList; the server returns hold entries
 	    // changed since then, including deleted ones.
 	    String formatTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINESE).format(lastUpdateTime);
 	    apiParams.put("fromTime", formatTime);
 	    
 	    ServiceRequestContent requestContent = new ServiceRequestContent(appVersion, "app_GetChangedHoldList", apiParams);
		ServiceResponseContent responseContent = proxy.DoPost(apiURL, requestContent);		
		
		if(responseContent.getResponseStatus() != ServiceResponseContent.STATUS_OK) 
			return null;
		if(responseContent.getErrorCode() != 0)
			return null;			
		return (JSONArray)responseContent.getReturnData();		
	}
}
