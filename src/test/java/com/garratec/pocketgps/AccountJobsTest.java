/*
 * Drives the app inside Robolectric through the RunningApp rule and checks what the user sees at
 * startup and around the account. Most tests begin from app.toLogin() or app.loggedIn(...), act on
 * views with performClick or setText, and then wait with app.phone.until or settle, because server
 * replies arrive off the main thread. A cold start with stored data is modelled by
 * app.newProcess() followed by app.phone.launch(). Server changes such as stop, expireSessions or
 * setVersion are made before the step that should observe them.
 */
package com.garratec.pocketgps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.fragment.app.FragmentManager;

import com.garratec.RunningApp;
import com.garratec.http.ServiceProxy;
import com.garratec.http.ServiceRequestContent;
import com.garratec.model.CarInfo;
import com.garratec.notify.AlarmJobsTest;
import com.garratec.notify.NotifyInfoProcess;
import com.garratec.notify.NotifyService;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start and the jobs around the account: push start, update check, login rules, loading,
 * the battery prompt, the crash report, a session that runs out and the tabs.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    /**
     * JUnit creates a new test instance, and so a new RunningApp, for each test method.
     */
    @Rule
    public RunningApp app = new RunningApp();

    @Test
    public void aPhoneWithoutVendorPushStartsThePullService() {
        app.toLogin();
        // Index 0 requires the pull service to be the first service started on the way to login,
        // not merely one of them.
        assertEquals(NotifyService.class.getName(), app.phone.startedServices.get(0).getComponent().getClassName());
    }

    @Test
    public void aHuaweiPhoneWithHmsConnectsItInsteadOfPulling() throws Exception {
        // A user is stored from before; the pull service, bound but not started, pulls nothing for them.
        NotifyInfoProcess.SetUserNameAndPhoneSN(app.app, "demo", "phone-1");
        // The device is altered after newProcess and before onCreate is called again, so
        // application startup sees the brand, the system property and the installed package.
        app.newProcess();
        ShadowBuild.setBrand("HUAWEI");
        ShadowSystemProperties.override("ro.build.hw_emui_api_level", "21");
        PackageInfo hwid = new PackageInfo();
        hwid.packageName = "com.huawei.hwid";
        hwid.versionCode = 20401300;
        shadowOf(app.app.getPackageManager()).installPackage(hwid);
        app.app.onCreate(); // the process starting on that phone: TheApplication sets up HMS

        app.toLogin();
        // settle gives any asynchronous start or notification time to happen; without it the
        // emptiness checks below could pass only because nothing had run yet.
        app.phone.settle(500);
        assertTrue(app.phone.startedServices.isEmpty());
        assertTrue(shadowOf(AlarmJobsTest.notifications()).getAllNotifications().isEmpty());
        // The connect result is observed only through this exact log message under the tag "--".
        assertTrue(ShadowLog.getLogsForTag("--").stream().anyMatch(log -> log.msg.equals("HMSAgent.connect调用成功.")));
    }

    @Test
    public void aNewerVersionIsOfferedAndDecliningItGoesOnToLogin() {
        // The server reports a version above the app's, so startup shows the offer dialog before
        // login.
        app.server.setVersion(39, "1.2.4");
        app.phone.launch();
        app.phone.until(() -> RunningApp.dialog() != null, 10000);
        AlertDialog offer = (AlertDialog) RunningApp.dialog();
        assertEquals("发现新版本 1.2.4", shadowOf(offer).getTitle().toString());

        // Declining must not block startup: the test passes only once LoginActivity reaches the
        // top.
        offer.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        app.phone.until(() -> app.phone.top() instanceof LoginActivity, 10000);
    }

    @Test
    public void loginNeedsTheAgreementAndBothFieldsAndHelpGivesTheHotline() {
        LoginActivity login = app.toLogin();
        EditText user = login.findViewById(R.id.txt_login_username);
        EditText pwd = login.findViewById(R.id.txt_login_password);
        View button = login.findViewById(R.id.btn_login);
        user.setText("demo");
        pwd.setText("123456");
        // Both fields are filled, but the agreement box is still unchecked, so the button stays
        // disabled.
        assertFalse(button.isEnabled());
        ((CheckBox) login.findViewById(R.id.chk_agreePolicy)).setChecked(true);
        assertTrue(button.isEnabled());
        pwd.setText("   ");
        // A password of spaces disables the button again, so blank input counts as empty.
        assertFalse(button.isEnabled());

        // A tap that reaches the button anyway is checked again, field by field.
        button.performClick();
        assertEquals("请输入登录密码.", ShadowToast.getTextOfLatestToast());
        // With the password blank, the toast asks for the password; clearing the user name as well
        // changes the toast to the user-name one, so the user name is checked first.
        user.setText("");
        button.performClick();
        assertEquals("请输入您的用户名.", ShadowToast.getTextOfLatestToast());

        login.findViewById(R.id.txt_login_help).performClick();
        assertEquals("请联系客服：400-555-0100", ShadowToast.getTextOfLatestToast());
        assertTrue(app.phone.top() instanceof LoginActivity);
    }

    @Test
    public void thePolicyLinkShowsTheTextFromTheServer() {
        LoginActivity login = app.toLogin();
        login.findViewById(R.id.txt_user_policy).performClick();
        app.phone.until(() -> RunningApp.dialog() != null, 10000);
        // Both asserts pass the gathered dialog text as their message, so a failure shows what was
        // actually displayed.
        String shown = RunningApp.texts(RunningApp.dialog().getWindow().getDecorView());
        assertTrue(shown, shown.contains("用户协议及隐私政策"));
        assertTrue(shown, shown.contains("二、我们仅为提供定位、轨迹、报警等服务收集车辆位置及终端状态信息。"));
    }

    @Test
    public void thePolicyTextArrivingAfterLoginShowsNoDialog() throws Exception {
        // A slow network: the policy's download waits until the user has logged in and left the login screen.
        CountDownLatch loggedIn = new CountDownLatch(1);
        // The JVM-wide default selector is kept so the finally block can restore it; otherwise
        // later tests would keep the blocking selector.
        ProxySelector direct = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // Only the policy download blocks, inside select on its connecting thread, until
                // the latch opens; every other request goes direct at once.
                if (uri.getPath().endsWith("/policy.txt")) {
                    try {
                        loggedIn.await();
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag so the caller can still see the
                        // interruption.
                        Thread.currentThread().interrupt();
                    }
                }
                return List.of(Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
            }
        });
        try {
            LoginActivity login = app.toLogin();
            login.findViewById(R.id.txt_user_policy).performClick();
            app.login("demo", "123456");
            // Waiting for the destroy before counting down makes the policy reply arrive only
            // after the login screen is gone.
            app.phone.until(login::isDestroyed, 20000);
            loggedIn.countDown();
            // mPolicyText turning non-null shows that the late reply was handled; settle then
            // gives any dialog it opens time to appear before the shown dialogs are checked.
            app.phone.until(() -> ReflectionHelpers.getField(login, "mPolicyText") != null, 10000).settle(300);
            for (Dialog shown : ShadowDialog.getShownDialogs()) {
                assertFalse(RunningApp.texts(shown.getWindow().getDecorView()).contains("用户协议及隐私政策"));
            }
        } finally {
            // A second countDown does nothing once the count is zero, and it releases a blocked
            // download thread if the test failed before the first one.
            loggedIn.countDown();
            ProxySelector.setDefault(direct);
        }
    }

    @Test
    public void withoutTheServerLoginAndThePolicySayWhatFailed() {
        app.toLogin();
        // The server stops after the login screen is up, so both the policy link and the login
        // attempt fail on the network.
        app.server.stop();
        app.phone.top().findViewById(R.id.txt_user_policy).performClick();
        app.phone.until(() -> "无法获取用户协议及隐私政策，请检查网络.".equals(ShadowToast.getTextOfLatestToast()), 10000);
        app.login("demo", "123456");
        // Only the prefix is checked; any error code starting with 10 passes.
        app.phone.until(() -> ShadowToast.getTextOfLatestToast().startsWith("网络错误, 错误码: 10"), 10000);
        assertTrue(app.phone.top() instanceof LoginActivity);
    }

    @Test
    public void aStartWithoutTheServerSaysLoadingFailed() throws Exception {
        app.loggedIn("demo", "123456");
        app.server.stop();
        // A user was stored before the server stopped, so the new process's launch tries to load
        // base data and shows the failure dialog instead of reaching the main screen.
        app.newProcess();
        app.phone.launch();
        app.phone.until(() -> RunningApp.dialog() != null, 20000);
        assertEquals("加载基础数据失败,请稍候重试。", shadowOf((AlertDialog) RunningApp.dialog()).getMessage().toString());
        // 确定 ends the process, which a test can't follow.
    }

    @Test
    public void aSecondStartSyncsWhatChangedAndDoesNotAskAboutTheBatteryAgain() throws Exception {
        app.loggedIn("demo", "123456");
        // Meanwhile the plate of car 1001 is changed on the platform.
        Map<String, Object> params = new HashMap<>();
        // The plate is changed through the platform API with the app's own session, so the copy
        // stored in the app still holds the old plate until the next start syncs it.
        params.put("sessionID", MainActivity.loginUser.sessionID);
        params.put("carID", 1001);
        HashMap<String, Object> set = new HashMap<>();
        set.put("carNO", "粤B99999");
        params.put("set", set);
        // Error code 0 from the server confirms the change before the restart.
        assertEquals(0, new ServiceProxy().DoPost(app.app.getString(R.string.api_url),
                new ServiceRequestContent("android_V1.2.3", "app_SetCarInfo", params)).getErrorCode());

        app.newProcess();
        app.phone.launch();
        // Reaching MainActivity alone would not prove the sync, so the wait also requires the
        // stored CarInfo to carry the new plate.
        app.phone.until(() -> app.phone.top() instanceof MainActivity
                && "粤B99999".equals(CarInfo.getCarInfoByCarID(app.app, "demo", 1001).carNO), 20000);
        app.phone.settle(500);
        assertTrue(app.phone.top() instanceof MainActivity);
        assertNull(RunningApp.dialog());
        // With no dialog and no intent sent outside the app, the second start has asked nothing
        // that the first start already asked.
        assertTrue(app.phone.external.isEmpty());
    }

    @Test
    public void aUserWithoutCarsIsToldSoAndSentBackToLogin() {
        app.toLogin();
        app.login("empty", "000000");
        app.phone.until(() -> RunningApp.dialog() != null, 20000);
        AlertDialog told = (AlertDialog) RunningApp.dialog();
        assertEquals("当前帐号未注册任何车辆资料，请联系经销商。", shadowOf(told).getMessage().toString());

        // The dialog's positive button is the only way on, and it has to lead back to login.
        told.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.phone.until(() -> app.phone.top() instanceof LoginActivity, 10000);
    }

    @Test
    public void anUncaughtExceptionIsReportedToTheServerAndHandedToThePhone() throws Exception {
        app.loggedIn("demo", "123456");
        IllegalStateException boom = new IllegalStateException("boom in a worker");
        // Thrown on a plain thread, the exception reaches the default uncaught-exception handler,
        // which reports it and then hands it to the phone's crashes list.
        Thread worker = new Thread(() -> {
            throw boom;
        });
        worker.start();
        worker.join();

        // The report travels over the network, so the test waits for the server's log record.
        app.phone.until(() -> !app.server.records("log").isEmpty(), 10000);
        Map<String, Object> log = app.server.records("log").get(0);
        assertEquals("demo", log.get("userName"));
        assertEquals("androidExcpetion", log.get("logType"));
        assertTrue(log.get("logContent").toString().contains("IllegalStateException: boom in a worker"));
        assertEquals(List.of(boom), app.phone.crashes);
        app.phone.crashes.clear(); // the runtime would end the process here; the test goes on
    }

    @Test
    public void aSessionThatRunsOutWhileRunningLeadsBackToLogin() {
        MainActivity main = app.loggedIn("demo", "123456");
        // Sessions expire on the server while MainActivity stays open, so the next request, the
        // feedback submit, is refused.
        app.server.expireSessions();
        main.findViewById(R.id.rb_bottom_me).performClick();
        // step lets the tab switch finish before the feedback row is tapped.
        app.phone.step();
        main.findViewById(R.id.rl_me_feedback).performClick();
        app.phone.until(() -> app.phone.top() instanceof FeedbackActivity, 5000);
        FeedbackActivity feedback = (FeedbackActivity) app.phone.top();
        ((EditText) feedback.findViewById(R.id.edt_feedback_content)).setText("地图加载慢");
        feedback.findViewById(R.id.txt_feedback_submit).performClick();

        app.phone.until(() -> app.phone.top() instanceof LoginActivity, 10000);
        assertNull(MainActivity.loginUser);
        // No feedback record shows that the expired session's request was rejected rather than
        // stored.
        assertTrue(app.server.records("feedback").isEmpty());
        // Another request failing meanwhile opens no second login screen.
        Activity login = app.phone.top();
        // This broadcast stands for a second failing request; the same login activity instance
        // must stay on top.
        app.app.sendBroadcast(new Intent("android.intent.action.GARRATEC_SESSION_INVALID_BROADCAST"));
        app.phone.settle(300);
        assertSame(login, app.phone.top());

        // Logged in again, the user is on the main screen with the user loaded.
        app.login("demo", "123456");
        // main is the MainActivity from before login, so logging in returns to the existing
        // screen, and the FeedbackActivity above it has been destroyed.
        app.phone.until(() -> app.phone.top() == main && MainActivity.loginUser != null, 20000);
        assertTrue(feedback.isDestroyed());
    }

    @Test
    public void tabsShowTheirFragment() {
        MainActivity main = app.loggedIn("demo", "123456");
        FragmentManager fragments = main.getSupportFragmentManager();
        // Each pair holds a tab's radio button id and the id of the fragment that tab should show.
        int[][] tabs = {{R.id.rb_bottom_group, R.id.fragment_group}, {R.id.rb_bottom_team, R.id.fragment_team},
                {R.id.rb_bottom_monitor, R.id.fragment_monitor}, {R.id.rb_bottom_me, R.id.fragment_me}};
        for (int[] tab : tabs) {
            main.findViewById(tab[0]).performClick();
            app.phone.settle(300);
            for (int[] other : tabs) {
                // other == tab compares array references, so after each click only the clicked
                // tab's fragment is visible and the other three are hidden.
                assertEquals(other == tab, fragments.findFragmentById(other[1]).isVisible());
            }
        }
    }
}
