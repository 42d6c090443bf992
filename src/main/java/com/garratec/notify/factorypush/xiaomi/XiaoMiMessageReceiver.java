/*
 * Receives Xiaomi push SDK callbacks, of which only onCommandResult does work. For a "register"
 * command with result code 0, it takes the first command argument as the regId. It sends that
 * regId to the server under the "xiaomi" label with the logged-in session and stores the user name
 * and regId locally. Any other result code is passed to outputErrorInfo, which logs a message for
 * four known codes. The arrival, click, pass-through and register-result callbacks are empty.
 */
package com.garratec.notify.factorypush.xiaomi;

import android.content.Context;
import android.util.Log;

import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;
import com.garratec.notify.NotifyInfoProcess;
import com.garratec.pocketgps.MainActivity;

import java.util.List;

public class XiaoMiMessageReceiver extends PushMessageReceiver {

    @Override
    public void onNotificationMessageClicked(Context context, MiPushMessage miPushMessage) {
    }

    @Override
    public void onNotificationMessageArrived(Context context, MiPushMessage miPushMessage) {

    }

    @Override
    public void onReceivePassThroughMessage(Context context, MiPushMessage miPushMessage) {

    }

    /**
     * 根据错误码输出错误信息
     */
    private void outputErrorInfo(long errorCode) {
        // Codes outside these four produce no log output.
        if(70000001L == errorCode) {
            Log.e("--", "[小米推送]由于网络原因导致push连接失败。");
        } else if(70000004L == errorCode) {
            Log.e("--", "[小米推送]push内部状态错误，遇到此类错误请联系开发人员。");
        } else if(70000002L == errorCode) {
            Log.e("--", "[小米推送]push连接的认证失败。");
        } else if(70000003L == errorCode) {
            Log.e("--", "[小米推送]客户端的发给PUSH通道的消息格式不合法。");
        }
    }

    @Override
    public void onCommandResult(Context context, MiPushCommandMessage miPushCommandMessage) {
        String command = miPushCommandMessage.getCommand();
        List<String> arguments = miPushCommandMessage.getCommandArguments();
        // The size checks turn a null or short argument list into null values instead of an
        // IndexOutOfBoundsException. For "register", the first argument holds the regId.
        String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments.get(0) : null);
        String cmdArg2 = ((arguments != null && arguments.size() > 1) ? arguments.get(1) : null);

        // 注册结果
        if("register".equals(command)) {
            // Zero means success. The same long code is forwarded unchanged on failure.
            if(miPushCommandMessage.getResultCode() == 0L) {
                Log.d("--", "[小米推送]成功获取到小米手机的RegId: " + cmdArg1);
                // 提交到后台配对
                MainActivity.SubmitPhoneTokenToServer(context, MainActivity.loginUser.sessionID, "xiaomi", cmdArg1);

                // 本地存储登录的用户名和DeviceToken
                NotifyInfoProcess.SetUserNameAndPhoneSN(context, MainActivity.loginUser.userName, cmdArg1);
            } else {
                this.outputErrorInfo(miPushCommandMessage.getResultCode());
            }
        }
    }

    /**
     * Left empty because the registration outcome is handled in the "register" branch of
     * onCommandResult.
     */
    @Override
    public void onReceiveRegisterResult(Context context, MiPushCommandMessage miPushCommandMessage) {

    }
}
