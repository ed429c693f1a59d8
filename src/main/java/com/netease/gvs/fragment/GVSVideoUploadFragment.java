/*
 * Uploads the video's local file in parts while animating a progress bar, then leaves the page.
 * The upload is a chain of events. Initiate returns an upload id and a video id. Each part request
 * is answered with JSON that is passed with the parter to nosUpload. Each VIDEO_UPLOAD_PART_NOS
 * records that part's MD5 and requests the next part, until the parter reports its end and
 * complete is sent with the MD5 list. The upload id, video id and MD5 list survive recreation, so
 * startUpload can resume at part MD5List.size()+1 instead of starting over. Only events carrying
 * this page's id are handled. A failure at any step sets FAILED, shows the reload button and calls
 * list for the upload.
 */
package com.netease.gvs.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.netease.gvs.R;
import com.netease.gvs.app.GVSHandler;
import com.netease.gvs.data.GVSDataCache;
import com.netease.gvs.data.GVSFileParter;
import com.netease.gvs.entity.GVSVideo;
import com.netease.gvs.event.GVSEvent;
import com.netease.gvs.event.GVSHttpFailedEvent;
import com.netease.gvs.event.GVSSystemEvent;
import com.netease.gvs.http.GVSFileHttp;
import com.netease.gvs.util.GVSExceptionHandler;
import com.netease.gvs.util.GVSLogger;
import com.netease.gvs.util.GVSResourceHelper;
import com.netease.gvs.util.GVSToastHelper;
import com.netease.gvs.util.GVSUtils;
import com.netease.gvs.util.GVSVideoHelper;
import com.netease.gvs.view.GVSAlertDialogContentView;
import com.netease.gvs.view.GVSTextProgressBar;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;

import org.json.JSONException;

public class GVSVideoUploadFragment extends GVSOptionMenuFragment implements View.OnClickListener {
    private static final String TAG = GVSVideoUploadFragment.class.getSimpleName();
    /**
     * Saved-state keys for the three values that let an interrupted upload resume.
     */
    private static final String STATE_VIDEO_ID = "state_video_id";
    private static final String STATE_UPLOAD_ID = "state_upload_id";
    private static final String STATE_MD5_LIST = "state_md5_list";

    private ImageView ivPreview;
    private TextView tvDuration;
    private Button btReload;
    private Button btCancel;
    private View vFailBar;
    private GVSTextProgressBar tpbProgress;
    private GVSFileParter mFileParter;
    private GVSVideo mVideo;
    private UploadState mUploadState;
    private String mUploadId;
    /**
     * Holds part MD5s in the order they were acknowledged, so its size is the number of finished
     * parts and sets the resume point. At completion the whole-file MD5 is inserted at index 0.
     */
    private ArrayList<String> MD5List;

    /**
     * The bar always uses a 0..1000 scale, whatever the number of parts.
     */
    private static final int PROGRESS_MAX = 1000;
    /**
     * The target the bar creeps toward: the end of the current part on the 0..1000 scale.
     */
    private int PROGRESS_POINT;
    private final int PROGRESS_TIME = 200;
    /**
     * Reposts itself every 200 ms and keeps running until stopProgress removes it from the shared
     * handler.
     */
    private Runnable progressUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            progress();
            GVSHandler.getHandler().postDelayed(this, PROGRESS_TIME);
        }
    };

    enum UploadState {
        NOT_STARTED,
        UPLOADING,
        FAILED,
        ABORT
    }

    public static GVSVideoUploadFragment newInstance() {
        return new GVSVideoUploadFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            // On a fresh start the video is read from the cache under id 0, and the MD5 list
            // starts empty.
            mVideo = GVSDataCache.getInstance().getVideo(0);
            MD5List = new ArrayList<String>();
        } else {
            mVideo = GVSDataCache.getInstance().getVideo(savedInstanceState.getInt(STATE_VIDEO_ID));
            mUploadId = savedInstanceState.getString(STATE_UPLOAD_ID);
            MD5List = savedInstanceState.getStringArrayList(STATE_MD5_LIST);
        }

        // The state is NOT_STARTED even after recreation with a restored upload id. Only the id
        // and MD5 list carry over, and startUpload sets UPLOADING again.
        mUploadState = UploadState.NOT_STARTED;
        GVSLogger.e(TAG, "onCreate:" + mVideo);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_video_upload, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initView(getView());
        initData();

        GVSHandler.getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
            }
        }, PROGRESS_TIME);
    }

    @Override
    protected void onShow() {
        super.onShow();
        mListener.hindBottomBar();
    }

    @Override
    protected void onHide() {
        super.onHide();
        mListener.showBottomBar();
    }

    @Override
    public void onDestroy() {
        // The self-reposting runnable is removed before the fragment goes away, otherwise it would
        // keep running against this fragment's views.
        stopProgress();
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_VIDEO_ID, mVideo.getVideoId());
        outState.putString(STATE_UPLOAD_ID, mUploadId);
        outState.putStringArrayList(STATE_MD5_LIST, MD5List);
    }

    private void initView(View view) {
        ivPreview = (ImageView) view.findViewById(R.id.iv_preview);
        tvDuration = (TextView) view.findViewById(R.id.tv_duration);
        btReload = (Button) view.findViewById(R.id.bt_reload);
        btCancel = (Button) view.findViewById(R.id.bt_cancel);
        tpbProgress = (GVSTextProgressBar) view.findViewById(R.id.tpb_progress);
        tpbProgress.setMax(PROGRESS_MAX);
        vFailBar = view.findViewById(R.id.v_fail_bar);

        btReload.setOnClickListener(this);
        btCancel.setOnClickListener(this);
    }

    private void initData() {
        ivPreview.setImageBitmap(GVSVideoHelper.getThumb(mVideo.getLocalUrl()));
        tvDuration.setText(mVideo.getFormatDuration());
    }

    private void startUpload() {
        mUploadState = UploadState.UPLOADING;

        updateUploadState();

        // Without an upload id nothing has been initiated yet, so a new parter is made and
        // initiate is requested. The first part request is then sent from the
        // VIDEO_UPLOAD_INITIATE handler.
        if (mUploadId == null) {
            mFileParter = new GVSFileParter(mVideo.getUrl());
            GVSFileHttp.getInstance().initiate(mVideo, getPageId());
        } else {
            // resume after the parts already acknowledged
            mFileParter = new GVSFileParter(mVideo.getUrl(), MD5List.size() + 1);
            // If the parter already reports its end at the resume point, every part is done and
            // the upload goes straight to complete with the stored MD5s.
            if (!mFileParter.isEnd()) {
                GVSFileHttp.getInstance().part(mUploadId, mVideo.getVideoId(), mFileParter, getPageId());
            } else {
                GVSFileHttp.getInstance().complete(mUploadId, mVideo.getVideoId(), MD5List, getPageId());
            }
        }

        // The bar starts at the beginning of the current part, with the target at its end. For
        // example, part 3 of 5 sets the bar to 2*1000/5 = 400 and the target to 3*1000/5 = 600.
        // The guard skips this when there are no parts, which avoids dividing by zero.
        if (mFileParter.getTotalParts() > 0) {
            tpbProgress.setProgress((mFileParter.getPartNumber() - 1) * PROGRESS_MAX / mFileParter.getTotalParts());
            PROGRESS_POINT = mFileParter.getPartNumber() * PROGRESS_MAX / mFileParter.getTotalParts();
        }

        GVSHandler.getHandler().postDelayed(progressUpdateRunnable, PROGRESS_TIME);
    }

    private void updateUploadState() {
        if (mUploadState == UploadState.FAILED) {
            tpbProgress.setVisibility(View.GONE);
            vFailBar.setVisibility(View.VISIBLE);
            btReload.setVisibility(View.VISIBLE);
        } else {
            tpbProgress.setVisibility(View.VISIBLE);
            vFailBar.setVisibility(View.GONE);
            btReload.setVisibility(View.GONE);
        }
    }

    private void progress() {
        if (tpbProgress.getProgress() < PROGRESS_POINT) {
            // Adds 7 every 200 ms, about 35 units a second. The check comes before the step, so
            // the bar can pass the target by up to 6, for example 595 becoming 602 with a target
            // of 600.
            tpbProgress.setProgress(tpbProgress.getProgress() + 7);
        }
    }

    private void stopProgress() {
        GVSHandler.getHandler().removeCallbacks(progressUpdateRunnable);
    }

    private void backToMainPage() {
        // Waits one second before going up four navigation levels.
        GVSHandler.getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < 4; i++) {
                    mListener.onNavigationUp();
                }
            }
        }, 1000);
    }

    @Override
    protected String getTitle() {
        return GVSResourceHelper.getString(R.string.title_video_upload);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_cancel:
                GVSAlertDialogContentView contentView = new GVSAlertDialogContentView(
                        getActivity());
                contentView.setMessage(R.string.video_publish_upload_cancel);

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(null);
                builder.setPositiveButton(R.string.common_exit, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        stopProgress();
                        // Abort is sent only during an active upload. The page is then left when
                        // VIDEO_UPLOAD_ABORT arrives, while in any other state Exit only stops the
                        // bar.
                        if (mUploadState == UploadState.UPLOADING) {
                            mUploadState = UploadState.ABORT;
                            GVSFileHttp.getInstance().abort(mUploadId,
                                    mVideo.getVideoId(), getPageId());
                        }
                    }
                });
                builder.setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
                builder.setView(contentView);
                builder.create().show();
                break;
            case R.id.bt_reload:
                startUpload();
                break;
        }
    }

    public void onEventMainThread(GVSSystemEvent event) {
        GVSLogger.v(TAG, "onEvent: " + event);

        if (event.getEventStatus() == GVSEvent.GVSEventStatus.STORED
                && getPageId() == event.getPageId()) {
            switch (event.getEventType()) {
                case VIDEO_UPLOAD_INITIATE:
                    // Once the state has moved to ABORT or FAILED, late initiate and part answers
                    // are ignored, so no further requests go out.
                    if (mUploadState == UploadState.UPLOADING) {
                        try {
                            mUploadId = event.getJsonObject().getString("uploadId");
                            mVideo.setVideoId(event.getJsonObject().getInt("videoId"));
                        } catch (JSONException e) {
                            GVSExceptionHandler.handleException(e);
                        }

                        GVSFileHttp.getInstance().part(mUploadId,
                                mVideo.getVideoId(), mFileParter, getPageId());
                    }
                    break;

                case VIDEO_UPLOAD_PART:
                    if (mUploadState == UploadState.UPLOADING) {
                        GVSFileHttp.getInstance().nosUpload(event.getJsonObject(),
                                mFileParter, getPageId());
                    }
                    break;

                case VIDEO_UPLOAD_PART_NOS:
                    // The bar snaps to the end of the finished part, and its MD5 is recorded
                    // whatever the state. This keeps MD5List equal to the count of sent parts,
                    // which resume depends on.
                    tpbProgress.setProgress(PROGRESS_POINT);
                    MD5List.add(mFileParter.getMD5());

                    if (mUploadState == UploadState.UPLOADING) {
                        mFileParter.nextPart();
                        if (!mFileParter.isEnd()) {
                            GVSFileHttp.getInstance().part(mUploadId,
                                    mVideo.getVideoId(), mFileParter, getPageId());
                            // The target is recomputed after nextPart, so it now marks the end of
                            // the newly requested part.
                            PROGRESS_POINT = mFileParter.getPartNumber() * PROGRESS_MAX / mFileParter.getTotalParts();
                        } else {
                            // the whole-file MD5 goes first, before the part MD5s
                            try {
                                MD5List.add(0, GVSUtils.getMD5HexString(
                                        new FileInputStream(mVideo.getUrl())));
                            } catch (FileNotFoundException e) {
                                GVSExceptionHandler.handleException(e);
                            }
                            // complete receives the whole-file MD5 followed by each part's MD5 in
                            // part order.
                            GVSFileHttp.getInstance().complete(mUploadId,
                                    mVideo.getVideoId(), MD5List, getPageId());
                        }
                    }
                    break;

                case VIDEO_UPLOAD_COMPLETE:
                    // The bar is filled and the runnable stopped before the toast and the delayed
                    // return to the main page.
                    tpbProgress.setProgress(tpbProgress.getMax());
                    stopProgress();
                    GVSToastHelper.makeText(R.string.toast_video_upload_success);
                    backToMainPage();
                    break;

                case VIDEO_UPLOAD_ABORT:
                    // Clearing the upload id and the MD5s means any later start initiates a new
                    // upload instead of resuming the aborted one.
                    mUploadId = null;
                    MD5List.clear();
                    backToMainPage();
                    break;
            }
        }
    }

    public void onEventMainThread(GVSHttpFailedEvent event) {
        GVSLogger.v(TAG, "onEvent: " + event + ", pageId:" + getPageId());

        if (event.getEventStatus() == GVSEvent.GVSEventStatus.STORED
                && event.getPageId() == getPageId()) {
            switch (event.getEventType()) {
                case VIDEO_UPLOAD_INITIATE:
                case VIDEO_UPLOAD_PART:
                case VIDEO_UPLOAD_PART_NOS:
                case VIDEO_UPLOAD_COMPLETE:
                    // A failure in any of the four steps stops the bar and shows the fail bar and
                    // reload button. The upload id and MD5 list are kept, so reload resumes from
                    // the last acknowledged part.
                    mUploadState = UploadState.FAILED;
                    updateUploadState();
                    stopProgress();
                    GVSFileHttp.getInstance().list(mUploadId, mVideo.getVideoId(),
                            PROGRESS_MAX, 0, getPageId());
                    break;
            }
        }
    }
}
