/*
 * Holds one user record as Gson fills it from the server's JSON. Each getter returns its field
 * unchanged, so a key the server leaves out reads back as 0, false or null.
 */
package com.netease.gvs.http.bean;

/**
 * Gson bean of a user as the server sends it ("user", "users[]", a video's or comment's "user").
 */
public class HBUser {
    private int id;
    private String nickname;
    private String description;
    private String avatarUrl;
    private int videoCount;
    private int followerCount;
    private int followingCount;
    /**
     * Gson matches this field to the JSON key "isFollowing" by its Java name, and isFollowing()
     * returns it.
     */
    private boolean isFollowing;
    private int status;

    public int getId() {
        return id;
    }

    public String getNickName() {
        return nickname;
    }

    public String getDescription() {
        return description;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public int getVideoCount() {
        return videoCount;
    }

    public int getFollowerCount() {
        return followerCount;
    }

    public int getFollowingCount() {
        return followingCount;
    }

    public boolean isFollowing() {
        return isFollowing;
    }

    public int getStatus() {
        return status;
    }
}
