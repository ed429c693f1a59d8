/*
 * Holds a game as Gson fills it from the server's JSON. Each field is read only through its
 * getter, and a key missing from the JSON leaves its field at the Java default of 0, false or
 * null.
 */
package com.netease.gvs.http.bean;

import com.google.gson.annotations.SerializedName;

/**
 * Gson bean of a game ("game", "games[]", a video's "game"). gameCategory is the category name.
 */
public class HBGame {
    private int id;
    private String name;
    private String logoUrl;
    /**
     * Either JSON key, "gameCategory" or "category", fills this field, so both forms of a response
     * parse the same way.
     */
    @SerializedName(value = "gameCategory", alternate = {"category"})
    private String category;
    private String description;
    private String androidLink;
    private int videoCount;
    private int playerCount;
    private int followerCount;
    /**
     * This field is filled from the JSON key "isFollow" and stays false when the key is absent.
     */
    private boolean isFollow;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public String getCategory() {
        return category;
    }

    public String getDescription() {
        return description;
    }

    public String getAndroidLink() {
        return androidLink;
    }

    public int getVideoCount() {
        return videoCount;
    }

    public int getPlayerCount() {
        return playerCount;
    }

    public int getFollowerCount() {
        return followerCount;
    }

    public boolean isFollow() {
        return isFollow;
    }
}
