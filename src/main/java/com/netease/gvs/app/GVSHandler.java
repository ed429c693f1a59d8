package com.netease.gvs.app;

import android.os.Handler;
import android.os.Looper;

/**
 * One Handler on the main looper, shared by the whole app. Runnables posted to it run on the UI
 * thread whichever thread posts them.
 */
public class GVSHandler {
    private static Handler mHandler;

    public static synchronized Handler getHandler() {
        if (mHandler == null)
            mHandler = new Handler(Looper.getMainLooper());
        return mHandler;
    }
}
