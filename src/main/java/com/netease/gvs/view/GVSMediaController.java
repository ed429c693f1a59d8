/*
 * Drives an on-screen video control bar bound to a MediaController.MediaPlayerControl. It inflates
 * one of five layouts chosen by the show type, mirrors playback position and buffering on a 0–1000
 * seek bar, and shows a time overlay for forward and backward jumps. One Handler runs three jobs
 * on the UI thread: fading the bar out, refreshing progress every 200 ms while playing, and hiding
 * the jump overlay. mPlayerState drives the loading spinner, the play/pause/replay icon and
 * whether auto-hide is scheduled. Call initView before anything touches child views and
 * setMediaPlayer before any playback method; a failed like or favorite request arriving as an
 * event resets its button.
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
import android.widget.LinearLayout;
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

public class GVSMediaController extends GVSEventBusView implements View.OnClickListener {
    private static final String TAG = GVSMediaController.class.getSimpleName();

    /**
     * Selects the layout and which extra controls are wired in init. Only LIST_PREVIEW keeps the
     * bar permanently visible.
     */
    public enum GVSMediaControllerShowType {
        NORMAL,
        FULLSCREEN,
        FULLSCREEN_LAND,
        PREVIEW,
        LIST_PREVIEW
    }

    /**
     * Only PLAYING lets show() schedule an auto-hide. NOT_STARTED marks a controller whose
     * playback has not begun and must be started through the listener.
     */
    public enum GVSPlayerState {
        PLAYING, PAUSE, END, LOADING, NOT_STARTED, SUSPEND
    }

    private Context mContext;
    private MediaController.MediaPlayerControl mPlayer;
    private GVSPlayerState mPlayerState;
    private OnMediaControllerListener mListener;
    /**
     * Always this view; updatePausePlay uses it only as a null guard.
     */
    private View mRoot;

    private ImageButton mPauseButton;
    private TextView mCurrentTime;
    private SeekBar mProgress;
    private TextView mEndTime;
    private ImageButton btFullScreen;

    private ImageButton btShare;
    private ImageButton btFavorite;
    private ImageButton btLike;
    private TextView tvTitle;

    /**
     * Message codes for mHandler; each kind is removed and re-posted by code so that at most one
     * of each is normally queued.
     */
    private static final int FADE_OUT = 1;
    private static final int SHOW_PROGRESS = 2;
    private static final int HIND_FORWARD_BACK = 3;
    /**
     * The seek bar runs 0..1000 regardless of video length, so positions are converted by scaling
     * against the duration.
     */
    private static final long SEEKBAR_MAX = 1000;
    private static final int SEEK_BAR_UPDATE_INTERVAL = 200;

    // 3秒后自动隐藏
    private static final int sDefaultTimeout = 3000;
    /**
     * True between a show() that made the bar visible and the hide() that removes it; gates
     * whether progress refreshes keep rescheduling themselves.
     */
    private boolean mShowing;
    /**
     * Set while the user holds the seek bar thumb so that timer-driven setProgress calls do not
     * pull the thumb back to the playback position.
     */
    private boolean mDragging;
    /**
     * When true, hide() does nothing and show() never schedules FADE_OUT.
     */
    private boolean mAlwaysShow;
    private GVSMediaControllerShowType mShowType;

    private GVSVideo mVideo;
    private LinearLayout llForwardBack;
    private TextView tvSeekTime;
    private TextView tvSeekDuration;
    private ProgressBar fbPosition;
    private ProgressBar pbLoading;
    private LinearLayout llFootBar;

    /**
     * Only records the show type; no layout is inflated here, so initView must run before any
     * child view is used.
     */
    public GVSMediaController(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        mRoot = this;

        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.GVSMediaController);
            // The attribute is 1-based, so it must hold 1 to 5: the default 1 maps to index 0
            // (NORMAL) and, for example, 3 maps to index 2 (FULLSCREEN_LAND).
            mShowType = GVSMediaControllerShowType.values()[a.getInt(0, 1) - 1];
            a.recycle();
        } else {
            mShowType = GVSMediaControllerShowType.NORMAL;
        }
    }

    public void initView(GVSMediaControllerShowType showType) {
        this.mShowType = showType;
        init(mContext);
    }

    /**
     * Inflates into this view, so calling it again without removeAllViews would stack a second
     * layout; setShowType clears the children first.
     */
    private void init(Context context) {
        switch (mShowType) {
            case NORMAL:
                LayoutInflater.from(context).inflate(R.layout.view_media_controller, this);
                initCommonView();
                mAlwaysShow = false;
                break;
            case FULLSCREEN:
                LayoutInflater.from(context).inflate(R.layout.view_media_controller_fullscreen, this);
                initCommonView();
                initFullScreenView();
                mAlwaysShow = false;
                break;
            case FULLSCREEN_LAND:
                LayoutInflater.from(context).inflate(R.layout.view_media_controller_fullscreen_land, this);
                initCommonView();
                initFullScreenView();
                mAlwaysShow = false;
                break;
            case PREVIEW:
                LayoutInflater.from(context).inflate(R.layout.view_media_controller_preview, this);
                initCommonView();
                mAlwaysShow = false;
                break;
            case LIST_PREVIEW:
                LayoutInflater.from(context).inflate(R.layout.view_media_controller_list_preview, this);
                // The list preview layout has only a seek bar, so play button, time labels,
                // loading spinner and foot bar stay null here and every later use of them is
                // null-guarded or skipped.
                mProgress = (SeekBar) findViewById(R.id.sb_position);
                mProgress.setOnSeekBarChangeListener(mSeekListener);
                mProgress.setMax((int) SEEKBAR_MAX);

                mAlwaysShow = true;
                break;
        }

        // These jump-overlay views are looked up for every show type; forward and backward need
        // ll_forward_back and fb_position to exist in the inflated layout.
        llForwardBack = (LinearLayout) findViewById(R.id.ll_forward_back);
        tvSeekTime = (TextView) findViewById(R.id.tv_seek_time);
        tvSeekDuration = (TextView) findViewById(R.id.tv_seek_duration);
        fbPosition = (SeekBar) findViewById(R.id.fb_position);
    }

    /**
     * Wires the views shared by all layouts except LIST_PREVIEW; bt_full_screen is optional per
     * layout, so only it is null-checked.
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
        llFootBar = (LinearLayout) findViewById(R.id.ll_bar);
        // The touch listener returns false, so touches still reach the bar's children while
        // restarting the hide timer.
        llFootBar.setOnTouchListener(mTouchListener);

    }

    /**
     * Only the two fullscreen layouts call this, so like, favorite, share, back and title exist
     * only in those modes.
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
     * Title and button states are filled only in the fullscreen modes; other modes just keep the
     * video for later clicks and event matching.
     */
    public void initData(GVSVideo video) {
        mVideo = video;
        if (mShowType == GVSMediaControllerShowType.FULLSCREEN || mShowType == GVSMediaControllerShowType.FULLSCREEN_LAND) {
            btLike.setSelected(video.isLike());
            btFavorite.setSelected(video.isFavorite());
            tvTitle.setText(video.getTitle());
        }
    }

    /**
     * Switching type rebuilds the whole view: children are removed, the new layout is inflated,
     * the last video from initData is reapplied and the current player state is re-rendered, which
     * also calls show().
     */
    public void setShowType(GVSMediaControllerShowType type) {
        if (mShowType != type) {
            mShowType = type;
            removeAllViews();
            init(getContext());
            initData(mVideo);
            changePlayerState(mPlayerState);
        }
    }

    public GVSMediaControllerShowType getShowType() {
        return mShowType;
    }

    /**
     * Returns the clamped target in milliseconds, for example position 10000 with offset 5 gives
     * 15000, capped at the duration. A stopped player is restarted first, which seeks to 0 before
     * the new seek is applied.
     */
    public int forward(int position, int secondsOffset) {
        if (!mPlayer.isPlaying()) {
            restart();
        }
        int seekTime = position + secondsOffset * 1000;
        if (seekTime > mPlayer.getDuration()) {
            seekTime = mPlayer.getDuration();
        }
        showForwardBackView(seekTime, true);
        return seekTime;

    }

    /**
     * Mirrors forward with a floor of 0: position 3000 with offset 5 gives -2000, which becomes 0.
     */
    public int backward(int position, int secondsOffset) {
        if (!mPlayer.isPlaying()) {
            restart();
        }
        int seekTime = position - secondsOffset * 1000;
        if (seekTime < 0) {
            seekTime = 0;
        }
        showForwardBackView(seekTime, false);

        return seekTime;
    }

    /**
     * Fills the overlay in milliseconds (fb_position's max is the duration, unlike the 0..1000
     * main bar), seeks the player, cancels any pending overlay hide, and hides the foot bar while
     * the overlay is up. show(0) keeps the controller visible with no fade scheduled.
     */
    public void showForwardBackView(int seekTime, boolean forward) {
        if (tvSeekTime != null) {
            tvSeekTime.setText(stringForTime(seekTime));
        }
        if (tvSeekDuration != null) {
            tvSeekDuration.setText(stringForTime(mPlayer.getDuration()));
        }
        llForwardBack.setSelected(forward);
        fbPosition.setMax(mPlayer.getDuration());
        fbPosition.setProgress(seekTime);

        seekTo(seekTime);

        mHandler.removeMessages(HIND_FORWARD_BACK);
        llForwardBack.setVisibility(View.VISIBLE);
        if (mPauseButton != null) {
            mPauseButton.setVisibility(View.GONE);
        }
        if (pbLoading != null) {
            pbLoading.setVisibility(View.GONE);
        }

        hindFootBar();
        show(0);
    }

    /**
     * Schedules the overlay's removal 3 seconds out; show() re-arms the normal fade, so the
     * overlay and bar may disappear on different timers.
     */
    public void hindForwardBackViewDelayed() {
        if (isForwardBackVisible()) {
            mHandler.sendEmptyMessageDelayed(HIND_FORWARD_BACK, 3000);
        }
        show();
    }

    /**
     * Posting instead of hiding directly keeps the hide on the handler queue after any pending
     * messages.
     */
    public void hindForwardBackView() {
        mHandler.sendEmptyMessage(HIND_FORWARD_BACK);
    }

    public boolean isForwardBackVisible() {
        return llForwardBack.getVisibility() == View.VISIBLE;
    }

    /**
     * Hides the play button and spinner along with the bar; showFootBar restores them from the
     * player state.
     */
    public void hindFootBar() {
        if (llFootBar != null) {
            llFootBar.setVisibility(View.GONE);
        }
        if (pbLoading != null) {
            pbLoading.setVisibility(View.GONE);
        }
        if (mPauseButton != null) {
            mPauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Passing false re-renders spinner and play button without calling show(), so hide() can use
     * this without making itself visible again.
     */
    public void showFootBar() {
        llFootBar.setVisibility(VISIBLE);
        changePlayerState(getPlayerState(), false);
    }

    public void seekTo(int pos) {
        mPlayer.seekTo(pos);
    }

    /**
     * Like and favorite toggle the button before the request returns; onEventMainThread puts it
     * back if the request fails. show() afterwards restarts the fade timer.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_collect:
                if (GVSApplication.getInstance().checkSignIn(true)) {
                    // Only videos with NORMAL status accept likes or favorites; others get a toast
                    // and no request.
                    if (mVideo.getStatus() != GVSVideo.GVSStatus.NORMAL) {
                        GVSToastHelper.makeText(R.string.toast_video_unpassed_favorite);
                    } else {
                        if (btFavorite.isSelected()) {
                            btFavorite.setSelected(false);
                            GVSVideoHttp.getInstance().unFavorites(mVideo);
                        } else {
                            btFavorite.setSelected(true);
                            GVSVideoHttp.getInstance().favorites(mVideo);
                        }
                    }
                }
                show();
                break;
            case R.id.bt_full_screen:
                if (mListener != null) {
                    // PREVIEW and LIST_PREVIEW fall through with no action.
                    switch (mShowType) {
                        case NORMAL:
                            mListener.onFullScreen();
                            break;
                        case FULLSCREEN:
                        case FULLSCREEN_LAND:
                            mListener.onExitFullScreen();
                            break;
                    }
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
                show();
                break;
            case R.id.bt_share:
                if (mListener != null) {
                    mListener.onShare();
                }
                show();
                break;
            case R.id.bt_comment:
                if (mListener != null) {
                    mListener.onComment();
                }
                break;
        }
    }

    public void setMediaPlayer(MediaController.MediaPlayerControl player) {
        setMediaPlayer(player, false);
    }

    /**
     * A suspended player starts as NOT_STARTED, so the first play press asks the listener to start
     * instead of calling the player; otherwise the controller assumes loading.
     */
    public void setMediaPlayer(MediaController.MediaPlayerControl player, boolean suspend) {
        mPlayer = player;
        if (suspend) {
            mPlayerState = GVSPlayerState.NOT_STARTED;
        } else {
            mPlayerState = GVSPlayerState.LOADING;
        }
    }

    public void showFullScreen(boolean show) {
        btFullScreen.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * A stopped player counts as ended only when its position equals its duration exactly; any
     * other stopped position is treated as paused.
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

    public void changePlayerState(GVSPlayerState state) {
        changePlayerState(state, true);
    }

    /**
     * Spinner and play button are swapped only when both exist; in LIST_PREVIEW neither does and
     * only the state field changes.
     */
    public void changePlayerState(GVSPlayerState state, boolean show) {
        mPlayerState = state;
        if (pbLoading != null && mPauseButton != null) {
            if (mPlayerState == GVSPlayerState.LOADING) {
                pbLoading.setVisibility(VISIBLE);
                mPauseButton.setVisibility(GONE);
            } else {
                pbLoading.setVisibility(GONE);
                mPauseButton.setVisibility(VISIBLE);
            }
        }
        if (show) {
            show();
        }
    }

    public GVSPlayerState getPlayerState() {
        return mPlayerState;
    }

    public boolean isSuspend() {
        return mPlayerState == GVSPlayerState.NOT_STARTED;
    }

    public void setOnMediaControllerListener(OnMediaControllerListener listener) {
        mListener = listener;
    }

    public void show() {
        show(sDefaultTimeout);
    }

    /** 进度条有关 ******************************************************** */

    /**
     * Show the controller on screen. It will go away automatically after
     * 'timeout' milliseconds of inactivity.
     */
    public void show(int timeout) {
        // The message is obtained before removing queued FADE_OUT messages, so the fresh message
        // is not among those removed.
        Message msg = mHandler.obtainMessage(FADE_OUT);
        mHandler.removeMessages(FADE_OUT);

        if (!mShowing) {
            setProgress();
            setVisibility(View.VISIBLE);
            mShowing = true;
        }

        updatePausePlay();

        // cause the progress bar to be updated even if mShowing
        // was already true. This happens, for example, if we're
        // paused with the progress bar showing the user hits play.
        mHandler.sendEmptyMessage(SHOW_PROGRESS);

        // Combined with the PLAYING check, changePlayerState(PLAYING) from restart() is what arms
        // the fade after a replay.
        if (timeout != 0 && !mAlwaysShow && mPlayerState == GVSPlayerState.PLAYING) {
            mHandler.sendMessageDelayed(msg, timeout);
        }
    }

    public boolean isShowing() {
        return mShowing;
    }

    /**
     * Callbacks for actions the controller cannot perform itself; every call site checks for a
     * null listener first.
     */
    public interface OnMediaControllerListener {
        void onStart();

        void onFullScreen();

        void onExitFullScreen();

        void onShare();

        void onComment();

        void onBackPress();
    }

    /**
     * Created without an explicit Looper, so it binds to the thread constructing the view and all
     * three message kinds run on it.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int pos;
            switch (msg.what) {
                case FADE_OUT:
                    GVSLogger.e(TAG, "##497:FADE_OUT");
                    hide();
                    break;
                case SHOW_PROGRESS:
                    pos = setProgress();
                    // The refresh loop stops itself when dragging, hidden or paused;
                    // onStopTrackingTouch and show() restart it by posting SHOW_PROGRESS again.
                    if (!mDragging && mShowing && mPlayer.isPlaying()) {
                        msg = obtainMessage(SHOW_PROGRESS);
                        // Aligns the next refresh with the next 200 ms step of playback: at
                        // position 1130, 1130 % 200 is 130, so the delay is 70 ms and the labels
                        // update near 1200.
                        sendMessageDelayed(msg, SEEK_BAR_UPDATE_INTERVAL - (pos % SEEK_BAR_UPDATE_INTERVAL));
                    }
                    break;
                // After hiding the overlay, hide() also restores the foot bar through showFootBar.
                case HIND_FORWARD_BACK:
                    llForwardBack.setVisibility(View.GONE);
                    hide();
                    break;
            }
        }
    };

    private String stringForTime(int timeMs) {
        // Converts milliseconds to whole seconds by truncation, for example 65900 becomes 65,
        // before formatting.
        return GVSTimeHelper.formatDurationTime((int) timeMs / 1000);
    }

    /**
     * Returns the playback position in milliseconds, except 0 when there is no player or a drag is
     * in progress, and the raw 0..1000 bar value while loading, when no labels are touched.
     */
    private int setProgress() {
        if (mPlayer == null || mDragging) {
            return 0;
        }

        int position;
        if (mPlayerState == GVSPlayerState.LOADING) {
            position = mProgress.getProgress();
        } else {
            int duration = mPlayer.getDuration();
            // An ended video shows the full bar and the duration as the current time, even if the
            // player reports a position short of it.
            if (mPlayerState == GVSPlayerState.END) {
                position = duration;
            } else {
                position = mPlayer.getCurrentPosition();
            }
            if (mProgress != null) {
                if (duration > 0) {
                    // use long to avoid overflow
                    long pos = 1000L * position / duration;
                    mProgress.setProgress((int) pos);
                }
                int percent = mPlayer.getBufferPercentage();
                // The buffer percentage 0..100 is multiplied by 10 to match the 0..1000 scale, so
                // 45% shows as 450.
                mProgress.setSecondaryProgress(percent * 10);
            }

            if (mEndTime != null) {
                mEndTime.setText(stringForTime(duration));
            }
            if (mCurrentTime != null) {
                mCurrentTime.setText(stringForTime(position));
            }

        }
        return position;
    }

    /**
     * Used after a replay so the bar does not show the old end position until the next refresh.
     */
    public void resetProgress() {
        mProgress.setProgress(0);
        mProgress.setSecondaryProgress(0);
    }

    // There are two scenarios that can trigger the seekbar listener to trigger:
    //
    // The first is the user using the touchpad to adjust the posititon of the
    // seekbar's thumb. In this case onStartTrackingTouch is called followed by
    // a number of onProgressChanged notifications, concluded by onStopTracking
    // touch.
    // We're setting the field "mDragging" to true for the duration of the
    // dragging
    // session to avoid jumps in the position in case of ongoing playback.
    //
    // The second scenario involves the user operating the scroll ball, in this
    // case there WON'T BE onStartTrackingTouch/onStopTrackingTouch notifications,
    // we will simply apply the updated position without suspending regular updates.
    private SeekBar.OnSeekBarChangeListener mSeekListener = new SeekBar.OnSeekBarChangeListener() {
        public void onStartTrackingTouch(SeekBar bar) {
            // An hour-long timeout keeps the bar up during the drag; it only applies if the player
            // is playing, and the FADE_OUT it queues is replaced when onStopTrackingTouch calls
            // show again.
            show(3600000);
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

            // restart
            if (mPlayerState == GVSPlayerState.END) {
                restart();
                if (mDragging) {
                    // A drag keeps its hold; onStopTrackingTouch sets the fade again.
                    mHandler.removeMessages(FADE_OUT);
                }
            }

            // Scales the bar back to milliseconds in long arithmetic: progress 250 of duration
            // 120000 gives 30000.
            long duration = mPlayer.getDuration();
            long newposition = ((duration * progress) / SEEKBAR_MAX);
            mPlayer.seekTo((int) newposition);
            if (mCurrentTime != null) {
                mCurrentTime.setText(stringForTime((int) newposition));
            }
        }

        // Clearing mDragging before setProgress lets the refresh read the real position again.
        public void onStopTrackingTouch(SeekBar bar) {
            mDragging = false;
            setProgress();
            updatePausePlay();
            show(sDefaultTimeout);

            // Ensure that progress is properly updated in the future,
            // the call to show() does not guarantee this because it is a
            // no-op if we are already showing.
            mHandler.sendEmptyMessage(SHOW_PROGRESS);
        }
    };

    @Override
    public boolean onTrackballEvent(MotionEvent ev) {
        show(sDefaultTimeout);
        return false;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        // Only the first down event of a key press acts, so auto-repeat and the matching up event
        // do not toggle playback twice.
        final boolean uniqueDown = event.getRepeatCount() == 0 && event.getAction() == KeyEvent.ACTION_DOWN;
        // Handled keys report true and are consumed; only volume, camera and unlisted keys reach
        // the superclass.
        boolean result = true;
        if (keyCode == KeyEvent.KEYCODE_HEADSETHOOK || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
                || keyCode == KeyEvent.KEYCODE_SPACE) {
            if (uniqueDown) {
                doPauseResume();
                show(sDefaultTimeout);
                if (mPauseButton != null) {
                    mPauseButton.requestFocus();
                }
            }
        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY) {
            // Play and pause keys act only when they would change the state, so pressing play
            // while playing does nothing.
            if (uniqueDown && !mPlayer.isPlaying()) {
                mPlayer.start();
                updatePlayerState();
                show(sDefaultTimeout);
            }
        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_STOP || keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE) {
            if (uniqueDown && mPlayer.isPlaying()) {
                mPlayer.pause();
                updatePlayerState();
                show(sDefaultTimeout);
            }
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP
                || keyCode == KeyEvent.KEYCODE_VOLUME_MUTE || keyCode == KeyEvent.KEYCODE_CAMERA) {
            // don't show the controls for volume adjustment
            result = super.dispatchKeyEvent(event);
        } else if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU) {
            // Back and menu hide the controller and are consumed, so the superclass never sees
            // them here.
            if (uniqueDown) {
                GVSLogger.e(TAG, "##605:dispatchKeyEvent");
                hide();
            }
        } else {
            show(sDefaultTimeout);
            result = super.dispatchKeyEvent(event);
        }
        return result;
    }

    @Override
    public void onInitializeAccessibilityEvent(AccessibilityEvent event) {
        // Reports this view as a platform MediaController so accessibility services describe it as
        // a media control.
        if (Build.VERSION.SDK_INT >= 14) {
            super.onInitializeAccessibilityEvent(event);
            event.setClassName(MediaController.class.getName());
        }
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        if (Build.VERSION.SDK_INT >= 14) {
            super.onInitializeAccessibilityNodeInfo(info);
            info.setClassName(MediaController.class.getName());
        }
    }

    /**
     * LOADING, NOT_STARTED and SUSPEND leave the icon as it was.
     */
    private void updatePausePlay() {
        if (mRoot == null || mPauseButton == null) {
            return;
        }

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

    // 改变播放状态
    private OnClickListener mPauseListener = new OnClickListener() {
        public void onClick(View v) {
            doPauseResume();
            show(sDefaultTimeout);
        }
    };

    /**
     * A NOT_STARTED controller with no listener ignores the press; with one, it asks the listener
     * to start and shows the spinner until someone sets a new state.
     */
    private void doPauseResume() {
        if (mPlayerState == GVSPlayerState.NOT_STARTED) {
            if (mListener != null) {
                mListener.onStart();
                changePlayerState(GVSPlayerState.LOADING);
            }
        } else if (mPlayerState == GVSPlayerState.END) {
            restart();
        } else {
            if (mPlayer.isPlaying()) {
                mPlayer.pause();
            } else {
                mPlayer.start();
            }
            // The icon is updated before the state, so it reflects the old state until
            // updatePlayerState calls show(), which refreshes it again.
            updatePausePlay();
            updatePlayerState();
        }
    }

    /**
     * No-op without a player or when already paused, so it can be called freely from lifecycle
     * code.
     */
    public void pause() {
        if (mPlayer != null && mPlayer.isPlaying()) {
            mPlayer.pause();
            updatePausePlay();
            updatePlayerState();
        }
    }

    public void start() {
        if (mPlayer != null && !mPlayer.isPlaying()) {
            mPlayer.start();
            updatePausePlay();
            updatePlayerState();
        }
    }

    // 重新开始
    public void restart() {
        mPlayer.start();
        mPlayer.seekTo(0);
        changePlayerState(GVSPlayerState.PLAYING);
        resetProgress();
    }

    private OnTouchListener mTouchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                switch (v.getId()) {
                    case R.id.ll_bar:
                        show(sDefaultTimeout);
                        break;
                }
            }
            return false;
        }
    };

    /**
     * Does nothing in LIST_PREVIEW or when already hidden. It stops the refresh loop and hides the
     * whole controller, while re-showing the foot bar so the next show() reveals the full bar, not
     * the jump overlay layout.
     */
    public void hide() {
        GVSLogger.e(TAG, "#########hide()");
        if (mShowing && !mAlwaysShow) {
            mHandler.removeMessages(SHOW_PROGRESS);
            setVisibility(View.GONE);
            showFootBar();
            mShowing = false;
        }

    }

    /**
     * Reacts only to failures with STORED status for the currently bound video. Each case toasts
     * and resets the toggled button to the flag held by mVideo, undoing the change made in
     * onClick.
     */
    public void onEventMainThread(GVSHttpFailedEvent event) {
        GVSLogger.v(TAG, "onEvent: " + event);
        if (event.getEventStatus() == GVSEvent.GVSEventStatus.STORED &&
                mVideo != null && mVideo.getVideoId() == event.getObjectId()) {
            switch (event.getEventType()) {
                case VIDEO_LIKE:
                    GVSToastHelper.makeText(R.string.toast_video_like_failed);
                    if (btLike != null) {
                        btLike.setSelected(mVideo.isLike());
                    }
                    break;
                case VIDEO_UNLIKE:
                    GVSToastHelper.makeText(R.string.toast_video_unlike_failed);
                    if (btLike != null) {
                        btLike.setSelected(mVideo.isLike());
                    }
                    break;
                case VIDEO_FAVORITES:
                    GVSToastHelper.makeText(R.string.toast_favorite_video_failed);
                    if (btFavorite != null) {
                        btFavorite.setSelected(mVideo.isFavorite());
                    }
                    break;
                case VIDEO_UNFAVORITES:
                    GVSToastHelper.makeText(R.string.toast_unfavorite_video_failed);
                    if (btFavorite != null) {
                        btFavorite.setSelected(mVideo.isFavorite());
                    }
                    break;
            }
        }
    }
}
