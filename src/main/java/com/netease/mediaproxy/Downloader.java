/*
 * Shared download manager that runs DownloadTasks on a pool of five threads and keeps each task
 * and its Future, keyed by id, in two SparseArrays. It registers itself as every task's listener:
 * when a task reports, the id is removed from both maps and the call is passed on to the caller's
 * listener. The public methods and removeTask are synchronized on the instance, so map changes
 * from callers and from worker threads do not interleave.
 */
package com.netease.mediaproxy;

import android.util.SparseArray;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class Downloader implements DownloadTask.DownLoadTaskListener{
    private static final String TAG = Downloader.class.getSimpleName();

    private static Downloader mDownloader;

    private static final int MAX_THREAD = 5;

    private ExecutorService mExecutor;

    private DownloadTask.DownLoadTaskListener mDownLoadTaskListener;

    private SparseArray<Future> futureList = new SparseArray<>();
    private SparseArray<DownloadTask> taskList = new SparseArray<>();

    /**
     * Built on the first call, then the same instance is returned each time.
     */
    public static Downloader getInstance() {
        if(mDownloader == null) {
            mDownloader = new Downloader();
        }
        return mDownloader;
    }

    private Downloader() {
        mExecutor = Executors.newFixedThreadPool(MAX_THREAD);
    }

    /**
     * 开始下载
     */
    public synchronized void download(int id,String url,String savePath,int targetSize,DownloadTask.DownLoadTaskListener downLoadTaskListener) {

        // An id that is still tracked is ignored; once its task has reported, the same id can
        // start again and resume from the file.
        if(taskList.get(id) != null) {
            return;
        }

        // Only one listener is kept; each call replaces it, so callbacks for every running task go
        // to the listener passed last.
        this.mDownLoadTaskListener = downLoadTaskListener;
        DownloadTask task = new DownloadTask(id,url,savePath,targetSize, this);

        taskList.put(id, task);
        futureList.put(id, mExecutor.submit(task));// 在线程池中执行
    }

    public synchronized void cancelDownload(int id) {
        if (taskList.get(id) != null) {
            taskList.get(id).stopTask();
            // cancel(false) never interrupts a running thread; it returns true for a queued or
            // running task, which is then removed here, and a running task still reports
            // onInterrupt later, where the second removal finds nothing.
            if (futureList.get(id).cancel(false)) {
                removeTask(id);
            }
        }
    }

    /**
     * 取消下载
     */
    public synchronized void cancelDownloadWithWhiteList(List<Integer> whiteList) {
        // 倒序遍历,取消时移除任务不会跳过后续任务
        for(int i=taskList.size()-1;i>=0;i--) {

            // Each id in whiteList keeps running; every other tracked id is cancelled.
            int key = taskList.keyAt(i);
            boolean needRemove = true;

            for(int white : whiteList) {
                if(key == white) needRemove = false;
            }

            if(needRemove) {
                cancelDownload(key);
            }
        }
    }

    /**
     * 移除下载任务
     */
    private synchronized void removeTask(int id) {
        // The check makes repeated removal of the same id harmless.
        if (taskList.get(id) != null) {
            taskList.remove(id);
            futureList.remove(id);
        }
    }

    public synchronized int getTaskCount() {
        return taskList.size();
    }

    @Override
    public void onComplete(int id,long progress) {
        // Runs on the worker thread that ran the task; removeTask is synchronized, so this does
        // not race with download or cancel calls.
        removeTask(id);
        // The listener is set in download before any task is submitted, so it is never null when a
        // task reports.
        mDownLoadTaskListener.onComplete(id,progress);
    }

    @Override
    public void onInterrupt(int id, long progress) {
        removeTask(id);
        mDownLoadTaskListener.onInterrupt(id,progress);
    }
}
