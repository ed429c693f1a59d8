package com.netease.gvs.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;

import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.netease.gvs.R;
import com.netease.gvs.activity.GVSMainActivity;
import com.netease.gvs.util.GVSResourceHelper;

/**
 * Tells the user of chat messages: one system notification for the messages of chats that are not
 * shown, with their number since a chat was last opened, and a short vibration for a message that
 * arrives in the chat or the chat list being shown.
 */
public class GVSChatNotifier {

    private static final int NOTIFICATION_ID = 1;
    private static final String CHANNEL_ID = "chat";
    private static final long VIBRATE_MILLIS = 200;

    private final Context mContext;
    private int mNotificationCount;

    GVSChatNotifier(Context context) {
        mContext = context;
    }

    public void resetNotificationCount() {
        mNotificationCount = 0;
    }

    public void cancelNotification() {
        getManager().cancel(NOTIFICATION_ID);
    }

    /**
     * A message from userName (null while the user's name is not known) whose chat is not shown.
     * Tapping the notification opens the app.
     */
    public void notifyNewMessage(EMMessage message, String userName) {
        mNotificationCount++;
        NotificationManager manager = getManager();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    GVSResourceHelper.getString(R.string.chat_notification_channel),
                    NotificationManager.IMPORTANCE_DEFAULT));
        }
        Intent intent = new Intent(mContext, GVSMainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        String title = userName != null ? userName : GVSResourceHelper.getString(R.string.app_name);
        manager.notify(NOTIFICATION_ID, new NotificationCompat.Builder(mContext, CHANNEL_ID)
                .setSmallIcon(R.drawable.logo)
                .setContentTitle(title)
                .setContentText(describe(message))
                .setNumber(mNotificationCount)
                .setAutoCancel(true)
                .setContentIntent(contentIntent)
                .build());
    }

    /**
     * A message arrived while the chat list is shown.
     */
    public void notifyNewMessage() {
        vibrate();
    }

    /**
     * A message arrived in the chat being shown.
     */
    public void onMessageInChat(EMMessage message) {
        vibrate();
    }

    /**
     * A message in one line: its text, or what kind of message it is.
     */
    public static String describe(EMMessage message) {
        switch (message.getType()) {
            case TXT:
                return ((TextMessageBody) message.getBody()).getMessage();
            case IMAGE:
                return GVSResourceHelper.getString(R.string.chat_message_picture);
            case VOICE:
                return GVSResourceHelper.getString(R.string.chat_message_voice);
            default:
                return "";
        }
    }

    private void vibrate() {
        Vibrator vibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null) {
            vibrator.vibrate(VIBRATE_MILLIS);
        }
    }

    private NotificationManager getManager() {
        return (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
