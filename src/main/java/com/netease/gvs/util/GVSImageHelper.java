/*
 * Wraps the Universal Image Loader singleton so callers can display images by category. Each
 * category picks a URI prefix, a thumbnail-size query suffix and a set of placeholder and caching
 * options from three static maps, all filled once during class initialization. The class also
 * launches the image picker activity and saves bitmaps as JPEG files, evicting stale cached
 * copies. It downloads one activity image to a fixed path, shrinks picked images first by sampling
 * and then by JPEG quality, reads photo orientation and takes scaled-down screenshots. The static
 * initializers read dimension resources through the application instance, so that instance must
 * exist before this class is first used.
 */
package com.netease.gvs.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;

import com.netease.gvs.R;
import com.netease.gvs.activity.GVSImageActivity;
import com.netease.gvs.app.GVSApplication;
import com.netease.gvs.app.GVSConfig;
import com.netease.gvs.fragment.GVSEventBusFragment;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class GVSImageHelper {

    /**
     * Selects the display path in displayImage. LOCAL_IMAGE has only a prefix and no options
     * entry, and OTHER_IMAGE has options but no placeholders and no suffix.
     */
    public static enum GVSImageType {
        LOCAL_IMAGE,
        AVATAR_IMAGE,
        VIDEO_IMAGE,
        GAME_IMAGE,
        FAVORITE_VIDEO_IMAGE,
        OTHER_IMAGE,
        COMMENT_IMAGE,
    }

    private final static String TAG = GVSImageHelper.class.getSimpleName();

    /**
     * Request code passed to startActivityForResult by both requestImage overloads, so the
     * picker's result can be matched against it when it comes back.
     */
    public final static int IMAGE_REQUEST_CODE = 1;

    public static final int GAME_THUMBNAIL_SIZE;

    public static final int USER_THUMBNAIL_SIZE;

    public static final int COMMENT_THUMBNAIL_SIZE;

    static {
        // Pixel sizes are read once here. The suffix map below embeds them, so this block must run
        // before that map is built, which Java's textual order of static initializers guarantees.
        GAME_THUMBNAIL_SIZE = GVSApplication.getInstance().getResources().getDimensionPixelSize(
                R.dimen.game_thumbnail_size);
        USER_THUMBNAIL_SIZE = GVSApplication.getInstance().getResources().getDimensionPixelSize(
                R.dimen.user_thumbnail_size);
        COMMENT_THUMBNAIL_SIZE = GVSApplication.getInstance().getResources().getDimensionPixelSize(
                R.dimen.comment_thumbnail_size);
    }

    private static final DisplayImageOptions avatarOptions;
    private static final DisplayImageOptions gameOptions;
    private static final DisplayImageOptions commentOptions;
    private static final DisplayImageOptions videoOptions;
    private static final DisplayImageOptions favoriteVideoOptions;
    private static final DisplayImageOptions otherOptions;

    static {
        // The avatar, game, comment, video and favorite-video options each show one placeholder
        // drawable for an empty URI, while loading and on failure; the comment options reuse the
        // game placeholder. Every option set caches in memory and on disk.
        avatarOptions = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.user_avatar_loading)
                .showImageOnLoading(R.drawable.user_avatar_loading)
                .showImageOnFail(R.drawable.user_avatar_loading)
                .cacheInMemory(true).cacheOnDisk(true).build();
        gameOptions = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.game_icon_loading)
                .showImageOnLoading(R.drawable.game_icon_loading)
                .showImageOnFail(R.drawable.game_icon_loading)
                .cacheInMemory(true).cacheOnDisk(true).build();
        commentOptions = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.game_icon_loading)
                .showImageOnLoading(R.drawable.game_icon_loading)
                .showImageOnFail(R.drawable.game_icon_loading)
                .cacheInMemory(true).cacheOnDisk(true).build();
        videoOptions = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.video_image_loading)
                .showImageOnLoading(R.drawable.video_image_loading)
                .showImageOnFail(R.drawable.video_image_loading)
                .cacheInMemory(true).cacheOnDisk(true).build();
        favoriteVideoOptions = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.favorite_video_image_loading)
                .showImageOnLoading(R.drawable.favorite_video_image_loading)
                .showImageOnFail(R.drawable.favorite_video_image_loading)
                .cacheInMemory(true).cacheOnDisk(true).build();
        // Sets no placeholder drawables, only caching.
        otherOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true).cacheOnDisk(true).build();
    }

    /**
     * Options per type. A type missing here, namely LOCAL_IMAGE, falls back to the loader's
     * configured default options in displayImage.
     */
    private static final Map<GVSImageType, DisplayImageOptions> IMAGE_DISPLAY_OPTION =
            new HashMap<GVSImageType, DisplayImageOptions>() {
                {
                    put(GVSImageType.AVATAR_IMAGE, avatarOptions);
                    put(GVSImageType.GAME_IMAGE, gameOptions);
                    put(GVSImageType.COMMENT_IMAGE, commentOptions);
                    put(GVSImageType.VIDEO_IMAGE, videoOptions);
                    put(GVSImageType.FAVORITE_VIDEO_IMAGE, favoriteVideoOptions);
                    put(GVSImageType.OTHER_IMAGE, otherOptions);
                }
            };

    private static final Map<GVSImageType, String> IMAGE_URI_PREFIX =
            new HashMap<GVSImageType, String>() {
                {
                    put(GVSImageType.LOCAL_IMAGE, "file://");
                }
            };

    /**
     * Suffix appended to the URI to ask for a square thumbnail. For example, with a 96 px user
     * size the avatar suffix is "?imageView&thumbnail=96y96". Types not listed get no suffix.
     */
    private static final Map<GVSImageType, String> IMAGE_URI_SUFFIX =
            new HashMap<GVSImageType, String>() {
                {
                    put(GVSImageType.AVATAR_IMAGE,
                            "?imageView&thumbnail="
                                    + USER_THUMBNAIL_SIZE + "y"
                                    + USER_THUMBNAIL_SIZE);
                    put(GVSImageType.GAME_IMAGE,
                            "?imageView&thumbnail="
                                    + GAME_THUMBNAIL_SIZE + "y"
                                    + GAME_THUMBNAIL_SIZE);
                    put(GVSImageType.COMMENT_IMAGE,
                            "?imageView&thumbnail="
                                    + COMMENT_THUMBNAIL_SIZE + "y"
                                    + COMMENT_THUMBNAIL_SIZE);
                }
            };

    /**
     * Writes the bitmap as a quality-100 JPEG to filePath, replacing any existing file. An
     * IOException goes to the exception handler and is not rethrown, so callers cannot tell
     * failure from success.
     */
    public static void saveImage(Bitmap bm, String filePath) {
        try {
            File file = new File(filePath);

            if (file.exists() && file.delete()) {
                MemoryCacheUtils.removeFromCache("file://" + filePath,
                        ImageLoader.getInstance().getMemoryCache());
                DiskCacheUtils.removeFromCache("file://" + filePath,
                        ImageLoader.getInstance().getDiskCache());
            }

            // If createNewFile returns false, for example because the old file could not be
            // removed, nothing is written.
            if (file.createNewFile()) {
                BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));
                bm.compress(Bitmap.CompressFormat.JPEG, 100, bos);

                bos.flush();
                bos.close();
            }
        } catch (IOException e) {
            GVSExceptionHandler.handleException(e);
        }
    }

    /**
     * Starts the picker activity with the pickup and edit types as serializable extras; the result
     * comes back to this activity under IMAGE_REQUEST_CODE.
     */
    public static void requestImage(Activity activity,
                                    GVSImageActivity.GVSImagePickupType imagePickupType,
                                    GVSImageActivity.GVSImageEditType imageEditType) {
        Intent intent = new Intent(activity, GVSImageActivity.class);
        Bundle mBundle = new Bundle();
        mBundle.putSerializable("image-pickup-type", imagePickupType);
        mBundle.putSerializable("image-edit-type", imageEditType);
        intent.putExtras(mBundle);
        activity.startActivityForResult(intent, IMAGE_REQUEST_CODE);
    }

    /**
     * Fragment variant: the result is delivered to the fragment, and the fragment's page id is
     * added as an extra. The fragment must be a GVSEventBusFragment, or the cast throws
     * ClassCastException.
     */
    public static void requestImage(Fragment fragment,
                                    GVSImageActivity.GVSImagePickupType imagePickupType,
                                    GVSImageActivity.GVSImageEditType imageEditType) {
        Intent intent = new Intent(fragment.getActivity(), GVSImageActivity.class);
        Bundle mBundle = new Bundle();
        mBundle.putSerializable("image-pickup-type", imagePickupType);
        mBundle.putSerializable("image-edit-type", imageEditType);
        mBundle.putInt("page_id", ((GVSEventBusFragment) fragment).getPageId());
        intent.putExtras(mBundle);
        fragment.startActivityForResult(intent, IMAGE_REQUEST_CODE);
    }

    private static void displayImage(GVSImageType imageType, String uri, ImageView imageView) {
        displayImage(imageType, uri, imageView, null);
    }

    private static void displayImage(GVSImageType imageType, String uri, ImageView imageView,
                                     ImageLoadingListener listener) {
        if (uri == null || imageView == null) return;

        if(uri.contains(GVSApplication.getInstance().getPackageName()))
        {
            imageType = GVSImageType.LOCAL_IMAGE;
        }

        String fullUri = uri;
        if (IMAGE_URI_PREFIX.containsKey(imageType)) {
            fullUri = IMAGE_URI_PREFIX.get(imageType) + fullUri;
        }

        if (IMAGE_URI_SUFFIX.containsKey(imageType)) {
            fullUri = fullUri + IMAGE_URI_SUFFIX.get(imageType);
        }

        // LOCAL_IMAGE has no entry in the options map, so it takes the else branch and uses the
        // loader's defaults.
        if (IMAGE_DISPLAY_OPTION.containsKey(imageType)) {
            ImageLoader.getInstance().displayImage(
                    fullUri, imageView, IMAGE_DISPLAY_OPTION.get(imageType), listener);
        } else {
            ImageLoader.getInstance().displayImage(fullUri, imageView, listener);
        }

    }

    /**
     * Each public display method fixes one image type and delegates to displayImage.
     */
    public static void displayAvatar(String uri, ImageView imageView) {
        displayImage(GVSImageType.AVATAR_IMAGE, uri, imageView);
    }

    public static void displayVideoImage(String uri, ImageView imageView) {
        displayImage(GVSImageType.VIDEO_IMAGE, uri, imageView);
    }

    public static void displayFavoriteVideoImage(String uri, ImageView imageView) {
        displayImage(GVSImageType.FAVORITE_VIDEO_IMAGE, uri, imageView);
    }

    public static void displayGameImage(String uri, ImageView imageView) {
        displayImage(GVSImageType.GAME_IMAGE, uri, imageView);
    }

    public static void displayLocalImage(String uri, ImageView imageView) {
        displayImage(GVSImageType.LOCAL_IMAGE, uri, imageView);
    }

    public static void displayLocalImage(String uri, ImageView imageView,
                                         ImageLoadingListener listener) {
        displayImage(GVSImageType.LOCAL_IMAGE, uri, imageView, listener);
    }

    public static void displayCommentImage(String uri, ImageView imageView) {
        displayImage(GVSImageType.COMMENT_IMAGE, uri, imageView);
    }

    public static void displayOtherImage(String uri, ImageView imageView) {
        displayImage(GVSImageType.OTHER_IMAGE, uri, imageView);
    }

    public static void displayOtherImage(String uri, ImageView imageView,
                                         ImageLoadingListener listener) {
        displayImage(GVSImageType.OTHER_IMAGE, uri, imageView, listener);
    }

    /**
     * Shows the file stored at the fixed activity image path. loadActivityImage fills that path
     * and clearActivityImage empties it.
     */
    public static void displayActivityImage(ImageView imageView) {
        displayImage(GVSImageType.LOCAL_IMAGE, GVSConfig.ACTIVITY_IMAGE, imageView);
    }

    /**
     * True when no file remains afterwards, either because none existed or because the delete
     * succeeded.
     */
    public static boolean clearActivityImage() {
        File file = new File(GVSConfig.ACTIVITY_IMAGE);
        return !file.exists() || file.delete();
    }

    public static void loadActivityImage(String url) {
        loadImage(url, GVSConfig.ACTIVITY_IMAGE);
    }

    public static boolean activityImageExists() {
        File file = new File(GVSConfig.ACTIVITY_IMAGE);
        return file.exists();
    }

    /**
     * Downloads asynchronously and, on completion, writes the bitmap through saveImage to
     * imageName, which is used as a full file path. Failures and cancellations do nothing, so any
     * previous file stays in place.
     */
    public static void loadImage(String url, final String imageName) {
        ImageLoader.getInstance().loadImage(url, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String s, View view) {
            }

            @Override
            public void onLoadingFailed(String s, View view, FailReason failReason) {
            }

            @Override
            public void onLoadingComplete(String s, View view, Bitmap loadedImage) {
                GVSImageHelper.saveImage(loadedImage, imageName);
            }

            @Override
            public void onLoadingCancelled(String s, View view) {
            }
        });
    }

    /**
     * Loads the image synchronously, which blocks the calling thread, then inserts it into the
     * media store under a name built from the package name and the current time in milliseconds. A
     * null result from insertImage returns before the media scan broadcast.
     */
    public static void saveImageLocal(Context context, String imagePath) {
        String fileName = GVSApplication.getInstance().getPackageName() + "_" + System.currentTimeMillis() + ".jpg";
        Bitmap bmp = ImageLoader.getInstance().loadImageSync(imagePath);

        String uri = MediaStore.Images.Media.insertImage(context.getContentResolver(), bmp,
                fileName, "");
        if (uri == null) return;

        context.sendBroadcast(new Intent(
                Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse(uri)));
    }

    /**
     * Empties the loader's disk cache; the memory cache is left untouched.
     */
    public static void clearCache() {
        ImageLoader.getInstance().clearDiskCache();
        long size = ImageLoader.getInstance().getDiskCache().getDirectory().length();
    }

    /**
     * Sums the byte lengths of the entries directly inside the disk cache directory; it does not
     * descend into subdirectories.
     */
    public static long getCacheSize() {
        File[] files = ImageLoader.getInstance().getDiskCache().getDirectory().listFiles();
        long size = 0l;

        for (File file : files) {
            size += file.length();
        }

        return size;
    }

    /**
     * Captures the whole window, status bar included, from the decor view's drawing cache. The
     * result is scaled to one eighth in each dimension, so 1080x1920 becomes 135x240.
     */
    public static Bitmap takeScreenShot(Activity activity) {
        View view = activity.getWindow().getDecorView();
        view.setDrawingCacheEnabled(true);
        view.buildDrawingCache();
        Bitmap bm = view.getDrawingCache();

        return Bitmap.createScaledBitmap(bm, bm.getWidth() / 8, bm.getHeight() / 8, false);
    }

    public static Bitmap takeScreenShotWithoutStateBar(Activity activity) {
        View view = activity.getWindow().getDecorView();
        view.setDrawingCacheEnabled(true);
        view.buildDrawingCache();
        Bitmap bm = view.getDrawingCache();

        Rect frame = new Rect();
        // The top of the visible frame is taken as the status bar height.
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame); //当前屏幕尺寸
        int statusBarHeight = frame.top; //状态栏高度

        DisplayMetrics metrics = new DisplayMetrics();  //屏幕宽高
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;

        // Crops from that top edge down to the display height. For example, with a 1920 px display
        // and a 75 px bar, the crop starts at y=75 and is 1845 px tall.
        Bitmap resBm = Bitmap.createBitmap(bm, 0, statusBarHeight, width, height - statusBarHeight);     //去掉状态栏
        // bm comes from the drawing cache, so the crop has to run before the cache is destroyed.
        // The result is then scaled to one eighth, as in takeScreenShot.
        view.destroyDrawingCache();
        return Bitmap.createScaledBitmap(resBm, resBm.getWidth() / 8, resBm.getHeight() / 8, false);
    }

    /**
     * Re-encodes as JPEG starting at quality 100, lowering it by 10 until the encoded size in KB
     * (integer division) is at most maxSize, then decodes those bytes back. Example: with maxSize
     * 200, 350 KB at quality 100 and 190 KB at quality 90, the loop stops at 90.
     */
    private static Bitmap compressByQuality(Bitmap bitmap, int maxSize) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int quality = 100;
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);

        while (baos.toByteArray().length / 1024 > maxSize) {
            quality = quality - 10;
            baos.reset();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
        }

        return BitmapFactory.decodeByteArray(baos.toByteArray(), 0, baos.toByteArray().length);
    }

    /**
     * The first pass decodes only bounds. The sample size becomes the larger of the two ceiling
     * ratios whenever either exceeds 1. Example: 4000x3000 with a 1000x1000 target gives ratios 4
     * and 3, so inSampleSize is 4.
     */
    private static Bitmap compressBySize(String pathName, int targetWidth,
                                         int targetHeight) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        Bitmap bitmap = BitmapFactory.decodeFile(pathName, opts);
        int imgWidth = opts.outWidth;
        int imgHeight = opts.outHeight;
        int widthRatio = (int) Math.ceil(imgWidth / (float) targetWidth);
        int heightRatio = (int) Math.ceil(imgHeight / (float) targetHeight);

        if (widthRatio > 1 || heightRatio > 1) {
            if (widthRatio > heightRatio) {
                opts.inSampleSize = widthRatio;
            } else {
                opts.inSampleSize = heightRatio;
            }
        }

        opts.inJustDecodeBounds = false;
        bitmap = BitmapFactory.decodeFile(pathName, opts);

        return bitmap;
    }

    /**
     * Reads the whole stream into memory first because the data is decoded twice, once for bounds
     * and once for pixels. The stream is not closed here; the caller owns it.
     */
    public static Bitmap compressBySize(InputStream is, int targetWidth,
                                         int targetHeight) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buff = new byte[1024];
        int len;

        while((len = is.read(buff)) != -1) {
            baos.write(buff, 0, len);
        }

        byte[] data = baos.toByteArray();

        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        Bitmap bitmap = BitmapFactory.decodeByteArray(data ,0 ,data.length, opts);
        int imgWidth = opts.outWidth;
        int imgHeight = opts.outHeight;
        int widthRatio = (int) Math.ceil(imgWidth / (float) targetWidth);
        int heightRatio = (int) Math.ceil(imgHeight / (float) targetHeight);

        // Nothing is sampled when the image already fits both targets, so small images are decoded
        // at full size and never enlarged. The decoder may round a sample size down to a power of
        // two, for example 3 to 2.
        if (widthRatio > 1 || heightRatio > 1) {
            if (widthRatio > heightRatio) {
                opts.inSampleSize = widthRatio;
            } else {
                opts.inSampleSize = heightRatio;
            }
        }

        opts.inJustDecodeBounds = false;
        bitmap = BitmapFactory.decodeByteArray(data ,0 ,data.length, opts);

        return bitmap;
    }

    /**
     * Samples down to a square bound, then re-encodes to fit the byte limit.
     */
    public static Bitmap compressAvatar(InputStream inputStream) throws IOException {
        return compressByQuality(compressBySize(inputStream, GVSConfig.AVATAR_MAX_WIDTH_HEIGHT, GVSConfig.AVATAR_MAX_WIDTH_HEIGHT), GVSConfig.IMAGE_MAX_SIZE);
    }

    /**
     * Same pipeline as compressAvatar, but with separate width and height bounds.
     */
    public static Bitmap compressImage(InputStream inputStream) throws IOException {
        return compressByQuality(compressBySize(inputStream, GVSConfig.IMAGE_MAX_WIDTH, GVSConfig.IMAGE_MAX_HEIGHT), GVSConfig.IMAGE_MAX_SIZE);
    }

    /**
     * The input stream is closed even if decoding throws, and saveImage runs only after it is
     * closed.
     */
    public static void compressImage(Context context, Uri srcUri, Uri dstUri) throws IOException {
        InputStream is = context.getContentResolver().openInputStream(srcUri);
        Bitmap bm;
        try {
            bm = GVSImageHelper.compressImage(is);
        } finally {
            is.close();
        }
        // dstUri must carry a filesystem path, since only getPath() is used.
        GVSImageHelper.saveImage(bm, dstUri.getPath());
    }

    /**
     * Returns a rotation in degrees, 0 by default. content: URIs return the media store
     * orientation column as stored, and file: URIs map the EXIF tag to 90, 180 or 270. Other
     * schemes, other EXIF values and read errors leave 0.
     */
    public static int readImageDegree(Context context, Uri uri) {
        int degree = 0;

        if (uri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
            String[] projection = { MediaStore.Images.ImageColumns.ORIENTATION };
            Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);

            try {
                // An empty cursor leaves the degree at 0.
                if (cursor.moveToFirst()) {
                    degree = cursor.getInt(0);
                }
            } finally {
                cursor.close();
            }
        } else if (uri.getScheme().equals(ContentResolver.SCHEME_FILE)) {
            ExifInterface exif;

            try {
                exif = new ExifInterface(uri.getPath());
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90: degree = 90; break;
                    case ExifInterface.ORIENTATION_ROTATE_180: degree = 180; break;
                    case ExifInterface.ORIENTATION_ROTATE_270: degree = 270; break;
                }
            } catch (IOException e) {
                GVSExceptionHandler.handleException(e);
            }
        }

        return degree;
    }

    /**
     * The drawable's own bitmap, or the drawable drawn at its intrinsic size (at least 1x1). Null
     * gives null.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable == null) return null;
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // Drawables without an intrinsic size report -1, which the max turns into 1.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, drawable.getIntrinsicWidth()),
                Math.max(1, drawable.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Rotates about the origin with filtering. createBitmap sizes the result to the rotated
     * bounds, so 90 or 270 degrees swaps width and height.
     */
    public static Bitmap rotateImage(Bitmap bitmap, int degree) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
