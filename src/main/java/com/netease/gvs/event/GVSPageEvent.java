/*
 * Asks for navigation to a screen. The type names the target page, and the optional Bundle carries
 * its arguments. The copy constructor re-creates the request with a new status around the same
 * bundle.
 */
package com.netease.gvs.event;

import android.os.Bundle;

public class GVSPageEvent extends GVSEvent
{
    public enum GVSPageEventType
    {
        PAGE_GAME,
        PAGE_VIDEO,
        PAGE_USER,
        PAGE_COLLECT,
        PAGE_EDIT_PROFILE,
        PAGE_EDIT_NICKNAME,
        PAGE_EDIT_DESCRIPTION,
        PAGE_NOTIFICATION,
        PAGE_SIGNIN,
        PAGE_SIGNUP,
        PAGE_PROFILE_NEW,
        PAGE_SIGNIN_THIRD_PARTY,
        PAGE_SIGNIN_NETEASE,
        PAGE_FORGET_PASSWORD,
        PAGE_PASSWORD,
        PAGE_SETTINGS,
        PAGE_SETTINGS_SUGGESTIONS,
        PAGE_SETTINGS_VERSION,
        PAGE_CHANGE_PWD,
        PAGE_VIDEO_PICK,
        PAGE_VIDEO_PREVIEW,
        PAGE_VIDEO_PUBLISH,
        PAGE_VIDEO_SELECT_GAME,
        PAGE_VIDEO_UPLOAD,
        PAGE_WEBVIEW,
        PAGE_GAME_CATEGORY
    }

    /**
     * page type
     */
    private GVSPageEventType eventType;
    /**
     * bundle for some data
     */
    private Bundle bundle;

    /**
     * No arguments; getBundle returns null for this event.
     */
    public GVSPageEvent(GVSPageEventType eventType)
    {
        this.eventType = eventType;
    }

    public GVSPageEvent(GVSPageEventType eventType, Bundle bundle)
    {
        this.eventType = eventType;
        this.bundle = bundle;
    }

    /**
     * The bundle object is shared, not copied; silent and isSucceed start false from the base
     * no-argument constructor.
     */
    public GVSPageEvent(GVSPageEvent event, GVSEventStatus eventStatus)
    {
        eventType = event.getEventType();
        bundle = event.getBundle();
        this.eventStatus = eventStatus;
    }

    /**
     * Sets the status directly and leaves the bundle null.
     */
    public GVSPageEvent(GVSPageEventType eventType, GVSEventStatus eventStatus)
    {
        this.eventType = eventType;
        this.eventStatus = eventStatus;
    }

    public GVSPageEventType getEventType()
    {
        return eventType;
    }

    public void setEventType(GVSPageEventType eventType)
    {
        this.eventType = eventType;
    }

    public Bundle getBundle()
    {
        return bundle;
    }

    public void setBundle(Bundle mBundle)
    {
        bundle = mBundle;
    }

    @Override
    public String toString()
    {
        return "GVSPageEvent=[eventType:" + eventType + ", status:" + eventStatus + "]";
    }
}
