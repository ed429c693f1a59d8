package com.netease.mediaproxy;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * 视频预缓冲: 每个 id 的前 prebufferSize 字节下载到 bufferDir/<id>, 目录里最多保留 maxFiles 个文件.
 * The downloads run on Downloader's pool; the listener is called on the main thread.
 */
public class HttpGetProxy {
    private static final String TAG = HttpGetProxy.class.getSimpleName();

    private String mBufferDir;
    private int mPrebufferSize;
    private int mMaxFiles;
    private Downloader mDownloader;
    private Handler mHandler = new Handler(Looper.getMainLooper());

    public HttpGetProxy(String bufferDir, int prebufferSize, int maxFiles) {
        mBufferDir = bufferDir;
        mPrebufferSize = prebufferSize;
        mMaxFiles = maxFiles;
        mDownloader = Downloader.getInstance();
        new File(mBufferDir).mkdirs();
    }

    /**
     * Starts prebuffering url into the file of id (resuming a partial one). With prebuffer false
     * nothing is downloaded.
     */
    public void startDownload(int id, String url, boolean prebuffer, final DownloadTask.DownLoadTaskListener listener) {
        if (!prebuffer) {
            return;
        }
        String path = getBufferPath(id);
        trimBuffer(path);
        Log.i(TAG, "startDownload " + id + " -> " + path);
        mDownloader.download(id, url, path, mPrebufferSize, new DownloadTask.DownLoadTaskListener() {
            @Override
            public void onComplete(final int id, final long progress) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onComplete(id, progress);
                    }
                });
            }

            @Override
            public void onInterrupt(final int id, final long progress) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onInterrupt(id, progress);
                    }
                });
            }
        });
    }

    public void stopDownload(int id) {
        mDownloader.cancelDownload(id);
    }

    public void stopDownloadWithWhiteList(List<Integer> whiteList) {
        mDownloader.cancelDownloadWithWhiteList(whiteList);
    }

    public int getDownloadTaskCount() {
        return mDownloader.getTaskCount();
    }

    private String getBufferPath(int id) {
        return new File(mBufferDir, String.valueOf(id)).getAbsolutePath();
    }

    /**
     * Deletes the least recently written files until the new one fits within maxFiles. The file
     * about to be resumed is kept.
     */
    private void trimBuffer(String keepPath) {
        File[] files = new File(mBufferDir).listFiles();
        if (files == null) {
            return;
        }
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File lhs, File rhs) {
                return Long.compare(lhs.lastModified(), rhs.lastModified());
            }
        });
        int count = files.length;
        if (!new File(keepPath).exists()) {
            count++;
        }
        for (int i = 0; i < files.length && count > mMaxFiles; i++) {
            if (!files[i].getAbsolutePath().equals(keepPath) && files[i].delete()) {
                count--;
            }
        }
    }
}
