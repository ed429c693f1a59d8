/*
 * Stand-in for the Easemob chat SDK's FileMessageBody, which no package registry serves: a message
 * body with a file. The local URL is the sender's file; the remote URL is set when the replacement
 * EMChatManager uploads it on sending (a file:// URL of its copy).
 */
package com.easemob.chat;

public abstract class FileMessageBody extends MessageBody {
    String mLocalUrl;
    String mRemoteUrl;

    public String getLocalUrl() {
        return mLocalUrl;
    }

    public String getRemoteUrl() {
        return mRemoteUrl;
    }
}
