/*
 * Opens from a tap on a Huawei push notification. onCreate reverses the encoding that
 * createNotifyIntentString applies to the msg parameter, parses the JSON and passes it to
 * NotifyInfoProcess. If the first data entry has a positive carID, it then opens that car through
 * NotifyClickReceiver. The two methods must keep matching encode and decode layers, and any
 * failure logs and finishes the activity.
 */
package com.garratec.notify.factorypush.huawei;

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
 * 华为HMS通知消息点击后对应的Activity
 */
public class HuaWeiNotifyClickActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d("--", "[华为推送]消息被用户点击...");

        String strMsg;
        try {
            Intent intent = getIntent();
            Uri uri = intent.getData();
            // A null URI or an absent msg parameter makes the length check below throw
            // NullPointerException, which is caught underneath.
            strMsg = uri.getQueryParameter("msg");
            Log.d("--", "[华为推送]消息msg(base64) = " + strMsg);
            if( strMsg.length() == 0 ){
                Log.d("--", "[华为推送]消息msg(base64)长度为0,消息异常。");
                this.finish();
                return;
            }
        }
        catch (NullPointerException e) {
            Log.d("--", "[华为推送]消息msg参数为null.");
            e.printStackTrace();
            this.finish();
            return;
        }

        //进行解码
        try {
            strMsg = new String(Base64.decode(strMsg, Base64.DEFAULT));
            // Reverses Uri.encode, which writes spaces as %20 and '+' as %2B, so URLDecoder
            // reading '+' as a space changes nothing in the round trip.
            strMsg = URLDecoder.decode(strMsg, "UTF-8");
            Log.d("--", "[华为推送]消息msg进行base64解码后结果: " + strMsg );
        }
        catch (UnsupportedEncodingException | IllegalArgumentException e) {
            Log.d("--", "[华为推送]消息msg进行base64解码发生错误: " + e.getMessage() );
            e.printStackTrace();
            this.finish();
            return;
        }

        Log.d("--", "[华为推送]msg参数: " + strMsg);

        JSONObject json;
        try {
            json = new JSONObject(strMsg);
        } catch (JSONException e) {
            Log.i("--", "[华为推送]返回的json格式错误， 返回内容: \n" + strMsg + "\n error: " + e.getMessage());
            e.printStackTrace();
            this.finish();
            return;
        }
        //处理json对象，显示对应的通知信息界面...

        Log.d("--", "[华为推送]保存推送消息到本地表...");
        NotifyInfoProcess.ProcessNotifyMsgObj(this, json, false);

        try {
            //数据json解析...
            JSONArray jsonArray = json.getJSONArray("data");
            if (jsonArray.length() > 0) {
                JSONObject jsonObj = jsonArray.getJSONObject(0);

                // A missing data array, a missing carID or a non-integer carID throws
                // JSONException, which skips navigation and reaches the plain finish at the end.
                int carID = jsonObj.getInt("carID");

                if (carID > 0) {
                    // finish() only schedules the close, so this activity still serves as the
                    // context for the call below.
                    this.finish();

                    Log.d("--", "[华为推送]调起通知信息的相关车辆信息界面, carID: " + carID);
                    NotifyClickReceiver.DoNotifyInfoClickOfCar(this, carID);
                    return;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        this.finish();
    }

    //构造一个华为消息调起本类的Intent字串
    public static String createNotifyIntentString(String strMsg) {

        // Example: "a b" becomes "a%20b" and then Base64 "YSUyMGI="; NO_WRAP keeps line breaks out
        // of the encoded text.
        String strMsgBase64 = Base64.encodeToString(Uri.encode(strMsg).getBytes(),
                Base64.NO_WRAP);

        // Base64 output may contain +, / and =, so it is URI-encoded again, giving "YSUyMGI%3D";
        // getQueryParameter in onCreate undoes this layer.
        Intent i = new Intent(Intent.ACTION_VIEW,
                Uri.parse("huaweinotify://com.garratec.pocketgps/notification?msg="
                        + Uri.encode(strMsgBase64)));
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.setAction("android.intent.action.VIEW");

        // The result is an intent: URI string carrying the data, action and flags, which
        // Intent.parseUri can rebuild into the same intent.
        return i.toUri(Intent.URI_INTENT_SCHEME);
    }
}
