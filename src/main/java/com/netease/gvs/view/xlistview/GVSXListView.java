/*
 * Extends the pull-to-refresh list so that a move over a child that can still scroll horizontally
 * is not intercepted by the list, while a tap on such a child is also fed to the list's own touch
 * handling. It swaps in a footer whose hint text can be changed, starts load-more when scrolling
 * down reaches the last items, and adds a refresh that can be started from code. It works on state
 * inherited from the parent list (refresh and load flags, header, footer, listener), so it relies
 * on the parent having set those up.
 */
package com.netease.gvs.view.xlistview;

import android.content.Context;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.netease.gvs.R;
import com.netease.gvs.app.GVSHandler;
import com.netease.gvs.util.GVSResourceHelper;

import me.maxwin.view.XListView;
import me.maxwin.view.XListViewHeader;

/**
 * 改进后的XListView，支持长列表中上下滚动时左右滑动的画廊控件不触发XListView滚动
 * 
 */
public class GVSXListView extends XListView {
    private static final String TAG = GVSXListView.class.getSimpleName();

    // 语义识别器，此外用于Single Tap的判断
    private GestureDetectorCompat mDetector;

    // 是否单击
    private boolean mSingleTap;
    // 是否在可滚动的视图上
    private boolean mOnScrollableView;
    // 是否正在滚动
    private boolean mScrolling;

    private float mPointDownX;
    private float mPointDownY;

    // 最后显示的位置，用于上拉加载更多
    private int mLastVisiblePosition;

    public GVSXListView(Context context) {
        super(context);
        init();
    }

    public GVSXListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public GVSXListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        mDetector = new GestureDetectorCompat(getContext(), new GestureListener());
    }

    /**
     * 实现点击后触发刷新的接口
     */
    public void startRefresh() {
        // Acts like a pull release: grows the header by the gap to its full height, shows the
        // refreshing state and calls onRefresh; while already refreshing it does nothing.
        if (mEnablePullRefresh && !mPullRefreshing) {
            mPullRefreshing = true;
            updateHeaderHeight(mHeaderViewHeight - mHeaderView.getVisiableHeight());
            mHeaderView.setState(XListViewHeader.STATE_REFRESHING);
            if (mListViewListener != null) {
                mListViewListener.onRefresh();
            }
        }
    }

    /**
     * @return mPullRefreshing
     */
    public boolean isPullRefreshing() {
        return mPullRefreshing;
    }

    /**
     * 设置是否正在刷新
     * 
     * @param pullRefreshing 是否正在刷新
     */
    public void setPullRefreshing(boolean pullRefreshing) {
        // Only sets the flag; header height and state are left unchanged.
        mPullRefreshing = pullRefreshing;
    }

    /**
     * @return mPullLoading
     */
    public boolean isPullLoading() {
        return mPullLoading;
    }

    @Override
    public void stopLoadMore() {
        // Always shows the no-more-data hint; if the footer fits on screen, after 1 s the list
        // scrolls back by the footer's height over 1 s, and 1 s later the hint returns to
        // load-more.
        super.stopLoadMore();
        setFooterHint(R.string.toast_no_more_data);
        if (mFooterView.getBottom() <= getHeight()) {
            GVSHandler.getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    smoothScrollBy(-mFooterView.getHeight(), 1000);
                    GVSHandler.getHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            setFooterHint(R.string.load_more);
                        }
                    }, 1000);
                }
            }, 1000);
        }
    }

    @Override
    protected void initWithContext(Context context) {
        // The footer hint methods below cast mFooterView to the custom footer, which holds because
        // it is assigned here.
        super.initWithContext(context);
        // 替换为自定义的底部视图
        mFooterView = new GVSXListViewFooter(context);
    }

    /*
     * 提供单击响应、上下滚动中左右滑动不触发滚动的方法
     * @see
     * me.maxwin.view.XListView#onInterceptTouchEvent(android.view.MotionEvent)
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean result = false;
        // The detector sees every intercepted event; because only onSingleTapUp returns true,
        // mSingleTap is set on the ACTION_UP that completes a tap.
        mSingleTap = mDetector.onTouchEvent(ev);
        switch (ev.getAction() & MotionEvent.ACTION_MASK) {
        case MotionEvent.ACTION_MOVE:
            // dx 100 asks whether a child can scroll toward its left start; if so the list returns
            // false without calling super, leaving the gesture to the child, and otherwise falls
            // through to the down handling.
            if (canScroll(this, false, 100, (int) ev.getX(), (int) ev.getY())) {
                mScrolling = true;
                return result;
            }
            // 子view不可横向滚动时，按按下时的方式处理
        case MotionEvent.ACTION_DOWN:
            // Remembers whether the touch is over such a child, for the tap check on ACTION_UP.
            mOnScrollableView = canScroll(this, false, 100, (int) ev.getX(), (int) ev.getY());
            break;
        case MotionEvent.ACTION_UP:
            // A tap that landed on a horizontally scrollable child is also passed to the list's
            // own onTouchEvent.
            if (mSingleTap && mOnScrollableView) {
                onTouchEvent(ev);
            }
            mScrolling = false;
            break;
        default:
            break;
        }
        result = super.onInterceptTouchEvent(ev);
        return result;
    }

    /*
     * 判断是否允许滚动，就是子view滚动是否能够达到0边界
     */
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        // Walks children from last to first, converting the point into each child's coordinates
        // with the parent's scroll offset, and returns true once a descendant under the point can
        // scroll; the root is never tested itself, since checkV is false for it.
        if (v instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) v;
            final int scrollX = v.getScrollX();
            final int scrollY = v.getScrollY();
            final int count = group.getChildCount();
            for (int i = count - 1; i >= 0; i--) {
                final View child = group.getChildAt(i);
                if (x + scrollX >= child.getLeft() && x + scrollX < child.getRight()
                        && y + scrollY >= child.getTop() && y + scrollY < child.getBottom()
                        && canScroll(child, true, dx, x + scrollX - child.getLeft(), y + scrollY
                                - child.getTop())) {
                    return true;
                }
            }
        }
        return checkV && ViewCompat.canScrollHorizontally(v, -dx);
    }

    /*
     * 单击检测
     */
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        /**
         * Only a single tap up is reported as handled.
         */
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return true;
        }
    }

    /*
     * 设置上拉view的操作
     * @param enable 操作是否可用
     * @param clickable 点击是否可用
     */
    public void setPullLoadEnable(boolean enable, boolean clickable) {
        super.setPullLoadEnable(enable);
        // Clickability is set apart from whether loading is enabled.
        mFooterView.setClickable(clickable);
    }

    /**
     * 提供源XListView不提供的设置底部提示文字的方法
     * 
     * @param hintText
     */
    public void setFooterHintReady(CharSequence hintText) {
        ((GVSXListViewFooter) mFooterView).setHintTextReady(hintText);
    }

    /**
     * Stored for the footer's next normal-state setState rather than shown now.
     */
    public void setFooterHintNormal(CharSequence hintText) {
        ((GVSXListViewFooter) mFooterView).setHintTextNormal(hintText);
    }

    public void setFooterHintNormal(int resId) {
        setFooterHintNormal(GVSResourceHelper.getString(resId));
    }

    /**
     * Shown at once but not stored, so the next ready or normal setState replaces it.
     */
    public void setFooterHint(CharSequence hintText) {
        ((GVSXListViewFooter) mFooterView).setHintText(hintText);
    }

    public void setFooterHint(int resId) {
        ((GVSXListViewFooter) mFooterView).setHintText(resId);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
            int totalItemCount) {
        super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        if (mEnablePullLoad) {
            int pos = firstVisibleItem + visibleItemCount;
            // pos is the index just past the last visible item. Loading fires when scrolling down
            // reaches or passes the point where one item remains below. For example, first 10,
            // visible 11, total 22 gives pos 21, so it loads.
            if (pos >= totalItemCount - 1 && mLastVisiblePosition < totalItemCount - 1) {
                // 最后一个元素需要出现
                if (mPullLoading == false) {
                    // The flag blocks repeat calls while it is set.
                    mPullLoading = true;
                    if (mListViewListener != null) {
                        mListViewListener.onLoadMore();
                    }
                }
            }
            // Storing pos makes loading start only when a scroll first crosses the threshold;
            // while pos stays at or past it the previous-position check fails.
            mLastVisiblePosition = pos;
        }
    }
}
