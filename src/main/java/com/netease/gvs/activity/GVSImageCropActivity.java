/*
 * Loads an image from a content Uri, shows it under a crop box and, when the user accepts, saves
 * the cropped region to a file path and returns that path's Uri as the result. onCreate builds the
 * views before reading the Uris, because loading ends by handing the bitmap to the crop view.
 * Setup that depends on layout waits for window focus. The loaded bitmap stays in mBitmap until it
 * is cut with the rectangle that the crop view reports.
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
 * Crops an image using a fixed crop zone.
 *
 */
public class GVSImageCropActivity extends GVSBaseActivity implements View.OnClickListener {

    private static final String TAG = GVSImageCropActivity.class.getSimpleName();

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
        setContentView(R.layout.image_crop);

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

        civImage = (GVSImageCropView) findViewById(R.id.ci_image);
        cbvImage = (GVSCropBoxView) findViewById(R.id.cb_image);
        cbvImage.setImageView(civImage);
    }

    private void setupFromIntent(Bundle savedInstanceState) {
        // Saved state takes priority over the intent, so a recreated activity keeps the same
        // source and target without rereading the extras.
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
                // The stream is closed in the finally block even if reading it throws. Rotation by
                // the degree read from the source only happens after a successful read.
                try {
                    mBitmap = GVSImageHelper.compressAvatar(is);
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

        // Any failure above leaves mBitmap null. finish() does not return from this method, so the
        // isFinishing() check keeps a null bitmap out of the view.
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
        // This runs on every focus gain, so the image is re-centred and the box set up again each
        // time the window comes back. By then the views have been laid out.
        if (hasFocus) {
            civImage.centerBitmap();
            cbvImage.setUp();
            civImage.setCropBoxView(cbvImage);
        }
    }

    private Bitmap getCropBitmap() {
        RectF rect = civImage.getImageCropRect();
        // Float edges are truncated to ints. For example, a rect at (12.8, 40.3) of size 200.9 by
        // 200.9 crops 200 by 200 pixels at (12, 40).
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

    /**
     * Passes false, so this path never recycles mBitmap.
     */
    public Bitmap cropBitmap(Bitmap src, int x, int y, int width, int height){
        return cropBitmap(src, x, y, width, height, false);
    }

    public Bitmap cropBitmap(Bitmap src, int x, int y, int width, int height, boolean isRecycle){
        // A region at (0,0) with the bitmap's own size returns src itself; for example,
        // 0,0,640,640 on a 640 by 640 bitmap. Any other region makes a new bitmap. dstBmp is
        // compared with src because createBitmap may return the source.
        if(x != 0 || y != 0 || width != src.getWidth() || height != src.getHeight()){
            Bitmap dstBmp = Bitmap.createBitmap(src, x, y, width, height);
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

        case R.id.bt_use:
            // The crop is written before the result is set, so the caller receives mSaveUri only
            // after saveImage returns.
            saveBitmap();
            Intent intent = new Intent();
            intent.setData(mSaveUri);
            setResult(RESULT_OK, intent);
            finish();
            break;
        }
    }
}
