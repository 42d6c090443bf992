/*
 * Shows a street-level panorama for a vehicle whose position and details arrive in the launching
 * intent. onCreate prepares the map manager, reads the "carInfo" bundle and the lat/lon extras,
 * configures the PanoramaView and starts a background lookup for a panorama id near that position.
 * On the UI thread the result either switches the screen to a no-picture message or loads the
 * panorama and places a text marker with the vehicle number. The view's load callbacks are posted
 * as messages to a Handler, which acts only on load errors. mTask is shared by the back button,
 * the task's own completion and onDestroy, so that a lookup still running can be cancelled.
 */
package com.garratec.pocketgps;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.lbsapi.BMapManager;
import com.baidu.lbsapi.MKGeneralListener;
import com.baidu.lbsapi.model.BaiduPanoData;
import com.baidu.lbsapi.panoramaview.PanoramaRequest;
import com.baidu.lbsapi.panoramaview.PanoramaView;
import com.baidu.lbsapi.panoramaview.PanoramaView.ImageDefinition;
import com.baidu.lbsapi.panoramaview.PanoramaViewListener;
import com.baidu.lbsapi.panoramaview.TextMarker;
import com.baidu.lbsapi.tools.Point;
import com.baidu.mapapi.model.LatLng;

public class StreetActivity extends Activity {
	private BMapManager mBMapManager = null;
	private Bundle  mCarInfo = null;
	private LatLng  mPos = null;
	private PanoramaView mPv = null;
	/**
	 * Holds the lookup while it runs; onPostExecute sets it back to null, so later cancel calls
	 * only reach a task that has not finished.
	 */
	private PanoramaRequestTask mTask = null;
	/**
	 * One listener serves both the back image and the back text.
	 */
	private OnClickListener mOnBackClick = new OnClickListener() {
		public void onClick(View v) {
			if (mTask != null){
				mTask.cancel(true);
			}
			finish();
		}
	};
	private ProgressDialog mWaitDlg = null;

	/**
	 * Message codes posted by onViewEvent; handleMessage reacts only to FEEDBACK_LOAD_ERROR, while
	 * begin and end fall through to default.
	 */
	final int FEEDBACK_LOAD_BEGIN = 1;
	final int FEEDBACK_LOAD_END = 2;
	final int FEEDBACK_LOAD_ERROR = 3;
	
	/**
	 * Created during field initialisation, so it is bound to the thread that builds the activity
	 * and handleMessage runs there, where showNoPic may change views.
	 */
	private Handler mMessageHandler = new Handler() {
		@SuppressLint("HandlerLeak")
		public void handleMessage(Message msg) {
			Log.d("--", "[全景]handleMessage, msg.what = " + msg.what);
			switch (msg.what) {
			case FEEDBACK_LOAD_ERROR:
				showNoPic("加载全景图失败.");
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Runs before setContentView, so the manager exists before the layout holding the
		// PanoramaView is inflated.
		initBMapManager();	
		setContentView(R.layout.activity_street);
		
		mCarInfo = getIntent().getBundleExtra("carInfo");
		// Missing extras default to 0, which gives the position (0, 0).
		mPos = new LatLng(getIntent().getDoubleExtra("lat", 0), getIntent().getDoubleExtra("lon", 0));
		
		findViewById(R.id.img_street_back).setOnClickListener(mOnBackClick);
		findViewById(R.id.txt_street_back).setOnClickListener(mOnBackClick);	
		
		// Requires the intent to carry a "carInfo" bundle with a "carNO" string, which is also
		// used later as the marker text.
		String carNo = mCarInfo.getString("carNO");
		((TextView)findViewById(R.id.txt_street_back)).setText("返回");
		((TextView)findViewById(R.id.txt_street_header)).setText("全景图(" + carNo + ")");
		
		mPv = ((PanoramaView) findViewById(R.id.panorama));
		mPv.setShowTopoLink(true);
		mPv.setPanoramaImageLevel(ImageDefinition.ImageDefinitionHigh);
		mPv.setPanoramaViewListener(onViewEvent);

		// Look up the panorama id near the vehicle position in the background
		mTask = new PanoramaRequestTask();		
		Log.i("--", String.format("lon=%.6f, lat=%.6f", mPos.longitude, mPos.latitude));
		// Arguments are boxed Doubles in the order longitude, latitude; doInBackground casts
		// params[0] and params[1] back and passes them on in that order.
		mTask.execute(mPos.longitude, mPos.latitude);
		
		super.onCreate(savedInstanceState);
	}

	class PanoramaRequestTask extends AsyncTask<Object, Object, Object> {

		@Override
		protected Object doInBackground(Object... params) {
			// Runs on a worker thread, so the blocking panorama request stays off the UI thread.
			PanoramaRequest mPanoramaRequest = PanoramaRequest.getInstance(StreetActivity.this);
			Log.d("--", "[全景]开始获取设备位置附近的全景信息...");
			BaiduPanoData mPanoData = mPanoramaRequest.getPanoramaInfoByLatLon((Double) params[0], (Double) params[1]);
			boolean hasPano = mPanoData.hasStreetPano();
			Log.d("--", "[全景]返回的全景信息: ");
			Log.d("--", "[全景]    是否包含街景: " + hasPano);
			Log.d("--", "[全景]    描述信息: " + mPanoData.getDescription());
			Log.d("--", "[全景]    名称: " + mPanoData.getName());
			Log.d("--", "[全景]    PID: " + mPanoData.getPid());
			Log.d("--", "[全景]    error_code: " + mPanoData.getErrorCode());
			Log.d("--", "[全景]    X: " + mPanoData.getX());
			Log.d("--", "[全景]    Y: " + mPanoData.getY());
			// Only hasStreetPano decides the outcome; the pid is not checked here.
			if (hasPano) {
				String pid = mPanoData.getPid();
				Log.d("--", "[全景]已获取PID: " + pid);
				return pid;
			}
			// Empty id means no street panorama at this position
			return "";
		}

		@Override
		protected void onPostExecute(Object result) {
			// An empty string selects the no-picture branch; any other id goes to setPanorama.
			String pid = result.toString();
			Log.d("--", "[全景]PID=" + pid);
			if (pid.length() == 0){
				showNoPic("车辆所在位置无全景图.");
			}else{
				Log.d("--", "[全景]开始设置PID...");
				mPv.setPanorama(pid);
				Log.d("--", "[全景]已设置PID.开始添加车辆icon...");
				// Clearing first leaves exactly one vehicle marker on the view.
				mPv.removeAllMarker();
				TextMarker mark = new TextMarker();
				mark.setBgColor(Color.WHITE);
				mark.setFontColor(Color.BLACK);
				mark.setFontSize(14);
				// The marker point is built as x = longitude and y = latitude, the same order as
				// the lookup.
				mark.setMarkerPosition(new Point(mPos.longitude, mPos.latitude));
				mark.setText(mCarInfo.getString("carNO"));
				mPv.addMarker(mark);			
				Log.d("--", "[全景]添加车辆icon完成.");
			}
			mTask = null;
			super.onPostExecute(result);
		}
	}

	private PanoramaViewListener onViewEvent = new PanoramaViewListener() {

		public void onDescriptionLoadEnd(String json) {
			Log.d("--", "[全景]描述信息加载完成. onDescriptionLoadEnd. json: " + json);
		}

		public void onLoadPanoramaBegin() {
			Log.d("--", "[全景]开始加载全景图. onLoadPanoramaBegin");
			// The listener does not change views itself; each callback queues a pooled message to
			// mMessageHandler.
			Message msg = Message.obtain();
			msg.what = FEEDBACK_LOAD_BEGIN;
			msg.setTarget(mMessageHandler);
			msg.sendToTarget();
		}

		public void onLoadPanoramaEnd(String json) {
			Log.d("--", "[全景]加载全景图完成. onLoadPanoramaEnd, json: " + json);
			Message msg = Message.obtain();
			msg.what = FEEDBACK_LOAD_END;
			msg.setTarget(mMessageHandler);
			msg.sendToTarget();
		}

		public void onLoadPanoramaError(String error) {
			Log.d("--", "[全景]加载全景图错误, onLoadPanoramaError, error: " + error);
			Message msg = Message.obtain();
			msg.what = FEEDBACK_LOAD_ERROR;
			msg.setTarget(mMessageHandler);
			msg.sendToTarget();
		}

		public void onMessage(String msgName, int msgType) {
			Log.d("--", "[全景]全景单击或旋转操作消息回调, onMessage. msgName: " + msgName + ", msgType: " + msgType);
		}

		@Override
		public void onCustomMarkerClick(String key) {
			Log.d("--", "[全景] onCustomMarkerClick, key: " + key);
		}

		@Override
		public void onMoveStart() {
			Log.d("--", "[全景] onMoveStart.");
		}

		@Override
		public void onMoveEnd() {
			Log.d("--", "[全景] onMoveEnd.");
		}
	};
	
	@Override
	protected void onPause(){
		super.onPause();
		// Pause, resume and destroy are forwarded to the PanoramaView after the matching activity
		// callback.
		mPv.onPause();
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		mPv.onResume();
	}
	
	@Override
	protected void onDestroy(){
		// A lookup still running (the back key, a turn of the screen) is not applied to this view.
		if (mTask != null){
			mTask.cancel(true);
		}
		mPv.destroy();
		super.onDestroy();
	}
	
	/**
	 * Used both for a load error and for an empty pid; it hides the panorama and shows the image
	 * and text instead.
	 */
	private void showNoPic(String message){
		findViewById(R.id.img_street_cry).setVisibility(View.VISIBLE);
		findViewById(R.id.panorama).setVisibility(View.GONE);
		findViewById(R.id.txt_street_cry).setVisibility(View.VISIBLE);
		((TextView)findViewById(R.id.txt_street_cry)).setText(message);
	}
	
	private void initBMapManager(){
		// The guard only stops a second init within this activity instance, because the field
		// belongs to the instance.
		if (mBMapManager == null){
			Log.d("--", "[全景]初始化BMapManager.");
			mBMapManager = new BMapManager(getApplication());
			mBMapManager.init(new MKGeneralListener() {
				public void onGetPermissionState(int iError) {
					Log.d("--", "[全景]BMapManager.MKGeneralListener.onGetPermissionState: " + iError);
					// Any non-zero code is treated as a failure and reported in a long toast; zero
					// is only logged.
					if (iError != 0) {
						Log.e("--", "[全景]初始化BMapManager错误, error: " + iError);
						Toast.makeText(getApplicationContext(),
								"请检查您的网络连接是否正常！error: " + iError, Toast.LENGTH_LONG).show();
					}
				}
			});
		}else{
			Log.d("--", "[全景]BMapManager已初始化过了，无需重复初始化.");
		}
	}
}
