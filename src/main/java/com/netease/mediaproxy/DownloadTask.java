/*
 * Downloads one URL into a file on a worker thread and tells a listener how many bytes the file
 * holds at the end. The size already on disk is the resume point: the request asks for bytes from
 * that offset and the stream appends to the file. stopTask may be called from another thread
 * through the volatile mStop, which the loop checks between chunks; when run finishes, mStop picks
 * onInterrupt over onComplete. mStarted lets the download body run only once per object, while the
 * getters expose progress, error and success state.
 */
package com.netease.mediaproxy;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** 下载任务 */
public class DownloadTask implements Runnable {

    public interface DownLoadTaskListener {
        void onComplete(int id, long progress);
        void onInterrupt(int id, long progress);
    }

    private static final String TAG = DownloadTask.class.getSimpleName();

    private int mId;
    private String mUrl;
    private String mPath;
    private int mTargetSize;// 文件大小
    private long mDownloadSize;// 已下载大小
    private DownLoadTaskListener mListener;
    private boolean mDownloading = false;
    private volatile boolean mStop;// 外部控制
    private boolean mError;// 是否下载异常
    private boolean mStarted;


    public DownloadTask(int id,String url, String path, int targetSize,DownLoadTaskListener listener) {
        mId = id;
        mUrl = url;
        mPath = path;
        mListener = listener;

        // Resume offset: a 4096-byte file already on disk makes the request ask for "bytes=4096-"
        // and append to it.
        File file = new File(mPath);
        if(file.exists()) {
            mDownloadSize = file.length();
        } else {
            mDownloadSize = 0;
        }

        mTargetSize = targetSize;

        mStop = false;
        mDownloading = false;
        mStarted = false;
        mError = false;

    }

    @Override
    public void run() {
        // A second call to run skips the download but still notifies the listener with the current
        // size.
        if (!mStarted) {
            mDownloading = true;
            download();
            mStarted = true;
        }
        if (mListener != null) {
            // The choice rests on mStop alone; a failed download that was not stopped still goes
            // to onComplete with the bytes reached, so callers check isError or isDownloadSucceed.
            if (mStop) {
                mListener.onInterrupt(mId,mDownloadSize);
            } else {
                mListener.onComplete(mId,mDownloadSize);
            }
        }
    }

    public void stopTask() {
        mStop = true;
    }

    public boolean isDownloading() {
        return mDownloading;
    }

    public boolean isError() {
        return mError;
    }

    public long getDownloadedSize() {
        return mDownloadSize;
    }

    /**
     * 是否下载完成
     */
    public boolean isDownloadSucceed() {
        // Zero bytes never counts as success, even when the target is 0; with a target of 1000,
        // 1000 or more bytes returns true.
        if(mDownloadSize != 0 && mDownloadSize >= mTargetSize) {
            return true;
        } else {
            return false;
        }
    }

    private void download() {
        // A file that is already complete skips the network call entirely.
        if (isDownloadSucceed()) {
            Log.i(TAG, "...DownloadSucceed...");
            return;
        }

        InputStream inStream = null;
        FileOutputStream fileOutputStream =  null;
        // Checked before a connection opens, so a task stopped while queued makes no request.
        if(mStop) return;
        try {
            URL url = new URL(mUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            // Asks the server for the rest of the file, from the current byte count to the end.
            connection.setRequestProperty("RANGE", "bytes=" + mDownloadSize + "-");
            connection.setInstanceFollowRedirects(true);
            inStream = connection.getInputStream();

            // With nothing on disk the file is created or truncated; otherwise new bytes are
            // appended after the existing ones.
            if(mDownloadSize == 0) {
                fileOutputStream =  new FileOutputStream(mPath);
                Log.i(TAG, "download file:" + mPath);
            } else{
                fileOutputStream = new FileOutputStream(mPath, true);
                Log.i(TAG, "append exists file:" + mPath);
            }


            byte[] buffer = new byte[1024];
            int len;

            // A return inside try still runs the finally block, so the stream is closed and the
            // empty file is removed.
            if(mStop) return;
            // Stop and size are checked before each read, so stopping takes effect after the
            // current chunk; one chunk can pass the target, e.g. a target of 1500 can end at 2048
            // bytes.
            while (!mStop && mDownloadSize < mTargetSize && (len = inStream.read(buffer)) != -1) {
                fileOutputStream.write(buffer, 0, len);
                mDownloadSize += len;
            }
        } catch (Exception e) {
            // Any failure, including a bad URL or an HTTP error status, sets mError; bytes already
            // written stay counted.
            mError = true;
            Log.i(TAG, "download error:" + e.toString());
            Log.i(TAG, Utils.getExceptionMessage(e));
        } finally {

            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                }
            }

            if (inStream != null) {
                try {
                    inStream.close();
                } catch (IOException e) {
                }
            }
            // Cleared here so isDownloading is already false when run reports to the listener.
            mDownloading = false;

            // 删除长度为0的文件
            File file = new File(mPath);
            // Deleting an empty file makes the next task for this path start from 0 and create the
            // file afresh.
            if(file.exists() && file.length() == 0) {
                file.delete();
            }

            Log.i(TAG, "mDownloadSize:" + mDownloadSize + ",mTargetSize:" + mTargetSize);

        }
    }
}
