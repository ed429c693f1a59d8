/*
 * Stand-in for the Easemob chat SDK's EMConversation, which no package registry serves: only the
 * members this app calls. The messages with one other user, oldest first. As in the SDK, only part
 * of them is loaded (getAllMessages): after a login just the last one, and loadMoreMsgFromDB loads
 * older pages; getAllMsgCount counts them all.
 */
package com.easemob.chat;

import java.util.ArrayList;
import java.util.List;

public class EMConversation {

    public enum EMConversationType {
        Chat
    }

    private final String mUserName;
    private final List<EMMessage> mMessages = new ArrayList<EMMessage>();
    /** messages before this index are stored but not loaded */
    private int mFirstLoaded;
    private int mUnreadCount;

    EMConversation(String userName) {
        mUserName = userName;
    }

    public String getUserName() {
        return mUserName;
    }

    public synchronized void addMessage(EMMessage message) {
        if (indexOf(message.getMsgId()) >= 0) {
            return;
        }
        mMessages.add(message);
        if (message.mUnread) {
            mUnreadCount++;
        }
    }

    public synchronized List<EMMessage> getAllMessages() {
        return new ArrayList<EMMessage>(mMessages.subList(mFirstLoaded, mMessages.size()));
    }

    public synchronized int getAllMsgCount() {
        return mMessages.size();
    }

    /**
     * Loads up to pageSize stored messages older than startMsgId (older than the loaded ones when it
     * is null or unknown) and returns them, oldest first.
     */
    public synchronized List<EMMessage> loadMoreMsgFromDB(String startMsgId, int pageSize) {
        int end = mFirstLoaded;
        int anchor = startMsgId == null ? -1 : indexOf(startMsgId);
        if (anchor >= 0) {
            end = Math.min(end, anchor);
        }
        int start = Math.max(0, end - pageSize);
        List<EMMessage> page = new ArrayList<EMMessage>(mMessages.subList(start, end));
        mFirstLoaded = Math.min(mFirstLoaded, start);
        return page;
    }

    public synchronized void removeMessage(String msgId) {
        int index = indexOf(msgId);
        if (index >= 0) {
            if (mMessages.remove(index).mUnread) {
                mUnreadCount--;
            }
            if (index < mFirstLoaded) {
                mFirstLoaded--;
            }
        }
    }

    public synchronized void markAllMessagesAsRead() {
        for (EMMessage message : mMessages) {
            message.mUnread = false;
        }
        mUnreadCount = 0;
    }

    public synchronized int getUnreadMsgCount() {
        return mUnreadCount;
    }

    public synchronized EMMessage getLastMessage() {
        return mMessages.isEmpty() ? null : mMessages.get(mMessages.size() - 1);
    }

    /** Deletes every message of the conversation. */
    public synchronized void clear() {
        mMessages.clear();
        mFirstLoaded = 0;
        mUnreadCount = 0;
    }

    /** As at a login: only the last message stays loaded. */
    synchronized void unload() {
        mFirstLoaded = Math.max(0, mMessages.size() - 1);
    }

    private int indexOf(String msgId) {
        for (int i = 0; i < mMessages.size(); i++) {
            if (mMessages.get(i).getMsgId().equals(msgId)) {
                return i;
            }
        }
        return -1;
    }
}
