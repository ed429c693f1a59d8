/*
 * A ProgressBar that draws a centered text label over itself, with the label depending on a status
 * value: STARTED appends the current percentage, and FAILED paints an optional drawable across the
 * bar under the text. Text size, color and the failure drawable come from XML attributes. setText
 * and setStatus only store values, so changes show on the next redraw.
 */
package com.netease.gvs.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.netease.gvs.R;
import com.netease.gvs.util.GVSScreenHelper;

import java.text.NumberFormat;

public class GVSTextProgressBar extends ProgressBar {

  private final static String TAG = GVSTextProgressBar.class.getSimpleName();

  private int mTextColor = Color.WHITE;
  /**
   * Used as raw pixels when the view is built without attributes; with attributes the fallback is
   * 10 dp converted to pixels.
   */
  private int mTextSize = 10;
  private String mText;

  private TextPaint mTextPaint;
  private NumberFormat mPercentFormatter = NumberFormat.getPercentInstance();
  private ProgressStatus mStatus;
  private Drawable mFailedDrawable;

  public GVSTextProgressBar(Context context) {
    this(context, null, android.R.attr.progressBarStyle);
  }

  public GVSTextProgressBar(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public GVSTextProgressBar(Context context, AttributeSet attrs, int defStyle) {

    super(context, attrs, defStyle);
    if (attrs != null) {
      TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.TextProgressBar, 0, 0);
      mTextSize = typedArray.getDimensionPixelSize(0, GVSScreenHelper.dpToPx(context, mTextSize));
      mTextColor = typedArray.getColor(1, mTextColor);
      mFailedDrawable = typedArray.getDrawable(2);
      typedArray.recycle();
    }

    mTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    mTextPaint.setColor(mTextColor);
    mTextPaint.setTextSize(mTextSize);
    mTextPaint.setTextAlign(Paint.Align.CENTER);
    // Forces at least one decimal, so 25 of 200 shows as 12.5% and 30 of 100 as 30.0%.
    mPercentFormatter.setMinimumFractionDigits(1);
    mStatus = ProgressStatus.WAITING;
    mText = "";
  }

  @Override
  protected synchronized void onDraw(Canvas canvas) {
    super.onDraw(canvas);

    // Width of the bar inside the horizontal padding, used both for the failure drawable and to
    // center the text.
    int progressWidth = getWidth() - getPaddingLeft() - getPaddingRight();
    String text = mText;
    switch (mStatus) {
      case STARTED:
        text += getPercent();
        break;
      case FAILED:
        if (mFailedDrawable != null) {
          canvas.save();
          canvas.translate(getPaddingLeft(), getPaddingTop());
          // After moving to the padding origin, the drawable spans the inner width but the full
          // view height.
          mFailedDrawable.setBounds(0, 0, progressWidth, getHeight());
          mFailedDrawable.draw(canvas);
          canvas.restore();
        }
        break;
      default:
        break;
    }
    // With center alignment, x is the middle of the padded width.
    float dx = getPaddingLeft() + progressWidth * 0.5f;
    // ascent is negative and descent positive, so subtracting their sum and halving centers the
    // text vertically: height 40, ascent -10, descent 3 gives (40 + 7) / 2 = 23.5.
    float dy = (getHeight() - (mTextPaint.descent() + mTextPaint.ascent())) * 0.5f;
    canvas.drawText(text, dx, dy, mTextPaint);
  }

  public String getText() {
    return mText;
  }

  public void setText(int resId) {
    mText = getResources().getString(resId);
  }

  public ProgressStatus getStatus() {
    return mStatus;
  }

  public void setStatus(ProgressStatus status) {
    this.mStatus = status;
  }

  private String getPercent() {
    // Multiplying by 1.0 avoids integer division; progress 30 with max 100 gives 0.3 rather than
    // 0.
    return mPercentFormatter.format((1.0 * getProgress()) / getMax());
  }

  public enum ProgressStatus {
    WAITING,
    STARTED,
    PENDING,
    FAILED,
    COMPLETE
  }
}
