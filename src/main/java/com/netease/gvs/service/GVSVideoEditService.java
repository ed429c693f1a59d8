/*
 * Runs one native video edit per intent on the IntentService worker thread and reports the outcome
 * to the caller through a Messenger. onCreate loads the native libraries before any intent is
 * handled. onHandleIntent then picks trim, compress or both from the serialized VideoEditType and
 * sends that type's ordinal when the native call returns. The completed flag and stored type are
 * shared with onDestroy, which sends a negative code if the work never finished and then ends the
 * process.
 */
package com.netease.gvs.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.netease.ffmpeg.NativeVideoHelper;
import com.netease.gvs.util.GVSExceptionHandler;
import com.netease.gvs.util.GVSLogger;

public class GVSVideoEditService extends IntentService {
    public enum VideoEditType {
        TRIM, COMPRESS, COMPRESS_TRIM
    }

    /**
     * Bundle keys that callers must use when filling the intent extras; the edit type itself is
     * stored under the VideoEditType simple class name.
     */
    public static final String ARG_START_TIME = "arg_start_time";
    public static final String ARG_DURATION = "arg_duration";
    public static final String ARG_BIRATE = "arg_birate";
    public static final String ARG_WIDTH = "arg_width";
    public static final String ARG_HEIGHT = "arg_height";
    public static final String ARG_IN = "arg_in";
    public static final String ARG_OUT = "arg_out";
    public static final String ARG_MESSENGER = "arg_messenger";

    private static final String TAG = GVSVideoEditService.class.getSimpleName();
    protected Messenger messenger;
    protected VideoEditType mVideoEditType;
    /**
     * Stays false until the native call returns, so onDestroy can tell a finished edit from an
     * interrupted one.
     */
    protected boolean completed;

    public GVSVideoEditService(String name) {
        super(name);
        // With redelivery on, a process killed mid-edit gets the last intent delivered again when
        // the service restarts.
        setIntentRedelivery(true);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Libraries load before the ones built on them and the project's own libraries come last;
        // keep this order when adding one.
        System.loadLibrary("avutil-54");
        System.loadLibrary("swresample-1");
        System.loadLibrary("avcodec-56");
        System.loadLibrary("avformat-56");
        System.loadLibrary("swscale-3");
        System.loadLibrary("avfilter-5");
        System.loadLibrary("avdevice-56");
        System.loadLibrary("ffmpegtool");
        System.loadLibrary("videohelper");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        GVSLogger.e(TAG, "onHandleIntent");
        completed = false;
        Bundle bundle = intent.getExtras();
        mVideoEditType = (VideoEditType) bundle.getSerializable(VideoEditType.class.getSimpleName());
        messenger = (Messenger) bundle.get(ARG_MESSENGER);
        // A missing type extra leaves mVideoEditType null, and the switch then throws.
        switch (mVideoEditType) {
            case TRIM:
                NativeVideoHelper.naTrim(bundle.getString(ARG_IN), bundle.getString(ARG_OUT),
                        bundle.getInt(ARG_START_TIME), bundle.getInt(ARG_DURATION));
                break;
            case COMPRESS:
                NativeVideoHelper.naCompress(bundle.getString(ARG_IN), bundle.getString(ARG_OUT),
                        bundle.getInt(ARG_BIRATE), bundle.getInt(ARG_WIDTH), bundle.getInt(ARG_HEIGHT));
                break;
            case COMPRESS_TRIM:
                NativeVideoHelper.naCompressTrim(bundle.getString(ARG_IN), bundle.getString(ARG_OUT),
                        bundle.getInt(ARG_START_TIME), bundle.getInt(ARG_DURATION),
                        bundle.getInt(ARG_BIRATE), bundle.getInt(ARG_WIDTH), bundle.getInt(ARG_HEIGHT));
                break;
        }
        // Reached only after the native call returns; an exception from it skips this and leaves
        // the failure report to onDestroy.
        completed = true;
        sendMessage(mVideoEditType.ordinal());
        GVSLogger.e(TAG, "exit");
    }

    /**
     * Does nothing when the caller passed no Messenger; a RemoteException from a dead receiver is
     * logged and dropped.
     */
    protected void sendMessage(int what) {
        if (messenger != null) {
            Message msg = new Message();
            msg.what = what;
            try {
                messenger.send(msg);
            } catch (RemoteException e) {
                GVSExceptionHandler.handleException(e);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        GVSLogger.e(TAG, "onDestroy");
        // Maps ordinals 0, 1, 2 (TRIM, COMPRESS, COMPRESS_TRIM) to -1, -2, -3, so failure codes
        // never collide with success codes.
        if (!completed) {
            // Negative codes report a failed edit of the given type
            int errorType = mVideoEditType.ordinal() * -1 - 1;
            sendMessage(errorType);
        }
        // Ends the whole process, not just this service, after the reply has been sent.
        System.exit(0);
    }
}
