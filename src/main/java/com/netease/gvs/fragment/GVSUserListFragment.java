/*
 * Shows a paged list of users: the current user's followers, the current user's followings, or the
 * top commentators, chosen by the list type passed to newInstance. Pages of PAGE_SIZE users are
 * requested through GVSUserHttp, with the current list size as the offset and this fragment's page
 * id as the tag. Results come back as GVSUserEvent and failures as GVSHttpFailedEvent, and only
 * events carrying the same page id change the list. A pull-to-refresh clears the list when its
 * result arrives, while load-more and retry append to it. After each result, updatePullLoad
 * decides whether more can be loaded.
 */
package com.netease.gvs.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.zalrevex.views.xswipelistview.NXSwipeListView;

import com.netease.gvs.R;
import com.netease.gvs.adapter.GVSUserAdapter;
import com.netease.gvs.app.GVSApplication;
import com.netease.gvs.data.GVSDataCache;
import com.netease.gvs.entity.GVSUser;
import com.netease.gvs.event.GVSEvent;
import com.netease.gvs.event.GVSHttpFailedEvent;
import com.netease.gvs.event.GVSUserEvent;
import com.netease.gvs.http.GVSUserHttp;
import com.netease.gvs.util.GVSLogger;
import com.netease.gvs.util.GVSResourceHelper;
import com.netease.gvs.util.GVSToastHelper;

import java.util.ArrayList;
import java.util.List;

public class GVSUserListFragment extends GVSOptionMenuFragment implements View.OnClickListener,
        NXSwipeListView.IXListViewListener {

    private static final String TAG = GVSUserListFragment.class.getSimpleName();

    private static final String KEY_LIST_TYPE = "list_type";

    private static final int LIST_TYPE_FOLLOWER = 1;
    private static final int LIST_TYPE_FOLLOWING = 2;
    private static final int LIST_TYPE_COMMENTATOR = 3;

    private static final int PAGE_SIZE = 20;

    private int listType;
    /**
     * Read once in onCreate; its follower and following counts drive the title and the pull-load
     * decision.
     */
    private GVSUser currentUser;
    private List<GVSUser> users;
    private GVSUserAdapter adapter;
    private NXSwipeListView listView;

    public static GVSUserListFragment newInstance(int listType) {
        GVSUserListFragment fragment = new GVSUserListFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(KEY_LIST_TYPE, listType);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state wins over the arguments, and with neither the list shows followers.
        if (savedInstanceState != null) {
            listType = savedInstanceState.getInt(KEY_LIST_TYPE);
        } else if (getArguments() != null) {
            listType = getArguments().getInt(KEY_LIST_TYPE);
        } else {
            listType = LIST_TYPE_FOLLOWER;
        }

        users = new ArrayList<>();
        currentUser = GVSApplication.getInstance().getUser_2();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under the same key that onCreate reads back after a restore.
        outState.putSerializable(KEY_LIST_TYPE, listType);
    }

    @Override
    protected final void refreshData() {
        // Only redraws the rows already loaded; new data comes from onRefresh.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_user_list, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        View view = getView();

        // Any other listType leaves adapter null, and requestData then sends nothing.
        switch (listType) {
            case LIST_TYPE_FOLLOWER:
            case LIST_TYPE_FOLLOWING:
                adapter = new GVSUserAdapter(getActivity(), R.layout.listitem_user, users);
                break;
            case LIST_TYPE_COMMENTATOR:
                adapter = new GVSUserAdapter(getActivity(), R.layout.listitem_user, users);
                break;
        }

        listView = (NXSwipeListView) view.findViewById(R.id.xlv_list);
        listView.setPullLoadEnable(true);
        listView.setPullRefreshEnable(true);
        listView.setXListViewListener(this);
        listView.setClickable(false);
        listView.setAdapter(adapter);
        // The first page is requested as soon as the list exists.
        requestData(0);
    }

    /**
     * Sends one page request; the answer is handled in onEventMainThread, matched by page id.
     */
    private void requestData(int offset) {
        switch (listType) {
            case LIST_TYPE_FOLLOWER:
                GVSUserHttp.getInstance().followers(currentUser.getUserId(), PAGE_SIZE, offset, getPageId());
                break;
            case LIST_TYPE_FOLLOWING:
                GVSUserHttp.getInstance().followings(currentUser.getUserId(), PAGE_SIZE, offset, getPageId());
                break;
            case LIST_TYPE_COMMENTATOR:
                GVSUserHttp.getInstance().topCommentators(PAGE_SIZE, offset, getPageId());
                break;
        }
    }

    /**
     * Followers and followings can load more while the user's count exceeds the rows held: a count
     * of 45 with 40 loaded enables it, and 45 loaded disables it.
     */
    private void updatePullLoad(int dataSize) {
        boolean pullLoadEnabled = false;
        switch (listType) {
            case LIST_TYPE_FOLLOWER:
                if (currentUser.getFollowerCount() > users.size()) {
                    pullLoadEnabled = true;
                }
                break;
            case LIST_TYPE_FOLLOWING:
                if (currentUser.getFollowingCount() > users.size()) {
                    pullLoadEnabled = true;
                }
                break;
            case LIST_TYPE_COMMENTATOR:
                // For commentators, a full page of 20 or -1 (passed after a FIND or a failure)
                // keeps loading enabled, while a short page such as 7 ends it.
                if (dataSize >= 0 && dataSize != PAGE_SIZE) {
                    pullLoadEnabled = false;
                } else {
                    pullLoadEnabled = true;
                }
                break;
        }

        // An empty list also shows the no-data text in the footer.
        if (users.isEmpty()) {
            listView.setPullLoadEnable(pullLoadEnabled, R.string.list_view_no_data);
        } else {
            listView.setPullLoadEnable(pullLoadEnabled);
        }
    }

    /**
     * Both indicators are stopped, because the same handler answers a refresh and a load-more.
     */
    private void onDataLoaded(int dataSize) {
        listView.stopRefresh();
        listView.stopLoadMore();
        updatePullLoad(dataSize);
    }

    @Override
    protected final String getTitle() {
        // The title includes the user's counts, so it is rebuilt after each stored FIND event.
        switch (listType) {
            case LIST_TYPE_FOLLOWER:
                return GVSResourceHelper.getString(R.string.title_my_followers) + currentUser.getFollowerCount() + GVSResourceHelper.getString(R.string.right_bracket);
            case LIST_TYPE_FOLLOWING:
                return GVSResourceHelper.getString(R.string.title_my_followings) + currentUser.getFollowingCount() + GVSResourceHelper.getString(R.string.right_bracket);
            case LIST_TYPE_COMMENTATOR:
                return GVSResourceHelper.getString(R.string.home_tag_top_commentator);
        }
        return "";
    }

    /**
     * The user is fetched again so the counts used for the title and for pull-load are current,
     * and the first page is requested again.
     */
    @Override
    public final void onRefresh() {
        GVSUserHttp.getInstance().find(currentUser);
        requestData(0);
    }

    /**
     * The offset equals the rows already held, so the next page follows on from the last one.
     */
    @Override
    public final void onLoadMore() {
        requestData(users.size());
    }

    /**
     * Retries from the current end of the list, which is offset 0 when nothing has loaded.
     */
    @Override
    protected final void onRetry() {
        requestData(users.size());
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    /////////////////////////////////////// Event bus ////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////////////////////////////

    public void onEventMainThread(GVSUserEvent e) {
        GVSLogger.v(TAG, "onEvent: " + e);
        if (e.getEventStatus() == GVSEvent.GVSEventStatus.STORED) {
            switch (e.getEventType()) {
                // Pull-load is reassessed only for this page's own request, but the title is
                // rebuilt for any stored FIND.
                case FIND:
                    if (getPageId() == e.getPageId()) {
                        updatePullLoad(-1);
                    }
                    updateTitle();
                    break;
                case FOLLOWERS:
                    if (getPageId() == e.getPageId()) {
                        showContent();
                        // During a refresh the old rows are dropped when the answer arrives, so
                        // the first page replaces them instead of being added.
                        if (listView.refreshing) {
                            users.clear();
                        }
                        GVSDataCache.mergeUserListDeduplicate(users, e.getUserList());
                        adapter.notifyDataSetChanged();
                        // The raw page size, not the merged list size, decides the commentator
                        // pull-load.
                        onDataLoaded(e.getUserList().size());
                    }
                    break;
                case FOLLOWINGS:
                    if (getPageId() == e.getPageId()) {
                        showContent();
                        if (listView.refreshing) {
                            users.clear();
                        }
                        GVSDataCache.mergeUserListDeduplicate(users, e.getUserList());
                        adapter.notifyDataSetChanged();
                        onDataLoaded(e.getUserList().size());
                    }
                    break;
                case TOP_COMMENTATORS:
                    if (getPageId() == e.getPageId()) {
                        showContent();
                        if (listView.refreshing) {
                            users.clear();
                        }
                        GVSDataCache.mergeUserListDeduplicate(users, e.getUserList());
                        adapter.notifyDataSetChanged();
                        onDataLoaded(e.getUserList().size());
                    }
                    break;
            }
        }
    }

    public void onEventMainThread(GVSHttpFailedEvent e) {
        GVSLogger.v(TAG, "onEvent: " + e);
        // A failed page stops the indicators and shows a toast; the error view replaces the list
        // only when no rows were loaded, so rows already shown stay visible.
        if (e.getEventStatus() == GVSEvent.GVSEventStatus.STORED && getPageId() == e.getPageId()) {
            switch (e.getEventType()) {
                case USER_FOLLOWERS:
                case USER_FOLLOWINGS:
                case USER_TOP_COMMENTATORS:
                    onDataLoaded(-1);
                    GVSToastHelper.makeText(R.string.toast_loading_data_failed);
                    if (users.isEmpty()) {
                        showErrorView();
                    }
                    break;
            }
        }
    }
}
