/*
 * Stand-in for the platform server of PocketGPS (not the real server): the commands posted to
 * api_url, each doing its work on the data in memory. Every answer is {"errorCode", "errorMsg"[, "returnData"]}, with
 * returnData never null.
 */
package platform;

import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Api {
    // the error codes of AppError
    static final int BAD_PARAM = 0x0A0003, NO_USER_NAME = 0x0A0004, NO_USER = 0x0A0005, WRONG_PWD = 0x0A0006,
            MISSING_PARAM = 0x0A0007, UNKNOWN_CMD = 0x0A0009, WRONG_OLD_PWD = 0x0A000B, NO_RECORD = 0x0A000D,
            BAD_METHOD = 0x0A000F, INVALID_SESSION = 0x0A0010, SAME_PWD = 0x0A0011, NO_CAR = 0x0A0012,
            TEAM_EXISTS = 0x0A0013, NO_TEAM = 0x0A0014, CMD_UNSUPPORTED = 0x0A0016, CMD_DEFERRED = 0x0A0020,
            NEVER_ONLINE = 0x0A0021;
    static final long SESSION_IDLE = 12 * 3_600_000L, SHARE_LIFE = 24 * 3_600_000L, SYNC_SLACK = 60_000L;
    private static final SecureRandom RANDOM = new SecureRandom();

    static final class Failure extends RuntimeException {
        final int code;

        Failure(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    private final Data d;

    Api(Data d) {
        this.d = d;
    }

    static Map<String, Object> answer(int code, String msg, Object data) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("errorCode", code);
        m.put("errorMsg", msg);
        if (data != null) m.put("returnData", data);
        return m;
    }

    /** One request body, already parsed; base is "http://host:port" for the URLs handed out. */
    Map<String, Object> handle(Map<String, Object> req, String base) {
        try {
            return answer(0, "ok", run(str(req, "cmd"), req, base));
        } catch (Failure f) {
            return answer(f.code, f.getMessage(), null);
        }
    }

    @SuppressWarnings("unchecked")
    private Object run(String cmd, Map<String, Object> req, String base) {
        Map<String, Object> done = new LinkedHashMap<>();
        switch (cmd) {
            case "app_Login": {
                Data.User u = d.users.get(str(req, "userName"));
                if (u == null) throw new Failure(NO_USER, "user does not exist");
                if (!u.pwd.equals(str(req, "pwd"))) throw new Failure(WRONG_PWD, "wrong password");
                Data.Session s = new Data.Session();
                s.id = token(16);
                s.user = u.name;
                s.lastUsed = System.currentTimeMillis();
                d.sessions.put(s.id, s);
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("sessionID", s.id);
                m.put("userInfo", u.info);
                return m;
            }
            case "app_Log": { // kept with or without a session: a crash report may come before login
                Data.Session s = req.get("sessionID") == null ? null : d.sessions.get(String.valueOf(req.get("sessionID")));
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("userName", s == null ? "" : s.user);
                m.put("logType", String.valueOf(req.get("logType")));
                m.put("logContent", String.valueOf(req.get("logContent")));
                d.record("log", m);
                return done;
            }
            case "app_GetNotifyList": { // the pull service's channel: no session
                String name = String.valueOf(req.getOrDefault("userName", "")), sn = String.valueOf(req.getOrDefault("phoneSN", ""));
                List<Object> out = new ArrayList<>();
                if (sn.isEmpty() || sn.equals("null")) return out; // nobody logged in on that phone
                Data.User u = d.users.get(name);
                if (u == null) throw new Failure(NO_USER_NAME, "user name does not exist");
                for (Data.Alarm a : d.alarms)
                    if (d.car(u, a.carID) != null && a.deliveredTo.add(name + "\n" + sn)) out.add(d.message(a));
                return out;
            }
            default:
                break;
        }
        Data.User u = session(req);
        switch (cmd) {
            case "app_GetUserInfo":
                return u.info;
            case "app_Logout":
                d.sessions.remove(String.valueOf(req.get("sessionID")));
                return done;
            case "app_SetUserPwd": {
                String oldPwd = str(req, "oldPwd"), newPwd = str(req, "newPwd");
                if (!u.pwd.equals(oldPwd)) throw new Failure(WRONG_OLD_PWD, "wrong old password");
                if (newPwd.equals(oldPwd)) throw new Failure(SAME_PWD, "new password equals the old one");
                if (newPwd.isEmpty()) throw new Failure(BAD_PARAM, "empty password");
                u.pwd = newPwd;
                return done;
            }
            case "app_CheckUserPwd":
                if (!u.pwd.equals(str(req, "pwd"))) throw new Failure(WRONG_PWD, "wrong password");
                return done;
            case "app_SetPhoneInfo":
            case "app_Feedback": {
                boolean phone = cmd.equals("app_SetPhoneInfo");
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("userName", u.name);
                for (String k : phone ? new String[] {"phoneType", "phoneSN"} : new String[] {"content"})
                    m.put(k, phone ? String.valueOf(req.getOrDefault(k, "")) : str(req, k)); // a phone's token may be absent
                if (!phone && m.get("content").toString().isBlank()) throw new Failure(BAD_PARAM, "empty feedback");
                d.record(phone ? "phone" : "feedback", m);
                return done;
            }
            case "app_GetAllCarIDList": {
                List<Object> out = new ArrayList<>();
                for (Data.Car c : d.cars(u)) out.add(c.id);
                return out;
            }
            case "app_GetCarInfoListByIDList": {
                List<Object> out = new ArrayList<>();
                for (Object id : list(req, "carIDList")) {
                    Data.Car c = d.car(u, intOf(id));
                    if (c != null) out.add(d.carJson(c));
                }
                return out;
            }
            case "app_GetChangedCarIDList": {
                long from = since(req);
                List<Object> out = new ArrayList<>();
                for (Data.Car c : d.cars(u)) if (c.modified >= from) out.add(c.id);
                return out;
            }
            case "app_GetAllHoldList":
            case "app_GetChangedHoldList": {
                boolean delta = cmd.equals("app_GetChangedHoldList");
                long from = delta ? since(req) : 0;
                List<Object> out = new ArrayList<>();
                for (Data.Hold h : d.holds.values()) {
                    if (!d.sees(u, h) || h.modified < from) continue;
                    Map<String, Object> m = new LinkedHashMap<>();
                    if (delta) m.put("del", false);
                    m.putAll(d.holdJson(u, h));
                    out.add(m);
                }
                return out;
            }
            case "app_SetCarInfo": {
                Data.Car c = car(u, req);
                Object set = req.get("set");
                if (!(set instanceof Map) || !((Map<?, ?>) set).containsKey("carNO")) throw new Failure(MISSING_PARAM, "set.carNO missing");
                String plate = String.valueOf(((Map<?, ?>) set).get("carNO"));
                if (plate.isBlank()) throw new Failure(BAD_PARAM, "empty plate");
                c.info.put("carNO", plate);
                c.modified = System.currentTimeMillis();
                return done;
            }
            case "app_GetRecvTimeList": {
                Map<String, Object> times = new LinkedHashMap<>();
                for (Data.Car c : d.cars(u)) {
                    Data.Point p = Data.last(c);
                    if (p != null) times.put(String.valueOf(c.id), Math.max(c.rcvTime, p.time) / 1000);
                }
                return times.isEmpty() ? new ArrayList<>() : List.of(times);
            }
            case "app_GetAllLocations": {
                List<Object> out = new ArrayList<>();
                for (Data.Car c : d.cars(u)) {
                    Data.Point p = Data.last(c);
                    if (p != null) out.add(Map.of(String.valueOf(c.id), List.of(Math.round(p.lon * 1e6), Math.round(p.lat * 1e6))));
                }
                return out;
            }
            case "app_GetRealInfoListV3":
            case "app_GetRealInfoList": {
                List<Object> out = new ArrayList<>();
                for (Object id : list(req, "carIDList")) {
                    Data.Car c = d.car(u, intOf(id));
                    Map<String, Object> real = c == null ? null : d.realJson(c);
                    if (real != null) out.add(real);
                }
                return out;
            }
            case "app_GetShareUrl": {
                Data.Car c = car(u, req);
                if (Data.last(c) == null) throw new Failure(NO_RECORD, "the car has no position");
                String t = token(12);
                d.shares.put(t, new Object[] {c.id, System.currentTimeMillis() + SHARE_LIFE});
                return base + "/share/" + t;
            }
            case "app_GetDailyMileageOfMonth": {
                Data.Car c = car(u, req);
                YearMonth month;
                try {
                    month = YearMonth.parse(str(req, "month"), DateTimeFormatter.ofPattern("yyyyMM"));
                } catch (RuntimeException e) {
                    throw new Failure(BAD_PARAM, "month is not yyyyMM");
                }
                List<Object> out = new ArrayList<>();
                for (Map.Entry<LocalDate, Long> e : c.daily.subMap(month.atDay(1), true, month.atEndOfMonth(), true).entrySet()) {
                    Map<String, Object> m = new LinkedHashMap<>();
                    m.put("date", e.getKey().atStartOfDay(ZoneId.systemDefault()).toEpochSecond());
                    m.put("mileage", e.getValue());
                    out.add(m);
                }
                return out;
            }
            case "app_GetCmdInfo": {
                Data.Car c = car(u, req);
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("commNO", c.info.get("SIM"));
                m.put("isOnline", c.online);
                m.put("cmdInfo", cmdSet(c));
                return m;
            }
            case "app_SendCmd": {
                Data.Car c = car(u, req);
                String name = str(req, "cmdName");
                boolean known = false;
                for (Object g : cmdSet(c))
                    for (Object item : (List<Object>) ((Map<String, Object>) g).get("items"))
                        known |= name.equals(((Map<String, Object>) item).get("cmdName"));
                int code = !known ? CMD_UNSUPPORTED : c.track.isEmpty() ? NEVER_ONLINE : c.online ? 0 : CMD_DEFERRED;
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("userName", u.name);
                m.put("carID", c.id);
                m.put("cmdName", name);
                m.put("errorCode", code);
                d.record("command", m);
                if (code == CMD_DEFERRED) throw new Failure(code, "accepted, the device is offline: sent when it comes online");
                if (code != 0) throw new Failure(code, "not sent");
                return done;
            }
            case "app_GetTeams": {
                List<Object> out = new ArrayList<>();
                for (Data.Team t : u.teams) {
                    List<Object> ids = new ArrayList<>();
                    for (int id : t.carIDs) if (d.car(u, id) != null) ids.add(id);
                    Map<String, Object> m = new LinkedHashMap<>();
                    m.put("teamName", t.name);
                    m.put("carIDs", ids);
                    out.add(m);
                }
                return out;
            }
            case "app_AddTeam": {
                String name = str(req, "teamName");
                if (name.isBlank()) throw new Failure(BAD_PARAM, "empty team name");
                if (team(u, name) != null) throw new Failure(TEAM_EXISTS, "team exists");
                Data.Team t = new Data.Team();
                t.name = name;
                u.teams.add(t);
                return done;
            }
            case "app_RemoveTeam":
                u.teams.remove(existingTeam(u, str(req, "teamName")));
                return done;
            case "app_EditTeamName": {
                Data.Team t = existingTeam(u, str(req, "oldName"));
                String name = str(req, "newName");
                if (name.isBlank()) throw new Failure(BAD_PARAM, "empty team name");
                if (!name.equals(t.name) && team(u, name) != null) throw new Failure(TEAM_EXISTS, "team exists");
                t.name = name;
                return done;
            }
            case "app_AppendCarsToTeam":
            case "app_RemoveCarsFromTeam": {
                Data.Team t = existingTeam(u, str(req, "teamName"));
                List<Integer> ids = new ArrayList<>();
                for (Object id : list(req, "carIDs")) {
                    if (d.car(u, intOf(id)) == null) throw new Failure(NO_CAR, "car does not exist");
                    ids.add(intOf(id));
                }
                for (Integer id : ids) {
                    t.carIDs.remove(id);
                    if (cmd.equals("app_AppendCarsToTeam")) t.carIDs.add(id);
                }
                return done;
            }
            case "app_GetCarTeams": {
                Data.Car c = car(u, req);
                List<Object> out = new ArrayList<>();
                for (Data.Team t : u.teams) if (t.carIDs.contains(c.id)) out.add(t.name);
                return out;
            }
            case "app_SetCarTeams": {
                Data.Car c = car(u, req);
                List<Data.Team> chosen = new ArrayList<>();
                for (Object name : list(req, "teams")) chosen.add(existingTeam(u, String.valueOf(name)));
                for (Data.Team t : u.teams) {
                    t.carIDs.remove(Integer.valueOf(c.id));
                    if (chosen.contains(t)) t.carIDs.add(c.id);
                }
                return done;
            }
            case "app_GetTrackList": {
                Data.Car c = car(u, req);
                long from = Data.parseTime(str(req, "startTime")), to = Data.parseTime(str(req, "endTime"));
                if (from < 0 || to < 0) throw new Failure(BAD_PARAM, "times are not yyyy-MM-dd HH:mm:ss");
                boolean newVersion = String.valueOf(req.get("newVersion")).equals("true");
                List<Object> out = new ArrayList<>();
                Data.Point kept = null;
                for (Data.Point p : c.track) {
                    if (p.time < from || p.time > to) continue;
                    if (newVersion && kept != null && kept.lon == p.lon && kept.lat == p.lat) continue; // parked
                    kept = p;
                    Map<String, Object> m = new LinkedHashMap<>();
                    m.put("lon", p.lon);
                    m.put("lat", p.lat);
                    m.put("speed", p.speed);
                    m.put("direct", p.direct);
                    m.put("gpsTime", Data.time(p.time));
                    out.add(m);
                }
                return out;
            }
            default:
                throw new Failure(UNKNOWN_CMD, "unknown cmd " + cmd);
        }
    }

    private Data.User session(Map<String, Object> req) {
        Object id = req.get("sessionID");
        Data.Session s = id == null ? null : d.sessions.get(String.valueOf(id));
        long now = System.currentTimeMillis();
        if (s != null && now - s.lastUsed > SESSION_IDLE) {
            d.sessions.remove(s.id);
            s = null;
        }
        if (s == null || !d.users.containsKey(s.user)) throw new Failure(INVALID_SESSION, "invalid or expired session");
        s.lastUsed = now;
        return d.users.get(s.user);
    }

    private Data.Car car(Data.User u, Map<String, Object> req) {
        if (!req.containsKey("carID")) throw new Failure(MISSING_PARAM, "carID missing");
        Data.Car c = d.car(u, intOf(req.get("carID")));
        if (c == null) throw new Failure(NO_CAR, "car does not exist");
        return c;
    }

    @SuppressWarnings("unchecked")
    private List<Object> cmdSet(Data.Car c) {
        Object set = d.cmdSets.get(String.valueOf(c.info.get("MDTTypeID")));
        return set == null ? new ArrayList<>() : (List<Object>) set;
    }

    private static Data.Team team(Data.User u, String name) {
        for (Data.Team t : u.teams) if (t.name.equals(name)) return t;
        return null;
    }

    private static Data.Team existingTeam(Data.User u, String name) {
        Data.Team t = team(u, name);
        if (t == null) throw new Failure(NO_TEAM, "team does not exist");
        return t;
    }

    /** fromTime, less some slack for the phone's clock. */
    private static long since(Map<String, Object> req) {
        long t = Data.parseTime(str(req, "fromTime"));
        if (t < 0) throw new Failure(BAD_PARAM, "fromTime is not yyyy-MM-dd HH:mm:ss");
        return t - SYNC_SLACK;
    }

    static String str(Map<String, Object> req, String key) {
        Object v = req.get(key);
        if (v == null) throw new Failure(MISSING_PARAM, key + " missing");
        return String.valueOf(v);
    }

    @SuppressWarnings("unchecked")
    private static List<Object> list(Map<String, Object> req, String key) {
        Object v = req.get(key);
        if (v == null) throw new Failure(MISSING_PARAM, key + " missing");
        if (!(v instanceof List)) throw new Failure(BAD_PARAM, key + " is not an array");
        return (List<Object>) v;
    }

    static int intOf(Object v) {
        try {
            return Data.num(v).intValue();
        } catch (RuntimeException e) {
            throw new Failure(BAD_PARAM, "not a number: " + v);
        }
    }

    static String token(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }
}
