/*
 * Exercises the Mine tab's video flows end to end on a Robolectric-launched main activity, against
 * a stub server that is started once for the whole class and clips that ffmpeg generates into a
 * temporary folder. Each UI test first signs a seed user in through mineTab, then moves between
 * screens by clicking. It waits with waitFor, which lets the device settle between checks, and it
 * checks results against the server's public video listing through serverVideo. Tests that queue
 * uploads share the GVSVideoUploader singleton, so each one either waits until the uploader holds
 * no task or cancels its own task before it ends.
 */
package com.netease.gvs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.netease.gvs.activity.GVSMainActivity;
import com.netease.gvs.app.GVSEventBusManager;
import com.netease.gvs.data.GVSDataBaseManager;
import com.netease.gvs.data.GVSDataCache;
import com.netease.gvs.data.GVSSharedPreference;
import com.netease.gvs.entity.GVSGame;
import com.netease.gvs.entity.GVSVideo;
import com.netease.gvs.entity.GVSVideoUploadTask;
import com.netease.gvs.event.GVSEvent;
import com.netease.gvs.event.GVSSystemEvent;
import com.netease.gvs.fragment.GVSVideoEditFragment;
import com.netease.gvs.http.GVSFileHttp;
import com.netease.gvs.fragment.GVSVideoGameFragment;
import com.netease.gvs.fragment.GVSVideoPreviewFragment;
import com.netease.gvs.fragment.GVSVideoPublishFragment;
import com.netease.gvs.util.GVSResourceHelper;
import com.netease.gvs.util.GVSUtils;
import com.netease.gvs.util.GVSVideoHelper;
import com.netease.gvs.util.GVSVideoUploader;
import com.netease.gvs.view.GVSRangeSeekbar;
import com.netease.gvs.view.GVSVideoCardView;

import me.maxwin.view.XListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import gvsserver.GVSStubServer;

/**
 * The video jobs of the Mine tab: a clip picked, trimmed, previewed, described and uploaded to the
 * server (with the native helper's stand-in doing the trim and the compression through ffmpeg),
 * and one's own videos edited and deleted. Clips are test patterns made with ffmpeg.
 */
@RunWith(RobolectricTestRunner.class)
public class GVSVideoUploadTest {
    /**
     * Started once in startServer and shared by every test; serverVideo reads its base URL from
     * it.
     */
    private static GVSStubServer sServer;
    /**
     * A new device for each test instance, shut down in shutdown after every test.
     */
    private final GVSDevice mDevice = new GVSDevice();

    /**
     * Holds the generated clips and the trim output, and JUnit deletes it after each test.
     */
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    @BeforeClass
    public static void startServer() throws Exception {
        sServer = GVSDevice.server(0);
    }

    @After
    public void shutdown() {
        mDevice.shutdown();
    }

    @Test
    public void clipFromTheMineTabIsTrimmedAndUploaded() throws Exception {
        File clip = clip(12);
        GVSDevice.probe(clip);
        GVSMainActivity main = mineTab(3);

        // When the publish button is clicked, the gallery pick answers it with this clip.
        mDevice.setGalleryPick(clip);
        main.findViewById(R.id.bt_publish_video).performClick();
        GVSVideoEditFragment edit = page(main, GVSVideoEditFragment.class);
        GVSRangeSeekbar<Integer> range = edit.getView().findViewById(R.id.rsb_range);
        // The min thumb moves from the left edge up to 2 s and the max thumb from the right edge
        // down to 10 s, so the selection of 2..10 has length 10 − 2 = 8, which is the length
        // asserted on the server below.
        drag(range, 0, 2);
        drag(range, range.getWidth(), 10);
        edit.getView().findViewById(R.id.bt_next).performClick();

        GVSVideoPreviewFragment preview = page(main, GVSVideoPreviewFragment.class);
        GVSDevice.probe(new File(GVSUtils.getFileDirs() + "-1_trim.mp4"));
        preview.getView().findViewById(R.id.bt_next).performClick();

        GVSVideoPublishFragment publish = page(main, GVSVideoPublishFragment.class);
        ((EditText) publish.getView().findViewById(R.id.et_description)).setText("十二秒里的八秒");
        chooseGame(main, publish, "糖果消消");
        publish.getView().findViewById(R.id.bt_next).performClick();

        // The upload is finished once the uploader singleton holds no task, and the game picked by
        // name must then carry id 3 on the server.
        waitFor(() -> !GVSVideoUploader.getInstance().hasTask(), "the upload");
        JSONObject video = serverVideo(3, "十二秒里的八秒");
        assertEquals(8, video.getInt("length"));
        assertEquals(3, video.getJSONObject("game").getInt("id"));
    }

    @Test
    public void clipUnderEightSecondsIsRefused() throws Exception {
        GVSMainActivity main = mineTab(3);
        File clip = clip(5);
        GVSDevice.probe(clip);
        mDevice.setGalleryPick(clip);
        main.findViewById(R.id.bt_publish_video).performClick();
        // Gives the refusal time to show its toast before the checks run.
        mDevice.settle(500);

        assertEquals(GVSResourceHelper.getString(R.string.toast_video_publish_too_short), ShadowToast.getTextOfLatestToast());
        // An empty child fragment manager on the Mine fragment means no edit page was ever pushed.
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("mine").getChildFragmentManager().getFragments().isEmpty());
    }

    @Test
    public void trimEndsAtTheEndOfTheClip() throws Exception {
        File clip = clip(12);
        GVSDevice.probe(clip);
        File out = new File(mFolder.getRoot(), "trim.mp4");
        boolean[] done = new boolean[1];
        // Asks for 8..20 s of a 12 s clip; the trim stops at the clip's end, so the output lasts
        // 12 − 8 = 4 s.
        GVSVideoHelper.getInstance().trimWithAsyncTask(RuntimeEnvironment.getApplication(), clip.getPath(), out.getPath(),
                8, 20, new GVSVideoHelper.OnVideoEditListener() {
                    @Override
                    public void onComplete() {
                        done[0] = true;
                    }

                    @Override
                    public void onError() {
                    }
                });
        // Only onComplete sets the flag; a call to onError leaves it false, so a failed trim ends
        // in waitFor's AssertionError.
        waitFor(() -> done[0], "the trim");

        GVSDevice.probe(out);
        assertEquals(4, GVSVideoHelper.getVideoInfo(out.getPath()).duration);
    }

    @Test
    public void failedPartIsRetriedFromTheMineList() throws Exception {
        File clip = clip(12);
        GVSDevice.probe(clip);
        GVSMainActivity main = mineTab(2);
        GVSVideoUploadTask task = draft(clip, "重试之后");
        // Registered before the task is queued so that it sees the first part's RECEIVED event.
        DamagedPart damage = new DamagedPart(task);
        GVSEventBusManager.getEventBus().register(damage);
        try {
            GVSVideoUploader.getInstance().addUploadTask(task);
            waitFor(() -> task.getUploadState() == GVSVideoUploadTask.UploadState.FAILED, "the failed part");
        } finally {
            // Unregistered in finally so the listener never outlives this test on the shared bus.
            GVSEventBusManager.getEventBus().unregister(damage);
        }
        // A second XOR with 0xFF restores the original byte (for example 0x1A → 0xE5 → 0x1A), so
        // the retried part matches its MD5 again.
        damage.flip();

        // row finds the list row whose item is this very task object, compared by identity.
        View reload = row(main, task).findViewById(R.id.bt_reload);
        assertTrue(reload.isShown());
        reload.performClick();
        waitFor(() -> !GVSVideoUploader.getInstance().hasTask(), "the upload");
        assertEquals(2, serverVideo(2, "重试之后").getJSONObject("game").getInt("id"));
    }

    @Test
    public void nextUploadStartsAfterTheRunningOneIsCancelled() throws Exception {
        File clip = clip(12);
        GVSDevice.probe(clip);
        mineTab(2);
        GVSVideoUploadTask first = draft(clip, "取消的");
        GVSVideoUploader.getInstance().addUploadTask(first);
        // Cancelled straight after queueing, while the first task is still the uploader's current
        // one.
        GVSVideoUploader.getInstance().cancelTask(first);
        GVSVideoUploadTask second = draft(clip, "取消之后");
        GVSVideoUploader.getInstance().addUploadTask(second);
        // This passes only if cancelling the first task lets the uploader move on to the second.
        waitFor(() -> !GVSVideoUploader.getInstance().hasTask(), "the upload");
        assertEquals(2, serverVideo(2, "取消之后").getJSONObject("game").getInt("id"));
    }

    @Test
    public void clearedUploadTasksLeaveTheirVideosToThePruning() throws Exception {
        File clip = clip(12);
        GVSDevice.probe(clip);
        mineTab(2);
        // "upload on Wi-Fi only" on again: off Wi-Fi the compressed clip waits
        GVSSharedPreference.setWifiUploadVideo(true);
        GVSVideoUploadTask task = draft(clip, "等WiFi的");
        GVSVideoUploader.getInstance().addUploadTask(task);
        try {
            // Off Wi-Fi with the setting on, the task parks in PENDING_BY_NETWORK instead of
            // uploading.
            waitFor(() -> task.getUploadState() == GVSVideoUploadTask.UploadState.PENDING_BY_NETWORK, "the wait for Wi-Fi");
            // what another user's sign-in does with the stored tasks, then the pruning at the next start
            GVSVideoUploader.clearUploadTasks();
            // An empty keep-list makes every stored video a candidate for the pruning.
            GVSDataBaseManager.deleteVideosNotIn(new ArrayList<>());
            assertTrue(GVSDataBaseManager.getVideo().stream().noneMatch(video -> video.getVideoId() == task.getVideoId()));
        } finally {
            // Cancelled in finally so the parked task does not stay in the singleton, where it
            // would keep later tests' hasTask waits from ending.
            GVSVideoUploader.getInstance().cancelTask(task);
        }
    }

    @Test
    public void myVideoUnderReviewInTheRowOfAnApprovedOneShowsItsDeleteButton() {
        GVSMainActivity main = mineTab(1);
        // seed: video 1 is approved. On a scroll the list hands its row to another of my videos, one
        // under review (the seed's own, video 5, may have been deleted by ownVideosAreEditedAndDeleted)
        GVSVideoCardView row = (GVSVideoCardView) card(main, 1);
        // A separate object, so the cached video 1 keeps its approved status and only this row
        // sees REVIEWING.
        GVSVideo reviewing = new GVSVideo();
        reviewing.update(GVSDataCache.getInstance().getVideo(1));
        reviewing.setStatus(GVSVideo.GVSStatus.REVIEWING);
        row.initVideo(reviewing);
        assertTrue(row.findViewById(R.id.bt_delete).isShown());
    }

    /** What the publish screen queues. */
    private static GVSVideoUploadTask draft(File clip, String title) {
        // Takes the uploader's next temporary id and fetches the cache's video object for it,
        // which is the object the publish page fills in.
        GVSVideo draft = GVSDataCache.getInstance().getVideo(GVSVideoUploader.getInstance().getNextTempVideoID());
        draft.setTitle(title);
        // Game 2, which is why the tests that use draft assert game id 2 on the server.
        draft.setGame(GVSDataCache.getInstance().getGame(2));
        draft.setLocalUrl(clip.getPath());
        // The task is keyed by the draft's id, both in the constructor and through setVideoId.
        GVSVideoUploadTask task = new GVSVideoUploadTask(draft.getVideoId());
        task.setVideo(draft);
        task.setVideoId(draft.getVideoId());
        return task;
    }

    /** The first part reaches the storage damaged (one byte differs from what its MD5 was taken of). */
    public static class DamagedPart {
        private final GVSVideoUploadTask mTask;
        /**
         * Set on the first matching event so that later part events do not flip the byte again and
         * undo the damage.
         */
        private boolean mDone;

        DamagedPart(GVSVideoUploadTask task) {
            mTask = task;
        }

        /**
         * Called by the event bus while this object is registered, and acts only on the first
         * RECEIVED upload-part event.
         */
        public void onEvent(GVSSystemEvent event) throws IOException {
            if (!mDone && event.getEventStatus() == GVSEvent.GVSEventStatus.RECEIVED
                    && event.getEventType() == GVSSystemEvent.GVSSystemEventType.VIDEO_UPLOAD_PART) {
                mDone = true;
                flip();
            }
        }

        /** Flips the first byte of the file being uploaded. */
        void flip() throws IOException {
            try (RandomAccessFile file = new RandomAccessFile(mTask.getVideo().getLocalUrl(), "rw")) {
                // read returns the first byte as 0..255, and XOR with 0xFF inverts all eight of
                // its bits.
                int first = file.read();
                // read has moved the pointer to 1, so it is moved back to overwrite the same byte.
                file.seek(0);
                file.write(first ^ 0xFF);
            }
        }
    }

    @Test
    public void ownVideosAreEditedAndDeleted() throws Exception {
        GVSMainActivity main = mineTab(1);

        // video 6 was refused for its game: its detail opens the modify dialog
        card(main, 6).findViewById(R.id.ll_detail).performClick();
        // Lets the modify dialog appear before ShadowDialog is asked for it.
        mDevice.settle(200);
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_modify).performClick();
        GVSVideoPublishFragment publish = page(main, GVSVideoPublishFragment.class);
        EditText description = publish.getView().findViewById(R.id.et_description);
        assertEquals("旧视频", description.getText().toString());
        description.setText("旧视频换了游戏");
        chooseGame(main, publish, "王城守卫");
        publish.getView().findViewById(R.id.bt_next).performClick();
        // serverVideo returns null until the edit arrives; any request error it hits ends the wait
        // at once as an AssertionError.
        waitFor(() -> serverVideo(1, "旧视频换了游戏") != null, "the edit on the server");
        // The game chosen by name must carry id 4 on the server.
        assertEquals(4, serverVideo(1, "旧视频换了游戏").getJSONObject("game").getInt("id"));

        // video 5 is still under review: its delete button asks first
        card(main, 5).findViewById(R.id.bt_delete).performClick();
        mDevice.settle(200);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The delete counts as done once the cached video 5 turns DELETED.
        waitFor(() -> GVSDataCache.getInstance().getVideo(5).getStatus() == GVSVideo.GVSStatus.DELETED, "the delete");
        // pulled down, my videos come again from the server, without it
        ((XListView.IXListViewListener) main.getSupportFragmentManager().findFragmentByTag("mine")).onRefresh();
        // Also requires video 6 to be present, so a list that is briefly empty during the reload
        // does not pass.
        waitFor(() -> !inMyVideos(main, 5) && inMyVideos(main, 6), "my videos again");
    }

    // ---- shared steps ----

    /** Seed user n signed in on the Mine tab, as the sign-in page there does it. */
    private GVSMainActivity mineTab(int n) {
        GVSMainActivity main = (GVSMainActivity) mDevice.launch();
        // The HTTP singletons outlive a test, but each test has a new Application: one first built
        // after the sign-in would read no session cookie (in the app's one process it would).
        GVSFileHttp.getInstance();
        // Opens the Mine tab, whose sign-in page supplies the mobile and password fields.
        main.findViewById(R.id.main_mine).performClick();
        mDevice.settle(500);
        ((EditText) main.findViewById(R.id.et_mobile)).setText("1380000000" + n);
        ((EditText) main.findViewById(R.id.et_password)).setText("gvs" + String.valueOf(n).repeat(6));
        // The mobile number and password set above are both built from n, so they match seed user
        // n.
        main.findViewById(R.id.bt_signin).performClick();
        mDevice.quiet();
        // the setting "upload on Wi-Fi only" off: the Robolectric device has no Wi-Fi
        GVSSharedPreference.setWifiUploadVideo(false);
        return main;
    }

    /** The page on top of the Mine tab, once it is of the given type. */
    private <T extends Fragment> T page(GVSMainActivity main, Class<T> type) {
        // page looks the fragment up by tag; its child fragment manager holds the pages pushed
        // onto the Mine tab.
        Fragment mine = main.getSupportFragmentManager().findFragmentByTag("mine");
        Fragment[] found = new Fragment[1];
        // The scan repeats inside waitFor, so a page whose transaction has not yet run is found
        // once it is committed; when several visible pages match, the last one wins.
        waitFor(() -> {
            for (Fragment page : mine.getChildFragmentManager().getFragments()) {
                if (type.isInstance(page) && page.isVisible()) {
                    found[0] = page;
                }
            }
            return found[0] != null;
        }, type.getSimpleName());
        return type.cast(found[0]);
    }

    /** The publish page's game button, then the game with that name in the list of all games. */
    private void chooseGame(GVSMainActivity main, GVSVideoPublishFragment publish, String name) {
        publish.getView().findViewById(R.id.bt_game).performClick();
        // The game button opens the game list page, and the games are read from its list view.
        ListView games = page(main, GVSVideoGameFragment.class).getView().findViewById(R.id.lv_games);
        int[] position = {-1};
        // Waits until the list has loaded an item with that name, keeping the last matching
        // position.
        waitFor(() -> {
            for (int i = 0; i < games.getCount(); i++) {
                Object item = games.getItemAtPosition(i);
                if (item instanceof GVSGame && name.equals(((GVSGame) item).getGameName())) {
                    position[0] = i;
                }
            }
            return position[0] >= 0;
        }, "the game " + name);
        // performItemClick takes a null view; only the position picks the game.
        games.performItemClick(null, position[0], 0);
        // After the pick the publish page is visible again, and its game button shows the chosen
        // name.
        assertEquals(name, ((TextView) page(main, GVSVideoPublishFragment.class).getView().findViewById(R.id.bt_game)).getText());
    }

    /** The row of my videos showing the item, scrolled into view. */
    private View row(GVSMainActivity main, Object item) {
        ListView list = main.getSupportFragmentManager().findFragmentByTag("mine").getView().findViewById(R.id.xlv_list);
        for (int position = 0; position < list.getCount(); position++) {
            // Identity comparison, which works because the cache hands out one shared object per
            // video id.
            if (list.getItemAtPosition(position) == item) {
                // setSelection scrolls the row into view, and settle gives the layout time to
                // place it.
                list.setSelection(position);
                mDevice.settle(200);
                // Child views are indexed from the first visible row: position 7 with first
                // visible 5 gives child 2.
                return list.getChildAt(position - list.getFirstVisiblePosition());
            }
        }
        // Thrown when the item is in none of the list's positions.
        throw new AssertionError("no row for " + item);
    }

    private View card(GVSMainActivity main, int videoId) {
        // Waits for the video to appear in the list, then looks up its row through the cache's
        // shared object.
        waitFor(() -> inMyVideos(main, videoId), "video " + videoId + " in my videos");
        return row(main, GVSDataCache.getInstance().getVideo(videoId));
    }

    private static boolean inMyVideos(GVSMainActivity main, int videoId) {
        ListView list = main.getSupportFragmentManager().findFragmentByTag("mine").getView().findViewById(R.id.xlv_list);
        for (int position = 0; position < list.getCount(); position++) {
            Object item = list.getItemAtPosition(position);
            // Skips items that are not GVSVideo and matches the rest by id rather than by
            // identity.
            if (item instanceof GVSVideo && ((GVSVideo) item).getVideoId() == videoId) {
                return true;
            }
        }
        return false;
    }

    private void waitFor(BooleanSupplier condition, String what) {
        // Makes up to 300 checks with mDevice.settle(100) between them, then fails with "no "
        // followed by what was awaited.
        for (int i = 0; i < 300; i++) {
            if (condition.getAsBoolean()) {
                return;
            }
            mDevice.settle(100);
        }
        throw new AssertionError("no " + what);
    }

    /** A finger puts the thumb nearest to x down and slides it until the bar selects the value. */
    private static void drag(GVSRangeSeekbar<Integer> range, float x, int value) {
        // One timestamp serves as both down and event time for every event in the gesture.
        long time = SystemClock.uptimeMillis();
        range.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, 10, 0));
        // Moves one pixel at a time across the bar's width: rightward from 0 for the min thumb,
        // leftward from the width for the max thumb.
        for (float at = 0; at <= range.getWidth(); at++) {
            float to = x == 0 ? at : range.getWidth() - at;
            range.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE, to, 10, 0));
            // x == 0 means the min thumb is the one being checked; the finger lifts at the first
            // position where it selects the value.
            if ((x == 0 ? range.getSelectedMinValue() : range.getSelectedMaxValue()) == value) {
                range.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, to, 10, 0));
                return;
            }
        }
        // Reached only when no pixel position along the bar selects the value.
        throw new AssertionError("the bar never selects " + value);
    }

    /** A test pattern of the given length, made with ffmpeg. */
    private File clip(int seconds) throws Exception {
        File clip = new File(mFolder.getRoot(), "clip" + seconds + ".mp4");
        // lavfi's testsrc generates a 320x240 pattern of the given duration, and inheritIO sends
        // ffmpeg's own errors to the test output.
        Process ffmpeg = new ProcessBuilder("ffmpeg", "-v", "error", "-f", "lavfi", "-i",
                "testsrc=duration=" + seconds + ":size=320x240", "-pix_fmt", "yuv420p", clip.getPath())
                .inheritIO().start();
        // Requires exit code 0, so ffmpeg must be runnable from the PATH.
        assertEquals(0, ffmpeg.waitFor());
        return clip;
    }

    /** The user's video with that title as the server lists it to anyone, or null. */
    private static JSONObject serverVideo(int userId, String title) {
        // Reads only the first 15 of the user's videos, so a title further down the list gives
        // null.
        try (InputStream in = new URL(sServer.getBaseUrl() + "/s/users/" + userId + "/videos?limit=15&offset=0").openStream()) {
            JSONArray videos = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("videos");
            for (int i = 0; i < videos.length(); i++) {
                if (title.equals(videos.getJSONObject(i).getString("title"))) {
                    return videos.getJSONObject(i);
                }
            }
            return null;
        } catch (Exception e) {
            // Wraps any failure, network or JSON, as an AssertionError.
            throw new AssertionError(e);
        }
    }
}
