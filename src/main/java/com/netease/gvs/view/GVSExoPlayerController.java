/*
 * Draws a playback control bar over a MediaPlayerControl: a play/pause button, a seek bar with
 * elapsed and total time, and a loading spinner, plus title, like, favorite, share and back
 * buttons in the fullscreen layouts. The layout comes from a show type, read from XML attributes
 * or set later by setShowType, which rebuilds the child views and reapplies the stored video and
 * player state. A Handler runs two messages: SHOW_PROGRESS refreshes the seek bar about every 200
 * ms while the bar is visible and playing, and FADE_OUT hides the bar after a timeout. Play, seek
 * and key handling call mPlayer directly, so setMediaPlayer must supply a player first. Like and
 * favorite taps flip their button at once and send a request, and a matching stored failure event
 * from the event bus sets the button back from the video's own flag.
 */
package com.netease.gvs.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.ImageButton;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.netease.gvs.R;
import com.netease.gvs.app.GVSApplication;
import com.netease.gvs.entity.GVSVideo;
import com.netease.gvs.event.GVSEvent;
import com.netease.gvs.event.GVSHttpFailedEvent;
import com.netease.gvs.http.GVSVideoHttp;
import com.netease.gvs.util.GVSLogger;
import com.netease.gvs.util.GVSTimeHelper;
import com.netease.gvs.util.GVSToastHelper;

/**
 * Controller for ExoPlayer
 */
public class GVSExoPlayerController extends GVSEventBusView
        implements View.OnClickListener {

    private static final String TAG = GVSExoPlayerController.class.getSimpleName();
    /**
     * Player that positions, durations and buffer levels are read from and that play, pause and
     * seek are sent to; assigned only in setMediaPlayer.
     */
    private MediaController.MediaPlayerControl mPlayer;
    /**
     * Picks which layout init inflates and which widgets get wired; changing it through
     * setShowType rebuilds all children.
     */
    private GVSMediaControllerShowType mShowType;

    public enum GVSMediaControllerShowType {
        NORMAL,
        FULLSCREEN,
        FULLSCREEN_LAND,
        PREVIEW,
        LIST_PREVIEW
    }

    private GVSVideo mVideo;

    /**
     * Last state given to changePlayerState; it picks the pause button icon, whether the spinner
     * shows, and whether show() schedules FADE_OUT. Stays null until setMediaPlayer or
     * changePlayerState runs.
     */
    private GVSPlayerState mPlayerState;

    public enum GVSPlayerState {
        PLAYING,
        PAUSE,
        END,
        LOADING,
        NOT_STARTED
    }

    private ProgressBar pbLoading;
    /**
     * Milliseconds the bar stays up after show() before FADE_OUT hides it, counted only while
     * playing.
     */
    private static final int sDefaultTimeout = 3000;
    private static final int FADE_OUT = 1;
    private static final int SHOW_PROGRESS = 2;

    /**
     * Visibility as set by show() and hide(); show() only refreshes progress and sets VISIBLE on
     * the hidden-to-shown change, and the progress loop stops when this is false.
     */
    private boolean mShowing;
    /**
     * True while the user holds the seek bar thumb; setProgress then returns 0 without touching
     * any view, and the progress loop stops rescheduling.
     */
    private boolean mDragging;
    /**
     * Seek bar resolution: progress runs from 0 to 1000, so progress / 1000 is the fraction of the
     * duration.
     */
    private static final long SEEKBAR_MAX = 1000;
    private static final int SEEK_BAR_UPDATE_INTERVAL = 200;
    private ImageButton mPauseButton;
    private TextView mCurrentTime;
    private TextView mEndTime;
    private SeekBar mProgress;
    private ImageButton btFullScreen;
    private ImageButton btLike;
    private ImageButton btFavorite;
    private ImageButton btShare;
    private TextView tvTitle;

    private OnMediaControllerListener mListener;

    /**
     * On finger lift only: a tap on the root area hides a visible bar, and a tap on the bar itself
     * restarts the hide timeout. Returning false leaves the touch unconsumed.
     */
    private View.OnTouchListener mTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                switch (v.getId()) {
                    case R.id.root:
                        if (mShowing) {
                            hide();
                        }
                        break;
                    case R.id.ll_bar:
                        show(sDefaultTimeout);
                        break;
                }
            }
            return false;
        }
    };

    /**
     * Built with the no-argument constructor, so it uses the looper of the thread that creates the
     * view; both messages run there.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int pos;
            switch (msg.what) {
                case FADE_OUT:
                    hide();
                    break;
                case SHOW_PROGRESS:
                    pos = setProgress();
                    // The loop keeps going only while not dragging, visible and playing; show()
                    // and onStopTrackingTouch start it again.
                    if (!mDragging && mShowing && mPlayer.isPlaying()) {
                        msg = obtainMessage(SHOW_PROGRESS);
                        // The delay aims the next tick at the next 200 ms step of playback: at
                        // position 1234 ms, 1234 % 200 = 34, so the next refresh comes 166 ms
                        // later, near 1400 ms.
                        sendMessageDelayed(msg, SEEK_BAR_UPDATE_INTERVAL - (pos % SEEK_BAR_UPDATE_INTERVAL));
                    }
                    break;
            }
        }
    };

    /**
     * Toggles playback, then restarts the hide timeout so the bar stays up after the tap.
     */
    private View.OnClickListener mPauseListener = new View.OnClickListener() {
        public void onClick(View v) {
            doPauseResume();
            show(sDefaultTimeout);
        }
    };

    private SeekBar.OnSeekBarChangeListener mSeekListener = new SeekBar.OnSeekBarChangeListener() {
        public void onStartTrackingTouch(SeekBar bar) {
            // A one-hour timeout keeps the bar up for the whole drag; onStopTrackingTouch sets the
            // normal timeout again.
            show(60 * 60 * 1000);

            mDragging = true;

            // By removing these pending progress messages we make sure
            // that a) we won't update the progress while the user adjusts
            // the seekbar and b) once the user is done dragging the thumb
            // we will post one of these messages to the queue again and
            // this ensures that there will be exactly one message queued up.
            mHandler.removeMessages(SHOW_PROGRESS);
        }

        public void onProgressChanged(SeekBar bar, int progress, boolean fromuser) {
            if (!fromuser) {
                // We're not interested in programmatically generated changes to
                // the progress bar's position.
                return;
            }

            // Seeks on every user move of the thumb, not only on release. Example: duration 200000
            // ms and progress 250 give 200000 * 250 / 1000 = 50000 ms. The product is formed as a
            // long, so it cannot overflow int.
            long duration = mPlayer.getDuration();
            long newposition = (duration * progress) / SEEKBAR_MAX;
            mPlayer.seekTo((int) newposition);

            if (mCurrentTime != null)
                mCurrentTime.setText(stringForTime((int) newposition));
        }

        // Clears mDragging before setProgress, because setProgress does nothing while dragging.
        public void onStopTrackingTouch(SeekBar bar) {
            mDragging = false;
            setProgress();
            updatePausePlay();
            show(sDefaultTimeout);

            // Ensure that progress is properly updated in the future.
            mHandler.sendEmptyMessage(SHOW_PROGRESS);
        }
    };

    private View mRoot = this;


    public GVSExoPlayerController(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.GVSMediaController);
            // The attribute is taken as a 1-based index into the show types: the default
            // NORMAL.ordinal() + 1 = 1 maps to values()[0] = NORMAL, and a value of 3 maps to
            // values()[2] = FULLSCREEN_LAND. With no attrs, as in setShowType's rebuild path,
            // NORMAL is used.
            mShowType = GVSMediaControllerShowType.values()[typedArray.getInt(0,
                    GVSMediaControllerShowType.NORMAL.ordinal() + 1) - 1];
            typedArray.recycle();
        } else {
            mShowType = GVSMediaControllerShowType.NORMAL;
        }
        init(context, attrs);
    }

    /**
     * Inflates the layout for mShowType into this view. NORMAL and PREVIEW wire the common
     * controls, and both fullscreen types add the title and action buttons. LIST_PREVIEW only
     * wires the seek bar and assigns none of the other control fields here.
     */
    private void init(Context context, AttributeSet attrs) {
        switch (mShowType) {
            case NORMAL:
                LayoutInflater.from(context).inflate(R.layout.view_media_controller, this);
                initCommonView();
                break;
            case FULLSCREEN:
                LayoutInflater.from(context).inflate(R.layout.view_media_controller_fullscreen, this);
                initCommonView();
                initFullScreenView();
                break;
            case FULLSCREEN_LAND:
                LayoutInflater.from(context).inflate(R.layout.view_media_controller_fullscreen_land, this);
                initCommonView();
                initFullScreenView();
                break;
            case PREVIEW:
                LayoutInflater.from(context).inflate(R.layout.view_media_controller_preview, this);
                initCommonView();
                break;
            case LIST_PREVIEW:
                LayoutInflater.from(context).inflate(R.layout.view_media_controller_list_preview, this);
                mProgress = (SeekBar) findViewById(R.id.sb_position);
                mProgress.setOnSeekBarChangeListener(mSeekListener);
                mProgress.setMax((int) SEEKBAR_MAX);
                break;
        }

    }

    /**
     * Finds and wires the controls shared by most layouts. Only bt_full_screen is null-checked, so
     * it may be absent from a layout; the other ids are expected to exist.
     */
    private void initCommonView() {
        mPauseButton = (ImageButton) findViewById(R.id.bt_play);
        mPauseButton.setOnClickListener(mPauseListener);

        mCurrentTime = (TextView) findViewById(R.id.tv_time);
        mProgress = (SeekBar) findViewById(R.id.sb_position);
        mProgress.setOnSeekBarChangeListener(mSeekListener);
        mProgress.setMax((int) SEEKBAR_MAX);
        mEndTime = (TextView) findViewById(R.id.tv_length);

        btFullScreen = (ImageButton) findViewById(R.id.bt_full_screen);
        if (btFullScreen != null) {
            btFullScreen.setOnClickListener(this);
        }
        pbLoading = (ProgressBar) findViewById(R.id.pb_loading);

        findViewById(R.id.root).setOnTouchListener(mTouchListener);
        findViewById(R.id.ll_bar).setOnTouchListener(mTouchListener);
    }

    /**
     * Wires the fullscreen-only widgets; each of these ids must exist in both fullscreen layouts.
     */
    private void initFullScreenView() {
        GVSLogger.e(TAG, "initFullScreenView");
        tvTitle = (TextView) findViewById(R.id.tv_title);
        btLike = (ImageButton) findViewById(R.id.bt_like);
        btFavorite = (ImageButton) findViewById(R.id.bt_collect);
        btShare = (ImageButton) findViewById(R.id.bt_share);

        btLike.setOnClickListener(this);
        btFavorite.setOnClickListener(this);
        btShare.setOnClickListener(this);
        findViewById(R.id.bt_back).setOnClickListener(this);
    }

    /**
     * Stores the video for later clicks and failure events. Only the fullscreen types copy its
     * like, favorite and title state onto widgets, and for them the video must be non-null.
     */
    public void initData(GVSVideo video) {
        mVideo = video;
        if (this.mShowType == GVSMediaControllerShowType.FULLSCREEN || this.mShowType == GVSMediaControllerShowType.FULLSCREEN_LAND) {
            btLike.setSelected(video.isLike());
            btFavorite.setSelected(video.isFavorite());
            tvTitle.setText(video.getTitle());
        }
    }

    /**
     * Calls with the current type do nothing. The rebuild order matters: views are removed and
     * re-inflated first, because initData and changePlayerState write to the newly found widgets;
     * changePlayerState also ends with show().
     */
    public void setShowType(GVSMediaControllerShowType showType) {
        GVSLogger.e(TAG, "setShowType:" + showType);
        if (this.mShowType != showType) {
            this.mShowType = showType;
            this.removeAllViews();
            init(getContext(), null);
            initData(mVideo);
            changePlayerState(mPlayerState);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_collect:
                // Requires sign-in; a video whose status is not NORMAL gets a toast instead of a
                // request.
                if (GVSApplication.getInstance().checkSignIn(true)) {
                    if (mVideo.getStatus() != GVSVideo.GVSStatus.NORMAL) {
                        GVSToastHelper.makeText(R.string.toast_video_unpassed_favorite);
                    } else {
                        // The button flips before the request finishes; onEventMainThread resets
                        // it if a failure event arrives for this video.
                        if (btFavorite.isSelected()) {
                            btFavorite.setSelected(false);
                            GVSVideoHttp.getInstance().unFavorites(mVideo);
                        } else {
                            btFavorite.setSelected(true);
                            GVSVideoHttp.getInstance().favorites(mVideo);
                        }
                    }
                }
                break;
            case R.id.bt_full_screen:
                if (mListener != null) {
                    mListener.onFullScreen();
                }
                break;
            case R.id.bt_back:
                if (mListener != null) {
                    mListener.onBackPress();
                }
                break;
            case R.id.bt_like:
                if (GVSApplication.getInstance().checkSignIn(true)) {
                    if (mVideo.getStatus() != GVSVideo.GVSStatus.NORMAL) {
                        GVSToastHelper.makeText(R.string.toast_video_unpassed_like);
                    } else {
                        if (btLike.isSelected()) {
                            btLike.setSelected(false);
                            GVSVideoHttp.getInstance().unLike(mVideo);
                        } else {
                            btLike.setSelected(true);
                            GVSVideoHttp.getInstance().like(mVideo);
                        }
                    }
                }
                break;
            case R.id.bt_share:
                if (mListener != null) {
                    mListener.onShare();
                }
                break;
            case R.id.bt_comment:
                if (mListener != null) {
                    mListener.onComment();
                }
                break;
        }
    }

    public void setMediaPlayer(MediaController.MediaPlayerControl player) {
        this.setMediaPlayer(player, false);
    }

    /**
     * With suspend true the state becomes NOT_STARTED, so the first play press asks the listener
     * to start playback instead of calling the player; otherwise it becomes LOADING. Either way
     * changePlayerState ends with show().
     */
    public void setMediaPlayer(MediaController.MediaPlayerControl player, boolean suspend) {
        mPlayer = player;
        if (suspend) {
            changePlayerState(GVSPlayerState.NOT_STARTED);
        } else {
            changePlayerState(GVSPlayerState.LOADING);
        }
    }

    /**
     * Works only where initCommonView found a bt_full_screen in the current layout.
     */
    public void showFullScreen(boolean show) {
        btFullScreen.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * END needs the position to equal the duration exactly; any other stopped position counts as
     * PAUSE.
     */
    private void updatePlayerState() {
        if (mPlayer.isPlaying()) {
            changePlayerState(GVSPlayerState.PLAYING);
        } else {
            if (mPlayer.getCurrentPosition() == mPlayer.getDuration()) {
                changePlayerState(GVSPlayerState.END);
            } else {
                changePlayerState(GVSPlayerState.PAUSE);
            }
        }
    }

    /**
     * LOADING swaps the pause button for the spinner, and every other state swaps back. Layouts
     * lacking either view skip that swap. The closing show() refreshes the icon and reschedules
     * the hide timer for the new state.
     */
    public void changePlayerState(GVSPlayerState state) {
        this.mPlayerState = state;

        // show loading view
        if (pbLoading != null && mPauseButton != null) {
            if (mPlayerState == GVSPlayerState.LOADING) {
                pbLoading.setVisibility(View.VISIBLE);
                mPauseButton.setVisibility(View.GONE);
            } else {
                pbLoading.setVisibility(View.GONE);
                mPauseButton.setVisibility(View.VISIBLE);
            }
        }

        show();
    }

    public GVSPlayerState getPlayerState() {
        return mPlayerState;
    }

    public boolean isSuspend() {
        return this.mPlayerState == GVSPlayerState.NOT_STARTED;
    }

    public void setOnMediaControllerListener(OnMediaControllerListener listener) {
        this.mListener = listener;
    }

    public interface OnMediaControllerListener {
        public void onBackPress();

        public void onShare();

        public void onComment();

        public void onFullScreen();

        public void onStart();
    }

    public void show() {
        show(sDefaultTimeout);
    }

    /**
     * A timeout of 0 leaves any pending FADE_OUT as it is. Otherwise the old FADE_OUT is removed
     * and a new one is posted only while PLAYING, so a paused, loading or ended bar stays up.
     * SHOW_PROGRESS is sent on every call, even when the bar was already showing.
     */
    public void show(int timeout) {
        if (!mShowing) {
            setProgress();
            setVisibility(VISIBLE);
            mShowing = true;
        }
        updatePausePlay();

        // cause the progress bar to be updated even if mShowing
        // was already true.  This happens, for example, if we're
        // paused with the progress bar showing the user hits play.
        mHandler.sendEmptyMessage(SHOW_PROGRESS);

        Message msg = mHandler.obtainMessage(FADE_OUT);
        if (timeout != 0) {
            mHandler.removeMessages(FADE_OUT);
            if (mPlayerState == GVSPlayerState.PLAYING)
                mHandler.sendMessageDelayed(msg, timeout);
        }
    }

    public boolean isShowing() {
        return mShowing;
    }

    /**
     * Stops the progress loop but leaves a pending FADE_OUT; that message later calls hide()
     * again, which does nothing while hidden.
     */
    public void hide() {
        if (mShowing) {
            mHandler.removeMessages(SHOW_PROGRESS);
            setVisibility(GONE);
            mShowing = false;
        }
    }

    /**
     * Returns the shown position in ms, which the Handler uses to time the next tick; it returns 0
     * without touching views when there is no player or a drag is in progress. In END the position
     * is forced to the duration so the bar shows full. Example: position 30000 ms and duration
     * 120000 ms give 1000 * 30000 / 120000 = 250. When the duration is 0 or less, the thumb is
     * left where it is, but the buffer level and the times are still written.
     */
    private int setProgress() {
        if (mPlayer == null || mDragging) {
            return 0;
        }
        int position;
        int duration = mPlayer.getDuration();
        if (mPlayerState == GVSPlayerState.END) {
            position = duration;
        } else {
            position = mPlayer.getCurrentPosition();
        }
        if (mProgress != null) {
            if (duration > 0) {
                // use long to avoid overflow
                long pos = SEEKBAR_MAX * position / duration;
                mProgress.setProgress((int) pos);
            }
            int percent = mPlayer.getBufferPercentage();
            // Buffer percentage 0..100 times 10 fits the seek bar's 0..1000 range.
            mProgress.setSecondaryProgress(percent * 10);
        }

        if (mEndTime != null)
            mEndTime.setText(stringForTime(duration));
        if (mCurrentTime != null)
            mCurrentTime.setText(stringForTime(position));

        return position;
    }

    @Override
    public boolean onTrackballEvent(MotionEvent ev) {
        // Any trackball event restarts the hide timeout; returning false leaves the event
        // unconsumed.
        show(sDefaultTimeout);
        return false;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean handled = true;
        int keyCode = event.getKeyCode();
        // Only the first ACTION_DOWN, with no repeats, acts; key-ups and repeats of the play,
        // pause and back keys still return true, so they are consumed without effect.
        final boolean uniqueDown = event.getRepeatCount() == 0
                && event.getAction() == KeyEvent.ACTION_DOWN;
        if (keyCode == KeyEvent.KEYCODE_HEADSETHOOK
                || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
                || keyCode == KeyEvent.KEYCODE_SPACE) {
            if (uniqueDown) {
                doPauseResume();
                show(sDefaultTimeout);
                if (mPauseButton != null) {
                    mPauseButton.requestFocus();
                }
            }
        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY) {
            if (uniqueDown && !mPlayer.isPlaying()) {
                mPlayer.start();
                updatePlayerState();
                show(sDefaultTimeout);
            }
        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_STOP
                || keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE) {
            if (uniqueDown && mPlayer.isPlaying()) {
                mPlayer.pause();
                updatePlayerState();
                show(sDefaultTimeout);
            }
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
                || keyCode == KeyEvent.KEYCODE_VOLUME_UP
                || keyCode == KeyEvent.KEYCODE_VOLUME_MUTE
                || keyCode == KeyEvent.KEYCODE_CAMERA) {
            // don't show the controls for volume adjustment
            handled = super.dispatchKeyEvent(event);
        } else if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU) {
            // Back and menu hide the bar and are reported as handled, so they go no further
            // through this dispatch.
            if (uniqueDown) {
                hide();
            }
        } else {
            // Any other key shows the bar and then goes through normal dispatch.
            show(sDefaultTimeout);
            handled = super.dispatchKeyEvent(event);
        }
        return handled;
    }

    /**
     * LOADING and NOT_STARTED leave the icon as it is.
     */
    private void updatePausePlay() {
        if (mRoot == null || mPauseButton == null)
            return;
        switch (mPlayerState) {
            case PLAYING:
                mPauseButton.setImageResource(R.drawable.video_pause_btn_bg_selector);
                break;
            case PAUSE:
                mPauseButton.setImageResource(R.drawable.video_play_btn_bg_selector);
                break;
            case END:
                mPauseButton.setImageResource(R.drawable.video_replay_btn_bg_selector);
                break;
        }
    }

    /**
     * In NOT_STARTED the listener's onStart does the starting and the state moves to LOADING; with
     * no listener the press does nothing. Otherwise it toggles the player. The final icon comes
     * from updatePlayerState, whose changePlayerState calls show(), which runs updatePausePlay
     * with the new state.
     */
    private void doPauseResume() {
        if (mPlayerState == GVSPlayerState.NOT_STARTED) {
            if (mListener != null) {
                mListener.onStart();
                changePlayerState(GVSPlayerState.LOADING);
            }
        } else {
            if (mPlayer.isPlaying()) {
                mPlayer.pause();
            } else {
                mPlayer.start();
            }
            updatePausePlay();
            updatePlayerState();
        }
    }

    /**
     * Safe to call without a player or while paused; it then does nothing.
     */
    public void pause() {
        if (mPlayer != null && mPlayer.isPlaying()) {
            mPlayer.pause();
            updatePausePlay();
            updatePlayerState();
        }
    }

    /**
     * Formats whole seconds, truncating: 59999 ms becomes 59.
     */
    private String stringForTime(int timeMs) {
        return GVSTimeHelper.formatDurationTime(timeMs / 1000);
    }

    @Override
    public void onInitializeAccessibilityEvent(AccessibilityEvent event) {
        // Below Ice Cream Sandwich the body is skipped, including the super call; from it on,
        // events report the MediaController class name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            super.onInitializeAccessibilityEvent(event);
            event.setClassName(MediaController.class.getName());
        }
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            super.onInitializeAccessibilityNodeInfo(info);
            info.setClassName(MediaController.class.getName());
        }
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(GVSHttpFailedEvent event) {
        GVSLogger.v(TAG, "onEvent: " + event);
        if (event.getEventStatus() == GVSEvent.GVSEventStatus.STORED) {
            if (this.mVideo != null && this.mVideo.getVideoId() == event.getObjectId()) {
                switch (event.getEventType()) {
                    case VIDEO_LIKE:
                        GVSToastHelper.makeText(R.string.toast_video_like_failed);
                        if (btLike != null) btLike.setSelected(mVideo.isLike());
                        break;
                    case VIDEO_UNLIKE:
                        GVSToastHelper.makeText(R.string.toast_video_unlike_failed);
                        if (btLike != null) btLike.setSelected(mVideo.isLike());
                        break;
                    case VIDEO_FAVORITES:
                        GVSToastHelper.makeText(R.string.toast_favorite_video_failed);
                        if (btFavorite != null) btFavorite.setSelected(mVideo.isFavorite());
                        break;
                    case VIDEO_UNFAVORITES:
                        GVSToastHelper.makeText(R.string.toast_unfavorite_video_failed);
                        if (btFavorite != null) btFavorite.setSelected(mVideo.isFavorite());
                        break;
                }
            }
        }
    }
}
