package com.garratec.pocketgps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.map.MapView;
import com.garratec.RunningApp;
import com.garratec.widget.AutoListView;
import com.garratec.http.ServiceProxy;
import com.garratec.http.ServiceRequestContent;
import com.garratec.model.CarInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The 车辆 tab (FragmentGroup): cars of a hold by tab and sub tab, the hold picker, opening a car, the distribution map. */
@RunWith(RobolectricTestRunner.class)
public class GroupTabJobsTest {
    @Rule
    public RunningApp app = new RunningApp();

    /** Shows the 车辆 tab and waits for its first page. */
    private MainActivity groupTab(MainActivity main) {
        main.findViewById(R.id.rb_bottom_group).performClick();
        app.phone.until(() -> !plates().isEmpty(), 10000);
        app.phone.settle(300);
        return main;
    }

    private ListView list() {
        return app.phone.top().findViewById(R.id.lv_group_car_list);
    }

    /** The plates the list holds, in order (header and footer rows give no item). */
    @SuppressWarnings("unchecked")
    private List<String> plates() {
        List<String> plates = new ArrayList<>();
        for (int i = 0; list().getAdapter() != null && i < list().getAdapter().getCount(); i++) {
            Map<String, Object> item = (Map<String, Object>) list().getAdapter().getItem(i);
            if (item != null) {
                plates.add((String) item.get("carNO"));
            }
        }
        return plates;
    }

    /** The first row on screen: plate, hold name or receive time, fee text. */
    private String firstRow() {
        for (int i = 0; i < list().getChildCount(); i++) {
            View row = list().getChildAt(i);
            if (row.findViewById(R.id.txt_car_list_car_no) != null) {
                return String.join(" ", text(row, R.id.txt_car_list_car_no), text(row, R.id.txt_car_list_hold_name), text(row, R.id.txt_car_list_fee));
            }
        }
        return null;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private String text(int id) {
        return text(app.phone.top().getWindow().getDecorView(), id).replace('\n', ' ');
    }

    /** Taps the tab and waits for the list's loading to end (its progress dialog goes). */
    private void tab(int id) {
        app.phone.top().findViewById(id).performClick();
        app.phone.until(() -> RunningApp.dialog() == null, 5000).settle(200);
    }

    /** The tap on the list row that shows this plate. */
    private void tapRow(String plate) {
        int position = plates().indexOf(plate) + list().getHeaderViewsCount();
        list().performItemClick(null, position, 0);
        app.phone.settle(300);
    }

    /** Waits for the car screen, and for its alarm tab's first load (0.7 s after it opens: the screen may not close before). */
    private void carScreen() {
        app.phone.until(() -> app.phone.top() instanceof CarMonitorActivity, 5000).settle(1500);
    }

    /** The tabs count the hold's cars by power and by the last report; each lists its cars. */
    @Test
    public void carsOfTheHoldByTabAndSubTab() {
        groupTab(app.loggedIn("demo", "123456"));
        assertEquals("总公司", text(R.id.txt_group_header));
        assertEquals("(10) (6) (4)", text(R.id.txt_group_all_count) + " " + text(R.id.txt_group_external_count) + " " + text(R.id.txt_group_battery_count));
        assertEquals(10, plates().size());
        // Ordered by hold, then plate: the hold name under the plate, the fee text of an expired car.
        assertEquals("粤B45678 深圳分公司 服务到期", firstRow());

        tab(R.id.ll_group_external);
        assertEquals("正常 (4) 离线1天 (0) 离线3天 (0) 离线7天 (1)", text(R.id.txt_external_all) + " " + text(R.id.txt_external_1day)
                + " " + text(R.id.txt_external_3days) + " " + text(R.id.txt_external_7days));
        assertEquals(List.of("粤B56789", "粤B67890", "粤B12345", "粤B23456"), plates());
        tab(R.id.txt_external_7days);
        // Outside 正常 the row tells how long ago the car reported.
        assertEquals("粤B45678 40天前 服务到期", firstRow());

        tab(R.id.ll_group_battery);
        assertEquals("正常 (2) 1天未传 (1) 2天未传 (0) 1周未传 (0) 2周未传 (1)", text(R.id.txt_battery_all) + " " + text(R.id.txt_battery_1day)
                + " " + text(R.id.txt_battery_2days) + " " + text(R.id.txt_battery_1week) + " " + text(R.id.txt_battery_2weeks));
        assertEquals(List.of("粤A11111", "定位器-张"), plates());
        tab(R.id.txt_battery_2weeks);
        assertEquals(List.of("粤A22222"), plates());
    }

    /** Out of the server's reach at the tab's first show, the tab lists the stored cars. */
    @Test
    public void aFirstShowWithoutTheServerListsTheStoredCars() {
        MainActivity main = app.loggedIn("demo", "123456");
        app.server.stop();
        groupTab(main);
        assertEquals(10, plates().size());
        assertEquals("(10) (6) (4)", text(R.id.txt_group_all_count) + " " + text(R.id.txt_group_external_count) + " " + text(R.id.txt_group_battery_count));
    }

    /** Twenty cars a page; the next page comes when the list's end is shown. */
    @Test
    public void pagesOfTwentyCars() {
        MainActivity main = app.loggedIn("demo", "123456");
        // A bigger fleet in the user's store: 25 more cars of 个人用户.
        List<CarInfo> more = new ArrayList<>();
        for (int i = 1; i <= 25; i++) {
            CarInfo car = CarInfo.getCarInfoByCarID(main, "demo", 1009);
            car.sqlCarID = 2000 + i;
            car.carNO = String.format("粤C%05d", i);
            more.add(car);
        }
        CarInfo.msave(main, "demo", more);
        groupTab(main);
        assertEquals("(35)", text(R.id.txt_group_all_count));
        assertEquals(20, plates().size());

        // The user scrolls to the list's end.
        for (int i = 0; i < 10 && list().getLastVisiblePosition() < list().getCount() - 1; i++) {
            list().scrollListBy(list().getHeight());
            app.phone.settle(100);
        }
        app.phone.until(() -> plates().size() == 35, 5000);
        assertEquals("粤C00025", plates().get(34));
        // That page was short: the list's end says there is no more.
        assertEquals("没有更多数据了\n", RunningApp.texts(((AutoListView) list()).footer));
    }

    /** A pull after the first page syncs the cars changed on the server, and a synced car keeps its power tab. */
    @Test
    public void aPullShowsACarChangedOnTheServer() throws Exception {
        groupTab(app.loggedIn("demo", "123456"));
        // Another session renames the battery car 粤B34567.
        ServiceProxy proxy = new ServiceProxy();
        String url = app.app.getString(R.string.api_url);
        Map<String, Object> login = new HashMap<>();
        login.put("userName", "demo");
        login.put("pwd", "123456");
        Object session = ((JSONObject) proxy.DoPost(url, new ServiceRequestContent("android", "app_Login", login)).getReturnData()).get("sessionID");
        Map<String, Object> set = new HashMap<>();
        set.put("carNO", "粤B99999");
        Map<String, Object> rename = new HashMap<>();
        rename.put("sessionID", session);
        rename.put("carID", 1003);
        rename.put("set", set);
        assertEquals(0, proxy.DoPost(url, new ServiceRequestContent("android", "app_SetCarInfo", rename)).getErrorCode());

        // The pull: a finger drags the list down from its top and lets go.
        ListView list = list();
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i <= 5; i++) {
            MotionEvent ev = MotionEvent.obtain(down, SystemClock.uptimeMillis(), i == 0 ? MotionEvent.ACTION_DOWN
                    : i == 5 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, 100, 10 + 60 * i, 0);
            list.dispatchTouchEvent(ev);
            ev.recycle();
        }
        app.phone.until(() -> plates().contains("粤B99999"), 10000);
        app.phone.settle(300);
        assertEquals("(10) (6) (4)", text(R.id.txt_group_all_count) + " " + text(R.id.txt_group_external_count) + " " + text(R.id.txt_group_battery_count));
        tab(R.id.ll_group_battery);
        tab(R.id.txt_battery_1day);
        assertEquals(List.of("粤B99999"), plates());
    }

    /** The hold picker's tree with counts; a hold with or without its sub holds; a hold without cars is confirmed first. */
    @Test
    public void pickAHold() {
        MainActivity main = groupTab(app.loggedIn("demo", "123456"));
        main.findViewById(R.id.txt_group_header).performClick();
        app.phone.until(() -> app.phone.top() instanceof HoldSelectActivity, 5000);
        app.phone.settle(300);
        ListView tree = app.phone.top().findViewById(R.id.lv_hold_select);
        assertEquals("总公司\n车辆总数：\n10\n本级：\n0\n", RunningApp.texts(tree.getChildAt(0)));
        assertEquals(5, tree.getAdapter().getCount());
        app.phone.top().findViewById(R.id.txt_hold_select_sure).performClick();
        assertEquals("请选择车辆分组.", ShadowToast.getTextOfLatestToast());
        // 取消 leaves the tab as it was.
        app.phone.top().findViewById(R.id.txt_hold_select_cancel).performClick();
        app.phone.until(() -> app.phone.top() == main, 5000);
        assertEquals("总公司", text(R.id.txt_group_header));
        main.findViewById(R.id.txt_group_header).performClick();
        app.phone.until(() -> app.phone.top() instanceof HoldSelectActivity, 5000);
        app.phone.settle(300);
        tree = app.phone.top().findViewById(R.id.lv_hold_select);

        // 深圳分公司 opens to show 车队A, and is chosen without its sub hold: its own three cars.
        tree.performItemClick(null, 4, 0);
        app.phone.settle(300);
        assertEquals("车队A", text(tree.getChildAt(5), R.id.txt_hold_item_name));
        assertEquals("深圳分公司", text(R.id.txt_hold_select_cur_hold_name));
        app.phone.top().findViewById(R.id.txt_hold_select_sure).performClick();
        app.phone.until(() -> app.phone.top() == main && plates().size() == 3, 5000);
        assertEquals("深圳分公司", text(R.id.txt_group_header));
        assertEquals("(3)", text(R.id.txt_group_all_count));

        // With its sub hold: six cars.
        main.findViewById(R.id.txt_group_header).performClick();
        app.phone.until(() -> app.phone.top() instanceof HoldSelectActivity, 5000);
        app.phone.settle(300);
        ((ListView) app.phone.top().findViewById(R.id.lv_hold_select)).performItemClick(null, 4, 0);
        ((CheckBox) app.phone.top().findViewById(R.id.chk_hold_select_include_sub)).setChecked(true);
        app.phone.top().findViewById(R.id.txt_hold_select_sure).performClick();
        app.phone.until(() -> app.phone.top() == main && plates().size() == 6, 5000);

        // 新建部门 has no car: 重选 stays, 确定 takes it.
        main.findViewById(R.id.txt_group_header).performClick();
        app.phone.until(() -> app.phone.top() instanceof HoldSelectActivity, 5000);
        app.phone.settle(300);
        ((ListView) app.phone.top().findViewById(R.id.lv_hold_select)).performItemClick(null, 3, 0);
        app.phone.top().findViewById(R.id.txt_hold_select_sure).performClick();
        AlertDialog confirm = (AlertDialog) RunningApp.dialog();
        assertTrue(RunningApp.texts(confirm.getWindow().getDecorView()).contains("您选择的车辆分组,其直属车辆数为零,\n确定要选择吗?"));
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        app.phone.settle(100);
        assertTrue(app.phone.top() instanceof HoldSelectActivity);
        app.phone.top().findViewById(R.id.txt_hold_select_sure).performClick();
        ((AlertDialog) RunningApp.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.phone.until(() -> app.phone.top() == main && "新建部门".equals(text(R.id.txt_group_header)), 5000);
        app.phone.settle(300);
        assertEquals("(0)", text(R.id.txt_group_all_count));
        assertEquals(0, plates().size());
    }

    /** A tap opens the car screen from the group tab. */
    @Test
    public void openACarOfTheList() {
        groupTab(app.loggedIn("demo", "123456"));
        // A car for life (account status 10) passes whatever its fee.
        tapRow("粤B56789");
        carScreen();
        Intent intent = app.phone.top().getIntent();
        assertEquals("group", intent.getStringExtra("from"));
        assertEquals(1005, intent.getBundleExtra("carInfo").getInt("carID"));
    }

    private MapView map() {
        return app.phone.top().findViewById(R.id.bdmap_car_distribution);
    }

    private String popup() {
        View window = map().findViewById(R.id.ll_car_pop_top);
        return window == null ? null : RunningApp.texts((View) window.getParent()).replace('\n', '|');
    }

    /** The cars with a position on a map; the plate search finds one and shows its live info. */
    @Test
    public void distributionMap() {
        MainActivity main = groupTab(app.loggedIn("demo", "123456"));
        main.findViewById(R.id.txt_text_group_distribution).performClick();
        app.phone.until(() -> app.phone.top() instanceof CarDistributionActivity
                && ReflectionHelpers.<Boolean>getField(app.phone.top(), "mFirstClustered"), 10000);
        app.phone.settle(500);

        // The search: an empty key is refused; a key lists the cars on the map whose plate holds it.
        app.phone.top().findViewById(R.id.txt_search_go).performClick();
        assertEquals("搜索内容为空.", ShadowToast.getTextOfLatestToast());
        ((EditText) app.phone.top().findViewById(R.id.txt_search_key)).setText("粤A");
        app.phone.top().findViewById(R.id.txt_search_go).performClick();
        ListView results = app.phone.top().findViewById(R.id.lv_car_distribution_search_result);
        app.phone.until(() -> results.getAdapter().getCount() > 2, 5000);
        app.phone.settle(300);
        // 粤A33333 never reported, so it is not on the map.
        assertEquals(4, results.getAdapter().getCount());
        assertEquals("粤A11111", text(results.getChildAt(1), R.id.txt_car_search_no));
        assertEquals("粤A22222", text(results.getChildAt(2), R.id.txt_car_search_no));
        results.performItemClick(results.getChildAt(2), 2, 0);
        app.phone.until(() -> popup() != null && popup().startsWith("粤A22222|") && popup().contains("北纬"), 5000);
        assertEquals(16, map().getMap().getMapStatus().zoom, 0.01);
    }

    /** Without the server the distribution map says what failed and opens with no car, its wait dialog gone. */
    @Test
    public void distributionMapWithoutTheServer() {
        MainActivity main = groupTab(app.loggedIn("demo", "123456"));
        app.server.stop();
        main.findViewById(R.id.txt_text_group_distribution).performClick();
        app.phone.until(() -> app.phone.top() instanceof CarDistributionActivity
                && ReflectionHelpers.<Boolean>getField(app.phone.top(), "mFirstClustered"), 10000);
        app.phone.settle(500);
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("网络错误, 错误码: 10"));
        assertEquals(null, RunningApp.dialog());
    }
}
