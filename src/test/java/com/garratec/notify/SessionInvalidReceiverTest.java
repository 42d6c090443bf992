package com.garratec.notify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.core.content.ContextCompat;

import com.garratec.model.SQLiteDBService;
import com.garratec.model.UserInfo;
import com.garratec.pocketgps.LoginActivity;
import com.garratec.pocketgps.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** An expired session, as ServiceProxy's listener reports it after loading. */
@RunWith(RobolectricTestRunner.class)
public class SessionInvalidReceiverTest {

    @After
    public void tearDown() {
        MainActivity.loginUser = null;
        MainActivity.mSelf = null;
    }

    @Test
    public void sessionInvalidBringsUpLoginOnceWhenSeveralRequestsFail() {
        Context ctx = RuntimeEnvironment.getApplication();
        ReflectionHelpers.setStaticField(SQLiteDBService.class, "_instance", null);
        SQLiteDBService.InitializeInstance(ctx);
        MainActivity.mSelf = Robolectric.buildActivity(MainActivity.class).get();
        MainActivity.loginUser = new UserInfo(ctx, "zhang");
        // Registered as MainActivity does after loading, here twice as after a second login.
        for (int i = 0; i < 2; i++) {
            ContextCompat.registerReceiver(ctx, new SessionInvalidReceiver(),
                    new IntentFilter("android.intent.action.GARRATEC_SESSION_INVALID_BROADCAST"), ContextCompat.RECEIVER_NOT_EXPORTED);
        }

        Intent broadcast = new Intent("android.intent.action.GARRATEC_SESSION_INVALID_BROADCAST");
        ctx.sendBroadcast(broadcast);
        ctx.sendBroadcast(broadcast);
        ShadowLooper.idleMainLooper();

        Intent started = shadowOf(MainActivity.mSelf).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), started.getComponent().getClassName());
        assertNull(shadowOf(MainActivity.mSelf).getNextStartedActivity());
        assertNull(MainActivity.loginUser);
    }
}
