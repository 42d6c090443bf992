/*
 * Shows a single alarm. onCreate reads carNO, alarmType, alarmTime, alarmDescr, appendData, lon
 * and lat from the intent extras and fills the header, icon, type name, time and extra-data line.
 * It converts the position to Baidu coordinates, starts an asynchronous reverse-geocode lookup
 * that later fills the address label, and centers a Baidu MapView on the point with a marker. The
 * MapView's lifecycle is forwarded from the activity's onResume, onPause and onDestroy.
 */
package com.garratec.pocketgps;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.baidu.mapapi.utils.CoordinateConverter;
import com.garratec.model.AlarmInfo;

public class AlarmDetailActivity extends Activity {

    /**
     * Kept as a field so the lifecycle overrides can forward resume, pause and destroy to the same
     * map view.
     */
    private MapView mMapView;
    TextView mTextViewBack;
    ImageView mImgBack;
    TextView mTextViewTitle;
    ImageView mImgAlarmType;
    TextView mTextViewAlarmType;
    TextView mTextViewAlarmTime;
    TextView mTextViewAppendData;
    TextView mTextViewAddress;

    private View.OnClickListener mOnBackClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AlarmDetailActivity.this.finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm_detail);

        // 获取控件的指针
        mImgBack = this.findViewById(R.id.img_alarm_detail_back);
        mTextViewBack = this.findViewById(R.id.txt_alarm_detail_back);
        mTextViewTitle = this.findViewById(R.id.txt_alarm_detail_header);
        mImgAlarmType = this.findViewById(R.id.img_alarm_detail_logo);
        mTextViewAlarmType = this.findViewById(R.id.txt_alarm_detail_title);
        mTextViewAlarmTime = this.findViewById(R.id.txt_alarm_detail_time);
        mTextViewAppendData = this.findViewById(R.id.txt_alarm_detail_append_data);
        mTextViewAddress = this.findViewById(R.id.txt_alarm_address);
        mMapView = this.findViewById(R.id.bdmap_alarm_detail);


        mImgBack.setOnClickListener(this.mOnBackClick);
        mTextViewBack.setOnClickListener(this.mOnBackClick);

        // 开始获取报警信息，并渲染显示
        Bundle bundle = this.getIntent().getExtras();
        // The extras bundle must be present. A missing string key yields null here instead of an
        // exception.
        mTextViewTitle.setText(bundle.getString("carNO"));

        // The same alarmType string drives both the icon and the type name through AlarmInfo.
        mImgAlarmType.setImageResource(AlarmInfo.getAlarmImageResID(bundle.getString("alarmType")));
        mTextViewAlarmType.setText(AlarmInfo.getAlarmTypeName(bundle.getString("alarmType")));

        String alarmTime =  PubFunc.formatHumanTimeV2(bundle.getString("alarmTime"));
        mTextViewAlarmTime.setText(alarmTime);

        String alarmDescr = bundle.getString("alarmDescr");
        // The extra-data line is hidden when the built description is empty, so no blank row
        // remains.
        String appendData = AlarmInfo.GetAlarmAppendDataDescription(bundle.getString("alarmType"),bundle.getString("appendData"), alarmDescr);
        if(0 == appendData.length())
            mTextViewAppendData.setVisibility(View.GONE);
        else {
            mTextViewAppendData.setText(appendData);
            mTextViewAppendData.setVisibility(View.VISIBLE);
        }

        // lon and lat arrive as integers in millionths of a degree, and getInt gives 0 for a
        // missing key. For example, lat 39915000 divided by 1e6 is 39.915. Note that LatLng takes
        // latitude first.
        int lon = bundle.getInt("lon");
        int lat = bundle.getInt("lat");
        // The raw point is converted before it is used for both the address lookup and the map, so
        // both see Baidu coordinates.
        LatLng pt = new LatLng(lat/1e6, lon/1e6);
        // 设备坐标转百度坐标
        pt = this.DevicePos2BaiduPos(pt);

        // 获取地址信息
        getLocation(mTextViewAddress, pt);

        // 移除地图控件中索引为2的子视图
        mMapView.removeViewAt(2);
        // The map is centered at zoom level 15 on the converted point, and a marker with the
        // needle icon and the title "报警位置" is added at that same point.
        BaiduMap mBaiduMap = mMapView.getMap();

        //定义地图状态
        MapStatus mMapStatus = new MapStatus.Builder().target(pt).zoom(15).build();
        //定义MapStatusUpdate对象，以便描述地图状态将要发生的变化
        MapStatusUpdate mMapStatusUpdate = MapStatusUpdateFactory.newMapStatus(mMapStatus);
        //改变地图状态
        mBaiduMap.setMapStatus(mMapStatusUpdate);
        //构建Marker图标
        BitmapDescriptor bitmap = BitmapDescriptorFactory.fromResource(R.mipmap.needle);
        //构建MarkerOption，用于在地图上添加Marker
        OverlayOptions option = new MarkerOptions().position(pt).icon(bitmap).title("报警位置");
        //在地图上添加Marker，并显示
        mBaiduMap.addOverlay(option);
    }
    /**
     * 将设备GPS坐标转换百度地图坐标
     */
    private LatLng DevicePos2BaiduPos(LatLng LL) {
        // The components are read out and a fresh LatLng is built for the converter, which returns
        // a new point and leaves the input untouched.
        double lon = LL.longitude;
        double lat = LL.latitude;

        CoordinateConverter converter  = new CoordinateConverter();
        // Declaring the source as GPS makes the converter treat the input as raw satellite
        // coordinates.
        converter.from(CoordinateConverter.CoordType.GPS);
        converter.coord(new LatLng(lat, lon));
        return converter.convert();
    }

    /**
     * 逆地理编码,实现根据定位经纬度点，显示出该点的实际地址
     */
    private void getLocation(final TextView addressView, final LatLng baiduPos) {
        // 创建GeoCoder实例对象
        GeoCoder search = GeoCoder.newInstance();

        // The listener captures search, so it can release the GeoCoder itself once the single
        // reverse result arrives.
        final OnGetGeoCoderResultListener listener = new OnGetGeoCoderResultListener() {
            //地理编码查询结果回调函数
            @Override
            public void onGetGeoCodeResult(GeoCodeResult result) {

            }

            // 反地理编码查询结果回调函数
            @Override
            public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
                if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {
                    addressView.setText("<无法获取地址...>");
                }

                // getAddrDescr receives the Baidu longitude and latitude along with the geocode
                // result, and the text it returns becomes the label's content.
                String resultTxt = PubFunc.getAddrDescr(baiduPos.longitude, baiduPos.latitude, result);
                addressView.setText(resultTxt);
                // The GeoCoder is released only after the reply, so it stays alive for as long as
                // the lookup is pending.
                search.destroy();
            }
        };

        //设置反地理编码位置坐标，发起反地理编码请求
        ReverseGeoCodeOption op = new ReverseGeoCodeOption();
        op.location(baiduPos);
        // The listener is registered before the request is sent, so the reply has a receiver when
        // it comes back.
        search.setOnGetGeoCodeResultListener(listener);
        search.reverseGeoCode(op);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The Baidu MapView needs the activity's lifecycle events forwarded to manage its
        // rendering.
        mMapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Forwarding pause lets the map stop its rendering while the screen is hidden.
        mMapView.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The map view is destroyed with the activity so that its resources are released.
        mMapView.onDestroy();
    }

}
