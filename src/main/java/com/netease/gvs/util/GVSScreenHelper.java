package com.netease.gvs.util;

import android.content.Context;
import android.util.DisplayMetrics;

import com.netease.gvs.app.GVSApplication;

/**
 * Screen sizes in pixels, read from the application's display metrics, so they follow the current
 * orientation.
 */
public class GVSScreenHelper {

    public static int getScreenWidth() {
        return getMetrics().widthPixels;
    }

    public static int getScreenHeight() {
        return getMetrics().heightPixels;
    }

    /**
     * The portrait ratio, long side over short side, in either orientation: 1080x1920 gives 1.78.
     */
    public static float getScreenRatio() {
        DisplayMetrics metrics = getMetrics();
        return (float) Math.max(metrics.widthPixels, metrics.heightPixels)
                / Math.min(metrics.widthPixels, metrics.heightPixels);
    }

    public static int dpToPx(Context context, int dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    private static DisplayMetrics getMetrics() {
        return GVSApplication.getInstance().getResources().getDisplayMetrics();
    }
}
