/*
 * Stand-in for the Baidu push SDK's PushManager, which no package registry serves: only the
 * members this app calls. There is no push server here: startWork binds this install as the push
 * service would, with ids made on this machine (kept, so later starts bind the same ones), and
 * delivers the bind result (errorCode 0) to the app's receiver as the service's RECEIVE broadcast
 * (see FrontiaPushMessageReceiver). Messages reach the receiver only as the MESSAGE broadcast.
 */
package com.baidu.android.pushservice;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.security.SecureRandom;

public class PushManager {
    private static final String ACTION_RECEIVE = "com.baidu.android.pushservice.action.RECEIVE";

    private static final SecureRandom RANDOM = new SecureRandom();

    public static void startWork(Context context, int loginType, String apiKey) {
        Context app = context.getApplicationContext();
        SharedPreferences ids = app.getSharedPreferences("com.baidu.pushservice.standin",
                Context.MODE_PRIVATE);
        if (!ids.contains("user_id")) {
            ids.edit().putString("app_id", String.valueOf(1000000 + RANDOM.nextInt(9000000)))
                    .putString("user_id", String.valueOf(Math.abs(RANDOM.nextLong() % 1000000000000000000L)))
                    .putString("channel_id", String.valueOf(Math.abs(RANDOM.nextLong() % 10000000000000000L)))
                    .commit();
        }
        Intent bind = new Intent(ACTION_RECEIVE).setPackage(app.getPackageName())
                .putExtra("method", "method_bind")
                .putExtra("error_msg", 0)
                .putExtra("app_id", ids.getString("app_id", null))
                .putExtra("user_id", ids.getString("user_id", null))
                .putExtra("channel_id", ids.getString("channel_id", null))
                .putExtra("request_id", String.valueOf(Math.abs(RANDOM.nextInt())));
        app.sendBroadcast(bind);
    }
}
