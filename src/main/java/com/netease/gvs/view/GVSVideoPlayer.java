/*
 * Hosts a VideoView, a preview image and a GVSMediaController, all inflated from one layout, and
 * passes most playback calls on to the controller or the VideoView. Touches on the player frame go
 * first to a gesture detector, whose single tap toggles the controller. Other touches run a
 * horizontal-drag seek: drag distance becomes a seek offset from the position at touch-down, and
 * the seek is committed on release. The current drag direction is shared with
 * canScrollHorizontally, so a container can tell whether a drag belongs to the player. pause
 * records whether a later start may resume, and the preview image is hidden after a one-second
 * delay that showPreview cancels.
 */
package com.netease.gvs.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.media.MediaPlayer;
import android.net.Uri;
import android.support.v4.view.GestureDetectorCompat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.VideoView;

import com.netease.gvs.R;
import com.netease.gvs.app.GVSHandler;
import com.netease.gvs.entity.GVSVideo;
import com.netease.gvs.util.GVSImageHelper;
import com.netease.gvs.util.GVSLogger;
import com.netease.gvs.view.GVSMediaController.GVSMediaControllerShowType;
import com.netease.gvs.view.GVSMediaController.GVSPlayerState;
import com.nineoldandroids.view.ViewHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * 视频播放器
 */
public class GVSVideoPlayer extends FrameLayout {

    private static final String TAG = GVSVideoPlayer.class.getSimpleName();

    /**
     * Divisor for each show type. A drag across the full view width gives an offset of 1/value,
     * which is 60 in most modes and 80 in FULLSCREEN_LAND. Every show type passed to the
     * constructor needs an entry, because the looked-up Float is unboxed into a float field.
     */
    private static final Map<GVSMediaControllerShowType, Float> mForwardBackTimesMap = new HashMap<GVSMediaControllerShowType, Float>() {
        {
            put(GVSMediaControllerShowType.NORMAL, 1f/60);
            put(GVSMediaControllerShowType.FULLSCREEN, 1f/60);
            put(GVSMediaControllerShowType.FULLSCREEN_LAND, 1f/80);
            put(GVSMediaControllerShowType.PREVIEW, 1f/60);
            put(GVSMediaControllerShowType.LIST_PREVIEW, 1f/60);
        }
    };

    /**
     * Direction of the current drag, fixed by the first move that is judged. It becomes HORIZONTAL
     * when that move passes the 1.5 ratio test and VERTICAL otherwise, and it is reset to UNKNOWN
     * on release.
     */
    private enum ScrollDirection {
        HORIZONTAL, VERTICAL, UNKNOWN;
    }

    private VideoView vvVideo;
    private ImageView ivPreview;
    private GVSMediaController mController;

    private GestureDetectorCompat mGesture = null;
    /**
     * Signed seek offset of the drag in progress. Zero means there has been no horizontal drag
     * since the last release, so the release does not seek.
     */
    private int mForwardBackSec;
    private float mForwardBackTimes;
    private float mPointDownX;
    private float mPointDownY;
    /**
     * Playback position at touch-down. Every move computes its target from this base rather than
     * from the previous move, so offsets do not add up across moves.
     */
    private int mBasePosition;
    /**
     * Target returned by the controller's forward or backward for the latest move; seekTo commits
     * it on release.
     */
    private int mSeekToPosition;
    private ScrollDirection mScrollDirection;

    /**
     * Written by pause and read by start.
     */
    private boolean mCanResume;

    /**
     * Kept in one field so that showPreview can remove the pending hide posted by
     * hindPreviewDelay.
     */
    private final Runnable mHidePreviewRunnable = new Runnable() {
        @Override
        public void run() {
            hindPreview();
        }
    };

    public GVSVideoPlayer(Context context, AttributeSet attrs){
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.view_video_player, this);

        vvVideo = (VideoView)findViewById(R.id.vv_video);
        ivPreview = (ImageView)findViewById(R.id.iv_preview);
        mController = (GVSMediaController)findViewById(R.id.controller);

        GVSMediaControllerShowType showType;
        if (attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.GVSMediaController);
            // The styled int is 1-based: the default 1 maps to values()[0], and attribute value 2
            // maps to values()[1]. Index 0 reads the first attribute of the GVSMediaController
            // styleable.
            showType = GVSMediaControllerShowType.values()[typedArray.getInt(0, 1) - 1];
            typedArray.recycle();
        } else {
            showType = GVSMediaControllerShowType.NORMAL;
        }
        mController.initView(showType);

        findViewById(R.id.fl_video_player).setOnTouchListener(mTouchListener);

        mController.setMediaPlayer(vvVideo, true);
        vvVideo.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                GVSLogger.e(TAG, "onError:" + what + ", " + extra);
                // Returning true marks the error as handled, so MediaPlayer does not go on to call
                // the completion listener and VideoView shows no error dialog of its own. The
                // error is only logged.
                return true;
            }
        });
        mGesture = new GestureDetectorCompat(getContext(), new GestureListener());
        mForwardBackSec = 0;
        mForwardBackTimes = mForwardBackTimesMap.get(showType);
        // Starts as HORIZONTAL, so canScrollHorizontally reports true until the first release sets
        // UNKNOWN.
        mScrollDirection = ScrollDirection.HORIZONTAL;

        mCanResume = true;

    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        // True while the player is not suspended and the current drag is not vertical. A parent
        // that asks through this method then leaves horizontal drags to the seek gesture; a
        // vertical drag or a suspended player lets the parent take the drag.
        return mController.getPlayerState() != GVSPlayerState.SUSPEND && mScrollDirection != ScrollDirection.VERTICAL;
    }

    public void initData(GVSVideo video) {
        mController.initData(video);
    }

    public void showPreview() {
        // Cancels a pending delayed hide first; otherwise the image would vanish up to a second
        // after being shown.
        GVSHandler.getHandler().removeCallbacks(mHidePreviewRunnable);
        ivPreview.setVisibility(View.VISIBLE);
    }

    public void showPreview(String previewUrl) {
        // The image is loaded before it is made visible, and showPreview() then cancels any
        // pending hide.
        GVSImageHelper.displayVideoImage(previewUrl, ivPreview);
        showPreview();
    }

    public void hindPreview() {
        ivPreview.setVisibility(View.GONE);
    }

    /**
     * The posted runnable is removed by showPreview, so a preview shown within the next second
     * stays visible.
     */
    public void hindPreviewDelay() {
        GVSHandler.getHandler().postDelayed(mHidePreviewRunnable, 1000);
    }

    public void setVideoURI(Uri uri) {
        vvVideo.setVideoURI(uri);
    }

    public void seekTo(int msec) {
        vvVideo.seekTo(msec);
    }

    public void showController() {
        mController.show();
    }

    public void changePlayerState(GVSPlayerState state) {
        mController.changePlayerState(state);
    }

    public void restart(){
        mController.restart();
    }

    /**
     * Resumes only if the last pause found playback playing or loading, or this is a list preview.
     * A player never started (NOT_STARTED) has no address yet: it waits for its play button.
     */
    public void start() {
        if (mCanResume && !isSuspend()) {
            mController.start();
            // The preview is hidden only if playback is already running once the controller has
            // started; otherwise it stays visible.
            if (vvVideo.isPlaying()) {
                hindPreviewDelay();
            }
        }
    }

    public void pause() {
        // Evaluated before mController.pause(), so it sees the state from before the pause. List
        // previews may always resume.
        mCanResume = (mController.getShowType() == GVSMediaControllerShowType.LIST_PREVIEW) ? true
                : isPlaying() || isLoading();
        mController.pause();
    }

    public boolean isPlaying() {
        return vvVideo.isPlaying();
    }

    public boolean isPause(){
        return mController.getPlayerState() == GVSPlayerState.PAUSE;
    }

    public boolean isLoading(){
        return mController.getPlayerState() == GVSPlayerState.LOADING;
    }

    public void hindVideoView() {
        vvVideo.setVisibility(View.GONE);
        mController.resetProgress();
    }

    public void setControllerShowType(GVSMediaControllerShowType showType) {
        mController.setShowType(showType);
    }

    public boolean inFullScreen() {
        return mController.getShowType() == GVSMediaControllerShowType.FULLSCREEN || mController.getShowType() == GVSMediaControllerShowType.FULLSCREEN_LAND;
    }

    public int getDuration() {
        return vvVideo.getDuration();
    }

    public void showVideoView() {
        vvVideo.setVisibility(View.VISIBLE);
    }

    public boolean isVideoViewShown() {
        return vvVideo.getVisibility()==View.VISIBLE;
    }

    public void stopPlayback() {
        vvVideo.stopPlayback();
    }

    public int getCurrentPosition() {

        // At END the full duration is reported, so a drag started on a finished video measures its
        // seek offset from the end.
        return (mController.getPlayerState() == GVSPlayerState.END) ? vvVideo.getDuration() : vvVideo.getCurrentPosition();
    }

    public boolean isSuspend() {
        return mController.isSuspend();
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener l){
        vvVideo.setOnCompletionListener(l);
    }

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener l) {
        vvVideo.setOnPreparedListener(l);
    }

    public void setOnMediaControllerListener(GVSMediaController.OnMediaControllerListener listener){
        mController.setOnMediaControllerListener(listener);
    }

    public ImageView getPreviewImageView() {
        return ivPreview;
    }

    /**
     * Tells a list's one player where the row it plays is.
     */
    public interface PlaybackListener {
        /**
         * The row's view the player covers, in the list laid out under the player; null once the
         * row has scrolled out of the list.
         */
        View getAnchorView();
    }

    /**
     * Puts the player over its row: the row's size and place, which follow the list as it
     * scrolls. Returns false, leaving the player as it is, when the row is out of the list.
     */
    public boolean updatePosition(PlaybackListener listener) {
        View anchor = listener != null ? listener.getAnchorView() : null;
        if (anchor == null) {
            return false;
        }
        int[] anchorLocation = new int[2];
        int[] parentLocation = new int[2];
        // Both positions are window coordinates, so their difference is the row's offset inside
        // the parent. For example, a row at (0, 520) under a parent at (0, 120) puts the player at
        // translation (0, 400).
        anchor.getLocationInWindow(anchorLocation);
        ((View) getParent()).getLocationInWindow(parentLocation);
        // Only the inner frame is resized to the row. This view itself is moved by translation, so
        // its layout position stays unchanged.
        findViewById(R.id.fl_video_player).setLayoutParams(new LayoutParams(anchor.getWidth(), anchor.getHeight()));
        ViewHelper.setTranslationX(this, anchorLocation[0] - parentLocation[0]);
        ViewHelper.setTranslationY(this, anchorLocation[1] - parentLocation[1]);
        return true;
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        /**
         * Toggles the controller. Returning true makes the touch listener skip this tap's event,
         * so the controller is not toggled a second time in the ACTION_UP branch.
         */
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            if (mController.isShowing()) {
                mController.hide();
            } else {
                mController.show();
            }
            return true;
        }
    }

    private OnTouchListener mTouchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // A suspended player ignores touches. When the detector reports the event as handled,
            // as with a single tap, the seek logic is skipped and false is returned.
            if (mController.getPlayerState() == GVSPlayerState.SUSPEND || mGesture.onTouchEvent(event)) {
                return false;
            }

            switch(event.getAction() & MotionEvent.ACTION_MASK) {
                // Records the start point and base position for any drag that follows.
                case MotionEvent.ACTION_DOWN:
                    mPointDownX = event.getX();
                    mPointDownY = event.getY();
                    mBasePosition = getCurrentPosition();
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    // Commits a seek only if a horizontal drag produced a nonzero offset, then
                    // clears the offset so the next release does not seek again.
                    if (mForwardBackSec != 0) {
                        mController.seekTo(mSeekToPosition);
                        mForwardBackSec = 0;
                    }
                    // A release after a seek drag only hides the seek overlay; any other release
                    // toggles the controller.
                    if (mController.isForwardBackVisible()) {
                        mController.hindForwardBackView();
                    } else if (mController.isShowing()) {
                        mController.hide();
                    } else {
                        mController.show();
                    }
                    mScrollDirection = ScrollDirection.UNKNOWN;
                    break;
                case MotionEvent.ACTION_MOVE:
                    float disX = event.getX() - mPointDownX;
                    float disY = event.getY() - mPointDownY;
                    // A move counts as horizontal only when |dx| exceeds 1.5 × |dy|. For dx 30 and
                    // dy 20, 30 > 30 is false, so the move is treated as vertical.
                    if (Math.abs(disX) > Math.abs(disY)*1.5f) {

                        // The offset is the drag's fraction of the width divided by the divisor,
                        // truncated toward zero. On a 1080-pixel view in NORMAL, dx 560 gives
                        // 0.519 / (1/60) ≈ 31.1, so 31; dx -560 gives -31, which is passed to
                        // backward as 31.
                        mForwardBackSec = (int)(disX/getWidth()/mForwardBackTimes);
                        if (mForwardBackSec < 0) {
                            mSeekToPosition = mController.backward(mBasePosition, -mForwardBackSec);
                        } else {
                            mSeekToPosition = mController.forward(mBasePosition, mForwardBackSec);
                        }
                        // Direction is set only while UNKNOWN, so it stays as first judged even
                        // though later horizontal moves still update the seek. Returning true
                        // consumes the move.
                        if (mScrollDirection == ScrollDirection.UNKNOWN) {
                            mScrollDirection = ScrollDirection.HORIZONTAL;
                        }

                        return true;
                    }
                    if (mScrollDirection == ScrollDirection.UNKNOWN) {
                        mScrollDirection = ScrollDirection.VERTICAL;
                    }
                    // Returning false leaves the vertical move unconsumed.
                    return false;
            }
            return true;
        }
    };

}
