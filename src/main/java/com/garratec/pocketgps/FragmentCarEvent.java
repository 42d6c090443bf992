/*
 * Shows a vehicle's event history as a timeline list. setCarInfo stores the vehicle Bundle and at
 * once fills mDataList with two fixed sample events, then binds a new EventAdapter to the list
 * view, so it needs the fragment's view to exist already. EventAdapter shows each event's year,
 * month and day, and time in three separate fields, and picks the title and body text by event
 * type.
 */
package com.garratec.pocketgps;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.garratec.http.ServiceProxy;
import com.garratec.model.CarEventInfo;
import com.garratec.model.CarRealInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class FragmentCarEvent extends Fragment {

    private Bundle mCarInfo = null;
    private List<CarEventInfo> mDataList = new ArrayList<>();
    private EventAdapter mAdapter = null;
    private ListView mListView = null;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_car_event, container, false);
    }

    //接收从Car工作区传进来依赖数据
    public void setCarInfo(Bundle carInfo) {
        this.mCarInfo = carInfo;

        //读取车辆事件明细信息
        AsyncLoadData();
    }

    public void setCarRealInfo(CarRealInfo carRealInfo) {
        ServiceProxy servProxy = new ServiceProxy();

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        View fragView = this.getView();
    }

    /**
     * Assigns a new list rather than clearing the old one, then calls doAfterEventLoaded directly
     * on the same thread; that call builds an adapter over the new list, which an adapter over the
     * old list would never see.
     */
    private void AsyncLoadData() {
        mDataList = new ArrayList<>();
        CarEventInfo event1 = new CarEventInfo();
        event1.eventType = CarEventInfo.EventType.EVENT_TYPE_REGISTER;
        // The deprecated Date constructor counts the year from 1900 and the month from 0.
        event1.eventTime = new Date(110,1,1,9,30);
        event1.eventData = null;
        mDataList.add(event1);

        CarEventInfo event2 = new CarEventInfo();
        event2.eventType = CarEventInfo.EventType.EVENT_TYPE_TRIP;
        event2.eventTime = new Date(110,1,2,15,10);
        CarEventInfo.CarTripEvent tripEvent= new CarEventInfo.CarTripEvent();
        tripEvent.startTime = new Date(110,1,2,12,30);
        tripEvent.endTime = new Date(110,1,2,15,10);
        tripEvent.fromLocation = "shenzhen";
        tripEvent.toLocation = "xiamen";
        tripEvent.tripMileage = 407;
        event2.eventData = tripEvent;
        mDataList.add(event2);

        //通知数据加载完毕
        doAfterEventLoaded();
    }

    /**
     * Makes a new adapter on every call and attaches it to the list, replacing any earlier one.
     */
    public void doAfterEventLoaded() {
        View fragView = this.getView();
        //bind listview
        mAdapter = new EventAdapter(fragView.getContext(), mDataList);
        mListView = fragView.findViewById(R.id.lv_timeline);
        mListView.setAdapter(mAdapter);


        //提示适配器数据改变
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Every row uses the same layout, so a recycled convertView can be refilled through the
     * ViewHolder stored in its tag.
     */
    public static class EventAdapter extends ArrayAdapter<CarEventInfo> {
        /**
         * Set again on every getView call; it only means something within the current call.
         */
        private ViewHolder holder;

        public EventAdapter(Context context, List<CarEventInfo> events) {
            super(context, 0, events);
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            CarEventInfo eventItem = getItem(position);
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.listview_timeline, parent, false);
                holder.year = convertView.findViewById(R.id.txt_event_year);
                holder.day = convertView.findViewById(R.id.txt_event_day);
                holder.time = convertView.findViewById(R.id.txt_event_time);
                holder.title = convertView.findViewById(R.id.txt_timeline_title);
                holder.content = convertView.findViewById(R.id.txt_timeline_content);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder)convertView.getTag();
            }

            // A new formatter is made for each row; an event at half past nine shows "09:30" in
            // the time field.
            SimpleDateFormat yearformat = new SimpleDateFormat("yyyy", Locale.getDefault());
            SimpleDateFormat dayformat = new SimpleDateFormat("MM,dd", Locale.getDefault());
            SimpleDateFormat timeformat = new SimpleDateFormat("HH:mm", Locale.getDefault());

            holder.year.setText(yearformat.format(eventItem.eventTime));
            holder.day.setText(dayformat.format(eventItem.eventTime));
            holder.time.setText(timeformat.format(eventItem.eventTime));

            // A TRIP event must carry a CarTripEvent in eventData, since that branch casts it
            // without checking.
            switch (eventItem.eventType) {
                case EVENT_TYPE_REGISTER:
                    holder.title.setText("首次注册");
                    holder.content.setText("test data...");
                    break;
                case EVENT_TYPE_TRIP:
                    holder.title.setText("新的行程");
                    CarEventInfo.CarTripEvent tripData = (CarEventInfo.CarTripEvent)eventItem.eventData;
                    // Joins five lines with CRLF; start and end use Date.toString, and a mileage
                    // of 407 prints as "407km".
                    String tripDetail = "开始时间：" + tripData.startTime.toString() +
                            "\r\n结束时间：" + tripData.endTime.toString() +
                            "\r\n开始地点：" + tripData.fromLocation +
                            "\r\n停车地点：" + tripData.toLocation +
                            "\r\n行驶里程：" + tripData.tripMileage + "km";
                    holder.content.setText(tripDetail);
                    break;

                default:
                    break;
            }

            return convertView;
        }

        private static class ViewHolder {
            TextView year;
            TextView day;
            TextView time;
            TextView content;
            TextView title;
        }
    }

}
