/*
 * Stand-in replacement for the app's backend, which can't be had. This file holds the endpoints the
 * client calls (server-api.md §4: users, videos, comments, games, categories, feeds, search, system,
 * usage logs, the video upload with its storage PUT), the served files of §6 and the web sign-in page
 * of §4.1.10, and the game proposal, game styles and activity candidates of the later-version pages,
 * with their lists' requests: users by ids, the top commentators, and removing many favourites at once.
 * Every reply is computed from GVSStubState and the request.
 */
package gvsserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import gvsserver.GVSStubServer.ApiError;
import gvsserver.GVSStubServer.FilePart;
import gvsserver.GVSStubServer.Req;
import gvsserver.GVSStubServer.Resp;
import gvsserver.GVSStubState.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import static gvsserver.GVSStubState.*;

final class GVSStubApi {
    static final String SESSION_COOKIE = "GVSSID";
    /** The passport cookie the web sign-in page sets (§4.1.10). */
    static final String PASSPORT_COOKIE = "NTES_SESS";
    private static final long SMS_TTL = 600, RESET_TTL = 600, UPLOAD_TTL = 3600;

    private interface Handler {
        Object handle(Req r, Matcher m) throws IOException;
    }

    private static final class Route {
        final String method;
        final Pattern pattern;
        final Handler handler;

        Route(String method, String regex, Handler handler) {
            this.method = method;
            this.pattern = Pattern.compile(regex);
            this.handler = handler;
        }
    }

    private final GVSStubState mState;
    private final List<Route> mRoutes = new ArrayList<>();

    GVSStubApi(GVSStubState state) {
        mState = state;
        // users and sign-in (§4.1)
        on("POST", "/s/users/signin", this::signInUrs);
        on("GET", "/s/users/signout", this::signOut);
        on("POST", "/s/users/signin/token", this::signInToken);
        on("POST", "/s/users/signin/(weibo|qq)/token", this::signInThirdParty);
        on("GET", "/s/users/signin/netease/code", this::signInNetease);
        on("GET", "/s/users/(\\d+)", (r, m) -> obj("user", mState.userJson(user(m), view(r))));
        on("GET", "/s/users", this::usersByIds);
        on("GET", "/s/users/topCommentators", this::topCommentators);
        on("PUT", "/s/users/(\\d+)", this::updateUser);
        on("GET", "/s/users/(\\d+)/games", this::userGames);
        on("GET", "/s/users/(\\d+)/videos", this::userVideos);
        on("GET", "/s/users/(\\d+)/followers", (r, m) -> users(r, mState.followersOf(user(m).id)));
        on("GET", "/s/users/(\\d+)/followings", (r, m) -> users(r, byTimeDesc(GVSStubState.relation(mState.mFollows, user(m).id))));
        on("POST", "/s/users/(\\d+)/followers", this::followUser);
        on("DELETE", "/s/users/(\\d+)/followers", this::unfollowUser);
        on("GET", "/s/users/(\\d+)/favorites/videos", this::userFavorites);
        on("POST", "/s/user/signup/mobile/smsVeriCode", (r, m) -> sendSms(r, "signup"));
        on("POST", "/s/user/signup/mobile", this::signUpMobile);
        on("POST", "/s/user/signin/mobile", this::signInMobile);
        on("POST", "/s/user/resetPassword/smsVeriCode", (r, m) -> sendSms(r, "reset"));
        on("POST", "/s/user/resetPassword/smsVeriCode/verify", this::resetVerify);
        on("POST", "/s/user/resetPassword", this::resetPassword);
        on("POST", "/s/user/changePassword", this::changePassword);
        on("GET", "/users/login/netease", (r, m) -> neteasePage(""));
        on("POST", "/users/login/netease", this::neteaseSubmit);
        // videos and comments (§4.2, §4.3); the upload paths come before /s/videos/{id}
        on("GET", "/s/videos", this::videos);
        on("POST", "/s/videos/upload", this::upload);
        on("GET", "/s/videos/upload", this::upload);
        on("DELETE", "/s/videos/upload", this::upload);
        on("PUT", "/storage/([A-Za-z0-9]+)/(\\d+)", this::storagePut);
        on("GET", "/s/videos/share/(\\d+)", this::shareCode);
        on("GET", "/s/videos/(\\d+)", (r, m) -> obj("video", mState.videoJson(video(r, m, true), view(r))));
        on("PUT", "/s/videos/(\\d+)", this::updateVideo);
        on("DELETE", "/s/videos/(\\d+)", this::deleteVideo);
        on("POST", "/s/videos/(\\d+)/(like|favorites)", (r, m) -> mark(r, m, true));
        on("DELETE", "/s/videos/(\\d+)/(like|favorites)", (r, m) -> mark(r, m, false));
        on("POST", "/s/videos/favorites/remove", (r, m) -> removeAll(r, "videoIds", mState.mVideos.keySet(), mState.mFavorites));
        on("POST", "/s/videos/(\\d+)/play", this::play);
        on("GET", "/s/videos/(\\d+)/comments", this::comments);
        on("POST", "/s/v2/videos/(\\d+)/comments", this::postComment);
        on("DELETE", "/s/videos/comments/(\\d+)", this::deleteComment);
        on("POST", "/s/videos/comments/(\\d+)/blame", this::blame);
        // the chat page's blacklist and reports (later-version pages)
        on("POST", "/s/users/(\\d+)/blacklist", (r, m) -> blacklist(r, m, true));
        on("DELETE", "/s/users/(\\d+)/blacklist", (r, m) -> blacklist(r, m, false));
        on("POST", "/s/users/(\\d+)/blame", this::chatBlame);
        // games and categories (§4.4, §4.5)
        on("GET", "/s/games", this::games);
        on("GET", "/s/games/(\\d+)", (r, m) -> obj("game", mState.gameJson(game(m), view(r))));
        on("GET", "/s/games/(\\d+)/videos", this::gameVideos);
        on("GET", "/s/games/(\\d+)/followers", (r, m) -> users(r, byTimeDesc(GVSStubState.relation(mState.mGameFollows, game(m).id))));
        on("GET", "/games/(\\d+)/download", this::gameDownloadPage);
        on("GET", "/s/games/(\\d+)/players", (r, m) -> users(r, mState.playersOf(game(m).id)));
        on("POST", "/s/games/(\\d+)/followers", (r, m) -> followGame(r, m, true));
        on("DELETE", "/s/games/(\\d+)/followers", (r, m) -> followGame(r, m, false));
        on("POST", "/s/games/followers/remove", (r, m) -> removeAll(r, "gameIds", mState.mGames.keySet(), mState.mGameFollows));
        on("GET", "/s/gamecategories", (r, m) -> obj("categories",
                mState.mCategories.values().stream().map(c -> mState.categoryJson(c, view(r))).collect(Collectors.toList())));
        on("GET", "/s/gameStyles", (r, m) -> obj("styles",
                mState.mStyles.values().stream().map(s -> mState.styleJson(s, view(r))).collect(Collectors.toList())));
        // feeds and push (§4.6)
        on("GET", "/s/feeds/count", this::feedCount);
        on("POST", "/s/feeds/count/reset", (r, m) -> {
            mState.mFeedReset.put(requireUser(r).id, now());
            return obj();
        });
        on("GET", "/s/feeds/videos", (r, m) -> obj("videos", videosJson(r, page(feedVideos(requireUser(r).id, 0), r, 20))));
        on("GET", "/s/feeds/notifications", this::feedNotifications);
        on("GET", "/s/feeds/favorites", this::feedFavorites);
        on("POST", "/s/push/token", this::pushToken);
        // search (§4.7)
        on("GET", "/s/search/hot/(videos|games|users)", this::searchHot);
        on("GET", "/s/search/suggestions/(videos|games|users)", this::searchSuggestions);
        on("GET", "/s/search/(videos|games|users)", this::search);
        // system, debug and usage logs (§4.8)
        on("GET", "/s/versions/latest", this::version);
        on("POST", "/s/feedbacks", this::feedback);
        on("GET", "/s/activities/latest", this::activity);
        on("POST", "/s/activities/(\\d+)/candidates", this::candidate);
        on("POST", "/s/gameProposals", this::gameProposal);
        on("GET", "/activities/(\\d+)", this::activityPage);
        on("POST", "/s/debug/message-by-user", (r, m) -> logEvent(r, "debug"));
        on("POST", "/s/app/(initialize|activate|deactivate)", (r, m) -> logEvent(r, m.group(1)));
        on("POST", "/s/app/games/(\\d+)/install", (r, m) -> logEvent(r, "install"));
        on("POST", "/s/app/videos/(\\d+)/share", (r, m) -> logEvent(r, "share"));
        on("POST", "/s/app/pages/(videos|games|users)/(\\d+)/visit", (r, m) -> logEvent(r, "visit"));
        // served files (§6)
        on("GET", "/(images|media)/([A-Za-z0-9_.-]+)", this::dataFile);
        on("GET", "/files/([A-Za-z0-9_.-]+)", (r, m) -> {
            Blob b = mState.mFiles.get(m.group(1));
            if (b == null) {
                throw err(40401, "no such file");
            }
            return GVSStubServer.bytes(r, b.data, b.type);
        });
    }

    private void on(String method, String regex, Handler handler) {
        mRoutes.add(new Route(method, regex, handler));
    }

    Object dispatch(Req r) throws IOException {
        String path = r.path.length() > 1 && r.path.endsWith("/") ? r.path.substring(0, r.path.length() - 1) : r.path;
        String method = "HEAD".equals(r.method) ? "GET" : r.method;
        for (Route route : mRoutes) {
            Matcher m = route.pattern.matcher(path);
            if (route.method.equals(method) && m.matches()) {
                synchronized (mState) {
                    return route.handler.handle(r, m);
                }
            }
        }
        throw err(40401, "no route for " + r.method + " " + r.path);
    }

    // ---- helpers ----

    static ApiError err(int errno, String message) {
        return new ApiError(errno, message);
    }

    /** limit/offset paging (§1.4): never more than limit items. */
    static <T> List<T> page(List<T> all, Req r, int defLimit) {
        int limit = Math.max(0, r.i("limit", defLimit));
        int offset = Math.max(0, r.i("offset", 0));
        return offset >= all.size() ? new ArrayList<>() : new ArrayList<>(all.subList(offset, Math.min(all.size(), offset + limit)));
    }

    static List<Integer> byTimeDesc(Map<Integer, Long> rel) {
        return rel.entrySet().stream().sorted((a, b) -> Long.compare(b.getValue(), a.getValue()))
                .map(Map.Entry::getKey).collect(Collectors.toList());
    }

    private static String required(Req r, String key) {
        String v = r.p(key);
        if (v == null || v.trim().isEmpty()) {
            throw err(40001, "missing " + key);
        }
        return v.trim();
    }

    /**
     * The session of the GVSSID cookie, else the one bound to the passport cookie: after the web
     * sign-in the client sends the passport page's cookies in place of its cookie store's (§1.2).
     */
    private Session session(Req r) {
        String sid = r.cookies.get(SESSION_COOKIE);
        Session s = sid == null ? null : mState.mSessions.get(sid);
        String passport = r.cookies.get(PASSPORT_COOKIE);
        return s != null || passport == null ? s : mState.mSessions.get(PASSPORT_COOKIE + "=" + passport);
    }

    private int viewer(Req r) {
        Session s = session(r);
        return s == null ? 0 : s.userId;
    }

    private View view(Req r) {
        return new View(r.base, viewer(r));
    }

    private User requireUser(Req r) {
        User u = mState.mUsers.get(viewer(r));
        if (u == null) {
            throw err(40101, "not signed in");
        }
        return u;
    }

    private Session openSession(Req r) {
        String sid = mState.randomId(32);
        Session s = new Session();
        mState.mSessions.put(sid, s);
        r.cookies.put(SESSION_COOKIE, sid);
        r.setCookies.add(SESSION_COOKIE + "=" + sid + "; Path=/");
        return s;
    }

    /**
     * The reply of every sign-in: {ts, token, user}, with a fresh session cookie. A passport cookie
     * that the web sign-in page set, sent along, stands for this session too.
     */
    private Map<String, Object> signedIn(Req r, User u) {
        Session s = openSession(r);
        s.userId = u.id;
        String passport = r.cookies.get(PASSPORT_COOKIE);
        if (passport != null && mState.mPassports.contains(passport)) {
            mState.mSessions.put(PASSPORT_COOKIE + "=" + passport, s);
        }
        GVSStubServer.log("user " + u.id + " signed in");
        return obj("ts", now(), "token", u.token, "user", mState.userJson(u, new View(r.base, u.id)));
    }

    private User user(Matcher m) {
        User u = mState.mUsers.get(Integer.parseInt(m.group(1)));
        if (u == null) {
            throw err(40401, "no such user");
        }
        return u;
    }

    private Game game(Matcher m) {
        Game g = mState.mGames.get(Integer.parseInt(m.group(1)));
        if (g == null) {
            throw err(40401, "no such game");
        }
        return g;
    }

    /** A video the viewer may see: NORMAL, or any state but uploading for its owner (deleted only if allowed). */
    private Video video(Req r, Matcher m, boolean allowDeleted) {
        Video v = mState.mVideos.get(Integer.parseInt(m.group(1)));
        int viewer = viewer(r);
        if (v == null || v.status == UPLOADING || (v.status != NORMAL && v.userId != viewer)
                || (v.status == DELETED && !allowDeleted)) {
            throw err(40401, "no such video");
        }
        return v;
    }

    private Map<String, Object> users(Req r, List<Integer> ids) {
        View v = view(r);
        return obj("users", page(ids, r, 20).stream().map(id -> mState.userJson(mState.mUsers.get(id), v))
                .collect(Collectors.toList()));
    }

    private List<Map<String, Object>> videosJson(Req r, List<Video> videos) {
        View v = view(r);
        return videos.stream().map(x -> mState.videoJson(x, v)).collect(Collectors.toList());
    }

    private List<Video> normalVideos(Predicate<Video> filter, Comparator<Video> order) {
        return mState.normalVideos().stream().filter(filter).sorted(order).collect(Collectors.toList());
    }

    private static final Comparator<Video> NEWEST = (a, b) -> a.publishTime != b.publishTime
            ? Long.compare(b.publishTime, a.publishTime) : Integer.compare(b.id, a.id);

    private Comparator<Video> hottest() {
        Map<Integer, Double> score = new LinkedHashMap<>();
        mState.mVideos.values().forEach(v -> score.put(v.id, mState.hotScore(v)));
        return (a, b) -> !score.get(a.id).equals(score.get(b.id))
                ? Double.compare(score.get(b.id), score.get(a.id)) : Integer.compare(b.id, a.id);
    }

    private static String contentType(String name) {
        String n = name.toLowerCase();
        return n.endsWith(".png") ? "image/png" : n.endsWith(".jpg") || n.endsWith(".jpeg") ? "image/jpeg"
                : n.endsWith(".mp4") ? "video/mp4" : "application/octet-stream";
    }

    private static Resp html(int status, String body) {
        return new Resp(status, "text/html; charset=utf-8", ("<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width\"></head><body>" + body + "</body></html>")
                .getBytes(StandardCharsets.UTF_8));
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ---- users and sign-in ----

    private User findOrCreate(String extKey, String nickname) {
        for (User u : mState.mUsers.values()) {
            if (extKey.equals(u.extKey)) {
                return u;
            }
        }
        return mState.newUser(nickname, extKey);
    }

    private Object signInUrs(Req r, Matcher m) {
        String ursId = required(r, "ursId");
        // The URS token only has to be present. Its value is never checked, whereas a real account
        // service would verify the token before signing the user in.
        required(r, "ursToken");
        return signedIn(r, findOrCreate("urs:" + ursId, ursId.split("@")[0]));
    }

    private Object signOut(Req r, Matcher m) {
        Session s = session(r);
        if (s != null && mState.mSessions.values().removeIf(x -> x == s)) {
            r.setCookies.add(SESSION_COOKIE + "=deleted; Path=/; Expires=Thu, 01 Jan 1970 00:00:00 GMT");
        }
        return obj();
    }

    private Object signInToken(Req r, Matcher m) {
        User u = mState.mUsers.get(r.i("userId", 0));
        // Never 40101 here: the client answers 40101 with this very call (§1.3).
        if (u == null || !u.token.equals(r.p("token"))) {
            throw err(40102, "bad sign-in token");
        }
        return signedIn(r, u);
    }

    /**
     * Stand-in for the Weibo/QQ services: the token must decrypt with the app's platform key (the
     * client's GVSEncrypter: AES/ECB/PKCS5Padding, hex); the access token inside can't be checked
     * with the platform offline, so the uid is the identity.
     */
    private Object signInThirdParty(Req r, Matcher m) {
        String uid = required(r, "uid");
        String token = required(r, "token");
        String platform = m.group(1);
        try {
            String key = mState.mPlatformKeys.get(platform).getAsString();
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            // the Weibo AppSecret is hex, the QQ AppKey is taken as text
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec("weibo".equals(platform)
                    ? HexFormat.of().parseHex(key) : key.getBytes(StandardCharsets.ISO_8859_1), "AES"));
            if (cipher.doFinal(HexFormat.of().parseHex(token)).length == 0) {
                throw new IllegalArgumentException("empty access token");
            }
        } catch (Exception e) {
            throw err(40102, "token not made with the app's " + platform + " key: " + e);
        }
        String tail = uid.length() > 4 ? uid.substring(uid.length() - 4) : uid;
        return signedIn(r, findOrCreate(platform + ":" + uid, ("qq".equals(platform) ? "QQ用户" : "微博用户") + tail));
    }

    /** The web sign-in stand-in (§4.1.10): a plain form; the submit sets a cookie and redirects to the code URL. */
    private Resp neteasePage(String message) {
        return html(200, "<h3>帐号登录</h3><p style=\"color:red\">" + escape(message) + "</p>"
                + "<form method=\"post\" action=\"/users/login/netease\">"
                + "<p><input name=\"account\" placeholder=\"帐号 (邮箱)\"></p>"
                + "<p><input name=\"password\" type=\"password\" placeholder=\"密码\"></p>"
                + "<p><button type=\"submit\">登录</button></p></form>");
    }

    private Object neteaseSubmit(Req r, Matcher m) {
        String account = r.p("account", "").trim();
        // Any non-empty account with any non-empty password signs in here, because the password is
        // never compared with a stored one. A real web sign-in would reject a wrong password.
        if (account.isEmpty() || r.p("password", "").isEmpty()) {
            return neteasePage("请输入帐号和密码");
        }
        String code = mState.randomId(20);
        mState.mNeteaseCodes.put(code, account);
        String passport = mState.randomId(16);
        mState.mPassports.add(passport);
        r.setCookies.add(PASSPORT_COOKIE + "=" + passport + "; Path=/");
        Resp resp = new Resp(302, "text/plain", null);
        resp.headers.put("Location", r.base + "/s/users/signin/netease/code?code=" + code);
        return resp;
    }

    private Object signInNetease(Req r, Matcher m) {
        String account = mState.mNeteaseCodes.remove(r.p("code", ""));
        if (account == null) {
            throw err(40102, "bad or used code");
        }
        return signedIn(r, findOrCreate("netease:" + account, account.split("@")[0]));
    }

    private Object updateUser(Req r, Matcher m) {
        User me = requireUser(r);
        User u = user(m);
        if (u.id != me.id) {
            throw err(40301, "not your profile");
        }
        String nickname = r.p("nickname");
        if (nickname != null && !nickname.trim().isEmpty()) {
            u.nickname = nickname.trim();
            u.status = 1;
        }
        if (r.p("description") != null) {
            u.description = r.p("description");
        }
        FilePart avatar = r.files.get("avatar");
        if (avatar != null && avatar.data.length > 0) {
            String name = "avatar-" + u.id + "-" + mState.randomId(8) + ".jpg";
            mState.mFiles.put(name, new Blob(avatar.data, avatar.type));
            u.avatar = "/files/" + name;
        }
        return obj("user", mState.userJson(u, view(r)));
    }

    private Object userGames(Req r, Matcher m) {
        int uid = user(m).id;
        List<Game> games = mState.mGames.values().stream()
                .filter(g -> GVSStubState.relation(mState.mGameFollows, g.id).containsKey(uid))
                .sorted((a, b) -> Long.compare(mState.mGameFollows.get(b.id).get(uid), mState.mGameFollows.get(a.id).get(uid)))
                .collect(Collectors.toList());
        View v = view(r);
        return obj("games", page(games, r, 20).stream().map(g -> mState.gameJson(g, v)).collect(Collectors.toList()));
    }

    private Object userVideos(Req r, Matcher m) {
        User u = user(m);
        boolean owner = viewer(r) == u.id;
        List<Video> list = mState.mVideos.values().stream()
                .filter(v -> v.userId == u.id && (v.status == NORMAL || owner && v.status != DELETED && v.status != UPLOADING))
                .sorted(NEWEST).collect(Collectors.toList());
        return obj("videos", videosJson(r, page(list, r, 15)));
    }

    private Object userFavorites(Req r, Matcher m) {
        int uid = user(m).id;
        List<Video> list = mState.normalVideos().stream()
                .filter(v -> GVSStubState.relation(mState.mFavorites, v.id).containsKey(uid))
                .sorted((a, b) -> Long.compare(mState.mFavorites.get(b.id).get(uid), mState.mFavorites.get(a.id).get(uid)))
                .collect(Collectors.toList());
        return obj("videos", videosJson(r, page(list, r, 20)));
    }

    /** A JSON list of ids, e.g. userIds=[3,5]. */
    private static List<Integer> ids(Req r, String key) {
        try {
            return Arrays.stream(new com.google.gson.Gson().fromJson(required(r, key), int[].class)).boxed()
                    .collect(Collectors.toList());
        } catch (RuntimeException e) {
            throw err(40001, "bad " + key);
        }
    }

    /** The users of the ids asked for, in that order; unknown ids are left out. */
    private Object usersByIds(Req r, Matcher m) {
        View v = view(r);
        return obj("users", ids(r, "userIds").stream().map(mState.mUsers::get).filter(Objects::nonNull)
                .map(u -> mState.userJson(u, v)).collect(Collectors.toList()));
    }

    /** The users with the most comments (deleted ones don't count), the most first, then by id. */
    private Object topCommentators(Req r, Matcher m) {
        Map<Integer, Long> counts = mState.mComments.values().stream().filter(c -> !c.deleted)
                .collect(Collectors.groupingBy(c -> c.userId, Collectors.counting()));
        return users(r, counts.keySet().stream().filter(mState.mUsers::containsKey)
                .sorted((a, b) -> !counts.get(a).equals(counts.get(b)) ? Long.compare(counts.get(b), counts.get(a))
                        : Integer.compare(a, b))
                .collect(Collectors.toList()));
    }

    /**
     * Takes the signed-in user off the relation (favourites, game follows) of each of the objects
     * listed under key: all of them, or none if one is unknown.
     */
    private Object removeAll(Req r, String key, Set<Integer> known, Map<Integer, Map<Integer, Long>> relation) {
        User me = requireUser(r);
        List<Integer> ids = ids(r, key);
        for (int id : ids) {
            if (!known.contains(id)) {
                throw err(40401, "no such id " + id);
            }
        }
        ids.forEach(id -> GVSStubState.relation(relation, id).remove(me.id));
        return obj();
    }

    private Object followUser(Req r, Matcher m) {
        User me = requireUser(r);
        User target = user(m);
        if (me.id == target.id) {
            throw err(40001, "can't follow yourself");
        }
        mState.follow(me.id, target.id, now());
        return obj();
    }

    private Object unfollowUser(Req r, Matcher m) {
        GVSStubState.relation(mState.mFollows, requireUser(r).id).remove(user(m).id);
        return obj();
    }

    // ---- mobile accounts and SMS codes ----

    private User byMobile(String mobile) {
        return mState.mUsers.values().stream().filter(u -> mobile.equals(u.mobile)).findFirst().orElse(null);
    }

    private Object sendSms(Req r, String purpose) {
        String mobile = required(r, "mobile");
        boolean registered = byMobile(mobile) != null;
        if ("signup".equals(purpose) && registered) {
            throw err(40901, "mobile already registered");
        }
        if ("reset".equals(purpose) && !registered) {
            throw err(40401, "mobile not registered");
        }
        SmsCode c = new SmsCode();
        c.code = String.format("%06d", mState.mRandom.nextInt(1000000));
        c.expires = now() + SMS_TTL;
        mState.mSmsCodes.put(mobile + "|" + purpose, c);
        mState.mLastSms.put(mobile, c.code);
        // The code is only kept in state and written to the server log. No text message is sent to
        // the phone, as a real SMS service would do.
        GVSStubServer.log("SMS code for " + mobile + " (" + purpose + "): " + c.code);
        return obj();
    }

    private void checkSms(String mobile, String purpose, String code) {
        SmsCode c = mState.mSmsCodes.get(mobile + "|" + purpose);
        if (c == null || c.expires < now() || !c.code.equals(code == null ? null : code.trim())) {
            throw err(40103, "wrong or expired SMS code");
        }
        mState.mSmsCodes.remove(mobile + "|" + purpose);
    }

    private Object signUpMobile(Req r, Matcher m) {
        String mobile = required(r, "mobile");
        String password = required(r, "password");
        if (byMobile(mobile) != null) {
            throw err(40901, "mobile already registered");
        }
        checkSms(mobile, "signup", r.p("smsVeriCode"));
        User u = mState.newUser("用户" + (mobile.length() > 4 ? mobile.substring(mobile.length() - 4) : mobile), null);
        u.mobile = mobile;
        u.password = password.toUpperCase();
        return signedIn(r, u);
    }

    private Object signInMobile(Req r, Matcher m) {
        User u = byMobile(required(r, "mobile"));
        if (u == null || u.password == null || !u.password.equalsIgnoreCase(required(r, "password"))) {
            throw err(40102, "wrong mobile or password");
        }
        return signedIn(r, u);
    }

    private Object resetVerify(Req r, Matcher m) {
        String mobile = required(r, "mobile");
        checkSms(mobile, "reset", r.p("smsVeriCode"));
        Session s = session(r);
        if (s == null) {
            s = openSession(r);
        }
        s.resetMobile = mobile;
        s.resetUntil = now() + RESET_TTL;
        return obj();
    }

    private Object resetPassword(Req r, Matcher m) {
        String password = required(r, "password");
        Session s = session(r);
        User u = s == null || s.resetMobile == null || s.resetUntil < now() ? null : byMobile(s.resetMobile);
        if (u == null) {
            throw err(40102, "verify the SMS code first");
        }
        u.password = password.toUpperCase();
        s.resetMobile = null;
        return obj();
    }

    private Object changePassword(Req r, Matcher m) {
        User u = requireUser(r);
        String newPassword = required(r, "newPassword");
        if (u.password == null || !u.password.equalsIgnoreCase(r.p("oldPassword", ""))) {
            throw err(40102, "wrong old password");
        }
        u.password = newPassword.toUpperCase();
        return obj();
    }

    // ---- videos ----

    /** categoryId and styleId (the Up tab's channels): absent or 0 is every category or style. */
    private Object videos(Req r, Matcher m) {
        Comparator<Video> order = r.i("listType", 3) == 1 ? hottest() : NEWEST;
        int categoryId = r.i("categoryId", 0);
        int styleId = r.i("styleId", 0);
        Style style = mState.mStyles.get(styleId);
        return obj("videos", videosJson(r, page(normalVideos(v -> (categoryId == 0 || mState.mGames.get(v.gameId).categoryId == categoryId)
                && (styleId == 0 || style != null && mState.inStyle(style, v.gameId)), order), r, 15)));
    }

    private Video ownVideo(Req r, Matcher m) {
        User me = requireUser(r);
        Video v = video(r, m, false);
        if (v.userId != me.id) {
            throw err(40301, "not your video");
        }
        return v;
    }

    private Object updateVideo(Req r, Matcher m) {
        Video v = ownVideo(r, m);
        int gameId = r.i("gameId", v.gameId);
        if (!mState.mGames.containsKey(gameId)) {
            throw err(40001, "no such game");
        }
        v.title = r.p("title", v.title);
        v.gameId = gameId;
        v.gameName = gameId == OTHER_GAME ? r.p("gameName") : null;
        v.reasons.clear();
        v.status = mState.mAutoApprove ? NORMAL : REVIEWING;
        return obj();
    }

    private Object deleteVideo(Req r, Matcher m) {
        ownVideo(r, m).status = DELETED;
        return obj();
    }

    /** like / favorites and their undo; idempotent. */
    private Object mark(Req r, Matcher m, boolean on) {
        User me = requireUser(r);
        Video v = video(r, m, false);
        Map<Integer, Long> rel = GVSStubState.relation("like".equals(m.group(2)) ? mState.mLikes : mState.mFavorites, v.id);
        if (!on) {
            rel.remove(me.id);
        } else if (!rel.containsKey(me.id)) {
            rel.put(me.id, now());
        }
        return obj();
    }

    private Object play(Req r, Matcher m) {
        Video v = video(r, m, false);
        v.playCount++;
        return logEvent(r, "play");
    }

    private Object shareCode(Req r, Matcher m) {
        Video v = video(r, m, false);
        if (v.shareCode == null) {
            v.shareCode = mState.randomId(10);
        }
        return obj("code", v.shareCode);
    }

    // ---- comments ----

    private Object comments(Req r, Matcher m) {
        Video v = video(r, m, false);
        View view = view(r);
        List<Comment> list = mState.mComments.values().stream().filter(c -> c.videoId == v.id && !c.deleted)
                .sorted((a, b) -> a.ts != b.ts ? Long.compare(b.ts, a.ts) : Integer.compare(b.id, a.id))
                .collect(Collectors.toList());
        return obj("comments", page(list, r, 20).stream().map(c -> mState.commentJson(c, view)).collect(Collectors.toList()));
    }

    private Object postComment(Req r, Matcher m) {
        User me = requireUser(r);
        Video v = video(r, m, false);
        String content = r.p("content");
        FilePart image = r.files.get("image");
        boolean hasImage = image != null && image.data.length > 0;
        if ((content == null || content.isEmpty()) && !hasImage) {
            throw err(40001, "empty comment");
        }
        Comment c = new Comment();
        c.id = mState.nextId();
        c.videoId = v.id;
        c.userId = me.id;
        c.content = content == null || content.isEmpty() ? null : content;
        c.ts = now();
        int ref = r.i("refCommentId", 0);
        if (ref > 0) {
            Comment rc = mState.mComments.get(ref);
            if (rc == null || rc.deleted || rc.videoId != v.id) {
                throw err(40001, "bad refCommentId");
            }
            c.refCommentId = ref;
        }
        if (hasImage) {
            String name = "comment-" + c.id + ".jpg";
            mState.mFiles.put(name, new Blob(image.data, image.type));
            c.image = "/files/" + name;
        }
        mState.addComment(c);
        return obj("comment", mState.commentJson(c, view(r)));
    }

    private Comment comment(Matcher m) {
        Comment c = mState.mComments.get(Integer.parseInt(m.group(1)));
        if (c == null || c.deleted) {
            throw err(40401, "no such comment");
        }
        return c;
    }

    private Object deleteComment(Req r, Matcher m) {
        User me = requireUser(r);
        Comment c = comment(m);
        if (c.userId != me.id && mState.mVideos.get(c.videoId).userId != me.id) {
            throw err(40301, "not your comment");
        }
        c.deleted = true;
        return obj();
    }

    private Object blame(Req r, Matcher m) {
        User me = requireUser(r);
        Comment c = comment(m);
        int type = r.i("blameType", 0);
        if (type < 1) {
            throw err(40001, "bad blameType");
        }
        mState.mBlames.put(me.id + ":" + c.id, type);
        return obj();
    }

    // ---- chat ----

    private Object blacklist(Req r, Matcher m, boolean on) {
        User me = requireUser(r);
        User other = user(m);
        if (other.id == me.id) {
            throw err(40001, "can't block yourself");
        }
        Map<Integer, Long> blocked = GVSStubState.relation(mState.mBlacklists, me.id);
        if (!on) {
            blocked.remove(other.id);
        } else if (!blocked.containsKey(other.id)) {
            blocked.put(other.id, now());
        }
        return obj();
    }

    /** A report of chat messages with the user: blameType from 1, messages a JSON list of them. */
    private Object chatBlame(Req r, Matcher m) {
        User me = requireUser(r);
        User other = user(m);
        int type = r.i("blameType", 0);
        if (type < 1) {
            throw err(40001, "bad blameType");
        }
        List<?> messages;
        try {
            messages = new com.google.gson.Gson().fromJson(required(r, "messages"), List.class);
        } catch (RuntimeException e) {
            throw err(40001, "bad messages");
        }
        if (messages == null || messages.isEmpty()) {
            throw err(40001, "no messages");
        }
        mState.mChatBlames.add(obj("reporterId", me.id, "userId", other.id, "blameType", type,
                "messages", messages, "ts", now()));
        return obj();
    }

    // ---- games ----

    private Object games(Req r, Matcher m) {
        int listType = r.i("listType", 4);
        int categoryId = r.i("categoryId", 0);
        Comparator<Game> order = Comparator.comparingInt(g -> g.id);
        if (listType == 2) {
            Map<Integer, Integer> score = new LinkedHashMap<>();
            mState.mGames.values().forEach(g -> score.put(g.id, GVSStubState.relation(mState.mGameFollows, g.id).size()
                    + (int) mState.normalVideos().stream().filter(v -> v.gameId == g.id).count()));
            order = Comparator.<Game>comparingInt(g -> -score.get(g.id)).thenComparingInt(g -> g.id);
        } else if (listType == 3) {
            order = Comparator.<Game>comparingLong(g -> -g.createdAt).thenComparingInt(g -> -g.id);
        }
        List<Game> list = mState.mGames.values().stream()
                .filter(g -> mState.listedGame(g) && (categoryId == 0 || g.categoryId == categoryId))
                .sorted(order).collect(Collectors.toList());
        View v = view(r);
        return obj("games", page(list, r, 20).stream().map(g -> mState.gameJson(g, v)).collect(Collectors.toList()));
    }

    /** listType here is the 0-based index of the filter dialog: 0 hot, anything else newest. */
    private Object gameVideos(Req r, Matcher m) {
        int gameId = game(m).id;
        Comparator<Video> order = r.i("listType", 0) == 0 ? hottest() : NEWEST;
        return obj("videos", videosJson(r, page(normalVideos(v -> v.gameId == gameId, order), r, 15)));
    }

    /** The page a game's androidLink opens in the browser: the game, as its maker's site would show it. */
    private Object gameDownloadPage(Req r, Matcher m) {
        Game g = game(m);
        return html(200, "<h3>" + escape(g.name) + "</h3><img src=\"" + GVSStubState.url(r.base, g.logo)
                + "\"><p>" + escape(g.description) + "</p>");
    }

    private Object followGame(Req r, Matcher m, boolean on) {
        User me = requireUser(r);
        Map<Integer, Long> rel = GVSStubState.relation(mState.mGameFollows, game(m).id);
        if (!on) {
            rel.remove(me.id);
        } else if (!rel.containsKey(me.id)) {
            rel.put(me.id, now());
        }
        return obj();
    }

    // ---- feeds ----

    private List<Video> feedVideos(int uid, long since) {
        Map<Integer, Long> following = GVSStubState.relation(mState.mFollows, uid);
        return normalVideos(v -> following.containsKey(v.userId) && v.publishTime > since, NEWEST);
    }

    private List<Map<String, Object>> notices(int uid, long since, View view) {
        List<Map<String, Object>> list = new ArrayList<>();
        mState.mNotices.stream().filter(n -> n.toUserId == uid && n.ts > since)
                .sorted((a, b) -> a.ts != b.ts ? Long.compare(b.ts, a.ts) : Integer.compare(b.id, a.id))
                .map(n -> mState.noticeJson(n, view)).filter(Objects::nonNull).forEach(list::add);
        return list;
    }

    /** Likes by others on the user's videos, newest first, as the flat items of §4.6.5. */
    private List<Map<String, Object>> likesOnMine(int uid, long since, View view) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Video v : mState.normalVideos()) {
            if (v.userId != uid) {
                continue;
            }
            GVSStubState.relation(mState.mLikes, v.id).forEach((liker, ts) -> {
                User u = mState.mUsers.get(liker);
                if (liker != uid && ts > since) {
                    list.add(obj("id", v.id + "_" + liker, "userId", liker, "nickname", u.nickname,
                            "avatarUrl", GVSStubState.url(view.base, u.avatar), "videoId", v.id, "title", v.title,
                            "previews", mState.previewsJson(v, view), "ts", ts));
                }
            });
        }
        list.sort((a, b) -> Long.compare((Long) b.get("ts"), (Long) a.get("ts")));
        return list;
    }

    private Object feedCount(Req r, Matcher m) {
        User me = requireUser(r);
        long since = mState.mFeedReset.getOrDefault(me.id, 0L);
        View v = view(r);
        return obj("videoCount", feedVideos(me.id, since).size(), "notificationCount", notices(me.id, since, v).size(),
                "favoriteCount", likesOnMine(me.id, since, v).size());
    }

    private Object feedNotifications(Req r, Matcher m) {
        return obj("notifications", page(notices(requireUser(r).id, 0, view(r)), r, 20));
    }

    private Object feedFavorites(Req r, Matcher m) {
        return obj("favorites", page(likesOnMine(requireUser(r).id, 0, view(r)), r, 20));
    }

    private Object pushToken(Req r, Matcher m) {
        String device = r.p("deviceId", r.header("x-a3-deviceId"));
        if (device == null || device.isEmpty()) {
            throw err(40001, "missing deviceId");
        }
        mState.mPushTokens.put(device, obj("token", r.p("token", ""), "userId", r.i("userId", 0), "os", r.i("os", 1)));
        return obj();
    }

    // ---- search ----

    private List<String> candidates(String type) {
        switch (type) {
            case "videos":
                return mState.normalVideos().stream().map(v -> v.title).collect(Collectors.toList());
            case "games":
                return mState.mGames.values().stream().filter(mState::listedGame).map(g -> g.name).collect(Collectors.toList());
            default:
                return mState.mUsers.values().stream().map(u -> u.nickname).collect(Collectors.toList());
        }
    }

    private Object searchHot(Req r, Matcher m) {
        List<Map<String, Object>> words = mState.mSearchCounts.getOrDefault(m.group(1), Map.of()).entrySet().stream()
                .sorted((a, b) -> !a.getValue().equals(b.getValue()) ? b.getValue() - a.getValue() : a.getKey().compareTo(b.getKey()))
                .limit(10).map(e -> obj("text", e.getKey())).collect(Collectors.toList());
        return obj("words", words);
    }

    private Object searchSuggestions(Req r, Matcher m) {
        String q = r.p("q", "").trim().toLowerCase();
        List<String> all = candidates(m.group(1)).stream().filter(s -> !q.isEmpty() && s.toLowerCase().contains(q))
                .distinct().collect(Collectors.toList());
        List<Map<String, Object>> out = new ArrayList<>();
        all.stream().filter(s -> s.toLowerCase().startsWith(q)).forEach(s -> out.add(obj("text", s)));
        all.stream().filter(s -> !s.toLowerCase().startsWith(q)).forEach(s -> out.add(obj("text", s)));
        return obj("suggestions", out.subList(0, Math.min(out.size(), Math.max(0, r.i("limit", 20)))));
    }

    private Object search(Req r, Matcher m) {
        String type = m.group(1);
        String q = r.p("q", "").trim();
        if (!q.isEmpty()) {
            mState.mSearchCounts.computeIfAbsent(type, k -> new LinkedHashMap<>()).merge(q, 1, Integer::sum);
        }
        String lq = q.toLowerCase();
        Predicate<String> match = s -> !lq.isEmpty() && s != null && s.toLowerCase().contains(lq);
        View v = view(r);
        if ("videos".equals(type)) {
            return obj("videos", videosJson(r, page(normalVideos(x -> match.test(x.title) || match.test(x.description), NEWEST), r, 15)));
        } else if ("games".equals(type)) {
            List<Game> games = mState.mGames.values().stream().filter(g -> mState.listedGame(g) && match.test(g.name))
                    .collect(Collectors.toList());
            return obj("games", page(games, r, 20).stream().map(g -> mState.gameJson(g, v)).collect(Collectors.toList()));
        }
        return users(r, mState.mUsers.values().stream().filter(u -> match.test(u.nickname)).map(u -> u.id)
                .collect(Collectors.toList()));
    }

    // ---- system ----

    private static int[] versionParts(String version) {
        String[] s = version.trim().split("\\.");
        int[] out = new int[s.length];
        for (int i = 0; i < s.length; i++) {
            try {
                out[i] = Integer.parseInt(s[i].replaceAll("\\D", ""));
            } catch (NumberFormatException e) {
                out[i] = 0;
            }
        }
        return out;
    }

    private Object version(Req r, Matcher m) {
        JsonObject cfg = mState.mVersion;
        String latest = cfg.get("latest").getAsString();
        int[] a = versionParts(latest), b = versionParts(r.p("version", r.header("x-a3-version") == null ? "0" : r.header("x-a3-version")));
        int cmp = 0;
        for (int i = 0; i < Math.max(a.length, b.length) && cmp == 0; i++) {
            cmp = Integer.compare(i < a.length ? a[i] : 0, i < b.length ? b[i] : 0);
        }
        return obj("version", obj("upToDate", cmp > 0 ? 0 : 1, "version", latest, "title", cfg.get("title").getAsString(),
                "description", cfg.get("description").getAsString(), "url", GVSStubState.url(r.base, cfg.get("url").getAsString()),
                "required", cfg.get("required").getAsInt()));
    }

    private Object feedback(Req r, Matcher m) {
        String content = required(r, "content");
        mState.mFeedbacks.add(obj("contact", r.p("contact", ""), "content", content, "deviceId", r.header("x-a3-deviceId"),
                "version", r.header("x-a3-version"), "userId", viewer(r), "ts", now()));
        GVSStubServer.log("feedback: " + content);
        return obj();
    }

    /** GVSGameHttp.proposal: a game the app lacks, with up to three pictures (image1..image3). */
    private Object gameProposal(Req r, Matcher m) {
        String name = required(r, "name");
        String reason = required(r, "reason");
        List<String> images = new ArrayList<>();
        for (int i = 1; i <= 3; i++) {
            FilePart image = r.files.get("image" + i);
            if (image != null && image.data.length > 0) {
                String file = "proposal-" + mState.randomId(8) + ".jpg";
                mState.mFiles.put(file, new Blob(image.data, image.type));
                images.add("/files/" + file);
            }
        }
        mState.mGameProposals.add(obj("name", name, "reason", reason, "images", images, "userId", viewer(r), "ts", now()));
        GVSStubServer.log("game proposal: " + name);
        return obj();
    }

    /** GVSSystemHttp.candidate: an installed game proposed for the activity, once per package. */
    private Object candidate(Req r, Matcher m) {
        int activityId = Integer.parseInt(m.group(1));
        if (mState.mActivity == null || mState.mActivity.get("id").getAsInt() != activityId) {
            throw err(40401, "no such activity");
        }
        String name = required(r, "name");
        String packageName = required(r, "packageName");
        String key = activityId + "|" + packageName;
        if (mState.mCandidates.containsKey(key)) {
            return obj("succeed", false, "exists", true);
        }
        String logo = null;
        FilePart image = r.files.get("logo");
        if (image != null && image.data.length > 0) {
            String file = "candidate-" + mState.randomId(8) + ".jpg";
            mState.mFiles.put(file, new Blob(image.data, image.type));
            logo = "/files/" + file;
        }
        mState.mCandidates.put(key, obj("activityId", activityId, "name", name, "packageName", packageName,
                "os", r.i("os", 1), "logo", logo, "userId", viewer(r), "ts", now()));
        GVSStubServer.log("activity candidate: " + name);
        return obj("succeed", true, "exists", false);
    }

    private Object activity(Req r, Matcher m) {
        JsonObject a = mState.mActivity;
        if (a == null) {
            return obj();
        }
        long start = mState.mStartedAt - a.get("startedAgoHours").getAsLong() * 3600;
        long end = mState.mStartedAt + a.get("endsInHours").getAsLong() * 3600;
        if (now() < start || now() > end) {
            return obj();
        }
        return obj("activity", obj("image", GVSStubState.url(r.base, a.get("image").getAsString()),
                "url", r.base + "/activities/" + a.get("id").getAsInt(), "startedAt", start, "endedAt", end,
                "bgColor", a.get("bgColor").getAsString()));
    }

    private Object activityPage(Req r, Matcher m) {
        JsonObject a = mState.mActivity;
        if (a == null || a.get("id").getAsInt() != Integer.parseInt(m.group(1))) {
            return html(404, "<p>Not found</p>");
        }
        return html(200, "<h3>" + escape(a.get("title").getAsString()) + "</h3><img src=\""
                + GVSStubState.url(r.base, a.get("image").getAsString()) + "\">");
    }

    /** Usage logs, play records and debug messages: appended with the x-a3 headers and the session user. */
    private Object logEvent(Req r, String kind) {
        mState.mLogs.add(obj("kind", kind, "path", r.path, "form", new LinkedHashMap<>(r.form), "userId", viewer(r),
                "deviceId", r.header("x-a3-deviceId"), "version", r.header("x-a3-version"),
                "network", r.header("x-a3-network"), "ts", now()));
        if ("debug".equals(kind)) {
            GVSStubServer.log("debug message: " + r.p("message"));
        }
        return obj();
    }

    private Object dataFile(Req r, Matcher m) throws IOException {
        File f = new File(new File(mState.mDataDir, m.group(1)), m.group(2));
        if (!f.isFile()) {
            throw err(40401, "no such file");
        }
        return GVSStubServer.bytes(r, Files.readAllBytes(f.toPath()), contentType(f.getName()));
    }

    // ---- video upload (§4.9) ----

    private Object upload(Req r, Matcher m) {
        User me = requireUser(r);
        String action = r.query.getOrDefault("action", "");
        switch (r.method + " " + action) {
            case "POST initiate":
                return uploadInitiate(r, me);
            case "POST part":
                return uploadPart(r, me);
            case "POST complete":
                return uploadComplete(r, me);
            case "DELETE abort":
                return uploadAbort(r, me);
            case "GET list":
                return uploadList(r, me);
            default:
                throw err(40001, "bad action " + action);
        }
    }

    private Upload findUpload(Req r, User me) {
        Upload u = mState.mUploads.get(r.query.getOrDefault("uploadId", ""));
        if (u == null || u.videoId != r.i("videoId", u.videoId)) {
            throw err(40401, "no such upload");
        }
        if (u.userId != me.id) {
            throw err(40301, "not your upload");
        }
        return u;
    }

    private Object uploadInitiate(Req r, User me) {
        long now = now();
        // Abandoned uploads and their pending videos expire (the client gives up after 15 minutes).
        mState.mUploads.values().removeIf(u -> {
            boolean stale = !u.done && u.started < now - UPLOAD_TTL;
            if (stale) {
                mState.mVideos.remove(u.videoId);
            }
            return stale;
        });
        int gameId = r.i("gameId", -1);
        if (!mState.mGames.containsKey(gameId)) {
            throw err(40001, "no such game");
        }
        Video v = new Video();
        v.id = mState.nextId();
        v.userId = me.id;
        v.gameId = gameId;
        v.gameName = gameId == OTHER_GAME ? r.p("gameName") : null;
        v.title = r.p("title", "");
        v.status = UPLOADING;
        mState.mVideos.put(v.id, v);
        Upload u = new Upload();
        u.id = mState.randomId(24);
        u.videoId = v.id;
        u.userId = me.id;
        u.started = now;
        mState.mUploads.put(u.id, u);
        return obj("uploadInitiate", obj("uploadId", u.id, "videoId", v.id));
    }

    private Object uploadPart(Req r, User me) {
        Upload u = findUpload(r, me);
        int n = r.i("partNumber", 0);
        Part p = new Part();
        try {
            p.size = Long.parseLong(r.header("x-a3-Content-Length").trim());
        } catch (RuntimeException e) {
            throw err(40001, "missing x-a3-Content-Length");
        }
        p.md5 = r.header("x-a3-Content-MD5");
        if (u.done || n < 1 || p.md5 == null || p.md5.isEmpty()) {
            throw err(40001, "bad part");
        }
        p.token = mState.randomId(24);
        u.expected.put(n, p);
        Map<String, Object> headers = obj("Content-Length", String.valueOf(p.size), "x-a3-Upload-Token", p.token);
        return obj("uploadPart", obj("method", "PUT", "url", r.base + "/storage/" + u.id + "/" + n, "headers", headers));
    }

    /** The storage PUT the part descriptor points at: checked against the registered size and MD5. */
    private Object storagePut(Req r, Matcher m) {
        User me = requireUser(r);
        Upload u = mState.mUploads.get(m.group(1));
        Part p = u == null ? null : u.expected.get(Integer.parseInt(m.group(2)));
        if (p == null || u.done) {
            throw err(40401, "no such part");
        }
        if (u.userId != me.id || !p.token.equals(r.header("x-a3-Upload-Token"))) {
            throw err(40301, "bad upload token");
        }
        String md5 = GVSStubState.md5Hex(r.body);
        if (r.body.length != p.size || !md5.equalsIgnoreCase(p.md5)) {
            throw err(40001, "part size or MD5 mismatch (got " + r.body.length + " bytes, " + md5 + ")");
        }
        Part stored = new Part();
        stored.size = p.size;
        stored.md5 = md5;
        stored.data = r.body;
        u.stored.put(Integer.parseInt(m.group(2)), stored);
        return obj("partNumber", Integer.parseInt(m.group(2)), "md5", md5);
    }

    private Object uploadComplete(Req r, User me) {
        Upload u = findUpload(r, me);
        if (u.done) {
            return obj("uploadComplete", u.result);
        }
        int count = u.stored.size();
        if (count == 0 || u.stored.lastKey() != count) {
            throw err(40001, "parts missing");
        }
        // The part list and the whole-file MD5 the client sends can be off after a resume (spec §8.1),
        // so the server trusts its own stored parts and only logs a disagreement.
        try {
            JsonElement body = JsonParser.parseString(new String(r.body, StandardCharsets.UTF_8));
            for (JsonElement e : body.getAsJsonObject().getAsJsonArray("parts")) {
                Part p = u.stored.get(e.getAsJsonObject().get("number").getAsInt());
                if (p == null || !p.md5.equalsIgnoreCase(e.getAsJsonObject().get("md5").getAsString())) {
                    GVSStubServer.log("upload " + u.id + ": client part list disagrees at " + e);
                }
            }
        } catch (RuntimeException e) {
            GVSStubServer.log("upload " + u.id + ": unreadable part list");
        }
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        u.stored.values().forEach(p -> all.write(p.data, 0, p.data.length));
        byte[] data = all.toByteArray();
        String md5 = GVSStubState.md5Hex(data);
        if (!md5.equalsIgnoreCase(r.header("x-a3-Video-MD5") == null ? "" : r.header("x-a3-Video-MD5"))) {
            GVSStubServer.log("upload " + u.id + ": x-a3-Video-MD5 " + r.header("x-a3-Video-MD5") + " != " + md5);
        }
        Video v = mState.mVideos.get(u.videoId);
        String name = "video-" + v.id + ".mp4";
        mState.mFiles.put(name, new Blob(data, "video/mp4"));
        long[] info = mp4Info(data);
        v.media = "/files/" + name;
        v.length = info[0];
        v.width = info[1] > 0 ? (int) info[1] : 640;
        v.height = info[2] > 0 ? (int) info[2] : 360;
        // No frame decoder here: the game's logo stands for the preview picture.
        v.preview = mState.mGames.get(v.gameId).logo;
        v.publishTime = now();
        v.status = mState.mAutoApprove ? NORMAL : REVIEWING;
        u.done = true;
        u.expected.clear();
        u.stored.values().forEach(p -> p.data = null);
        u.result = obj("uploadId", u.id, "videoId", v.id, "md5", md5, "status", v.status, "url", r.base + v.media);
        return obj("uploadComplete", u.result);
    }

    private Object uploadAbort(Req r, User me) {
        Upload u = mState.mUploads.get(r.query.getOrDefault("uploadId", ""));
        int videoId = r.i("videoId", 0);
        if (u != null && u.userId == me.id && !u.done) {
            mState.mUploads.remove(u.id);
            videoId = u.videoId;
        }
        Video v = mState.mVideos.get(videoId);
        if (v != null && v.userId == me.id && v.status == UPLOADING) {
            mState.mVideos.remove(v.id);
            mState.mUploads.values().removeIf(x -> x.videoId == v.id);
        }
        return obj("uploadAbort", obj("uploadId", r.query.getOrDefault("uploadId", ""), "videoId", videoId));
    }

    private Object uploadList(Req r, User me) {
        Upload u = findUpload(r, me);
        List<Map<String, Object>> parts = new ArrayList<>();
        u.stored.forEach((n, p) -> parts.add(obj("number", n, "size", p.size, "md5", p.md5)));
        return obj("uploadList", obj("uploadId", u.id, "videoId", u.videoId, "parts", page(parts, r, 1000)));
    }

    /** {duration s, width, height} from the MP4 boxes moov/mvhd and moov/trak/tkhd; zeros when absent. */
    static long[] mp4Info(byte[] d) {
        long[] out = new long[3];
        scanBoxes(d, 0, d.length, out);
        return out;
    }

    private static void scanBoxes(byte[] d, int from, int to, long[] out) {
        int pos = from;
        while (pos + 8 <= to) {
            long size = u32(d, pos);
            String type = new String(d, pos + 4, 4, StandardCharsets.ISO_8859_1);
            int head = 8;
            if (size == 1 && pos + 16 <= to) {
                size = (u32(d, pos + 8) << 32) | u32(d, pos + 12);
                head = 16;
            } else if (size == 0) {
                size = to - pos;
            }
            if (size < head || pos + size > to) {
                return;
            }
            int body = pos + head, end = (int) (pos + size);
            if (type.equals("moov") || type.equals("trak")) {
                scanBoxes(d, body, end, out);
            } else if (type.equals("mvhd") && end - body >= 32) {
                boolean v1 = d[body] == 1;
                long scale = u32(d, body + (v1 ? 20 : 12));
                long duration = v1 ? (u32(d, body + 24) << 32) | u32(d, body + 28) : u32(d, body + 16);
                out[0] = scale > 0 ? Math.round(duration / (double) scale) : 0;
            } else if (type.equals("tkhd") && out[1] == 0 && end - body >= 84) {
                long w = u32(d, end - 8) >> 16, h = u32(d, end - 4) >> 16;
                if (w > 0 && h > 0) {
                    out[1] = w;
                    out[2] = h;
                }
            }
            pos = end;
        }
    }

    private static long u32(byte[] d, int i) {
        return ((d[i] & 0xFFL) << 24) | ((d[i + 1] & 0xFFL) << 16) | ((d[i + 2] & 0xFFL) << 8) | (d[i + 3] & 0xFFL);
    }
}
