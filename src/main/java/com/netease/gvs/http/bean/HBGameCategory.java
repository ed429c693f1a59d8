/*
 * Holds one game category as Gson parses it, with the JSON keys matching the field names. A
 * missing count reads as 0 and a missing string as null.
 */
package com.netease.gvs.http.bean;

/**
 * Gson bean of a game category ("categories[]").
 */
public class HBGameCategory {
    private int id;
    private String name;
    private String logoUrl;
    private int gameCount;
    private int videoCount;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public int getGameCount() {
        return gameCount;
    }

    public int getVideoCount() {
        return videoCount;
    }
}
