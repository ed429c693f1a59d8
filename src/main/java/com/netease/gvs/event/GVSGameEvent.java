/*
 * Carries the result of a game request, such as a user's games, game info, follow changes or a
 * game search, with the filter in use and the object and page it belongs to. Games travel as a
 * list. The single-game constructor wraps one game in a new list, and getGame reads back the
 * first, or null if the list is null or empty. No constructor takes the keyword; it is set
 * afterwards and kept by the copy constructor.
 */
package com.netease.gvs.event;

import com.netease.gvs.entity.GVSGame;

import java.util.ArrayList;
import java.util.List;

public class GVSGameEvent extends GVSEvent
{
    public enum GVSGameEventType
    {
        USER_GAMES,
        GET,
        GET_INFO,
        VIDEO,
        FOLLOWERS,
        FOLLOW,
        UNFOLLOW,
        BATCH_UNFOLLOW,
        PLAYERS,
        SEARCH_GAME
    }

    /**
     * GameEvent type
     */
    private GVSGameEventType eventType;
    /**
     * game(s) of the event
     */
    private List<GVSGame> gameList;
    /**
     * gameFilter's state
     */
    private GVSGame.GVSGameFilter gameFilter;
    /**
     * objectId of GameEvent
     */
    private int objectId;
    /**
     * pageId of GameEvent
     */
    private int pageId;
    /**
     * The keyword of a search, so a page can tell the results of an earlier search apart.
     */
    private String keyWord;

    /**
     * The list is kept as given, not copied, so later changes by the sender show through this
     * event.
     */
    public GVSGameEvent(GVSGameEventType eventType, List<GVSGame> gameList, GVSGame.GVSGameFilter gameFilter,
                        int objectId, int pageId)
    {
        this.eventType = eventType;
        this.gameList = gameList;
        this.gameFilter = gameFilter;
        this.objectId = objectId;
        this.pageId = pageId;
    }

    /**
     * Shares the source's list and filter objects. The base no-argument constructor runs first, so
     * silent and isSucceed start false regardless of the source.
     */
    public GVSGameEvent(GVSGameEvent event, GVSEventStatus eventStatus)
    {
        eventType = event.getEventType();
        gameList = event.getGameList();
        gameFilter = event.getGameFilter();
        objectId = event.getObjectId();
        pageId = event.getPageId();
        keyWord = event.getKeyWord();
        this.eventStatus = eventStatus;
    }

    /**
     * A null game is still added, so getGame returns null on a one-element list.
     */
    public GVSGameEvent(GVSGameEventType eventType, GVSGame game, GVSGame.GVSGameFilter gameFilter, int objectId,
                        int pageId)
    {
        this.eventType = eventType;
        this.gameList = new ArrayList<GVSGame>();
        gameList.add(game);
        this.gameFilter = gameFilter;
        this.objectId = objectId;
        this.pageId = pageId;
    }

    public GVSGame getGame()
    {
        return (gameList != null && gameList.size() > 0) ? gameList.get(0) : null;
    }

    public GVSGameEventType getEventType()
    {
        return eventType;
    }

    public void setEventType(GVSGameEventType eventType)
    {
        this.eventType = eventType;
    }

    public List<GVSGame> getGameList()
    {
        return gameList;
    }

    public void setGameList(List<GVSGame> gameList)
    {
        this.gameList = gameList;
    }

    public GVSGame.GVSGameFilter getGameFilter()
    {
        return gameFilter;
    }

    public void setGameFilter(GVSGame.GVSGameFilter gameFilter)
    {
        this.gameFilter = gameFilter;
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

    public String getKeyWord()
    {
        return keyWord;
    }

    public void setKeyWord(String keyWord)
    {
        this.keyWord = keyWord;
    }

    /**
     * The keyword, filter and list are left out of the text.
     */
    @Override
    public String toString()
    {
        return "GVSGameEvent=[eventType:" + eventType + ", status:" + eventStatus + ", objectId:" + objectId + ", " +
               "pageId:" + pageId + "]";
    }
}
