/*
 * Stand-in for ShareSDK's QQ platform (Tencent QQ), which no package registry serves: only the
 * members this app calls.
 */
package cn.sharesdk.tencent.qq;

import android.content.Context;

import cn.sharesdk.framework.Platform;

public class QQ extends Platform {
    public static final String NAME = "QQ";

    public QQ(Context context) {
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
