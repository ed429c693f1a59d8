/*
 * Shows one comment row: the constructor inflates the layout and wires clicks, initData binds the
 * publisher's avatar, name, relative time, text and optional image, and onClick handles taps on
 * the image or avatar. initData must run before any tap, because onClick reads the stored comment.
 * Tapping the image opens a full image dialog. Tapping the avatar posts a user-page event carrying
 * the publisher id and reports a user-page visit over HTTP.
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
import com.netease.gvs.data.GVSDataCache;
import com.netease.gvs.dialog.GVSImageDialog;
import com.netease.gvs.entity.GVSComment;
import com.netease.gvs.entity.GVSUser;
import com.netease.gvs.event.GVSPageEvent;
import com.netease.gvs.http.GVSAppHttp;
import com.netease.gvs.util.GVSImageHelper;
import com.netease.gvs.util.GVSLogger;
import com.netease.gvs.util.GVSTimeHelper;

public class GVSCommentView extends FrameLayout implements View.OnClickListener {

    private static final String TAG = GVSCommentView.class.getSimpleName();

    private GVSCircleImageView ivAvatar;
    private TextView tvName;
    private TextView tvTime;
    private TextView tvContent;
    private ImageView ivImage;
    /**
     * Set only by initData and read by onClick for the image, the publisher and the video id.
     */
    private GVSComment mComment;

    public GVSCommentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.view_comment, this);

        ivAvatar = (GVSCircleImageView) findViewById(R.id.iv_avatar);
        tvName = (TextView) findViewById(R.id.tv_name);
        tvTime = (TextView) findViewById(R.id.tv_time);
        tvContent = (TextView) findViewById(R.id.tv_content);
        ivImage = (ImageView) findViewById(R.id.iv_image);

        // Both clickable children share this view as listener; onClick tells them apart by view
        // id.
        ivImage.setOnClickListener(this);
        ivAvatar.setOnClickListener(this);
    }

    public void initData(GVSComment comment, int lordId) {
        mComment = comment;
        GVSLogger.v(TAG, "initData:" + comment.toString());
        GVSImageHelper.displayAvatar(comment.getPublisher().getAvatarUrl(), ivAvatar);
        tvName.setText(comment.getPublisher().getUserName());
        tvTime.setText(GVSTimeHelper.getFormattedTimeInterval2now(comment.getCommentTime()));
        // Null or empty text hides the content view with GONE, so it takes no space in the row.
        if (comment.getFullContent() == null || comment.getFullContent().isEmpty()) {
            tvContent.setVisibility(GONE);
        } else {
            tvContent.setVisibility(VISIBLE);
            tvContent.setText(comment.getFullContent());
        }
        // The text colour depends only on whether the publisher's id equals lordId: with lordId 7
        // and publisher 7 it uses colour A, otherwise G.
        if (comment.getPublisher().getUserId() == lordId) {
            tvContent.setTextColor(getResources().getColor(R.color.A));
        } else {
            tvContent.setTextColor(getResources().getColor(R.color.G));
        }

        // Visibility is set in both branches, so a second initData call with a comment that has no
        // image hides the previous one.
        if (comment.getImage() != null) {
            ivImage.setVisibility(VISIBLE);
            GVSImageHelper.displayOtherImage(comment.getImage(), ivImage);
        } else {
            ivImage.setVisibility(GONE);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_image:
                new GVSImageDialog(getContext(), GVSImageHelper.GVSImageType.COMMENT_IMAGE, mComment.getImage()).show();
                break;
            case R.id.iv_avatar:
                Bundle userBundle = new Bundle();
                // The key is the simple class name of GVSUser, so the receiver must read the id
                // with that same key.
                userBundle.putInt(GVSUser.class.getSimpleName(), mComment.getPublisher().getUserId());
                GVSEventBusManager.getEventBus().post(new GVSPageEvent(GVSPageEvent.GVSPageEventType.PAGE_USER, userBundle));
                // The video is looked up in the data cache by the comment's video id and passed
                // with the publisher.
                GVSAppHttp.getInstance().userPageVisit(GVSDataCache.getInstance().getVideo(mComment.getVideoId()),
                        mComment.getPublisher());
                break;
        }
    }
}
