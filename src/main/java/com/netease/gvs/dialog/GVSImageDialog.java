/*
 * Full-screen viewer for a comment image. It shows a preview at once, loads the full image behind
 * a progress bar, and swaps the two when loading completes. PhotoViewAttacher makes the image
 * zoomable, a tap on it closes the dialog, and a save button stores the image locally. On stop the
 * dialog posts DIALOG_DISMISS, to pair with the DIALOG_SHOW that its base class posts on start.
 */
package com.netease.gvs.dialog;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.netease.gvs.R;
import com.netease.gvs.app.GVSEventBusManager;
import com.netease.gvs.event.GVSOtherEvent;
import com.netease.gvs.util.GVSCroutonHelper;
import com.netease.gvs.util.GVSImageHelper;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import uk.co.senab.photoview.PhotoViewAttacher;

public class GVSImageDialog extends GVSEventBaseDialog {

    private PhotoViewAttacher mAttacher;

    private ImageView ivImage;
    private ImageView ivPreview;
    private ProgressBar pbLoading;

    private GVSImageHelper.GVSImageType imageType;
    private String imagePath;

    public GVSImageDialog(Context context, GVSImageHelper.GVSImageType type, String path) {
        super(context, android.R.style.Theme_NoTitleBar);
        imageType = type;
        imagePath = path;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_image);
        initView();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // This is posted after super.onStop, which has already unregistered this dialog from the
        // bus.
        GVSEventBusManager.getEventBus().post(new GVSOtherEvent(GVSOtherEvent.GVSOtherEventType.DIALOG_DISMISS));
    }

    private void initView() {
        ivImage = (ImageView) findViewById(R.id.iv_image);
        ivPreview = (ImageView) findViewById(R.id.iv_preview);
        pbLoading = (ProgressBar) findViewById(R.id.pb_loading);

        // Only COMMENT_IMAGE loads an image and wires the save button; for any other type the
        // views keep the state the layout gives them.
        switch (imageType) {
        case COMMENT_IMAGE:
            // The same path feeds both views: the preview shows first while the full image loads,
            // and imageLoadingListener reports on that load.
            GVSImageHelper.displayCommentImage(imagePath, ivPreview);
            GVSImageHelper.displayOtherImage(imagePath, ivImage, imageLoadingListener);
            findViewById(R.id.bt_save).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    GVSImageHelper.saveImageLocal(getContext(), imagePath);
                    GVSImageDialog.this.dismiss();
                    GVSCroutonHelper.makeInfoText(R.string.toast_save_image_succeed);
                }
            });
            break;
        }

        // The attacher wraps ivImage for zooming, and FIT_CENTER first fits the whole image inside
        // the view.
        mAttacher = new PhotoViewAttacher(ivImage);
        mAttacher.setScaleType(ImageView.ScaleType.FIT_CENTER);
        mAttacher.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
            @Override
            public void onViewTap(View view, float x, float y) {
                GVSImageDialog.this.dismiss();
            }
        });
    }

    /**
     * As a field initializer this exists before onCreate hands it to the loader; its callbacks use
     * the views that initView binds.
     */
    private ImageLoadingListener imageLoadingListener = new SimpleImageLoadingListener() {
        @Override
        public void onLoadingStarted(String imageUri, View view) {
        }

        @Override
        public void onLoadingCancelled(String imageUri, View view) {
        }

        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            // On failure only the spinner hides, and the preview stays as the visible image.
            pbLoading.setVisibility(View.GONE);
        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            // Success reveals the full image and hides both the spinner and the preview.
            ivImage.setVisibility(View.VISIBLE);
            pbLoading.setVisibility(View.GONE);
            ivPreview.setVisibility(View.GONE);
        }
    };
}
