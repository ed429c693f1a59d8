/*
 * Touch paging hangs on one flag. While it is false, both touch hooks return false without calling
 * the ViewPager versions, so the pager never picks up or tracks a drag.
 */
package com.netease.gvs.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager whose swiping can be turned off; setCurrentItem still changes pages.
 */
public class GVSViewPager extends ViewPager {

    private boolean mScrollable = true;

    public GVSViewPager(Context context) {
        super(context);
    }

    public GVSViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollable(boolean scrollable) {
        mScrollable = scrollable;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The short-circuit skips the ViewPager version, so with scrolling off no gesture is taken
        // from child views.
        return mScrollable && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return mScrollable && super.onTouchEvent(ev);
    }
}
