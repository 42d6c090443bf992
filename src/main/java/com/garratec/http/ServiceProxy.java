/*
 * Sends a command as a JSON POST to a service URL and turns the reply into a
 * ServiceResponseContent, either blocking in DoPost or on an AsyncTask through DoPostAsync. Both
 * paths build the same body: a timestamp in seconds, the app and cmd strings, then the request
 * params flattened into that same top-level object by HashMap2JSONObject. A 200 reply must be a
 * JSON object with an errorCode, and each failure along the way is reported as a transport status
 * code rather than thrown. One static OnSessionInvalid listener, set through SetOnSessionInvalid,
 * is shared by every instance and fired whenever a reply carries the invalid-session code.
 */
package com.garratec.http;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ServiceProxy {
    /**
     * Shared by all proxies; while it is null, an invalid session shows up only in the returned
     * error code.
     */
    private static OnSessionInvalid onSessionInvalid;

    //Post（异步方式）
    public AsyncTask DoPostAsync(String serviceURL, ServiceRequestContent serviceRequest, OnServiceResponse intf) {
        //在线程中执行
        MyHttpPost httpPost = new MyHttpPost();
        // Argument order must match doInBackground, which reads the URL, the request and the
        // callback from params[0], [1] and [2].
        httpPost.execute(serviceURL, serviceRequest, intf);
        return httpPost;
    }

    //Post（同步方式）
    public ServiceResponseContent DoPost(String serviceURL, ServiceRequestContent serviceRequest) {
        //检查服务URL
        URL url;
        // Blocks the calling thread for the whole exchange, from connecting to reading the reply.
        try {
            url = new URL(serviceURL);
        } catch (MalformedURLException ex) {
            return new ServiceResponseContent(ServiceResponseContent.STATUS_URI_ERROR);
        }

        //创建要POST提交的json
        JSONObject jsonRequest = new JSONObject();
        try {
            jsonRequest.put("t", System.currentTimeMillis() / 1000);    //格林威治时间1970年01月01日00时00分00秒起至现在的总秒数
            jsonRequest.put("a", serviceRequest.app);
            jsonRequest.put("cmd", serviceRequest.cmd);
            // Params are written into the same object as t, a and cmd, so a param named t, a or
            // cmd replaces that field.
            if (!HashMap2JSONObject(serviceRequest.params, jsonRequest)) {
                return new ServiceResponseContent(ServiceResponseContent.STATUS_REQUEST_JSON_ERROR);
            }
        } catch (JSONException e) {
            return new ServiceResponseContent(ServiceResponseContent.STATUS_REQUEST_JSON_ERROR);
        }

        //发送POST申请
        try {
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            conn.addRequestProperty("Content-Type", "application/json");
            conn.addRequestProperty("Charset", "UTF-8");

            String content = jsonRequest.toString();
            Log.i("--", content);
            byte[] data = content.getBytes(Charset.forName("UTF-8"));
            // The length is the UTF-8 byte count, not the character count; for example, one
            // Chinese character adds three bytes.
            conn.addRequestProperty("Content-length", data.length + "");

            OutputStream os = conn.getOutputStream();
            os.write(data);
            os.close();

            // Any status other than 200, including other 2xx codes, gives STATUS_HTTP_STATUS_ERROR
            // and the body is not read.
            if (HttpURLConnection.HTTP_OK == conn.getResponseCode()) {
                StringBuilder stringBuilder = new StringBuilder();
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(conn.getInputStream(), Charset.forName("UTF-8")));

                String temp;
                // readLine strips line endings, so each line gets a newline back; the trailing
                // whitespace does not disturb the JSON parser.
                while ((temp = bufferedReader.readLine()) != null) {
                    stringBuilder.append(temp).append("\n");
                }
                bufferedReader.close();

                //解析返回的json数据
                String strData = stringBuilder.toString();
                Log.i("--", strData);

                // A body that is not a JSON object throws JSONException, which the catch below
                // reports as STATUS_RESPONSE_JSON_ERROR.
                JSONObject jsonResponse = new JSONObject(strData);
                if (!jsonResponse.has("errorCode")) {
                    return new ServiceResponseContent(ServiceResponseContent.STATUS_RESPONSE_JSON_ERROR);
                }
                int errorCode = jsonResponse.getInt("errorCode");

                // errorMsg is optional and defaults to an empty string.
                String errorMsg = "";
                if (jsonResponse.has("errorMsg")) {
                    errorMsg = jsonResponse.getString("errorMsg");
                }

                // The listener runs on the calling thread, and the reply is still returned as a
                // normal STATUS_OK result that carries this code.
                if (errorCode == 65536 * 0xA + 0x10) {//无效会话
                    if (onSessionInvalid != null) {
                        onSessionInvalid.OnInvalid();
                    }
                }

                // opt gives null when returnData is absent, but an explicit JSON null arrives as
                // JSONObject.NULL; the async path turns both into null.
                Object returnData = jsonResponse.opt("returnData");
                return new ServiceResponseContent(errorCode, errorMsg, returnData);
            } else {
                return new ServiceResponseContent(ServiceResponseContent.STATUS_HTTP_STATUS_ERROR);
            }
        } catch (JSONException e) {
            return new ServiceResponseContent(ServiceResponseContent.STATUS_RESPONSE_JSON_ERROR);
        } catch (IOException e) {
            e.printStackTrace();
            return new ServiceResponseContent(ServiceResponseContent.STATUS_REQUEST_ERROR);
        } catch (Exception e) {
            // Other runtime failures get the same status as I/O errors, so the status alone cannot
            // tell them apart.
            e.printStackTrace();
            return new ServiceResponseContent(ServiceResponseContent.STATUS_REQUEST_ERROR);
        }
    }

    /**
     * Replaces the single listener used by every proxy; passing null stops notifications.
     */
    public static void SetOnSessionInvalid(OnSessionInvalid intf) {
        onSessionInvalid = intf;
    }

    /**
     * Copies each entry into jsonObj and recurses into HashMap values (LinkedHashMap included, as
     * a subclass) so nested maps become nested JSON objects; every other value, including other
     * Map types, goes to put unchanged. The method returns false on the first JSONException and
     * leaves the entries already copied in jsonObj, and both callers then abandon the request.
     */
    private boolean HashMap2JSONObject(Map<String, Object> map, JSONObject jsonObj) {
        for (String key : map.keySet()) {
            Object val = map.get(key);
            try {
                // For example, params {"pos": {"lon": 1}} with an inner HashMap end up in the
                // request as the nested object "pos":{"lon":1}.
                if (val instanceof HashMap<?, ?>) {
                    @SuppressWarnings("unchecked")
                    HashMap<String, Object> hashMap = (HashMap<String, Object>) val;

                    JSONObject valJb = new JSONObject();
                    if (!HashMap2JSONObject(hashMap, valJb)) {
                        return false;
                    } else {
                        jsonObj.put(key, valJb);
                    }
                } else {
                    jsonObj.put(key, val);
                }
            } catch (JSONException e) {
                return false;
            }
        }
        return true;
    }

    /**
     * Background form of DoPost: doInBackground runs the exchange on a worker thread, and
     * onPostExecute passes the result to the callback on the main thread.
     */
    private class MyHttpPost extends AsyncTask<Object, Object, Object> {
        /**
         * Set from params[2] in doInBackground and read in onPostExecute; if it is null the result
         * is dropped.
         */
        private OnServiceResponse mIntf;

        @Override
        protected Object doInBackground(Object... params) {
            mIntf = (OnServiceResponse) params[2];
            //检查服务URL
            URL url;
            try {
                // params[0] is converted with toString, so any object whose text is a valid URL
                // works.
                url = new URL(params[0].toString());
            } catch (MalformedURLException ex) {
                Log.e("--", "HTTP Post时，URL解析失败: error: " + ex.toString());
                return new ServiceResponseContent(ServiceResponseContent.STATUS_URI_ERROR);
            }
            ServiceRequestContent serviceRequest = (ServiceRequestContent) params[1];

            //创建要POST提交的json
            JSONObject jsonRequest = new JSONObject();
            try {
                jsonRequest.put("t", System.currentTimeMillis() / 1000);
                jsonRequest.put("a", serviceRequest.app);
                jsonRequest.put("cmd", serviceRequest.cmd);
                if (!HashMap2JSONObject(serviceRequest.params, jsonRequest)) {
                    Log.e("--", "HTTP Post时，HashMap2JSONObject失败.");
                    return new ServiceResponseContent(ServiceResponseContent.STATUS_REQUEST_JSON_ERROR);
                }
            } catch (JSONException e) {
                Log.e("--", "HTTP Post时，打包请求JSON失败: " + e.toString());
                // Unlike DoPost, a JSONException while building the request maps to
                // STATUS_REQUEST_ERROR here, while a HashMap2JSONObject failure still gives
                // STATUS_REQUEST_JSON_ERROR.
                return new ServiceResponseContent(ServiceResponseContent.STATUS_REQUEST_ERROR);
            }

            //发送POST申请
            try {
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setDoOutput(true);
                conn.setDoInput(true);
                conn.setUseCaches(false);
                conn.setRequestMethod("POST");
                conn.addRequestProperty("Content-Type", "application/json");
                conn.addRequestProperty("Charset", "UTF-8");

                String content = jsonRequest.toString();
                Log.i("--", content);
                byte[] data = content.getBytes(Charset.forName("UTF-8"));
                conn.addRequestProperty("Content-length", data.length + "");

                OutputStream os = conn.getOutputStream();
                os.write(data);
                os.close();

                int code = conn.getResponseCode();
                if (HttpURLConnection.HTTP_OK == code) {
                    StringBuilder stringBuilder = new StringBuilder();
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(conn.getInputStream(), Charset.forName("UTF-8")));

                    String temp;
                    while ((temp = bufferedReader.readLine()) != null) {
                        stringBuilder.append(temp).append("\n");
                    }
                    bufferedReader.close();

                    //解析返回的json数据
                    String strData = stringBuilder.toString();
                    Log.i("--", strData);

                    JSONObject jsonResponse = new JSONObject(strData);
                    if (!jsonResponse.has("errorCode")) {
                        Log.e("--", "HTTP Post时, 服务器返回json中，无errorCode字段.");
                        return new ServiceResponseContent(ServiceResponseContent.STATUS_RESPONSE_JSON_ERROR);
                    }
                    int errorCode = jsonResponse.getInt("errorCode");

                    String errorMsg = "";
                    if (jsonResponse.has("errorMsg")) {
                        errorMsg = jsonResponse.getString("errorMsg");
                    }

                    if (errorCode == 65536 * 0xA + 0x10) {//无效会话
                        if (onSessionInvalid != null) {
                            // This runs on the worker thread, not the main thread, so the listener
                            // cannot update UI directly.
                            onSessionInvalid.OnInvalid();
                        }
                    }

                    Object returnData = null;
                    // An absent returnData and an explicit JSON null both leave returnData as Java
                    // null.
                    if (jsonResponse.has("returnData") && !jsonResponse.isNull("returnData")) {
                        returnData = jsonResponse.opt("returnData");
                    }
                    return new ServiceResponseContent(errorCode, errorMsg, returnData);
                } else {
                    Log.e("--", "HTTP Post时，服务器返回的HTTP Code: " + code);
                    return new ServiceResponseContent(ServiceResponseContent.STATUS_HTTP_STATUS_ERROR);
                }
            } catch (JSONException e) {
                Log.e("--", "HTTP Post时，发生JSONException异常: " + e.toString());
                return new ServiceResponseContent(ServiceResponseContent.STATUS_RESPONSE_JSON_ERROR);
            } catch (IOException e) {
                e.printStackTrace();
                Log.e("--", "HTTP Post时，发生IOException异常: " + e.toString());
                return new ServiceResponseContent(ServiceResponseContent.STATUS_REQUEST_ERROR);
            } catch (Exception e) {
                Log.e("--", "HTTP Post时，发生Exception异常: " + e.toString());
                e.printStackTrace();
                return new ServiceResponseContent(ServiceResponseContent.STATUS_REQUEST_ERROR);
            }
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            if (mIntf != null) {
                // Every return in doInBackground produces a ServiceResponseContent, and this cast
                // relies on that.
                ServiceResponseContent rsContent = (ServiceResponseContent) o;
                mIntf.OnResponse(rsContent);
            }
        }
    }


}
