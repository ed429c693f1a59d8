package com.netease.gvs.event;

/**
 * Tells that the game downloads the app keeps (GVSDataCache.getDownloads) have changed. The
 * download key is the game's id.
 */
public class GVSDownloadEvent extends GVSEvent
{
    public enum GVSDownloadEventType
    {
        /** a game's download started: the lists of downloads are drawn again */
        ADD,
        /** a game left the downloads */
        REMOVE
    }

    private GVSDownloadEventType eventType;
    private int downloadKey;

    public GVSDownloadEvent(GVSDownloadEventType eventType, int downloadKey)
    {
        this.eventType = eventType;
        this.downloadKey = downloadKey;
    }

    public GVSDownloadEventType getEventType()
    {
        return eventType;
    }

    public int getDownloadKey()
    {
        return downloadKey;
    }

    @Override
    public String toString()
    {
        return "GVSDownloadEvent=[eventType:" + eventType + ", status:" + eventStatus + ", downloadKey:" + downloadKey + "]";
    }
}
