/*
 * Base for tabbed pages: a GVSTabView above a GVSViewPager, kept in step in both directions, with
 * pages supplied by a subclass's createAdapter. This fragment's show, hide and top-fragment state
 * are forwarded to the pager's current page, which must be a GVSEventBusFragment. The selected tab
 * index is saved in instance state and restored once the views are built.
 */
package com.netease.gvs.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.netease.gvs.R;
import com.netease.gvs.view.GVSTabView;
import com.netease.gvs.view.GVSViewPager;

public class GVSTabBaseFragment extends GVSOptionMenuFragment {
    private static final String TAG = GVSTabBaseFragment.class.getSimpleName();

    private static final String STATE_TAB_SELECTED = "state_tab_selected";

    private FragmentPagerAdapter mAdapter;

    protected GVSViewPager mPager;

    protected GVSTabView tvFilter;

    /**
     * Resource id of the tab entries; -1 means none, so the tab view keeps its own tabs. It must
     * be set through setTabsEntries before onActivityCreated to take effect.
     */
    private int mTabsEntries = -1;

    public static GVSTabBaseFragment newInstance() {
        return new GVSTabBaseFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tab_container, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initView(getView());
        // Restoring comes after initView because tvFilter and mPager exist only then. Both are set
        // so the tab and the page agree.
        if (savedInstanceState != null) {
            int tabSelected = savedInstanceState.getInt(STATE_TAB_SELECTED);
            tvFilter.setTabSelected(tabSelected);
            mPager.setCurrentItem(tabSelected);
        }
    }

    @Override
    protected void onShow() {
        super.onShow();
        GVSEventBusFragment fragment = getCurrentFragment();
        if (fragment != null) {
            fragment.onShow();
        }
    }

    @Override
    protected void onHide() {
        super.onHide();
        GVSEventBusFragment fragment = getCurrentFragment();
        if (fragment != null) {
            fragment.onHide();
        }
    }

    @Override
    public void setTopFragment(boolean isTopFragment) {
        super.setTopFragment(isTopFragment);
        // The guard covers the default null adapter and calls made before initView. Once both
        // exist, the current page gets the same top flag.
        if (mAdapter != null && mPager != null) {
            getCurrentFragment().setTopFragment(isTopFragment);
        }
    }

    protected void initView(View parent) {
        tvFilter = (GVSTabView) parent.findViewById(R.id.tv_tab);
        if (mTabsEntries > 0) {
            tvFilter.setTabs(mTabsEntries);
        }
        tvFilter.setOnGVSTabChangeListener(new GVSTabView.OnGVSTabChangeListener() {
            @Override
            public void onTabChanged(GVSTabView tab, int selection) {
                mPager.setCurrentItem(selection, true);
            }
        });

        mAdapter = createAdapter();
        mPager = (GVSViewPager) parent.findViewById(R.id.pager);
        // Swipes update the tab highlight, and the tab listener above moves the pager, so input on
        // either side keeps both in step.
        mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int pos) {
                tvFilter.setTabSelected(pos);
                onPageChange(pos);
            }
        });
        mPager.setAdapter(mAdapter);
    }

    /**
     * Returns null by default, which leaves the pager without pages and makes getCurrentFragment
     * return null. Subclasses return their own adapter.
     */
    protected FragmentPagerAdapter createAdapter() {
        return null;
    }

    protected void onPageChange(int pos) {
        if (mAdapter != null && mPager != null) {
            // After a page change, the newly current page takes this fragment's top state.
            getCurrentFragment().setTopFragment(isTopFragment());
        }
    }

    protected GVSEventBusFragment getCurrentFragment() {
        if (mAdapter == null || mPager == null) {
            return null;
        }
        // instantiateItem adds a missing page only in a transaction that finishUpdate commits: without
        // it, a call before the pager's first layout leaves a second copy of the page for it to add.
        mAdapter.startUpdate(mPager);
        GVSEventBusFragment fragment = (GVSEventBusFragment) mAdapter.instantiateItem(mPager, mPager.getCurrentItem());
        mAdapter.finishUpdate(mPager);
        return fragment;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (tvFilter != null) {
            // Saved only once the view exists. The value is read back in onActivityCreated.
            outState.putInt(STATE_TAB_SELECTED, tvFilter.getTabSelected());
        }
    }

    protected void setTabsEntries(int resId) {
        mTabsEntries = resId;
    }

    /**
     * Placeholder adapter with no pages. It is non-static so syncTopFragment can pass the
     * enclosing fragment's top flag to a page.
     */
    public class GVSPageAdapter extends FragmentPagerAdapter {
        public GVSPageAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return null;
        }

        @Override
        public int getCount() {
            return 0;
        }

        protected void syncTopFragment(GVSEventBusFragment fragment) {
            fragment.setTopFragment(isTopFragment());
        }
    }
}
