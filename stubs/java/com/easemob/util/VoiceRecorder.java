/*
 * Stand-in for the Easemob chat SDK's VoiceRecorder, which no package registry serves: only the
 * members this app calls. It records the microphone (AudioRecord, 8 kHz 16-bit mono) into a WAV
 * file in the app's files folder ("voice"), and while recording sends the handler the loudness of
 * each tenth of a second as msg.what, 0 (quiet) to 13 (loudest). stopRecoding gives the length in
 * whole seconds, or -1011 when no sound could be recorded (no microphone permission).
 */
package com.easemob.util;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.SystemClock;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class VoiceRecorder {
    private static final int SAMPLE_RATE = 8000;
    private static final int BYTE_RATE = SAMPLE_RATE * 2;
    private static final int HEADER = 44;

    private final Handler mHandler;
    private AudioRecord mRecord;
    private Thread mThread;
    private volatile boolean mRecording;
    private File mFile;
    private long mStartTime;
    private long mDataLength;

    public VoiceRecorder(Handler handler) {
        mHandler = handler;
    }

    /** Starts recording into a new file for the chat with toChatUsername, in dir or the app's files. */
    public String startRecording(String dir, String toChatUsername, Context context) throws IOException {
        if (mRecording) {
            discardRecording();
        }
        File folder = dir != null ? new File(dir) : new File(context.getFilesDir(), "voice");
        folder.mkdirs();
        mFile = new File(folder, getVoiceFileName(toChatUsername));
        int buffer = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT), BYTE_RATE / 10);
        mRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, buffer * 2);
        if (mRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            mRecord.release();
            mRecord = null;
            throw new IOException("no microphone");
        }
        final RandomAccessFile out = new RandomAccessFile(mFile, "rw");
        out.setLength(0);
        out.write(new byte[HEADER]);
        mDataLength = 0;
        mRecord.startRecording();
        mRecording = true;
        mStartTime = SystemClock.elapsedRealtime();
        final long started = System.currentTimeMillis();
        mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] data = new byte[BYTE_RATE / 10];
                try {
                    while (mRecording) {
                        int read = mRecord.read(data, 0, data.length);
                        if (read < 0) {
                            break;
                        }
                        out.write(data, 0, read);
                        mDataLength += read;
                        mHandler.sendEmptyMessage(level(data, read));
                        // a source faster than real time is held to it
                        long ahead = mDataLength * 1000 / BYTE_RATE - (System.currentTimeMillis() - started);
                        if (ahead > 0) {
                            Thread.sleep(ahead);
                        }
                    }
                    writeHeader(out, mDataLength);
                } catch (IOException | InterruptedException e) {
                    mDataLength = 0;
                } finally {
                    try {
                        out.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }, "VoiceRecorder");
        mThread.start();
        return mFile.getAbsolutePath();
    }

    public boolean isRecording() {
        return mRecording;
    }

    public void discardRecording() {
        stop();
        if (mFile != null) {
            mFile.delete();
        }
    }

    /** Ends the recording: its length in seconds, or -1011 when nothing could be recorded. */
    public int stopRecoding() {
        stop();
        if (mFile == null || !mFile.exists() || mDataLength == 0) {
            return -1011;
        }
        return (int) ((SystemClock.elapsedRealtime() - mStartTime) / 1000);
    }

    public String getVoiceFilePath() {
        return mFile == null ? null : mFile.getAbsolutePath();
    }

    public String getVoiceFileName(String uid) {
        return uid + new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date()) + ".wav";
    }

    private void stop() {
        if (!mRecording) {
            return;
        }
        mRecording = false;
        try {
            mThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        mRecord.stop();
        mRecord.release();
        mRecord = null;
    }

    /** The peak of 16-bit little-endian samples, as 0 to 13. */
    private static int level(byte[] data, int length) {
        int peak = 0;
        for (int i = 0; i + 1 < length; i += 2) {
            peak = Math.max(peak, Math.abs((short) ((data[i] & 0xff) | (data[i + 1] << 8))));
        }
        return Math.min(13, peak * 14 / 32768);
    }

    private static void writeHeader(RandomAccessFile out, long dataLength) throws IOException {
        out.seek(0);
        out.writeBytes("RIFF");
        out.writeInt(Integer.reverseBytes((int) (36 + dataLength)));
        out.writeBytes("WAVEfmt ");
        out.writeInt(Integer.reverseBytes(16));
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeInt(Integer.reverseBytes(SAMPLE_RATE));
        out.writeInt(Integer.reverseBytes(BYTE_RATE));
        out.writeShort(Short.reverseBytes((short) 2));
        out.writeShort(Short.reverseBytes((short) 16));
        out.writeBytes("data");
        out.writeInt(Integer.reverseBytes((int) dataLength));
    }
}
