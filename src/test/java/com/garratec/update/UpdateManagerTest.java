package com.garratec.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The update check at start: however it ends, the start chain hears of it exactly once. */
@RunWith(RobolectricTestRunner.class)
public class UpdateManagerTest {
    private HttpServer server;
    private volatile int serverVersionCode;
    private String url;
    private Activity activity;
    private final List<Integer> finishes = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/update/version.xml", exchange -> {
            byte[] body = ("<update><versionCode>" + serverVersionCode + "</versionCode><versionName>9.9.9</versionName>"
                    + "<description>新功能</description><url>http://127.0.0.1:1/pocketgps.apk</url></update>")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(body);
            }
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/update/version.xml";
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void check(String versionXmlUrl) {
        UpdateManager manager = new UpdateManager(activity, versionXmlUrl, activity.getCacheDir() + "/update/");
        manager.setOnFinish(finishes::add);
        manager.checkUpdate();
    }

    /** Runs the main looper until the background fetch has come back to it (or a dialog asks). */
    private void awaitUiThread() throws InterruptedException {
        for (int i = 0; i < 500 && finishes.isEmpty() && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void sameVersionFinishesOnceWithoutAsking() throws Exception {
        serverVersionCode = 38; // the app's own versionCode
        check(url);
        awaitUiThread();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(1, finishes.size());
    }

    @Test
    public void newerVersionAsksAndDecliningFinishesOnce() throws Exception {
        serverVersionCode = 39;
        check(url);
        awaitUiThread();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertEquals(0, finishes.size());

        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, finishes.size());
    }

    @Test
    public void unreachableServerFinishesOnce() throws Exception {
        check("http://127.0.0.1:1/update/version.xml");
        awaitUiThread();
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(1, finishes.size());
    }
}
