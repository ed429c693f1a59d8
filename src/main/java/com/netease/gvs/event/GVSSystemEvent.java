/*
 * Carries the JSON reply of a system request for a page to read, such as a version check,
 * feedback, SMS codes, password changes or video upload steps. The JSON is kept whole and read by
 * the receiver; getVersion is the one typed accessor here. The two-argument constructor marks the
 * event succeeded. The three-argument one adds a page id and leaves isSucceed false.
 */
package com.netease.gvs.event;

import com.netease.gvs.util.GVSExceptionHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class GVSSystemEvent extends GVSEvent
{
    public enum GVSSystemEventType
    {
        VERSION,
        FEEDBACK,
        FAQ,
        ACTIVITY,
        SMS_VERICODE,
        SMS_VERICODE_VERIFY,
        RESET_PASSWORD,
        CHANGE_PASSWORD,
        VIDEO_UPLOAD_INITIATE,
        VIDEO_UPLOAD_PART,
        VIDEO_UPLOAD_PART_NOS,
        VIDEO_UPLOAD_COMPLETE,
        VIDEO_UPLOAD_ABORT,
        VIDEO_UPLOAD_LIST,
        VIDEO_GET_SHARE_CODE
    }

    /**
     * SystemEvent type
     */
    private GVSSystemEventType eventType;
    /**
     * pageId of SystemEvent
     */
    private int pageId;
    /**
     * JSON data of the event
     */
    private JSONObject jsonObject;

    public GVSSystemEvent(GVSSystemEventType type, JSONObject jsonObject, int pageId)
    {
        this.eventType = type;
        this.jsonObject = jsonObject;
        this.pageId = pageId;
    }

    /**
     * pageId stays 0 here.
     */
    public GVSSystemEvent(GVSSystemEventType type, JSONObject jsonObject)
    {
        this.eventType = type;
        this.jsonObject = jsonObject;
        isSucceed = true;
    }

    /**
     * Unlike the other copy constructors, this one copies isSucceed; silent still starts false.
     */
    public GVSSystemEvent(GVSSystemEvent event, GVSEventStatus eventStatus)
    {
        eventType = event.getEventType();
        jsonObject = event.getJsonObject();
        pageId = event.getPageId();
        isSucceed = event.isSucceed();
        this.eventStatus = eventStatus;
    }

    /**
     * On a missing "version" key, the exception goes to the shared handler and null is returned.
     * jsonObject must not be null, or the call throws outside the catch.
     */
    public String getVersion()
    {
        String version = null;
        try
        {
            version = jsonObject.getString("version");
        }
        catch (JSONException e)
        {
            GVSExceptionHandler.handleException(e);
        }
        return version;
    }

    public GVSSystemEventType getEventType()
    {
        return eventType;
    }

    public void setEventType(GVSSystemEventType eventType)
    {
        this.eventType = eventType;
    }

    public JSONObject getJsonObject()
    {
        return jsonObject;
    }

    public void setJsonObject(JSONObject jsonObject)
    {
        this.jsonObject = jsonObject;
    }

    public int getPageId()
    {
        return pageId;
    }

    public void setPageId(int pageId)
    {
        this.pageId = pageId;
    }

    @Override
    public String toString()
    {
        return "CSNSystemEvent=[eventType:" + eventType + ", status:" + eventStatus + ", jsonObject:" + jsonObject +
               ", " +
               "isSuccess:" + isSucceed + "]";
    }
}
