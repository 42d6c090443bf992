/*
 * Drives the logged-in main screen's 我 tab through Robolectric with the RunningApp rule: it taps
 * rows, then checks the screens, toasts, stored user data and server records that result. The
 * helpers me, tap and backTo share the rule's phone. tap records the top screen, clicks, and waits
 * until another screen is on top, so each call relies on the click actually opening a screen. The
 * password and logout tests also query the server directly, so their results are checked against
 * what the server holds, not only against what the app shows.
 */
package com.garratec.pocketgps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.webkit.WebView;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.garratec.RunningApp;
import com.garratec.http.ServiceProxy;
import com.garratec.http.ServiceRequestContent;
import com.garratec.model.UserInfo;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The 我 tab's jobs, with the logout's session and the contact list's fetch. */
@RunWith(RobolectricTestRunner.class)
public class MeTabJobsTest {
    /**
     * Gives every test and helper here the app, the simulated phone and the test server; as a
     * field rule, each test gets its own instance.
     */
    @Rule
    public RunningApp app = new RunningApp();

    /** The main screen after login, on the 我 tab. */
    private MainActivity me() {
        // Logs in as demo, switches the bottom bar to 我 and lets 300 ms pass, so the tab's views
        // are filled before callers read them.
        MainActivity main = app.loggedIn("demo", "123456");
        main.findViewById(R.id.rb_bottom_me).performClick();
        app.phone.settle(300);
        return main;
    }

    /** Taps the view and returns the screen that it opens. */
    private Activity tap(Activity on, int id) {
        // Taken before the click so the wait can tell the new screen from the old; the check
        // compares references, so if the same instance stays on top the wait runs to its 5000 ms
        // limit.
        Activity before = app.phone.top();
        on.findViewById(id).performClick();
        app.phone.until(() -> app.phone.top() != before, 5000);
        return app.phone.top();
    }

    /**
     * Callers pass the screen they tapped from, so later taps start on it again.
     */
    private void backTo(Activity screen) {
        app.phone.back();
        app.phone.until(() -> app.phone.top() == screen, 5000);
    }

    /**
     * The view with this id must be a TextView, or the cast throws ClassCastException.
     */
    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void accountAndCompanyShowTheLoggedInUser() {
        MainActivity main = me();
        // Collects the texts of the whole fragment; each value is looked for with a line break
        // after it, so it must end a text rather than sit inside a longer one.
        String header = RunningApp.texts(main.findViewById(R.id.fragment_me));
        assertTrue(header, header.contains("demo\n") && header.contains("某某物流有限公司\n"));

        Activity user = tap(main, R.id.rl_me_user);
        assertEquals("demo", text(user, R.id.txt_user_username));
        assertEquals("张三", text(user, R.id.txt_user_realname));
        assertEquals("0755-12345678", text(user, R.id.txt_user_tel));
        backTo(main);

        Activity company = tap(main, R.id.rl_me_hold);
        assertEquals("某某物流有限公司", text(company, R.id.txt_company_name));
        assertEquals("李四", text(company, R.id.txt_company_linkman));
        assertEquals("0755-12345678", text(company, R.id.txt_company_linkmantel));
    }

    @Test
    public void changingThePasswordChecksTheEntriesAndTheNextLoginNeedsTheNewOne() throws Exception {
        // Chains two taps, user screen then password row; the password screen stays open through
        // every save below.
        Activity edit = tap(tap(me(), R.id.rl_me_user), R.id.rl_user_pwd);
        // The toast is read at once after each click, so these four checks (empty old, empty
        // confirmation, differing confirmation, new equal to old) must run on the spot, without a
        // server round trip.
        save(edit, "", "abcdef", "abcdef");
        assertEquals("请输入原密码.", ShadowToast.getTextOfLatestToast());
        save(edit, "123456", "abcdef", "");
        assertEquals("请输入新密码.", ShadowToast.getTextOfLatestToast());
        save(edit, "123456", "abcdef", "abcdeg");
        assertEquals("两次输入的新密码不一致，\r\n请重新输入.", ShadowToast.getTextOfLatestToast());
        save(edit, "123456", "123456", "123456");
        assertEquals("新密码不能和原密码相同，\r\n请重新输入.", ShadowToast.getTextOfLatestToast());
        // A wrong old password passes the local checks and reaches the server, whose error 211 is
        // shown; the screen must stay open for another try.
        save(edit, "111111", "654321", "654321");
        app.phone.until(() -> "旧密码错误, 错误码: 211".equals(ShadowToast.getTextOfLatestToast()), 10000);
        assertTrue(app.phone.top() == edit);

        save(edit, "123456", "654321", "654321");
        app.phone.until(() -> app.phone.top() != edit, 10000);
        // A new UserInfo reads the stored record back, so the new password must already be saved
        // for demo when the screen closes.
        assertEquals("654321", new UserInfo(app.app, "demo").pwd);

        // The session runs out and the app starts again: only the new password logs in.
        app.server.expireSessions();
        app.newProcess();
        app.phone.launch();
        app.phone.until(() -> app.phone.top() instanceof LoginActivity, 20000);
        // The old password is refused by the server with error 206, and the login screen stays for
        // the next try.
        app.login("demo", "123456");
        app.phone.until(() -> "密码错误, 错误码: 206".equals(ShadowToast.getTextOfLatestToast()), 10000);
        app.login("demo", "654321");
        // A successful login must pass through LoadingActivity before MainActivity appears.
        app.phone.until(() -> app.phone.top() instanceof LoadingActivity, 10000);
        app.phone.until(() -> app.phone.top() instanceof MainActivity, 20000);
    }

    /**
     * Sets all three fields before each save, so no value from an earlier call carries over; an
     * empty string leaves a field blank.
     */
    private static void save(Activity edit, String old, String pwd, String again) {
        ((EditText) edit.findViewById(R.id.edt_old_pwd)).setText(old);
        ((EditText) edit.findViewById(R.id.edt_new_pwd)).setText(pwd);
        ((EditText) edit.findViewById(R.id.edt_new_pwd_again)).setText(again);
        edit.findViewById(R.id.txt_pwd_save).performClick();
    }

    @Test
    public void logoutEndsTheSessionOnTheServerAndShowsLogin() {
        MainActivity main = me();
        // Read before logout, so the server can be asked later about this exact session id.
        String session = MainActivity.loginUser.sessionID;
        Activity user = tap(main, R.id.rl_me_user);
        // The logout request goes out on a timer thread. Here that thread waits at its first resource lookup until
        // the tap has been handled, as on a busy phone: the request must not depend on running first.
        synchronized (user.getAssets()) {
            user.findViewById(R.id.txt_user_logout).performClick();
        }
        app.phone.until(() -> app.phone.top() instanceof LoginActivity, 10000);
        // Reaching the login screen is not enough; this polls the server until the old session is
        // gone.
        app.phone.until(() -> !known(session), 10000);
        // Mode 0 is MODE_PRIVATE; logout must remove the saved user name from the lastUser
        // preferences.
        assertFalse(main.getSharedPreferences("lastUser", 0).contains("userName"));
    }

    /** Whether the server still knows the session. */
    private boolean known(String session) {
        // Asks the server for user info with the bare session id, outside the app's screens; error
        // code 0 means the session still exists, and any other code means it does not.
        Map<String, Object> params = new HashMap<>();
        params.put("sessionID", session);
        return new ServiceProxy().DoPost(app.app.getString(R.string.api_url),
                new ServiceRequestContent("android_V1.2.3", "app_GetUserInfo", params)).getErrorCode() == 0;
    }

    @Test
    public void settingsPickedThroughTheListAreKeptForTheUser() {
        Activity settings = tap(me(), R.id.rl_me_settings);
        // The refresh interval shows 30 before any pick.
        assertEquals("30", text(settings, R.id.txt_settings_monitor_refreshinterval));
        // Index 2 of the interval list gives 60, as checked below; index 1 of the traffic and
        // playback lists turns each on.
        pick(settings, R.id.rl_settings_monitor_interval, 2);
        pick(settings, R.id.rl_settings_map_traffic, 1);
        pick(settings, R.id.rl_settings_playback, 1);
        // The list opens at the value in use; 取消 changes nothing.
        Activity select = tap(settings, R.id.rl_settings_monitor_interval);
        // The picker opens at index 2, the value saved by the first pick.
        assertEquals(2, ((NumberPicker) select.findViewById(R.id.np_list)).getValue());
        ((NumberPicker) select.findViewById(R.id.np_list)).setValue(0);
        // Cancelling after moving to index 0 must leave 60 in place.
        select.findViewById(R.id.txt_select_cancel).performClick();
        app.phone.until(() -> app.phone.top() == settings, 5000);

        assertEquals("60", text(settings, R.id.txt_settings_monitor_refreshinterval));
        assertEquals("显示", text(settings, R.id.txt_settings_map_traffic_description));
        assertEquals("新版数据", text(settings, R.id.txt_settings_playback_description));
        // Reads the stored params back: the interval is kept as the string "60", while both
        // switches are kept as booleans.
        UserInfo stored = new UserInfo(app.app, "demo");
        assertEquals("60", stored.GetParams(app.app.getString(R.string.user_param_monitor_refresh_interval)));
        assertEquals(true, stored.GetParams(app.app.getString(R.string.user_param_show_traffic_on_monitor_map)));
        assertEquals(true, stored.GetParams(app.app.getString(R.string.user_param_playback_use_new_version)));
    }

    /**
     * Opens a setting's list, sets the picker, saves, and waits for the settings screen before the
     * caller's next pick.
     */
    private void pick(Activity settings, int row, int index) {
        Activity select = tap(settings, row);
        ((NumberPicker) select.findViewById(R.id.np_list)).setValue(index);
        select.findViewById(R.id.txt_select_save).performClick();
        app.phone.until(() -> app.phone.top() == settings, 5000);
    }

    @Test
    public void feedbackNeedsTextAndReachesTheServer() {
        Activity feedback = tap(me(), R.id.rl_me_feedback);
        // An empty submit gets the prompt toast at once and sends nothing, so the server keeps no
        // feedback record.
        feedback.findViewById(R.id.txt_feedback_submit).performClick();
        assertEquals("请输入建议.", ShadowToast.getTextOfLatestToast());
        assertTrue(app.server.records("feedback").isEmpty());

        EditText content = feedback.findViewById(R.id.edt_feedback_content);
        content.setText("希望增加油耗报表");
        feedback.findViewById(R.id.txt_feedback_submit).performClick();
        app.phone.until(() -> "提交成功，谢谢您宝贵的建议！".equals(ShadowToast.getTextOfLatestToast()), 10000);
        // After a successful submit the text field is emptied and the server holds one record with
        // the user name and the text.
        assertEquals("", content.getText().toString());
        Map<String, Object> kept = app.server.records("feedback").get(0);
        assertEquals("demo", kept.get("userName"));
        assertEquals("希望增加油耗报表", kept.get("content"));
    }

    @Test
    public void contactUsShowsTheListFromTheServer() {
        Activity linkus = tap(me(), R.id.rl_me_linkus);
        // The list is read only once the server's phone number shows; the service hours must then
        // appear as a title line followed by their value.
        app.phone.until(() -> RunningApp.texts(linkus.findViewById(R.id.ll_linkus)).contains("400-000-0000"), 10000);
        String shown = RunningApp.texts(linkus.findViewById(R.id.ll_linkus));
        assertTrue(shown, shown.contains("服务时间\n周一至周五 9:00-18:00\n"));
        assertFalse(shown, shown.contains("400-555-0100"));
    }

    @Test
    public void aboutShowsTheVersionTheHistoryThePolicyAndHelp() throws Exception {
        Activity about = tap(me(), R.id.rl_me_about);
        assertEquals("1.2.3", text(about, R.id.txt_about_versionname));

        Activity history = tap(about, R.id.rl_about_update);
        ExpandableListView list = history.findViewById(R.id.lv_updatehistory);
        // Robolectric does not lay out list rows on its own; populateItems creates them so their
        // texts can be collected.
        shadowOf(list).populateItems();
        String rows = RunningApp.texts(list);
        // The newest entry comes first: version code 38, name 1.2.3 marked as the current version,
        // then its numbered change lines.
        assertTrue(rows, rows.startsWith("38\n1.2.3\n当前版本\n1. 监控："));
        assertTrue(rows, rows.contains("\n5. 报警通知："));
        // An entry without its change lines, and an empty line, each still get a row.
        JSONArray entries = ReflectionHelpers.getField(history, "mUpdateList");
        // mUpdateList is the screen's own JSONArray, read by reflection; an entry with only a
        // versionCode and a blank change line test the adapter against missing and empty data.
        entries.put(new JSONObject().put("versionCode", 37));
        entries.optJSONObject(0).optJSONArray("updateList").put("");
        ((BaseExpandableListAdapter) list.getExpandableListAdapter()).notifyDataSetChanged();
        shadowOf(list).populateItems();
        assertEquals(rows, RunningApp.texts(list));
        backTo(about);

        about.findViewById(R.id.rl_about_policy).performClick();
        // The policy opens as a dialog, not a screen, so it is taken from RunningApp.dialog rather
        // than waited for with tap.
        AlertDialog policy = (AlertDialog) RunningApp.dialog();
        String shown = RunningApp.texts(policy.getWindow().getDecorView());
        assertTrue(shown, shown.contains("用户协议及隐私政策\n") && shown.contains(about.getString(R.string.user_policy_content)));
        // The positive button dismisses the dialog, so the next tap reaches the about screen.
        policy.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Activity help = tap(about, R.id.rl_about_help);
        // The shadow records the last URL the WebView was given instead of rendering it; help must
        // come from the bundled assets.
        assertEquals("file:///android_asset/help.htm", shadowOf((WebView) help.findViewById(R.id.wv_help)).getLastLoadedUrl());
    }
}
