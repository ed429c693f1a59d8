/*
 * Stand-in for the Easemob chat SDK's EMNotifierEvent, which no package registry serves: only the
 * members this app calls. The data of a message event is the EMMessage that arrived.
 */
package com.easemob;

public class EMNotifierEvent {

    public enum Event {
        /** a message reached the signed-in user while signed in */
        EventNewMessage,
        /** a message that arrived while the user was signed out, told at the next login */
        EventOfflineMessage
    }

    private final Event mEvent;
    private final Object mData;

    public EMNotifierEvent(Event event, Object data) {
        mEvent = event;
        mData = data;
    }

    public Event getEvent() {
        return mEvent;
    }

    public Object getData() {
        return mData;
    }
}
