/*
 * Lets the logged-in user change their password. A save click checks the fields in order: old
 * password filled, new filled, confirmation filled, new equal to the confirmation, and new
 * different from the old. It shows a toast and stops at the first failing check. Otherwise
 * changePwd posts app_SetUserPwd with the session id and both passwords. On success the password
 * stored on MainActivity.loginUser is replaced and saved, and the screen closes; on failure an
 * AppError message is shown and the screen stays open.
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

public class EditPwdActivity extends Activity {

    private EditText mOldPwd = null;
    private EditText mNewPwd = null;
    private EditText mNewPwdAgain = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_pwd);

        findViewById(R.id.img_pwd_back).setOnClickListener(mOnBackClick);
        findViewById(R.id.txt_pwd_back).setOnClickListener(mOnBackClick);
        findViewById(R.id.txt_pwd_save).setOnClickListener(mOnSetClick);
        mOldPwd = (EditText) findViewById(R.id.edt_old_pwd);
        mNewPwd = (EditText) findViewById(R.id.edt_new_pwd);
        mNewPwdAgain = (EditText) findViewById(R.id.edt_new_pwd_again);
    }

    private  View.OnClickListener mOnBackClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            EditPwdActivity.this.finish();
        }
    };

    private  View.OnClickListener mOnSetClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The texts are used as typed with no trimming, so a value of only spaces counts as
            // filled, and the spaces become part of the password.
            String oldPwd = mOldPwd.getText().toString();
            String newPwd = mNewPwd.getText().toString();
            String newPwdAgain = mNewPwdAgain.getText().toString();

            if (oldPwd.isEmpty())
            {
                Toast.makeText(EditPwdActivity.this.getApplicationContext(),"请输入原密码.", Toast.LENGTH_SHORT).show();
                return;
            }
            if (newPwd.isEmpty())
            {
                Toast.makeText(EditPwdActivity.this.getApplicationContext(),"请输入新密码.", Toast.LENGTH_SHORT).show();
                return;
            }
            // An empty confirmation shows the same message as an empty new password.
            if (newPwdAgain.isEmpty())
            {
                Toast.makeText(EditPwdActivity.this.getApplicationContext(),"请输入新密码.", Toast.LENGTH_SHORT).show();
                return;
            }

            // An exact, case-sensitive comparison: "Abc" and "abc" count as different.
            if (!newPwd.equals(newPwdAgain))
            {
                Toast.makeText(EditPwdActivity.this.getApplicationContext(),"两次输入的新密码不一致，\r\n请重新输入.", Toast.LENGTH_SHORT).show();
                return;
            }

            if (newPwd.equals(oldPwd))
            {
                Toast.makeText(EditPwdActivity.this.getApplicationContext(),"新密码不能和原密码相同，\r\n请重新输入.", Toast.LENGTH_SHORT).show();
                return;
            }

            changePwd(oldPwd,newPwd);
        }
    };

    /**
     * newPwd is final because the response callback stores it after the service accepts it.
     */
    private void changePwd(String oldPwd,final String newPwd)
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
        strParamMap.put("oldPwd", oldPwd);
        strParamMap.put("newPwd", newPwd);

        ServiceRequestContent request = new ServiceRequestContent(
                strSourceVersion, "app_SetUserPwd",strParamMap
        );

        serviceProxy.DoPostAsync(strAPIUrl, request, new OnServiceResponse(){
            @Override
            public void OnResponse(ServiceResponseContent response) {
                int responseStatus = response.getResponseStatus();
                // A failed call maps its status to a message through GetIntfCallError; the
                // service's own error codes go through GetIntfErrCodeError below.
                if( responseStatus != ServiceResponseContent.STATUS_OK)
                {
                    String strError = AppError.GetIntfCallError(responseStatus);
                    Toast.makeText(EditPwdActivity.this.getApplicationContext(),strError,Toast.LENGTH_SHORT).show();
                    return ;
                }
                int errorCode = response.getErrorCode();
                if(errorCode != 0)
                {
                    String strError = AppError.GetIntfErrCodeError(errorCode);
                    Toast.makeText(EditPwdActivity.this.getApplicationContext(),strError,Toast.LENGTH_SHORT).show();
                    return;
                }

                // The local credentials change only after both checks pass, to exactly the value
                // that this request sent; the user is then saved and the screen closes.
                MainActivity.loginUser.pwd = newPwd;
                MainActivity.loginUser.save();
                EditPwdActivity.this.finish();
            }
        });
    }
}
