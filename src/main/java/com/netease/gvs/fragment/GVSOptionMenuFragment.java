package com.netease.gvs.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.netease.gvs.R;

/**
 * A page with its own action bar state: when it is shown it puts its title and Up arrow on the
 * action bar and rebuilds the options menu. Subclasses call super in onPrepareOptionsMenu, which
 * clears the menu, and then inflate their own items.
 */
public class GVSOptionMenuFragment extends GVSEventBusFragment implements View.OnClickListener {

    /**
     * Implemented by the host activity.
     */
    public interface OnFragmentListener {
        void onNavigationUp();

        void hindBottomBar();

        void showBottomBar();

        int getCurrentTab();

        int getActionBarHeight();

        /** Unread chat messages were read: what shows their counts is redrawn. */
        void updateUnreadCount();

        /** The signed-in user changed: the chat follows. */
        void handleInvalidUserIds();
    }

    protected OnFragmentListener mListener;
    protected ActionBar mActionBar;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mListener = (OnFragmentListener) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Read here rather than in onAttach: a restored fragment is attached before the activity
        // has set its toolbar as the action bar.
        mActionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
    }

    @Override
    protected void onShow() {
        super.onShow();
        mActionBar.setTitle(getTitle());
        mActionBar.setDisplayHomeAsUpEnabled(displayHomeAsUp());
        invalidateOptionMenu();
    }

    @Override
    protected void onHide() {
        super.onHide();
        hideKeyboard();
    }

    protected String getTitle() {
        return null;
    }

    /**
     * Puts the page's current title on the action bar, for a title that changes while shown.
     */
    protected void updateTitle() {
        mActionBar.setTitle(getTitle());
    }

    /**
     * Shows (View.VISIBLE) or hides the action bar, as a page playing full screen does.
     */
    protected void setToolbarVisibility(int visibility) {
        if (visibility == View.VISIBLE) {
            mActionBar.show();
        } else {
            mActionBar.hide();
        }
    }

    /**
     * Runs when the page hides; pages with text inputs close the soft keyboard here.
     */
    protected void hideKeyboard() {
    }

    /**
     * The page's content came: the load-failed view (id tv_load_failed, in the layouts of pages
     * that load lists) gives way to it.
     */
    protected void showContent() {
        View failed = getView() == null ? null : getView().findViewById(R.id.tv_load_failed);
        if (failed != null) {
            failed.setVisibility(View.GONE);
        }
    }

    /**
     * Loading failed and the page has nothing to show: the load-failed view comes up, and a tap on
     * it tries again.
     */
    protected void showErrorView() {
        View failed = getView() == null ? null : getView().findViewById(R.id.tv_load_failed);
        if (failed != null) {
            failed.setVisibility(View.VISIBLE);
            failed.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showContent();
                    onRetry();
                }
            });
        }
    }

    /**
     * Asks again for what failed to load: for paged lists, the next page.
     */
    protected void onRetry() {
        loadNextPage();
    }

    /**
     * Paged lists ask for the page after the rows they show.
     */
    protected void loadNextPage() {
    }

    /**
     * Pages register themselves for their buttons' clicks and pass the ids they don't handle on
     * here. There are none left at this level.
     */
    @Override
    public void onClick(View v) {
    }

    /**
     * Pushed pages show the Up arrow; the tab roots return false.
     */
    protected boolean displayHomeAsUp() {
        return true;
    }

    protected void invalidateOptionMenu() {
        getActivity().supportInvalidateOptionsMenu();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // A tab is prepared before the page on top of it, so the top page's clear also drops the
        // tab's items.
        menu.clear();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the page being shown takes Up. A tab covered by a page returns false, so the
        // page on top gets the item next.
        if (item.getItemId() == android.R.id.home && isShowing()) {
            mListener.onNavigationUp();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
