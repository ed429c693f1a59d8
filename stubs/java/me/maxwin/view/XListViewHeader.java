/*
 * Stand-in for the XListView library's XListViewHeader, which no package registry serves: only the
 * members this app calls, plus what XListView needs. The header's visible height follows the
 * pull; an arrow turns when a release would refresh, and a spinner shows while refreshing.
 */
package me.maxwin.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.netease.gvs.R;

/**
 * Each state change updates the views. Ready turns the arrow up, going back to normal from ready
 * turns it down, and refreshing hides the arrow and shows the spinner. Setting the same state
 * again does nothing, so a running arrow animation is not restarted. The visible height is the
 * container's layout height, never set below zero.
 */
public class XListViewHeader extends LinearLayout {
    public static final int STATE_NORMAL = 0;
    public static final int STATE_READY = 1;
    public static final int STATE_REFRESHING = 2;

    private static final int ROTATE_DURATION = 180;

    private final View mContainer;
    private final View mArrowView;
    private final View mProgressBar;
    private final TextView mHintView;
    private final TextView mTimeView;
    private final Animation mRotateUp;
    private final Animation mRotateDown;
    private int mState = STATE_NORMAL;

    public XListViewHeader(Context context) {
        super(context);
        mContainer = LayoutInflater.from(context).inflate(R.layout.xlistview_header, this, false);
        addView(mContainer);
        mArrowView = mContainer.findViewById(R.id.xlistview_header_arrow);
        mProgressBar = mContainer.findViewById(R.id.xlistview_header_progressbar);
        mHintView = (TextView) mContainer.findViewById(R.id.xlistview_header_hint_textview);
        mTimeView = (TextView) mContainer.findViewById(R.id.xlistview_header_time);

        mRotateUp = new RotateAnimation(0.0f, -180.0f, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        mRotateUp.setDuration(ROTATE_DURATION);
        mRotateUp.setFillAfter(true);
        mRotateDown = new RotateAnimation(-180.0f, 0.0f, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        mRotateDown.setDuration(ROTATE_DURATION);
        mRotateDown.setFillAfter(true);
    }

    public void setState(int state) {
        if (state == mState) {
            return;
        }
        if (state == STATE_REFRESHING) {
            mArrowView.clearAnimation();
            mArrowView.setVisibility(View.INVISIBLE);
            mProgressBar.setVisibility(View.VISIBLE);
            mHintView.setText(R.string.xlistview_header_hint_loading);
        } else {
            mArrowView.setVisibility(View.VISIBLE);
            mProgressBar.setVisibility(View.INVISIBLE);
            if (state == STATE_READY) {
                mArrowView.startAnimation(mRotateUp);
                mHintView.setText(R.string.xlistview_header_hint_ready);
            } else {
                if (mState == STATE_READY) {
                    mArrowView.startAnimation(mRotateDown);
                } else {
                    mArrowView.clearAnimation();
                }
                mHintView.setText(R.string.xlistview_header_hint_normal);
            }
        }
        mState = state;
    }

    public void setVisiableHeight(int height) {
        ViewGroup.LayoutParams lp = mContainer.getLayoutParams();
        lp.height = Math.max(height, 0);
        mContainer.setLayoutParams(lp);
    }

    public int getVisiableHeight() {
        return mContainer.getLayoutParams().height;
    }

    void setRefreshTime(CharSequence time) {
        mTimeView.setText(getContext().getString(R.string.xlistview_header_last_time) + time);
        mTimeView.setVisibility(View.VISIBLE);
    }
}
