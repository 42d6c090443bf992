/*
 * Shows the logged-in user's vehicles for one hold as a paged, pull-to-refresh list with three top
 * tabs (all, external power, built-in battery) and per-tab sub tabs; the counts and rows come from
 * local storage through CarInfo. Every load runs in MyLoadDataTask. A full refresh first syncs
 * changed cars from the server into local storage, then reads counts and one page of rows, and
 * onPostExecute writes them into mListData, which the adapter displays. The first time the
 * fragment is shown, doFirstShow picks the root hold, starts a five-minute receive-time thread and
 * loads the list once the first receive-time fetch has finished. Tab, sub-tab, hold and paging
 * state live in fields read by both the main thread and the load tasks, and the static
 * mIsNeedRefresh lets logout or renaming force a reload on the next visibility change.
 */
package com.garratec.pocketgps;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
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

import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;

import com.garratec.http.OnServiceResponse;
import com.garratec.http.ServiceProxy;
import com.garratec.http.ServiceRequestContent;
import com.garratec.http.ServiceResponseContent;
import com.garratec.model.CarInfo;
import com.garratec.model.CarRecvTime;
import com.garratec.model.HoldInfo;
import com.garratec.widget.AutoListView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements AutoListView's refresh and load callbacks, so pulling down calls loadData(0) and
 * reaching the end calls loadData(1). The callbacks are registered only in doFirstShow, together
 * with the adapter.
 */
public class FragmentGroup extends Fragment implements AutoListView.OnRefreshListener, AutoListView.OnLoadListener
{
    /**
     * Rows per page: used as the list view's page size and as the row limit of each query, and
     * added to mNextLoadItemIndex after every load.
     */
    private static final int PACKET_SIZE = 20;
    /**
     * Load code for a tab or sub-tab switch; it must differ from 0 (full refresh) and 1 (next
     * page), the other two codes MyLoadDataTask handles.
     */
    private static final int CHANGE_TAB_REFRESH = 9;
    private AutoListView mListView = null;
    private CarListAdapter mAdapter = null;
    /**
     * Backing list handed to CarListAdapter. An ArrayAdapter works on the list it is given, so
     * clearing or filling this list and then calling notifyDataSetChanged changes what the list
     * shows, and mAdapter.clear() empties this same list.
     */
    private List<Map<String, Object>> mListData = new ArrayList<Map<String, Object>>();
    /**
     * Static so that the static doLogout and doOneCarNOChanged can set it without an instance.
     */
    private static boolean mIsNeedRefresh; // 第一次创建是立即刷新的，以后倒入屏幕上不进行刷新。会在登出和修改界面名称事件里设该参数为true
    /**
     * Becomes true the first time the fragment is shown, so doFirstShow, which creates the adapter
     * and starts the timer thread, runs only once.
     */
    private boolean mIsBind = false;
    /**
     * Shown by every load task in onPreExecute and hidden in each branch of onPostExecute; it
     * cannot be cancelled, so the screen is blocked until the task ends.
     */
    private ProgressDialog mProgress;
    private boolean mIsFirstRefresh = true; // 是否首次刷新数据，首次刷新不用下拉所有车ID列表。

    /**
     * Carries one load's output from the background thread to onPostExecute; how echoes the load
     * code, countList is filled only for a full refresh and subCountList only while a power tab is
     * open, so either may be null.
     */
    private class CarDataResult {
        int how;
        List<Integer> countList; // 所有、外接电源、内置电池的车辆数量
        List<Integer> subCountList; // 子菜单的车辆数量
        List<Map<String, Object>> dataList;
    }

    /**
     * Reset to 0 for codes 0 and 9 and advanced by PACKET_SIZE after each query; e.g. a refresh
     * reads rows 0–19 and leaves 20, then onLoad reads rows 20–39 and leaves 40.
     */
    private int mNextLoadItemIndex = 0; // 下一次需要加载车辆数据出来的起始ID

    private int mCurTabIndex = 0; // 当前大的标签。0=全部车辆，1=外接电源，2=内置电池
    private int mCurSubTabIndex = 0; // 当前分类子标签

    private TextView mGroupHeader = null;
    /**
     * Stays -1 until doFirstShow or a forced refresh reads the root hold; doInBackground compares
     * the selected hold's ID with it to decide whether to query as the root hold.
     */
    private int mRootHoldID = -1; // 根分组ID
    /**
     * Must be set before any load runs, because doInBackground reads its HoldID without a null
     * check.
     */
    private HoldInfo mCurrentHold = null; // 当前选择的分组信息

    /**
     * Whether car queries and counts cover the sub-holds of the selected hold; starts true and is
     * replaced by the "includeSub" extra returned by the hold picker.
     */
    private Boolean mIncludeSub = true;

    /**
     * Opens the hold picker with request code 0, the code onActivityResult checks for, and asks it
     * to offer the include-sub option and to show car counts.
     */
    private View.OnClickListener mOnGroupHeaderClick = new View.OnClickListener()
    {
        public void onClick(View view)
        {
            Intent intent = new Intent(getContext(), HoldSelectActivity.class);

            Bundle bundle = new Bundle();
            bundle.putBoolean("showIncludeSub", true);
            bundle.putBoolean("carCountCheck", true); // 要求分组选择显示车辆数
            intent.putExtras(bundle);

            startActivityForResult(intent, 0);
        }
    };

    /**
     * Opens the monitor screen for a tapped car after screening the row; rows without a carID, or
     * with carID -1, are ignored.
     */
    private AdapterView.OnItemClickListener mOnListItemClick = new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            Map<String, Object> item;
            // The cast assumes every adapter item is one of the row maps built by
            // CarInfo.getCarList.
            item = (Map<String, Object>)parent.getAdapter().getItem(position);

            if (item == null)
            {
                return;
            }

            Object carID = item.get("carID");

            if (carID == null || (int)carID == -1)
            {
                return;
            }

            // A one-slot array used as an out-parameter: isFeeStatusValidDelay writes the status
            // description into desc[0], and the toast shows it when the check fails.
            Object[] desc = {""};

            if (!CarInfo.isFeeStatusValidDelay((int)item.get("feeStatus"), (int)item.get("accountStatus"), (String)item.get("feeEndTime"), desc))
            {
                String str = (String)desc[0];
                Toast.makeText(FragmentGroup.this.getActivity(), "设备" + str, Toast.LENGTH_SHORT).show();
                return;
            }

            Intent intent = new Intent(FragmentGroup.this.getActivity(), CarMonitorActivity.class);
            // Copies each row field into a Bundle under the same key name, so the monitor screen
            // gets the car without reading storage again; the int fields are unboxed from the map
            // values.
            Bundle carInfo = new Bundle();
            carInfo.putInt("carID", (int)item.get("carID"));
            carInfo.putString("carNO", (String)item.get("carNO"));
            carInfo.putString("carType", (String)item.get("carType"));
            carInfo.putString("brand", (String)item.get("brand"));
            carInfo.putString("color", (String)item.get("color"));
            carInfo.putString("linkman", (String)item.get("linkman"));
            carInfo.putString("linkmanTel", (String)item.get("linkmanTel"));
            carInfo.putString("queryPwd", (String)item.get("queryPwd"));
            carInfo.putInt("deviceTypeID", (int)item.get("deviceTypeID"));
            carInfo.putString("deviceTypeName", (String)item.get("deviceTypeName"));
            carInfo.putString("SIM", (String)item.get("SIM"));
            carInfo.putString("SIM2", (String)item.get("SIM2"));
            carInfo.putInt("isCalcMileage", (int)item.get("isCalcMileage"));
            carInfo.putInt("feeStatus", (int)item.get("feeStatus"));
            carInfo.putString("runStatus", (String)item.get("runStatus"));
            carInfo.putInt("accountStatus", (int)item.get("accountStatus"));
            carInfo.putString("feeEndTime", (String)item.get("feeEndTime"));
            carInfo.putInt("holdID", (int)item.get("holdID"));
            carInfo.putString("holdName", (String)item.get("holdName"));

            intent.putExtra("carInfo", carInfo);

            // Tells the monitor screen it was opened from this group list.
            intent.putExtra("from", "group");

            startActivity(intent);
        }
    };

    private Handler handler = new MyHandler(this);

    /**
     * Holds the fragment only through a WeakReference, so a message still queued on this handler
     * does not keep the fragment reachable after it is gone.
     */
    private static class MyHandler extends Handler
    {
        WeakReference<FragmentGroup> mFragmentGroup;

        public MyHandler(FragmentGroup group)
        {
            mFragmentGroup = new WeakReference<FragmentGroup>(group);
        }

        @Override
        public void handleMessage(Message msg)
        {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_group, container, false);
    }

    /**
     * Binds views and click listeners once the view exists; getView() is non-null here because
     * onCreateView has already run. The adapter and the list's refresh and load listeners are
     * attached later, in doFirstShow.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        View view = getView();

        mGroupHeader = (TextView)view.findViewById(R.id.txt_group_header);
        mGroupHeader.setOnClickListener(mOnGroupHeaderClick);

        // Built once and reused by every load task.
        mProgress = new ProgressDialog(view.getContext());
        mProgress.setTitle("请稍后");
        mProgress.setMessage("正在加载车辆数据...");
        mProgress.setCancelable(false); // 不允许用户取消
        mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        setTabClickEvent(); // 绑定三个标签点击事件
        setSubTabClickEvent(); // 绑定分类标签点击事件

        mCurTabIndex = 0;
        mCurSubTabIndex = 0;

        // Highlights the "all" tab and hides both sub-tab rows before any data is loaded.
        setCurrentTabs(mCurTabIndex, mCurSubTabIndex);

        mListView = (AutoListView)view.findViewById(R.id.lv_group_car_list);

        mListView.setPageSize(PACKET_SIZE);

        mListView.setOnItemClickListener(mOnListItemClick);

        // The search border and the search text both open the search screen.
        view.findViewById(R.id.txt_group_search_border).setOnClickListener(onSearchTextClick);
        view.findViewById(R.id.txt_group_search_text).setOnClickListener(onSearchTextClick);

        view.findViewById(R.id.txt_text_group_distribution).setOnClickListener(onDistributionClick); // 绑定车辆分布地图
    }

    /**
     * Handles the hold picker's result: RESULT_OK only logs, and any other result code is taken as
     * the ID of the hold to load through HoldInfo.getHold.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 0)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                Log.d("--", "用户放弃了分组选择.");
            }
            else
            {
                // Reads includeSub from the returned Intent, defaulting to true when the extra is
                // absent.
                mIncludeSub = data.getBooleanExtra("includeSub", true);
                mCurrentHold = HoldInfo.getHold(getContext(), MainActivity.loginUser.userName, resultCode);
                mGroupHeader.setText(mCurrentHold.HoldName);
                // Clears the rows and the paging state before reloading, so rows of the old hold
                // never mix with the new hold's first page; loadData(0) also re-reads the top tab
                // counts.
                mAdapter.clear();
                mAdapter.notifyDataSetChanged();
                mNextLoadItemIndex = 0;
                mListView.setResultSize(PACKET_SIZE);
                loadData(0);
            }
        }
    }

    private View.OnClickListener onSearchTextClick = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            Intent searchIntent = new Intent(getView().getContext(), SearchActivity.class);

            startActivity(searchIntent);
        }
    };

    private View.OnClickListener onDistributionClick = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            Intent intent = new Intent(getActivity(), CarDistributionActivity.class);

            startActivity(intent);
        }
    };

    /**
     * Each tab is clickable on its container, its caption and its count. All three carry the same
     * tab index as their tag, so any of them selects the tab.
     */
    private void setTabClickEvent()
    {
        setTabViewClickEvent(R.id.ll_group_all, 0);
        setTabViewClickEvent(R.id.txt_group_all_caption, 0);
        setTabViewClickEvent(R.id.txt_group_all_count, 0);

        setTabViewClickEvent(R.id.ll_group_external, 1);
        setTabViewClickEvent(R.id.txt_group_external_caption, 1);
        setTabViewClickEvent(R.id.txt_group_external_count, 1);

        setTabViewClickEvent(R.id.ll_group_battery, 2);
        setTabViewClickEvent(R.id.txt_group_battery_caption, 2);
        setTabViewClickEvent(R.id.txt_group_battery_count, 2);
    }

    /**
     * Stores the tab index in the view's tag for mOnTabClickListener; does nothing if there is no
     * fragment view or no view with that ID.
     */
    private void setTabViewClickEvent(int viewID, int index)
    {
        View view = getView();

        if (view == null)
        {
            return;
        }

        View v = view.findViewById(viewID);

        if (v == null)
        {
            return;
        }

        v.setTag(index);
        v.setOnClickListener(mOnTabClickListener);
    }

    /**
     * Switching tabs resets the sub tab to 0, redraws the tabs and reloads with code 9, which
     * restarts paging; a click on the tab already shown is ignored.
     */
    private View.OnClickListener mOnTabClickListener = new View.OnClickListener()
    {
        public void onClick(View view)
        {
            int n = (int)view.getTag();

            if (mCurTabIndex == n)
            {
                return;
            }

            mCurTabIndex = n;
            mCurSubTabIndex = 0;

            setCurrentTabs(mCurTabIndex, mCurSubTabIndex);

            loadData(CHANGE_TAB_REFRESH); // 此处需分比是分组切换，还是标签切换，若是标签切换，只刷新车辆列表，若是分组切换，则标签部分也要重新查询一遍。
        }
    };

    /**
     * Sub tabs are numbered from 0 within each power tab: four for external power and five for
     * battery.
     */
    private void setSubTabClickEvent()
    {
        setSubTabViewClickEvent(R.id.txt_external_all, 1, 0); // 外电
        setSubTabViewClickEvent(R.id.txt_external_1day, 1, 1);
        setSubTabViewClickEvent(R.id.txt_external_3days, 1, 2);
        setSubTabViewClickEvent(R.id.txt_external_7days, 1, 3);

        setSubTabViewClickEvent(R.id.txt_battery_all, 2, 0); // 电量
        setSubTabViewClickEvent(R.id.txt_battery_1day, 2, 1);
        setSubTabViewClickEvent(R.id.txt_battery_2days, 2, 2);
        setSubTabViewClickEvent(R.id.txt_battery_1week, 2, 3);
        setSubTabViewClickEvent(R.id.txt_battery_2weeks, 2, 4);
    }

    private void setSubTabViewClickEvent(int viewID, int tabIndex, int subTabIndex)
    {
        View view = getView();

        if (view == null)
        {
            return;
        }

        View v = view.findViewById(viewID);

        if (v == null)
        {
            return;
        }

        // Packs both indexes into one tag as tabIndex*100+subTabIndex; e.g. battery sub tab 1
        // becomes 201. The listener splits it back with /100 and %100, which works while a sub
        // index stays below 100.
        v.setTag(tabIndex * 100 + subTabIndex);
        v.setOnClickListener(mOnSubTabClickListener);
    }

    private View.OnClickListener mOnSubTabClickListener = new View.OnClickListener()
    {
        public void onClick(View view)
        {
            int n = (int)view.getTag();

            int tabIndex = n / 100;
            int subTabIndex = n % 100;

            // Only the sub index is compared. mCurTabIndex is not changed here, and the tab index
            // decoded from the tag is used only to redraw.
            if (mCurSubTabIndex == subTabIndex)
            {
                return;
            }

            mCurSubTabIndex = subTabIndex;

            setCurrentTabs(tabIndex, mCurSubTabIndex);

            loadData(CHANGE_TAB_REFRESH); // 此处需分比是分组切换，还是标签切换，若是标签切换，只刷新车辆列表，若是分组切换，则标签部分也要重新查询一遍。
        }
    };


    /**
     * 设置当前标签和子标签，此函数并不加载数据，仅设置UI。
     * @param tabIndex 0=全部，1=外接电源，2=内置电池
     * @param subIndex tabIndex=0时不管。
     */
    private void setCurrentTabs(int tabIndex, int subIndex)
    {
        // Needs the fragment's view. All three tab backgrounds are reset to transparent first, so
        // at most one tab ends up highlighted.
        View view = getView();

        view.findViewById(R.id.ll_group_all).setBackgroundColor(0x00000000);
        view.findViewById(R.id.ll_group_external).setBackgroundColor(0x00000000);
        view.findViewById(R.id.ll_group_battery).setBackgroundColor(0x00000000);

        switch (tabIndex)
        {
            case 0: // 全部标签
                view.findViewById(R.id.ll_group_all).setBackgroundColor(0xdddddddd);

                view.findViewById(R.id.ll_external).setVisibility(View.GONE);
                view.findViewById(R.id.ll_battery).setVisibility(View.GONE);
                break;

            case 1: // 外接电源
                view.findViewById(R.id.ll_group_external).setBackgroundColor(0xdddddddd);
                view.findViewById(R.id.ll_external).setVisibility(View.VISIBLE);
                view.findViewById(R.id.ll_battery).setVisibility(View.GONE);

                // The sub-tab backgrounds are cleared before one is highlighted; a subIndex with
                // no matching case leaves none highlighted.
                view.findViewById(R.id.txt_external_all).setBackgroundColor(0x00000000);
                view.findViewById(R.id.txt_external_1day).setBackgroundColor(0x00000000);
                view.findViewById(R.id.txt_external_3days).setBackgroundColor(0x00000000);
                view.findViewById(R.id.txt_external_7days).setBackgroundColor(0x00000000);

                switch (subIndex)
                {
                    case 0:
                        view.findViewById(R.id.txt_external_all).setBackgroundColor(0xbbbbbbbb);
                        break;

                    case 1:
                        view.findViewById(R.id.txt_external_1day).setBackgroundColor(0xbbbbbbbb);
                        break;

                    case 2:
                        view.findViewById(R.id.txt_external_3days).setBackgroundColor(0xbbbbbbbb);
                        break;

                    case 3:
                        view.findViewById(R.id.txt_external_7days).setBackgroundColor(0xbbbbbbbb);
                        break;
                }
                break;

            case 2: // 内置电池
                view.findViewById(R.id.ll_group_battery).setBackgroundColor(0xdddddddd);
                view.findViewById(R.id.ll_external).setVisibility(View.GONE);
                view.findViewById(R.id.ll_battery).setVisibility(View.VISIBLE);

                view.findViewById(R.id.txt_battery_all).setBackgroundColor(0x00000000);
                view.findViewById(R.id.txt_battery_1day).setBackgroundColor(0x00000000);
                view.findViewById(R.id.txt_battery_2days).setBackgroundColor(0x00000000);
                view.findViewById(R.id.txt_battery_1week).setBackgroundColor(0x00000000);
                view.findViewById(R.id.txt_battery_2weeks).setBackgroundColor(0x00000000);

                switch (subIndex)
                {
                    case 0:
                        view.findViewById(R.id.txt_battery_all).setBackgroundColor(0xbbbbbbbb);
                        break;

                    case 1:
                        view.findViewById(R.id.txt_battery_1day).setBackgroundColor(0xbbbbbbbb);
                        break;

                    case 2:
                        view.findViewById(R.id.txt_battery_2days).setBackgroundColor(0xbbbbbbbb);
                        break;

                    case 3:
                        view.findViewById(R.id.txt_battery_1week).setBackgroundColor(0xbbbbbbbb);
                        break;

                    case 4:
                        view.findViewById(R.id.txt_battery_2weeks).setBackgroundColor(0xbbbbbbbb);
                        break;
                }

                break;
        }
    }

    /**
     * Maps a car type name to its list icon. Unknown types and "其他车辆" fall back to the car icon,
     * and carType must be non-null because equals is called on it.
     */
    public static int getCarImage(String carType) {
        if (carType.equals("小车")) {
            return R.mipmap.car;
        } else if (carType.equals("货车")) {
            return R.mipmap.truck;
        } else if (carType.equals("客车")) {
            return R.mipmap.bus;
        } else if (carType.equals("个人定位器")) {
            return R.mipmap.mobile;
        } else if (carType.equals("其他车辆")) {
            return R.mipmap.car;
        } else if (carType.equals("工程车")) {
            return R.mipmap.machinecar;
        } else if (carType.equals("摩托车")) {
            return R.mipmap.motor;
        }else if (carType.equals("电动车")) {
            return R.mipmap.bisycle;
        }else if (carType.equals("危运车")) {
            return R.mipmap.dangercar;
        }
        return R.mipmap.car;
    }

    /**
     * Like the one-argument version, but picks one of eight heading images; "个人定位器" has a single
     * image whatever the direction.
     */
    public static int getCarImage(String carType, int direction)
    {
        // Brought into 0..359, so a negative direction counts back from 360: -30 becomes 330.
        direction = (direction % 360 + 360) % 360;

        // Splits the circle into eight 45-degree sectors centred on 0, 45, 90 and so on; adding 22
        // before dividing rounds to the nearest sector, and 338..359 wraps round to sector 0.
        // Example: 90 → 112 / 45 = 2, 23 → 45 / 45 = 1, 22 → 44 / 45 = 0, 350 → 372 / 45 % 8 = 0.
        int dir = (direction + 22) / 45 % 8;

        // Types are checked in the same order as the one-argument version; "其他车辆" reuses the car
        // heading images, and an unmatched type gets the plain car icon.
        if (carType.equals("小车"))
        {
            switch (dir)
            {
                case 0:
                    return R.mipmap.car_0;

                case 1:
                    return R.mipmap.car_1;

                case 2:
                    return R.mipmap.car_2;

                case 3:
                    return R.mipmap.car_3;

                case 4:
                    return R.mipmap.car_4;

                case 5:
                    return R.mipmap.car_5;

                case 6:
                    return R.mipmap.car_6;

                case 7:
                    return R.mipmap.car_7;
            }

            return R.mipmap.car;
        }
        else if (carType.equals("货车"))
        {
            switch (dir)
            {
                case 0:
                    return R.mipmap.truck_0;

                case 1:
                    return R.mipmap.truck_1;

                case 2:
                    return R.mipmap.truck_2;

                case 3:
                    return R.mipmap.truck_3;

                case 4:
                    return R.mipmap.truck_4;

                case 5:
                    return R.mipmap.truck_5;

                case 6:
                    return R.mipmap.truck_6;

                case 7:
                    return R.mipmap.truck_7;
            }

            return R.mipmap.truck;
        }
        else if (carType.equals("客车"))
        {
            switch (dir)
            {
                case 0:
                    return R.mipmap.bus_0;

                case 1:
                    return R.mipmap.bus_1;

                case 2:
                    return R.mipmap.bus_2;

                case 3:
                    return R.mipmap.bus_3;

                case 4:
                    return R.mipmap.bus_4;

                case 5:
                    return R.mipmap.bus_5;

                case 6:
                    return R.mipmap.bus_6;

                case 7:
                    return R.mipmap.bus_7;
            }

            return R.mipmap.bus;
        }
        else if (carType.equals("个人定位器"))
        {
            return R.mipmap.mobile;
        } else if (carType.equals("其他车辆"))
        {
            switch (dir)
            {
                case 0:
                    return R.mipmap.car_0;

                case 1:
                    return R.mipmap.car_1;

                case 2:
                    return R.mipmap.car_2;

                case 3:
                    return R.mipmap.car_3;

                case 4:
                    return R.mipmap.car_4;

                case 5:
                    return R.mipmap.car_5;

                case 6:
                    return R.mipmap.car_6;

                case 7:
                    return R.mipmap.car_7;
            }

            return R.mipmap.car;
        } else if (carType.equals("工程车"))
        {
            switch (dir)
            {
                case 0:
                    return R.mipmap.machinecar_0;

                case 1:
                    return R.mipmap.machinecar_1;

                case 2:
                    return R.mipmap.machinecar_2;

                case 3:
                    return R.mipmap.machinecar_3;

                case 4:
                    return R.mipmap.machinecar_4;

                case 5:
                    return R.mipmap.machinecar_5;

                case 6:
                    return R.mipmap.machinecar_6;

                case 7:
                    return R.mipmap.machinecar_7;
            }

            return R.mipmap.machinecar;
        } else if (carType.equals("摩托车"))
        {
            switch (dir)
            {
                case 0:
                    return R.mipmap.motor_0;

                case 1:
                    return R.mipmap.motor_1;

                case 2:
                    return R.mipmap.motor_2;

                case 3:
                    return R.mipmap.motor_3;

                case 4:
                    return R.mipmap.motor_4;

                case 5:
                    return R.mipmap.motor_5;

                case 6:
                    return R.mipmap.motor_6;

                case 7:
                    return R.mipmap.motor_7;
            }

            return R.mipmap.motor;
        } else if (carType.equals("电动车"))
        {
            switch (dir)
            {
                case 0:
                    return R.mipmap.bisycle_0;

                case 1:
                    return R.mipmap.bisycle_1;

                case 2:
                    return R.mipmap.bisycle_2;

                case 3:
                    return R.mipmap.bisycle_3;

                case 4:
                    return R.mipmap.bisycle_4;

                case 5:
                    return R.mipmap.bisycle_5;

                case 6:
                    return R.mipmap.bisycle_6;

                case 7:
                    return R.mipmap.bisycle_7;
            }

            return R.mipmap.bisycle;
        } else if (carType.equals("危运车"))
        {
            switch (dir)
            {
                case 0:
                    return R.mipmap.dangercar_0;

                case 1:
                    return R.mipmap.dangercar_1;

                case 2:
                    return R.mipmap.dangercar_2;

                case 3:
                    return R.mipmap.dangercar_3;

                case 4:
                    return R.mipmap.dangercar_4;

                case 5:
                    return R.mipmap.dangercar_5;

                case 6:
                    return R.mipmap.dangercar_6;

                case 7:
                    return R.mipmap.dangercar_7;
            }

            return R.mipmap.dangercar;
        }

        return R.mipmap.car;
    }

    /**
     * Caches a row's child views in the row's tag, so a recycled row skips the findViewById
     * lookups.
     */
    static class ViewHolder
    {
        TextView text;
        TextView fee;
        ImageView img;
        TextView holdName;
    }

    /**
     * Renders one car row: the car number, a type icon that turns gray when the car is offline,
     * the hold name or last receive time, and the fee status text. SetFragment must be called
     * before the first row is drawn, because getView reads the fragment's tab fields.
     */
    private static class CarListAdapter extends ArrayAdapter<Map<String, Object>> {
        private ViewHolder holder;
        private FragmentGroup mGroup;

        CarListAdapter(Context context, List<Map<String, Object>> objects) {
            super(context, 0, objects);
        }

        void SetFragment(FragmentGroup group){
            mGroup=group;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                holder = new ViewHolder();

                // Inflated with a null parent, so the layout attributes of the XML root are not
                // applied against the list.
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.listview_carlist_content, null);

                holder.text = (TextView) convertView.findViewById(R.id.txt_car_list_car_no);
                holder.img = (ImageView) convertView.findViewById(R.id.img_list_car);
                holder.holdName = (TextView) convertView.findViewById(R.id.txt_car_list_hold_name);
                holder.fee = (TextView) convertView.findViewById(R.id.txt_car_list_fee);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            Map<String, Object> data = getItem(position);

            String carNO = (String) data.get("carNO");
            holder.text.setText(carNO);

            Object dt = data.get("recvTime");
            boolean isOnline = false;

            // A car counts as online when its last receive time is under ten minutes old; e.g. a
            // car received 9 minutes ago gives 540000 ms < 600000 and keeps a colored icon. A
            // missing recvTime counts as offline.
            if (dt != null) {
                Date recvTime = (Date) dt;
                Date now = new Date();
                long t = now.getTime() - recvTime.getTime();

                if (t < 10 * 60 * 1000) // 10分钟
                {
                    isOnline = true;
                }
            }

            int carImage;
            carImage = getCarImage((String) data.get("carType"));
            holder.img.setImageResource(carImage);

            // The filter is set on every bind because rows are recycled; otherwise an online car
            // could inherit the gray filter of a row last used for an offline car.
            if (isOnline) {
                holder.img.setColorFilter(null);
            } else {
                ColorMatrix cm = new ColorMatrix();
                cm.setSaturation(0);
                ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
                holder.img.setColorFilter(f);
            }

            // On a non-zero sub tab of a power tab, getData orders the rows by recvTime, so the
            // hold-name field shows the formatted receive time instead.
            if (mGroup.mCurTabIndex != 0 && mGroup.mCurSubTabIndex != 0) {
                holder.holdName.setText(PubFunc.formatHumanTimeV3((Date) data.get("recvTime")));
            } else {
                holder.holdName.setText((String) data.get("holdName"));
            }

            changeTextPosition();

            Object[] feeDesc = {""};

            // Fee text appears only when the fee check fails, and is cleared otherwise so a
            // recycled row does not keep old text.
            if (!CarInfo.isFeeStatusValidDelay((int) data.get("feeStatus"), (int) data.get("accountStatus"), (String) data.get("feeEndTime"), feeDesc)) {
                String obj = (String) feeDesc[0];
                holder.fee.setText(obj);
            } else {
                holder.fee.setText("");
            }

            return convertView;
        }

        private void changeTextPosition() {
        }


    }

    /**
     * Tints a car image by state, with priority alarm, then offline, then speed: alarm is red,
     * offline is gray, a speed below 5 is blue and any other speed green. Example: an online car
     * at speed 3 with no alarm gets the blue matrix.
     */
    public static void ChangeCarImageViewByStatus(ImageView imgView, boolean isAlarm, boolean isOnline, int Speed)
    {
        float[] colorMatrix = null;

        if (isAlarm) {
            // 红色
            colorMatrix = getColorMatrix(0xFFFF0000, 0x3F);
        } else if (!isOnline) {
            // 灰色
            colorMatrix = getColorMatrix(0xFFFFFFFF, 0x00);
        } else if (Speed<5){
            colorMatrix = getColorMatrix(Color.parseColor("#005AB5"), 0x3F);
        }else {
            colorMatrix = getColorMatrix(0xFF00FF00, 0x3F);
        }

        // The 20 floats form Android's 4x5 ColorMatrix in row order (red, green, blue, alpha),
        // each row holding four multipliers and an added offset.
        ColorMatrix cm = new ColorMatrix(colorMatrix);
        imgView.setColorFilter(new ColorMatrixColorFilter(cm));
    }

    /**
     * Returns a mutated wrapper, so the alpha of 50 (out of 255) and the multiply tint do not
     * change other users of the drawable's shared state.
     */
    private static Drawable tintDrawable(Drawable drawable, ColorStateList colors) {
        Drawable wrapped = DrawableCompat.wrap(drawable).mutate();
        wrapped.setAlpha(50);
        DrawableCompat.setTintList(wrapped, colors);
        DrawableCompat.setTintMode(wrapped, PorterDuff.Mode.MULTIPLY);
        return wrapped;
    }


    /**
     * Builds a matrix that turns each pixel into a weighted gray level and scales that level by
     * the target color's channels. Example: white with alpha 0 gives three identical rows, a plain
     * grayscale; red 0xFFFF0000 with 0x3F gives red = gray level + 63 and green = blue = 63.
     */
    private static float[] getColorMatrix(int color, int alpha) {

        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);

        float normalise = 1.0f / 255.0f;

        float r_ = r * normalise;
        float g_ = g * normalise;
        float b_ = b * normalise;

        float hr = 0.3086f;
        float hg = 0.6094f;
        float hb = 0.0820f;
        // The alpha argument becomes an offset added to each color channel, not an opacity;
        // ret[18] = 1 passes the source alpha through unchanged.
        float alpha_ = alpha;

        float[] ret = new float[20];
        ret[0] = r_ * hr;
        ret[1] = r_ * hg;
        ret[2] = r_ * hb;
        ret[3] = 0;
        ret[4] = alpha_;
        ret[5] = g_ * hr;
        ret[6] = g_ * hg;
        ret[7] = g_ * hb;
        ret[8] = 0;
        ret[9] = alpha_;
        ret[10] = b_ * hr;
        ret[11] = b_ * hg;
        ret[12] = b_ * hb;
        ret[13] = 0;
        ret[14] = alpha_;
        ret[15] = 0;
        ret[16] = 0;
        ret[17] = 0;
        ret[18] = 1;
        ret[19] = 0;

        return ret;

    }

    /**
     * Sets the static flag, so the next onHiddenChanged reloads the list from the root hold.
     */
    public static void doLogout() {
        mIsNeedRefresh = true;
    }

    /**
     * Sets the same flag, so the next visibility change rebuilds the list and shows the changed
     * car numbers.
     */
    public static void doOneCarNOChanged() {
        mIsNeedRefresh = true;
    }

    /**
     * The first time the fragment becomes visible it binds the list and starts loading. A pending
     * mIsNeedRefresh then resets to the root hold and reloads, but doFirstShow clears that flag,
     * so both never load in the same call. The flag is checked whether the fragment is being
     * hidden or shown.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {

        if (!hidden && !mIsBind) {
            mIsBind = true;
            doFirstShow();
        }

        if (mIsNeedRefresh) // 当车辆名称更新后要更新数据
        {
            mIsNeedRefresh = false;

            // Needs mAdapter, which exists only after doFirstShow has run.
            mAdapter.clear();
            mAdapter.notifyDataSetChanged();
            mListView.setResultSize(PACKET_SIZE);

            // A forced refresh always returns to the root hold and drops any hold chosen in the
            // picker, while mIncludeSub keeps its last value.
            mCurrentHold = HoldInfo.getRootHold(getContext(), MainActivity.loginUser.userName);
            mRootHoldID = mCurrentHold.HoldID;
            mGroupHeader.setText(mCurrentHold.HoldName);

            loadData(0);
        }

        super.onHiddenChanged(hidden);
    }

    /**
     * Set again on every resume; a fetch skipped while paused is not made up, and the next one
     * happens at the thread's next five-minute wake-up.
     */
    @Override
    public void onResume() {
        super.onResume();

        mKeepRefreshRecvTime = true;
    }

    @Override
    public void onPause() {
        super.onPause();

        mKeepRefreshRecvTime = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The thread exists only after the first show, so a fragment destroyed before being shown
        // has nothing to interrupt.
        if (mRefreshRecvTimeThread != null) {
            mRefreshRecvTimeThread.interrupt();
        }
    }

    /**
     * Does the one-time setup in this order: root hold and header, timer thread, adapter linked to
     * this fragment, list listeners, then a receive-time fetch. The listener calls initData on
     * every outcome, so the first list load waits until receive times have been saved or the fetch
     * has failed.
     */
    private void doFirstShow() {
        Log.d("--", "enter doFirstShow...");

        mCurrentHold = HoldInfo.getRootHold(getContext(), MainActivity.loginUser.userName);
        mRootHoldID = mCurrentHold.HoldID;
        mGroupHeader.setText(mCurrentHold.HoldName);

        startRefreshRecvTime(); // 启动定时刷新数据

        mAdapter = new CarListAdapter(getView().getContext(), mListData);
        mAdapter.SetFragment(this);
        mListView.setAdapter(mAdapter);

        mListView.setOnRefreshListener(this);
        mListView.setOnLoadListener(this);

        // Clears any pending forced refresh, so onHiddenChanged does not reload again right after
        // this setup.
        mIsNeedRefresh = false;

        doRefreshRecvTime(new OnRefreshRecvTimeListener() {
            @Override
            public void OnStatusError(int status) {
                initData();
            }

            @Override
            public void OnError(int errorCode) {
                initData();
            }

            @Override
            public void OnJsonError(ServiceResponseContent rspData) {
                initData();
            }

            @Override
            public void OnGetRefreshMap(Map<Integer, Long> map) {
                Log.d("--","Enter OnGetRefreshMap...");
                initData();
                Log.d("--","Leave OnGetRefreshMap.");
            }
        });

        Log.d("--", "leave doFirstShow.");
    }

    /**
     * Starts the first full refresh; mIsFirstRefresh is still true at that point, so this load
     * skips the server sync.
     */
    private void initData() {
        loadData(0);
    }

    /**
     * Tasks started with execute run one at a time on AsyncTask's serial executor, so each load
     * starts only after the previous task, including any SaveRecvTimeTask, has finished.
     */
    private void loadData(int how) {
        Log.d("--", "Enter loadData");
        (new MyLoadDataTask()).execute(how);
        Log.d("--", "Leave loadData");
    }

    /**
     * Runs the queries off the main thread and applies the results in onPostExecute; how is 0 for
     * a full refresh, 1 for the next page and CHANGE_TAB_REFRESH for a tab switch.
     */
    private class MyLoadDataTask extends AsyncTask<Integer, Void, CarDataResult> {
        /**
         * Returns an empty list when no user is logged in; otherwise queries with the tab, sub tab
         * and mIncludeSub values current at the moment the query runs.
         */
        private List<Map<String, Object>> getData(int how, boolean rootHold, int holdID, boolean includeSub, int startIndex, int rowLimit) {
            if (MainActivity.loginUser == null || MainActivity.loginUser.userName == null) {
                return new ArrayList<Map<String, Object>>();
            }

            String orderBy = "holdID, carNO";

            // A non-zero sub tab on a power tab sorts by receive time, which matches the time each
            // such row shows instead of its hold name.
            if (mCurTabIndex != 0 && mCurSubTabIndex != 0) {
                orderBy = "recvTime";
            }

            return CarInfo.getCarList(getContext(), MainActivity.loginUser.userName, mCurTabIndex, mCurSubTabIndex, orderBy, rootHold, holdID, mIncludeSub, startIndex, rowLimit);
        }

        /**
         * Shows the spinner on the main thread before the query starts.
         */
        protected void onPreExecute() {
            super.onPreExecute();
            mProgress.show();
        }

        @Override
        protected CarDataResult doInBackground(Integer... params) {
            int how = params[0];


            // The server sync runs for every full refresh (how 0), whatever page the list had
            // reached. The very first such call skips it and only clears mIsFirstRefresh.
            if (how == 0) {
                if (mIsFirstRefresh) // 首次刷新不用下拉车辆列表，android版第一次刷新是拉取车辆列表了。
                {
                    mIsFirstRefresh = false;
                }
                else
                {
                    SyncDataFromServer(); // 若是全局刷新就把数据先从服务器同步到本地。
                }
            }

            // The selected hold is read on the background thread; when its ID equals the root
            // hold's ID, the queries run as root.
            int holdID = mCurrentHold.HoldID;
            boolean isRootHold = false;

            if (holdID == mRootHoldID) {
                isRootHold = true;
            }

            List<Integer> countList = null;
            List<Integer> subCountList = null;

            // Top tab counts are queried only on a full refresh; paging and tab switches keep the
            // counts already shown.
            if (how == 0) {
                countList = CarInfo.getCountList(getContext(), MainActivity.loginUser.userName, isRootHold, holdID, mIncludeSub);
            }

            // Sub-tab counts are queried again on every load while a power tab is open, including
            // next-page loads.
            if (mCurTabIndex > 0) {
                subCountList = CarInfo.getSubCountList(getContext(), MainActivity.loginUser.userName, mCurTabIndex, isRootHold, holdID, mIncludeSub);
            }

            // Codes 0 and 9 restart at the first row; code 1 continues from where the last load
            // stopped.
            if (how == 0 || how == CHANGE_TAB_REFRESH) {
                mNextLoadItemIndex = 0;
            }

            Log.d("--", "开始加载车辆数据...");
            List<Map<String, Object>> list = getData(how, isRootHold, holdID, mIncludeSub, mNextLoadItemIndex, PACKET_SIZE);
            Log.d("--", "加载车辆数据完成...");
            // Advances by a full page whatever the query returned; e.g. a last page of 7 rows
            // still moves the index on by 20.
            mNextLoadItemIndex += PACKET_SIZE;

            CarDataResult result = new CarDataResult();
            result.how = how;
            result.countList = countList;
            result.subCountList = subCountList;
            result.dataList = list;

            return result;
        }

        /**
         * Returns null once the fragment has lost its view, and each caller then skips that
         * counter.
         */
        private TextView getCountView(int id) {
            View view = getView();

            if (view == null) {
                return null;
            }

            return (TextView) view.findViewById(id);
        }

        protected void onPostExecute(CarDataResult result) {
            super.onPostExecute(result);

            // Large Tabs
            if (result.countList != null && result.countList.size() == 3) {
                // The counts are applied only when all three are present, in the order all,
                // external power, battery.
                TextView tv;

                tv = getCountView(R.id.txt_group_all_count);

                if (tv != null) {
                    tv.setText(String.format("(%d)", result.countList.get(0)));
                }

                tv = getCountView(R.id.txt_group_external_count);

                if (tv != null) {
                    tv.setText(String.format("(%d)", result.countList.get(1)));
                }

                tv = getCountView(R.id.txt_group_battery_count);

                if (tv != null) {
                    tv.setText(String.format("(%d)", result.countList.get(2)));
                }
            }

            // Sub Tabs
            if (mCurTabIndex > 0 && result.subCountList != null) {
                // The sub-count list is read by position and must hold at least four values for
                // the external tab and five for the battery tab, in sub-tab order.
                TextView tv;

                switch (mCurTabIndex) {
                    case 1: // External
                        tv = getCountView(R.id.txt_external_all);

                        if (tv != null) {
                            tv.setText(String.format("正常\n(%d)", result.subCountList.get(0)));
                        }

                        tv = getCountView(R.id.txt_external_1day);

                        if (tv != null) {
                            tv.setText(String.format("离线1天\n(%d)", result.subCountList.get(1)));
                        }

                        tv = getCountView(R.id.txt_external_3days);

                        if (tv != null) {
                            tv.setText(String.format("离线3天\n(%d)", result.subCountList.get(2)));
                        }

                        tv = getCountView(R.id.txt_external_7days);

                        if (tv != null) {
                            tv.setText(String.format("离线7天\n(%d)", result.subCountList.get(3)));
                        }
                        break;

                    case 2: // Battery
                        tv = getCountView(R.id.txt_battery_all);

                        if (tv != null) {
                            tv.setText(String.format("正常\n(%d)", result.subCountList.get(0)));
                        }

                        tv = getCountView(R.id.txt_battery_1day);

                        if (tv != null) {
                            tv.setText(String.format("1天未传\n(%d)", result.subCountList.get(1)));
                        }

                        tv = getCountView(R.id.txt_battery_2days);

                        if (tv != null) {
                            tv.setText(String.format("2天未传\n(%d)", result.subCountList.get(2)));
                        }

                        tv = getCountView(R.id.txt_battery_1week);

                        if (tv != null) {
                            tv.setText(String.format("1周未传\n(%d)", result.subCountList.get(3)));
                        }

                        tv = getCountView(R.id.txt_battery_2weeks);

                        if (tv != null) {
                            tv.setText(String.format("2周未传\n(%d)", result.subCountList.get(4)));
                        }
                        break;
                }
            }

            List<Map<String, Object>> list = result.dataList;

            // Codes 0 and 9 replace the rows and end the pull-to-refresh; code 1 appends and ends
            // the load-more. setResultSize gets the number of rows just returned, and any other
            // code only hides the spinner.
            switch (result.how) {
                case 0: // 刷新到头部
                case CHANGE_TAB_REFRESH: // 标签切换
                    mListView.onRefreshComplete();
                    mListView.setResultSize(list.size());
                    mListData.clear();
                    mListData.addAll(list);
                    mAdapter.notifyDataSetChanged();
                    mProgress.hide();
                    break;

                case 1: // 加载
                    mListView.onLoadComplete();
                    mListView.setResultSize(list.size());
                    mListData.addAll(list);
                    mAdapter.notifyDataSetChanged();
                    mProgress.hide();
                    break;

                default:
                    mProgress.hide();
            }
        }
    }

    /**
     * Called by AutoListView when more rows are wanted; loads the next page starting at
     * mNextLoadItemIndex.
     */
    @Override
    public void onLoad() {
        loadData(1);
    }

    /**
     * A pull-down refresh is a full reload: it syncs from the server, re-reads the counts and
     * restarts at row 0.
     */
    @Override
    public void onRefresh() {
        loadData(0);
    }

    /**
     * Runs on the load task's background thread. It removes local cars missing from the server's
     * full ID list, then downloads and saves details for cars changed since lastSyncCarTime.
     * lastSyncCarTime moves to now only when the changed list is empty or every packet was saved;
     * any failed request or bad JSON returns early and leaves it, so the next refresh asks again
     * from the same time.
     */
    private void SyncDataFromServer()
    {
        Log.d("--", "下拉刷新，刷新增量数据...");

        ServiceProxy svc = new ServiceProxy();
        String apiUrl = getString(R.string.api_url);
        String packageName = getActivity().getPackageName();

        String ClientVersion;

        try {
            PackageInfo info = getActivity().getPackageManager().getPackageInfo(packageName, 0);
            // The client version sent with requests is "android_V" plus the app's version name, or
            // just "android" when the package info cannot be read.
            ClientVersion = "android_V" + info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            ClientVersion = "android";
        }

        String sessionID = MainActivity.loginUser.sessionID;
        String userName = MainActivity.loginUser.userName;
        Context context = getView().getContext();

        Log.d("--", "重新获取用户所有目标ID列表，用于找出本地有那些目标需要删除...");
        Object[] jsonArrayCarIDList = {null};

        if (!LoadingActivity.getCarIDList(svc, apiUrl, ClientVersion, sessionID, jsonArrayCarIDList))
        {
            return;
        }

        JSONArray carIDList = (JSONArray)jsonArrayCarIDList[0];

        // An empty full ID list ends the sync before anything is removed locally.
        if (carIDList == null || carIDList.length() == 0)
        {
            return;
        }

        Log.d("--", "当前总数量：" + carIDList.length() + ",  开始删除已经不存在的目标...");
        CarInfo.removeCarOutOfList(context, userName, carIDList);
        Log.d("--", "获取自上次更新以来，又有变动的目标ID列表");
        JSONArray changedCarIDList = LoadingActivity.getChangedCarIDList(svc, apiUrl, ClientVersion, sessionID, MainActivity.loginUser.lastSyncCarTime);

        // A failed request returns null and leaves lastSyncCarTime as it was.
        if (changedCarIDList == null)
        {
            return;
        }

        // An empty changed list still counts as a finished sync, so the sync time is moved forward
        // and saved.
        if (changedCarIDList.length() <= 0)
        {
            MainActivity.loginUser.lastSyncCarTime = new Date();
            MainActivity.loginUser.save();

            return;
        }

        int carIDNumber = changedCarIDList.length();

        if (carIDNumber == 0)
        {
            MainActivity.loginUser.lastSyncCarTime = new Date();
            MainActivity.loginUser.save();
            return;
        }

        // 每包最多请求2000个目标
        int packetCount = (carIDNumber / 2000);

        // Rounds the packet count up: 4500 changed IDs give 4500/2000 = 2 full packets plus 1 for
        // the 500 left over, so 3 packets covering indexes 0–1999, 2000–3999 and 4000–4499.
        if (carIDNumber % 2000 != 0)
        {
            packetCount++;
        }

        for (int packetIndex = 0; packetIndex < packetCount; packetIndex++)
        {
            JSONArray packetCarIDList = new JSONArray();

            for (int carIndex = 0; carIndex < 2000; carIndex++)
            {
                int n = packetIndex * 2000 + carIndex;

                // Stops filling the last, partial packet once the changed list runs out.
                if (n >= carIDNumber)
                {
                    break;
                }

                try
                {
                    packetCarIDList.put(changedCarIDList.get(n));
                }
                catch (JSONException e)
                {
                    return;
                }
            }

            // Each packet is a separate request; packets saved earlier stay stored even if a later
            // packet fails.
            JSONArray listJSON = LoadingActivity.getCarInfoListByIDList(svc, apiUrl, ClientVersion, sessionID, packetCarIDList);

            if (listJSON == null)
            {
                return;
            }

            // A JSONException on any car abandons the whole packet before msave, which also stops
            // all later packets.
            List<CarInfo> list = new ArrayList<CarInfo>();

            for (int i = 0; i < listJSON.length(); i++)
            {
                JSONObject data = listJSON.optJSONObject(i);
                CarInfo car = new CarInfo(context);

                try
                {
                    car.sqlCarID = data.getInt("sqlCarID");
                    car.carNO = data.getString("carNO");

                    car.carType = data.getString("carType");
                    car.brand = data.getString("brand");
                    car.color = data.getString("color");
                    car.linkman = data.getString("linkManName");
                    car.linkmanTel = data.getString("linkManTel");
                    car.queryPwd = data.getString("queryPwd");

                    car.deviceTypeID = data.getInt("MDTTypeID");
                    car.deviceTypeName = data.getString("MDTType");
                    car.SIM = data.getString("SIM");
                    car.SIM2 = data.getString("SIM2");
                    // A car without powerType is stored as "external", and isCalcMileage is stored
                    // as true only for the value 1.
                    car.powerType = data.has("powerType") ? data.getString("powerType") : "external";
                    car.isCalcMileage = data.getInt("isCalcMileage") == 1 ? true : false;

                    car.feeStatus = data.getInt("feeStatus");
                    car.runStatus = data.getString("runStatus");
                    car.accountStatus = data.getInt("accountStatus");
                    car.feeEndTime = data.getString("feeEndTime");
                    car.holdID = data.getInt("holdID");
                    car.holdName = data.getString("holdName");
                }
                catch (JSONException e)
                {
                    return;
                }

                list.add(car);
            }

            CarInfo.msave(context, userName, list);
        }

        MainActivity.loginUser.lastSyncCarTime = new Date();
        MainActivity.loginUser.save();
    }

    /**
     * Written on the main thread by onResume and onPause, and read by the timer thread each time
     * it wakes.
     */
    private boolean mKeepRefreshRecvTime = false;
    private Thread mRefreshRecvTimeThread = null;

    /**
     * A background thread that wakes every 5 minutes (300000 ms) and requests new receive times.
     * It does so only while the fragment is resumed and MainActivity.isHide is false. The thread
     * loops until onDestroy interrupts it.
     */
    private void startRefreshRecvTime()
    {
        mRefreshRecvTimeThread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                while (true)
                {
                    try
                    {
                        Thread.sleep(5 * 60 * 1000); // 每5分钟刷新一次
                    }
                    catch (InterruptedException e)
                    {
                        break;
                    }

                    // The thread does no network work itself; it posts a message so that
                    // doRefreshRecvTime runs on the thread that created refreshRecvTimeHandler.
                    if (mKeepRefreshRecvTime && !MainActivity.isHide)
                    {
                        Message message = new Message();
                        message.what = 1;
                        refreshRecvTimeHandler.sendMessage(message);
                    }
                }
            }
        });
        mRefreshRecvTimeThread.start();
    }

    /**
     * Outcome callbacks for a receive-time fetch; the implementation in doFirstShow reloads the
     * list on all four.
     */
    private interface OnRefreshRecvTimeListener
    {
        void OnStatusError(int responseStatus);

        void OnError(int errorCode);

        void OnJsonError(ServiceResponseContent rspData);

        void OnGetRefreshMap(Map<Integer, Long> map);
    }

    /**
     * Posts app_GetRecvTimeList with the session ID and returns at once. The response goes to a
     * SaveRecvTimeTask, which stores the times and reports to onRefreshRecvTime; a null listener,
     * as the timer passes, only saves the times and leaves the list alone.
     */
    private void doRefreshRecvTime(final OnRefreshRecvTimeListener onRefreshRecvTime)
    {
        Log.d("--", "enter doRefreshRecvTime...");

        ServiceProxy svc = new ServiceProxy();
        String apiUrl = getString(R.string.api_url);
        String packageName = getActivity().getPackageName();

        String ClientVersion;

        try
        {
            PackageInfo info = getActivity().getPackageManager().getPackageInfo(packageName, 0);
            ClientVersion = "android_V" + info.versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
            ClientVersion = "android";
        }

        String sessionID = MainActivity.loginUser.sessionID;

        // Request获取ID及最新时间
        HashMap<String, Object> data = new HashMap<String, Object>();
        data.put("sessionID", sessionID);

        Log.d("--", "开始异步app_GetRecvTimeList...");
        svc.DoPostAsync(apiUrl, new ServiceRequestContent(ClientVersion, "app_GetRecvTimeList", data), new OnServiceResponse()
        {
            @Override
            public void OnResponse(ServiceResponseContent content)
            {
                (new SaveRecvTimeTask()).execute(content, onRefreshRecvTime);
            }
        });

        Log.d("--", "leave doRefreshRecvTime.");
    }

    /**
     * Ignores msg.what and starts a fetch for every message, passing no listener, so timer fetches
     * update the stored times without reloading the list.
     */
    private Handler refreshRecvTimeHandler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            doRefreshRecvTime(null);
            super.handleMessage(msg);
        }
    };

    /**
     * Turns the app_GetRecvTimeList response into a map from car ID to receive time and saves it.
     * The response status is checked before the error code, and either failure skips saving. The
     * outcome reaches the listener once, on the main thread. Each array element is an object whose
     * keys are car IDs written as decimal strings.
     */
    class SaveRecvTimeTask extends AsyncTask<Object, Void, Void>
    {
        /**
         * Filled in the background and read in onPostExecute; e.g. an element {"12": 345, "40":
         * 678} adds 12→345 and 40→678, and a car ID that appears twice keeps the last value read.
         */
        private Map<Integer, Long> map = new HashMap<Integer, Long>();
        private OnRefreshRecvTimeListener mResultListener;
        /**
         * Zero means no failure was recorded; doInBackground sets at most one of mStatus,
         * mErrorCode and mJsonErrorData before it returns.
         */
        private int mStatus = 0;
        private int mErrorCode = 0;
        private ServiceResponseContent mJsonErrorData = null;

        protected Void doInBackground(Object... params)
        {
            Log.d("--", "start SaveRecvTime task...");

            ServiceResponseContent rspData = (ServiceResponseContent)params[0];
            mResultListener = (OnRefreshRecvTimeListener)params[1];

            int status = rspData.getResponseStatus();

            if (status != ServiceResponseContent.STATUS_OK)
            {
                mStatus = status;
                return null;
            }

            int errorCode = rspData.getErrorCode();

            if (errorCode != 0)
            {
                mErrorCode = errorCode;
                return null;
            }

            // A JSON error on any element also skips the save, because mSave is inside the same
            // try block.
            JSONArray timeList = (JSONArray)rspData.getReturnData();

            try
            {
                for (int i = 0; i < timeList.length(); i++)
                {
                    // Throws JSONException, which is recorded as a JSON error, when an element is
                    // not an object.
                    JSONObject newData = timeList.getJSONObject(i);
                    Iterator it = newData.keys();

                    while (it.hasNext())
                    {
                        String key = "" + it.next();
                        long timeDt = newData.getLong(key);
                        int carID = Integer.parseInt(key);

                        map.put(carID, timeDt);
                    }
                }

                Log.d("--", "准备保存最新接收时间到sqlite.");
                CarRecvTime.mSave(getContext(), MainActivity.loginUser.userName, map);
                Log.d("--", "保存最新接收时间到sqlite完成.");
            }
            catch (JSONException e)
            {
                mJsonErrorData = rspData;
            }

            Log.d("--", "end SaveRecvTime task...");

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid)
        {
            super.onPostExecute(aVoid);

            // A failure is reported in place of the map.
            if (mResultListener == null)
            {
                return;
            }

            // The checks follow the order in which doInBackground looks for failures: a status
            // failure first, then an error code, then a JSON error.
            if (mStatus != 0)
            {
                mResultListener.OnStatusError(mStatus);
            }
            else if (mErrorCode != 0)
            {
                mResultListener.OnError(mErrorCode);
            }
            else if (mJsonErrorData != null)
            {
                mResultListener.OnJsonError(mJsonErrorData);
            }
            else
            {
                mResultListener.OnGetRefreshMap(map);
            }
        }
    }
}
