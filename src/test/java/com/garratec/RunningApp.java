package com.garratec;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.garratec.http.ServiceProxy;
import com.garratec.model.SQLiteDBService;
import com.garratec.notify.NotifyInfoProcess;
import com.garratec.notify.NotifyService;
import com.garratec.pocketgps.LoginActivity;
import com.garratec.pocketgps.MainActivity;
import com.garratec.pocketgps.R;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import host.Phone;
import platform.PlatformServer;

/**
 * The app on a phone with the platform server's replacement running: each test starts as a new process would,
 * with the app's process-wide state cleared, since Robolectric keeps classes (and their statics) between tests.
 */
public class RunningApp extends ExternalResource {
    public PlatformServer server;
    public Phone phone;
    public Application app;

    @Override
    protected void before() throws Throwable {
        server = PlatformServer.start(PlatformServer.PORT);
        newProcess();
    }

    /** The app's process starts anew (the server keeps running). */
    public void newProcess() throws Exception {
        if (phone != null) {
            phone.kill();
        }
        for (String flag : new String[]{"mSqliteInited", "mConfigSet", "mUserNameAndPhoneSNSet", "mNotifyInfoReceiverRegistered"}) {
            ReflectionHelpers.setStaticField(NotifyInfoProcess.class, flag, false);
        }
        ReflectionHelpers.setStaticField(NotifyInfoProcess.class, "mUserName", null);
        ReflectionHelpers.setStaticField(NotifyInfoProcess.class, "mPhoneSN", null);
        ReflectionHelpers.setStaticField(SQLiteDBService.class, "_instance", null);
        ReflectionHelpers.setStaticField(com.garratec.pocketgps.FragmentMonitor.class, "mIsFirstRefresh", true);
        ReflectionHelpers.setStaticField(com.garratec.pocketgps.FragmentGroup.class, "mIsNeedRefresh", false);
        MainActivity.loginUser = null;
        MainActivity.mSelf = null;
        MainActivity.isHide = false;
        MainActivity.fragmentIndexForceToShow = -1;
        ServiceProxy.SetOnSessionInvalid(null);
        app = RuntimeEnvironment.getApplication();
        // The pull service as bindService reaches it (Robolectric binds nothing by itself).
        NotifyService service = Robolectric.buildService(NotifyService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, NotifyService.class),
                service.onBind(new Intent(app, NotifyService.class)));
        phone = new Phone();
        phone.runs(service);
    }

    @Override
    protected void after() {
        phone.kill();
        server.stop();
        ServiceProxy.SetOnSessionInvalid(null);
        MainActivity.loginUser = null;
        assertEquals("the app crashed", 0, phone.crashes.size());
    }

    /** From the launcher icon to the login screen. */
    public LoginActivity toLogin() {
        phone.launch();
        phone.until(() -> phone.top() instanceof LoginActivity, 10000);
        return (LoginActivity) phone.top();
    }

    /** Types the user and password, agrees to the policy and taps 登录. */
    public void login(String user, String pwd) {
        Activity login = phone.top();
        ((EditText) login.findViewById(R.id.txt_login_username)).setText(user);
        ((EditText) login.findViewById(R.id.txt_login_password)).setText(pwd);
        ((CheckBox) login.findViewById(R.id.chk_agreePolicy)).setChecked(true);
        login.findViewById(R.id.btn_login).performClick();
    }

    /** Launch, log in and load, answering the battery prompt: the main screen as the user first sees it. */
    public MainActivity loggedIn(String user, String pwd) {
        toLogin();
        login(user, pwd);
        phone.until(() -> phone.top() instanceof MainActivity && MainActivity.loginUser != null
                && MainActivity.loginUser.sessionID != null && dialog() != null, 20000);
        AlertDialog prompt = (AlertDialog) dialog();
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        phone.settle(300);
        assertEquals(1, phone.external.size());
        return (MainActivity) phone.top();
    }

    /** The phone as the navigation needs it: permissions given, location on, a GPS fix at the given place. */
    public void locatedAt(double lat, double lon) {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE);
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
    }

    /** The dialog on the screen, or null. */
    public static Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    /** All the texts that a view shows, one per line. */
    public static String texts(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
