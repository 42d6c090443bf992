/*
 * Collects a user name and password, keeps the login button disabled until the agreement box is
 * checked and both trimmed fields hold text, and posts an app_Login request through ServiceProxy.
 * A successful reply is unpacked into a Bundle that goes back to the starting activity with
 * LOGIN_RESULT_OK before the screen finishes. Each failure stage shows a Toast and leaves the
 * screen open. Tapping the policy text downloads the policy on a worker thread and stores it in
 * mPolicyText. The worker then posts a message to policyTextGotHandler, which shows the text in a
 * dialog on the main thread.
 */
package com.garratec.pocketgps;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.garratec.http.OnServiceResponse;
import com.garratec.http.ServiceProxy;
import com.garratec.http.ServiceRequestContent;
import com.garratec.http.ServiceResponseContent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录界面Activity
 */
public class LoginActivity extends Activity
{
    /**
     * Has the same value, 0, as Activity.RESULT_CANCELED, which a caller receives when this
     * activity finishes without calling setResult.
     */
    public static final int LOGIN_RESULT_ACTIVITY_KILLED_AFTER_RESTART =0;  // 应用死亡导致的销毁
    public static final int LOGIN_RESULT_OK = 1;                    // 登录成功
    public static final int LOGIN_RESULT_CANCEL = 2;   // 主动取消

    private EditText txtUser;
    private EditText txtPwd;
    private ImageView imgLoginEye;
    private Button btnLogin;
    private TextView txtLoginHelp;
    /**
     * Trimmed password from the latest login click; the success callback copies it into the
     * result, since the reply data carries no password.
     */
    private String mPwd;
    private CheckBox chkAgreePolicy;
    private TextView txtUserPolicy;

    /**
     * Mirrors the agreement box; checkAndSetLoginButton reads this field rather than the box
     * itself.
     */
    private boolean mAgreeChecked = false;
    /**
     * False means the password is masked, which is how the screen starts; each eye tap flips it
     * after changing the icon and transformation.
     */
    private boolean mLoginEyesOpen = false;
    /**
     * Written by the download thread before it posts MSG_POLICY_GOT, and read only when that
     * message is handled.
     */
    private String mPolicyText;

    private final int MSG_POLICY_GOT = 1;
    private final int MSG_POLICY_GOT_FAIL = 2;
    /**
     * Created without a Looper argument while the activity is being constructed, so it binds to
     * the main thread's looper; the worker thread reports through it because the dialog and Toasts
     * must be shown on the UI thread.
     */
    private final Handler policyTextGotHandler = new Handler ()
    {
        @Override
        public void handleMessage(Message msg)
        {
            // 收到子线程的回调消息，msg为传过来的message
            switch (msg.what)
            {
                // mPolicyText is assigned by the worker before this message is sent, so the text
                // read here is the freshly downloaded one. A login screen already left shows no
                // dialog.
                case MSG_POLICY_GOT:
                {
                    if (isFinishing())
                    {
                        break;
                    }
                    LayoutInflater inflater = LayoutInflater.from(LoginActivity.this);
                    View dialogView = inflater.inflate(R.layout.dialog_user_policy, null);
                    TextView txtContent = dialogView.findViewById(R.id.txt_user_policy_content);
                    txtContent.setText(mPolicyText);
                    AlertDialog.Builder builder=new AlertDialog.Builder(LoginActivity.this);
                    // The positive button's listener does nothing; pressing it only dismisses the
                    // dialog, which AlertDialog does by default.
                    builder.setView(dialogView).setTitle("用户协议及隐私政策").setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                        }
                    });
                    Dialog dialog = builder.create();
                    dialog.show();
                }
                break;
                // Reached for a non-200 response, an empty or unreadable body, a malformed URL or
                // an IOException during the download.
                case MSG_POLICY_GOT_FAIL:
                {
                    Toast.makeText(LoginActivity.this, "无法获取用户协议及隐私政策，请检查网络.", Toast.LENGTH_SHORT).show();
                }
                break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        btnLogin = findViewById(R.id.btn_login);
        txtUser = findViewById(R.id.txt_login_username);
        txtPwd =  findViewById(R.id.txt_login_password);

        imgLoginEye = findViewById(R.id.img_login_eye);
        txtLoginHelp = findViewById(R.id.txt_login_help);

        chkAgreePolicy = findViewById(R.id.chk_agreePolicy);
        txtUserPolicy = findViewById(R.id.txt_user_policy);

        // 一开始禁用登录按钮。
        btnLogin.setEnabled(false);

        txtLoginHelp.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Toast.makeText(LoginActivity.this, "请联系客服：400-555-0100", Toast.LENGTH_SHORT).show();
            }
        });

        // Each toggle stores the new state before recomputing the button, because
        // checkAndSetLoginButton reads mAgreeChecked, not the box.
        chkAgreePolicy.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                mAgreeChecked = isChecked;
                checkAndSetLoginButton();
            }
        });

        // 文字发生变化的时候也调用方法
        TextWatcher watcher = new TextWatcher()
        {
            @Override  // 文字变化前
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {}
            @Override  // 文字变化中（不能修改文字）
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count){}
            @Override  // 文字变化后
            public void afterTextChanged(Editable s) {

                checkAndSetLoginButton();
            }
        };

        // One watcher serves both fields, so editing either one re-evaluates the login button.
        txtUser.addTextChangedListener(watcher);
        txtPwd.addTextChangedListener(watcher);
        // Acts only on the Done action: the keyboard is always hidden, but the login click runs
        // and the event is consumed only when the button is enabled; otherwise returning false
        // lets the default handling proceed.
        txtPwd.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                // 判断actionId是否为EditorInfo.IME_ACTION_DONE
                if (actionId == EditorInfo.IME_ACTION_DONE)
                {
                    // 隐藏键盘
                    InputMethodManager inputMethodManager = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    // 执行你的响应动作：登录
                    if (btnLogin.isEnabled())
                    {
                        btnLogin.performClick();
                        return true;
                    }
                }
                return false;
            }
        });

        imgLoginEye.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (mLoginEyesOpen)
                {
                    imgLoginEye.setImageResource(R.mipmap.eye_close);
                    txtPwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
                } else
                {
                    imgLoginEye.setImageResource(R.mipmap.eye_open);
                    txtPwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                }

                // Changing the transformation method resets the cursor, so it is moved back to the
                // end; for a password of "abc" the index is 3.
                int index = txtPwd.getText().toString().length();
                // setSelection 作用是将光标移动到文本框的尾部
                txtPwd.setSelection(index);

                mLoginEyesOpen = !mLoginEyesOpen;
            }
        });

        btnLogin.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Both fields are trimmed before validation and sending, so " bob " is sent as
                // "bob". These empty checks guard the request even though the enabled-button rule
                // already requires non-empty fields.
                String userName = txtUser.getText().toString().trim();
                String pwd = txtPwd.getText().toString().trim();
                mPwd = pwd;
                if (userName.length() == 0)
                {
                    Toast.makeText(LoginActivity.this, "请输入您的用户名.", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (pwd.length() == 0)
                {
                    Toast.makeText(LoginActivity.this, "请输入登录密码.", Toast.LENGTH_SHORT).show();
                    return;
                }
                ServiceProxy intfProxy = new ServiceProxy();
                String url = getString(R.string.api_url);
                String appVersion;
                String packageName = getPackageName();
                try
                {
                    // The version tag sent with each request is "android_V" plus versionName, so
                    // versionName 1.2 gives "android_V1.2"; if the package lookup fails it falls
                    // back to plain "android".
                    PackageInfo packageInfo = getPackageManager().getPackageInfo(packageName, 0);
                    appVersion = "android_V" + packageInfo.versionName;
                } catch (PackageManager.NameNotFoundException ex)
                {
                    ex.printStackTrace();
                    appVersion = "android";
                }
                HashMap<String, Object> inputParams = new HashMap<String, Object>();
                inputParams.put("userName", userName);
                inputParams.put("pwd", pwd);
                // The request names the operation app_Login and carries the trimmed userName and
                // pwd as its parameters.
                ServiceRequestContent request = new ServiceRequestContent(appVersion, "app_Login", inputParams);
                intfProxy.DoPostAsync(url, request, new OnServiceResponse()
                {
                    @Override
                    public void OnResponse(ServiceResponseContent response)
                    {
                        // Failures are checked in three layers, each showing its own AppError text
                        // and returning without setting a result: a transport status other than
                        // STATUS_OK, a non-zero server error code, and reply data that is null or
                        // lacks sessionID or userInfo.
                        int responseStatus = response.getResponseStatus();
                        if (responseStatus != ServiceResponseContent.STATUS_OK)
                        {
                            String errInfo = AppError.GetIntfCallError(responseStatus);
                            Toast.makeText(LoginActivity.this, errInfo, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        int errCode = response.getErrorCode();
                        if (errCode != 0)
                        {
                            String errInfo = AppError.GetIntfErrCodeError(errCode);
                            Toast.makeText(LoginActivity.this, errInfo, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        JSONObject jsonData = (JSONObject) response.getReturnData();
                        if (jsonData == null || !jsonData.has("sessionID") || !jsonData.has("userInfo"))
                        {
                            String errInfo = AppError.GetIntfDataError(AppError.ERR_INTF_RETDATAERROR_LOGIN_ERR1);
                            Toast.makeText(LoginActivity.this, errInfo, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        Bundle data = new Bundle();
                        // If any of these keys is absent, JSONException is thrown and reported as
                        // ERR2, so a partly filled result is never returned.
                        try
                        {
                            String sessionID = jsonData.getString("sessionID");
                            JSONObject userInfo = jsonData.getJSONObject("userInfo");
                            data.putString("sessionID", sessionID);
                            // userName is the server's value from userInfo, not the typed text,
                            // while pwd comes from mPwd.
                            data.putString("userName", userInfo.getString("userName"));
                            data.putString("pwd", mPwd);
                            data.putString("realName", userInfo.getString("realName"));
                            data.putString("company", userInfo.getString("company"));
                            data.putString("companyLinkMan", userInfo.getString("companyLinkMan"));
                            data.putString("companyLinkManTel", userInfo.getString("companyLinkManTel"));
                        } catch (JSONException e)
                        {
                            String errInfo = AppError.GetIntfDataError(AppError.ERR_INTF_RETDATAERROR_LOGIN_ERR2);
                            Toast.makeText(LoginActivity.this, errInfo, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // 登录成功后返回给调用Activity户名、密码、sessionID
                        Intent intent = new Intent();
                        intent.putExtras(data);
                        // The extras reach the caller's onActivityResult with result code
                        // LOGIN_RESULT_OK, and finish closes the screen.
                        setResult(LoginActivity.LOGIN_RESULT_OK, intent);
                        finish();
                    }
                });

            }
        });
        // Each tap starts a new download thread; nothing is cached, so the policy is fetched again
        // on every click.
        txtUserPolicy.setOnClickListener(new View.OnClickListener() {

            // readLine drops line breaks, so one is put back between lines.
            public String streamToStr(InputStream is, String encode)
            {
                // Returns the decoded text with lines joined by a newline and none at the end, so
                // lines "a" and "b" give "a", newline, "b". Any exception, including a bad
                // encoding name, yields an empty string, which the caller treats as a failed
                // download.
                StringBuilder sb = new StringBuilder();
                try
                {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(is,  encode));
                    String line = null;
                    while ((line = reader.readLine()) != null)
                    {
                        if (sb.length() > 0)
                        {
                            sb.append("\n");
                        }
                        sb.append(line);
                    }
                    reader.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    return "";
                }
                return sb.toString();
            }

            @Override
            public void onClick(View v)
            {
                Log.i("--", "Policy text view clicked.");
                final String strPolicyUrl = getString(R.string.login_activity_policy_url);
                new Thread(new Runnable()
                {
                    @Override public void run() {
                        // Runs off the main thread because Android does not allow network access
                        // on it. The connection uses a 5000 ms connect timeout, each handled
                        // outcome posts one message, and the finally block disconnects whatever
                        // was opened.
                        HttpURLConnection urlConn = null;
                        try
                        {
                            URL policyUrl = new URL(strPolicyUrl);
                            urlConn = (HttpURLConnection)policyUrl.openConnection();
                            urlConn.setConnectTimeout(5000);
                            urlConn.connect();
                            int code = urlConn.getResponseCode();
                            if (code != HttpURLConnection.HTTP_OK)
                            {
                                Message message = new Message();
                                message.what = MSG_POLICY_GOT_FAIL;
                                policyTextGotHandler.sendMessage(message);
                            } else
                            {
                                InputStream is = urlConn.getInputStream();
                                mPolicyText = streamToStr(is, "utf-8");
                                // An empty string means either an empty body or a read failure
                                // inside streamToStr; both are reported as a failure.
                                if (mPolicyText.length() == 0)
                                {
                                    Message message = new Message();
                                    message.what = MSG_POLICY_GOT_FAIL;
                                    policyTextGotHandler.sendMessage(message);
                                }
                                else
                                {
                                    Message message = new Message();
                                    message.what = MSG_POLICY_GOT;
                                    policyTextGotHandler.sendMessage(message);
                                }
                            }
                        } catch (MalformedURLException e)
                        {
                            Message message = new Message();
                            message.what = MSG_POLICY_GOT_FAIL;
                            policyTextGotHandler.sendMessage(message);
                            Log.e("--", e.toString());
                            e.printStackTrace();
                        } catch (IOException e)
                        {
                            Message message = new Message();
                            message.what = MSG_POLICY_GOT_FAIL;
                            policyTextGotHandler.sendMessage(message);
                            Log.e("--", e.toString());
                            e.printStackTrace();
                        } finally
                        {
                            if (urlConn != null)
                            {
                                urlConn.disconnect();
                            }
                        }
                    }
                }).start();
            }
        });
    }

    /**
     * Enables login only when the agreement is checked and both trimmed fields are non-empty; a
     * user name of only spaces trims to empty and keeps the button disabled. Called from the
     * checkbox listener and the text watcher.
     */
    private void checkAndSetLoginButton()
    {
        boolean enableBtn = mAgreeChecked;
        if (mAgreeChecked)
        {
            String userName = txtUser.getText().toString().trim();
            String pwd = txtPwd.getText().toString().trim();
            if (userName.length() == 0 || pwd.length() == 0)
            {
                enableBtn = false;
            }
        }
        btnLogin.setEnabled(enableBtn);
    }

    /**
     * Back records LOGIN_RESULT_CANCEL and then passes the key on to super, so the normal back
     * behaviour that closes the screen still runs with that result set. Enter triggers the login
     * click only when the button is enabled. Every key still reaches super.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        switch (keyCode)
        {
            case KeyEvent.KEYCODE_BACK:
                // 执行你的响应动作：返回，取消登录
                setResult(LoginActivity.LOGIN_RESULT_CANCEL);
                break;
            case KeyEvent.KEYCODE_ENTER:
                if (btnLogin.isEnabled())
                {
                    // 执行你的响应动作：登录
                    btnLogin.performClick();
                }
                break;
        }
        return super.onKeyDown(keyCode, event);
    }
}
