/*
 * Carries search words, either hot searches or suggestions, for one kind of search target. An
 * optional keyword goes with the words and is kept by the copy constructor.
 */
package com.netease.gvs.event;

import com.netease.gvs.entity.GVSSearch;

import java.util.List;

public class GVSSearchEvent extends GVSEvent
{
    public enum GVSSearchEventType
    {
        HOT,
        SUGGESTIONS
    }

    /**
     * SearchEvent type
     */
    private GVSSearchEventType eventType;
    /**
     * search words
     */
    private List<String> words;
    /**
     * Search type
     */
    private GVSSearch.GVSSearchType searchType;

    /**
     * Null when built by the three-argument constructor; setKeyWord can fill it later.
     */
    private String keyWord;

    public GVSSearchEvent(GVSSearchEventType eventType, List<String> words, GVSSearch.GVSSearchType searchType)
    {
        this.eventType = eventType;
        this.words = words;
        this.searchType = searchType;
    }

    public GVSSearchEvent(GVSSearchEventType eventType, List<String> words, GVSSearch.GVSSearchType searchType,
                          String keyWord)
    {
        this.eventType = eventType;
        this.words = words;
        this.searchType = searchType;
        this.keyWord = keyWord;
    }

    /**
     * The words list is shared with the source.
     */
    public GVSSearchEvent(GVSSearchEvent event, GVSEventStatus eventStatus)
    {
        // silent and isSucceed are not taken from the source; the base no-argument constructor
        // leaves them false.
        eventType = event.getEventType();
        words = event.getWords();
        searchType = event.getSearchType();
        keyWord = event.getKeyWord();
        this.eventStatus = eventStatus;
    }

    public GVSSearchEventType getEventType()
    {
        return eventType;
    }

    public void setEventType(GVSSearchEventType eventType)
    {
        this.eventType = eventType;
    }

    public List<String> getWords()
    {
        return words;
    }

    public void setWords(List<String> words)
    {
        this.words = words;
    }

    public GVSSearch.GVSSearchType getSearchType()
    {
        return searchType;
    }

    public void setSearchType(GVSSearch.GVSSearchType searchType)
    {
        this.searchType = searchType;
    }

    public String getKeyWord()
    {
        return keyWord;
    }

    public void setKeyWord(String keyWord)
    {
        this.keyWord = keyWord;
    }

    @Override
    public String toString()
    {
        // Leaves out the words, the search type and the keyword.
        return "SearchEvent=[eventType:" + eventType + ", status:" + eventStatus + "]";
    }
}
