/*
 * Arranges a ListAdapter's views into wrapping rows with an 8dp gap. It overrides both measuring
 * and layout, so LinearLayout's orientation logic is not used. setAdapter registers an observer,
 * so any data change calls populate, which discards all children and asks the adapter for fresh
 * views. onMeasure and onLayout walk the children with the same wrapping rule, so the positions
 * match the measured size. A click on any child reaches the listener with the clicked view.
 */
package com.netease.gvs.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import com.netease.gvs.util.GVSScreenHelper;

/**
 * Lays the adapter's views out in rows, left to right, starting a new row when the next view
 * does not fit. The children are rebuilt whenever the adapter's data changes.
 */
public class GVSFlowLinearLayout extends LinearLayout {

    public interface OnFlowItemClickListener {
        void onItemClick(View v);
    }

    private ListAdapter mAdapter;
    private OnFlowItemClickListener mListener;
    /**
     * Gap between neighbours in a row and between rows.
     */
    private int mSpacing;

    private DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            populate();
        }

        @Override
        public void onInvalidated() {
            populate();
        }
    };

    private OnClickListener mItemClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mListener != null) {
                mListener.onItemClick(v);
            }
        }
    };

    public GVSFlowLinearLayout(Context context) {
        this(context, null);
    }

    public GVSFlowLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mSpacing = GVSScreenHelper.dpToPx(context, 8);
    }

    /**
     * Unregisters from the previous adapter first, so changes to that adapter stop rebuilding this
     * layout.
     */
    public void setAdapter(ListAdapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mObserver);
        }
        mAdapter = adapter;
        mAdapter.registerDataSetObserver(mObserver);
        populate();
    }

    public void setOnFlowItemClickListener(OnFlowItemClickListener listener) {
        mListener = listener;
    }

    private void populate() {
        removeAllViews();
        for (int i = 0; i < mAdapter.getCount(); i++) {
            // convertView is always null here, so each rebuild creates every item view anew, with
            // no recycling.
            View child = mAdapter.getView(i, null, this);
            // The shared click listener reads mListener at click time, so a listener set after
            // populate still receives clicks.
            child.setOnClickListener(mItemClickListener);
            addView(child);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int maxWidth = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        int x = 0;
        int y = 0;
        int rowHeight = 0;
        int usedWidth = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            int w = child.getMeasuredWidth();
            // The x > 0 test keeps at least one child on each row, even one wider than maxWidth.
            // With maxWidth 200, spacing 8 and widths 120 and 100, the first child sits at 0 and x
            // becomes 128. Since 128 + 100 > 200, the second child starts a new row.
            if (x > 0 && x + w > maxWidth) {
                x = 0;
                y += rowHeight + mSpacing;
                rowHeight = 0;
            }
            x += w + mSpacing;
            // Subtracting mSpacing drops the gap after the row's last child from the used width.
            usedWidth = Math.max(usedWidth, x - mSpacing);
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
        }
        setMeasuredDimension(
                resolveSize(usedWidth + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(y + rowHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int maxWidth = r - l - getPaddingLeft() - getPaddingRight();
        int x = 0;
        int y = 0;
        int rowHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            // This is the same wrap test as in onMeasure, so each child lands in the row that its
            // measured height was counted in.
            if (x > 0 && x + w > maxWidth) {
                x = 0;
                y += rowHeight + mSpacing;
                rowHeight = 0;
            }
            child.layout(getPaddingLeft() + x, getPaddingTop() + y,
                    getPaddingLeft() + x + w, getPaddingTop() + y + h);
            x += w + mSpacing;
            rowHeight = Math.max(rowHeight, h);
        }
    }
}
