/*
 * Builds a contact-information screen from JSON shaped as a linkInfo array of groups, each with a
 * groupName and items carrying a name and an optional value. onCreate renders the bundled asset at
 * once, then a one-shot timer task fetches the server copy on a background thread and passes the
 * text to a Handler. On the main thread the handler writes that text to external storage and
 * renders it. Every render clears the container and rebuilds it, so a later render replaces the
 * earlier one rather than adding to it.
 */
package com.garratec.pocketgps;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LinkusActivity extends Activity {
    /**
     * Container that fillLinkInfo empties and refills; every row built by the add helpers goes
     * into it in order.
     */
    private LinearLayout mLinkLayout = null;

    private View.OnClickListener mOnBackClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            LinkusActivity.this.finish();
        }
    };

    private Timer mRefreshTimer = new Timer(true);
    /**
     * The anonymous task reads mMsgHandler only when it runs, after onCreate schedules it, so the
     * handler field is already set by then.
     */
    private TimerTask mRefreshTask = getTimerTask();
    /**
     * Created during construction on the main thread, so it is bound to the main looper and
     * handleMessage may touch views; messages without a payload are skipped.
     */
    private Handler mMsgHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if(msg.obj == null) return;
            String json = (String) msg.obj;
            // The server copy is saved before it replaces the asset content on screen.
            setLocalLinkusJson(json);
            fillLinkInfo(json);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_linkus);

        //绑定返回按钮的事件
        View imgBack = findViewById(R.id.img_linkus_back);
        imgBack.setOnClickListener(mOnBackClick);

        //联系我们的返回
        View txtBack = findViewById(R.id.txt_linkus_back);
        txtBack.setOnClickListener(mOnBackClick);

        mLinkLayout = (LinearLayout) findViewById(R.id.ll_linkus);

        // The first display always comes from the linkus.json asset, then from the server's copy.
        String json = getLocalLinkusJson();
        fillLinkInfo(json);
        getLinkInfoFromServer();
    }

    private String getLocalLinkusJson(){
        return PubFunc.getLocalAssetsFileContent(this, "linkus.json");
    }

    private void setLocalLinkusJson(String json){
        // Writes only when external storage is mounted; otherwise the server copy is simply not
        // saved.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            String path = Environment.getExternalStorageDirectory().getPath() + "/PocketGPS/linkInfo/";
            File dirPath = new File(path);
            if(!dirPath.exists()) dirPath.mkdirs();

            String fileName = path + "linkus.json";
            try {
                //打开文件输出流
                FileOutputStream outStream = new FileOutputStream(fileName);
                try {
                    // getBytes uses the platform default charset, and close runs in finally so the
                    // stream is released even if write fails; any IOException is dropped.
                    outStream.write(json.getBytes());
                } finally {
                    outStream.close();
                }
            }catch(IOException e) {}

        }
    }

    private void fillLinkInfo(String json){
        mLinkLayout.removeAllViews();
        // The blank spacer from addTopView heads the list even when the JSON has no groups or
        // fails to parse.
        addTopView();

        try {
            // A parse error ends the render where it happens and leaves the views already added; a
            // group or item that is null or lacks its name key is skipped rather than aborting.
            JSONObject jsonObject = new JSONObject(json);
            JSONArray jsonArray = jsonObject.getJSONArray("linkInfo");
            if (jsonArray == null || jsonArray.length() == 0) return;

            for (int i = 0; i < jsonArray.length(); i++) {
                if (jsonArray.isNull(i)) continue;
                JSONObject group = jsonArray.getJSONObject(i);
                if (group == null || group.isNull("groupName")) continue;

                String groupName = group.getString("groupName");
                addGroupView(groupName);

                if (group.isNull("items")) continue;
                JSONArray items = group.getJSONArray("items");
                if (items == null || items.length() == 0) continue;

                for (int j = 0; j < items.length(); j++) {
                    if (items.isNull(j)) continue;
                    JSONObject item = items.getJSONObject(j);
                    if (item == null || item.isNull("name")) continue;

                    String itemName = item.getString("name");
                    String itemValue = "";
                    // A missing value becomes an empty string, which addItemView shows as a row
                    // with only the name.
                    if (!item.isNull("value")) itemValue = item.getString("value");
                    addItemView(itemName, itemValue);
                    // Each item row gets its own divider line after it, so a group of three items
                    // gets three dividers.
                    addItemLine();
                }
            }

        }catch (JSONException e){}
    }

    private void addTopView(){
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, PubFunc.dip2px(this, 10));
        TextView view = new TextView(this);
        mLinkLayout.addView(view, params);
    }

    private void addItemView(String name, String value){
        RelativeLayout.LayoutParams nameParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // A RelativeLayout lets the name sit at the left while the value is pinned to the right
        // edge with ALIGN_PARENT_RIGHT.
        RelativeLayout item = new RelativeLayout(this);
        item.setBackgroundResource(R.color.bg_linkus_item);
        mLinkLayout.addView(item, params);

        //左边的项名称
        TextView txtName = new TextView(this);
        txtName.setText(name);
        txtName.setPadding(PubFunc.dip2px(this, 10), PubFunc.dip2px(this, 5), PubFunc.dip2px(this, 0), PubFunc.dip2px(this, 5));
        txtName.setTextSize(14);
        item.addView(txtName, nameParams);

        //右边的值
        if(value != null && value.length() > 0) {
            RelativeLayout.LayoutParams valueParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            valueParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

            TextView txtValue = new TextView(this);
            txtValue.setPadding(PubFunc.dip2px(this, 0), PubFunc.dip2px(this, 5), PubFunc.dip2px(this, 10), PubFunc.dip2px(this, 5));
            txtValue.setTextSize(14);
            txtValue.setTextColor(Color.rgb(128, 128, 128));

            //以http或https开头的是链接
            if(value.startsWith("http://") || value.startsWith("https://")){
                SpannableString spannableString = new SpannableString(value);
                // The URLSpan covers the whole text, and LinkMovementMethod is needed for the span
                // to react to taps.
                URLSpan urlSpan = new URLSpan(value);
                spannableString.setSpan(urlSpan, 0, value.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                txtValue.setText(spannableString);
                txtValue.setMovementMethod(LinkMovementMethod.getInstance());
            }
            else {
                txtValue.setText(value);
            }

            //设置可以直接拨号
            if(PubFunc.isPhoneNumber(value)){
                txtValue.setTextColor(Color.rgb(0, 0, 255));
                PubFunc.setTextViewClickToCall(txtValue);
            }
            //设置可以直接发邮件
            if(PubFunc.isEmail(value)){
                txtValue.setTextColor(Color.rgb(0, 0, 255));
                PubFunc.setTextViewClickToEmail(txtValue);
            }
            item.addView(txtValue, valueParams);
        }
    }

    private void addItemLine(){
        // A full-width bar dip2px(this, 1) high, in the group colour, serves as the divider.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, PubFunc.dip2px(this, 1));
        TextView view = new TextView(this);
        view.setBackgroundResource(R.color.bg_linkus_group);
        mLinkLayout.addView(view, params);
    }

    private void addGroupView(String name){
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        TextView txtTitle = new TextView(this);
        txtTitle.setText(name);
        txtTitle.setBackgroundResource(R.color.bg_linkus_group);
        txtTitle.setPadding(PubFunc.dip2px(this, 10), PubFunc.dip2px(this, 5), PubFunc.dip2px(this, 0), PubFunc.dip2px(this, 5));
        txtTitle.setTextSize(14);
        mLinkLayout.addView(txtTitle, params);
    }


    ////////////////////////////////////////////////////////////////////////////////////////////
    // 定时器
    ////////////////////////////////////////////////////////////////////////////////////////////
    private void getLinkInfoFromServer() {
        // A delay of 0 runs the fetch once, immediately, on the timer's background thread.
        mRefreshTimer.schedule(mRefreshTask, 0);
        // A TimerTask can be scheduled only once, so a fresh timer and task are made ready for any
        // later call.
        resetTimer();
    }

    private void resetTimer() {
        mRefreshTimer = new Timer(true);
        mRefreshTask = getTimerTask();
    }

    private TimerTask getTimerTask(){
        return new TimerTask() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                try {
                    URL url = new URL(getString(R.string.link_info_url));
                    conn = (HttpURLConnection) url.openConnection();
                    // Connecting gives up after 5 seconds, and the resulting exception lands in
                    // the catch below.
                    conn.setConnectTimeout(5 * 1000);
                    InputStream inStream = conn.getInputStream();
                    // The whole body: available() counts only what has arrived so far.
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    byte[] buffer = new byte[1024];
                    // read returns -1 at end of stream, which ends the loop; each pass appends
                    // only the len bytes actually filled.
                    for (int len; (len = inStream.read(buffer)) > 0; ) {
                        stream.write(buffer, 0, len);
                    }
                    inStream.close();
                    String json = stream.toString("UTF-8");

                    // An empty body is not posted, so the screen keeps what it already shows;
                    // non-empty text is queued to mMsgHandler and handled on the main thread.
                    if(json.length() > 0){
                        Message msg = new Message();
                        msg.obj = json;
                        msg.setTarget(mMsgHandler);
                        msg.sendToTarget();
                    }
                }catch (Exception e){
                }finally {
                    if (conn != null) conn.disconnect();
                }
            }
        };
    }
}
