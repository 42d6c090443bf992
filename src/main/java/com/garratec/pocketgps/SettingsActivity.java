/*
 * Runs the user settings screen and keeps five options in step between the on-screen text, this
 * activity's fields and the parameter store on MainActivity.loginUser. onCreate loads stored
 * values into the fields, renders them, and wires each row to open a picker activity under its own
 * request code. onActivityResult sends each reply to a doSet method, which updates the field,
 * re-renders the screen and writes the value back to the store. Static helpers read the
 * notification options from the same store into a Bundle and push it either to NotifyService
 * through a one-shot bound Messenger or through NotifyInfoProcess. MainActivity.loginUser must be
 * set before any of this runs.
 */
package com.garratec.pocketgps;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.view.View;
import android.widget.TextView;

import com.garratec.notify.NotifyInfoProcess;
import com.garratec.notify.NotifyReset;
import com.garratec.notify.NotifyService;

public class SettingsActivity extends Activity {

    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult; each row has
     * its own distinct code so its reply reaches the right handler.
     */
    private final static int REQ_MONITOR_INTERVAL = 2;
    private final static int REQ_CHASE_INTERVAL = 3;
    private final static int REQ_NOTIFICATION = 4;
    private final static int REQ_PLAYBACK_DATASRC = 5;
    private final static int REQ_SHOW_TRAFFIC = 6;

    private TextView txtMonitorRefreshInterval = null;
    private TextView txtChaseRefreshInterval = null;
    private TextView txtNotificationEnable = null;
    private TextView txtMonitorMapShowTraffic = null;
    private TextView txtPlaybackDataSrc = null;
    /**
     * Defaults used when the store has no value, until readUserParams overwrites them; both
     * intervals are in seconds.
     */
    private int mMonitorRefreshInterval = 30; //秒
    private int mChaseRefreshInterval = 30; //秒
    private boolean mNotificationEnable = true;
    private boolean mNotificationToSysNotify = true;
    private boolean mNotificationToFocusList = false;
    private boolean mShowTrafficOnMonitorMap = false;
    private boolean mPlaybackUseNewVersion = false;

    /**
     * Choices offered by the interval pickers. A picker reply is an index into these arrays, so
     * index 2 means 60 seconds.
     */
    private final int[] mMonitorRefreshIntervalList = new int[]{10, 30, 60, 120};
    private final int[] mChaseRefreshIntervalList = new int[]{10, 30, 60, 120};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        //顶部“返回”图标
        findViewById(R.id.img_settings_back).setOnClickListener(mOnBackClickListener);
        //顶部“返回”文字
        findViewById(R.id.txt_settings_back).setOnClickListener(mOnBackClickListener);

        // The text views must be found before refreshValues runs, since it writes to all five of
        // them.
        this.txtMonitorRefreshInterval = (TextView) this.findViewById(R.id.txt_settings_monitor_refreshinterval);
        this.txtChaseRefreshInterval = (TextView) this.findViewById(R.id.txt_settings_chase_refreshinterval);
        this.txtNotificationEnable = (TextView) this.findViewById(R.id.txt_settings_notification_description);
        this.txtMonitorMapShowTraffic = (TextView) this.findViewById(R.id.txt_settings_map_traffic_description);
        this.txtPlaybackDataSrc = (TextView) this.findViewById(R.id.txt_settings_playback_description);

        // Loading before rendering makes the screen show the stored values instead of the field
        // defaults.
        this.readUserParams();
        this.refreshValues();

        //中间部分 列表行
        findViewById(R.id.rl_settings_monitor_interval).setOnClickListener(mOnMonitorRefreshIntervalClick);
        findViewById(R.id.rl_settings_chase_interval).setOnClickListener(mOnChaseRefreshIntervalClick);
        findViewById(R.id.rl_settings_notification).setOnClickListener(mOnNotificationClick);
        findViewById(R.id.rl_settings_map_traffic).setOnClickListener(mOnShowtrafficClick);
        findViewById(R.id.rl_settings_playback).setOnClickListener(mOnPlaybackClick);
    }

    //顶部“返回”
    private View.OnClickListener mOnBackClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            SettingsActivity.this.finish();
        }
    };

    /**
     * Copies each stored parameter into its field. Intervals are stored as strings, so they are
     * parsed back through toString; a missing key keeps the default, and non-numeric text makes
     * parseInt throw. The boolean options are taken only when the stored object is a Boolean;
     * anything else leaves the default in place.
     */
    private void readUserParams(){
        String key = this.getString(R.string.user_param_monitor_refresh_interval);
        Object monitorRefresh = MainActivity.loginUser.GetParams(key);
        if( monitorRefresh != null ) {
            mMonitorRefreshInterval = Integer.parseInt( monitorRefresh.toString() );
        }

        key = this.getString(R.string.user_param_chase_refresh_interval);
        Object chaseRefresh = MainActivity.loginUser.GetParams(key);
        if( chaseRefresh != null ) {
            mChaseRefreshInterval = Integer.parseInt( chaseRefresh.toString() );
        }

        key = this.getString(R.string.user_param_notification_enable);
        Object notificationEnable = MainActivity.loginUser.GetParams(key);
        if( notificationEnable instanceof Boolean ) {
            mNotificationEnable = (Boolean) notificationEnable;
        }

        key = this.getString(R.string.user_param_notification_to_sys_notify);
        Object toSysNotify = MainActivity.loginUser.GetParams(key);
        if( toSysNotify instanceof Boolean ) {
            mNotificationToSysNotify= (Boolean) toSysNotify;
        }

        key = this.getString(R.string.user_param_notification_to_focus_list);
        Object toFocusList = MainActivity.loginUser.GetParams(key);
        if( toFocusList instanceof Boolean ) {
            mNotificationToFocusList= (Boolean) toFocusList;
        }

        key = this.getString(R.string.user_param_show_traffic_on_monitor_map);
        Object showTraffic = MainActivity.loginUser.GetParams(key);
        if( showTraffic instanceof Boolean ) {
            mShowTrafficOnMonitorMap= (Boolean) showTraffic;
        }

        key = this.getString(R.string.user_param_playback_use_new_version);
        Object playback = MainActivity.loginUser.GetParams(key);
        if( playback instanceof Boolean ) {
            mPlaybackUseNewVersion= (Boolean) playback;
        }
    }

    /**
     * Renders the fields as text. Intervals appear as plain numbers, so 30 becomes "30"; the
     * traffic and playback labels match the item0/item1 texts offered by their pickers.
     */
    private void refreshValues(){
        txtMonitorRefreshInterval.setText( ""+mMonitorRefreshInterval );
        txtChaseRefreshInterval.setText( ""+mChaseRefreshInterval );
        txtNotificationEnable.setText( mNotificationEnable ? this.getString(R.string.switch_on) : this.getString(R.string.switch_off) );
        txtMonitorMapShowTraffic.setText( mShowTrafficOnMonitorMap ? "显示" : "不显示" );
        txtPlaybackDataSrc.setText( mPlaybackUseNewVersion ? "新版数据" : "旧版数据" );
    }

    //第一行：监控 刷新间隔
    private View.OnClickListener mOnMonitorRefreshIntervalClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(SettingsActivity.this, InputSelectActivity.class);
            intent.putExtra("title", "编辑监控刷新间隔");
            Bundle bundle = new Bundle();
            // The preselected row is the list entry equal to the current interval, and each entry
            // is passed as text under item0..item3. With an interval of 60, pos becomes 2; if no
            // entry matches, pos stays 0, which preselects 10 seconds.
            int pos = 0;
            for(int i=0; i<mMonitorRefreshIntervalList.length; ++i){
                if( mMonitorRefreshIntervalList[i] == mMonitorRefreshInterval ) {
                    pos = i;
                }
                bundle.putString("item"+i, ""+mMonitorRefreshIntervalList[i]);
            }
            intent.putExtra("list", bundle);
            intent.putExtra("pos", pos);
            intent.putExtra("unit", "(秒)");
            startActivityForResult(intent, REQ_MONITOR_INTERVAL);
        }
    };

    //第二行：跟踪 刷新间隔
    private View.OnClickListener mOnChaseRefreshIntervalClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Same scheme as the monitor row, using the chase list and the current chase interval.
            Intent intent = new Intent(SettingsActivity.this, InputSelectActivity.class);
            intent.putExtra("title", "编辑追踪刷新间隔");
            Bundle bundle = new Bundle();
            int pos = 0;
            for(int i=0; i<mChaseRefreshIntervalList.length; ++i){
                if( mChaseRefreshIntervalList[i] == mChaseRefreshInterval ) {
                    pos = i;
                }
                bundle.putString("item"+i, ""+mChaseRefreshIntervalList[i]);
            }
            intent.putExtra("list", bundle);
            intent.putExtra("pos", pos);
            intent.putExtra("unit", "(秒)");
            startActivityForResult(intent, REQ_CHASE_INTERVAL);
        }
    };

    //第三行：告警通知
    private View.OnClickListener mOnNotificationClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Passes the current three notification flags to NotificationSettingsActivity as
            // extras. Its reply is read in doSetNotification under the different extra names
            // "Enable", "ToSysNotify" and "ToFocusList".
            Intent intent = new Intent(SettingsActivity.this, NotificationSettingsActivity.class);
            intent.putExtra("notificationEnable", mNotificationEnable);
            intent.putExtra("notificationToSysNotify", mNotificationToSysNotify);
            intent.putExtra("notificationToFocusList", mNotificationToFocusList);
            startActivityForResult(intent, REQ_NOTIFICATION);
        }
    };

    //第四行: 地图显示路况
    private View.OnClickListener mOnShowtrafficClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(SettingsActivity.this, InputSelectActivity.class);
            intent.putExtra("title", "是否在监控地图显示路况");
            Bundle bundle = new Bundle();
            bundle.putString("item0", "不显示");
            bundle.putString("item1", "显示");
            // Row 1 is the "show" entry, so pos mirrors the flag; doSetShowTraffic turns the
            // returned index back into the flag.
            int pos = mShowTrafficOnMonitorMap ? 1 : 0;
            intent.putExtra("list", bundle);
            intent.putExtra("pos", pos);
            intent.putExtra("unit", "");
            startActivityForResult(intent, REQ_SHOW_TRAFFIC);
        }
    };

    //第五行: 回放数据源
    private View.OnClickListener mOnPlaybackClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(SettingsActivity.this, InputSelectActivity.class);
            intent.putExtra("title", "选择回放数据的来源");
            Bundle bundle = new Bundle();
            bundle.putString("item0", "旧版数据");
            bundle.putString("item1", "新版数据");
            // Row 1 is the new data source, matching how doSetPlaybackDataSrc reads the reply. The
            // explanatory text goes to the picker under the "note" extra.
            int pos = mPlaybackUseNewVersion ? 1 : 0;
            intent.putExtra("list", bundle);
            intent.putExtra("pos", pos);
            intent.putExtra("unit", "");
            intent.putExtra("note", "由于一些历史原因，在回放包含大量盲区补传数据的轨迹时，会出现轨迹错乱的现象。同时，结合系统性能以及扩展性方面的考虑，我们重新选用了新的轨迹数据存储方式以及新的存储技术。\n"
            +"在新旧版本为期3个月的切换过渡期间，新旧两套轨迹库，将会同步存储车辆轨迹数据。新轨迹库，从2019年9月18日起，才开始记录车辆的轨迹数据。即：新库中，将不会存在2019年9月18日之前的轨迹数据。\n"
            +"在过渡期间，若需要查询9月18日以前的轨迹数据，请选择：【旧版数据】。\n\n\n"
            +"该配置选项，仅在从旧版轨迹库到新版轨迹库的过渡期间有效。当新版轨迹库中积累了3个月的数据后，该配置选项将会被取消。");
            startActivityForResult(intent, REQ_PLAYBACK_DATASRC);
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        // Unknown request codes fall through the switch and are ignored.
        switch (requestCode) {
            case REQ_MONITOR_INTERVAL:
                this.doSetMonitorInterval(resultCode, data);
                break;
            case REQ_CHASE_INTERVAL:
                this.doSetChaseInterval(resultCode, data);
                break;
            case REQ_NOTIFICATION:
                this.doSetNotification(resultCode, data);
                break;
            case REQ_PLAYBACK_DATASRC:
                this.doSetPlaybackDataSrc(resultCode, data);
                break;
            case REQ_SHOW_TRAFFIC:
                this.doSetShowTraffic(resultCode, data);
                break;
        }
    }

    //resultCode 为所选项的序号，为 -1 时不做处理
    private void doSetMonitorInterval(int resultCode, Intent data){
        if (resultCode == -1) {
            return;
        }

        // resultCode must be 0..3; any larger index throws ArrayIndexOutOfBoundsException. The
        // value is saved as a string, which readUserParams later parses back.
        mMonitorRefreshInterval = mMonitorRefreshIntervalList[resultCode];
        this.refreshValues();

        String key = this.getString(R.string.user_param_monitor_refresh_interval).toString();
        MainActivity.loginUser.SetParams(key, mMonitorRefreshInterval+"");
    }

    private void doSetChaseInterval(int resultCode, Intent data){
        if (resultCode == -1) {
            return;
        }

        // Same rules as the monitor interval, applied to the chase list.
        mChaseRefreshInterval = mChaseRefreshIntervalList[resultCode];
        this.refreshValues();

        String key = this.getString(R.string.user_param_chase_refresh_interval).toString();
        MainActivity.loginUser.SetParams(key, mChaseRefreshInterval+"");
    }

    private void doSetShowTraffic(int resultCode, Intent data){
        if (resultCode == -1) {
            return;
        }

        // Any index above 0 turns traffic on; with the two-row list, that can only be index 1.
        mShowTrafficOnMonitorMap = resultCode > 0;
        this.refreshValues();

        String key = this.getString(R.string.user_param_show_traffic_on_monitor_map);
        // Stored as a Boolean object, which is the only type readUserParams accepts back for this
        // key.
        MainActivity.loginUser.SetParams(key, mShowTrafficOnMonitorMap);
    }

    private void doSetNotification(int resultCode, Intent data){
        if (resultCode == -1) {
            return;
        }

        // Missing extras fall back to true, true and false, the same defaults as the fields and
        // GetUserNotifySet.
        mNotificationEnable = data.getBooleanExtra("Enable", true);
        mNotificationToSysNotify = data.getBooleanExtra("ToSysNotify", true);
        mNotificationToFocusList = data.getBooleanExtra("ToFocusList", false);
        this.refreshValues();

        // All three values are set without saving, and the single save() call after them follows
        // the whole batch.
        String key = this.getString(R.string.user_param_notification_enable);
        MainActivity.loginUser.SetParamsWithoutSave(key, mNotificationEnable);

        key = this.getString(R.string.user_param_notification_to_sys_notify);
        MainActivity.loginUser.SetParamsWithoutSave(key, mNotificationToSysNotify);

        key = this.getString(R.string.user_param_notification_to_focus_list);
        MainActivity.loginUser.SetParamsWithoutSave(key, mNotificationToFocusList);

        MainActivity.loginUser.save();

        // After the new values are saved, NotifyReset switches notification handling on or off to
        // match the enable flag.
        if ( mNotificationEnable ) {
            NotifyReset.EnableNotify(this);
        }else{
            NotifyReset.DisableNotify(this);
        }
    }

    private void doSetPlaybackDataSrc(int resultCode, Intent data){
        if (resultCode == -1) {
            return;
        }

        // Only index 1 selects the new data source; 0 selects the old one.
        mPlaybackUseNewVersion = resultCode == 1;
        this.refreshValues();

        String key = this.getString(R.string.user_param_playback_use_new_version);
        MainActivity.loginUser.SetParams(key, mPlaybackUseNewVersion);
    }

    //是否允许告警通知(true表示允许)
    public static boolean GetUserSetOfNotifyEnable(Context context){
        // Returns true when nothing is stored or the stored value is not a Boolean, matching the
        // field default.
        String key = context.getString(R.string.user_param_notification_enable);
        Object enable = MainActivity.loginUser.GetParams(key);
        if( enable instanceof Boolean ) {
            return (Boolean) enable;
        }else{
            return true;
        }
    }

    //获取用户的告警通知设置
    public static Bundle GetUserNotifySet(Context context) {
        //是否允许告警通知
        boolean enable = true;
        // Each option keeps its default (true, true, false) unless a Boolean is stored. The bundle
        // uses the lowercase keys "enable", "toSysNotify" and "toFocusList", which every sender
        // below passes on unchanged.
        String key = context.getString(R.string.user_param_notification_enable);
        Object objEnable = MainActivity.loginUser.GetParams(key);
        if( objEnable instanceof Boolean ) {
            enable = (Boolean) objEnable;
        }

        //是否需要系统通知
        boolean toSysNotify = true;
        key = context.getString(R.string.user_param_notification_to_sys_notify);
        Object objToSysNotify = MainActivity.loginUser.GetParams(key);
        if( objToSysNotify instanceof Boolean ) {
            toSysNotify = (Boolean) objToSysNotify;
        }

        //是否插入焦点区列表通知
        boolean toFocusList = false;
        key = context.getString(R.string.user_param_notification_to_focus_list);
        Object objToFocusList = MainActivity.loginUser.GetParams(key);
        if( objToFocusList instanceof Boolean ) {
            toFocusList = (Boolean) objToFocusList;
        }

        Bundle bundle = new Bundle();
        bundle.putBoolean("enable", enable);
        bundle.putBoolean("toSysNotify", toSysNotify);
        bundle.putBoolean("toFocusList", toFocusList);
        return bundle;
    }

    /***** 以下为将配置参数写入各手机 ****start*/
    public static void SetNotificationParamsToGarraTecService(final Context ctx){
        // The bundle is built once, before binding, so it reflects the settings at the moment of
        // the call.
        final Bundle bundle = SettingsActivity.GetUserNotifySet(ctx);

        //连接服务后发送通知设置，随后解除绑定
        class MyServiceConnection implements ServiceConnection {
            private Bundle mBundle;
            public MyServiceConnection( Bundle bundle ) {
                mBundle = bundle;
            }
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                Messenger messenger = new Messenger(binder);
                // Uses message code 2 with both int arguments set to zero; the settings travel in
                // the message data.
                Message msg = Message.obtain(null, 2, 0, 0);
                msg.setData( mBundle );
                try {
                    messenger.send(msg);
                } catch (RemoteException e) {
                    // A failed send is only printed, and the connection is still released on the
                    // next line.
                    e.printStackTrace();
                }
                // Unbinding inside the callback makes the binding one-shot. If the service never
                // connects, nothing is sent and the binding stays in place.
                ctx.unbindService(this);
            }
            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }

        MyServiceConnection my = new MyServiceConnection(bundle);
        // BIND_AUTO_CREATE creates NotifyService if it is not already running, so the settings can
        // be delivered even when it was stopped.
        ctx.bindService(new Intent(ctx, NotifyService.class), my, Context.BIND_AUTO_CREATE);
    }

    /**
     * This and the three setters below it all read the same bundle through GetUserNotifySet and
     * hand it to NotifyInfoProcess.SetUserNotifyConfig; they differ only in name.
     */
    public static void SetNotificationParamsToHuaWeiPhone(final Context ctx){
        final Bundle bundle = SettingsActivity.GetUserNotifySet(ctx);
        NotifyInfoProcess.SetUserNotifyConfig(ctx,bundle);
    }

    public static void SetNotificationParamsToXiaoMiPhone(final Context ctx){
        final Bundle bundle = SettingsActivity.GetUserNotifySet(ctx);
        NotifyInfoProcess.SetUserNotifyConfig(ctx,bundle);
    }

    public static void SetNotificationParamsToOPPOPhone(final Context ctx){
        final Bundle bundle = SettingsActivity.GetUserNotifySet(ctx);
        NotifyInfoProcess.SetUserNotifyConfig(ctx,bundle);
    }

    public static void SetNotificationParamsToVIVOPhone(final Context ctx){
        final Bundle bundle = SettingsActivity.GetUserNotifySet(ctx);
        NotifyInfoProcess.SetUserNotifyConfig(ctx,bundle);
    }
    /***** 以上为将配置参数写入各手机 ****end*/

}
