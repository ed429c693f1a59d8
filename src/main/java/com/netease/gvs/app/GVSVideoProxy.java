/*
 * Manages one lazily created HttpGetProxy that caches video data in a folder on external storage.
 * The download methods pass video ids and URLs to it and report any exception instead of throwing.
 * getVideosToLoad chooses which videos to prefetch around the one being played: it honours the
 * proxy's count of active tasks and skips videos that already have enough data buffered. Separate
 * helpers measure and empty the buffer folder.
 */
package com.netease.gvs.app;

import android.os.Environment;
import android.util.SparseArray;

import com.netease.gvs.entity.GVSVideo;
import com.netease.gvs.util.GVSExceptionHandler;
import com.netease.gvs.util.GVSLogger;
import com.netease.mediaproxy.DownloadTask;
import com.netease.mediaproxy.HttpGetProxy;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class GVSVideoProxy {

    private static final String TAG = GVSVideoProxy.class.getSimpleName();
    private static HttpGetProxy mProxy;

    /**
     * Passed to HttpGetProxy as its file limit; the trailing comment sets it by number of videos.
     */
    private static final int MAX_FILES = 50; // 缓冲数量 按视频数量设定
    /**
     * 3 * 1024 * 1024 = 3,145,728 bytes, both the proxy's prebuffer size and the point at which
     * getVideosToLoad stops choosing a video.
     */
    public static final int PREBUFFER_SIZE = 3 * 1024 * 1024; // 预缓冲视频大小
    public static final int MAX_DOWNLOAD_TASK = 1; // 同时下载视频数

    /**
     * Created on first use with the buffer folder, prebuffer size and file limit; every later call
     * returns the same proxy.
     */
    public static HttpGetProxy getProxy() {
        if (null == mProxy) {
            mProxy = new HttpGetProxy(getBufferDir(), PREBUFFER_SIZE, MAX_FILES);
        }
        return mProxy;
    }

    public static void startDownload(int id, String url, DownloadTask.DownLoadTaskListener downLoadTaskListener) {
        try {
            getProxy().startDownload(id, url, true, downLoadTaskListener);
        } catch (Exception e) {
            GVSExceptionHandler.handleException(e);
        }
    }

    public static void startDownload(GVSVideo video, DownloadTask.DownLoadTaskListener downLoadTaskListener) {
        startDownload(video.getVideoId(), video.getUrl(), downLoadTaskListener);
    }

    public static void startDownload(List<GVSVideo> videos, DownloadTask.DownLoadTaskListener downLoadTaskListener) {
        for (GVSVideo video : videos) {
            startDownload(video, downLoadTaskListener);
        }
    }

    public static void stopDownload(int id) {
        getProxy().stopDownload(id);
    }

    public static void stopDownloadWithWhiteList(List<Integer> list) {
        getProxy().stopDownloadWithWhiteList(list);
    }

    /**
     * Free slots = MAX_DOWNLOAD_TASK minus active tasks; with none free, the list comes back
     * empty. It walks outward, alternating after and before currentIndex and skipping currentIndex
     * itself. For currentIndex 5 in a list of 8: count = max(5, 3) = 5, order 6, 4, 7, 3, 8 (out
     * of range), 2, 9, 1, 10, 0. Each video with under PREBUFFER_SIZE bytes buffered is taken, an
     * id missing from bufferSize counting as 0, until the free slots are filled.
     */
    public static List<GVSVideo> getVideosToLoad(List<GVSVideo> videoList, SparseArray<Long> bufferSize, int currentIndex) {
        List<GVSVideo> videosToLoad = new ArrayList<GVSVideo>();
        int taskCount = MAX_DOWNLOAD_TASK - getProxy().getDownloadTaskCount();
        if (taskCount > 0) {
            int count = Math.max(currentIndex, videoList.size() - currentIndex);
            for (int i = 1, j = currentIndex; i <= 2 * count; i++) {
                if (j <= currentIndex) {
                    j = currentIndex + (i + 1) / 2;
                } else {
                    j = currentIndex - (i + 1) / 2;
                }
                if (j >= 0 && j < videoList.size()) {
                    GVSVideo video = videoList.get(j);
                    if (bufferSize.get(video.getVideoId(), 0L) < PREBUFFER_SIZE) {
                        videosToLoad.add(video);
                        if (videosToLoad.size() >= taskCount) break;
                    }
                }
            }
        }
        return videosToLoad;
    }

    /**
     * mkdirs returns false when the folder already exists, so isDirectory tells that case apart
     * from a real failure. The path is returned even when creating the folder fails.
     */
    private static String getBufferDir() {
        String cacheDir = Environment.getExternalStorageDirectory()
                .getAbsolutePath() + "/gvs/ProxyBuffer/files";
        File dir = new File(cacheDir);
        if (!dir.mkdirs() && !dir.isDirectory()) {
            GVSLogger.e(TAG, "Create Buffer Directory Error.");
        }
        return cacheDir;
    }

    /**
     * Adds up the lengths of the folder's direct entries only, without descending into subfolders;
     * no folder gives 0.
     */
    public static long getBufferSize() {
        long result = 0;
        File dir = new File(getBufferDir());
        if (dir.isDirectory()) {
            File[] files = dir.listFiles();
            for (File file : files) {
                result += file.length();
            }
        }
        return result;
    }

    /**
     * Deletes only the folder's direct entries and ignores each delete result.
     */
    public static void clearBuffer() {
        File dir = new File(getBufferDir());
        if (dir.isDirectory()) {
            File[] files = dir.listFiles();
            for (File file : files) {
                file.delete();
            }
        }
    }
}
