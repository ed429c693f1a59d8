package com.netease.gvs.event;

import com.netease.gvs.entity.GVSGameCategory;

import java.util.List;

/**
 * Event carrying game categories for a page: GET the categories, GET_STYLES the game styles (the
 * interests of the later-version Up tab), which come in the same shape.
 */
public class GVSGameCategoryEvent extends GVSEvent
{
    public enum GVSGameCategoryEventType
    {
        GET,
        GET_STYLES
    }

    /**
     * GameCategoryEvent type
     */
    private GVSGameCategoryEventType eventType;
    /**
     * GameCategory(s) of the event
     */
    private List<GVSGameCategory> gameCategoryList;
    /**
     * pageId of GameCategoryEvent
     */
    private int pageId;

    public GVSGameCategoryEvent(GVSGameCategoryEventType eventType, List<GVSGameCategory> gameCategoryList, int pageId)
    {
        this.eventType = eventType;
        this.gameCategoryList = gameCategoryList;
        this.pageId = pageId;
    }

    /**
     * The copy shares the source's category list. It goes through the protected base constructor,
     * so silent and isSucceed start false instead of coming from the source.
     */
    public GVSGameCategoryEvent(GVSGameCategoryEvent event, GVSEventStatus eventStatus)
    {
        eventType = event.getEventType();
        gameCategoryList = event.getGameCategoryList();
        pageId = event.getPageId();
        this.eventStatus = eventStatus;
    }

    public GVSGameCategoryEventType getEventType()
    {
        return eventType;
    }

    public void setEventType(GVSGameCategoryEventType eventType)
    {
        this.eventType = eventType;
    }

    public List<GVSGameCategory> getGameCategoryList()
    {
        return gameCategoryList;
    }

    public void setGameCategoryList(List<GVSGameCategory> gameCategoryList)
    {
        this.gameCategoryList = gameCategoryList;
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
        return "GVSGameCategoryEvent=[eventType:" + eventType + ", status:" + eventStatus + ", pageId:" + pageId + "]";
    }
}
