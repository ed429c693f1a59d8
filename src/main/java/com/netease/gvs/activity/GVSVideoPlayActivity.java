/*
 * Full-screen player for a single cached video, started with a video id and a start position and
 * returning control by posting an EXIT_FULL_SCREEN event. The video is looked up in GVSDataCache
 * by id, from the launch intent on first creation or from the saved state after recreation, and
 * the current playback position is saved so playback resumes where it was. initView wires the
 * player view: the prepared callback starts playback and hides the preview, completion switches
 * the controller to END, and controller callbacks route back, exit and comment actions through
 * exitFullScreen. Connectivity events pause playback when auto-play is not allowed.
 */
package com.netease.gvs.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.netease.gvs.R;
import com.netease.gvs.app.GVSApplication;
import com.netease.gvs.app.GVSEventBusManager;
import com.netease.gvs.data.GVSDataCache;
import com.netease.gvs.dialog.GVSShareDialog;
import com.netease.gvs.entity.GVSVideo;
import com.netease.gvs.event.GVSOtherEvent;
import com.netease.gvs.util.GVSCroutonHelper;
import com.netease.gvs.util.GVSLogger;
import com.netease.gvs.util.GVSShareHelper;
import com.netease.gvs.util.GVSToastHelper;
import com.netease.gvs.util.GVSVideoHelper;
import com.netease.gvs.view.GVSMediaController;
import com.netease.gvs.view.GVSVideoPlayer;

public class GVSVideoPlayActivity extends GVSEventBusActivity {

    private static final String TAG = GVSVideoPlayActivity.class.getSimpleName();
    public static final String ARG_VIDEO_ID = "video_id";
    public static final String ARG_VIDEO_PLAY_POSITION = "video_play_position";
    public static final String ARG_VIDEO_PLAY_COMMENT = "video_play_comment";

    private GVSVideoPlayer vpPlayer;

    private GVSVideo mVideo;
    private int mPosition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GVSLogger.e(TAG, "onCreate");
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_video_play);
        if (savedInstanceState == null) {
            setupFromIntent();
        } else {
            // The id is resolved through GVSDataCache, so the video must still be cached after
            // recreation; the position is the one saved in onSaveInstanceState.
            mVideo = GVSDataCache.getInstance().getVideo(savedInstanceState.getInt(ARG_VIDEO_ID, 0));
            mPosition = savedInstanceState.getInt(ARG_VIDEO_PLAY_POSITION);
        }
        initView(savedInstanceState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Repeats the restore done in onCreate, overwriting mVideo and mPosition with the same
        // saved values.
        mVideo = GVSDataCache.getInstance().getVideo(savedInstanceState.getInt(ARG_VIDEO_ID, 0));
        mPosition = savedInstanceState.getInt(ARG_VIDEO_PLAY_POSITION);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(ARG_VIDEO_ID, mVideo.getVideoId());
        // Saves the live player position rather than mPosition, which is only refreshed in
        // exitFullScreen.
        outState.putInt(ARG_VIDEO_PLAY_POSITION, vpPlayer.getCurrentPosition());
    }

    @Override
    public void onBackPressed() {
        exitFullScreen(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        vpPlayer.pause();
    }

    @Override
    public void onPause() {
        super.onPause();
        vpPlayer.pause();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Landscape selects FULLSCREEN_LAND; portrait and any other orientation value fall back to
        // FULLSCREEN.
        switch (newConfig.orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                vpPlayer.setControllerShowType(GVSMediaController.GVSMediaControllerShowType.FULLSCREEN_LAND);
                break;
            default:
                vpPlayer.setControllerShowType(GVSMediaController.GVSMediaControllerShowType.FULLSCREEN);
                break;
        }
    }

    private void setupFromIntent() {
        Intent intent = getIntent();
        // A missing extra gives id 0 and position 0, so playback starts from the beginning.
        mVideo = GVSDataCache.getInstance().getVideo(intent.getIntExtra(ARG_VIDEO_ID, 0));
        mPosition = intent.getIntExtra(ARG_VIDEO_PLAY_POSITION, 0);
    }

    private void initView(Bundle savedInstanceState) {
        vpPlayer = (GVSVideoPlayer) findViewById(R.id.vp_player);
        // Requires mVideo to be non-null and to have at least one preview; index 0 is used as the
        // still image shown before playback.
        vpPlayer.showPreview(mVideo.getPreviews()[0]);
        vpPlayer.initData(mVideo);
        // With auto-play allowed the controller shows LOADING and the stream is opened and seeked
        // at once; otherwise only the preview and controller are shown until onStart sets the URI.
        if (GVSVideoHelper.autoPlay()) {
            vpPlayer.changePlayerState(GVSMediaController.GVSPlayerState.LOADING);
            vpPlayer.setVideoURI(Uri.parse(mVideo.getUrl()));
            vpPlayer.seekTo(mPosition);
        }
        vpPlayer.showController();

        final GVSVideoPlayActivity activity = this;
        vpPlayer.setOnMediaControllerListener(new GVSMediaController.OnMediaControllerListener() {
            @Override
            public void onFullScreen() {
            }

            @Override
            public void onExitFullScreen() {
                exitFullScreen(false);
            }

            @Override
            public void onStart() {
                vpPlayer.setVideoURI(Uri.parse(mVideo.getUrl()));
            }

            @Override
            public void onBackPress() {
                exitFullScreen(false);
            }

            @Override
            public void onComment() {
                exitFullScreen(true);
            }

            @Override
            public void onShare() {
                if (mVideo.getStatus() != GVSVideo.GVSStatus.NORMAL) {
                    GVSToastHelper.makeText(R.string.toast_video_unpassed_share);
                } else {
                    GVSShareDialog shareDialog = new GVSShareDialog(activity, mVideo);
                    shareDialog.show();
                    shareDialog.setVideoShareListener(new GVSShareHelper(activity, mVideo));
                }
            }
        });
        vpPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                vpPlayer.changePlayerState(GVSMediaController.GVSPlayerState.END);
            }
        });
        // Playback is started only here, once the media is prepared, and the state switches to
        // PLAYING before the preview is hidden.
        vpPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                vpPlayer.changePlayerState(GVSMediaController.GVSPlayerState.PLAYING);
                mp.start();
                vpPlayer.hindPreviewDelay();
            }
        });

    }

    /**
     * The comment request is dropped only when the user is signed in and the video status is not
     * NORMAL; in that case a toast explains why and false is posted instead.
     */
    private void exitFullScreen(boolean openComment) {
        if (openComment && GVSApplication.getInstance().checkSignIn(true)) {
            if (mVideo.getStatus() != GVSVideo.GVSStatus.NORMAL) {
                GVSToastHelper.makeText(R.string.toast_video_unpassed_comment);
                openComment = false;
            }
        }
        // The position travels back in the event bundle, e.g. 42000 ms, so the caller can continue
        // from the same point after this activity finishes.
        mPosition = vpPlayer.getCurrentPosition();
        Bundle data = new Bundle();
        data.putInt(ARG_VIDEO_PLAY_POSITION, mPosition);
        data.putBoolean(ARG_VIDEO_PLAY_COMMENT, openComment);
        GVSEventBusManager.getEventBus().post(new GVSOtherEvent(GVSOtherEvent.GVSOtherEventType.EXIT_FULL_SCREEN, data));
        finish();
    }

    public void onEventMainThread(GVSOtherEvent event) {
        GVSLogger.v(TAG, "onEvent: " + event);
        switch (event.getEventType()) {
            case CONNECTIVITY_CHANGE:
                // Pauses only when auto-play is now disallowed and the activity is showing; the
                // notice appears only if the video was actually playing, but pause is called
                // either way.
                if (!GVSVideoHelper.autoPlay() && isShowing) {
                    if (vpPlayer.isPlaying()) {
                        GVSCroutonHelper.makeInfoText(this, R.string.toast_no_wifi_pause_play);
                    }
                    vpPlayer.pause();
                }
                break;
            default:
                break;
        }
    }

}
