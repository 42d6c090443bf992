/*
 * Drives a one-shot Baidu navigation start-up for a target position: the user picks a route
 * preference, then the code creates the app folder, initialises the navigation engine and speech,
 * takes one phone location fix, plans a route and opens NaviActivity. Each stage posts or spawns
 * the next, and a missing permission stops the chain and hands a request to the OnNaviCallback.
 * When the grant returns through onRequestPermissionsResult, the stage that asked is resumed.
 * Shared fields carry data between stages: the storage path, the phone coordinates, the chosen
 * preference and the target, which SetTargetPos must supply before route planning runs.
 */
package com.garratec.pocketgps;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.DistanceUtil;
import com.baidu.navisdk.adapter.BNRoutePlanNode;
import com.baidu.navisdk.adapter.BaiduNaviManagerFactory;
import com.baidu.navisdk.adapter.IBNTTSManager;
import com.baidu.navisdk.adapter.IBaiduNaviManager;
import com.baidu.navisdk.adapter.struct.BNTTsInitConfig;
import com.baidu.navisdk.adapter.struct.BNaviInitConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The host routes permission results here. Each of the three request codes resumes exactly the
 * stage that raised it, so a denied grant ends the flow with a toast and no further callbacks.
 */
public class NaviInit implements ActivityCompat.OnRequestPermissionsResultCallback
{
	/**
	 * Message codes understood only by mProgressHandler, letting worker threads change or dismiss
	 * the loading dialog on the main thread.
	 */
	private static final int 		EVENT_SET_TEXT  	   		  	 = 100;
	private static final int 		EVENT_CLOSE        		  		 = 101;
	/**
	 * Folder created under mSDCardPath by initDirs, and passed unchanged to both the engine and
	 * TTS configs so they share one directory.
	 */
	private static final String 	APP_FOLDER_NAME                  = "PocketGPS";

	// 保存由外部传入的上下文context
	private Context 				mContext   		= null;

	// 保存由外部传入的与gps结构相关的回调
	private OnNaviCallback 			mOnNaviCallback = null;

	// 程序是否已经正在导航的标记
	public boolean 					IsNowNaving 	= false;

	// 导航过程中使用的数据
	private String 					mSDCardPath 			  	= "";
	/**
	 * Route preference value copied from the dialog's preferences array; it stays 0 until the user
	 * makes a choice and is passed straight to routePlanToNavi.
	 */
	private int 					mPlanPreference;
	/**
	 * Filled only by the location listener after the range check passes; the route planner uses
	 * these as the start node.
	 */
	private double 					mPhoneLon 					= 0.0;
	private double 					mPhoneLat 					= 0.0;
	/**
	 * Destination of the route; route planning dereferences it, so it must be non-null by then.
	 * DoResetEndNode compares against it and replaces it.
	 */
	private LatLng 					mDevicePos 	  				= null;
	/**
	 * Registered in the constructor and unregistered on the first quit broadcast, after which it
	 * is null.
	 */
	private NaviQuitReceiver 		mQuitReceiver 			 	= null;
	private ProgressDialog 			mLoadingDlg  				= null;
	/**
	 * Bound to the main looper so SetProgressText and CloseProgress can be called from the engine
	 * and route threads.
	 */
	private Handler 				mProgressHandler  		   	= null;

	// 百度地图导航引擎需要的权限集合
	private static final String[] 	authBaseArr   = { Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION };
	/**
	 * Checked only immediately before route planning, separately from the base permissions checked
	 * before engine initialisation.
	 */
	private static final String[] 	authComArr    = { Manifest.permission.READ_PHONE_STATE};
	public static final int 		authBaseRequestCode = 1;
	public static final int 		authComRequestCode  = 2;
	/**
	 * Both entries must be granted for isAppGrantedLocPermission to pass; fine location alone is
	 * not enough.
	 */
	private static final String[] 	authAppLocArr 		= new String[]{ Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
	public static final int 		authAppLocRequestCode = 3;

	/**
	 * 权限判断和申请
	 * 在Android6.0之后,除了静态的添加AndroidManifest.xml权限之外，还需要动态的申请权限
	 * @param requestCode				请求码
	 * @param permissions			权限
	 * @param grantResults	结果
	 */
	@Override
	public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults )
	{
		// Each case checks every result and, only if all were granted, re-enters the public step
		// that asked. That step rechecks permissions itself before continuing.
		switch( requestCode )
		{
			case authBaseRequestCode:
			{
				// A single denied entry aborts the whole step. An empty result array skips the
				// loop and resumes the step, which then rechecks permissions on its own.
				Log.d( "--", "请求导航基本权限返回: " + grantResults.toString() );
				for( int ret : grantResults )
				{
					if( ret != PackageManager.PERMISSION_GRANTED )
					{
						Toast.makeText( mContext, "未授权，导航取消.", Toast.LENGTH_LONG ).show();

						return;
					}
				}
				// Re-runs the whole engine task, whose base-permission check should now pass.
				InitNaviEngin(); // 权限ok,继续引擎初始化
				break;
			}

			case authComRequestCode:
			{
				for( int ret : grantResults )
				{
					if( ret != PackageManager.PERMISSION_GRANTED )
					{
						Toast.makeText( mContext, "未授权，导航取消.", Toast.LENGTH_LONG ).show();
						return;
					}
				}
				// Restarts route planning from scratch; the phone location gathered earlier is
				// still held in mPhoneLat and mPhoneLon.
				RoutePlanToNavi(); // 权限ok,继续算路
				break;
			}

			case authAppLocRequestCode:
			{
				Log.d( "--", "请求App的定位权限返回: " + grantResults.toString() );

				for( int ret : grantResults )
				{
					if( ret != PackageManager.PERMISSION_GRANTED )
					{
						Toast.makeText( mContext, "未授权，导航取消.", Toast.LENGTH_LONG ).show();
						return;
					}
				}
				// Re-posts the location task, which rechecks the location service and permissions
				// before starting the client.
				GetPhoneLocation(); // 权限ok,继续获取手机位置
				break;
			}

			default: break;
		}
	}



	/**
	 * 构造函数
	 */
	public NaviInit( Context ctx, OnNaviCallback onNaviCallback )
	{
		// 保存从外部传入的上下文
		mContext = ctx;

		// 保存对定位组件的处理回调
		mOnNaviCallback = onNaviCallback;

		// 创建百度地图导航引擎操作过程中消息处理器
		initMsgHandler();

		// 初始化注册导航退出的广播接收器
		initBroadReceiver();
	}


	/**
	 * 注册导航退出的广播接收器
	 */
	private void initBroadReceiver()
	{
		// Only broadcasts carrying NAVI_QUIT_NOTIFY reach the receiver; it lives on the context
		// passed to the constructor.
		mQuitReceiver = new NaviQuitReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction( NaviQuitReceiver.NAVI_QUIT_NOTIFY );

		// 将receiver注册到当前活动的上下文中
		mContext.registerReceiver( mQuitReceiver, intentFilter );
	}


	/**
	 * 在导航退出后,将接收器从Context中注销
	 */
	private void removeBroadReceiver()
	{
		// Must be called at most once per registration; onReceive nulls the field so the receiver
		// is not reused.
		mContext.unregisterReceiver( mQuitReceiver );
		mQuitReceiver = null;
	}


	/**
	 * 设置导航的目标位置
	 */
	public void SetTargetPos( LatLng pos )
	{
		this.mDevicePos = pos;
	}


	/**
	 * 用于在启动导航程序之前由用户选择所需导航的路线偏好
	 */
	public void SelectRoutePlanPreference()
	{
		// Labels and preference values are parallel arrays matched by index. For example, choosing
		// index 2 (距离最短) stores 128 in mPlanPreference.
		final String[] 				prefStr         = { "躲避拥堵", "智能推荐", "距离最短", "省钱路线", "不走高速", "少收费", "大路优先", "时间最短" };
		AlertDialog.Builder         builder;
		final int[]                 preferences     = { 16, 1, 128, 1024, 4, 8, 512, 256 };

		// 弹出路线偏好选择窗口
		Log.d( "--", "弹出导航编号选择列表." );
		builder = new AlertDialog.Builder( mContext ).setTitle( "选择导航偏好" );
		// The list opens with index 1 pre-checked, but nothing is stored until the user taps an
		// item.
		builder.setSingleChoiceItems( prefStr, 1, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick( DialogInterface dialog, int which )
			{
				Log.d( "--", "用户选择的导航偏好index: " + which );
				// Non-negative indices are list items and continue the flow; any other value is
				// treated like a cancel.
				if( which >= 0 )
				{
					// 保留用户選擇的偏好值
					mPlanPreference = preferences[ which ];

					// 关闭对话窗口
					dialog.dismiss();

					// 开始建立导航相关的配置目录,并在成功后调用InitNaviEngin()方法初始化导航引擎
					Log.d( "--", "即将初始化导航目录..." );
					// Posting instead of calling directly lets the dialog dismiss first; the
					// directory task then runs on the main looper.
					mInitialNaviDirHandler.post( mInitNaviDirTask );
				}
				else
				{
					// 关闭对话窗口
					dialog.dismiss();

					// 关闭百分比窗口
					CloseProgress();

					// 通知外部路线规划过程取消
					mOnNaviCallback.onNaviCancel();
				}
			}
		} ).setOnCancelListener( new DialogInterface.OnCancelListener()
		{
			// Fires when the dialog is dismissed without a choice, for example by back press, and
			// ends the flow the same way a failure does.
			@Override
			public void onCancel( DialogInterface dialog )
			{
				Log.d( "--", "用户取消了导航编号的选择." );

				// 关闭百分比窗口
				CloseProgress();

				// 通知外部路线规划过程取消
				mOnNaviCallback.onNaviCancel();
			}
		} );
		builder.create().show();
	}


	/**
	 * 初始化导航需要专用的消息处理器
	 */
	private void  initMsgHandler()
	{
		// 创建加载百分比窗口
		mLoadingDlg = ProgressDialog.show( mContext, "请稍候", "正在初始化环境...", true, false );

		// 创建消息处理器
		mProgressHandler = new Handler( Looper.getMainLooper() )
		{
			// Runs on the main thread, so dialog updates are safe no matter which thread sent the
			// message.
			@Override
			public void handleMessage( Message msg )
			{
				switch( msg.what )
				{
					case EVENT_SET_TEXT:
						String str = msg.getData().getString( "msg" );
						mLoadingDlg.setMessage( str );
						break;

					case EVENT_CLOSE:
						Log.d( "--", "收到结束导航的消息." );
						mLoadingDlg.dismiss();
						break;
				}
			}
		};
	}


	/**
	 * 设置加载窗口中显示的文字
	 * @param contentString 显示的文字
	 */
	private void SetProgressText( String contentString )
	{
		// The text travels in a Bundle under the key "msg", which handleMessage reads back.
		Message msg = mProgressHandler.obtainMessage( EVENT_SET_TEXT );
		Bundle bundle = new Bundle();
		bundle.putString( "msg", contentString );
		msg.setData( bundle );
		mProgressHandler.sendMessage( msg );
	}


	/**
	 * 关闭百分比加载窗口
	 */
	private void CloseProgress()
	{
		// Dismissal is queued rather than immediate, so it takes effect after any earlier queued
		// text updates.
		Message msg = mProgressHandler.obtainMessage( EVENT_CLOSE );
		mProgressHandler.sendMessage( msg );
	}


	/**
	 * 创建导航需要使用的目录
	 */
	private Handler mInitialNaviDirHandler = new Handler( Looper.getMainLooper() );
	/**
	 * First stage after the preference choice. It sets mSDCardPath as a side effect of initDirs
	 * and only then starts the engine, which needs that path.
	 */
	private Runnable mInitNaviDirTask = new Runnable()
	{
		@Override
		public void run()
		{
			Log.d( "--",  "开始初始化导航目录.." );
			SetProgressText( "初始化SD卡的导航目录..." );

			// 尝试创建导航目录
			if( initDirs() == false )
			{
				Log.e( "--",  "初始化SD卡目录失败." );
				Toast.makeText( mContext, "SD卡上的导航目录初始化失败", Toast.LENGTH_LONG ).show();

				// 关闭百分比窗口
				CloseProgress();

				// 通知外部路线规划过程取消
				if( mOnNaviCallback != null )
				{
					mOnNaviCallback.onNaviCancel();
				}
				return;
			}
			Log.d( "--",  "导航目录初始化成功." );

			Log.d( "--",  "即将初始化导航引擎..." );
			InitNaviEngin(); // 初始化导航引擎
		}


		/**
		 * 得到SD卡上一个合适的目录
		 *
		 * @return 目录路径
		 */
		private String  getSdcardDir()
		{
			// On Android 10 and above the app-specific external directory is used if it exists,
			// otherwise internal files; older versions use the external storage root. For example,
			// on API 29 with no mounted external storage, the result is the getFilesDir path.
			if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q )
			{
				// 大于等于Android 10的设备
				File tmpDir = mContext.getExternalFilesDir( null );
				if( tmpDir != null )
				{
					if( tmpDir.exists() )
					{
						return tmpDir.getPath();
					}
				}
				return mContext.getFilesDir().getPath();
			}

			// 小于Android 10版本,使用原来的SD卡上的扩展目录.
			return Environment.getExternalStorageDirectory().getAbsolutePath();
		}


		// Sets mSDCardPath and ensures APP_FOLDER_NAME exists beneath it; a folder that already
		// exists counts as success.
		private boolean initDirs()
		{
			mSDCardPath = getSdcardDir();
			if( mSDCardPath == null )
			{
				return false;
			}
			File f = new File( mSDCardPath, APP_FOLDER_NAME );
			if( f.exists() == false )
			{
				try
				{
					// mkdir creates a single level, so the parent path returned by getSdcardDir
					// must already exist.
					if( f.mkdir() == false )
					{
						return false;
					}
				}
				catch( Exception e )
				{
					e.printStackTrace();
					return false;
				}
			}
			return true;
		}
	};


	/**
	 * 在子线程中进行导航引擎的初始化操作
	 */
	private Handler mInitNaviEnginHandler = new Handler();
	/**
	 * Runs on a worker thread started by InitNaviEngin. If the base permissions are missing it
	 * stops early and waits for onRequestPermissionsResult to start it again.
	 */
	private Runnable mInitNaviEnginTask = new Runnable()
	{
		@Override
		public void run()
		{
			SetProgressText( "确认应用授权..." );
			// Android6.0开始的动态权限，这里进行版本判断
			if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
			{
				// Checks through PackageManager and needs both storage write and fine location;
				// one missing entry triggers a request for the full authBaseArr.
				if( hasBasePhoneAuth( mContext ) == false )
				{
					Log.d( "--",  "[追车导航]欠缺基本权限，请求用户授权..." );
					CloseProgress();

					// 通知外部界面向用户请求权限
					if( mOnNaviCallback != null )
					{
						mOnNaviCallback.onNeedPermissions( authBaseArr, authBaseRequestCode );
					}
					return;
				}
				else
				{
					Log.d( "--", "[追车导航]已经具备了基本权限,无需向用户请求授权." );
				}
			}
			else
			{
				Log.d( "--",  "[追车导航]Android SDK版本小于23,无需请求基本权限." );
			}


			SetProgressText( "初始化百度导航..." );
			// The SDK is initialised on its own thread with a prepared Looper. Looper.loop keeps
			// that thread alive so the init listener callbacks can be delivered.
			new Thread( new Runnable()
			{
				@Override
				public void run()
				{
					// 百度导航在Thread中需要初始化Looper
					Looper.prepare();

					// 构开启导航引擎
					BNaviInitConfig configParams = new BNaviInitConfig.Builder()
							.appFolderName( APP_FOLDER_NAME )
							.sdcardRootPath( mSDCardPath )
							.naviInitListener( new IBaiduNaviManager.INaviInitListener()
							{
								@Override
								public void onAuthResult( int status, String msg )
								{
									// Any non-zero status is treated as an authorisation failure,
									// and the SDK message is shown to the user.
									if( status != 0 )
									{
										// 关闭百分比窗口
										CloseProgress();

										// 通知外部路线规划过程取消
										if( mOnNaviCallback != null )
										{
											mOnNaviCallback.onNaviCancel();
										}
										Toast.makeText( mContext, "LBS_API_KEY验证失败," + msg, Toast.LENGTH_LONG ).show();
									}
								}


								@Override
								public void initStart()
								{
									Log.i( "--", "百度导航引擎初始化开始..." );
									SetProgressText( "正在初始化导航引擎..." );
								}


								@Override
								public void initSuccess()
								{
									Log.i( "--", "百度导航引擎初始化成功." );
									Log.i( "--", "开始初始化导航语音..." );

									// Speech is set up only after the engine succeeds; then the
									// flow moves to the main-thread location task.
									initTTS();
									Log.d( "--", "语音初始化完成." );

									// 语音初始化完成后,获取本机手机位置
									GetPhoneLocation();
								}


								@Override
								public void initFailed( final int errCode )
								{
									// 关闭百分比窗口
									CloseProgress();

									// 通知外部路线规划过程取消
									if( mOnNaviCallback != null )
									{
										mOnNaviCallback.onNaviCancel();
									}
									Log.e( "--", "百度引擎初始化失败,错误码:" + errCode );
									Toast.makeText( mContext, "导航引擎初始化失败.", Toast.LENGTH_LONG ).show();
								}
							} ).build();

					// Asynchronous; results arrive through the listener above, not through a
					// return value.
					BaiduNaviManagerFactory.getBaiduNaviManager().init( mContext, configParams );

					// 百度导航在Thread中需要初始化Looper
					Looper.loop();
				}
			} ).start();
		}


		/**
		 * 判断是否有基本的定位、SD卡操作权限
		 * @param context
		 * @return
		 */
		private boolean hasBasePhoneAuth( Context context )
		{
			// Returns false on the first permission that is not granted, so an empty array would
			// return true.
			PackageManager pm = context.getPackageManager();
			for( String auth : authBaseArr ) // 基本2类
			{
				if( pm.checkPermission( auth, context.getPackageName() ) != PackageManager.PERMISSION_GRANTED )
				{
					return false;
				}
			}
			return true;
		}


		// Plain holder for the three credential strings that initTTS copies into BNTTsInitConfig.
		class TTSKeyInfo
		{
			public String AppID;
			public String AppKey;
			public String SecretKey;
		}


		// Returns fixed strings on every call; the TTS config is built from whatever is set here.
		private TTSKeyInfo getTTSKeyInfo()
		{
			TTSKeyInfo key = new TTSKeyInfo();
			key.AppID 		= "YOUR_TTS_APP_ID";
			key.AppKey 		= "YOUR_TTS_APP_KEY";
			key.SecretKey 	= "YOUR_TTS_SECRET_KEY";
			return key;
		}


		/**
		 * 初始化导航的语音服务
		 */
		private void initTTS()
		{
			// 获取授权信息
			TTSKeyInfo keyInfo = getTTSKeyInfo();

			// 构建初始化配置
			BNTTsInitConfig config = new BNTTsInitConfig.Builder()
					.context( mContext.getApplicationContext() ) // 使用ApplicationContext
					.sdcardRootPath( mSDCardPath )
					.appFolderName( APP_FOLDER_NAME )
					.appId( keyInfo.AppID )
					.appKey( keyInfo.AppKey )
					.secretKey( keyInfo.SecretKey )
					.build();

			// 初始化引擎
			IBNTTSManager ttsManager = BaiduNaviManagerFactory.getTTSManager();
			// Uses the same storage path and folder as the engine, so initDirs must have run
			// first, which the stage order guarantees.
			ttsManager.initTTS( config );

			ttsManager.setOnTTSStateChangedListener( new IBNTTSManager.IOnTTSPlayStateChangedListener()
			{
				@Override
				public void onPlayStart()
				{
					Log.d( "--", "[tts]onPlayStart." );
				}


				@Override
				public void onPlayEnd( String s )
				{
					Log.d( "--", "[tts]onPlayEnd, speechId: " + s);
				}


				@Override
				public void onPlayError( int code, String message)
				{
					Log.e( "--", "[tts]onPlayError, code: " + code + ", message: " + message);
				}
			} );


			// Only logs TTS state messages on the main thread; nothing in the flow depends on
			// them.
			ttsManager.setOnTTSStateChangedHandler( new Handler( Looper.getMainLooper())
			{
				@Override
				public void handleMessage(Message msg)
				{
					Log.e( "--", "[tts] recv ttsHandler.msg, msg.what=" + msg.what + ", msg.arg1=" + msg.arg1 + ", msg.arg2=" + msg.arg2);
				}
			} );
		}
	};


	/**
	 * 导航引擎初始化完成后，获取本机手机的位置
	 */
	private LocationClient mLocationClient				= null;
	private Handler        mGetPhoneLocationHandler 	= new Handler( Looper.getMainLooper() );
	/**
	 * Runs on the main looper. Either it stops to get the location service or permission enabled,
	 * or it starts a client that takes one fix and then triggers route planning.
	 */
	private Runnable       mGetPhoneLocationTask 		= new Runnable()
	{
		@Override
		public void run()
		{
			Log.d( "--", "[追车导航]开始获取App使用者的手机位置..." );
			SetProgressText( "获取本手机的当前位置..." );

			// 判断定位服务是否开启
			Log.d( "--", "[追车导航]判断定位服务是否开启..." );
			// When the service is off, the progress dialog closes and the user may open system
			// settings, but the flow does not resume on its own; GetPhoneLocation must be called
			// again.
			if( isLocationServiceEnabled( mContext ) == false )
			{
				Log.d( "--", "[追车导航]手机定位服务未开启。" );
				CloseProgress();

				AlertDialog.Builder builder = new AlertDialog.Builder( mContext );
				builder.setTitle( "提示" )
						.setMessage( "定位服务未开启。" )
						.setCancelable( true )
						.setPositiveButton( "设置", new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick( DialogInterface dialog, int which )
							{
								// 跳到手机原生设置页面
								Intent intent = new Intent();
								intent.setAction( Settings.ACTION_LOCATION_SOURCE_SETTINGS );
								mContext.startActivity( intent );
							}
						} )
						.setNegativeButton( "取消", null );

				AlertDialog dlg = builder.create();
				dlg.show();
				return;
			}
			Log.d( "--", "[追车导航]定位服务处于开启状态." );

			// 判断App具有本机定位权限,如无,则申请当前App的使用者位置服务权限
			Log.d( "--", "[追车导航]判断App是否有本机的定位权限..." );
			// A missing permission is handed to the host with authAppLocRequestCode, which later
			// returns to GetPhoneLocation.
			if( isAppGrantedLocPermission( mContext ) == false )
			{
				Log.d( "--", "[追车导航]App不具备本机定位权限" );

				// 开始请求权限 : 该操作会调用onRequestPermissionsResult()的回调
				CloseProgress();
				Log.d( "--", "开始请求App的本机定位权限" );
				if( mOnNaviCallback != null )
				{
					mOnNaviCallback.onNeedPermissions( authAppLocArr, authAppLocRequestCode );
				}
				return;
			}
			Log.d( "--", "[追车导航]App已具备本机定位权限." );

			// 开始设置定位参数
			mLocationClient = new LocationClient( mContext );

			// 通过LocationClientOption设置LocationClient相关参数
			LocationClientOption option = new LocationClientOption();

			// 设置locationClientOption
			option.setOpenGps( true );
			// High accuracy with GPS enabled lets the client use both GPS and network positioning.
			option.setLocationMode( LocationClientOption.LocationMode.Hight_Accuracy );

			// 设置百度地图坐标系
			option.setCoorType( "bd09ll" );

			// Periodic updates every 15000 ms are configured, but the listener stops the client
			// after the first result, so only one fix is used.
			option.setScanSpan( 1000 * 15 ); // 设置扫描间隔 ms
			option.setNeedDeviceDirect( true ); // 设置返回设备的方向

			mLocationClient.setLocOption( option ); // 设置定位参数
			// One-shot listener: it stops and clears the client before checking the result, so a
			// later GetPhoneLocation builds a fresh client.
			mLocationClient.registerLocationListener( new BDAbstractLocationListener()
			{
				@Override
				public void onReceiveLocation( BDLocation location )
				{
					// 停止监听和定位
					mLocationClient.stop();
					mLocationClient.unRegisterLocationListener( this );
					mLocationClient = null;

					if( location == null )
					{
						Log.e( "--", "[追车导航]无法获取宿主手机的位置, 返回的手机经纬度为null." );
						Toast.makeText( mContext, "获取手机的位置失败,无法开启导航.", Toast.LENGTH_LONG ).show();

						// 关闭窗口
						CloseProgress();

						// 通知外部路线规划过程取消
						if( mOnNaviCallback != null )
						{
							mOnNaviCallback.onNaviCancel();
						}
						return;
					}

					// 过滤掉中国范围以外的经纬度
					mPhoneLon = location.getLongitude();
					mPhoneLat = location.getLatitude();
					// Accepts only longitudes 73–136 and latitudes 3–54; for example, longitude
					// 72.5 or latitude 55.0 cancels the flow.
					if( mPhoneLon < 73.0  || mPhoneLon > 136.0 || mPhoneLat < 3.0 || mPhoneLat > 54.0 )
					{
						Log.d( "--", "[追车导航]手机定位，获取到的本机位置超出了中国的范围." );
						Toast.makeText( mContext, "手机定位到了一个异常的位置,无法开启导航.", Toast.LENGTH_LONG ).show();

						// 关闭窗口
						CloseProgress();

						// 通知外部路线规划过程取消
						if( mOnNaviCallback != null )
						{
							mOnNaviCallback.onNaviCancel();
						}
						return;
					}

					Log.d( "--", "[追车导航]成功获取到宿主手机的位置，经度：" + Double.toString( mPhoneLon) + ", 纬度：" + Double.toString( mPhoneLat ) );

					// 定位到自身成功后,开始算路
					RoutePlanToNavi();
				}
			} );

			// 开始手机定位服务
			Log.d( "--", "[追车导航]启动手机定位服务的客户端..." );
			SetProgressText( "启动手机定位..." );
			mLocationClient.start();

			// 开始请求定位
			Log.d( "--", "[追车导航]开始定位用户手机的位置..." );
			mLocationClient.requestLocation();
			Log.d("--", "[追车导航]已发送手机位置request.");
		}


		/**
		 * 判断定位服务是否开启
		 * @param context 上下文
		 * @return 是否开启
		 */
		private boolean isLocationServiceEnabled( Context context )
		{
			// On KitKat and later, reads LOCATION_MODE, where any mode other than off counts as
			// enabled and a missing setting as disabled; older versions count any non-empty
			// allowed-providers string as enabled.
			int locationMode        = Settings.Secure.LOCATION_MODE_OFF;
			String locationProviders;

			if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT )
			{
				try
				{
					locationMode = Settings.Secure.getInt( context.getContentResolver(), Settings.Secure.LOCATION_MODE );
				}
				catch( Settings.SettingNotFoundException e )
				{
					return false;
				}
				return ( locationMode != Settings.Secure.LOCATION_MODE_OFF );
			}
			else
			{
				locationProviders = Settings.Secure.getString( context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED );
				return !TextUtils.isEmpty( locationProviders );
			}
		}


		/**
		 * 判断当前的App是否具体手机宿主的定位权限
		 * @param	context
		 * @return	true - 具备定位权限 , false - 不具备手机定位权限
		 */
		private boolean isAppGrantedLocPermission( Context context )
		{
			// Below API 23 permissions are granted at install, so the check always passes;
			// otherwise fine and coarse must both be granted.
			if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
			{
				int checkFine 		= ActivityCompat.checkSelfPermission( context, Manifest.permission.ACCESS_FINE_LOCATION );
				int checkCoarse     = ActivityCompat.checkSelfPermission( context, Manifest.permission.ACCESS_COARSE_LOCATION );

				boolean b1 = ( checkFine == PackageManager.PERMISSION_GRANTED );
				boolean b2 = ( checkCoarse == PackageManager.PERMISSION_GRANTED );
				boolean b3 = ( b1 && b2 );
				Log.d( "--", "是否获得Fine Location权限: " + b1 );
				Log.d( "--", "是否获得Coarse Location权限: " + b2 );
				Log.d( "--", "总体权限是否OK: " + b3 );

				return ( checkFine == PackageManager.PERMISSION_GRANTED && checkCoarse == PackageManager.PERMISSION_GRANTED );
			}
			return true;
		}
	};


	/**
	 * Every call starts a new worker thread running the engine task, including calls made after a
	 * permission grant.
	 */
	public void InitNaviEngin()
	{
		// 开始初始化
		new Thread( mInitNaviEnginTask ).start();
	}


	/**
	 * Posts to the main looper, so it is safe to call from the engine's worker thread in
	 * initSuccess.
	 */
	public void GetPhoneLocation()
	{
		mGetPhoneLocationHandler.post( mGetPhoneLocationTask );
	}


	// 开始算路
	private Handler mRoutePlanToNaviHandler = new Handler();
	/**
	 * Runs on a worker thread from RoutePlanToNavi. It needs mDevicePos set and mPhoneLat and
	 * mPhoneLon filled by the location stage.
	 */
	private Runnable mRoutePlanToNaviTask = new Runnable()
	{
		@Override
		public void run()
		{
			Log.d( "--", "[追车导航]开始算路....." );
			SetProgressText( "计算导航路径..." );

			if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
			{
				if( hasCompletePhoneAuth( mContext ) == false ) // 具备了完整权限才能算路
				{
					Log.d( "--", "[追车导航]算路,不具备完整的权限，请求用户授权..." );
					CloseProgress();

					// 通知外部界面向用户请求权限
					if( mOnNaviCallback != null )
					{
						mOnNaviCallback.onNeedPermissions( authComArr, authComRequestCode );
					}
					return;
				}
				else
				{
					Log.d("--", "[追车导航]算路,已经具有完整的权限,无需请求.");
				}
			}
			else
			{
				Log.d( "--", "[追车导航]算路,SDK版本小于23,无需请求完整权限" );
			}

			// Start node is the phone position from the location fix, flagged as the user's own
			// location.
			BNRoutePlanNode sNode = new BNRoutePlanNode.Builder()
					.isMyLocation( true )
					.latitude( mPhoneLat )
					.longitude( mPhoneLon )
					.name( "我的位置" )
					.build();

			// 构建设备的终点坐标
			BNRoutePlanNode eNode = new BNRoutePlanNode.Builder()
					.latitude( mDevicePos.latitude )
					.longitude( mDevicePos.longitude )
					.name( "目标位置" )
					.build();

			// 添加起终点
			List<BNRoutePlanNode> list = new ArrayList<>();
			list.add( sNode );
			list.add( eNode );

			// 开始算路
			Log.d( "--", "开始算路..." );
			// Progress arrives as messages on a main-looper handler, so toasts, startActivity and
			// CloseProgress run on the UI thread.
			BaiduNaviManagerFactory.getRoutePlanManager().routePlanToNavi( list, mPlanPreference, null,
					new Handler( Looper.getMainLooper() )
					{
						@Override
						public void handleMessage( Message msg )
						{
							switch( msg.what )
							{
								case 1000: // 算路开始
									Log.d( "--", "算路开始..." );
									break;

								case 1002: // 算路成功
									Log.d( "--", "算路成功." );
									break;

								case 1003: // 算路失败
									Log.e( "--", "算路失败. msg.arg1: " + msg.arg1 + ", msg.arg2: " + msg.arg2 );
									Toast.makeText( mContext, "导航路径计算失败.", Toast.LENGTH_LONG ).show();

									// 关闭窗口
									CloseProgress();

									// 通知外部路线规划过程取消
									mOnNaviCallback.onNaviCancel();
									break;

								// The only path that sets IsNowNaving to true; it is reset when
								// the quit broadcast arrives.
								case 8000: // 算路完成,可进入导航
									Log.d( "--", "算路完成." );

									// 关闭百分比窗口
									CloseProgress();

									// 开启新的activity进行导航
									Log.d( "--", "算路成功后，准备进入导航..." );

									Intent intent = new Intent( mContext, NaviActivity.class );
									mContext.startActivity( intent );

									// 设置导航状态标志为真
									IsNowNaving = true;

									break;

								default:
									break;
							}
						}
					} );
		}


		// Same check as hasBasePhoneAuth but over authComArr, which currently holds only
		// READ_PHONE_STATE.
		private boolean hasCompletePhoneAuth( Context context )
		{
			PackageManager pm = context.getPackageManager();
			for( String auth : authComArr )
			{
				if( pm.checkPermission( auth, context.getPackageName() ) != PackageManager.PERMISSION_GRANTED )
				{
					return false; // 只需缺少一个
				}
			}
			return true;
		}
	};


	/**
	 * Spawns a new thread per call, so each permission retry replans from the start.
	 */
	public void RoutePlanToNavi()
	{
		// 在子线程中进行算路
		new Thread( mRoutePlanToNaviTask ).start();
	}


	/**
	 * 导航退出的广播接收器
	 * 在构造函数中调用initBroadReceiver()注册广播
	 * 在onReceive()中调用removeBroadReceiver()反注册
	 */
	public class NaviQuitReceiver extends BroadcastReceiver
	{
		/**
		 * A broadcast must carry exactly this action string to end the navigation state.
		 */
		public static final String NAVI_QUIT_NOTIFY = "android.intent.action.GARRATEC_NAVI_QUIT_NOTIFY";


		@Override
		public void onReceive( Context context, Intent intent )
		{
			// Clears the state and unregisters before notifying the host, so a second broadcast is
			// not received by this instance.
			IsNowNaving = false;
			removeBroadReceiver();

			if( mOnNaviCallback != null )
			{
				mOnNaviCallback.onNaviQuit();
			}
		}
	}


	/**
	 * 导航过程中刷新车辆的最新位置,并重新设置导航路径
	 * @param pos 设备实时的位置数据
	 */
	public void DoResetEndNode( LatLng pos )
	{
		// 得到真实距离
		Log.d( "--", "导航过程中刷新车辆数据..." );
		// Distance in metres between the new position and the current destination. For example, a
		// move of 150 keeps the route, while 250 replaces the end node.
		double dist = DistanceUtil.getDistance( pos, mDevicePos);
		if( dist <= 200.0 )
		{
			Log.d( "--", "位置基本没变,继续原来的导航." );
			return;
		}

		// 检测到位置变化,则重新设置导航的终点位置
		Log.d( "--", "重新设置终点坐标..." );

		mDevicePos = pos;
		BNRoutePlanNode eNode = new BNRoutePlanNode.Builder()
				.latitude( mDevicePos.latitude  )
				.longitude( mDevicePos.longitude )
				.build();

		// Updates the end node in the running guidance instead of planning a new route; the new
		// node carries no name.
		BaiduNaviManagerFactory.getRouteGuideManager().resetEndNodeInNavi( eNode );
	}


	/**
	 * 导航过程的回调接口,由外部界面实现
	 */
	public interface OnNaviCallback
	{
		/**
		 * 启动导航前,需请求用户权限
		 * @param requestPermissions	需要请求的权限组
		 * @param requestCode 			授权回调请求码
		 */
		public void onNeedPermissions( String[] requestPermissions, int requestCode );


		/**
		 * 用户取消调用
		 */
		public void onNaviCancel();


		/**
		 * 导航正式退出
		 */
		public void onNaviQuit();
	}
}
