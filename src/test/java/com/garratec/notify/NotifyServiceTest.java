package com.garratec.notify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.garratec.model.AlarmInfo;
import com.garratec.model.SQLiteDBService;
import com.garratec.model.UserInfo;
import com.garratec.pocketgps.MainActivity;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import platform.PlatformServer;

/** The pull service of phones without vendor push, against the platform server at api_url. */
@RunWith(RobolectricTestRunner.class)
public class NotifyServiceTest {
    private PlatformServer server;
    private Context ctx;

    @Before
    public void setUp() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        // Process-wide state that a previous test's Application may hold.
        ReflectionHelpers.setStaticField(SQLiteDBService.class, "_instance", null);
        for (String flag : new String[]{"mSqliteInited", "mConfigSet", "mUserNameAndPhoneSNSet", "mNotifyInfoReceiverRegistered"}) {
            ReflectionHelpers.setStaticField(NotifyInfoProcess.class, flag, false);
        }
        server = PlatformServer.start(PlatformServer.PORT);
    }

    @After
    public void tearDown() {
        server.stop();
        MainActivity.loginUser = null;
    }

    @Test
    public void pulledAlarmIsStoredAndNotified() throws Exception {
        server.queueAlarm(1003, "move", "拖车报警", null);
        NotifyService service = Robolectric.buildService(NotifyService.class).create().startCommand(0, 1).get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(ctx, NotifyService.class), service.onBind(new Intent(ctx, NotifyService.class)));
        // What MainActivity does after loading, on a phone without vendor push (alarms on by default).
        MainActivity.loginUser = new UserInfo(ctx, "demo");
        NotifyReset.EnableNotify(ctx);

        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        for (int i = 0; i < 500 && shadowOf(nm).getNotification(1003) == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        List<AlarmInfo> alarms = AlarmInfo.GetAlarmInfoListByCarID(ctx, "demo", 1003, 0, 10);
        assertEquals(1, alarms.size());
        assertEquals("move", alarms.get(0).alarmType);
        Notification notification = shadowOf(nm).getNotification(1003);
        assertNotNull(notification);
        assertEquals("粤B34567", shadowOf(notification).getContentTitle());
    }
}
