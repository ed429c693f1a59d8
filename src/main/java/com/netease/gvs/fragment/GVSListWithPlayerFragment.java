/*
 * Base for list pages that play videos in one shared player floated over the row being played.
 * playVideo checks the network first, then moves the player over the row and loads the video. As
 * the list scrolls, updatePlayerVisibility asks the subclass's PlaybackListener where the row is,
 * hiding and pausing the player when the row leaves view and showing and resuming it when the row
 * returns. Full-screen mode rotates to landscape and hides the toolbar and system bars until it is
 * left. Bus events stop playback when another page starts a video, pause it for dialogs and ask
 * before going on over a mobile network.
 */
package com.netease.gvs.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.netease.gvs.R;
import com.netease.gvs.app.GVSNetworkManager;
import com.netease.gvs.data.GVSSharedPreference;
import com.netease.gvs.entity.GVSVideo;
import com.netease.gvs.event.GVSOtherEvent;
import com.netease.gvs.http.GVSVideoHttp;
import com.netease.gvs.util.GVSLogger;
import com.netease.gvs.util.GVSScreenHelper;
import com.netease.gvs.util.GVSVideoHelper;
import com.netease.gvs.view.GVSMediaController;
import com.netease.gvs.view.GVSVideoPlayer;
import com.nineoldandroids.view.ViewHelper;

/**
 * A list fragment holding a {@link GVSVideoPlayer}
 * 
 */
public abstract class GVSListWithPlayerFragment extends GVSOptionMenuFragment implements AbsListView.OnScrollListener {

    private static final String logTag = GVSListWithPlayerFragment.class.getSimpleName();

    /**
     * Built by createPlayerListener each time the player is repositioned; null after stopPlayback.
     */
    protected GVSVideoPlayer.PlaybackListener playbackMode;
    private GVSVideoPlayer player;

    /**
     * NONE means no video; EXPANDED means the player is shown over its row; COLLAPSED means the
     * row has scrolled out of view and the player is hidden and paused.
     */
    private static final int STATE_NONE = 0, STATE_EXPANDED = 1, STATE_COLLAPSED = 2;

    // Player state
    private int playerState;

    /**
     * Position of the row being played, or -1 when there is none; set by PlayVideoCallback and
     * cleared by stopPlayback.
     */
    public int playingIndex;

    /**
     * Toolbar visibility restored on leaving full screen; left unset it is 0, which equals
     * View.VISIBLE.
     */
    protected int normalVisibility;

    /**
     * Told first whenever full screen is entered or left; may be null, and its return value is
     * ignored here.
     */
    FullScreenListener fullScreenListener;

    public static GVSVideoPlayer getPlayer(GVSListWithPlayerFragment fragment) {
        return fragment.player;
    }

    /**
     * Returns the new state, which is always STATE_EXPANDED.
     */
    public static int setPlayerExpanded(GVSListWithPlayerFragment fragment) {
        return fragment.playerState = STATE_EXPANDED;
    }

    public static void refreshPlayerVisibility(GVSListWithPlayerFragment fragment) {
        fragment.updatePlayerVisibility();
    }

    public static int getPlayerState(GVSListWithPlayerFragment fragment) {
        return fragment.playerState;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        View mView = getView();
        playerState = STATE_NONE;
        // A subclass layout must contain a GVSVideoPlayer with the id vp_player.
        player = (GVSVideoPlayer) mView.findViewById(R.id.vp_player);
        player.setOnCompletionListener(new PlayerCompletionListener(this));
        player.setOnPreparedListener(new PlayerPreparedListener(this));
        player.setOnMediaControllerListener(new PlayerControllerListener(this));
        playingIndex = -1;
    }

    @Override
    protected void hideKeyboard() {
        super.hideKeyboard();
        // Every keyboard hide on this page also stops the video and resets the player state.
        stopPlayback();
    }

    @Override
    public void onDestroy() {
        // Dropping the reference makes the null-checked helpers and callbacks do nothing, such as
        // a network prompt answered after the fragment is gone.
        if (player != null) {
            player.stopPlayback();
            player = null;
        }
        super.onDestroy();
    }

    /**
     * Enter full screen watching mode
     */
    public void enterFullScreen() {
        if (fullScreenListener != null) {
            fullScreenListener.onStateChanged(true);
        }

        // Orientation is only requested here, so the layout params below take the screen height as
        // width and the screen width as height, swapped to fit landscape.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        // Full screen flag
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // SYSTEM_UI_FLAG_HIDE_NAVIGATION exists only from API 14 on.
        if (Build.VERSION.SDK_INT >= 14) {
            player.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }

        setToolbarVisibility(View.GONE);

        player.setControllerShowType(GVSMediaController.GVSMediaControllerShowType.FULLSCREEN_LAND);
        player.findViewById(R.id.fl_video_player).setLayoutParams(new FrameLayout.LayoutParams(GVSScreenHelper.getScreenHeight(),
                GVSScreenHelper.getScreenWidth()));
        // Clearing the translations moves the player to the top-left corner so it fills the
        // screen; exitFullScreen puts it back with updatePosition and the last playback listener.
        ViewHelper.setTranslationX(player, 0.0F);
        ViewHelper.setTranslationY(player, 0.0F);
    }

    /**
     * Exit full screen watching mode
     */
    public void exitFullScreen() {
        if (fullScreenListener != null) {
            fullScreenListener.onStateChanged(false);
        }

        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (Build.VERSION.SDK_INT >= 14) {
            player.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }

        setToolbarVisibility(normalVisibility);

        player.setControllerShowType(GVSMediaController.GVSMediaControllerShowType.LIST_PREVIEW);
        player.updatePosition(playbackMode);
    }

    @Override
    public boolean onBackPressed() {
        // In full screen, back only leaves full screen and consumes the press.
        if (player.inFullScreen()) {
            exitFullScreen();
            return true;
        }
        return super.onBackPressed();
    }

    public final void playVideo(GVSVideo video, int pos) {
        NetworkPrompt.runWithNetworkCheck(getContext(), new PlayVideoCallback(this, pos, video));
    }

    /**
     * A true result from updatePosition is treated as the row being in view and false as out of
     * view. Only a change of state acts: EXPANDED with false hides and pauses, COLLAPSED with true
     * shows and resumes. Repeated results change nothing, and STATE_NONE skips everything.
     */
    private void updatePlayerVisibility() {
        if (playerState != STATE_NONE) {
            playbackMode = createPlayerListener();
            if (player.updatePosition(playbackMode)) {
                // Video view expanded
                if (playerState == STATE_COLLAPSED) {
                    playerState = STATE_EXPANDED;
                    player.setVisibility(View.VISIBLE);
                    pauseIfPlaying();
                }
            }
            else {
                // Video view collapsed
                if (playerState == STATE_EXPANDED) {
                    playerState = STATE_COLLAPSED;
                    player.setVisibility(View.GONE);
                    pausePlayer();
                }
            }
        }
    }

    /**
     * Pause the player
     */
    private void pausePlayer() {
        if (player != null) {
            player.pause();
        }
    }

    /**
     * Resume the player if it was paused
     */
    public final void pauseIfPlaying() {
        if (player != null && player.isPause()) {
            player.start();
        }
    }

    /**
     * Stop the player
     */
    public final void stopPlayback() {
        if (player != null) {
            player.stopPlayback();
            // Hiding the player and setting STATE_NONE make scrolling ignore it until the next
            // playVideo.
            player.setVisibility(View.GONE);
            playerState = STATE_NONE;
            playingIndex = -1;
            playbackMode = null;
        }
    }

    // ====listener

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Ignore
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (playerState != STATE_NONE) {
            // In full screen the player is not tied to its row, so scrolling the list behind it
            // leaves it alone.
            if (!this.player.inFullScreen()) {
                updatePlayerVisibility();
            }
        }
    }

    protected final ViewPager.OnPageChangeListener createPageChangeListener() {
        // For subclasses that hold a pager: turning a page stops the video.
        return new PlayerPageChangeListener(this);
    }

    public void onEventMainThread(GVSOtherEvent event) {
        GVSLogger.d(logTag, "onEvent: " + event + " @ " + this);
        switch (event.getEventType()) {
        case VIDEO_PLAY:
            // Another page announcing a video stops this page's player. An event carrying this
            // page's own id under the key VideoView is ignored.
            if (player != null && event.getBundle().getInt(VideoView.class.getSimpleName()) != this.getPageId()) {
                stopPlayback();
            }
            break;
        case DIALOG_SHOW:
            pausePlayer();
            break;
        case CONNECTIVITY_CHANGE:
            // On a mobile network, pause and ask the user before going on
            if (GVSNetworkManager.isMobileConnected(getContext()) && !GVSSharedPreference.is3GAutoPlay()) {
                // Only a video that is actually playing gets paused and prompted for. The same
                // check in runWithNetworkCheck then shows the dialog, and agreeing resumes the
                // video.
                if (player != null && player.isPlaying() && !player.isPause()) {
                    pausePlayer();
                    NetworkPrompt.runWithNetworkCheck(getContext(), new MobilePlaybackCallback(this));
                }
            }
            break;
        }
    }

    /**
     * @return playback listener used to position the player in the list
     */
    protected abstract GVSVideoPlayer.PlaybackListener createPlayerListener();

    /**
     * Used to hang up extra operations when entering / exiting full screen
     * watching mode
     * 
     */
    public static interface FullScreenListener {

        /**
         * @param fullScreen true when entering full screen, false when leaving it
         */
        boolean onStateChanged(boolean fullScreen);

    }

    /**
     * Runs a playback at once, or on a mobile network whose use the settings don't allow (the
     * "play on 2G/3G/4G" switch), only after the user agrees.
     */
    static final class NetworkPrompt {

        /**
         * Cancel only closes the dialog and never runs the callback, so after a connectivity
         * prompt the video stays paused.
         */
        static void runWithNetworkCheck(Context context, final Runnable callback) {
            if (GVSNetworkManager.isMobileConnected(context) && !GVSSharedPreference.is3GAutoPlay()) {
                new AlertDialog.Builder(context)
                        .setMessage(R.string.list_player_mobile_network_prompt)
                        .setPositiveButton(R.string.list_player_mobile_network_play, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                callback.run();
                            }
                        })
                        .setNegativeButton(R.string.common_cancel, null)
                        .create().show();
            } else {
                callback.run();
            }
        }
    }

    /**
     * Plays the video of the row at position: the player moves over that row and loads the video,
     * and other players stop.
     */
    static final class PlayVideoCallback implements Runnable {
        private final GVSListWithPlayerFragment fragment;
        private final int position;
        private final GVSVideo video;

        PlayVideoCallback(GVSListWithPlayerFragment fragment, int position, GVSVideo video) {
            this.fragment = fragment;
            this.position = position;
            this.video = video;
        }

        @Override
        public void run() {
            GVSVideoPlayer player = getPlayer(fragment);
            if (player == null) {
                return;
            }
            // stopPlayback resets playingIndex and the state, so it must run before those are set
            // for the new row. The state must also be non-NONE before refreshPlayerVisibility, or
            // that call does nothing. If the row is already off screen, the refresh collapses and
            // hides the player at once.
            fragment.stopPlayback();
            fragment.playingIndex = position;
            setPlayerExpanded(fragment);
            player.setVisibility(View.VISIBLE);
            refreshPlayerVisibility(fragment);
            player.initData(video);
            player.showPreview(video.getPreview());
            player.showVideoView();
            player.setVideoURI(Uri.parse(video.getProxyUrl()));
            // Stays LOADING until PlayerPreparedListener switches it to PLAYING.
            player.changePlayerState(GVSMediaController.GVSPlayerState.LOADING);
            GVSVideoHelper.notifyVideoPlay(fragment.getPageId());
            GVSVideoHttp.getInstance().play(video, 1, fragment.getPageId());
        }
    }

    /**
     * The user agreed to go on playing on the mobile network.
     */
    static final class MobilePlaybackCallback implements Runnable {
        private final GVSListWithPlayerFragment fragment;

        MobilePlaybackCallback(GVSListWithPlayerFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void run() {
            fragment.pauseIfPlaying();
        }
    }

    /**
     * A video played to its end gives its row back.
     */
    static final class PlayerCompletionListener implements MediaPlayer.OnCompletionListener {
        private final GVSListWithPlayerFragment fragment;

        PlayerCompletionListener(GVSListWithPlayerFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onCompletion(MediaPlayer mp) {
            // Completion resets the state and index and hides the player.
            fragment.stopPlayback();
        }
    }

    /**
     * Starts the video once it is loaded, unless its row has scrolled away meanwhile.
     */
    static final class PlayerPreparedListener implements MediaPlayer.OnPreparedListener {
        private final GVSListWithPlayerFragment fragment;

        PlayerPreparedListener(GVSListWithPlayerFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onPrepared(MediaPlayer mp) {
            GVSVideoPlayer player = getPlayer(fragment);
            // A video that finishes preparing while its row is collapsed is not started here.
            if (player != null && getPlayerState(fragment) == STATE_EXPANDED) {
                player.start();
                player.changePlayerState(GVSMediaController.GVSPlayerState.PLAYING);
            }
        }
    }

    /**
     * The controller's full-screen and back buttons.
     */
    static final class PlayerControllerListener implements GVSMediaController.OnMediaControllerListener {
        private final GVSListWithPlayerFragment fragment;

        PlayerControllerListener(GVSListWithPlayerFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onStart() {
        }

        @Override
        public void onFullScreen() {
            fragment.enterFullScreen();
        }

        @Override
        public void onExitFullScreen() {
            fragment.exitFullScreen();
        }

        @Override
        public void onShare() {
        }

        @Override
        public void onComment() {
        }

        @Override
        public void onBackPress() {
            // The controller's back button leaves full screen, as the device back key does in
            // onBackPressed.
            fragment.exitFullScreen();
        }
    }

    /**
     * Turning to another page of a pager stops the video of the page left.
     */
    static final class PlayerPageChangeListener extends ViewPager.SimpleOnPageChangeListener {
        private final GVSListWithPlayerFragment fragment;

        PlayerPageChangeListener(GVSListWithPlayerFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onPageSelected(int position) {
            fragment.stopPlayback();
        }
    }
}
