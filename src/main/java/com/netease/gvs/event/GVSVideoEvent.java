/*
 * Carries one video-related action or its result through the event system: its kind, the videos
 * involved, a category, an integer filter, an object id, a page id and an optional search keyword.
 * Handlers such as the comment fragment check the status and compare the object id with a video id
 * before acting. The copy constructor re-creates an event with the same payload under a new
 * status, and the single-video constructor wraps one video in a new list that getVideo reads back.
 */
package com.netease.gvs.event;

import com.netease.gvs.entity.GVSVideo;
import com.netease.gvs.entity.GVSVideo.GVSVideoCategory;

import java.util.ArrayList;
import java.util.List;

public class GVSVideoEvent extends GVSEvent {

	public enum GVSVideoEventType {
		GET,
		GET_INFO,
		LIKE,
		UNLIKE,
		PLAY,
		FAVORITES,
		UNFAVORITES,
		DELETE,
		UPDATE,
		BATCH_UNFAVORITES,
		USER_VIDEOS,
		USER_FAVORITE_VIDEOS,
		GAME_VIDEOS,
		SEARCH_VIDEO,
		NOTIF_VIDEOS,
	}

	private GVSVideoEventType eventType;
	private List<GVSVideo> videoList;
	private GVSVideoCategory videoCategory;
	private int filter;
	private int objectId;
	private int pageId;
	/**
	 * The keyword of a search, so a page can tell the results of an earlier search apart.
	 */
	private String keyWord;

	/**
	 * Copies every field of the source, sharing its video list, and assigns the new status
	 * straight to the inherited field.
	 */
	public GVSVideoEvent(GVSVideoEvent event, GVSEventStatus eventStatus) {
		this.eventType = event.getEventType();
		this.videoList = event.getVideoList();
		this.videoCategory = event.getVideoCategory();
		this.objectId = event.getObjectId();
		this.pageId = event.getPageId();
		this.filter = event.getFilter();
		this.keyWord = event.getKeyWord();
		this.eventStatus = eventStatus;
	}

	public GVSVideoEvent(GVSVideoEventType eventType, List<GVSVideo> videoList,
			GVSVideoCategory videoCategory, int filter, int objectId, int pageId) {
		super();
		this.eventType = eventType;
		this.videoList = videoList;
		this.videoCategory = videoCategory;
		this.filter = filter;
		this.objectId = objectId;
		this.pageId = pageId;
	}

	public GVSVideoEvent(GVSVideoEventType eventType, GVSVideo video,
			GVSVideoCategory videoCategory, int filter, int objectId, int pageId) {
		super();
		this.eventType = eventType;
		this.videoList = new ArrayList<GVSVideo>();
		this.videoList.add(video);
		this.videoCategory = videoCategory;
		this.filter = filter;
		this.objectId = objectId;
		this.pageId = pageId;
	}

	/**
	 * First video, or null when the list is null or empty.
	 */
	public GVSVideo getVideo() {
		return videoList != null && videoList.size() > 0 ? videoList.get(0)
				: null;
	}

	public GVSVideoEventType getEventType() {
		return eventType;
	}

	public void setEventType(GVSVideoEventType eventType) {
		this.eventType = eventType;
	}

	public List<GVSVideo> getVideoList() {
		return videoList;
	}

	public void setVideoList(List<GVSVideo> videoList) {
		this.videoList = videoList;
	}

	public GVSVideoCategory getVideoCategory() {
		return videoCategory;
	}

	public void setVideoCategory(GVSVideoCategory videoCategory) {
		this.videoCategory = videoCategory;
	}

	public int getFilter() {
		return filter;
	}

	public void setFilter(int filter) {
		this.filter = filter;
	}

	public int getObjectId() {
		return objectId;
	}

	public void setObjectId(int objectId) {
		this.objectId = objectId;
	}

	public int getPageId() {
		return pageId;
	}

	public void setPageId(int pageId) {
		this.pageId = pageId;
	}

	public String getKeyWord() {
		return keyWord;
	}

	public void setKeyWord(String keyWord) {
		this.keyWord = keyWord;
	}

	/**
	 * Prints only the type, status, object id and page id; list contents, category, filter and
	 * keyword are left out.
	 */
	public String toString() {
		return "GVSVideoEvent=[eventType:" + eventType + ", status:"
				+ eventStatus + ", objectId:" + objectId + ", pageId:" + pageId
				+ "]";
	}
}
