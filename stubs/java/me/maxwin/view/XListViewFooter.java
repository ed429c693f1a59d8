/*
 * Stand-in for the XListView library's XListViewFooter, which no package registry serves: only the
 * members this app calls (mHintView and mProgressBar are protected, as the app's subclass needs),
 * plus what XListView needs. Its bottom margin grows when the list end is pulled up.
 */
package me.maxwin.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.netease.gvs.R;

public class XListViewFooter extends LinearLayout {
    public static final int STATE_NORMAL = 0;
    public static final int STATE_READY = 1;
    public static final int STATE_LOADING = 2;

    private View mContentView;
    protected View mProgressBar;
    protected TextView mHintView;

    public XListViewFooter(Context context) {
        super(context);
        initView(context);
    }

    public XListViewFooter(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        mContentView = LayoutInflater.from(context).inflate(R.layout.xlistview_footer, this, false);
        addView(mContentView);
        mProgressBar = mContentView.findViewById(R.id.xlistview_footer_progressbar);
        mHintView = (TextView) mContentView.findViewById(R.id.xlistview_footer_hint_textview);
    }

    public void setState(int state) {
        mHintView.setVisibility(View.INVISIBLE);
        mProgressBar.setVisibility(View.INVISIBLE);
        if (state == STATE_READY) {
            mHintView.setVisibility(View.VISIBLE);
            mHintView.setText(R.string.xlistview_footer_hint_ready);
        } else if (state == STATE_LOADING) {
            mProgressBar.setVisibility(View.VISIBLE);
        } else {
            mHintView.setVisibility(View.VISIBLE);
            mHintView.setText(R.string.xlistview_footer_hint_normal);
        }
    }

    void setBottomMargin(int margin) {
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mContentView.getLayoutParams();
        lp.bottomMargin = Math.max(margin, 0);
        mContentView.setLayoutParams(lp);
    }

    int getBottomMargin() {
        return ((LinearLayout.LayoutParams) mContentView.getLayoutParams()).bottomMargin;
    }

    /** Collapses the footer to no height, for lists that cannot load more. */
    void hide() {
        setContentHeight(0);
    }

    void show() {
        setContentHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private void setContentHeight(int height) {
        ViewGroup.LayoutParams lp = mContentView.getLayoutParams();
        lp.height = height;
        mContentView.setLayoutParams(lp);
    }
}
