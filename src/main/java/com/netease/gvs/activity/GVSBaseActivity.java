/*
 * Lets a fragment ask for an image from the camera or gallery, or a video from the gallery, by
 * starting other activities for a result. requestImage records the asking fragment's page id, the
 * target file and the pick and edit types. onActivityResult then routes each result by request
 * code and edit type, sometimes through the crop and edit screens, which report back under a
 * shared request code. A finished pick is posted on the shared event bus as an IMAGE_PICK event
 * carrying the page id, or as a PAGE_VIDEO_PICK event. The pending request is kept in the
 * saved-instance bundle, so a result that arrives after recreation is still routed.
 */
package com.netease.gvs.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

import com.kbeanie.imagechooser.api.ChosenVideo;
import com.kbeanie.imagechooser.api.VideoChooserListener;
import com.kbeanie.imagechooser.api.VideoChooserManager;
import com.netease.gvs.app.GVSEventBusManager;
import com.netease.gvs.event.GVSOtherEvent;
import com.netease.gvs.event.GVSOtherEvent.GVSOtherEventType;
import com.netease.gvs.event.GVSPageEvent;
import com.netease.gvs.event.GVSPageEvent.GVSPageEventType;
import com.netease.gvs.fragment.GVSEventBusFragment;
import com.netease.gvs.util.GVSExceptionHandler;
import com.netease.gvs.util.GVSImageHelper;
import com.netease.gvs.util.GVSLogger;
import com.netease.gvs.util.GVSUtils;

import java.io.File;
import java.io.IOException;

public class GVSBaseActivity extends AppCompatActivity implements VideoChooserListener {

    private static final String TAG = GVSBaseActivity.class.getSimpleName();
    /**
     * The names are fixed, so every request reuses and overwrites the same two files: the result
     * in the app's files directory and the camera capture in its temporary location.
     */
    private static final String RESULT_FILE_NAME = "_image_dst.jpg";
    private static final String TMP_FILE_NAME = "_image_src.jpg";

    public static final String PAGE_ID = "page_id";
    public static final String CHOOSE_TYPE = "choose_type";

    /**
     * Crop and edit both return under RESULT_REQUEST_CODE, so for that code mImageEditType, not
     * the code itself, tells which step just ended.
     */
    private static final int CAMERA_REQUEST_CODE = 1;
    private static final int GALLERY_REQUEST_CODE = 0;
    private static final int RESULT_REQUEST_CODE = 2;

    /**
     * Page id of the fragment that made the current request; it is copied into every IMAGE_PICK
     * bundle so listeners can tell whose pick it is.
     */
    private int mRequestPageID;
    private Uri mSaveUri;
    private Uri mSourceUri;

    public enum GVSImagePickupType {
        GALLERY, CAMERA, GALLERY_VIDEO
    }

    public enum GVSImageEditType {
        CROP, EDIT, CROP_EDIT, NONE
    }

    private GVSImagePickupType mImagePickupType;
    private GVSImageEditType mImageEditType;
    private VideoChooserManager mVideoChooserManager;
    /**
     * Passed to VideoChooserManager and kept across recreation under CHOOSE_TYPE; in this class
     * only onRestoreInstanceState assigns it, so otherwise it stays 0.
     */
    private int chooserType;
    /**
     * True between onResume and onPause, so subclasses can check whether this screen is in the
     * foreground.
     */
    protected boolean isShowing;

    @Override
    public void onResume() {
        super.onResume();
        isShowing = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        isShowing = false;
    }

    /**
     * Must run before any result arrives, because onActivityResult switches on mImageEditType and
     * a switch on a null enum throws NullPointerException. The fragment must be a
     * GVSEventBusFragment, or the cast throws ClassCastException.
     */
    public void requestImage(Fragment fragment, GVSImagePickupType imagePickupType, GVSImageEditType imageEditType) {
        mRequestPageID = ((GVSEventBusFragment) fragment).getPageId();
        File file = new File(getFilesDir(), RESULT_FILE_NAME);
        mSaveUri = Uri.fromFile(file);
        mImagePickupType = imagePickupType;
        mImageEditType = imageEditType;
        pickImage();
    }

    /**
     * GALLERY and GALLERY_VIDEO both start a chooser under GALLERY_REQUEST_CODE, so
     * onActivityResult tells them apart only by mImagePickupType.
     */
    private void pickImage() {
        switch (mImagePickupType) {
            case CAMERA:
                pickFromCamera();
                break;
            case GALLERY:
                pickFromGallery();
                break;
            case GALLERY_VIDEO:
                pickVideoFromGallery();
            default:
                break;
        }
    }

    /**
     * The capture goes to _image_src.jpg in a gvs folder under the public DCIM directory when
     * GVSUtils.hasSDCard() is true, and otherwise to the app's files directory. mSourceUri keeps
     * that location because, with EXTRA_OUTPUT set, the camera writes the picture there rather
     * than returning it in the result intent.
     */
    public void pickFromCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File file;
        if (GVSUtils.hasSDCard()) {
            file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "gvs");
            // Creates the gvs folder if it is absent, so the target path exists before the camera
            // writes to it. The return value is not checked, and it is false when the folder
            // already exists.
            file.mkdirs();
        } else
            file = getFilesDir();
        mSourceUri = Uri.fromFile(new File(file, TMP_FILE_NAME));
        intent.putExtra(MediaStore.EXTRA_OUTPUT, mSourceUri);
        startActivityForResult(intent, CAMERA_REQUEST_CODE);
    }

    public void pickFromGallery() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(intent, GALLERY_REQUEST_CODE);
    }

    public void pickVideoFromGallery() {
        Intent intent = new Intent();
        intent.setType("video/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(intent, GALLERY_REQUEST_CODE);
    }

    /**
     * Rebuilds the chooser manager from the current chooserType, with this activity as listener,
     * so that onVideoChosen receives its results.
     */
    private void reinitializeChooser() {
        mVideoChooserManager = new VideoChooserManager(this, this.chooserType);
        mVideoChooserManager.setVideoChooserListener(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // chooserType and the pending pick are persisted by this class.
        outState.putInt(CHOOSE_TYPE, this.chooserType);
        // These keys must match the ones read in onRestoreInstanceState; the two enums are stored
        // as Serializable and the Uris as Parcelable.
        outState.putSerializable("state_pickup_type", mImagePickupType);
        outState.putSerializable("state_edit_type", mImageEditType);
        outState.putInt("state_page_id", mRequestPageID);
        outState.putParcelable("state_source_uri", mSourceUri);
        outState.putParcelable("state_save_uri", mSaveUri);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // chooserType keeps its current value when CHOOSE_TYPE is absent. The other fields are
        // always overwritten, and a missing key gives null, or 0 for the page id.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(CHOOSE_TYPE)) {
                this.chooserType = savedInstanceState.getInt(CHOOSE_TYPE);
            }
            mImagePickupType = (GVSImagePickupType) savedInstanceState.getSerializable("state_pickup_type");
            mImageEditType = (GVSImageEditType) savedInstanceState.getSerializable("state_edit_type");
            mRequestPageID = savedInstanceState.getInt("state_page_id");
            mSourceUri = savedInstanceState.getParcelable("state_source_uri");
            mSaveUri = savedInstanceState.getParcelable("state_save_uri");
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled result only marks this activity's own result as cancelled. Nothing is
        // posted, and the pending fields are left unchanged.
        if (resultCode == RESULT_CANCELED) {
            setResult(RESULT_CANCELED);
        }
        if (resultCode != RESULT_CANCELED) {
            GVSLogger.e(TAG, "onActivityResult:" + requestCode + ", " + mImageEditType);
            // Request codes other than 0, 1, 2 and 295 are ignored.
            switch (requestCode) {
                case GALLERY_REQUEST_CODE:
                    // CROP and CROP_EDIT both begin with the crop screen; CROP_EDIT is switched to
                    // EDIT later, when the crop result comes back under RESULT_REQUEST_CODE.
                    switch (mImageEditType) {
                        case CROP:
                            startImageCrop(data.getData());
                            break;
                        case EDIT:
                            startImageEdit(data.getData());
                            break;
                        case CROP_EDIT:
                            startImageCrop(data.getData());
                            break;
                        case NONE:
                            // With no data nothing is posted. A video's picked Uri is posted as it
                            // is, but an image is first compressed into mSaveUri, and the event
                            // carries that file rather than the picked Uri.
                            if (data == null) break;
                            Bundle bundle = new Bundle();
                            if (mImagePickupType == GVSImagePickupType.GALLERY_VIDEO) {
                                bundle.putParcelable(GVSPageEventType.PAGE_VIDEO_PICK.toString(), data.getData());
                                GVSEventBusManager.getEventBus().post(
                                        new GVSPageEvent(GVSPageEventType.PAGE_VIDEO_PICK, bundle));
                            } else {
                                try {
                                    // If compression throws, the exception is reported and no
                                    // event is posted.
                                    GVSImageHelper.compressImage(this, data.getData(), mSaveUri);
                                } catch (IOException e) {
                                    GVSExceptionHandler.handleException(e);
                                    return;
                                }
                                bundle.putParcelable(GVSOtherEventType.IMAGE_PICK.toString(), mSaveUri);
                                bundle.putInt(PAGE_ID, mRequestPageID);
                                putSelectedItem(bundle, mSaveUri);
                                GVSEventBusManager.getEventBus().post(
                                        new GVSOtherEvent(GVSOtherEventType.IMAGE_PICK, bundle));
                            }
                            break;
                    }
                    break;
                case CAMERA_REQUEST_CODE:
                    switch (mImageEditType) {
                        case CROP:
                            // The camera branches ignore data and read the picture from
                            // mSourceUri, where pickFromCamera told the camera to write it.
                            startImageCrop(mSourceUri);
                            break;
                        case EDIT:
                            startImageEdit(mSourceUri);
                            break;
                        case CROP_EDIT:
                            startImageCrop(mSourceUri);
                            break;
                        case NONE:
                            Bundle bundle = new Bundle();
                            if (mImagePickupType == GVSImagePickupType.GALLERY_VIDEO) {
                                bundle.putParcelable(GVSPageEventType.PAGE_VIDEO_PICK.toString(), mSourceUri);
                                GVSEventBusManager.getEventBus().post(
                                        new GVSPageEvent(GVSPageEventType.PAGE_VIDEO_PICK, bundle));
                            } else {
                                try {
                                    // Compresses the captured file into mSaveUri; on IOException
                                    // the error is reported and no event is posted.
                                    GVSImageHelper.compressImage(this, mSourceUri, mSaveUri);
                                } catch (IOException e) {
                                    GVSExceptionHandler.handleException(e);
                                    return;
                                }
                                bundle.putParcelable(GVSOtherEventType.IMAGE_PICK.toString(), mSaveUri);
                                bundle.putInt(PAGE_ID, mRequestPageID);
                                putSelectedItem(bundle, mSaveUri);
                                GVSEventBusManager.getEventBus().post(
                                        new GVSOtherEvent(GVSOtherEventType.IMAGE_PICK, bundle));
                            }
                            break;
                    }
                    break;
                case RESULT_REQUEST_CODE:
                    switch (mImageEditType) {
                        case CROP:
                        case EDIT:
                            // The Uri posted is the one the crop or edit screen returns in data,
                            // not mSaveUri, and with no data nothing is posted. NONE has no case
                            // here because only CROP, EDIT and CROP_EDIT ever open those screens.
                            if (data != null) {
                                Bundle bundle = new Bundle();
                                bundle.putParcelable(GVSOtherEventType.IMAGE_PICK.toString(), data.getData());
                                bundle.putInt(PAGE_ID, mRequestPageID);
                                putSelectedItem(bundle, data.getData());
                                GVSEventBusManager.getEventBus().post(
                                        new GVSOtherEvent(GVSOtherEventType.IMAGE_PICK, bundle));
                            }
                            break;
                        case CROP_EDIT:
                            // Worked CROP_EDIT example: after a gallery pick the crop result
                            // arrives here, the type becomes EDIT and the edit screen opens. Its
                            // result returns here again, now takes the EDIT branch and posts
                            // IMAGE_PICK once.
                            mImageEditType = GVSImageEditType.EDIT;
                            startImageEdit(data.getData());
                            break;
                    }
                    break;
                case 295:
                    // result from the video chooser
                    if (mVideoChooserManager == null) {
                        reinitializeChooser();
                    }
                    mVideoChooserManager.submit(requestCode, data);
                    break;
            }
        }
    }

    /**
     * The later pages (GVSGameProposalsFragment and the crop and preview pages) read a picked
     * image as its file path under "selected_items", media type 2 being one image.
     */
    private static void putSelectedItem(Bundle bundle, Uri uri) {
        // For a Uri built with Uri.fromFile, getPath returns the plain file path. For example,
        // mSaveUri yields the files directory followed by /_image_dst.jpg.
        bundle.putInt("media_type", 2);
        bundle.putString("selected_items", uri.getPath());
    }

    /**
     * Crop and edit both receive the picture as data and mSaveUri under the save-uri extra, and
     * both report back under RESULT_REQUEST_CODE.
     */
    private void startImageCrop(Uri uri) {
        Intent intent = new Intent(this, GVSImageCropActivity.class);
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("save-uri", mSaveUri);
        startActivityForResult(intent, RESULT_REQUEST_CODE);
    }

    private void startImageEdit(Uri uri) {
        Intent intent = new Intent(this, GVSImageEditActivity.class);
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("save-uri", mSaveUri);
        startActivityForResult(intent, RESULT_REQUEST_CODE);
    }

    /**
     * Uri.parse on an absolute file path gives a Uri with no scheme whose path is that file path.
     * It is posted as PAGE_VIDEO_PICK with no page id.
     */
    @Override
    public void onVideoChosen(final ChosenVideo video) {
        Bundle bundle = new Bundle();
        bundle.putParcelable(GVSPageEventType.PAGE_VIDEO_PICK.toString(), Uri.parse(new File(video.getVideoFilePath()).toString()));
        GVSEventBusManager.getEventBus().post(
                new GVSPageEvent(GVSPageEventType.PAGE_VIDEO_PICK, bundle));
    }

    @Override
    public void onError(final String reason) {
    }
}
