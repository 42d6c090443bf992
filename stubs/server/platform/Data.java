/*
 * Stand-in for the platform server of PocketGPS (not the real server): the data it holds in
 * memory, loaded from seed.json beside this folder, and the shapes it hands to the app. Times in the seed are given as minutes or days before the start, so the data
 * stay current whenever the server is started.
 */
package platform;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

final class Data {
    /** The CarInfo keys of app_GetCarInfoListByIDList, in the order the app reads them. */
    static final String[] CAR_KEYS = {"sqlCarID", "carNO", "carType", "brand", "color", "linkManName",
            "linkManTel", "queryPwd", "MDTTypeID", "MDTType", "SIM", "SIM2", "powerType", "isCalcMileage",
            "feeStatus", "runStatus", "accountStatus", "feeEndTime"};
    static final String[] SENSOR_KEYS = {"oilNum", "TEMP1", "TEMP2", "TEMP3", "TEMP4", "batteryVoltage"};
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    static final class User {
        String name, pwd;
        int holdID;
        Map<String, Object> info = new LinkedHashMap<>();
        final List<Team> teams = new ArrayList<>();
    }

    static final class Hold {
        int id, pid;
        String name, path;
        long modified;
    }

    static final class Point {
        long time;
        double lon, lat, speed;
        int direct;
    }

    static final class Car {
        int id, holdID;
        Map<String, Object> info = new LinkedHashMap<>();
        final List<Point> track = new ArrayList<>();
        final Map<String, Object> sensors = new LinkedHashMap<>();
        final TreeMap<LocalDate, Long> daily = new TreeMap<>();
        boolean online;
        long rcvTime, modified;
        Double mileageKm;
        String alarm = "";
    }

    static final class Team {
        String name;
        final List<Integer> carIDs = new ArrayList<>();
    }

    static final class Alarm {
        int id, carID;
        long time;
        String dataType, type, desc;
        Map<String, Object> location, appendData;
        final Set<String> deliveredTo = new HashSet<>();
    }

    static final class Session {
        String id, user;
        long lastUsed;
    }

    final Map<String, User> users = new LinkedHashMap<>();
    final Map<Integer, Hold> holds = new TreeMap<>();
    final Map<Integer, Car> cars = new TreeMap<>();
    final Map<String, Object> cmdSets;
    final List<Alarm> alarms = new ArrayList<>();
    final Map<String, Session> sessions = new HashMap<>();
    final Map<String, Object[]> shares = new HashMap<>(); // token -> {carID, expiry}
    final Map<String, List<Map<String, Object>>> records = new HashMap<>(); // feedback, log, phone, command
    final Map<String, Object> version;
    final String policy;
    final Object linkInfo;

    @SuppressWarnings("unchecked")
    Data(Map<String, Object> seed) {
        long now = System.currentTimeMillis();
        long seeded = now - 86_400_000L; // what the seed holds counts as changed a day before the start
        for (Object o : (List<Object>) seed.get("holds")) {
            Map<String, Object> m = (Map<String, Object>) o;
            Hold h = new Hold();
            h.id = num(m.get("id")).intValue();
            h.pid = num(m.get("pid")).intValue();
            h.name = (String) m.get("name");
            h.path = (String) m.get("path");
            h.modified = seeded;
            holds.put(h.id, h);
        }
        for (Object o : (List<Object>) seed.get("users")) {
            Map<String, Object> m = (Map<String, Object>) o;
            User u = new User();
            u.name = (String) m.get("userName");
            u.pwd = (String) m.get("pwd");
            u.holdID = num(m.get("holdID")).intValue();
            for (String k : new String[] {"userName", "realName", "company", "companyLinkMan", "companyLinkManTel"})
                u.info.put(k, m.get(k));
            for (Object t : (List<Object>) m.get("teams")) {
                Team team = new Team();
                team.name = (String) ((Map<String, Object>) t).get("teamName");
                for (Object id : (List<Object>) ((Map<String, Object>) t).get("carIDs")) team.carIDs.add(num(id).intValue());
                u.teams.add(team);
            }
            users.put(u.name, u);
        }
        LocalDate today = LocalDate.now();
        for (Object o : (List<Object>) seed.get("cars")) {
            Map<String, Object> m = (Map<String, Object>) o;
            Car c = new Car();
            c.id = num(m.get("sqlCarID")).intValue();
            c.holdID = num(m.get("holdID")).intValue();
            Object feeEnd = m.containsKey("feeEndDays") ? today.plusDays(num(m.get("feeEndDays")).longValue()).toString() : "";
            m.put("feeEndTime", feeEnd);
            for (String k : CAR_KEYS) c.info.put(k, m.get(k));
            for (String k : SENSOR_KEYS) if (m.get(k) != null) c.sensors.put(k, m.get(k));
            if (m.get("mileage") != null) c.mileageKm = num(m.get("mileage")).doubleValue();
            for (Object p : (List<Object>) m.get("track")) {
                List<Object> a = (List<Object>) p;
                Point pt = new Point();
                pt.time = now - (long) (num(a.get(0)).doubleValue() * 60_000);
                pt.lon = num(a.get(1)).doubleValue();
                pt.lat = num(a.get(2)).doubleValue();
                pt.speed = num(a.get(3)).doubleValue();
                pt.direct = num(a.get(4)).intValue();
                c.track.add(pt);
            }
            List<Object> daily = (List<Object>) m.get("daily");
            for (int d = 0; d < daily.size(); d++) c.daily.put(today.minusDays(d), num(daily.get(d)).longValue());
            c.online = num(m.get("online")).intValue() == 1;
            if (m.get("rcvAgo") != null) c.rcvTime = now - (long) (num(m.get("rcvAgo")).doubleValue() * 60_000);
            if (m.get("alarm") != null) c.alarm = (String) m.get("alarm");
            c.modified = seeded;
            cars.put(c.id, c);
        }
        cmdSets = (Map<String, Object>) seed.get("cmdSets");
        for (Object o : (List<Object>) seed.get("alarms")) {
            Map<String, Object> m = (Map<String, Object>) o;
            Alarm a = alarm(num(m.get("carID")).intValue(), (String) m.get("type"), (String) m.get("desc"),
                    (Map<String, Object>) m.get("appendData"), null, null);
            a.time = now - (long) (num(m.get("ago")).doubleValue() * 60_000);
        }
        version = (Map<String, Object>) seed.get("version");
        policy = (String) seed.get("policy");
        linkInfo = seed.get("linkInfo");
    }

    /** seed.json beside the package folder: from the project root, else beside target/test-classes. */
    static Data load() throws IOException {
        Path p = Paths.get("stubs", "server", "seed.json");
        if (!Files.exists(p)) {
            try {
                Path classes = Paths.get(Data.class.getProtectionDomain().getCodeSource().getLocation().toURI());
                p = classes.getParent().getParent().resolve(p);
            } catch (java.net.URISyntaxException e) {
                throw new IOException(e);
            }
        }
        @SuppressWarnings("unchecked")
        Map<String, Object> seed = (Map<String, Object>) Json.parse(new String(Files.readAllBytes(p), StandardCharsets.UTF_8));
        return new Data(seed);
    }

    static Number num(Object o) {
        if (o instanceof Number) return (Number) o;
        return Double.valueOf(String.valueOf(o).trim()); // NumberFormatException for anything else
    }

    static String time(long ms) {
        return TIME.format(LocalDateTime.ofInstant(Instant.ofEpochMilli(ms), ZoneId.systemDefault()));
    }

    /** "yyyy-MM-dd HH:mm:ss" in this machine's zone (the app's clock), or -1. */
    static long parseTime(Object s) {
        try {
            return LocalDateTime.parse(String.valueOf(s), TIME).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        } catch (RuntimeException e) {
            return -1;
        }
    }

    // --- who sees what: a user sees the subtree of the user's hold, and that hold is the user's root

    boolean sees(User u, Hold h) {
        return h != null && h.path.startsWith(holds.get(u.holdID).path);
    }

    List<Car> cars(User u) {
        List<Car> out = new ArrayList<>();
        for (Car c : cars.values()) if (sees(u, holds.get(c.holdID))) out.add(c);
        return out;
    }

    Car car(User u, int id) {
        Car c = cars.get(id);
        return c != null && sees(u, holds.get(c.holdID)) ? c : null;
    }

    Map<String, Object> holdJson(User u, Hold h) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", h.id);
        m.put("name", h.name);
        m.put("pid", h.id == u.holdID ? 0 : h.pid);
        m.put("path", h.path);
        return m;
    }

    Map<String, Object> carJson(Car c) {
        Map<String, Object> m = new LinkedHashMap<>(c.info);
        m.put("holdID", c.holdID);
        m.put("holdName", holds.get(c.holdID).name);
        return m;
    }

    static Point last(Car c) {
        return c.track.isEmpty() ? null : c.track.get(c.track.size() - 1);
    }

    /** The RealInfo object, or null when the car never sent a position. */
    Map<String, Object> realJson(Car c) {
        Point p = last(c);
        if (p == null) return null;
        long now = System.currentTimeMillis();
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("carID", c.id);
        m.put("isOnline", c.online ? 1 : 0);
        m.put("gpsTime", time(p.time));
        m.put("rcvTime", time(Math.max(c.rcvTime, p.time)));
        m.put("lon", p.lon);
        m.put("lat", p.lat);
        m.put("speed", p.speed);
        m.put("direct", p.direct);
        m.put("gpsFlag", 1);
        String status;
        if (c.online) {
            status = p.speed >= 5 ? "行驶" : "静止";
        } else {
            long ago = now - Math.max(c.rcvTime, p.time);
            status = "离线-" + (ago >= 86_400_000L ? ago / 86_400_000L + "天"
                    : ago >= 3_600_000L ? ago / 3_600_000L + "小时" : ago / 60_000L + "分钟");
        }
        m.put("statusDes", c.alarm.isEmpty() ? status : status + "," + c.alarm);
        if (c.mileageKm != null) m.put("mileage", (long) (double) c.mileageKm);
        m.putAll(c.sensors);
        for (int k = c.track.size() - 1; k >= 0; k--) {
            if (c.track.get(k).speed >= 5) {
                m.put("lastDriveTime", time(c.track.get(k).time));
                break;
            }
        }
        m.put("todayMileage", c.daily.getOrDefault(LocalDate.now(), 0L));
        return m;
    }

    /** Queues an alarm for delivery (and keeps it); returns null for an unknown car. */
    Alarm alarm(int carID, String type, String desc, Map<String, Object> appendData, Map<String, Object> location, String dataType) {
        Car c = cars.get(carID);
        if (c == null) return null;
        Alarm a = new Alarm();
        a.id = alarms.size() + 1;
        a.carID = carID;
        a.time = System.currentTimeMillis();
        a.type = type;
        a.desc = desc == null ? "" : desc;
        boolean device = List.of("move", "crash", "steal", "lineCut", "rob", "light").contains(type);
        a.dataType = dataType != null ? dataType : device ? "deviceAlarm" : "platformAlarm";
        a.appendData = appendData != null ? appendData : new LinkedHashMap<>();
        if (location == null) {
            Point p = last(c);
            location = new LinkedHashMap<>();
            location.put("lon", p == null ? 0 : Math.round(p.lon * 1e6));
            location.put("lat", p == null ? 0 : Math.round(p.lat * 1e6));
            if (a.dataType.equals("deviceAlarm")) {
                location.put("type", "gps");
            }
        }
        a.location = location;
        if (a.dataType.equals("deviceAlarm") && !a.desc.isEmpty()) c.alarm = a.desc;
        alarms.add(a);
        return a;
    }

    /** The push message for one alarm. */
    Map<String, Object> message(Alarm a) {
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("carID", a.carID);
        item.put("time", time(a.time));
        item.put("carName", cars.get(a.carID).info.get("carNO"));
        item.put("type", a.type);
        item.put("desc", a.desc);
        item.put("location", a.location);
        item.put("appendData", a.appendData);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("dataType", a.dataType);
        m.put("data", List.of(item));
        return m;
    }

    /** A device report: a new last position, the car online, the distance added to its mileage. */
    void move(Car c, double lon, double lat, double speed, int direct) {
        long now = System.currentTimeMillis();
        Point prev = last(c);
        if (prev != null && num(c.info.get("isCalcMileage")).intValue() == 1) {
            double metres = distance(prev.lon, prev.lat, lon, lat);
            c.daily.merge(LocalDate.now(), (long) metres, Long::sum);
            if (c.mileageKm != null) c.mileageKm += metres / 1000;
        }
        Point p = new Point();
        p.time = now;
        p.lon = lon;
        p.lat = lat;
        p.speed = speed;
        p.direct = direct;
        c.track.add(p);
        c.online = true;
        c.rcvTime = now;
    }

    static double distance(double lon1, double lat1, double lon2, double lat2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6_371_000 * Math.asin(Math.sqrt(h));
    }

    void record(String kind, Map<String, Object> entry) {
        entry.put("time", time(System.currentTimeMillis()));
        records.computeIfAbsent(kind, k -> new ArrayList<>()).add(entry);
    }
}
