/*
 * Shows one video's details and its paged comment list, loading 20 comments per request and
 * reacting to bus events. The video is looked up in the data cache by the id in the arguments in
 * onCreate, the views and adapter are built in onActivityCreated, and the first page is requested
 * right after. Replies arrive as STORED events in the onEventMainThread methods, which fill or
 * trim the shared comment list, refresh both counters and stop the load-more indicator. Scrolling
 * shows floating copies of the info and comment-title headers, and a long press opens a menu whose
 * items depend on authorship and on whether the comment has text, an image or both.
 */
package com.netease.gvs.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.netease.gvs.R;
import com.netease.gvs.adapter.GVSCommentAdapter;
import com.netease.gvs.app.GVSApplication;
import com.netease.gvs.data.GVSDataCache;
import com.netease.gvs.dialog.GVSProgressDialog;
import com.netease.gvs.entity.GVSComment;
import com.netease.gvs.entity.GVSVideo;
import com.netease.gvs.event.GVSCommentEvent;
import com.netease.gvs.event.GVSEvent;
import com.netease.gvs.event.GVSHttpFailedEvent;
import com.netease.gvs.event.GVSUserEvent;
import com.netease.gvs.event.GVSVideoEvent;
import com.netease.gvs.http.GVSVideoHttp;
import com.netease.gvs.util.GVSCroutonHelper;
import com.netease.gvs.util.GVSImageHelper;
import com.netease.gvs.util.GVSLogger;
import com.netease.gvs.util.GVSResourceHelper;
import com.netease.gvs.util.GVSUtils;
import com.netease.gvs.view.GVSGameView;
import com.netease.gvs.view.GVSUserView;
import com.netease.gvs.view.GVSVideoInfoView;
import com.netease.gvs.view.xlistview.GVSXListView;
import com.nineoldandroids.view.ViewHelper;

import java.util.ArrayList;
import java.util.List;

import me.maxwin.view.XListView;

public class GVSCommentFragment extends GVSEventBusFragment implements
		XListView.IXListViewListener, AbsListView.OnScrollListener, View.OnTouchListener,
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
	private static final String TAG = GVSCommentFragment.class.getSimpleName();

	/**
	 * Argument key holding the video id, not the video itself; onCreate resolves it through the
	 * data cache.
	 */
	private static final String ARG_VIDEO = "video";

	/**
	 * Receives reply taps and decides on taps over the list whether it should scroll back to the
	 * top; it may be null.
	 */
	private OnCommentListener mListener;

	private GVSVideo mVideo;

	// views
	private GVSXListView xlvComments;
	/**
	 * In-list info view, added as the first list header.
	 */
	private GVSVideoInfoView vifInfo;
	/**
	 * Floating copy of the info view, taken from the layout and shown over the list while the
	 * in-list one scrolls away.
	 */
	private GVSVideoInfoView vifInfoFloat;
	private GVSGameView givGame;
	private GVSUserView uvUser;
	private View vCommentTitle;
	private TextView tvCommentCount;

	/**
	 * Floating comment title, shown once the in-list title has scrolled past; both titles always
	 * get the same count.
	 */
	private View vCommentTitleFloat;
	private TextView tvCommentCountFloat;

	private GVSCommentAdapter mAdapter;
	/**
	 * Backing list handed to the adapter; each change below is followed by notifyDataSetChanged.
	 */
	private List<GVSComment> mCommentList;
	
	/**
	 * Set by loadComments to true when the pending request is for the first page, so the GET reply
	 * replaces the list instead of appending to it.
	 */
	boolean mClearComments;
	boolean toComment;

	/**
	 * Blame reasons listed in the blame dialog; the chosen index is sent plus one.
	 */
	private String[] blameTypes;
	
	/**
	 * View that received the latest touch, read by GestureListener to decide whether a tap may
	 * reset the list.
	 */
	private View mTouchOnView;
	private GestureDetector mGesture = null;
	private static final int MESSAGE_ON_COMMENT = -1;
	
	/**
	 * Bound to the looper of the thread that constructs the fragment; reset sends what 0, which
	 * scrolls to the first position.
	 */
	private Handler mHandler = new Handler(){
		public void handleMessage(Message msg) {
			
			switch(msg.what){
			case MESSAGE_ON_COMMENT:
				break;
			default:
				// any other value is the list position to scroll to
				xlvComments.setSelection((int) msg.what);
				break;
			}
		}
	};

	/**
	 * Use this factory method to create a new instance of this fragment using
	 * the provided parameters.
	 * 
	 * @param videoId
	 * @param listener
	 * @return A new instance of fragment GVSCommentFragment.
	 */
	public static GVSCommentFragment newInstance(int videoId, OnCommentListener listener) {
		// Only the video id goes into the arguments; the listener is set on the instance directly.
		GVSCommentFragment fragment = new GVSCommentFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_VIDEO, videoId);
		fragment.setArguments(args);
		fragment.setOnCommentListener(listener);
		return fragment;
	}

	public GVSCommentFragment() {
		// Loaded once at construction so the blame dialog needs no lookup later.
		blameTypes = GVSResourceHelper.getStringArray(R.array.blame_type);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			// initView uses mVideo straight away, so the fragment needs its arguments, as
			// newInstance sets them.
			mVideo = GVSDataCache.getInstance().getVideo(getArguments().getInt(ARG_VIDEO));
		}
		
		// Created here so it exists before onActivityCreated builds the adapter around it.
		mCommentList = new ArrayList<GVSComment>(); 
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater
				.inflate(R.layout.fragment_video_comment, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The detector must exist before initView registers this fragment as a touch listener,
		// since onTouch forwards every event to it.
		mGesture = new GestureDetector(getActivity(), new GestureListener());
		initView(getLayoutInflater(savedInstanceState), getView());
		// Requests the first page only once the list and adapter are ready to take the reply.
		initData();
	}

	@Override
	public void onShow(){
		super.onShow();
		if(toComment){
			mHandler.sendEmptyMessageDelayed(MESSAGE_ON_COMMENT, 200);
			toComment = false;
		}
	}
	
	@Override
	public void onHide(){
		super.onHide();
	}
	
	private void initView(LayoutInflater inflater, View view) {
		vifInfoFloat = (GVSVideoInfoView) view.findViewById(R.id.vif_info);
		vifInfoFloat.initData(mVideo);
		vifInfoFloat.setOnTouchListener(this);

		xlvComments = (GVSXListView) view.findViewById(R.id.xlv_comment);

		vifInfo = new GVSVideoInfoView(view.getContext());
		vifInfo.initData(mVideo);

		givGame = new GVSGameView(view.getContext(), GVSGameView.GameViewType.VIDEO_MAIN);
		uvUser = new GVSUserView(view.getContext(), true);

		givGame.initGame(mVideo);
		uvUser.initUser(mVideo);

		vCommentTitleFloat = view.findViewById(R.id.ll_comment_title);
		vCommentTitle = inflater
				.inflate(R.layout.view_comment_title, xlvComments, false);
		tvCommentCount = (TextView) vCommentTitle
				.findViewById(R.id.tv_comment_count);
		tvCommentCountFloat = (TextView) vCommentTitleFloat
				.findViewById(R.id.tv_comment_count);

		// Starts from the cached video's count; GET_INFO, PUBLISH and DELETE events refresh it
		// later.
		updateCommentCount(mVideo.getCommentCount());

		// The publisher's id goes to the adapter as the lord id; without a publisher 0 is used
		// until a GET_INFO event sets the real one.
		if(mVideo.getPublisher() != null){
			mAdapter = new GVSCommentAdapter(view.getContext(),
					R.layout.listitem_comment, mCommentList, mVideo.getPublisher().getUserId());
		}
		else{
			mAdapter = new GVSCommentAdapter(view.getContext(),
					R.layout.listitem_comment, mCommentList, 0);
		}
		

		// Headers are added with null data and as not selectable, so getItemAtPosition on them
		// yields no GVSComment; their order fixes the positions onScroll tests.
		xlvComments.addHeaderView(vifInfo, null, false);
		xlvComments.addHeaderView(givGame, null, false);
		xlvComments.addHeaderView(uvUser, null, false);
		xlvComments.addHeaderView(vCommentTitle, null, false);
		// Only loading more at the bottom is used; pull-to-refresh stays off.
		xlvComments.setPullRefreshEnable(false);
		xlvComments.setPullLoadEnable(true);
		xlvComments.setAdapter(mAdapter);
		xlvComments.setXListViewListener(this);
		xlvComments.setOnScrollListener(this);
		xlvComments.setClickable(false);
		// The list, the container and the floating info view all send touches to onTouch, so a tap
		// on any of them can reset the list.
		xlvComments.setOnTouchListener(this);
		xlvComments.setOnItemClickListener(this);
		xlvComments.setOnItemLongClickListener(this);
		
		FrameLayout flContainer = (FrameLayout) view.findViewById(R.id.fl_container);
		flContainer.setClickable(true);
		flContainer.setOnTouchListener(this);
	}

	private void initData() {
		loadComments(0);
	}

	public OnCommentListener getOnCommentListener() {
		return mListener;
	}

	public void setOnCommentListener(OnCommentListener listener) {
		mListener = listener;
	}

	private void updateCommentCount(int commentCount) {
		tvCommentCount.setText(String.valueOf(commentCount));
		tvCommentCountFloat.setText(String.valueOf(commentCount));
	}

	@Override
	public void onRefresh() {
	}

	@Override
	public void onLoadMore() {
		// Uses the adapter's item count as the offset so the next page starts after what is
		// already shown, e.g. 40 items shown gives offset 40.
		loadComments(mAdapter.getCount());
	}

	private void loadComments(int offset) {
		// Set before the request so the GET reply knows whether to clear; offset 0 means the first
		// page.
		mClearComments = offset == 0;
		// The page size of 20 matches the threshold in updatePullLoadEnable, and the page id lets
		// the GET handler skip replies meant for other pages.
		GVSVideoHttp.getInstance().getComments(mVideo, 20, offset, getPageId());
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// For first visible items 1 to 3 the floating info view is shown and slid up as the
		// in-list title rises: with title top 50 and info height 120, tranY is -70; a positive
		// value is clamped to 0 so the view never moves below its place.
		if (firstVisibleItem != 0
				&& firstVisibleItem <= 3) {
			vifInfoFloat.setVisibility(View.VISIBLE);
			float tranY = vCommentTitle.getTop() - vifInfoFloat.getHeight();
			if (tranY > 0) {
				tranY = 0;
			}
			ViewHelper.setTranslationY(vifInfoFloat, tranY);
		} else {
			vifInfoFloat.setVisibility(View.GONE);
		}

		// From position 4 on, the floating title stands in for the in-list one.
		if (firstVisibleItem >= 4) {
			vCommentTitleFloat.setVisibility(View.VISIBLE);
		} else {
			vCommentTitleFloat.setVisibility(View.GONE);
		}

	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Stored before the detector runs, because onSingleTapUp is called from within
		// onTouchEvent and reads it.
		mTouchOnView = v;
		return mGesture.onTouchEvent(event);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Object object = parent.getItemAtPosition(position);
		// Header rows carry no GVSComment, so taps on them are ignored, as are all taps while no
		// listener is set.
		if (object instanceof GVSComment && mListener != null) {
			mListener.onReply((GVSComment) object);
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		if (parent.getItemAtPosition(position) instanceof GVSComment) {
			final GVSComment comment = (GVSComment) parent
					.getItemAtPosition(position);
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
					.setTitle(R.string.choose_op).setNegativeButton(
							R.string.cancel, new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialogInterface,
										int i) {
									dialogInterface.dismiss();
								}
							});
			// A comment counts as one's own when signed in and its publisher id equals the current
			// user's; own comments get Delete in the last menu slot, others get Blame.
			if (GVSApplication.isSignIned()
					&& comment.getPublisher().getUserId() == GVSApplication
							.getInstance().getUser_2().getUserId()) {// 自己
				// No image gives copy text; an image without text gives save image; both give
				// copy, then save. Each switch index matches its items array, e.g. in the
				// three-item menu index 2 is delete or blame.
				if (comment.getImage() == null) {
					String[] items = new String[] {
							GVSResourceHelper.getString(R.string.copy_text),
							GVSResourceHelper.getString(R.string.delete) };
					builder.setItems(items,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(
										DialogInterface dialogInterface, int i) {
									switch (i) {
									case 0:
										copyText(comment);
										break;
									case 1:
										deleteComment(comment);
										break;
									default:
										break;
									}
								}
							});
				} else if (comment.getContent() == null) {
					String[] items = new String[] {
							GVSResourceHelper.getString(R.string.save_image),
							GVSResourceHelper.getString(R.string.delete) };
					builder.setItems(items,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(
										DialogInterface dialogInterface, int i) {
									switch (i) {
									case 0:
										saveImage(comment);
										break;
									case 1:
										deleteComment(comment);
										break;
									default:
										break;
									}
								}
							});
				} else {
					String[] items = new String[] {
							GVSResourceHelper.getString(R.string.copy_text),
							GVSResourceHelper.getString(R.string.save_image),
							GVSResourceHelper.getString(R.string.delete) };
					builder.setItems(items,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(
										DialogInterface dialogInterface, int i) {
									switch (i) {
									case 0:
										copyText(comment);
										break;
									case 1:
										saveImage(comment);
										break;
									case 2:
										deleteComment(comment);
										break;
									default:
										break;
									}
								}
							});
				}
			} else {
				if (comment.getImage() == null) {
					String[] items = new String[] {
							GVSResourceHelper.getString(R.string.copy_text),
							GVSResourceHelper.getString(R.string.blame) };
					builder.setItems(items,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(
										DialogInterface dialogInterface, int i) {
									switch (i) {
									case 0:
										copyText(comment);
										break;
									case 1:
										blame(comment);
										break;
									default:
										break;
									}
								}
							});
				} else if (comment.getContent() == null) {
					String[] items = new String[] {
							GVSResourceHelper.getString(R.string.save_image),
							GVSResourceHelper.getString(R.string.blame) };
					builder.setItems(items,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(
										DialogInterface dialogInterface, int i) {
									switch (i) {
									case 0:
										saveImage(comment);
										break;
									case 1:
										blame(comment);
										break;
									default:
										break;
									}
								}
							});
				} else {
					String[] items = new String[] {
							GVSResourceHelper.getString(R.string.copy_text),
							GVSResourceHelper.getString(R.string.save_image),
							GVSResourceHelper.getString(R.string.blame) };
					builder.setItems(items,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(
										DialogInterface dialogInterface, int i) {
									switch (i) {
									case 0:
										copyText(comment);
										break;
									case 1:
										saveImage(comment);
										break;
									case 2:
										blame(comment);
										break;
									default:
										break;
									}
								}
							});
				}
			}

			// Returning true consumes the long press so the item click does not fire as well.
			AlertDialog dialog = builder.create();
			dialog.show();
			return true;
		}
		return false;
	}

	private void copyText(GVSComment comment) {
		GVSUtils.copyToClipboard(comment.getContent());
	}

	private void saveImage(GVSComment comment) {
		GVSImageHelper.saveImageLocal(getActivity(), comment.getImage());
		GVSCroutonHelper.makeInfoText(getActivity(), R.string.toast_save_image_succeed);
	}

	private void deleteComment(GVSComment comment) {
		// Only sends the request; the comment leaves the list when the DELETE event comes back.
		GVSVideoHttp.getInstance().deleteComment(comment);
	}

	/**
	 * Shows the blame reasons; picking one sends the report at once with no further step.
	 */
	private void blame(final GVSComment comment) {

		AlertDialog dialog = new AlertDialog.Builder(getActivity())
				.setTitle(R.string.blame).setItems(blameTypes,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(
									DialogInterface dialogInterface, int i) {
								// blame types are sent 1-based
								GVSVideoHttp.getInstance().commentBlame(
										comment, i + 1);
							}
						}).setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(
									DialogInterface dialogInterface, int i) {
								dialogInterface.dismiss();
							}
						}).create();
		dialog.show();
	}

	private void updateVideoInfo() {
		vifInfo.initData(mVideo);
		vifInfoFloat.initData(mVideo);
	}

	private void updatePullLoadEnable(int loadItemCount) {
		// Fewer than 20 items means the last page was reached: 20 keeps load-more on, 13 turns it
		// off.
		if (loadItemCount < 20) {
			xlvComments.setPullLoadEnable(false);
		} else {
			xlvComments.setPullLoadEnable(true);
		}
	}

	public void onComment(GVSComment comment) {
		updateVideoInfo();

		// The new comment shows at the top at once; the first-page reload then replaces the whole
		// list with the server's data, because loadComments(0) sets mClearComments.
		mCommentList.add(0, comment);		
		mAdapter.notifyDataSetChanged();
		// update comment area
		loadComments(0);
		reset();
	}

	/**
	 * Scrolls the comment list back to the top.
	 */
	private void reset(){
		mHandler.sendEmptyMessage(0);
	}
	

	public void onEventMainThread(final GVSUserEvent event) {
		GVSLogger.v(TAG, "onEvent: " + event);
		// Acts only on STORED events; sign-in and sign-out redraw the views built from mVideo,
		// including the user header.
		if (event.getEventStatus() == GVSEvent.GVSEventStatus.STORED) {
			switch (event.getEventType()) {
			case SIGNIN:
			case SIGNOUT:
				vifInfoFloat.initData(mVideo);
				vifInfo.initData(mVideo);
				uvUser.initUser(mVideo);
				break;
			default:
				// UNCARE others
				break;
			}
		}
	}

	public void onEventMainThread(GVSVideoEvent event) {
		GVSLogger.v(TAG, "onEvent: " + event);
		// Skips events for other videos; here the object id is a video id.
		if (event.getEventStatus() == GVSEvent.GVSEventStatus.STORED
				&& mVideo.getVideoId() == event.getObjectId()) {
			switch (event.getEventType()) {
			case LIKE:
			case UNLIKE:
				vifInfoFloat.initData(mVideo);
				vifInfo.initData(mVideo);
				break;
			case GET_INFO:
				// GET_INFO refreshes the adapter's lord id from the publisher and both counters
				// from the cached video.
				mAdapter.setLordId(mVideo.getPublisher().getUserId());
				updateCommentCount(mVideo.getCommentCount());
				break;
			default:
				// UNCARE others
				break;
			}
		}
	}

	public void onEventMainThread(GVSCommentEvent event) {
		GVSLogger.v(TAG, "onEvent: " + event);
		if (event.getEventStatus() == GVSEvent.GVSEventStatus.STORED) {
			switch (event.getEventType()) {
			case GET:
				// Only replies to this fragment's own request, matched by page id, are applied.
				if (getPageId() == event.getPageId()) {
					if (mClearComments) {
						mCommentList.clear();
					}
					mCommentList.addAll(event.getCommentList());
					mAdapter.notifyDataSetChanged();
					xlvComments.stopLoadMore();
					xlvComments.startRefresh();
					// The size of this page, not of the whole list, decides whether more can be
					// loaded.
					updatePullLoadEnable(event.getCommentList().size());
					GVSProgressDialog.close();
				}
				break;
			case PUBLISH:
				// For PUBLISH the object id is a video id; the count is read from the cached
				// video.
				if (mVideo.getVideoId() == event.getObjectId()) {
					updateCommentCount(mVideo.getCommentCount());
				}
				break;
			case DELETE:
				// For DELETE the object id is a comment id; the loop stops right after removing
				// the first match, which keeps the for-each iterator from running on the changed
				// list.
				for(GVSComment comment : mCommentList){
					GVSLogger.e(TAG, comment.getCommentId() + "==" + event.getObjectId());
					if(comment.getCommentId() == event.getObjectId()){
						mCommentList.remove(comment);
						break;
					}
				}
				
				mAdapter.notifyDataSetChanged();
				updateCommentCount(mVideo.getCommentCount());
				break;
			default:
				// UNCARE others
				break;
			}
		}
	}

	public void onEventMainThread(GVSHttpFailedEvent event) {
		GVSLogger.v(TAG, "onEvent: " + event);
		// A failed comment load still stops the load-more indicator, so it does not keep spinning.
		if (event.getEventStatus() == GVSEvent.GVSEventStatus.STORED
				&& mVideo.getVideoId() == event.getObjectId()) {
			switch (event.getEventType()) {
			case VIDEO_GET_COMMENTS:
				mAdapter.notifyDataSetChanged();
				xlvComments.stopLoadMore();
				break;
			default:
				// UNCARE others
				break;
			}
		}
	}

	/**
	 * Implemented by the host: onReply is called on taps on a comment, onReset on single taps over
	 * the list, the container or the floating info view.
	 */
	public interface OnCommentListener {

		/**
		 * return if reset current comment
		 */
		boolean onReset();

		void onReply(GVSComment comment);

	}

	private class GestureListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onSingleTapUp(MotionEvent e) {

			// Single taps on the container, the list or the floating info view scroll to the top
			// only when the listener agrees through onReset.
			switch (mTouchOnView.getId()) {
			case R.id.fl_container:
			case R.id.xlv_comment:
			case R.id.vif_info:
				if (null != mListener && mListener.onReset()) {
					reset();
				}
				break;
			default:
				break;
			}
			return super.onSingleTapUp(e);
		}
	}
}
