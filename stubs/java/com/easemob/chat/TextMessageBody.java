/*
 * Stand-in for the Easemob chat SDK's TextMessageBody, which no package registry serves: the text
 * of a chat message.
 */
package com.easemob.chat;

public class TextMessageBody extends MessageBody {
    private final String mMessage;

    public TextMessageBody(String message) {
        mMessage = message;
    }

    public String getMessage() {
        return mMessage;
    }

    @Override
    MessageBody copy() {
        return new TextMessageBody(mMessage);
    }
}
