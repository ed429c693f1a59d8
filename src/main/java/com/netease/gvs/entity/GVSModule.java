/*
 * Holds one content module: its id, its name and the list of videos shown in it. The bean
 * constructor converts an HBModule and each of its HBVideo items into GVSVideo entities, in the
 * same order. toString prints the id, name and the whole video list for logging.
 */
package com.netease.gvs.entity;

import com.netease.gvs.http.bean.HBModule;
import com.netease.gvs.http.bean.HBVideo;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("serial")
public class GVSModule extends GVSBaseEntity {
    public GVSModule() {
    }
    
    /**
     * Builds a new list that this entity owns, wrapping each bean video in order; the enhanced for
     * loop requires module.getVideos() to be non-null.
     */
    public GVSModule(HBModule module) {
        this.id = module.getId();
        this.name = module.getName();
        this.videos = new ArrayList<GVSVideo>();
        for (HBVideo video : module.getVideos()) {
            this.videos.add(new GVSVideo(video));
        }
    }
    
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("GVSModule").append("=[");
        builder.append("id").append(":").append(this.id).append(", ");
        builder.append("name").append(":").append(this.name).append(", ");
        // The no-argument constructor leaves videos null, which prints here as "videos:null".
        builder.append("videos").append(":").append(String.valueOf(this.videos)).append("]");
        return builder.toString();
    }

    private int id;
    private String name;
    private List<GVSVideo> videos;
    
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
    
    public List<GVSVideo> getVideos() {
        return this.videos;
    }
    public void setVideos(List<GVSVideo> videos) {
        this.videos = videos;
    }
}
