/*
 * Stand-in for the Baidu push SDK's PushManager, which no package registry serves: only the
 * members this app calls. There is no push server here, so startWork starts nothing and no bind
 * result is broadcast; messages reach the app's receiver only as the push service's MESSAGE
 * broadcast (see FrontiaPushMessageReceiver).
 */
package com.baidu.android.pushservice;

import android.content.Context;

public class PushManager {

    public static void startWork(Context context, int loginType, String apiKey) {
    }
}
