package com.netease.gvs.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.netease.gvs.app.GVSApplication;

import java.io.File;
import java.text.DecimalFormat;

public class GVSFileUtils {

    public static boolean deleteFile(String path) {
        return new File(path).delete();
    }

    /**
     * A path for a new file with the given suffix (".jpg") in the app's cache folder.
     */
    public static String createTempPath(String suffix) {
        return new File(GVSApplication.getInstance().getCacheDir(), "tmp_" + System.currentTimeMillis() + suffix).getPath();
    }

    /**
     * A file:// Uri gives its path. A content:// Uri gives the _data column of its MediaStore row,
     * or null when the provider has none.
     */
    public static String getPath(Context context, Uri uri) {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        String path = null;
        Cursor cursor = context.getContentResolver().query(uri,
                new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                path = cursor.getString(0);
            }
            cursor.close();
        }
        return path;
    }

    /**
     * Same units and format as GVSUtils.getFormatFileSize: 1536 gives "1.50KB", 0 gives "0B".
     */
    public static String getReadableFileSize(long size) {
        if (size == 0) {
            return "0B";
        }
        String[] units = { "B", "KB", "MB", "GB" };
        double value = size;
        int unit = 0;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return new DecimalFormat("#.00").format(value) + units[unit];
    }
}
