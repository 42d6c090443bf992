package com.garratec.notify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import com.garratec.RunningApp;
import com.garratec.http.ServiceProxy;
import com.garratec.http.ServiceRequestContent;
import com.garratec.model.AlarmInfo;
import com.garratec.model.LocationInfo;
import com.garratec.model.NewInfo;
import com.garratec.pocketgps.AboutActivity;
import com.garratec.pocketgps.CarMonitorActivity;
import com.garratec.pocketgps.CarScreenJobsTest;
import com.garratec.pocketgps.LoginActivity;
import com.garratec.pocketgps.MainActivity;
import com.garratec.pocketgps.NotificationSettingsActivity;
import com.garratec.pocketgps.R;
import com.garratec.pocketgps.SettingsActivity;

import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Alarms pulled by the app's own service on a phone without vendor push: stored, notified, counted, tapped. */
@RunWith(RobolectricTestRunner.class)
public class AlarmJobsTest {
    @Rule
    public RunningApp app = new RunningApp();

    public static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** What the phone's activity manager lists (Robolectric lists no task by itself): one task of the app. */
    static void runningTask(Class<?> base, Class<?> top) {
        Context ctx = RuntimeEnvironment.getApplication();
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.baseActivity = new ComponentName(ctx, base);
        task.topActivity = new ComponentName(ctx, top);
        shadowOf((ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(List.of(task));
    }

    /** The car screen's header once its first requests are answered. */
    static String plateOnScreen(RunningApp app) {
        return CarScreenJobsTest.text(CarScreenJobsTest.loaded(app.phone, (CarMonitorActivity) app.phone.top()), R.id.txt_monitor_header);
    }

    /** The user looks at the car screen until its data is in (its alarm tab loads after 700 ms), then goes back. */
    static void leaveCarScreen(RunningApp app) {
        app.phone.settle(1000).back();
    }

    @Test
    public void pulledAlarmsAreStoredCountedAndShownOnTheChannelTheAppCreated() {
        // The seed queues a device alarm of 1010 (move) and an area alarm of 1001 (南山科技园).
        app.server.queueAlarm(1003, "cityChange", "由深圳市进入东莞市", null);
        app.loggedIn("demo", "123456");
        // One pull brings all three.
        app.phone.until(() -> shadowOf(notifications()).getNotification(1003) != null, 10000);

        String[][] shown = {{"1010", "粤B67890", "发生拖车报警！"}, {"1001", "粤B12345", "进入区域[南山科技园]"},
                {"1003", "粤B34567", "由深圳市进入东莞市"}};
        for (String[] expected : shown) {
            int carID = Integer.parseInt(expected[0]);
            Notification notification = shadowOf(notifications()).getNotification(carID);
            assertEquals(expected[1], shadowOf(notification).getContentTitle());
            assertEquals(expected[2], shadowOf(notification).getContentText());
            // From Android 8 a phone shows a notification only on a channel that the app created.
            assertNotNull(notifications().getNotificationChannel(notification.getChannelId()));
            assertEquals(1, AlarmInfo.GetUnreadAlarmInfoCountOfCar(app.app, "demo", carID));
        }
        assertEquals(3, AlarmInfo.GetAllUnreadAlarmInfoCount(app.app, "demo"));

        // A stored alarm older than a week goes at the next pull.
        AlarmInfo old = new AlarmInfo(app.app, "demo");
        old.carID = 1002;
        old.alarmType = "crash";
        old.alarmTime = new Date(System.currentTimeMillis() - Duration.ofDays(8).toMillis());
        old.location = new LocationInfo();
        old.location.locType = LocationInfo.LocationType.LOCATION_TYPE_GPS;
        old.Save(false);
        assertEquals(1, AlarmInfo.GetAlarmInfoListByCarID(app.app, "demo", 1002, 0, 10).size());
        nextPull(1003, "crash");
        app.phone.until(() -> AlarmInfo.GetUnreadAlarmInfoCountOfCar(app.app, "demo", 1003) == 2, 10000);
        assertEquals(0, AlarmInfo.GetAlarmInfoListByCarID(app.app, "demo", 1002, 0, 10).size());
    }

    @Test
    public void anAlarmPulledWhileASessionThatRanOutIsBackOnLoginIsStillStored() {
        app.loggedIn("demo", "123456");
        app.phone.until(() -> shadowOf(notifications()).getNotification(1010) != null, 10000);
        // The session runs out: a request sends the user back to login; the service pulls on.
        app.server.expireSessions();
        new ServiceProxy().DoPost(app.app.getString(R.string.api_url),
                new ServiceRequestContent("android_V1.2.3", "app_GetUserInfo", Map.of("sessionID", MainActivity.loginUser.sessionID)));
        app.phone.until(() -> app.phone.top() instanceof LoginActivity, 10000);
        nextPull(1003, "crash");
        app.phone.until(() -> AlarmInfo.GetUnreadAlarmInfoCountOfCar(app.app, "demo", 1003) == 1, 10000).settle(300);
        assertTrue(app.phone.top() instanceof LoginActivity);
    }

    /** From the main screen to 我 → 设置 → 报警通知: taps the switches, goes back to the main screen. */
    private void changeNotificationSettings(MainActivity main, int... switches) {
        main.findViewById(R.id.rb_bottom_me).performClick();
        main.findViewById(R.id.rl_me_settings).performClick();
        app.phone.until(() -> app.phone.top() instanceof SettingsActivity, 5000);
        app.phone.top().findViewById(R.id.rl_settings_notification).performClick();
        app.phone.until(() -> app.phone.top() instanceof NotificationSettingsActivity, 5000);
        Activity screen = app.phone.top();
        for (int id : switches) {
            screen.findViewById(id).performClick();
        }
        screen.findViewById(R.id.txt_settings_notification_back).performClick();
        app.phone.until(() -> app.phone.top() instanceof SettingsActivity, 5000).back();
        app.phone.until(() -> app.phone.top() == main, 5000).settle(300);
    }

    /** An alarm queued now reaches the service's next pull, 30 s on. */
    private void nextPull(int carID, String type) {
        app.server.queueAlarm(carID, type, "", null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
    }

    @Test
    public void notificationSettingsReachThePullService() {
        MainActivity main = app.loggedIn("demo", "123456");
        // No system notification; alarms to the follow list.
        changeNotificationSettings(main, R.id.swc_notification_title, R.id.swc_notification_monitor);
        SharedPreferences config = main.getSharedPreferences("UserNotifyMessageConfig", Context.MODE_PRIVATE);
        assertFalse(config.getBoolean("notifyToSysNotify", true));
        assertTrue(config.getBoolean("notifyToFocusList", false));

        nextPull(1003, "crash");
        app.phone.until(() -> AlarmInfo.GetUnreadAlarmInfoCountOfCar(main, "demo", 1003) == 1, 10000).settle(300);

        assertNull(shadowOf(notifications()).getNotification(1003));
        assertTrue(NewInfo.GetCarIDListFromNewInfo(main, "demo").contains(1003));
        TextView badge = ReflectionHelpers.getField(main, "badge");
        assertTrue(badge.isShown());
        assertEquals("1", badge.getText().toString());
        // The main screen resumes: the badge still counts only the followed cars' alarms, and not on the monitor tab.
        main.findViewById(R.id.rl_me_about).performClick();
        app.phone.until(() -> app.phone.top() instanceof AboutActivity, 5000).back();
        app.phone.until(() -> app.phone.top() == main, 5000);
        assertEquals("1", badge.getText().toString());
        main.findViewById(R.id.rb_bottom_monitor).performClick();
        app.phone.settle(300);
        assertFalse(badge.isShown());
    }

    @Test
    public void withAlarmsSwitchedOffTheServicePullsNothing() {
        MainActivity main = app.loggedIn("demo", "123456");
        changeNotificationSettings(main, R.id.swc_notification);
        assertFalse(main.getSharedPreferences("UserNotifyMessageConfig", Context.MODE_PRIVATE).getBoolean("notifyEnable", true));

        nextPull(1003, "crash");
        app.phone.settle(1000);
        assertEquals(0, AlarmInfo.GetUnreadAlarmInfoCountOfCar(main, "demo", 1003));
        assertNull(shadowOf(notifications()).getNotification(1003));
    }

    @Test
    public void aNotificationTapOpensTheCarOverTheMainScreen() throws Exception {
        MainActivity main = app.loggedIn("demo", "123456");
        app.phone.until(() -> shadowOf(notifications()).getNotification(1010) != null, 10000);
        runningTask(MainActivity.class, MainActivity.class);

        shadowOf(notifications()).getNotification(1010).contentIntent.send();
        app.phone.until(() -> app.phone.top() instanceof CarMonitorActivity, 10000);

        assertEquals("notify", app.phone.top().getIntent().getStringExtra("from"));
        assertEquals("粤B67890", plateOnScreen(app));
        leaveCarScreen(app);
        assertSame(main, app.phone.top());
    }
}
