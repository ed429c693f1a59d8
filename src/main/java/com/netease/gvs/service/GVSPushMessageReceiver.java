/*
 * Receives push-service callbacks from the Frontia SDK. A successful bind registers the returned
 * push user id with the backend, together with the device id and the signed-in user if there is
 * one. It also keeps that id in GVSApplication, where sign-in and sign-out reuse it. Each incoming
 * message is parsed as JSON and shown as a notification that opens GVSWelcomeActivity, with the
 * message action and, for action 1, a video id as extras. The tag and unbind callbacks do nothing.
 */
package com.netease.gvs.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.baidu.frontia.api.FrontiaPushMessageReceiver;
import com.netease.gvs.R;
import com.netease.gvs.activity.GVSWelcomeActivity;
import com.netease.gvs.app.GVSApplication;
import com.netease.gvs.entity.GVSVideo;
import com.netease.gvs.http.GVSFeedHttp;
import com.netease.gvs.util.GVSLogger;
import com.netease.gvs.util.GVSResourceHelper;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GVSPushMessageReceiver extends FrontiaPushMessageReceiver {
	
	private static final String TAG = GVSPushMessageReceiver.class.getSimpleName();
    
	public static final String NOTIFICATION_ACTION = "notification_action";
	/**
	 * All messages share this request code and notification id, so a new message replaces the
	 * notification already shown.
	 */
	private static final int NOTIFICATION_REF = 1;
	
	@Override
	public void onBind(Context context, int errorCode, String appid,
			String userId, String channelId, String requestId) {
		
		GVSLogger.e(TAG, "onBind: userId=" + userId + ", channelId=" + channelId);

		// A non-zero error code leaves the stored push token unchanged and registers nothing.
		if (errorCode == 0) {
			GVSFeedHttp.getInstance().token(
					GVSApplication.isSignIned() ? GVSApplication.getInstance().getUser_2() : null, 
					GVSApplication.getInstance().getDeviceId_2(), userId);
			
			GVSApplication.getInstance().setPushServiceToken(userId);
		}
	}
	
	@Override
	public void onUnbind(Context context, int errorCode, String requestId) {		
	}
	
	@Override
	public void onSetTags(Context context, int errorCode,
			List<String> sucessTags, List<String> failTags, String requestId) {		
	}
	
	@Override
	public void onDelTags(Context context, int errorCode,
			List<String> sucessTags, List<String> failTags, String requestId) {		
	}
	
	@Override
	public void onListTags(Context context, int errorCode, List<String> tags,
			String requestId) {		
	}
	
	@Override
	public void onMessage(Context context, String message,
			String customContentString) {
		GVSLogger.d(TAG, new String[] { ">>>onMessage: message=", message, 
				",customContentString=", customContentString });
		
        try {
			// The message must carry body and action. If either is missing or the text is not
			// JSON, the JSONException path prints the trace and no notification is shown.
			JSONObject messageJson = new JSONObject(message);
			String content = messageJson.getString("body");
			int action = messageJson.getInt("action");
			
			Intent intent = new Intent(context, GVSWelcomeActivity.class);
			intent.putExtra(NOTIFICATION_ACTION, action);
			
			switch (action) {
			// action 1 opens a video
			case 1:
				// The video id goes under the key GVSVideo, the class's simple name.
				intent.putExtra(GVSVideo.class.getSimpleName(), messageJson.getInt("videoId"));
				break;
				
			default:
				break;
			}
			
            // FLAG_UPDATE_CURRENT makes the existing pending intent take this intent's extras, so
            // tapping the notification uses the latest message's action and video id.
            PendingIntent contentIntent =
                PendingIntent.getActivity(context, NOTIFICATION_REF, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            
            Notification.Builder builder = new Notification.Builder(context);
            // The body text serves as both ticker and content text, and auto-cancel removes the
            // notification once it is tapped.
            builder.setSmallIcon(R.drawable.logo)
	            .setTicker(content)
	            .setWhen(System.currentTimeMillis())
	            .setContentTitle(GVSResourceHelper.getString(R.string.app_name))
	            .setContentText(content)
	            .setAutoCancel(true)
	            .setContentIntent(contentIntent);
            
            NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.notify(NOTIFICATION_REF, builder.build());

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onNotificationClicked(Context context, String title,
			String description, String customContentString) {
		// Taps are only logged; the notification's pending intent does the navigation.
		GVSLogger.e(TAG, "onNotificationClicked");
	}
}
