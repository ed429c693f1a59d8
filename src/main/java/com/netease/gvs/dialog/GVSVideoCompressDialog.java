/*
 * Shows a progress dialog while a video is compressed into a file, estimating progress from how
 * large the output file has grown. onStart schedules a self-reposting runnable on the shared
 * GVSHandler every PROGRESS_TIME milliseconds. Each run turns the file length into a value from 0
 * to MAX_PROGRESS and shows it as a percentage. onStop removes the runnable. The dialog never
 * learns when compression finishes; polling ends only when the dialog stops.
 */
package com.netease.gvs.dialog;

import android.content.Context;
import android.os.Bundle;

import com.netease.gvs.R;
import com.netease.gvs.app.GVSHandler;
import com.netease.gvs.util.GVSLogger;
import com.netease.gvs.view.GVSCircleProgressBar;

import java.io.File;
import java.text.NumberFormat;

public class GVSVideoCompressDialog extends GVSEventBaseDialog {

    private static final String TAG = GVSVideoCompressDialog.class.getSimpleName();

    private GVSCircleProgressBar cpbProgress;

    /**
     * Poll interval in milliseconds, as passed to postDelayed.
     */
    private int PROGRESS_TIME = 100;
    /**
     * Progress runs from 0 to this value, so the percentage text is progress / 360.
     */
    private int MAX_PROGRESS = 360;

    private String mOutputFilePath;
    private long mExpectedOutputSize;
    private NumberFormat mPercentFormatter = NumberFormat.getPercentInstance();

    /**
     * Reposts itself after every update, so polling continues until onStop removes it.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // update the progress bar
            progress();
            // schedule the next update
            GVSHandler.getHandler().postDelayed(this, PROGRESS_TIME);
        }
    };

    public GVSVideoCompressDialog(Context context, String outputFile, long expectOutputSize) {
        super(context, R.style.Dialog_NoTitle);
        mOutputFilePath = outputFile;
        mExpectedOutputSize = expectOutputSize;
        GVSLogger.e(TAG, "mExpectedOutputSize=" + mExpectedOutputSize
                + ", mOutputFilePath=" + mOutputFilePath);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_video_compress);

        initView();
    }

    @Override
    protected void onStart() {
        super.onStart();

        GVSHandler.getHandler().postDelayed(runnable, PROGRESS_TIME);
    }

    @Override
    protected void onStop() {
        super.onStop();

        GVSLogger.e(TAG, "onStop");
        // Without this removal the runnable would keep rescheduling itself on the shared handler
        // after the dialog has closed.
        GVSHandler.getHandler().removeCallbacks(runnable);
    }

    private void initView() {
        cpbProgress = (GVSCircleProgressBar) findViewById(R.id.pb_progress);
        cpbProgress.setProgress(0);

        mPercentFormatter.setMinimumFractionDigits(0);
    }

    private void progress() {
        cpbProgress.setProgress(getProgress());
        // Example: a progress of 180 gives 180 / 360 = 0.5, which the percent formatter shows as
        // "50%".
        cpbProgress.setText(mPercentFormatter.format((double)cpbProgress.getProgress() / (double)MAX_PROGRESS));
    }

    // Estimates progress from the current size of the output file against the expected size
    private int getProgress() {
        int progress = 0;
        File file = new File(mOutputFilePath);
        // While the output file does not yet exist, progress stays 0.
        if (file.exists()) {
            GVSLogger.w(TAG, "getProgress:" + file.length() + "/" + mExpectedOutputSize);
            // Example: 5,000,000 bytes written of 10,000,000 expected gives 360 * 0.5 = 180. The
            // float arithmetic means an expected size of 0 yields Infinity, which clamps to 360,
            // or NaN, which casts to 0.
            progress = (int)(1.0f * MAX_PROGRESS * file.length() / mExpectedOutputSize);
            // The size is only an estimate, so a file larger than expected is capped at full
            // progress.
            if (progress > MAX_PROGRESS) {
                progress = MAX_PROGRESS;
            }
        }
        return progress;
    }
}
