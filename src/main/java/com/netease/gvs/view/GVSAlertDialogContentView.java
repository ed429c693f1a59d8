/*
 * A TextView preset with 24dp padding on three sides, half of that below, and 16sp text, for use
 * as a dialog body.
 */
package com.netease.gvs.view;

import android.content.Context;
import android.util.TypedValue;
import android.widget.TextView;

import com.netease.gvs.util.GVSScreenHelper;

/**
 * Message body for the confirm dialogs, set on AlertDialog.Builder with setView.
 */
public class GVSAlertDialogContentView extends TextView {

    public GVSAlertDialogContentView(Context context) {
        super(context);
        int padding = GVSScreenHelper.dpToPx(context, 24);
        setPadding(padding, padding, padding, padding / 2);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
    }

    /**
     * Takes a string resource id, not text, and passes it to setText unchanged.
     */
    public void setMessage(int resId) {
        setText(resId);
    }
}
