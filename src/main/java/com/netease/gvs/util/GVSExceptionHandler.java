/*
 * Logs any Throwable together with the stack frame of the code that called handleException, as a
 * single error entry.
 */
package com.netease.gvs.util;

public class GVSExceptionHandler {
    private static final String TAG = GVSExceptionHandler.class.getSimpleName();

    public static void handleException(Throwable tr) {
        // Frame 3 is the caller of handleException
        StackTraceElement ste = Thread.currentThread().getStackTrace()[3];
        GVSLogger.e(TAG, new String[]{tr.toString(), " @ ", ste.toString()});
    }
}
