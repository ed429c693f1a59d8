/*
 * Splits a file into numbered parts of at most 5 MiB and exposes one part at a time as a stream,
 * along with its size and an MD5 digest string. Parts are 1-based: part n starts at byte (n − 1) ×
 * MAX_PART_SIZE. Moving to another part through setPart or nextPart closes the current stream,
 * opens a new one at that offset and drops the cached digest. Values read before the move
 * therefore describe the old part.
 */
package com.netease.gvs.data;

import com.netease.gvs.http.nos.InputSubStream;
import com.netease.gvs.util.GVSExceptionHandler;
import com.netease.gvs.util.GVSLogger;
import com.netease.gvs.util.GVSUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class GVSFileParter {
    private static final long MAX_PART_SIZE = 5 * 1024 * 1024;
    private static final String TAG = GVSFileParter.class.getSimpleName();
    private File mFile;
    private InputSubStream mInputSubStream;
    private String MD5;
    private int mPartNumber, mTotalParts;

    public GVSFileParter(String path) {
        this(path, 1);
    }

    public GVSFileParter(String path, int index) {
        mFile = new File(path);
        mPartNumber = index;

        try {
            FileInputStream inputStream = new FileInputStream(mFile);
            // The part count rounds up: a 12 MiB file gives 12 / 5 = 2.4, so 3 parts. If the file
            // cannot be opened, the count stays 0 and isEnd() is true.
            mTotalParts = (int) Math.ceil(inputStream.available() * 1.0 / MAX_PART_SIZE);

            mInputSubStream = new InputSubStream(inputStream, (index - 1) * MAX_PART_SIZE, MAX_PART_SIZE, true);
            GVSLogger.e(TAG, "Part:" + inputStream.available() + ", " + MAX_PART_SIZE);
        } catch (FileNotFoundException e) {
            GVSExceptionHandler.handleException(e);
        } catch (IOException e) {
            GVSExceptionHandler.handleException(e);
        }
    }

    public boolean isEnd() {
        return mPartNumber > mTotalParts;
    }

    public int getTotalParts() {
        return mTotalParts;
    }

    public String getMD5() {
        if (MD5 == null) {
            InputSubStream inputStream = null;
            try {
                // The digest reads its own stream over the same byte range, so mInputSubStream is
                // left unread.
                inputStream = new InputSubStream(new FileInputStream(mFile), (mPartNumber - 1) * MAX_PART_SIZE, MAX_PART_SIZE, true);
            } catch (FileNotFoundException e) {
                GVSExceptionHandler.handleException(e);
            }
            MD5 = GVSUtils.getMD5HexString(inputStream);

            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    GVSExceptionHandler.handleException(e);
                }
            }
        }

        return MD5;
    }

    /**
     * Returns true when the step moves past the last part, for example from part 3 of 3 to part 4,
     * not when a part was opened.
     */
    public boolean nextPart() {
        return setPart(mPartNumber + 1);
    }

    public boolean setPart(int index) {
        // A zero or negative index leaves the current part, stream and digest untouched.
        if (index <= 0) {
            return false;
        }

        if (mInputSubStream != null) {
            try {
                mInputSubStream.close();
            } catch (IOException e) {
                GVSExceptionHandler.handleException(e);
            }
        }

        try {
            mInputSubStream = new InputSubStream(new FileInputStream(mFile), (index - 1) * MAX_PART_SIZE, MAX_PART_SIZE, true);
        } catch (FileNotFoundException e) {
            GVSExceptionHandler.handleException(e);
        }
        mPartNumber = index;
        MD5 = null;

        return isEnd();
    }

    public long getPartSize() {
        if (mInputSubStream == null) {
            return -1;
        }
        try {
            return mInputSubStream.available();
        } catch (IOException e) {
            GVSExceptionHandler.handleException(e);
        }

        return -1;
    }

    public int getPartNumber() {
        return mPartNumber;
    }

    /**
     * The returned stream is closed and replaced by the next setPart call.
     */
    public InputStream getInputStream() {
        return mInputSubStream;
    }
}
