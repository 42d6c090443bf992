/*
 * Sends free-text feedback to the service. A submit click rejects an empty field with a toast;
 * otherwise doSubmit posts app_Feedback with the session id and the text. On success the field is
 * cleared and a thank-you toast appears. On failure an AppError message is shown and the text
 * stays in place, so it can be sent again. The screen stays open after either result and closes
 * only through the back controls.
 */
package com.garratec.pocketgps;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.garratec.http.OnServiceResponse;
import com.garratec.http.ServiceProxy;
import com.garratec.http.ServiceRequestContent;
import com.garratec.http.ServiceResponseContent;

import java.util.HashMap;
import java.util.Map;

public class FeedbackActivity extends Activity {

    private EditText mContent = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);

        findViewById(R.id.img_feedback_back).setOnClickListener(mOnBackClick);
        findViewById(R.id.txt_feedback_back).setOnClickListener(mOnBackClick);
        findViewById(R.id.txt_feedback_submit).setOnClickListener(mOnSubmitClick);

        mContent = (EditText) findViewById(R.id.edt_feedback_content);
    }

    private View.OnClickListener mOnBackClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    private View.OnClickListener mOnSubmitClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String content = mContent.getText().toString();
            // Only an empty string is rejected; text made of spaces or line breaks passes and is
            // sent as typed.
            if (content == null || content.length() == 0)
            {
                Toast.makeText(FeedbackActivity.this,"请输入建议.",Toast.LENGTH_SHORT).show();
                return;
            }

            doSubmit(content);
        }
    };

    /**
     * Builds the source version in the same way as the other requests: "android_V" plus
     * versionName, falling back to "android" if the package lookup fails.
     */
    private void doSubmit(String content)
    {
        ServiceProxy serviceProxy = new ServiceProxy();
        String strAPIUrl = getString(R.string.api_url);
        String packageName = getPackageName();
        String strSourceVersion = null;
        try {
            strSourceVersion = "android_V" + getPackageManager().getPackageInfo(packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            strSourceVersion = "android";
        }

        Map<String, Object> strParamMap = new HashMap<String, Object>();
        strParamMap.put("sessionID", MainActivity.loginUser.sessionID);
        strParamMap.put("content",content);

        ServiceRequestContent request = new ServiceRequestContent(
                strSourceVersion, "app_Feedback",strParamMap
        );

        serviceProxy.DoPostAsync(strAPIUrl, request, new OnServiceResponse() {
            @Override
            public void OnResponse(ServiceResponseContent response) {
                int responseStatus = response.getResponseStatus();
                // A failed call maps its status to a message through GetIntfCallError.
                if( responseStatus != ServiceResponseContent.STATUS_OK)
                {
                    String strError = AppError.GetIntfCallError(responseStatus);
                    Toast.makeText(FeedbackActivity.this.getApplicationContext(),strError,Toast.LENGTH_SHORT).show();
                    return ;
                }
                int errorCode = response.getErrorCode();
                // A call that went through but returned a non-zero error code is mapped through
                // GetIntfErrCodeError.
                if(errorCode != 0)
                {
                    String strError = AppError.GetIntfErrCodeError(errorCode);
                    Toast.makeText(FeedbackActivity.this.getApplicationContext(),strError,Toast.LENGTH_SHORT).show();
                    return;
                }

                // The field is cleared only here, after both checks pass, so failed feedback is
                // never lost.
                mContent.setText("");
                Toast.makeText(FeedbackActivity.this.getApplicationContext(),"提交成功，谢谢您宝贵的建议！",Toast.LENGTH_SHORT).show();
            }
        });
    }
}
