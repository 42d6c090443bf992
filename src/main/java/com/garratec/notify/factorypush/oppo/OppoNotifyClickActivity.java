/*
 * Opens from a tap on an OPPO push notification and routes it. The msg query parameter of the
 * launching URI is Base64-decoded, then URL-decoded as UTF-8 and parsed as JSON. The result is
 * passed to NotifyInfoProcess, and a positive carID in the first data entry opens that car through
 * NotifyClickReceiver. Every failure finishes the activity without navigating.
 */
package com.garratec.notify.factorypush.oppo;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import com.garratec.notify.NotifyClickReceiver;
import com.garratec.notify.NotifyInfoProcess;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * OPPO推送通知消息点击后对应的Activity
 */
public class OppoNotifyClickActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d("--", "[OPPO推送]消息被用户点击...");

        String strMsg;
        try {
            Intent intent = getIntent();
            Uri uri = intent.getData();
            // A null URI or an absent parameter makes the length check throw NullPointerException,
            // which is caught below; an empty value finishes directly.
            strMsg = uri.getQueryParameter("msg");
            if( strMsg.length() == 0 ){
                this.finish();
                return;
            }
        }
        catch (NullPointerException e) {
            e.printStackTrace();
            this.finish();
            return;
        }

        //进行解码
        try {
            // The Base64 layer comes off first and URL decoding second, so the sender must
            // URL-encode first and Base64-encode second.
            strMsg = new String(Base64.decode(strMsg, Base64.DEFAULT));
            strMsg = URLDecoder.decode(strMsg, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            e.printStackTrace();
            this.finish();
            return;
        }

        Log.d("--", "[OPPO推送]msg参数: " + strMsg);

        JSONObject json;
        try {
            json = new JSONObject(strMsg);
        } catch (JSONException e) {
            Log.i("--", "[OPPO推送]返回的json格式错误， 返回内容: \n" + strMsg + "\n error: " + e.getMessage());
            e.printStackTrace();
            this.finish();
            return;
        }
        //处理json对象，显示对应的通知信息界面...

        Log.d("--", "[OPPO推送]保存推送消息到本地表...");
        NotifyInfoProcess.ProcessNotifyMsgObj(this, json, false);

        try {
            //数据json解析...
            JSONArray jsonArray = json.getJSONArray("data");
            if (jsonArray.length() > 0) {
                JSONObject jsonObj = jsonArray.getJSONObject(0);

                // getInt throws JSONException when carID is missing or not numeric, which skips
                // navigation and ends at the final finish.
                int carID = jsonObj.getInt("carID");

                if (carID > 0) {
                    // finish() only marks the activity to close, so it can still act as the
                    // context for the call below.
                    this.finish();

                    Log.d("--", "[OPPO推送]调起通知信息的相关车辆信息界面, carID: " + carID);
                    NotifyClickReceiver.DoNotifyInfoClickOfCar(this, carID);
                    return;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        this.finish();
    }
}
