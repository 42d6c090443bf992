package com.garratec.pocketgps;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.baidu.navisdk.adapter.BaiduNaviManagerFactory;
import com.baidu.navisdk.adapter.IBNRouteGuideManager;

/**
 * 导航页面: hosts the navigation SDK's route guide view for the route NaviInit planned and
 * forwards the lifecycle to it. Leaving it tells NaviInit that navigation has ended.
 */
public class NaviActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = BaiduNaviManagerFactory.getRouteGuideManager().onCreate(this, new IBNRouteGuideManager.OnNavigationListener() {
            @Override
            public void onNaviGuideEnd() {
                //导航结束
                finish();
            }
        });
        if (view == null) {
            Log.e("--", "导航页面创建失败.");
            finish();
            return;
        }
        setContentView(view);
    }

    @Override
    protected void onStart() {
        super.onStart();
        BaiduNaviManagerFactory.getRouteGuideManager().onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        BaiduNaviManagerFactory.getRouteGuideManager().onResume();
    }

    @Override
    protected void onPause() {
        BaiduNaviManagerFactory.getRouteGuideManager().onPause();
        super.onPause();
    }

    @Override
    protected void onStop() {
        BaiduNaviManagerFactory.getRouteGuideManager().onStop();
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        // The guide ends itself and reports it through onNaviGuideEnd.
        BaiduNaviManagerFactory.getRouteGuideManager().onBackPressed();
    }

    @Override
    protected void onDestroy() {
        BaiduNaviManagerFactory.getRouteGuideManager().onDestroy();
        super.onDestroy();
        // NaviInit waits for this to clear IsNowNaving; the receiver is registered in this package.
        if (isFinishing()) {
            Intent intent = new Intent(NaviInit.NaviQuitReceiver.NAVI_QUIT_NOTIFY);
            intent.setPackage(getPackageName());
            sendBroadcast(intent);
        }
    }
}
