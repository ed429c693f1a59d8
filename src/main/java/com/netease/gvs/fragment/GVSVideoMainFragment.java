/*
 * Shows one video's detail page: a player on top, a swipeable pager of comment lists (one page per
 * video id), and an input bar for publishing comments or replies with an optional picked image.
 * The current video comes from GVSDataCache by id. Swiping the pager switches the video, and the
 * player is re-initialised each time. Server results arrive through the onEventMainThread
 * handlers, which refresh the player, the favorite menu check and the comment list. Fullscreen
 * follows device rotation and the player controls, and the play position is saved on hide, pause
 * and state save so playback can resume.
 */
package com.netease.gvs.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.netease.gvs.R;
import com.netease.gvs.activity.GVSBaseActivity;
import com.netease.gvs.activity.GVSBaseActivity.GVSImageEditType;
import com.netease.gvs.activity.GVSBaseActivity.GVSImagePickupType;
import com.netease.gvs.activity.GVSVideoPlayActivity;
import com.netease.gvs.app.GVSApplication;
import com.netease.gvs.app.GVSHandler;
import com.netease.gvs.data.GVSDataCache;
import com.netease.gvs.dialog.GVSProgressDialog;
import com.netease.gvs.dialog.GVSShareDialog;
import com.netease.gvs.entity.GVSComment;
import com.netease.gvs.entity.GVSVideo;
import com.netease.gvs.entity.GVSVideo.GVSStatus;
import com.netease.gvs.event.GVSCommentEvent;
import com.netease.gvs.event.GVSEvent.GVSEventStatus;
import com.netease.gvs.event.GVSHttpFailedEvent;
import com.netease.gvs.event.GVSOtherEvent;
import com.netease.gvs.event.GVSUserEvent;
import com.netease.gvs.event.GVSVideoEvent;
import com.netease.gvs.fragment.GVSCommentFragment.OnCommentListener;
import com.netease.gvs.http.GVSAppHttp;
import com.netease.gvs.http.GVSVideoHttp;
import com.netease.gvs.util.GVSCroutonHelper;
import com.netease.gvs.util.GVSCroutonHelper.GVSCroutonType;
import com.netease.gvs.util.GVSFileUtils;
import com.netease.gvs.util.GVSImageHelper;
import com.netease.gvs.util.GVSLogger;
import com.netease.gvs.util.GVSResourceHelper;
import com.netease.gvs.util.GVSScreenHelper;
import com.netease.gvs.util.GVSShareHelper;
import com.netease.gvs.util.GVSToastHelper;
import com.netease.gvs.util.GVSUtils;
import com.netease.gvs.util.GVSVideoHelper;
import com.netease.gvs.view.GVSFixRatioFrameLayout;
import com.netease.gvs.view.GVSMediaController.GVSMediaControllerShowType;
import com.netease.gvs.view.GVSMediaController.GVSPlayerState;
import com.netease.gvs.view.GVSMediaController.OnMediaControllerListener;
import com.netease.gvs.view.GVSVideoPlayer;

import java.util.ArrayList;
import java.util.List;

/**
 * 视频详细界面
 * 包含：视频播放器，视频评论列表{@link GVSCommentFragment}
 */
public class GVSVideoMainFragment extends GVSOptionMenuFragment
        implements OnTouchListener, OnCommentListener, OnClickListener {
    private static final String TAG = GVSVideoMainFragment.class.getSimpleName();

    public static final String ARG_ITEM = "item";
    public static final String ARG_POSITION = "position";
    public static final String ARG_COMMENT = "comment";
    private static final String ARG_VIDEO = "video";

    /**
     * Message code for a delayed "open comment editor" request. The handler only acts on it while
     * the user is signed in.
     */
    private static final int MESSAGE_ON_COMMENT = -1;

    /**
     * 视频播放器容器
     */
    private GVSFixRatioFrameLayout flVideoPlayer;
    /**
     * 视频播放器
     */
    private GVSVideoPlayer vpPlayer;
    /**
     * 评论，回复编辑窗口
     */
    private EditText etInput;
    /**
     * 评论与回复输入容器
     */
    private LinearLayout llInput;
    /**
     * 评论图片容器
     */
    private LinearLayout llImagePicker;
    /**
     * 评论图片
     */
    private ImageView ivImage;
    /**
     * 删除评论配图按钮
     */
    private ImageButton btDeleteImage;
    /**
     * 评论配图路径
     */
    private String imageUri;
    /**
     * 遮罩层
     */
    private View vCover;
    /**
     * 评论页面适配器
     */
    private FragmentStatePagerAdapter mAdapter;
    /**
     * 收藏MENU
     */
    private MenuItem miFavorite;

    /**
     * 输入法控制器
     */
    private InputMethodManager inputMethodMgr;
    /**
     * Runs on the thread that created the fragment. It only handles MESSAGE_ON_COMMENT, which
     * onShow posts to open the editor after returning to this page.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_ON_COMMENT:
                    if (GVSApplication.isSignIned()) {
                        onComment();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Tracks the orientation the listener last switched to. It gates the rotation thresholds so
     * each switch fires once rather than on every sensor reading.
     */
    private boolean isLandscape;
    /**
     * 屏幕方向监听
     */
    private OrientationEventListener mOrientationListener;

    /**
     * 所有视频ID
     */
    private ArrayList<Integer> mVideoIdList;
    /**
     * 当前视频在ID列表中的位置
     */
    private int mCurrentItem;
    /**
     * The video currently shown. It is replaced in onVideoChanged, and every handler reads it, so
     * it must not be null once onCreate has run.
     */
    private GVSVideo mVideo;

    /**
     * 视频播放进度
     */
    private int position;
    /**
     * 页面跳转回来，是否立即到评论编辑
     */
    boolean toComment;

    /**
     * Packs the id list, the index of the video to open, the start play position in milliseconds,
     * and whether to open the comment editor on show.
     */
    public static GVSVideoMainFragment newInstance(ArrayList<Integer> idList, int currentItem, int position, boolean comment) {
        GVSVideoMainFragment fragment = new GVSVideoMainFragment();
        Bundle args = new Bundle();
        args.putIntegerArrayList(ARG_VIDEO, idList);
        args.putInt(ARG_ITEM, currentItem);
        args.putInt(ARG_POSITION, position);
        args.putBoolean(ARG_COMMENT, comment);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public GVSVideoMainFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are read only when there is no saved state, so a recreated page keeps the
        // values written by onSaveInstanceState.
        if (savedInstanceState == null)
            savedInstanceState = getArguments();

        if (savedInstanceState != null) {
            // mCurrentItem must be a valid index into this list. Otherwise the cache lookup below
            // fails.
            mVideoIdList = savedInstanceState.getIntegerArrayList(ARG_VIDEO);
            mCurrentItem = savedInstanceState.getInt(ARG_ITEM);
            position = savedInstanceState.getInt(ARG_POSITION);
            // onSaveInstanceState does not store ARG_COMMENT, so after a recreation this falls
            // back to false and the editor does not reopen.
            toComment = savedInstanceState.getBoolean(ARG_COMMENT, false);

            mVideo = GVSDataCache.getInstance().getVideo(mVideoIdList.get(mCurrentItem));
        }

        // Cleared so that whichever comes first, initData in onActivityCreated or the GET_INFO
        // event, sets up the player once.
        initVideoFinished = false;
        // Ids of zero or less get no info, play-count or visit requests. Only cached data is shown
        // for them.
        if (mVideo.getVideoId() > 0) {
            GVSVideoHttp.getInstance().getInfo(mVideo, getPageId());
            GVSVideoHttp.getInstance().play(mVideo, 2, getPageId());
            GVSAppHttp.getInstance().videoPageVisit(mVideo);
        }

        // Seeds the rotation state so a page created in landscape waits for a portrait reading
        // before switching again.
        isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the list, index and position are saved. The video object is looked up again from
        // the cache in onCreate.
        outState.putIntegerArrayList(ARG_VIDEO, mVideoIdList);
        outState.putInt(ARG_ITEM, mCurrentItem);
        outState.putInt(ARG_POSITION, position);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_video, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initView must run before initData, because initData drives vpPlayer, which initView
        // looks up.
        initView(getView());
        initData();

        startOrientationEventListener();
    }

    @Override
    public void onShow() {
        super.onShow();
        // Hides the host's bottom bar while this page is shown. onHide shows it again.
        mListener.hindBottomBar();

        // Consumed once. The 200 ms delay gives the page time to appear before the editor takes
        // focus.
        if (toComment) {
            mHandler.sendEmptyMessageDelayed(MESSAGE_ON_COMMENT, 200);
            toComment = false;
        }

        // Resumes only a player whose video view is visible and not still loading. It seeks to the
        // position saved by onHide or onPause.
        if (vpPlayer != null
                && vpPlayer.isVideoViewShown()
                && !vpPlayer.isLoading()) {
            vpPlayer.start();
            vpPlayer.seekTo(position);
        }

        // Resize mode lets the comment bar ride above the keyboard here. onHide sets pan mode back
        // for other pages.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // Re-applies the fullscreen window state, which onHide removed so that other pages are not
        // left fullscreen.
        if (vpPlayer.inFullScreen()) {
            mActionBar.hide();
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    @Override
    public void onHide() {
        super.onHide();
        mListener.showBottomBar();
        // Also hides the image picker and the cover, not only the keyboard.
        hindSoftInput();

        vpPlayer.pause();
        // Saved after pausing so onShow can seek back to the same spot.
        position = vpPlayer.getCurrentPosition();

        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        if (vpPlayer.inFullScreen()) {
            mActionBar.show();
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the position again, because onPause can run without onHide.
        position = vpPlayer.getCurrentPosition();
        if (mOrientationListener != null) {
            // The sensor listener is off while paused and is enabled again in onResume.
            mOrientationListener.disable();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mOrientationListener != null) {
            mOrientationListener.enable();
        }
    }

    private void startOrientationEventListener() {
        //监听视频横向竖向
        mOrientationListener = new OrientationEventListener(getActivity()) {
            @Override
            public void onOrientationChanged(int orientation) {
                // Readings are ignored while this page is not the one shown.
                if (!isShowing()) return;

                if (orientation != ORIENTATION_UNKNOWN) {
                    // About 90 or 270 degrees (within 15 either way) counts as sideways. For
                    // example, a reading of 95 while in portrait enters fullscreen and locks
                    // landscape. A reading of 40 changes nothing.
                    if (!isLandscape
                            && ((orientation >= 75 && orientation <= 105)
                            || (orientation >= 255 && orientation <= 285))) {//如果摇转屏幕，自动全屏
                        isLandscape = true;
                        fullScreen();
                        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    } else if (isLandscape
                            && (orientation <= 15 || orientation >= 345)) {
                        isLandscape = false;
                        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    }
                }
            }
        };
        mOrientationListener.enable();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Outside fullscreen the container keeps the ratio set by exitFullScreen, so configuration
        // changes are ignored.
        if (!vpPlayer.inFullScreen()) return;

        switch (newConfig.orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                // Landscape uses the inverse of the ratio used in portrait, because the screen's
                // long side is now horizontal. For example, if getScreenRatio returns 2.0,
                // landscape sets 0.5.
                flVideoPlayer.setRatio(1.0f / GVSScreenHelper.getScreenRatio());
                vpPlayer.setControllerShowType(GVSMediaControllerShowType.FULLSCREEN_LAND);
                break;
            case Configuration.ORIENTATION_PORTRAIT:
            default:
                flVideoPlayer.setRatio(GVSScreenHelper.getScreenRatio());
                vpPlayer.setControllerShowType(GVSMediaControllerShowType.FULLSCREEN);
                break;
        }
    }

    @Override
    protected String getTitle() {
        return mVideo.getTitle();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Inflated on every prepare, so supportInvalidateOptionsMenu in onVideoChanged rebuilds it
        // and re-reads the favorite state of the new video.
        getActivity().getMenuInflater().inflate(R.menu.video, menu);
        miFavorite = menu.findItem(R.id.menu_favorite);
        miFavorite.setChecked(mVideo.isFavorite());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                hindSoftInput();
                consumed = super.onOptionsItemSelected(item);
                break;
            case R.id.menu_favorite:
                // checkSignIn(true) is asked to handle a signed-out user itself. The item is still
                // reported as consumed.
                if (GVSApplication.getInstance().checkSignIn(true)) {
                    // Only NORMAL-status videos can be favorited. Others show a toast and send no
                    // request.
                    if (mVideo.getStatus() != GVSStatus.NORMAL) {
                        GVSToastHelper.makeText(R.string.toast_video_unpassed_favorite);
                        break;
                    }

                    // A checked item sends unFavorites and an unchecked one sends favorites. The
                    // checked state itself follows the FAVORITES / UNFAVORITES events and sign-in.
                    if (miFavorite.isChecked()) {
                        GVSVideoHttp.getInstance().unFavorites(mVideo);
                    } else {
                        GVSVideoHttp.getInstance().favorites(mVideo);
                    }
                }
                break;
            case R.id.menu_share:
                // Sharing has the same NORMAL-status rule as the player's share control in
                // initVideoPlayer.
                if (mVideo.getStatus() != GVSStatus.NORMAL) {
                    GVSToastHelper.makeText(R.string.toast_video_unpassed_share);
                    break;
                }

                GVSShareDialog dialog = new GVSShareDialog(
                        getActivity(), mVideo);
                dialog.show();
                // The listener is attached after show(). Share targets picked in the dialog go to
                // a GVSShareHelper for the current video.
                dialog.setVideoShareListener(new GVSShareHelper(
                        getActivity(), mVideo));
                break;
            default:
                consumed = super.onOptionsItemSelected(item);
                break;
        }
        return consumed;
    }

    @Override
    public boolean onBackPressed() {
        // Back is handled in priority order: leave fullscreen first, then close the image picker
        // and clear the draft, and only then let the base class handle it.
        boolean consumed = true;
        if (vpPlayer.inFullScreen()) {
            exitFullScreen();
        } else if (isImagePickerShown()) {
            hindImagePicker();
            reset();
        } else {
            consumed = super.onBackPressed();
        }
        return consumed;
    }

    private boolean isImagePickerShown() {
        return llImagePicker.getVisibility() == View.VISIBLE;
    }

    private void hindImagePicker() {
        llImagePicker.setVisibility(View.GONE);
    }

    private void showImagePicker() {
        // The input bar starts shifted down by the picker's current height and slides up to rest,
        // so the picker appears to push it upward.
        final TranslateAnimation anim = new TranslateAnimation(0, 0, llImagePicker.getHeight(), 0);
        anim.setDuration(200);
        // Waits 100 ms before showing the picker, which gives a keyboard hidden just before (as in
        // the bt_camera click) time to go away.
        GVSHandler.getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                llImagePicker.setVisibility(View.VISIBLE);
                llInput.startAnimation(anim);
            }
        }, 100);
    }

    /**
     * Puts the input area back to its idle look: keyboard hidden, picker gone and touch-blocking
     * cover removed. Focus and draft text stay; reset clears those.
     */
    private void hindSoftInput() {
        if (inputMethodMgr != null) {
            inputMethodMgr.hideSoftInputFromWindow(etInput.getWindowToken(), 0);
        }
        hindImagePicker();
        vCover.setVisibility(View.GONE);
    }

    private void showSoftInput() {
        // The cover is shown first so that a tap outside the input area reaches onTouch and
        // dismisses the editor.
        vCover.setVisibility(View.VISIBLE);
        if (isImagePickerShown()) {
            // When the picker is open, the input bar first slides down by the picker's height.
            // Then the picker is hidden, and the keyboard is shown 200 ms later, so the two panels
            // do not overlap.
            final TranslateAnimation anim = new TranslateAnimation(0, 0, 0, llImagePicker.getHeight());
            anim.setDuration(200);
            anim.setAnimationListener(new AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (inputMethodMgr != null) {
                        llImagePicker.setVisibility(View.GONE);
                        GVSHandler.getHandler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                inputMethodMgr.showSoftInput(etInput, 0);
                            }
                        }, 200);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            llInput.startAnimation(anim);
        } else {
            if (inputMethodMgr != null) {
                inputMethodMgr.showSoftInput(etInput, 0);
            }
        }
    }

    /**
     * 初始化视图
     */
    private void initView(View view) {
        //播放器
        vpPlayer = (GVSVideoPlayer) view.findViewById(R.id.vp_player);
        // Expects the video to have at least one preview image; index 0 is the one shown before
        // playback.
        vpPlayer.showPreview(mVideo.getPreviews()[0]);
        initVideoPlayer();

        // May be null if the service is missing. Every keyboard call below checks for that.
        inputMethodMgr = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

        view.findViewById(R.id.v_gallery).setOnClickListener(this);
        view.findViewById(R.id.v_camera).setOnClickListener(this);
        view.findViewById(R.id.bt_camera).setOnClickListener(this);
        view.findViewById(R.id.tv_publish).setOnClickListener(this);

        //视频播放器容器
        flVideoPlayer = (GVSFixRatioFrameLayout) view.findViewById(R.id.fl_video);
        //遮盖层
        vCover = view.findViewById(R.id.v_cover);
        vCover.setOnTouchListener(this);

        //评论与回复输入框
        etInput = (EditText) view.findViewById(R.id.et_input);
        llInput = (LinearLayout) view.findViewById(R.id.ll_input);
        // Enter on a key event publishes the comment. See mEditorActionListener.
        etInput.setOnEditorActionListener(mEditorActionListener);
        // Touching the text field goes through onTouch, which checks sign-in and video status
        // before focusing it.
        etInput.setOnTouchListener(this);
        llInput.setOnTouchListener(this);

        llImagePicker = (LinearLayout) view.findViewById(R.id.ll_image_picker);
        ivImage = (ImageView) view.findViewById(R.id.iv_image);
        btDeleteImage = (ImageButton) view.findViewById(R.id.bt_delete);
        btDeleteImage.setOnClickListener(this);

        //评论列表
        mPager = (ViewPager) view.findViewById(R.id.pager);
        mPager.setOnPageChangeListener(onPageChangeListener);
        // The child fragment manager keeps the comment pages owned by this fragment.
        mAdapter = new CommentPageAdapter(getChildFragmentManager(), mVideoIdList, this);

        mPager.setAdapter(mAdapter);
        // Selecting the starting index matches mCurrentItem, so onPageSelected does not treat it
        // as a video change.
        mPager.setCurrentItem(mCurrentItem);

        //保证先ImageView的RIGHT已经确定，然后修改删除按钮的位置
        ivImage.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                if (btDeleteImage.getVisibility() == View.VISIBLE) {
                    FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) btDeleteImage.getLayoutParams();
                    int leftMargin = lp.leftMargin;
                    // Centres the delete button on the image's right edge. For example, a right of
                    // 300 px and a 40 px button give a left margin of 280 px.
                    lp.setMargins(ivImage.getRight()
                                    - (int) GVSResourceHelper.getDimensionPixelSize(R.dimen.comment_input_image_delete_wh) / 2,
                            0, 0, 0);
                    // Set only on a change: each set asks for another layout, and so another pre-draw.
                    if (lp.leftMargin != leftMargin) {
                        btDeleteImage.setLayoutParams(lp);
                    }
                }
                // Returning true lets the current frame draw.
                return true;
            }
        });
    }

    private GVSCommentFragment getCurrentPage() {
        // Returns the page the adapter already holds for the current index, or creates one. It is
        // used to push a newly published comment into the visible list.
        return (GVSCommentFragment) mAdapter.instantiateItem(mPager, mPager.getCurrentItem());
    }

    /**
     * 视频的ViewPager
     */
    private ViewPager mPager;
    /**
     * 界面切换时回调
     */
    ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // Only a different index counts as a change of video.
            if (position != mCurrentItem) {
                onVideoChanged(position);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };
    private void onVideoChanged(int newItem) {
        // The new video is resolved before anything else reads mVideo.
        mVideo = GVSDataCache.getInstance().getVideo(mVideoIdList.get(newItem));
        mActionBar.setTitle(getTitle());
        if (mVideo.getVideoId() > 0) {
            // The same info and play requests as onCreate, but no page-visit report is sent on
            // swipe.
            GVSVideoHttp.getInstance().getInfo(mVideo, getPageId());
            GVSVideoHttp.getInstance().play(mVideo, 2, getPageId());
        }

        // Playback of the old video stops and the position resets, so the new video starts from
        // its beginning.
        vpPlayer.stopPlayback();
        position = 0;
        initVideoFinished = false;
        // If the cache already has the URL, the player is set up now. Otherwise the GET_INFO event
        // for the new id does it.
        initData();
        getActivity().supportInvalidateOptionsMenu();

        // Updated last, after all work for the new video is done.
        mCurrentItem = newItem;
    }

    /**
     * True once setVideo has run for the current video. It keeps initData and the GET_INFO event
     * from both loading it.
     */
    boolean initVideoFinished;

    /**
     * 初始化视频
     */
    private void initVideoPlayer() {
        vpPlayer.initData(mVideo);

        vpPlayer.setOnCompletionListener(new OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // At the end of playback the controller is switched to its END state; the player
                // is not restarted.
                vpPlayer.changePlayerState(GVSPlayerState.END);
            }
        });
        vpPlayer.setOnPreparedListener(new OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                GVSLogger.e(TAG, "onPrepared:" + isTopFragment());
                // Prepared media starts only when this fragment is on top. Otherwise it is left
                // paused, so audio does not play behind another screen.
                if (isTopFragment()) {
                    vpPlayer.changePlayerState(GVSPlayerState.PLAYING);
                    mp.start();
                    vpPlayer.hindPreviewDelay();
                } else {
                    vpPlayer.changePlayerState(GVSPlayerState.PAUSE);
                }
            }
        });
        vpPlayer.setOnMediaControllerListener(new OnMediaControllerListener() {
            @Override
            public void onStart() {
                // The controller's start control loads the URL from scratch and seeks to the last
                // saved position.
                vpPlayer.changePlayerState(GVSPlayerState.LOADING);
                vpPlayer.setVideoURI(Uri.parse(mVideo.getUrl()));
                vpPlayer.seekTo(position);
            }

            @Override
            public void onFullScreen() {
                fullScreen();
            }

            @Override
            public void onExitFullScreen() {
                exitFullScreen();
            }

            @Override
            public void onBackPress() {
                // The player's own back key leaves fullscreen the same way the fullscreen control
                // does.
                exitFullScreen();
            }

            @Override
            public void onComment() {

            }

            @Override
            public void onShare() {
                if (mVideo.getStatus() != GVSStatus.NORMAL) {
                    GVSToastHelper.makeText(R.string.toast_video_unpassed_share);
                    return;
                }

                GVSShareDialog dialog = new GVSShareDialog(
                        getActivity(), mVideo);
                dialog.show();
                dialog.setVideoShareListener(new GVSShareHelper(
                        getActivity(), mVideo));
            }
        });
    }

    private void publishComment() {
        // The reply target's id is sent as the parent, or 0 for a top-level comment. imageUri is
        // null when no image is attached. Success comes back as a PUBLISH comment event and
        // failure as a VIDEO_COMMENT failed event.
        if (GVSApplication.getInstance().checkSignIn(true)) {
            GVSProgressDialog.show(getActivity());
            GVSVideoHttp.getInstance()
                    .comment(mVideo, new GVSComment(etInput.getText().toString(), imageUri)
                            , mReplyComment == null ? 0 : mReplyComment.getCommentId()
                            , getPageId());
        }
    }

    /**
     * 加载视频
     */
    private void initData() {
        // A null URL means the video info has not arrived yet, and loading waits for GET_INFO.
        if (mVideo.getUrl() != null) {
            setVideo();
            initVideoFinished = true;
        }
    }

    /**
     * 设置视频预览图与播放地址
     */
    private void setVideo() {
        // Announces this player by its hashCode, the same value the VIDEO_PLAY handler compares to
        // decide which player keeps playing.
        GVSVideoHelper.notifyVideoPlay(vpPlayer.hashCode());

        //视图播放器
        vpPlayer.showPreview(mVideo.getPreviews()[0]);
        // Without auto-play only the preview and controller are shown, and loading waits for the
        // controller's onStart.
        if (GVSVideoHelper.autoPlayInVideoMain()) {
            vpPlayer.changePlayerState(GVSPlayerState.LOADING);
            vpPlayer.setVideoURI(Uri.parse(mVideo.getUrl()));
            vpPlayer.seekTo(position);
        }

        vpPlayer.showController();
    }

    /**
     * 全屏
     */
    private void fullScreen() {
        // The keyboard and picker are closed first, and the comment bar is hidden so the video
        // fills the screen.
        hindSoftInput();
        mActionBar.hide();
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The controller layout depends on the orientation at the moment of entry. Later rotations
        // are handled in onConfigurationChanged.
        flVideoPlayer.setRatio(GVSScreenHelper.getScreenRatio());
        vpPlayer.setControllerShowType(GVSUtils.isLandscape(getActivity())
                ? GVSMediaControllerShowType.FULLSCREEN_LAND
                : GVSMediaControllerShowType.FULLSCREEN);
        llInput.setVisibility(View.GONE);
    }

    /**
     * 退出全屏
     */
    private void exitFullScreen() {
        // Leaving fullscreen always locks portrait, whatever the device angle. The rotation
        // listener can still switch it back to landscape later.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        mActionBar.show();
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The normal container ratio comes from the video_ratio resource rather than the screen
        // size.
        flVideoPlayer.setRatio(GVSResourceHelper.getFloat(R.dimen.video_ratio));
        vpPlayer.setControllerShowType(GVSMediaControllerShowType.NORMAL);
        llInput.setVisibility(View.VISIBLE);
    }

    /**
     * 暂停播放，跳到全屏播放界面
     */
    private void _changeFullScreen() {
        hindSoftInput();
        vpPlayer.pause();

        Intent intent = new Intent(getActivity(), GVSVideoPlayActivity.class);
        // Hands the current position and the video id to GVSVideoPlayActivity under these extra
        // keys.
        intent.putExtra("video_play_position", vpPlayer.getCurrentPosition());
        intent.putExtra("video_id", mVideo.getVideoId());
        startActivity(intent);
    }

    /**
     * Clears the whole draft: text, hint, attached image and reply target. The next publish is
     * then a plain comment.
     */
    private void reset() {
        hindSoftInput();

        etInput.clearFocus();
        etInput.setHint(R.string.publish_comment_hint);
        etInput.setText("");

        imageUri = null;
        btDeleteImage.setVisibility(View.GONE);
        ivImage.setImageBitmap(null);

        mReplyComment = null;
    }

    private boolean inputMethodShown() {
        // Focus on the text field is used as the sign that the editor is open.
        return etInput.hasFocus();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean consumed = true;
        switch (v.getId()) {
            case R.id.et_input:
                // Only ACTION_DOWN is taken. The field does not get the down itself, and focus
                // comes from onComment instead.
                if ((event.getAction() & MotionEvent.ACTION_MASK)
                        != MotionEvent.ACTION_DOWN) {
                    consumed = false;
                    break;
                }

                if (GVSApplication.getInstance().checkSignIn(true)) {
                    onComment();
                }
                break;
            case R.id.v_cover:
                // A down on the cover while the editor is open closes it and clears the draft.
                // Other touches pass through.
                if ((event.getAction() & MotionEvent.ACTION_MASK)
                        == MotionEvent.ACTION_DOWN
                        && inputMethodShown()) {
                    reset();
                } else {
                    consumed = false;
                }
                break;
            // ll_input also lands here, so touches on the bar are not consumed.
            default:
                consumed = false;
                break;
        }
        return consumed;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.v_gallery:
                ((GVSBaseActivity) getActivity()).requestImage(this,
                        GVSImagePickupType.GALLERY,
                        GVSImageEditType.NONE);
                break;
            case R.id.v_camera:
                ((GVSBaseActivity) getActivity()).requestImage(this,
                        GVSImagePickupType.CAMERA,
                        GVSImageEditType.NONE);
                break;
            case R.id.bt_camera:
                // Opening the picker needs sign-in, a picker that is not already open, and a
                // NORMAL video.
                if (!GVSApplication.getInstance().checkSignIn(true)) break;

                if (isImagePickerShown()) break;

                if (mVideo.getStatus() != GVSStatus.NORMAL) {
                    GVSToastHelper.makeText(R.string.toast_video_unpassed_comment);
                    break;
                }

                hindSoftInput();
                showImagePicker();
                break;
            case R.id.tv_publish:
                publishComment();
                break;
            case R.id.bt_delete:
                // Removes only the attached image. The picker and text stay as they are.
                imageUri = null;
                btDeleteImage.setVisibility(View.GONE);
                ivImage.setImageBitmap(null);
                break;
            default:
                break;
        }
    }

    //comment

    private EditText.OnEditorActionListener mEditorActionListener = new EditText.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Only a key event for Enter going down publishes. Editor actions without a key event
            // are ignored. Returning false leaves the default action handling in place.
            if (event != null
                    && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                    && event.getAction() == KeyEvent.ACTION_DOWN) {
                publishComment();
            }
            return false;
        }
    };

    private void onComment() {
        GVSLogger.e(TAG, "onComment:" + mVideo.getStatus());
        // Comments and replies are allowed only on NORMAL-status videos.
        if (mVideo.getStatus() != GVSStatus.NORMAL) {
            GVSToastHelper.makeText(R.string.toast_video_unpassed_comment);
            return;
        }

        // Focus is taken before the keyboard is asked for, so the keyboard attaches to etInput.
        etInput.requestFocus();
        showSoftInput();
    }

    /**
     * The comment being replied to, or null for a new top-level comment. reset clears it.
     */
    private GVSComment mReplyComment;

    @Override
    public boolean onReset() {
        // Returns true only when it closed an open editor. Otherwise the caller can handle the
        // event itself.
        if (inputMethodShown()) {
            reset();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onReply(GVSComment comment) {
        mReplyComment = comment;
        // Sets the hint to the at-sign string, the publisher's user name and the colon string, so
        // the user sees who is being answered.
        etInput.setHint(GVSResourceHelper.getString(R.string.at) + comment.getPublisher().getUserName() + GVSResourceHelper.getString(R.string.colon));
        onComment();
    }

    /**
     * VideoCommentFragment的适配器
     */
    public static class CommentPageAdapter extends FragmentStatePagerAdapter {
        /**
         * The same list instance the fragment holds, so page count and ids follow it.
         */
        private List<Integer> videoIdList;
        private OnCommentListener mOnCommentListener;

        public CommentPageAdapter(FragmentManager fm, List<Integer> videoIdList, OnCommentListener listener) {
            super(fm);
            this.videoIdList = videoIdList;
            mOnCommentListener = listener;
        }

        @Override
        public Fragment getItem(int position) {
            // Each page is a GVSCommentFragment for one video id, which reports reply and reset
            // requests back through the listener.
            return GVSCommentFragment.newInstance(videoIdList.get(position), mOnCommentListener);
        }

        @Override
        public int getCount() {
            return videoIdList.size();
        }

    }

    public void onEventMainThread(GVSUserEvent event) {
        GVSLogger.v(TAG, "onEvent: " + event);
        // Only STORED events are handled, so the favorite check is re-read from the video after
        // sign-in or sign-out.
        if (event.getEventStatus() != GVSEventStatus.STORED) return;

        switch (event.getEventType()) {
            case SIGNIN:
            case SIGNOUT:
                miFavorite.setChecked(mVideo.isFavorite());
                break;

            default:
                break;
        }
    }

    public void onEventMainThread(GVSVideoEvent event) {
        GVSLogger.v(TAG, "onEvent: " + event);
        if (event.getEventStatus() != GVSEventStatus.STORED) return;
        // Events for other videos are ignored, which matters after a swipe leaves earlier requests
        // in flight.
        if (mVideo.getVideoId() != event.getObjectId()) return;

        switch (event.getEventType()) {
            case GET_INFO:
                // The first GET_INFO for this video loads the player if initData could not,
                // because the URL was missing before.
                if (!initVideoFinished) {
                    setVideo();
                    initVideoFinished = true;
                }
                break;

            case FAVORITES:
            case UNFAVORITES:
                miFavorite.setChecked(mVideo.isFavorite());
                break;

            default:
                break;
        }
    }

    public void onEventMainThread(GVSCommentEvent event) {
        GVSLogger.v(TAG, "onEvent: " + event);
        if (event.getEventStatus() != GVSEventStatus.STORED) return;
        // The page id ties the event to a comment published from this page.
        if (getPageId() != event.getPageId()) return;

        switch (event.getEventType()) {
            case PUBLISH:
                // Adds the new comment to the visible list, then clears the draft and closes the
                // editor.
                getCurrentPage().onComment(event.getComment());
                reset();
                break;

            default:
                break;
        }
    }

    public void onEventMainThread(GVSOtherEvent event) {
        GVSLogger.v(TAG, "onEvent: " + event);

        // These events carry no status check. Each case filters for itself.
        switch (event.getEventType()) {
            case EXIT_FULL_SCREEN:
                // Coming back from the separate player screen, the rotation state is re-read and
                // playback resumes at the returned position. The comment flag is picked up by the
                // next onShow.
                isLandscape = GVSUtils.isLandscape(getActivity());
                if (!vpPlayer.isSuspend()) {
                    vpPlayer.changePlayerState(GVSPlayerState.LOADING);
                }
                vpPlayer.seekTo(event.getBundle().getInt("video_play_position"));
                toComment = event.getBundle().getBoolean("video_play_comment");
                break;

            case VIDEO_PLAY:
                // Another player started, so this one stops and hides its video view unless the
                // hash it carries is this player's own.
                if (vpPlayer.hashCode() != event.getBundle().getInt(VideoView.class.getSimpleName())) {
                    vpPlayer.stopPlayback();
                    vpPlayer.hindVideoView();
                }
                break;

            case IMAGE_PICK:
                // Images picked for another page are ignored.
                if (event.getBundle().getInt("page_id") != getPageId()) return;

                btDeleteImage.setVisibility(View.VISIBLE);
                showImagePicker();
                // The picked Uri is turned into a file path, and that path is what publishComment
                // sends.
                imageUri = GVSFileUtils.getPath(getActivity(),
                        (Uri) event.getBundle().getParcelable(GVSOtherEvent.GVSOtherEventType.IMAGE_PICK.toString()));
                GVSImageHelper.displayLocalImage(imageUri, ivImage);
                break;

            case CONNECTIVITY_CHANGE:
                // On a connection change the auto-play setting is checked again. When it is off, a
                // playing video is paused with a notice.
                if (isTopFragment() && vpPlayer != null) {
                    if (GVSVideoHelper.autoPlayInVideoMain()) {
                        vpPlayer.start();
                    } else {
                        if (vpPlayer.isPlaying()) {
                            GVSCroutonHelper.makeText(GVSCroutonType.INFO, R.string.toast_no_wifi_pause_play);
                        }
                        vpPlayer.pause();
                    }
                }
                break;

            case DIALOG_SHOW:
                // A dialog on top pauses playback, and DIALOG_DISMISS resumes it under the same
                // conditions onShow uses.
                if (isTopFragment() && vpPlayer != null) {
                    vpPlayer.pause();
                }
                break;

            case DIALOG_DISMISS:
                if (isTopFragment() && vpPlayer != null
                        && vpPlayer.isVideoViewShown()
                        && !vpPlayer.isLoading()) {
                    vpPlayer.start();
                }
                break;

            default:
                break;
        }
    }

    public void onEventMainThread(GVSHttpFailedEvent event) {
        GVSLogger.v(TAG, "onEvent: " + event);
        if (event.getEventStatus() != GVSEventStatus.STORED) return;
        if (mVideo.getVideoId() != event.getObjectId()) return;

        switch (event.getEventType()) {
            case VIDEO_GET_COMMENTS:
                // A failed comment fetch only refreshes the pager adapter. The other failures show
                // a toast.
                mAdapter.notifyDataSetChanged();
                break;
            case VIDEO_COMMENT:
                GVSToastHelper.makeText(R.string.toast_comment_failed);
                break;
            case VIDEO_FAVORITES:
                GVSToastHelper.makeText(R.string.toast_favorite_video_failed);
                break;
            case VIDEO_UNFAVORITES:
                GVSToastHelper.makeText(R.string.toast_unfavorite_video_failed);
                break;
            default:
                break;
        }
    }
}
