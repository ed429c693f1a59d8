/*
 * Footer that shows either a hint or a progress bar for the current load state, using caller-set
 * texts for the ready and normal hints when given and resource strings otherwise.
 */
package com.netease.gvs.view.xlistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.netease.gvs.R;

import me.maxwin.view.XListViewFooter;

/**
 * 列表底部控件，支持自定义提示文字
 * 
 */
public class GVSXListViewFooter extends XListViewFooter {
    private static final String TAG = GVSXListViewFooter.class.getSimpleName();

    private CharSequence mHintTextReady;
    private CharSequence mHintTextNormal;

    public GVSXListViewFooter(Context context) {
        super(context);
    }

    public GVSXListViewFooter(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setState(int state) {
        // Both views are hidden first, then exactly one is shown for the state.
        mHintView.setVisibility(View.INVISIBLE);
        mProgressBar.setVisibility(View.INVISIBLE);
        mHintView.setVisibility(View.INVISIBLE);
        if (state == STATE_READY) {
            mHintView.setVisibility(View.VISIBLE);
            if (mHintTextReady != null) {
                mHintView.setText(mHintTextReady);
            } else {
                mHintView.setText(R.string.xlistview_footer_hint_ready);
            }
        } else if (state == STATE_LOADING) {
            mProgressBar.setVisibility(View.VISIBLE);
        } else {
            // Any state other than ready or loading shows the normal hint.
            mHintView.setVisibility(View.VISIBLE);
            if (mHintTextNormal != null) {
                mHintView.setText(mHintTextNormal);
            } else {
                mHintView.setText(R.string.xlistview_footer_hint_normal);
            }
        }
    }

    /**
     * Passing null restores the resource text on the next ready setState.
     */
    public void setHintTextReady(CharSequence hintText) {
        mHintTextReady = hintText;
    }

    public void setHintTextNormal(CharSequence hintText) {
        mHintTextNormal = hintText;
    }

    /**
     * Changes the text at once without storing it, so the next ready or normal setState replaces
     * it.
     */
    public void setHintText(CharSequence hintText) {
        mHintView.setText(hintText);
    }

    public void setHintText(int resId) {
        mHintView.setText(resId);
    }
}
