/*
 * Stand-in for the Baidu Frontia push SDK's FrontiaPushMessageReceiver, which no package registry
 * serves: only the members this app calls. It turns the push service's message broadcast into
 * onMessage and its bind result (PushManager.startWork) into onBind; the other callbacks are the
 * ones the app's receiver overrides.
 */
package com.baidu.frontia.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.List;

public abstract class FrontiaPushMessageReceiver extends BroadcastReceiver {
    private static final String ACTION_MESSAGE = "com.baidu.android.pushservice.action.MESSAGE";
    private static final String ACTION_RECEIVE = "com.baidu.android.pushservice.action.RECEIVE";
    private static final String EXTRA_MESSAGE = "message_string";
    private static final String EXTRA_CUSTOM_CONTENT = "extra_extra_custom_content";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ACTION_MESSAGE.equals(intent.getAction())) {
            onMessage(context, intent.getStringExtra(EXTRA_MESSAGE),
                    intent.getStringExtra(EXTRA_CUSTOM_CONTENT));
        } else if (ACTION_RECEIVE.equals(intent.getAction())
                && "method_bind".equals(intent.getStringExtra("method"))) {
            onBind(context, intent.getIntExtra("error_msg", 0), intent.getStringExtra("app_id"),
                    intent.getStringExtra("user_id"), intent.getStringExtra("channel_id"),
                    intent.getStringExtra("request_id"));
        }
    }

    public abstract void onBind(Context context, int errorCode, String appid, String userId,
            String channelId, String requestId);

    public abstract void onUnbind(Context context, int errorCode, String requestId);

    public abstract void onSetTags(Context context, int errorCode, List<String> sucessTags,
            List<String> failTags, String requestId);

    public abstract void onDelTags(Context context, int errorCode, List<String> sucessTags,
            List<String> failTags, String requestId);

    public abstract void onListTags(Context context, int errorCode, List<String> tags,
            String requestId);

    public abstract void onMessage(Context context, String message, String customContentString);

    public abstract void onNotificationClicked(Context context, String title, String description,
            String customContentString);
}
