/*
 * Drives the app's HTTP classes against a stub server and checks the results through the events
 * the app posts on its bus. The server is started once for the class and keeps its state between
 * tests. Each test launches a device and signs in a seed user where it needs one. It then makes a
 * request and calls await or stored. Those two step the app in 50 ms slices until a matching event
 * shows up in mEvents, and they remove that event so no later wait can match it. The PAGE tag sent
 * with requests tells the test's own answers apart from the refreshes the app starts by itself.
 */
package com.netease.gvs.http;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.CookieManager;
import android.webkit.WebView;

import com.netease.gvs.GVSDevice;
import com.netease.gvs.R;
import com.netease.gvs.activity.GVSMainActivity;
import com.netease.gvs.app.GVSApplication;
import com.netease.gvs.app.GVSEventBusManager;
import com.netease.gvs.data.GVSDataCache;
import com.netease.gvs.data.GVSSharedPreference;
import com.netease.gvs.entity.GVSComment;
import com.netease.gvs.entity.GVSGame;
import com.netease.gvs.entity.GVSGameCategory;
import com.netease.gvs.entity.GVSNotification;
import com.netease.gvs.entity.GVSNotification.GVSNotificationType;
import com.netease.gvs.entity.GVSSearch.GVSSearchType;
import com.netease.gvs.entity.GVSUser;
import com.netease.gvs.entity.GVSVideo;
import com.netease.gvs.entity.GVSVideoUploadTask;
import com.netease.gvs.event.GVSCommentEvent;
import com.netease.gvs.event.GVSCommentEvent.GVSCommentEventType;
import com.netease.gvs.event.GVSEvent;
import com.netease.gvs.event.GVSEvent.GVSEventStatus;
import com.netease.gvs.event.GVSGameCategoryEvent;
import com.netease.gvs.event.GVSGameEvent;
import com.netease.gvs.event.GVSGameEvent.GVSGameEventType;
import com.netease.gvs.event.GVSHttpFailedEvent;
import com.netease.gvs.event.GVSHttpFailedEvent.GVSHttpFailedEventType;
import com.netease.gvs.event.GVSNotificationEvent;
import com.netease.gvs.event.GVSNotificationEvent.GVSNotificationEventType;
import com.netease.gvs.event.GVSOtherEvent;
import com.netease.gvs.event.GVSSearchEvent;
import com.netease.gvs.event.GVSSearchEvent.GVSSearchEventType;
import com.netease.gvs.event.GVSSystemEvent;
import com.netease.gvs.event.GVSSystemEvent.GVSSystemEventType;
import com.netease.gvs.event.GVSUserEvent;
import com.netease.gvs.event.GVSUserEvent.GVSUserEventType;
import com.netease.gvs.event.GVSVideoEvent;
import com.netease.gvs.event.GVSVideoEvent.GVSVideoEventType;
import com.netease.gvs.util.GVSResourceHelper;
import com.netease.gvs.util.GVSUtils;
import com.netease.gvs.util.GVSVideoUploader;

import org.apache.http.HttpRequestInterceptor;
import org.apache.http.impl.client.DefaultHttpClient;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import gvsserver.GVSStubServer;

/**
 * The app's HTTP and data layers end to end against the replacement server, one test per area.
 * Each test starts the app from its launcher (so GVSDataSyncService turns RECEIVED events into
 * STORED ones), calls the GVS*Http classes as the screens do, and checks what the app stores:
 * GVSDataCache, GVSSharedPreference and the STORED events on the bus.
 */
@RunWith(RobolectricTestRunner.class)
public class GVSHttpFlowTest {
    /**
     * Page id passed with every request that takes one. The matchers compare e.getPageId() with
     * it, so only answers to the test's own calls match, not those of requests the app sends by
     * itself.
     */
    private static final int PAGE = 7007;
    /**
     * Upper bound in milliseconds for each await loop and for the time the concurrency test's
     * interceptor holds a request. A wait that runs out fails the test with an AssertionError
     * instead of hanging it.
     */
    private static final long WAIT_MS = 20000;

    /**
     * Shared by all tests in the class. The tests read its base URL and the last SMS code it
     * issued for a mobile number.
     */
    private static GVSStubServer sServer;

    private final GVSDevice mDevice = new GVSDevice();
    /**
     * Written by onEvent on whatever thread posts, and read and pruned by await on the test
     * thread. The copy-on-write list lets await iterate while events are added, and remove a
     * matched one without a ConcurrentModificationException.
     */
    private final List<GVSEvent> mEvents = new CopyOnWriteArrayList<>();

    @BeforeClass
    public static void startServer() throws Exception {
        sServer = GVSDevice.server(0);
    }

    @Before
    public void launch() {
        mDevice.launch();
        // The HTTP singletons outlive a test, but each test gets a new Application with empty
        // preferences: one first built after a sign-in would load no session cookie (in the app's
        // one process it loads the persisted one). So all are built before anyone signs in.
        GVSUserHttp.getInstance();
        GVSVideoHttp.getInstance();
        GVSGameHttp.getInstance();
        GVSSearchHttp.getInstance();
        GVSFeedHttp.getInstance();
        GVSFileHttp.getInstance();
        // Registered after the launch, so onEvent only records events of this test's app. JUnit
        // makes a new instance per test, so mEvents starts empty each time.
        GVSEventBusManager.getEventBus().register(this);
    }

    @After
    public void shutdown() {
        // Unregistered before the device shuts down, so events posted while the app winds down
        // never reach this instance.
        GVSEventBusManager.getEventBus().unregister(this);
        mDevice.shutdown();
    }

    /** Every event the app posts, on the thread that posts it. */
    public void onEvent(GVSEvent event) {
        // Keeps everything. await does the selecting by class, status and predicate, and removes
        // what it returns.
        mEvents.add(event);
    }

    /** (1) A video's detail, its comments newest first, and a reply that lands on top. */
    @Test
    public void videoDetailCommentsAndReply() {
        signIn(3);
        // The cache hands out one GVSVideo object per id, and getInfo fills that object in place.
        // That is why the event's video is asserted to be the same instance.
        GVSVideo video = GVSDataCache.getInstance().getVideo(1);
        GVSVideoHttp.getInstance().getInfo(video, PAGE);
        assertSame(video, stored(GVSVideoEvent.class, e -> e.getEventType() == GVSVideoEventType.GET_INFO
                && e.getPageId() == PAGE).getVideo());
        assertEquals("第一关速通", video.getTitle());
        assertEquals(GVSVideo.GVSStatus.NORMAL, video.getStatus());
        assertEquals("小火龙", video.getPublisher().getUserName());
        assertEquals("星际快递", video.getGame().getGameName());
        assertEquals(95, video.getLength());
        assertTrue(video.getPreview().endsWith("/images/video_1.png"));
        // Count as the server reports it before the reply. The list fetched next must have exactly
        // that many entries, and one more once the reply is posted.
        int count = video.getCommentCount();

        List<GVSComment> comments = comments(video);
        assertEquals(count, comments.size());
        // The list is newest first, so the oldest comment sits at the last index and the entry
        // just before it is the answer to it.
        GVSComment first = comments.get(comments.size() - 1);
        assertEquals("太快了！", first.getContent());
        assertEquals("疾风剑客", first.getPublisher().getUserName());
        assertEquals("@疾风剑客：多练就行", comments.get(comments.size() - 2).getFullContent());

        // Only the content is given here. The id, video, publisher and referenced user come from
        // the server's answer, as the asserts after the call check.
        GVSComment reply = new GVSComment("说得对", null);
        // Passing the oldest comment's id makes the reply point at that comment's author.
        // getFullContent later shows that author as the @name prefix.
        GVSVideoHttp.getInstance().comment(video, reply, first.getCommentId(), PAGE);
        assertSame(reply, stored(GVSCommentEvent.class, e -> e.getEventType() == GVSCommentEventType.PUBLISH
                && e.getPageId() == PAGE).getComment());
        assertTrue(reply.getCommentId() > 0);
        assertEquals(1, reply.getVideoId());
        assertEquals("像素猫", reply.getPublisher().getUserName());
        assertEquals("疾风剑客", reply.getRefCommentUser().getUserName());
        assertEquals(count + 1, video.getCommentCount());

        comments = comments(video);
        assertEquals(count + 1, comments.size());
        // Newest first: the reply just posted comes back at index 0.
        assertEquals(reply.getCommentId(), comments.get(0).getCommentId());
        assertEquals("@疾风剑客：说得对", comments.get(0).getFullContent());
    }

    /** (2) Like and favourite a video: the video, the user's favourites and the owner's "liked" feed. */
    @Test
    public void likeAndFavouriteReachFavouritesAndLikedFeed() {
        GVSUser me = signIn(3);
        GVSVideo video = GVSDataCache.getInstance().getVideo(2);
        GVSVideoHttp.getInstance().getInfo(video, PAGE);
        // Fills the cached video from the server first, so getLikeCount and isLike below hold the
        // server's values.
        stored(GVSVideoEvent.class, e -> e.getEventType() == GVSVideoEventType.GET_INFO && e.getPageId() == PAGE);
        // seed: user 3 neither likes nor keeps video 2; a like already there would count once
        int likes = video.getLikeCount() + (video.isLike() ? 0 : 1);

        // LIKE is stored with the flag already set locally. The second wait needs the GET_INFO
        // that follows it, which is a different event since await removed the first one.
        GVSVideoHttp.getInstance().like(video);
        stored(GVSVideoEvent.class, e -> e.getEventType() == GVSVideoEventType.LIKE && e.getObjectId() == 2);
        assertTrue(video.isLike());
        // the service counts the like at once, then reads the video again: the server's count and flag
        stored(GVSVideoEvent.class, e -> e.getEventType() == GVSVideoEventType.GET_INFO && e.getObjectId() == 2);
        assertTrue(video.isLike());
        assertEquals(likes, video.getLikeCount());

        GVSVideoHttp.getInstance().favorites(video);
        stored(GVSVideoEvent.class, e -> e.getEventType() == GVSVideoEventType.FAVORITES && e.getObjectId() == 2);
        assertTrue(video.isFavorite());
        // The new favourite is expected first among the signed-in user's favourite videos.
        GVSUserHttp.getInstance().favoriteVideos(me.getUserId(), 20, 0, PAGE);
        List<GVSVideo> favourites = stored(GVSVideoEvent.class, e -> e.getEventType()
                == GVSVideoEventType.USER_FAVORITE_VIDEOS && e.getPageId() == PAGE).getVideoList();
        // Same instance as the video liked above, because list results go through the data cache,
        // which maps one id to one object.
        assertSame(video, favourites.get(0));
        assertTrue(video.isFavorite());

        // Switches to user 2, whose feed is expected to show user 3's like of video 2 as its
        // newest notification.
        signIn(2);
        GVSFeedHttp.getInstance().favorites(20, 0, 2, PAGE);
        GVSNotification liked = stored(GVSNotificationEvent.class, e -> e.getEventType()
                == GVSNotificationEventType.NOTIFICATION && e.getPageId() == PAGE).getNotificationList().get(0);
        assertEquals(GVSNotificationType.LIKED, liked.getNotificationType());
        assertSame(GVSDataCache.getInstance().getUser(3), liked.getUser());
        assertEquals("像素猫", liked.getUser().getUserName());
        assertSame(video, liked.getVideo());
    }

    /** (3) Games: a list, one category's games, the categories, a game's info; follow it. */
    @Test
    public void gamesCategoriesInfoAndFollow() {
        GVSUser me = signIn(2);
        // HOT filter with category 0 gives a first page of 20 games. Each entry is the object the
        // cache holds for its id.
        GVSGameHttp.getInstance().get(GVSGame.GVSGameFilter.HOT, 0, 20, 0, PAGE);
        GVSGameEvent hot = stored(GVSGameEvent.class, e -> e.getEventType() == GVSGameEventType.GET
                && e.getPageId() == PAGE);
        assertEquals(GVSGame.GVSGameFilter.HOT, hot.getGameFilter());
        List<String> names = new ArrayList<>();
        for (GVSGame game : hot.getGameList()) {
            names.add(game.getGameName());
            assertSame(GVSDataCache.getInstance().getGame(game.getGameId()), game);
        }
        assertEquals(20, names.size());
        assertTrue(names.containsAll(Arrays.asList("星际快递", "极速狂飙", "糖果消消", "王城守卫", "跳跳忍者")));

        // ALL filter with category 1 returns only that category's two games, ids 1 and 5, in that
        // order.
        GVSGameHttp.getInstance().get(GVSGame.GVSGameFilter.ALL, 1, 20, 0, PAGE);
        List<GVSGame> action = stored(GVSGameEvent.class, e -> e.getEventType() == GVSGameEventType.GET
                && e.getGameFilter() == GVSGame.GVSGameFilter.ALL && e.getPageId() == PAGE).getGameList();
        assertEquals(Arrays.asList(1, 5), Arrays.asList(action.get(0).getGameId(), action.get(1).getGameId()));
        assertEquals(2, action.size());

        GVSGameHttp.getInstance().gameCategory();
        // This one waits for the RECEIVED event rather than a STORED one, unlike the other game
        // requests.
        List<GVSGameCategory> categories = await(GVSGameCategoryEvent.class, GVSEventStatus.RECEIVED,
                e -> true).getGameCategoryList();
        // Five categories. The first entry has id 0 and counts 45 games. The second is the
        // category queried above, and its count of 2 matches the two games returned.
        assertEquals(5, categories.size());
        assertEquals(0, categories.get(0).getId());
        assertEquals("全部", categories.get(0).getName());
        assertEquals(45, categories.get(0).getGameCount());
        assertEquals("动作", categories.get(1).getName());
        assertEquals(2, categories.get(1).getGameCount());

        // Game 5 from the category list. getInfo fills this same object.
        GVSGame game = action.get(1);
        GVSGameHttp.getInstance().getInfo(game);
        stored(GVSGameEvent.class, e -> e.getEventType() == GVSGameEventType.GET_INFO && e.getObjectId() == 5);
        assertEquals("跳跳忍者", game.getGameName());
        assertEquals("动作", game.getGameCategory());
        assertEquals("跑酷跳跃。", game.getDescription());
        // Expected count after following: one more, unless the game is already followed, in which
        // case following again adds nothing. For example, 10 followers and not followed gives 11.
        int followers = game.getFollowerCount() + (game.isFavorite() ? 0 : 1);

        GVSGameHttp.getInstance().follow(game);
        // FOLLOW sets the flag at once. The GET_INFO that comes after it then brings in the
        // server's follower count.
        stored(GVSGameEvent.class, e -> e.getEventType() == GVSGameEventType.FOLLOW && e.getObjectId() == 5);
        assertTrue(game.isFavorite());
        stored(GVSGameEvent.class, e -> e.getEventType() == GVSGameEventType.GET_INFO && e.getObjectId() == 5);
        assertTrue(game.isFavorite());
        assertEquals(followers, game.getFollowerCount());

        // The game just followed is expected first among user 2's games.
        GVSUserHttp.getInstance().games(me.getUserId(), 20, 0, PAGE);
        List<GVSGame> mine = stored(GVSGameEvent.class, e -> e.getEventType() == GVSGameEventType.USER_GAMES
                && e.getPageId() == PAGE).getGameList();
        assertSame(game, mine.get(0));
    }

    /** (4) Search: hot words, suggestions for what is typed, and video, game and user results. */
    @Test
    public void searchHotWordsSuggestionsAndResults() {
        // No sign-in here. Search results still come back as the cache's objects, checked with
        // assertSame below.
        GVSSearchHttp.getInstance().hot(GVSSearchType.VIDEOS);
        GVSSearchEvent hot = stored(GVSSearchEvent.class, e -> e.getEventType() == GVSSearchEventType.HOT);
        assertEquals(GVSSearchType.VIDEOS, hot.getSearchType());
        assertTrue(hot.getWords().toString(), hot.getWords().contains("速通"));

        // Suggestions for the typed text on the games tab return only the one game whose name
        // contains it. The event echoes the search type and the keyword.
        GVSSearchHttp.getInstance().suggestions(GVSSearchType.GAMES, "忍", 20);
        GVSSearchEvent suggestions = stored(GVSSearchEvent.class,
                e -> e.getEventType() == GVSSearchEventType.SUGGESTIONS);
        assertEquals(GVSSearchType.GAMES, suggestions.getSearchType());
        assertEquals("忍", suggestions.getKeyWord());
        assertEquals(Arrays.asList("跳跳忍者"), suggestions.getWords());

        // Video, game and user results each arrive as their own event class, GVSVideoEvent,
        // GVSGameEvent and GVSUserEvent, with a SEARCH_* type.
        GVSSearchHttp.getInstance().videos("速通", 15, 0);
        List<GVSVideo> videos = stored(GVSVideoEvent.class,
                e -> e.getEventType() == GVSVideoEventType.SEARCH_VIDEO).getVideoList();
        assertEquals(1, videos.size());
        assertSame(GVSDataCache.getInstance().getVideo(1), videos.get(0));
        assertEquals("第一关速通", videos.get(0).getTitle());

        GVSSearchHttp.getInstance().games("极速", 20, 0);
        List<GVSGame> games = stored(GVSGameEvent.class,
                e -> e.getEventType() == GVSGameEventType.SEARCH_GAME).getGameList();
        assertEquals(1, games.size());
        assertSame(GVSDataCache.getInstance().getGame(2), games.get(0));
        assertEquals("极速狂飙", games.get(0).getGameName());

        GVSSearchHttp.getInstance().users("像素", 20, 0);
        List<GVSUser> users = stored(GVSUserEvent.class,
                e -> e.getEventType() == GVSUserEventType.SEARCH_USERS).getUserList();
        assertEquals(1, users.size());
        assertSame(GVSDataCache.getInstance().getUser(3), users.get(0));
        assertEquals("像素猫", users.get(0).getUserName());
    }

    /** (5) A new user fills in nickname and description, then finds and follows another user. */
    @Test
    public void profileUpdateFindAndFollow() {
        GVSUser me = signIn(4);
        // seed: status 2, the profile still to fill in
        assertEquals(me.getStatus() == 1, GVSSharedPreference.isProfileFinished());
        // The user object the application holds as signed in is the very instance the sign-in
        // event carried.
        assertSame(me, GVSApplication.getInstance().getUser_2());

        // the new-profile page (GVSProfileNewFragment) comes first
        GVSUserHttp.getInstance().update(me, "阿四", "刚来 & 学习中", null);
        stored(GVSUserEvent.class, e -> e.getEventType() == GVSUserEventType.UPDATE && e.getObjectId() == 4);
        assertTrue(GVSSharedPreference.isProfileFinished());
        assertEquals("阿四", me.getUserName());
        assertEquals("刚来 & 学习中", me.getDescription());
        assertEquals(1, me.getStatus());
        // the description page sends the description alone
        GVSUserHttp.getInstance().update(me, null, "", null);
        stored(GVSUserEvent.class, e -> e.getEventType() == GVSUserEventType.UPDATE && e.getObjectId() == 4);
        assertEquals("阿四", me.getUserName());
        assertEquals("", me.getDescription());

        GVSUser other = GVSDataCache.getInstance().getUser(3);
        // Refreshes the cached user 3 in place before the counts are read.
        GVSUserHttp.getInstance().find(other);
        stored(GVSUserEvent.class, e -> e.getEventType() == GVSUserEventType.FIND && e.getObjectId() == 3);
        assertEquals("像素猫", other.getUserName());
        // following again changes no count
        int followers = other.getFollowerCount() + (other.isFollowing() ? 0 : 1);
        // Both counts rise by one only if user 3 was not yet followed. For example, 5 followers
        // and 2 followed users become 6 and 3.
        int following = me.getFollowingCount() + (other.isFollowing() ? 0 : 1);

        GVSUserHttp.getInstance().follow(other);
        // The flag is set locally when FOLLOW is stored. The counts are checked only after both
        // users are read again.
        stored(GVSUserEvent.class, e -> e.getEventType() == GVSUserEventType.FOLLOW && e.getObjectId() == 3);
        assertTrue(other.isFollowing());
        // the service reads both users again: the server's counts replace the local ones
        stored(GVSUserEvent.class, e -> e.getEventType() == GVSUserEventType.FIND && e.getObjectId() == 3);
        stored(GVSUserEvent.class, e -> e.getEventType() == GVSUserEventType.FIND && e.getObjectId() == 4);
        assertTrue(other.isFollowing());
        assertEquals(followers, other.getFollowerCount());
        assertEquals(following, me.getFollowingCount());
    }

    /**
     * Two requests at once on the app's one client, as the service reads both users after a follow: the
     * first is held after it has its connection until the second has finished and released its own.
     */
    @Test
    public void concurrentRequestsKeepTheirOwnConnection() throws Exception {
        // held opens once the blocked request reaches the interceptor. release lets that request
        // go on.
        CountDownLatch held = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        // Blocks only the request for user 3, on the thread that sends it, for at most WAIT_MS.
        // The request for user 4 must complete while this one waits.
        HttpRequestInterceptor hold = (request, context) -> {
            if (request.getRequestLine().getUri().endsWith("/s/users/3")) {
                held.countDown();
                try {
                    release.await(WAIT_MS, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        };
        // The app's one shared DefaultHttpClient. Index 0 puts this interceptor ahead of the ones
        // already on it.
        DefaultHttpClient http = (DefaultHttpClient) GVSNetworkHttp.client.getHttpClient();
        http.addRequestInterceptor(hold, 0);
        try {
            GVSUserHttp.getInstance().find(GVSDataCache.getInstance().getUser(3));
            // Steps the app until the user 3 request is actually blocked, so the second request is
            // sent while the first is still in flight.
            for (long end = System.currentTimeMillis() + WAIT_MS; held.getCount() > 0 && System.currentTimeMillis() < end; ) {
                mDevice.settle(50);
            }
            GVSUserHttp.getInstance().find(GVSDataCache.getInstance().getUser(4));
            // User 4's answer must be stored while user 3's request is still held.
            stored(GVSUserEvent.class, e -> e.getEventType() == GVSUserEventType.FIND && e.getObjectId() == 4);
            // Only now can user 3's request finish, and its answer must still be user 3's own.
            release.countDown();
            assertEquals("像素猫", stored(GVSUserEvent.class, e -> e.getEventType() == GVSUserEventType.FIND
                    && e.getObjectId() == 3).getUser().getUserName());
        } finally {
            // Repeated in finally so a failed wait does not leave the request thread blocked.
            // Counting down a latch that is already at zero does nothing.
            release.countDown();
            // Takes the interceptor off the shared client by its class, so later tests run without
            // it.
            http.removeRequestInterceptorByClass(hold.getClass());
        }
    }

    /** (6) The feed counts, the notifications and followed users' videos, then a reset. */
    @Test
    public void feedCountsNotificationsAndReset() {
        signIn(2);
        // count returns three counters. As the asserts below use them, index 0 equals the number
        // of followed users' videos and index 1 the number of notifications. All three must be
        // positive for user 2 at the start.
        int[] count = count();
        assertTrue(Arrays.toString(count), count[0] > 0 && count[1] > 0 && count[2] > 0);

        GVSFeedHttp.getInstance().notifications(20, 0, 2, PAGE);
        List<GVSNotification> notifications = stored(GVSNotificationEvent.class, e -> e.getEventType()
                == GVSNotificationEventType.NOTIFICATION && e.getPageId() == PAGE).getNotificationList();
        assertEquals(count[1], notifications.size());
        // find fails with the whole list in its message when no notification matches.
        GVSNotification followed = find(notifications, n -> n.getNotificationType() == GVSNotificationType.FOLLOWED
                && n.getUser().getUserId() == 1);
        assertSame(GVSDataCache.getInstance().getUser(1), followed.getUser());
        assertEquals("小火龙", followed.getUser().getUserName());
        GVSNotification commented = find(notifications, n -> n.getNotificationType()
                == GVSNotificationType.COMMENTED && "学到了".equals(n.getComment().getContent()));
        assertSame(GVSDataCache.getInstance().getVideo(4), commented.getVideo());
        assertEquals("像素猫", commented.getComment().getPublisher().getUserName());
        assertTrue(commented.getVideo().getPreview().endsWith("/images/video_4.png"));

        // The page of followed users' videos must hold as many entries as count[0].
        GVSFeedHttp.getInstance().videos(20, 0, 2, PAGE);
        List<GVSVideo> videos = stored(GVSVideoEvent.class, e -> e.getEventType() == GVSVideoEventType.NOTIF_VIDEOS
                && e.getPageId() == PAGE).getVideoList();
        assertEquals(count[0], videos.size());
        assertTrue(videos.contains(GVSDataCache.getInstance().getVideo(1)));

        // After RESET is stored, a fresh count request must return zero for all three counters.
        GVSFeedHttp.getInstance().reset();
        stored(GVSNotificationEvent.class, e -> e.getEventType() == GVSNotificationEventType.RESET);
        assertArrayEquals(new int[]{0, 0, 0}, count());
    }

    /** (7) The uploader sends a compressed video in 5 MiB parts; it ends up in the user's list. */
    @Test
    public void videoUploadInPartsEndsInUsersList() throws Exception {
        GVSUser me = signIn(1);
        // the setting "upload on Wi-Fi only" off: the Robolectric device has no Wi-Fi
        GVSSharedPreference.setWifiUploadVideo(false);
        // the "other game" button of the publish screen (GVSVideoGameFragment)
        GVSGame game = GVSDataCache.getInstance().getGame(99);
        // Game 99 may already be in the cache. Otherwise it is built with the resource name and
        // handed to the cache through its getGame(GVSGame) overload.
        if (game == null) {
            game = new GVSGame(99);
            game.setGameName(GVSResourceHelper.getString(R.string.video_publish_game_other_name));
            GVSDataCache.getInstance().getGame(game);
        }
        // what the publish screen queues, in the state compression leaves it (PENDING, local file set)
        File file = mp4(1280, 720, 3);
        // A temporary id from the uploader, cached as a draft video. After the upload the task
        // carries the server's id instead, which must be positive.
        GVSVideo draft = GVSDataCache.getInstance().getVideo(GVSVideoUploader.getInstance().getNextTempVideoID());
        draft.setTitle("上传的新视频");
        draft.setGame(game);
        draft.setLocalUrl(file.getPath());
        GVSVideoUploadTask task = new GVSVideoUploadTask(draft.getVideoId());
        task.setVideo(draft);
        task.setVideoId(draft.getVideoId());
        task.setUploadState(GVSVideoUploadTask.UploadState.PENDING);
        // Queuing the PENDING task is the only call that hands the upload to the uploader. The
        // test only waits after this.
        GVSVideoUploader.getInstance().addUploadTask(task);

        // Completion shows as two events: a STORED system event, then a RECEIVED other event.
        stored(GVSSystemEvent.class, e -> e.getEventType() == GVSSystemEventType.VIDEO_UPLOAD_COMPLETE);
        await(GVSOtherEvent.class, GVSEventStatus.RECEIVED,
                e -> e.getEventType() == GVSOtherEvent.GVSOtherEventType.VIDEO_UPLOAD_COMPLETED);
        assertFalse(GVSVideoUploader.getInstance().getUploadTaskList().contains(task));
        // 6 MiB in 5 MiB parts is one full part and one of 1 MiB, so 2 parts. The MD5 list has 3
        // entries, and the first is the whole file's.
        assertEquals(2, task.getTotalParts());
        assertEquals(3, task.getMD5List().size());
        assertEquals(GVSUtils.getMD5HexString(new FileInputStream(file)), task.getMD5List().get(0));
        GVSVideo uploaded = task.getVideo();
        assertTrue(uploaded.getVideoId() > 0);
        // The cache maps the server id to the very object the task holds.
        assertSame(uploaded, GVSDataCache.getInstance().getVideo(task.getVideoId()));

        // The upload is expected first among user 1's videos. Its length, width and height must
        // match the values written into the file's mvhd and tkhd boxes, and its URL must be on the
        // stub server.
        GVSUserHttp.getInstance().videos(me.getUserId(), 15, 0, PAGE);
        List<GVSVideo> mine = stored(GVSVideoEvent.class, e -> e.getEventType() == GVSVideoEventType.USER_VIDEOS
                && e.getPageId() == PAGE).getVideoList();
        assertSame(uploaded, mine.get(0));
        assertEquals("上传的新视频", uploaded.getTitle());
        assertEquals(GVSVideo.GVSStatus.NORMAL, uploaded.getStatus());
        assertEquals(99, uploaded.getGame().getGameId());
        assertEquals(1, uploaded.getPublisher().getUserId());
        assertEquals(3, uploaded.getLength());
        assertEquals(1280, uploaded.getWidth());
        assertEquals(720, uploaded.getHeight());
        assertTrue(uploaded.getUrl(), uploaded.getUrl().startsWith(sServer.getBaseUrl()) && uploaded.getUrl().endsWith(".mp4"));
        assertNotNull(uploaded.getPreview());
    }

    /** (8) Sign-up with an SMS code, then a password reset by SMS; only the new password signs in. */
    @Test
    public void signUpBySmsAndResetPassword() {
        // A number outside the seed users' 1380000000n pattern, so the sign-up creates a new
        // account.
        String mobile = "13900007007";
        GVSUserHttp.getInstance().smsVeriCode(mobile, PAGE);
        stored(GVSSystemEvent.class, e -> e.getEventType() == GVSSystemEventType.SMS_VERICODE && e.getPageId() == PAGE);
        // a wrong code has an errno of its own, not the wrong password's
        GVSUserHttp.getInstance().signupMobile(mobile, "12345", GVSUtils.getMD5HexString("gvs888888"), PAGE);
        assertEquals(40103, stored(GVSHttpFailedEvent.class,
                e -> e.getEventType() == GVSHttpFailedEventType.USER_SIGNUP_MOBILE).getErrNo());
        // The right code is read back from the stub server for this number.
        GVSUserHttp.getInstance().signupMobile(mobile, sServer.lastSmsCode(mobile), GVSUtils.getMD5HexString("gvs888888"), PAGE);
        GVSUser user = stored(GVSUserEvent.class, e -> e.getEventType() == GVSUserEventType.SIGNIN
                && e.getPageId() == PAGE).getUser();
        assertTrue(user.getUserId() > 0);
        // A fresh account has status 2 and an unfinished profile, like seed user 4, and the
        // preferences record a mobile sign-in.
        assertEquals(2, user.getStatus());
        assertEquals(user.getUserId(), GVSSharedPreference.getUserId());
        assertTrue(GVSSharedPreference.isLogined());
        assertFalse(GVSSharedPreference.isProfileFinished());
        assertFalse(GVSSharedPreference.getSigninToken().isEmpty());
        assertEquals(GVSUserEventType.SIGNIN_MOBILE.toString(), GVSSharedPreference.getUserType());
        assertSame(user, GVSApplication.getInstance().getUser_2());

        // The reset takes three steps: request a code, verify it, then set the password. The last
        // call names no account.
        GVSUserHttp.getInstance().resetPasswordSmsVeriCode(mobile, PAGE);
        stored(GVSSystemEvent.class, e -> e.getEventType() == GVSSystemEventType.SMS_VERICODE && e.getPageId() == PAGE);
        GVSUserHttp.getInstance().resetPasswordSmsVeriCodeVerify(mobile, sServer.lastSmsCode(mobile), PAGE);
        stored(GVSSystemEvent.class, e -> e.getEventType() == GVSSystemEventType.SMS_VERICODE_VERIFY);
        GVSUserHttp.getInstance().resetPassword(GVSUtils.getMD5HexString("gvs999999"), PAGE);
        stored(GVSSystemEvent.class, e -> e.getEventType() == GVSSystemEventType.RESET_PASSWORD);

        // The old password now fails with 40102, which is distinct from the wrong code's 40103.
        GVSUserHttp.getInstance().signinMobile(mobile, GVSUtils.getMD5HexString("gvs888888"), PAGE);
        assertEquals(40102, stored(GVSHttpFailedEvent.class,
                e -> e.getEventType() == GVSHttpFailedEventType.USER_SIGNIN_MOBILE).getErrNo());
        // The new password signs the same account in again.
        assertEquals(user.getUserId(), signIn(mobile, "gvs999999").getUserId());
    }

    /**
     * (9) The web sign-in from the sign-in page: the passport page's cookie, which the app then
     * sends in place of its cookie store's, carries the session of a request that needs one.
     */
    @Test
    public void requestAfterTheWebSignInHasItsSession() throws Exception {
        // Opens the mine tab, then the button that shows the web sign-in page. Each click is
        // followed by a settle so the fragment and WebView can load.
        GVSMainActivity main = (GVSMainActivity) mDevice.current();
        main.findViewById(R.id.main_mine).performClick();
        mDevice.settle(500);
        main.findViewById(R.id.bt_netease).performClick();
        mDevice.settle(500);
        WebView web = (WebView) main.findViewById(R.id.wv_web);
        String page = shadowOf(web).getLastLoadedUrl();
        assertEquals(sServer.getBaseUrl() + "/users/login/netease", page);

        // what the page does in the WebView: the form's submit sets the passport cookie and
        // redirects to the code URL, where the app takes over
        HttpURLConnection submit = (HttpURLConnection) new URL(page).openConnection();
        // Redirects are not followed, so the 302's Location and Set-Cookie headers can be read
        // directly.
        submit.setInstanceFollowRedirects(false);
        submit.setDoOutput(true);
        // URL-encoded form body, where %40 stands for the @ sign.
        submit.getOutputStream().write("account=web7007%40example.com&password=secret".getBytes(US_ASCII));
        assertEquals(302, submit.getResponseCode());
        String codeUrl = submit.getHeaderField("Location");
        // Puts the passport cookie into the WebView cookie store under the code URL, where a real
        // page load would have left it.
        CookieManager.getInstance().setCookie(codeUrl, submit.getHeaderField("Set-Cookie"));
        try {
            // Hands the code URL to the page's WebViewClient as a navigation would, which starts
            // the app's own sign-in.
            shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, codeUrl);
            GVSUser user = stored(GVSUserEvent.class, e -> e.getEventType() == GVSUserEventType.SIGNIN).getUser();
            assertEquals("web7007", user.getUserName());
            assertEquals(GVSUserEventType.SIGNIN_NETEASE.toString(), GVSSharedPreference.getUserType());

            // A STORED COUNT answer for this request shows the session went along with it.
            GVSFeedHttp.getInstance().count(user.getUserId(), PAGE);
            stored(GVSNotificationEvent.class, e -> e.getEventType() == GVSNotificationEventType.COUNT
                    && e.getPageId() == PAGE);
        } finally {
            // the header stays on the shared client for the app's life: not into the next test
            GVSNetworkHttp.client.removeHeader("cookie");
        }
    }

    // ---- shared steps ----

    /** Signs in seed user n (mobile 1380000000n, password gvs nnnnnn) as GVSSignInFragment does. */
    private GVSUser signIn(int n) {
        // For example, n = 3 gives mobile 13800000003 and password gvs333333. String.repeat needs
        // Java 11 or later.
        return signIn("1380000000" + n, "gvs" + String.valueOf(n).repeat(6));
    }

    private GVSUser signIn(String mobile, String password) {
        // Only the MD5 hex of the password is sent.
        GVSUserHttp.getInstance().signinMobile(mobile, GVSUtils.getMD5HexString(password), PAGE);
        GVSUser user = stored(GVSUserEvent.class, e -> e.getEventType() == GVSUserEventType.SIGNIN
                && e.getPageId() == PAGE).getUser();
        assertEquals(user.getUserId(), GVSSharedPreference.getUserId());
        assertTrue(GVSSharedPreference.isLogined());
        // the service refreshes every cached item after a sign-in: let those answers in first
        mDevice.quiet();
        // Drops everything that arrived during sign-in and the refreshes after it, so later waits
        // cannot match a stale event.
        mEvents.clear();
        return user;
    }

    private List<GVSComment> comments(GVSVideo video) {
        // Fetches the video's comments and returns the list from the STORED GET event tagged with
        // PAGE.
        GVSVideoHttp.getInstance().getComments(video, 20, 0, PAGE);
        return stored(GVSCommentEvent.class, e -> e.getEventType() == GVSCommentEventType.GET
                && e.getPageId() == PAGE).getCommentList();
    }

    private int[] count() {
        // Asks for the counters of the user the application holds as signed in, and returns the
        // array from the STORED COUNT event.
        GVSFeedHttp.getInstance().count(GVSApplication.getInstance().getUser_2().getUserId(), PAGE);
        return stored(GVSNotificationEvent.class, e -> e.getEventType() == GVSNotificationEventType.COUNT
                && e.getPageId() == PAGE).getCount();
    }

    /**
     * Linear search that returns the first match. No match fails with the whole list in the
     * message.
     */
    private static <T> T find(List<T> list, Predicate<T> match) {
        for (T item : list) {
            if (match.test(item)) {
                return item;
            }
        }
        throw new AssertionError("not in " + list);
    }

    private <T extends GVSEvent> T stored(Class<T> type, Predicate<T> match) {
        // Most waits ask for STORED, so the asserts that follow read data the app has already put
        // in its cache and preferences.
        return await(type, GVSEventStatus.STORED, match);
    }

    /** Runs the app until an event of that type, status and kind arrives, and takes it off the list. */
    @SuppressWarnings("unchecked")
    private <T extends GVSEvent> T await(Class<T> type, GVSEventStatus status, Predicate<T> match) {
        // The deadline is checked only after a pass, so the list is scanned at least once even if
        // the time has already run out.
        long end = System.currentTimeMillis() + WAIT_MS;
        do {
            // Iterates a snapshot, so events added during the pass are seen on the next one. The
            // first match in arrival order wins.
            for (GVSEvent event : mEvents) {
                if (type.isInstance(event) && event.getEventStatus() == status && match.test((T) event)) {
                    // Removing the match lets two waits for the same kind of event each take a
                    // different one. An example is the two GET_INFO waits for video 2.
                    mEvents.remove(event);
                    return (T) event;
                }
            }
            // Gives the app another 50 ms step before the list is scanned again.
            mDevice.settle(50);
        } while (System.currentTimeMillis() < end);
        throw new AssertionError("no " + status + " " + type.getSimpleName() + " among " + mEvents);
    }

    /** An MP4 (ftyp, moov with mvhd and trak/tkhd, mdat) of the given size and length, 6 MiB long: two parts. */
    private static File mp4(int width, int height, int seconds) throws Exception {
        // 6 MiB is 6,291,456 bytes, more than one 5 MiB part.
        ByteBuffer b = ByteBuffer.allocate(6 * 1024 * 1024);
        // ftyp box of 16 bytes: size, type, brand isom and a zero minor version.
        b.putInt(16).put("ftypisom".getBytes(US_ASCII)).putInt(0);
        // moov box of 216 bytes: its 8-byte header, a 108-byte mvhd and a 100-byte trak.
        b.putInt(8 + 108 + 100).put("moov".getBytes(US_ASCII));
        // mvhd holds its header, version/flags, creation and modification times, timescale 1000
        // and duration seconds*1000 (3000 for 3 s). That is 28 bytes, and the 80 skipped next
        // bring it to 108.
        b.putInt(108).put("mvhd".getBytes(US_ASCII)).putInt(0).putInt(0).putInt(0).putInt(1000).putInt(seconds * 1000);
        b.position(b.position() + 80);
        // trak of 100 bytes holding a 92-byte tkhd. The 8 header bytes plus the 76 skipped bytes
        // reach the width and height fields.
        b.putInt(100).put("trak".getBytes(US_ASCII)).putInt(92).put("tkhd".getBytes(US_ASCII));
        b.position(b.position() + 76);
        // Width and height are 16.16 fixed point, so 1280 is written as 1280 << 16.
        b.putInt(width << 16).putInt(height << 16);
        // mdat takes the rest of the buffer. remaining() is read before its header is written, so
        // the size includes those 8 bytes.
        b.putInt(b.remaining()).put("mdat".getBytes(US_ASCII));
        while (b.hasRemaining()) {
            // Filler bytes vary with the position rather than staying zero.
            b.put((byte) (b.position() * 31));
        }
        // Fixed name in the app's cache directory, and each call overwrites it.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "compressed.mp4");
        Files.write(file.toPath(), b.array());
        return file;
    }
}
