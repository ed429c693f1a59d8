/*
 * Extends GridView so header views can sit above the adapter's cells, each header filling a full
 * row. addHeaderView wraps each view in a FullWidthFixedViewsLayout and records it in
 * mHeaderViewInfos. setAdapter builds a HeaderViewGridAdapter that holds this same list by
 * reference, so a header added later shows up after a notifyDataSetChanged. The wrapper reserves
 * numColumns positions per header, and onMeasure pushes the grid's measured column count into it.
 */
package com.netease.gvs.view;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.WrapperListAdapter;

import java.util.ArrayList;

/**
 * A grid with header views above its cells. A header takes a whole row: its container sits in the
 * row's first cell and is as wide as the grid, the row's other cells are empty. Headers are added
 * before setAdapter, which then wraps the adapter with them (HeaderViewGridAdapter), or later onto
 * that wrapper.
 */
public class GVSHeaderGridView extends GridView {

    /**
     * Bookkeeping for one header: the caller's view, the container actually handed to the grid,
     * and the item data and selectability reported for its row.
     */
    public static class FixedViewInfo {
        public View view;
        public ViewGroup viewContainer;
        public Object data;
        public boolean isSelectable;
    }

    private final ArrayList<FixedViewInfo> mHeaderViewInfos = new ArrayList<FixedViewInfo>();

    public GVSHeaderGridView(Context context) {
        super(context);
    }

    public GVSHeaderGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GVSHeaderGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void addHeaderView(View v) {
        addHeaderView(v, null, true);
    }

    /**
     * data is what getItemAtPosition gives for the header's cell; isSelectable whether that cell
     * can be selected and clicked.
     */
    public void addHeaderView(View v, Object data, boolean isSelectable) {
        ListAdapter adapter = getAdapter();
        // Only a wrapper can take new headers, because a plain adapter knows nothing of them. With
        // no adapter yet, the header is only recorded, for setAdapter to use later.
        if (adapter != null && !(adapter instanceof HeaderViewGridAdapter)) {
            throw new IllegalStateException("Cannot add header view to grid -- setAdapter has already been called.");
        }
        FixedViewInfo info = new FixedViewInfo();
        FrameLayout container = new FullWidthFixedViewsLayout(getContext());
        container.addView(v);
        info.view = v;
        info.viewContainer = container;
        info.data = data;
        info.isSelectable = isSelectable;
        mHeaderViewInfos.add(info);
        // The wrapper holds this same list, so a change notification alone makes the grid query
        // counts and views again.
        if (adapter != null) {
            ((HeaderViewGridAdapter) adapter).notifyDataSetChanged();
        }
    }

    public int getHeaderViewCount() {
        return mHeaderViewInfos.size();
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // With no headers, the grid gets the adapter unwrapped, and any later addHeaderView call
        // throws because that adapter is not a wrapper.
        if (!mHeaderViewInfos.isEmpty() && adapter != null) {
            HeaderViewGridAdapter wrapper = new HeaderViewGridAdapter(mHeaderViewInfos, adapter);
            // Only a count above 1 is passed on. Otherwise the wrapper keeps its default of 1
            // until onMeasure supplies the measured count.
            if (getNumColumns() > 1) {
                wrapper.setNumColumns(getNumColumns());
            }
            super.setAdapter(wrapper);
        } else {
            super.setAdapter(adapter);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // the columns are known once measured: each header's row holds that many cells
        ListAdapter adapter = getAdapter();
        if (adapter instanceof HeaderViewGridAdapter) {
            ((HeaderViewGridAdapter) adapter).setNumColumns(getNumColumns());
        }
    }

    /** A header's container: it measures as wide as the grid's content, over the row's other cells. */
    class FullWidthFixedViewsLayout extends FrameLayout {

        FullWidthFixedViewsLayout(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Ignores the width the grid offers for one cell and uses the grid's inner width
            // instead, so the header spans every column of its row.
            int width = GVSHeaderGridView.this.getMeasuredWidth() - GVSHeaderGridView.this.getPaddingLeft()
                    - GVSHeaderGridView.this.getPaddingRight();
            // Keeps the parent's measure mode and replaces only the size.
            super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.getMode(widthMeasureSpec)), heightMeasureSpec);
        }
    }

    /**
     * The grid's adapter with the headers before its items: numColumns cells per header, the first
     * holding the header, the others empty views as high as it.
     */
    public static class HeaderViewGridAdapter implements WrapperListAdapter, Filterable {

        private final DataSetObservable mDataSetObservable = new DataSetObservable();
        private final ListAdapter mAdapter;
        private final ArrayList<FixedViewInfo> mHeaderViewInfos;
        /**
         * Starts at 1, so until setNumColumns is called each header takes a single position.
         */
        private int mNumColumns = 1;

        public HeaderViewGridAdapter(ArrayList<FixedViewInfo> headerViewInfos, ListAdapter adapter) {
            mAdapter = adapter;
            mHeaderViewInfos = headerViewInfos;
        }

        public int getHeadersCount() {
            return mHeaderViewInfos.size();
        }

        public void setNumColumns(int numColumns) {
            // Ignores zero or negative counts, such as GridView's AUTO_FIT, and skips the
            // notification when the count is unchanged. Without that check, the onMeasure call on
            // every pass would notify each time.
            if (numColumns > 0 && mNumColumns != numColumns) {
                mNumColumns = numColumns;
                notifyDataSetChanged();
            }
        }

        private int headerCells() {
            // With 2 headers and 3 columns, positions 0 to 5 belong to headers and wrapped item 0
            // sits at position 6.
            return getHeadersCount() * mNumColumns;
        }

        @Override
        public boolean isEmpty() {
            // Reports empty only when there are no headers as well as no wrapped items.
            return (mAdapter == null || mAdapter.isEmpty()) && getHeadersCount() == 0;
        }

        @Override
        public int getCount() {
            return headerCells() + (mAdapter == null ? 0 : mAdapter.getCount());
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            if (position < headerCells()) {
                // Only the first cell of a header's row can be enabled. With 3 columns, position 3
                // is header 1's cell, and positions 4 and 5 are always disabled.
                return position % mNumColumns == 0 && mHeaderViewInfos.get(position / mNumColumns).isSelectable;
            }
            return mAdapter != null && mAdapter.isEnabled(position - headerCells());
        }

        @Override
        public Object getItem(int position) {
            if (position < headerCells()) {
                return position % mNumColumns == 0 ? mHeaderViewInfos.get(position / mNumColumns).data : null;
            }
            return mAdapter == null ? null : mAdapter.getItem(position - headerCells());
        }

        @Override
        public long getItemId(int position) {
            if (position >= headerCells() && mAdapter != null) {
                return mAdapter.getItemId(position - headerCells());
            }
            // Header and filler positions have no id, so they report -1.
            return -1;
        }

        @Override
        public boolean hasStableIds() {
            return mAdapter != null && mAdapter.hasStableIds();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (position < headerCells()) {
                ViewGroup header = mHeaderViewInfos.get(position / mNumColumns).viewContainer;
                if (position % mNumColumns == 0) {
                    return header;
                }
                // Filler cells reuse convertView when given one and stay invisible.
                View empty = convertView != null ? convertView : new View(parent.getContext());
                empty.setVisibility(View.INVISIBLE);
                // Taking the header's laid-out height makes the filler row as tall as the header.
                // The height reads as 0 until the header has been laid out.
                empty.setMinimumHeight(header.getHeight());
                return empty;
            }
            return mAdapter.getView(position - headerCells(), convertView, parent);
        }

        @Override
        public int getItemViewType(int position) {
            if (position < headerCells()) {
                // a header is never recycled; the empty cells have a type of their own
                return position % mNumColumns == 0 ? AdapterView.ITEM_VIEW_TYPE_HEADER_OR_FOOTER
                        : (mAdapter == null ? 0 : mAdapter.getViewTypeCount());
            }
            return mAdapter == null ? AdapterView.ITEM_VIEW_TYPE_HEADER_OR_FOOTER
                    : mAdapter.getItemViewType(position - headerCells());
        }

        @Override
        public int getViewTypeCount() {
            // One type beyond the wrapped adapter's count, the extra one being the type that
            // getItemViewType gives filler cells. For example, wrapped types 0 and 1 make fillers
            // type 2 of 3.
            return mAdapter == null ? 1 : mAdapter.getViewTypeCount() + 1;
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            // Registers the observer both here, for header changes sent through
            // notifyDataSetChanged, and on the wrapped adapter, so the wrapped adapter's own
            // changes reach the grid directly.
            mDataSetObservable.registerObserver(observer);
            if (mAdapter != null) {
                mAdapter.registerDataSetObserver(observer);
            }
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            mDataSetObservable.unregisterObserver(observer);
            if (mAdapter != null) {
                mAdapter.unregisterDataSetObserver(observer);
            }
        }

        @Override
        public Filter getFilter() {
            // Returns null when the wrapped adapter cannot filter.
            return mAdapter instanceof Filterable ? ((Filterable) mAdapter).getFilter() : null;
        }

        @Override
        public ListAdapter getWrappedAdapter() {
            return mAdapter;
        }

        public void notifyDataSetChanged() {
            mDataSetObservable.notifyChanged();
        }
    }
}
