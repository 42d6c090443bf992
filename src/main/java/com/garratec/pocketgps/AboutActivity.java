/*
 * Runs the About screen. onCreate inflates activity_about and wires the back image and back text
 * to one finishing listener. It then fills the version label and binds three rows that open
 * UpdateHistoryActivity, show the user-policy dialog, or open HelpActivity. The listeners are
 * fields created with the instance, so the views share these objects rather than getting new ones.
 */
package com.garratec.pocketgps;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

public class AboutActivity extends Activity {

    private View.OnClickListener mOnBackClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AboutActivity.this.finish();
        }
    };

    private View.OnClickListener mOnUpdateClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(AboutActivity.this, UpdateHistoryActivity.class);
            AboutActivity.this.startActivity(intent);
        }
    };

    private View.OnClickListener mOnPolicyClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A null parent is used because the inflated view is given to the dialog, not attached
            // to this activity's layout.
            LayoutInflater inflater = LayoutInflater.from(AboutActivity.this);
            View policyView = inflater.inflate(R.layout.dialog_user_policy, null);
            ((TextView)policyView.findViewById(R.id.txt_user_policy_content)).setText(R.string.user_policy_content);
            AlertDialog.Builder builder = new AlertDialog.Builder(AboutActivity.this);
            // The positive button's handler does nothing, so the click only triggers AlertDialog's
            // default dismissal.
            builder.setView(policyView).setTitle("用户协议及隐私政策").setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            // A new dialog is built on every click, so repeated taps reinflate the policy layout
            // each time.
            builder.create().show();
        }
    };

    private View.OnClickListener mOnHelpClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(AboutActivity.this, HelpActivity.class);
            AboutActivity.this.startActivity(intent);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        // The image and the text share one listener, so both close the screen the same way.
        this.findViewById(R.id.img_about_back).setOnClickListener(this.mOnBackClick);
        this.findViewById(R.id.txt_about_back).setOnClickListener(this.mOnBackClick);

        // Must run after setContentView, because setVersionName looks up txt_about_versionname in
        // the inflated layout.
        this.setVersionName();

        this.findViewById(R.id.rl_about_update).setOnClickListener(this.mOnUpdateClick);
        this.findViewById(R.id.rl_about_policy).setOnClickListener(this.mOnPolicyClick);
        this.findViewById(R.id.rl_about_help).setOnClickListener(this.mOnHelpClick);
    }

    /**
     * 设置版本名称
     */
    private void setVersionName() {
        try
        {
            String pkName = this.getPackageName();
            // Flags 0 are enough here, since only versionName is read from this app's own package.
            String versionName = this.getPackageManager().getPackageInfo(pkName, 0).versionName;
            TextView txtVersion = (TextView)this.findViewById(R.id.txt_about_versionname);
            txtVersion.setText(versionName);
        } catch (Exception e) {
            Log.e("--", "setVersionName exception:" + e.toString());
        }
    }
}
