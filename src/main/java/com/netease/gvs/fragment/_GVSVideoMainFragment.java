/*
 * Shows one video from a list of video IDs: a player on top and, below it, a ViewPager with one
 * comment page per ID, plus a comment input bar that can attach an image. The list, current index,
 * playback position and a flag for opening the input come from the arguments or saved state, and
 * paging to another item swaps mVideo, stops playback and reloads. Network calls answer through
 * the onEventMainThread methods, which start the player once video info arrives, update the
 * favorite item and insert published comments. Turning the device sideways or tapping the player's
 * full-screen control opens GVSVideoPlayActivity at the current position, and the EXIT_FULL_SCREEN
 * event brings that position back.
 */
package com.netease.gvs.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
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
import com.netease.gvs.activity.GVSVideoPlayActivity;
import com.netease.gvs.app.GVSApplication;
import com.netease.gvs.app.GVSHandler;
import com.netease.gvs.data.GVSDataCache;
import com.netease.gvs.dialog.GVSProgressDialog;
import com.netease.gvs.dialog.GVSShareDialog;
import com.netease.gvs.entity.GVSComment;
import com.netease.gvs.entity.GVSVideo;
import com.netease.gvs.event.GVSCommentEvent;
import com.netease.gvs.event.GVSEvent;
import com.netease.gvs.event.GVSHttpFailedEvent;
import com.netease.gvs.event.GVSOtherEvent;
import com.netease.gvs.event.GVSUserEvent;
import com.netease.gvs.event.GVSVideoEvent;
import com.netease.gvs.http.GVSAppHttp;
import com.netease.gvs.http.GVSVideoHttp;
import com.netease.gvs.util.GVSCroutonHelper;
import com.netease.gvs.util.GVSFileUtils;
import com.netease.gvs.util.GVSImageHelper;
import com.netease.gvs.util.GVSLogger;
import com.netease.gvs.util.GVSResourceHelper;
import com.netease.gvs.util.GVSShareHelper;
import com.netease.gvs.util.GVSToastHelper;
import com.netease.gvs.util.GVSUtils;
import com.netease.gvs.util.GVSVideoHelper;
import com.netease.gvs.view.GVSMediaController;
import com.netease.gvs.view.GVSVideoPlayer;

import java.util.ArrayList;
import java.util.List;

public class _GVSVideoMainFragment extends GVSOptionMenuFragment implements View.OnTouchListener,
  GVSCommentFragment.OnCommentListener, View.OnClickListener {

  private static final String TAG = _GVSVideoMainFragment.class.getSimpleName();
  /**
   * Static, so it holds only the container of the most recently created view; initView sets it and
   * onDestroyView clears it to null.
   */
  public static FrameLayout flVideoPlayer;
  private final static String ARG_VIDEO = "video";
  public final static String ARG_ITEM = "item";
  public final static String ARG_POSITION = "position";
  public final static String ARG_COMMENT = "comment";
  /**
   * What value mHandler uses to open the comment input after a short delay in onShow.
   */
  private static final int MESSAGE_ON_COMMENT = -1;
  private GVSVideo mVideo;

  private GestureDetector mGesture = null;
  private View mTouchOnView;
  private EditText etInput;
  private android.view.inputmethod.InputMethodManager inputMethodMgr;
  private LinearLayout llInput, llImagePicker;
  private View llRoot;
  private ViewPager mPager;
  /**
   * Index into mVideoIdList of the video being shown; onPageSelected compares against it to detect
   * a real change.
   */
  private int mCurrentItem;
  private ImageView ivImage;
  private ImageButton btDeleteImage;
  /**
   * File path of the attached image, or null when no image is attached; it is sent with the
   * comment.
   */
  private String imageUri;
  private MenuItem miFavorite;
  /**
   * Comment being replied to; null means a top-level comment, which publishComment sends as reply
   * id 0.
   */
  private GVSComment mReplyComment;
  private OrientationEventListener mOrientationListener;
  /**
   * Hysteresis for the orientation listener: set when the device enters a landscape band, cleared
   * only near portrait, so full screen opens once per turn.
   */
  private boolean isLandscape;

  /**
   * Playback position saved in onPause and used when playback resumes or restarts; reset to 0 when
   * the video changes.
   */
  private int position;
  private GVSVideoPlayer vpPlayer;
  private ArrayList<Integer> mVideoIdList;
  private FragmentStatePagerAdapter mAdapter;
  /**
   * Ensures setVideo runs once per video, either from initData when the URL is already cached or
   * later from the GET_INFO event.
   */
  boolean initVideoFinished;
  /**
   * When true, onShow opens the comment input once and clears the flag.
   */
  boolean toComment;

  /**
   * currentItem indexes videoList, position is the playback position to resume from, and toComment
   * makes the first onShow open the input.
   */
  public static _GVSVideoMainFragment newInstance(ArrayList<Integer> videoList, int currentItem, int position,
    boolean toComment) {
    _GVSVideoMainFragment videoMainFragment = new _GVSVideoMainFragment();

    Bundle args = new Bundle();
    args.putIntegerArrayList(ARG_VIDEO, videoList);
    args.putInt(ARG_ITEM, currentItem);
    args.putInt(ARG_POSITION, position);
    args.putBoolean(ARG_COMMENT, toComment);
    videoMainFragment.setArguments(args);
    return videoMainFragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Saved state takes precedence; arguments are read only when there is no saved state.
    Bundle args = savedInstanceState;
    if (args == null) {
      args = getArguments();
    }

    if (args != null) {
      mVideoIdList = args.getIntegerArrayList(ARG_VIDEO);
      mCurrentItem = args.getInt(ARG_ITEM);
      position = args.getInt(ARG_POSITION);
      toComment = args.getBoolean(ARG_COMMENT, false);
      // The ID at mCurrentItem selects the cached video, so the index must be valid for the list.
      mVideo = GVSDataCache.getInstance().getVideo(mVideoIdList.get(mCurrentItem));
    }

    initVideoFinished = false;
    // Only positive IDs are requested; the getInfo answer returns as a GET_INFO event, which
    // starts the player if initData could not.
    if (mVideo.getVideoId() > 0) {
      GVSVideoHttp.getInstance().getInfo(mVideo, getPageId());
      GVSVideoHttp.getInstance().play(mVideo, 2, getPageId());
      GVSAppHttp.getInstance().videoPageVisit(mVideo);
    }

    // Initial orientation, so the listener knows whether it starts in portrait or landscape.
    isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // ARG_COMMENT is not saved, so after a restore onCreate reads its default false and the input
    // is not reopened.
    outState.putIntegerArrayList(ARG_VIDEO, mVideoIdList);
    outState.putInt(ARG_ITEM, mCurrentItem);
    outState.putInt(ARG_POSITION, position);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_video, container, false);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    mGesture = new GestureDetector(getActivity(), new GestureListener());
    // initView must run before initData, because setVideo uses the player that initView finds.
    initView(getView());
    initData();
    startOrientationEventListener();
  }

  @Override
  public void onShow() {
    super.onShow();
    mListener.hindBottomBar();
    if (toComment) {
      // Opens the input after a 200 ms delay; the flag is cleared so this happens only once.
      mHandler.sendEmptyMessageDelayed(MESSAGE_ON_COMMENT, 200);
      toComment = false;
    }

    // Resumes only when the video view is visible and not loading, then seeks back to the position
    // saved in onPause.
    if (vpPlayer != null && vpPlayer.isVideoViewShown() && !vpPlayer.isLoading()) {
      vpPlayer.start();
      vpPlayer.seekTo(position);
    }
    // ADJUST_RESIZE keeps the input bar above the keyboard while this page is visible; onHide
    // restores ADJUST_PAN.
    getActivity()
      .getWindow()
      .setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
  }

  @Override
  public void onHide() {
    super.onHide();
    mListener.showBottomBar();
    hindSoftInput();
    vpPlayer.pause();
    getActivity()
      .getWindow()
      .setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
  }

  @Override
  public void onPause() {
    super.onPause();
    // Saved so that onShow, the controller's onStart and setVideo resume from here.
    position = vpPlayer.getCurrentPosition();
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // Stops orientation callbacks, which would otherwise keep arriving after the view is gone.
    mOrientationListener.disable();
    flVideoPlayer = null;
  }

  @Override
  public void onPrepareOptionsMenu(Menu menu) {
    super.onPrepareOptionsMenu(menu);
    getActivity().getMenuInflater().inflate(R.menu.video, menu);
    // Refreshed every time the menu is prepared, because setFavoriteMenuItemChecked and the event
    // handlers write to it; supportInvalidateOptionsMenu in onVideoChanged triggers this again.
    miFavorite = menu.findItem(R.id.menu_favorite);
  }

  private class GestureListener extends GestureDetector.SimpleOnGestureListener {

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
      // A single tap on the root, the comment list or the info area dismisses the input and clears
      // the draft, but only while the input has focus.
      switch (mTouchOnView.getId()) {
        case R.id.root:
        case R.id.xlv_comment:
        case R.id.vif_info:
          if (inputMethodShown()) {
            reset();
          }
          break;
      }
      return super.onSingleTapUp(e);
    }
  };

  private void startOrientationEventListener() {
    mOrientationListener = new OrientationEventListener(getActivity()) {

      @Override
      public void onOrientationChanged(int orientation) {
        // Ignored while this fragment is not showing, so a hidden page never opens full screen.
        if (!isShowing()) { return; }

        if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN) {
          return;
        }

        // turning the device sideways opens the full-screen player
        if (!isLandscape) {
          // Bands of 15 degrees on either side of 90 and of 270 count as landscape; for example,
          // 80 opens full screen and 110 does nothing.
          if ((orientation >= 75 && orientation <= 105) || (orientation >= 255 && orientation <= 285)) {
            isLandscape = true;
            changeFullScreen();
          }
        } else {
          // Only within 15 degrees of upright (for example 10 or 350) is portrait restored, which
          // re-arms the landscape trigger.
          if (orientation <= 15 || orientation >= 345) {
            isLandscape = false;
          }
        }
      }
    };
    mOrientationListener.enable();
  }

  private void setFavoriteMenuItemChecked(boolean checked) {
    miFavorite.setChecked(checked);
    // The icon is switched with the checked state, so both always show the same thing.
    miFavorite.setIcon(checked ? R.drawable.btn_video_collect_press : R.drawable.btn_video_collect_unpress);
  }

  @Override
  protected String getTitle() {
    return mVideo.getTitle();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = true;
    switch (item.getItemId()) {
      case android.R.id.home:
        hindSoftInput();
        handled = super.onOptionsItemSelected(item);
        break;
      case R.id.menu_favorite:
        if (GVSApplication.getInstance().checkSignIn(true)) {
          if (mVideo.getStatus() != GVSVideo.GVSStatus.NORMAL) {
            GVSToastHelper.makeText(R.string.toast_video_unpassed_favorite);
          } else {
            // The item is toggled before the request; a VIDEO_FAVORITES or VIDEO_UNFAVORITES
            // failure event sets it back from mVideo.isFavorite().
            if (miFavorite.isChecked()) {
              setFavoriteMenuItemChecked(false);
              GVSVideoHttp.getInstance().unFavorites(mVideo);
            } else {
              setFavoriteMenuItemChecked(true);
              GVSVideoHttp.getInstance().favorites(mVideo);
            }
          }
        }
        break;
      case R.id.menu_share:
        // Sharing, like favoriting and commenting, is allowed only for videos whose status is
        // NORMAL.
        if (mVideo.getStatus() != GVSVideo.GVSStatus.NORMAL) {
          GVSToastHelper.makeText(R.string.toast_video_unpassed_share);
        } else {
          GVSShareDialog dialog = new GVSShareDialog(getActivity(), mVideo);
          dialog.show();
          dialog.setVideoShareListener(new GVSShareHelper(getActivity(), mVideo));
        }
        break;
      default:
        handled = super.onOptionsItemSelected(item);
        break;
    }
    return handled;
  }

  /**
   * Hides the keyboard and the image picker together, so neither is left open on its own.
   */
  private void hindSoftInput() {
    if (inputMethodMgr != null) {
      inputMethodMgr.hideSoftInputFromWindow(etInput.getWindowToken(), 0);
    }
    hindImagePicker();
  }

  private void showSoftInput() {
    // With the picker open, the input bar first slides down by the picker's height, then the
    // picker is hidden and the keyboard shown 200 ms later; otherwise the keyboard is shown at
    // once.
    if (isImagePickerShown()) {
      final TranslateAnimation anim = new TranslateAnimation(0, 0, 0, llImagePicker.getHeight());
      anim.setDuration(200);
      anim.setAnimationListener(new Animation.AnimationListener() {

        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationRepeat(Animation animation) {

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
      });
      llInput.startAnimation(anim);
    } else if (inputMethodMgr != null) {
      inputMethodMgr.showSoftInput(etInput, 0);
    }
  }

  private boolean isImagePickerShown() {
    return llImagePicker.getVisibility() == View.VISIBLE;
  }

  private void hindImagePicker() {
    llImagePicker.setVisibility(View.GONE);
  }

  private void showImagePicker() {
    // The bar starts offset by the picker's height and slides to 0, and the picker becomes visible
    // 100 ms later, just as that slide starts.
    final TranslateAnimation anim = new TranslateAnimation(0, 0, llImagePicker.getHeight(), 0);
    anim.setDuration(200);

    GVSHandler.getHandler().postDelayed(new Runnable() {

      @Override
      public void run() {
        llImagePicker.setVisibility(View.VISIBLE);
        llInput.startAnimation(anim);
      }
    }, 100);
  }

  private void initView(View view) {
    vpPlayer = (GVSVideoPlayer) view.findViewById(R.id.vp_player);
    // The first preview shows before any video data is loaded.
    vpPlayer.showPreview(mVideo.getPreviews()[0]);
    initVideoPlayer();

    inputMethodMgr = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

    llRoot = view.findViewById(R.id.root);
    flVideoPlayer = (FrameLayout) view.findViewById(R.id.fl_video_player);

    etInput = (EditText) view.findViewById(R.id.et_input);
    llInput = (LinearLayout) view.findViewById(R.id.ll_input);
    etInput.setOnEditorActionListener(mEditorActionListener);
    etInput.setOnTouchListener(this);
    llInput.setOnTouchListener(this);
    view.findViewById(R.id.tv_publish).setOnClickListener(this);
    view.findViewById(R.id.bt_camera).setOnClickListener(this);

    view.findViewById(R.id.v_gallery).setOnClickListener(this);
    view.findViewById(R.id.v_camera).setOnClickListener(this);
    view.findViewById(R.id.bt_camera).setOnClickListener(this);

    llImagePicker = (LinearLayout) view.findViewById(R.id.ll_image_picker);
    ivImage = ((ImageView) view.findViewById(R.id.iv_image));
    btDeleteImage = (ImageButton) view.findViewById(R.id.bt_delete);
    btDeleteImage.setOnClickListener(this);

    mPager = (ViewPager) view.findViewById(R.id.pager);
    mPager.setOnPageChangeListener(onPageChangeListener);
    // The adapter passes this fragment to every comment page as its listener, so the pages call
    // onReset and onReply here.
    mAdapter = new CommentPageAdapter(getChildFragmentManager(), mVideoIdList, this);
    mPager.setAdapter(mAdapter);
    // The index equals mCurrentItem, so the guard in onPageSelected keeps this from reloading the
    // video.
    mPager.setCurrentItem(mCurrentItem);

    ivImage.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

      @Override
      public boolean onPreDraw() {
        if (btDeleteImage.getVisibility() == View.VISIBLE) {
          FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) btDeleteImage.getLayoutParams();
          // Places the delete button so that its center sits on the image's right edge: with a
          // right edge of 200 and a button size of 40, the left margin is 180.
          lp.setMargins(
            ivImage.getRight() - (int) GVSResourceHelper.getDimensionPixelSize(R.dimen.comment_input_image_delete_wh) / 2, 0, 0, 0);
          btDeleteImage.setLayoutParams(lp);
        }
        // Returning true lets drawing go ahead on every frame.
        return true;
      }
    });
  }

  private GVSCommentFragment getCurrentPage() {
    // For a FragmentStatePagerAdapter this returns the page already created for that position, or
    // creates one.
    return (GVSCommentFragment) mAdapter.instantiateItem(mPager, mPager.getCurrentItem());
  }

  /**
   * Stops the old playback and resets position and the init flag before initData, which plays at
   * once if the URL is cached and otherwise waits for GET_INFO; the menu is then rebuilt for the
   * new video.
   */
  private void onVideoChanged(int newItem) {
    mVideo = GVSDataCache.getInstance().getVideo(mVideoIdList.get(newItem));
    if (mVideo.getVideoId() > 0) {
      GVSVideoHttp.getInstance().getInfo(mVideo, getPageId());
      GVSVideoHttp.getInstance().play(mVideo, 2, getPageId());
    }
    vpPlayer.stopPlayback();
    position = 0;
    initVideoFinished = false;
    initData();
    getActivity().supportInvalidateOptionsMenu();
    mCurrentItem = newItem;
  }

  private void initVideoPlayer() {
    vpPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

      @Override
      public void onCompletion(MediaPlayer mp) {
        vpPlayer.changePlayerState(GVSMediaController.GVSPlayerState.END);
      }
    });

    vpPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

      @Override
      public void onPrepared(MediaPlayer mp) {
        GVSLogger.e(TAG, "onPrepared:" + isTopFragment());
        // Only the top fragment starts playback on prepare; otherwise the player is left paused,
        // so a covered page makes no sound.
        if (isTopFragment()) {
          vpPlayer.changePlayerState(GVSMediaController.GVSPlayerState.PLAYING);
          mp.start();
          vpPlayer.hindPreviewDelay();
        } else {
          vpPlayer.changePlayerState(GVSMediaController.GVSPlayerState.PAUSE);
        }
      }
    });

    vpPlayer.setOnMediaControllerListener(new GVSMediaController.OnMediaControllerListener() {

      @Override
      public void onStart() {
        // Playback started from the controller reloads the URI and seeks to the saved position.
        vpPlayer.changePlayerState(GVSMediaController.GVSPlayerState.LOADING);
        vpPlayer.setVideoURI(Uri.parse(mVideo.getUrl()));
        vpPlayer.seekTo(position);
      }

      @Override
      public void onShare() {

      }

      @Override
      public void onFullScreen() {
        changeFullScreen();
      }

      @Override
      public void onExitFullScreen() {

      }

      @Override
      public void onComment() {

      }

      @Override
      public void onBackPress() {

      }
    });
  }

  private void publishComment() {
    GVSProgressDialog.show(getActivity());
    if (GVSApplication.getInstance().checkSignIn(true)) {
      // Sends the text and imageUri with the reply target's ID, or 0; success arrives as a PUBLISH
      // event and failure as a VIDEO_COMMENT failure event.
      GVSVideoHttp.getInstance().comment(mVideo, new GVSComment(etInput.getText().toString(), imageUri), mReplyComment == null ? 0 : mReplyComment.getCommentId(), getPageId());
    }
  }

  private TextView.OnEditorActionListener mEditorActionListener = new TextView.OnEditorActionListener() {

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
      // Only the Enter key-down publishes; returning false leaves the editor's default handling in
      // place.
      if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
        publishComment();
      }
      return false;
    }
  };

  private void initData() {
    // When the cached video has no URL yet, the GET_INFO event does this later.
    if (mVideo.getUrl() != null) {
      setVideo();
      initVideoFinished = true;
    }
  }

  private void setVideo() {
    // Passes this player's hash; the VIDEO_PLAY handler below stops any player whose hash differs
    // from the one in that event.
    GVSVideoHelper.notifyVideoPlay(vpPlayer.hashCode());
    vpPlayer.showPreview(mVideo.getPreviews()[0]);
    // Without auto play only the preview and controller are shown, and the user starts playback
    // through the controller's onStart.
    if (GVSVideoHelper.autoPlay()) {
      vpPlayer.changePlayerState(GVSMediaController.GVSPlayerState.LOADING);
      vpPlayer.setVideoURI(Uri.parse(mVideo.getUrl()));
      vpPlayer.seekTo(position);
    }
    vpPlayer.showController();
  }

  private void changeFullScreen() {
    hindSoftInput();
    vpPlayer.pause();
    Intent intent = new Intent(getActivity(), GVSVideoPlayActivity.class);
    // The extras carry the position and video ID; EXIT_FULL_SCREEN returns the position reached in
    // full screen.
    intent.putExtra("video_play_position", vpPlayer.getCurrentPosition());
    intent.putExtra("video_id", mVideo.getVideoId());
    startActivity(intent);
  }

  /**
   * One comment page per video ID, in list order, each given the same listener.
   */
  public static class CommentPageAdapter extends FragmentStatePagerAdapter {

    private List<Integer> videoIdList;
    private GVSCommentFragment.OnCommentListener mOnCommentListener;

    public CommentPageAdapter(FragmentManager fm, List<Integer> videoIdList, GVSCommentFragment.OnCommentListener listener) {
      super(fm);
      this.videoIdList = videoIdList;
      mOnCommentListener = listener;
    }

    @Override
    public Fragment getItem(int position) {
      return GVSCommentFragment.newInstance(videoIdList.get(position), mOnCommentListener);
    }

    @Override
    public int getCount() {
      return videoIdList.size();
    }
  }

  ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {

    @Override
    public void onPageSelected(int position) {
      // Skips reloading when the pager reports the page that is already current.
      if (position != mCurrentItem) {
        onVideoChanged(position);
      }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }
  };

  /**
   * Clears the draft: text, hint, attached image and reply target are all reset, and the keyboard
   * and picker are hidden.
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
    // Input focus stands for the keyboard being open.
    return etInput.hasFocus();
  }

  @Override
  public boolean onBackPressed() {
    boolean handled;
    // Back with the picker open closes it and discards the draft; otherwise the base class
    // decides.
    if (isImagePickerShown()) {
      hindImagePicker();
      reset();
      handled = true;
    } else {
      handled = super.onBackPressed();
    }
    return handled;
  }

  @Override
  public boolean onTouch(View v, MotionEvent event) {
    boolean handled = true;
    switch (v.getId()) {
      case R.id.et_input:
        // A touch-down on the input is consumed and, after the sign-in check, onComment gives the
        // field focus itself.
        if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
          if (GVSApplication.getInstance().checkSignIn(true)) {
            onComment();
          }
          break;
        }
        // other actions on the input are not consumed
      default:
        handled = false;
        break;
    }
    return handled;
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.bt_camera:
        if (GVSApplication.getInstance().checkSignIn(true)) {
          // The picker opens only if it is closed and the video status is NORMAL, and the keyboard
          // is hidden first.
          if (!isImagePickerShown()) {
            if (mVideo.getStatus() != GVSVideo.GVSStatus.NORMAL) {
              GVSToastHelper.makeText(R.string.toast_video_unpassed_comment);
            } else {
              hindSoftInput();
              showImagePicker();
            }
          }
        }
        break;
      case R.id.bt_delete:
        imageUri = null;
        btDeleteImage.setVisibility(View.GONE);
        ivImage.setImageBitmap(null);
        break;
      case R.id.tv_publish:
        publishComment();
        break;
      case R.id.v_gallery:
        ((GVSBaseActivity) getActivity()).requestImage(this, GVSBaseActivity.GVSImagePickupType.GALLERY, GVSBaseActivity.GVSImageEditType.NONE);
        break;
      case R.id.v_camera:
        ((GVSBaseActivity) getActivity()).requestImage(this, GVSBaseActivity.GVSImagePickupType.CAMERA, GVSBaseActivity.GVSImageEditType.NONE);
        break;
    }
  }

  private void onComment() {
    GVSLogger.e(TAG, "onComment:" + mVideo.getStatus());
    // Videos whose status is not NORMAL get a toast instead of the input.
    if (mVideo.getStatus() != GVSVideo.GVSStatus.NORMAL) {
      GVSToastHelper.makeText(R.string.toast_video_unpassed_comment);
    } else {
      etInput.requestFocus();
      showSoftInput();
    }
  }

  @Override
  public boolean onReset() {
    boolean handled;
    if (inputMethodShown()) {
      reset();
      handled = true;
    } else {
      handled = false;
    }
    return handled;
  }

  @Override
  public void onReply(GVSComment comment) {
    mReplyComment = comment;
    // The hint shows the at sign, the publisher's name and a colon, so the user sees who the reply
    // goes to.
    etInput.setHint(GVSResourceHelper.getString(R.string.at) + comment.getPublisher().getUserName() + GVSResourceHelper.getString(R.string.colon));
    onComment();
  }

  public void onEventMainThread(GVSUserEvent event) {
    GVSLogger.v(TAG, "onEvent: " + event);

    // Only STORED events are handled; after sign-in or sign-out the item's checked state is read
    // again from the video.
    if (event.getEventStatus() != GVSEvent.GVSEventStatus.STORED) { return; }
    switch (event.getEventType()) {
      case SIGNIN:
      case SIGNOUT:
        miFavorite.setChecked(mVideo.isFavorite());
        break;
    }
  }

  public void onEventMainThread(GVSVideoEvent event) {
    GVSLogger.v(TAG, "onEvent: " + event);

    // Only stored events for the video currently shown are handled.
    if (event.getEventStatus() != GVSEvent.GVSEventStatus.STORED || mVideo.getVideoId() != event.getObjectId()) { return; }

    switch (event.getEventType()) {
      case FAVORITES:
      case UNFAVORITES:
        setFavoriteMenuItemChecked(mVideo.isFavorite());
        break;
      case GET_INFO:
        // The first GET_INFO for this video starts the player; later ones are ignored.
        if (!initVideoFinished) {
          setVideo();
          initVideoFinished = true;
        }
        break;
    }
  }

  public void onEventMainThread(GVSCommentEvent event) {
    GVSLogger.v(TAG, "onEvent: " + event);

    // Filtered by page ID so that publishes from other pages are ignored; the new comment is added
    // to the current page and the draft is cleared.
    if (event.getEventStatus() != GVSEvent.GVSEventStatus.STORED || getPageId() != event.getPageId()) { return; }

    switch (event.getEventType()) {
      case PUBLISH:
        getCurrentPage().onComment(event.getComment());
        reset();
        break;
    }
  }

  public void onEventMainThread(GVSOtherEvent event) {
    GVSLogger.v(TAG, "onEvent: " + event);
    switch (event.getEventType()) {
      case EXIT_FULL_SCREEN:
        // Re-reads the real orientation, seeks to the position reached in full screen, and may set
        // toComment so the next onShow opens the input.
        isLandscape = GVSUtils.isLandscape(getActivity());
        if (!vpPlayer.isSuspend()) {
          vpPlayer.changePlayerState(GVSMediaController.GVSPlayerState.LOADING);
        }
        vpPlayer.seekTo(event.getBundle().getInt("video_play_position"));
        toComment = event.getBundle().getBoolean("video_play_comment");
        break;
      case VIDEO_PLAY:
        // Stops this player and hides its video view when the hash in the event is not this
        // player's.
        if (vpPlayer.hashCode() != event.getBundle().getInt(VideoView.class.getSimpleName())) {
          vpPlayer.stopPlayback();
          vpPlayer.hindVideoView();
        }
        break;
      case IMAGE_PICK:
        // Only picks requested by this page are shown: the delete button appears, the picker
        // opens, and the path is resolved and displayed.
        if (event.getBundle().getInt("page_id") == getPageId()) {
          btDeleteImage.setVisibility(View.VISIBLE);
          showImagePicker();
          imageUri = GVSFileUtils.getPath(getActivity(),
            (Uri) event.getBundle().getParcelable(GVSOtherEvent.GVSOtherEventType.IMAGE_PICK.toString()));
          GVSImageHelper.displayLocalImage(imageUri, ivImage);
        }
        break;
      case CONNECTIVITY_CHANGE:
        // When auto play is not allowed under the new connection, playback pauses, and the notice
        // appears only if it was playing.
        if (!GVSVideoHelper.autoPlay()) {
          boolean wasPlaying = vpPlayer.isPlaying();
          vpPlayer.pause();
          if (wasPlaying) {
            GVSCroutonHelper.makeInfoText(getActivity(), R.string.toast_no_wifi_pause_play);
          }
        }
        break;
      case DIALOG_SHOW:
        // Dialogs pause the top fragment's player, and dismissing one resumes it under the same
        // conditions as onShow.
        if (isTopFragment() && vpPlayer != null) {
          vpPlayer.pause();
        }
        break;
      case DIALOG_DISMISS:
        if (isTopFragment() && vpPlayer != null && vpPlayer.isVideoViewShown() && !vpPlayer.isLoading()) {
          vpPlayer.start();
        }
        break;
    }
  }

  public void onEventMainThread(GVSHttpFailedEvent event) {
    GVSLogger.v(TAG, "onEvent: " + event);

    // Failures for other videos, or not yet stored, are ignored; favorite failures set the menu
    // item back from mVideo.isFavorite().
    if (event.getEventStatus() != GVSEvent.GVSEventStatus.STORED || mVideo.getVideoId() != event.getObjectId()) { return; }

    switch (event.getEventType()) {
      case VIDEO_GET_COMMENTS:
        mAdapter.notifyDataSetChanged();
        break;
      case VIDEO_COMMENT:
        GVSToastHelper.makeText(R.string.toast_comment_failed);
        break;
      case VIDEO_FAVORITES:
        setFavoriteMenuItemChecked(mVideo.isFavorite());
        GVSToastHelper.makeText(R.string.toast_favorite_video_failed);
        break;
      case VIDEO_UNFAVORITES:
        setFavoriteMenuItemChecked(mVideo.isFavorite());
        GVSToastHelper.makeText(R.string.toast_unfavorite_video_failed);
        break;
    }
  }

  private Handler mHandler = new Handler() {

    @Override
    public void handleMessage(Message msg) {
      switch (msg.what) {
        case MESSAGE_ON_COMMENT:
          // Sign-in is checked again when the delayed message arrives, so the input opens only for
          // a signed-in user.
          if (GVSApplication.isSignIned()) {
            onComment();
          }
          break;
      }
    }
  };
}
