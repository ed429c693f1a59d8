/*
 * Stand-in for the image-chooser library's VideoChooserManager, which no package registry serves:
 * only the members this app calls. submit turns a picker's result into a file path: the path of a
 * file:// Uri, or the MediaStore _data column of a content:// Uri.
 */
package com.kbeanie.imagechooser.api;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

public class VideoChooserManager {
    private final Activity mActivity;
    private VideoChooserListener mListener;

    /** The chooser type tells picking from capturing; both answer in the result intent. */
    public VideoChooserManager(Activity activity, int chooserType) {
        mActivity = activity;
    }

    public void setVideoChooserListener(VideoChooserListener listener) {
        mListener = listener;
    }

    public void submit(int requestCode, Intent data) {
        Uri uri = data == null ? null : data.getData();
        String path = null;
        if (uri != null) {
            if ("file".equals(uri.getScheme())) {
                path = uri.getPath();
            } else if ("content".equals(uri.getScheme())) {
                try {
                    Cursor cursor = mActivity.getContentResolver().query(uri,
                            new String[] { MediaStore.Video.Media.DATA }, null, null, null);
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            path = cursor.getString(0);
                        }
                        cursor.close();
                    }
                } catch (IllegalArgumentException e) {
                    // the provider has no _data column
                }
            }
        }
        if (mListener == null) {
            return;
        }
        if (path == null) {
            mListener.onError("No file path for the chosen video: " + uri);
        } else {
            mListener.onVideoChosen(new ChosenVideo(path));
        }
    }
}
