/*
 * Base for fragments that host a view pager: each hook here runs its own super handling first and
 * then passes the same call on to the page that getCurrentFragment returns, skipping it when that
 * is null. onShow and onHide are final, so subclasses can change only which page receives the
 * calls.
 */
package com.netease.gvs.fragment;

public abstract class GVSViewPagerContainerFragment extends GVSOptionMenuFragment {

    private static final String TAG = GVSViewPagerContainerFragment.class.getSimpleName();

    /**
     * 获取viewpager当前页的内容
     *
     * @return 当前内容
     */
    protected abstract GVSEventBusFragment getCurrentFragment();

    @Override
    protected void refreshData() {
        super.refreshData();

        GVSEventBusFragment fragment = getCurrentFragment();
        if (fragment != null) {
            fragment.refreshData();
        }
    }

    @Override
    protected void onPagePause() {
        super.onPagePause();

        GVSEventBusFragment fragment = getCurrentFragment();
        if (fragment != null) {
            fragment.onPagePause();
        }
    }

    @Override
    protected final void onShow() {
        super.onShow();

        GVSEventBusFragment fragment = getCurrentFragment();
        if (fragment != null) {
            fragment.onShow();
        }
    }

    @Override
    protected final void onHide() {
        super.onHide();

        GVSEventBusFragment fragment = getCurrentFragment();
        if (fragment != null) {
            fragment.onHide();
        }
    }
}
