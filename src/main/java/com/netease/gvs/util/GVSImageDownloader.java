/*
 * Loads an image through Universal Image Loader's shared instance and writes the decoded bitmap
 * into the MediaStore image table. It then asks the media scanner to index the new entry. Progress
 * arrives as a whole percentage. Each of the three outcome callbacks calls onFinished once,
 * passing null on failure or cancel.
 */
package com.netease.gvs.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

/**
 * Saves a picture into the gallery as GVSImageHelper.saveImageLocal does, without blocking: the
 * listener hears of the download's progress in percent, then of the saved picture's content URI,
 * or of null when it could not be loaded or saved.
 */
public class GVSImageDownloader {

    public interface DownloadListener {
        void onProgress(int progress);

        void onFinished(String path);
    }

    public static void download(final Context context, String url, final DownloadListener listener) {
        ImageLoader.getInstance().loadImage(url, null, null, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
                // The millisecond timestamp keeps file names apart between saves, giving names of
                // the form <package>_<millis>.jpg.
                String fileName = context.getPackageName() + "_" + System.currentTimeMillis() + ".jpg";
                // insertImage returns the new row's content URI as a string, or null if the insert
                // failed. That value goes straight to onFinished.
                String uri = MediaStore.Images.Media.insertImage(context.getContentResolver(), bitmap,
                        fileName, "");
                if (uri != null) {
                    context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse(uri)));
                }
                listener.onFinished(uri);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                listener.onFinished(null);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                listener.onFinished(null);
            }
        }, new ImageLoadingProgressListener() {
            @Override
            public void onProgressUpdate(String imageUri, View view, int current, int total) {
                // Integer arithmetic truncates, so 512 of 2048 bytes gives 25. An unknown total of
                // 0 or less reports 0 instead of dividing by zero.
                listener.onProgress(total > 0 ? current * 100 / total : 0);
            }
        });
    }
}
