package com.garratec.notify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.garratec.model.AlarmInfo;
import com.garratec.model.SQLiteDBService;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The pull service of phones without vendor push, against a server at api_url. */
@RunWith(RobolectricTestRunner.class)
public class NotifyServiceTest {
    private static final String ALARM = "{\"dataType\":\"deviceAlarm\",\"data\":[{\"carID\":7,\"time\":\"2024-05-01 10:00:00\","
            + "\"carName\":\"粤B12345\",\"type\":\"move\",\"desc\":\"拖车\",\"location\":{\"lon\":113900000,\"lat\":22500000,\"type\":\"gps\"}}]}";
    private HttpServer server;
    private volatile JSONObject lastRequest;
    private Context ctx;

    @Before
    public void setUp() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        // Process-wide state that a previous test's Application may hold.
        ReflectionHelpers.setStaticField(SQLiteDBService.class, "_instance", null);
        for (String flag : new String[]{"mSqliteInited", "mConfigSet", "mUserNameAndPhoneSNSet", "mNotifyInfoReceiverRegistered"}) {
            ReflectionHelpers.setStaticField(NotifyInfoProcess.class, flag, false);
        }
        // The server answers on api_url's port; each alarm goes out once.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8765), 0);
        server.createContext("/api", exchange -> {
            String reply;
            try {
                JSONObject req = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                reply = "{\"errorCode\":0,\"returnData\":[" + (lastRequest == null ? ALARM : "") + "]}";
                lastRequest = req;
            } catch (org.json.JSONException e) {
                reply = "{\"errorCode\":655363}";
            }
            byte[] body = reply.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(body);
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private static Message message(int what, Bundle data) {
        Message msg = Message.obtain(null, what, 0, 0);
        msg.setData(data);
        return msg;
    }

    @Test
    public void pulledAlarmIsStoredAndNotified() throws Exception {
        NotifyService service = Robolectric.buildService(NotifyService.class).create().startCommand(0, 1).get();
        Messenger messenger = new Messenger(service.onBind(new Intent(ctx, NotifyService.class)));
        Bundle user = new Bundle();
        user.putString("userName", "zhang");
        user.putString("phoneSN", "sn-1");
        messenger.send(message(1, user));
        Bundle config = new Bundle();
        config.putBoolean("enable", true);
        config.putBoolean("toSysNotify", true);
        config.putBoolean("toFocusList", false);
        messenger.send(message(2, config));

        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        for (int i = 0; i < 500 && shadowOf(nm).getNotification(7) == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals("app_GetNotifyList", lastRequest.getString("cmd"));
        assertEquals("zhang", lastRequest.getString("userName"));
        assertEquals("sn-1", lastRequest.getString("phoneSN"));
        List<AlarmInfo> alarms = AlarmInfo.GetAlarmInfoListByCarID(ctx, "zhang", 7, 0, 10);
        assertEquals(1, alarms.size());
        assertEquals("move", alarms.get(0).alarmType);
        Notification notification = shadowOf(nm).getNotification(7);
        assertNotNull(notification);
        assertEquals("粤B12345", shadowOf(notification).getContentTitle());
    }
}
