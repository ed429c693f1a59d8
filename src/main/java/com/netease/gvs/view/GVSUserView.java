/*
 * Shows one user as a row with avatar, name, video count, follower count and a follow button,
 * either in a list layout with a separator or in a layout placed under a video. initUser stores
 * the user, and optionally the video it came from, and fills the widgets. Tapping the row posts a
 * user-page event and reports the visit; tapping follow changes the button and count at once and
 * sends the request. The onEventMainThread handlers redraw from mUser when stored events or failed
 * requests concern this user.
 */
package com.netease.gvs.view;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.netease.gvs.R;
import com.netease.gvs.app.GVSApplication;
import com.netease.gvs.app.GVSEventBusManager;
import com.netease.gvs.entity.GVSUser;
import com.netease.gvs.entity.GVSVideo;
import com.netease.gvs.event.GVSEvent;
import com.netease.gvs.event.GVSHttpFailedEvent;
import com.netease.gvs.event.GVSPageEvent;
import com.netease.gvs.event.GVSUserEvent;
import com.netease.gvs.event.GVSVideoEvent;
import com.netease.gvs.http.GVSAppHttp;
import com.netease.gvs.http.GVSUserHttp;
import com.netease.gvs.util.GVSImageHelper;
import com.netease.gvs.util.GVSLogger;

public class GVSUserView extends GVSEventBusView implements View.OnClickListener {

    private final static String TAG = GVSUserView.class.getSimpleName();

    /**
     * Found only in the list layout and null in the video layout, so each use checks for null.
     */
    private View vSeperator;

    private GVSUser mUser;
    /**
     * Set only by initUser(GVSVideo) and passed with the user to userPageVisit; null when the row
     * was filled from a user alone.
     */
    private GVSVideo mVideo;

    private ImageView ivAvatar;
    private TextView tvName;
    private TextView tvFollowersCount;
    private TextView tvVideoCount;
    private ImageButton btFollow;

    public GVSUserView(Context context, boolean isForVideo) {
        super(context);
        initView(context, isForVideo);
    }

    public GVSUserView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, false);
    }

    /**
     * Both layouts supply the avatar, name, count, follow and root ids looked up after the branch;
     * only the list layout has the separator.
     */
    private void initView(Context context, boolean isForVideo) {
        if (isForVideo) {
            LayoutInflater.from(context).inflate(R.layout.view_user_for_video, this);

        } else {
            LayoutInflater.from(context).inflate(R.layout.view_user, this);

            vSeperator = findViewById(R.id.v_sperator);
        }

        ivAvatar = (ImageView) findViewById(R.id.iv_avatar);

        tvName = (TextView) findViewById(R.id.tv_name);
        tvFollowersCount = (TextView) findViewById(R.id.tv_followers_cnt);
        tvVideoCount = (TextView) findViewById(R.id.tv_video_cnt);

        btFollow = (ImageButton) findViewById(R.id.bt_follow);

        btFollow.setOnClickListener(this);

        findViewById(R.id.root).setOnClickListener(this);
    }

    /**
     * Expects a non-null video; a null publisher leaves the row unchanged because initUser ignores
     * null users.
     */
    public void initUser(GVSVideo video) {
        mVideo = video;
        initUser(video.getPublisher());
    }

    public void initUser(GVSUser user) {
        initUser(user, false);
    }

    /**
     * Null users are ignored. The follow button is hidden on the signed-in user's own row, and
     * isFirstInList hides the separator for the first row of a list.
     */
    public void initUser(GVSUser user, boolean isFirstInList) {
        if (user != null) {
            GVSLogger.v(TAG, "initData:" + user.toString());

            mUser = user;

            GVSImageHelper.displayAvatar(user.getAvatarUrl(), ivAvatar);

            tvName.setText(user.getUserName());
            tvVideoCount.setText(String.valueOf(user.getVideoCount()));
            tvFollowersCount.setText(String.valueOf(user.getFollowerCount()));

            if (user.isMe()) {
                btFollow.setVisibility(GONE);
            } else {
                btFollow.setVisibility(VISIBLE);
                btFollow.setSelected(mUser.isFollowing());
            }

            if (vSeperator != null) {
                if (isFirstInList) {
                    vSeperator.setVisibility(GONE);
                } else {
                    vSeperator.setVisibility(VISIBLE);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            // The bundle key is the GVSUser class's simple name and the value is the user id; the
            // visit is reported after the page event is posted.
            case R.id.root: {
                if (mUser == null) {
                    break;
                }
                Bundle bundle = new Bundle();
                bundle.putInt(GVSUser.class.getSimpleName(), mUser.getUserId());
                GVSEventBusManager.getEventBus().post(new GVSPageEvent(GVSPageEvent.GVSPageEventType.PAGE_USER, bundle));

                GVSAppHttp.getInstance().userPageVisit(mVideo, mUser);
                break;
            }

            // The follower count is changed by parsing the displayed text, so it relies on
            // initUser having written a plain integer there. Example: "12" with the button
            // unselected becomes "13", the button turns selected and follow(mUser) is sent;
            // unfollowing from "13" shows "12".
            case R.id.bt_follow: {
                if (mUser == null) {
                    break;
                }
                if (GVSApplication.getInstance().checkSignIn(true)) {
                    if (btFollow.isSelected()) {
                        tvFollowersCount.setText(String.valueOf(Integer.parseInt(tvFollowersCount.getText().toString()) - 1));
                        btFollow.setSelected(false);
                        GVSUserHttp.getInstance().unFollow(mUser);
                    } else {
                        tvFollowersCount.setText(String.valueOf(Integer.parseInt(tvFollowersCount.getText().toString()) + 1));
                        btFollow.setSelected(true);
                        GVSUserHttp.getInstance().follow(mUser);
                    }
                }

                break;
            }

            default:
                break;
        }
    }

    /**
     * Sign-in and sign-out change who the viewer is, so only the button state is refreshed from
     * mUser for them.
     */
    public void onEventMainThread(GVSUserEvent event) {
        GVSLogger.v(TAG, "onEvent: " + event);
        if (event.getEventStatus() == GVSEvent.GVSEventStatus.STORED && mUser != null) {
            switch (event.getEventType()) {
                case SIGNIN:
                case SIGNOUT: {
                    btFollow.setSelected(mUser.isFollowing());
                    break;
                }

                default:
                    break;
            }
            if (mUser.getUserId() == event.getObjectId()) {
                switch (event.getEventType()) {
                    case FIND: {
                        // Redraws without moving the separator: isFirstInList is recomputed as
                        // true only when the separator exists and is GONE. Example: a first row
                        // with a GONE separator passes true and stays hidden; a row in the video
                        // layout has no separator and passes false.
                        initUser(mUser, vSeperator == null || vSeperator.getVisibility() != GONE ? false : true);
                        break;
                    }

                    case UPDATE: {
                        initUser(mUser, vSeperator == null || vSeperator.getVisibility() != GONE ? false : true);
                        break;
                    }

                    // Follow results show the stored follower count, replacing the optimistic plus
                    // or minus one made in onClick.
                    case FOLLOW: {
                        btFollow.setSelected(mUser.isFollowing());
                        tvFollowersCount.setText(String.valueOf(mUser.getFollowerCount()));
                        break;
                    }

                    case UNFOLLOW: {
                        btFollow.setSelected(mUser.isFollowing());
                        tvFollowersCount.setText(String.valueOf(mUser.getFollowerCount()));
                        break;
                    }

                    default:
                        break;
                }
            }
        }
    }

    public void onEventMainThread(GVSVideoEvent event) {
        GVSLogger.v(TAG, "onEvent: " + event);
        if (event.getEventStatus() == GVSEvent.GVSEventStatus.STORED && mUser != null
                && event.getVideo() != null && event.getVideo().getPublisher() != null
                && mUser.getUserId() == event.getVideo().getPublisher().getUserId()) {

            switch (event.getEventType()) {
                case GET_INFO: {
                    initUser(mUser);
                    break;
                }

                default:
                    break;
            }
        }
    }

    /**
     * A failed follow forces the button unselected and a failed unfollow forces it selected, with
     * the count reset from mUser in both cases.
     */
    public void onEventMainThread(GVSHttpFailedEvent event) {
        GVSLogger.v(TAG, "onEvent: " + event);
        if (event.getEventStatus() == GVSEvent.GVSEventStatus.STORED && mUser != null && mUser.getUserId() == event.getObjectId()) {
            switch (event.getEventType()) {
                case USER_FOLLOW: {
                    btFollow.setSelected(false);
                    tvFollowersCount.setText(String.valueOf(mUser.getFollowerCount()));
                    break;
                }

                case USER_UNFOLLOW: {
                    btFollow.setSelected(true);
                    tvFollowersCount.setText(String.valueOf(mUser.getFollowerCount()));
                    break;
                }

                default:
                    break;
            }
        }
    }


}
