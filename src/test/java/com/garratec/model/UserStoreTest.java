/*
 * Builds the per-user SQLite store on a fresh singleton in each test, writes rows through the
 * model classes, and reads them back through their queries. One test checks that counting cars
 * under a hold matches hold paths exactly. The other checks that a real-time record with absent
 * numeric fields survives save, reload, a second save and conversion to a Bundle.
 */
package com.garratec.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;

import com.garratec.pocketgps.CarMonitorActivity;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The per-user SQLite store's hold paths, which no seed user's tree tells apart. */
@RunWith(RobolectricTestRunner.class)
public class UserStoreTest {
    private static final String USER = "zhang";

    @Test
    public void aHoldsSubtreeStopsAtItsPathsSeparator() {
        Context ctx = RuntimeEnvironment.getApplication();
        // The store is a process-wide singleton that keeps its first Context; each test has a new one.
        ReflectionHelpers.setStaticField(SQLiteDBService.class, "_instance", null);
        SQLiteDBService.InitializeInstance(ctx);
        // Holds 2 and 20 are siblings under hold 1, and their paths share the text "1/2".
        HoldInfo.msave(ctx, USER, Arrays.asList(hold(1, "总部", 0, "1/"), hold(2, "深圳分部", 1, "1/2/"),
                hold(20, "北京分部", 1, "1/20/")));
        // With one car under hold 2 and one under hold 20, a loose prefix match would count 2 cars
        // for hold 2 instead of 1.
        CarInfo.msave(ctx, USER, Arrays.asList(car(ctx, 101, 2), car(ctx, 102, 20)));

        // "1/2/" must not match "1/20/": paths end with their separator.
        assertEquals(1, CarInfo.getCarCountUnderHold(ctx, USER, 2));
    }

    @Test
    public void aCarsStoredRealInfoWithoutValuesSavesAndBundlesAgain() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        ReflectionHelpers.setStaticField(SQLiteDBService.class, "_instance", null);
        SQLiteDBService.InitializeInstance(ctx);
        // A reply without mileage, oil, temperatures and voltage: their columns are stored as NULL.
        CarRealInfo real = new CarRealInfo(ctx, USER);
        assertTrue(CarMonitorActivity.JSONObject2Object(new JSONObject("{carID:101,isOnline:1,gpsTime:'2024-05-01 08:00:00',"
                + "rcvTime:'2024-05-01 08:00:05',lon:113.943,lat:22.54,speed:0,direct:90,gpsFlag:1,statusDes:'停车'}"), real));
        real.save();

        // Loading by car ID reads the stored row back, and saving it again writes the NULL columns
        // it loaded.
        CarRealInfo stored = new CarRealInfo(ctx, USER, 101);
        stored.save();
        Bundle bundle = stored.toBundle();
        assertEquals("停车", bundle.getString("statusDes"));
        // The absent mileage stays null in the bundle rather than turning into a default value.
        assertNull(bundle.getString("mileage"));
        // A third load confirms that the re-save kept the receive time.
        assertEquals("2024-05-01 08:00:05", new CarRealInfo(ctx, USER, 101).rcvTime);
    }

    /**
     * Each path lists the ancestor IDs down to the hold itself, each followed by the separator.
     */
    private static HoldInfo hold(int id, String name, int pid, String path) {
        HoldInfo h = new HoldInfo();
        h.HoldID = id;
        h.HoldName = name;
        h.ParentHoldID = pid;
        h.HoldIDPath = path;
        return h;
    }

    private static CarInfo car(Context ctx, int id, int holdID) {
        CarInfo c = new CarInfo(ctx);
        c.sqlCarID = id;
        c.carNO = "粤B" + id;
        c.carType = "小车";
        c.powerType = "external";
        c.feeStatus = 1;
        c.feeEndTime = "2099-12-31";
        c.holdID = holdID;
        c.holdName = "";
        c.linkman = "";
        c.linkmanTel = "";
        c.SIM = "";
        c.SIM2 = "";
        return c;
    }
}
