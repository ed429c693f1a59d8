/*
 * Declares static native methods with no Java bodies: callers pass video file paths and integer
 * arguments and receive an int or, for naGetFrame, a Bitmap from native code.
 */
package com.netease.ffmpeg;

import android.graphics.Bitmap;

public class NativeVideoHelper {

    public native static int naTrim(String inputFilename, String outputFilename, int start, int finish);
    public native static int naCompress(String inputFilename, String outputFilename, int WidthOut, int HeightOut, int rate);
    public native static int naCompressTrim(String inputFilename, String outputFilename, int WidthOut, int HeightOut, int rate, int startTime, int finishTime);
    public native static Bitmap naGetFrame(String videoFilename, int frameNumber);

}
