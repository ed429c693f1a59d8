/*
 * Holds one video record as Gson fills it, with its nested preview frames and refusal reasons. The
 * getters return the fields unchanged, so absent keys read back as 0, false or null. Two fields
 * accept either of two JSON key names through SerializedName alternates.
 */
package com.netease.gvs.http.bean;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Gson bean of a video ("video", "videos[]"). previews, user and game are always sent by the
 * server; statusReason may be absent.
 */
public class HBVideo {
    private int id;
    private String title;
    private String description;
    /**
     * Gson fills this from the key "ts", or from "publishTime" when the server sends that name
     * instead.
     */
    @SerializedName(value = "ts", alternate = {"publishTime"})
    private long publishTime;
    private int status;
    /**
     * Stays null when the key is absent, so a caller must check it before iterating.
     */
    private List<HBStatusReason> statusReason;
    private String url;
    private int likeCount;
    private int commentCount;
    private int playCount;
    private List<HBPreview> previews;
    /** seconds */
    @SerializedName(value = "duration", alternate = {"length"})
    private long length;
    private int width;
    private int height;
    /**
     * Read from the JSON keys "isLike" and "isFavorite", which are the field names as they stand.
     */
    private boolean isLike;
    private boolean isFavorite;
    private HBUser user;
    private HBGame game;

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public long getPublishTime() {
        return publishTime;
    }

    public int getStatus() {
        return status;
    }

    public List<HBStatusReason> getStatusReason() {
        return statusReason;
    }

    public String getUrl() {
        return url;
    }

    public int getLikeCount() {
        return likeCount;
    }

    public int getCommentCount() {
        return commentCount;
    }

    public int getPlayCount() {
        return playCount;
    }

    public List<HBPreview> getPreviews() {
        return previews;
    }

    /**
     * Taken from the JSON key "duration", or from "length" when that is the name the server sends.
     */
    public long getLength() {
        return length;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public boolean isLike() {
        return isLike;
    }

    public boolean isFavorite() {
        return isFavorite;
    }

    public HBUser getUser() {
        return user;
    }

    public HBGame getGame() {
        return game;
    }

    /**
     * One preview frame: {"imageUrl": ..., "offset": ...}.
     */
    public static class HBPreview {
        /**
         * Only the image URL of each frame is kept, and Gson ignores any other key in the frame's
         * object.
         */
        private String imageUrl;

        public String getImageUrl() {
            return imageUrl;
        }
    }

    /**
     * Why a video was refused: {"id": reason id, "note": free text or null}.
     */
    public static class HBStatusReason {
        private int id;
        private String note;

        public int getId() {
            return id;
        }

        public String getNote() {
            return note;
        }

        @Override
        public String toString() {
            // A null note prints as the text "null", because string concatenation writes it that
            // way.
            return "HBStatusReason=[id:" + id + ", note:" + note + "]";
        }
    }
}
