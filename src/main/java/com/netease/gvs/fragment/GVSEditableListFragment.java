/*
 * Shows one of the user's three lists, picked by the data type argument: favorite videos (2),
 * followed games (3) or blacklisted users (4). They appear in a swipe list with pull to refresh
 * and pages of 20 rows. loadPage sends the request for an offset. The reply comes back as a STORED
 * event on the event bus. Its handler merges the rows into dataList without duplicates, redraws
 * the adapter and hands the received count to onLoadFinished, which decides whether more can load.
 * A selectable mode shows a footer with the selected count; tapping it removes the selected rows,
 * through the server for videos and games and through the EaseMob contact manager for blacklisted
 * users.
 */
package com.netease.gvs.fragment;

import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.zalrevex.views.xswipelistview.NXSwipeListView;
import cn.zalrevex.views.xswipelistview.NXSwipeListView.SelectableMode;

import com.easemob.chat.EMContactManager;
import com.easemob.exceptions.EaseMobException;
import com.fortysevendeg.swipelistview.BaseSwipeListViewListener;
import com.netease.gvs.R;
import com.netease.gvs.adapter.GVSEditableListAdapter;
import com.netease.gvs.app.GVSApplication;
import com.netease.gvs.app.GVSEventBusManager;
import com.netease.gvs.data.GVSDataCache;
import com.netease.gvs.entity.GVSBaseEntity;
import com.netease.gvs.entity.GVSGame;
import com.netease.gvs.entity.GVSUser;
import com.netease.gvs.entity.GVSVideo;
import com.netease.gvs.event.GVSEvent;
import com.netease.gvs.event.GVSGameEvent;
import com.netease.gvs.event.GVSHttpFailedEvent;
import com.netease.gvs.event.GVSOtherEvent;
import com.netease.gvs.event.GVSPageEvent;
import com.netease.gvs.event.GVSUserEvent;
import com.netease.gvs.event.GVSVideoEvent;
import com.netease.gvs.http.GVSAppHttp;
import com.netease.gvs.http.GVSGameHttp;
import com.netease.gvs.http.GVSUserHttp;
import com.netease.gvs.http.GVSVideoHttp;
import com.netease.gvs.util.GVSLogger;
import com.netease.gvs.util.GVSToastHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 编辑列表fragment
 */
public class GVSEditableListFragment extends GVSOptionMenuFragment implements View.OnClickListener,
        NXSwipeListView.IXListViewListener, GVSEditableListAdapter.OnSelectionChangedListener {

    private static final String TAG = GVSEditableListFragment.class.getSimpleName();

    /**
     * Footer bar that shows only in selectable mode; a click on it removes the selected rows.
     */
    private View footerView;

    private TextView selectedCountView;

    private NXSwipeListView listView;

    private GVSEditableListAdapter adapter;

    /**
     * Rows of the list, all of one kind (videos, games or users, per dataType); the adapter is
     * built on this list, so the handlers change it and then call notifyDataSetChanged.
     */
    private List<GVSBaseEntity> dataList;

    /**
     * These static accessors let the static selectable-mode listeners reach the fragment's views
     * and adapter.
     */
    public static GVSEditableListAdapter getAdapter(GVSEditableListFragment fragment) {
        return fragment.adapter;
    }

    public static View getFooterView(GVSEditableListFragment fragment) {
        return fragment.footerView;
    }

    public static TextView getSelectedCountView(GVSEditableListFragment fragment) {
        return fragment.selectedCountView;
    }

    /**
     * 2 favorite videos, 3 followed games, 4 blacklisted users, as loadPage and onClick use it;
     * any other value loads nothing.
     */
    private int dataType;

    /**
     * Owner of the lists; video and game replies are accepted only when their object id equals
     * this user's id.
     */
    private GVSUser user;

    /**
     * Starts true in onCreate, then onLoadFinished sets it after each load and applies it to the
     * list view.
     */
    private boolean pullLoadEnabled;

    /**
     * The data type travels in the arguments under "data_type" and is read back in onCreate.
     */
    public static GVSEditableListFragment newInstance(int dataType) {
        GVSEditableListFragment fragment = new GVSEditableListFragment();

        Bundle args = new Bundle();
        args.putInt("data_type", dataType);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state wins over the arguments; with neither, the list falls back to favorite
        // videos (2).
        if (savedInstanceState != null) {
            dataType = savedInstanceState.getInt("data_type");
        } else if (getArguments() != null) {
            dataType = getArguments().getInt("data_type");
        } else {
            dataType = 2;
        }

        dataList = new ArrayList<GVSBaseEntity>();
        // Read once here; refreshData and loadPage keep using this same user object.
        user = GVSApplication.getInstance().getUser_2();
        pullLoadEnabled = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under the same key onCreate reads first, so a recreated fragment shows the same
        // list.
        outState.putInt("data_type", dataType);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_editable_list, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        View contentView = getView();

        listView = (NXSwipeListView) contentView.findViewById(R.id.slv_videos);
        listView.setSwipeListViewListener(new SwipeListener());
        listView.setPullLoadEnable(pullLoadEnabled);
        listView.setPullRefreshEnable(true);
        listView.setXListViewListener(this);

        // The adapter gets the list's select offset cut to an int, and reports selection changes
        // back to onSelectionChanged.
        adapter = new GVSEditableListAdapter(this, dataList, dataType, (int) listView.getSelectOffset());
        adapter.selectionListener = this;
        listView.setAdapter(adapter);

        footerView = contentView.findViewById(R.id.ll_footer);
        footerView.setOnClickListener(this);

        selectedCountView = (TextView) contentView.findViewById(R.id.tv_selected_cnt);

        // The first load runs only here, once listView and adapter exist, because the reply
        // handlers use both.
        loadPage(0);
    }

    @Override
    protected final void refreshData() {
        super.refreshData();
        // The null check skips loading before onCreate has made the list; the reply merges into
        // existing rows unless the list view is refreshing.
        if (dataList != null) {
            loadPage(0);
        }
    }

    @Override
    protected final void onHide() {
        super.onHide();
        // Without a view, listView may not exist yet, so the mode is left alone.
        if (getView() != null) {
            disableSelectableMode();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // A null adapter means onActivityCreated has not run; this hint can arrive before the
        // views exist.
        if (!isVisibleToUser && adapter != null) {
            disableSelectableMode();
        }
    }

    public final void enableSelectableMode() {
        if (listView != null) {
            // The listener passed here is the one that shows the footer and clears any old
            // selection.
            listView.setSelectableMode(true, selectableModeOnListener);
        }
    }

    public final void disableSelectableMode() {
        if (listView != null) {
            listView.setSelectableMode(false, selectableModeOffListener);
        }
    }

    /**
     * Built with the fragment itself, so both listeners act on this fragment's footer, counter and
     * adapter.
     */
    private SelectableMode.Listener selectableModeOnListener = new SelectModeOnListener(this);

    private SelectableMode.Listener selectableModeOffListener = new SelectModeOffListener(this);

    @Override
    public final void onSelectionChanged() {
        // The counter shows how many positions the adapter holds as selected.
        selectedCountView.setText(String.valueOf(adapter.selectedPositions.size()));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.ll_footer:
            // With rows selected the footer turns unclickable; a failed-removal event or turning
            // selectable mode back on makes it clickable again.
            footerView.setClickable(adapter.selectedPositions.size() == 0);

            switch (dataType) {
            case 2:
                if (adapter.selectedPositions.size() > 0) {
                    List<GVSVideo> list = new ArrayList<GVSVideo>();
                    SparseBooleanArray existArray = adapter.selectedPositions;
                    // Each key of selectedPositions is a row position; for example, keys {1, 4}
                    // collect items 1 and 4.
                    for (int i = 0; i < existArray.size(); i++) {
                        list.add((GVSVideo) adapter.getItem(existArray.keyAt(i)));
                    }
                    // Rows are removed only when the BATCH_UNFAVORITES reply for this page id
                    // arrives.
                    GVSVideoHttp.getInstance().unFavorites(list, getPageId());
                }
                break;
            case 3:
                if (adapter.selectedPositions.size() > 0) {
                    List<GVSGame> list = new ArrayList<GVSGame>();
                    SparseBooleanArray existArray = adapter.selectedPositions;
                    for (int i = 0; i < existArray.size(); i++) {
                        list.add((GVSGame) adapter.getItem(existArray.keyAt(i)));
                    }
                    GVSGameHttp.getInstance().unFollow(list, getPageId());
                }
                break;
            case 4:
                if (adapter.selectedPositions.size() > 0) {
                    SparseBooleanArray existArray = adapter.selectedPositions;
                    // Users are copied out before any removal, because adapter.remove shifts
                    // positions and later lookups by position would hit the wrong rows.
                    GVSUser[] removed = new GVSUser[existArray.size()];
                    for (int i = 0; i < removed.length; i++) {
                        removed[i] = (GVSUser) adapter.getItem(existArray.keyAt(i));
                    }

                    for (GVSUser removedUser : removed) {
                        // Each user gets its own try: a failure shows a toast and keeps that row,
                        // while the others are still removed.
                        try {
                            EMContactManager.getInstance().deleteUserFromBlackList(
                                    removedUser.getUserHXId());
                            adapter.remove(removedUser);
                        } catch (EaseMobException e) {
                            e.printStackTrace();
                            GVSToastHelper.makeText(R.string.Removed_from_the_failure);
                        }
                    }

                    disableSelectableMode();
                    // Posted even when some removals failed, so other pages can react to the
                    // changed blacklist.
                    GVSEventBusManager.getEventBus().post(new GVSOtherEvent(GVSOtherEvent.GVSOtherEventType.BLACKLIST_EDITED));
                }
            }
            break;
        }
    }

    @Override
    public final void onRefresh() {
        loadPage(0);
    }

    @Override
    public final void onLoadMore() {
        // The next offset is the number of rows shown; for example, 40 rows ask for rows from 40
        // on.
        loadPage(adapter.getCount());
    }

    /**
     * Page size 20 is the full-page size that onLoadFinished checks; the blacklist ignores the
     * offset and reloads whole.
     */
    private void loadPage(int offset) {
        switch (dataType) {
        case 2: {
            GVSUserHttp.getInstance().favoriteVideos(user.getUserId(), 20, offset, getPageId());
            break;
        }
        case 3: {
            GVSUserHttp.getInstance().games(user.getUserId(), 20, offset, getPageId());
            break;
        }
        case 4:
            loadBlacklist();
            break;
        }
    }

    private void loadBlacklist() {
        // Clearing and redrawing first leaves the list empty until fetchUsers answers; adapter is
        // null if this runs before onActivityCreated.
        dataList.clear();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

        List<String> rawBlacklist = EMContactManager.getInstance().getBlackListUsernames();
        List<Integer> userIds = new ArrayList<Integer>();
        for (String rawId : rawBlacklist) {
            // Each EaseMob username becomes a numeric user id; the reply comes back as a FIND_LIST
            // user event.
            userIds.add(GVSUser.getUserIdFromHXId(rawId));
        }

        GVSUserHttp.getInstance().fetchUsers(userIds, getPageId());
    }

    // dataSize < 0 means the load failed
    private void onLoadFinished(int dataSize) {
        listView.stopRefresh();
        listView.stopLoadMore();

        // A page of 0 to 19 rows means the end, for example 12 rows shows the no-more-data hint;
        // 20 rows, or the -1 passed on failure, keeps pull-load on so a retry is possible.
        if (dataSize >= 0 && dataSize < 20) {
            listView.showNoMoreData();
            listView.setFooterHint(R.string.toast_no_more_data);
        } else {
            listView.stopLoadMore();
        }

        pullLoadEnabled = dataSize < 0 || dataSize == 20;
        listView.setPullLoadEnable(pullLoadEnabled);
    }

	@Override
	protected final void loadNextPage() {
	    // The offset is the number of rows held, as in onLoadMore.
	    loadPage(dataList.size());
	}

	/**
	 * In selectable mode a tap on either side of a row toggles its selection; otherwise the front
	 * opens the row's page and the back closes the swiped row.
	 */
	final class SwipeListener extends BaseSwipeListViewListener {

    	@Override
        public final void onClickFrontView(int position) {
    		if (listView.selectableMode) {
    			adapter.toggleSelection(position);
    		} else {
    	        switch (dataType) {
    	        case 2:
    	        	// the video page of the row, swiping on through the list's other videos
    	        	ArrayList<Integer> videoIds = new ArrayList<Integer>();
    	        	// Each row is cast to GVSVideo, which holds because type 2 loads only videos;
    	        	// position tells the video page where to start.
    	        	for (GVSBaseEntity video : dataList) {
    	        		videoIds.add(((GVSVideo) video).getVideoId());
    	        	}
    	        	Bundle videoBundle = new Bundle();
    	        	videoBundle.putIntegerArrayList(GVSVideo.class.getSimpleName(), videoIds);
    	        	videoBundle.putInt("item", position);
    	        	GVSEventBusManager.getEventBus().post(new GVSPageEvent(GVSPageEvent.GVSPageEventType.PAGE_VIDEO, videoBundle));
    	            break;
    	        case 3:
    	        	final GVSGame game = (GVSGame) adapter.getItem(position);
    	        	Bundle gameBundle = new Bundle();
    	        	gameBundle.putInt(GVSGame.class.getSimpleName(), game.getGameId());
    	        	GVSEventBusManager.getEventBus().post(new GVSPageEvent(GVSPageEvent.GVSPageEventType.PAGE_GAME, gameBundle));
    				GVSAppHttp.getInstance().gamePageVisit(null, game);
    	            break;
    	        case 4:
    	        	final GVSUser black = (GVSUser) adapter.getItem(position);
    	        	Bundle userBundle = new Bundle();
    	        	userBundle.putInt(GVSUser.class.getSimpleName(), black.getUserId());
    	        	GVSEventBusManager.getEventBus().post(new GVSPageEvent(GVSPageEvent.GVSPageEventType.PAGE_USER, userBundle));
    	        	GVSAppHttp.getInstance().userPageVisit(null, black);
    	            break;
    	        }
    		}
        }

    	@Override
        public final void onClickBackView(int position) {
    		if (listView.selectableMode) {
    			adapter.toggleSelection(position);
    		} else {
    			listView.closeAnimate(position);
    		}
        }
	}

    //CHECKSTYLE:OFF
    public void onEventMainThread(GVSVideoEvent event) {
        //CHECKSTYLE:ON
        GVSLogger.v(TAG, "onEvent: " + event + ", " + getPageId());
        // Only STORED events are handled.
        if (event.getEventStatus() == GVSEvent.GVSEventStatus.STORED) {
            // A single UNFAVORITES from any page is applied whenever this is the video list, so a
            // video unfavorited elsewhere also leaves here.
            switch (event.getEventType()) {
            case UNFAVORITES:
            	if (dataType == 2) {
            		final int position = adapter.getPosition(event.getVideo());
            		if (position >= 0) {
            			// The position is found before remove, so dismiss animates the right row
            			// before the adapter drops it.
            			listView.dismiss(position);
            			adapter.remove(event.getVideo());
            		}
            	}
                break;
            case BATCH_UNFAVORITES:
                // Batch results count only for the page that sent the request from onClick.
                if (getPageId() == event.getPageId()) {
                	for (GVSVideo video : event.getVideoList()) {
                		adapter.remove(video);
                	}
                	
                    disableSelectableMode();
                }
                break;
            case USER_FAVORITE_VIDEOS:
            	if (getPageId() == event.getPageId() && event.getObjectId() == user.getUserId()) {
                	showContent();

                	// A pull-to-refresh replaces the rows; a load-more appends, and the dedupe
                	// merge skips rows already held.
                	if (listView.refreshing) {
                		dataList.clear();
                	}

                	GVSDataCache.mergeVideoListDeduplicate(dataList, event.getVideoList());
                	adapter.notifyDataSetChanged();
                	
                	// The received count is passed, not dataList's size, so the 20-row check sees
                	// the page size even when duplicates were skipped.
                	onLoadFinished(event.getVideoList().size());
            	}
            	break;
            }
        }
    }

    //CHECKSTYLE:OFF
    public void onEventMainThread(GVSGameEvent event) {
        //CHECKSTYLE:ON
        GVSLogger.v(TAG, "onEvent: " + event);
        if (event.getEventStatus() == GVSEvent.GVSEventStatus.STORED) {
            switch (event.getEventType()) {
            case UNFOLLOW:
            	// A single unfollow from any page removes the game here when this is the game
            	// list.
            	if (dataType == 3) {
        			final int position = adapter.getPosition(event.getGame());
        			if (position >= 0) {
        				listView.dismiss(position);
        				adapter.remove(event.getGame());
        			}
            	}
                break;
            case BATCH_UNFOLLOW:
                if (getPageId() == event.getPageId()) {
                	for (GVSGame game : event.getGameList()) {
                		adapter.remove(game);
                	}

                	// The list is redrawn once after every removed game, then selectable mode
                	// ends.
                	adapter.notifyDataSetChanged();

                    disableSelectableMode();
                }
            	break;
            case USER_GAMES:
            	if (getPageId() == event.getPageId() && event.getObjectId() == user.getUserId()) {
                	showContent();

                	if (listView.refreshing) {
                		dataList.clear();
                	}

                	GVSDataCache.mergeGameListDeduplicate(dataList, event.getGameList());
                	adapter.notifyDataSetChanged();
                	
                	onLoadFinished(event.getGameList().size());
            	}
            	break;
            }
        }
    }

    //CHECKSTYLE:OFF
    public void onEventMainThread(GVSUserEvent event) {
        //CHECKSTYLE:ON
    	GVSLogger.v(TAG, "onEvent: " + event);
        if (event.getEventStatus() == GVSEvent.GVSEventStatus.STORED) {
            switch (event.getEventType()) {
            // The answer to loadBlacklist's fetchUsers, matched by page id only, with no user id
            // check.
            case FIND_LIST:
            	if (getPageId() == event.getPageId()) {
            		showContent();
            		
                	if (listView.refreshing) {
                		dataList.clear();
                	}

                	GVSDataCache.mergeUserListDeduplicate(dataList, event.getUserList());
                    adapter.notifyDataSetChanged();

                	onLoadFinished(event.getUserList().size());
                }
            	break;
            }
        }
    }

    //CHECKSTYLE:OFF
    public void onEventMainThread(GVSHttpFailedEvent event) {
        //CHECKSTYLE:ON
        GVSLogger.v(TAG, "onEvent: " + event);
        if (event.getEventStatus() == GVSEvent.GVSEventStatus.STORED) {
            switch (event.getEventType()) {
            case USER_GAMES:
            case USER_FAVORITE_VIDEOS:
            case USER_FIND_LIST:
                // -1 keeps pull-load on for a retry; the error view shows only when no rows are
                // left to show.
                if (getPageId() == event.getPageId()) {
                    onLoadFinished(-1);

                    if (dataList.isEmpty()) {
                        showErrorView();
                    }
                }
                break;
            case VIDEO_UNFAVORITES:
            case VIDEO_BATCH_UNFAVORITES:
                if (getPageId() == event.getPageId()) {
                    // Only this page's footer becomes clickable again, but the toast shows for a
                    // failure from any page.
                    footerView.setClickable(true);
                }
                GVSToastHelper.makeText(R.string.toast_unfavorite_video_failed);
                break;
            case GAME_UNFOLLOW:
            case GAME_BATCH_UNFOLLOW:
                if (getPageId() == event.getPageId()) {
                    footerView.setClickable(true);
                }
                GVSToastHelper.makeText(R.string.toast_unfavorite_game_failed);
                break;
            }
        }
    }

    //CHECKSTYLE:OFF
    public void onEventMainThread(GVSOtherEvent event) {
        //CHECKSTYLE:ON
        GVSLogger.v(TAG, "onEvent: " + event);
        // Unlike the others, this handler reacts to RECEIVED events.
        if (event.getEventStatus() == GVSEvent.GVSEventStatus.RECEIVED) {
            switch (event.getEventType()) {
            case BLACKLIST_USER_REMOVED:
                Bundle extras = event.getBundle();
                // The removed user's id comes in the bundle under GVSUser's simple class name.
                int userId = extras.getInt(GVSUser.class.getSimpleName());
                
                // This local user shadows the field; it is the cached user whose row should go.
                GVSUser user = GVSDataCache.getInstance().getUser(userId);
                int position = adapter.getPosition(user);
                // A negative position means the user is not in this list, for example on the video
                // page, so nothing changes.
                if (position >= 0) {
                    listView.dismiss(position);
                    adapter.remove(user);
                }
            	break;
            }
        }
    }

    /**
     * Selectable mode came on: the footer that removes the selected rows shows, none selected yet.
     */
    static final class SelectModeOnListener implements SelectableMode.Listener {
        private final GVSEditableListFragment fragment;

        SelectModeOnListener(GVSEditableListFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onSelectableModeChanged() {
            // Clickable again here, undoing the unclickable state a previous removal left on the
            // footer.
            getFooterView(fragment).setVisibility(View.VISIBLE);
            getFooterView(fragment).setClickable(true);
            getSelectedCountView(fragment).setText("0");
            getAdapter(fragment).clearSelection();
        }
    }

    /**
     * Selectable mode went off: the footer goes and the selection is forgotten.
     */
    static final class SelectModeOffListener implements SelectableMode.Listener {
        private final GVSEditableListFragment fragment;

        SelectModeOffListener(GVSEditableListFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onSelectableModeChanged() {
            // The footer is only hidden here; the on-listener restores its clickability next time.
            getFooterView(fragment).setVisibility(View.GONE);
            getSelectedCountView(fragment).setText("0");
            getAdapter(fragment).clearSelection();
        }
    }
}
