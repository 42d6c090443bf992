/*
 * Shows the logged-in user's list of followed items (mostly cars) and keeps their real-time data
 * current while the screen is visible. Rows are drawn from local storage: refreshData reloads
 * mInfoList, and the adapter caches each car's details and last fix in the item's tmpData. While
 * visible, a Timer task polls the server for the followed cars, saves what it parses, and posts
 * status codes to msgHandler, which updates the title and, on success, cancels pending address
 * lookups and calls refreshData. onResume starts the timer and a broadcast receiver and onPause
 * stops both, with mPauseRefresh and MainActivity.isHide telling the timer thread when to skip a
 * round. Swiping a car row offers navigation to the car or deletion.
 */
package com.garratec.pocketgps;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.baidu.mapapi.utils.CoordinateConverter;
import com.garratec.http.ServiceProxy;
import com.garratec.http.ServiceRequestContent;
import com.garratec.http.ServiceResponseContent;
import com.garratec.model.AlarmInfo;
import com.garratec.model.CarInfo;
import com.garratec.model.CarRealInfo;
import com.garratec.model.NewInfo;
import com.garratec.widget.BadgeView.BadgeView;
import com.garratec.widget.SwipeMenuListView.SwipeMenu;
import com.garratec.widget.SwipeMenuListView.SwipeMenuCreator;
import com.garratec.widget.SwipeMenuListView.SwipeMenuItem;
import com.garratec.widget.SwipeMenuListView.SwipeMenuListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields such as mTimerInterval and mPauseRefresh are read on the Timer thread and written on the
 * thread that runs the lifecycle methods and msgHandler.
 */
public class FragmentMonitor extends Fragment {
    /**
     * Status codes that the timer task posts to msgHandler; each code selects a title text or
     * action in handleMessage.
     */
    private static final int MSG_BEFORE_REFRESH = 0;        //刷新前
    private static final int MSG_REFRESH_SUCC = 1;          //刷新成功
    private static final int MSG_REFRESH_FAIL_SERVER_DOWN = 2;  //服务器连不上
    private static final int MSG_REFRESH_FAIL_EXCEPTION = 3;    //逻辑出错
    private static final int MSG_REFRESH_CHANGE_INTERVAL = 4;   //变更刷新间隔
    private static final int MSG_REFRESH_CANCEL = 5; //取消刷新

    private SwipeMenuListView mListView = null;
    private NewInfoListAdapter mAdapter = null;
    /**
     * The adapter is built over this same list object, so refreshData and the clear dialog change
     * it in place rather than replacing it, and then notify the adapter.
     */
    private List<NewInfo> mInfoList = new ArrayList<>();
    /**
     * Static, so it is shared by every instance and survives fragment recreation; doLogout sets it
     * back so the next onResume takes the first-display path again.
     */
    private static boolean mIsFirstRefresh = true;
    private TextView mTitle = null;
    /**
     * Set by onPause and cleared by onResume; the timer task reads it and skips the network round
     * while it is true.
     */
    private boolean mPauseRefresh = false;
    /**
     * Held only while a navigation setup is in progress, so that onRequestPermissionsResult has
     * somewhere to forward the permission results; the cancel and quit callbacks drop it.
     */
    private NaviInit mNaviInitObj;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_monitor, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Non-null here because onCreateView always returns the inflated layout.
        View view = getView();

        mTitle = view.findViewById(R.id.txt_monitor_header);

        // create a MenuCreator
        SwipeMenuCreator creator;
        creator = new SwipeMenuCreator() {

            @Override
            public void create(SwipeMenu menu) {
                Context context = getView().getContext();

                // getItemViewType returns the item's infoType, so only rows of view type 0 get
                // menu items and other rows swipe to an empty menu. Items are added in a fixed
                // order, so index 0 is chase and index 1 is delete, matching the switch in
                // DoCarItemMenuClick.
                if (menu.getViewType() == 0) {
                    // create "追车" item

                    SwipeMenuItem item = new SwipeMenuItem(
                            context
                    );
                    // set item background
                    item.setBackground(new ColorDrawable(Color.rgb(0xC9, 0xC9,
                            0xCE)));
                    // set item width
                    item.setWidth(dp2px(100));
                    // set item title
                    item.setTitle("追车");
                    // set item title fontsize
                    item.setTitleSize(18);
                    // set item title font color
                    item.setTitleColor(Color.WHITE);
                    // add to menu
                    menu.addMenuItem(item);

                    // create "删除" item
                    item = new SwipeMenuItem(context);
                    item.setBackground(new ColorDrawable(Color.rgb(0xF9, 0x3F, 0x25)));
                    item.setWidth(dp2px(75));
                    item.setIcon(R.mipmap.delete);
                    menu.addMenuItem(item);
                }
            }

            // Converts dp to pixels, rounding to the nearest pixel by adding 0.5 before
            // truncating; e.g. 75 dp at density 1.5 gives 112.5 + 0.5 = 113 px.
            public int dp2px(float dp) {
                return (int) (dp * getView().getContext().getResources().getDisplayMetrics().density + 0.5f);
            }
        };
        // set creator
        mListView = view.findViewById(R.id.lv_newinfo);
        mListView.setMenuCreator(creator);

        // listener item click event
        mListView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
                                                 // position indexes the adapter's items, and index is
                                                 // the position of the tapped item within the row's
                                                 // menu.
                                                 public void onMenuItemClick(int position, SwipeMenu menu,
                                                                             int index) {
                                                     // getAdapter creates and attaches the adapter on
                                                     // first use.
                                                     NewInfoListAdapter adapter = getAdapter();
                                                     if (adapter != null) {
                                                         NewInfo info = adapter.getItem(position);
                                                         if (info.infoType == NewInfo.INFO_TYPE_CAR) {
                                                             DoCarItemMenuClick(info, index);
                                                         }
                                                     }
                                                 }
                                             }
        );

        // 点击 关注列表项目 事件处理
        mListView.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                        // 点击行时，更新信息的最新时间
                        NewInfo info = (NewInfo) (parent.getAdapter().getItem(pos));
                        info.save();
                        if (info.infoType == NewInfo.INFO_TYPE_CAR) {
                            DoCarItemClick(info);
                        }
                    }
                }
        );

        // The clear button asks for confirmation before wiping every followed entry; the search
        // border and the search text open the same search screen.
        view.findViewById(R.id.txt_text_monitor_clear).setOnClickListener(onClearTextClick);
        view.findViewById(R.id.txt_monitor_search_border).setOnClickListener(onSearchTextClick);
        view.findViewById(R.id.txt_monitor_search_text).setOnClickListener(onSearchTextClick);
    }

    /**
     * Flattens a CarInfo into a Bundle; whatever reads the "carInfo" extra must use the same keys.
     * isCalcMileage is stored as the int 1 or 0 rather than as a boolean.
     */
    public static Bundle carObject2Bundle(CarInfo car) {
        Bundle bundle = new Bundle();
        bundle.putInt("carID", car.sqlCarID);
        bundle.putString("carNO", car.carNO);
        bundle.putString("carType", car.carType);
        bundle.putString("brand", car.brand);
        bundle.putString("color", car.color);
        bundle.putString("linkman", car.linkman);
        bundle.putString("linkmanTel", car.linkmanTel);
        bundle.putString("queryPwd", car.queryPwd);
        bundle.putInt("deviceTypeID", car.deviceTypeID);
        bundle.putString("deviceTypeName", car.deviceTypeName);
        bundle.putString("SIM", car.SIM);
        bundle.putString("SIM2", car.SIM2);
        bundle.putInt("isCalcMileage", car.isCalcMileage ? 1 : 0);
        bundle.putInt("feeStatus", car.feeStatus);
        bundle.putString("runStatus", car.runStatus);
        bundle.putInt("accountStatus", car.accountStatus);
        bundle.putString("feeEndTime", car.feeEndTime);
        bundle.putInt("holdID", car.holdID);
        bundle.putString("holdName", car.holdName);
        return bundle;
    }

    /**
     * Uses the CarInfoBuffer that FillCarInfoListItem stored in tmpData when the row was drawn.
     * The fee check runs first, and the car screen opens only when it passes.
     */
    private void DoCarItemClick(NewInfo info) {
        NewInfoListAdapter.CarInfoBuffer buf = (NewInfoListAdapter.CarInfoBuffer) info.tmpData;
        CarInfo car = buf.car;
        Object[] msgHolder = new Object[1];
        msgHolder[0] = "";
        // msgHolder is a one-element out parameter: the check writes the refusal reason into slot
        // 0, which is then shown after the "设备" prefix.
        if (false == CarInfo.isFeeStatusValidDelay(car.feeStatus, car.accountStatus, car.feeEndTime, msgHolder)) {
            //feeStatus
            String reason = (String) msgHolder[0];
            Toast.makeText(getActivity(), "设备" + reason, Toast.LENGTH_SHORT).show();
            return;
        }

        Intent intent = new Intent(getView().getContext(), CarMonitorActivity.class);
        Bundle bundle = carObject2Bundle(car);
        intent.putExtra("carInfo", bundle);
        intent.putExtra("from", "monitor");
        startActivity(intent);
    }

    /**
     * NaviInit asks for permissions through onNeedPermissions, which calls this fragment's
     * requestPermissions, so the results arrive here and are passed back to it while a navigation
     * setup is still held.
     */
    public void onRequestPermissionsResult(int requestCode,
                                           final String[] permissions, final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions,
                grantResults);

        if (mNaviInitObj != null) {
            mNaviInitObj.onRequestPermissionsResult(requestCode, permissions,
                    grantResults);
        }
    }

    /**
     * menuIndex follows the order in which the SwipeMenuCreator added items: 0 is chase and 1 is
     * delete.
     */
    private void DoCarItemMenuClick(NewInfo info, int menuIndex) {
        NewInfoListAdapter.CarInfoBuffer buf = (NewInfoListAdapter.CarInfoBuffer) info.tmpData;
        CarInfo car = buf.car;
        switch (menuIndex) {
            case 0: {//追车
                Object[] msgHolder = new Object[1];
                msgHolder[0] = "";
                if (false == CarInfo.isFeeStatusValidDelay(car.feeStatus, car.accountStatus, car.feeEndTime, msgHolder)) {
                    String reason = (String) msgHolder[0];
                    Toast.makeText(getActivity(), reason, Toast.LENGTH_SHORT).show();
                    return;
                }
                CarRealInfo realInfo = buf.real;
                // A missing record, or a zero longitude or latitude, is treated as "no fix
                // uploaded yet". The check uses the raw lon/lat, while the navigation target below
                // uses the bdLat/bdLon fields.
                if (realInfo == null || realInfo.lon == 0 || realInfo.lat == 0) {
                    Toast.makeText(getActivity(), "终端尚未上传位置信息.", Toast.LENGTH_SHORT).show();
                    return;
                }
                // A new NaviInit is created for each chase request. The cancel and quit callbacks
                // clear the field so that later permission results are no longer forwarded.
                mNaviInitObj = new NaviInit(getContext(), new NaviInit.OnNaviCallback() {
                    @Override
                    public void onNeedPermissions(String[] permissions, int requestCode) {
                        requestPermissions(permissions, requestCode);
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
                // The target position is set before route preference selection is started.
                mNaviInitObj.SetTargetPos(new LatLng(realInfo.bdLat, realInfo.bdLon));
                mNaviInitObj.SelectRoutePlanPreference();
                }break;
            case 1://删除
                // ArrayAdapter.remove takes the item out of its backing list (mInfoList) and
                // refreshes the view; info.delete() then removes the stored record, so the item
                // does not come back on the next refreshData.
                NewInfoListAdapter adapter = getAdapter();
                if (adapter != null) {
                    adapter.remove(info);
                    info.delete();
                }
                break;
        }
    }

    /**
     * Lazily creates the adapter over mInfoList and attaches it to mListView. It therefore needs
     * onActivityCreated to have run (mListView set) and a live view for the context. Later calls
     * return the same instance.
     */
    private NewInfoListAdapter getAdapter() {
        if (mAdapter != null) {
            return mAdapter;
        }
        mAdapter = new NewInfoListAdapter(getView().getContext(), mInfoList);
        mListView.setAdapter(mAdapter);
        return mAdapter;
    }

    /**
     * Registered in onResume and unregistered in onPause, so broadcasts trigger a reload only
     * while the screen is visible.
     */
    private class NotifyInfoReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A new alarm may add a followed car or change its unread badge.
            refreshData();
        }
    }

    private NotifyInfoReceiver notifyInfoReceiver = null;

    @Override
    public void onResume() {
        super.onResume();

        // Without a logged-in user nothing is started: no reload, no timer and no receiver.
        // onPause copes with this because it null-checks both.
        if (MainActivity.loginUser == null ||
                MainActivity.loginUser.userName == null || MainActivity.loginUser.userName.length() == 0)
            return;

        // Only the first display creates the adapter explicitly; later resumes clear the pause
        // flag so that timer rounds are no longer skipped.
        if (mIsFirstRefresh) {
            //第一次直接刷新界面显示
            mIsFirstRefresh = false;
            getAdapter();
            refreshData();
        } else {
            //之前是隐藏的，现在显示出来了，则开始自动刷新
            mPauseRefresh = false;
            refreshData();
        }

        Log.d("--","[关注界面]开启定时器刷新数据.");
        // Timer(true) runs on a daemon thread. The first run comes after 10 s and then every
        // mTimerInterval seconds, e.g. 30 * 1000 = 30000 ms with the default.
        mTimer = new Timer(true);
        mTimer.schedule(getTimerTask(), 10 * 1000, mTimerInterval * 1000);

        Log.d("--","[关注界面]，注册广播信息接收.");
        notifyInfoReceiver = new NotifyInfoReceiver();
        IntentFilter filter = new IntentFilter();
        // Only this custom action is received, and each broadcast causes a full reload of the
        // list.
        filter.addAction("android.intent.action.GARRATEC_NOTIFY_BROADCAST");
        getContext().registerReceiver(notifyInfoReceiver, filter);
    }

    @Override
    public void onPause() {
        super.onPause();

        mPauseRefresh = true;

        Log.d("--","[关注界面]，停止刷新数据的定时器.");
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }

        Log.d("--","[关注界面]，注销广播信息接收.");
        if (notifyInfoReceiver != null) {
            getContext().unregisterReceiver(notifyInfoReceiver);
            notifyInfoReceiver = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    /**
     * Reloads the followed entries for the current user from local storage into the adapter's list
     * and redraws. The list is cleared before loading, so a null result, an empty result or an
     * exception leaves it empty. Exceptions are only logged and never reach the caller.
     */
    private void refreshData() {
        try {
            if (mInfoList == null) {
                Log.e("--","关注列表数据集mInfoList为null???");
                mInfoList = new ArrayList<NewInfo>();
            } else if (mInfoList.size() > 0) {
                mInfoList.clear();
            }

            // Needs a live view and a logged-in user; it is reached from onResume, from the
            // receiver and from msgHandler.
            List<NewInfo> temp = NewInfo.GetNewInfoList(getView().getContext(), MainActivity.loginUser.userName);
            if (temp == null) {
                Log.e("--","关注列表数据获取失败.返回null?");
            } else if (temp.size() == 0) {
                Log.d("--","获取关注列表,集合中无任何记录。");
            } else {
                mInfoList.addAll(temp);
            }
            NewInfoListAdapter adapter = getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            Log.e("--",Log.getStackTraceString(e));
            Log.e("--","刷新关注列表失败, err:" + e.getMessage());
        }
    }

    /**
     * Static, so it can be called without a fragment instance; the effect appears at the next
     * onResume.
     */
    public static void doLogout() {
        mIsFirstRefresh = true;  //注销后，需要重新刷新
    }

    private ServiceRequestContent mRequest = null;

    /**
     * Builds the app_GetRealInfoListV3 request from the session ID and a JSON array of the
     * followed car IDs; e.g. IDs 12 and 40 give carIDList [12,40]. It returns null when nothing is
     * followed, which the timer task reports as MSG_REFRESH_CANCEL.
     */
    private ServiceRequestContent getRequest() {
        if (mRequest != null) {
            mRequest = null;
        }

        String sessionID = MainActivity.loginUser.sessionID;

        JSONArray jsonArray = new JSONArray();
        List<Integer> idList = NewInfo.GetCarIDListFromNewInfo(getActivity(),MainActivity.loginUser.userName);
        if (idList.size() == 0)
            return null;

        for(Integer id : idList) {
            jsonArray.put(id.intValue());
        }
        String requestName = "";
        String packageName = getActivity().getPackageName();
        try {
            // The request name is "android_V" followed by the installed versionName, or just
            // "android" if the package lookup fails.
            requestName = "android_V" + getActivity().getPackageManager().getPackageInfo(packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            requestName = "android";
        }

        Map<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("sessionID",sessionID);
        parameters.put("carIDList",  jsonArray );

        mRequest = new ServiceRequestContent(requestName,"app_GetRealInfoListV3", parameters);
        return mRequest;
    }

    /**
     * A fresh TimerTask is built for every schedule call because a java.util.TimerTask cannot be
     * scheduled again once it has been scheduled or cancelled; the interval change relies on this.
     */
    private TimerTask getTimerTask() {
        TimerTask task = new TimerTask() {
            public void run() {    // task to run goes here
                // The do/while(false) lets a missing parameter break out and fall through to the
                // normal refresh with the current interval.
                do {
                    if (MainActivity.loginUser != null) {
                        int interval = 0;
                        String name = getString(R.string.user_param_monitor_refresh_interval).toString();
                        Object value = MainActivity.loginUser.GetParams(name);
                        if (value == null) {
                            //找不到，使用缺省值
                            break;
                        } else {
                            interval = Integer.parseInt(value.toString());
                        }

                        // When the user's interval differs, the new value is stored and msgHandler
                        // reschedules the timer. This round returns without fetching, because the
                        // replacement task starts at once with delay 0. E.g. changing 30 to 60
                        // gives a period of 60000 ms, and the new task then sees equal values and
                        // proceeds.
                        if (interval != mTimerInterval) {
                            Log.d("--","变更刷新间隔：" + mTimerInterval + " -> " + interval);
                            mTimerInterval = interval;
                            Message msg = new Message();
                            msg.what = MSG_REFRESH_CHANGE_INTERVAL;
                            msg.arg1 = interval;
                            msg.setTarget(msgHandler);
                            msg.sendToTarget();
                            return;
                        }
                    }
                } while (false);

                // Checked after the interval step, so an interval change is still applied while
                // the screen is hidden, but no network call is made.
                if (mPauseRefresh || MainActivity.isHide) {
                    //界面已经不可视,则不刷新
                    return;
                }

                // Lets the title show the refreshing text before the blocking request.
                notifyRefreshStatus(MSG_BEFORE_REFRESH);

                ServiceProxy sp = new ServiceProxy();
                String apiUrl = getString(R.string.api_url);
                ServiceRequestContent request = getRequest();
                if (request == null) {
                    //没有任何关注
                    notifyRefreshStatus(MSG_REFRESH_CANCEL);
                    return;
                }
                // DoPost runs synchronously on the Timer thread, so the UI thread is not held
                // while waiting.
                ServiceResponseContent response = sp.DoPost(apiUrl, request);

                processResponse(response);
            }

            private void notifyRefreshStatus(int msgID) {
                Message msg = new Message();
                msg.what = msgID;
                msg.setTarget(msgHandler);
                msg.sendToTarget();
            }

            // Classifies the response in order: transport failure gives SERVER_DOWN; a non-zero
            // errorCode, empty data, no parsable element or a failed save gives FAIL_EXCEPTION; a
            // successful save gives SUCC, and msgHandler answers SUCC by reloading the list.
            private void processResponse(ServiceResponseContent response) {
                int reStatus = response.getResponseStatus();
                if (reStatus != ServiceResponseContent.STATUS_OK) {
                    Log.d("--","获取实时信息失败.  response.getResponseStatus = " + reStatus);
                    notifyRefreshStatus(MSG_REFRESH_FAIL_SERVER_DOWN);
                    return;
                }

                int errorCode = response.getErrorCode();
                if (errorCode != 0) {
                    Log.d("--","获取实时信息失败.  errorCode = " + errorCode);
                    notifyRefreshStatus(MSG_REFRESH_FAIL_EXCEPTION);
                    return;
                }

                JSONArray returnData  = (JSONArray)response.getReturnData();
                if (returnData == null || returnData.length() == 0) {
                    notifyRefreshStatus(MSG_REFRESH_FAIL_EXCEPTION);
                    return;
                }

                List<CarRealInfo> modList = new ArrayList<>();

                // Each element is parsed in its own try, so a malformed entry is skipped and the
                // rest of the batch is kept.
                for(int pos=0; pos<returnData.length(); pos++) {
                    try {
                        JSONObject o = returnData.getJSONObject(pos);
                        if (o == null)
                            continue;
                        CarRealInfo info = new CarRealInfo(getActivity(),MainActivity.loginUser.userName);
                        // Entries that JSONObject2Object rejects are dropped without failing the
                        // batch.
                        if (CarMonitorActivity.JSONObject2Object(o, info))
                            modList.add(info);
                    } catch (JSONException e) {
                        continue;
                    }
                }

                if (modList.size() == 0) {
                    notifyRefreshStatus(MSG_REFRESH_FAIL_EXCEPTION);
                    return;
                }

                // Saved data reaches the screen only through the MSG_REFRESH_SUCC path, which
                // calls refreshData on the handler thread.
                if (CarRealInfo.mSave(getActivity(),MainActivity.loginUser.userName,modList)) {
                    notifyRefreshStatus(MSG_REFRESH_SUCC);
                    return;
                }

                notifyRefreshStatus(MSG_REFRESH_FAIL_EXCEPTION);
            }
        };
        return task;
    }

    // 创建 Handler 实例, 并实现 消息处理.
    private Handler msgHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_BEFORE_REFRESH:
                    // Temporary title text; each outcome message below replaces it.
                    mTitle.setText("正在刷新数据...");
                    break;
                case MSG_REFRESH_CANCEL:
                    mTitle.setText(getString(R.string.rg_btn_text_monitor));
                    break;
                case MSG_REFRESH_SUCC:
                    mTitle.setText(getString(R.string.rg_btn_text_monitor));
                    NewInfoListAdapter adapter = getAdapter();
                    // Lookups still in flight are destroyed, and clearing coderMap makes any
                    // callback of theirs return early. Their onGetReverseGeoCodeResult checks
                    // containsKey, so old results cannot write into rows that refreshData is
                    // about to rebuild.
                    if (adapter != null && adapter.coderMap != null) {
                        //存在上一批次未完成的GeoCoder解析，先清空
                        for (NewInfoListAdapter.AddrSearchInfo asi : adapter.coderMap.values()) {
                            asi.gc.destroy();
                        }
                        adapter.coderMap.clear();
                    }
                    refreshData();
                    break;
                case MSG_REFRESH_FAIL_SERVER_DOWN:
                    mTitle.setText("(未连接服务器...)");
                    break;
                case MSG_REFRESH_FAIL_EXCEPTION:
                    mTitle.setText("(服务器忙,准备重试...)");
                    break;
                case MSG_REFRESH_CHANGE_INTERVAL:
                    // After onPause mTimer is null, so no timer is restarted, but mTimerInterval
                    // already holds the new value and the next onResume uses it. The replacement
                    // Timer() is not a daemon thread, unlike the one created in onResume.
                    if (mTimer != null) {
                        mTimer.cancel();
                        mTimer = new Timer();
                        mTimer.schedule(getTimerTask(), 0, mTimerInterval * 1000);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    private Timer mTimer = null;
    /**
     * Refresh period in seconds, 30 by default; the timer task writes it when the user's parameter
     * differs.
     */
    private int mTimerInterval = 30;

    /**
     * Static, so it keeps no fragment reference; it uses the login state through MainActivity and
     * its own context.
     */
    private static class NewInfoListAdapter extends ArrayAdapter<NewInfo> {
        private Context mContext = null;

        /**
         * Reassigned on every getView call, either to a new holder or to the one tagged on the
         * recycled row.
         */
        private ViewHolder holder;

        private static class ViewHolder {
            private static class NewInfoOfCarHolder {
                ImageView imgCarLogo;
                TextView txtCarNO;
                TextView txtRcvTime;
                TextView txtLocation;
                TextView txtSpeed;
                TextView txtDirect;
                TextView txtStatus;
                BadgeView badgeNumber;
                TextView txtMileage;
            }
            NewInfoOfCarHolder carHolder = new NewInfoOfCarHolder();
        }

        public NewInfoListAdapter(Context context, List<NewInfo> infoList) {
            super(context, 0, infoList);
            mContext = context;
        }

        @Override
        public int getItemViewType(int position) {
            // Returns type 0 for positions past the end instead of calling getItem.
            if (position >= getCount()) {
                return 0;
            }

            NewInfo item = getItem(position);
            return item.infoType;
        }

        @Override
        public int getViewTypeCount() {
            // getItemViewType returns infoType, and ListView requires view types in [0,
            // getViewTypeCount()), so infoType values must stay 0 or 1 for row recycling to work.
            return 2;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            NewInfo info = getItem(position);
            // Only INFO_TYPE_CAR rows inflate a layout and fill the car holder here.
            if (convertView == null) {
                this.holder = new ViewHolder();
                if (info.infoType == NewInfo.INFO_TYPE_CAR) {
                    convertView = LayoutInflater.from(getContext()).inflate(R.layout.listview_newinfo_car, parent, false);
                    this.holder.carHolder.imgCarLogo = convertView.findViewById(R.id.img_newinfo_car_logo);
                    this.holder.carHolder.txtCarNO = convertView.findViewById(R.id.txt_newinfo_car_carno);
                    this.holder.carHolder.txtRcvTime = convertView.findViewById(R.id.txt_newinfo_car_rcvtime);
                    this.holder.carHolder.txtLocation = convertView.findViewById(R.id.txt_newinfo_car_location);
                    this.holder.carHolder.txtSpeed = convertView.findViewById(R.id.txt_newinfo_car_speed);
                    this.holder.carHolder.txtMileage = convertView.findViewById(R.id.txt_newinfo_car_mileage);
                    this.holder.carHolder.txtDirect = convertView.findViewById(R.id.txt_newinfo_car_direct);
                    this.holder.carHolder.txtStatus = convertView.findViewById(R.id.txt_newinfo_car_status);
                    // The badge is anchored to the car logo and later shows the count of unread
                    // alarms.
                    BadgeView bv = new BadgeView(convertView.getContext(), this.holder.carHolder.imgCarLogo);
                    bv.setBadgePosition(BadgeView.POSITION_TOP_RIGHT);
                    bv.setTextColor(Color.WHITE);
                    bv.setBadgeBackgroundColor(Color.RED);
                    bv.setTextSize(6.0f);
                    bv.setBadgeMargin(2);
                    this.holder.carHolder.badgeNumber = bv;
                }
                // The holder is stored on the row so that a recycled row can reuse its looked-up
                // views.
                convertView.setTag(this.holder);
            } else {
                this.holder = (ViewHolder) convertView.getTag();
            }

            if (info.infoType == NewInfo.INFO_TYPE_CAR) {
                // A recycled row may have been hidden for a removed car, so visibility is set on
                // every draw, not only when hiding.
                boolean hasData = FillCarInfoListItem(position, info, this.holder.carHolder);
                // 复用的行可能之前被隐藏过
                convertView.setVisibility(hasData ? View.VISIBLE : View.GONE);
            }

            if (convertView == null) {
                Log.e("--","即将返回的convertView为空???");
            }
            return convertView;
        }

        /**
         * Returns false when the car no longer exists. On the first draw of an item it loads the
         * car and its last real-time record by objID (parsed as an int car ID) and caches them in
         * tmpData, so later draws of the same item do not query storage again, apart from the
         * unread-alarm count.
         */
        private boolean FillCarInfoListItem(int position, NewInfo info, ViewHolder.NewInfoOfCarHolder holder) {
            if (info.carBeenRemoved) {
                //已经查明了，这个车已经被删除掉了。。
                return false;
            }
            CarInfoBuffer buf = (CarInfoBuffer) info.tmpData;
            if (buf == null) {
                buf = new CarInfoBuffer();
                List<Integer> carIDList = new ArrayList<Integer>();
                carIDList.add(Integer.parseInt(info.objID));
                List<CarInfo> carList = CarInfo.getCarInfoListByCarIDList(mContext,MainActivity.loginUser.userName,carIDList);
                // Marks the item so that later draws skip the lookup and hide the row straight
                // away.
                if (carList.size() == 0) {
                    info.carBeenRemoved = true;
                    return false;
                }
                buf.car = carList.get(0);
                //这个地方是实时信息的buf,不存在--该实时信息在表格中存不存在,都要得到一个结果--必须得到null or realInfo
                buf.real = new CarRealInfo(mContext,MainActivity.loginUser.userName, Integer.parseInt(info.objID));
                // An empty or null rcvTime means no fix is stored for this car, so real is set to
                // null and the row shows the "not uploaded" state.
                if (buf.real.rcvTime == null || buf.real.rcvTime.length() == 0) {
                    buf.real = null;
                }
                info.tmpData = buf;
            }
            // Tags the location view with this car's buffer; the geocoder callback compares this
            // tag to tell whether the row still shows the same car.
            holder.txtLocation.setTag(buf);

            holder.imgCarLogo.setImageResource(FragmentGroup.getCarImage(buf.car.carType));
            holder.txtCarNO.setText(buf.car.carNO);

            if (buf.real == null) {
                FragmentGroup.ChangeCarImageViewByStatus(holder.imgCarLogo,false,false,0);
                holder.txtRcvTime.setText(null);
                holder.txtLocation.setText("<未上传定位信息>");
                holder.txtSpeed.setVisibility(View.GONE);
                holder.txtMileage.setVisibility(View.GONE);
                holder.txtDirect.setVisibility(View.GONE);
                holder.txtStatus.setVisibility(View.GONE);
            } else {
                boolean isWarning = false;
                // A row counts as warning only when statusDes contains "警"; a null or empty
                // description never does.
                if (buf.real.statusDes != null && buf.real.statusDes.length() > 0) {
                    isWarning = buf.real.statusDes.contains("警");
                }
                FragmentGroup.ChangeCarImageViewByStatus(holder.imgCarLogo,isWarning,buf.real.isOnline,(int)buf.real.speed);
                holder.txtRcvTime.setText(PubFunc.formatHumanTimeV2(buf.real.rcvTime));
                Object[] msgHolder = new Object[1];
                msgHolder[0] = "";
                // Uses isFeeStatusValid, where the click handlers use isFeeStatusValidDelay. An
                // invalid fee status replaces the location with the reason and hides the detail
                // fields.
                if (CarInfo.isFeeStatusValid(buf.car.feeStatus, buf.car.accountStatus,buf.car.feeEndTime, msgHolder) == false) {
                    String reason = (String) msgHolder[0];
                    holder.txtLocation.setText(reason);
                    holder.txtSpeed.setVisibility(View.GONE);
                    holder.txtMileage.setVisibility(View.GONE);
                    holder.txtDirect.setVisibility(View.GONE);
                    holder.txtStatus.setVisibility(View.GONE);
                } else {
                    //只有设备还在费用有效周期内，才显示获取地址
                    holder.txtSpeed.setVisibility(View.VISIBLE);
                    holder.txtMileage.setVisibility(View.VISIBLE);
                    holder.txtDirect.setVisibility(View.VISIBLE);
                    holder.txtStatus.setVisibility(View.VISIBLE);

                    holder.txtSpeed.setText(buf.real.speed + "km/h");

                    // Today's part appears only when todayMileage / 1000 is above zero, and the
                    // total part only when mileage is non-empty; with both they are joined by ";
                    // ", e.g. "[今日]…km; [总]1200km". With neither the text is "0km".
                    boolean hasTotal = buf.real.mileage != null && buf.real.mileage.length() > 0;
                    boolean hasToday = (buf.real.todayMileage / 1000) > 0;
                    String mileage = "";
                    if (hasToday) {
                        mileage = "[今日]" + buf.real.todayMileage / 1000 + "km";
                    }
                    if (hasTotal) {
                        if (mileage.length() > 0) {
                            mileage += "; ";
                        }
                        mileage += "[总]" + buf.real.mileage + "km";
                    }
                    if (mileage.length() == 0) {
                        holder.txtMileage.setText("0km");
                    } else {
                        holder.txtMileage.setText(mileage);
                    }

                    holder.txtDirect.setText(PubFunc.getDirectDescr(buf.real.direct));
                    if (buf.real.statusDes != null) {
                        holder.txtStatus.setText(buf.real.statusDes);
                    } else {
                        holder.txtStatus.setText("");
                    }

                    //解析地址
                    holder.txtLocation.setText("<正在获取地址...>");
                    if (buf.location != null) {
                        holder.txtLocation.setText(buf.location);
                    } else {
                        getLocation(buf,holder.txtLocation,buf.real.lon, buf.real.lat);
                        if (position == 0) {
                            getLocation(buf,holder.txtLocation,buf.real.lon, buf.real.lat);
                        }
                    }
                }
            }

            // Counted from local storage on every draw, so the badge follows alarms being read or
            // added without rebuilding the buffer.
            int alarmCount = AlarmInfo.GetUnreadAlarmInfoCountOfCar(mContext,MainActivity.loginUser.userName,Integer.parseInt(info.objID));
            if (alarmCount <= 0) {
                holder.badgeNumber.hide();
            } else {
                String num = "" + alarmCount;
                holder.badgeNumber.setText(num);
                holder.badgeNumber.show();
            }

            return true;
        }

        /**
         * Per-item cache kept in NewInfo.tmpData: the car record, its last real-time record (null
         * if none), and the resolved address once a lookup finishes.
         */
        private static class CarInfoBuffer {
            CarInfo car = null;
            CarRealInfo real = null;
            String location = null;
        }

        /**
         * Pending reverse-geocode lookups, keyed by their own listener so that a callback can find
         * its entry and detect whether it was cancelled. Entries are removed when a lookup
         * completes or when msgHandler clears the map.
         */
        private Map<OnGetGeoCoderResultListener,AddrSearchInfo> coderMap = new HashMap<>();

        /**
         * Converts the GPS position to Baidu coordinates and starts an asynchronous reverse
         * geocode with a new GeoCoder. The result lands in the buffer, and in the view if the row
         * still shows this car.
         */
        private void getLocation(CarInfoBuffer buf, final TextView tv, double lon, double lat) {
            CoordinateConverter converter = new CoordinateConverter();
            converter.from(CoordinateConverter.CoordType.GPS);
            // LatLng takes latitude first, while this method receives lon before lat, so the
            // arguments are swapped on purpose here.
            LatLng gpsPos = new LatLng(lat,lon);
            converter.coord(gpsPos);
            final LatLng baiduPos = converter.convert();  // 得到百度坐标 GeoPoint

            final GeoCoder gc = GeoCoder.newInstance();
            final OnGetGeoCoderResultListener listener = new OnGetGeoCoderResultListener() {
                public void onGetGeoCodeResult(GeoCodeResult result) {
                }
                public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
                    if (coderMap.containsKey(this) == false) {
                        //假如队列在途中被清空，则可能发生这种情况
                        return;
                    }

                    // The entry exists here because the containsKey check above returned early
                    // otherwise.
                    AddrSearchInfo asi = coderMap.get(this);
                    // A row reused for another car meanwhile is tagged with that car's buffer, so
                    // only this car's cache takes the address.
                    boolean rowShowsCar = asi.tv.getTag() == asi.buf;
                    if (rowShowsCar && (result == null || result.error != SearchResult.ERRORNO.NO_ERROR)) {
                        asi.tv.setText("<无法获取地址...>");
                    }

                    // The address is built from the converted coordinates and the result and is
                    // always cached in the buffer, so a reused row picks it up the next time this
                    // car is drawn.
                    String formateAddr = PubFunc.getAddrDescr(baiduPos.longitude,baiduPos.latitude,result);
                    if (rowShowsCar) {
                        asi.tv.setText(formateAddr);
                    }
                    asi.buf.location = formateAddr;

                    // The GeoCoder is destroyed and the entry removed once handled, so the map
                    // holds only lookups still in flight.
                    asi.gc.destroy();
                    coderMap.remove(this);
                }
            };

            AddrSearchInfo asi = new AddrSearchInfo();
            asi.gc = gc;
            asi.tv = tv;
            asi.buf = buf;
            coderMap.put(listener,asi);

            gc.setOnGetGeoCodeResultListener(listener);
            gc.reverseGeoCode(new ReverseGeoCodeOption().location(baiduPos));
        }

        /**
         * Ties one lookup's GeoCoder to the view it should update and the buffer that caches its
         * address.
         */
        private class AddrSearchInfo {
            public GeoCoder gc;
            public TextView tv;
            public CarInfoBuffer buf;
        }
    }

    /**
     * Both the search border and the search text open the search screen.
     */
    private View.OnClickListener onSearchTextClick =
            new View.OnClickListener()                    {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getView().getContext(), SearchActivity.class);
                    startActivity(intent);
                }
            };

    private View.OnClickListener onClearTextClick =
            new View.OnClickListener()                    {
                @Override
                public void onClick(View v) {
                    // Only the positive button changes anything. It empties the user's stored
                    // followed entries, then the in-memory list, and redraws. Any exception is
                    // swallowed, which can leave storage and the list out of step.
                    AlertDialog.Builder builder = new AlertDialog.Builder(FragmentMonitor.this.getContext());
                    builder.setTitle("请问")
                            .setMessage("确定要清空所有关注信息吗？")
                            .setPositiveButton("确定",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            try {
                                                NewInfo.TruncateTable(getContext(), MainActivity.loginUser.userName);
                                                mInfoList.clear();

                                                NewInfoListAdapter adapter = getAdapter();
                                                if (adapter != null) {
                                                    adapter.notifyDataSetChanged();
                                                }
                                            } catch (Exception e) {
                                            }
                                        }
                                    })
                            .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    builder.create().show();
                }
            };
}
