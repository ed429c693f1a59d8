package com.netease.gvs.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.zalrevex.views.xswipelistview.NXSwipeListView;

import com.netease.gvs.R;
import com.netease.gvs.app.GVSApplication;
import com.netease.gvs.entity.GVSUser;

import java.util.ArrayList;
import java.util.List;

import unnamed.DataCache;
import unnamed.LogUtil;
import unnamed.RequestFailEvent;
import unnamed.ResUtil;
import unnamed.UserListAdapter;
import unnamed.UserListEvent;
import unnamed.UserListManager;

/**
 * Paged, pull-refreshable list of followers, followings or top commentators of the current user.
 */
public class GVSUserListFragment extends GVSOptionMenuFragment implements View.OnClickListener,
        NXSwipeListView.RefreshListener {

    private static final String TAG = GVSUserListFragment.class.getSimpleName();

    private static final String KEY_LIST_TYPE = "list_type";

    private static final int LIST_TYPE_FOLLOWER = 1;
    private static final int LIST_TYPE_FOLLOWING = 2;
    private static final int LIST_TYPE_COMMENTATOR = 3;

    private static final int PAGE_SIZE = 20;

    private int listType;
    private GVSUser currentUser;
    private List<GVSUser> users;
    private UserListAdapter adapter;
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

        // Saved state wins over arguments; with neither, the list shows followers.
        if (savedInstanceState != null) {
            listType = savedInstanceState.getInt(KEY_LIST_TYPE);
        } else if (getArguments() != null) {
            listType = getArguments().getInt(KEY_LIST_TYPE);
        } else {
            listType = LIST_TYPE_FOLLOWER;
        }

        users = new ArrayList<>();
        currentUser = GVSApplication.getInstance().getCurrentUser();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored as a boxed Integer; getInt in onCreate still reads it back.
        outState.putSerializable(KEY_LIST_TYPE, listType);
    }

    @Override
    protected final void refreshAdapter() {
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

        // An unknown list type leaves adapter null.
        switch (listType) {
            case LIST_TYPE_FOLLOWER:
            case LIST_TYPE_FOLLOWING:
                adapter = new UserListAdapter(this, users, 1);
                break;
            case LIST_TYPE_COMMENTATOR:
                adapter = new UserListAdapter(this, users, 4);
                break;
        }

        listView = (NXSwipeListView) view.findViewById(R.id.xlv_list);
        listView.setPullLoadEnable(true);
        listView.setPullRefreshEnable(true);
        listView.setXListViewListener(this);
        listView.setClickable(false);
        listView.setAdapter(adapter);
        requestData(0);
    }

    /**
     * offset is the number of users already loaded; 0 starts over.
     */
    private void requestData(int offset) {
        switch (listType) {
            case LIST_TYPE_FOLLOWER:
                UserListManager.getInstance().requestFollowers(currentUser.getUserId(), offset, requestId);
                break;
            case LIST_TYPE_FOLLOWING:
                UserListManager.getInstance().requestFollowings(currentUser.getUserId(), offset, requestId);
                break;
            case LIST_TYPE_COMMENTATOR:
                UserListManager.getInstance().requestTopCommentators(offset, requestId);
                break;
        }
    }

    /**
     * Followers and followings can load more while the profile count exceeds the loaded count.
     * Commentators have no count, so a page of any size other than PAGE_SIZE ends loading. For
     * example, 20 keeps loading on and 7 turns it off. dataSize -1, used for failures and profile
     * updates, keeps it on.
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
                if (dataSize >= 0 && dataSize != PAGE_SIZE) {
                    pullLoadEnabled = false;
                } else {
                    pullLoadEnabled = true;
                }
                break;
        }

        // An empty list also shows the no-data text.
        if (users.isEmpty()) {
            listView.setPullLoadEnable(pullLoadEnabled, R.string.list_view_no_data);
        } else {
            listView.setPullLoadEnable(pullLoadEnabled);
        }
    }

    private void onDataLoaded(int dataSize) {
        listView.stopRefresh();
        listView.stopLoadMore();
        updatePullLoad(dataSize);
    }

    @Override
    protected final String getTitle() {
        switch (listType) {
            case LIST_TYPE_FOLLOWER:
                return ResUtil.getString(R.string.title_my_followers) + currentUser.getFollowerCount() + ResUtil.getString(R.string.right_bracket);
            case LIST_TYPE_FOLLOWING:
                return ResUtil.getString(R.string.title_my_followings) + currentUser.getFollowingCount() + ResUtil.getString(R.string.right_bracket);
            case LIST_TYPE_COMMENTATOR:
                return ResUtil.getString(R.string.home_tag_top_commentator);
        }
        return "";
    }

    /**
     * Refreshes the profile, whose counts drive the title and updatePullLoad, then restarts from
     * offset 0.
     */
    @Override
    public final void onRefresh() {
        UserListManager.getInstance().refreshUser(currentUser);
        requestData(0);
    }

    @Override
    public final void onLoadMore() {
        requestData(users.size());
    }

    /**
     * Retries from the current size, keeping the users already shown.
     */
    @Override
    protected final void onRetry() {
        requestData(users.size());
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    /////////////////////////////////////// Event bus ////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////////////////////////////

    public void onEventMainThread(UserListEvent e) {
        LogUtil.print(TAG, "onEvent: " + e);
        if (e.getType() == 2) {
            switch (e.action) {
                case 3:
                    // The title updates for every action 3 event; pull-load state updates only for
                    // this fragment's own request.
                    if (requestId == e.requestId) {
                        updatePullLoad(-1);
                    }
                    updateTitle();
                    break;
                case 5:
                    if (requestId == e.requestId) {
                        showContent();
                        if (listView.refreshing) {
                            // A refresh replaces the list instead of merging into it.
                            users.clear();
                        }
                        DataCache.merge(users, e.users);
                        adapter.notifyDataSetChanged();
                        onDataLoaded(e.users.size());
                    }
                    break;
                case 8:
                    if (requestId == e.requestId) {
                        showContent();
                        if (listView.refreshing) {
                            users.clear();
                        }
                        DataCache.merge(users, e.users);
                        adapter.notifyDataSetChanged();
                        onDataLoaded(e.users.size());
                    }
                    break;
                case 10:
                    if (requestId == e.requestId) {
                        showContent();
                        if (listView.refreshing) {
                            users.clear();
                        }
                        DataCache.merge(users, e.users);
                        adapter.notifyDataSetChanged();
                        onDataLoaded(e.users.size());
                    }
                    break;
            }
        }
    }

    public void onEventMainThread(RequestFailEvent e) {
        LogUtil.print(TAG, "onEvent: " + e);
        if (e.getType() == 2 && requestId == e.requestId) {
            switch (e.action) {
                case 9:
                case 12:
                case 14:
                    onDataLoaded(-1);
                    toast.show(R.string.toast_loading_data_failed);
                    // The error view replaces the list only when nothing is shown yet.
                    if (users.isEmpty()) {
                        showError();
                    }
                    break;
            }
        }
    }
}
