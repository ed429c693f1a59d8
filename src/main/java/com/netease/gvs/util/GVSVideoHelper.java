/*
 * Wraps native FFmpeg trimming, compression and frame grabbing, and reads video metadata through
 * MediaStore or MediaMetadataRetriever. Jobs run in one of three ways: synchronously through the
 * static compress, in a VideoEditTask held by the singleton, or in a service that replies through
 * a Messenger to MyHandler. Each launcher returns an estimated output size in bytes, which callers
 * can pass to progress while the output file grows. The static fields bitrate and vInfor carry
 * state between calls. As a result, _getVideoInfo must run before the path-only compress and
 * before compressExpectSize.
 */
package com.netease.gvs.util;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.VideoView;

import com.netease.ffmpeg.NativeVideoHelper;
import com.netease.gvs.app.GVSApplication;
import com.netease.gvs.app.GVSEventBusManager;
import com.netease.gvs.app.GVSNetworkManager;
import com.netease.gvs.data.GVSSharedPreference;
import com.netease.gvs.entity.GVSVideo;
import com.netease.gvs.event.GVSOtherEvent;
import com.netease.gvs.service.GVSVideoCompressService;
import com.netease.gvs.service.GVSVideoEditService;
import com.netease.gvs.service.GVSVideoTrimService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds static helpers and one lazily created instance; the instance carries the AsyncTask field
 * and the progress counter.
 */
public class GVSVideoHelper {
    private static final String TAG = GVSVideoHelper.class.getSimpleName();
    private static GVSVideoHelper mVideoHelper;

    /**
     * Lazy creation without synchronization, so the first call should come from one thread; that
     * first call also triggers the native library loads in the constructor.
     */
    public static GVSVideoHelper getInstance() {
        if (mVideoHelper == null) {
            mVideoHelper = new GVSVideoHelper();
        }
        return mVideoHelper;
    }

    /**
     * Loads the FFmpeg component libraries and then ffmpegtool and videohelper; if any of them is
     * missing, the first getInstance call throws UnsatisfiedLinkError.
     */
    private GVSVideoHelper() {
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

    /**
     * Bundle and Intent extra keys shared by the AsyncTask path and the edit services.
     */
    public static final String ARG_IN = "arg_in";
    public static final String ARG_OUT = "arg_out";
    public static final String ARG_DURATION = "arg_duration";
    public static final String ARG_START_TIME = "arg_start_time";
    public static final String ARG_BITRATE = "arg_bitrate";
    public static final String ARG_WIDTH = "arg_width";
    public static final String ARG_HEIGHT = "arg_height";

    public interface OnVideoEditListener {
        void onComplete();

        void onError();
    }

    /**
     * duration is in milliseconds when filled by _getVideoInfo but in whole seconds when filled by
     * getVideoInfo, so check which one produced an instance before using it. toString leaves out
     * size.
     */
    public static class VideoInformation {
        public int duration;
        public int width;
        public int height;
        public int bitrate;
        public long size;

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("VideoInformation= ")
                    .append("duration:").append(duration).append(", ")
                    .append("width:").append(width).append(", ")
                    .append("height:").append(height).append(", ")
                    .append("bitrate:").append(bitrate);
            return sb.toString();
        }
    }

    /**
     * Receives the service's reply through the Messenger that trim, compress and compressTrim put
     * under arg_messenger. It is built with the no-argument Handler constructor, so it is bound to
     * the Looper of the thread that called the launcher.
     */
    public static class MyHandler extends Handler {
        private Context mContext;
        private OnVideoEditListener mListener;

        public MyHandler(Context context, OnVideoEditListener listener) {
            mContext = context;
            mListener = listener;
        }

        @Override
        public void handleMessage(Message msg) {
            GVSLogger.e(TAG, "trim.msg=" + msg);
            if (mListener != null) {
                // A non-negative what counts as success: GVSVideoEditService is stopped before
                // onComplete. With a null listener nothing happens, not even the stop.
                if (msg.what >= 0) {
                    mContext.stopService(new Intent(mContext, GVSVideoEditService.class));
                    mListener.onComplete();
                } else {
                    mListener.onError();
                }
            }
        }
    }

    public enum VideoEditType {
        TRIM, COMPRESS, COMPRESS_TRIM
    }

    /**
     * Last chosen bitrate, written by each compress variant and read by compressExpectSize and by
     * the trim log lines.
     */
    private static int bitrate;
    /**
     * Written only by _getVideoInfo, and read by the path-only compress and by compressExpectSize;
     * both throw NullPointerException if it was never set.
     */
    private static VideoInformation vInfor;


    /**
     * True only when auto-play is on and either the Wi-Fi preference is set with Wi-Fi connected,
     * or the 3G preference is set with a mobile connection.
     */
    public static boolean autoPlay() {
        return GVSSharedPreference.isAutoPlay() && ((GVSSharedPreference.isWifiAutoPlay() && GVSNetworkManager.isWifiConnected(GVSApplication.getInstance())) ||
                (GVSSharedPreference.is3GAutoPlay() && GVSNetworkManager.isMobileConnected(GVSApplication.getInstance())));
    }
    public static boolean autoPlayInVideoMain() {
        return GVSNetworkManager.isWifiConnected(GVSApplication.getInstance());
    }
    public static boolean autoUpload() {
        // Uploads are allowed unless the Wi-Fi-only setting is on and Wi-Fi is down.
        return !GVSSharedPreference.isWifiUploadVideo() || GVSNetworkManager.isWifiConnected(GVSApplication.getInstance());
    }

    /**
     * Reads vInfor, so _getVideoInfo must have succeeded for the same source first. It returns
     * true only when the native call returns 0; the native status is only logged when the call throws.
     */
    public static boolean compress(String source, String output, int maxVideoBitRate, int maxVideoResolutionWidthLimit, int limitAspectWidth) {
        GVSLogger.i(TAG, "compress width: " + vInfor.width);
        // Caps the bitrate at the maximum: a source at 4096 with a max of 1500 gives 1500, and one
        // at 800 stays 800.
        if(vInfor.bitrate > maxVideoBitRate) {
            bitrate = maxVideoBitRate;
        } else {
            bitrate = vInfor.bitrate;
        }

        // Narrow or unknown-width sources go through the first branch. Otherwise the limits are
        // passed straight through as width and height.
        if((vInfor.width == 0) || (vInfor.width < maxVideoResolutionWidthLimit) || (vInfor.height < limitAspectWidth)) {
            // Integer division: limits 1280 and 720 give 1, so limitAspectWidth must not be 0 here
            // or an ArithmeticException is thrown.
            int aspect = maxVideoResolutionWidthLimit/limitAspectWidth;
            GVSLogger.e(TAG, "compress:" + source + ", " + output + ", " + bitrate + ", " + aspect);
            System.gc();
            int returnStatus = 0 ;
            try {
                returnStatus = NativeVideoHelper.naCompress(source, output, bitrate, aspect, -1);
                Log.i(TAG, "Finished native call");
            } catch (Exception e) {
                GVSLogger.e(TAG, ""+returnStatus);
                returnStatus = -1;
            }
            System.gc();
            if (returnStatus != 0) {
                return false;
            }
        } else {
            System.gc();
            int returnStatus  = 0;
            try {
                returnStatus = NativeVideoHelper.naCompress(source, output, bitrate, maxVideoResolutionWidthLimit, limitAspectWidth);
                Log.i(TAG, "Finished native call");
            } catch (Exception e) {
                GVSLogger.e(TAG, "ffmpeg error ,return status of main():" + returnStatus);
                returnStatus = -1;
            }
            System.gc();
            if (returnStatus != 0) {
                return false;
            }

        }

        return true;

    }

    /**
     * Returns null when the native call throws an Exception; the time argument is passed to the
     * native code unchanged.
     */
    public static Bitmap getFrame(String fileName, int time) {
        System.gc();
        Bitmap mBitmap = null;
        try {
            mBitmap = NativeVideoHelper.naGetFrame(fileName, time);
            Log.i(TAG, "Finished native call");
        } catch (Exception e) {
            GVSLogger.e(TAG, "ffmpeg error");
        }
        System.gc();
        return mBitmap;
    }


    /**
     * Looks up the file by its DATA path and fills the shared vInfor only when exactly one row
     * matches; otherwise it returns null and vInfor keeps its earlier value.
     */
    public static VideoInformation _getVideoInfo(Context ctxt, String source) {
        VideoInformation information = null;
        String[] proj = {MediaStore.Video.Media.DURATION,
                MediaStore.Video.Media.WIDTH, MediaStore.Video.Media.HEIGHT,
                MediaStore.Video.Media.SIZE};

        // Do the query.
        Cursor cursor = ctxt.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                proj, MediaStore.Video.Media.DATA + "=?",
                new String[]{source}, null);
        try {
        cursor.moveToFirst();
        if (cursor.getCount() == 1) {
            vInfor = new VideoInformation();
            // duration and _size are parsed with no null check, so a row missing either one throws
            // NumberFormatException. width and height stay 0 when their columns are null.
            String sduration = cursor.getString(cursor.getColumnIndex("duration"));
            vInfor.duration = Integer.parseInt(sduration);
            GVSLogger.i(TAG, "path:" + source);
            GVSLogger.i(TAG, "duration:" + sduration);
            String swidth = cursor.getString(cursor.getColumnIndex("width"));
            if(swidth != null) {
                vInfor.width = Integer.parseInt(swidth);
            }
            GVSLogger.i(TAG, "vinfor.width:" + vInfor.width);
            String sheight = cursor.getString(cursor.getColumnIndex("height"));
            GVSLogger.i(TAG, "height:" + sheight);
            if(sheight != null) {
                vInfor.height = Integer.parseInt(sheight);
            }

            String ssize = cursor.getString(cursor.getColumnIndex("_size"));
            vInfor.size = Long.parseLong(ssize);
            cursor.close();
            // Gives kbit/s on a 1024 base from bytes and milliseconds, with the seconds truncated
            // and at least 1.
            // 10,485,760 bytes over 20,500 ms: 10,485,760 / 20 * 8 / 1024 = 4096.
            vInfor.bitrate = (int) ((vInfor.size / Math.max(vInfor
                    .duration / 1000, 1)) * 8 / 1024);
            information = vInfor;
        }
        } finally {
            cursor.close();
        }
        return information;
    }

    /**
     * Last file length seen; it is kept on the singleton across calls and is never reset, so it
     * reflects the most recent poll of any file.
     */
    private long currentFileSize = 0;

    // Returns the percentage written, -1 if interrupted, -2 if the file is missing, -3 if already complete.
    public int progress(String path, long expectSize) {
        int result = 0;
        // An expectSize of 0 returns -3 at once without sleeping, because currentFileSize starts
        // at 0.
        if (currentFileSize >= expectSize) {
            result = -3;
        } else {
            result = -1;
            try {
                // Each call blocks the calling thread for three seconds, so it must not run on the
                // main thread.
                Thread.sleep(3000);
                File artFile = new File(path);
                if (artFile.exists()) {
                    currentFileSize = artFile.length();
                    // 2,500,000 bytes of an expected 10,000,000 gives 25; sizes past the target
                    // are clamped to 100.
                    double value = (double) currentFileSize / (double) expectSize;
                    result = (int) (value * 100);
                    if (result > 100) {
                        result = 100;
                    }
                } else {
                    result = -2;
                }
            } catch (InterruptedException e) {
            }
        }
        return result;
    }

    public static long compressExpectSize() {
        // When no bitrate has been chosen yet, the method waits 100 ms once and then computes with
        // whatever value bitrate holds.
        if(0 == bitrate){
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                GVSExceptionHandler.handleException(e);
            }
        }

        // Uses vInfor.duration in milliseconds, so it pairs with _getVideoInfo. The math is int
        // until the assignment: 4096 * 1024 / 8 = 524,288, times 20 s = 10,485,760.
        long ret = bitrate * 1024 / 8 * (vInfor.duration / 1000);
        GVSLogger.i(TAG, "CompressExpectSize:"+ret);
        return ret;
    }

    public static void notifyVideoPlay(int videoId) {
        Bundle bundle = new Bundle();
        // The video id is stored under the key VideoView, and subscribers to VIDEO_PLAY read it
        // from there.
        bundle.putInt(VideoView.class.getSimpleName(), videoId);
        GVSEventBusManager.getEventBus().post(new GVSOtherEvent(GVSOtherEvent.GVSOtherEventType.VIDEO_PLAY, bundle));
    }

    /**
     * Keeps the order of feedsList; a null list throws NullPointerException.
     */
    public static ArrayList<Integer> getVideoIdList(List<GVSVideo> feedsList) {
        ArrayList<Integer> result = new ArrayList<>();
        for (GVSVideo vf : feedsList) {
            result.add(Integer.valueOf(vf.getVideoId()));
        }
        return result;
    }

    public static long trimExpectSize() {
        return 1;
    }

    public static Bitmap _getThumb(String path) {
        return ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.MINI_KIND);
    }

    /**
     * setDataSource is given the path directly, and the retriever is released in finally even if
     * that call or the frame grab throws.
     */
    public static Bitmap getThumb(String path) {
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        try {
            mediaMetadataRetriever.setDataSource(path);
            return mediaMetadataRetriever.getFrameAtTime();
        } finally {
            releaseRetriever(mediaMetadataRetriever);
        }
    }

    /**
     * Swallows exceptions from release so they cannot replace the frame or metadata being
     * returned.
     */
    private static void releaseRetriever(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception e) {
            GVSLogger.e(TAG, "retriever release error");
        }
    }

    public static VideoInformation getVideoInfo(String path) {
        VideoInformation vif = new VideoInformation();
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        try {
            mediaMetadataRetriever.setDataSource(path);
            // The millisecond duration is truncated to whole seconds here, so a 59,900 ms clip
            // reports 59.
            vif.duration =  Integer.parseInt(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))/1000;
            vif.width = Integer.parseInt(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            vif.height = Integer.parseInt(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
        } finally {
            releaseRetriever(mediaMetadataRetriever);
        }
        // Converts file size times 8 per second into thousands: 5,000,000 over 10 s gives
        // 4,000,000, then 4000. The int cast happens before the integer division by 1000.
        vif.bitrate = (int) (8.0f * GVSUtils.getFileSize(path) / vif.duration) / 1000;
        return vif;
    }

    /**
     * At most one task is tracked; starting a new trim or compress cancels the previous one with
     * interruption.
     */
    public VideoEditTask mTask;

    /**
     * Runs one native trim or compress off the main thread and reports to the listener on the main
     * thread.
     */
    private class VideoEditTask extends AsyncTask<Bundle, Void, Boolean> {
        private OnVideoEditListener mListener;

        public VideoEditTask() {
            this(null);
        }

        public VideoEditTask(OnVideoEditListener listener) {
            this.mListener = listener;
        }

        public void setListener(OnVideoEditListener listener) {
            mListener = listener;
        }

        @Override
        protected Boolean doInBackground(Bundle... bundles) {
            boolean result = false;
            Bundle bundle = bundles[0];
            // The edit type comes from the bundle under the simple name of VideoEditType. Any type
            // other than TRIM or COMPRESS leaves result false, so the listener gets onError.
            VideoEditType type = (VideoEditType) bundle.getSerializable(VideoEditType.class.getSimpleName());
            switch (type) {
                case TRIM:
                    result = NativeVideoHelper.naTrim(bundle.getString(ARG_IN),
                            bundle.getString(ARG_OUT),
                            bundle.getInt(ARG_START_TIME),
                            bundle.getInt(ARG_DURATION)
                    ) == 0;
                    break;
                case COMPRESS:
                    result = NativeVideoHelper.naCompress(bundle.getString(ARG_IN),
                            bundle.getString(ARG_OUT),
                            bundle.getInt(ARG_BITRATE),
                            bundle.getInt(ARG_WIDTH),
                            bundle.getInt(ARG_HEIGHT)
                    ) == 0;
                    break;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            if (mListener != null) {
                if (aBoolean) {
                    mListener.onComplete();
                } else {
                    mListener.onError();
                }
            }
        }
    }

    public long trimWithAsyncTask(Context context, String source, String output,
                               int startTimeSecs, int endTimeSecs, OnVideoEditListener mListener) {
        GVSLogger.i(TAG, "trim");
        VideoInformation vif = getVideoInfo(source);
        if (startTimeSecs < 0)
            startTimeSecs = 0;
        // The start is clamped to 0 first, then the length is capped at what remains of the clip:
        // for a 30 s clip with start 10 and end 50, the duration is 40, capped to 20.
        int duration = endTimeSecs - startTimeSecs;
        if(duration > vif.duration - startTimeSecs)
            duration = vif.duration - startTimeSecs;

        Bundle bundle = new Bundle();
        bundle.putSerializable(VideoEditType.class.getSimpleName(), VideoEditType.TRIM);
        bundle.putString(ARG_IN, source);
        bundle.putString(ARG_OUT, output);
        bundle.putInt(ARG_START_TIME, startTimeSecs);
        bundle.putInt(ARG_DURATION, duration);
        if (mTask != null) {
            mTask.cancel(true);
        }
        mTask = new VideoEditTask(mListener);
        mTask.execute(bundle);
        GVSLogger.w(TAG, "trim: bitrate=" + bitrate + ", duration=" + duration);
        // The long cast comes before the multiplication, so it cannot overflow int: bitrate 4000
        // for 20 s gives 4000 * 1000 * 20 / 8 = 10,000,000.
        return (long) vif.bitrate * 1000 * duration / 8;
    }

    public long compressWithAsyncTask(Context context, String source, String output, int maxVideoBitRate, int maxVideoResolutionWidthLimit, int maxVideoResolutionheightLimit, OnVideoEditListener mListener) {
        GVSLogger.i(TAG, "compress");
        VideoInformation vif = getVideoInfo(source);
        if (vif.bitrate > maxVideoBitRate) {
            bitrate = maxVideoBitRate;
        } else {
            bitrate = vif.bitrate;
        }
        // Each limit is first capped at the source size, and the smaller scale factor is applied
        // to both sides to keep the aspect ratio. For 1920x1080 with limits 1280 and 1280, the
        // limits become 1280 and 1080 and the ratio is min(0.667, 1.0), giving 1280x720.
        maxVideoResolutionWidthLimit = Math.min(vif.width, maxVideoResolutionWidthLimit);
        maxVideoResolutionheightLimit = Math.min(vif.height, maxVideoResolutionheightLimit);
        float ratio = Math.min(1.0f * maxVideoResolutionWidthLimit / vif.width, 1.0f * maxVideoResolutionheightLimit / vif.height);
        maxVideoResolutionWidthLimit = (int) (vif.width * ratio);
        maxVideoResolutionheightLimit = (int) (vif.height * ratio);

        Bundle bundle = new Bundle();
        bundle.putSerializable(VideoEditType.class.getSimpleName(), VideoEditType.COMPRESS);
        bundle.putString(ARG_IN, source);
        bundle.putString(ARG_OUT, output);
        bundle.putInt(ARG_BITRATE, bitrate);
        bundle.putInt(ARG_WIDTH, maxVideoResolutionWidthLimit);
        bundle.putInt(ARG_HEIGHT, maxVideoResolutionheightLimit);
        if (mTask != null) {
            mTask.cancel(true);
        }
        mTask = new VideoEditTask(mListener);
        mTask.execute(bundle);
        GVSLogger.e(TAG, "compress:" + bitrate + ", duration=" + vif.duration);
        // Adds 34 to the bitrate before estimating: 1000 kbit/s over 60 s gives 1034 * 1000 * 60 /
        // 8 = 7,755,000.
        return (long) (bitrate + 34) * 1000 * vif.duration / 8;
    }

    /**
     * Only requests the cancel and logs whether it was accepted; the listener is not told.
     */
    public void cancelVideoEditTask() {
        if (mTask != null)
            GVSLogger.e(TAG, "onCancel:" + mTask.cancel(true));
    }

    /**
     * Same duration rules as trimWithAsyncTask, but runs in GVSVideoTrimService and reports
     * through MyHandler.
     */
    public static long trim(Context context, String source, String output,
                            int startTimeSecs, int endTimeSecs, OnVideoEditListener mListener) {
        GVSLogger.i(TAG, "trim");
        VideoInformation vif = getVideoInfo(source);
        if (startTimeSecs < 0)
            startTimeSecs = 0;
        int duration = endTimeSecs - startTimeSecs;
        if(duration > vif.duration - startTimeSecs)
            duration = vif.duration - startTimeSecs;
        MyHandler handler = new MyHandler(context, mListener);
        Intent intent = new Intent(context, GVSVideoTrimService.class);
        // Any running trim service is stopped before the new intent is started.
        context.stopService(intent);
        intent.putExtra("arg_messenger", new Messenger(handler));
        // The type is keyed by the service's own VideoEditType enum, not the one in this class.
        intent.putExtra(GVSVideoEditService.VideoEditType.class.getSimpleName(), GVSVideoEditService.VideoEditType.TRIM);
        intent.putExtra(ARG_IN, source);
        intent.putExtra(ARG_OUT, output);
        intent.putExtra(ARG_START_TIME,
                startTimeSecs);
        intent.putExtra(ARG_DURATION, duration);
        context.startService(intent);
        GVSLogger.w(TAG, "trim: bitrate=" + bitrate + ", duration=" + duration);
        return (long) vif.bitrate * 1000 * duration / 8;
    }

    public static long compress(Context context, String source, String output, int maxVideoBitRate, int maxVideoResolutionWidthLimit, int maxVideoResolutionheightLimit, OnVideoEditListener mListener) {
        GVSLogger.i(TAG, "compress");
        VideoInformation vif = getVideoInfo(source);
        if (vif.bitrate > maxVideoBitRate) {
            bitrate = maxVideoBitRate;
        } else {
            bitrate = vif.bitrate;
        }
        maxVideoResolutionWidthLimit = Math.min(vif.width, maxVideoResolutionWidthLimit);
        maxVideoResolutionheightLimit = Math.min(vif.height, maxVideoResolutionheightLimit);
        float ratio = Math.min(maxVideoResolutionWidthLimit * 1.0f / vif.width, maxVideoResolutionheightLimit * 1.0f / vif.height);
        maxVideoResolutionWidthLimit = (int) (vif.width * ratio);
        maxVideoResolutionheightLimit = (int) (vif.height * ratio);
        MyHandler handler = new MyHandler(context, mListener);
        Intent intent = new Intent(context, GVSVideoCompressService.class);
        intent.putExtra("arg_messenger", new Messenger(handler));
        intent.putExtra(GVSVideoEditService.VideoEditType.class.getSimpleName(), GVSVideoEditService.VideoEditType.COMPRESS);
        intent.putExtra(ARG_IN, source);
        intent.putExtra(ARG_OUT, output);
        // The bitrate goes under the literal key arg_birate, not ARG_BITRATE, so the compress
        // services must read that key.
        intent.putExtra("arg_birate", bitrate);
        intent.putExtra(ARG_WIDTH, maxVideoResolutionWidthLimit);
        intent.putExtra(ARG_HEIGHT, maxVideoResolutionheightLimit);
        context.startService(intent);
        GVSLogger.e(TAG, "compress:" + bitrate + ", duration=" + vif.duration);
        // The estimate adds 130 here rather than the 34 used by the AsyncTask path: 1000 kbit/s
        // over 60 s gives 8,475,000.
        return (long) (bitrate + 130) * 1000 * vif.duration / 8;
    }

    /**
     * The duration is taken after startTimeSecs is clamped to 0.
     * Start -5 and end 20 give duration 20 from start 0, then the clip-length cap applies.
     */
    public static long compressTrim(Context context, String source, String output,
                                    int startTimeSecs, int endTimeSecs, int maxVideoBitRate, int maxVideoResolutionWidthLimit, int maxVideoResolutionheightLimit, OnVideoEditListener mListener) {
        GVSLogger.i(TAG, "compressTrim");
        VideoInformation vif = getVideoInfo(source);
        if (startTimeSecs < 0)
            startTimeSecs = 0;
        int duration = endTimeSecs - startTimeSecs;
        if(duration > vif.duration - startTimeSecs)
            duration = vif.duration - startTimeSecs;
        if (vif.bitrate > maxVideoBitRate) {
            bitrate = maxVideoBitRate;
        } else {
            bitrate = vif.bitrate;
        }
        maxVideoResolutionWidthLimit = Math.min(vif.width, maxVideoResolutionWidthLimit);
        maxVideoResolutionheightLimit = Math.min(vif.height, maxVideoResolutionheightLimit);
        float ratio = Math.min(1.0f * maxVideoResolutionWidthLimit / vif.width, 1.0f * maxVideoResolutionheightLimit / vif.height);
        maxVideoResolutionWidthLimit = (int) (vif.width * ratio);
        maxVideoResolutionheightLimit = (int) (vif.height * ratio);
        MyHandler handler = new MyHandler(context, mListener);
        // Combines the trim clamping with the compress scaling and sends both sets of extras to
        // GVSVideoEditService with COMPRESS_TRIM.
        Intent intent = new Intent(context, GVSVideoEditService.class);
        intent.putExtra("arg_messenger", new Messenger(handler));
        intent.putExtra(GVSVideoEditService.VideoEditType.class.getSimpleName(), GVSVideoEditService.VideoEditType.COMPRESS_TRIM);
        intent.putExtra(ARG_IN, source);
        intent.putExtra(ARG_OUT, output);
        intent.putExtra(ARG_START_TIME,
                startTimeSecs);
        intent.putExtra(ARG_DURATION, duration);
        intent.putExtra("arg_birate", bitrate);
        intent.putExtra(ARG_WIDTH, maxVideoResolutionWidthLimit);
        intent.putExtra(ARG_HEIGHT, maxVideoResolutionheightLimit);
        context.startService(intent);
        // The estimate uses the trimmed duration rather than the full clip length.
        return (long) (bitrate + 130) * 1000 * duration / 8;
    }
}
