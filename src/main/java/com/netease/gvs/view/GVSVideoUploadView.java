/*
 * Shows one upload task as a row: the local video's thumbnail, its title, a progress bar counted
 * in thousandths, and reload and cancel buttons. initData binds the task and renders it. Later
 * renders come from GVSOtherEvent progress events whose id matches the task, and these redraw the
 * widgets only when the task's upload state has changed. While the task is compressing or
 * uploading, a runnable on the shared handler ticks every 200 ms to move the bar. The runnable is
 * removed before each repost, on detach and on cancel, so chains of it do not pile up.
 */
package com.netease.gvs.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.netease.gvs.R;
import com.netease.gvs.app.GVSHandler;
import com.netease.gvs.app.GVSNetworkManager;
import com.netease.gvs.entity.GVSVideoUploadTask;
import com.netease.gvs.entity.GVSVideoUploadTask.UploadState;
import com.netease.gvs.event.GVSOtherEvent;
import com.netease.gvs.util.GVSLogger;
import com.netease.gvs.util.GVSVideoHelper;
import com.netease.gvs.util.GVSVideoUploader;
import com.netease.gvs.view.GVSTextProgressBar.ProgressStatus;

public class GVSVideoUploadView extends GVSEventBusView implements View.OnClickListener{

	private static final String TAG = GVSVideoUploadView.class.getSimpleName();

    /**
     * Bar scale: progress is kept in thousandths of the whole task.
     */
    private static final int PROGRESS_MAX = 1000;
    /**
     * Delay in milliseconds between ticks of progressUpdateRunnable.
     */
    private static final int PROGRESS_TIME = 200;

	private ImageView ivVideo;
	private TextView tvTitle;
	private GVSTextProgressBar tpbProgress;
	private ImageButton btReload;
    private ImageButton btCancel;
    private View vSeperator;
	private GVSVideoUploadTask mTask;
	/**
	 * Last rendered state. It is null until the first render, which forces that first render to
	 * happen.
	 */
	private UploadState mUploadState;

    /**
     * Ceiling for the simulated upload creep: the bar value once the current part finishes. With
     * part 2 of 4 it is 2 × 1000 / 4 = 500.
     */
    private int PROGRESS_POINT;

	public GVSVideoUploadView(Context context) {
		super(context);
		initView(context);
	}

	public GVSVideoUploadView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}
	
	private void initView(Context context) {
		LayoutInflater.from(context).inflate(R.layout.view_video_upload, this);
		ivVideo = (ImageView)findViewById(R.id.iv_video);
		tvTitle = (TextView)findViewById(R.id.tv_title);
		tpbProgress = (GVSTextProgressBar)findViewById(R.id.tpb_progress);
        tpbProgress.setMax(PROGRESS_MAX);
		btReload = (ImageButton)findViewById(R.id.bt_reload);
        btCancel = (ImageButton)findViewById(R.id.bt_cancel);
        vSeperator = findViewById(R.id.v_sperator);

		btReload.setOnClickListener(this);
        btCancel.setOnClickListener(this);
	}

	public void initData(GVSVideoUploadTask task) {
        GVSLogger.e(TAG, "initData:" + task.toString());

		mTask = task;
		ivVideo.setImageBitmap(GVSVideoHelper.getThumb(task.getVideo().getLocalUrl()));
		tvTitle.setText(task.getVideo().getTitle());

        updateUploadState();
	}
	
	private void updateUploadState() {
		// Widgets are reset only when the state changes. A new part arriving within UPLOADING does
		// not redraw the bar; it only raises PROGRESS_POINT below.
		if (mUploadState == null || mUploadState != mTask.getUploadState()) {
			mUploadState = mTask.getUploadState();
			switch (mUploadState) {
				case NOT_STARTED:
					btReload.setVisibility(GONE);
					tpbProgress.setStatus(ProgressStatus.WAITING);
					tpbProgress.setText(R.string.video_upload_waiting);
                    if (mTask.getTotalParts() > 0) {
                        // Shows the parts already done: part 2 of 4 gives (2 - 1) × 1000 / 4 =
                        // 250. While no part count is known, the bar stays at 0.
                        tpbProgress.setProgress((mTask.getUploadingPart()-1)*PROGRESS_MAX/mTask.getTotalParts());
                    } else {
                        tpbProgress.setProgress(0);
                    }
                    btCancel.setVisibility(VISIBLE);
				break;
				case PENDING:
					btReload.setVisibility(GONE);
					tpbProgress.setStatus(ProgressStatus.PENDING);
					tpbProgress.setText(R.string.video_upload_waiting);
                    if (mTask.getTotalParts() > 0) {
                        tpbProgress.setProgress((mTask.getUploadingPart()-1)*PROGRESS_MAX/mTask.getTotalParts());
                    } else {
                        tpbProgress.setProgress(0);
                    }
                    btCancel.setVisibility(VISIBLE);
				break;
				case PENDING_BY_NETWORK:
					btReload.setVisibility(GONE);
					tpbProgress.setStatus(ProgressStatus.PENDING);
					tpbProgress.setText(R.string.video_upload_pause_no_wifi);
                    if (mTask.getTotalParts() > 0) {
                        tpbProgress.setProgress((mTask.getUploadingPart()-1)*PROGRESS_MAX/mTask.getTotalParts());
                    } else {
                        tpbProgress.setProgress(0);
                    }
                    btCancel.setVisibility(VISIBLE);
				break;
				case COMPRESSING:
					btReload.setVisibility(GONE);
					tpbProgress.setStatus(ProgressStatus.STARTED);
					tpbProgress.setText(R.string.video_upload_compressing);
                    tpbProgress.setProgress((int)(GVSVideoUploader.getInstance().getCompressProgress(mTask)*PROGRESS_MAX));
                    // Any running chain is removed before posting, so a repeated render does not
                    // start a second chain that would tick twice as often.
                    stopProgress();
                    GVSHandler.getHandler().postDelayed(progressUpdateRunnable, PROGRESS_TIME);
                    btCancel.setVisibility(GONE);
				break;
				case UPLOADING:
					btReload.setVisibility(GONE);
					tpbProgress.setStatus(ProgressStatus.STARTED);
					tpbProgress.setText(R.string.video_uploading);
                    if (mTask.getTotalParts() > 0) {
                        tpbProgress.setProgress((mTask.getUploadingPart()-1)*PROGRESS_MAX/mTask.getTotalParts());
                    } else {
                        tpbProgress.setProgress(0);
                    }
                    stopProgress();
                    GVSHandler.getHandler().postDelayed(progressUpdateRunnable, PROGRESS_TIME);
                    btCancel.setVisibility(VISIBLE);
				break;
				case FAILED:
					btReload.setVisibility(VISIBLE);
					tpbProgress.setText(R.string.video_upload_failed);
					tpbProgress.setStatus(ProgressStatus.FAILED);
					tpbProgress.setProgress(0);
                    btCancel.setVisibility(VISIBLE);
				break;
				// Fills the bar and hides both buttons. The status and text are left as the
				// previous state set them.
				case COMPLETE:
					btReload.setVisibility(GONE);
					tpbProgress.setProgress(tpbProgress.getMax());
                    btCancel.setVisibility(GONE);
				break;
				default:
			}
		}
        // Runs on every call, not only on a state change, so each progress event for a new part
        // raises the ceiling that the creep moves toward.
        if (mUploadState == UploadState.UPLOADING && mTask.getTotalParts() > 0) {
            PROGRESS_POINT = mTask.getUploadingPart() * PROGRESS_MAX / mTask.getTotalParts();
        }
	}

    private Runnable progressUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            // The chain ends itself once the state leaves COMPRESSING and UPLOADING, because the
            // runnable is then not reposted.
            if (mUploadState == UploadState.COMPRESSING || mUploadState == UploadState.UPLOADING) {
                progress();
                GVSHandler.getHandler().postDelayed(this, PROGRESS_TIME);
            }
        }
    };

    private void progress() {

        switch (mUploadState) {
            case COMPRESSING:
                // Compression progress is read from the uploader as a fraction and scaled to 1000.
                tpbProgress.setProgress((int) (GVSVideoUploader.getInstance().getCompressProgress(mTask) * PROGRESS_MAX));
                break;
            case UPLOADING:
                // Upload progress is simulated at +3 per 200 ms tick. From 250 toward a ceiling of
                // 500 it takes 84 ticks, about 17 seconds, and stops at 502. It stalls while the
                // network is down.
                if (GVSNetworkManager.isNetworkConnected() && tpbProgress.getProgress() < PROGRESS_POINT) {
                    tpbProgress.setProgress(tpbProgress.getProgress()+3);
                }
                break;
        }
    }

    private void stopProgress() {
        GVSHandler.getHandler().removeCallbacks(progressUpdateRunnable);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A view reattached mid-upload restarts its chain, since onDetachedFromWindow removed it.
        if (mUploadState == UploadState.COMPRESSING || mUploadState == UploadState.UPLOADING) {
            stopProgress();
            GVSHandler.getHandler().postDelayed(progressUpdateRunnable, PROGRESS_TIME);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Removing the callbacks on detach stops the handler from driving a view that is no longer
        // in the window.
        stopProgress();
        super.onDetachedFromWindow();
    }

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.bt_reload:
				GVSVideoUploader.getInstance().restartTask(mTask);
			    break;
            case R.id.bt_cancel:
                // Cancelling asks for confirmation first. The positive button stops the tick chain
                // and then cancels the task through the uploader; the negative button only closes
                // the dialog.
                GVSAlertDialogContentView contentView = new GVSAlertDialogContentView(getContext());
                contentView.setMessage(R.string.video_publish_upload_cancel);

                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle(null);
                builder.setPositiveButton(R.string.common_exit, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        stopProgress();
                        GVSVideoUploader.getInstance().cancelTask(mTask);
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
			default:
		}
	}

	public void onEventMainThread(GVSOtherEvent event) {
		GVSLogger.v(TAG, "onEvent: "+event);
		switch (event.getEventType()) {
			case VIDEO_UPLOAD_PROGRESS_UPDATE:
				// Events carry the task id as an int under the task class's simple name. Events
				// for other tasks, and any that arrive before initData has set mTask, are ignored.
				if (mTask != null && event.getBundle().getInt(GVSVideoUploadTask.class.getSimpleName()) == mTask.getId()) {
					updateUploadState();
				}
			break;
			default:
		}
	}
}
