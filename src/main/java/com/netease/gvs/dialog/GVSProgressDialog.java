/*
 * Progress dialog with a custom layout, driven by static methods that keep one tracked instance.
 * show dismisses that instance if it is showing and opens a new one, and close dismisses it.
 */
package com.netease.gvs.dialog;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.netease.gvs.R;
import com.netease.gvs.util.GVSResourceHelper;

public class GVSProgressDialog extends ProgressDialog {
    /**
     * show sets this before showing the dialog, because onCreate reads it on the first show. A
     * null message leaves the message view as the layout defines it.
     */
    private CharSequence mMessage;
    private static GVSProgressDialog mProgressDialog;

    public GVSProgressDialog(Context context) {
        super(context, R.style.Dialog_NoTitle);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_progress);
        TextView tvMessage = (TextView) findViewById(R.id.tv_message);
        if (mMessage != null) {
            tvMessage.setVisibility(View.VISIBLE);
            tvMessage.setText(mMessage);
        }
    }

    public static void show(Context context) {
        show(context, null);
    }

    public static void show(Context context, CharSequence message) {
        // A second show while one is open replaces that dialog rather than stacking a new one on
        // it.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        mProgressDialog = new GVSProgressDialog(context);
        mProgressDialog.mMessage = message;
        mProgressDialog.show();
    }

    public static void show(Context context, int resId) {
        show(context, GVSResourceHelper.getString(resId));
    }

    public static void close() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }
}
