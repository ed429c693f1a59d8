/*
 * Stand-in replacement for the app's backend, which can't be had. It serves exactly the requests the
 * client in com.netease.gvs.http makes (specified in /work/shared/notes/server-api.md), with real state
 * in memory loaded from data/seed.json. This file is the HTTP side: start/stop, request parsing,
 * cookies, replies. The endpoints are in GVSStubApi, the state in GVSStubState.
 *
 * Run: mvn exec:java -Dexec.classpathScope=test -Dexec.mainClass=gvsserver.GVSStubServer -Dexec.args="<port> <dataDir>"
 * (defaults 3010 and stubs/server/data; binds 127.0.0.1 only). Tests: GVSStubServer.start(0, dataDir).
 *
 * Seed users (mobile / plain password; the client sends the uppercase MD5 hex of the password):
 *   13800000001 / gvs111111, 13800000002 / gvs222222, 13800000003 / gvs333333,
 *   13800000004 / gvs444444 (status 2, profile not filled in yet).
 * SMS codes are printed to the log ("[gvs-stub] SMS code ...") and readable by lastSmsCode(mobile).
 */
package gvsserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class GVSStubServer {
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final HttpServer mServer;
    private final ExecutorService mExecutor = Executors.newCachedThreadPool();
    private volatile GVSStubState mState;
    private volatile GVSStubApi mApi;

    /** One parsed request. Form holds urlencoded fields and multipart text parts; files the file parts. */
    static final class Req {
        String method, path, base;
        Headers headers;
        byte[] body = new byte[0];
        final Map<String, String> query = new HashMap<>(), form = new HashMap<>(), cookies = new HashMap<>();
        final Map<String, FilePart> files = new HashMap<>();
        final List<String> setCookies = new ArrayList<>();

        String p(String key) {
            String v = form.get(key);
            return v != null ? v : query.get(key);
        }

        String p(String key, String def) {
            String v = p(key);
            return v == null ? def : v;
        }

        int i(String key, int def) {
            try {
                return Integer.parseInt(p(key).trim());
            } catch (RuntimeException e) {
                return def;
            }
        }

        String header(String key) {
            return headers.getFirst(key);
        }
    }

    static final class FilePart {
        String filename, type;
        byte[] data;
    }

    /** A reply that is not a plain JSON 200. */
    static final class Resp {
        int status = 200;
        String type;
        byte[] data;
        final Map<String, String> headers = new LinkedHashMap<>();

        Resp(int status, String type, byte[] data) {
            this.status = status;
            this.type = type;
            this.data = data;
        }
    }

    /** Answered as HTTP errno/100 with {"error":{"errno":N,"message":...}}. */
    static final class ApiError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int errno;

        ApiError(int errno, String message) {
            super(message);
            this.errno = errno;
        }
    }

    private GVSStubServer(HttpServer server, GVSStubState state) {
        mServer = server;
        mState = state;
        mApi = new GVSStubApi(state);
    }

    /** Starts on 127.0.0.1:port (0 = any free port) with the seed in dataDir/seed.json. */
    public static GVSStubServer start(int port, File dataDir) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        GVSStubServer s = new GVSStubServer(server, new GVSStubState(dataDir));
        server.createContext("/", s::handle);
        server.setExecutor(s.mExecutor);
        server.start();
        log("listening on " + s.getBaseUrl() + " (data " + dataDir.getAbsolutePath() + ")");
        return s;
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    /** Back to the seed, as a new server starts. */
    public void reset() throws IOException {
        GVSStubState state = new GVSStubState(mState.mDataDir);
        mApi = new GVSStubApi(state);
        mState = state;
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    public void stop() {
        mServer.stop(0);
        mExecutor.shutdownNow();
        log("stopped");
    }

    /** The last SMS verification code generated for mobile (any purpose), or null. */
    public String lastSmsCode(String mobile) {
        return mState.mLastSms.get(mobile);
    }

    /** The push token a device last registered (POST /s/push/token), or null. */
    public String pushToken(String deviceId) {
        synchronized (mState) {
            Map<String, Object> device = mState.mPushTokens.get(deviceId);
            return device == null ? null : (String) device.get("token");
        }
    }

    /** The usage logs of a kind ("share", "install", ...), oldest first, each as "path form". */
    public List<String> logs(String kind) {
        List<String> out = new ArrayList<>();
        synchronized (mState) {
            for (Map<String, Object> log : mState.mLogs) {
                if (kind.equals(log.get("kind"))) {
                    out.add(log.get("path") + " " + log.get("form"));
                }
            }
        }
        return out;
    }

    /** Ends every session, as a session time-out does; sign-in tokens stay valid. */
    public void expireSessions() {
        mState.mSessions.clear();
    }

    /** The game proposals received, oldest first: name, reason, images (their /files/ paths), userId. */
    public List<Map<String, Object>> gameProposals() {
        synchronized (mState) {
            return new ArrayList<>(mState.mGameProposals);
        }
    }

    /** The users userId has blocked in the chat, in the order blocked. */
    public List<Integer> blacklist(int userId) {
        synchronized (mState) {
            return new ArrayList<>(GVSStubState.relation(mState.mBlacklists, userId).keySet());
        }
    }

    /** The chat reports received, oldest first: reporterId, userId (reported), blameType, messages. */
    public List<Map<String, Object>> chatBlames() {
        synchronized (mState) {
            return new ArrayList<>(mState.mChatBlames);
        }
    }

    /** The games proposed for activities, oldest first: activityId, name, packageName, os, logo (its /files/ path), userId. */
    public List<Map<String, Object>> activityCandidates() {
        synchronized (mState) {
            return new ArrayList<>(mState.mCandidates.values());
        }
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 3010;
        GVSStubServer s = start(port, new File(args.length > 1 ? args[1] : "stubs/server/data"));
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        Thread.currentThread().join();
    }

    static void log(String message) {
        System.out.println("[gvs-stub] " + message);
    }

    private void handle(HttpExchange ex) {
        int status = 500;
        Req r = null;
        try {
            r = parse(ex);
            Object out;
            try {
                out = mApi.dispatch(r);
            } catch (ApiError e) {
                out = error(e.errno, e.getMessage());
            }
            Resp resp = out instanceof Resp ? (Resp) out
                    : new Resp(200, "application/json; charset=utf-8", GSON.toJson(out).getBytes(StandardCharsets.UTF_8));
            status = resp.status;
            write(ex, r, resp);
        } catch (Throwable t) {
            t.printStackTrace();
            try {
                write(ex, r, error(50001, String.valueOf(t)));
            } catch (IOException ignored) {
                // the client is gone
            }
        } finally {
            log((r == null ? "?" : r.method + " " + ex.getRequestURI()) + " -> " + status);
            ex.close();
        }
    }

    static Resp error(int errno, String message) {
        Map<String, Object> e = new LinkedHashMap<>();
        e.put("errno", errno);
        e.put("message", message);
        return new Resp(errno / 100, "application/json; charset=utf-8",
                GSON.toJson(Map.of("error", e)).getBytes(StandardCharsets.UTF_8));
    }

    private void write(HttpExchange ex, Req r, Resp resp) throws IOException {
        Headers h = ex.getResponseHeaders();
        if (r != null) {
            for (String c : r.setCookies) {
                h.add("Set-Cookie", c);
            }
        }
        if (resp.type != null) {
            h.set("Content-Type", resp.type);
        }
        resp.headers.forEach(h::set);
        boolean noBody = resp.data == null || resp.data.length == 0 || "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(resp.status, noBody ? -1 : resp.data.length);
        if (!noBody) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(resp.data);
            }
        }
    }

    private Req parse(HttpExchange ex) throws IOException {
        Req r = new Req();
        r.method = ex.getRequestMethod().toUpperCase();
        r.path = ex.getRequestURI().getPath();
        r.headers = ex.getRequestHeaders();
        String host = r.header("Host");
        r.base = "http://" + (host != null ? host : "127.0.0.1:" + getPort());
        parseUrlEncoded(ex.getRequestURI().getRawQuery(), r.query);
        // Every Cookie header counts: after the web sign-in the client sends two (§1.2).
        List<String> cookieHeaders = r.headers.get("Cookie");
        if (cookieHeaders != null) {
            for (String line : cookieHeaders) {
                for (String c : line.split(";")) {
                    int eq = c.indexOf('=');
                    if (eq > 0) {
                        r.cookies.put(c.substring(0, eq).trim(), c.substring(eq + 1).trim());
                    }
                }
            }
        }
        r.body = ex.getRequestBody().readAllBytes();
        String type = r.header("Content-Type");
        type = type == null ? "" : type;
        if (type.toLowerCase().startsWith("application/x-www-form-urlencoded")) {
            parseUrlEncoded(new String(r.body, StandardCharsets.UTF_8), r.form);
        } else if (type.toLowerCase().startsWith("multipart/form-data")) {
            Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
            if (m.find()) {
                parseMultipart(r, m.group(1));
            }
        }
        return r;
    }

    private static void parseUrlEncoded(String text, Map<String, String> out) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                out.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            } catch (IllegalArgumentException e) {
                // not form text after all (a raw body labelled as a form): skip it
            }
        }
    }

    /** Text parts go to form, file parts to files; the client's empty "_no_use" part is dropped. */
    private static void parseMultipart(Req r, String boundary) {
        byte[] body = r.body;
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 >= body.length || (body[start] == '-' && body[start + 1] == '-')) {
                break;
            }
            start += 2;
            int next = indexOf(body, delim, start);
            int headEnd = indexOf(body, blank, start);
            if (next < 0 || headEnd < 0 || headEnd > next) {
                break;
            }
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            byte[] data = Arrays.copyOfRange(body, headEnd + 4, Math.max(headEnd + 4, next - 2));
            String name = headerAttr(head, "name");
            String filename = headerAttr(head, "filename");
            if (name != null && !"_no_use".equals(name)) {
                if (filename != null) {
                    FilePart f = new FilePart();
                    f.filename = filename;
                    Matcher m = Pattern.compile("(?im)^content-type:\\s*([^;\\s]+)").matcher(head);
                    f.type = m.find() ? m.group(1) : "application/octet-stream";
                    f.data = data;
                    r.files.put(name, f);
                } else {
                    r.form.put(name, new String(data, StandardCharsets.UTF_8));
                }
            }
            pos = next;
        }
    }

    private static String headerAttr(String head, String attr) {
        Matcher m = Pattern.compile(";\\s*" + attr + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] data, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (data[i + j] != needle[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /** Serves bytes, honouring "Range: bytes=N-" / "bytes=N-M" with a 206 (the video player needs it). */
    static Resp bytes(Req r, byte[] data, String type) {
        String range = r.header("Range");
        Matcher m = range == null ? null : Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(range.trim());
        if (m == null || !m.matches() || (m.group(1).isEmpty() && m.group(2).isEmpty())) {
            Resp resp = new Resp(200, type, data);
            resp.headers.put("Accept-Ranges", "bytes");
            return resp;
        }
        long start, end;
        if (m.group(1).isEmpty()) {
            start = Math.max(0, data.length - Long.parseLong(m.group(2)));
            end = data.length - 1;
        } else {
            start = Long.parseLong(m.group(1));
            end = m.group(2).isEmpty() ? data.length - 1 : Math.min(data.length - 1, Long.parseLong(m.group(2)));
        }
        if (start >= data.length || start > end) {
            Resp resp = new Resp(416, type, null);
            resp.headers.put("Content-Range", "bytes */" + data.length);
            return resp;
        }
        Resp resp = new Resp(206, type, Arrays.copyOfRange(data, (int) start, (int) end + 1));
        resp.headers.put("Accept-Ranges", "bytes");
        resp.headers.put("Content-Range", "bytes " + start + "-" + end + "/" + data.length);
        return resp;
    }
}
