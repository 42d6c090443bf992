/*
 * Handles a tap on a Xiaomi push notification. It takes the "msg" query parameter of the intent's
 * data URI, undoes the Base64 layer and then the URL encoding (UTF-8), and parses the text as
 * JSON. The message is saved via NotifyInfoProcess.ProcessNotifyMsgObj. The first entry of the
 * "data" array is checked for a positive carID, which NotifyClickReceiver.DoNotifyInfoClickOfCar
 * uses to open the related car screen. Every handled outcome calls finish(), so nothing of this
 * activity remains visible.
 */
package com.garratec.notify.factorypush.xiaomi;

import android.app.Activity;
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
 * 小米推送消息点击接收处理
 * 注意：PUSH推送点击时，收到的参数为Base64(url_encode(pushContent))，二次编码需要处理
 * 在跳转的Actvity读取启动参数中的数据，进行入库和界面跳转管理
 */
public class XiaoMiNotifyClickActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d("--", "[小米推送]消息被用户点击...");

        // 从intent获取参数，参数已经通过base64编码,接着二次url解码,得到json格式返回值
        String msg;
        // A missing data URI or an absent "msg" parameter both cause a NullPointerException here,
        // which is caught to end the activity quietly.
        try {
            Uri uri = this.getIntent().getData();
            msg = uri.getQueryParameter("msg");
            if(msg.length() == 0) {
                finish();
                return;
            }
        } catch(NullPointerException e) {
            e.printStackTrace();
            finish();
            return;
        }

        try {
            // Malformed Base64 or a broken % escape raises IllegalArgumentException, which is
            // caught together with the encoding exception.
            String decodeMsg = new String(Base64.decode(msg, Base64.DEFAULT));
            msg = URLDecoder.decode(decodeMsg, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            e.printStackTrace();
            finish();
            return;
        }

        Log.d("--", "[小米推送]msg参数: " + msg);
        JSONObject msgObj;
        try {
            msgObj = new JSONObject(msg);
        } catch (JSONException e) {
            Log.i("--", "[小米推送]返回的json格式错误， 返回内容: \n" + msg + "\n error: " + e.getMessage());
            e.printStackTrace();
            finish();
            return;
        }

        // 入库存储，暂且都是存储到本地数据库
        Log.d("--", "[小米推送]保存推送消息到本地表...");
        // The message is saved whether or not a carID later allows navigation.
        NotifyInfoProcess.ProcessNotifyMsgObj(this, msgObj, false);

        // 跳转到相关车辆信息界面
        try {
            // If "data" or "carID" is absent, a JSONException is thrown and execution drops to the
            // closing finish(). A carID of 0 or below also skips navigation.
            JSONArray dataAry = msgObj.getJSONArray("data");
            if(dataAry.length() > 0) {
                JSONObject alaObj = dataAry.getJSONObject(0);
                int carID = alaObj.getInt("carID");
                if(carID > 0) {
                    // The activity is marked finishing before the car screen launches, but it is
                    // still valid as a Context for that call.
                    finish();
                    Log.d("--", "[小米推送]调起通知信息的相关车辆信息界面, carID: " + carID);
                    NotifyClickReceiver.DoNotifyInfoClickOfCar(this, carID);
                    return;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        finish();
    }
}
