/*
 * Stand-in for the Easemob chat SDK's EMCallBack, which no package registry serves: the result of
 * a chat login or of sending a message, as the replacement EMChatManager reports it.
 */
package com.easemob;

public interface EMCallBack {
    void onSuccess();

    void onError(int code, String message);

    void onProgress(int progress, String status);
}
