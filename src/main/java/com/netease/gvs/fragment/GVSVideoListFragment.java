/*
 * A pull-to-refresh list of videos that requests pages through one of three HTTP helpers, chosen
 * by view type, and receives the replies as event-bus events on the main thread, matched by page
 * id. Replies are merged into mVideoList, which the adapter shares. In PLAY mode, a stopped scroll
 * picks one visible card to auto-play and asks GVSVideoProxy to prefetch nearby videos; the
 * download callbacks keep that chain going. isLoading allows one request at a time, and
 * mReloadOnReply drops a stale reply and requests page 0 again. Video ids are saved with the
 * instance state, and unfiltered PLAY lists also persist their first 15 ids in shared preferences.
 */
package com.netease.gvs.fragment;

import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.netease.gvs.R;
import com.netease.gvs.adapter.GVSVideoAdapter;
import com.netease.gvs.app.GVSApplication;
import com.netease.gvs.app.GVSEventBusManager;
import com.netease.gvs.app.GVSVideoProxy;
import com.netease.gvs.data.GVSDataCache;
import com.netease.gvs.data.GVSSharedPreference;
import com.netease.gvs.entity.GVSUser;
import com.netease.gvs.entity.GVSVideo;
import com.netease.gvs.event.GVSEvent;
import com.netease.gvs.event.GVSHttpFailedEvent;
import com.netease.gvs.event.GVSOtherEvent;
import com.netease.gvs.event.GVSPageEvent;
import com.netease.gvs.event.GVSVideoEvent;
import com.netease.gvs.http.GVSFeedHttp;
import com.netease.gvs.http.GVSUserHttp;
import com.netease.gvs.http.GVSVideoHttp;
import com.netease.gvs.util.GVSCroutonHelper;
import com.netease.gvs.util.GVSLogger;
import com.netease.gvs.util.GVSResourceHelper;
import com.netease.gvs.util.GVSUtils;
import com.netease.gvs.util.GVSVideoHelper;
import com.netease.gvs.view.GVSVideoCardView;
import com.netease.gvs.view.xlistview.GVSXListView;
import com.netease.mediaproxy.DownloadTask;

import java.util.ArrayList;
import java.util.List;

import me.maxwin.view.XListView;

public class GVSVideoListFragment extends GVSEventBusFragment implements
		XListView.IXListViewListener, AbsListView.OnScrollListener, AdapterView.OnItemClickListener ,DownloadTask.DownLoadTaskListener{
	private static final String TAG = GVSVideoListFragment.class
			.getSimpleName();
	
	/**
	 * Argument keys written by newInstance and setFilter and read back in onCreate; when the two
	 * id keys are absent, onCreate reads them as -1.
	 */
	public static final String ARG_CATEGORY = "video_category";
	public static final String ARG_VIEW_TYPE = "video_view_type";
	public static final String ARG_CATEGORY_ID = "video_category_id";
	public static final String ARG_INTEREST_ID = "video_interest_id";
	/**
	 * Bundle key for the list's video ids; onCreate turns them back into GVSVideo objects through
	 * GVSDataCache.
	 */
	private static final String STATE_VIDEOS = "state_videos";
	
	private GVSVideo.GVSVideoCategory mCategory;
	private GVSVideoCardView.VideoViewType mVideoViewType;
	/**
	 * The game category and game style the videos are of (an Up tab channel); -1 for no filter.
	 */
	private int mCategoryId;
	/**
	 * Second filter sent with every NORMAL and PLAY request next to mCategoryId; a value below
	 * zero counts as no filter in onCreate and onPause.
	 */
	private int mInterestId;
	/**
	 * Whether the footer still offers loading more; starts true in onCreate and is recomputed from
	 * each reply's size by updatePullLoadEnable.
	 */
	private boolean mPullLoadEnable;

	/**
	 * Set only for FAVORITE lists; it is read on the FAVORITE request path and when a
	 * USER_FAVORITE_VIDEOS reply arrives.
	 */
	private GVSUser mUser;

	/**
	 * The same instance is handed to the adapter in initView, so it is cleared and merged in place
	 * and followed by notifyDataSetChanged, never replaced.
	 */
	private ArrayList<GVSVideo> mVideoList;
	private GVSVideoAdapter mAdapter;
	/**
	 * Set by loadData when it sends a request and cleared by the matching reply or failure
	 * handler; while it is set, loadData ignores calls.
	 */
	private boolean isLoading;
	/**
	 * Set when the filter changed or a refresh came while a load was running; that load's reply is
	 * dropped and the first page is requested instead.
	 */
	private boolean mReloadOnReply;

	/**
	 * The card that is playing or was last selected; it is a child view of the list, so setFilter
	 * drops it when the data changes.
	 */
	private GVSVideoCardView mCurrentPlayVideo;
	/**
	 * Adapter position of the current card, header rows included; -1 when nothing has been
	 * selected. getDataListPosition turns it into an mVideoList index.
	 */
	private int mCurrentPlayItem;
	/**
	 * Last visible child count reported by onScroll, reused when scrolling stops.
	 */
	private int mVisibleItemCount;

	private GVSXListView xlvVideoList;
	
	/**
	 * Bytes downloaded per video id, filled by onComplete and onInterrupt and passed to
	 * GVSVideoProxy.getVideosToLoad to decide what to prefetch next.
	 */
	private SparseArray<Long> mBufferedSize;
	
	/**
	 * Uses the NORMAL view type and no filter.
	 */
	public static GVSVideoListFragment newInstance(GVSVideo.GVSVideoCategory category) {
		return newInstance(category, GVSVideoCardView.VideoViewType.NORMAL);
	}
	
	public static GVSVideoListFragment newInstance(GVSVideo.GVSVideoCategory category, GVSVideoCardView.VideoViewType videoViewType) {
		GVSVideoListFragment fragment = new GVSVideoListFragment();
		Bundle bundle = new Bundle();
		bundle.putSerializable(ARG_CATEGORY, category);
		bundle.putSerializable(ARG_VIEW_TYPE, videoViewType);
		fragment.setArguments(bundle);
		return fragment;
	}
	
	/**
	 * A list of one game category's or one game style's videos; -1 leaves that filter out.
	 */
	public static GVSVideoListFragment newInstance(GVSVideo.GVSVideoCategory category, GVSVideoCardView.VideoViewType videoViewType, int categoryId, int interestId) {
		GVSVideoListFragment fragment = newInstance(category, videoViewType);
		// Adds the filter ids to the bundle the two-argument factory has just created.
		fragment.getArguments().putInt(ARG_CATEGORY_ID, categoryId);
		fragment.getArguments().putInt(ARG_INTEREST_ID, interestId);
		return fragment;
	}
	
	/**
	 * Points the list at another category or style and loads it again when it is shown.
	 */
	public void setFilter(int categoryId, int interestId) {
		// Does nothing for an unchanged pair; the arguments are updated too, so a recreated
		// fragment restores the new filter in onCreate.
		if (mCategoryId != categoryId || mInterestId != interestId) {
			mCategoryId = categoryId;
			mInterestId = interestId;
			getArguments().putInt(ARG_CATEGORY_ID, categoryId);
			getArguments().putInt(ARG_INTEREST_ID, interestId);
			// Before the view exists, only the fields change; initData then loads with the new
			// filter once onActivityCreated runs.
			if (xlvVideoList != null) {
				stopVideo();
				// The selected card belongs to the old rows, so the selection is reset and
				// auto-play picks again after the new data is shown.
				mCurrentPlayVideo = null;
				mCurrentPlayItem = -1;
				// A request already in flight is for the old filter; the flag makes its reply be
				// discarded and page 0 requested in its place.
				if (isLoading) {
					mReloadOnReply = true;
				} else {
					loadData(0);
				}
				// The refreshing state also tells the reply handlers to clear the old list before
				// merging.
				xlvVideoList.setPullRefreshing(true);
			}
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			mCategory = (GVSVideo.GVSVideoCategory) getArguments().getSerializable(ARG_CATEGORY);
			mVideoViewType = (GVSVideoCardView.VideoViewType) getArguments().getSerializable(ARG_VIEW_TYPE);
			mCategoryId = getArguments().getInt(ARG_CATEGORY_ID, -1);
			mInterestId = getArguments().getInt(ARG_INTEREST_ID, -1);
			// Only FAVORITE lists take the user, read from the application once at creation.
			if(mVideoViewType == GVSVideoCardView.VideoViewType.FAVORITE){
				mUser = GVSApplication.getInstance().getUser_2();
			}
		}
		List<Integer> videos;
		if(mCategoryId >= 0 || mInterestId >= 0){
			// A channel keeps no cache of its own: the category's cache holds the unfiltered list.
			videos = savedInstanceState == null ? null : savedInstanceState.getIntegerArrayList(STATE_VIDEOS);
		} else if(savedInstanceState == null){
			// On a fresh start of an unfiltered list, ids come from the cache keyed by the
			// category's ordinal, which onPause writes for PLAY lists.
			videos = GVSUtils.jsonToList(GVSSharedPreference.getVideoCache(mCategory.ordinal()));
		} else {
			videos = savedInstanceState.getIntegerArrayList(STATE_VIDEOS);
		}
		if(videos != null){
			// Only ids are kept in the bundle and preferences; the video objects are looked up in
			// GVSDataCache.
			mVideoList = GVSDataCache.getInstance().getVideos(videos);
		} else {
			mVideoList = new ArrayList<GVSVideo>();
		}
		mPullLoadEnable = true;
		mBufferedSize = new SparseArray<Long>();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_list_commom, container,
				false);
		// Only NOTIFICATION lists change the layout's background.
		switch(mVideoViewType){
		case NOTIFICATION:
			view.setBackgroundColor(GVSResourceHelper.getColor(R.color.O));
			break;
		default:
			break;
		}
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// initView must run first because initData and the reply handlers use xlvVideoList and
		// mAdapter.
		initView(getView());
		initData();
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		// Called by a pager when this page is selected or left; getView() != null skips calls made
		// before the view exists, and only PLAY lists react.
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser) {
			if (mVideoViewType == GVSVideoCardView.VideoViewType.PLAY && getView() != null && isTopFragment()) {
				playVideo();
			}
		} else {
			if (mVideoViewType == GVSVideoCardView.VideoViewType.PLAY && getView() != null && isTopFragment()) {
				pauseVideo();
			}
		}
	}
	
	@Override
	protected void onShow() {
		super.onShow();
		GVSLogger.e(TAG, "onShow: " + getUserVisibleHint() + ", " + mVideoViewType + ", " + this);
		if (mVideoViewType == GVSVideoCardView.VideoViewType.PLAY && getUserVisibleHint() && isTopFragment()) {
			playVideo();
		}
	}
	
	@Override
	protected void onHide() {
		super.onHide();
		// Runs for every view type; pauseVideo does nothing when no card has been selected.
		pauseVideo();
	}

	private void initView(View view) {
		mAdapter = new GVSVideoAdapter(view.getContext(), mVideoList, mVideoViewType);

		xlvVideoList = (GVSXListView) view.findViewById(R.id.xlv_list);
		// Reapplies the flag when the view is rebuilt while the fragment instance lives, since
		// onCreate does not run again.
		xlvVideoList.setPullLoadEnable(mPullLoadEnable);
		xlvVideoList.setPullRefreshEnable(true);
		xlvVideoList.setXListViewListener(this);
		xlvVideoList.setClickable(false);
		xlvVideoList.setAdapter(mAdapter);
		
		// Scroll events drive auto-play, so only PLAY lists listen to them.
		if (mVideoViewType == GVSVideoCardView.VideoViewType.PLAY) {
			xlvVideoList.setOnScrollListener(this);
		}
		xlvVideoList.setOnItemClickListener(this);
	}

	private void initData() {
		// -1 marks no selection, so the first getPlayItem after data arrives can choose a card.
		mCurrentPlayItem = -1;
		// Page 0 is requested even when cached ids already filled mVideoList; with the header
		// refreshing, the reply replaces those entries.
		loadData(0);
		xlvVideoList.setPullRefreshing(true);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves every id, unlike the 15-id preference cache written in onPause.
		outState.putIntegerArrayList(STATE_VIDEOS, getVideoIdList());
	}

	@Override
	public void onPause() {
		super.onPause();
		// Filtered channels share the category's ordinal as the cache key, so only unfiltered PLAY
		// lists write it.
		if(mVideoViewType == GVSVideoCardView.VideoViewType.PLAY && mCategoryId < 0 && mInterestId < 0){
			// Ids and their video objects are saved together, so onCreate can rebuild the list
			// from the ids alone through GVSDataCache.
			GVSSharedPreference.setVideoCache(mCategory.ordinal(), GVSUtils.listToJson(getVideoIdList(15)));
			GVSDataCache.getInstance().saveVideos(mVideoList.subList(0, Math.min(15, mVideoList.size())));
		}
	}
	
	/**
	 * position is an offset among visible children. Example: first visible position 3 and offset 1
	 * give item 4, which is mVideoList index 3 when the list has one header.
	 */
	private void playVideo(int position) {
		GVSLogger.e(TAG, "@playVideo");
		mCurrentPlayItem = xlvVideoList.getFirstVisiblePosition() + position;
		mCurrentPlayVideo = (GVSVideoCardView) xlvVideoList.getChildAt(position);
		// mCurrentPlayItem is updated even when the card does not start, so callers' position
		// checks do not pick the same item again.
		if(mCurrentPlayVideo != null && GVSVideoHelper.autoPlay() && isTopFragment()){
			mCurrentPlayVideo.playVideo();
			GVSVideoHttp.getInstance().play(mVideoList.get(getDataListPosition(mCurrentPlayItem)), 1, getPageId());
			onVideoPlay();
		}
	}
	
	/**
	 * If GVSVideoProxy reports videos around the playing index that still need buffering, other
	 * downloads are stopped with this list's ids as the white list, and the new downloads start
	 * with this fragment as their listener.
	 */
	private void onVideoPlay(){
		List<GVSVideo> videos = GVSVideoProxy.getVideosToLoad(mVideoList, mBufferedSize, getDataListPosition(mCurrentPlayItem));
		if(!videos.isEmpty()){
			GVSVideoProxy.stopDownloadWithWhiteList(getVideoIdList());
			GVSVideoProxy.startDownload(videos, this);
		}
	}

	public void stopVideo() {
		if (mCurrentPlayVideo != null) {
			mCurrentPlayVideo.stopVideo();
		}
	}

	/**
	 * With no current card, looks among up to ten children for one to start; otherwise it resumes
	 * the current card, but only while this fragment is on top.
	 */
	public void playVideo() {
		GVSLogger.e(TAG, "@playVideo");
		if (GVSVideoHelper.autoPlay()) {
			if (mCurrentPlayVideo == null) {
				int position = getPlayItem(0, 10);
				// Skips the card that is already marked as current.
				if (position >= 0
						&& mCurrentPlayItem != xlvVideoList
								.getFirstVisiblePosition() + position) {
					playVideo(position);
				}
			} else {
				if (isTopFragment()) {
					mCurrentPlayVideo.playVideo();
					GVSVideoHttp.getInstance().play(mVideoList.get(getDataListPosition(mCurrentPlayItem)), 1, getPageId());
				}
			}
		}
	}

	public void pauseVideo() {
		if (mCurrentPlayVideo != null) {
			mCurrentPlayVideo.pauseVideo();
		}
	}

	/**
	 * Auto-play is posted so that it runs after the list has laid out the new rows, because
	 * getPlayItem reads child views.
	 */
	private void onDataSetChanged(){
		mAdapter.notifyDataSetChanged();
		if(mVideoViewType == GVSVideoCardView.VideoViewType.PLAY && getUserVisibleHint()){
			xlvVideoList.post(new Runnable() {
				@Override
				public void run() {
					playVideo();
				}
			});
		}
	}
	
	private ArrayList<Integer> getVideoIdList(){
		return getVideoIdList(-1);
	}
	
	/**
	 * max <= 0 means no limit; for example, max 15 on a 40-video list yields the first 15 ids.
	 */
	private ArrayList<Integer> getVideoIdList(int max){
		ArrayList<Integer> videos = new ArrayList<Integer>();
		for(GVSVideo video : mVideoList){
			videos.add(video.getVideoId());
			if(max > 0 && videos.size() >= max){
				break;
			}
		}
		return videos;
	}

	@Override
	public void onRefresh() {
		if (isLoading) {
			mReloadOnReply = true;
		}
		loadData(0);
	}

	@Override
	public void onLoadMore() {
		// The adapter's item count is the skip, so the next page starts after the rows already
		// shown.
		loadData(mAdapter.getCount());
	}

	/**
	 * NOTIFICATION and FAVORITE ask for 20 items per page and NORMAL and PLAY for 15;
	 * updatePullLoadEnable compares reply sizes against the same numbers.
	 */
	private void loadData(int skip) {
		if(!isLoading){
			isLoading = true;
			switch (mVideoViewType) {
			case NOTIFICATION:
				// The reply comes back tagged with getPageId(), which the event handlers match.
				GVSFeedHttp.getInstance().videos(20, skip, GVSApplication.getInstance().getUser_2().getUserId(), getPageId());
				break;
			case NORMAL:
			case PLAY:
				GVSVideoHttp.getInstance().get(mCategory, mCategoryId, mInterestId, 15, skip, getPageId());
				break;
			case FAVORITE:
				GVSUserHttp.getInstance().favoriteVideos(mUser.getUserId(), 20, skip, getPageId());
				break;
			default:
				break;
			}
		}
	}
	
	private void stopLoadingAnimation(){
		xlvVideoList.stopRefresh();
		xlvVideoList.stopLoadMore();
	}

	/**
	 * Called first by each reply and failure handler. When a reload is pending, it discards the
	 * arrived result, clears isLoading so loadData is not ignored, and requests page 0; the caller
	 * then returns without touching the list or the animation.
	 */
	private boolean reloadPendingFilter(){
		if(!mReloadOnReply){
			return false;
		}
		mReloadOnReply = false;
		isLoading = false;
		loadData(0);
		return true;
	}

	/**
	 * Only a full page means more may follow. Example: a NORMAL reply of 12 items, short of 15,
	 * sets the no-more hint while the footer stays enabled. NOTIFICATION and FAVORITE turn
	 * pull-load off, and PLAY leaves both unchanged.
	 */
	private void updatePullLoadEnable(int count){
		switch(mVideoViewType){
		case NOTIFICATION:
			mPullLoadEnable = count == 20;
			xlvVideoList.setPullLoadEnable(mPullLoadEnable);
			break;
		case NORMAL:
			mPullLoadEnable = count == 15;
			if(!mPullLoadEnable){
				xlvVideoList.setFooterHint(R.string.hint_no_more);
			}
			break;
		case FAVORITE:
			mPullLoadEnable = count == 20;
			xlvVideoList.setPullLoadEnable(mPullLoadEnable);
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// A new card is chosen only once scrolling settles, not on every scroll step.
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			int position = getPlayItem(
					xlvVideoList.getFirstVisiblePosition(), mVisibleItemCount);
			if (position >= 0
					&& mCurrentPlayItem != xlvVideoList.getFirstVisiblePosition()
							+ position) {
				// The old card is stopped before the new one starts, so one card plays at a time.
				stopVideo();
				playVideo(position);
			}
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Kept here because onScrollStateChanged does not receive the count.
		mVisibleItemCount = visibleItemCount;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Bundle bundle = new Bundle();
        bundle.putIntegerArrayList(GVSVideo.class.getSimpleName(), getVideoIdList());
        // Header rows are subtracted so that item indexes the id list; the clicked card's current
        // play position is passed along with it.
        bundle.putInt("item", position - ((GVSXListView) parent).getHeaderViewsCount());
        bundle.putInt("position", ((GVSVideoCardView) view).getPlayPosition());
        GVSEventBusManager.getEventBus().post(new GVSPageEvent(GVSPageEvent.GVSPageEventType.PAGE_VIDEO, bundle));
	}
	
	/**
	 * @param firstVisibleItem
	 * @param visibleItemCount
	 * @return if not update, then return -1, else return item offset from first
	 *         visible item
	 */
	private int getPlayItem(int firstVisibleItem,
			int visibleItemCount) {
		// 1、mCurrentPlayItem < firstVisibleItem 2、firstVisibleItem <
		// mCurrentPlayItem < firstItme + visibleItemCount 3、mCurrentPlayItem
		// >= firstItme + visibleItemCount
		int ret = -1;
		// Keeps the current card (result -1) when the list is not at its top, that card is
		// playing, its video area overlaps the list's height, and its adapter position is among
		// the visible ones.
		if (0 != firstVisibleItem && mCurrentPlayVideo != null
				&& mCurrentPlayVideo.isInPlayStatus()
				&& mCurrentPlayVideo.getVideoTop() < xlvVideoList.getHeight()
				&& mCurrentPlayVideo.getVideoBottom() > 0
				&& mCurrentPlayItem >= firstVisibleItem
				&& mCurrentPlayItem < firstVisibleItem + visibleItemCount) {
			ret = -1;
		} else {
			// When the current item is at or above the first visible one, the scan runs top-down
			// to the first card child. If that card's video is cut off at the top, the next child
			// is taken unless it is not a card or its video runs past the bottom. Example:
			// children [header, A with top -50, B fitting] give 2.
			if (mCurrentPlayItem <= firstVisibleItem) {
				int position = 0;
				View view = xlvVideoList.getChildAt(position);
				while (position < xlvVideoList.getChildCount()
						&& !(view instanceof GVSVideoCardView)
						&& position < visibleItemCount) {
					++position;
					view = xlvVideoList.getChildAt(position);
				}
				if (view instanceof GVSVideoCardView) {
					GVSVideoCardView playVideoCardView = (GVSVideoCardView) view;
					if (playVideoCardView.getVideoTop() < 0
							&& position != visibleItemCount) {
						view = xlvVideoList.getChildAt(++position);
						if (!(view instanceof GVSVideoCardView)
								|| ((GVSVideoCardView) view).getVideoBottom() > xlvVideoList
										.getHeight()) {
							--position;
						}
					}
					ret = position;
				}
			} else {
				// Otherwise the scan runs upward from the child at visibleItemCount for the last
				// card; getChildAt returns null past the last child, which fails instanceof. If
				// that card's video runs past the bottom, the previous child is taken unless it is
				// not a card or its video is cut at the top.
				int position = visibleItemCount;
				View view = xlvVideoList.getChildAt(position);
				while (!(view instanceof GVSVideoCardView) && position > 0) {
					view = xlvVideoList.getChildAt(--position);
				}
				if (view instanceof GVSVideoCardView) {
					GVSVideoCardView playVideoCardView = (GVSVideoCardView) view;
					if (playVideoCardView.getVideoBottom() > xlvVideoList
							.getHeight() && position != 0) {
						view = xlvVideoList.getChildAt(--position);
						if (!(view instanceof GVSVideoCardView)
								|| ((GVSVideoCardView) view).getVideoTop() < 0) {
							++position;
						}
					}
					ret = position;
				}
			}
		}

		return ret;
	}

	public void onEventMainThread(GVSVideoEvent gvsEvent) {
		GVSLogger.v(TAG, "onEvent: " + gvsEvent + ", " + getPageId());
		// Only STORED events for this fragment's page id are handled; GET replies must also match
		// the category.
		if (gvsEvent.getEventStatus() == GVSEvent.GVSEventStatus.STORED && getPageId() == gvsEvent.getPageId()) {
			switch (gvsEvent.getEventType()) {
			case GET:
				if (mCategory == gvsEvent.getVideoCategory()) {
					if (reloadPendingFilter()) {
						break;
					}
					if(xlvVideoList.isPullRefreshing()){
						// A pull-refresh reply replaces the rows, while a load-more reply is
						// merged onto the existing ones.
						mVideoList.clear();
					}
					GVSDataCache.mergeVideoListDeduplicate(mVideoList, gvsEvent.getVideoList());
					onDataSetChanged();
					stopLoadingAnimation();
					updatePullLoadEnable(gvsEvent.getVideoList().size());
					// The lock is released only after the list and footer are updated.
					isLoading = false;
				}
				break;
			case USER_FAVORITE_VIDEOS:
				// Matches replies for this fragment's user.
				if (gvsEvent.getObjectId() == mUser.getUserId()) {
					if (reloadPendingFilter()) {
						break;
					}
					if(xlvVideoList.isPullRefreshing()){
						mVideoList.clear();
					}
					GVSDataCache.mergeVideoListDeduplicate(mVideoList, gvsEvent.getVideoList());
					onDataSetChanged();
					stopLoadingAnimation();
					updatePullLoadEnable(gvsEvent.getVideoList().size());
					isLoading = false;
				}
				break;
			case NOTIF_VIDEOS:
				if (reloadPendingFilter()) {
					break;
				}
				if(xlvVideoList.isPullRefreshing()){
					mVideoList.clear();
				}
				GVSDataCache.mergeVideoListDeduplicate(mVideoList, gvsEvent.getVideoList());
				onDataSetChanged();
				stopLoadingAnimation();
				updatePullLoadEnable(gvsEvent.getVideoList().size());
				isLoading = false;
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Not filtered by page id, so every live instance reacts; the checks limit resuming to the
	 * visible top PLAY list, while a dialog pauses any current card.
	 */
	public void onEventMainThread(GVSOtherEvent gvsEvent) {
		GVSLogger.v(TAG, "onEvent: " + gvsEvent + " @ " + this);
		switch (gvsEvent.getEventType()) {
		case DIALOG_SHOW:
			pauseVideo();
			break;
		case DIALOG_DISMISS:
			if (mVideoViewType == GVSVideoCardView.VideoViewType.PLAY && getUserVisibleHint() && isTopFragment()) {
				playVideo();
			}
			break;
		case CONNECTIVITY_CHANGE:
			GVSLogger.e(TAG,  "~" + isTopFragment() + "&" + (mCurrentPlayVideo != null));
			// When auto-play is no longer allowed after a connectivity change, the card is paused
			// with a notice; otherwise it resumes.
			if (isTopFragment() && getUserVisibleHint() && mCurrentPlayVideo != null) {
				if (!GVSVideoHelper.autoPlay()) {
					mCurrentPlayVideo.pauseVideo();
					GVSCroutonHelper.makeText(GVSCroutonHelper.GVSCroutonType.INFO, R.string.toast_no_wifi_pause_play);
				} else {
					mCurrentPlayVideo.playVideo();
				}
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * A failure keeps the shown rows; it only stops the animation and releases the lock so the
	 * user can pull again, unless a pending reload takes over.
	 */
	public void onEventMainThread(GVSHttpFailedEvent gvsEvent) {
		GVSLogger.v(TAG, "onEvent: " + gvsEvent);
		if (gvsEvent.getEventStatus() == GVSEvent.GVSEventStatus.STORED && getPageId() == gvsEvent.getPageId()) {
			switch (gvsEvent.getEventType()) {
			case VIDEO_GET:
			case USER_FAVORITE_VIDEOS:
			case NOTIF_VIDEOS:
				if (reloadPendingFilter()) {
					break;
				}
				stopLoadingAnimation();
				isLoading = false;
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void onComplete(int video, long size) {
		mBufferedSize.put(video, size);
		GVSVideoProxy.startDownload(GVSVideoProxy.getVideosToLoad(mVideoList, mBufferedSize, getDataListPosition(mCurrentPlayItem)), this);
	}

	@Override
	public void onInterrupt(int video, long size) {
		mBufferedSize.put(video, size);
		GVSVideoProxy.startDownload(GVSVideoProxy.getVideosToLoad(mVideoList, mBufferedSize, getDataListPosition(mCurrentPlayItem)), this);
	}
	
	/**
	 * Converts an adapter position to an mVideoList index; for example, with one header, position
	 * 4 maps to index 3.
	 */
	private int getDataListPosition(int position){
		return position - xlvVideoList.getHeaderViewsCount();
	}
	
}
