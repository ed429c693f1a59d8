/*
 * Runs only the compress edit. It reads the edit type, reply Messenger and size and bitrate
 * extras, and calls the native compressor when the type is COMPRESS. It inherits library loading
 * and the onDestroy failure report, which fires for any other type because completed stays false.
 */
package com.netease.gvs.service;

import android.content.Intent;
import android.os.Bundle;
import android.os.Messenger;

import com.netease.ffmpeg.NativeVideoHelper;
import com.netease.gvs.util.GVSLogger;

public class GVSVideoCompressService extends GVSVideoEditService {
    private static final String TAG = GVSVideoCompressService.class.getSimpleName();

    public GVSVideoCompressService() {
        super("GVSVideoEditService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        GVSLogger.e(TAG, "onHandleIntent");
        completed = false;
        Bundle bundle = intent.getExtras();
        mVideoEditType = (VideoEditType) bundle.getSerializable(VideoEditType.class.getSimpleName());
        messenger = (Messenger) bundle.get(ARG_MESSENGER);
        if (mVideoEditType == VideoEditType.COMPRESS) {
            NativeVideoHelper.naCompress(bundle.getString(ARG_IN), bundle.getString(ARG_OUT), bundle.getInt(ARG_BIRATE),
                    bundle.getInt(ARG_WIDTH), bundle.getInt(ARG_HEIGHT));
            // Set before replying so that onDestroy does not also send the negative failure code.
            completed = true;
            sendMessage(mVideoEditType.ordinal());
        }
    }
}
