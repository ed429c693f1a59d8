/*
 * Runs a one-at-a-time queue that compresses local videos and uploads them in parts, keeping each
 * task in the database so it survives restarts. uploadNext picks the first NOT_STARTED or PENDING
 * task, and startTask moves it through COMPRESSING, PENDING and UPLOADING. Server replies come
 * back as main-thread events, and the handlers move the shared mFileParter one part at a time,
 * then send the MD5 list to complete. mCurrentTask is the only task in flight, and setting it to
 * null lets uploadNext start another. mStop blocks new starts until startUpload is called.
 */
package com.netease.gvs.util;

import android.os.Bundle;

import com.netease.gvs.app.GVSApplication;
import com.netease.gvs.app.GVSConfig;
import com.netease.gvs.app.GVSEventBusManager;
import com.netease.gvs.data.GVSDataBaseManager;
import com.netease.gvs.data.GVSDataCache;
import com.netease.gvs.data.GVSFileParter;
import com.netease.gvs.entity.GVSVideo;
import com.netease.gvs.entity.GVSVideoUploadTask;
import com.netease.gvs.entity.GVSVideoUploadTask.UploadState;
import com.netease.gvs.event.GVSEvent.GVSEventStatus;
import com.netease.gvs.event.GVSHttpFailedEvent;
import com.netease.gvs.event.GVSOtherEvent;
import com.netease.gvs.event.GVSOtherEvent.GVSOtherEventType;
import com.netease.gvs.event.GVSSystemEvent;
import com.netease.gvs.http.GVSFileHttp;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;

public class GVSVideoUploader
{
    private static final String TAG = GVSVideoUploader.class.getSimpleName();
    /**
     * Lazily created singleton; getInstance builds it on first call with no locking.
     */
    private static GVSVideoUploader mUploader;

    /**
     * Queue in order; uploadNext scans it from the front. getUploadTaskList hands out this same
     * list object.
     */
    List<GVSVideoUploadTask> uploadTaskList;

    /**
     * Task being compressed or uploaded, or null when idle; every event handler that touches it
     * checks for null first.
     */
    private GVSVideoUploadTask mCurrentTask;
    /**
     * Reader positioned at the next part of the current file; replaced each time startTask begins
     * or resumes an upload.
     */
    private GVSFileParter mFileParter;
    /**
     * Set by stopUploadAndClear and cleared by startUpload; while true, uploadNext starts nothing
     * and compression callbacks do not continue.
     */
    private boolean mStop;

    public static GVSVideoUploader getInstance()
    {
        if (mUploader == null)
        {
            mUploader = new GVSVideoUploader();
        }
        return mUploader;
    }

    /**
     * Registers for events, loads the saved tasks, reattaches each video from the cache, and drops
     * any task whose video is gone from both the list and the database. It does not start
     * uploading; startUpload must be called for that.
     */
    private GVSVideoUploader()
    {
        GVSEventBusManager.getEventBus().register(this);
        uploadTaskList = GVSDataBaseManager.getVideoUploadTask();
        Iterator<GVSVideoUploadTask> it = uploadTaskList.iterator();
        while (it.hasNext())
        {
            GVSVideoUploadTask task = it.next();
            task.setVideo(GVSDataCache.getInstance().getVideo(task.getVideoId()));
            //spontaneous video deleted
            if (task.getVideo() == null)
            {
                it.remove();
                GVSDataBaseManager.deleteVideoUploadTask(task);
            }
        }
        GVSLogger.e(TAG, "GVSVideoUploader:" + uploadTaskList);
    }

    /**
     * Resets states left over from an interrupted run: FAILED, UPLOADING and PENDING_BY_NETWORK
     * become PENDING so the upload resumes from the stored uploadId and MD5 list, and COMPRESSING
     * becomes NOT_STARTED so compression starts over. These resets are saved only when startTask
     * later runs on the task.
     */
    public void startUpload()
    {
        GVSLogger.e(TAG, "startUpload");
        mStop = false;
        Iterator<GVSVideoUploadTask> it = uploadTaskList.iterator();
        while (it.hasNext())
        {
            GVSVideoUploadTask task = it.next();
            GVSLogger.e(TAG, "task:" + task);
            // The video is looked up again on every call, so a task whose video has left the cache
            // since construction is also dropped here.
            task.setVideo(GVSDataCache.getInstance().getVideo(task.getVideoId()));
            //spontaneous video deleted
            if (task.getVideo() == null)
            {
                it.remove();
                GVSDataBaseManager.deleteVideoUploadTask(task);
            } else if (task.getUploadState() == UploadState.FAILED || task.getUploadState() == UploadState.UPLOADING || task.getUploadState() == UploadState.PENDING_BY_NETWORK)
            {
                task.setUploadState(UploadState.PENDING);
            }
            else if(task.getUploadState() == UploadState.COMPRESSING)
            {
                task.setUploadState(UploadState.NOT_STARTED);
            }
        }
        uploadNext();
    }

    /**
     * Static and touches only the database rows; the in-memory list of an existing instance keeps
     * its tasks.
     */
    public static void clearUploadTasks()
    {
        GVSDataBaseManager.clearVideoUploadTask();
    }

    /**
     * Saves the task before queuing it at the end; uploadNext starts it only if nothing else is in
     * flight. The added event is posted after that start attempt.
     */
    public void addUploadTask(GVSVideoUploadTask uploadTask)
    {
        GVSLogger.e(TAG, "addUploadTask:" + uploadTask);
        GVSDataBaseManager.updateVideoUploadTask(uploadTask);
        uploadTaskList.add(uploadTask);
        uploadNext();
        GVSEventBusManager.getEventBus().post(new GVSOtherEvent(GVSOtherEventType.VIDEO_UPLOAD_ADDED));
    }

    public List<GVSVideoUploadTask> getUploadTaskList()
    {
        return uploadTaskList;
    }

    /**
     * Does nothing when stopped, busy or empty. Otherwise it starts the first task in list order
     * that is NOT_STARTED or PENDING. FAILED and PENDING_BY_NETWORK tasks are skipped until
     * restartTask, startUpload or a connectivity change makes them PENDING again.
     */
    public void uploadNext()
    {
        GVSLogger.e(TAG, "uploadNext:" + mCurrentTask + ", " + uploadTaskList.size());
        if (!mStop && mCurrentTask == null && !uploadTaskList.isEmpty())
        {
            for (GVSVideoUploadTask task : uploadTaskList)
            {
                if (task.getUploadState() == UploadState.NOT_STARTED || task.getUploadState() == UploadState.PENDING)
                {
                    startTask(task);
                    return;
                }
            }
        }
    }

    /**
     * Advances one task by one step. NOT_STARTED or COMPRESSING starts compression. PENDING starts
     * or resumes the upload, or parks the task as PENDING_BY_NETWORK when autoUpload is false.
     * Other states are only saved and reported. The compression callbacks call back in here, with
     * PENDING after success or still COMPRESSING after an error.
     */
    private void startTask(GVSVideoUploadTask task)
    {
        GVSLogger.e(TAG, "startTask:" + task);
        // Set before any async work so that a uploadNext call made meanwhile cannot start a second
        // task.
        mCurrentTask = task;

        if (task.getUploadState() == UploadState.NOT_STARTED || task.getUploadState() == UploadState.COMPRESSING)
        {
            task.setUploadState(UploadState.COMPRESSING);
            //delete old output file
            GVSFileUtils.deleteFile(task.getCompressOutputPath());

            // The returned expected size drives getCompressProgress; the listener runs later,
            // after this method has returned.
            long expectSize = GVSVideoHelper.getInstance().compressWithAsyncTask(GVSApplication.getInstance(), task.getVideo().getLocalUrl(), task.getCompressOutputPath(), GVSConfig.MAX_BITRATE, GVSConfig.MAX_WIDTH, GVSConfig.MAX_HEIGHT, new GVSVideoHelper.OnVideoEditListener()
            {

                @Override
                public void onComplete()
                {
                    task.setUploadState(UploadState.PENDING);
                    // From here on the video's local URL points at the compressed output, so the
                    // upload reads that file; the database update records the new path.
                    task.getVideo().setLocalUrl(task.getCompressOutputPath());
                    GVSDataBaseManager.updateVideoUploadTask(task);//local url change
                    GVSLogger.e(TAG, "onComplete:"+mStop);
                    if(!mStop && !task.isCanceled())
                    {
                        startTask(task);
                    }
                }

                @Override
                public void onError()
                {
                    // The state stays COMPRESSING, so calling startTask again reruns compression;
                    // this repeats after every error until the uploader is stopped or the task is
                    // canceled.
                    if(!mStop && !task.isCanceled())
                    {
                        startTask(task);
                    }
                }
            });
            // Stored only after the call returns; until then getCompressProgress sees a size of
            // zero or less and reports 0.
            task.setExpectOutputSize(expectSize);
        } 
        else if (task.getUploadState() == UploadState.PENDING)
        {
            if (GVSVideoHelper.autoUpload())
            {
                // When autoUpload is false the task stays as mCurrentTask in PENDING_BY_NETWORK,
                // which blocks the queue until the CONNECTIVITY_CHANGE handler resumes it.
                task.setUploadState(UploadState.UPLOADING);

                if (task.getUploadId() == null || task.isTimeOut())
                {
                    // Fresh start when there is no uploadId yet or the task has timed out: the
                    // start time, MD5 list and uploadId are reset and initiate is sent. Its reply
                    // is handled under VIDEO_UPLOAD_INITIATE, which sends the first part.
                    mFileParter = new GVSFileParter(task.getVideo().getLocalUrl());
                    task.setUploadStartTime(GVSTimeHelper.now());
                    task.getMD5List().clear();
                    task.setUploadId(null);
                    GVSFileHttp.getInstance().initiate(task.getVideo(), getPageId());
                }
                else
                {
                    // Each stored MD5 stands for one finished part, so reading resumes after them.
                    // For example, 3 stored MD5s make the reader start at part 4; if that is past
                    // the end, the upload goes straight to complete.
                    mFileParter = new GVSFileParter(task.getVideo().getLocalUrl(), task.getMD5List().size() + 1);
                    if (!mFileParter.isEnd()) {
                        GVSFileHttp.getInstance().part(task.getUploadId(), task.getVideo().getVideoId(), mFileParter, getPageId());
                    }
                    else {
                        // MD5 of whole file is the first one of paramMD5, added once after the parts
                        if (task.getMD5List().size() == mFileParter.getTotalParts())
                        {
                            // The size check means the whole-file hash is added only once. With 5
                            // parts, a list of 5 gets it at index 0 and becomes 6, and a later
                            // resume with 6 skips this.
                            try (FileInputStream in = new FileInputStream(task.getVideo().getLocalUrl()))
                            {
                                task.getMD5List().add(0, GVSUtils.getMD5HexString(in));
                            } catch (IOException e)
                            {
                                // If the file can't be read, no whole-file hash is added, and
                                // complete is still sent below.
                                GVSExceptionHandler.handleException(e);
                            }
                        }
                        GVSFileHttp.getInstance().complete(task.getUploadId(), task.getVideo().getVideoId(), task.getMD5List(), getPageId());
                    }
                }
                task.setTotalParts(mFileParter.getTotalParts());
            }
            else
            {
                task.setUploadState(UploadState.PENDING_BY_NETWORK);
            }
            
        }
        // Every branch ends here, so each state change, including parking for network, is saved
        // and reported.
        saveTaskInDB(task);
        notifyUploadStateChange();
    }

    /**
     * The bundle carries the current task's id under the task class's simple name; mCurrentTask
     * must be non-null when this is called.
     */
    private void notifyUploadStateChange()
    {
        Bundle bundle = new Bundle();
        bundle.putInt(GVSVideoUploadTask.class.getSimpleName(), mCurrentTask.getId());
        GVSEventBusManager.getEventBus().post(new GVSOtherEvent(GVSOtherEventType.VIDEO_UPLOAD_PROGRESS_UPDATE, bundle));
    }

    /**
     * mCurrentTask is cleared before uploadNext so the next queued task can start; the completed
     * event is posted after that start attempt.
     */
    private void onTaskCompleted()
    {
        GVSDataBaseManager.deleteVideoUploadTask(mCurrentTask);
        uploadTaskList.remove(mCurrentTask);
        mCurrentTask = null;
        uploadNext();
        GVSEventBusManager.getEventBus().post(new GVSOtherEvent(GVSOtherEventType.VIDEO_UPLOAD_COMPLETED));
    }

    /**
     * Ratio of the output file's current size to the expected size, for example 30 MB written of
     * 60 MB expected gives 0.5. It is 0 when the file is missing or no positive expected size is
     * known.
     */
    public float getCompressProgress(GVSVideoUploadTask task)
    {
        float progress;
        File file = new File(task.getCompressOutputPath());
        if (file.exists() && task.getExpectOutputSize() > 0)
        {
            GVSLogger.d(TAG, "getCompressProgress:" + file.length() + "/" + task.getExpectOutputSize());
            progress =file.length() * 1.F / task.getExpectOutputSize();
            if (!(progress <= 1.F)) //progress must less than or equal 1 here
                progress = 1.F; //because the length of compress file will > expect value sometime
        } else
        {
            progress = 0.F;
        }
        return progress;
    }

    /**
     * The server abort is sent only for a positive video id, which the initiate reply sets; local
     * cancellation happens either way.
     */
    public void cancelTask(GVSVideoUploadTask uploadTask)
    {
        if(uploadTask.getVideoId() > 0)
        {
            GVSFileHttp.getInstance().abort(uploadTask.getUploadId(), uploadTask.getVideoId(), getPageId());
        }
        onTaskCanceled(uploadTask);
    }

    /**
     * Marking the task canceled stops its pending compression callbacks from continuing. The video
     * edit task is canceled even when this task is not current. mCurrentTask is cleared only if it
     * is this task, which lets uploadNext move on.
     */
    private void onTaskCanceled(GVSVideoUploadTask task)
    {
        GVSDataBaseManager.deleteVideoUploadTask(task);
        uploadTaskList.remove(task);
        task.setCanceled(true);
        GVSVideoHelper.getInstance().cancelVideoEditTask();
        if (mCurrentTask == task)
        {
            mCurrentTask = null;
        }
        uploadNext();
        GVSEventBusManager.getEventBus().post(new GVSOtherEvent(GVSOtherEventType.VIDEO_UPLOAD_CANCELED));
    }

    /**
     * Clears only memory: the tasks stay in the database, and replies that come later are ignored
     * because mCurrentTask is null.
     */
    public void stopUploadAndClear()
    {
        mStop = true;
        uploadTaskList.clear();
        mCurrentTask = null;
    }

    /**
     * Matches by id, not by reference; the task is saved as PENDING but starts only if the
     * uploader is idle when uploadNext runs.
     */
    public void restartTask(GVSVideoUploadTask uploadTask)
    {
        for (GVSVideoUploadTask task : uploadTaskList)
        {
            if (task.getId() == uploadTask.getId())
            {
                task.setUploadState(UploadState.PENDING);
                saveTaskInDB(task);
            }
        }
        uploadNext();
    }

    /**
     * Notifies before clearing mCurrentTask, because the notification reads its id. The FAILED
     * state is not saved here, and uploadNext skips the task.
     */
    private void onUploadError()
    {
        mCurrentTask.setUploadState(UploadState.FAILED);
        notifyUploadStateChange();
        mCurrentTask = null;
        uploadNext();
    }

    public int getNextTempVideoID()
    {


        for (int i = -1; i >= -1; i--)
        {
            boolean occupied = false;
            for (GVSVideoUploadTask task : uploadTaskList)
            {
                if (task.getId() == i)
                {
                    occupied = true;
                    break;
                }
            }
            if (!occupied)
                return i;
        }

        return -1;
    }

    private void saveTaskInDB(GVSVideoUploadTask task)
    {
        GVSDataBaseManager.updateVideoUploadTask(task);
    }

    /**
     * True as soon as one task is queued.
     */
    public boolean isTaskListFull()
    {
        return uploadTaskList.size() >= 1;
    }

    public boolean hasTask()
    {
        return !uploadTaskList.isEmpty();
    }

    /**
     * Fixed page id sent with every request; the event handlers act only on events carrying the
     * same id.
     */
    private int getPageId()
    {
        return 0;
    }

    /**
     * Handles successful (STORED) replies to this uploader's requests and ignores them while no
     * task is in flight.
     */
    public void onEventMainThread(GVSSystemEvent event)
    {
        GVSLogger.v(TAG, "onEvent: " + event);
        if (event.getEventStatus() == GVSEventStatus.STORED && getPageId() == event.getPageId() && mCurrentTask != null)
        {
            switch (event.getEventType())
            {
                // The server returns the uploadId and the real video id. A new video copies the
                // local fields, the cache entry under the old id is removed, and the task takes
                // the cached instance for the new id. The first part is then sent with the reader
                // that startTask created.
                case VIDEO_UPLOAD_INITIATE:
                    if (mCurrentTask.getUploadState() == UploadState.UPLOADING)
                    {
                        try
                        {
                            mCurrentTask.setUploadId(event.getJsonObject().getString("uploadId"));
                            GVSVideo video = new GVSVideo();
                            GVSVideo temp = mCurrentTask.getVideo();
                            video.setVideoId(event.getJsonObject().getInt("videoId"));
                            video.setLocalUrl(temp.getLocalUrl());
                            video.setLength(temp.getLength());
                            video.setGame(temp.getGame());
                            video.setTitle(temp.getTitle());

                            GVSDataCache.getInstance().deleteVideo(temp.getVideoId());
                            mCurrentTask.setVideo(GVSDataCache.getInstance().getVideo(video));
                            mCurrentTask.setVideoId(mCurrentTask.getVideo().getVideoId());
                            saveTaskInDB(mCurrentTask);

                        } catch (JSONException e)
                        {
                            GVSExceptionHandler.handleException(e);
                        }
                        // When the network no longer allows uploading, the task is parked. When
                        // stopped, or when the state has left UPLOADING, nothing is sent and the
                        // task stays current.
                        if (!mStop && GVSVideoHelper.autoUpload() && mCurrentTask.getUploadState() == UploadState.UPLOADING)
                        {
                            GVSFileHttp.getInstance().part(mCurrentTask.getUploadId(),
                                    mCurrentTask.getVideo().getVideoId(), mFileParter, getPageId());
                        } else if (!GVSVideoHelper.autoUpload())
                        {
                            mCurrentTask.setUploadState(UploadState.PENDING_BY_NETWORK);
                            notifyUploadStateChange();
                        }
                    }
                    break;

                case VIDEO_UPLOAD_PART:
                    if (!mStop && GVSVideoHelper.autoUpload() && mCurrentTask.getUploadState() == UploadState.UPLOADING)
                    {
                        // The reply to part holds what nosUpload needs to send the part's bytes.
                        GVSFileHttp.getInstance().nosUpload(event.getJsonObject(), mFileParter, getPageId());
                    } else if (!GVSVideoHelper.autoUpload())
                    {
                        mCurrentTask.setUploadState(UploadState.PENDING_BY_NETWORK);
                        notifyUploadStateChange();
                    }


                    break;
                case VIDEO_UPLOAD_PART_NOS:
                    // The MD5 is added before the stop and network checks, so the list always
                    // counts stored parts; the resume in startTask depends on this.
                    mCurrentTask.getMD5List().add(mFileParter.getMD5());
                    if (!mStop && GVSVideoHelper.autoUpload() && mCurrentTask.getUploadState() == UploadState.UPLOADING)
                    {
                        // Moves the shared reader to the next part; once it is past the end, the
                        // upload is completed instead.
                        mFileParter.nextPart();
                        if (!mFileParter.isEnd())
                        {
                            GVSFileHttp.getInstance().part(mCurrentTask.getUploadId(),
                                    mCurrentTask.getVideo().getVideoId(), mFileParter, getPageId());
                        } else
                        {
                            // complete
                            // MD5 of whole file is the first one of paramMD5
                            try (FileInputStream in = new FileInputStream(mCurrentTask.getVideo().getLocalUrl()))
                            {
                                mCurrentTask.getMD5List().add(0, GVSUtils.getMD5HexString(in));
                            } catch (IOException e)
                            {
                                GVSExceptionHandler.handleException(e);
                            }

                            GVSFileHttp.getInstance().complete(mCurrentTask.getUploadId(),
                                    mCurrentTask.getVideo().getVideoId(), mCurrentTask.getMD5List(), getPageId());
                        }
                    } else if (!GVSVideoHelper.autoUpload())
                    {
                        mCurrentTask.setUploadState(UploadState.PENDING_BY_NETWORK);
                        notifyUploadStateChange();
                    }
                    // Reports progress after every stored part, whether the upload continued or
                    // was parked.
                    notifyUploadStateChange();
                    break;
                case VIDEO_UPLOAD_COMPLETE:
                    onTaskCompleted();
                    break;

            }
        }
    }

    public void onEventMainThread(GVSOtherEvent event)
    {
        GVSLogger.v(TAG, "onEvent: " + event);
        switch (event.getEventType())
        {
            case CONNECTIVITY_CHANGE:
                // Resumes only the current task parked for network. startTask with PENDING
                // continues from the stored uploadId and MD5 list.
                if (GVSVideoHelper.autoUpload() && mCurrentTask != null && mCurrentTask.getUploadState() == UploadState.PENDING_BY_NETWORK)
                {
                    mCurrentTask.setUploadState(UploadState.PENDING);
                    startTask(mCurrentTask);
                }
                break;

        }
    }

    /**
     * Any failed upload step marks the current task FAILED and moves the queue on; it is tried
     * again only after restartTask or startUpload.
     */
    public void onEventMainThread(GVSHttpFailedEvent event)
    {
        GVSLogger.v(TAG, "onEvent: " + event + ", pageId:" + getPageId());
        if (event.getEventStatus() == GVSEventStatus.STORED && event.getPageId() == getPageId() && mCurrentTask != null)
        {
            switch (event.getEventType())
            {
                case VIDEO_UPLOAD_INITIATE:
                case VIDEO_UPLOAD_PART:
                case VIDEO_UPLOAD_PART_NOS:
                case VIDEO_UPLOAD_COMPLETE:
                    onUploadError();
                    break;

            }
        }
    }

}
