/*
 * Base of all events. It holds a status that starts as RECEIVED and can become STORED, a success
 * flag that defaults to false, and a silent flag. Subclass copy constructors re-create an event
 * with a new status.
 */
package com.netease.gvs.event;

public class GVSEvent
{
    private static final String TAG = GVSEvent.class.getSimpleName();

    public enum GVSEventStatus
    {
        RECEIVED,
        STORED
    }

    /**
     * the state of the event
     */
    protected GVSEventStatus eventStatus;
    protected boolean isSucceed;
    protected boolean silent;

    protected GVSEvent()
    {
        eventStatus = GVSEventStatus.RECEIVED;
        silent = false;
    }

    /**
     * Carries over silent only; isSucceed is left false.
     */
    public GVSEvent(GVSEvent event, GVSEventStatus eventStatus)
    {
        silent = event.isSilent();
        this.eventStatus = eventStatus;
    }

    public GVSEventStatus getEventStatus()
    {
        return eventStatus;
    }

    public boolean isSucceed()
    {
        return isSucceed;
    }

    public void setSucceed(boolean succeed)
    {
        isSucceed = succeed;
    }

    public boolean isSilent()
    {
        return silent;
    }

    /**
     * Returns this so the call can be chained onto a constructor.
     */
    public GVSEvent setSilent(boolean silent)
    {
        this.silent = silent;
        return this;
    }

    public void setEventStatus(GVSEventStatus eventStatus)
    {
        this.eventStatus = eventStatus;
    }
}
