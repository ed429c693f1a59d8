/*
 * Carries one user-related action or its result through the event system: its kind, the users
 * involved, an object id, a page id and an optional search keyword. The copy constructor builds a
 * new event with the same payload under a new status, so one request can be posted again as it
 * moves on. The single-user constructor wraps the user in a new one-element list, which getUser
 * and setUser then read and write at index 0.
 */
package com.netease.gvs.event;

import com.netease.gvs.entity.GVSUser;

import java.util.ArrayList;
import java.util.List;

public class GVSUserEvent extends GVSEvent {

	public enum GVSUserEventType{
		SIGNIN,
		SIGNOUT,
		FIND,
		UPDATE,
		FOLLOWERS,
		FOLLOW,
		UNFOLLOW,
		FOLLOWINGS,
		FIND_LIST,
		TOP_COMMENTATORS,
		SIGNIN_TOKEN,
		SIGNIN_WEIBO,
		SIGNIN_QQ,
		SIGNIN_NETEASE,
		SIGNIN_MOBILE,
		SIGNUP_MOBILE,
		GAME_FOLLOWERS,
		GAME_PLAYERS,
		SEARCH_USERS,
		BLACKLIST,
		CHAT_BLAME,
	}

	private GVSUserEventType eventType;
	private List<GVSUser> userList;
	private int objectId;
	private int pageId;
	/**
	 * The keyword of a search, so a page can tell the results of an earlier search apart.
	 */
	private String keyWord;

	/**
	 * Shares the source's user list rather than building a new one; the new status is handed to
	 * the base class.
	 */
	public GVSUserEvent(GVSUserEvent event, GVSEventStatus eventStatus) {
		super(event, eventStatus);
		this.eventType = event.getEventType();
		this.userList = event.getUserList();
		this.objectId = event.getObjectId();
		this.pageId = event.getPageId();
		this.keyWord = event.getKeyWord();
	}
	
	public GVSUserEvent(GVSUserEventType eventType, List<GVSUser> userList,
			int objectId, int pageId) {
		super();
		this.eventType = eventType;
		this.userList = userList;
		this.objectId = objectId;
		this.pageId = pageId;
	}

	public GVSUserEvent(GVSUserEventType eventType, GVSUser user,
			int objectId, int pageId) {
		super();
		this.eventType = eventType;
		this.userList = new ArrayList<GVSUser>();
		this.userList.add(user);
		this.objectId = objectId;
		this.pageId = pageId;
	}

	/**
	 * Returns null for a null or empty list, so callers need not check the size first.
	 */
	public GVSUser getUser(){
		return userList != null && userList.size() > 0 ? userList.get(0) : null;
	}
	
	/**
	 * Replaces index 0 in place, so the list must already hold at least one element, as lists from
	 * the single-user constructor do, or List.set throws.
	 */
	public void setUser(GVSUser user){
		userList.set(0, user);
	}
	
	public GVSUserEventType getEventType() {
		return eventType;
	}

	public void setEventType(GVSUserEventType eventType) {
		this.eventType = eventType;
	}

	public List<GVSUser> getUserList() {
		return userList;
	}

	public void setUserList(List<GVSUser> userList) {
		this.userList = userList;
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
	 * Prints only the type, status, object id and page id; the users and the keyword are left out.
	 */
	public String toString(){
		return "GVSUserEvent=[eventType:"+eventType+", status:"+eventStatus+", objectId:"+objectId+", pageId:"+pageId+"]";
	}
	
}
