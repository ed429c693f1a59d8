/*
 * Persisted state of one video upload sent in parts, stored in the video_upload_task table: the
 * server upload id, the part total, one MD5 per uploaded part in order, the upload state and its
 * start time. The next part to send comes from how many hashes are recorded, so appending to the
 * list is what advances the task. The video object, the expected compressed size and the cancel
 * flag live only in memory; only the video id is stored.
 */
package com.netease.gvs.entity;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.netease.gvs.app.GVSConfig;
import com.netease.gvs.util.GVSTimeHelper;
import com.netease.gvs.util.GVSUtils;

import java.util.ArrayList;

/**
 * Publish task stored in cache
 */
@DatabaseTable(tableName = "video_upload_task")
public class GVSVideoUploadTask extends GVSBaseEntity {

    public GVSVideoUploadTask() {
        // ORMLite builds rows with this constructor; it leaves the hash list and state null until
        // they are filled from the columns.
        super();
    }

    public GVSVideoUploadTask(int id) {
        // Starts a fresh task with no hashes, so getUploadingPart returns 1, and with state
        // NOT_STARTED.
        super();
        this.id = id;
        this.MD5List = new ArrayList<String>();
        this.uploadState = UploadState.NOT_STARTED;
    }

    @DatabaseField(id = true)
    private int id;

    @DatabaseField
    private int videoId;
    /**
     * Not stored, so after a load only videoId is set and this stays null until setVideo is
     * called.
     */
    private GVSVideo video;

    @DatabaseField
    private String uploadId;

    @DatabaseField
    private int totalParts;

    /**
     * Serialized as one value; its size is the number of parts already uploaded.
     */
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private ArrayList<String> MD5List;

    @DatabaseField(dataType = DataType.ENUM_INTEGER)
    private UploadState uploadState;

    @DatabaseField
    private long uploadStartTime;

    /**
     * Not stored, like isCanceled below, so both reset when the task is loaded again.
     */
    private long expectOutputSize;

    private boolean isCanceled;

    /***
     * Part number the task will upload. One-based.
     */
    public int getUploadingPart() {
        // For example, three recorded hashes give part 4.
        return this.getMD5List().size() + 1;
    }

    /***
     * Whether uploading exceed 15min
     */
    public boolean isTimeOut() {
        // Compares the time since uploadStartTime with GVSConfig.UPLOAD_TIME_OUT, and reaching the
        // limit counts as timed out.
        return GVSTimeHelper.getTimeInterval2now(this.getUploadStartTime()) >= GVSConfig.UPLOAD_TIME_OUT;
    }

    public String getCompressOutputPath() {
        // Gives one file per task id, so id 7 gives a name ending in 7_compress.mp4.
        return GVSUtils.getFileDirs() + id + "_compress.mp4";
    }

    @Override
    public String toString() {
        return "GVSVideoUploadTask=[id:" + this.id +
                ", videoId:" + videoId +
                ", uploadId:" + uploadId +
                ", MD5List:" + MD5List +
                ", uploadState:" + uploadState +
                ", uploadStartTime:" + uploadStartTime +
                ", totalParts:" + totalParts +
                ", video:" + video +
                "]";
    }

    public int getId() {
        return this.id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getVideoId() {
        return videoId;
    }

    public void setVideoId(int videoId) {
        this.videoId = videoId;
    }

    public GVSVideo getVideo() {
        return video;
    }

    public void setVideo(GVSVideo video) {
        this.video = video;
    }

    public String getUploadId() {
        return uploadId;
    }

    public void setUploadId(String uploadId) {
        this.uploadId = uploadId;
    }

    public ArrayList<String> getMD5List() {
        return MD5List;
    }

    public void setMD5List(ArrayList<String> MD5List) {
        this.MD5List = MD5List;
    }

    public UploadState getUploadState() {
        return uploadState;
    }

    public void setUploadState(UploadState uploadState) {
        this.uploadState = uploadState;
    }

    public int getTotalParts() {
        return totalParts;
    }

    public void setTotalParts(int totalParts) {
        this.totalParts = totalParts;
    }

    public long getExpectOutputSize() {
        return expectOutputSize;
    }

    public void setExpectOutputSize(long expectOutputSize) {
        this.expectOutputSize = expectOutputSize;
    }

    public long getUploadStartTime() {
        return uploadStartTime;
    }

    public void setUploadStartTime(long uploadStartTime) {
        this.uploadStartTime = uploadStartTime;
    }

    public boolean isCanceled() {
        return isCanceled;
    }

    public void setCanceled(boolean isCanceled) {
        this.isCanceled = isCanceled;
    }

    /**
     * Stored by ordinal through ENUM_INTEGER, so a new state must go at the end for saved tasks to
     * keep their meaning.
     */
    public enum UploadState {
        NOT_STARTED, // 未开始上传
        COMPRESSING, // 压缩中
        UPLOADING, // 上传数据中
        PENDING, // 等待上传中
        PENDING_BY_NETWORK, // 等待上传数据中（比如请求api失败, 将等待全局网络状态变化）
        FAILED, // 上传失败
        ABORT, // 上传中止
        COMPLETE// 视频已上传

    }
}
