/*
 * Drives a logged-in app with the click intents that vendor push services deliver, built here the
 * way a push server builds them. It checks that each brand's click screen stores the alarm and
 * opens the car over the main screen, or starts the app first when its process is gone. It also
 * checks that an unreadable message only closes the click screen. A last test fakes each brand's
 * phone in turn, restarts the process, and waits for the platform server to record that brand's
 * push registration under the user and the phone serial kept in preferences.
 */
package com.garratec.notify;

import static com.garratec.notify.AlarmJobsTest.leaveCarScreen;
import static com.garratec.notify.AlarmJobsTest.notifications;
import static com.garratec.notify.AlarmJobsTest.plateOnScreen;
import static com.garratec.notify.AlarmJobsTest.runningTask;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Process;

import com.garratec.RunningApp;
import com.garratec.model.AlarmInfo;
import com.garratec.notify.factorypush.huawei.HuaWeiNotifyClickActivity;
import com.garratec.notify.factorypush.oppo.OppoNotifyClickActivity;
import com.garratec.notify.factorypush.vivo.VivoNotifyClickActivity;
import com.garratec.notify.factorypush.xiaomi.XiaoMiNotifyClickActivity;
import com.garratec.pocketgps.CarMonitorActivity;
import com.garratec.pocketgps.MainActivity;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSystemProperties;

/** Vendor push: a tap on a vendor's notification, and each brand's push token on its way to the platform. */
@RunWith(RobolectricTestRunner.class)
public class VendorPushJobsTest {
    /**
     * Each test gets a running server and a reset app process, and the rule fails the test if the
     * app crashed.
     */
    @Rule
    public RunningApp app = new RunningApp();

    /** The click intent that a push server gives its notification: msg = Base64(URL-encode(JSON)), the vendor's scheme. */
    private static Intent clickIntent(String scheme, int carID, String plate) throws Exception {
        // Longitude and latitude go as integers, the degrees times a million: 113.943 becomes
        // 113943000.
        JSONObject alarm = new JSONObject().put("carID", carID).put("carName", plate).put("type", "crash").put("desc", "")
                .put("time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date()))
                .put("location", new JSONObject().put("lon", 113943000).put("lat", 22540000).put("type", "gps"));
        // The payload is one deviceAlarm message whose data array holds the single alarm.
        String json = new JSONObject().put("dataType", "deviceAlarm").put("data", new JSONArray().put(alarm)).toString();
        // The JSON is URL-encoded first and its UTF-8 bytes are then Base64-encoded, so the app
        // must undo Base64 before URL-decoding.
        String msg = Base64.getEncoder().encodeToString(URLEncoder.encode(json, "UTF-8").getBytes(StandardCharsets.UTF_8));
        // appendQueryParameter percent-encodes the Base64 '+', '/' and '=' in the value, and
        // reading the query parameter decodes them back.
        Uri uri = new Uri.Builder().scheme(scheme).authority("com.garratec.pocketgps").path("/notification")
                .appendQueryParameter("msg", msg).build();
        // A start from outside any activity, as a notification tap is, needs a new task.
        return new Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    @Test
    public void eachVendorsNotificationTapStoresTheAlarmAndOpensTheCar() throws Exception {
        MainActivity main = app.loggedIn("demo", "123456");
        // Each row gives the URI scheme, the brand's click activity, a car ID and the plate that
        // car shows.
        Object[][] vendors = {{"huaweinotify", HuaWeiNotifyClickActivity.class, 1002, "粤B23456"},
                {"xiaominotify", XiaoMiNotifyClickActivity.class, 1005, "粤B56789"},
                {"vivonotify", VivoNotifyClickActivity.class, 1006, "粤A11111"},
                {"opponotify", OppoNotifyClickActivity.class, 1009, "定位器-张"}};
        for (Object[] vendor : vendors) {
            int carID = (Integer) vendor[2];
            // The listed task has the main screen at its base and the click activity on top, as it
            // does while the app runs.
            runningTask(MainActivity.class, (Class<?>) vendor[1]);
            app.phone.launch(clickIntent((String) vendor[0], carID, (String) vendor[3]));
            app.phone.until(() -> app.phone.top() instanceof CarMonitorActivity, 10000);

            assertEquals(vendor[3], plateOnScreen(app));
            // Each car counts exactly one unread alarm, the one its intent carried.
            assertEquals(1, AlarmInfo.GetUnreadAlarmInfoCountOfCar(main, "demo", carID));
            // The vendor showed the notification; the app shows none of its own.
            assertNull(shadowOf(notifications()).getNotification(carID));
            // Going back from the car screen lands on the same main screen instance, not a new
            // one.
            leaveCarScreen(app);
            assertSame(main, app.phone.top());
        }
    }

    @Test
    public void aTapWhileTheAppIsNotRunningStartsItAndThenOpensTheCar() throws Exception {
        app.loggedIn("demo", "123456");
        // The process restarts with the app's static state cleared while the server keeps running,
        // so the user must come back from what the app stored.
        app.newProcess();
        // The phone lists the click activity's own task, though nothing of the app is loaded.
        runningTask(HuaWeiNotifyClickActivity.class, HuaWeiNotifyClickActivity.class);
        app.phone.launch(clickIntent("huaweinotify", 1002, "粤B23456"));
        app.phone.until(() -> app.phone.top() instanceof CarMonitorActivity, 20000);

        // The static login user was cleared by the restart, so this name was restored from
        // storage.
        assertEquals("demo", MainActivity.loginUser.userName);
        assertEquals("粤B23456", plateOnScreen(app));
        assertEquals(1, AlarmInfo.GetUnreadAlarmInfoCountOfCar(app.app, "demo", 1002));
        leaveCarScreen(app);
        assertTrue(app.phone.top() instanceof MainActivity);
    }

    @Test
    public void theHuaweiClickIntentTheAppBuildsBringsTheMessageWhole() throws Exception {
        MainActivity main = app.loggedIn("demo", "123456");
        // The description holds a space, a percent sign and a plus, which URL and Base64 encoding
        // can garble; it must arrive unchanged.
        JSONObject alarm = new JSONObject().put("carID", 1002).put("carName", "粤B23456").put("type", "crash").put("desc", "油量 5%+")
                .put("time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date()))
                .put("location", new JSONObject().put("lon", 113943000).put("lat", 22540000).put("type", "gps"));
        String json = new JSONObject().put("dataType", "deviceAlarm").put("data", new JSONArray().put(alarm)).toString();
        runningTask(MainActivity.class, HuaWeiNotifyClickActivity.class);
        // The app's own intent string is parsed as an intent: URI, the form in which the push
        // service delivers it.
        app.phone.launch(Intent.parseUri(HuaWeiNotifyClickActivity.createNotifyIntentString(json), Intent.URI_INTENT_SCHEME));
        app.phone.until(() -> app.phone.top() instanceof CarMonitorActivity, 10000);

        assertEquals("油量 5%+", AlarmInfo.GetAlarmInfoListByCarID(main, "demo", 1002, 0, 1).get(0).alarmDescr);
        leaveCarScreen(app);
    }

    @Test
    public void aTapWithAnUnreadableMessageOnlyClosesTheClickScreen() throws Exception {
        MainActivity main = app.loggedIn("demo", "123456");
        // This is valid Base64, but of text that is not JSON.
        String notJson = Base64.getEncoder().encodeToString("carID=1002".getBytes(StandardCharsets.UTF_8));
        app.phone.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("xiaominotify://com.garratec.pocketgps/notification?msg=" + notJson)));
        app.phone.settle(300);

        // No car screen opens and nothing is stored, so the main screen stays on top.
        assertSame(main, app.phone.top());
        assertEquals(0, AlarmInfo.GetUnreadAlarmInfoCountOfCar(main, "demo", 1002));
    }

    @Test
    public void aTapWithBrokenBase64OrAStrayPercentOnlyClosesTheClickScreen() throws Exception {
        MainActivity main = app.loggedIn("demo", "123456");
        // The trailing '%' has no two hex digits after it, so URL-decoding it fails.
        String strayPercent = Base64.getEncoder().encodeToString("{\"carID\":1002}%".getBytes(StandardCharsets.UTF_8));
        for (String brand : new String[]{"huawei", "xiaomi", "vivo", "oppo"}) {
            // The first message carries a character after its '=' padding, which makes it invalid
            // Base64.
            for (String msg : new String[]{"eyJjYXJJRCI6MTAwMn0=x", strayPercent}) {
                app.phone.launch(new Intent(Intent.ACTION_VIEW, new Uri.Builder().scheme(brand + "notify").authority("com.garratec.pocketgps")
                        .path("/notification").appendQueryParameter("msg", msg).build()));
                app.phone.settle(300);
                // The brand name serves as the failure message, which tells which scheme broke.
                assertSame(brand, main, app.phone.top());
            }
        }
    }

    @Test
    public void eachBrandHandsItsPushTokenToThePlatform() throws Exception {
        // What these phones have: Huawei Mobile Services and EMUI, and the app's own process listed.
        PackageInfo hms = new PackageInfo();
        // A Huawei Mobile Services package, an EMUI API level and the app's own process entry are
        // faked, so the phone looks as the brand push setup expects.
        hms.packageName = "com.huawei.hwid";
        hms.versionCode = 20401300;
        hms.applicationInfo = new ApplicationInfo();
        hms.applicationInfo.packageName = hms.packageName;
        shadowOf(app.app.getPackageManager()).installPackage(hms);
        ShadowSystemProperties.override("ro.build.hw_emui_api_level", "21");
        shadowOf((ActivityManager) app.app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(List.of(
                new ActivityManager.RunningAppProcessInfo(app.app.getApplicationInfo().processName, Process.myPid(), null)));
        SharedPreferences config = app.app.getSharedPreferences("UserNotifyMessageConfig", Context.MODE_PRIVATE);

        String[][] brands = {{"HUAWEI", "huawei"}, {"Xiaomi", "xiaomi"}, {"OPPO", "oppo"}, {"vivo", "vivo"}};
        for (String[] brand : brands) {
            // Each brand gets its own process start, so the brand is read anew.
            ShadowBuild.setBrand(brand[0]);
            app.newProcess();
            app.app.onCreate(); // the process starts on this brand's phone
            // Only the first pass logs in, and the session it stores lets later launches skip the
            // login screen.
            if (brand == brands[0]) {
                app.loggedIn("demo", "123456");
            } else {
                app.phone.launch(); // the stored session: straight to loading
            }
            // The wait holds until the server has a phone record of this brand, whenever that
            // brand's token arrives.
            app.phone.until(() -> app.server.records("phone").stream().anyMatch(r -> brand[1].equals(r.get("phoneType"))), 20000);

            Map<String, Object> record = app.server.records("phone").stream()
                    .filter(r -> brand[1].equals(r.get("phoneType"))).findFirst().get();
            assertEquals("demo", record.get("userName"));
            // The serial the platform received is the one kept in the notification preferences.
            assertEquals(config.getString("phoneSN", ""), record.get("phoneSN"));
            assertEquals("demo", config.getString("userName", ""));
            // The default here is false, so true shows that the app wrote notifyEnable itself.
            assertTrue(config.getBoolean("notifyEnable", false));
        }
    }
}
