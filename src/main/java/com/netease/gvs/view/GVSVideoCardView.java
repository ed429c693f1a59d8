/*
 * A video card that shows a video's preview, title, game, publisher and like, comment and play
 * counts, with the layout and child views chosen once by VideoViewType at construction. In PLAY
 * mode it also drives an embedded player through a small state machine kept in mPlayStatus and
 * mPosition, with the player's prepared callback finishing transitions that playVideo starts.
 * initView inflates and wires the views, and initVideo binds a GVSVideo into mVideo; click
 * handling and the playback methods read mVideo, so initVideo must run first. Clicks post page
 * events, open dialogs or call HTTP helpers. The onEventMainThread handlers refresh the card on
 * stored user, video or failed-HTTP events, or pause playback when another player starts or
 * connectivity changes.
 */
package com.netease.gvs.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.netease.gvs.R;
import com.netease.gvs.app.GVSApplication;
import com.netease.gvs.app.GVSEventBusManager;
import com.netease.gvs.app.GVSHandler;
import com.netease.gvs.dialog.GVSProgressDialog;
import com.netease.gvs.dialog.GVSShareDialog;
import com.netease.gvs.dialog.GVSVideoModifyDialog;
import com.netease.gvs.entity.GVSGame;
import com.netease.gvs.entity.GVSVideo;
import com.netease.gvs.event.GVSEvent;
import com.netease.gvs.event.GVSHttpFailedEvent;
import com.netease.gvs.event.GVSOtherEvent;
import com.netease.gvs.event.GVSPageEvent;
import com.netease.gvs.event.GVSUserEvent;
import com.netease.gvs.event.GVSVideoEvent;
import com.netease.gvs.http.GVSAppHttp;
import com.netease.gvs.http.GVSVideoHttp;
import com.netease.gvs.util.GVSImageHelper;
import com.netease.gvs.util.GVSLogger;
import com.netease.gvs.util.GVSResourceHelper;
import com.netease.gvs.util.GVSShareHelper;
import com.netease.gvs.util.GVSTimeHelper;
import com.netease.gvs.util.GVSToastHelper;
import com.netease.gvs.util.GVSVideoHelper;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.ValueAnimator;

import java.util.ArrayList;

public class GVSVideoCardView extends GVSEventBusView implements View.OnClickListener {

    private static final String TAG = GVSVideoCardView.class.getSimpleName();

    /**
     * Chooses the inflated layout and which type-specific views get looked up; GAME_MAIN reuses
     * the normal card layout but hides its game logo.
     */
    public enum VideoViewType {
        NORMAL,
        NOTIFICATION,
        FAVORITE,
        MINE,
        PLAY,
        GAME_MAIN,
    }

    private ImageView ivVideo;
    private ImageButton btDelete;

    private TextView tvTitle;
    private TextView tvGameName;
    private TextView tvLength;
    private TextView tvFrom;
    private TextView tvState;
    private TextView tvTime;

    private TextView tvLikeCount;
    private TextView tvCommentCount;
    private TextView tvPlayCount;

    private TextView tvName;
    private GVSCircleImageView ivAvatar;
    private GVSRoundRectImageView ivGameLogo;

    private FrameLayout llLike;
    private FrameLayout llComment;
    private FrameLayout llShare;
    private LinearLayout llDetail;

    private GVSFixRatioFrameLayout flContainer;
    private GVSVideoPlayer vpPlayer;
    private ProgressBar pbLoading;

    /**
     * Last video passed to initVideo; the PLAY branch compares its URL with the incoming one to
     * decide whether the player must be reset.
     */
    private VideoViewType mViewType;
    private GVSVideo mVideo;

    /**
     * Identity of this card's player, sent with play notifications and compared in the VIDEO_PLAY
     * handler so a card can tell its own broadcast from another card's.
     */
    private int mVideoViewId;

    /**
     * NONE means no source is loaded; START means playback was requested and is waiting for
     * preparation; PAUSE keeps the video frame visible, while PAUSE_HIND has swapped back to the
     * preview image.
     */
    public enum VideoPlayStatus {
        NONE,
        PREPARED,
        PLAYING,
        START,
        PAUSE,
        PAUSE_HIND,
    }

    /**
     * Only assigned on PLAY paths, so it stays null until the first initVideo of a PLAY card; this
     * is why the CONNECTIVITY_CHANGE branch tests it for null.
     */
    private VideoPlayStatus mPlayStatus;
    /**
     * Playback position saved by pauseVideo and pauseAndHind and reset to 0 when a different URL
     * is bound; every playVideo call seeks to it.
     */
    private int mPosition;

    /**
     * Cards inflated from XML always use the NORMAL layout.
     */
    public GVSVideoCardView(Context context, AttributeSet attrs) {
        this(context, attrs, VideoViewType.NORMAL);
    }

    public GVSVideoCardView(Context context, VideoViewType viewType) {
        super(context);
        initView(context, viewType);
    }

    public GVSVideoCardView(Context context, AttributeSet attrs, VideoViewType viewType) {
        super(context, attrs);
        initView(context, viewType);
    }

    /**
     * Inflates the layout for the type, looks up views only that layout has, then the views common
     * to all. Any id a layout lacks yields null from findViewById, which is why llShare and
     * ivVideo are null-checked before use.
     */
    private void initView(Context context, VideoViewType viewType) {
        mViewType = viewType;
        switch (viewType) {
            case NORMAL:
                LayoutInflater.from(context).inflate(R.layout.view_video_card, this);
                tvLength = (TextView) findViewById(R.id.tv_video_length);
                break;
            case GAME_MAIN:
                LayoutInflater.from(context).inflate(R.layout.view_video_card, this);
                tvLength = (TextView) findViewById(R.id.tv_video_length);
                findViewById(R.id.iv_game_logo).setVisibility(View.GONE);
                break;
            case NOTIFICATION:
                LayoutInflater.from(context).inflate(R.layout.view_video_notif, this);
                ivAvatar = (GVSCircleImageView) findViewById(R.id.iv_avatar);
                tvName = (TextView) findViewById(R.id.tv_nickName);
                tvTime = (TextView) findViewById(R.id.tv_time);
                break;
            case MINE:
                LayoutInflater.from(context).inflate(R.layout.view_video_mine, this);
                tvLength = (TextView) findViewById(R.id.tv_video_length);
                tvState = (TextView) findViewById(R.id.tv_state);
                findViewById(R.id.bt_delete).setOnClickListener(this);
                llDetail = (LinearLayout) findViewById(R.id.ll_detail);
                llDetail.setOnClickListener(this);
                btDelete = (ImageButton) findViewById(R.id.bt_delete);
                btDelete.setOnClickListener(this);
                break;
            case PLAY:
                LayoutInflater.from(context).inflate(R.layout.view_video_play, this);
                tvLength = (TextView) findViewById(R.id.tv_video_length);
                flContainer = (GVSFixRatioFrameLayout) findViewById(R.id.fl_container);
                vpPlayer = (GVSVideoPlayer) findViewById(R.id.vp_player);
                // Completes pending transitions once media is ready. Trace: playVideo from NONE
                // sets START; when prepared arrives it is START, so state becomes PREPARED and
                // playVideo runs again, now taking the PREPARED branch and actually starting. If
                // the user paused while loading, the player is kept paused.
                vpPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        GVSLogger.e(TAG, "onPrepared:" + mPlayStatus + ", " + mVideo.getVideoId());
                        switch (mPlayStatus) {
                            case START:
                                mPlayStatus = VideoPlayStatus.PREPARED;
                                playVideo();
                                break;
                            case PAUSE:
                                mPlayStatus = VideoPlayStatus.PREPARED;
                                vpPlayer.pause();
                                break;
                            default:
                                mPlayStatus = VideoPlayStatus.PREPARED;
                                break;
                        }
                    }
                });
                // Restarts the player on completion, so a clip loops until it is paused or
                // stopped.
                vpPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        vpPlayer.start();
                    }
                });
                pbLoading = (ProgressBar) findViewById(R.id.pb_loading);
                // The player's hash code serves as the identity compared against VIDEO_PLAY
                // broadcasts.
                mVideoViewId = vpPlayer.hashCode();
                break;
        }
        // Shared views are looked up after the type-specific inflation, because they only exist
        // once a layout is attached.
        ivVideo = (ImageView) findViewById(R.id.iv_video);
        ivGameLogo = (GVSRoundRectImageView) findViewById(R.id.iv_game_logo);

        tvTitle = (TextView) findViewById(R.id.tv_title);
        tvGameName = (TextView) findViewById(R.id.tv_game);
        tvFrom = (TextView) findViewById(R.id.tv_from);

        llLike = (FrameLayout) findViewById(R.id.ll_like);
        llComment = (FrameLayout) findViewById(R.id.ll_comment);
        llShare = (FrameLayout) findViewById(R.id.ll_share);
        llLike.setOnClickListener(this);
        llComment.setOnClickListener(this);
        // Not every layout has a share button, so the listener is only attached when one was
        // found.
        if (llShare != null) {
            llShare.setOnClickListener(this);
        }

        tvLikeCount = (TextView) findViewById(R.id.tv_like);
        tvCommentCount = (TextView) findViewById(R.id.tv_comment);
        tvPlayCount = (TextView) findViewById(R.id.tv_play);

        ivGameLogo.setOnClickListener(this);
    }

    /**
     * A null video is ignored and leaves the card unchanged. Type-specific fields are bound first,
     * then the common ones; mVideo is assigned last so the PLAY branch can still compare against
     * the previous video.
     */
    public void initVideo(GVSVideo video) {
        if (video != null) {
            GVSLogger.v(TAG, "initVideo:" + video.toString());

            switch (mViewType) {

                case NORMAL:
                    tvLength.setText(GVSTimeHelper.formatDurationTime(video.getLength()));
                    tvFrom.setText(GVSResourceHelper.getString(R.string.video_by) + video.getPublisher().getUserName());
                    tvGameName.setText(video.getGame().getGameName());
                    GVSImageHelper.displayGameImage(video.getGame().getLogoUrl(), ivGameLogo);
                    break;

                case GAME_MAIN:
                    tvLength.setText(GVSTimeHelper.formatDurationTime(video.getLength()));
                    tvFrom.setText(GVSResourceHelper.getString(R.string.video_by) + video.getPublisher().getUserName());
                    // In GAME_MAIN the game-name slot shows the time since publishing instead of
                    // the game name.
                    tvGameName.setText(GVSTimeHelper.getFormattedTimeInterval2now(video.getPublishTime()));
                    break;

                case NOTIFICATION:
                    GVSImageHelper.displayAvatar(video.getPublisher().getAvatarUrl(), ivAvatar);
                    tvName.setText(video.getPublisher().getUserName());
                    tvTime.setText(GVSTimeHelper.getFormattedTimeInterval2now(video.getPublishTime()));
                    GVSImageHelper.displayGameImage(video.getGame().getLogoUrl(), ivGameLogo);
                    break;

                case MINE:
                    tvLength.setText(GVSTimeHelper.formatDurationTime(video.getLength()));
                    tvFrom.setText(GVSResourceHelper.getString(R.string.video_by) + video.getPublisher().getUserName());
                    tvGameName.setText(video.getGame().getGameName());
                    GVSImageHelper.displayGameImage(video.getGame().getLogoUrl(), ivGameLogo);
                    // Maps review status to the state label and to which of delete, detail and
                    // length are shown: approved hides delete, reviewing allows delete, and the
                    // three refusal reasons share one label and also expose the detail view.
                    // Statuses without a case leave these views as a previous bind set them.
                    switch (video.getStatus()) {
                        case NORMAL:
                            tvState.setText(R.string.video_state_approved);
                            tvState.setSelected(true);
                            tvState.setPressed(false);
                            tvLength.setVisibility(View.VISIBLE);
                            btDelete.setVisibility(View.GONE);
                            llDetail.setVisibility(View.GONE);
                            break;
                        case DELETED:
                            llDetail.setVisibility(View.GONE);
                            tvLength.setVisibility(View.GONE);
                            break;
                        case REVIEWING:
                            tvState.setText(R.string.video_state_verifying);
                            tvState.setSelected(false);
                            tvState.setPressed(true);
                            btDelete.setVisibility(View.VISIBLE);
                            llDetail.setVisibility(View.GONE);
                            tvLength.setVisibility(View.VISIBLE);
                            break;
                        case REFUSE_INCONSISTENT:
                        case REFUSE_RULE:
                        case REFUSE_QUALITY:
                            tvState.setText(R.string.video_state_not_approved);
                            tvState.setSelected(false);
                            tvState.setPressed(false);
                            llDetail.setVisibility(View.VISIBLE);
                            btDelete.setVisibility(View.VISIBLE);
                            tvLength.setVisibility(View.GONE);
                            break;
                    }
                    break;

                case PLAY:
                    // Same URL keeps the current state and position, so a rebind from an update
                    // event does not interrupt playback; a new URL stops the player and shows the
                    // new preview.
                    if (mVideo == null || !mVideo.getUrl().equals(video.getUrl())) {
                        mPlayStatus = VideoPlayStatus.NONE;
                        vpPlayer.stopPlayback();
                        vpPlayer.changePlayerState(GVSMediaController.GVSPlayerState.SUSPEND);
                        vpPlayer.showPreview(video.getPreview());
                        mPosition = 0;
                    }

                    // The container ratio is the video's aspect ratio capped at 1: 0.5625 is used
                    // as is, while 1.78 becomes 1.
                    if (video.getAspectRatio() < 1) {
                        flContainer.setRatio(video.getAspectRatio());
                    } else {
                        flContainer.setRatio(1f);
                    }
                    tvLength.setText(GVSTimeHelper.formatDurationTime(video.getLength()));
                    tvGameName.setText(video.getGame().getGameName());
                    tvFrom.setText(GVSResourceHelper.getString(R.string.video_by) + video.getPublisher().getUserName());
                    GVSImageHelper.displayGameImage(video.getGame().getLogoUrl(), ivGameLogo);
                    break;
            }

            if (ivVideo != null) {
                // Only the first preview image is shown as the card thumbnail.
                GVSImageHelper.displayVideoImage(video.getPreviews()[0], ivVideo);
            }

            tvTitle.setText(video.getTitle());

            tvLikeCount.setText(String.valueOf(video.getLikeCount()));
            tvCommentCount.setText(String.valueOf(video.getCommentCount()));
            tvPlayCount.setText(String.valueOf(video.getPlayCount()));

            // The like button's selected state mirrors whether the user likes this video.
            llLike.setSelected(video.isLike());
            mVideo = video;
        }
    }

    /**
     * Posted with a delay so the spinner appears only when loading is slow; hindLoading cancels
     * it.
     */
    private Runnable mProgressShowRunnable = new Runnable() {
        @Override
        public void run() {
            pbLoading.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Advances the state machine by one step per call. From NONE it loads the proxy URL and waits
     * for preparation; from PREPARED or PAUSE it starts at once; from PAUSE_HIND it re-shows the
     * video view and starts but treats the state as START with loading shown. Whatever the branch,
     * the controller is then set to PLAYING and the player seeks to mPosition, even before a fresh
     * source is prepared.
     */
    public void playVideo() {
        GVSLogger.e(TAG, "playVideo:" + mVideo.getVideoId() + ", " + mPlayStatus);
        // 停止播放之前的视频
        GVSVideoHelper.notifyVideoPlay(mVideoViewId);

        switch (mPlayStatus) {
            case NONE:
                mPlayStatus = VideoPlayStatus.START;
                vpPlayer.setVideoURI(Uri.parse(mVideo.getProxyUrl()));
                showLoading();
                vpPlayer.showVideoView();
                break;
            case PREPARED:
                vpPlayer.start();
                hindLoading();
                previewAnimationOnPlay(false);
                // The duration label is hidden while playing and restored by stopVideo and
                // pauseAndHind.
                tvLength.setVisibility(View.GONE);
                mPlayStatus = VideoPlayStatus.PLAYING;
                break;
            case PAUSE:
                vpPlayer.showVideoView();
                previewAnimationOnPlay(false);
                vpPlayer.start();
                hindLoading();
                mPlayStatus = VideoPlayStatus.PLAYING;
                break;
            case PAUSE_HIND:
                mPlayStatus = VideoPlayStatus.START;
                showLoading();
                vpPlayer.showVideoView();
                previewAnimationOnPlay(false);
                vpPlayer.start();
                break;
        }
        vpPlayer.changePlayerState(GVSMediaController.GVSPlayerState.PLAYING);
        vpPlayer.seekTo(mPosition);
    }

    /**
     * The spinner shows only if nothing cancels the runnable within 1000 milliseconds.
     */
    private void showLoading() {
        GVSHandler.getHandler().postDelayed(mProgressShowRunnable, 1000);
    }

    /**
     * The pending runnable is removed before hiding, otherwise a queued show could make the
     * spinner reappear after playback started.
     */
    private void hindLoading() {
        GVSHandler.getHandler().removeCallbacks(mProgressShowRunnable);
        pbLoading.setVisibility(View.GONE);
    }

    /**
     * Returns to NONE with the preview shown and playback stopped. mPosition is left as it was, so
     * a later playVideo still seeks to the last saved position.
     */
    public void stopVideo() {
        GVSLogger.e(TAG, "stopVideo:" + mVideo.getVideoId());
        vpPlayer.showPreview();
        tvLength.setVisibility(View.VISIBLE);
        hindLoading();
        vpPlayer.hindVideoView();
        vpPlayer.stopPlayback();
        vpPlayer.changePlayerState(GVSMediaController.GVSPlayerState.SUSPEND);
        mPlayStatus = VideoPlayStatus.NONE;
    }

    /**
     * Pauses with the video frame left on screen and saves the position. If called while still
     * preparing, the prepared callback sees PAUSE and keeps the player paused.
     */
    public void pauseVideo() {
        GVSLogger.e(TAG, "pauseVideo:" + mVideo.getVideoId());
        mPlayStatus = VideoPlayStatus.PAUSE;
        hindLoading();
        vpPlayer.pause();
        vpPlayer.changePlayerState(GVSMediaController.GVSPlayerState.SUSPEND);
        mPosition = vpPlayer.getCurrentPosition();
    }

    /**
     * Like pauseVideo but swaps the video view for the preview and uses PAUSE_HIND, so playVideo
     * later re-shows the video view and shows loading.
     */
    public void pauseAndHind() {
        GVSLogger.e(TAG, "pauseAndHind:" + mVideo.getVideoId());
        vpPlayer.showPreview();
        tvLength.setVisibility(View.VISIBLE);
        hindLoading();
        vpPlayer.hindVideoView();
        vpPlayer.pause();
        mPlayStatus = VideoPlayStatus.PAUSE_HIND;
        vpPlayer.changePlayerState(GVSMediaController.GVSPlayerState.SUSPEND);
        mPosition = vpPlayer.getCurrentPosition();
    }

    /**
     * Adds the container's top within its parent to this card's top within its parent; card top
     * 400 with container top 80 gives 480.
     */
    public int getVideoTop() {
        return getTop() + flContainer.getTop();
    }

    public int getVideoBottom() {
        return getTop() + flContainer.getBottom();
    }

    /**
     * Paused and preparing states count as in play; only NONE does not.
     */
    public boolean isInPlayStatus() {
        return mPlayStatus != VideoPlayStatus.NONE;
    }

    /**
     * Cards without a player report position 0.
     */
    public int getPlayPosition() {
        return vpPlayer != null ? vpPlayer.getCurrentPosition() : 0;
    }

    /**
     * With animate, the preview is zoomed from scale 1 to getScale() over 500 ms using a matrix,
     * then hidden and returned to CENTER_CROP. Without it, hiding is left to the player's delayed
     * hide; every call inside this class passes false.
     */
    public void previewAnimationOnPlay(boolean animate) {
        if (animate) {
            final ImageView ivVideo = vpPlayer.getPreviewImageView();
            Matrix primaryMatrix = ivVideo.getImageMatrix();
            final ValueAnimator animator = ValueAnimator.ofFloat(1, getScale()).setDuration(500);
            animator.addUpdateListener(new PreviewScaleAnimatorListener(primaryMatrix));
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    ivVideo.setScaleType(ImageView.ScaleType.MATRIX);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    ivVideo.setVisibility(View.GONE);
                    ivVideo.setScaleType(ImageView.ScaleType.CENTER_CROP);
                }
            });
            animator.start();
        } else {
            vpPlayer.hindPreviewDelay();
        }
    }

    /**
     * Copies the starting matrix so each frame scales from the original instead of compounding the
     * previous frame's scale.
     */
    private class PreviewScaleAnimatorListener implements ValueAnimator.AnimatorUpdateListener {

        private Matrix mPrimaryMatrix;

        public PreviewScaleAnimatorListener(Matrix matrix) {
            mPrimaryMatrix = new Matrix(matrix);
        }

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            ImageView ivVideo = vpPlayer.getPreviewImageView();
            float scale = (float) animation.getAnimatedValue();
            Matrix matrix = new Matrix(mPrimaryMatrix);
            // Scales about the view's centre; the half sizes use integer division before
            // conversion.
            matrix.postScale(scale, scale, ivVideo.getWidth() / 2, ivVideo.getHeight() / 2);
            ivVideo.setImageMatrix(matrix);
        }
    }

    /**
     * Returns the ratio of the fit scale to the crop scale, never above 1. Example: view 1080x608
     * and bitmap 640x640 give width ratio 1.6875 and height ratio 0.95; crop uses 1.6875, fit uses
     * 0.95, so the result is about 0.563, shrinking the cropped image to fit. Requires the preview
     * drawable to be a BitmapDrawable.
     */
    private float getScale() {
        ImageView ivVideo = vpPlayer.getPreviewImageView();
        float ivWidth = ivVideo.getWidth();
        float ivHeight = ivVideo.getHeight();
        Bitmap bitmap = ((BitmapDrawable) ivVideo.getDrawable()).getBitmap();
        float bmWidth = bitmap.getWidth();
        float bmHeight = bitmap.getHeight();

        float srcScale;
        float dstScale;
        if (ivWidth / bmWidth > ivHeight / bmHeight) {
            srcScale = ivWidth / bmWidth;
            dstScale = ivHeight / bmHeight;
        } else {
            srcScale = ivHeight / bmHeight;
            dstScale = ivWidth / bmWidth;
        }

        return dstScale / srcScale;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_game_logo:
                Bundle bundle = new Bundle();
                // The game id is keyed by the game class's simple name for the game page.
                bundle.putInt(GVSGame.class.getSimpleName(), mVideo.getGame().getGameId());
                GVSEventBusManager.getEventBus().post(new GVSPageEvent(GVSPageEvent.GVSPageEventType.PAGE_GAME, bundle));
                // Also reports the visit to the game page over HTTP.
                GVSAppHttp.getInstance().gamePageVisit(null, mVideo.getGame());
                break;
            case R.id.ll_detail:
                GVSVideoModifyDialog videoModifyDialog = new GVSVideoModifyDialog(getContext(), mVideo);
                videoModifyDialog.show();
                break;
            case R.id.ll_like:
                if (GVSApplication.getInstance().checkSignIn(true)) {
                    // Like and comment are refused with a toast for any video not in NORMAL
                    // status.
                    if (mVideo.getStatus() != GVSVideo.GVSStatus.NORMAL) {
                        GVSToastHelper.makeText(R.string.toast_video_unpassed_like);
                        break;
                    }
                    // Optimistic update: selection and count change before the request, the count
                    // being parsed from the label itself, so "12" becomes "13" on like. A failed
                    // request is undone by the GVSHttpFailedEvent handler.
                    if (llLike.isSelected()) {
                        llLike.setSelected(false);
                        tvLikeCount.setText(String.valueOf(Integer.parseInt(tvLikeCount.getText().toString()) - 1));
                        GVSVideoHttp.getInstance().unLike(mVideo);
                    } else {
                        llLike.setSelected(true);
                        tvLikeCount.setText(String.valueOf(Integer.parseInt(tvLikeCount.getText().toString()) + 1));
                        GVSVideoHttp.getInstance().like(mVideo);
                    }
                }
                break;
            case R.id.ll_comment:
                if (GVSApplication.getInstance().checkSignIn(true)) {
                    if (mVideo.getStatus() != GVSVideo.GVSStatus.NORMAL) {
                        GVSToastHelper.makeText(R.string.toast_video_unpassed_comment);
                        break;
                    }
                    ArrayList<Integer> videoIdList = new ArrayList<>();
                    videoIdList.add(mVideo.getVideoId());
                    // Opens the video page for a one-item list at index 0, resuming at the current
                    // player position (0 without a player) with the comment flag set.
                    bundle = new Bundle();
                    bundle.putIntegerArrayList(GVSVideo.class.getSimpleName(), videoIdList);
                    bundle.putInt("item", 0);
                    bundle.putInt("position", vpPlayer != null ? vpPlayer.getCurrentPosition() : 0);
                    bundle.putBoolean("comment", true);
                    GVSEventBusManager.getEventBus().post(new GVSPageEvent(GVSPageEvent.GVSPageEventType.PAGE_VIDEO, bundle));
                }
                break;
            case R.id.ll_share:
                // Sharing needs no sign-in, unlike like and comment, but still requires NORMAL
                // status.
                if (mVideo.getStatus() != GVSVideo.GVSStatus.NORMAL) {
                    GVSToastHelper.makeText(R.string.toast_video_unpassed_share);
                    break;
                }
                GVSShareDialog shareDialog = new GVSShareDialog(getContext(), mVideo);
                shareDialog.show();
                // The share listener is attached after the dialog is shown.
                shareDialog.setVideoShareListener(new GVSShareHelper(getContext(), mVideo));
                break;
            case R.id.bt_delete:
                GVSAlertDialogContentView message = new GVSAlertDialogContentView(getContext());
                message.setMessage(R.string.video_delete);
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle(null);
                // Confirming shows a progress dialog and sends the delete request; the dialog is
                // dismissed right away rather than waiting for the response.
                builder.setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        GVSProgressDialog.show(getContext());
                        GVSVideoHttp.getInstance().delete(mVideo);
                        dialog.dismiss();
                    }
                });
                builder.setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.setView(message);
                builder.create().show();
                break;
        }
    }

    /**
     * On sign-in or sign-out only the like selection is refreshed from mVideo; the count is not
     * touched.
     */
    public void onEventMainThread(GVSUserEvent event) {
        GVSLogger.v(TAG, "onEvent: " + event);
        if (event.getEventStatus() == GVSEvent.GVSEventStatus.STORED) {
            switch (event.getEventType()) {
                case SIGNIN:
                case SIGNOUT:
                    llLike.setSelected(mVideo.isLike());
                    break;
            }
        }
    }

    /**
     * Reacts only to stored events whose object id matches this card's video. Info, delete and
     * update rebind the current mVideo, which keeps playback because its URL is unchanged; like
     * and unlike refresh just the like views.
     */
    public void onEventMainThread(GVSVideoEvent event) {
        GVSLogger.v(TAG, "onEvent: " + event);
        if (event.getEventStatus() == GVSEvent.GVSEventStatus.STORED &&
                mVideo != null &&
                mVideo.getVideoId() == event.getObjectId()) {
            switch (event.getEventType()) {
                case GET_INFO:
                case DELETE:
                case UPDATE:
                    initVideo(mVideo);
                    break;
                case LIKE:
                case UNLIKE:
                    llLike.setSelected(mVideo.isLike());
                    tvLikeCount.setText(String.valueOf(mVideo.getLikeCount()));
                    break;
            }
        }
    }

    /**
     * VIDEO_PLAY from another card's player pauses and hides this one if it is playing or paused.
     * CONNECTIVITY_CHANGE pauses a PLAY card when GVSVideoHelper.autoPlay() is false and the card
     * is in play.
     */
    public void onEventMainThread(GVSOtherEvent event) {
        GVSLogger.v(TAG, "onEvent: " + event);
        if (event.getEventStatus() == GVSEvent.GVSEventStatus.RECEIVED) {
            switch (event.getEventType()) {
                case VIDEO_PLAY:
                    if (mViewType == VideoViewType.PLAY &&
                            mVideoViewId != event.getBundle().getInt(VideoView.class.getSimpleName()) &&
                            isInPlayStatus()) {
                        pauseAndHind();
                    }
                    break;
                case CONNECTIVITY_CHANGE:
                    if (mViewType == VideoViewType.PLAY && !GVSVideoHelper.autoPlay() &&
                            mVideo != null && mPlayStatus != null && isInPlayStatus()) {
                        pauseVideo();
                    }
                    break;
            }
        }
    }

    /**
     * Undoes the optimistic like change for this video: selection goes back to its previous value
     * and the count is reset from mVideo, with a toast.
     */
    public void onEventMainThread(GVSHttpFailedEvent event) {
        GVSLogger.v(TAG, "onEvent: " + event);
        if (event.getEventStatus() == GVSEvent.GVSEventStatus.STORED &&
                mVideo != null &&
                mVideo.getVideoId() == event.getObjectId()) {
            switch (event.getEventType()) {
                case VIDEO_LIKE:
                    GVSToastHelper.makeText(R.string.toast_video_like_failed);
                    llLike.setSelected(false);
                    tvLikeCount.setText(String.valueOf(mVideo.getLikeCount()));
                    break;
                case VIDEO_UNLIKE:
                    GVSToastHelper.makeText(R.string.toast_video_unlike_failed);
                    llLike.setSelected(true);
                    tvLikeCount.setText(String.valueOf(mVideo.getLikeCount()));
                    break;
            }
        }
    }
}
