/*
 * Drives the app under Robolectric against one server started for the whole class. Each test
 * checks what the user sees, or what the server recorded, against that server's own answers. Each
 * test launches the main screen through a per-test GVSDevice, acts by taps and text fields, then
 * lets time pass with settle or quiet before asserting. The server's state outlives each test, so
 * a test that changes it puts it back in a finally block. Events registers on the app's event bus
 * and records, in arrival order, the stored events a test waits for.
 */
package com.netease.gvs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.netease.gvs.activity.GVSMainActivity;
import com.netease.gvs.app.GVSApplication;
import com.netease.gvs.app.GVSEventBusManager;
import com.netease.gvs.data.GVSSharedPreference;
import com.netease.gvs.dialog.GVSShareDialog;
import com.netease.gvs.entity.GVSGame;
import com.netease.gvs.entity.GVSUser;
import com.netease.gvs.entity.GVSVideo;
import com.netease.gvs.event.GVSEvent;
import com.netease.gvs.event.GVSHttpFailedEvent;
import com.netease.gvs.event.GVSNotificationEvent;
import com.netease.gvs.event.GVSPageEvent;
import com.netease.gvs.event.GVSUserEvent;
import com.netease.gvs.fragment.GVSProfileNewFragment;
import com.netease.gvs.fragment.GVSVideoListFragment;
import com.netease.gvs.http.GVSFeedHttp;
import com.netease.gvs.http.GVSUserHttp;
import com.netease.gvs.util.GVSResourceHelper;
import com.netease.gvs.util.GVSUtils;
import com.netease.gvs.util.GVSVideoUploader;
import com.netease.gvs.view.GVSVideoCardView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import gvsserver.GVSStubServer;

/**
 * The app against the replacement server: the home lists and load more, sign-in by mobile and by
 * Weibo, a renewed session, a share from a video card, and the push token.
 */
@RunWith(RobolectricTestRunner.class)
public class GVSServerJobsTest {
    private static GVSStubServer sServer;
    /**
     * JUnit builds a new test object for each test method, so each test gets its own device.
     */
    private final GVSDevice mDevice = new GVSDevice();

    @BeforeClass
    public static void startServer() throws Exception {
        // serverTitles reads the address back through getBaseUrl, so nothing here relies on a
        // fixed port.
        sServer = GVSDevice.server(0);
    }

    @After
    public void shutdown() {
        // Runs after every test, failed ones included, so the next launch does not meet a device
        // left running.
        mDevice.shutdown();
    }

    @Test
    public void homeTabListsTheServersHotAndNewVideos() throws Exception {
        // The cast fails the test at once if the first screen reached is not the main activity.
        GVSMainActivity main = (GVSMainActivity) mDevice.launch();
        Fragment home = main.getSupportFragmentManager().findFragmentByTag("home");

        List<List<String>> shown = new ArrayList<>();
        // Only GVSVideoListFragment children are kept; titles come from each list's adapter, in
        // the order the child fragment manager holds the pages.
        for (Fragment page : home.getChildFragmentManager().getFragments()) {
            if (page instanceof GVSVideoListFragment) {
                shown.add(titles((ListView) page.getView().findViewById(R.id.xlv_list)));
            }
        }

        // one page each, in the pager's order: hot (listType 1), then new (listType 3)
        assertEquals(Arrays.asList(serverTitles(1, 0), serverTitles(3, 0)), shown);
    }

    @Test
    public void signInWithMobileAndPassword() {
        GVSMainActivity main = signInPage();

        // enter clicks sign-in without waiting, so shows can catch the short-lived alert while it
        // is still up.
        enter(main, "13800000001", "wrong-password");
        // the failure's errno picks the alert text (GVSEventBusActivity), shown for a second
        assertTrue(shows(main, GVSResourceHelper.getString(R.string.error_40102)));
        // The rejected password must leave the app signed out before the right one is tried.
        assertFalse(GVSApplication.isLogined());

        signIn(main, "13800000001", "gvs111111");
        assertTrue(GVSApplication.isSignIned());
        // The server answers this mobile number with user id 1, the id the other tests also sign
        // in as.
        assertEquals(1, GVSSharedPreference.getUserId());
    }

    @Test
    public void passwordChangedWithATrailingSpaceSignsInWithoutIt() {
        // The password change needs a signed-in user, so the test signs in first.
        GVSMainActivity main = signInPage();
        signIn(main, "13800000001", "gvs111111");
        try {
            mDevice.tap(main.findViewById(R.id.menu_settings));
            mDevice.tap(main.findViewById(R.id.pre_change_pwd));
            // the page checks the new password trimmed: a space typed after it is no part of it
            ((EditText) main.findViewById(R.id.et_old_pwd)).setText("gvs111111");
            ((EditText) main.findViewById(R.id.et_new_pwd)).setText("gvs555555 ");
            ((EditText) main.findViewById(R.id.et_confirm_pwd)).setText("gvs555555");
            // The new-password field still holds the trailing space when submit is tapped; quiet
            // lets the change reach the server before the page is left.
            mDevice.tap(main.findViewById(R.id.bt_submit));
            mDevice.quiet();
            // sign out, at the foot of the settings page: scrolled into view
            View logout = main.findViewById(R.id.bt_logout);
            ((View) logout.getParent().getParent()).scrollTo(0, logout.getBottom());
            // Signing out clears the session, so the sign-in below must go to the server with the
            // new password.
            mDevice.tap(logout);
            mDevice.quiet();
            assertFalse(GVSApplication.isSignIned());

            // The password without the space succeeds only if the server stored the trimmed value.
            signIn(main, "13800000001", "gvs555555");
            assertTrue(GVSApplication.isSignIned());
        } finally {
            // the server serves the whole class: user 1's seed password back for its other tests
            GVSUserHttp.getInstance().changePassword(GVSUtils.getMD5HexString("gvs555555"),
                    GVSUtils.getMD5HexString("gvs111111"), 0);
            // Lets the reverse change finish before the uploader restarts and before the class's
            // next test signs in as user 1.
            mDevice.quiet();
            // the uploader outlives the test too: the sign-out stopped it, and a sign-in off Wi-Fi doesn't restart it
            GVSVideoUploader.getInstance().startUpload();
        }
    }

    @Test
    public void expiredSessionIsRenewedByTokenSignIn() {
        // -1 accepts count events of any page id, so the Mine page's own count is caught whatever
        // page it posts for.
        Events mine = new Events(-1);
        GVSEventBusManager.getEventBus().register(mine);
        signIn(signInPage(), "13800000002", "gvs222222");
        // the Mine page asks for its own count when it shows: that one is answered in the old session
        for (int i = 0; i < 40 && !mine.seen.contains("COUNT"); i++) {
            // At most 40 waits of 100 ms, about four seconds; the loop stops as soon as a COUNT is
            // seen and falls through without failing if none comes.
            mDevice.settle(100);
        }
        // Unregistered before the session expires, so nothing from the old session reaches the
        // list asserted below.
        GVSEventBusManager.getEventBus().unregister(mine);
        // From here the server rejects the old session, so the next count request meets errno
        // 40101.
        sServer.expireSessions();
        // The no-argument constructor records only page 0's count events, the page of the test's
        // own count requests.
        Events events = new Events();
        GVSEventBusManager.getEventBus().register(events);

        // The first request meets the expired session; the 1.5 s settle gives the failure and the
        // token sign-in time to come back before the second request.
        GVSFeedHttp.getInstance().count(0, 0);
        mDevice.settle(1500);
        GVSFeedHttp.getInstance().count(0, 0);
        mDevice.settle(1000);
        // Unregistered before asserting, so later events cannot change seen.
        GVSEventBusManager.getEventBus().unregister(events);

        // 40101, then the sign-in by token, then the same request answered in the new session
        assertEquals(Arrays.asList("failed 40101", "SIGNIN", "COUNT"), events.seen);
        // The token sign-in leaves the app signed in without the user entering anything.
        assertTrue(GVSApplication.isSignIned());
    }

    @Test
    public void weiboSignInFromTheSignInPage() {
        GVSMainActivity main = signInPage();

        // The 2 s settle covers both the Weibo authorisation and the app's sign-in that follows
        // it.
        main.findViewById(R.id.bt_weibo).performClick();
        mDevice.settle(2000);

        // the share SDK's authorisation, then the app's sign-in with the encrypted token
        String uid = ShareSDK.getPlatform(SinaWeibo.NAME).getDb().getUserId();
        // The Weibo sign-in is stored as its own user type, separate from the mobile sign-in.
        assertTrue(GVSApplication.isLogined());
        assertEquals(GVSUserEvent.GVSUserEventType.SIGNIN_WEIBO.toString(), GVSSharedPreference.getUserType());
        GVSUser user = GVSApplication.getInstance().getUser_2();
        assertEquals(GVSSharedPreference.getUserId(), user.getUserId());
        // The default name is the prefix plus the uid's last four characters: a uid ending in 1234
        // gives 微博用户1234.
        assertEquals("微博用户" + uid.substring(uid.length() - 4), user.getUserName());
        // a new user: the new-profile page comes next
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("mine").getChildFragmentManager()
                .getFragments().stream().anyMatch(f -> f instanceof GVSProfileNewFragment && f.isVisible()));
    }

    @Test
    public void shareFromAVideoCardEndsInTheDialogsSuccess() {
        GVSMainActivity main = (GVSMainActivity) mDevice.launch();
        ListView list = shownList(main);
        View card = null;
        // Takes the first drawn child that is a video card; other rows, such as a footer, are
        // skipped.
        for (int i = 0; card == null && i < list.getChildCount(); i++) {
            if (list.getChildAt(i) instanceof GVSVideoCardView) {
                card = list.getChildAt(i);
            }
        }
        // getPositionForView maps the card's row back to its adapter position, so video is the
        // item that card shows.
        GVSVideo video = (GVSVideo) list.getAdapter().getItem(list.getPositionForView(card));

        card.findViewById(R.id.ll_share).performClick();
        // The most recent dialog Robolectric saw; it must be the share dialog and on screen.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof GVSShareDialog && dialog.isShowing());
        dialog.findViewById(R.id.bt_sina).performClick();
        mDevice.settle(1500);

        // The success toast and the closed dialog show the share completed inside the app.
        assertEquals(GVSResourceHelper.getString(R.string.toast_share_succeed), ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.isShowing());
        // The server's share log holds each request as path and parameters; the Sina button's
        // share carries channelId 1.
        assertTrue(sServer.logs("share").contains("/s/app/videos/" + video.getVideoId() + "/share {channelId=1}"));
    }

    @Test
    public void pushTokenReachesTheServerAtTheStart() {
        mDevice.launch();

        String token = GVSApplication.getInstance().getPushServiceToken();
        assertTrue(token != null && !token.isEmpty());
        // The server keys the token it received by device id; a match shows launching the app
        // alone sent it.
        assertEquals(token, sServer.pushToken(GVSApplication.getInstance().getDeviceId_2()));
    }

    @Test
    public void loadMoreOnTheHomeListAddsTheSecondPage() throws Exception {
        GVSMainActivity main = (GVSMainActivity) mDevice.launch();
        ListView list = null;
        // The new list is found by content: the page whose titles equal the server's first
        // listType 3 page.
        for (Fragment page : main.getSupportFragmentManager().findFragmentByTag("home").getChildFragmentManager().getFragments()) {
            if (page instanceof GVSVideoListFragment && titles(listOf(page)).equals(serverTitles(3, 0))) {
                list = listOf(page);
            }
        }

        // a tap on the footer, below a full page, loads the next one
        list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).performClick();
        // Gives the offset-15 request time to return and the adapter time to grow.
        mDevice.settle(1500);

        List<String> both = new ArrayList<>(serverTitles(3, 0));
        both.addAll(serverTitles(3, 15));
        // Two pages of limit 15 make 30, so this also proves the server has a full second page and
        // not a short one.
        assertEquals(30, both.size());
        // The list must hold both pages in order: the first page's titles, then the second's, with
        // nothing repeated.
        assertEquals(both, titles(list));
    }

    @Test
    public void aSecondSearchSentBeforeTheFirstAnswersShowsOnlyItsOwnResults() {
        GVSMainActivity main = (GVSMainActivity) mDevice.launch();
        mDevice.tap(main.findViewById(R.id.main_search));
        View search = main.getSupportFragmentManager().findFragmentByTag("search").getView();
        EditText input = (EditText) search.findViewById(R.id.et_input);
        input.setText("速通");
        // The second search is sent straight after the first with no wait, so the first answer can
        // still be outstanding.
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        input.setText("漂移");
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // quiet lets both answers arrive before the list is read.
        mDevice.quiet();

        assertEquals(Arrays.asList("漂移过弯集锦"), titles((ListView) search.findViewById(R.id.lv_suggestions)));
    }

    @Test
    public void gameChooserShowsOnlyTheGamesOfTheLastKeystroke() {
        GVSMainActivity main = (GVSMainActivity) mDevice.launch();
        // The chooser is opened by posting its page event on the bus rather than by a tap.
        GVSEventBusManager.getEventBus().post(new GVSPageEvent(GVSPageEvent.GVSPageEventType.PAGE_VIDEO_SELECT_GAME));
        mDevice.quiet();
        ListView list = (ListView) main.findViewById(R.id.lv_games);
        // The input is found through the list's parent, the chooser's own layout.
        EditText input = (EditText) ((View) list.getParent()).findViewById(R.id.et_input);
        // Two texts set back to back, with no wait between them, stand for two keystrokes.
        input.setText("糖");
        input.setText("极速");
        mDevice.quiet();

        ListAdapter games = list.getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < games.getCount(); i++) {
            // Only GVSGame items are named; any other adapter item is skipped.
            if (games.getItem(i) instanceof GVSGame) {
                names.add(((GVSGame) games.getItem(i)).getGameName());
            }
        }
        assertEquals(Arrays.asList("极速狂飙"), names);
    }

    /** The stored events, in the order the app posts them; counts only of the test's page 0. */
    public static class Events {
        /**
         * Package-private so the tests read it after unregistering; entries are "failed " plus an
         * errno, "SIGNIN" or "COUNT".
         */
        final List<String> seen = new ArrayList<>();
        /** The page whose counts are listed; -1 for every page. */
        private final int mPage;

        Events() {
            // Page 0 only, the page of the test's own count requests.
            this(0);
        }

        Events(int page) {
            mPage = page;
        }

        public void onEvent(GVSHttpFailedEvent event) {
            // Records only NOTIF_COUNT failures in STORED status for the chosen page, for example
            // "failed 40101".
            if (event.getEventStatus() == GVSEvent.GVSEventStatus.STORED && (mPage < 0 || event.getPageId() == mPage)
                    && event.getEventType() == GVSHttpFailedEvent.GVSHttpFailedEventType.NOTIF_COUNT) {
                seen.add("failed " + event.getErrNo());
            }
        }

        public void onEvent(GVSUserEvent event) {
            // SIGNIN events of any page, STORED only; other user event types such as SIGNIN_WEIBO
            // are not recorded.
            if (event.getEventStatus() == GVSEvent.GVSEventStatus.STORED
                    && event.getEventType() == GVSUserEvent.GVSUserEventType.SIGNIN) {
                seen.add(event.getEventType().name());
            }
        }

        public void onEvent(GVSNotificationEvent event) {
            // the sign-in also sends the push token (TOKEN), the user's page asks for its own count
            if (event.getEventStatus() == GVSEvent.GVSEventStatus.STORED && (mPage < 0 || event.getPageId() == mPage)
                    && event.getEventType() == GVSNotificationEvent.GVSNotificationEventType.COUNT) {
                // Adds "COUNT", the same text the wait loop in
                // expiredSessionIsRenewedByTokenSignIn looks for.
                seen.add(event.getEventType().name());
            }
        }
    }

    private GVSMainActivity signInPage() {
        GVSMainActivity main = (GVSMainActivity) mDevice.launch();
        // The Mine tab holds the sign-in form while nobody is signed in; 500 ms lets it show.
        main.findViewById(R.id.main_mine).performClick();
        mDevice.settle(500);
        return main;
    }

    private void signIn(GVSMainActivity main, String mobile, String password) {
        enter(main, mobile, password);
        // Waits for the sign-in's replies, so callers can assert the signed-in state at once.
        mDevice.quiet();
    }

    /**
     * Static and does not wait, so a caller can poll for short-lived feedback such as the error
     * alert.
     */
    private static void enter(GVSMainActivity main, String mobile, String password) {
        ((EditText) main.findViewById(R.id.et_mobile)).setText(mobile);
        ((EditText) main.findViewById(R.id.et_password)).setText(password);
        main.findViewById(R.id.bt_signin).performClick();
    }

    private boolean shows(GVSMainActivity main, String text) {
        // Up to 20 checks with a 100 ms settle before each, about two seconds, on the activity
        // settle returns; false if the text never appears.
        for (int i = 0; i < 20; i++) {
            if (GVSDevice.visibleTexts(mDevice.settle(100)).contains(text)) {
                return true;
            }
        }
        return false;
    }

    private static List<String> titles(ListView list) {
        // Read from the adapter, not drawn rows, so items scrolled out of view count; non-video
        // items such as the footer are left out.
        List<String> titles = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof GVSVideo) {
                titles.add(((GVSVideo) adapter.getItem(i)).getTitle());
            }
        }
        return titles;
    }

    private static ListView listOf(Fragment page) {
        return (ListView) page.getView().findViewById(R.id.xlv_list);
    }

    /** The video list on screen: the home tab's visible page. */
    private static ListView shownList(GVSMainActivity main) {
        for (Fragment page : main.getSupportFragmentManager().findFragmentByTag("home").getChildFragmentManager().getFragments()) {
            // getUserVisibleHint marks the pager's current page; if no list page has it the test
            // fails with an AssertionError.
            if (page instanceof GVSVideoListFragment && page.getUserVisibleHint()) {
                return listOf(page);
            }
        }
        throw new AssertionError("no video list shown");
    }

    /** The titles of a page the server lists for listType 1 (hot) or 3 (new), as the app asks for them. */
    private static List<String> serverTitles(int listType, int offset) throws Exception {
        // The same query the app sends, with os=1 and limit 15, so offset 15 asks for the second
        // page.
        URL url = new URL(sServer.getBaseUrl() + "/s/videos?listType=" + listType + "&os=1&limit=15&offset=" + offset);
        try (InputStream in = url.openStream()) {
            // The body is read whole as UTF-8 and only its videos array is used;
            // try-with-resources closes the stream.
            JSONArray videos = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("videos");
            List<String> titles = new ArrayList<>();
            for (int i = 0; i < videos.length(); i++) {
                titles.add(videos.getJSONObject(i).getString("title"));
            }
            return titles;
        }
    }
}
