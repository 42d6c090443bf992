/*
 * Stand-in for the platform server of PocketGPS (not the real server), on the JDK's own HTTP
 * server. It serves, on localhost:
 *   POST /api                 the app's commands (Api), JSON in and out
 *   GET  /update/version.xml  the newest version: <update><versionCode/><versionName/><description/><url/></update>
 *   GET  /update/<apk>        that version's apk bytes
 *   GET  /policy.txt          the user policy, plain UTF-8 text
 *   GET  /linkus.json         the contact list {"linkInfo":[{"groupName","items":[{"name","value"}]}]}
 *   GET  /share/<token>       the page behind a URL from app_GetShareUrl: the car's plate and position
 *   POST /device/alarm        what a device or the platform does: {carID, type, desc[, appendData, dataType, location]}
 *                             queues an alarm for delivery through app_GetNotifyList
 *   POST /device/position     a device report {carID, lon, lat[, speed, direct]}: the car's new position
 * Start it with: java -cp target/test-classes platform.PlatformServer [port]   (default 8765)
 */
package platform;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class PlatformServer {
    public static final int PORT = 8765;

    private final Data data;
    private final Api api;
    private final HttpServer http;
    private final ExecutorService pool;

    private PlatformServer(Data data, int port) throws IOException {
        this.data = data;
        this.api = new Api(data);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        pool = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "platform-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::serve);
        http.start();
    }

    /** Loads the seed and listens on localhost at the port. */
    public static PlatformServer start(int port) throws IOException {
        return new PlatformServer(Data.load(), port);
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** Forgets every session, as if they had all run out: the next command gets 655376. */
    public void expireSessions() {
        synchronized (data) {
            data.sessions.clear();
        }
    }

    /** Sets the newest version that /update/version.xml announces. */
    public void setVersion(int versionCode, String versionName) {
        synchronized (data) {
            data.version.put("versionCode", versionCode);
            data.version.put("versionName", versionName);
        }
    }

    /** Queues an alarm of the car for delivery (device types move, crash ...; others are platform alarms); returns its id. */
    public int queueAlarm(int carID, String type, String desc, Map<String, Object> appendData) {
        synchronized (data) {
            Data.Alarm a = data.alarm(carID, type, desc, appendData, null, null);
            if (a == null) throw new IllegalArgumentException("no car " + carID);
            return a.id;
        }
    }

    /** Sets a car online (it reports now) or offline. */
    public void setOnline(int carID, boolean online) {
        synchronized (data) {
            Data.Car c = data.cars.get(carID);
            if (c == null) throw new IllegalArgumentException("no car " + carID);
            c.online = online;
            if (online) c.rcvTime = System.currentTimeMillis();
        }
    }

    /** Sets a real-time field of a car as its device reports it (oilNum, TEMP1..TEMP4, batteryVoltage). */
    public void setSensor(int carID, String key, Object value) {
        synchronized (data) {
            Data.Car c = data.cars.get(carID);
            if (c == null) throw new IllegalArgumentException("no car " + carID);
            c.sensors.put(key, value);
        }
    }

    /** What was kept: "feedback", "log", "phone" (app_SetPhoneInfo) or "command" (app_SendCmd). */
    public List<Map<String, Object>> records(String kind) {
        synchronized (data) {
            return new ArrayList<>(data.records.getOrDefault(kind, List.of()));
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
        start(port);
        System.out.println("platform server stand-in listening on http://localhost:" + port + "/api"); // runs until killed
    }

    private void serve(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getPath();
            String host = ex.getRequestHeaders().getFirst("Host");
            String base = "http://" + (host != null ? host : "localhost:" + http.getAddress().getPort());
            boolean post = ex.getRequestMethod().equals("POST");
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            synchronized (data) {
                if (path.equals("/api")) {
                    Map<String, Object> answer;
                    if (!post) {
                        answer = Api.answer(Api.BAD_METHOD, "POST only", null);
                    } else {
                        Map<String, Object> req = object(body);
                        answer = req == null ? Api.answer(Api.BAD_PARAM, "body is not a JSON object", null) : api.handle(req, base);
                    }
                    send(ex, 200, "application/json; charset=utf-8", Json.write(answer));
                } else if (path.startsWith("/device/") && post) {
                    send(ex, 200, "application/json; charset=utf-8", Json.write(device(path, object(body))));
                } else if (path.equals("/update/version.xml")) {
                    send(ex, 200, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<update>\n"
                            + "  <versionCode>" + data.version.get("versionCode") + "</versionCode>\n"
                            + "  <versionName>" + xml(data.version.get("versionName")) + "</versionName>\n"
                            + "  <description>" + xml(data.version.get("description")) + "</description>\n"
                            + "  <url>" + xml(base + "/update/" + data.version.get("apk")) + "</url>\n</update>\n");
                } else if (path.equals("/update/" + data.version.get("apk"))) {
                    byte[] apk = ("stand-in apk of version " + data.version.get("versionName") + "\n").getBytes(StandardCharsets.UTF_8);
                    ex.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
                    ex.sendResponseHeaders(200, apk.length);
                    ex.getResponseBody().write(apk);
                } else if (path.equals("/policy.txt")) {
                    send(ex, 200, "text/plain; charset=utf-8", data.policy);
                } else if (path.equals("/linkus.json")) {
                    send(ex, 200, "application/json; charset=utf-8", Json.write(Map.of("linkInfo", data.linkInfo)));
                } else if (path.startsWith("/share/")) {
                    share(ex, path.substring("/share/".length()));
                } else {
                    send(ex, 404, "text/plain; charset=utf-8", "not found\n");
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> device(String path, Map<String, Object> req) {
        if (req == null) return Api.answer(Api.BAD_PARAM, "body is not a JSON object", null);
        try {
            Data.Car c = data.cars.get(Api.intOf(Api.str(req, "carID")));
            if (c == null) return Api.answer(Api.NO_CAR, "car does not exist", null);
            if (path.equals("/device/alarm")) {
                Object append = req.get("appendData"), location = req.get("location"), type = req.get("dataType");
                Data.Alarm a = data.alarm(c.id, Api.str(req, "type"), (String) req.get("desc"),
                        append instanceof Map ? (Map<String, Object>) append : null,
                        location instanceof Map ? (Map<String, Object>) location : null, type == null ? null : type.toString());
                return Api.answer(0, "ok", Map.of("alarmID", a.id));
            }
            if (path.equals("/device/position")) {
                data.move(c, Data.num(Api.str(req, "lon")).doubleValue(), Data.num(Api.str(req, "lat")).doubleValue(),
                        Data.num(req.getOrDefault("speed", 0)).doubleValue(), Data.num(req.getOrDefault("direct", 0)).intValue());
                return Api.answer(0, "ok", data.realJson(c));
            }
            return Api.answer(Api.UNKNOWN_CMD, "no such device call", null);
        } catch (Api.Failure f) {
            return Api.answer(f.code, f.getMessage(), null);
        } catch (RuntimeException e) {
            return Api.answer(Api.BAD_PARAM, String.valueOf(e.getMessage()), null);
        }
    }

    private void share(HttpExchange ex, String token) throws IOException {
        Object[] share = data.shares.get(token);
        Data.Car c = share == null || (long) share[1] < System.currentTimeMillis() ? null : data.cars.get((int) share[0]);
        Map<String, Object> real = c == null ? null : data.realJson(c);
        if (real == null) {
            send(ex, 404, "text/html; charset=utf-8", "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>分享</title></head>"
                    + "<body><p>分享链接已失效。</p></body></html>\n");
            return;
        }
        String plate = xml(c.info.get("carNO"));
        StringBuilder b = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + plate + "的位置</title></head><body>\n");
        b.append("<h1>").append(plate).append("</h1>\n<table>\n");
        String[][] rows = {{"经度 (WGS-84)", "lon"}, {"纬度 (WGS-84)", "lat"}, {"速度 (km/h)", "speed"}, {"方向 (度)", "direct"},
                {"状态", "statusDes"}, {"定位时间", "gpsTime"}, {"接收时间", "rcvTime"}};
        for (String[] r : rows) b.append("<tr><th>").append(r[0]).append("</th><td>").append(xml(real.get(r[1]))).append("</td></tr>\n");
        send(ex, 200, "text/html; charset=utf-8", b.append("</table>\n</body></html>\n").toString());
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> object(String body) {
        try {
            Object v = Json.parse(body);
            return v instanceof Map ? (Map<String, Object>) v : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String xml(Object v) {
        return String.valueOf(v).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void send(HttpExchange ex, int status, String type, String text) throws IOException {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, b.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(b);
        }
    }
}
