package com.netease.gvs.event;

/**
 * Tells the chat list that what it shows has changed. There is nothing to store for it, so it is
 * posted STORED.
 */
public class GVSChatEvent extends GVSEvent
{
    public enum GVSChatEventType
    {
        /** messages were sent, deleted or cleared: the conversations and their order change */
        RELOAD,
        /** unread counts or user names changed: the same conversations are drawn again */
        REDRAW
    }

    private GVSChatEventType eventType;

    public GVSChatEvent(GVSChatEventType eventType)
    {
        this.eventType = eventType;
        this.eventStatus = GVSEventStatus.STORED;
    }

    public GVSChatEventType getEventType()
    {
        return eventType;
    }

    @Override
    public String toString()
    {
        return "GVSChatEvent=[eventType:" + eventType + ", status:" + eventStatus + "]";
    }
}
