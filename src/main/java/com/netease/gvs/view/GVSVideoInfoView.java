/*
 * Shows a video's title, time since publishing, like and play counts, and like, favorite and share
 * buttons. initData stores the video in mVideo and fills the widgets; the click and event handlers
 * all read mVideo, so initData must have run with a video first. Like and favorite clicks need
 * sign-in and NORMAL status, flip the button at once and send the request, while share opens a
 * dialog. Stored video events and failed requests matching the video's id redraw from mVideo,
 * replacing any optimistic change.
 */
package com.netease.gvs.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.netease.gvs.R;
import com.netease.gvs.app.GVSApplication;
import com.netease.gvs.dialog.GVSShareDialog;
import com.netease.gvs.entity.GVSVideo;
import com.netease.gvs.event.GVSEvent;
import com.netease.gvs.event.GVSHttpFailedEvent;
import com.netease.gvs.event.GVSUserEvent;
import com.netease.gvs.event.GVSVideoEvent;
import com.netease.gvs.http.GVSVideoHttp;
import com.netease.gvs.util.GVSLogger;
import com.netease.gvs.util.GVSShareHelper;
import com.netease.gvs.util.GVSTimeHelper;
import com.netease.gvs.util.GVSToastHelper;

public class GVSVideoInfoView extends GVSEventBusView implements View.OnClickListener {

    private final static String TAG = GVSVideoInfoView.class.getSimpleName();

    private GVSVideo mVideo;

    private TextView tvTitle;
    private TextView tvTime;
    private TextView tvLikeCount;
    private TextView tvPlayCount;

    private LinearLayout llLike;
    private LinearLayout llFavorite;
    private LinearLayout llShare;

    public GVSVideoInfoView(Context context) {
        this(context, null);
    }

    public GVSVideoInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater.from(context).inflate(R.layout.view_video_info, this);

        tvTitle = (TextView) findViewById(R.id.tv_title);
        tvTime = (TextView) findViewById(R.id.tv_time);

        llLike = (LinearLayout) findViewById(R.id.ll_like);
        llFavorite = (LinearLayout) findViewById(R.id.ll_favorite);
        llShare = (LinearLayout) findViewById(R.id.ll_share);

        tvLikeCount = (TextView) findViewById(R.id.tv_like_count);
        tvPlayCount = (TextView) findViewById(R.id.tv_play_count);

        llLike.setOnClickListener(this);
        llFavorite.setOnClickListener(this);
        llShare.setOnClickListener(this);

    }

    /**
     * A null video is ignored and the previous one kept. The time text is computed relative to now
     * by GVSTimeHelper, so it stays as of this call until initData runs again.
     */
    public void initData(GVSVideo video) {
        if (video != null) {
            GVSLogger.v(TAG, "initData:" + video.toString());

            mVideo = video;

            tvTitle.setText(video.getTitle());
            tvTime.setText(GVSTimeHelper.getFormattedTimeInterval2now(video.getPublishTime()));
            tvLikeCount.setText(String.valueOf(video.getLikeCount()));
            tvPlayCount.setText(String.valueOf(video.getPlayCount()));

            llLike.setSelected(mVideo.isLike());
            llFavorite.setSelected(mVideo.isFavorite());
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            // Like needs sign-in, then NORMAL status; any other status shows a toast and changes
            // nothing. The count is changed by parsing the displayed text: "41" becomes "42" with
            // the button selected and like(mVideo) sent, and a later unlike returns it to "41".
            case R.id.ll_like: {
                if (GVSApplication.getInstance().checkSignIn(true)) {
                    if (mVideo.getStatus() == GVSVideo.GVSStatus.NORMAL) {
                        if (llLike.isSelected()) {
                            llLike.setSelected(false);
                            tvLikeCount.setText(String.valueOf(Integer.parseInt(tvLikeCount.getText().toString()) - 1));
                            GVSVideoHttp.getInstance().unLike(mVideo);
                        } else {
                            llLike.setSelected(true);
                            tvLikeCount.setText(String.valueOf(Integer.parseInt(tvLikeCount.getText().toString()) + 1));
                            GVSVideoHttp.getInstance().like(mVideo);
                        }
                    } else {
                        GVSToastHelper.makeText(R.string.toast_video_unpassed_like);
                    }
                }

                break;
            }

            // Sharing skips the sign-in check but still needs NORMAL status. The share listener is
            // attached after show(), using a GVSShareHelper built for this video.
            case R.id.ll_share: {
                if (mVideo.getStatus() == GVSVideo.GVSStatus.NORMAL) {
                    GVSShareDialog dialog = new GVSShareDialog(getContext(), mVideo);
                    dialog.show();
                    dialog.setVideoShareListener(new GVSShareHelper(getContext(), mVideo));
                } else {
                    GVSToastHelper.makeText(R.string.toast_video_unpassed_share);
                }
                break;
            }

            // Favorite follows the same sign-in and status rules as like but has no count to
            // adjust.
            case R.id.ll_favorite: {
                if (GVSApplication.getInstance().checkSignIn(true)) {
                    if (mVideo.getStatus() == GVSVideo.GVSStatus.NORMAL) {
                        if (llFavorite.isSelected()) {
                            llFavorite.setSelected(false);
                            GVSVideoHttp.getInstance().unFavorites(mVideo);
                        } else {
                            llFavorite.setSelected(true);
                            GVSVideoHttp.getInstance().favorites(mVideo);
                        }
                    } else {
                        GVSToastHelper.makeText(R.string.toast_video_unpassed_favorite);
                    }
                }

                break;
            }

            default:
                break;
        }
    }

    /**
     * Sign-in or sign-out changes whose like and favorite flags apply, so both buttons are redrawn
     * from mVideo while counts are left alone.
     */
    public void onEventMainThread(GVSUserEvent event) {
        GVSLogger.v(TAG, "onEvent: " + event);
        if (event.getEventStatus() == GVSEvent.GVSEventStatus.STORED) {
            switch (event.getEventType()) {
                case SIGNIN:
                case SIGNOUT: {

                    llLike.setSelected(mVideo.isLike());
                    llFavorite.setSelected(mVideo.isFavorite());

                    break;
                }

                default:
                    break;
            }
        }
    }

    /**
     * Handles only stored events whose object id equals this video's id.
     */
    public void onEventMainThread(GVSVideoEvent event) {
        GVSLogger.v(TAG, "onEvent: " + event);
        if (event.getEventStatus() == GVSEvent.GVSEventStatus.STORED && mVideo.getVideoId() == event.getObjectId()) {

            switch (event.getEventType()) {
                case GET_INFO: {
                    initData(mVideo);
                    break;
                }

                // Like results replace the optimistic count with mVideo.getLikeCount(), so the
                // display matches the stored video.
                case LIKE:
                case UNLIKE: {
                    llLike.setSelected(mVideo.isLike());
                    tvLikeCount.setText(String.valueOf(mVideo.getLikeCount()));
                    break;
                }

                case FAVORITES:
                case UNFAVORITES: {
                    llFavorite.setSelected(mVideo.isFavorite());
                    break;
                }

                default:
                    break;
            }
        }
    }


    /**
     * A failed request shows a toast and restores the button, and for likes the count, from
     * mVideo, reversing the change onClick made before sending.
     */
    public void onEventMainThread(GVSHttpFailedEvent event) {
        GVSLogger.v(TAG, "onEvent: " + event);
        if (event.getEventStatus() == GVSEvent.GVSEventStatus.STORED && mVideo.getVideoId() == event.getObjectId()) {

            switch (event.getEventType()) {
                case VIDEO_LIKE: {
                    GVSToastHelper.makeText(R.string.toast_video_like_failed);
                    llLike.setSelected(mVideo.isLike());
                    tvLikeCount.setText(String.valueOf(mVideo.getLikeCount()));
                    break;
                }

                case VIDEO_UNLIKE: {
                    GVSToastHelper.makeText(R.string.toast_video_unlike_failed);
                    llLike.setSelected(mVideo.isLike());
                    tvLikeCount.setText(String.valueOf(mVideo.getLikeCount()));
                    break;
                }

                case VIDEO_FAVORITES: {
                    llFavorite.setSelected(mVideo.isFavorite());
                    GVSToastHelper.makeText(R.string.toast_favorite_video_failed);
                    break;
                }

                case VIDEO_UNFAVORITES: {
                    llFavorite.setSelected(mVideo.isFavorite());
                    GVSToastHelper.makeText(R.string.toast_unfavorite_video_failed);
                    break;
                }

                default:
                    break;
            }
        }
    }
}
