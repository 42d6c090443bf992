/*
 * Result of a service call that keeps the transport status apart from the server's business
 * result. The one-argument constructor reports a failure status and leaves errorCode 0, errorMsg
 * empty and returnData null. The three-argument constructor always sets STATUS_OK, and
 * ServiceProxy calls it only after a 200 reply has been parsed, so errorCode is meaningful only
 * when the status is STATUS_OK.
 */
package com.garratec.http;

//服务响应数据类
public class ServiceResponseContent {
    /**
     * ServiceProxy never produces this value; only the no-argument constructor sets it.
     */
    public static final int STATUS_UNKNOWN = -1;                    //状态未知
    public static final int STATUS_OK = 0x00;                       //参数正确，发送成功，接收成功
    public static final int STATUS_URI_ERROR = 0x01;                //URI解析失败
    public static final int STATUS_REQUEST_JSON_ERROR = 0x02;       //请求json打包失败
    public static final int STATUS_REQUEST_ERROR = 0x03;            //请求出错
    public static final int STATUS_RESPONSE_JSON_ERROR = 0x04;      //返回数据格式非json或格式(Json)有误
    public static final int STATUS_HTTP_STATUS_ERROR = 0x05;        //非 HttpStatus.SC_OK(200) 时

    private int mResponseStatus;//接收状况
    private int mErrorCode;     //业务错误码
    private String mErrorMsg = "";//业务错误数据
    /**
     * Holds the parsed returnData value, whatever JSON type it was, or null.
     */
    private Object mReturnData = null;

    public ServiceResponseContent() {
        mResponseStatus = STATUS_UNKNOWN;
    }

    public ServiceResponseContent(int responseStatus) {
        mResponseStatus = responseStatus;
    }

    public ServiceResponseContent(int errorCode, String errorMsg, Object returnData) {
        mResponseStatus = STATUS_OK;
        mErrorCode = errorCode;
        mErrorMsg = errorMsg;
        mReturnData = returnData;
    }

    //receive status
    public int getResponseStatus() {
        return mResponseStatus;
    }

    public void setResponseStatus(int responseStatus) {
        mResponseStatus = responseStatus;
    }

    //error code
    public int getErrorCode() {
        return mErrorCode;
    }

    public void setErrorCode(int errorCode) {
        mErrorCode = errorCode;
    }

    //error message
    public String getErrorMessage() {
        return mErrorMsg;
    }

    public void setErrorMessage(String errorMessage) {
        mErrorMsg = errorMessage;
    }

    //return data
    public Object getReturnData() {
        return mReturnData;
    }

    public void setReturnData(Object returnData) {
        mReturnData = returnData;
    }

}
