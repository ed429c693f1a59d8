/*
 * Carries the result of a comment request (get, publish, delete or blame) together with the object
 * and page it belongs to, so a receiver can match it to its own page. Comments travel as a list.
 * The single-comment constructor wraps one item in a new list, and getComment reads back the
 * first. The copy constructor builds a new event with a given status around the same data.
 */
package com.netease.gvs.event;

import com.netease.gvs.entity.GVSComment;

import java.util.ArrayList;
import java.util.List;

public class GVSCommentEvent extends GVSEvent
{
    public enum GVSCommentEventType
    {
        GET,
        PUBLISH,
        DELETE,
        BLAME
    }

    /**
     * CommentEvent type
     */
    private GVSCommentEventType eventType;
    /**
     * comment(s) of the event
     */
    private List<GVSComment> commentList;
    /**
     * objectId of CommentEvent
     */
    private int objectId;
    /**
     * pageId of CommentEvent
     */
    private int pageId;

    public GVSCommentEvent(GVSCommentEventType eventType, List<GVSComment> commentList, int objectId, int pageId)
    {
        this.eventType = eventType;
        this.commentList = commentList;
        this.objectId = objectId;
        this.pageId = pageId;
    }

    /**
     * Shares the source's list rather than copying it. The base no-argument constructor runs here,
     * so silent and isSucceed start false whatever the source held; only the given status is
     * applied.
     */
    public GVSCommentEvent(GVSCommentEvent event, GVSEventStatus eventStatus)
    {
        eventType = event.getEventType();
        commentList = event.getCommentList();
        objectId = event.getObjectId();
        pageId = event.getPageId();
        this.eventStatus = eventStatus;
    }

    /**
     * A null comment is still added, giving a one-element list whose getComment returns null.
     */
    public GVSCommentEvent(GVSCommentEventType eventType, GVSComment comment, int objectId, int pageId)
    {
        this.eventType = eventType;
        this.commentList = new ArrayList<GVSComment>();
        commentList.add(comment);
        this.objectId = objectId;
        this.pageId = pageId;
    }

    public GVSComment getComment()
    {
        return (commentList != null && commentList.size() > 0) ? commentList.get(0) : null;
    }

    public GVSCommentEventType getEventType()
    {
        return eventType;
    }

    public void setEventType(GVSCommentEventType eventType)
    {
        this.eventType = eventType;
    }

    public List<GVSComment> getCommentList()
    {
        return commentList;
    }

    public void setCommentList(List<GVSComment> commentList)
    {
        this.commentList = commentList;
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
        return "GVSCommentEvent=[eventType:" + eventType + ", status:" + eventStatus + "]";
    }
}
