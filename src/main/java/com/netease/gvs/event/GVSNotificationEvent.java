/*
 * Carries notification results for the object and page that asked. The payload is either a list of
 * notifications or an array of new-notification counts. An event may also carry only a type, for
 * signals such as reset or token. Which payload is set depends on the constructor, and the other
 * stays null. hasNewNotification reads the count array, so it is meant for events built with
 * counts.
 */
package com.netease.gvs.event;

import com.netease.gvs.entity.GVSNotification;

import java.util.List;

public class GVSNotificationEvent extends GVSEvent
{
    public enum GVSNotificationEventType
    {
        COUNT,
        NOTIFICATION,
        LIKE,
        RESET,
        TOKEN
    }

    /**
     * NotificationEvent type
     */
    private GVSNotificationEventType eventType;
    /**
     * notification(s) of the event
     */
    private List<GVSNotification> notificationList;
    /**
     * counts of new notifications
     */
    private int[] count;
    /**
     * objectId of NotificationEvent
     */
    private int objectId;
    /**
     * pageId of NotificationEvent
     */
    private int pageId;


    public GVSNotificationEvent(GVSNotificationEventType eventType, List<GVSNotification> notificationList,
                                int objectId, int pageId)
    {
        this.eventType = eventType;
        this.notificationList = notificationList;
        this.objectId = objectId;
        this.pageId = pageId;
    }

    /**
     * Shares the source's list and count array. silent and isSucceed start false from the base
     * no-argument constructor.
     */
    public GVSNotificationEvent(GVSNotificationEvent event, GVSEventStatus eventStatus)
    {
        eventType = event.getEventType();
        notificationList = event.getNotificationList();
        count = event.getCount();
        objectId = event.getObjectId();
        pageId = event.getPageId();
        this.eventStatus = eventStatus;
    }

    public GVSNotificationEvent(GVSNotificationEventType eventType, int[] count, int objectId, int pageId)
    {
        this.eventType = eventType;
        this.count = count;
        this.objectId = objectId;
        this.pageId = pageId;
    }

    /**
     * Leaves the list, the counts and both ids unset: null, null and 0.
     */
    public GVSNotificationEvent(GVSNotificationEventType eventType)
    {
        this.eventType = eventType;
    }

    /**
     * Needs count to be set, as by the count constructor or setCount; with a null array,
     * count.length throws. An empty array gives false.
     */
    public boolean hasNewNotification()
    {
        for (int i = 0; i < count.length; i++)
        {
            if (hasNewNotification(i))
            {
                return true;
            }
        }
        return false;
    }

    public boolean hasNewNotification(int index)
    {
        // Out-of-range indices give false instead of throwing. With count {0, 3}, index 1 gives
        // true, index 0 gives false because its count is zero, and index 2 gives false because it
        // is past the end.
        return index >= 0 && index < count.length && count[index] > 0;
    }

    public GVSNotificationEventType getEventType()
    {
        return eventType;
    }

    public void setEventType(GVSNotificationEventType eventType)
    {
        this.eventType = eventType;
    }

    public List<GVSNotification> getNotificationList()
    {
        return notificationList;
    }

    public void setNotificationList(List<GVSNotification> notificationList)
    {
        this.notificationList = notificationList;
    }

    public int[] getCount()
    {
        return count;
    }

    public void setCount(int[] count)
    {
        this.count = count;
    }

    public int getObjectId()
    {
        return objectId;
    }

    public void setObjectId(int objectId)
    {
        this.objectId = objectId;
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
        return "GVSVideoEvent=[eventType:" + eventType + ", status:" + eventStatus + ", objectId:" + objectId + ", "
               + "pageId:" + pageId + "]";
    }
}
