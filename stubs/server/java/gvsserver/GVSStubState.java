/*
 * Stand-in replacement for the app's backend, which can't be had (see /work/shared/notes/server-api.md).
 * This file holds the server's state: the model, the seed loader and the JSON views (§5 of the spec).
 * All state lives in memory; it is loaded from data/seed.json at start and is lost at stop.
 */
package gvsserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

final class GVSStubState {
    static final int UPLOADING = 0, NORMAL = 1, DELETED = 2, REVIEWING = 3;
    static final int OTHER_GAME = 99;

    static final class User {
        int id, status = 1;
        String nickname, description = "", avatar = "avatar_default.png", mobile, password, token, extKey;
        long createdAt, agoDays;
    }

    static final class Category {
        int id;
        String name, logo;
    }

    /** A game style (an interest of the Up tab): id 0 is every game. */
    static final class Style {
        int id;
        String name, logo;
        List<Integer> gameIds = new ArrayList<>();
    }

    static final class Game {
        int id, categoryId;
        String name, logo, description = "", androidLink;
        long createdAt, agoDays;
    }

    static final class Reason {
        int id;
        String note;
    }

    static final class Video {
        int id, userId, gameId, status, width, height, playCount;
        String title = "", description = "", gameName, media, preview, shareCode;
        long publishTime, length, agoMinutes;
        List<Reason> reasons = new ArrayList<>();
    }

    static final class Comment {
        int id, videoId, userId, refCommentId, refUserId;
        String content, image;
        long ts, agoMinutes;
        boolean deleted;
    }

    /** A "comment" or "follow" notification for toUserId. */
    static final class Notice {
        int id, toUserId, fromUserId, commentId;
        String type;
        long ts;
    }

    static final class Blob {
        final byte[] data;
        final String type;

        Blob(byte[] data, String type) {
            this.data = data;
            this.type = type;
        }
    }

    static final class Part {
        long size;
        String md5, token;
        byte[] data;
    }

    static final class Upload {
        String id;
        int videoId, userId;
        long started;
        boolean done;
        final TreeMap<Integer, Part> expected = new TreeMap<>(), stored = new TreeMap<>();
        Map<String, Object> result;
    }

    static final class Session {
        int userId;
        String resetMobile;
        long resetUntil;
    }

    static final class SmsCode {
        String code;
        long expires;
    }

    /** Who asks (0 = nobody signed in) and the base URL the client reached us by. */
    static final class View {
        final String base;
        final int viewer;

        View(String base, int viewer) {
            this.base = base;
            this.viewer = viewer;
        }
    }

    final File mDataDir;
    final long mStartedAt = now();
    final SecureRandom mRandom = new SecureRandom();
    boolean mAutoApprove;
    JsonObject mVersion, mActivity, mPlatformKeys;

    final Map<Integer, User> mUsers = new LinkedHashMap<>();
    final Map<Integer, Category> mCategories = new LinkedHashMap<>();
    final Map<Integer, Style> mStyles = new LinkedHashMap<>();
    /** "activityId|packageName" -> the game proposed for the activity. */
    final Map<String, Map<String, Object>> mCandidates = new LinkedHashMap<>();
    final Map<Integer, Game> mGames = new LinkedHashMap<>();
    final Map<Integer, Video> mVideos = new LinkedHashMap<>();
    final Map<Integer, Comment> mComments = new LinkedHashMap<>();
    final List<Notice> mNotices = new ArrayList<>();
    /** follower -> (followed user -> time); game -> (user -> time); video -> (user -> time). */
    final Map<Integer, Map<Integer, Long>> mFollows = new HashMap<>(), mGameFollows = new HashMap<>(),
            mLikes = new HashMap<>(), mFavorites = new HashMap<>();
    final Map<String, Integer> mBlames = new HashMap<>();
    /** user -> (user blocked in the chat -> time); the chat reports received, oldest first. */
    final Map<Integer, Map<Integer, Long>> mBlacklists = new HashMap<>();
    final List<Map<String, Object>> mChatBlames = new ArrayList<>();
    final Map<Integer, Long> mFeedReset = new HashMap<>();
    final Map<String, Map<String, Integer>> mSearchCounts = new HashMap<>();
    final Map<String, Session> mSessions = new ConcurrentHashMap<>();
    final Map<String, SmsCode> mSmsCodes = new HashMap<>();
    final Map<String, String> mLastSms = new ConcurrentHashMap<>();
    final Map<String, String> mNeteaseCodes = new HashMap<>();
    /** NTES_SESS values the web sign-in page set. */
    final Set<String> mPassports = new HashSet<>();
    final Map<String, Upload> mUploads = new HashMap<>();
    final Map<String, Blob> mFiles = new ConcurrentHashMap<>();
    final Map<String, Map<String, Object>> mPushTokens = new HashMap<>();
    final List<Map<String, Object>> mLogs = new ArrayList<>(), mFeedbacks = new ArrayList<>(),
            mGameProposals = new ArrayList<>();
    int mNextId = 1000;

    GVSStubState(File dataDir) throws IOException {
        mDataDir = dataDir;
        Gson gson = new Gson();
        JsonObject seed = JsonParser.parseString(new String(Files.readAllBytes(new File(dataDir, "seed.json").toPath()),
                StandardCharsets.UTF_8)).getAsJsonObject();
        mAutoApprove = seed.has("autoApprove") && seed.get("autoApprove").getAsBoolean();
        mVersion = seed.getAsJsonObject("version");
        mActivity = seed.getAsJsonObject("activity");
        mPlatformKeys = seed.getAsJsonObject("platformKeys");
        for (Category c : gson.fromJson(seed.get("categories"), Category[].class)) {
            mCategories.put(c.id, c);
        }
        if (seed.has("styles")) {
            for (Style s : gson.fromJson(seed.get("styles"), Style[].class)) {
                mStyles.put(s.id, s);
            }
        }
        for (Game g : gson.fromJson(seed.get("games"), Game[].class)) {
            g.createdAt = mStartedAt - g.agoDays * 86400;
            mGames.put(g.id, g);
        }
        for (User u : gson.fromJson(seed.get("users"), User[].class)) {
            u.createdAt = mStartedAt - u.agoDays * 86400;
            u.token = randomId(24);
            mUsers.put(u.id, u);
        }
        for (Video v : gson.fromJson(seed.get("videos"), Video[].class)) {
            v.publishTime = mStartedAt - v.agoMinutes * 60;
            v.media = "/media/" + (v.media == null ? "clip.mp4" : v.media);
            mVideos.put(v.id, v);
        }
        for (JsonElement e : seed.getAsJsonArray("follows")) {
            follow(e.getAsJsonArray().get(0).getAsInt(), e.getAsJsonArray().get(1).getAsInt(), mStartedAt - agoOf(e, 2, 1440) * 60);
        }
        for (JsonElement e : seed.getAsJsonArray("gameFollows")) {
            relation(mGameFollows, e.getAsJsonArray().get(1).getAsInt()).put(e.getAsJsonArray().get(0).getAsInt(),
                    mStartedAt - agoOf(e, 2, 1440) * 60);
        }
        for (JsonElement e : seed.getAsJsonArray("likes")) {
            relation(mLikes, e.getAsJsonArray().get(1).getAsInt()).put(e.getAsJsonArray().get(0).getAsInt(),
                    mStartedAt - agoOf(e, 2, 60) * 60);
        }
        for (JsonElement e : seed.getAsJsonArray("favorites")) {
            relation(mFavorites, e.getAsJsonArray().get(1).getAsInt()).put(e.getAsJsonArray().get(0).getAsInt(),
                    mStartedAt - agoOf(e, 2, 60) * 60);
        }
        for (Comment c : gson.fromJson(seed.get("comments"), Comment[].class)) {
            c.ts = mStartedAt - c.agoMinutes * 60;
            addComment(c);
        }
        if (seed.has("searchCounts")) {
            mSearchCounts.putAll(gson.fromJson(seed.get("searchCounts"),
                    new TypeToken<Map<String, Map<String, Integer>>>() {}.getType()));
        }
    }

    private static long agoOf(JsonElement e, int index, long def) {
        JsonArray a = e.getAsJsonArray();
        return a.size() > index ? a.get(index).getAsLong() : def;
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    int nextId() {
        return ++mNextId;
    }

    /** URL-safe random text ([A-Za-z0-9]). */
    String randomId(int len) {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < len; i++) {
            sb.append(chars.charAt(mRandom.nextInt(chars.length())));
        }
        return sb.toString();
    }

    static String md5Hex(byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                sb.append(String.format("%02X", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static Map<Integer, Long> relation(Map<Integer, Map<Integer, Long>> rel, int key) {
        return rel.computeIfAbsent(key, k -> new LinkedHashMap<>());
    }

    // ---- changes that touch more than one table ----

    User newUser(String nickname, String extKey) {
        User u = new User();
        u.id = nextId();
        u.nickname = nickname;
        u.extKey = extKey;
        u.status = 2;
        u.createdAt = now();
        u.token = randomId(24);
        mUsers.put(u.id, u);
        return u;
    }

    /** Returns false when from already followed to. A new follow notifies the followed user. */
    boolean follow(int from, int to, long ts) {
        if (relation(mFollows, from).containsKey(to)) {
            return false;
        }
        relation(mFollows, from).put(to, ts);
        addNotice(to, "follow", from, 0, ts);
        return true;
    }

    void addComment(Comment c) {
        mComments.put(c.id, c);
        Comment ref = c.refCommentId > 0 ? mComments.get(c.refCommentId) : null;
        c.refUserId = ref == null ? 0 : ref.userId;
        int owner = mVideos.get(c.videoId).userId;
        if (owner != c.userId) {
            addNotice(owner, "comment", c.userId, c.id, c.ts);
        }
        if (c.refUserId > 0 && c.refUserId != c.userId && c.refUserId != owner) {
            addNotice(c.refUserId, "comment", c.userId, c.id, c.ts);
        }
    }

    private void addNotice(int to, String type, int from, int commentId, long ts) {
        Notice n = new Notice();
        n.id = nextId();
        n.toUserId = to;
        n.type = type;
        n.fromUserId = from;
        n.commentId = commentId;
        n.ts = ts;
        mNotices.add(n);
    }

    // ---- derived values ----

    List<Video> normalVideos() {
        return mVideos.values().stream().filter(v -> v.status == NORMAL).collect(Collectors.toList());
    }

    int likeCount(Video v) {
        return relation(mLikes, v.id).size();
    }

    int commentCount(Video v) {
        return (int) mComments.values().stream().filter(c -> c.videoId == v.id && !c.deleted).count();
    }

    List<Integer> followersOf(int userId) {
        return mFollows.entrySet().stream().filter(e -> e.getValue().containsKey(userId))
                .sorted((a, b) -> Long.compare(b.getValue().get(userId), a.getValue().get(userId)))
                .map(Map.Entry::getKey).collect(Collectors.toList());
    }

    /** Distinct users with NORMAL videos of the game, most recent publisher first. */
    List<Integer> playersOf(int gameId) {
        return normalVideos().stream().filter(v -> v.gameId == gameId)
                .sorted((a, b) -> Long.compare(b.publishTime, a.publishTime))
                .map(v -> v.userId).distinct().collect(Collectors.toList());
    }

    boolean listedGame(Game g) {
        return g.id != OTHER_GAME;
    }

    /** Popularity of a video: plays, likes and comments, weighed down by age. */
    double hotScore(Video v) {
        double hours = Math.max(0, now() - v.publishTime) / 3600.0;
        return (v.playCount + 5.0 * likeCount(v) + 3.0 * commentCount(v) + 1) / Math.pow(hours + 2, 1.2);
    }

    // ---- JSON views (§5) ----

    static String url(String base, String ref) {
        if (ref == null) {
            return null;
        }
        if (ref.startsWith("http://") || ref.startsWith("https://")) {
            return ref;
        }
        return base + (ref.startsWith("/") ? ref : "/images/" + ref);
    }

    /** A JSON object from key, value pairs; null values are left out by Gson. */
    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i + 1 < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    private static String text(String s) {
        return s == null ? "" : s;
    }

    Map<String, Object> userJson(User u, View v) {
        boolean following = v.viewer != 0 && relation(mFollows, v.viewer).containsKey(u.id);
        return obj("id", u.id, "userId", u.id, "nickname", u.nickname, "nickName", u.nickname,
                "avatarUrl", url(v.base, u.avatar), "description", text(u.description),
                "videoCount", (int) normalVideos().stream().filter(x -> x.userId == u.id).count(),
                "followerCount", followersOf(u.id).size(), "followingCount", relation(mFollows, u.id).size(),
                "isFollowing", following, "following", following, "status", u.status);
    }

    Map<String, Object> gameJson(Game g, View v) {
        Category c = mCategories.get(g.categoryId);
        boolean follow = v.viewer != 0 && relation(mGameFollows, g.id).containsKey(v.viewer);
        return obj("id", g.id, "gameId", g.id, "name", g.name, "gameName", g.name, "logoUrl", url(v.base, g.logo),
                "category", c == null ? "" : c.name, "gameCategory", c == null ? "" : c.name,
                "description", text(g.description), "androidLink", url(v.base, g.androidLink),
                "videoCount", (int) normalVideos().stream().filter(x -> x.gameId == g.id).count(),
                "playerCount", playersOf(g.id).size(), "followerCount", relation(mGameFollows, g.id).size(),
                "isFollow", follow, "follow", follow);
    }

    List<Map<String, Object>> previewsJson(Video video, View v) {
        return List.of(obj("imageUrl", url(v.base, video.preview), "offset", 0));
    }

    Map<String, Object> videoJson(Video video, View v) {
        List<Map<String, Object>> reasons = video.reasons.stream().map(r -> obj("id", r.id, "note", r.note))
                .collect(Collectors.toList());
        boolean like = v.viewer != 0 && relation(mLikes, video.id).containsKey(v.viewer);
        boolean favorite = v.viewer != 0 && relation(mFavorites, video.id).containsKey(v.viewer);
        return obj("id", video.id, "videoId", video.id, "title", video.title, "description", text(video.description),
                "publishTime", video.publishTime, "ts", video.publishTime, "status", video.status,
                "statusReason", reasons, "statusReasons", reasons, "url", url(v.base, video.media),
                "likeCount", likeCount(video), "commentCount", commentCount(video), "playCount", video.playCount,
                "previews", previewsJson(video, v), "length", video.length, "duration", video.length,
                "width", video.width, "height", video.height, "isLike", like, "like", like,
                "isFavorite", favorite, "favorite", favorite, "userId", video.userId, "gameId", video.gameId,
                "user", userJson(mUsers.get(video.userId), v), "game", gameJson(mGames.get(video.gameId), v));
    }

    /** content is left out (null for the client's bean) on an image-only comment. */
    Map<String, Object> commentJson(Comment c, View v) {
        return obj("id", c.id, "commentId", c.id, "videoId", c.videoId, "user", userJson(mUsers.get(c.userId), v),
                "refCommentUser", c.refUserId > 0 ? userJson(mUsers.get(c.refUserId), v) : null,
                "publishTime", c.ts, "ts", c.ts, "content", c.content, "image", url(v.base, c.image),
                "previews", previewsJson(mVideos.get(c.videoId), v));
    }

    Map<String, Object> categoryJson(Category c, View v) {
        return obj("id", c.id, "name", c.name, "logoUrl", url(v.base, c.logo),
                "gameCount", (int) mGames.values().stream()
                        .filter(g -> listedGame(g) && (c.id == 0 || g.categoryId == c.id)).count(),
                "videoCount", (int) normalVideos().stream()
                        .filter(x -> c.id == 0 || mGames.get(x.gameId).categoryId == c.id).count());
    }

    boolean inStyle(Style s, int gameId) {
        return s.id == 0 || s.gameIds.contains(gameId);
    }

    /** A game style, in the shape of a category. */
    Map<String, Object> styleJson(Style s, View v) {
        return obj("id", s.id, "name", s.name, "logoUrl", url(v.base, s.logo),
                "gameCount", (int) mGames.values().stream().filter(g -> listedGame(g) && inStyle(s, g.id)).count(),
                "videoCount", (int) normalVideos().stream().filter(x -> inStyle(s, x.gameId)).count());
    }

    /** A notification of §4.6.4, or null when what it points at is gone. */
    Map<String, Object> noticeJson(Notice n, View v) {
        if ("comment".equals(n.type)) {
            Comment c = mComments.get(n.commentId);
            Video video = c == null ? null : mVideos.get(c.videoId);
            if (c == null || c.deleted || video.status == DELETED || video.status == UPLOADING) {
                return null;
            }
            return obj("id", n.id, "type", n.type, "title", video.title, "comment", commentJson(c, v));
        }
        User u = mUsers.get(n.fromUserId);
        return obj("id", n.id, "type", n.type, "follow", obj("userId", u.id, "nickname", u.nickname,
                "nickName", u.nickname, "avatarUrl", url(v.base, u.avatar), "ts", n.ts, "timeStamp", n.ts));
    }
}
