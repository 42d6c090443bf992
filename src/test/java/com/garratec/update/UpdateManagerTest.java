/*
 * Runs UpdateManager against a local PlatformServer announcing version 39, 1.2.4, and accepts the
 * update dialog it shows. In one case the apk is downloaded into the activity's cache and handed
 * to an install view; in the other the server is stopped first and nothing is installed. Both
 * cases expect the finish callback to be called once.
 */
package com.garratec.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.garratec.pocketgps.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import platform.PlatformServer;

/** An accepted update, against the platform server's version file and apk: downloaded and installed, or failed; the start chain hears of it once. */
@RunWith(RobolectricTestRunner.class)
public class UpdateManagerTest {
    private PlatformServer server;
    private Activity activity;
    /**
     * Collects each outcome the manager reports through setOnFinish; the tests expect exactly one
     * entry.
     */
    private final List<Integer> finishes = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = PlatformServer.start(PlatformServer.PORT);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    private void check(String versionXmlUrl) {
        // The download directory lies under the activity's cache dir, where the first test looks
        // for the apk.
        UpdateManager manager = new UpdateManager(activity, versionXmlUrl, activity.getCacheDir() + "/update/");
        manager.setOnFinish(finishes::add);
        manager.checkUpdate();
    }

    /** Runs the main looper until a background step has come back to it with an outcome or a question. */
    private void awaitUiThread(AlertDialog shown) throws InterruptedException {
        // Up to 500 rounds of 10 ms, about 5 s; stops early once a finish is reported or the
        // latest dialog is no longer the one passed in (null before the first question).
        for (int i = 0; i < 500 && finishes.isEmpty() && ShadowAlertDialog.getLatestAlertDialog() == shown; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A last pause and idle lets work posted just after the loop's exit condition run before
        // the asserts.
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void newerVersionAcceptedIsDownloadedAndHandedToTheInstaller() throws Exception {
        server.setVersion(39, "1.2.4");
        check(activity.getString(R.string.update_version_xml_url));
        awaitUiThread(null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitUiThread(dialog);

        assertEquals(1, finishes.size());
        assertTrue(new File(activity.getCacheDir(), "update/pocketgps_1.2.4.apk").length() > 0);
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The install intent points at a content URI of the app's update provider, not at a plain
        // file path.
        assertEquals("com.garratec.pocketgps.updateprovider", install.getData().getAuthority());
    }

    @Test
    public void aFailedDownloadFinishesOnceWithoutInstalling() throws Exception {
        server.setVersion(39, "1.2.4");
        check(activity.getString(R.string.update_version_xml_url));
        awaitUiThread(null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Stopping the server before accepting makes the download fail; the field is nulled so
        // that tearDown does not stop it again.
        server.stop();
        server = null;
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitUiThread(dialog);

        assertEquals(1, finishes.size());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
