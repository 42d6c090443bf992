/*
 * Drives the app from login to the main screen, and checks two ways back to login: a rejected
 * password, and a stored session the server no longer knows. Each test gets its app, phone and
 * server from the RunningApp rule. Outcomes are read from the static login user, stored
 * preferences, toasts and the top activity.
 */
package com.garratec.pocketgps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garratec.RunningApp;
import com.garratec.model.CarInfo;
import com.garratec.model.HoldInfo;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The start chain: update check, login, loading of cars and holds, the main screen; and its ways back to login. */
@RunWith(RobolectricTestRunner.class)
public class StartChainTest {
    @Rule
    public RunningApp app = new RunningApp();

    @Test
    public void loginLoadsCarsAndHoldsAndShowsTheMonitorTab() {
        MainActivity main = app.loggedIn("demo", "123456");

        assertEquals("demo", MainActivity.loginUser.userName);
        assertTrue(MainActivity.loginUser.carInfoInitLoadOK && MainActivity.loginUser.holdInfoInitLoadOK);
        // Ten cars are expected under the demo user's root hold, counted from the car and hold
        // data that login loaded.
        assertEquals(10, CarInfo.getCarCountUnderHold(main, "demo", HoldInfo.getRootHold(main, "demo").HoldID));
        assertEquals("demo", main.getSharedPreferences("lastUser", 0).getString("userName", ""));
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragment_monitor).isVisible());
    }

    @Test
    public void wrongPasswordStaysOnLogin() {
        app.toLogin();
        app.login("demo", "654321");
        // The toast appears only after the login round trip, so the test waits up to 10 s before
        // reading its text.
        app.phone.until(() -> ShadowToast.getTextOfLatestToast() != null, 10000);
        assertEquals("密码错误, 错误码: 206", ShadowToast.getTextOfLatestToast());
        assertTrue(app.phone.top() instanceof LoginActivity);
    }

    @Test
    public void aSessionTheServerForgotLeadsBackToLogin() throws Exception {
        app.loggedIn("demo", "123456");
        app.server.expireSessions();
        // The next start reuses the stored session; loading finds it unknown.
        app.newProcess();
        app.phone.launch();
        app.phone.until(() -> app.phone.top() instanceof LoginActivity, 20000);
        // Being sent back to login leaves the user loaded from the stored session in place.
        assertEquals("demo", MainActivity.loginUser.userName);
    }
}
