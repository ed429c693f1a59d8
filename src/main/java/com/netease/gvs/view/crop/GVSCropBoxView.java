/*
 * Draws a dimming overlay around a centered square crop box over a linked image view, plus a white
 * outline around the box. setImageView must be called before the first draw. onDraw computes the
 * box lazily from the image view's bounds through setUp and reuses it until setUp runs again.
 */
package com.netease.gvs.view.crop;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

public class GVSCropBoxView extends View{
    private final Paint mOutsidePaint = new Paint();
    private final Paint mOutlinePaint = new Paint();
    private RectF mDrawRect;
    private RectF mCropRect;
    private ImageView mImageView;
    /**
     * Image view size captured when setUp runs.
     */
    private int ivWidth, ivHeight;

    public GVSCropBoxView(Context context) {
        super(context);
        initCropBox();
    }

    public GVSCropBoxView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initCropBox();
    }

    public GVSCropBoxView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initCropBox();
    }

    private void initCropBox() {
        mOutsidePaint.setARGB(125, 50, 50, 50);
        mOutlinePaint.setColor(Color.WHITE);
        mOutlinePaint.setStyle(Paint.Style.STROKE);
        mOutlinePaint.setStrokeWidth(2);
        mOutlinePaint.setAntiAlias(true);

        mDrawRect = new RectF();
    }

    /**
     * The square's side is the shorter image view side, centered along the longer side; e.g. a
     * 400x600 view at (0,0) gives a top offset of 100 and a crop box of (0,100,400,500).
     */
    public void setUp() {
        ivWidth = mImageView.getWidth();
        ivHeight = mImageView.getHeight();
        int left = 0;
        int top = 0;
        if (ivWidth <= ivHeight) { //宽*宽的正方形
            top = (ivHeight - ivWidth) / 2;
        } else {
            left = (ivWidth - ivHeight) / 2;
        }
        mCropRect = new RectF(mImageView.getLeft() + left, mImageView.getTop() + top,
                mImageView.getRight() - left, mImageView.getBottom() - top);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mCropRect == null) setUp();
        // Each band is filled only when the box leaves a gap on that side; in the 400x600 example
        // only the top band (0..100) and the bottom band (500..600) are drawn.
        if (mCropRect.top > 0) {
            mDrawRect.set(0, 0, mImageView.getRight(), mCropRect.top);
            canvas.drawRect(mDrawRect, mOutsidePaint);
        }
        if (mCropRect.left > 0) {
            // Side bands span only the box height, so they don't overlap the top and bottom bands.
            mDrawRect.set(0, mCropRect.top, mCropRect.left, mCropRect.bottom);
            canvas.drawRect(mDrawRect, mOutsidePaint);
        }
        if (mCropRect.right < mImageView.getRight()) {
            mDrawRect.set(mCropRect.right, mCropRect.top, mImageView.getRight(), mCropRect.bottom);
            canvas.drawRect(mDrawRect, mOutsidePaint);
        }
        if (mCropRect.bottom < mImageView.getBottom()) {
            mDrawRect.set(0, mCropRect.bottom, mImageView.getRight(), mImageView.getBottom());
            canvas.drawRect(mDrawRect, mOutsidePaint);
        }
        canvas.drawRect(mCropRect, mOutlinePaint);
    }

    /**
     * Null until setUp runs, either directly or on the first onDraw.
     */
    public RectF getCropRect() {
        return mCropRect;
    }

    public void setImageView(GVSImageCropView iv) {
        mImageView = iv;
    }
}
