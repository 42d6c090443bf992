/*
 * Shows one vehicle in four tabbed fragments: position, control, alarm and info. They come from
 * the layout and are swapped by hiding and showing. onCreate finds the car, gives its Bundle and
 * any stored real-time record to every fragment, asks the server for control commands, starts a
 * polling thread and registers a receiver for alarm broadcasts. Each poll goes through
 * mRefreshDataRun and GetRealDataByCarID, whose callback turns the result into a message code for
 * msgHandler, which updates the header and the position fragment. mTabIndex and mActivityPause
 * decide whether a poll fetches at all, and mStopRefreshThread ends the thread.
 */
package com.garratec.pocketgps;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.CoordinateConverter;
import com.garratec.http.OnServiceResponse;
import com.garratec.http.ServiceProxy;
import com.garratec.http.ServiceRequestContent;
import com.garratec.http.ServiceResponseContent;
import com.garratec.model.AlarmInfo;
import com.garratec.model.CarInfo;
import com.garratec.model.CarRealInfo;
import com.garratec.widget.BadgeView.BadgeView;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CarMonitorActivity extends FragmentActivity{

    /**
     * Set only by the tab listener and read by showUnreadCount to hide the badge while the alarm
     * tab is selected; unlike mTabIndex it is not touched by ShowFragment.
     */
    private int currFragmentIndex = 0;

    private FragmentCarPosition fragPosition; //车辆位置
    private FragmentCarCtrl fragCtrl;         //车辆控制
    private FragmentCarAlarm fragAlarm;       //车辆报警
    private FragmentCarInfo fragInfo;         //车辆信息
    private FragmentManager fragmentMgr;      //Fragment管理

    private RadioGroup radioGrp;              //底部Tab菜单组

    /**
     * One Bundle holding at least carNO and carID, shared by all four fragments; SetNewCarNO edits
     * it and hands it out again.
     */
    private Bundle mCarInfo = null;
    private TextView mCarNOTextView = null;

    /**
     * Set by ShowFragment, -1 for a fragment that is none of the four; only the value 0 lets
     * polling refresh the header.
     */
    private int mTabIndex = 0;  // 0-Position,1-Ctrl,2-Alarm,3-CarInfo

    private View.OnClickListener onBackButtonClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // -1 finishes without asking MainActivity to show a particular tab.
            FinishActivity(-1);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 设置布局
        setContentView(R.layout.activity_monitor);

        Intent intent = getIntent();
        String from = intent.getStringExtra("from");
        String title = "";
        // Title choice: "group" gives the group label, a null, "monitor", "search" or "notify"
        // source gives the monitor label, and any other source leaves the text empty.
        if (from != null && !from.equals("monitor") && !from.equals("search") && !from.equals("notify"))
        {
            if (from.equals("group"))
            {
                title = getString(R.string.rg_btn_text_group);
            }
        }
        else
        {
            title = getString(R.string.rg_btn_text_monitor);
        }
        TextView txtView = (TextView)findViewById(R.id.txt_carmonitor_back);
        txtView.setText(title);
        txtView.setOnClickListener(onBackButtonClick);
        View imgBack = findViewById(R.id.img_carmonitor_back);
        imgBack.setOnClickListener(onBackButtonClick);

        // Without a source, or from a notification, only a carID extra is passed (default -1), so
        // the car is looked up locally for the logged-in user.
        if (from == null || from.equals("notify"))
        {
            int selectedCarID = intent.getIntExtra("carID",-1);
            CarInfo selectedCarInfo = CarInfo.getCarInfoByCarID(this,MainActivity.loginUser.userName, selectedCarID);
            if (null == selectedCarInfo)
            {
                finish(); // 就直接把自己finish掉
                // Returning here skips the thread, the receiver and the fragment setup, which is
                // why onDestroy checks the receiver for null.
                return;
            }
            // 将整个CarInfo对象转存成Bundle，供Fragment使用
            mCarInfo = FragmentMonitor.carObject2Bundle(selectedCarInfo);
        }
        else
        {
            // Other sources pass the whole car as a Bundle under "carInfo", in the same form
            // carObject2Bundle produces.
            mCarInfo = intent.getBundleExtra("carInfo");
        }

        mCarNO = mCarInfo.getString("carNO");
        mCarID = mCarInfo.getInt("carID");
        mCarNOTextView = (TextView)findViewById(R.id.txt_monitor_header);
        mCarNOTextView.setText(mCarNO);

        fragmentMgr = getSupportFragmentManager();
        // The fragments are declared in activity_monitor, so they exist once setContentView has
        // run; this class never creates them.
        fragPosition = (FragmentCarPosition)fragmentMgr.findFragmentById(R.id.fragment_car_position);
        fragCtrl = (FragmentCarCtrl)fragmentMgr.findFragmentById(R.id.fragment_car_ctrl);
        fragAlarm = (FragmentCarAlarm)fragmentMgr.findFragmentById(R.id.fragment_car_alarm);
        fragInfo = (FragmentCarInfo)fragmentMgr.findFragmentById(R.id.fragment_car_info);

        fragPosition.setCarInfo(mCarInfo);
        fragCtrl.setCarInfo(mCarInfo);
        fragAlarm.setCarInfo(mCarInfo);
        fragInfo.setCarInfo(mCarInfo);

        int carID = mCarInfo.getInt("carID",0);
        mCarRealInfo = new CarRealInfo(CarMonitorActivity.this, MainActivity.loginUser.userName, carID);
        // A non-zero gpsFlag is taken to mean the record built for this carID already holds a
        // position, so every fragment can show it before any request.
        if (mCarRealInfo.gpsFlag != 0)
        {
            Log.i("--", "初次进入车辆页面，从db读取realData, lon:" + mCarRealInfo.lon);
            fragPosition.setCarRealInfo(mCarRealInfo);
            fragCtrl.setCarRealInfo(mCarRealInfo);
            fragAlarm.setCarRealInfo(mCarRealInfo);
            fragInfo.setCarRealInfo(mCarRealInfo);
        }
        else
        {
            //尝试去取一下
            mRefreshDataRun.run();
        }

        // Besides showing the position tab, this sets mTabIndex to 0, which polling checks.
        ShowFragment(fragPosition); // 默认进去显示位置Tab

        // 设置Tab的click事件
        setFragmentIndicator();

        // 获取控制指令列表
        getDeviceCmdInfo(carID);

        // The flag is cleared before the thread starts; the thread's first pass fetches at once
        // because its last tick starts at 0.
        mStopRefreshThread = false;
        new Thread(mRefreshThreadRun).start();

        mUnreadCount = AlarmInfo.GetUnreadAlarmInfoCountOfCar(CarMonitorActivity.this,MainActivity.loginUser.userName, carID);
        showUnreadCount();

        // Registered last, after every early return, and unregistered in onDestroy.
        notifyInfoReceiver = new NotifyInfoReceiver();
        IntentFilter intentfilter = new IntentFilter();
        intentfilter.addAction("android.intent.action.GARRATEC_NOTIFY_BROADCAST");
        registerReceiver(notifyInfoReceiver, intentfilter);
    }

    @Override
    protected void onDestroy() {
        Log.d("--", "------------destroy--------");
        // The thread only sees the flag on its next loop check, so it can run up to about a second
        // longer.
        stopRefreshThread();
        if (notifyInfoReceiver != null)
            unregisterReceiver(notifyInfoReceiver);

        super.onDestroy();
    }

    // 显示指定Fragment，并隐藏其他Fragment
    private void ShowFragment(Fragment fragment)
    {
        FragmentTransaction ft = fragmentMgr.beginTransaction();
        // One transaction hides all four and shows the target, so exactly one tab is visible after
        // commit.
        ft.hide(fragPosition).hide(fragCtrl).hide(fragAlarm).hide(fragInfo).show(fragment).commit();
        if (fragment.equals(fragPosition))
            mTabIndex = 0;
        else if (fragment.equals(fragCtrl))
            mTabIndex = 1;
        else if (fragment.equals(fragAlarm))
            mTabIndex = 2;
        else if (fragment.equals(fragInfo))
            mTabIndex = 3;
        else
            mTabIndex = -1;
    }
    // 设置Tab的点击事件
    private void setFragmentIndicator() {

        radioGrp = (RadioGroup)findViewById(R.id.rg_monitor);
        // Tab changes store currFragmentIndex before ShowFragment; for the alarm tab it also calls
        // showUnreadCount, which then hides the badge. Leaving the alarm tab does not call it, so
        // the badge stays hidden until the receiver next updates the count.
        radioGrp.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                Fragment targetFragment = null;
                switch (checkedId)
                {
                    case R.id.rb_bottom_map:
                        targetFragment = fragPosition;
                        currFragmentIndex = 0;
                        break;
                    case R.id.rb_bottom_ctrl:
                        targetFragment = fragCtrl;
                        currFragmentIndex = 1;
                        break;
                    case R.id.rb_bottom_alarm:
                        targetFragment = fragAlarm;
                        currFragmentIndex = 2;
                        showUnreadCount();
                        break;
                    case R.id.rb_bottom_info:
                        targetFragment = fragInfo;
                        currFragmentIndex = 3;
                        break;
                }
                CarMonitorActivity.this.ShowFragment(targetFragment);
            }
        });
    }

    /**
     * Wakes every second and fetches once the elapsed time reaches the interval. With 30 seconds
     * it fetches at start, then on the first wake at least 30000 ms after the last fetch. The
     * interval is read again on each wake, so a changed setting applies without a restart. An
     * interrupt ends the loop through the catch.
     */
    private Runnable mRefreshThreadRun = new Runnable()
    {
        private long mLastTick = 0;
        @Override
        public void run() {
            try {
                while (!mStopRefreshThread)
                {
                    long nowTick = new Date().getTime();
                    if ((nowTick - mLastTick) < getRefreshInterval() * 1000) {
                        Thread.sleep(1000);
                        continue;
                    }
                    mLastTick = nowTick;
                    Log.d("--","[数据刷新线程]准备开始刷新数据...");
                    mRefreshDataRun.run();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            Log.d("--","[数据刷新线程]结束了.");
        }
    };
    /**
     * Runs on the polling thread, and once on the main thread from onCreate. It only starts the
     * request and posts messages; views are changed in msgHandler.
     */
    private Runnable mRefreshDataRun = new Runnable()
    {
        @Override
        public void run() {
            Log.d("--", "定时刷新数据...");
            if (!isNeedRefreshData()) {
                Log.d("--", "当前不在位置Tab页，也没有导航，不需要刷新数据. 等待下一次定时操作..");
                return;
            }

            if (isNeedRefreshUI())
            {
                Log.d("--", "界面提示正在刷新...");
                notifyRefreshStatus(MSG_BEFORE_REFRESH);
            }
            GetRealDataByCarID(CarMonitorActivity.this, mCarID, new OnRealDataGotListener() {
                @Override
                public void onRealDataGot(int carID, int errMainType,int errDetailCode, CarRealInfo carRealInfo) {
                    Log.d("--", "进入:请求实时数据后的回调过程....");
                    // Checked again because the user may have changed tabs or paused while the
                    // request was pending.
                    if (!isNeedRefreshData())
                        return;

                    // Outcome mapping: an empty rcvTime or no position gives "no position"; an
                    // unchanged rcvTime leaves mCarRealInfo as is; a new rcvTime replaces it. An
                    // HTTP failure gives "server down", and a server error code or bad JSON gives
                    // "server busy".
                    switch (errMainType)
                    {
                        case GETREALDATA_ERR_TYPE_NOERROR:
                            if (errDetailCode == GETREALDATA_DATA_ERR_NOERROR)
                            {
                                String rcvTime = carRealInfo.rcvTime;
                                if (rcvTime.length() == 0) {
                                    Log.d("--", "数据格式正确，但是接收时间长度为0. notify：未上传任何信息.");
                                    notifyRefreshStatus(MSG_REFRESH_NO_POS);
                                } else if (rcvTime.equals(mCarRealInfo.rcvTime)) {
                                    Log.d("--", "与上次的接收时间相同，notify: 无需刷新界面.");
                                    notifyRefreshStatus(MSG_REFRESH_RCVTIME_SAME);
                                } else {
                                    Log.d("--", "notify: 请求realData OK, 请刷新界面.");
                                    mCarRealInfo = carRealInfo;
                                    notifyRefreshStatus(MSG_REFRESH_SUCC);
                                }
                            }
                            break;
                        case GETREALDATA_ERR_TYPE_HTTP:
                            notifyRefreshStatus(MSG_REFRESH_FAIL_SERVER_DOWN);
                            break;
                        case GETREALDATA_ERR_TYPE_ERRORCODE:
                            notifyRefreshStatus(MSG_REFRESH_FAIL_EXCEPTION);
                            break;
                        case GETREALDATA_ERR_TYPE_DATAERROR:
                            switch (errDetailCode)
                            {
                                case GETREALDATA_DATA_ERR_BLANK:
                                    notifyRefreshStatus(MSG_REFRESH_NO_POS);
                                    break;
                                case GETREALDATA_DATA_ERR_JSONERROR:
                                    notifyRefreshStatus(MSG_REFRESH_FAIL_EXCEPTION);
                                    break;
                                case GETREALDATA_DATA_ERR_NOPOSITON:
                                    notifyRefreshStatus(MSG_REFRESH_NO_POS);
                                    break;
                            }
                            break;
                    }
                }
            });
        }

        // 发通知让界面刷新UI.
        private void notifyRefreshStatus(int msgType)
        {
            // The message goes to msgHandler's looper; the Handler is built during field setup on
            // the thread that constructs the activity, so the view changes run there.
            Message msg = msgHandler.obtainMessage();
            msg.what = msgType;
            msg.sendToTarget();
        }
    };

    /**
     * Message codes passed from mRefreshDataRun to CarMonitorActivityHandler; they only need to
     * differ from each other.
     */
    private static final int MSG_BEFORE_REFRESH = 0;
    private static final int MSG_REFRESH_SUCC = 1;
    private static final int MSG_REFRESH_FAIL_SERVER_DOWN = 2;
    private static final int MSG_REFRESH_FAIL_EXCEPTION = 3;
    private static final int MSG_REFRESH_NO_POS = 4;
    private static final int MSG_REFRESH_RCVTIME_SAME = 5;
    private Handler msgHandler = new CarMonitorActivityHandler(this);
    /**
     * Static and holding only a weak reference, so messages still queued do not keep a finished
     * activity in memory.
     */
    static class CarMonitorActivityHandler extends Handler {
        WeakReference<CarMonitorActivity> mActivity;
        CarMonitorActivityHandler(CarMonitorActivity acti) { mActivity = new WeakReference<CarMonitorActivity>(acti);}
        @Override
        public void handleMessage(Message msg) {

            CarMonitorActivity theActivity = mActivity.get();
            // The activity may be gone by the time a queued message is handled.
            if (theActivity == null)
                return;
            switch (msg.what)
            {
                case MSG_BEFORE_REFRESH:
                    // Re-checked at handling time, because the tab or pause state may have changed
                    // since the message was posted.
                    if (theActivity.isNeedRefreshUI())
                    {
                        Log.d("--", "收到消息: 准备开始请求realData.");
                        theActivity.mCarNOTextView.setText("正在刷新数据...");
                    }
                    break;
                case MSG_REFRESH_RCVTIME_SAME:
                    if (theActivity.isNeedRefreshUI()) {
                        Log.d("--", "收到消息: rcvTime相同，无需刷新.");
                        theActivity.mCarNOTextView.setText(theActivity.mCarNO);
                    }
                    break;
                case MSG_REFRESH_SUCC:
                    Log.d("--", "收到消息: realData OK. 请刷新.");
                    // A new position reaches only the position fragment; the other three keep the
                    // record they got in onCreate. When another tab is open but navigation is
                    // running, the fragment is updated and the header is left alone.
                    if (!theActivity.isNeedRefreshData())
                        break;
                    if (theActivity.isNeedRefreshUI())
                        theActivity.mCarNOTextView.setText(theActivity.mCarNO);
                    Log.d("--", "各个子界面刷新实时位置.");
                    theActivity.fragPosition.setCarRealInfo(theActivity.mCarRealInfo);
                    break;
                case MSG_REFRESH_FAIL_SERVER_DOWN:
                    if (theActivity.isNeedRefreshUI())
                        theActivity.mCarNOTextView.setText("(未连接服务器...)");
                    break;
                case MSG_REFRESH_FAIL_EXCEPTION:
                    if (theActivity.isNeedRefreshUI())
                        theActivity.mCarNOTextView.setText("(服务器忙,准备重试...)");
                    break;
                case MSG_REFRESH_NO_POS:
                    if (theActivity.isNeedRefreshUI())
                        theActivity.mCarNOTextView.setText("(终端尚无位置信息)");
                    break;
            }
        }
    }

    /**
     * Example: on the alarm tab with a navigation object on the position fragment this is true and
     * polling continues; on the same tab without one it is false and the poll is skipped.
     */
    private boolean isNeedRefreshData()
    {
        return isNeedRefreshUI() || (fragPosition.getNaviObj() != null);
    }

    public boolean isNeedRefreshUI()
    {
        return (mTabIndex == 0 && !mActivityPause);
    }

    /**
     * Seconds between polls, taken from the user's parameters, or 30 when none is stored. The
     * stored text must parse as an int; otherwise parseInt throws on the polling thread.
     */
    private int getRefreshInterval()
    {
        String sKey = getString(R.string.user_param_monitor_refresh_interval);
        Object oValue = MainActivity.loginUser.GetParams(sKey);
        return (oValue != null) ? Integer.parseInt(oValue.toString()) : 30;//默认给30秒
    }

    private void stopRefreshThread()
    {
        // A flag, not an interrupt: the loop ends only at its next check.
        mStopRefreshThread = true;
    }

    /**
     * volatile because the main thread writes it and the polling thread reads it.
     */
    private volatile boolean mStopRefreshThread = false;

    /**
     * Created on the first positive unread count and reused after that.
     */
    private BadgeView badge;

    private class NotifyInfoReceiver extends BroadcastReceiver {
        /**
         * notifyDataType must be present, since a switch on a null String throws
         * NullPointerException.
         */
        public void onReceive(Context context, Intent intent)
        {
            String dataType = intent.getStringExtra("notifyDataType");
            switch (dataType)
            {
                case "deviceAlarm":
                case "platformAlarm":
                    int carID = intent.getIntExtra("carID", 0);
                    // The default carID 0 never matches, so broadcasts without a carID are
                    // ignored; the count is re-read from local storage rather than added to.
                    if (carID > 0 && carID == mCarID) { // 属于自己的车的未处理报警，直接刷新count
                        mUnreadCount = AlarmInfo.GetUnreadAlarmInfoCountOfCar(CarMonitorActivity.this, MainActivity.loginUser.userName, carID);
                        showUnreadCount();
                    }
                    break;
                default:
                    break;
            }
        }
    }
    private NotifyInfoReceiver notifyInfoReceiver = null;
    private int mUnreadCount = 0;
    /**
     * The badge is hidden while the alarm tab is selected or the count is zero or below. Otherwise
     * it is built on first use over the alarm button and restyled each time; a count of 3 shows
     * "3" in white on red at the top right.
     */
    private void showUnreadCount()
    {
        if (currFragmentIndex == 2) { // 正在查看报警信息..
            if (badge != null)
                badge.hide();
            return;
        }
        if (mUnreadCount <= 0)
        {
            if (badge != null)
                badge.hide();
            return;
        }
        if (badge == null) {
            Button btnAlarm = (Button) findViewById(R.id.btn_Badge_Alarm);
            badge = new BadgeView(this, btnAlarm);
        }
        badge.setText(""+mUnreadCount);
        badge.setBadgePosition(BadgeView.POSITION_TOP_RIGHT);
        badge.setTextColor(Color.WHITE);
        badge.setBadgeBackgroundColor(Color.RED);
        badge.setTextSize(9);
        badge.setBadgeMargin(2);
        badge.show();
    }

    //请求实时数据，失败的可能的类别
    public static final int GETREALDATA_ERR_TYPE_NOERROR = 0; // 没错误
    public static final int GETREALDATA_ERR_TYPE_HTTP = 1; // HTTP请求包返回错误
    public static final int GETREALDATA_ERR_TYPE_ERRORCODE = 2; // HTTP返回status=0, 但是errorCode不为0的错误
    public static final int GETREALDATA_ERR_TYPE_DATAERROR = 3; // 最后一个判断returnData验证数据内容时所出现的错误

    /// 请求实时数据，完成后的回调接口
    public interface OnRealDataGotListener {
        /**
         * carRealInfo is non-null only when both codes are 0; carID is always the id that was
         * requested.
         */
        public void onRealDataGot(int carID, int errorMainType,int errorDetailCode, CarRealInfo carRealInfo);
    }

    //请求实时数据的errorDetailCode的定义-- 当errorType==0或3时有效
    public static final int GETREALDATA_DATA_ERR_NOERROR = 0; //没错误：一定会有carID相同的下面的realInfo对象
    public static final int GETREALDATA_DATA_ERR_BLANK = 1; //returnData为null 或者 长度为0.
    public static final int GETREALDATA_DATA_ERR_JSONERROR = 2; //程序捕获到returnData的元素中互相矛盾的值， 譬如有rcvTime但是值为空.
    public static final int GETREALDATA_DATA_ERR_NOPOSITON = 3; //有返回，但是没有坐标. 处理逻辑跟[returnData为null 或者 长度为0]是一样的.


    /// 请求某辆车的实时数据
    /// 成功：      errorMainType==0; errorDetailCode==0;          carRealInfo.carID = <车的carID>
    /// 数据有误：   errorMainType==3; errorDetailCode为数据产生异常の原因; carRealInfo为null
    /// 错误代码：   errorMainType==2; errorDetailCode=服务器端返回的错误代码; carRealInfo为null
    public static void GetRealDataByCarID(final Context ctx, final int nCarID, final OnRealDataGotListener onRealDataGotListener)
    {
        // Checks run in order and the first failure calls the listener and returns: HTTP status,
        // server errorCode, empty returnData, a first element that is not an object, then a
        // missing or null rcvTime. Only the first array element is used, matching the single id
        // getRequest sends. The listener may be null, in which case a good record is still saved.
        Log.d("--", "请求实时数据...");
        ServiceProxy proxy = new ServiceProxy();
        proxy.DoPostAsync(ctx.getString(R.string.api_url), getRequest(ctx,nCarID), new OnServiceResponse() {
            @Override
            public void OnResponse(ServiceResponseContent response) {
                Log.d("--", "准备处理服务器返回的数据...");
                final int responseStatus = response.getResponseStatus();
                if (responseStatus != ServiceResponseContent.STATUS_OK)
                {
                    Log.d("--", "获取实时信息失败.  response.getResponseStatus = " + responseStatus);
                    if (onRealDataGotListener != null)
                        onRealDataGotListener.onRealDataGot(nCarID,GETREALDATA_ERR_TYPE_HTTP, responseStatus, null);
                    return;
                }

                int nErrorCode = response.getErrorCode();
                if (nErrorCode != 0)
                {
                    Log.d("--", "获取实时信息失败.  errorCode = " + nErrorCode);
                    if (onRealDataGotListener != null)
                        onRealDataGotListener.onRealDataGot(nCarID,GETREALDATA_ERR_TYPE_ERRORCODE, nErrorCode, null);
                    return;
                }

                // The cast requires returnData to be a JSONArray.
                JSONArray returnData = (JSONArray)response.getReturnData();

                //returnData只验证是长度是否为0，如果不为0，直接取第1个元素.
                if (returnData == null || returnData.length() == 0)
                {
                    Log.d("--", "获取实时信息失败.  returnData为空或长度为0.");
                    if (onRealDataGotListener != null)
                        onRealDataGotListener.onRealDataGot(nCarID,GETREALDATA_ERR_TYPE_DATAERROR, GETREALDATA_DATA_ERR_BLANK, null);
                    return;
                }

                JSONObject status0 = null;
                try {
                    status0 = returnData.getJSONObject(0);
                } catch (JSONException e) {
                    Log.d("--", "获取实时信息失败, returnData数组的第一个元素不是json对象.");
                    if (onRealDataGotListener != null)
                        onRealDataGotListener.onRealDataGot(nCarID,GETREALDATA_ERR_TYPE_DATAERROR, GETREALDATA_DATA_ERR_JSONERROR, null);
                    return;
                }

                //以rcvTime作为是否有位置数据的判断条件
                if (!status0.has("rcvTime") || status0.isNull("rcvTime"))
                {
                    Log.d("--", "获取实时信息失败,无rcvTime属性，或者属性值为空.");
                    if (onRealDataGotListener != null)
                        onRealDataGotListener.onRealDataGot(nCarID,GETREALDATA_ERR_TYPE_DATAERROR, GETREALDATA_DATA_ERR_JSONERROR, null);
                    return;
                }

                final CarRealInfo carRealInfo = new CarRealInfo(ctx, MainActivity.loginUser.userName);
                // False covers both "no coordinates" and any JSONException, so lon is read again
                // below to tell them apart. Example: lon 0 gives NOPOSITON, and lon 113.9 with
                // "speed" missing gives JSONERROR.
                boolean transResult = JSONObject2Object(status0, carRealInfo);
                if (transResult == false)
                {
                    Log.d("--", "获取实时数据失败, 实时数据json转carRealInfo对象失败.");
                    // A missing, null or zero lon is "no position uploaded", not a JSON error.
                    if (onRealDataGotListener != null)
                        onRealDataGotListener.onRealDataGot(nCarID, GETREALDATA_ERR_TYPE_DATAERROR,
                                status0.optDouble("lon", 0) == 0 ? GETREALDATA_DATA_ERR_NOPOSITON : GETREALDATA_DATA_ERR_JSONERROR, null);
                    return;
                }

                Log.d("--", "保存实时数据到本地数据库" );
                // Only records that parsed fully are stored, and before the listener is called.
                carRealInfo.save();

                if (onRealDataGotListener != null)
                    onRealDataGotListener.onRealDataGot(nCarID,GETREALDATA_ERR_TYPE_NOERROR, GETREALDATA_DATA_ERR_NOERROR, carRealInfo);
            }
        });
    }

    /**
     * Replaced only when a fetch brings a new rcvTime; read by msgHandler to update the position
     * fragment.
     */
    private CarRealInfo mCarRealInfo = null;
    private String mCarNO = "";
    private int mCarID = 0;

    // 请求实时数据时要用到的用户参数
    public static ServiceRequestContent getRequest(Context context, int carID)
    {
        // The body holds the session and a one-element carIDList. The client version is
        // "android_V" plus versionName, for example "android_V2.1", or plain "android" if the
        // package lookup fails.
        String sessionID = MainActivity.loginUser.sessionID;
        JSONArray array = new JSONArray();
        array.put(carID);

        String packageName = context.getPackageName();
        String clientVersion;
        try {
            clientVersion = "android_V" + context.getPackageManager().getPackageInfo(packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            clientVersion = "android";
        }

        HashMap<String,Object> hashMap = new HashMap<>();
        hashMap.put("sessionID", sessionID);
        hashMap.put("carIDList",array);

        return new ServiceRequestContent(clientVersion, "app_GetRealInfoListV3", hashMap);
    }

    // JSONObject 转 实时数据对象
    public static boolean JSONObject2Object(JSONObject jObj, CarRealInfo obj)
    {
        // Fills obj in key order. carID, isOnline, gpsTime, rcvTime, lat, speed, direct, gpsFlag
        // and statusDes are required, so a missing one throws and the method returns false,
        // leaving obj partly filled. isOnline counts as online only when it equals 1.
        try {
            obj.carID = jObj.getInt("carID");
            obj.isOnline = jObj.getInt("isOnline")==1;
            obj.gpsTime = jObj.getString("gpsTime");
            obj.rcvTime = jObj.getString("rcvTime");
            // Returns before lat is read, so a zero or missing lon leaves lon and lat untouched; a
            // lon that is not numeric throws and also returns false.
            if (!jObj.has("lon") || jObj.isNull("lon") || jObj.getDouble("lon") == 0)//没有上传坐标
                return false;
            obj.lon = jObj.getDouble("lon");
            obj.lat = jObj.getDouble("lat");
            // The raw GPS position stays in lon/lat, and the same point converted for Baidu maps
            // goes into bdLon/bdLat.
            LatLng bdPoint = CoordinateConvert_GPS2Baidu(new LatLng(obj.lat, obj.lon));
            obj.bdLon = bdPoint.longitude; obj.bdLat = bdPoint.latitude;
            obj.speed = jObj.getDouble("speed");
            obj.direct = jObj.getInt("direct");
            obj.gpsFlag = jObj.getInt("gpsFlag");
            // isNull is also true for an absent key, so absent and null both give "". Numbers
            // become text, e.g. mileage 12345 gives "12345" and oilNum 12 gives "12.0" through
            // getDouble; temperatures and voltage keep the server's text, so that the "no value"
            // markers 255 and 0 stay "255" and "0" as CarRealInfo tests them.
            obj.mileage = (jObj.isNull("mileage"))? "": "" + jObj.getLong("mileage");
            obj.statusDes = jObj.getString("statusDes");
            obj.oilNum = (jObj.isNull("oilNum"))? "": "" + jObj.getDouble("oilNum");
            obj.TEMP1 = (jObj.isNull("TEMP1"))? "": jObj.getString("TEMP1");
            obj.TEMP2 = (jObj.isNull("TEMP2"))? "": jObj.getString("TEMP2");
            obj.TEMP3 = (jObj.isNull("TEMP3"))? "": jObj.getString("TEMP3");
            obj.TEMP4 = (jObj.isNull("TEMP4"))? "": jObj.getString("TEMP4");
            obj.lastDriveTime = (jObj.isNull("lastDriveTime"))? "": jObj.getString("lastDriveTime");
            // Optional keys: an absent or null batteryVoltage becomes "", and todayMileage becomes
            // 0.
            if (jObj.has("batteryVoltage") && !jObj.isNull("batteryVoltage"))
                obj.batteryVoltage  = jObj.getString("batteryVoltage");
            else
                obj.batteryVoltage = "";
            if (jObj.has("todayMileage") && !jObj.isNull("todayMileage"))
                obj.todayMileage  = jObj.getInt("todayMileage");
            else
                obj.todayMileage = 0;
        } catch (JSONException e) {
            return false;
        }
        return true;
    }

    public static LatLng CoordinateConvert_GPS2Baidu(LatLng geoPoint)
    {
        // A new converter each call, set to read GPS coordinates and return Baidu map coordinates.
        CoordinateConverter converter = new CoordinateConverter();
        converter.from(CoordinateConverter.CoordType.GPS);
        converter.coord(geoPoint);
        return converter.convert();
    }

    /**
     * While paused, header updates stop, but fetching still runs if navigation is active.
     */
    private boolean mActivityPause = false; // 页面是否已暂停
    @Override
    protected void onPause() {
        Log.d("--", "----------pause--------");
        mActivityPause = true;
        super.onPause();
    }

    @Override
    protected void onResume() {
        Log.d("--", "----------resume--------");
        mActivityPause = false;
        super.onResume();
    }

    public void FinishActivity(int fragmentIndexForcetoShow)
    {
        Log.d("--", "---------activity close--------");
        // -1 leaves MainActivity.fragmentIndexForceToShow unchanged; any other value is stored
        // there in the static field for MainActivity to read.
        if (fragmentIndexForcetoShow != -1)
            MainActivity.fragmentIndexForceToShow = fragmentIndexForcetoShow;

        // The thread is stopped here and again in onDestroy; setting the flag twice is harmless.
        stopRefreshThread();
        finish();
    }

    @Override
    public void onBackPressed() {
        FinishActivity(-1);
    }

    // 获取控制指令相关信息
    private void getDeviceCmdInfo(int carID){
        // Every failure removes the control tab's radio button and hides its spacer: HTTP status,
        // errorCode, a missing cmdInfo, an empty array, a missing commNO or isOnline, or a
        // JSONException such as cmdInfo not being an array. Only a full success passes the whole
        // returnData object to fragCtrl.
        ServiceProxy proxy = new ServiceProxy();
        final String serviceURL = getString(R.string.api_url);
        HashMap<String,Object> hashMap = new HashMap<>();
        hashMap.put("sessionID", MainActivity.loginUser.sessionID);
        hashMap.put("carID", carID);
        String packageName = getPackageName();
        String clientVersion;
        try {
            clientVersion = "android_V" + getPackageManager().getPackageInfo(packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            clientVersion = "android";
        }
        ServiceRequestContent request = new ServiceRequestContent(clientVersion, "app_GetCmdInfo", hashMap);
        proxy.DoPostAsync(serviceURL, request, new OnServiceResponse() {
            @Override
            public void OnResponse(ServiceResponseContent response) {
                if (response.getResponseStatus() != ServiceResponseContent.STATUS_OK)
                {
                    // 没有控制指令时，隐藏控制Tab
                    radioGrp.removeView(radioGrp.findViewById(R.id.rb_bottom_ctrl));
                    findViewById(R.id.btn_ctrl_space).setVisibility(View.GONE);
                    return;
                }
                int errorCode = response.getErrorCode();
                if (errorCode != 0)
                {
                    // 没有控制指令时，隐藏控制Tab
                    radioGrp.removeView(radioGrp.findViewById(R.id.rb_bottom_ctrl));
                    findViewById(R.id.btn_ctrl_space).setVisibility(View.GONE);
                    return;
                }
                JSONObject jsonObj = (JSONObject)response.getReturnData();
                if (jsonObj == null || !jsonObj.has("cmdInfo")) {
                    // 没有控制指令时，隐藏控制Tab
                    radioGrp.removeView(radioGrp.findViewById(R.id.rb_bottom_ctrl));
                    findViewById(R.id.btn_ctrl_space).setVisibility(View.GONE);
                    return;
                }
                try {
                    JSONArray array = jsonObj.getJSONArray("cmdInfo");
                    if (array == null || array.length() == 0) {
                        // 没有控制指令时，隐藏控制Tab
                        radioGrp.removeView(radioGrp.findViewById(R.id.rb_bottom_ctrl));
                        findViewById(R.id.btn_ctrl_space).setVisibility(View.GONE);
                    } else if (!jsonObj.has("commNO") || !jsonObj.has("isOnline")){
                        // 没有控制指令时，隐藏控制Tab
                        radioGrp.removeView(radioGrp.findViewById(R.id.rb_bottom_ctrl));
                        findViewById(R.id.btn_ctrl_space).setVisibility(View.GONE);
                    } else {
                        fragCtrl.setCmdInfo(jsonObj);
                    }

                } catch (JSONException e) {
                    radioGrp.removeView(radioGrp.findViewById(R.id.rb_bottom_ctrl));
                    findViewById(R.id.btn_ctrl_space).setVisibility(View.GONE);
                    e.printStackTrace();
                }
            }
        });
    }

    //车牌号变更时，刷新相关内容
    public void SetNewCarNO(String newCarNO){
        // The header text set by msgHandler comes from mCarNO, so updating it keeps later
        // refreshes showing the new plate; the changed Bundle is then given to every fragment
        // again.
        mCarInfo.putString("carNO", newCarNO);
        mCarNO = newCarNO;
        mCarNOTextView.setText(newCarNO);

        fragPosition.setCarInfo(mCarInfo);
        fragCtrl.setCarInfo(mCarInfo);
        fragAlarm.setCarInfo(mCarInfo);
        fragInfo.setCarInfo(mCarInfo);
    }
}
