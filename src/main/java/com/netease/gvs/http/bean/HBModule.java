package com.netease.gvs.http.bean;

import java.util.List;

/**
 * Gson bean of a named group of videos: {"id", "name", "videos": [...]}.
 */
public class HBModule {
    private int id;
    private String name;
    private List<HBVideo> videos;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public List<HBVideo> getVideos() {
        return videos;
    }
}
