/*
 * Draws a circular progress indicator: a full track ring in one colour, an arc in another covering
 * mProgress degrees from the top, and an optional centred label. setProgress and setText only
 * store a value and invalidate, so all drawing happens in onDraw from the current view size.
 * Stroke width and colours are fixed at construction.
 */
package com.netease.gvs.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.netease.gvs.R;
import com.netease.gvs.util.GVSScreenHelper;

/**
 * A ring that fills clockwise from the top, with a text in its centre. The progress is the sweep
 * angle in degrees, 0 to 360.
 */
public class GVSCircleProgressBar extends View {

    /**
     * The sweep in degrees, passed straight to drawArc. A percentage p maps to p * 360 / 100, so
     * 25 gives 90.
     */
    private int mProgress;
    private String mText;

    private Paint mRingPaint;
    private Paint mTextPaint;
    private RectF mRectF = new RectF();
    private int mStrokeWidth;
    private int mTrackColor;
    private int mRingColor;

    public GVSCircleProgressBar(Context context) {
        this(context, null);
    }

    public GVSCircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mStrokeWidth = GVSScreenHelper.dpToPx(context, 4);
        mTrackColor = getResources().getColor(R.color.gvs_progress_track);
        mRingColor = getResources().getColor(R.color.gvs_progress_active);
        mRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mRingPaint.setStyle(Paint.Style.STROKE);
        mRingPaint.setStrokeWidth(mStrokeWidth);
        mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setColor(getResources().getColor(R.color.gvs_progress_text));
        mTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16,
                getResources().getDisplayMetrics()));
    }

    public void setProgress(int progress) {
        mProgress = progress;
        invalidate();
    }

    public int getProgress() {
        return mProgress;
    }

    public void setText(String text) {
        mText = text;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // wrap_content gets 80dp a side.
        int size = GVSScreenHelper.dpToPx(getContext(), 80);
        // resolveSize keeps an EXACTLY size as given and caps the 80dp default at an AT_MOST
        // limit.
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // Insets the circle by half the stroke so the stroke stays inside the view. With 160px at
        // density 2 and an 8px stroke, cx is 80 and the radius is 80 - 4 = 76.
        float radius = Math.min(cx, cy) - mStrokeWidth / 2f;
        mRectF.set(cx - radius, cy - radius, cx + radius, cy + radius);

        mRingPaint.setColor(mTrackColor);
        canvas.drawOval(mRectF, mRingPaint);
        mRingPaint.setColor(mRingColor);
        // A start of -90 begins the arc at the top, because 0 degrees is at three o'clock. A
        // positive sweep runs clockwise.
        canvas.drawArc(mRectF, -90, mProgress, false, mRingPaint);

        if (mText != null) {
            // Centres the text box vertically on the ring's centre.
            float baseline = cy - (mTextPaint.descent() + mTextPaint.ascent()) / 2;
            // Align CENTER on the text paint makes cx the horizontal middle of the label.
            canvas.drawText(mText, cx, baseline, mTextPaint);
        }
    }
}
