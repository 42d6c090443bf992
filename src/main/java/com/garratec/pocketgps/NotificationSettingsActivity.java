/*
 * Shows three notification switches seeded from the starting intent's extras and reports back
 * whether the user changed them. Turning the master switch on or off sets both sub-switches to the
 * same state, shows or hides their panel and swaps the tip text. Leaving by the back key or by
 * either back view calls setReturnResult, which compares the switches with the values received at
 * start, and then finishes.
 */
package com.garratec.pocketgps;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

public class NotificationSettingsActivity extends Activity
{
    /**
     * Values received at start, which setReturnResult compares the final switch states against;
     * the intent defaults are true, true and false.
     */
    private boolean mOldNotificationEnable = true;
    private boolean mOldNotificationToSysNotify = true;
    private boolean mOldNotificationToFocusList = true;

    private Switch mSwitchEnable = null;
    private Switch mSwitchToSysNotify = null;
    private Switch mSwitchToFocusList = null;
    private LinearLayout mLayoutDetail = null;
    private TextView mTextTip = null;

    private View.OnClickListener mOnBackClick = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            setReturnResult();
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_notification);

        Intent intent = getIntent();
        mOldNotificationEnable = intent.getBooleanExtra("notificationEnable", true);
        mOldNotificationToSysNotify = intent.getBooleanExtra("notificationToSysNotify", true);
        mOldNotificationToFocusList = intent.getBooleanExtra("notificationToFocusList", false);
        mSwitchEnable = findViewById(R.id.swc_notification);
        mSwitchToSysNotify = findViewById(R.id.swc_notification_title);
        mSwitchToFocusList = findViewById(R.id.swc_notification_monitor);
        mLayoutDetail = findViewById(R.id.ll_settings_notification_details);
        mTextTip = findViewById(R.id.txt_settings_notification_tip);

        findViewById(R.id.txt_settings_notification_back).setOnClickListener(mOnBackClick);
        findViewById(R.id.img_settings_notification_back).setOnClickListener(mOnBackClick);

        // The switches are set before the master listener is attached, so seeding them does not
        // trigger the cascade that would overwrite the sub-switches.
        mSwitchEnable.setChecked(mOldNotificationEnable);
        mSwitchToSysNotify.setChecked(mOldNotificationToSysNotify);
        mSwitchToFocusList.setChecked(mOldNotificationToFocusList);

        mLayoutDetail.setVisibility(mOldNotificationEnable ? View.VISIBLE : View.GONE);
        int strID = mOldNotificationEnable ? R.string.tip_notifycation_on : R.string.tip_notification_off;
        mTextTip.setText(getString(strID));
        mSwitchEnable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                int strID = isChecked ? R.string.tip_notifycation_on : R.string.tip_notification_off;
                mTextTip.setText(getString(strID));
                mLayoutDetail.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                // Both sub-switches follow the master switch, so turning it off and back on leaves
                // both on whatever their earlier states were.
                mSwitchToSysNotify.setChecked(isChecked);
                mSwitchToFocusList.setChecked(isChecked);
            }
        });
    }

    /**
     * If no switch differs from its start value, the result is RESULT_OK with no data. If any
     * differs, the result is RESULT_CANCELED with all three current states under Enable,
     * ToSysNotify and ToFocusList. For example, start true/true/false and turn the master off: the
     * result carries false, false, false.
     */
    private void setReturnResult()
    {
        if (mSwitchEnable.isChecked() == mOldNotificationEnable && mSwitchToSysNotify.isChecked() == mOldNotificationToSysNotify
                && mSwitchToFocusList.isChecked() == mOldNotificationToFocusList)
        {
            setResult(Activity.RESULT_OK);
        }
        else
        {
            Intent itData = new Intent();
            itData.putExtra("Enable", mSwitchEnable.isChecked());
            itData.putExtra("ToSysNotify", mSwitchToSysNotify.isChecked());
            itData.putExtra("ToFocusList", mSwitchToFocusList.isChecked());
            setResult(Activity.RESULT_CANCELED, itData);
        }
    }
    /**
     * The system back path goes through the same result logic as the on-screen back views.
     */
    @Override
    public void onBackPressed()
    {
        setReturnResult();
        finish();
    }
}
