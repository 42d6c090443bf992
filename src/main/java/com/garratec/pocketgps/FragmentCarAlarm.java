/*
 * Shows a paged, pull-to-refresh list of alarms for one car and opens a detail screen for a tapped
 * row. Each load runs on a new thread, which reads one page of PACKET_SIZE alarms through
 * AlarmInfo at the shared offset mNextLoadItemIndex. It posts the page to a Handler that replaces
 * or extends mListData and refreshes the adapter. setCarInfo must be called before the first load,
 * or mCarID stays 0 and every page comes back empty. A broadcast receiver, registered in the first
 * onResume, marks the car's alarms read and reloads when an alarm notification for this car
 * arrives; the adapter fills each row's address by Baidu reverse geocoding.
 */
package com.garratec.pocketgps;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.baidu.mapapi.utils.CoordinateConverter;
import com.garratec.model.AlarmInfo;
import com.garratec.model.CarRealInfo;
import com.garratec.widget.AutoListView;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class FragmentCarAlarm extends Fragment implements
        AutoListView.OnLoadListener, AutoListView.OnRefreshListener {

    /**
     * Used three ways: as the list view's page size, as the row count each fetch asks for, and as
     * the step the offset advances after each fetch.
     */
    private final static int PACKET_SIZE = 20;

    private Bundle mCarInfo = null;
    /**
     * Stays 0 until setCarInfo runs; getData and the receiver treat any value of 0 or below as no
     * car.
     */
    private int mCarID = 0;


    private AutoListView mListView = null;
    private AlarmListAdapter mAdapter = null;

    /**
     * Same list object that backs mAdapter; only MyHandler.handleMessage changes it.
     */
    private List<AlarmInfo> mListData = new ArrayList<AlarmInfo>();

    /**
     * Makes the adapter setup, the first load and the receiver registration in onResume happen
     * once per fragment instance.
     */
    private boolean mIsBind = false;
    private boolean mIsFirstRefresh = true;
    /**
     * Offset of the next page. For example, a refresh reads rows 0 to 19 and sets it to 20, then a
     * load-more reads 20 to 39 and sets it to 40.
     */
    private int mNextLoadItemIndex = 0;

    /**
     * Copies the tapped alarm's fields into extras for AlarmDetailActivity; it reads the car
     * number from mCarInfo, so setCarInfo must have run.
     */
    private AdapterView.OnItemClickListener mOnListItemClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Adapter adapter = parent.getAdapter();
            AlarmInfo itemData = (AlarmInfo) adapter.getItem(position);
            // Rows with no AlarmInfo behind them open nothing.
            if (itemData == null)
                return;
            Intent intent = new Intent(getContext(), AlarmDetailActivity.class);
            intent.putExtra("alarmID", itemData.recID);
            intent.putExtra("carID", mCarID);
            intent.putExtra("carNO", mCarInfo.getString("carNO"));
            intent.putExtra("alarmType", itemData.alarmType);
            intent.putExtra("alarmDescr", itemData.alarmDescr);
            // The alarm time is sent as formatted text, not as a date object.
            String strAlarmTime =
                    new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(itemData.alarmTime);
            intent.putExtra("alarmTime", strAlarmTime);
            intent.putExtra("lon", itemData.location.Lon);
            intent.putExtra("lat", itemData.location.Lat);
            intent.putExtra("locType", itemData.location.locType);
            intent.putExtra("accuracy", itemData.location.accuracy);
            intent.putExtra("appendData", itemData.appendData);
            startActivity(intent);
        }
    };

    // 通知信息广播接收器
    private class NotifyInfoReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String strType = intent.getStringExtra("notifyDataType");
            switch (strType) {
                case "deviceAlarm":
                case "platformAlarm":
                    int carID = intent.getIntExtra("carID", 0);
                    // Only a notification for this car's valid id counts; alarms are marked read
                    // first, then the list reloads from offset 0.
                    if (carID > 0 && carID == mCarID) {
                        setCarAllAlarmsReaded();
                        ReloadAllAlarms();
                    }
                    break;
                default:
                    break;
            }
        }
    }
    private NotifyInfoReceiver notifyInfoReceiver = null;

    public void setCarRealInfo(CarRealInfo carRealInfo) {
    }

    public FragmentCarAlarm() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_car_alarm, container, false);
    }

    /**
     * getInt yields 0 when the bundle has no carID, which leaves loading disabled.
     */
    public void setCarInfo(Bundle carInfo) {
        mCarInfo = carInfo;
        mCarID = mCarInfo.getInt("carID");
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        View v = getView();
        mListView = v.findViewById(R.id.lv_car_alarm);
        // The list view gets the same page size that loadData requests.
        mListView.setPageSize(PACKET_SIZE);
        mListView.setOnItemClickListener(mOnListItemClick);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!mIsBind) {
            mIsBind = true;
            View v = getView();

            mAdapter = new AlarmListAdapter(v.getContext(), mListData);
            mListView.setAdapter(mAdapter);
            mListView.setOnRefreshListener(this);
            mListView.setOnLoadListener(this);

            // The first fetch starts from offset 0.
            initData();

            // 注册广播接收器
            notifyInfoReceiver = new NotifyInfoReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("android.intent.action.GARRATEC_NOTIFY_BROADCAST");
            // Registered on the context and undone in onDestroy.
            getContext().registerReceiver(notifyInfoReceiver, filter);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // 显示Fragment
        if (!hidden) {
            setCarAllAlarmsReaded();
        }
    }

    @Override
    public void onDestroy() {
        // The receiver exists only after the first onResume, so a fragment destroyed before that
        // skips unregistering.
        if (notifyInfoReceiver != null) {
            getContext().unregisterReceiver(notifyInfoReceiver);
        }

        super.onDestroy();
    }

    private void setCarAllAlarmsReaded() {
        // Marks the alarms read for the logged-in user's name and the current car id.
        AlarmInfo.MakeAlarmsReadedOfCar(getContext(), MainActivity.loginUser.userName,
                mCarID);
    }
    private void ReloadAllAlarms() {
        loadData(0);
    }

    @Override
    public void onLoad() {
        // Load-more sends what = 1, so the handler appends the page.
        loadData(1);
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh sends what = 0, so the offset resets and the list is replaced.
        loadData(0);
    }

    private void initData() {
        loadData(0);
    }

    // what: 0 = refresh from the start, 1 = load the next page
    private void loadData(final int what) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Waits 700 ms before querying; an interruption is only logged, and the load
                    // goes on.
                    Thread.sleep(700);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // loading data
                Message msg = handler.obtainMessage();
                msg.what = what;
                // One load at a time reads and moves the page offset, so a refresh and a load-more
                // neither skip nor repeat a page.
                synchronized (FragmentCarAlarm.this) {
                    if (what == 0) {
                        mNextLoadItemIndex = 0;
                    }
                    msg.obj = getData(mNextLoadItemIndex, PACKET_SIZE);
                    // Advances by a full page even when fewer rows came back.
                    mNextLoadItemIndex += PACKET_SIZE;
                    // Sending inside the lock queues pages in the order their offsets were read.
                    handler.sendMessage(msg);
                }
            }
        }).start();

    }

    /**
     * Returns an empty list when there is no logged-in user, no user name or no valid car, so the
     * handler still completes the refresh or load with zero rows.
     */
    private List<AlarmInfo> getData(int offset, int count) {
        if (offset == 0 && mIsFirstRefresh) {
            mIsFirstRefresh = false;
        }
        // 获取车辆的报警列表
        if (MainActivity.loginUser != null && MainActivity.loginUser.userName != null && mCarID > 0) {
            return AlarmInfo.GetAlarmInfoListByCarID(mListView.getContext(),
                    MainActivity.loginUser.userName, mCarID, offset, count);
        }

        return new ArrayList<AlarmInfo>();
    }

    /**
     * Keeps only a weak reference, so a queued page does not hold the fragment in memory; a
     * collected fragment drops the message.
     */
    private static class MyHandler extends Handler {
        WeakReference<FragmentCarAlarm> mFragment;

        public MyHandler(FragmentCarAlarm fragment) {
            mFragment = new WeakReference<FragmentCarAlarm>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            FragmentCarAlarm me = mFragment.get();
            if (me == null) {
                return;
            }
            List<AlarmInfo> newData = (List<AlarmInfo>) msg.obj;
            switch (msg.what) {
                // A refresh page replaces all rows.
                case 0:
                    me.mListView.onRefreshComplete();
                    me.mListData.clear();
                    me.mListData.addAll(newData);
                    break;

                // A load-more page is appended after the existing rows.
                case 1:
                    me.mListView.onLoadComplete();
                    me.mListData.addAll(newData);
                    break;
            }

            // The list view is told how many rows this page delivered.
            me.mListView.setResultSize(newData.size());
            me.mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Per-alarm cache kept in AlarmInfo.tmpData; it holds the resolved address text, so a recycled
     * row can show it without a new lookup.
     */
    static class AlarmBuffer {
        String location;
    }
    private static class ViewHolder {
        ImageView ivLogo;
        TextView tvTitle;
        TextView tvAlarmTime;
        TextView tvAppendInfo;
        TextView tvAddress;
    }
    private static class AlarmListAdapter extends ArrayAdapter<AlarmInfo> {
        /**
         * One holder field is shared by all rows; every getView call reassigns it before use.
         */
        private ViewHolder holder;
        /**
         * Maps each pending request's listener to its geocoder, target text view and cache. The
         * entry is removed and the geocoder destroyed once the result arrives.
         */
        private Map<OnGetGeoCoderResultListener, AddrSearchInfo> coderMap =
                new HashMap<OnGetGeoCoderResultListener, AddrSearchInfo>();

        public AlarmListAdapter(@NonNull Context context, List<AlarmInfo> data) {
            super(context, 0, data);
        }

        private class AddrSearchInfo {
            public GeoCoder gc;
            public TextView tv;
            public AlarmBuffer buf;
        }

        /**
         * lon and lat are integers in millionths of a degree; for example, 116397428 becomes
         * 116.397428. The point is converted from GPS to Baidu coordinates, then reverse geocoded
         * asynchronously.
         */
        private void getLocation(AlarmBuffer buf, TextView addrTextView, int lon, int lat) {
            double dLon = lon;
            double dLat = lat;

            // GPS坐标转百度坐标
            CoordinateConverter converter = new CoordinateConverter();
            converter.from(CoordinateConverter.CoordType.GPS);
            // LatLng takes latitude first.
            converter.coord(new LatLng(dLat / 1000000, dLon / 1000000));
            final LatLng baiduPos = converter.convert();

            GeoCoder gc = GeoCoder.newInstance();
            OnGetGeoCoderResultListener listener = new OnGetGeoCoderResultListener() {
                @Override
                public void onGetGeoCodeResult(GeoCodeResult geoCodeResult) {
                }

                @Override
                public void onGetReverseGeoCodeResult(ReverseGeoCodeResult reverseGeoCodeResult) {
                    // A callback whose listener has no map entry is ignored.
                    if (coderMap.containsKey(this)) {
                        AddrSearchInfo info = coderMap.get(this);
                        // A row reused for another alarm meanwhile is tagged with that alarm's
                        // buffer, so only this alarm's cache takes the address.
                        boolean rowShowsAlarm = info.tv.getTag() == info.buf;
                        if (rowShowsAlarm && (reverseGeoCodeResult == null ||
                                reverseGeoCodeResult.error != SearchResult.ERRORNO.NO_ERROR)) {
                            // When the row still shows this alarm, this failure text is
                            // overwritten by the getAddrDescr result below.
                            info.tv.setText("<无法获取地址...>");
                        }

                        String addr = PubFunc.getAddrDescr(baiduPos.longitude, baiduPos.latitude, reverseGeoCodeResult);
                        if (rowShowsAlarm) {
                            info.tv.setText(addr);
                        }
                        // The cache is filled even when the row has moved on, so the next bind of
                        // this alarm shows the address at once.
                        info.buf.location = addr;
                        info.gc.destroy();
                        coderMap.remove(this);
                    }
                }
            };

            AddrSearchInfo info = new AddrSearchInfo();
            info.gc = gc;
            info.tv = addrTextView;
            info.buf = buf;
            coderMap.put(listener, info);

            gc.setOnGetGeoCodeResultListener(listener);
            gc.reverseGeoCode(new ReverseGeoCodeOption().location(baiduPos));
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated only when there is no view to recycle; its holder rides on the
            // row's tag.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(getContext())
                        .inflate(R.layout.listview_alarmlist_content, null);

                holder.ivLogo = (ImageView) convertView.findViewById(R.id.img_alarm_logo);
                holder.tvTitle = (TextView) convertView.findViewById(R.id.txt_alarm_title);
                holder.tvAlarmTime = (TextView) convertView.findViewById(R.id.txt_alarm_time);
                holder.tvAppendInfo = (TextView) convertView.findViewById(R.id.txt_alarm_append_data);
                holder.tvAddress = (TextView) convertView.findViewById(R.id.txt_alarm_address);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            AlarmInfo itemData = getItem(position);
            if (itemData == null)
                return convertView;
            int iImgResID = AlarmInfo.getAlarmImageResID(itemData.alarmType);
            // A resource id of 0 means no icon; clearing the drawable stops a recycled row from
            // keeping the previous alarm's icon.
            if (iImgResID == 0) {
                holder.ivLogo.setImageDrawable(null);
            } else {
                holder.ivLogo.setImageResource(iImgResID);
            }
            holder.tvTitle.setText(AlarmInfo.getAlarmTypeName(itemData.alarmType));
            holder.tvAlarmTime.setText(PubFunc.formatHumanTimeV2(itemData.alarmTime));

            String strAppendDescr = itemData.GetAlarmAppendDescr();
            // The extra-info line is hidden when the alarm has no appended description.
            if (strAppendDescr.length() == 0) {
                holder.tvAppendInfo.setVisibility(View.GONE);
            } else {
                holder.tvAppendInfo.setText(strAppendDescr);
                holder.tvAppendInfo.setVisibility(View.VISIBLE);
            }

            // The buffer is created lazily, once per alarm, and stays attached to the AlarmInfo.
            AlarmBuffer buf = (AlarmBuffer) itemData.tmpData;
            if (buf == null) {
                buf = new AlarmBuffer();
                itemData.tmpData = buf;
            }
            // The tag binds the address view to this alarm's buffer; the geocoder callback
            // compares against it before writing.
            holder.tvAddress.setTag(buf);
            if (buf.location != null && buf.location.length() > 0) {
                holder.tvAddress.setText(buf.location);
            } else {
                holder.tvAddress.setText("<正在获取地址...>");
                // Each bind of a row whose cache is still empty starts a new request, and each
                // request keeps its own map entry until its result comes back.
                getLocation(buf, holder.tvAddress,
                        itemData.location.Lon,
                        itemData.location.Lat);

                if (position == 0) {
                    // 首行数据
                    getLocation(buf, holder.tvAddress,
                            itemData.location.Lon, itemData.location.Lat);
                }
            }

            return convertView;
        }
    }

    private boolean mFirstShow = true;

    /**
     * Created together with the fragment; the threads in loadData send their pages through it.
     */
    private Handler handler = new MyHandler(this);
}
