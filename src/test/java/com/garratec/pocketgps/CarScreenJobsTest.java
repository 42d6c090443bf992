/*
 * Opens car screens the way a user does, from the car list on MainActivity's group tab, and checks
 * CarMonitorActivity's tabs and the screens they launch against the platform server's data. Tests
 * feed the server with device() and api(), which post JSON straight to its HTTP port, then wait
 * with app.phone.until for the app's next refresh to show the change. The main field keeps the
 * logged-in MainActivity, so open() logs in once per test and reuses it for later cars. Several
 * helpers read private fields by reflection (marker, track line, calendar schemes, alarm load
 * index) to reach state the views don't expose. leaveBeforeTheReply holds AsyncTask work back so
 * that a reply can arrive after its screen has closed.
 */
package com.garratec.pocketgps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.Polyline;
import com.baidu.mapapi.model.LatLng;
import com.garratec.RunningApp;
import com.garratec.model.AlarmInfo;
import com.garratec.model.CarInfo;
import com.garratec.model.LocationInfo;
import com.garratec.model.NewInfo;
import com.garratec.widget.BadgeView.BadgeView;
import com.garratec.widget.calendarview.Calendar;
import com.garratec.widget.calendarview.CalendarView;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import host.Phone;
import platform.PlatformServer;

/** The car screen (CarMonitorActivity and its four tabs) and the screens it opens, as a user reaches them from the 车辆 tab. */
@RunWith(RobolectricTestRunner.class)
public class CarScreenJobsTest {
    @Rule
    public RunningApp app = new RunningApp();

    /**
     * Null at the start of each test, since JUnit makes a new instance per method; open() sets it
     * on first use, or a test sets it directly.
     */
    private MainActivity main;

    @Test
    public void shellShowsThePlateAndTheControlTabOnlyForADeviceWithCommands() {
        CarMonitorActivity car = open(1001);
        assertEquals("粤B12345", text(car, R.id.txt_monitor_header));
        assertEquals("车辆", text(car, R.id.txt_carmonitor_back));
        // settle gives the device's command data time to arrive before the control tab's presence
        // is checked.
        app.phone.settle(500);
        assertNotNull(car.findViewById(R.id.rb_bottom_ctrl));
        // The alarm the pull service stored for this car shows as the unread badge.
        BadgeView badge = find(car.getWindow().getDecorView(), BadgeView.class);
        // find returns the first BadgeView in a depth-first walk, so the unread badge has to be
        // the first one in the layout.
        assertEquals("1", badge.getText().toString());
        assertEquals(View.VISIBLE, badge.getVisibility());

        // back closes the car screen and returns to main, which the next open() reuses.
        app.phone.back();
        car = open(1010); // an OBD device: no commands
        // The control tab button is removed from the hierarchy rather than hidden, so findViewById
        // returns null.
        app.phone.until(() -> app.phone.top().findViewById(R.id.rb_bottom_ctrl) == null, 5000);
        assertEquals(View.GONE, car.findViewById(R.id.btn_ctrl_space).getVisibility());
    }

    @Test
    public void positionTabShowsTheCarAndAMovingCarExtendsItsTrack() throws IOException {
        CarMonitorActivity car = openWithAddress(1001);
        assertEquals("36 km/h (正东)", text(car, R.id.txt_carpos_speed_value));
        assertEquals("行驶", text(car, R.id.txt_carpos_status_value));
        assertTrue(text(car, R.id.txt_carpos_gpstime_value).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        assertEquals("[总]:58231km; [今日]:117km", text(car, R.id.txt_carpos_mileage_value));
        // Device positions are GPS coordinates; bd converts them the same way the app does, so the
        // expected map point matches exactly.
        LatLng here = bd(113.9534, 22.541);
        assertEquals(address(here), text(car, R.id.txt_carpos_location_value));
        MapView map = car.findViewById(R.id.bdmap_car_monitor);
        assertEquals(here.latitude, map.getMap().getMapStatus().target.latitude, 1e-9);
        assertEquals(15, map.getMap().getMapStatus().zoom, 0);
        assertEquals(here.latitude, carMarker(car).getPosition().latitude, 1e-9);

        // A refresh interval of "10" makes new positions show up within the waits below.
        MainActivity.loginUser.SetParams(car.getString(R.string.user_param_monitor_refresh_interval), "10");
        // The first report only confirms, through the speed text, that refresh works; the second
        // is awaited as the track's last point, after which the line has at least two points.
        device("/device/position", "{\"carID\":1001,\"lon\":113.9560,\"lat\":22.5420,\"speed\":40,\"direct\":70}");
        app.phone.until(() -> text(car, R.id.txt_carpos_speed_value).startsWith("40 km/h"), 15000);
        device("/device/position", "{\"carID\":1001,\"lon\":113.9590,\"lat\":22.5430,\"speed\":45,\"direct\":70}");
        LatLng there = bd(113.9590, 22.5430);
        // Exact double equality works here because both sides come from the same conversion of the
        // same input.
        app.phone.until(() -> track(car) != null && last(track(car)).latitude == there.latitude, 15000);
        assertTrue(track(car).getPoints().size() >= 2);
        assertEquals(there.longitude, carMarker(car).getPosition().longitude, 1e-9);
    }

    @Test
    public void aSensorsNoValueMarkersShowNoReading() {
        // A value of 255 for TEMP1 and 0 for battery voltage count as no reading: neither value is
        // shown and both rows are hidden.
        app.server.setSensor(1001, "TEMP1", 255);
        app.server.setSensor(1001, "batteryVoltage", 0);
        CarMonitorActivity car = openWithAddress(1001);
        String shown = RunningApp.texts(car.findViewById(R.id.rl_car_status));
        assertFalse(shown, shown.contains("255.0℃") || shown.contains("0.0 V"));
        assertEquals(View.GONE, car.findViewById(R.id.ll_carpos_temp).getVisibility());
        assertEquals(View.GONE, car.findViewById(R.id.ll_carpos_batteryvoltage).getVisibility());
    }

    @Test
    public void dailyMileageCalendarShowsTheMonthAndLoadsAnotherOnASwipe() {
        CarMonitorActivity car = open(1001);
        car.findViewById(R.id.txt_carpos_dailymileage).performClick();
        app.phone.until(() -> app.phone.top() instanceof DailyMileageActivity, 5000);
        Activity daily = app.phone.top();
        assertEquals("粤B12345日里程", text(daily, R.id.txt_dailymileage_header));
        CalendarView calendar = daily.findViewById(R.id.cv_mileagedaily);
        LocalDate today = LocalDate.now();
        // Waits for the schemes map and for any loading dialog to close, so the month's data is
        // in.
        app.phone.until(() -> schemes(calendar) != null && RunningApp.dialog() == null, 10000);
        // The seed's 117600 m for today, in whole km.
        assertEquals("117", schemes(calendar).get(key(today)).getScheme(1).text);

        // No month after today's: a swipe to the next one leaves today selected.
        swipe(calendar, 300, 50);
        assertEquals(today.getMonthValue() + "月" + today.getDayOfMonth() + "日", text(daily, R.id.tv_month_day));

        // For any month, day 1 minus one day is the last day of the month before, which lies
        // outside the loaded month and so has no scheme yet.
        LocalDate before = today.withDayOfMonth(1).minusDays(1);
        assertNull(schemes(calendar).get(key(before)));
        // The opposite swipe goes back a month and has to load that month's data.
        swipe(calendar, 50, 300);
        app.phone.until(() -> schemes(calendar).get(key(before)) != null, 10000);
    }

    @Test
    public void shareHandsTheCarsLinkToTheSystemChooser() {
        CarMonitorActivity car = open(1001);
        // The GPS time text fills only once a position has loaded, and share needs a position.
        app.phone.until(() -> text(car, R.id.txt_carpos_gpstime_value).length() > 0, 10000);
        car.findViewById(R.id.txt_car_monitor_share).performClick();
        // Two external intents are expected, with the chooser second; the first is not examined.
        app.phone.until(() -> app.phone.external.size() == 2, 10000);
        Intent chooser = app.phone.external.get(1);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("分享粤B12345的位置.http://localhost:" + PlatformServer.PORT + "/share/"));
    }

    @Test
    public void aCarWithoutAPositionRefusesShareChaseStreetAndPlayback() {
        main = app.loggedIn("demo", "123456");
        // A notification tap opens a car by its id, without the fee check of the lists: the car never reported.
        app.phone.launch(new Intent(main, CarMonitorActivity.class).putExtra("from", "notify").putExtra("carID", 1008));
        CarMonitorActivity car = loaded(app.phone, (CarMonitorActivity) app.phone.top());
        app.phone.until(() -> text(car, R.id.txt_monitor_header).equals("(终端尚无位置信息)"), 10000);
        car.findViewById(R.id.txt_car_monitor_share).performClick();
        // Share's toast ends in a full-width stop, while the other three end in an ASCII period,
        // so they are asserted separately.
        assertEquals("终端尚未上传位置信息。", ShadowToast.getTextOfLatestToast());
        for (int button : new int[]{R.id.txt_car_monitor_chase, R.id.txt_car_monitor_street, R.id.txt_car_monitor_playback}) {
            // The reset makes each check read the toast from its own button's click.
            ShadowToast.reset();
            car.findViewById(button).performClick();
            app.phone.settle(200);
            assertEquals("终端尚未上传位置信息.", ShadowToast.getTextOfLatestToast());
            assertTrue(app.phone.top() == car);
        }
    }

    @Test
    public void followClosesTheCarScreenAndShowsTheMonitorTab() {
        CarMonitorActivity car = open(1003);
        car.findViewById(R.id.txt_car_monitor_add_fav).performClick();
        app.phone.settle(300);
        // Following car 1003 closes the car screen, adds the car to the NewInfo list and switches
        // main to the monitor tab.
        assertTrue(app.phone.top() == main);
        assertTrue(NewInfo.GetCarIDListFromNewInfo(main, "demo").contains(1003));
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragment_monitor).isVisible());
    }

    @Test
    public void chaseNavigatesAndLeavingNavigationLetsThePositionTabDrawTheCarAgain() throws IOException {
        // The phone's location is set before the car screen opens, so chase has a start point.
        app.locatedAt(22.5300, 113.9400);

        CarMonitorActivity car = openWithAddress(1001);
        MainActivity.loginUser.SetParams(car.getString(R.string.user_param_monitor_refresh_interval), "10");
        car.findViewById(R.id.txt_car_monitor_chase).performClick();
        AlertDialog preference = (AlertDialog) RunningApp.dialog();
        // Picks item 1 of the preference list; a null view is enough for performItemClick.
        preference.getListView().performItemClick(null, 1, 1); // 智能推荐
        app.phone.until(() -> app.phone.top() instanceof NaviActivity, 10000);
        String guide = RunningApp.texts(app.phone.top().getWindow().getDecorView());
        assertTrue(guide, guide.contains("导航中") && guide.contains("我的位置 → 目标位置"));
        FragmentCarPosition position = (FragmentCarPosition) car.getSupportFragmentManager().findFragmentById(R.id.fragment_car_position);
        assertTrue(position.getNaviObj().IsNowNaving);

        app.phone.back();
        // Leaving navigation clears the fragment's navi object; only after that does a new
        // position have to move the car marker again.
        app.phone.until(() -> app.phone.top() == car && position.getNaviObj() == null, 5000);
        device("/device/position", "{\"carID\":1001,\"lon\":113.9600,\"lat\":22.5450,\"speed\":30,\"direct\":70}");
        LatLng there = bd(113.9600, 22.5450);
        app.phone.until(() -> carMarker(car).getPosition().latitude == there.latitude, 15000);
    }

    @Test
    public void streetViewShowsThePanoramaOrSaysThereIsNone() throws IOException {
        CarMonitorActivity car = openWithAddress(1001);
        car.findViewById(R.id.txt_car_monitor_street).performClick();
        app.phone.until(() -> app.phone.top() instanceof StreetActivity, 5000);
        Activity street = app.phone.top();
        app.phone.until(() -> text(street, R.id.panorama).contains("粤B12345"), 10000);
        assertTrue(text(street, R.id.panorama).startsWith("全景 "));
        // Two backs: the first closes the street screen, the second the car screen, so main is on
        // top for the next open().
        app.phone.back();
        app.phone.back();

        // Outside the panorama stand-in's area.
        device("/device/position", "{\"carID\":1002,\"lon\":2.3522,\"lat\":48.8566,\"speed\":0,\"direct\":0}");
        CarMonitorActivity far = open(1002);
        // Waiting for the new latitude in the location text makes sure the far position has loaded
        // before street view opens.
        app.phone.until(() -> text(far, R.id.txt_carpos_location_value).contains("48.85"), 15000);
        far.findViewById(R.id.txt_car_monitor_street).performClick();
        app.phone.until(() -> app.phone.top() instanceof StreetActivity, 5000);
        Activity none = app.phone.top();
        app.phone.until(() -> none.findViewById(R.id.txt_street_cry).getVisibility() == View.VISIBLE, 10000);
        assertEquals("车辆所在位置无全景图.", text(none, R.id.txt_street_cry));
        assertEquals(View.GONE, none.findViewById(R.id.panorama).getVisibility());
    }

    /** The back key while the panorama lookup is still running: its answer is not put on the closed screen. */
    @Test
    public void streetViewLeftBeforeTheLookupAnswers() throws Exception {
        CarMonitorActivity car = openWithAddress(1001);
        java.util.concurrent.CountDownLatch slow = new java.util.concurrent.CountDownLatch(1);
        // AsyncTask.execute uses the serial executor, so this blocked runnable holds the queue and
        // the lookup queued behind it waits until the latch opens.
        android.os.AsyncTask.execute(() -> { // a slow lookup: the background queue waits
            try {
                slow.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        car.findViewById(R.id.txt_car_monitor_street).performClick();
        app.phone.until(() -> app.phone.top() instanceof StreetActivity, 5000);
        Activity street = app.phone.top();
        app.phone.back();
        // The street screen is destroyed before the lookup is released.
        app.phone.until(() -> app.phone.top() == car && street.isDestroyed(), 5000);
        slow.countDown();
        app.phone.settle(500);
        // After release and settle, the closed screen's panorama text is still empty.
        assertEquals("", text(street, R.id.panorama));
    }

    @Test
    public void playbackDrawsTheDaysTrackReplaysItAndFollowsTheSourceSetting() throws IOException {
        // Two reports from where the car stands: the new source leaves out such repeats.
        for (int i = 0; i < 2; i++) {
            // Two identical stationary reports at the car's current point.
            device("/device/position", "{\"carID\":1001,\"lon\":113.9534,\"lat\":22.541,\"speed\":0,\"direct\":70}");
        }
        CarMonitorActivity car = open(1001);
        car.findViewById(R.id.txt_car_monitor_playback).performClick();
        app.phone.until(() -> app.phone.top() instanceof PlaybackActivity, 5000);
        Activity playback = app.phone.top();
        // Opening playback closes the car screen and sets fragmentIndexForceToShow to 0.
        assertTrue(car.isDestroyed());
        assertEquals(0, MainActivity.fragmentIndexForceToShow);
        app.phone.until(() -> text(playback, R.id.txt_playback_info).contains("1/"), 10000);
        // The info text ends in "k/N"; count() takes N, the number of track points.
        int all = count(text(playback, R.id.txt_playback_info));

        playback.findViewById(R.id.btn_playback_play).performClick();
        // Advancing the main looper by 300 ms runs one timer step of the replay, moving from point
        // 1 to 2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300)); // a step of the replay
        app.phone.until(() -> text(playback, R.id.txt_playback_info).endsWith(" 2/" + all), 5000);

        // After switching the source setting, confirming the date dialog reloads the day; the new
        // source leaves out the repeated reports, so N drops.
        MainActivity.loginUser.SetParams(playback.getString(R.string.user_param_playback_use_new_version), true);
        playback.findViewById(R.id.txt_playback_date).performClick();
        ((AlertDialog) RunningApp.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.phone.until(() -> text(playback, R.id.txt_playback_info).contains(" 1/"), 10000);
        assertTrue(count(text(playback, R.id.txt_playback_info)) < all);
    }

    @Test
    public void commandsNeedTheLoginPasswordAndReachTheDeviceOrWaitForIt() {
        CarMonitorActivity car = open(1001);
        car.findViewById(R.id.rb_bottom_ctrl).performClick();
        ListView cmds = car.findViewById(R.id.lv_ctrl_cmdlist);
        app.phone.until(() -> cmds.getVisibility() == View.VISIBLE, 10000);
        assertEquals("在线", text(car, R.id.txt_ctrl_online));

        // A wrong password gets the error toast, and no command reaches the server.
        sendLocate(cmds, "000000");
        assertEquals("密码错误, 错误码: 206", ShadowToast.getTextOfLatestToast());
        assertEquals(0, app.server.records("command").size());

        sendLocate(cmds, "123456");
        assertEquals("指令发送成功.", ShadowToast.getTextOfLatestToast());
        Map<String, Object> sent = app.server.records("command").get(0);
        assertEquals("locate", sent.get("cmdName"));
        assertEquals(1001, sent.get("carID"));

        // Offline, the command is still recorded, making 2, but the toast warns that it can't run
        // yet.
        app.server.setOnline(1001, false);
        sendLocate(cmds, "123456");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("指令发送成功!\n但是当前不满足指令执行的条件"));
        assertEquals(2, app.server.records("command").size());

        app.phone.back();
        // Car 1003 is offline from the start, so the control tab shows its status and the offline
        // notice.
        CarMonitorActivity offline = open(1003);
        offline.findViewById(R.id.rb_bottom_ctrl).performClick();
        app.phone.until(() -> text(offline, R.id.txt_ctrl_online).equals("离线"), 10000);
        assertEquals("设备当前不在线，无法下发控制指令。", text(offline, R.id.txt_ctrl_offline_notify));
    }

    /** The user leaves the car screen while the login password is checked: the app goes on. */
    @Test
    public void leavingWhileThePasswordIsCheckedKeepsTheAppRunning() {
        CarMonitorActivity car = open(1001);
        car.findViewById(R.id.rb_bottom_ctrl).performClick();
        ListView cmds = car.findViewById(R.id.lv_ctrl_cmdlist);
        app.phone.until(() -> cmds.getVisibility() == View.VISIBLE, 10000);
        AlertDialog ask = askLocate(cmds, "123456");
        leaveBeforeTheReply(car, () -> ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick());
        // settle gives the held reply time to arrive after the car screen is gone; main must still
        // be on top.
        app.phone.settle(1500);
        assertTrue(app.phone.top() instanceof MainActivity);
    }

    @Test
    public void leavingWhileThePlateIsSavedStillKeepsTheNewPlate() {
        CarMonitorActivity car = open(1001);
        car.findViewById(R.id.rb_bottom_info).performClick();
        app.phone.until(() -> text(car, R.id.txt_carinfo_car_teams).equals("早班"), 5000);
        // The plate is entered and saved inside the held send, so the save reply comes only after
        // the car screen closes.
        leaveBeforeTheReply(car, () -> {
            car.findViewById(R.id.txt_car_carno).performClick();
            Activity input = app.phone.until(() -> app.phone.top() instanceof InputTextActivity, 5000).top();
            ((TextView) input.findViewById(R.id.txt_text_value)).setText("粤B99999");
            input.findViewById(R.id.txt_text_save).performClick();
        });
        app.phone.until(() -> "车牌修改成功.".equals(ShadowToast.getTextOfLatestToast()), 5000);
        assertTrue(app.phone.crashes.isEmpty());
        // The stored plate is updated even though the screen that asked for it is gone.
        assertEquals("粤B99999", CarInfo.getCarInfoByCarID(app.app, "demo", 1001).carNO);
    }

    @Test
    public void alarmTabListsTheCarsAlarmsMarksThemReadAndOpensOnesDetail() {
        CarMonitorActivity car = open(1001);
        BadgeView badge = find(car.getWindow().getDecorView(), BadgeView.class);
        // One unread alarm before the tab opens.
        assertEquals(1, AlarmInfo.GetUnreadAlarmInfoCountOfCar(car, "demo", 1001));
        car.findViewById(R.id.rb_bottom_alarm).performClick();
        // The badge hides at once on the tab click, while marking the alarms read in storage is
        // awaited.
        assertEquals(View.GONE, badge.getVisibility());
        app.phone.until(() -> AlarmInfo.GetUnreadAlarmInfoCountOfCar(car, "demo", 1001) == 0, 5000);
        ListView alarms = car.findViewById(R.id.lv_car_alarm);
        // populateItems lays out the rows, so getChildAt and the text gathering have views to
        // read.
        shadowOf(alarms).populateItems();
        app.phone.settle(200);
        String row = RunningApp.texts(alarms);
        assertTrue(row, row.contains("南山科技园") && row.contains("北纬"));

        // The first adapter position holding an AlarmInfo is clicked, with the child at that index
        // as the view.
        int at = index(alarms, AlarmInfo.class);
        alarms.performItemClick(alarms.getChildAt(at), at, 0);
        app.phone.until(() -> app.phone.top() instanceof AlarmDetailActivity, 5000);
        Activity detail = app.phone.top();
        app.phone.settle(200);
        assertEquals("粤B12345", text(detail, R.id.txt_alarm_detail_header));
        assertEquals(AlarmInfo.getAlarmTypeName("enterArea"), text(detail, R.id.txt_alarm_detail_title));
        assertEquals("10分钟前", text(detail, R.id.txt_alarm_detail_time));
        assertTrue(text(detail, R.id.txt_alarm_detail_append_data).contains("南山科技园"));
        assertTrue(text(detail, R.id.txt_alarm_address).startsWith("北纬"));
    }

    /** A row scrolled to another alarm and back before that alarm's address comes keeps showing its own alarm's address. */
    @Test
    public void aReusedAlarmRowKeepsItsOwnAddress() {
        main = app.loggedIn("demo", "123456");
        // Nineteen more alarms for car 1001, each a minute older, make the list longer than its
        // visible rows.
        for (int i = 1; i <= 19; i++) {
            AlarmInfo alarm = new AlarmInfo(main, "demo");
            alarm.carID = 1001;
            alarm.alarmType = "crash";
            alarm.alarmTime = new Date(System.currentTimeMillis() - i * 60000L);
            alarm.location = new LocationInfo();
            // Raw integer coordinates; for i = 1 they are 113910000 and 22510000, each further
            // alarm 10000 higher.
            alarm.location.Lon = 113900000 + i * 10000;
            alarm.location.Lat = 22500000 + i * 10000;
            alarm.location.locType = LocationInfo.LocationType.LOCATION_TYPE_GPS;
            alarm.Save(false);
        }
        CarMonitorActivity car = open(1001);
        car.findViewById(R.id.rb_bottom_alarm).performClick();
        ListView alarms = car.findViewById(R.id.lv_car_alarm);
        app.phone.settle(200);
        Adapter adapter = alarms.getAdapter();
        int at = index(alarms, AlarmInfo.class);
        int last = at;
        // Walks forward to the last AlarmInfo in the run that starts at the first one.
        while (last + 1 < adapter.getCount() && adapter.getItem(last + 1) instanceof AlarmInfo) {
            last++;
        }
        // A null tmpData means the last alarm's address has not been fetched yet, so binding it
        // starts a new lookup.
        assertNull("the last alarm is drawn already", ((AlarmInfo) adapter.getItem(last)).tmpData);
        // The child index is the adapter position minus the first visible position.
        View row = alarms.getChildAt(at - alarms.getFirstVisiblePosition());
        TextView address = row.findViewById(R.id.txt_alarm_address);
        String own = address.getText().toString();
        assertTrue(own, own.startsWith("北纬"));

        // Rebinding the same row view to the last alarm and back starts a lookup for the last
        // alarm; its late answer must not overwrite the row, which now shows the first alarm
        // again.
        adapter.getView(last, row, alarms);
        adapter.getView(at, row, alarms);
        app.phone.settle(300);
        assertEquals(own, address.getText().toString());
    }

    /** Leaving the car screen before its alarm tab's first load (0.7 s) keeps the app running. */
    @Test
    public void leavingTheCarScreenAtOnceKeepsTheAppRunning() {
        main = app.loggedIn("demo", "123456");
        main.findViewById(R.id.rb_bottom_group).performClick();
        ListView list = main.findViewById(R.id.lv_group_car_list);
        app.phone.until(() -> index(list, 1001) >= 0, 10000);
        list.performItemClick(null, index(list, 1001), 0);
        app.phone.until(() -> app.phone.top() instanceof CarMonitorActivity, 5000);
        Activity car = app.phone.top();
        app.phone.back();
        // The row is left within 500 ms; settle then runs well past the 0.7 s delayed first load.
        app.phone.until(car::isDestroyed, 500).settle(1500);
        assertTrue(app.phone.crashes.isEmpty());
        assertTrue(app.phone.top() == main);
    }

    @Test
    public void infoTabShowsTheFeeStatusAndEditsThePlateAndTheTeams() throws IOException {
        CarMonitorActivity car = open(1001);
        car.findViewById(R.id.rb_bottom_info).performClick();
        // The expected end date is today plus 380 days, in ISO form.
        String end = LocalDate.now().plusDays(380).toString();
        assertEquals("正常（到期日：" + end + "）", text(car, R.id.txt_car_feestatus));
        app.phone.until(() -> text(car, R.id.txt_carinfo_car_teams).equals("早班"), 5000);

        // An unchanged plate is refused locally with a toast.
        editPlate(car, "粤B12345");
        assertEquals("车牌号无变化", ShadowToast.getTextOfLatestToast());
        editPlate(car, "粤B99999");
        app.phone.until(() -> "车牌修改成功.".equals(ShadowToast.getTextOfLatestToast()), 5000);
        assertEquals("粤B99999", text(car, R.id.txt_monitor_header));
        assertEquals("粤B99999", CarInfo.getCarInfoByCarID(car, "demo", 1001).carNO);

        car.findViewById(R.id.rl_carinfo_car_teams).performClick();
        app.phone.until(() -> RunningApp.dialog() != null, 5000);
        AlertDialog teams = (AlertDialog) RunningApp.dialog();
        // Item 1 adds a second team; the server's own answer then confirms that both teams are
        // stored.
        teams.getListView().performItemClick(null, 1, 1); // 晚班
        teams.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.phone.until(() -> text(car, R.id.txt_carinfo_car_teams).split(",").length == 2, 5000);
        String answer = api("{\"cmd\":\"app_GetCarTeams\",\"carID\":1001}");
        assertTrue(answer, answer.contains("早班") && answer.contains("晚班"));

        app.phone.back();
        CarMonitorActivity lifetime = open(1005);
        lifetime.findViewById(R.id.rb_bottom_info).performClick();
        // Car 1005 shows the never-expires status instead of an end date.
        assertEquals("永不过期", text(lifetime, R.id.txt_car_feestatus));
    }

    // --- helpers

    /** Logs in (once) and opens the car from the 车辆 tab's list. */
    private CarMonitorActivity open(int carID) {
        // Log in lazily, once per test.
        if (main == null) {
            main = app.loggedIn("demo", "123456");
        }
        main.findViewById(R.id.rb_bottom_group).performClick();
        ListView list = main.findViewById(R.id.lv_group_car_list);
        // The list fills asynchronously; index returns -1 until the car is present.
        app.phone.until(() -> index(list, carID) >= 0, 10000);
        int at = index(list, carID);
        list.performItemClick(null, at, 0);
        app.phone.until(() -> app.phone.top() instanceof CarMonitorActivity, 5000);
        return loaded(app.phone, (CarMonitorActivity) app.phone.top());
    }

    /** The car screen once its first requests are answered: the alarm tab reads its first page 0.7 s after it shows. */
    public static CarMonitorActivity loaded(Phone phone, CarMonitorActivity car) {
        Object alarms = car.getSupportFragmentManager().findFragmentById(R.id.fragment_car_alarm);
        // mNextLoadItemIndex above 0 shows that the alarm tab's first page was read, and the
        // header has left its refreshing text; settle then lets the remaining replies land.
        phone.until(() -> (int) ReflectionHelpers.getField(alarms, "mNextLoadItemIndex") > 0
                && !text(car, R.id.txt_monitor_header).equals("正在刷新数据..."), 5000).settle(300);
        return car;
    }

    private CarMonitorActivity openWithAddress(int carID) {
        CarMonitorActivity car = open(carID);
        // The location text switches to the address format once the reverse lookup answers.
        app.phone.until(() -> text(car, R.id.txt_carpos_location_value).startsWith("北纬"), 10000);
        return car;
    }

    private static int index(ListView list, int carID) {
        // The adapter is checked on every pass, so a list without an adapter yields -1.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            // Integer.valueOf(carID).equals matches only an Integer carID value; a missing or
            // differently typed value is skipped.
            if (item instanceof Map && Integer.valueOf(carID).equals(((Map<?, ?>) item).get("carID"))) {
                return i;
            }
        }
        return -1;
    }

    private static int index(ListView list, Class<?> type) {
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            if (type.isInstance(list.getAdapter().getItem(i))) {
                return i;
            }
        }
        return -1;
    }

    private void sendLocate(ListView cmds, String pwd) {
        AlertDialog ask = askLocate(cmds, pwd);
        // Counting toasts before the click makes the wait end on any new toast, even one with the
        // same text as the previous one.
        int toasts = ShadowToast.shownToastCount();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.phone.until(() -> ShadowToast.shownToastCount() > toasts, 10000);
    }

    /** Taps 立即定位's send button and types the password into the dialog that asks for it. */
    private static AlertDialog askLocate(ListView cmds, String pwd) {
        // If several rows match, the last one found supplies the send button.
        shadowOf(cmds).populateItems();
        View send = null;
        for (int i = 0; i < cmds.getChildCount(); i++) {
            if (RunningApp.texts(cmds.getChildAt(i)).startsWith("立即定位")) {
                send = cmds.getChildAt(i).findViewById(R.id.btn_ctrl_listview_send);
            }
        }
        send.performClick();
        AlertDialog ask = (AlertDialog) RunningApp.dialog();
        find(ask.getWindow().getDecorView(), EditText.class).setText(pwd);
        return ask;
    }

    /** Sends a request from the car screen and leaves the screen before the reply, which then comes. */
    private void leaveBeforeTheReply(CarMonitorActivity car, Runnable send) {
        // The request waits for the phone's network until the screen is gone.
        List<Runnable> pending = new ArrayList<>();
        // AsyncTask work is captured in pending instead of running, so no reply can come while the
        // car screen is still open.
        ShadowPausedAsyncTask.overrideExecutor(pending::add);
        send.run();
        // back is pressed only once the car screen is on top and a request has been captured.
        app.phone.until(() -> app.phone.top() == car && !pending.isEmpty(), 5000).back();
        app.phone.until(car::isDestroyed, 5000);
        // The executor is restored before the held task runs, so later AsyncTask work runs
        // normally.
        ShadowPausedAsyncTask.overrideExecutor(null);
        // Only the first captured task runs, on its own thread, so its reply arrives after the
        // screen is destroyed.
        new Thread(pending.get(0)).start();
    }

    private void editPlate(CarMonitorActivity car, String plate) {
        // The reset makes the wait below see only a toast from this edit.
        ShadowToast.reset();
        car.findViewById(R.id.txt_car_carno).performClick();
        app.phone.until(() -> app.phone.top() instanceof InputTextActivity, 5000);
        Activity input = app.phone.top();
        assertEquals("编辑车牌", text(input, R.id.txt_text_header));
        ((TextView) input.findViewById(R.id.txt_text_value)).setText(plate);
        input.findViewById(R.id.txt_text_save).performClick();
        app.phone.until(() -> app.phone.top() == car && ShadowToast.getTextOfLatestToast() != null, 5000);
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @SuppressWarnings("unchecked")
    static <T extends View> T find(View root, Class<T> type) {
        // Depth-first and including the root itself; returns null when no view matches.
        if (type.isInstance(root)) {
            return (T) root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The car's marker on the position tab (its track points are markers too). */
    static Marker carMarker(CarMonitorActivity car) {
        // mMarker is the car's own marker, distinct from the track point markers.
        return ReflectionHelpers.getField(car.getSupportFragmentManager().findFragmentById(R.id.fragment_car_position), "mMarker");
    }

    /** The track line that the position tab keeps. */
    static Polyline track(CarMonitorActivity car) {
        return ReflectionHelpers.getField(car.getSupportFragmentManager().findFragmentById(R.id.fragment_car_position), "mTrackerLine");
    }

    private static LatLng last(Polyline line) {
        return line.getPoints().get(line.getPoints().size() - 1);
    }

    static LatLng bd(double lon, double lat) {
        // The arguments are lon, lat, but LatLng takes lat, lon, so they are swapped here.
        return CarMonitorActivity.CoordinateConvert_GPS2Baidu(new LatLng(lat, lon));
    }

    /** The geocoder stand-in's address of a map point. */
    private static String address(LatLng p) {
        // Locale.US keeps '.' as the decimal point; five decimals, latitude first.
        return String.format(java.util.Locale.US, "北纬%.5f°, 东经%.5f°", p.latitude, p.longitude);
    }

    private void swipe(View view, int fromX, int toX) {
        long t = SystemClock.uptimeMillis();
        // Down, a move to the midpoint, a move to the end, then up; for 300 to 50 the moves are at
        // 175 and 50, with y fixed at 200.
        int[][] events = {{MotionEvent.ACTION_DOWN, fromX}, {MotionEvent.ACTION_MOVE, (fromX + toX) / 2}, {MotionEvent.ACTION_MOVE, toX}, {MotionEvent.ACTION_UP, toX}};
        for (int i = 0; i < events.length; i++) {
            // All events share the down time t, and each event time is 100 ms after the one
            // before.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100 * i, events[i][0], events[i][1], 200, 0));
        }
        app.phone.settle(200);
    }

    private static Map<String, Calendar> schemes(CalendarView calendar) {
        return ReflectionHelpers.getField(calendar, "mSchemes");
    }

    private static String key(LocalDate day) {
        // BASIC_ISO_DATE gives yyyyMMdd, the form used as keys in the calendar's schemes.
        return day.format(DateTimeFormatter.BASIC_ISO_DATE);
    }

    /** N of "... k/N". */
    private static int count(String info) {
        // Parses everything after the last '/', so the text must end in the number.
        return Integer.parseInt(info.substring(info.lastIndexOf('/') + 1));
    }

    /** What a device reports to the platform server. */
    static void device(String path, String json) throws IOException {
        post(path, json);
    }

    /** A command of the logged-in user, asked of the platform server directly. */
    static String api(String json) throws IOException {
        // replaceFirst inserts sessionID as the first field, so {"cmd":...} becomes
        // {"sessionID":"...","cmd":...}.
        return post("/api", json.replaceFirst("\\{", "{\"sessionID\":\"" + MainActivity.loginUser.sessionID + "\","));
    }

    private static String post(String path, String json) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + PlatformServer.PORT + path).openConnection();
        // setDoOutput makes HttpURLConnection send a POST.
        c.setDoOutput(true);
        c.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
        // getInputStream throws IOException on an HTTP error status, so a rejected post fails the
        // calling test.
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }
}
