/*
 * Shows one kind of notification in a pull-to-refresh list, paging 20 items at a time. loadData
 * sends the request for the type given in the arguments and sets isLoading. The reply arrives as a
 * NOTIFICATION or LIKE event tagged with this page's id; it replaces or extends mList, updates the
 * adapter and releases the loading flag. Only one request is in flight at a time. A refresh asked
 * for during a load is remembered and sent once the current one ends, on success or failure.
 */
package com.netease.gvs.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.netease.gvs.R;
import com.netease.gvs.adapter.GVSNotificationAdapter;
import com.netease.gvs.app.GVSApplication;
import com.netease.gvs.entity.GVSNotification;
import com.netease.gvs.event.GVSEvent;
import com.netease.gvs.event.GVSHttpFailedEvent;
import com.netease.gvs.event.GVSNotificationEvent;
import com.netease.gvs.http.GVSFeedHttp;
import com.netease.gvs.util.GVSLogger;
import com.netease.gvs.util.GVSResourceHelper;
import com.netease.gvs.view.xlistview.GVSXListView;

import java.util.ArrayList;
import java.util.List;

import me.maxwin.view.XListView;

public class GVSNotificationListFragment extends GVSEventBusFragment implements XListView.IXListViewListener {

    private static final String TAG = GVSNotificationListFragment.class.getSimpleName();

    private GVSXListView xlvList;
    private GVSNotificationAdapter mAdapter;
    private ArrayList<GVSNotification> mList;

    private static final String ARG_TYPE = "notification_type";
    private GVSNotification.GVSNotificationType mNotificationType;

    /**
     * True from sending a request until its success or failure event; loadData does nothing while
     * it is set.
     */
    private boolean isLoading;
    /**
     * On only when the last reply held exactly 20 items, so more may exist.
     */
    private boolean mPullLoadEnable;
    /**
     * Offset of the request in flight; 0 means the reply replaces the list rather than appending
     * to it.
     */
    private int mLoadingOffset;
    /**
     * Set when a refresh arrives during a load; finishLoading then issues the offset-0 request.
     */
    private boolean mRefreshPending;

    public static GVSNotificationListFragment newInstance(GVSNotification.GVSNotificationType type) {
        GVSNotificationListFragment fragment = new GVSNotificationListFragment ();
        Bundle bundle = new Bundle();
        bundle.putSerializable(ARG_TYPE, type);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        GVSLogger.e(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mNotificationType = (GVSNotification.GVSNotificationType) getArguments().getSerializable(ARG_TYPE);
        }
        mList = new ArrayList<GVSNotification>();
        // The first page is requested as soon as the fragment is created, before any view exists.
        loadData(0);
        mPullLoadEnable = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_list_commom, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initView(getView());
        initData();
    }

    private void initView(View rootView) {
        // The adapter is built on mList itself, so changes to mList appear after
        // notifyDataSetChanged.
        mAdapter = new GVSNotificationAdapter(rootView.getContext(), 0, mList);
        xlvList = (GVSXListView) rootView.findViewById(R.id.xlv_list);
        xlvList.setBackgroundColor(GVSResourceHelper.getColor(R.color.O));
        // Uses the field rather than true so a rebuilt view keeps load-more off after a short last
        // page.
        xlvList.setPullLoadEnable(mPullLoadEnable);
        xlvList.setPullRefreshEnable(true);
        xlvList.setXListViewListener(this);
        xlvList.setClickable(false);
        xlvList.setAdapter(mAdapter);
    }

    private void initData() {
    }

    @Override
    public void onRefresh() {
        // loadData ignores calls while a request is in flight, so the refresh is recorded here and
        // replayed by finishLoading.
        if (isLoading) {
            mRefreshPending = true;
        }
        loadData(0);
    }

    @Override
    public void onLoadMore() {
        // The adapter's row count is the next offset; with 40 rows shown, the request starts at
        // offset 40.
        loadData(mAdapter.getCount());
    }

    private void loadData(int offset) {
        if (!isLoading) {
            isLoading = true;
            mLoadingOffset = offset;
            // COMMENTED and FOLLOWED both use the notifications endpoint with a page size of 20;
            // LIKED uses favorites.
            switch (mNotificationType) {
            case COMMENTED:
                GVSFeedHttp.getInstance().notifications(20, offset, GVSApplication.getInstance().getUser_2().getUserId(), getPageId());
                break;
            case FOLLOWED:
                GVSFeedHttp.getInstance().notifications(20, offset, GVSApplication.getInstance().getUser_2().getUserId(), getPageId());
                break;
            case LIKED:
                GVSFeedHttp.getInstance().favorites(20, offset, GVSApplication.getInstance().getUser_2().getUserId(), getPageId());
                break;
            }
        }
    }

    /**
     * Both indicators are stopped because the same handlers serve refresh and load-more replies.
     */
    private void stopLoadingAnimation() {
        xlvList.stopRefresh();
        xlvList.stopLoadMore();
    }

    private void finishLoading() {
        // Cleared before replaying the pending refresh, otherwise loadData would ignore that call.
        isLoading = false;
        if (mRefreshPending) {
            mRefreshPending = false;
            loadData(0);
        }
    }

    private void updatePullLoadEnable(int loadCount) {
        // A full page keeps load-more on; a reply of 13 items means the end was reached and turns
        // it off.
        mPullLoadEnable = (loadCount == 20);
        xlvList.setPullLoadEnable(mPullLoadEnable);
    }

    /**
     * Appends each source item not already in dstList by equals, keeping existing order. Repeats
     * inside srcList are also dropped, since earlier additions are checked. Cost grows with the
     * product of both sizes.
     */
    public static void mergeListDeduplicate(List<GVSNotification> dstList, List<GVSNotification> srcList) {
        for (GVSNotification sItem : srcList) {
            boolean duplicate = false;
            for (GVSNotification dItem : dstList) {
                if (sItem.equals(dItem)) {
                    duplicate = true;
                    break;
                }
            }
            if (!duplicate) {
                dstList.add(sItem);
            }
        }
    }

    public void onEventMainThread(GVSNotificationEvent event) {
        GVSLogger.v(TAG, "onEvent: " + event + ", " + getPageId());
        if (event.getEventStatus() == GVSEvent.GVSEventStatus.STORED &&
                getPageId() == event.getPageId()) {
            switch (event.getEventType()) {
            case NOTIFICATION:
                // For a reply to an offset-0 request the old rows are dropped so the reply replaces them.
                // During load-more it is appended.
                if (mLoadingOffset == 0) {
                    mList.clear();
                }
                mergeListDeduplicate(mList, event.getNotificationList());
                mAdapter.notifyDataSetChanged();

                stopLoadingAnimation();
                // Uses the reply's size before deduplication, so a full page keeps load-more on
                // even if rows were merged away.
                updatePullLoadEnable(event.getNotificationList().size());
                finishLoading();
                break;
            case LIKE:
                // Same handling as NOTIFICATION, for replies to the favorites request.
                if (mLoadingOffset == 0) {
                    mList.clear();
                }
                mergeListDeduplicate(mList, event.getNotificationList());
                mAdapter.notifyDataSetChanged();

                stopLoadingAnimation();
                updatePullLoadEnable(event.getNotificationList().size());
                finishLoading();
                break;
            default:
                break;
            }
        }
    }

    public void onEventMainThread(GVSHttpFailedEvent event) {
        GVSLogger.v(TAG, "onEvent: " + event);
        if (event.getEventStatus() == GVSEvent.GVSEventStatus.STORED &&
                getPageId() == event.getPageId()) {
            switch (event.getEventType()) {
                // On failure the list is left as it is; the indicators stop and the flag is
                // released, which also replays a pending refresh.
                case NOTIF_NOTIFICATIONS:
                case NOTIF_LIKES:
                    stopLoadingAnimation();
                    finishLoading();
                    break;
                default:
                    break;
            }
        }
    }
}
