/*
 * Previews a video found by id in GVSDataCache before it is published. The player is pointed at
 * the video's URL and shown in a loading state; once prepared, it is rewound and paused, and the
 * video's length is set from the player's duration. The Next button pauses playback and posts a
 * PAGE_VIDEO_PUBLISH page event carrying the video id. The bottom bar is hidden while this page is
 * shown and shown again when it is hidden.
 */
package com.netease.gvs.fragment;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.netease.gvs.R;
import com.netease.gvs.app.GVSEventBusManager;
import com.netease.gvs.data.GVSDataCache;
import com.netease.gvs.entity.GVSVideo;
import com.netease.gvs.event.GVSPageEvent;
import com.netease.gvs.util.GVSLogger;
import com.netease.gvs.util.GVSResourceHelper;
import com.netease.gvs.util.GVSVideoHelper;
import com.netease.gvs.view.GVSMediaController;
import com.netease.gvs.view.GVSVideoPlayer;

public class GVSVideoPreviewFragment extends GVSOptionMenuFragment implements
		View.OnClickListener {
	private static final String TAG = GVSVideoPreviewFragment.class
			.getSimpleName();
	
	protected static final String ARG_VIDEO = "video";

	private GVSVideo mVideo;

	private Button btNext;
	private GVSVideoPlayer vpPlayer;
	
	/**
	 * Only the id travels in the arguments; onCreate looks up the object.
	 */
	public static GVSVideoPreviewFragment newInstance(int video) {
		GVSVideoPreviewFragment fragment = new GVSVideoPreviewFragment();
		Bundle bundle = new Bundle();
		bundle.putInt(ARG_VIDEO, video);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A saved id takes precedence over the argument.
		if(savedInstanceState != null){
			mVideo = GVSDataCache.getInstance().getVideo(savedInstanceState.getInt(ARG_VIDEO));
		} else if (getArguments() != null) {
			mVideo = GVSDataCache.getInstance().getVideo(
					getArguments().getInt(ARG_VIDEO));
		}
		GVSLogger.e(TAG, "onCreate:" + mVideo);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(ARG_VIDEO, mVideo.getVideoId());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_video_upload_preview,
				container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// initView must run first because the listener setup and initData use vpPlayer.
		initView(getView());
		initVideoPlayer();
		initData();
	}
	
	@Override
	protected void onShow() {
		super.onShow();
        mListener.hindBottomBar();
		GVSVideoHelper.notifyVideoPlay(vpPlayer.hashCode());
	}
	
	@Override
	protected void onHide() {
		super.onHide();
        mListener.showBottomBar();
	}

	private void initView(View view) {
		vpPlayer = (GVSVideoPlayer) view.findViewById(R.id.vp_player);
		vpPlayer.hindPreview();
		
		btNext = (Button) view.findViewById(R.id.bt_next);
		btNext.setOnClickListener(this);
	}

	private void initVideoPlayer(){
		vpPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				vpPlayer.changePlayerState(GVSMediaController.GVSPlayerState.END);
			}
		});
		
		vpPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				// Once prepared, the player waits paused at the first frame instead of starting;
				// the length is the duration divided by 1000, for example 95000 gives 95.
				vpPlayer.seekTo(0);
				vpPlayer.changePlayerState(GVSMediaController.GVSPlayerState.PAUSE);
				mVideo.setLength(vpPlayer.getDuration()/1000);
			}
		});
	}
	
	private void initData() {
		GVSLogger.e(TAG, "initData:" + mVideo);
		vpPlayer.setVideoURI(Uri.parse(mVideo.getUrl()));
		// The loading state lasts until onPrepared switches to PAUSE.
		vpPlayer.changePlayerState(GVSMediaController.GVSPlayerState.LOADING);
		vpPlayer.showController();
	}

	@Override
	protected String getTitle() {
		return GVSResourceHelper.getString(R.string.title_video_preview);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_next:
			// Playback is paused before leaving; the publish page receives the id under the
			// GVSVideo class's simple name.
			vpPlayer.pause();
			Bundle bundle = new Bundle();
			bundle.putInt(GVSVideo.class.getSimpleName(), mVideo.getVideoId());
			GVSEventBusManager.getEventBus().post(new GVSPageEvent(GVSPageEvent.GVSPageEventType.PAGE_VIDEO_PUBLISH, bundle));
			break;
		default:
			break;
		}
	}

}
