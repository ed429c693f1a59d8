/*
 * Stand-in for the Easemob chat SDK's EMEventListener, which no package registry serves: told by
 * the replacement EMChatManager of the messages that reach the signed-in chat user.
 */
package com.easemob;

public interface EMEventListener {
    void onEvent(EMNotifierEvent event);
}
