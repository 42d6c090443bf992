/*
 * Shows a car's daily mileage on a month calendar and fetches each month from the service the
 * first time one of its days is selected. Selecting a date updates the header texts and calls
 * checkGetData, which skips months already in mMonthGotSet, shows a blocking progress dialog and
 * posts an app_GetDailyMileageOfMonth request. The response is parsed into a MonthlyMileageData,
 * whose largest day sets each day's percentage. addCalendarData then merges those days into
 * mSchemeDataMap and hands the map to the CalendarView. The activity needs a "carInfo" bundle
 * extra holding "carNO" and "carID", and a logged-in MainActivity.loginUser for the session id.
 */
package com.garratec.pocketgps;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.garratec.http.OnServiceResponse;
import com.garratec.http.ServiceProxy;
import com.garratec.http.ServiceRequestContent;
import com.garratec.http.ServiceResponseContent;
import com.garratec.widget.calendarview.Calendar;
import com.garratec.widget.calendarview.CalendarView;
import com.garratec.widget.calendarview.progress.ProgressMonthView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DailyMileageActivity extends Activity {

    private Bundle mCarInfo = null;
    /**
     * Keyed by Calendar.toString() and filled across every loaded month; setSchemeDate always
     * receives this whole map, so days of earlier months stay marked when a new month arrives.
     */
    private Map<String, Calendar> mSchemeDataMap = new HashMap<>();
    private CalendarView mCalendarView = null;
    private TextView mTextMonthDay = null;
    private TextView mTextYear = null;
    private TextView mTextLunar = null;
    private TextView mTextCurrentDay = null;
    /**
     * Year last shown in the header; the month-day click opens the year picker on this year.
     */
    private int mYear;
    /**
     * The response handler dismisses whatever dialog this field holds when the response arrives.
     */
    private ProgressDialog mLoadingDlg = null;
    // Months ("yyyyMM") whose mileage data has already been loaded
    private HashSet<String> mMonthGotSet = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mMonthGotSet = new HashSet<>();
        setContentView(R.layout.activity_dailymileage);
        mCalendarView = (CalendarView) findViewById(R.id.cv_mileagedaily);
        mCalendarView.setMonthView(ProgressMonthView.class);
        // Read without a null check by initView and checkGetData, so the starting intent must
        // carry this extra.
        mCarInfo = getIntent().getBundleExtra("carInfo");
        initView();

    }

    private View.OnClickListener mOnBackClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            finish();
        }
    };

    private void initView()
    {
        String carNO = mCarInfo.getString("carNO");
        String title =carNO+"日里程";
        ((TextView) findViewById(R.id.txt_dailymileage_header)).setText(title);
        findViewById(R.id.img_dailymileage_back).setOnClickListener(mOnBackClick);
        findViewById(R.id.txt_dailymileage_back).setOnClickListener(mOnBackClick);
        mTextMonthDay = (TextView) findViewById(R.id.tv_month_day);
        mTextYear = (TextView) findViewById(R.id.tv_year);
        mTextLunar = (TextView) findViewById(R.id.tv_lunar);
        mCalendarView = (CalendarView) findViewById(R.id.cv_mileagedaily);
        mTextCurrentDay = (TextView) findViewById(R.id.tv_current_day);

        mTextMonthDay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switches the header into year-picker mode by hiding the lunar and year labels
                // and showing only the year; onCalendarSelect makes both labels visible again.
                mCalendarView.showYearSelectLayout(mYear);
                mTextLunar.setVisibility(View.GONE);
                mTextYear.setVisibility(View.GONE);
                mTextMonthDay.setText(String.valueOf(mYear));
            }
        });

        findViewById(R.id.fl_current).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCalendarView.scrollToCurrent();
            }
        });

        mCalendarView.setOnCalendarSelectListener(onCalendarSelect);

        mCalendarView.setOnYearChangeListener(onYearChangeListener);

        // The header starts from the view's current date, and mYear is seeded so the year picker
        // works before any day is selected.
        mTextYear.setText(String.valueOf(mCalendarView.getCurYear()));
        mYear = mCalendarView.getCurYear();
        String dateStr = mCalendarView.getCurMonth() + "月" + mCalendarView.getCurDay() + "日";
        mTextMonthDay.setText(dateStr);
        mTextLunar.setText("今日");
        mTextCurrentDay.setText(String.valueOf(mCalendarView.getCurDay()));
    }

    private CalendarView.OnCalendarSelectListener onCalendarSelect
            = new CalendarView.OnCalendarSelectListener() {
        @Override
        public void onCalendarOutOfRange(Calendar calendar) {

        }

        @Override
        public void onCalendarSelect(Calendar calendar, boolean isClick) {
            mTextLunar.setVisibility(View.VISIBLE);
            mTextYear.setVisibility(View.VISIBLE);
            mTextMonthDay.setText(calendar.getMonth() + "月" + calendar.getDay() + "日");
            mTextYear.setText(String.valueOf(calendar.getYear()));
            mTextLunar.setText(calendar.getLunar());
            mYear = calendar.getYear();

            // Every selection passes through here, including repeat selections in a loaded month;
            // the set check in checkGetData keeps those from reaching the service.
            checkGetData(calendar);
        }
    };

    private CalendarView.OnYearChangeListener onYearChangeListener
            = new CalendarView.OnYearChangeListener() {
        @Override
        public void onYearChange(int year) {
            mTextMonthDay.setText(String.valueOf(year));
        }
    };

    /**
     * Builds a bare day Calendar carrying the two values as strings; addCalendarData passes a
     * percent from 0 to 100.
     */
    private Calendar getSchemeCalendar(int year, int month, int day, int mile, int percent) {
        Calendar calendar = new Calendar();
        calendar.setYear(year);
        calendar.setMonth(month);
        calendar.setDay(day);

        // Scheme 0: percentage of the month's maximum, scheme 1: mileage
        calendar.addScheme(0, 0, String.valueOf(percent));
        calendar.addScheme(1, 0, String.valueOf(mile));

        return calendar;
    }

    private void checkGetData(Calendar selectCalendar)
    {
        final int nYear = selectCalendar.getYear();
        final int nMonth = selectCalendar.getMonth();

        // Zero-pads the month so the key is the year digits followed by two month digits: month 7
        // becomes "07" and month 11 stays "11". The same string is sent as the "month" parameter.
        String monthStr = nMonth<10? "0"+nMonth : Integer.valueOf(nMonth).toString();
        final String ym = new StringBuilder().append(nYear).append("").append(monthStr).toString();

        // A loaded month returns with no dialog and no request. Months are added only in the
        // success callback, so a month whose request failed is asked for again the next time one
        // of its days is selected.
        if (mMonthGotSet.contains(ym))
        {
            return;
        }

        // Indeterminate and not cancelable; the response handler dismisses it before checking for
        // errors, so it also closes on failure.
        mLoadingDlg = ProgressDialog.show(DailyMileageActivity.this, "请稍候", "正在加载数据...", true, false);

        getDailyMileageDataOfMonth(mCarInfo.getInt("carID"), ym, new OnDailyMileageGot() {
            @Override
            public void onDailyMileageGot(String ym,MonthlyMileageData data) {
                // This ym is the strYearMonth that was passed in, so it matches the key checked
                // above.
                mMonthGotSet.add(ym);
                addCalendarData(data, nYear, nMonth);
                mCalendarView.invalidate();
            }
        });
    }

    private void addCalendarData(final MonthlyMileageData data, int nYear, int nMonth)
    {
        // Percentages are relative to the busiest day of this month, not to a fixed scale.
        int nMaxMileage = data.GetMaxMileage();
        int nMileage = 0;
        int nPercent = 0;
        for (DailyMileage dm : data.GetDailyMileages())
        {
            nMileage = dm.mMileage;
            // Integer division truncates: with a maximum of 250 and a day of 99, the percent is
            // 9900/250 = 39. A maximum of 0 means every day is 0, and the guard then gives 0
            // without dividing.
            nPercent = nMaxMileage>0?nMileage*100/nMaxMileage:0;

            // Only days with positive mileage get a scheme, so zero days stay unmarked.
            if (dm.mMileage>0)
            {
                Log.d("--", "加入日里程数据: " +dm.mYear+"-"+dm.mMonth+"-"+dm.mDday+", "+dm.mMileage+", "+nPercent+"%");
                Calendar calendar = getSchemeCalendar(dm.mYear, dm.mMonth, dm.mDday, dm.mMileage, nPercent);
                // Loading the same day again replaces its earlier entry instead of adding a second
                // one.
                mSchemeDataMap.put(calendar.toString(), calendar);
            }

        }

        mCalendarView.setSchemeDate(mSchemeDataMap);

        mCalendarView.invalidate();
    }




    /**
     * Sends the session id, car id and month key, and calls callBack with the parsed days only
     * when the service reports success. The source version is "android_V" plus the app's
     * versionName, or plain "android" if the package lookup fails.
     */
    private void getDailyMileageDataOfMonth(final int nCarID,final String strYearMonth,final OnDailyMileageGot callBack )
    {
        ServiceProxy serviceProxy = new ServiceProxy();
        String strAPIUrl = getString(R.string.api_url);
        String strSessionID = MainActivity.loginUser.sessionID;
        String packageName = getPackageName();
        String strSourceVersion = null;
        try {
            strSourceVersion = "android_V" + getPackageManager().getPackageInfo(packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            strSourceVersion = "android";
        }

        Map<String, Object> strParamMap = new HashMap<String, Object>();
        strParamMap.put("sessionID", strSessionID);
        strParamMap.put("carID", nCarID);
        strParamMap.put("month",strYearMonth);

        ServiceRequestContent request = new ServiceRequestContent(
                strSourceVersion, "app_GetDailyMileageOfMonth",strParamMap
        );

        serviceProxy.DoPostAsync(strAPIUrl, request, new OnServiceResponse() {
            @Override
            public void OnResponse(ServiceResponseContent response) {
                // Dismissing first means both error returns below also close the dialog.
                mLoadingDlg.dismiss();

                int responseStatus = response.getResponseStatus();
                if( responseStatus != ServiceResponseContent.STATUS_OK)
                {
                    Log.d("--", "按月获取日里程失败.  response.getResponseStatus = " + responseStatus);
                    Toast.makeText(DailyMileageActivity.this,"里程获取失败.",Toast.LENGTH_SHORT).show();
                    return;
                }
                int errorCode = response.getErrorCode();
                if(errorCode != 0)
                {
                    Log.d("--", "按月获取日里程失败.  errorCode = " + errorCode);
                    Toast.makeText(DailyMileageActivity.this,"里程获取失败.",Toast.LENGTH_SHORT).show();
                    return;
                }

                MonthlyMileageData data = new MonthlyMileageData();

                // The return data is cast to a JSONArray whose elements each need a "date" and a
                // "mileage" field.
                JSONArray dmArray = (JSONArray) response.getReturnData();
                for (int i=0; i<dmArray.length(); ++i)
                {
                    try {
                        JSONObject obj = dmArray.getJSONObject(i);
                        long timestamp = obj.getLong("date");
                        // "date" is in seconds, and Date takes milliseconds.
                        timestamp *= 1000L;

                        Date date = new Date(timestamp);

                        int nMileage = obj.getInt("mileage");

                        // Truncating division: 2999 becomes 2. A negative raw value such as -1500
                        // becomes -1 and is then clamped to 0.
                        nMileage = nMileage/1000;

                        if (nMileage<0)
                            nMileage = 0;

                        // getInstance uses the device's default time zone, so each timestamp's day
                        // is counted in that zone.
                        java.util.Calendar cal = java.util.Calendar.getInstance();
                        cal.setTime(date);

                        DailyMileage dm = new DailyMileage();
                        dm.mYear = cal.get(java.util.Calendar.YEAR);
                        // java.util.Calendar months start at 0, while the calendar view and the
                        // month key use 1 to 12.
                        dm.mMonth = cal.get(java.util.Calendar.MONTH)+1;
                        dm.mDday = cal.get(java.util.Calendar.DAY_OF_MONTH);
                        dm.mMileage = nMileage;

                        Log.d("--", String.format("里程数据成员:y:%d, m: %d, d: %d, mi: %d", dm.mYear, dm.mMonth, dm.mDday, dm.mMileage));

                        data.AddDailyMileage(dm);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                if (callBack!=null)
                {
                    callBack.onDailyMileageGot(strYearMonth,data);
                }
            }
        });
    }

    /**
     * Collects one month's days and keeps a running maximum for the percentage scale.
     */
    private class MonthlyMileageData
    {
        private MonthlyMileageData()
        {
            mList = new ArrayList<>();
        }

        private void AddDailyMileage(DailyMileage dm)
        {
            mList.add(dm);
            // The maximum starts at 0, and parsed mileages are never negative, so it stays 0 only
            // when every day is 0.
            mMaxMileage = dm.mMileage>mMaxMileage?dm.mMileage:mMaxMileage;
        }

        private int GetMaxMileage()
        {
            return mMaxMileage;
        }

        private List<DailyMileage> GetDailyMileages()
        {
            return mList;
        }

        private List<DailyMileage> mList;
        private int mMaxMileage = 0;
    }

    /**
     * One parsed day; mMonth runs from 1 to 12 and mMileage is the value after division by 1000.
     */
    private class DailyMileage
    {
        private int mYear;
        private int mMonth;
        private int mDday;
        private int mMileage;
    }

    /**
     * Called on success only, with the requested month key and its parsed data.
     */
    private interface OnDailyMileageGot
    {
        void onDailyMileageGot(String ym,MonthlyMileageData data);
    }

}
