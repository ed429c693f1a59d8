/*
 * Dialog that shares either a video or a campaign page to one of six social platforms through
 * ShareSDK. A button tap shows the progress dialog, stores the platform name and a new ShareParams
 * in fields, and logs video shares to the server. A campaign page is shared at once. A video first
 * asks the server for a share code; the reply arrives as a STORED GVSSystemEvent and leads to
 * onShare(String), which builds the link and text. share then calls the platform, and its
 * callbacks, a timer or the failure event close the progress dialog and this one.
 */
package com.netease.gvs.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;
import cn.sharesdk.yixin.friends.Yixin;
import cn.sharesdk.yixin.moments.YixinMoments;

import com.netease.gvs.R;
import com.netease.gvs.app.GVSConfig;
import com.netease.gvs.app.GVSHandler;
import com.netease.gvs.entity.GVSActivity;
import com.netease.gvs.entity.GVSVideo;
import com.netease.gvs.event.GVSEvent;
import com.netease.gvs.event.GVSHttpFailedEvent;
import com.netease.gvs.event.GVSSystemEvent;
import com.netease.gvs.http.GVSAppHttp;
import com.netease.gvs.http.GVSVideoHttp;
import com.netease.gvs.util.GVSExceptionHandler;
import com.netease.gvs.util.GVSLogger;
import com.netease.gvs.util.GVSResourceHelper;
import com.netease.gvs.util.GVSToastHelper;

import java.util.HashMap;

import org.json.JSONException;

public class GVSShareDialog extends GVSEventBaseDialog implements View.OnClickListener, PlatformActionListener {
    private static final String TAG = GVSShareDialog.class.getSimpleName();

    public enum GVSShareType {
        SINA_WEIBO, WECHAT, WECHAT_MOMENT, QQ, YX, YX_MOMENT,
    }

    private GVSVideo mVideo;
    private GVSActivity mActivity;

    /**
     * Set by the last tapped button and read later by onShare and share, which for videos run only
     * after the server reply.
     */
    private String mPlatformName;
    private Platform.ShareParams mShareParams;
    private Platform platform;

    private GVSVideoShareListener mListener;

    public GVSShareDialog(Context context, GVSVideo video) {
        super(context, R.style.Dialog_NoTitle);
        mVideo = video;
    }

    /**
     * Shares a campaign page instead of a video: the page has its own url, so no share code is
     * asked for.
     */
    public GVSShareDialog(Context context, GVSActivity activity) {
        super(context, R.style.Dialog_NoTitle);
        mActivity = activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_share);
        initView();
    }

    public void setVideoShareListener(GVSVideoShareListener listener) {
        mListener = listener;
    }

    /**
     * Weibo, QQ and cancel are always wired. The WeChat and Yixin buttons are disabled when their
     * client app isn't valid, and then they get no listener.
     */
    private void initView() {
        findViewById(R.id.bt_sina).setOnClickListener(this);

        if (isClientValid(getContext(), Wechat.NAME)) {
            findViewById(R.id.bt_wechat).setOnClickListener(this);
            findViewById(R.id.bt_moments).setOnClickListener(this);
        } else {
            findViewById(R.id.bt_wechat).setEnabled(false);
            findViewById(R.id.bt_moments).setEnabled(false);
        }
        findViewById(R.id.bt_QQ).setOnClickListener(this);
        if (isClientValid(getContext(), Yixin.NAME)) {
            findViewById(R.id.bt_yx).setOnClickListener(this);
            findViewById(R.id.bt_yx_moments).setOnClickListener(this);
        } else {
            findViewById(R.id.bt_yx).setEnabled(false);
            findViewById(R.id.bt_yx_moments).setEnabled(false);
        }
        findViewById(R.id.bt_cancel).setOnClickListener(this);
    }

    public boolean isClientValid(Context context, String platformName) {
        // A null name counts as valid without a platform lookup; the SDK is initialized before any
        // lookup.
        ShareSDK.initSDK(context);
        return platformName == null || ShareSDK.getPlatform(context, platformName).isClientValid();
    }

    @Override
    public void onClick(View v) {
        // The progress dialog opens for every button, so the cancel case has to close it again.
        GVSProgressDialog.show(getContext(), null);
        switch (v.getId()) {
        case R.id.bt_cancel:
            GVSProgressDialog.close();
            dismiss();
            break;
        case R.id.bt_sina:
            mPlatformName = SinaWeibo.NAME;
            mShareParams = new SinaWeibo.ShareParams();
            // Channel ids follow the button: Weibo 1, WeChat 2, Moments 3, QQ 4, Yixin 5, Yixin
            // moments 6.
            logShare(1);
            break;
        case R.id.bt_wechat:
            mPlatformName = Wechat.NAME;
            mShareParams = new Wechat.ShareParams();
            logShare(2);
            break;
        case R.id.bt_moments:
            mPlatformName = WechatMoments.NAME;
            mShareParams = new WechatMoments.ShareParams();
            logShare(3);
            break;
        case R.id.bt_QQ:
            mPlatformName = QQ.NAME;
            mShareParams = new QQ.ShareParams();
            logShare(4);
            break;
        case R.id.bt_yx:
            mPlatformName = Yixin.NAME;
            mShareParams = new Yixin.ShareParams();
            logShare(5);
            break;
        case R.id.bt_yx_moments:
            mPlatformName = YixinMoments.NAME;
            mShareParams = new YixinMoments.ShareParams();
            logShare(6);
            break;
        }
        if (v.getId() != R.id.bt_cancel) {
            // Only the campaign constructor sets mActivity; otherwise the video path waits for the
            // share code event.
            if (mActivity != null) {
                onShare(mActivity);
            } else {
                GVSVideoHttp.getInstance().getShareCode(mVideo);
            }
        }
    }

    /**
     * The server counts the shares of videos; a campaign page's are not sent.
     */
    private void logShare(int channelId) {
        if (mVideo != null) {
            GVSAppHttp.getInstance().videoShare(mVideo, channelId);
        }
    }

    private void onShare(GVSActivity activity) {
        ShareSDK.initSDK(getContext());
        // The page url serves as both the link and the title link.
        mShareParams.setTitle(activity.getTitle());
        mShareParams.setTitleUrl(activity.getUrl());
        mShareParams.setUrl(activity.getUrl());
        mShareParams.setImageUrl(activity.getImageUrl());
        // Weibo gets the page's Weibo text, the others its description.
        mShareParams.setText(mPlatformName.equals(SinaWeibo.NAME) ? activity.getTweet() : activity.getDescription());
        // Weibo and QQ keep the default share type; the other platforms get type 6.
        if (!mPlatformName.equals(SinaWeibo.NAME) && !mPlatformName.equals(QQ.NAME)) {
            mShareParams.setShareType(6);
        }
        share();
    }

    public void onShare(String code) {
        ShareSDK.initSDK(getContext());
        // The link is SHARE_HOST with the code appended, so a code x1 gives SHARE_HOST followed by
        // x1.
        String url = GVSConfig.SHARE_HOST + code;
        GVSLogger.e(TAG, "url=" + url);

        // The fixed prefix is added only to a non-empty title; otherwise this method sets no title
        // for Weibo, WeChat, QQ or the Yixin platforms.
        if (mVideo.getTitle() != null && !TextUtils.isEmpty(mVideo.getTitle())) {
            mShareParams.setTitle("【游视】" + mVideo.getTitle());
        }
        mShareParams.setUrl(url);
        mShareParams.setImageUrl(mVideo.getPreview());

        // Each platform gets the share_text string plus the title. Weibo also appends
        // share_by_weibo and the link, QQ sets the title link, and WeChat Moments puts that text
        // into the title instead of the body.
        if (mPlatformName.equals(SinaWeibo.NAME)) {
            mShareParams.setText(GVSResourceHelper.getString(R.string.share_text) + mVideo.getTitle() + GVSResourceHelper.getString(R.string.share_by_weibo) + url);
            mShareParams.setImageUrl(mVideo.getPreview());
        } else if (mPlatformName.equals(Wechat.NAME)) {
            mShareParams.setText(GVSResourceHelper.getString(R.string.share_text) + mVideo.getTitle());
            mShareParams.setShareType(6);
        } else if (mPlatformName.equals(WechatMoments.NAME)) {
            mShareParams.setTitle(GVSResourceHelper.getString(R.string.share_text) + mVideo.getTitle());
            mShareParams.setShareType(6);
        } else if (mPlatformName.equals(QQ.NAME)) {
            mShareParams.setText(GVSResourceHelper.getString(R.string.share_text) + mVideo.getTitle());
            mShareParams.setTitleUrl(url);
        } else if (mPlatformName.equals(Yixin.NAME)) {
            mShareParams.setText(GVSResourceHelper.getString(R.string.share_text) + mVideo.getTitle());
            mShareParams.setShareType(6);
        } else if (mPlatformName.equals(YixinMoments.NAME)) {
            mShareParams.setText(GVSResourceHelper.getString(R.string.share_text) + mVideo.getTitle());
            mShareParams.setShareType(6);
        }

        share();
    }

    /**
     * Hands mShareParams to the platform mPlatformName names.
     */
    private void share() {
        platform = ShareSDK.getPlatform(getContext(), mPlatformName);
        platform.setPlatformActionListener(this);
        // Without a valid client, the stored account is removed before sharing.
        if (!platform.isClientValid()) {
            platform.removeAccount(true);
        }
        platform.share(mShareParams);

        // With a valid client, both dialogs close on a 2000 ms timer whatever the platform
        // reports. Without one, onComplete closes them and shows the success message.
        if (platform.isClientValid()) {
            GVSHandler.getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    GVSProgressDialog.close();
                    GVSShareDialog.this.dismiss();
                }
            }, 2000);
        }
    }

    @Override
    public void onComplete(Platform platform, int action, HashMap<String, Object> result) {
        GVSLogger.d(TAG, "share onComplete: " + result.size());
        for (String key : result.keySet()) {
            GVSLogger.e(TAG, key + "=" + result.get(key).toString());
        }
        // A valid client is left to the 2000 ms timer in share, so this only acts when there is
        // none.
        if (!platform.isClientValid()) {
            GVSToastHelper.makeText(R.string.toast_share_succeed);
            this.dismiss();
            GVSProgressDialog.close();
        }
    }

    @Override
    public void onError(Platform platform, int action, Throwable throwable) {
        GVSLogger.d(TAG, "share onError");
        // Errors close both dialogs with a failure message, whether or not the client is valid.
        GVSExceptionHandler.handleException(throwable);
        GVSToastHelper.makeText(R.string.toast_share_failed);
        this.dismiss();
        GVSProgressDialog.close();
    }

    @Override
    public void onCancel(Platform platform, int action) {
        GVSLogger.d(TAG, "share onCancel");
        this.dismiss();
        GVSProgressDialog.close();
    }

    public void onEventMainThread(GVSSystemEvent event) {
        GVSLogger.v(TAG, "onEvent: " + event);
        // Only the STORED status of the share code reply continues the video share; the code is
        // read from its "code" field.
        if (event.getEventStatus() != GVSEvent.GVSEventStatus.STORED) {
            return;
        }
        switch (event.getEventType()) {
        case VIDEO_GET_SHARE_CODE:
            try {
                onShare(event.getJsonObject().getString("code"));
            } catch (JSONException e) {
                GVSExceptionHandler.handleException(e);
            }
            break;
        }
    }

    public void onEventMainThread(GVSHttpFailedEvent event) {
        GVSLogger.v(TAG, "onEvent: " + event);
        if (event.getEventStatus() != GVSEvent.GVSEventStatus.STORED) {
            return;
        }
        switch (event.getEventType()) {
        // A failed code request closes the progress dialog but keeps this one open, so another
        // platform can still be tapped.
        case VIDEO_GET_SHARE_CODE:
            GVSToastHelper.makeText(R.string.toast_share_failed);
            GVSProgressDialog.close();
            break;
        }
    }

    public interface GVSVideoShareListener {
        public void onShare(Dialog dlg, GVSShareType type);
    }
}
