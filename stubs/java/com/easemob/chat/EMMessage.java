/*
 * Stand-in for the Easemob chat SDK's EMMessage, which no package registry serves: only the members
 * this app calls. A message made to send is from the signed-in chat user, in state CREATE until
 * EMChatManager.sendMessage delivers it; the receiver gets a copy with the same id and time.
 */
package com.easemob.chat;

public class EMMessage {

    public enum Type {
        TXT, IMAGE, VOICE
    }

    public enum Direct {
        SEND, RECEIVE
    }

    public enum Status {
        SUCCESS, FAIL, INPROGRESS, CREATE
    }

    private static long sLastTime;
    private static int sSequence;

    public Direct direct;
    public Status status;

    private final Type mType;
    private final String mMsgId;
    private final long mMsgTime;
    private String mFrom;
    private String mTo;
    private MessageBody mBody;
    boolean mUnread;

    private EMMessage(Type type, String msgId, long msgTime) {
        mType = type;
        mMsgId = msgId;
        mMsgTime = msgTime;
    }

    /**
     * The service's clock: each message is later than the one before, so the newest message of a
     * conversation is always its last.
     */
    public static EMMessage createSendMessage(Type type) {
        long time;
        String id;
        synchronized (EMMessage.class) {
            time = sLastTime = Math.max(System.currentTimeMillis(), sLastTime + 1);
            id = time + "-" + (++sSequence);
        }
        EMMessage message = new EMMessage(type, id, time);
        message.direct = Direct.SEND;
        message.status = Status.CREATE;
        message.mFrom = EMChatManager.getInstance().getCurrentUser();
        return message;
    }

    /** The receiver's copy: same id, time, parties and content, unread. */
    EMMessage copyForReceiver() {
        EMMessage message = new EMMessage(mType, mMsgId, mMsgTime);
        message.direct = Direct.RECEIVE;
        message.status = Status.SUCCESS;
        message.mFrom = mFrom;
        message.mTo = mTo;
        message.mBody = mBody.copy();
        message.mUnread = true;
        return message;
    }

    public void addBody(MessageBody body) {
        mBody = body;
    }

    public MessageBody getBody() {
        return mBody;
    }

    public void setReceipt(String username) {
        mTo = username;
    }

    public Type getType() {
        return mType;
    }

    public String getMsgId() {
        return mMsgId;
    }

    public long getMsgTime() {
        return mMsgTime;
    }

    public String getFrom() {
        return mFrom;
    }

    public String getTo() {
        return mTo;
    }

    @Override
    public String toString() {
        return "EMMessage=[" + mMsgId + " " + mType + " " + mFrom + "->" + mTo + " " + direct + " " + status + "]";
    }
}
