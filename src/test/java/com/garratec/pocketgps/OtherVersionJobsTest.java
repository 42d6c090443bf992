/*
 * Starts CarInfoActivity and ChaseActivity directly, each with a car bundle built from stored car
 * data, and checks where they lead: the car monitor screen, the chase screen and navigation.
 * Coordinates, device reports and text reads come from CarScreenJobsTest's helpers, and the chase
 * screen's marker and route are read by reflection. The chase waits a second before its first
 * work, so tests advance the main looper by hand. The last test counts new Timer threads to check
 * that closing the chase stops its refresh timers.
 */
package com.garratec.pocketgps;

import static com.garratec.pocketgps.CarScreenJobsTest.bd;
import static com.garratec.pocketgps.CarScreenJobsTest.device;
import static com.garratec.pocketgps.CarScreenJobsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;

import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.Polyline;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.DistanceUtil;
import com.garratec.RunningApp;
import com.garratec.model.CarInfo;
import com.garratec.model.NewInfo;

import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Classes of another version that this one joins: CarInfoActivity and ChaseActivity, started with a car. */
@RunWith(RobolectricTestRunner.class)
public class OtherVersionJobsTest {
    /**
     * Gives each test its own app, phone and test server.
     */
    @Rule
    public RunningApp app = new RunningApp();

    @Test
    public void carInfoScreenOpensTheCarScreenAndTheChase() {
        app.locatedAt(22.5300, 113.9400); // the chase finds a fix at once, and the car's position is stored
        MainActivity main = app.loggedIn("demo", "123456");
        // launch starts the screen straight from the intent; withCar adds the carInfo bundle it
        // reads.
        Activity info = app.phone.launch(withCar(new Intent(main, CarInfoActivity.class), 1001));
        info.findViewById(R.id.btn_monitor).performClick();
        // One step lets the new screen start before loaded waits on it.
        app.phone.step();
        CarMonitorActivity car = CarScreenJobsTest.loaded(app.phone, (CarMonitorActivity) app.phone.top());
        assertTrue(app.phone.top() == car && !car.isFinishing());
        assertEquals("粤B12345", text(car, R.id.txt_monitor_header));
        // The car info screen must close itself once the car screen opens, and the car must join
        // demo's followed list.
        assertTrue(info.isDestroyed());
        assertTrue(NewInfo.GetCarIDListFromNewInfo(main, "demo").contains(1001));
        app.phone.back();

        // A fresh car info screen, since the first one was destroyed.
        info = app.phone.launch(withCar(new Intent(main, CarInfoActivity.class), 1001));
        info.findViewById(R.id.btn_chase).performClick();
        app.phone.until(() -> app.phone.top() instanceof ChaseActivity, 5000);
        assertEquals("粤B12345", text(app.phone.top(), R.id.txt_chase_target_name_value));
        app.phone.back();
    }

    @Test
    public void chaseRefreshesTheCarDrawsTheRouteFromThePhoneAndNavigates() throws IOException {
        app.locatedAt(22.5300, 113.9400);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MainActivity main = app.loggedIn("demo", "123456");
        // A short refresh interval, so the position change below arrives within the 15000 ms wait.
        MainActivity.loginUser.SetParams(main.getString(R.string.user_param_chase_refresh_interval), "10");

        Activity chase = app.phone.launch(withCar(new Intent(main, ChaseActivity.class), 1001));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // its first work waits a second
        // Text in the phone-side field shows that the first refresh has run.
        app.phone.until(() -> text(chase, R.id.txt_chase_me_left).length() > 0, 5000);
        // The car reports a new position; the next refresh brings it.
        device("/device/position", "{\"carID\":1001,\"lon\":114.0000,\"lat\":22.5800,\"speed\":50,\"direct\":70}");
        // The expected position goes through the same bd helper as the report's coordinates, so
        // latitudes can be compared with ==.
        LatLng car = bd(114.0000, 22.5800);
        app.phone.until(() -> target(chase) != null && target(chase).getPosition().latitude == car.latitude, 15000);
        // The report gives speed 50 and heading 70, and the target text must say the car is
        // fleeing east.
        assertEquals("正向东逃窜", text(chase, R.id.txt_chase_target_left));
        app.phone.until(() -> route(chase) != null, 5000);
        LatLng me = bd(113.9400, 22.5300);
        Polyline line = route(chase);
        // The route must start at the phone's fix and end at the car, each within 1e-6 degrees.
        assertEquals(me.latitude, line.getPoints().get(0).latitude, 1e-6);
        assertEquals(car.latitude, line.getPoints().get(line.getPoints().size() - 1).latitude, 1e-6);
        assertTrue(text(chase, R.id.txt_chase_target_distance).startsWith("路线距离："));

        chase.findViewById(R.id.txt_chase_navi).performClick();
        AlertDialog options = (AlertDialog) RunningApp.dialog();
        options.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.phone.until(() -> app.phone.top() instanceof NaviActivity, 5000);
        String guide = RunningApp.texts(app.phone.top().getWindow().getDecorView());
        assertTrue(guide, guide.contains("我的位置 → 车辆位置"));
        // Distance in km to one decimal, formatted with Locale.US so the point is a dot; for
        // example, 8000 m shows as 8.0.
        assertTrue(guide, guide.contains(String.format(Locale.US, "直线距离 %.1f 公里", DistanceUtil.getDistance(me, car) / 1000)));
        app.phone.back();
        // The first Back leaves navigation, the second the chase.
        app.phone.back();
    }

    @Test
    public void aNaviThatFailsToPlanLeavesNoWaitWindowAndAChaseLeftEarlyOrWithoutBackStopsItsWork() {
        MainActivity main = app.loggedIn("demo", "123456"); // the phone has no fix yet
        // Threads alive before the chase starts, so the ones it creates can be told apart.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        Activity chase = app.phone.launch(withCar(new Intent(main, ChaseActivity.class), 1001));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        chase.findViewById(R.id.txt_chase_navi).performClick();
        ((AlertDialog) RunningApp.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.phone.settle(300);
        // Without a fix, planning fails; no dialog may stay open, and the chase stays on top.
        assertEquals(null, RunningApp.dialog());
        assertTrue(app.phone.top() == chase);

        // Closed by up navigation or the system, not by Back: its refresh timers go with it.
        List<Thread> timers = Thread.getAllStackTraces().keySet().stream()
                .filter(t -> !before.contains(t) && t.getName().startsWith("Timer-")).collect(Collectors.toList());
        // java.util.Timer names its unnamed threads Timer-N, and the chase must have started
        // exactly two.
        assertEquals(2, timers.size());
        // finish closes the screen without Back, as up navigation or the system would; the step
        // lets the destroy run.
        chase.finish();
        app.phone.step();
        assertTrue(chase.isDestroyed());
        // Each timer thread must end within 3 s after the destroy.
        app.phone.until(() -> timers.stream().noneMatch(Thread::isAlive), 3000);

        app.phone.launch(withCar(new Intent(main, ChaseActivity.class), 1001));
        // Back comes before the delayed first work; after 1.5 s the main screen must still be on
        // top.
        app.phone.back().settle(1500); // left before its first work, which waits a second
        assertTrue(app.phone.top() == main);
    }

    private Intent withCar(Intent intent, int carID) {
        // Builds the bundle with FragmentMonitor's own conversion from demo's stored car, so the
        // screens get the extras the app gives them.
        Bundle car = FragmentMonitor.carObject2Bundle(CarInfo.getCarInfoByCarID(app.app, "demo", carID));
        return intent.putExtra("carInfo", car);
    }

    private static Marker target(Activity chase) {
        // Stays null until the chase places the car, which the wait for the car's position relies
        // on.
        return ReflectionHelpers.getField(chase, "mTargetMarker");
    }

    /** The line that the chase's route overlay drew. */
    private static Polyline route(Activity chase) {
        // The overlay is null until a route is drawn; then its mLine is returned.
        Object overlay = ReflectionHelpers.getField(chase, "mDrivingRouteLine");
        return overlay == null ? null : ReflectionHelpers.getField(overlay, "mLine");
    }
}
