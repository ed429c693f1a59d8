package com.netease.gvs.app;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.netease.gvs.data.GVSDataCache;
import com.netease.gvs.data.GVSSharedPreference;
import com.netease.gvs.entity.GVSUser;
import com.netease.gvs.http.GVSUserHttp;
import com.netease.gvs.util.GVSLogger;

/**
 * The app's side of the chat service: keeps the chat signed in as the signed-in user's chat
 * account, and holds the notifier and the handler of arriving messages.
 */
public class GVSChatHelper {

    private static final String TAG = GVSChatHelper.class.getSimpleName();

    private static GVSChatHelper mInstance;

    private final GVSChatNotifier mNotifier;
    private final MessageHandler mMessageHandler;

    public static synchronized GVSChatHelper getInstance() {
        if (mInstance == null) {
            mInstance = new GVSChatHelper();
        }
        return mInstance;
    }

    private GVSChatHelper() {
        mNotifier = new GVSChatNotifier(GVSApplication.getInstance());
        mMessageHandler = new MessageHandler();
    }

    public GVSChatNotifier getNotifier() {
        return mNotifier;
    }

    public MessageHandler getMessageHandler() {
        return mMessageHandler;
    }

    /**
     * Signs the chat in as the signed-in user's chat account, or out when nobody is signed in.
     * Nothing is done when the chat already is so.
     */
    public void syncUser() {
        EMChatManager chatManager = EMChatManager.getInstance();
        if (GVSApplication.isLogined()) {
            final String hxId = new GVSUser(GVSSharedPreference.getUserId()).getUserHXId();
            if (!hxId.equals(chatManager.getCurrentUser())) {
                chatManager.login(hxId, GVSSharedPreference.getSigninToken(), new EMCallBack() {
                    @Override
                    public void onSuccess() {
                        GVSLogger.i(TAG, "chat signed in: " + hxId);
                    }

                    @Override
                    public void onError(int code, String message) {
                        GVSLogger.e(TAG, "chat sign-in failed: " + code + " " + message);
                    }

                    @Override
                    public void onProgress(int progress, String status) {
                    }
                });
            }
        } else if (chatManager.getCurrentUser() != null) {
            chatManager.logout();
            GVSLogger.i(TAG, "chat signed out");
        }
    }

    /**
     * Handles a message that reached the chat list: asks the server for its sender when the app
     * does not know the sender's name yet, so the list can name them.
     */
    public static class MessageHandler {

        public void handleMessage(EMMessage message) {
            int userId = GVSUser.getUserIdFromHXId(message.getFrom());
            if (userId > 0) {
                GVSUser user = GVSDataCache.getInstance().getUser(userId);
                if (user.getUserName() == null) {
                    GVSUserHttp.getInstance().find(user);
                }
            }
        }
    }
}
