/*
 * Hands out the library's default EventBus and caches it in a static field on first use.
 */
package com.netease.gvs.app;

import de.greenrobot.event.EventBus;

public class GVSEventBusManager {
    private static EventBus mEventBus;

    public static EventBus getEventBus() {
        if (mEventBus == null)
            mEventBus = EventBus.getDefault();
        return mEventBus;
    }
}
