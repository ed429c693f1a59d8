package com.netease.gvs.http.nos;

import java.io.IOException;
import java.io.InputStream;

/**
 * A window over a source stream: the first start bytes are skipped, then at most length bytes are
 * exposed. Used to send one part of a file.
 */
public class InputSubStream extends InputStream {

    private InputStream mIn;
    private long mStart;
    private long mLeft;
    private boolean mCloseSource;
    private boolean mSkipped = false;

    public InputSubStream(InputStream in, long start, long length, boolean closeSource) {
        mIn = in;
        mStart = start;
        mLeft = length;
        mCloseSource = closeSource;
    }

    /**
     * The skip is done on first use, since the constructor may not throw.
     */
    private void skipToStart() throws IOException {
        if (mSkipped) {
            return;
        }
        mSkipped = true;
        while (mStart > 0) {
            long skipped = mIn.skip(mStart);
            if (skipped <= 0) {
                // skip() may stop short; a read tells a stall from the end of the source.
                if (mIn.read() < 0) {
                    mLeft = 0;
                    return;
                }
                skipped = 1;
            }
            mStart -= skipped;
        }
    }

    @Override
    public int read() throws IOException {
        byte[] b = new byte[1];
        return read(b, 0, 1) == 1 ? b[0] & 0xFF : -1;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        skipToStart();
        if (len == 0) {
            return 0;
        }
        if (mLeft <= 0) {
            return -1;
        }
        int count = mIn.read(b, off, (int) Math.min(len, mLeft));
        if (count > 0) {
            mLeft -= count;
        }
        return count;
    }

    /**
     * The bytes left in the window, which is less than length for the last part of a file.
     */
    @Override
    public int available() throws IOException {
        skipToStart();
        return (int) Math.min(mLeft, mIn.available());
    }

    @Override
    public void close() throws IOException {
        if (mCloseSource) {
            mIn.close();
        }
    }
}
