package com.garratec.pocketgps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garratec.RunningApp;
import com.garratec.model.NewInfo;
import com.garratec.notify.NotifyReset;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The 监控 tab (FragmentMonitor): the followed cars, opening, chasing, removing and clearing them, and the car search. */
@RunWith(RobolectricTestRunner.class)
public class MonitorTabJobsTest {
    @Rule
    public RunningApp app = new RunningApp();

    /** A start of the app for a user who followed these cars before: the follow list as the monitor tab first shows it. */
    private MainActivity following(int... carIDs) throws Exception {
        MainActivity first = app.loggedIn("demo", "123456");
        List<NewInfo> rows = new ArrayList<>();
        for (int id : carIDs) {
            NewInfo info = new NewInfo(first, "demo");
            info.infoType = NewInfo.INFO_TYPE_CAR;
            info.objID = "" + id;
            info.infoContent = "";
            rows.add(info);
        }
        NewInfo.msave(first, "demo", rows);
        app.newProcess();
        app.phone.launch();
        app.phone.until(() -> app.phone.top() instanceof MainActivity && MainActivity.loginUser != null
                && list().getChildCount() == carIDs.length, 20000);
        app.phone.settle(500);
        return (MainActivity) app.phone.top();
    }

    private ListView list() {
        return app.phone.top().findViewById(R.id.lv_newinfo);
    }

    /** The row of the list that shows this plate. */
    private View row(String plate) {
        ListView list = list();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView carNO = row.findViewById(R.id.txt_newinfo_car_carno);
            if (row.getVisibility() == View.VISIBLE && carNO != null && plate.equals(carNO.getText().toString())) {
                return row;
            }
        }
        return null;
    }

    /** Swipes the row to the left, then taps the menu item that far from the right edge. */
    private void swipeAndTap(String plate, float fromRight) {
        ListView list = list();
        View row = row(plate);
        float y = row.getTop() + row.getHeight() / 2f;
        float w = list.getWidth();
        touch(list, MotionEvent.ACTION_DOWN, w - 20, y);
        for (int i = 1; i <= 4; i++) {
            touch(list, MotionEvent.ACTION_MOVE, w - 20 - 60 * i, y);
        }
        touch(list, MotionEvent.ACTION_UP, w - 260, y);
        app.phone.step();
        touch(list, MotionEvent.ACTION_DOWN, w - fromRight, y);
        touch(list, MotionEvent.ACTION_UP, w - fromRight, y);
        app.phone.settle(200);
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent ev = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(ev);
        ev.recycle();
    }

    /** Waits for the car screen, and for its alarm tab's first load (0.7 s after it opens: the screen may not close before). */
    private void carScreen() {
        app.phone.until(() -> app.phone.top() instanceof CarMonitorActivity, 5000).settle(1500);
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private static String text(View row, int id) {
        TextView tv = row.findViewById(id);
        return tv.getVisibility() == View.VISIBLE ? tv.getText().toString() : null;
    }

    /** The followed cars get their live data, address and fee text at the timer's first refresh. */
    @Test
    public void followedCarsShowLiveDataAndAddressesAtTheFirstRefresh() throws Exception {
        following(1001, 1004, 1008);
        // Before the first refresh (10 s after the tab shows) nothing live is stored yet.
        assertEquals("<未上传定位信息>", text(row("粤B12345"), R.id.txt_newinfo_car_location));

        app.phone.until(() -> text(row("粤B12345"), R.id.txt_newinfo_car_location).startsWith("北纬"), 15000);
        View valid = row("粤B12345");
        assertEquals("北纬22.54380°, 东经113.96481°", text(valid, R.id.txt_newinfo_car_location));
        assertTrue(text(valid, R.id.txt_newinfo_car_rcvtime).endsWith("分钟前"));
        assertEquals("36.0km/h", text(valid, R.id.txt_newinfo_car_speed));
        assertEquals("[今日]117km; [总]58231km", text(valid, R.id.txt_newinfo_car_mileage));
        assertEquals("行驶", text(valid, R.id.txt_newinfo_car_status));
        // An expired car shows why instead of its data; a car that never reported stays without a position.
        assertEquals("服务到期", text(row("粤B45678"), R.id.txt_newinfo_car_location));
        assertEquals(null, text(row("粤B45678"), R.id.txt_newinfo_car_speed));
        assertEquals("<未上传定位信息>", text(row("粤A33333"), R.id.txt_newinfo_car_location));
        assertEquals("监控", ((TextView) app.phone.top().findViewById(R.id.txt_monitor_header)).getText().toString());
    }

    /** A refresh that cannot reach the server says so in the header and keeps the rows. */
    @Test
    public void refreshWithoutTheServer() throws Exception {
        following(1001);
        app.server.stop();
        TextView header = app.phone.top().findViewById(R.id.txt_monitor_header);
        app.phone.until(() -> "(未连接服务器...)".equals(header.getText().toString()), 15000);
        assertEquals("<未上传定位信息>", text(row("粤B12345"), R.id.txt_newinfo_car_location));
    }

    /** A tap opens the car screen from the monitor tab, unless the car's service has run out. */
    @Test
    public void openAFollowedCar() throws Exception {
        MainActivity main = following(1001, 1004);
        ListView list = list();
        View expired = row("粤B45678");
        list.performItemClick(expired, list.getPositionForView(expired), 0);
        app.phone.settle(200);
        assertEquals("设备服务到期", toast());
        assertTrue(app.phone.top() == main);

        View valid = row("粤B12345");
        list.performItemClick(valid, list.getPositionForView(valid), 0);
        carScreen();
        Intent intent = app.phone.top().getIntent();
        assertEquals("monitor", intent.getStringExtra("from"));
        assertEquals(1001, intent.getBundleExtra("carInfo").getInt("carID"));
        assertEquals("粤B12345", intent.getBundleExtra("carInfo").getString("carNO"));
    }

    /** 追车 starts navigation to a car with a position, after the fee and position checks. */
    @Test
    public void chaseAFollowedCar() throws Exception {
        following(1001, 1004, 1008);
        app.phone.until(() -> text(row("粤B12345"), R.id.txt_newinfo_car_speed) != null, 15000);

        swipeAndTap("粤A33333", 175 - 30);
        assertEquals("终端尚未上传位置信息.", toast());

        // A user who refuses the permissions gets no navigation.
        swipeAndTap("粤B12345", 175 - 30);
        ((AlertDialog) RunningApp.dialog()).getListView().performItemClick(null, 2, 2);
        app.phone.until(() -> "未授权，导航取消.".equals(toast()), 5000);

        // The phone: permissions given, location on, a fix in Shenzhen.
        app.locatedAt(22.54, 114.05);

        swipeAndTap("粤B12345", 175 - 30);
        AlertDialog preference = (AlertDialog) RunningApp.dialog();
        preference.getListView().performItemClick(null, 2, 2);
        app.phone.until(() -> app.phone.top() instanceof NaviActivity, 10000);
        assertTrue(RunningApp.texts(app.phone.top().getWindow().getDecorView()).contains("我的位置 → 目标位置"));
    }

    /** The swipe menu's delete item removes the car from the list and from the store. */
    @Test
    public void removeAFollowedCar() throws Exception {
        MainActivity main = following(1001, 1002, 1003);
        swipeAndTap("粤B23456", 30);
        assertEquals(null, row("粤B23456"));
        assertEquals(2, list().getAdapter().getCount());
        List<Integer> left = NewInfo.GetCarIDListFromNewInfo(main, "demo");
        assertEquals(2, left.size());
        assertFalse(left.contains(1002));
    }

    /** 清空 asks first; 确定 empties the list and the store, 取消 keeps them. */
    @Test
    public void clearTheFollowList() throws Exception {
        MainActivity main = following(1001, 1002);
        main.findViewById(R.id.txt_text_monitor_clear).performClick();
        AlertDialog ask = (AlertDialog) RunningApp.dialog();
        assertEquals("确定要清空所有关注信息吗？", RunningApp.texts(ask.getWindow().getDecorView()).split("\n")[1]);
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        app.phone.settle(100);
        assertEquals(2, list().getAdapter().getCount());

        main.findViewById(R.id.txt_text_monitor_clear).performClick();
        ((AlertDialog) RunningApp.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.phone.settle(100);
        assertEquals(0, list().getAdapter().getCount());
        assertEquals(0, NewInfo.GetCarIDListFromNewInfo(main, "demo").size());
    }

    /** After a logout, a user who follows no car sees an empty list, not the last user's cars. */
    @Test
    public void aUserWhoFollowsNoCarSeesNoneOfTheLastUsersCars() throws Exception {
        MainActivity main = following(1001, 1002);
        main.findViewById(R.id.rb_bottom_me).performClick();
        main.findViewById(R.id.rl_me_user).performClick();
        app.phone.until(() -> app.phone.top() instanceof UserActivity, 5000);
        app.phone.top().findViewById(R.id.txt_user_logout).performClick();
        app.phone.until(() -> app.phone.top() instanceof LoginActivity, 10000);
        app.login("empty", "000000");
        app.phone.until(() -> app.phone.top() == main && MainActivity.loginUser != null
                && MainActivity.loginUser.sessionID != null, 20000).settle(1000);
        assertEquals(0, list().getAdapter().getCount());
        assertEquals(null, row("粤B12345"));
    }

    /** Searches from the search screen; gives its result rows as plate / matching fields. */
    private List<String> search(String key) {
        Activity screen = app.phone.top();
        ((EditText) screen.findViewById(R.id.txt_search_key)).setText(key);
        ListView results = screen.findViewById(R.id.lv_search_content);
        screen.findViewById(R.id.txt_search_go).performClick();
        // The screen queries after 700 ms; the list is redrawn when the rows come.
        app.phone.settle(1500);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < results.getChildCount(); i++) {
            View row = results.getChildAt(i);
            TextView carNO = row.findViewById(R.id.txt_search_car_carno);
            if (carNO != null) {
                TextView content = row.findViewById(R.id.txt_search_car_content);
                rows.add(highlighted(carNO) + (content.getVisibility() == View.VISIBLE ? " / " + highlighted(content) : ""));
            }
        }
        return rows;
    }

    /** The text with its highlighted parts in brackets. */
    private static String highlighted(TextView tv) {
        CharSequence text = tv.getText();
        StringBuilder out = new StringBuilder(text.toString());
        if (text instanceof Spanned) {
            ForegroundColorSpan[] spans = ((Spanned) text).getSpans(0, text.length(), ForegroundColorSpan.class);
            for (int i = spans.length - 1; i >= 0; i--) {
                out.insert(((Spanned) text).getSpanEnd(spans[i]), ']').insert(((Spanned) text).getSpanStart(spans[i]), '[');
            }
        }
        return out.toString().replace("\r\n", "; ");
    }

    /** The search matches plate, contact, phone, SIM and hold, highlights the key, and opens the car on the monitor tab. */
    @Test
    public void searchCars() throws Exception {
        MainActivity main = app.loggedIn("demo", "123456");
        // From the 车辆 tab, so that the return to 监控 shows.
        main.findViewById(R.id.rb_bottom_group).performClick();
        app.phone.settle(500);
        main.findViewById(R.id.txt_group_search_text).performClick();
        app.phone.until(() -> app.phone.top() instanceof SearchActivity, 5000);

        assertEquals(List.of("粤B34567 / 联系电话：1390000[0003]; SIM卡号：1441234[0003]; 序列号：86600000000[0003]"), search("0003"));
        assertEquals(List.of("粤B12345 / 联系人姓名：[陈]一", "粤B23456 / 联系人姓名：[陈]二", "粤B34567 / 联系人姓名：[陈]三"), search("陈"));
        assertEquals(List.of("[粤A]11111", "[粤A]22222", "[粤A]33333"), search("粤A"));
        assertEquals(3, search("车队A").stream().filter(r -> r.endsWith(" / 所属单位：[车队A]")).count());
        // An empty key lists every car, with nothing marked.
        List<String> all = search("");
        assertFalse(all.isEmpty());
        assertTrue(all.toString(), all.stream().noneMatch(row -> row.contains("[")));

        ListView results = app.phone.top().findViewById(R.id.lv_search_content);
        search("粤B23456");
        results.performItemClick(results.getChildAt(1), 1, 0);
        carScreen();
        assertEquals("search", app.phone.top().getIntent().getStringExtra("from"));
        assertEquals(1002, app.phone.top().getIntent().getBundleExtra("carInfo").getInt("carID"));
        // The car is now followed, and back on the main screen the monitor tab shows.
        assertEquals(List.of(1002), NewInfo.GetCarIDListFromNewInfo(main, "demo"));
        app.phone.back();
        app.phone.until(() -> app.phone.top() == main, 5000);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragment_monitor).isVisible());
        assertFalse(main.getSupportFragmentManager().findFragmentById(R.id.fragment_group).isVisible());
    }

    /** An alarm pushed for a car, with "to focus list" on, adds its row at once, not at a refresh. */
    @Test
    public void aPushedAlarmShowsItsCarAtOnce() throws Exception {
        MainActivity main = app.loggedIn("demo", "123456");
        MainActivity.loginUser.SetParams(main.getString(R.string.user_param_notification_to_focus_list), true);
        // 粤A33333 never reported a position, so the tab's timer refresh gets no live data for it and shows no new row.
        app.server.queueAlarm(1008, "move", "拖车报警", null);
        // As the settings screen does after a change: the pull service takes the settings and asks the server.
        NotifyReset.EnableNotify(main);
        app.phone.until(() -> row("粤A33333") != null, 5000);
        assertEquals("<未上传定位信息>", text(row("粤A33333"), R.id.txt_newinfo_car_location));
    }
}
