/*
 * Shows one user's profile page: a header view, a three-tab bar and a pull-to-refresh list whose
 * tabs hold that user's videos, followers and followings. Each tab keeps its own source list, and
 * loadData sends a paged request through GVSUserHttp tagged with getPageId(). The answer comes
 * back as an event-bus event, and the matching onEventMainThread handler merges it into that
 * source list. The handler then copies the current tab's list into the single adapter list mList
 * and clears the tab's isLoading flag. Two tab views, one scrolling inside the list and one
 * floating above it, are kept on the same tab. isMe decides the card style, the options menu, the
 * notification count and whether pending upload tasks are listed above the videos.
 */
package com.netease.gvs.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;

import com.netease.gvs.R;
import com.netease.gvs.adapter.GVSCommonAdapter;
import com.netease.gvs.app.GVSApplication;
import com.netease.gvs.app.GVSEventBusManager;
import com.netease.gvs.data.GVSDataCache;
import com.netease.gvs.data.GVSSharedPreference;
import com.netease.gvs.entity.GVSBaseEntity;
import com.netease.gvs.entity.GVSUser;
import com.netease.gvs.entity.GVSVideo;
import com.netease.gvs.event.GVSEvent;
import com.netease.gvs.event.GVSHttpFailedEvent;
import com.netease.gvs.event.GVSNotificationEvent;
import com.netease.gvs.event.GVSOtherEvent;
import com.netease.gvs.event.GVSPageEvent;
import com.netease.gvs.event.GVSSystemEvent;
import com.netease.gvs.event.GVSUserEvent;
import com.netease.gvs.event.GVSVideoEvent;
import com.netease.gvs.http.GVSFeedHttp;
import com.netease.gvs.http.GVSUserHttp;
import com.netease.gvs.util.GVSCroutonHelper;
import com.netease.gvs.util.GVSLogger;
import com.netease.gvs.util.GVSResourceHelper;
import com.netease.gvs.util.GVSToastHelper;
import com.netease.gvs.util.GVSVideoHelper;
import com.netease.gvs.util.GVSVideoUploader;
import com.netease.gvs.view.GVSContentTabView;
import com.netease.gvs.view.GVSTabView;
import com.netease.gvs.view.GVSUserHeaderView;
import com.netease.gvs.view.GVSVideoCardView;
import com.netease.gvs.view.xlistview.GVSXListView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import me.maxwin.view.XListView;

/**
 * Acts as its own listener for pull-to-refresh, tab changes, list scrolling and item clicks, so
 * all list state stays inside this fragment.
 */
public class GVSUserMainFragment extends GVSOptionMenuFragment
        implements XListView.IXListViewListener, GVSTabView.OnGVSTabChangeListener,
        AbsListView.OnScrollListener, AdapterView.OnItemClickListener {

    private static final String TAG = GVSUserMainFragment.class.getSimpleName();

    /**
     * ARG_USER also keys the user id in the saved instance state, so a recreated fragment looks up
     * the same user again.
     */
    protected static final String ARG_USER = "user";
    protected static final String ARG_ROOT = "root";

    /**
     * True only when a user is signed in and their id equals the shown user's id; it is recomputed
     * on sign-in and sign-out events.
     */
    protected boolean isMe;
    protected GVSUser mUser;

    /**
     * Source lists for tabs 0, 1 and 2; each grows page by page, and its size is the offset of the
     * next request.
     */
    protected List<GVSVideo> mVideoList;
    protected List<GVSUser> mFollowerList, mFollowingList;
    /**
     * The only list the adapter shows; it is rebuilt from the current tab's source list, with
     * upload tasks first on the owner's video tab, whenever either changes.
     */
    private List<GVSBaseEntity> mList;
    private GVSCommonAdapter mAdapter;

    protected GVSUserHeaderView ghvHeader;
    /**
     * tvFloatTab comes from the layout and floats above the list; tvTab is the list's second
     * header and scrolls with it.
     */
    protected GVSContentTabView tvFloatTab, tvTab;
    private GVSXListView xlvList;

    private static final int TAB_COUNT = 3;
    private String[] mTabTitle = GVSResourceHelper.getStringArray(R.array.user_main_tab_item);
    /**
     * Per-tab guard: set when a request is sent and cleared by its result or failure event, so a
     * tab never has two requests in flight.
     */
    private boolean[] isLoading;
    /**
     * Indexed [row][tab], with two rows of TAB_COUNT item views each.
     */
    private View[][] mTabItems;
    private TextView[][] mTabCount;
    private int mCurrentTab;
    /**
     * Scroll position recorded at a tab change and used by animMove on the next scroll callback.
     */
    private int preFirstVisibleItem;
    private int preHeaderTop;

    /**
     * Only the user id is put in the arguments; onCreate turns it into a GVSUser through
     * GVSDataCache.
     */
    public static GVSUserMainFragment newInstance(int userId, boolean isRoot) {
        GVSUserMainFragment fragment = new GVSUserMainFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_USER, userId);
        args.putBoolean(ARG_ROOT, isRoot);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A saved id takes precedence over the arguments; both are stored under ARG_USER.
        if (savedInstanceState != null) {
            mUser = GVSDataCache.getInstance().getUser(savedInstanceState.getInt(ARG_USER));
        } else {
            if (getArguments() != null) {
                mUser = GVSDataCache.getInstance().getUser(getArguments().getInt(ARG_USER));
            }
        }
        GVSLogger.e(TAG, "mUser=" + mUser);
        isMe = (GVSApplication.isSignIned() && mUser.getUserId() == GVSApplication.getInstance().getUser_2().getUserId());

        mList = new ArrayList<GVSBaseEntity>();
        mVideoList = new ArrayList<GVSVideo>();
        mFollowerList = new ArrayList<GVSUser>();
        mFollowingList = new ArrayList<GVSUser>();
        isLoading = new boolean[TAB_COUNT];

        // Refreshes the profile counts; the FIND event that answers it updates pull-to-load and
        // the menu.
        if (mUser.getUserId() > 0) {
            GVSUserHttp.getInstance().find(mUser);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the id is saved, because onCreate rebuilds the user from the cache.
        outState.putInt(ARG_USER, mUser.getUserId());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tab_list_commom, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initView must run first, since initData selects a tab on tvTab and starts loads that
        // update views.
        initView(getLayoutInflater(savedInstanceState), getView());
        initData();
    }

    @Override
    protected void onShow() {
        super.onShow();
        // Only the owner's page asks for the notification count; the COUNT event carrying this
        // page id updates the header.
        if (isMe && GVSApplication.isSignIned()) {
            GVSFeedHttp.getInstance().count(GVSApplication.getInstance().getUser_2().getUserId(), getPageId());
        }
    }

    @Override
    protected String getTitle() {
        return isMe ? GVSResourceHelper.getString(R.string.title_mine) : mUser.getUserName();
    }

    protected void initView(LayoutInflater inflater, View view) {
        // The adapter is bound to mList itself, so every rebuild of mList must be followed by
        // notifyDataSetChanged.
        mAdapter = new GVSCommonAdapter(view.getContext(), R.layout.listitem_video, mList,
                isMe ? GVSVideoCardView.VideoViewType.MINE : GVSVideoCardView.VideoViewType.NORMAL);

        initTabItems(inflater);

        tvFloatTab = (GVSContentTabView) view.findViewById(R.id.tv_tab);
        tvFloatTab.initData(mUser);
        tvFloatTab.setOnGVSTabChangeListener(this);

        ghvHeader = new GVSUserHeaderView(view.getContext(), this, isMe);
        ghvHeader.initData(mUser);

        // Inflated without being attached, so it can be added below as a list header.
        tvTab = (GVSContentTabView) inflater.inflate(R.layout.view_content_tab_item, xlvList, false);
        tvTab.initData(mUser);
        tvTab.setOnGVSTabChangeListener(this);

        xlvList = (GVSXListView) view.findViewById(R.id.xlv_list);
        // Headers are added as not selectable, so item clicks are not delivered for them; the
        // header count still offsets positions in onItemClick.
        xlvList.addHeaderView(ghvHeader, null, false);
        xlvList.addHeaderView(tvTab, null, false);
        // Load-more starts enabled and is narrowed later by updatePullLoadEnable once counts and
        // pages are known.
        xlvList.setPullLoadEnable(true);
        xlvList.setPullRefreshEnable(true);
        xlvList.setXListViewListener(this);
        xlvList.setOnScrollListener(this);
        xlvList.setClickable(false);
        xlvList.setAdapter(mAdapter);
        xlvList.setOnItemClickListener(this);
    }

    private void initTabItems(LayoutInflater inflater) {
        // Two rows are filled, each holding one item view per tab with its title and count text.
        mTabItems = new View[2][TAB_COUNT];
        mTabCount = new TextView[2][TAB_COUNT];

        for (int k = 0; k < 2; k++) {
            for (int i = 0; i < TAB_COUNT; i++) {
                mTabItems[k][i] = inflater.inflate(R.layout.view_game_tab_item, null);
                ((TextView) mTabItems[k][i].findViewById(R.id.tv_title)).setText(mTabTitle[i]);
                mTabCount[k][i] = (TextView) mTabItems[k][i].findViewById(R.id.tv_count);
            }
        }
    }

    protected void initData() {
        // All three tabs get their first page at once, so switching tabs shows data without
        // waiting for a request.
        mCurrentTab = 0;

        tvTab.setTabSelected(mCurrentTab);

        for (int i = 0; i < TAB_COUNT; i++) {
            loadData(i, true);
        }
    }

    protected void onUserChanged() {
        GVSLogger.e(TAG, "onUserChanged:" + GVSApplication.isSignIned() + ", " + mUser.getUserId() + ", " + GVSApplication.getInstance().getUser_2().getUserId());
        // Recomputed here because the sign-in state has just changed while the shown user stays
        // the same.
        isMe = (GVSApplication.isLogined() && mUser.getUserId() == GVSApplication.getInstance().getUser_2().getUserId());
        mAdapter.setVideoViewType(isMe ? GVSVideoCardView.VideoViewType.MINE : GVSVideoCardView.VideoViewType.NORMAL);
        GVSLogger.e(TAG, "isMe=" + isMe);
        // The owner gets a full reload of the current tab, which brings the owner-only videos back
        // from the server.
        if (isMe) {
            // refresh data
            loadData(true);
        } else {
            // drop videos that only the owner may see
            for (Iterator<GVSVideo> iterator = mVideoList.iterator();
                 iterator.hasNext();) {
                // Videos under review or refused are removed from the source list before it is
                // shown to a non-owner.
                switch (iterator.next().getStatus()) {
                    case REVIEWING:
                    case REFUSE_INCONSISTENT:
                    case REFUSE_RULE:
                        iterator.remove();
                        break;
                }
            }
            // Only the visible list is rebuilt; other tabs pick up the filtered list the next time
            // changeTab copies it.
            if (mCurrentTab == 0) {
                mList.clear();
                mList.addAll(mVideoList);
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Loads the tab currently shown.
     */
    protected void loadData(boolean clear) {
        loadData(mCurrentTab, clear);
    }

    /**
     * Videos are fetched 15 at a time and users 20 at a time, with the current list size as the
     * offset; clearing first makes the offset 0. For example, with 30 videos loaded, load-more
     * asks for 15 starting at 30. A call for a tab that is already loading is dropped, and the
     * displayed mList stays unchanged until the result arrives.
     */
    protected void loadData(int tab, boolean clear) {
        if (!isLoading[tab]) {
            isLoading[tab] = true;
            switch (tab) {
                case 0:
                    if (clear) {
                        mVideoList.clear();
                    }
                    GVSUserHttp.getInstance().videos(mUser.getUserId(), 15,
                            mVideoList.size(), getPageId());
                    break;
                case 1:
                    if (clear) {
                        mFollowerList.clear();
                    }
                    GVSUserHttp.getInstance().followers(mUser.getUserId(), 20,
                            mFollowerList.size(), getPageId());
                    break;
                case 2:
                    if (clear) {
                        mFollowingList.clear();
                    }
                    GVSUserHttp.getInstance().followings(mUser.getUserId(), 20,
                            mFollowingList.size(), getPageId());
                    break;
            }
        }
    }

    /**
     * Does nothing when the tab is unchanged. mCurrentTab is set before stopLoadingAnimation
     * because updatePullLoadEnable reads it to judge the new tab.
     */
    private void changeTab(int newTab) {
        if (mCurrentTab != newTab) {
            mList.clear();
            switch (newTab) {
                case 0:
                    // Upload tasks go in before the videos, so they appear at the top.
                    addUploadTask();
                    mList.addAll(mVideoList);
                    break;
                case 1:
                    mList.addAll(mFollowerList);
                    break;
                case 2:
                    mList.addAll(mFollowingList);
                    break;
            }
            mAdapter.notifyDataSetChanged();
            mCurrentTab = newTab;
            stopLoadingAnimation();
        }
    }

    /**
     * Turns load-more off once the local list holds at least the total the user object reports.
     * For example, a video count of 32 with 30 loaded keeps it on, and with 32 or more loaded it
     * goes off. The totals come from mUser, which is refreshed by find.
     */
    private void updatePullLoadEnable() {
        switch (mCurrentTab) {
            case 0:
                if (mUser.getVideoCount() <= mVideoList.size()) {
                    xlvList.setPullLoadEnable(false);
                } else {
                    xlvList.setPullLoadEnable(true);
                }
                break;
            case 1:
                if (mUser.getFollowerCount() <= mFollowerList.size()) {
                    xlvList.setPullLoadEnable(false);
                } else {
                    xlvList.setPullLoadEnable(true);
                }
                break;
            case 2:
                if (mUser.getFollowingCount() <= mFollowingList.size()) {
                    xlvList.setPullLoadEnable(false);
                } else {
                    xlvList.setPullLoadEnable(true);
                }
                break;
        }
    }

    /**
     * After a tab change made while scrolled into the list, the list slides back from fromYDelta
     * to 0 over 300 ms. From past position 1, the delta is minus the current top of the tab child
     * plus the header height. From position 1, it is the recorded top minus the current top: a
     * recorded top of -40 and a current top of -10 give -30. Only negative deltas animate.
     */
    private void animMove(int firstVisibleItem) {
        int fromYDelta = 0;
        if (preFirstVisibleItem > 1) {
            View header;

            if (firstVisibleItem == 0) {
                // When the list is at the very top, child 0 is the profile header, so the tab
                // child is at index 1.
                header = xlvList.getChildAt(1);
            } else {
                header = xlvList.getChildAt(0);
            }

            fromYDelta = (header.getTop() + ghvHeader.getHeight()) * (-1);
        } else if (preFirstVisibleItem == 1) {
            View header;
            if (firstVisibleItem == 0) {
                header = xlvList.getChildAt(1);
            } else {
                header = xlvList.getChildAt(0);
            }

            fromYDelta = preHeaderTop - header.getTop();
        }

        if (fromYDelta < 0) {
            TranslateAnimation animHide = new TranslateAnimation(0.0f, 0.0f, fromYDelta, 0.0f);
            animHide.setDuration(300);
            xlvList.startAnimation(animHide);
        }

        // Reset so the animation runs only once per tab change.
        preFirstVisibleItem = 0;
    }

    /**
     * Options Menu
     **/

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Nothing is added until the user is known; invalidateOptionMenu on FIND rebuilds the menu
        // later.
        if (mUser != null) {
            super.onPrepareOptionsMenu(menu);
            if (isMe) {
                getActivity().getMenuInflater().inflate(R.menu.mine, menu);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            // Settings is opened by posting a page event; any other item goes to the parent
            // fragment.
            case R.id.menu_settings:
                GVSEventBusManager.getEventBus().post(new GVSPageEvent(
                        GVSPageEvent.GVSPageEventType.PAGE_SETTINGS));
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    /**
     * Only the owner sees upload tasks. Callers clear mList first and add videos after this call,
     * so the tasks come before the videos, which onItemClick relies on.
     */
    private void addUploadTask() {
        if (isMe) {
            GVSLogger.w(TAG, "addUploadTask:" + GVSVideoUploader.getInstance().getUploadTaskList().size());
            mList.addAll(GVSVideoUploader.getInstance().getUploadTaskList());
        }
    }

    /**
     * GVSTabView.OnGVSTabChangeListener
     **/

    @Override
    public void onTabChanged(GVSTabView view, int position) {
        // Captured before changeTab replaces the content, because the scroll position is lost once
        // the rows change.
        preFirstVisibleItem = xlvList.getFirstVisiblePosition();

        // The header's top is only needed for the position-1 case in animMove.
        if (preFirstVisibleItem == 1)
            preHeaderTop = xlvList.getChildAt(0).getTop();

        switch (position) {
            case 0:
                changeTab(0);
                break;
            case 1:
                changeTab(1);
                break;
            case 2:
                changeTab(2);
                break;
        }

        // The view that fired is found by its id, and the other tab view is moved to the same
        // position so both bars agree.
        switch (view.getId()) {
            case R.id.tv_tab:
                if (tvTab.getTabSelected() != position) {
                    tvTab.setTabSelected(position);
                }
                break;
            case R.id.tab_item:
                if (tvFloatTab.getTabSelected() != position) {
                    tvFloatTab.setTabSelected(position);
                }
                break;
        }
    }

    /**
     * XListView.IXListViewListener
     **/

    @Override
    public void onRefresh() {
        // Counts are refreshed along with the list, so updatePullLoadEnable compares against
        // current totals.
        GVSUserHttp.getInstance().find(mUser);
        loadData(true);
    }

    @Override
    public void onLoadMore() {
        // Appends the next page of the current tab, using its list size as the offset.
        loadData(false);
    }

    /**
     * AbsListView.OnScrollListener
     */

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // The floating tab is hidden while the first visible position is 0 or 1 and shown from
        // position 2 onward.
        if (firstVisibleItem <= 1) {
            tvFloatTab.setVisibility(View.GONE);
        } else {
            tvFloatTab.setVisibility(View.VISIBLE);
        }

        // A tab change left a position to restore, so the slide runs on this first scroll callback
        // after it.
        if (preFirstVisibleItem > 0) {
            animMove(firstVisibleItem);
        }
    }

    /**
     * Both spinners are stopped whichever one was running, then load-more is set again for the
     * current tab.
     */
    private void stopLoadingAnimation() {
        xlvList.stopRefresh();
        xlvList.stopLoadMore();
        updatePullLoadEnable();
    }

    /**
     * OnItemClickListener
     */

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        GVSLogger.e(TAG, "onItemClick:" + position + ", " + id + ", " + ((GVSXListView) parent).getHeaderViewsCount());
        // Only video cards on the video tab open the player; user rows and upload task rows are
        // ignored.
        if (mCurrentTab == 0 && view instanceof GVSVideoCardView) {
            Bundle args = new Bundle();
            // The whole id list is sent with an index into it, so the player can move between this
            // user's videos.
            args.putIntegerArrayList(GVSVideo.class.getSimpleName(), GVSVideoHelper.getVideoIdList(mVideoList));
            // upload tasks are only listed above the videos on the user's own page
            args.putInt("item", position - ((GVSXListView) parent).getHeaderViewsCount()
                    - (isMe ? GVSVideoUploader.getInstance().getUploadTaskList().size() : 0));
            // The card's current play position is passed on, so playback resumes where the card
            // left it.
            args.putInt("position", ((GVSVideoCardView) view).getPlayPosition());
            GVSEventBusManager.getEventBus().post(new GVSPageEvent(
                    GVSPageEvent.GVSPageEventType.PAGE_VIDEO, args));
        }
    }

    /***
     * User Event
     */
    public void onEventMainThread(GVSUserEvent event) {
        GVSLogger.v(TAG, "onEvent: " + event);
        // Only events in the STORED status are handled.
        if (event.getEventStatus() == GVSEvent.GVSEventStatus.STORED) {
            final String LOCK = "lock";
            switch (event.getEventType()) {
                case FOLLOW:
                case UNFOLLOW:
                    // Follow changes are applied locally without a reload. On the owner's page,
                    // only the following list changes. On another user's page, only the follower
                    // list changes, and only when the event concerns this user. A follow adds at
                    // index 0, and the add removes duplicates.
                    synchronized (LOCK) {
                        switch (event.getEventType()) {
                            case FOLLOW:
                                if (isMe) {
                                    GVSDataCache.addUserDeduplicate(mFollowingList, event.getUser(), 0);
                                    if (mCurrentTab == 2) {
                                        mList.clear();
                                        mList.addAll(mFollowingList);
                                        mAdapter.notifyDataSetChanged();
                                    }
                                } else {
                                    if (event.getObjectId() == mUser.getUserId()) {
                                        // The signed-in user becomes a new follower of the user
                                        // shown on this page.
                                        GVSDataCache.addUserDeduplicate(mFollowerList, GVSApplication.getInstance().getUser_2(), 0);
                                        if (mCurrentTab == 1) {
                                            mList.clear();
                                            mList.addAll(mFollowerList);
                                            mAdapter.notifyDataSetChanged();
                                        }
                                    }
                                }
                                break;
                            case UNFOLLOW:
                                if (isMe) {
                                    GVSUser eUser = event.getUser();
                                    for (Iterator<GVSUser> iterator = mFollowingList.iterator();
                                         iterator.hasNext(); ) {
                                        GVSUser user = iterator.next();
                                        if (user.getUserId() == eUser.getUserId()) {
                                            iterator.remove();
                                        }
                                    }
                                    if (mCurrentTab == 2) {
                                        mList.clear();
                                        mList.addAll(mFollowingList);
                                        mAdapter.notifyDataSetChanged();
                                    }
                                } else {
                                    if (event.getObjectId() == mUser.getUserId()) {
                                        for (Iterator<GVSUser> iterator = mFollowerList.iterator();
                                             iterator.hasNext(); ) {
                                            GVSUser user = iterator.next();
                                            if (user.getUserId() == GVSApplication.getInstance().getUser_2().getUserId()) {
                                                iterator.remove();
                                                if (mCurrentTab == 1) {
                                                    // mList holds the same instances as mFollowerList,
                                                    // so removing this object also removes its row.
                                                    mList.remove(user);
                                                    mAdapter.notifyDataSetChanged();
                                                }
                                            }
                                        }
                                    }
                                }
                                break;
                        }
                    }
                    break;
                case SIGNIN:
                case SIGNOUT:
                    // The sign-in state changed, so isMe, the card style and owner-only content
                    // are worked out again.
                    onUserChanged();
                    break;
                case FIND:
                    // Pull-to-load is only updated for this page's own request, but the menu is
                    // rebuilt for any FIND.
                    if (getPageId() == event.getPageId()) {
                        updatePullLoadEnable();
                    }
                    invalidateOptionMenu();
                    break;
                case FOLLOWERS:
                    if (getPageId() == event.getPageId()) {
                        // New users are merged without duplicates. The flag is cleared even when
                        // the tab is hidden, so later loads can run.
                        GVSDataCache.mergeUserListDeduplicate(mFollowerList, event.getUserList());
                        if (mCurrentTab == 1) {
                            mList.clear();
                            mList.addAll(mFollowerList);
                            mAdapter.notifyDataSetChanged();
                            stopLoadingAnimation();
                        }
                        isLoading[1] = false;
                    }
                    break;
                case FOLLOWINGS:
                    if (getPageId() == event.getPageId()) {
                        GVSDataCache.mergeUserListDeduplicate(mFollowingList, event.getUserList());
                        if (mCurrentTab == 2) {
                            mList.clear();
                            mList.addAll(mFollowingList);
                            mAdapter.notifyDataSetChanged();
                            stopLoadingAnimation();
                        }
                        isLoading[2] = false;
                    }
                    break;
            }
        }
    }

    /**
     * Video event
     */
    public void onEventMainThread(GVSVideoEvent event) {
        GVSLogger.v(TAG, "onEvent: " + event);
        if (event.getEventStatus() == GVSEvent.GVSEventStatus.STORED) {
            switch (event.getEventType()) {
                case USER_VIDEOS:
                    if (getPageId() == event.getPageId()) {
                        // Merged into the source list; the shown list is rebuilt with upload tasks
                        // first only when the video tab is current.
                        GVSDataCache.mergeVideoListDeduplicate(mVideoList, event.getVideoList());
                        if (mCurrentTab == 0) {
                            mList.clear();
                            addUploadTask();
                            mList.addAll(mVideoList);
                            mAdapter.notifyDataSetChanged();
                            stopLoadingAnimation();
                        }
                        isLoading[0] = false;
                    }
                    break;
                case DELETE:
                    // Deletions are not filtered by page id, so a video deleted anywhere leaves
                    // this page too. The break right after remove stops the enhanced for loop from
                    // going on over the changed list.
                    for (GVSVideo video : mVideoList) {
                        if (video.getVideoId() == event.getVideo().getVideoId()) {
                            mVideoList.remove(video);
                            break;
                        }
                    }
                    if (mCurrentTab == 0) {
                        mList.clear();
                        addUploadTask();
                        mList.addAll(mVideoList);
                        mAdapter.notifyDataSetChanged();
                    }
                    break;
            }
        }
    }

    /**
     * Notification Event
     */
    public void onEventMainThread(GVSNotificationEvent event) {
        GVSLogger.v(TAG, "onEvent: " + event);
        if (event.getEventStatus() == GVSEvent.GVSEventStatus.STORED) {
            if (getPageId() == event.getPageId()) {
                switch (event.getEventType()) {
                    case COUNT:
                        // Sets the header's new-notification mark and stores the count in shared
                        // preferences.
                        ghvHeader.setHasNewNotification(event.hasNewNotification());
                        GVSSharedPreference.updateNewNotification(event.getCount());
                        break;
                }
            }
        }
    }

    /**
     * System Event
     */
    public void onEventMainThread(GVSSystemEvent event) {
        GVSLogger.v(TAG, "onEvent: " + event);
        if (event.getEventStatus() == GVSEvent.GVSEventStatus.STORED) {
            switch (event.getEventType()) {
                case VIDEO_UPLOAD_COMPLETE:
                    // Reloads videos from offset 0 whatever tab is shown, so the finished upload
                    // appears as a video.
                    loadData(0, true);
                    GVSCroutonHelper.makeInfoText(getActivity(), R.string.toast_video_uploaded);
                    break;
            }
        }
    }

    /**
     * Upload event
     */
    public void onEventMainThread(GVSOtherEvent event) {
        GVSLogger.v(TAG, "onEvent: " + event);
        // These events are handled without checking the STORED status.
        switch (event.getEventType()) {
            case VIDEO_UPLOAD_ADDED:
                if (isMe) {
                    // changeTab does nothing if tab 0 is already current, so mList is rebuilt
                    // below in any case to show the new task.
                    changeTab(0);
                    if (tvTab.getTabSelected() != 0) {
                        tvTab.setTabSelected(0);
                    }
                    if (tvFloatTab.getTabSelected() != 0) {
                        tvFloatTab.setTabSelected(0);
                    }
                    mList.clear();
                    addUploadTask();
                    mList.addAll(mVideoList);
                    mAdapter.notifyDataSetChanged();
                }
                break;
            case VIDEO_UPLOAD_CANCELED:
            case VIDEO_UPLOAD_COMPLETED:
                // An upload task was removed, so the video tab is rebuilt without it.
                if (isMe && mCurrentTab == 0) {
                    mList.clear();
                    addUploadTask();
                    mList.addAll(mVideoList);
                    mAdapter.notifyDataSetChanged();
                }
                break;
        }
    }

    /***
     * Exception Event
     */
    public void onEventMainThread(GVSHttpFailedEvent event) {
        GVSLogger.v(TAG, "onEvent: " + event);
        if (event.getEventStatus() == GVSEvent.GVSEventStatus.STORED) {
            // A failure clears the tab's loading flag so the user can retry, and stops the spinner
            // only if that tab is shown.
            if (getPageId() == event.getPageId()) {
                switch (event.getEventType()) {
                    case USER_VIDEOS:
                        if (mCurrentTab == 0) {
                            stopLoadingAnimation();
                        }
                        isLoading[0] = false;
                        GVSToastHelper.makeText(R.string.toast_loading_data_failed);
                        break;
                    case USER_FOLLOWERS:
                        if (mCurrentTab == 1) {
                            stopLoadingAnimation();
                        }
                        isLoading[1] = false;
                        GVSToastHelper.makeText(R.string.toast_loading_data_failed);
                        break;
                    case USER_FOLLOWINGS:
                        if (mCurrentTab == 2) {
                            stopLoadingAnimation();
                        }
                        isLoading[2] = false;
                        GVSToastHelper.makeText(R.string.toast_loading_data_failed);
                        break;
                }
            }
        }
    }
}
