package com.netease.gvs.fragment;

import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.netease.gvs.R;
import com.netease.gvs.app.GVSApplication;
import com.netease.gvs.entity.GVSVideo;
import com.netease.gvs.view.GVSVideoPlayer;

import unnamed.LogUtils;
import unnamed.MobilePlaybackCallback;
import unnamed.NetworkPrompt;
import unnamed.NetworkUtils;
import unnamed.PlayVideoCallback;
import unnamed.PlayerCompletionListener;
import unnamed.PlayerControllerListener;
import unnamed.PlayerPageChangeListener;
import unnamed.PlayerPreparedListener;
import unnamed.ScreenUtils;
import unnamed.UiEvent;
import unnamed.anb;

/**
 * A list fragment holding a {@link GVSVideoPlayer}
 * 
 */
public abstract class GVSListWithPlayerFragment extends GVSOptionMenuFragment implements AbsListView.OnScrollListener {

    private static final String logTag = GVSListWithPlayerFragment.class.getSimpleName();

    protected GVSVideoPlayer.PlaybackListener playbackMode;
    private GVSVideoPlayer player;

    /**
     * NONE means no player in use. EXPANDED means it is shown in the list. COLLAPSED means it is
     * hidden after scrolling out of place. Only setPlayerExpanded moves NONE to EXPANDED.
     */
    private static final int STATE_NONE = 0, STATE_EXPANDED = 1, STATE_COLLAPSED = 2;

    // Player state
    private int playerState;

    /**
     * -1 means no item is playing.
     */
    public int playingIndex;

    /**
     * Toolbar visibility restored when leaving full screen.
     */
    protected int normalVisibility;

    FullScreenListener fullScreenListener;

    public static GVSVideoPlayer getPlayer(GVSListWithPlayerFragment fragment) {
        return fragment.player;
    }

    /**
     * Returns the new state, always STATE_EXPANDED.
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
        player = (GVSVideoPlayer) mView.findViewById(R.id.vp_player);
        player.setOnCompletionListener(new PlayerCompletionListener(this));
        player.setOnPreparedListener(new PlayerPreparedListener(this));
        player.setOnMediaControllerListener(new PlayerControllerListener(this));
        playingIndex = -1;
    }

    @Override
    protected void hideKeyboard() {
        super.hideKeyboard();
        // Hiding the keyboard also stops playback and resets the player state.
        stopPlayback();
    }

    @Override
    public void onDestroy() {
        if (player != null) {
            player.release();
            // Nulled after release so later pause or stop calls skip it.
            player = null;
        }
        super.onDestroy();
    }

    /**
     * Enter full screen watching mode
     */
    public void enterFullScreen() {
        if (fullScreenListener != null) {
            fullScreenListener.onEnterFullScreen();
        }

        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        // Full screen flag
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (Build.VERSION.SDK_INT >= 14) {
            // SYSTEM_UI_FLAG_HIDE_NAVIGATION exists from API 14 on.
            player.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }

        setToolbarVisibility(View.GONE);

        player.setControllerShowType(6);
        // Width takes the screen height and height the screen width. A 1080×1920 reading gives a
        // 1920×1080 container.
        player.videoContainer.setLayoutParams(new FrameLayout.LayoutParams(ScreenUtils.getScreenHeight(),
                ScreenUtils.getScreenWidth()));
        anb.c(player, 0.0F);
        anb.b(player, 0.0F);
    }

    /**
     * Exit full screen watching mode
     */
    public void exitFullScreen() {
        if (fullScreenListener != null) {
            fullScreenListener.onExitFullScreen();
        }

        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (Build.VERSION.SDK_INT >= 14) {
            player.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }

        setToolbarVisibility(normalVisibility);

        player.setControllerShowType(5);
        // Puts the player back at its list position, using the listener last built by
        // updatePlayerVisibility.
        player.updatePosition(playbackMode);
    }

    @Override
    public boolean onBackPressed() {
        // While in full screen, back leaves full screen and is consumed.
        if (player.isFullScreen()) {
            exitFullScreen();
            return true;
        }
        return super.onBackPressed();
    }

    public final void playVideo(GVSVideo video, int pos) {
        NetworkPrompt.runWithNetworkCheck(getContext(), new PlayVideoCallback(this, pos, video));
    }

    private void updatePlayerVisibility() {
        // Does nothing while no player is in use. Only moves between EXPANDED and COLLAPSED, never
        // back to NONE.
        if (playerState != STATE_NONE) {
            playbackMode = createPlayerListener();
            if (player.updatePosition(playbackMode)) {
                // Video view expanded
                if (playerState == STATE_COLLAPSED) {
                    playerState = STATE_EXPANDED;
                    player.setVisibility(View.VISIBLE);
                    // Coming back into place undoes the pause made when it collapsed.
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
        if (player != null && player.isPaused()) {
            player.resume();
        }
    }

    /**
     * Stop the player
     */
    public final void stopPlayback() {
        if (player != null) {
            player.videoView.stopPlayback();
            player.setVisibility(View.GONE);
            playerState = STATE_NONE;
            // Resets index, state and listener so the next playVideo starts from a clean state.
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
            // Scrolling is ignored in full screen, so the player is not hidden behind the list.
            if (!this.player.isFullScreen()) {
                updatePlayerVisibility();
            }
        }
    }

    protected final ViewPager.OnPageChangeListener createPageChangeListener() {
        return new PlayerPageChangeListener(this);
    }

    public void onEventMainThread(UiEvent event) {
        LogUtils.debug(logTag, "onEvent: " + event + " @ " + this);
        switch (event.getType()) {
        case 16:
            // Stops unless the page id in the event is this fragment's own.
            if (player != null && event.getData().getInt(VideoView.class.getSimpleName()) != this.fragmentPageId) {
                stopPlayback();
            }
            break;
        case 27:
            pausePlayer();
            break;
        case 25:
            // On a mobile network, pause and ask the user before going on
            if (NetworkUtils.isMobileNetwork(getContext()) && !GVSApplication.mobileDataAllowed) {
                // Pauses and prompts only while actually playing, not when already paused or
                // stopped.
                if (player != null && player.videoView.isPlaying() && !player.isPaused()) {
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

        void onEnterFullScreen();

        void onExitFullScreen();

    }

}
