package cn.zalrevex.views.xswipelistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.TextView;

import com.fortysevendeg.swipelistview.BaseSwipeListViewListener;
import com.netease.gvs.R;

import me.maxwin.view.XListView;
import me.maxwin.view.XListViewFooter;

/**
 * A pull-to-refresh list (XListView) whose rows swipe: a row holds a front view (id swipe_front)
 * over a back view (id swipe_back, at the row's right). Dragging the front to the left uncovers the
 * back; let go past half the back's width the row stays open, else it closes. A tap on a row's
 * front tells the swipe listener onClickFrontView, a tap on an open row's back onClickBackView;
 * both with the adapter's position. Touching another row closes the open one. e() shows the footer
 * loading while the list's data are being fetched; setPullLoadEnable(false) hides it again, unless
 * a footer hint is set (showNoMoreData, setFooterHint, setPullLoadEnable(boolean, int)): then the
 * footer shows the hint until the next refresh ends or loading more is on again.
 * In selectable mode rows don't swipe and a tap on either side is a front tap; the adapter draws
 * each row's front getSelectOffset() to the right, over the row's check box.
 */
public class NXSwipeListView extends XListView {

    private static final int ANIMATION_TIME = 200;

    private BaseSwipeListViewListener swipeListener;
    private int touchSlop;
    private float downX;
    private float downY;
    private int downPosition = INVALID_POSITION;
    private View downFront;
    private float startTranslation;
    private boolean swiping;
    private boolean moved;
    private View openedFront;
    private int footerHint;

    /** True while rows are picked rather than opened (setSelectableMode). */
    public boolean selectableMode;

    /** True from a pull to refresh until stopRefresh: the coming page replaces the rows. */
    public boolean refreshing;

    /** Selectable mode, on or off. */
    public interface SelectableMode {
        /** Told once the rows have been drawn for the new mode. */
        interface Listener {
            void onSelectableModeChanged();
        }
    }

    public NXSwipeListView(Context context) {
        super(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public NXSwipeListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /** The footer's loading state, before any load more (the name the later pages call). */
    public void e() {
        mPullLoading = true;
        mFooterView.setState(XListViewFooter.STATE_LOADING);
    }

    public void setSwipeListViewListener(BaseSwipeListViewListener listener) {
        swipeListener = listener;
    }

    @Override
    public void setXListViewListener(final IXListViewListener listener) {
        super.setXListViewListener(listener == null ? null : new IXListViewListener() {
            @Override
            public void onRefresh() {
                refreshing = true;
                listener.onRefresh();
            }

            @Override
            public void onLoadMore() {
                listener.onLoadMore();
            }
        });
    }

    @Override
    public void stopRefresh() {
        super.stopRefresh();
        refreshing = false;
        footerHint = 0;
    }

    @Override
    public void setPullLoadEnable(boolean enable) {
        if (enable) {
            footerHint = 0;
        }
        super.setPullLoadEnable(enable || footerHint != 0);
        if (!enable && footerHint != 0) {
            // the footer stays, showing the hint, and loads nothing more
            mEnablePullLoad = false;
            mFooterView.setOnClickListener(null);
            ((TextView) mFooterView.findViewById(R.id.xlistview_footer_hint_textview)).setText(footerHint);
        }
    }

    /** Loading more on or off, with the hint the footer shows while it is off. */
    public void setPullLoadEnable(boolean enable, int hintRes) {
        footerHint = hintRes;
        setPullLoadEnable(enable);
    }

    /** The list's end is reached: loading more goes off and the footer says so. */
    public void showNoMoreData() {
        setPullLoadEnable(false, R.string.toast_no_more_data);
    }

    /** The text the footer shows while loading more is off. */
    public void setFooterHint(int hintRes) {
        footerHint = hintRes;
        if (!mEnablePullLoad) {
            setPullLoadEnable(false);
        }
    }

    /** How far a row's front moves right in selectable mode, uncovering its check box. */
    public float getSelectOffset() {
        return getResources().getDimension(R.dimen.swipe_select_offset);
    }

    public void setSelectableMode(boolean selectable, SelectableMode.Listener listener) {
        selectableMode = selectable;
        if (openedFront != null) {
            close(openedFront);
        }
        invalidateViews();
        if (listener != null) {
            listener.onSelectableModeChanged();
        }
    }

    /** Closes the row at the adapter's position, if it is open and shown. */
    public void closeAnimate(int position) {
        View front = frontAt(position);
        if (front != null) {
            close(front);
        }
    }

    /**
     * The row at the adapter's position is about to leave the adapter: it is closed at once, so
     * the view the list draws again for another row comes back closed.
     */
    public void dismiss(int position) {
        View front = frontAt(position);
        if (front != null) {
            front.animate().cancel();
            front.setTranslationX(0);
            if (front == openedFront) {
                openedFront = null;
            }
        }
    }

    private View frontAt(int position) {
        View row = getChildAt(position + getHeaderViewsCount() - getFirstVisiblePosition());
        return row == null ? null : row.findViewById(R.id.swipe_front);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (swipeListener != null) {
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    track(ev);
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (startsSwipe(ev)) {
                        return true;
                    }
                    break;
            }
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (swipeListener == null) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                track(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                if (swiping || startsSwipe(ev)) {
                    float x = startTranslation + ev.getX() - downX;
                    downFront.setTranslationX(Math.max(-backWidth(downFront), Math.min(0, x)));
                    return true;
                }
                if (Math.abs(ev.getY() - downY) > touchSlop) {
                    moved = true;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (swiping) {
                    settle();
                    return true;
                }
                if (!moved && downFront != null) {
                    tap(ev.getX());
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                if (swiping) {
                    settle();
                    return true;
                }
                break;
        }
        return super.onTouchEvent(ev);
    }

    private void track(MotionEvent ev) {
        downX = ev.getX();
        downY = ev.getY();
        moved = false;
        swiping = false;
        int position = pointToPosition((int) downX, (int) downY);
        View row = position == INVALID_POSITION ? null : getChildAt(position - getFirstVisiblePosition());
        downFront = row == null ? null : row.findViewById(R.id.swipe_front);
        downPosition = downFront == null ? INVALID_POSITION : position;
        if (openedFront != null && openedFront != downFront) {
            close(openedFront);
        }
        startTranslation = downFront == null ? 0 : downFront.getTranslationX();
    }

    private boolean startsSwipe(MotionEvent ev) {
        float dx = ev.getX() - downX;
        if (!swiping && !selectableMode && downFront != null && Math.abs(dx) > touchSlop
                && Math.abs(dx) > Math.abs(ev.getY() - downY)) {
            swiping = true;
            moved = true;
        }
        return swiping;
    }

    /** Opens the row let go past half its back's width, else closes it. */
    private void settle() {
        swiping = false;
        float width = backWidth(downFront);
        if (-downFront.getTranslationX() > width / 2) {
            downFront.animate().translationX(-width).setDuration(ANIMATION_TIME);
            openedFront = downFront;
        } else {
            close(downFront);
        }
    }

    private void tap(float x) {
        int position = downPosition - getHeaderViewsCount();
        if (downFront == openedFront && downFront.getTranslationX() < 0) {
            boolean onBack = x >= downFront.getRight() + downFront.getTranslationX();
            close(downFront);
            if (onBack) {
                swipeListener.onClickBackView(position);
            }
        } else {
            swipeListener.onClickFrontView(position);
        }
    }

    private void close(View front) {
        front.animate().translationX(0).setDuration(ANIMATION_TIME);
        if (front == openedFront) {
            openedFront = null;
        }
    }

    private static float backWidth(View front) {
        View back = ((View) front.getParent()).findViewById(R.id.swipe_back);
        return back != null ? back.getWidth() : front.getWidth();
    }
}
