/*
 * Stand-in for the login SDK's passport server (com.netease.loginapi), which can't be had. It answers
 * each request NELoginAPIImpl sends (the paths of NEProtocol) in the form the SDK parses, with real
 * state in memory:
 *   /services/initMobApp                      lines: 201, message, "", id=<id>&key=<hex key>&sign=<md5>
 *   /services/safeUserLoginForMob             lines: 201, message, "", params=<AES(token=...)>
 *   /services/safeRemoveMobToken              lines: 200, message (the token ends)
 *   /interfaces/mob/checkToken.do             JSON {"result","msg"}
 *   /interfaces/mob/setMobPass.do             JSON {"result","msg"} (sets or changes the password)
 *   /interfaces/mob/fastRegMobAccountStep1.do JSON {"result","msg","appsid"}; the SMS code goes to the log
 *   /interfaces/mob/fastRegMobAccountStep2.do JSON {"result","msg","params":AES(token=...)}
 *   /reg/regClient.jsp                        the register page (a form; its submit makes the account)
 * The SDK sends every other parameter as params=AES(k=v&...) beside id=<app id>: AES/ECB/PKCS5 with the
 * key the init gave that id, as hex; passwords are the upper-case MD5 hex. Failures: 400 the request
 * can't be read, 412 wrong password or SMS code, 420 token unknown or ended, 460 no such account.
 *
 * Accounts (plain passwords): alice@passport.example / alice123, bob@passport.example / bob12345,
 * carol@passport.example / carol123, mobile 13900000001 / mobile123. A mobile account also answers to an
 * address that holds its number (the demo's mobile password screen signs in that way); the SMS sign-in
 * makes a mobile account without a password on first use.
 *
 * The tests and the start commands run it in-process (GVSDevice.passport(): any free port, 127.0.0.1
 * only) and point the SDK at it with the system property loginapi.host.
 */
package passportserver;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class PassportStubServer {
    private static final Pattern MOBILE = Pattern.compile("1\\d{10}");

    private final HttpServer mServer;
    private final SecureRandom mRandom = new SecureRandom();
    private final Map<String, String> mKeys = new ConcurrentHashMap<>();       // app id -> hex key
    private final Map<String, String> mPasswords = new ConcurrentHashMap<>();  // account -> MD5 hex, "" = none
    private final Map<String, String> mTokens = new ConcurrentHashMap<>();     // token -> account
    private final Map<String, String[]> mSms = new ConcurrentHashMap<>();      // appsid -> {mobile, code}
    private final Map<String, String> mLastSms = new ConcurrentHashMap<>();    // mobile -> last code

    private PassportStubServer(HttpServer server) {
        mServer = server;
        mPasswords.put("alice@passport.example", md5("alice123"));
        mPasswords.put("bob@passport.example", md5("bob12345"));
        mPasswords.put("carol@passport.example", md5("carol123"));
        mPasswords.put("13900000001", md5("mobile123"));
    }

    /** Starts on 127.0.0.1:port (0 = any free port). */
    public static PassportStubServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        PassportStubServer s = new PassportStubServer(server);
        server.createContext("/", s::handle);
        server.start();
        log("listening on " + s.getBaseUrl());
        return s;
    }

    /** README: runs it alone on 127.0.0.1:port (argument, default 3011); the SDK finds it by loginapi.host. */
    public static void main(String[] args) throws IOException, InterruptedException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 3011);
        Thread.currentThread().join();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    /** The last SMS code sent to mobile, or null. */
    public String lastSmsCode(String mobile) {
        return mLastSms.get(mobile);
    }

    private static void log(String message) {
        System.out.println("[passport-stub] " + message);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = split(ex.getRequestURI().getRawQuery(), true);
        String reply;
        String type = "text/plain; charset=utf-8";
        int status = 200;
        try {
            Map<String, String> p = params(q);
            switch (path) {
                case "/services/initMobApp":
                    reply = init(q);
                    break;
                case "/services/safeUserLoginForMob":
                    reply = userLogin(q.get("id"), p);
                    break;
                case "/services/safeRemoveMobToken":
                    reply = p == null ? "400\nrequest can't be read"
                            : mTokens.remove(p.getOrDefault("token", "")) != null ? "200\nsigned out" : "420\ntoken unknown";
                    break;
                case "/interfaces/mob/checkToken.do":
                    reply = p == null ? json(400, "request can't be read")
                            : mTokens.containsKey(p.getOrDefault("token", "")) ? json(201, "token valid") : json(420, "token unknown");
                    break;
                case "/interfaces/mob/setMobPass.do":
                    reply = setPassword(p);
                    break;
                case "/interfaces/mob/fastRegMobAccountStep1.do":
                    reply = smsCode(p);
                    break;
                case "/interfaces/mob/fastRegMobAccountStep2.do":
                    reply = smsLogin(q.get("id"), p);
                    break;
                case "/reg/regClient.jsp":
                    reply = register(q);
                    type = "text/html; charset=utf-8";
                    break;
                default:
                    status = 404;
                    reply = "no such page";
            }
        } catch (RuntimeException e) {
            status = 500;
            reply = String.valueOf(e);
        }
        byte[] data = reply.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
        log("GET " + path + " -> " + status + " " + reply.split("\n")[0]);
    }

    private String init(Map<String, String> q) {
        if (q.getOrDefault("product", "").isEmpty()) {
            return "400\nproduct missing";
        }
        String id = hex(8);
        String key = hex(16);
        mKeys.put(id, key);
        return "201\ninit ok\n\nid=" + id + "&key=" + key + "&sign=" + md5(id + key);
    }

    private String userLogin(String id, Map<String, String> p) {
        if (p == null) {
            return "400\nrequest can't be read";
        }
        String account = account(p.getOrDefault("username", ""));
        if (account == null) {
            return "460\nno such account";
        }
        if (mPasswords.get(account).isEmpty() || !mPasswords.get(account).equalsIgnoreCase(p.get("password"))) {
            return "412\nwrong password";
        }
        return "201\nlogin ok\n\nparams=" + aes(Cipher.ENCRYPT_MODE, mKeys.get(id), "token=" + token(account));
    }

    private String setPassword(Map<String, String> p) {
        String account = p == null ? null : mTokens.get(p.getOrDefault("token", ""));
        if (account == null) {
            return p == null ? json(400, "request can't be read") : json(420, "token unknown");
        }
        if (p.getOrDefault("pass", "").isEmpty()) {
            return json(400, "password missing");
        }
        mPasswords.put(account, p.get("pass"));
        return json(201, "password set");
    }

    private String smsCode(Map<String, String> p) {
        String mobile = p == null ? "" : p.getOrDefault("mobile", "");
        if (!MOBILE.matcher(mobile).matches()) {
            return json(400, "mobile number can't be read");
        }
        String code = String.format("%06d", mRandom.nextInt(1000000));
        String appsid = hex(8);
        mSms.put(appsid, new String[] {mobile, code});
        mLastSms.put(mobile, code);
        log("SMS code for " + mobile + ": " + code);
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("result", 201);
        reply.put("msg", "code sent");
        reply.put("appsid", appsid);
        return new Gson().toJson(reply);
    }

    private String smsLogin(String id, Map<String, String> p) {
        String[] sent = p == null ? null : mSms.get(p.getOrDefault("appsid", ""));
        if (sent == null || !sent[0].equals(p.get("mobile"))) {
            return json(400, "no code was sent for this request");
        }
        if (!sent[1].equals(p.get("smscode"))) {
            return json(412, "wrong SMS code");
        }
        mSms.remove(p.get("appsid"));
        mPasswords.putIfAbsent(sent[0], "");
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("result", 201);
        reply.put("msg", "login ok");
        reply.put("params", aes(Cipher.ENCRYPT_MODE, mKeys.get(id), "token=" + token(sent[0])));
        return new Gson().toJson(reply);
    }

    /** The register page: a form for an address and a password; its submit comes back here. */
    private String register(Map<String, String> q) {
        String user = q.getOrDefault("username", "");
        String pass = q.getOrDefault("password", "");
        String note = "";
        if (!user.isEmpty()) {
            if (!user.matches("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+") || pass.length() < 6) {
                note = "<p>An e-mail address and a password of 6 or more characters, please.</p>";
            } else if (mPasswords.putIfAbsent(user, md5(pass)) != null) {
                note = "<p>That address has an account already.</p>";
            } else {
                return "<html><body><p>Account " + user + " made: sign in with it.</p></body></html>";
            }
        }
        return "<html><body>" + note + "<form action=\"/reg/regClient.jsp\">"
                + "<input name=\"username\" placeholder=\"e-mail\"><input name=\"password\" type=\"password\">"
                + "<input type=\"submit\" value=\"Register\"></form></body></html>";
    }

    /** The account a sign-in name stands for: itself, or the mobile account whose number it holds. */
    private String account(String username) {
        if (mPasswords.containsKey(username)) {
            return username;
        }
        Matcher m = Pattern.compile("(1\\d{10})@").matcher(username);
        return m.find() && mPasswords.containsKey(m.group(1)) ? m.group(1) : null;
    }

    private String token(String account) {
        String token = hex(16);
        mTokens.put(token, account);
        return token;
    }

    /** The decrypted params of a request, or null when its id is unknown or they can't be read. */
    private Map<String, String> params(Map<String, String> q) {
        String key = mKeys.get(q.getOrDefault("id", ""));
        if (key == null || q.get("params") == null) {
            return null;
        }
        try {
            return split(aes(Cipher.DECRYPT_MODE, key, q.get("params")), false);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** k=v pairs split on '&'; values URL-decoded where the sender encoded them. */
    private static Map<String, String> split(String s, boolean decode) {
        Map<String, String> map = new HashMap<>();
        if (s == null) {
            return map;
        }
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                String value = pair.substring(eq + 1);
                map.put(pair.substring(0, eq), decode ? URLDecoder.decode(value, StandardCharsets.UTF_8) : value);
            }
        }
        return map;
    }

    private static String json(int result, String msg) {
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("result", result);
        reply.put("msg", msg);
        return new Gson().toJson(reply);
    }

    /** AES/ECB/PKCS5 with a hex key; the cipher text is hex. */
    private static String aes(int mode, String hexKey, String text) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(mode, new SecretKeySpec(unhex(hexKey), "AES"));
            if (mode == Cipher.ENCRYPT_MODE) {
                return hex(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
            }
            return new String(cipher.doFinal(unhex(text)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static String md5(String s) {
        try {
            return hex(MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private String hex(int randomBytes) {
        byte[] bytes = new byte[randomBytes];
        mRandom.nextBytes(bytes);
        return hex(bytes);
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }

    private static byte[] unhex(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
