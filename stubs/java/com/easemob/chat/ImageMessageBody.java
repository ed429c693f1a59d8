/*
 * Stand-in for the Easemob chat SDK's ImageMessageBody, which no package registry serves: a picture
 * message. Unless the original is asked for, the upload sends a reduced copy (see EMChatManager).
 */
package com.easemob.chat;

import java.io.File;

public class ImageMessageBody extends FileMessageBody {
    boolean mSendOriginalImage;

    public ImageMessageBody(File imageFile) {
        mLocalUrl = imageFile.getAbsolutePath();
    }

    public void setSendOriginalImage(boolean sendOriginalImage) {
        mSendOriginalImage = sendOriginalImage;
    }

    @Override
    MessageBody copy() {
        ImageMessageBody body = new ImageMessageBody(new File(mLocalUrl));
        body.mRemoteUrl = mRemoteUrl;
        return body;
    }
}
