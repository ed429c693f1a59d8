/*
 * Shares one video to a social platform picked in the share dialog and reports the share to the
 * app server. onShare(Dialog, type) maps the dialog's share type to a ShareSDK platform name and
 * fresh ShareParams, then calls onShare(String, ShareParams). That method shows a progress dialog,
 * fills in the title, link, preview image and text for that platform, and starts the share with
 * this object as the platform listener. The progress dialog is closed by whichever comes first:
 * the onComplete, onError or onCancel callback, or a two-second delayed task. isClientValid is a
 * static check that needs no helper instance.
 */
package com.netease.gvs.util;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;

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
import com.netease.gvs.app.GVSHandler;
import com.netease.gvs.dialog.GVSProgressDialog;
import com.netease.gvs.dialog.GVSShareDialog;
import com.netease.gvs.entity.GVSVideo;
import com.netease.gvs.http.GVSAppHttp;

import java.util.HashMap;

/*
 * 帮助视频分享的类
 */
public class GVSShareHelper implements GVSShareDialog.GVSVideoShareListener, PlatformActionListener {
	private static final String TAG = GVSShareHelper.class.getSimpleName();
	private Context context;
	private Platform.ShareParams mShareParams;
	private GVSVideo mVideo;

	/**
	 * The context serves ShareSDK init, platform lookup and the progress dialog, while the video
	 * supplies the id, title and preview for every share.
	 */
	public GVSShareHelper(Context context, GVSVideo video) {
		this.context = context;
		this.mVideo = video;
	}

	@Override
	public void onShare(Dialog dialog, GVSShareDialog.GVSShareType shareType) {
		switch (shareType) {
		case WECHAT:
			onShare(Wechat.NAME, new Wechat.ShareParams());
			// The server report is sent as soon as the share starts, whatever its later outcome,
			// and each platform passes its own numeric code.
			GVSAppHttp.getInstance().videoShare(mVideo, 2);
			break;
		case WECHAT_MOMENT:
			onShare(WechatMoments.NAME, new WechatMoments.ShareParams());
			GVSAppHttp.getInstance().videoShare(mVideo, 3);
			break;
		case SINA_WEIBO:
			onShare(SinaWeibo.NAME, new SinaWeibo.ShareParams());
			GVSAppHttp.getInstance().videoShare(mVideo, 1);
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

		// Any other share type neither shares nor reports.
		default:
			break;
		}
	}

	/** @param type 分享渠道
	 * */
	public void onShare(String type, Platform.ShareParams shareParams) {
		GVSProgressDialog.show(context, null);
		mShareParams = shareParams;

		ShareSDK.initSDK(context);
		// The video id is appended straight to the video_site resource string, with no separator
		// added here.
		String shareURL = GVSResourceHelper.getString(R.string.video_site) + mVideo.getVideoId();

		// A title with its fixed prefix is set only when the video has a non-empty title;
		// otherwise the params keep no title from this step.
		if (mVideo.getTitle() != null && !TextUtils.isEmpty(mVideo.getTitle())) {
			shareParams.setTitle("【游视】" + mVideo.getTitle());
		}

		shareParams.setUrl(shareURL);
		shareParams.setImageUrl(mVideo.getPreview());

		// Each branch adds fields for its own platform: the Weibo text embeds the link itself,
		// WechatMoments replaces the title instead of setting text, and QQ also gets a titleUrl.
		if (type.equals(SinaWeibo.NAME)) {
			shareParams.setText(GVSResourceHelper.getString(R.string.share_text) + mVideo.getTitle() + GVSResourceHelper.getString(R.string.share_by_weibo) + shareURL);
			shareParams.setImageUrl(mVideo.getPreview());

		} else if (type.equals(Wechat.NAME)) {
			shareParams.setText(GVSResourceHelper.getString(R.string.share_text) + mVideo.getTitle());
			shareParams.setShareType(6);
		} else if (type.equals(WechatMoments.NAME)) {
			shareParams.setTitle(GVSResourceHelper.getString(R.string.share_text) + mVideo.getTitle());
			shareParams.setShareType(6);
		} else if (type.equals(QQ.NAME)) {
			shareParams.setText(GVSResourceHelper.getString(R.string.share_text) + mVideo.getTitle());
			shareParams.setTitleUrl(shareURL);
		} else if (type.equals(Yixin.NAME)) {
			shareParams.setText(GVSResourceHelper.getString(R.string.share_text) + mVideo.getTitle());
			shareParams.setShareType(6);
		} else if (type.equals(YixinMoments.NAME)) {
			shareParams.setText(GVSResourceHelper.getString(R.string.share_text) + mVideo.getTitle());
			shareParams.setShareType(6);
		}

		Platform weibo = ShareSDK.getPlatform(context, type);
		// Registering this object routes the share result to onComplete, onError or onCancel
		// below.
		weibo.setPlatformActionListener(this);
		if (!weibo.isClientValid()) {
			weibo.removeAccount(true); // 如果没有客户端则移除授权
		}

		weibo.share(shareParams);
		// 关闭进度对话框，延时2秒
		GVSHandler.getHandler().postDelayed(new Runnable() {
			@Override
			public void run() {
				GVSProgressDialog.close();
			}
		}, 2000);
	}
	
	/**
	 * Only the five mapped types are checked for an installed client; any other type, QQ included,
	 * stays null and makes the method return true.
	 */
	public static boolean isClientValid(Context context, GVSShareDialog.GVSShareType shareType) {
		// The SDK is initialized here too, because this static method can run before any onShare
		// call.
		ShareSDK.initSDK(context);
		String type = null;
		switch (shareType) {
		case WECHAT:
			type = Wechat.NAME;
			break;
		case WECHAT_MOMENT:
			type = WechatMoments.NAME;
			break;
		case SINA_WEIBO:
			type = SinaWeibo.NAME;
			break;
		case YX:
			type = Yixin.NAME;
			break;
		case YX_MOMENT:
			type = YixinMoments.NAME;
			break;
		default:
			break;
		}
		// 当type无值时返回true
		return type == null || ShareSDK.getPlatform(context, type).isClientValid();
	}

	@Override
	public void onComplete(Platform plat, int action, HashMap<String, Object> hashMap) {
		// Logs every entry of the result map, then closes the progress dialog, possibly before the
		// delayed close runs.
		GVSLogger.d(TAG, "share onComplete: " + hashMap.size());
		for (String key : hashMap.keySet()) {
			GVSLogger.e(TAG, key + "=" + hashMap.get(key).toString());
		}
		GVSProgressDialog.close();
	}

	@Override
	public void onError(Platform plat, int action, Throwable t) {
		GVSLogger.d(TAG, "share onError");
		// The failure goes to the app's exception handler and a failure toast is posted through
		// the shared handler, so it shows whichever thread the SDK calls back on.
		GVSExceptionHandler.handleException(t);
		GVSToastHelper.makeText(R.string.toast_share_failed);
		GVSProgressDialog.close();
	}

	@Override
	public void onCancel(Platform plat, int action) {
		GVSLogger.d(TAG, "share onCancel");
		GVSProgressDialog.close();
	}
}
