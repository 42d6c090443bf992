/*
 * Receives vivo push SDK callbacks, leaving the click callback empty. When a registration ID
 * arrives, it sends the ID with the logged-in user's session to the server under the "vivo" label
 * and stores the user name and regId locally.
 */
package com.garratec.notify.factorypush.vivo;

import android.content.Context;
import android.util.Log;

import com.vivo.push.model.UPSNotificationMessage;
import com.vivo.push.sdk.OpenClientPushMessageReceiver;
import com.garratec.notify.NotifyInfoProcess;
import com.garratec.pocketgps.MainActivity;

public class VivoPushMessageReceiver extends OpenClientPushMessageReceiver {
    @Override
    public void onNotificationMessageClicked(Context context, UPSNotificationMessage upsNotificationMessage) {
    }

    @Override
    public void onReceiveRegId(Context context, String regId) {
        // Both calls below dereference MainActivity.loginUser, so a user must already be logged in
        // when the regId arrives.
        Log.i("--", "[VIVO推送]成功获取到regId:" + regId);

        // 提交到服务端
        MainActivity.SubmitPhoneTokenToServer(context, MainActivity.loginUser.sessionID, "vivo", regId);

        // 本地存储登录的用户名和DeviceToken
        NotifyInfoProcess.SetUserNameAndPhoneSN(context, MainActivity.loginUser.userName, regId);
    }
}
