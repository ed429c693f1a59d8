/*
 * Builds the profile header shown above a user's page in one of two layouts: the signed-in user's
 * own header with edit, publish, message and collect buttons, or another user's header with a
 * follow toggle. A caller constructs it, optionally calls isInMineTab, then passes a user to
 * initData, which keeps it in mUser and fills the shared widgets. Clicks either post page events
 * on the app event bus or flip the follow state at once and send the request. The
 * onEventMainThread handlers react to stored user, video and failed-request events by redrawing
 * from mUser, and on sign-in or sign-out may clear the view and inflate the other layout.
 */
package com.netease.gvs.view;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.netease.gvs.R;
import com.netease.gvs.activity.GVSBaseActivity;
import com.netease.gvs.app.GVSApplication;
import com.netease.gvs.app.GVSEventBusManager;
import com.netease.gvs.entity.GVSUser;
import com.netease.gvs.event.GVSEvent;
import com.netease.gvs.event.GVSHttpFailedEvent;
import com.netease.gvs.event.GVSPageEvent;
import com.netease.gvs.event.GVSUserEvent;
import com.netease.gvs.event.GVSVideoEvent;
import com.netease.gvs.http.GVSFeedHttp;
import com.netease.gvs.http.GVSUserHttp;
import com.netease.gvs.util.GVSCroutonHelper;
import com.netease.gvs.util.GVSImageHelper;
import com.netease.gvs.util.GVSLogger;
import com.netease.gvs.util.GVSToastHelper;
import com.netease.gvs.util.GVSVideoHelper;
import com.netease.gvs.util.GVSVideoUploader;

public class GVSUserHeaderView extends GVSEventBusView implements View.OnClickListener {

    private final static String TAG = GVSUserHeaderView.class.getSimpleName();

    private Context mContext;
    private Fragment mFragment;

    /**
     * True when the header sits in the signed-in user's own tab; sign-in then refills it from the
     * application's user, and sign-out leaves the layout alone.
     */
    private boolean inMineTab;

    private GVSUser mUser;
    /**
     * Picks the layout in initView; when true the follow widgets are not looked up, so every
     * follow-widget access is guarded by !isMe.
     */
    private boolean isMe;

    private GVSCircleImageView civAvatar;
    private TextView tvName;
    private TextView tvDescription;

    private LinearLayout btFollow;
    private TextView tvFollow;

    /**
     * Looked up only by the own-user layout, so setHasNewNotification checks it for null.
     */
    private TextView tvMessageCount;

    /**
     * The only constructor that sets mFragment, which the publish-video click needs to reach the
     * hosting activity.
     */
    public GVSUserHeaderView(Context context, Fragment fragment, boolean isMe) {
        super(context);
        mContext = context;
        mFragment = fragment;
        initView(isMe);
    }

    /**
     * Inflation from XML starts with the other-user layout and leaves mFragment null.
     */
    public GVSUserHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;

        initView(false);
    }

    public void isInMineTab(boolean inMineTab) {
        this.inMineTab = inMineTab;
    }

    /**
     * Inflates the chosen layout into this view and wires its click listeners; callers that switch
     * layout call removeAllViews first, because inflating into this adds children and would stack
     * both headers. Avatar, name and description are found after either branch since both layouts
     * supply those ids.
     */
    public void initView(boolean isMe) {

        this.isMe = isMe;
        if (isMe) {
            LayoutInflater.from(mContext).inflate(R.layout.view_mine_header, this);

            findViewById(R.id.bt_edit_profile).setOnClickListener(this);
            findViewById(R.id.bt_publish_video).setOnClickListener(this);
            findViewById(R.id.bt_message).setOnClickListener(this);
            findViewById(R.id.bt_collect).setOnClickListener(this);

            tvMessageCount = (TextView) findViewById(R.id.tv_message_count);
        } else {
            LayoutInflater.from(mContext).inflate(R.layout.view_user_header, this);

            btFollow = (LinearLayout) findViewById(R.id.bt_follow);
            tvFollow = (TextView) findViewById(R.id.tv_follow);

            btFollow.setOnClickListener(this);
        }

        civAvatar = (GVSCircleImageView) findViewById(R.id.civ_avatar);

        tvName = (TextView) findViewById(R.id.tv_name);
        tvDescription = (TextView) findViewById(R.id.tv_description);
    }

    /**
     * A null user is ignored and the previous one kept. Name, avatar and description are written
     * only for a positive user id, while follow state is applied for any non-null user. Example: a
     * followed user shows the button selected with R.string.followed; an unfollowed one shows it
     * unselected with R.string.following.
     */
    public void initData(GVSUser user) {
        if (user != null) {
            mUser = user;

            if (mUser.getUserId() > 0) {
                GVSImageHelper.displayAvatar(user.getAvatarUrl(), civAvatar);

                tvName.setText(user.getUserName());
                tvDescription.setText(user.getDescription());
            }

            if (!isMe) {
                btFollow.setSelected(mUser.isFollowing());
                tvFollow.setText(mUser.isFollowing() ? R.string.followed : R.string.following);
            }
        }
    }

    public void setHasNewNotification(boolean hasNewNotification) {
        if (tvMessageCount != null) {
            tvMessageCount.setVisibility(hasNewNotification ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.bt_edit_profile: {
                GVSEventBusManager.getEventBus().post(new GVSPageEvent(GVSPageEvent.GVSPageEventType.PAGE_EDIT_PROFILE));
                break;
            }

            case R.id.bt_publish_video: {
                // Picking a video needs GVSVideoHelper.autoUpload() to be true and room in the
                // uploader's task list; otherwise a toast gives the upload-limit message or an
                // info crouton gives R.string.toast_video_upload_not_wifi.
                if (GVSVideoHelper.autoUpload()) {
                    // The cast assumes the fragment's activity is a GVSBaseActivity, and mFragment
                    // must have come from the three-argument constructor.
                    if (!GVSVideoUploader.getInstance().isTaskListFull()) {
                        ((GVSBaseActivity) mFragment.getActivity()).requestImage(mFragment,
                                GVSBaseActivity.GVSImagePickupType.GALLERY_VIDEO, GVSBaseActivity.GVSImageEditType.NONE);
                    } else {
                        GVSToastHelper.makeText(R.string.toast_video_upload_limit);
                    }
                } else {
                    GVSCroutonHelper.makeText(GVSCroutonHelper.GVSCroutonType.INFO, R.string.toast_video_upload_not_wifi);
                }
                break;
            }

            // Opening notifications clears the badge and resets GVSFeedHttp before the page event
            // is posted.
            case R.id.bt_message: {
                setHasNewNotification(false);
                GVSFeedHttp.getInstance().reset();
                GVSEventBusManager.getEventBus().post(new GVSPageEvent(GVSPageEvent.GVSPageEventType.PAGE_NOTIFICATION));
                break;
            }

            case R.id.bt_collect: {
                GVSEventBusManager.getEventBus().post(new GVSPageEvent(GVSPageEvent.GVSPageEventType.PAGE_COLLECT));
                break;
            }

            // Optimistic toggle: once checkSignIn passes, the button and label flip at once, then
            // follow or unFollow is sent for mUser. Example: an unselected button becomes selected
            // with R.string.followed and follow(mUser) runs; if that request fails, the
            // USER_FOLLOW failure handler resets the button from mUser.isFollowing().
            case R.id.bt_follow: {
                if (GVSApplication.getInstance().checkSignIn(true)) {
                    if (btFollow.isSelected()) {
                        btFollow.setSelected(false);
                        tvFollow.setText(R.string.following);
                        GVSUserHttp.getInstance().unFollow(mUser);
                    } else {
                        btFollow.setSelected(true);
                        tvFollow.setText(R.string.followed);
                        GVSUserHttp.getInstance().follow(mUser);
                    }
                }

                break;
            }

            default: {
                break;
            }
        }
    }

    /**
     * Acts only on STORED events. The first switch handles sign-in and sign-out, which can swap
     * layouts; the second runs only when the event's object id equals this header's user id.
     */
    public void onEventMainThread(GVSUserEvent event) {
        GVSLogger.v(TAG, "onEvent: " + event);
        if (event.getEventStatus() == GVSEvent.GVSEventStatus.STORED) {
            switch (event.getEventType()) {
                // Outside the own tab, signing in as the user being viewed swaps to the own-user
                // layout before mUser is redrawn.
                case SIGNIN: {
                    if (inMineTab) {
                        initData(GVSApplication.getInstance().getUser_2());
                    } else {
                        if (GVSApplication.isSignIned() && mUser.getUserId() == GVSApplication.getInstance().getUser_2().getUserId()) {
                            removeAllViews();
                            initView(true);
                        }

                        initData(mUser);
                    }
                    break;
                }

                // Turns an own-user header outside the own tab back into the other-user layout, so
                // the follow toggle returns after sign-out.
                case SIGNOUT: {
                    if (!inMineTab && isMe) {
                        removeAllViews();
                        initView(false);
                        initData(mUser);
                    }
                    break;
                }

                default:
                    break;
            }

            if (mUser.getUserId() == event.getObjectId()) {
                switch (event.getEventType()) {
                    case FIND: {
                        initData(mUser);
                        break;
                    }

                    // An update to the signed-in user's own record turns an other-user header into
                    // the own-user layout before refilling.
                    case UPDATE: {
                        if (mUser.getUserId() == GVSApplication.getInstance().getUser_2().getUserId() && !isMe) {
                            removeAllViews();
                            initView(true);
                        }

                        initData(mUser);
                        break;
                    }

                    // Both follow outcomes redraw the toggle from mUser.isFollowing(), so the
                    // stored state, not the optimistic flip, decides what is shown.
                    case FOLLOW: {
                        if (!isMe) {
                            btFollow.setSelected(mUser.isFollowing());
                            tvFollow.setText(mUser.isFollowing() ? R.string.followed : R.string.following);
                        }
                        break;
                    }

                    case UNFOLLOW: {
                        if (!isMe) {
                            btFollow.setSelected(mUser.isFollowing());
                            tvFollow.setText(mUser.isFollowing() ? R.string.followed : R.string.following);
                        }
                        break;
                    }

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Redraws when info arrives for a video published by this header's user; the null checks skip
     * events lacking a video or publisher.
     */
    public void onEventMainThread(GVSVideoEvent event) {
        GVSLogger.v(TAG, "onEvent: " + event);
        if (event.getEventStatus() == GVSEvent.GVSEventStatus.STORED && mUser != null
                && event.getVideo() != null && event.getVideo().getPublisher() != null
                && mUser.getUserId() == event.getVideo().getPublisher().getUserId()) {

            switch (event.getEventType()) {
                case GET_INFO: {
                    initData(mUser);
                    break;
                }

                default:
                    break;
            }
        }
    }

    /**
     * A failed follow or unfollow for this user resets the toggle from mUser.isFollowing(),
     * undoing the flip made in onClick.
     */
    public void onEventMainThread(GVSHttpFailedEvent event) {
        GVSLogger.v(TAG, "onEvent: " + event);
        if (event.getEventStatus() == GVSEvent.GVSEventStatus.STORED && mUser.getUserId() == event.getObjectId()) {
            switch (event.getEventType()) {
                case USER_FOLLOW: {
                    if (!isMe) {
                        btFollow.setSelected(mUser.isFollowing());
                        tvFollow.setText(mUser.isFollowing() ? R.string.followed : R.string.following);
                    }
                    break;
                }

                case USER_UNFOLLOW: {
                    if (!isMe) {
                        btFollow.setSelected(mUser.isFollowing());
                        tvFollow.setText(mUser.isFollowing() ? R.string.followed : R.string.following);
                    }
                    break;
                }

                default:
                    break;
            }
        }
    }

}
