/*
 * An ImageView that composites its picture with PorterDuff modes instead of the default drawing.
 * It first draws a nine-patch background with CLEAR to erase its area, then an optional cover
 * color beneath that, and finally a bitmap copy of the image drawn DST_OVER behind everything
 * already drawn. Each image setter keeps cachedBitmap matching the shown drawable, and onDraw
 * converts the drawable itself if no copy exists yet.
 */
package cn.zalrevex.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.netease.gvs.util.GVSImageHelper;

public class NXferImageView extends ImageView {

  private static final String TAG = NXferImageView.class.getSimpleName();
  private PorterDuffXfermode clearXfermode;
  private NinePatchDrawable background;
  private Bitmap cachedBitmap;
  private Paint paint;
  private int coverColor;

  public NXferImageView(Context context) {
    super(context);
    init();
  }

  public NXferImageView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public NXferImageView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init();
  }

  private void init() {
    // The background must be a NinePatchDrawable or null, or this cast throws during construction.
    background = (NinePatchDrawable) getBackground();
    clearXfermode = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
    paint = new Paint();
    // With DST_OVER, the bitmap only shows where the canvas is still transparent.
    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));
  }

  @Override
  public void setImageBitmap(Bitmap bm) {
    super.setImageBitmap(bm);
    cachedBitmap = bm;
  }

  @Override
  public void setImageDrawable(Drawable drawable) {
    super.setImageDrawable(drawable);
    cachedBitmap = GVSImageHelper.drawableToBitmap(drawable);
  }

  @Override
  public void setImageResource(int resId) {
    super.setImageResource(resId);
    cachedBitmap = GVSImageHelper.drawableToBitmap(getDrawable());
  }

  @Override
  protected void onDraw(Canvas canvas) {
    Drawable drawable = getDrawable();
    if (drawable != null) {
      if (null != background) {
        background.setBounds(0, 0, getWidth(), getHeight());
        // CLEAR makes the nine-patch erase the pixels it covers instead of painting them.
        background.getPaint().setXfermode(clearXfermode);
        background.draw(canvas);
      }

      // A value of 0 means no cover, so a fully transparent color counts as unset.
      if (0 != coverColor) {
        canvas.drawColor(coverColor, PorterDuff.Mode.DST_OVER);
      }

      // Draw the image in image-matrix space behind what is already drawn
      canvas.save();
      canvas.concat(getImageMatrix());
      if (null == cachedBitmap) {
        cachedBitmap = GVSImageHelper.drawableToBitmap(drawable);
      }
      canvas.drawBitmap(cachedBitmap, 0, 0, paint);
      canvas.restore();
    }
  }

  public void setCoverColor(int color) {
    this.coverColor = color;
    // Forces onDraw to run again with the new color.
    invalidate();
  }
}
