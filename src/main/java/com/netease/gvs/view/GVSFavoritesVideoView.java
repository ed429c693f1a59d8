/*
 * Shows one favorited video as a card with a preview image, title, play count and a favorite
 * toggle. A tap on the card posts a page event that opens the video page for this video's id. A
 * tap on the button flips its selected state at once and sends the favorite or unfavorite request.
 * Two event bus handlers then set the button from the video's favorite flag, for stored success or
 * failure events carrying this video's id. Clicks and events read mVideo directly, so initData
 * must have given a video first.
 */
package com.netease.gvs.view;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.netease.gvs.R;
import com.netease.gvs.app.GVSEventBusManager;
import com.netease.gvs.entity.GVSVideo;
import com.netease.gvs.event.GVSEvent;
import com.netease.gvs.event.GVSHttpFailedEvent;
import com.netease.gvs.event.GVSPageEvent;
import com.netease.gvs.event.GVSVideoEvent;
import com.netease.gvs.http.GVSVideoHttp;
import com.netease.gvs.util.GVSImageHelper;
import com.netease.gvs.util.GVSLogger;

import java.util.ArrayList;

/**
 * View for showing collected video
 */
public class GVSFavoritesVideoView extends GVSEventBusView implements View.OnClickListener {

    private static final String TAG = GVSFavoritesVideoView.class.getSimpleName();
    private ImageButton btFavorites;
    private ImageView ivVideo;
    private TextView tvTitle, tvPlayCount;
    private GVSVideo mVideo;

    public GVSFavoritesVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.view_video_favorites, this);

        ivVideo = (ImageView) findViewById(R.id.iv_video);
        tvTitle = (TextView) findViewById(R.id.tv_title);
        tvPlayCount = (TextView) findViewById(R.id.tv_play_count);

        btFavorites = (ImageButton) findViewById(R.id.bt_collect);

        findViewById(R.id.root).setOnClickListener(this);
        btFavorites.setOnClickListener(this);
    }

    /**
     * A null video is ignored and the previous one stays. Only the first preview is shown, so
     * getPreviews must hold at least one entry.
     */
    public void initData(GVSVideo video) {
        if (video != null) {
            GVSLogger.v(TAG, "initVideo:" + video.toString());
            this.mVideo = video;

            GVSImageHelper.displayFavoriteVideoImage(video.getPreviews()[0], ivVideo);
            tvTitle.setText(video.getTitle());
            tvPlayCount.setText(String.valueOf(video.getPlayCount()));

            btFavorites.setSelected(mVideo.isFavorite());
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.root:
                Bundle videoBundle = new Bundle();
                // A one-element id list with item 0, keyed by the GVSVideo simple class name, as
                // the PAGE_VIDEO route reads it.
                ArrayList<Integer> videoIdList = new ArrayList<Integer>();
                videoIdList.add(mVideo.getVideoId());
                videoBundle.putIntegerArrayList(GVSVideo.class.getSimpleName(), videoIdList);
                videoBundle.putInt("item", 0);
                GVSEventBusManager.getEventBus().post(new GVSPageEvent(GVSPageEvent.GVSPageEventType.PAGE_VIDEO, videoBundle));
                break;
            case R.id.bt_collect:
                // The toggle is shown before the request completes; the two event handlers later
                // set it from the video's favorite flag.
                if (btFavorites.isSelected()) {
                    btFavorites.setSelected(false);
                    GVSVideoHttp.getInstance().unFavorites(mVideo);
                } else {
                    btFavorites.setSelected(true);
                    GVSVideoHttp.getInstance().favorites(mVideo);
                }
                break;
        }
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(GVSVideoEvent event) {
        GVSLogger.v(TAG, "onEvent: " + event);
        if (event.getEventStatus() == GVSEvent.GVSEventStatus.STORED) {
            if (mVideo.getVideoId() != event.getObjectId())
                return;

            switch (event.getEventType()) {
                case FAVORITES:
                case UNFAVORITES:
                    btFavorites.setSelected(mVideo.isFavorite());
                    break;
            }
        }
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(GVSHttpFailedEvent event) {
        GVSLogger.v(TAG, "onEvent: " + event);
        if (event.getEventStatus() == GVSEvent.GVSEventStatus.STORED && mVideo.getVideoId() == event.getObjectId()) {
            switch (event.getEventType()) {
                case VIDEO_FAVORITES:
                    btFavorites.setSelected(mVideo.isFavorite());
                    break;
                case VIDEO_UNFAVORITES:
                    btFavorites.setSelected(mVideo.isFavorite());
                    break;
            }
        }
    }


}
