/*
 * Lets the user crop one image and hands the result back to the page that asked for it. The source
 * and destination URIs and the requesting page's id come from the newInstance arguments or from
 * saved state. The source is decoded, compressed and rotated, then shown in a crop view with a
 * crop box laid over it, and their setup finishes in a runnable after layout. Using the crop
 * writes the chosen region to the destination path, navigates up and posts an IMAGE_PICK event
 * with that path and the page id; a failed load navigates up at once.
 */
package com.netease.gvs.fragment;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.netease.gvs.R;
import com.netease.gvs.app.GVSEventBusManager;
import com.netease.gvs.event.GVSOtherEvent;
import com.netease.gvs.util.GVSExceptionHandler;
import com.netease.gvs.util.GVSImageHelper;
import com.netease.gvs.view.crop.GVSCropBoxView;
import com.netease.gvs.view.crop.GVSImageCropView;

import java.io.IOException;
import java.io.InputStream;

/**
 * Image cropping fragment
 * <p>
 * The cropped image is saved to the given uri and its path is posted as an
 * event with the "selected_items" key
 * 
 */
public class GVSImageCropFragment extends GVSOptionMenuFragment implements View.OnClickListener {

    private static final String logTag = GVSImageCropFragment.class.getSimpleName();

    /**
     * Id of the page that opened the cropper; it is passed back unchanged in the result event, so
     * only that page acts on it.
     */
    private int pageId;

    private GVSImageCropView cropView;

    private GVSCropBoxView cropBox;

    private Uri srcUri, saveUri;

    private Bitmap bitmap;

    public static GVSImageCropView getCropView(GVSImageCropFragment fragment) {
        return fragment.cropView;
    }

    public static GVSCropBoxView getCropBox(GVSImageCropFragment fragment) {
        return fragment.cropBox;
    }

    public static GVSImageCropFragment newInstance(Uri srcUri, Uri saveUri, int pageId) {
        GVSImageCropFragment fragment = new GVSImageCropFragment();
        Bundle args = new Bundle();
        args.putInt("page_id", pageId);
        args.putParcelable("save-uri", saveUri);
        args.putParcelable("src-uri", srcUri);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state takes precedence over arguments; with neither, both URIs stay null and
        // pageId stays 0, so onActivityCreated finds no bitmap and leaves.
        if (savedInstanceState != null) {
            pageId = savedInstanceState.getInt("page_id");
            srcUri = (Uri) savedInstanceState.getParcelable("src-uri");
            saveUri = (Uri) savedInstanceState.getParcelable("save-uri");
        }
        else if (getArguments() != null) {
            pageId = getArguments().getInt("page_id");
            srcUri = (Uri) getArguments().getParcelable("src-uri");
            saveUri = (Uri) getArguments().getParcelable("save-uri");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.image_crop, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (srcUri != null) {
            // Load the source image
            try {
                InputStream is = getActivity().getContentResolver().openInputStream(srcUri);
                try {
                    // The finally block closes the stream even when decoding throws.
                    bitmap = GVSImageHelper.compressAvatar(is);
                } finally {
                    is.close();
                }
                // The bitmap is rotated by the degree read from the source, so crop coordinates
                // refer to the rotated image.
                bitmap = GVSImageHelper.rotateImage(bitmap, GVSImageHelper.readImageDegree(getActivity(), srcUri));
            }
            catch (IOException e) {
                GVSExceptionHandler.handleException(e);
            }
        }

        if (bitmap == null) {
            // Not while this page is still being added: back once the transaction is done.
            getView().post(new Runnable() {
                @Override
                public void run() {
                    mListener.onNavigationUp();
                }
            });
            // Returning before the buttons get listeners means onClick never runs with a null
            // cropView or bitmap.
            return;
        }

        View view = getView();
        view.findViewById(R.id.bt_cancel).setOnClickListener(this);
        view.findViewById(R.id.bt_use).setOnClickListener(this);

        cropView = (GVSImageCropView) view.findViewById(R.id.ci_image);
        cropBox = (GVSCropBoxView) view.findViewById(R.id.cb_image);
        // The box is linked to the crop view before the bitmap is set; the part that depends on
        // view sizes waits for CropSetupRunnable.
        cropBox.setImageView(cropView);
        cropView.setImageBitmap(bitmap);

        // Finish the setup after the view has been laid out
        view.post(new CropSetupRunnable(this));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("page_id", pageId);
        outState.putParcelable("save-uri", saveUri);
        outState.putParcelable("src-uri", srcUri);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.bt_cancel:
            mListener.onNavigationUp();
            break;
        case R.id.bt_use:
            RectF crop = cropView.getImageCropRect();
            Bitmap b = bitmap;
            int left, top, width, height;
            // The casts truncate: a rect running from 10.7 to 310.9 across gives left 10 and width
            // 300.
            left = (int) crop.left;
            top = (int) crop.top;
            width = (int) crop.width();
            height = (int) crop.height();

            // Crop and save image to given uri
            if (left != 0 || top != 0 || width != b.getWidth() || height != b.getHeight()) {
                b = Bitmap.createBitmap(b, left, top, width, height);
            }
            GVSImageHelper.saveImage(b, saveUri.getPath());

            mListener.onNavigationUp();

            Bundle bundle = new Bundle();
            // Media type 2 goes with a single path string under selected_items; the preview page
            // posts media type 3 with a list of paths under the same key.
            bundle.putSerializable("media_type", 2);
            bundle.putString("selected_items", saveUri.getPath());
            bundle.putInt("page_id", pageId);
            GVSEventBusManager.getEventBus().post(new GVSOtherEvent(GVSOtherEvent.GVSOtherEventType.IMAGE_PICK, bundle));
            break;
        }
    }

    /**
     * Finishes the setup once the views have their sizes, as GVSImageCropActivity does when its
     * window gets the focus.
     */
    static final class CropSetupRunnable implements Runnable {
        private final GVSImageCropFragment fragment;

        CropSetupRunnable(GVSImageCropFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void run() {
            // Runs once, from the view's message queue, after onActivityCreated has posted it and
            // the views have been laid out.
            getCropView(fragment).centerBitmap();
            getCropBox(fragment).setUp();
            getCropView(fragment).setCropBoxView(getCropBox(fragment));
        }
    }
}
