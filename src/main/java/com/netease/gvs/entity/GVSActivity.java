package com.netease.gvs.entity;

/**
 * A campaign (任务活动) as its web page shares itself: the id and page url, and the title,
 * description, Weibo text and image of the share.
 */
public class GVSActivity extends GVSBaseEntity {

    private String id;
    private String url;
    private String title;
    private String description;
    private String tweet;
    private String imageUrl;

    public GVSActivity(String id, String url, String title, String description, String tweet, String imageUrl) {
        this.id = id;
        this.url = url;
        this.title = title;
        this.description = description;
        this.tweet = tweet;
        this.imageUrl = imageUrl;
    }

    public String getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getTweet() {
        return tweet;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
