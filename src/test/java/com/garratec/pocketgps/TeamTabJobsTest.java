/*
 * Exercises the team tab of the main screen: which cars the map labels for the chosen team, the
 * info window a car marker opens, and the round trips that create, rename, refill and delete
 * teams. Each test logs in through the RunningApp rule and switches to the tab. The fragment's
 * private fields (its car map, marker listener and popup) are read by reflection. Effects on the
 * server are checked by asking the API for app_GetTeams and matching its JSON text.
 */
package com.garratec.pocketgps;

import static com.garratec.pocketgps.CarScreenJobsTest.api;
import static com.garratec.pocketgps.CarScreenJobsTest.find;
import static com.garratec.pocketgps.CarScreenJobsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.garratec.RunningApp;
import com.garratec.model.CarInfo;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The 组队 tab: a team's cars on the map, and creating, renaming, removing and filling teams. */
@RunWith(RobolectricTestRunner.class)
public class TeamTabJobsTest {
    @Rule
    public RunningApp app = new RunningApp();

    private MainActivity main;
    private Fragment team;

    @Test
    public void aTeamsCarsShowOnTheMapWithTheirInfoWindows() {
        showTab();
        app.phone.until(() -> plates().equals(Set.of("粤B12345", "粤B23456")), 10000);
        // Each button reads as the team name with its car count in brackets, in the bar's child
        // order; the chosen team's button is bold.
        assertEquals(List.of("早班(2)", "晚班(2)"), buttons());
        assertEquals(Typeface.BOLD, button("早班(2)").getTypeface().getStyle());

        MapView map = find(team.getView(), MapView.class);
        // Taps the marker of car 1001 by calling the fragment's own listener with it; true means
        // the tap was handled.
        Marker car = ReflectionHelpers.getField(carsOnMap().get(1001), "mark");
        BaiduMap.OnMarkerClickListener tap = ReflectionHelpers.getField(team, "mOnCarMarkClick");
        assertTrue(tap.onMarkerClick(car));
        // The info window is taken to be the map view's last child, the one added for the tapped
        // marker.
        View window = map.getChildAt(map.getChildCount() - 1);
        // The location text arrives after the tap, so the test waits until it begins with 北纬
        // before checking the other fields.
        app.phone.until(() -> ((TextView) window.findViewById(R.id.txt_car_pop_location)).getText().toString().startsWith("北纬"), 5000);
        assertEquals("粤B12345", ((TextView) window.findViewById(R.id.txt_car_pop_carno)).getText().toString());
        assertEquals("行驶", ((TextView) window.findViewById(R.id.txt_car_pop_status)).getText().toString());
        assertTrue(((TextView) window.findViewById(R.id.txt_car_pop_gpstime)).getText().length() > 0);
        assertEquals("[今日]117km; [总]58231km", ((TextView) window.findViewById(R.id.txt_car_pop_mileage)).getText().toString());

        // Choosing another team replaces the labelled cars and moves the bold style to that team's
        // button.
        button("晚班(2)").performClick();
        app.phone.until(() -> plates().equals(Set.of("粤B56789", "粤B67890")), 10000);
        assertEquals(Typeface.BOLD, button("晚班(2)").getTypeface().getStyle());
        assertEquals(Typeface.NORMAL, button("早班(2)").getTypeface().getStyle());
    }

    @Test
    public void theMapsRefreshEndsWithTheApp() {
        showTab();
        app.phone.until(() -> plates().size() == 2, 10000);
        app.phone.kill();
        // Lets 11 s of main-looper time pass after every activity is gone; the test passes only if
        // no work still scheduled for the map throws in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertTrue(app.phone.crashes.isEmpty());
    }

    @Test
    public void aNewTeamNeedsANameAndOpensInTheEditor() throws IOException {
        showTab();
        app.phone.until(() -> buttons().size() == 2, 10000);
        // The add row of the tab's popup menu leads to the text input screen.
        popup().getContentView().findViewById(R.id.txt_add_team).performClick();
        app.phone.until(() -> app.phone.top() instanceof InputTextActivity, 5000);
        Activity input = app.phone.top();
        assertEquals("新增组队", text(input, R.id.txt_text_header));
        // Saving an empty name gives the required-field toast, and the input screen must still be
        // on top after 100 ms without activity.
        input.findViewById(R.id.txt_text_save).performClick();
        assertEquals("该项必填！", ShadowToast.getTextOfLatestToast());
        app.phone.settle(100);
        assertTrue(app.phone.top() == input);

        ((TextView) input.findViewById(R.id.txt_text_value)).setText("夜班");
        input.findViewById(R.id.txt_text_save).performClick();
        app.phone.until(() -> app.phone.top() instanceof TeamEditActivity, 5000);
        Activity editor = app.phone.top();
        assertEquals("夜班", text(editor, R.id.txt_team_edit_team_name));
        // The new team exists on the server with an empty car list by the time the editor opens.
        assertTrue(api("{\"cmd\":\"app_GetTeams\"}").contains("\"夜班\",\"carIDs\":[]"));

        // Back from the editor reloads the tab, which then shows the new team with a count of 0.
        editor.findViewById(R.id.img_team_edit_back).performClick();
        app.phone.until(() -> buttons().contains("夜班(0)"), 10000);
    }

    @Test
    public void aTeamIsRenamedRefilledAndRemoved() throws IOException {
        showTab();
        app.phone.until(() -> buttons().size() == 2, 10000);
        Activity editor = edit(0);
        assertEquals("早班", text(editor, R.id.txt_team_edit_team_name));
        // Scrolling two rows down and back up binds the first row to the third car and back: that sends nothing.
        String teams = answer("app_GetTeams");
        ListView cars = editor.findViewById(R.id.lv_car_list_of_team);
        View row = null;
        // Reusing one row view for positions 0, 2 and 0 makes the adapter rebind the same switch
        // to other cars; the team on the server must not change from that alone.
        for (int position : new int[]{0, 2, 0}) {
            row = cars.getAdapter().getView(position, row, cars);
        }
        // 300 ms without activity gives any request sent by the rebinding time to reach the server
        // before the answers are compared.
        app.phone.settle(300);
        assertEquals(teams, answer("app_GetTeams"));
        editor.findViewById(R.id.txt_team_edit_team_name).performClick();
        app.phone.until(() -> app.phone.top() instanceof InputTextActivity, 5000);
        Activity input = app.phone.top();
        assertEquals("编辑组队名称", text(input, R.id.txt_text_header));
        assertEquals("早班", text(input, R.id.txt_text_value));
        ((TextView) input.findViewById(R.id.txt_text_value)).setText("白班");
        input.findViewById(R.id.txt_text_save).performClick();
        // Waits both for the return to the editor and for its header to show the new name.
        app.phone.until(() -> app.phone.top() == editor && text(editor, R.id.txt_team_edit_team_name).equals("白班"), 5000);

        // Switching 粤B34567 on adds car 1003, and switching 粤B12345 off removes car 1001; the
        // expected lists keep car IDs in ascending order.
        flip(editor, "粤B34567"); // in
        app.phone.until(() -> answer("app_GetTeams").contains("\"白班\",\"carIDs\":[1001,1002,1003]"), 5000);
        flip(editor, "粤B12345"); // out
        // The settle lets any pending request finish before Back is pressed.
        app.phone.until(() -> answer("app_GetTeams").contains("\"白班\",\"carIDs\":[1002,1003]"), 5000).settle(300);
        app.phone.back();
        app.phone.until(() -> buttons().equals(List.of("白班(2)", "晚班(2)")), 10000);

        // Deletes the second team, 晚班, from its editor; the confirmation names the team in square
        // brackets.
        edit(1).findViewById(R.id.txt_team_edit_del_team).performClick();
        AlertDialog confirm = (AlertDialog) RunningApp.dialog();
        assertEquals("确定要删除组队[晚班]吗？", ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.phone.until(() -> buttons().equals(List.of("白班(2)")), 10000);
        // After confirming, the editor closes and the main screen is on top again with only 白班
        // left.
        assertTrue(app.phone.top() == main);
    }

    /**
     * Logs in, keeps the main activity and the team fragment for the other helpers, and taps the
     * team tab in the bottom bar; every helper here needs this to have run first.
     */
    private void showTab() {
        main = app.loggedIn("demo", "123456");
        team = main.getSupportFragmentManager().findFragmentById(R.id.fragment_team);
        main.findViewById(R.id.rb_bottom_team).performClick();
    }

    /**
     * Stays empty until the tab has loaded its teams, which is why tests wait on its size.
     */
    private List<String> buttons() {
        List<String> out = new ArrayList<>();
        ViewGroup bar = team.getView().findViewById(R.id.ll_team_buttons);
        for (int i = 0; i < bar.getChildCount(); i++) {
            out.add(((TextView) bar.getChildAt(i)).getText().toString());
        }
        return out;
    }

    private TextView button(String label) {
        ViewGroup bar = team.getView().findViewById(R.id.ll_team_buttons);
        // An unknown label gives index -1, for which getChildAt returns null.
        return (TextView) bar.getChildAt(buttons().indexOf(label));
    }

    /** The cars that the tab keeps on its map, by car ID. */
    private Map<Integer, Object> carsOnMap() {
        return ReflectionHelpers.getField(team, "mMapCarList");
    }

    /** The plates of the cars labelled on the team map. */
    private Set<String> plates() {
        // A TreeSet, so comparisons ignore the map's order; cars without a label view (txt null)
        // are left out.
        Set<String> out = new TreeSet<>();
        for (Object car : carsOnMap().values()) {
            if (ReflectionHelpers.getField(car, "txt") != null) {
                out.add(ReflectionHelpers.<CarInfo>getField(car, "info").carNO);
            }
        }
        return out;
    }

    private PopupWindow popup() {
        team.getView().findViewById(R.id.img_team_popupmenu).performClick();
        // The tap above must have shown the popup that the fragment keeps in this field.
        PopupWindow popup = ReflectionHelpers.getField(team, "mPopupWindow");
        assertTrue(popup.isShowing());
        return popup;
    }

    /** The pencil of the popup's row for the team at that place. */
    private Activity edit(int row) {
        ListView teams = popup().getContentView().findViewById(R.id.lv_popup_car_teams);
        // populateItems makes the list create its rows, so getChildAt can find the row's edit
        // icon.
        shadowOf(teams).populateItems();
        teams.getChildAt(row).findViewById(R.id.img_popup_car_team_edit).performClick();
        app.phone.until(() -> app.phone.top() instanceof TeamEditActivity, 5000);
        return app.phone.top();
    }

    /** The switch of the editor's row for the car. */
    private void flip(Activity editor, String plate) {
        ListView cars = editor.findViewById(R.id.lv_car_list_of_team);
        shadowOf(cars).populateItems();
        for (int i = 0; i < cars.getChildCount(); i++) {
            // Matches the first row whose text starts with the plate and clicks its Switch; no
            // match fails the test.
            if (RunningApp.texts(cars.getChildAt(i)).startsWith(plate)) {
                find(cars.getChildAt(i), Switch.class).performClick();
                return;
            }
        }
        throw new AssertionError("no row for " + plate);
    }

    /**
     * Wraps the checked IOException so the call can be used inside an until condition, which as a
     * BooleanSupplier cannot throw it.
     */
    private static String answer(String cmd) {
        try {
            return api("{\"cmd\":\"" + cmd + "\"}");
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }
}
