/*
 * Shows a tab strip and a pager of video lists with one page per selected filter, where the
 * filters are categories or interests depending on filterType. Selected filter ids are read from
 * GVSSharedPreference as JSON, turned into pageFilters through GVSDataCache by reloadPages, and
 * written back by saveSelectedIds. A drop menu switches the filter type. A category menu shows the
 * selected filters in a draggable grid and the remaining ones in a plain grid, so items can be
 * reordered, deleted or added. Closing that menu saves the grid's order and rebuilds the pages.
 * Filter data is requested in onCreate, and the pages are rebuilt when the matching
 * GVSGameCategoryEvent arrives.
 */
package com.netease.gvs.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.zalrevex.views.dynamicgrid.DraggableGridAdapter;
import cn.zalrevex.views.dynamicgrid.DynamicGridView;

import com.netease.gvs.R;
import com.netease.gvs.app.GVSApplication;
import com.netease.gvs.data.GVSDataCache;
import com.netease.gvs.data.GVSSharedPreference;
import com.netease.gvs.entity.GVSFilter;
import com.netease.gvs.entity.GVSVideo;
import com.netease.gvs.event.GVSEvent;
import com.netease.gvs.event.GVSGameCategoryEvent;
import com.netease.gvs.http.GVSGameHttp;
import com.netease.gvs.http.GVSUserHttp;
import com.netease.gvs.util.GVSLogger;
import com.netease.gvs.util.GVSResourceHelper;
import com.netease.gvs.util.GVSUtils;
import com.netease.gvs.view.GVSVideoCardView;

import java.util.ArrayList;
import java.util.List;

public class GVSUpTabFragment extends GVSViewPagerContainerFragment {

    private static final String TAG = GVSUpTabFragment.class.getSimpleName();

    /**
     * The two filterType values choose which cache lists, id list and preference key every method
     * below works on.
     */
    private static final int FILTER_TYPE_CATEGORY = 1;
    private static final int FILTER_TYPE_INTEREST = 2;

    /**
     * Any touch on the drop menu closes it; the touch is consumed only when it lies below the
     * view's bottom edge, otherwise it passes on to the views underneath.
     */
    private View.OnTouchListener dropTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            hideDropMenu();
            return event.getY() > v.getHeight();
        }
    };

    private int filterType;
    private ImageButton arrowButton;
    private View menuDrop;
    private ViewPager viewPager;
    private GVSPageAdapter pageAdapter;
    /**
     * Filters shown as pages, in tab order; the same list object is handed to the selected grid's
     * adapter in refreshGrid.
     */
    private List<GVSFilter> pageFilters;
    private View menuCategory;
    private View categoryTitleView;

    private ImageButton categoryButton;
    /**
     * Id lists keep the tab order and are stored as JSON strings; an empty list makes reloadPages
     * select every cached filter of that type.
     */
    private List<Integer> selectedCategoryIds;
    private List<Integer> selectedInterestIds;
    private TabLayout tabLayout;
    private DynamicGridView selectedGrid;
    private StickyGridAdapter selectedAdapter;
    /**
     * Cached filters of the current type that are not in pageFilters; it stays null until the
     * category menu is first opened, and refreshGrid uses that null to build both grid adapters
     * once.
     */
    private List<GVSFilter> unselectedFilters;
    private GridView unselectedGrid;
    private CategoryGridAdapter unselectedAdapter;

    /**
     * Moves a deleted filter from the selected grid to the end of the unselected grid and redraws
     * both; the page list itself changes only when the menu is closed.
     */
    private OnItemDeleteListener gridListener = new OnItemDeleteListener() {

        @Override
        public void onItemDelete(int position) {
            GVSFilter filter = (GVSFilter) selectedAdapter.getItem(position);
            unselectedFilters.add(filter);
            selectedAdapter.items.remove(filter);
            selectedAdapter.itemIds.remove(filter);
            selectedAdapter.notifyDataSetChanged();
            unselectedAdapter.notifyDataSetChanged();
        }
    };

    /**
     * Hides the tab strip and the category button while a video plays full screen and shows them
     * again afterwards; the null checks cover calls made before onActivityCreated has found the
     * views.
     */
    private GVSListWithPlayerFragment.FullScreenListener videoListListener = new GVSListWithPlayerFragment.FullScreenListener() {
        @Override
        public boolean onStateChanged(boolean fullScreen) {
            int visibility = fullScreen ? View.GONE : View.VISIBLE;
            if (tabLayout != null) {
                tabLayout.setVisibility(visibility);
            }
            if (categoryButton != null) {
                categoryButton.setVisibility(visibility);
            }
            return true;
        }
    };

    /**
     * The pager container forwards refresh, pause, show and hide to whatever page this returns.
     */
    @Override
    protected final GVSEventBusFragment getCurrentFragment() {
        return getCurrentVideoList();
    }

    public static GVSUpTabFragment newInstance() {
        return new GVSUpTabFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_up_tab, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Every new instance starts on categories; the type is not stored anywhere.
        filterType = FILTER_TYPE_CATEGORY;
        selectedCategoryIds = GVSUtils.jsonToList(GVSSharedPreference.getCategoryIds());
        selectedInterestIds = GVSUtils.jsonToList(GVSSharedPreference.getInterestIds());
        pageFilters = new ArrayList<>();
        pageAdapter = new GVSPageAdapter(getChildFragmentManager());

        // Both requests are tagged with this fragment's page id, and onEventMainThread reloads the
        // pages when their results have been stored.
        GVSGameHttp.getInstance().gameCategory(getPageId());

        // request the game styles
        GVSGameHttp.getInstance().gameStyles(getPageId());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        View view = getView();
        view.findViewById(R.id.menu_search).setOnClickListener(this);

        viewPager = (ViewPager) view.findViewById(R.id.viewpager);
        tabLayout = (TabLayout) view.findViewById(R.id.sliding_tabs);

        arrowButton = (ImageButton) view.findViewById(R.id.ibt_arrow);
        categoryButton = (ImageButton) view.findViewById(R.id.ibt_category);
        arrowButton.setOnClickListener(this);
        categoryButton.setOnClickListener(this);

        menuDrop = view.findViewById(R.id.menu_drop);
        menuDrop.setOnTouchListener(dropTouchListener);
        view.findViewById(R.id.tv_menu_category).setOnClickListener(this);
        view.findViewById(R.id.tv_menu_interest).setOnClickListener(this);

        menuCategory = view.findViewById(R.id.menu_category);
        categoryTitleView = view.findViewById(R.id.tv_menu_category_title);
        selectedGrid = (DynamicGridView) view.findViewById(R.id.gv_selected);
        unselectedGrid = (GridView) view.findViewById(R.id.gv_unselected);
        // Returning true consumes the long press, so it only starts edit mode and does not also
        // fire a click.
        selectedGrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                enableEditMode();
                return true;
            }
        });
        unselectedGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Removing by position from unselectedFilters keeps that list in step with the
                // grid that was tapped.
                selectedAdapter.addItem(unselectedFilters.remove(position));
                unselectedAdapter.notifyDataSetChanged();
            }
        });

        // The adapter has to be set before reloadPages, because setupWithViewPager builds the tabs
        // from the pager's adapter; the call also shows any filters that are already cached.
        viewPager.setAdapter(pageAdapter);
        reloadPages();
    }

    @Override
    protected final String getTitle() {
        // A filter type other than the two known ones falls back to the parent's title.
        switch (filterType) {
            case FILTER_TYPE_CATEGORY:
                return GVSResourceHelper.getString(R.string.up_title) + GVSResourceHelper.getString(R.string.up_category) + GVSResourceHelper.getString(R.string.right_bracket);
            case FILTER_TYPE_INTEREST:
                return GVSResourceHelper.getString(R.string.up_title) + GVSResourceHelper.getString(R.string.up_interest) + GVSResourceHelper.getString(R.string.right_bracket);
        }
        return super.getTitle();
    }

    @Override
    protected final void refreshData() {
        // The parent refreshes the current page; the user is fetched again only while someone is
        // logged in.
        super.refreshData();
        if (GVSApplication.isLogined()) {
            GVSUserHttp.getInstance().find(GVSApplication.getInstance().getUser_2());
        }
    }

    /**
     * Replaces the id list of the current filterType with the ids of the given filters in their
     * order and stores it, so the order dragged in the grid becomes the tab order; every element
     * must be a GVSFilter.
     */
    private void saveSelectedIds(List<?> filters) {
        switch (filterType) {
            case FILTER_TYPE_CATEGORY:
                selectedCategoryIds.clear();
                for (Object f : filters) {
                    selectedCategoryIds.add(((GVSFilter) f).getId());
                }
                GVSSharedPreference.setCategoryIds(GVSUtils.listToJson(selectedCategoryIds));
                break;
            case FILTER_TYPE_INTEREST:
                selectedInterestIds.clear();
                for (Object f : filters) {
                    selectedInterestIds.add(((GVSFilter) f).getId());
                }
                GVSSharedPreference.setInterestIds(GVSUtils.listToJson(selectedInterestIds));
                break;
        }
    }

    /**
     * Rebuilds pageFilters from the id list of the current type, then refreshes the pager and
     * relinks the tabs.
     */
    private void reloadPages() {
        pageFilters.clear();

        switch (filterType) {
            case FILTER_TYPE_CATEGORY:
                // With nothing saved, every cached filter is shown and saved. If the cache is
                // still empty, both lists stay empty and the next stored event fills them.
                if (selectedCategoryIds.isEmpty()) {
                    pageFilters.addAll(GVSDataCache.getInstance().getCategories());
                    saveSelectedIds(pageFilters);
                } else {
                    for (int id : selectedCategoryIds) {
                        GVSFilter filter = GVSDataCache.getInstance().getCategory(id);
                        // Ids no longer found in the cache are skipped, so saved ids [3, 9, 4]
                        // with 9 missing give the pages 3 and 4.
                        if (filter != null) {
                            pageFilters.add(filter);
                        }
                    }
                }
                break;
            case FILTER_TYPE_INTEREST:
                if (selectedInterestIds.isEmpty()) {
                    pageFilters.addAll(GVSDataCache.getInstance().getInterests());
                    saveSelectedIds(pageFilters);
                } else {
                    for (int id : selectedInterestIds) {
                        GVSFilter filter = GVSDataCache.getInstance().getInterest(id);
                        if (filter != null) {
                            pageFilters.add(filter);
                        }
                    }
                }
                break;
        }

        pageAdapter.notifyDataSetChanged();
        // tabLayout is null until onActivityCreated has found it, and a stored event can run this
        // before then.
        if (tabLayout != null) {
            tabLayout.setupWithViewPager(viewPager);
        }
    }

    private void setFilterType(int type) {
        // Selecting the type already shown does nothing.
        if (filterType != type) {
            if (menuCategory.getVisibility() == View.VISIBLE) {
                // The grid's edit is saved while filterType still holds the old type, so it goes
                // to the old type's id list; refreshGrid then fills both grids for the new type.
                saveSelectedIds(selectedAdapter.items);
                filterType = type;
                reloadPages();
                refreshGrid();
            } else {
                filterType = type;
                reloadPages();
            }
            updateTitle();
        }
    }

    /**
     * Puts DynamicGridView in its edit state, where items are dragged into another order. The
     * adapter's flag makes the delete buttons show.
     */
    private void enableEditMode() {
        selectedGrid.startEditMode();
        selectedAdapter.editMode = true;
        selectedAdapter.notifyDataSetChanged();
    }

    /**
     * Leaves drag mode and redraws so that the delete buttons hide again.
     */
    private void exitEditMode() {
        selectedGrid.stopEditMode();
        selectedAdapter.editMode = false;
        selectedAdapter.notifyDataSetChanged();
    }

    private void showCategoryMenu() {
        categoryButton.setSelected(true);
        // The grids are filled before the menu becomes visible, so it never shows stale lists.
        refreshGrid();
        menuCategory.setVisibility(View.VISIBLE);
        categoryTitleView.setVisibility(View.VISIBLE);
    }

    /**
     * Edit mode is left first, then the grid's order is saved and the pages are rebuilt from it,
     * so the tabs follow what the user arranged.
     */
    private void hideCategoryMenu() {
        exitEditMode();
        saveSelectedIds(selectedAdapter.items);
        reloadPages();
        categoryButton.setSelected(false);
        menuCategory.setVisibility(View.GONE);
        categoryTitleView.setVisibility(View.GONE);
    }

    private void hideDropMenu() {
        arrowButton.setSelected(false);
        menuDrop.setVisibility(View.GONE);
    }

    private void refreshGrid() {
        // Runs the first time the menu opens, after the views exist, so the adapters can be
        // attached to the grids.
        if (unselectedFilters == null) {
            unselectedFilters = new ArrayList<>();
            selectedAdapter = new StickyGridAdapter(getContext(), pageFilters, GVSResourceHelper.getInteger(R.integer.up_category_grid_columns_count),
                    gridListener);
            unselectedAdapter = new CategoryGridAdapter(getContext(), unselectedFilters);
            selectedGrid.setAdapter(selectedAdapter);
            unselectedGrid.setAdapter(unselectedAdapter);
        }
        unselectedFilters.clear();
        // Unselected items are the cached filters whose id matches no page filter: cache ids 0, 1,
        // 2, 3 with pages 0 and 2 give 1 and 3.
        List<GVSFilter> list = (filterType == FILTER_TYPE_CATEGORY) ? GVSDataCache.getInstance().getCategories() : GVSDataCache.getInstance().getInterests();
        for (GVSFilter item : list) {
            boolean exists = false;
            for(GVSFilter selectedItem : pageFilters){
                if(selectedItem.getId() == item.getId()){
                    exists = true;
                    break;
                }
            }
            if (!exists) {
                unselectedFilters.add(item);
            }
        }
        selectedAdapter.setItems(pageFilters);
        unselectedAdapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.menu_search:
                // Search is a tab of the main activity in this version: its tab button opens it.
                getActivity().findViewById(R.id.main_search).performClick();
                break;
            case R.id.ibt_arrow:
                // The arrow button's selected state records whether the drop menu is open.
                if (arrowButton.isSelected()) {
                    hideDropMenu();
                } else {
                    arrowButton.setSelected(true);
                    menuDrop.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.ibt_category:
                // The category button's selected state records whether the category menu is open;
                // closing it also saves and reloads the pages.
                if (categoryButton.isSelected()) {
                    hideCategoryMenu();
                } else {
                    showCategoryMenu();
                }
                break;
            case R.id.tv_menu_category:
                // setFilterType runs first, so an open category menu is saved under the old type
                // before the drop menu closes.
                setFilterType(FILTER_TYPE_CATEGORY);
                hideDropMenu();
                break;
            case R.id.tv_menu_interest:
                setFilterType(FILTER_TYPE_INTEREST);
                hideDropMenu();
                break;
            default:
                super.onClick(v);
                break;
        }
    }

    @Override
    public final boolean onBackPressed() {
        // Back closes one layer per press: the current page first, then the drop menu, then edit
        // mode, then the category menu. Edit mode is checked before the menu, so the first press
        // only stops editing and leaves the menu open.
        boolean handled = true;
        GVSVideoListFragment fragment = getCurrentVideoList();
        if (fragment == null || !fragment.onBackPressed()) {
            if (menuDrop.getVisibility() == View.VISIBLE) {
                hideDropMenu();
            } else if (selectedGrid.isEditMode()) {
                exitEditMode();
            } else if (menuCategory.getVisibility() == View.VISIBLE) {
                hideCategoryMenu();
            } else {
                handled = super.onBackPressed();
            }
        }
        return handled;
    }

    /**
     * Returns null before the views exist or while there are no pages.
     */
    private GVSVideoListFragment getCurrentVideoList() {
        if (pageAdapter != null && pageAdapter.getCount() > 0 && viewPager != null) {
            // instantiateItem hands back the pager's fragment for the current position, or creates
            // it through getItem if there is none yet.
            return (GVSVideoListFragment) pageAdapter.instantiateItem(viewPager, viewPager.getCurrentItem());
        }
        return null;
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    /////////////////////////////////////// Event bus ////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////////////////////////////

    public void onEventMainThread(GVSGameCategoryEvent e) {
        GVSLogger.v(TAG, "onEvent: " + e);
        // Only STORED events tagged with this fragment's page id are handled. Categories and
        // styles both rebuild the pages from GVSDataCache.
        if (e.getEventStatus() == GVSEvent.GVSEventStatus.STORED && getPageId() == e.getPageId()) {
            switch (e.getEventType()) {
                case GET:
                case GET_STYLES:
                    reloadPages();
                    break;
            }
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////// Inner class /////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////////////////////////////

    public class GVSPageAdapter extends FragmentStatePagerAdapter {

        /**
         * Fragments made by getItem, keyed by position, so that notifyDataSetChanged can point
         * them at new filters.
         */
        private SparseArray<GVSVideoListFragment> fragments;

        public GVSPageAdapter(FragmentManager fm) {
            super(fm);
            fragments = new SparseArray<>();
        }

        /**
         * Category pages pass the filter id in the third argument with -1 in the fourth, and
         * interest pages swap the two; a position past the list gives null.
         */
        @Override
        public Fragment getItem(int position) {
            GVSVideoListFragment fragment = null;
            if (pageFilters.size() > position) {
                switch (filterType) {
                    case FILTER_TYPE_CATEGORY:
                        fragment = GVSVideoListFragment.newInstance(GVSVideo.GVSVideoCategory.HOME_NEW, GVSVideoCardView.VideoViewType.PLAY, pageFilters.get(position).getId(), -1);
                        break;
                    case FILTER_TYPE_INTEREST:
                        fragment = GVSVideoListFragment.newInstance(GVSVideo.GVSVideoCategory.HOME_NEW, GVSVideoCardView.VideoViewType.PLAY, -1, pageFilters.get(position).getId());
                        break;
                }
            }
            if (fragment != null) {
                fragments.put(position, fragment);
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return pageFilters.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return pageFilters.get(position).getName();
        }

        /**
         * The pager keeps existing page fragments after a data change, so the new filter ids are
         * pushed into them here. For example, pages A, B, C becoming B, C set positions 0 and 1 to
         * B and C and skip position 2.
         */
        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();

            for (int i = 0; i < fragments.size(); i++) {
                int index = fragments.keyAt(i);
                if (index < pageFilters.size()) {
                    switch (filterType) {
                        case FILTER_TYPE_CATEGORY:
                            fragments.get(index).setFilter(pageFilters.get(index).getId(), -1);
                            break;
                        case FILTER_TYPE_INTEREST:
                            fragments.get(index).setFilter(-1, pageFilters.get(index).getId());
                            break;
                    }
                }
            }
        }
    }

    /**
     * Plain grid of unselected filters: each cell shows only the filter name, and tapping a cell
     * moves that filter to the selected grid.
     */
    public final class CategoryGridAdapter extends ArrayAdapter<GVSFilter> {

        public CategoryGridAdapter(Context context, List<GVSFilter> items) {
            super(context, R.layout.view_category_grid_item, items);
        }

        @Override
        public final View getView(final int position, View convertView, ViewGroup parent) {
            View view = convertView;

            final CategoryItemHolder holder;
            // Recycled cells keep their holder in the tag, so findViewById runs only when a cell
            // is first inflated.
            if (view == null) {
                view = LayoutInflater.from(getContext()).inflate(R.layout.view_category_grid_item, parent, false);
                holder = new CategoryItemHolder();
                holder.text = (TextView) view.findViewById(R.id.tv_text);
                view.setTag(holder);
            } else {
                holder = (CategoryItemHolder) view.getTag();
            }

            GVSFilter filter = getItem(position);
            holder.text.setText(filter.getName());

            return view;
        }

        final class CategoryItemHolder {
            TextView text;
        }
    }

    /**
     * Grid of selected filters. The filter with id 0 uses a layout without a delete button, every
     * other filter gets a delete button while editMode is set, and position 0 can neither be
     * dragged nor take a drop.
     */
    public final class StickyGridAdapter extends DraggableGridAdapter {

        private OnItemDeleteListener listener;
        /**
         * Set together with the grid's own edit mode by enableEditMode and exitEditMode in the
         * fragment.
         */
        boolean editMode;

        public StickyGridAdapter(Context context, List<?> list, int columnCount, OnItemDeleteListener listener) {
            super(context, list, columnCount);
            this.listener = listener;
        }

        @Override
        public final View getView(final int position, View convertView, ViewGroup parent) {
            GVSFilter filter = (GVSFilter) getItem(position);
            View view = convertView;
            // Each view type inflates its own layout, so a recycled view always carries the
            // matching holder.
            switch (getItemViewType(position)) {
                case 0:
                    final StickyItemHolder stickHolder;
                    if (view == null) {
                        view = LayoutInflater.from(context).inflate(R.layout.view_category_grid_stick_item, parent, false);
                        stickHolder = new StickyItemHolder();
                        stickHolder.text = (TextView) view.findViewById(R.id.tv_text);
                        view.setTag(stickHolder);
                    } else {
                        stickHolder = (StickyItemHolder) view.getTag();
                    }
                    stickHolder.text.setText(filter.getName());
                    break;
                case 1:
                    final StickyItemHolder holder;
                    if (view == null) {
                        view = LayoutInflater.from(context).inflate(R.layout.view_category_grid_item, parent, false);
                        holder = new StickyItemHolder();
                        holder.text = (TextView) view.findViewById(R.id.tv_text);
                        holder.deleteButton = (Button) view.findViewById(R.id.bt_delete);
                        view.setTag(holder);
                    } else {
                        holder = (StickyItemHolder) view.getTag();
                    }
                    holder.text.setText(filter.getName());
                    if (editMode) {
                        holder.deleteButton.setVisibility(View.VISIBLE);
                        // The listener captures the position at bind time; notifyDataSetChanged
                        // rebinds all cells, so after a delete the positions are current again.
                        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                listener.onItemDelete(position);
                            }
                        });
                    } else {
                        holder.deleteButton.setVisibility(View.GONE);
                    }
                    break;
            }
            return view;
        }

        /**
         * Keeps the first cell fixed: it cannot be dragged, and nothing can be dropped in front of
         * it.
         */
        @Override
        public final boolean canDrag(int pos) {
            return pos > 0;
        }

        @Override
        public final boolean canDrop(int pos) {
            return pos > 0;
        }

        /**
         * Must match the two values from getItemViewType, so recycling gives each type only views
         * of its own layout.
         */
        @Override
        public final int getViewTypeCount() {
            return 2;
        }

        @Override
        public final int getItemViewType(int position) {
            GVSFilter filter = (GVSFilter) getItem(position);
            return filter.getId() == 0 ? 0 : 1;
        }

        final class StickyItemHolder {
            TextView text;
            Button deleteButton;
        }
    }

    /**
     * Receives the adapter position of the selected item whose delete button was tapped.
     */
    public interface OnItemDeleteListener {
        void onItemDelete(int position);
    }
}
