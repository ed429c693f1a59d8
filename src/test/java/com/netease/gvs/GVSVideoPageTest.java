/*
 * Reaches the video page the ways a user would: a favourite, a card's title or player, a push
 * notification, a game logo. It checks the action bar title, the player, comments, the favourite
 * toggle and the update prompt. Each test launches through its own GVSDevice against a server
 * started once for the class. Helpers walk the view tree: withText and first return only shown
 * views, and texts collects every TextView's text. Some tests change Robolectric's device before
 * launching, such as the network type, the paused choreographer or the installed version name.
 */
package com.netease.gvs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.netease.gvs.activity.GVSMainActivity;
import com.netease.gvs.activity.GVSVideoPlayActivity;
import com.netease.gvs.data.GVSSharedPreference;
import com.netease.gvs.entity.GVSVideo;
import com.netease.gvs.fragment.GVSVideoListFragment;
import com.netease.gvs.fragment.GVSVideoMainFragment;
import com.netease.gvs.util.GVSTimeHelper;
import com.netease.gvs.view.GVSCommentView;
import com.netease.gvs.view.GVSFavoritesVideoView;
import com.netease.gvs.view.GVSUserView;
import com.netease.gvs.view.GVSVideoCardView;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The video page and the ways to it, from the app's start as a user would. */
@RunWith(RobolectricTestRunner.class)
public class GVSVideoPageTest {
    private final GVSDevice mDevice = new GVSDevice();

    @BeforeClass
    public static void startServer() throws Exception {
        GVSDevice.server(0);
    }

    @After
    public void shutdown() {
        // Runs after every test so each launch starts from a shut-down device.
        mDevice.shutdown();
    }

    @Test
    public void favouriteVideoOpensItsPage() {
        // Signs in as user 1, whose seeded favourites and videos under review some tests rely on.
        GVSMainActivity main = signIn("13800000001", "gvs111111");
        // The favourites button sits in the Mine tab's view, shown once signed in.
        main.getSupportFragmentManager().findFragmentByTag("mine").getView().findViewById(R.id.bt_collect).performClick();
        mDevice.settle(1500);
        // seed: user 1 keeps a video
        View row = first(main.getWindow().getDecorView(), GVSFavoritesVideoView.class);
        // The row's title is read before the click, to compare with the page opened.
        String title = ((TextView) row.findViewById(R.id.tv_title)).getText().toString();

        row.findViewById(R.id.root).performClick();
        mDevice.settle(1000);
        assertEquals(title, title(main));
    }

    @Test
    public void touchOnCardTitleOpensItsVideo() {
        GVSMainActivity main = (GVSMainActivity) mDevice.launch();
        ListView list = homeList(main);
        View card = first(list, GVSVideoCardView.class);
        GVSVideo video = (GVSVideo) list.getItemAtPosition(list.getPositionForView(card));

        // The tap is on the card's title text, not on its player.
        mDevice.tap(card.findViewById(R.id.tv_title));
        assertEquals(video.getTitle(), title(main));
    }

    @Test
    public void touchOnMyVideoUnderReviewOpensItsPage() {
        GVSMainActivity main = signIn("13800000001", "gvs111111");
        ListView list = main.getSupportFragmentManager().findFragmentByTag("mine").getView().findViewById(R.id.xlv_list);
        // seed: user 1 has videos that are not approved, whose rows show their delete button
        for (int position = 0; position < list.getCount(); position++) {
            // Walks adapter positions, not drawn rows, so a video further down still counts.
            Object item = list.getItemAtPosition(position);
            if (item instanceof GVSVideo && ((GVSVideo) item).getStatus() != GVSVideo.GVSStatus.NORMAL) {
                list.setSelection(position);
                mDevice.settle(300);
                // Drawn children start at the first visible position: position 12 with 9 first
                // visible is child 3.
                View row = list.getChildAt(position - list.getFirstVisiblePosition());
                assertTrue(row.findViewById(R.id.bt_delete).isShown());

                mDevice.tap(row.findViewById(R.id.tv_title));
                assertEquals(((GVSVideo) item).getTitle(), title(main));
                // Stops at the first video not NORMAL; the AssertionError below is reached only
                // when none exists.
                return;
            }
        }
        throw new AssertionError("no video under review");
    }

    @Test
    public void playButtonOffWifiLoadsTheVideo() {
        GVSMainActivity main = (GVSMainActivity) mDevice.launch();
        // openVideo taps the card's player and asserts the title before returning.
        openVideo(main, homeVideos(main).get(0));
        View player = videoPage(main).findViewById(R.id.vp_player);

        // the Robolectric device has no Wi-Fi: nothing plays until the play button is tapped
        mDevice.tap(player.findViewById(R.id.bt_play));
        // After the tap the VideoView must hold a URI ending in the seed clip's path.
        assertTrue(shadowOf((VideoView) player.findViewById(R.id.vv_video)).getVideoURIString().endsWith("/media/clip.mp4"));
    }

    @Test
    public void favouriteTapsAlternateOnTheServer() {
        GVSMainActivity main = signIn("13800000001", "gvs111111");
        mDevice.tap(main.findViewById(R.id.main_home));
        GVSVideo video = openVideo(main, homeVideos(main).get(0));
        // User 1's favourites as the server lists them, limit 20; serverIds reads the ids of the
        // videos array.
        String favourites = "/s/users/1/favorites/videos?limit=20";
        List<Integer> before = GVSDevice.serverIds(favourites, "videos");
        assertFalse(before.contains(video.getVideoId()));

        tap(main.findViewById(R.id.toolbar), "收藏");
        List<Integer> added = new ArrayList<>(before);
        // The expected list has the new favourite at its head, ahead of the older ones.
        added.add(0, video.getVideoId());
        assertEquals(added, GVSDevice.serverIds(favourites, "videos"));
        tap(main.findViewById(R.id.toolbar), "收藏");
        // The second tap must give back exactly the list from before the first.
        assertEquals(before, GVSDevice.serverIds(favourites, "videos"));
    }

    @Test
    public void pushTappedAfterBackingOutOpensItsVideo() throws Exception {
        GVSMainActivity main = (GVSMainActivity) mDevice.launch();
        // The video is read from the list before backing out of the main screen.
        GVSVideo video = homeVideos(main).get(0);
        main.onBackPressed();
        mDevice.settle(300);

        Application app = RuntimeEnvironment.getApplication();
        // The message string is JSON with a body, action 1 and the video's id, sent as the push
        // service's message action.
        app.sendBroadcast(new Intent("com.baidu.android.pushservice.action.MESSAGE").putExtra("message_string",
                "{\"body\":\"新视频\",\"action\":1,\"videoId\":" + video.getVideoId() + "}"));
        mDevice.settle(100);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The first notification posted; sending its content intent stands for the user's tap on
        // it.
        shadowOf(manager).getAllNotifications().get(0).contentIntent.send();

        // The activity settle returns must be the main screen, showing the pushed video's page.
        assertEquals(video.getTitle(), title((GVSMainActivity) mDevice.settle(1500)));
    }

    @Test
    public void videoPageMenuFavouritesOnceSignedIn() {
        GVSMainActivity main = (GVSMainActivity) mDevice.launch();
        GVSVideo video = openVideo(main, homeVideos(main).get(0));
        Toolbar toolbar = (Toolbar) main.findViewById(R.id.toolbar);
        // Share is in the toolbar before anyone signs in.
        assertNotNull(withText(toolbar, "分享"));

        tap(toolbar, "收藏");
        // Favouriting while signed out brings up the sign-in form; enter fills it and waits, and
        // the title shows the video page is back.
        enter(main, "13800000002", "gvs222222");
        assertEquals(video.getTitle(), title(main));
        // The checked state is read after sign-in, so the next tap must flip it on the video
        // object.
        boolean checked = toolbar.getMenu().findItem(R.id.menu_favorite).isChecked();
        tap(toolbar, "收藏");
        assertEquals(!checked, video.isFavorite());
    }

    @Test
    public void titleFollowsSwipeToNextVideo() {
        GVSMainActivity main = (GVSMainActivity) mDevice.launch();
        List<GVSVideo> videos = homeVideos(main);
        openVideo(main, videos.get(0));

        ((ViewPager) videoPage(main).findViewById(R.id.pager)).setCurrentItem(1, true);
        // The swipe animates, so 1 s lets the pager settle on the second page.
        mDevice.settle(1000);
        assertEquals(videos.get(1).getTitle(), title(main));
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void nextVideoSwipedToStartsFromItsBeginning() {
        // on Wi-Fi the video page loads each video it shows at once
        ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi network, set before the launch below.
        shadowOf(network).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        GVSMainActivity main = (GVSMainActivity) mDevice.launch();
        List<GVSVideo> videos = homeVideos(main);
        openVideo(main, videos.get(0));
        View page = videoPage(main);
        VideoView video = (VideoView) page.findViewById(R.id.vv_video);
        // the length of the seed clip, as the device's media framework reports it
        shadowOf(video).setDuration(5000);
        // With the duration set above, a tap on the seek bar must move the position past zero.
        mDevice.tap(page.findViewById(R.id.sb_position));
        assertTrue(video.getCurrentPosition() > 0);
        // the publisher's page over the video page and back: the page keeps where the video was
        mDevice.tap(first(page, GVSUserView.class).findViewById(R.id.root));
        main.onBackPressed();
        mDevice.settle(300);

        ((ViewPager) page.findViewById(R.id.pager)).setCurrentItem(1, true);
        mDevice.settle(1000);
        assertEquals(videos.get(1).getTitle(), title(main));
        // The same VideoView object is checked: after the swipe its position must be back at 0.
        assertEquals(0, video.getCurrentPosition());
    }

    @Test
    public void photoCommentSettlesAndIsSent() {
        // frames come with the clock, as a display's do: a page that asks for one in every frame
        // can't keep the looper from going idle
        ShadowChoreographer.setPaused(true);
        // Signed in as user 1 before the comment is written.
        GVSMainActivity main = signIn("13800000001", "gvs111111");
        main.findViewById(R.id.main_home).performClick();
        mDevice.settle(300);
        openVideo(main, homeVideos(main).get(0));
        View page = videoPage(main);
        // The camera button opens the picture choice; 500 ms lets it show.
        page.findViewById(R.id.bt_camera).performClick();
        mDevice.settle(500);

        page.findViewById(R.id.v_gallery).performClick();
        // receiveResult answers the activity the gallery click started, as a gallery app would.
        ShadowActivity screen = shadowOf((Activity) main);
        // the gallery hands back a photo
        screen.receiveResult(screen.getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(new File("stubs/server/data/images/video_1.png").getAbsoluteFile())));
        mDevice.settle(1000);
        // False only once layout has finished after the photo was shown; a view that asked for
        // layout in every frame would keep it true.
        assertFalse(main.getWindow().getDecorView().isLayoutRequested());

        ((EditText) page.findViewById(R.id.et_input)).setText("配图评论");
        // The comment with its text and photo is published, then given 1.5 s to reach the list.
        page.findViewById(R.id.tv_publish).performClick();
        mDevice.settle(1500);
        View comment = first(page, GVSCommentView.class);
        assertTrue(texts(comment).contains("配图评论"));
        // The first shown comment view must hold both the text and its picture.
        assertTrue(comment.findViewById(R.id.iv_image).isShown());
    }

    @Test
    public void textCommentAfterAPictureOnlyCommentShowsItsText() {
        // Paused for the same reason as in photoCommentSettlesAndIsSent.
        ShadowChoreographer.setPaused(true);
        GVSMainActivity main = signIn("13800000001", "gvs111111");
        mDevice.tap(main.findViewById(R.id.main_home));
        openVideo(main, homeVideos(main).get(0));
        View page = videoPage(main);
        mDevice.tap(page.findViewById(R.id.bt_camera));
        // The gallery's answer is set on the device before the gallery is tapped.
        mDevice.setGalleryPick(new File("stubs/server/data/images/video_1.png").getAbsoluteFile());
        mDevice.tap(page.findViewById(R.id.v_gallery));
        // a picture with no words, then words with no picture: the list shows the second in the first one's row
        mDevice.tap(page.findViewById(R.id.tv_publish));
        ((EditText) page.findViewById(R.id.et_input)).setText("只有文字");
        // The second comment is text only, published after the picture-only one.
        mDevice.tap(page.findViewById(R.id.tv_publish));
        mDevice.settle(500);

        TextView content = (TextView) first(page, GVSCommentView.class).findViewById(R.id.tv_content);
        // The message names the failure the check guards against: the words hidden in the reused
        // row.
        assertTrue("the text comment's words are hidden", content.isShown());
        assertEquals("只有文字", content.getText().toString());
    }

    @Test
    public void fullScreenPlayerRebuiltFromItsSavedStateShowsItsVideo() {
        GVSMainActivity main = (GVSMainActivity) mDevice.launch();
        GVSVideo video = homeVideos(main).get(0);
        // The player is started directly, with only the video id as an extra.
        main.startActivity(new Intent(main, GVSVideoPlayActivity.class).putExtra("video_id", video.getVideoId()));
        Activity play = mDevice.settle(300);

        // the system drops the player and builds it again from its saved state
        play.recreate();
        mDevice.settle(300);
        // mDevice.current() is read, not play, because recreate replaces the activity instance.
        assertEquals(video.getTitle(), ((TextView) mDevice.current().findViewById(R.id.tv_title)).getText().toString());
    }

    @Test
    public void gamePageFilterTappedAgainStaysSelected() {
        GVSMainActivity main = (GVSMainActivity) mDevice.launch();
        // The game logo on the first shown card opens that game's page.
        mDevice.tap(first(homeList(main), GVSVideoCardView.class).findViewById(R.id.iv_game_logo));
        tap(main.findViewById(R.id.toolbar), "筛选");
        // The filter dialog's 最热 option starts selected.
        View hottest = withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "最热");
        assertTrue(hottest.isSelected());

        // A second tap on the selected option must not clear it.
        mDevice.tap(hottest);
        assertTrue(hottest.isSelected());
    }

    @Test
    public void laterKeepsTheUpdatePromptAwayOnReturn() {
        // Set before launch so the check at start compares the offered version with this one.
        installedVersion("1.0.0");
        GVSMainActivity main = (GVSMainActivity) mDevice.launch();
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        // The negative button carries the later choice.
        Button later = prompt.getButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("以后再说", later.getText().toString());
        later.performClick();

        // Backing out and launching again must not bring the prompt back.
        main.onBackPressed();
        mDevice.settle(300);
        mDevice.launch();
        // getLatestDialog may still return the old prompt; it must no longer be showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void anotherOfferedVersionBringsThePromptBack() {
        installedVersion("0.9.0");
        // "later" was said to 0.9.5 a moment ago; the server now offers its own latest
        GVSSharedPreference.setAppNewVersion("0.9.5");
        // The stored answer names 0.9.5 and the current time, so only a different version from the
        // server can bring the prompt back at once.
        GVSSharedPreference.setAppVersionLastShowTime(GVSTimeHelper.now());

        mDevice.launch();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    private GVSMainActivity signIn(String mobile, String password) {
        GVSMainActivity main = (GVSMainActivity) mDevice.launch();
        main.findViewById(R.id.main_mine).performClick();
        mDevice.settle(500);
        // enter waits after the click, so the returned screen is already signed in.
        enter(main, mobile, password);
        return main;
    }

    private void enter(GVSMainActivity main, String mobile, String password) {
        ((EditText) main.findViewById(R.id.et_mobile)).setText(mobile);
        ((EditText) main.findViewById(R.id.et_password)).setText(password);
        main.findViewById(R.id.bt_signin).performClick();
        mDevice.quiet();
    }

    /** The videos of the home tab's first list, in its order. */
    private static List<GVSVideo> homeVideos(GVSMainActivity main) {
        ListView list = homeList(main);
        List<GVSVideo> videos = new ArrayList<>();
        // Walks adapter positions, so videos not drawn are included too; non-video items are
        // skipped.
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i) instanceof GVSVideo) {
                videos.add((GVSVideo) list.getItemAtPosition(i));
            }
        }
        return videos;
    }

    private static ListView homeList(GVSMainActivity main) {
        for (Fragment page : main.getSupportFragmentManager().findFragmentByTag("home").getChildFragmentManager()
                .getFragments()) {
            // the list on screen (a stale copy of the first page may stand beside it)
            if (page instanceof GVSVideoListFragment && ((ListView) page.getView().findViewById(R.id.xlv_list)).getChildCount() > 0) {
                return (ListView) page.getView().findViewById(R.id.xlv_list);
            }
        }
        throw new AssertionError("no video list");
    }

    /** Taps the video's card in the home list, on its player. */
    private GVSVideo openVideo(GVSMainActivity main, GVSVideo video) {
        // Only drawn children are searched, so the video's card must be on screen.
        ListView list = homeList(main);
        for (int i = 0; i < list.getChildCount(); i++) {
            View card = list.getChildAt(i);
            int position = list.getPositionForView(card);
            // Compared by identity: the video must be the object this list's adapter holds, as
            // homeVideos returns it.
            if (card instanceof GVSVideoCardView && list.getItemAtPosition(position) == video) {
                // A tap on the card's player opens the video page; the title assert confirms it.
                mDevice.tap(card.findViewById(R.id.vp_player));
                assertEquals(video.getTitle(), title(main));
                return video;
            }
        }
        throw new AssertionError("no card for " + video.getTitle());
    }

    private static View videoPage(GVSMainActivity main) {
        for (Fragment page : main.getSupportFragmentManager().findFragmentByTag("home").getChildFragmentManager()
                .getFragments()) {
            // The video page is a child fragment of the home tab, not a separate activity.
            if (page instanceof GVSVideoMainFragment) {
                return page.getView();
            }
        }
        throw new AssertionError("no video page");
    }

    private void tap(View root, String text) {
        View view = withText(root, text);
        // On failure the message lists every text under root, to show what was there instead.
        assertNotNull(text + " not among " + texts(root), view);
        mDevice.tap(view);
        // Waits after the tap so the caller sees its effect.
        mDevice.quiet();
    }

    private static String title(GVSMainActivity main) {
        // String.valueOf turns a null title into "null" instead of throwing, so the assert reports
        // the mismatch.
        return String.valueOf(main.getSupportActionBar().getTitle());
    }

    private static void installedVersion(String versionName) {
        Application app = RuntimeEnvironment.getApplication();
        // Changes the version name in Robolectric's package info for the app's own package.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = versionName;
    }

    private static View withText(View view, String text) {
        // isShown also checks ancestors, so a hidden view ends the search of its whole subtree.
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        // Depth-first in child order; the first match found wins.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = withText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static View first(View view, Class<? extends View> type) {
        // Unlike withText, children of a hidden view are still visited, though none of them can
        // count as shown.
        if (type.isInstance(view) && view.isShown()) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = first(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Every TextView's text below view, hidden or not, in depth-first order.
     */
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }
}
