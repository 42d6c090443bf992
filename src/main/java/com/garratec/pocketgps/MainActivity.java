/*
 * The main activity hosts four bottom-tab fragments and drives a chain of child activities that
 * set up the app. On create it starts push delivery (Huawei push on capable phones, otherwise the
 * local NotifyService), installs a crash handler, and launches the update check. Each child result
 * reaches onActivityResult, which starts the next step: login when there is no usable stored user
 * or session, loading of base data, registration of notification and session-invalid receivers,
 * the battery-optimization prompt, and at the end opening a car when launched from a notification.
 * The logged-in user, this instance, visibility and tab state are held in public static fields.
 * Crashes are logged, written to external storage, posted to the server, and then passed on to the
 * previous handler.
 */
package com.garratec.pocketgps;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.format.DateFormat;
import android.util.Log;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.baidu.mapapi.SDKInitializer;
import com.huawei.android.hms.agent.HMSAgent;
import com.huawei.android.hms.agent.common.handler.ConnectHandler;
import com.garratec.http.OnServiceResponse;
import com.garratec.http.OnSessionInvalid;
import com.garratec.http.ServiceProxy;
import com.garratec.http.ServiceRequestContent;
import com.garratec.http.ServiceResponseContent;
import com.garratec.model.NewInfo;
import com.garratec.model.SQLiteDBService;
import com.garratec.model.UserInfo;
import com.garratec.notify.IgnoreBatteryOptimizations;
import com.garratec.notify.NotifyReset;
import com.garratec.notify.NotifyService;
import com.garratec.notify.SessionInvalidReceiver;
import com.garratec.widget.BadgeView.BadgeView;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

/**
 * The activity installs itself as the process-wide default uncaught exception handler, so it
 * implements the handler interface.
 */
public class MainActivity extends FragmentActivity implements Thread.UncaughtExceptionHandler {
    /**
     * onActivityResult dispatches on these request codes. The usual order is UPDATE (0), then
     * LOGIN (1) when needed, then LOADING (2), then NOSAVEPOWER (3) on Android 8.0 and above.
     */
    public final static int REQUEST_CODE_LOGIN = 1;
    private final static int REQUEST_CODE_UPDATE = 0;
    private final static int REQUEST_CODE_LOADING = 2;
    private final static int REQUEST_CODE_NOSAVEPOWER = 3;

    /**
     * Set in onCreate to the most recent instance. The static showLoginActivity uses it to start
     * an activity for a result from a static context.
     */
    public static MainActivity mSelf;
    /**
     * Car id taken from the launching intent's "carIDOfNotify" extra, or -1 when the extra is
     * absent. DoAfterAll acts only on values above 0, so 0 also means no car.
     */
    private int mNotifyCarID = -1;
    /**
     * Registered in DoAfterCheckUpdate or in DoAfterLogin. The login path unregisters an existing
     * one first.
     */
    private BaiduSDKReceiver baiduSDKReceiver;

    /**
     * Stays null until a stored user loads or a login succeeds, and showLoginActivity sets it back
     * to null. Readers such as onResume and the crash handler check it for null first.
     */
    public static UserInfo loginUser;
    /**
     * True after onPause, onStop or onRestart, and false after onStart or onResume. onRestart is
     * always followed by onStart, so the true it sets is short-lived.
     */
    public static boolean isHide;
    /**
     * The handler that was the default before this activity replaced it. uncaughtException passes
     * every crash on to it.
     */
    private Thread.UncaughtExceptionHandler mDefaultUCEH = null;

    /**
     * Any message on this handler ends the process. PostExitMsg is the way the startup flow posts
     * one.
     */
    private  Handler  mHandler = new  Handler() {
        @Override
        public void handleMessage(Message msg) {
            ExitApp();
        }
    };
    private NotifyInfoReceiver notifyInfoReceiver = null;
    private BadgeView badge;
    /**
     * Total of unread alarms for the user's cars. It is always recomputed from stored data, never
     * counted up or down.
     */
    private int mUnreadCount = 0;
    private SessionInvalidReceiver sessionInvalidReceiver = null;


    private FragmentList mFragmentList;

    /**
     * The order of the add calls sets the page indexes: monitor 0, group 1, team 2, me 3. The
     * fragments and the radio group are looked up in the inflated layout, so this must run after
     * setContentView.
     */
    private void initFragments() {
        mFragmentList = new FragmentList(R.id.bottomRg);

        mFragmentList.add(new FragmentItem(R.id.fragment_monitor, R.id.rb_bottom_monitor));
        mFragmentList.add(new FragmentItem(R.id.fragment_group, R.id.rb_bottom_group));
        mFragmentList.add(new FragmentItem(R.id.fragment_team, R.id.rb_bottom_team));
        mFragmentList.add(new FragmentItem(R.id.fragment_me, R.id.rb_bottom_me));
    }

    /**
     * Set by doShowIndex. showUnreadCount hides the badge whenever this is 0.
     */
    public static int currFragmentIndex;
    /**
     * -1 means no page is pending. showLoginActivity sets it to 0, and onStart switches to that
     * page once and then resets it.
     */
    public static int fragmentIndexForceToShow = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d("--", "Main activity is task root (onCreate): " + isTaskRoot());
        Context mContext = getApplicationContext();
        // When vendor push is usable, only the Huawei brand connects anything here; other brands
        // fall to the empty default. Without vendor push, the local notify service is started
        // instead.
        if (PhoneInfo.CanUseFactoryPush(mContext)) {
            //华为启动推送代码
            switch (PhoneInfo.GetBrand()) {
                case HUAWEI:
                    //接入华为推送
                    HMSAgent.connect(MainActivity.this, new ConnectHandler() {
                        @Override
                        public void onConnect(int rst) {
                            // A result code of 0 means the connection succeeded; any other code is
                            // only logged and startup continues.
                            if (rst != 0) {
                                Log.e("--", "华为HMSAgent.connect返回错误码:" + rst);
                            } else {
                                Log.d("--", "HMSAgent.connect调用成功.");
                            }
                        }
                    });
                    break;
                default:
                    break;
            }
        } else {
            Log.i("--", "该手机不支持厂商消息推送，启动本机的ZStar消息拉取服务...");
            // Android 8.0 and above restrict starting background services, so the service is
            // started in the foreground there. The service must then call startForeground itself.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Log.i("--", "Android版本号[" + Build.VERSION.SDK_INT + "]为8.0及以上, 必须使用前台服务。");
                mContext.startForegroundService(new Intent(mContext, NotifyService.class));
            }
            else {
                Log.i("--", "Android版本号[" + Build.VERSION.SDK_INT + "低于8.0, 可以使用后台服务。");
                mContext.startService(new Intent(mContext, NotifyService.class));
            }
        }

        Log.i("--", "111111");
        mNotifyCarID = getIntent().getIntExtra("carIDOfNotify", - 1);

        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        // A wrong clock is only logged; startup continues regardless.
        if (year  < 2020) {
            Log.e("--", "手机系统时间不对！！！！！！！！百度地图会出问题！！！！");
        }

        Log.i("--", "22222");
        // The layout must be inflated before initFragments, because FragmentItem and FragmentList
        // look up fragments and views in it.
        setContentView(R.layout.activity_main);

        Log.i("--", "323232");
        mSelf = this;

        Log.i("--", "333333");
        // The database is set up here, before the update activity is launched and before any user
        // is loaded.
        SQLiteDBService.InitializeInstance(mContext);

        Log.d("--","App数据库路径:" + getDatabasePath("t1234.db"));
        Log.i("--", "44444");
        setUncaughtExceptionHandler();
        initFragments();
        //默认显示监控
        mFragmentList.doShowIndex(0);
        Log.i("--", "555555");
        Intent intentAD = new Intent(this, UpdateActivity.class);
        // The update check is the first link of the chain. Whatever result it returns, it leads to
        // DoAfterCheckUpdate.
        startActivityForResult(intentAD, REQUEST_CODE_UPDATE);
        Log.i("--", "666666");
    }

    private void setUncaughtExceptionHandler() {
        // The previous handler is saved before this activity replaces it; uncaughtException chains
        // to it. An earlier instance of this activity (before a recreation) hands on the one it
        // saved.
        mDefaultUCEH = Thread.getDefaultUncaughtExceptionHandler();
        if (mDefaultUCEH instanceof MainActivity) {
            mDefaultUCEH = ((MainActivity) mDefaultUCEH).mDefaultUCEH;
        }
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        final StringWriter  result = new StringWriter();
        PrintWriter printWriter =new PrintWriter(result);
        StackTraceElement[]  trace = e.getStackTrace();
        // 设备的基本信息
        StackTraceElement stack[] = java.util.Arrays.copyOf(trace,  trace.length + 3);

        System.arraycopy(trace, 0, stack, 0, trace.length);
        stack[trace.length + 0] = new StackTraceElement("Android","MODEL",android.os.Build.MODEL,-1);
        stack[trace.length + 1] = new StackTraceElement("Android","VERSION",android.os.Build.VERSION.RELEASE,-1);
        stack[trace.length + 2] = new StackTraceElement("Android","FINGERPRINT",android.os.Build.FINGERPRINT,-1);

        // The throwable itself is changed, so the previous handler called at the end also prints
        // the extra frames.
        e.setStackTrace(stack);
        e.printStackTrace(printWriter);
        String str =result.toString();
        printWriter.close();
        Log.e("--",str);
        // A file is written only when external storage is mounted. The logs directory is created
        // on first use.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
            String  path = Environment.getExternalStorageDirectory().getPath()+"/PocketGPS/logs/";
            File dir = new File(path);
            if(!dir.exists()){
                dir.mkdirs();
            }

            writeLog(str,path);
        }

        // The report is posted from an AsyncTask. When no user is logged in, the session id is
        // empty and SendCrashLog leaves it out of the request.
        SendCrashLog sendCrashLog = new SendCrashLog();
        String sessionid = "";
        if (loginUser != null) {
            sessionid = loginUser.sessionID;
        }

        sendCrashLog.execute(sessionid, str);

        // Passing the crash on lets the behaviour that was in place before this handler carry on.
        mDefaultUCEH.uncaughtException(t, e);
    }

    private void writeLog(String  text,String path){
        // The name comes from the current time, where kk is the hour in the 1–24 form; a crash at
        // 14:05:09 gives a name ending in _140509.log. Two crashes in the same second write to the
        // same file name.
        String  fName = String.valueOf(DateFormat.format("yyyyMMdd_kkmmss", System.currentTimeMillis()));
        String  filename = path+ fName+".log";
        try (FileOutputStream fos = new  FileOutputStream(filename)) {
            OutputStreamWriter writer = new  OutputStreamWriter(fos);
            BufferedWriter writer1 = new BufferedWriter(writer);
            // Closing the BufferedWriter flushes the text through to the stream before
            // try-with-resources closes the FileOutputStream.
            writer1.write(text);
            writer1.newLine();
            writer1.close();
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        isHide = false;

        // The forced page is applied once. switchPage checks the radio button, and the group
        // listener then shows the page.
        if(fragmentIndexForceToShow != -1){
            mFragmentList.switchPage(fragmentIndexForceToShow);
            fragmentIndexForceToShow = -1;
        }


    }

    @Override
    protected void onStop() {
        Log.d("--", "MainActivity OnStop.");
        isHide = true;
        super.onStop();
    }

    @Override
    protected void onPause() {
        isHide = true;
        Log.d("--", "MainActivity OnPause");

        super.onPause();
    }

    @Override
    protected void onResume() {
        isHide = false;
        Log.d("--", "MainActivity OnResume");
        super.onResume();

        // The badge is refreshed on every resume, but only while a user with a non-empty name is
        // loaded.
        if(loginUser != null && loginUser.userName.length() > 0)
        {
            //获取总未读数据
            mUnreadCount = NewInfo.GetAllUnreadAlarmCountOfCarsInNewInfoList(this, loginUser.userName);
            showUnreadCount();
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

        // These receivers exist only after a successful load, so each one is unregistered only if
        // it was created.
        if(notifyInfoReceiver != null) {
            unregisterReceiver(notifyInfoReceiver);
        }

        if(sessionInvalidReceiver != null) {
            unregisterReceiver(sessionInvalidReceiver);
        }
    }

    @Override
    protected void onRestart() {
        // onStart runs right after this and sets isHide back to false.
        isHide = true;
        Log.d("--", "MainActivity OnRestart");

        super.onRestart();
    }

    @Override
    public void onBackPressed() {
        // The default back handling finishes the activity, and the exit message then ends the
        // whole process a millisecond later.
        super.onBackPressed();
        PostExitMsg();
    }

    /**
     * This ends the whole process with status 0, not just this activity.
     */
    private void ExitApp() {
        System.exit(0);
    }

    /**
     * Binds to NotifyService, creating it if needed, and sends one message with phoneSN and
     * userName in its data. The binding is released inside onServiceConnected, so it lasts only
     * for this single send.
     */
    public static void SetUserInfoForGarraTecNotifyService(final Context ctx, final String phoneSN, final String userName){
        ServiceConnection conn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                //实例化消息处理
                Messenger messengerService  = new Messenger(service);
                //obtain消息
                Message sendMsg = Message.obtain(null, 1, 0, 0);
                Bundle data = new Bundle();
                data.putString("phoneSN", phoneSN);
                data.putString("userName", userName);
                sendMsg.setData(data);
                try {
                    //发送消息到service
                    messengerService.send(sendMsg);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                // Unbinding right after the send keeps the connection from staying open; a
                // RemoteException is only printed, and the unbind still happens.
                ctx.unbindService(this);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        //绑定服务
        ctx.bindService(new Intent(ctx, NotifyService.class), conn, BIND_AUTO_CREATE);
    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
        // Each request code hands off to the method for the next step. The NOSAVEPOWER answer is
        // only logged, and both answers continue with DoAfterAll.
        switch (requestCode) {
            case REQUEST_CODE_UPDATE:
                DoAfterCheckUpdate(resultCode, data);

                break;

            case REQUEST_CODE_LOGIN:
                Log.d("--", "Main activity is task root (afterLogin): " + isTaskRoot());
                DoAfterLogin(resultCode, data);
                break;
            case REQUEST_CODE_LOADING:
                DoAfterLoading(resultCode, data);
                break;
            case REQUEST_CODE_NOSAVEPOWER:
                if (resultCode == RESULT_OK) {
                    Log.d("--", "[忽略省电]用户同意加入省电白名单.");
                } else {
                    Log.d("--", "[忽略省电]用户不容易加入省电白名单.");
                }
                DoAfterAll();
                break;
            default:
                break;

        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (intent != null) {
            // Only an intent with "exit" set to true has an effect, and it finishes the activity.
            // getIntent still returns the original launch intent, so mNotifyCarID is not updated
            // by a new intent.
            if (intent.getBooleanExtra("exit", false)) {
                finish();
            }
        }
    }

    /**
     * The arguments are not read. The decision rests only on the stored user: login is started
     * when no name is stored, when the user record fails to load, or when the user has no session
     * id; otherwise the map SDK is set up and base data loading starts.
     */
    private void DoAfterCheckUpdate(int resultCode, Intent data) {
        //检查是否有默认登录用户
        SharedPreferences sp = getSharedPreferences("lastUser", MODE_PRIVATE);
        String userNameForLogin = sp.getString("userName", "");
        // An empty name is the default for a missing key, and it means no user has been saved yet.
        if (userNameForLogin.equals("")) {
            Log.d("--", "用户信息不存在，进入登录页");
            Intent intentLogin = new Intent(MainActivity.this, LoginActivity.class);
            startActivityForResult(intentLogin, REQUEST_CODE_LOGIN);
        }
        else {
            loginUser = new UserInfo(this, userNameForLogin);
            if(loginUser.loadState == -1){
                Intent intentLogin = new Intent(MainActivity.this, LoginActivity.class);
                startActivityForResult(intentLogin, REQUEST_CODE_LOGIN);
            }else {
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(SDKInitializer.SDK_BROADTCAST_ACTION_STRING_NETWORK_ERROR);
                intentFilter.addAction(SDKInitializer.SDK_BROADTCAST_ACTION_STRING_PERMISSION_CHECK_ERROR);
                intentFilter.addAction(SDKInitializer.SDK_BROADTCAST_ACTION_STRING_PERMISSION_CHECK_OK);
                baiduSDKReceiver = new BaiduSDKReceiver();
                // The map SDK receiver is registered as not exported, so other apps cannot send to
                // it. It is set up before the SDK is initialized, so the SDK's first status
                // broadcasts are caught.
                ContextCompat.registerReceiver(this, baiduSDKReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
                SDKInitializer.initialize(getApplicationContext());
                Log.d("--", "上次登录的用户：" + loginUser.userName + ", 开始加载基础数据...");

                // The map SDK receiver is already registered on this path. DoAfterLogin
                // unregisters it before registering a new one, so the two never overlap.
                if (loginUser.sessionID == null || loginUser.sessionID.length() == 0) {
                    Intent intentLogin = new Intent(MainActivity.this, LoginActivity.class);
                    startActivityForResult(intentLogin, REQUEST_CODE_LOGIN);
                    return;
                }

                // The loading activity gets only the user name and session id.
                Bundle bundle = new Bundle();
                bundle.putString("userName", loginUser.userName);
                bundle.putString("sessionID", loginUser.sessionID);

                Intent intentLoading = new Intent(MainActivity.this, LoadingActivity.class);
                intentLoading.putExtras(bundle);

                startActivityForResult(intentLoading, REQUEST_CODE_LOADING);
            }
        }
    }

    private void DoAfterLogin(int resultCode, Intent data) {
        switch (resultCode){
            // After a restart kill, the chain starts again from the stored-user check. The 0
            // passed as result code is never read.
            case LoginActivity.LOGIN_RESULT_ACTIVITY_KILLED_AFTER_RESTART:
                DoAfterCheckUpdate(0, data);
                break;
            case LoginActivity.LOGIN_RESULT_OK:  //登录成功
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(SDKInitializer.SDK_BROADTCAST_ACTION_STRING_NETWORK_ERROR);
                intentFilter.addAction(SDKInitializer.SDK_BROADTCAST_ACTION_STRING_PERMISSION_CHECK_ERROR);
                intentFilter.addAction(SDKInitializer.SDK_BROADTCAST_ACTION_STRING_PERMISSION_CHECK_OK);
                // Unregistering first keeps a single map SDK receiver registered, even when
                // DoAfterCheckUpdate already made one.
                if(baiduSDKReceiver != null) {
                    unregisterReceiver(baiduSDKReceiver);
                }
                baiduSDKReceiver = new BaiduSDKReceiver();
                ContextCompat.registerReceiver(this, baiduSDKReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
                SDKInitializer.initialize(getApplicationContext());

                Bundle bundle = data.getExtras();
                // Returns null when the user record cannot be loaded. Otherwise it also records
                // this user as the last user.
                loginUser = SaveLastLoginUser(bundle);

                if(loginUser == null) {
                    Toast.makeText(MainActivity.this, "保存用户登录信息失败," +
                            "请联系经销商。", Toast.LENGTH_LONG).show();

                    // The toast stays up while the 3000 ms delay runs, and only then is the exit
                    // message posted.
                    Handler handler = new Handler();
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            //3秒后退出程序
                            PostExitMsg();
                        }
                    };

                    handler.postDelayed(runnable, 3000);
                    return;
                }


                // The bundle from login is reused. Clearing it first means only the user name and
                // session id are passed to loading.
                bundle.clear();
                bundle.putString("userName", loginUser.userName);
                bundle.putString("sessionID", loginUser.sessionID);

                Intent intentLoading = new Intent(MainActivity.this, LoadingActivity.class);
                intentLoading.putExtras(bundle);
                startActivityForResult(intentLoading, REQUEST_CODE_LOADING);
                break;
            // Cancelling login ends the app.
            case LoginActivity.LOGIN_RESULT_CANCEL:
                PostExitMsg();
                break;

            default:
                break;
        }
    }

    private void PostExitMsg(){
        // The exit is posted with a 1 ms delay, so the current callback, such as onBackPressed,
        // returns before the process ends.
        mHandler.sendEmptyMessageDelayed(0, 1);
    }

    private void DoAfterLoading(int resultCode, Intent data){
        switch (resultCode){
            // Reads loginUser; each path that starts the loading activity sets it first.
            case LoadingActivity.LOADING_RESULT_ACTIVITY_KILLED_AFTER_RESTART:
                Bundle bundle = new Bundle();
                bundle.putString("userName", loginUser.userName);
                bundle.putString("sessionID", loginUser.sessionID);
                Intent intentLoading = new Intent(MainActivity.this, LoadingActivity.class);
                intentLoading.putExtras(bundle);
                startActivityForResult(intentLoading, REQUEST_CODE_LOADING);
                break;
            case LoadingActivity.LOADING_RESULT_OK:  //加载成功
                // Notifications are switched on or off to match the user's setting after every
                // successful load.
                if (!SettingsActivity.GetUserSetOfNotifyEnable(this)) {
                    NotifyReset.DisableNotify(this);
                } else {
                    NotifyReset.EnableNotify(this);
                }

                // Receivers are registered only after a successful load; onDestroy unregisters
                // them only if they were created. Those of an earlier load (a session that ran
                // out and a new login) are unregistered first.
                if(notifyInfoReceiver != null) {
                    unregisterReceiver(notifyInfoReceiver);
                }
                notifyInfoReceiver = new NotifyInfoReceiver();
                IntentFilter filter = new IntentFilter();
                filter.addAction("android.intent.action.GARRATEC_NOTIFY_BROADCAST");
                ContextCompat.registerReceiver(this, notifyInfoReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

                if(sessionInvalidReceiver != null) {
                    unregisterReceiver(sessionInvalidReceiver);
                }
                sessionInvalidReceiver = new SessionInvalidReceiver();
                IntentFilter filter1 = new IntentFilter();
                filter1.addAction("android.intent.action.GARRATEC_SESSION_INVALID_BROADCAST");
                ContextCompat.registerReceiver(this, sessionInvalidReceiver, filter1, ContextCompat.RECEIVER_NOT_EXPORTED);

                // A session expiry reported by ServiceProxy is turned into the broadcast that
                // sessionInvalidReceiver, registered just above, listens for.
                ServiceProxy.SetOnSessionInvalid(new OnSessionInvalid() {
                    @Override
                    public void OnInvalid() {
                        //当sessionid过期或无效，触发
                        Intent intent = new Intent();
                        intent.setAction("android.intent.action.GARRATEC_SESSION_INVALID_BROADCAST");
                        sendBroadcast(intent);
                    }
                });

                // On Android 8.0 and above, DoAfterAll is reached either directly or after the
                // settings screen returns with NOSAVEPOWER. On older versions it runs here.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                    DoRequestIgnoreBatteryOptimization();
                }
                else {
                    DoAfterAll();
                }

                break;
            // The OK button ends the process, so the user has to start the app again.
            case LoadingActivity.LOADING_RESULT_SERVER_DOWN:
                //加载数据失败
                new AlertDialog.Builder(this).setTitle("提示").setMessage("加载基础数据失败,请稍候重试。")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        setResult(RESULT_OK);
                        ExitApp();
                    }
                }).show();
                break;
            // After a new login, DoAfterLogin starts loading again with the new session.
            case LoadingActivity.LOADING_RESULT_INVALID_SESSION:
                //登录过期,重新登录
                Intent intentLogin = new Intent(MainActivity.this, LoginActivity.class);
                startActivityForResult(intentLogin, REQUEST_CODE_LOGIN);
                break;
            // An account with no cars goes back to login rather than exiting, so another account
            // can be used.
            case LoadingActivity.LOADING_RESULT_EMPTY_CARLIST:
                new AlertDialog.Builder(this).setTitle("提示").setMessage("当前帐号未注册任何车辆资料，请联系经销商。")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        setResult(RESULT_OK);
                        Intent intentLogin = new Intent(MainActivity.this, LoginActivity.class);
                        startActivityForResult(intentLogin, REQUEST_CODE_LOGIN);
                    }
                }).show();
                break;
            // Like a server failure, a failed group load and an empty group list both end the
            // process after OK.
            case LoadingActivity.LOADING_RESULT_LOAD_HOLD_FAIL:
                new AlertDialog.Builder(this).setTitle("提示").setMessage("加载车辆分组数据失败,请稍候重试。")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        setResult(RESULT_OK);
                        ExitApp();
                    }
                }).show();
                break;
            case LoadingActivity.LOADING_RESULT_EMPTY_HOLDLIST:
                new AlertDialog.Builder(this).setTitle("提示").setMessage("车辆分组资料错误，请联系经销商。")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        setResult(RESULT_OK);
                        ExitApp();
                    }
                }).show();
                break;


            default:
                break;
        }
    }

    /**
     * Static, and reads loginUser.sessionID, so a user must be logged in. appType becomes
     * "android_V" followed by the version name, and stays "android" if the package lookup fails.
     * The server response is ignored.
     */
    public static void SubmitPhoneTokenToServer(Context ctx, String token, String phoneType, String phoneSN){
        ServiceProxy serviceProxy = new ServiceProxy();
        String app_url = ctx.getString(R.string.api_url);
        PackageManager pm = ctx.getPackageManager();
        //返回包含版本信息的PackageInfo
        PackageInfo pi ;
        String appType = "android";
        HashMap<String, Object> parameter = new HashMap<String, Object>();
        parameter.put("sessionID", loginUser.sessionID);
        parameter.put("phoneType", phoneType);
        parameter.put("phoneSN", phoneSN);

        String pName = ctx.getPackageName();
        try {
            pi = pm.getPackageInfo(pName,0);
            appType += "_V" + pi.versionName;
        } catch (
                PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        serviceProxy.DoPostAsync(app_url, new ServiceRequestContent(appType, "app_SetPhoneInfo", parameter), new OnServiceResponse() {
            @Override
            public void OnResponse(ServiceResponseContent serviceResponseContent) {
            }
        });
    }

    private void DoRequestIgnoreBatteryOptimization(){
        // The user is asked at most once. The "asked" flag is saved before the dialog shows, so
        // even an unfinished prompt is never repeated. The prompt is also skipped when the app is
        // already exempt.
        SharedPreferences sp = getSharedPreferences("requestIgnoreBatteryOptimization", MODE_PRIVATE);
        Boolean asked = sp.getBoolean("asked", false);
        Boolean ignoring = IgnoreBatteryOptimizations.isIgnoringBatteryOptimizations(this);
        if(asked || ignoring){
            DoAfterAll();
        }
        else {
            //记录已经询问
            SharedPreferences.Editor editor = getSharedPreferences("requestIgnoreBatteryOptimization", MODE_PRIVATE).edit();
            editor.putBoolean("asked", true);
            editor.apply();
            //询问用户是否需要加入白名单
            new AlertDialog.Builder(this).setTitle("提示").setMessage("请在随后的应用授权申请中，允许【忽略电池优化】，" +
                    "若选择拒绝，将会影响车辆报警通知功能。")
                    .setCancelable(false).setPositiveButton("确定", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    IgnoreBatteryOptimizations.gotoSettingIgnoringBatteryOptimizations(MainActivity.this, REQUEST_CODE_NOSAVEPOWER);
                }
            }).create().show();
        }
    }

    private void DoAfterAll(){
        // Runs only when the activity was launched from a notification with a positive car id.
        // mNotifyCarID is not cleared here, so each later pass through this method in the same
        // instance opens that car again.
        if(mNotifyCarID > 0){
            Intent intentLive = new Intent(MainActivity.this, CarMonitorActivity.class);
            intentLive.putExtra("from", "notify");
            intentLive.putExtra("carID", mNotifyCarID);
            startActivity(intentLive);
        }
    }

    /**
     * Returns null when the user record fails to load (loadState -1). loadState 0 marks a user
     * with no stored record, who gets default settings: notifications on, system notifications on,
     * focus list off. The fields from login then overwrite the record, and it is saved.
     */
    private UserInfo SaveLastLoginUser(Bundle bundle){
        String userName = bundle.getString("userName");
        String sessionID = bundle.getString("sessionID");
        String pwd = bundle.getString("pwd");
        String realName = bundle.getString("realName");
        String company = bundle.getString("company");
        String linkman = bundle.getString("companyLinkMan");
        String linkmanTel = bundle.getString("companyLinkManTel");

        UserInfo user = new UserInfo(this, userName);
        if(user.loadState == -1){
            return null;
        }
        else{
            if (user.loadState == 0) {
                //新登录的用户，初始化用户配置项
                user.SetParamsWithoutSave(getString(R.string.user_param_notification_enable), true);
                user.SetParamsWithoutSave(getString(R.string.user_param_notification_to_sys_notify), true);
                user.SetParamsWithoutSave(getString(R.string.user_param_notification_to_focus_list), false);
            }

            user.sessionID = sessionID;
            user.userName = userName;
            user.pwd = pwd;
            user.realName = realName;
            user.company = company;
            user.linkman = linkman;
            user.linkmanTel = linkmanTel;
            user.save();

            // commit writes synchronously, so the last user name is stored before loading begins
            // and a later start finds it.
            SharedPreferences.Editor editor = getSharedPreferences("lastUser", MODE_PRIVATE).edit();
            editor.putString("userName", userName);
            editor.commit();
            return user;
        }
    }

    /**
     * Clears the current user, sets tab 0 to be forced on the next onStart, and starts login
     * through the latest instance. mSelf must already be set, which means onCreate has run.
     */
    public static void showLoginActivity() {
        loginUser = null;
        fragmentIndexForceToShow = 0;
        Intent intent = new Intent(mSelf, LoginActivity.class);
        mSelf.startActivityForResult(intent, REQUEST_CODE_LOGIN);
    }

    private void showUnreadCount(){

        //如果不使用重点车辆，
        //或当前页为总览页，则不显示总未读数。
        String key = getString(R.string.user_param_notification_to_focus_list);
        Object valueObj = null;
        // An empty key or a missing user leaves the setting unread, and it then counts as off.
        if(key.length() > 0 && loginUser != null) {
            valueObj = loginUser.GetParams(key);
        }

        Boolean filterFocusCar = false;
        // A missing or non-Boolean value counts as false.
        if((valueObj != null) && (valueObj instanceof Boolean)){
            filterFocusCar = (Boolean)valueObj;
        }

        // The badge shows only when focus-list filtering is on, the current tab is not 0, and at
        // least one alarm is unread. For example, filtering on, tab 2 and 5 unread shows "5"; on
        // tab 0 the same state hides it.
        if(!filterFocusCar || currFragmentIndex == 0 || mUnreadCount < 1)
        {
            if(badge != null){
                badge.hide();
            }
        }
        else{
            // The badge is created on its first show, attached to btn_Badge, and reused after
            // that.
            if(badge == null){
                Button btnBadge = findViewById(R.id.btn_Badge);
                badge = new BadgeView(this, btnBadge);
            }

            badge.setText(mUnreadCount + "");
            badge.setBadgePosition(BadgeView.POSITION_TOP_RIGHT);
            badge.setTextColor(Color.WHITE);
            badge.setBadgeBackgroundColor(Color.RED);
            badge.setTextSize(8);
            badge.setBadgeMargin(50, 3);
            badge.show();
        }
    }


    /**
     * The fragment is looked up in the layout by id when the item is built, and it may be null;
     * doShowIndex skips null fragments. pageIndex stays -1 until FragmentList.add sets it.
     */
    private class FragmentItem {
        Fragment fragment;
        int fragmentResId;
        int radioBtnResId;
        int pageIndex = -1;

        FragmentItem(int fragmentResId, int radioBtnResId) {
            this.fragmentResId = fragmentResId;
            this.radioBtnResId = radioBtnResId;
            this.fragment = getSupportFragmentManager().findFragmentById(fragmentResId);
        }
    }

    /**
     * A list of tabs in page order, with a map from radio button id to item so that a checked
     * button can be turned into a page index.
     */
    private class FragmentList extends ArrayList<FragmentItem> {
        private HashMap<Integer, FragmentItem> mResIdMap = new HashMap<>();
        private HashMap<Integer, FragmentItem> mBtnResIdMap = new HashMap<>();
        /**
         * The radio group listener is wired before any tab is added, so the layout must already be
         * set.
         */
        FragmentList(int radioGroupResId) {
            initRadioGroupEvents(radioGroupResId);
        }

        private RadioGroup mRadioGroup;

        private void initRadioGroupEvents(int radioGroupId) {
            mRadioGroup = (RadioGroup) findViewById(radioGroupId);
            mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    FragmentItem fragmentItem = mBtnResIdMap.get(checkedId);
                    // Buttons that are not in the list, or items that have not been added, are
                    // ignored.
                    if(fragmentItem != null && fragmentItem.pageIndex != -1){
                        doShowIndex(fragmentItem.pageIndex);}
                }
            });
        }

        @Override
        public boolean add(FragmentItem fragmentItem) {
            boolean bRst = super.add(fragmentItem);

            if (!bRst) {
                return bRst;
            }

            // The page index is the item's position after it is appended; the third add gives 2.
            fragmentItem.pageIndex = this.size() - 1;

            // An id that is already present replaces the earlier map entry.
            mResIdMap.put(fragmentItem.fragmentResId, fragmentItem);
            mBtnResIdMap.put(fragmentItem.radioBtnResId, fragmentItem);

            return true;
        }

        private void doShowIndex(int index) {
            // An out-of-range index is ignored. Otherwise a single transaction shows the chosen
            // fragment and hides all the others, and it is committed in one step.
            if (index < 0 || index >= this.size()) {
                return;
            }

            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            for (int i = 0; i < this.size(); ++i) {
                Fragment fragmentTmp = this.get(i).fragment;
                if (fragmentTmp == null) {
                    continue;
                } else if (i == index) {
                    transaction.show(fragmentTmp);
                } else {
                    transaction.hide(fragmentTmp);
                }
            }

            //要把所有的Fragment都管理到，然后再来决定显示哪个
            transaction.commit();

            currFragmentIndex = index;
            // Only tab 0 refreshes the badge here, and showUnreadCount hides it on that tab.
            // Moving to another tab does not show the badge until the next onResume or alarm
            // broadcast.
            if(currFragmentIndex == 0){
                showUnreadCount();
            }
        }

        private void switchPage(int _pageIndex){
            // The index must be in range; ArrayList.get throws IndexOutOfBoundsException rather
            // than returning null. Checking the button, instead of calling doShowIndex, keeps the
            // button state and the page in step.
            FragmentItem fragmentItem = this.get(_pageIndex);
            if (fragmentItem == null) {
                return;
            }
            mRadioGroup.check(fragmentItem.radioBtnResId);
        }
    }

    private class SendCrashLog extends AsyncTask<String, String, Boolean> {
        @Override
        protected Boolean doInBackground(String... param) {
            String sessionid = param[0];
            String str = param[1];

            ServiceProxy serviceProxy = new ServiceProxy();
            String app_url = getString(R.string.api_url);
            PackageManager pm = getPackageManager();
            //返回包含版本信息的PackageInfo
            PackageInfo pi ;
            String appType = "android";
            String pName = getPackageName();
            try {
                pi = pm.getPackageInfo(pName,0);
                appType += "_V" + pi.versionName;
            } catch (
                    PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            ServiceRequestContent request = null;


            HashMap<String, Object> parameter = new HashMap<String, Object>();
            // An empty or null session id is left out of the request.
            if (sessionid != null && sessionid.length() > 0) {
                parameter.put("sessionID", sessionid);
            }
            parameter.put("logType", "androidExcpetion");
            parameter.put("logContent", str);

            request = new ServiceRequestContent(appType, "app_Log", parameter);
            serviceProxy.DoPost(app_url, request);

            return null;
        }
    }

    /**
     * Only logs the map SDK's network and permission-check broadcasts; none of them changes any
     * state.
     */
    public class BaiduSDKReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(SDKInitializer.SDK_BROADTCAST_ACTION_STRING_NETWORK_ERROR)) {
                Log.e("--", "SDK_BROADCAST_ACTION_STRING_NETWORK_ERROR");
            }
            if (action.equals(SDKInitializer.SDK_BROADTCAST_ACTION_STRING_PERMISSION_CHECK_ERROR)) {
                Log.e("--", "SDK_BROADTCAST_ACTION_STRING_PERMISSION_CHECK_ERROR");
                String error_code = intent.getStringExtra("error_code");
                Log.e("--", "err_code:" + error_code);
                String error_mssage = intent.getStringExtra("error_message");
                Log.e("--", "err_msg:" + error_mssage);
            }
            if (action.equals(SDKInitializer.SDK_BROADTCAST_ACTION_STRING_PERMISSION_CHECK_OK)) {
                Log.i("--", "SDK_BROADTCAST_ACTION_STRING_PERMISSION_CHECK_OK");
            }
        }
    }

    private class NotifyInfoReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String notifyDataType = intent.getStringExtra("notifyDataType");
            // Only alarm types refresh the badge, and only while a user is logged in. The count is
            // recomputed from stored data rather than incremented.
            switch (notifyDataType){
                case "deviceAlarm":
                case "platformAlarm":
                    if (loginUser == null) {
                        break;
                    }
                    mUnreadCount = NewInfo.GetAllUnreadAlarmCountOfCarsInNewInfoList(MainActivity.this, loginUser.userName);
                    showUnreadCount();
                // The alarm cases fall through to default, which only breaks.
                default:
                    break;
            }

        }
    }
}
