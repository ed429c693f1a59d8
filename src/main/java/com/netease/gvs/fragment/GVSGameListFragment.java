/*
 * Shows a pageable list of games for one filter, fed either by the general game request (filters
 * declared from HOT through ALL, mPage 1) or by the current user's game list (FAVORITES, mPage 2).
 * onCreate restores game ids from saved state or from the per-filter preference cache, rebuilds
 * mGameList through GVSDataCache and sends the first request. Pull-to-refresh and load-more then
 * call loadData with offset 0 or the adapter count. Answers arrive as GVSGameEvent or
 * GVSHttpFailedEvent and count only when STORED and tagged with this fragment's page id. isLoading
 * and mReloadPending keep requests one at a time, and a category change clears the list and
 * reloads.
 */
package com.netease.gvs.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.netease.gvs.R;
import com.netease.gvs.adapter.GVSGameAdapter;
import com.netease.gvs.app.GVSApplication;
import com.netease.gvs.data.GVSDataCache;
import com.netease.gvs.data.GVSSharedPreference;
import com.netease.gvs.entity.GVSGame;
import com.netease.gvs.entity.GVSUser;
import com.netease.gvs.event.GVSEvent;
import com.netease.gvs.event.GVSGameEvent;
import com.netease.gvs.event.GVSHttpFailedEvent;
import com.netease.gvs.event.GVSOtherEvent;
import com.netease.gvs.http.GVSGameHttp;
import com.netease.gvs.http.GVSUserHttp;
import com.netease.gvs.util.GVSLogger;
import com.netease.gvs.util.GVSUtils;
import com.netease.gvs.view.GVSGameView;
import com.netease.gvs.view.xlistview.GVSXListView;

import java.util.ArrayList;
import java.util.List;

import me.maxwin.view.XListView;

public class GVSGameListFragment extends GVSEventBusFragment implements XListView.IXListViewListener {
    private static final String TAG = GVSGameListFragment.class.getSimpleName();

    private static final String ARG_FILTER = "game_filter";
    private static final String ARG_CATEGORY = "category";

    private static final String STATE_GAMES = "state_games";

    private GVSGame.GVSGameFilter mFilter;
    private int mCategory;

    /**
     * Set before the view exists and applied in initView; after that it follows the size of each
     * loaded batch.
     */
    private boolean mPullLoadEnable;
    private GVSGameAdapter mAdapter;

    private ArrayList<GVSGame> mGameList;
    /**
     * Chooses the request kind in loadData: 1 for the general game request, 2 for the user's
     * games; any other value sends nothing.
     */
    private int mPage;

    private boolean isLoading;
    /**
     * Set when loadData(0) is asked for while a request is in flight; the next success or failure
     * event then discards its own result and sends that reload instead.
     */
    private boolean mReloadPending;
    private GVSXListView xlvGameList;
    /**
     * Only set for FAVORITES; it supplies the user id both for requests and for matching
     * USER_GAMES events.
     */
    private GVSUser mUser;

    public static GVSGameListFragment newInstance(GVSGame.GVSGameFilter filter) {
        return newInstance(filter, 0);
    }

    public static GVSGameListFragment newInstance(GVSGame.GVSGameFilter filter, int category) {
        GVSGameListFragment fragment = new GVSGameListFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_FILTER, filter);
        args.putInt(ARG_CATEGORY, category);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // Without arguments the filter and category come from the saved state, which
        // onSaveInstanceState fills under the same keys.
        if (bundle == null) {
            bundle = savedInstanceState;
        }

        if (bundle != null) {
            mFilter = (GVSGame.GVSGameFilter) bundle.getSerializable(ARG_FILTER);

            // The range test depends on the declaration order of GVSGameFilter: every constant
            // declared from HOT to ALL uses the general game request.
            if (mFilter.ordinal() >= GVSGame.GVSGameFilter.HOT.ordinal() &&
                    mFilter.ordinal() <= GVSGame.GVSGameFilter.ALL.ordinal()) {
                mPage = 1;
            } else if (mFilter == GVSGame.GVSGameFilter.FAVORITES) {
                mPage = 2;

                mUser = GVSApplication.getInstance().getUser_2();
            }

            mCategory = bundle.getInt(ARG_CATEGORY);
        }

        List<Integer> idList;
        // A fresh start reads the id list that onPause cached under this filter's ordinal; a
        // re-creation uses the ids saved in the instance state instead.
        if (savedInstanceState == null) {
            idList = GVSUtils.jsonToList(GVSSharedPreference.getGameCache(mFilter.ordinal()));
        } else {
            idList = savedInstanceState.getIntegerArrayList(STATE_GAMES);
        }

        if (idList != null) {
            mGameList = GVSDataCache.getInstance().getGames(idList);
        } else {
            mGameList = new ArrayList<GVSGame>();
        }

        // The first request is sent from offset 0 before any view exists.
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

    @Override
    public void onPause() {
        super.onPause();
        // Only lists from the general game request are written to the cache.
        if (mPage == 1) {
            GVSSharedPreference.setGameCache(mFilter.ordinal(),
                    GVSUtils.listToJson(getGameIdList()));
            // Math.min keeps the sublist in range: with 7 games it is subList(0, 7), with 35 it is
            // the first 20.
            GVSDataCache.getInstance().saveGames(mGameList.subList(0, Math.min(20, mGameList.size())));
        }
    }

    private void initView(View view) {
        // The adapter gets mGameList itself, which later code clears and merges into before
        // notifyDataSetChanged; the FAVORITES filter selects the FAVORITE view type.
        mAdapter = new GVSGameAdapter(view.getContext(), R.layout.listitem_video, mGameList,
                mFilter.equals(GVSGame.GVSGameFilter.FAVORITES) ? GVSGameView.GameViewType.FAVORITE : GVSGameView.GameViewType.NORMAL);

        xlvGameList = (GVSXListView) view.findViewById(R.id.xlv_list);
        xlvGameList.setPullLoadEnable(mPullLoadEnable);
        xlvGameList.setPullRefreshEnable(true);
        xlvGameList.setXListViewListener(this);
        xlvGameList.setClickable(false);
        xlvGameList.setAdapter(mAdapter);
    }

    private void initData() {

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Ids are saved rather than the games; onCreate turns them back into games through
        // GVSDataCache.
        outState.putIntegerArrayList(STATE_GAMES, getGameIdList());
        outState.putSerializable(ARG_FILTER, mFilter);
        outState.putInt(ARG_CATEGORY, mCategory);
    }

    private ArrayList<Integer> getGameIdList() {
        return getGameIdList(-1);
    }

    /**
     * A limit of zero or below means no limit; with a limit of 3 and 10 games the loop stops after
     * the third id.
     */
    private ArrayList<Integer> getGameIdList(int limit) {
        ArrayList<Integer> idList = new ArrayList<Integer>();
        for (GVSGame game : mGameList) {
            idList.add(game.getGameId());
            if (limit > 0 && idList.size() >= limit) {
                break;
            }
        }
        return idList;
    }

    @Override
    public void onRefresh() {
        loadData(0);
    }

    @Override
    public void onLoadMore() {
        // The offset is the number of games already in the adapter, so with 40 shown the next
        // request asks for 20 starting at 40.
        loadData(mAdapter.getCount());
    }

    private void loadData(int offset) {
        // While isLoading is true, further calls send nothing, though an offset of 0 is kept for
        // when the current request ends. Only a matching success or failure event clears it.
        if (!isLoading) {
            isLoading = true;
            switch (mPage) {
                case 1:
                    GVSGameHttp.getInstance().get(mFilter, mCategory, 20, offset, getPageId());
                    break;
                case 2:
                    GVSUserHttp.getInstance().games(mUser.getUserId(), 20, offset, getPageId());
                    break;
                default:
                    break;
            }
        } else if (offset == 0) {
            mReloadPending = true;
        }
    }

    /**
     * Returns true when a reload was waiting: both flags are cleared, the load-more footer is
     * stopped and a fresh offset-0 request is sent, so the caller drops the event it is handling.
     */
    private boolean reloadIfPending() {
        if (!mReloadPending) {
            return false;
        }
        mReloadPending = false;
        isLoading = false;
        xlvGameList.stopLoadMore();
        loadData(0);
        return true;
    }

    private void stopLoadingAnimation() {
        xlvGameList.stopRefresh();
        xlvGameList.stopLoadMore();
    }

    private void updatePullLoadEnable(int loadCount) {
        GVSLogger.e(TAG, "updatePullLoadEnable:" + mPullLoadEnable + ", " + loadCount + ", " + 20);
        // A full batch of 20 keeps load-more on; any shorter batch, such as 13, turns it off until
        // a later batch is full again.
        mPullLoadEnable = loadCount == 20;
        xlvGameList.setPullLoadEnable(mPullLoadEnable);
    }

    public void onEventMainThread(GVSGameEvent event) {
        GVSLogger.v(TAG, "onEvent: " + event);

        // Only STORED events sent for this fragment's page id count, so other lists receiving the
        // same event type ignore them.
        if (event.getEventStatus() != GVSEvent.GVSEventStatus.STORED) {
            return;
        }

        if (getPageId() != event.getPageId()) {
            return;
        }

        switch (event.getEventType()) {
            case GET: {
                // A GET answer for another filter is not for this list and leaves isLoading
                // untouched.
                if (mFilter != event.getGameFilter()) {
                    return;
                }
                if (reloadIfPending()) {
                    return;
                }
                // During a pull-to-refresh the new batch replaces the list instead of being
                // appended to it.
                if (xlvGameList.isPullRefreshing()) {
                    mGameList.clear();
                }
                GVSDataCache.mergeGameListDeduplicate(mGameList, event.getGameList());
                mAdapter.notifyDataSetChanged();
                stopLoadingAnimation();
                updatePullLoadEnable(event.getGameList().size());
                // Cleared only after the list and footer are updated, so the next loadData call
                // can send again.
                isLoading = false;
                break;
            }
            case USER_GAMES: {
                if (event.getObjectId() != mUser.getUserId()) {
                    return;
                }
                if (reloadIfPending()) {
                    return;
                }
                if (xlvGameList.isPullRefreshing()) {
                    mGameList.clear();
                }
                GVSDataCache.mergeGameListDeduplicate(mGameList, event.getGameList());
                mAdapter.notifyDataSetChanged();
                stopLoadingAnimation();
                updatePullLoadEnable(event.getGameList().size());
                isLoading = false;
                break;
            }
            default:
                break;
        }
    }

    public void onEventMainThread(GVSOtherEvent event) {
        GVSLogger.v(TAG, "onEvent: " + event);

        // Only general game lists react to a category change; the user's game request takes no
        // category.
        if (mPage != 1) {
            return;
        }

        switch (event.getEventType()) {
            case GAME_CATEGORY_CHANGE: {
                // The id is read under the key GVSGameCategoryFragment uses when it posts this
                // event.
                mCategory = event.getBundle().getInt(GVSGameCategoryFragment.ARG_CATEGORY);
                // The list empties at once. If a request is already in flight, its response is
                // dropped and loadData(0) is sent when it ends.
                mGameList.clear();
                mAdapter.notifyDataSetChanged();
                loadData(0);
                break;
            }
            default:
                break;
        }
    }

    public void onEventMainThread(GVSHttpFailedEvent event) {
        GVSLogger.v(TAG, "onEvent: " + event);

        if (event.getEventStatus() != GVSEvent.GVSEventStatus.STORED) {
            return;
        }

        if (getPageId() != event.getPageId()) {
            return;
        }

        // Both request kinds share this path, and on failure the list is left as it was.
        switch (event.getEventType()) {
            case GAME_GET:
            case USER_GAMES: {
                // A waiting reload is sent instead of just ending the failed load.
                if (reloadIfPending()) {
                    break;
                }
                stopLoadingAnimation();
                isLoading = false;
                break;
            }
            default:
                break;
        }
    }
}
