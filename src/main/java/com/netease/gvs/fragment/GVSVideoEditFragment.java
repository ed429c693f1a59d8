/*
 * Lets the user mark a start and end second on a local video, preview that range, and trim it to a
 * new file. onCreate builds a GVSVideo with a temporary id from the uploader, resolves the picked
 * URI to a local path, and names the output "<id>_trim.mp4" in the app's file directory. Once the
 * activity exists, the views are bound, the player is prepared, and the range bar is sized to the
 * video's length. Next checks the range, starts an async trim, and shows a progress dialog. When
 * the trim completes, a page event opens the preview for the same video id. VIDEO_PLAY events make
 * this player stop whenever another view starts playing.
 */
package com.netease.gvs.fragment;

import android.app.Dialog;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.netease.gvs.R;
import com.netease.gvs.app.GVSEventBusManager;
import com.netease.gvs.app.GVSHandler;
import com.netease.gvs.data.GVSDataCache;
import com.netease.gvs.dialog.GVSVideoCompressDialog;
import com.netease.gvs.entity.GVSVideo;
import com.netease.gvs.event.GVSEvent;
import com.netease.gvs.event.GVSOtherEvent;
import com.netease.gvs.event.GVSPageEvent;
import com.netease.gvs.util.GVSFileUtils;
import com.netease.gvs.util.GVSLogger;
import com.netease.gvs.util.GVSResourceHelper;
import com.netease.gvs.util.GVSScreenHelper;
import com.netease.gvs.util.GVSTimeHelper;
import com.netease.gvs.util.GVSToastHelper;
import com.netease.gvs.util.GVSUtils;
import com.netease.gvs.util.GVSVideoHelper;
import com.netease.gvs.util.GVSVideoUploader;
import com.netease.gvs.view.GVSRangeSeekbar;

/**
 * VideoEditFragment
 *
 */
public class GVSVideoEditFragment extends GVSOptionMenuFragment
		implements GVSRangeSeekbar.OnRangeSeekBarChangeListener<Integer>, View.OnClickListener {
	
	private static final String TAG = GVSVideoEditFragment.class.getSimpleName();

	protected static final String ARG_VIDEO_URI = "video_uri";

	/**
	 * Shared by every step: local path is the source, url is the trim output, and the id travels
	 * to the preview page.
	 */
	private GVSVideo mVideo;
	
	private FrameLayout flVideo;
	private VideoView vvVideo;
	private Button btPlay;
	private TextView tvDuration;
	private GVSRangeSeekbar<Integer> rsbRange;
	private Button btNext;
	private ImageView priview;

	private String outputPath;
	
	private Dialog mProgressDialog;
	
	private long tmpTime;

	private Runnable mStopRunnable;

	/**
	 * Use this factory method to create a new instance of {@link GVSVideoEditFragment}.
	 *
	 * @return A new instance of fragment VideoEditFragment.
	 */
	public static GVSVideoEditFragment newInstance(Uri videoUri) {
		GVSVideoEditFragment fragment = new GVSVideoEditFragment();
		Bundle args = new Bundle();
		args.putParcelable(ARG_VIDEO_URI, videoUri);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Required empty public constructor
	 */
	public GVSVideoEditFragment() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			mVideo = new GVSVideo();
			// The object returned by the cache replaces the new one, so all later setters act on
			// the instance the cache hands back.
			mVideo.setVideoId(GVSVideoUploader.getInstance().getNextTempVideoID());
			mVideo = GVSDataCache.getInstance().getVideo(mVideo);
			mVideo.setLocalUrl(videoUriToPath(
					(Uri) getArguments().getParcelable(ARG_VIDEO_URI)));
			mVideo.setUrl(GVSUtils.getFileDirs() + mVideo.getVideoId() + "_trim.mp4");
			// Removes any file already at the output path so the trim starts without a leftover
			// from an earlier run.
			GVSFileUtils.deleteFile(mVideo.getUrl());
		}
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		return inflater.inflate(R.layout.fragment_video_upload_edit, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initView(getView());
		initVideoPlayer();
		initData();
	}

	@Override
	protected void onShow() {
		super.onShow();
		mListener.hindBottomBar();
		// Broadcasts this player's hash code; onEventMainThread compares the same value to stop
		// every other player while leaving this one running.
		GVSVideoHelper.notifyVideoPlay(vvVideo.hashCode());
		if (vvVideo != null) {
			vvVideo.setVisibility(View.VISIBLE);
			btPlay.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onHide() {
		super.onHide();
		mListener.showBottomBar();
	}
	
	private void initView(View view) {
		flVideo = (FrameLayout) view.findViewById(R.id.fl_video);
		vvVideo = (VideoView) view.findViewById(R.id.vv_video);
		btPlay = (Button) view.findViewById(R.id.bt_play);
		tvDuration = (TextView) view.findViewById(R.id.tv_duration);
		rsbRange = (GVSRangeSeekbar<Integer>) view.findViewById(R.id.rsb_range);
		btNext = (Button) view.findViewById(R.id.bt_next);
		rsbRange.setOnRangeSeekBarChangeListener(this);
		btNext.setOnClickListener(this);
		btPlay.setOnClickListener(this);
		priview = (ImageView) view.findViewById(R.id.iv_preview);
	}

	private void initVideoPlayer() {
		vvVideo.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				// Seeking to 0 once the file is prepared puts the first frame on screen before
				// playback starts.
				vvVideo.seekTo(0);
			}
		});
	}

	private void initData() {
		vvVideo.setVideoPath(mVideo.getLocalUrl());
		initDuration();
	}

	private void initDuration() {
		// The seek bar works in whole seconds, as the ×1000 conversions to VideoView milliseconds
		// elsewhere show, so the length set here becomes the bar's upper bound.
		mVideo.setLength(GVSVideoHelper.getVideoInfo(mVideo.getLocalUrl()).duration);
		tvDuration.setText(mVideo.getFormatDuration());
		rsbRange.setRangeValues(0, (int)mVideo.getLength());
	}

	private void editVideo() {
		if (!verify()) {
			return;
		}
		// The selected bounds are passed in seconds; the returned expected size lets the compress
		// dialog track progress against the output file.
		long expectOutputSize = GVSVideoHelper.getInstance().trimWithAsyncTask(getActivity(), mVideo.getLocalUrl(),
				mVideo.getUrl(), rsbRange.getSelectedMinValue(), rsbRange.getSelectedMaxValue(),
				new GVSVideoHelper.OnVideoEditListener() {
					@Override
					public void onComplete() {
						finishEdit();
					}

					@Override
					public void onError() {
						// A failed trim closes the progress dialog and is not run again.
						if (mProgressDialog != null) {
							mProgressDialog.dismiss();
						}
						// showProgressDialog hid the play button, so it is shown again here.
						btPlay.setVisibility(View.VISIBLE);
					}
				});
		showProgressDialog(mVideo.getUrl(), expectOutputSize);
	}

	private boolean verify() {
		// Accepts spans from 8 to 300 seconds inclusive: 10 to 17 gives 7 and is rejected as too
		// short, while 10 to 18 gives 8 and passes.
		int duration = rsbRange.getSelectedMaxValue() - rsbRange.getSelectedMinValue();
		if (duration < 8) {
			GVSToastHelper.makeText(R.string.toast_video_publish_too_short);
			return false;
		}
		if (duration > 300) {
			GVSToastHelper.makeText(R.string.toast_video_publish_too_long);
			return false;
		}
		return true;
	}
	
	public String videoUriToPath(Uri originalUri) {
		return GVSFileUtils.getPath(getActivity(), originalUri);
	}
		
	private void showProgressDialog(String outputPath, long expectOutputSize) {
		mProgressDialog = new GVSVideoCompressDialog(getActivity(), outputPath, expectOutputSize);
		Window window = mProgressDialog.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		int[] location = new int[2];
		vvVideo.getLocationInWindow(location);
		// Moves the dialog by the difference between the video frame's centre and the screen's
		// centre: a top of 200, frame height 600 and screen height 1920 give 200 + 300 − 960 =
		// −460.
		lp.y += location[1] + flVideo.getHeight()/2 - GVSScreenHelper.getScreenHeight()/2;
		window.setAttributes(lp);
		mProgressDialog.show();
		btPlay.setVisibility(View.GONE);
		// Start time for the elapsed-time log in finishEdit.
		tmpTime = GVSTimeHelper.now();
	}
	
	private void finishEdit() {
		mProgressDialog.dismiss();
		
		GVSLogger.e(TAG, "finishEdit:" + mVideo);
		Bundle bundle = new Bundle();
		// The preview page receives only the video id, under the key "GVSVideo".
		bundle.putInt(GVSVideo.class.getSimpleName(), mVideo.getVideoId());
		GVSEventBusManager.getEventBus().post(
				new GVSPageEvent(GVSPageEvent.GVSPageEventType.PAGE_VIDEO_PREVIEW, bundle));
		
		GVSLogger.e(TAG, "Edit Time=" + (GVSTimeHelper.now() - tmpTime));
	}

	@Override
	protected String getTitle() {
		return GVSResourceHelper.getString(R.string.title_video_edit);
	}

	@Override
	public void onRangeSeekBarValuesChanged(GVSRangeSeekbar<?> bar, Integer minValue, Integer maxValue,
											GVSRangeSeekbar.Thumb changedThumb) {
		// Playback pauses so the frame stays on whichever thumb moved, e.g. a min thumb at 12
		// seeks to 12000 ms, and the label shows the span max − min.
		vvVideo.pause();

		switch (changedThumb) {
			case MIN:
				vvVideo.seekTo(minValue * 1000);
				break;
			case MAX:
				vvVideo.seekTo(maxValue * 1000);
				break;
		}
		tvDuration.setText(GVSTimeHelper.formatDurationTime(maxValue - minValue));
	}

	@Override
	public String formatText(Integer value) {
		return GVSTimeHelper.formatDurationTime(value);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.bt_play: {
				// Selected state marks playback of the range; pausing also cancels the pending
				// auto-stop so it can't fire later.
				if (btPlay.isSelected()) {
					vvVideo.pause();
					btPlay.setSelected(false);
					GVSHandler.getHandler().removeCallbacks(mStopRunnable);
				} else {
					btPlay.setSelected(true);
					vvVideo.seekTo(rsbRange.getSelectedMinValue() * 1000);
					vvVideo.start();

					// Any earlier stop task is removed before a new one is made, so at most one is
					// queued.
					GVSHandler.getHandler().removeCallbacks(mStopRunnable);
					mStopRunnable = new Runnable() {
						@Override public void run() {
							vvVideo.pause();
							btPlay.setSelected(false);
						}
					};
					// Stops after the span's length: a range of 5 to 20 starts at 5000 ms and
					// pauses 15000 ms later.
					GVSHandler.getHandler().postDelayed(mStopRunnable,
							(rsbRange.getSelectedMaxValue() - rsbRange.getSelectedMinValue()) * 1000);
				}
				break;
			}
			case R.id.bt_next: {
				editVideo();
				break;
			}
		}
	}
	
	public void onEventMainThread(GVSOtherEvent event) {
		GVSLogger.v(TAG, "onEvent: " + event);
		if (event.getEventStatus() == GVSEvent.GVSEventStatus.RECEIVED) {
			switch (event.getEventType()) {
			case VIDEO_PLAY:
				// Only a different player's hash stops this one; onShow makes it visible again.
				if (vvVideo.hashCode() != event.getBundle().getInt(
						VideoView.class.getSimpleName())) {
					vvVideo.stopPlayback();
					vvVideo.setVisibility(View.GONE);
				}
				break;
			default:
				break;
			}
		}
	}
}
