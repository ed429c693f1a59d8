/*
 * A standalone picking screen that reads the page id, target Uri, pick type and edit type from the
 * intent that started it. It opens the camera or a gallery chooser, may chain the crop and edit
 * screens, then posts the result on the event bus and finishes. It replaces the base class's
 * result handling entirely, so an image picked without editing is posted as its original Uri
 * without compression, and request code 295 is not handled. Its nested enums share their names
 * with the base class's enums, so inside this class those names mean its own types.
 */
package com.netease.gvs.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;

import com.netease.gvs.app.GVSEventBusManager;
import com.netease.gvs.event.GVSOtherEvent;
import com.netease.gvs.event.GVSOtherEvent.GVSOtherEventType;
import com.netease.gvs.event.GVSPageEvent;
import com.netease.gvs.event.GVSPageEvent.GVSPageEventType;
import com.netease.gvs.util.GVSLogger;
import com.netease.gvs.util.GVSUtils;

import java.io.File;

public class GVSImageActivity extends GVSBaseActivity {

    private static final String TAG = GVSImageActivity.class.getSimpleName();
    /**
     * Default result file in the app's files directory, used when the intent carries no save-uri;
     * the camera capture goes to the temporary name instead.
     */
    private static final String RESULT_FILE_NAME = "_image.jpg";
    private static final String TMP_FILE_NAME = "_image_tmp.jpg";

    public static final String SAVE_URI = "save-uri";
    public static final String IMAGE_PICKUP_TYPE = "image-pickup-type";
    public static final String IMAGE_EDIT_TYPE = "image-edit-type";
    public static final String PAGE_ID = "page_id";

    private static final int CAMERA_REQUEST_CODE = 1;
    private static final int GALLERY_REQUEST_CODE = 0;
    private static final int RESULT_REQUEST_CODE = 2;

    /**
     * These private fields are separate from the base class's fields of the same names, which the
     * base class's own methods keep using.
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

    private GVSImagePickupType imagePickupType;
    private GVSImageEditType imageEditType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Picking starts only on first creation. After recreation the fields come back through
        // onRestoreInstanceState, and the screen waits for the pending result instead of launching
        // a second picker.
        if (savedInstanceState == null) {
            setupFromIntent();
            pickImage();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The base class saves its own, separate fields first, and none of its keys clash with
        // these.
        super.onSaveInstanceState(outState);
        outState.putSerializable(IMAGE_PICKUP_TYPE, imagePickupType);
        outState.putSerializable(IMAGE_EDIT_TYPE, imageEditType);
        outState.putParcelable(SAVE_URI, mSaveUri);
        outState.putParcelable("source-uri", mSourceUri);
        outState.putInt(PAGE_ID, mRequestPageID);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restores the values stored by onSaveInstanceState; the framework calls this only with a
        // non-null bundle.
        mSaveUri = savedInstanceState.getParcelable(SAVE_URI);
        mSourceUri = savedInstanceState.getParcelable("source-uri");
        mRequestPageID = savedInstanceState.getInt(PAGE_ID);
        imagePickupType = (GVSImagePickupType) savedInstanceState.getSerializable(IMAGE_PICKUP_TYPE);
        imageEditType = (GVSImageEditType) savedInstanceState.getSerializable(IMAGE_EDIT_TYPE);
    }

    private void pickImage() {
        GVSLogger.e(TAG, "pickImage");
        switch (imagePickupType) {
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
     * The intent must carry extras, because getExtras is used without a null check. Missing values
     * fall back to defaults: the save Uri becomes _image.jpg in the files directory, the pick type
     * CAMERA and the edit type EDIT. A missing page id reads as 0.
     */
    private void setupFromIntent() {
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        mRequestPageID = extras.getInt(PAGE_ID);
        mSaveUri = extras.getParcelable(SAVE_URI);
        if (mSaveUri == null) {
            File file = new File(getFilesDir(), RESULT_FILE_NAME);
            mSaveUri = Uri.fromFile(file);
        }
        imagePickupType = (GVSImagePickupType) extras.getSerializable(IMAGE_PICKUP_TYPE);
        if (imagePickupType == null) {
            imagePickupType = GVSImagePickupType.CAMERA;
        }
        imageEditType = (GVSImageEditType) extras.getSerializable(IMAGE_EDIT_TYPE);
        if (imageEditType == null) {
            imageEditType = GVSImageEditType.EDIT;
        }
    }

    @Override
    public void pickFromCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Unlike the base class, the capture goes straight into the public DCIM directory, or into
        // the files directory when GVSUtils.hasSDCard() is false, and no subfolder is created.
        File file = GVSUtils.hasSDCard() ? Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) : getFilesDir();
        mSourceUri = Uri.fromFile(new File(file, TMP_FILE_NAME));
        intent.putExtra(MediaStore.EXTRA_OUTPUT, mSourceUri);
        startActivityForResult(intent, CAMERA_REQUEST_CODE);
    }

    @Override
    public void pickFromGallery() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        GVSLogger.e(TAG, "~~pickFromGallery");
        startActivityForResult(intent, GALLERY_REQUEST_CODE);
        GVSLogger.e(TAG, "~~pickFromGallery end");

    }

    @Override
    public void pickVideoFromGallery() {
        GVSLogger.e(TAG, "pickVideoFromGallery");
        Intent intent = new Intent();
        intent.setType("video/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(intent, GALLERY_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled picker, crop or edit closes this screen with RESULT_CANCELED and posts
        // nothing.
        if (resultCode == RESULT_CANCELED) {
            setResult(RESULT_CANCELED);
            finish();
        }
        if (resultCode != RESULT_CANCELED) {
            switch (requestCode) {
                case GALLERY_REQUEST_CODE:
                    // CROP and EDIT hand the picked Uri to the crop or edit screen and keep this
                    // screen open for that result; CROP_EDIT starts with the crop screen and
                    // becomes EDIT later.
                    switch (imageEditType) {
                        case CROP:
                            startImageCrop(data.getData());
                            break;
                        case EDIT:
                            startImageEdit(data.getData());
                            break;
                        case CROP_EDIT:
                            startImageCrop(data.getData());
                            break;
                        // With no editing the picked Uri is posted directly: a video as
                        // PAGE_VIDEO_PICK, and an image as IMAGE_PICK with the page id. The screen
                        // finishes even when data is null.
                        case NONE:
                            if (data != null) {
                                Bundle bundle = new Bundle();
                                if (imagePickupType == GVSImagePickupType.GALLERY_VIDEO) {
                                    bundle.putParcelable(GVSPageEventType.PAGE_VIDEO_PICK.toString(), data.getData());
                                    GVSEventBusManager.getEventBus().post(
                                            new GVSPageEvent(GVSPageEventType.PAGE_VIDEO_PICK, bundle));
                                } else {
                                    bundle.putParcelable(GVSOtherEventType.IMAGE_PICK.toString(), data.getData());
                                    bundle.putInt(PAGE_ID, mRequestPageID);
                                    GVSEventBusManager.getEventBus().post(
                                            new GVSOtherEvent(GVSOtherEventType.IMAGE_PICK, bundle));
                                }
                            }
                            finish();
                            break;
                    }
                    break;
                case CAMERA_REQUEST_CODE:
                    // Each branch works on the file at mSourceUri rather than on data, which the
                    // camera may leave empty when EXTRA_OUTPUT is set.
                    switch (imageEditType) {
                        case CROP:
                            startImageCrop(mSourceUri);
                            break;
                        case EDIT:
                            startImageEdit(mSourceUri);
                            break;
                        case CROP_EDIT:
                            startImageCrop(mSourceUri);
                            break;
                        case NONE:
                            // The Uri is the camera output location mSourceUri. Without it
                            // nothing is posted, but the screen still finishes.
                            if (mSourceUri != null) {
                                Bundle bundle = new Bundle();
                                if (imagePickupType == GVSImagePickupType.GALLERY_VIDEO) {
                                    bundle.putParcelable(GVSPageEventType.PAGE_VIDEO_PICK.toString(), mSourceUri);
                                    GVSEventBusManager.getEventBus().post(
                                            new GVSPageEvent(GVSPageEventType.PAGE_VIDEO_PICK, bundle));
                                } else {
                                    bundle.putParcelable(GVSOtherEventType.IMAGE_PICK.toString(), mSourceUri);
                                    bundle.putInt(PAGE_ID, mRequestPageID);
                                    GVSEventBusManager.getEventBus().post(
                                            new GVSOtherEvent(GVSOtherEventType.IMAGE_PICK, bundle));
                                }
                            }
                            finish();
                            break;
                    }
                    break;
                case RESULT_REQUEST_CODE:
                    switch (imageEditType) {
                        case CROP:
                        case EDIT:
                            // Posts the Uri returned by the crop or edit screen and finishes. If
                            // that screen returned no data, nothing is posted and this screen
                            // stays open.
                            if (data != null) {
                                Bundle bundle = new Bundle();
                                bundle.putParcelable(GVSOtherEventType.IMAGE_PICK.toString(), data.getData());
                                bundle.putInt(PAGE_ID, mRequestPageID);
                                GVSEventBusManager.getEventBus().post(
                                        new GVSOtherEvent(GVSOtherEventType.IMAGE_PICK, bundle));
                                finish();
                            }
                            break;
                        // Worked example: with CROP_EDIT the crop result arrives here, the type
                        // becomes EDIT and the edit screen starts. Its result then comes back
                        // through the EDIT branch above, which posts it and finishes.
                        case CROP_EDIT:
                            imageEditType = GVSImageEditType.EDIT;
                            startImageEdit(data.getData());
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * Both helpers send the picture as data and mSaveUri under SAVE_URI, and both return under
     * RESULT_REQUEST_CODE, so imageEditType decides what happens next.
     */
    private void startImageCrop(Uri uri) {
        Intent intent = new Intent(this, GVSImageCropActivity.class);
        intent.setDataAndType(uri, "image/*");
        intent.putExtra(SAVE_URI, mSaveUri);
        startActivityForResult(intent, RESULT_REQUEST_CODE);
    }

    private void startImageEdit(Uri uri) {
        Intent intent = new Intent(this, GVSImageEditActivity.class);
        intent.setDataAndType(uri, "image/*");
        intent.putExtra(SAVE_URI, mSaveUri);
        startActivityForResult(intent, RESULT_REQUEST_CODE);
    }
}
