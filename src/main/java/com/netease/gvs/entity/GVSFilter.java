/*
 * Holds one game category used as a filter: its id, name, logo URL and its game and video counts,
 * plus a selection flag. The category constructor copies the values from an HBGameCategory bean.
 * The selection flag is never taken from the bean and is changed only through setIsSelected, so it
 * reflects local UI state only. toString gives a one-line dump of every field for logging.
 */
package com.netease.gvs.entity;

import com.netease.gvs.http.bean.HBGameCategory;

@SuppressWarnings("serial")
public class GVSFilter extends GVSBaseEntity {
    public GVSFilter() {
    }
    
    /**
     * Copies the five category values; isSelected keeps its default false, so a filter built from
     * a category always starts unselected.
     */
    public GVSFilter(HBGameCategory category) {
        this.id = category.getId();
        this.name = category.getName();
        this.logoUrl = category.getLogoUrl();
        this.gameCount = category.getGameCount();
        this.videoCount = category.getVideoCount();
    }
    
    /**
     * For example, id 3, name "RPG", no logo, 10 games, 4 videos and unselected print as
     * "GVSFilter=[id:3, name:RPG, logoUrl:null, gameCount:10, videoCount:4, isSelected:false]".
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("GVSFilter").append("=[");
        builder.append("id").append(":").append(this.id).append(", ");
        builder.append("name").append(":").append(this.name).append(", ");
        builder.append("logoUrl").append(":").append(this.logoUrl).append(", ");
        builder.append("gameCount").append(":").append(this.gameCount).append(", ");
        builder.append("videoCount").append(":").append(this.videoCount).append(", ");
        builder.append("isSelected").append(":").append(this.isSelected).append("]");
        return builder.toString();
    }
    
    private int id;
    private String name;
    private String logoUrl;
    private int gameCount;
    private int videoCount;
    /**
     * Selection state lives only here, set by callers and not by either constructor.
     */
    private boolean isSelected;
    
    public int getId() {
        return this.id;
    }
    public void setId(int id) {
        this.id = id;
    }
    
    public String getName() {
        return this.name;
    }
    public void setName(String name) {
        this.name = name;
    }
    
    public String getLogoUrl() {
        return this.logoUrl;
    }
    public void setLogoUrl(String logoUrl) {
        this.logoUrl = logoUrl;
    }
    
    public int getGameCount() {
        return this.gameCount;
    }
    public void setGameCount(int gameCount) {
        this.gameCount = gameCount;
    }

    public int getVideoCount() {
        return this.videoCount;
    }
    public void setVideoCount(int videoCount) {
        this.videoCount = videoCount;
    }
    
    public boolean isSelected() {
        return this.isSelected;
    }
    public void setIsSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }
}
