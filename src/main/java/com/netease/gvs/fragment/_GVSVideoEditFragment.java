/*
 * Lets the user pick a time range of a chosen video, preview that range, and trim it to a new file
 * before moving on to a preview page. onCreate builds the GVSVideo record and its output path from
 * the Uri argument. onActivityCreated then binds the views, player and duration. The range seek
 * bar and play button drive the VideoView, while a handler Runnable pauses playback at the range
 * end. The next button checks the range length, starts GVSVideoHelper.trim behind a progress
 * dialog, and on completion posts a page event carrying the video id.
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

public class _GVSVideoEditFragment extends GVSOptionMenuFragment implements GVSRangeSeekbar.OnRangeSeekBarChangeListener<Integer>,
        View.OnClickListener {

    private static final String TAG = _GVSVideoEditFragment.class.getSimpleName();

    /**
     * Bundle key under which newInstance stores the source video Uri and onCreate reads it back.
     */
    protected static final String ARG_VIDEO_URI = "video_uri";

    private FrameLayout flVideo;
    private VideoView vvVideo;
    private Button btPlay;
    private TextView tvDuration;
    private GVSRangeSeekbar<Integer> rsbRange;
    private Button btNext;

    private ImageView priview;

    /**
     * Holds the instance returned by GVSDataCache, not the one first created in onCreate, so every
     * later setter acts on the cached record.
     */
    private GVSVideo mVideo;
    private String outputPath;
    private Dialog mProgressDialog;

    public _GVSVideoEditFragment() {
    }

    public static _GVSVideoEditFragment newInstance(Uri videoUri) {
        _GVSVideoEditFragment fragment = new _GVSVideoEditFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_VIDEO_URI, videoUri);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // init video
            mVideo = new GVSVideo();
            // A fresh temporary id from the uploader keys the cache lookup on the next line; the
            // record returned there then receives the source path and output path.
            mVideo.setVideoId(GVSVideoUploader.getInstance().getNextTempVideoID());
            mVideo = GVSDataCache.getInstance().getVideo(mVideo);
            mVideo.setLocalUrl(videoUriToPath((Uri) getArguments().getParcelable(ARG_VIDEO_URI)));
            // Output goes to the app file directory as "<videoId>_trim.mp4", e.g. id 7 gives
            // ".../7_trim.mp4"; any file already at that path is deleted before trimming writes
            // there.
            mVideo.setUrl(GVSUtils.getFileDirs() + mVideo.getVideoId() + "_trim.mp4");
            GVSFileUtils.deleteFile(mVideo.getUrl());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_video_upload_edit, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Order matters: initView must bind vvVideo, tvDuration and rsbRange before
        // initVideoPlayer and initData use them.
        initView(getView());
        initVideoPlayer();
        initData();
    }

    @Override
    protected void onShow() {
        super.onShow();
        mListener.hindBottomBar();
        // Announces playback with this player's hashCode, the same value onEventMainThread
        // compares against VIDEO_PLAY bundles before stopping and hiding a player, which is why
        // the views are made visible again here.
        GVSVideoHelper.notifyVideoPlay(vvVideo.hashCode()); // notify the playing videoviews to stop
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
        rsbRange = (GVSRangeSeekbar) view.findViewById(R.id.rsb_range);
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
                // Once prepared, the player is positioned at 0 ms, the start of the default range.
                vvVideo.seekTo(0);
            }
        });

    }

    private void initData() {
        vvVideo.setVideoPath(mVideo.getLocalUrl());
        initDuration();
    }

    private void initDuration() {
        // Range values are whole seconds, since every seek multiplies them by 1000 to get
        // milliseconds; the length read here becomes the seek bar maximum, so the full clip is
        // selected by default.
        mVideo.setLength(GVSVideoHelper.getVideoInfo(mVideo.getLocalUrl()).duration);
        tvDuration.setText(mVideo.getFormatDuration());
        // the default range
        rsbRange.setRangeValues(0, (int) mVideo.getLength());
    }

    /**
     * Trimming starts only after verify passes, and the expected output size it returns is handed
     * to the progress dialog shown right after the call. Completion leads to finishEdit; an error
     * closes the dialog if one exists and restores the play button that showProgressDialog hid.
     */
    private void editVideo() {
        // verify
        if (verify()) {
            // trim
            long expectOutputSize = GVSVideoHelper.trim(getActivity(), mVideo.getLocalUrl(), mVideo.getUrl(), rsbRange.getSelectedMinValue(), rsbRange.getSelectedMaxValue(), new GVSVideoHelper.OnVideoEditListener() {
                @Override
                public void onComplete() {
                    finishEdit();
                }

                @Override
                public void onError() {
                    if (mProgressDialog != null) {
                        mProgressDialog.dismiss();
                    }
                    btPlay.setVisibility(View.VISIBLE);
                }
            });
            // show prgoress dialog
            showProgressDialog(mVideo.getUrl(), expectOutputSize);
        }
    }

    private boolean verify() {
        // verify time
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

    /**
     * Uri -> Path
     *
     * @param uri Uri
     * @return Path
     */
    public String videoUriToPath(Uri uri) {
        return GVSFileUtils.getPath(getActivity(), uri);
    }

    private void showProgressDialog(String outputPath, long expectOutputSize) {
        mProgressDialog = new GVSVideoCompressDialog(getActivity(), outputPath, expectOutputSize);
        Window window = mProgressDialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        int[] location = new int[2];
        vvVideo.getLocationInWindow(location);
        // Shifts the dialog vertically by the gap between the video frame's centre and the
        // screen's centre. E.g. a video top at y 200, a 600 px frame and a 1920 px screen give 200
        // + 300 - 960 = -460, so lp.y drops by 460.
        lp.y += (location[1] + flVideo.getHeight() / 2) - GVSScreenHelper.getScreenHeight() / 2;
        window.setAttributes(lp);
        mProgressDialog.show();
        btPlay.setVisibility(View.GONE);
        // Start time for the "Edit Time" log written in finishEdit.
        tmpTime = GVSTimeHelper.now();
    }

    private void finishEdit() {
        // close progress dialog
        mProgressDialog.dismiss();
        GVSLogger.e(TAG, "finishEdit:" + mVideo);
        // Bundle
        Bundle bundle = new Bundle();
        // The preview page event carries only the video id, keyed by GVSVideo's simple name.
        bundle.putInt(GVSVideo.class.getSimpleName(), mVideo.getVideoId());
        // event
        GVSEventBusManager.getEventBus().post(new GVSPageEvent(GVSPageEvent.GVSPageEventType.PAGE_VIDEO_PREVIEW, bundle));
        GVSLogger.e(TAG, "Edit Time=" + (GVSTimeHelper.now() - tmpTime));
    }

    /**
     * Set in showProgressDialog and read in finishEdit to log how long trimming took, in
     * GVSTimeHelper.now() units.
     */
    private long tmpTime;

    /**
     * Posted by the play button with a delay equal to the selected range length; it pauses at
     * about the range end and returns the button to its not-playing state.
     */
    private final Runnable mStopPlayRunnable = new Runnable() {
        @Override
        public void run() {
            vvVideo.pause();
            btPlay.setSelected(false);

        }
    };

    @Override
    public void onDestroyView() {
        // Drops a pending stop so it does not run against the player after the view hierarchy is
        // gone.
        GVSHandler.getHandler().removeCallbacks(mStopPlayRunnable);
        super.onDestroyView();
    }

    @Override
    protected String getTitle() {
        return GVSResourceHelper.getString(R.string.title_video_edit);
    }

    @Override
    public void onRangeSeekBarValuesChanged(GVSRangeSeekbar<?> bar, Integer minValue, Integer maxValue,
                                            GVSRangeSeekbar.Thumb changedThumb) {
        // Any thumb move pauses playback and seeks to the moved thumb in milliseconds. The label
        // then shows the new range length, e.g. a range from 12 to 42 is formatted as 30 seconds.
        vvVideo.pause();
        switch (changedThumb) {
            case MIN:
                vvVideo.seekTo(minValue * 1000); // min pos
                break;
            case MAX:
                vvVideo.seekTo(maxValue * 1000); // max pos
                break;
            default:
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
            case R.id.bt_play:
                // The button's selected state doubles as the playing flag.
                if (btPlay.isSelected()) {
                    GVSHandler.getHandler().removeCallbacks(mStopPlayRunnable);
                    vvVideo.pause();
                    btPlay.setSelected(false);
                } else {
                    btPlay.setSelected(true);
                    // Playback always restarts from the range start, and the stop is scheduled
                    // after the range length; e.g. a range from 5 to 20 gives a 15000 ms delay.
                    // Removing any earlier stop first leaves at most one pending.
                    vvVideo.seekTo(rsbRange.getSelectedMinValue() * 1000); // min pos
                    vvVideo.start();
                    GVSHandler.getHandler().removeCallbacks(mStopPlayRunnable);
                    GVSHandler.getHandler().postDelayed(mStopPlayRunnable,
                            (rsbRange.getSelectedMaxValue() - rsbRange.getSelectedMinValue()) * 1000);
                }
                break;
            case R.id.bt_next:
                editVideo();
                break;
        }
    }

    /**
     * Event-bus callback on the main thread. Only RECEIVED VIDEO_PLAY events whose VideoView hash
     * differs from this player's hashCode make it stop playback and hide.
     */
    public void onEventMainThread(GVSOtherEvent event) {
        GVSLogger.v(TAG, "onEvent: " + event);
        if (event.getEventStatus() == GVSEvent.GVSEventStatus.RECEIVED) {
            switch (event.getEventType()) {
                case VIDEO_PLAY:
                    Bundle bundle = event.getBundle();
                    if (vvVideo.hashCode() != bundle.getInt(VideoView.class.getSimpleName())) {
                        vvVideo.stopPlayback();
                        vvVideo.setVisibility(View.GONE);
                    }
                    break;
            }
        }
    }
}
