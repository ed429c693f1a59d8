/*
 * Base for dialogs that use the app's event bus. Each start registers the dialog and posts a
 * DIALOG_SHOW event, and each stop unregisters it, so subclass handlers get events only between
 * start and stop.
 */
package com.netease.gvs.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import com.netease.gvs.app.GVSEventBusManager;
import com.netease.gvs.event.GVSEvent;
import com.netease.gvs.event.GVSOtherEvent;

public class GVSEventBaseDialog extends Dialog {

    public GVSEventBaseDialog(Context context) {
        super(context);
    }

    public GVSEventBaseDialog(Context context, int theme) {
        super(context, theme);
    }

    protected GVSEventBaseDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registration is skipped when the dialog is already registered, so a repeated start does
        // not register it twice.
        if (!GVSEventBusManager.getEventBus().isRegistered(this)) {
            GVSEventBusManager.getEventBus().register(this);
        }
        GVSEventBusManager.getEventBus().post(new GVSOtherEvent(GVSOtherEvent.GVSOtherEventType.DIALOG_SHOW));
    }

    @Override
    protected void onStop() {
        super.onStop();
        GVSEventBusManager.getEventBus().unregister(this);
    }

    /**
     * Empty handler for any GVSEvent; subclasses add handlers for narrower event types.
     */
    public void onEventMainThread(GVSEvent event) {

    }
}
