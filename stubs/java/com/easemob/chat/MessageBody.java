/*
 * Stand-in for the Easemob chat SDK's MessageBody, which no package registry serves: what a chat
 * message carries (text, picture or voice).
 */
package com.easemob.chat;

public abstract class MessageBody {

    /** The same content for the receiver's copy of a delivered message. */
    abstract MessageBody copy();
}
