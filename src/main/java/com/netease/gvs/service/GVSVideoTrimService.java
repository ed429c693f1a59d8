/*
 * Runs only the trim edit. It reads the edit type, reply Messenger and start time and duration
 * extras, and calls the native trimmer when the type is TRIM. It inherits library loading and the
 * onDestroy failure report, which fires for any other type because completed stays false.
 */
package com.netease.gvs.service;

import android.content.Intent;
import android.os.Bundle;
import android.os.Messenger;

import com.netease.ffmpeg.NativeVideoHelper;
import com.netease.gvs.util.GVSLogger;

public class GVSVideoTrimService extends GVSVideoEditService {
    private static final String TAG = GVSVideoTrimService.class.getSimpleName();

    public GVSVideoTrimService() {
        super("GVSVideoTrimService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        GVSLogger.e(TAG, "onHandleIntent");
        completed = false;
        Bundle bundle = intent.getExtras();
        mVideoEditType = (VideoEditType) bundle.getSerializable(VideoEditType.class.getSimpleName());
        messenger = (Messenger) bundle.get(ARG_MESSENGER);
        if (mVideoEditType == VideoEditType.TRIM) {
            NativeVideoHelper.naTrim(bundle.getString(ARG_IN), bundle.getString(ARG_OUT),
                    bundle.getInt(ARG_START_TIME), bundle.getInt(ARG_DURATION));
            // Set before replying so that onDestroy does not also send the negative failure code.
            completed = true;
            sendMessage(mVideoEditType.ordinal());
        }
        GVSLogger.e(TAG, "onHandleIntent end");
    }
}
