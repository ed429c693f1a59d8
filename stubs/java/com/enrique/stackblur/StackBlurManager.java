/*
 * Stand-in for the android-stackblur library's StackBlurManager, which no package registry serves:
 * only the members this app calls. It blurs with a box filter of the given radius, run over the
 * rows and then over the columns (each pass writes its result transposed, so the second pass
 * works on rows again and transposes the image back).
 */
package com.enrique.stackblur;

import android.graphics.Bitmap;

public class StackBlurManager {
    private final Bitmap mImage;
    private Bitmap mResult;

    public StackBlurManager(Bitmap image) {
        mImage = image;
    }

    /** Returns a new blurred bitmap; the source bitmap is left as it is. */
    public Bitmap process(int radius) {
        int width = mImage.getWidth();
        int height = mImage.getHeight();
        int[] pixels = new int[width * height];
        mImage.getPixels(pixels, 0, width, 0, 0, width, height);
        if (radius > 0) {
            int[] transposed = new int[width * height];
            blurRows(pixels, transposed, width, height, radius);
            blurRows(transposed, pixels, height, width, radius);
        }
        mResult = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        return mResult;
    }

    public Bitmap returnBlurredImage() {
        return mResult;
    }

    /**
     * Averages each pixel of src (w x h) with the radius pixels on either side in its row, edge
     * pixels repeated, and writes the result into dst transposed (h x w).
     */
    private static void blurRows(int[] src, int[] dst, int w, int h, int radius) {
        int div = 2 * radius + 1;
        for (int y = 0; y < h; y++) {
            int row = y * w;
            int a = 0, r = 0, g = 0, b = 0;
            for (int i = -radius; i <= radius; i++) {
                int p = src[row + clamp(i, w)];
                a += p >>> 24;
                r += (p >> 16) & 0xff;
                g += (p >> 8) & 0xff;
                b += p & 0xff;
            }
            for (int x = 0; x < w; x++) {
                dst[x * h + y] = (a / div) << 24 | (r / div) << 16 | (g / div) << 8 | (b / div);
                int out = src[row + clamp(x - radius, w)];
                int in = src[row + clamp(x + radius + 1, w)];
                a += (in >>> 24) - (out >>> 24);
                r += ((in >> 16) & 0xff) - ((out >> 16) & 0xff);
                g += ((in >> 8) & 0xff) - ((out >> 8) & 0xff);
                b += (in & 0xff) - (out & 0xff);
            }
        }
    }

    private static int clamp(int i, int size) {
        return i < 0 ? 0 : (i >= size ? size - 1 : i);
    }
}
