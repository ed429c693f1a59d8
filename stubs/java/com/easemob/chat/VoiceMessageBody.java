/*
 * Stand-in for the Easemob chat SDK's VoiceMessageBody, which no package registry serves: a voice
 * message, its recorded file and its length in seconds.
 */
package com.easemob.chat;

import java.io.File;

public class VoiceMessageBody extends FileMessageBody {
    private final int mLength;

    public VoiceMessageBody(File voiceFile, int length) {
        mLocalUrl = voiceFile.getAbsolutePath();
        mLength = length;
    }

    public int getLength() {
        return mLength;
    }

    @Override
    MessageBody copy() {
        VoiceMessageBody body = new VoiceMessageBody(new File(mLocalUrl), mLength);
        body.mRemoteUrl = mRemoteUrl;
        return body;
    }
}
