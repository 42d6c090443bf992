package com.garratec.notify.factorypush.huawei;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.huawei.hms.support.api.push.PushReceiver;
import com.garratec.notify.NotifyInfoProcess;
import com.garratec.pocketgps.MainActivity;

/**
 * 华为推送消息接收器
 */

public class HuaWeiPushReceiver extends PushReceiver {

    /**
     * 获取到push token后的回调，将token提交到服务端
     * @param context
     * @param token
     * @param extras
     */
    @Override
    public void onToken(Context context, String token, Bundle extras) {
        Log.i("--", "华为HMSAgent返回token:" + token + ", belongId:" + extras.getString("belongId"));
        MainActivity.SubmitPhoneTokenToServer(context, MainActivity.loginUser.sessionID, "huawei", token);
        NotifyInfoProcess.SetUserNameAndPhoneSN(context, MainActivity.loginUser.userName, token);
    }

    /**
     * The connection with the push server changes the status monitor callback
     * @param context
     * @param pushState
     */
    @Override
    public void onPushState(Context context, boolean pushState) {
        Log.d("--", "华为HMSAgent的push连接状态变更为:" + pushState);
    }


    /**
     * Push transparent message processing callback
     * @param context
     * @param msg
     * @param bundle
     * @return
     *      接收华为推送的透传消息，比如推送消息通知
     *      结果由父类直接返回
     */
    @Override
    public boolean onPushMsg(Context context, byte[] msg, Bundle bundle) {
        Log.d("--", "华为HMSAgent,收到透传消息:" + (new String(msg)));

        return super.onPushMsg(context, msg, bundle);
    }

    /**
     * Notification callback message Click event
     * @param context
     * @param event
     * @param extras
     */
    @Override
    public void onEvent(Context context, Event event, Bundle extras) {
        super.onEvent(context, event, extras);

        //透传消息处理逻辑在推送通知被用户点击时，因此这个回调对于透传消息相当于是一个空操作
        Log.d("--", "华为通知栏click事件，event:" + event.toString() + ", extras:" + extras.toString());
    }
}
