/*
 * Carries app-wide signals that fit none of the other event kinds, with an optional Bundle for
 * extra values. Examples are service loss, image picks, upload progress, dialog and crouton
 * display, and logging triggers. Receivers switch on the type and read whatever keys the sender
 * put in the bundle.
 */
package com.netease.gvs.event;

import android.os.Bundle;

public class GVSOtherEvent extends GVSEvent
{
    public enum GVSOtherEventType
    {
        SERVICE_DOWN,
        IMAGE_PICK,
        EXIT_FULL_SCREEN,
        LOG_APP_INITIALIZE,
        LOG_APP_ACTIVATE,
        LOG_APP_DEACTIVATE,
        LOG_GAME_INSTALL,
        LOG_VIDEO_SHARE,
        LOG_VIDEO_PAGE_VISIT,
        LOG_GAME_PAGE_VISIT,
        LOG_USER_PAGE_VISIT,
        VIDEO_EDIT,
        VIDEO_GAME_SELECTED,
        VIDEO_EDIT_SERVICE_END,
        VIDEO_PLAY,
        VIDEO_UPLOAD_PROGRESS_UPDATE,
        VIDEO_UPLOAD_LIST_UPDATE,
        VIDEO_UPLOAD_ADDED,
        VIDEO_UPLOAD_CANCELED,
        VIDEO_UPLOAD_COMPLETED,
        PAUSE_ALL_VIDEO,
        GAME_CATEGORY_CHANGE,
        REPLY_COMMENT,
        CONNECTIVITY_CHANGE,

        CROUTON_SHOW,
        DIALOG_SHOW,
        DIALOG_DISMISS,

        GAME_PROPOSAL_SUBMITTED,
        ACTIVITY_CANDIDATE,

        BLACKLIST_USER_REMOVED,
        BLACKLIST_EDITED
    }

    /**
     * OtherEvent type
     */
    private GVSOtherEventType eventType;
    /**
     * for some data
     */
    private Bundle bundle;

    /**
     * The bundle stays null; receivers must check before reading it.
     */
    public GVSOtherEvent(GVSOtherEventType eventType)
    {
        this.eventType = eventType;
    }

    public GVSOtherEvent(GVSOtherEventType eventType, Bundle bundle)
    {
        this.eventType = eventType;
        this.bundle = bundle;
    }

    /**
     * Shares the source's Bundle, so edits to it are seen through both events; silent and
     * isSucceed start false.
     */
    public GVSOtherEvent(GVSOtherEvent event, GVSEventStatus eventStatus)
    {
        eventType = event.getEventType();
        bundle = event.getBundle();
        this.eventStatus = eventStatus;
    }

    /**
     * Sets the status directly and leaves the bundle null.
     */
    public GVSOtherEvent(GVSOtherEventType eventType, GVSEventStatus eventStatus)
    {
        this.eventType = eventType;
        this.eventStatus = eventStatus;
    }

    public GVSOtherEventType getEventType()
    {
        return eventType;
    }

    public void setEventType(GVSOtherEventType eventType)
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
        return "CSNOtherEvent=[eventType:" + eventType + ", status:" + eventStatus + "]";
    }
}
