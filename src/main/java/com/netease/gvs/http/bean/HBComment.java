package com.netease.gvs.http.bean;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Gson bean of a comment ("comment", "comments[]", a notification's "comment"). Inside a
 * notification it also carries the previews of the commented video.
 */
public class HBComment {
    private int id;
    private int videoId;
    @SerializedName(value = "ts", alternate = {"publishTime"})
    private long publishTime;
    private String content;
    private String image;
    private HBUser user;
    private HBUser refCommentUser;
    private List<HBVideo.HBPreview> previews;

    public int getId() {
        return id;
    }

    public int getVideoId() {
        return videoId;
    }

    public long getPublishTime() {
        return publishTime;
    }

    public String getContent() {
        return content;
    }

    public String getImage() {
        return image;
    }

    public HBUser getUser() {
        return user;
    }

    public HBUser getRefCommentUser() {
        return refCommentUser;
    }

    public List<HBVideo.HBPreview> getPreviews() {
        return previews;
    }
}
