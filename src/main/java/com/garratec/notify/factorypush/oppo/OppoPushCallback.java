/*
 * Receives OPPO push SDK callbacks, and only registration is acted on. On success, the regId is
 * sent to the server as the phone token tagged "oppo" under the logged-in user's session, and
 * handed to NotifyInfoProcess with the user name. On failure, GetErrorMsg turns the code into
 * readable text and registration is requested again. There are at most three retries, counted by a
 * static counter shared across all instances. The context given to the constructor is used for the
 * success calls, and every other callback has an empty body.
 */
package com.garratec.notify.factorypush.oppo;

import android.content.Context;
import android.util.Log;

import com.coloros.mcssdk.PushManager;
import com.coloros.mcssdk.callback.PushCallback;
import com.coloros.mcssdk.mode.SubscribeResult;
import com.garratec.notify.NotifyInfoProcess;
import com.garratec.pocketgps.MainActivity;

import java.util.List;

//OPPO推送消息回调处理
public class OppoPushCallback implements PushCallback {
    /**
     * Error list
     * 1,ERR_SERVICE_CURRENTLY_UNAVAILABLE -1      Service Currently Unavailable 服务不可用，此时请开发者稍候再试
     * 2,ERR_SUCCESS 0      Success 成功，只表明接口调用成功
     * 3,ERR_MISSING_REQUIRED_ARGUMENTS 40     Missing RequiredArguments 缺少必选参数 ，API文档中设置为必选的参数是必传的，请仔细核对文档
     * 4,ERR_INVALID_ARGUMENTS 41      Invalid Arguments 参数错误，一般是用户传入参数非法引起的，请仔细检查入参格式、范围是否一一对应
     * 5,ERR_INSUFFICIENT_ISV_PERMISSIONS 11       Insufficient ISV Permissions 无此API调用权限，开发者权限不足
     * 6,ERR_HTTP_ACTION_NOT_ALLOWED 12      Http Action Not Allowed HTTP 方法不正确
     * 7,ERR_APP_CALL_LIMITED 13     App Call Limited 应用调用次数超限，包含调用频率超限
     * 8,ERR_INVALID_APP_KEY 14      Invalid App Key 无效的AppKey参数
     * 9,ERR_MISSING_APP_KEY 15      Missing App Key 缺少AppKey参数
     * 10,ERR_INVALID_SIGNATURE_SIGN 16      Invalid Signature sign校验不通过，无效签名
     * 11,ERR_MISSING_SIGNATURE 17       Missing Signature 缺少签名参数
     * 12,ERR_MISSING_TIMESTAMP 18       Missing Timestamp 缺少时间戳参数
     * 13,ERR_NVALID_TIMESTAMP 19        Invalid Timestamp 非法的时间戳参数
     * 14,ERR_INVALID_METHOD 20          Invalid Method 不存在的方法名
     * 15,ERR_MISSING_METHOD 21          Missing Method 缺少方法名参数
     * 16,ERR_MISSING_VERSION 22         Missing Version 缺少版本参数
     * 17,ERR_INVALID_VERSION 23         Invalid Version 非法的版本参数，用户传入的版本号格式错误，必需为数字格式
     * 18,ERR_UNSUPPORTED_VERSION 24     Unsupported Version 不支持的版本号，用户传入的版本号没有被提供
     * 19,ERR_INVALID_ENCODING 25        Invalid encoding 编码错误，一般是用户做http请求的时候没有用UTF-8编码请求造成
     * 20,ERR_IP_BLACK_LIST 26           IP Black List IP黑名单
     */
    private Context mContext = null;

    /**
     * -2 is a local value that is not among the SDK codes listed above, yet GetErrorMsg still
     * gives it a message.
     */
    private static final int ERR_INIT_VALUE = -2;
    private static final int ERR_SERVICE_CURRENTLY_UNAVAILABLE = -1;
    private static final int ERR_SUCCESS = 0;
    private static final int ERR_MISSING_REQUIRED_ARGUMENTS = 40;
    private static final int ERR_INVALID_ARGUMENTS = 41;
    private static final int ERR_INSUFFICIENT_ISV_PERMISSIONS = 11;
    private static final int ERR_HTTP_ACTION_NOT_ALLOWED = 12;
    private static final int ERR_APP_CALL_LIMITED = 13;
    private static final int ERR_INVALID_APP_KEY = 14;
    private static final int ERR_MISSING_APP_KEY = 15;
    private static final int ERR_INVALID_SIGNATURE_SIGN = 16;
    private static final int ERR_MISSING_SIGNATURE = 17;
    private static final int ERR_MISSING_TIMESTAMP = 18;
    private static final int ERR_NVALID_TIMESTAMP = 19;
    private static final int ERR_INVALID_METHOD = 20;
    private static final int ERR_MISSING_METHOD = 21;
    private static final int ERR_MISSING_VERSION = 22;
    private static final int ERR_INVALID_VERSION = 23;
    private static final int ERR_UNSUPPORTED_VERSION = 24;
    private static final int ERR_INVALID_ENCODING = 25;
    private static final int ERR_IP_BLACK_LIST = 26;

    /**
     * This counter is static and only incremented in onRegister, so the three-retry limit counts
     * over the whole process, not per instance or per registration round.
     */
    private static int retryTimes = 0;

    /**
     * The context is kept for the life of this callback object and used when a successful
     * registration result is submitted.
     */
    public OppoPushCallback(Context context) {
        this.mContext = context;
    }

    /**
     * The cases match the constant values, not their numeric order, so a new code needs both a
     * constant and a case. Any code without a case, such as 99, returns the unknown-code text
     * followed by 99.
     */
    private static String GetErrorMsg(int code){
        switch (code){
            case ERR_INIT_VALUE:
                return "initvalue初始值";
            case ERR_SERVICE_CURRENTLY_UNAVAILABLE:
                return "Service Currently Unavailable  服务不可用，此时请开发者稍候再试";
            case ERR_SUCCESS:
                return "成功，只表明接口调用成功";
            case ERR_MISSING_REQUIRED_ARGUMENTS:
                return "Missing Required Arguments 缺少必选参数 ，API文档中设置为必选的参数是必传的，请仔细核对文档";
            case ERR_INVALID_ARGUMENTS:
                return "Invalid Arguments 参数错误，一般是用户传入参数非法引起的，请仔细检查入参格式、范围是否一一对应";
            case ERR_INSUFFICIENT_ISV_PERMISSIONS:
                return "Insufficient ISV Permissions 无此API调用权限，开发者权限不足";
            case ERR_HTTP_ACTION_NOT_ALLOWED:
                return "Http Action Not Allowed HTTP 方法不正确";
            case ERR_APP_CALL_LIMITED:
                return "App Call Limited 应用调用次数超限，包含调用频率超限";
            case ERR_INVALID_APP_KEY:
                return "Invalid App Key 无效的AppKey参数";
            case ERR_MISSING_APP_KEY:
                return "Missing App Key 缺少AppKey参数";
            case ERR_INVALID_SIGNATURE_SIGN:
                return "Invalid Signature sign校验不通过，无效签名";
            case ERR_MISSING_SIGNATURE:
                return "Missing Signature 缺少签名参数";
            case ERR_MISSING_TIMESTAMP:
                return "Missing Timestamp 缺少时间戳参数";
            case ERR_NVALID_TIMESTAMP:
                return "Invalid Timestamp 非法的时间戳参数";
            case ERR_INVALID_METHOD:
                return "Invalid Method 不存在的方法名";
            case ERR_MISSING_METHOD:
                return "Missing Method 缺少方法名参数";
            case ERR_MISSING_VERSION:
                return "Missing Version 缺少版本参数";
            case ERR_INVALID_VERSION:
                return "Invalid Version 非法的版本参数，用户传入的版本号格式错误，必需为数字格式";
            case ERR_UNSUPPORTED_VERSION:
                return "Unsupported Version 不支持的版本号，用户传入的版本号没有被提供";
            case ERR_INVALID_ENCODING:
                return "Invalid encoding 编码错误，一般是用户做http请求的时候没有用UTF-8编码请求造成";
            case ERR_IP_BLACK_LIST:
                return "IP Black List IP黑名单";
        }

        return "未知的错误码:" + code;
    }

    /**
     * Push status and notification status results are ignored.
     */
    @Override
    public void onGetPushStatus(int code, int status) {

    }

    @Override
    public void onGetNotificationStatus(int code, int status) {

    }

    /**
     * 成功注册push服务，获取regId
     * @param code  返回码
     * @param regId App在推送平台的注册id。
     * 注意：服务端向客户端推送SDK或者第三方推送平台透传消息时需要用与唯一推送对象标志。重要！
     */
    @Override
    public void onRegister(int code, String regId) {
        // Only code 0 counts as success. MainActivity.loginUser is read directly, so a user must
        // already be logged in when the registration result arrives.
        if (code == ERR_SUCCESS) {
            Log.d("--", "[OPPO推送]成功获取到OPPO手机的regId: " + regId );
            MainActivity.SubmitPhoneTokenToServer(mContext, MainActivity.loginUser.sessionID, "oppo", regId);
            NotifyInfoProcess.SetUserNameAndPhoneSN(mContext, MainActivity.loginUser.userName, regId);
        }
        else{
            Log.e("--", "[OPPO推送]register失败, 错误信息: " + GetErrorMsg(code));

            // Trace: the first three failures call getRegister with retryTimes at 0, 1 and 2 and
            // log attempts 1 to 3. From the fourth failure onward, only the error message is
            // logged.
            if( retryTimes < 3 ) {
                Log.d("--", "[OPPO推送]第" + (retryTimes + 1) + "次重试重新获取regId...");
                PushManager.getInstance().getRegister();
                retryTimes++;
            }
        }
    }

    /**
     * Unregistration, push-time, account, tag and alias results are all ignored; this class issues
     * none of those requests itself, only getRegister.
     */
    @Override
    public void onUnRegister(int code) {

    }

    @Override
    public void onSetPushTime(int code, String s) {

    }

    @Override
    public void onSetUserAccounts(int code, List<SubscribeResult> list) {

    }

    @Override
    public void onUnsetUserAccounts(int code, List<SubscribeResult> list) {

    }

    @Override
    public void onGetUserAccounts(int code, List<SubscribeResult> list) {

    }

    @Override
    public void onSetTags(int code, List<SubscribeResult> list) {

    }

    @Override
    public void onUnsetTags(int code, List<SubscribeResult> list) {

    }

    @Override
    public void onGetTags(int code, List<SubscribeResult> list) {

    }

    @Override
    public void onSetAliases(int code, List<SubscribeResult> list) {

    }

    @Override
    public void onUnsetAliases(int code, List<SubscribeResult> list) {

    }

    @Override
    public void onGetAliases(int code, List<SubscribeResult> list) {

    }
}
