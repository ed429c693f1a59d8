/*
 * Runs an image or video pick flow for fragments and reports the result on the app event bus.
 * requestImage records the requesting fragment's page id, the result file Uri, the pickup type and
 * the edit type, then starts the camera or a gallery picker. onActivityResult reads those same
 * fields to route each result: it either chains into the crop or edit activity, or posts a pick
 * event with the chosen Uri. The fields are written to the saved-instance Bundle so the flow can
 * finish even if this activity is recreated while another activity is in front.
 */
package com.netease.gvs.activity;

import android.app.Activity;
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
import com.netease.gvs.event.GVSPageEvent;
import com.netease.gvs.fragment.GVSEventBusFragment;
import com.netease.gvs.util.GVSLogger;
import com.netease.gvs.util.GVSUtils;

import java.io.File;

public class _GVSBaseActivity extends AppCompatActivity implements VideoChooserListener {

	/**
	 * The camera writes its full image to TMP_FILE_NAME. RESULT_FILE_NAME, under getFilesDir(), is
	 * the "save-uri" handed to the crop and edit activities.
	 */
	private static final String TMP_FILE_NAME = "_image_tmp.jpg";
	private static final String RESULT_FILE_NAME = "_image.jpg";
	/**
	 * mSourceUri is set only by pickFromCamera and is read back on the camera result; mSaveUri is
	 * set by requestImage.
	 */
	private Uri mSourceUri, mSaveUri;

	/**
	 * Image and video gallery picks share code 0, so onActivityResult tells them apart by
	 * mImagePickupType. Crop and edit both return with code 2, so mImageEditType decides the next
	 * step.
	 */
	private static final int GALLERY_REQUEST_CODE = 0;
	private static final int CAMERA_REQUEST_CODE = 1;
	private static final int RESULT_REQUEST_CODE = 2;

	/**
	 * Key under which image pick events carry the requesting fragment's page id.
	 */
	public static final String PAGE_ID = "page_id";

	private static final String TAG = _GVSBaseActivity.class.getSimpleName();

	/**
	 * True only between onResume and onPause.
	 */
	protected boolean isShowing = false;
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
	 * The pick flow spans external activities, and this activity may be recreated in the meantime.
	 * These keys save every field that onActivityResult depends on.
	 */
	private static final String STATE_EDIT_TYPE = "state_edit_type";
	private static final String STATE_PICKUP_TYPE = "state_pickup_type";
	private static final String STATE_PAGE_ID = "state_page_id";
	private static final String STATE_SOURCE_URI = "state_source_uri";
	private static final String STATE_SAVE_URI = "state_save_uri";

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable(STATE_EDIT_TYPE, mImageEditType);
		outState.putSerializable(STATE_PICKUP_TYPE, mImagePickupType);
		outState.putInt(STATE_PAGE_ID, mRequestPageID);
		outState.putParcelable(STATE_SOURCE_URI, mSourceUri);
		outState.putParcelable(STATE_SAVE_URI, mSaveUri);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		mImageEditType = (GVSImageEditType) savedInstanceState.getSerializable(STATE_EDIT_TYPE);
		mImagePickupType = (GVSImagePickupType) savedInstanceState.getSerializable(STATE_PICKUP_TYPE);
		// getInt returns 0 when the key is absent.
		mRequestPageID = savedInstanceState.getInt(STATE_PAGE_ID);
		mSourceUri = savedInstanceState.getParcelable(STATE_SOURCE_URI);
		mSaveUri = savedInstanceState.getParcelable(STATE_SAVE_URI);
	}

	/**
	 * CROP_EDIT runs the crop activity and then the edit activity, while NONE posts the picked Uri
	 * without changes.
	 */
	public enum GVSImageEditType {
		CROP, EDIT, CROP_EDIT, NONE
	}

	public enum GVSImagePickupType {
		GALLERY, CAMERA, GALLERY_VIDEO
	}

	private GVSImageEditType mImageEditType;
	private GVSImagePickupType mImagePickupType;
	private int mRequestPageID;

	/**
	 * The fragment must be a GVSEventBusFragment, or the cast throws ClassCastException. All
	 * fields are set before pickImage because the result routing reads them later.
	 */
	public void requestImage(Fragment fragment, GVSImagePickupType imagePickupType, GVSImageEditType imageEditType) {
		mRequestPageID = ((GVSEventBusFragment) fragment).getPageId();
		File imageFile = new File(getFilesDir(), RESULT_FILE_NAME);
		mSaveUri = Uri.fromFile(imageFile);
		mImagePickupType = imagePickupType;
		mImageEditType = imageEditType;
		pickImage();
	}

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
				break;
		}
	}

	public void pickFromCamera() {
		Intent intentCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		File path;
		// Uses the public DCIM directory when GVSUtils reports an SD card, and the app's internal
		// files directory otherwise.
		if (GVSUtils.hasSDCard()) {
			path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
		} else {
			path = getFilesDir();
		}
		mSourceUri = Uri.fromFile(new File(path, TMP_FILE_NAME));
		// With EXTRA_OUTPUT set, the camera writes to mSourceUri, so the camera branch of
		// onActivityResult uses mSourceUri rather than the result Intent.
		intentCamera.putExtra(MediaStore.EXTRA_OUTPUT, mSourceUri);
		startActivityForResult(intentCamera, CAMERA_REQUEST_CODE);
	}


	public void pickFromGallery() {
		Intent intentGallery = new Intent();
		intentGallery.setType("image/*");
		intentGallery.setAction(Intent.ACTION_GET_CONTENT);
		startActivityForResult(intentGallery, GALLERY_REQUEST_CODE);
	}

	public void pickVideoFromGallery() {
		Intent intentGallery = new Intent();
		intentGallery.setType("video/*");
		intentGallery.setAction(Intent.ACTION_GET_CONTENT);
		startActivityForResult(intentGallery, GALLERY_REQUEST_CODE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// On cancel, the status is passed on through setResult and no further step or event
		// follows.
		if (resultCode == Activity.RESULT_CANCELED) {
			setResult(Activity.RESULT_CANCELED);
		}

		if (resultCode != Activity.RESULT_CANCELED) {
			GVSLogger.e(TAG, "onActivityResult:" + requestCode + ", " + mImageEditType);
			switch (requestCode) {
				case GALLERY_REQUEST_CODE:
					// For gallery results, data.getData() is the Uri of the picked content.
					switch (mImageEditType) {
						case CROP:
							startImageCrop(data.getData());
							break;
						case EDIT:
							startImageEdit(data.getData());
							break;
						case NONE:
							if (data != null) {
								Bundle dataBundle = new Bundle();
								// A video goes out as a GVSPageEvent without a page id. An image
								// goes out as a GVSOtherEvent with PAGE_ID. In both cases the
								// Bundle key is the event type's toString().
								if (mImagePickupType == GVSImagePickupType.GALLERY_VIDEO) {
									dataBundle.putParcelable(GVSPageEvent.GVSPageEventType.PAGE_VIDEO_PICK.toString(), data.getData());
									GVSEventBusManager.getEventBus().post(new GVSPageEvent(GVSPageEvent.GVSPageEventType.PAGE_VIDEO_PICK, dataBundle));
								} else {
									dataBundle.putParcelable(GVSOtherEvent.GVSOtherEventType.IMAGE_PICK.toString(), data.getData());
									dataBundle.putInt(PAGE_ID, mRequestPageID);
									GVSEventBusManager.getEventBus().post(new GVSOtherEvent(GVSOtherEvent.GVSOtherEventType.IMAGE_PICK, dataBundle));
								}
							}
							break;
						case CROP_EDIT:
							startImageCrop(data.getData());
							break;
					} //end-switch(mImageEditType)
					break;
				case CAMERA_REQUEST_CODE: {
					switch (mImageEditType) {
						case CROP:
							startImageCrop(mSourceUri);
							break;
						case EDIT:
							startImageEdit(mSourceUri);
							break;
						case CROP_EDIT:
							startImageCrop(mSourceUri);
							break;
						case NONE: {
								Bundle resultData = new Bundle();
								if (mImagePickupType == GVSImagePickupType.GALLERY_VIDEO) {
									resultData.putParcelable(GVSPageEvent.GVSPageEventType.PAGE_VIDEO_PICK.toString(), mSourceUri);
									GVSEventBusManager.getEventBus().post(new GVSPageEvent(GVSPageEvent.GVSPageEventType.PAGE_VIDEO_PICK, resultData));
								} else {
									resultData.putParcelable(GVSOtherEvent.GVSOtherEventType.IMAGE_PICK.toString(), mSourceUri);
									resultData.putInt(PAGE_ID, mRequestPageID);
									GVSEventBusManager.getEventBus().post(new GVSOtherEvent(GVSOtherEvent.GVSOtherEventType.IMAGE_PICK, resultData));
								}
							}
							break;
					}
					break;

				} //end-case:CAMERA_REQUEST_CODE
				// Result from GVSImageCropActivity or GVSImageEditActivity; data.getData() is
				// posted as the final image Uri.
				case RESULT_REQUEST_CODE: {
					switch (mImageEditType) {
						case CROP:
							if (data != null) {
								Bundle resultData = new Bundle();
								resultData.putParcelable(GVSOtherEvent.GVSOtherEventType.IMAGE_PICK.toString(), data.getData());
								resultData.putInt(PAGE_ID, mRequestPageID);
								GVSEventBusManager.getEventBus().post(new GVSOtherEvent(GVSOtherEvent.GVSOtherEventType.IMAGE_PICK, resultData));
							}
							break;
						case EDIT:
							if (data != null) {
								Bundle resultData = new Bundle();
								resultData.putParcelable(GVSOtherEvent.GVSOtherEventType.IMAGE_PICK.toString(), data.getData());
								resultData.putInt(PAGE_ID, mRequestPageID);
								GVSEventBusManager.getEventBus().post(new GVSOtherEvent(GVSOtherEvent.GVSOtherEventType.IMAGE_PICK, resultData));
							}
							break;
						case CROP_EDIT:
							// cropping is done, continue with editing
							mImageEditType = GVSImageEditType.EDIT;
							// Because the mode is now EDIT, the editor's result comes back to the
							// EDIT branch above, which posts IMAGE_PICK instead of starting
							// another edit.
							startImageEdit(data.getData());
							break;
					}
					break;
				} //end-case:RESULT_REQUEST_CODE
			} // end-switch(requestCode)
		} //end-if(resultCode != Activity.RESULT_CANCELED)

	}

	/**
	 * The crop activity gets the source as its data Uri and mSaveUri under "save-uri", and returns
	 * under RESULT_REQUEST_CODE.
	 */
	private void startImageCrop(Uri sourceUri) {
		// 裁剪图片
		Intent intent = new Intent(this, GVSImageCropActivity.class);
		intent.setDataAndType(sourceUri, "image/*");
		intent.putExtra("save-uri", mSaveUri);
		startActivityForResult(intent, RESULT_REQUEST_CODE);
	}

	/**
	 * Same contract as startImageCrop, but for GVSImageEditActivity.
	 */
	private void startImageEdit(Uri sourceUri) {
		Intent intent = new Intent(this, GVSImageEditActivity.class);
		intent.setDataAndType(sourceUri, "image/*");
		intent.putExtra("save-uri", mSaveUri);
		startActivityForResult(intent, RESULT_REQUEST_CODE);
	}

	private VideoChooserManager mVideoChooserManager;
	private int chooserType;

	public _GVSBaseActivity() {
		super();
	}

	@Override
	public void onVideoChosen(final ChosenVideo chosenVideo) {


	}

	@Override
	public void onError(String s) {



	}

}
