/*
 * Loads an image from a content Uri, lets the user rotate it and place a crop box over it, then
 * saves the cropped, rotated region to a file path and returns that path's Uri. The views are
 * built in onCreate before loading, since loading ends by handing the bitmap to the crop view.
 * Centring and box setup wait for window focus, after layout. The crop view holds the rotation
 * state: it supplies the crop rectangle, the rotate count and the matrix that cropBitmap applies
 * to mBitmap.
 */
package com.netease.gvs.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.netease.gvs.R;
import com.netease.gvs.util.GVSExceptionHandler;
import com.netease.gvs.util.GVSImageHelper;
import com.netease.gvs.view.crop.GVSCropBoxView;
import com.netease.gvs.view.crop.GVSImageCropView;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Crops an image using a fixed crop zone. Can rotate the image.
 *
 */
public class GVSImageEditActivity extends GVSBaseActivity implements View.OnClickListener {

    private static final String TAG = GVSImageEditActivity.class.getSimpleName();

    private static final String SAVE_URI = "save-uri";
    private static final String SRC_URI = "src-uri";

    private GVSImageCropView civImage;
    private GVSCropBoxView cbvImage;
    private Bitmap mBitmap;
    private Uri mSaveUri;
    private Uri mSourceUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_edit);

        initView();
        setupFromIntent(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(SAVE_URI, mSaveUri);
        outState.putParcelable(SRC_URI, mSourceUri);
    }

    private void initView() {
        findViewById(R.id.bt_cancel).setOnClickListener(this);
        findViewById(R.id.bt_use).setOnClickListener(this);
        findViewById(R.id.bt_rotate).setOnClickListener(this);

        civImage = (GVSImageCropView) findViewById(R.id.ci_image);
        cbvImage = (GVSCropBoxView) findViewById(R.id.cb_image);
        cbvImage.setImageView(civImage);
    }

    private void setupFromIntent(Bundle savedInstanceState) {
        // Saved state takes priority over the intent, so a recreated activity reopens the same
        // source and target.
        if (savedInstanceState != null) {
            mSaveUri = savedInstanceState.getParcelable(SAVE_URI);
            mSourceUri = savedInstanceState.getParcelable(SRC_URI);
        }else{
            Intent intent = getIntent();
            mSaveUri = intent.getExtras().getParcelable(SAVE_URI);
            mSourceUri = intent.getData();
        }

        if (mSourceUri != null) {
            try {
                InputStream is = getContentResolver().openInputStream(mSourceUri);
                // The finally block closes the stream even when reading fails. The image is then
                // turned by the degree read from the source Uri, so it starts out upright.
                try {
                    mBitmap = GVSImageHelper.compressImage(is);
                } finally {
                    is.close();
                }
                mBitmap = GVSImageHelper.rotateImage(mBitmap, GVSImageHelper.readImageDegree(this, mSourceUri));
            } catch (FileNotFoundException e) {
                GVSExceptionHandler.handleException(e);
            } catch (IOException e) {
                GVSExceptionHandler.handleException(e);
            }
        }

        // On any read failure mBitmap stays null. Since finish() does not end this method,
        // isFinishing() keeps the null bitmap out of the view.
        if (mBitmap == null) {
            finish();
        }

        if (!isFinishing()) {
           civImage.setImageBitmap(mBitmap);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Called on each focus gain, after layout, so the bitmap is re-centred and the box set up
        // again whenever the window returns.
        if (hasFocus) {
            civImage.centerBitmap();
            cbvImage.setUp();
            civImage.setCropBoxView(cbvImage);
        }
    }

    private Bitmap getCropBitmap() {
        RectF rect = civImage.getImageCropRect();
        // Rect edges are truncated, so (10.6, 20.9) with a size of 300.5 becomes x=10, y=20 and a
        // 300 by 300 region.
        return cropBitmap(mBitmap, (int)rect.left, (int)rect.top, (int)rect.width(), (int)rect.height());
    }

    private void saveBitmap(){
        GVSImageHelper.saveImage(getCropBitmap(), mSaveUri.getPath());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    public Bitmap cropBitmap(Bitmap src, int x, int y, int width, int height){
        return cropBitmap(src, x, y, width, height, false);
    }

    public Bitmap cropBitmap(Bitmap src, int x, int y, int width, int height, boolean isRecycle){
        // A rotate count other than zero forces a new bitmap even when the region covers the whole
        // image, because the crop matrix must still be applied. For example, a full 500 by 500
        // region after one rotation is still copied.
        if(x != 0 || y != 0 || width != src.getWidth() || height != src.getHeight() || civImage.getRotateCount() != 0){
            // The matrix is applied to the cut region, with filtering, so a rotation can swap the
            // output's width and height.
            Bitmap dstBmp = Bitmap.createBitmap(src, x, y, width, height, civImage.getCropMatrix(), true);
            if(isRecycle && dstBmp != src) src.recycle();
            src = dstBmp;
        }
        return src;
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
        case R.id.bt_cancel:
            setResult(RESULT_CANCELED);
            finish();
            break;

        // The crop is saved first, and only then is RESULT_OK sent with mSaveUri.
        case R.id.bt_use:
            saveBitmap();
            Intent intent = new Intent();
            intent.setData(mSaveUri);
            setResult(RESULT_OK, intent);
            finish();
            break;

        case R.id.bt_rotate:
            // Only the view's rotation changes here; mBitmap itself is not touched until
            // cropBitmap applies the matrix.
            civImage.rotate();
            break;
        }
    }
}
