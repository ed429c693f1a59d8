/*
 * Stand-in for the Easemob chat SDK's EMChatManager, which no package registry serves, with the
 * chat service it talks to, which can't be had: only the members this app calls. The service runs
 * in this process and keeps every account's conversations in memory. sendMessage uploads a file
 * body (a copy under the temp folder; pictures reduced unless the original is asked for) and puts
 * the receiver's copy into the receiver's conversation with the sender, unread, unless a blacklist
 * stops it (EMContactManager). The signed-in account's listeners hear of it at once
 * (EventNewMessage); an account that is signed out hears of it at its next login
 * (EventOfflineMessage). Listeners are called on the thread that sent or logged in.
 */
package com.easemob.chat;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.easemob.EMCallBack;
import com.easemob.EMEventListener;
import com.easemob.EMNotifierEvent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class EMChatManager {
    /** the longest side of a picture sent without its original */
    private static final int IMAGE_SIDE = 960;

    private static EMChatManager sInstance;

    private final Map<String, Hashtable<String, EMConversation>> mAccounts =
            new HashMap<String, Hashtable<String, EMConversation>>();
    private final Map<String, List<EMMessage>> mOffline = new HashMap<String, List<EMMessage>>();
    private final Map<EMEventListener, Set<EMNotifierEvent.Event>> mListeners =
            new LinkedHashMap<EMEventListener, Set<EMNotifierEvent.Event>>();
    private String mCurrentUser;

    public static synchronized EMChatManager getInstance() {
        if (sInstance == null) {
            sInstance = new EMChatManager();
        }
        return sInstance;
    }

    /** Signs this device in as username; the service keeps no passwords. */
    public void login(String username, String password, EMCallBack callback) {
        if (username == null || username.length() == 0) {
            callback.onError(101, "invalid username");
            return;
        }
        List<EMMessage> offline;
        synchronized (this) {
            mCurrentUser = username;
            for (EMConversation conversation : conversations(username).values()) {
                conversation.unload();
            }
            offline = mOffline.remove(username);
        }
        callback.onSuccess();
        if (offline != null) {
            for (EMMessage message : offline) {
                notifyListeners(EMNotifierEvent.Event.EventOfflineMessage, message);
            }
        }
    }

    public synchronized void logout() {
        mCurrentUser = null;
    }

    public synchronized String getCurrentUser() {
        return mCurrentUser;
    }

    public synchronized void registerEventListener(EMEventListener listener, EMNotifierEvent.Event[] events) {
        mListeners.put(listener, EnumSet.copyOf(Arrays.asList(events)));
    }

    public synchronized void unregisterEventListener(EMEventListener listener) {
        mListeners.remove(listener);
    }

    /** The signed-in account's conversation with username, made empty if there is none. */
    public synchronized EMConversation getConversationByType(String username,
            EMConversation.EMConversationType type) {
        return conversation(mCurrentUser, username);
    }

    /** The signed-in account's conversations by the other user's name (a copy). */
    public synchronized Hashtable<String, EMConversation> getAllConversations() {
        return new Hashtable<String, EMConversation>(conversations(mCurrentUser));
    }

    /**
     * Delivers a message made by createSendMessage and added to its conversation. It fails when
     * the sender is not the signed-in account, has no receiver, or a blacklist stands between them.
     */
    public void sendMessage(EMMessage message, EMCallBack callback) {
        String error = null;
        EMMessage delivered = null;
        boolean online = false;
        synchronized (this) {
            String from = message.getFrom();
            String to = message.getTo();
            if (from == null || !from.equals(mCurrentUser)) {
                error = "not logged in";
            } else if (to == null || to.length() == 0) {
                error = "no receiver";
            } else if (EMContactManager.getInstance().blocks(from, to)) {
                error = "blocked by the blacklist";
            } else {
                try {
                    upload(message);
                    delivered = message.copyForReceiver();
                    conversation(to, from).addMessage(delivered);
                    online = to.equals(mCurrentUser);
                    if (!online) {
                        List<EMMessage> waiting = mOffline.get(to);
                        if (waiting == null) {
                            waiting = new ArrayList<EMMessage>();
                            mOffline.put(to, waiting);
                        }
                        waiting.add(delivered);
                    }
                } catch (IOException e) {
                    error = "upload failed: " + e.getMessage();
                }
            }
            message.status = error == null ? EMMessage.Status.SUCCESS : EMMessage.Status.FAIL;
        }
        if (error != null) {
            callback.onError(error.startsWith("upload") ? 400 : 210, error);
            return;
        }
        callback.onSuccess();
        if (online) {
            notifyListeners(EMNotifierEvent.Event.EventNewMessage, delivered);
        }
    }

    private void notifyListeners(EMNotifierEvent.Event event, EMMessage message) {
        List<EMEventListener> listeners = new ArrayList<EMEventListener>();
        synchronized (this) {
            for (Map.Entry<EMEventListener, Set<EMNotifierEvent.Event>> entry : mListeners.entrySet()) {
                if (entry.getValue().contains(event)) {
                    listeners.add(entry.getKey());
                }
            }
        }
        for (EMEventListener listener : listeners) {
            listener.onEvent(new EMNotifierEvent(event, message));
        }
    }

    private void upload(EMMessage message) throws IOException {
        if (!(message.getBody() instanceof FileMessageBody)) {
            return;
        }
        FileMessageBody body = (FileMessageBody) message.getBody();
        File source = new File(body.getLocalUrl());
        File folder = new File(System.getProperty("java.io.tmpdir"), "easemob-files");
        folder.mkdirs();
        File stored = new File(folder, message.getMsgId() + "-" + source.getName());
        Bitmap reduced = null;
        if (body instanceof ImageMessageBody && !((ImageMessageBody) body).mSendOriginalImage) {
            reduced = reduce(source);
        }
        if (reduced != null) {
            OutputStream out = new FileOutputStream(stored);
            try {
                reduced.compress(Bitmap.CompressFormat.JPEG, 80, out);
            } finally {
                out.close();
            }
        } else {
            Files.copy(source.toPath(), stored.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        body.mRemoteUrl = Uri.fromFile(stored).toString();
    }

    /** The picture scaled down by powers of two until its longest side fits, or null if it fits. */
    private static Bitmap reduce(File file) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        int sample = 1;
        while (Math.max(options.outWidth, options.outHeight) / sample > IMAGE_SIDE) {
            sample *= 2;
        }
        if (sample == 1) {
            return null;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(file.getPath(), options);
    }

    private Hashtable<String, EMConversation> conversations(String account) {
        Hashtable<String, EMConversation> conversations = mAccounts.get(account);
        if (conversations == null) {
            conversations = new Hashtable<String, EMConversation>();
            mAccounts.put(account, conversations);
        }
        return conversations;
    }

    private EMConversation conversation(String account, String username) {
        Hashtable<String, EMConversation> conversations = conversations(account);
        EMConversation conversation = conversations.get(username);
        if (conversation == null) {
            conversation = new EMConversation(username);
            conversations.put(username, conversation);
        }
        return conversation;
    }
}
