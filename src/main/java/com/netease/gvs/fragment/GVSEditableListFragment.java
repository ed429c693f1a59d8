package com.netease.gvs.fragment;

import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.zalrevex.views.xswipelistview.NXSwipeListView;

import com.easemob.chat.EMContactManager;
import com.easemob.exceptions.EaseMobException;
import com.netease.gvs.R;
import com.netease.gvs.app.GVSApplication;
import com.netease.gvs.entity.GVSGame;
import com.netease.gvs.entity.GVSUser;
import com.netease.gvs.entity.GVSVideo;

import java.util.ArrayList;
import java.util.List;

import unnamed.VisitRecorder;
import unnamed.GameManager;
import unnamed.UserDataManager;
import unnamed.FavoriteVideosCallback;
import unnamed.FavoriteGamesCallback;
import unnamed.VideoManager;
import unnamed.ApiRequest;
import unnamed.RequestManager;
import unnamed.LogUtil;
import unnamed.PageLauncher;
import unnamed.ToastUtil;
import unnamed.SelectableMode;
import unnamed.BaseSwipeListener;
import unnamed.EditableListAdapter;
import unnamed.EventDispatcher;
import unnamed.DataCache;
import unnamed.BaseEntity;
import unnamed.GameEvent;
import unnamed.ErrorEvent;
import unnamed.UserActionEvent;
import unnamed.UserEvent;
import unnamed.VideoEvent;
import unnamed.SelectModeOnListener;
import unnamed.SelectModeOffListener;

/**
 * 编辑列表fragment
 */
public class GVSEditableListFragment extends GVSOptionMenuFragment implements View.OnClickListener,
        NXSwipeListView.IXListViewListener, EditableListAdapter.OnSelectionChangedListener {

    private static final String TAG = GVSEditableListFragment.class.getSimpleName();

    private View footerView;

    private TextView selectedCountView;

    private NXSwipeListView listView;

    private EditableListAdapter adapter;

    private List<BaseEntity> dataList;

    /**
     * These static accessors hand out private fields and return null until onActivityCreated has
     * built the views and adapter.
     */
    public static EditableListAdapter getAdapter(GVSEditableListFragment fragment) {
        return fragment.adapter;
    }

    public static View getFooterView(GVSEditableListFragment fragment) {
        return fragment.footerView;
    }

    public static TextView getSelectedCountView(GVSEditableListFragment fragment) {
        return fragment.selectedCountView;
    }

    private int dataType;

    private GVSUser user;

    private boolean pullLoadEnabled;

    /**
     * The type is stored under "data_type". loadPage handles 2 (favorite videos), 3 (games) and 4
     * (blacklist), and loads nothing for any other value.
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

        // Saved state takes precedence over the creation arguments. With neither, the fragment
        // falls back to type 2.
        if (savedInstanceState != null) {
            dataType = savedInstanceState.getInt("data_type");
        } else if (getArguments() != null) {
            dataType = getArguments().getInt("data_type");
        } else {
            dataType = 2;
        }

        dataList = new ArrayList<BaseEntity>();
        // The user is read once here; later page requests and event filters compare against this
        // id.
        user = GVSApplication.getInstance().getCurrentUser();
        pullLoadEnabled = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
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
        // pullLoadEnabled starts true and is afterwards changed only by onLoadFinished.
        listView.setPullLoadEnable(pullLoadEnabled);
        listView.setPullRefreshEnable(true);
        listView.setXListViewListener(this);

        // The adapter is built on dataList itself, so clearing or merging into dataList changes
        // the rows once notifyDataSetChanged runs.
        adapter = new EditableListAdapter(this, dataList, dataType, (int) listView.getSelectOffset());
        adapter.selectionListener = this;
        listView.setAdapter(adapter);

        footerView = contentView.findViewById(R.id.ll_footer);
        footerView.setOnClickListener(this);

        selectedCountView = (TextView) contentView.findViewById(R.id.tv_selected_cnt);

        // The first page is requested only after the list and adapter exist, because the result
        // handlers write to both.
        loadPage(0);
    }

    @Override
    protected final void reload() {
        super.onPageHidden();
        if (dataList != null) {
            loadPage(0);
        }
    }

    @Override
    protected final void onPageHidden() {
        super.onPageHidden();
        // onPageHidden can run when no view exists; selectable mode is left only when there is
        // one.
        if (getView() != null) {
            disableSelectableMode();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // setUserVisibleHint can be called before onActivityCreated; the adapter check skips that
        // case.
        if (!isVisibleToUser && adapter != null) {
            disableSelectableMode();
        }
    }

    public final void enableSelectableMode() {
        if (listView != null) {
            listView.setSelectableMode(true, selectableModeOnListener);
        }
    }

    public final void disableSelectableMode() {
        if (listView != null) {
            listView.setSelectableMode(false, selectableModeOffListener);
        }
    }

    private SelectableMode.Listener selectableModeOnListener = new SelectModeOnListener(this);

    private SelectableMode.Listener selectableModeOffListener = new SelectModeOffListener(this);

    @Override
    public final void onSelectionChanged() {
        // Shows the entry count of selectedPositions, e.g. "3" after three rows are toggled on.
        selectedCountView.setText(String.valueOf(adapter.selectedPositions.size()));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.ll_footer:
            // The footer is made unclickable before any request goes out, so a repeated tap is
            // ignored.
            footerView.setClickable(false);

            switch (dataType) {
            case 2:
                // Selected positions are turned into items here. The rows themselves go when a
                // VideoEvent of type 10 with this requestTag arrives.
                if (adapter.selectedPositions.size() > 0) {
                    List<GVSVideo> list = new ArrayList<GVSVideo>();
                    SparseBooleanArray existArray = adapter.selectedPositions;
                    for (int i = 0; i < existArray.size(); i++) {
                        list.add((GVSVideo) adapter.getItem(existArray.keyAt(i)));
                    }
                    VideoManager.getInstance().unfavoriteVideos(list, requestTag);
                }
                break;
            case 3:
                // Same as for videos; the rows go on a GameEvent of type 10 with this requestTag.
                if (adapter.selectedPositions.size() > 0) {
                    List<GVSGame> list = new ArrayList<GVSGame>();
                    SparseBooleanArray existArray = adapter.selectedPositions;
                    for (int i = 0; i < existArray.size(); i++) {
                        list.add((GVSGame) adapter.getItem(existArray.keyAt(i)));
                    }
                    GameManager.getInstance().unfavoriteGames(list, requestTag);
                }
                break;
            case 4:
                if (adapter.selectedPositions.size() > 0) {
                    SparseBooleanArray existArray = adapter.selectedPositions;
                    // All users are collected before any removal, because adapter.remove shifts
                    // later positions and keyAt would then point at the wrong rows.
                    GVSUser[] removed = new GVSUser[existArray.size()];
                    for (int i = 0; i < removed.length; i++) {
                        removed[i] = (GVSUser) adapter.getItem(existArray.keyAt(i));
                    }

                    for (GVSUser removedUser : removed) {
                        // Each user is handled on its own. A failed deletion shows a toast and
                        // keeps that row, and the loop goes on with the rest.
                        try {
                            EMContactManager.getInstance().deleteUserFromBlackList(
                                    removedUser.getUserHXId());
                            adapter.remove(removedUser);
                        } catch (EaseMobException e) {
                            e.printStackTrace();
                            ToastUtil.show(R.string.Removed_from_the_failure);
                        }
                    }

                    // This runs after the loop whether or not every deletion succeeded.
                    disableSelectableMode();
                    EventDispatcher.getInstance().post(new UserActionEvent(32));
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
        // The offset is the current row count, e.g. 40 loaded rows ask for rows from 40 on.
        loadPage(adapter.getCount());
    }

    /**
     * Types 2 and 3 page by offset with a limit of 20, which must match the 20 in onLoadFinished.
     * Type 4 ignores the offset and reloads the whole blacklist.
     */
    private void loadPage(int offset) {
        switch (dataType) {
        case 2: {
            UserDataManager manager = UserDataManager.getInstance();
            int userId = user.getUserId();
            int requestTag = this.requestTag;
            ApiRequest.Params params = new ApiRequest.Params();
            params.put("limit", 20);
            params.put("offset", offset);
            LogUtil.print(UserDataManager.TAG, new String[]{">>>videos: ", params.toString()});
            RequestManager.getInstance().send(0, "/s/users/" + userId + "/favorites/videos", params,
                    new FavoriteVideosCallback(manager, userId, requestTag), 8, userId, requestTag);
            break;
        }
        case 3: {
            UserDataManager manager = UserDataManager.getInstance();
            int userId = user.getUserId();
            int requestTag = this.requestTag;
            ApiRequest.Params params = new ApiRequest.Params();
            params.put("limit", 20);
            params.put("offset", offset);
            LogUtil.print(UserDataManager.TAG, new String[]{">>>games: ", params.toString()});
            RequestManager.getInstance().send(0, "/s/users/" + userId + "/games", params,
                    new FavoriteGamesCallback(manager, userId, requestTag), 5, userId, requestTag);
            break;
        }
        case 4:
            loadBlacklist();
            break;
        }
    }

    private void loadBlacklist() {
        // The list is emptied first, so the blacklist replaces the rows rather than adding to
        // them. The users arrive as a UserEvent of type 9.
        dataList.clear();

        List<String> rawBlacklist = EMContactManager.getInstance().getBlackListUsernames();
        List<Integer> userIds = new ArrayList<Integer>();
        for (String rawId : rawBlacklist) {
            userIds.add(GVSUser.getUserIdFromHXId(rawId));
        }

        UserDataManager.getInstance().fetchUsers(userIds, requestTag);
    }

    // dataSize < 0 means the load failed
    private void onLoadFinished(int dataSize) {
        listView.stopRefresh();
        listView.stopLoadMore();

        // From 0 to 19 rows means the last page, e.g. 7 rows shows the no-more hint. A failure
        // (-1) skips the hint.
        if (dataSize >= 0 && dataSize < 20) {
            listView.showNoMoreData();
            listView.setFooterHint(R.string.toast_no_more_data);
        } else {
            listView.stopLoadMore();
        }

        // Load-more stays on after a failure, so the user can retry, and after a full page of
        // exactly 20. Any other count turns it off.
        pullLoadEnabled = dataSize < 0 || dataSize == 20;
        listView.setPullLoadEnable(pullLoadEnabled);
    }

	@Override
	protected final void loadNextPage() {
	    loadPage(dataList.size());
	}

	final class SwipeListener extends BaseSwipeListener {

    	@Override
        public final void onClickFrontView(int position) {
    		// In selectable mode a tap on either side toggles the row. Otherwise a front tap opens
    		// the item and a back tap closes the swiped row.
    		if (listView.selectableMode) {
    			adapter.toggleSelection(position);
    		} else {
    	        switch (dataType) {
    	        case 2:
    	        	PageLauncher.openVideos(dataList, position);
    	            break;
    	        case 3:
    	        	final GVSGame game = (GVSGame) adapter.getItem(position);
    	        	PageLauncher.openGame(game.getGameId());
    				// The visit is recorded after the page is opened.
    				VisitRecorder.getInstance().record(null, game);
    	            break;
    	        case 4:
    	        	final GVSUser black = (GVSUser) adapter.getItem(position);
    	        	PageLauncher.openUser(black.getUserId());
    	        	VisitRecorder.getInstance().record(null, black);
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
    public void onEventMainThread(VideoEvent event) {
        //CHECKSTYLE:ON
        LogUtil.log(TAG, "onEvent: " + event + ", " + requestTag);
        // Only events of kind 2 are handled.
        if (event.getKind() == 2) {
            switch (event.type) {
            case 7:
            	if (dataType == 2) {
            		// A negative position means the video is not in this list, so nothing is
            		// dismissed.
            		final int position = adapter.getPosition(event.getVideo());
            		if (position >= 0) {
            			// The row is dismissed by position before the item leaves the adapter,
            			// since removal shifts the positions.
            			listView.dismiss(position);
            			adapter.remove(event.getVideo());
            		}
            	}
                break;
            case 10:
                // The requestTag check limits this to an unfavorite request sent from this
                // fragment.
                if (requestTag == event.requestTag) {
                	for (GVSVideo video : event.videos) {
                		adapter.remove(video);
                	}
                	
                    disableSelectableMode();
                }
                break;
            case 12:
            	// The result must also belong to the current user, so pages for another user's
            	// list are ignored.
            	if (requestTag == event.requestTag && event.userId == user.getUserId()) {
                	hideLoading();

                	// A refresh replaces the list, while a load-more merges into it.
                	if (listView.refreshing) {
                		dataList.clear();
                	}

                	DataCache.mergeVideos(dataList, event.videos);
                	adapter.notifyDataSetChanged();
                	
                	// The size of the received page, not of the merged list, decides whether more
                	// pages exist.
                	onLoadFinished(event.videos.size());
            	}
            	break;
            }
        }
    }

    //CHECKSTYLE:OFF
    public void onEventMainThread(GameEvent event) {
        //CHECKSTYLE:ON
        LogUtil.log(TAG, "onEvent: " + event);
        if (event.getKind() == 2) {
            switch (event.type) {
            case 8:
            	if (dataType == 3) {
        			final int position = adapter.getPosition(event.getGame());
        			if (position >= 0) {
        				listView.dismiss(position);
        				adapter.remove(event.getGame());
        			}
            	}
                break;
            case 10:
                if (requestTag == event.requestTag) {
                	for (GVSGame game : event.games) {
                		adapter.remove(game);
                	}

                	adapter.notifyDataSetChanged();

                    disableSelectableMode();
                }
            	break;
            case 1:
            	if (requestTag == event.requestTag && event.userId == user.getUserId()) {
                	hideLoading();

                	if (listView.refreshing) {
                		dataList.clear();
                	}

                	DataCache.mergeFavoriteGames(dataList, event.games);
                	adapter.notifyDataSetChanged();
                	
                	onLoadFinished(event.games.size());
            	}
            	break;
            }
        }
    }

    //CHECKSTYLE:OFF
    public void onEventMainThread(UserEvent event) {
        //CHECKSTYLE:ON
    	LogUtil.log(TAG, "onEvent: " + event);
        if (event.getKind() == 2) {
            switch (event.type) {
            case 9:
            	if (requestTag == event.requestTag) {
            		hideLoading();
            		
                	if (listView.refreshing) {
                		dataList.clear();
                	}

                	DataCache.mergeUsers(dataList, event.users);
                    adapter.notifyDataSetChanged();

                	onLoadFinished(event.users.size());
                }
            	break;
            }
        }
    }

    //CHECKSTYLE:OFF
    public void onEventMainThread(ErrorEvent event) {
        //CHECKSTYLE:ON
        LogUtil.log(TAG, "onEvent: " + event);
        if (event.getKind() == 2) {
            switch (event.type) {
            case 5:
            case 8:
            case 13:
                // These types are handled as load failures. Passing -1 keeps load-more enabled,
                // and the error view appears only when no rows are shown.
                onLoadFinished(-1);

                if (dataList.isEmpty()) {
                    showErrorView();
                }
                break;
            case 50:
            case 58:
                toastHelper.show(R.string.toast_unfavorite_video_failed);
                break;
            case 31:
            case 35:
                toastHelper.show(R.string.toast_unfavorite_game_failed);
                break;
            }
        }
    }

    //CHECKSTYLE:OFF
    public void onEventMainThread(UserActionEvent event) {
        //CHECKSTYLE:ON
        LogUtil.log(TAG, "onEvent: " + event);
        if (event.getKind() == 1) {
            switch (event.getType()) {
            case 31:
                Bundle extras = event.getExtras();
                // The user id is read from extras under the key of GVSUser's simple class name.
                int userId = extras.getInt(GVSUser.class.getSimpleName());
                
                GVSUser user = DataCache.getInstance().getUser(userId);
                int position = adapter.getPosition(user);
                // Only a user that is actually in the list gets dismissed and removed.
                if (position >= 0) {
                    listView.dismiss(position);
                    adapter.remove(user);
                }
            	break;
            }
        }
    }

}
