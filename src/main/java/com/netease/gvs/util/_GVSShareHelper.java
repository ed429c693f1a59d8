/*
 * Shares a video to a social platform through ShareSDK and reports each share to the app server.
 * The share dialog calls onShare with a type. That maps to a platform and fills ShareParams with a
 * title, a link built from the video id, the preview image and per-platform text, and then starts
 * the share, with this object receiving the platform's completion, error or cancel callback. A
 * progress dialog opens at the start and closes on any callback or after a two-second timer,
 * whichever comes first. isClientValid lets callers check a platform's client before offering it.
 */
package com.netease.gvs.util;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.Platform.ShareParams;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;
import cn.sharesdk.yixin.friends.Yixin;
import cn.sharesdk.yixin.moments.YixinMoments;

import com.netease.gvs.R;
import com.netease.gvs.app.GVSHandler;
import com.netease.gvs.dialog.GVSProgressDialog;
import com.netease.gvs.dialog.GVSShareDialog.GVSShareType;
import com.netease.gvs.dialog.GVSShareDialog.GVSVideoShareListener;
import com.netease.gvs.entity.GVSVideo;
import com.netease.gvs.http.GVSAppHttp;

import java.util.HashMap;

public class _GVSShareHelper implements GVSVideoShareListener, PlatformActionListener
{
    private static final String TAG = _GVSShareHelper.class.getSimpleName();
    private Context context;
    private GVSVideo mVideo;
    private ShareParams mShareParams;

    public _GVSShareHelper(Context context, GVSVideo video)
    {
        this.context = context;
        this.mVideo = video;
    }

    /**
     * The server report is sent right after the share starts, before its outcome is known, with
     * codes 1 to 6 in the order of the cases; any other type does nothing.
     */
    @Override
    public void onShare(Dialog dialog, GVSShareType type)
    {
        switch (type)
        {
            case SINA_WEIBO:
                onShare(SinaWeibo.NAME, new SinaWeibo.ShareParams());
                GVSAppHttp.getInstance().videoShare(mVideo, 1);
                break;
            case WECHAT:
                onShare(Wechat.NAME, new Wechat.ShareParams());
                GVSAppHttp.getInstance().videoShare(mVideo, 2);
                break;
            case WECHAT_MOMENT:
                onShare(WechatMoments.NAME, new WechatMoments.ShareParams());
                GVSAppHttp.getInstance().videoShare(mVideo, 3);
                break;
            case QQ:
                onShare(QQ.NAME, new QQ.ShareParams());
                GVSAppHttp.getInstance().videoShare(mVideo, 4);
                break;
            case YX:
                onShare(Yixin.NAME, new Yixin.ShareParams());
                GVSAppHttp.getInstance().videoShare(mVideo, 5);
                break;
            case YX_MOMENT:
                onShare(YixinMoments.NAME, new YixinMoments.ShareParams());
                GVSAppHttp.getInstance().videoShare(mVideo, 6);
                break;
            default:
                break;
        }
    }

    /**
     * The link is the video_site string followed by the video id. The default title is set only
     * for a non-empty title, and WechatMoments replaces it. Each branch sets the text or title;
     * only Sina Weibo also puts the link in its text, and QQ also gets it as the title URL.
     */
    public void onShare(String platformName, ShareParams shareParams)
    {
        GVSProgressDialog.show(context, null);
        mShareParams = shareParams;
        ShareSDK.initSDK(context);

        String url = GVSResourceHelper.getString(R.string.video_site) + mVideo.getVideoId();
        if(mVideo.getTitle() != null &&  !TextUtils.isEmpty(mVideo.getTitle()))
            shareParams.setTitle("【游视】" + mVideo.getTitle());//设置默认标题，各个平台可覆盖
        shareParams.setUrl(url);
        shareParams.setImageUrl(mVideo.getPreview());


        if (platformName.equals(SinaWeibo.NAME))
        {
            shareParams.setText(GVSResourceHelper.getString(R.string.share_text) + mVideo.getTitle() + GVSResourceHelper.getString(R.string.share_by_weibo)+ url);
            shareParams.setImageUrl(mVideo.getPreview());
        }
        else if (platformName.equals(Wechat.NAME))
        {
            shareParams.setText(GVSResourceHelper.getString(R.string.share_text)+mVideo.getTitle());
            shareParams.setShareType(6);
        }
        else if(platformName.equals(WechatMoments.NAME))
        {
            shareParams.setTitle(GVSResourceHelper.getString(R.string.share_text) + mVideo.getTitle());
            shareParams.setShareType(6);
        }
        else if(platformName.equals(QQ.NAME))
        {
            shareParams.setText(GVSResourceHelper.getString(R.string.share_text) + mVideo.getTitle());
            shareParams.setTitleUrl(url);
        }
        else if(platformName.equals(Yixin.NAME))
        {
            shareParams.setText(GVSResourceHelper.getString(R.string.share_text) + mVideo.getTitle());
            shareParams.setShareType(6);
        }
        else if(platformName.equals(YixinMoments.NAME))
        {
            shareParams.setText(GVSResourceHelper.getString(R.string.share_text) + mVideo.getTitle());
            shareParams.setShareType(6);
        }
        Platform platform = ShareSDK.getPlatform(context, platformName);
        platform.setPlatformActionListener(this);
        // When the platform's client is not valid, its stored account is removed before sharing.
        if(!platform.isClientValid())
        {
            platform.removeAccount(true);
        }
        platform.share(shareParams);


        GVSHandler.getHandler().postDelayed(new Runnable() //如果2s内没有得到onComplete等回调，隐藏ProgressDialog
        {
            @Override
            public void run()
            {
                GVSProgressDialog.close();
            }
        }, 2000);
    }

    /**
     * Sets up the SDK before reading a platform. QQ and any type without a case leave the name
     * null and return true without a check.
     */
    public static boolean isClientValid(Context context, GVSShareType type)
    {
        ShareSDK.initSDK(context);
        String platformName = null;
        switch (type)
        {
            case SINA_WEIBO:
                platformName = SinaWeibo.NAME;
                break;
            case WECHAT:
                platformName = Wechat.NAME;
                break;
            case WECHAT_MOMENT:
                platformName = WechatMoments.NAME;
                break;
            case YX:
                platformName = Yixin.NAME;
                break;
            case YX_MOMENT:
                platformName = YixinMoments.NAME;
                break;
        }

        if(platformName == null)
            return true;
        else
            return ShareSDK.getPlatform(context, platformName).isClientValid();
    }

    /**
     * Logs each returned entry and closes the progress dialog, which the two-second timer may
     * already have closed.
     */
    @Override
    public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap)
    {
        GVSLogger.d(TAG, "share onComplete: "+hashMap.size());
        for(String key : hashMap.keySet())
        {
            GVSLogger.e(TAG, key+"="+hashMap.get(key).toString());
        }
        GVSProgressDialog.close();
    }

    /**
     * The error is passed to the app's handler and shown as a failure toast before the dialog
     * closes.
     */
    @Override
    public void onError(Platform platform, int i, Throwable throwable)
    {
        GVSLogger.d(TAG, "share onError");
        GVSExceptionHandler.handleException(throwable);
        GVSToastHelper.makeText(R.string.toast_share_failed);
        GVSProgressDialog.close();
    }

    @Override
    public void onCancel(Platform platform, int i)
    {
        GVSLogger.d(TAG, "share onCancel");
        GVSProgressDialog.close();
    }
}
