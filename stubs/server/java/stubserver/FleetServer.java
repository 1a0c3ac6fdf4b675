// Stand-in for the app's fleet server: the core (HTTP/1.1 on a loopback socket, routing, parameters,
// sessions, replies, dates, PNG bytes). The areas register their paths from the *Handlers classes.
package stubserver;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import org.json.JSONArray;
import org.json.JSONObject;

public class FleetServer {
    /** Who may call a path: anyone, a signed-in user, an admin, a user with the chat right. */
    static final int OPEN = 0, USER = 1, ADMIN = 2, CHAT = 3;
    static final String COOKIE = "FleetSession";
    /** Session token -> user name. Kept for the life of the JVM, so a client never has to sign in twice. */
    static final Map<String, String> SESSIONS = new ConcurrentHashMap<>();
    static boolean log;

    interface Handler {
        Object handle(Req r) throws Exception;
    }

    private static class Route {
        final int access;
        final Handler handler;

        Route(int access, Handler handler) {
            this.access = access;
            this.handler = handler;
        }
    }

    /** A failed request: answered with this status and message. */
    static class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;

        Fail(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** A reply other than JSON or text: status, content type, bytes and extra headers. */
    static class Reply {
        final int status;
        final String type;
        final byte[] body;
        final Map<String, String> headers = new HashMap<>();

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        Reply header(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }

    /** One request: its parameters (query string and form body), its user and the server's data. */
    static class Req {
        final Map<String, String> params = new HashMap<>();
        final Fleet fleet;
        String token;
        JSONObject user;

        Req(Fleet fleet) {
            this.fleet = fleet;
        }

        String str(String name, String def) {
            String v = params.get(name.toLowerCase());
            return v == null ? def : v;
        }

        String str(String name) {
            String v = str(name, null);
            if (v == null)
                throw new Fail(400, "Missing parameter " + name);
            return v;
        }

        long num(String name) {
            try {
                return Long.parseLong(str(name).trim());
            } catch (NumberFormatException e) {
                throw new Fail(400, "Bad number in " + name);
            }
        }

        /** The number, or def when the parameter is absent or empty. */
        long num(String name, long def) {
            return str(name, "").trim().isEmpty() ? def : num(name);
        }

        long time(String name) {
            return parseTime(str(name));
        }

        boolean right(String key) {
            JSONObject rights = user == null ? null : user.optJSONObject("rights");
            return rights != null && rights.optBoolean(key);
        }

        String userName() {
            return user == null ? "" : user.optString("name");
        }

        /** The vehicle named by the parameter, if this user may see it; else 404. */
        Fleet.Vehicle vehicle(String name) {
            Fleet.Vehicle v = fleet.vehicle((int) num(name));
            if (v == null || !fleet.visible(user, v))
                throw new Fail(404, "Unknown vehicle " + str(name));
            return v;
        }
    }

    private final ServerSocket socket;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "fleet-server");
        t.setDaemon(true);
        return t;
    });
    private final Map<String, Route> routes = new HashMap<>();
    final Fleet fleet;

    private FleetServer(int port) throws IOException {
        try {
            fleet = new Fleet();
        } catch (Exception e) {
            throw new IOException("Cannot read /fleet-data.json", e);
        }
        AccountHandlers.register(this);
        LiveHandlers.register(this);
        AnalysisHandlers.register(this);
        PoiHandlers.register(this);
        EventHandlers.register(this);
        AdminHandlers.register(this);
        ChatHandlers.register(this);
        socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        pool.execute(() -> {
            while (true) {
                try {
                    Socket connection = socket.accept();
                    pool.execute(() -> connection(connection));
                } catch (IOException e) {
                    // a failed accept: wait for the next connection
                }
            }
        });
    }

    public static FleetServer start(int port) throws IOException {
        return new FleetServer(port);
    }

    public int port() {
        return socket.getLocalPort();
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        log = true;
        FleetServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Fleet server stand-in on http://127.0.0.1:" + server.port());
        Thread.currentThread().join(); // serve until the process is ended
    }

    void route(String path, int access, Handler handler) {
        routes.put(path.toLowerCase(), new Route(access, handler));
    }

    /**
     * One request per connection (answered with Connection: close). A plain socket rather than
     * com.sun.net.httpserver, which sends header names as "Set-cookie", while the app's
     * HttpRequests.login looks up "Set-Cookie" in a case-sensitive map under the JDK.
     */
    private void connection(Socket s) {
        try (s; InputStream in = new BufferedInputStream(s.getInputStream())) {
            s.setSoTimeout(60000);
            String[] request = line(in).split(" ");
            Map<String, String> headers = new HashMap<>();
            for (String h = line(in); !h.isEmpty(); h = line(in))
                if (h.indexOf(':') > 0)
                    headers.put(h.substring(0, h.indexOf(':')).trim().toLowerCase(), h.substring(h.indexOf(':') + 1).trim());
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if ("chunked".equalsIgnoreCase(headers.get("transfer-encoding")))
                for (int n; (n = Integer.parseInt(line(in).split(";")[0].trim(), 16)) > 0; line(in))
                    body.write(in.readNBytes(n));
            else
                body.write(in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0"))));
            Reply reply = serve(request[1], headers.get("cookie"), body.toString(StandardCharsets.UTF_8));
            if (log)
                System.out.println(request[0] + " " + request[1] + " -> " + reply.status);
            StringBuilder head = new StringBuilder("HTTP/1.1 " + reply.status + " " + REASONS.getOrDefault(reply.status, "Error") + "\r\n");
            reply.headers.put("Content-Type", reply.type);
            reply.headers.put("Content-Length", "" + reply.body.length);
            reply.headers.put("Connection", "close");
            for (Map.Entry<String, String> h : reply.headers.entrySet())
                head.append(h.getKey()).append(": ").append(h.getValue()).append("\r\n");
            OutputStream out = s.getOutputStream();
            out.write(head.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
            out.write(reply.body);
            out.flush();
        } catch (Exception e) {
            if (log)
                System.out.println("Bad request: " + e);
        }
    }

    private static final Map<Integer, String> REASONS = Map.of(200, "OK", 302, "Found", 400, "Bad Request",
            403, "Forbidden", 404, "Not Found", 500, "Internal Server Error");

    private static String line(InputStream in) throws IOException {
        StringBuilder b = new StringBuilder();
        for (int c; (c = in.read()) != '\n'; ) {
            if (c < 0)
                throw new IOException("Connection closed");
            if (c != '\r')
                b.append((char) c);
        }
        return b.toString();
    }

    private Reply serve(String target, String cookie, String body) {
        Req req = new Req(fleet);
        try {
            int q = target.indexOf('?');
            String path = decode(q < 0 ? target : target.substring(0, q)).toLowerCase();
            if (path.length() > 1 && path.endsWith("/"))
                path = path.substring(0, path.length() - 1);
            parseParams(q < 0 ? null : target.substring(q + 1), req.params);
            body = body.trim();
            if (!body.isEmpty() && !body.startsWith("{") && !body.startsWith("["))
                parseParams(body, req.params);
            req.token = sessionToken(cookie);
            String name = req.token == null ? null : SESSIONS.get(req.token);
            req.user = name == null ? null : fleet.user(name);
            Route route = routes.get(path);
            if (route == null)
                return text(404, "Not found");
            if (route.access != OPEN && req.user == null)
                return new Reply(302, "text/plain", new byte[0]); // no Location: the app signs in again
            if ((route.access == ADMIN && !req.right("a")) || (route.access == CHAT && !req.right("c")))
                return text(403, "Forbidden");
            synchronized (fleet) { // one request at a time changes or reads the data
                return toReply(route.handler.handle(req));
            }
        } catch (Fail f) {
            return text(f.status, f.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            return text(500, String.valueOf(e));
        }
    }

    private static Reply toReply(Object result) {
        if (result instanceof Reply)
            return (Reply) result;
        if (result instanceof JSONObject || result instanceof JSONArray)
            return new Reply(200, "application/json; charset=utf-8", result.toString().getBytes(StandardCharsets.UTF_8));
        return text(200, String.valueOf(result));
    }

    static Reply text(int status, String s) {
        return new Reply(status, "text/plain; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
    }

    static String newSession(String user) {
        String token = UUID.randomUUID().toString().replace("-", "");
        SESSIONS.put(token, user);
        return token;
    }

    /** Reads our token from a Cookie header: "a=b;c=d", or RFC 2965 style with quotes and $Path. */
    private static String sessionToken(String header) {
        if (header == null)
            return null;
        for (String part : header.split("[;,]")) {
            String[] kv = part.trim().split("=", 2);
            if (kv.length == 2 && kv[0].trim().equals(COOKIE))
                return kv[1].trim().replace("\"", "");
        }
        return null;
    }

    private static void parseParams(String raw, Map<String, String> into) {
        if (raw == null)
            return;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty())
                continue;
            String[] kv = pair.split("=", 2);
            into.put(decode(kv[0]).toLowerCase(), kv.length > 1 ? decode(kv[1]) : "");
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    // ---- dates ----
    /** The zone the app's device uses for local dates: the JVM's (read at each use, as the app does). */
    static ZoneId zone() {
        return ZoneId.systemDefault();
    }

    private static final DateTimeFormatter GMT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss").withZone(ZoneOffset.UTC);
    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxxx");
    private static final DateTimeFormatter LOCAL = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /** UTC without zone, as the app's DateTool.getGMTTime reads it. */
    static String gmt(long t) {
        return GMT.format(Instant.ofEpochMilli(t));
    }

    /** Local time with its offset, as the track lists show it. */
    static String iso(long t) {
        return ISO.withZone(zone()).format(Instant.ofEpochMilli(t));
    }

    static String local(long t) {
        return LOCAL.withZone(zone()).format(Instant.ofEpochMilli(t));
    }

    /**
     * The request date forms the app sends: "MM/dd/yyyy HH:mm:ss" and "yyyy-MM-dd'T'HH:mm:ss" in UTC,
     * "yyyy-M-d-H-m-s" in local time.
     */
    static long parseTime(String s) {
        try {
            String[] f = s.trim().split("[/T: -]");
            int[] n = new int[6];
            for (int i = 0; i < 6; i++)
                n[i] = Integer.parseInt(f[i]);
            if (s.contains("/"))
                return LocalDateTime.of(n[2], n[0], n[1], n[3], n[4], n[5]).toInstant(ZoneOffset.UTC).toEpochMilli();
            LocalDateTime t = LocalDateTime.of(n[0], n[1], n[2], n[3], n[4], n[5]);
            return s.contains("T") ? t.toInstant(ZoneOffset.UTC).toEpochMilli() : t.atZone(zone()).toInstant().toEpochMilli();
        } catch (RuntimeException e) {
            throw new Fail(400, "Bad date " + s);
        }
    }

    /** The packed UTC date of the app's DateUtils: (y-2012)<<26 | M<<22 | d<<17 | H<<12 | m<<6 | s. */
    static long unpack(long v) {
        return LocalDateTime.of((int) (v >> 26) + 2012, (int) (v >> 22 & 0xf), (int) (v >> 17 & 0x1f),
                (int) (v >> 12 & 0x1f), (int) (v >> 6 & 0x3f), (int) (v & 0x3f)).toInstant(ZoneOffset.UTC).toEpochMilli();
    }

    // ---- PNG ----
    interface Pixels {
        int argb(int x, int y);
    }

    /** An RGBA PNG of w x h pixels. */
    static byte[] png(int w, int h, Pixels pixels) {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < h; y++) {
            raw.write(0);
            for (int x = 0; x < w; x++) {
                int c = pixels.argb(x, y);
                raw.write(c >> 16 & 0xff);
                raw.write(c >> 8 & 0xff);
                raw.write(c & 0xff);
                raw.write(c >>> 24);
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw.toByteArray());
        deflater.finish();
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        while (!deflater.finished())
            z.write(buf, 0, deflater.deflate(buf));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put(new byte[]{8, 6, 0, 0, 0}).array());
        chunk(out, "IDAT", z.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes(StandardCharsets.US_ASCII));
        crc.update(data);
        out.writeBytes(ByteBuffer.allocate(4).putInt(data.length).array());
        out.writeBytes(type.getBytes(StandardCharsets.US_ASCII));
        out.writeBytes(data);
        out.writeBytes(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    static int color(String hex) {
        return 0xff000000 | Integer.parseInt(hex.substring(1), 16);
    }
}
