/*
 * Starts the phone-brand push services when the application is created and enables MultiDex before
 * that. The brand from PhoneInfo is logged, a VIVO phone has its vivo push client initialized, and
 * a Huawei phone gets the HMS agent only when PhoneInfo reports that factory push can be used.
 */
package com.garratec.pocketgps;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import androidx.multidex.MultiDex;

import com.huawei.android.hms.agent.HMSAgent;
import com.vivo.push.PushClient;
import com.garratec.notify.factorypush.huawei.HuaWeiNotifyClickActivity;

public class TheApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("--","Application onCreate.");

        //init SDK
        switch(PhoneInfo.GetBrand()){
            case HUAWEI:
                Log.d("--","手机类型: HuaWei");
                break;
            case XIAOMI:
                Log.d("--","手机类型: XiaoMi");
                break;
            case OPPO:
                Log.d("--","手机类型: OPPO");
                break;
            case VIVO:
                Log.d("--","手机类型: VIVO");
                // Among the brands, only VIVO has its push client initialized in this first
                // switch; the other cases just log.
                PushClient.getInstance(this).initialize();
                break;
            default:
                Log.d("--","手机类型: Android");
                break;
        }

        // The HMS agent is initialized only on a Huawei phone for which this check returns true.
        boolean bUseFactoryPush=PhoneInfo.CanUseFactoryPush(this);
        if(bUseFactoryPush){
            switch(PhoneInfo.GetBrand()){
                case HUAWEI:
                    Log.d("--","该华为手机支持厂家推送.");
                    HMSAgent.init(this);
                    break;
                default:
                    break;
            }
        }

        String url= HuaWeiNotifyClickActivity.createNotifyIntentString("abcde");
        Log.d("--","intentUrl:"+url);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex.install runs in attachBaseContext so that classes from the secondary dex files
        // can be loaded before onCreate.
        MultiDex.install(this);
    }
}
