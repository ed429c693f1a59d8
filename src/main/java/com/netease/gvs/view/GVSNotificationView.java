/*
 * A notification row that inflates one of three layouts (commented, followed or liked) for a
 * notification's type, fills it from a GVSNotification, and turns taps into page events on the app
 * event bus. The constructor stores a placeholder notification of the requested type and inflates
 * the matching layout. initData swaps in real data and re-inflates only when the incoming type
 * differs from the stored one. onClick reads the stored notification's type, user or video to
 * choose which page event to post, so the stored notification and the inflated layout must stay in
 * step.
 */
package com.netease.gvs.view;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.netease.gvs.R;
import com.netease.gvs.app.GVSEventBusManager;
import com.netease.gvs.entity.GVSNotification;
import com.netease.gvs.entity.GVSNotification.GVSNotificationType;
import com.netease.gvs.entity.GVSUser;
import com.netease.gvs.entity.GVSVideo;
import com.netease.gvs.event.GVSPageEvent;
import com.netease.gvs.event.GVSPageEvent.GVSPageEventType;
import com.netease.gvs.http.GVSAppHttp;
import com.netease.gvs.util.GVSImageHelper;
import com.netease.gvs.util.GVSLogger;
import com.netease.gvs.util.GVSTimeHelper;

import java.util.ArrayList;

public class GVSNotificationView extends FrameLayout implements View.OnClickListener {

    private static final String TAG = GVSNotificationView.class.getSimpleName();

    private GVSCircleImageView ivAvatar;
    private ImageView ivVideo;
    private TextView tvName, tvTitle, tvTime, tvComment;

    /**
     * The notification currently shown; its type records which layout is inflated, and it is
     * compared in initData and read in onClick.
     */
    private GVSNotification mNotification;

    public GVSNotificationView(Context context, AttributeSet attrs) {
        // Views created from XML start with the follow layout; initData re-inflates if a
        // notification of another type arrives.
        this(context, attrs, GVSNotificationType.FOLLOWED);
    }

    public GVSNotificationView(Context context, GVSNotificationType notificationType) {
        this(context, null, notificationType);
    }

    public GVSNotificationView(Context context, AttributeSet attrs, GVSNotificationType notificationType) {
        super(context, attrs);
        // The placeholder carries only the type, so the first initData call can tell whether the
        // inflated layout already fits.
        mNotification = new GVSNotification(notificationType);
        initView(context, notificationType);
    }

    /**
     * 初始化界面
     */
    private void initView(Context context, GVSNotificationType notificationType) {
        // Only the comment and like layouts look up a video thumbnail and title, and only the
        // comment layout looks up comment text; for the follow layout ivVideo, tvTitle and
        // tvComment keep whatever they held before.
        switch (notificationType) {
            case COMMENTED:
                LayoutInflater.from(context).inflate(R.layout.view_notif_comment, this);
                ivVideo = (ImageView) findViewById(R.id.iv_video);
                tvTitle = (TextView) findViewById(R.id.tv_title);
                tvComment = (TextView) findViewById(R.id.tv_comment);
                // The tappable video area has id rl_video in the comment layout but fl_video in
                // the like layout; onClick handles both ids in one branch.
                findViewById(R.id.rl_video).setOnClickListener(this);
                break;
            case FOLLOWED:
                LayoutInflater.from(context).inflate(R.layout.view_notif_follow, this);
                break;
            case LIKED:
                LayoutInflater.from(context).inflate(R.layout.view_notif_like, this);
                ivVideo = (ImageView) findViewById(R.id.iv_video);
                tvTitle = (TextView) findViewById(R.id.tv_title);
                findViewById(R.id.fl_video).setOnClickListener(this);
                break;
        }
        // These lookups run after the switch for every type, so each of the three layouts must
        // provide iv_avatar, tv_nickName, tv_time and root.
        ivAvatar = (GVSCircleImageView) findViewById(R.id.iv_avatar);
        tvName = (TextView) findViewById(R.id.tv_nickName);
        tvTime = (TextView) findViewById(R.id.tv_time);
        findViewById(R.id.root).setOnClickListener(this);
    }

    /**
     * 初始化数据
     */
    public void initData(GVSNotification notification) {
        // A null notification is ignored and the current content stays on screen.
        if (notification != null) {
            GVSLogger.v(TAG, "initData:" + notification);
            if (mNotification.getNotificationType() != notification.getNotificationType()) {
                // inflate attaches into this FrameLayout, so the old children are removed first;
                // otherwise both layouts would stack on top of each other.
                removeAllViews();
                initView(getContext(), notification.getNotificationType());
            }
            mNotification = notification;
            switch (notification.getNotificationType()) {
                case COMMENTED:
                    // Commented notifications take avatar, name and time from the comment's
                    // publisher and comment time, while followed and liked ones use the
                    // notification's own user and time stamp.
                    GVSImageHelper.displayAvatar(notification.getComment().getPublisher().getAvatarUrl(), ivAvatar);
                    tvName.setText(notification.getComment().getPublisher().getUserName());
                    tvTime.setText(GVSTimeHelper.getFormattedTimeInterval2now(notification.getComment().getCommentTime()));
                    tvComment.setText(notification.getComment().getContent());
                    // The first preview image becomes the thumbnail, so the previews array must
                    // hold at least one element.
                    GVSImageHelper.displayVideoImage(notification.getVideo().getPreviews()[0], ivVideo);
                    tvTitle.setText(notification.getVideo().getTitle());
                    break;
                case FOLLOWED:
                    GVSImageHelper.displayAvatar(notification.getUser().getAvatarUrl(), ivAvatar);
                    tvName.setText(notification.getUser().getUserName());
                    tvTime.setText(GVSTimeHelper.getFormattedTimeInterval2now(notification.getTimeStamp()));
                    break;
                case LIKED:
                    GVSImageHelper.displayAvatar(notification.getUser().getAvatarUrl(), ivAvatar);
                    tvName.setText(notification.getUser().getUserName());
                    tvTime.setText(GVSTimeHelper.getFormattedTimeInterval2now(notification.getTimeStamp()));
                    GVSImageHelper.displayVideoImage(notification.getVideo().getPreviews()[0], ivVideo);
                    tvTitle.setText(notification.getVideo().getTitle());
                    break;
            }
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.root:
                // Tapping the row does something only for followed notifications; commented and
                // liked rows react only to taps on their video area.
                switch (mNotification.getNotificationType()) {
                    case FOLLOWED:
                        Bundle bundle = new Bundle();
                        // The user id is stored under the GVSUser simple class name, which the
                        // PAGE_USER receiver must use as its key.
                        bundle.putInt(GVSUser.class.getSimpleName(), mNotification.getUser().getUserId());
                        GVSEventBusManager.getEventBus().post(new GVSPageEvent(GVSPageEventType.PAGE_USER, bundle));
                        // Besides opening the page, the visit is reported through the HTTP client,
                        // with null passed as its first argument.
                        GVSAppHttp.getInstance().userPageVisit(null, mNotification.getUser());
                        break;
                }
                break;
            case R.id.fl_video:
            case R.id.rl_video:
                switch (mNotification.getNotificationType()) {
                    case COMMENTED:
                    case LIKED:
                        // The video page gets a one-element id list stored under the GVSVideo
                        // simple class name key.
                        ArrayList<Integer> videoIdList = new ArrayList<Integer>();
                        videoIdList.add(mNotification.getVideo().getVideoId());
                        Bundle videoBundle = new Bundle();

                        videoBundle.putIntegerArrayList(GVSVideo.class.getSimpleName(), videoIdList);
                        // The "comment" flag is true only for commented notifications, so the
                        // video page can tell a comment notice from a like.
                        videoBundle.putBoolean("comment", mNotification.getNotificationType() == GVSNotificationType.COMMENTED);
                        GVSEventBusManager.getEventBus().post(new GVSPageEvent(GVSPageEventType.PAGE_VIDEO, videoBundle));
                        break;
                }
                break;
        }
    }
}
