/*
 * Stand-in for ShareSDK's SinaWeibo platform (Sina Weibo), which no package registry serves: only the
 * members this app calls.
 */
package cn.sharesdk.sina.weibo;

import android.content.Context;

import cn.sharesdk.framework.Platform;

public class SinaWeibo extends Platform {
    public static final String NAME = "SinaWeibo";

    public SinaWeibo(Context context) {
        super(context);
    }

    @Override
    public String getName() {
        return NAME;
    }

    /** Shares and authorises through its web service when no client app is installed. */
    @Override
    protected boolean hasWebService() {
        return true;
    }

    public static class ShareParams extends Platform.ShareParams {
    }
}
