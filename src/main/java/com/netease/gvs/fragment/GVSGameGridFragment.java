/*
 * Shows a grid of games for one list type and category, loading six per request. loadPage sends a
 * request only when none is in flight and the end has not been reached. The GET reply for this
 * page id merges games without duplicates, marks the end on a short page and frees the loading
 * flag; a failure only frees the flag. Scrolling to the last cell asks for the next page from the
 * current count, through the grid's own scroll listener or a ScrollListenerWrapper set by a host
 * page, which forwards to it.
 */
package com.netease.gvs.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.netease.gvs.R;
import com.netease.gvs.adapter.GVSGameAdapter;
import com.netease.gvs.data.GVSDataCache;
import com.netease.gvs.entity.GVSGame;
import com.netease.gvs.event.GVSEvent;
import com.netease.gvs.event.GVSGameEvent;
import com.netease.gvs.event.GVSHttpFailedEvent;
import com.netease.gvs.http.GVSGameHttp;
import com.netease.gvs.util.GVSLogger;
import com.netease.gvs.util.GVSResourceHelper;
import com.netease.gvs.view.GVSGameView;
import com.netease.gvs.view.GVSHeaderGridView;

import java.util.ArrayList;

/**
 * 游戏分类列表
 */
public class GVSGameGridFragment extends GVSOptionMenuFragment {

    private static final String TAG = GVSGameGridFragment.class.getSimpleName();

    private GVSHeaderGridView gridView;

    private GVSGameAdapter adapter;

    private ArrayList<GVSGame> games;

    /**
     * These static accessors let the static scroll listener read the count and trigger loads.
     */
    public static ArrayList getGames(GVSGameGridFragment fragment) {
        return fragment.games;
    }

    /**
     * Set once a reply holds fewer than 6 games; nothing in this class sets it back to false after
     * onCreate.
     */
    private boolean endReached;

    /**
     * True from a request until its reply or failure, so the repeated onScroll calls send only one
     * request at a time.
     */
    private boolean loading;

    private int listType;

    private int category;

    public static void loadPageFrom(GVSGameGridFragment fragment, int offset) {
        fragment.loadPage(offset);
    }

    public static GVSGameGridFragment newInstance(int listType, int category) {
        GVSGameGridFragment fragment = new GVSGameGridFragment();

        Bundle args = new Bundle();
        args.putInt("game_list_type", listType);
        args.putInt("game_category", category);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // When arguments exist they replace the saved state, so the saved values are used only for
        // a fragment without arguments.
        if (args != null) {
            savedInstanceState = args;
        }

        if (savedInstanceState != null) {
            listType = savedInstanceState.getInt("game_list_type");
            category = savedInstanceState.getInt("game_category");
        }

        games = new ArrayList<GVSGame>();

        endReached = false;
        loading = false;

        // Loading starts here, before the views exist.
        loadPage(0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_game_grid, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        View contentView = getView();

        adapter = new GVSGameAdapter(getActivity(), R.layout.listitem_game, games, GVSGameView.GameViewType.NORMAL);
        gridView = (GVSHeaderGridView) contentView.findViewById(R.id.gv_games);

        // Only list type 4 gets a blank full-width header as tall as the action bar reported by
        // mListener.
        switch (listType) {
        case 4:
            View headerView = new View(getContext());
            headerView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, mListener.getActionBarHeight()));

            // add the spacer as a full-width header of the grid
            // A header can be added only before setAdapter or onto a header wrapper. Any other
            // adapter already in place makes this throw, so this block must stay above setAdapter.
            gridView.addHeaderView(headerView, null, true);
            break;
        }

        gridView.setAdapter(adapter);

        // A wrapper set before the view existed is wired here, with the grid's own listener as its
        // delegate.
        if (scrollListener == null) {
            gridView.setOnScrollListener(defaultScrollListener);
        } else {
            scrollListener.setDelegate(defaultScrollListener);
            gridView.setOnScrollListener(scrollListener);
        }
    }

    @Override
    protected final String getTitle() {
        String title = null;
        // Types 2 and 5 have their own titles; every other type uses the superclass title.
        switch (listType) {
        case 2:
            title = GVSResourceHelper.getString(R.string.home_tag_hot_game);
            break;
        case 5:
            title = GVSResourceHelper.getString(R.string.home_tag_new_game);
            break;
        default:
            title = super.getTitle();
            break;
        }
        return title;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("game_list_type", listType);
        outState.putInt("game_category", category);
    }

    @Override
    protected final void refreshData() {
        // Loads only when the grid is empty, otherwise just redraws; while loading or after the
        // end, loadPage(0) does nothing.
        if (games.isEmpty()) {
            loadPage(0);
        } else if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected final void loadNextPage() {
        loadPage(games.size());
    }

    private ScrollListenerWrapper scrollListener;

    /**
     * 设置滚动监听
     */
    public final void setScrollListener(ScrollListenerWrapper listener) {
        // May be called before or after the views exist; passing null puts the grid's own listener
        // back.
        scrollListener = listener;

        if (gridView != null) {
            if (scrollListener != null) {
                scrollListener.setDelegate(defaultScrollListener);
                gridView.setOnScrollListener(scrollListener);
            } else {
                gridView.setOnScrollListener(defaultScrollListener);
            }
        }
    }

    private AbsListView.OnScrollListener defaultScrollListener = new GameGridScrollListener(this);

    private void loadPage(int offset) {
        // For example, with 12 games held the next request asks for offset 12.
        if (!loading && !endReached) {
            loading = true;
            // 6 per request matches the short-page check in the GET handler.
            GVSGameHttp.getInstance().get(toGameFilter(listType), category, 6, offset, getPageId());
        }
    }

    /**
     * The list types as the server numbers them (2 hot, 4 all, with 5 for new games here) in the
     * app's game filters; 1 is the user's games.
     */
    private static GVSGame.GVSGameFilter toGameFilter(int listType) {
        // Types 3 and 5 both give NEW, and any value not listed gives ALL.
        switch (listType) {
        case 1:
            return GVSGame.GVSGameFilter.FAVORITES;
        case 2:
            return GVSGame.GVSGameFilter.HOT;
        case 3:
        case 5:
            return GVSGame.GVSGameFilter.NEW;
        default:
            return GVSGame.GVSGameFilter.ALL;
        }
    }

    //CHECKSTYLE:OFF
    public void onEventMainThread(GVSGameEvent event) {
        //CHECKSTYLE:ON
        GVSLogger.v(TAG, "onEvent: " + event);
        if (event.getEventStatus() == GVSEvent.GVSEventStatus.STORED && getPageId() == event.getPageId()) {
            switch (event.getEventType()) {
            case GET:
                showContent();

                // A reply for a different filter leaves the list unchanged.
                if (toGameFilter(listType) == event.getGameFilter()) {
                    // For example, 4 games back means the end: later loadPage calls send nothing.
                    if (event.getGameList().size() < 6) {
                        endReached = true;
                    }

                    GVSDataCache.mergeGameListDeduplicate(games, event.getGameList());
                    adapter.notifyDataSetChanged();

                    loading = false;
                }
                break;
            }
        }
    }

    //CHECKSTYLE:OFF
    public void onEventMainThread(GVSHttpFailedEvent event) {
        //CHECKSTYLE:ON
        GVSLogger.v(TAG, "onEvent: " + event);
        if (event.getEventStatus() == GVSEvent.GVSEventStatus.STORED && getPageId() == event.getPageId()) {
            switch (event.getEventType()) {
            case GAME_GET:
                // Freeing the flag lets the next scroll to the end retry; the error view shows
                // only on an empty grid.
                loading = false;
                if (games.isEmpty()) {
                    showErrorView();
                }
                break;
            }
        }
    }

    /**
     * Asks for the next page once the grid is scrolled to its last cell.
     */
    static final class GameGridScrollListener implements AbsListView.OnScrollListener {
        private final GVSGameGridFragment fragment;

        GameGridScrollListener(GVSGameGridFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // For example, first 6, visible 6, total 12 gives 12 >= 12, so it loads; the offset
            // comes from games.size(), not from totalItemCount.
            if (totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount) {
                loadPageFrom(fragment, getGames(fragment).size());
            }
        }
    }

    /**
     * A scroll listener that a host page hands the grid (setScrollListener), to follow its scrolling:
     * it passes each call on to the grid's own listener, its delegate. Subclasses override and call
     * super.
     */
    public static class ScrollListenerWrapper implements AbsListView.OnScrollListener {
        /**
         * Null until setDelegate; calls made before then are dropped.
         */
        private AbsListView.OnScrollListener delegate;

        public void setDelegate(AbsListView.OnScrollListener delegate) {
            this.delegate = delegate;
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if (delegate != null) {
                delegate.onScrollStateChanged(view, scrollState);
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            if (delegate != null) {
                delegate.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
            }
        }
    }
}
