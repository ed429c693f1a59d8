package com.netease.gvs.http.bean;

import com.google.gson.annotations.SerializedName;

/**
 * Gson bean of one entry of "notifications[]". type is "comment" (title and comment are set) or
 * "follow" (follow is set).
 */
public class HBNotification {
    /** The server may send a number or a string; both read as text. */
    private String id;
    private String type;
    private String title;
    private HBComment comment;
    private HBFollow follow;

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public HBComment getComment() {
        return comment;
    }

    public HBFollow getFollow() {
        return follow;
    }

    /**
     * The user who started following: {"userId", "nickname", "avatarUrl", "ts"}.
     */
    public static class HBFollow {
        private int userId;
        private String nickname;
        private String avatarUrl;
        @SerializedName(value = "ts", alternate = {"timeStamp"})
        private long timeStamp;

        public int getUserId() {
            return userId;
        }

        public String getNickName() {
            return nickname;
        }

        public String getAvatarUrl() {
            return avatarUrl;
        }

        public long getTimeStamp() {
            return timeStamp;
        }
    }
}
