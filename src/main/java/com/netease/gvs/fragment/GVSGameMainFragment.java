/*
 * Shows one game's page as a single pull-to-refresh list with three tabs: videos, followers and
 * players. Each tab keeps its own cached list and its own in-flight flag. Loads are sent through
 * GVSGameHttp, and the results come back as event-bus events matched by page id. When a tab is
 * switched, the adapter's shared list is refilled from that tab's cache. Two tab bars, one
 * floating and one placed as a list header, are kept on the same selection. After a tab switch,
 * the next scroll callback runs a one-time slide animation.
 */
package com.netease.gvs.fragment;

import android.app.Dialog;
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
import com.netease.gvs.app.GVSHandler;
import com.netease.gvs.data.GVSDataCache;
import com.netease.gvs.dialog.GVSFilterDialog;
import com.netease.gvs.entity.GVSBaseEntity;
import com.netease.gvs.entity.GVSGame;
import com.netease.gvs.entity.GVSUser;
import com.netease.gvs.entity.GVSVideo;
import com.netease.gvs.event.GVSEvent;
import com.netease.gvs.event.GVSGameEvent;
import com.netease.gvs.event.GVSHttpFailedEvent;
import com.netease.gvs.event.GVSPageEvent;
import com.netease.gvs.event.GVSUserEvent;
import com.netease.gvs.event.GVSVideoEvent;
import com.netease.gvs.http.GVSGameHttp;
import com.netease.gvs.util.GVSLogger;
import com.netease.gvs.util.GVSResourceHelper;
import com.netease.gvs.util.GVSToastHelper;
import com.netease.gvs.util.GVSVideoHelper;
import com.netease.gvs.view.GVSContentTabView;
import com.netease.gvs.view.GVSGameHeaderView;
import com.netease.gvs.view.GVSTabView;
import com.netease.gvs.view.GVSVideoCardView;
import com.netease.gvs.view.xlistview.GVSXListView;

import java.util.ArrayList;
import java.util.List;

import me.maxwin.view.XListView;

public class GVSGameMainFragment extends GVSOptionMenuFragment implements
		XListView.IXListViewListener, GVSTabView.OnGVSTabChangeListener,
		AbsListView.OnScrollListener, AdapterView.OnItemClickListener {
	private static final int TAB_COUNT = 3;
	private static final String ARG_GAME = "game";

	private static final String TAG = GVSGameMainFragment.class.getSimpleName();

	private GVSGameHeaderView ghvHeader;

	private GVSContentTabView tvFloatTab;
	private GVSContentTabView tvTab;

	private String[] mTabTitle;

	private int mCurrentTab;
	private int mFilter;

	/**
	 * One row of tab item views per Page.Count, each row holding TAB_COUNT items.
	 */
	private View[][] mTabItems;
	private TextView[][] mTabCount;

	private GVSCommonAdapter mAdapter;

	private GVSGame mGame;

	/**
	 * Backing list of mAdapter; it always mirrors the cache of mCurrentTab and is refilled from it
	 * on every tab change or load result.
	 */
	private List<GVSBaseEntity> mList;

	private List<GVSVideo> mVideoList;
	private List<GVSUser> mFollowerList;
	private List<GVSUser> mPlayerList;

	private GVSXListView xlvList;

	/**
	 * One flag per tab, indexed by Tab constants; a set flag blocks further requests for that tab
	 * until a stored or failed event clears it.
	 */
	private boolean[] isLoading;

	/**
	 * Set in onTabChanged and consumed by animMove on the next onScroll; animMove resets
	 * preFirstVisibleItem to 0, so the animation runs only once per switch.
	 */
	private int preHeaderTop;
	private int preFirstVisibleItem;

	public GVSGameMainFragment() {
		this.mTabTitle = GVSResourceHelper
				.getStringArray(R.array.game_main_tab_item);
	}

	public static GVSGameMainFragment newInstance(int gameId) {
		GVSGameMainFragment fragment = new GVSGameMainFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_GAME, gameId);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			// mGame stays null without arguments, and getInfo, getTitle and loadData dereference
			// it, so the fragment must be built through newInstance.
			mGame = GVSDataCache.getInstance().getGame(
					getArguments().getInt(ARG_GAME));
		}
		mList = new ArrayList<GVSBaseEntity>();
		mVideoList = new ArrayList<GVSVideo>();
		mFollowerList = new ArrayList<GVSUser>();
		mPlayerList = new ArrayList<GVSUser>();

		isLoading = new boolean[TAB_COUNT];

		// The answer arrives as a GET_INFO event, which refreshes the pull-load state from the new
		// totals.
		GVSGameHttp.getInstance().getInfo(mGame);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_tab_list_commom, container,
				false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initView(getLayoutInflater(savedInstanceState), getView());
		initData();
	}

	@Override
	protected String getTitle() {
		return mGame.getGameName();
	}

	/**
	 * mAdapter must exist before the headers are added and setAdapter is called, because it wraps
	 * mList by reference and later code only mutates that list.
	 */
	private void initView(LayoutInflater inflater, View view) {

		mFilter = 0;

		mAdapter = new GVSCommonAdapter(view.getContext(),
				R.layout.listitem_video, mList,
				GVSVideoCardView.VideoViewType.GAME_MAIN);
		initTabItems(inflater);

		tvFloatTab = (GVSContentTabView) view.findViewById(R.id.tv_tab);
		tvFloatTab.initData(mGame);
		tvFloatTab.setOnGVSTabChangeListener(this);

		ghvHeader = (GVSGameHeaderView) inflater.inflate(
				R.layout.view_game_header_item, xlvList, false);
		ghvHeader.initData(mGame);

		tvTab = (GVSContentTabView) inflater.inflate(
				R.layout.view_content_tab_item, xlvList, false);
		tvTab.initData(mGame);
		tvTab.setOnGVSTabChangeListener(this);

		xlvList = (GVSXListView) view.findViewById(R.id.xlv_list);
		xlvList.addHeaderView(ghvHeader, null, false);
		xlvList.addHeaderView(tvTab, null, false);
		xlvList.setPullLoadEnable(true);
		xlvList.setPullRefreshEnable(true);
		xlvList.setXListViewListener(this);
		xlvList.setOnScrollListener(this);
		xlvList.setClickable(false);
		xlvList.setOnItemClickListener(this);
		xlvList.setAdapter(mAdapter);
	}

	private void initTabItems(LayoutInflater inflater) {
		mTabItems = new View[Page.Count][TAB_COUNT];
		mTabCount = new TextView[Page.Count][TAB_COUNT];
		for (int j = 0; j < Page.Count; j++) {
			// Titles are read as mTabTitle[i], so the string array needs at least TAB_COUNT
			// entries.
			for (int i = 0; i < TAB_COUNT; i++) {
				mTabItems[j][i] = inflater.inflate(R.layout.view_game_tab_item,
						null);
				((TextView) mTabItems[j][i].findViewById(R.id.tv_title))
						.setText(mTabTitle[i]);
				mTabCount[j][i] = (TextView) mTabItems[j][i]
						.findViewById(R.id.tv_count);
			}
		}
	}

	/**
	 * Starts all three tabs loading at once, so switching tabs later shows cached data without a
	 * new request.
	 */
	private void initData() {
		mCurrentTab = Tab.VIDEO;
		ghvHeader.initData(mGame);
		for (int i = 0; i < TAB_COUNT; i++) {
			loadData(i, true);
		}
	}

	protected void loadData(boolean clear) {
		loadData(mCurrentTab, clear);
	}

	/**
	 * The request offset is the tab's current cache size, so clearing first makes it a first-page
	 * load. For example, with 30 videos cached a load-more asks for 15 starting at offset 30,
	 * while a refresh asks for 15 at offset 0. Follower and player pages are 20 long, and only the
	 * video request carries mFilter.
	 */
	private void loadData(int tab, boolean clear) {
		if (!isLoading[tab]) {
			isLoading[tab] = true;
			switch (tab) {
			case Tab.VIDEO:
				if (clear) {
					mVideoList.clear();
				}
				GVSGameHttp.getInstance().videos(mGame.getGameId(), mFilter,
						15, mVideoList.size(), getPageId());
				break;

			case Tab.FOLLOWER:
				if (clear) {
					mFollowerList.clear();
				}
				GVSGameHttp.getInstance().followers(mGame.getGameId(),
						20, mFollowerList.size(), getPageId());
				break;

			case Tab.PLAYER:
				if (clear) {
					mPlayerList.clear();
				}
				GVSGameHttp.getInstance().players(mGame.getGameId(),
						20, mPlayerList.size(), getPageId());
				break;

			default:
				break;
			}
		}
	}

	/**
	 * Only swaps cached data and makes no request. Reselecting the current tab does nothing.
	 */
	private void changeTab(int newTab) {
		if (mCurrentTab != newTab) {

			mList.clear();

			switch (newTab) {
			case Tab.VIDEO:
				mList.addAll(mVideoList);
				break;

			case Tab.FOLLOWER:
				mList.addAll(mFollowerList);
				break;

			case Tab.PLAYER:
				mList.addAll(mPlayerList);
				break;

			default:
				break;
			}

			mAdapter.notifyDataSetChanged();

			mCurrentTab = newTab;
			// Menu is rebuilt because the filter menu exists only on the video tab.
			getActivity().supportInvalidateOptionsMenu();
			// Also reapplies pull-load for the new tab, since each tab has its own total.
			stopLoadingAnimation();
		}

	}

	/**
	 * Load-more stays enabled while the game's total exceeds what is cached. For example, a video
	 * count of 40 with 30 loaded enables it, and 45 loaded disables it.
	 */
	private void updatePullLoadEnable() {
		switch (mCurrentTab) {
		case Tab.VIDEO:
			if (mGame.getVideoCount() > mVideoList.size()) {
				xlvList.setPullLoadEnable(true);
			} else {
				xlvList.setPullLoadEnable(false);
			}
			break;
		case Tab.FOLLOWER:
			if (mGame.getFollowerCount() > mFollowerList.size()) {
				xlvList.setPullLoadEnable(true);
			} else {
				xlvList.setPullLoadEnable(false);
			}
			break;

		case Tab.PLAYER:
			if (mGame.getPlayerCount() > mPlayerList.size()) {
				xlvList.setPullLoadEnable(true);
			} else {
				xlvList.setPullLoadEnable(false);
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Slides the list back into place after a tab switch changed its scroll position. Offset
	 * traces: if the list was past position 1, the header height is 200 and the first child's top
	 * is -10, fromYDelta is -190. If it was at position 1 with a saved top of -40 and the current
	 * top is 0, fromYDelta is -40. Only negative offsets animate, over 300 ms up to 0.
	 */
	private void animMove(int firstVisibleItem) {
		int toYDelta = 0;
		int fromYDelta = 0;
		if (preFirstVisibleItem > 1) {
			View first = xlvList
					.getChildAt(firstVisibleItem == 0 ? 1 : 0);
			fromYDelta = (ghvHeader.getHeight() + first.getTop()) * -1;
		} else if (preFirstVisibleItem == 1) {
			int currentHeaderTop = xlvList.getChildAt(
					firstVisibleItem == 0 ? 1 : 0).getTop();
			toYDelta = 0;
			fromYDelta = preHeaderTop - currentHeaderTop;
		}

		if (fromYDelta < 0) {
			TranslateAnimation animHide = new TranslateAnimation(0,
					0,
					fromYDelta, toYDelta);
			animHide.setDuration(300);
			xlvList.startAnimation(animHide);
		}

		preFirstVisibleItem = 0;
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		if (mGame != null) {
			super.onPrepareOptionsMenu(menu);
			menu.clear();

			if (mCurrentTab == Tab.VIDEO) {
				getActivity().getMenuInflater().inflate(R.menu.home, menu);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean effected = false;
		switch (item.getItemId()) {
		case R.id.menu_filter:
			GVSFilterDialog dialog = new GVSFilterDialog(getActivity(),
					R.array.menu_filter_game_info, mFilter);
			// Filter applies only to videos; the menu appears only on the video tab, so
			// loadData(true) targets it. If a video load is still in flight, this call is skipped,
			// and the GAME_VIDEOS handler later sees the filter mismatch and reloads.
			dialog.setOnFilterChangeListener(new GVSFilterDialog.GVSOnFilterChangeListener() {

				@Override
				public void onFilterChanged(final Dialog me, int srcFilter,
						int dstFilter) {
					mFilter = dstFilter;
					loadData(true);
					// Dismissal is delayed 250 ms through the shared handler rather than closing
					// at once.
					GVSHandler.getHandler().postDelayed(new Runnable() {

						@Override
						public void run() {
							me.dismiss();
						}
					}, 250);
				}
			});
			dialog.show();
			effected = true;
			break;

		default:
			effected = super.onOptionsItemSelected(item);
			break;
		}

		return effected;
	}

	@Override
	public void onTabChanged(GVSTabView view, int tab) {
		// Records the scroll position before changeTab swaps the data, for animMove to compare
		// after the list relayouts.
		preFirstVisibleItem = xlvList.getFirstVisiblePosition();
		if (preFirstVisibleItem == 1) {
			preHeaderTop = xlvList.getChildAt(0).getTop();
		}
		switch (tab) {
		case Tab.VIDEO:
			changeTab(Tab.VIDEO);
			break;
		case Tab.FOLLOWER:
			changeTab(Tab.FOLLOWER);
			break;
		case Tab.PLAYER:
			changeTab(Tab.PLAYER);
			break;
		default:
			break;
		}

		// Mirrors the selection onto the other tab bar: a change from the floating bar (tv_tab)
		// updates the header bar, and the reverse also holds. The other bar is only set when it
		// differs.
		switch (view.getId()) {
		case R.id.tv_tab:
			if (tvTab.getTabSelected() != tab) {
				tvTab.setTabSelected(tab);
			}
			break;

		case R.id.tab_item:
			if (tvFloatTab.getTabSelected() != tab) {
				tvFloatTab.setTabSelected(tab);
			}
			break;

		default:
			break;
		}
	}

	@Override
	public void onRefresh() {
		loadData(true);
	}

	@Override
	public void onLoadMore() {
		loadData(false);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Floating tab is visible only once the list has scrolled past its first two positions.
		if (firstVisibleItem <= 1) {
			tvFloatTab.setVisibility(View.GONE);
		} else {
			tvFloatTab.setVisibility(View.VISIBLE);
		}
		if (preFirstVisibleItem > 0) {
			animMove(firstVisibleItem);
		}
	}

	private void stopLoadingAnimation() {
		xlvList.stopRefresh();
		xlvList.stopLoadMore();
		updatePullLoadEnable();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Index is position minus all list headers. For example, with 3 headers a click on
		// position 5 opens video 2 of mVideoList, which mList equals on this tab.
		if (mCurrentTab == Tab.VIDEO) {
			GVSLogger.e(TAG, "onItemClick:" + position + ", " + id + ", "
					+ ((GVSXListView) parent).getHeaderViewsCount());
			Bundle bundle = new Bundle();
			bundle.putIntegerArrayList(GVSVideo.class.getSimpleName(),
					GVSVideoHelper.getVideoIdList(mVideoList));
			bundle.putInt("item", position
					- ((GVSXListView) parent).getHeaderViewsCount());
			bundle.putInt("position",
					((GVSVideoCardView) view).getPlayPosition());
			GVSEventBusManager.getEventBus().post(
					new GVSPageEvent(GVSPageEvent.GVSPageEventType.PAGE_VIDEO, bundle));
		}
	}

	public void onEventMainThread(GVSGameEvent event) {
		GVSLogger.v(TAG, "onEvent: " + event);

		if (event.getEventStatus() == GVSEvent.GVSEventStatus.STORED) {
			// Events for other games are ignored. FOLLOW and UNFOLLOW put the current user at the
			// top of, or take them out of, the follower cache and, when it is shown, the visible
			// list.
			if (event.getObjectId() == mGame.getGameId()) {
				switch (event.getEventType()) {
				case GET_INFO:
					updatePullLoadEnable();
					break;

				case FOLLOW:
					mFollowerList.add(0, GVSApplication.getInstance()
							.getUser_2());
					if (mCurrentTab == Tab.FOLLOWER) {
						mList.add(0, GVSApplication.getInstance().getUser_2());
						mAdapter.notifyDataSetChanged();
					}
					break;

				case UNFOLLOW:
					for (GVSUser user : mFollowerList) {
						if (user.getUserId() == GVSApplication.getInstance()
								.getUser_2().getUserId()) {
							mFollowerList.remove(user);
							if (mCurrentTab == Tab.FOLLOWER) {
								mList.remove(user);
								mAdapter.notifyDataSetChanged();
							}
							// Break right after the remove ends the for-each loop before its
							// iterator would detect the change to the list.
							break;
						}
					}
					break;

				default:
					break;
				}
			}
		}
	}

	public void onEventMainThread(GVSUserEvent event) {
		GVSLogger.v(TAG, "onEvent: " + event);

		if (event.getEventStatus() == GVSEvent.GVSEventStatus.STORED) {
			// Page id filter keeps results requested by other screens out of this fragment's
			// caches.
			if (getPageId() == event.getPageId()) {
				switch (event.getEventType()) {
				case GAME_FOLLOWERS:
					GVSDataCache.mergeUserListDeduplicate(mFollowerList,
							event.getUserList());
					if (mCurrentTab == Tab.FOLLOWER) {
						mList.clear();
						mList.addAll(mFollowerList);
						mAdapter.notifyDataSetChanged();
						stopLoadingAnimation();
					}
					// Flag is cleared even when the tab isn't visible, so background loads from
					// initData finish normally.
					isLoading[Tab.FOLLOWER] = false;
					break;

				case GAME_PLAYERS:
					GVSDataCache.mergeUserListDeduplicate(mPlayerList,
							event.getUserList());
					if (mCurrentTab == Tab.PLAYER) {
						mList.clear();
						mList.addAll(mPlayerList);
						mAdapter.notifyDataSetChanged();
						stopLoadingAnimation();
					}
					isLoading[Tab.PLAYER] = false;
					break;

				default:
					break;
				}
			}
		}
	}

	public void onEventMainThread(GVSVideoEvent event) {
		GVSLogger.v(TAG, "onEvent: " + event);

		if (event.getEventStatus() == GVSEvent.GVSEventStatus.STORED) {
			if (getPageId() == event.getPageId()) {
				switch (event.getEventType()) {
				case GAME_VIDEOS:
					// Results for a stale filter are dropped, and the video load is immediately
					// restarted from offset 0 with the current mFilter.
					if (event.getFilter() == mFilter) {
						GVSDataCache.mergeVideoListDeduplicate(mVideoList,
								event.getVideoList());
						if (mCurrentTab == Tab.VIDEO) {
							mList.clear();
							mList.addAll(mVideoList);
							mAdapter.notifyDataSetChanged();
							stopLoadingAnimation();
						}
					}
					isLoading[Tab.VIDEO] = false;
					if (event.getFilter() != mFilter) {
						loadData(Tab.VIDEO, true);
					}
					break;

				default:
					break;
				}
			}
		}
	}

	public void onEventMainThread(GVSHttpFailedEvent event) {
		GVSLogger.v(TAG, "onEvent: " + event);

		// Each failure unblocks its tab and stops the spinner only if that tab is on screen.
		if (event.getEventStatus() == GVSEvent.GVSEventStatus.STORED) {
			if (getPageId() == event.getPageId()) {
				switch (event.getEventType()) {
				case GAME_VIDEO:
					if (mCurrentTab == Tab.VIDEO) {
						stopLoadingAnimation();
					}
					isLoading[Tab.VIDEO] = false;
					GVSToastHelper.makeText(R.string.toast_loading_data_failed);
					break;

				case GAME_FOLLOWERS:
					if (mCurrentTab == Tab.FOLLOWER) {
						stopLoadingAnimation();
					}
					isLoading[Tab.FOLLOWER] = false;
					GVSToastHelper.makeText(R.string.toast_loading_data_failed);
					break;

				case GAME_PLAYERS:
					if (mCurrentTab == Tab.PLAYER) {
						stopLoadingAnimation();
					}
					isLoading[Tab.PLAYER] = false;
					GVSToastHelper.makeText(R.string.toast_loading_data_failed);
					break;

				default:
					break;
				}
			}
		}
	}

	private static class Tab {
		public static final int VIDEO = 0;
		public static final int FOLLOWER = 1;
		public static final int PLAYER = 2;
	}

	private static class Page {
		public static final int Count = 2;
	}
}
