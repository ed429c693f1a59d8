/*
 * Hosts three notification pages (videos, comments, likes) in a pager under a tab strip. A red dot
 * on each tab is kept in step with a per-tab flag in shared preferences. After the activity is
 * created it requests unread counts tagged with this page's id, and the matching COUNT event
 * stores them and redraws the dots. Selecting a tab moves the pager and clears that tab's flag and
 * dot. If the user is not signed in when the page is shown, it navigates up.
 */
package com.netease.gvs.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.View;

import com.netease.gvs.R;
import com.netease.gvs.app.GVSApplication;
import com.netease.gvs.data.GVSSharedPreference;
import com.netease.gvs.entity.GVSNotification;
import com.netease.gvs.entity.GVSVideo;
import com.netease.gvs.event.GVSEvent;
import com.netease.gvs.event.GVSNotificationEvent;
import com.netease.gvs.http.GVSFeedHttp;
import com.netease.gvs.util.GVSLogger;
import com.netease.gvs.util.GVSResourceHelper;
import com.netease.gvs.view.GVSTabView;
import com.netease.gvs.view.GVSVideoCardView;

public class GVSNotificationFragment extends GVSTabBaseFragment {

    private static final String TAG = GVSNotificationFragment.class.getSimpleName();

    /**
     * Must match the number of cases in HomeViewPageAdapter.getItem, since any position of 3 or
     * more would return a null fragment.
     */
    private static final int NUM_ITEMS = 3;

    public static GVSNotificationFragment newInstance() {
        GVSNotificationFragment fragment = new GVSNotificationFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTabsEntries(R.array.notification_tab_item);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        GVSLogger.e(TAG, "onActivityCreated");
        // The request carries this page's id so only this fragment's handler accepts the reply;
        // meanwhile the dots are drawn at once from the stored flags.
        GVSFeedHttp.getInstance().count(GVSApplication.getInstance().getUser_2().getUserId(), getPageId());
        updateTabRedPoint();
    }

    @Override
    protected FragmentPagerAdapter createAdapter() {
        return new HomeViewPageAdapter(getChildFragmentManager());
    }

    @Override
    protected void initView(View rootView) {
        super.initView(rootView);
        tvFilter.setOnGVSTabChangeListener(new GVSTabView.OnGVSTabChangeListener() {
            @Override
            public void onTabChanged(GVSTabView view, int position) {
                mPager.setCurrentItem(position, true);
                // Clearing the stored flag as the tab is opened keeps the dot hidden on later
                // visits until the flag is set again.
                GVSSharedPreference.setNewNotification(position, false);
                tvFilter.setRedPointVisibility(position, View.GONE);
            }
        });
    }

    @Override
    protected String getTitle() {
        return GVSResourceHelper.getString(R.string.title_notification);
    }

    private void updateTabRedPoint() {
        // Tab index i is paired with preference index i, so tab order and flag order must stay the
        // same.
        for (int i = 0; i < tvFilter.getTabCount(); i++) {
            tvFilter.setRedPointVisibility(i, GVSSharedPreference.getNewNotification(i) ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onShow() {
        super.onShow();
        if (!GVSApplication.isSignIned()) {
            mListener.onNavigationUp();
        }
    }

    /**
     * Static, so it holds no reference to the outer fragment. Position 0 gives the video list, 1
     * comment notifications and 2 like notifications.
     */
    public static class HomeViewPageAdapter extends FragmentPagerAdapter {
        public HomeViewPageAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            GVSEventBusFragment fragment = null;
            switch (position) {
                case 0: // Video
                    fragment = GVSVideoListFragment.newInstance(GVSVideo.GVSVideoCategory.NOTIFICATION,
                            GVSVideoCardView.VideoViewType.NOTIFICATION);
                    break;
                case 1: // Comment
                    fragment = GVSNotificationListFragment.newInstance(GVSNotification.GVSNotificationType.COMMENTED);
                    break;
                case 2: // Like
                    fragment = GVSNotificationListFragment.newInstance(GVSNotification.GVSNotificationType.LIKED);
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return NUM_ITEMS;
        }
    }

    /**
     * Handles only stored events whose page id equals this fragment's, so counts requested by
     * other pages are ignored.
     */
    public void onEventMainThread(GVSNotificationEvent event) {
        GVSLogger.v(TAG, "onEvent: " + event);
        if (event.getEventStatus() == GVSEvent.GVSEventStatus.STORED &&
                getPageId() == event.getPageId()) {
            switch (event.getEventType()) {
            case COUNT:
                GVSSharedPreference.updateNewNotification(event.getCount());
                updateTabRedPoint();
                break;
            default:
                break;
            }
        }
    }
}
