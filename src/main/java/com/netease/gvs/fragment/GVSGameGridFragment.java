package com.netease.gvs.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;

import com.netease.gvs.R;
import com.netease.gvs.entity.GVSGame;
import com.netease.gvs.view.GVSHeaderGridView;

import java.util.ArrayList;

import unnamed.GameManager;
import unnamed.LogUtil;
import unnamed.ResUtil;
import unnamed.ScrollListenerWrapper;
import unnamed.GameGridAdapter;
import unnamed.DataCache;
import unnamed.GameEvent;
import unnamed.ErrorEvent;
import unnamed.GameGridScrollListener;

/**
 * 游戏分类列表
 */
public class GVSGameGridFragment extends GVSOptionMenuFragment {

    private static final String TAG = GVSGameGridFragment.class.getSimpleName();

    private GVSHeaderGridView gridView;

    private GameGridAdapter adapter;

    private ArrayList<GVSGame> games;

    public static ArrayList getGames(GVSGameGridFragment fragment) {
        return fragment.games;
    }

    private boolean endReached;

    private boolean loading;

    private int listType;

    private int category;

    /**
     * Static entry to loadPage; the call still goes through the loading and endReached guard.
     */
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

        // Here the arguments override the saved state. With neither, listType and category stay 0.
        Bundle args = getArguments();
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

        // The first page is requested in onCreate, before any view exists.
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

        adapter = new GameGridAdapter(this, games, 8);
        gridView = (GVSHeaderGridView) contentView.findViewById(R.id.gv_games);

        // Only list type 4 gets the full-width spacer header.
        switch (listType) {
        case 4:
            setItemType(8);

            View headerView = new View(getContext());
            headerView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, ResUtil.getHeaderHeight()));

            // add the spacer as a full-width header of the grid
            ListAdapter gridAdapter = gridView.getAdapter();
            // A header can be added only before setAdapter or onto a header wrapper. Any other
            // adapter already in place makes this throw, so this block must stay above setAdapter.
            if (gridAdapter != null && !(gridAdapter instanceof GVSHeaderGridView.HeaderViewGridAdapter)) {
                throw new IllegalStateException("Cannot add header view to grid -- setAdapter has already been called.");
            }
            GVSHeaderGridView.FixedViewInfo info = new GVSHeaderGridView.FixedViewInfo();
            FrameLayout headerContainer = gridView.new FullWidthFixedViewsLayout(gridView.getContext());
            headerContainer.addView(headerView);
            info.view = headerView;
            info.viewContainer = headerContainer;
            info.data = null;
            info.isSelectable = true;
            // Registering the header before setAdapter lets the grid include it when it wraps the
            // adapter.
            gridView.headerViewInfos.add(info);
            // An existing header wrapper is told to redraw with the new header.
            if (gridAdapter != null) {
                ((GVSHeaderGridView.HeaderViewGridAdapter) gridAdapter).dataSetObservable.notifyChanged();
            }
            break;
        }

        gridView.setAdapter(adapter);

        // A wrapper given before the view existed is attached here, with the default listener as
        // its delegate so the default scroll handling still runs.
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
        // Only list types 2 and 5 have fixed titles; the rest use the parent's title.
        switch (listType) {
        case 2:
            title = ResUtil.getString(R.string.home_tag_hot_game);
            break;
        case 5:
            title = ResUtil.getString(R.string.home_tag_new_game);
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
    protected final void refreshContent() {
        // An empty grid triggers a fetch, which the loadPage guard may still drop.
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

    /**
     * The page size is 6. Calls made while a request is in flight or after the last page arrived
     * are dropped, offset 0 included.
     */
    private void loadPage(int offset) {
        if (!loading && !endReached) {
            loading = true;
            GameManager.getInstance().fetchGames(listType, category, 6, offset, requestTag);
        }
    }

    //CHECKSTYLE:OFF
    public void onEventMainThread(GameEvent event) {
        //CHECKSTYLE:ON
        LogUtil.log(TAG, "onEvent: " + event);
        if (event.getKind() == 2 && requestTag == event.requestTag) {
            switch (event.type) {
            case 3:
                hideLoading();

                if (listType == event.listType) {
                    // Fewer than 6 games marks the end. For example, 6 games lead to a next
                    // request at offset 6, while 4 games stop paging.
                    if (event.games.size() < 6) {
                        endReached = true;
                    }

                    DataCache.mergeGames(games, event.games);
                    adapter.notifyDataSetChanged();

                    loading = false;
                }
                break;
            }
        }
    }

    //CHECKSTYLE:OFF
    public void onEventMainThread(ErrorEvent event) {
        //CHECKSTYLE:ON
        LogUtil.log(TAG, "onEvent: " + event);
        if (event.getKind() == 2 && requestTag == event.requestTag) {
            switch (event.type) {
            case 26:
                // Clearing loading lets a later call retry; endReached is left as it was.
                loading = false;
                if (games.isEmpty()) {
                    showErrorView();
                }
                break;
            }
        }
    }
}
