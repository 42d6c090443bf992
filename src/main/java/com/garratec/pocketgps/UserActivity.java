/*
 * Shows the signed-in user's user name, real name and phone from the static
 * MainActivity.loginUser, opens password editing, and performs logout. Logout posts an
 * "app_Logout" request with the session id on a Timer thread. It then calls
 * FragmentMonitor.doLogout and FragmentGroup.doLogout, removes the saved user name, clears the
 * notify-service user info and returns to the login screen. MainActivity.loginUser must be set
 * before this screen opens, because its fields are read without a check.
 */
package com.garratec.pocketgps;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.garratec.http.ServiceProxy;
import com.garratec.http.ServiceRequestContent;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class UserActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user);
		
		// 显示当前登录用户信息
		((TextView)findViewById(R.id.txt_user_username)).setText(MainActivity.loginUser.userName);
		((TextView)findViewById(R.id.txt_user_realname)).setText(MainActivity.loginUser.realName);
		((TextView)findViewById(R.id.txt_user_tel)).setText(MainActivity.loginUser.linkmanTel);
		
		// 修改密码
		findViewById(R.id.rl_user_pwd).setOnClickListener(mOnPwdClick);
		
		// 退出登录
		findViewById(R.id.txt_user_logout).setOnClickListener(mOnLogoutClick);
		
		// 返回
		findViewById(R.id.img_user_back).setOnClickListener(mOnBackClick);
		findViewById(R.id.txt_user_back).setOnClickListener(mOnBackClick);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Only the timer that no logout has used is cancelled; a scheduled logout request still runs.
		mLogoutTimer.cancel();
	}
	
	// 返回按钮点击事件
	private View.OnClickListener mOnBackClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();
		}
	};
	
	// 修改密码
	private View.OnClickListener mOnPwdClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(UserActivity.this, EditPwdActivity.class);
			startActivity(intent);
		}
	};
	
	// 执行退出登录操作
	private View.OnClickListener mOnLogoutClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			doLogout();
		}
	};
	
	// 退出登录操作
	private Timer mLogoutTimer = new Timer(true);
	/**
	 * mLogoutTimer starts as a daemon timer; this task is created with the fields so one is ready
	 * for the first logout, and it reads mLogoutRequest only when it runs.
	 */
	private TimerTask mLogoutTask = getLogoutTask();
	private ServiceRequestContent mLogoutRequest;
	private void doLogout() {
		// The logout request runs on the timer thread with no delay, so the network call stays off
		// the UI thread. The session id is taken when the user clicks, before showLoginActivity()
		// clears loginUser.
		mLogoutRequest = getLogoutRequest();
		mLogoutTimer.schedule(mLogoutTask, 0);
		// A TimerTask can be scheduled only once, so a fresh timer and task are prepared for any
		// later logout.
		resetTimeTask();
		
		// 停止车辆监控定时任务
		FragmentMonitor.doLogout();
		// 停止车辆分组定时任务
		FragmentGroup.doLogout();
		
		// 清除最后登录用户保存的用户名
		SharedPreferences lastUserInfo = getSharedPreferences("lastUser", MODE_PRIVATE);
		SharedPreferences.Editor userEdit = lastUserInfo.edit();
		userEdit.remove("userName");
		// commit writes synchronously, so the name is removed before the login screen is shown.
		userEdit.commit();
		
		// 重置用户信息通知ZStarNotifyService
		MainActivity.SetUserInfoForGarraTecNotifyService(UserActivity.this, "", "");
		
		// 显示登录界面
		finish();
		MainActivity.showLoginActivity();
	}
	
	// 重置定时任务
	private void resetTimeTask() {
		mLogoutTimer = new Timer();
		mLogoutTask = getLogoutTask();
	}
	
	// 获取定时任务请求数据
	private ServiceRequestContent getLogoutRequest() {
		// 获取sessionID
		String sessionID = MainActivity.loginUser.sessionID;
		
		// 获取版本信息
		String strAppName = getPackageName();
        PackageManager pm = getPackageManager();
        PackageInfo pi;
        String appVersion = "";
		try {
			pi = pm.getPackageInfo(strAppName, 0);
			// For example, versionName "x.y" gives "android_Vx.y"; if the package lookup fails,
			// the tag is just "android".
			appVersion = "android_V" + pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			appVersion = "android";
			e.printStackTrace();
		}
		
		// 组装请求内容
		HashMap<String, Object> param = new HashMap<String, Object>();
		param.put("sessionID", sessionID);		
		ServiceRequestContent content = new ServiceRequestContent(appVersion, "app_Logout", param);
		return content;
	}
	
	private TimerTask getLogoutTask() {
		TimerTask task = new TimerTask() {
			
			@Override
			public void run() {
				// Runs on the timer thread; the DoPost result is not read, so logout goes ahead
				// whatever the server answers.
				ServiceProxy proxyLogout = new ServiceProxy();

				// 执行登出操作				
				proxyLogout.DoPost(getString(R.string.api_url), mLogoutRequest);
			}
		};
		return task;
	}
}
