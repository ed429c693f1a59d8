/*
 * Gives a FrameLayout event-bus delivery while it is attached to a window, registering on attach
 * and unregistering on detach. A catch-all handler for GVSEvent lets subclasses take events on the
 * main thread.
 */
package com.netease.gvs.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.netease.gvs.app.GVSEventBusManager;
import com.netease.gvs.event.GVSEvent;

public class GVSEventBusView extends FrameLayout {

    public GVSEventBusView(Context context) {
        super(context);
    }

    public GVSEventBusView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GVSEventBusView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Unregistering on detach stops the bus from delivering to, and keeping a reference to, a
        // view no longer on screen.
        GVSEventBusManager.getEventBus().unregister(this);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The check stops a repeated attach from registering the same view twice.
        if (!GVSEventBusManager.getEventBus().isRegistered(this)) {
            GVSEventBusManager.getEventBus().register(this);
        }
    }

    /* Does nothing here; subclasses override it to handle events on the main thread */
    public void onEventMainThread(GVSEvent event) {
    }
}
