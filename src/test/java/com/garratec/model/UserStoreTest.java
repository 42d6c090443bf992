package com.garratec.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The per-user SQLite store, used the way the loading, group, search and alarm code use it. */
@RunWith(RobolectricTestRunner.class)
public class UserStoreTest {
    private static final String USER = "zhang";
    private Context ctx;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        // The store is a process-wide singleton that keeps its first Context; each test has a new one.
        ReflectionHelpers.setStaticField(SQLiteDBService.class, "_instance", null);
        SQLiteDBService.InitializeInstance(ctx);
    }

    @Test
    public void userInfoSavesAndReloadsFieldsParamsAndSyncTimes() {
        UserInfo fresh = new UserInfo(ctx, USER);
        assertEquals(1, fresh.loadState);
        assertNull(fresh.sessionID);
        assertEquals(0, fresh.lastSyncCarTime.getTime());

        fresh.sessionID = "s-1";
        fresh.realName = "张三";
        fresh.carInfoInitLoadOK = true;
        Date synced = new Date(1714540800000L);
        fresh.lastSyncCarTime = synced;
        fresh.SetParamsWithoutSave("monitorRefreshInterval", "60");
        fresh.SetParams("showTraffic", true);

        UserInfo again = new UserInfo(ctx, USER);
        assertEquals("s-1", again.sessionID);
        assertEquals("张三", again.realName);
        assertTrue(again.carInfoInitLoadOK);
        assertEquals(synced, again.lastSyncCarTime);
        assertEquals("60", again.GetParams("monitorRefreshInterval"));
        assertEquals(true, again.GetParams("showTraffic"));
        assertNull(again.GetParams("absent"));
    }

    @Test
    public void carsAndHoldsAreCountedBySubtreeAndPowerTypeAndFoundBySearch() throws Exception {
        HoldInfo.msave(ctx, USER, Arrays.asList(hold(1, "总部", 0, "1/"), hold(2, "深圳分部", 1, "1/2/"),
                hold(3, "南山车队", 2, "1/2/3/"), hold(10, "北京分部", 1, "1/10/")));
        List<CarInfo> cars = new ArrayList<>();
        cars.add(car(101, "粤B10001", "external", 3, "南山车队", "李四", "13800000001"));
        cars.add(car(102, "粤B10002", "battery", 2, "深圳分部", "王五", "13800000002"));
        cars.add(car(103, "京A20003", "external", 10, "北京分部", "赵六", "13900000003"));
        CarInfo.msave(ctx, USER, cars);

        assertEquals(1, HoldInfo.getRootHold(ctx, USER).HoldID);
        assertEquals(2, HoldInfo.getSubHoldCount(ctx, USER, 1));
        // "1/1" must not match "1/10/": paths end with their separator.
        assertEquals(2, CarInfo.getCarCountUnderHold(ctx, USER, 2));
        assertEquals(1, CarInfo.getSelfCarCountUnderHold(ctx, USER, 2));
        // all holds: all, external, not external
        assertEquals(Arrays.asList(3, 2, 1), CarInfo.getCountList(ctx, USER, true, 1, true));
        // subtree of 深圳分部
        assertEquals(Arrays.asList(2, 1, 1), CarInfo.getCountList(ctx, USER, false, 2, true));

        // The search row joins plate, linkman, phone, SIMs and hold name.
        assertEquals(Arrays.asList("粤B10001"), names(SearchInfo.searchObject(ctx, USER, "南山", 0, 10)));
        assertEquals(Arrays.asList("粤B10002"), names(SearchInfo.searchObject(ctx, USER, "13800000002", 0, 10)));
        assertEquals(Arrays.asList("粤B10002"), names(SearchInfo.searchObject(ctx, USER, "粤B", 1, 10)));

        // A car that the server no longer lists goes, with its search row.
        CarInfo.removeCarOutOfList(ctx, USER, new JSONArray("[101,103]"));
        assertEquals(null, CarInfo.getCarInfoByCarID(ctx, USER, 102));
        assertEquals(0, SearchInfo.searchObject(ctx, USER, "王五", 0, 10).size());
        assertEquals("粤B10001", CarInfo.getCarInfoByCarID(ctx, USER, 101).carNO);

        HoldInfo.mdel(ctx, USER, Arrays.asList(10));
        assertNull(HoldInfo.getHold(ctx, USER, 10));
    }

    @Test
    public void unreadAlarmsAreCountedPerCarAndForTheFollowList() {
        CarInfo.msave(ctx, USER, Arrays.asList(car(101, "粤B10001", "external", 1, "总部", "", ""),
                car(102, "粤B10002", "external", 1, "总部", "", "")));
        alarm(101, false);
        alarm(101, false);
        alarm(102, false);
        alarm(102, true);
        assertEquals(2, AlarmInfo.GetUnreadAlarmInfoCountOfCar(ctx, USER, 101));
        assertEquals(3, AlarmInfo.GetAllUnreadAlarmInfoCount(ctx, USER));

        follow(102);
        follow(102);
        follow(999);    // a car that is not (any more) in carInfo
        assertEquals(1, NewInfo.GetAllUnreadAlarmCountOfCarsInNewInfoList(ctx, USER));
        List<NewInfo> followed = NewInfo.GetNewInfoList(ctx, USER);
        assertEquals(1, followed.size());
        assertEquals("102", followed.get(0).objID);

        AlarmInfo.MakeAlarmsReadedOfCar(ctx, USER, 101);
        assertEquals(0, AlarmInfo.GetUnreadAlarmInfoCountOfCar(ctx, USER, 101));
        assertEquals(1, AlarmInfo.GetAllUnreadAlarmInfoCount(ctx, USER));

        followed.get(0).delete();
        assertEquals(0, NewInfo.GetCarIDListFromNewInfo(ctx, USER).size());
        follow(101);
        NewInfo.TruncateTable(ctx, USER);
        assertEquals(0, NewInfo.GetNewInfoList(ctx, USER).size());
    }

    private void alarm(int carID, boolean read) {
        AlarmInfo a = new AlarmInfo(ctx, USER);
        a.carID = carID;
        a.alarmType = AlarmInfo.DEVICE_ALARM_TYPE_MOVE;
        a.alarmDescr = "";
        a.alarmTime = new Date();
        a.location = new LocationInfo();
        a.location.locType = LocationInfo.LocationType.LOCATION_TYPE_GPS;
        a.appendData = "{}";
        assertTrue(a.Save(read) > 0);
    }

    private void follow(int carID) {
        NewInfo n = new NewInfo(ctx, USER);
        n.infoType = NewInfo.INFO_TYPE_CAR;
        n.objID = String.valueOf(carID);
        n.save();
    }

    private static HoldInfo hold(int id, String name, int pid, String path) {
        HoldInfo h = new HoldInfo();
        h.HoldID = id;
        h.HoldName = name;
        h.ParentHoldID = pid;
        h.HoldIDPath = path;
        return h;
    }

    private CarInfo car(int id, String carNO, String powerType, int holdID, String holdName, String linkman, String tel) {
        CarInfo c = new CarInfo(ctx);
        c.sqlCarID = id;
        c.carNO = carNO;
        c.carType = "小车";
        c.powerType = powerType;
        c.feeStatus = 1;
        c.feeEndTime = "2099-12-31";
        c.holdID = holdID;
        c.holdName = holdName;
        c.linkman = linkman;
        c.linkmanTel = tel;
        c.SIM = "";
        c.SIM2 = "";
        return c;
    }

    private static List<String> names(List<SearchInfo> found) {
        List<String> res = new ArrayList<>();
        for (SearchInfo s : found) {
            res.add(s.ownObjName);
        }
        return res;
    }
}
