/*
 * Stand-in for the Baidu push SDK's PushSettings, which no package registry serves: only the
 * members this app calls. The stand-in writes no push log, so there is nothing to switch.
 */
package com.baidu.android.pushservice;

import android.content.Context;

public class PushSettings {

    public static void enableDebugMode(Context context, boolean debugEnabled) {
    }
}
