/*
 * Stand-in for ShareSDK's Yixin platform (Yixin friends), which no package registry serves: only the
 * members this app calls.
 */
package cn.sharesdk.yixin.friends;

import android.content.Context;

import cn.sharesdk.framework.Platform;

public class Yixin extends Platform {
    public static final String NAME = "Yixin";

    public Yixin(Context context) {
        super(context);
    }

    @Override
    public String getName() {
        return NAME;
    }

    public static class ShareParams extends Platform.ShareParams {
    }
}
